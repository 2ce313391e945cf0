package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects the keys of the key stores with a password. Key tokens are
 * encrypted into a <code>SealedTokenForKeyProtector</code>, secret keys are
 * sealed into a <code>SealedObject</code>, both by the package's
 * password-based triple-DES cipher, which picks a fresh 8-byte salt for each
 * encryption and the iteration count.
 */
final class KeyProtector {

    private static final String ALGORITHM = "PBEWithMD5AndTripleDES";

    private static final Provider provider = new IBMJCECCA();

    private final char[] password;

    KeyProtector(char[] password) {
        this.password = (char[]) password.clone();
    }

    /**
     * Encrypts a key token.
     */
    SealedTokenForKeyProtector protect(byte[] token)
        throws GeneralSecurityException {
        PBEWithMD5AndTripleDESCipher spi = new PBEWithMD5AndTripleDESCipher();
        byte[] data = cipher(spi, Cipher.ENCRYPT_MODE, null).doFinal(token);
        return new SealedTokenForKeyProtector(data,
            new PBEParameterSpec(spi.salt, spi.iterationCount));
    }

    /**
     * Decrypts a key token; a wrong password gives an
     * UnrecoverableKeyException.
     */
    byte[] recover(SealedTokenForKeyProtector sealed)
        throws UnrecoverableKeyException, NoSuchAlgorithmException {
        try {
            return cipher(new PBEWithMD5AndTripleDESCipher(),
                Cipher.DECRYPT_MODE, sealed.getParameterSpec())
                .doFinal(sealed.getEncryptedData());
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }

    /**
     * Seals a secret key.
     */
    SealedObject seal(Key key) throws GeneralSecurityException, IOException {
        return new SealedObject(key, cipher(new PBEWithMD5AndTripleDESCipher(),
            Cipher.ENCRYPT_MODE, null));
    }

    /**
     * Unseals a secret key with the salt and iteration count it was sealed
     * with.
     */
    Key unseal(SealedObject sealed)
        throws GeneralSecurityException, IOException, ClassNotFoundException {
        AlgorithmParameters params =
            AlgorithmParameters.getInstance(sealed.getAlgorithm());
        params.init(new SealedObject(sealed) {
            byte[] parameters() {
                return encodedParams;
            }
        }.parameters());
        return (Key) sealed.getObject(cipher(new PBEWithMD5AndTripleDESCipher(),
            Cipher.DECRYPT_MODE, params.getParameterSpec(PBEParameterSpec.class)));
    }

    private Cipher cipher(PBEWithMD5AndTripleDESCipher spi, int mode,
        PBEParameterSpec params) throws GeneralSecurityException {
        Cipher cipher = new CipherForKeyProtector(spi, provider, ALGORITHM);
        cipher.init(mode, new PBEKey(new PBEKeySpec(password)), params);
        return cipher;
    }
}
