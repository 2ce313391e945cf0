package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD5KeyGenerator extends KeyGeneratorSpi {
	private SecureRandom random = null; // default
	private int keySizeBytes = 64; // default is 512 bits

	private static Debug debug; // Class-wide trace facility
	private static String debugSource; // identifies the source for trace messages
	private static final String strings[]; // string constants
	static {
		String[] a = new String[6];

		a[0] = decodeToString(decodeToChars(""));
		a[1] = decodeToString(decodeToChars(""));
		a[2] = decodeToString(decodeToChars(""));
		a[3] = decodeToString(decodeToChars(""));
		a[4] = decodeToString(decodeToChars(""));
		a[5] = decodeToString(decodeToChars(""));
		strings = a;

		debug = Debug.getInstance(decodeToString(decodeToChars("")));
		debugSource = decodeToString(decodeToChars(""));
	}
	/**
	 * Constructor for the object.
	 */

	public HmacMD5KeyGenerator() 
	{
		if (debug != null)
			debug.entry(16384L, debugSource, strings[1]);
		IBMJCECCA.initialize();
		if (debug != null)
			debug.exit(16384L, debugSource, strings[1]);
	}
	/**
	 * Initializes this key generator.
	 * Only required once. It can be called again immediately before retrieving keys.
	 */
	@Override
	protected void engineInit(SecureRandom random) 
	{
		if (debug != null)
			debug.entry(16384L, debugSource, strings[0], random);
		this.random = random;
		if (debug != null)
			debug.exit(16384L, debugSource, strings[0]);
	}
	/**
	 * Initializes this key generator with the given parameters.
	 *
	 * @exception InvalidAlgorithmParameterException There is something wrong with the parameters.
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidAlgorithmParameterException 
	{
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[0], params, random);
			debug.text(16384L, debugSource, strings[0], strings[2]);
		}
		throw new InvalidAlgorithmParameterException(strings[2]);
	}
	/**
	 * Initializes this key generator for a certain keysize.
	 * Only required once. It can be called again immediately before retrieving keys.
	 *
	 * @param keysize                                  The key length to create, in bits.
	 */
	@Override
	protected void engineInit(int keysize, SecureRandom random) 
	{
		if (debug != null)
			debug.entry(16384L, debugSource, 
				strings[0], new Integer(keysize), random);
		// round up to the nearest byte
		keySizeBytes = (keysize + 7) / 8;
		engineInit(random);
		if (debug != null)
			debug.exit(16384L, debugSource, strings[0]);
	}

	/**
	 * Generate the key.
	 */
	@Override
	protected SecretKey engineGenerateKey() 
	{
		if (debug != null)
			debug.entry(16384L, debugSource, strings[5]);
		if (random == null) {
			try {
				random = SecureRandom.getInstance(strings[3]);
			} catch (NoSuchAlgorithmException exc) {
				if (debug != null)
					debug.exception(16384L, debugSource, strings[5], exc);
				random = new SecureRandom();
			}
		}
		SecretKey key;
		byte[] bytes;
		bytes = new byte[keySizeBytes];
		random.nextBytes(bytes);
		key = new SecretKeySpec(bytes, strings[4]);
		if (debug != null)
			debug.exit(16384L, debugSource, strings[5], key);
		return key;
	}

	// Decoding of the obfuscated string constants.
	private static char[] decodeToChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 0)
			return c;
		int length;
		do {
			length = c.length;
			if (length >= 2)
				return c;
		} while (length == 0);
		c[0] ^= 0x62;
		return c;
	}

	private static String decodeToString(char[] c) {
		if (c.length == 0)
			return new String(c).intern();
		int length = c.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0 :
					key = 120;
					break;
				case 1 :
					key = 100;
					break;
				case 2 :
					key = 67;
					break;
				case 3 :
					key = 115;
					break;
				default :
					key = 98;
					break;
			}
			c[i] ^= key;
			i++;
		} while (i < length);
		return new String(c).intern();
	}
}
