/*
 * Computes SHA-family message digests as a MessageDigestSpi by buffering input and passing it to
 * native hashing calls in blocks. engineUpdate fills a 2048-byte buffer and sends each full buffer
 * to digestBlock with a null output; digestBlock dispatches on algorithmType to one of four
 * per-algorithm methods. engineDigest sends whatever is left together with a result array, and the
 * native call writes the finished hash. chainState, hashValue, extraState and firstBlock carry
 * progress from one block to the next, so blocks go out in message order. Each engineDigest ends
 * with engineReset, and clone or the protected constructor copies the state so a message can
 * continue in a separate object.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigestSpi;
import java.util.Arrays;

/**
 * Implements Cloneable because MessageDigestSpi.clone throws CloneNotSupportedException for
 * classes that do not, and clone below depends on super.clone succeeding.
 */
class HardwareDigest extends MessageDigestSpi implements Cloneable
{
  /**
   * Size of every result array and of hashValue; for type 3 it is shorter than the 64-byte
   * extraState that the native call fills.
   */
  private int  digestLength = 0;
  /**
   * Stored and copied by clone, but the digest methods select their path from algorithmType, not
   * from this name.
   */
  private String algorithmName = null;
  /**
   * Only 1, 2, 3 and 5 are ever assigned, because any other name makes the constructors throw, so
   * the default branch of digestBlock does nothing for objects built here; type 3 alone allocates,
   * clears and copies extraState.
   */
  private int algorithmType = 0;   // 1 = SHA-1
                                   // 2 = SHA-256
                                   // 3 = SHA-384
                                   // 5 = SHA-512

  public HardwareDigest(String algorithmName, int digestLength)
  { 
    // Every trace call in the class is guarded this way, so tracing costs nothing when the static
    // debug field is null.
    if (debug != null)
    {
      Object result[] = {algorithmName, digestLength}; 
      debug.entry(16384L, className, strings[2], result);
    }
    //
    // Save the algorithm name and digest length in the object.
    this.algorithmName = algorithmName;
    this.digestLength = digestLength;
    
    // Translate algorithm name to algorithm type.
    if (strings[2].equals(algorithmName)) algorithmType = 1;
    else
    if (strings[4].equals(algorithmName)) algorithmType = 2;
    else
    if (strings[1].equals(algorithmName)) algorithmType = 3;
    else
    if (strings[3].equals(algorithmName)) algorithmType = 5;
    else
      throw new RuntimeException(strings[0]);
    
    // init must run after algorithmType is set, because it only allocates extraState when the type
    // is already 3; calling it earlier would leave extraState null for type 3.
    init();
    if (debug != null) debug.exit(16384L, className, strings[2]);
  }

  /**
   * Builds an object that continues the message held by storedDigest. storedDigest must use the
   * same algorithm: when this object is type 3 and storedDigest has no extraState, the clone of
   * extraState throws NullPointerException.
   */
  protected HardwareDigest(String algorithmName, int digestLength, HardwareDigest storedDigest)
  {
    // The chained constructor runs init and allocates fresh arrays; the copies below replace them,
    // so only the copied state takes effect.
    this(algorithmName, digestLength);
    if (debug != null)
    {
      Object result[] = {algorithmName, digestLength, storedDigest};
      debug.entry(16384L, className, strings[2], result);
    }
    //
    // Save the following in the object:
    //  algorithm name
    //  digest length
    //  algorithm type: 1 = SHA-1
    //                  2 = SHA-256
    //                  3 = SHA-384
    //                  5 = SHA-512
    this.algorithmName = algorithmName;
    // The name must be mapped to a type again before the copy, because whether extraState is
    // cloned depends on algorithmType being 3.
    this.digestLength = digestLength;
    
    // Translate algorithm name to algorithm type.
    if (strings[2].equals(algorithmName)) algorithmType = 1;
    else
    if (strings[4].equals(algorithmName)) algorithmType = 2;
    else
    if (strings[1].equals(algorithmName)) algorithmType = 3;
    else
    if (strings[3].equals(algorithmName)) algorithmType = 5;
    else
      throw new RuntimeException(strings[0]);
    //
    // Recover all state information that was saved off.
    buffer      = (byte[])storedDigest.buffer.clone();
    // The arrays are cloned rather than shared, so later updates to either object do not change
    // the other; offsets and flags are plain values.
    bufferOffset= storedDigest.bufferOffset;
    bufferSpace = storedDigest.bufferSpace;
    chainState  = (byte[])storedDigest.chainState.clone();
    hashValue   = (byte[])storedDigest.hashValue.clone();
    // extraState exists only for type 3, so it is copied only in that case.
    if (algorithmType == 3)
      extraState = (byte[])storedDigest.extraState.clone();
    // Copying firstBlock lets the next block pick the rule array for a continuing message instead
    // of one for a message that is just starting.
    firstBlock = storedDigest.firstBlock;
    if (debug != null) debug.exit(8192L, className, strings[2]); 
  }
  
  //
  // Each digest buffer holds 2K bytes of input before it is
  // passed to the hardware.
  //
  private static final int BUFFER_SIZE = 2048;

  //
  // This holds our current buffered input.
  //
  private byte buffer[];

  //
  // Bufferoffset holds the offset to the next
  // free location in the buffer.
  //
  private int bufferOffset;
  /**
   * Always equals BUFFER_SIZE minus bufferOffset; engineUpdate recomputes it on entry, so its
   * value between calls is never relied on.
   */
  private int bufferSpace;
  
