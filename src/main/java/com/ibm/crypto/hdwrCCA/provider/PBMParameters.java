/*
 * Holds the parameters of a password-based MAC (salt, owf, iteration count, mac) and converts them
 * between a PBMParameterSpec, the DER SEQUENCE described below, and readable text. Each engineInit
 * fills the four fields and then calls validate. A successfully initialised object therefore has a
 * non-empty salt, an iteration count of at least 1, and owf and mac names matching the single
 * names held in strings[10] and strings[2]. engineGetEncoded, engineGetParameterSpec and
 * engineToString only read those fields. Every message, trace name and the spec class name comes
 * from the static strings table, which the static initializer builds once through decodeChars and
 * decodeString.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
This class implements the parameters of a password based MAC.
<p>
The parameters are encoded as follows:
<ul><kbd>
SEQUENCE {
		salt           OCTET STRING,
		owf            AlgorithmIdentifier,
		iterationCount INTEGER,
		mac            AlgorithmIdentifier }
</kbd></ul>
**/

public final class PBMParameters extends AlgorithmParametersSpi {

	// the parameters
	private byte[]        salt;
	/**
	 * Algorithm identifier that validate requires to be non-null and to carry the name in
	 * strings[10], compared ignoring case.
	 */
	private AlgorithmId   owf;
	/**
	 * Must be at least 1 after validate; it is encoded as a DER INTEGER.
	 */
	private int           iterationCount;
	/**
	 * Algorithm identifier that validate requires to be non-null and to carry the name in
	 * strings[2].
	 */
	private AlgorithmId   mac;

	// -- static required for debugging --
	private	static String[] strings;
	/**
	 * Every trace call checks this for null, so tracing is skipped whenever Debug.getInstance gave
	 * null.
	 */
	private static	Debug	debug;
	private	static	String	className;
	
	static {

		// Decode strings...
		String[] strings_tmp= new String[29];

		// Each pass decodes one string. stringsIndex starts at -1, so the first 28 passes fill
		// slots 1 to 28 in order (index -1 goes to slot 1, index 26 to slot 28). The 29th pass,
		// with stringsIndex at 27, reaches default, which fills slot 0 and publishes the array.
		int stringsIndex=-1;
		char[] strings_dec = null;
		boolean doMore=true;
		do {
			String toInt = new String();
			strings_dec = decodeChars(toInt);
			toInt=decodeString(strings_dec);
			switch(stringsIndex) {
				case -1:		strings_tmp[1]=toInt; stringsIndex++; break;
				case 0:			strings_tmp[2]=toInt; stringsIndex++; break;
				case 1:			strings_tmp[3]=toInt; stringsIndex++; break;
				case 2:			strings_tmp[4]=toInt; stringsIndex++; break;
				case 3:			strings_tmp[5]=toInt; stringsIndex++; break;
				case 4:			strings_tmp[6]=toInt; stringsIndex++; break;
				case 5:			strings_tmp[7]=toInt; stringsIndex++; break;
				case 6:			strings_tmp[8]=toInt; stringsIndex++; break;
				case 7:			strings_tmp[9]=toInt; stringsIndex++; break;
				case 8:			strings_tmp[10]=toInt; stringsIndex++; break;
				case 9:			strings_tmp[11]=toInt; stringsIndex++; break;
				case 10:			strings_tmp[12]=toInt; stringsIndex++; break;
				case 11:			strings_tmp[13]=toInt; stringsIndex++; break;
				case 12:			strings_tmp[14]=toInt; stringsIndex++; break;
				case 13:			strings_tmp[15]=toInt; stringsIndex++; break;
				case 14:			strings_tmp[16]=toInt; stringsIndex++; break;
				case 15:			strings_tmp[17]=toInt; stringsIndex++; break;
				case 16:			strings_tmp[18]=toInt; stringsIndex++; break;
				case 17:			strings_tmp[19]=toInt; stringsIndex++; break;
				case 18:			strings_tmp[20]=toInt; stringsIndex++; break;
				case 19:			strings_tmp[21]=toInt; stringsIndex++; break;
				case 20:			strings_tmp[22]=toInt; stringsIndex++; break;
				case 21:			strings_tmp[23]=toInt; stringsIndex++; break;
				case 22:			strings_tmp[24]=toInt; stringsIndex++; break;
				case 23:			strings_tmp[25]=toInt; stringsIndex++; break;
				case 24:			strings_tmp[26]=toInt; stringsIndex++; break;
				case 25:			strings_tmp[27]=toInt; stringsIndex++; break;
				case 26:			strings_tmp[28]=toInt; stringsIndex++; break;
				default:			
						strings_tmp[0]=toInt;
						strings = strings_tmp;

						// Two more strings follow the table: the first names the Debug instance
						// and the second becomes className, used by every trace call.
						toInt = new String();
						strings_dec = decodeChars(toInt);
						toInt=decodeString(strings_dec);

						debug = Debug.getInstance(toInt); 

						toInt =new String();
						strings_dec=decodeChars(toInt);
						toInt=decodeString(strings_dec);
						className=toInt;
						doMore=false;
						break;
			}
		}while (doMore);
		//End of string decode

		
	}

