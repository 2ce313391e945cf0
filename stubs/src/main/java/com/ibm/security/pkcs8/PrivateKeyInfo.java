/*
 * Stand-in for the outside class com.ibm.security.pkcs8.PrivateKeyInfo, which
 * is not available here: a private key held as a PKCS#8 PrivateKeyInfo
 * (version 0, algorithm, key bytes). Only the members the provider calls;
 * Bouncy Castle does the DER.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

public class PrivateKeyInfo implements PrivateKey {

	private static final long serialVersionUID = 1L;

	protected AlgorithmId algid;
	protected byte[] key;
	private byte[] encoded;

	/** Encodes algid and key as the PrivateKeyInfo this key hands out. */
	public void encode() throws IOException {
		DerOutputStream id = new DerOutputStream();
		algid.encode(id);
		encoded = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(AlgorithmIdentifier.getInstance(id.toByteArray()),
			ASN1Primitive.fromByteArray(key)).getEncoded(ASN1Encoding.DER);
	}

	public byte[] getKeyBytes() {
		return key.clone();
	}

	/** The PKCS#8 encoding, or null when none was made. */
	public byte[] getEncoded() {
		return encoded == null ? null : encoded.clone();
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public String getAlgorithm() {
		return algid.getName();
	}
}
