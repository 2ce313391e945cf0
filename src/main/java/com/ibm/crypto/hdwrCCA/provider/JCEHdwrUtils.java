/*
 * Turns a JCA Key into the byte identifier that the HIKM native calls take, and runs encryption
 * and decryption through those calls. buildKeyToken sets up the per-key state that the cipher
 * methods read: it resets isInitial, keeps a copy of the IV and sets isLabel or isToken. It
 * returns label bytes, token bytes, raw key bytes or the keyIdentifier produced by CSNBCKMJ, and
 * callers pass that result back as keyData. On its first call, encryptData or decryptData picks
 * one of three native call families and stores it in hardwareFunc, so later calls on the same
 * instance, in either direction, reuse that choice. Return and reason codes, the chaining block
 * and the isInitial flag are instance fields shared across calls, so one instance carries one
 * running chain of operations.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.util.Arrays;

/**
 *  Builds hardware key tokens and encrypts and decrypts data with them
 *  through the HIKM native calls.
 */
final class JCEHdwrUtils {
    /**
     * Tells the chained modes whether this is the first call of a chain. buildKeyToken sets it
     * true, and so does a fallback to EN_FUNC. The first CBC or CFB call then sends the
     * strings[83] rule (strings[88] on the EN path) and clears the flag, and later calls send
     * strings[92] (strings[99] on the EN path). It is one flag for the instance, so it is shared
     * between encryptData and decryptData.
     */
    boolean isInitial = true;
    /**
     * Mode codes passed as ciphermode. encryptData and decryptData accept only ECB_MODE, CBC_MODE
     * and CFB_MODE and throw a RuntimeException for OFB_MODE, PCBC_MODE or any other value.
     */
    protected static final int ECB_MODE =  0; 
    protected static final int CBC_MODE =  1;
    protected static final int CFB_MODE =  2;
    protected static final int OFB_MODE =  3;
    protected static final int PCBC_MODE = 4;  

    /*  CCA related variables */
    private hikmNativeInteger returnCode   = new hikmNativeInteger(0);
    /**
     * returnCode and reasonCode are output parameters that every native call writes into. They are
     * read afterwards to decide between success, an exception and the EN fallback. They live
     * across calls, so a value left by a failed call is still there when the EN branch for
     * strings[20] inspects it.
     */
    private hikmNativeInteger reasonCode   = new hikmNativeInteger(0);
    /**
     * Assigned in the constructor, so every method can rely on it being non-null.
     */
    private HIKM hikm = null;
    /**
     * exitData and exitDataLength stay as an empty array and a zero length, and they are passed
     * unchanged to every CSNB-prefixed call and to the trace dumps.
     */
    private byte[] exitData        = new byte[0];
    private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    /**
     * 64-byte output buffer for CSNBCKMJ. buildKeyToken copies the result out of it, then
     * zero-fills it and sets the field to null.
     */
    private byte[] keyIdentifier = new byte[64];
    /**
     * Fixed 64-byte buffer that keyData is copied into before each cipher call. The EN calls pass
     * this buffer instead of keyData. A keyData longer than 64 bytes makes System.arraycopy throw
     * IndexOutOfBoundsException, and a shorter one leaves bytes from any earlier key after its
     * end.
     */
    private byte[] keyIdCopy = new byte[64];
    /**
     * Private copy of the operational IV made by buildKeyToken, or an empty array when none was
     * given. It stays null only if buildKeyToken never got as far as the copy, and the cipher
     * methods then replace it with an empty array.
     */
    private byte[] iv;
    /**
     * Set to inputLength before each native call. After the call its value is the number of bytes
     * copied from output into the caller's out array.
     */
    private hikmNativeInteger textLength;
    /**
     * Scratch result buffer that each cipher path allocates per call. It is sized above
     * inputLength (by 16, 24 or 8 bytes, depending on the path) and set back to null at the end of
     * the method.
     */
    private byte[] output;
    /**
     * Encoded bytes of a key whose format matches strings[15]. It is returned as-is on the assist
     * path, or zero-filled and nulled after CSNBCKMJ has turned it into a token.
     */
    byte[] rawKey;
    /**
     * Set by buildKeyToken when the key's format matches strings[16]. Together with isLabel it
     * excludes the KM family and allows the EN fallback on the listed failure codes.
     */
    boolean isToken = false;
    /**
     * Set by buildKeyToken for label-format keys. The SY and KM rule lists then gain the
     * strings[44] rule.
     */
    boolean isLabel = false;
    /**
     * Chaining data handed to every cipher call with its full 32-byte length, so that a CBC or CFB
     * continuation can carry state from one call to the next. The EN encrypt call passes a chain
     * length of zero alongside it.
     */
    private byte[] chainBlock = new byte[32];  //fixed 256bit length

    //hardwareFunc selects the native call family used for encrypt/decrypt
    private int hardwareFunc = NONE_FUNC;
    /**
     * hardwareFunc stays at NONE_FUNC until the first encryptData or decryptData call. That call
     * sets it to KM_FUNC, SY_FUNC or EN_FUNC, and the selection block is skipped from then on. A
     * KM or SY call can later move it to EN_FUNC.
     */
    protected static final int NONE_FUNC = 0;  //not yet selected
    protected static final int KM_FUNC = 1;
    protected static final int SY_FUNC = 2;
    protected static final int EN_FUNC = 3;
    
    // string table, decoded when the class is loaded
    private static final String[] strings = new String[127];
    static{
        // Every entry goes through decodeChars and then decodeString once, while the class loads,
        // so all later code only indexes the finished array. The entries serve as exception
        // messages, trace text, names compared with key algorithms and formats, charset names for
        // getBytes and the rule text sent to the native calls.
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        strings[15] = decodeString(decodeChars(""));
        strings[16] = decodeString(decodeChars(""));
        strings[17] = decodeString(decodeChars(""));
        strings[18] = decodeString(decodeChars(""));
        strings[19] = decodeString(decodeChars(""));
        strings[20] = decodeString(decodeChars(""));
        strings[21] = decodeString(decodeChars(""));
        strings[22] = decodeString(decodeChars(""));
        strings[23] = decodeString(decodeChars(""));
        strings[24] = decodeString(decodeChars(""));
        strings[25] = decodeString(decodeChars(""));
        strings[26] = decodeString(decodeChars(""));
        strings[27] = decodeString(decodeChars(""));
        strings[28] = decodeString(decodeChars(""));
        strings[29] = decodeString(decodeChars(""));
        strings[30] = decodeString(decodeChars(""));
        strings[31] = decodeString(decodeChars(""));
        strings[32] = decodeString(decodeChars(""));
        strings[33] = decodeString(decodeChars(""));
        strings[34] = decodeString(decodeChars(""));
        strings[35] = decodeString(decodeChars(""));
        strings[36] = decodeString(decodeChars(""));
        strings[37] = decodeString(decodeChars(""));
        strings[38] = decodeString(decodeChars(""));
        strings[39] = decodeString(decodeChars(""));
        strings[40] = decodeString(decodeChars(""));
        strings[41] = decodeString(decodeChars(""));
        strings[42] = decodeString(decodeChars(""));
        strings[43] = decodeString(decodeChars(""));
        strings[44] = decodeString(decodeChars(""));
        strings[45] = decodeString(decodeChars(""));
        strings[46] = decodeString(decodeChars(""));
        strings[47] = decodeString(decodeChars(""));
        strings[48] = decodeString(decodeChars(""));
        strings[49] = decodeString(decodeChars(""));
        strings[50] = decodeString(decodeChars(""));
        strings[51] = decodeString(decodeChars(""));
        strings[52] = decodeString(decodeChars(""));
        strings[53] = decodeString(decodeChars(""));
        strings[54] = decodeString(decodeChars(""));
        strings[55] = decodeString(decodeChars(""));
        strings[56] = decodeString(decodeChars(""));
        strings[57] = decodeString(decodeChars(""));
        strings[58] = decodeString(decodeChars(""));
        strings[59] = decodeString(decodeChars(""));
        strings[60] = decodeString(decodeChars(""));
        strings[61] = decodeString(decodeChars(""));
        strings[62] = decodeString(decodeChars(""));
        strings[63] = decodeString(decodeChars(""));
        strings[64] = decodeString(decodeChars(""));
        strings[65] = decodeString(decodeChars(""));
        strings[66] = decodeString(decodeChars(""));
        strings[67] = decodeString(decodeChars(""));
        strings[68] = decodeString(decodeChars(""));
        strings[69] = decodeString(decodeChars(""));
        strings[70] = decodeString(decodeChars(""));
        strings[71] = decodeString(decodeChars(""));
        strings[72] = decodeString(decodeChars(""));
        strings[73] = decodeString(decodeChars(""));
        strings[74] = decodeString(decodeChars(""));
        strings[75] = decodeString(decodeChars(""));
        strings[76] = decodeString(decodeChars(""));
        strings[77] = decodeString(decodeChars(""));
        strings[78] = decodeString(decodeChars(""));
        strings[79] = decodeString(decodeChars(""));
        strings[80] = decodeString(decodeChars(""));
        strings[81] = decodeString(decodeChars(""));
        strings[82] = decodeString(decodeChars(""));
        strings[83] = decodeString(decodeChars(""));
        strings[84] = decodeString(decodeChars(""));
        strings[85] = decodeString(decodeChars(""));
        strings[86] = decodeString(decodeChars(""));
        strings[87] = decodeString(decodeChars(""));
        strings[88] = decodeString(decodeChars(""));
        strings[89] = decodeString(decodeChars(""));
        strings[90] = decodeString(decodeChars(""));
        strings[91] = decodeString(decodeChars(""));
        strings[92] = decodeString(decodeChars(""));
        strings[93] = decodeString(decodeChars(""));
        strings[94] = decodeString(decodeChars(""));
        strings[95] = decodeString(decodeChars(""));
        strings[96] = decodeString(decodeChars(""));
        strings[97] = decodeString(decodeChars(""));
        strings[98] = decodeString(decodeChars(""));
        strings[99] = decodeString(decodeChars(""));
        strings[100] = decodeString(decodeChars(""));
        strings[101] = decodeString(decodeChars(""));
        strings[102] = decodeString(decodeChars(""));
        strings[103] = decodeString(decodeChars(""));
        strings[104] = decodeString(decodeChars(""));
        strings[105] = decodeString(decodeChars(""));
        strings[106] = decodeString(decodeChars(""));
        strings[107] = decodeString(decodeChars(""));
        strings[108] = decodeString(decodeChars(""));
        strings[109] = decodeString(decodeChars(""));
        strings[110] = decodeString(decodeChars(""));
        strings[111] = decodeString(decodeChars(""));
        strings[112] = decodeString(decodeChars(""));
        strings[113] = decodeString(decodeChars(""));
        strings[114] = decodeString(decodeChars(""));
        strings[115] = decodeString(decodeChars(""));
        strings[116] = decodeString(decodeChars(""));
        strings[117] = decodeString(decodeChars(""));
        strings[118] = decodeString(decodeChars(""));
        strings[119] = decodeString(decodeChars(""));
        strings[120] = decodeString(decodeChars(""));
        strings[121] = decodeString(decodeChars(""));
        strings[122] = decodeString(decodeChars(""));
        strings[123] = decodeString(decodeChars(""));
        strings[124] = decodeString(decodeChars(""));
        strings[125] = decodeString(decodeChars(""));
        strings[126] = decodeString(decodeChars(""));    }
    
