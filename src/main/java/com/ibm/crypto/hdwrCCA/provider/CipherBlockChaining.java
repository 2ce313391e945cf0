package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Class implementing Cipher Block Chaining. CBC uses a cryptographic 
 * algorithm in conjunction with a feedback loop which iteratively 
 * encrypts fixed blocks of data.
 *
 * @see SymmetricCipher
 * @see FeedbackCipher
 */
class CipherBlockChaining extends SymmetricCipher implements FeedbackCipher {

    /* a symmetric cipher for underlying encryption*/
    private SymmetricCipher cipher;

    /* block size of the underlying block cipher*/
    private int blockSize = (-1);

    /* array containing initialization vector */
    private byte iv[] = null;

    /* buffers needed for computation */
    private byte register[], scratch[]; 

    /* decoded string constants */
    private static final String[] strings;

    /**
     * Gets the CipherBlockChaining feedback setting.
     *
     * @return the feedback mode name.
     */
    public String getFeedback() {
    	if (debug != null) debug.entry(16384L, debugClassName, strings[9]);

        if (debug != null) debug.exit(16384L, debugClassName, strings[9], feedback);
        return feedback;
    }

    private static final String feedback;

    
    /**
     * Sets the blockcipher for this object.
     *
     * @param c 	the blockcipher to be used to perform encryption and 
     *                  decryption.
     *
     * throws NoSuchAlgorithmException if c is null or the block size of c
     *                                 cannot be determined.
     */
    void setCipher(SymmetricCipher c) throws NoSuchAlgorithmException {
    	if (debug != null) debug.entry(16384L, debugClassName, strings[5], c);
  
        if ((c==null) || ((blockSize = c.getBlockSize()) <=0)) {
            if (debug != null) debug.text(16384L, debugClassName, strings[5], strings[6]);
            throw new NoSuchAlgorithmException(strings[6]);
        } else 
             cipher = c;

        scratch = new byte[blockSize];
        register = new byte[blockSize];
        if (debug != null) debug.exit(16384L, debugClassName, strings[5]);
    }

    /**
     * Gets the block size of the object.
     *
     * @return the block size of the object. 
     */
    int getBlockSize() {
    	if (debug != null) debug.entry(16384L, debugClassName, strings[1]);

        if (debug != null) debug.exit(16384L, debugClassName, strings[1], new Integer(blockSize));
        return blockSize;
    }

    /**
     * Gets the initialization vector as a byte array.
     *
     * @return the initialization vector, or null if none has been set
     */
    public byte[] getIV() {
    	if (debug != null) debug.entry(16384L, debugClassName, strings[8]);

        if (debug != null) debug.exit(16384L, debugClassName, strings[8], iv);
        return iv;
    }


    /**
     * Initializes this class with the key and a randomly generated
     * initialization vector.
     *
     * @param key the key.
     *
     * @exception InvalidKeyException if the key size is inappropriate.
     */
    void init(Key key) throws InvalidKeyException {
    	if (debug != null) debug.entry(16384L, debugClassName, strings[3], key);

        cipher.init(key);

        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance(strings[4]);
        } catch (NoSuchAlgorithmException ex) {
            if (debug != null) debug.exception(16384L, debugClassName, strings[3], ex);
            random = new SecureRandom();
        }

        iv = new byte[blockSize];
        random.nextBytes(iv);

        System.arraycopy(iv, 0, register, 0, blockSize);

