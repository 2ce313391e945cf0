/*
 * Implements a password-based secret key factory. It turns a PBEKeySpec, PKCS5DerivedKeySpec or
 * SecretKeySpec into a PBEKey, recovers a PBEKeySpec from a compatible secret key, and translates
 * such keys into PBEKey form. Translation reuses the other two methods: a key that is not already
 * a PBEKey is checked, turned into a PBEKeySpec by engineGetKeySpec and rebuilt by
 * engineGenerateSecret. Messages, class names and prefixes come from a static string table that is
 * decoded by XOR at class load. Tracing goes through a Debug instance that may be null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final public class PBEKeyFactory extends SecretKeyFactorySpi
{
    private static Debug Debug;
    private static String sourceClassName;
    /**
     * Decoded text is looked up by index and shared between methods; for example, the entry at
     * index 2 is the spec-type error thrown by both engineGenerateSecret and engineGetKeySpec.
     */
    private static final String strings[];

    // XOR key applied by position when decoding the string table
    final private static char[] KEY= { 18, 60, 115, 61, 8 };

    // Single-character strings get an extra XOR before decoding
    private static char[] toChars(final String s) {
        final char[] cs= s.toCharArray();
        if (cs.length == 0)
            return cs;
        int length;
        do {
            length= cs.length;
            // Two or more characters return unchanged, so only a one-character string reaches the
            // XOR below.
            if (length >= 2)
                return cs;
        } while (length == 0);
        cs[0]^= 8;
        return cs;
    }

    private static String decode(final char[] cs) {
        if (cs.length == 0)
            return new String(cs).intern();
        int i= 0;
        do {
            // Each character is XORed with the key entry at its position modulo 5, so index 7 uses
            // KEY[2], which is 115; interning makes equal decoded strings share one instance.
            cs[i]^= KEY[i%5];
            i++;
        } while (i < cs.length);
        return new String(cs).intern();
    }

    public PBEKeyFactory(){
        if (Debug != null) Debug.entry(16384L, sourceClassName, strings[0]);

        IBMJCECCA.initialize();

        if (Debug != null) Debug.exit(16384L, sourceClassName, strings[0]);
    }

    protected SecretKey engineGenerateSecret(final KeySpec keySpec)
        throws InvalidKeySpecException
    {
        if (Debug != null) Debug.entry(16384L, sourceClassName, strings[8], keySpec);

        // Null and every spec type other than the three accepted ones are rejected, so PBEKey only
        // ever receives one of those three.
        if (keySpec == null || !(keySpec instanceof PBEKeySpec || keySpec instanceof PKCS5DerivedKeySpec || keySpec instanceof SecretKeySpec)){
            if (Debug != null) Debug.exit(16384L, sourceClassName, strings[8], strings[2]);
            throw new InvalidKeySpecException(strings[2]);
        }

        if (Debug != null) Debug.exit(16384L, sourceClassName, strings[8], new PBEKey(keySpec));
        return new PBEKey(keySpec);
    }

    protected KeySpec engineGetKeySpec(final SecretKey key, final Class keySpecClass)
        throws InvalidKeySpecException
    {
        try{
            if (Debug != null) Debug.entry(16384L, sourceClassName, strings[5], key, keySpecClass);

            // The algorithm name, upper-cased, must start with the prefix at index 7, and the
            // format must match index 3 ignoring case.
            if (key == null || !(key instanceof SecretKey) || !key.getAlgorithm().toUpperCase().startsWith(strings[7]) || !key.getFormat().equalsIgnoreCase(strings[3])){
                if (Debug != null) Debug.text(16384L, sourceClassName, strings[5], strings[1]);
                throw new InvalidKeySpecException(strings[1]);
            }

            // The target spec class is resolved by name, and keySpecClass must be that class or a
            // supertype of it; a null request gets the same message as an unsupported one.
            Class cls= Class.forName(strings[6]);
            if (keySpecClass == null || !cls.isAssignableFrom(keySpecClass)){
                if (Debug != null) Debug.text(16384L, sourceClassName, strings[5], strings[2]);
                throw new InvalidKeySpecException(strings[2]);
            }

            final byte[] buf= key.getEncoded();
            char[]       cs= new char[buf.length];
            // Each encoded byte keeps only its low seven bits as a password character, so the byte
            // 0xC1 becomes 0x41, which is 'A'.
            for(int i= 0; i < cs.length; i++)
                cs[i]=(char)(buf[i] & 0x7F);

            PBEKeySpec dst= new PBEKeySpec(cs);

            // The spec holds its own copy of the password, so the temporary char and byte arrays
            // are blanked right after construction.
            Arrays.fill(cs, ' ');
            Arrays.fill(buf, (byte)0);

            if (Debug != null) Debug.exit(16384L, sourceClassName, strings[5], dst);
            return dst;
        }
        catch(ClassNotFoundException e){
            if (Debug != null) Debug.exception(16384L, sourceClassName, strings[5], e);
            throw new InvalidKeySpecException(strings[4] + e.getMessage());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        try{
            if (Debug != null) Debug.entry(16384L, sourceClassName, strings[12], key);

            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[7]) || !key.getFormat().equalsIgnoreCase(strings[3])){
                if (Debug != null) Debug.text(16384L, sourceClassName, strings[12], strings[1]);
                throw new InvalidKeyException(strings[1]);
            }

            // A key that is already a PBEKey is returned as is, without the spec round trip.
            if (key instanceof PBEKey){
                if (Debug != null) Debug.exit(16384L, sourceClassName, strings[10], key);
                return key;
            }

            // Any InvalidKeySpecException from this call or from engineGenerateSecret is rethrown
            // below as an InvalidKeyException with the index 9 prefix.
            PBEKeySpec keySpec= (PBEKeySpec)engineGetKeySpec(key, PBEKeySpec.class);

            if (Debug != null) Debug.exit(16384L, sourceClassName, strings[11], engineGenerateSecret(keySpec));
            return engineGenerateSecret(keySpec);
        }
        catch(InvalidKeySpecException e) {
            if (Debug != null) Debug.exception(16384L, sourceClassName, strings[12], e);
            throw new InvalidKeyException(strings[9] + e.getMessage());
        }
    }

    static{
        // The table is filled and published before the Debug lookup, so every traced call can
        // index it.
        final String[] table= new String[13];
        table[0]= decode(toChars(""));
        table[1]= decode(toChars(""));
        table[2]= decode(toChars(""));
        table[3]= decode(toChars(""));
        table[4]= decode(toChars(""));
        table[5]= decode(toChars(""));
        table[6]= decode(toChars(""));
        table[7]= decode(toChars(""));
        table[8]= decode(toChars(""));
        table[9]= decode(toChars(""));
        table[10]= decode(toChars(""));
        table[11]= decode(toChars(""));
        table[12]= decode(toChars(""));
        strings= table;
        Debug= com.ibm.misc.Debug.getInstance(decode(toChars("")));
        sourceClassName= decode(toChars(""));
    }
}
