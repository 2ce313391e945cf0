/*
 * A CipherSpi that forwards each engine call to a single DESCipher created in the constructor from
 * two strings set at class load. The block size is the only answer it gives itself, a fixed 8
 * bytes. Everything else goes to the delegate: mode, padding, init, update, final, key size and
 * key wrapping. Because all state lives in that delegate, the usual cipher order applies through
 * it, with init before update or final.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This cipher delegates all calls to the internal DES implementation.
 */
public final class DCNP extends CipherSpi
{

    /**
     * The two entries are the constructor arguments for the delegate DESCipher.
     */
    private static final String[] messages = new String[2];
    static {
      messages[0] = unmask("");
      messages[1] = unmask("");
    }

    /**
     * Reverses the rolling XOR applied to an embedded string.
     */
    private static String unmask(String s)
    {
      // This version takes the String directly, with no separate masking step before the XOR loop.
      char[] chars = s.toCharArray();
      if (chars.length == 0)
      {
        return new String(chars).intern();
      }
      int length = chars.length;
      int i = 0;
      do
      {
        int key;
        // The XOR value cycles with position modulo 5 through 88, 81, 71, 82 and 63, so position 5
        // reuses 88.
        switch (i % 5)
        {
        case 0:
          key = 88;
          break;
        case 1:
          key = 81;
          break;
        case 2:
          key = 71;
          break;
        case 3:
          key = 82;
          break;
        default:
          key = 63;
          break;
        }
        chars[i] = (char) (chars[i] ^ key);
        i++;
      } while (i < length);
      // Interned so that equal results share one String instance.
      return new String(chars).intern();
    }
    
    /**
     * The only state this cipher holds; every engine call other than engineGetBlockSize reads or
     * changes it.
     */
    private DESCipher cipher;
    
    /**
     * Creates the underlying DES cipher.
     */
    public DCNP() 
    {    
        try {
          // The delegate is built from the two strings prepared in the static block.
          cipher = new DESCipher(messages[0], messages[1]);
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException 
    {
      cipher.engineSetMode(mode);
    }

  
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException 
    {
      cipher.engineSetPadding(padding);
    }

  
    @Override
    protected int engineGetBlockSize() 
    {
      // The block size is answered locally as 8 bytes, the DES block size, without asking the
      // delegate.
      return 8;
    }

  
    @Override
    protected int engineGetOutputSize(int inputLen) 
    {
      // The output size comes from the delegate, so it reflects any input the delegate has already
      // buffered.
      return cipher.engineGetOutputSize(inputLen);
    }

    
    @Override
    protected byte[] engineGetIV() 
    {
      return cipher.engineGetIV();
    }

  
    @Override
    protected AlgorithmParameters engineGetParameters() 
    {
      return cipher.engineGetParameters();
    }

    
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) 
        throws InvalidKeyException 
        {
            // The key and random source are passed through unchanged, so key checks happen in the
            // delegate.
            cipher.engineInit(opmode, key, random);
        }

  
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) 
        throws InvalidKeyException, InvalidAlgorithmParameterException 
        {
            cipher.engineInit(opmode, key, params, random);
        }

  
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) 
        throws InvalidKeyException, InvalidAlgorithmParameterException 
        {
            cipher.engineInit(opmode, key, params, random);
        }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) 
    {
      // Input buffering and output come from the delegate's own state across updates.
      return cipher.engineUpdate(input, inputOffset, inputLen);
    }


    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) 
        throws ShortBufferException 
        {
          return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        }


    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) 
        throws IllegalBlockSizeException, BadPaddingException 
        {
            // The final block and any padding are handled by the delegate.
            return cipher.engineDoFinal(input, inputOffset, inputLen);
        }


    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException 
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

  
    @Override
    protected int engineGetKeySize(Key key) 
    {
        // The key size is measured by the delegate, not by this class.
        return cipher.engineGetKeySize(key);
    }

  
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException 
    {
        // Wrapping uses the delegate's own wrap, so it must have been initialized for that mode.
        return cipher.engineWrap(key);
    }

  
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) 
    throws InvalidKeyException, NoSuchAlgorithmException 
    {
        // The key type and algorithm reach the delegate unchanged, and it decides how to rebuild
        // the key.
        return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }
}
