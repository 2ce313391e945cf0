/*
 * Stand-in for the outside class com.ibm.security.util.DerOutputStream, which
 * is not available here: collects DER values one after another. Only the
 * members the provider calls; Bouncy Castle encodes each value.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

public class DerOutputStream extends ByteArrayOutputStream {

	public DerOutputStream() {
	}

	public DerOutputStream(int size) {
		super(size);
	}

	public void putInteger(BigInteger value) throws IOException {
		writeBytes(new ASN1Integer(value).getEncoded());
	}

	public void putOctetString(byte[] octets) throws IOException {
		writeBytes(new DEROctetString(octets).getEncoded());
	}

	public void putPrintableString(String string) throws IOException {
		writeBytes(new DERPrintableString(string).getEncoded());
	}

	/** Writes a SEQUENCE of the given values. */
	public void putSequence(DerValue[] values) throws IOException {
		DerOutputStream content = new DerOutputStream();
		for (DerValue value : values) {
			content.writeBytes(value.toByteArray());
		}
		write(DerValue.tag_Sequence, content);
	}

	/** Writes a value of the given tag whose contents are what the stream holds. */
	public void write(byte tag, DerOutputStream content) throws IOException {
		writeBytes(new DerValue(tag, content.toByteArray()).toByteArray());
	}
}
