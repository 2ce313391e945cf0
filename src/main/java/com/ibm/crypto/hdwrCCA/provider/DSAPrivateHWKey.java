package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * This class implements a DSAPrivateKey held by the hardware: it carries the
 * key's ICSF token (or its PKDS label) instead of the private value.
 */
public final class DSAPrivateHWKey extends PrivateKeyInfo
implements java.security.interfaces.DSAPrivateKey, Serializable {

    static final long serialVersionUID = -2406458264946296637L;

    /**
     * Fields representing CCA info for this private hardware key.
     */
    private byte[] keyLabel;
    private BigInteger p;
    private BigInteger q;
    private BigInteger g;
    private DSAKeyHWAttributes keyAttribs;

    /**
     * This constructor takes an ICSF token or PKDS label, the DSA parameters
     * and a set of CCA flags and creates an instance of DSAPrivateHWKey.
     *
     * @param token
     *            An ICSF DSA token or label that represents a private hardware key.
     * @param p
     *            The prime.
     * @param q
     *            The sub-prime.
     * @param g
     *            The base.
     * @param attributes
     *            The CCA flags of this key.
     * @exception InvalidKeyException
     *                If there is a failure with encoding the key into its
     *                underlying DER form.
     */
    public DSAPrivateHWKey(byte[] token, BigInteger p, BigInteger q, BigInteger g,
            DSAKeyHWAttributes attributes) throws InvalidKeyException {
        this.keyLabel = (byte[]) token.clone();
        this.p = p;
        this.q = q;
        this.g = g;
        this.keyAttribs = new DSAKeyHWAttributes(attributes.getKeyType(),
                attributes.getKeyUsage());
        this.algid = new AlgIdDSA(p, q, g);
        try {
            DerValue[] derValue = new DerValue[1];
            derValue[0] = new DerValue((byte) 4, this.keyLabel);
            DerOutputStream buf = new DerOutputStream();
            buf.putSequence(derValue);
            this.key = buf.toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    /**
     * Returns the ICSF token or PKDS label of this key.
     *
     * @return the token or label of this key.
     */
    public byte[] getToken() {
        return this.keyLabel;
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
     * Returns the DSA parameters of this key.
     *
     * @return the prime, sub-prime and base.
     */
    @Override
    public DSAParams getParams() {
        return new DSAParameterSpec(p, q, g);
    }

    /**
     * This method is unsupported for hardware keys.
     *
     * @exception UnsupportedOperationException Always.
     */
    @Override
    public BigInteger getX() {
        throw new UnsupportedOperationException();
    }
}
