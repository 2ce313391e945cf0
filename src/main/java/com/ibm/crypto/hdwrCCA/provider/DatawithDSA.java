package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * This class defines the DatawithDSA signature.  The data passed to the
 * update methods is collected in a buffer and handed as a whole to the
 * Crypto class, which signs or verifies it with a hardware key token.
 *<p>
 * The following keys can be used to initialize a signature of this type:
 *<ul>
 *     <li>DSAPrivateHWKey <code><b>[ PRIVATE ]</b></code>
 *     <li>DSAPublicKey of this provider, or any
 *         java.security.interfaces.DSAPublicKey <code><b>[ PUBLIC ]</b></code>
 *</ul>
 *
 * @see com.ibm.crypto.hdwrCCA.provider.DSAPrivateHWKey
 * @see com.ibm.crypto.hdwrCCA.provider.DSAPublicKey
 * @see java.security.Signature
 */

public class DatawithDSA extends SignatureSpi
{
	// states
	private static final int STATE_UNINITIALIZED = 0;
	private static final int STATE_SIGN = 1;
	private static final int STATE_VERIFY = 2;

	// state of this signature
	private int state = STATE_UNINITIALIZED;
	private MessageDigest digest;
	private static final String[] stateNames;

	// signing/verification token
	private byte[] signToken;
	private byte[] verifyToken;

	// data buffer
	private static final int BUFFER_INCREMENT = 256;
	private int dataLength = 0;
	private byte[] dataBuffer = new byte[BUFFER_INCREMENT];

	//Debug
	static private Debug debug;
	private static String className;
	private static final String[] strings;

