/*
 * Represents a DSA public key in X.509 form that also carries a token exported through
 * KeyPairUtils. One constructor builds the encoding from y, p, q and g; the other decodes an
 * encoded key, and parseKeyBits reads y out of the key bits. Both constructors end the same way:
 * they read the parameters back through getParams, call initDSA with the bit length of p and those
 * parameters, and store the result of exportKeyToken(this). Trace records at level 16384 are
 * written when a Debug instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key implements
        java.security.interfaces.DSAPublicKey, Serializable {
    static final long serialVersionUID = 3427401475246011291L;
    private BigInteger y;
    /**
     * Shared by all instances. The decoding constructor takes the current value as its id and then
     * increments it, so successive decoded keys get ids 0, 1, 2 and so on.
     */
    static int number = 0;
    private int id;
    /**
     * Set at the end of each constructor from exportKeyToken and handed out as-is by getToken.
     */
    private byte[] token;
    private static Debug debug;
    private static String className;
    private static final String[] strings = { unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")),
            unmaskString(unmaskChars("")) };

    static {
        debug = Debug.getInstance(unmaskString(unmaskChars("")));
        className = unmaskString(unmaskChars(""));
    }


    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
            throws InvalidKeyException {
        if (debug != null) { Object args[] = { y, p, q, g };
            debug.entry(16384L, className, strings[0], args); }
        this.y = y;
        // The algorithm identifier has to be in place before getParams runs, because getParams
        // reads p, q and g back from algid.
        algid = new AlgIdDSA(p, q, g);

        KeyPairUtils kpu = new KeyPairUtils();
        try {
            // Wraps y's two's-complement bytes as a DER INTEGER (tag 2); these bytes become the
            // key bits before encode() is called.
            DerValue val = new DerValue((byte) 2, y.toByteArray());



            key = val.toByteArray();
            encode(); } catch (IOException e) { if (debug != null) debug.exception(16384L,
                className, strings[0], e);
            // An encoding failure becomes an InvalidKeyException whose message is a fixed prefix
            // followed by the cause's message.
            throw new InvalidKeyException(strings[1] + e.getMessage()); } try { DSAParams params = getParams();
            DSAParameterSpec spec = new DSAParameterSpec(params.getP(),
                    params.getQ(), params.getG());
            // Parameters rejected by initDSA are reported as an InvalidKeyException with a fixed
            // message; the original exception appears only in the trace.
            kpu.initDSA(p.bitLength(), null, null, null, spec); } catch (InvalidParameterException e) { if (debug != null)
                debug.exception(16384L, className, strings[0], e);
            throw new InvalidKeyException(strings[2]); }

        // Reached only when both encoding and initDSA succeeded.
        token = kpu.exportKeyToken(this);
        if (debug != null) debug.exit(16384L, className, strings[0]);
    }

    public DSAPublicKey(byte[] key) throws InvalidKeyException {
        if (debug != null) debug.entry(16384L, className, strings[0], key);
        KeyPairUtils kpu = new KeyPairUtils();

        id = number++;
        // getParams below reads algid, and this constructor sets algid only through decode, so the
        // decode must come first.
        decode(key);

        try {

            DSAParams params = getParams();
            // The key size passed in is p's bit length, for example 2048 for a 2048-bit p.
            kpu.initDSA(params.getP().bitLength(), null, null, null,
                    new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        } catch (InvalidParameterException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[0], e);
            }

            throw new InvalidKeyException(strings[2]);
        }
        token = kpu.exportKeyToken(this);
        if (debug != null) debug.exit(16384L, className, strings[0]);
    }


    @Override
    public BigInteger getY() {
        if (debug != null) { debug.entry(16384L, className, strings[9]);
            debug.exit(16384L, className, strings[9], y); }
        return y;
    }


    /**
     * Returns the stored array itself rather than a copy, so any change a caller makes is seen by
     * this key.
     */
    public byte[] getToken() {
        if (debug != null) { debug.entry(16384L, className, strings[3]);
            debug.exit(16384L, className, strings[3], token); }
        return token;
    }


    /**
     * Returns algid itself when it implements DSAParams; otherwise converts its
     * AlgorithmParameters to a DSAParameterSpec. Returns null when there are no parameters or when
     * the conversion throws InvalidParameterSpecException.
     */
    @Override
    public DSAParams getParams() {
        if (debug != null) debug.entry(16384L, className, strings[12]);
        try {
            if (algid instanceof DSAParams) {
                if (debug != null)
                    debug.exit(16384L, className, strings[12], algid);
                return (DSAParams) algid;
            }
            AlgorithmParameters algParams = algid.getAlgParameters();
            if (algParams == null) {
                if (debug != null)
                    debug.exit(16384L, className, strings[12], null);
                return null;
            }
            DSAParameterSpec result = (DSAParameterSpec) algParams
                    .getParameterSpec(java.security.spec.DSAParameterSpec.class);
            if (debug != null)
                debug.exit(16384L, className, strings[12], result);
            return result;
        } catch (InvalidParameterSpecException ipse) {
            if (debug != null) {
                debug.exception(16384L, className, strings[12], ipse);
                debug.exit(16384L, className, strings[12], null);
            }
        }
        return null;
    }


    /**
     * Reads the key bits as a single DER INTEGER into y. A malformed value becomes an
     * InvalidKeyException whose message adds the parse error to a fixed prefix.
     */
    protected void parseKeyBits() throws InvalidKeyException {
        if (debug != null)
            debug.entry(16384L, className, strings[10]);
        try {
            DerInputStream in = new DerInputStream(key);
            y = in.getInteger();
        } catch (IOException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[10], e);
            }

            throw new InvalidKeyException(strings[11] + e.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, className, strings[10]);
    }


    @Override
    public String toString() {
        if (debug != null) { debug.entry(16384L, className, strings[5]);
            debug.exit(16384L, className, strings[5]); }
        // The prefix depends on whether either of two providers is registered with Security. In
        // both cases y follows in decimal and a newline ends the string.
        if (Security.getProvider(strings[7]) != null || Security.getProvider(strings[8]) != null) {
            return strings[4] + y.toString() + "\n";
        }
        return strings[6] + y.toString() + "\n";
    }


    /**
     * A one-character input is XORed with 0xb (11) before unmaskString applies its key, so
     * position 0 ends up XORed with 11 and then with 40.
     */
    private static char[] unmaskChars(String s)
    {
        char[] chars = s.toCharArray();
        // a single-character string only has its first character masked here
        if(chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0xb);

        return chars;
    }







    /**
     * XORs each character in place with a key chosen by index mod 5: remainders 0, 1, 2, 3 and 4
     * select 40, 45, 90, 1 and 11, so index 6 uses 45. The result is interned.
     */
    private static String unmaskString(char chars[])
    {
        int i = 0;
        // every character is masked with a five-value rotating key
        for(int j = chars.length; i < j; i++)
            chars[i] = (char)(chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 11 : 1 : 90 : 45 : 40));

        return (new String(chars)).intern();
    }
}
