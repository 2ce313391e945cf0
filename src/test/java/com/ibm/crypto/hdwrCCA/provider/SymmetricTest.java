package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DES, DESede and AES ciphers, their key generators, key factories and parameters, through the provider.
 * Where an empty hidden entry stops a job, the test asserts the stop (see the README).
 */
public class SymmetricTest {

    private static final String PROVIDER = "IBMJCECCA";

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new IBMJCECCA());
        }
    }

    /**
     * The cipher's constructor makes the software DES engine, whose tables
     * are unpacked from empty strings (DesCipher.java:448, from 596).
     */
    private static void assertStopsInDesEngine(String transformation, String constructorStep) {
        try {
            Cipher.getInstance(transformation, PROVIDER);
            fail(transformation + " was handed out");
        } catch (Exception e) {
            assertTrue(e instanceof NoSuchAlgorithmException);
            Throwable cause = e;
            while (cause != null && !(cause instanceof LinkageError)) {
                cause = cause.getCause();
            }
            assertTrue(cause instanceof ExceptionInInitializerError || cause instanceof NoClassDefFoundError);
            assertEquals(constructorStep, cause.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void desCipherStopsInItsEmptyEngineTables() throws Exception {
        SecretKey key = KeyGenerator.getInstance("DES", PROVIDER).generateKey();
        assertEquals(8, key.getEncoded().length);
        assertStopsInDesEngine("DES", "initModeState");
    }

    @Test
    public void desedeCipherStopsInItsEmptyEngineTables() throws Exception {
        SecretKey key = KeyGenerator.getInstance("DESede", PROVIDER).generateKey();
        assertEquals(24, key.getEncoded().length);
        assertStopsInDesEngine("TripleDES", "initState");
    }

    @Test
    public void desCbcNoPaddingCipherStopsInItsEmptyEngineTables() {
        assertStopsInDesEngine("DES/CBC/NoPadding", "initModeState");
    }

    @Test
    public void aesCipherStopsAtItsEmptyCharsetName() throws Exception {
        SecretKey key = KeyGenerator.getInstance("AES", PROVIDER).generateKey();
        Cipher cipher = Cipher.getInstance("AES", PROVIDER);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) null);
            fail("null key accepted");
        } catch (InvalidKeyException expected) {
        }
        try {
            // JCEHdwrUtils.java:210: the rule array's getBytes(<empty charset>)
            cipher.init(Cipher.ENCRYPT_MODE, key);
            fail("key token built");
        } catch (RuntimeException expected) {
            assertEquals("buildKeyToken", expected.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void aesCipherModeNamesStopAtTheirEmptyNames() {
        // AESCipher.java:138: no mode name equals the empty names
        try {
            Cipher.getInstance("AES/CBC/NoPadding", PROVIDER);
            fail("CBC mode set");
        } catch (Exception expected) {
            assertTrue(expected instanceof NoSuchAlgorithmException);
        }
    }

    private static void checkKeyGenerator(String algorithm, int keySize, int keyBytes) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
        generator.init(keySize);
        byte[] key = generator.generateKey().getEncoded();
        assertEquals(keyBytes, key.length);
        if (!algorithm.equals("AES")) {
            for (int i = 0; i < key.length; i += 8) {
                assertTrue(javax.crypto.spec.DESKeySpec.isParityAdjusted(key, i));
            }
        }
        try {
            generator.init(keySize + 1);
            fail("key size " + (keySize + 1) + " accepted");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void desKeyGeneratorMakesKeys() throws Exception {
        checkKeyGenerator("DES", 56, 8);
    }

    @Test
    public void desedeKeyGeneratorMakesKeys() throws Exception {
        checkKeyGenerator("DESede", 112, 24);
    }

    @Test
    public void aesKeyGeneratorMakesKeys() throws Exception {
        checkKeyGenerator("AES", 192, 24);
    }

    /** A hardware key: generateKey stops at the keywords' getBytes(<empty charset>). */
    private static void checkHardwareKeyGenerator(String algorithm, int keySize, String keywordsStep) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, PROVIDER);
        CCAAlgorithmParameterSpec spec = new CCAAlgorithmParameterSpec(keySize, (byte) 1);
        try {
            generator.init(spec, new SecureRandom());
            fail("random accepted for a hardware key");
        } catch (InvalidAlgorithmParameterException expected) {
        }
        generator.init(spec, null);
        try {
            generator.generateKey();
            fail("hardware key made");
        } catch (RuntimeException expected) {
            assertEquals(keywordsStep, expected.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void desKeyGeneratorStopsHardwareKeysAtItsEmptyCharsetName() throws Exception {
        // DESKeyGenerator.java:335
        checkHardwareKeyGenerator("DES", 56, "generateCcaKeyBytes");
    }

    @Test
    public void desedeKeyGeneratorStopsHardwareKeysAtItsEmptyCharsetName() throws Exception {
        // DESedeKeyGenerator.java:295
        checkHardwareKeyGenerator("DESede", 168, "generateKeyMaterial");
    }

    @Test
    public void aesKeyGeneratorStopsHardwareKeysAtItsEmptyCharsetName() throws Exception {
        // AESKeyGenerator.java:252
        checkHardwareKeyGenerator("AES", 192, "buildKeyMaterial");
    }

    /**
     * generateSecret runs; a label is taken for raw key bytes (its empty type
     * name equals the raw one) and gives no key; getKeySpec stops at
     * Class.forName(<empty>).
     */
    private static void checkKeyFactory(String algorithm, byte[] raw) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, PROVIDER);
        SecretKey key = factory.generateSecret(new SecretKeySpec(raw, algorithm));
        assertArrayEquals(raw, key.getEncoded());
        assertNull(factory.generateSecret(new KeyLabelKeySpec("MY.KEY.LABEL")));
        try {
            factory.generateSecret(new PBEKeySpec("password".toCharArray()));
            fail("PBE key spec accepted");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            factory.getKeySpec(key, SecretKeySpec.class);
            fail("key spec handed out");
        } catch (InvalidKeySpecException expected) {
            assertTrue(expected.getStackTrace()[0].getMethodName().equals("engineGetKeySpec"));
        }
    }

    /** Distinct key bytes, each with odd parity. */
    private static byte[] parityAdjusted(int length) {
        byte[] key = new byte[length];
        for (int i = 0; i < length; i++) {
            int high = (i * 0x26) & 0xFE;
            key[i] = (byte) (high | (Integer.bitCount(high) + 1) % 2);
        }
        return key;
    }

    @Test
    public void desKeyFactoryMakesKeysUpToItsEmptyKeySpecName() throws Exception {
        // DESKeyFactory.java:145
        checkKeyFactory("DES", parityAdjusted(8));
    }

    @Test
    public void desedeKeyFactoryMakesKeysUpToItsEmptyKeySpecName() throws Exception {
        // DESedeKeyFactory.java:88
        checkKeyFactory("DESede", parityAdjusted(24));
    }

    @Test
    public void aesKeyFactoryMakesKeysUpToItsEmptyKeySpecName() throws Exception {
        // AESKeyFactory.java:163
        checkKeyFactory("AES", new byte[32]);
    }

    private static byte[] iv(int length) {
        byte[] iv = new byte[length];
        for (int i = 0; i < length; i++) {
            iv[i] = (byte) (i * 17 + 1);
        }
        return iv;
    }

    /**
     * The parameters made from an IV give its DER OCTET STRING, parameters made from that
     * encoding give it back, and getParameterSpec stops at Class.forName(<empty>).
     */
    private static void checkIvParameters(String algorithm, String alias, int blockSize) throws Exception {
        byte[] iv = iv(blockSize);
        AlgorithmParameters fromSpec = AlgorithmParameters.getInstance(algorithm, PROVIDER);
        fromSpec.init(new IvParameterSpec(iv));
        byte[] expected = new byte[2 + blockSize];
        expected[0] = 0x04;
        expected[1] = (byte) blockSize;
        System.arraycopy(iv, 0, expected, 2, blockSize);
        assertArrayEquals(expected, fromSpec.getEncoded());

        AlgorithmParameters fromEncoding = AlgorithmParameters.getInstance(alias, PROVIDER);
        fromEncoding.init(expected);
        assertArrayEquals(expected, fromEncoding.getEncoded());
        try {
            fromEncoding.getParameterSpec(IvParameterSpec.class);
            fail("getParameterSpec passed its empty spec class name");
        } catch (InvalidParameterSpecException expectedStop) {
        }
    }

    @Test
    public void aesParametersEncodeTheIvAndStopAtGetParameterSpec() throws Exception {
        // AESParameters.java:109: Class.forName(<empty>)
        checkIvParameters("AES", "AES", 16);
    }

    @Test
    public void desParametersEncodeTheIvAndStopAtGetParameterSpec() throws Exception {
        // DESParameters.java:167: Class.forName(<empty>)
        checkIvParameters("DES", "DES", 8);
    }

    @Test
    public void desedeParametersEncodeTheIvAndStopAtGetParameterSpec() throws Exception {
        // DESedeParameters.java:118: Class.forName(<empty>)
        checkIvParameters("DESede", "TripleDES", 8);
    }

    @Test
    public void ivParametersRejectWrongLengthsAndTrailingBytes() throws Exception {
        String[] algorithms = { "AES", "DES", "DESede" };
        int[] blockSizes = { 16, 8, 8 };
        for (int i = 0; i < algorithms.length; i++) {
            int wrong = blockSizes[i] - 1;
            try {
                AlgorithmParameters.getInstance(algorithms[i], PROVIDER).init(new IvParameterSpec(iv(wrong)));
                fail(algorithms[i] + " took an IV of " + wrong + " bytes");
            } catch (InvalidParameterSpecException expected) {
            }
            byte[] shortIv = Arrays.copyOf(new byte[] { 0x04, (byte) wrong }, 2 + wrong);
            byte[] trailing = Arrays.copyOf(new byte[] { 0x04, (byte) blockSizes[i] }, 2 + blockSizes[i] + 2);
            trailing[2 + blockSizes[i]] = 0x05; // a NULL after the IV
            for (byte[] encoding : new byte[][] { shortIv, trailing }) {
                try {
                    AlgorithmParameters.getInstance(algorithms[i], PROVIDER).init(encoding);
                    fail(algorithms[i] + " took a bad encoding");
                } catch (IOException expected) {
                }
            }
        }
    }
}
