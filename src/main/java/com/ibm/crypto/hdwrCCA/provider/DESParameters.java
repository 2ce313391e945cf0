package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

//Concrete AlgorithmParametersSpi class for CCA Provider
public final class DESParameters extends AlgorithmParametersSpi
{	
	//Debugging
	private static Debug debug;
	
	//Log context
	private static String logClassName;
	
	//Strings
	private final static String[] strings;

	//Decode the string table, then set up debugging
	static
	{
		strings = new String[11];
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		strings[2] = decode(toChars(""));
		strings[3] = decode(toChars(""));
		strings[4] = decode(toChars(""));
		strings[5] = decode(toChars(""));
		strings[6] = decode(toChars(""));
		strings[7] = decode(toChars(""));
		strings[8] = decode(toChars(""));
		strings[9] = decode(toChars(""));
		strings[10] = decode(toChars(""));
		
		debug = Debug.getInstance(decode(toChars("")));
		logClassName = decode(toChars(""));
	}
	
	//Initialization vector
	private byte iv[];
	
	@Override
	protected void engineInit(AlgorithmParameterSpec params)
		throws InvalidParameterSpecException
	{
		//Entry debugging
		if (debug != null)
			debug.entry(16384L, logClassName, strings[0], params);
					
		//Will have to test the type - only supports IvParameterSpec
		if (params instanceof IvParameterSpec)
		{
			byte[] iv = ((IvParameterSpec)params).getIV();
		
			//Ensure valid length - DES is always 8
			if (iv.length != 8)
			{
				//Log
				if (debug != null)
					debug.text(16384L, logClassName, strings[0], strings[1]);
					
				throw new InvalidParameterSpecException(strings[1]);
			}
			this.iv = (byte[])iv.clone();
		}
		else
		{
			//Spec isn't an IvParameterSpec
			if (debug != null)
				debug.text(16384L, logClassName, strings[0], strings[7]);
					
			throw new InvalidParameterSpecException(strings[7]);
		}
					
		//Log
		if (debug != null)
			debug.exit(16384L, logClassName, strings[0]);
	}
	
	@Override
	protected void engineInit(byte[] params)
		throws IOException
	{
		//Initialize Octet
		byte[] octet = null;
		
	    if (debug != null)
			debug.entry(16384L, logClassName, strings[0], params);

		DerInputStream dis;
		try
		{
			dis = new DerInputStream(params);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			//Log
			if (debug != null)
				debug.exception(16384L, logClassName, strings[0], e);
					
			throw new IOException(e.getMessage());
		}
		
		octet = dis.getOctetString();
			
		if (dis.available() != 0)
		{
			//Log
			if (debug != null)
				debug.text(16384L, logClassName, strings[0], strings[2]);
				
			throw new IOException(strings[2]);
		}
	   	 
		//do not allow the init for a bad length
		if (octet.length != 8)
		{
			//Log
			if (debug != null)
				debug.text(16384L, 
					logClassName, strings[0], strings[1]); 

			throw new IOException(strings[1]); 
		} 
			
		this.iv = octet;
		   
	    //Log
		if (debug != null)
			debug.exit(16384L, logClassName, strings[0]);
	}
		
	@Override
	protected void engineInit(byte[] params, String type)
		throws IOException
	{
		//Entry debugging
		if (debug != null)
			debug.entry(16384L, logClassName, strings[0], params, type);
			
		engineInit(params);
			
		if (debug != null)
			debug.exit(16384L, logClassName, strings[0]);
	}
	
	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class spec)
		throws InvalidParameterSpecException
	{
		//Log
		if (debug != null)
			debug.entry(16384L, logClassName, strings[9], spec);

		
		try
		{
			//Only class allowed is the DES init param spec
			if (!Class.forName(strings[6]).isAssignableFrom(spec))
			{
				//Log
				if (debug != null)
					debug.text(16384L, logClassName, strings[9], strings[7]);
					
				throw new InvalidParameterSpecException(strings[7]);
			}
			
			//Construct the return algorithm parameter spec
			IvParameterSpec ap = new IvParameterSpec(iv);
			
			//Log
			if (debug != null)
				debug.exit(16384L, logClassName, strings[9], ap);
					
			//Return the IV parameter spec
			return ap;
		}
		catch(ClassNotFoundException e)
		{
			//Log
			if (debug != null)
				debug.exception(16384L, logClassName, strings[9], e);
					
			throw new InvalidParameterSpecException(strings[8] + e.getMessage());
		}
	}
	
	@Override
	protected byte[] engineGetEncoded()
		throws IOException
	{
		//Entry debugging
		if (debug != null)
			debug.entry(16384L, logClassName, strings[10]);

		//DER-encode the IV as an octet string
		DerOutputStream dos = new DerOutputStream();
		dos.putOctetString(iv);

		if (debug != null)
			debug.exit(16384L, logClassName, strings[10], dos.toByteArray());
				
		return dos.toByteArray();
	}
	
	@Override
	protected byte[] engineGetEncoded(String encoding)
		throws IOException
	{
		if (debug != null)
		{
			debug.entry(16384L, logClassName, strings[10], encoding);
			debug.exit(16384L, logClassName, strings[10], engineGetEncoded());
		}		
				
		return engineGetEncoded();
	}
	
	@Override
	protected String engineToString()
	{
		//Log
		if (debug != null)
			debug.entry(16384L, logClassName, strings[4]);
					
		//Build the output pretty(tm)
		HexDumpEncoder hde = new HexDumpEncoder();
		String ret = strings[3] + hde.encodeBuffer(iv) + strings[5];
		
		//Log
		if (debug != null)
			debug.exit(16384L, logClassName, strings[4], ret);
					
		return ret;
	}
	
	//Turns an encoded string into characters; a one-character string gets
	//an extra mask on its only character
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 0)
			return chars;
		int length;
		do
		{
			length = chars.length;
			if (length >= 2)
				return chars;
		}
		while (length == 0);
		chars[0] ^= 0x65;
		return chars;
	}
	
	//Removes the rotating five-value mask and returns the interned string
	private static String decode(char[] chars)
	{
		if (chars.length == 0)
			return new String(chars).intern();
		int i = 0;
		do
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 85;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 118;
					break;
				case 3:
					mask = 41;
					break;
				default:
					mask = 101;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}
}
