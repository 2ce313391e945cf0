/*
 * Implements a JCA KeyStoreSpi whose key entries hold private-key tokens, encrypted by
 * KeyProtector under the entry password, together with their certificate chains, and whose other
 * entries hold trusted certificates. All entries live in one Hashtable keyed by lower-cased alias.
 * Each value is a wrapper pairing a serializable store record with its decoded certificate or
 * chain. engineStore writes a header and the store records through an ObjectOutputStream whose
 * bytes feed a password-seeded digest, then appends that digest; engineLoad reads the same
 * sequence back, converts records of the older JcaHWKeyEntry and TrustedCertEntry classes into
 * wrappers, and compares the digest when a password is given. Tracing runs only when the static
 * debug handle is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Mutating methods and store/load lock on entries so each compound read-modify-write runs as one
 * step; plain lookups rely on Hashtable's own per-call locking.
 */
final public class Jca4758KeyStore extends KeyStoreSpi
{
	/**
	 * Written first by engineStore and compared with equals by engineLoad; assigned in the static
	 * block.
	 */
	private final static String storeTag;
	/**
	 * Written right after the tag and checked on load; a mismatch rejects the stream as not this
	 * store format.
	 */
	private final static int storeMagic 		= 591220723;
	/**
	 * engineLoad accepts either version, but engineStore always writes formatVersionTwo; how each
	 * entry is decoded depends on the record's class, not on this number.
	 */
	private final static int formatVersionOne 	= 0x00000001;
	private final static int formatVersionTwo	= 0x00000002;
	/**
	 * Stored in each key record's keyType; engineGetKey picks the RSA or DSA key class from it and
	 * returns null for any other value.
	 */
	private final static int keyTypeRsa     	= 0x00000001;
	private final static int keyTypeDsa     	= 0x00000000;
	/**
	 * Null unless Debug.getInstance returned a handle in the static block; every trace call is
	 * guarded on it and passes the flag 16384L.
	 */
	private static Debug debug;
	private static String debugClassName;

	/**
	 * Maps lower-cased alias to a JcaHWKeyEntryV2W or TrustedCertEntryV2W; no other value type is
	 * ever put, so the instanceof chains below cover every entry.
	 */
	private Hashtable entries = new Hashtable();

