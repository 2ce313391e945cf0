/*
 * Implements an RSA cipher whose encryption, decryption and symmetric key wrapping are carried out
 * by a native crypto engine reached through HIKM. engineInit records the mode, the key's token
 * bytes and the hardware flags. engineUpdate only buffers input, and engineDoFinal hands the whole
 * buffer to processBlock, which picks one native call from the padding mode and direction.
 * engineWrap and engineUnwrap either run a software cipher from another registered provider, or
 * call wrapData or unwrapData, which export or import the key natively and interpret the return
 * and reason codes. All native calls share the instance's code fields and the reusable
 * outputBuffer, which each call overwrites.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps one operation's state per instance: the key and its token bytes from engineInit, the
 * buffered input, the padding mode from engineSetPadding and the hardware flags from the
 * parameter-spec init. None of these setters resets the others. Padding set before init, and
 * hardware flags from an earlier init, therefore stay in force until they are changed explicitly.
 */
public final class RSA extends CipherSpi {
	
	// data members

	private static Debug debug;
	/**
	 * Source name passed with every trace call. Both it and debug are set once in the static
	 * initializer. Every trace call is guarded by a null check on debug, so a null debug turns off
	 * all tracing without changing behaviour.
	 */
	private static String traceSource;
	// Crypto engine
	private HIKM cryptoEngine		= null;

	// instance state variables 
 	private	java.security.PublicKey 	publicKey 		= null; // default key to use.
	/**
	 * Set only by engineInit for private keys, and read by the software paths of engineUnwrap.
	 * publicKey above is set the same way for public keys and read by the software paths of
	 * engineWrap. engineInit never clears either field, so each keeps the last key of its kind
	 * across later inits.
	 */
	private java.security.PrivateKey 	privateKey 		= null; // default key to use.
	private java.math.BigInteger 		modulus			= java.math.BigInteger.ZERO;
    /**
     * Key token bytes taken from the public or private key in engineInit. processBlock uses it
     * when externalToken is empty, unwrapData prefers it over externalToken, and wrapData and
     * wrapSingleBlock use it directly. Each of them clones it before the native call, so the
     * stored bytes are not handed to the engine.
     */
    private byte[] 						token 			= null;
    /**
     * Filled only for private keys. It is reset to null on every engineInit, so a public-key init
     * cannot pick up an external token left by an earlier private key.
     */
    private byte[] 						externalToken 	= null;
    /**
     * Collects every byte passed to engineUpdate and engineDoFinal. engineInit creates it, so
     * engineInit must run before any update. engineDoFinal resets it right after copying its
     * contents out.
     */
    private ByteArrayOutputStream 		inputBuffer;
    private Cipher 						cipher			= null;
    /**
     * Native output area of blockSize bytes, allocated once in the constructor and reused by
     * processBlock and wrapSingleBlock. Each of them copies its result into a new array of the
     * reported length, because the next native call writes over this buffer.
     */
    private byte 						outputBuffer[];
    /**
     * True for DECRYPT_MODE and UNWRAP_MODE. It decides which key kind engineInit accepts, and
     * whether processBlock takes the encrypt or the decrypt native call.
     */
    private boolean 					decryptMode 	= false;
    /**
     * Set together with label, and only by the parameter-spec engineInit when the hardware type is
     * 0. When true, engineUnwrap turns each hardware-unwrapped key into a labelled key through
     * SymmetricKeyUtils.
     */
    private	boolean						labelEnabled	= false;
    private String						label			= null;

    /**
     * Snapshot of the buffered input that engineDoFinal takes and hands to processBlock;
     * engineInit sets it back to null.
     */
    private byte[] 						inputData 		= null;

	/**
	 * Capacity of outputBuffer and the value engineGetOutputSize reports. The constructor raises
	 * it from 256 to 512 when it detects 4096-bit RNG support.
	 */
	private int							blockSize				= 256;

	// flags
	private boolean 					hardwareEnabled		= false;
	/**
	 * Selects the native unwrap path for DES and DESede in engineUnwrap, while AES consults
	 * hardwareEnabled instead. The parameter-spec engineInit sets both flags to the same value in
	 * each of its three branches.
	 */
	private boolean 					hardwareUnwrap		= false;
	private boolean 					hardwareAllowed		= false;
	/**
	 * Cleared by unwrapData when the import returns code 8 with reason 2093. engineUnwrap copies
	 * it into the AES key's setCanBeStored and then resets it to true. Only the AES branch resets
	 * it.
	 */
	private boolean						keyLengthValid		= true;
	/**
	 * Holds 0 or 1, stored by engineSetPadding. processBlock branches on it, and so does the usage
	 * check at the end of engineInit. processBlock throws for any other value.
	 */
	private int 						paddingMode 		= 0;

	/**
	 * Return and reason codes written by each native call. processBlock reuses these objects as
	 * they are. wrapData, unwrapData and wrapSingleBlock replace them with fresh zeroed objects
	 * before calling, so after any call they hold only that call's result.
	 */
	private hikmNativeInteger 			returnCode 			= new hikmNativeInteger(0);
	private hikmNativeInteger 			secondaryCode 		= new hikmNativeInteger(0);
	private hikmNativeInteger 			ruleCount 			= new hikmNativeInteger(0);
	private hikmNativeInteger 			chainTokenLength;
	private hikmNativeInteger 			chainLength 		= new hikmNativeInteger(0);
	/**
	 * Set to outputBuffer.length times 8 before native calls. Among the native calls here, only
	 * CSNDDSGJ receives it.
	 */
	private hikmNativeInteger 			bitLength 			= new hikmNativeInteger(0);
	/**
	 * Passed in as the output capacity, and read back as the number of bytes the native call
	 * wrote. processBlock and wrapSingleBlock size the arrays they return from it.
	 */
	private hikmNativeInteger 			outputLength 		= new hikmNativeInteger(0);
	/**
	 * Empty rule array passed to every native call. The per-call rule count travels in the local
	 * rule_array_cnt, and the selector bytes in algo.
	 */
	private byte 						ruleArray[] 		= new byte[0];
	/**
	 * Cached from CryptoCapabilities in the constructor. It is used there only to choose blockSize
	 * and for the trace text.
	 */
	private boolean						rng4096Supported	= false;

	/**
	 * Message, name and algorithm string table, filled once by the static initializer. Every
	 * lookup in this class uses a fixed index, so entries must keep their positions.
	 */
	private static final String[] strings;

