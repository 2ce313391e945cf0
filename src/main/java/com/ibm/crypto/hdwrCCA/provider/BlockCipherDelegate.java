/*
 * Wraps another SymmetricCipher and drives it one block at a time. setCipher must be called first:
 * it stores the inner cipher and its block size, and encrypt and decrypt then step through the
 * input by that size, handing each block to the inner cipher at matching input and output offsets.
 * init passes the key on to the inner cipher except for two key formats, and getIV always returns
 * null. When a Debug instance exists, each method logs entry and exit using labels from a static
 * string table that the static block builds through xorChars and unmaskString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class BlockCipherDelegate extends SymmetricCipher
{
	/**
	 * Inner cipher that does the per-block work; it is null until setCipher accepts one, and init,
	 * encrypt and decrypt dereference it, so setCipher must come before them.
	 */
	private SymmetricCipher cipher;
	/**
	 * Step size for encrypt and decrypt, taken from the inner cipher in setCipher; it is -1 until
	 * then.
	 */
	private int blockSize;

	private static Debug debugger;
	private static String className;
	/**
	 * Trace labels and exception messages, filled once by the static block and picked by index in
	 * each method.
	 */
	private static final String strings[];

	static
	{
		String strs[] = new String[9];
		strs[0] = unmaskString(xorChars(""));
		strs[1] = unmaskString(xorChars(""));
		strs[2] = unmaskString(xorChars(""));
		strs[3] = unmaskString(xorChars(""));
		strs[4] = unmaskString(xorChars(""));
		strs[5] = unmaskString(xorChars(""));
		strs[6] = unmaskString(xorChars(""));
		strs[7] = unmaskString(xorChars(""));
		strs[8] = unmaskString(xorChars(""));
		strings = strs;
		debugger = Debug.getInstance(unmaskString(xorChars("")));
		className = unmaskString(xorChars(""));
	}

	BlockCipherDelegate()
	{
		blockSize = -1;
		cipher = null;
	}

	//set cipher to use with block cipher
	void setCipher(SymmetricCipher cipherObj) throws NoSuchAlgorithmException
	{
		if (debugger != null)
			debugger.entry(16384L, className, strings[1], cipherObj);

		// blockSize is assigned inside the test, so a rejected cipher still overwrites it with its
		// non-positive size while cipher keeps its previous value.
		if (cipherObj != null && (blockSize = cipherObj.getBlockSize()) > 0)
			cipher = cipherObj;
		else
		{
			if (debugger != null)
				debugger.text(16384L, className, strings[1], strings[2]);
			throw new NoSuchAlgorithmException(strings[2]);
		}

		if (debugger != null)
			debugger.exit(16384L, className, strings[1]);
	}

	@Override
	int getBlockSize()
	{
		if (debugger != null)
			debugger.entry(16384L, className, strings[6]);

		int retval = -1;
		// Asks the inner cipher each time instead of returning the cached blockSize, and reports
		// -1 when no cipher is set.
		if (cipher != null)
			retval = cipher.getBlockSize();

		if (debugger != null)
			debugger.exit(16384L, className, strings[6], retval);

		return retval;
	}

	@Override
	void init(Key key) throws InvalidKeyException
	{
		if (debugger != null)
			debugger.entry(16384L, className, strings[0], key);

		// Keys whose format matches either stored string, ignoring case, are accepted without
		// reaching the inner cipher; every other key goes to cipher.init.
		if (!(key.getFormat().equalsIgnoreCase(strings[8]) || key.getFormat().equalsIgnoreCase(strings[7])))
			cipher.init (key);

		if (debugger != null)
			debugger.exit(16384L, className, strings[0]);
	}

	@Override
	void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (debugger != null)
			debugger.entry(16384L, className, strings[0], key, params);

		// The parameter spec is only traced; only the key reaches the one-argument init.
		init (key);

		if (debugger != null)
			debugger.exit(16384L, className, strings[0]);
	}

	@Override
	void encrypt(byte inbuff[], int in_offset, int in_len, byte outbuff[], int out_offset) throws IllegalBlockSizeException
	{
		int in_end = in_offset+in_len;

		if (debugger != null)
		{
			Object segment[] = new Object[5];
			segment[0] = inbuff;
			segment[1] = new Integer (in_offset);
			segment[2] = new Integer (in_len);
			segment[3] = outbuff;
			segment[4] = new Integer (out_offset);
			debugger.entry(16384L, className, strings[4], segment);
		}

		// Walks the input one block at a time: for example, in_len 16 with blockSize 8 calls the
		// inner cipher at offsets 0 and 8, and in_len 0 makes no call.
		while (in_offset < in_end)
		{
			cipher.encrypt(inbuff, in_offset, blockSize, outbuff, out_offset);
			in_offset += blockSize;
			out_offset += blockSize;
		}

		if (debugger != null)
			debugger.exit(16384L, className, strings[4]);
	}

	@Override
	void decrypt(byte inbuff[], int in_offset, int in_len, byte outbuff[], int out_offset) throws IllegalBlockSizeException
	{
		int in_end = in_offset+in_len;

		if (debugger != null)
		{
			Object segment[] = new Object[5];
			segment[0] = inbuff;
			segment[1] = new Integer (in_offset);
			segment[2] = new Integer (in_len);
			segment[3] = outbuff;
			segment[4] = new Integer (out_offset);
			debugger.entry(16384L, className, strings[5], segment);
		}

		// Same block walk as encrypt, with the output offset advancing in step with the input
		// offset.
		while (in_offset < in_end)
		{
			cipher.decrypt(inbuff, in_offset, blockSize, outbuff, out_offset);
			in_offset += blockSize;
			out_offset += blockSize;
		}

		if (debugger != null)
			debugger.exit(16384L, className, strings[5]);
	}

	@Override
	byte[] getIV()
	{
		if (debugger != null)
		{
			debugger.entry(16384L, className, strings[3]);
			debugger.exit(16384L, className, strings[3], null);
		}

		// No IV is held here, so callers always get null.
		return null;
	}

	// a single-character string carries its first-character mask here
	private static char[] xorChars (String strings)
	{
		int len = 0;
		// Only a one-character input has its character XORed with 0x49; longer inputs come back
		// unchanged for unmaskString.
		int k = 0x49;
		char chars[] = strings.toCharArray();
		len = chars.length;
		if (len == 1)
		{
			char a = ((char)((int) chars[0] ^ k));
			chars[0] = a;
		}
		return chars;
	}
	
	// reverses the rolling five-byte XOR mask on the string constants
	private static String unmaskString(char chars[]) {
		int k0 = 0;
		int len;
		int key;
		boolean b;
		len = chars.length;
		b = len <= k0;
		key = 0;
		while(true)
		{
			// A zero-length array returns at once without entering the loop.
			for (;b;)
			{
				return new String(chars).intern();
			}
			do
			{
				// The key cycles through five values by position: for example, index 7 gives 7 % 5
				// = 2 and key 124, and index 5 wraps back to 0x69.
				switch(k0 % 5)
				{
					case 0:
						key = 0x69;
						break;
					case 1:
						key = 97;
						break;
					case 2:
						key = 124;
						break;
					case 3:
						key = 105;
						break;
					default:
						key = 73;
						break;
				}
				int k = (int) chars[k0] ^ key;
				char c = (char)k;
				chars[k0]=c;
				k0 += 1;
				len -= 1;
				b = len != 0;
			}
			while (b);
			// The result is interned, so equal constants share one String instance.
			return new String(chars).intern();
		}
	}
	
}
