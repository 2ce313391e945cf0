package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides the cryptographic operations required for mapping
 * between Key objects from functional specifications and translation
 * to other keys
 *
 */
public final class AESKeyFactory
	 extends SecretKeyFactorySpi
{
	/** debug instance */
	private static Debug debug = Debug.getInstance(decode(prepare("")));
	/** debug source string */
	private static String debugSource = decode(prepare(""));

	private static final String stringTable[]={
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
	};

	public AESKeyFactory()
	{
		if(debug != null)
		{
			debug.entry(16384L, debugSource, stringTable[6]);
		}
		if(!IBMJCECCA.isVerified(getClass()))
		{
			throw new SecurityException(stringTable[7]);
		}
		if(debug != null)
		{
			debug.exit(16384L, debugSource, stringTable[6]);
		}
	}

	/**
	 * Converts a key specification into an AES key according to its type.
	 *
	 * @param keySpec The inputted key spec
	 * @return The keySpec converted into an AES key
	 * @throws InvalidKeySpecException if the given key specification is inappropriate for this key factory to produce a secret key.
	 */
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		if(debug != null)
		{
			debug.entry(16384L, debugSource, stringTable[2], keySpec);
		}
		AESKey secretKey = null;

		/* Parse the keySpec based on its type */
		if((keySpec == null) || !(keySpec instanceof AESKeySpec) && !(keySpec instanceof SecretKeySpec) && !(keySpec instanceof KeyLabelKeySpec))
		{
			if(debug != null)
			{
				debug.text(16384L, debugSource, stringTable[2], stringTable[11]);
				debug.exit(16384L, debugSource, stringTable[6]);
			}
			throw new InvalidKeySpecException(stringTable[11]);
		}

		try
		{
			/* If the KeySpec is a SecretKeySpec */
			if(keySpec instanceof SecretKeySpec)
			{
				/* Create a byte array from the KeySpec */
				byte[] key = ((SecretKeySpec)keySpec).getEncoded();

				/* Convert the byte array to the key bytes */
				AESKeySpec aesKeySpec = new AESKeySpec(key);

				/* return the new Secret key */
				secretKey = new AESKey(aesKeySpec.getKey());
			}
			else if(keySpec instanceof KeyLabelKeySpec)
			{
				byte[] key = ((KeyLabelKeySpec)keySpec).getLabelBytes();
				secretKey = new AESKey(stringTable[9],key);
			}
			else if(keySpec instanceof AESKeySpec)
			{
				AESKeySpec aesKeySpec = (AESKeySpec)keySpec;
				secretKey = new AESKey(aesKeySpec.getType(), aesKeySpec.getKey());
			}
			else
			{
				AESKeySpec aesKeySpec = (AESKeySpec)keySpec;
				secretKey = new AESKey(aesKeySpec.getKey());
			}
		}
		catch (InvalidKeyException ike)
		{
			if(debug != null)
			{
				debug.exception(16384L, debugSource, stringTable[2], ike);
			}
			throw new InvalidKeySpecException(ike);
		}

		if(debug != null)
		{
			debug.exit(16384L, debugSource, stringTable[2], secretKey);
		}
		return secretKey;
	}

	/**
	 * Returns a specification (key material) of the given key object.
	 *
	 * @param key The inputted key
	 * @param clazz The required class of the returned key specification
	 * @return The requested key specification
	 * @throws InvalidKeySpecException if the requested key specification is inappropriate for the given key.
	 */
	@Override
	protected KeySpec engineGetKeySpec (SecretKey key, Class clazz)
			 throws InvalidKeySpecException
	{
		if(debug != null)
		{
			debug.entry(16384L, debugSource, stringTable[2], clazz);
		}
		KeySpec keySpec;

		try
		{
			if((key == null) || !(key instanceof SecretKey) ||
				!(key.getAlgorithm().equalsIgnoreCase(stringTable[3])))
			{
				throw new InvalidKeySpecException(stringTable[4]);
			}

			String keyFormat = key.getFormat();

			/* Test the requested KeySpec */
			Class keySpecClass = Class.forName(stringTable[13]);
			/* Make sure this is a valid KeySpec */
			if((clazz == null) || !keySpecClass.isAssignableFrom(clazz))
			{
				if(debug != null)
				{
					debug.text(16384L, debugSource, stringTable[14], stringTable[11]);
				}
				throw new InvalidKeySpecException(stringTable[11]);
			}

			/* Validate the keys key format property */
			if(!(stringTable[0].equalsIgnoreCase(keyFormat)) &&
					!(stringTable[8].equalsIgnoreCase(keyFormat)) &&
					!(stringTable[9].equalsIgnoreCase(keyFormat)))
			{
				if(debug != null)
				{
					debug.text(16384L, debugSource, stringTable[14], stringTable[10]);
				}
				throw new InvalidKeySpecException(stringTable[10]);
			}

			if(debug != null)
			{
				debug.exit(16384L, debugSource, stringTable[14]);
			}

			/* Define an AESKeySpec from the encoded key and its format */
			keySpec = new AESKeySpec(key.getEncoded(), keyFormat);
		}
		catch (InvalidKeyException ike)
		{
			throw new InvalidKeySpecException(stringTable[15]);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new InvalidKeySpecException(stringTable[12] + cnfe.getMessage());
		}

		return keySpec;
	}

	/**
	 * Translates a key object, whose provider may be different, into a
	 * corresponding key object of this key factory.
	 *
	 * @param key The inputted key
	 * @return The translated key
	 * @throws InvalidKeyException if the given key cannot be processed (e.g. the given key has an unrecognized format).
	 */
	@Override
	protected SecretKey engineTranslateKey (SecretKey key)
			 throws InvalidKeyException
	{
		if(debug != null)
		{
			debug.entry(16384L, debugSource, stringTable[2], key);
		}
		AESKeySpec aesKeySpec;

		try
		{
			if ((key == null) || (!key.getAlgorithm().equalsIgnoreCase(stringTable[3]))
			|| (!key.getFormat().equalsIgnoreCase(stringTable[0])))
			{
				throw new InvalidKeyException(stringTable[4]);
			}

			if (key instanceof AESKey)
			{
				/* If this is already an AESKey, no translation is required */
				return key;
			}
			else
			{
				aesKeySpec = (AESKeySpec)engineGetKeySpec(key, AESKeySpec.class);

				if(debug != null)
				{
					debug.exit(16384L, debugSource, stringTable[5], aesKeySpec);
				}
				return engineGenerateSecret(aesKeySpec);
			}
		}
		catch (InvalidKeySpecException ike)
		{
			throw new InvalidKeyException(stringTable[1]);
		}
	}

	/* First step of string decoding: a single character is masked on its own */
	private static char[] prepare(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 4;
		}
		return chars;
	}

	/* Second step of string decoding: XOR every character with a rotating key */
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 57;
					break;
				case 1:
					mask = 113;
					break;
				case 2:
					mask = 6;
					break;
				case 3:
					mask = 48;
					break;
				default:
					mask = 4;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