	/**
	Inherits from AlgorithmParametersSpi.
	**/
	protected void engineInit(AlgorithmParameterSpec params)
	throws InvalidParameterSpecException {
		if(debug != null) { debug.entry(16384L, className, strings[1], params); } 

		if (!(params instanceof PBMParameterSpec)) {
		
			if(debug != null) { debug.text(16384L, className, strings[1], strings[0]); } 
			throw new InvalidParameterSpecException(strings[0]); 
		}
		// The clone gives this object its own salt array, separate from the one the spec returns.
		salt = (byte[])((PBMParameterSpec)params).getSalt().clone();
		owf = ((PBMParameterSpec)params).getOwf();
		iterationCount = ((PBMParameterSpec)params).getIterationCount();
		mac = ((PBMParameterSpec)params).getMac();
		// Fields are assigned before validate runs, so a rejected spec still leaves its values in
		// the fields.
		validate();

		if(debug != null) { debug.exit(16384L, className, strings[1]); } 
	}

	/**
	 * Checks in a fixed order and throws for the first failure: salt, owf presence and name,
	 * iteration count, then mac presence and name. Name checks ignore case, so a name differing
	 * from strings[10] only in letter case passes.
	 */
	private void validate() throws InvalidParameterSpecException {
		if(debug != null) { debug.entry(8192L, className, strings[8]); } 

		if (salt == null || salt.length == 0) {
			if(debug != null) { debug.text(8192L, className, strings[8], strings[6]); } 
			throw new InvalidParameterSpecException(strings[6]); 
		}
		if (owf == null) {
			if(debug != null) { debug.text(8192L, className, strings[8], strings[3]); } 
			throw new InvalidParameterSpecException(strings[3]); 
		}
		String owfString = owf.getName();
		if (!owfString.equalsIgnoreCase(strings[10])) {
			if(debug != null) { debug.text(8192L, className, strings[8], strings[7]+owfString+strings[4]); } 
			throw new InvalidParameterSpecException(strings[7]+owfString+strings[4]); 
		}
		// Zero and negative counts fail; 1 is the smallest accepted value.
		if (iterationCount < 1) {
			if(debug != null) { debug.text(8192L, className, strings[8], strings[11]+iterationCount+""); } 
			throw new InvalidParameterSpecException(strings[11]+iterationCount+""); 
		}
		if (mac == null) {
			if(debug != null) { debug.text(8192L, className, strings[8], strings[5]); } 
			throw new InvalidParameterSpecException(strings[5]); 
		}
		String macString = mac.getName();
		if (!macString.equalsIgnoreCase(strings[2])) {
			if(debug != null) { debug.text(8192L, className, strings[8], strings[9]+macString+strings[4]); } 
			throw new InvalidParameterSpecException(strings[9]+macString+strings[4]); 
		}

		if(debug != null) { debug.exit(8192L, className, strings[8]); } 
	}

	/**
	Inherits from AlgorithmParametersSpi.
	**/
	protected void engineInit(byte[] params)
	throws IOException {
		if(debug != null) { debug.entry(16384L, className, strings[1], params); } 

		try {

			// Expects exactly salt, owf, count and mac inside one SEQUENCE. Each available() check
			// before the next read turns a short sequence into an IOException carrying
			// strings[20]. Fields are assigned as they are read, so a failure part way leaves the
			// earlier fields replaced.
			DerValue val = new DerValue(params);
			if (val.getTag() != DerValue.tag_Sequence) {
				if(debug != null) { debug.text(16384L, className, strings[1], strings[25]); } 
				throw new IOException(strings[25]); 
			}
			val.getData().reset();

			if (val.getData().available() == 0) {
				if(debug != null) { debug.text(16384L, className, strings[1], strings[20]); } 
				throw new IOException(strings[20]); 
			}

			salt = val.getData().getOctetString();
			if (val.getData().available() == 0) {
				if(debug != null) { debug.text(16384L, className, strings[1], strings[23]); } 
				throw new IOException(strings[20]); 
			}
			owf = AlgorithmId.parse(val.getData().getDerValue());
			if (val.getData().available() == 0) {
				if(debug != null) { debug.text(16384L, className, strings[1], strings[18]); } 
				throw new IOException(strings[20]); 
			}

			// intValue keeps only the low 32 bits of the decoded integer, so 2^32+5 becomes 5;
			// validate only rejects results below 1.
			iterationCount = val.getData().getInteger().intValue();
			if (val.getData().available() == 0) {
				if(debug != null) { debug.text(16384L, className, strings[1], strings[21]); } 
				throw new IOException(strings[20]); 
			}

			mac = AlgorithmId.parse(val.getData().getDerValue());

			// Any bytes left after mac make the encoding invalid.
			if (val.getData().available() != 0) {
				if(debug != null) { debug.text(16384L, className, strings[1], strings[24]); } 
				throw new IOException(strings[24]); 
			}

			// Validation failures are rethrown as IOException, the checked type this overload
			// declares, with the original exception appended to strings[19].
			try {
				validate();
			} catch (InvalidParameterSpecException e) {
				if(debug != null) { debug.exception(16384L, className, strings[1], e); } 
				throw new IOException(strings[19]+e); 
			}
		} catch (NumberFormatException e) {
			// A NumberFormatException from any read is reported as an IOException with
			// strings[22].
			if(debug != null) { debug.exception(16384L, className, strings[1], e); } 
			throw new IOException(strings[22]); 
		}

		if(debug != null) { debug.exit(16384L, className, strings[1]); } 
	}

