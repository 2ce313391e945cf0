/*
 * Wraps another SymmetricCipher and runs it one block at a time. setDelegate must be called first:
 * it stores the delegate and its block size, and init, encrypt and decrypt forward to that
 * delegate without a null check. encrypt and decrypt walk the input in blockSize steps and call
 * the delegate once per block, writing each result at the matching output position. init passes
 * RC2 and RC5 specs through and reduces an IvParameterSpec to a key-only init, and getIV reports
 * no IV. Trace output goes to a shared static Debug instance when one is available.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class BlockwiseCipher extends SymmetricCipher {
  /**
   * Set only by setDelegate; every other method except getBlockSize dereferences it, so
   * setDelegate must run before init, encrypt or decrypt.
   */
  private SymmetricCipher delegate = null;
  /**
   * Cached from the delegate in setDelegate and used as the stride in encrypt and decrypt; stays
   * -1 until a delegate is set.
   */
  private int blockSize = -1;
  private static Debug debug = null;
  private static String className = null;
  private static final String[] strings = new String[] {
    decodeString(xorChars("")), 
    decodeString(xorChars("")), 
    decodeString(xorChars("")), 
    decodeString(xorChars("")), 
    decodeString(xorChars("")), 
    decodeString(xorChars("")), 
    decodeString(xorChars("")), 
    decodeString(xorChars(""))
     };

  void setDelegate(SymmetricCipher delegate)
    throws NoSuchAlgorithmException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[7], delegate);
    }
 
    // The assignment happens inside the test, so the delegate's size is read once; a null delegate
    // or a size of zero or less is rejected with NoSuchAlgorithmException.
    if ((delegate != null) && ((this.blockSize = delegate.getBlockSize()) > 0)) {
      this.delegate = delegate;
    }
    else {
      if (debug != null) {
        debug.text(16384L, className, strings[7], strings[6]);
      }
      throw new NoSuchAlgorithmException(strings[6]);
    }
    if (debug != null)
      debug.exit(16384L, className, strings[7]);
  }
 
  @Override
  int getBlockSize()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[3]);
    }
    // Without a delegate the size is reported as -1, matching the field's initial value.
    if (this.delegate == null) {
      if (debug != null) {
        debug.exit(16384L, className, strings[3], -1);
      }
 
      return -1;
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[3], this.delegate.getBlockSize());
    }
 
    return this.delegate.getBlockSize();
  }
 
  @Override
  void init(Key key)
    throws InvalidKeyException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[0], key);
    }
    this.delegate.init(key);
    if (debug != null)
      debug.exit(16384L, className, strings[0]);
  }
 
  @Override
  void init(Key key, AlgorithmParameterSpec spec)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[0], key, spec);
    }
    // Only RC5 and RC2 parameter specs reach the delegate; an IvParameterSpec is accepted but its
    // IV is dropped and the key alone is used, while null or any other spec type throws
    // InvalidParameterException.
    if ((spec != null) && ((spec instanceof RC5ParameterSpec)))
    {
      this.delegate.init(key, spec);
    } else if ((spec != null) && ((spec instanceof RC2ParameterSpec)))
    {
      this.delegate.init(key, spec);
    } else if ((spec != null) && ((spec instanceof IvParameterSpec)))
    {
      this.delegate.init(key);
    }
    else {
      if (debug != null) {
        debug.text(16384L, className, strings[0], strings[2]);
      }
      throw new InvalidParameterException(strings[2]);
    }
    if (debug != null)
      debug.exit(16384L, className, strings[0]);
  }
 
  @Override
  void encrypt(byte[] data, int offset, int dataLen, byte[] output, int outOff)
    throws IllegalBlockSizeException
  {
    // Exclusive end of the input range.
    int lastOff = offset + dataLen;
    if (debug != null) {
      debug.entry(16384L, className, strings[1], new Object[] { data, new Integer(offset), new Integer(dataLen), output, new Integer(outOff) });
    }
 
    // Each pass hands the delegate exactly one block and advances input and output by blockSize;
    // for blockSize 8, offset 0 and dataLen 16 the delegate is called at offsets 0 and 8, writing
    // at outOff and outOff+8, and a dataLen of 0 makes no calls.
    for (int curOff = offset; curOff < lastOff; curOff += this.blockSize) {
      this.delegate.encrypt(data, curOff, this.blockSize, output, outOff);
      outOff += this.blockSize;
    }
    if (debug != null)
      debug.exit(16384L, className, strings[1]);
  }
 
  @Override
  void decrypt(byte[] data, int offset, int dataLen, byte[] output, int outOff)
    throws IllegalBlockSizeException
  {
    int lastOff = offset + dataLen;
    if (debug != null) {
      debug.entry(16384L, className, strings[4], new Object[] { data, new Integer(offset), new Integer(dataLen), output, new Integer(outOff) });
    }
 
    // Mirrors encrypt, passing one blockSize slice per delegate call.
    for (int curOff = offset; curOff < lastOff; curOff += this.blockSize) {
      this.delegate.decrypt(data, curOff, this.blockSize, output, outOff);
      outOff += this.blockSize;
    }
    if (debug != null)
      debug.exit(16384L, className, strings[4]);
  }
 
  @Override
  byte[] getIV()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[5]);
      debug.exit(16384L, className, strings[5], null);
    }
    // No IV is ever held, consistent with init discarding any IvParameterSpec.
    return null;
  }
 
  static
  {
    // When getInstance yields null, every trace call in the class is skipped.
    debug = Debug.getInstance(decodeString(xorChars("")));
 
    className = decodeString(xorChars(""));
  }
  // Undoes the extra masking applied to single-character strings.
   private static char[] xorChars(String str) { char[] data = str.toCharArray();
 
    // A one-character string gets this extra XOR before decodeString, so it passes through two
    // masks.
    if (data.length == 1) {
      data[0] ^= 0x27;
    }
 
    return data; }
  // Undoes the position-dependent XOR masking of each character.
   private static String decodeString(char[] str) {
    for (int i = 0; i < str.length; i++) {
      // The mask is chosen by position and repeats every five characters.
      int step = (i % 5);
      str[i] = ((char)(str[i] ^ (step == 0 ? 71 : step == 1 ? 4 : step == 2 ? 71 : step == 3 ? 64 : 39)));
    }
    // Interning makes equal decoded strings share one instance.
    return new String(str).intern();
  }
}
