/*
 * Stand-in for the outside class com.ibm.security.x509.X509Key, which is not
 * available here: a public key held as an X.509 SubjectPublicKeyInfo
 * (algorithm, key bits). Only the members the provider calls; Bouncy Castle
 * does the DER.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

public class X509Key implements PublicKey {

	private static final long serialVersionUID = 1L;

	protected AlgorithmId algid;
	protected byte[] key;
	private byte[] encoded;

	/** Encodes algid and key as the SubjectPublicKeyInfo this key hands out. */
	public void encode() throws IOException {
		DerOutputStream id = new DerOutputStream();
		algid.encode(id);
		encoded = new SubjectPublicKeyInfo(AlgorithmIdentifier.getInstance(id.toByteArray()), key)
			.getEncoded(ASN1Encoding.DER);
	}

	/** Reads algid and key from a SubjectPublicKeyInfo, then lets the subclass parse the key bits. */
	public void decode(byte[] encoding) throws InvalidKeyException {
		try {
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoding);
			algid = AlgorithmId.parse(new DerValue(info.getAlgorithm().getEncoded(ASN1Encoding.DER)));
			key = info.getPublicKeyData().getBytes();
			encoded = encoding.clone();
			parseKeyBits();
		} catch (IOException | IllegalArgumentException e) {
			throw new InvalidKeyException("not an X.509 public key: " + e.getMessage(), e);
		}
	}

	/** Hook for the subclass to read its fields from key; nothing to do here. */
	protected void parseKeyBits() throws IOException, InvalidKeyException {
	}

	public byte[] getEncoded() {
		return encoded == null ? null : encoded.clone();
	}

	public String getFormat() {
		return "X.509";
	}

	public String getAlgorithm() {
		return algid.getName();
	}
}
