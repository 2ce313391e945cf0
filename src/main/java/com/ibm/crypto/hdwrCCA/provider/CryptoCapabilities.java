package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;

/**
 * This class provides information on the crypto capabilities required by the
 * provider package.
 */

final class CryptoCapabilities {

    private static com.ibm.misc.Debug debug = null;

    private static String className;

    /**
     * Extraction time reported in the trace output.
     */
    private static String extractTime;

    /**
     * Indicates if the PCICA card is found on the box.
     */
    private static boolean IsPCICAPresent = false;

    /**
     * Indicates if the PCIXCC card is found on the box.
     */
    private static boolean IsPCIXCCPresent = false;

    /**
     * Indicates if the PCICC card is found on the box.
     */
    private static boolean IsPCICCPresent = false;

    /**
     * Indicates if the Crypto Coprocessor is found on the box.
     */
    private static boolean IsCryptoAssistPresent = false;

    /**
     * Indicates if the Crypto Coprocessor capable DES is found on the box.
     */
    private static boolean IsDESCryptoAssistPresent = false;

    /**
     * Indicates if the Crypto Coprocessor capable 3DES is found on the box.
     */
    private static boolean Is3DESCryptoAssistPresent = false;

    /**
     * Indicates if ICSF is present.
     */
    private static boolean IsICSFPresent = false;

    /**
     * Indicates if the Crypto Coprocessor capable SHA is found on the box.
     */
    private static boolean IsSHACryptoAssistPresent = false;

    /**
     * Indicates if the Crypto Coprocessor supports 4096 random number
     * generation request.
     */
    private static boolean Is4096RNGLSupported = false;

    /**
     * Holds the level of the ICSF installed on the box.
     */
    private static String ICSFlevel = "";

    /**
     * Indicates if the Crypto Coprocessor capable SHA-256 is found on the box.
     */
    private static boolean IsSHA256CryptoAssistPresent = false;

    /**
     * Indicates if the Crypto Coprocessor capable SHA-512 is found on the box.
     */
    private static boolean IsSHA512CryptoAssistPresent = false;

    /**
     * Indicates if the Crypto Coprocessor capable AES-128 is found on the box.
     */
    private static boolean IsAES128CryptoAssistPresent = false;

    /**
     * Indicates if the Crypto Coprocessor capable AES-192 is found on the box.
     */
    private static boolean IsAES192CryptoAssistPresent = false;

    /**
     * Indicates if the Crypto Coprocessor capable AES-256 is found on the box.
     */
    private static boolean IsAES256CryptoAssistPresent = false;

    /**
     * Indicates if the HCR7770 or later level of the Crypto Coprocessor is
     * found on the box.
     */
    private static boolean IsHCR7770OrLaterPresent = false;

    /**
     * Indicates if the Crypto Coprocessor is 64 bit engine.
     */
    private static boolean Is64Bit = false;

