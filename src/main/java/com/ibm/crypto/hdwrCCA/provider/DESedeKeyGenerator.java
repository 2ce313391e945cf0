/*
 * Produces triple-DES secret keys either from a Java SecureRandom or from a 64-byte key block
 * returned by a native HIKM call. One of the three engineInit overloads sets hardwareMode,
 * useLabel, label and keySize, and engineGenerateKey later reads those fields to pick the software
 * path, the hardware path, or the hardware path followed by label-based wrapping through
 * SymmetricKeyUtils. The instance is stateful, so settings from the last init call stay in force
 * for every later generateKey until another init replaces them. All messages and trace names come
 * from a table decoded once when the class loads, and every trace call is guarded because traceOut
 * may be null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Key generator for DESede keys, either in software or on CCA hardware.
 */
public final class DESedeKeyGenerator extends KeyGeneratorSpi {
    /* Random instance          */
    private java.security.SecureRandom random;
    /**
     * Key length in bits, always either 112 or 168; 168 is used until an init call accepts 112.
     */
    private int keySize = 168;
    /**
     * Set only by the parameter-spec init; when true, engineGenerateKey calls generateKeyMaterial
     * instead of using random, and the SecureRandom-only init rejects a non-null random.
     */
    private boolean hardwareMode = false;
    /**
     * Meaningful only together with hardwareMode; when both are true, the generated hardware key
     * is passed on to SymmetricKeyUtils.createWrappedKey with label.
     */
    private boolean useLabel     = false;
    /**
     * Copied from the parameter spec when hwType is 0, and reset to null for every other hwType.
     */
    private String label = null;
    /**
     * May be null when tracing is not enabled, so every use in this class is guarded by a null
     * check.
     */
    private static final Debug traceOut;
    private static final String className;
    /**
     * Shared message and trace-name table indexed by fixed positions; it is filled once in the
     * static initializer and never changed afterwards.
     */
    private static final String[] strings;

    // Decodes the string table and the trace settings.
    static {
        // Each entry is passed through xorChars and then charsToString, and the 42 slots cover
        // every index from 0 to 41 that the methods use.
        String[] values = new String[42];
        values[0] = charsToString (xorChars (""));
        values[1] = charsToString (xorChars (""));
        values[2] = charsToString (xorChars (""));
        values[3] = charsToString (xorChars (""));
        values[4] = charsToString (xorChars (""));
        values[5] = charsToString (xorChars (""));
        values[6] = charsToString (xorChars (""));
        values[7] = charsToString (xorChars (""));
        values[8] = charsToString (xorChars (""));
        values[9] = charsToString (xorChars (""));
        values[10] = charsToString (xorChars (""));
        values[11] = charsToString (xorChars (""));
        values[12] = charsToString (xorChars (""));
        values[13] = charsToString (xorChars (""));
        values[14] = charsToString (xorChars (""));
        values[15] = charsToString (xorChars (""));
        values[16] = charsToString (xorChars (""));
        values[17] = charsToString (xorChars (""));
        values[18] = charsToString (xorChars (""));
        values[19] = charsToString (xorChars (""));
        values[20] = charsToString (xorChars (""));
        values[21] = charsToString (xorChars (""));
        values[22] = charsToString (xorChars (""));
        values[23] = charsToString (xorChars (""));
        values[24] = charsToString (xorChars (""));
        values[25] = charsToString (xorChars (""));
        values[26] = charsToString (xorChars (""));
        values[27] = charsToString (xorChars (""));
        values[28] = charsToString (xorChars (""));
        values[29] = charsToString (xorChars (""));
        values[30] = charsToString (xorChars (""));
        values[31] = charsToString (xorChars (""));
        values[32] = charsToString (xorChars (""));
        values[33] = charsToString (xorChars (""));
        values[34] = charsToString (xorChars (""));
        values[35] = charsToString (xorChars (""));
        values[36] = charsToString (xorChars (""));
        values[37] = charsToString (xorChars (""));
        values[38] = charsToString (xorChars (""));
        values[39] = charsToString (xorChars (""));
        values[40] = charsToString (xorChars (""));
        values[41] = charsToString (xorChars (""));
        // The table is published only after all entries are built, so no method can see a partly
        // filled array.
        strings = values;
        // Debug.getInstance may return null, which is how tracing is switched off for the whole
        // class.
        traceOut = Debug.getInstance (charsToString (xorChars ("")));
        className = charsToString (xorChars (""));
    }

