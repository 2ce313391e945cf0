/*
 * Implements a JCE CipherSpi for a block cipher with 8-byte blocks and a 192-bit default key size.
 * Each instance runs its data either through a software mode object or through the JCEHdwrUtils
 * hardware helper, and keeps that choice until the next init. engineSetMode binds one mode object
 * to the shared DESCipherBase keyState and sets modeId, and engineSetPadding picks PKCS5Padding or
 * none. An engineInit overload then classifies the key format, checks it against the mode, sets up
 * the IV and key schedule, and may build a hardware key token. engineUpdate and engineDoFinal move
 * data through a 16-byte carry buffer, settle the software or hardware choice, and add or strip
 * padding. engineWrap and engineUnwrap reuse engineDoFinal, and init must come before any data
 * call, since it sets decrypting, keyState and the token those calls use.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
 * Instances are stateful: the carry buffer, the partial-block position, the software or hardware
 * choice and the hardware helper all live in fields between calls, so one instance can serve only
 * one operation at a time.
 */
final public class DESedeCipher extends CipherSpi implements DESConstants {

    /**
     * Carry buffer for bytes engineUpdate could not process yet. Sixteen bytes is enough: after
     * any update at most blockSize-1 bytes of a partial block remain, plus the eight bytes held
     * back for unpadding when decrypting with padding, at most 7 + 8 = 15.
     */
    private byte[] buffer = null;

    /**
     * Unit engineUpdate crypts in. It is 8 unless a CFB or OFB8 mode name carries a bit suffix,
     * where it becomes bits divided by 8, so a suffix of 8 gives 1. engineGetBlockSize still
     * reports 8; this field only shapes buffering, padRemaining tracking and the length check in
     * cryptBlocks.
     */
    private int blockSize = 0;

    /**
     * Count of valid bytes at the start of buffer. engineUpdate shifts leftovers down to index 0
     * after each run, and engineDoFinal and every engineInit reset it to 0.
     */
    private int bufferedLen = 0;

    // this is to handle situations where the block size is not EIGHT and pads
    private int padRemaining = 8;

    /**
     * Holds one of the MODE_ ids, set only by engineSetMode. engineInit uses it to decide which
     * key formats are allowed and whether an IV is handled, and it is passed to the hardware
     * encrypt and decrypt calls as the mode.
     */
    protected int modeId;

    /**
     * Upper-cased copy of the last mode name given to engineSetMode; the engineInit overloads test
     * it again so that a raw key can be refused for a CFB name that carries a bit suffix.
     */
    private String modeName;

    // are we decrypting?
    private boolean decrypting;

    /**
     * The five ids below are stored in modeId and handed to JCEHdwrUtils. Which mode name maps to
     * which id, and which mode object backs each id, is decided only inside engineSetMode.
     */
    protected static final int MODE_CBC = 0;

    protected static final int MODE_OFB = 1;

    protected static final int MODE_CFB = 2;

    protected static final int MODE_OFB8 = 3;

    protected static final int MODE_ECB = 4;

    /**
     * Padding in use, or null for none. engineUpdate, engineGetOutputSize and engineDoFinal all
     * branch on null here; with padding set and decrypting, the last eight bytes are always held
     * back for engineDoFinal.
     */
    private Padding padding = null;

    /**
     * Software mode object chosen by engineSetMode. Each one is given keyState through setCipher,
     * so it crypts with whatever key schedule the last engineInit set up.
     */
    private SymmetricCipher cipherImpl = null;

    /**
     * True when the key's format matches strings[8]. Such keys are refused outside MODE_OFB,
     * MODE_CBC and MODE_CFB, never get keyState.setupKeys, and take the hardware path whenever
     * cryptMode is still 0 when data arrives.
     */
    private boolean rawFormat = false;

    /**
     * True when the key's format matches strings[20]. Such keys are allowed only in MODE_OFB and
     * MODE_CBC, skip keyState.setupKeys, and likewise take the hardware path while cryptMode is
     * still 0; the CFB test in the data paths also keeps them out of its early hardware choice.
     */
    private boolean publicFormat = false;

    // 0 = not yet decided, 1 = software, 2 = hardware
    private int cryptMode = 0;

    // the cryptMode that the mode asks for
    private int modeCryptMode = 0;

    /**
     * Smallest inputLen of a single call that may go to hardware while cryptMode is still 0. With
     * the default 60, a first 64-byte MODE_CBC update goes to hardware when the triple-key assist
     * is present, and a first 32-byte one goes to software. engineInit replaces it with the system
     * property named by strings[9] when that is set, and the parsed value stays here for later
     * calls.
     */
    private int assistThreshold = 60;

    /**
     * Built by hdwrUtils.buildKeyToken from the key and the mode object's current IV during
     * engineInit; engineUpdate and engineDoFinal set it back to null when they settle on software.
     */
    private byte[] hdwrToken = null; // key token sent to the hardware

    /**
     * Hardware helper that performs encryptData and decryptData. engineInit creates a new one each
     * time it builds a token, the data paths drop it when software is chosen, and engineDoFinal
     * sets its isInitial flag back to true after each completed operation.
     */
    private com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils hdwrUtils;

    /**
     * Key schedule shared by all mode objects. initState creates it, engineSetMode passes it to
     * each new mode object, and engineInit fills it through setupKeys only for keys of neither
     * recognised format.
     */
    protected DESCipherBase keyState;

    /** The Debug class used for debug logging. */
    private static Debug debugLog;
    
    /** The fully qualified class name for debug messages. */
    private static String debugClassName;
    
    /** The array of unicode strings for this source file. */
    private static final String strings[];

