/*
 * Creates a signature engine by passing digest, signature and padding names to RsaSignatureBase,
 * which does the signing and verifying. The names come from masked constants decoded once in the
 * static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class SHA1withRSA extends RsaSignatureBase
{
	private static final String digestName;
	private static final String signatureName;
	private static final String paddingName;

	private static Debug debug = null;

	private static String debugName = null;

	/**
	 * The static block runs before any constructor, so all three names are set when super receives
	 * them.
	 */
	static
	{
		signatureName = decodeString(decodeChars(""));
		digestName = decodeString(decodeChars(""));
		paddingName = decodeString(decodeChars(""));
		debug = Debug.getInstance(decodeString(decodeChars("")));
		debugName = decodeString(decodeChars(""));
	}

	public SHA1withRSA() 
	throws NoSuchAlgorithmException, NoSuchProviderException
	{
		super(digestName, signatureName, paddingName);

		if (debug != null)
		{
			debug.exit(16384L, debugName, digestName);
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
			// For a one-char input, this XOR and key 41 at index 0 together XOR the char with 0x44
			// ^ 41 = 109.
			chars[0] ^= 0x44;
		}
		return chars;
	}

	// Removes the rolling five-key XOR mask and returns the interned string.
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Index i uses key i % 5: index 5 gets 41 again, and index 6 gets 83.
			switch (i % 5)
			{
			case 0:
				key = 41;
				break;

			case 1:
				key = 83;
				break;

			case 2:
				key = 104;
				break;

			case 3:
				key = 115;
				break;

			default:
				key = 68;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}
}
