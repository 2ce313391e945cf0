package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.util.Date;

/**
 * The stored form of a hardware key entry of Jca4758KeyStore: the key token
 * sealed by a <code>KeyProtector</code>, the key's hardware attributes and
 * the encoded certificate chain.
 */
final class JcaHWKeyEntryV2KS implements Serializable {
    Date date;
    String alias;
    int keyType;
    SealedTokenForKeyProtector encToken;
    KeyHWAttributes keyAttribs;
    byte[][] certChainEncoding;
}
