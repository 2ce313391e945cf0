package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.DigestException;
import java.security.MessageDigestSpi;

/*
 * MD5 message digest computed by the crypto hardware through HIKM.CSNBOWHJ.
 */
public final class MD5 extends MessageDigestSpi implements Cloneable {

  private static Debug        debug;
  private static String       className;

  private static final int    DIGEST_LENGTH = 16;
  private static final int    BUFFER_SIZE = 2048;

  private byte[]              buffer;
  private int                 bufferOffset;
  private int                 bufferRemaining;
  private boolean             first = true;
  private byte[]              state;    // chaining state (128 bytes)
  private byte[]              digest;   // current digest  (16 bytes)

  private static final String[] hdwrCCAStrings;

  static {
    hdwrCCAStrings = new String[] {
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars("")),
      decode(toMaskedChars(""))
    };
    debug = Debug.getInstance(decode(toMaskedChars("")));
    className = decode(toMaskedChars(""));
  }

  public MD5() {
    if (debug != null) {
      debug.entry(16384L, className, hdwrCCAStrings[16]);
    }
    init();
    if (debug != null) {
      debug.exit(16384L, className, hdwrCCAStrings[16]);
    }
  }

  private MD5(MD5 origMd5) {
    this();
    if (debug != null) {
      debug.entry(8192L, className, hdwrCCAStrings[16], origMd5);
    }

    buffer = (byte[]) origMd5.buffer.clone();
    bufferOffset = origMd5.bufferOffset;
    bufferRemaining = origMd5.bufferRemaining;
    state = (byte[]) origMd5.state.clone();
    digest = (byte[]) origMd5.digest.clone();
    first = origMd5.first;

    if (debug != null) {
      debug.entry(8192L, className, hdwrCCAStrings[16]);
    }
  }

  /** Allocates the input buffer, the chaining state and the digest.
   */
  public void init() {
    if (debug != null) {
      debug.entry(16384L, className, hdwrCCAStrings[24]);
    }

    buffer = new byte[BUFFER_SIZE];
    bufferOffset = 0;
    bufferRemaining = BUFFER_SIZE;
    state = new byte[128];
    digest = new byte[DIGEST_LENGTH];
    first = true;

    if (debug != null) {
      debug.entry(16384L, className, hdwrCCAStrings[24]);
    }
  }

  @Override
  protected void engineReset() {
    if (debug != null) {
      debug.entry(16384L, className, hdwrCCAStrings[25]);
    }

    bufferOffset = 0;
    bufferRemaining = BUFFER_SIZE;
    java.util.Arrays.fill(state, (byte) 0);
    java.util.Arrays.fill(digest, (byte) 0);
    first = true;

    if (debug != null) {
      debug.exit(16384L, className, hdwrCCAStrings[25]);
    }
  }

  /** Returns the length in bytes (octets) of the message digest
   *  produced by this engine.
   *
   *  @return size of the message digest in bytes.
   */
  @Override
  protected int engineGetDigestLength() {
    if (debug != null) {
      debug.entry(16384L, className, hdwrCCAStrings[17]);
      debug.exit(16384L, className, hdwrCCAStrings[17], DIGEST_LENGTH);
    }
    return DIGEST_LENGTH;
  }

  /** Adds the byte `input' to the message digest buffer.
   *
   *  @param input   the byte input.
   */
  @Override
  protected synchronized void engineUpdate(byte input) {
    byte[] a;

    if (debug != null) {
      debug.entry(16384L, className, hdwrCCAStrings[26], new Byte(input));
    }

    a = new byte[1];
    a[0] = input;
    engineUpdate(a, 0, 1);

    if (debug != null) {
      debug.exit(16384L, className, hdwrCCAStrings[26]);
    }
  }


  /** Adds `length' bytes of `input', starting at `offset', to
   *  the message digest buffer.
   *
   *  @param input   the input byte array.
   *  @param offset  the index of input at which to begin
   *                 processing.
   *  @param length  the maximum number of bytes to process.
   */
  @Override
  protected synchronized void engineUpdate(byte[] input,
  int offset, int length) {
    if (debug != null) {
      Object[] arg1 = {
        input, new Integer(offset), new Integer(length)
      };
      debug.entry(16384L, className, hdwrCCAStrings[26], arg1);
    }

    int done = 0;
    bufferRemaining = BUFFER_SIZE - bufferOffset;

    while (done < length) {
      if (bufferRemaining <= (length - done)) {
        // fill the buffer and process it as a block
        System.arraycopy(input, offset+done, buffer, bufferOffset, bufferRemaining);
        processBlock(buffer, 0, buffer.length, null);

        done += bufferRemaining;
        bufferOffset = 0;
        bufferRemaining = BUFFER_SIZE;
        continue;
      }

      // add the remaining data to the buffer
      System.arraycopy(input, offset+done, buffer, bufferOffset, length-done);
      bufferOffset += length - done;
      bufferRemaining = BUFFER_SIZE - bufferOffset;
      break;
    }

    if (debug != null) {
      debug.exit(16384L, className, hdwrCCAStrings[26]);
    }
  }


  /** Completes the computation of the message digest and returns it.
   *  The instance is reset for further use.
   *
   *  @return the message digest.
   */
  @Override
  protected byte[] engineDigest() {
    if (debug != null) {
      debug.entry(16384L, className, hdwrCCAStrings[18]);
    }

    byte[] digest = new byte[DIGEST_LENGTH];

    processBlock(buffer, 0, bufferOffset, digest);
    engineReset();

    if (debug != null) {
      debug.exit(16384L, className, hdwrCCAStrings[18], digest);
    }

    return digest;
  }


  /** Completes the computation of the message digest, placing
   *  it in byte array buff, starting at offset, for len bytes.
   *  The instance is reset for further use.
   *
   *  @param buff    the target byte array.  digest will be
   *                 placed starting at buff[offset].
   *  @param offset  the offset in buff at which to place the
   *                 result.
   *  @param len     the maximum number of bytes in the
   *                 message digest.
   *  @return the number of bytes actually placed in buff.
   */
  @Override
  protected int engineDigest(byte[] buff, int offset, int len)
    throws DigestException {
    if (debug != null) {
      Object[] arg1 = {
        buff, new Integer(offset), new Integer(len)
      };
      debug.entry(16384L, className, hdwrCCAStrings[18], arg1);
    }

    byte[] digest = new byte[DIGEST_LENGTH];

    processBlock(buffer, 0, bufferOffset, digest);

    if (len < DIGEST_LENGTH) {
      if (debug != null) {
        debug.text(16384L, className, hdwrCCAStrings[18], hdwrCCAStrings[19]);
      }
      throw new DigestException(hdwrCCAStrings[21]);
    } else if ((buff.length - offset) < DIGEST_LENGTH) {
      if (debug != null) {
        debug.text(16384L, className, hdwrCCAStrings[18], hdwrCCAStrings[22]);
      }
      throw new DigestException(hdwrCCAStrings[20]);
    }

    System.arraycopy(digest, 0, buff, offset, DIGEST_LENGTH);

    engineReset();

    len = DIGEST_LENGTH;

    if (debug != null) {
      debug.exit(16384L, className, hdwrCCAStrings[18], len);
    }
    return len;
  }

  /** Returns a copy of this MessageDigest object.
   */
  @Override
  public Object clone() {
    MD5 copy = null;

    if (debug != null) {
      debug.entry(16384L, className, hdwrCCAStrings[23]);
    }

    try {
      copy = (MD5)super.clone();
      copy.buffer = (byte[]) buffer.clone();
      copy.bufferOffset = bufferOffset;
      copy.bufferRemaining = bufferRemaining;
      copy.state = (byte[]) state.clone();
      copy.digest = (byte[]) digest.clone();

      if (debug != null) {
        debug.exit(16384L, className, hdwrCCAStrings[23], copy);
      }
      return copy;
    } catch (CloneNotSupportedException ex) {
      if (debug != null) {
        debug.exception(16384L, className, hdwrCCAStrings[23], ex);
      }
    }

    if (debug != null) {
      debug.exit(16384L, className, hdwrCCAStrings[23], copy);
    }
    return copy;
  }

  /** Hashes buff[offset..len) in hardware; when out is not null the
   *  hash is finished and the digest copied into out.
   */
  void processBlock(byte[] buff, int offset, int len, byte[] out)
    throws RuntimeException {
    if (debug != null) {
      Object[] arg1 = {
        buff, new Integer(offset), new Integer(len), out
      };
      debug.entry(16384L, className, hdwrCCAStrings[8], arg1);
    }

    /* parameters to CSNBOWHJ */
    HIKM hikm = new HIKM();
    hikmNativeInteger return_code = new hikmNativeInteger(0);
    hikmNativeInteger reason_code = new hikmNativeInteger(0);
    byte[] exit_data_buff = new byte[4];
    hikmNativeInteger exit_data_length = new hikmNativeInteger(0);
    hikmNativeInteger rule_array_count = new hikmNativeInteger(2);
    byte[] rule_array_buff = null;
    hikmNativeInteger text_length = new hikmNativeInteger(len-offset);
    byte[] text = new byte[len-offset];
    hikmNativeInteger chain_length = new hikmNativeInteger(128);
    hikmNativeInteger hash_length = new hikmNativeInteger(16);

    String rule_id;

    // the rule depends on whether this is the first block and whether the hash is finished
    if (out == null) {
      if (first) {
        rule_id = new String(hdwrCCAStrings[3]);
        first = false;
      } else {
        rule_id = new String(hdwrCCAStrings[14]);
	}
	} else {
		if (first) {
        	rule_id = new String(hdwrCCAStrings[10]);
		} else {
        	rule_id = new String(hdwrCCAStrings[5]);
		}
	}

    try {
      rule_array_buff = rule_id.getBytes(hdwrCCAStrings[0]);
    } catch(java.io.UnsupportedEncodingException e) {
      if (debug != null) {
        debug.text(16384L, className, hdwrCCAStrings[8], hdwrCCAStrings[12]);
      }
      throw new RuntimeException(hdwrCCAStrings[7]);
    }
    /* copy buff[] to byte[] text */
    System.arraycopy(buff, offset, text, 0, len-offset);

    try {
      hikm.CSNBOWHJ(
	return_code,
	reason_code,
	exit_data_length,
	exit_data_buff,
	rule_array_count,
	rule_array_buff,
	text_length,
	text,
	chain_length,
	state, // chaining value
	hash_length,
	digest // generated hash
      );
    }
    catch(java.lang.IllegalArgumentException e) {
      if (debug != null) {
        debug.exception(16384L, className, hdwrCCAStrings[8], e);
      }
      throw new RuntimeException(hdwrCCAStrings[2] + e);
    }

    if (debug != null) {
      debug.text(16384L, className, hdwrCCAStrings[8], hdwrCCAStrings[13]+return_code.getValue()+hdwrCCAStrings[9]+reason_code.getValue());
    }

    if ( return_code.getValue() != 0 ) {
      if (debug != null) {
        debug.text(16384L, className, hdwrCCAStrings[8], hdwrCCAStrings[4] + return_code.getValue() + hdwrCCAStrings[15] + reason_code.getValue());
      }
      throw new RuntimeException(hdwrCCAStrings[4] + return_code.getValue() + hdwrCCAStrings[11] + reason_code.getValue());
    }
    if (out != null) {
      System.arraycopy(digest, 0, out, 0, out.length);
    } else {
      if (debug != null) {
        debug.text(16384L, className, hdwrCCAStrings[8], hdwrCCAStrings[6]);
      }
    }
    if (debug != null) {
      debug.exit(16384L, className, hdwrCCAStrings[1]);
    }
  }

  // First step of the string decoding: a single character is masked with 0x2C.
  private static char[] toMaskedChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x2c;
    }
    return chars;
  }

  // Second step of the string decoding: each character is XORed with a five-value key.
  private static String decode(char[] chars) {
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 119;
          break;
        case 1:
          key = 66;
          break;
        case 2:
          key = 122;
          break;
        case 3:
          key = 33;
          break;
        default:
          key = 44;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

}
