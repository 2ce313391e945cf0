package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacMD5 extends MacSpi implements Cloneable {
	private MessageDigest digest;
	private byte[] opad, ipad;
	private boolean padPending = true;

	private static final int digestLength = 16; // 16 bytes = 128 bits
	private static final int blockLength = 64; // 64 bytes = 512 bits

	private static Debug debug; // class-wide trace facility
	private static String debugSource; // identifies the source for trace messages
	private static final String strings[]; // string constants
	static {
		String[] a = new String[13];

		a[0] = decodeToString(decodeToChars(""));
		a[1] = decodeToString(decodeToChars(""));
		a[2] = decodeToString(decodeToChars(""));
		a[3] = decodeToString(decodeToChars(""));
		a[4] = decodeToString(decodeToChars(""));
		a[5] = decodeToString(decodeToChars(""));
		a[6] = decodeToString(decodeToChars(""));
		a[7] = decodeToString(decodeToChars(""));
		a[8] = decodeToString(decodeToChars(""));
		a[9] = decodeToString(decodeToChars(""));
		a[10] = decodeToString(decodeToChars(""));
		a[11] = decodeToString(decodeToChars(""));
		a[12] = decodeToString(decodeToChars(""));
		strings = a;

		debug = Debug.getInstance(decodeToString(decodeToChars("")));
		debugSource = decodeToString(decodeToChars(""));
	}

	/**
	 * Construct the object and load its resources.
	 */
	public HmacMD5() throws NoSuchAlgorithmException 
	{
		if (debug != null)
			debug.entry(16384L, debugSource, strings[4]);
		try {
			if (Security.getProvider(strings[6]) == null)
				digest = MessageDigest.getInstance(strings[7], strings[5]);
			else
				digest = MessageDigest.getInstance(strings[7], strings[6]);
		} catch (NoSuchAlgorithmException exc) {
			if (debug != null)
				debug.exception(16384L, debugSource, strings[4], exc);
			throw new RuntimeException(exc.getMessage());
		} catch (NoSuchProviderException exc) {
			if (debug != null)
				debug.exception(16384L, debugSource, strings[4], exc);
			throw new RuntimeException(exc.getMessage());
		}
		ipad = new byte[blockLength];
		opad = new byte[blockLength];
		
		IBMJCECCA.initialize();
		if (debug != null)
			debug.exit(16384L, debugSource, strings[4]);
	}
	/**
	 * Return the number of bytes in the output of the mac.
	 */
	@Override
	protected int engineGetMacLength() 
	{
		if (debug != null) {
			debug.entry(16384L, debugSource, strings[9]);
			debug.exit(16384L, debugSource, strings[9], 
				digest.getDigestLength());
		}
		return digest.getDigestLength();
	}
	/**
	 * Initialize the MacSpi object with a Key object that provides the MAC key.
	 *
	 * @param key                    Cannot contain empty key array.
	 * @param params                 Will be ignored.
	 * @exception InvalidKeyException There is something wrong with the MAC key.
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		int i;
		if (debug != null)
			debug.entry(16384L, debugSource, 
				strings[12], key, params);
		if ((key == null) || !(key instanceof SecretKey)) {
			if (debug != null)
				debug.text(16384L, debugSource, strings[12], strings[10]);
			throw new InvalidKeyException(strings[10]);
		}
		byte[] keyBytes = key.getEncoded();
		if ((keyBytes == null) || (keyBytes.length == 0)) {
			if (debug != null)
				debug.text(16384L, debugSource, strings[12], strings[11]);
			throw new InvalidKeyException(strings[11]);
		}
		engineReset(); // drop what an earlier key took in
		if (keyBytes.length > blockLength)
			keyBytes = digest.digest(keyBytes);

		byte[] key64 = null;
		if (keyBytes.length == blockLength)
			key64 = keyBytes;
		else {
			key64 = new byte[blockLength]; // starts out with zeros
			System.arraycopy(keyBytes, 0, key64, 0, keyBytes.length);
			for (i = keyBytes.length; i < blockLength; i++)
				key64[i] = 0;
		}

		for (i = 0; i < blockLength; i++) {
			ipad[i] = (byte) (key64[i] ^ 0x36);
			opad[i] = (byte) (key64[i] ^ 0x5C);
		}

		// Erase sensitive data.
		for (i = 0; i < keyBytes.length; i++)
			keyBytes[i] = 0;
		if (key64 != keyBytes) // separate padded copy
			for (i = 0; i < key64.length; i++)
				key64[i] = 0;
		key64 = null;
		keyBytes = null;

		if (debug != null)
			debug.exit(16384L, debugSource, strings[12]);
	}
	/**
	 * Add a byte to the current digest.
	 */
	@Override
	protected void engineUpdate(byte input) 
	{
		if (debug != null)
			debug.entry(16384L, debugSource, 
				strings[3], new Byte(input));
		if (padPending) {
			digest.update(ipad);
			padPending = false;
		}
		digest.update(input);
		if (debug != null)
			debug.exit(16384L, debugSource, strings[3]);
	}
	/**
	 * Add input data to the current digest.
	 * Apply padding on the first call, before the first call to digest.update().
	 */ 
	@Override
	protected void engineUpdate(
		byte[] input, int inputOffset, int inputLen) 
	{
		if (debug != null) {
			Object[] args = { input, new Integer(inputOffset), new Integer(inputLen) };
			debug.entry(16384L, debugSource, strings[1], args);
		}
		if (padPending) {
			digest.update(ipad);
			padPending = false;
		}
		digest.update(input, inputOffset, inputLen);
		if (debug != null)
			debug.exit(16384L, debugSource, strings[1]);
	}
	/**
	 * Finish the digest and return the mac result.
	 */
	@Override
	protected byte[] engineDoFinal() 
	{
		byte[] mac;
		if (debug != null)
			debug.entry(16384L, debugSource, strings[8]);
		
		if (padPending)
			digest.update(ipad);
		else
			padPending = true;
		mac = digest.digest();

		digest.update(opad);
		mac = digest.digest(mac);
		
		if (debug != null)
			debug.exit(16384L, debugSource, strings[8], mac);
		return mac;
	}
	/**
	 * Reset the mac digest. Makes the object available for update() calls.
	 * It is not necessary to call reset() after doFinal().
	 */
	@Override
	protected void engineReset() 
	{
		if (debug != null)
			debug.entry(16384L, debugSource, strings[0]);
		digest.reset(); // remove all previous input data
		padPending = true;
		if (debug != null)
			debug.exit(16384L, debugSource, strings[0]);
	}

	/**
	 * Create and return a copy at the current state of the object.
	 */
	@Override
	public Object clone() 
	{
		HmacMD5 that = null;
		if (debug != null)
			debug.entry(16384L, debugSource, strings[2]);
		try {
			that = (HmacMD5) super.clone();
			that.digest = (MessageDigest) digest.clone();
			that.ipad = (byte[]) ipad.clone();
			that.opad = (byte[]) opad.clone();
			that.padPending = padPending;
			return that;
		} catch (CloneNotSupportedException exc) {
			if (debug != null)
				debug.exception(16384L, debugSource, strings[2], exc);
			if (debug != null)
				debug.exit(16384L, debugSource, strings[2], that);
			return that;
		}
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
		c[0] ^= 0x4b;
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
					key = 60;
					break;
				case 1 :
					key = 10;
					break;
				case 2 :
					key = 39;
					break;
				case 3 :
					key = 96;
					break;
				default :
					key = 75;
					break;
			}
			c[i] ^= key;
			i++;
		} while (i < length);
		return new String(c).intern();
	}
}