    public CryptoCapabilities() {
        byte[] level = new byte[8];
        new HIKM().SetupCardInformation(this, level);
        try {
            ICSFlevel = new String(level, strings[42]);
        } catch (UnsupportedEncodingException ex) {
            if (debug != null) {
                debug.text(49152L, className, strings[2], strings[9]);
            }
            ICSFlevel = new String(level);
        }
        if (debug != null) {
            debug.text(49152L, className, strings[2], strings[14] + extractTime);
            debug.text(49152L, className, strings[2], strings[22]);
            debug.text(49152L, className, strings[2], strings[30] + getIsICSFPresent());
            debug.text(49152L, className, strings[2], strings[19] + getICSFlevel());
            debug.text(49152L, className, strings[2], strings[26] + getIsCryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[34] + getIsDESCryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[40] + getIs3DESCryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[45] + getIsSHACryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[5] + getIs4096RNGLSupported());
            debug.text(49152L, className, strings[2], strings[12] + getIsPCICAPresent());
            debug.text(49152L, className, strings[2], strings[27] + getIsPCICCPresent());
            debug.text(49152L, className, strings[2], strings[35] + getIsPCIXCCPresent());
            debug.text(49152L, className, strings[2], strings[41] + getIsSHA256CryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[1] + getIsSHA512CryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[6] + getIsAES128CryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[7] + getIsAES192CryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[13] + getIsAES256CryptoAssistPresent());
            debug.text(49152L, className, strings[2], strings[20] + getIsHCR7770OrLaterPresent());
            debug.text(49152L, className, strings[2], strings[28] + getIs64Bit());
        }
        // Print the capabilities to standard output when the trace property is enabled
        String HSKMTrace = System.getProperty(strings[16], strings[24]);
        if (HSKMTrace.compareToIgnoreCase(strings[32]) == 0 || HSKMTrace.compareToIgnoreCase(strings[37]) == 0) {
            System.out.println(strings[23] + extractTime);
            System.out.println(strings[31]);
            System.out.println(strings[36] + getIsICSFPresent());
            System.out.println(strings[43] + getICSFlevel());
            System.out.println(strings[3] + getIsCryptoAssistPresent());
            System.out.println(strings[10] + getIsDESCryptoAssistPresent());
            System.out.println(strings[17] + getIs3DESCryptoAssistPresent());
            System.out.println(strings[8] + getIsSHACryptoAssistPresent());
            System.out.println(strings[15] + getIs4096RNGLSupported());
            System.out.println(strings[21] + getIsPCICAPresent());
            System.out.println(strings[29] + getIsPCICCPresent());
            System.out.println(strings[38] + getIsPCIXCCPresent());
            System.out.println(strings[44] + getIsSHA256CryptoAssistPresent());
            System.out.println(strings[4] + getIsSHA512CryptoAssistPresent());
            System.out.println(strings[11] + getIsAES128CryptoAssistPresent());
            System.out.println(strings[18] + getIsAES192CryptoAssistPresent());
            System.out.println(strings[25] + getIsAES256CryptoAssistPresent());
            System.out.println(strings[33] + getIsHCR7770OrLaterPresent());
            System.out.println(strings[39] + getIs64Bit());
        }
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsPCICAPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[46], IsPCICAPresent);
        }
        return (IsPCICAPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsPCIXCCPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[53], IsPCIXCCPresent);
        }
        return (IsPCIXCCPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsPCICCPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[57], IsPCICCPresent);
        }
        return (IsPCICCPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsCryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[61], IsCryptoAssistPresent);
        }
        return (IsCryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsICSFPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[52], IsICSFPresent);
        }
        return (IsICSFPresent);
    }

    /**
     * This method returns the true or false value requested to indicate if the
     * Crypto Coprocessor DES is found or not
     *  @return - boolean
     */
    public static boolean getIsDESCryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[50], IsDESCryptoAssistPresent);
        }
        return (IsDESCryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested to indicate if the
     * Crypto Coprocessor 3DES is found or not
     *  @return - boolean
     */
    public static boolean getIs3DESCryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[58], Is3DESCryptoAssistPresent);
        }
        return (Is3DESCryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested to indicate if the
     * Crypto Coprocessor SHA is found or not
     * 
     * @return - boolean
     */
    public static boolean getIsSHACryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[51], IsSHACryptoAssistPresent);
        }
        return (IsSHACryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested to indicate if the
     * Crypto Coprocessor supports 4096 RNGL byte generation request or not
     * 
     * @return - boolean
     */
    public static boolean getIs4096RNGLSupported() {
        if (debug != null) {
            debug.exit(40960L, className, strings[59], Is4096RNGLSupported);
        }
        return (Is4096RNGLSupported);
    }

    /**
     * This method returns the ICSF level.
     *
     * @return - String
     */
    public static String getICSFlevel() {
        if (debug != null) {
            debug.exit(40960L, className, strings[48], ICSFlevel);
        }
        return (ICSFlevel);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsSHA256CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[0], IsSHA256CryptoAssistPresent);
        }
        return (IsSHA256CryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsSHA512CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[55], IsSHA512CryptoAssistPresent);
        }
        return (IsSHA512CryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsAES128CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[49], IsAES128CryptoAssistPresent);
        }
        return (IsAES128CryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsAES192CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[60], IsAES192CryptoAssistPresent);
        }
        return (IsAES192CryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsAES256CryptoAssistPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[54], IsAES256CryptoAssistPresent);
        }
        return (IsAES256CryptoAssistPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIsHCR7770OrLaterPresent() {
        if (debug != null) {
            debug.exit(40960L, className, strings[47], IsHCR7770OrLaterPresent);
        }
        return (IsHCR7770OrLaterPresent);
    }

    /**
     * This method returns the true or false value requested.
     *
     * @return - boolean
     */
    public static boolean getIs64Bit() {
        if (debug != null) {
            debug.exit(40960L, className, strings[56], Is64Bit);
        }
        return (Is64Bit);
    }

    // Strings of two or more characters are returned as they are; a single
    // character is masked with 42.
    private static char[] toCharBuffer(String s) {
        char cArray[] = s.toCharArray();
        if (cArray.length == 0)
            return cArray;
        int l;
        do {
            l = cArray.length;
            if (l >= 2)
                return cArray;
        } while (l == 0);
        cArray[0] ^= 42;
        return cArray;
    }

    // Unmasks every character with a repeating five-character key.
    private static String decodeString(char cArray[]) {
        int l = cArray.length;
        if (l == 0)
            return new String(cArray).intern();
        int j = 0;
        do {
            char c;
            switch (j % 5) {
            case 0:
                c = '4';
                break;

            case 1:
                c = 'n';
                break;

            case 2:
                c = 'K';
                break;

            case 3:
                c = '\\';
                break;

            default:
                c = '*';
                break;
            }
            cArray[j] = (char) (cArray[j] ^ c);
            j++;
        } while (j < l);
        return new String(cArray).intern();
    }

    private final static String strings[];

    static {
        strings = new String[62];
        strings[0] = decodeString(toCharBuffer(""));
        strings[1] = decodeString(toCharBuffer(""));
        strings[2] = decodeString(toCharBuffer(""));
        strings[3] = decodeString(toCharBuffer(""));
        strings[4] = decodeString(toCharBuffer(""));
        strings[5] = decodeString(toCharBuffer(""));
        strings[6] = decodeString(toCharBuffer(""));
        strings[7] = decodeString(toCharBuffer(""));
        strings[8] = decodeString(toCharBuffer(""));
        strings[9] = decodeString(toCharBuffer(""));
        strings[10] = decodeString(toCharBuffer(""));
        strings[11] = decodeString(toCharBuffer(""));
        strings[12] = decodeString(toCharBuffer(""));
        strings[13] = decodeString(toCharBuffer(""));
        strings[14] = decodeString(toCharBuffer(""));
        strings[15] = decodeString(toCharBuffer(""));
        strings[16] = decodeString(toCharBuffer(""));
        strings[17] = decodeString(toCharBuffer(""));
        strings[18] = decodeString(toCharBuffer(""));
        strings[19] = decodeString(toCharBuffer(""));
        strings[20] = decodeString(toCharBuffer(""));
        strings[21] = decodeString(toCharBuffer(""));
        strings[22] = decodeString(toCharBuffer(""));
        strings[23] = decodeString(toCharBuffer(""));
        strings[24] = decodeString(toCharBuffer(""));
        strings[25] = decodeString(toCharBuffer(""));
        strings[26] = decodeString(toCharBuffer(""));
        strings[27] = decodeString(toCharBuffer(""));
        strings[28] = decodeString(toCharBuffer(""));
        strings[29] = decodeString(toCharBuffer(""));
        strings[30] = decodeString(toCharBuffer(""));
        strings[31] = decodeString(toCharBuffer(""));
        strings[32] = decodeString(toCharBuffer(""));
        strings[33] = decodeString(toCharBuffer(""));
        strings[34] = decodeString(toCharBuffer(""));
        strings[35] = decodeString(toCharBuffer(""));
        strings[36] = decodeString(toCharBuffer(""));
        strings[37] = decodeString(toCharBuffer(""));
        strings[38] = decodeString(toCharBuffer(""));
        strings[39] = decodeString(toCharBuffer(""));
        strings[40] = decodeString(toCharBuffer(""));
        strings[41] = decodeString(toCharBuffer(""));
        strings[42] = decodeString(toCharBuffer(""));
        strings[43] = decodeString(toCharBuffer(""));
        strings[44] = decodeString(toCharBuffer(""));
        strings[45] = decodeString(toCharBuffer(""));
        strings[46] = decodeString(toCharBuffer(""));
        strings[47] = decodeString(toCharBuffer(""));
        strings[48] = decodeString(toCharBuffer(""));
        strings[49] = decodeString(toCharBuffer(""));
        strings[50] = decodeString(toCharBuffer(""));
        strings[51] = decodeString(toCharBuffer(""));
        strings[52] = decodeString(toCharBuffer(""));
        strings[53] = decodeString(toCharBuffer(""));
        strings[54] = decodeString(toCharBuffer(""));
        strings[55] = decodeString(toCharBuffer(""));
        strings[56] = decodeString(toCharBuffer(""));
        strings[57] = decodeString(toCharBuffer(""));
        strings[58] = decodeString(toCharBuffer(""));
        strings[59] = decodeString(toCharBuffer(""));
        strings[60] = decodeString(toCharBuffer(""));
        strings[61] = decodeString(toCharBuffer(""));

        debug = Debug.getInstance(decodeString(toCharBuffer("")));
        className = decodeString(toCharBuffer(""));
        extractTime = decodeString(toCharBuffer(""));
        IsPCICAPresent = false;
        IsPCIXCCPresent = false;
        IsPCICCPresent = false;
        IsCryptoAssistPresent = false;
        IsDESCryptoAssistPresent = false;
        Is3DESCryptoAssistPresent = false;
        IsICSFPresent = false;
        IsSHACryptoAssistPresent = false;
        Is4096RNGLSupported = false;
        ICSFlevel = "";
        IsSHA256CryptoAssistPresent = false;
        IsSHA512CryptoAssistPresent = false;
        IsAES128CryptoAssistPresent = false;
        IsAES192CryptoAssistPresent = false;
        IsAES256CryptoAssistPresent = false;
        IsHCR7770OrLaterPresent = false;
        Is64Bit = false;
    }
}
