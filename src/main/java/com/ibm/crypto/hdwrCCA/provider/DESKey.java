/*
 * Holds a DES secret key in one of three forms chosen by keyType: eight raw key bytes, an opaque
 * token, or a label, each kept in its own array field. The constructors check the input for the
 * chosen form and copy it in. getEncoded, getToken and getLabel hand out copies of whichever array
 * is in use. equals and hashCode work on those copies, and readObject and finalize keep only the
 * array that matches keyType. Every trace call through the shared Debug instance is made only when
 * it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESKey implements SecretKey
{
  /**
   * A fixed serialVersionUID keeps streams written by one build of this class readable by another,
   * as long as the field layout is unchanged.
   */
  static final long serialVersionUID = 3275551846378258804L;

  /**
   * Selects which of the three arrays below is in use; it is compared against strings[3] (raw
   * key), strings[1] (token) and strings[7] (label), and getFormat returns it as is.
   */
  private String keyType;
  /**
   * Each constructor fills at most one of these three arrays and leaves the other two null;
   * readObject restores the same rule after deserialization.
   */
  private byte[] key;
  private byte[] icsfToken;
  private byte[] ckdsLabel;

  /**
   * Stays null unless Debug.getInstance supplies one, which is why every trace call in the class
   * is guarded.
   */
  private static Debug debug = null;
  private static String className = null;
  private static final String[] strings;

  static 
  {
    // decoded string table, then the trace component and class name
    String[] s0 = new String[29];
    // decodeToString never returns null on either of its return paths, so each of these loops runs
    // its body exactly once.
    while (s0[0] == null) {
      s0[0] = decodeToString(decodeToChars(""));
    }
    while (s0[1] == null) {
      s0[1] = decodeToString(decodeToChars(""));
    }
    while (s0[2] == null) {
      s0[2] = decodeToString(decodeToChars(""));
    }
    while (s0[3] == null) {
      s0[3] = decodeToString(decodeToChars(""));
    }
    while (s0[4] == null) {
      s0[4] = decodeToString(decodeToChars(""));
    }
    while (s0[5] == null) {
      s0[5] = decodeToString(decodeToChars(""));
    }
    while (s0[6] == null) {
      s0[6] = decodeToString(decodeToChars(""));
    }
    while (s0[7] == null) {
      s0[7] = decodeToString(decodeToChars(""));
    }
    while (s0[8] == null) {
      s0[8] = decodeToString(decodeToChars(""));
    }
    while (s0[9] == null) {
      s0[9] = decodeToString(decodeToChars(""));
    }
    while (s0[10] == null) {
      s0[10] = decodeToString(decodeToChars(""));
    }
    while (s0[11] == null) {
      s0[11] = decodeToString(decodeToChars(""));
    }
    while (s0[12] == null) {
      s0[12] = decodeToString(decodeToChars(""));
    }
    while (s0[13] == null) {
      s0[13] = decodeToString(decodeToChars(""));
    }
    while (s0[14] == null) {
      s0[14] = decodeToString(decodeToChars(""));
    }
    while (s0[15] == null) {
      s0[15] = decodeToString(decodeToChars(""));
    }
    while (s0[16] == null) {
      s0[16] = decodeToString(decodeToChars(""));
    }
    while (s0[17] == null) {
      s0[17] = decodeToString(decodeToChars(""));
    }
    while (s0[18] == null) {
      s0[18] = decodeToString(decodeToChars(""));
    }
    while (s0[19] == null) {
      s0[19] = decodeToString(decodeToChars(""));
    }
    while (s0[20] == null) {
      s0[20] = decodeToString(decodeToChars(""));
    }
    while (s0[21] == null) {
      s0[21] = decodeToString(decodeToChars(""));
    }
    while (s0[22] == null) {
      s0[22] = decodeToString(decodeToChars(""));
    }
    while (s0[23] == null) {
      s0[23] = decodeToString(decodeToChars(""));
    }
    while (s0[24] == null) {
      s0[24] = decodeToString(decodeToChars(""));
    }
    while (s0[25] == null) {
      s0[25] = decodeToString(decodeToChars(""));
    }
    while (s0[26] == null) {
      s0[26] = decodeToString(decodeToChars(""));
    }
    while (s0[27] == null) {
      s0[27] = decodeToString(decodeToChars(""));
    }
    while (s0[28] == null) {
      s0[28] = decodeToString(decodeToChars(""));
    }
    strings = s0;
    debug = Debug.getInstance(decodeToString(decodeToChars("")));
    while (className == null) {
      className = decodeToString(decodeToChars(""));
    }
  }

  /**
   * Java requires the delegating this(...) call to come first, so the entry trace is written only
   * after the offset constructor has already checked and copied the bytes; keyType is then set to
   * the raw-key form.
   */
  DESKey(byte[] keyBytes)
    throws InvalidKeyException
  {
    this(keyBytes, 0);
    if (debug != null) {
      debug.entry(16384L, className, strings[0], keyBytes);
    }
    this.keyType = strings[3];
    if (debug != null)
      debug.exit(16384L, className, strings[0]);
  }

  /**
   * Raw keys must be exactly eight bytes, so a 16-byte array is rejected. Token and label inputs
   * need only be non-empty, and they are cloned so that later changes to the caller's array do not
   * reach this key.
   */
  DESKey(String keyType, byte[] keyBytes)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[0], keyType, keyBytes);
    }
    this.keyType = keyType;

    if (strings[3].equals(this.keyType)) {
      int i = 0;
      if (keyBytes != null) {
        i = keyBytes.length;
      }
      if ((keyBytes == null) || (i != 8)) {
        if (debug != null) {
          debug.text(16384L, className, strings[0], strings[6]);
          debug.exit(16384L, className, strings[0]);
        }
        throw new InvalidKeyException(strings[6]);
      }

      this.icsfToken = null;
      this.ckdsLabel = null;
      this.key = new byte[8];
      // adjustParity is given the caller's own array and runs before the copy, so whatever it does
      // to those eight bytes is carried into the stored key.
      DESKeyGenerator.adjustParity(keyBytes, 0);
      System.arraycopy(keyBytes, 0, this.key, 0, 8);
    }
    else if (strings[1].equals(this.keyType)) {
      if ((null == keyBytes) || (0 == keyBytes.length)) {
        if (debug != null) {
          debug.text(16384L, className, strings[0], strings[4]);
          debug.exit(16384L, className, strings[0]);
        }
        throw new InvalidKeyException(strings[4]);
      }

      this.key = null;
      this.icsfToken = ((byte[])keyBytes.clone());
      this.ckdsLabel = null;
    } 
    else if (strings[7].equals(this.keyType)) 
    {
      if ((null == keyBytes) || (0 == keyBytes.length)) {
        if (debug != null) {
          debug.text(16384L, className, strings[0], strings[2]);
          debug.exit(16384L, className, strings[0]);
        }
        throw new InvalidKeyException(strings[2]);
      }

      this.key = null;
      this.icsfToken = null;
      this.ckdsLabel = ((byte[])keyBytes.clone());
    }
    else {
      if (debug != null) {
        debug.text(16384L, className, strings[0], strings[5]);
        debug.exit(16384L, className, strings[0]);
      }
      throw new InvalidKeyException(strings[5]);
    }

    if (debug != null)
      debug.exit(16384L, className, strings[0]);
  }

  /**
   * Reads eight bytes starting at offset and leaves keyType unset, so the one-argument constructor
   * has to set it afterwards.
   */
  DESKey(byte[] keyBytes, int offset)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[0], keyBytes, new Integer(offset));
    }
    // Requires at least eight bytes from offset to the end: with a 10-byte array, offset 2 leaves
    // 8 and is accepted, while offset 3 leaves 7 and is rejected.
    if ((keyBytes == null) || (keyBytes.length - offset < 8)) {
      if (debug != null) {
        debug.text(16384L, className, strings[0], strings[6]);
        debug.exit(16384L, className, strings[0]);
      }
      throw new InvalidKeyException(strings[6]);
    }

    this.key = new byte[8];
    DESKeyGenerator.adjustParity(keyBytes, offset);
    System.arraycopy(keyBytes, offset, this.key, 0, 8);
    if (debug != null)
      debug.exit(16384L, className, strings[0]);
  }

  /**
   * Returns a fresh copy for each form. An exception from getToken or getLabel, or an unrecognised
   * keyType, yields null instead of an exception, so callers must allow for a null result.
   */
  @Override
  public byte[] getEncoded()
  {
    byte[] encoded = null;
    if (debug != null) {
      debug.entry(16384L, className, strings[14]);
    }
    if (strings[3].equals(this.keyType))
      encoded = (byte[])this.key.clone();
    else if (strings[1].equals(this.keyType))
      try {
        encoded = getToken();
      } catch (Exception e) {
        encoded = null;
      }
    else if (strings[7].equals(this.keyType)) {
      try {
        encoded = getLabel();
      }
      catch (Exception e) {
        encoded = null;
      }
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[14], encoded);
    }
    return encoded;
  }

  /**
   * Succeeds only for the token form. It clones the token on each call, so the caller can alter or
   * wipe the result without touching this key; when tracing is on, a second clone is made just for
   * the trace.
   */
  public byte[] getToken() throws InvalidKeyException {
    if (debug != null) {
      debug.entry(16384L, className, strings[12]);
    }
    if (strings[1].equals(this.keyType)) {
      if (debug != null) {
        debug.exit(16384L, className, strings[12], (byte[])this.icsfToken.clone());
      }
      return (byte[])this.icsfToken.clone();
    }
    if (debug != null) {
      debug.text(16384L, className, strings[12], strings[13]);
      debug.exit(16384L, className, strings[12]);
    }
    throw new InvalidKeyException(strings[13]);
  }

  /**
   * Label counterpart of getToken: it clones for the label form and throws strings[18] for any
   * other form.
   */
  public byte[] getLabel() throws InvalidKeyException {
    if (debug != null) {
      debug.entry(16384L, className, strings[17]);
    }
    if (strings[7].equals(this.keyType)) {
      if (debug != null) {
        debug.exit(16384L, className, strings[17], (byte[])this.ckdsLabel.clone());
      }
      return (byte[])this.ckdsLabel.clone();
    }
    if (debug != null) {
      debug.text(16384L, className, strings[17], strings[18]);
      debug.exit(16384L, className, strings[17]);
    }
    throw new InvalidKeyException(strings[18]);
  }

  /**
   * The algorithm name is the same for all three forms, so only getFormat tells them apart.
   */
  @Override
  public String getAlgorithm()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[28]);
      debug.exit(16384L, className, strings[28], strings[23]);
    }
    return strings[23];
  }

  @Override
  public String getFormat() {
    if (debug != null) {
      debug.entry(16384L, className, strings[10]);
      debug.exit(16384L, className, strings[10], this.keyType);
    }
    return this.keyType;
  }

  /**
   * Goes through getLabel first, so a key that is not in label form throws before any
   * SymmetricKeyUtils work is done; the label copy is then passed to verifyStatus.
   */
  public void deleteCKDSEntry() throws InvalidKeyException {
    if (debug != null) {
      debug.entry(16384L, className, strings[11]);
    }
    byte[] label = getLabel();
    SymmetricKeyUtils keyUtils = new SymmetricKeyUtils();
    keyUtils.verifyStatus(label);
    if (debug != null)
      debug.exit(16384L, className, strings[11]);
  }

  /**
   * Adds each byte times its index from index 1 up, so the first byte never contributes and signed
   * bytes can lower the sum. For example, {5, 2, -1} gives 2*1 + (-1)*2 = 0, which is then XORed
   * with the hash of strings[16].
   */
  @Override
  public int hashCode()
  {
    int i = 0;
    if (debug != null) {
      debug.entry(16384L, className, strings[15]);
    }
    byte[] encoded = getEncoded();
    for (int j = 1; j < encoded.length; j++)
    {
      i += encoded[j] * j;
    }

    i ^= strings[16].hashCode();

    if (debug != null) {
      debug.exit(16384L, className, strings[15], i);
    }
    return i;
  }

  /**
   * Checks run from cheapest to costliest: identity, then class, then algorithm name, then form,
   * and only then copies of both encodings, which are compared byte for byte.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[22], obj);
    }
    if (this == obj) {
      if (debug != null) {
        debug.exit(16384L, className, strings[26], true);
      }
      return true;
    }
    if (!(obj instanceof DESKey)) {
      if (debug != null) {
        debug.exit(16384L, className, strings[20], false);
      }
      return false;
    }
    if (!((DESKey)obj).getAlgorithm().equalsIgnoreCase(strings[23])) {
      if (debug != null) {
        debug.exit(16384L, className, strings[24], false);
      }
      return false;
    }
    if (!((DESKey)obj).getFormat().equals(this.keyType)) {
      if (debug != null) {
        debug.exit(16384L, className, strings[27], false);
      }
      return false;
    }

    byte[] thisEncoded = null;
    byte[] otherEncoded = null;
    try {
      thisEncoded = getEncoded();
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, strings[21], e);
        debug.exit(16384L, className, strings[21], false);
      }
      return false;
    }
    try {
      otherEncoded = ((DESKey)obj).getEncoded();
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, strings[25], e);
        debug.exit(16384L, className, strings[25], false);
      }
      return false;
    }

    // Both arrays are private copies from getEncoded, so the other key's copy can be zeroed once
    // the comparison is done without affecting either key.
    boolean bool = Arrays.equals(thisEncoded, otherEncoded);
    Arrays.fill(otherEncoded, (byte)0);
    if (debug != null) {
      debug.exit(16384L, className, strings[19], bool);
    }
    return bool;
  }

  /**
   * After defaultReadObject, the array for the deserialized form is replaced by a private clone,
   * so it is not shared with any other object in the stream. The arrays for the other forms are
   * set to null, which restores the one-array rule for the form that was read.
   */
  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
  {
    if (debug != null) {
      debug.entry(8192L, className, strings[9], stream);
    }
    stream.defaultReadObject();
    if (strings[3].equals(this.keyType)) {
      this.key = ((byte[])this.key.clone());
      this.icsfToken = null;
      this.ckdsLabel = null;
    }
    else if (strings[1].equals(this.keyType)) {
      this.key = null;
      this.icsfToken = ((byte[])this.icsfToken.clone());
      this.ckdsLabel = null;
    }
    else if (strings[7].equals(this.keyType)) {
      this.key = null;
      this.icsfToken = null;
      this.ckdsLabel = ((byte[])this.ckdsLabel.clone());
    }
    if (debug != null)
      debug.exit(8192L, className, strings[9]);
  }

  /**
   * The else-if chain wipes only the first non-null array, checking key, then token, then label.
   * Because at most one is ever set, this clears the array in use before dropping the reference.
   */
  @Override
  protected void finalize()
  {
    if (debug != null)
      debug.entry(16384L, className, strings[8]);
    if (this.key != null) {
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    }
    else if (null != this.icsfToken) {
      Arrays.fill(this.icsfToken, (byte)0);
      this.icsfToken = null;
    }
    else if (null != this.ckdsLabel) {
      Arrays.fill(this.ckdsLabel, (byte)0);
      this.ckdsLabel = null;
    }
    if (debug != null)
      debug.exit(16384L, className, strings[8]);
  }
  /**
   * Input of two or more characters comes back unchanged; only a one-character input has its
   * character XORed with 0x4B, and empty input is returned as is.
   */
  private static char[] decodeToChars(String encoded) {
    char[] chars = encoded.toCharArray();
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

    chars[0] = ((char)(chars[0] ^ 0x4B));
    return chars;
  }

  /**
   * XORs each character in place with a mask chosen by its index modulo 5, so index 7 gives 7 % 5
   * = 2 and mask 64, and then returns the interned String. The flag k switches between checking
   * whether the end has been reached and transforming the next character.
   */
  private static String decodeToString(char[] input) {
    if (input.length == 0) {
      return new String(input).intern();
    }
    int i = 0;
    char[] chars = input;
    int j = chars.length;

    int k = 1;
    if (j <= 1) {
      k = 0;
    }
    while (true)
    {
      if (k != 0)
      {
        char[] result = chars;
        int m = j;
        if (m <= i) {
          return new String(result).intern();
        }
        k = 0;
      }
      else {
        char[] target = chars;
        int n = i;

        while (true)
        {
          char c = target[n];
          int mask = i; switch (mask % 5) { case 0:
            mask = 57; break;
          case 1:
            mask = 12; break;
          case 2:
            mask = 64; break;
          case 3:
            mask = 11; break;
          default:
            mask = 75;
          }

          target[n] = ((char)(c ^ mask));

          i++;
          n = j;if (n != 0)
          {
            k = 1;
            break;
          }
          target = chars;
        }
      }
    }
  }
}