    /**
     *  Constructs a key generator.
     */
    public DESedeKeyGenerator() {
        if (traceOut != null) traceOut.entry (16384L, className, strings[41]);
        // IBMJCECCA.initialize runs before any init or generate call on this instance can reach
        // the provider.
        IBMJCECCA.initialize ();
        if (traceOut != null) traceOut.exit (16384L, className, strings[41]);
    }

    /**
     *  Initializes the key generator.
     */
    @Override
    protected void engineInit(java.security.SecureRandom secureRandom)
    {
        if (traceOut != null) traceOut.entry (16384L, className, strings[9], secureRandom);
        // random is stored before the check, so it stays assigned even when the exception below is
        // thrown.
        random = secureRandom;
        // In hardware mode the key comes from the native call and no caller-supplied randomness
        // can be used, so a non-null source is refused; a null source is accepted in either mode.
        if ((null != random) && (true == hardwareMode)) {
            if (traceOut != null) {
                traceOut.text (16384L, className, strings[9], strings[13]);
                traceOut.exit (16384L, className, strings[9]);
            }
            throw new InvalidParameterException(strings[13]);
        }
        if (traceOut != null) traceOut.exit (16384L, className, strings[9]);
    }

    /**
     *  Initializes the key generator with a specified parameter set
     * and a user provided source of randomness.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec spec, java.security.SecureRandom secureRandom)
        throws InvalidAlgorithmParameterException
    {
        if (traceOut != null) traceOut.entry (16384L, className, strings[9], spec, secureRandom);

        // Only CCAAlgorithmParameterSpec is accepted; any other spec type, including null, goes to
        // the final else branch and throws.
        if (spec instanceof CCAAlgorithmParameterSpec) {
            byte hwType = ((CCAAlgorithmParameterSpec) spec).getHwType ();
            // hwType 1 selects hardware generation without a label and clears any label left by an
            // earlier call.
            if (hwType == 1) {
                hardwareMode = true;
                useLabel = false;
                label = null;
                if (traceOut != null) traceOut.text (16384L, className, strings[9], strings[7]);
            } else if (hwType == 0) {
                hardwareMode = true;
                useLabel = true;
                label = ((CCAAlgorithmParameterSpec) spec).getLabel ();
                if (traceOut != null) {
                    String objStr = strings[11];
                    // The null and empty checks affect only the trace text; label itself is stored
                    // as returned, even if it is null or empty.
                    if ((null != label) && (0 != label.compareTo (""))) {
                        objStr = strings[8] + label;
                    }
                    traceOut.text (16384L, className, strings[9], strings[12] + objStr);
                }
            } else {
                hardwareMode = false;
                useLabel = false;
                label = null;
                if (traceOut != null) traceOut.text (16384L, className, strings[9], strings[6]);
            }

            // The mode fields above are already updated at this point, so a bad size or a non-null
            // random still leaves the new mode in place when the exception is thrown.
            int size = ((CCAAlgorithmParameterSpec) spec).getKeySize ();
            // A size of 0 keeps the current keySize, for example 168 from construction or 112 from
            // an earlier init; any value other than 0, 112 or 168 is rejected.
            if (size != 0) {
                if ((size == 112) || (size == 168)) {
                    keySize = size;
                } else {
                    if (traceOut != null) {
                        traceOut.text (16384L, className, strings[9], strings[10]);
                        traceOut.exit (16384L, className, strings[9]);
                    }
                    throw new InvalidParameterException(strings[10]);
                }
            }
            random = secureRandom;
            // This overload refuses any non-null random whatever hwType selected, including the
            // software case, so software generation reached through a spec always falls back to
            // the default source.
            if (null != random) {
                if (traceOut != null) {
                    traceOut.text (16384L, className, strings[9], strings[13]);
                    traceOut.exit (16384L, className, strings[9]);
                }
                throw new InvalidAlgorithmParameterException(strings[13]);
            }
            if (traceOut != null) traceOut.exit (16384L, className, strings[9]);
        } else {
            if (traceOut != null) {
                traceOut.text (16384L, className, strings[9], strings[14]);
                traceOut.exit (16384L, className, strings[9]);
            }
            throw new InvalidAlgorithmParameterException(strings[14]);
        }
    }

    /**
     *  Initializes the key generator for a certain keysize and
     * source of randomness.
     */
    @Override
    protected void engineInit(int size, java.security.SecureRandom secureRandom)
    {
        if (traceOut != null) traceOut.entry (16384L, className, strings[9], new Integer(size), secureRandom);
        // The size is checked and stored before the randomness check, so on a hardware-mode
        // instance a valid size is kept even when engineInit(SecureRandom) then throws.
        if ((size == 112) || (size == 168)) {
            keySize = size;
            // Delegating keeps the hardware-mode rule for non-null random in one place.
            engineInit (secureRandom);
        } else {
            if (traceOut != null) {
                traceOut.text (16384L, className, strings[9], strings[10]);
                traceOut.exit (16384L, className, strings[9]);
            }
            throw new InvalidParameterException(strings[10]);
        }
        if (traceOut != null) traceOut.exit (16384L, className, strings[9]);
    }

