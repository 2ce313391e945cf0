package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key generator of an HMAC, the base of the HMAC key generators that name
 * their algorithms and key length (HmacSHA1KeyGenerator). It follows
 * HmacMD5KeyGenerator's logic.
 */
public class HmacKeyGeneratorBase extends KeyGeneratorSpi {
	private SecureRandom random = null; // default
	private int keySizeBytes;
	private final String algorithmName;
	private final String keyAlgorithmName;

	/**
	 * Constructor for the object.
	 *
	 * @param algorithmName    the name of the default random generator
	 * @param keyAlgorithmName the algorithm name of the keys made
	 * @param keyLength        the default key length, in bytes
	 */
	protected HmacKeyGeneratorBase(String algorithmName, String keyAlgorithmName, int keyLength)
	{
		this.algorithmName = algorithmName;
		this.keyAlgorithmName = keyAlgorithmName;
		keySizeBytes = keyLength;
		IBMJCECCA.initialize();
	}

	/**
	 * Initializes this key generator.
	 * Only required once. It can be called again immediately before retrieving keys.
	 */
	@Override
	protected void engineInit(SecureRandom random)
	{
		this.random = random;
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
		throw new InvalidAlgorithmParameterException("HMAC key generation does not take parameters");
	}

	/**
	 * Initializes this key generator for a certain keysize.
	 * Only required once. It can be called again immediately before retrieving keys.
	 *
	 * @param keysize The key length to create, in bits.
	 */
	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		// round up to the nearest byte
		keySizeBytes = (keysize + 7) / 8;
		engineInit(random);
	}

	/**
	 * Generate the key.
	 */
	@Override
	protected SecretKey engineGenerateKey()
	{
		if (random == null) {
			try {
				random = SecureRandom.getInstance(algorithmName);
			} catch (NoSuchAlgorithmException exc) {
				random = new SecureRandom();
			}
		}
		byte[] bytes = new byte[keySizeBytes];
		random.nextBytes(bytes);
		return new SecretKeySpec(bytes, keyAlgorithmName);
	}
}
