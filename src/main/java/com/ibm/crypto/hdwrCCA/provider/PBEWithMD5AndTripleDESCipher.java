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

final
public class PBEWithMD5AndTripleDESCipher extends CipherSpi {
    protected DESedeCipher cipher;
    protected byte[] salt;
    protected int iterationCount = 10;

    /**
     * Class private debugging engine.
     */
    private static Debug debug;

    /**
     * Class name used in debug traces.
     */
    private static String debugName;


    /**
     * Constructs a new instance of this engine.
     *
     */
    public PBEWithMD5AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[11]);
        }

        IBMJCECCA.initialize();
        if ( !IBMJCECCA.isVerified(getClass()) ) {
            if (debug != null) {
                debug.text(16384L, debugName, strings[11], strings[10]);
            }
            throw new SecurityException(strings[10]);
        }

        this.cipher = new DESedeCipher();
        this.cipher.engineSetMode(   strings[6] );
        this.cipher.engineSetPadding(strings[9] );

        if (debug != null) {
            debug.exit(16384L, debugName, strings[11]);
        }
    }

    /**
     * Sets the mode of this cipher.
     * Only the mode used by the underlying cipher is accepted.
     * Case insensitive.
     *
     * @param mode cipher mode
     *
     */
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[5], mode);
        }

        if (mode == null ||
            mode.equalsIgnoreCase(strings[6]) == true) {
            if (debug != null) {
                debug.exit(16384L, debugName, strings[5]);
            }
            return;
        }

        if (debug != null) {
            debug.text(16384L, debugName, strings[5], strings[7]+mode);
        }
        throw new NoSuchAlgorithmException(strings[7]+mode);
    }

    /**
     * Sets the padding mechanism of this cipher.
     * Only the padding used by the underlying cipher is accepted.
     *
     * @param pad padding scheme
     */
    protected void engineSetPadding(String pad)
        throws NoSuchPaddingException
    {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[13], pad);
        }

        if (pad == null ||
            pad.equalsIgnoreCase(strings[9]) == true) {
            if (debug != null) {
                debug.exit(16384L, debugName, strings[13]);
            }
            return;
        }

        if (debug != null) {
            debug.text(16384L, debugName, strings[13], strings[14]+pad);
        }
        throw new NoSuchPaddingException(strings[14]+pad);
    }

    /**
     * Gets the block size of the underlying cipher.
     *
     *
     * @return block size, in bytes
     */
    protected int engineGetBlockSize() {
        int blockSize;

        if (debug != null) {
            debug.entry(16384L, debugName, strings[29]);
        }

        blockSize = this.cipher.engineGetBlockSize();

        if (debug != null) {
            debug.exit(16384L, debugName, strings[29], blockSize);
        }
        return blockSize;
    }

    /**
     * Returns the number of output bytes for the specified input length.
     *
     * @param inputLen input length, in bytes
     *
     * @return output length, in bytes
     */
    protected int engineGetOutputSize(int inputLen)
    {
        int outputSize;

        if (debug != null) {
            debug.entry(16384L, debugName, strings[28], new Integer(inputLen));
        }

        outputSize = this.cipher.engineGetOutputSize(inputLen);

        if (debug != null) {
            debug.exit(16384L, debugName, strings[28], outputSize);
        }
        return outputSize;
    }

    /**
     * Returns the initialization vector (IV).
     *
     * @return the IV of the underlying cipher
     */
    protected byte[] engineGetIV() {
        byte[] iv;

        if (debug != null) {
            debug.entry(16384L, debugName, strings[19]);
        }

        iv = this.cipher.engineGetIV();

        if (debug != null) {
            debug.exit(16384L, debugName, strings[19] ,iv);
        }
        return iv;
    }


    /**
     * Returns the cipher parameters used.
     *
     * @return AlgorithmParameters the cipher parameters, or null if no salt is set
     *
     */
    protected AlgorithmParameters engineGetParameters() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[31]);
        }
        AlgorithmParameters params = null;

        if (salt == null) {
            return null;
        }

        PBEParameterSpec ps = new PBEParameterSpec(salt,
                                        iterationCount);
        String providerName = strings[23];
        if (Security.getProvider(strings[23]) == null) {
            providerName = strings[26];
        }

        try {
            params = AlgorithmParameters.getInstance(strings[21],
                                        providerName);
        } catch(NoSuchAlgorithmException nsae) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[31], nsae);
            }

            throw new RuntimeException(strings[32]);
        } catch(NoSuchProviderException nspe) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[31], nspe);
            }

            throw new RuntimeException(strings[32]);
        }

        try {
            params.init(ps);
        } catch (InvalidParameterSpecException ipse) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[31], ipse);
            }

            throw new RuntimeException(strings[30]);
        }

        if (debug != null) {
            debug.exit(16384L, debugName, strings[31], params);
        }
        return params;
    }

    /**
     * Initializes this cipher with a key and a source of
     * randomness, generating a new salt.
     * Decryption and unwrapping need parameters and are rejected here.
     *
     * @param opmode the operation mode of this cipher
     * @param key the secret key
     * @param random the source of randomness
     *
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException
    {
        if (debug != null) {
            Object[] inputs = { new Integer(opmode), key, random };
            debug.entry(16384L, debugName, strings[0], inputs);
        }

        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (debug != null) {
                debug.text(16384L, debugName, strings[0], strings[25]);
            }
            throw new InvalidKeyException(strings[25]);
        }

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException ie) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[0], ie);
            }
            throw new RuntimeException(ie.getMessage());
        }

        if (debug != null) {
            debug.exit(16384L, debugName, strings[0]);
        }
    }

    /**
     * Initializes this cipher with a key, a set of
     * algorithm parameters, and a source of randomness.
     *
     * @param opmode the operation mode of this cipher
     * @param key the secret key
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null) {
            Object[] inputs = { new Integer(opmode), key, params, random };
            debug.entry(16384L, debugName, strings[0], inputs);
        }

        if ( opmode == Cipher.DECRYPT_MODE && params == null ) {
            if (debug != null) {
                debug.text(16384L, debugName, strings[0], strings[25]);
            }
            throw new InvalidAlgorithmParameterException(strings[25]);
        }

        try {

            if (key == null ||
                key.getAlgorithm().toUpperCase().startsWith(strings[21])==false) {

                if (debug != null) {
                    debug.text(16384L, debugName, strings[0], strings[20]);
                }
                throw new InvalidKeyException(strings[20]);
            }

            byte[] passWord = key.getEncoded();

            if (params == null) {

                salt = new byte[8];
                random.nextBytes(salt);
            } else {

                if (!(params instanceof PBEParameterSpec)) {
                    if (debug != null) {
                        debug.text(16384L, debugName, strings[0], strings[24]);
                    }
                    throw new InvalidAlgorithmParameterException(strings[24]);
                }
                salt = ((PBEParameterSpec)params).getSalt();
                if (salt.length != 8) {
                    if (debug != null) {
                        debug.text(16384L, debugName, strings[0], strings[27]);
                    }
                    throw new InvalidAlgorithmParameterException(strings[27]);
                }
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            MessageDigest md = null;
            if (Security.getProvider(strings[23]) == null) {
                md = MessageDigest.getInstance(strings[22],
                                strings[26]);
            } else {
                md = MessageDigest.getInstance(strings[22],
                                strings[23]);
            }

            // Password Bytes Derivation stage begins
            byte[] pBytes = null;
            // Actual derivation of Key/iv stage begins
            byte[] dBytes = null;
            IvParameterSpec ivSpec = null;

            // If both salt halves are equal, permute the first half.
            int i;
            for(i = 0; i < 4 && this.salt[i]==this.salt[i+4]; i++);
            if (i==4){int j;for (j=0;j<2;j++) {byte b=this.salt[j];this.salt[j]=this.salt[3-j];this.salt[2]=b;}}

            for (i=0; i<2; i++) {
                pBytes = new byte[(this.salt.length)/2];

                System.arraycopy(this.salt,
                                 i * this.salt.length /2,
                                 pBytes,
                                 0,
                                 pBytes.length);
                int j;
                for (j=0; j<iterationCount; j++) {
                    md.update(pBytes);
                    md.update(passWord);
                    pBytes = md.digest();
                }

                if (i==0) {
                    dBytes = new byte[24];
                System.arraycopy(pBytes, 0, dBytes, 0, pBytes.length);
            } else {

                System.arraycopy(pBytes,
                                 0,
                                 dBytes,
                                 pBytes.length,
                                 pBytes.length/2);
                ivSpec = new IvParameterSpec(pBytes,
                                             pBytes.length/2,
                                             pBytes.length/2);
            }
        }

        // Clear out password
        Arrays.fill(passWord, (byte)0x0);

        key = new DESedeKey(dBytes);

        this.cipher.engineInit(opmode, key, ivSpec, random);

        } catch (NoSuchAlgorithmException e) {
        if (debug != null) {
            debug.exception(16384L, debugName, strings[0], e);
        }
        throw new RuntimeException(e.getMessage());
        } catch(NoSuchProviderException nspe) {
        if (debug != null) {
            debug.exception(16384L, debugName, strings[0], nspe);
        }
        throw new RuntimeException(nspe.getMessage());
        }

        if (debug != null) {
            debug.exit(16384L, debugName, strings[0]);
        }
    }

    /**
     * Initializes this cipher with a key, a set of
     * algorithm parameters, and a source of randomness.
     *
     * @param opmode the operation mode of this cipher
     * @param key the secret key
     * @param params the algorithm parameters
     * @param random the source of randomness
     *
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeSpec = null;

        if (debug != null) {
            Object[] inputs = { new Integer(opmode), key, params, random };
            debug.entry(16384L, debugName, strings[0], inputs);
        }

        if (params != null) {
            try {
                pbeSpec = (PBEParameterSpec)
                        params.getParameterSpec(PBEParameterSpec.class);

            } catch (InvalidParameterSpecException ipse) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[0], ipse);
            }
            throw new InvalidAlgorithmParameterException(strings[1]);
            }
        }

        engineInit(opmode, key, pbeSpec, random);

        if (debug != null) {
            debug.exit(16384L, debugName, strings[0]);
        }
    }

    /**
     * Continues a multiple-part encryption or
     * decryption operation (depending on how this cipher was initialized),
     * processing another data part.
     *
     * The bytes in the <code>in</code> buffer are processed, and the result
     * is returned in a new buffer.
     *
     * @param input the input buffer
     * @param inOffset the offset in <code>in</code> where the input
     * starts
     * @param inLen the input length
     *
     * @return the new buffer with the result
     *
     */
    protected byte[] engineUpdate(byte[] input, int inOffset,
                  int inLen)
    {
        byte[] update;

        if (debug != null) {
            Object[] inputs = { input, new Integer(inOffset), new Integer(inLen) };
            debug.entry(16384L, debugName, strings[12], inputs);
        }

        update = this.cipher.engineUpdate(input, inOffset, inLen);

        if (debug != null) {
            debug.exit(16384L, debugName, strings[12], update);
        }
        return update;
    }

    /**
     * Continues a multiple-part encryption or
     * decryption operation (depending on how this cipher was initialized),
     * processing another data part.
     *
     * The first <code>inLen</code> bytes in the <code>in</code> buffer,
     * starting at
     * offset <code>inOffset</code> inclusive, are processed, and the result
     * is stored in the <code>out</code> buffer.
     *
     * @param input the input buffer
     * @param inOffset the offset in <code>in</code> where the input
     * starts
     * @param inLen the input length
     * @param output the buffer for the result
     * @param outOffset the offset in <code>out</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>out</code>
     *
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     */
    protected int engineUpdate(byte[] input, int inOffset, int inLen,
                   byte[] output, int outOffset)
        throws ShortBufferException
    {
        int len;

        if (debug != null) {
            Object[] inputs = { input, new Integer(inOffset), new Integer(inLen), output, new Integer(outOffset) };
            debug.entry(16384L, debugName, strings[12], inputs);
        }

        len = this.cipher.engineUpdate(input, inOffset, inLen,
                                        output, outOffset);

        if (debug != null) {
            debug.exit(16384L, debugName, strings[12], len);
        }
        return len;
    }

    /**
     * Encrypts or decrypts data in a single-part operation,
     * or finishes a multiple-part operation.
     * The data is encrypted or decrypted, depending on how this cipher was
     * initialized.
     *
     * @param input the input buffer
     * @param inOffset the offset in <code>in</code> where the input
     * starts
     * @param inLen the input length
     *
     * @return the new buffer with the result
     *
     * @exception IllegalBlockSizeException if the underlying cipher
     * rejects the input length
     * @exception BadPaddingException if the underlying cipher finds
     * bad padding
     */
    protected byte[] engineDoFinal(byte[] input, int inOffset,
                   int inLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        byte result[];

        if (debug != null) {
            Object[] inputs = { input, new Integer(inOffset), new Integer(inLen) };
            debug.entry(16384L, debugName, strings[8], inputs);
        }

        result = this.cipher.engineDoFinal(input, inOffset, inLen);

        if (debug != null) {
            debug.exit(16384L, debugName, strings[8], result);
        }
        return result;
    }

    /**
     * Encrypts or decrypts data in a single-part operation,
     * or finishes a multiple-part operation.
     * The data is encrypted or decrypted, depending on how this cipher was
     * initialized.
     *
     * @param input the input buffer
     * @param inOffset the offset in <code>in</code> where the input
     * starts
     * @param inLen the input length
     * @param output the buffer for the result
     * @param outOffset the offset in <code>out</code> where the result
     * is stored
     *
     * @return the number of bytes stored in <code>out</code>
     *
     * @exception IllegalBlockSizeException if the underlying cipher
     * rejects the input length
     * @exception ShortBufferException if the given output buffer is too small
     * to hold the result
     * @exception BadPaddingException if the underlying cipher finds
     * bad padding
     */
    protected int engineDoFinal(byte[] input, int inOffset,
                                int inLen, byte[] output,
                                int outOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        int len;

        if (debug != null) {
            Object[] inputs = { input, new Integer(inOffset), new Integer(inLen), output, new Integer(outOffset) };
            debug.entry(16384L, debugName, strings[8], inputs);
        }

        len = this.cipher.engineDoFinal(input, inOffset, inLen,
                                        output, outOffset);

        if (debug != null) {
            debug.exit(16384L, debugName, strings[8], len);
        }
        return len;
    }

    /**
     * Returns the key size of the given key object in number of bits.
     * @param key the key object.
     *
     * @return the key size of the given key object.
     *
     */
    protected int engineGetKeySize(Key key) {
        return this.cipher.engineGetKeySize(key);
    }

    /**
     * Wraps a key.
     *
     * @param key the key to be wrapped.
     *
     * @return the wrapped key, or null if the underlying cipher
     * reports bad padding.
     *
     * @exception IllegalBlockSizeException if the underlying cipher
     * rejects the encoded key length.
     * @exception InvalidKeyException if the key to wrap is
     * a public or private key, or has no encoding.
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrappedKey = null;

        if (debug != null) {
            debug.entry(16384L, debugName, strings[18], key);
        }

        if (key instanceof PublicKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[16]);
            if (debug != null) {
                debug.exception(16384L, debugName, strings[18], ike);
            }
            throw ike;
        }
        if (key instanceof PrivateKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[17]);
            if (debug != null) {
                debug.exception(16384L, debugName, strings[18], ike);
            }
            throw ike;
        }
        try {
            byte[] toWrap = key.getEncoded();

            if (toWrap == null || toWrap.length == 0) {
                if (debug != null) {
                    debug.text(16384L, debugName, strings[18], strings[15]);
                }
                throw new InvalidKeyException(strings[15]);
            }
            wrappedKey = engineDoFinal(toWrap, 0, toWrap.length);
        } catch(BadPaddingException bpe) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[18], bpe);
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugName, strings[18], wrappedKey);
        }
        return wrappedKey;
    }

    /**
     * Unwraps a key.
     *
     * @param wrappedKey the key to be unwrapped.
     *
     * @param wrappedKeyAlgorithm the algorithm associated with
     * the wrapped key.
     *
     * @param wrappedKeyType the type of the wrapped key.
     * This is one of Cipher.PUBLIC_KEY, PRIVATE_KEY,
     * or SECRET_KEY; only SECRET_KEY is supported.
     *
     * @return The unwrapped key, or null for an unknown key type.
     *
     * @exception InvalidKeyException if <code>wrappedKey</code>
     * cannot be decrypted.
     * @exception NoSuchAlgorithmException if the key cannot be
     * constructed for the <code>wrappedKeyAlgorithm</code>.
     */
    protected Key engineUnwrap(byte[] wrappedKey,
                   String wrappedKeyAlgorithm,
                   int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        SecretKey key  = null;

        if (debug != null) {
            Object[] inputs = { wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType) };
            debug.entry(16384L, debugName, strings[3], inputs);
        }

        byte[] packedKey = null;
        try {
            packedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch(BadPaddingException e) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[3], e);
            }
            throw new InvalidKeyException();
        } catch(IllegalBlockSizeException e) {
            if (debug != null) {
                debug.exception(16384L, debugName, strings[3], e);
            }
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            IllegalArgumentException iae = new IllegalArgumentException(strings[2]);
            if (debug != null) {
                debug.exception(16384L, debugName, strings[3], iae);
            }
            throw iae;
        case Cipher.PRIVATE_KEY:
            iae = new IllegalArgumentException(strings[4]);
            if (debug != null) {
                debug.exception(16384L, debugName, strings[3], iae);
            }
            throw iae;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.toSecretKey(packedKey, wrappedKeyAlgorithm);
            break;
        default:
            break;
        }

        if (debug != null) {
            debug.exit(16384L, debugName, strings[3], key);
        }
        return key;
    }




    private static final String[] strings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };


    static
    {
        debug = Debug.getInstance(xorDecode(toXorChars("")));
        debugName = xorDecode(toXorChars(""));
    }

    // Single-character strings get an extra XOR with 0x5E.
    private static char[] toXorChars( String s ) {
       char chars[] = s.toCharArray();
       if( chars.length >= 2 || chars.length == 0 )
          return chars;
       chars[ 0 ] ^= 0x5E;
       return chars;
    }

    // XORs each character with a key chosen by its position modulo 5.
    private static String xorDecode( final char[] cyphertext ){
      int len = cyphertext.length;

      for( int i = 0; i < len; i++ ){
         switch( i % 5 ){
            case 0:
               cyphertext[ i ] = ( char ) ( cyphertext[ i ] ^ 0x21 );
            break;
            case 1:
               cyphertext[ i ] = ( char ) ( cyphertext[ i ] ^ 0x0D );
            break;
            case 2:
               cyphertext[ i ] = ( char ) ( cyphertext[ i ] ^ 0x7C );
            break;
            case 3:
               cyphertext[ i ] = ( char ) ( cyphertext[ i ] ^ 0x13 );
            break;
            default:
               cyphertext[ i ] = ( char ) ( cyphertext[ i ] ^ 0x5E );
         }
      }
    return ( new String( cyphertext ) ).intern();
    }
}
