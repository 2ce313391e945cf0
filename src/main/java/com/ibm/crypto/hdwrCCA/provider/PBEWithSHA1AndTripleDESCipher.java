/*
 * Provides a password-based cipher: engineInit turns a password key plus an 8-byte salt and an
 * iteration count into a 24-byte DESede key and an 8-byte IV, and hands them to a DESedeCipher
 * with a fixed mode and padding. Every update, final, wrap and unwrap call then delegates to that
 * inner cipher, so an init call must come before any of them. The salt and iteration count stay in
 * fields after init so engineGetParameters can return them for later decryption. Each method
 * reports entry, exit and errors to a shared Debug object when one was created, using names from a
 * table built once at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * PBEWithSHA1AndTripleDESCipher derives a DESede key and IV from a password
 * by iterated hashing and encrypts/decrypts using DESedeCipher
 *
 * @see javax.crypto.CipherSpi
 */
public final class PBEWithSHA1AndTripleDESCipher extends CipherSpi{

	/**
	 * Used as the hash round count for key derivation; it keeps its last value across inits, so an
	 * init without a spec reuses the count set by an earlier init, or 10 if none set it.
	 */
	protected int iterationCount = 10;
	/**
	 * Null until the first successful init, which engineGetParameters relies on to return null;
	 * after init it holds exactly 8 bytes.
	 */
	protected byte[] salt;
	/**
	 * Created once in the constructor; every cipher operation of this class is forwarded to it.
	 */
	protected DESedeCipher cipher;
	private static Debug debug = null;
	private static String debugSourceName = null;
	/**
	 * All trace labels and exception messages come from this table by index, so an index change
	 * here alters every message that uses it.
	 */
	private static final String[] stringTable;
	
	
	
	static{
		// The table has 33 slots, matching the highest index 32 used for the digest name.
		String[] strings = new String[33];
		for (int index = 0; index < strings.length; index++) {
		    // Each entry runs through both helpers, first prepareChars and then xorToString, so
		    // all entries are interned strings.
		    strings[index] = xorToString(prepareChars(""));
		}
		stringTable = strings;
		// When getInstance yields null, every debug != null guard below skips tracing entirely.
		debug = Debug.getInstance(xorToString(prepareChars("")));
		debugSourceName = xorToString(prepareChars(""));
	}	

	
/**
 * Creates the underlying DESede cipher with a fixed mode and padding.
 * 
 * @exception NoSuchAlgorithmException if the mode is rejected by DESedeCipher
 */
public PBEWithSHA1AndTripleDESCipher() 
                    throws NoSuchAlgorithmException, NoSuchPaddingException{
    // The same trace pattern repeats in every method: entry and exit with the method label, plus
    // text or exception calls on failure paths.
    if (debug != null) 
                      debug.entry(16384L, debugSourceName, stringTable[9]);
    // Security check
    IBMJCECCA.initialize();
    // The provider must verify this class before any cipher is built; an unverified class gets a
    // SecurityException and no inner cipher.
    if (!IBMJCECCA.isVerified(this.getClass())) {
        if (debug != null ) debug.text( 16384L, debugSourceName,
                                            stringTable[9], stringTable[10]);
        throw new SecurityException (stringTable[10]);
    } 
    cipher = new DESedeCipher();
    // Mode and padding are fixed here and the setters of this class only accept these same names,
    // so callers cannot change them.
    cipher.engineSetMode(stringTable[8]);
    cipher.engineSetPadding(stringTable[1]);
    if (debug != null) debug.exit(16384L, debugSourceName, stringTable[9]); 
}

/**
 * Only the mode set in the constructor is accepted
 * 
 * @param s the mode to use for the cipher
 */
protected void engineSetMode( String s ) throws NoSuchAlgorithmException {
  if (debug != null) debug.entry(16384L, debugSourceName, stringTable[26], s);
  // A null mode is accepted as a no-op; any other value must match the fixed mode ignoring case,
  // else NoSuchAlgorithmException.
  if ((s != null) && !s.equalsIgnoreCase(stringTable[8])) {
    if (debug != null ) debug.text( 16384L, debugSourceName, stringTable[26],
                                                            stringTable[27]+s);
    throw new NoSuchAlgorithmException (stringTable[27]+s);
  }
  if (debug != null) debug.exit(16384L, debugSourceName, stringTable[26]); 
}

/*No other padding scheme accetable*/
protected void engineSetPadding( String s ) throws NoSuchPaddingException{
  if (debug != null) debug.entry(16384L, debugSourceName, stringTable[2], s);
  // As with the mode, null passes and only the fixed padding name, compared ignoring case, is
  // accepted.
  if ((s != null) && !s.equalsIgnoreCase(stringTable[1])) {
    if (debug != null ) debug.text( 16384L, debugSourceName, stringTable[2],
                                                            stringTable[0]+s);
    throw new NoSuchPaddingException (stringTable[0]+s);
  }
  if (debug != null) debug.exit(16384L, debugSourceName, stringTable[2]); 
}

/* Method to get the Block Size*/
protected int engineGetBlockSize(){
  if (debug != null) debug.entry(16384L, debugSourceName, stringTable[12]);
  // Block and output sizes come from the inner DESede cipher, since this class adds no data of its
  // own.
  int i = cipher.engineGetBlockSize();
  if (debug != null) debug.exit(16384L, debugSourceName, stringTable[12], i);
  return i;
}


/* Method to get Output Size*/
protected int  engineGetOutputSize( int i ){
  if (debug != null) debug.entry(16384L, debugSourceName, stringTable[11], new Integer(i));
  int iReponse = cipher.engineGetOutputSize(i);
  if (debug != null) debug.exit(16384L, debugSourceName, stringTable[11], iReponse);
  return iReponse;
}


/* Method to get IV*/
protected byte[]  engineGetIV(){
  if (debug != null) debug.entry(16384L, debugSourceName, stringTable[3]);
  // Returns the IV the inner cipher holds, which is the one derived from the second salt half
  // during init.
  byte abyte0[] = cipher.engineGetIV();
  if (debug != null) debug.exit(16384L, debugSourceName, stringTable[3], abyte0);
  return abyte0;
}


/* Method to get parameters*/
protected AlgorithmParameters  engineGetParameters(){
  if (debug != null) debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[24]);
 AlgorithmParameters algorithmparameters = null;
  // Before any init there is no salt to report, so null is returned.
  if( salt == null )
     return null;
  PBEParameterSpec pbeparameterspec =new PBEParameterSpec( salt, iterationCount );
  
