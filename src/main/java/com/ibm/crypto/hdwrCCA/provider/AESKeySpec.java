package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * Creates a wrapper for byte key data so the byte key data can
 * be represented as a KeySpec.
 */
public class AESKeySpec
	 implements KeySpec
{
	private static final String stringTable[]={
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
	};

	private byte[] key; /* Original Key data, passed by caller */
	private String type; /* What does the KEY represent */


	public AESKeySpec (byte[] key)
		throws InvalidKeyException
	{
		this(key,0,key.length,stringTable[0]);
	}


	public AESKeySpec (byte[] key, String type)
		throws InvalidKeyException
	{
		this(key,0,key.length,type);
	}


	public AESKeySpec (byte[] key, int offset, int length)
		throws InvalidKeyException
	{
		this(key,offset,length,stringTable[0]);
	}

	/**
	 * Constructs a AESKeySpec using a set of values and an indicated
	 * representation from the given byte array, using the given offset
	 * for the given length.
	 *
	 * @param key The key
	 * @param offset The offset into the array at which the key begins
	 * @param length The key array length
	 * @param type A conveyed indication of what does the KEY represent
	 * @throws InvalidKeyException if key is null, empty, too short, of an unknown type or of an invalid length
	 */
	public AESKeySpec (byte[] key, int offset, int length, String type)
		throws InvalidKeyException
	{
		if (key == null)
		{
			throw new InvalidKeyException(stringTable[3]);
		}

		if (key.length == 0)
		{
			throw new InvalidKeyException(stringTable[6]);
		}

		if ((key.length-offset) < length)
		{
			throw new InvalidKeyException(stringTable[1]);
		}

		if (!stringTable[0].equals(type)
			&& !stringTable[4].equals(type)
			&& !stringTable[7].equals(type))
		{
			throw new InvalidKeyException(stringTable[2]);
		}

		/* Save the key type that was passed in */
		this.type = type;

		/*
		* If the key is to hold non-protected raw data, then we should verify
		* the length of the key matches one of the AES key sizes.
		*/
		if(stringTable[0].equals(type))
		{
			if((length != 16) && (length != 24) && (length != 32))
			{
				throw new InvalidKeyException(stringTable[5]);
			}
		}

		this.key = new byte[length];
		System.arraycopy(key, offset, this.key, 0, length);
	}

	/**
	 * Returns the Key Data passed into the constructor.
	 *
	 * @return A key
	 */
	public byte[] getKey()
	{
		return (byte[]) this.key.clone();
	}

	/*
	 * Returns the indicated key type for the data
	 */
	public String getType()
	{
		return this.type;
	}

	/* Decodes a string by XOR-ing every character with a rotating key */
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 55;
					break;
				case 1:
					mask = 39;
					break;
				case 2:
					mask = 54;
					break;
				case 3:
					mask = 37;
					break;
				default:
					mask = 20;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
