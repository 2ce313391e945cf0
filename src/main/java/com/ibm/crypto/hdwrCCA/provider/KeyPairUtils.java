package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;

/**
 * The hardware work on RSA and DSA (PKA) keys: building key tokens,
 * generating key pairs, importing clear private keys and reading or deleting
 * PKDS records by label. Set up with initRSA or initDSA first.
 *
 * A key that has a label lives in a PKDS record: its private key's token is
 * the label. Otherwise the private key holds the token itself.
 */
final class KeyPairUtils {

    /** The largest PKA key token. */
    private static final int MAX_TOKEN_LENGTH = 3500;
    private static final int LABEL_LENGTH = 64;
    /** A public exponent of 65537 for the keys the hardware generates. */
    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);
    /** The values of an RSA key (n, e, d, p, q, dp, dq, U) and of a DSA key (p, q, g, y, x). */
    private static final int RSA_VALUES = 8;
    private static final int DSS_VALUES = 5;
    /** Offset of the prime p in an RSA private CRT key token. */
    private static final int CRT_VALUES = 140;

    private boolean dsa;
    private int keySize;
    private KeyHWAttributes attributes;
    private byte[] label;
    private DSAParameterSpec dsaParameters;

    /**
     * Sets up for an RSA key. The hardware draws its own random numbers.
     *
     * @param keySize    the modulus size in bits (not needed with a label)
     * @param random     not used
     * @param attributes the hardware attributes of the private key
     * @param label      the PKDS label of the key, or null
     * @exception InvalidParameterException if the hardware has no such key size
     */
    void initRSA(int keySize, SecureRandom random, RSAKeyHWAttributes attributes, byte[] label) {
        if (label == null && (keySize < 512 || keySize > 4096)) {
            throw new InvalidParameterException(String.valueOf(keySize));
        }
        this.dsa = false;
        this.keySize = keySize;
        this.attributes = attributes;
        this.label = label;
    }

    /**
     * Sets up for a DSA key. The hardware draws its own random numbers.
     *
     * @param keySize    the size of the prime p in bits
     * @param random     not used
     * @param attributes the hardware attributes of the private key
     * @param label      the PKDS label of the key, or null
     * @param parameters the DSA parameters
     * @exception InvalidParameterException if the hardware has no such key size
     */
    void initDSA(int keySize, SecureRandom random, DSAKeyHWAttributes attributes, byte[] label,
            DSAParameterSpec parameters) {
        if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
            throw new InvalidParameterException(String.valueOf(keySize));
        }
        this.dsa = true;
        this.keySize = keySize;
        this.attributes = attributes;
        this.label = label;
        this.dsaParameters = parameters;
    }

    /**
     * Builds the token of a public key, or with null the skeleton token of
     * the key pair to generate.
     *
     * @param key an RSA or DSA public key, or null
     * @return the key token
     */
    byte[] exportKeyToken(Key key) {
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey) key;
            return buildToken("RSA-PUBL", keyValues(RSA_VALUES, rsaKey.getModulus().bitLength(),
                    rsaKey.getModulus(), rsaKey.getPublicExponent()));
        }
        if (key instanceof java.security.interfaces.DSAPublicKey) {
            java.security.interfaces.DSAPublicKey dsaKey = (java.security.interfaces.DSAPublicKey) key;
            return buildToken("DSS-PUBL", keyValues(DSS_VALUES, dsaKey.getParams().getP().bitLength(),
                    dsaKey.getParams().getP(), dsaKey.getParams().getQ(), dsaKey.getParams().getG(),
                    dsaKey.getY()));
        }
        if (dsa) {
            return buildToken("DSS-PRIV", keyValues(DSS_VALUES, keySize, dsaParameters.getP(), dsaParameters.getQ(),
                    dsaParameters.getG()));
        }
        return buildToken("RSA-CRT ", keyValues(RSA_VALUES, keySize, null, PUBLIC_EXPONENT));
    }

    /**
     * Has the hardware generate a key pair from a skeleton token; with a
     * label the pair goes into the PKDS record of the label.
     *
     * @param skeletonToken the skeleton token
     * @return the token of the key pair, or the label
     */
    byte[] generateSymmetricKey(byte[] skeletonToken) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] generated = target();
        hikmNativeInteger generatedLength = new hikmNativeInteger(generated.length);
        new HIKM().CSNDPKGJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(skeletonToken.length), skeletonToken, generatedLength, generated);
        check("CSNDPKGJ", returnCode, reasonCode);
        return label != null ? label : Arrays.copyOf(generated, generatedLength.getValue());
    }

    /**
     * Makes the public key and the private hardware key of a key pair.
     *
     * @param identifier the token of the key pair, or its label
     * @return the key pair
     */
    KeyPair unwrapKeyPair(byte[] identifier) {
        byte[] token = label != null ? readRecord(label) : identifier;
        try {
            if (dsa) {
                // the public key's section follows the private key's
                int section = 8 + get16(token, 10);
                DSAPublicKey publicKey = new DSAPublicKey(
                        Arrays.copyOfRange(token, section + 4, section + get16(token, section + 2)));
                return new KeyPair(publicKey, new DSAPrivateHWKey(identifier, publicKey.getParams().getP(),
                        publicKey.getParams().getQ(), publicKey.getParams().getG(),
                        (DSAKeyHWAttributes) attributes));
            }
            // p, q, dp, dq, U and the extra field come before the modulus, the public section after it
            int offset = CRT_VALUES;
            for (int field = 62; field <= 70; field += 2) {
                offset += get16(token, field);
            }
            offset += get16(token, 78);
            BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(token, offset, offset + get16(token, 72)));
            offset += get16(token, 72);
            BigInteger exponent = new BigInteger(1,
                    Arrays.copyOfRange(token, offset + 12, offset + 12 + get16(token, offset + 6)));
            return new KeyPair(new RSAPublicKey(modulus, exponent),
                    new RSAPrivateHWKey(identifier, token, (RSAKeyHWAttributes) attributes));
        } catch (InvalidKeyException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Imports a clear private key into the hardware; with a label it goes
     * into the PKDS record of the label.
     *
     * @param publicKey  the public key of the pair
     * @param privateKey the clear private key
     * @return the private hardware key
     */
    PrivateKey generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey) {
        byte[] external;
        if (dsa) {
            external = buildToken("DSS-PRIV", keyValues(DSS_VALUES, keySize, dsaParameters.getP(), dsaParameters.getQ(),
                    dsaParameters.getG(), ((java.security.interfaces.DSAPublicKey) publicKey).getY(),
                    ((DSAPrivateKey) privateKey).getX()));
        } else if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey;
            external = buildToken("RSA-CRT ", keyValues(RSA_VALUES, key.getModulus().bitLength(), key.getModulus(),
                    key.getPublicExponent(), null, key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
                    key.getPrimeExponentQ(), key.getCrtCoefficient()));
        } else {
            RSAPrivateKey key = (RSAPrivateKey) privateKey;
            external = buildToken("RSA-PRIV", keyValues(RSA_VALUES, key.getModulus().bitLength(), key.getModulus(),
                    ((java.security.interfaces.RSAPublicKey) publicKey).getPublicExponent(),
                    key.getPrivateExponent()));
        }
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] internal = target();
        hikmNativeInteger internalLength = new hikmNativeInteger(internal.length);
        new HIKM().CSNDPKIJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(external.length), external, internalLength, internal);
        check("CSNDPKIJ", returnCode, reasonCode);
        byte[] token = label != null ? label : Arrays.copyOf(internal, internalLength.getValue());
        try {
            if (dsa) {
                return new DSAPrivateHWKey(token, dsaParameters.getP(), dsaParameters.getQ(),
                        dsaParameters.getG(), (DSAKeyHWAttributes) attributes);
            }
            return new RSAPrivateHWKey(token, external, (RSAKeyHWAttributes) attributes);
        } catch (InvalidKeyException e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Deletes the PKDS record of a label.
     *
     * @param label the label
     * @exception InvalidKeyException if there is no such record
     */
    static void icsfDeletePKDSEntry(byte[] label) throws InvalidKeyException {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDKRDJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                Arrays.copyOf(label, LABEL_LENGTH));
        if (returnCode.getValue() != 0) {
            throw new InvalidKeyException("CSNDKRDJ " + returnCode.getValue() + "/" + reasonCode.getValue());
        }
    }

    /** The token in the PKDS record of a label. */
    private static byte[] readRecord(byte[] label) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] token = new byte[MAX_TOKEN_LENGTH];
        hikmNativeInteger tokenLength = new hikmNativeInteger(token.length);
        new HIKM().CSNDKRRJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                Arrays.copyOf(label, LABEL_LENGTH), tokenLength, token);
        check("CSNDKRRJ", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /** Builds a key token of the given type from a key value structure. */
    private static byte[] buildToken(String keyType, byte[] keyValues) {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] token = new byte[MAX_TOKEN_LENGTH];
        hikmNativeInteger tokenLength = new hikmNativeInteger(token.length);
        new HIKM().CSNDPKBJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(1), keyType.getBytes(StandardCharsets.US_ASCII),
                new hikmNativeInteger(keyValues.length), keyValues, tokenLength, token);
        check("CSNDPKBJ", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    /**
     * A key value structure: the key size in bits, the length of each of the
     * type's values (two bytes each; 0 for a value not given), then the values.
     */
    private static byte[] keyValues(int count, int bits, BigInteger... values) {
        ByteArrayOutputStream structure = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        structure.write(bits >> 8);
        structure.write(bits);
        for (int i = 0; i < count; i++) {
            BigInteger value = i < values.length ? values[i] : null;
            byte[] bytes = value == null ? new byte[0] : value.toByteArray();
            if (bytes.length > 1 && bytes[0] == 0) {
                bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
            }
            structure.write(bytes.length >> 8);
            structure.write(bytes.length);
            data.write(bytes, 0, bytes.length);
        }
        structure.write(data.toByteArray(), 0, data.size());
        return structure.toByteArray();
    }

    /** The target of a generated or imported key: its label, or room for its token. */
    private byte[] target() {
        return label != null ? Arrays.copyOf(label, LABEL_LENGTH) : new byte[MAX_TOKEN_LENGTH];
    }

    private static void check(String verb, hikmNativeInteger returnCode, hikmNativeInteger reasonCode) {
        if (returnCode.getValue() != 0) {
            throw new ProviderException(verb + " " + returnCode.getValue() + "/" + reasonCode.getValue());
        }
    }

    private static int get16(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
    }
}
