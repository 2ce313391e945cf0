/*
 * Represents an RSA public key in X.509 form for the hardware provider, built either from a
 * modulus and exponent or from encoded bytes. The first constructor DER-encodes the pair as the
 * key bits. The second decodes the supplied bytes, and parseKeyBits recovers the modulus and
 * exponent from the key bits. Both constructors then size a KeyPairUtils by the modulus bit length
 * and ask it for a hardware key token, which getToken returns. The static initializer fills a
 * sixteen-entry strings table, used for trace labels, exception messages and toString text, and
 * sets up the tracer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable {
   static final long serialVersionUID = 5424059953276639461L;
   /**
    * Hardware key token produced by KeyPairUtils.exportKeyToken once the modulus and exponent are
    * in place.
    */
   private byte[] token;
   /**
    * Set by the first constructor or by parseKeyBits; read by getModulus, toString and the token
    * setup.
    */
   private BigInteger modulus;
   private BigInteger publicExponent;
   private static Debug debug;
   private static String className;
   private static final String[] strings;

   public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException, InternalError {
      super();
      if(debug != null) {
         debug.entry(16384L, className, strings[1], modulus, publicExponent);
      }

      KeyPairUtils utils = new KeyPairUtils();
      // The algorithm identifier is set ahead of the encode() call below, together with the key
      // bits.
      this.algid = new AlgIdRSA();
      this.modulus = modulus;
      this.publicExponent = publicExponent;

      try {
         DerValue[] values = new DerValue[2];
         // Tag 2 is the DER INTEGER tag. BigInteger.toByteArray gives two's-complement bytes, so a
         // 2048-bit modulus with its top bit set becomes 257 bytes with a leading zero, which
         // keeps the INTEGER positive.
         values[0] = new DerValue((byte)2, modulus.toByteArray());
         values[1] = new DerValue((byte)2, publicExponent.toByteArray());
         DerOutputStream stream = new DerOutputStream();
         // The two INTEGERs are wrapped in one SEQUENCE, modulus first, which is the order
         // parseKeyBits reads back.
         stream.putSequence(values);
         this.key = stream.toByteArray();
         this.encode();
      } catch (IOException e) {
         if(debug != null) {
            debug.exception(16384L, className, strings[1], e);
         }

         // An encoding failure surfaces as InvalidKeyException with the IOException message
         // appended.
         throw new InvalidKeyException(strings[6] + e.getMessage());
      }

      try {
         // Only the modulus size is given; for a 2048-bit modulus initRSA receives 2048, and the
         // three other arguments are null.
         utils.initRSA(modulus.bitLength(), null, null, null);
      } catch (InvalidParameterException e) {
         if(debug != null) {
            debug.exception(16384L, className, strings[1], e);
         }

         // A size that initRSA rejects is reported as InternalError, not InvalidKeyException, so
         // callers catching only the checked exception will not see it.
         throw new InternalError(strings[7]);
      }

      // Runs last so exportKeyToken sees this key with algid, key bits, modulus and exponent all
      // set.
      this.token = utils.exportKeyToken(this);
      if(debug != null) {
         debug.exit(16384L, className, strings[1]);
      }

   }

   public RSAPublicKey(byte[] encoded) throws InvalidKeyException, InternalError {
      super();
      if(debug != null) {
         debug.entry(16384L, className, strings[1], encoded);
      }

      KeyPairUtils utils = new KeyPairUtils();
      // decode must fill modulus before its bit length is read next; parseKeyBits is the method
      // here that sets it from key bits. If modulus stayed null, bitLength would throw
      // NullPointerException.
      this.decode(encoded);

      try {
         utils.initRSA(this.getModulus().bitLength(), null, null, null);
      } catch (InvalidParameterException e) {
         if(debug != null) {
            debug.exception(16384L, className, strings[1], e);
         }

         // Same InternalError mapping as the other constructor, with its message taken from
         // strings[0] instead.
         throw new InternalError(strings[0]);
      }

      this.token = utils.exportKeyToken(this);
      if(debug != null) {
         debug.exit(16384L, className, strings[1]);
      }

   }

   @Override
   public BigInteger getModulus() {
      BigInteger modulus = this.modulus;
      if(debug != null) {
         debug.entry(16384L, className, strings[2]);
         debug.exit(16384L, className, strings[2], modulus);
      }

      return modulus;
   }

   @Override
   public BigInteger getPublicExponent() {
      if(debug != null) {
         debug.entry(16384L, className, strings[3]);
         debug.exit(16384L, className, strings[3], this.publicExponent);
      }

      return this.publicExponent;
   }

   public byte[] getToken() {
      if(debug != null) {
         debug.entry(16384L, className, strings[15]);
         debug.exit(16384L, className, strings[15], this.token);
      }

      // Hands back the stored token array itself, unlike RSAPrivateHWKeySpec.getToken, which
      // returns a clone.
      return this.token;
   }

   @Override
   public String toString() {
      if(debug != null) {
         debug.entry(16384L, className, strings[12]);
      }

      String providerName;
      // If either provider named by strings[14] or strings[10] is installed, the label is
      // strings[14]; only when neither is registered does strings[13] appear.
      if(Security.getProvider(strings[14]) == null && Security.getProvider(strings[10]) == null) {
         providerName = new String(strings[13]);
      } else {
         providerName = new String(strings[14]);
      }

      if(debug != null) {
         debug.exit(16384L, className, strings[12]);
      }

      // Modulus and exponent are printed in decimal, each followed by a newline, after the
      // provider label and two fixed text pieces.
      return providerName + strings[8] + strings[11] + this.modulus.toString() + "\n" + strings[9] + this.publicExponent.toString() + "\n";
   }

   protected void parseKeyBits() throws InvalidKeyException {
      if(debug != null) {
         debug.entry(16384L, className, strings[5]);
      }

      try {
         // Reads the key bits as a DER SEQUENCE whose first element is the modulus and second the
         // public exponent.
         DerInputStream input = new DerInputStream(this.key);
         DerValue[] sequence = input.getSequence(2);
         this.modulus = sequence[0].getInteger();
         this.publicExponent = sequence[1].getInteger();
      } catch (Exception e) {
         if(debug != null) {
            debug.exception(16384L, className, strings[5], e);
         }

         throw new InvalidKeyException(strings[4] + e.getMessage());
      }

      if(debug != null) {
         debug.exit(16384L, className, strings[5]);
      }

   }

   // First step of decoding a string constant: a single character is masked with a fixed key.
   private static char[] prepareChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length == 0) {
         return chars;
      }
      char[] current = chars;

      int length;
      do {
         length = current.length;
         // Only a one-character array is masked below; longer ones come back unchanged.
         if(length > 1) {
            return chars;
         }

         current = chars;
      } while(length == 0);

      chars[0] = (char)(95 ^ chars[0]);
      return chars;
   }

   // Second step of decoding a string constant: each character is masked with a rotating five-value key.
   private static String decodeChars(char[] chars) {
      int length = chars.length;
      if(length == 0) {
         return (new String(chars)).intern();
      }
      int index = 0;
      boolean check = length > 1;

      while(true) {
         if(check) {
            if(length <= index) {
               return (new String(chars)).intern();
            }

            check = false;
            continue;
         }

         char key = 95;
         // Index modulo 5 picks keys 100, 92, 64 and 32 for slots 0 to 3 and the default 95 for
         // slot 4, so index 6 uses 92 and index 4 uses 95.
         switch(index % 5) {
         case 0:
            key = 100;
            break;
         case 1:
            key = 92;
            break;
         case 2:
            key = 64;
            break;
         case 3:
            key = 32;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
         check = true;
      }
   }

   static {
      String[] values = new String[16];
      String[] target = values;
      int index = 0;
      int state = -1;
      String encoded = "";

      // States -1 through 14 each store one result, walking slots 0 to 15 in order. After slot 15,
      // the inner loop passes its first result to Debug.getInstance and saves its second as
      // className, then leaves both loops.
      loop:
      while(true) {
         String decoded = decodeChars(prepareChars(encoded));
         switch(state) {
         case 0:
            target[index] = decoded;
            target = values;
            index = 2;
            encoded = "";
            state = 1;
            break;
         case 1:
            target[index] = decoded;
            target = values;
            index = 3;
            encoded = "";
            state = 2;
            break;
         case 2:
            target[index] = decoded;
            target = values;
            index = 4;
            encoded = "";
            state = 3;
            break;
         case 3:
            target[index] = decoded;
            target = values;
            index = 5;
            encoded = "";
            state = 4;
            break;
         case 4:
            target[index] = decoded;
            target = values;
            index = 6;
            encoded = "";
            state = 5;
            break;
         case 5:
            target[index] = decoded;
            target = values;
            index = 7;
            encoded = "";
            state = 6;
            break;
         case 6:
            target[index] = decoded;
            target = values;
            index = 8;
            encoded = "";
            state = 7;
            break;
         case 7:
            target[index] = decoded;
            target = values;
            index = 9;
            encoded = "";
            state = 8;
            break;
         case 8:
            target[index] = decoded;
            target = values;
            index = 10;
            encoded = "";
            state = 9;
            break;
         case 9:
            target[index] = decoded;
            target = values;
            index = 11;
            encoded = "";
            state = 10;
            break;
         case 10:
            target[index] = decoded;
            target = values;
            index = 12;
            encoded = "";
            state = 11;
            break;
         case 11:
            target[index] = decoded;
            target = values;
            index = 13;
            encoded = "";
            state = 12;
            break;
         case 12:
            target[index] = decoded;
            target = values;
            index = 14;
            encoded = "";
            state = 13;
            break;
         case 13:
            target[index] = decoded;
            target = values;
            index = 15;
            encoded = "";
            state = 14;
            break;
         case 14:
            target[index] = decoded;
            String name = "";
            int step = -1;

            while(true) {
               String value = decodeChars(prepareChars(name));
               switch(step) {
               case 0:
                  className = value;
                  break loop;
               default:
                  debug = Debug.getInstance(value);
                  name = "";
                  step = 0;
               }
            }
         default:
            target[index] = decoded;
            target = values;
            index = 1;
            encoded = "";
            state = 0;
         }
      }

      strings = values;
   }
}
