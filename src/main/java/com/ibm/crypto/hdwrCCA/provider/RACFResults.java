package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Class for handling services requests responses information.
 */

public class RACFResults
{

  /**
   * Results returned from RACF. The first 16 bytes are read as four integers
   * of size 32 bits.
   * <dl>
   * <dt>bytes 0-4, value1</dt>
   * <dd>contains the RACF function that we requested</dd>
   * <dt>bytes 4-8, value2</dt>
   * <dd>contains the first return code, 0 for good</dd>
   * <dt>bytes 8-12, value3</dt>
   * <dd>contains the second return code, 0 for good</dd>
   * <dt>bytes 12-16, value4</dt>
   * <dd>contains the third return code, 0 for good</dd>
   * </dl>
   */
  private byte[] resultsBytes = null;

  /**
   * Byte array for the user id name
   */
  private byte[] useridBytes = null;

  /**
   * Byte array for the alias name
   */
  private byte[] aliasBytes = null;

  /**
   * Constructor for <b>RACFResults</b> class
   */
  public RACFResults()
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[51]);
      debug.exit(16384L, className, messages[51]);
    }
  } // RACFResults constructor

  /**
   * This method does the checking of the bytes returned from CCA and analyzes
   * the results returned from RACF. If everything was fine, no exception is
   * thrown and the method returns. Otherwise throws an IOException with
   * detailed information. If resultsBytes is null, no checking is done.
   */
  public void checkResults()
    throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, messages[36]);

    if (resultsBytes == null) {
      if (debug != null) {
        debug.text(16384L, className, messages[36], messages[43]);
        debug.exit(16384L, className, messages[36]);
      }
      return;
    }

    Object result = null; // The exception message

    ByteArrayInputStream BAIStream = new ByteArrayInputStream(resultsBytes);
    DataInputStream streamIn = new DataInputStream(BAIStream);

    int dataValue1 = 0;
    int dataValue2 = 0;
    int dataValue3 = 0;
    int dataValue4 = 0;

    try {
      dataValue1 = streamIn.readInt();
      dataValue2 = streamIn.readInt();
      dataValue3 = streamIn.readInt();
      dataValue4 = streamIn.readInt();

      streamIn.close();
    } catch (IOException ex) {
      if (debug != null)
        debug.exception(16384L, className, messages[36], ex);

      throw new IOException(messages[0] + ex.getMessage());
    }

    // if all return codes are 0 it's a success, otherwise it's a failure
    if (dataValue2 == 0 && dataValue3 == 0 && dataValue4 == 0) {
      if (debug != null) {
        debug.text(16384L, className, messages[36], messages[8]);
        debug.exit(16384L, className, messages[36]);
      }
      return;
    }
    // otherwise, let's determine what the problem is and throw it up
    String values = "" + dataValue2 + messages[23] + dataValue3 + messages[23]
        + dataValue4 + "";

    // check for the userId's name and alias' name
    String userId = zByteArrayToString(useridBytes);
    String alias = zByteArrayToString(aliasBytes);
    String exceptionUserId = (userId == null) ? "" : (messages[44] + userId + "");
    String exceptionAlias = (alias == null) ? "" : (messages[1] + alias + "");

    String exceptionType = null;
    String exceptionFunction = new String(messages[9]);

    // first check the return codes common to all functions
    if (dataValue2 == 4 && dataValue3 == 0 && dataValue4 == 0) {
      exceptionType = new String(messages[16]);

    }
    else if (dataValue2 == 8 && dataValue3 == 8) {
      switch (dataValue4) {
      case 4:
        exceptionType = new String(messages[24]);
        break;
      case 8:
        exceptionType = new String(messages[30]);
        break;
      case 0x0C:
        exceptionType = new String(messages[37]);
        break;
      case 0x10:
        exceptionType = new String(messages[45]);
        break;
      case 0x14:
        exceptionType = new String(messages[2]);
        break;
      case 0x18:
        exceptionType = new String(messages[10]);
        break;
      case 0x1C:
        exceptionType = new String(messages[17]);
        break;
      case 0x48:
        exceptionType = new String(messages[25]);
        break;
      default:
        break;
      }
    }
    // next check the return codes specific to the requested function
    switch (dataValue1) {
    case 7:
      if (dataValue2 == 8 && dataValue3 == 8) {
        switch (dataValue4) {
        case 0x20:
          exceptionType = new String(messages[31]);
          break;
        case 0x24:
          exceptionType = new String(messages[38]);
          break;
        case 0x28:
          exceptionType = new String(messages[46]);
          break;
        case 0x2C:
          exceptionType = new String(messages[3]);
          break;
        default:
          break;
        }
      }
      break;
    case 8:
      if (dataValue2 == 4 && dataValue3 == 4) {
        switch (dataValue4) {
        case 0:
          exceptionType = new String(messages[11]);
          break;
        case 4:
          exceptionType = new String(messages[18]);
          break;
        case 8:
          exceptionType = new String(messages[26]);
          break;
        case 12:
          exceptionType = new String(messages[32]);
          break;
        case 16:
          exceptionType = new String(messages[39]);
          break;
        default:
          break;
        }
      }
      else if (dataValue2 == 8 && dataValue3 == 8) {
        switch (dataValue4) {
        case 0x20:
          exceptionType = new String(messages[47]);
          break;
        case 0x24:
          exceptionType = new String(messages[4]);
          break;
        case 0x28:
          exceptionType = new String(messages[12]);
          break;
        case 0x2c:
          exceptionType = new String(messages[19]);
          break;
        case 0x30:
          exceptionType = new String(messages[27]);
          break;
        case 0x34:
          exceptionType = new String(messages[33]);
          break;
        case 0x38:
          exceptionType = new String(messages[40]);
          break;
        case 0x3c:
          exceptionType = new String(messages[48]);
          break;
        case 0x40:
          exceptionType = new String(messages[5]);
          break;
        case 0x44:
          exceptionType = new String(messages[13]);
          break;
        case 0x4c:
          exceptionType = new String(messages[20]);
          break;
        case 0x50:
          exceptionType = new String(messages[28]);
          break;
        case 0x54:
          exceptionType = new String(messages[34]);
          break;
        case 0x5C:
          exceptionType = new String(messages[41]);
          break;
        default:
          break;
        }
      }
      break;
    case 9:
      if (dataValue2 == 4 && dataValue3 == 4) {
        switch (dataValue4) {
        case 0:
          exceptionType = new String(messages[14]);
          break;
        case 4:
          exceptionType = new String(messages[21]);
          break;
        case 8:
          exceptionType = new String(messages[29]);
          break;
        case 12:
          exceptionType = new String(messages[35]);
          break;
        default:
          break;
        }
      }
      else if (dataValue2 == 8 && dataValue3 == 8) {
        switch (dataValue4) {
        case 0x20:
          exceptionType = new String(messages[47]);
          break;
        case 0x24:
          exceptionType = new String(messages[42]);
          break;
        case 0x28:
          exceptionType = new String(messages[34]);
          break;
        default:
          break;
        }
      }
      break;
    case 11:
      exceptionFunction = new String(messages[49]);

      if (dataValue2 == 4 && dataValue3 == 4 && dataValue4 == 0) {
        exceptionType = new String(messages[6]);
      }
      break;
    default:
      break;
    }
    if (exceptionType == null) {
      exceptionType = new String(messages[50]);
    }

    result = new String(messages[7] + exceptionFunction + exceptionType
        + messages[15] + dataValue1 + "" + exceptionAlias + exceptionUserId
        + messages[22] + values);
    if (debug != null) {
      debug.text(16384L, className, messages[36], (String) result);
      debug.exit(16384L, className, messages[36]);
    }

    throw new IOException((String) result);
  } // checkResults method

  /**
   * Utility method for converting a byte array into a string using the
   * configured code page.
   * 
   * @param bytesIn
   *          The byte array that will be changed into a String
   * @return the converted byte array into a string, or null if bytesIn is null.
   * @exception IOException
   *              if the code page is not supported
   */
  public static String zByteArrayToString(byte[] bytesIn)
    throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, messages[52]);

    Object result = null; // The string equivalent
    if (bytesIn == null) {
      if (debug != null) {
        debug.text(16384L, className, messages[52], messages[53]);
        debug.exit(16384L, className, messages[52]);
      }
      return null;
    }

    try {
      // may throw UnsupportedEncodingException while reencoding
      result = new String(bytesIn, CodePage_Cp1047);
    } catch (UnsupportedEncodingException ex) {
      if (debug != null)
        debug.exception(16384L, className, messages[52], ex);

      throw new IOException(messages[54] + ex);
    }

    if (debug != null)
      debug.exit(16384L, className, messages[52], (String) result);

    return (String) result;
  } // zByteArrayToString method

  // First step of decoding an obfuscated string literal
  private static char[] decodeToChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] = (char) (chars[0] ^ 0x27);
    }
    return chars;
  }

  // Second step of decoding an obfuscated string literal
  private static String decodeToString(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 70;
        break;
      case 1:
        key = 37;
        break;
      case 2:
        key = 120;
        break;
      case 3:
        key = 55;
        break;
      default:
        key = 39;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * debug variable
   */
  private static Debug debug;

  /**
   * debug variable for this class name
   */
  private static String className;

  /**
   * The codepage to use for conversion
   */
  private static String CodePage_Cp1047;

  /**
   * contains each message template
   */
  private static final String[] messages;

  /**
   * contains the function code for RACF to Create a new ring
   */
  private static final int functionNewRing = 7;

  /**
   * contains the function code for RACF for adding data to a existing ring
   */
  private static final int functionDataPut = 8;

  /**
   * contains the function code for RACF for removing data from an existing ring
   */
  private static final int functionDataRemove = 9;

  /**
   * contains the function code for RACF to refresh data
   */
  private static final int functionDataRefresh = 11;

  /*
   * Decodes the message texts, then the debug component name, the class name
   * and the code page.
   */
  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decodeToString(decodeToChars(encoded[i]));
    }
    messages = decoded;
    debug = Debug.getInstance(decodeToString(decodeToChars("")));
    className = decodeToString(decodeToChars(""));
    CodePage_Cp1047 = decodeToString(decodeToChars(""));
  }

} // RACFResults class