    /**
     * DESedeCipher constructor
     * Creates a DESedeCipher in the default mode with PKCS5Padding.
     */
       public DESedeCipher() {
        // Entry, text, exception and exit logging surrounds each method and runs only when
        // debugLog is non-null; it never changes a result or the state of the cipher.
        if (debugLog != null)
            DESedeCipher.debugLog.entry(16384L,
                    DESedeCipher.debugClassName, DESedeCipher.strings[22]);
        // Provider initialisation runs before the verification check. When IBMJCECCA.isVerified
        // reports false for this class, construction ends with a SecurityException before any
        // cipher state is set up.
        IBMJCECCA.initialize();
        if (IBMJCECCA.isVerified(this.getClass()) == false) {
            SecurityException e = new SecurityException(
                    DESedeCipher.strings[21]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[22], DESedeCipher.strings[21]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[22],
                        e);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[22]);
            }
            throw e;
        }
        try {
            // initState must run before engineSetMode, because engineSetMode hands keyState to the
            // new mode object through setCipher; in the other order the mode object would receive
            // null.
            initState();
            blockSize = 8;
            buffer = new byte[16];
            // Default mode is the name in strings[26], which engineSetMode maps to MODE_CBC, and
            // the default padding is a PKCS5Padding set directly rather than through
            // engineSetPadding.
            engineSetMode(DESedeCipher.strings[26]);
            this.padding = new PKCS5Padding();
        } catch (NoSuchAlgorithmException e) {
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[22],
                        e);
            }
        }
        if (DESedeCipher.debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[22]);
        }
    }

    /**
     * Same verification and setup as the default constructor, but an unknown mode or padding name
     * escapes to the caller as NoSuchAlgorithmException or NoSuchPaddingException.
     */
    public DESedeCipher(String mode, String padding)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (debugLog != null)
            DESedeCipher.debugLog.entry(16384L,
                    DESedeCipher.debugClassName, DESedeCipher.strings[22],
                    mode, padding);
        IBMJCECCA.initialize();
        if (IBMJCECCA.isVerified(this.getClass()) == false) {
            SecurityException e = new SecurityException(
                    DESedeCipher.strings[21]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[22], DESedeCipher.strings[21]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[22],
                        e);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[22]);
            }
            throw e;
        }
        initState();
        // blockSize is set to 8 before engineSetMode, so that a bit suffix on the mode name can
        // still override it there.
        blockSize = 8;
        buffer = new byte[16];

        engineSetMode(mode);
        engineSetPadding(padding);
        if (DESedeCipher.debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[22]);
        }
    }

    // Creates the key state shared by the mode implementations.
    protected void initState() {
        if (debugLog != null)
            DESedeCipher.debugLog.entry(16384L,
                    DESedeCipher.debugClassName, DESedeCipher.strings[71]);
        // A fresh DESCipherBase replaces any earlier one. Mode objects built before this call keep
        // the old instance, which is why both constructors call this before engineSetMode.
        keyState = new DESCipherBase();
        if (debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[71]);
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (debugLog != null) {
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[32], mode);
        }
        // A null name is refused before the upper-casing below, which would otherwise throw
        // NullPointerException.
        if (mode == null) {
            NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                    DESedeCipher.strings[42]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[32], DESedeCipher.strings[42]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[32],
                        e);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[32]);
            }
            throw e;
        }
        // All name tests below compare against this upper-cased copy, while the bit suffix for CFB
        // and OFB8 is read from the original mode string.
        modeName = mode.toUpperCase();
        // The tests run in order and the first match wins, so the two exact names are checked
        // before the two prefix tests. Each successful branch builds a new mode object, binds
        // keyState to it, stores it in cipherImpl and returns.
        if (modeName.equals(DESedeCipher.strings[26])) {
            modeId = MODE_CBC;
            // MODE_CBC is backed by a BlockCipherDelegate. For this id engineGetIV and
            // engineGetParameters return null and engineDoFinal does not call reset on the mode
            // object.
            BlockCipherDelegate cbc = new BlockCipherDelegate();
            cbc.setCipher(keyState);
            cipherImpl = cbc;
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[38]);
            }
            return;
        } else if (modeName.equals(DESedeCipher.strings[33])) {
            modeId = MODE_OFB;
            // MODE_OFB is backed by a CBCMode instance; along with MODE_CBC it is the only id that
            // accepts public-format keys in engineInit.
            CBCMode ofb = new CBCMode();
            ofb.setCipher(keyState);
            cipherImpl = ofb;
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[44]);
            }
            return;
        } else if (modeName.startsWith(DESedeCipher.strings[10])) {
            modeId = MODE_CFB;
            CipherFeedbackMode cfb;
            // A longer name carries a feedback size in bits. A suffix of 8 gives numberBits 8 and
            // blockSize 1, and 64 gives blockSize 8, while 12 fails the multiple-of-8 test and 72
            // fails the at-most-8-bytes test, both with NoSuchAlgorithmException.
            if (mode.length() > 3) {
                Integer blocksize = null;
                try {
                    // A non-numeric suffix makes Integer.valueOf throw NumberFormatException,
                    // which is reported as a NoSuchAlgorithmException naming the mode.
                    blocksize = Integer.valueOf(mode.substring(3));
                } catch (NumberFormatException e) {
                    NoSuchAlgorithmException e1 = new NoSuchAlgorithmException(
                            DESedeCipher.strings[43] + mode
                                    + DESedeCipher.strings[39]);
                    if (DESedeCipher.debugLog != null) {
                        DESedeCipher.debugLog.text(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32],
                                DESedeCipher.strings[43] + mode
                                        + DESedeCipher.strings[39]);
                        DESedeCipher.debugLog.exception(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32], e1);
                        DESedeCipher.debugLog.exit(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32]);
                    }
                    throw e1;
                }
                if (blocksize != null) {
                    int numberBits = blocksize.intValue();
                    if (numberBits % 8 != 0
                            || (blockSize = numberBits >> 3) > 8) {
                        NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                                DESedeCipher.strings[34] + mode);
                        if (DESedeCipher.debugLog != null) {
                            DESedeCipher.debugLog.text(16384L,
                                    DESedeCipher.debugClassName,
                                    DESedeCipher.strings[32],
                                    DESedeCipher.strings[34] + mode);
                            DESedeCipher.debugLog.exception(16384L,
                                    DESedeCipher.debugClassName,
                                    DESedeCipher.strings[32], e);
                            DESedeCipher.debugLog.exit(16384L,
                                    DESedeCipher.debugClassName,
                                    DESedeCipher.strings[32]);
                        }
                        throw e;
                    }
                    cfb = new CipherFeedbackMode(blockSize);
                    // Writing modeCryptMode as well as cryptMode matters because every engineInit
                    // copies modeCryptMode into cryptMode; a CFB name without a suffix leaves both
                    // unchanged.
                    cryptMode = modeCryptMode = 1; // explicit feedback length runs in software
                } else {
                    NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                            DESedeCipher.strings[34] + mode);
                    if (DESedeCipher.debugLog != null) {
                        DESedeCipher.debugLog.text(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32],
                                DESedeCipher.strings[34] + mode);
                        DESedeCipher.debugLog.exception(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32], e);
                        DESedeCipher.debugLog.exit(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32]);
                    }
                    throw e;
                }
            } else {
                // Without a suffix the mode object uses its own default feedback size, and
                // blockSize keeps its current value.
                cfb = new CipherFeedbackMode();
            }
            cfb.setCipher(keyState);
            cipherImpl = cfb;
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[30]);
            }
            return;
        } else if (modeName.startsWith(DESedeCipher.strings[40])) {
            // MODE_OFB8 uses the same suffix parsing and limits as the CFB branch, but it does not
            // pin software, so the hardware choice stays open until data arrives.
            modeId = MODE_OFB8;
            OutputFeedbackMode ofb8;
            if (mode.length() > 3) {
                Integer blocksize = null;
                try {
                    blocksize = Integer.valueOf(mode.substring(3));
                } catch (NumberFormatException e) {
                    NoSuchAlgorithmException e1 = new NoSuchAlgorithmException(
                            DESedeCipher.strings[43] + mode
                                    + DESedeCipher.strings[39]);
                    if (DESedeCipher.debugLog != null) {
                        DESedeCipher.debugLog.text(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32],
                                DESedeCipher.strings[43] + mode
                                        + DESedeCipher.strings[39]);
                        DESedeCipher.debugLog.exception(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32], e1);
                        DESedeCipher.debugLog.exit(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32]);
                    }
                    throw e1;
                }
                if (blocksize != null) {
                    int numberBits = blocksize.intValue();
                    if (numberBits % 8 != 0
                            || (blockSize = numberBits >> 3) > 8) {
                        NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                                DESedeCipher.strings[34] + mode);
                        if (DESedeCipher.debugLog != null) {
                            DESedeCipher.debugLog.text(16384L,
                                    DESedeCipher.debugClassName,
                                    DESedeCipher.strings[32],
                                    DESedeCipher.strings[34] + mode);
                            DESedeCipher.debugLog.exception(16384L,
                                    DESedeCipher.debugClassName,
                                    DESedeCipher.strings[32], e);
                            DESedeCipher.debugLog.exit(16384L,
                                    DESedeCipher.debugClassName,
                                    DESedeCipher.strings[32]);
                        }
                        throw e;
                    }
                    ofb8 = new OutputFeedbackMode(blockSize);
                } else {
                    NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                            DESedeCipher.strings[34] + mode);
                    if (DESedeCipher.debugLog != null) {
                        DESedeCipher.debugLog.text(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32],
                                DESedeCipher.strings[34] + mode);
                        DESedeCipher.debugLog.exception(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32], e);
                        DESedeCipher.debugLog.exit(16384L,
                                DESedeCipher.debugClassName,
                                DESedeCipher.strings[32]);
                    }
                    throw e;
                }
            } else {
                ofb8 = new OutputFeedbackMode();
            }
            ofb8.setCipher(keyState);
            cipherImpl = ofb8;
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[36]);
            }
            return;
        } else if (modeName.equals(DESedeCipher.strings[35])) {
            modeId = MODE_ECB;
            // MODE_ECB is backed by a PcbcCipher instance; engineInit refuses both raw and
            // public-format keys for this id.
            PcbcCipher ecb = new PcbcCipher();
            ecb.setCipher(keyState);
            cipherImpl = ecb;
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[31]);
            }
            return;
        } else {
            // Any other name fails with NoSuchAlgorithmException; modeId and cipherImpl keep their
            // previous values.
            NoSuchAlgorithmException e = new NoSuchAlgorithmException(
                    DESedeCipher.strings[41] + mode + DESedeCipher.strings[37]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[32], DESedeCipher.strings[41]
                                + mode + DESedeCipher.strings[37]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[32],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[32]);
            }
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
     */
    @Override
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        if (debugLog != null)
            DESedeCipher.debugLog.entry(16384L,
                    DESedeCipher.debugClassName, DESedeCipher.strings[54],
                    padding);
        // A null padding name is refused with NoSuchPaddingException.
        if (padding == null) {
            NoSuchPaddingException e = new NoSuchPaddingException(
                    DESedeCipher.strings[49]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[54], DESedeCipher.strings[49]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[54],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[54]);
            }
            throw e;
        }
        // Names are compared case-insensitively. strings[52] installs a new PKCS5Padding;
        // strings[50] selects no padding, which every data path treats as padding == null.
        if (padding.equalsIgnoreCase(DESedeCipher.strings[52])) {
            this.padding = new com.ibm.crypto.hdwrCCA.provider.PKCS5Padding();
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[55]);
            }
        } else if (padding.equalsIgnoreCase(DESedeCipher.strings[50])) {
            this.padding = null;
        } else {
            // Any other name fails with NoSuchPaddingException and keeps the previous padding in
            // place.
            NoSuchPaddingException e = new NoSuchPaddingException(
                    DESedeCipher.strings[53] + padding
                            + DESedeCipher.strings[48]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[54], DESedeCipher.strings[53]
                                + padding + DESedeCipher.strings[48]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[54],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[54]);
            }
            throw e;
        }
        if (DESedeCipher.debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[51], this.padding);
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineGetBlockSize()
     */
    @Override
    protected int engineGetBlockSize() {
        if (debugLog != null) {
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[29]);
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[29], new Integer(8));
        }
        // Always reports 8, even when a CFB or OFB8 suffix made the blockSize field smaller.
        return 8;
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        if (debugLog != null) {
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[56], new Integer(inputLen));
        }
        // Bytes still held in the carry buffer count toward the result along with the new input.
        int inLen = bufferedLen + inputLen;
        int outLen;

        // Without padding the output equals the input in every mode.
        if (padding == null) {
            outLen = inLen;
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[59],
                        outLen);
            }
            return outLen;
        } else if (decrypting) {
            outLen = inLen;
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[61],
                        outLen);
            }
            return outLen;
        } else if (blockSize != 8) {
            if (inLen < padRemaining) {
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[57], padRemaining);
                }
                return padRemaining;
            } else {
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[58], inLen + 8
                                    - ((inLen - padRemaining) % 8));
                }
                return inLen + 8 - ((inLen - padRemaining) % 8);
            }
        } else {
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[60],
                        inLen + padding.padLength(inLen));
            }
            // For eight-byte blocks the padding object decides the extra bytes from the combined
            // length. The single-array engineUpdate and engineDoFinal size their temporary output
            // from this value.
            return inLen + padding.padLength(inLen);
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineGetIV()
     */
    @Override
    protected byte[] engineGetIV() {
        if (debugLog != null) {
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[62]);
        }
        // MODE_CBC reports no IV. Every other mode returns its mode object's IV through a
        // FeedbackCipher cast, which relies on engineSetMode having created a FeedbackCipher for
        // those ids.
        if (modeId == MODE_CBC) {
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[63],
                        null);
            }
            return null;
        } else {
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[64],
                        ((FeedbackCipher) cipherImpl).getIV());
            }
            return ((FeedbackCipher) cipherImpl).getIV();
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.SecureRandom)
     */
    @Override
    protected void engineInit(int opmode, Key key,
            java.security.SecureRandom random) throws InvalidKeyException {
        if (debugLog != null) {
            Object[] args = { new Integer(opmode), key, random };
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[19], args);
        }

        // A null key is refused before its format is read.
        if (key == null) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[14]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[14]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        // Each init restarts the software or hardware choice from modeCryptMode: 1 after a CFB
        // name with a bit suffix, otherwise 0 on a fresh instance, which leaves the choice open
        // for the data calls.
        cryptMode = modeCryptMode;

        // The key format picks one of three classes: raw for strings[8], public for strings[20],
        // or neither. Only keys of neither class get a software key schedule through
        // keyState.setupKeys.
        if (key.getFormat().equalsIgnoreCase(DESedeCipher.strings[8])) {
            publicFormat = false;
            rawFormat = true;
        } else if (key.getFormat().equalsIgnoreCase(DESedeCipher.strings[20])) {
            publicFormat = true;
            rawFormat = false;
        } else {
            publicFormat = false;
            rawFormat = false;
        }

        // A raw key is refused for a CFB name with a bit suffix; engineSetMode pinned that mode to
        // software, and raw keys never get a software key schedule.
        if (modeName.startsWith(DESedeCipher.strings[10])
                && !modeName.equals(DESedeCipher.strings[10]) && rawFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[15] + modeName
                            + DESedeCipher.strings[11]
                            + DESedeCipher.strings[6]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[15]
                                + modeName + DESedeCipher.strings[11]
                                + DESedeCipher.strings[6]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19]);
            }
            throw e;
        }

        // Raw keys are accepted only in MODE_OFB, MODE_CBC and MODE_CFB.
        if (modeId != MODE_OFB && modeId != MODE_CBC && modeId != MODE_CFB
                && rawFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[6]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[6]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        // Public-format keys are accepted only in MODE_OFB and MODE_CBC.
        if (modeId != MODE_OFB && modeId != MODE_CBC && publicFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[17]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[17]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        // Opmodes 2 and 4 are Cipher.DECRYPT_MODE and Cipher.UNWRAP_MODE. This overload gets no
        // IV, so only MODE_CBC may decrypt here; encrypt and wrap set decrypting to false.
        if (opmode == 2 || opmode == 4) {
            if (modeId != MODE_CBC)
            {
                InvalidKeyException e = new InvalidKeyException(
                        DESedeCipher.strings[13]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], DESedeCipher.strings[13]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19]);
                }
                throw e;
            }
            this.decrypting = true;
        } else {
            this.decrypting = false;
        }

        // A new init discards any buffered bytes and any partial-block progress left over from an
        // unfinished operation.
        bufferedLen = 0;
        padRemaining = 8;
        // Non-CBC modes with a random source get a fresh random eight-byte IV. decrypting is
        // always false on this path, since non-CBC decryption was refused above, so
        // setupKeys(!decrypting) prepares the encrypting schedule.
        if (modeId != MODE_CBC && random != null) {
            byte[] temp = new byte[8];
            random.nextBytes(temp);
            IvParameterSpec ivParam = new IvParameterSpec(temp);
            try {
                cipherImpl.init(key, ivParam);
                if (!rawFormat && !publicFormat) {
                    keyState.setupKeys(!decrypting);
                }
            } catch (InvalidAlgorithmParameterException e) {
                InvalidKeyException e1 = new InvalidKeyException(e);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], e1);
                }
                throw e1;
            }
            // For MODE_OFB the threshold property is read now. A threshold of 0 or more builds a
            // hardware token from the key and the new IV; -1 with a key format equal to
            // strings[23] forces software for this init.
            if (modeId == MODE_OFB)
            {
                String ats = System.getProperty(DESedeCipher.strings[9]);

                if (ats != null) {
                    // A property value that is not a decimal integer makes new Integer throw
                    // NumberFormatException out of engineInit; a parsed value stays in
                    // assistThreshold for later inits and data calls.
                    assistThreshold = (new Integer(ats)).intValue();
                }

                if (assistThreshold >= 0) {
                    hdwrToken = null;
                    hdwrUtils = null;
                    hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
                    //build key token
                    hdwrToken = hdwrUtils.buildKeyToken(key,
                            cipherImpl.getIV());
                } else if (assistThreshold == -1) {
                    String forcemode = key.getFormat();

                    if (forcemode.equalsIgnoreCase(DESedeCipher.strings[23]))
                    {
                        cryptMode = 1;
                    }
                }
            }

            // For MODE_CFB with the choice still open, a raw key selects hardware at once; other
            // keys follow the same threshold rules as MODE_OFB.
            if (modeId == MODE_CFB && cryptMode == 0) {
                if (rawFormat) {
                    cryptMode = 2;
                } else {
                    String ats0 = System.getProperty(DESedeCipher.strings[9]);

                    if (ats0 != null) {
                        assistThreshold = (new Integer(ats0)).intValue();
                    }

                    if (assistThreshold >= 0) {
                        hdwrToken = null;
                        hdwrUtils = null;
                        hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
                        //build key token
                        hdwrToken = hdwrUtils.buildKeyToken(key,
                                cipherImpl.getIV());
                    } else if (assistThreshold == -1) {
                        String forcemode0 = key.getFormat();

                        if (forcemode0.equalsIgnoreCase(DESedeCipher.strings[23]))
                        {
                            cryptMode = 1;
                        }
                    }
                }
            }

            // Whatever the branches above did, this path ends by creating a new JCEHdwrUtils and a
            // token from the key and the current IV, so hdwrUtils is set after every successful
            // non-CBC init with a random source.
            hdwrToken = null;

            hdwrUtils = null;

            hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
            //build key token

            hdwrToken = hdwrUtils.buildKeyToken(key, cipherImpl.getIV());

            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[12]);
            }
            return;
        }
        // MODE_CBC, and other modes called without a random source, initialise the mode object
        // from the key alone and set up the key schedule in the direction of the operation.
        cipherImpl.init(key);
        if (!rawFormat && !publicFormat) {
            keyState.setupKeys(!decrypting);
        }

        // For MODE_OFB and MODE_CBC the threshold property is read again and, when non-negative, a
        // token is built now; unlike the random-IV path, nothing rebuilds the token after these
        // branches.
        if (modeId == MODE_OFB || modeId == MODE_CBC)
        {
            String ats1 = System.getProperty(DESedeCipher.strings[9]);

            if (ats1 != null) {
                assistThreshold = (new Integer(ats1)).intValue();
            }

            if (assistThreshold >= 0) {
                hdwrToken = null;
                hdwrUtils = null;
                hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
                //build key token
                hdwrToken = hdwrUtils.buildKeyToken(key, cipherImpl.getIV());
            } else if (assistThreshold == -1) {
                String forcemode1 = key.getFormat();

                if (forcemode1.equalsIgnoreCase(DESedeCipher.strings[23]))
                {
                    cryptMode = 1;
                }
            }
        }

        // MODE_CFB with the choice still open: a raw key selects hardware at once, while other
        // keys build a token when the threshold is non-negative or force software under the -1
        // rule.
        if (modeId == MODE_CFB && cryptMode == 0) {
            if (rawFormat) {
                cryptMode = 2;
            } else {
                String ats2 = System.getProperty(DESedeCipher.strings[9]);

                if (ats2 != null) {
                    assistThreshold = (new Integer(ats2)).intValue();
                }

                if (assistThreshold >= 0) {
                    hdwrToken = null;
                    hdwrUtils = null;
                    hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
                    //build key token
                    hdwrToken = hdwrUtils.buildKeyToken(key, cipherImpl.getIV());
                } else if (assistThreshold == -1) {
                    String forcemode2 = key.getFormat();

                    if (forcemode2.equalsIgnoreCase(DESedeCipher.strings[23]))
                    {
                        cryptMode = 1;
                    }
                }
            }
        }

        if (DESedeCipher.debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[16]);
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
     */
    @Override
    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debugLog != null) {
            Object[] args = { new Integer(opmode), key, params, random };
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[19], args);
        }

        // A null key is refused before its format is read.
        if (key == null) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[14]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[14]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        // As in the overload without parameters, the choice restarts from modeCryptMode and the
        // key format sets rawFormat and publicFormat.
        cryptMode = modeCryptMode;

        if (key.getFormat().equalsIgnoreCase(DESedeCipher.strings[8])) {
            rawFormat = true;
            publicFormat = false;
        } else if (key.getFormat().equalsIgnoreCase(DESedeCipher.strings[20])) {
            rawFormat = false;
            publicFormat = true;
        } else {
            rawFormat = false;
            publicFormat = false;
        }

        // The same three key checks as the overload without parameters run before any parameter is
        // looked at, so a key problem is reported ahead of a parameter problem.
        if (modeName.startsWith(DESedeCipher.strings[10])
                && !modeName.equals(DESedeCipher.strings[10]) && rawFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[15] + modeName
                            + DESedeCipher.strings[11]
                            + DESedeCipher.strings[6]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[15]
                                + modeName + DESedeCipher.strings[11]
                                + DESedeCipher.strings[6]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19]);
            }
            throw e;
        }

        if (modeId != MODE_OFB && modeId != MODE_CBC && modeId != MODE_CFB
                && rawFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[6]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[6]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        if (modeId != MODE_OFB && modeId != MODE_CBC && publicFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[17]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[17]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        byte[] tmpIV = new byte[8];

        // Decrypting or unwrapping in a non-CBC mode needs params carrying the IV; MODE_CBC may
        // decrypt with params null.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // non-default mode requires IV
            if (modeId != MODE_CBC && params == null) {
                InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
                        DESedeCipher.strings[13]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], DESedeCipher.strings[13]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19]);
                }
                throw e;
            }

            this.decrypting = true;
        } else {
            this.decrypting = false;
        }

        // Any buffered bytes and partial-block progress from an earlier operation are discarded.
        bufferedLen = 0;
        padRemaining = 8;

        // MODE_CBC ignores params and random: the mode object is initialised from the key alone,
        // and a token is built when the threshold is non-negative.
        if (modeId == MODE_CBC) {
            cipherImpl.init(key);
            if (!rawFormat && !publicFormat) {
                keyState.setupKeys(!decrypting);
            }

            // A property value that is not a decimal integer throws NumberFormatException out of
            // this call; a parsed value stays in assistThreshold.
            String ats6 = System.getProperty(DESedeCipher.strings[9]);

            if (ats6 != null) {
                assistThreshold = (new Integer(ats6)).intValue();
            }

            if (assistThreshold >= 0) {
                hdwrToken = null;
                hdwrUtils = null;
                hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
                //build key token
                hdwrToken = hdwrUtils.buildKeyToken(key, cipherImpl.getIV());
            } else if (assistThreshold == -1 && key.getFormat().equalsIgnoreCase(DESedeCipher.strings[23]))
            {
                cryptMode = 1;
            }

            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[16]);
            }
            return;
        }

        // Only an IvParameterSpec is accepted; its IV initialises the mode object.
        if (params != null) {
            if (!(params instanceof IvParameterSpec)) {
                InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
                        DESedeCipher.strings[7]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], DESedeCipher.strings[7]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19]);
                }
                throw e;
            }

            cipherImpl.init(key, (IvParameterSpec) params);
            tmpIV = ((IvParameterSpec) params).getIV();

            // MODE_CFB and MODE_OFB8 always set up the encrypting key schedule, whatever the
            // opmode, while the other modes follow the direction of the operation.
            if (modeId == MODE_CFB || modeId == MODE_OFB8) {
                if (!rawFormat && !publicFormat) {
                    keyState.setupKeys(true);
                }
            } else {
                if (!rawFormat && !publicFormat) {
                    keyState.setupKeys(!decrypting);
                }
            }
        } else {
            // With neither params nor random the mode object starts from the key alone. With only
            // random, a fresh eight-byte IV is drawn, which the caller can read back through
            // engineGetIV or engineGetParameters for later decryption.
            if (random == null) {
                cipherImpl.init(key);

                if (modeId == MODE_CFB || modeId == MODE_OFB8) {
                    if (!rawFormat && !publicFormat) {
                        keyState.setupKeys(true);
                    }
                } else {
                    if (!rawFormat && !publicFormat) {
                        keyState.setupKeys(!decrypting);
                    }
                }
            } else {
                random.nextBytes(tmpIV);
                IvParameterSpec ivParam = new IvParameterSpec(tmpIV);
                cipherImpl.init(key, ivParam);
                if (modeId == MODE_CFB || modeId == MODE_OFB8) {
                    if (!rawFormat && !publicFormat) {
                        keyState.setupKeys(true);
                    }
                } else {
                    if (!rawFormat && !publicFormat) {
                        keyState.setupKeys(!decrypting);
                    }
                }
            }
        }

        // MODE_OFB applies the threshold property as in the other overload: non-negative builds a
        // token, -1 with the strings[23] format forces software.
        if (modeId == MODE_OFB) {
            String ats3 = System.getProperty(DESedeCipher.strings[9]);

            if (ats3 != null) {
                assistThreshold = (new Integer(ats3)).intValue();
            }

            if (assistThreshold >= 0) {
                hdwrToken = null;
                hdwrUtils = null;
                hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
                //build key token
                hdwrToken = hdwrUtils.buildKeyToken(key, cipherImpl.getIV());
            } else if (assistThreshold == -1 && key.getFormat().equalsIgnoreCase(DESedeCipher.strings[23])) {
                cryptMode = 1;
            }
        }

        if (modeId == MODE_CFB) {
            if (publicFormat) {
                InvalidKeyException e = new InvalidKeyException(
                        DESedeCipher.strings[18]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], DESedeCipher.strings[18]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[19]);
                }
                throw e;
            }
            // For MODE_CFB with the choice still open, a raw key selects hardware at once; other
            // keys build a token or force software under the threshold rules.
            if (cryptMode == 0)
            {
                if (rawFormat) {
                    cryptMode = 2;
                } else {
                    String ats4 = System.getProperty(DESedeCipher.strings[9]);

                    if (ats4 != null) {
                        assistThreshold = (new Integer(ats4)).intValue();
                    }

                    if (assistThreshold >= 0) {
                        hdwrToken = null;
                        hdwrUtils = null;
                        hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
                        //build key token
                        hdwrToken = hdwrUtils.buildKeyToken(key,
                                cipherImpl.getIV());
                    } else if (assistThreshold == -1 && key.getFormat().equalsIgnoreCase(DESedeCipher.strings[23])) {
                        cryptMode = 1;
                    }
                }
            }
        }

        // Every non-CBC path ends by creating a new helper and token from the key and the mode
        // object's IV, replacing any token built in the branches above.
        hdwrToken = null;
        hdwrUtils = null;
        hdwrUtils = new com.ibm.crypto.hdwrCCA.provider.JCEHdwrUtils();
        //build key token
        hdwrToken = hdwrUtils.buildKeyToken(key, cipherImpl.getIV());

        if (DESedeCipher.debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[12]);
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key, java.security.AlgorithmParameters, java.security.SecureRandom)
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debugLog != null) {
            Object[] args = { new Integer(opmode), key, params, random };
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[19], args);
        }

        // ivp stays null when params is null, which the spec overload treats like a call without
        // parameters.
        IvParameterSpec ivp = null;
        if (key == null) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[14]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[14]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        // The key checks run here before the parameters are read; the delegated call repeats them
        // and resets the same state again.
        cryptMode = modeCryptMode;

        if (key.getFormat().equalsIgnoreCase(DESedeCipher.strings[8])) {
            rawFormat = true;
            publicFormat = false;
        } else if (key.getFormat().equalsIgnoreCase(DESedeCipher.strings[20])) {
            rawFormat = false;
            publicFormat = true;
        } else {
            rawFormat = false;
            publicFormat = false;
        }

        if (modeName.startsWith(DESedeCipher.strings[10])
                && !modeName.equals(DESedeCipher.strings[10]) && rawFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[15] + modeName
                            + DESedeCipher.strings[11]
                            + DESedeCipher.strings[6]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[15]
                                + modeName + DESedeCipher.strings[11]
                                + DESedeCipher.strings[6]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19]);
            }
            throw e;
        }

        if (modeId != MODE_OFB && modeId != MODE_CBC && modeId != MODE_CFB
                && rawFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[6]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[6]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        if (modeId != MODE_OFB && modeId != MODE_CBC && publicFormat) {
            InvalidKeyException e = new InvalidKeyException(
                    DESedeCipher.strings[17]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[17]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }

        // params must convert to an IvParameterSpec; any other parameter kind fails with
        // InvalidAlgorithmParameterException.
        try {
            if (params != null) {
                ivp = (IvParameterSpec) params
                        .getParameterSpec(IvParameterSpec.class);
            }
        } catch (InvalidParameterSpecException ex) {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
                    DESedeCipher.strings[7]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19], DESedeCipher.strings[7]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[19],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[19]);
            }
            throw e;
        }
        // The delegated call also resets cryptMode, the format flags, the buffer and padRemaining,
        // and builds the token.
        engineInit(opmode, key, ivp, random);
        if (DESedeCipher.debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[19]);
        }
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
     */
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] output = null;
        if (debugLog != null) {
            Object[] args = {input, new Integer(inputOffset),
                    new Integer(inputLen) };
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[5], args);
        }
        try {
            // The output is sized by engineGetOutputSize, an upper bound, then trimmed to the
            // count actually written, so the result can be empty. It is null only if a
            // ShortBufferException is caught.
            int outLen = engineGetOutputSize(inputLen);
            byte[] outBuff = new byte[outLen];

            int len = engineUpdate(input, inputOffset, inputLen, outBuff, 0);
            if (len < outBuff.length) {
                output = new byte[len];
                System.arraycopy(outBuff, 0, output, 0, len);
            } else {
                output = outBuff;
            }
        } catch (ShortBufferException e) {
            // should never happen, since the output buffer is sized
            // by engineGetOutputSize()
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[5],
                        e);
            }
        }
        if (DESedeCipher.debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[5], output);
        }
        return output;
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
     */
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        if (debugLog != null) {
            Object[] args = { input, new Integer(inputOffset),
                    new Integer(inputLen), output, new Integer(outputOffset) };
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[5], args);
        }

        // len counts everything available, buffered bytes plus new input.
        int len = bufferedLen + inputLen;
        if (padding != null && decrypting) {
            // save the last block for unpadding
            len -= 8;
        }
        // len goes negative when fewer than eight bytes are available while decrypting with
        // padding, and is clamped so that nothing is crypted.
        if (len < 0) {
            len = 0;
        }

        // Only whole blocks are crypted. Encrypting with blockSize 8, bufferedLen 5 and inputLen
        // 12 give len 17 and bytes2Crypt 16, leaving 1 byte. Decrypting with padding, nothing
        // buffered and inputLen 20 give len 12 and bytes2Crypt 8, leaving 12 bytes buffered.
        int bytes2Crypt = len - (len % blockSize);
        // A null output is refused even when bytes2Crypt is 0. The room check compares against the
        // whole-block count, not inputLen.
        if (output == null
                || output.length - outputOffset < bytes2Crypt) {
            ShortBufferException e = new ShortBufferException(
                    DESedeCipher.strings[46] + bytes2Crypt
                            + DESedeCipher.strings[47]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[5], DESedeCipher.strings[46]
                                + bytes2Crypt + DESedeCipher.strings[47]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[5],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[5]);
            }
            throw e;
        }

        // For MODE_CFB with the choice open, hardware is taken when CryptoCapabilities reports the
        // single-key assist, the key is not public format, and this call's inputLen reaches
        // assistThreshold.
        if (cryptMode == 0 && modeId == MODE_CFB) {
            //public format can NOT be used in hardware
            if (CryptoCapabilities
                    .getIsDESCryptoAssistPresent() == true
                    && false == publicFormat
                    && assistThreshold <= inputLen)
            {
                cryptMode = 2;
            }
        }

        // If the choice is still open, software is chosen for keys that are neither raw nor public
        // when the mode is outside MODE_OFB and MODE_CBC, when MODE_CBC lacks the
        // getIs3DESCryptoAssistPresent assist, or when inputLen is below assistThreshold.
        // Otherwise hardware is chosen. The first data call decides: a 32-byte first MODE_CBC
        // update under threshold 60 fixes software for later large updates too.
        if (cryptMode == 0) {
            if (((modeId != MODE_OFB && (modeId != MODE_CBC || !CryptoCapabilities
                    .getIs3DESCryptoAssistPresent()))
                    || assistThreshold > inputLen)
                    && !rawFormat && !publicFormat) {
                cryptMode = 1;
                // Choosing software drops the hardware token and helper built during init.
                hdwrToken = null;
                hdwrUtils = null;
            } else {
                cryptMode = 2;
            }
        }

        if (bytes2Crypt > 0) {
            byte[] inBuff = new byte[bytes2Crypt];

            // Buffered bytes come first, and from2Input is how many new bytes complete the run.
            // When the buffer alone exceeds bytes2Crypt, only its first bytes2Crypt bytes are
            // used: decrypting with padding, bufferedLen 12 and inputLen 4 give bytes2Crypt 8,
            // fromBuffered 8 and from2Input 0.
            int from2Input = bytes2Crypt - bufferedLen;
            int fromBuffered = bufferedLen;
            if (from2Input < 0) {
                from2Input = 0;
                fromBuffered = bytes2Crypt;
            }

            if (bufferedLen != 0) {
                System.arraycopy(buffer, 0, inBuff, 0, fromBuffered);
            }

            if (from2Input > 0) {
                System.arraycopy(input, inputOffset, inBuff, fromBuffered,
                        from2Input);
            }

            try {

                // cryptMode 2 sends the run to the hardware helper with hdwrToken and modeId; any
                // other value uses the mode object.
                if (cryptMode == 2) {
                    if (decrypting) {
                        hdwrUtils
                                .decryptData(
                                        inBuff,
                                        0,
                                        bytes2Crypt,
                                        output,
                                        outputOffset,
                                        hdwrToken,
                                        DESedeCipher.strings[4],
                                        modeId);
                    } else {
                        hdwrUtils
                                .encryptData(
                                        inBuff,
                                        0,
                                        bytes2Crypt,
                                        output,
                                        outputOffset,
                                        hdwrToken,
                                        DESedeCipher.strings[4],
                                        modeId);
                    }
                } else {
                    if (decrypting) {
                        cipherImpl.decrypt(inBuff, 0, bytes2Crypt, output,
                                outputOffset);
                    } else {
                        cipherImpl.encrypt(inBuff, 0, bytes2Crypt, output,
                                outputOffset);
                    }
                }

            } catch (IllegalBlockSizeException e) {
                // should never happen
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[5], e);
                }
            }

            // For blockSizes under 8, padRemaining tracks the distance to the next 8-byte
            // boundary. Starting at 8, 3 bytes leave 5; 10 more give 8 - ((10 - 5) % 8) = 3;
            // landing exactly on a boundary gives 8.
            if (blockSize != 8) {
                if (bytes2Crypt < padRemaining) {
                    padRemaining -= bytes2Crypt;
                } else {
                    padRemaining = (8 - ((bytes2Crypt - padRemaining) % 8));
                }
            }

            // Input and output move past what was consumed, and leftover buffered bytes shift to
            // index 0. In the 12-plus-4 example, bufferedLen drops to 4, those bytes move to the
            // front, and the 4 new input bytes are appended, giving 8.
            inputLen -= from2Input;
            inputOffset += from2Input;
            outputOffset += bytes2Crypt;
            bufferedLen -= fromBuffered;
            if (bufferedLen > 0) {
                System.arraycopy(buffer, fromBuffered, buffer, 0, bufferedLen);
            }
        }

        // Everything not crypted is appended to buffer; the way bytes2Crypt is chosen keeps the
        // total within 16.
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, buffer, bufferedLen, inputLen);
        }
        bufferedLen += inputLen;
        if (debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[5], bytes2Crypt < 0 ? 0 : bytes2Crypt);
        }
        // Returns the bytes written to output, always a whole number of blockSize units.
        return bytes2Crypt < 0 ? 0 : bytes2Crypt;
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
     */
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] output = null;

        if (debugLog != null) {
            Object[] args = {input, new Integer(inputOffset),
                    new Integer(inputLen) };
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[45], args);
        }

        try {
            // The output is sized by engineGetOutputSize and then trimmed to the count written; a
            // zero count yields an empty array.
            int outlen = engineGetOutputSize(inputLen);
            byte[] outBuff = new byte[outlen];
            int len = engineDoFinal(input, inputOffset, inputLen, outBuff, 0);

            if (len < outBuff.length) {
                output = new byte[len];
                if (len != 0) {
                    System.arraycopy(outBuff, 0, output, 0, len);
                }
            } else {
                output = outBuff;
            }
        } catch (ShortBufferException e) {
            // never thrown
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[45], e);
            }
        }

        if (debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[45], output);
        }
        return output;
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
     */
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset)
            throws IllegalBlockSizeException, ShortBufferException,
            BadPaddingException {
        if (debugLog != null) {
            Object[] args = { input, new Integer(inputOffset),
                    new Integer(inputLen), output, new Integer(outputOffset) };
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[45], args);
        }

        // totalLen is buffered plus new bytes; maxOutLen starts equal to it and grows by padLen
        // only when encrypting with padding.
        int totalLen = bufferedLen + inputLen;
        int maxOutLen = totalLen;
        int padLen = 0;

        // For blockSizes under 8, padRemaining advances over the final data and becomes padLen
        // whether or not padding is set. With nothing crypted before, 13 final bytes give 8 - ((13
        // - 8) % 8) = 3, padding 13 up to 16. For eight-byte blocks padLen comes from the padding
        // object, or stays 0 without padding.
        if (blockSize != 8) {
            if (totalLen < padRemaining) {
                padRemaining -= totalLen;
            } else {
                padRemaining = (8 - ((totalLen - padRemaining) % 8));
            }
            padLen = padRemaining;
        } else if (padding != null) {
            padLen = padding.padLength(totalLen);
        }

        if (debugLog != null) {
            debugLog.text(16384L, debugClassName, strings[45],
                    DESedeCipher.strings[69] + padRemaining + " " + padLen + " "
                            + decrypting);
        }

        // Decrypting with padding needs the total to end on an 8-byte boundary. For blockSizes
        // under 8, 21 bytes leave padRemaining 3 and fail, while 24 leave 8 and pass. With
        // eight-byte blocks padRemaining stays 8, so this test never fires and the length check in
        // cryptBlocks applies instead.
        if (padRemaining > 0 && padRemaining != 8 && padding != null
                && decrypting) {
            IllegalBlockSizeException e = new IllegalBlockSizeException(
                    DESedeCipher.strings[67]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[45], DESedeCipher.strings[67]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[45],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[45]);
            }
            throw e;
        }

        if (!decrypting && padding != null) {
            maxOutLen += padLen;
        }

        // When decrypting with padding, the room check is put off until the unpadded length is
        // known.
        if (output == null
                || (output.length - outputOffset < maxOutLen && !(decrypting && padding != null))) {
            ShortBufferException e = new ShortBufferException(
                    DESedeCipher.strings[70] + (output.length - outputOffset)
                            + DESedeCipher.strings[66] + maxOutLen
                            + DESedeCipher.strings[68]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[45], DESedeCipher.strings[70]
                                + (output.length - outputOffset)
                                + DESedeCipher.strings[66] + maxOutLen
                                + DESedeCipher.strings[68]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName, DESedeCipher.strings[45],
                        e);
                DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[45]);
            }
            throw e;
        }

        // Same deferred choice as in engineUpdate; this call's inputLen, not totalLen, is compared
        // with the threshold.
        if (cryptMode == 0 && modeId == MODE_CFB) {
            //public format can NOT be used in hardware
            if (CryptoCapabilities
                    .getIsDESCryptoAssistPresent() == true
                    && false == publicFormat
                    && assistThreshold <= inputLen)
            {
                cryptMode = 2;
            }
        }

        // An operation done in one engineDoFinal call decides hardware or software here, under the
        // same rules as engineUpdate.
        if (cryptMode == 0) {
            if (((modeId != MODE_OFB && (modeId != MODE_CBC || !CryptoCapabilities
                    .getIs3DESCryptoAssistPresent()))
                    || assistThreshold > inputLen)
                    && !rawFormat && !publicFormat) {
                cryptMode = 1;
                hdwrToken = null;
                hdwrUtils = null;
            } else {
                cryptMode = 2;
            }
        }
        byte[] pbuff = null;
        int padOffset = 0;
        int actualLen = 0;

        // Encrypting with padding joins buffered and new bytes in a maxOutLen array, lets
        // padWithLen fill the tail from totalLen on, and crypts the whole array straight into
        // output. With eight-byte blocks and totalLen 13, if padLength returns 3 the array is 16
        // bytes.
        if (padding != null && !decrypting) {
            byte[] inbuff = new byte[maxOutLen];
            if (bufferedLen != 0) {
                System.arraycopy(buffer, 0, inbuff, 0, bufferedLen);
            }
            if (inputLen != 0) {
                System.arraycopy(input, inputOffset, inbuff, bufferedLen,
                        inputLen);
            }
            padding.padWithLen(inbuff, totalLen, padLen);
            actualLen = cryptBlocks(inbuff, 0, output, outputOffset, maxOutLen);
        } else {
            // Otherwise output is written directly, except when decrypting with padding: that goes
            // through a totalLen scratch array, so the padding is checked before any plaintext
            // reaches output.
            pbuff = output;
            padOffset = outputOffset;
            if (padding != null) { // decrypting
                pbuff = new byte[totalLen]; // Finish decrypt first
                padOffset = 0;
            }
            // With nothing buffered, the input is crypted without an intermediate copy.
            if (bufferedLen == 0) {
                actualLen = cryptBlocks(input, inputOffset, pbuff, padOffset,
                        inputLen);
            } else {
                byte[] inbuff = new byte[totalLen];
                System.arraycopy(buffer, 0, inbuff, 0, bufferedLen);
                if (inputLen != 0) {
                    System.arraycopy(input, inputOffset, inbuff, bufferedLen,
                            inputLen);
                }
                actualLen = cryptBlocks(inbuff, 0, pbuff, padOffset,
                        totalLen);
            }
        }

        if (decrypting && padding != null) {
            int l;
            // unpad returns the data length without padding, or a negative value for bad padding,
            // which becomes BadPaddingException. Only then is the room in output checked against
            // that length and the bytes copied.
            if ((l = padding.unpad(pbuff, 0, actualLen)) < 0) {
                BadPaddingException e = new BadPaddingException(
                        DESedeCipher.strings[65]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[45], DESedeCipher.strings[65]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[45], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[45]);
                }
                throw e;
            }
            actualLen = l;
            if (output.length - outputOffset < actualLen) {
                ShortBufferException e = new ShortBufferException(
                        DESedeCipher.strings[70]
                                + (output.length - outputOffset)
                                + DESedeCipher.strings[66] + maxOutLen
                                + DESedeCipher.strings[68]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[45], DESedeCipher.strings[70]
                                    + (output.length - outputOffset)
                                    + DESedeCipher.strings[66] + maxOutLen
                                    + DESedeCipher.strings[68]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[45], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[45]);
                }
                throw e;
            }
            for (int i = 0; i < actualLen; i++) {
                output[outputOffset + i] = pbuff[i];
            }
        }

        // This point is reached only on success. The instance is left ready for another operation
        // with the same key: the buffer is empty, padRemaining is 8, and non-CBC mode objects are
        // reset through FeedbackCipher.
        bufferedLen = 0;
        padRemaining = 8;

        if (modeId != MODE_CBC) {
            ((com.ibm.crypto.hdwrCCA.provider.FeedbackCipher) cipherImpl)
                    .reset();
        }

        if (debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[45], actualLen);
        }


        if (hdwrUtils != null) {
            // end the hardware update session
            hdwrUtils.isInitial = true;
        }

        // Returns the bytes written: the padded length when encrypting with padding, the unpadded
        // length when decrypting with padding.
        return actualLen;
    }

    /**
     * Crypts one contiguous run through the path cryptMode selects and returns inputLen as the
     * count written. Callers must have settled cryptMode and sized output beforehand;
     * engineDoFinal does both.
     */
    private int cryptBlocks(byte[] input, int inputOffset, byte[] output,
            int outputOffset, int inputLen)
            throws IllegalBlockSizeException {
        if (debugLog != null) {
            Object[] args = { input, new Integer(inputOffset), output,
                    new Integer(outputOffset), new Integer(inputLen) };
            DESedeCipher.debugLog.entry(8192L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[1], args);
        }

        // Null or empty input writes nothing and returns 0, which lets engineDoFinal finish an
        // operation with no data left.
        if (input == null || inputLen == 0) {
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(8192L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[1], 0);
            }
            return 0;
        }

        // For modes other than stream ciphers, inputLen must be a
        // multiple of the cipher's basic block size.
        if (modeId != MODE_OFB8 && modeId != MODE_CFB
                && inputLen % blockSize != 0) {
            // The error text differs with padding: with padding set, a bad length means the data
            // handed to the final call was wrong, while without padding the caller's total simply
            // did not fill whole blocks.
            if (padding != null) {
                IllegalBlockSizeException e = new IllegalBlockSizeException(
                        DESedeCipher.strings[3] + blockSize
                                + DESedeCipher.strings[0]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[1], DESedeCipher.strings[3]
                                    + blockSize + DESedeCipher.strings[0]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[1], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[1]);
                }
                throw e;
            } else {
                IllegalBlockSizeException e = new IllegalBlockSizeException(
                        DESedeCipher.strings[2] + blockSize
                                + DESedeCipher.strings[0]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[1], DESedeCipher.strings[2]
                                    + blockSize + DESedeCipher.strings[0]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[1], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[1]);
                }
                throw e;
            }
        }

        // cryptMode 2 uses the hardware helper with hdwrToken and modeId; cryptMode 1 uses the
        // mode object in the current direction.
        if (cryptMode == 2) {
            if (decrypting) {
                hdwrUtils.decryptData(input, inputOffset, inputLen,
                        output, outputOffset, hdwrToken,
                        DESedeCipher.strings[4], modeId);
            } else {
                hdwrUtils.encryptData(input, inputOffset, inputLen,
                        output, outputOffset, hdwrToken,
                        DESedeCipher.strings[4], modeId);
            }
        } else {
            if (decrypting) {
                cipherImpl.decrypt(input, inputOffset, inputLen,
                        output, outputOffset);
            } else {
                cipherImpl.encrypt(input, inputOffset, inputLen,
                        output, outputOffset);
            }
        }

        if (debugLog != null) {
            DESedeCipher.debugLog.exit(8192L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[1], inputLen);
        }
        return inputLen;
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineGetParameters()
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (debugLog != null) {
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[72]);
        }

        // MODE_CBC has no parameters. Other modes wrap their current IV, and a null IV also yields
        // null.
        if (modeId == MODE_CBC) {
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], null);
            }
            return null;
        }

        byte[] ivb = this.engineGetIV();

        if (ivb == null) {
            return null;
        }

        IvParameterSpec ivp = new IvParameterSpec(ivb);

        AlgorithmParameters algParams = null;
        // The AlgorithmParameters come from the provider named in strings[73] when that provider
        // is registered, otherwise from strings[75]. Lookup failures become RuntimeException,
        // since engineGetParameters may not throw checked exceptions.
        String providerName = DESedeCipher.strings[73];

        if (Security.getProvider(providerName) == null) {
            providerName = DESedeCipher.strings[75];
        }

        try {
            algParams = AlgorithmParameters.getInstance(
                    DESedeCipher.strings[24], providerName);
        } catch (NoSuchAlgorithmException e) {
            RuntimeException e1 = new RuntimeException(providerName
                    + DESedeCipher.strings[74]);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], providerName
                                + DESedeCipher.strings[74]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], e);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], e1);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72]);
            }
            throw e1;
        } catch (NoSuchProviderException e) {
            RuntimeException e1 = new RuntimeException(providerName
                    + DESedeCipher.strings[74]);

            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], providerName
                                + DESedeCipher.strings[74]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], e);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], e1);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72]);
            }
            throw e1;
        }

        try {
            // A failure to load the IvParameterSpec is likewise rethrown as RuntimeException.
            algParams.init(ivp);
        } catch (InvalidParameterSpecException ex) {
            RuntimeException e1 = new RuntimeException(
                    DESedeCipher.strings[76]);

            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.text(16384L, DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], DESedeCipher.strings[76]);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], ex);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72], e1);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[72]);
            }
            throw e1;
        }

        if (DESedeCipher.debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[72], algParams);
        }
        return algParams;
    }

    /**
     * Returns the key size of this cipher in bits.
     *
     * For one key format the size is taken from the encoded key, otherwise
     * the maximum allowed key length is used; the default is 192.
     *
     * @return the key size of this cipher in bits.
     */
    @Override
    protected int engineGetKeySize(Key key) {
        // 192 is what remains when the policy lookup below throws NoSuchAlgorithmException.
        int keySize = 192;
        if (debugLog != null)
            DESedeCipher.debugLog.entry(16384L,
                    DESedeCipher.debugClassName,
                    DESedeCipher.strings[25], key);
        // For the strings[23] format the size is eight bits per encoded byte, so 24 bytes give
        // 192. This test uses exact equals, unlike the case-insensitive format tests in
        // engineInit.
        if (key != null && key.getFormat().equals(DESedeCipher.strings[23])) {
            byte keyValue[] = key.getEncoded();
            keySize = keyValue.length * 8;
        } else
        {
            try {
                // Under an unlimited crypto policy getMaxAllowedKeyLength returns
                // Integer.MAX_VALUE, so for other formats the result reflects policy rather than
                // the key.
                keySize = javax.crypto.Cipher
                        .getMaxAllowedKeyLength(DESedeCipher.strings[24]);
            } catch (NoSuchAlgorithmException nse) {
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[25], nse);
                }
            }
        }
        if (debugLog != null) {
            DESedeCipher.debugLog.exit(16384L,
                    DESedeCipher.debugClassName,
                    DESedeCipher.strings[25],
                    new Integer(keySize));
        }

        return keySize;
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
     */
    @Override
    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;

        if (debugLog != null) {
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[27], key);
        }

        try {
            // The key's encoded form is encrypted through engineDoFinal with the current mode,
            // padding and direction, and a null or empty encoding is refused. Cipher.WRAP_MODE
            // counts as encrypting, because engineInit treats only opmodes 2 and 4 as decrypting.
            byte[] encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0) {
                InvalidKeyException e = new InvalidKeyException(
                        DESedeCipher.strings[77]);
                if (DESedeCipher.debugLog != null) {
                    DESedeCipher.debugLog.text(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[27], DESedeCipher.strings[77]);
                    DESedeCipher.debugLog.exception(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[27], e);
                    DESedeCipher.debugLog.exit(16384L,
                            DESedeCipher.debugClassName,
                            DESedeCipher.strings[27]);
                }
                throw e;
            }

            // engineDoFinal also resets the buffer and feedback state, so each wrap starts clean.
            // A caught BadPaddingException leaves result null.
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {
            // never thrown
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[27], e);
            }
        }
        if (debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[27], result);
        }
        return result;
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType
        // can be one of 
        // Cipher.SECRET_KEY, Cipher.PRIVATE_KEY, Cipher.PUBLIC_KEY
        )
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (debugLog != null) {
            Object[] args = { wrappedKey, wrappedKeyAlgorithm,
                    new Integer(wrappedKeyType) };
            DESedeCipher.debugLog.entry(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[28], args);
        }

        byte[] encodedKey = null;
        Key result = null;

        try {
            // Decrypts the whole wrapped key in one final call; padding and length errors come
            // back as InvalidKeyException carrying the original exception.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            InvalidKeyException e1 = new InvalidKeyException(e);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[28], e);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[27], e1);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[27]);
            }
            throw e1;
        } catch (IllegalBlockSizeException e) {
            InvalidKeyException e1 = new InvalidKeyException(e);
            if (DESedeCipher.debugLog != null) {
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[28], e);
                DESedeCipher.debugLog.exception(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[27], e1);
                DESedeCipher.debugLog.exit(16384L,
                        DESedeCipher.debugClassName,
                        DESedeCipher.strings[27]);
            }
            throw e1;
        }

        // The plaintext goes to the ConstructKeys method matching wrappedKeyType; any other type
        // value returns null.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            result = ConstructKeys.toPublicKey(encodedKey,
                    wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            result = ConstructKeys.toPrivateKey(encodedKey,
                    wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            result = ConstructKeys.toSecretKey(encodedKey,
                    wrappedKeyAlgorithm);
            break;
        }
        if (debugLog != null) {
            DESedeCipher.debugLog.exit(16384L, DESedeCipher.debugClassName,
                    DESedeCipher.strings[28], result);
        }
        return result;
    }

    // First decoding step of the string table: a single character is XORed
    // with 5; an empty input is returned as it is.
    private static char[] xorChars(String input) {
        char[] internalArray = input.toCharArray();
        if (internalArray.length == 0) {
            return internalArray;
        }
        int length;
        // Arrays of two or more characters come back unchanged, so only one-character input is
        // altered; the loop body runs once, because length is nonzero at this point.
        do {
            length = internalArray.length;
            if (length >= 2) {
                return internalArray;
            }
        } while (length == 0);
        internalArray[0] ^= 5;
        return internalArray;
    }

    // Second decoding step of the string table: each character is XORed
    // with a key chosen by its position.
    private static String unscramble(char[] input) {
        // An empty array yields an interned empty string without entering the loop.
        int length = input.length;
        if (length == 0) {
            return new String(input).intern();
        }
        int index = 0;
        do {
            char element = input[index];
            int key;
            // Keys repeat every five positions as 18, 20, 3, 26, 5, so position 7 uses the key for
            // position 2, which is 3.
            switch (index % 5) {
            case 0:
                key = 18;
                break;
            case 1:
                key = 20;
                break;
            case 2:
                key = 3;
                break;
            case 3:
                key = 26;
                break;
            default:
                key = 5;
                break;
            }
            input[index] = (char) (element ^ key);
            index++;
        } while (index < length);
        // Interning makes equal decoded entries share one String instance.
        return new String(input).intern();
    }

   static {
      // Builds the 78-entry table through both decode steps during class initialisation, before
      // any constructor or method can index it; the highest index used anywhere is 77.
      String[] s = new String[78];
      s[0] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[1] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[2] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[3] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[4] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[5] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[6] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[7] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[8] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[9] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[10] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[11] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[12] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[13] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[14] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[15] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[16] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[17] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[18] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[19] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[20] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[21] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[22] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[23] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[24] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[25] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[26] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[27] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[28] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[29] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[30] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[31] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[32] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[33] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[34] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[35] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[36] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[37] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[38] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[39] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[40] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[41] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[42] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[43] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[44] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[45] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[46] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[47] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[48] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[49] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[50] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[51] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[52] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[53] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[54] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[55] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[56] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[57] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[58] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[59] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[60] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[61] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[62] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[63] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[64] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[65] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[66] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[67] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[68] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[69] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[70] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[71] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[72] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[73] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[74] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[75] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[76] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      s[77] = DESedeCipher.unscramble(DESedeCipher.xorChars(""));
      strings = s;
      // debugLog and debugClassName are set after the table, so nothing is logged while it is
      // being built. Logging throughout checks debugLog for null before use, so the cipher also
      // works without a logger.
      DESedeCipher.debugLog = Debug.getInstance(
              DESedeCipher.unscramble(DESedeCipher.xorChars("")));
      DESedeCipher.debugClassName = DESedeCipher.unscramble(
              DESedeCipher.xorChars(""));
   }
}
