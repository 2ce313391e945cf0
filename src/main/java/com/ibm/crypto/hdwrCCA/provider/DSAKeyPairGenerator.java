/*
 * Implements a DSA KeyPairGeneratorSpi whose settings live in fields between calls: one of the two
 * initialize methods records the key size, domain parameters, hardware attributes, optional label
 * and random source, and generateKeyPair reads them. When no domain parameters were given,
 * generateKeyPair fills them in from the key size, using fixed values for 512, 768 and 1024 bits
 * and a parameter generator for other sizes. The pair itself comes from a KeyPairUtils instance
 * through initDSA, exportKeyToken, generateSymmetricKey and unwrapKeyPair calls, in that order.
 * Trace text comes from a table decoded once at class load, and every trace call is skipped when
 * debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator extends KeyPairGeneratorSpi
{
    // Indices into the masked message table.
    private static final int CMSG_SET_DEFAULT_EXIT_B = 0;
    private static final int CMSG_SET_DEFAULT_EXIT_D = 1;
    private static final int CMSG_SET_DEFAULT = 2;
    private static final int CMSG_SET_DEFAULT_EXIT_C = 3;
    private static final int CMSG_SET_DEFAULT_EXIT_A = 4;
    private static final int CMSG_PARAM_GEN_ALGORITHM = 5;
    private static final int CMSG_BAD_PARAMS = 6;
    private static final int CMSG_BAD_KEYSIZE = 7;
    private static final int CMSG_INIT_PARAMS = 8;
    private static final int CMSG_BAD_PARAMS_TRACE = 9;
    private static final int CMSG_BAD_KEYSIZE_TRACE = 10;
    private static final int CMSG_CTOR_ENTRY = 11;
    private static final int CMSG_GEN_KEY = 12;
    private static final int CMSG_INTERNERR = 13;

    /**
     * Used when generateKeyPair runs with no initialize call, which then selects the fixed 512-bit
     * parameters.
     */
    private int keySize = 512;
    /**
     * Stays null until set by an initialize call or by generateKeyPair, which creates a new
     * SecureRandom and keeps it for later calls.
     */
    java.security.SecureRandom random = null;
    /**
     * Null means generateKeyPair derives the domain parameters from keySize; initialize(int, ...)
     * resets it to null.
     */
    private DSAParameterSpec paramSpec;
    private DSAKeyHWAttributes attributes = null;
    /**
     * Only set from a DSAHWKeyParameterSpec and cleared by initialize(int, ...); passed to initDSA
     * as is, possibly null.
     */
    private byte[] label;
    private static Debug debug;
    private static String debugTag;
    private static final String[] messages;

    // Trace and message strings are stored masked and decoded once at class load.
    static
    {
        // Fourteen entries, one per CMSG index 0 to 13.
        String[] table = new String[14];
        table[0] = unmaskString(unmaskChars(""));
        table[1] = unmaskString(unmaskChars(""));
        table[2] = unmaskString(unmaskChars(""));
        table[3] = unmaskString(unmaskChars(""));
        table[4] = unmaskString(unmaskChars(""));
        table[5] = unmaskString(unmaskChars(""));
        table[6] = unmaskString(unmaskChars(""));
        table[7] = unmaskString(unmaskChars(""));
        table[8] = unmaskString(unmaskChars(""));
        table[9] = unmaskString(unmaskChars(""));
        table[10] = unmaskString(unmaskChars(""));
        table[11] = unmaskString(unmaskChars(""));
        table[12] = unmaskString(unmaskChars(""));
        table[13] = unmaskString(unmaskChars(""));
        messages = table;
        // Code below treats a null debug as tracing switched off.
        debug = Debug.getInstance(unmaskString(unmaskChars("")));
        debugTag = unmaskString(unmaskChars(""));
    }

    public void DSAKeyPairGenerator()
    {
        if (debug != null)
        {
            // Only emits a paired entry and exit trace; it sets no fields.
            debug.entry(16384L, debugTag, messages[CMSG_CTOR_ENTRY]);
            debug.exit(16384L, debugTag, messages[CMSG_CTOR_ENTRY]);
        }
    }  // end DSAKeyPairGenerator()



    @Override
    public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidParameterException
    {
        if (debug != null)
        {
            Object[] entryArgs = {params, random};
            debug.entry(16384L, debugTag, messages[CMSG_INIT_PARAMS], entryArgs);
        } // end if

        if (params instanceof DSAHWKeyParameterSpec)
        {
            paramSpec = ((DSAHWKeyParameterSpec) params).getDSAParamSpec();
            attributes = ((DSAHWKeyParameterSpec) params).getAttributes();
            label = ((DSAHWKeyParameterSpec) params).getLabel();
            keySize = ((DSAHWKeyParameterSpec) params).getKeySize();
            // For example 576 passes because 576 % 64 == 0, while 600 fails the modulo test
            // (remainder 24) and 1088 exceeds the upper bound.
            if ((keySize < 512) || (keySize > 1024) || ((keySize % 64) != 0))
            {
                if (debug != null) {
                    debug.text(16384L, debugTag, messages[CMSG_INIT_PARAMS], messages[CMSG_BAD_KEYSIZE_TRACE]);
                }
                throw new InvalidParameterException(messages[CMSG_BAD_KEYSIZE]);
            } // end if
        } // end if

        else if (params instanceof DSAParameterSpec)
        {
            paramSpec = (DSAParameterSpec) params;
            // Plain DSA parameters get the default attributes (0, 3); keySize and label keep their
            // previous values, and keySize is not consulted later because paramSpec is now
            // non-null.
            attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
        } // end else

        else
        {
            if (debug != null) {
                debug.text(16384L, debugTag, messages[CMSG_INIT_PARAMS], messages[CMSG_BAD_PARAMS_TRACE]);
            }
            throw new InvalidAlgorithmParameterException(messages[CMSG_BAD_PARAMS]);
        } // end else

        // Reached only on success, so a rejected call leaves the earlier random source in place.
        this.random = random;
    } // end initialize(AlgorithmParameterSpec, SecureRandom)



    @Override
    public void initialize(int keySize, java.security.SecureRandom random) throws InvalidParameterException {
        if (debug != null) {
            Object[] entryArgs = {new Integer(keySize), random};
            debug.entry(16384L, debugTag, messages[CMSG_INIT_PARAMS], entryArgs);
        } // end if
        
        if ((keySize < 512) || (keySize > 1024) || ((keySize % 64) != 0)) {
            if (debug != null) {
                debug.text(16384L, debugTag, messages[CMSG_INIT_PARAMS], messages[CMSG_BAD_KEYSIZE]);
            }
            throw new InvalidParameterException(messages[CMSG_BAD_KEYSIZE]);
        } // end if

        this.keySize = keySize;
        this.random = random;
        // Clearing paramSpec makes generateKeyPair derive parameters for this size rather than
        // reuse ones from an earlier initialize call.
        paramSpec = null;
        attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
        label = null;

    } // end initialize(int, SecureRandom)



    @Override
    public KeyPair generateKeyPair() throws InternalError {
    	// A new helper is created on every call and dropped afterwards.
    	KeyPairUtils kpu = new KeyPairUtils();
    	 
        if(debug != null)
        {
        	debug.entry(16384L, debugTag, messages[CMSG_GEN_KEY]);
        }

        // For example, after initialize(768, r) paramSpec is null here, so the fixed 768-bit set
        // is installed before key generation.
        if (paramSpec == null) {
            setDefaultParameterSpec();
        } // end if

        // Covers at least the case where no initialize call has run at all.
        if(attributes == null){
        	attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
        }
        
        // Fall back to a default random source
        if (random == null) {
            random = new java.security.SecureRandom();
        } // end if

        
        try {
        	// The length handed to initDSA is the bit length of P, not keySize, so with
        	// caller-supplied parameters their modulus decides the key size.
        	kpu.initDSA(paramSpec.getP().bitLength(), random, attributes, label, paramSpec);
        }catch (InvalidParameterException ipe){
			if (debug != null) {
				debug.exception(16384L, debugTag, messages[CMSG_GEN_KEY], ipe);
			} // end if
			// The checked exception is reported only to the trace; the InternalError carries a
			// table message and not the cause.
			throw new InternalError(messages[CMSG_INTERNERR]);
		}
        
        // Each result feeds the next call: the export token goes into generateSymmetricKey and
        // that token into unwrapKeyPair, so the order cannot change.
        byte[] exportToken = kpu.exportKeyToken((Key) null);
        byte[] DESToken = kpu.generateSymmetricKey(exportToken);
        KeyPair newPair = kpu.unwrapKeyPair(DESToken);
        
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[CMSG_GEN_KEY], newPair);
        } // end if

        return newPair;
    } // end generateKeyPair



    private void setDefaultParameterSpec() throws Error {
        if(debug != null)
        {
        	debug.entry(8192L, debugTag, messages[CMSG_SET_DEFAULT]);
        }

        AlgorithmParameterGenerator apg;
        AlgorithmParameters algParams;

       // Sizes reaching here have passed validation or are the 512 default; 512, 768 and 1024 use
       // fixed parameter sets, and others such as 576 or 960 are generated.
       switch (keySize) {
            case 512:
                paramSpec = new DSAParameterSpec(DSAParameterGenerator.fixedValueD, 
                                                  DSAParameterGenerator.fixedValueE, 
                                                  DSAParameterGenerator.fixedValueF
                                                 );
                if (debug != null) {
                    debug.exit(8192L, debugTag, messages[CMSG_SET_DEFAULT_EXIT_A]);
                } // end if
                return;

            case 768:
                paramSpec = new DSAParameterSpec(DSAParameterGenerator.fixedValueG, 
                                                  DSAParameterGenerator.fixedValueH, 
                                                  DSAParameterGenerator.fixedValueI
                                                 );
                if (debug != null) {
                    debug.exit(8192L, debugTag, messages[CMSG_SET_DEFAULT_EXIT_B]);
                } // end if
                return;

            case 1024:
                paramSpec = new DSAParameterSpec(DSAParameterGenerator.fixedValueJ, 
                                                  DSAParameterGenerator.fixedValueK, 
                                                  DSAParameterGenerator.fixedValueL
                                                 );
                if (debug != null) {
                    debug.exit(8192L, debugTag, messages[CMSG_SET_DEFAULT_EXIT_C]);
                } // end if
                return;

            default:

                // generate
                try {	
                    // The algorithm name is taken from the decoded table; if no provider offers
                    // it, a bare Error with no message or cause is thrown.
                    apg = AlgorithmParameterGenerator.getInstance(messages[CMSG_PARAM_GEN_ALGORITHM]);
                } // end try

                catch (NoSuchAlgorithmException e) {
                    if (debug != null) {
                        debug.exception(8192L, debugTag, messages[CMSG_SET_DEFAULT], e);
                    } // end if
                    throw new java.lang.Error();
                } // end catch

                
                // generate parameters for keySize
                apg.init(keySize, random);
                // Produces fresh parameters sized for keySize, for example 640 bits.
                algParams = apg.generateParameters();

                // get parameters in exportable format, but must convert -> spec
                try {
                    // Converts the generated AlgorithmParameters into the DSAParameterSpec form
                    // that initDSA takes; a failed conversion also ends in a bare Error.
                    paramSpec = algParams.getParameterSpec(DSAParameterSpec.class);
                } // end try
             
                catch (InvalidParameterSpecException e) {
                    if (debug != null) {
                        debug.exception(8192L, debugTag, messages[CMSG_SET_DEFAULT], e);
                    } // end if
                    throw new java.lang.Error();
                } // end catch
                if (debug != null) {
                	debug.exit(8192L, debugTag, messages[CMSG_SET_DEFAULT_EXIT_D]);
                } 
                return;
        } // end switch
    } // end setDefaultParameterSpec



    /**
     * toCharArray gives a new array, so unmaskString can change it in place without touching the
     * literal.
     */
    private static char[] unmaskChars(String s) {
        char[] chars = s.toCharArray();
        // Single-character strings carry an extra mask on their only char.
        if (chars.length == 1) {
            // Applied before the per-position key, so a one-character string has its char XORed
            // with 0x55 and then 98, a net XOR of 0x37.
            chars[0] ^= 0x55;
        }
        return chars;
    } // end unmaskChars



    private static String unmaskString(char[] chars) {
        // Each char is XORed with a key chosen by its position modulo 5, cycling through 98, 116,
        // 29, 37 and 85; for example index 7 gives 7 % 5 = 2 and key 29.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    } // end unmaskString
    
} // end class DSAKeyPairGenerator
