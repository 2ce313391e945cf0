/*
 * Implements a password-based MAC as a MacSpi. engineInit derives a MAC key by joining the secret
 * key's encoded bytes with the salt from a PBMParameterSpec, hashing that buffer repeatedly with
 * the spec's one-way function, and then keying a delegate Mac chosen by the spec. After a
 * successful engineInit, the update, doFinal and reset methods just forward to that delegate, so
 * engineInit must run before any of them. The digest and the Mac are both looked up first in a
 * named provider and fall back to other providers when that one is missing. Message, algorithm and
 * provider names are kept masked and are unmasked at class load by maskedToChars and
 * charsToString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one delegate Mac per instance, and that Mac stays null until engineInit has succeeded.
 */
final public class PBM
extends MacSpi
implements Cloneable
{

    // PBM always has this MAC length
    private static final int macLength = 20;

    // The MessageDigest block length
    private static final int blockLength = 64;

    // The provider name to use
    private static final String providerName =
        charsToString(maskedToChars(""));

    // The Mac
    private Mac mac;

    // The debug facility
    private static Debug debug =
        Debug.getInstance(charsToString(maskedToChars("")));

    // The class name to use in debug messages
    private static String className =
        charsToString(maskedToChars(""));

    // The constructor with no arguments
    public
    PBM() throws NoSuchAlgorithmException {
        // debug is null when no debug facility is active, so every trace call in this class is
        // guarded this way.
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[4]);
        }
        // Called on every construction before the exit trace; anything it throws leaves the
        // constructor, and no instance is created.
        IBMJCECCA.initialize();
        if (debug != null) {
            debug.exit(16384L,
                       className,
                       strings[4]);
        }
    } // PBM()

    //-----------------------------------------------------------------------
    // Methods from javax.crypto.MacSpi
    //-----------------------------------------------------------------------

    @Override
    protected int
    engineGetMacLength() {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[20]);
            debug.exit(16384L,
                       className,
                       strings[20],
                       macLength);
        }

        // Returns the fixed 20 from macLength instead of asking the delegate Mac, so it gives an
        // answer even before engineInit.
        return macLength;
    } // engineGetMacLength()

    @Override
    protected void
    engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[12],
                        key,
                        params);
        }

        // Only SecretKey instances are accepted; null also fails the instanceof test, so the
        // explicit null check just makes that case plain.
        if ((key == null) ||
            !(key instanceof SecretKey)) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[6]);
            }

            throw new InvalidKeyException(strings[6]);
        }

        // These raw key bytes form the first part of the buffer that is hashed below.
        byte[] keyBytes = key.getEncoded();

        // A key with no encoding, or an empty one, is rejected, so the derived key never comes
        // from the salt alone.
        if ((keyBytes == null) ||
            (keyBytes.length == 0)) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[19]);
            }

            throw new InvalidKeyException(strings[19]);
        }

        // Parameters are required; a null params also fails this instanceof test and gets the same
        // exception.
        if (!(params instanceof PBMParameterSpec)) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[14]);
            }

            throw new InvalidAlgorithmParameterException(
                strings[14]);
        }

        // getSalt returns a clone, so the zeroing at the end of this method wipes only this local
        // copy and leaves the spec intact.
        byte[] salt = ((PBMParameterSpec)params).getSalt();

        // PBMParameterSpec accepts an empty salt, so the non-empty rule is enforced here.
        if ((salt == null) ||
            (salt.length == 0)) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[8]);
            }

            throw new InvalidAlgorithmParameterException(
                strings[8]);
        }

        int iterationCount =
            ((PBMParameterSpec)params).getIterationCount();

        // The spec allows zero, but the digest loop below must run at least once, so counts below
        // 1 are refused here.
        if (iterationCount < 1) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[2]);
            }

            throw new InvalidAlgorithmParameterException(strings[2]);
        }

        AlgorithmId owf = ((PBMParameterSpec)params).getOwf();

        if (owf == null) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[16]);
            }

            throw new InvalidAlgorithmParameterException(
                strings[16]);
        }

        String owfName = owf.getName();
        MessageDigest messageDigest;

        // The one-way function name must equal strings[10] or strings[5], ignoring case; any other
        // name fails before any provider lookup.
        if (!owfName.equalsIgnoreCase(strings[10])  &&
            !owfName.equalsIgnoreCase(strings[5])) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[18] +
                           owfName +
                           strings[13]);
            }

            throw new InvalidAlgorithmParameterException(
                strings[18] +
                owfName +
                strings[7]);
        }

        try {
            try {
                // Security.getProvider returns null when providerName is not installed, and in
                // that case the digest is requested from the provider named by strings[15].
                if (Security.getProvider(providerName) == null) {
                    messageDigest = MessageDigest.getInstance(owfName,
                        strings[15]);
                } else {
                    messageDigest = MessageDigest.getInstance(owfName,
                        providerName);
                }
            }
            catch (NoSuchProviderException e) {
                if (debug != null) {
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    e);
                }

                // When the chosen provider is not registered, the lookup falls back to the
                // installed providers in preference order.
                messageDigest = MessageDigest.getInstance(owfName);
            }
        }
        catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L,
                                className,
                                strings[12],
                                e);
            }

            // A missing algorithm is reported as a parameter error, because the algorithm name
            // came from the spec.
            throw new InvalidAlgorithmParameterException(
                strings[18] +
                owfName +
                strings[7]);
        }

        AlgorithmId macId = ((PBMParameterSpec)params).getMac();

        if (macId == null) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[9]);
            }

            throw new InvalidAlgorithmParameterException(
                strings[9]);
        }

        String macName = macId.getName();

        // This follows the same rule as the one-way function: the MAC name must equal strings[3]
        // or strings[17], ignoring case.
        if (!macName.equalsIgnoreCase(strings[3])     &&
            !macName.equalsIgnoreCase(strings[17])) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[12],
                           strings[11] +
                           macName +
                           strings[7]);
            }

            throw new InvalidAlgorithmParameterException(
                strings[11] +
                macName +
                strings[7]);
        }

        try {
            try {
                // The Mac lookup uses the same provider order as the digest: providerName if
                // installed, else strings[15], else any provider that offers it.
                if (Security.getProvider(providerName) == null) {
                    mac = Mac.getInstance(macName,
                        strings[15]);
                } else {
                    mac = Mac.getInstance(macName,
                        providerName);
                }
            }
            catch (NoSuchProviderException e) {
                if (debug != null) {
                    debug.exception(16384L,
                                    className,
                                    strings[12],
                                    e);
                }

                mac = Mac.getInstance(macName);
            }
        }
        catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L,
                                className,
                                strings[12],
                                e);
            }

            throw new InvalidAlgorithmParameterException(
                strings[11] +
                macName +
                strings[7]);
        }

        // Builds key followed by salt. For a 16-byte key and an 8-byte salt the buffer is 24
        // bytes, with the key at offsets 0 to 15 and the salt at 16 to 23.
        byte[] hashKey = new byte[keyBytes.length +
                                  salt.length];
        
        System.arraycopy(keyBytes,
            0,
            hashKey,
            0,
            keyBytes.length);

        System.arraycopy(salt,
            0,
            hashKey,
            keyBytes.length,
            salt.length);

        // The do-while applies the digest iterationCount times, so a count of 3 gives
        // H(H(H(key||salt))). The buffer is replaced each round, so after the first round its
        // length is the digest output length.
        do {
            hashKey = messageDigest.digest(hashKey);
        } while (--iterationCount > 0);

        // The derived bytes are wrapped under the algorithm name strings[4]; an
        // InvalidKeyException from mac.init propagates to the caller.
        SecretKeySpec secretKeySpec = new SecretKeySpec(hashKey,
            strings[4]);
        mac.init(secretKeySpec);

        // Clears the bytes held in keyBytes now that the delegate Mac is keyed.
        for (int i = 0;
             i < keyBytes.length;
             i++) {
            keyBytes[i] = (byte)0;
        }
        keyBytes = null;

        // Clears the local salt clone; the spec keeps its own separate copy.
        for (int i = 0;
             i < salt.length;
             i++) {
            salt[i] = (byte)0;
        }
        salt = null;

        if (debug != null) {
            debug.exit(16384L,
                       className,
                       strings[12]);
        }
    } // engineInit(Key, AlgorithmParameterSpec)

    @Override
    protected void
    engineUpdate(byte theb) {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[0],
                        Byte.valueOf(theb));
        }

        // mac is null until engineInit succeeds, so this and every other forwarding method depend
        // on engineInit having run first.
        mac.update(theb);

        if (debug != null) {
            debug.exit(16384L,
                       className,
                       strings[0]);
        }
    } // engineUpdate(byte)

    @Override
    protected void
    engineUpdate(byte[] b, int offset, int len) {
        if (debug != null) {

            Object[] dbgArray = { b, Integer.valueOf(offset), Integer.valueOf(len) };

            debug.entry(16384L,
                        className,
                        strings[0],
                        dbgArray);
        }

        // Offset and length are passed through as given; the delegate Mac checks them against the
        // array bounds.
        mac.update(b, offset, len);

        if (debug != null) {
            debug.exit(16384L,
                       className,
                       strings[0]);
        }
    } // engineUpdate(byte[], int, int)

    @Override
    protected byte[]
    engineDoFinal() {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[1]);
        }

        // Mac.doFinal returns the tag and resets the delegate to its state right after init, so
        // the next message can be MACed with the same derived key without another engineInit.
        byte[] macBytes = mac.doFinal();

        if (debug != null) {
            debug.exit(16384L,
                       className,
                       strings[1],
                       macBytes);
        }

        return macBytes;
    } // engineDoFinal()

    @Override
    protected void
    engineReset() {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[21]);
        }

        // Discards data fed since the last init or doFinal; the derived key stays in place.
        mac.reset();

        if (debug != null) {
            debug.exit(16384L,
                       className,
                       strings[21]);
        }
    } // engineReset()

    // Each copy gets its own Mac, so that updating one leaves the other alone
    @Override
    public Object
    clone() throws CloneNotSupportedException {
        PBM copy = (PBM) super.clone();
        // Before engineInit mac is still null, so the copy keeps null too. Mac.clone throws
        // CloneNotSupportedException when the underlying implementation cannot be copied.
        if (mac != null) {
            copy.mac = (Mac) mac.clone();
        }
        return copy;
    } // clone()




    // Masked message and algorithm strings
    private static final String[] strings = new String[] {
        /*  0 */  charsToString(maskedToChars("")),
        /*  1 */  charsToString(maskedToChars("")),
        /*  2 */  charsToString(maskedToChars("")),
        /*  3 */  charsToString(maskedToChars("")),
        /*  4 */  charsToString(maskedToChars("")),
        /*  5 */  charsToString(maskedToChars("")),
        /*  6 */  charsToString(maskedToChars("")),
        /*  7 */  charsToString(maskedToChars("")),
        /*  8 */  charsToString(maskedToChars("")),
        /*  9 */  charsToString(maskedToChars("")),
        /* 10 */  charsToString(maskedToChars("")),
        /* 11 */  charsToString(maskedToChars("")),
        /* 12 */  charsToString(maskedToChars("")),
        /* 13 */  charsToString(maskedToChars("")),
        /* 14 */  charsToString(maskedToChars("")),
        /* 15 */  charsToString(maskedToChars("")),
        /* 16 */  charsToString(maskedToChars("")),
        /* 17 */  charsToString(maskedToChars("")),
        /* 18 */  charsToString(maskedToChars("")),
        /* 19 */  charsToString(maskedToChars("")),
        /* 20 */  charsToString(maskedToChars("")),
        /* 21 */  charsToString(maskedToChars(""))
    };

    // Unmasks the first character of a single-character string
    private static char[]
    maskedToChars(String maskedString) {
        // Strings of two or more characters pass through unchanged. Only a one-character string
        // has its character XORed with 0x0055, and an empty one is returned at once.
        char[] chars = maskedString.toCharArray();

        if (chars.length < 2) {
            if (chars.length == 0) {
                return chars;
            } else {
                chars[0] = (char)(((int)chars[0]) ^ 0x0055);
            }
        } 

        return chars;
    } // maskedToChars()

    // Removes the rolling five-key XOR mask and interns the result
    private static String
    charsToString(char[] chars) {
        // Changes the given array in place. The key repeats every five positions, so index 7 uses
        // the key at 7 % 5 = 2, which is 'Z'.
        for (int i = 0;
             i < chars.length;
             i++) {
            int a = 0;
            switch(i % 5) {
                case 0:  a = 'b'; break;
                case 1:  a = 'q'; break;
                case 2:  a = 'Z'; break;
                case 3:  a = 'C'; break;
                default: a = 'U'; break;
            }

            chars[i] = (char)(((int)chars[i]) ^ a);
        }

        // intern returns the canonical instance, so equal unmasked strings share one String
        // object.
        return new String(chars).intern();
    } // charsToString()
    
} // PBM
