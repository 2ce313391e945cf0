package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher {

	private final static String feedback;
	private SymmetricCipher cipher;
	private byte keystream[];
	private byte feedbackRegister[];
	private byte iv[]; // initialization vector
	private int blockSize;
	private int feedbackSize; // in bytes, clamped to the block size
	private static Debug debug;
	private static String debugClassName;
	private static final String strings[];

	static {
		feedback = decodeToString(decodeToChars(""));
		strings = new String[] {
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars("")),
				decodeToString(decodeToChars(""))
		};
		debug = Debug.getInstance(decodeToString(decodeToChars("")));
		debugClassName = decodeToString(decodeToChars(""));
	}

CipherFeedbackMode() {
	iv = null;
	feedbackRegister = null;
	blockSize = -1;
	feedbackSize = 8;
	if (debug != null) {
		debug.entry(16384L, debugClassName, strings[16]);
		debug.exit(16384L, debugClassName, strings[16]);
	}

}

CipherFeedbackMode(int f) {
	blockSize = -1;
	if (debug != null) {
		debug.entry(16384L, debugClassName, strings[16], new Integer(f));
	}
	feedbackSize = f;
	if (debug != null) {
		debug.exit(16384L, debugClassName, strings[16]);
	}

}

  @Override
  public String getFeedback() {
	  if (debug != null) {
			debug.entry(16384L, debugClassName, strings[17]);
			debug.exit(16384L, debugClassName, strings[17], feedback);
		}
        return (feedback);
    }


@Override
public byte[] getIV() {
	  if (debug != null) {
			debug.entry(16384L, debugClassName, strings[19]);
			debug.exit(16384L, debugClassName, strings[19], iv);
		}
	return (iv);
}

/**
 * Binds the underlying block cipher and sizes the working buffers to its block size.
 */
void setCipher(SymmetricCipher symCipher) throws NoSuchAlgorithmException {
	if (debug != null) {
		debug.entry(16384L, debugClassName, strings[0], symCipher);
	}
	if ((symCipher != null) && ((blockSize = symCipher.getBlockSize()) > 0)) {
		cipher = symCipher;
		keystream = new byte[blockSize];
		feedbackRegister = new byte[blockSize];
		if (feedbackSize > blockSize) feedbackSize = blockSize;
		if (debug != null) {
			debug.exit(16384L, debugClassName, strings[0]);
		}
		return;
	} else {
		if (debug != null) {
			debug.text(16384L, debugClassName, strings[0], strings[1]);
		}
		throw new NoSuchAlgorithmException(strings[1]);
	}
}


@Override 
int getBlockSize() {
	if (debug != null) {
		debug.entry(16384L, debugClassName, strings[20]);
		debug.exit(16384L, debugClassName, strings[20], new Integer(blockSize));
	}

	return blockSize;
}

int getFeedbackBits() {
	if (debug != null) {
		debug.entry(16384L, debugClassName, strings[4]);
		debug.exit(16384L, debugClassName, strings[4], new Integer(8*feedbackSize));
	}
	return 8*feedbackSize;
}


@Override
void init(Key key) throws InvalidKeyException {
	if (debug != null) {
		debug.entry(16384L, debugClassName, strings[7], key);
	}
	SecureRandom r = null;
	if (!key.getFormat().equalsIgnoreCase(strings[5]))
		cipher.init(key);

	try {
		r = SecureRandom.getInstance(strings[6]);
	} catch (NoSuchAlgorithmException e) {
		if (debug != null) {
			debug.exception(16384L, debugClassName, strings[7], e);
		}
		r = new SecureRandom();
	}

	iv = new byte[blockSize];
	r.nextBytes(iv);
	System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
	if (debug != null) {
		debug.exit(16384L, debugClassName, strings[7]);
	}
}

