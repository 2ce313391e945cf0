package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A hardware key entry as Jca4758KeyStore keeps it in memory: the
 * certificate chain and the stored form.
 */
final class JcaHWKeyEntryV2W {
    JcaHWKeyEntryV2KS storeEntry;
    Certificate[] chain;
}
