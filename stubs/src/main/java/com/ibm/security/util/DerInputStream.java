/*
 * Stand-in for the outside class com.ibm.security.util.DerInputStream, which is
 * not available here: reads DER values one after another from a byte array.
 * Only the members the provider calls; Bouncy Castle parses each value.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;

public class DerInputStream {

	private final byte[] buffer;
	private final ByteArrayInputStream bytes;
	private final ASN1InputStream in;

	public DerInputStream(byte[] data) throws IOException {
		buffer = data;
		bytes = new ByteArrayInputStream(data);
		in = new ASN1InputStream(bytes);
	}

	/** Reads the next value, whatever its tag. */
	public DerValue getDerValue() throws IOException {
		int start = buffer.length - bytes.available();
		if (in.readObject() == null) {
			throw new IOException("no more DER values");
		}
		return new DerValue(Arrays.copyOfRange(buffer, start, buffer.length - bytes.available()));
	}

	/** Reads the next value, a SEQUENCE, and returns its elements. */
	public DerValue[] getSequence(int sizeHint) throws IOException {
		DerValue sequence = getDerValue();
		if (sequence.getTag() != DerValue.tag_Sequence) {
			throw new IOException("DER value of tag " + sequence.getTag() + " is not a SEQUENCE");
		}
		List<DerValue> elements = new ArrayList<>(sizeHint);
		DerInputStream content = sequence.getData();
		while (content.available() > 0) {
			elements.add(content.getDerValue());
		}
		return elements.toArray(new DerValue[0]);
	}

	public byte[] getOctetString() throws IOException {
		return getDerValue().getOctetString();
	}

	public BigInteger getInteger() throws IOException {
		return getDerValue().getInteger();
	}

	/** The number of bytes not read yet. */
	public int available() {
		return bytes.available();
	}

	/** Goes back to the first value. */
	public void reset() {
		bytes.reset();
	}
}
