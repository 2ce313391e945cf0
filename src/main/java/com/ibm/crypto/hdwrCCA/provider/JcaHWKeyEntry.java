package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A hardware key entry of the first stream version, which held the
 * certificate chain itself; Jca4758KeyStore turns it into a JcaHWKeyEntryV2W
 * when it loads one.
 */
final class JcaHWKeyEntry implements Serializable {
    Date date;
    String alias;
    int keyType;
    SealedTokenForKeyProtector encToken;
    KeyHWAttributes keyAttribs;
    Certificate[] chain;
}
