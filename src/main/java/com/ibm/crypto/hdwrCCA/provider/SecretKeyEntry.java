package com.ibm.crypto.hdwrCCA.provider;

import java.util.Date;

import javax.crypto.SealedObject;

/**
 * A secret key entry: the key sealed by a <code>KeyProtector</code>.
 */
final class SecretKeyEntry {
    Date date;
    String alias;
    SealedObject sealedKey;
}