    /**
     *  Generates a new key.
     */
    @Override
    protected SecretKey engineGenerateKey()
    {
        DESedeKey     newKey        = null;
        byte          tokenb[]      = null;
        if (traceOut != null) traceOut.entry (16384L, className, strings[2]);

        // The key is produced in one of three ways: hardware only, hardware then label wrapping,
        // or software from SecureRandom.
        if (true == hardwareMode) {
            // Failures in the native call come back as RuntimeException from generateKeyMaterial
            // and pass through here unchanged.
            tokenb = generateKeyMaterial ();

            try {
                newKey = new DESedeKey (strings[4], tokenb);
            } catch (InvalidKeyException e) {
                if (traceOut != null) {
                    traceOut.exception (16384L, className, strings[2], e);
                    traceOut.exit (16384L, className, strings[2]);
                }
                throw new RuntimeException (new String(strings[0] + e.getMessage()));
            }

            // The hardware key's encoding is wrapped under label, and the result replaces newKey,
            // so the caller receives only the wrapped form.
            if (true == useLabel) {
                try {
                    SymmetricKeyUtils skutil = new SymmetricKeyUtils ();
                    byte[] keyb = newKey.getEncoded ();
                    byte[] wrapped_key = skutil.createWrappedKey (label, keyb);
                    newKey = new DESedeKey (strings[3], wrapped_key);
                } catch (Exception e) {
                    if (traceOut != null) {
                        traceOut.exception (16384L, className, strings[2], e);
                        traceOut.exit (16384L, className, strings[2]);
                    }
                    // Every failure during wrapping is turned into an unchecked exception, because
                    // engineGenerateKey cannot declare checked exceptions.
                    throw new RuntimeException (strings[5] + e.getMessage ());
                }
            }
        } else {
            // No hardware: software-based operation.
            if (random == null) {
                // A SecureRandom for the configured algorithm name is tried first; if that
                // algorithm is not available, the default SecureRandom is used. Either way it is
                // kept in random and reused by later calls.
                try {
                    random = java.security.SecureRandom.getInstance(strings[1]);
                } catch (NoSuchAlgorithmException nsae) {
                    if (traceOut != null) traceOut.exception (16384L, className, strings[2], nsae);
                    random = new java.security.SecureRandom();
                }
            }
            // DESede keys are always 24 bytes, three 8-byte DES keys, even when only 112 bits are
            // requested.
            byte[] key = new byte[24];
            // For 168 bits, all 24 bytes are random and the parity of each of the three 8-byte DES
            // keys is adjusted separately.
            if (keySize == 168) {
                random.nextBytes(key);
                DESKeyGenerator.adjustParity(key, 0);
                DESKeyGenerator.adjustParity(key, 8);
                DESKeyGenerator.adjustParity(key, 16);
            } else {
                // For 112 bits, only two DES keys are drawn, and the layout is K1 K2 K1. Bytes 0
                // to 15 of two_keys go to key[0..15], and bytes 0 to 7 go again to key[16..23].
                byte[] two_keys = new byte[16];
                random.nextBytes (two_keys);
                DESKeyGenerator.adjustParity (two_keys, 0);
                DESKeyGenerator.adjustParity (two_keys, 8);
                System.arraycopy (two_keys, 0, key, 0, two_keys.length);
                System.arraycopy (two_keys, 0, key, 16, 8);
                // The temporary copy is zeroed as soon as its bytes have been placed in key.
                Arrays.fill (two_keys, (byte)0x00);
            }
            try {
                newKey = new DESedeKey(key);
            } catch (InvalidKeyException ike) {
                if (traceOut != null) {
                    traceOut.exception (16384L, className, strings[2], ike);
                    traceOut.exit (16384L, className, strings[2]);
                }
                throw new RuntimeException(ike.getMessage());
            }
            // The working array is zeroed once DESedeKey has been built from it; a failed build
            // throws first, so this line is skipped then.
            Arrays.fill(key, (byte)0x00);
        }

        if (traceOut != null) traceOut.exit (16384L, className, strings[2], newKey);
        return newKey;
    }

/**
 *  Generates the key material on the CCA hardware.
 *
 * @return	the generated key block
 */

