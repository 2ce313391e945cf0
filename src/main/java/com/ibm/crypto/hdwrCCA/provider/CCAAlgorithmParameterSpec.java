package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The class implements the java.security.spec.AlgorithmParameterSpec Interface
 * holding a key size, a hardware type and a CKDS label.
 */

public class CCAAlgorithmParameterSpec implements AlgorithmParameterSpec {

    private static Debug logger;
    private static String className;
    private int keySize = 0;
    private byte hwType = 1;
    private String label = null;
    private static final String[] strings;

    static {
	strings = new String[] {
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
	    decode(prepare(""))
	};
	logger = Debug.getInstance(decode(prepare("")));
	className = decode(prepare(""));
    }

    /**
     * Constructs an AlgorithmParameterSpec
     */
    public CCAAlgorithmParameterSpec() {
 	final String methodName = strings[4];

	if (logger != null)
	    {
		logger.entry(16384L, className,
			     methodName);
		logger.exit(16384L, className,
			    methodName);
	    }
    }

    /**
     * Constructs an AlgorithmParameterSpec from a key size.
     *
     * @param keySize the size of the algorithm.
     */
    public CCAAlgorithmParameterSpec(int keySize) {
 	final String methodName = strings[4];

	if (logger != null)	
	    {
		logger.entry(16384L, className,
			     methodName,
			     new Integer(keySize));
	    }

	this.keySize = keySize;

	if (logger != null) {
	    logger.exit(16384L, className,
			methodName);
	}
    }

    /**
     * Constructs an AlgorithmParameterSpec using the specified hardware type.
     *
     * @param hwType the hardware type here can be CKDS, Protected or Clear.
     */
    public CCAAlgorithmParameterSpec(byte hwType) {
 	final String methodName = strings[4];
	
	if (logger != null) {
	    String hwName = null;
	    if (CLEAR == hwType) hwName = strings[15];
	    else if (PROTECTED == hwType) hwName = strings[13];
	    else if (CKDS == hwType) hwName = strings[14];
	    else hwName = strings[12];

	    logger.entry(16384L, className,
			 methodName,
			 strings[3] + hwType + hwName);
	}
	
	if (hwType == PROTECTED || 
	    hwType == CKDS || 
	    hwType == CLEAR)        
        this.hwType = hwType;
	else {
	    InvalidParameterException e =
                new InvalidParameterException (strings[6]);
	    if (logger != null)	
		logger.exception(16384L, className,
				 methodName, e);
	    throw e;
	}

	if (logger != null) {
	    logger.exit(16384L, className,
			methodName);
	}
    }

    /**
     * Constructs an AlgorithmParameterSpec from a key size and a hardware type.
     *
     * @param keySize the size of the key
     * @param hwType the hardware type here can be CKDS, Protected or Clear
     *
     */
    public CCAAlgorithmParameterSpec(int keySize, byte hwType) {
 	final String methodName = strings[4];

	if (logger != null) {
	    String hwName = null;
	    if (CLEAR == hwType) hwName = strings[1];
	    else if (PROTECTED == hwType) hwName = strings[5];
	    else if (CKDS == hwType) hwName = strings[7];
	    else hwName = strings[2] + hwType;

	    logger.entry(16384L, className,
			 methodName, new Object[] { new Integer(keySize),
				strings[3] + hwType + hwName });
	}
	this.keySize = keySize;

	if (hwType == PROTECTED || 
	    hwType == CKDS || 
	    hwType == CLEAR)        
        this.hwType = hwType;
	else 
	    {
		InvalidParameterException e =
		    new InvalidParameterException (strings[6]);
		if (logger != null)	
		    logger.exception(16384L, className,
				     methodName, e);
		throw e;
	    }

	if (logger != null) {
	    logger.exit(16384L, className,
			methodName);
	}
    }

