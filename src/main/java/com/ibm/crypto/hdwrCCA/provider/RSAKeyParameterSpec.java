package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This is an implementation of the JCE AlgorithmParameterSpec interface.
 * An object of this class is used to specify the key size, the key
 * attributes and an optional key token for RSA key generation.
 */
public class RSAKeyParameterSpec implements AlgorithmParameterSpec {

    /** tracing */
    private static Debug debug;
    private static String className;

    private static final String[] strings;

    static {
        strings = new String[12];
        strings[0] = unmask(toChars(""));
        strings[1] = unmask(toChars(""));
        strings[2] = unmask(toChars(""));
        strings[3] = unmask(toChars(""));
        strings[4] = unmask(toChars(""));
        strings[5] = unmask(toChars(""));
        strings[6] = unmask(toChars(""));
        strings[7] = unmask(toChars(""));
        strings[8] = unmask(toChars(""));
        strings[9] = unmask(toChars(""));
        strings[10] = unmask(toChars(""));
        strings[11] = unmask(toChars(""));
        debug = Debug.getInstance(unmask(toChars("")));
        className = unmask(toChars(""));
    }


    private int    keySize        = 0;       // key size in bits
    private byte[] token          = null;    // CCA key token

    private RSAKeyHWAttributes attributes  = null;    // Attributes of this key

    // Set this to true if 4096 bit CCA key generation support
    // exist on the machine where the code is running
    private boolean is4096Supported = false;

    // Key size can be up to 2048 bits by default.  If CCA 4K keygen
    // support exist, the key size can be up to 4096 bits.
    private int     maxKeySize = 2048;


    /**
     * Create a key generation attributes holder.
     *
     * @param keySize    the desired key length (in bits)
     * @param preference key attributes bitmap
     *
     * @exception IllegalArgumentException if keySize is < 512 or above the supported maximum
     *
     * @exception IllegalArgumentException if the provider preference is not 0, 1 or 2
     */
    public RSAKeyParameterSpec(int keySize, byte preference) throws IllegalArgumentException {

        if (debug != null) debug.entry(
            16384L, className, strings[8], new Integer(keySize),new Byte(preference));

        // The provider preference can only be 0, 2 or 1
        if (preference == 0 ||
            preference == 2 ||
            preference == 1 ) {

        } else {
            if (debug != null) debug.text(16384L, className,
                                          strings[8], strings[2]);
            throw new IllegalArgumentException(strings[3]);
        }

        // If 4096 bit key generation is supported, maxKeySize
        // is set to 4096 bits
        is4096Supported = CryptoCapabilities.getIs4096RNGLSupported();

        if (true == is4096Supported) {
            maxKeySize = 4096;
        }

        // for RSA the keySize must be between 512 and maxKeySize
        if (keySize >= 512 && keySize <= maxKeySize) {

            // create the key attributes block. The domain index
            // defaults to 4
            attributes = new RSAKeyHWAttributes(preference,(byte) 4);

            this.keySize = keySize;

            // Positively, there is no CCA token to be passed here
            token = null;

            if (debug != null) {
                String methodOutput = new String( CryptoCapabilities.getICSFlevel() +
                                              strings[5] + is4096Supported);
                debug.exit(16384L, className,
                           strings[8], methodOutput);
            }
        } else {
            if (debug != null) debug.text(16384L, className, strings[8],
                                          strings[6] + maxKeySize + "");
            throw new IllegalArgumentException(strings[6] + maxKeySize + "");
        }
    }

    /**
     * Create a key generation attributes holder.
     *
     * @param keySize    the desired key length (in bits)
     * @param preference key attributes bitmap
     * @param domain     the domain index associated of the crypto operation
     *
     * @exception IllegalArgumentException if keySize is < 512 or above the supported maximum
     *
     * @exception IllegalArgumentException if the provider preference is not 0, 1 or 2
     *
     * @exception IllegalArgumentException if the domain index is not 3 or 4
     */
    public RSAKeyParameterSpec(int keySize, byte preference, byte domain) throws IllegalArgumentException {

        if (debug != null) {
            Object parmsArray[] = {new Integer(keySize), new Byte(preference), new Byte(domain)};
            debug.entry(16384L, className,
                        strings[8], parmsArray);
        }

        // The provider preference can only be 0, 2 or 1
        if (preference == 0 ||
            preference == 2 ||
            preference == 1 ) {

        } else {
            if (debug != null) debug.text(16384L, className,
                                          strings[8], strings[2]);
            throw new IllegalArgumentException(strings[3]);
        }

        // The domain index must be 3 or 4
        if (domain == 3 ||
            domain == 4 ) {

        } else {
            if (debug != null) debug.text(16384L, className,
                                          strings[8], strings[0]);
            throw new IllegalArgumentException(strings[4]);
        }

        // If 4096 bit key generation is supported, maxKeySize
        // is set to 4096 bits
        is4096Supported = CryptoCapabilities.getIs4096RNGLSupported();

        if (true == is4096Supported) {
            maxKeySize = 4096;
        }

        // for RSA the keySize must be between 512 and maxKeySize
        if (keySize >= 512 && keySize <= maxKeySize) {

            // create the key attributes block. 
            attributes = new RSAKeyHWAttributes(preference,domain);

            this.keySize = keySize;

            // Positively, there is no CCA token to be passed here
            token = null;
            if (debug != null) {
                String methodOutput = new String( CryptoCapabilities.getICSFlevel() +
                                              strings[5] + is4096Supported);
                debug.exit(16384L, className,
                           strings[8], methodOutput);
            }

        } else {
            if (debug != null) debug.text(16384L, className, strings[8],
                                          strings[6] + maxKeySize + "");
            throw new IllegalArgumentException(strings[6] + maxKeySize + "");
        }
    }