  /**
   * Starts true, is cleared when the first intermediate block goes out, and is restored by
   * engineReset and init. Together with whether output is null, it picks one of four rule-array
   * entries in each per-algorithm method.
   */
  private boolean firstBlock = true;

  //
  // Chainstate holds the working chain value
  // between hardware calls.
  //
  private byte chainState[];

  //
  // hashValue holds the latest hash value; its length is the digest length.
  // extraState holds the full-width hash value for SHA-384.
  //
  private byte[] hashValue, extraState;
  /**
   * Full width of the type 3 working hash. digestSha384 also passes it as the hash length to the
   * native call, so the call writes 64 bytes even though the caller receives only digestLength of
   * them.
   */
  private static int extraStateSize = 64;

  /**
    * Initializes/Reinitializes this object, so that it can digest a
    * new message.
    */
  public void init()
  {
    // Unlike engineReset, this allocates new arrays, so any previous arrays are dropped rather
    // than cleared.
    if (debug != null) debug.entry(16384L, className, strings[40]);
    //
    // initialize the digest block
    //
    buffer = new byte[BUFFER_SIZE];
    // An empty buffer: the next update writes at position 0 with the whole 2048 bytes free.
    bufferOffset = 0;
    bufferSpace = BUFFER_SIZE;

    //
    // Allocate the working areas.  The length of hashValue depends on
    // the digest length.
    //
    chainState = new byte[128];
    // hashValue is sized to the digest length, and the final copy into the caller's array reads
    // exactly that many bytes.
    hashValue = new byte[digestLength];
    // Only type 3 needs the extra full-width area; for the other types extraState stays null.
    if (algorithmType == 3) extraState = new byte[extraStateSize];
    // A new message starts, so its first block must use the starting rule array.
    firstBlock = true;
    if (debug != null) debug.exit(16384L, className, strings[40]);
  }
  
  /**
    * Reset the state of this MessageDigestSPI object.
    */
  @Override
  protected void engineReset()
  {
    // Keeps the existing arrays and zeroes their contents. Old bytes left in buffer are never
    // read, because digestBlock only reads up to bufferOffset and later updates overwrite from
    // position 0.
    if (debug != null) debug.entry(16384L, className, strings[73]);
    bufferOffset = 0;
    bufferSpace = BUFFER_SIZE;
    // Clear the chain state and hash value buffers.
    Arrays.fill(chainState, (byte)0x00);
    Arrays.fill(hashValue, (byte)0x00);
    if (algorithmType == 3)
      Arrays.fill(extraState, (byte)0x00);
    // Restoring firstBlock makes the next message begin with the starting rule array instead of
    // continuing the old chain.
    firstBlock = true;
    if (debug != null) debug.exit(16384L, className, strings[73]);
  }
  
  /**
   * Returns the length fixed at construction; reset and digest do not change it.
   */
  @Override
  protected int engineGetDigestLength()
  {
    if (debug != null)
    {
      debug.entry(16384L, className, strings[45]);
      debug.exit(16384L, className, strings[45], digestLength);
    }
    return digestLength;
  }

  /**
    * Update the digest using the specified byte.
    *
    * @param input
    */
  @Override
  protected synchronized void engineUpdate(byte input)
  {
    // A single byte is treated as an array of one, so all buffering goes through the array form
    // below.
    if (debug != null) debug.entry(16384L, className, strings[10], new Byte(input));
 
    byte inputArray[] = new byte[1];
    inputArray[0] = input;
    // Both update forms are synchronized on this object, so the nested call on the same thread
    // re-enters the lock without blocking.
    engineUpdate(inputArray, 0, 1);
    if (debug != null) debug.exit(16384L, className, strings[10]);
  }

  /**
    * Update the digest using the specified array of bytes.
    *
    * @param input
    * @param inOffset
    * @param inLength
    */
  @Override
  protected synchronized void engineUpdate(byte[] input, int inOffset, int inLength)
  {
    if (debug != null)
    {
      Object result[] = {input, new Integer(inOffset), new Integer(inLength)};
      debug.entry(16384L, className, strings[10], result);
    }
    // Counts the bytes of input taken so far; a zero or negative inLength skips the loop and
    // leaves the state unchanged.
    int inDone = 0;

    // Recomputed from bufferOffset so the loop starts from the real free space, whatever value
    // bufferSpace held before.
    bufferSpace = BUFFER_SIZE - bufferOffset;

    while (inDone < inLength) {
      // Uses <= so input that exactly fills the buffer sends it at once. Example: with
      // bufferOffset 1500 and inLength 1000, bufferSpace is 548; the first pass copies 548 bytes
      // and sends a full block, and the second pass copies the remaining 452 bytes, leaving
      // bufferOffset 452 and bufferSpace 1596.
      if (bufferSpace <= inLength - inDone) {
        System.arraycopy(input, inDone + inOffset, buffer, bufferOffset,
                         bufferSpace);
        // Intermediate blocks always go out at the full 2048 bytes, and the null output tells the
        // per-algorithm method that more input follows.
        digestBlock(buffer, 0, buffer.length, null);
        inDone += bufferSpace;
        bufferOffset =  0;
        bufferSpace = BUFFER_SIZE;
      }
      else {
        // The rest of the input fits without filling the buffer, so it is kept for a later update
        // or for the final call.
        System.arraycopy(input, inDone + inOffset, buffer, bufferOffset,
                         inLength - inDone);
        bufferOffset += inLength - inDone;
        bufferSpace = BUFFER_SIZE - bufferOffset;
        // Ends the loop: every input byte is now either buffered or already sent.
        inDone = inLength;
      }
    }

    if (debug != null) debug.exit(16384L, className, strings[10]);
  }
  
