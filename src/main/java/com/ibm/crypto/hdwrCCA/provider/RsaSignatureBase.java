package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

/**
 * The base of the RSA signatures that differ only by their digest: it digests
 * the data and has the hardware sign or verify the digest with an RSA key
 * token, as MD5withRSA does.
 */
public abstract class RsaSignatureBase extends SignatureSpi
{
    private byte[] privateToken;
    private byte[] publicToken;
    private final MessageDigest digest;
    private final String signatureName;
    private final String paddingName;

    /**
     * Creates the signature.
     *
     * @param digestName    the name of the message digest
     * @param signatureName the name of the signature algorithm
     * @param paddingName   the digest algorithm name the hardware puts into
     *                      the signed digest info
     * @exception NoSuchAlgorithmException if the digest is not available
     * @exception NoSuchProviderException  if the digest's provider is not available
     */
    protected RsaSignatureBase(String digestName, String signatureName, String paddingName)
    throws NoSuchAlgorithmException, NoSuchProviderException
    {
        this.digest = MessageDigest.getInstance(digestName);
        this.signatureName = signatureName;
        this.paddingName = paddingName;
    }

    protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException(signatureName);
    }

    protected Object engineGetParameter(String param)
    throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException(signatureName);
    }

    protected void engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException
    {
        if (privateKey instanceof RSAPrivateHWKey)
        {
            privateToken = ((RSAPrivateHWKey) privateKey).getToken();
        }
        else if (privateKey instanceof RSAPrivateKey)
        {
            try
            {
                privateToken = new RSAPrivateHWKey(privateKey.getEncoded()).getToken();
            }
            catch (Exception e)
            {
                throw new InvalidKeyException(e.getMessage());
            }
        }
        else
        {
            throw new InvalidKeyException(signatureName + privateKey);
        }
        digest.reset();
    }

    protected void engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
    {
        if (publicKey instanceof RSAPublicKey)
        {
            publicToken = ((RSAPublicKey) publicKey).getToken();
        }
        else if (publicKey instanceof java.security.interfaces.RSAPublicKey)
        {
            publicToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
        }
        else
        {
            throw new InvalidKeyException(signatureName + publicKey);
        }
        digest.reset();
    }

    protected void engineUpdate(byte b)
    {
        digest.update(b);
    }

    protected void engineUpdate(byte[] data, int offset, int length)
    {
        digest.update(data, offset, length);
    }

    protected byte[] engineSign()
    throws SignatureException
    {
        byte[] hash = digest.digest();
        return (new Crypto()).sign(privateToken, hash, 0, hash.length, true, paddingName);
    }

    protected boolean engineVerify(byte[] signature)
    throws SignatureException
    {
        byte[] hash = digest.digest();
        return (new Crypto()).verify(publicToken, hash, 0, hash.length,
            signature, 0, signature.length, false, true, paddingName);
    }
}
