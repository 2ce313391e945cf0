package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

/***
 * This class contains the attributes that can be supplied to create a
 * DSA hardware key.
 */

public final class DSAKeyHWAttributes implements KeyHWAttributes
{
	private static final String className;
	static final long serialVersionUID = 8846210499809506552L;
	private static final Debug debug;
	private static final String strings[];

	// The messages, the trace component and the class name are stored obfuscated
	// and decoded when the class is loaded.
	static {
		strings = new String[] {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
		};
		debug = Debug.getInstance(decode(prepare("")));
		className = decode(prepare(""));
	}

	byte keyType = 0;
	byte keyUsage = 0;

	/**
	 * Creates the DSA key attributes. Only key type 0 and key usage 3 are accepted.
	 */

    public DSAKeyHWAttributes(byte keyType,byte keyUsage) throws InvalidParameterException 
	{
		if (debug!=null) debug.entry(16384L,className,strings[1],
			new Byte(keyType), new Byte(keyUsage));
		if (keyType != 0) {
			if (debug!=null) debug.text(16384L,className,strings[1],strings[2]);
			throw new InvalidParameterException(strings[2]);
		}
		if (keyUsage != 3) {
			if (debug!=null) debug.text(16384L,className,strings[1],strings[0]);
			throw new InvalidParameterException(strings[0]);
		}
		this.keyType = keyType;
		this.keyUsage = keyUsage;
		if (debug!=null) debug.exit(16384L,className,strings[1]);
	}

    @Override
    public byte getKeyType() 
	{
	    if (debug !=null) debug.entry(16384L,className,strings[4]);
	    if (debug != null) debug.exit(16384L, className, strings[4],keyType);
	    return keyType;
	}
    @Override
    public byte getKeyUsage() 
	{ 
	    if (debug !=null) debug.entry(16384L,className,strings[3]);
	    if (debug != null) debug.exit(16384L, className, strings[3], keyUsage);
	    return keyUsage;
	}

	/**
	 * Turns an obfuscated literal into characters; a single character gets an extra mask.
	 */
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x1d;
		}
		return chars;
	}

	/**
	 * Removes the rotating mask from every character and returns the interned text.
	 */
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 93;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 120;
					break;
				default:
					mask = 29;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
}
