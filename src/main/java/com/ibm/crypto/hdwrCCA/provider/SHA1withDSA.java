/*
 * Signs and verifies data by hashing it in software with a MessageDigest and passing the finished
 * digest, with a hardware key token, to a Crypto object. The constructor picks the digest
 * provider. engineInitSign or engineInitVerify must run next: it sets mode, stores the token and
 * resets the digest. engineUpdate feeds bytes into that shared digest. engineSign or engineVerify
 * then completes the hash, which also resets the digest, and passes it on. Trace calls are made
 * only when the static Debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class SHA1withDSA extends SignatureSpi
{
	/**
	 * These values also index MODE_NAMES in toString, so they must stay 0 to 2 and match the order
	 * of that three-entry array.
	 */
	private static final int MODE_UNINITIALIZED        = 0;
	private static final int MODE_SIGN                 = 1;
	private static final int MODE_VERIFY               = 2;
	
	/**
	 * Stays uninitialized until an init call succeeds; a rejected key leaves it unchanged.
	 */
	private int mode = MODE_UNINITIALIZED;
	
	private MessageDigest digest;
	/**
	 * Set by engineInitSign and read by engineSign; verifyingToken plays the same part for
	 * engineInitVerify and engineVerify.
	 */
	private byte[] signingToken;
	private byte[] verifyingToken;
	
	
	private static final String[] MODE_NAMES;

	private static final String[] STRINGS;

	private static Debug debug = null;

	private static String debugName = null;

	/**
	 * Methods refer to these tables by fixed index, so reordering the entries changes which text
	 * each trace or message uses. Debug.getInstance may give null, which turns tracing off.
	 */
	static
	{
		STRINGS = new String[]
		{
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
		};
		MODE_NAMES = new String[]
		{
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
		};
		debug = Debug.getInstance(decodeString(decodeChars("")));
		debugName = decodeString(decodeChars(""));
	}
	
	public SHA1withDSA()
	throws NoSuchAlgorithmException, NoSuchProviderException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[8]);
		}
		
		// Provider preference: STRINGS[5] if it is registered, else STRINGS[7] if registered, else
		// STRINGS[6] with no check, in which case getInstance throws NoSuchProviderException if
		// that provider is absent.
		if (Security.getProvider(STRINGS[5]) == null)
		{
			if (Security.getProvider(STRINGS[7]) == null)
				digest = MessageDigest.getInstance(STRINGS[9], STRINGS[6]);
			else
				digest = MessageDigest.getInstance(STRINGS[9], STRINGS[7]);
		}
		else
		{
			digest = MessageDigest.getInstance(STRINGS[9], STRINGS[5]);
		}


		if (debug != null)
		{
			debug.exit(16384L, debugName, STRINGS[8]);
		}
	}

	@Override
	protected Object engineGetParameter(String param) 
	throws UnsupportedOperationException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[2], param);

			debug.text(16384L, debugName, STRINGS[2], STRINGS[3]);
		}

		// No parameters are supported, so this throws on every call.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[15], key);
		}

		// Only the hardware private key type is accepted; any other key, including a plain
		// software DSA key, is rejected before mode or token change.
		if (!(key instanceof DSAPrivateHWKey))
		{
			if (debug != null)
			{
				debug.text(16384L, debugName, STRINGS[15], STRINGS[12] + key + STRINGS[14]);
				
			}
			
			throw new InvalidKeyException(new StringBuffer(STRINGS[16]).append(key)
					.toString());
		}
		
		mode = MODE_SIGN;
		signingToken = ((DSAPrivateHWKey) key).getToken();
		// Drops any data fed before this init, so the signature covers only updates made after it.
		digest.reset();

		if (debug != null)
		{
			debug.exit(16384L, debugName, STRINGS[15]);
			
		}
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[13], key);
		}

		// This package's DSAPublicKey supplies its token directly.
		if (key instanceof DSAPublicKey)
		{
			mode = MODE_VERIFY;
			verifyingToken = ((DSAPublicKey) key).getToken();
			digest.reset();
		
		}
		else if (key instanceof java.security.interfaces.DSAPublicKey)
		{
			// A standard DSA public key is rebuilt from its encoding as this package's type so
			// that a token can be taken from it.
			DSAPublicKey hardwareKey = new DSAPublicKey(key.getEncoded());
			
			mode = MODE_VERIFY;
			verifyingToken = hardwareKey.getToken();
			digest.reset();
		}
		else
		{
			if (debug != null)
			{
				debug.text(16384L, debugName, STRINGS[13], STRINGS[12] + key + STRINGS[11]);
				
			}

			if (debug != null)
			{
				debug.exit(16384L, debugName, STRINGS[13]);
				
			}

			throw new InvalidKeyException(new StringBuffer(STRINGS[10]).append(key)
					.toString());
		}

		if (debug != null)
		{
			debug.exit(16384L, debugName, STRINGS[13]);
		}
	}

	@Override
	protected void engineSetParameter(String param, Object value)	
	throws UnsupportedOperationException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[1], param, value);

			debug.text(16384L, debugName, STRINGS[1], STRINGS[0]);
		}

		throw new UnsupportedOperationException();
	}

	@Override
	protected byte[] engineSign() 
	throws SignatureException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[20]);
		}

		// digest() returns the hash and resets the digest, so another signature can start with the
		// same token without another init.
		byte[] digestBytes = digest.digest();
		byte[] signature = new Crypto().sign(signingToken, digestBytes, 0,
				digestBytes.length, true, new String());

		if (debug != null)
		{
			debug.exit(16384L, debugName, STRINGS[20], signature);
		}

		return signature;
	}

	@Override
	protected void engineUpdate(byte in) 
	throws SignatureException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[4], new Byte(in));
		}

		digest.update(in);

		if (debug != null)
		{
			debug.exit(16384L, debugName, STRINGS[4]);
		}
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) 
	throws SignatureException
	{
		if (debug != null)
		{
			Object[] args =
			   
				{ b, new Integer(off), new Integer(len) };
			debug.entry(16384L, debugName, STRINGS[4], args);
		}

		digest.update(b, off, len);

		if (debug != null)
		{
			debug.exit(16384L, debugName, STRINGS[4]);
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) 
	throws SignatureException
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[19], sigBytes);
		}

		// Completing the hash here also resets it for the next verification.
		byte[] digestBytes = digest.digest();

		Crypto crypto = new Crypto();
		boolean verifyResult = crypto.verify(verifyingToken, digestBytes, 0,
				digestBytes.length, sigBytes, 0, sigBytes.length, true, true,
				new String());

		if (debug != null)
		{
			debug.exit(16384L, debugName, STRINGS[19], new Boolean(verifyResult));
		}

		return verifyResult;
	}
	
	@Override
	public String toString()
	{
		if (debug != null)
		{
			debug.entry(16384L, debugName, STRINGS[17]);
		}

		StringBuffer result = new StringBuffer(128);
		result.append(STRINGS[18]);
		// mode picks the label; for example MODE_VERIFY (2) selects MODE_NAMES[2].
		result.append(MODE_NAMES[mode]);
		result.append(')');

		// An uninitialized engine returns here without the trailing newline.
		if (mode == MODE_UNINITIALIZED) return result.toString();

		result.append("\n");

		if (debug != null)
		{
			debug.exit(16384L, debugName, STRINGS[17], result.toString());
		}

		return result.toString();
	}

	// Turns a masked constant into chars; a single char gets an extra XOR.
	private static char[] decodeChars(String s)
	{
		char[] chars = s.toCharArray();
		// Empty input is returned untouched, so decodeString gets a zero-length array.
		if (chars.length == 0)
		{
			return chars;
		}
		if (chars.length < 2)
		{
			// Only a one-char input is XORed here. decodeString then applies key 20 at index 0, so
			// that char is XORed with 0x19 ^ 20 = 13 in total.
			chars[0] ^= 0x19;
		}
		return chars;
	}

	// Removes the rolling five-key XOR mask and returns the interned string.
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key repeats every five chars. For example, index 7 gives 7 % 5 = 2, so key 112.
			// XOR is its own inverse, so the same key undoes the mask.
			switch (i % 5)
			{
			case 0:
				key = 20;
				break;

			case 1:
				key = 46;
				break;

			case 2:
				key = 112;
				break;

			case 3:
				key = 37;
				break;

			default:
				key = 25;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}

		// Interning makes equal results share one String instance.
		return (new String(chars)).intern();
	}
}
