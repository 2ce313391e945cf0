/*
 * Implements a password-based CipherSpi. engineInit hashes the key's encoded password bytes with
 * an eight-byte salt through repeated message-digest rounds. It builds a DESKey from the final
 * digest, takes bytes 8 to 15 as the IV, and initializes the held desCipher; every update,
 * doFinal, size and IV call is then forwarded to that cipher. The salt and iterationCount fields
 * are shared state: engineInit sets them and engineGetParameters rebuilds a PBEParameterSpec from
 * them, so the parameters read after an encrypt init can drive a later decrypt init. Wrap and
 * unwrap go through engineDoFinal, so engineInit must run first.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithSHA1AndDESCipher extends CipherSpi {

    /**
     * Round count for key derivation, 10 until a PBEParameterSpec supplies another. Only that
     * branch of engineInit assigns it, so an init without a spec reuses the value left by the
     * previous init.
     */
    protected int iterationCount = 10;
    /**
     * Stays null until the first successful engineInit; engineGetParameters returns null while it
     * is null.
     */
    protected byte[] salt;
    /**
     * Built once in the constructor and re-initialized with a freshly derived key and IV on every
     * engineInit.
     */
    protected DESCipher desCipher;

    /**
     * Every trace call below checks this for null first, so a null instance turns all tracing off;
     * all calls use level 16384L.
     */
    private static Debug debug;
    private static String debugClassName;
    /**
     * Indexed 0 to 32 throughout the class for exception messages, trace method names and
     * algorithm and provider names.
     */
    private static final String[] lookupStrings;
    public PBEWithSHA1AndDESCipher ()
	throws NoSuchAlgorithmException, NoSuchPaddingException
    {
	if (debug != null) {
	    debug.entry(16384L, debugClassName, lookupStrings[32]);}

	// The provider is initialized before the verification check; a class that fails the check
	// cannot be constructed and gets a SecurityException.
	IBMJCECCA.initialize ();
	if (!IBMJCECCA.isVerified (getClass ())) {
	    if (debug != null) {
		debug.text (16384L, debugClassName, lookupStrings[32],
		    lookupStrings[31]);}
	    throw new SecurityException (lookupStrings[31]);}

	// Uses the same mode and padding strings that engineSetMode and engineSetPadding accept. Those
	// two methods therefore only validate their argument and never reconfigure desCipher.
	desCipher = new DESCipher(lookupStrings[22], lookupStrings[30]);
	if (debug != null) {
	    debug.exit(16384L, debugClassName, lookupStrings[32]);}
    }
    protected void engineSetMode(String mode) throws
	NoSuchAlgorithmException
    {
	if (debug != null) {
	    debug.entry(16384L, debugClassName,
		lookupStrings[21], mode);}

	// A null mode is accepted without any check.
	if (mode != null) {
	    if (!(mode.equalsIgnoreCase (lookupStrings[22]))) {
		if (debug != null) {
		    debug.text (16384L, debugClassName,
			lookupStrings[21], lookupStrings[23] + mode);}
		throw new NoSuchAlgorithmException (lookupStrings[23] + mode);
	    }
	}

	if (debug != null) {
	    debug.exit(16384L, debugClassName, lookupStrings[21]);}
    }
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
	if (debug != null) {
	    debug.entry(16384L, debugClassName,
		lookupStrings[28], padding);}

	// As with the mode, a null padding is accepted; any other value must equal lookupStrings[30],
	// ignoring case.
	if (padding != null) {
	    if (!(padding.equalsIgnoreCase (lookupStrings[30]))) {
		if (debug != null) {
		    debug.text (16384L, debugClassName,
			lookupStrings[28], lookupStrings[29] + padding);}
		throw new NoSuchPaddingException (lookupStrings[29] + padding);
	    }
	}

	if (debug != null) {
	    debug.exit(16384L, debugClassName, lookupStrings[28]);}
    }
    protected int engineGetBlockSize() {
	if (debug != null) {
	    debug.entry(16384L, debugClassName,
		lookupStrings[7]);}

	int value = desCipher.engineGetBlockSize();

	if (debug != null) {
	    debug.exit(16384L, debugClassName,
		lookupStrings[7], value);}
	return value;
    }
    protected int engineGetOutputSize(int inputLen) {
	if (debug != null) {
	    debug.entry(16384L, debugClassName,
		lookupStrings[5]);}

	int valur = desCipher.engineGetOutputSize(inputLen);

	if (debug != null) {
	    debug.exit(16384L, debugClassName,
		lookupStrings[5], valur);}
	return valur;
    }
    protected byte[] engineGetIV() {
	if (debug != null) {
	    debug.entry(16384L, debugClassName,
		lookupStrings[8]);}

	byte[] ivValue = desCipher.engineGetIV();

	if (debug != null) {
	    debug.exit(16384L, debugClassName,
		lookupStrings[8], ivValue);}
	return ivValue;
    }

    protected java.security.AlgorithmParameters engineGetParameters() {
	if (debug != null) {
	    debug.entry(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[26]);}

	java.security.AlgorithmParameters result = null;
	// No parameters exist before initialization. This early return also skips the exit trace.
	if (salt == null) {
	    return null;
	}
	PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
							iterationCount);
	// Uses the provider named by lookupStrings[14] when it is registered, otherwise
	// lookupStrings[16]; engineInit picks its digest provider the same way.
	String provider = lookupStrings[14];
	if (Security.getProvider(lookupStrings[14]) == null) {
	    provider = lookupStrings[16];
	}
	try {
	    // Requests the same algorithm name that engineInit requires the key's algorithm to start
	    // with.
	    result = java.security.AlgorithmParameters.getInstance(lookupStrings[12],
		    provider);
	} catch (java.security.NoSuchAlgorithmException e) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[26], e);}
	    // The checked lookup and init failures are rethrown as RuntimeException because this
	    // method declares no checked exceptions.
	    throw new RuntimeException(lookupStrings[24]);
	} catch (java.security.NoSuchProviderException e) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[26], e);}
	    throw new RuntimeException(lookupStrings[24]);
	}
	try {
	    result.init(pbeSpec);
	} catch (java.security.spec.InvalidParameterSpecException e) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[26], e);}
	    throw new RuntimeException(lookupStrings[25]);
	}

	if (debug != null) {
	    debug.exit(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[26], result);}
	return result;
    }
    protected void engineInit(int opmode, java.security.Key key,
	java.security.SecureRandom random) throws InvalidKeyException
    {
	if (debug != null) {
	    Object[] mArgs = new Object[3];
	    mArgs[0] = new Integer(opmode); mArgs[1] = key;
	    mArgs[2] = random;
	    debug.entry(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[9], mArgs);}

	// Decryption needs the salt and count used at encryption time, and this overload has no way to
	// receive them, so it refuses those modes. Encrypt and wrap fall through with a null spec,
	// which makes engineInit generate a random salt.
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	    if (debug != null) {
		debug.text (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[9], lookupStrings[10]);}
	    throw new InvalidKeyException (lookupStrings[10]);
	}

	try {
	    engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	} catch (java.security.InvalidAlgorithmParameterException e) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[9], e);}
	    // This overload may throw only InvalidKeyException, so a parameter error is rethrown
	    // unchecked with the same message.
	    throw new RuntimeException(e.getMessage());
	}
    }
    protected void engineInit(int opmode, java.security.Key key,
	java.security.spec.AlgorithmParameterSpec paramSpec,
	java.security.SecureRandom random) throws InvalidKeyException,
						 InvalidAlgorithmParameterException
    {
	if (debug != null) {
	    Object[] mArgs = new Object[4];
	    mArgs[0] = new Integer(opmode); mArgs[1] = key;
	    mArgs[2] = paramSpec; mArgs[3] = random;
	    debug.entry(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[9], mArgs);}

	// For decryption a missing spec is rejected up front; for encryption a null spec means a
	// generated salt.
	if ((opmode == Cipher.DECRYPT_MODE ||
	     opmode == Cipher.UNWRAP_MODE) &&
	    paramSpec == null) {
	    if (debug != null) {
		debug.text (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[9], lookupStrings[10]);}
	    throw new InvalidAlgorithmParameterException(lookupStrings[10]);
	}

	try {
	    // Case-insensitive prefix test on the key's algorithm name, made by upper-casing it first.
	    // A null key fails the same way.
	    if (key == null || !key.getAlgorithm().toUpperCase().
		startsWith(lookupStrings[12])) {
		if (debug != null) {
		    debug.text (16384L, PBEWithSHA1AndDESCipher.debugClassName,
			lookupStrings[9], lookupStrings[11]);}
		throw new InvalidKeyException(lookupStrings[11]);
	    }
	    // The random source must be non-null on this path. iterationCount is left at its current
	    // value.
	    if (paramSpec == null) {
		// use 8 bytes for the salt
		salt = new byte[8];
		random.nextBytes(salt);
	    } else if (paramSpec instanceof PBEParameterSpec) {
		salt = ((PBEParameterSpec)paramSpec).getSalt();
		// Only eight-byte salts are accepted, matching the length generated above.
		if (salt.length != 8) {
		    if (debug != null) {
			debug.text (16384L, PBEWithSHA1AndDESCipher.debugClassName,
			    lookupStrings[9], lookupStrings[17]);}
		    throw new InvalidAlgorithmParameterException(lookupStrings[17]);
		}
		iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
	    } else {
		if (debug != null) {
		    debug.text (16384L, PBEWithSHA1AndDESCipher.debugClassName,
			lookupStrings[9], lookupStrings[15]);}
		throw new InvalidAlgorithmParameterException(lookupStrings[15]);
	    }
	    // Builds password bytes followed by salt. For example, a 6-byte password gives a 14-byte
	    // array with the salt at indexes 6 to 13. The password copy is zeroed once it has been
	    // copied.
	    byte[] passwd = key.getEncoded();
	    byte[] concat = new byte[passwd.length + salt.length];
	    System.arraycopy (passwd, 0, concat, 0, passwd.length);
	    Arrays.fill(passwd, (byte) 0);
	    System.arraycopy (salt, 0, concat, passwd.length, salt.length);
	    MessageDigest md = null;
	    if (Security.getProvider (lookupStrings[14]) == null) {
		md = MessageDigest.getInstance(lookupStrings[13], lookupStrings[16]);
	    } else {
		md = MessageDigest.getInstance(lookupStrings[13], lookupStrings[14]);
	    }
	    byte[] hashin = concat;
	    // Round one digests password plus salt; each later round digests the previous round's
	    // output. With the default count of 10, the key material is the tenth digest.
	    for (int i = 0; i < iterationCount; i++) {
		md.update(hashin);
		hashin = md.digest();
	    }
	    // Clears the combined password and salt buffer once the digest is done.
	    Arrays.fill(concat, (byte) 0);

	    // IvParameterSpec with offset 8 and length 8 needs a digest of at least 16 bytes, or it
	    // throws IllegalArgumentException.
	    DESKey desKey = new DESKey(hashin);
	    // iv is bytes 8 to 15 of the digest
	    IvParameterSpec ivSpec = new IvParameterSpec(hashin, 8, 8);
	    // opmode is passed on unchanged, so desCipher encrypts, decrypts, wraps or unwraps as the
	    // caller asked.
	    desCipher.engineInit(opmode, desKey, ivSpec, random);
	} catch (java.security.NoSuchAlgorithmException e) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[9], e);}
	    // A missing digest algorithm or provider surfaces as an unchecked exception carrying the
	    // original message.
	    throw new RuntimeException(e.getMessage());
	} catch (java.security.NoSuchProviderException e) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[9], e);}
	    throw new RuntimeException(e.getMessage());
	}
    }
    protected void engineInit(int opmode, java.security.Key key,
	java.security.AlgorithmParameters parameters,
	java.security.SecureRandom random) 
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	if (debug != null) {
	    Object[] mArgs = new Object[4];
	    mArgs[0] = new Integer(opmode); mArgs[1] = key;
	    mArgs[2] = parameters; mArgs[3] = random;
	    debug.entry(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[9], mArgs);}

	PBEParameterSpec paramSpec = null;

	// A null parameters object becomes a null spec, so the checks of the spec-based overload
	// apply: decryption is refused and encryption generates a salt.
	if (parameters != null) {
	    try {
		paramSpec = parameters.getParameterSpec(PBEParameterSpec.class);
	    } catch (java.security.spec.InvalidParameterSpecException e) {
		if (debug != null) {
		    debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
			lookupStrings[9], e);}
		// Parameters that cannot yield a PBEParameterSpec are reported as an invalid parameter,
		// not an unchecked error.
		throw new InvalidAlgorithmParameterException(lookupStrings[27]);
	    }
	}

	engineInit(opmode, key, paramSpec, random);

	if (debug != null) {
	    debug.exit(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[9]);}
    }
    protected byte[] engineUpdate(byte[] input, int inputOffset,
	int inputLen)
    {
	if (debug != null) {
	    Object[] mArgs = new Object[3];
	    mArgs[0] = input; mArgs[1] = new Integer(inputOffset);
	    mArgs[2] = new Integer(inputLen);
	    debug.entry(16384L, debugClassName,
		lookupStrings[6], mArgs);}

	byte[] output = desCipher.engineUpdate(input, inputOffset,
	    inputLen);

	if (debug != null) {
	    debug.exit(16384L, debugClassName,
		lookupStrings[6], output);}
	return output;
    }
    protected int engineUpdate(byte[] input, int inputOffset,
	int inputLen, byte[] output,
	int outputOffset)
	throws javax.crypto.ShortBufferException
    {
	if (debug != null) {
	    Object[] mArgs = new Object[5];
	    mArgs[0] = input; mArgs[1] = new Integer(inputOffset);
	    mArgs[2] = new Integer(inputLen); mArgs[3] = output;
	    mArgs[4] = new Integer(outputOffset);
	    debug.entry(16384L, debugClassName,
		lookupStrings[6], mArgs);}

	int num = desCipher.engineUpdate(input, inputOffset, inputLen,
	    output, outputOffset);

	if (debug != null) {
	    debug.exit(16384L, debugClassName,
		lookupStrings[6], num);}
	return num;
    }
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
	int inputLen)
	throws IllegalBlockSizeException,
	       BadPaddingException
    {
	if (debug != null) {
	    Object[] mArgs = new Object[3];
	    mArgs[0] = input; mArgs[1] = new Integer(inputOffset);
	    mArgs[2] = new Integer(inputLen);
	    debug.entry(16384L, debugClassName,
		lookupStrings[4], mArgs);}

	byte[] output = desCipher.engineDoFinal(input, inputOffset,
	    inputLen);

	if (debug != null) {
	    debug.exit(16384L, debugClassName,
		lookupStrings[4], output);}
	return output;
    }
    protected int engineDoFinal(byte[] input, int inputOffset,
	int inputLen, byte[] output,
	int outputOffset)
	throws javax.crypto.ShortBufferException,
	       IllegalBlockSizeException,
	       BadPaddingException
    {
	if (debug != null) {
	    Object[] mArgs = new Object[5];
	    mArgs[0] = input; mArgs[1] = new Integer(inputOffset);
	    mArgs[2] = new Integer(inputLen); mArgs[3] = output;
	    mArgs[4] = new Integer(outputOffset);
	    debug.entry(16384L, debugClassName,
		lookupStrings[4], mArgs);}

	int num = desCipher.engineDoFinal(input, inputOffset, inputLen,
	    output, outputOffset);

	if (debug != null) {
	    debug.exit(16384L, debugClassName,
		lookupStrings[4], num);}
	return num;
    }
    protected int engineGetKeySize (Key key)
    {
	return desCipher.engineGetKeySize (key);
    }
    protected byte[] engineWrap (Key key)
	throws IllegalBlockSizeException,
	       InvalidKeyException
    {
	if (debug != null) {
	    debug.entry(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[2], key);}

	byte[] wrapped = null;

	// Only keys that are neither public nor private are wrapped; the two checks give each kind its
	// own message.
	if (key instanceof PublicKey) {
	    InvalidKeyException e = new InvalidKeyException(lookupStrings[0]);
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[2], e);}
	    throw e;
	}
	if (key instanceof PrivateKey) {
	    InvalidKeyException e = new InvalidKeyException(lookupStrings[1]);
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[2], e);}
	    throw e;
	}

	try {
	    byte[] rawKey = key.getEncoded();
	    // A key with no encoding has nothing to encrypt and is rejected.
	    if (rawKey == null || rawKey.length == 0) {
		if (debug != null) {
		    debug.text (16384L, PBEWithSHA1AndDESCipher.debugClassName,
			lookupStrings[2], lookupStrings[3]);}
		throw new InvalidKeyException(lookupStrings[3]);
	    }
	    // Encrypts the raw encoded key with the current desCipher state, so the cipher must have
	    // been initialized in an encrypting mode.
	    wrapped = engineDoFinal(rawKey, 0, rawKey.length);
	} catch (BadPaddingException never) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[2], never);}
	}

	if (debug != null) {
	    debug.exit(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[2], wrapped);}
	return wrapped;
    }

    protected Key engineUnwrap (byte[] wrappedKey, String wrappedKeyAlgorithm,
				int wrappedKeyType)
	throws InvalidKeyException,
	       NoSuchAlgorithmException
    {
	Key unwrappedKey = null;
	if (debug != null) {
	    Object[] mArgs = new Object[3];
	    mArgs[0] = wrappedKey; mArgs[1] = wrappedKeyAlgorithm;
	    mArgs[2] = new Integer(wrappedKeyType);
	    debug.entry(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[19], mArgs);}
	byte[] decryptedKey;

	try {
	    // Decrypts with the current state; padding and block-size failures both become an
	    // InvalidKeyException with no message.
	    decryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException e) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[19], e);}
	    throw new InvalidKeyException();
	} catch (IllegalBlockSizeException e) {
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[19], e);}
	    throw new InvalidKeyException();
	}

	// Only SECRET_KEY produces a key, built by ConstructKeys from the decrypted bytes and the
	// given algorithm name. Public and private key types throw, and any other type value returns
	// null.
	switch (wrappedKeyType)
	{

	case Cipher.SECRET_KEY:
	    unwrappedKey = ConstructKeys.toSecretKey (decryptedKey,
						      wrappedKeyAlgorithm);
	    break;

	case Cipher.PUBLIC_KEY:
	    IllegalArgumentException e = new IllegalArgumentException(lookupStrings[18]);
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[19], e);}
	    throw e;

	case Cipher.PRIVATE_KEY:
	    IllegalArgumentException e1 = new IllegalArgumentException(lookupStrings[20]);
	    if (debug != null) {
		debug.exception (16384L, PBEWithSHA1AndDESCipher.debugClassName,
		    lookupStrings[19], e1);}
	    throw e1;
	}
	if (debug != null) {
	    debug.exit(16384L, PBEWithSHA1AndDESCipher.debugClassName,
		lookupStrings[19], unwrappedKey);}
	return unwrappedKey;
    }
    // first decoding step: a single-character string has its char xored with 0x77
    private static char[] xorToChars(String line) {
        // Strings of two or more characters pass through untouched; only a one-character string is
        // changed here.
        char[] bytes = line.toCharArray();
        if (bytes.length == 0)
            return bytes;
        if (bytes.length < 2)
            bytes[0] = (char)(bytes[0] ^ 0x77);
        return bytes;
    }
    // second decoding step: xor with a five-byte repeating key
    private static String xorToString(char[] bytes) {
        if (bytes.length == 0)
            return new String(bytes).intern();
        int i = 0;
        do {
            // Position i uses key entry i mod 5; for example, index 7 uses the third entry. A
            // one-character string is therefore xored twice, first with 0x77 and then with 0x26.
            bytes[i] = (char) (bytes[i] ^
                    ((i % 5 == 0) ? 0x26 : (i % 5 == 1) ? 0x1c : (i % 5 == 2) ? 0x40 : (i % 5 == 3) ? 0x56 : 0x77));
            i++;
        } while (i < bytes.length);
        // The result is interned, so equal decoded strings share one instance.
        return new String(bytes).intern();
    }
    static {
        // Fills all 33 slots before publishing the array to lookupStrings, so every index the
        // methods use is set once class initialization finishes.
        String[] s = new String[33];
        s[0] = xorToString(xorToChars(""));
        s[1] = xorToString(xorToChars(""));
        s[2] = xorToString(xorToChars(""));
        s[3] = xorToString(xorToChars(""));
        s[4] = xorToString(xorToChars(""));
        s[5] = xorToString(xorToChars(""));
        s[6] = xorToString(xorToChars(""));
        s[7] = xorToString(xorToChars(""));
        s[8] = xorToString(xorToChars(""));
        s[9] = xorToString(xorToChars(""));
        s[10] = xorToString(xorToChars(""));
        s[11] = xorToString(xorToChars(""));
        s[12] = xorToString(xorToChars(""));
        s[13] = xorToString(xorToChars(""));
        s[14] = xorToString(xorToChars(""));
        s[15] = xorToString(xorToChars(""));
        s[16] = xorToString(xorToChars(""));
        s[17] = xorToString(xorToChars(""));
        s[18] = xorToString(xorToChars(""));
        s[19] = xorToString(xorToChars(""));
        s[20] = xorToString(xorToChars(""));
        s[21] = xorToString(xorToChars(""));
        s[22] = xorToString(xorToChars(""));
        s[23] = xorToString(xorToChars(""));
        s[24] = xorToString(xorToChars(""));
        s[25] = xorToString(xorToChars(""));
        s[26] = xorToString(xorToChars(""));
        s[27] = xorToString(xorToChars(""));
        s[28] = xorToString(xorToChars(""));
        s[29] = xorToString(xorToChars(""));
        s[30] = xorToString(xorToChars(""));
        s[31] = xorToString(xorToChars(""));
        s[32] = xorToString(xorToChars(""));
        lookupStrings = s;

        // The Debug instance and the class name passed to every trace call are decoded the same
        // way as the lookup strings.
        debug = Debug.getInstance(xorToString(xorToChars("")));
        debugClassName = xorToString(xorToChars(""));
    }

}
