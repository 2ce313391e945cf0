/*
 * Produces and checks digital signatures by passing key tokens, message bytes and signature
 * buffers to native hardware calls through HIKM, and converts between DER and the raw forms those
 * calls use. sign and verify are the entry points. For a named algorithm they can wrap the digest
 * in a DER SEQUENCE of algorithm identifier and OCTET STRING. For the DSA path they convert
 * between a DER SEQUENCE of two INTEGERs and 40 raw bytes of r and s, then hand off to signRaw or
 * verifyRaw. Those two build the rule array, copy the input slices, make one native call and map
 * its return and reason codes to a result or an exception. The code, exit-data and signature
 * buffer fields are instance state that each call on the same object overwrites, and trace and
 * error text comes from a static string table built at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SignatureException;

/**
 * Signs and verifies data through the hardware digital signature services.
 */
final class Crypto {

  /**
   * Return Code Value.
   */
  private hikmNativeInteger returnCode = new hikmNativeInteger(0);

  /**
   * Reason Code Value.
   */
  private hikmNativeInteger reasonCode = new hikmNativeInteger(0);

  /**
   * Exit Data.
   */
  private byte[] exitData = new byte[4];

  /**
   * Exit Data Length.
   */
  private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);

  /**
   * Signature BitLength.
   */
  private hikmNativeInteger signatureBitLength = new hikmNativeInteger(0);

  
  /**
   * Length in bytes of signatureField. verifyRaw sets it to the signature slice length. signRaw
   * sets it to the buffer capacity before the call and reads it back afterwards to size the
   * returned signature.
   */
  private hikmNativeInteger signatureFieldLength ;

  
  /**
   * Per-call signature buffer passed to the native call: it holds the signature to check in
   * verifyRaw and receives the produced signature in signRaw.
   */
  private byte[] signatureField;  
  
  // Whether the hardware supports the longer signature buffers
   private boolean  longBuffers = false;
	
   /**
    * Capacity in bytes of the buffer signRaw offers the native signing call. 256 bytes holds a
    * 2048-bit signature, and the constructor raises it to 512 bytes, for 4096 bits, when long
    * buffers are supported.
    */
   private int maxSignatureLength = 256;
  
 
  /** Max digest length used for signing */
  private final int MAX_DIGEST_LENGTH = 64;

  /** Internal debugging */
  private static Debug debug;
  
  /** Class name */
  private static String className;

  /**
   * Message and trace text looked up by fixed index throughout the class, so reordering entries
   * changes which text each call site prints.
   */
  private static final  String[] strings;

  static {
	  // Each entry runs through xorChars and then xorToString; the array must keep at least 56
	  // slots because indexes up to 55 are used below.
	  String[] decoded = new String[56];
	  decoded[0] = xorToString( xorChars( "" ) );
	  decoded[1] = xorToString( xorChars( "" ) );
	  decoded[2] = xorToString( xorChars( "" ) );
	  decoded[3] = xorToString( xorChars( "" ) );
	  decoded[4] = xorToString( xorChars( "" ) );
	  decoded[5] = xorToString( xorChars( "" ) );
	  decoded[6] = xorToString( xorChars( "" ) );
	  decoded[7] = xorToString( xorChars( "" ) );
	  decoded[8] = xorToString( xorChars( "" ) );
	  decoded[9] = xorToString( xorChars( "" ) );
	  decoded[10] = xorToString( xorChars( "" ) );
	  decoded[11] = xorToString( xorChars( "" ) );
	  decoded[12] = xorToString( xorChars( "" ) );
	  decoded[13] = xorToString( xorChars( "" ) );
	  decoded[14] = xorToString( xorChars( "" ) );
	  decoded[15] = xorToString( xorChars( "" ) );
	  decoded[16] = xorToString( xorChars( "" ) );
	  decoded[17] = xorToString( xorChars( "" ) );
	  decoded[18] = xorToString( xorChars( "" ) );
	  decoded[19] = xorToString( xorChars( "" ) );
	  decoded[20] = xorToString( xorChars( "" ) );
	  decoded[21] = xorToString( xorChars( "" ) );
	  decoded[22] = xorToString( xorChars( "" ) );
	  decoded[23] = xorToString( xorChars( "" ) );
	  decoded[24] = xorToString( xorChars( "" ) );
	  decoded[25] = xorToString( xorChars( "" ) );
	  decoded[26] = xorToString( xorChars( "" ) );
	  decoded[27] = xorToString( xorChars( "" ) );
	  decoded[28] = xorToString( xorChars( "" ) );
	  decoded[29] = xorToString( xorChars( "" ) );
	  decoded[30] = xorToString( xorChars( "" ) );
	  decoded[31] = xorToString( xorChars( "" ) );
	  decoded[32] = xorToString( xorChars( "" ) );
	  decoded[33] = xorToString( xorChars( "" ) );
	  decoded[34] = xorToString( xorChars( "" ) );
	  decoded[35] = xorToString( xorChars( "" ) );
	  decoded[36] = xorToString( xorChars( "" ) );
	  decoded[37] = xorToString( xorChars( "" ) );
	  decoded[38] = xorToString( xorChars( "" ) );
	  decoded[39] = xorToString( xorChars( "" ) );
	  decoded[40] = xorToString( xorChars( "" ) );
	  decoded[41] = xorToString( xorChars( "" ) );
	  decoded[42] = xorToString( xorChars( "" ) );
	  decoded[43] = xorToString( xorChars( "" ) );
	  decoded[44] = xorToString( xorChars( "" ) );
	  decoded[45] = xorToString( xorChars( "" ) );
	  decoded[46] = xorToString( xorChars( "" ) );
	  decoded[47] = xorToString( xorChars( "" ) );
	  decoded[48] = xorToString( xorChars( "" ) );
	  decoded[49] = xorToString( xorChars( "" ) );
	  decoded[50] = xorToString( xorChars( "" ) );
	  decoded[51] = xorToString( xorChars( "" ) );
	  decoded[52] = xorToString( xorChars( "" ) );
	  decoded[53] = xorToString( xorChars( "" ) );
	  decoded[54] = xorToString( xorChars( "" ) );
	  decoded[55] = xorToString( xorChars( "" ) );
	  strings = decoded;

	  // Every trace site tests debug for null before building any text, so with a null instance no
	  // trace strings or hex dumps are built.
	  debug = Debug.getInstance( xorToString( xorChars( "" ) ) );
	  // Name passed as the class argument of every trace call.
	  className = xorToString( xorChars( "" ) );
  }
  /**
   * Default Constructor.
   */
  public Crypto() {
    if (debug != null) {
      debug.entry(16384L, className, strings[54]);
      
    }
    
    // The capability query runs once per instance, and its result fixes maxSignatureLength for the
    // life of the object.
    this.longBuffers = CryptoCapabilities.getIs4096RNGLSupported();
    
    // Switch to 512-byte signature buffers; otherwise the 256-byte default from the field
    // initializer stays.
    if(true == longBuffers){
    	this.maxSignatureLength = 512;
    }
    
    if (debug != null) {
    	
    	// Traces the reported capability level together with the chosen buffer mode.
    	String tempString = new String(CryptoCapabilities.getICSFlevel() + strings[55] + this.longBuffers);
        debug.exit(16384L, className, strings[54], tempString);
    	
    }
    
  }

  /**
   * Verify a raw signature.
   * 
   * @param publicKeyToken
   *          the key token passed to the hardware
   * @param message
   *          the message that was signed
   * @param start
   *          offset into the message
   * @param length
   *          end of message data
   * @param signature
   *          the signature to verify
   * @param offset
   *          offset into the signature
   * @param signatureLength
   *          end of signature data
   * @param checkDigestLength
   *          true to pass an empty rule array
   * @return boolean status of verification
   */
  private boolean verifyRaw(byte[] publicKeyToken, byte[] message, int start,
      int length, byte[] signature, int offset, int signatureLength,
      boolean checkDigestLength) {

    // The raw verifier works on index ranges: start and length are begin and end offsets into
    // message, and offset and signatureLength do the same for signature, so the byte counts are
    // the differences.
    if (debug != null) {
        Object[] arrayOfObject = { publicKeyToken, message, new Integer(start), new Integer(length), signature, new Integer(offset),
          new Integer(signatureLength), new Boolean(checkDigestLength) };
        debug.entry(8192L, className, strings[44], arrayOfObject); 
    }
    if (debug != null) {
        debug.text(8192L, className, strings[44], strings[41] ); 
        debug.text(8192L, className, strings[44], strings[32] + message.length);
         } 
    hikmNativeInteger recordIDLength = new hikmNativeInteger(publicKeyToken.length);
    // length is an end index, so start 4 with length 36 gives a 32-byte slice; an end before start
    // gives a negative size and the array allocation below throws NegativeArraySizeException.
    hikmNativeInteger messageLength = new hikmNativeInteger(length - start);
    byte[] messageNamedByString       = new byte[length - start];

    // A fresh native wrapper object is made for each call.
    HIKM jni = new HIKM();

    // Copy the slice so the native call sees a zero-based array holding exactly messageLength
    // bytes.
    System.arraycopy(message, start, messageNamedByString, 0, messageLength.getValue());

    // Create Hash Rule String
    
    hikmNativeInteger ruleArrayElementCount = null;
    byte[] ruleArray = null;
    // An empty rule array with count 0 is what the DSA path of verify asks for; the false case
    // sends one keyword from the string table.
    if (checkDigestLength) {
      ruleArrayElementCount = new hikmNativeInteger(0);
      ruleArray = new byte[0];
    }
    else {
      if (debug != null) 
        debug.text(8192L, className, strings[44], strings[47] ); 
    	ruleArrayElementCount = new hikmNativeInteger(1);
        try {
            // The keyword is encoded with the charset named in the string table; an unsupported
            // charset is treated as an internal error, not as a failed verification.
            ruleArray = new String(strings[15]).getBytes(strings[37] );
          } 
          catch (UnsupportedEncodingException uee) {
            if (debug != null) {
              debug.exception(8192L, className, strings[44], uee );
            }
            throw new InternalError( strings[27]);
          }
         
    }

    if (debug != null) 
      debug.text(8192L, className, strings[44], strings[42]); 
    
    // Copy the signature slice into the shared field; for example, offset 0 with signatureLength
    // 40 gives a 40-byte field holding a DSA r and s pair.
    signatureFieldLength = new hikmNativeInteger(signatureLength - offset);
    signatureField = new byte[signatureFieldLength.getValue()];
    
    System.arraycopy(signature, offset, signatureField, 0, signatureFieldLength.getValue());
    
    // Pre-call dump of every argument to the native call; the message bytes are not hex-dumped,
    // and a table entry stands in their place in the trace.
    if( null != debug ) {
    	HexDumpEncoder hde = new HexDumpEncoder();
        String exitDataDump = "" + hde.encodeBuffer(exitData);
        String ruleArrayDump = "\n" + hde.encodeBuffer(ruleArray);
        String keyDump = "" + hde.encodeBuffer(publicKeyToken);
        String messageDump = strings[30];
        String signatureDump = "\n" + hde.encodeBuffer( signatureField );
    	
        
        String s = strings[46]
			+ returnCode.getValue()
			+ strings[13]
			+ reasonCode.getValue()
			+ strings[35]
			+ exitDataLength.getValue()
			+ strings[25]
			+ exitDataDump
			+ strings[19]
			+ ruleArrayElementCount.getValue()
			+ strings[7]
			+ ruleArrayDump
			+ strings[28]
			+ recordIDLength.getValue()
			+ strings[21]
			+ keyDump
			+ strings[11]
			+ messageLength.getValue()
			+ strings[33]
			+ messageDump
			+ strings[49]
			+ signatureFieldLength.getValue()
			+ strings[17]
			+ signatureDump + "\n";
       debug.text(16384L, className, strings[44], s);
    	
    }
    
    // One native verify call. Its results land in returnCode, reasonCode and the exit data fields,
    // which are read below.
    try { 
    	 jni.CSNDDSVJ(returnCode, reasonCode, exitDataLength, exitData,
    				    		ruleArrayElementCount, ruleArray, recordIDLength, publicKeyToken, messageLength,
    				    		messageNamedByString, signatureFieldLength, signatureField);
    	
    } 
    catch (IllegalArgumentException iae) {
      if (debug != null) {
        debug.exception(8192L , className, strings[44], iae );
      }
      // An argument rejected by the native wrapper becomes an unchecked RuntimeException carrying
      // the cause text.
      throw new RuntimeException( strings[40] + iae );
    }
    
    // Post-call dump of the same arguments, so the code values before and after the call can be
    // compared.
    if( null != debug ) {
    	HexDumpEncoder hde = new HexDumpEncoder();
        String exitDataDump = "" + hde.encodeBuffer(exitData);
        String ruleArrayDump = "\n" + hde.encodeBuffer(ruleArray);
        String keyDump = "" + hde.encodeBuffer(publicKeyToken);
        String messageDump = strings[30];
        String signatureDump = "\n" + hde.encodeBuffer( signatureField );
      	String s = strings[51]
			+ returnCode.getValue()
			+ strings[13]
			+ reasonCode.getValue()
			+ strings[35]
			+ exitDataLength.getValue()
			+ strings[25]
			+ exitDataDump
			+ strings[19]
			+ ruleArrayElementCount.getValue()
			+ strings[7]
			+ ruleArrayDump
			+ strings[28]
			+ recordIDLength.getValue()
			+ strings[21]
			+ keyDump
			+ strings[11]
			+ messageLength.getValue()
			+ strings[33]
			+ messageDump
			+ strings[49]
			+ signatureFieldLength.getValue()
			+ strings[17]
			+ signatureDump + "\n";
      debug.text(16384L, className, strings[44], s);
    	
    }
    
    if ( debug != null) 
    { 
      String tempString = new String( strings[45]
				+ returnCode.getValue()
				+  strings[10] 
				+ reasonCode.getValue() );
      debug.text( 8192L, className, strings[44], tempString); 
    } 
    
    // These return/reason codes mean the signature did not verify
    if ( returnCode.getValue() == 4 &&  ( reasonCode.getValue() == 11000 || reasonCode.getValue() == 429 ) )
    { 
      if (debug != null)
          debug.exit(8192L, className, strings[52], false);  
      return false; 
    }

    // Any other non-zero return code is a service failure rather than a signature mismatch, so it
    // throws with both codes instead of returning false.
    if ( returnCode.getValue() != 0 ) {
      if (debug != null) { 
        String tempString = new String( strings[48]
				+ returnCode.getValue()
				+  strings[16] 
				+ reasonCode.getValue() );
        debug.text(8192L , className, strings[44], tempString); } 
        
        throw new RuntimeException( strings[53] 
    					+ returnCode .getValue() 
    					+ strings[50]
    					+ reasonCode.getValue() );
    }
    
    if (debug != null)
        debug.exit(8192L, className, strings[43], Boolean.valueOf(true)); 
    // Return code 0 means the signature verified.
    return true;
  }

  /**
   * Sign a hash value returning the raw signature
   * 
   * @param publicKeyToken
   *          the key token passed to the hardware
   * @param message
   *          the message to be signed
   * @param start
   *          offset into the message
   * @param length
   *          end of message to be signed
   * @param checkDigestLength
   *          true to pass an empty rule array
   * @return byte[] containing the signature
   */
  private byte[] signRaw(byte[] publicKeyToken, byte[] message, int start,
      int length, boolean checkDigestLength) {
    // The signature is built only after a successful call; the method either returns it or throws.
    byte[] signature = null;

    if (debug != null) {
        Object[] arrayOfObject = { publicKeyToken, message, new Integer(start), new Integer(length),
                new Boolean(checkDigestLength) };
        debug.entry(8192L, className, strings[9], arrayOfObject); 
    }
    if (debug != null) {
        debug.text(8192L, className, strings[9], strings[31] ); 
        debug.text(8192L, className, strings[9], strings[32] + message.length);
      // Tracing the message as text can fail on the charset, and that failure is ignored so
      // tracing never stops signing.
      try { 
        debug.text(8192L, className, strings[9], strings[23] + new String(message, strings[37]) ); }
      catch (UnsupportedEncodingException uee) { 
    
      } 
    } 
    
    hikmNativeInteger recordIDLength = new hikmNativeInteger(publicKeyToken.length);
    // length is an end index here too, so the native call sees length - start bytes.
    hikmNativeInteger messageLength = new hikmNativeInteger(length - start);
    byte[] messageNamedByString       = new byte[length - start];

    HIKM jni = new HIKM();
    // The key token is copied into recordID, which is the array passed to the native call and
    // dumped in the trace.
    byte[] recordID = new byte[recordIDLength.getValue()];
   
    System.arraycopy(publicKeyToken, 0, recordID, 0, recordIDLength.getValue());
    System.arraycopy(message, start, messageNamedByString, 0, messageLength.getValue());

    // Create Hash Rule String
   
    hikmNativeInteger ruleArrayElementCount = null;
    byte[] ruleArray = null;
    // true gives the empty rule array used by the DSA path of sign; false gives one keyword from
    // the string table, used for wrapped or plain digests.
    if (checkDigestLength) {
      ruleArrayElementCount = new hikmNativeInteger (0);
      ruleArray = new byte[0];
    }
    else {
    	ruleArrayElementCount = new hikmNativeInteger(1);
        try {
            ruleArray = new String(strings[15]).getBytes(strings[37]);
          } 
          catch (UnsupportedEncodingException uee) {
            if (debug != null) {
              debug.exception(8192L, className, strings[9], uee);
            }
            throw new InternalError(strings[27] );
          }
    }
    if (debug != null) 
      debug.text(8192L, className, strings[9], strings[14] ); 
    
    // The whole buffer is offered as capacity: the field length goes in as maxSignatureLength and
    // is read back after the call to size the result.
    signatureFieldLength = new hikmNativeInteger(this.maxSignatureLength);
    signatureField       = new byte[this.maxSignatureLength];

    if( null != debug ) {
    	HexDumpEncoder hde = new HexDumpEncoder();
        String exitDataDump = "" + hde.encodeBuffer(exitData);
        String ruleArrayDump = "\n" + hde.encodeBuffer(ruleArray);
        String keyDump = "" + hde.encodeBuffer(recordID);
        String messageDump = strings[30];
        String signatureDump = "\n" + hde.encodeBuffer( signatureField );
    	
    	 String s = strings[36]
			+ returnCode.getValue()
			+ strings[13]
			+ reasonCode.getValue()
			+ strings[35]
			+ exitDataLength.getValue()
			+ strings[25]
			+ exitDataDump
			+ strings[19]
			+ ruleArrayElementCount.getValue()
			+ strings[7]
			+ ruleArrayDump
			+ strings[28]
			+ recordIDLength.getValue()
			+ strings[21]
			+ keyDump
			+ strings[11]
			+ messageLength.getValue()
			+ strings[33]
			+ messageDump
			+ strings[26]
			+ signatureFieldLength.getValue()
			+ strings[20]
			+ signatureBitLength.getValue()
			+ strings[17]
			+ signatureDump + "\n";
		debug.text(16384L, className, strings[9], s);
        
    }
    
    try {
    	
    	// One native signing call, which fills signatureField and the shared code and length
    	// fields.
    	jni.CSNDDSGJ(returnCode, reasonCode, exitDataLength, exitData,
        		ruleArrayElementCount, ruleArray, recordIDLength, recordID, messageLength,	messageNamedByString, 
        		signatureFieldLength, signatureBitLength, signatureField);
    } 
    catch (IllegalArgumentException iae) {
      if (debug != null) {
        debug.exception(8192L, className,  strings[9], iae );
      }
      // An argument rejected by the native wrapper becomes an unchecked RuntimeException carrying
      // the cause text.
      throw new RuntimeException( strings[8] + iae );
    }
    if( null != debug ) {
    	HexDumpEncoder hde = new HexDumpEncoder();
        String exitDataDump = "" + hde.encodeBuffer(exitData);
        String ruleArrayDump = "\n" + hde.encodeBuffer(ruleArray);
        String keyDump = "" + hde.encodeBuffer(recordID);
        String messageDump = strings[30];
        String signatureDump = "\n" + hde.encodeBuffer( signatureField );
    	 String s = strings[29]
			+ returnCode.getValue()
			+ strings[13]
			+ reasonCode.getValue()
			+ strings[35]
			+ exitDataLength.getValue()
			+ strings[25]
			+ exitDataDump
			+ strings[19]
			+ ruleArrayElementCount.getValue()
			+ strings[7]
			+ ruleArrayDump
			+ strings[28]
			+ recordIDLength.getValue()
			+ strings[21]
			+ keyDump
			+ strings[11]
			+ messageLength.getValue()
			+ strings[33]
			+ messageDump
			+ strings[26]
			+ signatureFieldLength.getValue()
			+ strings[20]
			+ signatureBitLength.getValue()
			+ strings[17]
			+ signatureDump + "\n";
		debug.text(16384L, className, strings[9], s);
        
    }

    
    if (debug != null)  {
        String tempString = new String(strings[22]
				+ returnCode.getValue()
				+  strings[10]
				+ reasonCode.getValue() );
      debug.text(8192L, className, strings[9], tempString); 
     } 
    
    // A non-zero return code always throws, so the caller never receives the buffer contents from
    // a failed call.
    if ( returnCode.getValue() != 0 ) 
    { 
      if (debug != null) {
        String tempString = new String(strings[12]  
				+ returnCode.getValue()
				+  strings[16] 
				+ reasonCode.getValue() );
        debug.text(8192L, className, strings[9], tempString); 
       } 
      throw new RuntimeException( strings[34]
					+ returnCode.getValue() 
					+ strings[24] 
					+ reasonCode.getValue()	);
    }
    if (debug != null) 
    { 
        debug.text(8192L, className, strings[9], strings[18]  + signatureFieldLength.getValue()); 
      try { 
        // Rendering the signature as text may fail, and the exception is dropped so tracing cannot
        // break signing.
        debug.text(8192L, className, strings[9], strings[6]  + new String(signatureField, strings[37])); }
      catch (Exception e) 
      { 
    	  
      }
      
    }
    // Trim to the length held in signatureFieldLength after the call; for example, a 256-byte
    // signature in a 512-byte buffer returns 256 bytes.
    signature = new byte[ signatureFieldLength.getValue()];
    System.arraycopy( signatureField, 0, signature, 0, signature.length);

    if (debug != null)
        debug.exit(8192L, className, strings[9], signature);
    return signature;
  }

  /**
   * Signs the message and returns a signature.
   * 
   * @param publicKeyToken
   *          the key token passed to the hardware
   * @param message
   *          message to sign
   * @param offset
   *          offset into the message
   * @param length
   *          the length of the message
   * @param checkDigestLength
   *          wrap the digest, limited to the maximum digest length
   * @param algorithm
   *          the signature algorithm name, empty for a raw DSA signature
   * @return the signature
   */
  byte[] sign(byte[] publicKeyToken, byte[] message, int offset, int length, boolean checkDigestLength, String algorithm)
      throws SignatureException {
    byte[] rawSignature = null;
    int signatureLength = 0;
    int msgLength = 0;

    if (debug != null) {
    Object[] aa = {publicKeyToken, message, new Integer(offset), new Integer(length), algorithm };
      debug.entry(16384L, className, strings[2], aa); 
    }
    // With checkDigestLength, length is treated as a byte count capped at MAX_DIGEST_LENGTH: 32
    // stays 32 and 100 becomes 64. Without it, msgLength is set later from length - offset.
    if (checkDigestLength)
      msgLength = (length > MAX_DIGEST_LENGTH ? MAX_DIGEST_LENGTH : length);

    if (algorithm.length() == 0) { // Raw DSA
      // Each of r and s takes 20 bytes, so the raw result needs at least 40 bytes. A shorter one
      // makes arraycopy throw IndexOutOfBoundsException, which the IOException handler does not
      // catch.
      int dsa_sign_size = 20;
      // dsa returns r concatenated with s, each of size dsa_sign_size
      byte[] sigPart = new byte[dsa_sign_size];
      // The DSA path signs message from offset up to the end index length with an empty rule
      // array; msgLength is not used here.
      rawSignature = signRaw(publicKeyToken, message, offset, length, true);

      try {
        DerOutputStream outputBuffer = new DerOutputStream(100);
        System.arraycopy(rawSignature, 0, sigPart, 0, dsa_sign_size);
        // The unsigned conversion (signum 1) keeps a leading byte of 0x80 or more positive, and
        // DER then prefixes a zero byte, so a 20-byte value can encode as 21 content bytes.
        outputBuffer.putInteger(new BigInteger(1, sigPart));
        // The second 20 bytes are s; sigPart is reused and fully overwritten.
        System.arraycopy(rawSignature, dsa_sign_size, sigPart, 0,
            dsa_sign_size);

        outputBuffer.putInteger(new BigInteger(1, sigPart));

        // DER SEQUENCE of r and s
        DerValue outputValue = new DerValue((byte) 48,
            outputBuffer.toByteArray()); 
        if (debug != null)
            debug.exit(16384L, className, strings[4], outputValue.toByteArray());
        // The result is SEQUENCE { INTEGER r, INTEGER s }, the usual DER form of a DSA signature.
        return outputValue.toByteArray();
      }
      catch (IOException ioe) {
        if (debug != null) {
          debug.exception(16384L, className, strings[2], ioe);
        }
        // Encoding errors are reported as SignatureException, the checked type declared by sign.
        throw new SignatureException(strings[0]);
      }

    }
    else { // all other supported hash algorithm
      
      byte[] digest = null;
      if (debug != null)
          debug.text(16384L, className, strings[2], strings[3] );
      if (checkDigestLength) { 
        
        // MS holds msgLength bytes starting at message[offset]; if message is too short, arraycopy
        // throws and the catch below turns that into SignatureException.
        byte[] MS = new byte[msgLength];

        try {
          // Wrap the digest with its algorithm identifier
          DerOutputStream outputBuffer = new DerOutputStream();
          System.arraycopy(message, offset, MS, 0, msgLength);
          DerOutputStream algoid = new DerOutputStream();
          // The algorithm name is looked up as an AlgorithmId; an unknown name throws and is
          // reported as SignatureException.
          AlgorithmId aid = AlgorithmId.getAlgorithmId(algorithm);
          aid.encode(algoid);

          // Builds SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }, where tag 4 is OCTET
          // STRING; this encoded structure, not the bare digest, is what gets signed.
          DerValue[] digestobj = new DerValue[2];
          digestobj[0] = new DerValue(algoid.toByteArray());
          digestobj[1] = new DerValue((byte) 4, MS);
          outputBuffer.putSequence(digestobj);
          byte[] mb = outputBuffer.toByteArray();
          digest = mb;

          // msgLength now counts the encoded bytes, because signRaw reads digest from index 0 up
          // to msgLength.
          msgLength = digest.length;
        }
        catch (Exception e) {
          if (debug != null)
              debug.exception(16384L, className, strings[2], e);
          throw new SignatureException(strings[5] );
        }
      }
      else {
        // Without wrapping, the bytes from offset up to the end index length are signed as they
        // are.
        digest = new byte[length - offset];
        System.arraycopy(message, offset, digest, 0, digest.length);
        msgLength = digest.length;
      }
      // false selects the one-keyword rule array, and start 0 with end msgLength covers the whole
      // digest array.
      rawSignature = signRaw(publicKeyToken, digest, 0, msgLength, false); 
      if (debug != null)
          debug.exit(16384L, className, strings[1], rawSignature);
      
      return rawSignature;
    }
  }


  /**
   * Verifies the signed message using the public key.
   * 
   * @param publicKeyToken
   *          the key token passed to the hardware
   * @param message
   *          message to sign
   * @param offset
   *          offset into the message
   * @param length
   *          the length of the message
   * @param signature
   *          Signature to be verified. (byte array)
   * @param sigoffset
   *          offset of signature into byte array
   * @param siglength
   *          end of signature in the byte array
   * @param derFormat
   *          DER formatting signature
   * @param checkDigestLength
   *          wrap the digest, limited to the maximum digest length
   * @param algorithm
   *          Hash/signing algorithm
   * @return true if verification successful, otherwise false
   */
  boolean verify(byte[] publicKeyToken, byte[] message, int offset, int length,
      byte[] signature, int sigoffset, int siglength, boolean derFormat,
      boolean checkDigestLength, String algorithm) throws SignatureException {
    boolean status = false;
    byte[] rawSignature = null;
    int signatureLength = 0;
    int msgLength = 0;

    if (debug != null) {
    Object[] aa = { publicKeyToken, message, new Integer(offset), new Integer(length), signature, 
			   new Integer(sigoffset), new Integer(siglength), new Boolean(derFormat), algorithm };
      debug.entry(16384L, className, strings[39], aa); 
    }
    if (derFormat) { // DER encoded DSA signature, converted to raw r and s
      // r and s are each fixed at 20 bytes, so rawSignature is 40 bytes with r first.
      int dsa_sign_size = 20;
      rawSignature = new byte[dsa_sign_size + dsa_sign_size];

      try {
        // Reads a DER SEQUENCE from the signature array and takes its first two entries as r and
        // s.
        DerInputStream derSig = new DerInputStream(signature);

        DerValue[] sig = derSig.getSequence(2);
        // toByteArray gives two's complement, so a value with its top bit set carries an extra
        // leading zero byte.
        byte[] r = sig[0].getInteger().toByteArray();
        byte[] s = sig[1].getInteger().toByteArray();

        int len = r.length;
        // A value longer than 20 bytes keeps its last 20, so 21 bytes copies from index 1 and
        // drops the sign byte. A shorter value is right-aligned over zero padding, so 19 bytes
        // lands at index 1.
        if (len > dsa_sign_size)
          System.arraycopy(r, len - dsa_sign_size, rawSignature, 0,
              dsa_sign_size);
        else
          System.arraycopy(r, 0, rawSignature, dsa_sign_size - len, len);
        // s gets the same fitting into bytes 20 to 39; for example, an 18-byte s starts at index 2
        // * 20 - 18 = 22.
        len = s.length;
        if (len > dsa_sign_size)
          System.arraycopy(s, len - dsa_sign_size, rawSignature,
              dsa_sign_size, dsa_sign_size);
        else
          System.arraycopy(s, 0, rawSignature, 2 * dsa_sign_size - len, len);

      }
      catch (IOException ioe) {
        if (debug != null) {
          debug.exception(16384L, className, strings[39], ioe);
        }
        // Parse failures surface as SignatureException with the cause text appended.
        throw new SignatureException(strings[38] + ioe);
      }

      // true selects the empty rule array, matching the DSA path in sign, and the message range is
      // passed through unchanged.
      status = verifyRaw(publicKeyToken, message, offset, length, rawSignature, 0,
          rawSignature.length, true);

      if (debug != null)
          debug.exit(16384L, className, strings[39], status); 
      return status;
    }
    else { // all other supported hash algorithm

      byte[] digest = null;

      // Wrapping mirrors sign, so the checked bytes are the same ones sign would have signed for
      // the same arguments.
      if (checkDigestLength) {
        // length is a byte count capped at 64 here, as in sign.
        msgLength = (length > MAX_DIGEST_LENGTH ? MAX_DIGEST_LENGTH : length);
        byte[] MS = new byte[msgLength];

        try {
          // Wrap the digest with its algorithm identifier
          DerOutputStream outputBuffer = new DerOutputStream();
          System.arraycopy(message, offset, MS, 0, msgLength);
          DerOutputStream algoid = new DerOutputStream();
          AlgorithmId aid = AlgorithmId.getAlgorithmId(algorithm);
          aid.encode(algoid);

          DerValue[] digestobj = new DerValue[2];
          digestobj[0] = new DerValue(algoid.toByteArray());
          digestobj[1] = new DerValue((byte) 4, MS);
          outputBuffer.putSequence(digestobj);
          byte[] mb = outputBuffer.toByteArray();
          digest = mb;
          msgLength = digest.length;
        } 
        catch (Exception e) {
          if (debug != null)
              debug.exception(16384L, className, strings[39], e);
          // Any failure while building the wrapper, including an unknown algorithm name or a short
          // message, becomes a SignatureException.
          throw new SignatureException(strings[0]);
        }
      }
      else {
        // Unwrapped input is message from offset up to the end index length, copied so verifyRaw
        // can use start 0.
        digest = new byte[length - offset];
        System.arraycopy(message, offset, digest, 0, digest.length);
        msgLength = digest.length;
      }
      // The signature goes in with its own offset and end index, and verifyRaw copies that slice.
      status = verifyRaw(publicKeyToken, digest, 0, msgLength, signature, sigoffset, siglength, false);
       if (debug != null)
          debug.exit(16384L, className, strings[39], status); 
      return status;
    }
  }

  // Strings shorter than two characters get their first character masked
  private static char[] xorChars(String inStr ) {
	  // Works on the new array from toCharArray, so the caller's string is untouched.
	  char[] inChar = inStr.toCharArray();
	  // Empty input is returned before any masking.
	  if ( inChar.length == 0 ) {
		  return inChar;
	  }
	  int len1;
	  // The loop body runs once: length 0 was handled above, so the condition never repeats it,
	  // and inputs of two or more characters return unmasked.
	  do {
		  len1 = inChar.length;
		  if ( len1 >= 2 ) {
			  return inChar;
		  }
	  } while ( len1 == 0 );
	  // Only a one-character input reaches this point. Its character is masked with 71 here and
	  // then again with 108 by xorToString at position 0.
	  inChar[0] ^= (char)71;
	  return inChar;
  }
  
  // Masks every character with a five-character rotating key
  private static String xorToString(char[] inChar ) {
	  int len = inChar.length;
	  // An empty array skips the do-while, which would otherwise read index 0.
	  if ( len == 0 ) {
		  return String.valueOf(inChar).intern();
	  }
	  int i = 0;
	  do {
		  char xorCh = inChar[i];
		  // The key is chosen by position modulo 5: positions 0 and 5 use 108, 1 and 2 use 66, 3
		  // uses 73 and 4 uses 71. For example, position 7 gives 7 % 5 = 2, so 66. Masking with
		  // the same key twice restores a character, so the mapping undoes itself.
		  switch ( i % 5 ) {
		  case 0:
			  xorCh ^= (char)108;
			  break;
		  case 1:
			  xorCh ^= (char)66;
			  break;
		  case 2:
			  xorCh ^= (char)66;
			  break;
		  case 3:
			  xorCh ^= (char)73;
			  break;
		  default:
			  xorCh ^= (char)71;
			  break;
		  }
		  // Masks in place, so the passed array is changed.
		  inChar[i] = xorCh;
		  i++;
	  } while ( i < len );
	  String xorStr1 = String.valueOf(inChar);
	  // Interning returns the canonical String instance for this content.
	  return xorStr1.intern();
  }
  
}
