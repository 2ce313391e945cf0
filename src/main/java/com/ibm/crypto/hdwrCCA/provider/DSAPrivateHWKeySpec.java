/*
 * Holds what is needed to refer to a DSA private key kept in cryptographic hardware: a label that
 * is copied on the way in and on the way out, the DSA domain parameters, and a DSAKeyHWAttributes
 * object built from an access byte. When a Debug instance exists, the constructor and each getter
 * write entry and exit trace records at level 16384. The trace and class names come from the two
 * static unmasking helpers.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

public class DSAPrivateHWKeySpec implements KeySpec {
    private byte[] label;
    private DSAKeyHWAttributes attributes = null;
    private DSAParameterSpec paramSpec = null;
    private static Debug debug;
    private static String className;
    private static final String[] strings = { unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")) };

    static {
        debug = Debug.getInstance(unmaskString(unmaskChars("")));
        className = unmaskString(unmaskChars(""));
    }


    public DSAPrivateHWKeySpec(byte[] label, DSAParameterSpec paramSpec,
                               byte access) {
        if (debug != null) { Object args[] = { label, paramSpec,
                                               new Byte(access) };
            debug.entry(16384L, className, strings[1], args); }
        // Cloning keeps later changes to the caller's array out of this spec. A null label throws
        // NullPointerException here, after the entry trace has been written.
        this.label = label.clone();
        if (access != 0)
            attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
        else
            attributes = new DSAKeyHWAttributes(access, (byte) 3);
        this.paramSpec = paramSpec;
        if (debug != null) debug.exit(16384L, className, strings[1]);
    }


    public byte[] getLabel() {
        byte[] result = (byte[]) label.clone();
        if (debug != null) { debug.entry(16384L, className, strings[3]);
            debug.exit(16384L, className, strings[3], result); }
        return result; }



    /**
     * Returns the stored attributes object itself, so every caller shares the same instance.
     */
    public DSAKeyHWAttributes getAttributes() {
        if (debug != null) { debug.entry(16384L, className, strings[2]);
            debug.exit(16384L, className, strings[2], attributes); }
        return attributes;
    }



    public DSAParameterSpec getDSAParamSpec() {
        if (debug != null) { debug.entry(16384L, className, strings[0]);
            debug.exit(16384L, className, strings[0], paramSpec); }
        return paramSpec;
    }


    /**
     * This is the first step before unmaskString. A one-character input is XORed with 0x1a (26),
     * so at position 0 that character ends up XORed with 26 and then with 61.
     */
    private static char[] unmaskChars(String s)
    {
        char[] chars = s.toCharArray();
        // a single-character string only has its first character masked here
        if(chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0x1a);

        return chars;
    }







    /**
     * XORs each character in place with a key chosen by index mod 5: remainders 0, 1, 2, 3 and 4
     * select 61, 117, 47, 69 and 26, so index 7 uses 47. Interning makes equal results share one
     * String.
     */
    private static String unmaskString(char chars[])
    {
        int i = 0;
        // every character is masked with a five-value rotating key
        for(int j = chars.length; i < j; i++)
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 26 : 69 : 47 : 117 : 61));

        return (new String(chars)).intern();
    }
}
