/*
 * Holds a secret key derived from a password of printable ASCII characters and a salt by repeated
 * message digesting, and it carries every input of the derivation with it. The constructor checks
 * and copies the spec's password, picks a derivation by the encryption-function name, and throws
 * if no key comes out. getEncoded writes the key, password, salt, iteration count, key length and
 * function name as consecutive DER values. PKCS5DerivedKeyFactory reads that same layout back when
 * it rebuilds a spec. equals compares those encodings, and finalize zeroes the key and password.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey
  implements SecretKey
{
  /**
   * Number of digest rounds; a value of 1 or less gives a single round.
   */
  private int iCount;
  private int keyLen;
  /**
   * Derived key bytes, keyLen long; finalize zeroes this array and sets it to null.
   */
  private byte[] key;
  /**
   * Password stored as one byte per char, kept so getEncoded can write it for the factory to
   * rebuild the spec; finalize zeroes it.
   */
  private byte[] pwd;
  private byte[] salt;
  private String encrFunction;
  private String algorithm = null;
  /**
   * Name of the provider tried first for the digest; when it is not installed, deriveDigestKey
   * asks for the provider named by strings[2] instead.
   */
  private String IBM_PROVIDER = strings[13];
  static final long serialVersionUID = 463050993315590179L;
  /**
   * Trace sink; every trace call is guarded, so a null value simply turns tracing off.
   */
  private static Debug debug;
  private static String className;

  public PKCS5DerivedKey(PKCS5DerivedKeySpec paramPKCS5DerivedKeySpec)
    throws InvalidKeySpecException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[16], paramPKCS5DerivedKeySpec);
    }

    char[] arrayOfChar = paramPKCS5DerivedKeySpec.getPassword();
    for (int i = 0; i < arrayOfChar.length; i++)
    {
      // Only chars from space (0x20) to tilde (0x7E) pass, so the later mask with 0x7F leaves each
      // value unchanged; any other char rejects the spec before any field is set.
      if ((arrayOfChar[i] < ' ') || (arrayOfChar[i] > '~'))
      {
        if (debug != null) {
          debug.text(16384L, className, strings[16], strings[11]);
        }
        throw new InvalidKeySpecException(strings[11]);
      }

    }

    // One byte per char, e.g. 'A' (0x41) becomes byte 0x41; the array returned by getPassword is
    // then overwritten with spaces.
    this.pwd = new byte[arrayOfChar.length];
    for (int j = 0; j < arrayOfChar.length; j++) {
      this.pwd[j] = ((byte)(arrayOfChar[j] & 0x7F));
    }
    Arrays.fill(arrayOfChar, ' ');

    this.salt = paramPKCS5DerivedKeySpec.getSalt();
    this.iCount = paramPKCS5DerivedKeySpec.getIterationCount();
    this.keyLen = paramPKCS5DerivedKeySpec.getKeyLength();
    this.encrFunction = paramPKCS5DerivedKeySpec.getEncryptionFunction();
    this.algorithm = null;

    // Three function names (strings[14], strings[17], strings[12]) take the digest derivation; any
    // other name goes to deriveUnsupportedKey, which returns null, so the check below throws.
    if ((!this.encrFunction.equals(strings[14])) && (!this.encrFunction.equals(strings[17])) && (!this.encrFunction.equals(strings[12])))
      this.key = deriveUnsupportedKey();
    else {
      this.key = deriveDigestKey();
    }
    // A null key means no digest implementation was found or the function name is not handled, and
    // construction fails with InvalidKeySpecException.
    if (this.key == null) {
      if (debug != null) {
        debug.text(16384L, className, strings[16], strings[15]);
      }
      throw new InvalidKeySpecException(strings[15]);
    }

    if (debug != null)
      debug.exit(16384L, className, strings[16]);
  }

  /**
   * Computes D1 = digest(pwd || salt), then D(n) = digest(D(n-1)) until iCount digests are done,
   * and returns the first keyLen bytes. For iCount 3 the loop runs for i = 1 and 2, giving three
   * digests in total. keyLen must not exceed the digest length, or the final arraycopy throws
   * ArrayIndexOutOfBoundsException. Returns null when no digest can be obtained.
   */
  private byte[] deriveDigestKey()
  {
    if (debug != null) {
      debug.entry(8192L, className, strings[4]);
    }
    byte[] arrayOfByte = new byte[this.pwd.length + this.salt.length];
    System.arraycopy(this.pwd, 0, arrayOfByte, 0, this.pwd.length);
    System.arraycopy(this.salt, 0, arrayOfByte, this.pwd.length, this.salt.length);
    MessageDigest localMessageDigest = null;
    try
    {
      // Uses the preferred provider when it is installed and otherwise the one named by
      // strings[2]; if that lookup fails, any installed provider is tried before returning null.
      if (Security.getProvider(this.IBM_PROVIDER) == null)
        localMessageDigest = MessageDigest.getInstance(this.encrFunction, strings[2]);
      else
        localMessageDigest = MessageDigest.getInstance(this.encrFunction, this.IBM_PROVIDER);
    }
    catch (Exception localException1) {
      if (debug != null) {
        debug.exception(8192L, className, strings[4], localException1);
      }
      try
      {
        localMessageDigest = MessageDigest.getInstance(this.encrFunction);
      }
      catch (Exception localException2) {
        if (debug != null) {
           debug.exception(8192L, className, strings[4], localException1);
           debug.exit(8192L, className, strings[3], null);
        }
         return null;
      }
    }
    // digest() resets the MessageDigest, so each later round hashes only the previous output.
    localMessageDigest.update(arrayOfByte);
    byte[] arrayOfByte2 = localMessageDigest.digest();
    for (int i = 1; i < this.iCount; i++)
    {
      localMessageDigest.update(arrayOfByte2);
      arrayOfByte2 = localMessageDigest.digest();
    }

    // Clears the password-and-salt buffer once the first round has consumed it.
    Arrays.fill(arrayOfByte, (byte)0);

    byte[] localObject = new byte[this.keyLen];

    System.arraycopy(arrayOfByte2, 0, localObject, 0, this.keyLen);
    if (debug != null) debug.exit(8192L, className, strings[1]);
    return localObject;
  }

  /**
   * Returns null on every call, which the constructor turns into an InvalidKeySpecException.
   */
  private byte[] deriveUnsupportedKey() {
    if (debug != null) {
      debug.entry(8192L, className, strings[0]);
      debug.exit(8192L, className, strings[0], null);
    }
    return null;
  }

  /**
   * Zeroes the key and password bytes and drops the references when the object is reclaimed.
   */
  protected void finalize() {
    if (debug != null) {
      debug.entry(16384L, className, strings[10]);
    }
    if (this.key != null)
    {
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    }
    if (this.pwd != null)
    {
      Arrays.fill(this.pwd, (byte)0);
      this.pwd = null;
    }
    if (debug != null)
      debug.exit(16384L, className, strings[10]);
  }

  public String getAlgorithm()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[5]);
      debug.exit(16384L, className, strings[5], null);
    }
    return null;
  }

  /**
   * Returns a new String holding the function name taken from the spec.
   */
  public String getEncryptionFunction() {
    if (debug != null) {
      debug.entry(16384L, className, strings[18]);
      debug.exit(16384L, className, strings[18], new String(this.encrFunction));
    }
    return new String(this.encrFunction);
  }

  /**
   * Hands out a clone so that callers cannot change the stored key bytes.
   */
  public byte[] getEncodedKey() {
    if (debug != null) {
      debug.entry(16384L, className, strings[19]);
      debug.exit(16384L, className, strings[19]);
    }
    return this.key.clone();
  }

  /**
   * The factory's engineGetKeySpec compares this value, ignoring case, against its own expected
   * format name before it parses getEncoded.
   */
  public String getFormat() {
    if (debug != null) {
      debug.entry(16384L, className, strings[8]);
      debug.exit(16384L, className, strings[8], strings[7]);
    }
    return strings[7];
  }

  /**
   * Writes six DER values in a fixed order: key, password and salt as octet strings, iteration
   * count and key length as integers, and the function name as a printable string.
   * PKCS5DerivedKeyFactory.engineGetKeySpec reads them back in exactly this order, so a change
   * here must be matched there. Returns null if the stream reports an IOException.
   */
  public byte[] getEncoded() { DerOutputStream localDerOutputStream = new DerOutputStream();
    if (debug != null) {
      debug.entry(16384L, className, strings[6]);
    }
    try {
      localDerOutputStream.putOctetString(this.key);
      localDerOutputStream.putOctetString(this.pwd);
      localDerOutputStream.putOctetString(this.salt);
      localDerOutputStream.putInteger(BigInteger.valueOf(this.iCount));
      localDerOutputStream.putInteger(BigInteger.valueOf(this.keyLen));
      localDerOutputStream.putPrintableString(this.encrFunction);
    } catch (IOException localIOException) {
      if (debug != null) {
        debug.exception(16384L, className, strings[6], localIOException);
        debug.exit(16384L, className, strings[6], null);
      }
      return null;
    }

    byte[] arrayOfByte = localDerOutputStream.toByteArray();
    if (debug != null) debug.exit(16384L, className, strings[6]);
    return arrayOfByte; }

  /**
   * Adds each key and salt byte multiplied by its index, starting at index 1. It then XORs in the
   * iteration count, the key length and the hash of the lower-cased function name.
   */
  public int hashCode() { int i = 0;
    if (debug != null)
      debug.entry(16384L, className, strings[20]);
    for (int j = 1; j < this.key.length; j++)
      i += this.key[j] * j;
    for (int j = 1; j < this.salt.length; j++)
      i += this.salt[j] * j;
    i = i ^ this.iCount ^ this.keyLen ^ getEncryptionFunction().toLowerCase().hashCode();
    if (debug != null) {
      debug.exit(16384L, className, strings[20], i);
    }
    return i;
  }

  /**
   * Any SecretKey whose getEncoded bytes match this key's encoding counts as equal. The other
   * key's encoded copy is zeroed after the comparison.
   */
  public boolean equals(Object paramObject) {
    if (debug != null) {
      debug.entry(16384L, className, strings[9], paramObject);
    }
    if (paramObject == this) {
      if (debug != null) {
        debug.exit(16384L, className, strings[9], true);
      }
      return true;
    }
    if (!(paramObject instanceof SecretKey)) {
      if (debug != null) {
        debug.exit(16384L, className, strings[9], false);
      }
      return false;
    }

    byte[] arrayOfByte = ((SecretKey)paramObject).getEncoded();
    boolean bool = Arrays.equals(getEncoded(), arrayOfByte);
    if (arrayOfByte != null) {
      Arrays.fill(arrayOfByte, (byte)0);
    }

    if (debug != null) debug.exit(16384L, className, strings[9], bool);
    return bool;
  }

  /**
   * Returns arrays of length 0 or of at least 2 unchanged, and the loop body runs only once; a
   * one-char array has its char XORed with 0x12.
   */
  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 0) return arrayOfChar;
    int length;
    do
    {
      length = arrayOfChar.length;
      if (length >= 2) return arrayOfChar;
    }
    while (length == 0);
    // a single character gets an extra mask
    arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x12);

    return arrayOfChar;
  }

  /**
   * XORs each char with a key that cycles every five positions and returns the interned result;
   * the passed array is changed in place.
   */
  private static String decodeString(char[] paramArrayOfChar)
  {
    char[] arrayOfChar = paramArrayOfChar;
    if (arrayOfChar.length == 0) return new String(arrayOfChar).intern();
    int j = 0;
    do
    {
      arrayOfChar[j] = (char)(arrayOfChar[j] ^ (j % 5 == 0 ? 'e' : j % 5 == 1 ? '>' : j % 5 == 2 ? 'm' : j % 5 == 3 ? '\037' : '\022'));
      j++;
    }
    while (j < arrayOfChar.length);
    return new String(arrayOfChar).intern();
  }

  /**
   * Texts used for tracing, exception messages, provider names and function-name checks, filled
   * once by the static block below.
   */
  private static final String[] strings;

  static {
    String[] stringTable = new String[21];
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
    stringTable[12] = decodeString(decodeChars(""));
    stringTable[13] = decodeString(decodeChars(""));
    stringTable[14] = decodeString(decodeChars(""));
    stringTable[15] = decodeString(decodeChars(""));
    stringTable[16] = decodeString(decodeChars(""));
    stringTable[17] = decodeString(decodeChars(""));
    stringTable[18] = decodeString(decodeChars(""));
    stringTable[19] = decodeString(decodeChars(""));
    stringTable[20] = decodeString(decodeChars(""));
    strings = stringTable;
    // debug and className are set in the same block as strings, so all three are ready before any
    // constructor or method runs.
    debug = Debug.getInstance(decodeString(decodeChars("")));
    className = decodeString(decodeChars(""));
  }

}
