/*
 * Holds a private copy of DESede key bytes tagged with a type that must be one of three table
 * entries. The default type, entry 1, used by the constructors that take no type, requires at
 * least 24 bytes from the offset and keeps exactly 24. Other types keep every byte from the offset
 * to the end. The static isParityAdjusted checks the parity of three consecutive 8-byte DES keys.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class DESedeKeySpec
  implements KeySpec
{

  public DESedeKeySpec(byte key[])
    throws InvalidKeyException
  {
    this(key, 0, strings[1]);
  }

  public DESedeKeySpec(byte key[], String type)
    throws InvalidKeyException
  {
    this(key, 0, type);
  }

  public DESedeKeySpec(byte key[], int offset)
    throws InvalidKeyException
  {
    this(key, offset, strings[1]);
  }

  /**
   * The checks run in this order: null array, empty array, type, then length for the default type.
   */
  public DESedeKeySpec(byte key[], int offset, String type)
    throws InvalidKeyException
  {
    if(key == null)
      throw new InvalidKeyException(strings[5]);
    if(key.length == 0)
      throw new InvalidKeyException(strings[2]);
    if(!strings[1].equals(type) && !strings[4].equals(type) && !strings[6].equals(type))
      throw new InvalidKeyException(strings[3]);
    keyType = type;
    if(strings[1].equals(keyType))
    {
      // For example, a 30-byte array at offset 4 leaves 26 bytes, which is at least 24, so bytes 4
      // to 27 are copied and the last 2 are dropped.
      if(key.length - offset < 24)
        throw new InvalidKeyException(strings[0]);
      keyBytes = new byte[24];
      System.arraycopy(key, offset, keyBytes, 0, keyBytes.length);
    } else
    {
      // For example, a 40-byte array at offset 8 gives a 32-byte key under a non-default type.
      keyBytes = new byte[key.length - offset];
      System.arraycopy(key, offset, keyBytes, 0, key.length - offset);
    }
  }

  public byte[] getKey()
  {
    // A clone is returned so that callers cannot change the stored key.
    return (byte[])keyBytes.clone();
  }

  public String getType()
  {
    return keyType;
  }

  public static boolean isParityAdjusted(byte key[], int offset)
    throws InvalidKeyException
  {
    if(key.length - offset < 24)
      throw new InvalidKeyException(strings[0]);
    // Returns true only when all three 8-byte blocks, at offset, offset + 8 and offset + 16, pass
    // the single-key parity check.
    if(!DESKeySpec.isParityAdjusted(key, offset) || !DESKeySpec.isParityAdjusted(key, offset + 8) || !DESKeySpec.isParityAdjusted(key, offset + 16))
      return false;
    else
      return true;
  }

  public static final int DES_EDE_KEY_LEN = 24;
  private byte keyBytes[];
  private String keyType;
  private static final String strings[];

  // Decodes the string table
  static 
  {
    // The table is filled with the same per-position XOR scheme as the factory's decode, but with
    // different constants.
    String encoded[] = {
      "", "", "", "", "", "", ""
    };
    String decoded[] = new String[encoded.length];
    for(int entry = 0; entry < encoded.length; entry++)
    {
      char chars[] = encoded[entry].toCharArray();
      if(chars.length == 0)
      {
        decoded[entry] = (new String(chars)).intern();
        continue;
      }
      int index = 0;
      do
      {
        char c = chars[index];
        switch(index % 5)
        {
        case 0: // '\0'
          c = (char)(c ^ 0x3c);
          break;

        case 1: // '\001'
          c = (char)(c ^ 0x1e);
          break;

        case 2: // '\002'
          c = (char)(c ^ 0x58);
          break;

        case 3: // '\003'
          c = (char)(c ^ 0x3e);
          break;

        default:
          c = (char)(c ^ 0x60);
          break;
        }
        chars[index] = c;
        index++;
      } while(index < chars.length);
      decoded[entry] = (new String(chars)).intern();
    }
    strings = decoded;
  }
}
