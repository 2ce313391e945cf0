package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Makes the labels of the key records that the provider creates itself.
 */
final class LabelUtils {

    private static final SecureRandom random = new SecureRandom();

    private LabelUtils() {
    }

    /**
     * Generates a new key label: segments of at most 8 characters, each
     * beginning with a letter, joined by periods; the time and two random
     * numbers in upper-case hexadecimal make it unique.
     *
     * @return the label's bytes
     */
    static byte[] generateLabel() {
        String label = String.format("KEY.T%07X.R%07X.R%07X",
            System.currentTimeMillis() & 0xFFFFFFFL,
            random.nextInt() & 0xFFFFFFF, random.nextInt() & 0xFFFFFFF);
        return label.getBytes(StandardCharsets.ISO_8859_1);
    }
}
