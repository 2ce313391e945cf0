package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

/**
 * The label under which a key is kept by the coprocessor (a CKDS or PKDS
 * record). The key factories build a key that refers to that record.
 */
public class KeyLabelKeySpec implements KeySpec {

    private final String label;

    /**
     * @param label the label of the stored key
     */
    public KeyLabelKeySpec(String label) {
        if (label == null) {
            throw new NullPointerException("label");
        }
        this.label = label;
    }

    /**
     * @return the label's bytes
     */
    public byte[] getLabelBytes() {
        return label.getBytes(StandardCharsets.ISO_8859_1);
    }
}
