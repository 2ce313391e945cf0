package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/*
 * The <code>CipherForKeyProtector</code> class is a <code>Cipher</code>
 * created directly from a given <code>CipherSpi</code> and provider.
 * This class does not deviate from the CipherSpi implementation.
 */
final class CipherForKeyProtector extends Cipher {

    private static Debug logger;
    private static String className;
    private static final String constructorName;

    static {
	constructorName = decode(prepare(""));
	logger = Debug.getInstance(decode(prepare("")));
	className = decode(prepare(""));
    }

    /**
     * Creates an instance of <code>Cipher</code> with the specified
     * parameters.
     *
     * @param cipherSpi the delegate
     * @param provider the provider
     * @param transformation the transformation
     */
    protected CipherForKeyProtector(CipherSpi cipherSpi,
				    Provider provider,
				    String transformation) {
	super(cipherSpi, provider, transformation);
	final String methodName = constructorName;
	if (logger != null) {
	    logger.entry(16384L, className, methodName,
			 new Object[] { cipherSpi, provider, transformation });
	    logger.exit(16384L, className, methodName);
	}
    }

    /*
     * First step of unmasking a string constant: a single character
     * is masked with its own key.
     */
    private static char[] prepare(String s) {
	char[] chars = s.toCharArray();
	if (chars.length == 1) {
	    chars[0] ^= 0x62;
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
		key = 23;
		break;
	    case 1:
		key = 30;
		break;
	    case 2:
		key = 49;
		break;
	    case 3:
		key = 50;
		break;
	    default:
		key = 98;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }
}
