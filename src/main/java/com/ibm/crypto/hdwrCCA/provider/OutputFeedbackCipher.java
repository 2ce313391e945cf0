package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class OutputFeedbackCipher extends SymmetricCipher implements FeedbackCipher
{
    private static final String feedback;
    private byte[] iv = null;
    private byte[] keystream;
    private SymmetricCipher cipher;
    private byte[] register = null;
    private int blockSize = -1;
    private int feedbackSize = 8; 

    private static Debug debug;
    private static String debugTag;
    private static final String[] strings;

    static
    {
        feedback = decodeString(xorChars(""));
        strings = new String[] {
                                /*IV0*/        decodeString(xorChars("")),
                                /*IV1*/        decodeString(xorChars("")),
                                /*IV2*/        decodeString(xorChars("")),
                                /*IV3*/        decodeString(xorChars("")),
                                /*IV4*/        decodeString(xorChars("")),
                                /*IV5*/        decodeString(xorChars("")),
                                /*IV6*/        decodeString(xorChars("")),
                                /*IV7*/        decodeString(xorChars("")),
                                /*IV8*/        decodeString(xorChars("")),
                                /*IV9*/        decodeString(xorChars("")),
                                /*IV10*/       decodeString(xorChars("")),
                                /*IV11*/       decodeString(xorChars("")),
                                /*IV12*/       decodeString(xorChars("")),
                                /*IV13*/       decodeString(xorChars("")),
                                /*IV14*/       decodeString(xorChars("")),
                               };
        debug = Debug.getInstance(decodeString(xorChars("")));
        debugTag = decodeString(xorChars(""));
    }



/**
 * OutputFeedbackCipher can be used to encrypt or decrypt a stream using  
 * the output of a symmetric block cipher fed back into the encryption. 
 *
 * In this implementation, the OutputFeedbackCipher is initialized  
 * with an IV using the init() method.
 * <p/>
 */
public
OutputFeedbackCipher()
{
    if (debug != null) {
       debug.entry(16384L, debugTag, strings[2]);
       debug.exit(16384L, debugTag, strings[2]);
    }
}



/**
 * OutputFeedbackCipher can be used to encrypt or decrypt a stream using 
 * the output of a symmetric block cipher fed back into the encryption.  
 *
 * This constructor allows the caller to specify the size of the feedback.
 * An IV must still be supplied on the call to the init() method. 
 * <p/>

 * @param feedbackSize byte count of feedback generated from keystream 

 * @see    FeedbackCipher
 */
public
OutputFeedbackCipher(int feedbackSize)
{
    if (debug != null) {
       debug.entry(16384L, debugTag, strings[2], new Integer(feedbackSize));
       debug.exit(16384L, debugTag, strings[2]);
    }

    this.feedbackSize = feedbackSize;

} /* OutputFeedbackCipher constructor */



/**
 * returns the feedback mode.
 * @return the feedback mode
 */
@Override
public String
getFeedback()
{
    if (debug != null) {
       debug.entry(16384L, debugTag, strings[14]);
       debug.exit(16384L, debugTag, strings[14], feedback);
    }

    return feedback;

} /* getFeedback */
 


/**
 * Sets the underlying cipher used for a given feedback mode.
 * <p/>

 * @param  cipher
 *         the symmetric cipher to use for feedback  
 */
void
setCipher(SymmetricCipher cipher)
          throws NoSuchAlgorithmException
{
    if (debug != null) {
       debug.entry(16384L, debugTag, strings[6], cipher);
    }

    /* This must be the first method called,  */
    /* cipher is not valid otherwise.         */

    if ((cipher == null) || ((blockSize = cipher.getBlockSize()) <= 0)) {
        if (debug != null) {
            debug.text(16384L, debugTag, strings[6], strings[5]);
        }
        throw new NoSuchAlgorithmException(strings[5]);
    }


    /* The underlying cipher is valid.        */

    this.cipher = cipher;
    keystream = new byte[blockSize];
    register = new byte[blockSize];
    
    if (feedbackSize > blockSize) {
       feedbackSize = blockSize; 
    }

    if (debug != null) {
       debug.exit(16384L, debugTag, strings[6]);
    }

} /* setCipher */



/**
 * returns the IV (initialization vector) used in initializing this cipher.
 *
 * @return the IV for this cipher, or null if none specified/used
 */
@Override
public byte[]
getIV()
{
    if (debug != null) {
       debug.entry(16384L, debugTag, strings[0]);
       debug.exit(16384L, debugTag, strings[0], iv);
    }
    return iv;

} /* getIV */



/**
 * returns the current size of the block for this cipher.
 *
 * @return the block size of the cipher
 */
@Override
public int
getBlockSize ()
{
    if (debug != null) {
       debug.entry(16384L, debugTag, strings[13]);
       debug.exit(16384L, debugTag, strings[13], blockSize);
    }
    return blockSize;

} /* getBlockSize */



/**
 * returns the stream unit size. 
 * The stream unit size allows the processing of a stream of data to be 
 * done in units of a predetermined number of bits.
 *
 * @return the stream unit size
 */
public int
getStreamUnitSize()
{
    if (debug != null) {
       debug.entry(16384L, debugTag, strings[7]);
       debug.exit(16384L, debugTag, strings[7], feedbackSize*8);
    }

    return feedbackSize*8;

} /* getStreamUnitSize */



/**
 * Initializes the underlying cipher with the specified key.
 *
 * @param  key
 *         the key for initializing the cipher
 */
@Override
void
init(Key key)
          throws InvalidKeyException 
{
    if (debug != null) {
       debug.entry(16384L, debugTag, strings[4], key);
    }

    /* Initialize the cipher with the specified key  */ 
    cipher.init(key);

    /* First try the named SecureRandom algorithm; if it is not */
    /* available, fall back to the default SecureRandom.        */
    
    SecureRandom secureRandom = null;  

    try {
       secureRandom = SecureRandom.getInstance(strings[3]);
    } catch (NoSuchAlgorithmException e) {
       if (debug != null) {
          debug.exception(16384L, debugTag, strings[4], e);
       }
       secureRandom = null;  
    }    


    if (secureRandom == null) {
         secureRandom = new SecureRandom();
    }

    byte[] seedByteArray = new byte[blockSize];
    secureRandom.nextBytes(seedByteArray);
    iv = seedByteArray;
    System.arraycopy(seedByteArray, 0, register, 0, blockSize); 

    if (debug != null) {
       debug.exit(16384L, debugTag, strings[4]);
    }

} /* init */



/**
 * Initializes the underlying cipher with the specified key and parameters. 
 *
 * @param  key
 *         the key for initializing the cipher
 *
 * @param  params
 *         the algorithm-specific parameters.
 */
@Override
void
init(Key key, AlgorithmParameterSpec params)
               throws InvalidKeyException, InvalidAlgorithmParameterException
{
   if (debug != null) {
       debug.entry(16384L, debugTag, strings[4], key, params);
   }

   if ((params != null) && (params instanceof IvParameterSpec)) 
   {
      /* Use the specified IV and initialize the underlying    */
      /* cipher.                                               */

      iv = ((IvParameterSpec)params).getIV(); 

      /* Verify that an IV was actually specified, and that it */
      /* is 8 or 16 bytes.                                     */

      if ((iv == null) || (iv.length != 8 && iv.length != 16)) {
        if (debug != null) {
            debug.text(16384L, debugTag, strings[4], strings[12]);
        }
        throw new InvalidAlgorithmParameterException(strings[12]);
      }

      /* Initialize our register to the user-specified IV.  */

      System.arraycopy(iv, 0, register, 0, register.length); 


      /* Use the specified key to init the underlying cipher */ 

      cipher.init(key);

   } 
   else 
   {
     if ((params != null) && (params instanceof RC5ParameterSpec)) 
     { 
      /* Use the specified IV and initialize the */
      /* underlying cipher.                      */

      iv = ((RC5ParameterSpec)params).getIV(); 
      if ((iv == null) || (iv.length != 8)) 
      {
         if (debug != null) {
            debug.text(16384L, debugTag, strings[4], strings[10]);
         }
         throw new InvalidAlgorithmParameterException(strings[10]);
      } 
      System.arraycopy(iv, 0, register, 0, blockSize); 

      cipher.init(key, params);

     }  
     else 
     { 
     if ((params != null) && (params instanceof RC2ParameterSpec)) 
     { 
      /* Use the specified IV and initialize the */
      /* underlying cipher.                      */

      iv = ((RC2ParameterSpec)params).getIV(); 
      if ((iv == null) || (iv.length != 8)) 
      {
         if (debug != null) {
            debug.text(16384L, debugTag, strings[4], strings[10]);
         }
         throw new InvalidAlgorithmParameterException(strings[10]);
      } 
      System.arraycopy(iv, 0, register, 0, blockSize); 

      cipher.init(key, params);

     }  
     else {
         if (debug != null) {
            debug.text(16384L, debugTag, strings[4], strings[11]);
         }
         throw new InvalidAlgorithmParameterException(strings[11]);
     }
     }
   }

    if (debug != null) {
       debug.exit(16384L, debugTag, strings[4]);
    }

}   /* void init */


/**
 * Restores cipher/register to initialized state.
 * In Output Feedback Mode, reset() is called to reinitialize the shift 
 * register to the IV.
 */
@Override
public void
reset()
{ 
   if (debug != null) {
       debug.entry(16384L, debugTag, strings[9]);
   }

   System.arraycopy(iv, 0, register, 0, register.length); 

   if (debug != null) {
       debug.exit(16384L, debugTag, strings[9]);
   }

}  /* reset */



/**
 * encrypts data in Output Feedback Mode.
 * The update and doFinal methods can use this internal interface to
 * encrypt input in this mode. 
 *
 * @param  in
 *         the input buffer.
 * @param  inOff
 *         the input buffer offset.
 * @param  inLen
 *         the input buffer length.
 * @param  out
 *         the output buffer.
 * @param  outOff
 *         the output buffer offset.
 */
@Override
void
encrypt(byte in[], int inOff, int inLen, byte out[], int outOff) throws IllegalBlockSizeException
{

    int rehashSize = blockSize-feedbackSize;
    int totalInLen = inOff+inLen;
    int feedbackBlocks = inLen/feedbackSize;
    int leftOverBits = inLen%feedbackSize;

    if (debug != null) {
       debug.entry(16384L, debugTag, strings[8], 
                   new Object[] {in, new Integer(inOff), new Integer (inLen), 
                   out, new Integer(outOff)});
    }

    if (rehashSize == 0) {

       // Case of FeedbackSize = BlockSize

       while (feedbackBlocks > 0) {
          cipher.encrypt(register, 0, blockSize, keystream, 0);
          for (int j=0; j<feedbackSize; j++) {
             out[j+outOff] = (byte) (keystream[j] ^ in[j+inOff]);
          }
          System.arraycopy(keystream, 0, register, 0, feedbackSize);
          inOff += feedbackSize;
          outOff += feedbackSize;
          feedbackBlocks--;
       }

       if (leftOverBits > 0) {
          cipher.encrypt(register, 0, blockSize, keystream, 0);
          for (int j=0; j<leftOverBits; j++) {
             out[j+outOff] = (byte) (keystream[j] ^ in[j+inOff]);
          }
          System.arraycopy(keystream, 0, register, 0, feedbackSize);
       }

   } else {


       // Case of FeedbackSize < BlockSize

       while (feedbackBlocks > 0) 
       {
          cipher.encrypt(register, 0, blockSize, keystream, 0);
          for (int j=0; j<feedbackSize; j++) {
             out[j+outOff] = (byte) (keystream[j] ^ in[j+inOff]);
          }
          System.arraycopy(register, feedbackSize, register, 0, rehashSize);
          System.arraycopy(keystream, 0, register, rehashSize, feedbackSize);
          inOff += feedbackSize;
          outOff += feedbackSize;
          feedbackBlocks--;
       }

       if (leftOverBits > 0) 
       {
          cipher.encrypt(register, 0, blockSize, keystream, 0);
          for (int j=0; j<leftOverBits; j++) {
             out[j+outOff] = (byte) (keystream[j] ^ in[j+inOff]);
          }
          System.arraycopy(register, feedbackSize, register, 0, rehashSize);
          System.arraycopy(keystream, 0, register, rehashSize, feedbackSize);
       }
    }


    if (debug != null) {
       debug.exit(16384L, debugTag, strings[8]);
    }

} /* encrypt */



/**
 * decrypts data in Output Feedback Mode.
 * The update and doFinal methods can use this internal interface to
 * decrypt input in this mode. 
 *
 * @param  in
 *         the input buffer.
 * @param  inOff
 *         the input buffer offset.
 * @param  inLen
 *         the input buffer length.
 * @param  out
 *         the output buffer.
 * @param  outOff
 *         the output buffer offset.
 */
@Override
void
decrypt(byte in[], int inOff, int inLen, byte out[], int outOff) throws IllegalBlockSizeException
{
    int rehashSize = blockSize-feedbackSize;
    int totalInLen = inOff+inLen;
    int feedbackBlocks = inLen/feedbackSize;
    int leftOverBits = inLen%feedbackSize;

    if (debug != null) {
       debug.entry(16384L, debugTag, strings[1], 
                   new Object[] {in, new Integer(inOff), new Integer (inLen), 
                   out, new Integer(outOff)});
    }

    if (rehashSize == 0) {

       // Case of FeedbackSize = BlockSize  

       while (feedbackBlocks > 0) {
          cipher.encrypt(register, 0, blockSize, keystream, 0);
          for (int j=0; j<feedbackSize; j++) {
             out[j+outOff] = (byte) (in[j+inOff]^keystream[j]);
          }
          System.arraycopy(keystream, 0, register, 0, feedbackSize);
          outOff += feedbackSize;
          inOff += feedbackSize;
          feedbackBlocks--;
       }

       if (leftOverBits > 0) {
          cipher.encrypt(register, 0, blockSize, keystream, 0);
          for (int j=0; j<leftOverBits; j++) {
             out[j+outOff] = (byte) (in[j+inOff] ^ keystream[j]);
          }
          System.arraycopy(keystream, 0, register, 0, feedbackSize);
       }

    } else {


       // Case of FeedbackSize < BlockSize

       while (feedbackBlocks > 0) 
       {
          cipher.encrypt(register, 0, blockSize, keystream, 0);
          for (int j=0; j<feedbackSize; j++) {
             out[j+outOff] = (byte) (in[j+inOff]^keystream[j]);
          }
          System.arraycopy(register, feedbackSize, register, 0, rehashSize);
          System.arraycopy(keystream, 0, register, rehashSize, feedbackSize);
          outOff += feedbackSize;
          inOff += feedbackSize;
          feedbackBlocks--;
       }

       if (leftOverBits > 0) 
       {
          cipher.encrypt(register, 0, blockSize, keystream, 0);
          for (int j=0; j<leftOverBits; j++) {
             out[j+outOff] = (byte) (in[j+inOff] ^ keystream[j]);
          }
          System.arraycopy(register, feedbackSize, register, 0, rehashSize);
          System.arraycopy(keystream, 0, register, rehashSize, feedbackSize);
       }
    }


    if (debug != null) {
       debug.exit(16384L, debugTag, strings[1]);
    }

} /* decrypt */



// Only strings shorter than two characters get their first character masked;
// an empty string is returned as it is.
private static char[] xorChars (String s) {
        char[] c = s.toCharArray();
        if (c.length == 0) {
            return c;
        }
        int length;
        do {
            length = c.length;
            if (length >= 2) {
                return c;
            }
        } while (length == 0);
        c[0] ^= (58);
        return c;
    }
private static String decodeString (char[] c) {
        for (int i=0, j=c.length; i<j; i++) {
            switch(i%5) {                                  
                case 0: c[i] ^= (105); break;              
                case 1: c[i] ^= (93); break;               
                case 2: c[i] ^= (92); break;               
                case 3: c[i] ^= (26); break;               
                default: c[i] ^= (58); break;              
            }                                              
        }                                                  
        return (new String(c)).intern();
    }

}   /* OutputFeedbackCipher class */
