/*
 * Runs whole-message RSA encryption and decryption through a native interface as a Cipher provider
 * engine. engineInit checks the mode and key and keeps the key's token, engineUpdate only buffers
 * input, and engineDoFinal hands all buffered bytes to runPkaCipher. runPkaCipher calls
 * hikm.CSNDPKEJ when encrypting with a public key, or hikm.CSNDPKDJ when decrypting with a private
 * key. The output buffer, length holders and return and reason codes are instance fields, so each
 * call on an instance overwrites the results of the one before. Wrap and unwrap are refused, and
 * all diagnostic text comes from a table that the static initializer builds once.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

final class PKA extends javax.crypto.CipherSpi {
  /**
   * Holds the bytes taken from bArray for the current final call; engineInit sets it back to null.
   */
  private byte[] buffer = null;
  /**
   * Collects input across update and doFinal calls. It is created only in engineInit, so an update
   * or doFinal before a successful init has no stream to write to.
   */
  private ByteArrayOutputStream bArray;
  private Cipher cipher = null;
  /**
   * Chooses which native call runPkaCipher makes and which kind of key engineInit accepts: public
   * keys only when false, private keys only when true.
   */
  private boolean decrypting = false;

  private BigInteger modulus = BigInteger.ZERO;
  /**
   * The key's token from getToken, passed with its length to the native call; it stays null until
   * engineInit has accepted a key.
   */
  private byte token[] = null;
  //Output
  private hikmNativeInteger returnCode = new hikmNativeInteger(0);
  private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
  private HIKM hikm = null;
  private byte[] exitData =new byte[0];
  /**
   * Allocated once in the constructor at maxEncipheredKeyLength and reused for every call; results
   * are copied out of it, so returned arrays never share it.
   */
  private byte[] pkaEncipheredkey;  // depends hardware on maximum buffer size
  private boolean longBuffers = false;
  /**
   * Raised to 512 in the constructor when the capability check is true, so this also sets the size
   * reported by engineGetOutputSize.
   */
  private int maxEncipheredKeyLength = 256;  //default

  private hikmNativeInteger textLength;
  private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
  private hikmNativeInteger datastructureLength = new hikmNativeInteger(0);
  /**
   * Set to the capacity of pkaEncipheredkey before each native call and read after it to trim the
   * copied result.
   */
  private hikmNativeInteger pkaEncipheredKeyLength = new hikmNativeInteger(0);

  static private Debug debug;
  static private String className;
  /**
   * Methods pick their messages and names by fixed index, up to 47 across the 48 entries, so
   * reordering entries changes every message that uses them.
   */
  static private final String[] lookupStrings;
  // Decode the message table, then the debug component name and the class name
  static {
    final String[] encoded = {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    // Each entry goes through xorToChars first and then xorToString, which changes the array
    // xorToChars returns, so the two steps must run in this order.
    String[] strings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      strings[index] = xorToString(xorToChars(encoded[index]));
    }
    lookupStrings = strings;
    // debug may be null, which is why every logging call in the class is guarded by a debug !=
    // null check.
    debug = Debug.getInstance(xorToString(xorToChars("")));
    className = xorToString(xorToChars(""));
  }

  public PKA() {
    final String methodName = lookupStrings[7];
    if (debug != null)
      debug.entry(0x00004000, className, methodName);

	  // Verification runs before any native object is made; if it fails, a SecurityException is
	  // thrown and no instance is created.
	  IBMJCECCA.initialize(); if (! IBMJCECCA.isVerified(this.getClass())) {
              if (debug != null) debug.text(0x00004000, className, methodName, lookupStrings[8]);
              throw new java.lang.SecurityException(lookupStrings[8]);
          }
    hikm = new HIKM();

    // The capability result fixes the buffer size for this instance's life: true gives 512 bytes,
    // false keeps the default 256.
    longBuffers = CryptoCapabilities.getIs4096RNGLSupported();
    if (true == longBuffers) {
      maxEncipheredKeyLength = 512;
    }
    pkaEncipheredkey = new byte[maxEncipheredKeyLength];

    if (debug != null) 
	  {
		final String message = new String(CryptoCapabilities.getICSFlevel()
          + lookupStrings[9] + longBuffers);
      debug.exit(0x00004000, className, methodName, message);
  }
  }

  /**
   * Only a null mode is accepted; any non-null mode string throws NoSuchAlgorithmException with
   * the mode in its message.
   */
  protected void engineSetMode(String mode)
    throws java.security.NoSuchAlgorithmException {
    final String methodName = lookupStrings[46];
    if (debug != null) 
	  {
		debug.entry(0x00004000, className, methodName, mode);
	  }

    if (mode == null) {
      if (debug != null)
        debug.exit(0x00004000, className, methodName);
    } else {
      if (debug != null)
        debug.text(0x00004000, className, methodName,
          (lookupStrings[47] + mode + lookupStrings[11]));
      throw new java.security.NoSuchAlgorithmException(lookupStrings[47]
        + mode + lookupStrings[11]);
    }
  }

  /**
   * Accepts only the padding name at lookupStrings[15], compared without regard to case; any other
   * name throws NoSuchPaddingException that names it.
   */
  protected void engineSetPadding(String padding)
    throws javax.crypto.NoSuchPaddingException {
    final String methodName = lookupStrings[13];
    if (debug != null) 
	  {
		debug.entry(0x00004000, className, methodName, padding);
	  }

    boolean throwException = false;

    if (throwException == false) {
      if (padding.equalsIgnoreCase(lookupStrings[15])) {
        if (debug != null)
          debug.exit(0x00004000, className, methodName);

        return;
      } else if (padding == null) {
        throwException = true;
      } else {
        String msg = lookupStrings[14] + padding
          + lookupStrings[11];

        if (debug != null)
          debug.text(0x00004000, className, methodName, msg);

        throw new javax.crypto.NoSuchPaddingException(msg);
      }
    }

    if (throwException) 
	  {
        String msg = lookupStrings[12];
        if (debug != null)
          debug.text(0x00004000, className, methodName, msg);

        throw new javax.crypto.NoSuchPaddingException(msg);
      }
  }

  /**
   * A block size of 0 means there is no block chaining: the whole buffered message goes to the
   * native call in one step.
   */
  protected int engineGetBlockSize() {
    final String methodName = lookupStrings[44];
    if (debug != null) 
	  {
		debug.entry(0x00004000, className, methodName);
		final int blockSize = 0;
		debug.exit(0x00004000, className, methodName, blockSize);

      return blockSize;
    }

    return 0;
  }

  /**
   * Reports the output buffer's capacity whatever inputLen is; for example, 10 input bytes with
   * long buffers still report 512.
   */
  protected int engineGetOutputSize(int inputLen) {
    final String methodName = lookupStrings[43];
    if (debug != null) 
	  {
		debug.entry(0x00004000, className, methodName, new Integer(inputLen));
		final int outputSize = maxEncipheredKeyLength;
		debug.exit(0x00004000, className, methodName, outputSize);

      return outputSize;
    }

    return maxEncipheredKeyLength;
  }

  /**
   * There is no IV in this cipher, so null is returned.
   */
  protected byte[] engineGetIV() {
    final String methodName = lookupStrings[6];
    if (debug != null) 
	  {
		debug.entry(0x00004000, className, methodName);
		byte[] datum = null;
		debug.exit(0x00004000, className, methodName, datum);

      return datum;
    }

    return null;
  }

  /**
   * No algorithm parameters exist, so null is returned.
   */
  protected java.security.AlgorithmParameters engineGetParameters() {
    final String methodName = lookupStrings[0];
    if (debug != null) 
	  {
		debug.entry(0x00004000, className, methodName);
		java.security.AlgorithmParameters parameters = null;
		debug.exit(0x00004000, className, methodName, parameters);

      return parameters;
    }

    return null;
  }

  protected void engineInit(int opmode, java.security.Key key,
    java.security.SecureRandom random)
    throws java.security.InvalidKeyException {
    // Resetting the buffer and stream here means a re-init drops any input buffered by an earlier,
    // unfinished operation.
    buffer = null;
    bArray = new ByteArrayOutputStream();
    cipher = null;

    final String methodName = lookupStrings[38];
    if (debug != null) 
	  {
		{
		  final Object[] obj = new Object[] { new Integer(opmode), key, random };
		  debug.entry(0x00004000, className, methodName, obj);
	  }
    }

    boolean throwException = false;

    // ENCRYPT_MODE sets decrypting to false and DECRYPT_MODE sets it to true. WRAP_MODE and
    // UNWRAP_MODE throw InvalidParameterException, and any other opmode value is treated as
    // encryption.
    if (opmode == javax.crypto.Cipher.ENCRYPT_MODE) {
      decrypting = false;
    } else if (opmode == javax.crypto.Cipher.DECRYPT_MODE)
      decrypting = true;
    else if (opmode == javax.crypto.Cipher.WRAP_MODE) {
      throwException = true;
    } else if (opmode == javax.crypto.Cipher.UNWRAP_MODE) {
      throwException = true;
    } else {
      decrypting = false;
    }

    if (throwException == true) 
	  {
		final String msg = lookupStrings[40];

		if (debug != null)
          debug.text(0x00004000, className, methodName, msg);

        throw new java.security.InvalidParameterException(msg);
      }

    boolean canProceed = true;

    if (canProceed == true)
    {
      if (key == null) 
	  {
        final String msg = lookupStrings[37];
        if (debug != null)
          debug.text(0x00004000, className, methodName, msg);

        throw new java.security.InvalidKeyException(msg);
      }

      final String algorithm = key.getAlgorithm();
      // The algorithm name must equal lookupStrings[39] exactly; equals is case-sensitive.
      if (!algorithm.equals(lookupStrings[39])) 
	  {
		final String msg = lookupStrings[35] + algorithm + "";
		if (debug != null)
          debug.text(0x00004000, className, methodName, msg);

        throw new java.security.InvalidKeyException(msg);
      }

      // A public key is refused in decrypt mode. Otherwise it is cast to RSAPublicKey, and any
      // exception from the cast or the getters becomes an InvalidKeyException.
      if (key instanceof PublicKey) {
        if (decrypting) 
		{
          final String msg = lookupStrings[36];
          if (debug != null)
            debug.text(0x00004000, className, methodName, msg);

          throw new java.security.InvalidKeyException(msg);
        }

        try {
          modulus = ((RSAPublicKey) key).getModulus();
          token = ((RSAPublicKey) key).getToken();
        } catch (Exception e) {
          if (debug != null) 
          {
            debug.exception(0x00004000, className, methodName, e);
          }
          throw new java.security.InvalidKeyException(lookupStrings[32]);
        }

      } else if (key instanceof java.security.PrivateKey) {
        // A private key is refused outside decrypt mode and must be an RSAPrivateHWKey; only its
        // token is kept.
        if (!decrypting) 
		{
          final String msg = lookupStrings[34];
          if (debug != null)
            debug.text(0x00004000, className, methodName, msg);

          throw new java.security.InvalidKeyException(msg);
        }

        try {
          token = ((RSAPrivateHWKey) key).getToken();
        } catch (Exception e) {
          if (debug != null) 
          {
            debug.exception(0x00004000, className, methodName, e);
          }
          throw new java.security.InvalidKeyException(lookupStrings[32]);
        }

      } else {
        // Keys that are neither public nor private are rejected.
        final String msg = lookupStrings[30];
        if (debug != null)
          debug.text(0x00004000, className, methodName, msg);

        throw new java.security.InvalidKeyException(msg);
      }
    }

    if (debug != null) 
	{
	  debug.exit(0x00004000, className, methodName);
	}
  }

  protected void engineInit(int opmode, java.security.Key key,
    AlgorithmParameterSpec params, java.security.SecureRandom random)
    throws java.security.InvalidKeyException,
    java.security.InvalidAlgorithmParameterException {
    // The parameter spec is not used; only the mode and key affect the init.
    engineInit(opmode, key, random);
  }

  protected void engineInit(int opmode, java.security.Key key,
    java.security.AlgorithmParameters params,
    java.security.SecureRandom random)
    throws java.security.InvalidKeyException,
    java.security.InvalidAlgorithmParameterException {
    // The AlgorithmParameters are not used either; this delegates to the three-argument init.
    engineInit(opmode, key, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    final String methodName = lookupStrings[10];
    if (debug != null) 
	  {
		{
		  final Object[] obj = new Object[] { input, new Integer(inputOffset),
			new Integer(inputLen) };
		  debug.entry(0x00004000, className, methodName, obj);
	 }
    }

    // Null input is ignored; otherwise the slice is only appended to bArray, and nothing is
    // enciphered until doFinal.
    if (input != null) {
      bArray.write(input, inputOffset, inputLen);
    }

    // Returns an empty array because no output can exist before the whole message reaches the
    // native call.
    final byte[] empty = new byte[0];
    if (debug != null) 
	  {
		debug.exit(0x00004000, className, methodName, empty);

      return empty;
    }

    return empty;
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
    final String methodName = lookupStrings[10];
    if (debug != null) 
	  {
		{
		  final Object[] obj = new Object[] { input, new Integer(inputOffset),
			new Integer(inputLen), output, new Integer(outputOffset) };
		  debug.entry(0x00004000, className, methodName, obj);
	 }
    }

    // Same buffering as the other update; the output array is left untouched and 0 bytes are
    // reported.
    if (input != null) {
      bArray.write(input, inputOffset, inputLen);
    }

    if (debug != null) 
	{
	  debug.exit(0x00004000, className, methodName);
	}

    return 0;
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws javax.crypto.IllegalBlockSizeException,
    javax.crypto.BadPaddingException {
    final String methodName = lookupStrings[2];
    if (debug != null) 
	  {
		{
		  final Object[] obj = new Object[] { input, new Integer(inputOffset),
			new Integer(inputLen) };
		  debug.entry(0x00004000, className, methodName, obj);
	 }
    }

    if (input != null) {
      bArray.write(input, inputOffset, inputLen);
    }

    // The buffered bytes are taken and the stream is reset before the native call, so the next
    // message starts empty even if this call throws.
    buffer = bArray.toByteArray();
    bArray.reset();
    byte[] data = buffer;

    data = runPkaCipher(buffer, buffer.length);

    // A null result is reported as BadPaddingException.
    if (data == null) 
	  {
		final String msg = lookupStrings[4];

		if (debug != null)
          debug.text(0x00004000, className, methodName, msg);

        throw new javax.crypto.BadPaddingException(msg);
      }

    if (debug != null) 
	  {
		debug.exit(0x00004000, className, methodName, data);

      return data;
    }

    return data;
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset)
    throws javax.crypto.IllegalBlockSizeException,
    javax.crypto.ShortBufferException, javax.crypto.BadPaddingException {
    final String methodName = lookupStrings[2];
    if (debug != null) 
	  {
		{
		  final Object[] obj = new Object[] { input, new Integer(inputOffset),
			new Integer(inputLen), output, new Integer(outputOffset) };
		  debug.entry(0x00004000, className, methodName);
	 }
    }

    if (input != null) {
      bArray.write(input, inputOffset, inputLen);
    }

    buffer = bArray.toByteArray();
    bArray.reset();
    byte[] data = buffer;

    // The native call runs before the output space is checked, so a short output buffer is found
    // only after enciphering.
    data = runPkaCipher(buffer, buffer.length);

    if (data == null) {
      final String msg = lookupStrings[4];

      if (debug != null)
        debug.text(0x00004000, className, methodName, msg);

      throw new javax.crypto.BadPaddingException(msg);
    }

    // Room is output.length minus outputOffset: for example, length 300 at offset 100 leaves 200
    // bytes, so a 256-byte result throws ShortBufferException and nothing is copied.
    if (data.length > output.length - outputOffset) {
      final String msg = lookupStrings[1]
        + (output.length - outputOffset) + lookupStrings[3]
        + data.length + lookupStrings[5];

      if (debug != null)
        debug.text(0x00004000, className, methodName, msg);

      throw new javax.crypto.ShortBufferException(msg);
    }

    System.arraycopy(data, 0, output, outputOffset, data.length);

    if (debug != null) 
	  {
		final int copied = data.length;

		debug.exit(0x00004000, className, methodName, copied);

      return copied;
    }

    return data.length;
  }

  /**
   * Needs a prior successful engineInit, because token.length is read here and decrypting picks
   * the branch. It returns a new array trimmed to the length the native call reports.
   */
  private byte[] runPkaCipher(byte[] data, int length) {
    final String methodName = lookupStrings[16];
    if (debug != null)
      debug.entry(0x00002000, className, methodName, data, new Integer(
          length));

    final hikmNativeInteger keyLength = new hikmNativeInteger(1);
    final hikmNativeInteger messageLegth = new hikmNativeInteger(length);
    final hikmNativeInteger tokenLegth = new hikmNativeInteger(token.length);
    final hikmNativeInteger reserved4 = new hikmNativeInteger(0);
    final byte[] reserved5 = new byte[0];
    byte[] reserved2 = null;
    
    // reserved2 holds the bytes of lookupStrings[26] in the charset named by lookupStrings[22]; if
    // that charset is not supported, a RuntimeException is thrown.
    final String pad = new String(lookupStrings[26]);
    
    try {
      reserved2 =  pad.getBytes(lookupStrings[22]);
    } catch (java.io.UnsupportedEncodingException uee) {
      if (debug != null)
        debug.exception(0x00002000, className, methodName, uee);

      throw new RuntimeException(lookupStrings[18]);
    }

    // The length holder is reset to the full capacity before every call, because the previous call
    // left the earlier result length in it.
    pkaEncipheredKeyLength.setValue(pkaEncipheredkey.length);      

    if (!decrypting) {  // Encipher
      try {
        // An IllegalArgumentException from the native call is logged and rethrown as a
        // RuntimeException with the cause's text added to the message.
        hikm.CSNDPKEJ(returnCode, reasonCode, exitDataLength, exitData,
            keyLength, reserved2, messageLegth, data, reserved4, reserved5, tokenLegth, token,
            pkaEncipheredKeyLength, pkaEncipheredkey);
      } catch (java.lang.IllegalArgumentException iae) {
        if (debug != null)
          debug.exception(0x00002000, className, methodName, iae);

        throw new RuntimeException(lookupStrings[28]
          + iae);
      }
      
      if (debug != null)
        debug.text(0x00002000, className, methodName, lookupStrings[24]
            + returnCode.getValue() + lookupStrings[20]
            + reasonCode.getValue());

      // Any nonzero return code stops the method here, so the buffer is copied only after a
      // successful call.
      if (returnCode.getValue() != 0) {
        if (debug != null)
          debug.text(0x00002000, className, methodName,
              lookupStrings[29] + returnCode.getValue()
                + lookupStrings[25] + reasonCode.getValue());

        throw new java.lang.RuntimeException(lookupStrings[29]
          + returnCode.getValue() + lookupStrings[25]
          + reasonCode.getValue());
      }
      
      // The copy uses the length the call leaves in pkaEncipheredKeyLength; for example, capacity
      // 512 and a reported 256 give a 256-byte result.
      byte[] encipheredOutputBuffer =
        new byte[pkaEncipheredKeyLength.getValue()];
      System.arraycopy(pkaEncipheredkey, 0, encipheredOutputBuffer, 0,
        pkaEncipheredKeyLength.getValue());

      if (debug != null)
        debug.exit(0x00002000, className, lookupStrings[21],
            encipheredOutputBuffer);

      return encipheredOutputBuffer;
    } else {              // decipher 
	  try {
		  // The decrypt path passes the same arguments in the same order; an
		  // IllegalArgumentException is rethrown as a RuntimeException.
		  hikm.CSNDPKDJ(returnCode, reasonCode, exitDataLength, exitData,
			  keyLength, reserved2, messageLegth, data, reserved4, reserved5, tokenLegth, token,
			  pkaEncipheredKeyLength, pkaEncipheredkey);
	  } catch (java.lang.IllegalArgumentException iae) {
		  throw new RuntimeException(lookupStrings[17] + iae);
	  }

      if (debug != null)
        debug.text(0x00002000, className, methodName, lookupStrings[27]
            + returnCode.getValue() + lookupStrings[20]
            + reasonCode.getValue());

      if (returnCode.getValue() != 0) {

        if (debug != null)
          debug.text(0x00002000, className, methodName,
              (lookupStrings[23] + returnCode.getValue()
                + lookupStrings[25] + reasonCode.getValue()));
        throw new java.lang.RuntimeException(lookupStrings[23]
          + returnCode.getValue() + lookupStrings[25]
          + reasonCode.getValue());
      }
      // As on the encrypt path, the result is trimmed to the reported length and copied out of the
      // shared buffer.
      byte[] encipheredOutputBuffer =
        new byte[pkaEncipheredKeyLength.getValue()];
      System.arraycopy(pkaEncipheredkey, 0, encipheredOutputBuffer, 0,
        pkaEncipheredKeyLength.getValue());      

      if (debug != null)
        debug.exit(0x00002000, className, lookupStrings[19],
            encipheredOutputBuffer);

      return encipheredOutputBuffer;
    }
  }

  protected int engineGetKeySize(java.security.Key key)
    throws java.security.InvalidKeyException {
    final String methodName = lookupStrings[31];
    if (debug != null)
      debug.entry(0x00004000, className, methodName, key);

    // Only public keys yield a size, taken from the modulus bit length; any exception while
    // reading the key becomes an InvalidKeyException.
    if (key instanceof PublicKey) {
      try {
        final BigInteger modulus = ((RSAPublicKey) key).getModulus();
        int keySize = (modulus.bitLength() + 1) / 2;
        if (debug != null)
          debug.exit(0x00004000, className, methodName, keySize);

        return keySize;
      } catch (Exception e) {
        if (debug != null)
          debug.exception(0x00004000, className, methodName, e);

        throw new java.security.InvalidKeyException(lookupStrings[32]);
      }

    } else if (key instanceof java.security.PrivateKey) {
      final String msg = lookupStrings[33];
      if (debug != null)
        debug.text(0x00004000, className, methodName, msg);

      throw new java.security.InvalidKeyException(msg);
    } else {
      final String msg = lookupStrings[30];

      if (debug != null)
        debug.text(0x00004000, className, methodName, msg);

      throw new java.security.InvalidKeyException(msg);
    }
  }

  /**
   * Always throws InvalidKeyException; the debug block only logs the call and the message first.
   */
  protected byte[] engineWrap(java.security.Key key)
    throws javax.crypto.IllegalBlockSizeException,
    java.security.InvalidKeyException {
    final String methodName = lookupStrings[45];
    if (debug != null) 
	  {
		{
		  debug.entry(0x00004000, className, methodName, key);
	  }

      final String msg = lookupStrings[42];
      debug.text(0x00004000, className, methodName, msg);
    }

    throw new java.security.InvalidKeyException(lookupStrings[42]);
  }

  /**
   * Unwrapping always throws InvalidKeyException, just as wrapping does.
   */
  protected java.security.Key engineUnwrap(byte[] wrappedKey,
    String wrappedKeyAlgorithm, int wrappedKeyType)
    throws java.security.InvalidKeyException,
    java.security.NoSuchAlgorithmException {
    final String methodName = lookupStrings[41];
    if (debug != null) 
	  {
		{
		  final Object[] obj = new Object[] { wrappedKey, wrappedKeyAlgorithm,
			new Integer(wrappedKeyType) };
		  debug.entry(0x00004000, className, methodName, obj);
	 }

      final String msg = lookupStrings[42];
      debug.text(0x00004000, className, methodName, msg);
    }

    throw new java.security.InvalidKeyException(lookupStrings[42]);
  }

  // First decoding step: a single-character string is XORed with 0x3B
  private static char[] xorToChars(String encryptedString) {
    // toCharArray gives a new array, so the caller's string is not changed. An empty string
    // returns an empty array, and strings of two or more characters come back unchanged.
    char[] data = encryptedString.toCharArray();

    if (data.length < 2) {
      if (data.length != 0) {
        data[0] ^= 0x3B;
      }
    }
    return data;
  }    

// Second decoding step: every character is XORed with a five-value repeating key
private static String xorToString(char[] encryptedString)
    {
        // The passed array is changed in place and not copied, which is why it must come freshly
        // from xorToChars.
        char[] data = encryptedString;    

        int i = 0;
        for (i=0; i < data.length; i++)
        {
            // The XOR value depends on position modulo 5. For example, index 7 gives 7 % 5 = 2 and
            // uses 0x5D, and index 4 falls to the default, 0x3B. A one-character string is XORed
            // with 0x3B in xorToChars and then with 0x37 here, a net XOR of 0x0C.
            switch (i % 5)
            {
                case 0:
                    data[i] ^= 0x37;
                    break;                          
                case 1:
                    data[i] ^= 0x7C;
                    break;
                case 2:
                    data[i] ^= 0x5D;
                    break;                          
                case 3:
                    data[i] ^= 0x78;
                    break;
                default:  //4
                    data[i] ^= 0x3B;                                                              
                    break;                          
            }
        }
        // Interning means equal results share one String instance.
        return new String(data).intern();    
    }    

}
