/*
 * Holds a pair of hardware key attribute bytes: a type of 0, 1 or 2 and a usage of 3 or 4. The
 * values are set in the constructor and read back through the two KeyHWAttributes getters. The
 * constructor checks both values before assigning either field, and throws
 * InvalidParameterException for any other value. Trace names and error messages are static strings
 * built at class load by passing each literal through toXorChars and then charsToString. Tracing
 * runs only when Debug.getInstance returned non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;

public final class RSAKeyHWAttributes implements KeyHWAttributes{
    byte keyType = 0;   // accepted values: 0, 1 or 2
    byte keyUsage = 0;  // accepted values: 3 or 4

    static final long serialVersionUID = -3356106334989837048L;

	private static final com.ibm.misc.Debug debug;

	private static final String className;
	
	public RSAKeyHWAttributes(byte keyType, byte keyUsage) throws InvalidParameterException{
        if (debug != null) debug.entry(16384L,className,RSAKEYHWATTRIBUTES_constructor,keyType,keyUsage);
		
		// The type is checked before the usage, so a call where both are bad reports
		// ErrorMessage1, the type error.
		if(keyType == (byte)0 || keyType == (byte)1|| keyType == (byte)2) {
			if(keyUsage == (byte)4 || keyUsage == (byte)3) {
				this.keyType = keyType;
				this.keyUsage = keyUsage;
			}
			else {
			    if (debug != null) debug.text(16384L,className,RSAKEYHWATTRIBUTES_constructor,RSAKEYHWATTRIBUTES_ErrorMessage2);
				throw new java.security.InvalidParameterException(RSAKEYHWATTRIBUTES_ErrorMessage2);
			}
		}
		else {
		    if (debug != null) debug.text(16384L,className,RSAKEYHWATTRIBUTES_constructor,RSAKEYHWATTRIBUTES_ErrorMessage1);
			throw new java.security.InvalidParameterException(RSAKEYHWATTRIBUTES_ErrorMessage1);
		}
		
        // Reached only on success, because both failure branches throw before this point and skip
        // the exit trace.
        if (debug != null) debug.exit(16384L,className,RSAKEYHWATTRIBUTES_constructor);
	}

	@Override
	public byte getKeyType() {
        // The entry and exit traces are written back to back because the getter does no other
        // work; the exit trace records the value being returned.
        if (debug != null) {
            debug.entry(16384L,
                        className,RSAKEYHWATTRIBUTES_getKeyType);
            debug.exit(16384L,className,
                       RSAKEYHWATTRIBUTES_getKeyType,
                       keyType);
        }
        
		return keyType;
	}

	@Override
	public byte getKeyUsage(){
        if (debug != null) {
            debug.entry(16384L,className,RSAKEYHWATTRIBUTES_getKeyUsage);
            debug.exit(16384L,className,RSAKEYHWATTRIBUTES_getKeyUsage,keyUsage);
        }
        
		return keyUsage;
	}
	
	private static final String RSAKEYHWATTRIBUTES_constructor;
	private static final String RSAKEYHWATTRIBUTES_ErrorMessage1;
	private static final String RSAKEYHWATTRIBUTES_ErrorMessage2;
	private static final String RSAKEYHWATTRIBUTES_getKeyUsage;
	private static final String RSAKEYHWATTRIBUTES_getKeyType;
	
	// decodes the string constants, then sets up tracing
	static {
	    // Every string that the constructor and getters pass to debug is assigned here, so all are
	    // set before any instance can exist; debug itself is created only after these names.
	    RSAKEYHWATTRIBUTES_constructor = charsToString(toXorChars(""));
	    RSAKEYHWATTRIBUTES_ErrorMessage1 = charsToString(toXorChars(""));
	    RSAKEYHWATTRIBUTES_ErrorMessage2 = charsToString(toXorChars(""));
	    RSAKEYHWATTRIBUTES_getKeyUsage = charsToString(toXorChars(""));
	    RSAKEYHWATTRIBUTES_getKeyType = charsToString(toXorChars(""));
	    debug = Debug.getInstance(charsToString(toXorChars("")));
	    className = charsToString(toXorChars(""));
	}
	
	/**
	 * An empty array is returned untouched, a one-char input has its char XORed with 0x46, and
	 * longer input is returned as is. The result is the array from toCharArray, which
	 * charsToString then changes in place.
	 */
	private static char[] toXorChars(String raw)
	{
		char[] cookedChars;
		
		cookedChars = raw.toCharArray();
		if (cookedChars.length == 0)
		{
			return cookedChars;
		}
		
		if (cookedChars.length < 2)
		{
			cookedChars[0] ^= 0x46;
		}
		
		return cookedChars;
	}
	
	private static String charsToString(char[] cookedChars)
	{
		int i;
								
		// Each char is XORed with a key chosen by its index mod 5: 0x7b, 0x42, 0x06, 0x28, then
		// 0x46. For example, index 7 gives 7%5=2, so that char is XORed with 0x06.
		for (i=0; i<cookedChars.length; i++)
		{
			switch (i%5)
			{
				case 0:
					cookedChars[i] ^= 0x7b;
					break;
				case 1:
					cookedChars[i] ^= 0x42;
					break;
				case 2:
					cookedChars[i] ^= 0x06;
					break;
				case 3:
					cookedChars[i] ^= 0x28;
					break;
				default:
					cookedChars[i] ^= 0x46;
					break;
			}
		}
									
		// intern returns the pooled instance, so equal results share one String object.
		return (new String(cookedChars)).intern();
	}	
}
