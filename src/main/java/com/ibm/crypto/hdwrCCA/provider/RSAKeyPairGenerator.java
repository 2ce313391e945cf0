/*
 * Generates RSA key pairs through KeyPairUtils, limiting key size by a capability that
 * CryptoCapabilities reports when the generator is built. The constructor raises maxKeySize from
 * 2048 to 4096 when getIs4096RNGLSupported is true. Both initialize overloads then require a size
 * from 512 to maxKeySize that is a multiple of 8. The spec overload also takes attributes and a
 * token from an RSAKeyParameterSpec; the int overload sets default attributes and clears the
 * token. generateKeyPair supplies any missing random source or attributes, then calls initRSA,
 * exportKeyToken, generateSymmetricKey and unwrapKeyPair in that order.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGenerator{
	/**
	 * 1024 is used when generateKeyPair runs before any initialize call.
	 */
	private int keySize = 1024;
	java.security.SecureRandom rand = null;
	private RSAKeyHWAttributes KeyHWAttr = null;
	/**
	 * Stays null unless the spec overload supplies a token; the int overload resets it to null.
	 */
	private byte[] token;
	private boolean is4096Supported = false;
	private int maxKeySize = 2048;

	private static final com.ibm.misc.Debug debug;

	private static final String className;

	public RSAKeyPairGenerator(){
		super(RSAKEYPAIRGENERATOR_algorithm);
        if (debug != null) debug.entry(16384L,className,RSAKEYPAIRGENERATOR_constructor);
		// Checked once per instance, so the size limit is fixed for the life of this generator.
		is4096Supported = CryptoCapabilities.getIs4096RNGLSupported();
		if (true==is4096Supported) {
			maxKeySize = 4096;
		}
        if (debug != null) {
        	// Joins the getICSFlevel result, msg1 and the support flag into one exit-trace value.
        	String arch = new String(CryptoCapabilities.getICSFlevel() + RSAKEYPAIRGENERATOR_msg1+is4096Supported);
        	debug.exit(16384L,className,RSAKEYPAIRGENERATOR_constructor, arch);
        }
	}
	
	@Override
	public void initialize(AlgorithmParameterSpec algorithm, java.security.SecureRandom rand) throws InvalidAlgorithmParameterException, 
	   				InvalidParameterException {
      	if (debug != null) debug.entry(16384L,className,RSAKEYPAIRGENERATOR_initialize,algorithm,rand);

    	// A null spec also lands here, since instanceof is false for null.
    	if (!( algorithm instanceof RSAKeyParameterSpec)) {
    		if (debug != null) debug.text(16384L, className,RSAKEYPAIRGENERATOR_initialize,RSAKEYPAIRGENERATOR_ErrorMessage);	
            throw new InvalidAlgorithmParameterException(RSAKEYPAIRGENERATOR_exception1);
    	}
    	else {
    		// The attributes and size are stored before the range checks, so a rejected call
    		// leaves them holding the rejected values.
    		KeyHWAttr = ((RSAKeyParameterSpec)algorithm).getAttributes();
    		keySize = ((RSAKeyParameterSpec)algorithm).getKeySize();
    		if(keySize < 512) { // 512 is the minimum
    			if(debug != null) debug.text(16384L, className,RSAKEYPAIRGENERATOR_initialize,RSAKEYPAIRGENERATOR_SHORTERROR);
    			throw new InvalidParameterException(RSAKEYPAIRGENERATOR_SHORTERROR); //keysize error
    		}
    		// With maxKeySize 2048, 3072 is rejected here; with 4096 support, 3072 passes. This
    		// path throws IllegalArgumentException, while the int overload throws its subclass
    		// InvalidParameterException.
    		if(keySize > maxKeySize) { // KeySize of 4K if supported, else it is 2K only
    			if(debug != null) debug.text(16384L, className,RSAKEYPAIRGENERATOR_initialize,RSAKEYPAIRGENERATOR_LONGERROR2+maxKeySize);
    			throw new java.lang.IllegalArgumentException(RSAKEYPAIRGENERATOR_LONGERROR2+maxKeySize); //keysize error
    		}
    		// 1028 passes the range checks but 1028%8=4, so it is rejected; 1032 passes.
    		if((keySize%8) != 0) { //Is Keysize divisible by 8
    			throw new InvalidAlgorithmParameterException(RSAKEYPAIRGENERATOR_keySizeError2);
    		}
    		token = ((RSAKeyParameterSpec)algorithm).getToken();
    		
    		// May be null; generateKeyPair creates a SecureRandom in that case.
    		this.rand = rand;
    	}
      	if (debug != null) debug.exit(16384L,className,RSAKEYPAIRGENERATOR_initialize);
	}

	@Override
	public void initialize(int keySize, java.security.SecureRandom rand)
			throws InvalidParameterException {
      	if (debug != null) debug.entry(16384L,className,RSAKEYPAIRGENERATOR_initialize,new Integer(keySize),rand);

		if(keySize < 512) {
			throw new InvalidParameterException(RSAKEYPAIRGENERATOR_SHORTERROR); //keysize error
		}
		if(keySize > maxKeySize) {
			if(debug != null) debug.text(16384L, className,RSAKEYPAIRGENERATOR_initialize,RSAKEYPAIRGENERATOR_LONGERROR2+maxKeySize);
			throw new InvalidParameterException(RSAKEYPAIRGENERATOR_LONGERROR+maxKeySize); //keysize error
		}
		if((keySize%8) != 0) { //Is Keysize divisible by 8
			throw new InvalidParameterException(RSAKEYPAIRGENERATOR_keySizeError2);
		}
		// This overload always sets type 2, usage 4 and no token, replacing anything an earlier
		// spec-based initialize stored.
		KeyHWAttr = new RSAKeyHWAttributes((byte)2,(byte)4);
		this.keySize = keySize;
		token = null;
		this.rand = rand;
      	if (debug != null) debug.exit(16384L,className,RSAKEYPAIRGENERATOR_initialize);
	}

	@Override
	public KeyPair generateKeyPair() {
      	if (debug != null) debug.entry(16384L,className,RSAKEYPAIRGENERATOR_generateKeyPair);

      	KeyPair rkp = null;
      	KeyPairUtils kpu = new KeyPairUtils();
      	// The new SecureRandom is stored in the field, so later calls reuse it.
      	if (rand == null) {
      		rand = new java.security.SecureRandom();
      	}
      	// Falls back to the same defaults as the int overload, type 2 and usage 4.
      	if (KeyHWAttr == null) {
      		KeyHWAttr = new RSAKeyHWAttributes((byte)2,(byte)4);
      	}
      	
      	// The order is required: exportKeyToken reads the state that initRSA set, its result feeds
      	// generateSymmetricKey, and unwrapKeyPair turns that token into the returned pair.
      	kpu.initRSA(keySize,rand,KeyHWAttr,token);
		byte[] symToken = null;
		symToken = kpu.generateSymmetricKey(kpu.exportKeyToken((Key) null));
		rkp = kpu.unwrapKeyPair(symToken);

      	if (debug != null) debug.exit(16384L,className,RSAKEYPAIRGENERATOR_generateKeyPair, rkp);
		return rkp;
	}
	
	private static final String RSAKEYPAIRGENERATOR_ErrorMessage;
	private static final String RSAKEYPAIRGENERATOR_LONGERROR2;
	private static final String RSAKEYPAIRGENERATOR_exception1;
	private static final String RSAKEYPAIRGENERATOR_keySizeError2;
	private static final String RSAKEYPAIRGENERATOR_initialize;
	private static final String RSAKEYPAIRGENERATOR_SHORTERROR;
	private static final String RSAKEYPAIRGENERATOR_LONGERROR;
	private static final String RSAKEYPAIRGENERATOR_generateKeyPair;
	private static final String RSAKEYPAIRGENERATOR_constructor;
	private static final String RSAKEYPAIRGENERATOR_msg1;
	private static final String RSAKEYPAIRGENERATOR_algorithm;

	// decodes the string constants, then sets up tracing
	static {
	   // Class initialization runs this block before any constructor, so the algorithm name passed
	   // to super is already assigned.
	   RSAKEYPAIRGENERATOR_ErrorMessage = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_LONGERROR2 = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_exception1 = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_keySizeError2 = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_initialize = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_SHORTERROR = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_LONGERROR = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_generateKeyPair = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_constructor = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_msg1 = charsToString(toXorChars(""));
	   RSAKEYPAIRGENERATOR_algorithm = charsToString(toXorChars(""));
	   debug = Debug.getInstance(charsToString(toXorChars("")));
	   className = charsToString(toXorChars(""));
	}
	
	/**
	 * Same structure as in RSAKeyHWAttributes, but a single char is XORed with 0x53.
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
			cookedChars[0] ^= 0x53;
		}
		
		return cookedChars;
	}
	
	private static String charsToString(char[] cookedChars)
	{
		int i;
		
		// The keys by index mod 5 are 0x64, 0x10, 0x70, 0x1f and 0x53; for example, index 3 gives
		// 3%5=3, so that char is XORed with 0x1f.
		for (i=0; i<cookedChars.length; i++)
		{
			switch (i%5)
			{
				case 0:
					cookedChars[i] ^= 0x64;
					break;
				case 1:
					cookedChars[i] ^= 0x10;
					break;
				case 2:
					cookedChars[i] ^= 0x70;
					break;
				case 3:
					cookedChars[i] ^= 0x1f;
					break;
				default:
					cookedChars[i] ^= 0x53;
					break;
			}
		}
		
		// Returns the interned copy, so equal results share one pooled String.
		return (new String(cookedChars)).intern();
	}
}
