/*
 * Builds DSA keys for a key factory service and converts them back into key specs. Private keys
 * come either from a DSAPrivateHWKeySpec, which holds a label, DSA parameters and attributes, or
 * from a KeyLabelKeySpec, in which case KeyPairUtils creates a new key pair under that label and
 * unwraps it. Public keys come from DSA or X.509 specs, and engineTranslateKey rebuilds other DSA
 * public keys by passing engineGetKeySpec's result to engineGeneratePublic. Every message and
 * traced method name is read from the strings table, which the static block fills once when the
 * class loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/***
 *This key factory creates DSA public and private keys
 *from the appropriate key specs.
 */

public class DSAKeyFactory extends KeyFactorySpi {
	/**
	 * Name passed with every trace call, set once by the static block.
	 */
	private static final String className;

	/**
	 * Tracing object; each trace call is guarded by a null check, so no tracing happens when it is
	 * null.
	 */
	private static final Debug debug;
	/**
	 * Message and method-name table indexed by fixed positions below; each entry passes through
	 * prepare and then decode.
	 */
	private static final String strings[];

	// The messages, the trace component and the class name are stored obfuscated
	// and decoded when the class is loaded.
	static {
		// Built before debug and className, so that order has no effect on the table.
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
		debug = Debug.getInstance(decode(prepare("")));
		className = decode(prepare(""));
	}

	
/**
 * Create a new DSAKeyFactory.
 */
public DSAKeyFactory() {
	// Entry and exit are traced back to back, because the constructor does no work of its own.
	if (debug!=null) {
			debug.entry(16384L,className,strings[24]);
			debug.exit(16384L,className,strings[24]);
	}
}

/**
 * Generate an HW DSA private key
 *
 * @param keySpec A valid DSA HW key spec
 * @return a HW DSA private key
 */
@Override
protected PrivateKey engineGeneratePrivate(KeySpec keySpec) 
throws InvalidKeySpecException {
    	if (debug != null) debug.entry(16384L, className, strings[4], keySpec);
	try { 
	    // A null spec fails both instanceof tests and ends up at the unsupported-spec exception.
	    if (keySpec instanceof DSAPrivateHWKeySpec)	 {	
		// The key is built from the spec's label, p, q, g and attributes; the spec's contents are
		// not checked here.
		DSAPrivateHWKey key =  new DSAPrivateHWKey(((DSAPrivateHWKeySpec)keySpec).getLabel(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getP(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getQ(), ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getG(), ((DSAPrivateHWKeySpec)keySpec).getAttributes());
	
		if (debug != null) debug.exit(16384L,className,strings[4], key);
                return key;
	    } else if (keySpec instanceof KeyLabelKeySpec)  {
		// Key size passed to initDSA, always 512 on this path.
		int length = 512;
		
    		// Fixed DSA parameters shared with DSAParameterGenerator, so every label-built key
    		// uses the same p, q and g.
    		DSAParameterSpec dsaSpec = new DSAParameterSpec(DSAParameterGenerator.fixedValueD, DSAParameterGenerator.fixedValueE, DSAParameterGenerator.fixedValueF);

    		// DSAKeyHWAttributes accepts only type 0 and usage 3, so this call cannot fail its own
    		// checks.
    		DSAKeyHWAttributes keyAttributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
    		
    		KeyPairUtils u = new KeyPairUtils();
		SecureRandom random = new SecureRandom();

		// The label is converted between the two charsets named by strings[7] and strings[2]
		// before use; an unsupported charset becomes an InvalidKeySpecException.
		byte[] label = ((KeyLabelKeySpec)keySpec).getLabelBytes();

		try {
		    label = (new String(label, strings[7])).getBytes(strings[2]);
		} catch (UnsupportedEncodingException uee) {
			if (debug != null) debug.exception(16384L, className, strings[4], uee);
			throw new InvalidKeySpecException(strings[5]);
		}
		
		try {
    		    // An InvalidParameterException from the generator is reported as an
    		    // InvalidKeySpecException.
    		    u.initDSA(length, random, keyAttributes, label, dsaSpec);
		} catch (InvalidParameterException ipe) {
				if (debug != null) debug.exception(16384L, className, strings[4], ipe);
				throw new InvalidKeySpecException(strings[0]);
		}

    		// The pair is unwrapped by the same converted label, and only its private half is
    		// returned.
    		KeyPair keyPair = u.unwrapKeyPair(label);
		if (debug != null) debug.exit(16384L,className,strings[4], keyPair.getPrivate());
		return keyPair.getPrivate();
	    }
	} catch (InvalidKeyException badKey) {
		if (debug != null) debug.exception(16384L, className, strings[4], badKey);
		throw new InvalidKeySpecException(strings[1]+badKey);
	}

	// Unsupported key spec
	if (debug!=null) debug.text(16384L,className,strings[4], strings[3]);
	// Reached only when the spec is neither of the two supported types.
	throw new InvalidKeySpecException(strings[6]);
}

/**
 * Generate a DSA public key
 *
 * @param keySpec A valid DSA key spec
 * @return a DSA public key
 */
@Override
protected PublicKey engineGeneratePublic(KeySpec keySpec) 
throws InvalidKeySpecException {
    if (debug != null) debug.entry(16384L, className, strings[11], keySpec);
    try {
	    // A null spec fails this test and the X.509 test, so it reaches the else branch.
	    if (keySpec instanceof DSAPublicKeySpec) {
		
		    DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec)keySpec;
		    BigInteger p = dsaKeySpec.getP();
		    BigInteger q = dsaKeySpec.getQ();
		    BigInteger g = dsaKeySpec.getG();
		    BigInteger y = dsaKeySpec.getY();
		    try {
			    PublicKey pubKey = new DSAPublicKey(y,p,q,g);
	        	    if (debug != null) debug.exit(16384L,className,strings[14], pubKey);
		            return pubKey; 
		    }
		    catch (Exception e) {
			    if (debug!=null) debug.exception(16384L,className,strings[11],e);
			    throw new InvalidKeySpecException(strings[10]+e);
		    }
	    }
	    else if (keySpec instanceof X509EncodedKeySpec) {
		    byte[] encKey = ((X509EncodedKeySpec)keySpec).getEncoded();
		    // The encoded bytes are handed unchanged to the DSAPublicKey constructor for parsing.
		    DSAPublicKey pKey = new DSAPublicKey(encKey);
		    if (debug != null) debug.exit(16384L,className,strings[9], pKey);
		    return pKey;
		}
		else {
			if (debug!=null) debug.text(16384L,className,strings[11], strings[12]);
			throw new InvalidKeySpecException(strings[8]);
			}
	}
	catch (InvalidKeyException badKey) {
		if (debug != null) debug.exception(16384L, className, strings[11], badKey);
		throw new InvalidKeySpecException(strings[10]+badKey);
	}
}

/**
 * Get the DSA key spec from the DSA key
 *
 * @param key The DSA public key or DSA private HW key.
 * @param keySpec A valid KeySpec class
 * @return a valid DSA KeySpec
 */
@Override
protected KeySpec engineGetKeySpec(Key key, Class keySpec) 
throws InvalidKeySpecException {
    	// The argument array is built only when tracing is on.
    	if (debug!=null) {
        	Object msgArgs[] = {key,keySpec};
		debug.entry(16384L,className, strings[17], msgArgs);
	}

	try {
	    if (key instanceof java.security.interfaces.DSAPublicKey) {
        	// Both spec classes are looked up by name on each call, and a lookup failure becomes
        	// an InvalidKeySpecException.
        	Class cPubDSAKeySpec = Class.forName(strings[21]);
        	Class cx509KS = Class.forName(strings[15]);
		// Matches when the requested class is the looked-up class or a subclass of it.
		if (cPubDSAKeySpec.isAssignableFrom(keySpec)) {
            		java.security.interfaces.DSAPublicKey pubDSAKey = (java.security.interfaces.DSAPublicKey)key;
            		DSAParams dsaParms = pubDSAKey.getParams();

	    		//Create a DSAPublicKeySpec to return.
            		DSAPublicKeySpec pubDSAPKeySpec = new DSAPublicKeySpec(
				pubDSAKey.getY(), 
				dsaParms.getP(), 
				dsaParms.getQ(), 
				dsaParms.getG());
			if (debug != null) debug.exit(16384L,className,strings[17], pubDSAPKeySpec);
	    		return pubDSAPKeySpec;
		} else if (cx509KS.isAssignableFrom(keySpec)) {
            		// The spec wraps the key's own encoding, without any re-encoding here.
            		X509EncodedKeySpec spec = new X509EncodedKeySpec(key.getEncoded());
		    if (debug != null) debug.exit(16384L,className,strings[19], spec);
			return spec;
		} else {
			if (debug != null) debug.text(16384L,className,strings[17], strings[22]);
	        	throw new InvalidKeySpecException(strings[22]);
		}
	    } else if (key instanceof DSAPrivateHWKey) {
        	// Private keys can only be exported as DSAPrivateHWKeySpec, built from the key's
        	// token, parameters and type.
        	if (Class.forName(strings[16]).isAssignableFrom(keySpec)) {
            		DSAPrivateHWKey pvtDSAKey = (DSAPrivateHWKey)key;
            		DSAPrivateHWKeySpec prvDSAPKeySpec = new DSAPrivateHWKeySpec(((DSAPrivateHWKey)key).getToken(), new DSAParameterSpec(((DSAPrivateHWKey)key).getParams().getP(), ((DSAPrivateHWKey)key).getParams().getQ(), ((DSAPrivateHWKey)key).getParams().getG()), pvtDSAKey.getType());
	    		
	    		if (debug != null) debug.exit(16384L,className,strings[17], prvDSAPKeySpec);
	    		return prvDSAPKeySpec;
		}
		else {
			if (debug != null) debug.text(16384L,className,strings[17], strings[22]);
	        	throw new InvalidKeySpecException(strings[22]);
		}
	    }
	    if (debug != null) debug.text(16384L,className,strings[17], strings[20]);
	    // Reached for any key that is neither a DSA public key nor a DSAPrivateHWKey, null
	    // included.
	    throw new InvalidKeySpecException(strings[23]);
	} catch (ClassNotFoundException e) {
		if (debug != null) debug.exception(16384L, className,strings[17], e);
		throw new InvalidKeySpecException(strings[18] + e.getMessage());
	}
}

/**
 * Returns public keys that are already of this package's DSAPublicKey type unchanged, and rebuilds
 * any other DSA public key through its DSAPublicKeySpec. Every other key, including a private key,
 * is rejected, and InvalidKeySpecExceptions from either path are rethrown as InvalidKeyException.
 */
@Override
protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (debug!=null) debug.entry(16384L,className, strings[29], key);
	try {
	    if (key instanceof java.security.interfaces.DSAPublicKey) {
	        if (key instanceof DSAPublicKey) {
			if (debug != null) debug.exit(16384L,className,strings[25], key);
			return key;
		}
		else {
			DSAPublicKeySpec dsaPubKeySpec = (DSAPublicKeySpec)engineGetKeySpec(key, DSAPublicKeySpec.class);
			PublicKey pk = engineGeneratePublic(dsaPubKeySpec);
			if (debug != null) debug.exit(16384L,className,strings[27], pk);
			return pk;
		}
	    } else {
		if (debug != null) debug.text(16384L,className,strings[29], strings[30]);
		throw new InvalidKeySpecException(strings[26]);
	    }    
	} catch (InvalidKeySpecException ikse) {
	    	if (debug != null) debug.exception(16384L, className, strings[29], ikse);	
		throw new InvalidKeyException(strings[28] + ikse.getMessage());
	}
}

/**
 * Turns an obfuscated literal into characters; a single character gets an extra mask.
 */
private static char[] prepare(String value) {
	char[] chars = value.toCharArray();
	// Only a value of length one is masked here; every other value reaches decode unchanged.
	if (chars.length == 1) {
		chars[0] ^= 0x51;
	}
	return chars;
}

/**
 * Removes the rotating mask from every character and returns the interned text.
 */
private static String decode(char[] chars) {
	for (int index = 0; index < chars.length; index++) {
		int mask;
		// The mask repeats every five characters. For example, index 7 gives 7 % 5 = 2 and
		// therefore mask 32.
		switch (index % 5) {
			case 0:
				mask = 127;
				break;
			case 1:
				mask = 31;
				break;
			case 2:
				mask = 32;
				break;
			case 3:
				mask = 75;
				break;
			default:
				mask = 81;
				break;
		}
		// Because XOR undoes itself, applying the same mask again would restore the input
		// character.
		chars[index] = (char) (chars[index] ^ mask);
	}
	// Interning returns the pooled instance, so equal decoded strings share one object.
	return new String(chars).intern();
}

}
