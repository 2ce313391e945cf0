/*
 * Stand-in for RACF key rings, a z/OS security service that isn't here. The
 * rings live in memory, for the life of the JVM: a user id and a ring name
 * select a ring, which maps labels to certificates and keys (RACFObject). getRecords reads a ring for
 * RACFInputStream; putRecords rewrites one from the records RACFOutputStream
 * sends, in the layout that stream writes. Names arrive as bytes in the
 * host's code page and are read with RACFResults.zByteArrayToString, as the
 * package reads them itself.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

final class RACF {

	private static final Map<String, Hashtable<String, RACFObject>> rings = new HashMap<>();

	private Hashtable<String, RACFObject> records = new Hashtable<>();

	/** The stand-in has nothing to trace. */
	void setDebug(boolean on) {
	}

	/**
	 * Reads the ring of the user (null for the caller's own) with the given
	 * name; an unknown ring reads as empty. Returns the return code, 0.
	 */
	int getRecords(String userId, String function, String ringName) {
		synchronized (rings) {
			Hashtable<String, RACFObject> ring = rings.get(ringKey(userId, ringName));
			records = ring == null ? new Hashtable<>() : new Hashtable<>(ring);
		}
		return 0;
	}

	/** The records read by getRecords, by label. */
	Hashtable getRACFHashtable() {
		return records;
	}

	/**
	 * Rewrites the ring from the records: the key store sends all its
	 * entries, after a record of type 0 for each entry to remove from the
	 * ring, so the ring becomes the certificates (type 2) and personal
	 * certificates with keys (type 8) sent. Certificates sent without a
	 * label (those of certificate chains) are added once under a label of
	 * their own.
	 */
	void putRecords(RACFResults results, byte[] userId, byte[] ringName,
			int nHeaderEntries, int nEntries, byte[] data) throws IOException {
		String owner = RACFResults.zByteArrayToString(userId);
		Hashtable<String, RACFObject> ring = new Hashtable<>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		for (int i = 0; i < nHeaderEntries + nEntries; i++) {
			int type = in.readInt();
			byte[][] fields = new byte[4][];
			for (int f = 0; f < 4; f++) {
				fields[f] = new byte[in.readInt()];
			}
			for (byte[] field : fields) {
				in.readFully(field);
			}
			byte[] cert = fields[2];
			byte[] key = fields[3];
			if (type == 0) {
				continue;
			}
			String label;
			if (fields[1].length > 0) {
				label = RACFResults.zByteArrayToString(fields[1]);
			} else if (contains(ring, cert)) {
				continue;
			} else {
				label = "CERT" + i;
			}
			if (type == 8) {
				ring.put(label, new RACFObject(cert, type, owner, isPkcs8(key) ? 1 : 2, key));
			} else {
				ring.put(label, new RACFObject(cert, type, owner, 0, null));
			}
		}
		synchronized (rings) {
			rings.put(ringKey(owner, RACFResults.zByteArrayToString(ringName)), ring);
		}
	}

	private static String ringKey(String userId, String ringName) {
		return (userId == null ? "" : userId) + "/" + ringName;
	}

	private static boolean contains(Hashtable<String, RACFObject> ring, byte[] cert) {
		for (RACFObject record : ring.values()) {
			if (Arrays.equals(record.getCert(), cert)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPkcs8(byte[] key) {
		try {
			KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