    /**
     * Debug.getInstance can return null. Every trace call in the class is guarded by a null check,
     * so with no debug instance nothing is traced or printed.
     */
    private static Debug debug = Debug.getInstance(decodeString(decodeChars("")));
    /**
     * Passed as the class argument of every trace call.
     */
    private static String className = decodeString(decodeChars(""));

    /**
     * Builds the HIKM handle used by every native call, with entry and exit tracing around it.
     */
    public JCEHdwrUtils() {
        if(debug != null)
                debug.entry(16384L, className, strings[32]);

        hikm = new HIKM();

        if(debug != null)
                debug.exit(16384L, className, strings[32]);
    }

    /**
     * Returns the label, the token or the raw bytes of the given key, or builds
     * a hardware key token from the raw key bytes.
     */
    protected byte[] buildKeyToken(Key key, byte[] operationalIV) throws InvalidParameterException, InvalidKeyException{

        // The trace entry includes the key and the IV. The raw key bytes themselves are later
        // traced only as a count.
        if(debug != null)
                debug.entry(16384L, className, strings[19], key, operationalIV);

        // Key import sends exactly one rule, the text from strings[9], so the count is fixed at 1.
        hikmNativeInteger ruleCount = new hikmNativeInteger(1);

        byte[] ruleArray = null;
        String rules = new String(strings[9]);
        byte[] ruleArrayCount = null;

        try {
                // The rule text is converted with the charset named by strings[0], the same
                // conversion the cipher methods use for their rule strings. A charset error
                // becomes a RuntimeException carrying strings[22].
                ruleArrayCount =  rules.getBytes(strings[0]);
        } catch (UnsupportedEncodingException e) {
                if(debug != null)
                        debug.exception(16384L, className, strings[19], e);

                throw new RuntimeException(strings[22]);
        }

        // Reset on every new key, so the first chained cipher call after it starts a fresh chain
        // instead of continuing the previous one.
        isInitial = true;
        
        // A null key is rejected with InvalidKeyException before getAlgorithm or getFormat can be
        // reached.
        if(key == null){
                if(debug != null)
                        debug.text(16384L, className, strings[19], strings[13]);

                throw new InvalidKeyException(strings[13]);
        }

        // The algorithm must match one of the names at indices 3, 28, 20 or 11, ignoring case. Any
        // other name gives InvalidKeyException with message strings[24], although the trace logs
        // strings[2].
        if((!key.getAlgorithm().equalsIgnoreCase(strings[3])) && 
                    (!key.getAlgorithm().equalsIgnoreCase(strings[28])) && 
                           (!key.getAlgorithm().equalsIgnoreCase(strings[20])) &&
                                  (!key.getAlgorithm().equalsIgnoreCase(strings[11]))){
                if(debug != null) 
                        debug.text(16384L, className, strings[19], strings[2]);

                throw new InvalidKeyException(strings[24]);
        }

        // raw keys must provide their encoded bytes
        if(key.getFormat().equalsIgnoreCase(strings[15])){
        	// Only keys whose format matches strings[15] fill rawKey here. A key of another format
        	// keeps whatever rawKey held before.
        	rawKey = key.getEncoded();
        	// A raw-format key with no encoding cannot be imported, so it is refused before the IV
        	// is copied.
        	if(rawKey == null){

                        if(debug != null) 
                                debug.text(16384L, className, strings[19], strings[25]);

                        throw new InvalidKeyException(strings[25]);
                }
        }

        //copy the iv
        if(operationalIV != null){
                // The IV is copied so that later changes to the caller's array do not reach the
                // native calls. A null IV becomes a zero-length array, and the cipher methods then
                // pass an IV length of 0.
                iv = new byte[operationalIV.length];
                System.arraycopy(operationalIV, 0, iv, 0, operationalIV.length);
        }
        else
                iv = new byte[0];

        // labelled key
        if(key.getFormat().equalsIgnoreCase(strings[17])) {
                // Label-format keys skip the native import entirely. The label bytes become
                // keyData for the cipher methods, and isLabel adds the strings[44] rule there.
                try {
                        isLabel = true;
                        byte[] labelBytes = null;
                        // The cast follows the algorithm: index 3 uses DESKey and index 28 uses
                        // DESedeKey. Any other accepted name, such as the names at 20 or 11, is
                        // cast to AESKey.
                        if(key.getAlgorithm().equalsIgnoreCase(strings[3]))
                                labelBytes = ((DESKey)key).getLabel();
                        else if (key.getAlgorithm().equalsIgnoreCase(strings[28]))
                                labelBytes = ((DESedeKey)key).getLabel();
                        else
                                labelBytes = ((AESKey)key).getLabel();
                        
                        if(debug != null) {
                                debug.text(16384L, className, strings[19], strings[6] + new String(labelBytes, strings[29])+"");
				debug.exit(16384L, className, strings[19]);
			}
                        // Returns the label directly, without building a token or touching rawKey.
                        return labelBytes;
                }
                catch(UnsupportedEncodingException e1) {}
        }
        // token key
        else if(key.getFormat().equalsIgnoreCase(strings[16])) {
                // Token-format keys are also returned unchanged. isToken later keeps them off the
                // KM family and allows the EN fallback.
                byte[] b;
                isToken = true;
                if(key.getAlgorithm().equalsIgnoreCase(strings[3]))
                        b = ((DESKey)key).getToken();
                else if (key.getAlgorithm().equalsIgnoreCase(strings[28]))
                        b = ((DESedeKey)key).getToken();
                else
                        b = ((AESKey)key).getToken();
                
                // With debugging on, the token is hex-dumped to standard output, using the charset
                // at strings[0] for the text. Stream errors during the dump are ignored.
                if(debug != null) {
                        debug.text(16384L, className, strings[19], strings[5]);
                        try {
                                HexDumpEncoder enc = new HexDumpEncoder();
                                ByteArrayOutputStream ostr = new ByteArrayOutputStream();
                                ByteArrayInputStream istr = new ByteArrayInputStream(b,0,b.length);
                                enc.encodeBuffer(istr, ostr);
                                System.out.println(ostr.toString(strings[0]));
                        }
                        catch(IOException e1) {}

			debug.exit(16384L, className, strings[19]);
                }
                return b;
        }


        // The length passed to CSNBCKMJ is the raw key size, for example 24 for a 24-byte key.
        hikmNativeInteger keyLength = new hikmNativeInteger(rawKey.length);
        // The raw bytes are returned untouched in three cases. The first is crypto assist plus DES
        // assist with exactly 8 bytes. The second is crypto assist plus 3DES assist with 8 bytes
        // or more. The third is any key whose algorithm matches strings[20], with or without
        // assist. For example, a 16-byte key under the strings[3] algorithm on a machine without
        // assist reaches the CSNBCKMJ import below.
        if(((CryptoCapabilities.getIsCryptoAssistPresent() == true && CryptoCapabilities.getIsDESCryptoAssistPresent() == true && rawKey.length == 8)) ||
              ((CryptoCapabilities.getIsCryptoAssistPresent() == true && CryptoCapabilities.getIs3DESCryptoAssistPresent() == true && rawKey.length >= 8)) ||
		   		key.getAlgorithm().equalsIgnoreCase(strings[20])){
				//the raw key is used as the token itself
        	if(debug != null) 
				debug.text(16384L, className, strings[19], strings[27]);
             
			return rawKey;
                }

        //DEBUG for the keygen
        if(null != debug) {

                //convert byte array into a string 
                HexDumpEncoder enc = new HexDumpEncoder();
                // Before the call, the trace shows exit data, rule count and rule bytes, key
                // length and the empty keyIdentifier buffer, but only the byte count of the key
                // itself.
                String exitdataStr = "\n"+enc.encodeBuffer(exitData);
                String ruleArrayCountStr = (new String()) + enc.encodeBuffer(ruleArrayCount);
                // The key bytes are never hex-dumped. Only their length is written into the trace
                // string.
                String keyDataStr = "\n<" + rawKey.length + " key bytes>";
		String keyIdentifierStr = "\n"+enc.encodeBuffer(keyIdentifier);
                String hardwareCallStr = strings[10] +
                                returnCode.getValue() +
                                strings[1] +
                                reasonCode.getValue() +
                                strings[23] +
                                exitDataLength.getValue() +
                                strings[14] +
                                exitdataStr +
                                strings[4] +
                                ruleCount.getValue() + 
                                strings[26] +
                                ruleArrayCountStr +
                                strings[18] +
                                keyLength.getValue() +
                                strings[8] +
                                keyDataStr +
				strings[31] +
				keyIdentifierStr;
				
				hardwareCallStr = hardwareCallStr + "\n";

                debug.text(16384L, className, strings[19], hardwareCallStr);
        }

        try {
		
                // CSNBCKMJ takes the codes, exit data, the single rule, the key length and the raw
                // key bytes, and writes the resulting identifier into keyIdentifier. Success is
                // judged by returnCode below, not by the absence of an exception.
                hikm.CSNBCKMJ(returnCode,
                           reasonCode,
                           exitDataLength,
                           exitData,
                           ruleCount,
                           ruleArrayCount,
                           keyLength,
                           rawKey,
			   keyIdentifier);

        } catch(IllegalArgumentException e) {
                if(debug != null) 
                        debug.exception(16384L, className, strings[19], e);
                // An IllegalArgumentException from the native layer is rethrown as a
                // RuntimeException with strings[7] plus the original exception text.
                throw new RuntimeException(strings[7] + e);
        }


        //DEBUG for the keygen
        if(null != debug) {

                //convert byte array into a string 
                HexDumpEncoder enc = new HexDumpEncoder();
                String exitdataStr = "\n"+enc.encodeBuffer(exitData);
                String ruleArrayCountStr = (new String()) + enc.encodeBuffer(ruleArrayCount);
                String keyDataStr = "\n<" + rawKey.length + " key bytes>";
		String keyIdentifierStr = "\n"+enc.encodeBuffer(keyIdentifier);
                // This after-call dump has the same layout as the one before the call, with a
                // different leading entry (strings[30] instead of strings[10]), so the two trace
                // lines can be told apart.
                String hardwareCallStr = strings[30] +
                                returnCode.getValue() +
                                strings[1] +
                                reasonCode.getValue() +
                                strings[23] +
                                exitDataLength.getValue() +
                                strings[14] +
                                exitdataStr +
                                strings[4] +
                                ruleCount.getValue() + 
                                strings[26] +
                                ruleArrayCountStr +
                                strings[18] +
                                keyLength.getValue() +
                                strings[8] +
                                keyDataStr +
				strings[31] +
				keyIdentifierStr;
				
				hardwareCallStr = hardwareCallStr + "\n";

                debug.text(16384L, className, strings[19], hardwareCallStr);
        }

        // Any nonzero return code aborts with both codes in the message. rawKey and keyIdentifier
        // are not wiped on this path.
        if(returnCode.getValue() != 0){
                if(debug != null) 
                        debug.text(16384L, className, strings[19], strings[21] + returnCode.getValue() + strings[12] + reasonCode.getValue());

                throw new RuntimeException(strings[21] + returnCode.getValue() + strings[12] + reasonCode.getValue());
        }

        // The result is copied out first, so the wipe below cannot affect the returned bytes. The
        // result always has the full 64-byte length of keyIdentifier.
        byte [] result = new byte[keyIdentifier.length];

        //copy the keyIdentifer result from the CCA call to result
        System.arraycopy(keyIdentifier, 0, result, 0, keyIdentifier.length);
        
        //wipe the key material held in fields
        Arrays.fill(rawKey, (byte)0);
	// Both buffers are zero-filled before their references are dropped, so the key material does
	// not stay in these arrays.
	Arrays.fill(keyIdentifier, (byte)0);
        this.rawKey = null;
	this.keyIdentifier = null;

        if(debug != null) 
                debug.exit(16384L, className, strings[19], result);

        // The caller receives the new identifier and passes it back as keyData to encryptData or
        // decryptData.
        return result;
    }

