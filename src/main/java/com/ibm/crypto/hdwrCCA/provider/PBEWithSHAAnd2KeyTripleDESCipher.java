/*
 * Password-based encryption with two-key triple DES, built as a CipherSpi around an inner
 * DESedeCipher. At initialisation, the key's encoded bytes become a password; a 16-byte key and an
 * 8-byte IV are derived from it through PKCS12KeyDerivation using the salt and iteration count;
 * the inner cipher is then initialised with them. Update, doFinal, wrap and unwrap all pass
 * through that inner cipher, so an init call must come first. The salt and iteration count stay in
 * fields after init, so engineGetParameters can report them for later decryption. Message and
 * trace texts are decoded once, when the class loads.
 */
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
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The constructor and every engine method work on one inner cipher per instance, so the instance
 * holds the state of a single encryption or decryption at a time.
 */
public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi
{
  /**
   * Does all block work; this class only derives its key and IV and fixes its mode and padding.
   */
  protected DESedeCipher cipher;  
  /**
   * Stays null until an engineInit call succeeds, and engineGetParameters returns null while it is
   * null.
   */
  protected byte[] salt;  
  /**
   * Starts at 10 and is replaced only by a PBEParameterSpec, so an init without parameters reuses
   * whatever count an earlier init left here.
   */
  protected int iterationCount = 10;  
  /**
   * Every trace call is guarded by a null check, so a null from Debug.getInstance turns tracing
   * off.
   */
  private static Debug debug;
  private static String className; 
  private static final String[] STRINGS;

  // the texts are stored masked and decoded once when the class is loaded
  static
  {
    // Holds 32 entries; any STRINGS index used elsewhere must stay below that count.
    String[] encoded = {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Each entry runs through toMaskedChars and then decode, the same path used for the debug name
    // and className below.
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(toMaskedChars(encoded[i]));
    }
    STRINGS = decoded;
    // Decoded after STRINGS, in the same static block, so the constructor and engine methods see
    // all three ready.
    debug = Debug.getInstance(decode(toMaskedChars("")));
    className = decode(toMaskedChars(""));
  }
  
  public PBEWithSHAAnd2KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (debug != null) {
      debug.entry(16384L, className, 
            STRINGS[21]);
    }

    // The check must pass before any inner cipher exists; if it fails, a SecurityException is
    // thrown and the instance never becomes usable.
    IBMJCECCA.initialize();
    if (!IBMJCECCA.isVerified(getClass()))
    {
      if (debug != null) {
        debug.text(16384L, className, 
               STRINGS[21], 
               STRINGS[22]);
      }
      throw new SecurityException(STRINGS[22]);
    }
    // Mode and padding are fixed here on the inner cipher, and engineSetMode and engineSetPadding
    // later accept only these same values.
    cipher = new DESedeCipher();
    cipher.engineSetMode(STRINGS[20]);
    cipher.engineSetPadding(STRINGS[2]);
    if (debug != null) 
      debug.exit(16384L, className, 
             STRINGS[21]);
  }
  
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
{
  if (debug != null) {
    debug.entry(16384L, className, 
           STRINGS[19], 
           mode);
  }

  // A null mode, or the one mode set in the constructor compared ignoring case, is accepted
  // without effect; nothing is ever passed on to the inner cipher.
  if ((mode != null) && (!mode.equalsIgnoreCase(STRINGS[20])))
  {
    if (debug != null) {
      debug.text(16384L, className, 
             STRINGS[19], 
              STRINGS[18] + mode);
    }
    throw new NoSuchAlgorithmException(STRINGS[18] + mode);
  }
  if (debug != null) {
    debug.exit(16384L, className, 
           STRINGS[19]);
  }
}
  
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
{
  if (debug != null) {
    debug.entry(16384L, className, 
           STRINGS[3], 
           padding);
  }

  // Works like engineSetMode: a null padding, or the padding fixed in the constructor, is accepted
  // and otherwise changes nothing.
  if ((padding != null) && 
    (!padding.equalsIgnoreCase(STRINGS[2])))
  {
    if (debug != null) {
      debug.text(16384L, className, 
             STRINGS[3], 
              STRINGS[4] + padding);
    }
    throw new NoSuchPaddingException(STRINGS[4] + padding);
  }
  if (debug != null) {
    debug.exit(16384L, className, 
           STRINGS[3]);
  }
}
  
  /**
   * The block size, output size and IV below come straight from the inner cipher; the IV reflects
   * the one derived at init.
   */
  protected int engineGetBlockSize()
{
  if (debug != null) {
    debug.entry(16384L, className, 
           STRINGS[11]);
  }

  int result = cipher.engineGetBlockSize();
  if (debug != null) {
    debug.exit(16384L, className, 
           STRINGS[11], 
           result);
  }
  return result;
}
  
  protected int engineGetOutputSize(int inputLength)
{
  if (debug != null) {
    debug.entry(16384L, className, 
           STRINGS[10], 
           new Integer(inputLength));
  }

  int result = cipher.engineGetOutputSize(inputLength);
  if (debug != null) {
    debug.exit(16384L, className, 
           STRINGS[10], 
           result);
  }
  return result;
}
  
  protected byte[] engineGetIV()
{
  if (debug != null) {
    debug.entry(16384L, className, 
           STRINGS[17]);
  }

  byte[] result = cipher.engineGetIV();
  if (debug != null) {
    debug.exit(16384L, className, 
           STRINGS[17], 
           result);
  }
  return result;
}
  
  protected AlgorithmParameters engineGetParameters()
{

if (debug != null) 
  debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
         STRINGS[29]);
  AlgorithmParameters params = null;

  // Before any init there is no salt, so there are no parameters to report.
  if (this.salt == null) {
    return null;
  }
  PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);

  // The provider named by STRINGS[30] is preferred, and STRINGS[27] is used when that one is not
  // installed.
  String provider = STRINGS[30];
  if (Security.getProvider(provider) == null)
  {
    provider = STRINGS[27];
  }
  try
  {
    // The algorithm name here is the same STRINGS[15] that engineInit requires as the prefix of
    // the key's algorithm.
    params = AlgorithmParameters.getInstance(STRINGS[15], provider);
  }
  catch (NoSuchAlgorithmException e)
  {
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[29], e);
    }
    throw new RuntimeException(STRINGS[31]);
  }
  catch (NoSuchProviderException e)
  {
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[29], e);
    }
    throw new RuntimeException(STRINGS[31]);
  }
  try
  {
    params.init(pbeSpec);
  }
  catch (InvalidParameterSpecException e)
  {
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[29], e);
    }
    throw new RuntimeException(STRINGS[28]);
  }
  if (debug != null) {
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[29], params);
  }
  return params;
}
  
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
{
  if (debug != null) {
    Object[] arglist = new Object[3];
    arglist[0] = new Integer(opmode);
    arglist[1] = key;
    arglist[2] = random;
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[6], 
           arglist);
  }

  // With Cipher.DECRYPT_MODE (2) or Cipher.UNWRAP_MODE (4), the salt and iteration count must come
  // from the caller, so these modes are refused here, where no parameters are available.
  if ((opmode == 2) || (opmode == 4))
  {
    if (debug != null) {
      debug.text(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[6], 
             STRINGS[12]);
    }
    throw new InvalidKeyException(STRINGS[12]);
  }
  try {
    engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
  }
  catch (InvalidAlgorithmParameterException e) {
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[6], e);
    }
    throw new RuntimeException(e.getMessage());
  }
  if (debug != null) 
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[6]);
}
  
  /**
   * The main init path; the other two engineInit overloads end up here.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
{
  if (debug != null) {
    Object[] arglist = new Object[4];
    arglist[0] = new Integer(opmode);
    arglist[1] = key;
    arglist[2] = params;
    arglist[3] = random;
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[6], 
           arglist);
  }

  // Decryption without a salt cannot rebuild the key the encrypting side derived.
  if ((opmode == 2) && (params == null))
  {
    if (debug != null) {
      debug.text(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[6], 
             STRINGS[12]);
    }
    throw new InvalidAlgorithmParameterException(STRINGS[12]);
  }
  try
  {
    // The key's algorithm is upper-cased before the prefix test, so a name in mixed case also
    // passes.
    if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(STRINGS[15])))
    {
      if (debug != null) {
        debug.text(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
               STRINGS[6], 
               STRINGS[14]);
      }
      throw new InvalidKeyException(STRINGS[14]);
    }

    byte[] keybytes = key.getEncoded();
    // With no parameters, a fresh 20-byte salt is drawn from the supplied random source, and the
    // iteration count keeps its current value.
    if (params == null)
    {
      this.salt = new byte[20];
      random.nextBytes(this.salt);
    }
    else if ((params instanceof PBEParameterSpec))
    {
      // The salt array is stored as returned by the spec and used again by engineGetParameters.
      this.salt = ((PBEParameterSpec)params).getSalt();
      this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
    }
    else
    {
      if (debug != null) {
        debug.text(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
               STRINGS[6], 
               STRINGS[16]);
      }
      throw new InvalidAlgorithmParameterException(STRINGS[16]);
    }

    // Derivation type 1 requests key material; type 2, set further down, requests the IV from the
    // same password, salt and count.
    int derivedKeyType = 1;
    String alg = STRINGS[13];
    char[] passwd = new char[keybytes.length];
    for (int i = 0; i < passwd.length; i++)
    {
      // Only the low 7 bits of each byte are kept; for example, the byte 0xC1 becomes the
      // character 0x41.
      passwd[i] = ((char)(keybytes[i] & 0x7F));
    }
    // Clears the encoded key copy once its bytes live in passwd.
    Arrays.fill(keybytes, (byte)0);
    int outLen = 16;
    byte[] key1 = PKCS12KeyDerivation.deriveKey((byte)derivedKeyType, alg, passwd, this.salt, this.iterationCount, outLen);

    // two-key triple DES: the first 8 bytes are repeated as the third key
    byte[] keytmp = new byte[24];
    System.arraycopy(key1, 0, keytmp, 0, 16);
    System.arraycopy(key1, 0, keytmp, 16, 8);

    DESedeKey skey = new DESedeKey(keytmp);

    derivedKeyType = 2;

    int outLen2 = 8;
    byte[] iv = PKCS12KeyDerivation.deriveKey((byte)derivedKeyType, alg, passwd, this.salt, this.iterationCount, outLen2);

    // passwd is cleared only after the second derivation, because both calls read it.
    Arrays.fill(passwd, ' ');
    IvParameterSpec DESparams = new IvParameterSpec(iv, 0, outLen2);
    // The inner cipher receives the caller's opmode unchanged, along with the derived key and IV.
    this.cipher.engineInit(opmode, skey, DESparams, random);
  }
  catch (NoSuchAlgorithmException e)
  {
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[6], e);
    }
    // A missing digest or algorithm during derivation surfaces to the caller as an invalid key.
    throw new InvalidKeyException(e.toString());
  }
  if (debug != null) 
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
          STRINGS[6]);
}
  
  /**
   * Converts the parameters to a PBEParameterSpec and defers to the spec-based init, where a null
   * here makes decryption fail.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
{
  PBEParameterSpec myParams = null;
  if (debug != null) {
    Object[] arglist = new Object[4];
    arglist[0] = new Integer(opmode);
    arglist[1] = key;
    arglist[2] = params;
    arglist[3] = random;
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[6], 
           arglist);
  }

  if (params != null)
  {
    try
    {
      myParams = 
        (PBEParameterSpec)params.getParameterSpec(PBEParameterSpec.class);

    }
    catch (InvalidParameterSpecException e)
    {
      if (debug != null) {
        debug.text(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
               STRINGS[6], 
               STRINGS[5]);
      }
      throw new InvalidAlgorithmParameterException(STRINGS[5]);
    }
  }
  // Runs outside the conversion try block, so exceptions from the main init reach the caller
  // unchanged.
  engineInit(opmode, key, myParams, random);
  if (debug != null) 
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[6]);
}
  
  /**
   * Both update overloads and both doFinal overloads forward directly to the inner cipher and
   * return its result as is.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength)
{
  if (debug != null) {
    Object[] arglist = new Object[3];
    arglist[0] = input;
    arglist[1] = new Integer(inputOffset);
    arglist[2] = new Integer(inputLength);
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[1], 
          arglist);
  }

  byte[] result = cipher.engineUpdate(input, inputOffset, inputLength);
  if (debug != null) {
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[1], 
           result);
  }
  return result;
}
  
  protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws ShortBufferException
{
  if (debug != null) {
    Object[] arglist = new Object[5];
    arglist[0] = input;
    arglist[1] = new Integer(inputOffset);
    arglist[2] = new Integer(inputLength);
    arglist[3] = output;
    arglist[4] = new Integer(outputOffset);
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[1], 
           arglist);
  }

  int result = cipher.engineUpdate(input, inputOffset, inputLength, output, outputOffset);
  
  if (debug != null) {
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[1], 
           result);
  }
  return result;
}
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
    throws IllegalBlockSizeException, BadPaddingException
{
  if (debug != null) {
    Object[] arglist = new Object[3];
    arglist[0] = input;
    arglist[1] = new Integer(inputOffset);
    arglist[2] = new Integer(inputLength);
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[0], 
           arglist);
  }

  byte[] result = cipher.engineDoFinal(input, inputOffset, inputLength);
  if (debug != null) {
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[0], 
           result);
  }
  return result;
}
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
{
  if (debug != null) {
    Object[] arglist = new Object[5];
    arglist[0] = input;
    arglist[1] = new Integer(inputOffset);
    arglist[2] = new Integer(inputLength);
    arglist[3] = output;
    arglist[4] = new Integer(outputOffset);
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[0], 
           arglist);
  }

  int result = cipher.engineDoFinal(input, inputOffset, inputLength, 
                  output, outputOffset);
  if (debug != null) {
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[0], 
           result);
  }
  return result;
}
  
  /**
   * The only engine method without tracing; it forwards to the inner cipher.
   */
  protected int engineGetKeySize(Key key) {
    return cipher.engineGetKeySize(key);
  }
  
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
{
  if (debug != null) {
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[25], 
           key);
  }

  byte[] encodedKey = null;

  // Only keys that are neither public nor private get past these two checks.
  if ((key instanceof PublicKey))
  {
    InvalidKeyException e = new InvalidKeyException(STRINGS[23]);
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[25], e);
    }
    throw e;
  }
  if ((key instanceof PrivateKey))
  {
    InvalidKeyException e = new InvalidKeyException(STRINGS[24]);
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[25], e);
    }
    throw e;
  }
  try
  {
    // The encoded key bytes are encrypted as a single doFinal, which completes the inner cipher's
    // current operation.
    byte[] keyBytes = key.getEncoded();
    if ((keyBytes != null) && (keyBytes.length != 0)) {
      encodedKey = engineDoFinal(keyBytes, 0, keyBytes.length);
    }
    else {
      if (debug != null) {
        debug.text(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
               STRINGS[25], 
               STRINGS[26]);
      }
      throw new InvalidKeyException(STRINGS[26]);
    }
  }
  catch (BadPaddingException e)
  {
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[25], e);
    }
  }

  if (debug != null) {
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[25], 
           encodedKey);
  }
  return encodedKey;
}
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
{
  SecretKey result = null;
  if (debug != null) {
    Object[] arglist = new Object[3];
    arglist[0] = wrappedKey;
    arglist[1] = wrappedKeyAlgorithm;
    arglist[2] = new Integer(wrappedKeyType);
    debug.entry(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[8], 
           arglist);
  }

  byte[] decryptedBytes = null;
  try
  {
    // The whole wrapped array is decrypted in one doFinal, and any padding or length failure is
    // reported as an invalid key.
    decryptedBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
  }
  catch (BadPaddingException e)
  {
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[8], e);
    }
    throw new InvalidKeyException();
  } catch (IllegalBlockSizeException e) {
    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[8], e);
    }
    throw new InvalidKeyException();
  }

  // The type values follow Cipher.PUBLIC_KEY (1), PRIVATE_KEY (2) and SECRET_KEY (3); only secret
  // keys are rebuilt, and any other value leaves result null.
  switch (wrappedKeyType)
  {
  case 1:
    IllegalArgumentException e = new IllegalArgumentException(STRINGS[7]);

    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[8], e);
    }
    throw e;
  case 2:
    e = new IllegalArgumentException(STRINGS[9]);

    if (debug != null) {
      debug.exception(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
             STRINGS[8], e);
    }
    throw e;
  case 3:
    result = ConstructKeys.toSecretKey(decryptedBytes, wrappedKeyAlgorithm);
  }

  if (debug != null) {
    debug.exit(16384L, PBEWithSHAAnd2KeyTripleDESCipher.className, 
           STRINGS[8], 
           result);
  }
  return result;
}

  // a single-character text has its only character masked once more
  private static char[] toMaskedChars(String s)
{
  char[] chars = s.toCharArray();
  if (chars.length == 0) {
    return chars;
  }
  if (chars.length < 2) {
    chars[0] ^= 0x34;
  }
  return chars;
}

  /**
   * XORs each character in place with one of five masks, picked by its position modulo 5; for
   * example, position 7 gives 7 % 5 = 2 and so uses 109.
   */
  private static String decode(char[] chars)
{
  for (int i = 0; i < chars.length; i++)
  {
    int mask;
    switch (i % 5)
    {
    case 0:
      mask = 44;
      break;
    case 1:
      mask = 24;
      break;
    case 2:
      mask = 109;
      break;
    case 3:
      mask = 106;
      break;
    default:
      mask = 52;
      break;
    }
    chars[i] = (char)(chars[i] ^ mask);
  }
  // Interning returns the canonical String instance for equal texts.
  return new String(chars).intern();
}

}
