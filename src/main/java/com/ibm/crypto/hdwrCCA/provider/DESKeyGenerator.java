/*
 * Generates DES secret keys for a JCE KeyGenerator, either in software from a SecureRandom or
 * through a hardware key-generation call, and can wrap the hardware key under a caller-supplied
 * label. The engineInit overloads set the mode fields (useHardware, hasLabel, label) and the
 * random source. engineGenerateKey reads those fields to pick a path: generateCcaKeyBytes for
 * hardware, or a loop of random bytes, adjustParity and the weak-key test for software. Trace
 * names, exception messages and call parameters are looked up by fixed index in the static strings
 * table, which buildStrings fills at class load through toXorChars and decodeString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * This class represents the provider implementation of the DES key generator.
 *
 */
public final class DESKeyGenerator extends KeyGeneratorSpi
{

    
    /**
     * Random source for the software path. It is set by the engineInit overloads, or created on
     * the first software key generation and then kept for later calls. A non-null value is
     * rejected whenever hardware mode is already selected or a parameter spec is used.
     */
    private java.security.SecureRandom random = null;

    /**
     * Only the spec-based engineInit sets this, for hardware types 0 and 1. A new instance starts
     * with false, so engineGenerateKey takes the software path until a spec selects hardware.
     */
    private boolean useHardware             = false;
    /**
     * True only for hardware type 0. It makes engineGenerateKey wrap the hardware key under label
     * before returning it.
     */
    private boolean hasLabel                = false;
    /**
     * Label taken from the spec for hardware type 0 and cleared to null for every other type. It
     * is handed unchanged to SymmetricKeyUtils.createWrappedKey; the trace only picks a different
     * message when it is null or empty.
     */
    private String label                    = null;
    
    /**
     * Table of 43 strings holding trace method names, exception messages, the SecureRandom
     * algorithm name, a charset name and the hardware call parameters. Every user reads it by a
     * fixed index, so adding or reordering entries in buildStrings shifts all of them.
     */
    private static final String[] strings   = buildStrings();
    /**
     * Trace sink. Every trace call in this class is guarded by a null check, so nothing is traced
     * when this is null.
     */
    private static Debug debug              = Debug.getInstance(decodeString(toXorChars("")));
    /**
     * Class name passed to each trace call alongside the method name taken from strings.
     */
    private static String className         = decodeString(toXorChars(""));
    
