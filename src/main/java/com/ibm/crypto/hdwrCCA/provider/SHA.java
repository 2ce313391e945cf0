/*
 * Defines a hardware message digest with a 20-byte output by passing its algorithm name and length
 * to HardwareDigest. A private constructor builds a new instance from an existing one through the
 * matching superclass constructor. The static initializer produces the algorithm name, the tracer
 * and the class name, in that order.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

public final class SHA extends HardwareDigest {
   /**
    * Output size in bytes; the constructors pass the same value 20 to the superclass as a literal.
    */
   private static final int digestLength = 20;
   private static final int blockLength = 64;
   private static Debug debug;
   private static String className;
   private static final String algorithmName;

   public SHA() {
      // algorithmName serves both as the digest name handed to the superclass and as the method
      // label in the trace call.
      super(algorithmName, 20);
      if(debug != null) {
         debug.exit(16384L, className, algorithmName);
      }

   }

   private SHA(SHA other) {
      super(algorithmName, 20, other);
      if(debug != null) {
         debug.exit(8192L, className, algorithmName);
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
         if(length > 1) {
            return chars;
         }

         current = chars;
      } while(length == 0);

      chars[0] = (char)(3 ^ chars[0]);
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

         char key = 3;
         // Slots 0 to 3 of the index modulo 5 use keys 113, 65, 94 and 28, and slot 4 keeps the
         // default 3, so index 8 uses 28.
         switch(index % 5) {
         case 0:
            key = 113;
            break;
         case 1:
            key = 65;
            break;
         case 2:
            key = 94;
            break;
         case 3:
            key = 28;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
         check = true;
      }
   }

   static {
      String encoded = "";
      int state = -1;
      String name = null;

      // State -1 stores the first result for algorithmName, state 0 builds the tracer from the
      // second, and state 1 takes the third as className and exits. The local name carries the
      // value out because algorithmName is final and can be assigned only once.
      loop:
      while(true) {
         String decoded = decodeChars(prepareChars(encoded));
         switch(state) {
         case 0:
            debug = Debug.getInstance(decoded);
            encoded = "";
            state = 1;
            break;
         case 1:
            className = decoded;
            break loop;
         default:
            name = decoded;
            encoded = "";
            state = 0;
         }
      }

      algorithmName = name;
   }
}
