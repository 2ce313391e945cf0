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
 * <p>This class implements the <b>DES</b> ciphers in several modes and paddings.
 */

final public class DESCipher extends CipherSpi implements DESConstants
{
    private byte buffer[] = null;       // holds DES input
    private int blockSize = 0;
    private int bufferedLen = 0;        // number of buffered bytes
    private int tailLength = 8;         // used with stream modes
    private Padding padding = null;
    private SymmetricCipher cipher = null;
    protected int modeIndex;
    private String transformName;

    private boolean decrypting = false; // true ==> decrypting

    // definitions for 'modeIndex'
    static protected final int MODE_INDEX_0 = 0;
    static protected final int MODE_INDEX_1 = 1;
    static protected final int MODE_INDEX_2 = 2;
    static protected final int MODE_INDEX_3 = 3;
    static protected final int MODE_INDEX_4 = 4;

    private boolean keyFormatMatch = false;
    private boolean keyFormatAlt = false;

    // Hardware acceleration support
    private int hwPath = 0;              // 0 - not decided
                                        // 1 - use the software cipher
                                        // 2 - use the hardware utilities
    private int modeHwPath = 0;         // the hwPath that the mode asks for
    private int hwThreshold = 60;       // default value
    private byte[] hwKeyData = null;
    private JCEHdwrUtils hwUtils;


    // the execution state of the cipher
    protected DesCipher modeState;

    private static Debug debugLog;

    private static String className;

    private static final String[] strings;

    // The message table and trace names are stored masked and unmasked on class load.
    static {
        String[] table = new String[78];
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
        table[14] = unmaskString(unmaskChars(""));
        table[15] = unmaskString(unmaskChars(""));
        table[16] = unmaskString(unmaskChars(""));
        table[17] = unmaskString(unmaskChars(""));
        table[18] = unmaskString(unmaskChars(""));
        table[19] = unmaskString(unmaskChars(""));
        table[20] = unmaskString(unmaskChars(""));
        table[21] = unmaskString(unmaskChars(""));
        table[22] = unmaskString(unmaskChars(""));
        table[23] = unmaskString(unmaskChars(""));
        table[24] = unmaskString(unmaskChars(""));
        table[25] = unmaskString(unmaskChars(""));
        table[26] = unmaskString(unmaskChars(""));
        table[27] = unmaskString(unmaskChars(""));
        table[28] = unmaskString(unmaskChars(""));
        table[29] = unmaskString(unmaskChars(""));
        table[30] = unmaskString(unmaskChars(""));
        table[31] = unmaskString(unmaskChars(""));
        table[32] = unmaskString(unmaskChars(""));
        table[33] = unmaskString(unmaskChars(""));
        table[34] = unmaskString(unmaskChars(""));
        table[35] = unmaskString(unmaskChars(""));
        table[36] = unmaskString(unmaskChars(""));
        table[37] = unmaskString(unmaskChars(""));
        table[38] = unmaskString(unmaskChars(""));
        table[39] = unmaskString(unmaskChars(""));
        table[40] = unmaskString(unmaskChars(""));
        table[41] = unmaskString(unmaskChars(""));
        table[42] = unmaskString(unmaskChars(""));
        table[43] = unmaskString(unmaskChars(""));
        table[44] = unmaskString(unmaskChars(""));
        table[45] = unmaskString(unmaskChars(""));
        table[46] = unmaskString(unmaskChars(""));
        table[47] = unmaskString(unmaskChars(""));
        table[48] = unmaskString(unmaskChars(""));
        table[49] = unmaskString(unmaskChars(""));
        table[50] = unmaskString(unmaskChars(""));
        table[51] = unmaskString(unmaskChars(""));
        table[52] = unmaskString(unmaskChars(""));
        table[53] = unmaskString(unmaskChars(""));
        table[54] = unmaskString(unmaskChars(""));
        table[55] = unmaskString(unmaskChars(""));
        table[56] = unmaskString(unmaskChars(""));
        table[57] = unmaskString(unmaskChars(""));
        table[58] = unmaskString(unmaskChars(""));
        table[59] = unmaskString(unmaskChars(""));
        table[60] = unmaskString(unmaskChars(""));
        table[61] = unmaskString(unmaskChars(""));
        table[62] = unmaskString(unmaskChars(""));
        table[63] = unmaskString(unmaskChars(""));
        table[64] = unmaskString(unmaskChars(""));
        table[65] = unmaskString(unmaskChars(""));
        table[66] = unmaskString(unmaskChars(""));
        table[67] = unmaskString(unmaskChars(""));
        table[68] = unmaskString(unmaskChars(""));
        table[69] = unmaskString(unmaskChars(""));
        table[70] = unmaskString(unmaskChars(""));
        table[71] = unmaskString(unmaskChars(""));
        table[72] = unmaskString(unmaskChars(""));
        table[73] = unmaskString(unmaskChars(""));
        table[74] = unmaskString(unmaskChars(""));
        table[75] = unmaskString(unmaskChars(""));
        table[76] = unmaskString(unmaskChars(""));
        table[77] = unmaskString(unmaskChars(""));
        strings = table;
        debugLog = Debug.getInstance(unmaskString(unmaskChars("")));
        className = unmaskString(unmaskChars(""));
    }