    private byte[] generateKeyMaterial () {
        HexDumpEncoder hde = null;
        if (traceOut != null) {
            traceOut.entry (16384L, className, strings[23]);
            hde = new HexDumpEncoder ();
        }
        // generateKeyMaterial makes a single native call and returns its output buffer; the
        // buffers sent in are set up below.
        HIKM hwXM = new HIKM ();

        // The return code and reason code are in/out holders filled by the native call; both start
        // at 0, and only ret is checked afterwards.
        hikmNativeInteger ret = new hikmNativeInteger (0), rsn = new hikmNativeInteger (0), exit_data_length = new hikmNativeInteger (0);
        byte[] key_identifier = new byte [0];
        byte[] cipher_key = new byte [0];
        byte[] kek = new byte [0];
        byte[] key_form;
        byte[] key_context_id;
        byte[] log_identifier;

        try {
            // Text fields are turned into bytes with the named encoding from the table, so the
            // native side receives fixed byte values and not Java chars.
            key_form =  (new String (strings[15])).getBytes (strings[33]);

            // The key context identifier is chosen by keySize, with one table entry for 168 bits
            // and another for 112 bits.
            if (keySize == 168) {
                key_context_id =  (new String (strings[27])).getBytes (strings[33]);
            } else {
                key_context_id =  (new String (strings[19])).getBytes (strings[33]);
            }
            log_identifier = (new String (strings[37])).getBytes (strings[33]);
        } catch (UnsupportedEncodingException uee) {
            if (null != traceOut) {
                traceOut.exception (16384L, className, strings[23], uee);
                traceOut.exit (16384L, className, strings[29]);
            }
            throw new RuntimeException (strings[22]);
        }
        // The 8-byte pass phrase is sent as all zeros; the loop only repeats the zero fill that a
        // new Java array already has.
        byte[] pass_phrase = new byte[8];
            for (int i = 0; i < pass_phrase.length; i++) pass_phrase[i] = (byte) 0;
        // This 64-byte buffer receives the key block from the native call and is the value this
        // method returns.
        byte[] tmp_key_block = new byte[64];
            for (int i = 0; i < tmp_key_block.length; i++) tmp_key_block[i] = (byte) 0;
        // The second output buffer starts as a zero-filled copy of the same size, so both are 64
        // bytes.
        byte[] tmp_key_print = (byte[])tmp_key_block.clone();

        // The full argument set is hex-dumped before and after the call, so a trace shows what the
        // native side changed; hde exists only when traceOut is non-null.
        if (null != traceOut) {
            String data_to_c = strings[40] + ret.getValue ()
                + strings[32] + rsn.getValue () + strings[26] +
                    exit_data_length.getValue () + strings[18] +
                    hde.encodeBuffer (key_identifier) + strings[36] +
                    hde.encodeBuffer (cipher_key) +
                    strings[28] +
                    hde.encodeBuffer (kek) +
                    strings[21] +
                    hde.encodeBuffer (key_form) +
                    strings[39] +
                    hde.encodeBuffer (key_context_id) +
                    strings[31] +
                    hde.encodeBuffer (log_identifier) +
                    strings[25] +
                    hde.encodeBuffer (pass_phrase) +
                    strings[17] +
                    hde.encodeBuffer (tmp_key_block) +
                    strings[35] +
                    hde.encodeBuffer (tmp_key_print) +
                    "\n";
            traceOut.text (16384L, className, strings[23], data_to_c);
        }
        try {
            // The return code and reason code holders and the two 64-byte buffers are updated in
            // place, and success is judged only by ret afterwards.
            hwXM.CSNBKGNJ (ret, rsn, exit_data_length,
                           key_identifier,
                           key_form,
                           key_context_id,
                           log_identifier,
                           pass_phrase,
                           cipher_key,
                           kek,
                           tmp_key_block,
                           tmp_key_print);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the native call is wrapped as a RuntimeException
            // together with its text.
            if (traceOut != null) {
                traceOut.exception (16384L, className, strings[23], e);
                traceOut.exit (16384L, className, strings[29]);
            }
            throw new RuntimeException(strings[20] + e);
        }

        if (traceOut != null) {
            String data_from_c = strings[38] + ret.getValue () +
                strings[32] +
                rsn.getValue () + strings[26] +
                exit_data_length.getValue () + strings[18] +
                hde.encodeBuffer (key_identifier) +
                strings[36] +
                hde.encodeBuffer (cipher_key) +
                strings[28] +
                hde.encodeBuffer (kek) +
                strings[21] +
                hde.encodeBuffer (key_form) +
                strings[39] +
                hde.encodeBuffer (key_context_id) +
                strings[31] +
                hde.encodeBuffer (log_identifier) +
                strings[25] +
                hde.encodeBuffer (pass_phrase) +
                strings[17] +
                hde.encodeBuffer (tmp_key_block) +
                strings[35] +
                hde.encodeBuffer (tmp_key_print) +
                "\n";
            traceOut.text (16384L, className, strings[23], data_from_c);
        }
        // Any non-zero return code is a failure, and both the return and reason codes are put into
        // the exception message.
        if (ret.getValue () != 0) {
            if (traceOut != null) {
                traceOut.text (16384L, className, strings[23],
                    strings[30] + ret.getValue () + strings[24] + rsn.getValue ());
                traceOut.exit (16384L, className, strings[23]);
            }
            throw new RuntimeException(strings[16] +
             ret.getValue () + strings[34] +
             rsn.getValue ());
        }

        if (traceOut != null) traceOut.exit (16384L, className, strings[23], tmp_key_block);
        // The caller owns the returned buffer and builds the DESedeKey from it directly.
        return tmp_key_block;
    }

