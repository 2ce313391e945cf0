/*
 * Keeps a case-insensitive, in-memory set of key and certificate entries, and reads and writes it
 * as one binary stream protected by a password-keyed digest. Each alias, lowercased, maps to one
 * of three holder types: a hardware private key entry whose tokens are sealed by KeyProtector, a
 * trusted certificate entry, or a secret key entry holding a SealedObject. engineSetKeyEntry turns
 * software RSA or DSA private keys into hardware keys through KeyPairUtils. When a WrapperKey call
 * came just before, it uses the attributes that call left in pendingKeyAttribs. engineStore and
 * engineLoad share one tagged layout and the digest built by passwordDigest, and like the mutating
 * setters they lock the entry table for their whole run.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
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
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Each instance owns its own entry table and pending attributes, while the string table and trace
 * handle are static and shared by all instances.
 */
public final class Jce4758KeyStore extends KeyStoreSpi {
    /**
     * engineStore writes this first as a UTF string, and engineLoad rejects a stream that starts
     * with any other text.
     */
    static private final String storeTypeName;
    /**
     * This is the second header field, after the type name, and engineLoad rejects a mismatch here
     * just as it rejects any format version other than 3.
     */
    static private final int MAGIC = 306008024;

    //keyStoreEntry item types
    private static final int HW_KEY_TAG = 1;
    /**
     * Together with HW_KEY_TAG, these tags are written as an int before each entry, and engineLoad
     * picks its parsing branch from them.
     */
    private static final int CERT_TAG = 2;
    private static final int SECRET_KEY_TAG = 3;
    
    /**
     * These are the values of storeEntry.keyType. engineGetKey chooses the hardware key class from
     * them, and engineLoad builds RSA attributes for 1 and DSA attributes for any other value.
     */
    private static final int DSA_KEY_TYPE = 0;
    private static final int RSA_KEY_TYPE = 1;
    
    /**
     * This is null when tracing is off, which is why every trace call below is guarded by a null
     * check.
     */
    private static Debug debug;
    /**
     * The same label is passed to every trace call so the output names this class.
     */
    private static String sourceName;

    /**
     * Maps each lowercased alias to an HWKeyEntryV3W, a TrustedCertEntryV2W or a SecretKeyEntry.
     * Hashtable makes single lookups thread-safe, and the setters and stream methods also lock it
     * so their multi-step updates are not interleaved.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Holds attributes taken from a WrapperKey. The next software RSA or DSA conversion in
     * engineSetKeyEntry consumes them and resets this field to null.
     */
    private KeyHWAttributes pendingKeyAttribs = null;

    /**
     * Built once at class load. Methods index it at fixed positions for trace labels, exception
     * messages, and the provider, algorithm and charset names used by passwordDigest and
     * toCertificate.
     */
    private static final String[] strings;
    static {
        // Every constant passes through toXorChars and then xorToString, so the stored text is the
        // result of both transforms.
        storeTypeName = xorToString(toXorChars(""));
        String[] rawStrings = new String[] {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
        };
        strings = rawStrings;
        // The trace handle is looked up once. A null result turns off every guarded trace call in
        // the class.
        debug = Debug.getInstance(xorToString(toXorChars("")));
        sourceName = xorToString(toXorChars(""));
    }

    // implements java.security.KeyStoreSpi
    @Override
    public Enumeration engineAliases() {

        if (debug != null) {
            debug.entry(16384L, sourceName, strings[9]);
        }

        if (debug != null) {
            debug.exit(16384L, sourceName, strings[9], entries.keys());
        }
        
        // Keys are stored lowercased, so callers see lowercase aliases whatever case was used when
        // the entry was added.
        return entries.keys();
    }

    // implements java.security.KeyStoreSpi
    @Override
    public boolean engineContainsAlias(String alias) {

        if (debug != null) {
            debug.entry(16384L, sourceName, strings[38], alias);
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[38], 
                       new Boolean(entries.containsKey(alias.toLowerCase())));
        }