  String s = stringTable[20];
  // Prefers the provider named by entry 20 when it is installed and falls back to entry 22;
  // engineInit picks its digest provider the same way.
  if (Security.getProvider(stringTable[20]) == null) {
     s = stringTable[22];
  }
  try{
     // Lookup failures become unchecked RuntimeExceptions because engineGetParameters cannot throw
     // checked ones.
     algorithmparameters = AlgorithmParameters.getInstance(stringTable[25], s);
  } catch ( NoSuchAlgorithmException nosuchalgorithmexception ) {
      if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[24], nosuchalgorithmexception);
      throw new RuntimeException(stringTable[21]);
  } catch ( NoSuchProviderException nosuchproviderexception ) {
      if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[24], nosuchproviderexception);
      throw new RuntimeException(stringTable[21]);
  }
  
  try{
    // The PBE spec carries the current salt and iteration count, so a decrypting side can be
    // initialised from these parameters.
    algorithmparameters.init( pbeparameterspec );
  } catch ( InvalidParameterSpecException invalidparameterspecexception ) {
      if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[24], invalidparameterspecexception);
      throw new RuntimeException(stringTable[23]);
  }
  if (debug != null) debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[24], algorithmparameters);
  return algorithmparameters;
}


/*Decryption and unwrapping require parameters for initialization*/
protected void engineInit( int i, Key key, SecureRandom securerandom )
                                            throws InvalidKeyException {
    
    if (debug != null) {
        Object[] args = { new Integer(i), key, securerandom };
        debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], args);
    }


    // Modes 2 and 4 are Cipher.DECRYPT_MODE and Cipher.UNWRAP_MODE; they need the salt and count
    // used at encryption, which this overload has no way to receive.
    if (( i == 2 ) || ( i == 4 )) {
        if (debug != null) debug.text( 16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], stringTable[6] );
        throw new InvalidKeyException(stringTable[6]);
    }
    try
    {
         // A null spec makes the main init draw a fresh random salt and keep the current iteration
         // count.
         engineInit( i, key, (AlgorithmParameterSpec)null, securerandom );
    }
    catch ( InvalidAlgorithmParameterException invalidalgorithmparameterexception )
    {
        if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], invalidalgorithmparameterexception);
        // The checked parameter exception cannot leave this overload's signature, so it is
        // rethrown unchecked with the same message.
        throw new RuntimeException( invalidalgorithmparameterexception.getMessage() );
    }
    if (debug != null) debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5]);
}