  /**
    * Completes the hash computation by performing final operations like padding.
    * The digest is reset after this call is made.
    */
  @Override
  protected byte[] engineDigest()
  {
    // Finishes the message and returns a new array of digestLength bytes.
    if (debug != null) debug.entry(16384L, className, strings[5]);
    byte[] result = new byte[digestLength];
    
    // Sends only the buffered tail, which can be zero bytes, for example on an empty message or
    // right after input that exactly filled a block. The non-null result marks this as the final
    // call. A message shorter than 2048 bytes reaches here with firstBlock still true, so the
    // single-block final rule array is used.
    digestBlock(buffer, 0, bufferOffset, result);
    
    if (debug != null)
    {
      debug.text(16384L, className, strings[5], strings[7] + result[0]);
      debug.text(16384L, className, strings[5], strings[6] + result[1]);
    }
    
    // Resets only after digestBlock returns. If the native call throws, the exception propagates
    // before this point.
    engineReset();
    if (debug != null) debug.exit(16384L, className, strings[5], result);  
    
    return result;
  }

  /**
  * Completes the hash computation by performing final operations
  * such as padding.  The digest is reset after this call is made.
  *
  * @param output    the output buffer that will receive the
  *                  computed digest
  * @param offset    the offset into <code>output</code> of where the digest is to be stored
  * @param length    the number of bytes within output allotted for the digest
  *
  * @return          the number of bytes placed into <code>output</code>
  *
  * @exception DigestException thrown in the case that length is less than
  *            the digest length or the output buffer is too small.
  */
  @Override
  protected int engineDigest(byte[] output, int offset, int length) throws DigestException { 
    // Same final computation as the no-argument form, but the digest is copied into the caller's
    // array at the given offset.
    if (debug != null)
    {
      Object result[] = {output, new Integer(offset), new Integer(length)};
      debug.entry(16384L, className, strings[5], result);
    }
    // Temporary array that receives the digest before it is copied into output.
    byte[] outData = new byte[digestLength]; 

    digestBlock(buffer,0,bufferOffset,outData);

    // The caller's allotted length must be at least digestLength. For example, length 20 with a
    // 32-byte digest throws.
    if (length < digestLength) {
      if (debug != null) debug.text(16384L, className, strings[5], strings[43]);
      throw new DigestException(strings[41]);
    }
    // Checks the space that is really left after offset: output length 40 with offset 10 leaves
    // 30, which is less than 32, so it throws even when length claims more.
    if (output.length - offset < digestLength) {
      if (debug != null) debug.text(16384L, className, strings[5], strings[42]);
      throw new DigestException(strings[44]);
    }

    // Only digestLength bytes are written, starting at offset; the rest of output is untouched.
    System.arraycopy(outData,0,output, offset, digestLength);
    engineReset();
    if(debug != null) debug.exit(16384L, className, strings[5], digestLength);
    return digestLength; 
  } 

  /**
   * Produces an independent copy mid-message, so both objects can go on to different endings of
   * the same prefix.
   */
  @Override
  public Object clone()
  {
    if (debug != null) debug.entry(16384L, className, strings[9]);
    Object result = null;
    
    try 
    {
      // super.clone copies every field by value, including firstBlock; the array fields are then
      // replaced with copies so the two objects do not share mutable state.
      result = super.clone();
      ((HardwareDigest)result).buffer = (byte[])buffer.clone();
      ((HardwareDigest)result).bufferOffset = bufferOffset;      // int is primitive type
      ((HardwareDigest)result).bufferSpace = bufferSpace;        // int is primitive type
      ((HardwareDigest)result).chainState = (byte[])chainState.clone();
      ((HardwareDigest)result).hashValue = (byte[])hashValue.clone();
      // extraState is null for every type other than 3, so it is copied only for type 3.
      if (algorithmType == 3)
        ((HardwareDigest)result).extraState = (byte[])extraState.clone();
      ((HardwareDigest)result).digestLength = digestLength;      // int is primitive type
      ((HardwareDigest)result).algorithmName = algorithmName;
      ((HardwareDigest)result).algorithmType = algorithmType;
      return result;
    }
    catch (CloneNotSupportedException e) 
    {
      // result is still null here, because the exception came from super.clone before anything was
      // assigned, so the caller gets null.
      if (debug != null) debug.exception(16384L, className, strings[9], e);
      if (debug != null) debug.exit(16384L, className, strings[9], result);    
      return result;
    }  
  }
  
