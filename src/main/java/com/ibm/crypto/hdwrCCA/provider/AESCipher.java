/*
 * Provides a JCE CipherSpi for a 16-byte block cipher. A JCEHdwrUtils helper does the actual
 * encryption and decryption, using a key token built at init time; the SymmetricCipher kept in
 * cipher is only initialized, asked for its IV and reset. Construction first checks the class with
 * IBMJCECCA, then selects a mode (mode 0 through BlockCipherDelegate, mode 1 through CBCMode, mode
 * 2 through CipherFeedbackMode) and a padding. One of the engineInit overloads must run before any
 * update or final call, since it sets the direction, IV, helper and key token. engineUpdate hands
 * the helper only whole 16-byte blocks and buffers the rest, engineDoFinal pads or unpads the
 * remainder and resets the buffered state, and key wrapping and unwrapping reuse engineDoFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances hold per-operation state (buffer, counts, direction, key token) in plain fields with
 * no synchronization, so one instance serves one operation sequence at a time.
 */
public final class AESCipher extends CipherSpi {
   /**
    * Holds input bytes not yet sent to the helper, sized 16 + blockSize = 32 by the constructors.
    * After an update at most 15 bytes remain, or up to 31 when decrypting with padding, because
    * one full block is then held back for engineDoFinal.
    */
   private byte[] buffer = null;
   /**
    * Set to 16 by both constructors and never changed afterwards. PKCS5Padding is built with it,
    * and the update and block checks round with it.
    */
   private int blockSize = 0;
   /**
    * Count of valid bytes at the start of buffer. It is zeroed by every engineInit and at the end
    * of each completed engineDoFinal.
    */
   private int bufferedCount = 0;
   /**
    * Reset to 16 in engineInit and after engineDoFinal. When no padding is set, engineDoFinal
    * recomputes it from the total length to decide whether the data ends on a block boundary.
    */
   private int tailLength = 16 ;
// The padding to use, if any.  If null, then no padding.
   private Padding padding = null;
// The object doing the work. This is either a SymmetricCipher in
// the case of ECB mode or a FeedbackCipher in any other mode.
   private SymmetricCipher cipher = null;
   /**
    * Set by engineSetMode to 0 (MODE_ECB), 1 (MODE_CBC) or 2 (MODE_OFB), and passed to the helper
    * on every encrypt or decrypt call.
    */
   protected int mode;
   /**
    * True after an engineInit with opmode 2 or 4 (Cipher.DECRYPT_MODE or UNWRAP_MODE), false after
    * any other opmode.
    */
   private boolean decrypting = false;
// Modes of operation
   protected static final int MODE_ECB = 0;
   protected static final int MODE_CBC = 1;
   protected static final int MODE_OFB = 2;
   /**
    * rawKey and wrappedKey record which of two key formats the last engineInit saw. Only keys in
    * neither format are passed to keyState.init.
    */
   private boolean rawKey = false;
   private boolean wrappedKey = false;
   /**
    * Built by JCEHdwrUtils.buildKeyToken from the key and the cipher's IV during engineInit. Every
    * helper encrypt or decrypt call passes it back.
    */
   private byte[] keyToken = null;
   /**
    * Replaced by a new JCEHdwrUtils on each engineInit. The update and final paths call it
    * directly, so engineInit must run before any of them.
    */
   private JCEHdwrUtils hdwrUtils;
// Default block size
   private static final int DEFAULT_BLOCK_SIZE = 16;
   /**
    * Created by initKeyState before a mode is chosen, because engineSetMode hands this same object
    * to each new cipher it builds.
    */
   protected KeyState keyState;
   /**
    * Each trace call in the class first checks debug for null, so a null debug means no tracing at
    * all.
    */
   private static Debug debug;
   private static String className;
   /**
    * Filled once by the static initializer. Entries serve as trace method names, exception texts,
    * and mode, padding, key-format, algorithm and provider names.
    */
   private static final String[] messages = new String[67];

   /**
    * The class is checked through IBMJCECCA before any state is built, and a failed check throws
    * SecurityException. The defaults are the mode name messages[12], which selects CBCMode as mode
    * 1, and the padding name messages[14], which selects PKCS5Padding. A NoSuchAlgorithmException
    * or NoSuchPaddingException from these setters is only traced, never rethrown.
    */
   public AESCipher() {
      if (debug != null) debug.entry(16384L, className, messages[13]);
      IBMJCECCA.initialize();
      if (!IBMJCECCA.isVerified(this.getClass())) {
         SecurityException securityException = new SecurityException(messages[15]);
         if (debug != null) {
            debug.text(16384L, className, messages[13], messages[15]);
            debug.exception(16384L, className, messages[13], securityException);
            debug.exit(16384L, className, messages[13]);
         }

         throw securityException;
      }

      // The order matters: keyState must exist before engineSetMode passes it to the cipher, and
      // blockSize must be set before the buffer is sized and before engineSetPadding builds
      // PKCS5Padding with it.
      try {
         this.initKeyState();
         this.blockSize = 16;
         this.buffer = new byte[16+ blockSize];
         this.engineSetMode(messages[12]);
         this.engineSetPadding(messages[14]);
      } catch (NoSuchAlgorithmException e) {
         if (debug != null) {
            debug.exception(16384L, className, messages[13], e);
         }
      } catch (NoSuchPaddingException e) {
         if (debug != null) {
            debug.exception(16384L, className, messages[13], e);
         }
      }

      if (debug != null) debug.exit(16384L, className, messages[13]);
   }