protected void engineInit( int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom ) throws InvalidKeyException, InvalidAlgorithmParameterException {
   
  if (debug != null) {
      Object[] args = { new Integer(i), key, algorithmparameterspec, securerandom };
      debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], args);
  }
  // Only decrypt mode is refused here without a spec; the three-argument overload additionally
  // refuses unwrap mode.
  if (( i == 2 ) && ( algorithmparameterspec == null )) {
        if (debug != null) debug.text( 16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], stringTable[6] );
        throw new InvalidAlgorithmParameterException(stringTable[6]);
  }
  try{
    // The key must be non-null and its algorithm name, upper-cased, must start with the same name
    // engineGetParameters requests from AlgorithmParameters; otherwise InvalidKeyException.
    if ((key == null) ||!key.getAlgorithm().toUpperCase().startsWith(stringTable[25])) {
        if (debug != null) debug.text( 16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], stringTable[31] );
        throw new InvalidKeyException(stringTable[31]);
    }
      
    // The encoded key bytes serve as the password and are mixed into every hash round below.
    byte abyte0[] = key.getEncoded();
    if (algorithmparameterspec == null){
        // Without a spec a new 8-byte salt is drawn from the given SecureRandom, so that random
        // source must not be null in this case.
        salt = new byte[8];
        securerandom.nextBytes(salt);
    } else {
        if (algorithmparameterspec instanceof PBEParameterSpec) {
             salt = ((PBEParameterSpec)algorithmparameterspec).getSalt();
             // Salts of any length other than 8 are rejected, since derivation splits the salt
             // into two halves of 4 bytes.
             if(salt.length != 8) {
                if (debug != null) debug.text( 16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], stringTable[30] );
                throw new InvalidAlgorithmParameterException(stringTable[30]);
             }
             iterationCount = ((PBEParameterSpec)algorithmparameterspec).getIterationCount();
        } else {
            if (debug != null) debug.text( 16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], stringTable[29] );
            throw new InvalidAlgorithmParameterException(stringTable[29]);
        }
    }
    MessageDigest messagedigest;
    if (Security.getProvider(stringTable[20]) == null){
        // The digest algorithm name comes from entry 32, taken from the preferred provider when
        // installed, else the fallback provider.
        messagedigest = MessageDigest.getInstance(stringTable[32], stringTable[22]);
    } else {
        messagedigest = MessageDigest.getInstance(stringTable[32], stringTable[20]);
    }
    int j = 0;
    // j ends at 4 only when bytes 0 to 3 equal bytes 4 to 7; any mismatch breaks out with j below
    // 4.
    for( j = 0; j < 4; j++ ) {
         if (salt[j] != salt[j + 4]){
             break;
         }
    }
    // both salt halves equal: scramble the first half
    if (j == 4) {
        // With equal halves both derivation passes would hash the same input, so bytes of the
        // first half are rewritten in place before hashing.
        for( j = 0; j < 2; j++ ){
            byte byte1 = salt[j];
            salt[j] = salt[3 - j];
            salt[2] = byte1;
        }
    }
   
    byte[] abyte2 = null;
    IvParameterSpec ivparameterspec =null;
    byte byte0[] = null;
    // first half of the salt yields 16 key bytes, second half 8 key bytes and the IV
    for( j = 0; j < 2; j++ ){
        // Each pass takes one 4-byte half: j = 0 copies salt bytes 0 to 3, j = 1 copies bytes 4 to
        // 7.
        byte abyte1[] = new byte[ salt.length / 2 ];
        System.arraycopy( salt, j * ( salt.length / 2 ), abyte1, 0, abyte1.length);
        // Round one hashes the 4 salt bytes then the password; each later round hashes the
        // previous digest then the password. With a count of 10 each half goes through 10 digests;
        // with a count of 0 the half stays 4 bytes and the 16-byte copy below throws
        // ArrayIndexOutOfBoundsException.
        for( int k = 0; k < iterationCount; k++ ){
            messagedigest.update(abyte1);
            messagedigest.update(abyte0);
            abyte1 = messagedigest.digest();
        }
        if (j == 0){
            abyte2 = new byte[24];
            // The first half supplies key bytes 0 to 15, which requires a digest of at least 16
            // bytes.
            System.arraycopy(abyte1, 0, abyte2, 0, 16);
        } else {
             // The second half's digest bytes 0 to 7 fill key bytes 16 to 23 and its bytes 8 to 15
             // become the IV, so the IV depends on the salt and password only.
             System.arraycopy(abyte1, 0, abyte2, 16, 8);
             ivparameterspec =new IvParameterSpec( abyte1, 8, 8);
        }
    }
    // Both passes are done with the password bytes by this point, so the array returned by
    // getEncoded is zero-filled.
    Arrays.fill(abyte0, (byte)0);
    DESedeKey desedekey = new DESedeKey(abyte2);
    // The inner cipher is initialised with the same mode and random source, so wrap and unwrap
    // modes also reach DESedeCipher through this call.
    cipher.engineInit(i, desedekey, ivparameterspec, securerandom);
  }catch( NoSuchAlgorithmException nosuchalgorithmexception ) {
      if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], nosuchalgorithmexception);
      // Missing digest algorithm or provider is reported unchecked, keeping the message of the
      // original exception.
      throw new RuntimeException(nosuchalgorithmexception.getMessage());
  }catch( NoSuchProviderException nosuchproviderexception ){
      if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], nosuchproviderexception);
      throw new RuntimeException(nosuchproviderexception.getMessage ());
  }
  if (debug != null) debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5]);
}