	/**
	 * Returns null for an unknown alias or a certificate-only entry; otherwise it decrypts the
	 * stored token with a KeyProtector built from password and wraps it as an RSA or DSA key. A
	 * null or empty alias throws IllegalArgumentException directly, while any exception inside the
	 * try is rethrown as UnrecoverableKeyException carrying the original message.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) 
	throws NoSuchAlgorithmException,UnrecoverableKeyException
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[1], alias);

		if ((null == alias) || ("".equals(alias)))
		{
			IllegalArgumentException e = new IllegalArgumentException(strings[0]);
			if(debug != null)
			{
				debug.exception(16384L, debugClassName, strings[1], e);
				debug.exit(16384L, debugClassName, strings[1]);
			}
			throw(e);
		}
		PrivateKeyInfo key = null;
		try
		{
			// Aliases match case-insensitively because this lookup and every put lower-case the
			// key, so 'MyKey' and 'mykey' find the same entry.
			Object mapEntry = entries.get(alias.toLowerCase());
			KeyProtector protector = null;

			if(mapEntry == null) return null;
			if(mapEntry instanceof TrustedCertEntryV2W) return null;

			protector = new KeyProtector(password);
			if(mapEntry instanceof JcaHWKeyEntryV2W)
			{
				JcaHWKeyEntryV2W hw = (JcaHWKeyEntryV2W) mapEntry;
				byte[] token = protector.recover(hw.storeEntry.encToken);
				if(hw.storeEntry.keyType == keyTypeRsa) 
					key = new RSAPrivateHWKey(token, 
							(RSAKeyHWAttributes) hw.storeEntry.keyAttribs);
				else if(hw.storeEntry.keyType == keyTypeDsa) 
				{
					// The DSA token is paired with P, Q and G taken from the public key of the
					// first certificate in the chain, so this path needs a chain whose first
					// certificate carries a DSA public key.
					DSAParams p = ((java.security.interfaces.DSAPublicKey) hw.chain[0].getPublicKey()).getParams();
					key = new DSAPrivateHWKey(token, p.getP(), p.getQ(), p.getG(), 
									(DSAKeyHWAttributes) hw.storeEntry.keyAttribs);
				}
			}
			
			if(debug != null)
				debug.exit(16384L, debugClassName, strings[1], key);
		}
		catch(Exception e)
		{
			if(debug != null)
				debug.exception(16384L, debugClassName, strings[1], e);
			throw new UnrecoverableKeyException(e.getMessage());
		}

		return(key);
	}

	/**
	 * Returns a copy of the stored chain for a key entry, or null for certificate entries, unknown
	 * aliases and key entries stored without a chain.
	 */
	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[27], alias);
		if ((null == alias) || ("".equals(alias)))
		{
			IllegalArgumentException e = new IllegalArgumentException(strings[28]);
			if(debug != null)
			{
				debug.exception(16384L, debugClassName, strings[27], e);
				debug.exit(16384L, debugClassName, strings[27]);
			}
			throw(e);
		} 
		Certificate chain[] = null;
		Object mapEntry = entries.get(alias.toLowerCase());
		if(mapEntry != null && mapEntry instanceof JcaHWKeyEntryV2W && 
			((JcaHWKeyEntryV2W)mapEntry).chain != null)
		{
			// Cloning the array keeps callers from replacing elements of the stored chain; the
			// certificate objects themselves are shared.
			chain = (Certificate[]) ((JcaHWKeyEntryV2W) mapEntry).chain.clone();
		}
		if(debug != null)
			debug.exit(16384L, debugClassName, strings[27], chain);
		return(chain);
	}

	/**
	 * For a trusted-certificate entry this is its certificate; for a key entry it is element 0 of
	 * its chain, or null if it has none.
	 */
	@Override
	public Certificate engineGetCertificate(String alias)
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[41], alias);
		if ((null == alias) || ("".equals(alias))) 
		{
			IllegalArgumentException e = new IllegalArgumentException(strings[42]);
			if(debug != null)
			{
				debug.exception(16384L, debugClassName, strings[41], e);
				debug.exit(16384L, debugClassName, strings[41]);
			}
			throw(e);
		}

		Certificate cert = null;
		Object mapEntry = entries.get(alias.toLowerCase());
		if(mapEntry != null)
		{
			if(mapEntry instanceof TrustedCertEntryV2W) 
				cert = ((TrustedCertEntryV2W)mapEntry).cert;
			else if(mapEntry instanceof JcaHWKeyEntryV2W)
			{
				if(((JcaHWKeyEntryV2W)mapEntry).chain != null)
					cert = ((JcaHWKeyEntryV2W)mapEntry).chain[0];
			}
		}
		if(debug != null)
			debug.exit(16384L, debugClassName, strings[41], cert);
		return(cert);
	}

	/**
	 * Returns a fresh Date copied from the record so callers cannot change the stored timestamp;
	 * unknown aliases give null.
	 */
	@Override
	public Date engineGetCreationDate(String alias)
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[29], alias);
		Date date = null;
		Object mapEntry = entries.get(alias.toLowerCase());
		if(mapEntry != null)
		{
			if(mapEntry instanceof TrustedCertEntryV2W) 
				date = new Date(((TrustedCertEntryV2W) mapEntry).storeEntry.date.getTime());
			else if(mapEntry instanceof JcaHWKeyEntryV2W)
				date = new Date(((JcaHWKeyEntryV2W) mapEntry).storeEntry.date.getTime());
		}
		if(debug != null)
			debug.exit(16384L, debugClassName, strings[29], date);
		return(date);
	}


	/**
	 * Accepts only private keys. The token is encrypted with a KeyProtector built from password
	 * and stored with type, attributes, the current time and, if given, a copy of the chain plus
	 * its encoded form. A later put under the same lower-cased alias replaces any earlier entry of
	 * either kind. Every failure inside the locked block, including a key that is not private,
	 * comes out as a KeyStoreException with the cause's message.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password,
		Certificate[] chain) throws KeyStoreException 
	{
		if(debug != null)
		{
			Object stuff[] = new Object[]{alias, key, chain};
			debug.entry(16384L, debugClassName, strings[3], stuff);
		}

		if ((null == alias) || ("".equals(alias))) 
		{
			IllegalArgumentException e = new IllegalArgumentException(strings[4]);
			if(debug != null)
			{
				debug.exception(16384L, debugClassName, strings[3], e);
				debug.exit(16384L, debugClassName, strings[3]);
			}
			throw(new KeyStoreException(e));
		}

		if(null == key)
		{
			IllegalArgumentException e = new IllegalArgumentException(strings[2]);
			if(debug != null)
			{
				debug.exception(16384L, debugClassName, strings[3], e);
				debug.exit(16384L, debugClassName, strings[3]);
			}
			throw(new KeyStoreException(e));
		}

		// Holding the lock makes building and inserting the entry atomic with respect to store,
		// load and the other mutators.
		synchronized (entries)
		{
			try
			{
				KeyProtector protector = new KeyProtector(password);
				if (key instanceof PrivateKey) 
				{
					JcaHWKeyEntryV2W hw = new JcaHWKeyEntryV2W();
					hw.storeEntry = new JcaHWKeyEntryV2KS();
					hw.storeEntry.date = new Date();
					hw.storeEntry.alias = new String(alias.toLowerCase());
					// Any private key that is not an RSAPrivateHWKey takes the DSA branch; a key
					// of another class fails the cast there and is reported through the catch
					// below.
					if (key instanceof RSAPrivateHWKey) 
					{
						hw.storeEntry.keyType = keyTypeRsa;
						hw.storeEntry.encToken = protector.protect(
							((RSAPrivateHWKey) key).getToken());
						hw.storeEntry.keyAttribs = new RSAKeyHWAttributes(
							((RSAPrivateHWKey) key).getType(),
						 	((RSAPrivateHWKey) key).getUsage());
					}
					else
					{
						hw.storeEntry.keyType = keyTypeDsa;
						hw.storeEntry.encToken = protector.protect(
							((DSAPrivateHWKey) key).getToken());
						// DSA attributes record the key's type and a fixed usage value of 3 rather
						// than a value read from the key.
						hw.storeEntry.keyAttribs = new DSAKeyHWAttributes(
							((DSAPrivateHWKey) key).getType(),
						 	(byte) 3);
					}

					// Both forms are kept: hw.chain serves lookups, while certChainEncoding is the
					// part serialized by engineStore and decoded again by engineLoad.
					if(chain != null)
					{
						hw.chain = (Certificate[])chain.clone();
						hw.storeEntry.certChainEncoding = encodeCertificates(hw.chain);
					}
					entries.put(alias.toLowerCase(), hw);
				}
				else
				{
					// only private keys are kept in this store
					throw(new KeyStoreException(strings[36]));
				}
			}
			catch(Exception e)
			{
				if(debug != null)
				{
					debug.exception(16384L, debugClassName, strings[3], e);
				}
				throw(new KeyStoreException(e.getMessage()));
			}
		} 
		if(debug != null) debug.exit(16384L, debugClassName, strings[3]);
	}

	/**
	 * Raw encoded keys are never accepted here; this overload always throws.
	 */
	@Override
	public void engineSetKeyEntry(String alias, byte[] key, 
		Certificate[] chain) throws KeyStoreException 
	{
		if(debug != null) debug.text(16384L, debugClassName, strings[3], strings[35]);
		throw(new KeyStoreException(strings[36]));
	}

	/**
	 * Stores cert as a trusted entry, keeping both the object and its getEncoded bytes for
	 * serialization. It replaces an existing certificate entry under the same alias but refuses to
	 * overwrite a key entry.
	 */
	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert)
		throws KeyStoreException 
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[18], alias, cert);
		if ((null == alias) || ("".equals(alias))) 
		{
			IllegalArgumentException e = new IllegalArgumentException(strings[20]);
			if(debug != null)
			{
				debug.exception(16384L, debugClassName, strings[16], e);
				debug.exit(16384L, debugClassName, strings[16]);
			}
			throw(new KeyStoreException(e));
		}

		if(null == cert)
		{
			IllegalArgumentException e = new IllegalArgumentException(strings[19]);
			if(debug != null)
			{
				debug.exception(16384L, debugClassName, strings[16], e);
				debug.exit(16384L, debugClassName, strings[16]);
			}
			throw(new KeyStoreException(e));
		}

		synchronized (entries) 
		{
			Object mapEntry = entries.get(alias.toLowerCase());
			if(mapEntry != null && mapEntry instanceof JcaHWKeyEntryV2W) 
			{
				if(debug != null)
					debug.text(16384L, debugClassName, strings[18], strings[21]);
				throw(new KeyStoreException(strings[17]));
			}
			TrustedCertEntryV2W cert2Entry = new TrustedCertEntryV2W();
			cert2Entry.storeEntry = new TrustedCertEntryV2KS();
			cert2Entry.cert = cert;
			try
			{
				cert2Entry.storeEntry.certEncoding = cert.getEncoded();
			}
			catch(Exception e)
			{
				throw(new KeyStoreException(e.getMessage()));
			}
			cert2Entry.storeEntry.date = new Date();
			// Unlike key records, this record keeps the alias as given; only the map key is
			// lower-cased, so engineLoad lower-cases it again when rebuilding the map.
			cert2Entry.storeEntry.alias = new String(alias);
			entries.put(alias.toLowerCase(), cert2Entry);
	    	}
		if(debug != null)
			debug.exit(16384L, debugClassName, strings[18]);
	}

	/**
	 * Removing an absent alias changes nothing; the alias is lower-cased to match stored keys.
	 */
	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException 
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[37], alias);

		synchronized (entries) 
		{
			entries.remove(alias.toLowerCase());
	    	}
		if(debug != null)
			debug.exit(16384L, debugClassName, strings[37]);
	}

	/**
	 * Enumerates the lower-cased map keys, not the alias spellings passed to the setters.
	 */
	@Override
	public Enumeration engineAliases() 
	{  
		if(debug != null)
		{
			debug.entry(16384L, debugClassName, strings[26]);
			debug.exit(16384L, debugClassName, strings[26], entries.keys());
		}
		return (entries.keys());
	}

	@Override
	public boolean engineContainsAlias(String alias) 
	{    
		if(debug != null)
		{
			debug.entry(16384L, debugClassName, strings[12], alias);
			debug.exit(16384L, debugClassName, strings[12], 
				new Boolean(entries.containsKey(alias.toLowerCase())));
		}
		return (entries.containsKey(alias.toLowerCase()));
    	}

	@Override
	public int engineSize() 
	{
		if(debug != null)
		{
			debug.entry(16384L, debugClassName, strings[30]);
			debug.exit(16384L, debugClassName, strings[30], entries.size());
		}
		return (entries.size());
	}

	/**
	 * True only for entries created through engineSetKeyEntry or loaded from a key record.
	 */
	@Override
	public boolean engineIsKeyEntry(String alias) 
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[13], alias);
		boolean returnValue = false;
		Object mapEntry = entries.get(alias.toLowerCase());
		if(mapEntry != null && mapEntry instanceof JcaHWKeyEntryV2W) returnValue = true;
		if(debug != null)
			debug.exit(16384L, debugClassName, strings[13], 
				new Boolean(returnValue));
		return(returnValue);
	}

	@Override
    	public boolean engineIsCertificateEntry(String alias) 
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[22], alias);
		boolean returnValue = false;
		Object mapEntry = entries.get(alias.toLowerCase());
		if(mapEntry != null && mapEntry instanceof TrustedCertEntryV2W) returnValue = true;
		if(debug != null)
			debug.exit(16384L, debugClassName, strings[22], 
				new Boolean(returnValue));
		return(returnValue);
	}

	/**
	 * Scans all entries and returns the alias of the first whose trusted certificate or chain head
	 * equals cert by Certificate.equals; when several match, which alias wins depends on Hashtable
	 * enumeration order.
	 */
	@Override
    	public String engineGetCertificateAlias(Certificate cert) 
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[14], cert);
		Enumeration aliases = entries.keys();

		while(aliases.hasMoreElements())
		{
			String aliasString = (String) aliases.nextElement();
			Object mapEntry = entries.get(aliasString.toLowerCase());

			Certificate cert2;
			if(mapEntry instanceof TrustedCertEntryV2W) 
				cert2 = ((TrustedCertEntryV2W) mapEntry).cert;
			else if(mapEntry instanceof JcaHWKeyEntryV2W && 
					((JcaHWKeyEntryV2W)mapEntry).chain != null)
				cert2 = ((JcaHWKeyEntryV2W) mapEntry).chain[0];
			else continue;

			// Key entries without a chain were skipped by the continue above, so cert2 is never
			// null here.
			if(cert2.equals(cert))
			{
				if(debug != null) 
					debug.exit(16384L, debugClassName, strings[14], aliasString);
				return(aliasString);
			}
		}
		if(debug != null) debug.exit(16384L, debugClassName, strings[14], null);
		return(null);
    	}

	/**
	 * Writes, in order: the tag object, magic, format version two, entry count, one store record
	 * per entry, and finally the digest of everything before it. The digest is seeded from
	 * password by createPasswordDigest, so a reader needs the same password to reproduce it.
	 */
	@Override
    	public void engineStore(OutputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException 
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[39], stream);


		synchronized (entries) 
		{
			// Unlike engineLoad, storing requires a password because the trailing digest is always
			// written.
			if(password == null)
			{
				throw(new IllegalArgumentException(strings[40]));
			}

			MessageDigest digest = createPasswordDigest(password);
			// Wrapping the caller's stream in a DigestOutputStream makes every byte the
			// ObjectOutputStream passes down also update digest.
			ObjectOutputStream objOS = new ObjectOutputStream(new DigestOutputStream(stream, digest));
			objOS.writeObject(storeTag);
			objOS.writeInt(storeMagic);
			objOS.writeInt(formatVersionTwo);
			// The count tells engineLoad how many records to read before the trailing digest.
			objOS.writeInt(entries.size());

			Enumeration aliases = entries.keys();
			while(aliases.hasMoreElements())
			{
				String aliasString = (String) aliases.nextElement();
				Object mapEntry = entries.get(aliasString);
				// Only the serializable store records are written; decoded certificates and chains
				// are rebuilt from their encodings on load.
				if(mapEntry instanceof JcaHWKeyEntryV2W) 
					objOS.writeObject(((JcaHWKeyEntryV2W) mapEntry).storeEntry);
				else if(mapEntry instanceof TrustedCertEntryV2W) 
					objOS.writeObject(((TrustedCertEntryV2W) mapEntry).storeEntry);
			}
			// These appended bytes are the value engineLoad recomputes over the same header and
			// records and compares against.
			objOS.write(digest.digest());
			objOS.flush();
		}

		if(debug != null)
			debug.exit(16384L, debugClassName, strings[39]);
	}

	/**
	 * Replaces the map with the entries read from stream, in the order engineStore writes them. A
	 * null stream returns at once and keeps the current entries. The header is checked before
	 * entries.clear(), so a stream with a wrong tag, magic or version throws IOException and the
	 * previous contents remain.
	 */
	@Override
    	public void engineLoad(InputStream stream, char[] password) throws IOException, 
		NoSuchAlgorithmException, CertificateException
	{  
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[32], stream);

		synchronized(entries)
		{
			Object obj = null;
			MessageDigest digest = null;
			JcaHWKeyEntry v1HwEntry = null;
			JcaHWKeyEntryV2W v2HwEntry = null;
			TrustedCertEntry v1CertEntry = null;
			TrustedCertEntryV2W v2CertEntry = null;

			if (stream == null) return;

			ObjectInputStream objIS;
			// Without a password the stream is read directly and the trailing digest is never
			// checked.
			if(password != null)
			{
				digest = createPasswordDigest(password);
				objIS = new ObjectInputStream(new DigestInputStream(stream, digest));
			}
			else objIS = new ObjectInputStream(stream);

			String storedTag;
			try 
			{
				obj = objIS.readObject();
				storedTag = (String) obj;
			}
			catch(Exception e)
			{
				if(debug != null)
					debug.exception(16384L, debugClassName, strings[32], e);
				throw(new IOException(e.getMessage()));
			}

			int magic = objIS.readInt();
			int version = objIS.readInt();

			// Versions one and two are both accepted; the record classes found below decide how
			// each entry is converted.
			if(magic != storeMagic || 
				(version != formatVersionOne && version != formatVersionTwo) ||
				!storedTag.equals(storeTag))
			{
				IOException e = new IOException(strings[34]);
				if(debug != null)
					debug.text(16384L, debugClassName, strings[32], strings[34]);
				throw(e);
			}

			entries.clear();
			int numEntries = objIS.readInt();
			// Exactly numEntries objects are read; an object of an unrecognized class still uses
			// one slot and is skipped.
			for(int i = 0; i < numEntries; i++)
			{
				boolean shouldSkip = false;
				String aliasString = null;
				Object rawEntry = null;

				try
				{	
					rawEntry = objIS.readObject();
				}
				catch(Exception e) 
				{
					if(debug != null)
						debug.exception(16384L, debugClassName, strings[32], e);
					throw(new IOException(e.getMessage()));
				}

				// Records of the older JcaHWKeyEntry class carry the chain as Certificate objects;
				// they are copied field by field into a new store record, and the chain is encoded
				// then decoded so the wrapper matches what a version-two record yields.
				if(rawEntry instanceof JcaHWKeyEntry)
				{
					v2HwEntry = new JcaHWKeyEntryV2W();
					v2HwEntry.storeEntry = new JcaHWKeyEntryV2KS();

					v1HwEntry = (JcaHWKeyEntry) rawEntry;

					aliasString = v1HwEntry.alias;
					v2HwEntry.storeEntry.alias = v1HwEntry.alias;
					v2HwEntry.storeEntry.date = v1HwEntry.date;
					v2HwEntry.storeEntry.keyType = v1HwEntry.keyType;
					v2HwEntry.storeEntry.encToken = v1HwEntry.encToken;
					v2HwEntry.storeEntry.keyAttribs = v1HwEntry.keyAttribs;

					if(v1HwEntry.chain != null)
					{
						v2HwEntry.storeEntry.certChainEncoding = 
							encodeCertificates(v1HwEntry.chain);
						v2HwEntry.chain = decodeCertificates(
							v2HwEntry.storeEntry.certChainEncoding);
					}
					rawEntry = v2HwEntry;
				}
				else if(rawEntry instanceof JcaHWKeyEntryV2KS)
				{
					// A version-two key record is kept as is; its chain is rebuilt from
					// certChainEncoding and stays null when none was stored.
					v2HwEntry = new JcaHWKeyEntryV2W();
					v2HwEntry.storeEntry = (JcaHWKeyEntryV2KS) rawEntry;
					aliasString = v2HwEntry.storeEntry.alias;
					if(v2HwEntry.storeEntry.certChainEncoding != null)
						v2HwEntry.chain = decodeCertificates(
							v2HwEntry.storeEntry.certChainEncoding);
					rawEntry = v2HwEntry;
				}
				else if(rawEntry instanceof TrustedCertEntry)
				{
					v2CertEntry = new TrustedCertEntryV2W();
					v2CertEntry.storeEntry = new TrustedCertEntryV2KS();
					v1CertEntry = (TrustedCertEntry) rawEntry;
					aliasString = v1CertEntry.alias;
					v2CertEntry.storeEntry.alias = v1CertEntry.alias;
					v2CertEntry.storeEntry.date = v1CertEntry.date;
					// The old record's certificate is round-tripped through its encoding, so the
					// entry holds a certificate made by the factory chosen in decodeCertificate.
					v2CertEntry.storeEntry.certEncoding = v1CertEntry.cert.getEncoded();
					v2CertEntry.cert= decodeCertificate(v2CertEntry.storeEntry.certEncoding);
					rawEntry = v2CertEntry;
				}
				else if(rawEntry instanceof TrustedCertEntryV2KS)
				{
					v2CertEntry = new TrustedCertEntryV2W();
					v2CertEntry.storeEntry = (TrustedCertEntryV2KS) rawEntry;
					aliasString = v2CertEntry.storeEntry.alias;
					v2CertEntry.cert = decodeCertificate(
						v2CertEntry.storeEntry.certEncoding);
					rawEntry = v2CertEntry;
				}
				else shouldSkip = true;

				// lookups are done with lower-case aliases
				if(!shouldSkip) entries.put(aliasString.toLowerCase(), rawEntry);
			}

			// The digest is compared only when a password was given and at least one entry was
			// read. digest.digest() is taken before the stored bytes are read, so it covers the
			// header and records; any differing byte throws IOException.
			if(password != null && numEntries != 0)
			{
				byte[] readDigest = digest.digest();
				byte[] storeDigest = new byte[readDigest.length];
				objIS.readFully(storeDigest);
				for(int i = 0; i < readDigest.length; i++)
				{
					if(readDigest[i] != storeDigest[i]) 
					{
						if(debug != null)
							debug.text(16384L, debugClassName, strings[32], strings[31]);
						throw(new IOException(strings[33]));
					}
				}
			}
		}
		if(debug != null) debug.exit(16384L, debugClassName, strings[32]);
	}

	/**
	 * Picks a MessageDigest implementation by provider preference, feeds it the password and a
	 * constant suffix, and returns it without finishing, so the caller can stream store bytes into
	 * it.
	 */
	private MessageDigest createPasswordDigest(char[] password)
		throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[11]);

		MessageDigest digest = null;

		try
		{
			// Provider order: strings[7] if installed, else strings[9] if installed, else
			// strings[8]; if that lookup throws NoSuchProviderException, the default provider list
			// supplies the algorithm.
			if(Security.getProvider(strings[7]) == null)
			{
				if(Security.getProvider(strings[9]) == null)
					digest = MessageDigest.getInstance(
						strings[5], strings[8]);
				else digest = MessageDigest.getInstance(
					strings[5], strings[9]);
			}
			else digest = MessageDigest.getInstance(strings[5], strings[7]);
		}
		catch(NoSuchProviderException e) 
		{
			digest = MessageDigest.getInstance(strings[5]);
		}

		// Each char becomes two bytes, high byte first; for example char 0x0041 becomes 0x00 then
		// 0x41, so a 5-char password contributes 10 bytes.
		byte[] tempArray = new byte[password.length * 2];
		int index = 0;
		for(int x = 0; x < password.length; x++)
		{
			tempArray[index++] = (byte)(password[x] >> 8);
			tempArray[index++] = (byte)password[x];
		}
		digest.update(tempArray);

		// The byte copy of the password is zeroed once absorbed so it does not linger in memory;
		// the caller's char array is left untouched.
		for(int x = 0; x < tempArray.length; x++)
			tempArray[x] = (byte)0;
		// A constant suffix, encoded with the charset named by strings[6], follows the password
		// bytes; store and load both add it, so their digests line up.
		digest.update(strings[10].getBytes(strings[6]));

		if(debug != null)
			debug.exit(16384L, debugClassName, strings[11], digest);
		return(digest);
	}

	/**
	 * Decodes each encoding in order with decodeCertificate; a null input yields null, and an
	 * element whose factory provider is missing becomes a null slot.
	 */
	private Certificate[] decodeCertificates(byte[][] chainEncoding) throws CertificateException
	{
		Certificate[] chain = null;
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[38], chainEncoding);
		if(chainEncoding != null) 
		{
			chain = new Certificate[chainEncoding.length];
			for(int x = 0; x < chainEncoding.length; x++)
				chain[x] = decodeCertificate(chainEncoding[x]);
			if(debug != null)
				debug.exit(16384L, debugClassName, strings[38], chainEncoding);
		}	
		return (chain);
	}

	/**
	 * Collects getEncoded() for each certificate in order; any failure is reported as a
	 * CertificateException carrying the cause's message.
	 */
	private byte[][] encodeCertificates(Certificate[] chain) throws CertificateException
	{
		byte[][] chainEncoding;
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[15], chain);

		chainEncoding = new byte[chain.length][];
		try
		{
			for(int x = 0; x < chain.length; x++)
				chainEncoding[x] = chain[x].getEncoded();
			if(debug != null)
				debug.exit(16384L, debugClassName, strings[15], chain);
			return(chainEncoding);
		}
		catch(Exception e)
		{
			if(debug != null)
				debug.text(16384L, debugClassName, strings[15], e.getMessage());
			throw(new CertificateException(e.getMessage()));
		}
	}

	/**
	 * Parses one encoded certificate with a CertificateFactory of type strings[25], choosing the
	 * provider in the same order as createPasswordDigest. A null encoding yields null; a
	 * NoSuchProviderException is only traced and also yields null, while parse errors propagate as
	 * CertificateException.
	 */
	private Certificate decodeCertificate(byte[] encoding) throws CertificateException
	{
		Certificate cert = null;
		if(debug != null)
			debug.entry(16384L, debugClassName, strings[24], encoding);

		if(encoding != null)
		{
			try
			{
				CertificateFactory factory = null;
				if(Security.getProvider(strings[7]) == null)
				{
					if(Security.getProvider(strings[9]) == null)
						factory = CertificateFactory.getInstance(strings[25], strings[8]);
					else factory = CertificateFactory.getInstance(strings[25], strings[9]);
				}
				else factory = CertificateFactory.getInstance(strings[25], strings[7]);

				cert = factory.generateCertificate(new ByteArrayInputStream(encoding));
			}
			catch(NoSuchProviderException e) 
			{
				if(debug != null)
					debug.text(16384L, debugClassName, strings[24], 
						strings[23]);
			}
 		}
		if(debug != null)
			debug.exit(16384L, debugClassName, strings[24], encoding);
		return (cert);
	}

	/**
	 * Holds the messages, provider names and method names used throughout, filled once in the
	 * static block before any instance method can run.
	 */
	private static final String[] strings;

	// single-character strings get an extra mask on their only character
	private static final char[] xorChars(String s) 
	{
		// Strings of two or more characters come back unchanged, and an empty string is returned
		// as is.
		char[] chars = s.toCharArray();
		if(chars.length == 0) return chars;
		int length;
		do
		{
			length = chars.length;
			if(length >= 2) return chars;
		} while(length == 0);
		chars[0] ^= 0x47;
		return chars;
	}

	// XOR with a repeating five-value key
	private static final String decodeString(char[] chars) 
	{
		if(chars.length == 0) return new String(chars).intern();
		int length = chars.length;
		int index = 0;
		do
		{
			int key;
			// The key depends on position: for example index 7 gives 7 % 5 = 2, so that character
			// is XORed with 83.
			switch(index % 5)
			{
				case 0: key = 125; break;
				case 1: key = 1; break;
				case 2: key = 83; break;
				case 3: key = 13; break;
				default: key = 71; break;
			}
			chars[index] = (char)(chars[index] ^ key);
			index++;
		} while(index < length);
		// Interning lets equal results share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Runs once at class load and fills storeTag, strings, debug and debugClassName, each through
	 * decodeString(xorChars(...)); every instance method depends on these being set.
	 */
	static 
	{
		storeTag = decodeString(xorChars(""));
		strings = new String[] 
		{
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars("")),
			decodeString(xorChars(""))
		};
		debug = Debug.getInstance(decodeString(xorChars("")));
		debugClassName = decodeString(xorChars(""));
	}
}
