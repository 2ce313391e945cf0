/*
 * Builds RSA public keys and hardware-held RSA private keys (RSAPrivateHWKey) from key specs, and
 * turns such keys back into specs. Public keys come from a modulus and exponent, from an X.509
 * encoding, or from a key pair that KeyPairUtils unwraps by label. Software private specs and
 * PKCS#8 encodings are first parsed by a second KeyFactory obtained by name; the result, with a
 * matching public key, goes to KeyPairUtils.generatePrivateHWKey. engineTranslateKey chains
 * engineGetKeySpec into engineGeneratePublic. All methods share the static string table, tracer
 * and class name, which the static initializer fills once before any method can run.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 *  Key factory for RSA public keys and RSA hardware private keys.
 *
 */
public final class RSAKeyFactory extends KeyFactorySpi {

    /**
     * Shared tracer; every trace call in this class first tests it for null, so a null value
     * simply turns tracing off.
     */
    private static Debug debug;

    /**
     * Text used as trace method names, trace messages and exception message prefixes; for example
     * index 13 is the method name in every trace call of engineGeneratePublic, 11 in
     * engineGeneratePrivate, 23 in engineGetKeySpec and 0 in engineTranslateKey.
     */
    private static final String[] strings;

    /**
     * Class argument passed to every trace call.
     */
    private static String className;

    static {
        // Each entry passes through xorToChars and then xorToString, so the table must hold
        // exactly the 29 slots indexed by the methods below; an index of 29 or more would throw
        // ArrayIndexOutOfBoundsException at run time.
        strings = new String[29];
        strings[0] = xorToString(xorToChars(""));
        strings[1] = xorToString(xorToChars(""));
        strings[2] = xorToString(xorToChars(""));
        strings[3] = xorToString(xorToChars(""));
        strings[4] = xorToString(xorToChars(""));
        strings[5] = xorToString(xorToChars(""));
        strings[6] = xorToString(xorToChars(""));
        strings[7] = xorToString(xorToChars(""));
        strings[8] = xorToString(xorToChars(""));
        strings[9] = xorToString(xorToChars(""));
        strings[10] = xorToString(xorToChars(""));
        strings[11] = xorToString(xorToChars(""));
        strings[12] = xorToString(xorToChars(""));
        strings[13] = xorToString(xorToChars(""));
        strings[14] = xorToString(xorToChars(""));
        strings[15] = xorToString(xorToChars(""));
        strings[16] = xorToString(xorToChars(""));
        strings[17] = xorToString(xorToChars(""));
        strings[18] = xorToString(xorToChars(""));
        strings[19] = xorToString(xorToChars(""));
        strings[20] = xorToString(xorToChars(""));
        strings[21] = xorToString(xorToChars(""));
        strings[22] = xorToString(xorToChars(""));
        strings[23] = xorToString(xorToChars(""));
        strings[24] = xorToString(xorToChars(""));
        strings[25] = xorToString(xorToChars(""));
        strings[26] = xorToString(xorToChars(""));
        strings[27] = xorToString(xorToChars(""));
        strings[28] = xorToString(xorToChars(""));
        // The tracer and class name are produced by the same two-step routine as the table
        // entries.
        debug = Debug.getInstance(xorToString(xorToChars("")));
        className = xorToString(xorToChars(""));
    }

