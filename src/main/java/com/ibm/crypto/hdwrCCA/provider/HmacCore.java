package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
 * The HMAC (RFC 2104) over a message digest, the base of the HMAC classes that
 * name their digest and its lengths (HmacSHA1). It follows HmacMD5's logic.
 */
public class HmacCore extends MacSpi implements Cloneable {
	private MessageDigest digest;
	private byte[] opad, ipad;
	private boolean padPending = true;
	private final int digestLength;
	private final int blockLength;

	/**
	 * Construct the object for the named digest.
	 *
	 * @param algorithmName the name of the message digest
	 * @param digestLength  the length of the digest, in bytes
	 * @param blockLength   the block length of the digest, in bytes
	 * @exception NoSuchAlgorithmException the digest is not available.
	 */
	protected HmacCore(String algorithmName, int digestLength, int blockLength)
		throws NoSuchAlgorithmException
	{
		digest = MessageDigest.getInstance(algorithmName);
		this.digestLength = digestLength;
		this.blockLength = blockLength;
		ipad = new byte[blockLength];
		opad = new byte[blockLength];
		IBMJCECCA.initialize();
	}

	/**
	 * Return the number of bytes in the output of the mac.
	 */
	@Override
	protected int engineGetMacLength()
	{
		return digestLength;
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
		if ((key == null) || !(key instanceof SecretKey))
			throw new InvalidKeyException("HMAC requires a secret key");
		byte[] keyBytes = key.getEncoded();
		if ((keyBytes == null) || (keyBytes.length == 0))
			throw new InvalidKeyException("HMAC key is empty");
		engineReset();
		if (keyBytes.length > blockLength)
			keyBytes = digest.digest(keyBytes);

		byte[] key64 = new byte[blockLength]; // starts out with zeros
		System.arraycopy(keyBytes, 0, key64, 0, keyBytes.length);
		for (int i = 0; i < blockLength; i++) {
			ipad[i] = (byte) (key64[i] ^ 0x36);
			opad[i] = (byte) (key64[i] ^ 0x5C);
		}

		// Erase sensitive data.
		java.util.Arrays.fill(keyBytes, (byte) 0);
		java.util.Arrays.fill(key64, (byte) 0);
	}

	/**
	 * Add a byte to the current digest.
	 */
	@Override
	protected void engineUpdate(byte input)
	{
		if (padPending) {
			digest.update(ipad);
			padPending = false;
		}
		digest.update(input);
	}

	/**
	 * Add input data to the current digest.
	 * Apply padding on the first call, before the first call to digest.update().
	 */
	@Override
	protected void engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		if (padPending) {
			digest.update(ipad);
			padPending = false;
		}
		digest.update(input, inputOffset, inputLen);
	}

	/**
	 * Finish the digest and return the mac result.
	 */
	@Override
	protected byte[] engineDoFinal()
	{
		if (padPending)
			digest.update(ipad);
		else
			padPending = true;
		byte[] mac = digest.digest();

		digest.update(opad);
		return digest.digest(mac);
	}

	/**
	 * Reset the mac digest. Makes the object available for update() calls.
	 * It is not necessary to call reset() after doFinal().
	 */
	@Override
	protected void engineReset()
	{
		digest.reset(); // remove all previous input data
		padPending = true;
	}

	/**
	 * Create and return a copy at the current state of the object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		HmacCore that = (HmacCore) super.clone();
		that.digest = (MessageDigest) digest.clone();
		that.ipad = (byte[]) ipad.clone();
		that.opad = (byte[]) opad.clone();
		return that;
	}
}
