/*
 * Implements a secret-key factory that turns key specs into provider DESedeKey objects and back
 * again. engineGenerateSecret accepts four spec classes: raw bytes, a key label, or this
 * provider's typed DESedeKeySpec. engineGetKeySpec checks the key's algorithm, the requested class
 * and the key format, then wraps the encoded bytes and format in a provider DESedeKeySpec.
 * engineTranslateKey returns provider keys unchanged and rebuilds other keys through
 * engineGetKeySpec and engineGenerateSecret. Messages and names come from a static table filled at
 * class load, and trace calls run only when the static debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class DESedeKeyFactory extends SecretKeyFactorySpi
{

  public DESedeKeyFactory()
  {
    if(debug != null)
      debug.entry(16384L, debugClassName, strings[16]);
    // Provider-wide initialization runs on every construction, between the entry and exit trace
    // calls.
    IBMJCECCA.initialize();
    if(debug != null)
      debug.exit(16384L, debugClassName, strings[16]);
  }

  @Override
  protected SecretKey engineGenerateSecret(KeySpec keyspec)
    throws InvalidKeySpecException
  {
    DESedeKey deseckey = null;
    if(debug != null)
      debug.entry(16384L, debugClassName, strings[11], keyspec);
    // A null spec or any class outside the four accepted ones is rejected here, before the try, so
    // it is never reported through the InvalidKeyException path.
    if(keyspec == null || !(keyspec instanceof DESedeKeySpec) && !(keyspec instanceof javax.crypto.spec.DESedeKeySpec) && !(keyspec instanceof SecretKeySpec) && !(keyspec instanceof KeyLabelKeySpec))
    {
      if(debug != null)
      {
        debug.text(16384L, debugClassName, strings[11], strings[7]);
        debug.exit(16384L, debugClassName, strings[11]);
      }
      throw new InvalidKeySpecException(strings[7]);
    }
    try
    {
      if(keyspec instanceof SecretKeySpec)
      {
        // The JDK DESedeKeySpec throws InvalidKeyException when fewer than 24 bytes are given and
        // keeps only the first 24, so a 32-byte SecretKeySpec yields a 24-byte key.
        byte encoded[] = ((SecretKeySpec)keyspec).getEncoded();
        javax.crypto.spec.DESedeKeySpec desedekeyspec = new javax.crypto.spec.DESedeKeySpec(encoded);
        deseckey = new DESedeKey(desedekeyspec.getKey());
      } else
      if(keyspec instanceof KeyLabelKeySpec)
      {
        byte labelBytes[] = ((KeyLabelKeySpec)keyspec).getLabelBytes();
        // A label key is typed with table entry 4, the same entry engineGetKeySpec accepts as a
        // key format.
        deseckey = new DESedeKey(strings[4], labelBytes);
      } else
      if(keyspec instanceof DESedeKeySpec)
      {
        DESedeKeySpec desedekeyspec = (DESedeKeySpec)keyspec;
        // The provider spec carries its own type, which is passed through instead of being
        // inferred from the byte length.
        deseckey = new DESedeKey(desedekeyspec.getType(), desedekeyspec.getKey());
      } else
      {
        // The guard above leaves only the JDK DESedeKeySpec for this branch.
        javax.crypto.spec.DESedeKeySpec desedekeyspec = (javax.crypto.spec.DESedeKeySpec)keyspec;
        deseckey = new DESedeKey(desedekeyspec.getKey());
      }
    }
    catch(InvalidKeyException invalidkeyexception)
    {
      if(debug != null)
        debug.exception(16384L, debugClassName, strings[11], invalidkeyexception);
      // Key construction failures are wrapped so that callers see only InvalidKeySpecException,
      // with the cause kept.
      throw new InvalidKeySpecException(invalidkeyexception);
    }
    if(debug != null)
      debug.exit(16384L, debugClassName, strings[11], deseckey);
    return deseckey;
  }

  @Override
  protected KeySpec engineGetKeySpec(SecretKey secretkey, Class keySpecClass)
    throws InvalidKeySpecException
  {
    if(debug != null)
      debug.entry(16384L, debugClassName, strings[1], secretkey, keySpecClass);
    try
    {
      // The algorithm name is compared with table entry 9 while ignoring case.
      if(secretkey == null || !(secretkey instanceof SecretKey) || !secretkey.getAlgorithm().equalsIgnoreCase(strings[9]))
      {
        if(debug != null)
          debug.text(16384L, debugClassName, strings[1], strings[3]);
        throw new InvalidKeySpecException(strings[3]);
      }
      Class supportedClass = Class.forName(strings[5]);
      String format = secretkey.getFormat();
      // The requested class must be the class named by entry 5 or a subtype of it, so asking for a
      // supertype is refused.
      if(keySpecClass == null || !supportedClass.isAssignableFrom(keySpecClass))
      {
        if(debug != null)
          debug.text(16384L, debugClassName, strings[1], strings[7]);
        throw new InvalidKeySpecException(strings[7]);
      }
      // Exactly three formats pass: entries 2, 10 and 4.
      if(!strings[2].equals(format) && !strings[10].equals(format) && !strings[4].equals(format))
      {
        if(debug != null)
          debug.text(16384L, debugClassName, strings[1], strings[6]);
        throw new InvalidKeySpecException(strings[6]);
      }
      if(debug != null)
        debug.exit(16384L, debugClassName, strings[1]);
      // The format becomes the spec's type, and that constructor throws InvalidKeyException for a
      // type it does not accept; the catch below then replaces that exception with the fixed
      // message in entry 0.
      return new DESedeKeySpec(secretkey.getEncoded(), format);
    }
    catch(InvalidKeyException invalidkeyexception)
    {
      if(debug != null)
        debug.exception(16384L, debugClassName, strings[1], invalidkeyexception);
      throw new InvalidKeySpecException(strings[0]);
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      if(debug != null)
        debug.exception(16384L, debugClassName, strings[1], classnotfoundexception);
      // This is reached when the class named by entry 5 cannot be loaded, and the loader's message
      // is appended to entry 8.
      throw new InvalidKeySpecException(strings[8] + classnotfoundexception.getMessage());
    }
  }

  @Override
  protected SecretKey engineTranslateKey(SecretKey secretkey)
    throws InvalidKeyException
  {
    if(debug != null)
      debug.entry(16384L, debugClassName, strings[15], secretkey);
    try
    {
      // Translation requires format entry 2, which is narrower than the three formats
      // engineGetKeySpec accepts.
      if(secretkey == null || !secretkey.getAlgorithm().equalsIgnoreCase(strings[9]) || !secretkey.getFormat().equalsIgnoreCase(strings[2]))
      {
        if(debug != null)
          debug.text(16384L, debugClassName, strings[15], strings[3]);
        throw new InvalidKeyException(strings[3]);
      }
      if(secretkey instanceof DESedeKey)
      {
        if(debug != null)
          debug.exit(16384L, debugClassName, strings[13], secretkey);
        // Provider keys are returned as the same object, with no copy.
        return secretkey;
      } else
      {
        secretkey = engineGenerateSecret((javax.crypto.spec.DESedeKeySpec)engineGetKeySpec(secretkey, javax.crypto.spec.DESedeKeySpec.class));
        if(debug != null)
          debug.exit(16384L, debugClassName, strings[14], secretkey);
        return secretkey;
      }
    }
    catch(InvalidKeySpecException invalidkeyspecexception)
    {
      if(debug != null)
        debug.exception(16384L, debugClassName, strings[15], invalidkeyspecexception);
      // The spec exception's message and cause are dropped in favour of the fixed message in entry
      // 12.
      throw new InvalidKeyException(strings[12]);
    }
  }

  /**
   * The debug instance stays null when no trace component is returned, which turns off every trace
   * call in this class.
   */
  private static Debug debug = null;
  private static String debugClassName = null;
  private static final String strings[];

  // Decodes the string table, then the debug component and class name
  static 
  {
    String encoded[] = {
      "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    String decoded[] = new String[encoded.length];
    for(int entry = 0; entry < encoded.length; entry++)
      decoded[entry] = decode(unmask(encoded[entry]));
    strings = decoded;
    debug = Debug.getInstance(decode(unmask("")));
    debugClassName = decode(unmask(""));
  }

  /**
   * Only a one-character array is changed, in place, by XOR with 0x19; longer arrays and empty
   * arrays are returned untouched.
   */
  private static char[] unmask(String s)
  {
    char chars[] = s.toCharArray();
    if(chars.length == 0)
      return chars;
    if(chars.length < 2)
      chars[0] ^= 0x19;
    return chars;
  }

  /**
   * Each character is XORed with one of five constants chosen by its index modulo 5; for example,
   * index 6 gives 6 % 5 = 1, so 0x0d is used. Interning the result makes equal table entries share
   * one String instance.
   */
  private static String decode(char chars[])
  {
    if(chars.length == 0)
      return (new String(chars)).intern();
    int index = 0;
    do
    {
      char c = chars[index];
      switch(index % 5)
      {
      case 0: // '\0'
        c = (char)(c ^ 0x12);
        break;

      case 1: // '\001'
        c = (char)(c ^ 0xd);
        break;

      case 2: // '\002'
        c = (char)(c ^ 0x5a);
        break;

      case 3: // '\003'
        c = (char)(c ^ 0x56);
        break;

      default:
        c = (char)(c ^ 0x19);
        break;
      }
      chars[index] = c;
      index++;
    } while(index < chars.length);
    return (new String(chars)).intern();
  }
}