protected void engineInit(int cipherMode, Key key, AlgorithmParameters param, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    PBEParameterSpec spec = null;

    if (debug != null) {
        Object[] args = { new Integer(cipherMode), key, param, random };
        debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], args);
    }

    // A null parameters object leaves spec null, which the spec overload treats as asking for a
    // random salt.
    if (param != null) {
        try {
            // Parameters that cannot be read as a PBEParameterSpec are rejected with
            // InvalidAlgorithmParameterException.
            spec = param.getParameterSpec(PBEParameterSpec.class);
        } catch (InvalidParameterSpecException ex) {
            if (debug != null) {
                debug.text( 16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5], stringTable[28]);
            }
            throw new InvalidAlgorithmParameterException(stringTable[28]);
        }
    }
    engineInit(cipherMode, key, spec, random);
    if (debug != null) debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[5]);
}


protected byte[] engineUpdate( byte abyte0[], int i, int j ){
    if (debug != null) {
        Object[] args = { abyte0, new Integer(i), new Integer(j) };
        debug.entry(16384L, debugSourceName, stringTable[7], args);
    }
    // Updates and finals pass straight through; the derived key and IV inside the inner cipher do
    // all the work.
    byte aresponse [] = cipher.engineUpdate(abyte0, i, j);
    if (debug != null) debug.exit(16384L, debugSourceName, stringTable[7], aresponse);
    return aresponse;
}

protected int   engineUpdate( byte[] abyte0, int i, int j,  byte[] abyte1,  int k  )
    throws ShortBufferException
    {
    if (debug != null) {
        Object[] args = { abyte0, new Integer(i), new Integer(j), abyte1, new Integer(k) };
        debug.entry(16384L, debugSourceName, stringTable[7], args);
    }
    int iReponse = cipher.engineUpdate(abyte0, i, j, abyte1, k);
    if (debug != null) debug.exit(16384L, debugSourceName, stringTable[7], iReponse);
    return iReponse;
}

protected byte[] engineDoFinal(byte abyte0[], int i, int j)
                        throws IllegalBlockSizeException,
                            BadPaddingException
{
  if (debug != null) {
      Object[] args = { abyte0, new Integer(i), new Integer(j) };
      debug.entry(16384L, debugSourceName, stringTable[4], args);
  }
  // Finishes the current operation in the inner cipher, which also applies or strips the fixed
  // padding.
  byte aresponse [] = cipher.engineDoFinal(abyte0, i, j);
  if (debug != null) debug.exit(16384L, debugSourceName, stringTable[4], aresponse);
  return aresponse;
}


protected int  engineDoFinal(   byte[] input,    int i,   int j,   byte[] output,  int k  )
    throws ShortBufferException,
            IllegalBlockSizeException,
            BadPaddingException
{
  if (debug != null) {
      Object[] args = { input, new Integer(i), new Integer(j),  output, new Integer(k)};
      debug.entry(16384L, debugSourceName, stringTable[4], args);
  }
  int iReponse = cipher.engineDoFinal(input, i, j, output, k);
  if (debug != null) debug.exit(16384L, debugSourceName, stringTable[4], iReponse);
  return iReponse;
}