        if (debug != null) debug.exit(16384L, debugClassName, strings[3]);
    }

    /**
     * Initializes this class with the key and iv.  If this is going to be
     * used in decryption mode, then this method must be used.
     *
     * @param key 			the key
     * @param params 		an object consisting of an iv
     *
     * @exception InvalidKeyException 		if the key size is inappropriate
     * @exception InvalidAlgorithmParameterException
     *						if the algorithm parameter is inappropriate
     */
    void init(Key key, AlgorithmParameterSpec params) 
        throws InvalidKeyException, InvalidAlgorithmParameterException {
    	if (debug != null) debug.entry(16384L, debugClassName, strings[3], key, params);

        if ((params != null) && (params instanceof IvParameterSpec)) {
            iv = ((IvParameterSpec)params).getIV();
            if ((iv==null) || ((iv.length != 8) && (iv.length != 16))) {
                if (debug != null) debug.text(16384L, debugClassName, strings[3], strings[13]);
                throw new InvalidAlgorithmParameterException(strings[13]);
            }
            System.arraycopy(iv, 0, register, 0, blockSize);
            cipher.init(key);
        } else if ((params != null) && (params instanceof RC5ParameterSpec)) {
            iv = ((RC5ParameterSpec)params).getIV();
            if ((iv==null) || ((iv.length != 8))) {
	 	if (debug != null) debug.text(16384L, debugClassName, strings[3], strings[10]);
                throw new InvalidAlgorithmParameterException(strings[12]);
	    }
	    System.arraycopy(iv, 0, register, 0, blockSize);
            cipher.init(key, params);
        } else if ((params != null) && (params instanceof RC2ParameterSpec)) {
            iv = ((RC2ParameterSpec)params).getIV();
	    if ((iv==null) || ((iv.length != 8))) {
	 	if (debug != null) debug.text(16384L, debugClassName, strings[3], strings[14]);
                throw new InvalidAlgorithmParameterException(strings[12]);
	    }
	    System.arraycopy(iv, 0, register, 0, blockSize);
            cipher.init(key, params);
        } else {
	  	if (debug != null) debug.text(16384L, debugClassName, strings[3], strings[11]);
                throw new InvalidAlgorithmParameterException(strings[11]);
	}

        if (debug != null) debug.exit(16384L, debugClassName, strings[3]);
    }

    /**
     * resets the initialization vector
     */
    public void reset() {
      	if (debug != null) debug.entry(16384L, debugClassName, strings[7]);
        System.arraycopy(iv, 0, register, 0, blockSize);
        if (debug != null) debug.exit(16384L, debugClassName, strings[7]);
    }

    /**
     * Encrypts data in CBC mode. 
     * Encryption a portion of inBuffer and stores the result as
     * a portion of outBuffer
     *
     * <b>Warning</b>: This method assumes that 
     * <code>outBuffer.length - outOffset</code>
     * is greater than or equal to <code>inLength</code>.
     *
     * @param inBuffer 	the array containing the input text.
     * @param inOffset 	the offset of where to start the encryption 
     *                  from within inBuffer
     * @param inLength 	the number of bytes to encrypt
     * @param outBuffer the byte array where the output is placed.
     * @param outOffset the offset of where to start placing the output 
     *                  from within outBuffer
     *
     * @exception IllegalBlockSizeException if the data size is not a 
     *                                  multiple of block size
     */
    void encrypt(byte inBuffer[], int inOffset, int inLength,
                        byte outBuffer[], int outOffset) 
    throws IllegalBlockSizeException {

        int endOffset = inOffset + inLength;
        if (debug != null) debug.entry(16384L, debugClassName, strings[2], new Object[] {inBuffer, new Integer(inOffset), new Integer(inLength), outBuffer, new Integer(outOffset)});

        // Each loop completes 1 encryption operation defined
        // by blocksize
        while (inOffset < endOffset) {
            //Exclusive or the plaintext with the register
            for (int i=0; i<blockSize; i++) {
                scratch[i] = (byte)(inBuffer[i+inOffset] ^ 
                                            register[i]);
            }
            // Encrypt
            cipher.encrypt(scratch, 0, blockSize, outBuffer, outOffset);
            // copy the encrypted data into the register
            System.arraycopy(outBuffer, outOffset, register, 0, blockSize);

            inOffset += blockSize;
            outOffset += blockSize;
        }
        if (debug != null) debug.exit(16384L, debugClassName, strings[2]);
    }

    /**
     * Decrypts a portion of inBuffer and stores the result as
     * a portion of outBuffer.
     * 
     * <b>Warning</b>: This method assumes that
     * <code>outBuffer.length - outOffset</code>
     * is greater than 
     * <code> (((inLength/blockSize)+1) * blockSize)</code>
     *
     * @param inBuffer 	the input data to be decrypted
     * @param inOffset 	the offset where the input data starts
     * @param inLength 	the number of bytes to be decrypted
     * @param outBuffer the byte array to hold the output decrypted
     * @param outOffset the offset where the output data starts
     *
     * @exception IllegalBlockSizeException if the data size is not a
     *	                                multiple of block size
     */
    void decrypt(byte inBuffer[], int inOffset, int inLength,
                 byte outBuffer[], int outOffset)
    throws IllegalBlockSizeException {
        int endOffset = inOffset + inLength;
        byte cipherText[] = null;

        if (debug != null) debug.entry(16384L, debugClassName, strings[0], new Object[] {inBuffer, new Integer(inOffset), new Integer(inLength), outBuffer, new Integer(outOffset)});
        if (inBuffer == outBuffer && inOffset >= outOffset && (inOffset - outOffset) < blockSize) {
            // in-place decryption overwrites the ciphertext, so keep a
            // copy of the original input for the chaining register
            cipherText = (byte[])inBuffer.clone();
        }
        //
        // Each loop completes 1 decryption operation defined
        // by blocksize
        //
        while (inOffset < endOffset) {
            // Decrypt the input data and store the result in scratch
            cipher.decrypt(inBuffer, inOffset, blockSize, scratch, 0); 

            //Exclusive or the ciphertext with the register and store 
            // result in outBuffer
            for (int i=0; i<blockSize; i++) {
        	    outBuffer[i+outOffset] = (byte) (scratch[i] ^ 
                                             register[i]); 
            }
            // put the ciphertext in the register for next 
            // decryption operation 
            if (cipherText == null) {
                System.arraycopy(inBuffer, inOffset, register, 0, blockSize);
            } else 
                System.arraycopy(cipherText, inOffset, register, 0, blockSize);
            inOffset += blockSize;
            outOffset += blockSize;
        }
        if (debug != null) debug.exit(16384L, debugClassName, strings[0]);
    }

    private static Debug debug = null;

    private static String debugClassName = null;

    static  {
        feedback = fromCharsXor(toCharsXor(""));

        String table[] = new String[15];
        table[0] = fromCharsXor(toCharsXor(""));
        table[1] = fromCharsXor(toCharsXor(""));
        table[2] = fromCharsXor(toCharsXor(""));
        table[3] = fromCharsXor(toCharsXor(""));
        table[4] = fromCharsXor(toCharsXor(""));
        table[5] = fromCharsXor(toCharsXor(""));
        table[6] = fromCharsXor(toCharsXor(""));
        table[7] = fromCharsXor(toCharsXor(""));
        table[8] = fromCharsXor(toCharsXor(""));
        table[9] = fromCharsXor(toCharsXor(""));
        table[10] = fromCharsXor(toCharsXor(""));
        table[11] = fromCharsXor(toCharsXor(""));
        table[12] = fromCharsXor(toCharsXor(""));
        table[13] = fromCharsXor(toCharsXor(""));
        table[14] = fromCharsXor(toCharsXor(""));
        strings = table;

        debug = Debug.getInstance(fromCharsXor(toCharsXor("")));
        debugClassName = fromCharsXor(toCharsXor(""));
    }

    // Decodes the obfuscated string constants.

    private static char[] toCharsXor(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        // single-character strings carry an extra mask
        if (chars.length < 2) {
            chars[0] ^= 0x47;
        }
        return chars;
    }
    private static String fromCharsXor(char[] chars) {
        if (chars.length == 0) {
            return new String(chars).intern();
        }
        int i = 0;
        do {
            int sub;
            switch (i % 5) {
            default: sub = 0x47;
                     break;
            case  0: sub = 0x15;
                     break;
            case  1: sub = 0x4c;
                     break;
            case  2: sub = 0x42;
                     break;
            case  3: sub = 0x0b;
                     break;
            }
            chars[i] = (char) (chars[i] ^ sub);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

}
