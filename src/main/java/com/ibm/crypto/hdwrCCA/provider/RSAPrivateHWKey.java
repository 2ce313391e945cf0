package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

/**
 * This class implements a RSAPrivateCrtKey. This class supports RSA keys in
 * the form of an ICSF token.
 */
public final class RSAPrivateHWKey extends PrivateKeyInfo
implements RSAPrivateCrtKey, Serializable {

    static final long serialVersionUID = 4391380867216055006L;

    /**
     * Fields representing CCA info for this private technology hardware key.
     */
    private byte[] keyLabel;
    private byte[] externalKeyToken = null;
    private RSAKeyHWAttributes keyAttribs = null;

    /**
     * Debugging object for this class.
     */
    private static Debug debug = null;

    /**
     * Name of class for use with debug calls.
     */
    private static String className;

    /**
     * Decoded message strings used for debug output and exceptions.
     */
    private static final String[] messages;

    /*
     * Decodes the obfuscated message strings, then sets up the debugging
     * object and the class name.
     */
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[40];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decodeString(decodeChars(encoded[index]));
        }
        messages = decoded;
        debug = Debug.getInstance(decodeString(decodeChars("")));
        className = decodeString(decodeChars(""));
    }

    /**
     * This constructor takes an ICSF token and a set of CCA flags and creates
     * an instance of RSAPrivateHWKey.
     * 
     * @param RSATOKEN
     *            An ICSF RSA token that represents a private hardware key.
     * @param attributes
     *            A generated object that contains CCA flags representing this
     *            key's state.
     * @exception InvalidKeyException
     *                If there is a failure with encoding the key into its
     *                underlying DER form.
     */
    public RSAPrivateHWKey(byte[] RSATOKEN, RSAKeyHWAttributes attributes)
    throws InvalidKeyException {
        this.keyLabel = (byte[]) RSATOKEN.clone();
        this.keyAttribs = new RSAKeyHWAttributes(attributes.getKeyType(),
                attributes.getKeyUsage());
        this.algid = new AlgIdRSA();
        try {
            DerValue[] derValue = new DerValue[1];
            derValue[0] = new DerValue((byte) 4, this.keyLabel);
            DerOutputStream buf = new DerOutputStream();
            buf.putSequence(derValue);
            this.key = buf.toByteArray();
            encode();
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, className, messages[16], e);
            }
            throw new InvalidKeyException(messages[15] + e.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, className, messages[16]);
    }

    /**
     * This constructor builds a private hardware key from an ICSF token, an
     * optional external key token and a set of CCA flags.
     * 
     * @param RSATOKEN
     *            An ICSF RSA token that represents a private hardware key.
     * @param externalKeyToken
     *            The external token for this private key, or null.
     * @param attributes
     *            A generated object that contains CCA flags representing this
     *            key's state.
     * @exception InvalidKeyException
     *                If there is a failure with encoding the key into its
     *                underlying DER form.
     */
    RSAPrivateHWKey(byte[] RSATOKEN, byte[] externalKeyToken,
            RSAKeyHWAttributes attributes) throws InvalidKeyException {
        this.keyLabel = (byte[]) RSATOKEN.clone();
        if (externalKeyToken != null)
            this.externalKeyToken = (byte[]) externalKeyToken.clone();
        this.keyAttribs = new RSAKeyHWAttributes(attributes.getKeyType(),
                attributes.getKeyUsage());
        this.algid = new AlgIdRSA();
        try {
            DerValue[] derValue = new DerValue[1];
            derValue[0] = new DerValue((byte) 4, this.keyLabel);
            DerOutputStream buf = new DerOutputStream();
            buf.putSequence(derValue);
            this.key = buf.toByteArray();
            encode();
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, className, messages[16], e);
            }
            throw new InvalidKeyException(messages[15] + e.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, className, messages[16]);
    }

    /**
     * This constructor takes the private key bits in PKCS#8 form and builds an
     * RSAPrivateHWKey.
     * 
     * @param encoded
     *            PKCS#8 encoding of the private key.
     * @exception InvalidKeyException
     *                If the encoding cannot be parsed or turned into a
     *                hardware key.
     */
    protected RSAPrivateHWKey(byte[] encoded)
    throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, className, messages[16], encoded);
        try {
            DerValue pkDer = new DerInputStream(encoded).getSequence(
                    encoded.length)[2];
            byte[] keyBits = pkDer.getOctetString();
            DerValue[] elements = new DerInputStream(keyBits).getSequence(keyBits.length);
            RSAPrivateHWKey rsaPrivateHWKey = null;
            if (elements.length == 9) { 
                /*
                 * The following is an
                 * RSAPrivateCrtKey: -- Represents an RSA (CRT)
                 * PrivateKey (from PKCS#1)
                 * 
                 * RsaPrivateKey ::= SEQUENCE { version
                 * Version, modulus INTEGER, -- n
                 * publicExponent INTEGER, --
                 * e privateExponent INTEGER, -- d
                 * prime1 INTEGER, -- p prime2
                 * INTEGER, -- q exponent1
                 * INTEGER, -- d mod (p - 1)
                 * exponent2 INTEGER, -- d mod (q - 1)
                 * coefficient INTEGER, -- (inverse of q) mod p
                 */
                RSAPrivateCrtKeySpec rsaPrivKeySpec = new RSAPrivateCrtKeySpec(
                        elements[1].getInteger(), elements[2] // modulus
                                .getInteger(), elements[3] // publicExponent
                                .getInteger(), elements[4] // privateExponent
                                .getInteger(), elements[5] // prime1
                                .getInteger(), elements[6] // prime2
                                .getInteger(), elements[7] // exponent1
                                .getInteger(), elements[8] // exponent2
                                .getInteger()); // coefficient

                RSAKeyFactory keyFactory = new RSAKeyFactory();
                PrivateKey pKey = keyFactory
                .engineGeneratePrivate(rsaPrivKeySpec);
                rsaPrivateHWKey = (RSAPrivateHWKey) pKey;
            } else if (elements.length == 2) {
                /*
                 * The following is an RSAPrivateKey: --
                 * Represents an RSA PrivateKey
                 * 
                 * SEQUENCE { modulus INTEGER, -- n
                 * privateExponent INTEGER, -- d
                 */

                RSAPrivateKeySpec rsaPrivKeySpec = new RSAPrivateKeySpec(
                        elements[0].getInteger(), elements[1] // modulus
                                .getInteger());
                RSAKeyFactory keyFactory = new RSAKeyFactory();
                PrivateKey pKey = keyFactory
                .engineGeneratePrivate(rsaPrivKeySpec);
                rsaPrivateHWKey = (RSAPrivateHWKey) pKey;
            } else {
                /* Invalid length for RSA key */
                if (debug != null)
                    debug.text(16384L, className, messages[16],
                            messages[22] + elements.length);
                throw new InvalidKeyException(messages[20]);
            }
            this.keyLabel = rsaPrivateHWKey.getToken();
            this.externalKeyToken = rsaPrivateHWKey.getExternalKeyToken();
            this.keyAttribs = new RSAKeyHWAttributes(rsaPrivateHWKey.getType(),
                    rsaPrivateHWKey.getUsage());
            this.key = rsaPrivateHWKey.getKeyBytes();
        } catch (IOException e) {
            if (debug != null)
                debug.exception(16384L, className, messages[16], e);
            throw new InvalidKeyException(messages[20]);
        } catch (Exception e) {
            if (debug != null)
                debug.exception(16384L, className, messages[16], e);
            throw new InvalidKeyException(messages[21]);
        }
        if (debug != null)
            debug.exit(16384L, className, messages[16]);
    }

    /**
     * Returns the ICSF token for this key.
     * 
     * @return An ICSF token of this key.
     */
    public byte[] getToken() {
        if (debug != null) {
            debug.entry(16384L, className, messages[5]);
            debug.exit(16384L, className, messages[5], this.keyLabel);
        }
        return this.keyLabel;
    }

    /**
     * Returns the external key token for a private key.
     * 
     * @return An external private key token.
     */
    public byte[] getExternalKeyToken() {
        if (debug != null) {
            debug.entry(16384L, className, messages[14]);
            debug.exit(16384L, className, messages[14], this.externalKeyToken);
        }
        return this.externalKeyToken;
    }

    /**
     * This method returns the keyType for this key.
     * 
     * @return The keyType for this key.
     */
    public byte getType() {
        return this.keyAttribs.getKeyType();
    }

    /**
     * This method returns the intended keyUsage for this key.
     * 
     * @return The intended keyUsage for this key.
     */
    public byte getUsage() {
        return this.keyAttribs.getKeyUsage();
    }

    /**
     * This method is unsupported for technology based keys.
     * 
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getModulus() throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(16384L, className, messages[7]);
            debug.text(16384L, className, messages[7], messages[8]);
        }
        throw new UnsupportedOperationException(messages[6]);
    }

    /**
     * This method is unsupported for technology based keys.
     * 
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getPrivateExponent() {
        if (debug != null) {
            debug.entry(16384L, className, messages[13]);
            debug.text(16384L, className, messages[13], messages[12]);
        }
        throw new UnsupportedOperationException(messages[6]);
    }

    /**
     * This method is unsupported for technology based keys.
     * 
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getPublicExponent() {
        if (debug != null) {
            debug.entry(16384L, className, messages[10]);
            debug.text(16384L, className, messages[10], messages[11]);
        }
        throw new UnsupportedOperationException(messages[9]);
    }

    /**
     * This method is unsupported for technology based keys.
     * 
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getPrimeP() {
        if (debug != null) {
            debug.entry(16384L, className, messages[1]);
            debug.text(16384L, className, messages[1], messages[2]);
        }
        throw new UnsupportedOperationException(messages[0]);
    }

    /**
     * This method is unsupported for technology based keys.
     * 
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getPrimeQ() {
        if (debug != null) {
            debug.entry(16384L, className, messages[26]);
            debug.text(16384L, className, messages[26], messages[28]);
        }
        throw new UnsupportedOperationException(messages[27]);
    }

    /**
     * This method is unsupported for technology based keys.
     * 
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getPrimeExponentP() {
        if (debug != null) {
            debug.entry(16384L, className, messages[18]);
            debug.text(16384L, className, messages[18], messages[19]);
        }
        throw new UnsupportedOperationException(messages[17]);
    }

    /**
     * This method is unsupported for technology based keys.
     * 
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getPrimeExponentQ() {
        if (debug != null) {
            debug.entry(16384L, className, messages[34]);
            debug.text(16384L, className, messages[34], messages[36]);
        }
        throw new UnsupportedOperationException(messages[35]);
    }

    /**
     * This method is unsupported for technology based keys.
     * 
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getCrtCoefficient() {
        if (debug != null) {
            debug.entry(16384L, className, messages[37]);
            debug.text(16384L, className, messages[37], messages[38]);
        }
        throw new UnsupportedOperationException(messages[39]);
    }

    /**
     * Returns a description of this key followed by a hex dump of its token.
     * 
     * @return A string describing this key.
     */
    @Override
    public String toString() {
        if (debug != null) {
            debug.entry(16384L, className, messages[30]);
        }
        String serverName = null;
        if ((Security.getProvider(messages[32]) == null)
                && (Security.getProvider(messages[29]) == null))
            serverName = new String(messages[31]);
        else
            serverName = new String(messages[32]);
        if (debug != null) {
            debug.exit(16384L, className, messages[30]);
        }
        HexDumpEncoder encoder = new HexDumpEncoder();
        String keyData = encoder.encodeBuffer(this.keyLabel);
        return serverName + messages[33] + keyData + "\n";
    }

    /**
     * This method does parsing of a DER encoded key.
     * 
     * @exception IOException
     *                If there is a problem decoding the DER encoding of the
     *                key.
     */
    protected void parseKeyBits() throws IOException {
        if (debug != null) {
            debug.entry(16384L, className, messages[4]);
        }
        try {
            DerValue derKey = new DerValue(this.key);
            this.keyLabel = derKey.getData().getOctetString();
            if (derKey.getData().available() != 0)
                throw new IOException(messages[3]);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, messages[4], e);
            }
            throw new IOException(e.getMessage());
        }
        if (debug != null) {
            debug.exit(16384L, className, messages[4]);
        }
    }

    /**
     * This method, if called, will result in the PKDS entry for this key's
     * token to be deleted.
     * 
     * @exception InvalidKeyException
     *                If the key type is not 0.
     * @exception RuntimeException
     *                If the token is longer than 64 bytes.
     */
    public void deletePKDSEntry() throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, messages[24]);
        }

        /*
         * only keys of type 0 are supported
         */
        byte type = getType();
        if (type != 0) {
            InvalidKeyException ike = new InvalidKeyException(messages[25]);
            if (debug != null)
                debug.exception(16384L, className, messages[24], ike);
            throw ike;
        }

        /*
         * verify token length is within supported length
         */
        byte[] key = getToken();
        if (key.length <= 64) {
            KeyPairUtils.icsfDeletePKDSEntry(key);
        } else {
            RuntimeException re = new RuntimeException(messages[23]);
            if (debug != null)
                debug.exception(16384L, className, messages[24], re);
            throw re;
        }
        if (debug != null)
            debug.exit(16384L, className, messages[24]);
    }

	private static char[] decodeChars(String str) {
		char[] ca = str.toCharArray();
		if (ca.length == 1) {
			ca[0] = (char) (ca[0] ^ 45);
		}
		return ca;
	}

	private static String decodeString(char[] ca) {
		for (int x = 0; x < ca.length; x++) {
			switch (x % 5) {
			case 0:
				ca[x] = (char) (ca[x] ^ 68);
				break;
			case 1:
				ca[x] = (char) (ca[x] ^ 61);
				break;
			case 2:
				ca[x] = (char) (ca[x] ^ 106);
				break;
			case 3:
				ca[x] = (char) (ca[x] ^ 78);
				break;
			default:
				ca[x] = (char) (ca[x] ^ 45);
				break;
			}
		}
		return (new String(ca)).intern();
	}

}