	static {
		// Holds 195 entries, indices 0 to 194, and 194 is the highest index the class reads. Each
		// entry passes through toXoredChars and then fromXoredChars, so the decoded table has the
		// same length and order as this array.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", ""
		};
		// One decoded string per position, so strings[i] always corresponds to encoded[i].
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// fromXoredChars interns its result, so entries with equal contents share one String
			// object.
			strings[i] = fromXoredChars(toXoredChars(encoded[i]));
		}
		// The tracing handle and the source name are decoded the same way as the table entries. If
		// getInstance yields null, every guarded trace call in the class is skipped.
		debug = Debug.getInstance(fromXoredChars(toXoredChars("")));
		traceSource = fromXoredChars(toXoredChars(""));
	}


	/**
	 * Refuses to build an instance, by throwing SecurityException, unless the provider class
	 * reports this class as verified. Only after that check are the native engine and the output
	 * buffer created.
	 */
	public RSA() {
		if (debug != null) {
			debug.entry(16384L, traceSource , strings[97]);
		}

		IBMJCECCA.initialize();
        boolean check = IBMJCECCA.isVerified(getClass());
        if (!check) {
            if (debug != null) {
                debug.text(16384L, traceSource, strings[97], strings[128]);
                debug.exit(16384L, traceSource, strings[97]);
            }
            throw new SecurityException(strings[128]);
        }
		// One HIKM engine per instance, used by every native call in this class.
		cryptoEngine = new HIKM();
		rng4096Supported = CryptoCapabilities.getIs4096RNGLSupported();
		
		// Example: with 4096-bit RNG support blockSize becomes 512, outputBuffer gets 512 bytes,
		// and processBlock later passes a bit length of 4096. Without it, the sizes stay at 256
		// bytes and 2048 bits.
		if (true == rng4096Supported) {
			blockSize = 512;
		}
		outputBuffer = new byte[blockSize];
		
		if (debug != null) {
			String debugMsg = new String(CryptoCapabilities.getICSFlevel() + strings[127] + rng4096Supported);
			debug.exit(16384L, traceSource , strings[97], debugMsg);
		}
	}

	/**
	 * set the cipher mode
	 * only a single blank or null is accepted
	 **/
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException { 
		if (debug != null) debug.entry(16384L, traceSource , strings[139], mode); 
		// A single space returns quietly, and null falls through to the final exit, so both mean
		// no mode. Any other string, including an empty one, raises NoSuchAlgorithmException with
		// the name inside the message.
		if (mode != null && mode.equals(" ")) {
			if (debug != null) debug.exit(16384L, traceSource , strings[139]); 
			return; 		// return with no exception 
		}
		if (mode != null) {
			if (debug != null) {
				debug.text(16384L, traceSource, strings[139], strings[138] + mode + strings[137]);
				debug.exit(16384L, traceSource , strings[139]); 
			}
			throw new NoSuchAlgorithmException(strings[138] + mode + strings[137]);
		}
		if (debug != null) debug.exit(16384L, traceSource , strings[139]);	
	} 
	/**
	 * set the cipher padding
	 * only two padding names are supported
	 **/
	protected void engineSetPadding(String padding) 
		throws NoSuchPaddingException {

			if (debug != null) debug.entry(16384L, traceSource , strings[132], padding); 
   			// Names are compared ignoring case. strings[135] selects mode 0 and strings[133]
   			// selects mode 1, and these are the only two values processBlock can act on. Any other
   			// name raises NoSuchPaddingException.
   			if (padding.equalsIgnoreCase(strings[135])) {
				if (debug != null) debug.exit(16384L, traceSource , strings[130]); 
				paddingMode = 0; 
				return;
	    	} else if ( padding.equalsIgnoreCase(strings[133]) ) {
				if (debug != null) {
					debug.text(16384L, traceSource, strings[132], strings[136]);
					debug.exit(16384L, traceSource , strings[131]); 
				}
	    		paddingMode = 1;
	    		return;
	    	} else if (padding == null ) {
	    		if (debug != null) {
	    			debug.text(16384L, traceSource, strings[132], strings[136]);
	    			debug.exit(16384L, traceSource , strings[132]); 
	    		}
	    		throw new NoSuchPaddingException(strings[136]);
    		} else {
				if (debug != null) {
					debug.text(16384L, traceSource, strings[132], strings[134] + padding + strings[137]);
					debug.exit(16384L, traceSource , strings[132]); 
				}
				throw new NoSuchPaddingException(strings[134] + padding + strings[137]);
    		}
  	} 
	/**
	 * get block size:
	 * always return 0 
	 **/
	protected int engineGetBlockSize() { 
		if (debug != null) debug.entry(16384L, traceSource , strings[129]);	
		if (debug != null) debug.exit(16384L, traceSource , strings[129], 0); 
		return 0; // hardcode 0, stream 
	} 
	/**
	 * Returns blockSize whatever inputLength is. For example, a 10-byte input on a 512-byte
	 * instance reports 512, because every native result is copied out of the blockSize-byte
	 * outputBuffer.
	 */
	protected int engineGetOutputSize(int inputLength) { 
		if (debug != null) debug.entry(16384L, traceSource , strings[100]);	
		if (debug != null) debug.exit(16384L, traceSource , strings[100], blockSize); 
		return blockSize;
	} 

	/**
	 * No IV is used or produced, so null is returned; engineGetParameters below likewise returns
	 * null.
	 */
	protected byte[] engineGetIV() {
		if (debug != null) debug.entry(16384L, traceSource , strings[170]);	
		if (debug != null) debug.exit(16384L, traceSource , strings[170], null); 
		return null; 
	} 

	protected java.security.AlgorithmParameters engineGetParameters() {
		if (debug != null) debug.entry(16384L, traceSource , strings[0]);	
		if (debug != null) debug.exit(16384L, traceSource , strings[0], null);
		return null; 
	}

	/**
	 * First resets the per-operation buffer and tokens, then checks the key against the mode.
	 * Encrypt and wrap modes need a public key, decrypt and unwrap modes need a private key, and
	 * the key algorithm must equal strings[97]. The token bytes of an accepted key are stored for
	 * the native calls, and the random argument is only traced. Padding mode and hardware flags
	 * are left as they are.
	 */
	protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random) throws java.security.InvalidKeyException {

		// reset state
		inputData = null;
		// A new buffer on every init drops any input left over from an operation that was never
		// finished.
		inputBuffer = new ByteArrayOutputStream();
		cipher = null;
		externalToken = null;
		token = null;

		if (debug != null) {
			Object msg[] = new Object[3];
			Integer mod = new Integer(opmode);
			msg[0] = mod; msg[1] = key; msg[2] = random;
			debug.entry(16384L, traceSource , strings[93], msg);
		}
		// Any mode other than DECRYPT_MODE and UNWRAP_MODE, including WRAP_MODE, counts as
		// encrypting. That is why a public-key init in WRAP_MODE is what engineWrap's software
		// paths rely on.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) { 	
			decryptMode = true;
	    } else {
			decryptMode = false; 
		}

		if ( key == null ) {
			if (debug != null) {
				debug.text(16384L, traceSource, strings[93], strings[89]);
				debug.exit(16384L, traceSource , strings[93]);
			}
			throw new InvalidKeyException(strings[89]);
		}
		// The comparison with strings[97] is exact and case-sensitive.
		String keyAlgo = key.getAlgorithm();
		if ( !keyAlgo.equals(strings[97]) ) {
			if (debug != null) {
				debug.text(16384L, traceSource, strings[93], strings[98] + keyAlgo + "");
				debug.exit(16384L, traceSource , strings[93]);
			}
			throw new InvalidKeyException(strings[98] + keyAlgo + "");
	    }       

		if (key instanceof PublicKey) { 
			if (decryptMode) { 
				if (debug != null) {
					debug.text(16384L, traceSource, strings[93], strings[91]);
					debug.exit(16384L, traceSource , strings[93]);
				}
				throw new InvalidKeyException(strings[91]); 
			}
			
			// The unqualified RSAPublicKey is this package's class, which exposes its token
			// directly. It is tested before the standard interface so that its own token is used
			// without being re-parsed.
			if (key instanceof RSAPublicKey) {
				// get the modulus and token from the RSAPublicKey
				publicKey = (PublicKey)key;
				try {
					modulus = ((RSAPublicKey)key).getModulus();
					token	= ((RSAPublicKey)key).getToken();
				} catch (Exception e) {
					if (debug != null) {
						debug.exception(16384L, traceSource , strings[93], e);
						debug.text(16384L, traceSource, strings[93], strings[87]);
						debug.exit(16384L, traceSource , strings[93]);
					}
					throw new InvalidKeyException(strings[87]);
				}
			} else if (key instanceof java.security.interfaces.RSAPublicKey) {
				publicKey = (PublicKey)key;
				RSAPublicKey temp = new RSAPublicKey(key.getEncoded());
				modulus = temp.getModulus();
				token = temp.getToken();
			} else {
				if (debug != null) {
					debug.text(16384L, traceSource, strings[93], strings[87]);
					debug.exit(16384L, traceSource , strings[93]);
				}
				throw new InvalidKeyException(strings[95]);
			}	
		
		} else if (key instanceof PrivateKey) {
			if (decryptMode == false ) {
				if (debug != null) {
					debug.text(16384L, traceSource, strings[93], strings[92]);
					debug.exit(16384L, traceSource , strings[93]);
				}
				throw new InvalidKeyException(strings[92]);
			}
			// A hardware private key supplies both its token and its external token directly.
			// processBlock later prefers the external one, and unwrapData prefers the plain token.
			if (key instanceof RSAPrivateHWKey){
				privateKey = (PrivateKey)key;
				
				try {
					token = ((RSAPrivateHWKey) key).getToken();
					externalToken = ((RSAPrivateHWKey) key).getExternalKeyToken();				
				} catch (Exception e) {
					if (debug != null) {
						debug.exception(16384L, traceSource , strings[93], e);
						debug.text(16384L, traceSource, strings[93], strings[87]);
						debug.exit(16384L, traceSource , strings[93]);
					}
					throw new InvalidKeyException(strings[87]);
				}
			
			} else if (key instanceof RSAPrivateKey) {
				privateKey = (PrivateKey)key;
				
				if (debug != null) debug.text(16384L, traceSource, strings[93], strings[88]);

				try {
					RSAPrivateHWKey temp = new RSAPrivateHWKey(key.getEncoded());
					token = temp.getToken();
					externalToken = temp.getExternalKeyToken();
				} catch (Exception e) {						
					if (debug != null) { 
						debug.exception(16384L, traceSource , strings[93], e);
						debug.text(16384L, traceSource, strings[93], e.getMessage());
						debug.exit(16384L, traceSource , strings[93]);
					}
					throw new InvalidKeyException(e.getMessage());
				}      
			
			} else {
				if (debug != null) {
					debug.text(16384L, traceSource, strings[93], strings[96]);
					debug.exit(16384L, traceSource , strings[93]); 
				}
				throw new InvalidKeyException(strings[96]); 
			}
		} else {
			if (debug != null) { 
				debug.text(16384L, traceSource, strings[93], strings[94]);
				debug.exit(16384L, traceSource , strings[93]);
			}
			throw new InvalidKeyException(strings[94]); 
		}

		// a hardware key used with padding mode 1 must have usage 3
		if ( (key instanceof RSAPrivateHWKey  &&
			  	((RSAPrivateHWKey)key).getUsage() != 3) &&
			 	paddingMode == 1) {
			// The check runs after the tokens and privateKey are stored, so a refused key still
			// leaves them set. Example: an RSAPrivateHWKey with usage 2 is refused under padding
			// mode 1 but accepted under mode 0.
			if (debug != null) {
				debug.text(16384L, traceSource, strings[93], strings[90]);
				debug.exit(16384L, traceSource , strings[93]);
			}  
			throw new InvalidParameterException(strings[90]);
		}

		if (debug != null) debug.exit(16384L, traceSource , strings[93]); 
	}

   
	/**
	 * Sets the hardware flags from a CCAAlgorithmParameterSpec, then delegates to the
	 * three-argument engineInit. Type 1 enables hardware without a label, type 0 enables it with
	 * the spec's label, and any other type turns it off. A spec of another class, or null, leaves
	 * the flags from earlier inits unchanged.
	 */
	protected void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec aps, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (aps instanceof CCAAlgorithmParameterSpec) {
			byte hardwareType = ((CCAAlgorithmParameterSpec)aps).getHwType();
			if (hardwareType == 1) {
				hardwareEnabled = true;
				hardwareUnwrap = true;
				hardwareAllowed = true;
				labelEnabled = false;
				label = null;
				if (debug != null) debug.text(16384L, traceSource, strings[93], strings[172]);
			} else if (hardwareType == 0) {
				hardwareEnabled = true;
				hardwareUnwrap = true;
				hardwareAllowed = true;
				labelEnabled = true;
				// The label is stored as the spec returns it, even null or empty. Only the trace
				// text differs for those cases, and engineUnwrap passes the stored value to
				// SymmetricKeyUtils unchanged.
				label = ((CCAAlgorithmParameterSpec)aps).getLabel();
				if (debug != null) {
					String labelVal = strings[174];
					if (null != label && false == "".equals(label))
						labelVal = strings[173] + label;

					debug.text(16384L, traceSource, strings[93], strings[175] + labelVal);
				}
			} else {
				hardwareEnabled = false;
				hardwareUnwrap = false;
				hardwareAllowed = false;
				labelEnabled = false;
				label = null;
				if (debug != null) debug.text(16384L, traceSource, strings[93], strings[171]);
			}
		}

		// Delegation comes last, so the flags are already updated even if the key is then refused.
		engineInit(opmode, key, random);
	}

    
	/**
	 * Unlike the spec overload, this one never touches the hardware flags, so they stay as the
	 * last spec-based init left them.
	 */
	protected void engineInit(int opmode, java.security.Key key, AlgorithmParameters params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, random);
		// params are ignored
	}


	/**
	 * Only buffers the input and returns an empty array. All output comes from engineDoFinal,
	 * because processBlock runs once over the full buffered message. A null input is ignored.
	 */
	protected byte[] engineUpdate(byte input[], int offset, int length) { 
		if (debug != null) { 
			Object msg[] = { input, new Integer(offset), new Integer(length) };
			debug.entry(16384L, traceSource , strings[30], msg); 
		} 
		if (input != null) {
 			inputBuffer.write( input, offset, length );
		}
		if (debug != null) debug.exit(16384L, traceSource , strings[30], new byte[0]); 
		return new byte[0]; 
	} 

	/**
	 * Same buffering as the array form. It writes nothing to output and always returns 0, so it
	 * cannot actually run short of output space.
	 */
	protected int engineUpdate(byte input[], int offset, int length, byte output[], int outOffset) throws ShortBufferException { 
		if (debug != null) { 
			Object msg[] = new Object[5];
			msg[0] = input; 			msg[1] = new Integer(offset); 	msg[2] = new Integer(length);
			msg[3] = output;			msg[4] = new Integer(outOffset);
			debug.entry(16384L, traceSource , strings[30], msg); 
		} 
		if (input != null) {
			inputBuffer.write( input, offset, length );
		}
		if (debug != null) debug.exit(16384L, traceSource , strings[30], 0); 
		return 0; 
	} 

	/**
	 * Appends the last input, takes the whole buffer as one message, and resets the buffer before
	 * processing. A failed native call therefore still leaves the buffer empty for the next
	 * operation. Native failures surface as RuntimeException from processBlock, not as
	 * BadPaddingException.
	 */
	protected byte[] engineDoFinal(byte input[], int offset, int length) throws IllegalBlockSizeException, BadPaddingException  {
		byte[] textBytes = null;

		if (debug != null) { 
			Object msg[] = new Object[3];
			msg[0] = input; msg[1] = new Integer(offset); msg[2] = new Integer(length);
			debug.entry(16384L, traceSource , strings[32], msg);
		}

		if (input != null) {
			// final input buffer 
			inputBuffer.write( input, offset, length );
		}
		inputData = inputBuffer.toByteArray();
		inputBuffer.reset();
		
		// The full buffered length is passed; for example, 30 bytes from update plus 10 from here
		// gives a 40-byte message.
		textBytes = processBlock(inputData, inputData.length);

		if ( textBytes == null ) {
			if (debug != null) {
				debug.text(16384L, traceSource, strings[32], strings[31]);
				debug.exit(16384L, traceSource , strings[32]);
			}
            throw new BadPaddingException(strings[31]);
		}
		if (debug != null) debug.exit(16384L, traceSource , strings[32], textBytes);
		return textBytes; 
	} 

	/**
	 * Does the same processing as the array form, then copies the result into output. Example: a
	 * 256-byte output with outputOffset 10 leaves 246 bytes, so a 256-byte result throws
	 * ShortBufferException after the input buffer has already been consumed.
	 */
	protected int engineDoFinal(byte[] input,int offset, int length,byte[] output,int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		byte[] textBytes = null;
		if (debug != null) {
			Object msg[] = new Object[5];
			msg[0] = input; msg[1] = new Integer(offset); msg[2] = new Integer(length);
			msg[3] = output; msg[4] = new Integer(outputOffset);
			debug.entry(16384L, traceSource , strings[32], msg);
		}

		if (input != null) {
			// final input buffer 
			inputBuffer.write( input, offset, length );
		}
		inputData = inputBuffer.toByteArray();
		inputBuffer.reset();

		textBytes = processBlock(inputData, inputData.length);

		if ( textBytes == null ) {
			if (debug != null) {
				debug.text(16384L, traceSource, strings[32], strings[31]);
				debug.exit(16384L, traceSource , strings[32]);
			}
            		throw new BadPaddingException(strings[31]);
		} else if ( textBytes.length > ((output.length) - outputOffset)) {
			if (debug != null) {
				debug.text(16384L, traceSource, strings[32], strings[53] + (output.length - outputOffset) + strings[54] + textBytes.length + strings[52]);
				debug.exit(16384L, traceSource , strings[32]);
			}
			throw new ShortBufferException(strings[53] + (output.length - outputOffset) + strings[54] + textBytes.length + strings[52]);
		}
		System.arraycopy( textBytes, 0, output, outputOffset, textBytes.length);
		if (debug != null) debug.exit(16384L, traceSource , strings[32], textBytes.length);

        return textBytes.length;
    }

    // private functions
    
	// call hardware
	private byte[] processBlock(byte[] input, int inputLength) throws RuntimeException  {

		// rule array count
		hikmNativeInteger rule_array_cnt	= new hikmNativeInteger(1);
		// Picks one native call from paddingMode and decryptMode. Mode 0 encrypts with CSNDPKEJ
		// and decrypts with CSNDPKDJ. Mode 1 encrypts with CSNDPKEJ, and when decrypting calls
		// CSNDDSGJ and strips leading zero bytes. The rule count is 1 and no chaining data is
		// sent. A non-zero return code, or an IllegalArgumentException from the engine, becomes a
		// RuntimeException, so every normal return is a non-null array.
		hikmNativeInteger data_length 		= new hikmNativeInteger(inputLength);
		hikmNativeInteger chain_length		= new hikmNativeInteger(0);
		byte[] chain_token_array 			= new byte[0];

		HexDumpEncoder hex = null;

		// input key token, the external token is preferred
		hikmNativeInteger key_token_length;
        byte[] key_token;
		// The external token wins when it is present and non-empty, the reverse of unwrapData's
		// preference. The chosen token is cloned so the engine never receives the stored array.
		if (externalToken != null && externalToken.length > 0) {
			key_token_length = new hikmNativeInteger(externalToken.length);
			key_token = (byte[]) externalToken.clone();
		} else {
			key_token_length = new hikmNativeInteger(token.length);
			key_token = (byte[]) token.clone();
		}

		if (debug != null) {
			debug.entry(16384L, traceSource, strings[150], input, new Integer(inputLength));
			hex = new HexDumpEncoder();
		}
		bitLength.setValue(0);

		// set up the padding string based on padding mode.
		String padding = null;
    	// Only 0 and 1 have a selector string; any other value throws before a native call is
    	// made.
    	if (paddingMode == 0) {
			padding = new String(strings[80]);
		} else if (paddingMode == 1) {
			padding = new String(strings[160]);
		} else {
			if (debug != null) {
				debug.text(8192L, traceSource, strings[150], strings[165] + paddingMode + "");
				debug.exit(16384L, traceSource , strings[140]);
			}
			throw new RuntimeException(strings[165] + paddingMode + "");
		}

		byte[] algo;
		try {
			// The selector is encoded with the charset named by strings[73]. If that charset is
			// unsupported, the result is a RuntimeException.
			algo = padding.getBytes(strings[73]);
		} catch (UnsupportedEncodingException use) {
			if (debug != null) {
				debug.exception(16384L, traceSource, strings[150], use);
				debug.text(16384L, traceSource, strings[150], strings[65]);
				debug.exit(16384L, traceSource , strings[151]);
			}
			throw new RuntimeException(strings[65]);
		}

		// Both values are reset before every call, because the previous native call overwrote
		// outputLength with its result size.
		outputLength.setValue(outputBuffer.length);
		bitLength.setValue(outputBuffer.length * 8);

		if (paddingMode == 0) {
	  		if (decryptMode == false) {

				if (debug != null) {
			    	String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
			    	String algoDebug		= hex.encodeBuffer(algo);
			        String ichainDebug   	= hex.encodeBuffer(input) ;
			        String ochainDebug   	= hex.encodeBuffer(chain_token_array);
			        String tokenDebug    	= hex.encodeBuffer(key_token) ;
			        String ocipherDebug		= hex.encodeBuffer(outputBuffer) ;
					String debugMsg 		= strings[119] + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
									ruleCount.getValue() + strings[123] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[109] +
									algoDebug + strings[152] + data_length.getValue() + strings[156] + strings[112] + chain_length.getValue() + strings[103] +
									ochainDebug + strings[122] + key_token_length.getValue() + strings[116] + tokenDebug + strings[108] + outputLength.getValue() + strings[101] + "\n";

				 	debug.text(16384L, traceSource, strings[150], debugMsg);
			  	}

				// call the native method, check the return code afterwards
				try {
					cryptoEngine.CSNDPKEJ(returnCode,
										secondaryCode,
										ruleCount,
										ruleArray,
										rule_array_cnt,
										algo,
										data_length,
										input,
										chain_length,
										chain_token_array,
										key_token_length,
										key_token,
										outputLength,
										outputBuffer);
				} catch (IllegalArgumentException e) {
					if (debug != null) {
						debug.exception(16384L, traceSource, strings[150], e);
						debug.text(16384L, traceSource, strings[150], strings[111] + e);
						debug.exit(16384L, traceSource , strings[166]);
					}
					throw new RuntimeException(strings[111] + e);
				}

			  	if (debug != null) {
					debug.text(8192L, traceSource, strings[150], strings[121] + returnCode.getValue() + strings[115] + secondaryCode.getValue());

			    	String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
			    	String algoDebug		= hex.encodeBuffer(algo);
			        String ichainDebug   	= hex.encodeBuffer(input) ;
			        String ochainDebug   	= hex.encodeBuffer(chain_token_array);
			        String tokenDebug    	= hex.encodeBuffer(key_token) ;
			        String ocipherDebug		= hex.encodeBuffer(outputBuffer) ;
					String debugMsg 		= strings[106] + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
									ruleCount.getValue() + strings[123] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[109] +
									algoDebug + strings[152] + data_length.getValue() + strings[156] + strings[112] + chain_length.getValue() + strings[103] +
									ochainDebug + strings[122] + key_token_length.getValue() + strings[116] + tokenDebug + strings[108] + outputLength.getValue() + strings[101] + "\n";

				 	debug.text(16384L, traceSource, strings[150], debugMsg);
				}

				// The result is accepted only with return code 0. The reason code appears only in
				// the exception message.
				if (returnCode.getValue() != 0) {
					if (debug != null) {
						debug.text(8192L, traceSource, strings[150], strings[125] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
						debug.exit(16384L, traceSource , strings[161]);	
					}
	              	throw new RuntimeException(strings[125] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
				}

          		// Copies just outputLength bytes, for example 256 of a 512-byte buffer, because
          		// outputBuffer is reused by the next call.
          		byte[] chardata = new byte[outputLength.getValue()];
				System.arraycopy(outputBuffer, 0, chardata, 0, outputLength.getValue());

          		if (debug != null) debug.exit(8192L, traceSource , strings[167], chardata);	

				return chardata;
	  		}

			// Reached only for mode 0 with decryptMode set, since the encrypt branch above always
			// returns or throws.
			if (debug != null) {
				String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
				String algoDebug		= hex.encodeBuffer(algo);
				String ichainDebug   	= hex.encodeBuffer(input) ;
				String ochainDebug   	= hex.encodeBuffer(chain_token_array);
				String tokenDebug    	= hex.encodeBuffer(key_token) ;
				String ocipherDebug		= hex.encodeBuffer(outputBuffer) ;
				String debugMsg 		= strings[141] + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
							ruleCount.getValue() + strings[123] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[109] +
							algoDebug + strings[152] + data_length.getValue() + strings[156] + strings[112] + chain_length.getValue() + strings[103] +
							ochainDebug + strings[122] + key_token_length.getValue() + strings[116] + tokenDebug + strings[108] + outputLength.getValue() + strings[101] + "\n";

				debug.text(16384L, traceSource, strings[150], debugMsg);
			}

			try {
				cryptoEngine.CSNDPKDJ(returnCode,
									secondaryCode,
									ruleCount,
									ruleArray,
									rule_array_cnt,
									algo,
									data_length,
									input,									
									chain_length,
									chain_token_array,
									key_token_length,
									key_token,
									outputLength,
									outputBuffer);
			} catch (IllegalArgumentException e) {
				if (debug != null) {
					debug.exception(16384L, traceSource, strings[150], e);
					debug.text(16384L, traceSource, strings[150], strings[144] + e);
					debug.exit(16384L, traceSource , strings[147]);
				}
				throw new RuntimeException(strings[144] + e);
			}

			if (debug != null) {
		    	debug.text(8192L, traceSource, strings[150], strings[153] + returnCode.getValue() + strings[115] + secondaryCode.getValue());

			    String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
			    String algoDebug		= hex.encodeBuffer(algo);
			    String ichainDebug   	= hex.encodeBuffer(input) ;
			    String ochainDebug   	= hex.encodeBuffer(chain_token_array);
			    String tokenDebug    	= hex.encodeBuffer(key_token) ;
			    String ocipherDebug		= hex.encodeBuffer(outputBuffer) ;
				String debugMsg 		= strings[157] + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
							ruleCount.getValue() + strings[123] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[109] +
							algoDebug + strings[152] + data_length.getValue() + strings[156] + strings[112] + chain_length.getValue() + strings[103] +
							ochainDebug + strings[122] + key_token_length.getValue() + strings[116] + tokenDebug + strings[108] + outputLength.getValue() + strings[101] + "\n";

				debug.text(16384L, traceSource, strings[150], debugMsg);
			}

			// Decryption succeeds only with return code 0; any other code throws with both codes
			// in the message.
			if ( returnCode.getValue() != 0 ) {
				if (debug != null) {
					debug.text(8192L, traceSource, strings[150], strings[162] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
					debug.exit(16384L, traceSource , strings[168]);	
				}
	            throw new RuntimeException(strings[162] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
			}

			// As for encryption, only the reported length is copied out of the shared buffer.
			byte[] outdata = new byte[outputLength.getValue()];
			System.arraycopy(outputBuffer, 0, outdata, 0, outputLength.getValue());

	      	if (debug != null) debug.exit(8192L, traceSource , strings[142], outdata);	
			return outdata ;
		}

		if (paddingMode == 1) {
	      	if (decryptMode == false) {
				if (debug != null) {
					String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
					String algoDebug		= hex.encodeBuffer(algo);
					String ichainDebug   	= hex.encodeBuffer(input) ;
					String ochainDebug   	= hex.encodeBuffer(chain_token_array);
					String tokenDebug    	= hex.encodeBuffer(key_token) ;
					String ocipherDebug		= hex.encodeBuffer(outputBuffer) ;
					String debugMsg 		= strings[119] + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
								ruleCount.getValue() + strings[123] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[109] +
								algoDebug + strings[152] + data_length.getValue() + strings[156] + strings[112] + chain_length.getValue() + strings[103] +
								ochainDebug + strings[122] + key_token_length.getValue() + strings[116] + tokenDebug + strings[108] + outputLength.getValue() + strings[101] + "\n";

					debug.text(16384L, traceSource, strings[150], debugMsg);
				}

				try {
					cryptoEngine.CSNDPKEJ(returnCode,
											secondaryCode,
											ruleCount,
											ruleArray,
											rule_array_cnt,
											algo,
											data_length,
											input,									
											chain_length,
											chain_token_array,
											key_token_length,
											key_token,
											outputLength,
											outputBuffer);
				} catch (IllegalArgumentException e) {
					if (debug != null) {
						debug.exception(16384L, traceSource, strings[150], e);
						debug.text(16384L, traceSource, strings[150], strings[111] + e);
						debug.exit(16384L, traceSource , strings[145]);
					}
					throw new RuntimeException(strings[111] + e);
				}

				if (debug != null) {
			    	debug.text(8192L, traceSource, strings[150], strings[121] + returnCode.getValue() + strings[115] + secondaryCode.getValue());

				    String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
			    	String algoDebug		= hex.encodeBuffer(algo);
			    	String ichainDebug   	= hex.encodeBuffer(input) ;
				    String ochainDebug   	= hex.encodeBuffer(chain_token_array);
				    String tokenDebug    	= hex.encodeBuffer(key_token) ;
				    String ocipherDebug		= hex.encodeBuffer(outputBuffer) ;
					String debugMsg 		= strings[106] + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
						ruleCount.getValue() + strings[123] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[109] +
						algoDebug + strings[152] + data_length.getValue() + strings[156] + strings[112] + chain_length.getValue() + strings[103] +
						ochainDebug + strings[122] + key_token_length.getValue() + strings[116] + tokenDebug + strings[108] + outputLength.getValue() + strings[101] + "\n";

				 	debug.text(16384L, traceSource, strings[150], debugMsg);
				}

				// In mode 1 encryption, code 8 with reason 11008 gets its own message,
				// strings[154]. Every other non-zero code gets the generic message with both
				// codes.
				if ( returnCode.getValue() == 8  &&  secondaryCode.getValue() == 11008 ) {
				    if (debug != null) debug.exit(16384L, traceSource , strings[148]);	
					throw new RuntimeException(strings[154]);
				} else if ( returnCode.getValue() != 0 ) {
				    if (debug != null) debug.exit(16384L, traceSource , strings[158]);	
					throw new RuntimeException(strings[125] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
				}

          		byte[] chardata = new byte[outputLength.getValue()];
	  			System.arraycopy(outputBuffer, 0, chardata, 0, outputLength.getValue());

          		if (debug != null) debug.exit(8192L, traceSource , strings[163], chardata);	

				return chardata;
			}
					
			// else decryptMode
			try {
				// Mode 1 decryption calls CSNDDSGJ, whose argument order differs: the key token
				// comes before the data, and bitLength is passed as well.
				cryptoEngine.CSNDDSGJ(returnCode,
									secondaryCode,
									ruleCount,
									ruleArray,
									rule_array_cnt,
									algo,
									key_token_length,
									key_token,
									data_length,
									input,								
									outputLength,
									bitLength,
									outputBuffer);

			} catch (IllegalArgumentException e) {
				if (debug != null) {
					debug.exception(16384L, traceSource, strings[150], e);
					debug.text(16384L, traceSource, strings[150], strings[169] + e);
					debug.exit(16384L, traceSource , strings[143]);
				}
				throw new RuntimeException(strings[169] + e);
			}

			if (debug != null) debug.text(8192L, traceSource, strings[150], strings[146] + returnCode.getValue() + strings[115] + secondaryCode.getValue());

			// A non-zero return code throws before the zero-stripping below looks at the buffer.
			if (returnCode.getValue() != 0) {
				if (debug != null) debug.exit(16384L, traceSource , strings[149]);	
				throw new RuntimeException(strings[155] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
			}

			// find the 1st non-0 byte and shorten the value/key accordingly 
			int begVal=-1;
			// Finds the first non-zero byte. Example: output 00 00 5A 01 with outputLength 4 gives
			// begVal 2 and a 2-byte result.
			for (int pos=0; pos < outputLength.getValue() && begVal == -1; pos++) {
				if (0 !=  outputBuffer[pos])
					begVal = pos;
			}   

			byte[] chardata = new byte[outputLength.getValue() - begVal];
			System.arraycopy(outputBuffer, begVal, chardata, 0, outputLength.getValue() - begVal);
																							   
	      	if (debug != null) debug.exit(8192L, traceSource , strings[159], chardata);
			return chardata;

		}

		if (debug != null) {
			debug.text(8192L, traceSource, strings[150], strings[165] + paddingMode + "");
			debug.exit(16384L, traceSource , strings[164]);
		}
		throw new RuntimeException(strings[165] + paddingMode + "");
	} 

    	/**
     	* Returns the key size of the given key object, in bits.  
     	**/
    	protected int engineGetKeySize(java.security.Key key) {
			// Returns the policy limit from Cipher.getMaxAllowedKeyLength for the algorithm named
			// by strings[97], whatever key is passed. The starting value of 1024 is kept only if
			// that lookup throws NoSuchAlgorithmException.
			int temp = 1024;
			if (debug != null) debug.entry(16384L, traceSource , strings[99], key); 

			try {
				temp = Cipher.getMaxAllowedKeyLength(strings[97]);
			} catch (NoSuchAlgorithmException e) {
				if (debug != null) debug.exception(16384L, traceSource , strings[99], e);
			}

			if (debug != null) debug.exit(16384L, traceSource , strings[99], temp);
			return temp;
		}

		/**
		 * Wraps keys of three classes from this package according to their format. Format
		 * strings[4] sends the token, and strings[16] the label, through wrapData with a
		 * per-algorithm mode; strings[29] is encrypted in software. Any other Key is also
		 * encrypted in software, using publicKey through another provider's cipher. A package key
		 * whose format matches none of these, or a null key, reaches the final refusal with
		 * strings[17].
		 */
		protected byte[] engineWrap(java.security.Key key) throws IllegalBlockSizeException, InvalidKeyException {

			byte[] wrappedKeyData = null;
			String rsaAlgMode	= "";

			if (debug != null) debug.entry(16384L, traceSource , strings[21], key);

			if (key instanceof com.ibm.crypto.hdwrCCA.provider.DESKey) {
				String desKeyType = ((DESKey)key).getFormat();
				// rsaAlgMode names the symmetric algorithm for wrapData, which uses it to choose
				// the selector and the rule count.
				rsaAlgMode = new String(strings[12]);
				if ( strings[4].equals(desKeyType) ) {
					wrappedKeyData = ((DESKey)key).getToken();
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[25]);
				}
				else if ( strings[16].equals(desKeyType) ) {
					wrappedKeyData = ((DESKey)key).getLabel();
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[8]);
				}
				else if ( strings[29].equals(desKeyType) ) {
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[20]);
					
					// software wrap and return
					try	{
						Cipher engine;
						
						String algo = strings[24];
						String provider;
						
						// The software path prefers the provider named by strings[11], and falls
						// back to strings[3] when that one is not installed. It uses cipher
						// algorithm strings[24] with ENCRYPT_MODE and publicKey, so it depends on
						// an earlier public-key init.
						if (Security.getProvider(strings[11]) == null)
							provider = strings[3];
						else
							provider = strings[11];

						engine = Cipher.getInstance(algo, provider);
						engine.init(Cipher.ENCRYPT_MODE, publicKey);
						
						byte[] keyEncoded = key.getEncoded();

						// A null or empty encoding is refused. That InvalidKeyException is caught
						// below and rethrown with strings[7] as its message, like any other
						// failure in this block.
						if (keyEncoded != null && keyEncoded.length != 0) {
							engine.update(keyEncoded);
						} else {
							throw new InvalidKeyException(strings[15]);
						}
					
						return engine.doFinal();
					
					} catch (Exception e) {
						throw new InvalidKeyException(strings[7], e);
					}
				}
	    	} 
			else if ( key instanceof com.ibm.crypto.hdwrCCA.provider.DESedeKey) {
				String tdesKeyType = ((DESedeKey)key).getFormat();
				// Same three-way dispatch as for DESKey, with strings[28] as the wrap mode and
				// DESede-specific messages.
				rsaAlgMode = new String(strings[28]);
				if ( strings[4].equals(tdesKeyType) ) {
					wrappedKeyData = ((DESedeKey)key).getToken();
					
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[19]);
				} 
				else if ( strings[16].equals(tdesKeyType) ) {
					wrappedKeyData = ((DESedeKey)key).getLabel();
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[10]);
				} 
				else if ( strings[29].equals(tdesKeyType) ) {
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[2]);
					
					try {
						Cipher engine;
							
						String algo = strings[24];
						String provider;
						
						if (Security.getProvider(strings[11]) == null)
							provider = strings[3];
						else
							provider = strings[11];
						
						engine = Cipher.getInstance(algo, provider);
						engine.init(Cipher.ENCRYPT_MODE, publicKey);
			
						byte[] keyEncoded = key.getEncoded();
						if (keyEncoded != null && keyEncoded.length != 0) {
							engine.update(keyEncoded);
						} else {
							throw new InvalidKeyException(strings[23]);
						}
			
						return engine.doFinal();
			
					} catch (Exception e) {
						throw new InvalidKeyException(strings[14], e);
					}
				}
			} 
			else if ( key instanceof com.ibm.crypto.hdwrCCA.provider.AESKey) {
				String aesKeyType = ((AESKey)key).getFormat();
				// strings[6] is the wrap mode here. wrapData also compares against it to decide
				// whether the AES assist check applies.
				rsaAlgMode = new String(strings[6]);
				if ( strings[4].equals(aesKeyType) ) {
					wrappedKeyData = ((AESKey)key).getToken();
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[27]);
				}
				else if ( strings[16].equals(aesKeyType) ) {
					wrappedKeyData = ((AESKey)key).getLabel();
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[18]);
				}
				else if ( strings[29].equals(aesKeyType) ) {
					if (debug != null) debug.text(16384L, traceSource, strings[21], strings[9]);

					try	{
						Cipher engine;
							
						String algo = strings[24];
						String provider;
						
						if (Security.getProvider(strings[11]) == null)
							provider = strings[3];
						else
							provider = strings[11];
						
						engine = Cipher.getInstance(algo, provider);
						engine.init(Cipher.ENCRYPT_MODE, publicKey);
			
						byte[] keyEncoded = key.getEncoded();
						if (keyEncoded != null && keyEncoded.length != 0) {
							engine.update(keyEncoded);
						} else {
							throw new InvalidKeyException(strings[1]);
						}
			
						return engine.doFinal();
			
					} catch (Exception e) {
						throw new InvalidKeyException(strings[22], e);
					}
				}
			}
			
			else if ( (key instanceof java.security.Key) ) {
			
				// Every key not matched above reaches this branch, because any non-null key is a
				// Key. It always takes the software path and never reaches wrapData.
				if (debug != null) debug.text(16384L, traceSource, strings[21], strings[13]);

				try	{
					Cipher engine;
					
					String algo = strings[24];
					String provider;
					
					if (Security.getProvider(strings[11]) == null)
						provider = strings[3];
					else
						provider = strings[11];
					
					engine = Cipher.getInstance(algo, provider);
					engine.init(Cipher.ENCRYPT_MODE, publicKey);

					byte[] keyEncoded = key.getEncoded();
					if (keyEncoded != null && keyEncoded.length != 0) {
						engine.update(keyEncoded);
					} else {
						throw new InvalidKeyException(strings[5]);
					}

					return engine.doFinal();

				} catch (Exception e) {
					throw new InvalidKeyException(strings[26], e);
				}
			}

			// Only the token and label branches above set wrappedKeyData. A null here means the
			// format matched none of them, or the getter returned null.
			if ( null == wrappedKeyData ) {
				if (debug != null) {
					debug.text(16384L, traceSource, strings[21], strings[17]);
					debug.exit(16384L, traceSource , strings[21]);
				}
				throw new InvalidKeyException(strings[17]);
			}

			byte[] encKeyBlock = wrapData(wrappedKeyData, rsaAlgMode);

			if (debug != null) debug.exit(16384L, traceSource , strings[21], encKeyBlock);

			return encKeyBlock;    
    	}

	/**
	 * Exports a key token or label under this instance's token with CSNDSYXJ, then interprets the
	 * return codes. In one code-8 case it falls back to wrapSingleBlock. It replaces the shared
	 * code objects and ruleArray first, so codes left by processBlock cannot leak into this call.
	 */
	private byte[] wrapData(byte[] dataToWrap, String alg) {
		HexDumpEncoder hex = null;

		if (debug != null) {
			debug.entry(16384L, traceSource, strings[61]);
			hex = new HexDumpEncoder();
		}

		// True only for the AES mode when all three AES crypto assists are reported. It matters
		// only for return code 12 below, where a false value adds the strings[187] text to the
		// message.
		boolean aesFallback = false;

		// all AES crypto assists present
		if ((strings[6].equalsIgnoreCase(alg)) &&
				(true == CryptoCapabilities.getIsAES128CryptoAssistPresent()) &&
				(true == CryptoCapabilities.getIsAES192CryptoAssistPresent()) &&
				(true == CryptoCapabilities.getIsAES256CryptoAssistPresent())) {
			aesFallback = true;
		}

		// These will hold the return info.
		returnCode = new hikmNativeInteger(0);
		secondaryCode = new hikmNativeInteger(0);
		ruleCount = new hikmNativeInteger(0);
		ruleArray = new byte[0];

		hikmNativeInteger rule_array_cnt;
		byte[] algo;
		try {
   			String padding;
			// DES (strings[12]) and DESede (strings[28]) use selector strings[80] with a rule
			// count of 1. Every other mode, including AES, uses strings[85] with a count of 2.
			if (!strings[12].equals(alg) && !strings[28].equals(alg)) {
				padding = new String(strings[85]);
				rule_array_cnt = new hikmNativeInteger(2);
			} else {
				padding = new String(strings[80]);
				rule_array_cnt = new hikmNativeInteger(1);
			}

			algo = padding.getBytes(strings[73]);
		} catch (UnsupportedEncodingException use) {
			if (debug != null) {
				debug.exception(16384L, traceSource, strings[61], use);
				debug.text(16384L, traceSource, strings[61], strings[65]);
				debug.exit(16384L, traceSource , strings[61]);
			}

			throw new RuntimeException(strings[65]);
		}

    	// data and its size
    	hikmNativeInteger output_data_size = new hikmNativeInteger(64);
    	byte[] output_data = (byte[]) dataToWrap.clone();

    	byte[] key_token = (byte[]) token.clone();
    	hikmNativeInteger key_token_length = new hikmNativeInteger(key_token.length);

		// output
		hikmNativeInteger cipher_text_len = new hikmNativeInteger(blockSize);
		// A blockSize output area, 256 or 512 bytes, left all zero so that the code-8 test below
		// can tell whether the engine wrote anything into it.
		byte[] ciphertext_key = new byte[blockSize];
		for (int x = 0; x < ciphertext_key.length; x++) {
			ciphertext_key[x] = (byte) 0;
		}

		int lib = 0;
		int xcp = 0;

		// lib and xcp are exclusive: 64-bit sets xcp, otherwise lib is set. The test below
		// therefore throws only on 64-bit without the HCR7770-or-later capability. For example,
		// 32-bit always proceeds, while 64-bit proceeds only when that capability is present.
		if ( CryptoCapabilities.getIs64Bit() ) {
			xcp = 1;
		} else {
			lib = 1;
		}

		if (debug != null) {
			String msg = strings[75] +
									CryptoCapabilities.getIs64Bit() +
									strings[67] +
									CryptoCapabilities.getIsHCR7770OrLaterPresent() + "\n";
			debug.text(16384L, traceSource, strings[61], msg);
		}

    	if ( lib == 0 && (xcp == 0  ||  false == CryptoCapabilities.getIsHCR7770OrLaterPresent()) ) {
			if (debug != null) {
				debug.text(16384L, traceSource, strings[61], strings[193]);
			}
			// This IllegalArgumentException is thrown before the try block below, so it leaves
			// unwrapped, unlike the engine's own IllegalArgumentException.
			throw new IllegalArgumentException(strings[188]);
    	}

		if (debug != null) {
			String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
			String algoDebug		= hex.encodeBuffer(algo);
			String ichainDebug   	= hex.encodeBuffer(output_data) ;
        	String tokenDebug    	= hex.encodeBuffer(key_token) ;
            String ocipherDebug  	= hex.encodeBuffer(ciphertext_key) ;
			if (ocipherDebug	 	== null) { ocipherDebug = "";}

			String debugMsg			= strings[178] + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
						ruleCount.getValue() + strings[192] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[186] +
						algoDebug + strings[181] + output_data_size.getValue() + strings[194] + strings[189] + key_token_length.getValue() + strings[183] +
						strings[177] + cipher_text_len.getValue() + strings[191] + ocipherDebug + "\n";
			debug.text(16384L, traceSource, strings[61], debugMsg);
		}

		try {
			cryptoEngine.CSNDSYXJ(returnCode,
										secondaryCode,
										ruleCount,
										ruleArray,
										rule_array_cnt,
										algo,
										output_data_size,
										output_data,
										key_token_length,
										key_token,
										cipher_text_len,
										ciphertext_key
			);
		} catch (IllegalArgumentException e) {
			if (debug != null) {
				debug.exception(16384L, traceSource, strings[61], e);
				debug.text(16384L, traceSource, strings[61], strings[185] + e);
				debug.exit(16384L, traceSource , strings[61]);
			}
			// An IllegalArgumentException from the engine is turned into RuntimeException with
			// strings[185] and the exception text.
			throw new RuntimeException(strings[185] + e);
		}

    	if (debug != null) {
			String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
			String algoDebug		= hex.encodeBuffer(algo);
		    String ichainDebug   	= hex.encodeBuffer(output_data) ;
        	String tokenDebug    	= hex.encodeBuffer(key_token) ;
        	String ocipherDebug  	= hex.encodeBuffer(ciphertext_key) ;
		    if (ocipherDebug	 	== null) { ocipherDebug = "";}

        	String msgType = strings[180];
			String msg = msgType + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
							ruleCount.getValue() + strings[192] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[186] +
							algoDebug + strings[181] + output_data_size.getValue() + strings[194] + strings[189] + key_token_length.getValue() + strings[183] +
							strings[177] + cipher_text_len.getValue() + strings[191] + ocipherDebug + "\n";

			debug.text(16384L, traceSource, strings[61], msg);
    	}

		// Return code 0 accepts the output. Code 8 may accept it, fall back or throw. Code 12 and
		// any other code always throw.
		switch(returnCode.getValue()) {
			case 0:
				if (debug != null) {
					String msg = strings[182];
					debug.text(16384L, traceSource, strings[61], msg);
				}
				break;
			case 8:
	    		// Code 8 is accepted without a fallback only when all three hold: the reason is
	    		// 2093, the capability is absent, and the output block holds at least one non-zero
	    		// byte.
	    		if ( (secondaryCode.getValue() == 2093) &&
							 (false == CryptoCapabilities.getIsHCR7770OrLaterPresent()) &&
							 (false == java.util.Arrays.equals(ciphertext_key, new byte[ciphertext_key.length])))
				{
					if (debug != null) {
						String msg = strings[176];
						debug.text(16384L, traceSource, strings[61], msg);
					}
					// a warning: the key was wrapped; a block left at 0s is refused below
					break;
				}
				// Otherwise code 8 continues only with reason 3052 or 10068 and the capability
				// present. For example, reason 3052 without the capability throws, while reason
				// 10068 with it falls back.
				if ( ( (secondaryCode.getValue() != 3052) &&
								(secondaryCode.getValue() != 10068) ) ||
							(false == CryptoCapabilities.getIsHCR7770OrLaterPresent() ) )
				{
					if (debug != null) {
						String msg = strings[193];
						debug.text(16384L, traceSource, strings[61], msg);
					}
					throw new RuntimeException(strings[184] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
				}
				if (debug != null) {
					String msg = strings[190];
					debug.text(16384L, traceSource, strings[61], msg);
				}

				// fall back to a single public key encryption of the data
				ciphertext_key = wrapSingleBlock(dataToWrap);
				cipher_text_len.setValue(ciphertext_key.length);
				break;
	    	case 12:
	    	{
	    		// Example: code 12 with reason 0 for AES, when not all three assists are present,
	    		// throws with strings[187] appended. The same codes for DES throw the generic
	    		// message.
	    		if ( (secondaryCode.getValue() == 0) &&
	    				(strings[6].equalsIgnoreCase(alg) &&  (false == aesFallback) ) ) {
					String tempText = strings[179] + returnCode.getValue() + strings[82] + secondaryCode.getValue() + "" + strings[187];
					RuntimeException e = new RuntimeException(tempText);
					if (debug != null) {
						debug.exception(16384L, traceSource, strings[61], e);
						debug.exit(16384L, traceSource , strings[61]);
					}
					throw e;
				}
	    		RuntimeException e = new RuntimeException(strings[184] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
				if (debug != null) {
					debug.exception(16384L, traceSource, strings[61], e);     
					debug.exit(16384L, traceSource , strings[61]);   
				}
				throw e;
	    	}
			default:
			{
				// Unknown return codes are traced with strings[82] between the codes, but thrown
				// with strings[74].
				String tempText = strings[179] + returnCode.getValue() + strings[82] + secondaryCode.getValue() + "";
				if (debug != null) debug.text(16384L, traceSource, strings[61], tempText);      
				throw new RuntimeException(strings[179] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
			}
		}
		// Only cipher_text_len bytes are returned, either as reported by the engine or as set by
		// the fallback.
		byte[] outdata = new byte[cipher_text_len.getValue()];
		System.arraycopy(ciphertext_key, 0, outdata, 0, cipher_text_len.getValue());

        if (debug != null) debug.exit(16384L, traceSource , strings[61], outdata);
		return(outdata);
	}

	private byte[] wrapSingleBlock(byte[] clearKey) {
			// Encrypts the clear key bytes directly with CSNDPKEJ under token, using selector
			// strings[107] and a rule count of 2. It returns outputLength bytes copied from the
			// shared outputBuffer. Like wrapData, it replaces the shared code objects before the
			// call. A non-zero return code throws RuntimeException with both codes.
			hikmNativeInteger rule_array_cnt = new hikmNativeInteger(2);
			HexDumpEncoder hex = null;
			returnCode	= new hikmNativeInteger(0);
			secondaryCode = new hikmNativeInteger(0);
			ruleCount = new hikmNativeInteger(0);
			ruleArray = new byte[0];

			byte algo[];
			try {
				algo = new String(strings[107]).getBytes(strings[73]);
			} catch (UnsupportedEncodingException use) {
				if (debug != null) {
					debug.exception(16384L, traceSource, strings[126], use);
					debug.text(16384L, traceSource, strings[126], strings[65]);
					debug.exit(16384L, traceSource , strings[118]);
				}
				throw new RuntimeException(strings[65]);
			}

			// The real key length is passed as the data size, and only a clone of the key reaches
			// the engine.
			hikmNativeInteger data_length = new hikmNativeInteger(clearKey.length);
			byte[] output_data = (byte[]) clearKey.clone();
			byte[] key_token = (byte[]) token.clone();
			hikmNativeInteger key_token_length = new hikmNativeInteger(key_token.length);
			hikmNativeInteger chain_length = new hikmNativeInteger(0);
			byte[] chain_token_array = new byte[0];
			// outputBuffer and outputLength are the same fields processBlock uses. processBlock
			// copies its results out before returning, so reusing them here loses nothing.
			outputLength.setValue(outputBuffer.length);
			bitLength.setValue(0);
			bitLength.setValue(outputBuffer.length * 8);
			if (debug != null) {
				debug.entry(16384L, traceSource, strings[126]);
				hex = new HexDumpEncoder();
			}
			if (debug != null) {
				String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
				String algoDebug		= hex.encodeBuffer(algo);
			   	String ichainDebug   	= hex.encodeBuffer(output_data) ;
			   	String ochainDebug   	= hex.encodeBuffer(chain_token_array);
			   	String tokenDebug    	= hex.encodeBuffer(key_token) ;
			   	String ocipherDebug  	= hex.encodeBuffer(outputBuffer) ;

				String msgType = strings[119];
				String msg = msgType + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
							ruleCount.getValue() + strings[123] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[109] +
							algoDebug + strings[110] + data_length.getValue() + strings[102] + strings[112] + chain_length.getValue() + strings[103] +
							strings[122] + key_token_length.getValue() + strings[116] + strings[108] + outputLength.getValue() + strings[101] + "\n";
				debug.text(16384L, traceSource, strings[126], msg);
			}

			try {
				// The argument order matches processBlock's CSNDPKEJ calls; only the selector and
				// the rule count differ.
				cryptoEngine.CSNDPKEJ(returnCode,
										secondaryCode,
										ruleCount,
										ruleArray,
										rule_array_cnt,
										algo,
										data_length,
										output_data,
										chain_length,
										chain_token_array,
										key_token_length,
										key_token,
										outputLength,
										outputBuffer
				);
			} catch (IllegalArgumentException e) {
				if (debug != null) {
					debug.exception(16384L, traceSource, strings[126], e);
					debug.text(16384L, traceSource, strings[126], strings[111] + e);
					debug.exit(16384L, traceSource , strings[120]);
				}
				throw new RuntimeException(strings[111] + e);
			}

            if (debug != null) {
                debug.text(8192L, traceSource, strings[126], strings[121] + returnCode.getValue() + strings[115] + secondaryCode.getValue());

                String ruleArrayDebug   = hex.encodeBuffer(ruleArray) ;
                String algoDebug    	= hex.encodeBuffer(algo);
                String ichainDebug  	= hex.encodeBuffer(output_data) ;
                String ochainDebug  	= hex.encodeBuffer(chain_token_array);
                String tokenDebug   	= hex.encodeBuffer(key_token) ;
                String ocipherDebug 	= hex.encodeBuffer(outputBuffer) ;

                if (ocipherDebug  == null) { ocipherDebug = "";}
                String msgType = strings[106];
                String msg = msgType + returnCode.getValue() + strings[113] + secondaryCode.getValue() + strings[104] +
                                ruleCount.getValue() + strings[123] + ruleArrayDebug + strings[117] + rule_array_cnt.getValue() + strings[109] +
                                algoDebug + strings[110] + data_length.getValue() + strings[102] + strings[112] + chain_length.getValue() + strings[103] +
                                strings[122] + key_token_length.getValue() + strings[116] + strings[108] + outputLength.getValue() + strings[101] + ocipherDebug + "\n";
                debug.text(16384L, traceSource, strings[126], msg);
            }

			// Any non-zero return code fails here. There is no special case for reason codes as in
			// wrapData.
			if ( returnCode.getValue() != 0  ) {
	    		if (debug != null) {
                    debug.text(8192L, traceSource, strings[126], strings[125] + returnCode.getValue() + strings[114] + secondaryCode.getValue());
                    debug.exit(16384L, traceSource , strings[105]);
				}
				throw new RuntimeException(strings[125] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
    	    }

            // The copied length comes from the engine's reported outputLength, not from blockSize.
            byte[] outdata = new byte[outputLength.getValue()];
            System.arraycopy(outputBuffer, 0, outdata, 0, outputLength.getValue());
            if (debug != null) {
                debug.exit(16384L, traceSource , strings[124], outdata);
            }

           return outdata ;

		}

	/**
	 * Accepts only Cipher.SECRET_KEY. Algorithm names are compared ignoring case. DESede
	 * (strings[28] or strings[35]) and DES (strings[12]) are decrypted in software with privateKey
	 * unless hardwareUnwrap is set. AES (strings[6]) is treated likewise unless hardwareEnabled is
	 * set, and strings[36] always goes to software. Other names are refused. The hardware path
	 * imports the key with unwrapData and returns a key of format strings[4], or of format
	 * strings[16] when a label is enabled.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {

		Key result = null;
		String algMode = "";
		byte[] unwrappedKey = null;

		if (debug != null) {
			Object[] msg = new Object[3];
			msg[0] = wrappedKey; msg[1] = wrappedKeyAlgorithm; msg[2] = new Integer(wrappedKeyType);
			debug.entry(16384L, traceSource , strings[46], msg);
		}

		// Public and private key types are refused before any algorithm name is checked.
		if ( Cipher.SECRET_KEY != wrappedKeyType ) {
			if (debug != null) debug.text(16384L, traceSource, strings[46], strings[40]);

			if (debug != null) debug.exit(16384L, traceSource , strings[46]);

			throw new InvalidKeyException(strings[40]);
		}

		// handle algorithm specific 
		if ( strings[28].equalsIgnoreCase(wrappedKeyAlgorithm) ||  strings[35].equalsIgnoreCase(wrappedKeyAlgorithm)) {
			if (! hardwareUnwrap ) {
				// software unwrap and return 
				try {

					Cipher engine;

					String algo = strings[24];

					String provider;
					if (Security.getProvider(strings[11]) == null)
						provider = strings[3];
					else
						provider = strings[11];

					engine = Cipher.getInstance(algo, provider);
					// privateKey comes from the last private-key init. A missing or mismatched key
					// fails inside the try block and is rethrown as InvalidKeyException with the
					// cause attached.
					engine.init(Cipher.DECRYPT_MODE, privateKey);

					byte[] keyBytes = engine.doFinal(wrappedKey);
												
					if (debug != null) debug.text(16384L, traceSource, strings[46], strings[43]);

					// A software result returns at once as a key of format strings[29], the same
					// format engineWrap encrypts in software, and skips the hardware code below.
					return new DESedeKey(strings[29], keyBytes);

				} catch (Exception e) {
					throw new InvalidKeyException(strings[37], e);
				}
			} else {
				// unwrap with HW
				if (debug != null) debug.text(16384L, traceSource, strings[46], strings[49]);

				// Both DESede names set algMode to strings[28], so the code after the branches
				// sees a single DESede value.
				algMode = new String(strings[28]);
			}
		}
		else if ( strings[12].equalsIgnoreCase(wrappedKeyAlgorithm) ) {
			if (! hardwareUnwrap ) {
				// software unwrap and return 
				try {

					Cipher engine;

					String algo		= strings[24];

					String provider;
					if (Security.getProvider(strings[11]) == null)
						provider = strings[3];
					else
						provider = strings[11];

					engine = Cipher.getInstance(algo, provider); 
					engine.init(Cipher.DECRYPT_MODE, privateKey);

					byte[] keyBytes = engine.doFinal(wrappedKey);
																
					if (debug != null) debug.text(16384L, traceSource, strings[46], strings[45]);

					return new DESKey(strings[29], keyBytes); 
	
				} catch (Exception e) {
					throw new InvalidKeyException(strings[39], e);
				}
			} else {

				if (debug != null) debug.text(16384L, traceSource, strings[46], strings[51]);

				// DES keeps strings[12] as algMode for unwrapData and for the result branch below.
				algMode = new String(strings[12]);
			}
		}
		else if ( strings[6].equalsIgnoreCase(wrappedKeyAlgorithm) ) {
			// AES consults hardwareEnabled rather than hardwareUnwrap. Both are set together by
			// the spec-based engineInit and nowhere else in this class.
			if (! hardwareEnabled ) {
				// software unwrap and return 
				try {
					Cipher engine;

					String	algo = strings[24]; 
					String provider;

					if (Security.getProvider(strings[11]) == null)
						provider = strings[3];
					else
						provider = strings[11];

					engine = Cipher.getInstance(algo, provider);
					engine.init(Cipher.DECRYPT_MODE, privateKey);

					byte[] keyBytes = engine.doFinal(wrappedKey);
																
					if (debug != null) debug.text(16384L, traceSource, strings[46], strings[48]);

					// The software AES result uses the AESKey constructor that takes no format
					// argument.
					return new AESKey(keyBytes);
	
				} catch (Exception e) {
					throw new InvalidKeyException(strings[42], e);
				}
			} else {
				if (debug != null) debug.text(16384L, traceSource, strings[46], strings[34]);

				// strings[6] as algMode makes unwrapData use the two-rule selector and enables its
				// AES assist check.
				algMode = new String(strings[6]);
			}
		}
		else if ( strings[36].equalsIgnoreCase(wrappedKeyAlgorithm) ) {
			try	{

				Cipher engine;

				String	algo = strings[24];
				String provider;

				if (Security.getProvider(strings[11]) == null)
					provider = strings[3];
				else
					provider = strings[11];

				engine = Cipher.getInstance(algo, provider); 
				engine.init(Cipher.DECRYPT_MODE, privateKey);

				byte[] keyBytes = engine.doFinal(wrappedKey);

				if (debug != null) debug.text(16384L, traceSource, strings[46], strings[50]);

				return new SecretKeySpec(keyBytes, strings[36]);
				
			} catch (Exception e) {
				throw new InvalidKeyException(strings[44], e);
			}
		}
		else
        {
            if (debug != null) {
                debug.text(16384L, traceSource, strings[46], strings[38]);
                debug.exit(16384L, traceSource , strings[46]);
            }

            throw new InvalidKeyException(strings[38]);
        }
            
		// algMode holds one of the three constants here. Exact comparison picks DES, then DESede,
		// and anything else is treated as AES.
		unwrappedKey = unwrapData(wrappedKey, algMode);
        if (strings[12].equals(algMode) ) {
            result = new DESKey(strings[4], unwrappedKey);
    		//If label is present, Create a wrapped key using the given label.
    		if (true == labelEnabled) {
    			try {
    				// The new key's encoding, built from unwrapData's output, is passed with the
    				// label to createWrappedKey. The result becomes a DESKey of format
    				// strings[16]. Any failure becomes RuntimeException, not InvalidKeyException.
    				SymmetricKeyUtils skUtils = new SymmetricKeyUtils();
    				byte[] unwrappedKeyData = result.getEncoded();
    				byte[] updatedKeyData = skUtils.createWrappedKey(label, unwrappedKeyData);
    				result = new DESKey(strings[16], updatedKeyData);
    			}
    			catch (Exception e) {
    				if (debug != null) {
    					debug.exception(16384L, traceSource , strings[46], e);
    					debug.exit(16384L, traceSource , strings[46]);
    				}
    				throw new RuntimeException(strings[33] + e.getMessage());
    			}
    		}
        } 
		else if (strings[28].equals(algMode)) {
            // Built with format strings[4], the format engineWrap treats as token-bearing, so the
            // key can be wrapped again through wrapData.
            result = new DESedeKey(strings[4], unwrappedKey);
    		//If label is present, Create a wrapped key using the given label.
    		if (true == labelEnabled) {
        		try {
        			SymmetricKeyUtils skUtils = new SymmetricKeyUtils();
        			byte[] unwrappedKeyData = result.getEncoded();
        			byte[] updatedKeyData = skUtils.createWrappedKey(label, unwrappedKeyData);
        			result = new DESedeKey(strings[16], updatedKeyData);
        		}
        		catch (Exception e) {
        			if (debug != null) {
        				debug.exception(16384L, traceSource , strings[46], e);
        				debug.exit(16384L, traceSource , strings[46]);
        			}
        			throw new RuntimeException(strings[47] + e.getMessage());
        		}
    		}
        } 
		else {
			// For AES
            result = new AESKey(strings[4], unwrappedKey);
            ((AESKey)result).setCanBeStored(keyLengthValid);
			// keyLengthValid is copied into the AES key and then reset to true. The DES and DESede
			// branches leave it as unwrapData set it.
			keyLengthValid = true;	
    		//If label is present, Create a wrapped key using the given label.
    		if (true == labelEnabled) {
    			try {
    				SymmetricKeyUtils skUtils = new SymmetricKeyUtils();
    				byte[] unwrappedKeyData = result.getEncoded();
    				byte[] updatedKeyData = skUtils.createWrappedKey(label, unwrappedKeyData);
    				// As for DES and DESede, the labelled result replaces the token-format key,
    				// and failures become RuntimeException with strings[41].
    				result = new AESKey(strings[16], updatedKeyData);
    			}
    			catch (Exception e) {
    				if (debug != null) {
    					debug.exception(16384L, traceSource , strings[46], e);
    					debug.exit(16384L, traceSource , strings[46]);
    				}
    				throw new RuntimeException(strings[41] + e.getMessage());
    			}
    		}
        }
        if (debug != null) { 
			debug.exit(16384L, traceSource , strings[46], result);
		}

		return result;
    }

	// hardware import of a wrapped symmetric key
	private byte[] unwrapData(byte[] wrappedData,
                            String alg ) {
		// Imports a wrapped symmetric key with CSNDSYIJ, preferring token over externalToken. It
		// returns the whole 64-byte output array. Selector and rule count follow the same rule as
		// in wrapData: DES and DESede against everything else. It also replaces the shared code
		// objects first.
		HexDumpEncoder hex = null;

		if (debug != null) {
			debug.entry(16384L, traceSource, strings[58], wrappedData);
			hex = new HexDumpEncoder();
		}

		boolean aesFallback = false;

		// all AES crypto assists present
		if ((strings[6].equalsIgnoreCase(alg)) &&
				(true == CryptoCapabilities.getIsAES128CryptoAssistPresent()) &&
				(true == CryptoCapabilities.getIsAES192CryptoAssistPresent()) &&
				(true == CryptoCapabilities.getIsAES256CryptoAssistPresent())) {
			aesFallback = true;
		}

		// These will hold the return info.
		returnCode 		= new hikmNativeInteger(0);
		secondaryCode	= new hikmNativeInteger(0);
		ruleCount 		= new hikmNativeInteger(0);
		ruleArray = new byte[0];

		hikmNativeInteger rule_array_cnt;
		byte[] algo;
		try {
    		String padding;
			if (!strings[12].equals(alg) && !strings[28].equals(alg)) {
				padding = new String(strings[85]);
				rule_array_cnt = new hikmNativeInteger(2);
			} else {
				padding = new String(strings[80]);
				rule_array_cnt = new hikmNativeInteger(1);
			}

			// The selector is encoded with the charset named by strings[73], just as in wrapData.
			algo = padding.getBytes(strings[73]);
		} catch (UnsupportedEncodingException use) {
			if (debug != null) {
				debug.exception(16384L, traceSource, strings[58], use);
				debug.text(16384L, traceSource, strings[58], strings[65]);
				debug.exit(16384L, traceSource , strings[58]);
			}

			throw new RuntimeException(strings[65]);
		}

		// data and its size
		hikmNativeInteger output_data_size = new hikmNativeInteger(wrappedData.length);
		byte[] output_data_wrappedData = (byte[]) wrappedData.clone();

		// input key token
		hikmNativeInteger key_token_length = null;		
		byte[] key_token = null;

		// externalToken is used only when token is null or empty. If externalToken is also null,
		// reading its length throws NullPointerException.
		if (null != token && 0 < token.length) {
    		key_token_length = new hikmNativeInteger(token.length);
    		key_token = (byte[]) token.clone();
		}
		else {
			key_token_length = new hikmNativeInteger(externalToken.length);
			key_token = (byte[]) externalToken.clone();
		}

		// output
		hikmNativeInteger cipher_text_len = new hikmNativeInteger(64);
		byte[] ciphertext_key = new byte[64];
		for ( int x = 0; x < ciphertext_key.length; x++ ) {
			ciphertext_key[x] = (byte)0;	// pad with '00's
		}

		int lib = 0;
		int xcp = 0;

		if ( CryptoCapabilities.getIs64Bit() ) {
			xcp = 1;
    	} else {
    		lib = 1;
    	}

		if (debug != null) {
			String msg = strings[75] +
							CryptoCapabilities.getIs64Bit() +
							strings[67] +
							CryptoCapabilities.getIsHCR7770OrLaterPresent() + "\n";

			debug.text(16384L, traceSource, strings[58], msg);
		}

		// Same capability rule as wrapData: only 64-bit without the HCR7770-or-later capability
		// throws, here with strings[68].
		if ( lib == 0 && (xcp == 0  ||  false == CryptoCapabilities.getIsHCR7770OrLaterPresent()) ) {
			if (debug != null) {
				String msg = strings[78];
				debug.text(16384L, traceSource, strings[61], msg);
			}
			throw new IllegalArgumentException(strings[68]);
		}

		if (debug != null) {
	    	String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
			String algoDebug		= hex.encodeBuffer(algo);
			String ichainDebug   	= hex.encodeBuffer(output_data_wrappedData) ;
	        if (ichainDebug	 	    == null) { ichainDebug = "";}
			String tokenDebug    	= hex.encodeBuffer(key_token) ;
			String ocipherDebug 	= hex.encodeBuffer(ciphertext_key) ;
	
        	String msgType 			= strings[81];
			String msg 				= msgType + returnCode.getValue() + strings[70] + secondaryCode.getValue() + strings[62] +
							ruleCount.getValue() + strings[86] + ruleArrayDebug + strings[76] + rule_array_cnt.getValue() + strings[66] +
							algoDebug + strings[57] + output_data_size.getValue() + strings[79] + ichainDebug + strings[69] +
							key_token_length.getValue() + strings[60] + strings[84] + cipher_text_len.getValue() + strings[72] + "\n";
			debug.text(16384L, traceSource, strings[58], msg);
		}

		try {
			// An IllegalArgumentException from the engine becomes RuntimeException with
			// strings[64].
			cryptoEngine.CSNDSYIJ(returnCode,
									secondaryCode,
									ruleCount,
									ruleArray,
									rule_array_cnt,
									algo,
									output_data_size,
									output_data_wrappedData,
									key_token_length,
									key_token,
									cipher_text_len,
									ciphertext_key
			);
		} catch (IllegalArgumentException e) {
			if (debug != null) {
				debug.exception(16384L, traceSource, strings[58], e);
				debug.text(16384L, traceSource, strings[58], strings[64] + e);
				debug.exit(16384L, traceSource , strings[58]);
			}
			throw new RuntimeException(strings[64] + e);
		}

		if (debug != null) {
			String ruleArrayDebug	= hex.encodeBuffer(ruleArray) ;
			String algoDebug		= hex.encodeBuffer(algo);
	    	String ichainDebug   	= hex.encodeBuffer(output_data_wrappedData) ;
        	String tokenDebug    	= hex.encodeBuffer(key_token) ;
        	String ocipherDebug 	= hex.encodeBuffer(ciphertext_key) ;
        	String msgType 			= strings[56];
			String msg = msgType + returnCode.getValue() + strings[70] + secondaryCode.getValue() + strings[62] +
							ruleCount.getValue() + strings[86] + ruleArrayDebug + strings[76] + rule_array_cnt.getValue() + strings[66] +
							algoDebug + strings[57] + output_data_size.getValue() + strings[79] + ichainDebug + strings[69] +
							key_token_length.getValue() + strings[60] + strings[84] + cipher_text_len.getValue() + strings[72] + "\n";

			debug.text(16384L, traceSource, strings[58], msg);
		}

		// Return code 0 accepts the output, code 8 is accepted only with reason 2093, and code 12
		// and any other code throw.
		switch(returnCode.getValue()) {
    		case 0:
				if (debug != null) {
					String msg = strings[59];
					debug.text(16384L, traceSource, strings[58], msg);
				}
				break;
		    case 8:
		    	// Reason 2093 with code 8 is accepted but sets keyLengthValid to false, which
		    	// engineUnwrap passes to setCanBeStored for AES keys. Any other code-8 reason
		    	// throws with strings[71].
		    	if (secondaryCode.getValue() == 2093) {
					if (debug != null) {
						String msg = strings[83] + returnCode.getValue() + strings[82] + secondaryCode.getValue();
						debug.text(16384L, traceSource, strings[58], msg);
					}
					keyLengthValid = false;
					break;
				}
				if (debug != null) {
					String msg = strings[78];
					debug.text(16384L, traceSource, strings[58], msg);
				}
				throw new RuntimeException(strings[71] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
			case 12:
			{
	    		// Code 12 handling matches wrapData: reason 0 for AES without all three assists
	    		// gets the strings[55] suffix, and everything else gets the generic message.
	    		if ( (secondaryCode.getValue() == 0) &&
			    		(strings[6].equalsIgnoreCase(alg)  &&  (false == aesFallback) ) ) {
				    String tempText = strings[63] + returnCode.getValue() + strings[82] + secondaryCode.getValue() + "" + strings[55];
				    RuntimeException e = new RuntimeException(tempText);
				    if (debug != null) {
			    	    debug.exception(16384L, traceSource, strings[58], e);   
			        	debug.exit(16384L, traceSource , strings[58]);   
				    }
					throw e;
	    		}
				RuntimeException e = new RuntimeException(strings[71] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
			    if (debug != null) {
		    		debug.exception(16384L, traceSource, strings[58], e);     
		        	debug.exit(16384L, traceSource , strings[58]);   
		        }
				throw e;
			}
		    default:
		    {
				String tempText = strings[63] + returnCode.getValue() + strings[82] + secondaryCode.getValue() + "";
				if (debug != null) debug.text(16384L, traceSource, strings[61], tempText);      
				throw new RuntimeException(strings[77] + returnCode.getValue() + strings[74] + secondaryCode.getValue());
		    }
    	}  

		// The caller receives the whole 64-byte array, including any zero bytes after the engine's
		// output.
		if (debug != null) debug.exit(16384L, traceSource , strings[58], ciphertext_key);	
		return (ciphertext_key);
	}


    // first decoding step: only a single-character string gets its char masked
    private static char[] toXoredChars(String encoded) {
        // First transform. It returns empty and multi-character arrays unchanged, and XORs the
        // single char of a one-character string with 0x1d. The do-while ends on its first pass,
        // because the size there is never 0. It works on the fresh array from toCharArray, so the
        // input String is not modified.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        int size;
        do {
            size = chars.length;
            if (size >= 2) {
                return chars;
            }
        } while (size == 0);
        chars[0] = (char)(chars[0] ^ 0x1d);
        return chars;
    }

    // second decoding step: every char is masked with a five-value rolling key
   	private static String fromXoredChars(char[] chars) {
        // Second transform. It XORs each char with a key chosen by its position modulo 5: 14, 107,
        // 23, 97, 29. Position 5 therefore uses 14 again, and a one-character string ends up XORed
        // with 0x1d and then 14. XOR is its own inverse, so applying the same keys again restores
        // the input. The result is interned.
        int size = chars.length;
        for (int j = 0; j < size; j++) {
            int value;
            switch (j % 5) {
                case 0: { value = 14; break; }
                case 1: { value = 107; break;}
                case 2: { value = 23; break;}
                case 3: { value = 97; break;}
                default: { value = 29; }
            }
            chars[j] ^= value;
        }
        return new String(chars).intern();
    }

}
