package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This is a java.security.Key implementation for use with the AES Algorithm.
 * This class implements the SecretKey interface and provides constructors for
 * creating AESKey objects.  No public static get methods are provided. The 
 * constructors verify that the input key is of valid length. 
 */
public class AESKey implements SecretKey {

    static final long serialVersionUID = -3809229116514182961L;

    // This key format identification string determines the type of key
    // contained within this AESKey implementation.
    private String keyType;

    // The key material.  The keyType determines
    // which of these 3 fields is initialized.
    private byte[] key;
    private byte[] icsfToken;
    private byte[] ckdsLabel;
    
    private boolean canBeStored = true;

    private static Debug debug = null;

    private static String className = null;

    private static final String[] strings;
    static {
	    String[] decoded = new java.lang.String[31];
	    String[] out = decoded;
	    int idx = 0;
	    String temp = "";
	    int op = -1;
	    do {
		    String s = xorToString(xorToChars(temp));
		    switch (op) {
		    case 0 :
			    decoded[idx] = s;
			    out = decoded;
			    idx = 2;
			    temp = "";
			    op = 1;	
			    continue;
		    case 1:
			    out[idx] = s;
			    out = decoded;
			    idx = 3;
			    temp = "";
			    op = 2;
			    continue;
		    case 2:
			    out[idx] = s;
			    out = decoded;
			    idx = 4;
			    temp = "";
			    op = 3;
			    continue;
		    case 3:
			    out[idx] = s;
			    out = decoded;
			    idx = 5;
			    temp = "";
			    op = 4;
			    continue;
		    case 4:
			    out[idx] = s;
			    out = decoded;
			    idx = 6;
			    temp = "";
			    op = 5;
			    continue;
		    case 5:
			    out[idx] = s;
			    out = decoded;
			    idx = 7;
			    temp = "";
			    op = 6;
			    continue;
		    case 6:
			    out[idx] = s;
			    out = decoded;
			    idx = 8;
			    temp = "";
			    op = 7;
			    continue;
		    case 7:
			    out[idx] = s;
			    out = decoded;
			    idx = 9;
			    temp = "";
			    op = 8;
			    continue;
		    case 8:
			    out[idx] = s;
			    out = decoded;
			    idx = 10;
			    temp = "";
			    op = 9;
			    continue;
		    case 9:
			    out[idx] = s;
			    out = decoded;
			    idx = 11;
			    temp = "";
			    op = 10;
			    continue;
		    case 10:
			    out[idx] = s;
			    out = decoded;
			    idx = 12;
			    temp = "";
			    op = 11;
			    continue;
		    case 11:
			    out[idx] = s;
			    out = decoded;
			    idx = 13;
			    temp = "";
			    op = 12;
			    continue;
		    case 12:
			    out[idx] = s;
			    out = decoded;
			    idx = 14;
			    temp = "";
			    op = 13;
			    continue;
		    case 13:
			    out[idx] = s;
			    out = decoded;
			    idx = 15;
			    temp = "";
			    op = 14;
			    continue;
		    case 14:
			    out[idx] = s;
			    out = decoded;
			    idx = 16;
			    temp = "";
			    op = 15;
			    continue;
		    case 15:
			    out[idx] = s;
			    out = decoded;
			    idx = 17;
			    temp = "";
			    op = 16;
			    continue;
		    case 16:
			    out[idx] = s;
			    out = decoded;
			    idx = 18;
			    temp = "";
			    op = 17;
			    continue;
		    case 17:
			    out[idx] = s;
			    out = decoded;
			    idx = 19;
			    temp = "";
			    op = 18;
			    continue;
		    case 18:
			    out[idx] = s;
			    out = decoded;
			    idx = 20;
			    temp = "";
			    op = 19;
			    continue;
		    case 19:
			    out[idx] = s;
			    out = decoded;
			    idx = 21;
			    temp = "";
			    op = 20;
			    continue;
		    case 20:
			    out[idx] = s;
			    out = decoded;
			    idx = 22;
			    temp = "";
			    op = 21;
			    continue;
		    case 21:
			    out[idx] = s;
			    out = decoded;
			    idx = 23;
			    temp = "";
			    op = 22;
			    continue;
		    case 22:
			    out[idx] = s;
			    out = decoded;
			    idx = 24;
			    temp = "";
			    op = 23;
			    continue;
		    case 23:
			    out[idx] = s;
			    out = decoded;
			    idx = 25;
			    temp = "";
			    op = 24;
			    continue;
		    case 24:
			    out[idx] = s;
			    out = decoded;
			    idx = 26;
			    temp = "";
			    op = 25;
			    continue;
		    case 25:
			    out[idx] = s;
			    out = decoded;
			    idx = 27;
			    temp = "";
			    op = 26;
			    continue;
		    case 26:
			    out[idx] = s;
			    out = decoded;
			    idx = 28;
			    temp = "";
			    op = 27;
			    continue;
		    case 27:
			    out[idx] = s;
			    out = decoded;
			    idx = 29;
			    temp = "";
			    op = 28;
			    continue;
		    case 28:
			    out[idx] = s;
			    out = decoded;
			    idx = 30;
			    temp = "";
			    op = 29;
			    continue;
		    case 29:
			    out[idx] = s;
			    strings = decoded;
			    String tmp = "";
			    int oper = -1;    
			    do {
				    String dec = xorToString(xorToChars(tmp));
				    switch (oper) {
				    case 0:
					    className = dec;
					    break;
				    default:
					    debug = Debug.getInstance(dec);
					    tmp = "";
					    oper = 0;
					    continue;
				    }
				    break;   
			    } while (true); 
			    break;
		    default:
			    out[idx] = s;
			    out = decoded;
			    idx = 1;
			    temp = "";
			    op = 0;
			    continue;
		    }
		    break;
	    } while (true) ;
    }

