/*
 * Stand-in for one record of a RACF key ring (see RACF.java): a certificate,
 * its usage, its owner and, for a personal certificate, its private key.
 */
package com.ibm.crypto.hdwrCCA.provider;

final class RACFObject {

	private final byte[] cert;
	private final int usage;
	private final String certOwner;
	private final int keyType;
	private final byte[] key;

	/**
	 * @param usage 2 for a certificate authority's certificate, 8 for a
	 *              personal certificate with its private key
	 * @param keyType 1 for a clear PKCS#8 key, 2 for a key label or token
	 */
	RACFObject(byte[] cert, int usage, String certOwner, int keyType, byte[] key) {
		this.cert = cert;
		this.usage = usage;
		this.certOwner = certOwner;
		this.keyType = keyType;
		this.key = key;
	}

	byte[] getCert() {
		return cert;
	}

	int getUsage() {
		return usage;
	}

	String getCertOwner() {
		return certOwner;
	}

	/** The length of the private key in bytes, 0 if there is none. */
	int getKeyLength() {
		return key == null ? 0 : key.length;
	}

	int getKeyType() {
		return keyType;
	}

	byte[] getKey() {
		return key;
	}
}
