/*
 * Drives the provider's PBE and PBM key factories, parameters and Macs, its HMAC key generators,
 * its digests, SecureRandom and its PBE ciphers through the standard JCA factories. Each test
 * either compares a result the provider works out in software, such as key bytes or a DER
 * encoding, or asserts the exact exception type at which a job stops, so a change in where or how
 * a job stops makes a test fail. The tests share no state beyond the provider registered once in
 * setup, so they can run in any order.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

/**
 * PBE, PBM, Macs, digests, SecureRandom and the PBE/PBM parameters, through the provider.
 * Where an empty hidden entry stops a job, the test asserts the stop (see the README).
 */
public class PbeMacDigestTest {

    /**
     * This name is used both to look the provider up in setup and to select it in every
     * getInstance call, so it has to equal the name the IBMJCECCA object registers under.
     */
    private static final String PROVIDER = "IBMJCECCA";

    /**
     * Runs once before the tests of the class; the null check skips building and adding a second
     * provider object when another test class in the same JVM has already registered one.
     */
    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new IBMJCECCA());
        }
    }

    /** The Mac's constructor stops at its digest lookup; returns the cause. */
    private static Throwable macStop(String algorithm) {
        try {
            // On success fail would run next; on failure the catch below gets the wrapped
            // exception.
            Mac.getInstance(algorithm, PROVIDER);
            // fail throws AssertionError, which is an Error and not an Exception, so it passes the
            // catch below and fails the test instead of returning a cause.
            fail(algorithm + " was handed out");
        } catch (Exception e) {
            // The JCA reports an exception from an implementation's constructor as
            // NoSuchAlgorithmException with the original as its cause; that cause is what the
            // three HMAC tests tell apart.
            assertTrue(e instanceof NoSuchAlgorithmException);
            return e.getCause();
        }
        // Never reached, since the try always throws past the catch or returns from it; the
        // compiler still needs a return here.
        return null;
    }

    /**
     * MessageDigest.getInstance throws IllegalArgumentException for an empty provider name, so
     * this cause type places the stop at the provider argument.
     */
    @Test
    public void hmacMD2StopsAtItsEmptyDigestProvider() {
        // HmacMD2.java:61: MessageDigest.getInstance(<empty>, <empty>)
        assertTrue(macStop("HmacMD2") instanceof IllegalArgumentException);
    }

    @Test
    public void hmacMD5StopsAtItsEmptyDigestProvider() {
        // HmacMD5.java:59: MessageDigest.getInstance(<empty>, <empty>)
        assertTrue(macStop("HmacMD5") instanceof IllegalArgumentException);
    }

    /**
     * A NoSuchAlgorithmException cause, not IllegalArgumentException, shows the stop comes from
     * the digest name lookup and not from the provider argument.
     */
    @Test
    public void hmacSHA1StopsAtItsEmptyDigestName() {
        // HmacSHA1.java:14 hands an empty digest name to HmacCore
        assertTrue(macStop("HmacSHA1") instanceof NoSuchAlgorithmException);
    }

    /**
     * Checks one generator in order: the default key length before any init, then that init(157)
     * gives 20 bytes, 157 bits rounded up to whole bytes as (157 + 7) / 8 = 20, then that an
     * unrelated parameter spec is refused.
     */
    private static void checkHmacKeyGenerator(String algorithm, int defaultBytes) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
        // Without init the generator falls back on its own default length, which the caller passes
        // in per algorithm: 16 bytes for HmacMD2, 64 for HmacSHA1.
        assertEquals(defaultBytes, generator.generateKey().getEncoded().length);
        generator.init(157);
        assertEquals(20, generator.generateKey().getEncoded().length);
        try {
            // An RSA key generation spec is of a type no HMAC generator takes, so init refuses it
            // with InvalidAlgorithmParameterException.
            generator.init(new RSAKeyGenParameterSpec(512, RSAKeyGenParameterSpec.F4));
            fail("parameters accepted");
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }

    @Test
    public void hmacMD2KeyGeneratorMakesKeys() throws Exception {
        checkHmacKeyGenerator("HmacMD2", 16);
    }

    @Test
    public void hmacSHA1KeyGeneratorMakesKeys() throws Exception {
        checkHmacKeyGenerator("HmacSHA1", 64);
    }

    @Test
    public void pbeKeyFactoryMakesPasswordKeys() throws Exception {
        // The PBE factory keeps the password characters as the key bytes: "pass word" encodes as
        // its nine ASCII bytes, space included.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE", PROVIDER);
        SecretKey key = factory.generateSecret(new PBEKeySpec("pass word".toCharArray()));
        assertArrayEquals("pass word".getBytes("US-ASCII"), key.getEncoded());
        // translateKey hands back the very same object for a key this factory made, so assertSame
        // and not equals is checked.
        assertSame(key, factory.translateKey(key));
        // A PKCS5DerivedKeySpec is also taken as a password spec, and the key encodes only its
        // password "pw", not the salt, count, length or digest name.
        SecretKey derived = factory.generateSecret(
                new PKCS5DerivedKeySpec("pw".toCharArray(), new byte[8], 1, 8, "MD5"));
        assertArrayEquals("pw".getBytes("US-ASCII"), derived.getEncoded());
        try {
            // The tab is refused though it is ASCII, so the factory checks for printable
            // characters and not only for a character range.
            factory.generateSecret(new PBEKeySpec("tab\t".toCharArray()));
            fail("unprintable password accepted");
        } catch (InvalidKeySpecException expected) {
        }
    }

    @Test
    public void pbeKeyFactoryStopsAtItsEmptyNames() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE", PROVIDER);
        SecretKey key = factory.generateSecret(new PBEKeySpec("secret".toCharArray()));
        try {
            // PBEKeyFactory.java:83: Class.forName(<empty>)
            factory.getKeySpec(key, PBEKeySpec.class);
            fail("key spec handed out");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            // PBEKeyFactory.java:114: a RAW key against the empty format name
            factory.translateKey(new SecretKeySpec(key.getEncoded(), "PBE"));
            fail("foreign key translated");
        } catch (InvalidKeyException expected) {
        }
        try {
            // PBEKey.java:206: new String(bytes, <empty charset>)
            factory.generateSecret(new SecretKeySpec(key.getEncoded(), "PBE"));
            fail("secret key spec read");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void pkcs5DerivedKeyFactoryStopsAtItsEmptyFunctionNames() throws Exception {
        // getInstance succeeds here; the stops come later, in generateSecret and getKeySpec.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5DerivedKey", PROVIDER);
        try {
            // PKCS5DerivedKey.java:62: no function matches an empty name, so no key (:71)
            factory.generateSecret(new PKCS5DerivedKeySpec("pw".toCharArray(), new byte[8], 10, 8, "MD5"));
            fail("key derived");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            // PKCS5DerivedKeyFactory.java:44-47: the format is checked against an empty name
            factory.getKeySpec(new SecretKeySpec(new byte[8], "MD5"), PKCS5DerivedKeySpec.class);
            fail("key spec handed out");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            // A 4-byte salt is refused by the spec constructor itself, before any factory sees it,
            // while the 8-byte salts above are taken.
            new PKCS5DerivedKeySpec("pw".toCharArray(), new byte[4], 10, 8, "MD5");
            fail("short salt accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pbeParametersEncodeSaltAndCountAndStopAtGetParameterSpec() throws Exception {
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
        AlgorithmParameters fromSpec = AlgorithmParameters.getInstance("PBE", PROVIDER);
        fromSpec.init(new PBEParameterSpec(salt, 1000));
        // SEQUENCE { OCTET STRING salt, INTEGER 1000 }
        byte[] expected = { 0x30, 0x0e, 0x04, 0x08, 1, 2, 3, 4, 5, 6, 7, 8, 0x02, 0x02, 0x03, (byte) 0xe8 };
        assertArrayEquals(expected, fromSpec.getEncoded());
        // The JDK's own PBEWithMD5AndDES parameters from the default providers are a second
        // reference for the same salt and count, so both encodings must match byte for byte.
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBEWithMD5AndDES");
        jdk.init(new PBEParameterSpec(salt, 1000));
        assertArrayEquals(jdk.getEncoded(), fromSpec.getEncoded());

        AlgorithmParameters fromEncoding = AlgorithmParameters.getInstance("PBE", PROVIDER);
        // Initialising from the encoding and encoding again must give the same bytes, which checks
        // that salt and count survive the round trip.
        fromEncoding.init(expected);
        assertArrayEquals(expected, fromEncoding.getEncoded());
        try {
            // PBEParameters.java:116: Class.forName(<empty>)
            fromEncoding.getParameterSpec(PBEParameterSpec.class);
            fail("getParameterSpec passed its empty spec class name");
        } catch (InvalidParameterSpecException expectedStop) {
        }
        try {
            // An IvParameterSpec carries no salt or count, so init refuses it as the wrong spec
            // type.
            AlgorithmParameters.getInstance("PBE", PROVIDER).init(new IvParameterSpec(new byte[8]));
            fail("IV taken for PBE parameters");
        } catch (InvalidParameterSpecException expectedMistake) {
        }
    }

    /** SHA-1 and HMAC-SHA1 (1.3.6.1.5.5.8.1.2), the functions of RFC 4211. */
    private static PBMParameterSpec pbmSpec(byte[] salt, int iterations) throws Exception {
        // The HMAC identifier is parsed from its DER bytes, NULL parameters included, while SHA-1
        // is looked up by name; both go into the spec beside the salt and the iteration count.
        AlgorithmId mac = AlgorithmId.parse(new DerValue(new byte[] {0x30, 0x0c, 0x06, 0x08,
                0x2b, 0x06, 0x01, 0x05, 0x05, 0x08, 0x01, 0x02, 0x05, 0x00}));
        return new PBMParameterSpec(salt, AlgorithmId.getAlgorithmId("SHA-1"), iterations, mac);
    }

    @Test
    public void pbmParametersReadTheirEncodingAndStopAtTheEmptyOwfName() throws Exception {
        // SEQUENCE { OCTET STRING salt, AlgorithmIdentifier SHA-1, INTEGER 1000, AlgorithmIdentifier HMAC-SHA1 }
        byte[] encoding = { 0x30, 0x23, 0x04, 0x04, 1, 2, 3, 4,
            0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00,
            0x02, 0x02, 0x03, (byte) 0xe8,
            0x30, 0x0c, 0x06, 0x08, 0x2b, 0x06, 0x01, 0x05, 0x05, 0x08, 0x01, 0x02, 0x05, 0x00 };
        try {
            // PBMParameters.java:138: the one-way function's name against <empty>, once all is read
            AlgorithmParameters.getInstance("PBM", PROVIDER).init(encoding);
            fail("PBM parameters passed their empty OWF name");
        } catch (IOException expected) {
            // init(byte[]) declares only IOException, so the test checks that the message names
            // the spec exception carried inside it.
            assertTrue(expected.getMessage().contains(InvalidParameterSpecException.class.getName()));
        }
        try {
            // the same check, from a spec
            AlgorithmParameters.getInstance("PBM", PROVIDER).init(pbmSpec(new byte[16], 1000));
            fail("parameters taken");
        } catch (InvalidParameterSpecException expected) {
            // The message is the one-way function's name, which tells this refusal apart from the
            // empty salt case below.
            assertEquals("SHA-1", expected.getMessage());
        }
        try {
            AlgorithmParameters.getInstance("PBM", PROVIDER).init(pbmSpec(new byte[0], 1000));
            fail("empty salt taken");
        } catch (InvalidParameterSpecException expected) {
            // An empty salt gives an empty message instead of SHA-1, so the two refusals can be
            // told apart.
            assertEquals("", expected.getMessage());
        }
    }

    @Test
    public void pbmMacStopsAtItsEmptyOwfName() throws Exception {
        // The PBM Mac is handed out, unlike the HMACs above; its stops come only at init.
        Mac mac = Mac.getInstance("PBM", PROVIDER);
        // The password bytes are wrapped as a raw key with the algorithm name PBM.
        SecretKey password = new SecretKeySpec("password".getBytes("US-ASCII"), "PBM");
        try {
            // PBM.java:178: the one-way function's name against empty names
            mac.init(password, pbmSpec(new byte[16], 1000));
            fail("Mac initialised");
        } catch (InvalidAlgorithmParameterException expected) {
            assertEquals("SHA-1", expected.getMessage());
        }
        try {
            mac.init(password, pbmSpec(new byte[16], 0));
            fail("no iterations taken");
        } catch (InvalidAlgorithmParameterException expected) {
            // Zero iterations gives an empty message rather than SHA-1, a refusal apart from the
            // one-way function check.
            assertEquals("", expected.getMessage());
        }
    }

    @Test
    public void md5StopsAtItsEmptyRuleArrayCharset() throws Exception {
        // getInstance and getDigestLength succeed; only hashing reaches the stop.
        MessageDigest md5 = MessageDigest.getInstance("MD5", PROVIDER);
        assertEquals(16, md5.getDigestLength());
        try {
            // Three bytes are enough here, because digest finishes the hash at once instead of
            // waiting for a full buffer as update does below.
            md5.digest("abc".getBytes());
            fail("MD5 passed its empty charset name");
        } catch (RuntimeException expected) {
            // MD5.java:360: rule_id.getBytes(<empty>), thrown on at :365
        }
    }

    @Test
    public void shaDigestsStopAtTheirEmptyRuleArrayCharset() throws Exception {
        // Names and lengths are read in step by index: the three SHA-1 names give 20 bytes,
        // SHA-256 gives 32 and SHA-384 gives 48.
        String[] names = { "SHA-1", "SHA", "SHA1", "SHA-256", "SHA-384" };
        int[] lengths = { 20, 20, 20, 32, 48 };
        for (int i = 0; i < names.length; i++) {
            MessageDigest sha = MessageDigest.getInstance(names[i], PROVIDER);
            assertEquals(lengths[i], sha.getDigestLength());
            try {
                sha.update(new byte[3000]); // fills the 2048-byte buffer: the first hardware call
                fail(names[i] + " passed its empty charset name");
            } catch (RuntimeException expected) {
                // HardwareDigest.java:378: getBytes(<empty>), thrown on at :392
            }
        }
    }

    @Test
    public void secureRandomStopsInCryptoCapabilities() throws Exception {
        try {
            // The fully qualified name is used because SecureRandom is not imported; the JCA wraps
            // the constructor's failure, so its cause is checked.
            java.security.SecureRandom.getInstance("SecureRandom", PROVIDER);
            fail("SecureRandom was handed out");
        } catch (NoSuchAlgorithmException e) {
            // CryptoCapabilities.java:143: System.getProperty(<empty>, <empty>)
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void pbeCiphersStopWhenTheSoftwareDesLoads() {
        // Nine names, DES and triple-DES with MD2, MD5 or SHA-1 password digests, are expected to
        // fail the same way when the cipher class loads.
        String[] names = { "PBEWithMD2AndDES", "PBEWithMD5AndDES", "PBEWithSHA1AndDES", "PBEWithMD2AndTripleDES",
                "PBEWithMD5AndTripleDES", "PBEWithSHA1AndTripleDES", "PBEWithSHAAnd2KeyTripleDES",
                "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHA1AndDESede" };
        for (String name : names) {
            try {
                Cipher.getInstance(name, PROVIDER);
                fail(name + " was handed out");
            } catch (Exception e) {
                // DesCipher.java:448: its tables are unpacked from empty strings when the class loads
                assertTrue(name, e instanceof NoSuchAlgorithmException);
                // The service is still listed, so the failure comes from building the
                // implementation and not from an unregistered name.
                assertNotNull(name, Security.getProvider(PROVIDER).getService("Cipher", name));
            }
        }
    }
}
