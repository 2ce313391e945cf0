/*
 * Wraps and unwraps keys for a cipher implementation by running the subclass's own engineDoFinal
 * over key bytes. engineWrap encrypts the key's encoded form in one call. engineUnwrap decrypts
 * the wrapped bytes and then rebuilds a key from them according to the requested type: an X.509
 * public key, a PKCS#8 private key, or a raw secret key. The public and private key paths pick a
 * KeyFactory from a named provider and fall back to the default provider search. All methods share
 * the static messages, debug and className values, which the static block sets up once when the
 * class loads. The subclass must already be initialized before either wrap method runs, because
 * both rely on its engineDoFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * CipherWithWrapping
 * CipherWithWrapping provider interface spi
 */

public abstract class CipherWithWrappingSpi extends CipherSpi
{
    /**
     * Wrap a key
     */
    @Override
    protected final byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
        // Every trace call is guarded by a null check on debug, so with tracing off the method
        // does only the wrap work; wrap and unwrap trace at level 16384L, the helpers at 8192L.
        if (debug != null)
        {
            debug.entry(16384L, className, messages[9], key);
        }

        byte[] result = null;
        try
        {
            // Key.getEncoded returns null for keys that do not support encoding, so a null or
            // zero-length result is rejected here before the cipher runs.
            byte[] keyBytes = key.getEncoded();
            if (keyBytes == null || keyBytes.length == 0)
            {
                if (debug != null)
                {
                    debug.text(16384L, className, messages[9], messages[10]);
                }

                throw new InvalidKeyException(messages[10]);
            }

            // The wrapped form is the cipher's complete output over the whole encoding in a single
            // final call, so no bytes are left buffered from this key.
            result = engineDoFinal(keyBytes, 0, keyBytes.length);
        }
        catch (BadPaddingException e)
        {
            if (debug != null)
            {
                debug.exception(16384L, className, messages[9], e);
            }
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[9], result);
        }

        return result;
    }

    /**
     * Unwrap a key
     */
    @Override
    protected final Key engineUnwrap(
        byte[] wrappedKey,
        String wrappedKeyAlgorithm,
        int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        if (debug != null)
        {
            // The int key type is boxed so it can travel in the Object array of trace parameters.
            Object params[] = { wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType) };
            debug.entry(16384L, className, messages[0], params);
        }

        Key result = null;

        byte[] keyBytes = null;
        try
        {
            // The whole wrapped array is decrypted in one final call, and a null wrappedKey fails
            // here on the length read.
            keyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e)
        {
            if (debug != null)
            {
                debug.exception(16384L, className, messages[0], e);
            }

            // Padding and block-size failures both surface as InvalidKeyException, since
            // engineUnwrap may only declare that and NoSuchAlgorithmException; the original
            // exception is traced but not attached as a cause.
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e1)
        {
            if (debug != null)
            {
                debug.exception(16384L, className, messages[0], e1);
            }

            throw new InvalidKeyException();
        }

        // The Cipher key-type constant picks how the decrypted bytes are read: PUBLIC_KEY (1) as
        // X.509, PRIVATE_KEY (2) as PKCS#8, and SECRET_KEY (3) as raw key material.
        switch (wrappedKeyType)
        {
        case Cipher.PRIVATE_KEY :
            result = toPrivateKey(keyBytes, wrappedKeyAlgorithm);
            break;
        case Cipher.PUBLIC_KEY :
            result = toPublicKey(keyBytes, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY :
            result = toSecretKey(keyBytes, wrappedKeyAlgorithm);
            break;
        }

        if (debug != null)
        {
            debug.exit(16384L, className, messages[0], result);
        }

        return result;

    }

    /**
     *         Create a public key object from its binary encoding.
     */
    private final PublicKey toPublicKey(byte[] encoding, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        if (debug != null)
        {
            Object params[] = { encoding, algorithm };
            debug.entry(8192L, className, messages[2], params);
        }

        PublicKey result = null;

        try
        {
            KeyFactory keyFactory = null;
            // If no provider named by messages[4] is registered, the factory is requested from the
            // provider named by messages[1]; otherwise the messages[4] provider is used.
            if (Security.getProvider(messages[4]) == null)
            {
                keyFactory = KeyFactory.getInstance(algorithm, messages[1]);
            }
            else
            {
                keyFactory = KeyFactory.getInstance(algorithm, messages[4]);
            }
            // The encoding must be an X.509 SubjectPublicKeyInfo structure, or generatePublic
            // throws InvalidKeySpecException.
            KeySpec keySpec = new X509EncodedKeySpec(encoding);
            result = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e)
        {
            // The chosen provider has no KeyFactory for this algorithm, so the lookup is retried
            // with KeyFactory.getInstance(algorithm), which takes the first installed provider
            // that supports it.
            if (debug != null)
            {
                debug.exception(8192L, className, messages[2], e);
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
                    debug.exception(8192L, className, messages[2], e1);
                }

                // This is reached only when no installed provider offers the algorithm; the
                // message is built as messages[3], then the algorithm name, then messages[5].
                throw new NoSuchAlgorithmException(messages[3] + algorithm + messages[5]);
            } catch (InvalidKeySpecException e2)
            {
                if (debug != null)
                {
                    debug.exception(8192L, className, messages[2], e2);
                }
                // A bad encoding is reported as InvalidKeyException, with the spec exception kept
                // as its cause.
                throw new InvalidKeyException(e2);
            }
        } catch (InvalidKeySpecException e)
        {
            if (debug != null)
            {
                debug.exception(8192L, className, messages[2], e);
            }
            throw new InvalidKeyException(e);
        } catch (NoSuchProviderException e)
        {
            if (debug != null)
            {
                debug.exception(8192L, className, messages[2], e);
            }
            // A missing named provider does not trigger the default-provider retry; it ends the
            // call as InvalidKeyException.
            throw new InvalidKeyException(e);
        }

        if (debug != null)
        {
            debug.exit(8192L, className, messages[2], result);
        }

        return result;
    }

    /**
     *         Create a private key object from its binary encoding.
     */
    private final PrivateKey toPrivateKey(byte[] encoding, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        if (debug != null)
        {
            Object params[] = { encoding, algorithm };
            debug.entry(8192L, className, messages[6], params);
        }

        PrivateKey result = null;

        try
        {
            KeyFactory keyFactory = null;
            // Whether the provider named by messages[7] is registered decides between the
            // messages[1] and messages[4] providers here.
            if (Security.getProvider(messages[7]) == null)
            {
                keyFactory = KeyFactory.getInstance(algorithm, messages[1]);
            }
            else
            {
                keyFactory = KeyFactory.getInstance(algorithm, messages[4]);
            }
            // The decrypted bytes must be a PKCS#8 PrivateKeyInfo structure.
            KeySpec keySpec = new PKCS8EncodedKeySpec(encoding);
            result = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e)
        {
            if (debug != null)
            {
                debug.exception(8192L, className, messages[6], e);
            }

            try
            {
                // As in the public key path, the default provider search is used only after the
                // named provider lacks the algorithm.
                KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
                KeySpec keySpec = new PKCS8EncodedKeySpec(encoding);
                result = keyFactory.generatePrivate(keySpec);
            } catch (NoSuchAlgorithmException e1)
            {
                if (debug != null)
                {
                    debug.exception(8192L, className, messages[6], e1);
                }

                throw new NoSuchAlgorithmException(messages[3] + algorithm + messages[5]);
            } catch (InvalidKeySpecException e2)
            {
                if (debug != null)
                {
                    debug.exception(8192L, className, messages[6], e2);
                }
                throw new InvalidKeyException(e2);
            }
        } catch (InvalidKeySpecException e)
        {
            if (debug != null)
            {
                debug.exception(8192L, className, messages[6], e);
            }
            throw new InvalidKeyException(e);
        } catch (NoSuchProviderException e)
        {
            if (debug != null)
            {
                debug.exception(8192L, className, messages[6], e);
            }
            throw new InvalidKeyException(e);
        }

        if (debug != null)
        {
            debug.exit(8192L, className, messages[6], result);
        }

        return result;
    }

    /**
     *         Create a secret key object from its binary encoding.
     */
    private final SecretKey toSecretKey(byte[] encoding, String algorithm)
    {
        // SecretKeySpec throws the unchecked IllegalArgumentException for a null or empty
        // encoding, which is why this method declares no checked exceptions.
        SecretKeySpec result = new SecretKeySpec(encoding, algorithm);

        // Entry and exit are traced together after construction, because building the spec has no
        // steps in between worth tracing.
        if (debug != null)
        {
            Object params[] = { encoding, algorithm };
            debug.entry(8192L, className, messages[8], params);
            debug.exit(8192L, className, messages[8], result);
        }

        return result;
    }

    /**
     * Indexes 0, 2, 6, 8 and 9 label trace calls for unwrap, toPublicKey, toPrivateKey,
     * toSecretKey and wrap; the remaining entries name providers or form exception messages.
     */
    private static final String messages[] = new String[11];

    /**
     * Debug tracing and the class name it reports under.
     */
    private static Debug debug;
    /**
     * Passed as the class argument on every trace call.
     */
    private static String className;

    /**
     * Each string passes through toMaskedChars and then unmask, all before any method can run, so
     * debug and messages are ready on first use.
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
        messages[7] = unmask(toMaskedChars(""));
        messages[8] = unmask(toMaskedChars(""));
        messages[9] = unmask(toMaskedChars(""));
        messages[10] = unmask(toMaskedChars(""));
        debug = Debug.getInstance(unmask(toMaskedChars("")));
        className = unmask(toMaskedChars(""));
    }

    /**
     * Masks the first character of a string shorter than two characters.
     */
    private static char[] toMaskedChars(String s)
    {
        // An empty input is returned as is, and input of two or more characters is returned
        // unchanged; only a one-character array is altered.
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
        // The single character is XORed with 0x22, for example 'A' (65) becomes 99.
        chars[0] ^= 0x22;
        return chars;
    }

    /**
     * Reverses the rolling XOR applied to an embedded string.
     */
    private static String unmask(char[] chars)
    {
        // An empty array skips the loop and yields the interned empty string.
        int length = chars.length;
        if (length == 0)
        {
            return new String(chars).intern();
        }
        int i = 0;
        do
        {
            int key;
            // The XOR value cycles with position modulo 5, so positions 0 and 5 use 113 and
            // positions 1 and 6 use 84; for example 'A' (65) at position 0 becomes 65 ^ 113 = 48.
            switch (i % 5)
            {
            case 0:
                key = 113;
                break;
            case 1:
                key = 84;
                break;
            case 2:
                key = 58;
                break;
            case 3:
                key = 66;
                break;
            default:
                key = 34;
                break;
            }
            // XOR is its own inverse, so applying the same position-keyed values again would
            // restore the input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
