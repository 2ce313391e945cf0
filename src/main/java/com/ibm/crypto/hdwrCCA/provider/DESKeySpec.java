package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * A DES key in one of the provider's formats: the 8 raw key bytes, or the
 * token or label of a key that stays on the coprocessor. DESKeyFactory
 * returns it from getKeySpec and takes it in generateSecret.
 */
public class DESKeySpec
  implements KeySpec
{

  public DESKeySpec(byte key[], String type)
    throws InvalidKeyException
  {
    if(key == null || key.length == 0)
      throw new InvalidKeyException("no key bytes");
    keyBytes = (byte[])key.clone();
    keyType = type;
  }

  public byte[] getKey()
  {
    return (byte[])keyBytes.clone();
  }

  public String getType()
  {
    return keyType;
  }

  public static boolean isParityAdjusted(byte key[], int offset)
    throws InvalidKeyException
  {
    return javax.crypto.spec.DESKeySpec.isParityAdjusted(key, offset);
  }

  private byte keyBytes[];
  private String keyType;
}