    /**
     * Public constructor.
     */
    public DESKeyGenerator()
    {
        // Only calls IBMJCECCA.initialize() between the entry and exit traces. No mode or random
        // state is set here, so a generator used without engineInit produces software keys from a
        // lazily created SecureRandom.
        if ( debug != null )
            debug.entry(16384L, className, strings[17]);

        IBMJCECCA.initialize();

        if ( debug != null )
            debug.exit(16384L, className, strings[17]);
        
    }
    
    
    /**
     * @see                     javax.crypto.KeyGeneratorSpi#engineInit(
     *                          java.security.SecureRandom)
     */
    protected void engineInit(java.security.SecureRandom random)
    {
        // Stores the caller's random, then rejects it if hardware mode is already on, because the
        // hardware path never reads this.random. A null random always passes and leaves the
        // software path to create its own source later.
        if ( debug != null )
            debug.entry(16384L, className, strings[8], random);

        this.random = random;
                
        /*
            Check for error...both a user input SecureRandom object and hardware 
            are being used.
         */
        if ( null != this.random && true == useHardware )
        {
            if ( debug != null )
            {
                debug.text(16384L, className, strings[8], strings[9]);
                debug.exit(16384L, className, strings[8]);
            }
            throw new InvalidParameterException(strings[9]);           
        }
                            
        if ( debug != null )
            debug.exit(16384L, className, strings[8]);
    }
    
    
    /**
     * @see             javax.crypto.KeyGeneratorSpi#engineInit(
     *                  java.security.spec.AlgorithmParameterSpec, 
     *                  java.security.SecureRandom)
     */
    protected void engineInit(AlgorithmParameterSpec params, 
                             java.security.SecureRandom random) 
                             throws InvalidAlgorithmParameterException      
    {
        // Only a CCAAlgorithmParameterSpec is accepted. A null params fails the instanceof test
        // and goes to the else branch, as does any other spec class.
        if ( debug != null )
            debug.entry(16384L, className, strings[8], params, random);

        // Ensure that the supplied params conforms to a CCAAlgorithmParameterSpec.
        // If it does not, then this is an error condition.
        if ( params instanceof CCAAlgorithmParameterSpec )
        {
            // Set the useHardware flag.
            byte whichHardware = ((CCAAlgorithmParameterSpec)params).getHwType();
            
            // Hardware type 1: the hardware key is returned without wrapping. The label fields are
            // cleared so a label from an earlier type-0 init does not carry over.
            if ( whichHardware == 1 )
            {
                this.useHardware    = true;
                this.hasLabel       = false; 
                this.label          = null;                
                if ( debug != null )                
                    debug.text(16384L, className, strings[8], strings[11]);                            
            }            
            else if ( whichHardware == 0 )
            {
                // Hardware type 0: the hardware key is wrapped afterwards using the label carried
                // in the spec.
                this.useHardware = true;
                this.hasLabel    = true;
                this.label       = ((CCAAlgorithmParameterSpec)params).getLabel();
                if ( debug != null )                
                    debug.text(16384L, className, strings[8], strings[15] + ((null == this.label || "".equals(this.label)) ? strings[14] : strings[12] + this.label));                
            }     
            else
            {
                // Any other hardware type value selects software generation and clears the label
                // state.
                this.useHardware    = false;
                this.hasLabel       = false;
                this.label          = null;
                if ( debug != null )                
                    debug.text(16384L, className, strings[8], strings[10]);            
            }                        
            
            // Get the key size conveyed in the CCAAlgorithmParameterSpec object.
            int keySize = ((CCAAlgorithmParameterSpec)params).getKeySize();
            
            // An error is generated if the key size is not correct.
            if ( (keySize != 0)  && 
                 (keySize != 56)  )
            {
                // Only key sizes 0 and 56 get past the check above; 64 or 112, for example, reach
                // this throw. The mode fields have already been updated, so they keep the new
                // values after this exception. The int overload, by contrast, accepts only 56.
                if ( debug != null )
                {                
                    debug.text(16384L, className, strings[8], strings[13]);
                    debug.exit(16384L, className, strings[8]);
                }
                throw new InvalidParameterException(strings[13]);           
            }
            
            // With a spec, any non-null random is rejected, in software mode as well as hardware
            // mode. Because only null gets past the check, a successful call also drops any random
            // stored by an earlier init. Software generation then builds its own source on first
            // use.
            this.random = random;
            
            if ( null != this.random )
            {
                if ( debug != null )                           
                {
                    debug.text(16384L, className, strings[8], strings[9]);
                    debug.exit(16384L, className, strings[8]);
                }
                throw new InvalidAlgorithmParameterException(strings[9]);           
            }
            
            if ( debug != null )
                debug.exit(16384L, className, strings[8]);
            
        }
        else
        {
            // Reached for a null params or for any spec class other than
            // CCAAlgorithmParameterSpec.
            if ( debug != null )                    
            {
                debug.text(16384L, className, strings[8], strings[16]);
                debug.exit(16384L, className, strings[8]);
            }
            throw new InvalidAlgorithmParameterException(strings[16]);           
        }
                
    }

    
    /**
     * @see                     javax.crypto.KeyGeneratorSpi#engineInit(
     *                          int, java.security.SecureRandom)
     */
    protected void engineInit(int keysize, java.security.SecureRandom random)
    {
        // Accepts only 56 and leaves the mode fields untouched, so a hardware or software choice
        // from an earlier spec-based init stays in force. Random handling is delegated to
        // engineInit(SecureRandom), whose entry and exit traces appear nested inside this method's
        // traces.
        if ( debug != null )
            debug.entry(16384L, className, strings[8], new Integer(keysize), random);
    
        // Make sure that the only keysize accepted is valid.
        if ( keysize != 56 )
        {
            if ( debug != null )
            {                
                debug.text(16384L, className, strings[8], strings[13]);
                debug.exit(16384L, className, strings[8]);
            }
            throw new InvalidParameterException(strings[13]);           
        }

        // Set the SecureRandom object and perform the rest of this operation. 
        // Let engineInit(SecureRandom) check for input errors.
        engineInit(random);        

        if ( debug != null )
            debug.exit(16384L, className, strings[8]);
        
    }

    
    /**
     *  Generates and returns a new DES key. The key is random or can be
     *  generated by hardware.
     *  
     *  @return                                     A DES key
     */
    protected SecretKey engineGenerateKey()
    {
        // Stays null if the software DESKey constructor fails. That failure is only traced, so the
        // method then returns null instead of throwing.
        DESKey key = null;
        
        if ( debug != null )
            debug.entry(16384L, className, strings[3]);
        
        // Hardware path: the 64-byte block from generateCcaKeyBytes becomes the key material,
        // tagged with strings[5]. engineGenerateKey declares no checked exceptions, so an
        // InvalidKeyException is rethrown as a RuntimeException.
        if ( true == this.useHardware )
        {
            // Generate the token. 
            byte[] token = generateCcaKeyBytes();   
            
            // Create the key created by hardware in-the-clear
            try
            {
                key = new DESKey(strings[5], token);
            }
            catch(InvalidKeyException e) 
            { 
                if ( debug != null )
                {
                    debug.exception(16384L, className, strings[3], e);
                    debug.exit(16384L, className, strings[3]);
                }
                throw new RuntimeException(new String(strings[7] + e.getMessage())); 
            }

            // If a label was provided, wrap the key with it.
            if ( true == this.hasLabel )
            {
                // Label path: the encoded bytes of the hardware key are passed with the label to
                // createWrappedKey, and the result replaces key under the tag strings[4]. Any
                // exception in this block becomes a RuntimeException whose message starts with
                // strings[6].
                try
                {   
                    // Create a symmetric key util object.
                    SymmetricKeyUtils symKeyUtils = new SymmetricKeyUtils();
                    
                    // Get the clear key to protect.
                    byte[] clearKey     = key.getEncoded();
                    
                    // Get the wrapped key using the label provided.
                    byte[] reeKey       = symKeyUtils.createWrappedKey(this.label, clearKey);
                                
                    key = new DESKey(strings[4], reeKey);     
                }
                catch(Exception e) 
                { 
                    if ( debug != null )
                    {
                        debug.exception(16384L, className, strings[3], e);
                        debug.exit(16384L, className, strings[3]);
                    }
                    throw new RuntimeException(strings[6] + e.getMessage()); 
                }
            }
        }
        else
        {
            // Use software.
            // If a SecureRandom object was not provided as an input parameter,
            // then create one.
            if ( null == this.random )
            {
                // Creates the source lazily by the algorithm name in strings[2], falling back to
                // the default SecureRandom if no provider offers that name. The result is stored,
                // so later software keys from this generator reuse it.
                try
                {
                    this.random = java.security.SecureRandom.getInstance(strings[2]);
                }
                catch(NoSuchAlgorithmException e)
                {
                    if ( null != debug )
                        debug.exception(16384L, className, strings[3], e);
                    
                    this.random = new java.security.SecureRandom();
                }
            }
            
            // Generate random bits until we get a key that is not considered
            // weak.   
            try
            {   
                // A DES key is 8 bytes. Each pass draws 8 fresh bytes and sets odd parity on every
                // byte, then repeats while DESKeySpec.isWeak reports a weak or semi-weak key.
                // Parity is set before the test so the bytes tested are exactly the bytes used as
                // the key.
                byte[] data = new byte[8];
                do
                {
                    this.random.nextBytes(data);
                    adjustParity(data, 0);
                } while (DESKeySpec.isWeak(data, 0));
                key = new DESKey(data);
            }   
            catch(java.security.InvalidKeyException e) 
            { 
                // Only traced; key remains null and null is returned to the caller.
                if ( debug != null )
                    debug.exception(16384L, className, strings[3], e);

            }
        }
        
        if ( debug != null )
            debug.exit(16384L, className, strings[3], key);
        
        // Return the generated key, or null if generation failed.
        return key;
    }


