package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndTripleDESCipher extends CipherSpi {

    // Cipher
    protected DESedeCipher cipher;

    // Password-Based Encryption (PBE) parameters
    protected int iterationCount = 10;
    protected byte[] salt = null;

    // Debug variables
    private static Debug debug;
    private static String debugSource;

    /**
     * Creates a PBEWithMD2AndTripleDESCipher instance backed by a triple DES
     * cipher with a fixed mode and padding scheme.
     */
    public PBEWithMD2AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[13] );

        // The provider has to accept this class, otherwise a
        // SecurityException is thrown.
        IBMJCECCA.initialize();
        if( ! IBMJCECCA.isVerified( getClass() ) )
        {
            if( debug != null ) debug.text( 16384L, debugSource,
                strings[13], strings[11] );
            throw new SecurityException( strings[11] );
        }

        cipher = new DESedeCipher();
        cipher.engineSetMode( strings[12] );
        cipher.engineSetPadding( strings[14] );

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[13] );
    }

    /**
     * Sets the mode of this PBEWithMD2AndTripleDESCipher to the requested mode.
     *
     * @param mode   The name of the cipher mode.
     * @exception NoSuchAlgorithmException  If the mode is not the one
     *                                      supported mode.
     */
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[21], mode );

        // do not accept ciphers in other modes
        if ((mode != null) && (!mode.equalsIgnoreCase(strings[12])))
        {
            if( debug != null ) debug.text( 16384L, debugSource,
                strings[21], strings[22] + mode );
            throw new NoSuchAlgorithmException( strings[22] + mode );
        }

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[21] );
    }

    /**
     * Sets the padding mechanism of this PBEWithMD2AndTripleDESCipher. Only
     * one padding scheme is supported in this implementation.
     *
     * @param padding  The padding mechanism.
     * @exception NoSuchPaddingException   If the padding is not the one
     *                                     supported padding scheme.
     */
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[30], padding );

        // do not accept ciphers with other padding schemes
        if ((padding != null) && (!padding.equalsIgnoreCase(strings[14])))
        {
            if( debug != null ) debug.text( 16384L, debugSource,
                strings[30], strings[31] + padding );
            throw new NoSuchPaddingException( strings[31] + padding );
        }

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[30] );
    }

    /**
     * Returns the block size (in bytes).
     *
     * @return the block size (in bytes).
     */
    protected int engineGetBlockSize()
    {
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[16] );

        int blockSize = cipher.engineGetBlockSize();

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[16], blockSize );

        return blockSize;
    }

    /**
     * Returns the length in bytes of an output buffer needed to hold the
     * result of the next <code>update</code> or <code>doFinal</code>
     * operation, given the input length <code>inputLen</code> (in bytes).
     *
     * <p> This call takes into account any unprocessed (buffered) data from a
     * previous <code>update</code> call and padding.
     *
     * <p> The actual output length of the next <code>update</code> or
     * <code>doFinal</code> call may be smaller than the length returned by
     * this method.
     *
     * @param inputLen  The input length in bytes.
     *
     * @return The length, in bytes, of the output that will be produced for
     *         the next <code>update</code> or <code>doFinal</code> operation.
     */
    protected int engineGetOutputSize(int inputLen)
    {
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[32], new Integer( inputLen ) );

        int outputSize = cipher.engineGetOutputSize(inputLen);

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[32], outputSize );

        return outputSize;
    }

    /**
     * Returns the initialization vector (IV).
     *
     * @return the initialization vector in a new array,
     *         or null if the underlying algorithm does not use an IV,
     *         or if the IV has not yet been set.
     */
    protected byte[] engineGetIV()
    {
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[29] );

        byte[] ivBytes = cipher.engineGetIV();

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[29], ivBytes );

        return ivBytes;
    }

    /**
     * Returns the parameters used with this PBEWithMD2AndTripleDESCipher.
     *
     * @return the parameters used with this PBEWithMD2AndTripleDESCipher.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[25] );

        AlgorithmParameters params = null;
        PBEParameterSpec spec;
        String provider = strings[4];

        if (salt == null) return null;

        // create instance of AlgorithmParameters
        spec = new PBEParameterSpec(salt, iterationCount);
        if (Security.getProvider(strings[4]) == null) {
            provider = strings[8];
        }
        try {
            params = AlgorithmParameters.getInstance(strings[10],
									 provider);
        } catch (NoSuchAlgorithmException ex) {
		    if( debug != null ) debug.exception( 16384L,
			  debugSource, strings[25], ex );
            throw new RuntimeException(strings[23]);
        } catch (NoSuchProviderException ex) {
		    if( debug != null ) debug.exception( 16384L,
			  debugSource, strings[25], ex );
            throw new RuntimeException(strings[23]);
        }
        try {
            params.init(spec);
        } catch (InvalidParameterSpecException ex) {
		    if( debug != null ) debug.exception( 16384L,
			  debugSource, strings[25], ex );
            throw new RuntimeException(strings[24]);
        }

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[25], params );

        return params;
    }

    /**
     * Initializes this PBEWithMD2AndTripleDESCipher with a key and a source
     * of randomness.
     *
     * @param opmode  The operational mode of this cipher (this is one
     *                of the following: ENCRYPT_MODE, DECRYPT_MODE,
     *                WRAP_MODE or UNWRAP_MODE)
     *
     * @param key     A SecretKey to be used with this cipher.
     * @param random  The source of randomness.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        Object obj[] = new Object[] { new Integer(opmode), key, random };
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[15], obj );

        // do not allow a random salt when decrypting or unwrapping
        if (opmode == Cipher.DECRYPT_MODE ||
            opmode == Cipher.UNWRAP_MODE) {
            if( debug != null ) debug.text( 16384L,
                debugSource, strings[15], strings[7] );
            throw new InvalidKeyException(strings[7]);
        }

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException ex) {
            if( debug != null ) debug.exception( 16384L,
                debugSource, strings[15], ex );
            throw new RuntimeException(ex.getMessage());
        }

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[15] );
    }

    /**
     * Initializes this PBEWithMD2AndTripleDESCipher with a key, a set of
     * algorithm parameters, and a source of randomness.
     *
     * @param opmode  The operational mode of this cipher (this is one
     *                of the following: ENCRYPT_MODE, DECRYPT_MODE,
     *                WRAP_MODE or UNWRAP_MODE)
     * @param key     The encryption/decryption key.
     * @param params  The algorithm parameters.
     * @param random  The source of randomness.
     *
     * @exception InvalidKeyException         If the given key is inappropriate
     *                                        for initializing this
     *                                        PBEWithMD2AndTripleDESCipher.
     *
     * @exception InvalidAlgorithmParameterException  If the given algorithm
     *                                                parameters are
     *                                                inappropriate
     *                                                for this
     *                                                PBEWithMD2AndTripleDESCipher.
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        Object obj[] = new Object[] { new Integer(opmode), key, params, random };
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[2], obj );

        Key pbeKey = null;

        // don't allow a random salt when decrypting
        if (opmode == Cipher.DECRYPT_MODE && params == null) {
            if( debug != null ) debug.text( 16384L,
                debugSource, strings[2], strings[7] );
            throw new InvalidAlgorithmParameterException(strings[7]);
        }

        try
        {

            // derive the triple DES key and IV from the password
            if (key != null && key.getAlgorithm().toUpperCase().startsWith(strings[10])) {
                byte[] passwdBytes = key.getEncoded();
                int i, j;

                // check algorithm parameter
                if (params == null) {
                    // generate random salt
                    salt = new byte[8];
                    random.nextBytes(salt);
                } else if (!(params instanceof PBEParameterSpec)) {
                    if( debug != null ) debug.text( 16384L,
                        debugSource, strings[2], strings[9] );
                    throw new InvalidAlgorithmParameterException(strings[9]);
                } else {
                    salt = ((PBEParameterSpec)params).getSalt();
                    // salt MUST be 8 (i.e. SALT_LEN) bytes
                    if (salt.length != 8) {
                        if( debug != null ) debug.text( 16384L,
                            debugSource, strings[2], strings[3] );
                        throw new InvalidAlgorithmParameterException(strings[3]);
                    }
                    iterationCount = ((PBEParameterSpec)params).
                        getIterationCount();
                }
                MessageDigest md;
                if (Security.getProvider(strings[4]) == null) {
                    md = MessageDigest.getInstance(strings[6],strings[8]);
                } else {
                    md = MessageDigest.getInstance(strings[6],strings[4]);
                }

                // check if all of the 1st 4 bytes of the salt
                // is equal to the 2nd 4 bytes of the salt
                for (i = 0; i < 4; i++) {
                    if (salt[i] != salt[i+4]) break;
                }
                if (i == 4) {
                    // both halves are equal: rearrange the bytes of the
                    // first half
                    for (i = 0; i < 2; i++) {
                        byte tmp = salt[i];
                        salt[i] = salt[3-i];
                        salt[2] = tmp;
                    }
                }

                byte[] key1 = null;
                IvParameterSpec dpsKeyIv = null;
                byte[] digest = null;
                for (i = 0; i < 2; i++) {
                    /**
                     * use each half of the salt to expand the key to
                     * the required length
                     */
                    byte[] out = new byte[salt.length/2];
                    System.arraycopy(salt,i*(salt.length/2),
                                     out, 0, out.length);

                    for (j = 0; j < iterationCount; j++) {
                        md.update(out);
                        out = md.digest(passwdBytes);
                    }
                    digest = out;
                    if (i == 0) {
                        // create key1 (SALT_LEN * 3 bytes)
                        key1 = new byte[SALT_LEN*3];
                        System.arraycopy(digest, 0, key1,
                                         0, digest.length);
                    } else {
                        System.arraycopy(digest,0,key1,
                                         digest.length,
                                         digest.length/2);

                        // the second half of the digest is the IV
                        dpsKeyIv = new IvParameterSpec(digest,
                                                       digest.length/2,
                                                       digest.length/2);
                    }
                }
                // clear the contents of the password bytes
                Arrays.fill(passwdBytes,(byte)0x00);

                // build the triple DES key
                pbeKey = new DESedeKey(key1);

                // init cipher
                cipher.engineInit(opmode, pbeKey, dpsKeyIv, random);
            }

            else {
                if( debug != null ) debug.text( 16384L,
                    debugSource, strings[2], strings[5] );
                throw new InvalidKeyException(strings[5]);
            }

        } catch (NoSuchAlgorithmException ex) {
            if( debug != null ) debug.exception( 16384L,
                debugSource, strings[2], ex );
            throw new RuntimeException(ex.getMessage());
        } catch (NoSuchProviderException ex) {
            if( debug != null ) debug.exception( 16384L,
                debugSource, strings[2], ex );
            throw new RuntimeException(ex.getMessage());
        }

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[2] );
    }

    /**
     * Initializes this PBEWithMD2AndTripleDESCipher with a key, a set of
     * algorithm parameters, and a source of randomness.
     *
     * @param opmode  The operational mode of this cipher.
     * @param key     The encryption key.
     * @param params  The algorithm parameters.
     * @param random  The source of randomness.
     *
     * @exception InvalidKeyException         If the given key is inappropriate
     *                                        for initializing this
     *                                        PBEWithMD2AndTripleDESCipher.
     *
     * @exception InvalidAlgorithmParameterException  If the given algorithm
     *                                                parameters are
     *                                                inappropriate
     *                                                for this
     *                                                PBEWithMD2AndTripleDESCipher.
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeSpec = null;

        Object obj[] = new Object[] { new Integer(opmode), key, params, random };
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[2], obj );

        // Extract the Password-Based Encryption (PBE) parameters from 'params'.
        if (params != null) {

            try {
                pbeSpec = (PBEParameterSpec)params.getParameterSpec
                    (PBEParameterSpec.class);
            }

            catch (InvalidParameterSpecException ipse) {
                if( debug != null ) debug.exception( 16384L,
                    debugSource, strings[2], ipse );
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
        }

        // Initialize this cipher.
        engineInit(opmode, key, pbeSpec, random);

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[2] );
    }

    /**
     * Continues a multiple-part encryption or decryption operation
     * (depending on how this cipher was initialized), processing another data
     * part.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code> inclusive, are processed,
     * and the result is stored in a new buffer.
     *
     * @param input       The input buffer.
     * @param inputOffset The offset in <code>input</code> where the input
     *                starts.
     * @param inputLen    The input length.
     *
     * @return The new buffer with the result, or null if the underlying
     *         cipher is a block cipher and the input data is too short
     *         to result in a new block.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        Object obj[] = new Object[] { input, new Integer(inputOffset), new Integer(inputLen) };
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[0], obj );

        byte[] outBytes = cipher.engineUpdate(input, inputOffset, inputLen);

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[0], outBytes );

        return outBytes;
    }

    /**
     * Continues a multiple-part encryption or decryption operation
     * (depending on how this cipher was initialized), processing another data
     * part.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code> inclusive, are processed,
     * and the result is stored in the <code>output</code> buffer, starting at
     * <code>outputOffset</code> inclusive.
     *
     * <p>If the <code>output</code> buffer is too small to hold the result,
     * a ShortBufferException is thrown.
     *
     * @param input         The input buffer.
     * @param inputOffset   The offset in <code>input</code> where the input
     *                      starts.
     * @param inputLen      The input length.
     * @param output        The buffer for the result.
     * @param outputOffset  The offset in <code>output</code> where the result
     *                      is stored.
     *
     * @return The number of bytes stored in <code>output</code>.
     *
     * @exception ShortBufferException If the output buffer is too small to
     * hold the result.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException
    {
        Object obj[] = new Object[] { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[0], obj );

        int outLen = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[0], outLen );

        return outLen;
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a
     * multiple-part operation. The data is encrypted or decrypted, depending
     * on how this cipher was initialized.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code> inclusive, and any input
     * bytes that may have been buffered during a previous <code>update</code>
     * operation, are processed, with padding (if requested) being applied.
     * The result is stored in a new buffer.
     *
     * @param input       The input buffer.
     * @param inputOffset The offset in <code>input</code> where the input
     *                    starts.
     * @param inputLength The input length.
     *
     * @return The new buffer with the result.
     *
     * @exception IllegalBlockSizeException If this cipher is a block
     * cipher, no padding has been requested (only in encryption mode), and the
     * total input length of the data processed by this cipher is not a
     * multiple of block size.
     *
     * @exception BadPaddingException If this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                   int inputLength)
        throws IllegalBlockSizeException, BadPaddingException
    {
        Object obj[] = new Object[] { input, new Integer(inputOffset), new Integer(inputLength) };
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[33], obj );

        byte[] outBytes = cipher.engineDoFinal(input, inputOffset, inputLength);

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[33], outBytes );

        return outBytes;
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes a
     * multiple-part operation. The data is encrypted or decrypted, depending
     * on how this cipher was initialized.
     *
     * <p>The first <code>inputLen</code> bytes in the <code>input</code>
     * buffer, starting at <code>inputOffset</code> inclusive, and any input
     * bytes that may have been buffered during a previous <code>update</code>
     * operation, are processed, with padding (if requested) being applied.
     * The result is stored in the <code>output</code> buffer, starting at
     * <code>outputOffset</code> inclusive.
     *
     * <p>If the <code>output</code> buffer is too small to hold the result,
     * a ShortBufferException is thrown.
     *
     * @param input        The input buffer.
     * @param inputOffset  The offset in <code>input</code> where the input
     *                     starts.
     * @param inputLength  The input length.
     * @param output       The buffer for the result.
     * @param outputOffset The offset in <code>output</code> where the result
     *                     is stored.
     *
     * @return The number of bytes stored in <code>output</code>.
     *
     * @exception IllegalBlockSizeException If this cipher is a block
     * cipher, no padding has been requested (only in encryption mode), and the
     * total input length of the data processed by this cipher is not a
     * multiple of block size.
     *
     * @exception ShortBufferException If the output buffer is too small to
     * hold the result.
     *
     * @exception BadPaddingException If this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not
     * bounded by the appropriate padding bytes.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLength,
                                byte[] output, int outputOffset)
        throws ShortBufferException,
               IllegalBlockSizeException, BadPaddingException
    {
        Object obj[] = new Object[] { input, new Integer(inputOffset), new Integer(inputLength), output, new Integer(outputOffset) };
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[33], obj );

        int outLen = cipher.engineDoFinal(input, inputOffset, inputLength,
                                          output, outputOffset);

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[33], outLen );

        return outLen;
    }

    /**
     * Returns the key size of the given key object in bits.
     *
     * @param key the key object.
     *
     * @return the key size of the given key object.
     *
     * @exception InvalidKeyException if the given key is inappropriate for
     * this cipher.
     */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        return cipher.engineGetKeySize(key);
    }

    /**
     * Wrap a key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key.
     *
     * @exception IllegalBlockSizeException if this cipher is a block
     * cipher, no padding has been requested, and the total input length of the
     * data processed by this cipher is not a multiple of block size.
     *
     * @exception InvalidKeyException if it is impossible or unsafe to
     * wrap the key with this cipher.
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[20], key );

        // Reject public and private keys.
        if ( key instanceof PublicKey ) {
            InvalidKeyException ex = new InvalidKeyException( strings[18] );
            if( debug != null ) debug.exception( 16384L,
                debugSource, strings[20], ex );
            throw ex;
        }

        if ( key instanceof PrivateKey ) {
            InvalidKeyException ex = new InvalidKeyException( strings[19] );
            if( debug != null ) debug.exception( 16384L,
                debugSource, strings[20], ex );
            throw ex;
        }

        byte[] oKeyBytes = null;

        // Get the EncodedKey.
        try
        {
            byte[] kEncoded = key.getEncoded();

            // Check the length of the encoded key material.
            if ( kEncoded == null || kEncoded.length == 0 ) {
                if( debug != null ) debug.text( 16384L, debugSource,
                    strings[20], strings[17] );
                throw new InvalidKeyException( strings[17] );
            }

            oKeyBytes = engineDoFinal(kEncoded, 0, kEncoded.length);
        }

        // A padding failure is only logged; null is returned.
        catch (BadPaddingException e)
        {
            if( debug != null ) debug.exception( 16384L,
                debugSource, strings[20], e );
        }

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[20], oKeyBytes );

        return oKeyBytes;
    }

    /**
     * Unwrap a previously wrapped key.
     *
     * @param wrappedKey  The wrapped key.
     * @param wrappedKeyAlgorithm The algorithm the wrapped key is for.
     * @param wrappedKeyType The type of the wrapped key.
     *                       This is one of SECRET_KEY, PRIVATE_KEY,
     *                       or PUBLIC_KEY.
     *
     * @return the unwrapped key.
     *
     * @exception InvalidKeyException if <code>wrappedKey</code> does not
     * represent a wrapped key of the given <code>wrappedKeyType</code>,
     * or if it is impossible or unsafe to
     * unwrap the key as a key of type <code>wrappedKeyType</code>.
     *
     * @exception NoSuchAlgorithmException if no installed providers
     * can create keys of type <code>wrappedKeyType</code> for the
     * <code>wrappedKeyAlgorithm</code>.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        SecretKey oKey = null;
        byte[] dRawBytes = null;

        if( debug != null ) debug.entry( 16384L,
            debugSource, strings[27],
          new Object[] { wrappedKey, wrappedKeyAlgorithm, new Integer( wrappedKeyType ) } );

        // Decrypt the wrapped key.
        try
        {
            dRawBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e)
        {
            if( debug != null ) debug.exception( 16384L,
                debugSource, strings[27], e );
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e)
        {
            if( debug != null ) debug.exception( 16384L,
                debugSource, strings[27], e );
            throw new InvalidKeyException();
        }

        // Construct the key.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                IllegalArgumentException illaex =
                    new IllegalArgumentException(strings[26]);
                if( debug != null ) debug.exception( 16384L,
                    debugSource, strings[27], illaex );
                throw illaex;
            case Cipher.PRIVATE_KEY:
                IllegalArgumentException illaex2 =
                    new IllegalArgumentException(strings[28]);
                if( debug != null ) debug.exception( 16384L,
                    debugSource, strings[27], illaex2 );
                throw illaex2;
            case Cipher.SECRET_KEY:
                oKey = ConstructKeys.toSecretKey(dRawBytes, wrappedKeyAlgorithm);
        }

        if( debug != null ) debug.exit( 16384L,
            debugSource, strings[27], oKey );

        return oKey;
    }

    // the salt length
    private static final int SALT_LEN = 8;

    /** The strings used in the provider. Encoded at build time and decoded at runtime. */
    private static final String[] strings;

    /**
     * Decodes the encoded chars and interns the result.
     * @param chars the encoded char array.
     * @return the decoded and interned string.
     */
    private static String decodeChars(char[] chars) {
        for (int k = 0, len = chars.length; k < len; k++)
            chars[k] ^= (k % 5 == 0 ?  54 :
                        (k % 5 == 1 ? 106 :
                        (k % 5 == 2 ? 126 :
                        (k % 5 == 3 ? 103 :   2))));
        return new String(chars).intern();
    }

    /**
     * Flips bit 1 of the char of a one-char string; longer strings and
     * an empty string are returned unchanged. Must be done before
     * decoding.
     * @param str the encoded string.
     * @return the char array suitable for decoding.
     */
    private static char[] toggleChars( String str ) {
        char[] chars = str.toCharArray();
        if( chars.length == 0 ) return chars;
        if( chars.length >= 2 ) return chars;
        while( chars.length == 0 ) { }
        chars[ 0 ] ^= 0x02;
        return chars;
    }

    static {
        strings = new String[34];
        int n = 0;

        strings[ n++ ] = decodeChars( toggleChars( // 0
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 1
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 2
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 3
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 4
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 5
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 6
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 7
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 8
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 9
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 10
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 11
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 12
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 13
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 14
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 15
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 16
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 17
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 18
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 19
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 20
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 21
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 22
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 23
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 24
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 25
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 26
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 27
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 28
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 29
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 30
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 31
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 32
            "" ) );
        strings[ n++ ] = decodeChars( toggleChars( // 33
            "" ) );

        debug = Debug.getInstance( decodeChars( toggleChars( "" ) ) );
        debugSource = decodeChars( toggleChars( "" ) );
    }
}
