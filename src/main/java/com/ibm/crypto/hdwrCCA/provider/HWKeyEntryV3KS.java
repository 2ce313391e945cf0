package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

/**
 * The stored form of a hardware key entry of Jce4758KeyStore and
 * JceCCAKeyStore: the key tokens sealed by a <code>KeyProtector</code>, the
 * key's hardware attributes and the encoded certificate chain.
 */
final class HWKeyEntryV3KS {
    Date date;
    String alias;
    int keyType;
    SealedTokenForKeyProtector encToken;
    SealedTokenForKeyProtector externalKeyToken;
    KeyHWAttributes keyAttribs;
    byte[][] certChainEncoding;
}
