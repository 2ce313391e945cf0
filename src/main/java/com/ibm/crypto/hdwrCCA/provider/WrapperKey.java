package com.ibm.crypto.hdwrCCA.provider;

import java.security.Key;

/**
 * A key together with the hardware attributes a key store gives it when it
 * makes a hardware key of it. Pass it to <code>KeyStore.setKeyEntry</code>
 * to store a software RSA or DSA private key with other attributes than
 * the default ones.
 */
public final class WrapperKey implements Key {

    private final Key key;
    private final KeyHWAttributes keyHWAttributes;

    /**
     * Wraps a key with hardware attributes.
     *
     * @param key the key, such as a software RSA or DSA private key
     * @param keyHWAttributes the hardware attributes for the key
     */
    public WrapperKey(Key key, KeyHWAttributes keyHWAttributes) {
        this.key = key;
        this.keyHWAttributes = keyHWAttributes;
    }

    /** Returns the wrapped key. */
    public Key getKey() {
        return key;
    }

    /** Returns the hardware attributes for the wrapped key. */
    public KeyHWAttributes getKeyHWAttributes() {
        return keyHWAttributes;
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
