/*
 * Generates DSA domain parameters p, q and g for the JCA AlgorithmParameterGenerator service, or
 * wraps DSA parameters the caller supplies. Callers first use one of the two engineInit overloads,
 * which store the random source and either wrap a spec into the shared params field or clear
 * params and record a key size. engineGenerateParameters returns params, first building it with
 * generateDsaParams when it is null. Generation hashes a random seed into a prime q with bits 0
 * and 159 set, searches for a prime p with q dividing p - 1, derives g with computeGenerator and
 * stores all three through initFromValues and initParams. Algorithm, provider and trace names come
 * from a string table that the static initialiser builds through fromXorChars.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Holds per-instance state that engineInit writes and engineGenerateParameters reads; keySize
 * stays 1024 until the int overload of engineInit replaces it.
 */
public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{

  // params for generation
  //
  private int keySize = 1024;
  /**
   * Supplies the seed bytes and the base h for the generator; only the engineInit overloads set
   * it, and generation dereferences it.
   */
  private SecureRandom random;
  /**
   * Cached result: when non-null, engineGenerateParameters returns it without generating, and
   * engineInit(int, SecureRandom) clears it.
   */
  private AlgorithmParameters params;

  // Fixed values, parsed as hexadecimal at class initialization
  //
  static final BigInteger fixedValueD;
  static final BigInteger fixedValueE;
  static final BigInteger fixedValueF;
  static final BigInteger fixedValueG;
  static final BigInteger fixedValueH;
  static final BigInteger fixedValueI;
  static final BigInteger fixedValueJ;
  static final BigInteger fixedValueK;
  static final BigInteger fixedValueL;

  // debugging support
  //
  private static Debug debug;
  private static String className;

  // constants for parameter generation
  //
  private static final BigInteger two;
  /**
   * Bit qBits - 1 is forced on in q, and 2^qBits bounds the seed arithmetic.
   */
  private static final int qBits = 160;
  private static final BigInteger qModulus;
  /**
   * With a certainty of 80, isProbablePrime lets a composite pass with probability at most 2^-80.
   */
  private static final int primeCertainty = 80;

  // Strings decoded at class initialization
  //
  private static final String[] encodedStrings;

  /**
   * The string table is filled first because debug, className and the hex values below all read
   * from it; two and qModulus come last because qModulus needs two.
   */
  static
  {
    String[] strings = new String[22];
    strings[0] = fromXorChars(toXorChars(""));
    strings[1] = fromXorChars(toXorChars(""));
    strings[2] = fromXorChars(toXorChars(""));
    strings[3] = fromXorChars(toXorChars(""));
    strings[4] = fromXorChars(toXorChars(""));
    strings[5] = fromXorChars(toXorChars(""));
    strings[6] = fromXorChars(toXorChars(""));
    strings[7] = fromXorChars(toXorChars(""));
    strings[8] = fromXorChars(toXorChars(""));
    strings[9] = fromXorChars(toXorChars(""));
    strings[10] = fromXorChars(toXorChars(""));
    strings[11] = fromXorChars(toXorChars(""));
    strings[12] = fromXorChars(toXorChars(""));
    strings[13] = fromXorChars(toXorChars(""));
    strings[14] = fromXorChars(toXorChars(""));
    strings[15] = fromXorChars(toXorChars(""));
    strings[16] = fromXorChars(toXorChars(""));
    strings[17] = fromXorChars(toXorChars(""));
    strings[18] = fromXorChars(toXorChars(""));
    strings[19] = fromXorChars(toXorChars(""));
    strings[20] = fromXorChars(toXorChars(""));
    strings[21] = fromXorChars(toXorChars(""));
    encodedStrings = strings;

    debug = Debug.getInstance(fromXorChars(toXorChars("")));
    className = fromXorChars(toXorChars(""));

    // Each value is parsed from one table entry as base-16 digits.
    fixedValueD = new BigInteger(encodedStrings[20],
        16);
    fixedValueE = new BigInteger(
        encodedStrings[17], 16);
    fixedValueF = new BigInteger(
        encodedStrings[14], 16);
    fixedValueG = new BigInteger(
        encodedStrings[21], 16);
    fixedValueH = new BigInteger(
        encodedStrings[18], 16);
    fixedValueI = new BigInteger(
        encodedStrings[15], 16);
    fixedValueJ = new BigInteger(
        encodedStrings[13], 16);
    fixedValueK = new BigInteger(
        encodedStrings[19], 16);
    fixedValueL = new BigInteger(
        encodedStrings[16], 16);
    two   = BigInteger.valueOf(2);
    qModulus = two.pow(qBits);
  }

  public DSAParameterGenerator()
  {
    // Trace calls are skipped when no Debug instance was obtained; the public engine methods trace
    // at level 16384 and the private helpers at 8192.
    if (debug != null) {
      debug.entry(16384L, className,
          encodedStrings[5]);
    }

    if (debug != null) {
      debug.exit(16384L, className,
          encodedStrings[5]);
    }
  }

  @Override
  protected AlgorithmParameters engineGenerateParameters()
  {
    if (debug != null) {
      debug.entry(16384L, className,
          encodedStrings[6]);
    }

    AlgorithmParameters algParams = null;

    // A params object from a spec or an earlier generation is returned again, so repeated calls
    // give the same parameters until engineInit runs again.
    if (params != null) {
      algParams = params;
    }
    else {
      // generateDsaParams stores its result in params through initFromValues, so the read on the
      // next line sees it.
      generateDsaParams();
      algParams = params;
    }

    if (debug != null) {
      debug.exit(16384L, className,
          encodedStrings[6],
          algParams);
    }
    return algParams;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec genParamSpec,
      SecureRandom random) throws InvalidAlgorithmParameterException
  {
    if (debug != null) {
      Object[] args   =
      { genParamSpec, random };
      debug.entry(16384L, className,
          encodedStrings[1],
          args);
    }
    // Only the random source and params change here; keySize keeps its previous value.
    this.random = random;
    initParams(genParamSpec);
    if (debug != null) {
      debug.exit(16384L, className,
          encodedStrings[1]);
    }
  }

  private void initParams(AlgorithmParameterSpec genParamSpec)
      throws InvalidAlgorithmParameterException
  {
    if (debug != null) {
      debug.entry(8192L, className,
          encodedStrings[2],
          genParamSpec);
    }

    // Wrap the spec in an AlgorithmParameters object
    //
    AlgorithmParameters genParams;
    try {
      // If this lookup fails, params becomes null and the method returns without an error, so a
      // later engineGenerateParameters generates fresh values.
      genParams = AlgorithmParameters.getInstance(encodedStrings[3]);
    }
    catch (NoSuchAlgorithmException e) {
      params = null;
      if (debug != null) {
        debug.exit(8192L, className,
            encodedStrings[2]);
      }
      return;
    }
    try {
      genParams.init(genParamSpec);
    }
    catch (InvalidParameterSpecException e) {
      if (debug != null) {
        debug.exception(8192L, className,
            encodedStrings[2], e);
      }
      // The InvalidParameterSpecException is not attached as a cause, so callers get no message.
      throw new InvalidAlgorithmParameterException();
    }
    params = genParams;
    if (debug != null) {
      debug.exit(8192L, className,
          encodedStrings[2]);
    }
  }

  @Override
  protected void engineInit(int keySize, SecureRandom random)
  {
    if (debug != null) {
      debug.entry(16384L, className,
          encodedStrings[1]);
    }

    this.keySize = keySize;
    this.random = random;
    // Clearing params makes the next engineGenerateParameters generate parameters for the new key
    // size.
    this.params = null;

    if (debug != null) {
      debug.exit(16384L, className,
          encodedStrings[1]);
    }
  }

  private BigInteger computeGenerator(BigInteger p, BigInteger q)
  {

    if (debug != null) {
      Object[] args   =
      { p, q };
      debug.entry(8192L, className,
          encodedStrings[4],
          args);
    }

    // p - 1 / q
    //
    BigInteger p_1 = p.subtract(BigInteger.ONE);
    // Raising h to (p - 1) / q maps it into the subgroup of order q. Example: p = 23 and q = 11
    // give expo = 2.
    BigInteger expo = p_1.divide(q);

    // Generate a random value h with 1 < h < p and compute
    // g = h^((p - 1) / q) mod p. If g equals 1 then do this process
    // again. Else we are done and g is a valid generator.
    //
    BigInteger h;
    BigInteger g;
    boolean invalidGenerator = true;
    do {

      do {
        // h is drawn with as many bits as p and redrawn until 1 < h < p.
        int hBits = p.bitLength();
        h = new BigInteger(hBits, random);
      } while (!((h.compareTo(p) < 0)
          && (h.compareTo(BigInteger.ONE) > 0)));

      // With p = 23 and expo = 2, h = 5 gives 25 mod 23 = 2, which is kept; h = 22 gives 484 mod
      // 23 = 1, which forces a new draw.
      g = h.modPow(expo, p);
      // The flag is true when g differs from 1, so the outer loop repeats only when g is 1.
      invalidGenerator = g.compareTo(BigInteger.ONE) != 0;

    } while (!invalidGenerator);
    if (debug != null) {
      debug.exit(8192L, className,
          encodedStrings[4],
          g);
    }
    return g;
  }

  private void initFromValues(BigInteger p, BigInteger q, BigInteger g)
  {
    if (debug != null) {
      Object[] args   =
      { p, q, g };
      debug.entry(8192L, className,
          encodedStrings[0],
          args);
    }

    try {
      // The DSAParameterSpec is wrapped through initParams, so a lookup failure there leaves
      // params null.
      DSAParameterSpec dsaGenParams = new DSAParameterSpec(p, q, g);
      initParams(dsaGenParams);
    }
    catch (InvalidAlgorithmParameterException e) {
      if (debug != null) {
        debug.exception(8192L, className,
            encodedStrings[0], e);
      }
      // A checked exception becomes unchecked here because the calling engine method cannot throw
      // it.
      throw new RuntimeException(
          e.toString());
    }
    if (debug != null) {
      debug.exit(8192L, className,
          encodedStrings[0]);
    }
  }

  private byte[] xorBytes(byte[] a, byte b[])
  {
    // The result takes its length from a; b must be at least as long. Both callers pass two
    // digests from the same algorithm.
    byte[] c = new byte[a.length];
    if (debug != null) {
      Object[] args   =
      { a, b };
      debug.entry(8192L, className,
          encodedStrings[7],
          args);
    }

    for (int i = 0; i < c.length; i++) {
      c[i] = (byte) (a[i] ^ b[i]);
    }
    if (debug != null) {
      debug.exit(8192L, className,
          encodedStrings[7],
          c);
    }
    return c;
  }

  private void generateDsaParams()
  {
    if (debug != null) {
      debug.entry(8192L, className,
          encodedStrings[8]);
    }

    // The random source given to engineInit is used by this method and
    // must be set before calling it
    //
    int outlen = 160;
    // For keySize 1024: n = 1023 / 160 = 6 and b = 1023 - 960 = 63, so p is assembled from six
    // full 160-bit blocks and a 63-bit top block.
    int n = (keySize - 1) / outlen;
    int b = (keySize - 1) - (n * outlen);
    // p starts as 2^(keySize-1). It is added to w to force the top bit on, and candidates below it
    // are rejected.
    BigInteger p = two.pow(keySize - 1);
    BigInteger lowerP = two.pow(b);
    BigInteger q;
    BigInteger k;

    while (true) {

      // search for a prime q - this loop exits once q is probably prime
      //
      byte[] seed;
      BigInteger s;
      MessageDigest hashAlgorithm = null;
      int seedLength = 20;
      do {
        seed = new byte[seedLength];
        // Each pass draws a new 20-byte seed, so a composite q never repeats the same seed.
        random.nextBytes(seed);
        s = new BigInteger(1, seed);

        // u = Hash(s) xor Hash((s+1) mod 2^qLen)
        //
        try {
          // Use the first provider found of encodedStrings[10] and
          // encodedStrings[12], else encodedStrings[11]
          //
          if (Security.getProvider(encodedStrings[10])
              == null) {
            if (Security.getProvider(encodedStrings[12])
                == null) {
              // This branch runs when neither of the first two providers is registered; a missing
              // provider raises NoSuchProviderException, which is rethrown unchecked below.
              hashAlgorithm =
                  MessageDigest.getInstance(
                      encodedStrings[9],
                      encodedStrings[11]);
            }
            else {
              hashAlgorithm =
                  MessageDigest.getInstance(
                      encodedStrings[9],
                      encodedStrings[12]);
            }
          }
          else {
            hashAlgorithm = MessageDigest.getInstance(
                encodedStrings[9],
                encodedStrings[10]);
          }
        }
        catch (NoSuchAlgorithmException e) {
          if (debug != null) {
            debug.exception(8192L, className,
                encodedStrings[8], e);
          }
          throw new RuntimeException(
              e.getMessage());
        }
        catch (NoSuchProviderException e) {
          if (debug != null) {
            debug.exception(8192L, className,
                encodedStrings[8], e);
          }
          throw new RuntimeException(
              e.getMessage());
        }

        // The raw seed bytes are hashed, so leading zero bytes of the seed count toward the
        // digest.
        hashAlgorithm.update(seed, 0, seed.length);
        byte[] h2 = hashAlgorithm.digest();

        // compute (s+1)mod(2^qLen)
        //
        BigInteger t = s.add(BigInteger.ONE).mod(qModulus);
        hashAlgorithm.reset();
        // toByteArray gives minimal two's-complement bytes, so t can hash as fewer than 20 bytes,
        // or as 21 bytes when its top bit is set.
        byte[] h3 = t.toByteArray();
        hashAlgorithm.update(h3, 0, h3.length);
        byte[] h4 = hashAlgorithm.digest();
        byte[] h5 = xorBytes(h2, h4);

        // q is h5 with its lowest and highest (qBits) bits set
        //
        BigInteger h5BigInt = new BigInteger(1, h5);
        // Setting bit 0 makes q odd, and bit 159 gives q at least 160 bits.
        q = h5BigInt.setBit(0).setBit(qBits - 1);

        if (q.isProbablePrime(primeCertainty)) {
          // k keeps the seed value that produced this q, and the search for p derives its hash
          // inputs from it.
          k = s;
          break;
        }

      }
      while (true); // prime?

      int counter = 0;
      BigInteger offset = two;
      BigInteger j;
      BigInteger c;

      for (;;) {

        BigInteger[] ar;
        ar = new BigInteger[n + 1];
        j = k.add(offset);

        // V_i = Hash((s + offset + i) mod 2^qLen)
        //
        for (int i = 0; i <= n; i++) {
          ar[i] = j.add(BigInteger.valueOf(i));
          ar[i] = ar[i].mod(qModulus);
          // digest(byte[]) finishes and resets the hash, so each V_i is independent of the
          // previous one.
          ar[i] = new BigInteger(1, hashAlgorithm.digest(ar[i].toByteArray()));
        }

        BigInteger w = ar[0];
        for (int i = 1; i < n; i++) {
          w = w.add(ar[i].shiftLeft(outlen * i));
        }
        // Only the low b bits of the last block are kept, so w stays below 2^(keySize-1) and
        // adding p sets exactly the top bit.
        w = w.add(ar[n].mod(lowerP).shiftLeft(outlen * n));

        BigInteger x = w.add(p);

        //
        // c = x - (x mod 2q - 1)
        //
        c = two.multiply(q);
        c = x.mod(c);
        c = c.subtract(BigInteger.ONE);
        // Subtracting (x mod 2q) - 1 makes c congruent to 1 mod 2q, so q divides c - 1. Example: x
        // = 100 and q = 7 give 100 mod 14 = 2 and c = 99 = 7·14 + 1.
        c = x.subtract(c);

        // The subtraction can drop c below 2^(keySize-1); such candidates are skipped without a
        // primality test.
        if (c.compareTo(p) >= 0)
          if (c.isProbablePrime(primeCertainty)) {
            break;
          }

        // no prime yet, so adjust offset

        counter = counter + 1;
        // Each miss sets offset to 2·offset + n + 1. With n = 6 the offsets run 2, 11, 29.
        offset = offset.add(offset);
        offset = offset.add(BigInteger.valueOf(n));
        offset = offset.add(BigInteger.ONE);

        // After 4096 failed candidates, this q is dropped and the outer loop draws a new seed.
        if (counter == (1024 * 4)) { // give up on this q
          break;
        }
      }

      if (counter == (1024 * 4)) { // no prime p found, look for a new q
        continue;
      }

      // a prime p was found for this q
      //
      p = c;
      break;
    }

    BigInteger g = computeGenerator(p, q);

    initFromValues(p, q, g);

    if (debug != null) {
      debug.exit(8192L, className,
          encodedStrings[8]);
    }
  }

private static char[] toXorChars(String s) {
  // A string of length 0 or of length two or more comes back unchanged; only a single character is
  // masked.
  char[] sArray = s.toCharArray();
  if (sArray.length == 0) {
    return sArray;
  }
  if (sArray.length >= 2) {
    return sArray;
  }
  while (sArray.length == 0) {
    // not reached: an empty string has returned above
  }
  // a single character is also masked here
  sArray[0] ^= (char) 5;
  return sArray;
 }

private static String fromXorChars(char[] sArray) {
  // An empty array yields the interned empty string without entering the loop.
  if (sArray.length == 0) {
    String s = new String(sArray);
    return s.intern();
  }
  int i = 0;
  do {
    int key;
    // The mask cycles through five values by position; for example, position 7 gives 7 % 5 = 2 and
    // key 76.
    switch (i % 5) {
      case 0 :
        key = 9;
        break;
      case 1 :
        key = 31;
        break;
      case 2 :
        key = 76;
        break;
      case 3 :
        key = 20;
        break;
      default :
        key = 5;
        break;
    }
    sArray[i] = (char) (sArray[i] ^ key);
    i = i + 1;
  } while (i < sArray.length);
  // Interning returns the shared String for equal contents, so repeated decodes of the same text
  // give one instance.
  String s = new String(sArray);
  return s.intern();
 }

}
