/*
 * Secret-key factory service for PKCS5DerivedKey objects. engineGenerateSecret builds a key from a
 * PKCS5DerivedKeySpec. engineGetKeySpec goes the other way: it parses a key's getEncoded bytes in
 * the order PKCS5DerivedKey.getEncoded writes them and rebuilds the spec. engineTranslateKey
 * combines the two to turn another SecretKey into a PKCS5DerivedKey. Failures surface as
 * InvalidKeySpecException or InvalidKeyException with messages from the strings table, and tracing
 * runs only when debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {
	/**
	 * Trace sink; a null value turns off every guarded trace call in this class.
	 */
	private static Debug debug;

	private static String className;

	/**
	 * Accepts only a PKCS5DerivedKeySpec; the key constructor does the password check and the
	 * derivation, and it may itself throw InvalidKeySpecException.
	 */
	protected SecretKey engineGenerateSecret(KeySpec keysp)
			throws InvalidKeySpecException {

		if (debug != null)
			debug.entry(16384L, className, strings[0], keysp);
		if ((keysp == null) || (!(keysp instanceof PKCS5DerivedKeySpec))) {
			if (debug != null)
				debug.text(16384L, className, strings[0], strings[1]);
			throw new InvalidKeySpecException(strings[1]);
		}

		// With tracing on, the key is derived once for the exit trace and again for the return
		// value.
		if (debug != null)
			debug.exit(16384L, className, strings[0], new PKCS5DerivedKey(
					(PKCS5DerivedKeySpec) keysp));
		return new PKCS5DerivedKey((PKCS5DerivedKeySpec) keysp);
	}

	/**
	 * Rebuilds a spec from a key's encoding. The key's format must match strings[10] ignoring
	 * case, and the requested class must be the class named by strings[11] or a subtype of it. DER
	 * values are read as key (skipped), password, salt, iteration count, key length and function
	 * name. Any read failure becomes InvalidKeySpecException with strings[9].
	 */
	protected KeySpec engineGetKeySpec(SecretKey paramSecretKey,
			Class paramClass) throws InvalidKeySpecException {
		if (debug != null)
			debug
					.entry(16384L, className, strings[8], paramSecretKey,
							paramClass);
		try {
			if ((paramSecretKey == null)
					|| (!(paramSecretKey instanceof SecretKey))
					|| (!paramSecretKey.getFormat().equalsIgnoreCase(
							strings[10]))) {
				if (debug != null)
					debug.text(16384L, className, strings[8], strings[5]);
				throw new InvalidKeySpecException(strings[5]);
			}
			// Loading the class by name can throw ClassNotFoundException, which the catch at the
			// end of the method turns into InvalidKeySpecException.
			Class localClass = Class.forName(strings[11]);
			if ((paramClass == null) || (!localClass.isAssignableFrom(paramClass))) {
				if (debug != null)
					debug.text(16384L, className, strings[8], strings[1]);
				throw new InvalidKeySpecException(strings[1]);
			}

			DerInputStream localDerInputStream = null;
			try {
				byte[] arrayOfByte1 = paramSecretKey.getEncoded();
				localDerInputStream = new DerInputStream(arrayOfByte1);
			} catch (IOException localIOException1) {
				if (debug != null)
					debug.exception(16384L, className, strings[8],
							localIOException1);
				throw new InvalidKeySpecException(strings[9]);
			}
			try {
				// The first value is the derived key itself; it is read only to move the stream
				// past it, because the spec holds the inputs and the key is derived again from
				// them.
				localDerInputStream.getOctetString();
			} catch (IOException localIOException2) {
				if (debug != null)
					debug.exception(16384L, className, strings[8],
							localIOException2);
				throw new InvalidKeySpecException(strings[9]);
			}
			byte[] arrayOfByte2 = null;
			try {
				arrayOfByte2 = localDerInputStream.getOctetString();
			} catch (IOException localIOException3) {
				if (debug != null)
					debug.exception(16384L, className, strings[8],
							localIOException3);
				throw new InvalidKeySpecException(strings[9]);
			}
			// Turns each byte back into a char with the same 0x7F mask the key constructor used,
			// e.g. byte 0x41 gives 'A'.
			char[] arrayOfChar = new char[arrayOfByte2.length];
			for (int i = 0; i < arrayOfChar.length; i++)
				arrayOfChar[i] = ((char) (arrayOfByte2[i] & 0x7F));
			byte[] arrayOfByte3 = null;
			try {
				arrayOfByte3 = localDerInputStream.getOctetString();
			} catch (IOException localIOException4) {
				if (debug != null)
					debug.exception(16384L, className, strings[8],
							localIOException4);
				throw new InvalidKeySpecException(strings[9]);
			}
			int j = 0;
			try {
				// BigInteger.intValue keeps only the low 32 bits of the decoded integer.
				j = localDerInputStream.getInteger().intValue();
			} catch (IOException localIOException5) {
				if (debug != null)
					debug.exception(16384L, className, strings[8],
							localIOException5);
				throw new InvalidKeySpecException(strings[9]);
			}
			int k = 0;
			try {
				k = localDerInputStream.getInteger().intValue();
			} catch (IOException localIOException6) {
				if (debug != null)
					debug.exception(16384L, className, strings[8],
							localIOException6);
				throw new InvalidKeySpecException(strings[9]);
			}
			String str = null;
			try {
				str = localDerInputStream.getDerValue().getPrintableString();
			} catch (IOException localIOException7) {
				if (debug != null)
					debug.exception(16384L, className, strings[8],
							localIOException7);
				throw new InvalidKeySpecException(strings[9]);
			}
			PKCS5DerivedKeySpec localPKCS5DerivedKeySpec = new PKCS5DerivedKeySpec(
					arrayOfChar, arrayOfByte3, j, k, str);

			// Blanks the password buffers built in this method once the spec has been created.
			Arrays.fill(arrayOfChar, ' ');
			Arrays.fill(arrayOfByte2, (byte) 0);

			return localPKCS5DerivedKeySpec;
		} catch (ClassNotFoundException localClassNotFoundException) {
			if (debug != null)
				debug.exception(16384L, className, strings[8],
						localClassNotFoundException);
			throw new InvalidKeySpecException(strings[7]
					+ localClassNotFoundException.getMessage());
		}
	}

	/**
	 * Keys that are already PKCS5DerivedKey objects are returned as they are. Any other key is
	 * parsed by engineGetKeySpec and derived again by engineGenerateSecret, so it must carry the
	 * same format and DER layout. Spec errors are rethrown as InvalidKeyException with the
	 * strings[4] prefix.
	 */
	protected SecretKey engineTranslateKey(SecretKey paramSecretKey)
			throws InvalidKeyException {
		if (debug != null)
			debug.entry(16384L, className, strings[3], paramSecretKey);
		try
		{
			if (paramSecretKey == null) {
				if (debug != null)
					debug.text(16384L, className, strings[2], strings[5]);
				throw new InvalidKeyException(strings[5]);
			}

			if ((paramSecretKey instanceof PKCS5DerivedKey))
			{
				if (debug != null) {
					debug.exit(16384L, className, strings[6], paramSecretKey);
				}
				return paramSecretKey;
			}
			PKCS5DerivedKeySpec localPKCS5DerivedKeySpec = (PKCS5DerivedKeySpec) engineGetKeySpec(
					paramSecretKey, PKCS5DerivedKeySpec.class);
			// With tracing on, the key is generated once for the exit trace and again for the
			// return value.
			if (debug != null) {
				debug.exit(16384L, className, strings[2], engineGenerateSecret(localPKCS5DerivedKeySpec));
			}

			return engineGenerateSecret(localPKCS5DerivedKeySpec);
		} catch (InvalidKeySpecException localInvalidKeySpecException) {
			if (debug != null)
				debug.exception(16384L, className, strings[2],
						localInvalidKeySpecException);
			throw new InvalidKeyException(strings[4]
					+ localInvalidKeySpecException.getMessage());
		}
	}

	/**
	 * Trace and exception texts plus the format and spec class names, filled once by the static
	 * block below.
	 */
	private static final String[] strings;

	static {
		String[] stringTable = new String[12];
		stringTable[0] = decodeString(decodeChars(""));
		stringTable[1] = decodeString(decodeChars(""));
		stringTable[2] = decodeString(decodeChars(""));
		stringTable[3] = decodeString(decodeChars(""));
		stringTable[4] = decodeString(decodeChars(""));
		stringTable[5] = decodeString(decodeChars(""));
		stringTable[6] = decodeString(decodeChars(""));
		stringTable[7] = decodeString(decodeChars(""));
		stringTable[8] = decodeString(decodeChars(""));
		stringTable[9] = decodeString(decodeChars(""));
		stringTable[10] = decodeString(decodeChars(""));
		stringTable[11] = decodeString(decodeChars(""));
		strings = stringTable;
		debug = Debug.getInstance(decodeString(decodeChars("")));
		className = decodeString(decodeChars(""));
	}

	/**
	 * Returns arrays of length 0 or of at least 2 unchanged, and the loop body runs only once; a
	 * one-char array has its char XORed with 0x12.
	 */
	private static char[] decodeChars(String paramString) {
		char[] arrayOfChar = paramString.toCharArray();
		if (arrayOfChar.length == 0)
			return arrayOfChar;
		int length;
		do {
			length = arrayOfChar.length;
			if (length >= 2)
				return arrayOfChar;
		} while (length == 0);
		// a single character gets an extra mask
		arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x12);
		return arrayOfChar;
	}

	/**
	 * XORs each char with this class's own key, which cycles every five positions, changing the
	 * passed array in place and returning the interned result.
	 */
	private static String decodeString(char[] paramArrayOfChar) {
		char[] arrayOfChar1 = paramArrayOfChar;
		if (arrayOfChar1.length == 0)
			return new String(arrayOfChar1).intern();
		int k = 0;
		do {
			arrayOfChar1[k] = ((char) (arrayOfChar1[k] ^ (k % 5 == 0 ? '@'
					: k % 5 == 1 ? '[' : k % 5 == 2 ? 's' : k % 5 == 3 ? '\022'
							: '\022')));
			k++;
		} while (k < arrayOfChar1.length);
		return new String(arrayOfChar1).intern();
	}
}
