/*
 * Validates and holds the inputs for a password-based key derivation: a password, a salt, an
 * iteration count, a key length and a named encryption function. The constructor checks every
 * argument and throws IllegalArgumentException with a message from the static strings table at the
 * first bad one, tracing it first when debug is set. The getters hand out copies of the password,
 * salt and function name rather than the stored objects. finalize overwrites the password with
 * spaces. The static initializer builds the strings table, the debug channel and className by
 * running xorChars and then decodeString on each entry.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec implements KeySpec {
   /**
    * Private clone of the caller's password; finalize overwrites it with spaces and then drops the
    * reference.
    */
   private char[] password;
   private byte[] salt;
   private int iterationCount;
   private int keyLength;
   private String encryptionFunction;
   /**
    * Set once in the static initializer from Debug.getInstance; every trace call is skipped while
    * it is null.
    */
   private static Debug debug;
   private static String className;
   /**
    * Message and method-name table filled by the static initializer; the constructor and getters
    * pick entries by fixed index, so reordering it changes which text each check reports.
    */
   private static final String[] strings;

   public PKCS5DerivedKeySpec(char[] password, byte[] salt, int iterationCount, int keyLength, String encryptionFunction) {
      if (debug != null) {
         // The primitive arguments are boxed so the whole argument list can be traced as one
         // Object array.
         Object[] args = new Object[]{password, salt, new Integer(iterationCount), new Integer(keyLength), encryptionFunction};
         debug.entry(16384L, className, strings[14], args);
      }

      // Checks run in a fixed order and the first failure throws: null or empty password, then
      // null or empty function name, then missing salt, salt size, iteration count and finally key
      // length.
      if (password != null && password.length != 0) {
         this.password = (char[])((char[])password.clone());
         if (encryptionFunction != null && encryptionFunction.length() != 0) {
            this.encryptionFunction = new String(encryptionFunction);
            if (salt == null) {
               if (debug != null) {
                  debug.text(16384L, className, strings[14], strings[16]);
               }

               throw new IllegalArgumentException(strings[16]);
            } else {
               // For the function names at indexes 12, 8 and 5 the salt must be exactly 8 bytes,
               // while any other name needs at least 8. A 12-byte salt therefore passes only for
               // those other names.
               if (this.encryptionFunction.equals(strings[12]) || this.encryptionFunction.equals(strings[8]) || this.encryptionFunction.equals(strings[5])) {
                  if (salt.length != 8) {
                     if (debug != null) {
                        debug.text(16384L, className, strings[14], strings[13]);
                     }

                     throw new IllegalArgumentException(strings[13]);
                  }
               } else if (salt.length < 8) {
                  if (debug != null) {
                     debug.text(16384L, className, strings[14], strings[9]);
                  }

                  throw new IllegalArgumentException(strings[9]);
               }

               this.salt = salt;
               if (iterationCount < 1) {
                  if (debug != null) {
                     debug.text(16384L, className, strings[14], strings[6]);
                  }

                  throw new IllegalArgumentException(strings[6]);
               } else {
                  this.iterationCount = iterationCount;
                  // The length cap depends on the function: 16 for entries 12 and 8, 20 for entry
                  // 5 and 29 for any other name. For example, a length of 18 is rejected with
                  // entry 12 but accepted with entry 5. Only upper limits are checked here.
                  if (keyLength > 16 && (this.encryptionFunction.equals(strings[12]) || this.encryptionFunction.equals(strings[8]))) {
                     if (debug != null) {
                        // The message places the rejected length and the function name between two
                        // table texts.
                        debug.text(16384L, className, strings[14], strings[15] + keyLength + strings[11] + this.encryptionFunction + "");
                     }

                     throw new IllegalArgumentException(strings[15] + keyLength + strings[11] + this.encryptionFunction + "");
                  } else if (keyLength > 20 && this.encryptionFunction.equals(strings[5])) {
                     if (debug != null) {
                        debug.text(16384L, className, strings[14], strings[15] + keyLength + strings[11] + this.encryptionFunction + "");
                     }

                     throw new IllegalArgumentException(strings[15] + keyLength + strings[11] + this.encryptionFunction + "");
                  } else if (keyLength > 29) {
                     if (debug != null) {
                        debug.text(16384L, className, strings[14], strings[15] + keyLength + strings[11] + this.encryptionFunction + "");
                     }

                     throw new IllegalArgumentException(strings[15] + keyLength + strings[11] + this.encryptionFunction + "");
                  } else {
                     this.keyLength = keyLength;
                     if (debug != null) {
                        debug.exit(16384L, className, strings[14]);
                     }

                  }
               }
            }
         } else {
            if (debug != null) {
               debug.text(16384L, className, strings[14], strings[7]);
            }

            throw new IllegalArgumentException(strings[7]);
         }
      } else {
         if (debug != null) {
            debug.text(16384L, className, strings[14], strings[10]);
         }

         throw new IllegalArgumentException(strings[10]);
      }
   }

   /**
    * Each call returns a fresh clone, so a caller may wipe or change it without touching the
    * stored password.
    */
   public final char[] getPassword() {
      if (debug != null) {
         debug.entry(16384L, className, strings[1]);
         debug.exit(16384L, className, strings[1], (char[])((char[])this.password.clone()));
      }

      return (char[])((char[])this.password.clone());
   }

   /**
    * The caller gets a copy, so changes to the result do not reach the stored salt.
    */
   public final byte[] getSalt() {
      if (debug != null) {
         debug.entry(16384L, className, strings[0]);
         debug.exit(16384L, className, strings[0], (byte[])((byte[])this.salt.clone()));
      }

      return (byte[])((byte[])this.salt.clone());
   }

   public final int getIterationCount() {
      if (debug != null) {
         debug.entry(16384L, className, strings[0]);
         debug.exit(16384L, className, strings[0], this.iterationCount);
      }

      return this.iterationCount;
   }

   public final int getKeyLength() {
      if (debug != null) {
         debug.entry(16384L, className, strings[4]);
         debug.exit(16384L, className, strings[4], this.keyLength);
      }

      return this.keyLength;
   }

   /**
    * Always returns null; the spec names its choice through the encryption function instead.
    */
   public final String getAlgorithm() {
      if (debug != null) {
         debug.entry(16384L, className, strings[17]);
         debug.exit(16384L, className, strings[17], (Object)null);
      }

      return null;
   }

   /**
    * A new String is built from the stored name on each call.
    */
   public final String getEncryptionFunction() {
      if (debug != null) {
         debug.entry(16384L, className, strings[2]);
         debug.exit(16384L, className, strings[2], new String(this.encryptionFunction));
      }

      return new String(this.encryptionFunction);
   }

   @Override
   protected void finalize() {
      if (debug != null) {
         debug.entry(16384L, className, strings[3]);
         debug.exit(16384L, className, strings[3]);
      }

      if (this.password != null) {
         Arrays.fill(this.password, ' ');
         this.password = null;
      }

   }

   // XORs every character with a repeating five-value key.
   private static String decodeString(char[] chars) {
      // The array is changed in place and the result interned, so equal decoded texts share one
      // String instance. Applying the same masks twice restores the input, and an empty array
      // yields the empty string.
      int length = chars.length;
      if (length == 0) {
         return (new String(chars)).intern();
      }
      int index = 0;

      do {
         // The mask is chosen by position modulo 5, so index 7 is masked like index 2.
         switch(index % 5) {
         case 0:
            chars[index] ^= 'C';
            break;
         case 1:
            chars[index] ^= '<';
            break;
         case 2:
            chars[index] ^= 29;
            break;
         case 3:
            chars[index] ^= '\\';
            break;
         default:
            chars[index] ^= 'E';
         }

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
      // The array is non-empty at this point, so the loop body runs only once before it either
      // returns or falls through.
      do {
         length = chars.length;
         if (length >= 2) {
            return chars;
         }
      } while (length == 0);

      chars[0] = (char)(chars[0] ^ 69);
      return chars;
   }

   static {
      // Each entry gets its own array from xorChars, which decodeString then changes in place.
      // strings is assigned before debug and className, and all three are set during class
      // initialization, before any constructor or getter runs.
      String[] decoded = new String[18];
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
      chars = xorChars("");
      decoded[17] = decodeString(chars);
      strings = decoded;
      chars = xorChars("");
      debug = Debug.getInstance(decodeString(chars));
      chars = xorChars("");
      className = decodeString(chars);
   }
}
