/*
 * Implements cipher-block chaining on top of a block cipher held in the cipher field. setCipher
 * must come first, because it fixes blockSize and allocates the chain and scratch buffers that
 * both init methods and both data methods use. init passes the key to the wrapped cipher and sets
 * the IV, either random or from an IvParameterSpec, and copies it into chain. encrypt and decrypt
 * then work one block at a time and update chain after each block, so later calls continue the
 * same chain until reset copies iv back. Labels for tracing and exception messages come from a
 * table built when the class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CBCMode extends SymmetricCipher
    implements FeedbackCipher {

    /**
     * IV from the last init, used by reset to restart the chain; getIV returns this array itself,
     * not a copy.
     */
    private byte[] iv = null;
    /**
     * Previous ciphertext block, or the IV before the first block: XORed into each plaintext block
     * before encryption and into each decrypted block after it.
     */
    private byte[] chain;
    /**
     * Work buffer of one block, shared by encrypt and decrypt, so calls on one instance must not
     * overlap.
     */
    private byte[] scratch;
    /**
     * Wrapped cipher that transforms single blocks; this class only adds the chaining around it.
     */
    private SymmetricCipher cipher;
    /**
     * Stays -1 until setCipher stores the wrapped cipher's block size, which then sets the length
     * of chain, scratch and any random IV.
     */
    private int blockSize = -1;

    private static final String feedback;

    /**
     * Every tracing call in this class first checks that debug is non-null, so no tracing happens
     * without a Debug instance.
     */
    private static Debug debug;
    private static String debugName;

    /**
     * Current feedback mode.
     * @return feedback mode
     */
    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(16384L,
                CBCMode.debugName, strings[17]);
            debug.exit(16384L,
                CBCMode.debugName, strings[17], feedback);
        }
        return feedback;
    }

    void setCipher(SymmetricCipher cipher)
        throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L,
                CBCMode.debugName, strings[5], cipher);
        }

        // blockSize is assigned inside the test, so a non-null cipher rejected for a size of zero
        // or less still leaves that size stored. A null cipher short-circuits before getBlockSize
        // is called.
        if ((cipher == null) || (blockSize = cipher.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(16384L,
                    CBCMode.debugName, strings[5], strings[6]);
            }
            throw new NoSuchAlgorithmException(strings[6]);
        }

        this.cipher = cipher;
        // New buffers on each call, so binding another cipher drops any chaining state; iv is left
        // unchanged.
        scratch = new byte[blockSize];
        chain = new byte[blockSize];

        if (debug != null) {
            debug.exit(16384L,
                CBCMode.debugName, strings[5]);
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[0]);
            debug.exit(16384L,
                debugName, strings[0], new Integer(blockSize));
        }
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, debugName, strings[3]);
            debug.exit(16384L, debugName, strings[3], iv);
        }
        return iv;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L,
                debugName, strings[15], key);
        }
        if (!key.getFormat().equalsIgnoreCase(strings[12]) &&
            !key.getFormat().equalsIgnoreCase(strings[9])) {
            cipher.init(key);
        }
        java.security.SecureRandom sr = null;
        // Asks for a named SecureRandom algorithm; if none is available, it logs the exception and
        // uses the default SecureRandom instead.
        try {
            sr = java.security.SecureRandom.getInstance(strings[18]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L,
                    debugName, strings[15], e);
            }
            sr = new java.security.SecureRandom();
        }
        // A new array on each init, so an IV returned earlier by getIV is not changed.
        iv = new byte[blockSize];
        sr.nextBytes(iv);
        // chain starts equal to iv; encrypt and decrypt overwrite chain but leave iv intact for
        // reset.
        System.arraycopy(iv, 0, chain, 0, blockSize);

        if (debug != null) {
            debug.exit(16384L,
                debugName, strings[15]);
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L,
                debugName, strings[15], key, params);
        }
        if (key == null) {
            if (debug != null) {
                debug.text(16384L,
                    debugName, strings[15], strings[14]);
            }
            throw new InvalidKeyException(strings[14]);
        }
        if (!key.getFormat().equalsIgnoreCase(strings[12]) &&
            !key.getFormat().equalsIgnoreCase(strings[9])) {
            cipher.init(key);
        }
        // Only an IvParameterSpec is accepted; null or any other spec type throws.
        if ((params == null) ||
            !(params instanceof IvParameterSpec)) {
            if (debug != null) {
                debug.text(16384L,
                    debugName, strings[15], strings[7]);
            }
            throw new InvalidAlgorithmParameterException(strings[7]);
        }
        iv = ((IvParameterSpec)params).getIV();

        // The IV must match the block of the key's algorithm: 8 bytes for DES and DESede keys, 16
        // for AES keys. For example, a 16-byte IV with a DESedeKey throws. A null IV and a wrong
        // length log different texts but throw the same message.
        if ((key instanceof DESKey) || (key instanceof DESedeKey)) {
            if ((iv == null) || (iv.length != 8)) {
                if (debug != null) {
                    if (iv == null) {
                        debug.text(16384L,
                            debugName, strings[15], strings[10]);
                    } else {
                        debug.text(16384L,
                            debugName, strings[15],
                            strings[8] +iv.length);
                    }
                }
                throw new InvalidAlgorithmParameterException(strings[16]);
            }
        } else if (key instanceof AESKey) {
            if ((iv == null) || (iv.length != 16)) {
                if (debug != null) {
                    if (iv == null) {
                        debug.text(16384L,
                            debugName, strings[15], strings[10]);
                    } else {
                        debug.text(16384L,
                            debugName, strings[15],
                            strings[8] +iv.length);
                    }
                }
                throw new InvalidAlgorithmParameterException(strings[13]);
            }
        } else {
            // Other key types skip the length check and are only logged. The copy below then needs
            // at least blockSize IV bytes, or System.arraycopy throws IndexOutOfBoundsException.
            if (debug != null) {
                debug.text(16384L,
                    debugName, strings[15],
                    strings[11] + key.getAlgorithm());
            }
        }
        System.arraycopy(iv, 0, chain, 0, blockSize);

        if (debug != null) {
            debug.exit(16384L,
                debugName, strings[15]);
        }
    }

    @Override
    public void reset() {
        // restore the chaining block from the IV
        if (debug != null) {
            debug.entry(16384L,
                debugName, strings[4]);
        }
        System.arraycopy(iv, 0, chain, 0, blockSize);
        if (debug != null) {
            debug.exit(16384L,
                debugName, strings[4]);
        }
    }

    @Override
    void encrypt(byte[] plain, int pOffset, int pLength,
                 byte[] cipher, int cOffset)
        throws IllegalBlockSizeException {
        if (debug != null) {
            Object[] parameters = new Object[5];
            parameters[0] = plain;
            parameters[1] = new Integer(pOffset);
            parameters[2] = new Integer(pLength);
            parameters[3] = cipher;
            parameters[4] = new Integer(cOffset);
            debug.entry(16384L, debugName, strings[1],
                parameters);
        }
        // Example: with blockSize 8, pOffset 0 and pLength 16, the loop runs at offsets 0 and 8
        // and writes 16 output bytes starting at cOffset.
        int idx = pOffset + pLength;
        while (pOffset < idx) {
            for (int j = 0; j < blockSize; j++)
                scratch[j] = (byte) (plain[j + pOffset] ^ chain[j]);
            this.cipher.encrypt(scratch, 0, blockSize, cipher, cOffset);
            // Read back from the output after it is written, so the next block chains to the
            // ciphertext just produced.
            System.arraycopy(cipher, cOffset, chain, 0, blockSize);
            pOffset += blockSize;
            cOffset += blockSize;
        }
        if (debug != null) {
            debug.exit(16384L,
                debugName, strings[1]);
        }
    }

    @Override
    void decrypt(byte[] cipher, int cOffset, int cLength,
                 byte[] plain, int pOffset)
        throws IllegalBlockSizeException {
        byte[] ctCopy = null;
        int idx = cOffset + cLength;
        if (debug != null) {
            Object[] parameters = new Object[5];
            parameters[0] = cipher;
            parameters[1] = new Integer(cOffset);
            parameters[2] = new Integer(cLength);
            parameters[3] = plain;
            parameters[4] = new Integer(pOffset);
            debug.entry(16384L,
                debugName, strings[2], parameters);
        }
        // When decrypting in place with the output starting at the input or less than one block
        // before it, writing plaintext would overwrite ciphertext still needed as the next chain.
        // For example, with blockSize 16, cOffset 4 and pOffset 0, writing bytes 0..15 clobbers
        // ciphertext bytes 4..15. In that case the whole input array is cloned first.
        if ((cipher == plain) &&
            (cOffset >= pOffset) &&
            ((cOffset - pOffset) < blockSize))
            ctCopy = (byte[])cipher.clone();
        while (cOffset < idx) {
            this.cipher.decrypt(cipher, cOffset, blockSize, scratch, 0);
            for (int j = 0; j < blockSize; j++)
                plain[j + pOffset] = (byte) (scratch[j] ^ chain[j]);
            // The current ciphertext block becomes the chain, taken from the clone when the output
            // may have overwritten it.
            if (ctCopy == null)
                System.arraycopy(cipher, cOffset, chain, 0, blockSize);
            else
                System.arraycopy(ctCopy, cOffset, chain, 0, blockSize);
            cOffset += blockSize;
            pOffset += blockSize;
        }
        if (debug != null) {
            debug.exit(16384L,
                CBCMode.debugName, strings[2]);
        }
    }

	/**
	 * The decryption method.
	 */
	private static char[] decodeChars(String src) {
		// Arrays of two or more chars come back unchanged. A one-char array falls out of the loop
		// after a single pass and gets that char masked. The loop never repeats, because the
		// length here is at least 1.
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
		dst[0] ^= 16;
		return dst;
	}

	/**
	 * XORs each char of the given array in place, so the caller's array is modified, and returns
	 * the result as an interned String.
	 */
	private static String decodeString(char[] src) {
		char[] dst = src;
		if (dst.length == 0) {
			return new String(dst).intern();
		}
		int i = 0;
		char ch;
		do {
			// The key char depends on i % 5, so position 5 reuses the key for position 0; the
			// default branch handles position 4.
			switch(i % 5) {
			default:
				ch = 16;
				break;
			case 0:
				ch = 16;
				break;
			case 1:
				ch = 48;
				break;
			case 2:
				ch = 17;
				break;
			case 3:
				ch = 20;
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
	private static final String[] strings = new String[19];

	/**
	 * String Decoder Loop
	 */
	static {
		// Runs at class load. It decodes feedback first, then one table slot per loop pass in
		// index order, then the debug instance and its name. So strings is complete before any
		// instance method reads it by index.
		String[] cipherStrings = strings;
		int index = 0;
		String encrypted = ""; // encoded string
		boolean done = false;

		String value;
		value = CBCMode.decodeString(CBCMode.decodeChars(encrypted));
		feedback = value;
		encrypted = "";
		// state is the slot last filled, with -1 meaning none. The default branch fills slot 0,
		// each case k fills slot k+1, and case 17 fills slot 18 and stops the loop after 19
		// passes.
		int state = -1;	// decryption state

		do {
			value = CBCMode.decodeString(CBCMode.decodeChars(encrypted));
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
					state = 12;
					cipherStrings[index] = value;
					encrypted = "";
					index = 13;
					cipherStrings = strings;
					break;
				case 12:
					state = 13;
					cipherStrings[index] = value;
					encrypted = "";
					index = 14;
					cipherStrings = strings;
					break;
				case 13:
					state = 14;
					cipherStrings[index] = value;
					encrypted = "";
					index = 15;
					cipherStrings = strings;
					break;
				case 14:
					state = 15;
					cipherStrings[index] = value;
					encrypted = "";
					index = 16;
					cipherStrings = strings;
					break;
				case 15:
					state = 16;
					cipherStrings[index] = value;
					encrypted = "";
					index = 17;
					cipherStrings = strings;
					break;
				case 16:
					state = 17;
					cipherStrings[index] = value;
					encrypted = "";
					index = 18;
					cipherStrings = strings;
					break;
				case 17:
					cipherStrings[index] = value;
					done = true;
					break;
			}
		} while (!done);

		// debug keeps whatever getInstance returns, and the tracing calls above act only when that
		// is non-null.
		debug = Debug.getInstance(CBCMode.decodeString(CBCMode.decodeChars("")));
		debugName = CBCMode.decodeString(CBCMode.decodeChars(""));
	}
}
