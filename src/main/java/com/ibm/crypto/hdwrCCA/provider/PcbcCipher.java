/*
 * Runs an inner block cipher in PCBC mode: each plain block is XORed with a chaining value before
 * encryption, and the chaining value then becomes that plain block XORed with its cipher block.
 * setCipher must come first, since it fixes the block size and allocates the buffers; init then
 * keys the inner cipher, sets the IV and calls reset. The chaining value carries over between
 * calls until reset restores the IV.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * The propagating cipher block chaining (PCBC) mode around a block cipher:
 * each block is chained with the plain text and the cipher text of the
 * block before it. DESCipher and DESedeCipher use it for their mode 4.
 */
class PcbcCipher extends SymmetricCipher
    implements FeedbackCipher {

    private byte[] iv = null;
    private byte[] chain;
    private byte[] scratch;
    private SymmetricCipher cipher;
    private int blockSize = -1;

    @Override
    public String getFeedback() {
        return "PCBC";
    }

    void setCipher(SymmetricCipher cipher)
        throws NoSuchAlgorithmException {
        // The assignment inside the test stores the inner cipher's size before checking it; a null
        // cipher short-circuits and leaves blockSize at its previous value.
        if ((cipher == null) || (blockSize = cipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException("no block cipher");
        }
        this.cipher = cipher;
        scratch = new byte[blockSize];
        chain = new byte[blockSize];
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        cipher.init(key);
        iv = new byte[blockSize];
        new java.security.SecureRandom().nextBytes(iv);
        reset();
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The inner cipher is keyed before the IV is checked, so a rejected IV still leaves the
        // new key in place while iv keeps its old value.
        cipher.init(key);
        if (!(params instanceof IvParameterSpec)
            || ((IvParameterSpec)params).getIV().length != blockSize) {
            throw new InvalidAlgorithmParameterException(
                "an IV of " + blockSize + " bytes is needed");
        }
        iv = ((IvParameterSpec)params).getIV();
        reset();
    }

    @Override
    public void reset() {
        // Restoring chain to the IV starts a new message; without it the next call would chain
        // onto the last block of the previous one. This needs init to have run first.
        System.arraycopy(iv, 0, chain, 0, blockSize);
    }

    @Override
    void encrypt(byte[] plain, int pOffset, int pLength,
                 byte[] out, int cOffset)
        throws IllegalBlockSizeException {
        // Steps one whole block at a time, so pLength is to be a multiple of blockSize; for
        // example, blockSize 8 and pLength 16 run two rounds, at pOffset and at pOffset + 8.
        for (int end = pOffset + pLength; pOffset < end;
             pOffset += blockSize, cOffset += blockSize) {
            for (int j = 0; j < blockSize; j++)
                scratch[j] = (byte) (plain[j + pOffset] ^ chain[j]);
            // keep the plain text, the output may overwrite it
            System.arraycopy(plain, pOffset, chain, 0, blockSize);
            cipher.encrypt(scratch, 0, blockSize, out, cOffset);
            for (int j = 0; j < blockSize; j++)
                chain[j] ^= out[j + cOffset];
        }
    }

    @Override
    void decrypt(byte[] in, int cOffset, int cLength,
                 byte[] plain, int pOffset)
        throws IllegalBlockSizeException {
        for (int end = cOffset + cLength; cOffset < end;
             cOffset += blockSize, pOffset += blockSize) {
            // Decrypting into scratch keeps the cipher block in in readable for the chaining step,
            // even when in and plain share storage.
            cipher.decrypt(in, cOffset, blockSize, scratch, 0);
            for (int j = 0; j < blockSize; j++) {
                // chain = C xor P, read before the output may overwrite C
                byte c = in[j + cOffset];
                plain[j + pOffset] = (byte) (scratch[j] ^ chain[j]);
                // The next chaining value is C xor P, the same value encrypt leaves, so both
                // directions stay in step block for block.
                chain[j] = (byte) (c ^ plain[j + pOffset]);
            }
        }
    }
}
