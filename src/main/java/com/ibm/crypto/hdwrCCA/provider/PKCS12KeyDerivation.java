/*
 * Derives key or IV bytes from a password and salt by iterated hashing. A 64-byte diversifier
 * filled with the id byte is hashed with an input made of the salt and then the password, each
 * repeated out to a multiple of 64 bytes. That digest is rehashed iterations-1 more times and
 * fills the next slice of the output. Between rounds, the digest is spread over 64 bytes and one
 * is added to it, and the sum is added into every 64-byte block of the input modulo 2^512. The
 * static initializer sets the provider name, message table and optional logger that deriveKey and
 * its helpers read.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

class PKCS12KeyDerivation {
    static final String providerName;
    /**
     * Id byte values for the diversifier; deriveKey also accepts 3.
     */
    static final byte KEY_ID = 1;
    static final byte IV_ID = 2;
    /**
     * Every log call in this class checks debug for null first, so no log call is made while it is
     * null.
     */
    private static Debug debug;
    private static String logSource;
    /**
     * Log and exception messages, plus the digest names matched in deriveKey, read by index.
     */
    private static final String[] strings;

    static {
        // Decode the obfuscated string table
        providerName = decodeString(xorChars(""));
        String[] table = new String[20];
        table[0] = decodeString(xorChars(""));
        table[1] = decodeString(xorChars(""));
        table[2] = decodeString(xorChars(""));
        table[3] = decodeString(xorChars(""));
        table[4] = decodeString(xorChars(""));
        table[5] = decodeString(xorChars(""));
        table[6] = decodeString(xorChars(""));
        table[7] = decodeString(xorChars(""));
        table[8] = decodeString(xorChars(""));
        table[9] = decodeString(xorChars(""));
        table[10] = decodeString(xorChars(""));
        table[11] = decodeString(xorChars(""));
        table[12] = decodeString(xorChars(""));
        table[13] = decodeString(xorChars(""));
        table[14] = decodeString(xorChars(""));
        table[15] = decodeString(xorChars(""));
        table[16] = decodeString(xorChars(""));
        table[17] = decodeString(xorChars(""));
        table[18] = decodeString(xorChars(""));
        table[19] = decodeString(xorChars(""));
        strings = table;
        debug = Debug.getInstance(decodeString(xorChars("")));
        logSource = decodeString(xorChars(""));
    }

    /**
     * Returns keyLength bytes built from ceil(keyLength/digestLength) rounds of hashing, with the
     * rounds selected by id. Invalid ids, an empty algorithm, a non-positive iteration count or
     * length, and unknown digest names throw IllegalArgumentException before any hashing starts.
     */
    protected static byte[] deriveKey(byte id, String algorithm, char[] password, byte[] salt, int iterations, int keyLength) throws NoSuchAlgorithmException {
        if (debug != null) {
            Object[] params = new Object[]{
                    new Byte(id),
                    algorithm,
                    password,
                    salt,
                    new Integer(iterations),
                    new Integer(keyLength)
            };
            debug.entry(16384L, logSource, strings[5], params);
        }
        if (id != 1 && id != 2 && id != 3) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[5], strings[15] + id + strings[10]);
            }
            throw new IllegalArgumentException(strings[15] + id + strings[10]);
        }
        if (algorithm == null || algorithm.length() == 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[5], strings[7]);
            }
            throw new IllegalArgumentException(strings[7]);
        }
        if (iterations <= 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[5], strings[2]);
            }
            throw new IllegalArgumentException(strings[2]);
        }
        if (keyLength <= 0) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[5], strings[12]);
            }
            throw new IllegalArgumentException(strings[12]);
        }
        // Blocks are 64 bytes long; the diversifier, the padded salt and password, and the
        // per-round addend all use this size.
        int blockSize = 64;
        int digestLength;
        // Only five names are accepted: three give 20-byte digests and two give 16-byte digests,
        // and the result sets how many bytes each round contributes.
        if (algorithm.equalsIgnoreCase(strings[8]) || algorithm.equalsIgnoreCase(strings[4]) || algorithm.equalsIgnoreCase(strings[14])) {
            digestLength = 20;
        } else if (algorithm.equalsIgnoreCase(strings[9]) || algorithm.equalsIgnoreCase(strings[6])) {
            digestLength = 16;
        } else {
            if (debug != null) {
                debug.text(16384L, logSource, strings[5], strings[16] + algorithm + strings[11]);
            }
            throw new IllegalArgumentException(strings[16] + algorithm + strings[11]);
        }
        // The password is converted to big-endian UTF-16 with a zero terminator, so "ab" becomes 6
        // bytes; a null password gives no bytes.
        byte[] passwordBytes = PKCS12KeyDerivation.toUnicodeBytes(password);
        MessageDigest messageDigest;
        try {
            // Uses the preferred provider when Security lists it, otherwise the provider named by
            // strings[3]; a missing provider is rethrown unchecked.
            messageDigest = Security.getProvider(providerName) == null ? MessageDigest.getInstance(algorithm, strings[3]) : MessageDigest.getInstance(algorithm, providerName);
        }
        catch (NoSuchProviderException noSuchProviderException) {
            if (debug != null) {
                debug.exception(16384L, logSource, strings[5], noSuchProviderException);
            }
            throw new RuntimeException(strings[13]);
        }
        // Example: keyLength 24 with a 20-byte digest gives roundUp 40, so 2 rounds.
        int blockCount = PKCS12KeyDerivation.roundUp(keyLength, digestLength) / digestLength;
        byte[] diversifier = new byte[blockSize];
        // Example: a 20-byte salt takes 64 bytes here and a 70-byte password takes 128; an empty
        // salt or password takes 0.
        int saltLength = PKCS12KeyDerivation.roundUp(salt.length, blockSize);
        int passwordLength = PKCS12KeyDerivation.roundUp(passwordBytes.length, blockSize);
        byte[] input = new byte[saltLength + passwordLength];
        byte[] key = new byte[keyLength];
        Arrays.fill(diversifier, id);
        PKCS12KeyDerivation.fillRepeated(salt, input, 0, saltLength);
        PKCS12KeyDerivation.fillRepeated(passwordBytes, input, saltLength, passwordLength);
        byte[] adjust = new byte[blockSize];
        byte[] chunk = new byte[blockSize];
        int round = 0;
        while (true) {
            messageDigest.update(diversifier);
            messageDigest.update(input);
            // digest() resets the MessageDigest, so each later digest(hash) call hashes only the
            // previous result.
            byte[] hash = messageDigest.digest();
            for (int iteration = 1; iteration < iterations; ++iteration) {
                hash = messageDigest.digest(hash);
            }
            // keyLength is cut by digestLength after each round, so this copies the remaining
            // bytes: for 24 bytes, round 0 copies 20 at offset 0 and round 1 copies 4 at offset
            // 20.
            System.arraycopy(hash, 0, key, digestLength * round, Math.min(keyLength, digestLength));
            if (round + 1 == blockCount) {
                // Zeroes the converted password copy before the key is returned.
                Arrays.fill(passwordBytes, (byte) 0);
                if (debug != null) {
                    debug.exit(16384L, logSource, strings[5], key);
                }
                return key;
            }
            // A 20-byte hash fills adjust as three full copies plus its first 4 bytes.
            PKCS12KeyDerivation.fillRepeated(hash, adjust, 0, adjust.length);
            BigInteger increment = new BigInteger(1, adjust).add(BigInteger.ONE);
            // Add the increment to every block of the input, keeping only the low blockSize bytes
            for (int offset = 0; offset < input.length; offset += blockSize) {
                if (chunk.length != blockSize) {
                    chunk = new byte[blockSize];
                }
                System.arraycopy(input, offset, chunk, 0, blockSize);
                // Each 64-byte input block is read as an unsigned number and the addend is added
                // to it.
                chunk = new BigInteger(1, chunk).add(increment).toByteArray();
                int excess = chunk.length - blockSize;
                // A sum of 65 or more bytes keeps only its low 64 bytes, which drops the carry or
                // sign byte.
                if (excess >= 0) {
                    System.arraycopy(chunk, excess, input, offset, blockSize);
                } else if (excess < 0) {
                    // A sum shorter than 64 bytes is right-aligned, with the leading bytes zeroed.
                    Arrays.fill(input, offset, offset + -excess, (byte) 0);
                    System.arraycopy(chunk, 0, input, offset + -excess, chunk.length);
                }
            }
            ++round;
            keyLength -= digestLength;
        }
    }

    /**
     * Rounds value up to the next multiple: roundUp(70, 64) = 133/64*64 = 128, and roundUp(0, 64)
     * = 0.
     */
    private static int roundUp(int value, int multiple) {
        if (debug != null) {
            debug.entry(40960L, logSource, strings[0], new Integer(value), new Integer(multiple));
            debug.exit(40960L, logSource, strings[0], (value + (multiple - 1)) / multiple * multiple);
        }
        return (value + (multiple - 1)) / multiple * multiple;
    }

    /**
     * Fills target[offset, offset+length) with source repeated: source of 3 bytes and length 8
     * gives two full copies and then the first 2 bytes.
     */
    private static void fillRepeated(byte[] source, byte[] target, int offset, int length) {
        if (debug != null) {
            Object[] params = new Object[]{
                    source,
                    target,
                    new Integer(offset),
                    new Integer(length)
            };
            debug.entry(40960L, logSource, strings[1], params);
        }
        // An empty source gives zero full copies, so only the final partial copy is attempted.
        int fullCopies = source.length == 0 ? 0 : length / source.length;
        int copies = 0;
        int position = 0;
        while (copies < fullCopies) {
            System.arraycopy(source, 0, target, position + offset, source.length);
            ++copies;
            position += source.length;
        }
        System.arraycopy(source, 0, target, position + offset, length - position);
        if (debug != null) {
            debug.exit(40960L, logSource, strings[1]);
        }
    }

    /**
     * Converts each char to two bytes, high byte first. A non-empty array gets two trailing zero
     * bytes, while null or empty input gives an empty array.
     */
    private static byte[] toUnicodeBytes(char[] chars) {
        byte[] bytes = new byte[]{};
        if (debug != null) {
            debug.entry(40960L, logSource, strings[18], chars);
        }
        if (chars == null) {
            if (debug != null) {
                debug.exit(40960L, logSource, strings[19], bytes);
            }
            return bytes;
        }
        // Big-endian UTF-16 with a two-byte zero terminator
        if (chars.length > 0) {
            bytes = new byte[(chars.length + 1) * 2];
        }
        int charIndex = 0;
        int byteIndex = 0;
        while (charIndex < chars.length) {
            bytes[byteIndex] = (byte) (chars[charIndex] >>> 8 & 255);
            bytes[byteIndex + 1] = (byte) (chars[charIndex] & 255);
            ++charIndex;
            byteIndex += 2;
        }
        if (debug != null) {
            debug.exit(40960L, logSource, strings[17], bytes);
        }
        return bytes;
    }

    /**
     * Returns the array unchanged when it is empty or has two or more characters; only a single
     * character is XORed here.
     */
    private static char[] xorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ 58);
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then returns the
     * interned result; an empty array gives an interned empty string.
     */
    private static String decodeString(char[] chars) {
        if (chars.length == 0) {
            return new String(chars).intern();
        }
        int index = 0;
        // A non-empty array always has its first character decoded
        do {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 17;
                    break;
                }
                case 1: {
                    key = 29;
                    break;
                }
                case 2: {
                    key = 71;
                    break;
                }
                case 3: {
                    key = 82;
                    break;
                }
                default: {
                    key = 58;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
            ++index;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
