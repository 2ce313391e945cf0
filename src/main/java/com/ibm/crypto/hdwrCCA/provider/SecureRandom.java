/*
 * Supplies random bytes to the Java security framework by calling a HIKM object's native routines
 * in fixed-size chunks. A static capability flag picks the chunk size and routine: 8192-byte
 * requests through CSNBRNGLJ, or 8-byte requests through CSNBRNGJ. Each chunk lands in a scratch
 * buffer, and only the requested prefix is copied to the caller's array. Return, reason and
 * exit-data holders are instance fields that every native call overwrites, so the generating and
 * seeding methods are synchronized. Seeding changes nothing, and seed generation is refused.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandomSpi;

public final class SecureRandom extends SecureRandomSpi 
{
    /**
     * Fixes the serialized-form identity of this class.
     */
    static final long         serialVersionUID     = 3710442104357176287L;

    // Encoded string table, decoded when the class is loaded
    private static final String[] strings = new String[] {
        xorToString(toCharArrayXor("")), //0
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor("")),
            xorToString(toCharArrayXor(""))
    };

    /**
     * Null when tracing is off. Every trace call below is guarded by a null check, so tracing adds
     * no work when disabled.
     */
    private static Debug      debug                = 
        Debug.getInstance(xorToString(toCharArrayXor("")));
    private static String     className            = xorToString(toCharArrayXor(""));
                              /**
                               * One HIKM per instance, created in the constructor and used for
                               * every native random call this instance makes.
                               */
                              private HIKM   keyManager;
    
	/**
	 * Static, yet each constructor replaces it with a new CryptoCapabilities. engineNextBytes
	 * reads the chunk-size flag through a static getter rather than through this field.
	 */
	private static CryptoCapabilities capabilities = null;

                  /**
                   * Output holder that each native call overwrites. The pre-call trace report
                   * therefore shows the value left by the previous call.
                   */
                  private hikmNativeInteger  returnCode           = 
                      new hikmNativeInteger(0);
                  private hikmNativeInteger  reasonCode           = 
                      new hikmNativeInteger(0);
                  /**
                   * Four-byte exit-data buffer handed to both native routines together with its
                   * length holder.
                   */
                  private byte[]    exitData             = new byte[4];
                  private hikmNativeInteger  exitDataLength       = 
                      new hikmNativeInteger(0);
	/**
	 * Filled in the constructor from the bytes of strings[3] under the charset named by
	 * strings[0]. Both native routines receive it as their rule array.
	 */
	byte[] ruleArray = null;
    /**
     * Scratch buffer sized to whole chunks and reallocated on each engineNextBytes call, so it can
     * exceed the caller's array.
     */
    private byte [] temp;

    /**
     * The native helper and capabilities object are created before the rule array, and the rule
     * array is ready before any call to engineNextBytes.
     */
    public SecureRandom()
    {
        if (debug != null)
            debug.entry(16384L, SecureRandom.className, 
                        SecureRandom.strings[1]);

        this.keyManager = new HIKM();
        SecureRandom.capabilities = new CryptoCapabilities();

            try {
                // The charset comes from the string table, so an unsupported name is treated as an
                // internal failure: it is traced and rethrown as InternalError.
                this.ruleArray =  
                    new String(SecureRandom.strings[3]).getBytes(SecureRandom.strings[0]);
                    } catch (UnsupportedEncodingException ex) {
                        if(debug != null) {
                            debug.exception(16384L, className, strings[1], ex);
                        }
                        throw new InternalError(SecureRandom.strings[2]);
                    }

        if (debug != null)
            debug.exit(16384L, SecureRandom.className, 
                           SecureRandom.strings[1]);
    }

    /**
     * The seed is ignored; construction is identical to the no-argument constructor.
     */
    public SecureRandom (byte[] seed)
    {
        this();
    }
    ;

    /**
     * Only traces the call. The seed never reaches the native routines and changes no state.
     */
    @Override
    public synchronized void engineSetSeed (byte[] seed)
    {
        if (debug != null)
        {
            debug.entry (16384L , className , 
                             strings[29], seed);
            debug.text (16384L, className , 
                            strings[29] , strings[28]);
            debug.exit (16384L, className ,
                            strings[29]);
        }
    }

    /**
     * Fills the caller's array chunk by chunk. A failing chunk throws before anything is copied,
     * so the caller's array is written only after every chunk succeeds.
     */
    @Override
    public synchronized void engineNextBytes (byte[] bytes) throws InternalError, RuntimeException
    {
        if (debug != null)
            debug.entry (16384L, 
                         SecureRandom.className, strings[18],
                         (bytes == null)? 
                         SecureRandom.strings[11]: 
                         Integer.valueOf(bytes.length), bytes);

        // A null array fails before any native call. An empty array gives zero loops, a
        // zero-length temp and a zero-length copy, so it returns without calling native code.
        if (bytes == null)
            throw new InternalError(SecureRandom.strings[5]);
        boolean is4096RNGLSupported = CryptoCapabilities.getIs4096RNGLSupported();
        int maxBytesAllowed;
        if (is4096RNGLSupported) { 
            maxBytesAllowed = 8192;
        } else {
            maxBytesAllowed = 8;
        }
        // Ceiling division. With 8192-byte chunks, 20000 bytes gives 2 full chunks plus a
        // remainder of 3616, so 3 loops and a temp of 24576 bytes. With 8-byte chunks, 20 bytes
        // gives 3 loops and a temp of 24 bytes.
        int numberOfLoops  = bytes.length/maxBytesAllowed;
        if (   (bytes.length%maxBytesAllowed)  > 0)
                numberOfLoops++;
        temp = new byte[numberOfLoops*maxBytesAllowed];
        byte [] resultRandomBytes = new byte[maxBytesAllowed];
        int desiredBytesLeftToGenerate = bytes.length;
        for (int j=0; j<numberOfLoops; j++ ) {
            try {
                if (is4096RNGLSupported) { 
                    hikmNativeInteger desiredBytesToGenerate = null;
                    // On the large-chunk path, the final partial chunk reallocates
                    // resultRandomBytes to exactly the remaining length. In the 20000-byte
                    // example, the third request asks for 3616 bytes, not 8192.
                    if (desiredBytesLeftToGenerate >= maxBytesAllowed)
                        desiredBytesToGenerate = new hikmNativeInteger(maxBytesAllowed);
                    else{
                        resultRandomBytes = new byte[desiredBytesLeftToGenerate];
                        desiredBytesToGenerate = new hikmNativeInteger(desiredBytesLeftToGenerate);
                    }
                    // Built only when tracing. The random output is reported by length, not by
                    // content.
                    if (null != debug){
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String exitData_out = "" + hex.encodeBuffer(this.exitData);
                        String ruleArray = "\n" + hex.encodeBuffer(this.ruleArray);
                        String resultRandomBytes_out = "<" + resultRandomBytes.length + " random bytes>";
                        String report =
                           SecureRandom.strings[14] + returnCode.getValue() +
                           SecureRandom.strings[8] + reasonCode.getValue() +
                           SecureRandom.strings[23] + exitDataLength.getValue() +
                           SecureRandom.strings[17] + exitData_out +
                           SecureRandom.strings[10] + SecureRandom.strings[4]+ ruleArray +
                           SecureRandom.strings[20] + SecureRandom.strings[13] + SecureRandom.strings[7] +
                           desiredBytesToGenerate.getValue() + SecureRandom.strings[22] + resultRandomBytes_out +
                           '\n';
                        debug.text(16384L, className, SecureRandom.strings[18], report);
                    }
                    // Fills resultRandomBytes with desiredBytesToGenerate bytes and sets
                    // returnCode and reasonCode, which are checked after the branch.
                    keyManager.CSNBRNGLJ(returnCode, reasonCode, exitDataLength, 
                    		exitData, new hikmNativeInteger(1), ruleArray, new hikmNativeInteger(0), new byte[0], desiredBytesToGenerate,
                    		resultRandomBytes);
                    if (null != debug){
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String exitData_out = "" + hex.encodeBuffer(this.exitData);
                        String ruleArray = "\n" + hex.encodeBuffer(this.ruleArray);
                        String resultRandomBytes_out = "<" + resultRandomBytes.length + " random bytes>";
                        String report =
                           SecureRandom.strings[16] + returnCode.getValue() +
                           SecureRandom.strings[8] + reasonCode.getValue() +
                           SecureRandom.strings[23] + exitDataLength.getValue() +
                           SecureRandom.strings[17] + exitData_out +
                           SecureRandom.strings[10] + SecureRandom.strings[4]+ ruleArray +
                           SecureRandom.strings[20] + SecureRandom.strings[13] + SecureRandom.strings[7] +
                           desiredBytesToGenerate.getValue() + SecureRandom.strings[22] + resultRandomBytes_out +
                           '\n';
                        debug.text(16384L, className, SecureRandom.strings[18], report);
                    }
                    // After the short last chunk this reaches zero. The loop count, not this
                    // counter, ends the loop.
                    desiredBytesLeftToGenerate -= desiredBytesToGenerate.getValue();
                } else { 
                    // On the 8-byte path every chunk is a full 8 bytes, even the last. For 20
                    // requested bytes, 24 are generated and the final copy drops the extra 4.
                    if (null != debug){
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String exitData_out = "" + hex.encodeBuffer(this.exitData);
                        String ruleArray = "\n" + hex.encodeBuffer(this.ruleArray);
                        String resultRandomBytes_out = "<" + resultRandomBytes.length + " random bytes>";
                        String report =
                           SecureRandom.strings[9] + returnCode.getValue() +
                           SecureRandom.strings[8] + reasonCode.getValue() +
                           SecureRandom.strings[23] + exitDataLength.getValue() +
                           SecureRandom.strings[17] + exitData_out +
                           SecureRandom.strings[24] + ruleArray +
                           SecureRandom.strings[22] + resultRandomBytes_out +
                           '\n';
                        debug.text(16384L, className, SecureRandom.strings[18], report);
                    }
                    // Fills the whole 8-byte resultRandomBytes. The rule array is the only option
                    // passed on this path.
                    keyManager.CSNBRNGJ(returnCode, reasonCode, exitDataLength, 
                       exitData, ruleArray, resultRandomBytes);
                    if (null != debug){
                        HexDumpEncoder hex = new HexDumpEncoder();
                        String exitData_out = "" + hex.encodeBuffer(this.exitData);
                        String ruleArray = "\n" + hex.encodeBuffer(this.ruleArray);
                        String resultRandomBytes_out = "<" + resultRandomBytes.length + " random bytes>";
                        String report =
                           SecureRandom.strings[19] + returnCode.getValue() +
                           SecureRandom.strings[8] + reasonCode.getValue() +
                           SecureRandom.strings[23] + exitDataLength.getValue() +
                           SecureRandom.strings[17] + exitData_out +
                           SecureRandom.strings[24] + ruleArray +
                           SecureRandom.strings[22] + resultRandomBytes_out +
                           '\n';
                        debug.text(16384L, className, SecureRandom.strings[18], report);
                    }
                }
            }
            catch (IllegalArgumentException e) {
                if (debug != null)
                    debug.exception(16384L, className, 
                                    strings[18], e);
                throw new RuntimeException(SecureRandom.strings[12] + e);
            }
            // A nonzero return code aborts the whole request, and the message carries both the
            // return and reason codes.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                    debug.text(16384L, className, 
                               strings[18], 
                               SecureRandom.strings[6] + 
                               returnCode.getValue() + 
                               SecureRandom.strings[21] + 
                               reasonCode.getValue());
                throw new RuntimeException(SecureRandom.strings[6] + 
                           returnCode.getValue() +
                           SecureRandom.strings[15] + 
                           reasonCode.getValue());
            }
            // Chunk j starts at maxBytesAllowed*j. A shorter final chunk only partly fills its
            // slot, and the unfilled tail lies beyond bytes.length.
            System.arraycopy(resultRandomBytes, 0, temp, (maxBytesAllowed*j), resultRandomBytes.length);
        }
        // Copies only the requested length, discarding any surplus from whole 8-byte chunks.
        System.arraycopy(temp, 0, bytes, 0, bytes.length);
        if (debug != null)
            debug.exit(16384L, SecureRandom.className, 
                           SecureRandom.strings[18] , bytes.length);
    }

    /**
     * Never returns: after optional tracing it throws UnsupportedOperationException for every
     * numBytes, including zero and negative values.
     */
    @Override
    public byte[] engineGenerateSeed (int numBytes)
        throws UnsupportedOperationException
    {
        if (debug != null)
        {
            debug.entry (16384L , className, 
                             strings[25] , new Integer(numBytes));
            debug.text (16384L, className,
                strings[25], strings[26]);
        }
        throw new UnsupportedOperationException (strings[27]);
    }

    // First decoding step: only a single-character string has its character xored with 0x23
    private static char[] toCharArrayXor(String s) {
        // toCharArray returns a fresh array, so editing it in place leaves the source string
        // untouched. Strings of any length other than one pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(35 ^ chars[0]);

        return chars; 
    }

    // Second decoding step: every character is xored with a five-value rolling key
    private static String xorToString(char[] ca) {   
        // Edits the given array in place. The key cycles by index modulo 5, so positions 0, 5, 10…
        // share a key. An empty array yields the interned empty string.
        for (int i = 0; i < ca.length; i++)
                switch(i % 5) {
                case 0: ca[i] = (char)(115 ^ ca[i]); break;
                case 1: ca[i] = (char)(20 ^ ca[i]); break;
                case 2: ca[i] = (char)(18 ^ ca[i]); break;
                case 3: ca[i] = (char)(75 ^ ca[i]); break;
                default: ca[i] = (char)(35 ^ ca[i]); break;
                }

        return new String(ca).intern();   
    }
}
