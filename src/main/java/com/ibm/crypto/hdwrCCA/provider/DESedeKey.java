/*
 * Holds a secret key made of 8-byte blocks in one of three forms, picked by the keyType string:
 * raw key bytes, a token, or a label, each in its own array field. The constructors check the
 * input and fill exactly one of those fields, leaving the other two null. getEncoded, hashCode and
 * equals then work on a copy of whichever field matches keyType, while getToken and getLabel
 * succeed only for their own form. readObject restores the one-field layout after deserialization,
 * and finalize zeroes the field that is set. Type names, error messages and trace names all come
 * from the strings table built once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESedeKey implements SecretKey {

    /**
     * A fixed serialVersionUID keeps serialized keys readable across builds of this class, as long
     * as the field layout stays compatible.
     */
    static final long serialVersionUID = -7197786037005065777L;

    /**
     * Compared against strings[5], strings[4] and strings[2] to pick the raw, token or label form;
     * getFormat also returns it, and equals relies on that.
     */
    private String keyType;

    /**
     * Set only in the raw form, and always 24 bytes long there, even when the caller supplied 16.
     */
    private byte[] key;

    /**
     * Set only in the token form, as a private copy of the caller's bytes.
     */
    private byte[] icsfToken;

    /**
     * Set only in the label form, as a private copy of the caller's bytes.
     */
    private byte[] ckdsLabel;

    /**
     * Every trace call in the class checks debug for null first, so tracing is skipped when no
     * Debug instance was obtained.
     */
    private static Debug debug;

    private static String className;

    /**
     * Methods look up entries by fixed index, so reordering this table changes every message, type
     * check and trace name that uses it.
     */
    private static final String[] strings;

    static {
        // The string table is kept masked in the class file and unmasked on load
        strings = new String[] {
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask("")),
                decode(unmask(""))
        };
        debug = Debug.getInstance(decode(unmask("")));
        className = decode(unmask(""));
    }

    /**
     * Delegates to the offset constructor, which never sets keyType, and then sets it to the raw
     * form. The trace entry comes after the delegation because this(...) must be the first
     * statement.
     */
    DESedeKey(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);

        if (debug != null) {
            debug.entry(16384L, className, strings[6]);
        }
        this.keyType = strings[5];
        if (debug != null)
            debug.exit(16384L, className, strings[6]);
    }

    DESedeKey(String keyType, byte[] keyBytes)
            throws InvalidKeyException {

        if (debug != null) {
            debug.entry(16384L, className, strings[6], keyType);
        }

        this.keyType = keyType;

        // Raw form: unlike the offset constructor, this branch needs exactly 16 or 24 bytes. A
        // 20-byte array is rejected here but would be cut to 16 bytes by the offset constructor.
        if (strings[5].equals(this.keyType)) {
            int i = 0;
            if (keyBytes != null)
                i = keyBytes.length;

            if ((keyBytes == null)
                    || ((i != 16) && (i != 24))) {
                if (debug != null) {
                    debug.text(16384L, className, strings[6],
                            strings[10]);
                    debug.exit(16384L, className, strings[6]);
                }
                throw new InvalidKeyException(strings[10]);
            }

            this.icsfToken = null;
            this.ckdsLabel = null;

            // Each 8-byte block goes through DESKeyGenerator.adjustParity on the caller's array
            // before the copy, so the copy takes whatever that call leaves in keyBytes.
            this.key = new byte[24];
            if (i == 24) {
                DESKeyGenerator.adjustParity(keyBytes, 0);
                DESKeyGenerator.adjustParity(keyBytes, 8);
                DESKeyGenerator.adjustParity(keyBytes, 16);
                System.arraycopy(keyBytes, 0, this.key, 0, i);
            } else {
                DESKeyGenerator.adjustParity(keyBytes, 0);
                DESKeyGenerator.adjustParity(keyBytes, 8);
                System.arraycopy(keyBytes, 0, this.key, 0, i);
                // With 16 bytes, bytes 0-7 are copied again into positions 16-23, so blocks A,B
                // become A,B,A and key is always 24 bytes long.
                System.arraycopy(this.key, 0, this.key, 16, 8);
            }
        } else if (strings[4].equals(this.keyType)) {
            // The token must be non-empty. It is cloned so that later changes to the caller's
            // array cannot alter this key.
            if ((null == keyBytes) || (0 == keyBytes.length)) {
                if (debug != null) {
                    debug.text(16384L, className, strings[6],
                            strings[8]);
                    debug.exit(16384L, className, strings[6]);
                }
                throw new InvalidKeyException(strings[8]);
            }
            this.key = null;
            this.icsfToken = ((byte[]) (byte[]) keyBytes.clone());
            this.ckdsLabel = null;
        } else if (strings[2].equals(this.keyType)) {
            if ((null == keyBytes) || (0 == keyBytes.length)) {
                if (debug != null) {
                    debug.text(16384L, className, strings[6],
                            strings[7]);
                    debug.exit(16384L, className, strings[6]);
                }
                throw new InvalidKeyException(strings[7]);
            }
            this.key = null;
            this.icsfToken = null;
            this.ckdsLabel = ((byte[]) (byte[]) keyBytes.clone());
        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[6],
                        strings[9]);
                debug.exit(16384L, className, strings[6]);
            }
            throw new InvalidKeyException(strings[9]);
        }

        if (debug != null)
            debug.exit(16384L, className, strings[6]);
    }

    DESedeKey(byte[] keyBytes, int offset)
            throws InvalidKeyException {

        if (debug != null) {
            debug.entry(16384L, className, strings[6],
                    new Integer(offset));
        }

        int i = 0;
        if (keyBytes != null) {
            // The usable length is capped at 24, or at 16 when fewer than 24 bytes are left. For
            // example, length 30 at offset 4 leaves 26 and takes bytes 4-27, length 20 at offset 0
            // takes bytes 0-15, and 10 remaining bytes stay 10 and are rejected below.
            i = keyBytes.length - offset;
            if (i >= 24) {
                i = 24;
            } else if (i >= 16) {
                i = 16;
            }
        }
        if ((keyBytes == null)
                || ((i != 16) && (i != 24))) {
            if (debug != null) {
                debug.text(16384L, className, strings[6], strings[10]);
                debug.exit(16384L, className, strings[6]);
            }
            throw new InvalidKeyException(strings[10]);
        }

        this.icsfToken = null;
        this.ckdsLabel = null;

        this.key = new byte[24];
        if (i == 24) {
            DESKeyGenerator.adjustParity(keyBytes, offset);
            DESKeyGenerator.adjustParity(keyBytes, offset + 8);
            DESKeyGenerator.adjustParity(keyBytes, offset + 16);
            System.arraycopy(keyBytes, offset, this.key, 0, i);
        } else {
            DESKeyGenerator.adjustParity(keyBytes, offset);
            DESKeyGenerator.adjustParity(keyBytes, offset + 8);
            System.arraycopy(keyBytes, offset, this.key, 0, i);
            System.arraycopy(this.key, 0, this.key, 16, 8);
        }

        if (debug != null)
            debug.exit(16384L, className, strings[6]);
    }

    /**
     * Returns a fresh copy of the field for the current form, so callers may change or wipe it
     * freely. For a keyType outside the three forms, encoded stays null.
     */
    public byte[] getEncoded() {
        byte[] encoded = null;

        if (debug != null) {
            debug.entry(16384L, className, strings[3]);
        }

        if (strings[5].equals(this.keyType)) {
            encoded = (byte[]) (byte[]) this.key.clone();
        } else if (strings[4].equals(this.keyType)) {
            // A failure from getToken or getLabel is swallowed here, so getEncoded reports it only
            // by returning null.
            try {
                encoded = getToken();
            } catch (Exception e) {
                encoded = null;
            }
        } else if (strings[2].equals(this.keyType))
            try {
                encoded = getLabel();
            } catch (Exception e) {
                encoded = null;
            }
        return encoded;
    }

    /**
     * Throws with message strings[11] unless this key is in the token form, and otherwise returns
     * a clone of the token.
     */
    public byte[] getToken() throws InvalidKeyException {
        byte[] token = null;

        if (debug != null) {
            debug.entry(16384L, className, strings[12]);
        }

        if (strings[4].equals(this.keyType)) {
            token = (byte[]) (byte[]) this.icsfToken.clone();
            if (debug != null)
                debug.exit(16384L, className, strings[12],
                        token);
        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[12],
                        strings[11]);
                debug.exit(16384L, className, strings[12]);
            }
            throw new InvalidKeyException(strings[11]);
        }

        return token;
    }

    /**
     * Throws with message strings[18] unless this key is in the label form, and otherwise returns
     * a clone of the label.
     */
    public byte[] getLabel() throws InvalidKeyException {
        byte[] label = null;

        if (debug != null) {
            debug.entry(16384L, className, strings[17]);
        }

        if (strings[2].equals(this.keyType)) {
            label = (byte[]) (byte[]) this.ckdsLabel.clone();
            if (debug != null)
                debug.exit(16384L, className, strings[17],
                        label);
        } else {
            if (debug != null) {
                debug.text(16384L, className, strings[17],
                        strings[18]);
                debug.exit(16384L, className, strings[17]);
            }
            throw new InvalidKeyException(strings[18]);
        }

        return label;
    }

    /**
     * Always returns strings[19], whatever form the key is stored in.
     */
    public String getAlgorithm() {
        if (debug != null) {
            debug.entry(16384L, className, strings[29]);
            debug.exit(16384L, className, strings[29],
                    strings[19]);
        }
        return strings[19];
    }

    public String getFormat() {
        if (debug != null) {
            debug.entry(16384L, className, strings[0]);
            debug.exit(16384L, className, strings[0], this.keyType);
        }
        return this.keyType;
    }

    /**
     * getLabel throws for any form other than the label form, so verifyStatus is reached only with
     * a label copy.
     */
    public void deleteCKDSEntry() throws InvalidKeyException {

        if (debug != null) {
            debug.entry(16384L, className, strings[1]);
        }

        byte[] label = getLabel();
        SymmetricKeyUtils keyUtils = new SymmetricKeyUtils();
        keyUtils.verifyStatus(label);

        if (debug != null)
            debug.exit(16384L, className, strings[1]);
    }

    public int hashCode() {
        int j = 0;

        if (debug != null) {
            debug.entry(16384L, className, strings[16]);
        }

        byte[] encoded = getEncoded();
        // The loop starts at index 1, so byte 0 never affects the hash, and each later byte is
        // weighted by its index. For example, encoded {5,2,3} gives j = 2*1 + 3*2 = 8, which is
        // then XORed with the hash of strings[15].
        for (int i = 1; i < encoded.length; i++) {
            j += encoded[i] * i;
        }
        int k = j ^ strings[15].hashCode();

        if (debug != null) {
            debug.exit(16384L, className, strings[16], k);
        }

        return k;
    }

    public boolean equals(Object obj) {
        if (debug != null) {
            debug.entry(16384L, className, strings[25], obj);
        }

        if (this == obj) {
            if (debug != null) {
                debug.exit(16384L, className, strings[22], true);
            }
            return true;
        }

        if (!(obj instanceof DESedeKey)) {
            if (debug != null) {
                debug.exit(16384L, className, strings[28], false);
            }
            return false;
        }

        // The cast cannot fail, because DESedeKey implements SecretKey and the instanceof check
        // has already passed. Either strings[19] or strings[26] is accepted, ignoring case.
        String algorithm = ((SecretKey) obj).getAlgorithm();
        if ((!algorithm.equalsIgnoreCase(strings[19]))
                && (!algorithm.equalsIgnoreCase(strings[26]))) {
            if (debug != null) {
                debug.exit(16384L, className, strings[23], false);
            }
            return false;
        }

        // Keys in different forms are never equal, even when their bytes happen to match.
        if (!((DESedeKey) obj).getFormat().equals(
                this.keyType)) {
            if (debug != null) {
                debug.exit(16384L, className, strings[20], false);
            }
            return false;
        }

        byte[] thisEncoded = null;
        byte[] otherEncoded = null;
        try {
            thisEncoded = getEncoded();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[27],
                        e);
                debug.exit(16384L, className, strings[27], false);
            }
            return false;
        }

        try {
            otherEncoded = ((DESedeKey) obj).getEncoded();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[24],
                        e);
                debug.exit(16384L, className, strings[24], false);
            }
            return false;
        }

        // Both arrays are fresh copies from getEncoded, so comparing them and then zeroing
        // otherEncoded leaves the other key's own field untouched.
        boolean result = Arrays.equals(thisEncoded, otherEncoded);

        Arrays.fill(otherEncoded, (byte) 0);

        if (debug != null) {
            debug.exit(16384L, className, strings[21], result);
        }

        return result;
    }

    /**
     * After default deserialization, the field for the current form is swapped for a clone, so the
     * key no longer shares an array with the stream's object graph. The other two fields are
     * forced to null. An unknown keyType leaves all fields as they were read.
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        if (debug != null) {
            debug.entry(8192L, className, strings[14],
                    stream);
        }
        stream.defaultReadObject();
        if (strings[5].equals(this.keyType)) {
            this.key = ((byte[]) (byte[]) this.key.clone());
            this.icsfToken = null;
            this.ckdsLabel = null;
        } else if (strings[4].equals(this.keyType)) {
            this.key = null;
            this.icsfToken = ((byte[]) (byte[]) this.icsfToken.clone());
            this.ckdsLabel = null;
        } else if (strings[2].equals(this.keyType)) {
            this.key = null;
            this.icsfToken = null;
            this.ckdsLabel = ((byte[]) (byte[]) this.ckdsLabel.clone());
        }
        if (debug != null)
            debug.exit(8192L, className, strings[14]);
    }

    /**
     * Because of the else-if chain, only the first non-null field in the order key, icsfToken,
     * ckdsLabel is zeroed and dropped. The constructors set only one of them.
     */
    protected void finalize() {
        if (debug != null) {
            debug.entry(16384L, className, strings[13]);
        }

        if (this.key != null) {
            Arrays.fill(this.key, (byte) 0);
            this.key = null;
        } else if (null != this.icsfToken) {
            Arrays.fill(this.icsfToken, (byte) 0);
            this.icsfToken = null;
        } else if (null != this.ckdsLabel) {
            Arrays.fill(this.ckdsLabel, (byte) 0);
            this.ckdsLabel = null;
        }

        if (debug != null)
            debug.exit(16384L, className, strings[13]);
    }

    // First unmasking step: a single-character string has its only character flipped
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        // An empty input is returned unchanged. Only a one-character string is XORed here, and
        // longer strings pass through as they are.
        if (chars.length == 0) {
            return chars;
        }
        if (chars.length < 2) {
            chars[0] ^= 0x4c;
        }
        return chars;
    }

    // Second unmasking step: each character is XORed with a five-value repeating mask
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with the index. For example, i = 7 gives 7 % 5 = 2 and mask 118, and
            // i = 9 falls to the default mask 76.
            switch (i % 5) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 118;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
