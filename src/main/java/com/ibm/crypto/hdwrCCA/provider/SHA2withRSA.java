/*
 * Creates a signature engine by passing digest, signature and padding names to RsaSignatureBase,
 * which does the RSA work. The names are decoded once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class SHA2withRSA extends RsaSignatureBase
{
	private static final String digestName;
	private static final String signatureName;
	private static final String paddingName;

	private static Debug debug = null;

	private static String debugName = null;

	static
	{
		// Each name is decoded on its own, so assigning them in a different order than in
		// SHA1withRSA has no effect on the results.
		paddingName = decodeString(decodeChars(""));
		signatureName = decodeString(decodeChars(""));
		digestName = decodeString(decodeChars(""));
		debug = Debug.getInstance(decodeString(decodeChars("")));
		debugName = decodeString(decodeChars(""));
	}

	public SHA2withRSA() 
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
			// One-char input: this XOR and key 119 at index 0 give 0x3a ^ 119 = 77 in total.
			chars[0] ^= 0x3a;
		}
		return chars;
	}

	// Removes the rolling five-key XOR mask and returns the interned string.
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// Index i uses key i % 5; for example, index 4 falls to the default case and uses key
			// 58.
			switch (i % 5)
			{
			case 0:
				key = 119;
				break;

			case 1:
				key = 40;
				break;

			case 2:
				key = 126;
				break;

			case 3:
				key = 95;
				break;

			default:
				key = 58;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}
}