    /**
     * Encrypts inputLength bytes of input from startIndex with the given key token into out.
     * @param input byte[] : input bytes to be encrypted
     * @param startIndex int: starting position of the data to be encrypted
     * @param inputLength int: number of bytes to be encrypted
     * @param out byte[]: output byte[] where encrypted data will be returned
     * @param outOff int:  offset index for the output byte[] passed in
     * @param keyData byte[]: key that will be passed for hardware encryption
     * @param algorithm String: algorithm specified by the user
     * @param ciphermode int: numeric representation of the mode to be used for the Cipher
     */
    
    protected void encryptData(byte[] input,
				int startIndex,
				int inputLength,
				byte[] out,
				int outOff,
				byte[] keyData,
				String algorithm,
				int ciphermode) throws InvalidParameterException {

	// Holds the name of the native call for error messages. It is set only on the KM and SY paths,
	// so messages built elsewhere can include null.
	String cmd = null;
	// The entry trace boxes all eight arguments, including the output array and the keyData bytes.
	if(debug != null) {
		Object p[] = new Object[8];
		p[0] = input;
		p[1] = new Integer(startIndex);
		p[2] = new Integer(inputLength);
		p[3] = out;
		p[4] = new Integer(outOff);
		p[5] = keyData;
		p[6] = algorithm;
		p[7] = new Integer(ciphermode);
		debug.entry(16384L, className, strings[106], p);
	}

	// A null algorithm is rejected before any equals call, which would otherwise throw
	// NullPointerException.
	if(algorithm == null){
		RuntimeException rte = new RuntimeException(strings[62]);
		if(debug != null) {
			debug.text(16384L, className, strings[113], strings[62]);
			debug.exception(16384L, className, strings[113], rte);
			debug.exit(16384L, className, strings[113]);
		}			
		throw rte;
	}

	// reject unsupported algorithms
	if((!algorithm.equals(strings[20])) && (!algorithm.equals( strings[3]))){
		// Only the names at indices 20 and 3 pass this check, compared case-sensitively.
		// buildKeyToken, by contrast, ignores case.
		RuntimeException rte = new RuntimeException(strings[82]);
		if(debug != null) {
			debug.text(16384L, className, strings[113], strings[82]);
			debug.exception(16384L, className, strings[113], rte);
			debug.exit(16384L, className, strings[113]);
		}			
		throw rte;
	}

	// if we are not talking about CBC, CFB, or ECB mode,
	// throw an exception now
	if((!(ciphermode == ECB_MODE || ciphermode == CBC_MODE || ciphermode == CFB_MODE))) {
		// OFB_MODE, PCBC_MODE and unknown codes stop here, before any native state is touched.
		RuntimeException rte = new RuntimeException(strings[91]);
		if(debug != null) {
			debug.text(16384L, className, strings[113], strings[91]);
			debug.exception(16384L, className, strings[113], rte);
			debug.exit(16384L, className, strings[113]);
		}
		throw rte;
	}

	// the verbs read the text from the start of the array
	if (startIndex != 0) {
		// The native calls read the text from the start of the array, so a nonzero startIndex gets
		// a compact copy. For example, startIndex 16 and inputLength 32 copy bytes 16 to 47 into a
		// new 32-byte array. With startIndex 0 the array is passed as-is, and textLength limits
		// what is read.
		input = java.util.Arrays.copyOfRange(input, startIndex, startIndex + inputLength);
	}

	// choose the hardware function on first use
	if (hardwareFunc == NONE_FUNC) {
		// KM_FUNC needs crypto assist, CBC mode and a key that is neither a label nor a token. The
		// strings[3] algorithm accepts any key length. The strings[20] algorithm needs a key
		// length that matches an available AES assist size, for example 24 bytes with AES192
		// assist.
		if((algorithm.equals(strings[3]) &&
			CryptoCapabilities.getIsCryptoAssistPresent() == true &&	// crypto assist present &&
			(ciphermode == CBC_MODE) && 							// mode = CBC  &&
			(!isToken && !isLabel)) ||								// not a label or token key
				(algorithm.equals(strings[20]) &&
					CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
					(ciphermode == CBC_MODE) && 						// mode =CBC &&
				 	CryptoCapabilities.getIsAES128CryptoAssistPresent() == true &&
					(keyData.length == 16) &&
				 	(!isToken && !isLabel)) ||				// not a label or token key
				 (algorithm.equals(strings[20]) &&
				  	CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
                	(ciphermode == CBC_MODE) && 						// mode =CBC &&
				 CryptoCapabilities.getIsAES192CryptoAssistPresent() == true &&
			 	 (keyData.length == 24) &&
				 (!isToken && !isLabel)) ||						// not a label or token key
				 (algorithm.equals(strings[20]) &&
					CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
                	(ciphermode == CBC_MODE) && 					// mode =CBC &&
				 CryptoCapabilities.getIsAES256CryptoAssistPresent() == true &&
				 (keyData.length == 32) &&
				 (!isToken && !isLabel))) {					// not a label or token key
				
			// The choice is kept for every later call on this instance, even if the mode or key
			// length then differs.
			hardwareFunc = KM_FUNC;

		} else if ((algorithm.equals(strings[20])&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
						CryptoCapabilities.getIsAES128CryptoAssistPresent() == true) ||
				   (algorithm.equals(strings[20])&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true &&  // crypto assist present &&
						CryptoCapabilities.getIsAES192CryptoAssistPresent() == true) ||
				   (algorithm.equals(strings[20])&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
						CryptoCapabilities.getIsAES256CryptoAssistPresent() == true) ||
				   (algorithm.equals(strings[3])&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true && //crypto assist present &&
						CryptoCapabilities.getIsDESCryptoAssistPresent() == true) ||
				   (algorithm.equals(strings[3])&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true && //crypto assist present &&
						CryptoCapabilities.getIs3DESCryptoAssistPresent() == true) ||
				   (algorithm.equals(strings[3])&&
						(ciphermode == ECB_MODE) &&        // Mode is ECB &&
						(isToken || isLabel))) {       // is a token or label based key

			// SY_FUNC is chosen when assist exists for the algorithm family, whatever the mode, or
			// for a strings[3] token or label key in ECB mode. For example, a 16-byte key under
			// strings[20] in CBC with only AES256 assist fails the KM test on length, but lands
			// here.
			hardwareFunc = SY_FUNC;

		} else {
			// EN_FUNC is the remaining choice, for example a strings[3] key on a machine without
			// crypto assist in CBC mode.
			hardwareFunc = EN_FUNC;

		}
	}

	// KM and SY share the rule, IV, chaining and buffer setup. They differ only in which native
	// call is made.
	if (hardwareFunc == SY_FUNC || hardwareFunc == KM_FUNC) {

		// at this point
		// We try the hardware 
		//
		if(debug != null){
			debug.text(16384L, className, strings[113], strings[126]);
                }
		// Placeholder only. It is replaced at the end of rule building by the real count.
		hikmNativeInteger ruleCount = new hikmNativeInteger(0);

		// Copy the key into the keyIdCopy array
		System.arraycopy(keyData, 0, keyIdCopy, 0, keyData.length);
	
		// textLength starts as the requested byte count, and the copy into out at the end uses its
		// value after the call.
		int length = inputLength;
		textLength = new hikmNativeInteger(length);
		
		// extra room beyond the text length
		output = new byte[length+16];
	
		// The rule text is concatenated piece by piece and ruleArrayCount counts the pieces. For
		// example, a first CBC call with a label key gives the algorithm rule plus strings[34],
		// strings[83] and strings[44], which is 4 rules. A later CFB call with a raw key gives 3
		// rules.
		String ruleString = "";
		int ruleArrayCount = 0;
	
		if(algorithm.equals(strings[20])){
			ruleString += strings[52];
			ruleArrayCount += 1;
		}
		if(algorithm.equals(strings[3])){
			ruleString += strings[9];
			ruleArrayCount += 1;
		}
		// ECB adds a single mode rule and leaves isInitial as it was, because nothing is chained.
		if(ciphermode == ECB_MODE){
			ruleString += strings[63];
			ruleArrayCount += 1;
		} else if(ciphermode == CFB_MODE){
			ruleString += strings[73];
			ruleArrayCount += 1;
			// The first chained call sends strings[83] and clears isInitial, and every later call
			// sends strings[92], so chaining continues through chainBlock until buildKeyToken or a
			// fallback sets isInitial again.
			if(isInitial){
				ruleString += strings[83];
				ruleArrayCount += 1;
				isInitial = false;
			} else {
				ruleString += strings[92];
				ruleArrayCount += 1;
			}
			
		} else if(ciphermode == CBC_MODE){
			ruleString += strings[34];
			ruleArrayCount += 1;
			if(isInitial){
				ruleString += strings[83];
				ruleArrayCount += 1;
				isInitial = false;
			} else {
				ruleString += strings[92];
				ruleArrayCount += 1;
			}
		}
		// Label keys add one more rule, which raises the rule count by one.
		if(isLabel) {
			// extra rule for labelled keys
			ruleString += strings[44];
			ruleArrayCount += 1;
		}
		
		// The count now matches the number of rule pieces appended to ruleString.
		ruleCount = new hikmNativeInteger(ruleArrayCount);
	
		byte[] ruleArrayCountBytes = null;
		try {
			// The rule text is encoded with the same charset name as in buildKeyToken. A failure
			// becomes a RuntimeException carrying strings[22].
			ruleArrayCountBytes = ruleString.getBytes(strings[0]);
		} catch(java.io.UnsupportedEncodingException e){
			RuntimeException rte = new RuntimeException(strings[22]);
			if(debug != null) {
				debug.text(16384L, className, strings[113], strings[22]);
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}
			throw rte;

		}
	
		hikmNativeInteger ivLength = null;
		// iv is null only when buildKeyToken never reached its IV copy. In that case an empty IV
		// with length 0 is sent.
		if(iv == null){
			ivLength = new hikmNativeInteger(0);
			iv = new byte[0];
		} else {
			ivLength = new hikmNativeInteger(iv.length);
		}
	
		hikmNativeInteger chainDataLength = null;
		// chainBlock starts at 32 bytes, so its full length is normally sent as the chain data
		// length.
		if(chainBlock == null) {
			chainDataLength= new hikmNativeInteger(0);
			chainBlock = new byte[0];
		} else {
			chainDataLength= new hikmNativeInteger(chainBlock.length);
		}
	
		hikmNativeInteger outputDataLength = null;
		// output was allocated just above, so the length sent is inputLength + 16. For example, 32
		// input bytes give an output length of 48.
		if(output == null) {
			outputDataLength = new hikmNativeInteger(0);
			output = new byte[0];
		} else {
			outputDataLength = new hikmNativeInteger(output.length);
		}
		hikmNativeInteger blockSize = null;
		// The strings[3] algorithm uses 8-byte blocks and everything else 16. The value goes only
		// to CSNBSYEJ.
		if(algorithm.equals(strings[3])){
			blockSize= new hikmNativeInteger(8);
		} else {
			blockSize= new hikmNativeInteger(16);
		}
	
		// The empty array fills the two extra array slots of CSNBSYEJ, each paired with a length
		// of 0.
		byte[]ruleArray        = new byte[0];
		try {
			if(debug != null) {
				debug.text(16384L, className, strings[113], strings[54]);
			}

			// Everything inside this try is caught below, so a native exception in either branch
			// becomes a RuntimeException that names cmd.
			if (hardwareFunc == KM_FUNC) {
			
				if(debug != null){
					if(algorithm.equals(strings[20])){
						debug.text(16384L, className, strings[113], strings[110]);
					} else {
						debug.text(16384L, className, strings[113], strings[115]);
					}
				}
			
				// set the command as a text string for debugging
				//
				if(algorithm.equals(strings[20])) {
					// cmd is set before the trace and the call, so the error messages can name the
					// KM call that was attempted.
					cmd = strings[120];
				} else {
					cmd = strings[125];
				}
			
				// The trace shows the rules, IV, chain data and lengths, but only the size of the
				// key.
				if(null != debug) {
				
					//convert byte array into a string 
					HexDumpEncoder enc = new HexDumpEncoder();
					String ruleArrayStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
					String keyDataKmStr = "\n<" + keyData.length + " key bytes>";
					String ivStr = "\n"+enc.encodeBuffer(iv);
					String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
					String inputDataStr = "\n"+enc.encodeBuffer(input);
					String outputDataStr = "\n" +enc.encodeBuffer(output);
					String hardwareCallStr = strings[38]+cmd+
						strings[47]+
						strings[57] +
						returnCode.getValue() +
						strings[1] +
						reasonCode.getValue() +
						strings[69] +
						ruleCount.getValue() + 
						strings[78] +
						ruleArrayStr +
						strings[87]+keyData.length+
						strings[98]+
						keyDataKmStr +
						strings[40] + 
						ivLength.getValue() +
						strings[49] +
						ivStr +
						strings[58] +
						chainDataLength.getValue() +
						strings[71] +
						chainDataStr +
						strings[79] +
						textLength.getValue() +
						strings[89] +
						strings[100] +
						outputDataLength.getValue() +
						strings[51]
					;
				
					debug.text(16384L, className, strings[113], (hardwareCallStr + "\n"));
				}
			
				// KMAESE is used for the strings[20] algorithm and KMDESE for strings[3]. Both
				// receive the same argument list, with keyData passed directly rather than
				// keyIdCopy.
				if(algorithm.equals(strings[20])){
				hikm.KMAESE(returnCode,
					  reasonCode,
					  ruleCount,
					  ruleArrayCountBytes,
					  new hikmNativeInteger(keyData.length),
					  keyData,
					  ivLength,
					  iv,
					  chainDataLength,
					  chainBlock,
					  textLength,
					  input,
					  outputDataLength,
					  output
					  );
				} else {
					hikm.KMDESE(returnCode,
					  reasonCode,
					  ruleCount,
					  ruleArrayCountBytes,
					  new hikmNativeInteger(keyData.length),
					  keyData,
					  ivLength,
					  iv,
					  chainDataLength,
					  chainBlock,
					  textLength,
					  input,
					  outputDataLength,
					  output
					  );
				}
				// This after-call dump differs from the one before the call only in strings[65]
				// replacing strings[47], so the returned codes and chain data can be compared with
				// the inputs.
				if(null != debug) {
				
					//convert byte array into a string 
					HexDumpEncoder enc = new HexDumpEncoder();
					String ruleArrayStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
					String keyDataKmStr = "\n<" + keyData.length + " key bytes>";
					String ivStr = "\n"+enc.encodeBuffer(iv);
					String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
					String inputDataStr = "\n"+enc.encodeBuffer(input);
					String outputDataStr = "\n" +enc.encodeBuffer(output);
					String hardwareCallStr = strings[38]+cmd+
						strings[65]+
						strings[57] +
						returnCode.getValue() +
						strings[1] +
						reasonCode.getValue() +
						strings[69] +
						ruleCount.getValue() + 
						strings[78] +
						ruleArrayStr +
						strings[87]+keyData.length+
						strings[98]+
						keyDataKmStr +
						strings[40] + 
						ivLength.getValue() +
						strings[49] +
						ivStr +
						strings[58] +
						chainDataLength.getValue() +
						strings[71] +
						chainDataStr +
						strings[79] +
						textLength.getValue() +
						strings[89] +
						strings[100] +
						outputDataLength.getValue() +
						strings[51];
				
					debug.text(16384L, className, strings[113], (hardwareCallStr + "\n"));
				}
			} else {

				// SY path, which also serves token and label keys.
				if(debug != null){
					debug.text(16384L, className, strings[113], strings[114]);
				}
			
				// set the command as a text string for debugging
				cmd = strings[119];
			
				// The dump lists each CSNBSYEJ argument in order, including the zero lengths of
				// the two empty array slots.
				if(null != debug) {
				
					//convert inputted byte arrays into a string 
					HexDumpEncoder enc = new HexDumpEncoder();
					String exitDataStr = "\n" + enc.encodeBuffer(exitData);
					String ruleArrayCountStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
					String keyDataStr = "\n<" + keyData.length + " key bytes>";
					String ruleArrayStr = "\n" +enc.encodeBuffer(ruleArray);
					String ivStr = "\n"+enc.encodeBuffer(iv);
					String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
					String inputDataStr = "\n"+enc.encodeBuffer(input);
					String outputDataStr = "\n" +enc.encodeBuffer(output);
					String hardwareCallStr = strings[124] +
						returnCode.getValue() +
						strings[1] +
						reasonCode.getValue() +
						strings[33] +
						exitDataLength.getValue() +
						strings[43] +
						exitDataStr +
						strings[69] +
						ruleCount.getValue() + 
						strings[78] +
						ruleArrayCountStr +
						strings[87]+keyData.length+
						strings[98]+
						keyDataStr  +
						strings[53]+
						0 +
						strings[66] +
						ruleArrayStr +
						strings[76] +
						blockSize.getValue() +
						strings[40] + 
						ivLength.getValue() +
						strings[49] +
						ivStr +
						strings[58] +
						chainDataLength.getValue() +
						strings[71] +
						chainDataStr +
						strings[79] +
						textLength.getValue() +
						strings[89] +
						strings[100] +
						outputDataLength.getValue() +
						strings[51] +
						strings[95] +
						0 +
						strings[37] +
						ruleArrayStr;			

					debug.text(16384L, className, strings[113], (hardwareCallStr + "\n"));
				
					// Lists textLength against input.length and outputDataLength against
					// output.length, to expose a size mismatch before the call.
					String text = strings[103] + textLength.getValue() + "\n" + 
						strings[108] + input.length + "\n" + 
						strings[111] + outputDataLength.getValue() + "\n" + 
						strings[116] + output.length + "\n";
					
					debug.text(16384L, className, strings[113], text);
						
				}			
							

			// CSNBSYEJ receives keyData itself plus two empty arrays with zero lengths. The result
			// is judged only by the codes checked after the try.
			hikm.CSNBSYEJ(returnCode,
				  reasonCode,
				  exitDataLength,
				  exitData,
				  ruleCount,
				  ruleArrayCountBytes,
				  new hikmNativeInteger(keyData.length),
				  keyData,
				  new hikmNativeInteger(0),
				  ruleArray,
				  blockSize,
				  ivLength,
				  iv,
				  chainDataLength,
				  chainBlock,
				  textLength,
				  input,
				  outputDataLength,
				  output,
				  new hikmNativeInteger(0),
				  ruleArray
				  );
	      
				// After-call dump with strings[121] leading instead of strings[124], showing the
				// codes and updated chain data.
				if(null != debug) {
					//convert inputted byte arrays into a string 
					HexDumpEncoder enc = new HexDumpEncoder();
					String exitDataStr = "\n" + enc.encodeBuffer(exitData);
					String ruleArrayCountStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
					String keyDataStr = "\n<" + keyData.length + " key bytes>";
					String ruleArrayStr = "\n" +enc.encodeBuffer(ruleArray);
					String ivStr = "\n"+enc.encodeBuffer(iv);
					String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
					String inputDataStr = "\n"+enc.encodeBuffer(input);
					String outputDataStr = "\n" +enc.encodeBuffer(output);
					String hardwareCallStr = strings[121] +
						returnCode.getValue() +
						strings[1] +
						reasonCode.getValue() +
						strings[33] +
						exitDataLength.getValue() +
						strings[43] +
						exitDataStr +
						strings[69] +
						ruleCount.getValue() + 
						strings[78] +
						ruleArrayCountStr +
						strings[87]+keyData.length+
						strings[98]+
						keyDataStr  +
						strings[53]+
						0 +
						strings[66] +
						ruleArrayStr +
						strings[76] +
						blockSize.getValue() +
						strings[40] + 
						ivLength.getValue() +
						strings[49] +
						ivStr +
						strings[58] +
						chainDataLength.getValue() +
						strings[71] +
						chainDataStr +
						strings[79] +
						textLength.getValue() +
						strings[89] +
						strings[100] +
						outputDataLength.getValue() +
						strings[51] +
						strings[95] +
						0 +
						strings[37] +
						ruleArrayStr;			

					debug.text(16384L, className, strings[113], (hardwareCallStr + "\n"));
				}			
			}
		} catch(IllegalArgumentException e) {
			// A native IllegalArgumentException is reported with prefix strings[97]. Any other
			// exception gets prefix strings[104]. Both name cmd.
			RuntimeException rte = new RuntimeException(strings[97] + cmd + " " + e);
			if(debug != null) {
				debug.text(16384L, className, strings[113], strings[97] + cmd + " " + e);
				debug.exception(16384L, className, strings[113], e);
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}			
			throw rte;
		} catch(Exception e) {
			RuntimeException rte = new RuntimeException(strings[104] + cmd + " " + e);
			if(debug != null) {
				debug.text(16384L, className, strings[113], strings[104] + cmd + " " + e);
				debug.exception(16384L, className, strings[113], e);
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}			
			throw rte;
		}
	
		// Each clause is false only for one return and reason code pair on a label or token key:
		// 8/10128, 8/10012, 8/2079, 12/8 or 8/3067. For example, 8/2079 with isLabel skips this
		// block and falls back to EN. The same pair with a raw key enters it and throws, because
		// the return code is nonzero.
		if((returnCode.getValue() != 8 || reasonCode.getValue() != 10128 || (!isLabel && !isToken)) &&  
		   (returnCode.getValue() != 8 || reasonCode.getValue() != 10012 || (!isLabel && !isToken)) &&
		   (returnCode.getValue() != 8 || reasonCode.getValue() != 2079 || (!isLabel && !isToken)) &&
		   (returnCode.getValue() != 12 || reasonCode.getValue() != 8  || (!isLabel && !isToken)) &&
		   (returnCode.getValue() != 8 || reasonCode.getValue() != 3067 || (!isLabel && !isToken)))
		{
			// A zero return code passes silently, and the result is copied out at the end of the
			// method.
			if(returnCode.getValue() != 0){
				RuntimeException rte = new RuntimeException(strings[97] + cmd + " " + strings[70] + returnCode.getValue() + strings[12] + reasonCode.getValue());
				if(debug != null) {
					debug.text(16384L, className, strings[113], strings[97] + cmd + " " + strings[70] + returnCode.getValue() + strings[12] + reasonCode.getValue());
					debug.exception(16384L, className, strings[113], rte);
					debug.exit(16384L, className, strings[113]);
				}			
				throw rte;

			}
	
		}
		// known failures for label or token keys fall back to the EN function
		else{
			// Fallback for label or token keys after one of the five known code pairs.
			if(debug != null) {
				debug.text(16384L, className, strings[113], strings[109]);
			}
	
			// The switch to EN_FUNC is permanent for this instance, and isInitial restarts the
			// chain. returnCode and reasonCode keep the failing values, so the strings[20] EN
			// block below uses them to pick its message.
			hardwareFunc = EN_FUNC;
			isInitial = true;
		}
	}

	// Reached when EN was chosen at first use, or right after a fallback in this same call, in
	// which case the input is processed again through CSNBENCJ.
	if ((hardwareFunc == EN_FUNC) && (algorithm.equalsIgnoreCase( strings[3]))) {
		if(debug != null){
			debug.text(16384L, className, strings[113], strings[117]);
		}

		// Clears the codes left by a failed SY or KM attempt, so the check after CSNBENCJ judges
		// only CSNBENCJ.
		returnCode.setValue(0);
		reasonCode.setValue(0);
	
		// The chain length sent to CSNBENCJ is 0, even though the 32-byte chainBlock is passed
		// alongside it.
		hikmNativeInteger chainDataLength = new hikmNativeInteger(0);
	
		// Copy the key into the keyIdCopy array
		System.arraycopy(keyData, 0, keyIdCopy, 0, keyData.length);
	
		// The EN output buffer is sized inputLength + 24. For example, 16 input bytes give a
		// 40-byte buffer.
		int length = inputLength;
		textLength = new hikmNativeInteger(length);
	
		// extra room beyond the text length
		output = new byte[length+(3*8)];
	
		String ruleString = null;
	
		// CBC sends strings[88] on the first call of a chain and strings[99] afterwards. Any other
		// mode, ECB or CFB, sends strings[80].
		if(ciphermode == CBC_MODE){
			if(isInitial){
				ruleString = new String(strings[88]);
				isInitial = false;
			} else
				ruleString = new String(strings[99]);
		} else
			ruleString = new String(strings[80]);
		// Each of the three EN rule strings is sent with a fixed count of 2.
		hikmNativeInteger ruleCount = new hikmNativeInteger(2);
	
		byte[] ruleArrayCountBytes = null;
		try {
			ruleArrayCountBytes = ruleString.getBytes(strings[0]);
		} catch(java.io.UnsupportedEncodingException e){
			RuntimeException rte = new RuntimeException(strings[22]);
			if(debug != null) {
				debug.text(16384L, className, strings[113], strings[22]);
				debug.exception(16384L, className, strings[113], e);
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}			
			throw rte;
		}
	
		
		//DEBUG for the encrypt method
		if(null != debug) {
				
				//convert inputted byte arrays into a string 
				HexDumpEncoder enc = new HexDumpEncoder();
				String exitDataStr = "\n"+enc.encodeBuffer(exitData);
				String keyIdentifierStr = "\n"+enc.encodeBuffer(keyIdCopy);
				String inputDataStr = "\n"+enc.encodeBuffer(input);
				String ivStr = "\n"+enc.encodeBuffer(iv);
				String ruleArrayStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
				String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
				String outputDataStr = "\n" +enc.encodeBuffer(output);
				String hardwareCallStr = strings[122] +
					returnCode.getValue() +
					strings[1] +
					reasonCode.getValue() +
					strings[101] +
					exitDataLength.getValue() +
					strings[41]+
					exitDataStr +
					strings[50] +
					keyIdentifierStr +
					strings[60] +
					textLength.getValue() +
					strings[89] +
					strings[72]+
					ivStr +
					strings[81]+
					ruleCount.getValue() +	
					strings[90]+
					ruleArrayStr +
					strings[105] +
					chainDataLength.getValue() +
					strings[61] +
					chainDataStr +
					strings[51];
			
				hardwareCallStr = hardwareCallStr + "\n";
				debug.text(16384L, className, strings[113], hardwareCallStr);
		}


		try {
			// CSNBENCJ reads the key from keyIdCopy and the IV directly. It takes no IV length,
			// unlike the SY and KM calls.
			hikm.CSNBENCJ(returnCode,
						reasonCode,
						exitDataLength,
						exitData,
						keyIdCopy,
						textLength,
						input,
						iv,
						ruleCount,
						ruleArrayCountBytes,
						chainDataLength,
						chainBlock,
						output);
		} catch(IllegalArgumentException e){
			// An IllegalArgumentException here is wrapped with prefix strings[112].
			RuntimeException rte = new RuntimeException(strings[112] + e);
			if(debug != null) {
				debug.text(16384L, className, strings[113], strings[112] + e);
				debug.exception(16384L, className, strings[113], e);
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}			
			throw rte;

		}
		// After-call dump with strings[118] leading instead of strings[122], so the returned codes
		// and chain data can be compared with the inputs.
		if(null != debug) {
				
				//convert inputted byte arrays into a string 
				HexDumpEncoder enc = new HexDumpEncoder();
				String exitDataStr = "\n"+enc.encodeBuffer(exitData);
				String keyIdentifierStr = "\n"+enc.encodeBuffer(keyIdCopy);
				String inputDataStr = "\n"+enc.encodeBuffer(input);
				String ivStr = "\n"+enc.encodeBuffer(iv);
				String ruleArrayStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
				String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
				String outputDataStr = "\n" +enc.encodeBuffer(output);
				String hardwareCallStr = strings[118] +
					returnCode.getValue() +
					strings[1] +
					reasonCode.getValue() +
					strings[101] +
					exitDataLength.getValue() +
					strings[41]+
					exitDataStr +
					strings[50] +
					keyIdentifierStr +
					strings[60] +
					textLength.getValue() +
					strings[89] +
					strings[72]+
					ivStr +
					strings[81]+
					ruleCount.getValue() +	
					strings[90]+
					ruleArrayStr +
					strings[105] +
					chainDataLength.getValue() +
					strings[61] +
					chainDataStr +
					strings[51];
			
				hardwareCallStr = hardwareCallStr + "\n";
				debug.text(16384L, className, strings[113], hardwareCallStr);
		}
		
		// Any nonzero code from CSNBENCJ ends the call, with both codes in the message.
		if(returnCode.getValue() != 0){
			RuntimeException rte = new RuntimeException(strings[123] + returnCode.getValue() + strings[12] + reasonCode.getValue());
			if(debug != null) {
				debug.text(16384L, className, strings[113], strings[123] + returnCode.getValue() + strings[12] + reasonCode.getValue());
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}			
			throw rte;
		}
	
	}

	// The strings[20] algorithm has no EN native call here, so this block always ends in a
	// RuntimeException. The message depends on the codes left by the last native call. For
	// example, 8/10012 or 8/2079 on a label or token key gives strings[102].
	if ((hardwareFunc == EN_FUNC) && (algorithm.equalsIgnoreCase(strings[20]))) {
		if(((returnCode.getValue()== 8) && (reasonCode.getValue()== 10012) && (isLabel || isToken)) ||
		   ((returnCode.getValue()== 8) && (reasonCode.getValue()== 2079) && (isLabel || isToken))){
	     
			String s = new String(strings[102] + cmd + " " + strings[70] + returnCode.getValue() + strings[12] + reasonCode.getValue());
	     RuntimeException rte = new RuntimeException(s);
			if(debug != null) {
				debug.text(16384L, className, strings[113], s);
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}			
			throw rte;
	    }
	
		else if((returnCode.getValue()== 8) && (reasonCode.getValue()== 10128) && (isLabel || isToken)) {
			// Pair 8/10128 on a label or token key gets its own message, built on strings[42].
			String s = new String(strings[42] + cmd + " " + strings[70] + returnCode.getValue() + strings[12] + reasonCode.getValue());
			RuntimeException rte = new RuntimeException(s);
			if(debug != null) {
				debug.text(16384L, className, strings[113], s);
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}			
			throw rte;
	    }
	
		else {
			// Any other case, such as EN chosen at first use with no failed call before it, gets
			// the plain message at strings[107].
			String s = new String(strings[107]);
			RuntimeException rte = new RuntimeException(s);
			if(debug != null) {
				debug.text(16384L, className, strings[113], s);
				debug.exception(16384L, className, strings[113], rte);
				debug.exit(16384L, className, strings[113]);
			}			
			throw rte;
		}
	}
						
	// Copies as many bytes as textLength holds after the call into out at outOff. The out array
	// must have room for them, or System.arraycopy throws.
	if(null != output) {
		System.arraycopy(output, 0, out, outOff, textLength.getValue());
	}

	// Drops the scratch buffer, so the next call starts with a fresh allocation.
	output = null;

	if(debug != null) {
		debug.exit(16384L, className, strings[113]);
	}

	}
	