    /**
     * Create a key generation attributes holder.
     *
     * @param keySize    the desired key length (in bits)
     * @param preference key attributes bitmap
     * @param domain     the domain index associated of the crypto operation
     * @param token      the CCA key token (may be null)
     *
     * @exception IllegalArgumentException if keySize is < 512 or above the supported maximum
     *
     * @exception IllegalArgumentException if token length is more than 64 bytes
     */
    public RSAKeyParameterSpec(int keySize, byte preference, byte domain, byte[] token) throws IllegalArgumentException {

        if (debug != null) {
            Object parmsArray[] = {new Integer(keySize), new Byte(preference), new Byte(domain),token};
            debug.entry(16384L, className,
                        strings[8], parmsArray);
        }

        // The provider preference can only be 0, 2 or 1
        if (preference == 0 ||
            preference == 2 ||
            preference == 1 ) {

        } else {
            if (debug != null) debug.text(16384L, className,
                                          strings[8], strings[2]);
            throw new IllegalArgumentException(strings[3]);
        }

        // The domain index must be 3 or 4
        if (domain == 3 ||
            domain == 4 ) {

        } else {
            if (debug != null) debug.text(16384L, className,
                                          strings[8], strings[0]);
            throw new IllegalArgumentException(strings[4]);
        }

        /* if the token is not null and its length is >64 */
        if(token != null && token.length > 64) {
            if (debug != null) debug.text(16384L, className,
                                          strings[8], strings[7]);
            throw new IllegalArgumentException(strings[1]);
        }

        // If 4096 bit key generation is supported, maxKeySize
        // is set to 4096 bits
        is4096Supported = CryptoCapabilities.getIs4096RNGLSupported();

        if (true == is4096Supported) {
            maxKeySize = 4096;
        }

        // for RSA the keySize must be between 512 and maxKeySize
        if (keySize >= 512 && keySize <= maxKeySize) {

            // create the key attributes block
            attributes = new RSAKeyHWAttributes(preference,domain);

            this.keySize = keySize;

            // Assign the CCA token
            this.token = (token != null) ? token.clone() : null;

            if (debug != null) {
                String methodOutput = new String( CryptoCapabilities.getICSFlevel() +
                                              strings[5] + is4096Supported);
                debug.exit(16384L, className,
                           strings[8], methodOutput);
            }

        } else {
            if (debug != null) debug.text(16384L, className, strings[8],
                                          strings[6] + maxKeySize + "");
            throw new IllegalArgumentException(strings[6] + maxKeySize + "");
        }
    }


    /**
     * Return the key attributes object.
     *
     * @return key token attributes
     */

    public RSAKeyHWAttributes getAttributes () {

        if (debug != null) debug.entry( 16384L, className, strings[11]);
        if (debug != null) debug.exit ( 16384L, className, strings[11],
                                        attributes);

        return attributes;
    }


    /**
     * Return key modulus length.
     *
     * @return key length
     */

    public int getKeySize() {
        if (debug != null) debug.entry( 16384L, className, strings[10]);
        if (debug != null) debug.exit(16384L, className, strings[10], keySize);

        return keySize;
    }

    /**
     * Return key token. (May be null)
     *
     * @return key token
     */

    public byte[] getToken () {

        byte[] ret = null;

        if (token != null) {
            // clone the token so no one can modify the internal copy
            ret = token.clone();
        }

        if (debug != null) debug.entry( 16384L, className, strings[9]);
        if (debug != null) debug.exit ( 16384L, className, strings[9], ret);

        return ret;
    }

    // First step of decoding a stored string: a single character is masked with 0x70
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x70;
        }
        return chars;
    }

    // Second step of decoding a stored string: each character is masked with a repeating 5-value key
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 27;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
