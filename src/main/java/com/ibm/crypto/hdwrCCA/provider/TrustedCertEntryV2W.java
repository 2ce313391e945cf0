package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A trusted certificate entry as a key store keeps it in memory: the
 * certificate and its stored form.
 */
final class TrustedCertEntryV2W {
    TrustedCertEntryV2KS storeEntry;
    Certificate cert;
}
