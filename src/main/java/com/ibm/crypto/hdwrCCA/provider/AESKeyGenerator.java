/*
 * Generates AES secret keys for the JCE KeyGeneratorSpi contract, either in software from a
 * SecureRandom or through the native HIKM key-generate call. The init overloads set the shared
 * fields (keySize, hardwareMode, labelled, label, random) that engineGenerateKey reads later;
 * without any init call, generation makes 128-bit software keys. In hardware mode buildKeyMaterial
 * fills a token and may clear parityCheck, which engineGenerateKey copies onto the key and then
 * restores. A labelled hardware key is then wrapped with its label. All trace and exception text
 * comes from the static strings table, built once at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final public class AESKeyGenerator
    extends KeyGeneratorSpi
{

    /**
     * Random source for software keys. It stays null until an init call sets it or
     * engineGenerateKey fills it lazily. Hardware-mode init paths refuse a non-null value.
     */
    private SecureRandom random;
    private int keySize;
    private boolean hardwareMode;
    /**
     * Cleared by buildKeyMaterial when the native call ends with the one tolerated warning.
     * engineGenerateKey passes it to setCanBeStored and then sets it back to true, so each key
     * starts from true.
     */
    private boolean parityCheck;
    /**
     * True only after a spec with hwType 0, and then label holds the text the hardware token is
     * wrapped with.
     */
    private boolean labelled;
    private String label;

    private static Debug debugLog;
    private static String logClassName;

    /**
     * Holds every trace and exception message, at indices 0 to 46, filled once by the static
     * initializer.
     */
    private final static String[] strings;
    static {
        // Decode the string table and the trace identifiers
        String[] values = new String[47];
        // Each entry passes through prepareChars and then decodeChars. The Debug instance name and
        // the class name used in traces are built the same way.
        for (int i = 0; i < values.length; i++)
            values[i] = decodeChars(prepareChars(""));
        strings = values;
        // Every trace call below is guarded by a null check on debugLog, so tracing is skipped
        // whenever this field is null.
        debugLog = Debug.getInstance(decodeChars(prepareChars("")));
        logClassName = decodeChars(prepareChars(""));
    }

    /**
     * Starts with the defaults of 128-bit software keys, no label and parityCheck true. It then
     * refuses construction with SecurityException unless IBMJCECCA.isVerified accepts this class.
     */
    public AESKeyGenerator()
    {
        random = null;
        keySize = 128;
        hardwareMode = false;
        parityCheck = true;
        labelled = false;
        label = null;
        if(!IBMJCECCA.isVerified(getClass()))
            throw new SecurityException(strings[46]);
        else
            return;
    }

    protected void engineInit(SecureRandom secureRandom)
    {
        if(debugLog != null)
            debugLog.entry(16384L, logClassName, strings[30], secureRandom);
        // The field is assigned before the hardware-mode check, so it still holds the rejected
        // random after InvalidParameterException is thrown.
        random = secureRandom;
        if(this.random != null && true == hardwareMode)
        {
            if(debugLog != null)
            {
                debugLog.text(16384L, logClassName, strings[30], strings[32]);
                debugLog.exit(16384L, logClassName, strings[30]);
            }
            throw new InvalidParameterException(strings[32]);
        } else
        {
            if(debugLog != null)
                debugLog.exit(16384L, logClassName, strings[30]);
            return;
        }
    }

    /**
     * Accepts only CCAAlgorithmParameterSpec; any other spec throws
     * InvalidAlgorithmParameterException. hwType 1 selects unlabelled hardware keys, hwType 0
     * selects labelled hardware keys, and any other value selects software keys.
     */
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom secureRandom)
        throws InvalidAlgorithmParameterException
    {
        if(debugLog != null)
            debugLog.entry(16384L, logClassName, strings[30], spec, secureRandom);
        if(spec instanceof CCAAlgorithmParameterSpec) {
	        byte hwType = ((CCAAlgorithmParameterSpec)spec).getHwType();
	        if(hwType == 1) {
	            hardwareMode = true;
	            labelled = false;
	            label = null;
	            if(debugLog != null)
	                debugLog.text(16384L, logClassName, strings[30], strings[41]);
	        } else if(hwType == 0) {
	            hardwareMode = true;
	            labelled = true;
	            label = ((CCAAlgorithmParameterSpec)spec).getLabel();
	            if(debugLog != null)
	            {
	                String s = strings[44];
	                // Only a non-null, non-empty label is appended to the trace text.
	                if(null != label && !"".equals(label))
	                    s = strings[42] + label;
	                debugLog.text(16384L, logClassName, strings[30], strings[45] + s);
	            }
	        } else {
	            hardwareMode = false;
	            labelled = false;
	            label = null;
	            if(debugLog != null)
	                debugLog.text(16384L, logClassName, strings[30], strings[40]);
	        }
	        // A size of 0 keeps the current keySize. Any other size must be 128, 192 or 256. The
	        // mode fields above are already updated when a bad size throws.
	        int size = ((CCAAlgorithmParameterSpec)spec).getKeySize();
	        if(size != 0)
	            if(size == 128 || size == 192 || size == 256) {
	                keySize = size;
	            } else {
	                if(debugLog != null) {
	                    debugLog.text(16384L, logClassName, strings[30], strings[43]);
	                    debugLog.exit(16384L, logClassName, strings[30]);
	                }
	                throw new InvalidParameterException(strings[43]);
	            }
	        // On this path the random must be null, even in software mode. For example, hwType 2
	        // with a non-null SecureRandom throws InvalidAlgorithmParameterException after the
	        // mode and size have been stored.
	        random = secureRandom;
	        if(random != null) {
	            if(debugLog != null) {
	                debugLog.text(16384L, logClassName, strings[30], strings[32]);
	                debugLog.exit(16384L, logClassName, strings[30]);
	            }
	            throw new InvalidAlgorithmParameterException(strings[32]);
	        } else {
	            if(debugLog != null)
	                debugLog.exit(16384L, logClassName, strings[30]);
	            return;
	        }
	    } else {
	        if(debugLog != null) {
	            debugLog.text(16384L, logClassName, strings[30], strings[39]);
	            debugLog.exit(16384L, logClassName, strings[30]);
	        }
	        throw new InvalidAlgorithmParameterException(strings[39]);
	    }
    }

    protected void engineInit(int size, SecureRandom secureRandom)
    {
        if(debugLog != null)
            debugLog.entry(16384L, logClassName, strings[30], new Integer(size), secureRandom);
        if(size != 128 && size != 192 && size != 256)
        {
            if(debugLog != null)
            {
                debugLog.text(16384L, logClassName, strings[30], strings[29]);
                debugLog.exit(16384L, logClassName, strings[30]);
            }
            throw new InvalidParameterException(strings[31]);
        } else
        {
            // keySize is stored before delegating. If the one-argument engineInit then rejects a
            // non-null random in hardware mode, the new size remains in place.
            keySize = size;
            engineInit(secureRandom);
            if(debugLog != null)
                debugLog.exit(16384L, logClassName, strings[30]);
            return;
        }
    }

    protected SecretKey engineGenerateKey()
    {
        AESKey key = null;
        AESKey hardwareKey = null;
        if(debugLog != null)
            debugLog.entry(16384L, logClassName, strings[35]);
        // Hardware keys wrap the native token, while software keys are raw random bytes. Labelled
        // keys get one more wrapping step.
        if(true == hardwareMode)
        {
	        // Besides returning the token, buildKeyMaterial may clear parityCheck when the native
	        // call returns the tolerated warning.
	        byte[] token = buildKeyMaterial();
            try {
	            hardwareKey = new AESKey(strings[37], token);
	            // The flag is copied onto this key and reset here, so a warning affects only the
	            // key generated by this call.
	            hardwareKey.setCanBeStored(parityCheck);
	            parityCheck = true;
            } catch(InvalidKeyException e)
	        {
	            if(debugLog != null)
	            {
	                debugLog.exception(16384L, logClassName, strings[35], e);
	                debugLog.exit(16384L, logClassName, strings[35]);
	            }
	            throw new RuntimeException(new String(strings[33] + e.getMessage()));
	        }
	        // The unlabelled hardware key's encoding is wrapped under label, and the result
	        // becomes a second AESKey built with a different type string. Any failure here becomes
	        // a RuntimeException.
	        if(true == labelled)
	            try {
	                SymmetricKeyUtils utils = new SymmetricKeyUtils();
	                byte[] encoded = hardwareKey.getEncoded();
	                token = utils.createWrappedKey(label, encoded);
	                key = new AESKey(strings[36], token);
	            } catch(java.lang.Exception e) {
	                if(debugLog != null)
	                {
	                    debugLog.exception(16384L, logClassName, strings[35], e);
	                    debugLog.exit(16384L, logClassName, strings[35]);
	                }
	                throw new RuntimeException(strings[38] + e.getMessage());
	            }
	        else
	            key = hardwareKey;
        }
        else
        {
            // Built once and kept in the field for later calls. If the requested algorithm is
            // unavailable, the default SecureRandom is used instead.
            if(random == null)
                try {
                    random = SecureRandom.getInstance(strings[34]);
                } catch(NoSuchAlgorithmException e)
	            {
	                if(debugLog != null)
	                    debugLog.exception(16384L, logClassName, strings[35], e);
	                random = new SecureRandom();
	            }
            // keySize / 8 gives the byte length: 128 bits gives 16 bytes, 192 gives 24 and 256
            // gives 32.
            byte keyBytes[] = new byte[keySize / 8];
            random.nextBytes(keyBytes);
            try {
                key = new AESKey(keyBytes);
	        } catch(InvalidKeyException e) {
	            if(debugLog != null)
	            {
	                debugLog.exception(16384L, logClassName, strings[35], e);
	                debugLog.exit(16384L, logClassName, strings[35]);
	            }
	            throw new RuntimeException(e.getMessage());
	        }
	        // Wipes the local buffer after the key object is built, so the raw bytes do not remain
	        // in this array.
	        java.util.Arrays.fill(keyBytes, (byte) 0x0);
        }
        if(debugLog != null)
            debugLog.exit(16384L, logClassName, strings[35], key);
        return key;
    }

    /**
     * Calls HIKM.CSNBKGNJ with rule fields chosen from keySize, and returns the 64-byte output
     * buffer. Native errors throw RuntimeException, except one tolerated warning, which clears
     * parityCheck instead.
     */
    private byte[] buildKeyMaterial()
    {
        byte secondGeneratedKey[] = null;
        HexDumpEncoder encoder = null;
        if(debugLog != null)
        {
            debugLog.entry(16384L, logClassName, strings[19]);
            encoder = new HexDumpEncoder();
        }
        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        byte exitData[] = new byte[0];
        byte firstKek[] = new byte[0];
        byte secondKek[] = new byte[0];
        byte keyForm[];
        byte keyLength[];
        byte keyType[];
        try {
            // Rule text is converted to bytes in the charset named by strings[3]. An unsupported
            // charset ends the method with a RuntimeException.
            keyForm = (new String(strings[11])).getBytes(strings[3]);
            byte unusedBytes[] = null;
            // Any keySize other than 256 or 192 gets the strings[7] length rule, which covers the
            // 128 default.
            if(keySize == 256)
                keyLength = (new String(strings[23])).getBytes(strings[3]);
            else
            if(keySize == 192)
                keyLength = (new String(strings[15])).getBytes(strings[3]);
            else
                keyLength = (new String(strings[7])).getBytes(strings[3]);
            keyType = (new String(strings[27])).getBytes(strings[3]);
        }
        catch(UnsupportedEncodingException e) {
            if(null != debugLog) {
                debugLog.exception(16384L, logClassName, strings[19], e);
                debugLog.exit(16384L, logClassName, strings[18]);
            }
            throw new RuntimeException(strings[10]);
        }
        byte secondKeyType[] = new byte[8];
        for(int i = 0; i < secondKeyType.length; i++)
            secondKeyType[i] = 0;
        // Output buffer of 64 bytes. The second buffer is a clone, so it starts zeroed but is a
        // separate array that the native call can fill independently.
        byte generatedKey[] = new byte[64];
        for(int j = 0; j < generatedKey.length; j++)
            generatedKey[j] = 0;
        secondGeneratedKey = (byte[])generatedKey.clone();
        // The encoder is created only when debugLog is non-null, and both dump blocks test the
        // same field, so encodeBuffer is never called on a null encoder.
        if(null != debugLog) {
            String s = encoder.encodeBuffer(exitData);
            String s1 = encoder.encodeBuffer(firstKek);
            String s2 = encoder.encodeBuffer(secondKek);
            String s3 = encoder.encodeBuffer(keyForm);
            String s4 = encoder.encodeBuffer(keyLength);
            String s5 = encoder.encodeBuffer(keyType);
            String s6 = encoder.encodeBuffer(secondKeyType);
            String s7 = encoder.encodeBuffer(generatedKey);
            String s8 = encoder.encodeBuffer(secondGeneratedKey);
            debugLog.text(16384L, logClassName, strings[19], strings[2] + returnCode.getValue() + strings[22] + reasonCode.getValue() + strings[14] + exitDataLength.getValue() + strings[6] + s + strings[26] + s1 + strings[17] + s2 + strings[9] + s3 + strings[1] + s4 + strings[21] + s5 + strings[13] + s6 + strings[5] + s7 + strings[25] + s8 + "\n");
        }
        try {
	        // The native call fills the return code, reason code and key buffers in place. An
	        // IllegalArgumentException from it is rethrown as a RuntimeException.
	        hikm.CSNBKGNJ(returnCode, reasonCode, exitDataLength, exitData, keyForm, keyLength, keyType, secondKeyType, firstKek, secondKek, generatedKey, secondGeneratedKey);
	    } catch(IllegalArgumentException e) {
	        if(debugLog != null)
	        {
	            debugLog.exception(16384L, logClassName, strings[19], e);
	            debugLog.exit(16384L, logClassName, strings[18]);
	        }
	        throw new RuntimeException(strings[8] + e);
	    }
        if(debugLog != null)
        {
            String s9 = encoder.encodeBuffer(exitData);
            String s10 = encoder.encodeBuffer(firstKek);
            String s11 = encoder.encodeBuffer(secondKek);
            String s12 = encoder.encodeBuffer(keyForm);
            String s13 = encoder.encodeBuffer(keyLength);
            String s14 = encoder.encodeBuffer(keyType);
            String s15 = encoder.encodeBuffer(secondKeyType);
            String s16 = encoder.encodeBuffer(generatedKey);
            String s17 = encoder.encodeBuffer(secondGeneratedKey);
            debugLog.text(16384L, logClassName, strings[19], strings[28] + returnCode.getValue() + strings[22] + reasonCode.getValue() + strings[14] + exitDataLength.getValue() + strings[6] + s9 + strings[26] + s10 + strings[17] + s11 + strings[9] + s12 + strings[1] + s13 + strings[21] + s14 + strings[13] + s15 + strings[5] + s16 + strings[25] + s17 + "\n");
        }
        // A return code of 0 means success. A nonzero code is tolerated only as 8 with reason 2093
        // and a key buffer that is not all zero. For example, 8/2093 with an all-zero buffer still
        // throws, and so does 8/2094.
        if(returnCode.getValue() != 0)
            if(returnCode.getValue() != 8 || reasonCode.getValue() != 2093 || isAllZero(generatedKey))
            {
                if(debugLog != null)
                {
                    debugLog.text(16384L, logClassName, strings[19], strings[4] + returnCode.getValue() + strings[12] + reasonCode.getValue());
                    debugLog.exit(16384L, logClassName, strings[19]);
                }
                throw new RuntimeException(strings[24] + returnCode.getValue() + strings[16] + reasonCode.getValue());
            } else
            {
                if(debugLog != null)
                    debugLog.text(16384L, logClassName, strings[19], strings[20] + returnCode.getValue() + strings[12] + reasonCode.getValue());
                parityCheck = false;
            }
        if(debugLog != null)
            debugLog.exit(16384L, logClassName, strings[19], generatedKey);
        // The full 64-byte buffer is returned whatever keySize was, and AESKey receives it as the
        // token.
        return generatedKey;
    }

    /**
     * Stops at the first nonzero byte and returns false. An array of length zero counts as all
     * zero.
     */
    private boolean isAllZero(byte bytes[])
    {
        if(debugLog != null)
            debugLog.entry(16384L, logClassName, strings[0], bytes);
        for(int i = 0; i < bytes.length; i++)
            if(bytes[i] != 0)
            {
                if(debugLog != null)
                    debugLog.exit(16384L, logClassName, strings[0], false);
                return false;
            }

        if(debugLog != null)
            debugLog.exit(16384L, logClassName, strings[0], true);
        return true;
    }

    /**
     * An empty input, or one of two or more characters, comes back unchanged; for any non-empty
     * input the loop returns on its first pass. A single character is first XORed with 0x36, so
     * after decodeChars applies its index-0 mask of 124 it has been XORed with both values.
     */
    private static char[] prepareChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 0)
            return chars;
        int length;
        do {
            length = chars.length;
            if(length >= 2)
                return chars;
        } while(length == 0);
        // a single character gets an extra mask
        chars[0] ^= 0x36;
        return chars;
    }

    /**
     * XORs each char in place with a mask chosen by position modulo 5, cycling through 124, 74,
     * 41, 103 and 54. For example, index 7 gives 7 % 5 = 2 and uses 41. The result is interned, so
     * equal table entries share one String instance.
     */
    private static String decodeChars(char[] chars)
    {
        if (chars.length == 0)
            return new String(chars).intern();
        int i = 0;
        do {
            int mask;
            switch(i % 5) {
            case 0:
                mask = 124;
                break;
            case 1:
                mask = 74;
                break;
            case 2:
                mask = 41;
                break;
            case 3:
                mask = 103;
                break;
            default:
                mask = 54;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while(i < chars.length);
        return new String(chars).intern();
    }
}
