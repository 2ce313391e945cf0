/*
 * Stand-in for the outside class com.ibm.security.x509.AlgorithmId, which is not
 * available here: an X.509 AlgorithmIdentifier (object identifier and optional
 * parameters). Only the members the provider calls; Bouncy Castle does the DER.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

public class AlgorithmId implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Standard names and their object identifiers. */
	private static final Object[][] NAMES = {
		{ "MD2", PKCSObjectIdentifiers.md2 },
		{ "MD5", PKCSObjectIdentifiers.md5 },
		{ "SHA-1", X509ObjectIdentifiers.id_SHA1 },
		{ "SHA-224", NISTObjectIdentifiers.id_sha224 },
		{ "SHA-256", NISTObjectIdentifiers.id_sha256 },
		{ "SHA-384", NISTObjectIdentifiers.id_sha384 },
		{ "SHA-512", NISTObjectIdentifiers.id_sha512 },
		{ "RSA", PKCSObjectIdentifiers.rsaEncryption },
		{ "DSA", X9ObjectIdentifiers.id_dsa },
	};

	private final String oid;
	private final byte[] params; // DER of the parameters, null when absent

	protected AlgorithmId(ASN1ObjectIdentifier oid, ASN1Encodable params) {
		this.oid = oid.getId();
		try {
			this.params = params == null ? null : params.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The identifier of a digest, given its name (MD5, SHA-1, SHA256...), with NULL parameters. */
	public static AlgorithmId getAlgorithmId(String name) throws NoSuchAlgorithmException {
		String wanted = name.replace("-", "").toUpperCase(Locale.ROOT);
		for (Object[] entry : NAMES) {
			if (((String) entry[0]).replace("-", "").equals(wanted)) {
				return new AlgorithmId((ASN1ObjectIdentifier) entry[1], DERNull.INSTANCE);
			}
		}
		throw new NoSuchAlgorithmException("no object identifier known for " + name);
	}

	/** Reads an AlgorithmIdentifier SEQUENCE. */
	public static AlgorithmId parse(DerValue value) throws IOException {
		try {
			AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(ASN1Primitive.fromByteArray(value.toByteArray()));
			return new AlgorithmId(id.getAlgorithm(), id.getParameters());
		} catch (IllegalArgumentException e) {
			throw new IOException("not an AlgorithmIdentifier: " + e.getMessage());
		}
	}

	/** Writes the AlgorithmIdentifier SEQUENCE. */
	public void encode(DerOutputStream out) throws IOException {
		ASN1Primitive parameters = params == null ? null : ASN1Primitive.fromByteArray(params);
		out.writeBytes(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), parameters).getEncoded(ASN1Encoding.DER));
	}

	/** The standard name, or the object identifier when it has none here. */
	public String getName() {
		for (Object[] entry : NAMES) {
			if (((ASN1ObjectIdentifier) entry[1]).getId().equals(oid)) {
				return (String) entry[0];
			}
		}
		return oid;
	}

	/** The parameters as the JDK's AlgorithmParameters of this name, or null when there are none. */
	public AlgorithmParameters getAlgParameters() {
		try {
			if (params == null || ASN1Primitive.fromByteArray(params) instanceof ASN1Null) {
				return null;
			}
			AlgorithmParameters parameters = AlgorithmParameters.getInstance(getName());
			parameters.init(params);
			return parameters;
		} catch (GeneralSecurityException | IOException e) {
			throw new ProviderException("parameters of " + getName() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return getName();
	}
}
