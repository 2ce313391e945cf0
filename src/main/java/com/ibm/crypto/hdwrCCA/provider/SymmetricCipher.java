package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher engine, or a mode of operation around one: the DES
 * engine (DesCipher, DESCipherBase), the AES key check (KeyState) and the
 * ECB, CBC, CFB, OFB and PCBC mode classes that the ciphers drive.
 */
abstract class SymmetricCipher {

    /**
     * @return the block size in bytes
     */
    abstract int getBlockSize();

    /**
     * Initializes for the given key.
     */
    abstract void init(Key key) throws InvalidKeyException;

    /**
     * Initializes for the given key and parameters (the IV of a mode).
     */
    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    /**
     * Encrypts <code>inLen</code> bytes of <code>in</code> from
     * <code>inOffset</code> into <code>out</code> at <code>outOffset</code>.
     */
    abstract void encrypt(byte[] in, int inOffset, int inLen,
                          byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    /**
     * Decrypts <code>inLen</code> bytes of <code>in</code> from
     * <code>inOffset</code> into <code>out</code> at <code>outOffset</code>.
     */
    abstract void decrypt(byte[] in, int inOffset, int inLen,
                          byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    /**
     * @return the initialization vector, or null where none is used
     */
    abstract byte[] getIV();
}
