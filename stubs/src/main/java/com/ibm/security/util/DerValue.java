/*
 * Stand-in for the outside class com.ibm.security.util.DerValue, which is not
 * available here: one DER value (tag, contents). Only the members the provider
 * calls; the encoding and the typed reads are done by Bouncy Castle.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

public class DerValue {

	public static final byte tag_Sequence = 0x30;

	private final byte tag;
	private final byte[] contents;
	private DerInputStream data;

	/** A value of the given tag over the given contents. */
	public DerValue(byte tag, byte[] contents) {
		this.tag = tag;
		this.contents = contents.clone();
	}

	/** Parses one whole DER value (tag, length, contents). */
	public DerValue(byte[] encoding) throws IOException {
		ASN1Primitive.fromByteArray(encoding); // checks it is exactly one value
		this.tag = encoding[0];
		int header = (encoding[1] & 0x80) == 0 ? 2 : 2 + (encoding[1] & 0x7f);
		this.contents = Arrays.copyOfRange(encoding, header, encoding.length);
	}

	public byte getTag() {
		return tag;
	}

	/** The contents as a stream of DER values; the same stream on each call. */
	public DerInputStream getData() throws IOException {
		if (data == null) {
			data = new DerInputStream(contents);
		}
		return data;
	}

	/** The whole encoding: tag, DER length and contents. */
	public byte[] toByteArray() throws IOException {
		// An OCTET STRING of these contents has the same length octets.
		byte[] encoding = new DEROctetString(contents).getEncoded();
		encoding[0] = tag;
		return encoding;
	}

	public BigInteger getInteger() throws IOException {
		return as(ASN1Integer.class).getValue();
	}

	public byte[] getOctetString() throws IOException {
		return as(ASN1OctetString.class).getOctets();
	}

	public String getPrintableString() throws IOException {
		return as(DERPrintableString.class).getString();
	}

	private <T> T as(Class<T> type) throws IOException {
		ASN1Primitive value = ASN1Primitive.fromByteArray(toByteArray());
		if (!type.isInstance(value)) {
			throw new IOException("DER value of tag " + tag + " is not " + type.getSimpleName());
		}
		return type.cast(value);
	}
}
