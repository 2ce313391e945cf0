/*
 * A digest type that gives HardwareDigest an algorithm name and a 32-byte output length; the
 * superclass does the hashing. The private constructor builds a copy from an existing instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

public final class SHA2 extends HardwareDigest
{
	/**
	 * 32 bytes is 256 bits of output, the size reported to the superclass.
	 */
	private static final int DIGEST_LENGTH = 32;
	private static final int BLOCK_LENGTH  = 64;
	private static final String algorithmName;

	private static Debug debug = null;

	private static String debugName = null;

	static
	{
		algorithmName = decodeString(decodeChars(""));
		debug = Debug.getInstance(decodeString(decodeChars("")));
		debugName = decodeString(decodeChars(""));
	}

	public SHA2()
	{
		super(algorithmName, DIGEST_LENGTH);

		if (debug != null)
		{
			debug.exit(16384L, debugName, algorithmName);
		}
	}

	/**
	 * Copy constructor: passes the source instance on to HardwareDigest and traces at level 8192
	 * instead of 16384.
	 */
	private SHA2(SHA2 in)
	{
		super(algorithmName, DIGEST_LENGTH, in);

		if (debug != null)
		{
			debug.exit(8192L, debugName, algorithmName);
		}
	}

	// Turns a masked constant into chars; a single char gets an extra XOR.
	private static char[] decodeChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 0)
		{
			return chars;
		}
		if (chars.length < 2)
		{
			// One-char input: this XOR and key 25 at index 0 give 0x11 ^ 25 = 8 in total.
			chars[0] ^= 0x11;
		}
		return chars;
	}

	// Removes the rolling five-key XOR mask and returns the interned string.
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key cycles every five chars: index 3 gets 95, and index 8 gets 95 as well.
			switch (i % 5)
			{
			case 0:
				key = 25;
				break;

			case 1:
				key = 37;
				break;

			case 2:
				key = 57;
				break;

			case 3:
				key = 95;
				break;

			default:
				key = 17;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}
}
