package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of the first stream version, which held the
 * certificate itself; Jca4758KeyStore turns it into a TrustedCertEntryV2W
 * when it loads one.
 */
final class TrustedCertEntry implements Serializable {
    Date date;
    String alias;
    Certificate cert;
}
