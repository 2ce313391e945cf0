/*
 * Turns a derived-key spec into a SecretKey whose bytes come straight from the password. The
 * constructor rejects any character outside printable ASCII, stores one 7-bit byte per character,
 * wipes the password copy it was given, and takes the algorithm name from the spec, throwing
 * InvalidKeySpecException when that name is null. getEncoded writes the key bytes and the
 * algorithm name as DER. equals and hashCode both use the algorithm name and the key bytes.
 * finalize zeroes the key bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key implements SecretKey {
   /**
    * Password held as one byte per character with the high bit cleared; finalize zeroes it.
    */
   private byte[] key;
   private String algorithm;
   static final long serialVersionUID = -3471069256160399636L;
   private static Debug debug;
   private static String className;
   private static final String[] strings;

   public PKCS5Key(PKCS5DerivedKeySpec spec) throws InvalidKeySpecException {
      if (debug != null) {
         debug.entry(16384L, className, strings[8], spec);
      }

      // getPassword hands back a copy, which this constructor wipes once the key bytes are taken
      // from it.
      char[] password = spec.getPassword();
      if (password == null) {
         if (debug != null) {
            debug.text(16384L, className, strings[8], strings[6]);
         }

         throw new InvalidKeySpecException(strings[6]);
      } else {
         // Only printable ASCII characters are accepted.
         for(int i = 0; i < password.length; ++i) {
            // The accepted range is space (0x20) to tilde (0x7E) inclusive. The first character
            // outside it throws before any key bytes are made.
            if (password[i] < ' ' || password[i] > '~') {
               if (debug != null) {
                  debug.text(16384L, className, strings[8], strings[7]);
               }

               throw new InvalidKeySpecException(strings[7]);
            }
         }

         this.key = new byte[password.length];

         for(int index = 0; index < password.length; ++index) {
            // Characters are already within 0x20..0x7E, so the 7-bit mask keeps each value
            // unchanged; 'A' (65) becomes byte 65.
            this.key[index] = (byte)(password[index] & 127);
         }

         // Overwrites only the copy returned by getPassword; the spec keeps its own array.
         Arrays.fill(password, ' ');
         // A null name from the spec ends construction with InvalidKeySpecException, after the key
         // bytes were already filled.
         String algorithm = spec.getAlgorithm();
         if (algorithm == null) {
            if (debug != null) {
               debug.text(16384L, className, strings[8], strings[9]);
            }

            throw new InvalidKeySpecException(strings[9]);
         } else {
            this.algorithm = algorithm;
            if (debug != null) {
               debug.exit(16384L, className, strings[8]);
            }

         }
      }
   }

   @Override
   protected void finalize() {
      if (debug != null) {
         debug.entry(16384L, className, strings[16]);
      }

      if (this.key != null) {
         Arrays.fill(this.key, (byte)0);
         this.key = null;
      }

      if (debug != null) {
         debug.exit(16384L, className, strings[16]);
      }

   }

   @Override
   public byte[] getEncoded() {
      if (debug != null) {
         debug.entry(16384L, className, strings[12]);
      }

      // The encoding is a DER octet string of the key bytes followed directly by a printable
      // string of the algorithm name, with no enclosing sequence. If either write throws
      // IOException, the method returns null rather than a partial encoding.
      DerOutputStream stream = new DerOutputStream();

      byte[] encoded;
      try {
         stream.putOctetString(this.key);
         stream.putPrintableString(this.algorithm);
         encoded = stream.toByteArray();
      } catch (IOException e) {
         if (debug != null) {
            debug.exception(16384L, className, strings[12], e);
            debug.exit(16384L, className, strings[13], (Object)null);
         }

         return null;
      }

      if (debug != null) {
         debug.exit(16384L, className, strings[11], encoded);
      }

      return encoded;
   }

   @Override
   public String getAlgorithm() {
      if (debug != null) {
         debug.entry(16384L, className, strings[0]);
         debug.exit(16384L, className, strings[0], new String(this.algorithm));
      }

      return new String(this.algorithm);
   }

   @Override
   public String getFormat() {
      if (debug != null) {
         debug.entry(16384L, className, strings[14]);
         debug.exit(16384L, className, strings[14], strings[15]);
      }

      return strings[15];
   }

   @Override
   public int hashCode() {
      int hash = 0;
      if (debug != null) {
         debug.entry(16384L, className, strings[10]);
      }

      // Adds up the key bytes weighted by position, starting at position 1. For example, key bytes
      // {10, 20, 30} give 20*1 + 30*2 = 80. Each byte is 0..127 from the constructor, and the int
      // sum wraps on overflow.
      for(int i = 1; i < this.key.length; ++i) {
         hash += this.key[i] * i;
      }

      // Lower-casing makes the algorithm's share of the hash independent of case, matching the
      // case-insensitive name check in equals.
      hash ^= this.getAlgorithm().toLowerCase().hashCode();
      if (debug != null) {
         debug.exit(16384L, className, strings[10], hash);
      }

      return hash;
   }

   @Override
   public boolean equals(Object other) {
      if (debug != null) {
         debug.entry(16384L, className, strings[2], other);
      }

      if (other == this) {
         if (debug != null) {
            debug.exit(16384L, className, strings[4], true);
         }

         return true;
      } else if (!(other instanceof SecretKey)) {
         if (debug != null) {
            debug.exit(16384L, className, strings[1], false);
         }

         return false;
      } else {
         SecretKey otherKey = (SecretKey)other;
         // The names are compared ignoring case before any key material is fetched, so a name
         // mismatch returns without encoding either key.
         if (!otherKey.getAlgorithm().equalsIgnoreCase(this.algorithm)) {
            if (debug != null) {
               debug.exit(16384L, className, strings[3], false);
            }

            return false;
         } else {
            // The other key's encoding is compared byte for byte with this key's DER form and then
            // zeroed. A null encoding compares unequal unless this key's encoding is also null.
            byte[] encoded = otherKey.getEncoded();
            boolean equal = Arrays.equals(this.getEncoded(), encoded);
            if (encoded != null) {
               Arrays.fill(encoded, (byte)0);
            }
            if (debug != null) {
               debug.exit(16384L, className, strings[5], equal);
            }

            return equal;
         }
      }
   }

   // XORs every character with a repeating five-value key.
   private static String decodeString(char[] chars) {
      // Works in place on the given array and interns the result, so equal decoded texts share one
      // String instance. An empty array yields the empty string.
      int length = chars.length;
      if (length == 0) {
         return (new String(chars)).intern();
      }
      int index = 0;

      do {
         char mask;
         switch(index % 5) {
         case 0:
            mask = 's';
            break;
         case 1:
            mask = 'o';
            break;
         case 2:
            mask = 'h';
            break;
         case 3:
            mask = 'n';
            break;
         default:
            mask = 'l';
         }

         chars[index] = (char)(chars[index] ^ mask);
         ++index;
      } while (index < length);

      return (new String(chars)).intern();
   }

   // Only a single-character string gets its character masked; longer ones pass through.
   private static char[] xorChars(String source) {
      char[] chars = source.toCharArray();
      if (chars.length == 0) {
         return chars;
      }
      int length;
      // The array is non-empty here, so the body runs only once: two or more characters return at
      // once, and a single character falls through to be masked.
      do {
         length = chars.length;
         if (length >= 2) {
            return chars;
         }
      } while (length == 0);

      chars[0] = (char)(chars[0] ^ 108);
      return chars;
   }

   static {
      // Each entry gets its own array from xorChars, which decodeString changes in place. The
      // 17-entry table is assigned before debug and className, and all three are set during class
      // initialization, before any instance method runs.
      String[] decoded = new String[17];
      char[] chars = xorChars("");
      decoded[0] = decodeString(chars);
      chars = xorChars("");
      decoded[1] = decodeString(chars);
      chars = xorChars("");
      decoded[2] = decodeString(chars);
      chars = xorChars("");
      decoded[3] = decodeString(chars);
      chars = xorChars("");
      decoded[4] = decodeString(chars);
      chars = xorChars("");
      decoded[5] = decodeString(chars);
      chars = xorChars("");
      decoded[6] = decodeString(chars);
      chars = xorChars("");
      decoded[7] = decodeString(chars);
      chars = xorChars("");
      decoded[8] = decodeString(chars);
      chars = xorChars("");
      decoded[9] = decodeString(chars);
      chars = xorChars("");
      decoded[10] = decodeString(chars);
      chars = xorChars("");
      decoded[11] = decodeString(chars);
      chars = xorChars("");
      decoded[12] = decodeString(chars);
      chars = xorChars("");
      decoded[13] = decodeString(chars);
      chars = xorChars("");
      decoded[14] = decodeString(chars);
      chars = xorChars("");
      decoded[15] = decodeString(chars);
      chars = xorChars("");
      decoded[16] = decodeString(chars);
      strings = decoded;
      chars = xorChars("");
      debug = Debug.getInstance(decodeString(chars));
      chars = xorChars("");
      className = decodeString(chars);
   }
}
