package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of a RACF key ring. The key type is the one RACF
 * gives: 1 for a clear key, kept in <code>encodedPrivateKey</code>, 2 or 3
 * for a key kept by the hardware. The certificate owner is set for entries
 * read from RACF and null for entries added to the store.
 */
final class HWKeyEntryRACF implements Serializable {
    Date date;
    String alias;
    String certOwner;
    int keyType;
    Certificate[] chain;
    SealedTokenForKeyProtector encToken;
    SealedTokenForKeyProtector externalKeyToken;
    SealedTokenForKeyProtector encodedPrivateKey;
    KeyHWAttributes keyAttribs;
}
