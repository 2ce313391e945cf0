/*
 * Implements a JCA signature engine that hashes input with a MessageDigest and passes the finished
 * hash to Crypto, which signs or verifies it with an RSA key token. The constructor picks the
 * digest provider. engineInitSign or engineInitVerify turns the supplied key into a token and
 * resets the digest. engineUpdate feeds bytes, and engineSign or engineVerify finishes the hash
 * and calls Crypto. Setting and getting parameters is refused. All message, provider and trace
 * text comes from a table that the static block builds once.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

final public class MD2withRSA extends SignatureSpi {
    /**
     * Set only by engineInitSign and read by engineSign. It is kept apart from publicToken, so one
     * instance can hold a signing token and a verifying token at the same time.
     */
    private byte[]        privateToken;
    private byte[]        publicToken;
    /**
     * Created once in the constructor and shared by signing and verifying. Every init resets it,
     * so bytes fed before an init are dropped.
     */
    private MessageDigest digest;
    /**
     * This instance initializer can read strings safely, because Java finishes the static block
     * before any instance is created.
     */
    private String        padding = strings[10];

    
    /**
     * Null turns tracing off. Every method checks it before each trace call, so with tracing off
     * nothing extra is built.
     */
    private static Debug  debug;
    private static String className;



    //////////////////////////////////////////////////////////////
    // String constants
    //

    private static final String[] strings;

    static {
        // Holds 24 entries. The code refers to each one only by its index, and the order of these
        // assignments does not matter.
        String temp[] = new String[24];
        temp[0] = buildString(unmaskChars(""));
        temp[1] = buildString(unmaskChars(""));
        temp[2] = buildString(unmaskChars(""));
        temp[3] = buildString(unmaskChars(""));
        temp[4] = buildString(unmaskChars(""));
        temp[5] = buildString(unmaskChars(""));
        temp[6] = buildString(unmaskChars(""));
        temp[7] = buildString(unmaskChars(""));
        temp[8] = buildString(unmaskChars(""));
        temp[9] = buildString(unmaskChars(""));
        temp[10] = buildString(unmaskChars(""));
        temp[11] = buildString(unmaskChars(""));
        temp[12] = buildString(unmaskChars(""));
        temp[13] = buildString(unmaskChars(""));
        temp[14] = buildString(unmaskChars(""));
        temp[15] = buildString(unmaskChars(""));
        temp[16] = buildString(unmaskChars(""));
        temp[17] = buildString(unmaskChars(""));
        temp[18] = buildString(unmaskChars(""));
        temp[19] = buildString(unmaskChars(""));
        temp[20] = buildString(unmaskChars(""));
        temp[21] = buildString(unmaskChars(""));
        temp[22] = buildString(unmaskChars(""));
        temp[23] = buildString(unmaskChars(""));

        strings = temp;

        debug = Debug.getInstance(buildString(unmaskChars("")));
        className = buildString(unmaskChars(""));
    }



    public MD2withRSA() throws RuntimeException {
        if (debug != null)
            debug.entry(16384L,
                className, strings[6]);

        try {
            // The digest provider is chosen by precedence. strings[8] is used if it is installed,
            // then strings[5] if it is installed. Otherwise strings[9] is requested by name
            // without checking, and a NoSuchProviderException is possible.
            if (Security.getProvider(strings[8]) == null) {
                if (Security.getProvider(strings[5]) == null) {
                    digest = MessageDigest.getInstance(strings[7], strings[9]);
                } else {
                    digest = MessageDigest.getInstance(strings[7], strings[5]);
                }
            } else {
                digest = MessageDigest.getInstance(strings[7], strings[8]);
            }
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) debug.exception(16384L,
                className, strings[6], e);
            // Checked lookup failures become unchecked exceptions that keep only the message, so
            // the constructor declares no checked exceptions.
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            if (debug != null) debug.exception(16384L,
                className, strings[6], e);
            throw new RuntimeException(e.getMessage());
        }

        if (debug != null)
            debug.exit(16384L, className, strings[6]);
    }



    protected void engineSetParameter(AlgorithmParameterSpec p)
        throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(16384L,
                className, strings[12], p);
            debug.text(16384L,
                className, strings[12], strings[13]);
        }

        // Every parameter operation fails on purpose. This engine takes no parameters, and padding
        // cannot be changed.
        throw new UnsupportedOperationException(strings[14]);
    }



    protected void engineSetParameter(String algorithm, Object param)
        throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(16384L,
                className, strings[12], algorithm, param);
            debug.text(16384L,
                className, strings[12], strings[13]);
        }

        throw new UnsupportedOperationException(strings[14]);
    }



    protected Object engineGetParameter(String algorithm)
        throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(16384L,
                className, strings[22], algorithm);
            debug.text(16384L,
                className, strings[22], strings[23]);
        }

        throw new UnsupportedOperationException(strings[21]);
    }



    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L,
                className, strings[2], key);

        // A hardware key already carries a token and is used as is. Any other RSAPrivateKey goes
        // through the branch below.
        if (key instanceof RSAPrivateHWKey) {
            privateToken = ((RSAPrivateHWKey)key).getToken();
            digest.reset();
        } else if (key instanceof RSAPrivateKey) {
            if (debug != null)
                debug.text(16384L,
                    className, strings[2], strings[4]);

            try {
                // The key is converted by rebuilding it from its encoded form. Any failure here,
                // including a null encoding, is reported as InvalidKeyException with the original
                // message.
                privateToken = (new RSAPrivateHWKey(
                    key.getEncoded())).getToken();
                digest.reset();
            } catch (Exception e) {
                if (debug != null)
                    debug.exception(16384L,
                        className, strings[2], e);

                throw new InvalidKeyException(e.getMessage());
            }
        } else {
            if (debug != null)
                debug.text(16384L,
                    className, strings[2], strings[1] + key + strings[3]);

            // Keys that are not RSA are rejected before any field changes, so the earlier token
            // and the digest state stay as they were.
            throw new InvalidKeyException(strings[0] + key);
        }

        if (debug != null)
            debug.exit(16384L, className, strings[2]);
    }



    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, className, strings[19], key);

        // Unqualified, RSAPublicKey here is this package's class. The next test uses the standard
        // interface, which is written out in full.
        if (key instanceof RSAPublicKey) {
            publicToken = ((RSAPublicKey)key).getToken();
            digest.reset();
        } else if (key instanceof java.security.interfaces.RSAPublicKey) {
            // Unlike the signing path, this conversion is not wrapped in a try, so anything the
            // constructor throws reaches the caller unchanged.
            publicToken = (new RSAPublicKey(key.getEncoded())).getToken();
            digest.reset();
        } else {
            if (debug != null)
                debug.text(16384L,
                    className, strings[19], strings[1] + key + strings[20]);

            if (debug != null)
                debug.exit(16384L, className, strings[19]);

            throw new InvalidKeyException(strings[18] + key);
        }

        if (debug != null)
            debug.exit(16384L, className, strings[19]);
    }



    protected void engineUpdate(byte b) {
        if (debug != null)
            debug.entry(16384L, className, strings[11],
                new Byte(b));

        digest.update(b);

        if (debug != null)
            debug.exit(16384L, className, strings[11]);
    }



    protected void engineUpdate(byte[] b, int off, int len) {
        if (debug != null) {
            Object args[] = { b, new Integer(off), new Integer(len) };
            debug.entry(16384L, className, strings[11],
                args);
        }

        digest.update(b, off, len);

        if (debug != null)
            debug.exit(16384L, className, strings[11]);
    }



    protected byte[] engineSign() throws SignatureException {
        byte[] data, signature;

        if (debug != null)
            debug.entry(16384L, className, strings[16]);

        // digest() completes the hash and resets the MessageDigest, so the next signature starts
        // from empty input without another init.
        data = digest.digest();

        if (debug != null)
            debug.entry(16384L, className, strings[15] +
                new String(data));

        // The whole hash is passed as the range, offset 0 and length data.length, together with
        // the fixed padding chosen at construction.
        signature = (new Crypto()).sign(privateToken, data, 0, data.length,
            true, padding);

        if (debug != null)
            debug.exit(16384L, className, strings[16],
                signature);

        return signature;
    }



    protected boolean engineVerify(byte[] signature) throws SignatureException {
        boolean result;
        byte[]  data;

        // The hash is finished before the trace call. As with engineSign, this also resets the
        // digest for the next verification.
        data = digest.digest();

        if (debug != null)
            debug.entry(16384L, className, strings[17],
                signature);

        // Both the hash and the signature are passed in full, starting at offset 0. The result
        // comes straight from Crypto, and no check is made here that a public token is present.
        result = (new Crypto()).verify(publicToken, data, 0, data.length,
            signature, 0, signature.length, false, true, padding);

        if (debug != null)
            debug.exit(16384L, className, strings[17],
                result);

        return result;
    }



     //////////////////////////////////////////////////////////////
     // String obfuscation routines
     //
     
     private static char[] unmaskChars(String str) {
             char[] chars = str.toCharArray();
             if  (chars.length == 0) { return chars; }
             // Only a string of exactly one character is changed. Empty strings, and strings of
             // two or more characters, come back as they are.
             if  (chars.length >= (char)0x0002) { return chars; }
             while (chars.length == 0) {
                     // not reached: an empty string has returned above
             }
             chars[0] ^= (char)0x004f;
             return chars;
     }

     private static String buildString(char[] ca) {
             if  (ca.length == 0) { return new String(ca).intern(); }
             int i1 = (char)0x0000;
             do {
                     // Each character is XORed with a value chosen by its position. For index 7, 7
                     // % 5 = 2 gives 0x74. For index 5, the remainder 0 gives 0x1c.
                     ca[i1] ^= (char)np(i1);
                     i1++;
             } while (i1 < ca.length);
             return new String(ca).intern();
     }

     private static int np(int npi) {
             int base = 0x4f;
             // Remainders 0 to 3 pick a constant below. Remainder 4 matches no case, so it keeps
             // the default 0x4f, and the values repeat every five characters.
             switch (npi % (char)0x0005) {
                     case 0 : base = (char)0x001c; break;
                     case 1 : base = (char)0x0029; break;
                     case 2 : base = (char)0x0074; break;
                     case 3 : base = (char)0x000e; break;
             }
             return base;
     }



}
