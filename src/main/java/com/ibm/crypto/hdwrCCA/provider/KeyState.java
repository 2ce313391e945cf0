/*
 * Acts as a key holder in the form of a symmetric cipher. init accepts a key only if its algorithm
 * and format match table strings and its encoding is 16, 24 or 32 bytes, and stores that encoding
 * in the package-visible keyBytes. It reports a fixed block size of 16 and no IV. It rejects every
 * encrypt and decrypt call, so it can be initialised but never transforms data. Trace and message
 * labels come from a table decoded once at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class KeyState extends SymmetricCipher {

    /**
     * Encoding from the last successful init, and null before the first one. A failed init throws
     * before assigning, so an earlier value survives.
     */
    byte[] keyBytes = null;

    /**
     * Returned by getBlockSize whatever the key length.
     */
    private static final int blockSize = 16;

    private static Debug debug;
    private static String debugName;

    KeyState() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[0]);
            debug.exit(16384L, debugName, strings[0]);
        }
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L,
                debugName, strings[4], key);
        }
        // Checks run in order: null, algorithm, format, then the encoding; the first failure
        // throws. Only the null case throws without logging.
        if (key == null) {
            throw new InvalidKeyException(strings[8]);
        } else if (!key.getAlgorithm().equalsIgnoreCase(strings[2])) {
            if (debug != null) {
                debug.text(16384L,
                    debugName, strings[4], strings[6]);
            }
            throw new InvalidKeyException(strings[6]);
        } else if (!key.getFormat().equalsIgnoreCase(strings[9])) {
            if (debug != null) {
                debug.text(16384L,
                    debugName, strings[4], strings[3]);
            }
            throw new InvalidKeyException(strings[3]);
        } else {
            // This local shadows the field, so this.keyBytes is set only after every check passes.
            byte[] keyBytes = key.getEncoded();
            // A null encoding and a length other than 16, 24 or 32 throw different messages. For
            // example, a 20-byte encoding logs 20 and throws.
            if (keyBytes == null) {
                if (debug != null) {
                    debug.text(16384L,
                        debugName, strings[4], strings[7]);
                }
                throw new InvalidKeyException(strings[7]);
            } else	if ((keyBytes.length != 16) &&
                (keyBytes.length != 24) &&
                (keyBytes.length != 32)) {
                if (debug != null) {
                    debug.text(16384L,
                        debugName, strings[4],
                        strings[1] + keyBytes.length);
                }
                throw new InvalidKeyException(strings[5]);
            } else {
                this.keyBytes = keyBytes;
            }
        }
        if (debug != null) {
            debug.exit(16384L,
                debugName, strings[4]);
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L,
                debugName, strings[4], key, params);
        }
        init(key);
        if (debug != null) {
            debug.exit(16384L,
                debugName, strings[4]);
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L,
                debugName, strings[12]);
            debug.exit(16384L,
                debugName, strings[12], blockSize);
        }
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[10]);
            debug.exit(16384L, debugName, strings[10], null);
        }
        return null;
    }

    @Override
    void encrypt(byte[] plain, int pOffset, int pLength,
        byte[] cipher, int cOffset) throws IllegalBlockSizeException {
        throw new IllegalBlockSizeException(strings[11] + pLength);
    }

    @Override
    void decrypt(byte[] cipher, int cOffset, int cLength,
        byte[] plain, int pOffset) throws IllegalBlockSizeException {
        throw new IllegalBlockSizeException(strings[11] + cLength);
    }

    /**
     * The decryption method.
     */
    private static char[] decodeChars(String src) {
        // Same scheme as decodeString's companion: two or more chars are returned unchanged, and a
        // single char is masked.
        char[] dst = src.toCharArray();
        if (dst.length == 0) {
            return dst;
        }
        int length;
        do {
            length = dst.length;
            if (length >= 2) {
                return dst;
            }
        } while (length == 0);
        // a single character is masked on its own
        dst[0] ^= 79;
        return dst;
    }

    /**
     * XORs the array in place with a key that repeats every five positions and returns the
     * interned result; the caller's array is changed.
     */
    private static String decodeString(char[] src) {
        char[] dst = src;
        if (dst.length == 0) {
            return new String(dst).intern();
        }
        int i = 0;
        char ch;
        do {
            switch (i % 5) {
                case 0:
                    ch = 'k';
                    break;
                case 1:
                    ch = 'z';
                    break;
                case 2:
                    ch = 'a';
                    break;
                case 3:
                    ch = '(';
                    break;
                default:
                    ch = 'O';
                    break;
            }
            dst[i] = (char)(ch ^ dst[i]);
            i++;
        } while (i < dst.length);
        return new String(dst).intern();
    }

	/**
	 * The strings array.
	 */
	private static final String[] strings = new String[13];

	/**
	 * String Decoder Loop
	 */
	static {
		// Runs at class load and fills the table one slot per loop pass in index order. The
		// default branch (state -1) fills slot 0, each case k fills slot k+1, and case 11 fills
		// slot 12 and ends after 13 passes.
		String[] cipherStrings = strings;
		int index = 0;
		String encrypted = ""; // encoded string
		int state = -1;	// decryption state
		boolean done = false;

		String value;
		do {
			value = KeyState.decodeString(KeyState.decodeChars(encrypted));
			switch (state) {
				default:
					state = 0;
					cipherStrings[index] = value;
					encrypted = "";
					index = 1;
					cipherStrings = strings;
					break;
				case 0:
					state = 1;
					cipherStrings[index] = value;
					encrypted = "";
					index = 2;
					cipherStrings = strings;
					break;
				case 1:
					state = 2;
					cipherStrings[index] = value;
					encrypted = "";
					index = 3;
					cipherStrings = strings;
					break;
				case 2:
					state = 3;
					cipherStrings[index] = value;
					encrypted = "";
					index = 4;
					cipherStrings = strings;
					break;
				case 3:
					state = 4;
					cipherStrings[index] = value;
					encrypted = "";
					index = 5;
					cipherStrings = strings;
					break;
				case 4:
					state = 5;
					cipherStrings[index] = value;
					encrypted = "";
					index = 6;
					cipherStrings = strings;
					break;
				case 5:
					state = 6;
					cipherStrings[index] = value;
					encrypted = "";
					index = 7;
					cipherStrings = strings;
					break;
				case 6:
					state = 7;
					cipherStrings[index] = value;
					encrypted = "";
					index = 8;
					cipherStrings = strings;
					break;
				case 7:
					state = 8;
					cipherStrings[index] = value;
					encrypted = "";
					index = 9;
					cipherStrings = strings;
					break;
				case 8:
					state = 9;
					cipherStrings[index] = value;
					encrypted = "";
					index = 10;
					cipherStrings = strings;
					break;
				case 9:
					state = 10;
					cipherStrings[index] = value;
					encrypted = "";
					index = 11;
					cipherStrings = strings;
					break;
				case 10:
					state = 11;
					cipherStrings[index] = value;
					encrypted = "";
					index = 12;
					cipherStrings = strings;
					break;
				case 11:
					cipherStrings[index] = value;
					done = true;
					break;
			}
		} while (!done);

		// debug keeps whatever getInstance returns, and every trace call in this class runs only
		// when it is non-null.
		debug = Debug.getInstance(KeyState.decodeString(KeyState.decodeChars("")));
		debugName = KeyState.decodeString(KeyState.decodeChars(""));
	}
}