    /**
     * Returns the chars of p and XORs them with 0x0A only when there is exactly one char; for any
     * longer input the chars are returned unchanged.
     */
    private static char[] xorChars(String p)
    {
        char chars[] = p.toCharArray ();
        if (chars.length == 0)
        {
            return chars;
        }
        // Since a zero length has already returned, this condition is true only for a length of
        // exactly 1.
        if (chars.length < 2)
        {
            chars[0] = (char)((int)chars[0] ^ 0x0A);
        }
        return chars;
    }

    /**
     * XORs each char in place with a key that repeats every five positions, then returns the
     * interned String. A zero-length array returns at once without any XOR.
     */
    private static String charsToString(char src_chars[])
    {
        if (src_chars.length == 0)
        {
            return new String (src_chars).intern ();
        }
        int k = 0;
        do
        {
            char c = src_chars[k];
            // The key depends on position modulo 5: 0x56, 0x73, 0x1A, 0x6A, then 0x0A. For
            // example, index 7 gives 7 % 5 = 2, so 0x1A is used.
            switch (k % 5)
            {
                case 0:
                    c = (char)((int) c ^ 0x56);
                    break;
                case 1:
                    c = (char)((int) c ^ 0x73);
                    break;
                case 2:
                    c = (char)((int) c ^ 0x1A);
                    break;
                case 3:
                    c = (char)((int) c ^ 0x6A);
                    break;
                default:
                    c = (char)((int) c ^ 0x0A);
                    break;
            }
            // The caller's array is overwritten, which is harmless here because xorChars always
            // hands over a fresh array from toCharArray.
            src_chars[k] = c;
            k++;
        } while (k < src_chars.length);
        // Interning means that equal decoded strings share a single String instance.
        return new String (src_chars).intern ();
    }
}