@Override
  void init(Key key, AlgorithmParameterSpec params)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
	if (debug != null) {
		debug.entry(16384L, debugClassName, strings[7], key, params);
	}
	if (key == null) {
		if (debug != null) {
			debug.text(16384L, debugClassName, strings[7], strings[15]);
		}
		throw new InvalidKeyException(strings[15]);
	}
	if (!key.getFormat().equalsIgnoreCase(strings[5]) &&
	    !key.getFormat().equalsIgnoreCase(strings[12]))
	  cipher.init(key);

	if ((params == null) || (!(params instanceof IvParameterSpec))) {
		if (debug != null) {
			debug.text(16384L, debugClassName, strings[7], strings[14]);
		}
		throw new InvalidAlgorithmParameterException(strings[14]);
	}
	iv = ((IvParameterSpec) params).getIV();
	if ((key instanceof DESKey) || (key instanceof DESedeKey)) {
	  if (iv == null || iv.length != 8) {
	    if (debug != null) {
		    	if (iv == null) {
		    		debug.text(16384L, debugClassName, strings[7], strings[10]);
		    	} else {
		    		debug.text(16384L, debugClassName, strings[7], strings[8] + iv.length);
		    	}
	    }  
	    throw new InvalidAlgorithmParameterException(strings[13]);	
	  }
	} else if (key instanceof AESKey) {
	  if (iv == null || iv.length != 16) {
	    if (debug != null) {
            	if (iv == null) {
            		debug.text(16384L, debugClassName, strings[7], strings[10]);
            	} else {
            		debug.text(16384L, debugClassName, strings[7], strings[8] + iv.length);
            	}
				
			}
	    throw new InvalidAlgorithmParameterException(strings[11]);	
	  } 
	  } else {	
	    if (debug != null) {
	    debug.text(16384L, debugClassName, strings[7], strings[9] + key.getAlgorithm());
	    }
	  } 

		
	System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
	if (debug != null) {
		debug.exit(16384L, debugClassName, strings[7]);
	}
}


@Override
public void reset() {
	// reset the feedback register to the original value of the IV
	if (debug != null) {
		debug.entry(16384L, debugClassName, strings[3]);
	}
	System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
	if (debug != null) {
		debug.exit(16384L, debugClassName, strings[3]);
	}

}

@Override
void encrypt(byte in[], int inOffset, int length,
		byte out[], int outOffset) throws IllegalBlockSizeException {
	if (debug != null) {
		Object[] messageParms = {in, new Integer(inOffset),
				new Integer(length), out, new Integer(outOffset)};
		debug.entry(16384L, debugClassName, strings[2], messageParms);
	}
	int offset = inOffset;
	int offset2 = outOffset;
	int inLimit =offset + length;
	int blocks = length/feedbackSize;
	int remnant = length%feedbackSize;
	int j;
	int shift = blockSize - feedbackSize;

	if (shift == 0) {
		while (blocks > 0) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keystream, 0); // encrypt the feedback register
			for (j = 0; j < blockSize; ++j) {
				feedbackRegister[j] = out[j + offset2] =
					(byte)(keystream[j] ^ in[j + offset]);
			}
			offset += feedbackSize;
			offset2 += feedbackSize;
			--blocks;
		}

		if (remnant > 0) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keystream, 0);
			for (j = 0; j < remnant; ++j) {
				feedbackRegister[j] = out[j + offset2] =
					(byte) (keystream[j] ^ in[j + offset]);
			}
		}
	} // if (shift == 0)
	else {

		while (blocks > 0) {
			// encrypt the feedback register to produce the keystream
			cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

			// shift the feedbackRegister by feedbackSize positions to the left
			System.arraycopy(feedbackRegister, feedbackSize,
					feedbackRegister, 0, shift);

			// use xor to combine the keystream with the plain
			// text to produce cipher text, and place the cipher
			// text in the feedback register
			for (j = 0; j < feedbackSize; j++) {
				feedbackRegister[j + shift] = out[j + offset2] =
					(byte)(keystream[j] ^ in[j + offset]);
			}
			offset += feedbackSize;
			offset2 += feedbackSize;
			--blocks;
		}

		if (remnant != 0) {
			// encrypt the feedback register to produce the keystream
			cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

			// shift the feedbackRegister by feedbackSize positions to the left
			System.arraycopy(feedbackRegister, feedbackSize,
					feedbackRegister, 0, shift);

			// use xor to combine the keystream with
			// the plain text to produce cipher text, and place the cipher
			// text in the feedback register
			for (j = 0; j < remnant; j++) {
				feedbackRegister[j + shift] = out[j + offset2] =
					(byte)(keystream[j] ^ in[j + offset]);
			}
		}
	}
	if (debug != null) {
		debug.exit(16384L, debugClassName, strings[2]);
	}
}

