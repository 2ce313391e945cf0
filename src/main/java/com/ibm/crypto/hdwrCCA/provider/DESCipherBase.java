/*
 * Checks and stores the key for a DesCipher subclass that also implements DESConstants. init
 * accepts a key only when it is non-null, its algorithm matches one of two stored names, its
 * format matches a third, and getEncoded returns exactly 24 bytes. The accepted bytes go into the
 * inherited keyBytes field, and the two-argument init adds only tracing around the same check.
 * Trace labels and exception messages come from a static string table built at class load by
 * unscrambleChars and unscrambleString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

class DESCipherBase extends DesCipher implements DESConstants
{
	private static Debug debugger;
	private static String className;
	private static final String strings[];

	static
	{
		// Ten entries, used as trace labels and exception messages by init and the constructor.
		String strs[] = new String[10];
		strs[0] = unscrambleString(unscrambleChars(""));
		strs[1] = unscrambleString(unscrambleChars(""));
		strs[2] = unscrambleString(unscrambleChars(""));
		strs[3] = unscrambleString(unscrambleChars(""));
		strs[4] = unscrambleString(unscrambleChars(""));
		strs[5] = unscrambleString(unscrambleChars(""));
		strs[6] = unscrambleString(unscrambleChars(""));
		strs[7] = unscrambleString(unscrambleChars(""));
		strs[8] = unscrambleString(unscrambleChars(""));
		strs[9] = unscrambleString(unscrambleChars(""));
		strings = strs;
		debugger = Debug.getInstance(unscrambleString(unscrambleChars("")));
		className = unscrambleString(unscrambleChars(""));
	}

	DESCipherBase()
	{
		if (debugger != null)
		{
			debugger.entry(16384L, className, strings[9]);
			debugger.exit(16384L, className, strings[9]);
		}
	}

	// set key for this encryption context
	@Override
	void init(Key key) throws InvalidKeyException
	{
		if (debugger != null)
			debugger.entry(16384L, className, strings[6], key);

		// Checks run in the order null, algorithm, format, encoded bytes, length; the first
		// failure throws and leaves keyBytes as it was.
		if (key == null)
		{
			throw new InvalidKeyException (strings[1]);
		}
		else
		{
			// The algorithm must match either of two stored names, ignoring case.
			if (!(key.getAlgorithm().equalsIgnoreCase(strings[4]) || key.getAlgorithm().equalsIgnoreCase(strings[8])))
			{
				if (debugger != null)
					debugger.text(16384L, className, strings[6], strings[2]);
				throw new InvalidKeyException (strings[2]);
			}
			else
			{
				// Only one format, compared ignoring case, is allowed.
				if (!key.getFormat().equalsIgnoreCase(strings[5]))
				{
					if (debugger != null)
						debugger.text(16384L, className, strings[6], strings[0]);
					throw new InvalidKeyException (strings[0]);
				}
				else
				{
					byte encoded[] = key.getEncoded();
					if (encoded == null)
					{
						if (debugger != null)
							debugger.text(16384L, className, strings[6], strings[3]);
						throw new InvalidKeyException (strings[3]);
					}
					else
					{
						// Exactly 8*3 = 24 bytes are required; a 16-byte or 8-byte key, for
						// example, is rejected here.
						if (encoded.length != 8*3)
						{
							if (debugger != null)
								debugger.text(16384L, className, strings[6], strings[7]);
							throw new InvalidKeyException (strings[7]);
						}
					
						// Keeps the array reference that getEncoded returned; no copy is made in
						// this method.
						keyBytes = encoded;
					}
				}
			}
		}
		if (debugger != null)
			debugger.exit(16384L, className, strings[6]);
	}

	// set key with parameters for this encryption context
	@Override
	void init(Key key, AlgorithmParameterSpec paramSpec) throws InvalidKeyException
	{
		if (debugger != null)
			debugger.entry(16384L, className, strings[6], key, paramSpec);
		// paramSpec is only traced; the check and the storage both come from the one-argument
		// init.
		init (key);
		if (debugger != null)
			debugger.exit(16384L, className, strings[6]);
	}

	// a single-character string carries its first-character mask here
	private static char[] unscrambleChars(String strings)
	{
		int len;
		int key = 0x3b;
		char chars[];
		chars = strings.toCharArray();
		len = chars.length;
		// Only a single-character input is XORed with 0x3b; other lengths pass through unchanged.
		if (len == 1) {
			char a = ((char)((int) chars[0] ^ key));
			chars[0] = a;
		}
		return chars;
	}

	// reverses the rolling five-byte XOR mask on the string constants
	private static String unscrambleString (char[] chars)
	{
		int k;
		int k0 = 0;
		int len;
		int key;
		boolean b;
		len = chars.length;
		b = len <= k0;
		key = 0;
		// A zero-length array returns at once without entering the loop.
		for (;b;)
		{
			return new String(chars).intern();
		}
		do
		{
			// The key is chosen by position mod 5: for example, index 4 falls to the default case
			// and uses 0x3b, and index 5 wraps back to 0x77.
			switch (k0 % 5)
			{
				case 0:
					key = 0x77;
					break;
				case 1:
					key = 123;
					break;
				case 2:
					key = 94;
					break;
				case 3:
					key = 122;
					break;
				default:
					key = 0x3b;
					break;
			}
			k = (int) chars[k0] ^ key;
			char c = (char)k;
			chars[k0]=c;
			k0 += 1;
			len -= 1;
			b = len != 0;
		} while (b);
		return new String(chars).intern();
	}

}