    /**
     * Decrypts inputLength bytes of input from startIndex with the given key token into out.
     * @param input (byte[]) - input bytes to be decrypted
     * @param startIndex (int) - starting index 
     * @param inputLength (int) - number of bytes to be decrypted
     * @param out (byte[]) - output byte array where data will be returned.
     * @param outOff (int) - offset index for the output byte[] passed in.
     * @param keyData (byte[])- key passed for hardware decryption
     * @param algorithm (String) - algorithm on which operation is to be performed.
     * @param ciphermode (int) - numeric representation of the mode to be used for the Cipher
     */

    protected void decryptData(byte[] input,
					   int startIndex,
					   int inputLength,
					   byte[] out,
					   int outOff,
					   byte[] keyData,
					   String algorithm,
					   int ciphermode) 
		throws InvalidParameterException {

		// As in encryptData, cmd is set only on the KM, SY and EN paths. Some messages include it,
		// and it can be null there.
		String cmd = null;

		// Traces all eight arguments, keyData included, under the entry name strings[64].
		if(debug != null) {
			Object p[] = new Object[8];
			p[0] = input;
			p[1] = new Integer(startIndex);
			p[2] = new Integer(inputLength);
			p[3] = out;
			p[4] = new Integer(outOff);
			p[5] = keyData;
			p[6] = algorithm;
			p[7] = new Integer(ciphermode);
			debug.entry(16384L, className, strings[64], p);
	        } 
	
	// A null algorithm is rejected before any comparison can throw NullPointerException.
	if(algorithm == null){
		RuntimeException rte = new RuntimeException(strings[62]);
		if(debug != null) {
			debug.text(16384L, className, strings[64], strings[62]);
			debug.exception(16384L, className, strings[64], rte);
			debug.exit(16384L, className, strings[64]);
		}			
		throw rte;
	}

	// The same case-sensitive check as in encryptData: only the names at indices 20 and 3 are
	// accepted.
	if((!algorithm.equals(strings[20])) &&
		(!algorithm.equals( strings[3]))){

		RuntimeException rte = new RuntimeException(strings[82]);
		if(debug != null) {
			debug.text(16384L, className, strings[64], strings[82]);
			debug.exception(16384L, className, strings[64], rte);
			debug.exit(16384L, className, strings[64]);
		}
		throw rte;
	}

	// OFB_MODE, PCBC_MODE and unknown codes are refused before any native call.
	if((!(ciphermode == ECB_MODE ||
		ciphermode == CBC_MODE ||
		ciphermode == CFB_MODE))) {
		
		RuntimeException rte = new RuntimeException(strings[91]);
		if(debug != null) {
			debug.text(16384L, className, strings[64], strings[91]);
			debug.exception(16384L, className, strings[64], rte);
			debug.exit(16384L, className, strings[64]);
		}
		throw rte;
	}

	// the verbs read the text from the start of the array
	if (startIndex != 0) {
		// Compact copy so the native text starts at index 0. For example, startIndex 8 and
		// inputLength 16 copy bytes 8 to 23.
		input = java.util.Arrays.copyOfRange(input, startIndex, startIndex + inputLength);
	}

	// choose the hardware function on first use

	if (hardwareFunc == NONE_FUNC) {
		// The same KM test as in encryptData: CBC, crypto assist and a raw key, with the AES key
		// length matching an available assist size. hardwareFunc is shared, so an earlier
		// encryptData call may already have made this choice.
		if((algorithm.equals(strings[3]) &&
			CryptoCapabilities.getIsCryptoAssistPresent() == true &&        // crypto assist present &&
			(ciphermode == CBC_MODE) &&       // mode = CBC &&
			(!isToken && !isLabel)) || 			// not a label or token key
			(algorithm.equals(strings[20]) &&
				CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
				(ciphermode == CBC_MODE) &&       // mode = CBC &&
				CryptoCapabilities.getIsAES128CryptoAssistPresent() == true &&
				(keyData.length == 16) &&
				(!isToken && !isLabel)) ||				// not a label or token key
				(algorithm.equals(strings[20]) &&
					 CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
					 (ciphermode == CBC_MODE) &&       // mode = CBC &&
					 CryptoCapabilities.getIsAES192CryptoAssistPresent() == true &&
					 (keyData.length == 24) &&
					 (!isToken && !isLabel)) ||				// not a label or token key
					 (algorithm.equals(strings[20]) &&
						 CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
						 (ciphermode == CBC_MODE) &&       // mode = CBC &&
						 CryptoCapabilities.getIsAES256CryptoAssistPresent() == true &&
						 (keyData.length == 32) &&
						 (!isToken && !isLabel))) {				// not a label or token key
			// Kept for all later calls on this instance, in either direction.
			hardwareFunc = KM_FUNC;
		} else if ((algorithm.equals(strings[20])&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
						CryptoCapabilities.getIsAES128CryptoAssistPresent() == true) ||
					(algorithm.equals(strings[20])&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true &&  // crypto assist present &&
						CryptoCapabilities.getIsAES192CryptoAssistPresent() == true) ||
					(algorithm.equals(strings[20])&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true && // crypto assist present &&
						CryptoCapabilities.getIsAES256CryptoAssistPresent() == true) ||
					(algorithm.equals(strings[3]))&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true && //crypto assist present &&
						CryptoCapabilities.getIsDESCryptoAssistPresent() == true ||
					(algorithm.equals(strings[3]))&&
						CryptoCapabilities.getIsCryptoAssistPresent() == true && //crypto assist present &&
						CryptoCapabilities.getIs3DESCryptoAssistPresent() == true ||
					(algorithm.equals(strings[3])&&
					 	(ciphermode == ECB_MODE) &&        // Mode is ECB &&
					 	(isToken || isLabel))){        // is a token or label based key

			// The DES clauses here lack their own parentheses, but && binds tighter than ||, so
			// they group exactly as in encryptData.
			hardwareFunc = SY_FUNC;
		} else {
			hardwareFunc = EN_FUNC;
		}
	}

	// Shared setup for KM and SY decryption, mirroring the encrypt side.
	if (hardwareFunc == SY_FUNC || hardwareFunc == KM_FUNC) {

		// at this point
		// We try the hardware 
		//
		// Copy the key into the keyIdCopy array
		System.arraycopy(keyData, 0, keyIdCopy, 0, keyData.length);
	
		// On this path output is sized inputLength + 24, where encryption allocates inputLength +
		// 16.
		int length = inputLength;
		textLength = new hikmNativeInteger(length);
		
		// extra room beyond the text length
		output = new byte[length+(3*8)];
	
		// The rules are built exactly as in encryptData: algorithm rule, mode rule,
		// first-or-continuation rule for CBC and CFB, and strings[44] for labels.
		String ruleString = "";
		int ruleArrayCount = 0;
	
		if(algorithm.equals(strings[20])){
			ruleString += strings[52];
			ruleArrayCount += 1;
		}
		if(algorithm.equals(strings[3])){
			ruleString += strings[9];
			ruleArrayCount += 1;
		}
		if(ciphermode == ECB_MODE){
			ruleString += strings[63];
			ruleArrayCount += 1;
		} else if(ciphermode == CFB_MODE){
			ruleString += strings[73];
			ruleArrayCount += 1;
			if(isInitial){
				ruleString += strings[83];
				ruleArrayCount += 1;
				isInitial = false;
			} else {
				ruleString += strings[92];
				ruleArrayCount += 1;
			}
			
		} else if(ciphermode == CBC_MODE){
			ruleString += strings[34];
			ruleArrayCount += 1;
			// isInitial is shared with encryptData, so after an encryptData call on the same
			// instance, a CBC decrypt sends the continuation rule strings[92].
			if(isInitial){
				ruleString += strings[83];
				ruleArrayCount += 1;
				isInitial = false;
			} else {
				ruleString += strings[92];
				ruleArrayCount += 1;
			}
		}
		// Label keys add the extra rule, which raises the rule count by one.
		if(isLabel) {
			// extra rule for labelled keys
			ruleString += strings[44];
			ruleArrayCount += 1;
		}
		
		hikmNativeInteger ruleCount = new hikmNativeInteger(ruleArrayCount);
	
		byte[] ruleArrayCountBytes = null;
		try {
			ruleArrayCountBytes = ruleString.getBytes(strings[0]);
		} catch(java.io.UnsupportedEncodingException e){
			RuntimeException rte = new RuntimeException(strings[22]);
			if(debug != null) {
				debug.text(16384L, className, strings[64], strings[22]);
				debug.exception(16384L, className, strings[64], e);
				debug.exception(16384L, className, strings[64], rte);
				debug.exit(16384L, className, strings[64]);
			}
			throw rte;

		}
	
		// An empty IV is substituted only when buildKeyToken never set iv.
		hikmNativeInteger ivLength = null;
		if(iv == null){
			ivLength = new hikmNativeInteger(0);
			iv = new byte[0];
		} else {
			ivLength = new hikmNativeInteger(iv.length);
		}
	
		hikmNativeInteger chainDataLength = null;
		if(chainBlock == null) {
			chainDataLength= new hikmNativeInteger(0);
			chainBlock = new byte[0];
		} else {
			chainDataLength= new hikmNativeInteger(chainBlock.length);
		}
	
		hikmNativeInteger outputDataLength = null;
		if(output == null) {
			outputDataLength = new hikmNativeInteger(0);
			output = new byte[0];
		} else {
			outputDataLength = new hikmNativeInteger(output.length);
		}
		// The block size is 8 for the strings[3] algorithm and 16 otherwise. It is used only by
		// CSNBSYDJ.
		hikmNativeInteger blockSize = null;
		if(algorithm.equals(strings[3])){
			blockSize= new hikmNativeInteger(8);
		} else {
			blockSize= new hikmNativeInteger(16);
		}
	
		// The empty array fills both extra CSNBSYDJ array slots, each with a length of 0.
		byte[]ruleArray        = new byte[0];
		try {
			if(debug != null) {
				debug.text(16384L, className, strings[64], strings[54]);
			}

			// Only IllegalArgumentException is caught around these calls. Any other exception from
			// the native layer propagates unwrapped, unlike in encryptData.
			if (hardwareFunc == KM_FUNC) {
			
				if(debug != null){
					if(algorithm.equals(strings[20])){
						debug.text(16384L, className, strings[64], strings[74]);
					} else {
						debug.text(16384L, className, strings[64], strings[84]);
					}
				}			

				// set the command text string for debugging
				//
				if(algorithm.equals(strings[20])) {
					// cmd names the chosen KM decrypt call for later error messages.
					cmd = strings[93];
				} else {
					cmd = strings[35];
				}

			
				if(null != debug) {
				
					//convert byte array into a string 
					HexDumpEncoder enc = new HexDumpEncoder();
					
					
					String ruleArrayStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
					String keyDataKmStr = "\n<" + keyData.length + " key bytes>";
					String ivStr = "\n"+enc.encodeBuffer(iv);
					String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
					String inputDataStr = "\n"+enc.encodeBuffer(input);
					String outputDataStr = "\n" +enc.encodeBuffer(output);
					String hardwareCallStr = strings[38]+cmd+
						strings[47]+
						strings[57] +
						returnCode.getValue() +
						strings[1] +
						reasonCode.getValue() +
						strings[69] +
						ruleCount.getValue() + 
						strings[78] +
						ruleArrayStr +
						strings[87]+keyData.length+
						strings[98]+
						keyDataKmStr +
						strings[40] + 
						ivLength.getValue() +
						strings[49] +
						ivStr +
						strings[58] +
						chainDataLength.getValue() +
						strings[71] +
						chainDataStr +
						strings[79] +
						textLength.getValue() +
						strings[89] +
						strings[100] +
						outputDataLength.getValue() +
						strings[51];
				
					hardwareCallStr = hardwareCallStr + "\n";

					debug.text(16384L, className, strings[64], hardwareCallStr);
				}			
				// KMAESD is used for strings[20] and KMDESD for strings[3], both with keyData
				// passed directly.
				if(algorithm.equals(strings[20])){
				hikm.KMAESD(returnCode,
						  reasonCode,
						  ruleCount,
						  ruleArrayCountBytes,
						  new hikmNativeInteger(keyData.length),
						  keyData,
						  ivLength,
						  iv,
						  chainDataLength,
						  chainBlock,
						  textLength,
						  input,
						  outputDataLength,
						  output
						  );
				} else {
					hikm.KMDESD(returnCode,
						  reasonCode,
						  ruleCount,
						  ruleArrayCountBytes,
						  new hikmNativeInteger(keyData.length),
						  keyData,
						  ivLength,
						  iv,
						  chainDataLength,
						  chainBlock,
						  textLength,
						  input,
						  outputDataLength,
						  output
						  );
				}
				// This after-call dump differs from the one before the call only in strings[65]
				// replacing strings[47].
				if(null != debug) {
				
					//convert byte array into a string 
					HexDumpEncoder enc = new HexDumpEncoder();
					
					
					String ruleArrayStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
					String keyDataKmStr = "\n<" + keyData.length + " key bytes>";
					String ivStr = "\n"+enc.encodeBuffer(iv);
					String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
					String inputDataStr = "\n"+enc.encodeBuffer(input);
					String outputDataStr = "\n" +enc.encodeBuffer(output);
					String hardwareCallStr = strings[38]+cmd+
						strings[65]+
						strings[57] +
						returnCode.getValue() +
						strings[1] +
						reasonCode.getValue() +
						strings[69] +
						ruleCount.getValue() + 
						strings[78] +
						ruleArrayStr +
						strings[87]+keyData.length+
						strings[98]+
						keyDataKmStr +
						strings[40] + 
						ivLength.getValue() +
						strings[49] +
						ivStr +
						strings[58] +
						chainDataLength.getValue() +
						strings[71] +
						chainDataStr +
						strings[79] +
						textLength.getValue() +
						strings[89] +
						strings[100] +
						outputDataLength.getValue() +
						strings[51];
				
					hardwareCallStr = hardwareCallStr + "\n";

					debug.text(16384L, className, strings[64], hardwareCallStr);
				}			
			} else {

				// SY decrypt path, which also serves token and label keys.
				if(debug != null) {
					debug.text(16384L, className, strings[64], strings[45]);
				}
				
				// set the command string of the text
				cmd = strings[55];

				// In this dump textLength and outputDataLength appear after entries in a different
				// order from the encrypt dump.
				if(null != debug) {
				
					//convert inputted byte arrays into a string 
					HexDumpEncoder enc = new HexDumpEncoder();
					String exitDataStr = "\n" + enc.encodeBuffer(exitData);
					String ruleArrayCountStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
					String keyDataStr = "\n<" + keyData.length + " key bytes>";
					String ruleArrayStr = "\n" +enc.encodeBuffer(ruleArray);
					String ivStr = "\n"+enc.encodeBuffer(iv);
					String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
					String inputDataStr = "\n"+enc.encodeBuffer(input);
					String outputDataStr = "\n" +enc.encodeBuffer(output);
					String hardwareCallStr = strings[67] +
						returnCode.getValue() +
						strings[1] +
						reasonCode.getValue() +
						strings[33] +
						exitDataLength.getValue() +
						strings[43] +
						exitDataStr +
						strings[69] +
						ruleCount.getValue() + 
						strings[78] +
						ruleArrayCountStr +
						strings[87]+keyData.length+
						strings[98]+
						keyDataStr  +
						strings[53]+
						0 +
						strings[66] +
						ruleArrayStr +
						strings[76] +
						blockSize.getValue() +
						strings[40] + 
						ivLength.getValue() +
						strings[49] +
						ivStr +
						strings[58] +
						chainDataLength.getValue() +
						strings[71] +
						chainDataStr +
						strings[100] +
						textLength.getValue() +
						strings[51] +
						strings[79] +
						outputDataLength.getValue() +
						strings[89] +
						strings[95] +
						0 +
						strings[37] +
						ruleArrayStr;			

					debug.text(16384L, className, strings[64], (hardwareCallStr + "\n"));
				
					// Lists text and output lengths against the real array lengths, to expose a
					// size mismatch before the call.
					String text = strings[75] + textLength.getValue() + "\n" + 
						strings[85] + input.length + "\n" + 
						strings[94] + outputDataLength.getValue() + "\n" + 
						strings[36] + output.length + "\n";
					
					debug.text(16384L, className, strings[64], text);
						
				}			
							

			// CSNBSYDJ takes the same argument layout as CSNBSYEJ, with keyData passed directly.
			hikm.CSNBSYDJ(returnCode,
				  reasonCode,
				  exitDataLength,
				  exitData,
				  ruleCount,
				  ruleArrayCountBytes,
				  new hikmNativeInteger(keyData.length),
				  keyData,
				  new hikmNativeInteger(0),
				  ruleArray,
				  blockSize,
				  ivLength,
				  iv,
				  chainDataLength,
				  chainBlock,
				  textLength,
				  input,
				  outputDataLength,
				  output,
				  new hikmNativeInteger(0),
				  ruleArray
				  );
	      
				if(null != debug) {
					//convert inputted byte arrays into a string 
					HexDumpEncoder enc = new HexDumpEncoder();
					String exitDataStr = "\n" + enc.encodeBuffer(exitData);
					String ruleArrayCountStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
					String keyDataStr = "\n<" + keyData.length + " key bytes>";
					String ruleArrayStr = "\n" +enc.encodeBuffer(ruleArray);
					String ivStr = "\n"+enc.encodeBuffer(iv);
					String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
					String inputDataStr = "\n"+enc.encodeBuffer(input);
					String outputDataStr = "\n" +enc.encodeBuffer(output);
					String hardwareCallStr = strings[46] +
						returnCode.getValue() +
						strings[1] +
						reasonCode.getValue() +
						strings[33] +
						exitDataLength.getValue() +
						strings[43] +
						exitDataStr +
						strings[69] +
						ruleCount.getValue() + 
						strings[78] +
						ruleArrayCountStr +
						strings[87]+keyData.length+
						strings[98]+
						keyDataStr  +
						strings[53]+
						0 +
						strings[66] +
						ruleArrayStr +
						strings[76] +
						blockSize.getValue() +
						strings[40] + 
						ivLength.getValue() +
						strings[49] +
						ivStr +
						strings[58] +
						chainDataLength.getValue() +
						strings[71] +
						chainDataStr +
						strings[79] +
						textLength.getValue() +
						strings[89] +
						strings[100] +
						outputDataLength.getValue() +
						strings[51] +
						strings[95] +
						0 +
						strings[37] +
						ruleArrayStr;			

					debug.text(16384L, className, strings[64], (hardwareCallStr + "\n"));
				}			
			}
		} catch(IllegalArgumentException e) {
			// The IllegalArgumentException is logged with both the original and the wrapping
			// exception before the wrapper is thrown.
			RuntimeException rte = new RuntimeException(strings[97] + cmd + " " + e);
			if(debug != null) {
				debug.text(16384L, className, strings[64], strings[97] + cmd + " " + e);
				debug.exception(16384L, className, strings[64], e);
				debug.exception(16384L, className, strings[64], rte);
				debug.exit(16384L, className, strings[64]);
			}
			throw rte;

		}
	
		// The same five return and reason code pairs as in encryptData divert label or token keys
		// to EN instead of failing. Any other nonzero return code throws.
		if((returnCode.getValue() != 8 || reasonCode.getValue() != 10128 || (!isLabel && !isToken)) &&
			(returnCode.getValue() != 8 || reasonCode.getValue() != 10012 || (!isLabel && !isToken)) &&
			(returnCode.getValue() != 8 || reasonCode.getValue() != 2079 || (!isLabel && !isToken)) &&
			(returnCode.getValue() != 12 || reasonCode.getValue() != 8 || (!isLabel && !isToken)) &&
			(returnCode.getValue() != 8 || reasonCode.getValue() != 3067 || (!isLabel && !isToken))) {
			if(returnCode.getValue() != 0){
				RuntimeException rte = new RuntimeException(strings[97] + cmd + " " + strings[70] + returnCode.getValue() + strings[12] + reasonCode.getValue());
				if(debug != null) {
					debug.text(16384L, className, strings[64], strings[97] + cmd + " " + strings[70] + returnCode.getValue() + strings[12] + reasonCode.getValue());
					debug.exception(16384L, className, strings[64], rte);
					debug.exit(16384L, className, strings[64]);
				}			
				throw rte;
			}
		}
		// known failures for label or token keys fall back to the EN function
		else{
			if(debug != null) 
				debug.text(16384L, className, strings[64], strings[56]);
			// The switch to EN_FUNC is permanent for this instance. Unlike in encryptData,
			// returnCode and reasonCode are not cleared before CSNBDECJ.
			hardwareFunc = EN_FUNC;
			isInitial = true;
		}
	}

	// Reached for the strings[3] algorithm when EN was chosen at first use, or right after a
	// fallback in this call.
	if (hardwareFunc == EN_FUNC && algorithm.equalsIgnoreCase(strings[3])) {
		if(debug != null) {
			debug.text(16384L, className, strings[64], strings[68]);
		}

	
		// Copy the key into the keyIdCopy array
		System.arraycopy(keyData, 0, keyIdCopy, 0, keyData.length);
	
		// Here output is sized inputLength + 8. For example, 16 input bytes give a 24-byte buffer.
		int length = inputLength;
		textLength = new hikmNativeInteger(length);
	
		// extra room beyond the text length
		output = new byte[length+8];
	
		String ruleString = null;
	
		// The same rule choice as EN encryption: strings[88] on the first CBC call, strings[99] on
		// later ones, and strings[80] for other modes.
		if(ciphermode == CBC_MODE){
			if(isInitial){
				ruleString = new String(strings[88]);
				isInitial = false;
			} else
				ruleString = new String(strings[99]);
		} else
			ruleString = new String(strings[80]);
	
	
	
		// The EN rules are always sent with a count of 2.
		hikmNativeInteger ruleCount = new hikmNativeInteger(2);
	
		byte[] ruleArrayCountBytes = null;
		try {
			ruleArrayCountBytes = ruleString.getBytes(strings[0]);
		} catch(java.io.UnsupportedEncodingException e){
			RuntimeException rte = new RuntimeException(strings[22]);
			if(debug != null) {
				debug.text(16384L, className, strings[64], strings[22]);
				debug.exception(16384L, className, strings[64], e);
				debug.exception(16384L, className, strings[64], rte);
				debug.exit(16384L, className, strings[64]);
			}
			throw rte;

		}
	
		
		// cmd is set only after rule encoding, so an encoding failure message does not name the
		// call.
		cmd = strings[77];

		//DEBUG for the decrypt method
		if(null != debug) {
				
				//convert inputted byte arrays into a string 
				HexDumpEncoder enc = new HexDumpEncoder();
				String exitDataStr = "\n"+enc.encodeBuffer(exitData);
				String keyIdentifierStr = "\n"+enc.encodeBuffer(keyIdCopy);
				String inputDataStr = "\n"+enc.encodeBuffer(input);
				String ivStr = "\n"+enc.encodeBuffer(iv);
				String ruleArrayStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
				String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
				String outputDataStr = "\n" +enc.encodeBuffer(output);
				String hardwareCallStr = strings[86] +
					returnCode.getValue() +
					strings[1] +
					reasonCode.getValue() +
					strings[101] +
					exitDataLength.getValue() +
					strings[41]+
					exitDataStr +
					strings[50] +
					keyIdentifierStr +
					strings[60] +
					textLength.getValue() +
					strings[89] +
					strings[72]+
					ivStr +
					strings[81]+
					ruleCount.getValue() +	
					strings[90]+
					ruleArrayStr +
					strings[61] +
					chainDataStr +
					strings[51];
			
				hardwareCallStr = hardwareCallStr + "\n";

				debug.text(16384L, className, strings[64], hardwareCallStr);
		}			

		
		try {
			// CSNBDECJ reads the key from keyIdCopy and takes chainBlock without a chain length
			// argument, unlike CSNBENCJ.
			hikm.CSNBDECJ(returnCode,
						reasonCode,
						exitDataLength,
						exitData,
						keyIdCopy,
						textLength,
						input,
						iv,
						ruleCount,
						ruleArrayCountBytes,
						chainBlock,
						output);
		} catch(IllegalArgumentException e){
			// An IllegalArgumentException is wrapped with prefix strings[96].
			RuntimeException rte = new RuntimeException(strings[96] + e);
			if(debug != null) {
				debug.text(16384L, className, strings[64], strings[96] + e);
				debug.exception(16384L, className, strings[64], rte);
				debug.exit(16384L, className, strings[64]);
			}
			throw rte;

		}
		if(null != debug) {
				
				//convert inputted byte arrays into a string 
				HexDumpEncoder enc = new HexDumpEncoder();
				String exitDataStr = "\n"+enc.encodeBuffer(exitData);
				String keyIdentifierStr = "\n"+enc.encodeBuffer(keyIdCopy);
				String inputDataStr = "\n"+enc.encodeBuffer(input);
				String ivStr = "\n"+enc.encodeBuffer(iv);
				String ruleArrayStr = "\n"+enc.encodeBuffer(ruleArrayCountBytes);
				String chainDataStr = "\n"+enc.encodeBuffer(chainBlock);
				String outputDataStr = "\n" +enc.encodeBuffer(output);
				String hardwareCallStr = strings[39] +
					returnCode.getValue() +
					strings[1] +
					reasonCode.getValue() +
					strings[101] +
					exitDataLength.getValue() +
					strings[41]+
					exitDataStr +
					strings[50] +
					keyIdentifierStr +
					strings[60] +
					textLength.getValue() +
					strings[89] +
					strings[72]+
					ivStr +
					strings[81]+
					ruleCount.getValue() +	
					strings[90]+
					ruleArrayStr +
					strings[61] +
					chainDataStr +
					strings[51];
			
				hardwareCallStr = hardwareCallStr + "\n";

				debug.text(16384L, className, strings[64], hardwareCallStr);
		}			
	

		// Any nonzero code from CSNBDECJ throws with both codes.
		if(returnCode.getValue() != 0){
			RuntimeException rte = new RuntimeException(strings[48] + returnCode.getValue() + strings[12] + reasonCode.getValue());
			if(debug != null) {
				debug.text(16384L, className, strings[64], strings[48] + returnCode.getValue() + strings[12] + reasonCode.getValue());
				debug.exception(16384L, className, strings[64], rte);
				debug.exit(16384L, className, strings[64]);
			}
			throw rte;
		}
	
	}

	// The strings[20] algorithm again has no EN call, so this block always throws. The message is
	// chosen from the codes left by the last native call, with strings[59] as the default.
	if (hardwareFunc == EN_FUNC && algorithm.equalsIgnoreCase(strings[20])) {
		if(((returnCode.getValue() == 8) && (reasonCode.getValue() == 10012) && (isLabel || isToken)) ||
			((returnCode.getValue() == 8) && (reasonCode.getValue() == 2079) && (isLabel || isToken))){
			String s = new String(strings[102] + cmd + " " + strings[70] + returnCode.getValue() + strings[12] + reasonCode.getValue());
			RuntimeException rte = new RuntimeException(s);
			if(debug != null) {
				debug.text(16384L, className, strings[64], s);
				debug.exception(16384L, className, strings[64], rte);
				debug.exit(16384L, className, strings[64]);
			}			
			throw rte;
		}

		else if((returnCode.getValue() == 8) && (reasonCode.getValue() == 10128) && (isLabel || isToken)) {
			String s = new String(strings[42] + cmd + " " + strings[70] + returnCode.getValue() + strings[12] + reasonCode.getValue());
			RuntimeException rte = new RuntimeException(s);
			if(debug != null) {
				debug.text(16384L, className, strings[64], s);
				debug.exception(16384L, className, strings[64], rte);
				debug.exit(16384L, className, strings[64]);
			}			
			throw rte;
		}

		else {
			String s = new String(strings[59]);
			RuntimeException rte = new RuntimeException(s);
			if(debug != null) {
				debug.text(16384L, className, strings[64], s);
				debug.exception(16384L, className, strings[64], rte);
				debug.exit(16384L, className, strings[64]);
			}			
			throw rte;
		}
	}
	// Copies as many bytes as textLength holds after the call into out at outOff. The out array
	// must have room for them.
	if(null != output) {
		System.arraycopy(output, 0, out, outOff, textLength.getValue());
	}

	// Releases the scratch buffer, so nothing from this call's result stays in the field.
	output = null;
	if(debug != null) {
		debug.exit(16384L, className, strings[64]);
	}
    }