   /**
    * Same verification and setup order as the default constructor. Here the mode and padding names
    * come from the caller, and an unknown name propagates as NoSuchAlgorithmException or
    * NoSuchPaddingException.
    */
   public AESCipher(String modeName, String paddingName) throws NoSuchAlgorithmException, NoSuchPaddingException {
      if (debug != null) debug.entry(16384L, className, messages[13], modeName, paddingName);
      IBMJCECCA.initialize();
      if (!IBMJCECCA.isVerified(this.getClass())) {
         SecurityException securityException = new SecurityException(messages[15]);
         if (debug != null) {
            debug.text(16384L, className, messages[13], messages[15]);
            debug.exception(16384L, className, messages[13], securityException);
            debug.exit(16384L, className, messages[13]);
         }

         throw securityException;
      }

      this.initKeyState();
      this.blockSize = 16;
      this.buffer = new byte[16+ blockSize];
      this.engineSetMode(modeName);
      this.engineSetPadding(paddingName);
      if (debug != null) debug.exit(16384L, className, messages[13]);
   }

   /**
    * Gives this instance its own KeyState. Both constructors call it once, before engineSetMode.
    */
   protected void initKeyState() {
      if (debug != null) debug.entry(16384L, className, messages[0]);
      this.keyState = new KeyState();
      if (debug != null) debug.exit(16384L, className, messages[0]);
   }

