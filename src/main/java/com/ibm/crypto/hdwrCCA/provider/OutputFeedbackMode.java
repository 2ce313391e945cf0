/*
 * Implements output feedback (OFB) mode on top of another SymmetricCipher: the underlying cipher
 * repeatedly encrypts a shift register, and each unit of output is the data XORed with the leading
 * bytes of that encryption, so encrypting and decrypting do the same work. Callers construct the
 * mode, call setCipher to fix the block size and allocate the register and keystream buffers, then
 * call an init method to key the cipher and load the IV before processing data. The register is
 * shared state that every encrypt, decrypt and reset call advances or restores. A static block
 * prepares the feedback name, a table of strings and the debug tracing handles.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class OutputFeedbackMode extends SymmetricCipher implements FeedbackCipher {
    /**
     * Block cipher that produces the keystream; only its encrypt direction is used, even when
     * decrypting.
     */
    private SymmetricCipher cipher;
    /**
     * IV last loaded by init, kept so reset can restart the keystream from it.
     */
    private byte[] iv;

    /**
     * Feedback register of blockSize bytes; each encryption of it yields the next keystream block.
     */
    private byte[] shiftRegister;
    /**
     * Scratch buffer that receives each encryption of the register; only its first unitBytes
     * bytes, or fewer for a tail, are combined with data.
     */
    private byte[] keystream;

    /**
     * Underlying cipher's block length in bytes, -1 until setCipher succeeds.
     */
    private int blockSize;
    /**
     * Bytes processed per feedback step, 8 by default and clamped by setCipher to at most
     * blockSize.
     */
    private int unitBytes;

    private static final String feedback;
    /**
     * Null unless the static block obtained a tracing instance; every method checks it before
     * tracing.
     */
    private static Debug debug;
    private static String debugClass;
    /**
     * Filled by the static block; its entries serve as tracing method names, as exception messages
     * and as the secure-random algorithm name.
     */
    private static final String[] strings;

    static {
        // Thirteen slots, filled in order with the second through fourteenth results of the loop
        // below.
        String[] decoded = new String[13];
        String feedbackName = null;
        int i = 0;
        String properties = "";
        char actualchars[];
        // State counter: -1 selects the feedback name, 0 through 12 select array slots, 13 the
        // debug lookup and 14 the tracing class name, after which the loop exits.
        int j = -1;
        String s;
        decode:
        do {
            // Each pass works on a fresh character array taken from the current source text.
            actualchars = properties.toCharArray();
            // strings shorter than two characters also get their first character flipped
            while (actualchars.length <= 1) {
                if (actualchars.length == 0) {
                    break;
                }
                if (actualchars.length != 0) {
                    actualchars[0] ^= 0x1f;
                    break;
                }
            }

            int a;
            // Every character is XORed with a key that repeats every five positions, so position 5
            // reuses the key of position 0.
            for (int k = 0; k < actualchars.length; k++) {
                switch (k % 5) {
                    case 0:
                        a = 2;
                        break;
                    case 1:
                        a = 68;
                        break;
                    case 2:
                        a = 74;
                        break;
                    case 3:
                        a = 13;
                        break;
                    default:
                        a = 31;
                        break;
                }
                actualchars[k] ^= a;
            }

            s = new String(actualchars);
            // Interning makes equal results share one String instance.
            s = s.intern();
            switch (j) {
                case -1:
                    feedbackName = s;
                    properties = "";
                    j = 0;
                    break;

                // Final state: records the tracing class name and leaves the labeled loop, its
                // only exit.
                case 14:
                    debugClass = s;
                    break decode;

                // This result is the name passed to Debug.getInstance to obtain the tracing
                // handle.
                case 13:
                    debug = Debug.getInstance(s);
                    properties = "";
                    j = 14;
                    break;

                // Last array slot; the next pass goes to the debug lookup instead of the array.
                case 12:
                    decoded[i] = s;
                    properties = "";
                    j = 13;
                    break;

                case 11:
                    decoded[i] = s;
                    i = 12;
                    properties = "";
                    j = 12;
                    break;

                case 10:
                    decoded[i] = s;
                    i = 11;
                    properties = "";
                    j = 11;
                    break;

                case 9:
                    decoded[i] = s;
                    i = 10;
                    properties = "";
                    j = 10;
                    break;

                case 8:
                    decoded[i] = s;
                    i = 9;
                    properties = "";
                    j = 9;
                    break;

                case 7:
                    decoded[i] = s;
                    i = 8;
                    properties = "";
                    j = 8;
                    break;

                case 6:
                    decoded[i] = s;
                    i = 7;
                    properties = "";
                    j = 7;
                    break;

                case 5:
                    decoded[i] = s;
                    i = 6;
                    properties = "";
                    j = 6;
                    break;

                case 4:
                    decoded[i] = s;
                    i = 5;
                    properties = "";
                    j = 5;
                    break;

                case 3:
                    decoded[i] = s;
                    i = 4;
                    properties = "";
                    j = 4;
                    break;

                case 2:
                    decoded[i] = s;
                    i = 3;
                    properties = "";
                    j = 3;
                    break;

                case 1:
                    decoded[i] = s;
                    i = 2;
                    properties = "";
                    j = 2;
                    break;

                // Reached with j at 0, right after the feedback name: stores slot 0 and starts the
                // slot index at 1.
                default:
                    decoded[i] = s;
                    i = 1;
                    properties = "";
                    j = 1;
                    break;
            }
        } while (true);
        // The final static fields are assigned once, after the loop completes.
        feedback = feedbackName;
        strings = decoded;
    }

    /**
     * Creates a mode with 8-byte units; blockSize stays -1 until setCipher supplies a cipher.
     */
    public OutputFeedbackMode() {
        cipher = null;
        iv = null;
        shiftRegister = null;
        keystream = null;
        blockSize = -1;
        unitBytes = 8;
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[0]);
            debug.exit(0x4000L, debugClass, strings[0]);
        }
    }

    /**
     * Creates a mode whose unit is bytesPerUnit bytes; setCipher later lowers it to the block size
     * if larger, e.g. 16 becomes 8 for an 8-byte block.
     */
    public OutputFeedbackMode(int bytesPerUnit) {
        cipher = null;
        iv = null;
        shiftRegister = null;
        keystream = null;
        blockSize = -1;
        unitBytes = 8;
        if (debug != null) {
            Integer integer = new Integer(bytesPerUnit);
            debug.entry(0x4000L, debugClass, strings[0], integer);
        }
        unitBytes = bytesPerUnit;
        if (debug != null) {
            debug.exit(0x4000L, debugClass, strings[0]);
        }
    }

    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[3]);
            debug.exit(0x4000L, debugClass, strings[3], feedback);
        }
        return feedback;
    }

    /**
     * Must run before either init, because it allocates the register and keystream buffers that
     * init fills.
     */
    void setCipher(SymmetricCipher underlying) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[11], underlying);
        }
        // The assignment inside the condition stores the block size even when it is zero or
        // negative and the call then fails; a null cipher short-circuits before any call on it.
        if (underlying == null || (blockSize = underlying.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(0x4000L, debugClass, strings[11], strings[12]);
            }
            throw new NoSuchAlgorithmException(strings[12]);
        } else {
            cipher = underlying;
            keystream = new byte[blockSize];
            shiftRegister = new byte[blockSize];
            // A unit cannot exceed one block, since each step draws its unit from a single
            // keystream block.
            if (unitBytes > blockSize) {
                unitBytes = blockSize;
            }
            if (debug != null) {
                debug.exit(0x4000L, debugClass, strings[11]);
            }
            return;
        }
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[5]);
            debug.exit(0x4000L, debugClass, strings[5], iv);
        }
        return iv;
    }

    @Override
    public int getBlockSize() {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[10]);
            debug.exit(0x4000L, debugClass, strings[5], blockSize);
        }
        return blockSize;
    }

    /**
     * Reports the unit in bits, e.g. 1-byte units give 8 and 8-byte units give 64.
     */
    public int getStreamUnitSize() {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[5]);
            debug.exit(0x4000L, debugClass, strings[5], new Integer(unitBytes * 8));
        }
        return unitBytes * 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[2], key);
        }
        cipher.init(key);
        java.security.SecureRandom random = null;
        try {
            // Prefers the algorithm named by strings[1] and falls back to the default SecureRandom
            // if the provider lacks it.
            random = java.security.SecureRandom.getInstance(strings[1]);
        } catch (NoSuchAlgorithmException e) {
            if (debug != null) {
                debug.exception(0x4000L, debugClass, strings[2], e);
            }
            random = new java.security.SecureRandom();
        }
        byte randomBytes[] = new byte[blockSize];
        random.nextBytes(randomBytes);
        // iv keeps the same array that seeds the register, so reset reloads exactly these bytes.
        iv = randomBytes;
        System.arraycopy(randomBytes, 0, shiftRegister, 0, blockSize);
        if (debug != null) {
            debug.exit(0x4000L, debugClass, strings[2]);
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[2], key, spec);
        }
        cipher.init(key);
        // instanceof is false for null, so this test rejects null and non-IV specs alike.
        if (spec == null || !(spec instanceof IvParameterSpec)) {
            if (debug != null) {
                debug.text(0x4000L, debugClass, strings[2], strings[6]);
            }
            throw new InvalidAlgorithmParameterException(strings[6]);
        }
        iv = ((IvParameterSpec) spec).getIV();
        // Only an 8-byte IV is accepted here.
        if (iv == null || iv.length != 8) {
            if (debug != null) {
                debug.text(0x4000L, debugClass, strings[2], strings[7]);
            }
            throw new InvalidAlgorithmParameterException(strings[7]);
        }
        // Copies as many bytes as the register holds, which is blockSize.
        System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);
        if (debug != null) {
            debug.exit(0x4000L, debugClass, strings[2]);
        }
    }

    @Override
    public void reset() {
        if (debug != null) {
            debug.entry(0x4000L, debugClass, strings[8]);
        }
        System.arraycopy(iv, 0, shiftRegister, 0, shiftRegister.length);
        if (debug != null) {
            debug.exit(0x4000L, debugClass, strings[8]);
        }
    }

    @Override
    void encrypt(byte input[], int inputOffset, int length, byte output[], int outputOffset) throws IllegalBlockSizeException {
        // Register bytes kept from the previous state on each step; zero means a unit is a whole
        // block, so the shifting path is not needed.
        int retained = blockSize - unitBytes;
        int end = inputOffset + length;
        int units = length / unitBytes;
        int remainder = length % unitBytes;
        if (debug != null) {
            Object args[] = {
                input, new Integer(inputOffset), new Integer(length), output, new Integer(outputOffset)
            };
            debug.entry(0x4000L, debugClass, strings[9], args);
        }
        // With 1-byte units on an 8-byte block, retained is 7: each step keeps seven old register
        // bytes and appends one keystream byte.
        if (retained != 0) {
            while (units > 0) {
                // Data never enters the register, so the keystream depends only on the key and IV,
                // not on the message.
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < unitBytes; n++) {
                    output[n + outputOffset] = (byte) (keystream[n] ^ input[n + inputOffset]);
                }

                // shift the register left by one unit and append the new keystream unit
                System.arraycopy(shiftRegister, unitBytes, shiftRegister, 0, retained);
                System.arraycopy(keystream, 0, shiftRegister, retained, unitBytes);
                inputOffset += unitBytes;
                outputOffset += unitBytes;
                units--;
            }
            // The tail uses only remainder keystream bytes, yet the register still advances by a
            // full unit, so the unused keystream bytes are dropped and a later call starts a new
            // step.
            if (remainder > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < remainder; n++) {
                    output[n + outputOffset] = (byte) (keystream[n] ^ input[n + inputOffset]);
                }

                System.arraycopy(shiftRegister, unitBytes, shiftRegister, 0, retained);
                System.arraycopy(keystream, 0, shiftRegister, retained, unitBytes);
            }
        } else {
            while (units > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < unitBytes; n++) {
                    output[n + outputOffset] = (byte) (keystream[n] ^ input[n + inputOffset]);
                }

                // For whole-block units the new register is simply the keystream block.
                System.arraycopy(keystream, 0, shiftRegister, 0, unitBytes);
                inputOffset += unitBytes;
                outputOffset += unitBytes;
                units--;
            }
            if (remainder > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < remainder; n++) {
                    output[n + outputOffset] = (byte) (keystream[n] ^ input[n + inputOffset]);
                }

                System.arraycopy(keystream, 0, shiftRegister, 0, unitBytes);
            }
        }
        if (debug != null) {
            debug.exit(0x4000L, debugClass, strings[9]);
        }
    }

    @Override
    void decrypt(byte input[], int inputOffset, int length, byte output[], int outputOffset) throws IllegalBlockSizeException {
        int retained = blockSize - unitBytes;
        int end = inputOffset + length;
        int units = length / unitBytes;
        int remainder = length % unitBytes;
        if (debug != null) {
            Object args[] = {
                input, new Integer(inputOffset), new Integer(length), output, new Integer(outputOffset)
            };
            debug.entry(0x4000L, debugClass, strings[4], args);
        }
        if (retained != 0) {
            while (units > 0) {
                // Encrypting, not decrypting, the register is what lets one routine serve both
                // directions.
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < unitBytes; n++) {
                    output[n + outputOffset] = (byte) (input[n + inputOffset] ^ keystream[n]);
                }

                // shift the register left by one unit and append the new keystream unit
                System.arraycopy(shiftRegister, unitBytes, shiftRegister, 0, retained);
                System.arraycopy(keystream, 0, shiftRegister, retained, unitBytes);
                outputOffset += unitBytes;
                inputOffset += unitBytes;
                units--;
            }
            if (remainder > 0) {
                // As in encrypt, the tail moves the register by a whole unit even though fewer
                // bytes are produced.
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < remainder; n++) {
                    output[n + outputOffset] = (byte) (input[n + inputOffset] ^ keystream[n]);
                }

                System.arraycopy(shiftRegister, unitBytes, shiftRegister, 0, retained);
                System.arraycopy(keystream, 0, shiftRegister, retained, unitBytes);
            }
        } else {
            while (units > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < unitBytes; n++) {
                    output[n + outputOffset] = (byte) (input[n + inputOffset] ^ keystream[n]);
                }

                System.arraycopy(keystream, 0, shiftRegister, 0, unitBytes);
                outputOffset += unitBytes;
                inputOffset += unitBytes;
                units--;
            }
            if (remainder > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < remainder; n++) {
                    output[n + outputOffset] = (byte) (input[n + inputOffset] ^ keystream[n]);
                }

                // The tail still replaces the register with a full keystream unit, keeping later
                // calls in step with the encrypting side.
                System.arraycopy(keystream, 0, shiftRegister, 0, unitBytes);
            }
        }
        if (debug != null) {
            debug.exit(0x4000L, debugClass, strings[4]);
        }
    }
}
