/*
 * Holds a hardware RSA private key token together with usage and form attributes, as a KeySpec.
 * Both constructors copy the caller's token and clamp out-of-range usage or form codes to defaults
 * before wrapping them in an RSAKeyHWAttributes. The getters then hand out a fresh token copy and
 * the stored attributes object. The static initializer fills the strings table and sets up the
 * tracer and class name, and each method uses them only when debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.KeySpec;

public class RSAPrivateHWKeySpec implements KeySpec {
   /**
    * Private copy of the caller's token; getToken returns a clone of it, not the array itself.
    */
   private byte[] token;
   private RSAKeyHWAttributes attributes = null;
   private static Debug debug;
   private static String className;
   private static final String[] strings;

   public RSAPrivateHWKeySpec(byte[] keyToken, byte keyUsage) {
      super();
      if(debug != null) {
         debug.entry(16384L, className, strings[0], keyToken, new Byte(keyUsage));
      }

      // Cloning means later changes to the caller's array do not alter this spec; a null keyToken
      // fails here with NullPointerException.
      this.token = keyToken.clone();
      // Usage codes other than 0, 1 and 2 fall back to 2, and the form is fixed at 4; for example
      // keyUsage 5 yields attributes (2, 4), while keyUsage 1 yields (1, 4).
      if(keyUsage != 0 && keyUsage != 1 && keyUsage != 2) {
         this.attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
      } else {
         this.attributes = new RSAKeyHWAttributes(keyUsage, (byte)4);
      }

      if(debug != null) {
         debug.exit(8192L, className, strings[0]);
      }

   }

   public RSAPrivateHWKeySpec(byte[] keyToken, byte keyUsage, byte keyForm) {
      super();
      if(debug != null) {
         Object[] arguments = new Object[3];
         arguments[0] = keyToken;
         arguments[1] = new Byte(keyUsage);
         arguments[2] = new Byte(keyForm);
         debug.entry(16384L, className, strings[0], arguments);
      }

      byte usage = keyUsage;
      byte form = keyForm;
      this.token = keyToken.clone();
      if(keyUsage != 0 && keyUsage != 1 && keyUsage != 2) {
         usage = 2;
      }

      // Form codes other than 3 and 4 become 4, so keyUsage 9 with keyForm 7 yields attributes (2,
      // 4), while 0 with 3 is kept as (0, 3).
      if(keyForm != 3 && keyForm != 4) {
         form = 4;
      }

      this.attributes = new RSAKeyHWAttributes(usage, form);
      if(debug != null) {
         debug.exit(8192L, className, strings[0]);
      }

   }

   public byte[] getToken() {
      if(debug != null) {
         debug.exit(8192L, className, strings[2]);
         debug.exit(8192L, className, strings[2], this.token.clone());
      }

      // A new clone on each call keeps callers from editing the stored token.
      return this.token.clone();
   }

   public RSAKeyHWAttributes getAttributes() {
      if(debug != null) {
         debug.exit(8192L, className, strings[1]);
         debug.exit(8192L, className, strings[1], this.attributes);
      }

      // Returns the stored attributes object itself, not a copy.
      return this.attributes;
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
         // Arrays longer than one character are returned untouched; only a one-character array
         // gets the mask below.
         if(length > 1) {
            return chars;
         }

         current = chars;
      } while(length == 0);

      chars[0] = (char)(96 ^ chars[0]);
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

         char key = 96;
         // Slots 0 to 3 of the index modulo 5 get their own key and slot 4 keeps the default 96,
         // so index 7 uses 78 and index 9 uses 96.
         switch(index % 5) {
         case 0:
            key = 4;
            break;
         case 1:
            key = 44;
            break;
         case 2:
            key = 78;
            break;
         case 3:
            key = 73;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
         check = true;
      }
   }

   static {
      String[] values = new String[3];
      String[] target = values;
      int index = 0;
      int state = -1;
      String encoded = "";

      // States -1, 0 and 1 store results into slots 0, 1 and 2 in that order. The inner loop then
      // passes its first result to Debug.getInstance and stores its second as className before
      // leaving both loops.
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