	/**
	Inherits from AlgorithmParametersSpi.
	**/
	protected void engineInit(byte[] params, String format)
	throws IOException {
		// format is ignored; only the DER form is parsed.
		engineInit(params);
	}

	/**
	Inherits from AlgorithmParametersSpi.
	**/
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
	throws InvalidParameterSpecException {
		if(debug != null) { debug.entry(16384L, className, strings[26], paramSpec); } 

		try {

			// The spec class is looked up by the name in strings[27]. paramSpec is accepted when
			// it is that class or a subclass of it.
			Class pbmParamsSpec = Class.forName(strings[27]);
			if (pbmParamsSpec.isAssignableFrom(paramSpec)) {
				PBMParameterSpec spec= new PBMParameterSpec(salt, owf, iterationCount, mac);
				if(debug != null) { debug.exit(16384L, className, strings[26], spec); } 
				return spec;
			} else {
				if(debug != null) { debug.text(16384L, className, strings[26], strings[0]); } 
				throw new InvalidParameterSpecException(strings[0]); 
			}
		} catch (ClassNotFoundException e) {
			if(debug != null) { debug.exception(16384L, className, strings[26], e); } 
			// A class that cannot be loaded becomes an InvalidParameterSpecException, with its
			// message placed after strings[28].
			throw new InvalidParameterSpecException(strings[28]+
													e.getMessage()); 
		}
	}

	/**
	Inherits from AlgorithmParametersSpi.
	**/
	protected byte[] engineGetEncoded()
	throws IOException {
		// Writes the fields in the same order engineInit(byte[]) reads them. owf and mac are
		// dereferenced here, so a prior successful engineInit is needed.
		DerOutputStream derOut = new DerOutputStream();
		DerOutputStream content = new DerOutputStream();

		if(debug != null) { debug.entry(16384L, className, strings[17]); } 

		content.putOctetString(salt);
		owf.encode(content);
		content.putInteger(BigInteger.valueOf(iterationCount));
		mac.encode(content);
		// The content is wrapped once under the SEQUENCE tag, which engineInit(byte[]) checks
		// first.
		derOut.write(DerValue.tag_Sequence, content);

		byte[] bytes = derOut.toByteArray();

		if(debug != null) { debug.exit(16384L, className, strings[17], bytes); } 


		return bytes;
	}

	/**
	Inherits from AlgorithmParametersSpi.
	**/
	protected byte[] engineGetEncoded(String type) throws IOException {
		// type is ignored; the DER form is always returned.
		return engineGetEncoded();
	}

	/**
	Inherits from AlgorithmParametersSpi.
	**/
	protected String engineToString() {
		if(debug != null) { debug.entry(16384L, className, strings[13]); } 

		// Builds labelled text from strings[16], [14], [12] and [15]: the salt as a hex dump, then
		// owf, the count on its own line, then mac.
		String result = strings[16];

		HexDumpEncoder encoder = new HexDumpEncoder();
		result+=encoder.encodeBuffer(salt);
		result+=strings[14];
		result+=owf.toString();
		result+=strings[12]+iterationCount+"\n";
		result+=strings[15];
		result+=mac.toString();

		if(debug != null) { debug.exit(16384L, className, strings[13], result); } 

		return result;
	}
	/**
	 * Changes only a one-character array, XORing its char with 0x7C; empty and longer arrays come
	 * back unchanged. The loop body runs once, since every branch sets doMore to false.
	 */
	private static char[] decodeChars(String str) {
		char[] charary = str.toCharArray();
		boolean doMore = true;
		do {
			switch (charary.length) {
				case 0: 
					doMore=false;
					break;
				case 1: charary[0] ^= 0x7C;
				default:
					doMore=false;
					break;
			}
		}while(doMore);
		return charary;

	}
	/**
	 * XORs each char in place with a key chosen by its position modulo 5, so positions 0, 5, 10
	 * use 0x6F and position 7 uses 0x5D. A one-char array stops after its first char because the
	 * loop condition needs len > 1. The interned result lets equal decoded strings share one
	 * instance.
	 */
	private static String decodeString(char[] charary) {
		if (charary.length == 0) {
			return new String(charary).intern();
		}
		boolean doMore = true;
		char[] base = charary;
		int i = 0; 
		int len = charary.length;
		do{
			switch(i % 5){
				case 0: base[i] ^= 0x6F;
						break;
				case 1: base[i] ^= 0x14;
						break;
				case 2: base[i] ^= 0x5D;
						break;
				case 3: base[i] ^= 0x4C;
						break;
				default: base[i] ^= 0x7C;
			}
			i++;
		}while((doMore=(len>1))&&(i<len));
		return new String(base).intern();
	}

}