	// the string constants are stored obfuscated and decoded once here
	static {
		strings = new String[] {
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars(""))
		};
		stateNames = new String[] {
			decodeChars(prepareChars("")),
			decodeChars(prepareChars("")),
			decodeChars(prepareChars(""))
		};
		debug = Debug.getInstance(decodeChars(prepareChars("")));
		className = decodeChars(prepareChars(""));
	}


	/**
	 * Creates a new instance of this Signature object.
	 *
	 * <p>throws NoSuchAlgorithmException if this constructor is called as the
	 * result of a getInstance method.
	 * <p>throws NoSuchProviderException if this constructor is called as the
	 * result of a getInstance method.
	 */
	public DatawithDSA()
		throws NoSuchAlgorithmException, NoSuchProviderException
	{
		if (debug != null)
			debug.entry(16384L,
						className,
						strings[12]);
		if (debug != null)
			debug.exit(16384L,
					   className,
					   strings[12]);
	}


	/**
	 * Retrieves the value of the algorithm-specific parameter
	 * associated with this engine.  This operation is not supported
	 * by this Signature.
	 * <p>The method throws UnsupportedOperationException.
	 *
	 * <p>param param is a string that specifies the parameter to be
	 * retrieved.
	 */
	@Override
	protected Object engineGetParameter( String param )
		throws UnsupportedOperationException
	{
		if (debug != null) {
			debug.entry(16384L,
						className,
						strings[1],
						param);
			debug.text(16384L,
					   className,
					   strings[1],
					   strings[2]);
		}

		UnsupportedOperationException ex = new UnsupportedOperationException();

		throw ex;
	}


	/**
	 * Initializes this object for signing.  You supply a private key
	 * as the parameter.  If the key is not a DSAPrivateHWKey, it throws
	 * InvalidKeyException.
	 *
	 * <p>throws InvalidKeyException if you supply a key of an invalid
	 * type for this parameter.
	 *
	 * <p>param key  Your private key to be used for the sign
	 *               operation.
	 */
	@Override
	protected void engineInitSign( PrivateKey key )
		throws InvalidKeyException
	{
		if (debug != null)
			debug.entry(16384L,
						className,
						strings[9],
						key);


		if(!(key instanceof DSAPrivateHWKey))
		{
			if (debug != null)
				debug.text(16384L,
						   className,
						   strings[9],
						   strings[4]
						   + key
						   + strings[8]);
			InvalidKeyException ex = new InvalidKeyException(strings[7]
															 + key);

			throw ex;

		}

		state = STATE_SIGN;

		signToken =  ((DSAPrivateHWKey) key).getToken();
		dataLength = 0;
		if (debug != null)
			debug.exit(16384L,
					   className,
					   strings[9]);
	}


	/**
	 * Initializes this object for verification.  You supply a public key
	 * as the parameter.  This method accepts either:
	 * <ul>
	 *     <li>a DSAPublicKey of this provider</li>
	 *     <li>any java.security.interfaces.DSAPublicKey, which is converted
	 *         from its encoding</li>
	 * </ul>
	 *
	 * <p>throws InvalidKeyException if you use a key of an invalid
	 * type for this parameter.
	 *
	 * <p>param key  Your public key to be used for the verify
	 *               operation.
	 */
	@Override
	protected void engineInitVerify( PublicKey key )
		throws InvalidKeyException
	{
		if (debug != null)
			debug.entry(16384L,
						className,
						strings[5],
						key);

		if (key instanceof DSAPublicKey) {
			state = STATE_VERIFY;
			verifyToken = ((DSAPublicKey) key).getToken();
			dataLength = 0;

		} else if (key instanceof java.security.interfaces.DSAPublicKey) {
			DSAPublicKey dsaKey = new DSAPublicKey (key.getEncoded());

			state = STATE_VERIFY;
			verifyToken = dsaKey.getToken();
			dataLength = 0;

		} else {
			if (debug != null)
				debug.text(16384L,
						   className,
						   strings[5],
						   strings[4]
						   + key
						   + strings[6]);
			if (debug != null)
				debug.exit(16384L,
						   className,
						   strings[5]);
			InvalidKeyException ex = new InvalidKeyException(strings[3]
															 + key);

			throw ex;

		}
		if (debug != null)
			debug.exit(16384L,
					   className,
					   strings[5]);
	}


	/**
	 * Sets the value of the algorithm-specific parameter associated
	 * with this engine.  This operation is not supported by this
	 * Signature.
	 * <p>The method throws UnsupportedOperationException.
	 *
	 * <p>param A string that specifies the parameter to be set.
	 * <p>param An object that specifies the value of the parameter.
	 */
	@Override
	protected void engineSetParameter( String param,
									   Object value )
		throws UnsupportedOperationException
	{
		if (debug != null) {
			debug.entry(16384L,
						className,
						strings[11],
						param,
						value);
			debug.text(16384L,
					   className,
					   strings[11],
					   strings[10]);
		}
		UnsupportedOperationException ex = new UnsupportedOperationException();
		throw ex;
	}


	/**
	 * Signs all the data received until this method is called, using
	 * the token of the private key given to initSign.
	 *
	 * <p>return The signature bytes of the signed data.
	 *
	 * <p>throws SignatureException if the sign operation fails.
	 */
	@Override
	protected byte[] engineSign()
		throws SignatureException
	{
		if (debug != null)
			debug.entry(16384L,
						className,
						strings[0]);
		byte[] signature;

		Crypto hwrkey = new Crypto();
		signature = hwrkey.sign(signToken,
								  dataBuffer,
								  0,
								  dataLength,
								  false,
								  new String());
		dataLength = 0;

		if (debug != null)
			debug.exit(16384L,
					   className,
					   strings[0],
					   signature);

		return signature;
	}


	/**
	 * Updates the data to be signed or verified using the specified
	 * byte.
	 *
	 * <p>param b The byte to use for the update.
	 */
	@Override
	protected void engineUpdate( byte b )
		throws SignatureException
	{
		if (debug != null) {
			debug.entry(16384L,
						className,
						strings[13],
						new Byte(b));
		}

		if (dataBuffer.length == dataLength + 1) {
			byte[] newBuffer = new byte[dataLength + BUFFER_INCREMENT];
			System.arraycopy(dataBuffer, 0, newBuffer, 0, dataLength);
			dataBuffer = newBuffer;
		}
		dataBuffer[dataLength] = b;
		dataLength++;

		if (debug != null)
			debug.exit(16384L,
					   className,
					   strings[13]);
	}


	/**
	 * Updates the data to be signed or verified, using the specified
	 * array of bytes beginning at inBuf[off] and continuing to
	 * inBuf[off+len-1].
	 *
	 * <p>param inBuf The array from which the input bytes
	 *                   are retrieved.
	 * <p>param off The offset where the input bytes start.
	 * <p>param len The number of input bytes to be retrieved.
	 */
	@Override
	protected void engineUpdate( byte[] inBuf,
								 int off,
								 int len )
		throws SignatureException
	{
		if (debug != null) {
			Object[] parms0 = { inBuf, new Integer(off), new Integer(len) };
			debug.entry(16384L,
						className,
						strings[13],
						parms0);
		}

		/*
		 * If the dataBuffer isn't big enough to hold the incoming data,
		 * we extend it by the incoming length plus BUFFER_INCREMENT bytes.
		 */
		if (dataBuffer.length <= dataLength + len) {
			byte[] newBuffer = new byte[dataLength + len + BUFFER_INCREMENT];
			System.arraycopy(dataBuffer, 0, newBuffer, 0, dataLength);
			dataBuffer = newBuffer;
		}
		System.arraycopy(inBuf, off, dataBuffer, dataLength, len);
		dataLength += len;

		if (debug != null)
			debug.exit(16384L,
					   className,
					   strings[13]);
	}


	/**
	 * Verifies the passed-in signature against all the data received,
	 * using the token of the public key given to initVerify.
	 *
	 * <p>sigBytes the input signature byte array.
	 *
	 * <p>return true if the signature verifies, false if it does not.
	 *
	 * <p>throws SignatureException if the verify operation fails.
	 */
	@Override
	protected boolean engineVerify( byte[] sigBytes )
		throws SignatureException
	{
		if (debug != null) {
			debug.entry(16384L,
						className,
						strings[16],
						sigBytes);
		}
		boolean rc = false;
		Crypto hwrkey = new Crypto();

		rc = hwrkey.verify(verifyToken,
				dataBuffer,
				0,
				dataLength,
				sigBytes,
				0,
				sigBytes.length,
				true,
				false,
				new String());
		dataLength = 0;

		if (debug != null)
			debug.exit(16384L,
					   className,
					   strings[16],
					   new Boolean(rc));

		return rc;
	}

	/**
	 * Returns a description of this signature and its state.
	 */
	@Override
	public String toString() {
		if (debug != null)
			debug.entry(16384L,
						className,
						strings[14]);
		StringBuffer sb = new StringBuffer(128);

		sb.append(strings[15]);
		sb.append(stateNames[state]);
		sb.append(')');
		if (state == STATE_UNINITIALIZED)
		{
			return sb.toString();
		}

		sb.append("\n");


		if (debug != null)
			debug.exit(16384L,
					   className,
					   strings[14],
					   sb.toString());
		return sb.toString();
	}

	/**
	 * First decoding step for a string constant: a single character
	 * is masked on its own.
	 */
	private static char[] prepareChars( String s )
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2 && chars.length != 0) {
			chars[0] ^= 0x7a;
		}
		return chars;
	}

	/**
	 * Second decoding step for a string constant: every character is
	 * XORed with a five-value repeating key.
	 */
	private static String decodeChars( char[] chars )
	{
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 88;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 25;
					break;
				default:
					key = 122;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