    /**
     * Constructs an AlgorithmParameterSpec from a key size, a hardware type
     * and a CKDS label.
     *
     * @param keySize the size of the key
     * @param hwType the hardware type here can be CKDS, Protected or Clear
     * @param label the CKDS label, at most 64 characters
     */
    public CCAAlgorithmParameterSpec(int keySize, byte hwType, String label) {
	final String methodName = strings[4];

	if (logger != null) {
	    String hwName = null;
	    if (CLEAR == hwType) hwName = strings[1];
	    else if (PROTECTED == hwType) hwName = strings[5];
	    else if (CKDS == hwType) hwName = strings[7];
	    else hwName = strings[2] + hwType;

	    logger.entry(16384L, className,
			 methodName, new Object[] { new Integer(keySize),
				strings[3] + hwType + hwName, label });
	}
	this.keySize = keySize;
	this.label = label;

	if (hwType == PROTECTED || 
	    hwType == CKDS || 
	    hwType == CLEAR)        
        this.hwType = hwType;
	else 
	    {
		InvalidParameterException e =
                    new InvalidParameterException (strings[6]);
		if (logger != null)	
		    logger.exception(16384L, className,
				     methodName, e);
		throw e;
	    }
	if (null != label && !("".equals(label))) 
	    {
		if (label.length() > 64)
		    {
			InvalidParameterException e =
                            new InvalidParameterException (strings[0]);
			if (logger != null)	
			    logger.exception(16384L, className,
					     methodName, e);
			throw e;
		    }
	    }
	if (logger != null) {
	    logger.exit(16384L, className,
			methodName);
	}
    }

    /**
     * Constructs an AlgorithmParameterSpec using the specified hardware type
     * and a CKDS label.
     *
     * @param hwType the hardware type here can be CKDS, Protected or Clear
     * @param label the CKDS label, at most 64 characters
     */
    public CCAAlgorithmParameterSpec(byte hwType, String label) {
	final String methodName = strings[4];

	if (logger != null) {
	    String hwName = null;
	    if (CLEAR == hwType) hwName = strings[1];
	    else if (PROTECTED == hwType) hwName = strings[5];
	    else if (CKDS == hwType) hwName = strings[7];
	    else hwName = strings[2] + hwType;

	    logger.entry(16384L, className,
			 methodName, new Object[] { strings[3] + hwType + hwName, label });
	}
	this.label = label;

	if (hwType == PROTECTED || 
	    hwType == CKDS || 
	    hwType == CLEAR)        
	    this.hwType = hwType;
	else 
	    {
		InvalidParameterException e =
			    new InvalidParameterException (strings[6]);
		if (logger != null)	
		    logger.exception(16384L, className,
				     methodName, e);
		throw e;
	    }
	if (null != label && !("".equals(label))) 
	    {
		if (label.length() > 64)
		    {
			InvalidParameterException e =
				new InvalidParameterException (strings[0]);
			if (logger != null)	
			    logger.exception(16384L, className,
					     methodName, e);
			throw e;
		    }
	    }
	if (logger != null) {
	    logger.exit(16384L, className,
				     methodName);
	}
    }

    /**
     * Returns the keysize.
     *
     * @return the key size.
     */
    public int getKeySize() {
	final String methodName = strings[10];

	if (logger != null) {
	    logger.entry(16384L, className,
			 methodName);
	    logger.exit(16384L, className,
			methodName, new Integer(this.keySize));
	}
	return this.keySize;
    }

    /**
     * Returns the hardware type.
     *
     * @return the hardware type.
     */
    public byte getHwType() {
	final String methodName = strings[9];

	if (logger != null) {
	    logger.entry(16384L, className,
			 methodName);
	    String hwName = null;
	    if (CLEAR == this.hwType) hwName = strings[1];
	    else if (PROTECTED == this.hwType) hwName = strings[5];
	    else if (CKDS == this.hwType) hwName = strings[7];
	    logger.exit(16384L, className,
			methodName, strings[8] + hwType + hwName);
	}
	return this.hwType;
    }

    /**
     * Returns the Label used for the specified Algorithm
     *
     * @return the Label 
     */
    public String getLabel() {
	final String methodName = strings[11];

	if (logger != null) {
	    logger.entry(16384L, className,
			 methodName);
	    logger.exit(16384L, className,
			methodName, label + "");
	}
	return this.label;
    }

    /*
     * First step of unmasking a string constant: a single character
     * is masked with its own key.
     */
    private static char[] prepare(String s) {
	char[] chars = s.toCharArray();
	if (chars.length == 1) {
	    chars[0] ^= 0x72;
	}
	return chars;
    }

    /*
     * Second step of unmasking a string constant: each character is
     * XORed with a key cycling over five values.
     */
    private static String decode(char[] chars) {
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 70;
		break;
	    case 1:
		key = 66;
		break;
	    case 2:
		key = 88;
		break;
	    case 3:
		key = 13;
		break;
	    default:
		key = 114;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }

    public static final byte CKDS = 0;

    public static final byte PROTECTED = 1;

    public static final byte CLEAR = 2;
}