    /**
     * Chooses a branch by the runtime type of the spec; only InvalidKeyException raised while
     * building a key is converted here, and any other exception from KeyPairUtils passes out
     * unchanged.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(16384L, className, strings[13], keySpec);
        }
        try {
            // Handle RSAPublicKeySpec
            if (keySpec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec) keySpec;
                RSAPublicKey returnKey;
                // The modulus and exponent are copied into this package's RSAPublicKey type, whose
                // constructor may throw InvalidKeyException, handled at the end of the method.
                returnKey = new RSAPublicKey(rsaPublicKeySpec.getModulus(),
                        rsaPublicKeySpec.getPublicExponent());
                if (debug != null) {
                    debug.exit(16384L, className, strings[13], returnKey);
                }
                return returnKey;

                // Handle KeyLabelKeySpec
            } else if (keySpec instanceof KeyLabelKeySpec) {
                // get the key pair stored under the label
                KeyPairUtils hwUtils = new KeyPairUtils();
                // The label branch of engineGeneratePrivate uses these same two attribute values,
                // so both branches initialize KeyPairUtils the same way.
                RSAKeyHWAttributes attrs = new RSAKeyHWAttributes((byte) 0, (byte) 4);
                byte[] labelBytes = ((KeyLabelKeySpec) keySpec).getLabelBytes();
                byte[] instanceIDBytes = null;
                try { 
                    // The label is decoded with one charset name and re-encoded with another; if
                    // either name is unsupported the exception is swallowed and instanceIDBytes
                    // stays null, and that null is what initRSA and unwrapKeyPair receive.
                    instanceIDBytes = (new String(labelBytes,strings[8])).getBytes(strings[20]);
                } catch (UnsupportedEncodingException e) {
                } // ignore

                // Key size 0 is passed because the pair already exists and is only looked up by
                // its ID; initRSA must run before unwrapKeyPair on the same KeyPairUtils instance.
                hwUtils.initRSA(0, null, attrs, instanceIDBytes);
                if (debug != null) {
                    try {
                        debug.text(16384L, className, strings[13],
                                strings[15]+ new String(instanceIDBytes,strings[20]));
                    } catch (UnsupportedEncodingException e) {
                        // ignore
                    }
                }
                // Only the public half of the unwrapped pair is returned; the private half is
                // discarded.
                KeyPair kp = hwUtils.unwrapKeyPair(instanceIDBytes);

                if (debug != null) {
                    debug.exit(16384L, className, strings[13], kp.getPublic());
                }
                return kp.getPublic();

                // Handle X509EncodedKeySpec
            } else if (keySpec instanceof X509EncodedKeySpec) {
                X509EncodedKeySpec spec = (X509EncodedKeySpec) keySpec;
                // The constructor parses the DER bytes itself, so a malformed encoding surfaces as
                // InvalidKeyException and is rewrapped below.
                RSAPublicKey key = new RSAPublicKey(spec.getEncoded());

                if (debug != null) {
                    debug.exit(16384L, className, strings[13], key);
                }
                return key;

            } else {
                if (debug != null) {
                    debug.text(16384L, className, strings[13], strings[28]);
                    debug.exit(16384L, className, strings[13]);
                }
                // InvalidKeySpecException is not a subtype of InvalidKeyException, so this throw
                // is not caught by the handler below and leaves the method directly.
                throw new InvalidKeySpecException(strings[22]);
            }
        } catch (InvalidKeyException e) {
            if (debug != null) {
                // Log the exception and return
                debug.exception(16384L, className, strings[13], e);
                debug.exit(16384L, className, strings[13]);
            }
            // Only the cause's message is kept, appended to a fixed prefix; the cause object is
            // not attached to the new exception.
            throw new InvalidKeySpecException(strings[27]
                    + e.getMessage());
        }
    }

    /**
     *  This function is used to generate a private RSA key from the input keySpec.
     *
     *  @param keySpec  The RSAPrivateHWKeySpec , RSAPrivateCrtKeySpec
     *                       , RSAPrivateKeySpec, KeyLabelKeySpec
     *                       or PKCS8EncodedKeySpec.
     *  @return This Private key which is an RSA HW key.
     *
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        if (debug != null) {
            debug.entry(16384L, className, strings[11], keySpec);
        }

        // Handle case where private key is a RSAPrivateKey or a RSAPrivateCrtKey
        // (internal key in software)
        if ((keySpec instanceof RSAPrivateCrtKeySpec)
                || (keySpec instanceof RSAPrivateKeySpec)) {
            // generate a KeyPair for the private key spec
            try {
                PublicKey pk = null;
                PrivateKey priv;
                BigInteger modulus;
                // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so the CRT test must come first;
                // testing the plain type first would send CRT specs into the branch that drops
                // their real public exponent.
                if (keySpec instanceof RSAPrivateCrtKeySpec) {
                    if (debug != null) {
                        debug.text(16384L, className, strings[11], strings[6]);
                    }
                    modulus = ((RSAPrivateCrtKeySpec) keySpec).getModulus();
                    // Both names come from the string table; an unknown algorithm or provider
                    // raises NoSuchAlgorithmException or NoSuchProviderException, caught after
                    // this try, while an InvalidKeySpecException from generatePublic or
                    // generatePrivate propagates unchanged.
                    KeyFactory kf = KeyFactory.getInstance(strings[18],
                            strings[14]);
                    pk = kf.generatePublic(new RSAPublicKeySpec(((RSAPrivateCrtKeySpec) keySpec).getModulus(),
                            ((RSAPrivateCrtKeySpec) keySpec).getPublicExponent()));
                    // This will be a software RSA private key
                    priv = kf.generatePrivate(keySpec);
                } else {
                    if (debug != null) {
                        debug.text(16384L, className, strings[11], strings[9]);
                    }
                    modulus = ((RSAPrivateKeySpec) keySpec).getModulus();
                    // The public exponent is not in the RSAPrivateKeySpec,
                    // so a fixed exponent is used.
                    BigInteger pe = BigInteger.valueOf(65537);
                    KeyFactory kf = KeyFactory.getInstance(strings[18],
                            strings[14]);
                    pk = kf.generatePublic(new RSAPublicKeySpec(((RSAPrivateKeySpec) keySpec).getModulus(), pe));
                    // The plain spec carries only modulus and private exponent, so the public key
                    // built above pairs the same modulus with the fixed exponent.
                    priv = kf.generatePrivate(keySpec);
                }
                // Both sub-branches converge here with a software public key, a software private
                // key and the modulus that fixes the key size.
                KeyPairUtils hwUtils = new KeyPairUtils();
                // key size in bits, taken from the modulus
                int size = 0;
                byte[] modulusBytes = modulus.toByteArray();
                if (modulusBytes[0] > 0x7f) {
                    size = modulusBytes.length * 8;
                } else {
                    // The size is the bit length of the modulus, e.g. a 2048-bit modulus (top bit
                    // set) gives 2048.
                    size = modulus.bitLength();
                }
                // These attribute values differ from the label branches, which pass a leading 0
                // instead of 2.
                RSAKeyHWAttributes attrs = new RSAKeyHWAttributes((byte) 2, (byte) 4);
                hwUtils.initRSA(size, null, attrs, null);
                // initRSA must run before generatePrivateHWKey; the software pair is handed over
                // and the returned key is cast to RSAPrivateHWKey.
                return (RSAPrivateHWKey) hwUtils.generatePrivateHWKey(pk, priv);
            } catch (NoSuchAlgorithmException e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[11], e);
                }
                // Both lookup failures map to the same prefix followed by the cause's message.
                throw new InvalidKeySpecException(strings[4]
                        + e.getMessage());
            } catch (NoSuchProviderException e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[11], e);
                }
                throw new InvalidKeySpecException(strings[4]
                        + e.getMessage());
            }

            // Handle RSAPrivateHWKeySpec
        } else if (keySpec instanceof RSAPrivateHWKeySpec) {
            if (debug != null) {
                debug.text(16384L, className, strings[11], strings[16]);
            }
            try {
                RSAPrivateHWKey returnKey;
                // A token spec is wrapped directly from its token and attributes, with no
                // KeyPairUtils call and no key generation.
                returnKey = new RSAPrivateHWKey(
                        ((RSAPrivateHWKeySpec) keySpec).getToken(),
                        ((RSAPrivateHWKeySpec) keySpec).getAttributes());
                return returnKey;
            } catch (InvalidKeyException e) {
                if (debug != null) {
                    debug.exception(16384L, className, strings[11], e);
                }
                throw new InvalidKeySpecException(strings[4]
                        + e.getMessage());
            }

            // Handle KeyLabelKeySpec
        } else if (keySpec instanceof KeyLabelKeySpec) {
            if (debug != null) {
                debug.text(16384L, className, strings[11], strings[10]);
            }
            // get the key pair stored under the label
            KeyPairUtils hwUtils = new KeyPairUtils();
            // Mirrors the label branch of engineGeneratePublic: same attributes, same charset
            // round trip and same null instanceIDBytes on an unsupported charset, but the private
            // half of the pair is returned.
            RSAKeyHWAttributes attrs = new RSAKeyHWAttributes((byte) 0, (byte) 4);
            byte[] labelBytes = ((KeyLabelKeySpec) keySpec).getLabelBytes();
            byte[] instanceIDBytes = null;
            try { 
                instanceIDBytes = (new String(labelBytes,strings[8])).getBytes(strings[20]);
            } catch (UnsupportedEncodingException e) {
            } // ignore

            hwUtils.initRSA(0, null, attrs, instanceIDBytes);
            if (debug != null) {
                try {
                    debug.text(16384L, className, strings[13],
                            strings[15]+ new String(instanceIDBytes,strings[20]));
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }
            KeyPair kp = hwUtils.unwrapKeyPair(instanceIDBytes);

            if (debug != null) {
                debug.exit(16384L, className, strings[11], kp.getPrivate());
            }
            return kp.getPrivate();

        } else if (keySpec instanceof PKCS8EncodedKeySpec) {
            // Handle PKCS8EncodedKeySpec
            try {
                // create an RSA keyfactory which we can then use to read in 
                // the PKCS8EncodedKeySpec
                KeyFactory kf = KeyFactory.getInstance(strings[18],
                        strings[14]);
                // The second factory parses the PKCS#8 bytes; the cast below assumes it yields an
                // RSAPrivateKey, otherwise ClassCastException propagates.
                PrivateKey privKey = kf.generatePrivate((PKCS8EncodedKeySpec) keySpec);

                // the specification doesn't contain the public key
                BigInteger modulus = ((RSAPrivateKey) privKey).getModulus();
                // We do not have an actual public exponent so we are faking an exponent
                BigInteger pe = BigInteger.valueOf(65537);

                // Unlike the CRT branch, no real public exponent is available, so the public key
                // uses the modulus with 65537, e.g. modulus n gives the pair (n, 65537).
                PublicKey pk = kf.generatePublic(new RSAPublicKeySpec(modulus, pe));
                // generate a KeyPair for the private key spec
                KeyPairUtils hwUtils = new KeyPairUtils();
                RSAKeyHWAttributes attrs = new RSAKeyHWAttributes((byte) 2, (byte) 4);
                // key size taken from the modulus
                hwUtils.initRSA(modulus.bitLength(), null, attrs, null);
                // Key size comes from modulus.bitLength(), e.g. a 3072-bit modulus yields 3072,
                // and the same attributes as the software-spec branch are used.
                return (RSAPrivateHWKey) hwUtils.generatePrivateHWKey(pk, privKey);
            } catch (NoSuchAlgorithmException e) {
                if (debug != null) {
                    debug.text(16384L, className, strings[11], strings[5]);
                    debug.exit(16384L, className, strings[11]);
                }
                // These two handlers use fixed messages only and, unlike the other branches, do
                // not append the cause's message.
                throw new InvalidKeySpecException(strings[17]);

            } catch (NoSuchProviderException e) {
                if (debug != null) {
                    debug.text(16384L, className, strings[11], strings[12]);
                    debug.exit(16384L, className, strings[11]);
                }
                throw new InvalidKeySpecException(strings[7]);
            }

        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[11], strings[19]);
                debug.exit(16384L, className, strings[11]);
            }
            // Any other spec type is rejected with the same message engineGetKeySpec and
            // engineTranslateKey use for unsupported keys.
            throw new InvalidKeySpecException(strings[2]);
        }
    }

    /**
     * Works from the key's runtime type and the requested class; the spec classes are loaded by
     * name from the string table, and a failed load becomes InvalidKeySpecException.
     */
    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
            throws InvalidKeySpecException {
        try {
            if (debug != null) {
                Object[] objArray = {key, keySpec};
                debug.entry(16384L, className, strings[23], objArray);
            }

            // Handle Public Key translation
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                // Get a Class object for RSAPublicKeySpec
                Class rsaPublicKeySpecClass = Class.forName(strings[25]);
                // Get a Class object for X509EncodedKeySpec
                Class x509EncodedKeySpecClass = Class.forName(strings[21]);
                // isAssignableFrom accepts the requested class when it is the loaded class or a
                // subclass of it, so the first matching test decides the spec produced.
                if (rsaPublicKeySpecClass.isAssignableFrom(keySpec)) {
                    java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey) key;
                    RSAPublicKeySpec returnKeySpec = new RSAPublicKeySpec(publicKey.getModulus(), publicKey.getPublicExponent());
                    if (debug != null) {
                        debug.exit(16384L, className, strings[23], returnKeySpec);
                    }
                    return returnKeySpec;
                } else if (x509EncodedKeySpecClass.isAssignableFrom(keySpec)) {
                    // Handle X.509 Encoding
                    X509EncodedKeySpec returnKeySpec = new X509EncodedKeySpec(key.getEncoded());
                    // The X.509 spec simply wraps the bytes from key.getEncoded(); no re-encoding
                    // is done here.
                    if (debug != null) {
                        debug.exit(16384L, className, strings[23], returnKeySpec);
                    }
                    return returnKeySpec;
                } else {
                    if (debug != null) {
                        debug.text(16384L, className, strings[23], strings[22]);
                    }
                    // A public key asked for any other spec class is rejected with the same
                    // message as an unsupported spec in engineGeneratePublic.
                    throw new InvalidKeySpecException(strings[22]);

                }
                // Handle Private Key translation
            } else if (key instanceof RSAPrivateHWKey) {
                Class rsaPrivateKeySpecClass = Class.forName(strings[24]);
                // Private keys convert only when they are RSAPrivateHWKey instances; software
                // private keys fall to the final else.
                if (rsaPrivateKeySpecClass.isAssignableFrom(keySpec)) {
                    RSAPrivateHWKey privKey = (RSAPrivateHWKey) key;
                    // The spec is built from the token plus the key's type and usage, which
                    // engineGeneratePrivate can later turn back into an equivalent key.
                    RSAPrivateHWKeySpec returnkeySpec = new RSAPrivateHWKeySpec(privKey.getToken(),
                            privKey.getType(), privKey.getUsage());
                    if (debug != null) {
                        debug.exit(16384L, className, strings[23], returnkeySpec);
                    }
                    return returnkeySpec;
                } else {
                    if (debug != null) {
                        debug.text(16384L, className, strings[23], strings[22]);
                    }
                    throw new InvalidKeySpecException(strings[22]);
                }
            } else {
                if (debug != null) {
                    debug.text(16384L, className, strings[23], strings[19]);
                }
                // Any key that is neither an RSA public key nor an RSAPrivateHWKey is rejected
                // here.
                throw new InvalidKeySpecException(strings[2]);
            }
        } catch (ClassNotFoundException ex) {
            if (debug != null) {
                debug.exception(16384L, className, strings[23], ex);
            }
            // The loader's message is appended to the prefix; the cause itself is not chained.
            throw new InvalidKeySpecException(strings[26]
                    + ex.getMessage());
        }
    }

    // Translate an RSA public key created by another means
    @Override
    protected Key engineTranslateKey(Key key)
            throws InvalidKeyException {
        // Accepts only RSA public keys and returns this package's RSAPublicKey; private keys of
        // any type are rejected.
        try {
            if (debug != null) {
                debug.entry(16384L, className, strings[0], key);
            }
            // Only RSA public keys can be translated
            if (!(key instanceof java.security.interfaces.RSAPublicKey)) {
                if (debug != null) {
                    debug.text(16384L, className, strings[0], strings[1]);
                }
                // Thrown inside the try so the handler below rewraps it, which means callers only
                // ever see InvalidKeyException from this method.
                throw new InvalidKeySpecException(strings[2]);
            }

            // A key already of this package's type is returned as the same object, with no copy
            // made.
            if (key instanceof RSAPublicKey) {
                // Key is already translated
                if (debug != null) {
                    debug.exit(16384L, className, strings[0], key);
                }
                return key;
            }
            // Convert the key to a RSAPublicKey             
            RSAPublicKeySpec keySpec = (RSAPublicKeySpec) engineGetKeySpec(key, RSAPublicKeySpec.class);
            // The foreign key is reduced to modulus and exponent by engineGetKeySpec and rebuilt
            // by engineGeneratePublic, so any failure in either step arrives at the handler below.
            PublicKey returnKey = engineGeneratePublic(keySpec);
            if (debug != null) {
                debug.entry(16384L, className, strings[0], returnKey);
            }
            return returnKey;
        } catch (InvalidKeySpecException e) {
            if (debug != null) {
                // Log the exception and return
                debug.exception(16384L, className, strings[0], e);
            }
            // The InvalidKeySpecException message is appended to a fixed prefix to form the
            // InvalidKeyException message.
            throw new InvalidKeyException(strings[3]
                    + e.getMessage());
        }
    }

    /**
     * Returns the array from toCharArray, which is a fresh copy, so xorToString can change it in
     * place without touching the source string.
     */
    private static char[] xorToChars(String stringToDecode) {
        char[] decodedChars = stringToDecode.toCharArray();
        // Empty and multi-character inputs come back unchanged; only a one-character input is
        // altered here.
        if (decodedChars.length == 0) {
            return decodedChars;
        }
        if (decodedChars.length >= 2) {
            return decodedChars;
        }
        while (decodedChars.length == 0) {
        }
        // a one-character string gets an extra mask
        decodedChars[0] ^= 0x3d;
        // For a one-character input this mask combines with the 0x7f that xorToString applies at
        // position 0, so the net change is a single XOR with 0x42.
        return decodedChars;
    }

    /**
     * Masks each character in place and returns the interned result, so equal decoded texts share
     * one String instance.
     */
    private static String xorToString(char[] decodedCharArray) {
        // The do-while below runs its body before testing the length, so without this check an
        // empty array would fail at index 0 with ArrayIndexOutOfBoundsException.
        if (decodedCharArray.length == 0) {
            return new String(decodedCharArray).intern();
        }
        int index = 0;
        // every character is masked with a key chosen by its position
        do {
            char keyChar;
            // The key repeats every five positions, e.g. index 7 gives 7 % 5 = 2 and so the key
            // 0x48.
            switch (index % 5) {
                case 0:
                    keyChar = 0x7f;
                    break;
                case 1:
                    keyChar = 0x11;
                    break;
                case 2:
                    keyChar = 0x48;
                    break;
                case 3:
                    keyChar = 0x7e;
                    break;
                default:
                    keyChar = 0x3d;
            }
            // XOR is its own inverse, so applying the same position key again would restore the
            // original character.
            decodedCharArray[index] ^= keyChar;
            index += 1;
        } while (index < decodedCharArray.length);
        // Interning means later identity comparisons against the same text succeed across the
        // table.
        return new String(decodedCharArray).intern();
    }
}