@Override
void decrypt(byte in[], int inOffset, int length,
		byte out[], int outOffset) throws IllegalBlockSizeException {
	if (debug != null) {
		Object[] messageParms = {in, new Integer(inOffset),
				new Integer(length), out, new Integer(outOffset)};
		debug.entry(16384L, debugClassName, strings[18], messageParms);
	}	
	int offset = inOffset;
	int offset2 = outOffset;
	int inLimit =offset + length;
	int blocks = length/feedbackSize;
	int remnant = length%feedbackSize;
	int j;
	int shift = blockSize - feedbackSize;

	if (shift == 0) {
		while (blocks > 0) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keystream, 0); // encrypt the feedback register
			for (j = 0; j < blockSize; ++j) {
				feedbackRegister[j] = in[j + offset];
				out[j + offset2] = (byte) (in[j + offset] ^ keystream[j]);
			}
			offset += feedbackSize;
			offset2 += feedbackSize;
			--blocks;
		}

		if (remnant > 0) {
			cipher.encrypt(feedbackRegister, 0, blockSize,
					keystream, 0);
			for (j = 0; j < remnant; ++j) {
				feedbackRegister[j] = in[j + offset];
				out[j + offset2] = (byte) (in[j + offset] ^ keystream[j]);
			}
		}
	} // if (shift == 0)
	else {

		while (blocks > 0) {
			// encrypt the feedback register to produce the keystream
			cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

			// shift the feedbackRegister by feedbackSize positions to the left
			System.arraycopy(feedbackRegister, feedbackSize,
					feedbackRegister, 0, shift);

			// use xor to combine the keystream with the cipher
			// text to produce plain text, and place the plain
			// text in the out array, and the cipher text in the
			// feedback register
			for (j = 0; j < feedbackSize; j++) {
				feedbackRegister[j + shift] = in[j + offset];
				out[j + offset2] = (byte) (in[j + offset] ^ keystream[j]);
			}
			offset += feedbackSize;
			offset2 += feedbackSize;
			--blocks;
		}

		if (remnant != 0) {
			// encrypt the feedback register to produce the keystream
			cipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);

			// shift the feedbackRegister by feedbackSize positions to the left
			System.arraycopy(feedbackRegister, feedbackSize,
					feedbackRegister, 0, shift);

			// use xor to combine the keystream with the cipher
			// text to produce plain text, and place the plain
			// text in the out array, and the cipher text in the
			// feedback register
			for (j = 0; j < remnant; j++) {
				feedbackRegister[j + shift] = in[j + offset];
				out[j + offset2] = (byte) (in[j + offset] ^ keystream[j]);
			}
		}
	}
	if (debug != null) {
		debug.exit(16384L, debugClassName, strings[18]);
	}
}

    // single-character strings carry an extra XOR on their only character
    private static char [] decodeToChars(java.lang.String string) 
    {
          char [] chars = string.toCharArray();
          boolean longEnough = chars.length >= 2;
          if (!longEnough)
          {
                    if (chars.length != 0)
                             chars[0] ^= 0x7f;
          }
          return chars;
    }

    // XOR every character with a key that cycles through five values by position
    private static java.lang.String decodeToString(char[] chars)
    {
          int index = 0;
          int length = chars.length;
          while (index < length)
          {
                       int key;
                       switch (index % 5)
                       {
                                  case 1:
                                            key = 95;
                                            break;

                                  case 2:
                                            key = 54;
                                            break;

                                  case 3:
                                            key = 126;
                                            break;

                                  case 4:
                                            key = 127;
                                            break;

                                  default:
                                            key = 123;
                                            break;
                       }
                       chars[index] = (char) (chars[index] ^ key);
                       index++;
          }
          return (new java.lang.String(chars)).intern();
    }

}