  /**
  * This calls the hardware to perform the digest operation over the
  * input buffer, dispatching on the algorithm type.
  *
  * @param input          input buffer
  * @param offset         offset
  * @param length         length  
  * @param output         digest buffer, or null if this is not the final block
  *
  * @exception  RuntimeException   Thrown if an error occurs.
  */    
  private void digestBlock(byte[] input, int offset, int length, byte[] output) throws RuntimeException {
    // Sends one block to the per-algorithm method that matches the type set at construction; a
    // null output means intermediate, non-null means final.
    if (debug != null) {
      Object result[] = {input, new Integer(offset), new Integer(length), output};
      debug.entry (16384L, className, strings[8], result);
    }
    // Types 1, 2 and 5 work in hashValue; type 3 works in extraState and then copies the truncated
    // value back.
    switch (algorithmType)
    {
      case 1: digestSha1(input, offset, length, output);
              break;
      case 2: digestSha256(input, offset, length, output);
              break;
      case 3: digestSha384(input, offset, length, output);
              break;
      case 5: digestSha512(input, offset, length, output);
              break;
      // No type other than the four cases can be set by the constructors, so the default branch
      // does nothing.
      default:
              break;
    }
    if (debug != null) debug.exit(16384L, className, strings[8]);
  }
  
  /**
   * Sends one block for type 1. It builds the parameter holders, chooses a rule array, copies the
   * text, then calls one of two native entry points depending on CryptoCapabilities. A nonzero
   * return code is turned into a RuntimeException; on success, a final call copies hashValue into
   * output. chainState and hashValue are updated in place and carried to the next call.
   */
  private void digestSha1(byte[] input, int offset, int length, byte[] output) throws RuntimeException {
    if (debug != null) {
      Object result[] = {input, new Integer(offset), new Integer(length), output};
      debug.entry (16384L, className, strings[13], result);
    }
    // A new HIKM instance is created on every call; no native handle is kept in a field.
    HIKM cpace = new HIKM();
    // These holders are read back through getValue after the native call, so they must be separate
    // objects for each call.
    hikmNativeInteger pReturnCode = new hikmNativeInteger(0);
    hikmNativeInteger pReasonCode = new hikmNativeInteger(0);
    hikmNativeInteger pExitDataLength = new hikmNativeInteger(0);
    byte[] pExitData = new byte[4];
    hikmNativeInteger pRuleArrayLength = new hikmNativeInteger(2);
    byte[] pRuleArray = null;   // assigned below
    // pText is an exact-length copy of the requested range, so the native call sees exactly length
    // bytes even when input is the larger 2048-byte buffer.
    hikmNativeInteger pTextLength = new hikmNativeInteger(length);
    byte[] pText = new byte[length];
    // 128 matches the chainState size allocated in init.
    hikmNativeInteger pChainVectorLength = new hikmNativeInteger(128);
    // Matches the hashValue size, which is digestLength.
    hikmNativeInteger pHashLength = new hikmNativeInteger(digestLength);
    try {
      // Four cases: intermediate-first, intermediate-continuing, final-only and final-after-chain.
      // For example, a 3000-byte message sends 2048 bytes as intermediate-first, then 952 bytes as
      // final-after-chain.
      if (output == null) {
        if (firstBlock)
        {
          // Only the intermediate path clears firstBlock; the final path leaves it as it is, and
          // engineReset sets it back to true afterwards.
          firstBlock = false;
          // The rule array is the byte encoding of a table entry in the charset named by another
          // table entry; an unsupported charset becomes a RuntimeException.
          pRuleArray = new String(strings[34]).getBytes(strings[26]);
        }
        else
          pRuleArray = new String(strings[17]).getBytes(strings[26]);
      }
      else {
        if (firstBlock)
          pRuleArray = new String(strings[37]).getBytes(strings[26]);
        else
          pRuleArray = new String(strings[29]).getBytes(strings[26]);
      }
    }
    catch (UnsupportedEncodingException uee) {
      if (debug != null) debug.text (16384L, className, strings[13], strings[20]);
      // The checked encoding exception is rethrown unchecked, because engineUpdate and
      // engineDigest cannot declare it.
      throw new RuntimeException(strings[11]);
    }
    // Copies the bytes only after the rule array is chosen, so an encoding failure throws before
    // any text is copied.
    System.arraycopy(input, offset, pText, 0, length);
    try {
      // Determine if crypto assist instruction is present on processor
      if (CryptoCapabilities.getIsCryptoAssistPresent() && 
          CryptoCapabilities.getIsSHACryptoAssistPresent()) {    
        // The trace hex-dumps the rule array, text, chain state and hash before the call, and the
        // chain and hash again after it.
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sPRuleArray = hex.encodeBuffer(pRuleArray);
          String sPText = hex.encodeBuffer(pText);
          String sChainState = hex.encodeBuffer(chainState);
          String sDigestValue = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[13], strings[32] + pRuleArrayLength.getValue() + strings[24] + sPRuleArray + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[28] + pTextLength.getValue() + strings[19] + sPText + strings[39] + sDigestValue);
        }
        // This entry point takes no exit-data or chain and hash length holders; chainState and
        // hashValue are updated in place.
        cpace.KXMDSHA(pReturnCode, pReasonCode, pRuleArrayLength, pRuleArray, pTextLength, pText, chainState, hashValue);
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sChainState = hex.encodeBuffer(chainState);
          String sPHash = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[13], strings[31] + pReturnCode.getValue() + strings[23] + pReasonCode.getValue() + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[39] + sPHash);
        }
      }
      else {
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sPRuleArray = hex.encodeBuffer(pRuleArray);
          String sPText = hex.encodeBuffer(pText);
          String sChainState = hex.encodeBuffer(chainState);
          String sDigestValue = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[13], strings[22] + pRuleArrayLength.getValue() + strings[14] + sPRuleArray + strings[15] + pChainVectorLength.getValue() + strings[35] + sChainState + strings[28] + pTextLength + strings[19] + sPText  + strings[39] + sDigestValue);
        }
        // The alternative entry point, used when either capability check is false, also takes exit
        // data and explicit chain and hash lengths.
        cpace.CSNBOWHJ(pReturnCode, pReasonCode, pExitDataLength, pExitData, pRuleArrayLength, pRuleArray, pTextLength, pText, pChainVectorLength, chainState, pHashLength, hashValue);
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sChainState = hex.encodeBuffer(chainState);
          String sPHash = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[13], strings[27] + pReturnCode.getValue() + strings[23] + pReasonCode.getValue() + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[18] + pHashLength.getValue() + strings[39] + sPHash);
        }
      }
    }
    catch (IllegalArgumentException iae) {
      if (debug != null) debug.entry (16384L, className, strings[13], iae);
      // An IllegalArgumentException from either native call is rethrown as a RuntimeException
      // whose message includes the original.
      throw new RuntimeException(strings[38] + iae);
    }
    if (debug != null) debug.text (16384L, className, strings[13], strings[30] + pReturnCode.getValue() + strings[21] + pReasonCode.getValue());
    // A nonzero return code throws with both the return and reason codes in the message, and
    // output is left untouched.
    if (pReturnCode.getValue() != 0) {
      if (debug != null) debug.text (16384L, className, strings[13], strings[12] + pReturnCode.getValue() + strings[33] + pReasonCode.getValue());
      throw new RuntimeException(strings[12] + pReturnCode.getValue() + strings[25] + pReasonCode.getValue());
    }
    else
    if (output != null)
    {
      // Copies output.length bytes, which equals digestLength for both engineDigest forms, out of
      // hashValue.
      System.arraycopy(hashValue, 0, output, 0, output.length);
    }
    else if (debug != null) debug.text(16384L, className, strings[13], strings[16]);    
    // On an intermediate call nothing is copied out; the progress stays in chainState and
    // hashValue for the next block.
    if (debug != null) debug.exit(16384L, className, strings[13]);
  }


  /**
   * Same flow as digestSha1 for type 2, but with its own four rule-array entries, the SHA-256
   * capability check and its own native entry point.
   */
  private void digestSha256(byte[] input, int offset, int length, byte[] output) {
    if (debug != null) {
      Object result[] = {input, new Integer (offset), new Integer (length), output};
      debug.entry(16384L, className, strings[62], result);
    }
    // Fresh holders for each call, as in digestSha1; the chain length of 128 and the hash length
    // of digestLength match init.
    HIKM cpace = new HIKM();
    hikmNativeInteger pReturnCode = new hikmNativeInteger(0);
    hikmNativeInteger pReasonCode = new hikmNativeInteger(0);
    hikmNativeInteger pExitDataLength = new hikmNativeInteger(0);
    byte[] pExitData = new byte[4];
    hikmNativeInteger pRuleArrayLength = new hikmNativeInteger(2);
    byte[] pRuleArray = null;    // assigned below
    hikmNativeInteger pTextLength = new hikmNativeInteger(length);
    byte[] pText = new byte[length];
    hikmNativeInteger pChainVectorLength = new hikmNativeInteger(128);
    hikmNativeInteger pHashLength = new hikmNativeInteger(digestLength);
    try {
      // Same four-way choice as for type 1; only the table entries differ.
      if (output == null) {
        if (firstBlock)
        {
          firstBlock = false;
          pRuleArray = new String(strings[61]).getBytes(strings[26]);
        }
        else
          pRuleArray = new String(strings[59]).getBytes(strings[26]);
      }
      else {
        if (firstBlock)
          pRuleArray = new String(strings[57]).getBytes(strings[26]);
        else
          pRuleArray = new String(strings[56]).getBytes(strings[26]);
      }
    }
    catch (UnsupportedEncodingException uee) {
      if (debug != null) debug.text (16384L, className, strings[62], strings[20]);
      throw new RuntimeException(strings[11]);
    }
    // Copies the block only after the rule array is chosen.
    System.arraycopy(input, offset, pText, 0, length);
    try {
      // Determine if crypto assist instruction is present on processor
      if (CryptoCapabilities.getIsCryptoAssistPresent() && 
          CryptoCapabilities.getIsSHA256CryptoAssistPresent()) {
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sPRuleArray = hex.encodeBuffer(pRuleArray);
          String sPText = hex.encodeBuffer(pText);
          String sChainState = hex.encodeBuffer(chainState);
          String sDigestValue = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[62], strings[63] + pRuleArrayLength.getValue() + strings[24] + sPRuleArray + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[28] + pTextLength.getValue() + strings[19] + sPText + strings[39] + sDigestValue);
        }
        // chainState and hashValue are updated in place and carried to the next block.
        cpace.KXMDSHA256(pReturnCode, pReasonCode, pRuleArrayLength, pRuleArray, pTextLength, pText, chainState, hashValue);
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sChainState = hex.encodeBuffer(chainState);
          String sPHash = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[62], strings[60] + pReturnCode.getValue() + strings[23] + pReasonCode.getValue() + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[39] + sPHash);
        }
      }
      else {
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sPRuleArray = hex.encodeBuffer(pRuleArray);
          String sPText = hex.encodeBuffer(pText);
          String sChainState = hex.encodeBuffer(chainState);
          String sDigestValue = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[62], strings[58] + pRuleArrayLength.getValue() + strings[14] + sPRuleArray + strings[15] + pChainVectorLength.getValue() + strings[35] + sChainState + strings[28] + pTextLength + strings[19] + sPText  + strings[39] + sDigestValue);
        }
        // Fallback when either capability check is false; the chain and hash lengths are passed
        // explicitly.
        cpace.CSNBOWHJ(pReturnCode, pReasonCode, pExitDataLength, pExitData, pRuleArrayLength, pRuleArray, pTextLength, pText, pChainVectorLength, chainState, pHashLength, hashValue);
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sChainState = hex.encodeBuffer(chainState);
          String sPHash = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[62], strings[55] + pReturnCode.getValue() + strings[23] + pReasonCode.getValue() + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[18] + pHashLength.getValue() + strings[39] + sPHash);
        }
      }
    }
    catch (IllegalArgumentException iae) {
      if (debug != null) debug.entry (16384L, className, strings[62], iae);
      throw new RuntimeException(strings[38] + iae);
    }
    if (debug != null) debug.text (16384L, className, strings[62], strings[30] + pReturnCode.getValue() + strings[21] + pReasonCode.getValue());
    // Same error rule as for type 1: a nonzero return code throws before any output is written.
    if (pReturnCode.getValue() != 0) {
      if (debug != null) debug.text (16384L, className, strings[62], strings[12] + pReturnCode.getValue() + strings[33] + pReasonCode.getValue());
      throw new RuntimeException(strings[12] + pReturnCode.getValue() + strings[25] + pReasonCode.getValue());
    }
    else
    if (output != null)
    {
      // The final digest is copied out of hashValue in full.
      System.arraycopy(hashValue, 0, output, 0, output.length);
    }
    else if (debug != null) debug.text(16384L, className, strings[62], strings[16]);    
    if (debug != null) debug.exit(16384L, className, strings[62]);
  }


  /**
   * Type 3 follows the same flow but hashes into the 64-byte extraState. Its capability check uses
   * the SHA-512 flag. On the final call only the leading digestLength bytes reach output and
   * hashValue.
   */
  private void digestSha384(byte[] input, int offset, int length, byte[] output) {
    if (debug != null) {
      Object result[] = {input, new Integer (offset), new Integer (length), output};
      debug.entry(16384L, className, strings[71], result);
    }
    HIKM cpace = new HIKM();
    hikmNativeInteger pReturnCode = new hikmNativeInteger(0);
    hikmNativeInteger pReasonCode = new hikmNativeInteger(0);
    hikmNativeInteger pExitDataLength = new hikmNativeInteger(0);
    byte[] pExitData = new byte[4];
    hikmNativeInteger pRuleArrayLength = new hikmNativeInteger(2);
    byte[] pRuleArray = null;    // assigned below
    hikmNativeInteger pTextLength = new hikmNativeInteger(length);
    byte[] pText = new byte[length];
    hikmNativeInteger pChainVectorLength = new hikmNativeInteger(128);
    // The hash length given to the native call is the full 64-byte width of extraState, not
    // digestLength.
    hikmNativeInteger pHashLength = new hikmNativeInteger(extraStateSize);
    try {
      if (output == null) {
        if (firstBlock)
        {
          firstBlock = false;
          // Same four-way rule-array choice as the other methods, with its own entries.
          pRuleArray = new String(strings[66]).getBytes(strings[26]);
        }
        else
          pRuleArray = new String(strings[72]).getBytes(strings[26]);
      }
      else {
        if (firstBlock)
          pRuleArray = new String(strings[69]).getBytes(strings[26]);
        else
          pRuleArray = new String(strings[67]).getBytes(strings[26]);
      }
    }
    catch (UnsupportedEncodingException uee) {
      if (debug != null) debug.text (16384L, className, strings[71], strings[20]);
      throw new RuntimeException(strings[11]);
    }
    // Copies the block only after the rule array is chosen.
    System.arraycopy(input, offset, pText, 0, length);
    try {
      // Determine if crypto assist instruction is present on processor
      if (CryptoCapabilities.getIsCryptoAssistPresent() && 
          CryptoCapabilities.getIsSHA512CryptoAssistPresent()) {    
        // The trace dumps extraState instead of hashValue, because that is the array this method
        // passes to the native call.
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sPRuleArray = hex.encodeBuffer(pRuleArray);
          String sPText = hex.encodeBuffer(pText);
          String sChainState = hex.encodeBuffer(chainState);
          String sDigestValue = hex.encodeBuffer(extraState);
          debug.text (16384L, className, strings[71], strings[64] + pRuleArrayLength.getValue() + strings[24] + sPRuleArray + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[28] + pTextLength.getValue() + strings[19] + sPText + strings[39] + sDigestValue);
        }
        // The full-width result stays in extraState between blocks; hashValue is written only on
        // the final call.
        cpace.KXMDSHA384(pReturnCode, pReasonCode, pRuleArrayLength, pRuleArray, pTextLength, pText, chainState, extraState);
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sChainState = hex.encodeBuffer(chainState);
          String sPHash = hex.encodeBuffer(extraState);
          debug.text (16384L, className, strings[71], strings[70] + pReturnCode.getValue() + strings[23] + pReasonCode.getValue() + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[39] + sPHash);
        }
      }
      else {
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sPRuleArray = hex.encodeBuffer(pRuleArray);
          String sPText = hex.encodeBuffer(pText);
          String sChainState = hex.encodeBuffer(chainState);
          String sDigestValue = hex.encodeBuffer(extraState);
          debug.text (16384L, className, strings[71], strings[68] + pRuleArrayLength.getValue() + strings[14] + sPRuleArray + strings[15] + pChainVectorLength.getValue() + strings[35] + sChainState + strings[28] + pTextLength + strings[19] + sPText  + strings[39] + sDigestValue);
        }
        // The fallback entry point also writes 64 bytes into extraState, as set by pHashLength.
        cpace.CSNBOWHJ(pReturnCode, pReasonCode, pExitDataLength, pExitData, pRuleArrayLength, pRuleArray, pTextLength, pText, pChainVectorLength, chainState, pHashLength, extraState);
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sChainState = hex.encodeBuffer(chainState);
          String sPHash = hex.encodeBuffer(extraState);
          debug.text (16384L, className, strings[71], strings[65] + pReturnCode.getValue() + strings[23] + pReasonCode.getValue() + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[18] + pHashLength.getValue() + strings[39] + sPHash);
        }
      }
    }
    catch (IllegalArgumentException iae) {
      if (debug != null) debug.entry (16384L, className, strings[71], iae);
      throw new RuntimeException(strings[38] + iae);
    }
    if (debug != null) debug.text (16384L, className, strings[71], strings[30] + pReturnCode.getValue() + strings[21] + pReasonCode.getValue());
    // A nonzero return code throws before either copy, so output and hashValue keep their previous
    // contents.
    if (pReturnCode.getValue() != 0) {
      if (debug != null) debug.text (16384L, className, strings[71], strings[12] + pReturnCode.getValue() + strings[33] + pReasonCode.getValue());
      throw new RuntimeException(strings[12] + pReturnCode.getValue() + strings[25] + pReasonCode.getValue());
    }
    else
    if (output != null)
    {
      // The truncated result goes to the caller and to hashValue.
      System.arraycopy(extraState, 0, output, 0, output.length);
      // hashValue has digestLength bytes, so only that prefix of extraState is copied; the rest
      // stays until engineReset clears it.
      System.arraycopy(extraState, 0, hashValue, 0, hashValue.length);
    }
    else if (debug != null) debug.text(16384L, className, strings[71], strings[16]);    
    if (debug != null) debug.exit(16384L, className, strings[71]);
  }


  /**
   * Type 5 follows the type 1 flow, with its own rule-array entries and native entry point, and
   * uses the same SHA-512 capability flag as type 3.
   */
  private void digestSha512(byte[] input, int offset, int length, byte[] output) {
    if (debug != null) {
      Object result[] = {input, new Integer (offset), new Integer (length), output};
      debug.entry(16384L, className, strings[52], result);
    }
    HIKM cpace = new HIKM();
    hikmNativeInteger pReturnCode = new hikmNativeInteger(0);
    hikmNativeInteger pReasonCode = new hikmNativeInteger(0);
    hikmNativeInteger pExitDataLength = new hikmNativeInteger(0);
    byte[] pExitData = new byte[4];
    hikmNativeInteger pRuleArrayLength = new hikmNativeInteger(2);
    byte[] pRuleArray = null;    // assigned below
    hikmNativeInteger pTextLength = new hikmNativeInteger(length);
    byte[] pText = new byte[length];
    hikmNativeInteger pChainVectorLength = new hikmNativeInteger(128);
    // For this type the hash length is digestLength, since the result goes straight into
    // hashValue.
    hikmNativeInteger pHashLength = new hikmNativeInteger(digestLength);
    try {
      if (output == null) {
        if (firstBlock)
        {
          firstBlock = false;
          // Same four-way choice; entries differ from the other types.
          pRuleArray = new String(strings[49]).getBytes(strings[26]);
        }
        else
          pRuleArray = new String(strings[47]).getBytes(strings[26]);
      }
      else {
        if (firstBlock)
          pRuleArray = new String(strings[54]).getBytes(strings[26]);
        else
          pRuleArray = new String(strings[51]).getBytes(strings[26]);
      }
    }
    catch (UnsupportedEncodingException uee) {
      if (debug != null) debug.text (16384L, className, strings[52], strings[20]);
      throw new RuntimeException(strings[11]);
    }
    // Copies the block only after the rule array is chosen.
    System.arraycopy(input, offset, pText, 0, length);
    try {
      // Determine if crypto assist instruction is present on processor
      if (CryptoCapabilities.getIsCryptoAssistPresent() && 
          CryptoCapabilities.getIsSHA512CryptoAssistPresent()) {   
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sPRuleArray = hex.encodeBuffer(pRuleArray);
          String sPText = hex.encodeBuffer(pText);
          String sChainState = hex.encodeBuffer(chainState);
          String sDigestValue = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[52], strings[53] + pRuleArrayLength.getValue() + strings[24] + sPRuleArray + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[28] + pTextLength.getValue() + strings[19] + sPText + strings[39] + sDigestValue);
        }
        // chainState and hashValue are updated in place and carried to the next block.
        cpace.KXMDSHA512(pReturnCode, pReasonCode, pRuleArrayLength, pRuleArray, pTextLength, pText, chainState, hashValue);
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sChainState = hex.encodeBuffer(chainState);
          String sPHash = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[52], strings[50] + pReturnCode.getValue() + strings[23] + pReasonCode.getValue() + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[39] + sPHash);
        }
      }
      else {
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sPRuleArray = hex.encodeBuffer(pRuleArray);
          String sPText = hex.encodeBuffer(pText);
          String sChainState = hex.encodeBuffer(chainState);
          String sDigestValue = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[52], strings[48] + pRuleArrayLength.getValue() + strings[14] + sPRuleArray + strings[15] + pChainVectorLength.getValue() + strings[35] + sChainState + strings[28] + pTextLength + strings[19] + sPText  + strings[39] + sDigestValue);
        }
        // Fallback when either capability check is false; the lengths are passed explicitly.
        cpace.CSNBOWHJ(pReturnCode, pReasonCode, pExitDataLength, pExitData, pRuleArrayLength, pRuleArray, pTextLength, pText, pChainVectorLength, chainState, pHashLength, hashValue);
        if (debug != null) {
          HexDumpEncoder hex = new HexDumpEncoder();
          String sChainState = hex.encodeBuffer(chainState);
          String sPHash = hex.encodeBuffer(hashValue);
          debug.text (16384L, className, strings[52], strings[46] + pReturnCode.getValue() + strings[23] + pReasonCode.getValue() + strings[15] + pChainVectorLength.getValue() + strings[36] + sChainState + strings[18] + pHashLength.getValue() + strings[39] + sPHash);
        }
      }
    }
    catch (IllegalArgumentException iae) {
      if (debug != null) debug.entry (16384L, className, strings[52], iae);
      throw new RuntimeException(strings[38] + iae);
    }
    if (debug != null) debug.text (16384L, className, strings[52], strings[30] + pReturnCode.getValue() + strings[21] + pReasonCode.getValue());
    // Same error rule: a nonzero return code throws before output is written.
    if (pReturnCode.getValue() != 0) {
      if (debug != null) debug.text (16384L, className, strings[52], strings[12] + pReturnCode.getValue() + strings[33] + pReasonCode.getValue());
      throw new RuntimeException(strings[12] + pReturnCode.getValue() + strings[25] + pReasonCode.getValue());
    }
    else
    if (output != null)
    {
      // Copies the digestLength bytes of hashValue into output.
      System.arraycopy(hashValue, 0, output, 0, output.length);
    }
    else if (debug != null) debug.text(16384L, className, strings[52], strings[16]);    
    if (debug != null) debug.exit(16384L, className, strings[52]);
  }

  
  // *******  String constants  ******
  private static final String[] strings;

  /**
   * Set once in the static initializer; the null checks throughout mean that no trace output is
   * produced while it is null.
   */
  private static Debug debug;

  /**
   * Class label passed to every trace call.
   */
  private static String className;

  /**
   * Builds the string table before any instance exists, then sets debug and className from
   * converted entries.
   */
  static    // initialization of the static vars
  {
    // The table has 74 entries, and the code reads indexes 0 through 73; each entry is converted
    // once, here.
    String[] encoded =
    {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    // Each entry passes through xorToChars and then xorToString, so one-character entries get the
    // extra mask first.
    for (int index = 0; index < encoded.length; index++)
      decoded[index] = xorToString(xorToChars(encoded[index]));
    // The converted array becomes the shared table; the raw table is not kept.
    strings = decoded;
    // The trace handle and class label are converted the same way as the table entries.
    debug = Debug.getInstance(xorToString(xorToChars("")));
    className = xorToString(xorToChars(""));
    // Load the native support classes.
    new HIKM();
    // Creating instances forces both classes to load and initialize while this class initializes,
    // so a failure there stops initialization of this class instead of appearing later in a digest
    // call.
    new hikmNativeInteger(0);
  }
  // *******  String constants  ******
  
  private static char[] xorToChars(String s)
  {
    // toCharArray gives a new array, so the in-place XOR below does not change the input string.
    char stringData[] = s.toCharArray();
    // A single character gets an extra mask before the main pass.
    if (stringData.length == 1)
      stringData[0] ^= 0x77;
    
    // For a one-character string the net effect after xorToString is an XOR with 0x57, since 0x77
    // followed by the position-0 mask 0x20 gives 0x57.
    return stringData;    
  }
  
  /**
   * XORs each character with a mask chosen by its position, then builds an interned string.
   * Because XOR undoes itself, applying the same masks twice gives back the original characters.
   */
  private static String xorToString(char stringData[])
  {
    for (int ii = 0; ii < stringData.length; ii++)
    {
      int mask;
      // The masks repeat every five positions; for example, position 7 gives 7 % 5 = 2 and uses
      // 0x6f.
      switch (ii % 5)
      {
        case 0:  mask = 0x20; break;
        case 1:  mask = 0x66; break;
        case 2:  mask = 0x6f; break;
        case 3:  mask = 0x60; break;
        default: mask = 0x77; break;
      }
      // The array is changed in place, so the caller's array holds the converted characters
      // afterwards.
      stringData[ii] ^= mask;
    }
    
    // Interning returns one shared instance for equal text, so equal converted strings refer to
    // the same object.
    String interned = new String(stringData).intern();
    return interned;    
  }
}
