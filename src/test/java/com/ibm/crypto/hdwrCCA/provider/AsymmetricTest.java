/*
 * JUnit tests that drive RSA and DSA through the provider's JCA services: key pair generators, key
 * factories, the RSA cipher and the signatures. A class-level setup registers the provider once
 * and takes 512-bit DSA parameters from the SUN provider, which the DSA helpers and tests then
 * reuse. The helpers build provider RSA and DSA pairs, software pairs from other providers, and a
 * NONEwithDSA round trip. Where the provider is expected to refuse a job, the test catches the
 * exact exception type. Only that exception counts as a pass; anything else reaching fail or
 * escaping fails the test.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RSA and DSA key pairs, key factories, ciphers, signatures and parameters, through the provider.
 * Where an empty hidden entry stops a job, the test asserts the stop (see the README).
 */
public class AsymmetricTest {

    /**
     * Every provider lookup goes by this name. The setup registers the provider only when no
     * provider of this name exists, so running several test classes does not add it twice.
     */
    private static final String PROVIDER = "IBMJCECCA";

    /** DSA parameters (512-bit p) from the JDK, as a user brings them. */
    private static DSAParameterSpec dsaParameters;

    /**
     * Runs once before all tests. The DSA parameters come from a SUN-generated 512-bit key, so
     * dsaPair never asks the provider's own parameter generator, which
     * dsaParameterGeneratorStopsAtItsEmptyFixedValues expects to stop.
     */
    @BeforeClass
    public static void addProvider() throws Exception {
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new IBMJCECCA());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
        generator.initialize(512);
        DSAParams params = ((java.security.interfaces.DSAPublicKey) generator.generateKeyPair().getPublic()).getParams();
        dsaParameters = new DSAParameterSpec(params.getP(), params.getQ(), params.getG());
    }

    /**
     * Uses 512 bits, the smallest size the generator takes;
     * rsaKeyPairGeneratorRefusesAKeySizeBelow512 checks that 511 is refused.
     */
    private static KeyPair rsaPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        generator.initialize(512);
        return generator.generateKeyPair();
    }

    /**
     * Initializes with the full parameter spec rather than a key size, because a key size alone
     * sends the generator down the path that dsaKeyPairGeneratorStopsAtItsEmptyDefaultParameters
     * expects to end in a LinkageError.
     */
    private static KeyPair dsaPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", PROVIDER);
        generator.initialize(dsaParameters);
        return generator.generateKeyPair();
    }

    private static KeyPair jdkPair(String algorithm, String provider) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
        generator.initialize(512);
        return generator.generateKeyPair();
    }

    /**
     * Signs and verifies 20 bytes with NONEwithDSA, twice on each object;
     * a changed byte must not verify.
     */
    private static byte[] signAndVerify(KeyPair pair) throws Exception {
        // NONEwithDSA signs the given bytes as the digest, so the data is 20 bytes long, the
        // length of a SHA-1 digest; setting one byte to 42 keeps it from being all zeros.
        byte[] data = new byte[20];
        data[7] = 42;
        Signature signature = Signature.getInstance("NONEwithDSA", PROVIDER);
        signature.initSign(pair.getPrivate());
        signature.update(data);
        byte[] signed = signature.sign();
        // sign() resets the object for another signature with the same key, so the data has to be
        // fed again before the second sign.
        signature.update(data);
        byte[] again = signature.sign();
        signature.initVerify(pair.getPublic());
        signature.update(data);
        // Each signature is checked on its own; the two are never compared, since DSA signing uses
        // a fresh random value each time.
        assertTrue(signature.verify(signed));
        signature.update(data);
        assertTrue(signature.verify(again));
        // Flips the lowest bit of the first byte. initVerify is then called again so that
        // verification starts afresh on the changed data.
        data[0] ^= 1;
        signature.initVerify(pair.getPublic());
        signature.update(data);
        assertFalse(signature.verify(signed));
        return signed;
    }

    /** The signature's constructor stops at an empty digest name or provider; returns the cause. */
    private static Throwable signatureStop(String algorithm) throws Exception {
        // Returns only when getInstance fails. The JCA wraps an exception thrown by the provider's
        // constructor in a NoSuchAlgorithmException, and the caller checks the type of that cause.
        try {
            Signature.getInstance(algorithm, PROVIDER);
            fail(algorithm + " was handed out");
        } catch (NoSuchAlgorithmException e) {
            return e.getCause();
        }
        return null;
    }

    @Test
    public void rsaKeyPairGeneratorMakesAHardwareKeyPair() throws Exception {
        KeyPair pair = rsaPair();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        assertEquals(512, publicKey.getModulus().bitLength());
        RSAPrivateHWKey privateKey = (RSAPrivateHWKey) pair.getPrivate();
        // the private key's token is the external CRT token that CrtToken (and the RACF key store) reads
        CrtToken token = new CrtToken(privateKey.getToken(), null);
        // Expects the format byte that CrtToken reads from the token to be 0x40, and the token's
        // public exponent to match the public key.
        assertEquals(0x40, token.getKeyFormatSecurityFromToken());
        assertEquals(publicKey.getPublicExponent(), token.getPublicExponentFromToken());
        assertEquals(2, privateKey.getType());
        assertEquals(4, privateKey.getUsage());
    }

    @Test
    public void rsaKeyPairGeneratorRefusesAKeySizeBelow512() throws Exception {
        try {
            KeyPairGenerator.getInstance("RSA", PROVIDER).initialize(511);
            fail("a 511-bit key size was taken");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void rsaKeyPairUnderALabelLivesInThePkdsUntilDeleted() throws Exception {
        byte[] label = "ASYMMETRIC.TEST.RSA".getBytes("US-ASCII");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        // Asks for a 512-bit key stored under the label. The private key's token is then the label
        // bytes themselves, not key material.
        generator.initialize(new RSAKeyParameterSpec(512, (byte) 0, (byte) 4, label));
        RSAPrivateHWKey privateKey = (RSAPrivateHWKey) generator.generateKeyPair().getPrivate();
        assertArrayEquals(label, privateKey.getToken());
        // The first delete must succeed; the second must throw InvalidKeyException because the
        // record is already gone.
        privateKey.deletePKDSEntry();
        try {
            privateKey.deletePKDSEntry();
            fail("a deleted PKDS record was deleted again");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void dsaKeyPairGeneratorMakesAHardwareKeyPair() throws Exception {
        KeyPair pair = dsaPair();
        // p and g are compared on the public key's parameters and q on the private key's, so both
        // halves of the pair are checked against the SUN parameters.
        DSAParams params = ((DSAPublicKey) pair.getPublic()).getParams();
        assertEquals(dsaParameters.getP(), params.getP());
        assertEquals(dsaParameters.getG(), params.getG());
        assertEquals(dsaParameters.getQ(), ((DSAPrivateHWKey) pair.getPrivate()).getParams().getQ());
    }

    @Test
    public void dsaKeyPairGeneratorStopsAtItsEmptyDefaultParameters() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", PROVIDER);
        generator.initialize(512);
        try {
            generator.generateKeyPair();
            fail("default DSA parameters were made from empty strings");
        } catch (LinkageError expected) {
            // DSAKeyPairGenerator.java:202 loads DSAParameterGenerator, whose fixed values are empty
        }
    }

    @Test
    public void dsaKeyPairGeneratorRefusesAKeySizeOutOfRange() throws Exception {
        try {
            KeyPairGenerator.getInstance("DSA", PROVIDER).initialize(500);
            fail("a 500-bit key size was taken");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void dsaParameterGeneratorStopsAtItsEmptyFixedValues() throws Exception {
        try {
            AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DSA", PROVIDER);
            generator.init(512);
            generator.generateParameters();
            fail("the DSA parameter generator loaded its empty fixed values");
        } catch (LinkageError expected) {
            // DSAParameterGenerator.java:85-101
        }
    }

    @Test
    public void rsaCipherStopsAtItsEmptyKeyAlgorithmName() throws Exception {
        KeyPair pair = rsaPair();
        Cipher cipher = Cipher.getInstance("RSA", PROVIDER);
        // Encryption and wrapping are both tried with the public key, then decryption with the
        // private key; all three inits must be refused.
        for (int mode : new int[] { Cipher.ENCRYPT_MODE, Cipher.WRAP_MODE }) {
            try {
                cipher.init(mode, pair.getPublic());
                fail("the key algorithm matched an empty name");
            } catch (InvalidKeyException expected) {
            }
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            fail("the key algorithm matched an empty name");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void md2WithRsaStopsAtItsEmptyDigestProvider() throws Exception {
        // MD2withRSA, MD5withRSA and SHA1withDSA expect an IllegalArgumentException as the cause,
        // while SHA1withRSA and SHA256withRSA expect a NoSuchAlgorithmException from the digest
        // lookup in the constructor.
        assertTrue(signatureStop("MD2withRSA") instanceof IllegalArgumentException);
    }

    @Test
    public void md5WithRsaStopsAtItsEmptyDigestProvider() throws Exception {
        assertTrue(signatureStop("MD5withRSA") instanceof IllegalArgumentException);
    }

    @Test
    public void sha1WithRsaStopsAtItsEmptyDigestName() throws Exception {
        assertTrue(signatureStop("SHA1withRSA") instanceof NoSuchAlgorithmException);
    }

    @Test
    public void sha256WithRsaStopsAtItsEmptyDigestName() throws Exception {
        assertTrue(signatureStop("SHA256withRSA") instanceof NoSuchAlgorithmException);
    }

    @Test
    public void sha1WithDsaStopsAtItsEmptyDigestProvider() throws Exception {
        assertTrue(signatureStop("SHA1withDSA") instanceof IllegalArgumentException);
    }

    @Test
    public void noneWithDsaSignsAndVerifies() throws Exception {
        KeyPair pair = dsaPair();
        byte[] signed = signAndVerify(pair);
        // a DSA signature of the 20 bytes that any DSA verifier takes
        Signature jdk = Signature.getInstance("NONEwithDSA", "SUN");
        jdk.initVerify(KeyFactory.getInstance("DSA", "SUN")
                .generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())));
        byte[] data = new byte[20];
        data[7] = 42;
        jdk.update(data);
        assertTrue(jdk.verify(signed));
    }

    @Test
    public void noneWithDsaSignsWithAKeyUnderAPkdsLabel() throws Exception {
        byte[] label = "ASYMMETRIC.TEST.DSA".getBytes("US-ASCII");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", PROVIDER);
        // Generates a DSA pair stored under a label, then checks that the private token is the
        // label and that signing by label still round-trips.
        generator.initialize(new DSAHWKeyParameterSpec(dsaParameters, (byte) 0, label));
        KeyPair pair = generator.generateKeyPair();
        assertArrayEquals(label, ((DSAPrivateHWKey) pair.getPrivate()).getToken());
        signAndVerify(pair);
    }

    @Test
    public void noneWithDsaRefusesASoftwareKey() throws Exception {
        try {
            // A software DSA private key from SUN must be refused at initSign.
            Signature.getInstance("NONEwithDSA", PROVIDER).initSign(jdkPair("DSA", "SUN").getPrivate());
            fail("a software DSA key was taken for signing");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void rsaKeyFactoryMakesPublicKeysFromSpecs() throws Exception {
        java.security.interfaces.RSAPublicKey jdkKey =
                (java.security.interfaces.RSAPublicKey) jdkPair("RSA", "SunRsaSign").getPublic();
        KeyFactory factory = KeyFactory.getInstance("RSA", PROVIDER);
        // A public key made from the modulus and exponent must encode to the same X.509 bytes as
        // the SunRsaSign key. The X.509 path must give back the provider's own RSAPublicKey with
        // the same values.
        PublicKey fromValues = factory.generatePublic(
                new RSAPublicKeySpec(jdkKey.getModulus(), jdkKey.getPublicExponent()));
        assertArrayEquals(jdkKey.getEncoded(), fromValues.getEncoded());
        RSAPublicKey fromEncoding = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(jdkKey.getEncoded()));
        assertEquals(jdkKey.getModulus(), fromEncoding.getModulus());
        assertEquals(jdkKey.getPublicExponent(), fromEncoding.getPublicExponent());
        try {
            factory.getKeySpec(fromEncoding, RSAPublicKeySpec.class);
            fail("getKeySpec found its empty spec class name");
        } catch (InvalidKeySpecException expected) {
            // RSAKeyFactory.java:328
        }
    }

    @Test
    public void rsaKeyFactoryMakesAHardwareKeyFromItsSpec() throws Exception {
        RSAPrivateHWKey generated = (RSAPrivateHWKey) rsaPair().getPrivate();
        KeyFactory factory = KeyFactory.getInstance("RSA", PROVIDER);
        // Rebuilds a hardware key from a generated token. The test then expects getUsage to report
        // 3, the spec's last argument, and the token to be unchanged.
        RSAPrivateHWKey key = (RSAPrivateHWKey) factory.generatePrivate(
                new RSAPrivateHWKeySpec(generated.getToken(), (byte) 2, (byte) 3));
        assertArrayEquals(generated.getToken(), key.getToken());
        assertEquals(3, key.getUsage());
        try {
            factory.getKeySpec(key, RSAPrivateHWKeySpec.class);
            fail("getKeySpec found its empty spec class name");
        } catch (InvalidKeySpecException expected) {
            // RSAKeyFactory.java:354
        }
    }

    @Test
    public void rsaKeyFactoryStopsAtClearPrivateKeysAndLabels() throws Exception {
        RSAPrivateCrtKey clear = (RSAPrivateCrtKey) jdkPair("RSA", "SunRsaSign").getPrivate();
        KeyFactory factory = KeyFactory.getInstance("RSA", PROVIDER);
        try {
            // Clear private keys, given either as CRT values or as PKCS#8 bytes, must end in
            // IllegalArgumentException. A label spec must end in InvalidParameterException.
            factory.generatePrivate(new RSAPrivateCrtKeySpec(clear.getModulus(), clear.getPublicExponent(),
                    clear.getPrivateExponent(), clear.getPrimeP(), clear.getPrimeQ(),
                    clear.getPrimeExponentP(), clear.getPrimeExponentQ(), clear.getCrtCoefficient()));
            fail("a software key factory was found under an empty name");
        } catch (IllegalArgumentException expected) {
            // RSAKeyFactory.java:176
        }
        try {
            factory.generatePrivate(new PKCS8EncodedKeySpec(clear.getEncoded()));
            fail("a software key factory was found under an empty name");
        } catch (IllegalArgumentException expected) {
            // RSAKeyFactory.java:276
        }
        try {
            factory.generatePrivate(new KeyLabelKeySpec("ASYMMETRIC.TEST.RSA"));
            fail("a label passed an empty charset name");
        } catch (InvalidParameterException expected) {
            // RSAKeyFactory.java:251 drops the label; KeyPairUtils then has neither label nor key size
        }
    }

    @Test
    public void dsaKeyFactoryMakesPublicKeysFromSpecs() throws Exception {
        java.security.interfaces.DSAPublicKey jdkKey =
                (java.security.interfaces.DSAPublicKey) jdkPair("DSA", "SUN").getPublic();
        DSAParams params = jdkKey.getParams();
        KeyFactory factory = KeyFactory.getInstance("DSA", PROVIDER);
        PublicKey fromValues = factory.generatePublic(
                new DSAPublicKeySpec(jdkKey.getY(), params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(jdkKey.getEncoded(), fromValues.getEncoded());
        DSAPublicKey fromEncoding = (DSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(jdkKey.getEncoded()));
        assertEquals(jdkKey.getY(), fromEncoding.getY());
        // A SUN 2048-bit key supplies a p larger than the factory takes, so building a public key
        // from its values must fail with InvalidKeySpecException.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
        generator.initialize(2048);
        jdkKey = (java.security.interfaces.DSAPublicKey) generator.generateKeyPair().getPublic();
        params = jdkKey.getParams();
        try {
            factory.generatePublic(new DSAPublicKeySpec(jdkKey.getY(), params.getP(), params.getQ(), params.getG()));
            fail("a public key of a 2048-bit p was made");
        } catch (InvalidKeySpecException expected) {
            // a p of more than 1024 bits is refused by KeyPairUtils.initDSA
        }
        try {
            factory.getKeySpec(fromEncoding, DSAPublicKeySpec.class);
            fail("getKeySpec found its empty spec class name");
        } catch (InvalidKeySpecException expected) {
            // DSAKeyFactory.java:202
        }
    }

    @Test
    public void dsaKeyFactoryMakesAHardwareKeyThatSigns() throws Exception {
        KeyPair pair = dsaPair();
        KeyFactory factory = KeyFactory.getInstance("DSA", PROVIDER);
        // Rebuilds the private key from the generated token and the SUN parameters, then signs it
        // against the original public key, which shows that the rebuilt key is the same key.
        PrivateKey key = factory.generatePrivate(new DSAPrivateHWKeySpec(
                ((DSAPrivateHWKey) pair.getPrivate()).getToken(), dsaParameters, (byte) 0));
        signAndVerify(new KeyPair(pair.getPublic(), key));
        try {
            // A label spec on the DSA factory is expected to end in a LinkageError rather than a
            // key.
            factory.generatePrivate(new KeyLabelKeySpec("ASYMMETRIC.TEST.DSA"));
            fail("a label key was read with empty fixed parameters");
        } catch (LinkageError expected) {
            // DSAKeyFactory.java:103 loads DSAParameterGenerator, whose fixed values are empty
        }
    }
}
