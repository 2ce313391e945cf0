/*
 * Rebuilds Java key objects from raw encodings: X.509 bytes become a PublicKey, PKCS#8 bytes
 * become a PrivateKey, and other bytes are wrapped as a secret key. The public and private paths
 * first ask a named provider for a KeyFactory, choosing between two provider names by whether one
 * of them is registered. If that provider lacks the algorithm, they retry through the default
 * provider search. Checked failures are reported as InvalidKeyException or
 * NoSuchAlgorithmException. All methods are static and share the messages, debug and className
 * values that the static block sets once at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * ConstructKeys - Construct Keys from byte[].
 */

final class ConstructKeys
{
    /**
     * Create a public key object from its binary encoding.
     */
    static final PublicKey toPublicKey(byte encoding[], String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Tracing runs only when debug is non-null; all calls in this class trace at level 16384L
        // and pass the arguments directly instead of in an array.
        if (debug != null)
        {
            debug.entry(16384L, className, messages[2], encoding, algorithm);
        }

        PublicKey result = null;

        try
        {
            KeyFactory keyFactory = null;
            // With no provider registered under messages[4], the factory comes from the provider
            // named by messages[1]; otherwise from messages[4] itself.
            if (Security.getProvider(messages[4]) == null)
            {
                keyFactory = KeyFactory.getInstance(algorithm, messages[1]);
            }
            else
            {
                keyFactory = KeyFactory.getInstance(algorithm, messages[4]);
            }
            // generatePublic rejects bytes that are not an X.509 SubjectPublicKeyInfo with
            // InvalidKeySpecException.
            KeySpec keySpec = new X509EncodedKeySpec(encoding);
            result = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e)
        {
            // The chosen provider lacks this algorithm, so any installed provider that has it is
            // tried next through KeyFactory.getInstance(algorithm).
            if (debug != null)
            {
                debug.exception(16384L, className, messages[2], e);
            }

            try
            {
                KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
                KeySpec keySpec = new X509EncodedKeySpec(encoding);
                result = keyFactory.generatePublic(keySpec);
            } catch (NoSuchAlgorithmException e1)
            {
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[2], e1);
                }

                // Only when no provider at all supports the algorithm; the message is messages[3],
                // then the algorithm, then messages[0].
                throw new NoSuchAlgorithmException(messages[3] + algorithm + messages[0]);
            } catch (InvalidKeySpecException e2)
            {
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[2], e2);
                }
                throw new InvalidKeyException(e2);
            }
        } catch (InvalidKeySpecException e)
        {
            if (debug != null)
            {
                debug.exception(16384L, className, messages[2], e);
            }
            // Encoding errors become InvalidKeyException, keeping the spec exception as the cause.
            throw new InvalidKeyException(e);
        } catch (NoSuchProviderException e)
        {
            if (debug != null)
            {
                debug.exception(16384L, className, messages[2], e);
            }
            // A missing named provider is reported as InvalidKeyException and does not fall back
            // to the default search.
            throw new InvalidKeyException(e);
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[2], result);
        }

        return result;
    }

    /**
     * Create a private key object from its binary encoding.
     */
    static final PrivateKey toPrivateKey(byte encoding[], String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[6], encoding, algorithm);
        }

        PrivateKey result = null;

        try
        {
            KeyFactory keyFactory = null;
            // The private key path checks and uses the same provider names as the public key path.
            if (Security.getProvider(messages[4]) == null)
            {
                keyFactory = KeyFactory.getInstance(algorithm, messages[1]);
            }
            else
            {
                keyFactory = KeyFactory.getInstance(algorithm, messages[4]);
            }
            // The encoding must be a PKCS#8 PrivateKeyInfo structure.
            KeySpec keySpec = new PKCS8EncodedKeySpec(encoding);
            result = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e)
        {
            if (debug != null)
            {
                debug.exception(16384L, className, messages[6], e);
            }

            try
            {
                // This fallback is the same default provider search as in toPublicKey, applied to
                // a private key spec.
                KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
                KeySpec keySpec = new PKCS8EncodedKeySpec(encoding);
                result = keyFactory.generatePrivate(keySpec);
            } catch (NoSuchAlgorithmException e1)
            {
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[6], e1);
                }

                throw new NoSuchAlgorithmException(messages[3] + algorithm + messages[0]);
            } catch (InvalidKeySpecException e2)
            {
                if (debug != null)
                {
                    debug.exception(16384L, className, messages[6], e2);
                }
                throw new InvalidKeyException(e2);
            }
        } catch (InvalidKeySpecException e)
        {
            if (debug != null)
            {
                debug.exception(16384L, className, messages[6], e);
            }
            throw new InvalidKeyException(e);
        } catch (NoSuchProviderException e)
        {
            if (debug != null)
            {
                debug.exception(16384L, className, messages[6], e);
            }
            throw new InvalidKeyException(e);
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[6], result);
        }

        return result;
    }

    /**
     * Create a secret key object from its binary encoding.
     */
    static final SecretKey toSecretKey(byte encoding[], String algorithm)
    {
        if (debug != null)
        {
            debug.entry(16384L, className, messages[5], encoding, algorithm);
        }

        // No provider is consulted; SecretKeySpec throws the unchecked IllegalArgumentException
        // for a null or empty encoding.
        SecretKeySpec result = new SecretKeySpec(encoding, algorithm);

        if (debug != null)
        {
            debug.exit(16384L, className, messages[5], result);
        }

        return result;
    }

    /**
     * Debug tracing and the class name it reports under.
     */
    private static Debug debug;
    /**
     * Used as the class argument on every trace call.
     */
    private static String className;

    /**
     * Internal error messages.
     */
    private static final String messages[] = new String[7];

    /**
     * Each value passes through toMaskedChars and then unmask once at class load, before any
     * static method can trace.
     */
    static
    {
        messages[0] = unmask(toMaskedChars(""));
        messages[1] = unmask(toMaskedChars(""));
        messages[2] = unmask(toMaskedChars(""));
        messages[3] = unmask(toMaskedChars(""));
        messages[4] = unmask(toMaskedChars(""));
        messages[5] = unmask(toMaskedChars(""));
        messages[6] = unmask(toMaskedChars(""));
        debug = Debug.getInstance(unmask(toMaskedChars("")));
        className = unmask(toMaskedChars(""));
    }

    /**
     * Masks the first character of a string shorter than two characters.
     */
    private static char[] toMaskedChars(String s)
    {
        // Arrays of length zero, or of two or more, come back unchanged; only a one-character
        // array is altered.
        char[] chars = s.toCharArray();
        if (chars.length == 0)
        {
            return chars;
        }
        int length;
        do
        {
            length = chars.length;
            if (length >= 2)
            {
                return chars;
            }
        } while (length == 0);
        // The single character is XORed with 0x47, for example 'A' (65) becomes 6.
        chars[0] ^= 0x47;
        return chars;
    }

    /**
     * Reverses the rolling XOR applied to an embedded string.
     */
    private static String unmask(char[] chars)
    {
        // Empty input skips the loop and yields the interned empty string.
        int length = chars.length;
        if (length == 0)
        {
            return new String(chars).intern();
        }
        int i = 0;
        do
        {
            int key;
            // The XOR value repeats every five positions: positions 0 and 3 both use 60, position
            // 1 uses 46, position 2 uses 124, and position 4 uses 71.
            switch (i % 5)
            {
            case 0:
                key = 60;
                break;
            case 1:
                key = 46;
                break;
            case 2:
                key = 124;
                break;
            case 3:
                key = 60;
                break;
            default:
                key = 71;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        // Interned so that equal results share one String instance.
        return new String(chars).intern();
    }
}
