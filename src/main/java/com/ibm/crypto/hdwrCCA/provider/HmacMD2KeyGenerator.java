/*
 * Produces random secret keys of a configured byte length, tagged with the algorithm name held in
 * strings[3]. The size starts at 16 bytes, and engineInit(int, ...) replaces it from a bit count.
 * The SecureRandom handed to any init is kept in a field, and engineGenerateKey creates one by
 * name only when none was given. Initialisation with a parameter spec always throws, and trace
 * calls are skipped when the Debug instance is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD2KeyGenerator extends KeyGeneratorSpi
{

    /**
     * Null until an init supplies a source or engineGenerateKey creates one; once set, it is
     * reused for later keys.
     */
    private SecureRandom random = null;
    /**
     * Key length in bytes, not bits; it is 16 unless engineInit(int, ...) changes it.
     */
    private int keySize = 16;
    private static Debug debug;
    private static String debugClass;
    private static final String[] strings =
    {
        HmacMD2KeyGenerator.decodeToString(HmacMD2KeyGenerator.decodeToChars("")),
        HmacMD2KeyGenerator.decodeToString(HmacMD2KeyGenerator.decodeToChars("")),
        HmacMD2KeyGenerator.decodeToString(HmacMD2KeyGenerator.decodeToChars("")),
        HmacMD2KeyGenerator.decodeToString(HmacMD2KeyGenerator.decodeToChars("")),
        HmacMD2KeyGenerator.decodeToString(HmacMD2KeyGenerator.decodeToChars("")),
        HmacMD2KeyGenerator.decodeToString(HmacMD2KeyGenerator.decodeToChars(""))
    };

    static
    {
        debug = Debug.getInstance(HmacMD2KeyGenerator.decodeToString(HmacMD2KeyGenerator.decodeToChars("")));
        debugClass = HmacMD2KeyGenerator.decodeToString(HmacMD2KeyGenerator.decodeToChars(""));
    }

    public HmacMD2KeyGenerator()
    {

        if (HmacMD2KeyGenerator.debug != null)
        {
            HmacMD2KeyGenerator.debug.entry(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[5]);
        }

        IBMJCECCA.initialize();

        if (HmacMD2KeyGenerator.debug != null)
        {
            HmacMD2KeyGenerator.debug.exit(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[5]);
        }
    }

    protected void engineInit(SecureRandom random)
    {

        if (HmacMD2KeyGenerator.debug != null)
        {
            HmacMD2KeyGenerator.debug.entry(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[1], random);
            HmacMD2KeyGenerator.debug.exit(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[1]);
        }

        // A null argument is stored as it is, which makes the next engineGenerateKey pick its own
        // source.
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
    {

        if (HmacMD2KeyGenerator.debug != null)
        {
            HmacMD2KeyGenerator.debug.entry(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[1], params, random);
            HmacMD2KeyGenerator.debug.text(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[1], HmacMD2KeyGenerator.strings[0]);
        }

        // Any parameter spec, including null, is rejected, because this generator is configured
        // only by size and random source.
        throw new InvalidAlgorithmParameterException(HmacMD2KeyGenerator.strings[0]);
    }

    protected void engineInit(int keysize, SecureRandom random)
    {

        if (HmacMD2KeyGenerator.debug != null)
        {
            HmacMD2KeyGenerator.debug.entry(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[1], new Integer(keysize), random);
        }

        // Bits are rounded up to whole bytes: 128 gives (128 + 7) / 8 = 16, and 100 gives 107 / 8
        // = 13. A keysize of 0 gives 0 bytes, and SecretKeySpec then refuses the empty key when
        // one is generated.
        keySize = (keysize + 7) / 8;
        // Delegating here stores the random source the same way as the one-argument init does.
        engineInit(random);

        if (HmacMD2KeyGenerator.debug != null)
        {
            HmacMD2KeyGenerator.debug.exit(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[1]);
        }
    }

    protected SecretKey engineGenerateKey()
    {

        SecretKey key = null;

        if (HmacMD2KeyGenerator.debug != null)
        {
            HmacMD2KeyGenerator.debug.entry(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[4]);
        }

        // The named algorithm is tried first; if the runtime lacks it, the default SecureRandom
        // constructor is used instead, and either source stays in the field for later calls.
        if (random == null)
        {
            try
            {
                random = SecureRandom.getInstance(HmacMD2KeyGenerator.strings[2]);
            }
            catch (NoSuchAlgorithmException nsae)
            {

                if (HmacMD2KeyGenerator.debug != null)
                {
                    HmacMD2KeyGenerator.debug.exception(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[4], nsae);
                }

                random = new SecureRandom();
            }
        }

        // Each call draws keySize new bytes from the stored source and wraps them in a
        // SecretKeySpec.
        byte[] keyBytes = new byte[keySize];
        random.nextBytes(keyBytes);
        key = new SecretKeySpec(keyBytes, HmacMD2KeyGenerator.strings[3]);

        if (HmacMD2KeyGenerator.debug != null)
        {
            HmacMD2KeyGenerator.debug.exit(16384L, HmacMD2KeyGenerator.debugClass, HmacMD2KeyGenerator.strings[4], key);
        }

        return key;
    }

    // First step of undoing the string obfuscation: a single-character string has its character masked.
    private static char[] decodeToChars(String encodedString)
    {
        char[] encodedChars = encodedString.toCharArray();
        // Input of length zero, or of two or more characters, comes back unchanged; only a
        // one-character input has that character XORed with 32.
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
        encodedChars[0] = (char)(encodedChars[0] ^ 32);
        return encodedChars;
    }

    // Second step of undoing the string obfuscation: each character is masked with a rotating five-value key.
    private static String decodeToString(char[] encodedChars)
    {
        // An empty array returns an interned empty string before the do-while, which would
        // otherwise read index 0.
        if (encodedChars.length == 0)
        {
            return new String(encodedChars).intern();
        }
        int length = encodedChars.length;
        int i = 0;
        do
        {
            int key;
            // The XOR value cycles with the index: index 6 gives 6 % 5 = 1 and so uses 57, while
            // index 4 uses the default of 32.
            switch (i % 5)
            {
            case 0:
                key = 127;
                break;
            case 1:
                key = 57;
                break;
            case 2:
                key = 59;
                break;
            case 3:
                key = 91;
                break;
            default:
                key = 32;
                break;
            }
            encodedChars[i] = (char)(encodedChars[i] ^ key);
            i++;
        }
        while (i < length);
        // The characters are changed in place and the result is interned, so equal results share
        // one String instance.
        return new String(encodedChars).intern();
    }
}
