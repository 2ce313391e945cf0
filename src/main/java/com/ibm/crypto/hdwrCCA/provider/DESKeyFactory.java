package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class DESKeyFactory extends SecretKeyFactorySpi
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
		strings = new String[18];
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
		strings[11] = decode(toChars(""));
		strings[12] = decode(toChars(""));
		strings[13] = decode(toChars(""));
		strings[14] = decode(toChars(""));
		strings[15] = decode(toChars(""));
		strings[16] = decode(toChars(""));
		strings[17] = decode(toChars(""));
		
		debug = Debug.getInstance(decode(toChars("")));
		logClassName = decode(toChars(""));
	}

	//obligatory constructor
	public DESKeyFactory()
	{
		if (debug != null)
			debug.entry(16384L, logClassName, strings[7]);
		
		//Make sure the provider is configured
		IBMJCECCA.initialize();
					
		if (debug != null)
			debug.exit(16384L, logClassName, strings[7]);
	}
	
	//This call generates an SecretKey based on the key spec provided.
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec)
		throws InvalidKeySpecException
	{
		DESKey desKey = null;
		
		//Entry log
		if (debug != null)
			debug.entry(16384L, logClassName, strings[8], keySpec);

		if ((keySpec == null) || !((keySpec instanceof DESKeySpec) ||
			(keySpec instanceof javax.crypto.spec.DESKeySpec) ||
			(keySpec instanceof SecretKeySpec) ||
			(keySpec instanceof KeyLabelKeySpec)))
		{
			//Log
			if (debug != null)
				debug.text(16384L, logClassName, strings[8], strings[9]);
				
			throw new InvalidKeySpecException(strings[9]);
		}
	
		//Attempt to generate the secret key
		try
		{
			if (keySpec instanceof SecretKeySpec)
			{
				byte[] sksKey = ((SecretKeySpec)keySpec).getEncoded();
				
				//create a spec around it, so we can check the length
				javax.crypto.spec.DESKeySpec dSpec = new javax.crypto.spec.DESKeySpec(sksKey);
				
				desKey = new DESKey(dSpec.getKey());
			}
			else if (keySpec instanceof KeyLabelKeySpec)
			{
				desKey = new DESKey(strings[10], ((KeyLabelKeySpec)keySpec).getLabelBytes());
			}
			else if (keySpec instanceof DESKeySpec)
			{
				DESKeySpec dSpec = (DESKeySpec)keySpec;
				
				desKey = new DESKey(dSpec.getType(), dSpec.getKey());
			}
			else
			{
				javax.crypto.spec.DESKeySpec dSpec = (javax.crypto.spec.DESKeySpec)keySpec;
				
				desKey = new DESKey(dSpec.getKey());
			}
		}
		catch(InvalidKeyException e)
		{
			//Log
			if (debug != null)
				debug.exception(16384L, logClassName, strings[8], e);
			throw new InvalidKeySpecException(e);
		}
		
		//Exit log
		if (debug != null)
			debug.exit(16384L, logClassName, strings[8], desKey);
			
		return desKey;
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
		throws InvalidKeySpecException
	{
		//Entry log
		if (debug != null)
			debug.entry(16384L, logClassName, strings[14], key, keySpec);
			
		try
		{
			//Make sure the key isn't null and has the expected algorithm
			if (!((key == null) || !(key instanceof SecretKey) ||
				!key.getAlgorithm().equalsIgnoreCase(strings[4])))
			{
				//Get the primary target type
				Class target = Class.forName(strings[16]);
				
				//Get the key format
				String format = key.getFormat();
				
				if ((keySpec == null) || !(target.isAssignableFrom(keySpec)))
				{
					//Log
					if (debug != null)
						debug.text(16384L, logClassName, strings[14], strings[9]);
						
					throw new InvalidKeySpecException(strings[9]);
				}
				
				if (!(strings[2].equalsIgnoreCase(format) || 
					strings[12].equalsIgnoreCase(format) ||
					strings[10].equalsIgnoreCase(format)))
				{
					//Log
					if (debug != null)
						debug.text(16384L, logClassName, strings[14], strings[17]);
						
					throw new InvalidKeySpecException(strings[17]);
				}
				
				//Exit log
				if (debug != null)
					debug.exit(16384L, logClassName, strings[14]);
					
				//Construct the return value
				return new DESKeySpec(key.getEncoded(), format);
			}
			else
			{
				//Log
				if (debug != null)
					debug.text(16384L, logClassName, strings[14], strings[15]);
					
				throw new InvalidKeySpecException(strings[15]);
			}
		}
		catch(InvalidKeyException e)
		{
			//Log
			if (debug != null)
				debug.exception(16384L, logClassName, strings[14], e);
				
			throw new InvalidKeySpecException(strings[13]);
		}
		catch(ClassNotFoundException e)
		{
			//Log
			if (debug != null)
				debug.exception(16384L, logClassName, strings[14], e);
				
			//Unlikely scenario
			throw new InvalidKeySpecException(strings[11] + e.getMessage());
		}
	}
	
	@Override
	protected SecretKey engineTranslateKey(SecretKey key)
		throws InvalidKeyException
	{
		//Entry log
		if (debug != null)
			debug.entry(16384L, logClassName, strings[5], key);
		
		try
		{
			//Make sure the key isn't null
			if (!((key == null) || !key.getAlgorithm().equalsIgnoreCase(strings[4]) ||
				!key.getFormat().equalsIgnoreCase(strings[2])))
			{
				//if it is ours then just return it
				if (key instanceof DESKey)
				{		
					//Exit log
					if (debug != null)
						debug.exit(16384L, logClassName, strings[0], key);
						
					return key;
				}
				else
				{
					//Extract the key spec and rebuild the key from it
					javax.crypto.spec.DESKeySpec keySpec = (javax.crypto.spec.DESKeySpec)engineGetKeySpec(key,
						javax.crypto.spec.DESKeySpec.class);
					
					//Exit log
					if (debug != null)
						debug.exit(16384L, logClassName, strings[3], engineGenerateSecret(keySpec));
					
					return engineGenerateSecret(keySpec);
				}
			}
			else
			{
				//Log
				if (debug != null)
					debug.text(16384L, logClassName, strings[0], strings[6]);
					
				throw new InvalidKeyException(strings[6]);
			}
		}
		catch(InvalidKeySpecException e)
		{
			//Log
			if (debug != null)
				debug.text(16384L, logClassName, strings[0], strings[1]);
				
			throw new InvalidKeyException(strings[1]);
		}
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
		chars[0] ^= 0x29;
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
					mask = 125;
					break;
				case 1:
					mask = 26;
					break;
				case 2:
					mask = 42;
					break;
				case 3:
					mask = 98;
					break;
				default:
					mask = 41;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
			i++;
		}
		while (i < chars.length);
		return new String(chars).intern();
	}
}
