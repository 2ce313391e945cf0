/*
 * Configures the shared HmacKeyGeneratorBase with a 64-byte key length and two names built at
 * class load. The constructor passes those to the base constructor and then writes an exit trace.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

public final class HmacSHA1KeyGenerator extends HmacKeyGeneratorBase {
	private static final int keyLength = 64; // 64 bytes = 512 bits
	private static final String algorithmName, keyAlgorithmName, strings;

	static {
		// Runs before any constructor, so both names are set when the super call reads them.
		strings = decodeToString(decodeToChars(""));
		keyAlgorithmName = decodeToString(decodeToChars(""));
		algorithmName = decodeToString(decodeToChars(""));
		debug = Debug.getInstance(decodeToString(decodeToChars("")));
		debugSource = decodeToString(decodeToChars(""));
	}

	/**
	 * These have no initializer, so the static block's assignments above are not overwritten.
	 */
	private static Debug debug;
	private static String debugSource;

	/**
	 * Load the resources for the object.
	 */
	public HmacSHA1KeyGenerator() {
		super(algorithmName, keyAlgorithmName, keyLength);
		if (debug != null)
			debug.exit(16384L, debugSource, strings);
	}

	// Decoding of the obfuscated string constants.
	private static char[] decodeToChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 0)
			return c;
		int length;
		// The loop body runs once. Only a one-char array gets its first char XORed, and longer
		// arrays return as they are.
		do {
			length = c.length;
			if (length >= 2)
				return c;
		} while (length == 0);
		c[0] ^= 0x50;
		return c;
	}

	private static String decodeToString(char[] c) {
		if (c.length == 0)
			return new String(c).intern();
		int length = c.length;
		int i = 0;
		// Same period-5 in-place XOR as the other classes, but with this class's own key values.
		do {
			int key;
			switch (i % 5) {
				case 0 :
					key = 113;
					break;
				case 1 :
					key = 77;
					break;
				case 2 :
					key = 122;
					break;
				case 3 :
					key = 92;
					break;
				default :
					key = 80;
					break;
			}
			c[i] ^= key;
			i++;
		} while (i < length);
		return new String(c).intern();
	}
}
