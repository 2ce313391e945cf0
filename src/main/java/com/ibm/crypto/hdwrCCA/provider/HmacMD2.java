/*
 * Computes an HMAC over a message digest that the constructor fetches by name, using a 16-byte
 * block. engineInit turns the key into inner and outer pads, and the update methods feed data into
 * the digest after the inner pad. engineDoFinal then hashes the outer pad together with the inner
 * result. The innerPending flag records whether the current message has already been given the
 * inner pad; engineReset and engineDoFinal set it back to true, so each message starts with the
 * pad again. The pads stay zero until engineInit runs, and javax.crypto.Mac only calls the update
 * methods after init.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacMD2 extends MacSpi implements Cloneable {

    /**
     * One digest serves key hashing, the inner hash and the outer hash in turn; each digest() call
     * resets it, and the final step depends on that.
     */
    private MessageDigest digest;
    private byte[] innerPad, outerPad;
    /**
     * True while the current message still needs the inner pad, which lets an empty message still
     * hash the pad in engineDoFinal.
     */
    private boolean innerPending = true;
    /**
     * HMAC block length in bytes, used to size and pad the key; keys longer than this are hashed
     * first.
     */
    private static final int BLOCK_SIZE = 16;
    private static final int DIGEST_SIZE = 16;

    /**
     * Null when Debug returns no instance, in which case every trace call below is skipped.
     */
    private static Debug debug;
    private static String debugClass;
    /**
     * Text used as trace method names, exception messages and algorithm and provider names; each
     * entry is built at class load by running both helper methods below on a literal.
     */
    private static final String[] strings =
    {
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars("")),
        HmacMD2.decodeToString(HmacMD2.decodeToChars(""))
    };

    static
    {
        debug = Debug.getInstance(HmacMD2.decodeToString(HmacMD2.decodeToChars("")));
        debugClass = HmacMD2.decodeToString(HmacMD2.decodeToChars(""));
    }

    public HmacMD2()
    {

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.entry(16384L, HmacMD2.debugClass, HmacMD2.strings[2]);
        }

        try
        {
            // Uses the provider named by strings[4] when it is installed, and otherwise asks for
            // the provider named by strings[3].
            if (Security.getProvider(HmacMD2.strings[4]) == null)
            {
                digest = MessageDigest.getInstance(HmacMD2.strings[1], HmacMD2.strings[3]);
            }
            else
            {
                digest = MessageDigest.getInstance(HmacMD2.strings[1], HmacMD2.strings[4]);
            }
        }
        catch (NoSuchAlgorithmException _ex)
        {
            if (HmacMD2.debug != null)
            {
                HmacMD2.debug.exception(16384L, HmacMD2.debugClass, HmacMD2.strings[2], _ex);
            }

            // The checked exception is rewrapped as a RuntimeException that carries only its
            // message, so the constructor declares no checked exceptions.
            throw new RuntimeException(_ex.getMessage());
        }
        catch (NoSuchProviderException _ex)
        {
            if (HmacMD2.debug != null)
            {
                HmacMD2.debug.exception(16384L, HmacMD2.debugClass, HmacMD2.strings[2], _ex);
            }

            throw new RuntimeException(_ex.getMessage());
        }

        // The pads are sized to the block once here and refilled in place by each engineInit.
        innerPad = new byte[BLOCK_SIZE];
        outerPad = new byte[BLOCK_SIZE];
        IBMJCECCA.initialize();

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.exit(16384L, HmacMD2.debugClass, HmacMD2.strings[2]);
        }
    }

    /**
     * Reports the chosen digest's own output length rather than a fixed constant.
     */
    protected int engineGetMacLength()
    {

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.entry(16384L, HmacMD2.debugClass, HmacMD2.strings[6]);
            HmacMD2.debug.exit(16384L, HmacMD2.debugClass, HmacMD2.strings[6], digest.getDigestLength());
        }

        return digest.getDigestLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.entry(16384L, HmacMD2.debugClass, HmacMD2.strings[8], key, params);
        }

        // Only a SecretKey is accepted; anything else, or null, fails with InvalidKeyException
        // before any key bytes are read.
        if (key == null || !(key instanceof SecretKey))
        {
            if (HmacMD2.debug != null)
            {
                HmacMD2.debug.text(16384L, HmacMD2.debugClass, HmacMD2.strings[8], HmacMD2.strings[9]);
            }

            throw new InvalidKeyException(HmacMD2.strings[9]);
        }

        byte[] keyMaterial = key.getEncoded();

        // A key with no encoding or with zero bytes is refused, so the pads are never derived from
        // an empty key.
        if (keyMaterial == null || keyMaterial.length == 0)
        {
            if (HmacMD2.debug != null)
            {
                HmacMD2.debug.text(16384L, HmacMD2.debugClass, HmacMD2.strings[8], HmacMD2.strings[7]);
            }

            throw new InvalidKeyException(HmacMD2.strings[7]);
        }

        // The reset also sets innerPending, so the first update after a re-key feeds the new inner
        // pad.
        engineReset(); // drop what an earlier key took in

        // Example: a 20-byte key is replaced by its digest, and that result is then handled like
        // any shorter key below.
        if (keyMaterial.length > BLOCK_SIZE)
        {
            keyMaterial = digest.digest(keyMaterial);
        }

        byte[] newKeyMaterialNoCopy;
        // A key of exactly 16 bytes is used as it is; a shorter one is copied into a fresh 16-byte
        // array with a zero tail, so a 10-byte key gets bytes 10 to 15 set to 0.
        if (keyMaterial.length == BLOCK_SIZE)
        {
            newKeyMaterialNoCopy = keyMaterial;
        }
        else
        {
            newKeyMaterialNoCopy = null;
            newKeyMaterialNoCopy = new byte[BLOCK_SIZE];
            System.arraycopy(keyMaterial, 0, newKeyMaterialNoCopy, 0, keyMaterial.length);

            for (int i = keyMaterial.length; i < BLOCK_SIZE; i++)
            {
                newKeyMaterialNoCopy[i] = 0;
            }

        }

        // Derive the inner and outer HMAC pads from the padded key.
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            // 54 (0x36) and 92 (0x5c) are the standard HMAC inner and outer pad bytes; a key byte
            // of 0x00 gives 0x36 and 0x5c.
            innerPad[i] = (byte)(newKeyMaterialNoCopy[i] ^ 54);
            outerPad[i] = (byte)(newKeyMaterialNoCopy[i] ^ 92);
        }

        // Once the pads hold the secret, the key bytes are overwritten with zeros; the padded
        // array is cleared only when it is a separate array, because otherwise it was zeroed just
        // above.
        for (int i = 0; i < keyMaterial.length; i++)
        {
            keyMaterial[i] = 0;
        }

        if (newKeyMaterialNoCopy != keyMaterial)
        {
            for (int i = 0; i < newKeyMaterialNoCopy.length; i++)
            {
                newKeyMaterialNoCopy[i] = 0;
            }

        }
        keyMaterial = null;
        newKeyMaterialNoCopy = null;

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.exit(16384L, HmacMD2.debugClass, HmacMD2.strings[8]);
        }
    }

    protected void engineUpdate(byte input)
    {

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.entry(16384L, HmacMD2.debugClass, HmacMD2.strings[0], new Byte(input));
        }

        // The inner pad is fed lazily on the first byte of a message, so it is hashed exactly once
        // before the data.
        if (innerPending)
        {
            digest.update(innerPad);
            innerPending = false;
        }

        digest.update(input);

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.exit(16384L, HmacMD2.debugClass, HmacMD2.strings[0]);
        }
    }

    protected void engineUpdate(byte[] source, int offset, int length)
    {

        if (HmacMD2.debug != null)
        {
            Object[] stuff = {
                source, new Integer(offset), new Integer(length)
            };
            HmacMD2.debug.entry(16384L, HmacMD2.debugClass, HmacMD2.strings[0]);
        }

        // This is the same lazy inner-pad step as the single-byte update; MessageDigest.update
        // then rejects an offset or length outside the array.
        if (innerPending)
        {
            digest.update(innerPad);
            innerPending = false;
        }

        digest.update(source, offset, length);

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.exit(16384L, HmacMD2.debugClass, HmacMD2.strings[0]);
        }
    }

    protected byte[] engineDoFinal()
    {

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.entry(16384L, HmacMD2.debugClass, HmacMD2.strings[11]);
        }

        // If no data came in, the inner pad is hashed now so an empty message still gets
        // H(innerPad); otherwise the flag is set so the next message starts with the pad again.
        if (innerPending)
        {
            digest.update(innerPad);
        }
        else
        {
            innerPending = true;
        }

        // digest() returns the inner hash and resets the digest, so the outer hash starts clean
        // and the result is H(outerPad || H(innerPad || data)).
        byte[] digestResult = digest.digest();
        digest.update(outerPad);
        digestResult = digest.digest(digestResult);

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.exit(16384L, HmacMD2.debugClass, HmacMD2.strings[11], digestResult);
        }

        return digestResult;
    }

    /**
     * Drops any buffered data and re-arms the inner pad but keeps both pads, so the same key
     * serves the next message.
     */
    protected void engineReset()
    {

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.entry(16384L, HmacMD2.debugClass, HmacMD2.strings[5]);
        }

        digest.reset();
        innerPending = true;

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.exit(16384L, HmacMD2.debugClass, HmacMD2.strings[5]);
        }
    }

    public Object clone()
    {

        HmacMD2 clone = null;

        if (HmacMD2.debug != null)
        {
            HmacMD2.debug.entry(16384L, HmacMD2.debugClass, HmacMD2.strings[10]);
        }

        try
        {
            // The digest and pads are cloned so the copy and this object can each continue
            // independently from the same midway state.
            clone = (HmacMD2)super.clone();
            clone.digest = (MessageDigest)digest.clone();
            clone.innerPad = (byte[])(byte[])innerPad.clone();
            clone.outerPad = (byte[])(byte[])outerPad.clone();
            clone.innerPending = innerPending;
            return clone;
        }
        catch (CloneNotSupportedException _ex)
        {
            if (HmacMD2.debug != null)
            {
                HmacMD2.debug.exit(16384L, HmacMD2.debugClass, HmacMD2.strings[10], clone);
            }
        }
        // Reached only after a CloneNotSupportedException from this object or from the digest, in
        // which case null is returned.
        return clone;
    }

    // First step of undoing the string obfuscation: a single-character string has its character masked.
    private static char[] decodeToChars(String encodedString)
    {
        char[] encodedChars = encodedString.toCharArray();
        // Input of length zero, or of two or more characters, comes back unchanged; only a
        // one-character input has that character XORed with 25. The loop body runs once, since the
        // length cannot be zero past the first check.
        if (encodedChars.length == 0)
        {
            return encodedChars;
        }
        int length;
        do
        {
            length = encodedChars.length;
            if (length >= 2)
            {
                return encodedChars;
            }
        }
        while (length == 0);
        encodedChars[0] = (char)(encodedChars[0] ^ 25);
        return encodedChars;
    }

    // Second step of undoing the string obfuscation: each character is masked with a rotating five-value key.
    private static String decodeToString(char[] encodedChars)
    {
        // An empty array yields an interned empty string without entering the do-while, which
        // would otherwise read index 0.
        if (encodedChars.length == 0)
        {
            return new String(encodedChars).intern();
        }
        int length = encodedChars.length;
        int i = 0;
        do
        {
            int key;
            // The XOR value cycles with the index: index 7 gives 7 % 5 = 2 and so uses 7, while
            // index 4 falls to the default of 25.
            switch (i % 5)
            {
            case 0:
                key = 107;
                break;
            case 1:
                key = 92;
                break;
            case 2:
                key = 7;
                break;
            case 3:
                key = 10;
                break;
            default:
                key = 25;
                break;
            }
            encodedChars[i] = (char)(encodedChars[i] ^ key);
            i++;
        }
        while (i < length);
        // The array is changed in place and the result is interned, so equal results share one
        // String instance.
        return new String(encodedChars).intern();
    }
}
