package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class is used to manage the initialization vector (IV).
 * The ASN.1 <code>parameters</code> are as follows.<p>
 * <code>
 * iv ::= OCTET STRING -- 16 octets<br>
 * </code>
 *
 */

public final class AESParameters
	 extends AlgorithmParametersSpi
{
	/* The block size is the number of byte in the IV */
	private static final int BLOCK_SIZE = 16;

	private static final String stringTable[]={
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
	};

	private byte[] iv = null;

	@Override
	protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec)
		throws InvalidParameterSpecException
	{
		IvParameterSpec ivParameterSpec;

		if (!(algorithmParameterSpec instanceof IvParameterSpec))
		{
			throw new InvalidParameterSpecException(stringTable[4]);
		}
		ivParameterSpec = (IvParameterSpec) algorithmParameterSpec;

		/* Retrieve the IV vector, and validate length */
		byte[] iv = ivParameterSpec.getIV();
		if (iv.length != BLOCK_SIZE)
		{
			throw new InvalidParameterSpecException(stringTable[5]);
		}
		this.iv = (byte[]) iv.clone();
	}

	@Override
	protected void engineInit(byte[] bytes)
		throws IOException
	{
		byte[] buffer = null;
		DerInputStream din;
		try
		{
			din = new DerInputStream(bytes);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException(e.getMessage());
		}

		buffer = din.getOctetString();

		/* There can be nothing left */
		if(din.available() != 0)
		{
			throw new IOException(stringTable[6]);
		}

		/* The IV must be exactly one block long */
		if(buffer.length != BLOCK_SIZE)
		{
			throw new IOException(stringTable[5]);
		}

		/* Save the IV bytes */
		this.iv = buffer;
	}

	@Override
	protected void engineInit(byte[] bytes, String decodingMethod)
		throws IOException
	{
		engineInit(bytes);
	}

	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
		throws InvalidParameterSpecException
	{
		try
		{
			/* Get the AlgorithmParameterSpec class for the algorithm */
			Class algParamSpec = Class.forName(stringTable[2]);

			/* Try to verify that the requested AlgorithmParameterSpec object is available */
			if (!(algParamSpec.isAssignableFrom(paramSpec)))
			{
				throw new InvalidParameterSpecException(stringTable[4]);
			}
			else
			{
				/* return the requested AlgorithmParameterSpec object */
				return new IvParameterSpec(this.iv);
			}
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new InvalidParameterSpecException(stringTable[3] + cnfe.getMessage());
		}
	}

	@Override
	protected byte[] engineGetEncoded()
		throws IOException
	{
		DerOutputStream out;

		/* Create a DERValue of the IV */
		out = new DerOutputStream();
		out.putOctetString(iv);

		/* Return the DER encoding */
		return out.toByteArray();
	}

	@Override
	protected byte[] engineGetEncoded(String encodingMethod)
		throws IOException
	{
		return engineGetEncoded();
	}

	@Override
	protected String engineToString()
	{
		String string = stringTable[1];
		HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
		string += hexDumpEncoder.encodeBuffer(this.iv);

		string += stringTable[0];

		return string;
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
					mask = 122;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 16;
					break;
				case 3:
					mask = 6;
					break;
				default:
					mask = 7;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