    /**
     * <p>Creates an instance of DESCipher.
     */
    public DESCipher()
    {
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[15]);
        }

        IBMJCECCA.initialize();
        if (!IBMJCECCA.isVerified(this.getClass())) {
            SecurityException e = new SecurityException(strings[16]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[15], strings[16]);
                debugLog.exception(16384L, className, strings[15], e);
                debugLog.exit(16384L, className, strings[15]);
            }
            throw e;
        }
        try {
            initModeState();
            blockSize = 8;
            buffer = new byte[2* blockSize];
            engineSetMode(strings[14]);
            padding = new PKCS5Padding();
        } catch (NoSuchAlgorithmException e) {
            if (debugLog != null) {
                debugLog.exception(16384L, className, strings[15], e);
            }
        }
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[15]);
        }
    }
    /**
     * <p>Creates an instance of DESCipher given the transformation and padding to be used.
     *
     * @param mode          The feedback mode.
     * @param padding       The padding scheme.
     * @exception NoSuchAlgorithmException
     *      Exception is thrown if <code>mode</code> is invalid.
     * @exception NoSuchPaddingException
     *      Exception is thrown if <code>padding</code> is invalid.
     */
    public DESCipher(String mode, String padding)
	throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[15], mode, padding);
        }

        IBMJCECCA.initialize();
        if (!IBMJCECCA.isVerified(this.getClass())) {
            SecurityException e = new SecurityException(strings[16]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[15], strings[16]);
                debugLog.exception(16384L, className, strings[15], e);
                debugLog.exit(16384L, className, strings[15]);
            }
            throw e;
        }

        initModeState();
        blockSize = 8;
        buffer = new byte[2* blockSize];
        engineSetMode(mode);
        engineSetPadding(padding);
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[15]);
        }
    }

    /**
     * Called from the constructors to initialize the executable
     * version of the cipher, named modeState.
     */
    protected void initModeState()
    {
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[62]);
        }
        modeState = new DesCipher();
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[62]);
        }
    }

    /**
     * Sets the feedback mode.
     *
     * @exception NoSuchAlgorithmException
     *      Exception is thrown if <code>mode</code> is invalid.
     */
    @Override
    protected void engineSetMode(String mode)
	throws NoSuchAlgorithmException
    {
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[47], mode);
        }
	if ( mode == null ) {
	    NoSuchAlgorithmException e = new NoSuchAlgorithmException( strings[57] );
	    if (debugLog != null) {
		debugLog.text(16384L, className, strings[47], strings[57]);
		debugLog.exception(16384L, className, strings[47], e);
		debugLog.exit(16384L, className, strings[47]);
	    }
	    throw e;
	}
	transformName = mode.toUpperCase();
	if ( transformName.equals( strings[14] ) ) {
	    modeIndex = MODE_INDEX_0;
	    BlockCipherDelegate cipher = new BlockCipherDelegate();
	    cipher.setCipher(modeState);
	    this.cipher = cipher;
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[53]);
        }
	} else if ( transformName.equals( strings[49] ) ) {
	    modeIndex = MODE_INDEX_1;
	    CBCMode cipher = new CBCMode();
	    cipher.setCipher(modeState);
	    this.cipher = cipher;
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[59]);
        }
	} else if ( transformName.startsWith( strings[9] ) ) {
	    modeIndex = MODE_INDEX_2;
		CipherFeedbackMode cipher;
	    if ( mode.length() > 3 ) { // feedback size given in bits
	        Integer bits = null;
	        try {
                bits = Integer.valueOf(mode.substring(3));
	        } catch (NumberFormatException e) {
                NoSuchAlgorithmException nsae = new NoSuchAlgorithmException( strings[51] + mode + strings[46] );
                if (debugLog != null) {
                    debugLog.text(16384L, className, strings[47], strings[51] + mode + strings[46]);
                    debugLog.exception(16384L, className, strings[47], nsae);
                    debugLog.exit(16384L, className, strings[47]);
                }
                throw nsae;
            }
            if ( ( bits == null ) ||
                 ( ( ( bits.intValue() % 8 ) != 0 ) ) ||
                 ( ( blockSize = ( bits.intValue() >> 3) ) > 8 ) ) {
                NoSuchAlgorithmException e = new NoSuchAlgorithmException( strings[56] + mode );
                if (debugLog != null) {
                    debugLog.text(16384L, className, strings[47], strings[56] + mode);
                    debugLog.exception(16384L, className, strings[47], e);
                    debugLog.exit(16384L, className, strings[47]);
                }
                throw e;
            }
            else {
                cipher = new CipherFeedbackMode( blockSize );
                hwPath = modeHwPath = 1;
            }
	    } else {
	        cipher = new CipherFeedbackMode();
	    }
        cipher.setCipher(modeState);
        this.cipher = cipher;
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[52]);
        }
	} else if ( transformName.startsWith( strings[48] ) ) {
	    modeIndex = MODE_INDEX_3;
	    OutputFeedbackMode cipher;
	    if ( mode.length() > 3 ) { // feedback size given in bits
            Integer bits = null;
            try {
                bits = Integer.valueOf(mode.substring(3));
            } catch (NumberFormatException e) {
                NoSuchAlgorithmException nsae = new NoSuchAlgorithmException( strings[51] + mode + strings[46] );
                if (debugLog != null) {
                    debugLog.text(16384L, className, strings[47], strings[51] + mode + strings[46]);
                    debugLog.exception(16384L, className, strings[47], nsae);
                    debugLog.exit(16384L, className, strings[47]);
                }
                throw nsae;
            }
            if ( ( bits == null ) ||
                 ( ( ( bits.intValue() % 8 ) != 0 ) ) ||
                 ( ( blockSize = ( bits.intValue() >> 3) ) > 8 ) ) {
                NoSuchAlgorithmException e = new NoSuchAlgorithmException( strings[56] + mode );
                if (debugLog != null) {
                    debugLog.text(16384L, className, strings[47], strings[56] + mode);
                    debugLog.exception(16384L, className, strings[47], e);
                    debugLog.exit(16384L, className, strings[47]);
                }
                throw e;
            }
            else {
                cipher = new OutputFeedbackMode( blockSize );
            }
	    } else {
	        cipher = new OutputFeedbackMode();
	    }
        cipher.setCipher(modeState);
        this.cipher = cipher;
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[58]);
        }
	} else if ( transformName.equals( strings[54] ) ) {
	    modeIndex = MODE_INDEX_4;
	    PcbcCipher cipher = new PcbcCipher();
	    cipher.setCipher(modeState);
	    this.cipher = cipher;
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[50]);
        }
	} else {
	    NoSuchAlgorithmException e = new NoSuchAlgorithmException(strings[45] + mode + strings[55]);
	    if (debugLog != null) {
		debugLog.text(16384L, className, strings[47], strings[45] + mode + strings[55] );
		debugLog.exception(16384L, className, strings[47], e);
		debugLog.exit(16384L, className, strings[47]);
	    }
	    throw e;
	}
    }

    /**
     * <p>Sets the padding mechanism of this cipher
     *
     * @param padding       The padding scheme.
     *
     * @exception NoSuchPaddingException
     *      Exception is thrown if <code>padding</code> is invalid.
     */
    @Override
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[18], padding);
        }
	if ( padding == null ) {
            NoSuchPaddingException e = new NoSuchPaddingException(strings[21]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[18], strings[21]);
                debugLog.exception(16384L, className, strings[18], e);
                debugLog.exit(16384L, className, strings[18]);
            }
            throw e;
	}
        if (padding.equalsIgnoreCase(strings[24])) {
            this.padding = new PKCS5Padding();
            if (debugLog != null) {
                debugLog.exit(16384L, className, strings[19]);
            }
        } else if (padding.equalsIgnoreCase(strings[22])) {
            this.padding = null; // No padding
	} else {
            NoSuchPaddingException e = new NoSuchPaddingException(strings[17] + padding + strings[20]);
            if (debugLog != null) {
		debugLog.text(16384L, className, strings[18], strings[17] + padding + strings[20] );
		debugLog.exception(16384L, className, strings[18], e);
		debugLog.exit(16384L, className, strings[18]);
	    }
            throw e;
        }
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[23], this.padding);
        }
    }

    /**
     * <p>Gets a <code>DES</code> block size.
     *
     * @return The number of bytes in a <code>DES</code> block.
     */
    @Override
    protected int engineGetBlockSize()
    {
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[74]);
            debugLog.exit(16384L, className, strings[74], new Integer(8) );
        }
        return 8;
    }

    /**
     * <p>Returns an estimate of the greatest output length for a <code>update</code> or
     * <code>doFinal</code> operation, given the input length <code>inputLen</code>,
     * (in bytes) given the buffered,
     * unprocessed bytes in any earlier <code>update</code> operation.
     *
     * @param inputLen  The given input length (in bytes).
     *
     * @return The estimated output length.
     */
    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        int result = 0;

        result = bufferedLen + inputLen; // bytes = bytes + bytes
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[37], new Integer(inputLen) );
        }
        if (padding == null) {
             if (debugLog != null) {
                 debugLog.exit(16384L, className, strings[33], result); // bytes
             }
             return result;
        }
        if (this.decrypting)
        {
            if (debugLog != null) {
                debugLog.exit(16384L, className, strings[35], result); // bytes
            }
                return result;
        }

        if (blockSize != 8) { // stream mode
            if (result < tailLength) {
                if (debugLog != null) {
                    debugLog.exit(16384L, className, strings[38], tailLength); // bytes
                }
                return tailLength;
            }
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[34], result+8-((result-tailLength)%8)); // bytes
        }
            return result + 8 - ((result-tailLength)%8);
        }


        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[36], result + padding.padLength(result));
        }
        return result + padding.padLength(result); // bytes  + bytes
    }

    /**
     * <p>Returns the initialization vector (IV) which should
     * be used for the DES algorithm.
     *
     * @return The initialization vector (IV)
     */
    @Override
    protected byte[] engineGetIV()
    {
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[41]);
        }
	if ( modeIndex == MODE_INDEX_0 ) {
            if (debugLog != null) {
                debugLog.exit(16384L, className, strings[39], null);
            }
            return null;
	}
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[40], ((FeedbackCipher) this.cipher).getIV());
        }
        return ((FeedbackCipher) this.cipher).getIV();
    }

    /**
     * <p>Returns the parameters used with this cipher.  This method
     * is used to return the initialization vector (IV) in an
     * AlgorithmParameters object.
     *
     * @return An AlgorithmParameters object containing the initialization vector (IV).
     */
    @Override
    protected AlgorithmParameters engineGetParameters()
    {

        AlgorithmParameters ap = null;
        IvParameterSpec spec;
        byte[] iv = null;
        String p = null;

        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[70]);
        }
	if ( modeIndex == MODE_INDEX_0 ) {
            if (debugLog != null) {
                debugLog.exit(16384L, className, strings[70], null);
            }
            return null;
	}

        iv = engineGetIV();
        if ( null == iv )
            return null;

        spec = new IvParameterSpec(iv);

        p = strings[71];
        if (Security.getProvider( p ) == null) {
            p = strings[73];
        }

	try {
            ap = AlgorithmParameters.getInstance( strings[60], p );
	} catch (NoSuchAlgorithmException e) {
            RuntimeException re = new RuntimeException( p + strings[72] );
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[70], p + strings[72] );
                debugLog.exception(16384L, className, strings[70], e);
                debugLog.exception(16384L, className, strings[70], re);
                debugLog.exit(16384L, className, strings[70]);
            }
            throw re;
	} catch (NoSuchProviderException e) {
            RuntimeException re = new RuntimeException( p + strings[72] );
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[70], p + strings[72]  );
                debugLog.exception(16384L, className, strings[70], e);
                debugLog.exception(16384L, className, strings[70], re);
                debugLog.exit(16384L, className, strings[70]);
            }
            throw re;
        }


        try {
            ap.init(spec);
	} catch (InvalidParameterSpecException e) {
            RuntimeException re = new RuntimeException( strings[69] );
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[70], strings[69]  );
                debugLog.exception(16384L, className, strings[70], e);
                debugLog.exception(16384L, className, strings[70], re);
                debugLog.exit(16384L, className, strings[70]);
            }
            throw re;
	}

        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[70], ap  );
        }
        return ap;
    }

    /**
     * <p>Initializes this cipher with a key and a source of randomness.
     *
     * @param opmode        The operation mode of this cipher: either
     *                              Encrypt or Decrypt.
     * @param key           The secret key.
     * @param random        The source of randomness.
     *
     * @exception InvalidKeyException
     *          If the key is null.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        byte rebuf[] = new byte[8];
        if (debugLog != null) {
            Object[] args = {new Integer(opmode), key, random};
            debugLog.entry(16384L, className, strings[4], args);
        }

        // Don't allow null keys.
        if (key == null) {
            InvalidKeyException e = new InvalidKeyException(strings[0]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[4], strings[0] );
                debugLog.exception(16384L, className, strings[4], e);
                debugLog.exit(16384L, className, strings[4]);
            }
            throw e;
        }

	this.hwPath = modeHwPath; // reset to the mode's choice
        if (key.getFormat().equalsIgnoreCase(strings[10]) ) {
	    this.keyFormatAlt = false;
	    this.keyFormatMatch = true;
	} else if (key.getFormat().equalsIgnoreCase(strings[6]) ) {
	    this.keyFormatAlt = true;
	    this.keyFormatMatch = false;
	} else {
	    this.keyFormatAlt = false;
	    this.keyFormatMatch = false;
	}


	if ( transformName.startsWith( strings[9] ) && !transformName.equals( strings[9])  && this.keyFormatMatch ) {
	    InvalidKeyException e = new InvalidKeyException(strings[2] + transformName +
            strings[12] + strings[7]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[4], strings[2] + transformName +
                    strings[12] + strings[7] );
                debugLog.exception(16384L, className, strings[4], e);
                debugLog.exit(16384L, className, strings[4]);
            }
            throw e;
	}
	if  ( modeIndex != MODE_INDEX_1 && modeIndex != MODE_INDEX_0 && modeIndex != MODE_INDEX_2) {
	    if ( this.keyFormatMatch ) {
		InvalidKeyException e = new InvalidKeyException(strings[7]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[7] );
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    }
	}
	if  ( modeIndex != MODE_INDEX_1 && modeIndex != MODE_INDEX_0) {
	    if ( this.keyFormatAlt ) {
		InvalidKeyException e = new InvalidKeyException(strings[3]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[3] );
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    }
	}
        // Check the 'decrypting' variable
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	    if ( modeIndex != MODE_INDEX_0 ) {
		InvalidKeyException e = new InvalidKeyException(strings[13]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[13] );
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    } else
		decrypting = true;
	} else {
            decrypting = false;
	}

        // Reset bufferedLen
	bufferedLen = 0;

	tailLength = 8; // resetting

	if ( modeIndex == MODE_INDEX_0 || random == null ) {
	    this.cipher.init(key);
	    if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
		modeState.setupKeys(!decrypting);
	    }

            if (modeIndex == MODE_INDEX_1 || modeIndex == MODE_INDEX_0)  {
                //	Do we need to use the hardware?
                String hwValue = System.getProperty(strings[8]);
                if (hwValue != null) {
                    this.hwThreshold = new Integer(hwValue);
                }
                if (this.hwThreshold >= 0) {
		    hwKeyData = null; // reset hardware data
		    hwUtils = null;
		    hwUtils = new JCEHdwrUtils();
		    hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );
                }
                else {
                    if (this.hwThreshold == -1) {
                        if ( key.getFormat().equalsIgnoreCase(strings[5] )) {
                            this.hwPath = 1;
                        }
                    }
                }
            }
            if (modeIndex == MODE_INDEX_2 && this.hwPath == 0 ) {
	        if ( this.keyFormatMatch ) {
		    this.hwPath = 2;
	        } else {
		    String hwValue = System.getProperty(strings[8]);
		    if (hwValue != null) {
		        this.hwThreshold = new Integer(hwValue);
		    }
		    if (this.hwThreshold >= 0) {
		        hwKeyData = null; // reset hardware data
		        hwUtils = null;
		        hwUtils = new JCEHdwrUtils();
		        hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );
		    }
		    else {
		        if (this.hwThreshold == -1) {
			    if ( key.getFormat().equalsIgnoreCase(strings[5])) {
			        this.hwPath = 1;
			    }
		        }
		    }
	        }
            }
            if (debugLog != null) {
                debugLog.exit(16384L, className, strings[1]);
            }
            return;
	}

        random.nextBytes(rebuf);
        IvParameterSpec p = new IvParameterSpec(rebuf);
        try {
            this.cipher.init(key, p);
	    if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
	        modeState.setupKeys(!decrypting);
	    }
        } catch (InvalidAlgorithmParameterException iape) {
            InvalidKeyException e = new InvalidKeyException(iape);
            if (debugLog != null) {
                debugLog.exception(16384L, className, strings[4], e);
            }
            throw e;
        }

        if (modeIndex == MODE_INDEX_1)  {
            //	Do we need to use the hardware?
            String hwValue = System.getProperty(strings[8]);
            if (hwValue != null) {
                this.hwThreshold = new Integer(hwValue);
            }
            if (this.hwThreshold >= 0) {
		hwKeyData = null; // reset hardware data
		hwUtils = null;
		hwUtils = new JCEHdwrUtils();
		hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );
            }
            else {
                if (this.hwThreshold == -1) {
                    if ( key.getFormat().equalsIgnoreCase(strings[5] )) {
                        this.hwPath = 1;
                    }
                }
            }
        }
        if (modeIndex == MODE_INDEX_2 && this.hwPath == 0 ) {
	    if ( this.keyFormatMatch ) {
		this.hwPath = 2;
	    } else {
		String hwValue = System.getProperty(strings[8]);
		if (hwValue != null) {
		    this.hwThreshold = new Integer(hwValue);
		}
		if (this.hwThreshold >= 0) {
		    hwKeyData = null; // reset hardware data
		    hwUtils = null;
		    hwUtils = new JCEHdwrUtils();
		    hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );
		}
		else {
		    if (this.hwThreshold == -1) {
			if ( key.getFormat().equalsIgnoreCase(strings[5])) {
			    this.hwPath = 1;
			}
		    }
		}
	    }
        }
	//Build hardware key data
	hwKeyData = null; // reset hardware data
	hwUtils = null;
	hwUtils = new JCEHdwrUtils();
	hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );

        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[11]);
        }
        return;
    }



    /**
     * <p>Initializes this cipher with a key and a source
     * of randomness.  Supports FeedBack Cipher Modes by using algorithm parameters.
     *
     * @param opmode - The operation mode of this cipher: either
     *                              Encrypt or Decrypt.
     * @param key - The secret key.
     * @param params - The initialization vector (IV) required by the DES algorithm.
     * @param random - The source of randomness.
     *
     * @exception InvalidKeyException
     *          If the key is null.
     * @exception InvalidAlgorithmParameterException
     *          Exception is thrown if the initialization vector (IV) is wrong.
     *
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        IvParameterSpec p = null; // initialization vector parameter (or null)
        byte rebuf[] = new byte[8];

        if (debugLog != null) {
            Object[] args = {new Integer(opmode), key, params, random};
            debugLog.entry(16384L, className, strings[4], args);
        }

        // Don't allow null keys.
        if (key == null) {
            InvalidKeyException e = new InvalidKeyException(strings[0]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[4], strings[0] );
                debugLog.exception(16384L, className, strings[4], e);
                debugLog.exit(16384L, className, strings[4]);
            }
            throw e;
        }

	this.hwPath = modeHwPath; // reset to the mode's choice
        if (key.getFormat().equalsIgnoreCase(strings[10]) ) {
	    this.keyFormatMatch = true;
	    this.keyFormatAlt = false;
	} else if (key.getFormat().equalsIgnoreCase(strings[6]) ) {
	    this.keyFormatMatch = false;
	    this.keyFormatAlt = true;
	} else {
	    this.keyFormatMatch = false;
	    this.keyFormatAlt = false;
	}
	if ( transformName.startsWith( strings[9] ) && !transformName.equals( strings[9] ) && this.keyFormatMatch ) {
	    InvalidKeyException e = new InvalidKeyException(strings[2] + transformName +
            strings[12] + strings[7]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[4], strings[2] + transformName + strings[12] + strings[7]);
                debugLog.exception(16384L, className, strings[4], e);
                debugLog.exit(16384L, className, strings[4]);
            }
            throw e;
	}
	if  ( modeIndex != MODE_INDEX_1 && modeIndex != MODE_INDEX_0 && modeIndex != MODE_INDEX_2) {
	    if ( this.keyFormatMatch ) {
		InvalidKeyException e = new InvalidKeyException(strings[7]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[7]);
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    }
	}
	if  ( modeIndex != MODE_INDEX_1 && modeIndex != MODE_INDEX_0) {
	    if ( this.keyFormatAlt ) {
		InvalidKeyException e = new InvalidKeyException(strings[3]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[3]);
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    }
	}

        // Check the 'decrypting' variable, and that params is non-null.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE ) {
	    if ( modeIndex != MODE_INDEX_0 && params == null ) {
		InvalidAlgorithmParameterException e =
		    new InvalidAlgorithmParameterException(strings[13]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[13]);
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    }
	    decrypting = true;
	} else {
            decrypting = false;
	}

        // Reset bufferedLen
	bufferedLen = 0;

	tailLength = 8; // resetting

        if (modeIndex == MODE_INDEX_0) { // params are ignored in this mode
            this.cipher.init(key);
	    if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
		modeState.setupKeys(!decrypting);
	    }
        	//	Do we need to use the hardware?
        	String hwValue = System.getProperty(strings[8]);
        	if (hwValue != null) {
            	    this.hwThreshold = new Integer(hwValue);
        	}
        	if (this.hwThreshold >= 0) {
		    hwKeyData = null; // reset hardware data
		    hwUtils = null;
		    hwUtils = new JCEHdwrUtils();
		    hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );
        	}
        	else {
                    if (this.hwThreshold == -1 && key.getFormat().equalsIgnoreCase(strings[5])) {
            	        this.hwPath = 1;
                    }
        	}



	    if (debugLog != null) {
		debugLog.exit(16384L, className, strings[1]);
	    }
	    return;
        }

	if ( params != null )
	{
            if ( !(params instanceof IvParameterSpec) ) {
                InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[68]);
                if (debugLog != null) {
                    debugLog.text(16384L, className, strings[4], strings[68]);
                    debugLog.exception(16384L, className, strings[4], e);
                    debugLog.exit(16384L, className, strings[4]);
                }
                throw e;
            }
            p = (IvParameterSpec) params;
            this.cipher.init(key, p);
	    if ( modeIndex == MODE_INDEX_2 || modeIndex == MODE_INDEX_3 ) {
		if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
		    modeState.setupKeys(true);
		}
	    }  else {
		if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
		    modeState.setupKeys(!decrypting);
		}
	    }
        } else {
            if (random == null) {
                this.cipher.init(key);
	        if ( modeIndex == MODE_INDEX_2 || modeIndex == MODE_INDEX_3 ) {
		    if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
			modeState.setupKeys(true);
		    }
	        } else {
		    if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
		        modeState.setupKeys(!decrypting);
		    }
	        }

            } else {
                random.nextBytes(rebuf); // random IV
                p = new IvParameterSpec(rebuf);
                this.cipher.init(key, p);
	        if ( modeIndex == MODE_INDEX_2 || modeIndex == MODE_INDEX_3 ) {
		    if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
			modeState.setupKeys(true);
		    }
	        } else {
		    if ( !this.keyFormatMatch && !this.keyFormatAlt ) {
		        modeState.setupKeys(!decrypting);
		    }
	        }
            }
        }

        if (modeIndex == MODE_INDEX_1) {
            // Do we need to use the hardware?
            String hwValue = System.getProperty(strings[8]);
            if (hwValue != null) {
                this.hwThreshold = new Integer(hwValue);
            }
            if (this.hwThreshold >= 0) {
		hwKeyData = null; // reset hardware data
		hwUtils = null;
		hwUtils = new JCEHdwrUtils();
		hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );
            }
            else {
                if (this.hwThreshold == -1 && key.getFormat().equalsIgnoreCase(strings[5])) {
            	    this.hwPath = 1;
                }
            }
        }
        if (modeIndex == MODE_INDEX_2) {

	    if ( this.keyFormatAlt ) {
		InvalidKeyException e = new InvalidKeyException(strings[67]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[67] );
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    }
	    if ( this.hwPath == 0 ) {
		if ( this.keyFormatMatch ) {
		    this.hwPath = 2;
		} else {
		    String hwValue = System.getProperty(strings[8]);
		    if (hwValue != null) {
			this.hwThreshold = new Integer(hwValue);
		    }
		    if (this.hwThreshold >= 0) {
			hwKeyData = null; // reset hardware data
			hwUtils = null;
			hwUtils = new JCEHdwrUtils();
			hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );
		    }
		    else {
			if (this.hwThreshold == -1 && key.getFormat().equalsIgnoreCase(strings[5])) {
			    this.hwPath = 1;
			}
		    }
		}
	    }

        }
	//Build hardware key data
	hwKeyData = null; // reset hardware data
	hwUtils = null;
	hwUtils = new JCEHdwrUtils();
	hwKeyData = hwUtils.buildKeyToken( key , cipher.getIV() );

        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[11]);
        }
        return;
    }


    /**
     * <p>Initializes this cipher with a key and a set of
     * algorithm parameters.
     *
     * @param opmode - The operation mode of this cipher: either
     *                              Encrypt or Decrypt.
     * @param key - The secret key.
     * @param params - The algorithm parameters required by the DES algorithm.
     * @param random - The source of randomness.
     *
     * @exception InvalidKeyException
     *          If the key is null.
     * @exception InvalidAlgorithmParameterException
     *          Exception is thrown if the algorithm parameters are wrong.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        IvParameterSpec p = null; // initialization vector parameter (or null)

        if (debugLog != null) {
            Object[] args = {new Integer(opmode), key, params, random};
            debugLog.entry(16384L, className, strings[4], args);
        }

        // Don't allow null keys.
        if (key == null) {
            InvalidKeyException e = new InvalidKeyException(strings[0]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[4], strings[0] );
                debugLog.exception(16384L, className, strings[4], e);
                debugLog.exit(16384L, className, strings[4]);
            }
            throw e;
        }

	this.hwPath = modeHwPath; // reset to the mode's choice
        if (key.getFormat().equalsIgnoreCase(strings[10]) ) {
	    this.keyFormatMatch = true;
	    this.keyFormatAlt = false;
	} else if (key.getFormat().equalsIgnoreCase(strings[6]) ) {
	    this.keyFormatMatch = false;
	    this.keyFormatAlt = true;
	} else {
	    this.keyFormatMatch = false;
	    this.keyFormatAlt = false;
	}


	if ( transformName.startsWith( strings[9] ) && !transformName.equals( strings[9] ) && this.keyFormatMatch ) {
            InvalidKeyException e = new InvalidKeyException(strings[2] + transformName + strings[12] + strings[7]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[4], strings[2] + transformName + strings[12] + strings[7]);
                debugLog.exception(16384L, className, strings[4], e);
                debugLog.exit(16384L, className, strings[4]);
            }
            throw e;
	}
	if  ( modeIndex != MODE_INDEX_1 && modeIndex != MODE_INDEX_0 && modeIndex != MODE_INDEX_2 ) {
	    if ( this.keyFormatMatch ) {
		InvalidKeyException e = new InvalidKeyException(strings[7]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[7]);
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    }
	}
	if  ( modeIndex != MODE_INDEX_1 && modeIndex != MODE_INDEX_0) {
	    if ( this.keyFormatAlt ) {
		InvalidKeyException e = new InvalidKeyException(strings[3]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[3]);
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
	    }
	}

        // Extract the initialization vector, if any.
        if (params != null) {
            try {
                p = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(strings[68]);
                if (debugLog != null) {
		    debugLog.text(16384L, className, strings[4], strings[68]);
		    debugLog.exception(16384L, className, strings[4], e);
		    debugLog.exit(16384L, className, strings[4]);
		}
		throw e;
            }
        }
        engineInit(opmode, key, p, random);

        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[4]);
        }
    }


    /*
     * In the following update methods, assume that an intermediate call to update()
     * will output a multiple of blockSize bytes of data: length(bufferedLen + inputLen)
     * is a multiple of blockSize, as padding at the end only will make the result
     * have a multiple of blockSize bytes.
     */

    /**
     * <p>Continues a multiple-part encryption/decryption operation
     * (depending on how this cipher is initialized).
     *
     * @param input The input buffer.
     * @param inOffset first byte to get
     * @param inLen number of bytes to input
     *
     * @return  The array of output bytes.
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inOffset, int inLen)
    {
        byte[] result = null;
        if (debugLog != null) {
            Object[] args = {input, new Integer(inOffset), new Integer(inLen)};
            debugLog.entry(16384L, className, strings[42], args);
        }
        try
        {
            byte[] abuf = new byte[engineGetOutputSize(inLen)];
            int outlen = engineUpdate(input, inOffset, inLen, abuf, 0);
            if ( outlen < abuf.length ) {
                result = new byte[outlen];
                System.arraycopy(abuf, 0, result, 0, outlen);
            } else {
                result = abuf;
            }
        } catch (ShortBufferException e) {
            if (debugLog != null) {
                debugLog.exception(16384L, className, strings[42], e);
            }
        }
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[42], result);
        }
        return result;
    }

    /**
     * <p>Continues a multiple-part encryption/decryption operation
     * (depending on how this cipher is initialized).
     *
     * @param input The input buffer.
     * @param inOffset first byte to get
     * @param inLen number of bytes to input
     * @param output The output buffer.
     * @param outOffset position of first output byte
     *
     * @return  total bytes placed into output array
     *
     * @exception ShortBufferException
     *          Exception is thrown if the output buffer is too small to
     *          hold the result.
     */
    @Override
    protected int engineUpdate(byte[] input, int inOffset, int inLen, byte[] output, int outOffset)
        throws ShortBufferException
    {
        byte abuf[] = null;
        int outLength = 0;
        long inLength;
        if (debugLog != null) {
            Object[] args = {input, new Integer(inOffset), new Integer(inLen), output, new Integer(outOffset)};
            debugLog.entry(16384L, className, strings[42], args);
        }

        inLength = bufferedLen + inLen; // bytes = bytes + bytes

	if ( padding != null && decrypting )
	{
            inLength = inLength - 8; // hold back a block
       	}
        if (inLength < 0 )
            inLength = 0;

        outLength = (int) (inLength - (inLength % blockSize)); // bytes
        if (output == null || output.length - outOffset < outLength)
        {
            ShortBufferException e = new ShortBufferException(strings[75] + outLength + strings[76]);
            if (debugLog != null) {
		debugLog.text(16384L, className, strings[42], strings[75] + outLength + strings[76]);
                debugLog.exception(16384L, className, strings[42], e);
		debugLog.exit(16384L, className, strings[42]);
	    }
            throw e;
        }


            // Use the hardware if conditions are appropriate
	    if ( 0 == this.hwPath && this.modeIndex == MODE_INDEX_2 && CryptoCapabilities.getIsDESCryptoAssistPresent() && false == this.keyFormatAlt && this.hwThreshold <= inLen )  {
		this.hwPath = 2;
	    }

            //Initialize hwPath if hasn't been set so far
	    if ( 0 == this.hwPath ) {

		if ( ( this.modeIndex == MODE_INDEX_1 || ( this.modeIndex == MODE_INDEX_0 && CryptoCapabilities.getIsDESCryptoAssistPresent() ) ) && this.hwThreshold <= inLen ) {
		    this.hwPath = 2;
		} else if ( !this.keyFormatMatch && !this.keyFormatAlt) {
		    this.hwPath = 1;
		    hwKeyData = null;
		    hwUtils = null;
		} else {
		    this.hwPath = 2;
		}
	    }

        if ( outLength > 0 ) // # of bytes to process
        {
                abuf = new byte[ outLength];
                int len = (int) (outLength - bufferedLen);
                int offset = (int) bufferedLen;
                if ( len<0 ) {
                    len = 0;
                    offset = outLength;
                }
                if ( bufferedLen != 0)
                {
                    System.arraycopy(buffer, 0, abuf, 0, offset);
                }
                if ( len > 0 ) // input still needs to be copied in
                {
                    System.arraycopy(input, inOffset, abuf, offset, len);
                }
                // full data in abuf now, from buffer and/or input
            	try {
                    if (this.hwPath == 2) {
                        // Use hardware
            	        if (decrypting) {
            	               hwUtils.decryptData(abuf, 0, outLength, output, outOffset, hwKeyData, strings[60], modeIndex);
                    	} else {
                    		hwUtils.encryptData(abuf, 0, outLength, output, outOffset, hwKeyData, strings[60], modeIndex);
                    	}
                    } else {
                    	// Use software
                    	if (decrypting) {
                    		cipher.decrypt(abuf, 0, outLength, output, outOffset);
                	} else {
                		cipher.encrypt(abuf, 0, outLength, output, outOffset);
                	}
                    }
	        } catch (IllegalBlockSizeException iste) {
                    if (debugLog != null) {
                        debugLog.exception(16384L, className, strings[42], iste);
                    }
	        }
                if (blockSize != 8) // stream mode
                {
                    if (outLength < tailLength)
                    {
                        tailLength -= outLength;
                    }
                    else
                    {
                        tailLength = 8 - ((outLength - tailLength) % 8);
                    }
                }
                inLen -= len;
                inOffset += len; // advance past data just copied in to abuf
                bufferedLen -= offset;
                if (bufferedLen>0)
                {
                    System.arraycopy(buffer, offset, buffer, 0, (int) bufferedLen);
                }
	}
        // Buffer the rest
        if ( inLen > 0 )
        {
            System.arraycopy(input, inOffset, buffer, bufferedLen, inLen);
        }
        bufferedLen = bufferedLen + inLen; // update # of bytes left in internal buffer for this cipher
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[42], outLength < 0 ? 0 : outLength);
        }
        return outLength < 0 ? 0 : outLength;
    }


    /**
     * <p>Processes the first <code>len</code> bytes in <code>input</code> and the bytes of <code>input</code>
     * held over from an earlier <code>update()</code> call, and encrypts/decrypts them into the <code>output</code> buffer.
     *
     * @param input The input buffer.
     * @param inOffset first byte to get
     * @param inLen number of bytes to input
     *
     * @return  The array of output bytes.
     * @exception IllegalBlockSizeException
     *          If this cipher is a block cipher and the input is not a multiple of the block size.
     * @exception BadPaddingException
     *          If this cipher is in decryption mode, and (unpadded) input does not have
     *      the proper padding characters.
     *
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] result = null;
        if (debugLog != null) {
            Object[] args = {input, new Integer(inOffset), new Integer(inLen)};
            debugLog.entry(16384L, className, strings[28], args);
        }
        try
        {
            byte[] abuf = new byte[engineGetOutputSize(inLen)];
            int outlen = engineDoFinal(input, inOffset, inLen, abuf, 0);
            if ( outlen < abuf.length ) {
                result = new byte[outlen];
                if ( outlen != 0 ) {
                    System.arraycopy(abuf, 0, result, 0, outlen);
                }
            } else {
                result = abuf;
            }
        } catch (ShortBufferException e) {
            if (debugLog != null) {
                debugLog.exception(16384L, className, strings[28], e);
            }
        }
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[28], result);
        }
        return result;
    }

    /**
     *
     * <p>Processes the first <code>len</code> bytes in <code>input</code> and the bytes of <code>input</code>
     * held over from an earlier <code>update()</code> call, and encrypts/decrypts them into the <code>output</code> buffer.
     * Then resets this cipher for use with another message.
     *
     * @param input The input buffer.
     * @param inOffset first byte to get
     * @param inLen number of bytes to input
     * @param output The output buffer.
     * @param outOffset position of first output byte
     *
     * @return  total bytes placed into output array
     *
     * @exception ShortBufferException
     *          Exception is thrown if the output buffer is too small to
     *          hold the result.
     * @exception IllegalBlockSizeException
     *          If this cipher is a block cipher and the input is not a multiple of the block size.
     *
     * @exception BadPaddingException
     *          If this cipher is in decryption mode, and (unpadded) input does not have
     *      the proper padding characters.
     *
     */

    @Override
    protected int engineDoFinal(byte input[], int inOffset, int inLen, byte[] output, int outOffset)
	throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        byte upbuf[] = null;
        if (debugLog != null) {
            Object[] args = {input, new Integer(inOffset), new Integer(inLen), output, new Integer(outOffset)};
            debugLog.entry(16384L, className, strings[28], args);
        }
        int outLen = 0;
        int tail = bufferedLen + inLen;
        int shortfall=0;
        int fill = 0;
        if (blockSize != 8)
        {
            if (tail < tailLength)
            {
                tailLength = tailLength - tail;
            }
            else
            {
                tailLength = 8 - ((tail - tailLength) % 8);
                if (debugLog != null) {
                    debugLog.text(16384L, className, strings[28], strings[31] + tailLength);
                }
            }
            fill = tailLength;
        } else
            if (padding != null) // do we need padding?
            {
                fill = padding.padLength(tail);
            }

	if (debugLog != null) {
            debugLog.text(16384L, className, strings[28], strings[26] + tailLength+" " + fill + " " + decrypting);
	}

        if ( tailLength > 0 && tailLength != 8 && padding != null && decrypting )
        {
            IllegalBlockSizeException e = new IllegalBlockSizeException(strings[32]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[28], strings[32]);
                debugLog.exception(16384L, className, strings[28], e);
                debugLog.exit(16384L, className, strings[28]);
            }
            throw e;
        }
	if ( decrypting || padding == null )
	{
            fill = 0;
	}
        shortfall = tail + fill; // bytes
	if (output == null || (output.length - outOffset < shortfall && !( decrypting && padding != null)))
	{
            ShortBufferException e = new ShortBufferException(strings[27] + (output.length - outOffset) + strings[30] + shortfall + strings[25]);
            if (debugLog != null) {
                debugLog.text(16384L, className, strings[28], strings[27] + (output.length - outOffset) + strings[30] + shortfall + strings[25]);
                debugLog.exception(16384L, className, strings[28], e);
                debugLog.exit(16384L, className, strings[28]);
             }
	    throw e;
	}

	if ( 0 == this.hwPath && this.modeIndex == MODE_INDEX_2 && CryptoCapabilities.getIsDESCryptoAssistPresent() && false == this.keyFormatAlt && this.hwThreshold <= inLen )  {
	    this.hwPath = 2;
	}

        //Initialize hwPath if hasn't been set so far
	if ( 0 == this.hwPath ) {
	    if ( ( this.modeIndex == MODE_INDEX_1 || ( this.modeIndex == MODE_INDEX_0 && CryptoCapabilities.getIsDESCryptoAssistPresent() ) ) && this.hwThreshold <= inLen ) {
		this.hwPath = 2;
	    } else if ( !this.keyFormatMatch && !this.keyFormatAlt) {
		this.hwPath = 1;
		hwKeyData = null;
		hwUtils = null;
	    } else {
		this.hwPath = 2;
	    }
	}

        if (padding != null && (decrypting == false) )
        {
            byte[] padded = new byte[tail + fill];
            if (bufferedLen != 0)
            {
                System.arraycopy(buffer, 0, padded, 0, bufferedLen);
            }
            if (inLen != 0)
            {
                System.arraycopy(input, inOffset, padded, bufferedLen, inLen);
            }
            padding.padWithLen(padded, tail, fill);
            outLen = processBlocks(padded, 0, output, outOffset, tail+fill);
        }
        else
        {
            upbuf = null;
            byte[] padded = output;
            int padOffset = outOffset;
            if (padding != null) { // decrypt into a temporary buffer for unpadding
                padded = upbuf = new byte[tail];
                padOffset = 0;
            }
            if (bufferedLen == 0)
            {
                outLen = processBlocks(input, inOffset, padded, padOffset, inLen); // data for processing
            }
            else
            {
                byte[] temp = new byte[tail];
                System.arraycopy(buffer, 0, temp, 0, bufferedLen);
                if ( inLen != 0 )
                {
                    System.arraycopy(input, inOffset, temp, bufferedLen, inLen);
                }
                outLen = processBlocks(temp, 0, padded, padOffset, tail);
            } // data for processing
        }
        if (decrypting && padding != null )
        {
            int newOutLen;
            if ((newOutLen = padding.unpad(upbuf, 0, outLen)) < 0)
            {
                BadPaddingException e = new BadPaddingException(strings[29]);
                if (debugLog != null) {
                    debugLog.text(16384L, className, strings[28], strings[29]);
                    debugLog.exception(16384L, className, strings[28], e);
                    debugLog.exit(16384L, className, strings[28]);
                }
                throw e;
            }
	    outLen = newOutLen;
	    if ( output.length - outOffset < outLen )
	    {
		ShortBufferException sbe = new ShortBufferException(strings[27] + (output.length - outOffset) + strings[30] + (shortfall) + strings[25]);
		if (debugLog != null) {
		    debugLog.text(16384L, className, strings[28], strings[27] + (output.length - outOffset) + strings[30] + (shortfall) + strings[25]);
                    debugLog.exception(16384L, className, strings[28], sbe);
                    debugLog.exit(16384L, className, strings[28]);
                 }
		throw sbe;
	    } else {
		for( int i = 0; i < outLen; i++ ) {
		    output[ outOffset + i ] = upbuf[i];
		}
	    }
        }
        bufferedLen = 0;

	tailLength = 8; // resetting

	if ( modeIndex != MODE_INDEX_0 )
	{
		((FeedbackCipher) cipher).reset();
	}
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[28], outLen);
        }
        if (hwUtils != null) {
            hwUtils.isInitial = true;
        }
        return outLen;
    }


    /**
     *
     * <p>'Private' method that implements a single <code>update</code> round
     * for the <code>DES</code> algorithm.
     * Assumes that the input is a multiple of blockSize bytes of data,
     * as required by the <code>SymmetricCipher</code> interface.
     *
     * @param input The input buffer.
     * @param inputOffset first byte to go into first output
     * @param output The output buffer.
     * @param position of first output byte
     * @param length  number of input bytes to process
     *
     * @return  total bytes placed into output array (length)
     *
     */

    private int processBlocks(byte[] input, int inputOffset, byte[] output, int position, int length)
        throws IllegalBlockSizeException
    {
        if (debugLog != null) {
            Object[] args = {input, new Integer(inputOffset), output, new Integer(position), new Integer(length)};
            debugLog.entry(8192L, className, strings[65], args);
        }
        if (input != null && length != 0)
        {
            // Checks to make sure input length is appropriate
            if ((modeIndex != MODE_INDEX_2) &&
                (modeIndex != MODE_INDEX_3) &&
                (length % blockSize != 0))
            {
                if ( padding != null )
                {
                    IllegalBlockSizeException e = new IllegalBlockSizeException( strings[63] + blockSize + strings[64]);
                    if (debugLog != null) {
                        debugLog.text(16384L, className, strings[65], strings[63] + blockSize + strings[64]);
                        debugLog.exception(16384L, className, strings[65], e);
                        debugLog.exit(16384L, className, strings[65]);
                    }
                    throw e;
                } else {
                    IllegalBlockSizeException e = new IllegalBlockSizeException(strings[66] + blockSize + strings[64]);
                    if (debugLog != null) {
                        debugLog.text(16384L, className, strings[65], strings[66] + blockSize + strings[64]);
                        debugLog.exception(16384L, className, strings[65], e);
                        debugLog.exit(16384L, className, strings[65]);
                    }
                    throw e;
                }
            }

            if (this.hwPath == 2) {
                // Use hardware
                if (decrypting) {
                    hwUtils.decryptData(input, inputOffset, length, output, position, hwKeyData, strings[60],  modeIndex);
                } else {
                    hwUtils.encryptData(input, inputOffset, length, output, position, hwKeyData, strings[60],  modeIndex);
                }
            } else {
                // Use software
                if (decrypting) {
                    cipher.decrypt(input, inputOffset, length, output, position);
                } else {
                    cipher.encrypt(input, inputOffset, length, output, position);
                }
            }
            if (debugLog != null) {
                debugLog.exit(8192L, className, strings[65], length);
            }
            return length; // bytes put in output array
        }
        else
        {
            if (debugLog != null) {
                debugLog.exit(8192L, className, strings[65], 0);
            }
            return 0;
        }
    }


    /**
     * <p>Tell the <code>DES</code> key length in bits.
     *
     * @param key The key.
     *
     * @return The <code>DES</code> key length in bits.
     */
    @Override
    protected int engineGetKeySize(Key key)
    {
        int retval = 8*8; // default key length in bits
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[61], key);
        }
        if ( ( (key == null) )  || !(key.getFormat().equals( strings[5] )) ) {
            try {
	        retval = Cipher.getMaxAllowedKeyLength(strings[60]);
            } catch (NoSuchAlgorithmException nsae) {
                if (debugLog != null) {
                    debugLog.exception(16384L, className, strings[61], nsae);
                }
            }
        } else {
            retval = (key.getEncoded()).length * 8; // convert bytes to bits
        }
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[61], retval);
        }
        return retval; // bits
    }

    /**
     * <p>Wrap a <code>Key</code> object using the given cipher.
     *
     * <p>This method uses <code>doFinal</code> to wrap the given key data.
     *
     * @param key The key to be wrapped.
     *
     * @return The wrapped key.
     * @exception IllegalBlockSizeException
     *      Exception is thrown if the Cipher is a block cipher, no
     *      padding is requested, and the length of the input data
     *      is not a multiple of the blockSize.
     * @exception InvalidKeyException
     *      Exception is thrown if the "Key" cannot be re-encoded.
     */
    @Override
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte result[];
        result = null;
        if (debugLog != null) {
            debugLog.entry(16384L, className, strings[44], key);
        }
	try {
	    byte[] keyData= key.getEncoded();

            if ((keyData == null) || (keyData.length == 0)) {
		 InvalidKeyException e = new InvalidKeyException(strings[43]);
		 if (debugLog != null) {
		     debugLog.text(16384L, className, strings[44], strings[43]);
		     debugLog.exception(16384L, className, strings[44], e);
		     debugLog.exit(16384L, className, strings[44]);
		 }
		 throw e;
            }
            result = engineDoFinal(keyData, 0, keyData.length);
	} catch (BadPaddingException bpe) {
            if (debugLog != null) {
                debugLog.exception(16384L, className, strings[44], bpe);
            }
        }
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[44], result);
        }
	return result;
    }


    /**
     * <p>Unwrap a previously wrapped key.
     *
     * <p>This method uses <code>doFinal</code> to unwrap the given key data.
     *
     * @param wrappedKey The wrapped key to be unwrapped.
     * @param wrappedKeyAlgorithm The algorithm associated
     *           with the wrapped Key.
     * @param wrappedKeyType The type of the wrapped Key:
     *          public, private or secret.
     *
     * @return The unwrapped key.
     * @exception InvalidKeyException
     *      Exception is thrown if <code>wrappedKey</code> does not represent
     *      a wrapped <code>Key</code> object.
     * @exception NoSuchAlgorithmException
     *      Exception is thrown if the algorithm associated with any of the wrapped
     *      data is not available.
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
	Key key = null;
	byte keyData[];
	// Process the key.
        if (debugLog != null) {
            Object[] args = {wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)};
            debugLog.entry(16384L, className, strings[77], args);
        }
	try {
            keyData = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException bpe) {
            InvalidKeyException ike = new InvalidKeyException(bpe);
            if (debugLog != null) {
                debugLog.exception(16384L, className, strings[77], bpe);
                debugLog.exception(16384L, className, strings[44], ike);
                debugLog.exit(16384L, className, strings[44]);
            }
            throw ike;
	} catch (IllegalBlockSizeException ibse) {
            InvalidKeyException ike = new InvalidKeyException(ibse);
            if (debugLog != null) {
                debugLog.exception(16384L, className, strings[77], ibse);
                debugLog.exception(16384L, className, strings[44], ike);
                debugLog.exit(16384L, className, strings[44]);
            }
            throw ike;
	}
	// Branch depending upon the key type.
	switch (wrappedKeyType)
        {
	case Cipher.PUBLIC_KEY : // Public key.
	    key = ConstructKeys.toPublicKey(keyData, wrappedKeyAlgorithm);
	    break;

	case Cipher.PRIVATE_KEY : // Private key.
	    key = ConstructKeys.toPrivateKey(keyData, wrappedKeyAlgorithm);
	    break;

	case Cipher.SECRET_KEY : // Secret key.
	    key = ConstructKeys.toSecretKey(keyData, wrappedKeyAlgorithm);
	    break;

        default:
            break;
	}
        if (debugLog != null) {
            debugLog.exit(16384L, className, strings[77], key);
        }
	return key;
    }

    /**
     * First unmasking step: a single-character value has its character flipped.
     */
    private static char[] unmaskChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x48;
        }
        return chars;
    }

    /**
     * Second unmasking step: every character is flipped with a five-value repeating key.
     */
    private static String unmaskString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 5;
                break;
            case 1:
                mask = 32;
                break;
            case 2:
                mask = 67;
                break;
            case 3:
                mask = 83;
                break;
            default:
                mask = 72;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
