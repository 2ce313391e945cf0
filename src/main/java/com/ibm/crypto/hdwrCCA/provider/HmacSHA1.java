/*
 * Supplies a 20-byte digest length and a 64-byte block length to the shared HmacCore base. A
 * static initializer builds the algorithm name and trace settings once, at class load. The
 * constructor passes the name and both sizes to the base constructor, then writes an exit trace.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.NoSuchAlgorithmException;

public final class HmacSHA1 extends HmacCore {
	private static final int digestLength = 20; // 20 bytes = 160 bits
	private static final int blockLength = 64; // 64 bytes = 512 bits
	private static final String algorithmName, strings;

	static {
		// Runs at class load, before any constructor, so algorithmName is already set when the
		// super call reads it.
		strings = decodeToString(decodeToChars(""));
		algorithmName = decodeToString(decodeToChars(""));
		debug = Debug.getInstance(decodeToString(decodeToChars("")));
		debugSource = decodeToString(decodeToChars(""));
	}

	/**
	 * These have no initializer, so the values the static block above assigned to them are kept.
	 */
	private static Debug debug; 
	private static String debugSource;

	/**
	 * Construct the object and load its resources.
	 */
	public HmacSHA1() throws NoSuchAlgorithmException {
		super(algorithmName, digestLength, blockLength);
		if (debug != null)
			debug.exit(16384L, debugSource, strings);
	}

	// Decoding of the obfuscated string constants.
	private static char[] decodeToChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 0)
			return c;
		int length;
		// The loop body runs once, because c is non-empty here. Arrays of two or more chars return
		// unchanged, and only a one-char array reaches the XOR below.
		do {
			length = c.length;
			if (length >= 2)
				return c;
		} while (length == 0);
		c[0] ^= 0x35;
		return c;
	}

	private static String decodeToString(char[] c) {
		if (c.length == 0)
			return new String(c).intern();
		int length = c.length;
		int i = 0;
		// XORs each char in place with a key that repeats every five positions, then returns the
		// interned result.
		do {
			int key;
			switch (i % 5) {
				case 0 :
					key = 21;
					break;
				case 1 :
					key = 110;
					break;
				case 2 :
					key = 63;
					break;
				case 3 :
					key = 102;
					break;
				default :
					key = 53;
					break;
			}
			c[i] ^= key;
			i++;
		} while (i < length);
		return new String(c).intern();
	}
}