protected int engineGetKeySize( Key key )
{

  // Reported size comes from the inner cipher for the given key; this call is not traced.
  return cipher.engineGetKeySize(key);
}


protected byte[] engineWrap( Key key ) throws IllegalBlockSizeException, InvalidKeyException{
      if (debug != null) debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[16], key);
      byte[] x = null;
      // Only secret keys can be wrapped; public and private keys are refused before any encryption
      // takes place.
      if( key instanceof PublicKey ) {
         InvalidKeyException e = new InvalidKeyException(stringTable[14]);
         if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[16], e);
         throw e;
      }
      if( key instanceof PrivateKey ){
         InvalidKeyException e = new InvalidKeyException(stringTable[15]);
         if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[16], e);
         throw e;
      }
      try {
         byte[] keyBytes = key.getEncoded();
         // A key with no encoding has nothing to encrypt and is rejected.
         if ((keyBytes == null)||(keyBytes.length == 0)) {
            if (debug != null) debug.text( 16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[16], stringTable[13] );
            throw new InvalidKeyException(stringTable[13]);
         }  
         // Wrapping is a plain final encryption of the encoded key bytes, so the cipher must
         // already be initialised for wrapping.
         x = engineDoFinal( keyBytes, 0, keyBytes.length );
      }catch(BadPaddingException bpe){
        if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[16], bpe);
      }
      if (debug != null) debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[16], x);
      return x;
   }


protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
                throws InvalidKeyException, NoSuchAlgorithmException{
 
  if (debug != null) {
      Object[] args = {wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType)};
      debug.entry(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[18], args);
  }
  SecretKey key =null;
  byte[] keyMaterial;
  try {
     // The wrapped bytes are decrypted before the key type is looked at; padding and block size
     // failures both become an InvalidKeyException without a message.
     keyMaterial = engineDoFinal(wrappedKey, 0 , wrappedKey.length);
  } catch(BadPaddingException bpe) {
     if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[18], bpe);
     throw new InvalidKeyException();
  }catch(IllegalBlockSizeException none) {
    if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[18], none);
     throw new InvalidKeyException();
  }
  // Public and private types are refused after decryption with IllegalArgumentException; a type
  // outside the three Cipher constants leaves key null, so null is returned.
  switch (wrappedKeyType) {
     case Cipher.PUBLIC_KEY: {
             IllegalArgumentException e = new IllegalArgumentException(stringTable[17]);
             if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[18], e);
             throw e; 
          }
     case Cipher.PRIVATE_KEY: { 
             IllegalArgumentException e = new IllegalArgumentException(stringTable[19]);
             if (debug != null) debug.exception(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[18], e);
             throw e;
          }
     case Cipher.SECRET_KEY: { 
             // Only the secret key case builds a key, from the recovered bytes and the caller's
             // algorithm name.
             key = ConstructKeys.toSecretKey(keyMaterial, wrappedKeyAlgorithm);
             break;
          }
  }
  if (debug != null) debug.exit(16384L, PBEWithSHA1AndTripleDESCipher.debugSourceName, stringTable[18], key);
  return key;
}


    // A single character is flipped; an empty string is returned as it is.
    private static char[]
    prepareChars
    (
        String  s
    )
    {
        char[] r = s.toCharArray();
        // An empty string comes back as an empty array, unchanged.
        if ( r.length == 0 ) return r;

        // The loop body runs only for a one-character string, whose single character is XORed with
        // 0x42 before returning; longer strings fall through unchanged.
        while ( r.length < 2 )
        {
            if ( r.length != 0 ) { r[ 0 ] ^= 0x42; return r; }
       }

        return r;
    }


    // Decodes one entry of the string table with a five-byte repeating key.
    private static String xorToString( char[] array )
    {
        // An empty array is interned directly, since the XOR loop below runs at least once.
        if ( array.length == 0 ) return new String( array ).intern();
        int j = 0;
        do
        {
            // The XOR value is chosen by position modulo 5 from five fixed values, so index 7 uses
            // the same value as index 2; the array is changed in place before the string is built.
            int k = j % 5;
            array[ j ] ^= ( k == 0 ? 0x22 : k == 1 ? 0x52 :
                        k == 2 ? 0x18 : k == 3 ? 0x58 : 0x42 );
            j++;
        }
        while ( j < array.length );

        return new String( array ).intern();
    }




  
}
