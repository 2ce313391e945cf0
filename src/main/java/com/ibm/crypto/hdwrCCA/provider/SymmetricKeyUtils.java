/*
 * Creates, fills and destroys hardware key records through the native HIKM calls CSNBKRCJ,
 * CSNBKRWJ and CSNBKRDJ, turning their return and reason codes into exceptions. createWrappedKey
 * runs createKeyRecord, which retries up to three times, and then writeKeyRecord; if writing
 * throws, it calls destroyKeyRecord to remove the record and rethrows. verifyStatus calls
 * destroyKeyRecord and throws when the return code is not zero. The static initializer fills the
 * shared string table, the Debug instance and the class name once, and every trace branch first
 * checks debug for null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

 public final class SymmetricKeyUtils {
    /**
     * Encoded message, charset and method-name table; the static initializer below fills all 42
     * slots, one per loop pass.
     */
    private static final String  
    strings[] = new String[42]; 
    // Decodes the string table, then the debug component name and the class name
    static {
        String s = "";
        // The state starts at -1 so the first pass hits the default case, which fills slot 0; case
        // k then fills slot k+1, so slots are filled strictly in index order.
        int i = -1;
        decoding:
        while (true) {
            char ach[] = decodeChars(s);
            String s1 = decodeString(ach);
            // Each case stores the decoded entry, loads the next encoded entry into s and moves
            // the state forward by one; only case 40 leaves the loop.
            switch (i) {
            case 0: // '\0'
                strings[1] = s1;
                s = "";
                i = 1;
                break;
            case 1: // '\001'
                strings[2] = s1;
                s = "";
                i = 2;
                break;
            case 2: // '\002'
                strings[3] = s1;
                s = "";
                i = 3;
                break;
            case 3: // '\003'
                strings[4] = s1;
                s = "";
                i = 4;
                break;
            case 4: // '\004'
                strings[5] = s1;
                s = "";
                i = 5;
                break;
            case 5: // '\005'
                strings[6] = s1;
                s = "";
                i = 6;
                break;
            case 6: // '\006'
                strings[7] = s1;
                s = "";
                i = 7;
                break;
            case 7: // '\007'
                strings[8] = s1;
                s = "";
                i = 8;
                break;
            case 8: // '\b'
                strings[9] = s1;
                s = "";
                i = 9;
                break;
            case 9: // '\t'
                strings[10] = s1;
                s = "";
                i = 10;
                break;
            case 10: // '\n'
                strings[11] = s1;
                s = "";
                i = 11;
                break;
            case 11: // '\013'
                strings[12] = s1;
                s = "";
                i = 12;
                break;
            case 12: // '\f'
                strings[13] = s1;
                s = "";
                i = 13;
                break;
            case 13: // '\r'
                strings[14] = s1;
                s = "";
                i = 14;
                break;
            case 14: // '\016'
                strings[15] = s1;
                s = "";
                i = 15;
                break;
            case 15: // '\017'
                strings[16] = s1;
                s = "";
                i = 16;
                break;
            case 16: // '\020'
                strings[17] = s1;
                s = "";
                i = 17;
                break;
            case 17: // '\021'
                strings[18] = s1;
                s = "";
                i = 18;
                break;
            case 18: // '\022'
                strings[19] = s1;
                s = "";
                i = 19;
                break;
            case 19: // '\023'
                strings[20] = s1;
                s = "";
                i = 20;
                break;
            case 20: // '\024'
                strings[21] = s1;
                s = "";
                i = 21;
                break;
            case 21: // '\025'
                strings[22] = s1;
                s = "";
                i = 22;
                break;
            case 22: // '\026'
                strings[23] = s1;
                s = "";
                i = 23;
                break;
            case 23: // '\027'
                strings[24] = s1;
                s = "";
                i = 24;
                break;
            case 24: // '\030'
                strings[25] = s1;
                s = "";
                i = 25;
                break;
            case 25: // '\031'
                strings[26] = s1;
                s = "";
                i = 26;
                break;
            case 26: // '\032'
                strings[27] = s1;
                s = "";
                i = 27;
                break;
            case 27: // '\033'
                strings[28] = s1;
                s = "";
                i = 28;
                break;
            case 28: // '\034'
                strings[29] = s1;
                s = "";
                i = 29;
                break;
            case 29: // '\035'
                strings[30] = s1;
                s = "";
                i = 30;
                break;
            case 30: // '\036'
                strings[31] = s1;
                s = "";
                i = 31;
                break;
            case 31: // '\037'
                strings[32] = s1;
                s = "";
                i = 32;
                break;
            case 32: // ' '
                strings[33] = s1;
                s = "";
                i = 33;
                break;
            case 33: // '!'
                strings[34] = s1;
                s = "";
                i = 34;
                break;
            case 34: // '"'
                strings[35] = s1;
                s = "";
                i = 35;
                break;
            case 35: // '#'
                strings[36] = s1;
                s = "";
                i = 36;
                break;
            case 36: // '$'
                strings[37] = s1;
                s = "";
                i = 37;
                break;
            case 37: // '%'
                strings[38] = s1;
                s = "";
                i = 38;
                break;
            case 38: // '&'
                strings[39] = s1;
                s = "";
                i = 39;
                break;
            case 39: // '\''
                strings[40] = s1;
                s = "";
                i = 40;
                break;
            case 40: // '('
                strings[41] = s1;
                // debug and className are declared below this block with no initializer, so these
                // assignments stick; adding "= null" to either declaration would reset it after
                // this block runs, since static initializers run in textual order.
                debug = Debug.getInstance(decodeString(decodeChars("")));
                className = decodeString(decodeChars(""));
                break decoding;
            default:
                strings[0] = s1;
                s = "";
                i = 0;
                break;
            }
        }
    }

    private static Debug debug;

    private static String className;

    
    
    // Single-character entries carry an extra mask on their only character
    private static char[] decodeChars(String s) {
        // Empty arrays come back as they are; arrays of two or more characters also come back
        // unchanged, so only a one-character entry is altered here.
        char ac[] = s.toCharArray();
        if (ac.length == 0) {
            return ac;
        }
        int length;
        do {
            length = ac.length;
            if (length >= 2) {
                return ac;
            }
        } while (length == 0);
        // A single character is XORed with 0x7f before decodeString applies its own mask.
        ac[0] ^= 0x7f;
        return ac;
    }

    // Removes the position-dependent XOR mask from an encoded string
    private static String decodeString(char ac[]) {
        // An empty input skips the loop, because the do-while would otherwise index ac[0] on a
        // zero-length array.
        if (ac.length == 0) {
            return new String(ac).intern();
        }
        int i = 0;
        do {
            int j1;
            // The mask repeats every five positions: 0x2c, 0x66, 0x79, 0x6b, 0x7f. For example,
            // index 7 gives 7 % 5 = 2, so that character is XORed with 0x79.
            switch (i % 5) {
            case 0: // '\0'
            	j1 = 0x2c;
                break;
            case 1: // '\001'
                j1 = 0x66;
                break;
            case 2: // '\002'
                j1 = 0x79;
                break;
            case 3: // '\003'
                j1 = 0x6b;
                break;
            default:
                j1 = 0x7f;
                break;
            }
            // The caller's array is changed in place; callers pass a fresh array from decodeChars,
            // so nothing else sees the change.
            ac[i] ^= j1;
            i++;
        } while (i < ac.length);

        // Interning makes equal decoded entries share a single String instance.
        return new String(ac).intern();
    }
    
    /**
     * Each instance holds its own native bridge; all three record calls in this class go through
     * it.
     */
    private HIKM hikm = new HIKM();
    
    private java.security.SecureRandom random = new java.security.SecureRandom(); 
	
    
    /**
     * Returns the record bytes from createKeyRecord after the key has been written into them. A
     * label that is null or empty makes createKeyRecord generate one.
     */
    protected byte[] createWrappedKey( String label, byte[] key){
    	if(debug != null) {
			debug.entry(8192L, className, strings[41], label+"");
		}

		byte[] key_record = null;

		key_record = createKeyRecord(label);

		// Only a RuntimeException triggers cleanup; writeKeyRecord reports both native argument
		// errors and non-zero return codes this way.
		try{
			writeKeyRecord(key_record, key);
		}catch(RuntimeException x){
			// Destroying the half-built record keeps a failed write from leaving an empty record
			// behind; a failure here is swallowed so the caller still gets the original write
			// error.
			try{
				destroyKeyRecord(key_record);
			}catch(Exception y){
				//ignore
			}
			// The exit trace is skipped on this path, because the exception leaves the method
			// here.
			throw x;
		}
		if(debug != null) {
			debug.exit(8192L, className, strings[41]);
		}
		return key_record;
	}
    /**
     * Runs the destroy call on the record and returns normally only when the return code is
     * RTNCODE_SUCCESS.
     */
    protected void verifyStatus(byte[] key_record){
    	if(debug != null){
			debug.entry(8192L, className, strings[20]);
		}
		
		try{
			// Slot 0 of the result holds the return code and slot 1 the reason code, both boxed as
			// Integer.
			Object[]return_values = destroyKeyRecord(key_record);
			int returnCode = ((Integer)return_values[0]).intValue();
			int reasonCode = ((Integer)return_values[1]).intValue();
			if(RTNCODE_SUCCESS != returnCode){
				Object [] msgParms = return_values;
				StringBuffer sb = new StringBuffer().append(strings[19]);
				// The pattern is formatted with the two-element result array, so {0} takes the
				// return code and {1} the reason code.
				MessageFormat form = new MessageFormat(strings[18]);
				sb.append(form.format(msgParms));
				RuntimeException x = new RuntimeException(sb.toString());
				if(debug != null){
					debug.exception(16384L, className, strings[20], x);
					debug.exit(16384L, className, strings[20]);
				}
				throw x;
			}
		}catch(Exception ex){
			RuntimeException x = new RuntimeException(strings[17]+ex);
			if(debug != null){
				debug.exception(16384L, className, strings[20], x);
				debug.exit(16384L, className, strings[20]);
			}
			throw x;
		}
    }
    
    /* Private Section*/
    //static constants
    private static final int RTNCODE_SUCCESS=0;
    /**
     * The pair RTNCODE_NO_CKDS with REASONCODE_CKDS_NOT_FORMATTED is the only failure
     * createKeyRecord logs as a retry with its own message; other non-zero codes take the generic
     * branch.
     */
    private static final int RTNCODE_NO_CKDS = 8;
    private static final int REASONCODE_CKDS_NOT_FORMATTED = 16036;

    
	/**
	 * Create a key record with the associated key label.
	 * A generated label is used when none is given.
	 * 
   	 * @param key_label label of the key to be created
	 */
	private byte[] createKeyRecord(String key_label) {
		HexDumpEncoder hdeBuffer = null;
		// This 64-byte array is replaced on every attempt by the encoded template below, so its
		// size does not limit the record.
		byte[] destroy_key = new byte[64];
		hikmNativeInteger rtnCode = new hikmNativeInteger(0);
		hikmNativeInteger reasonCode = new hikmNativeInteger(0);

		byte[] key_alloc_token = new byte[0];
		hikmNativeInteger outRuleLen = new hikmNativeInteger(0);
		byte[] label_bytes = null;
		if (debug != null) {
			debug.entry(8192L, className, strings[31], key_label + "");
			hdeBuffer = new HexDumpEncoder();
		}
		
		// At most three attempts. A caller-supplied label sets i to 2 on the first pass, so it
		// gets one attempt and any failure throws at once. A generated label gets attempts 0, 1
		// and 2, with a fresh label each time.
		for (int i = 0; i <= 2; i++) {
			// A new label is generated on each pass, so a retry never reuses the label of an
			// attempt that failed.
			if (null == key_label || "".equals(key_label)) {
				label_bytes = LabelUtils.generateLabel();
			} else {
				try {
					label_bytes = key_label.toUpperCase().getBytes(strings[8]);
					// Forcing i to 2 makes the first failure final, since retrying would send the
					// same label again.
					i = 2;
				} catch (UnsupportedEncodingException uee) {
					if (debug != null) {
						debug.exception(16384L, className, strings[31],
								uee);
					}
					throw new InternalError(strings[24]);
				}
			}

			try {
				// Each attempt starts from a fresh copy of the template bytes, so label bytes from
				// an earlier, longer generated label cannot remain past the current one.
				destroy_key = strings[32].getBytes(strings[8]);
			} catch (UnsupportedEncodingException uee) {
				if (debug != null) {
					debug.exception(16384L, className, strings[31], uee);
				}
				throw new InternalError(strings[24]);
			}
			// The label overwrites the start of the template; a label longer than the template
			// makes arraycopy throw IndexOutOfBoundsException.
			System.arraycopy(label_bytes, 0, destroy_key, 0, label_bytes.length);

			// On the first attempt the codes in this trace read 0; on a retry they still hold the
			// values left by the previous attempt.
			if (null != debug) {
				String keyParam = strings[10];
				String keyTknParam = strings[10];
				
				if (null != key_alloc_token) {
					keyParam = hdeBuffer.encodeBuffer(key_alloc_token);
				}
				
				keyTknParam = hdeBuffer.encodeBuffer(destroy_key);
				
				StringBuffer sb = new StringBuffer().append(strings[26])
						.append(rtnCode.getValue()).append(strings[1]).append(
								reasonCode.getValue()).append(strings[14]).append(
						outRuleLen.getValue()).append(strings[7]).append(keyParam)
						.append(strings[3]).append(keyTknParam).append("\n");
				debug.text(16384L, className, strings[31], sb.toString());
			}
			// The native call reads and fills the record buffer in place and reports through
			// rtnCode and reasonCode; an IllegalArgumentException becomes a RuntimeException with
			// its text appended.
			try {
				hikm.CSNBKRCJ(rtnCode, reasonCode, outRuleLen, key_alloc_token,
						destroy_key);
			}catch (IllegalArgumentException e) {
				if (debug != null) {
					debug.exception(16384L, className, strings[31], e);
				}
				throw new RuntimeException(strings[29] + e);
			}
			
			if (null != debug) {
				String keyParam = strings[10];
				String keyTknParam = strings[10];
				if (null != key_alloc_token) {
					keyParam = hdeBuffer.encodeBuffer(key_alloc_token);
				}					
				keyTknParam = hdeBuffer.encodeBuffer(destroy_key);
				StringBuffer sb = new StringBuffer().append(strings[25])
				.append(rtnCode.getValue()).append(strings[1]).append(
				reasonCode.getValue()).append(strings[14]).append(
				outRuleLen.getValue()).append(strings[7]).append(keyParam)
				.append(strings[3]).append(keyTknParam).append("\n");
				debug.text(16384L, className, strings[31], sb.toString());
			}

			if (debug != null) {
				debug.text(16384L, className, strings[31], strings[21]
						+ rtnCode.getValue() + strings[12] + reasonCode.getValue());
			}

			//if the key data set is not formatted, retry
			if (rtnCode.getValue() == RTNCODE_NO_CKDS
					&& reasonCode.getValue() == REASONCODE_CKDS_NOT_FORMATTED) {
				// On the last allowed attempt this retryable pair is final; earlier attempts only
				// trace it and loop again.
				if (i >= 2) {
					RuntimeException rte = new RuntimeException(
							strings[27]
									+ rtnCode.getValue()
									+ strings[22]
									+ reasonCode.getValue()
									+ strings[28]);
					if (debug != null) {
						debug.exception(16384L, className, strings[31],
								rte);
					}
					throw rte;
				} else {
					if (debug != null) {
						debug.text(16384L, className, strings[31],
								strings[27]
										+ rtnCode.getValue()
										+ strings[22]
										+ reasonCode.getValue()
										+ strings[30]);
					}
				}
			}else if (rtnCode.getValue() == RTNCODE_SUCCESS) {
				// Success is the only way out of the loop other than a throw, because a failure on
				// attempt 2 always throws.
				break;
			}else {
				// Any other non-zero code is retried in the same way, but with the generic message
				// and no retry suffix.
				if (i >= 2) {
					RuntimeException rte = new RuntimeException(
							strings[23] + rtnCode.getValue() + strings[22]
									+ reasonCode.getValue());
					if (debug != null) {
						debug.exception(16384L, className, strings[31],
								rte);
					}
					throw rte;
				}else if (debug != null) {
					debug.text(16384L, className, strings[31],
							strings[23] + rtnCode.getValue() + strings[22]
									+ reasonCode.getValue());
				}
			}
		}

		// The returned buffer is the record as last filled by CSNBKRCJ on the successful attempt.
		return destroy_key;
	}
	
	
	/** 
	 * Write a clear key value into a key record.
	 * 
	 * @param key_record
	 * @param key_value_long
	 */
	private void writeKeyRecord(byte[] key_record,byte[] key_value_long){
	   // The hex dump encoder exists only while tracing; every use of it is behind a debug check.
	   HexDumpEncoder hdeBuffer = null;
	   hikmNativeInteger rtnCode = new hikmNativeInteger(0);
	   hikmNativeInteger reasonCode = new hikmNativeInteger(0);
	   // An empty allocation token and a rule length of 0 are passed, as in the create and destroy
	   // calls.
	   byte[] key_alloc_token = new byte[0];
	   hikmNativeInteger outRuleLength = new hikmNativeInteger(0);
	   
	   if (debug != null) {
		   debug.entry(8192L, className, strings[40]);
		   hdeBuffer  = new HexDumpEncoder();
	   }
	   // Before the call the codes read 0, and the record is traced as hex while the key value is
	   // traced by length only.
	   if (null != debug){
           String keyParam = strings[10];
           String keyTknParam = strings[10];
           String predefProc = strings[10];
           
           if(null != key_alloc_token ){
             keyParam = hdeBuffer.encodeBuffer(key_alloc_token);
           }
  
           // the clear key value itself is never written to the trace
           keyTknParam = "<" + key_value_long.length + " bytes>";
           
           predefProc = hdeBuffer.encodeBuffer(key_record);

           StringBuffer sb = new StringBuffer().append(strings[37]).append(rtnCode.getValue())
           .append(strings[1]).append(reasonCode.getValue()).append(strings[14]).append(
           outRuleLength.getValue()).append(strings[7]).append(keyParam)
           .append(strings[35]).append(keyTknParam).append(strings[3]).append(predefProc).append("\n");
           debug.text(16384L, className, strings[31], sb.toString());
       }       
		try{ 
		 // The key value is written into the record made by createKeyRecord; the record must
		 // therefore be created first, which createWrappedKey ensures.
		 hikm.CSNBKRWJ(rtnCode, reasonCode, outRuleLength, key_alloc_token, key_value_long,key_record); 
		}catch(IllegalArgumentException e){
			if (debug != null){
				debug.exception(16384L, className, strings[40], e);
			}
			throw new RuntimeException(strings[33] + e);
		}
		if (null != debug){
           String keyParam = strings[10];
           String keyTknParam = strings[10];
           String predefProc = strings[10];       
           if(null != key_alloc_token ){
             keyParam = hdeBuffer.encodeBuffer(key_alloc_token);
           }
           // the clear key value itself is never written to the trace
           keyTknParam = "<" + key_value_long.length + " bytes>";
           predefProc = hdeBuffer.encodeBuffer(key_record);

           StringBuffer sb = new StringBuffer().append(strings[38]).append(rtnCode.getValue())
           .append(strings[1]).append(reasonCode.getValue()).append(strings[14]).append(
           outRuleLength.getValue()).append(strings[7]).append(keyParam)
           .append(strings[35]).append(keyTknParam).append(strings[36]).append(predefProc).append("\n");
           debug.text(16384L, className, strings[31], sb.toString());
       }       

		// Any non-zero return code fails the write, with the return and reason codes in the
		// message; createWrappedKey then destroys the record.
		if(rtnCode.getValue() != RTNCODE_SUCCESS){
			RuntimeException rte = new RuntimeException(strings[34] +
					rtnCode.getValue() + strings[22] + reasonCode.getValue());
			if (debug != null){
				debug.exception(16384L, className, strings[40], rte);
			}
			throw rte;
		}
		if (debug != null) {
			debug.text(16384L, className, strings[40], strings[39]
					+ rtnCode.getValue() + strings[12] + reasonCode.getValue());
		}
	}

	/** 
	 * Destroy a key record and delete
	 * the associated key label. 
	 * 
	 * @param key_record
	 * @return Object[] containing the following values,
	 *         arranged in the following order:
	 * 
	 *    Integer(rtnCode),
	 *    Integer(reasonCode)
	 */
	private Object[] destroyKeyRecord(byte[] key_record) {
	
		// The -1 placeholders are replaced by the native codes once CSNBKRDJ returns; if the call
		// throws, the array is never returned.
		Object[]return_values = new Object[2];
		return_values[0] = new Integer(-1);
		return_values[1] = new Integer(-1);
		
		HexDumpEncoder hdeBuffer = null;
		// Option 1 is passed to the destroy call unchanged on every invocation.
		hikmNativeInteger option = new hikmNativeInteger(1);
		hikmNativeInteger rtnCode = new hikmNativeInteger(0);
		hikmNativeInteger reasonCode = new hikmNativeInteger(0);
		byte[] key_alloc_token = new byte[0];
		hikmNativeInteger outRuleLen = new hikmNativeInteger(0);
		byte[] key_label = null;
		byte[] key_token = null; 	
		if(debug != null) {
			debug.entry(8192L, className, strings[9]);
			hdeBuffer = new HexDumpEncoder();
		}
		try{
			// The label argument is a fixed entry from the table, encoded with the same charset as
			// created labels; the record itself is passed as the token.
			key_label = new String(strings[4]).getBytes(strings[8]);
			// The record bytes are decoded with the charset in slot 16 and re-encoded with the
			// charset in slot 8 before being sent as the key token.
			key_token = new String(key_record, strings[16]).getBytes(strings[8]);
		}catch(UnsupportedEncodingException uee){
			throw new RuntimeException(uee);
		}
		try {
            if (debug != null) {
                String keyParam = strings[10];
                String keyLblParam = strings[10];
                String keyTknParam = strings[10];
                
                 if(null != key_alloc_token ){
                   keyParam = hdeBuffer.encodeBuffer(key_alloc_token);
                 }
 
                 keyLblParam = hdeBuffer.encodeBuffer(key_label);

                 keyTknParam = hdeBuffer.encodeBuffer(key_token); 
                					
                 StringBuffer sb = new StringBuffer().append(strings[11]).append(rtnCode.getValue())
                 .append(strings[1]).append(reasonCode.getValue()).append(strings[14]).append(
                 outRuleLen.getValue()).append(strings[7]).append(keyParam)
                 .append(strings[5]).append(option.getValue()).append(strings[0]).append(keyLblParam).append(strings[3]).append(keyTknParam).append("\n");
                 debug.text(16384L, className, strings[9], sb.toString());
            }    
            // A non-zero return code does not throw here; the codes are returned so that
            // verifyStatus and createWrappedKey each decide what to do with them.
            hikm.CSNBKRDJ(rtnCode,reasonCode,outRuleLen,key_alloc_token,
            option, key_label, key_token);
	    	return_values[0] = new Integer(rtnCode.getValue());
		    return_values[1] = new Integer(reasonCode.getValue());
			if(debug != null){
				String keyParam = strings[10];
				String keyLblParam = strings[10];
				String keyTknParam = strings[10];
            	
				if(null != key_alloc_token ){
					keyParam = hdeBuffer.encodeBuffer(key_alloc_token);
				}

				keyLblParam  = hdeBuffer.encodeBuffer(key_label);
				keyTknParam  = hdeBuffer.encodeBuffer(key_token);					
				
				StringBuffer sb = new StringBuffer().append(strings[13]).append(rtnCode.getValue())
				.append(strings[1]).append(reasonCode.getValue()).append(strings[14]).append(
				outRuleLen.getValue()).append(strings[7]).append(keyParam)
				.append(strings[5]).append(option.getValue()).append(strings[6]).append(keyLblParam).append(strings[2]).append(keyTknParam).append("\n");
				debug.text(16384L, className, strings[9], sb.toString());
            }
		}catch (IllegalArgumentException iae) {
			// A native argument error is wrapped unchanged; createWrappedKey ignores it during
			// cleanup, while verifyStatus turns it into its own RuntimeException.
			throw new RuntimeException(iae);
		}
		
		if ( debug != null) {
			debug.text(16384L, className, strings[9], 
				strings[15]+ rtnCode.getValue() + strings[12] + reasonCode.getValue());
		}
		// Callers read slot 0 as the return code and slot 1 as the reason code.
		return return_values;
	}

}