        // Lowercasing makes the lookup case-insensitive. A null alias throws NullPointerException
        // at the toLowerCase call.
        return entries.containsKey(alias.toLowerCase());
    }

    // implements java.security.KeyStoreSpi
    @Override
    public int engineSize() {

        if (debug != null) {
            debug.entry(16384L, sourceName, strings[8]);
            debug.exit(16384L, sourceName, strings[8], entries.size()); 
        }

	return entries.size();
    }

    // implements java.security.KeyStoreSpi
    @Override
    public boolean engineIsKeyEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[23], alias);
        }
    	
    	// Hardware private key entries and secret key entries both count as key entries. Trusted
    	// certificates and absent aliases give false.
    	Object entry = entries.get(alias.toLowerCase());
    	boolean isKeyEntry = false;
 
        if (entry != null) {
            isKeyEntry = (entry instanceof HWKeyEntryV3W || 
                          entry instanceof SecretKeyEntry);
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[23], new Boolean(isKeyEntry)); 
        }
   
        return isKeyEntry;
    }
    
    // implements java.security.KeyStoreSpi
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[31], alias);
        }        
	
	Object entry = entries.get(alias.toLowerCase());
     
	boolean isCertEntry = false;
        if (entry != null) {
            // Only trusted certificate entries count, so a key entry that carries a chain still
            // yields false.
            isCertEntry = entry instanceof TrustedCertEntryV2W;
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[31], new Boolean(isCertEntry));
        }           
        
	return isCertEntry;
    }

    // implements java.security.KeyStoreSpi
    @Override
    public String engineGetCertificateAlias(Certificate cert) {

        if (debug != null) {
            debug.entry(16384L, sourceName, strings[28], cert);
        }

        // Walks every entry and returns the first alias whose certificate equals cert; for key
        // entries only the first chain element is compared. Hashtable order is unspecified, so if
        // several entries hold an equal certificate, which alias comes back is not fixed.
        Enumeration aliases = entries.keys();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            Object entry = entries.get(alias.toLowerCase());
            Certificate candidateCert = null;
            if (entry instanceof TrustedCertEntryV2W) {
                candidateCert = ((TrustedCertEntryV2W)entry).cert;
            } else if (entry instanceof HWKeyEntryV3W) {
                if (((HWKeyEntryV3W)entry).chain != null) {
                    candidateCert = ((HWKeyEntryV3W)entry).chain[0];
                } else {
                    continue;
                }
            } else { //Secret key entry; no certificate
                // Secret keys, and key entries without a chain, are skipped because they have no
                // certificate to compare.
                continue;
            }            
            // Certificate.equals compares the encoded forms, so an equal certificate parsed from
            // another source still matches.
            if (candidateCert.equals(cert)) {
                if (debug != null) {
                    debug.exit(16384L, sourceName, strings[28], alias);
                }
                                
                return alias;
            }
	}
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[28], null);
        }
        
	return null;
    }

    // implements java.security.KeyStoreSpi
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[14], alias);
        } 
    	
    	synchronized(entries) {
            // Removing an alias that is not present does nothing and raises no error.
            entries.remove(alias.toLowerCase());
        }
 
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[14]);
        } 
    }

    // implements java.security.KeyStoreSpi
    @Override
    public Key engineGetKey(String alias, char[] password) 
    throws NoSuchAlgorithmException, UnrecoverableKeyException {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[13], alias, password);
        }        

      	Key key = null;
      	
      	// A null or empty alias is rejected before the lookup, with an unchecked
      	// IllegalArgumentException rather than one of the declared exceptions.
      	if ((null == alias) || ("".equals(alias))) {
            IllegalArgumentException e = new IllegalArgumentException(strings[12]);
            
            if (debug != null) {
                debug.exception(16384L, sourceName, strings[13], e);
                debug.exit(16384L, sourceName, strings[13]);
            }
            
            throw e;
      	}

      	try {
            Object entry = entries.get(alias.toLowerCase());
            // Certificate-only and absent aliases return null without the password being used at
            // all.
            if ((entry == null) || (entry instanceof TrustedCertEntryV2W)) {
                return null;
            }
            // A protector is built from the password on every call, and all recovery below goes
            // through it. Any failure in recovery or in key construction is reported as
            // UnrecoverableKeyException.
            KeyProtector protector = new KeyProtector(password);            
            if (entry instanceof HWKeyEntryV3W) {

                HWKeyEntryV3W hwkEntry = ((HWKeyEntryV3W)entry);
                //Recover plaintext form of key
                
                byte[] pToken = protector.recover(hwkEntry.storeEntry.encToken);
                // The external token is optional. When none was stored, the field is null and the
                // RSA key is built with null in its place.
                byte[] externalKeyToken = null;
                if (hwkEntry.storeEntry.externalKeyToken != null) {
                    externalKeyToken = protector.recover(hwkEntry.storeEntry.externalKeyToken);
                }
                // keyType, not the Java class, selects the key class. A keyType matching neither
                // constant leaves key null, and null is returned.
                if (hwkEntry.storeEntry.keyType == RSA_KEY_TYPE) {
                    key = new RSAPrivateHWKey(pToken, externalKeyToken, (RSAKeyHWAttributes)hwkEntry.storeEntry.keyAttribs);
                }
                else if (hwkEntry.storeEntry.keyType == DSA_KEY_TYPE) {
                    // let's get the p, q, and g from the certificate
                    DSAParams dsap = ((java.security.interfaces.DSAPublicKey)hwkEntry.chain[0].getPublicKey()).getParams();
                    // DSA domain parameters are not kept with the token: p, q and g come from the
                    // public key of the first chain certificate. A DSA entry without a chain
                    // therefore fails here and surfaces as UnrecoverableKeyException.
                    key = new DSAPrivateHWKey(pToken, dsap.getP(), dsap.getQ(), dsap.getG(), (DSAKeyHWAttributes)hwkEntry.storeEntry.keyAttribs);
                }
            } else if (entry instanceof SecretKeyEntry) {
                    SecretKeyEntry ske = (SecretKeyEntry)entry;
                    SealedObject sobj = ske.sealedKey;
                    
                    // A secret key is unsealed whole from its SealedObject by the same
                    // password-derived protector.
                    key = protector.unseal(sobj);                
            }
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, sourceName, strings[13], e);
            }
            
            // Only the message of the original exception is carried into the new one.
            throw new UnrecoverableKeyException(e.getMessage());
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[13], key);
        }
        
        return key;
    }

    // implements java.security.KeyStoreSpi
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] returnCerts= null;
        
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[40], alias);
        }
        
        if ((null == alias) || ("".equals(alias))) {
            IllegalArgumentException e = new IllegalArgumentException(strings[41]);
            
            if (debug != null) {
                debug.exception(16384L, sourceName, strings[40], e);
                debug.exit(16384L, sourceName, strings[40]);
            }
            
            throw e;
        }

        Object entry = entries.get(alias.toLowerCase());
        // Trusted certificate and secret key entries have no chain, so null is returned for them,
        // as it is for an absent alias.
        if (entry != null) {
            if (entry instanceof HWKeyEntryV3W) {
                HWKeyEntryV3W hwkEntry = ((HWKeyEntryV3W)entry);
                if (hwkEntry.chain != null) {
                    // A copy of the array is returned so callers cannot reorder or replace the
                    // stored chain; the certificate objects themselves are shared.
                    returnCerts = (Certificate[])hwkEntry.chain.clone();
                }
            }
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[40], returnCerts);
        }
        
        return returnCerts;
    }

    // implements java.security.KeyStoreSpi
    @Override
    public Certificate engineGetCertificate(String alias) {
        if (debug != null) {
                debug.entry(16384L, sourceName, strings[11], alias);
        }
        
        if ((null == alias) || ("".equals(alias))) {
            IllegalArgumentException e = new IllegalArgumentException(strings[10]);
            
            if (debug != null) {
                debug.exception(16384L, sourceName, strings[11], e);
                debug.exit(16384L, sourceName, strings[11]);
            }
            
            throw e;
        }
        
        Certificate returnCert = null;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            // A trusted entry yields its certificate and a key entry yields the first element of
            // its chain. Secret keys and chainless key entries yield null.
            if (entry instanceof TrustedCertEntryV2W) {
                returnCert = ((TrustedCertEntryV2W)entry).cert;
            } else if (entry instanceof HWKeyEntryV3W) {
                HWKeyEntryV3W hwkEntry = ((HWKeyEntryV3W)entry);
                
                if (hwkEntry.chain != null) {
                    returnCert = hwkEntry.chain[0];
                }
            }
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[11], returnCert);
        }
        
        return returnCert;
    }

    // implements java.security.KeyStoreSpi
    @Override
    public Date engineGetCreationDate(String alias) {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[0], alias);
        }
        
        Date returnDate = null;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof TrustedCertEntryV2W) {
                // Each branch returns a new Date so that a caller changing the result does not
                // alter the stored timestamp.
                returnDate = new Date(((TrustedCertEntryV2W)entry).storeEntry.date.getTime());
            } else if (entry instanceof HWKeyEntryV3W) {
                returnDate = new Date(((HWKeyEntryV3W)entry).storeEntry.date.getTime());
            } else if (entry instanceof SecretKeyEntry) {
                returnDate = new Date(((SecretKeyEntry)entry).date.getTime());
            }
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[0], returnDate);
        }
        
        return returnDate;
    }

    // implements java.security.KeyStoreSpi
    @Override
    public void engineSetKeyEntry(String alias, byte[] encodedKey, Certificate[] chain) throws KeyStoreException {
        if (debug != null) {
            debug.text(16384L, sourceName, strings[16], strings[18]);
        }
        
        // Pre-encoded key bytes are never accepted: this overload always throws, whatever the
        // arguments.
        throw new KeyStoreException(strings[17]);                
    }

    // implements java.security.KeyStoreSpi
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (debug != null) {
            Object[] props = { alias, key, password, chain };
            debug.entry(16384L, sourceName, strings[16], props);
        }
        
        // Argument errors here are wrapped in KeyStoreException, unlike the getters, which throw
        // IllegalArgumentException directly.
        if ((null == alias) || ("".equals(alias))) {
            IllegalArgumentException e = new IllegalArgumentException(strings[34]);
            
            if (debug != null) {
                debug.exception(16384L, sourceName, strings[16], e);
                debug.exit(16384L, sourceName, strings[16]); 
            }
            
            throw new KeyStoreException(e);
        }

        if (null == key) {
            IllegalArgumentException e = new IllegalArgumentException(strings[36]);
            if (debug != null) {
                debug.exception(16384L, sourceName, strings[16], e);
                debug.exit(16384L, sourceName, strings[16]); 
            }
            
            throw new KeyStoreException(e);
        }

      	synchronized (entries) {           
            try {
                // One protector per call seals every token or secret key that this call stores.
                KeyProtector protector = new KeyProtector(password);
                
                if (key instanceof PrivateKey) {
                    HWKeyEntryV3W hwkEntry = new HWKeyEntryV3W();
                    hwkEntry.storeEntry = new HWKeyEntryV3KS();
                    hwkEntry.storeEntry.date = new Date();
                    hwkEntry.storeEntry.alias = new String(alias.toLowerCase());

                    // The hardware key classes are tested before the generic RSA and DSA
                    // interfaces. Keys already held as hardware tokens are thus stored as they
                    // are, and only other private keys are converted.
                    if (key instanceof RSAPrivateHWKey) {
                        hwkEntry.storeEntry.keyType = RSA_KEY_TYPE;
                        //Encode key for later retrieval
                        hwkEntry.storeEntry.encToken = protector.protect(((RSAPrivateHWKey)key).getToken());
                        byte[] externalKeyToken = ((RSAPrivateHWKey)key).getExternalKeyToken();
                        if (externalKeyToken != null) {
                            if (debug != null) {
                                debug.text(16384L, sourceName, strings[16], strings[32]);
                            }
                            hwkEntry.storeEntry.externalKeyToken = protector.protect(externalKeyToken);
                        } else {
                            if (debug != null) {
                                debug.text(16384L, sourceName, strings[16], strings[35]);
                            }
                            hwkEntry.storeEntry.externalKeyToken = null;
                        }
                        
                        // Type and usage are stored beside the token so engineGetKey and
                        // engineStore can rebuild the attribute object later.
                        hwkEntry.storeEntry.keyAttribs = new RSAKeyHWAttributes(
                                    ((RSAPrivateHWKey)key).getType(),
                                    ((RSAPrivateHWKey)key).getUsage());
                    }  else if (key instanceof DSAPrivateHWKey) {
                        hwkEntry.storeEntry.keyType = DSA_KEY_TYPE;
                        //Encode key for later retrieval
                        hwkEntry.storeEntry.encToken = protector.protect(((DSAPrivateHWKey)key).getToken());
                        // DSA has no external key, so always null
                        hwkEntry.storeEntry.externalKeyToken = null;
                        // DSA entries always record usage (byte) 3, whatever the key itself
                        // reports.
                        hwkEntry.storeEntry.keyAttribs = new DSAKeyHWAttributes(
                                    ((DSAPrivateHWKey)key).getType(),
                                    (byte) 3);
                  
                    } else if (key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey) {
                        // if a WrapperKey was passed to engineSetKeyEntry(), the
                        // saved HW attributes were used to create this key, which was
                        // then wrapped. If it is an instance of these classes, then
                        // it is a SW key so we need to generate a HW key from it.

                        // if no HW attributes were specified, use the default
                        // attributes
                        KeyPairUtils keyPairUtils = new KeyPairUtils();
                        // Without attributes from a preceding WrapperKey, fixed default attributes
                        // are used for the new hardware key.
                        if (pendingKeyAttribs == null) {
                            pendingKeyAttribs = new RSAKeyHWAttributes(
                                (byte) 2,
                                (byte) 4);
                        }

                        // The hardware key size follows the software key: a 2048-bit modulus asks
                        // initRSA for 2048 bits.
                        keyPairUtils.initRSA(((RSAPrivateKey)key).getModulus().bitLength(),
                                             null,
                                             (RSAKeyHWAttributes)pendingKeyAttribs,
                                             null);
                        // Clearing the field here means WrapperKey attributes apply to exactly one
                        // conversion, and a later software key falls back to the defaults.
                        pendingKeyAttribs = null;
                        // This step needs a chain, because the public key of chain[0] is passed
                        // along with the software private key. A null or empty chain fails here
                        // and is reported as KeyStoreException.
                        RSAPrivateHWKey hwKey =
                            (RSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(chain[0].getPublicKey(),
                                                                               (PrivateKey)key);

                        hwkEntry.storeEntry.keyType = RSA_KEY_TYPE;
                        //Encode key for later retrieval
                        hwkEntry.storeEntry.encToken = protector.protect(hwKey.getToken());
                        byte[] externalKeyToken = hwKey.getExternalKeyToken();
                        if (externalKeyToken != null) {
                            if (debug != null) {
                                debug.text(16384L, sourceName, strings[16], strings[32]);
                            }
                            hwkEntry.storeEntry.externalKeyToken = protector.protect(externalKeyToken);
                        } else {
                            if (debug != null) {
                                debug.text(16384L, sourceName, strings[16], strings[35]);
                            }
                            hwkEntry.storeEntry.externalKeyToken = null;
                        }

                        hwkEntry.storeEntry.keyAttribs = new RSAKeyHWAttributes(
                                                      hwKey.getType(), hwKey.getUsage());
                    } else if (key instanceof DSAPrivateKey) {
                        KeyPairUtils keyPairUtils = new KeyPairUtils();
                        
                        // if no HW attributes were specified, use the default
                        // attributes
                        if (pendingKeyAttribs == null) {
                            pendingKeyAttribs = new DSAKeyHWAttributes(
                                (byte) 0,
                                (byte) 3);
                        }
                        
                        // The size passed is the bit length of the prime p. p, q and g are copied
                        // into a DSAParameterSpec so the hardware key keeps the same domain
                        // parameters.
                        keyPairUtils.initDSA(((DSAPrivateKey)key).getParams().getP().bitLength(),
                                             null,
                                             (DSAKeyHWAttributes)pendingKeyAttribs,
                                             null,
                                             new DSAParameterSpec(((DSAPrivateKey)key).getParams().getP(),
                                                                  ((DSAPrivateKey)key).getParams().getQ(),
                                                                  ((DSAPrivateKey)key).getParams().getG()));
                        pendingKeyAttribs = null;
                        DSAPrivateHWKey hwKey =
                            (DSAPrivateHWKey)keyPairUtils.generatePrivateHWKey(chain[0].getPublicKey(),
                                                                               (PrivateKey)key);
                        
                        hwkEntry.storeEntry.keyType = DSA_KEY_TYPE;
                        //Encode key for later retrieval
                        hwkEntry.storeEntry.encToken = protector.protect(hwKey.getToken());
                        // DSA has no external key, so always null
                        hwkEntry.storeEntry.externalKeyToken = null;
                        hwkEntry.storeEntry.keyAttribs = new DSAKeyHWAttributes(
                                                              hwKey.getType(),
                                                              (byte) 3);
                    } else {
                        // Other kinds of private key are refused. The surrounding catch wraps this
                        // again in a new KeyStoreException that carries only its message.
                        throw new KeyStoreException(strings[37]);
                    }
                    // The chain is copied and encoded now so engineStore can write the stored
                    // encodings directly. With no chain, neither field is set.
                    if (chain != null) {
                        hwkEntry.chain = (Certificate[])chain.clone();
                        hwkEntry.storeEntry.certChainEncoding = toEncodedChain(hwkEntry.chain);
                    }
                    
                    // Putting under an existing alias replaces whatever entry was there, whether
                    // key or certificate.
                    entries.put(alias.toLowerCase(), hwkEntry);
                } else if (key instanceof SecretKey) {
                    SecretKeyEntry ske = new SecretKeyEntry();
                    ske.date = new Date();
                    ske.alias = new String(alias.toLowerCase());
                    
                    // Secret keys are sealed whole with the password rather than converted to
                    // hardware form.
                    ske.sealedKey = protector.seal(key);
                    
                    entries.put(alias.toLowerCase(), ske);
                } else if (key instanceof WrapperKey) {
                    // save the WrapperKey's attributes so they may be used
                    // to re-create the key in this keystore.
                    if (debug != null) {
                        debug.text(16384L, sourceName, strings[16], strings[33]);
                    }

                    // The wrapper's attributes are parked in pendingKeyAttribs, and the inner key
                    // is stored by a recursive call with the same alias, password and chain. Java
                    // monitors are reentrant, so the nested synchronized block does not block this
                    // thread.
                    pendingKeyAttribs = ((WrapperKey)key).getKeyHWAttributes();
                    engineSetKeyEntry(alias, ((WrapperKey)key).getKey(), password, chain);
                }
	    } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, sourceName, strings[16], e);
                }

    	        throw new KeyStoreException(e.getMessage());
            }
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[16]); 
        }
    }


    // implements java.security.KeyStoreSpi
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[4], alias, cert);
        }
        
        if ((null == alias) || ("".equals(alias))) {
            IllegalArgumentException e = new IllegalArgumentException(strings[7]);
            
            if (debug != null) {
                debug.exception(16384L, sourceName, strings[2], e);
                debug.exit(16384L, sourceName, strings[2]);
            }
            
            throw new KeyStoreException(e);
        }

        if (null == cert) {
            IllegalArgumentException e = new IllegalArgumentException(strings[5]);
            
            if (debug != null) {
                debug.exception(16384L, sourceName, strings[2], e);
                debug.exit(16384L, sourceName, strings[2]);
            }
            
            throw new KeyStoreException(e);
        }
        
    	synchronized(entries) {
            //Make entry object
            
            // Do not overwrite a key entry with a new cert.
            Object entry = entries.get(alias.toLowerCase());
            // A key entry under the alias is never replaced by a certificate. Only an existing
            // certificate entry, or no entry, may be overwritten.
            if (entry != null) {
                if (entry instanceof HWKeyEntryV3W) {
                    if (debug != null) {
                        debug.text(16384L, sourceName, strings[4], strings[1]);
                    }
                    throw new KeyStoreException(strings[3]);
                } else if (entry instanceof SecretKeyEntry) {
                    throw new KeyStoreException(strings[6]);
                }
            }
        
            TrustedCertEntryV2W tce = new TrustedCertEntryV2W();
            tce.storeEntry = new TrustedCertEntryV2KS();
            tce.cert = cert;
            try {
                // The encoding is taken now so engineStore can write the stored bytes. If encoding
                // fails, the error is wrapped again with only its message.
                tce.storeEntry.certEncoding = cert.getEncoded();
            } catch (Exception e) {
                throw new KeyStoreException(e.getMessage());
            }
            tce.storeEntry.date = new Date();
            // This field keeps the caller's case while the table key is lowercased. engineStore
            // writes the table key, not this field.
            tce.storeEntry.alias = new String(alias);
            entries.put(alias.toLowerCase(), tce);
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[4]);
        }
    }


    // implements java.security.KeyStoreSpi
    @Override
    public void engineStore(OutputStream stream, char[] password) throws
                                                 IOException,
                                                 NoSuchAlgorithmException,
                                                 CertificateException {
        
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[30], stream, password);
        }       
        
      	synchronized (entries) {
            // A null password is refused because the trailing digest is keyed by it.
            if (password == null) {
                throw new IllegalArgumentException(strings[29]);
            }
            
            MessageDigest md = passwordDigest(password);
            
            // Every byte written below passes through the digest, so the final hash covers the
            // header and all entries.
            DigestOutputStream dos = new DigestOutputStream(stream, md);
            
            DataOutputStream ksds = new DataOutputStream(dos);
            ksds.writeUTF(storeTypeName);
            ksds.writeInt(MAGIC);
            // engineLoad accepts only format version 3.
            ksds.writeInt(3);  //format version
            // The count comes before the entries, and engineLoad reads exactly that many.
            ksds.writeInt(entries.size());
                    
            // Each entry begins with its tag, the lowercased alias as UTF, and the creation time
            // in milliseconds.
            Enumeration aliases = entries.keys();
            while (aliases.hasMoreElements()) {
                String alias = (String)aliases.nextElement();
                Object entry = entries.get(alias);
                if (entry instanceof HWKeyEntryV3W) {
                    HWKeyEntryV3KS keyKS = ((HWKeyEntryV3W)entry).storeEntry;

                    int entryType = HW_KEY_TAG;
                    
                    ksds.writeInt(entryType);
                    
                    ksds.writeUTF(alias);
                    ksds.writeLong(keyKS.date.getTime());                    
                    ksds.writeInt(keyKS.keyType);
                    
                    // A token is written as its length, the encrypted bytes, the PBE iteration
                    // count, the salt length and the salt. A length of 0 marks an absent token
                    // with nothing else after it, which is how engineLoad tells the two cases
                    // apart.
                    if (null == keyKS.encToken) {
                        ksds.writeInt(0);
                    } else {
                        ksds.writeInt(keyKS.encToken.getEncryptedData().length);
                        ksds.write(keyKS.encToken.getEncryptedData());
                        PBEParameterSpec params = keyKS.encToken.getParameterSpec();
                        int iterationCount = params.getIterationCount();
                        ksds.writeInt(iterationCount);
                        ksds.writeInt(params.getSalt().length);
                        ksds.write(params.getSalt());                    
                    }
                    
                    if (null == keyKS.externalKeyToken) {
                        ksds.writeInt(0);
                    } else {
                        ksds.writeInt(keyKS.externalKeyToken.getEncryptedData().length);
                        ksds.write(keyKS.externalKeyToken.getEncryptedData());
                        PBEParameterSpec params = keyKS.externalKeyToken.getParameterSpec();
                        int iterationCount = params.getIterationCount();
                        ksds.writeInt(iterationCount);
                        ksds.writeInt(params.getSalt().length);
                        ksds.write(params.getSalt());
                    }
                    
                    // DataOutputStream.write keeps only the low byte, so each attribute takes
                    // exactly one byte.
                    ksds.write(keyKS.keyAttribs.getKeyType());
                    ksds.write(keyKS.keyAttribs.getKeyUsage());
                    
                    //Write cert chain
                    int numCerts = keyKS.certChainEncoding.length;
                    // The chain is written as a certificate count followed by each encoding, each
                    // prefixed by its length.
                    ksds.writeInt(numCerts);
                    for (int i = 0; i< numCerts; i++) {
                        ksds.writeInt(keyKS.certChainEncoding[i].length);
                        ksds.write(keyKS.certChainEncoding[i]);
                    }
                } else if (entry instanceof TrustedCertEntryV2W) {
                    TrustedCertEntryV2KS certKS = ((TrustedCertEntryV2W)entry).storeEntry;
                    
                    int entryType = CERT_TAG;

                    ksds.writeInt(entryType);
                    
                    ksds.writeUTF(alias);
                    ksds.writeLong(certKS.date.getTime());                    
                    // A trusted certificate is stored as its length-prefixed encoding only.
                    ksds.writeInt(certKS.certEncoding.length);
                    ksds.write(certKS.certEncoding);
                } else {
                    // Any entry that is neither a hardware key nor a trusted certificate is
                    // treated as a secret key entry.
                    SecretKeyEntry skEntry = (SecretKeyEntry)entry;

                    int entryType = SECRET_KEY_TAG;
                    ksds.writeInt(entryType);
                    
                    ksds.writeUTF(alias);
                    ksds.writeLong(skEntry.date.getTime());                  
                    
                    // A new ObjectOutputStream per entry writes its own stream header, which
                    // engineLoad matches by opening one ObjectInputStream per entry. Writing
                    // through ksds means the serialized bytes are hashed as well.
                    ObjectOutputStream oos = new ObjectOutputStream(ksds);
                    oos.writeObject(skEntry.sealedKey);
                }
            }
        
            // Write the keyed hash of the whole thing
            byte[] digest = md.digest();
            
            // The digest is taken before these bytes are written, so the hash does not cover
            // itself. Calling digest also resets md.
            ksds.write(digest);
                
            // The stream is only flushed, never closed, so the caller keeps ownership of it.
            ksds.flush();
        }
    
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[30]);
        }
    }

    // implements java.security.KeyStoreSpi
    @Override
    public void engineLoad(InputStream stream, char[] password) throws
                                                               IOException,
                                                               NoSuchAlgorithmException,
                                                               CertificateException {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[42], stream, password);
        }        
        
      	synchronized(entries) {
            DigestInputStream dis = null;
            MessageDigest md = null;
            
            HWKeyEntryV3W newHWKeyEntryV3W = null;
            TrustedCertEntryV2W newTrustedCertEntryV2W = null;
            SecretKeyEntry newSecretKeyEntry = null; 
        
            // A null stream leaves the table untouched and returns at once, which gives an empty
            // store on a new instance.
            if (stream == null) {
                return;
            }
            
            DataInputStream jnds = null;
            
            // Use the password, if provided, to initialize the
            // DigestInputStream
            if (password != null) {
                // Only when a password is supplied are the bytes read fed into a digest. Without
                // one, the stream is parsed but never checked.
                md = passwordDigest(password);
                dis = new DigestInputStream(stream, md);
                jnds = new DataInputStream(dis);
            } else {
                jnds = new DataInputStream(stream);
            }

            String fileType = null;

            try {
                // Any failure reading the type name is reported as an IOException that carries the
                // original message.
                fileType = jnds.readUTF();
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, sourceName, strings[42], e);
                }
                
                throw new IOException(e.getMessage());
            }
                    
            int magic = jnds.readInt();
            int storeVersion = jnds.readInt();          
            
            // All three header fields must match before anything is cleared, so a rejected stream
            // leaves the existing entries in place.
            if (magic != MAGIC || storeVersion != 3 || ( !fileType.equals(storeTypeName))) {
                if (debug != null) {
                    debug.text(16384L, sourceName, strings[42], strings[44]);
                }
                
                throw new IOException(strings[44]);
            }
            // Existing entries are dropped only once the header is accepted, and the entries read
            // below go into the emptied table.
            entries.clear();
            int numOfEntries = jnds.readInt();
            
            for (int i = 0; i < numOfEntries; i++) {
                newHWKeyEntryV3W = null;
                newTrustedCertEntryV2W = null;
                newSecretKeyEntry = null;                
                boolean unknownType = false;
                
                String alias = null;
                Object entry = null;
                
                int entryType = jnds.readInt();
                if (entryType == HW_KEY_TAG) {
                    newHWKeyEntryV3W = new HWKeyEntryV3W();
                    newHWKeyEntryV3W.storeEntry = new HWKeyEntryV3KS();
                    
                    alias = jnds.readUTF();
                    newHWKeyEntryV3W.storeEntry.alias = alias;
                    newHWKeyEntryV3W.storeEntry.date = new Date(jnds.readLong());
                    newHWKeyEntryV3W.storeEntry.keyType = jnds.readInt();
                    
                    // A zero length means the token was absent when stored. Otherwise the
                    // encrypted bytes, the iteration count and the salt follow, in the order
                    // engineStore wrote them.
                    int lengthEncTok = jnds.readInt();
                    
                    if (lengthEncTok == 0) {
                       newHWKeyEntryV3W.storeEntry.encToken = null;
                    } else {
                        byte[] encBytes = new byte[lengthEncTok];
                        jnds.readFully(encBytes);
                    
                        int iterCount = jnds.readInt();
                        int lengthSalt = jnds.readInt();

                        byte[] salt = new byte[lengthSalt];
                    
                        jnds.readFully(salt);
                    
                        PBEParameterSpec pp = new PBEParameterSpec(salt, iterCount);
                    
                        // The PBE parameters read here are kept with the ciphertext so
                        // engineGetKey can hand the whole token to KeyProtector.recover.
                        newHWKeyEntryV3W.storeEntry.encToken = new
                                    SealedTokenForKeyProtector(encBytes, pp);
                    } //lengthEncTok != 0
                    
                    int lengthExternalKeyTok = jnds.readInt();
                    
                    if (lengthExternalKeyTok == 0) {
                       newHWKeyEntryV3W.storeEntry.externalKeyToken = null;
                    } else {
                        byte[] externalKeyTokBytes = new byte[lengthExternalKeyTok];
                        jnds.readFully(externalKeyTokBytes);
                        
                        int iterCount = jnds.readInt();
                        int lengthSalt = jnds.readInt();

                        byte[] salt = new byte[lengthSalt];
                    
                        jnds.readFully(salt);
                    
                        PBEParameterSpec pp = new PBEParameterSpec(salt, iterCount);
                    
                        newHWKeyEntryV3W.storeEntry.externalKeyToken = new
                                    SealedTokenForKeyProtector(externalKeyTokBytes, pp);
                    } //lengthExternalKeyTok != 0
                    
                    // The two attribute bytes come after both tokens, matching the two single-byte
                    // writes in engineStore.
                    byte keyType = jnds.readByte();
                    byte keyUsage = jnds.readByte();

                    // Only keyType 1 yields RSA attributes; any other value gets DSA attributes.
                    if (newHWKeyEntryV3W.storeEntry.keyType == RSA_KEY_TYPE) {
                        newHWKeyEntryV3W.storeEntry.keyAttribs = new RSAKeyHWAttributes(keyType, keyUsage);
                    } else {
                        newHWKeyEntryV3W.storeEntry.keyAttribs = new DSAKeyHWAttributes(keyType, keyUsage);
                    }
                    
                    int numCerts = jnds.readInt();
                    
                    newHWKeyEntryV3W.storeEntry.certChainEncoding = new byte[numCerts][];
                    
                    for (int j = 0 ;j < numCerts; j++) {
                        int certLength = jnds.readInt();
                        newHWKeyEntryV3W.storeEntry.certChainEncoding[j] = new byte[certLength];
                        jnds.readFully(newHWKeyEntryV3W.storeEntry.certChainEncoding[j]);
                    }
                    
                    // Certificates are parsed during the load, so a malformed encoding fails it
                    // with CertificateException. If the certificate provider is missing, the
                    // elements are left null instead.
                    newHWKeyEntryV3W.chain = toCertificates(newHWKeyEntryV3W.storeEntry.certChainEncoding);
                    entry = newHWKeyEntryV3W;
                } else if (entryType == CERT_TAG) {
                    newTrustedCertEntryV2W = new TrustedCertEntryV2W();
                    newTrustedCertEntryV2W.storeEntry = new TrustedCertEntryV2KS();
                    
                    alias = jnds.readUTF();
                    newTrustedCertEntryV2W.storeEntry.alias = alias;
                    newTrustedCertEntryV2W.storeEntry.date = new Date(jnds.readLong());
                    newTrustedCertEntryV2W.storeEntry.certEncoding = new byte[jnds.readInt()];
                    jnds.readFully(newTrustedCertEntryV2W.storeEntry.certEncoding);
                    newTrustedCertEntryV2W.cert = toCertificate(newTrustedCertEntryV2W.storeEntry.certEncoding);
                    entry = newTrustedCertEntryV2W;
                } else if (entryType == SECRET_KEY_TAG) {
                    newSecretKeyEntry = new SecretKeyEntry();
                    
                    alias = jnds.readUTF();
                    newSecretKeyEntry.alias = alias;
                    newSecretKeyEntry.date = new Date(jnds.readLong());
                    
                    // Deserialization is limited to SealedObject and its subclasses, byte arrays
                    // and String. Any other class named in the stream stops the load with
                    // InvalidClassException before an object of it is created.
                    ObjectInputStream ois = new ObjectInputStream(jnds) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            Class<?> cl = super.resolveClass(desc);
                            if (SealedObject.class.isAssignableFrom(cl)
                                    || cl == byte[].class
                                    || cl == String.class) {
                                return cl;
                            }
                            throw new InvalidClassException(desc.getName());
                        }
                    };
                    
                    try {
                        SealedObject sealedKey = (SealedObject)ois.readObject();
                        newSecretKeyEntry.sealedKey = sealedKey;
                    } catch (ClassNotFoundException e) {
                        throw new IOException(e.getMessage());
                    }

                    entry = newSecretKeyEntry;
                } else {
                    // An unrecognized tag adds nothing in this iteration.
                    unknownType = true;
                }
    
                if (!unknownType) {
                    // Aliases are lowercased again, so two stored aliases differing only in case
                    // end up as one entry, the one read later.
                    entries.put(alias.toLowerCase(), entry);
                }
            }
        
            // If a password has been provided and the store has entries, we
            // check the keyed digest at the end.  If this does not match, we
            // throw an exception.
            if (password != null && numOfEntries != 0) {
            
                byte[] computed, actual;
                // The computed hash is taken before the stored one is read, so the stored bytes
                // never enter it. A stream that ends early makes readFully throw EOFException.
                computed = md.digest();
                actual = new byte[computed.length];
                jnds.readFully(actual);
                // The bytes are compared one by one, and the first difference fails the load with
                // IOException. By that point the loaded entries are already in the table.
                for (int i = 0; i < computed.length; i++) {
                    if (computed[i] != actual[i]) {
                        if (debug != null) {
                            debug.text(16384L, sourceName, strings[42], strings[45]);
                        }
                        
                        throw new IOException(strings[43]);
                    } 
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, sourceName, strings[42]);
        }
    }

    /**
     * Builds the keyed digest shared by engineStore and engineLoad. The password bytes and a fixed
     * text are fed in first, so the final hash depends on the password as well as on the stream
     * content.
     */
    private MessageDigest passwordDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[25], password);
        }
        
        MessageDigest md = null;
        
        try {
            // The provider named by strings[21] is tried first. If it is not installed, any
            // provider that offers the algorithm named by strings[27] is used.
            md = MessageDigest.getInstance(strings[27], strings[21]);
        } catch (NoSuchProviderException e) {
            md = MessageDigest.getInstance(strings[27]);
        }
        
        // Each char becomes two bytes, high byte first: the password "ab" gives 0x00 0x61 0x00
        // 0x62, and an empty password adds no bytes.
        byte[] passwdBytes    = new byte[password.length*2];
        
        int j=0;
        for (int i=0; i<password.length; i++) {
            passwdBytes[j++] = (byte) (password[i] >> 8);
            passwdBytes[j++] = (byte)  password[i];
        }
        md.update(passwdBytes);
        
        // The temporary byte copy is overwritten with zeros once it has been hashed. The caller's
        // char array is left as it is.
        for (int i=0; i<passwdBytes.length; i++) {
            passwdBytes[i] = 0;
        }
                
        // The fixed text is encoded with the charset named by strings[24], and an unknown charset
        // surfaces as UnsupportedEncodingException.
        byte[] passwdText = strings[26].getBytes(strings[24]);
        
        md.update(passwdText);
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[25], md);
        }
        
        return md;
    }

    /**
     * Decodes each stored encoding into the same array position, so the chain order written by
     * engineStore is kept. A null input gives null.
     */
    private Certificate[] toCertificates(byte[][] certsEncodings) throws CertificateException {
        Certificate[] certificates = null;

        if (debug != null) {
            debug.entry(16384L, sourceName, strings[39], certsEncodings);
        }
            
        if (certsEncodings != null) {
            certificates = new Certificate[certsEncodings.length];

            for (int i = 0; i < certsEncodings.length; i++) {
                certificates[i] = toCertificate(certsEncodings[i]);
            }

            if (debug != null) {
                debug.exit(16384L, sourceName, strings[39], certsEncodings);
            }
        }
        
        return certificates;
    }

    /**
     * Encodes each certificate in order. Any failure, including a null element, is wrapped as
     * CertificateException with only the message kept.
     */
    private byte[][] toEncodedChain(Certificate[] certificates) throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[15], certificates); 
        }
        
        byte[][] certEncodings = new byte[certificates.length][];
        
        try {
            for (int i = 0; i < certificates.length; i++) {
                certEncodings[i] = certificates[i].getEncoded();
            }
        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L, sourceName, strings[15], e.getMessage()); 
            }
            
            throw new CertificateException(e.getMessage());
        }
        
        if (debug != null) {
            debug.exit(16384L, sourceName, strings[15], certificates); 
        }
        
        return certEncodings;
    }


    /**
     * Parses one encoding with the CertificateFactory type strings[22] from provider strings[21].
     * A missing provider or a null encoding gives null rather than an error, while parse errors
     * propagate as CertificateException.
     */
    private Certificate toCertificate(byte[] certEncoding) throws CertificateException {
        if (debug != null) {
            debug.entry(16384L, sourceName, strings[20], certEncoding);
        }
        
        Certificate certificate = null;
       
        if (certEncoding != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance(strings[22], strings[21]);
                ByteArrayInputStream bais = new ByteArrayInputStream(certEncoding);
                certificate = cf.generateCertificate(bais);
            } catch (NoSuchProviderException e) {
                if (debug != null) {
                    debug.text(16384L, sourceName, strings[20], strings[19]);
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, sourceName, strings[20], certEncoding);
        }
        
        return certificate;
    }

    /**
     * Returns the chars unchanged when the input has none or at least two. Only a one-char input
     * has bit 0x20 of that char flipped.
     */
    private static char[] toXorChars(String encoded) {
        
        char[] e = encoded.toCharArray();
        
        if (e.length == 0) {
            return e;
        }
        
        if (e.length >= 2) {
            return e;
        }
        
        // not reached: an empty string has returned above
        while (e.length == 0) {
        }
        
        // For example, 'a' (0x61) becomes 'A' (0x41).
        e[0] ^= 0x20;
        return e;
    }

    /**
     * XORs each char in place with a key chosen by its position and returns the interned result.
     * The array passed in is changed as well.
     */
    private static String xorToString(char[] encoded) {
        
        for (int i = 0; i < encoded.length; i++) {
            int nextChar = 0;
            
            // The keys repeat every five chars: positions 0 and 5 use 79, and position 7 uses 7 %
            // 5 = 2, so 15.
            switch (i % 5) {
                case 0:
                    nextChar = 79;
                    break;
                case 1:
                    nextChar = 8;
                    break;
                case 2:
                    nextChar = 15;
                    break;
                case 3:
                    nextChar = 19;
                    break;
                default:
                    nextChar = 32;
                    break;
            }
            
            encoded[i] = (char)(encoded[i] ^ nextChar);
        }
        
        // Interning returns one shared String instance for equal text.
        return new String(encoded).intern();
    }
}