    /**
     * Constructor to create an AESKey from an encoded byte array.  The
     * default key format is used since the identification string
     * is not explicitly given. Key values of length 16, 24 or 32 bytes
     * are accepted and get placed into the key instance variable.
     *
     * @param keyBytes the encoded key material.
     * @exception InvalidKeyException If invalid length detected
     * w/in keyBytes.
     */
    AESKey(byte[] keyBytes) throws InvalidKeyException {
	    this(strings[3], keyBytes);
	    if (debug != null) {
		    debug.entry(16384L, className, strings[6], keyBytes);
	    }
	    if (debug != null) {
		    debug.exit(16384L, className, strings[6]);
	    }
    }

    /**
     * Constructor to create an AESKey from an encoded byte array.
     * This form of the constructor expects that the user will have a
     * key identification string. For the raw key format, key values of
     * length 16, 24 or 32 bytes are accepted and get placed into the key
     * instance variable; the token and label formats take a non-empty
     * token or label.
     *
     * @param keyFormat the
     * type of key being created.
     * @param keyBytes the encoded key material.
     * @exception InvalidKeyException If the format is unknown or
     * keyBytes is invalid for it.
     */
    AESKey(String keyFormat, byte[] keyBytes) throws InvalidKeyException {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[6], keyFormat, keyBytes);
	    }
	    keyType = keyFormat;

	    if (strings[3].equals(keyType)) {
		    int keyLength = 0;
		    if (keyBytes != null) {
			    keyLength = keyBytes.length;
		    }
		    if (keyBytes == null
				    || (keyLength != 16 && keyLength != 24 && keyLength != 32)) {
			    if (debug != null) {
				    debug.text(16384L, className, strings[6], strings[11]);
				    debug.exit(16384L, className, strings[6]);
			    }
			    throw new InvalidKeyException(strings[11]);
		    }
		    key = ((byte[]) keyBytes.clone());
		    icsfToken = null;
		    ckdsLabel = null;
	    } else if (strings[1].equals(keyType)) {
		    if (null == keyBytes || 0 == keyBytes.length) {
			    if (debug != null) {
				    debug.text(16384L, className, strings[6], strings[9]);
				    debug.exit(16384L, className, strings[6]);
			    }
			    throw new InvalidKeyException(strings[9]);
		    }
		    key = null;
		    icsfToken = ((byte[]) keyBytes.clone());
		    ckdsLabel = null;
	    } else if (strings[2].equals(keyType)) {
		    if (null == keyBytes || 0 == keyBytes.length) {
			    if (debug != null) {
				    debug.text(16384L, className, strings[6], strings[8]);
				    debug.exit(16384L, className, strings[6]);
			    }
			    throw new InvalidKeyException(strings[8]);
		    }
		    key = null;
		    icsfToken = null;
		    ckdsLabel = ((byte[]) keyBytes.clone());
	    } else {
		    if (debug != null) {
			    debug.text(16384L, className, strings[6], strings[10]);
			    debug.exit(16384L, className, strings[6]);
		    }
		    throw new InvalidKeyException(strings[10]);
	    }

	    if (debug != null) {
		    debug.exit(16384L, className, strings[6]);
	    }
    }

    /**
     * Returns the key material of this key.  This method returns the raw key
     * material of either an encryption key, or the token or label
     * held by this key.  The format of the returned value is the same
     * as what is expected during the construction of an AESKey
     * object.  Null is returned if there is an error accessing
     * the private members of the object.
     *
     * @return the key material, null is returned if
     * there was an error accessing the key material.
     */
    @Override
    public byte[] getEncoded() {
	    byte[] returnValue = null;
	    if (debug != null) {
		    debug.entry(16384L, className, strings[4]);
	    }

	    if (strings[3].equals(keyType)) {
		    returnValue = (byte[]) key.clone();
	    } else if (strings[1].equals(keyType)) {
		    try {
			    returnValue = getToken();
		    } catch (Exception e) {
			    returnValue = null;
		    }
	    } else if (strings[2].equals(keyType)) {
		    try {
			    returnValue = getLabel();
		    } catch (Exception e) {
			    returnValue = null;
		    }
	    }
	    if (debug != null) {
		    debug.exit(16384L, className, strings[4], returnValue);
	    }

	    return returnValue;
    }

    /**
     * Public method to actually get the ICSF token within the object.
     *
     * @return The ICSF Token associated with the key.
     * @exception InvalidKeyException If the keyType is not
     * the token format.
     */
    public byte[] getToken() throws InvalidKeyException {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[18]);
	    }

	    if (strings[1].equals(keyType)) {
		    if (debug != null) {
			    debug.exit(16384L, className, strings[18],
					    (byte[]) icsfToken.clone());
		    }

		    return (byte[]) icsfToken.clone();
	    } else {
		    if (debug != null) {
			    debug.text(16384L, className, strings[18],
					    strings[19]);
			    debug.exit(16384L, className, strings[18]);
		    }
		    throw new InvalidKeyException(strings[19]);
	    }
    }

    /**
     * Public method to actually get the CKDS key label within the object.
     *
     * @return The CKDS key label associated with the key.
     * @exception InvalidKeyException if the keyType is not
     * the label format.
     */
    public byte[] getLabel() throws InvalidKeyException {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[28]);
	    }

	    if (strings[2].equals(keyType)) {
		    if (debug != null) {
			    debug.exit(16384L, className, strings[28], (byte[]) ckdsLabel.clone());
		    }
		    return (byte[]) ckdsLabel.clone();
	    } else {
		if (debug != null) {
			debug.text(16384L, className, strings[28],	strings[29]);
			debug.exit(16384L, className, strings[28]);
		}
	    	throw new InvalidKeyException(strings[29]);
	    }
    }

    /**
     * Returns the standard algorithm name for the key.
     *
     * @return The algorithm name.
     */
    @Override
    public String getAlgorithm() {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[17]);
		    debug.exit(16384L, className, strings[17], strings[16]);
	    }

	    return strings[16];
    }

    /**
     * Returns the String format name of the key.
     *
     * @return The key format identification string.
     */
    @Override
    public String getFormat() {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[14]);
		    debug.exit(16384L, className, strings[14], keyType);
	    }

	    return keyType;
    }

    /**
     * Sets whether the key may be stored.
     *
     * @param b true if it is safe to store the key.
     */
    protected void setCanBeStored(boolean b) {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[15]);
		    debug.exit(16384L, className, strings[15], b);
	    }

	    canBeStored = b;
    }

    /**
     * Accessor for the canBeStored boolean value
     *
     * @return True if it is safe to store key.
     */
    protected boolean getCanBeStored() {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[0]);
		    debug.exit(16384L, className, strings[0], canBeStored);
	    }

	    return canBeStored;
    }

    /**
     * Request that the physical key entry associated with this object be
     * removed from the CKDS.
     *
     * @exception InvalidKeyException If no label exists.
     */
    public void deleteCKDSEntry() throws InvalidKeyException {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[5]);
	    }

	    byte[] label = getLabel();
	    SymmetricKeyUtils keyHelper = new SymmetricKeyUtils();
	    keyHelper.verifyStatus(label);

	    if (debug != null) {
		    debug.exit(16384L, className, strings[5]);
	    }

    }

    /**
     * Build a hashcode from key material and a fixed string.
     *
     * @return the hashcode for this key.
     */
    @Override
    public int hashCode() {
	    int rc = 0;
	    int temp = 0;

	    if (debug != null) {
		    debug.entry(16384L, className, strings[12]);
	    }

	    byte[] encoded = getEncoded();
	    for (int i = 1; i < encoded.length; i++) {
		    temp = encoded[i] * i;
		    rc += temp;
	    }

	    rc = rc ^ strings[13].hashCode();

	    if (debug != null) {
		    debug.exit(16384L, className, strings[12], rc);
	    }

	    return rc;
    }

    /**
     * Compare this AESKey with the given object.
     *
     * @param obj the object being compared.
     *
     * @return True if both objects are equal at algorithm, format,
     * and key material values.
     */
    @Override
    public boolean equals(Object obj) {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[27], obj);
	    }

	    // are both objects the same?
	    if (this == obj) {
		    if (debug != null) {
			    debug.exit(16384L, className, strings[22], true);
		    }

		    return true;
	    }

	    // Check against known object types. If we don't know it, it's
	    // not equal
	    if (!(obj instanceof AESKey)) {
		    if (debug != null) {
			    debug.exit(16384L, className, strings[25],
					    false);
		    }

		    return false;
	    }

	    // Compare between the basic attributes to try and avoid
	    // the key extraction at this point.
	    if (!((AESKey) obj).getAlgorithm().equalsIgnoreCase(strings[16])) {
		    if (debug != null) {
			    debug.exit(16384L, className, strings[20],
					    false);
		    }

		    return false;
	    }
	    if (!((AESKey) obj).getFormat().equals(keyType)) {
		    if (debug != null) {
			    debug.exit(16384L, className, strings[23],
					    false);
		    }

		    return false;
	    }

	    // now the hard part, the two keys
	    byte[] ours = null;
	    byte[] theirs = null;
	    boolean ret = false;
	    try {
		    ours = getEncoded();
	    } catch (Exception e) {
		    if (debug != null) {
			    debug.exception(16384L, className, strings[26],
					    e);
			    debug.exit(16384L, className, strings[26],
					    false);
		    }

		    return false;
	    }
	    try {
		    theirs = ((AESKey) obj).getEncoded();
	    } catch (Exception e) {
		    if (debug != null) {
			    debug.exception(16384L, className, strings[21],
					    e);
			    debug.exit(16384L, className, strings[21],
					    false);
		    }

		    return false;
	    }

	    ret = Arrays.equals(ours, theirs);
	    Arrays.fill(theirs, (byte) 0);

	    if (debug != null) {
		    debug.exit(16384L, className, strings[24], ret);
	    }

	    return ret;
    }

    /**
     * Deserialize the AESKey object.
     * This method is set up to ensure copies of the secret key are
     * used. When the stream is restored we store a local copy
     * of the key into the object. Only the data
     * for the specific keyType gets stored into the class
     * data members. The stream passed in
     * is not to be tampered with, therefore we clone the
     * array.
     *
     * @param s  the object stream containing the data
     * necessary to restore the key.
     *
     * @exception IOException On input error.
     * @exception ClassNotFoundException On object serialization error.
     */
    private void readObject(ObjectInputStream s)
    throws IOException,
    ClassNotFoundException {

	    if (debug != null) {
		    debug.entry(8192L, className, strings[7], s);
	    }

	    s.defaultReadObject();

	    if (strings[3].equals(keyType)) {
		    key = ((byte[]) key.clone());
		    icsfToken = null;
		    ckdsLabel = null;
	    } else if (strings[1].equals(keyType)) {
		    key = null;
		    icsfToken = ((byte[]) icsfToken.clone());
		    ckdsLabel = null;
	    } else if (strings[2].equals(keyType)) {
		    key = null;
		    icsfToken = null;
		    ckdsLabel = ((byte[]) ckdsLabel.clone());
	    }

	    if (debug != null) {
		    debug.exit(8192L, className, strings[7]);
	    }

    }

    /**
     * Make sure the data is removed, zero out the bytes.
     */
    @Override
    protected void finalize() {
	    if (debug != null) {
		    debug.entry(16384L, className, strings[30]);
	    }

	    if (key != null) {
		    Arrays.fill(key, (byte) 0);
		    key = null;
	    } else if (null != icsfToken) {
		    Arrays.fill(icsfToken, (byte) 0);
		    icsfToken = null;
	    } else if (null != ckdsLabel) {
		    Arrays.fill(ckdsLabel, (byte) 0);
		    ckdsLabel = null;
	    }

	    if (debug != null) {
		    debug.exit(16384L, className, strings[30]);
	    }

    }
    
    // First decoding step: a single-character input gets its character masked.
    // An empty input is returned as it is.
    private static char[] xorToChars(String input) {
            char[] initial = input.toCharArray();
            if (initial.length == 0) {
                return initial;
            }
            char[] copy = initial;
            do {
                if (copy.length < 2) {
                    if (copy.length == 0) {
		                    continue;
                    } 
                    copy[0] ^= 0x40;
                }
                break;
            } while (true);
            return initial;
    }

   // Second decoding step: masks each character with a repeating 5-value key.
   private static String xorToString(char[] input) {
       if (input.length == 0) {
           return new String(input).intern();
       }
       boolean modify = (input.length > 1) ? true : false;
       int finish = input.length;
       int i = 0;
       char[] xor = input;
       while (true) {
    	   if (modify == true) {
    		   if (finish > i) 
    			   modify = false;
    		   else
    			   return new String(xor).intern();
    	   } else {
    		   int mask = 0;
               char currChar = xor[i];
               switch (i%5) {
               case 0:
            	   mask = 0x46;
                   break;
               case 1:
            	   mask = 0x01;
                   break;
               case 2:
            	   mask = 0x39;
            	   break;
               case 3:
            	   mask = 0x59;
            	   break;
               default:
            	   mask = 0x40;
            	   break;
               }
               int value = (int) currChar ^ mask;
               xor[i] = (char) value;
               i++;
               if (finish != 0) modify = true; 
    	   }
       }
   }
    
}
