/*
 * Describes a DSA key to be generated in hardware, either by key size alone or by explicit p, q
 * and g. It also holds an optional label of at most 64 bytes and a DSAKeyHWAttributes object.
 * Constructors that take a token accept only 0, and the others pass 0, so every instance builds
 * new DSAKeyHWAttributes(0, 3). With p, q and g the key size is p's bit length and dsaParamSpec
 * holds them. With a size alone, dsaParamSpec stays null. The label is cloned on the way in and
 * out, and fields are set only during construction. Tracing and messages use a decoded string
 * table, as in the DESede parameters class.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec
{
    /**
     * Null when the spec was built from a key size only.
     */
    private DSAParameterSpec dsaParamSpec;
    /**
     * Null when no label was given. Otherwise it is a private copy of at most 64 bytes.
     */
    private byte[] label = null;
    private int keySize;
    private DSAKeyHWAttributes attributes = null;

    static final long serialVersionUID = 8846210499809506552L;
    static private Debug debug;
    static private String debugClass;
    static private final String[] strings;

    // decode the string table, then the debug component and class names
    static {
	String[] table = new String[12];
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
	table[11] = decode(prepare(""));
	strings = table;
	debug = Debug.getInstance(decode(prepare("")));
	debugClass = decode(prepare(""));
    }

    public DSAHWKeyParameterSpec(int keysize, byte token)
	throws InvalidParameterException, IllegalArgumentException
    {
	// The arguments are boxed into one array, so the entry trace records them in a single call.
	Object[] params = { new Integer(keysize), new Byte(token) };

	if (debug != null) debug.entry(16384L, debugClass, strings[1], params);

	// Accepts the nine sizes 512, 576 and so on up to 1024. For example, 768 passes because 768 %
	// 64 is 0, while 1000 fails with a remainder of 40, and 1088 is out of range.
	if (keysize < 512 || keysize > 1024 || (keysize % 64) != 0)
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[11]);
		throw new InvalidParameterException(strings[9]);
	    }

	// The size is checked first, so keysize 500 with token 1 reports the size error.
	if (token != 0)
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[6]);
		throw new IllegalArgumentException(strings[3]);
	    }
	// Construct the attributes
	attributes = new DSAKeyHWAttributes(token, (byte) 3);

	// Construct the spec
	keySize = keysize;
	label = null;
	dsaParamSpec = null;
	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    public DSAHWKeyParameterSpec(int keysize, byte token, byte[] key_label)
	throws InvalidParameterException, IllegalArgumentException
    {
	Object[] params = { new Integer(keysize), new Byte(token), key_label };

	if (debug != null) debug.entry(16384L, debugClass, strings[1], params);

	if (keysize < 512 || keysize > 1024 || (keysize % 64) != 0)
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[10]);
		throw new InvalidParameterException(strings[9]);
	    }

	if (token != 0)
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[6]);
		throw new IllegalArgumentException(strings[3]);
	    }

	// A null label is allowed, and so are an empty array and exactly 64 bytes, while 65 bytes is
	// rejected.
	if ((key_label != null) && (key_label.length > 64))
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[2]);
		throw new IllegalArgumentException(strings[4]);
	    }

	// Construct the attributes
	attributes = new DSAKeyHWAttributes(token, (byte) 3);

	// Construct the spec
	keySize = keysize;
	// Cloning keeps later changes to the caller's array out of this spec.
	label = (key_label != null) ? (byte[])key_label.clone() : null;
	dsaParamSpec = null;
	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g,
				 byte token, byte[] key_label)
	throws IllegalArgumentException
    {
	Object params[] = { p, q, g, new Byte(token), key_label};

	if (debug != null) debug.entry(16384L, debugClass, strings[1], params);

	if (token != 0)
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[6]);
		throw new IllegalArgumentException(strings[3]);
	    }

	if ((key_label != null) && (key_label.length > 64))
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[2]);
		throw new IllegalArgumentException(strings[4]);
	    }

	// Construct the attributes
	attributes = new DSAKeyHWAttributes(token, (byte) 3);

	// Construct the spec
	dsaParamSpec = new DSAParameterSpec(p, q, g);
	// The size comes from p and is not checked against the 512 to 1024 range. For example, a p
	// whose highest set bit is bit 1023 gives 1024, and a 2048-bit p gives 2048.
	keySize = p.bitLength();
	label = (key_label != null) ? (byte[])key_label.clone() : null;
	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g,
				 byte token)
	throws IllegalArgumentException
    {
	Object params[] = { p, q, g, new Byte(token) };

	if (debug != null) debug.entry(16384L, debugClass, strings[1], params);

	if (token != 0)
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[3]);
		throw new IllegalArgumentException(strings[3]);
	    }

	// Construct the attributes
	attributes = new DSAKeyHWAttributes(token, (byte) 3);

	// Construct the spec
	dsaParamSpec = new DSAParameterSpec(p, q, g);
	keySize = p.bitLength();
	label = null;
	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g,
				 byte[] key_label)
	throws IllegalArgumentException
    {
	Object params[]  = { p, q, g, key_label };

	if (debug != null) debug.entry(16384L, debugClass, strings[1], params);

	if ((key_label != null) && (key_label.length > 64))
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[2]);
		throw new IllegalArgumentException(strings[4]);
	    }

	// Construct the attributes
	attributes = new DSAKeyHWAttributes((byte)0, (byte) 3);

	// Construct the spec
	dsaParamSpec = new DSAParameterSpec(p, q, g);
	keySize = p.bitLength();
	label = (key_label != null) ? (byte[])key_label.clone() : null;
	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g)
	throws IllegalArgumentException
    {
	Object params[]  = { p, q, g};

	if (debug != null) debug.entry(16384L, debugClass, strings[1], params);

	// Construct the attributes
	attributes = new DSAKeyHWAttributes((byte)0, (byte) 3);

	// Construct the spec
	dsaParamSpec = new DSAParameterSpec(p, q, g);
	keySize = p.bitLength();
	label = null;
	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }


    /**
     * The caller's DSAParameterSpec object is kept as given, not rebuilt from its values.
     */
    public DSAHWKeyParameterSpec(DSAParameterSpec dsaparameterspec,
				 byte token, byte[] key_label)
	throws IllegalArgumentException
    {
	Object params[]  = { dsaparameterspec, new Byte(token), key_label };

	if (debug != null) debug.entry(16384L, debugClass, strings[1], params);

	if (token != 0)
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[3]);
		throw new IllegalArgumentException(strings[3]);
	    }

	if ((key_label != null) && (key_label.length > 64))
	    {
		if (debug != null) debug.text(16384L, debugClass, strings[1],
					      strings[2]);
		throw new IllegalArgumentException(strings[4]);
	    }

	// Construct the attributes
	attributes = new DSAKeyHWAttributes(token, (byte) 3);

	// Construct the spec
	dsaParamSpec = dsaparameterspec;
	// The size is read from the supplied spec's P, in the same way as the p, q, g constructors.
	keySize = dsaParamSpec.getP().bitLength();
	label = (key_label != null) ? (byte[])key_label.clone() : null;
	if (debug != null) debug.exit(16384L, debugClass, strings[1]);
    }

    public DSAKeyHWAttributes getAttributes()
    {
	if (debug != null) debug.entry(16384L, debugClass, strings[7]);
	if (debug != null) debug.exit(16384L, debugClass, strings[7], attributes);
	// Returns the stored attributes object itself, unlike getLabel, which returns a copy.
	return attributes;
    }

    public int getKeySize()
    {
	if (debug != null) debug.entry(16384L, debugClass, strings[5]);
	if (debug != null) debug.exit(16384L, debugClass, strings[5], keySize);
	// This is either the validated requested size or p's bit length, depending on the constructor
	// used.
	return keySize;
    }

    public DSAParameterSpec getDSAParamSpec()
    {
	if (debug != null) debug.entry(16384L, debugClass,  strings[0]);
	if (debug != null) debug.exit(16384L, debugClass,  strings[0], dsaParamSpec);
	// Null for the two size-only constructors.
	return dsaParamSpec;
    }

    public byte[] getLabel()
    {
	if (debug != null) debug.entry(16384L, debugClass,  strings[8]);
	byte label_copy[] = null;
	// Returns a fresh copy, so callers cannot change the stored label, and returns null when no
	// label was set.
	if (label != null)
	    {
		label_copy = (byte[])label.clone();
	    }
	if (debug != null) debug.exit(16384L, debugClass,  strings[8], label_copy);
	return label_copy;
    }

    // ***** String table decoding *****

    // single characters are masked with a fixed key first; empty input is returned as it is
    private static char[] prepare(String s)
    {
	// Only one-character strings are changed, by XOR with 0x76. The loop body runs only once
	// because a non-empty length never equals 0.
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
	chars[0] ^= 0x76;
	return chars;
    }

    // xor every character with a repeating five-value key
    private static String decode(char[] chars)
    {
	// The key is chosen by i % 5 as 27, 60, 25, 79 or 118, so index 7 uses 25. A one-character
	// input gets 0x76 in prepare and 27 here, a net XOR of 0x6D. Interning makes equal entries
	// share one instance.
	if (chars.length == 0) {
	    return new String(chars).intern();
	}
	int i = 0;
	do {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 27;
		break;
	    case 1:
		key = 60;
		break;
	    case 2:
		key = 25;
		break;
	    case 3:
		key = 79;
		break;
	    default:
		key = 118;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars).intern();
    }
}