    // first decoding step of a string table entry
    private static char[] decodeChars(String s) {
        // Works on a fresh char array from toCharArray, so the caller's string is untouched.
        char[] chars = s.toCharArray();
        // Empty input is returned unchanged.
        if (chars.length == 0) {
            return chars;
        }
        int length;
        // length is never 0 here, so the loop body runs once. Inputs of two or more chars return
        // unchanged.
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        // Only a single-character input reaches this line. Its one char is XORed with 0x66.
        chars[0] ^= 0x66;
        return chars;
    }

    // second decoding step: xor with a repeating five-value mask
    private static String decodeString(char[] chars) {
        // An empty array yields the interned empty string without entering the loop.
        if (chars.length == 0) {
            return new String(chars).intern();
        }
        // The loop rewrites the passed array in place.
        int length = chars.length;
        int i = 0;
        do {
            int mask;
            // The mask repeats with period 5: indices 0, 1, 2, 3 and 4 use 99, 105, 22, 79 and
            // 102. For example, index 7 takes 7 % 5 = 2 and uses 22.
            switch (i % 5) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 102;
                    break;
            }
            // XOR with a value below 128 changes only the low byte of each char.
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < length);
        // The result is interned, so equal table entries share one String instance.
        return new String(chars).intern();
    }
}
