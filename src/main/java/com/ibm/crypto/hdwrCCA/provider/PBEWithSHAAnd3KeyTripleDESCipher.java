package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi
{

	// The underlying 3DES cipher that does the real work
	protected DESedeCipher cipher;

	// The parameters for PBE
	protected byte[] salt;

	// The iteration count for PBE
	protected int iterationCount = 10;

    //
    // ** Trace set up **
    //

    private static Debug debug = null;
    private static String debugSource = null;

    // Masked string table, unmasked at class load
    private static final String[] strings;

    static {
        String[] table = new String[33];
        for (int i = 0; i < table.length; i++) {
            table[i] = decode(prepare(""));
        }
        strings = table;
        debug = Debug.getInstance(decode(prepare("")));
        debugSource = decode(prepare(""));
    }

	/**
	 * Construct an PBEWithSHAAnd3KeyTripleDESCipher
	 */
	public PBEWithSHAAnd3KeyTripleDESCipher()
		throws NoSuchAlgorithmException, NoSuchPaddingException
	{
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[28]);
        }

		IBMJCECCA.initialize();
		if (!IBMJCECCA.isVerified(getClass())) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[28],
                        strings[27]);
            }
			throw new SecurityException(strings[27]);
		}

		cipher = new DESedeCipher();
		cipher.engineSetMode(strings[25]);
		cipher.engineSetPadding(strings[29]);

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[28]);
        }
	}

	/**
	 * Set the Mode for this Cipher.
	 *
	 * @param mode The cipher mode for this Cipher.
	 * @returns
	 * @exception NoSuchAlgorithmException Unsupported mode.
	 */
	@Override
	protected void engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[24], mode);
        }

		if (mode != null && !mode.equalsIgnoreCase(strings[25])) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[24],
                        strings[26] + mode);
            }
			throw new NoSuchAlgorithmException(strings[26] + mode);
		}

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[24]);
        }
	}

	/**
	 * Set the Padding for this Cipher.
	 *
	 * @param padding The padding type for this Cipher.
	 * @returns
	 * @exception NoSuchPaddingException Unsupported padding.
	 */
	@Override
	protected void engineSetPadding(String padding)
		throws NoSuchPaddingException
	{
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[31], padding);
        }

		if (padding != null && !padding.equalsIgnoreCase(strings[29])) {
            if (debug != null) {
                debug.text(16384L, debugSource, strings[31],
                        strings[30] + padding);
            }
			throw new NoSuchPaddingException(strings[30] + padding);
		}

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[31]);
        }
	}

	/**
	 * Return the block size for padding for this Cipher
	 *
	 * @returns int The block size for padding for this Cipher
	 */
	@Override
	protected int engineGetBlockSize()
	{
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[3]);
        }

		int size = cipher.engineGetBlockSize();

        if (debug != null) {
            debug.exit(16384L, debugSource, strings[3], size);
        }
		return size;
	}


	/**
	 * Return the output size from the original input size for this Cipher
	 *
	 * @return int The output size from the original input size for this Cipher
	 */
	@Override
	protected int engineGetOutputSize(int inputLen)
	{
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[1],
                                              new Integer(inputLen));
        }

		int size = cipher.engineGetOutputSize(inputLen);
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[1], size);
        }
		return size;
	}

	/**
	 * Initialization Vector (IV) to be used for this Cipher
	 *
	 * @returns byte[] The IV to be used for this Cipher
	 */
	@Override
	protected byte[] engineGetIV()
	{
        if (debug != null) {
            debug.entry(16384L, debugSource, strings[32]);
        }

		byte[] iv = cipher.engineGetIV();
        if (debug != null) {
            debug.exit(16384L, debugSource, strings[32], iv);
        }
		return iv;
	}

	/**
	 * AlgorithmParameters to be used for this Cipher
	 *
	 * In a password-based algorithm, the parameters are the salt and the
	 * iteration count
	 *
	 * @returns AlgorithmParameters Algorithm Parameters for this Cipher
	 */
	@Override
	protected AlgorithmParameters engineGetParameters()
	{
        if (debug != null) {
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[9]);
        }

		AlgorithmParameters params = null;

		// If the salt is null, we've never been initialized
		if (salt == null) {
			return (null);
		}

		PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);

		String providerName = strings[5];

		if (Security.getProvider(strings[5]) == null) {
			providerName = strings[7];
		}

		// Initialize the parameters from the spec
		try {
			params = AlgorithmParameters.getInstance(strings[4], providerName);
		}
		catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[9], e);
            }
			throw new RuntimeException(strings[6]);
		}
		catch (NoSuchProviderException e) {
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[9], e);
            }
			throw new RuntimeException(strings[6]);
		}

		try {
			params.init(spec);
		}
		catch (InvalidParameterSpecException e) {
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[9], e);
            }
			throw new RuntimeException(strings[8]);
		}

        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[9],
                       params);
        }
		return params;
	}

	/**
	 * Initialize the Cipher with a key
	 * Not allowed for decryption or unwrapping
	 *
	 * @param opmode The operation mode of this cipher (encrypt, decrypt, etc)
	 * @param key The Key to be used for this Cipher
	 * @random SecureRandom to be used for this Cipher
	 * @exception InvalidKeyException Invalid Key being used with this call
	 */
	@Override
	protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
		throws InvalidKeyException
	{
        if (debug != null) {
            Object[] objects = {new Integer(opmode), key, random};
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[22],
                        objects);
        }

		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (debug != null) {
                debug.text(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[22], strings[19]);
            }
			throw new InvalidKeyException(strings[19]);
		}

		try {
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
		catch (InvalidAlgorithmParameterException iape) {
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[22], iape);
            }
			throw new RuntimeException(iape.getMessage());
		}

        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[22]);
        }
	}

	/**
	 * Initialize the Cipher with a key and AlgorithmParameter info
	 *
	 * @param opmode The operation mode of this cipher (encrypt, decrypt, etc)
	 * @param key The key thats being used with this call
	 * @param params The algorithm parameters being used with this call
	 * @parma random SecureRandom
	 * @exception InvalidKeyException Invalid Key being used with this call
	 */
	@Override
	protected void engineInit(int opmode, Key key,
							AlgorithmParameterSpec params,
							java.security.SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
        if (debug != null) {
            Object[] objects = {new Integer(opmode), key, params,
                                                random};
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[21],
                                                objects);
        }

		if (opmode == Cipher.DECRYPT_MODE && params == null) {
            if (debug != null) {
                debug.text(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                                                strings[21], strings[19]);
            }
			throw new InvalidAlgorithmParameterException(strings[19]);
		}

		try {
			if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[4]))
			{
                if (debug != null) {
                    debug.text(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                            strings[21], strings[18]);
                }
				throw new InvalidKeyException(strings[18]);
			}

			// Convert the key to a byte array
			byte[] keyBytes = key.getEncoded();

			// Without parameters, generate a random salt
			if (params == null) {
				salt = new byte[20];
				random.nextBytes(salt);
			}
			else if(params instanceof PBEParameterSpec) {
				salt = ((PBEParameterSpec)params).getSalt();
				iterationCount = ((PBEParameterSpec)params).getIterationCount();
			} else {
                        if (debug != null) {
                            debug.text(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                                                strings[21], strings[20]);
                        }
                        throw new InvalidAlgorithmParameterException(strings[20]);
			}

			//
			// Shrink the key to 7 bit
			//
			String password = strings[17];
			char[] myPass = new char[keyBytes.length];
			for (int i=0;i<myPass.length;i++) {
				// 7 bit only ...
				myPass[i] = (char) (keyBytes[i]&0x7f);
			}

			// Clear out key byte array
			java.util.Arrays.fill(keyBytes, (byte)0);

			//
			//DERIVE THE ENC KEY
			//
            byte[] keyData = PKCS12KeyDerivation.deriveKey(
					(byte)0x1, password, myPass, salt,
					iterationCount, 3*8); // 3DES -- 24 byte key

			DESedeKey desEdeKey = new DESedeKey(keyData);

			//
			//GET THE IV
			//
			byte[] iv = PKCS12KeyDerivation.deriveKey(
					(byte)0x2, password, myPass, salt,
					iterationCount, 8);

			// Clear the password_array
			Arrays.fill(myPass, (char) 0x20);

			IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, 8);

			// Initialize the engine
			cipher.engineInit(opmode, desEdeKey, ivSpec, random);
		}
		catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[21], e);
            }
			throw new InvalidKeyException(e.toString());
		}

        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[21]);
        }
	}

	/**
	 * Initialize the Cipher with a key and AlgorithmParameter info
	 *
	 * @param opmode The operation mode of this cipher (encrypt, decrypt, etc)
	 * @param key The key thats being used with this call
	 * @param params The algorithm parameters being used with this call
	 * @parma random SecureRandom
	 * @exception InvalidKeyException Invalid Key being used with this call
	 */
	@Override
	protected void engineInit(int opmode, Key key,
							AlgorithmParameters params,
							java.security.SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		PBEParameterSpec paramSpec = null;

        if (debug != null) {
            Object[] args = {new Integer(opmode), key, params,
                                                random};
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[22], args);
        }

		if (params != null) {
			try {
				paramSpec = params.getParameterSpec(PBEParameterSpec.class);
			}
			catch (InvalidParameterSpecException ipse) {
                if (debug != null) {
                    debug.exception(16384L,
				PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[22], ipse);
                }
				throw new InvalidAlgorithmParameterException(strings[23]);
			}
		}

		engineInit(opmode, key, paramSpec, random);

        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[22]);
        }
	}

	/**
	 * Update the cipher with a new set of bytes to be ciphered
	 *
	 * @param input The data to be processed by this cipher
	 * @param inputOffset The offset into the input data
	 * @param inputLen The length of the data to be processed due to this call
	 * @return byte[] The result from the Cipher update operation
	 */
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset,
								int inputLen)
	{
        if (debug != null) {
            Object[] objects = {input, new Integer(inputOffset),
                                                new Integer(inputLen)};
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[2],
                                                objects);
        }

		byte[] result = cipher.engineUpdate(input, inputOffset, inputLen);

        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[2], result);
        }

		return result;
	}

	/**
	 * Update the cipher with a new set of bytes to be ciphered
	 *
	 * @param input The data to be processed by this cipher
	 * @param inputOffset The offset into the input data
	 * @param inputLen The length of the data to be processed due to this call
	 * @return outputBuffer The data to store the result from the update operation
	 * @return outputOffset The offset into the output buffer for the update data
	 * @return Returns the length of the result generated by this cipher operation
	 */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset,
								int inputLen, byte[] outputBuffer,
								int outputOffset)
		throws ShortBufferException
	{
        if (debug != null) {
            Object[] objects = {input, new Integer(inputOffset),
                        new Integer(inputLen), outputBuffer,
                        new Integer(outputOffset)};
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[2],
                                          objects);
        }

		int length = cipher.engineUpdate(input, inputOffset, inputLen,
											outputBuffer, outputOffset);
        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[2],
                    length);
        }
		return length;
	}

	/**
	 * Complete the ciphering operation
	 *
	 * @param input The data to be processed by this cipher
	 * @param inputOffset The offset into the input data
	 * @param inputLen The length of the data to be processed due to this call
	 * @return byte[] The result from the Cipher update operation
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset,
									int inputLen)
		throws  IllegalBlockSizeException, BadPaddingException
	{
        if (debug != null) {
            Object[] objects = {input, new Integer(inputOffset),
                                                new Integer(inputLen)};
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[0],
                    objects);
        }

		byte[] result = cipher.engineDoFinal(input, inputOffset, inputLen);
        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[0],
                    result);
        }

		return result;
	}

	/**
	 * Complete the ciphering operation
	 *
	 * @param input The data to be processed by this cipher
	 * @param inputOffset The offset into the input data
	 * @param inputLen The length of the data to be processed due to this call
	 * @return outputBuffer The data to store the result from the update operation
	 * @return outputOffset The offset into the output buffer for the update data
	 * @return Returns the length of the result generated by this cipher operation
	 */
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset,
									int inputLen, byte[] outputBuffer,
					 				int outputOffset)
	 throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
        if (debug != null) {
            Object[] objects = {input, new Integer(inputOffset),
                        new Integer(inputLen), outputBuffer,
                        new Integer(outputOffset)};
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[0],
                                          objects);
        }

		int length = cipher.engineDoFinal(input, inputOffset, inputLen,
												outputBuffer, outputOffset);

        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[0],
	 length);
        }

        return length;
	 }

	/**
	 * Return the key size of this cipher
	 *
	 * @return int Key size of this cipher
	 */
	@Override
	protected int engineGetKeySize(Key key) {
		return cipher.engineGetKeySize(key);
	}

	/**
	 * Wrap a key so that it can now be cryptographically protected
	 *
	 * @param key The key to be wrapped
	 * @returns byte[] The wrapped key data
	 * @exception IllegalBlockSizeException Thrown by doFinal call
	 * @exception InvalidKeyException Invalid key being used
	 */
	@Override
	protected byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException
	{
        if (debug != null) {
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[12],
                    key);
        }

		byte[] out = null;

		if (key instanceof PublicKey) {
            InvalidKeyException ex =
			new InvalidKeyException(strings[10]);
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[12], ex);
            }
			throw ex;
		}
		if (key instanceof PrivateKey) {
            InvalidKeyException ex =
                        new InvalidKeyException(strings[11]);
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[12], ex);
            }
			throw ex;
		}
		try {
			byte[] keyBytes = key.getEncoded();
			if ((keyBytes == null) || (keyBytes.length == 0)) {
                if (debug != null) {
                    debug.text(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                            strings[12], strings[13]);
                }
				throw new InvalidKeyException(strings[13]);
			}
			out = engineDoFinal(keyBytes, 0, keyBytes.length);
		} catch (BadPaddingException ex)
		{
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[12], ex);
            }
		}

        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[12],
                    out);
        }
		return out;
	}


	/**
	 * Unwrap a key so that it can now be used as a Key
	 *
	 * @param wrappedKey The key to be unwrapped
	 * @returns Key The unwrapped Key interface
	 * @exception InvalidKeyException Invalid key being used
	 * @exception NoSuchAlgorithmException Unsupported algorithm
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey,
			String wrappedKeyAlgorithm,
			int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		SecretKey key = null;

        if (debug != null) {
            Object[] objects = {wrappedKey, wrappedKeyAlgorithm,
                                                new Integer(wrappedKeyType)};
            debug.entry(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[14],
                                                objects);
        }

		byte[] encodedKeyBytes = null;
		try {
			encodedKeyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException  ex)
		{
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[14], ex);
            }
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException  ex)
		{
            if (debug != null) {
                debug.exception(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource,
                        strings[14], ex);
            }
			throw new InvalidKeyException();
		}

		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY: {
                IllegalArgumentException ex =
			new IllegalArgumentException(strings[16]);
                if (debug != null) {
                    debug.exception(16384L,
				PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[14], ex);
                }
                throw ex;
		}
		case Cipher.PRIVATE_KEY: {
                IllegalArgumentException ex =
                        new IllegalArgumentException(strings[15]);
                if (debug != null) {
                    debug.exception(16384L,
                                PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[14], ex);
                }
                throw ex;
		}
        case Cipher.SECRET_KEY:
        {
			key = ConstructKeys.toSecretKey(encodedKeyBytes,
								wrappedKeyAlgorithm);
            break;
        }
        default:
            break;
		}

        if (debug != null) {
            debug.exit(16384L, PBEWithSHAAnd3KeyTripleDESCipher.debugSource, strings[14],
                    key);
        }

		return key;
	}

	// First step of unmasking a string table entry
	private static char[] prepare(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 0) {
			return chars;
		}
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x3d;
		return chars;
	}

	// Second step of unmasking a string table entry: XOR with a repeating 5-char mask
	private static String decode(char[] chars)
	{
		if (chars.length == 0) {
			return new String(chars).intern();
		}
		int i = 0;
		do {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 126;
				break;
			case 1:
				mask = 120;
				break;
			case 2:
				mask = 55;
				break;
			case 3:
				mask = 41;
				break;
			default:
				mask = 61;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

}
