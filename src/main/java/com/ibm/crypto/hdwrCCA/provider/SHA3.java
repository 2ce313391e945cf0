/*
 * A digest type that gives HardwareDigest an algorithm name and a 48-byte output length; the
 * superclass does the hashing. The private constructor copies an existing instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

public final class SHA3 extends HardwareDigest
{
	/**
	 * 48 bytes is 384 bits of output, the size reported to the superclass.
	 */
	private static final int DIGEST_LENGTH = 48;
	private static final int BLOCK_LENGTH  = 128;
	private static final String algorithmName;

	private static Debug debug = null;

	private static String debugName = null;

	static
	{
		algorithmName = decodeString(decodeChars(""));
		debug = Debug.getInstance(decodeString(decodeChars("")));
		debugName = decodeString(decodeChars(""));
	}

	public SHA3()
	{
		super(algorithmName, DIGEST_LENGTH);

		if (debug != null)
		{
			debug.exit(16384L, debugName, algorithmName);
		}
	}

	/**
	 * Copy constructor: hands the source instance to HardwareDigest and traces at level 8192.
	 */
	private SHA3(SHA3 in)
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
			// One-char input: this XOR and key 25 at index 0 give 0x3c ^ 25 = 37 in total.
			chars[0] ^= 0x3c;
		}
		return chars;
	}

	// Removes the rolling five-key XOR mask and returns the interned string.
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The keys repeat every five chars: index 2 and index 7 both use 83.
			switch (i % 5)
			{
			case 0:
				key = 25;
				break;

			case 1:
				key = 85;
				break;

			case 2:
				key = 83;
				break;

			case 3:
				key = 13;
				break;

			default:
				key = 60;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}
}
