package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/*
 * DES cipher working on single 8-byte blocks. The SP-box and key
 * permutation tables are unpacked from strings when the class is loaded.
 */
class DesCipher
    extends SymmetricCipher
    implements DESConstants
{

    /** This is our ref to the IBM Debug Facility */
    private static Debug debug;
    
    /** Name used by this class for debugging */
    private static String debugClassName;

    /** Method names and messages used by this class */
    private static final String[] strings;

    /** This is the generated subkeys */
    protected int[] subKeys = null;

	/* Raw key */
	byte [] keyBytes = null;

    /**
     * true while decrypting, false while encrypting.
     */
    protected boolean decrypting = false;

    /**
     * The block size.
     *
     * @return Returns DES block size 8 bytes.
     */
    @Override
    int getBlockSize()
    {
	if ( debug != null ) {
		debug.entry (16384L, debugClassName, strings[1]);
		int blocksize = 8;
		debug.exit (16384L, debugClassName, strings[1], blocksize);
		return blocksize;
	    }			   
    	return 8;
    }

    /**
     * Initialize for this session DES Cipher by keeping a copy of the raw key bytes.
     *
     * @param key the Key object
     * @exception InvalidKeyException
     * <LI>Occurs if the Key <EM>key</EM> is NULL.
     * <LI>Occurs if the algorithm or format of the Key <EM>key</EM> is not accepted.
     * <LI>Occurs if the Key has no encoding or its length differs from the DES length.
     */
    @Override
    void init(Key key)
	    throws InvalidKeyException
	{
		
		byte [] keyBytes = null;
			
		if (debug != null) {
			debug.entry(16384L, debugClassName, strings[5], key);
		}
		if (key == null) {
			if (debug != null)
			debug.text(16384L, debugClassName, strings[5], strings[16]);
			throw new InvalidKeyException(strings[16]);
		}
		if (key.getAlgorithm().equalsIgnoreCase(strings[12]) == false) {
			if (debug != null)
			debug.text(16384L,	debugClassName,strings[5],strings[14]);
			throw new InvalidKeyException(strings[14]);
		}
		if (key.getFormat().equalsIgnoreCase(strings[17]) == false) {
			if (debug != null)
			debug.text(16384L,	debugClassName,strings[5],strings[13]);
			throw new InvalidKeyException(strings[13]);
		}
		if ((keyBytes = key.getEncoded()) == null) {
			if (debug != null)
			debug.text(16384L,	debugClassName,strings[5],strings[15]);
			throw new InvalidKeyException(strings[15]);
		}
		if (keyBytes.length != 8) {
			if (debug != null)
			debug.text(16384L,	debugClassName,strings[5],strings[11]);
			throw new InvalidKeyException(strings[11]);
		}

		this.keyBytes = new byte[keyBytes.length];
		System.arraycopy(keyBytes, 0, this.keyBytes, 0, keyBytes.length);
		if (debug != null) {
			debug.exit (16384L, debugClassName, strings[5]);
		}
	}
    
    /**
     * Initialize for this session DES Cipher; the parameters are not used.
     *
     * @param key the DES Key object
     * @param params the AlgorithmParameterSpec object
     * @exception InvalidKeyException
     * <LI>Occurs in call to init(key).
     * @see #init(Key)
     */
    @Override
    void init(Key key, AlgorithmParameterSpec params)
	    throws InvalidKeyException
    {
        if ( debug != null ) {
	    	debug.entry (16384L, debugClassName, strings[5], key,     params);
        }
		init(key);	    	
        if ( debug != null ) {
	    	debug.exit (16384L, debugClassName, strings[5]);
        }
    }

    /**
     * Encrypt the data from the input buffer
     * puting the result in output buffer.
     *
     * @param in the input buffer
     * @param inOffset the offset in in to where the input actually starts
     * @param inLen the number of bytes to process
     * @param out the output buffer
     * @param outOffset The offset where to place the processed output
     * @exception IllegalBlockSizeException The input length
     * is not the DES block size.
     */
    @Override
    void encrypt(byte[] in, int inOffset, int inLen,
		   byte[] out, int outOffset) 
	    throws IllegalBlockSizeException
    {
        decrypting = false;

        if ( debug != null ) {
	    	Object[] diagObject = { 
				in, 
				new Integer (inOffset), 
				new Integer (inLen), 
				out,
				new Integer (outOffset)
	    	};
			debug.entry (16384L, debugClassName, strings[8], diagObject);
        }
		if (inLen != 8) { 
			if ( debug != null ) {
				debug.text (16384L, debugClassName, strings[8], strings[9] + inLen); 
			}			  
			throw new IllegalBlockSizeException(strings[9] + inLen);
        }
		processBlocks(decrypting == false, in, inOffset, out, outOffset);
        if ( debug != null ) {
	    	debug.exit (16384L, debugClassName, strings[8]);
        }
    }


    /**
     * Decrypt the data from the input buffer
     * puting the result in output buffer.
     *
     * @param in the input buffer
     * @param inOffset the offset in in to where the input actually starts
     * @param inLen the number of bytes to process
     * @param out the output buffer
     * @param outOffset The offset where to place the processed output
     * @exception IllegalBlockSizeException The input length
     * is not the DES block size.
     */
    @Override
    void decrypt(byte[] in, int inOffset, int inLen,
		   byte[] out, int outOffset) 
	    throws IllegalBlockSizeException
    {
        decrypting = true;

        if ( debug != null ) {
	    	Object[] diagObject = { 
				in, 
				new Integer (inOffset), 
				new Integer (inLen), 
				out,
				new Integer (outOffset)
	    	};
			debug.entry (16384L, debugClassName, strings[18], diagObject);
        }
		if (inLen != 8) 
		{ 
			if ( debug != null ) {
				debug.text (16384L, debugClassName, strings[18], strings[9] + inLen); 
			}			  
			throw new IllegalBlockSizeException(strings[9] + inLen);
        }	
		processBlocks(decrypting == false, in, inOffset, out, outOffset);
        if ( debug != null ) {
	    	debug.exit (16384L, debugClassName, strings[18]);
        }
    }



    
    /**
     * Main algorithm function, either encrypt or decrypt depending
     * on subKeys array.
     * @param encrypting the direction, only traced
     * @param in the input buffer
     * @param inOffset the offset in in to where the input actually starts
     * @param out the output buffer
     * @param outOffset The offset where to place the processed output
     */
    private void processBlocks(boolean encrypting, byte[] in,
		int inOffset, byte[] out, int outOffset) 
    {
    	try {
    		int[] SP1 = spTableA;
    		int[] SP2 = spTableB;
    		int[] workBuff = subKeys;
    		int l = 0;
    		int r = 0;
    		int t = 0;
    		int u = 0;
    		int ectIdx = inOffset;
    		int expCompLen = workBuff.length;
    		int expInLen = 8;
    		boolean diagEnc = encrypting;
    			if ( debug != null ) {
			    	Object[] diagObject = { 
						new Boolean (encrypting),
						in, 
						new Integer (inOffset), 
						out,
						new Integer (outOffset)
			    	};
					debug.entry (8192L, debugClassName, strings[0], diagObject);
        		}
    	   while (ectIdx < inOffset + expInLen) // Assumes 8
    		{
    			// Read input
        		l = lsbf(in, ectIdx);
    			r = lsbf(in, ectIdx+4);
    			ectIdx += 8; // Assumes 8

    			// Each group of 32 subkeys is one full DES pass over the block
    			int keyEnd = 32;
    			do {
    			t = ((r >>> 4) ^ l) & 0x0F0F0F0F;
	    		l ^= t;
	    		r ^= (t << 4);    		
	    		t = ((l >>> 16) ^ r) & 0x0000FFFF;
    			r ^= t;
    			l ^= (t << 16);
    			t = ((r >>> 2) ^ l) & 0x33333333;
    			l ^= t;
    			r ^= (t << 2);
    			t = ((l >>> 8) ^ r) & 0x00FF00FF;
    			r ^= t;
    			l ^= (t << 8);
    			t = ((r >>> 1) ^ l) & 0x55555555;
    			l ^= t;
    			r ^= (t << 1);
    			t = r;
    			r = (l << 1) | (l >>> 31);
    			l = (t << 1) | (t >>> 31);
    			
    		// Do processing
			for (int k = keyEnd - 32; k < keyEnd; k += 4) 
			{
	    		t = r ^ workBuff[k+1];
	    		u = ((t >>> 4) | (t << 28)) | 0xC040C040;
	    		t = r ^ workBuff[k];
	    		t |= 0x80008000;
	    		l ^= (SP1[u & 0x7F]| SP1[(u >>> 8) & 0xFF]| SP2[(u >>> 16) & 0x7F]| SP2[(u >>> 24)]| SP1[t & 0x3F]| SP1[(t >>> 8) & 0xBF]| SP2[(t >>> 16) & 0x3F]| SP2[(t >>> 24) & 0xBF]);

	    		t = l ^ workBuff[k+3];
	    		u = ((t >>> 4) | (t << 28)) | 0xC040C040;
	    		t = l ^ workBuff[k+2];
	    		t |= 0x80008000;
	    		r ^= (SP1[u & 0x7F]| SP1[(u >>> 8) & 0xFF]| SP2[(u >>> 16) & 0x7F]| SP2[(u >>> 24)]| SP1[t & 0x3F]| SP1[(t >>> 8) & 0xBF]| SP2[(t >>> 16) & 0x3F]| SP2[(t >>> 24) & 0xBF]);
			}
			l = (l << 31) | (l >>> 1);
    		r = (r << 31) | (r >>> 1);
    	    // Permute again
			t = ((r >>> 1) ^ l) & 0x55555555;
			l ^= t;
			r ^= (t << 1);
			t = ((l >>> 8) ^ r) & 0x00FF00FF;
			r ^= t;
			l ^= (t << 8);
			t = ((r >>> 2) ^ l) & 0x33333333;
			l ^= t;
			r ^= (t << 2);
			t = ((l >>> 16) ^ r) & 0x0000FFFF;
			r ^= t;
			l ^= (t << 16);
			t = ((r >>> 4) ^ l) & 0x0F0F0F0F;
			l ^= t;
			r ^= (t << 4);
				keyEnd += 32;
    			} while (keyEnd <= expCompLen);
	    // Write out results
	        
    		if (out != null) 
			{
		    		lsbf(l, out, outOffset, 4);
		    		lsbf(r, out, outOffset +4, 4);
				outOffset += 8; // Assumes 8
    		}
    	 }
      }
      catch (Exception e) {
      	if ( debug != null ) {
	    	debug.exception (8192L, debugClassName, strings[0], e);
      	}
      	throw new NullPointerException();
      }
      if ( debug != null ) {
	    	debug.exit (8192L, debugClassName, strings[0]);
      }	    
    }

    /**
     * Pre process the subkeys for encryption and decryption.
     *
     * @param encrypting true for encrypt, false for decrypt.
     */
    protected void setupKeys(boolean encrypting) 
    {
        if ( debug != null ) {
	    	debug.entry (16384L, debugClassName, strings[2], new Boolean (encrypting));
        }
		  subKeys = computeSubKeys(encrypting);
        decrypting = encrypting == false;
        if ( debug != null ) {
	    	debug.exit (16384L, debugClassName, strings[2]);
        }
    }

    /**
     * Pre process the subkeys for encryption and decryption.
     *
     * @param encrypting true for encrypt, false for decrypt.
     * @return the array of keys to be used
     */
    private int[] computeSubKeys(boolean encrypting) 
    {
		int[] keyPermTable = DesCipher.keyPermTable;
		int idx = 0;
		int totalIter = keyBytes.length;	
		int shiftFlag = 32508; // bit i set: rotate by 2 in round i, else by 1
		int[] keyBuf = new int[4*totalIter];
		int i = 0;
		int shamt = 0;
		int saveIdx = 0;
		int l = 0;
		int r = 0;
		int t = 0;
		int lowBits = 0;
		int highBits = 0;
		boolean diagEnc = encrypting;

        if ( debug != null ) {
	    	debug.entry (8192L, debugClassName, strings[7], new Boolean (encrypting));
        }
		do
		{
			l = lsbf (keyBytes, idx); // The Left work Byte in vector
			r = lsbf (keyBytes, idx+4); // The Right work Byte in vector
			// Permute Table1
			t = ((r >>> 4) ^ l) & 0x0F0F0F0F;
			l ^= t;
			r ^= (t << 4);
			t = ((l << 18) ^ l) & 0xCCCC0000;
			l ^= t ^ (t >>> 18);
			t = ((r << 18) ^ r) & 0xCCCC0000;
			r ^= t ^ (t >>> 18);
			t = ((r >>> 1) ^ l) & 0x55555555;
			l ^= t;
			r ^= (t << 1); 
			t = ((l >>> 8) ^ r) & 0x00FF00FF;
			r ^= t;
			l ^= (t << 8); 
			t = ((r >>> 1) ^ l) & 0x55555555;
			l ^= t;
			r ^= (t << 1);  
			// Store the key values 
			r = (r & 0xff) << 16 | ((r & 0xff00) << 0) | ((r >> 16) & 0xff) | (l >> 4 & 0xf000000);
			l = l & 0x0fffffff;

			for (i = 0; i < 16; i++) 
			{
				// Shift by 1 or 2 
				shamt = (shiftFlag>>i & 0x1) == 1 ? 2 : 1;
				l = (l >>> shamt | l << 28-shamt) & 0x0fffffff; // Move Left Key Byte, cyclically shift.
				lowBits = keyPermTable[l & 0x3F] |
					keyPermTable[0x40 | ((l >>6) & 0x03 | (l >> 7) & 0x3C)] |
					keyPermTable[0x80 | ((l >>13) & 0x0F | (l >>14) & 0x30)] |
					keyPermTable[0xC0 | (l >>20) & 0x01 | (l >>21) & 0x06 | (l >> 22) & 0x38];
				r = (r >>> shamt | r << 28-shamt) & 0x0fffffff; // Move Right Key Byte, cyclically shift.
				highBits = keyPermTable[0x100 | (r & 0x3F)] |
					keyPermTable[0x140 | ((r>>7) & 0x03 | (r>> 8) & 0x3C)] |
					keyPermTable[0x180 | (r>>15)& 0x3F] |
					keyPermTable[0x1C0 | (r>>21)& 0x0F | (r>>22)& 0x30];
				// Set subkey with appropriate bits
				saveIdx = (encrypting ? idx : totalIter - idx-8)*4 + (diagEnc?i:15-i)*2;
				keyBuf[saveIdx] = (highBits << 16) | (lowBits & 0x0000FFFF);
			
				t = (lowBits >>> 16) | (highBits & ~0xFFFF);
				keyBuf[saveIdx+1] = (t << 4) | (t >>> 28);
			}
			// Next:
			diagEnc = !diagEnc;
			idx+=8;
		}
		while (idx < totalIter);
        if ( debug != null ) {
	    	debug.exit (8192L, debugClassName, strings[7], keyBuf);
        }
		return keyBuf;
    }

    
    /**
     * Reads <EM>count</EM> bits starting at bit <EM>start</EM> of a string
     * packing 7 bits into each char.
     */
    private static byte readBits(String input, int start, int count) 
    {
        if ( debug != null ) {
	    	Object[] diagObject = { input, new Integer (start), new Integer (count)};
	    	debug.entry (8192L, debugClassName, strings[4], diagObject);
        }
		int val = (byte)(input.charAt(start / 7)); 											// Get first set of bits
		val &= 0x7F >>> start%7;
		int shiftCnt = count - (7 - start%7);
		byte byteRet;
		if (shiftCnt > 0) { 																	// Need more bits ...
	    	byteRet = (byte) (val << shiftCnt | (byte)input.charAt(1+start/7) >>> (7-shiftCnt));
			if ( debug != null ) {
		    	debug.exit (8192L, debugClassName, strings[3], byteRet);
			}
			return byteRet;
		}
		else if (shiftCnt < 0) {															// More than enough bits ..
		    byteRet = (byte) (val >>> -shiftCnt);
	        if ( debug != null ) {
		    	debug.exit (8192L, debugClassName, strings[3], byteRet);
	        }
			return byteRet;
		}
		if ( debug != null ) {
	    	debug.exit (8192L, debugClassName, strings[3], (byte) val);
        }
		return  (byte) val;
    }
 
    /** 
     * Read 4 bytes 
     */
    public static int lsbf(byte[] in, int idx) 
    {
        if ( debug != null ) {
	    	debug.entry (16384L, debugClassName, strings[10], in, new Integer (idx));
		}
		int result = 0;
        result = ((int)in[idx]&0xFF) | (((int)in[1+idx]&0xFF) << 8) | (((int)in[2+idx]&0xFF) << 16) | (((int)in[3+idx]&0xFF) << 24);
        if ( debug != null ) {
	    	debug.exit (16384L, debugClassName, strings[10], result);
        }
		return result;
    }

    /** 
     * Write len bytes, least significant first 
     */
    public static void lsbf(int val, byte[] out, int idx, int len) 
    {
		int i = 0;
        if ( debug != null ) {
	    	Object[] diagObject = { new Integer (val), out, new Integer (idx), new Integer (len) };
	    	debug.entry (16384L, debugClassName, strings[10], diagObject);
        }
		do {
			out[i+idx] = (byte)(val >>> i*8);
			i++;
		}
		while (i < len);
	    if ( debug != null ) {
	    	debug.exit (16384L, debugClassName, strings[10]);
        }
    }

    /* 
     * Called to get the IV from the cipher, but this class does not use it.
     */
    @Override
    public byte[] getIV() 
	{
        if ( debug != null ) {
			debug.entry (16384L, debugClassName, strings[6]);
        }
		if ( debug != null ) {
	    	debug.exit (16384L, debugClassName, strings[6], null);
        }
		return null;
    }
    
    /**
     * Tables, permutation, and shifts used in SP-box calculation.
     */
    private static int[] spTableA;
    private static int[] spTableB;
    
    /**
     * Tables, permutation, and shifts used in key reduction and setting
     */
    private static int[] keyPermTable;

    private static char[] unscrambleChars(String s) {
        char[] r = s.toCharArray();
        if (r.length == 0)
            return r;
        do {
            if (r.length >= 2)
                return r;
        } while (r.length == 0);
        // A single char is masked with a fixed value
        r[0] ^= 0x26;
        return r;
    }
    
    private static String unscrambleString(char cs[]) {
        if (cs.length == 0)
            return (new String(cs)).intern();
        int keyPos = 0;
        do {
            int key;
            switch(keyPos % 5) {
            case 0: key = 116; break;
            case 1: key = 106; break;
            case 2: key = 68; break;
            case 3: key = 53; break;
            default: key = 38;
            }
            cs[keyPos] = (char)(cs[keyPos] ^ key);
            keyPos++;
        } while (keyPos < cs.length);

        return (new String(cs)).intern();
    }

    static {

        String[] scrambledStrings = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[scrambledStrings.length];
        for(int i = 0; i < decoded.length; i++)
            decoded[i] = unscrambleString(unscrambleChars(scrambledStrings[i]));
        strings = decoded;
        debug = Debug.getInstance(unscrambleString(unscrambleChars("")));
        debugClassName = unscrambleString(unscrambleChars(""));
        spTableA = new int[256];
        spTableB = new int[256];
        String packedSPBoxes = unscrambleString(unscrambleChars(""));
        String packedSPBoxesB = unscrambleString(unscrambleChars(""));
        int permutedXORTable[] = spTableA;
        while(true) {
            int cOffset = 0;
            int bitIndex = 63;
            int repeatLast = 0;
            int v = 0;
            long oldV = 0L;
            int bShiftCount = 3;
            do {
                int tableLocation = 0;
                do {
                    if(oldV == 0L) {
                        // A zero byte skips a row of 64 entries
                        if((v = readBits(packedSPBoxes, cOffset, 8) & 0xff) == 0) {
                            cOffset += 8;
                            tableLocation += 64;
                            continue;
                        }
                        cOffset += 8;
                        // 255 makes the next two masks apply to the same row again
                        if(v == 255) {
                            repeatLast = 2;
                            continue;
                        }
                        oldV = 0L;
                        int count = 0;
                        do {
                            oldV = oldV << 8 | readBits(packedSPBoxes, cOffset, 8) & 0xff;
                            cOffset += 8;
                        } while(++count < 8);
                    }
                    if((oldV & 1L << bitIndex) != 0L)
                        permutedXORTable[tableLocation] |= v << bShiftCount * 8;
                    tableLocation++;
                    if(--bitIndex < 0) {
                        bitIndex = 63;
                        oldV = 0L;
                        if(repeatLast > 0) {
                            repeatLast--;
                            tableLocation -= 64;
                        }
                    }
                } while(tableLocation < 256);
            } while(--bShiftCount >= 0);
            if(permutedXORTable != spTableA)
                break;
            permutedXORTable = spTableB;
            packedSPBoxes = packedSPBoxesB;
        }
        keyPermTable = new int[512];
        String packedKeyPerm = unscrambleString(unscrambleChars(""));
        int n = 0;
        int permutedValue = 0;
        int row = 0;
        do {
            byte index;
            if((index = readBits(packedKeyPerm, row * 6, 6)) != 32) {
                int table = 0;
                do {
                    if((1 << n & table) != 0)
                        keyPermTable[permutedValue + table] |= 1 << index;
                } while(++table < 64);

                if((n = (n + 1) % 6) == 0)
                    permutedValue += 64;
            }
        } while(++row < 56);
    }
}
