/*
 * Checks the provider's DES, DESede and AES parts through the JCA: IV parameter encodings,
 * software key generators, key factories and ciphers. Results worked out in software, such as DER
 * bytes, key lengths and DES parity, are compared exactly, while each job that stops is asserted
 * by its exception type, so a change in where it stops fails a test. The arrays ALGORITHMS,
 * KEY_SIZES and KEY_LENGTHS are read by one index in several tests, so their entries must stay
 * aligned. The tests share only the provider registered once in setup.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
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
     * Fills each byte with i * 17 + 1, giving 1, 18, 35 and so on, so no IV is all zero; the byte
     * cast wraps past 127, e.g. i = 8 gives 137, stored as -119.
     */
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
        // The expected DER is tag 0x04, one length byte equal to the block size, then the IV; one
        // length byte is enough because 8 and 16 are below 128, so AES gives 18 bytes.
        byte[] expected = new byte[2 + blockSize];
        expected[0] = 0x04;
        expected[1] = (byte) blockSize;
        System.arraycopy(iv, 0, expected, 2, blockSize);
        assertArrayEquals(expected, fromSpec.getEncoded());

        // The second instance is looked up under alias, so DESede is also reached by the name
        // TripleDES.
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
            // One byte short of the block: 15 for AES, 7 for DES and DESede.
            int wrong = blockSizes[i] - 1;
            try {
                AlgorithmParameters.getInstance(algorithms[i], PROVIDER).init(new IvParameterSpec(iv(wrong)));
                fail(algorithms[i] + " took an IV of " + wrong + " bytes");
            } catch (InvalidParameterSpecException expected) {
            }
            // copyOf pads with zeros, so shortIv is a well-formed OCTET STRING holding only wrong
            // bytes, e.g. 0x04, 0x07 and seven zeros for DES.
            byte[] shortIv = Arrays.copyOf(new byte[] { 0x04, (byte) wrong }, 2 + wrong);
            // A full OCTET STRING followed by two more bytes, 2 + 16 + 2 = 20 in all for AES; the
            // last byte stays zero from copyOf and forms the NULL with the 0x05 below.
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

    /**
     * Read in step by index: DES asks for 56 bits and gets 8 bytes, as each byte also holds a
     * parity bit; DESede asks for 168 and gets 24; AES asks for 128 and gets 16.
     */
    private static final String[] ALGORITHMS = { "DES", "DESede", "AES" };
    private static final int[] KEY_SIZES = { 56, 168, 128 };
    private static final int[] KEY_LENGTHS = { 8, 24, 16 };

    @Test
    public void keyGeneratorsMakeSoftwareKeys() throws Exception {
        for (int i = 0; i < ALGORITHMS.length; i++) {
            KeyGenerator generator = KeyGenerator.getInstance(ALGORITHMS[i], PROVIDER);
            generator.init(KEY_SIZES[i]);
            SecretKey key = generator.generateKey();
            assertEquals(KEY_LENGTHS[i], key.getEncoded().length);
            if (!ALGORITHMS[i].equals("AES")) {
                // Stepping by 8 checks each 8-byte DES key inside the key: once for DES, three
                // times for DESede.
                for (int j = 0; j < KEY_LENGTHS[i]; j += 8) { // odd parity in each DES key
                    assertTrue(ALGORITHMS[i], DESKeySpec.isParityAdjusted(key.getEncoded(), j));
                }
            }
            // Two keys in a row must differ, which shows each call draws fresh random bytes.
            assertFalse(Arrays.equals(key.getEncoded(), generator.generateKey().getEncoded()));
            try {
                // 100 bits is a size none of the three takes, so init refuses it with
                // InvalidParameterException.
                generator.init(100);
                fail(ALGORITHMS[i] + " took a key size of 100");
            } catch (InvalidParameterException expected) {
            }
        }
    }

    @Test
    public void keyGeneratorsStopBeforeTheHardwareAtTheEmptyCharset() throws Exception {
        for (int i = 0; i < ALGORITHMS.length; i++) {
            KeyGenerator generator = KeyGenerator.getInstance(ALGORITHMS[i], PROVIDER);
            CCAAlgorithmParameterSpec protectedKey = new CCAAlgorithmParameterSpec(KEY_SIZES[i], (byte) 1);
            try {
                generator.init(protectedKey); // a random source with a hardware key is refused
                fail(ALGORITHMS[i] + " took a random source for a hardware key");
            } catch (InvalidAlgorithmParameterException expected) {
            }
            // With a null random source the same spec is taken, so generateKey runs and reaches
            // its stop.
            generator.init(protectedKey, null);
            try {
                generator.generateKey();
                fail(ALGORITHMS[i] + " passed its empty charset name");
            } catch (RuntimeException expected) {
                // getBytes(<empty>) before CSNBKGNJ: DESKeyGenerator.java:335-351,
                // DESedeKeyGenerator.java:295-308, AESKeyGenerator.java:252-268
            }
        }
    }

    @Test
    public void keyFactoriesMakeKeysAndStopAtGetKeySpec() throws Exception {
        for (int i = 0; i < ALGORITHMS.length; i++) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHMS[i], PROVIDER);
            byte[] raw = new byte[KEY_LENGTHS[i]];
            for (int j = 0; j < raw.length; j++) {
                int b = 2 * j + 1; // odd parity with the low bit set: no DES parity adjustment changes it
                // For j = 1, b = 3 has two set bits, so 0x80 is added to give 0x83 with three; for
                // j = 0, b = 1 already has one and is kept; b stays at most 47, so the xor always
                // sets the top bit.
                raw[j] = (byte) (Integer.bitCount(b) % 2 == 0 ? b ^ 0x80 : b);
            }
            SecretKey key = factory.generateSecret(new SecretKeySpec(raw, ALGORITHMS[i]));
            // The factory gives back exactly the bytes it was given, which for DES and DESede
            // holds because they already have odd parity.
            assertArrayEquals(raw, key.getEncoded());
            try {
                // A PBE spec is not a key spec these factories take, so generateSecret refuses it.
                factory.generateSecret(new PBEKeySpec("password".toCharArray()));
                fail(ALGORITHMS[i] + " took a PBE key spec");
            } catch (InvalidKeySpecException expected) {
            }
            try {
                factory.generateSecret(new KeyLabelKeySpec("MY.KEY.LABEL"));
                fail(ALGORITHMS[i] + " made a key of a label's bytes");
            } catch (InvalidKeySpecException expected) {
                // a label taken for raw key bytes (see the README): its length check fails
            }
            try {
                factory.getKeySpec(key, SecretKeySpec.class);
                fail(ALGORITHMS[i] + " passed its empty spec class name");
            } catch (InvalidKeySpecException expected) {
                // Class.forName(<empty>): DESKeyFactory.java:202, DESedeKeyFactory.java:117, AESKeyFactory.java:201
            }
        }
    }

    @Test
    public void desCiphersStopWhenTheSoftwareDesLoads() {
        // DES/CBC/NoPadding is included so a full transformation, not only a bare name, is checked
        // to reach the same class load.
        for (String name : new String[] { "DES", "DESede", "TripleDES", "DES/CBC/NoPadding" }) {
            try {
                Cipher.getInstance(name, PROVIDER);
                fail(name + " was handed out");
            } catch (Exception e) {
                // DesCipher.java:448: its tables are unpacked from empty strings when the class loads
                assertTrue(name, e instanceof NoSuchAlgorithmException);
                // Walks the cause chain to its first LinkageError: the first load gives
                // ExceptionInInitializerError and later loads of the same class give
                // NoClassDefFoundError, so both are accepted whatever order the tests run in.
                Throwable cause = e;
                while (cause != null && !(cause instanceof LinkageError)) {
                    cause = cause.getCause();
                }
                assertTrue(name, cause instanceof ExceptionInInitializerError || cause instanceof NoClassDefFoundError);
                assertNotNull(name, Security.getProvider(PROVIDER).getService("Cipher", name));
            }
        }
    }

    @Test
    public void aesCipherStopsAtTheKeyChecks() throws Exception {
        try {
            Cipher.getInstance("AES/CBC/NoPadding", PROVIDER);
            fail("AES took a mode name");
        } catch (NoSuchAlgorithmException expected) {
            // AESCipher.java:138: no mode name equals the empty ones
        }
        // The bare name AES is handed out, unlike the DES ciphers, so the stops below come at
        // init.
        Cipher aes = Cipher.getInstance("AES", PROVIDER);
        try {
            // The cast picks the init overload that takes a Key; a bare null would be ambiguous
            // with the one that takes a Certificate.
            aes.init(Cipher.ENCRYPT_MODE, (SecretKey) null);
            fail("AES took a null key");
        } catch (InvalidKeyException expected) {
        }
        try {
            // iv(16) serves here only as 16 non-zero bytes for a raw AES key.
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(iv(16), "AES"));
            fail("AES took a key against its empty algorithm name");
        } catch (InvalidKeyException expected) {
            // KeyState.java:40: "AES" compared with an empty entry
        }
        try {
            // A key from the provider's own generator gets past the check that refused the
            // SecretKeySpec above, so init goes on as far as the stop noted below.
            aes.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES", PROVIDER).generateKey());
            fail("AES passed its empty charset name");
        } catch (RuntimeException expected) {
            // JCEHdwrUtils.java:210: getBytes(<empty>) for CSNBCKMJ's rule array, thrown on at :215
        }
    }
}
