/*
 * Carries the inputs for the password-based MAC in PBM: a salt, a one-way function identifier, an
 * iteration count and a MAC identifier. The constructor checks and stores them once, and the
 * getters only read them, since the class has no setters. The salt is cloned both when stored and
 * when returned, while the two AlgorithmId values are shared by reference. The checks here are
 * looser than those in PBM.engineInit, which also rejects an empty salt, a zero count and unlisted
 * algorithm names.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

public class PBMParameterSpec
implements AlgorithmParameterSpec
{

    /**
     * The salt array belongs to this object alone: it is stored and handed out only as clones.
     */
    private byte[] salt = null;
    private AlgorithmId owf = null;
    private int iterationCount = 0;
    private AlgorithmId mac = null;

    public
    PBMParameterSpec(byte[] salt,
                     AlgorithmId owf,
                     int iterationCount,
                     AlgorithmId mac) {
        if (debug != null) {
            Object[] params = { salt,
                                owf,
                                Integer.valueOf(iterationCount),
                                mac };
            debug.entry(16384L,
                        className,
                        strings[7],
                        params);
        }

        // A null salt is rejected, but an empty salt passes here and is refused later by
        // PBM.engineInit.
        if (salt == null) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[7],
                           strings[3]);
            }

            throw new IllegalArgumentException(strings[5]);
        }

        // Only null is checked for owf here; which one-way functions are allowed is decided in
        // PBM.engineInit.
        if (owf == null) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[7],
                           strings[1]);
            }

            throw new IllegalArgumentException(strings[4]);
        }

        // Zero passes this check even though PBM.engineInit requires at least 1; only negative
        // counts are refused here.
        if (iterationCount < 0) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[7],
                           strings[6]);
            }

            throw new IllegalArgumentException(strings[6]);
        }

        // As with owf, which MAC names are allowed is checked later in PBM.engineInit.
        if (mac == null) {
            if (debug != null) {
                debug.text(16384L,
                           className,
                           strings[7],
                           strings[2]);
            }

            throw new IllegalArgumentException(strings[2]);
        }

        // Because of the clone, later changes to the caller's array do not reach this spec, while
        // owf and mac keep the caller's references.
        this.salt = (byte[])salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;

        if (debug != null) {
            debug.exit(16384L,
                       className,
                       strings[7],
                       strings[3]);
        }
    } // PBMParameterSpec(byte[], AlgorithmId, int, AlgorithmId)

    public byte[]
    getSalt() {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[10]);
            // When tracing is on, the exit trace gets its own clone, so the logged array is
            // separate from the one returned.
            debug.exit(16384L,
                       className,
                       strings[10],
                       (byte[])salt.clone() );
        }

        // Each call returns a fresh clone, which lets PBM.engineInit zero its copy without
        // touching this spec.
        return (byte[])salt.clone();
    } // getSalt()

    public AlgorithmId
    getOwf() {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[9]);
            debug.exit(16384L,
                       className,
                       strings[9],
                       owf);
        }

        // Returned by reference, not copied.
        return owf;
    } // getOwf()

    public int
    getIterationCount() {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[8]);
            debug.exit(16384L,
                       className,
                       strings[8],
                       iterationCount);
        }

        // This value may be 0, which PBM.engineInit refuses.
        return iterationCount;
    } // getIterationCount()

    public AlgorithmId
    getMac() {
        if (debug != null) {
            debug.entry(16384L,
                        className,
                        strings[0]);

            debug.exit(16384L,
                       className,
                       strings[0],
                       mac);
        }

        return mac;
    } // getMac()





   
   
   /* ===
      The debug facility
      ---*/
      
      private static Debug debug =
            Debug.getInstance(charsToString(maskedToChars("")));
   
   /* ===
      The class name to use in debug messages
      ---*/
      
      private static String className =
            charsToString(maskedToChars(""));





    // Masked message strings
    private static final String[] strings = new String[] {
        /* 0 */  charsToString(maskedToChars("")),
        /* 1 */  charsToString(maskedToChars("")),
        /* 2 */  charsToString(maskedToChars("")),
        /* 3 */  charsToString(maskedToChars("")),
        /* 4 */  charsToString(maskedToChars("")),
        /* 5 */  charsToString(maskedToChars("")),
        /* 6 */  charsToString(maskedToChars("")),
        /* 7 */  charsToString(maskedToChars("")),
        /* 8 */  charsToString(maskedToChars("")),
        /* 9 */  charsToString(maskedToChars("")),
        /* 10 */  charsToString(maskedToChars(""))
    };


    // Unmasks the first character of a single-character string
    private static char[]
    maskedToChars(String maskedString) {
        char[] chars = maskedString.toCharArray();

        if (chars.length < 2) {
            if (chars.length == 0) {
                return chars;
            } else {
                // Uses the same scheme as PBM but with 0x0036 as the one-character key; strings of
                // two or more characters are returned untouched.
                chars[0] = (char)(((int)chars[0]) ^ 0x0036);
            }
        } 

        return chars;
    }

    // Removes the rolling five-key XOR mask and interns the result
    private static String
    charsToString(char[] chars) {
        // The five-key cycle differs from PBM's, so index 7 uses the key at 7 % 5 = 2, which is
        // 'B'.
        for (int i = 0;
             i < chars.length;
             i++) {
            int a = 0;
            switch(i % 5) {
                case 0:  a = '\u0014'; break;
                case 1:  a = 'K'; break;
                case 2:  a = 'B'; break;
                case 3:  a = '@'; break;
                default: a = '6'; break;
            }

            chars[i] = (char)(((int)chars[i]) ^ a);
        }

        // Interned so that equal unmasked strings share one instance.
        return new String(chars).intern();
    }
    
}
