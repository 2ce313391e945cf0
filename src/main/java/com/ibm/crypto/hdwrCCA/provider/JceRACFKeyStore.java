/*
 * Implements a KeyStoreSpi that keeps RSA hardware key entries and trusted certificate entries in
 * an in-memory Hashtable keyed by alias, and writes them to a stream protected by a digest keyed
 * with the password. engineSetKeyEntry chooses one of three builders: createHWKeyEntry for
 * RSAPrivateHWKey type 0, createCrtKeyEntry for other hardware types, or createGeneratedKeyEntry,
 * which turns a software RSA key into a hardware key through KeyPairUtils. Builders seal private
 * material with KeyProtector under the entry password, and engineGetKey recovers it. Lookups fall
 * back to a case-insensitive scan, and overwriting an existing alias runs validateEntry first.
 * Replaced or deleted entries that carry a certOwner move to ownedEntries, which engineStore
 * writes first and engineLoad restores.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * All mutating and stream methods lock on the entries table, so a single instance can be shared
 * across threads for those calls. The lookup methods do not take that lock.
 */
public final class JceRACFKeyStore extends KeyStoreSpi {
	/**
	 * Written as the first object of every stored stream, and compared with the first object read
	 * in engineLoad to reject streams of another format.
	 */
	private static final String storeId;
	/**
	 * Holds the 79 strings built by the static initializer. They supply exception messages, trace
	 * method names, the default password at index 5, and the digest algorithm, provider and
	 * encoding names used by createIntegrityDigest.
	 */
	private static final String[] strTable;

	private static final int TYPE_PLAIN = 0;
	private static final int TYPE_CRT = 1;

	/**
	 * Live entries, alias to either HWKeyEntryRACF or TrustedCertEntryRACF. engineAliases,
	 * engineSize and store all work from this table.
	 */
	private Hashtable entries = new Hashtable();
	/**
	 * Entries whose certOwner was non-null when they were overwritten or deleted are kept here, so
	 * they are still persisted by engineStore and restored by engineLoad.
	 */
	private Hashtable ownedEntries = new Hashtable();
	/**
	 * Hardware attributes left by a WrapperKey for the next createGeneratedKeyEntry call, which
	 * uses them and clears the field. When the field is null, that method substitutes default
	 * attributes.
	 */
	private KeyHWAttributes pendingAttribs = null;

	/**
	 * Null when tracing is off. Every trace call in the class checks it first, so tracing never
	 * changes the result.
	 */
	private static Debug debug;
	private static String className;

	static {
		// Decode the store id, the string table, the trace component name and the class name, in that order
		storeId = xorToString(xorToChars(""));
		// The size must cover the highest index used anywhere in the class, which is 78.
		String[] strings = new String[79];
		for (int index = 0; index < strings.length; index++)
			strings[index] = xorToString(xorToChars(""));
		strTable = strings;
		debug = Debug.getInstance(xorToString(xorToChars("")));
		className = xorToString(xorToChars(""));
	}