   /**
    * Upper-cases the name and compares it with equals against three entries. messages[19] gives
    * mode 0 with a BlockCipherDelegate, messages[12] gives mode 1 with CBCMode, and messages[20]
    * gives mode 2 with CipherFeedbackMode. Each accepted name builds a fresh cipher object wired
    * to the shared keyState. A null or any other name throws NoSuchAlgorithmException and leaves
    * mode and cipher as they were.
    */
   protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
      if (debug != null) debug.entry(16384L, className, messages[21], modeName);
      if (modeName == null) {
         NoSuchAlgorithmException exception = new NoSuchAlgorithmException(messages[24]);
         if (debug != null) {
            debug.text(16384L, className, messages[21], messages[24]);
            debug.exception(16384L, className, messages[21], exception);
            debug.exit(16384L, className, messages[21]);
         }

         throw exception;
      } else {
         String upperMode = modeName.toUpperCase();
         if (upperMode.equals(messages[19])) {
            this.mode = 0;
            BlockCipherDelegate cbcCipher = new BlockCipherDelegate();
            cbcCipher.setCipher(this.keyState);
            this.cipher = cbcCipher;
            if (debug != null) debug.exit(16384L, className, messages[22]);
         } else if (upperMode.equals(messages[12])) {
            this.mode = 1;
            CBCMode cbcMode = new CBCMode();
            cbcMode.setCipher(this.keyState);
            this.cipher = cbcMode;
            if (debug != null) debug.exit(16384L, className, messages[17]);
         } else {
            if (!upperMode.equals(messages[20])) {
               NoSuchAlgorithmException exception = new NoSuchAlgorithmException(messages[18]);
               if (debug != null) {
                  debug.text(16384L, className, messages[21], messages[18]);
                  debug.exception(16384L, className, messages[21], exception);
                  debug.exit(16384L, className, messages[21]);
               }

               throw exception;
            }

            this.mode = 2;
            CipherFeedbackMode cfbCipher = new CipherFeedbackMode();
            cfbCipher.setCipher(this.keyState);
            this.cipher = cfbCipher;
            if (debug != null) debug.exit(16384L, className, messages[23]);
         }
      }
   }

   /**
    * Names are matched without regard to case: messages[14] installs a PKCS5Padding for blockSize,
    * and messages[55] sets padding to null. A null name, or any other name, throws
    * NoSuchPaddingException (for an unknown name the text includes that name), and padding stays
    * as it was.
    */
   protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
      if (debug != null) debug.entry(16384L, className, messages[54], paddingName);

      if (paddingName == null) {
         NoSuchPaddingException exception = new NoSuchPaddingException(messages[57]);
         if (debug != null) {
            debug.text(16384L, className, messages[54], messages[57]);
            debug.exception(16384L, className, messages[54], exception);
            debug.exit(16384L, className, messages[54]);
         }

         throw exception;
      } else {
         if (paddingName.equalsIgnoreCase(messages[14])) {
            this.padding = new PKCS5Padding(this.blockSize);
            if (debug != null) debug.exit(16384L, className, messages[52]);
         } else {
            if (!paddingName.equalsIgnoreCase(messages[55])) {
               NoSuchPaddingException exception = new NoSuchPaddingException(messages[51] + paddingName + messages[53]);
               if (debug != null) {
                  debug.text(16384L, className, messages[54], messages[51] + paddingName + messages[53]);
                  debug.exception(16384L, className, messages[54], exception);
                  debug.exit(16384L, className, messages[54]);
               }

               throw exception;
            }

            this.padding = null;
         }

         if (debug != null) debug.exit(16384L, className, messages[56], this.padding);
      }
   }

   /**
    * Returns the fixed 16 set by the constructors.
    */
   protected int engineGetBlockSize() {
      if (debug != null) debug.entry(16384L, className, messages[25]);

      if (debug != null) debug.exit(16384L, className, messages[25], this.blockSize);

      return this.blockSize;
   }

   /**
    * Adds the bytes already buffered to the new input. With no padding, or when decrypting, the
    * estimate is just that total, since unpadding can only shrink it. When encrypting with
    * padding, padLength(total) is added. For example, 5 buffered bytes and 20 new ones give 25,
    * plus whatever padLength(25) reports.
    */
   protected int engineGetOutputSize(int inputLen) {
      if (debug != null) debug.entry(16384L, className, messages[47], new Integer(inputLen));

      int total = this.bufferedCount + inputLen;
      if (this.padding == null) {
         if (debug != null) debug.exit(16384L, className, messages[43], total);
         return total;
      } else if (this.decrypting) {
         if (debug != null) debug.exit(16384L, className, messages[45], total);
         return total;
      } else if (this.blockSize != 16) {
         if (total < this.tailLength) {
            if (debug != null) debug.exit(16384L, className, messages[48], this.tailLength);
            return this.tailLength;
         } else {
            if (debug != null) debug.exit(16384L, className, messages[44], total + 16 - (total - this.tailLength) % 16);
            return total + 16 - (total - this.tailLength) % 16;
         }
      } else {
         if (debug != null) debug.exit(16384L, className, messages[46], total + this.padding.padLength(total));
         return total + this.padding.padLength(total);
      }
   }

   /**
    * Mode 0 carries no IV and returns null. Other modes ask the cipher object, cast to
    * FeedbackCipher, for its IV.
    */
   protected byte[] engineGetIV() {
      if (debug != null) debug.entry(16384L, className, messages[42]);

      if (this.mode == 0) {
         if (debug != null) debug.exit(16384L, className, messages[40], (Object)null);
         return null;
      } else {
         if (debug != null) debug.exit(16384L, className, messages[41], ((FeedbackCipher)this.cipher).getIV());
         return ((FeedbackCipher)this.cipher).getIV();
      }
   }

   /**
    * Initializes without explicit parameters. The key's format sets rawKey and wrappedKey, and a
    * wrapped-format key is refused in mode 2. Decrypting or unwrapping (opmode 2 or 4) is allowed
    * only in mode 0, because no IV can be supplied here. Every accepted path resets the buffered
    * state and builds a new helper and key token.
    */
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if (debug != null) {
         Object[] args = new Object[]{new Integer(opmode), key, random};
         debug.entry(16384L, className, messages[66], args);
      }

      if (key == null) {
         InvalidKeyException exception = new InvalidKeyException(messages[31]);
         if (debug != null) {
            debug.text(16384L, className, messages[28], messages[31]);
            debug.exception(16384L, className, messages[28], exception);
            debug.exit(16384L, className, messages[28]);
         }

         throw exception;
      } else {
         if (key.getFormat().equalsIgnoreCase(messages[36])) {
            this.rawKey = true;
            this.wrappedKey = false;
         } else if (key.getFormat().equalsIgnoreCase(messages[33])) {
            this.wrappedKey = true;
            this.rawKey = false;
         } else {
            this.rawKey = false;
            this.wrappedKey = false;
         }

         if (this.mode != 1 && this.mode != 0 && this.mode != 2 && this.rawKey) {
            InvalidKeyException exception = new InvalidKeyException(messages[29]);
            if (debug != null) {
               debug.text(16384L, className, messages[28], messages[29]);
               debug.exception(16384L, className, messages[28], exception);
               debug.exit(16384L, className, messages[28]);
            }

            throw exception;
         } else if (this.mode != 1 && this.mode != 0 && this.wrappedKey) {
            InvalidKeyException exception = new InvalidKeyException(messages[26]);
            if (debug != null) {
               debug.text(16384L, className, messages[28], messages[26]);
               debug.exception(16384L, className, messages[28], exception);
               debug.exit(16384L, className, messages[28]);
            }

            throw exception;
         } else {
            // Opmode 1 and 3 (ENCRYPT_MODE and WRAP_MODE), and any other value not 2 or 4, count
            // as encryption.
            if (opmode != 2 && opmode != 4) {
               this.decrypting = false;
            } else {
               if (this.mode != 0) {
                  InvalidKeyException exception = new InvalidKeyException(messages[34]);
                  if (debug != null) {
                     debug.text(16384L, className, messages[28], messages[34]);
                     debug.exception(16384L, className, messages[28], exception);
                     debug.exit(16384L, className, messages[28]);
                  }

                  throw exception;
               }

               this.decrypting = true;
            }

            // Discards anything left over from an earlier operation, so the new one starts with an
            // empty buffer.
            this.bufferedCount = 0;
            this.tailLength = 16;
            // Only modes 1 and 2 with a random source get a generated 16-byte IV. In mode 0 the
            // random is ignored.
            if (this.mode != 0 && random != null) {
               byte[] iv = new byte[16];
               random.nextBytes(iv);
               IvParameterSpec ivSpec = new IvParameterSpec(iv);

               try {
                  this.cipher.init(key, ivSpec);
                  if(!rawKey && !wrappedKey) {
                     keyState.init(key) ;
                  }
               } catch (InvalidAlgorithmParameterException e) {
                  InvalidKeyException keyException = new InvalidKeyException(e);
                  if (debug != null) {
                     debug.exception(16384L, className, messages[28], keyException);
                  }

                  throw keyException;
               }
               keyToken = null;
               hdwrUtils = null;
               // Built after cipher.init, so buildKeyToken receives whatever IV the cipher reports
               // after this initialization.
               hdwrUtils =  new JCEHdwrUtils();
               keyToken =  hdwrUtils.buildKeyToken(key, cipher.getIV());

               if (debug != null) debug.exit(16384L, className, messages[27]);
            } else {
               // Reached for mode 0, or for modes 1 and 2 when encrypting with no random source.
               // The cipher is then initialized with no IV argument.
               this.cipher.init(key);
               if(!rawKey && !wrappedKey) {
                  keyState.init(key) ;
               }
               keyToken = null;
               hdwrUtils = null;
               hdwrUtils =  new JCEHdwrUtils();
               keyToken =  hdwrUtils.buildKeyToken(key, cipher.getIV());

               if (debug != null) debug.exit(16384L, className, messages[30]);
            }

         }
      }
   }

   /**
    * Initializes from an AlgorithmParameterSpec. The key-format checks are the same as in the
    * other overloads. Mode 0 ignores params and random. In modes 1 and 2, params must be an
    * IvParameterSpec and is used as given. With no params, a non-null random supplies a 16-byte
    * IV, and with neither the cipher is initialized without one. Each accepted path ends by
    * building a new helper and key token.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (debug != null) {
         Object[] args = new Object[]{new Integer(opmode), key, params, random};
         debug.entry(16384L, className, messages[35], args);
      }

      if (key == null) {
         InvalidKeyException exception = new InvalidKeyException(messages[31]);
         if (debug != null) {
            debug.text(16384L, className, messages[28], messages[31]);
            debug.exception(16384L, className, messages[28], exception);
            debug.exit(16384L, className, messages[28]);
         }

         throw exception;
      } else {
         if (key.getFormat().equalsIgnoreCase(messages[36])) {
            this.rawKey = true;
            this.wrappedKey = false;
         } else if (key.getFormat().equalsIgnoreCase(messages[33])) {
            this.rawKey = false;
            this.wrappedKey = true;
         } else {
            this.rawKey = false;
            this.wrappedKey = false;
         }
         if (this.mode != 1 && this.mode != 0 && this.mode != 2 && this.rawKey) {
            InvalidKeyException exception = new InvalidKeyException(messages[29]);
            if (debug != null) {
               debug.text(16384L, className, messages[28], messages[29]);
               debug.exception(16384L, className, messages[28], exception);
               debug.exit(16384L, className, messages[28]);
            }

            throw exception;
         } else if (this.mode != 1 && this.mode != 0 && this.wrappedKey) {
            InvalidKeyException exception = new InvalidKeyException(messages[26]);
            if (debug != null) {
               debug.text(16384L, className, messages[28], messages[26]);
               debug.exception(16384L, className, messages[28], exception);
               debug.exit(16384L, className, messages[28]);
            }

            throw exception;
         } else {
            byte[] iv = new byte[16];
            if (opmode != 2 && opmode != 4) {
               this.decrypting = false;
            } else {
               // Decryption in modes 1 and 2 needs the IV the data was encrypted with, so missing
               // params is rejected rather than replaced by a random IV.
               if (this.mode != 0 && params == null) {
                  InvalidAlgorithmParameterException exception = new InvalidAlgorithmParameterException(messages[34]);
                  if (debug != null) {
                     debug.text(16384L, className, messages[28], messages[34]);
                     debug.exception(16384L, className, messages[28], exception);
                     debug.exit(16384L, className, messages[28]);
                  }

                  throw exception;
               }

               this.decrypting = true;
            }

            this.bufferedCount = 0;
            this.tailLength = 16;
            // Mode 0 returns early once the token is built, so params of any type are accepted and
            // ignored.
            if (this.mode == 0) {
               this.cipher.init(key);
               if(!rawKey && !wrappedKey) {
                  keyState.init(key) ;
               }
               keyToken = null;
               hdwrUtils = null;
               hdwrUtils =  new JCEHdwrUtils();
               keyToken =  hdwrUtils.buildKeyToken(key, cipher.getIV());

               if (debug != null) {
                  debug.exit(16384L, className, messages[30]);
               }
               return;
            } else {
               if (params != null) {
                  // Any other spec type is refused before cipher.init runs, so cipher and keyToken
                  // stay as the previous init left them.
                  if (!(params instanceof IvParameterSpec)) {
                     InvalidAlgorithmParameterException exception = new InvalidAlgorithmParameterException(messages[32]);
                     if (debug != null) {
                        debug.text(16384L, className, messages[28], messages[32]);
                        debug.exception(16384L, className, messages[28], exception);
                        debug.exit(16384L, className, messages[28]);
                     }

                     throw exception;
                  }

                  iv = ((IvParameterSpec)params).getIV();
                  this.cipher.init(key, (IvParameterSpec)params);
                  if(!rawKey && !wrappedKey) {
                     keyState.init(key) ;
                  }
               } else if (random == null) {
                  this.cipher.init(key);
                  if(!rawKey && !wrappedKey) {
                     keyState.init(key) ;
                  }
               }  else {
                  // Encryption with no params but with a random source gets a fresh 16-byte IV,
                  // readable afterwards through engineGetIV or engineGetParameters.
                  random.nextBytes(iv);
                  IvParameterSpec ivSpec = new IvParameterSpec(iv);
                  this.cipher.init(key, ivSpec);
                  if(!rawKey && !wrappedKey) {
                     keyState.init(key) ;
                  }
               }

               keyToken = null;
               hdwrUtils = null;
               hdwrUtils =  new JCEHdwrUtils();
               keyToken =  hdwrUtils.buildKeyToken(key, cipher.getIV());

               if (debug != null) debug.exit(16384L, className, messages[27]);
            }

         }
      }
   }

   /**
    * Pulls an IvParameterSpec out of params, if given, and hands it to the spec overload, which
    * repeats the key checks and does the setup. Null params are passed on as a null spec. Params
    * that cannot yield an IvParameterSpec raise InvalidAlgorithmParameterException.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      IvParameterSpec ivSpec = null;
      if (debug != null) {
         Object[] args = new Object[]{new Integer(opmode), key, params, random};
         debug.entry(16384L, className, messages[28], args);
      }

      if (key == null) {
         InvalidKeyException exception = new InvalidKeyException(messages[31]);
         if (debug != null) {
            debug.text(16384L, className, messages[28], messages[31]);
            debug.exception(16384L, className, messages[28], exception);
            debug.exit(16384L, className, messages[28]);
         }

         throw exception;
      } else {
         if (key.getFormat().equalsIgnoreCase(messages[36])) {
            this.rawKey = true;
            this.wrappedKey = false;
         } else if (key.getFormat().equalsIgnoreCase(messages[33])) {
            this.rawKey = false;
            this.wrappedKey = true;
         } else {
            this.rawKey = false;
            this.wrappedKey = false;
         }
         if (this.mode != 1 && this.mode != 0 && this.mode != 2 && this.rawKey) {
            InvalidKeyException exception = new InvalidKeyException(messages[29]);
            if (debug != null) {
               debug.text(16384L, className, messages[28], messages[29]);
               debug.exception(16384L, className, messages[28], exception);
               debug.exit(16384L, className, messages[28]);
            }

            throw exception;
         } else if (this.mode != 1 && this.mode != 0 && this.wrappedKey) {
            InvalidKeyException exception = new InvalidKeyException(messages[26]);
            if (debug != null) {
               debug.text(16384L, className, messages[28], messages[26]);
               debug.exception(16384L, className, messages[28], exception);
               debug.exit(16384L, className, messages[28]);
            }

            throw exception;
         } else {
            if (params != null) {
               try {
                  ivSpec = (IvParameterSpec)params.getParameterSpec(IvParameterSpec.class);
               } catch (InvalidParameterSpecException e) {
                  InvalidAlgorithmParameterException exception = new InvalidAlgorithmParameterException(messages[32]);
                  if (debug != null) {
                     debug.text(16384L, className, messages[28], messages[32]);
                     debug.exception(16384L, className, messages[28], exception);
                     debug.exit(16384L, className, messages[28]);
                  }

                  throw exception;
               }
            }

            this.engineInit(opmode, key, ivSpec, random);
            if (debug != null) debug.exit(16384L, className, messages[28]);
         }
      }
   }

   /**
    * Sizes a scratch array with engineGetOutputSize, lets the array overload fill it, then trims
    * it to the bytes written. The scratch size is never below the block multiple the inner call
    * writes. For example, encrypting without padding, 5 buffered and 20 new bytes give a 25-byte
    * array, of which 16 are written and returned.
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      Object ignored = null;
      byte[] result = null;
      if (debug != null) {
         Object[] args = new Object[]{input, new Integer(inputOffset), new Integer(inputLen)};
         debug.entry(16384L, className, messages[39], args);
      }

      try {
         byte[] output = new byte[this.engineGetOutputSize(inputLen)];
         int written = this.engineUpdate(input, inputOffset, inputLen, output, 0);
         if (written < output.length) {
            result = new byte[written];
            System.arraycopy(output, 0, result, 0, written);
         } else {
            result = output;
         }
      } catch (ShortBufferException e) {
         if (debug != null) {
            debug.exception(16384L, className, messages[39], e);
         }
      }

      if (debug != null) debug.exit(16384L, className, messages[39], result);

      return result;
   }

   /**
    * Sends the largest 16-byte multiple of buffered plus new bytes to the helper, keeps the
    * remainder in buffer and returns the count written. When decrypting with padding, one block is
    * held back so engineDoFinal can unpad it. Example: with 5 buffered and 30 new bytes, len is 35
    * - 16 = 19 and sz is 16. The 5 buffered bytes and 11 input bytes are processed, and the other
    * 19 input bytes are buffered.
    */
   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      if (debug != null) {
         Object[] args = new Object[]{input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset)};
         debug.entry(16384L, className, messages[39], args);
      }

      int len = bufferedCount + inputLen;
      if ((padding != null) && decrypting) {
         len -= blockSize;
      }
      // Holding back a block when fewer than 16 bytes are present makes len negative. It becomes
      // 0, so nothing is processed and all input is buffered.
      if (len < 0) {
         len = 0;
      }