    /**
     * Calls HIKM.CSNBKGNJ with zeroed input buffers, three parameter strings encoded to bytes, and
     * two 64-byte output blocks, then returns the first output block. An encoding failure, an
     * IllegalArgumentException from the call, or a non-zero return code becomes a
     * RuntimeException, so callers get either a key block or an exception.
     */
    private byte[] generateCcaKeyBytes()
    {        
        // Set up a HexDumpEncoder for output if debug is on.
        HexDumpEncoder dhe = null; // so it's null if debug is off
        // The hex encoder is created only when tracing is on. dhe is used only inside blocks
        // guarded by the same null check on debug.
        if ( null != debug ) 
        {
            debug.entry(16384L,
                        className,
                        strings[33]);
            dhe = new HexDumpEncoder();
        }
        
        HIKM hwKeyMgr = new HIKM();
        
        // Native arguments
        hikmNativeInteger retCode       = new hikmNativeInteger(0);
        // The return code, verbData and key length start at 0 and are passed as holders that are
        // read back after the call. retCode and verbData feed the error check and the failure
        // message.
        hikmNativeInteger verbData      = new hikmNativeInteger(0);
        hikmNativeInteger keyLen        = new hikmNativeInteger(0);
        // Zero-length arrays fill the three optional argument positions.
        byte lenA[]                     = new byte[0];                         // Optional
        byte lenX[]                     = new byte[0];                         // Optional
        byte lenY[]                     = new byte[0];                         // Optional

        // Arguments passed as encoded strings
        byte encodedParam1[];
        byte encodedParam2[];
        byte encodedParam3[];
        try
        {
            // Each parameter is encoded in the charset named by strings[19]. If the JVM lacks that
            // charset, the method traces the exception and throws a RuntimeException with message
            // strings[40].
            encodedParam1 = new String(strings[25]).getBytes(strings[19]);
            encodedParam2 = new String(strings[37]).getBytes(strings[19]);
            encodedParam3 = new String(strings[29]).getBytes(strings[19]);
        }
        catch (UnsupportedEncodingException e)
        {
            if ( null != debug )
            {
                debug.exception(16384L,
                            className,
                            strings[33],
                            e);
                debug.exit(16384L,
                            className,
                            strings[21]);
            }
            throw new RuntimeException(strings[40]);
        }

        // Eight-byte rule argument, zeroed explicitly before the call.
        byte tmpRule[]                  = new byte[8];
        for ( int i = 0; i < tmpRule.length; i++ )
            tmpRule[i] = 0;

        // Generated key fields
        byte outputKeyBlock[]           = new byte[64]; // Required
        // The output key block is 64 bytes and is zeroed before being handed to the call.
        for ( int i = 0; i < outputKeyBlock.length; i++ )
            outputKeyBlock[i] = 0;

        // The copy field is a separate array of the same size and content, so the call receives
        // two distinct output buffers.
        byte outputKeyBlockCopy[]       = (byte[]) outputKeyBlock.clone();

        // Pre-call trace dumps every argument, including both output blocks while they are still
        // zeroed.
        if ( null != debug ) 
        {                
            String rhStr    = dhe.encodeBuffer(lenA);
            String wkStr    = dhe.encodeBuffer(lenX);
            String trStr    = dhe.encodeBuffer(lenY);
            String p1Str    = dhe.encodeBuffer(encodedParam1);
            String p2Str    = dhe.encodeBuffer(encodedParam2);
            String p3Str    = dhe.encodeBuffer(encodedParam3);
            String rStr     = dhe.encodeBuffer(tmpRule);
            String eStr     = dhe.encodeBuffer(outputKeyBlock);
            String uStr     = dhe.encodeBuffer(outputKeyBlockCopy);
            
            String eoutStr  = strings[32] + retCode.getValue()     + strings[24] + 
                verbData.getValue()    + strings[18] + keyLen.getValue()      + strings[36] + 
                rhStr       + strings[28] + wkStr           + strings[20] + 
                trStr       + strings[39] + p1Str           + strings[31] + 
                p2Str       + strings[23] + p3Str           + strings[42] + 
                rStr        + strings[35] + eStr            + strings[27] + 
                uStr        + "\n";
            
            debug.text(16384L,
                        className,
                        strings[33],
                        eoutStr);
        }

        try
        {
            // Argument order must match the call's parameter list, with the two 64-byte arrays in
            // the output positions. Only IllegalArgumentException is caught here; any other
            // runtime exception propagates unchanged.
            hwKeyMgr.CSNBKGNJ(retCode,
                        verbData,
                        keyLen,
                        lenA,
                        encodedParam1,
                        encodedParam2,
                        encodedParam3,
                        tmpRule,
                        lenX,
                        lenY,
                        outputKeyBlock, // out: Generated key field
                        outputKeyBlockCopy);// out: Generated key copy field        
        }
        catch (IllegalArgumentException e)
        {
            if ( null != debug )
            {
                debug.exception(16384L,
                            className,
                            strings[33],
                            e);
                debug.exit(16384L,
                            className,
                            strings[21]);
            }
            throw new RuntimeException(strings[38] + e);
        }

        // Post-call trace repeats the input dumps but replaces both output blocks with a length
        // marker, for example "[64 bytes not shown]", so the generated key never reaches the
        // trace.
        if ( null != debug ) 
        {
                
            String lhStr = dhe.encodeBuffer(lenA);
            String wkStr = dhe.encodeBuffer(lenX); 
            String trStr = dhe.encodeBuffer(lenY);
            String p1Str = dhe.encodeBuffer(encodedParam1);
            String p2Str = dhe.encodeBuffer(encodedParam2);
            String p3Str = dhe.encodeBuffer(encodedParam3);
            String rStr  = dhe.encodeBuffer(tmpRule);
            // The generated key material is not written to the trace.
            String eStr  = "[" + outputKeyBlock.length + " bytes not shown]";
            String uStr  = "[" + outputKeyBlockCopy.length + " bytes not shown]";
            
            String outStr =  strings[30] + retCode.getValue() + strings[24] + 
                     verbData.getValue() + strings[18] + keyLen.getValue() + strings[36] +
                     lhStr    + strings[28] + wkStr         + strings[20] + 
                     trStr    + strings[39] + p1Str         + strings[31] + 
                     p2Str    + strings[23] + p3Str         + strings[42] + 
                     rStr     + strings[35] + eStr          + strings[27] + 
                     uStr     + "\n";
                     
            debug.text(16384L,
                            className,
                            strings[33],
                            outStr);
        }
        
        // Check for errors.
        if ( 0 != retCode.getValue() )
        {
            // Any non-zero return code is treated as failure. The exception message carries both
            // the return code and the verbData value read from their holders.
            if ( null != debug )
            {
                debug.text(16384L,
                                className,
                                strings[33],
                                strings[22] + 
                                retCode.getValue() + strings[41] + 
                                verbData.getValue());
                debug.exit(16384L,
                                className,
                                strings[33]);
            }
            throw new RuntimeException(strings[34] +
                                        retCode.getValue() + strings[26] + 
                                        verbData.getValue()  );
        }
        else if ( null != debug ) 
            debug.exit(16384L,
                            className,
                            strings[33]);

        // Only the first output block is returned; the copy block is not used after the call.
        return outputKeyBlock;
        
    } 

          
    /**
     * Sets or clears the low bit of each of the eight key bytes starting at
     * byteOffset, depending on how many parity masks each byte matches.
     */
    static void adjustParity(byte byteArray[], int byteOffset)
    {
        // A null array is returned unchanged. Otherwise byteOffset + 8 must not exceed the array
        // length, or the loop throws ArrayIndexOutOfBoundsException.
        int parity = 0;
        
        if ( null != debug )
            debug.entry(16384L, className, strings[0], byteArray, new Integer(byteOffset));

        if ( null == byteArray )
        {
            if ( null != debug )
                debug.exit(16384L, className, strings[1]);
            
            return;   
        }
                
        // Each of the eight bytes is handled on its own, starting at byteOffset.
        for (int i = 0; i < 8; i++)
        {
            parity = 0;
            
            // parityMasks covers bits 7 down to 1, so parity counts the set bits among the seven
            // high bits. Bit 0 is then chosen to give each byte an odd total.
            for (int y = 0; y < parityMasks.length; y++)
            {
                if ((byteArray[i + byteOffset] & parityMasks[y]) == parityMasks[y])
                    parity++;
            }

            // Examples: 0x00 has no high bits set, so parity is even and the byte becomes 0x01.
            // 0x03 has one high bit (0x02), so parity is odd and the low bit is cleared, giving
            // 0x02. 0xFE has seven high bits and stays 0xFE.
            if ((parity & 1) == 1)   // Odd number of bits?
            {
                byteArray[i + byteOffset] = (byte) (byteArray[i + byteOffset] & 0xFE); 
            }
            else                    // Even number of bits
            {
                byteArray[i + byteOffset] = (byte) (byteArray[i + byteOffset] | 0x01); 
            }
        }
        
        if ( null != debug )
            debug.exit(16384L, className, strings[0]);

        return; 
    }

     
    /**
     * This table represents each key parity bit mask.
     */
    private static final byte parityMasks[] = 
    {
        (byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02
    };

    /**
     * Fills the table with a labeled loop. i starts at -1; each pass decodes str, stores the
     * result in arr[i + 1], advances i and continues, until case 41 stores arr[42] and returns.
     * Each case resets str before continuing, so every entry is decoded from the text assigned for
     * that position.
     */
    private static String[] buildStrings()
    {
        // The size must match the last index written, which is 42 in case 41.
        String arr[] = new String[43];
        String str = "";
        bind:
        for ( int i = -1 ;;)
        {
            // Decoding happens before the switch, so the value stored in each case comes from the
            // str current on that pass.
            String val = decodeString( toXorChars( str ));
            switch (i)
            {
                case -1:
                {
                    arr[0] = val;
                    i=0;
                    str = "";
                continue bind;
                }
                case 0:
                {
                    arr[1] = val;
                    i=1;
                    str = "";
                continue bind;
                }
                case 1:
                {
                    arr[2] = val;
                    i=2;
                    str = "";
                continue bind;
                }
                case 2:
                {
                    arr[3] = val;
                    i=3;
                    str = "";
                continue bind;
                }
                case 3:
                {
                    arr[4] = val;
                    i=4;
                    str = "";
                continue bind;
                }
                case 4:
                {
                    arr[5] = val;
                    i=5;
                    str = "";
                continue bind;
                }
                case 5:
                {
                    arr[6] = val;
                    i=6;
                    str = "";
                continue bind;
                }
                case 6:
                {
                    arr[7] = val;
                    i=7;
                    str = "";
                continue bind;
                }
                case 7:
                {
                    arr[8] = val;
                    i=8;
                    str = "";
                continue bind;
                }
                case 8:
                {
                    arr[9] = val;
                    i=9;
                    str = "";
                continue bind;
                }
                case 9:
                {
                    arr[10] = val;
                    i=10;
                    str = "";
                continue bind;
                }
                case 10:
                {
                    arr[11] = val;
                    i=11;
                    str = "";
                continue bind;
                }
                case 11:
                {
                    arr[12] = val;
                    i=12;
                    str = "";
                continue bind;
                }
                case 12:
                {
                    arr[13] = val;
                    i=13;
                    str = "";
                continue bind;
                }
                case 13:
                {
                    arr[14] = val;
                    i=14;
                    str = "";
                continue bind;
                }
                case 14:
                {
                    arr[15] = val;
                    i=15;
                    str = "";
                continue bind;
                }
                case 15:
                {
                    arr[16] = val;
                    i=16;
                    str = "";
                continue bind;
                }
                case 16:
                {
                    arr[17] = val;
                    i=17;
                    str = "";
                continue bind;
                }
                case 17:
                {
                    arr[18] = val;
                    i=18;
                    str = "";
                continue bind;
                }
                case 18:
                {
                    arr[19] = val;
                    i=19;
                    str = "";
                continue bind;
                }
                case 19:
                {
                    arr[20] = val;
                    i=20;
                    str = "";
                continue bind;
                }
                case 20:
                {
                    arr[21] = val;
                    i=21;
                    str = "";
                continue bind;
                }
                case 21:
                {
                    arr[22] = val;
                    i=22;
                    str = "";
                continue bind;
                }
                case 22:
                {
                    arr[23] = val;
                    i=23;
                    str = "";
                continue bind;
                }
                case 23:
                {
                    arr[24] = val;
                    i=24;
                    str = "";
                continue bind;
                }
                case 24:
                {
                    arr[25] = val;
                    i=25;
                    str = "";
                continue bind;
                }
                case 25:
                {
                    arr[26] = val;
                    i=26;
                    str = "";
                continue bind;
                }
                case 26:
                {
                    arr[27] = val;
                    i=27;
                    str = "";
                continue bind;
                }
                case 27:
                {
                    arr[28] = val;
                    i=28;
                    str = "";
                continue bind;
                }
                case 28:
                {
                    arr[29] = val;
                    i=29;
                    str = "";
                continue bind;
                }
                case 29:
                {
                    arr[30] = val;
                    i=30;
                    str = "";
                continue bind;
                }
                case 30:
                {
                    arr[31] = val;
                    i=31;
                    str = "";
                continue bind;
                }
                case 31:
                {
                    arr[32] = val;
                    i=32;
                    str = "";
                continue bind;
                }
                case 32:
                {
                    arr[33] = val;
                    i=33;
                    str = "";
                continue bind;
                }
                case 33:
                {
                    arr[34] = val;
                    i=34;
                    str = "";
                continue bind;
                }
                case 34:
                {
                    arr[35] = val;
                    i=35;
                    str = "";
                continue bind;
                }
                case 35:
                {
                    arr[36] = val;
                    i=36;
                    str = "";
                continue bind;
                }
                case 36:
                {
                    arr[37] = val;
                    i=37;
                    str = "";
                continue bind;
                }
                case 37:
                {
                    arr[38] = val;
                    i=38;
                    str = "";
                continue bind;
                }
                case 38:
                {
                    arr[39] = val;
                    i=39;
                    str = "";
                continue bind;
                }
                case 39:
                {
                    arr[40] = val;
                    i=40;
                    str = "";
                continue bind;
                }
                case 40:
                {
                    arr[41] = val;
                    i=41;
                    str = "";
                continue bind;
                }
                case 41:
                {
                    arr[42] = val;
                    return arr;
                }
            }
        }
    }
    private static char[] toXorChars(String str)
    {
        // toCharArray returns a new array, so the in-place changes made here and in decodeString
        // never affect str. Empty and multi-character arrays come back unchanged; only a single
        // character gets the extra 0x4F mask below, before decodeString applies its own key.
        char arr[] = str.toCharArray();
        if (arr.length == 0)
            return arr;
        if (arr.length >= 2)
            return arr;
        while (arr.length == 0)
        {
        }
        // a single character is masked once more
        arr[0] ^= 0x4F;
        return arr;
    }
    /**
     * XORs each character in place with a key chosen by its position modulo 5, then returns the
     * interned string. An empty array returns immediately.
     */
    private static String decodeString(char arr[])
    {
        if (arr.length == 0)
            return new String(arr).intern();
        // b records whether the array has more than one character. For a single character the loop
        // condition is true on the first pass; index 0 is processed, then b becomes true and i
        // becomes 1, which ends the loop.
        boolean b = arr.length > 1;
        int j = 0, i = arr.length;
        while(b?j< i:true)
        {
            // xor each character with a repeating five-value key
                char c = arr[j];
                    // The key repeats every five positions: positions 0 and 5 use 0x76, 1 and 6
                    // use 0x49, and 2 and 7 use 0x22. For example, 7 % 5 == 2 selects 0x22.
                    c ^= (j % 5) == 0 ?0x76:((j % 5) == 1)?0x49:((j % 5) == 2)?0x22:((j % 5) == 3)?0x44:0x4F;
                arr[j] = c;
            j++;
            if (!b)
            {
                b=true;
                i = j;
            }
        }
        // Interning makes equal decoded strings share one instance across the table and the other
        // static fields.
        return new String(arr).intern();
    }
}
