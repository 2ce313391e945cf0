/*
 * Builds the provider's property table so that the JCA can map a service type and algorithm name
 * to a class in this package. The constructor calls register once per service; each call adds one
 * "Type.Algorithm" entry naming the class and one "Alg.Alias.Type.Alias" entry per alias that
 * points back to the algorithm name. The HMAC classes call initialize from their constructors,
 * which only makes sure this class is loaded. isVerified compares the code source location of a
 * class with this class's location.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.CodeSource;
import java.security.Provider;
import java.util.Objects;

/**
 * The provider: it registers the services of this package with the JCA.
 * Add it with <code>Security.addProvider(new IBMJCECCA())</code> and ask for
 * the services by name.
 */
public final class IBMJCECCA extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Ends with a dot so that a bare class name can be appended; "DESCipher" becomes
     * com.ibm.crypto.hdwrCCA.provider.DESCipher.
     */
    private static final String PACKAGE = "com.ibm.crypto.hdwrCCA.provider.";

    public IBMJCECCA() {
        // The name "IBMJCECCA" is what Security.getProvider and getInstance(algorithm,
        // providerName) match against.
        super("IBMJCECCA", "1.0", "Provider of the CCA crypto coprocessor services");

        // Symmetric ciphers (DES, DESede, AES), their keys and parameters
        register("AlgorithmParameters", "AES", "AESParameters");
        register("AlgorithmParameters", "DES", "DESParameters");
        // The alias makes getInstance("TripleDES") resolve to the "DESede" entry, and so to
        // DESedeParameters.
        register("AlgorithmParameters", "DESede", "DESedeParameters", "TripleDES");
        register("Cipher", "DES", "DESCipher");
        register("Cipher", "DESede", "DESedeCipher", "TripleDES");
        register("Cipher", "AES", "AESCipher");
        // A full transformation gets its own Cipher entry; the JCA looks up the exact
        // "DES/CBC/NoPadding" string before falling back to "DES" with mode and padding, so this
        // transformation goes to DCNP.
        register("Cipher", "DES/CBC/NoPadding", "DCNP");
        register("KeyGenerator", "DES", "DESKeyGenerator");
        register("KeyGenerator", "DESede", "DESedeKeyGenerator");
        register("KeyGenerator", "AES", "AESKeyGenerator");
        register("SecretKeyFactory", "DES", "DESKeyFactory");
        register("SecretKeyFactory", "DESede", "DESedeKeyFactory");
        register("SecretKeyFactory", "AES", "AESKeyFactory");

        // Password-based encryption, MACs, digests and the random generator
        register("Mac", "HmacMD2", "HmacMD2");
        register("Mac", "HmacMD5", "HmacMD5");
        register("Mac", "HmacSHA1", "HmacSHA1");
        register("KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator");
        register("KeyGenerator", "HmacMD5", "HmacMD5KeyGenerator");
        register("KeyGenerator", "HmacSHA1", "HmacSHA1KeyGenerator");
        register("SecretKeyFactory", "PBE", "PBEKeyFactory");
        register("SecretKeyFactory", "PKCS5DerivedKey", "PKCS5DerivedKeyFactory");
        register("AlgorithmParameters", "PBE", "PBEParameters");
        register("AlgorithmParameters", "PBM", "PBMParameters");
        register("Mac", "PBM", "PBM");
        register("Cipher", "PBEWithMD2AndDES", "PBEWithMD2AndDESCipher");
        register("Cipher", "PBEWithMD5AndDES", "PBEWithMD5AndDESCipher");
        register("Cipher", "PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher");
        register("Cipher", "PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher");
        register("Cipher", "PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDESCipher");
        register("Cipher", "PBEWithSHA1AndTripleDES", "PBEWithSHA1AndTripleDESCipher");
        register("Cipher", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd2KeyTripleDESCipher");
        register("Cipher", "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd3KeyTripleDESCipher", "PBEWithSHA1AndDESede");
        register("MessageDigest", "MD5", "MD5");
        // "SHA" appears twice as an alias; the second put writes the same key and value, so only
        // one alias entry results.
        register("MessageDigest", "SHA-1", "SHA", "SHA", "SHA1");
        register("MessageDigest", "SHA-256", "SHA2");
        register("MessageDigest", "SHA-384", "SHA3");
        register("SecureRandom", "SecureRandom", "SecureRandom");

        // RSA and DSA
        register("AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator");
        register("Cipher", "RSA", "RSA");
        register("KeyPairGenerator", "RSA", "RSAKeyPairGenerator");
        register("KeyPairGenerator", "DSA", "DSAKeyPairGenerator");
        register("KeyFactory", "RSA", "RSAKeyFactory");
        register("KeyFactory", "DSA", "DSAKeyFactory");
        register("Signature", "MD2withRSA", "MD2withRSA");
        register("Signature", "MD5withRSA", "MD5withRSA");
        register("Signature", "SHA1withRSA", "SHA1withRSA");
        // The registered algorithm name and the class name need not match; SHA256withRSA is served
        // by SHA2withRSA.
        register("Signature", "SHA256withRSA", "SHA2withRSA");
        register("Signature", "SHA1withDSA", "SHA1withDSA");
        register("Signature", "NONEwithDSA", "DatawithDSA");

        // Key stores
        register("KeyStore", "Jce4758KeyStore", "Jce4758KeyStore");
        register("KeyStore", "JceCCAKeyStore", "JceCCAKeyStore");
        register("KeyStore", "Jca4758KeyStore", "Jca4758KeyStore");
        register("KeyStore", "JceRACFKeyStore", "JceRACFKeyStore");
    }

    /**
     * Makes sure the provider is set up before a service class is used.
     * There is nothing to set up beyond loading this class.
     */
    public static void initialize() {
    }

    /**
     * Tells whether the given service class was loaded from the provider's
     * own code, that is, from the same code source as this class.
     */
    public static boolean isVerified(Class<?> serviceClass) {
        // Objects.equals returns true when both locations are null, so two classes that have no
        // code source count as matching.
        return Objects.equals(location(serviceClass), location(IBMJCECCA.class));
    }

    private static Object location(Class<?> c) {
        CodeSource source = c.getProtectionDomain().getCodeSource();
        // A class may have no code source, which gives a null location here instead of a
        // NullPointerException.
        return source == null ? null : source.getLocation();
    }

    /**
     * For example, register("Cipher", "DESede", "DESedeCipher", "TripleDES") puts Cipher.DESede
     * mapped to the full DESedeCipher class name, and Alg.Alias.Cipher.TripleDES mapped to
     * "DESede".
     */
    private void register(String type, String algorithm, String className, String... aliases) {
        put(type + "." + algorithm, PACKAGE + className);
        for (String alias : aliases) {
            // The alias maps to the algorithm name, not the class, so the JCA resolves it through
            // the main entry.
            put("Alg.Alias." + type + "." + alias, algorithm);
        }
    }
}
