package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * The hardware attributes of an RSA or DSA key: the key type and the
 * key usage. The key stores keep them with their entries, so they are
 * serializable.
 */
public interface KeyHWAttributes extends Serializable {

    /**
     * Returns the key type.
     *
     * @return the key type
     */
    byte getKeyType();

    /**
     * Returns the key usage.
     *
     * @return the key usage
     */
    byte getKeyUsage();
}
