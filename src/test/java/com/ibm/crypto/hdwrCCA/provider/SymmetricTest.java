package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.Security;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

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
