/*
 * Pads and unpads block-cipher data so that every added byte holds the count of added bytes, for a
 * block size set at construction. pad appends this padding after the data, padLength predicts the
 * count, padWithLen fills a range with its own length, and unpad checks the padding at the end of
 * the data and finds where it starts. A null buffer makes every method except padLength return
 * without writing. unpad reports bad padding as -1, and the writing methods throw
 * ShortBufferException when the buffer is too small.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import javax.crypto.ShortBufferException;

class PKCS5Padding
implements Padding {
    private static Debug debug;
    private static String logSource;
    /**
     * Block size in bytes; padding counts range from 1 to this value.
     */
    private int blockSize;
    private static final String[] strings;

    static {
        // Decode the obfuscated string table
        String[] table = new String[14];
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
        strings = table;
        debug = Debug.getInstance(decodeString(xorChars("")));
        logSource = decodeString(xorChars(""));
    }

    /**
     * Defaults to 8-byte blocks.
     */
    public PKCS5Padding() {
        this.blockSize = 8;
    }

    public PKCS5Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public int pad(byte[] buffer, int offset, int length) throws ShortBufferException {
        if (debug != null) {
            Object[] params = new Object[]{
                    buffer,
                    new Integer(offset),
                    new Integer(length)
            };
            debug.entry(16384L, logSource, strings[8], params);
        }
        if (buffer == null) {
            if (debug != null) {
                debug.exit(16384L, logSource, strings[6], 0);
            }
            return 0;
        }
        byte padValue = (byte) (this.blockSize - length % this.blockSize);
        // Checked before writing, so a buffer too small for the padding is left unchanged.
        if (offset + length + padValue > buffer.length) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[8], strings[7]);
            }
            throw new ShortBufferException(strings[7]);
        }
        for (int index = 0; index < padValue; index++) {
            buffer[index + offset + length] = padValue;
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[9], 0);
        }
        return padValue;
    }

    @Override
    public void padWithLen(byte[] buffer, int offset, int length) throws ShortBufferException {
        if (debug != null) {
            Object[] params = new Object[]{
                    buffer,
                    new Integer(offset),
                    new Integer(length)
            };
            debug.entry(16384L, logSource, strings[12], params);
        }
        if (buffer == null) {
            if (debug != null) {
                debug.exit(16384L, logSource, strings[13]);
            }
            return;
        }
        if (offset + length > buffer.length) {
            if (debug != null) {
                debug.text(16384L, logSource, strings[12], strings[7]);
            }
            throw new ShortBufferException(strings[7]);
        }
        byte padValue = (byte) (length & 255);
        for (int index = 0; index < length; index++) {
            buffer[index + offset] = padValue;
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[11]);
        }
    }

    @Override
    public int unpad(byte[] buffer, int offset, int length) {
        if (debug != null) {
            Object[] params = new Object[]{
                    buffer,
                    new Integer(offset),
                    new Integer(length)
            };
            debug.entry(16384L, logSource, strings[3], params);
        }
        if (buffer == null || length == 0) {
            if (debug != null) {
                debug.exit(16384L, logSource, strings[5], 0);
            }
            return 0;
        }
        byte padValue = buffer[offset + length - 1];
        // The last byte is read unsigned and must be from 1 to blockSize; 0 is always rejected.
        if ((padValue & 255) < 1 || (padValue & 255) > this.blockSize) {
            if (debug != null) {
                debug.exit(16384L, logSource, strings[1], -1);
            }
            return -1;
        }
        // Example: offset 0, length 16 and a last byte of 4 give padStart 12, and bytes 12 to 15
        // must all equal 4.
        int padStart = offset + length - (padValue & 255);
        // Rejects a count larger than the data itself, which would reach before offset.
        if (padStart < offset) {
            if (debug != null) {
                debug.exit(16384L, logSource, strings[4], -1);
            }
            return -1;
        }
        // Every padding byte must match the count; one mismatch returns -1.
        for (int index = 0; index < (padValue & 255); index++) {
            if (buffer[padStart + index] != padValue) {
                if (debug != null) {
                    debug.exit(16384L, logSource, strings[0], -1);
                }
                return -1;
            }
        }
        if (debug != null) {
            debug.exit(16384L, logSource, strings[2], padStart);
        }
        return padStart;
    }

    @Override
    public int padLength(int length) {
        int padLength = this.blockSize - length % this.blockSize;
        if (debug != null) {
            debug.entry(16384L, logSource, strings[10], new Integer(length));
            debug.exit(16384L, logSource, strings[10], padLength);
        }
        return padLength;
    }

    /**
     * Returns the array unchanged when it is empty or has two or more characters; only a single
     * character is XORed.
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
        chars[0] = (char) (chars[0] ^ 70);
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5 and returns the
     * interned string.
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
                    key = 22;
                    break;
                }
                case 1: {
                    key = 7;
                    break;
                }
                case 2: {
                    key = 47;
                    break;
                }
                case 3: {
                    key = 121;
                    break;
                }
                default: {
                    key = 70;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
            ++index;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