	/**
	 * Returns a hardware private key only for a key entry; a missing alias or a trusted
	 * certificate entry yields null. A null password falls back to the same default string used
	 * when storing, so keys set without a password can be read back without one.
	 */
	public Key engineGetKey(String string, char[] cs) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[26], string, (Object) cs);
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[26], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[26]);
			}
			throw illegalargumentexception;
		}
		RSAPrivateHWKey rsaprivatehwkey = null;
		if (cs == null) {
			cs = strTable[5].toCharArray();
		}
		// Case-insensitive lookup, so the key stored as "MyKey" is also found by "mykey".
		Object object = lookupEntry(string);
		if (object != null && !(object instanceof TrustedCertEntryRACF)) {
			// The password must match the one given to engineSetKeyEntry, because the KeyProtector
			// built here unseals what the builders sealed with it.
			KeyProtector keyprotector = new KeyProtector(cs);
			if (object instanceof HWKeyEntryRACF) {
				HWKeyEntryRACF hwkeyentryracf = (HWKeyEntryRACF) object;
				byte[] token = keyprotector.recover(hwkeyentryracf.encToken);
				try {
					// An external token is present only for entries built by createCrtKeyEntry or
					// the non-zero-type branch of createGeneratedKeyEntry. The key is built with
					// both tokens when it exists.
					if (hwkeyentryracf.externalKeyToken != null) {
						byte[] externalToken = keyprotector.recover(hwkeyentryracf.externalKeyToken);
						rsaprivatehwkey = new RSAPrivateHWKey(token, externalToken,
								(RSAKeyHWAttributes) hwkeyentryracf.keyAttribs);
					} else
						rsaprivatehwkey = new RSAPrivateHWKey(token, (RSAKeyHWAttributes) hwkeyentryracf.keyAttribs);
				} catch (Exception exception) {
					// Failures while building the key from the recovered tokens are reported as
					// UnrecoverableKeyException with the original message, matching the method's
					// declared checked exceptions.
					if (JceRACFKeyStore.debug != null)
						JceRACFKeyStore.debug.exception(16384L, className, strTable[26], exception);
					UnrecoverableKeyException unrecoverablekeyexception = new UnrecoverableKeyException(
							exception.getMessage());
					throw unrecoverablekeyexception;
				}
			}
			if (JceRACFKeyStore.debug != null)
				JceRACFKeyStore.debug.exit(16384L, className, strTable[26], (Object) rsaprivatehwkey);
			return rsaprivatehwkey;
		}
		return null;
	}

	/**
	 * Only key entries have chains. Trusted certificate entries and unknown aliases return null.
	 */
	public Certificate[] engineGetCertificateChain(String string) {
		Certificate[] certificates = null;
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[57], string);
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[57], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[57]);
			}
			throw illegalargumentexception;
		}
		Object object = lookupEntry(string);
		if (object != null && object instanceof HWKeyEntryRACF) {
			HWKeyEntryRACF hwkeyentryracf = (HWKeyEntryRACF) object;
			// The array is cloned so a caller cannot replace elements of the stored chain. The
			// certificates themselves are shared.
			if (hwkeyentryracf.chain != null)
				certificates = (Certificate[]) hwkeyentryracf.chain.clone();
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[57], certificates);
		return certificates;
	}

	/**
	 * A key entry answers with the first element of its chain, the certificate that setKeyEntry
	 * validated as the entry's own.
	 */
	public Certificate engineGetCertificate(String string) {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[25], string);
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[25], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[25]);
			}
			throw illegalargumentexception;
		}
		Certificate certificate = null;
		Object object = lookupEntry(string);
		if (object != null) {
			if (object instanceof TrustedCertEntryRACF)
				certificate = ((TrustedCertEntryRACF) object).cert;
			else if (object instanceof HWKeyEntryRACF) {
				HWKeyEntryRACF hwkeyentryracf = (HWKeyEntryRACF) object;
				if (hwkeyentryracf.chain != null)
					certificate = hwkeyentryracf.chain[0];
			}
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[25], (Object) certificate);
		return certificate;
	}

	/**
	 * Each result is a new Date, so a caller that mutates it leaves the stored creation time
	 * unchanged.
	 */
	public Date engineGetCreationDate(String string) {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[13], string);
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[13], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[13]);
			}
			throw illegalargumentexception;
		}
		Date date = null;
		Object object = lookupEntry(string);
		if (object != null) {
			if (object instanceof TrustedCertEntryRACF) {
				TrustedCertEntryRACF trustedcertentryracf = (TrustedCertEntryRACF) object;
				date = new Date(trustedcertentryracf.date.getTime());
			} else if (object instanceof HWKeyEntryRACF) {
				HWKeyEntryRACF hwkeyentryracf = (HWKeyEntryRACF) object;
				date = new Date(hwkeyentryracf.date.getTime());
			}
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[13], (Object) date);
		return date;
	}

	/**
	 * Validation runs only when the alias already exists. The base KeyStoreSpi implementation then
	 * forwards the entry to engineSetKeyEntry or engineSetCertificateEntry, which check the alias
	 * again.
	 */
	public void engineSetEntry(String string, KeyStore.Entry entry, KeyStore.ProtectionParameter protectionparameter)
			throws KeyStoreException {
		if (JceRACFKeyStore.debug != null) {
			Object[] objects = { string, entry, protectionparameter };
			JceRACFKeyStore.debug.entry(16384L, className, strTable[29], objects);
		}
		checkAlias(string);
		if (engineContainsAlias(string)) {
			PrivateKey privatekey = null;
			Certificate certificate = null;
			// For any entry type other than these two, the key and certificate stay null, so
			// validateEntry fails on the null certificate when the alias exists.
			if (entry instanceof KeyStore.TrustedCertificateEntry)
				certificate = ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
			else if (entry instanceof KeyStore.PrivateKeyEntry) {
				privatekey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
				certificate = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
			}
			validateEntry(string, privatekey, certificate, strTable[30]);
		}
		super.engineSetEntry(string, entry, protectionparameter);
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[29]);
	}

	/**
	 * Rejects secret keys, null or empty chains and null keys before touching the table. The
	 * locked section then chooses how to build the entry from the key's class.
	 */
	public void engineSetKeyEntry(String string, Key key, char[] cs, Certificate[] certificates)
			throws KeyStoreException {
		char[] password;
		if (JceRACFKeyStore.debug != null) {
			Object[] objects = { string, key, cs, certificates };
			JceRACFKeyStore.debug.entry(16384L, className, strTable[8], objects);
		}
		if (key instanceof SecretKey) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[4]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[8], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
			}
			throw illegalargumentexception;
		}
		checkAlias(string);
		if (certificates == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[12]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[8], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
			}
			throw illegalargumentexception;
		}
		if (certificates.length == 0) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[9]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[8], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
			}
			throw illegalargumentexception;
		}
		if (key == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[6]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[8], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
			}
			throw illegalargumentexception;
		}
		// The same default password is used by engineGetKey, so a null password on set and get
		// still round-trips.
		if (cs == null)
			password = strTable[5].toCharArray();
		else
			password = cs;
		// Overwriting an existing alias must pass validateEntry against the first certificate of
		// the new chain. New aliases skip this check.
		if (engineContainsAlias(string))
			validateEntry(string, (PrivateKey) key, certificates[0], strTable[2]);
		synchronized (entries) {
			HWKeyEntryRACF hwkeyentryracf = null;
			if (key instanceof RSAPrivateHWKey) {
				// Hardware keys of type 1 cannot be stored. Type 0 is stored as a token only, and
				// any other type is also stored with its external token and a software copy.
				if (((RSAPrivateHWKey) key).getType() == 1) {
					KeyStoreException keystoreexception = new KeyStoreException(strTable[10]);
					if (JceRACFKeyStore.debug != null) {
						JceRACFKeyStore.debug.exception(16384L, className, strTable[8], keystoreexception);
						JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
					}
					throw keystoreexception;
				}
				if (((RSAPrivateHWKey) key).getType() == 0)
					hwkeyentryracf = createHWKeyEntry(string, key, password, certificates);
				else
					hwkeyentryracf = createCrtKeyEntry(string, key, password, certificates);
			} else if (key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey) {
				// RSAPrivateCrtKey extends RSAPrivateKey, so both software forms reach
				// createGeneratedKeyEntry, which reads the modulus through the RSAPrivateKey cast.
				hwkeyentryracf = createGeneratedKeyEntry(string, key, password, certificates);
			} else if (key instanceof DSAPrivateKey) {
				KeyStoreException keystoreexception = new KeyStoreException(strTable[7]);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.exception(16384L, className, strTable[8], keystoreexception);
					JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
				}
				throw keystoreexception;
			} else if (key instanceof WrapperKey) {
				if (JceRACFKeyStore.debug != null)
					JceRACFKeyStore.debug.text(16384L, className, strTable[8], strTable[3]);
				pendingAttribs = ((WrapperKey) key).getKeyHWAttributes();
				engineSetKeyEntry(string, ((WrapperKey) key).getKey(), password, certificates);
			} else {
				KeyStoreException keystoreexception = new KeyStoreException(strTable[11]);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.exception(16384L, className, strTable[8], keystoreexception);
					JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
				}
				throw keystoreexception;
			}
			// A prior entry with a non-null certOwner is moved to ownedEntries before being
			// overwritten, so engineStore still writes it. This uses an exact-case get, unlike
			// lookupEntry.
			if (hwkeyentryracf != null) {
				Object object = entries.get(string);
				if (object != null) {
					String owner = null;
					if (object instanceof TrustedCertEntryRACF)
						owner = ((TrustedCertEntryRACF) object).certOwner;
					else if (object instanceof HWKeyEntryRACF)
						owner = ((HWKeyEntryRACF) object).certOwner;
					if (owner != null)
						ownedEntries.put(string, object);
				}
				entries.put(string, hwkeyentryracf);
			}
			if (JceRACFKeyStore.debug != null)
				JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
		}
	}

	/**
	 * Builds an entry holding only the sealed hardware token. There is no external token and no
	 * encoded software key, so engineGetKey rebuilds the key from the token and attributes alone.
	 */
	private HWKeyEntryRACF createHWKeyEntry(String string, Key key, char[] cs, Certificate[] certificates)
			throws KeyStoreException {
		if (JceRACFKeyStore.debug != null) {
			Object[] objects = { string, key, cs, certificates };
			JceRACFKeyStore.debug.entry(16384L, className, strTable[49], objects);
		}
		KeyProtector keyprotector = new KeyProtector(cs);
		HWKeyEntryRACF hwkeyentryracf = new HWKeyEntryRACF();
		hwkeyentryracf.date = new Date();
		// The alias is kept inside the entry because engineLoad rebuilds the table keys from this
		// field.
		hwkeyentryracf.alias = new String(string);
		hwkeyentryracf.certOwner = null;
		hwkeyentryracf.keyType = 2;
		// The clone keeps later changes to the caller's array out of the stored chain.
		hwkeyentryracf.chain = (Certificate[]) certificates.clone();
		hwkeyentryracf.externalKeyToken = null;
		hwkeyentryracf.encodedPrivateKey = null;
		try {
			hwkeyentryracf.encToken = keyprotector.protect(((RSAPrivateHWKey) key).getToken());
		} catch (Exception exception) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[50], exception);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[26], exception);
				JceRACFKeyStore.debug.exception(16384L, className, strTable[26], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[26]);
			}
			throw keystoreexception;
		}
		// Type and usage are copied from the key so engineGetKey can rebuild an RSAPrivateHWKey
		// with the same attributes.
		hwkeyentryracf.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey) key).getType(),
				((RSAPrivateHWKey) key).getUsage());
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[49], (Object) hwkeyentryracf);
		return hwkeyentryracf;
	}

	/**
	 * Besides the sealed token, stores the sealed external token and a sealed software encoding of
	 * the private key derived from that token. Each failure is reported as a KeyStoreException
	 * before the entry is returned, so a partly filled entry never reaches the table.
	 */
	private HWKeyEntryRACF createCrtKeyEntry(String string, Key key, char[] cs, Certificate[] certificates)
			throws KeyStoreException {
		if (JceRACFKeyStore.debug != null) {
			Object[] objects = { string, key, cs, certificates };
			JceRACFKeyStore.debug.entry(16384L, className, strTable[39], objects);
		}
		KeyProtector keyprotector = new KeyProtector(cs);
		HWKeyEntryRACF hwkeyentryracf = new HWKeyEntryRACF();
		hwkeyentryracf.date = new Date();
		hwkeyentryracf.alias = new String(string);
		hwkeyentryracf.certOwner = null;
		hwkeyentryracf.keyType = 1;
		hwkeyentryracf.chain = (Certificate[]) certificates.clone();
		try {
			hwkeyentryracf.encToken = keyprotector.protect(((RSAPrivateHWKey) key).getToken());
		} catch (Exception exception) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[35], exception);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], exception);
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[39]);
			}
			throw keystoreexception;
		}
		hwkeyentryracf.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey) key).getType(),
				((RSAPrivateHWKey) key).getUsage());
		byte[] externalToken = ((RSAPrivateHWKey) key).getExternalKeyToken();
		if (externalToken == null) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[37]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[39]);
			}
			throw keystoreexception;
		}
		// The external token must be at least 9 bytes long and hold the value 8 at index 8. For
		// example, a 5-byte token fails the length test before index 8 is read, which avoids an
		// ArrayIndexOutOfBoundsException.
		if (externalToken.length < 9 || externalToken[8] != 8) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[34]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[39]);
			}
			throw keystoreexception;
		}
		// A private key is derived from the external token, and its getEncoded bytes are what gets
		// sealed into encodedPrivateKey below.
		CrtToken crttoken = new CrtToken(externalToken, null);
		PrivateKey privatekey = null;
		try {
			privatekey = crttoken.generatePrivateCrtkey();
		} catch (Exception exception) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[36], exception);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], exception);
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[39]);
			}
			throw keystoreexception;
		}
		if (privatekey == null) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[38]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[39]);
			}
			throw keystoreexception;
		}
		try {
			hwkeyentryracf.externalKeyToken = keyprotector.protect(externalToken);
			hwkeyentryracf.encodedPrivateKey = keyprotector.protect(privatekey.getEncoded());
		} catch (Exception exception) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[35], exception);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], exception);
				JceRACFKeyStore.debug.exception(16384L, className, strTable[39], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[39]);
			}
			throw keystoreexception;
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[39], (Object) hwkeyentryracf);
		return hwkeyentryracf;
	}

	/**
	 * Converts a software RSA private key into a hardware key sized to its modulus. For a 2048-bit
	 * modulus, initRSA gets 2048. The public half comes from the first certificate in the chain.
	 * The entry layout then follows the type of the hardware key produced.
	 */
	private HWKeyEntryRACF createGeneratedKeyEntry(String string, Key key, char[] cs, Certificate[] certificates)
			throws KeyStoreException {
		if (JceRACFKeyStore.debug != null) {
			Object[] objects = { string, key, cs, certificates };
			JceRACFKeyStore.debug.entry(16384L, className, strTable[14], objects);
		}
		Object object = null;
		KeyProtector keyprotector = new KeyProtector(cs);
		KeyPairUtils keypairutils = new KeyPairUtils();
		if (null == pendingAttribs) {
			if (JceRACFKeyStore.debug != null)
				JceRACFKeyStore.debug.text(16384L, className, strTable[14], strTable[16]);
			// Defaults are used only when no WrapperKey has supplied attributes.
			pendingAttribs = new RSAKeyHWAttributes((byte) 2, (byte) 4);
		}
		keypairutils.initRSA(((RSAPrivateKey) key).getModulus().bitLength(), null,
				(RSAKeyHWAttributes) pendingAttribs, null);
		// Cleared right after use, so attributes from one WrapperKey never carry over to a later,
		// unrelated key.
		pendingAttribs = null;
		RSAPrivateHWKey rsaprivatehwkey = (RSAPrivateHWKey) keypairutils.generatePrivateHWKey(
				certificates[0].getPublicKey(), (PrivateKey) key);
		switch (rsaprivatehwkey.getType()) {
		case 1: {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[10]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[14], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[14]);
			}
			throw keystoreexception;
		}
		// A type 0 result is stored like any other plain hardware key, through the same builder
		// engineSetKeyEntry uses.
		case 0:
			object = createHWKeyEntry(string, rsaprivatehwkey, cs, certificates);
			break;
		// For other types, the entry keeps the sealed original software encoding next to the
		// sealed token and external token. Each part is wrapped in its own try block so the error
		// message shows which step failed.
		default:
			object = new HWKeyEntryRACF();
			((HWKeyEntryRACF) object).date = new Date();
			((HWKeyEntryRACF) object).alias = new String(string);
			((HWKeyEntryRACF) object).certOwner = null;
			((HWKeyEntryRACF) object).keyType = 1;
			((HWKeyEntryRACF) object).chain = (Certificate[]) certificates.clone();
			((HWKeyEntryRACF) object).externalKeyToken = null;
			try {
				((HWKeyEntryRACF) object).encodedPrivateKey = keyprotector.protect(key.getEncoded());
			} catch (Exception exception) {
				KeyStoreException keystoreexception = new KeyStoreException(strTable[17], exception);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.exception(16384L, className, strTable[14], exception);
					JceRACFKeyStore.debug.exception(16384L, className, strTable[14], keystoreexception);
					JceRACFKeyStore.debug.exit(16384L, className, strTable[14]);
				}
				throw keystoreexception;
			}
			try {
				((HWKeyEntryRACF) object).encToken = keyprotector.protect(rsaprivatehwkey.getToken());
				((HWKeyEntryRACF) object).externalKeyToken = keyprotector
						.protect(rsaprivatehwkey.getExternalKeyToken());
			} catch (Exception exception) {
				KeyStoreException keystoreexception = new KeyStoreException(strTable[15], exception);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.exception(16384L, className, strTable[14], exception);
					JceRACFKeyStore.debug.exception(16384L, className, strTable[14], keystoreexception);
					JceRACFKeyStore.debug.exit(16384L, className, strTable[14]);
				}
				throw keystoreexception;
			}
			((HWKeyEntryRACF) object).keyAttribs = new RSAKeyHWAttributes(rsaprivatehwkey.getType(),
					rsaprivatehwkey.getUsage());
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[14], object);
		return (HWKeyEntryRACF) object;
	}

	/**
	 * Aliases must be non-null and between 1 and 32 characters. An empty alias and a 33-character
	 * alias are both rejected with IllegalArgumentException.
	 */
	private void checkAlias(String string) {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[33], string);
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[33], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[33]);
			}
			throw illegalargumentexception;
		}
		if (string.length() < 1) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[31]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[33], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[33]);
			}
			throw illegalargumentexception;
		}
		if (string.length() > 32) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[32]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[33], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[33]);
			}
			throw illegalargumentexception;
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[33]);
	}

	/**
	 * Storing keys given as raw bytes is not supported. Every call throws KeyStoreException.
	 */
	public void engineSetKeyEntry(String string, byte[] keyBytes, Certificate[] certificates) throws KeyStoreException {
		if (JceRACFKeyStore.debug != null) {
			Object[] objects = { string, keyBytes, certificates };
			JceRACFKeyStore.debug.entry(16384L, className, strTable[8], objects);
		}
		KeyStoreException keystoreexception = new KeyStoreException(strTable[27]);
		if (JceRACFKeyStore.debug != null) {
			JceRACFKeyStore.debug.exception(16384L, className, strTable[8], keystoreexception);
			JceRACFKeyStore.debug.exit(16384L, className, strTable[8]);
		}
		throw keystoreexception;
	}

	/**
	 * The whole check-and-replace runs under the entries lock, so two concurrent writers cannot
	 * both pass the type test for the same alias.
	 */
	public void engineSetCertificateEntry(String string, Certificate certificate) throws KeyStoreException {
		synchronized (entries) {
			if (JceRACFKeyStore.debug != null)
				JceRACFKeyStore.debug.entry(16384L, className, strTable[21], string, (Object) certificate);
			checkAlias(string);
			if (certificate == null) {
				IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[23]);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.exception(16384L, className, strTable[21], illegalargumentexception);
					JceRACFKeyStore.debug.exit(16384L, className, strTable[21]);
				}
				throw illegalargumentexception;
			}
			if (engineContainsAlias(string))
				validateEntry(string, null, certificate, strTable[20]);
			Object object = entries.get(string);
			// A certificate may replace only a missing entry or another certificate entry. A key
			// entry under the exact alias causes a KeyStoreException.
			if (object == null || object instanceof TrustedCertEntryRACF) {
				TrustedCertEntryRACF trustedcertentryracf = new TrustedCertEntryRACF();
				trustedcertentryracf.alias = new String(string);
				trustedcertentryracf.certOwner = null;
				trustedcertentryracf.date = new Date();
				trustedcertentryracf.cert = certificate;
				// A replaced certificate entry that has an owner is kept in ownedEntries, as in
				// engineSetKeyEntry.
				if (object != null && ((TrustedCertEntryRACF) object).certOwner != null)
					ownedEntries.put(string, object);
				entries.put(string, trustedcertentryracf);
			} else {
				KeyStoreException keystoreexception = new KeyStoreException(strTable[22]);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.exception(16384L, className, strTable[21], keystoreexception);
					JceRACFKeyStore.debug.exit(16384L, className, strTable[21]);
				}
				throw keystoreexception;
			}
			if (JceRACFKeyStore.debug != null)
				JceRACFKeyStore.debug.exit(16384L, className, strTable[21]);
		}
	}

	/**
	 * Checks a replacement for an alias that already exists. A key entry must be replaced with a
	 * private key, and a certificate entry must be replaced without one. The new certificate must
	 * be a present X509Certificate that is valid now. The certificate already stored under the
	 * alias must also be valid.
	 */
	private void validateEntry(String string, PrivateKey privatekey, Certificate certificate, String context)
			throws KeyStoreException {
		if (JceRACFKeyStore.debug != null) {
			JceRACFKeyStore.debug.entry(16384L, className, strTable[74], context);
			new HexDumpEncoder();
		}
		if (true == engineIsKeyEntry(string) && null == privatekey) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[70] + context + strTable[65]
					+ strTable[76]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[74], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[71]);
			}
			throw keystoreexception;
		}
		if (true == engineIsCertificateEntry(string) && null != privatekey) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[70] + context + strTable[65]
					+ strTable[67]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[74], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[71]);
			}
			throw keystoreexception;
		}
		if (null == certificate) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[70] + context + strTable[65]
					+ strTable[78]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[74], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[71]);
			}
			throw keystoreexception;
		}
		if (!(certificate instanceof X509Certificate)) {
			KeyStoreException keystoreexception = new KeyStoreException(strTable[73] + context + strTable[65]
					+ strTable[69]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[74], keystoreexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[71]);
			}
			throw keystoreexception;
		}
		// Expiry of the new certificate is reported as KeyStoreException. Any other validity
		// failure, such as a certificate not yet valid, is wrapped in a RuntimeException.
		try {
			((X509Certificate) certificate).checkValidity();
		} catch (Exception exception) {
			if (exception instanceof CertificateExpiredException) {
				KeyStoreException keystoreexception = new KeyStoreException(strTable[70] + context + strTable[65]
						+ strTable[64]);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.exception(16384L, className, strTable[74], keystoreexception);
					JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[71]);
				}
				throw keystoreexception;
			}
			RuntimeException runtimeexception = new RuntimeException(strTable[75] + context + "", exception);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[74], runtimeexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[66]);
			}
			throw runtimeexception;
		}
		// The stored certificate is checked too. If a key entry has no chain, the cast yields null
		// and the resulting exception ends up in the RuntimeException branch.
		try {
			((X509Certificate) engineGetCertificate(string)).checkValidity();
		} catch (Exception exception) {
			if (exception instanceof CertificateExpiredException) {
				KeyStoreException keystoreexception = new KeyStoreException(strTable[70] + context + strTable[65]
						+ strTable[77]);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.exception(16384L, className, strTable[74], keystoreexception);
					JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[71]);
				}
				throw keystoreexception;
			}
			RuntimeException runtimeexception = new RuntimeException(strTable[72] + context + "", exception);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[74], runtimeexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[71]);
			}
			throw runtimeexception;
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[74], strTable[68]);
	}

	/**
	 * Finds the entry case-insensitively and then removes it by value, so an alias stored as
	 * "MyKey" is removed when "mykey" is passed. Values().remove drops the first mapping holding
	 * that object.
	 */
	public void engineDeleteEntry(String string) throws KeyStoreException {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[1], string);
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[1], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[1]);
			}
			throw illegalargumentexception;
		}
		synchronized (entries) {
			Object object = lookupEntry(string);
			if (object != null) {
				String owner = null;
				if (object instanceof TrustedCertEntryRACF)
					owner = ((TrustedCertEntryRACF) object).certOwner;
				else if (object instanceof HWKeyEntryRACF)
					owner = ((HWKeyEntryRACF) object).certOwner;
				// An owned entry is moved to ownedEntries rather than discarded, so it is still
				// written by the next engineStore.
				if (owner != null)
					ownedEntries.put(string, object);
				entries.values().remove(object);
			}
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[1]);
	}

	/**
	 * Lists only live entries. Aliases held only in ownedEntries are not returned.
	 */
	public Enumeration engineAliases() {
		if (JceRACFKeyStore.debug != null) {
			JceRACFKeyStore.debug.entry(16384L, className, strTable[18]);
			JceRACFKeyStore.debug.exit(16384L, className, strTable[18], (Object) entries.keys());
		}
		return entries.keys();
	}

	public boolean engineContainsAlias(String string) {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[58], string);
		boolean bool = false;
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[58], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[58]);
			}
			throw illegalargumentexception;
		}
		// Uses the case-insensitive lookup, so this agrees with engineGetKey and
		// engineGetCertificate on which aliases exist.
		Object object = lookupEntry(string);
		if (object != null) {
			bool = true;
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[58], (Object) new Boolean(bool));
		return bool;
	}

	/**
	 * Counts live entries only, not ownedEntries.
	 */
	public int engineSize() {
		if (JceRACFKeyStore.debug != null) {
			JceRACFKeyStore.debug.entry(16384L, className, strTable[48]);
			JceRACFKeyStore.debug.exit(16384L, className, strTable[48], entries.size());
		}
		return entries.size();
	}

	public boolean engineIsKeyEntry(String string) {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[28], string);
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[28], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[28]);
			}
			throw illegalargumentexception;
		}
		boolean bool = false;
		Object object = lookupEntry(string);
		if (object != null && object instanceof HWKeyEntryRACF)
			bool = true;
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[28], (Object) new Boolean(bool));
		return bool;
	}

	public boolean engineIsCertificateEntry(String string) {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[19], string);
		if (string == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[0]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[19], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[19]);
			}
			throw illegalargumentexception;
		}
		boolean bool = false;
		Object object = lookupEntry(string);
		if (object != null && object instanceof TrustedCertEntryRACF)
			bool = true;
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[19], (Object) new Boolean(bool));
		return bool;
	}

	/**
	 * Scans in Hashtable order and returns the first alias whose certificate equals the argument.
	 * For key entries, only the first chain element is compared, and key entries without a chain
	 * are skipped.
	 */
	public String engineGetCertificateAlias(Certificate certificate) {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[24], (Object) certificate);
		Enumeration enumeration = entries.keys();
		String string = null;
		while (enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			string = (String) object;
			Certificate entryCertificate = null;
			Object entry = entries.get(object);
			if (entry instanceof TrustedCertEntryRACF)
				entryCertificate = ((TrustedCertEntryRACF) entry).cert;
			else if (entry instanceof HWKeyEntryRACF
					&& ((HWKeyEntryRACF) entry).chain != null)
				entryCertificate = ((HWKeyEntryRACF) entry).chain[0];
			else
				continue;
			if (entryCertificate.equals(certificate)) {
				if (JceRACFKeyStore.debug != null)
					JceRACFKeyStore.debug.exit(16384L, className, strTable[24], object);
				return (String) object;
			}
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[24], null);
		return null;
	}

	/**
	 * Writes, in order, the store id, the magic number, version 1, the owned count, the live
	 * count, the owned entries, the live entries, and then the digest. engineLoad reads them back
	 * in exactly this order.
	 */
	public void engineStore(OutputStream outputstream, char[] cs)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[41], (Object) outputstream, (Object) cs);
		if (outputstream == null) {
			IllegalArgumentException illegalargumentexception = new IllegalArgumentException(strTable[40]);
			if (JceRACFKeyStore.debug != null) {
				JceRACFKeyStore.debug.exception(16384L, className, strTable[41], illegalargumentexception);
				JceRACFKeyStore.debug.exit(16384L, className, strTable[41]);
			}
			throw illegalargumentexception;
		}
		synchronized (entries) {
			char[] password;
			// A null password uses the default string, so a store written without a password still
			// carries a digest that can be checked when loaded with that default.
			if (cs == null)
				password = strTable[5].toCharArray();
			else {
				password = (char[]) cs.clone();
			}
			MessageDigest messagedigest = createIntegrityDigest(password);
			// The digest sees every byte passed through the DigestOutputStream, so it covers the
			// serialized header and entries along with the password-derived prefix from
			// createIntegrityDigest.
			ObjectOutputStream objectoutputstream = new ObjectOutputStream(
					new DigestOutputStream(outputstream, messagedigest));
			objectoutputstream.writeObject(JceRACFKeyStore.storeId);
			objectoutputstream.writeInt(306006735);
			objectoutputstream.writeInt(1);
			objectoutputstream.writeInt(ownedEntries.size());
			objectoutputstream.writeInt(entries.size());
			Enumeration enumeration = ownedEntries.keys();
			while (enumeration.hasMoreElements())
				objectoutputstream.writeObject(ownedEntries.get(enumeration.nextElement()));
			enumeration = entries.keys();
			while (enumeration.hasMoreElements())
				objectoutputstream.writeObject(entries.get(enumeration.nextElement()));
			objectoutputstream.write(messagedigest.digest());
			objectoutputstream.flush();
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[41]);
	}

	/**
	 * A null stream returns at once and leaves the current entries untouched. A null password
	 * reads the entries without checking the trailing digest. Both tables are cleared only after
	 * the header has been accepted.
	 */
	public void engineLoad(InputStream inputstream, char[] cs)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[46], (Object) inputstream, (Object) cs);
		synchronized (entries) {
			MessageDigest messagedigest = null;
			String storeName = null;
			int magic = 0;
			int version = 0;
			if (inputstream == null)
				return;
			ObjectInputStream objectinputstream;
			if (cs != null) {
				messagedigest = createIntegrityDigest(cs);
				objectinputstream = new ObjectInputStream(new DigestInputStream(inputstream, messagedigest));
			} else
				objectinputstream = new ObjectInputStream(inputstream);
			try {
				storeName = (String) objectinputstream.readObject();
				magic = objectinputstream.readInt();
				version = objectinputstream.readInt();
			} catch (Throwable throwable) {
				IOException ioexception = new IOException(strTable[42]);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.text(16384L, className, strTable[46], strTable[44]);
					JceRACFKeyStore.debug.exception(16384L, className, strTable[46], throwable);
					JceRACFKeyStore.debug.exception(16384L, className, strTable[46], ioexception);
				}
				throw ioexception;
			}
			// A bad magic number, a version other than 1, or a different store id is reported with
			// the same IOException as an unreadable header.
			if (magic != 306006735 || version != 1 || !storeName.equals(JceRACFKeyStore.storeId)) {
				IOException ioexception = new IOException(strTable[42]);
				if (JceRACFKeyStore.debug != null) {
					JceRACFKeyStore.debug.text(16384L, className, strTable[46], strTable[47]);
					JceRACFKeyStore.debug.exception(16384L, className, strTable[46], ioexception);
				}
				throw ioexception;
			}
			entries.clear();
			ownedEntries.clear();
			int ownedCount = objectinputstream.readInt();
			// The owned count comes first, so the total is the sum of both counts. For example, 2
			// owned and 3 live entries give 5 reads, where indices 0 and 1 go to ownedEntries and
			// 2 to 4 go to entries.
			int count = ownedCount + objectinputstream.readInt();
			for (int index = 0; index < count; index++) {
				String alias = null;
				boolean bool = false;
				Object entry;
				try {
					entry = objectinputstream.readObject();
				} catch (Exception exception) {
					if (JceRACFKeyStore.debug != null)
						JceRACFKeyStore.debug.exception(16384L, className, strTable[46], exception);
					IOException ioexception = new IOException(exception.getMessage());
					throw ioexception;
				}
				if (entry instanceof HWKeyEntryRACF)
					alias = ((HWKeyEntryRACF) entry).alias;
				else if (entry instanceof TrustedCertEntryRACF)
					alias = ((TrustedCertEntryRACF) entry).alias;
				else
					bool = true;
				if (!bool)
					(index < ownedCount ? ownedEntries : entries).put(alias, entry);
			}
			// The digest is compared only when a password was given and at least one entry was
			// read. Any byte mismatch is reported as an IOException after the tables have already
			// been repopulated.
			if (cs != null && count != 0) {
				byte[] computed = messagedigest.digest();
				byte[] stored = new byte[computed.length];
				objectinputstream.readFully(stored);
				for (int index = 0; index < computed.length; index++) {
					if (computed[index] != stored[index]) {
						if (JceRACFKeyStore.debug != null)
							JceRACFKeyStore.debug.text(16384L, className, strTable[46], strTable[43]);
						IOException ioexception = new IOException(strTable[45]);
						throw ioexception;
					}
				}
			}
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[46]);
	}

	/**
	 * Builds a digest preloaded with the password, which engineStore and engineLoad then feed with
	 * the stream bytes. The algorithm named by strTable[54] is tried first from the provider
	 * strTable[56], then from strTable[53], and finally from any installed provider. The password
	 * must be non-null; callers substitute the default first.
	 */
	private MessageDigest createIntegrityDigest(char[] cs)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[52], (Object) cs);
		MessageDigest messagedigest = null;
		try {
			messagedigest = MessageDigest.getInstance(strTable[54], strTable[56]);
		} catch (NoSuchProviderException nosuchproviderexception) {
			try {
				messagedigest = MessageDigest.getInstance(strTable[54], strTable[53]);
			} catch (NoSuchProviderException fallbackException) {
				messagedigest = MessageDigest.getInstance(strTable[54]);
			}
		}
		// Each char becomes two bytes, high byte first, so a password of 3 chars yields 6 bytes.
		// The char 'A' (0x0041) becomes 0x00 followed by 0x41.
		byte[] passwordBytes = new byte[cs.length * 2];
		int i = 0;
		for (int index = 0; index < cs.length; index++) {
			passwordBytes[i++] = (byte) (cs[index] >> 8);
			passwordBytes[i++] = (byte) cs[index];
		}
		messagedigest.update(passwordBytes);
		// The temporary copy of the password bytes is zeroed once the digest has absorbed it.
		for (int index = 0; index < passwordBytes.length; index++)
			passwordBytes[index] = (byte) 0;
		// A fixed string, encoded with the charset named by strTable[51], follows the password so
		// the digest depends on both.
		messagedigest.update(strTable[55].getBytes(strTable[51]));
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[52], messagedigest);
		return messagedigest;
	}

	/**
	 * Tries an exact-case Hashtable hit first. Only on a miss does it scan every alias with
	 * compareToIgnoreCase, returning the first match in enumeration order, or null. If two stored
	 * aliases differ only in case, which one is found depends on Hashtable order.
	 */
	private Object lookupEntry(String string) {
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.entry(16384L, className, strTable[60], string);
		Object object = entries.get(string);
		if (object == null) {
			// Fall back to a case-insensitive match on the stored aliases
			Enumeration enumeration = entries.keys();
			while (enumeration.hasMoreElements()) {
				String candidate = (String) enumeration.nextElement();
				if (JceRACFKeyStore.debug != null)
					JceRACFKeyStore.debug.text(16384L, className, strTable[62], candidate);
				if (string.compareToIgnoreCase(candidate) == 0) {
					object = entries.get(candidate);
					if (JceRACFKeyStore.debug != null)
						JceRACFKeyStore.debug.exit(16384L, className, strTable[59], object);
					return object;
				}
			}
			if (JceRACFKeyStore.debug != null)
				JceRACFKeyStore.debug.exit(16384L, className, strTable[63], (Object) null);
			return null;
		}
		if (JceRACFKeyStore.debug != null)
			JceRACFKeyStore.debug.exit(16384L, className, strTable[61], object);
		return object;
	}

	/**
	 * Returns the array from toCharArray. An input of two or more chars comes back unchanged. An
	 * input of exactly one char has that char XORed with 0x41.
	 */
	private static char[] xorToChars(String string) {
		char[] cs = string.toCharArray();
		if (cs.length == 0)
			return cs;
		int length;
		// Strings of two or more chars pass unchanged; a single char is masked with 0x41
		do {
			length = cs.length;
			if (length >= 2)
				return cs;
		} while (length == 0);
		cs[0] ^= 0x41;
		return cs;
	}

	/**
	 * XORs each char in place with a key that repeats every five positions: 59, 94, 5, 31, 65. For
	 * example, index 7 gives 7 % 5 = 2, so it uses 5. The result is interned, and the input array
	 * is overwritten.
	 */
	private static String xorToString(char[] cs) {
		if (cs.length == 0)
			return new String(cs).intern();
		int i = 0;
		do {
			char c = (char) (cs[i] ^ (i % 5 == 0 ? 59
					: i % 5 == 1 ? 94 : i % 5 == 2 ? 5 : i % 5 == 3 ? 31 : 65));
			cs[i] = c;
			i++;
		} while (i < cs.length);
		return new String(cs).intern();
	}
}
