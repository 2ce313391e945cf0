/*
 * Implements cipher feedback (CFB) mode on top of another SymmetricCipher, which is only ever
 * asked to encrypt. setCipher must run first: it sizes the shift register and keystream buffers to
 * the inner cipher's block size and caps the feedback size at that block size. One of the init
 * methods then keys the inner cipher and loads an IV into the register. Each encrypt or decrypt
 * call consumes the input in feedbackSize-byte segments, and each segment's ciphertext is fed back
 * into the register. The register carries over between calls until reset copies the IV back into
 * it.
 */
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
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * The block size and IV come from the wrapped cipher, not from this class's own key schedule.
 */
class CipherFeedback extends SymmetricCipher
    implements FeedbackCipher {

    /**
     * Inner block cipher; set by setCipher and used only through init and encrypt.
     */
    private SymmetricCipher cipher;
    /**
     * Holds one block of inner-cipher output per segment; only the first feedbackSize bytes, or
     * fewer in the last segment, are XORed with data.
     */
    private byte[] keyStream;
    private byte[] iv = null;
    /**
     * Shift register whose encryption yields the keystream; it starts as a copy of the IV and is
     * then filled with ciphertext.
     */
    private byte[] register = null;

    /**
     * Stays -1 until setCipher succeeds, so the buffers and the IV length depend on that call.
     */
    private int blockSize = -1;
    // feedback size in bytes, default 8
    private int feedbackSize = 8;
    /**
     * Returned unchanged by getFeedback; it is filled once in the static initializer.
     */
    private static final String feedbackMode;

  // encoded trace and message strings, indexed by use
  private static String[] strings;

   static {
      // Every trace label and exception message used below is built here, before the Debug
      // instance is fetched.
      String[] tmp = new String[17];
      feedbackMode = toText(decodeChars(""));
      tmp[0] = toText(decodeChars(""));
      tmp[1] = toText(decodeChars(""));
      tmp[2] = toText(decodeChars(""));
      tmp[3] = toText(decodeChars(""));
      tmp[4] = toText(decodeChars(""));
      tmp[5] = toText(decodeChars(""));
      tmp[6] = toText(decodeChars(""));
      tmp[7] = toText(decodeChars(""));
      tmp[8] = toText(decodeChars(""));
      tmp[9] = toText(decodeChars(""));
      tmp[10] = toText(decodeChars(""));
      tmp[11] = toText(decodeChars(""));
      tmp[12] = toText(decodeChars(""));
      tmp[13] = toText(decodeChars(""));
      tmp[14] = toText(decodeChars(""));
      tmp[15] = toText(decodeChars(""));
      tmp[16] = toText(decodeChars(""));
      strings = tmp;
      debug = Debug.getInstance(toText(decodeChars("")));
      className = toText(decodeChars(""));
   }

    /**
     * This methode returns the kind of feedback mode.
     * @return the feedback mode as String
     */
    @Override
    public String getFeedback() {
      if (debug != null) debug.entry(16384L, className,strings[13]); //$NON-NLS-1$
      if (debug != null) debug.exit(16384L, className,strings[13],feedbackMode); //$NON-NLS-1$
      return feedbackMode;
    }

    /**
     * The method returns the initialization vector.
     * @return iv - the initialization vector as byte array
     */
    @Override
    public byte[] getIV() {
      if (debug != null) debug.entry(16384L, className,strings[0]); //$NON-NLS-1$
      if (debug != null) debug.exit(16384L, className,strings[0],iv); //$NON-NLS-1$
      return iv;
    }

    // throws a NoSuchAlgorithmException if the cipher is null or its
    // block size is <= 0
     void setCipher(SymmetricCipher cipher)
	throws NoSuchAlgorithmException
    {
	if (debug != null) debug.entry(16384L, className,strings[7],cipher); //$NON-NLS-1$
	// The assignment inside the condition stores the block size even when it is not positive, and
	// then the exception is thrown.
	if (cipher != null && ((blockSize = cipher.getBlockSize()) > 0)) {
	    this.cipher = cipher;
	    this.keyStream = new byte[blockSize];
	    this.register = new byte[blockSize];
	    // For example, feedbackSize 16 with an 8-byte block becomes 8, so each segment uses at
	    // most one full keystream block.
	    if (feedbackSize > blockSize) feedbackSize = blockSize;
	    if (debug != null) debug.entry(16384L, className,strings[7]); //$NON-NLS-1$
	    return;
	}
	if (debug != null) debug.text(16384L, className,strings[7],strings[8]); //$NON-NLS-1$ //$NON-NLS-2$
	throw new NoSuchAlgorithmException(strings[8]);
    }

     @Override
     int getBlockSize() {
      if (debug != null) debug.entry(16384L, className,strings[14]); //$NON-NLS-1$
      if (debug != null) debug.exit(16384L, className,strings[14],new Integer(blockSize)); //$NON-NLS-1$
      return blockSize;
    }

     int getFeedbackBits() {
      if (debug != null) debug.entry(16384L, className,strings[6]); //$NON-NLS-1$
      if (debug != null) debug.exit(16384L, className,strings[6],new Integer(feedbackSize * 8)); //$NON-NLS-1$
      return feedbackSize * 8;
    }

    // initializes the cipher with a random IV
     @Override
     void init(Key key)
	throws InvalidKeyException
    {
	if (debug != null) debug.entry(16384L, className,strings[5],key); //$NON-NLS-1$
	cipher.init(key);
	SecureRandom ivSource;
	try {
	    // If the named SecureRandom algorithm is not available, the default SecureRandom
	    // constructor is used instead, so init still produces an IV.
	    ivSource = SecureRandom.getInstance(strings[10]); //$NON-NLS-1$
	} catch (NoSuchAlgorithmException nsae) {
	    if (debug != null) debug.exception(16384L, className,strings[5],nsae); //$NON-NLS-1$
	    ivSource = new SecureRandom();
	}
	// The random IV is always exactly one block long, and it is kept in iv so that getIV and reset
	// can use it.
	iv = new byte[blockSize];
	ivSource.nextBytes(iv);
	System.arraycopy(iv, 0, register, 0, blockSize);
	if (debug != null) debug.exit(16384L, className,strings[5]); //$NON-NLS-1$
    }

     @Override
     void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException,
	       InvalidAlgorithmParameterException
    {
      if (debug != null) debug.entry(16384L, className,strings[5],key,params); //$NON-NLS-1$
	// IvParameterSpec accepts an 8- or 16-byte IV and keys the inner cipher with the key alone.
	// The RC5 and RC2 specs accept only 8 bytes and pass the spec on to the inner cipher. Any
	// other spec, or null, is rejected.
	if (params != null && params instanceof IvParameterSpec) {
	    iv = ((IvParameterSpec)params).getIV();
	    if (iv == null || iv.length != 8 && iv.length != 16) {
            if (debug != null) debug.text(16384L, className,strings[5],strings[3]); //$NON-NLS-1$ //$NON-NLS-2$
	       throw new InvalidAlgorithmParameterException(strings[3]); //$NON-NLS-1$
	    }
	    // Copies blockSize bytes, so the IV must be at least one block long for this copy to
	    // succeed.
	    System.arraycopy(iv, 0, register, 0, blockSize);
	    cipher.init(key);
	} else if (params != null && params instanceof RC5ParameterSpec) {
	    iv = ((RC5ParameterSpec)params).getIV();
	    if (iv == null || iv.length != 8) {
		if (debug != null) debug.text(16384L, className,strings[5],strings[1]); //$NON-NLS-1$ //$NON-NLS-2$
		throw new InvalidAlgorithmParameterException(strings[2]); //$NON-NLS-1$
	    }
	    System.arraycopy(iv, 0, register, 0, blockSize);
	    cipher.init(key, params);
	} else if (params != null && params instanceof RC2ParameterSpec) {
	    iv = ((RC2ParameterSpec)params).getIV();
	    if (iv == null || iv.length != 8) {
		if (debug != null) debug.text(16384L, className,strings[5],strings[1]); //$NON-NLS-1$ //$NON-NLS-2$
		throw new InvalidAlgorithmParameterException(strings[2]); //$NON-NLS-1$
	    }
	    System.arraycopy(iv, 0, register, 0, blockSize);
	    cipher.init(key, params);
	} else {
       if (debug != null) debug.text(16384L, className,strings[5],strings[4]); //$NON-NLS-1$ //$NON-NLS-2$
	    throw new InvalidAlgorithmParameterException(strings[4]); //$NON-NLS-1$
	}
	if (debug != null) debug.exit(16384L, className,strings[5]); //$NON-NLS-1$
    }

    @Override
    public void reset() {
      if (debug != null) debug.entry(16384L, className,strings[12]); //$NON-NLS-1$
      // Brings the register back to the IV so the next call starts a fresh stream; init must have
      // set iv before this runs.
      System.arraycopy(iv, 0, register, 0, blockSize);
      if (debug != null) debug.exit(16384L, className,strings[12]); //$NON-NLS-1$
    }

     @Override
     void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	throws IllegalBlockSizeException
    {
	if (debug != null) {
	    Object[] args = new Object[5];
	    args[0] = input;
	    args[1] = new Integer(inputOffset);
	    args[2] = new Integer(inputLen);
	    args[3] = output;
	    args[4] = new Integer(outputOffset);
	    debug.entry(16384L, className,strings[11],args); //$NON-NLS-1$
	}
	// rem is the number of older register bytes kept after each shift. For example, block 8 with
	// feedback 1 keeps 7.
	int rem = blockSize - feedbackSize;
	int end = inputOffset + inputLen;
	// feedbackSize 8 with inputLen 20 gives 2 full rounds plus a 4-byte tail; a feedbackSize of
	// zero makes this division throw ArithmeticException.
	int numRounds = inputLen / feedbackSize;
	int bytesInLastBlock = inputLen % feedbackSize;
	// With full-block feedback, the ciphertext replaces the whole register, so no shift is needed.
	if (rem == 0) {
	    while (numRounds > 0) {
		cipher.encrypt(register, 0, blockSize, keyStream, 0);

		// The chained assignment writes each ciphertext byte to the output and back into the
		// register at the same time; that feedback is what makes this CFB.
		for (int i = 0; i < blockSize; i++)
		    output[outputOffset + i] = register[i] = (byte)
						     (keyStream[i] ^ input[inputOffset + i]);
		inputOffset = inputOffset + feedbackSize;
		outputOffset = outputOffset + feedbackSize;
		numRounds--;
	    }
	    if (bytesInLastBlock > 0) {
		cipher.encrypt(register, 0, blockSize, keyStream, 0);

		for (int i = 0; i < bytesInLastBlock; i++)
		    output[outputOffset + i] = register[i] = (byte)
						     (keyStream[i] ^ input[inputOffset + i]);
	    }
	} else { // partial feedback: shift the register left by feedbackSize
	    // With partial feedback, each round encrypts the register, shifts it left by feedbackSize
	    // bytes, and appends the new ciphertext at offset rem.
	    while (numRounds > 0) {
		cipher.encrypt(register, 0, blockSize, keyStream, 0);
		// The register is shifted only after it has been encrypted, because the keystream must
		// come from the register as it stood before this segment.
		System.arraycopy(register, feedbackSize, register, 0, rem);

		// With block 8 and feedback 1, the ciphertext byte goes into register[7] after bytes 1 to
		// 7 have moved down to 0 to 6.
		for (int i = 0; i < feedbackSize; i++)
		    output[outputOffset + i] = register[rem + i] = (byte)
						     (keyStream[i] ^ input[inputOffset + i]);
		inputOffset = inputOffset + feedbackSize;
		outputOffset = outputOffset + feedbackSize;
		numRounds--;
	    }
	    if (bytesInLastBlock != 0) {
		cipher.encrypt(register, 0, blockSize, keyStream, 0);
		System.arraycopy(register, feedbackSize, register, 0, rem);

		for (int i = 0; i < bytesInLastBlock; i++)
		    output[outputOffset + i] = register[rem + i] = (byte)
						     (keyStream[i] ^ input[inputOffset + i]);
	    }
	}
	if (debug != null) debug.exit(16384L, className,strings[11]); //$NON-NLS-1$
    }

     @Override
     void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
	throws IllegalBlockSizeException
    {
	if (debug != null) {
	    Object[] args = new Object[5];
	    args[0] = input;
	    args[1] = new Integer(inputOffset);
	    args[2] = new Integer(inputLen);
	    args[3] = output;
	    args[4] = new Integer(outputOffset);
       debug.entry(16384L, className,strings[15],args); //$NON-NLS-1$
	}
	int rem = blockSize - feedbackSize;
	int end = inputOffset + inputLen;
	int numRounds = inputLen / feedbackSize;
	int bytesInLastBlock = inputLen % feedbackSize;
	if (rem == 0) {
	    while (numRounds > 0) {
		// Decryption also calls the inner encrypt, because in CFB the keystream is always the
		// encryption of the register.
		cipher.encrypt(register, 0, blockSize, keyStream, 0);

		for (int i = 0; i < blockSize; i++) {
		    // The register takes the incoming ciphertext, not the plaintext, so it stays in step
		    // with the encrypting side.
		    register[i] = input[inputOffset + i];
		    output[outputOffset + i] = (byte)(input[inputOffset + i] ^ keyStream[i]);
		}
		outputOffset = outputOffset + feedbackSize;
		inputOffset = inputOffset + feedbackSize;
		numRounds--;
	    }
	    if (bytesInLastBlock > 0) {
		cipher.encrypt(register, 0, blockSize, keyStream, 0);

		for (int i = 0; i < bytesInLastBlock; i++) {
		    register[i] = input[inputOffset + i];
		    output[outputOffset + i] = (byte)(input[inputOffset + i] ^ keyStream[i]);
		}
	    }
	} else { // partial feedback: shift the register left by feedbackSize
	    while (numRounds > 0) {
		cipher.encrypt(register, 0, blockSize, keyStream, 0);
		// The shift happens after the keystream has been produced, matching the order used in
		// encrypt.
		System.arraycopy(register, feedbackSize, register, 0, rem);

		for (int i = 0; i < feedbackSize; i++) {
		    // The input byte is saved into the register before the output byte is written, so this
		    // still works when input and output share one array.
		    register[rem + i] = input[inputOffset + i];
		    output[outputOffset + i] = (byte)(input[inputOffset + i] ^ keyStream[i]);
		}
		outputOffset = outputOffset + feedbackSize;
		inputOffset = inputOffset + feedbackSize;
		numRounds--;
	    }
	    if (bytesInLastBlock != 0) {
		cipher.encrypt(register, 0, blockSize, keyStream, 0);
		System.arraycopy(register, feedbackSize, register, 0, rem);

		for (int i = 0; i < bytesInLastBlock; i++) {
		    register[rem + i] = input[inputOffset + i];
		    output[outputOffset + i] = (byte)(input[inputOffset + i] ^ keyStream[i]);
		}
	    }
	}
	if (debug != null) {
      debug.text(16384L, className,strings[15],strings[16]+output.toString()); //$NON-NLS-1$ //$NON-NLS-2$
	    debug.exit(16384L, className,strings[15]); //$NON-NLS-1$
	}
    }
  /**
   * Gives back an empty or multi-character array unchanged; for a single character it XORs that
   * character once and returns it.
   */
  private static char[] decodeChars(String s)
  {
   char[] b64 = s.toCharArray();
   if (b64.length == 0) return b64;
   do
   {
    int l = b64.length;
    if (l >= 2) return b64;
    char[] b = b64;
    if (l != 0)
    {
     b[0] ^= 0x54;
     return b64;
   }
   b64 = b;
  }
  while(true);
 }
/**
 * XORs each character in place with one of five constants, chosen by the character's index modulo
 * 5, and then interns the resulting String.
 */
private static String toText(char[] b64)
{
 for(int i=0,l=b64.length;i<l;i++)
  switch(i%5)
  {
   case 0: b64[i] ^=29;break;
   case 1: b64[i] ^=80;break;
   case 2: b64[i] ^=20;break;
   case 3: b64[i] ^=38;break;
   case 4: b64[i] ^=84;break;
 }
 return new String(b64).intern();
}

/**
 * Shared by all instances; when it is null, every trace call is skipped.
 */
private static Debug debug;
private static String className;

    CipherFeedback() {
      if (debug != null) debug.entry(16384L, className,strings[9]); //$NON-NLS-1$
      if (debug != null) debug.exit(16384L, className,strings[9]); //$NON-NLS-1$
    }

    /**
     * This value is used as given until setCipher caps it at the block size; the default
     * constructor keeps 8.
     */
    CipherFeedback(int feedbackSize) {
      if (debug != null) debug.entry(16384L, className,strings[9],new Integer(feedbackSize)); //$NON-NLS-1$
        this.feedbackSize = feedbackSize;
      if (debug != null) debug.exit(16384L, className,strings[9]); //$NON-NLS-1$
    }
}
