/*
 * Stand-in for the outside class com.ibm.security.x509.AlgIdRSA, which is not
 * available here: the AlgorithmIdentifier of rsaEncryption, NULL parameters.
 */
package com.ibm.security.x509;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class AlgIdRSA extends AlgorithmId {

	private static final long serialVersionUID = 1L;

	public AlgIdRSA() {
		super(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
	}
}