// Round to a multiple of blockSize
      int sz = len - len % blockSize;
      // Only the sz bytes written now need room; bytes kept in buffer need none yet. A null output
      // is refused even when sz is 0.
      if ((output == null) || ((output.length - outputOffset) < sz)) {
         ShortBufferException se = new ShortBufferException(messages[37] + sz + messages[38]);
         if (debug != null) {
            debug.text(16384L, className, messages[39], messages[37] + sz + messages[38]);
            debug.exception(16384L, className, messages[39], se);
            debug.exit(16384L, className, messages[39]) ;
         }
         throw se;
      }
// Process buffered and input bytes, but only a blockSize multiple.
      if (sz > 0) {
         byte[] blocks = new byte[sz];
         // Buffered bytes go first. If sz is below bufferedCount, only part of buffer is used and
         // no input is consumed. For example, with 31 buffered bytes and 1 new byte while
         // decrypting with padding, sz is 16: 16 buffer bytes are processed, and 15 shift down
         // before the new byte is appended.
         int inputConsumed = sz - bufferedCount;
         int bufferConsumed = bufferedCount;
         if (inputConsumed < 0) {
            inputConsumed = 0;
            bufferConsumed = sz;
         }
         if (bufferedCount != 0) {
            System.arraycopy(buffer, 0, blocks, 0, bufferConsumed);
         }
         if (inputConsumed > 0) {
            System.arraycopy(input, inputOffset, blocks, bufferConsumed, inputConsumed);
         }

         // blocks joins the buffer part and the input part into one array. It goes to the helper
         // with the key token, the algorithm name messages[4] and mode.
         if (this.decrypting) {
            hdwrUtils.decryptData(blocks, 0, sz, output, outputOffset, keyToken, messages[4], mode);
         } else {
            hdwrUtils.encryptData(blocks, 0, sz, output, outputOffset, keyToken, messages[4], mode);
         }

         if (blockSize != DEFAULT_BLOCK_SIZE) {
            if (sz < tailLength) {
               tailLength -= sz;
            } else {
               tailLength = DEFAULT_BLOCK_SIZE - (sz - tailLength) % DEFAULT_BLOCK_SIZE;
            }

         }
         inputLen -= inputConsumed;
         inputOffset += inputConsumed;
         outputOffset += sz;

         // Compact the buffer, if needed.
         bufferedCount -= bufferConsumed;
         if (bufferedCount > 0) {
            System.arraycopy(buffer, bufferConsumed, buffer, 0, bufferedCount);
         }
      }
      // Dump remaining input into buffer
      if (inputLen > 0) {
         System.arraycopy(input, inputOffset, buffer, bufferedCount, inputLen);
      }
      // Increment buffered count to account for remaining buffer.
      bufferedCount += inputLen;

      if (debug != null) {
         debug.exit(16384L, className, messages[39], sz < 0 ? 0 : sz);
      }
      return sz < 0 ? 0 : sz;
   }

   /**
    * Same scratch-array pattern as the allocating engineUpdate. When decrypting with padding, the
    * scratch array has the padded total length and the returned count is the unpadded length, so
    * the trimmed copy drops the unused tail.
    */
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      Object ignored = null;
      byte[] result = null;
      if (debug != null) {
         Object[] args = new Object[]{input, new Integer(inputOffset), new Integer(inputLen)};
         debug.entry(16384L, className, messages[16], args);
      }

      try {
         byte[] output = new byte[this.engineGetOutputSize(inputLen)];
         int written = this.engineDoFinal(input, inputOffset, inputLen, output, 0);
         if (written < output.length) {
            result = new byte[written];
            if (written != 0) {
               System.arraycopy(output, 0, result, 0, written);
            }
         } else {
            result = output;
         }
      } catch (ShortBufferException e) {
         if (debug != null) {
            debug.exception(16384L, className, messages[16], e);
         }
      }

      if (debug != null) debug.exit(16384L, className, messages[16], result);

      return result;
   }

   /**
    * Finishes the operation over the buffered plus new bytes. Encrypting with padding builds a
    * padded copy and processes it in one call. Otherwise the data goes straight to the helper, via
    * a temporary array when decrypting with padding so unpad runs before anything reaches output.
    * On success, and on bad padding, the buffer, tailLength, feedback cipher and helper flag are
    * reset, so a new operation can start with the same key token.
    */
   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
      int paddingLength = 0;
      int totalLength = bufferedCount + inputLen;
      int outputLength = totalLength;
      if (debug != null) {
         Object[] args = new Object[]{input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset), new Integer(totalLength), new Integer(blockSize)};
         debug.entry(16384L, className, messages[16], args);
      }

      if (this.padding != null) {
         // Pad bytes that padWithLen appends after totalLength bytes when encrypting.
         paddingLength = this.padding.padLength(totalLength);
      } else {
         // tailLength enters as 16 here, so the result is 16 exactly when totalLength is 0 or a
         // multiple of 16. For example, 32 gives 16 - 16 % 16 = 16 and 35 gives 16 - 19 % 16 = 13.
         // Java's remainder keeps the sign, so 5 gives 16 - (-11) = 27, which is also not 16.
         tailLength = DEFAULT_BLOCK_SIZE - (totalLength - tailLength) % DEFAULT_BLOCK_SIZE;
         if (debug != null) {
            debug.text(16384L, className, messages[16], (messages[63]+ tailLength));
         }

      }

      if (debug != null) {
         debug.text(16384L, className, messages[16], (messages[59]+ tailLength + " " + paddingLength + " " + this.decrypting));
      }

      // Unpadded encryption in modes 0 and 1 must end on a block boundary. Mode 2 (MODE_OFB) may
      // end anywhere, and unpadded decryption is left to the length check in processBlocks.
      if ((tailLength > 0) && (tailLength != DEFAULT_BLOCK_SIZE) && (this.padding == null) && (!this.decrypting) && (this.mode != MODE_OFB)) {
         IllegalBlockSizeException exception = new IllegalBlockSizeException(messages[64]);
         if (debug != null) {
            debug.text(16384L, className, messages[16], messages[64]);
            debug.exception(16384L, className, messages[16], exception);
            debug.exit(16384L, className, messages[16]);
         }

         throw exception;
      } else {
         // Only padded encryption grows the output; decryption reserves no extra space.
         if (!decrypting && (this.padding != null)) {
            outputLength += paddingLength;
         }

         // Padded decryption skips the room check here because the unpadded length is only known
         // after unpad; it is checked below.
         if (output != null && ((output.length - outputOffset) >= outputLength || (this.decrypting && this.padding != null))) {
            byte[] unpadBuffer = null;
            Object padded = null;
            int processed;
            // padded holds the buffer, then the input, then the pad that padWithLen writes from
            // index totalLength. All outputLength bytes go to the helper together.
            if ((this.padding != null) && !this.decrypting) {
               padded = new byte[outputLength];
               if (this.bufferedCount != 0) {
                  System.arraycopy(this.buffer, 0, padded, 0, this.bufferedCount);
               }

               if (inputLen != 0) {
                  System.arraycopy(input, inputOffset, padded, this.bufferedCount, inputLen);
               }

               this.padding.padWithLen((byte[])padded, totalLength, paddingLength);
               processed = processBlocks((byte[])padded, 0, output, outputOffset, outputLength);
            } else {
               Object target = output;
               int targetOffset = outputOffset;
               // Padded decryption writes to unpadBuffer first, so bad padding is caught before
               // any plaintext lands in the caller's output.
               if (this.padding != null) {
                  unpadBuffer = new byte[totalLength];
                  target = unpadBuffer;
                  targetOffset = 0;
               }

               // With nothing buffered, the caller's input is processed where it is; otherwise
               // buffer and input are first joined into combined.
               if (this.bufferedCount == 0) {
                  processed = processBlocks(input, inputOffset, (byte[])target, targetOffset, inputLen);
               } else {
                  byte[] combined = new byte[totalLength];
                  System.arraycopy(this.buffer, 0, combined, 0, this.bufferedCount);
                  if (inputLen != 0) {
                     System.arraycopy(input, inputOffset, combined, this.bufferedCount, inputLen);
                  }

                  processed = processBlocks(combined, 0, (byte[])target, targetOffset, totalLength);
               }
            }

            if (this.decrypting && this.padding != null) {
               // A negative result from unpad is treated as bad padding. Any other result is the
               // plaintext length that is kept.
               int unpadded = this.padding.unpad(unpadBuffer, 0, processed);
               if (unpadded < 0) {
                  BadPaddingException exception = new BadPaddingException(messages[61]);
                  if (debug != null) {
                     debug.text(16384L, className, messages[16], messages[61]);
                     debug.exception(16384L, className, messages[16], exception);
                     debug.exit(16384L, className, messages[16]);
                  }

                  // back to the initialized state, as after a finished operation
                  this.bufferedCount = 0;
                  this.tailLength = 16;
                  if (this.mode != 0) {
                     ((FeedbackCipher)this.cipher).reset();
                  }
                  if (hdwrUtils != null) ((JCEHdwrUtils)hdwrUtils).isInitial = true;

                  throw exception;
               }

               processed = unpadded;
               // Now that the real length is known, the caller's space is checked against it,
               // though the message still reports outputLength.
               if (output.length - outputOffset < processed) {
                  ShortBufferException exception = new ShortBufferException(messages[60] + (output.length - outputOffset) + messages[62] + outputLength + messages[65]);
                  if (debug != null) {
                     debug.text(16384L, className, messages[16], messages[60] + (output.length - outputOffset) + messages[62] + outputLength + messages[65]);
                     debug.exception(16384L, className, messages[16], exception);
                     debug.exit(16384L, className, messages[16]);
                  }

                  throw exception;
               }

               for(int index = 0; index < processed; ++index) {
                  output[outputOffset + index] = unpadBuffer[index];
               }
            }

            // Both padded and unpadded finishes end here, clearing the buffered count and
            // tailLength for the next operation.
            this.bufferedCount = 0;
            this.tailLength = 16;
            if (this.mode != 0) {
               ((FeedbackCipher)this.cipher).reset();
            }

            if (debug != null) {
               debug.exit(16384L, className, messages[16], processed);
            }

            if (hdwrUtils != null) ((JCEHdwrUtils)hdwrUtils).isInitial = true;

            return processed;

         } else {
            // Reached when output cannot hold outputLength bytes, outside padded decryption.
            ShortBufferException exception = new ShortBufferException(messages[60] + (output.length - outputOffset) + messages[62] + outputLength + messages[65]);
            if (debug != null) {
               debug.text(16384L, className, messages[16], messages[60] + (output.length - outputOffset) + messages[62] + outputLength + messages[65]);
               debug.exception(16384L, className, messages[16], exception);
               debug.exit(16384L, className, messages[16]);
            }

            throw exception;
         }
      }
   }

   /**
    * Sends length bytes to the helper in the current direction and returns length. Null input or
    * zero length returns 0 without a helper call. Except in mode 2, length must be a multiple of
    * blockSize, and the exception text depends on whether padding is set. For example, 35 bytes
    * fail in mode 1 but go through in mode 2.
    */
   private int processBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws IllegalBlockSizeException {
      if (debug != null) {
         Object[] args = new Object[]{input, new Integer(inputOffset), output, new Integer(outputOffset), new Integer(length)};
         debug.entry(8192L, className, messages[3], args);
      }

      if (input != null && length != 0) {
         if (this.mode != 2 && length % this.blockSize != 0) {
            IllegalBlockSizeException exception;
            if (this.padding != null) {
               exception = new IllegalBlockSizeException(messages[1] + this.blockSize + messages[2]);
               if (debug != null) {
                  debug.text(16384L, className, messages[3], messages[1] + this.blockSize + messages[2]);
                  debug.exception(16384L, className, messages[3], exception);
                  debug.exit(16384L, className, messages[3]);
               }

               throw exception;
            } else {
               exception = new IllegalBlockSizeException(messages[5] + this.blockSize + messages[2]);
               if (debug != null) {
                  debug.text(16384L, className, messages[3], messages[5] + this.blockSize + messages[2]);
                  debug.exception(16384L, className, messages[3], exception);
                  debug.exit(16384L, className, messages[3]);
               }

               throw exception;
            }
         } else {

            if (this.decrypting) {
               ((JCEHdwrUtils)hdwrUtils).decryptData(input, inputOffset, length, output, outputOffset, keyToken, messages[4], mode);
            } else {
               ((JCEHdwrUtils)hdwrUtils).encryptData(input, inputOffset, length, output, outputOffset, keyToken, messages[4], mode);
            }


            if (debug != null) {
               debug.exit(8192L, className, messages[3], length);
            }

            return length;
         }
      } else {
         if (debug != null) {
            debug.exit(8192L, className, messages[3], 0);
         }

         return 0;
      }
   }

   /**
    * Mode 0, or a cipher reporting no IV, yields null. Otherwise the IV is wrapped in
    * AlgorithmParameters for the algorithm name messages[4]. They come from the provider named
    * messages[9] when it is installed, or from messages[6] if not. Lookup or init failures become
    * RuntimeException, because this method declares no checked exceptions.
    */
   protected AlgorithmParameters engineGetParameters() {

      AlgorithmParameters algorithmParameters = null;

      if (debug != null) {
         debug.entry(16384L, className, messages[7]);
      }

      if (this.mode == 0) {
         if (debug != null) {
            debug.exit(16384L, className, messages[7], (Object)null);
         }

         return null;
      } else {

         byte[] iv = engineGetIV();

         if (iv == null) {
            return null;
         } else {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            algorithmParameters = null;
            String providerName;

            if (Security.getProvider(messages[9]) == null) {
               providerName = messages[6];
            } else {
               providerName = messages[9];
            }

            try {
               algorithmParameters = AlgorithmParameters.getInstance(messages[4], providerName);
            } catch (NoSuchAlgorithmException e) {
               RuntimeException runtime = new RuntimeException(providerName + messages[8]);
               if (debug != null) {
                  debug.text(16384L, className, messages[7], providerName + messages[8]);
                  debug.exception(16384L, className, messages[7], e);
                  debug.exception(16384L, className, messages[7], runtime);
                  debug.exit(16384L, className, messages[7]);
               }

               throw runtime;
            } catch (NoSuchProviderException e) {
               RuntimeException runtime = new RuntimeException(providerName + messages[8]);
               if (debug != null) {
                  debug.text(16384L, className, messages[7], providerName + messages[8]);
                  debug.exception(16384L, className, messages[7], e);
                  debug.exception(16384L, className, messages[7], runtime);
                  debug.exit(16384L, className, messages[7]);
               }

               throw runtime;
            }

            try {
               algorithmParameters.init(ivSpec);
            } catch (InvalidParameterSpecException e) {
               RuntimeException runtime = new RuntimeException(messages[10]);
               if (debug != null) {
                  debug.text(16384L, className, messages[7], messages[10]);
                  debug.exception(16384L, className, messages[7], e);
                  debug.exception(16384L, className, messages[7], runtime);
                  debug.exit(16384L, className, messages[7]);
               }

               throw runtime;
            }

            if (debug != null) {
               debug.exit(16384L, className, messages[7], algorithmParameters);
            }

            return algorithmParameters;
         }
      }
   }

   /**
    * Ignores the key and reports the JCE policy limit for messages[4] from
    * Cipher.getMaxAllowedKeyLength, which is Integer.MAX_VALUE under an unlimited policy. The
    * value 128 is kept only if that algorithm is unknown.
    */
   protected int engineGetKeySize(Key key) {
      int  maxKeyLength = 128;
      if (debug != null) {
         debug.entry(16384L, className, messages[11], key);
      }
      try {
         maxKeyLength = Cipher.getMaxAllowedKeyLength(messages[4]);
      } catch (NoSuchAlgorithmException e) {
         if (debug != null) {
            debug.exception(16384L, className, messages[11], e);
         }
      }
      if (debug != null) {
         debug.exit(16384L, className, messages[11], maxKeyLength);
      }
      return maxKeyLength;
   }

   /**
    * Encrypts the key's encoding through engineDoFinal, so any bytes still buffered from earlier
    * updates are included. A missing or empty encoding throws InvalidKeyException. A
    * BadPaddingException is only traced, and null is returned.
    */
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] wrapped = null;
      if (debug != null) debug.entry(16384L, className, messages[49], key);

      try {
         byte[] encoded = key.getEncoded();
         if (encoded == null || encoded.length == 0) {
            InvalidKeyException exception = new InvalidKeyException(messages[50]);
            if (debug != null) {
               debug.text(16384L, className, messages[49], messages[50]);
               debug.exception(16384L, className, messages[49], exception);
               debug.exit(16384L, className, messages[49]);
            }

            throw exception;
         }

         wrapped = this.engineDoFinal(encoded, 0, encoded.length);
      } catch (BadPaddingException e) {
         if (debug != null) {
            debug.exception(16384L, className, messages[49], e);
         }
      }

      if (debug != null) debug.exit(16384L, className, messages[49], wrapped);

      return wrapped;
   }

   /**
    * Runs the bytes through engineDoFinal, which decrypts only after an init with opmode 2 or 4.
    * Padding or block-size failures become InvalidKeyException. wrappedKeyType 1, 2 and 3
    * (Cipher.PUBLIC_KEY, PRIVATE_KEY, SECRET_KEY) select the matching ConstructKeys builder, and
    * any other type returns null.
    */
   protected Key engineUnwrap(byte[] wrappedKeyBytes, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
      if (debug != null) {
         Object[] args = new Object[]{wrappedKeyBytes, wrappedKeyAlgorithm, new Integer(wrappedKeyType)};
         debug.entry(16384L, className, messages[58], args);
      }

      Key key = null;

      byte[] encoded;
      try {
         encoded = this.engineDoFinal(wrappedKeyBytes, 0, wrappedKeyBytes.length);
      } catch (BadPaddingException e) {
         InvalidKeyException keyException = new InvalidKeyException(e);
         if (debug != null) {
            debug.exception(16384L, className, messages[58], e);
            debug.exception(16384L, className, messages[49], keyException);
            debug.exit(16384L, className, messages[49]);
         }

         throw keyException;
      } catch (IllegalBlockSizeException e) {
         InvalidKeyException keyException = new InvalidKeyException(e);
         if (debug != null) {
            debug.exception(16384L, className, messages[58], e);
            debug.exception(16384L, className, messages[49], keyException);
            debug.exit(16384L, className, messages[49]);
         }

         throw keyException;
      }

      switch(wrappedKeyType) {
      case 1:
         key = ConstructKeys.toPublicKey(encoded, wrappedKeyAlgorithm);
         break;
      case 2:
         key = ConstructKeys.toPrivateKey(encoded, wrappedKeyAlgorithm);
         break;
      case 3:
         key = ConstructKeys.toSecretKey(encoded, wrappedKeyAlgorithm);
      }

      if (debug != null) debug.exit(16384L, className, messages[58], key);

      return (Key)key;
   }

   // First step of the string decoding: only strings shorter than two characters get their first character flipped.
   private static char[] scrambleChars(String value) {
      // Returns the array made by toCharArray, which the caller then changes in place. Empty input
      // comes back unchanged.
      char[] chars = value.toCharArray();
      if (chars.length == 0) {
         return chars;
      }
      int length;
      do {
         length = chars.length;
         if (length >= 2) {
            return chars;
         }
      } while (length == 0);
      chars[0] = (char)(chars[0] ^ 59);
      return chars;
   }

   // Second step of the string decoding: XOR every character with a five-byte rolling key.
   private static String unscrambleString(char[] chars) {
      // Works in place on the given array, and empty input becomes an empty interned string.
      int length = chars.length;
      if (length == 0) {
         return (new String(chars)).intern();
      }
      int index = 0;
      do {
         int key;
         // The value used for each character depends only on its index modulo 5, so the pattern
         // repeats every five characters.
         switch (index % 5) {
         case 0:
            key = 100;
            break;
         case 1:
            key = 93;
            break;
         case 2:
            key = 29;
            break;
         case 3:
            key = 56;
            break;
         default:
            key = 59;
            break;
         }
         chars[index] = (char)(chars[index] ^ key);
         index++;
      } while (index < length);
      // intern makes equal results share one String instance, but the class still compares names
      // with equals and equalsIgnoreCase.
      return (new String(chars)).intern();
   }

   // Decode the string table and the debug settings.
   static {
      // Runs once when the class loads, so messages, debug and className are ready before any
      // constructor reads them. All 67 entries go through the same two-step routine.
      for (int index = 0; index < messages.length; index++) {
         messages[index] = unscrambleString(scrambleChars(""));
      }
      // A null debug is treated throughout as tracing switched off.
      debug = Debug.getInstance(unscrambleString(scrambleChars("")));
      className = unscrambleString(scrambleChars(""));
   }

}
