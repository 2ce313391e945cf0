package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

/**
 * A padding scheme of the block ciphers.
 */
interface Padding {

    /**
     * Pads the <code>len</code> bytes at <code>off</code> to a whole block.
     * @return the number of pad bytes added
     */
    int pad(byte[] in, int off, int len) throws ShortBufferException;

    /**
     * Writes <code>len</code> pad bytes at <code>off</code>.
     */
    void padWithLen(byte[] in, int off, int len) throws ShortBufferException;

    /**
     * @return the start of the padding in the <code>len</code> bytes at
     * <code>off</code>, or -1 if the padding is wrong
     */
    int unpad(byte[] in, int off, int len);

    /**
     * @return the number of pad bytes that <code>len</code> bytes need
     */
    int padLength(int len);
}
