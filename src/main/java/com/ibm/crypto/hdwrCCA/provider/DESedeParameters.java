/*
 * Holds the 8-byte initialization vector for triple-DES as a JCA parameters provider. It is filled
 * either from an IvParameterSpec or from DER bytes that hold a single OCTET STRING. It hands the
 * vector back as a new IvParameterSpec, as the same DER OCTET STRING bytes, or as hex-dump text.
 * The iv field is the only instance state, so the getters expect one of the engineInit methods to
 * have run first.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESedeParameters extends AlgorithmParametersSpi
{
    /**
     * Null until an engineInit call succeeds, and exactly 8 bytes after that.
     */
    private byte[] iv;

    static private Debug debug;
    static private String debugClass;
    static private final String[] strings;

    // decode the string table, then the debug component and class names
    static {
	String[] table = new String[11];
	table[0] = decode(prepare(""));
	table[1] = decode(prepare(""));
	table[2] = decode(prepare(""));
	table[3] = decode(prepare(""));
	table[4] = decode(prepare(""));
	table[5] = decode(prepare(""));
	table[6] = decode(prepare(""));
	table[7] = decode(prepare(""));
	table[8] = decode(prepare(""));
	table[9] = decode(prepare(""));
	table[10] = decode(prepare(""));
	strings = table;
	// Debug may be null, and then every tracing call in this class is skipped.
	debug = Debug.getInstance(decode(prepare("")));
	debugClass = decode(prepare(""));
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
	if (debug != null) debug.entry(16384L, debugClass, strings[1], paramSpec);

	// check for IvParameterSpec
	if (!(paramSpec instanceof IvParameterSpec)) {
	    if (debug != null) debug.text(16384L, debugClass, strings[1], strings[7]);
	    throw new InvalidParameterSpecException(strings[7]);
	}

	// check for correct length
	byte[] tmp = ((IvParameterSpec)paramSpec).getIV();
	// Eight bytes is the DES block size, so a 16-byte IV, for example, is rejected here.
	if (tmp.length != 8) {
	    if (debug != null) debug.text(16384L, debugClass, strings[1], strings[3]);
	    throw new InvalidParameterSpecException(strings[3]);
	}

	// keep working copy
	iv = (byte[])tmp.clone();

	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    @Override
    protected void engineInit(byte[] params) throws IOException
    {
	DerInputStream dis = null;
	byte[] tmp = null;

	if (debug != null) debug.entry(16384L, debugClass, strings[1], params);

	// Wraps the ArrayIndexOutOfBoundsException from the constructor in an IOException, so callers
	// see only the declared exception type.
	try {
	    dis = new DerInputStream(params);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    if (debug != null) debug.exception(16384L, debugClass, strings[1], aioobe);
	    throw new IOException(aioobe.getMessage());
	}

	// get initialization vector
	tmp = dis.getOctetString();

	// make sure there's nothing else
	if (dis.available() != 0) throw new IOException(strings[2]);

	// check for correct length
	if (tmp.length != 8) {
	    // This is reached only for a well-formed octet string that is the sole content but has the
	    // wrong size, for example 16 bytes.
	    if (debug != null) debug.text(16384L, debugClass, strings[1], strings[3]);
	    throw new IOException(strings[3]);
	}

	// keep reference here
	iv = tmp;

	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    @Override
    protected void engineInit(byte[] params, String decode) throws IOException
    {
	if (debug != null)
	    debug.entry(16384L, debugClass, strings[1], params, decode);

	// The format name is never examined, so any name, including null, is decoded as DER.
	engineInit(params);        // ignore decode parameter

	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
	throws InvalidParameterSpecException
    {
	if (debug != null) debug.entry(16384L, debugClass, strings[10], paramSpec);

	try {
	    // The class named by strings[8] is looked up again on each call. A request for that class
	    // or any subtype of it succeeds, and a failed lookup is reported as
	    // InvalidParameterSpecException prefixed with strings[9].
	    if (Class.forName(strings[8]).isAssignableFrom(paramSpec)) {
		if (debug != null) debug.exit(16384L, debugClass, strings[10], new IvParameterSpec(iv));
		return new IvParameterSpec(iv);
	    }
	    if (debug != null) debug.text(16384L, debugClass, strings[10], strings[7]);
	    throw new InvalidParameterSpecException(strings[7]);
	}
	catch (ClassNotFoundException cnfe) {
	    if (debug != null) debug.exception(16384L, debugClass, strings[10], cnfe);
	    throw new InvalidParameterSpecException(strings[9] + cnfe.getMessage());
	}
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
	if (debug != null) debug.entry(16384L, debugClass, strings[0]);

	DerOutputStream encoded = new DerOutputStream();

	// There is no SEQUENCE wrapper, which matches what engineInit(byte[]) accepts, so encoding and
	// then decoding round-trips. An 8-byte IV encodes as tag 0x04, length 0x08 and the 8 bytes, 10
	// bytes in all.
	encoded.putOctetString(iv);

	if (debug != null)
	    debug.exit(16384L, debugClass, strings[0], encoded.toByteArray());

	return encoded.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String encode) throws IOException
    {
	if (debug != null) debug.entry(16384L, debugClass, strings[0], encode);

	// The format name is ignored, so every format yields the same DER bytes.
	byte[] encoded = engineGetEncoded();       // ignore format parameter

	if (debug != null) debug.exit(16384L, debugClass, strings[0], encoded);

	return encoded;
    }

    @Override
    protected String engineToString()
    {
	// The text is strings[5], then the hex dump of iv, then strings[4].
	String s = strings[5];

	if (debug != null) debug.entry(16384L, debugClass, strings[6]);

	HexDumpEncoder hex = new HexDumpEncoder();
	s += hex.encodeBuffer(iv);
	s += strings[4];

	if (debug != null) debug.exit(16384L, debugClass, strings[6], s);

	return(s);
    }

    // ***** String table decoding *****

    // single characters are masked with a fixed key first; empty input is returned as it is
    private static char[] prepare(String s)
    {
	// Only one-character strings are changed, with that character XORed with 0x77. Longer strings
	// return unchanged, and the loop body runs only once because a non-empty length never equals
	// 0.
	char[] chars = s.toCharArray();
	if (chars.length == 0) {
	    return chars;
	}
	int length;
	do {
	    length = chars.length;
	    if (length >= 2) {
		return chars;
	    }
	} while (length == 0);
	chars[0] ^= 0x77;
	return chars;
    }

    // xor every character with a repeating five-value key
    private static String decode(char[] chars)
    {
	// The key is chosen by i % 5 as 25, 4, 47, 100 or 119, so index 6 uses 4. A one-character
	// input gets 0x77 here and 25 in decode, a net XOR of 0x6E. Interning makes equal table
	// entries share one instance.
	if (chars.length == 0) {
	    return new String(chars).intern();
	}
	int i = 0;
	do {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 25;
		break;
	    case 1:
		key = 4;
		break;
	    case 2:
		key = 47;
		break;
	    case 3:
		key = 100;
		break;
	    default:
		key = 119;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars).intern();
    }
}
