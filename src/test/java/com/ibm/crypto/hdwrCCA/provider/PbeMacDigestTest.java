package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PBE, PBM, Macs, digests, SecureRandom and the PBE/PBM parameters, through the provider.
 * Where an empty hidden entry stops a job, the test asserts the stop (see the README).
 */
public class PbeMacDigestTest {

    private static final String PROVIDER = "IBMJCECCA";

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new IBMJCECCA());
        }
    }

    /** The Mac's constructor stops at its digest lookup; returns the cause. */
    private static Throwable macStop(String algorithm) {
        try {
            Mac.getInstance(algorithm, PROVIDER);
            fail(algorithm + " was handed out");
        } catch (Exception e) {
            assertTrue(e instanceof NoSuchAlgorithmException);
            return e.getCause();
        }
        return null;
    }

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

    @Test
    public void hmacSHA1StopsAtItsEmptyDigestName() {
        // HmacSHA1.java:14 hands an empty digest name to HmacCore
        assertTrue(macStop("HmacSHA1") instanceof NoSuchAlgorithmException);
    }

    private static void checkHmacKeyGenerator(String algorithm, int defaultBytes) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
        assertEquals(defaultBytes, generator.generateKey().getEncoded().length);
        generator.init(157);
        assertEquals(20, generator.generateKey().getEncoded().length);
        try {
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
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE", PROVIDER);
        SecretKey key = factory.generateSecret(new PBEKeySpec("pass word".toCharArray()));
        assertArrayEquals("pass word".getBytes("US-ASCII"), key.getEncoded());
        assertSame(key, factory.translateKey(key));
        SecretKey derived = factory.generateSecret(
                new PKCS5DerivedKeySpec("pw".toCharArray(), new byte[8], 1, 8, "MD5"));
        assertArrayEquals("pw".getBytes("US-ASCII"), derived.getEncoded());
        try {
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
}
