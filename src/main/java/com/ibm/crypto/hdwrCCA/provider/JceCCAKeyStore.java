/*
 * Implements a key store whose entries live in one in-memory table keyed by lower-cased alias.
 * There are three entry kinds: hardware private-key entries (password-protected key tokens plus a
 * certificate chain), trusted-certificate entries, and secret-key entries held as sealed objects.
 * engineSetKeyEntry turns plain RSA or DSA private keys into hardware keys through KeyPairUtils,
 * taking attributes a WrapperKey left in pendingAttribs. engineStore writes a header, a count and
 * tagged entries through a digest seeded from the password, then appends that digest. engineLoad
 * reads the same layout back, replaces the table and compares the digest.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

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
 * Provider-side engine behind java.security.KeyStore. Methods that change the table, and store and
 * load, lock on entries. Single lookups rely on Hashtable's per-call locking.
 */
final public class JceCCAKeyStore extends KeyStoreSpi {

  /**
   * Table of message, trace-name, algorithm and provider literals, filled in the static
   * initializer and used only by index.
   */
  private static final String[] strings;

  /**
   * Type string written at the head of every stored stream; engineLoad accepts it or
   * legacyStoreType.
   */
  private static final String storeType;

  /**
   * Older type string that engineLoad still accepts in the header; engineStore never writes it.
   */
  private static final String legacyStoreType;

  /**
   * Written right after the type string and required to match exactly on load; the format version
   * 3 is written and checked separately.
   */
  private static final int MAGIC_VERSION = 306008024;

  // values of the tag prefixing each entry in a stream
  private static final int tagHwKeyEntry = 1;

  /**
   * Tag written before a trusted-certificate entry in the stream.
   */
  private static final int tagTrustedCertEntry = 2;

  /**
   * Tag written before a secret-key entry, whose body is a serialized SealedObject.
   */
  private static final int tagSecretKeyEntry = 3;

  /**
   * Stored in HWKeyEntryV3KS.keyType; on load any value other than keyTypeRsa gets DSA attributes.
   */
  private static final int keyTypeDsa = 0;

  /**
   * keyType value that makes engineGetKey build an RSAPrivateHWKey and engineLoad build
   * RSAKeyHWAttributes.
   */
  private static final int keyTypeRsa = 1;

  /**
   * Maps lower-cased alias to an HWKeyEntryV3W, TrustedCertEntryV2W or SecretKeyEntry; being a
   * Hashtable, it rejects null keys and values.
   */
  private Hashtable entries = new Hashtable();

  /**
   * Trace sink; every trace call in this class first checks it for null.
   */
  private static Debug debug;

  private static String debugClassName;

  /**
   * Attributes handed from the WrapperKey branch of engineSetKeyEntry to its recursive call; the
   * plain RSA and DSA branches use them, or defaults when null, and then reset the field to null.
   */
  private KeyHWAttributes pendingAttribs = null;


  static {
    // The obfuscated literals are decoded once when the class is
    // initialized.
    legacyStoreType = charsToString(xorChars(""));
    // Each literal is passed through xorChars and then charsToString; the same pair of steps
    // builds every value in this initializer.
    storeType = charsToString(xorChars(""));
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "" };
    // The output array has the same length and order as the input, so strings[n] comes from
    // encoded[n].
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      decoded[n] = charsToString(xorChars(encoded[n]));
    }
    strings = decoded;
    // The trace channel name comes from the same transform, and Debug.getInstance may give back
    // null, which disables tracing.
    debug = Debug.getInstance(charsToString(xorChars("")));
    debugClassName = charsToString(xorChars(""));
  }


  // Methods specified by the superclass
  // KeyStoreSpi.
  //
  // Four basic content retrieval methods:
  //
  // 1. Get a secret or private key (decrypted).
  // 2. Return certificate chains
  // 3. Return certificates
  // 4. Return creation dates

  public Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException {
    // Trace entry uses strings[9] as the method name for every trace call in this method.
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[9], alias);
    }

    // This check runs before the try block, so the IllegalArgumentException reaches the caller as
    // is rather than becoming an UnrecoverableKeyException.
    if (null == alias || "".equals(alias)) {
      IllegalArgumentException e =
        new IllegalArgumentException(strings[7]);
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[9], e);
        debug.exit(16384L, debugClassName, strings[9]);
      }
      throw e;
    }

    // Now we can really do it.
    Key key = null;

    try {
      // Find the appropriate keystore entry.
      // Hashtable works on hashcode and equals,
      // so the alias must be converted to lower case to ensure case
      // insensitivity.
      Object entry = entries.get(alias.toLowerCase());
      // An unknown alias gives null and, returning early, skips the trace exit.
      if (null == entry) {
        // null == entry, alias does not exist
        return null;
      }
      // A certificate-only entry holds no key, so null is returned.
      if (entry instanceof TrustedCertEntryV2W) {
        // No key just a certificate
        return null;
      }
      // Any key entry needs to be decrypted.
      // Create a key protector for the password.
      KeyProtector protector = new KeyProtector(password);
      // unseal the key
      if (entry instanceof HWKeyEntryV3W) {
        // Both tokens were stored through KeyProtector.protect and are recovered with a protector
        // built from the caller's password; the external token is optional and may be absent.
        HWKeyEntryV3W hwEntry = (HWKeyEntryV3W) entry;
        byte[] encToken =
          protector.recover(hwEntry.storeEntry.encToken);
        byte[] externalToken = null;
        if (hwEntry.storeEntry.externalKeyToken != null) {
          externalToken =
            protector.recover(hwEntry.storeEntry.externalKeyToken);
        }
        // keyType picks the key class; a value that is neither keyTypeRsa nor keyTypeDsa leaves
        // key null, and null is returned.
        if (hwEntry.storeEntry.keyType == keyTypeRsa) {
          key =
            new RSAPrivateHWKey(encToken, externalToken,
              (RSAKeyHWAttributes) hwEntry.storeEntry.keyAttribs);
        } else if (hwEntry.storeEntry.keyType == keyTypeDsa) {
          // DSA entries store no domain parameters, so P, Q and G are read from the public key of
          // chain[0]. A missing chain or a non-DSA certificate throws here, and the outer catch
          // turns that into an UnrecoverableKeyException.
          DSAParams dsaParams =
            ((java.security.interfaces.DSAPublicKey) hwEntry.chain[0]
              .getPublicKey()).getParams();
          key =
            new DSAPrivateHWKey(encToken, dsaParams.getP(),
              dsaParams.getQ(), dsaParams.getG(),
              (DSAKeyHWAttributes) hwEntry.storeEntry.keyAttribs);
        }
      } else if (entry instanceof SecretKeyEntry) {
        // Secret keys are kept as sealed objects.
        try {
          // The KeyStoreException built below is caught by the outer catch as well, so the caller
          // still sees an UnrecoverableKeyException carrying this message.
          key =
            protector.unseal(((SecretKeyEntry) entry).sealedKey);
        } catch (Exception e) {
          if (debug != null) {
            debug.exception(16384L, debugClassName, strings[9],
              e);
          }
          throw new KeyStoreException(e.getMessage() + strings[10]
            + alias + strings[6] + strings[8]);
        }
      }
      if (debug != null) {
        debug.exit(16384L, debugClassName, strings[9], key);
      }
      return key;
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[9], e);
      }
      // Change any Exception not an UnrecoverableKeyException
      // to one.
      throw new UnrecoverableKeyException(e.getMessage());
    }
  }


  /**
   * Only hardware key entries carry a chain; certificate and secret-key entries give null.
   */
  public Certificate[] engineGetCertificateChain(String alias) {
    java.security.cert.Certificate[] result = null;

    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[11], alias);
    }

    // An empty or null alias is thrown directly as IllegalArgumentException, not wrapped.
    if (null == alias || "".equals(alias)) {
      IllegalArgumentException e =
        new IllegalArgumentException(strings[12]);
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[11], e);
        debug.exit(16384L, debugClassName, strings[11]);
      }
      throw e;
    }

    // Make an attempt to find the proper
    // certificate chain
    // Find the appropriate keystore entry.
    // Hashtable works on hashcode and equals,
    // so the alias must be converted to lower case to ensure case
    // insensitivity.
    Object entry = entries.get(alias.toLowerCase());

    if (null != entry && entry instanceof HWKeyEntryV3W
      && null != ((HWKeyEntryV3W) entry).chain) {
      // The array is cloned so a caller cannot replace certificates inside the stored chain; the
      // certificates themselves are shared.
      result = ((HWKeyEntryV3W) entry).chain.clone();
    }
    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[11], result);
    }
    return result;
  }


  /**
   * Gives the certificate itself for trusted entries and the first chain element for key entries.
   */
  public java.security.cert.Certificate engineGetCertificate(String alias) {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[50], alias);
    }

    if (null == alias || "".equals(alias)) {
      IllegalArgumentException e =
        new IllegalArgumentException(strings[49]);
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[50], e);
        debug.exit(16384L, debugClassName, strings[50]);
      }
      throw e;
    }

    java.security.cert.Certificate result = null;
    // Find the appropriate keystore entry.
    // Hashtable works on hashcode and equals,
    // so the alias must be converted to lower case to ensure case
    // insensitivity.
    Object entry = entries.get(alias.toLowerCase());
    if (null != entry) {
      // A secret-key entry, or a key entry without a chain, leaves result null.
      if (entry instanceof TrustedCertEntryV2W) {
        result = ((TrustedCertEntryV2W) entry).cert;
      } else if (entry instanceof HWKeyEntryV3W) {
        if (null != ((HWKeyEntryV3W) entry).chain) {
          // chain[0] is the certificate whose public key was used when the key was imported.
          result = ((HWKeyEntryV3W) entry).chain[0];
        }
      }
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[50], result);
    }
    return result;
  }


  /**
   * Unlike the other getters, this method does not validate the alias before lower-casing it.
   */
  public java.util.Date engineGetCreationDate(String alias) {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[36], alias);
    }

    Date result = null;
    Object entry = entries.get(alias.toLowerCase());
    if (null != entry) {
      if (entry instanceof TrustedCertEntryV2W) {
        // Each branch returns a new Date, so callers cannot change the stored creation time.
        result =
          new Date(((TrustedCertEntryV2W) entry).storeEntry.date
            .getTime());
      } else if (entry instanceof HWKeyEntryV3W) {
        result =
          new Date(((HWKeyEntryV3W) entry).storeEntry.date.getTime());
      } else if (entry instanceof SecretKeyEntry) {
        result = new Date(((SecretKeyEntry) entry).date.getTime());
      }
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[36], result);
    }
    return result;
  };


  // Basic modification methods:
  //
  // 1. set a key with a certificate chain.
  // 2. set a certificate
  // 3. delete an entity
  //
  // The 'setKeyEntry' interface accepts a password
  // and certificate chain.
  //

  public void engineSetKeyEntry(String alias, Key key, char[] password,
    Certificate[] certChain) throws KeyStoreException {
    if (debug != null) {
      // The password is left out of the traced arguments.
      Object[] args = { alias, key, certChain };
      debug.entry(16384L, debugClassName, strings[31], args);
    }

    // 'aliases' are case-insensitive. Some implementations
    // downcase it. Implicitly, by the storage method,
    // we will downcase.
    if (null == alias || "".equals(alias)) {
      // Here the IllegalArgumentException is wrapped in a KeyStoreException, unlike the getters,
      // which throw it directly.
      IllegalArgumentException e =
        new IllegalArgumentException(strings[26]);
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[31], e);
        debug.exit(16384L, debugClassName, strings[31]);
      }
      throw new KeyStoreException(e);
    }

    // A null key is rejected:
    if (null == key) {
      IllegalArgumentException e =
        new IllegalArgumentException(strings[29]);
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[31], e);
        debug.exit(16384L, debugClassName, strings[31]);
      }
      throw new KeyStoreException(e);
    }

    // Holding the lock keeps the key import and the put atomic with respect to engineStore and
    // engineLoad.
    synchronized (entries) {
      try {
        // Now we can really do it.
        KeyProtector protector = new KeyProtector(password);
        if (key instanceof PrivateKey) {
          // The key token needs to be encrypted.

          // try as an HW key.
          HWKeyEntryV3W entry = new HWKeyEntryV3W();
          // Creation time is set to now, and the stored alias is the lower-cased copy.
          entry.storeEntry = new HWKeyEntryV3KS();
          entry.storeEntry.date = new Date();
          entry.storeEntry.alias = new String(alias.toLowerCase());
          // A key that already holds a hardware token only needs its token encrypted under the
          // password.
          if (key instanceof RSAPrivateHWKey) {
            entry.storeEntry.keyType = keyTypeRsa;
            entry.storeEntry.encToken =
              protector.protect(((RSAPrivateHWKey) key)
                .getToken());
            // The external token may be null; storing null makes engineStore write a zero length
            // for it.
            byte[] externalKeyToken =
              ((RSAPrivateHWKey) key).getExternalKeyToken();
            if (externalKeyToken != null) {
              if (debug != null) {
                debug
                  .text(
                    16384L,
                    debugClassName,
                    strings[31],
                    strings[24]);
              }
              entry.storeEntry.externalKeyToken =
                protector.protect(externalKeyToken);
            } else {
              if (debug != null) {
                debug.text(16384L, debugClassName,
                  strings[31], strings[27]);
              }
              entry.storeEntry.externalKeyToken = null;
            }
            entry.storeEntry.keyAttribs =
              new RSAKeyHWAttributes(
                ((RSAPrivateHWKey) key).getType(),
                ((RSAPrivateHWKey) key).getUsage());
          } else if (key instanceof DSAPrivateHWKey) {
            // DSA hardware entries never carry an external token, and usage is fixed at (byte) 3.
            entry.storeEntry.keyType = keyTypeDsa;
            entry.storeEntry.encToken =
              protector.protect(((DSAPrivateHWKey) key).getToken());
            entry.storeEntry.externalKeyToken = null;
            entry.storeEntry.keyAttribs =
              new DSAKeyHWAttributes(
                ((DSAPrivateHWKey) key).getType(),
                (byte) 3);
          } else if (key instanceof RSAPrivateKey
            || key instanceof RSAPrivateCrtKey) {
            // A plain RSA key is imported into a hardware key. Attributes left by a WrapperKey are
            // used when present, and the defaults (2, 4) otherwise.
            KeyPairUtils tmpUtils = new KeyPairUtils();
            if (pendingAttribs == null) {
              pendingAttribs =
                new RSAKeyHWAttributes(
                  (byte) 2,
                  (byte) 4);
            }
            // The key size comes from the modulus bit length; for example, a 2048-bit modulus
            // gives 2048.
            tmpUtils.initRSA(((RSAPrivateKey) key)
              .getModulus().bitLength(), null,
              (RSAKeyHWAttributes) pendingAttribs, null);
            // Cleared right after initRSA so the next call does not reuse this wrapper's
            // attributes.
            pendingAttribs = null;
            // The import needs certChain[0]'s public key, so a plain key with a null or empty
            // chain fails here, and the catch below turns that into a KeyStoreException.
            RSAPrivateHWKey rsakey =
              (RSAPrivateHWKey) tmpUtils.generatePrivateHWKey(
                certChain[0].getPublicKey(),
                (PrivateKey) key);
            entry.storeEntry.keyType = keyTypeRsa;
            entry.storeEntry.encToken =
              protector.protect(rsakey.getToken());
            byte[] externalKeyToken =
              rsakey.getExternalKeyToken();
            if (externalKeyToken != null) {
              if (debug != null) {
                debug
                  .text(
                    16384L,
                    debugClassName,
                    strings[31],
                    strings[24]);
              }
              entry.storeEntry.externalKeyToken =
                protector.protect(externalKeyToken);
            } else {
              if (debug != null) {
                debug.text(16384L, debugClassName,
                  strings[31], strings[27]);
              }
              entry.storeEntry.externalKeyToken = null;
            }
            entry.storeEntry.keyAttribs =
              new RSAKeyHWAttributes(rsakey.getType(), rsakey
                .getUsage());
          } else if (key instanceof DSAPrivateKey) {
            // Same import path for a plain DSA key, with default attributes (0, 3). The key is
            // sized by the bit length of P and given the key's own P, Q and G.
            KeyPairUtils tmpUtils = new KeyPairUtils();
            if (pendingAttribs == null) {
              pendingAttribs =
                new DSAKeyHWAttributes(
                  (byte) 0,
                  (byte) 3);
            }
            tmpUtils.initDSA(
              ((DSAPrivateKey) key).getParams().getP()
                .bitLength(), null,
              (DSAKeyHWAttributes) pendingAttribs, null,
              new DSAParameterSpec(((DSAPrivateKey) key)
                .getParams().getP(),
                ((DSAPrivateKey) key).getParams().getQ(),
                ((DSAPrivateKey) key).getParams().getG()));
            pendingAttribs = null;
            DSAPrivateHWKey dsakey =
              (DSAPrivateHWKey) tmpUtils.generatePrivateHWKey(
                certChain[0].getPublicKey(),
                (PrivateKey) key);
            entry.storeEntry.keyType = keyTypeDsa;
            entry.storeEntry.encToken =
              protector.protect(dsakey.getToken());
            entry.storeEntry.externalKeyToken = null;
            entry.storeEntry.keyAttribs =
              new DSAKeyHWAttributes(dsakey.getType(),
                (byte) 3);
          } else {
            // Any other PrivateKey type is refused; the catch below rewraps this with its message.
            throw new KeyStoreException(strings[30]);
          }

          // Now add the certificate chain if we have one.
          if (null != certChain) {
            // The chain is cloned so later changes to the caller's array do not reach the store.
            // Its encodings are computed now because engineStore writes only the encoded form.
            entry.chain = (Certificate[]) certChain.clone();
            entry.storeEntry.certChainEncoding =
              encodeCertificates(entry.chain);
          }
          // Any existing entry under this alias is replaced, whatever its kind.
          entries.put(alias.toLowerCase(), entry);
        } else if (key instanceof SecretKey) {
          // Secret keys are stored as sealed objects:
          SecretKeyEntry entry = new SecretKeyEntry();
          entry.date = new Date();
          entry.alias = new String(alias.toLowerCase());
          // The key is sealed before the AESKey check, but nothing is put when that check fails.
          entry.sealedKey = protector.seal(key);
          if (key instanceof AESKey) {
            // An AESKey that reports it cannot be stored is refused with a KeyStoreException.
            if (((AESKey) key).getCanBeStored() == false) {
              throw new KeyStoreException(strings[25]);
            }
          }

          entries.put(alias.toLowerCase(), entry);
        } else if (key instanceof WrapperKey) {
          // Remember the wrapper's attributes and store the wrapped key
          if (debug != null) {
            debug.text(16384L, debugClassName, strings[31],
              strings[28]);
          }
          // The wrapper's attributes are parked in pendingAttribs, and the inner key is stored by
          // a recursive call. The lock on entries is reentrant, so the nested synchronized block
          // does not block itself. A key that is none of these three kinds leaves the table
          // unchanged and raises no exception.
          pendingAttribs = ((WrapperKey) key).getKeyHWAttributes();
          engineSetKeyEntry(alias, ((WrapperKey) key).getKey(),
            password, certChain);
        }
      } catch (Exception e) {
        if (debug != null) {
          debug.exception(16384L, debugClassName, strings[31], e);
        }
        // Every exception, including KeyStoreExceptions thrown above, is rewrapped with its
        // message only, so the original cause is not attached.
        throw new KeyStoreException(e.getMessage());
      }
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[31]);
    }
  }


  /**
   * Pre-encoded keys cannot be added; this variant always throws KeyStoreException.
   */
  public void engineSetKeyEntry(String alias, byte[] encodedKey,
    Certificate[] certChain) throws KeyStoreException {
    if (debug != null) {
      debug.text(16384L, debugClassName, strings[31], strings[34]);
    }

    throw new KeyStoreException(strings[35]);
  }


  /**
   * Adds or replaces a trusted certificate, but never over a key entry.
   */
  public void engineSetCertificateEntry(String alias,
    java.security.cert.Certificate cert) throws KeyStoreException {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[18], alias,
        cert);
    }

    // 'aliases' are case-insensitive. Some implementations downcase it.
    // Implicitly, by the storage method,
    // we will downcase.
    if (null == alias || "".equals(alias)) {
      // As in engineSetKeyEntry, an invalid alias is reported as a KeyStoreException wrapping the
      // IllegalArgumentException.
      IllegalArgumentException e =
        new IllegalArgumentException(strings[14]);
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[16], e);
        debug.exit(16384L, debugClassName, strings[16]);
      }
      throw new KeyStoreException(e);
    }

    // A null certificate is rejected:
    if (null == cert) {
      IllegalArgumentException e =
        new IllegalArgumentException(strings[19]);
      if (debug != null) {
        debug.exception(16384L, debugClassName, strings[16], e);
        debug.exit(16384L, debugClassName, strings[16]);
      }
      throw new KeyStoreException(e);
    }

    // The lock keeps the check for an existing key entry and the following put atomic.
    synchronized (entries) {
      // Make sure we are not trying to convert a privateKey or
      // SecretKey entry to a Certificate entry:
      Object entry = entries.get(alias.toLowerCase());
      if (null != entry) {
        // Key entries of either kind block the call; an existing trusted-certificate entry is
        // simply replaced.
        if (entry instanceof HWKeyEntryV3W) {
          // error privateKeyentryalreadyexists
          if (debug != null) {
            debug.text(16384L, debugClassName, strings[18],
              strings[15]);
          }
          throw new KeyStoreException(strings[17]);
        } else if (entry instanceof SecretKeyEntry) {
          // error secret key entry already exists
          throw new KeyStoreException(strings[13]);
        }
      }
      // The certificate is kept both as an object for lookups and in encoded form for engineStore.
      TrustedCertEntryV2W trustedCertEntry =
        new TrustedCertEntryV2W();
      trustedCertEntry.storeEntry = new TrustedCertEntryV2KS();
      trustedCertEntry.cert = cert;
      // A failure to encode the certificate leaves the table unchanged.
      try {
        trustedCertEntry.storeEntry.certEncoding = cert.getEncoded();
      } catch (Exception e) {
        throw new KeyStoreException(e.getMessage());
      }
      trustedCertEntry.storeEntry.date = new Date();
      // storeEntry.alias keeps the caller's case, while the table key is lower-cased; engineStore
      // writes the table key, so the original case is not saved.
      trustedCertEntry.storeEntry.alias = new String(alias);
      entries.put(alias.toLowerCase(), trustedCertEntry);
    }
    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[18]);
    }
  }


  /**
   * Deleting an alias that is not present changes nothing and throws nothing.
   */
  public void engineDeleteEntry(String alias) throws KeyStoreException {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[48], alias);
    }

    // Hashtable works on hashcode and equals,
    // so the alias must be converted to lower case to ensure case
    // insensitivity.
    synchronized (entries) {
      entries.remove(alias.toLowerCase());
    }
    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[48]);
    }
  }


  //
  // Non-destructive queries for metadata.
  // Five basic enquiry methods
  //
  // 1. getNames (returns Enumeration)
  // 2. containsKey
  // 3. getSize
  // 4. isKeyEntry
  // 5. isCertificateEntry
  //
  public java.util.Enumeration engineAliases() {
    // The trace calls keys() separately from the return value.
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[33]);
      debug.exit(16384L, debugClassName, strings[33], entries
        .keys());
    }

    // Returned aliases are the lower-cased table keys, not the case the caller used.
    return entries.keys();
  }


  /**
   * The lookup ignores case because every stored key is lower-cased.
   */
  public boolean engineContainsAlias(String alias) {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[20], alias);
      debug.exit(16384L, debugClassName, strings[20], new Boolean(
        entries.containsKey(alias.toLowerCase())));
    }

    // Hashtable works on hashcode and equals,
    // so the alias must be converted to lower case to ensure case
    // insensitivity.
    return entries.containsKey(alias.toLowerCase());
  }


  /**
   * Counts entries of all three kinds.
   */
  public int engineSize() {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[41]);
      debug.exit(16384L, debugClassName, strings[41], entries
        .size());
    }

    return entries.size();
  }


  /**
   * Both hardware private keys and secret keys count as key entries.
   */
  public boolean engineIsKeyEntry(String alias) {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[21], alias);
    }

    // Return true if there is a key entry.
    boolean result = false;
    Object entry = entries.get(alias.toLowerCase());
    if (null != entry
      && (entry instanceof HWKeyEntryV3W || entry instanceof SecretKeyEntry)) {
      result = true;
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[21], new Boolean(
        result));
    }
    return result;
  }


  /**
   * Only trusted-certificate entries count; a key entry with a chain gives false.
   */
  public boolean engineIsCertificateEntry(String alias) {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[32], alias);
    }

    // Answer true if there is a certificate entry.
    boolean result = false;
    Object entry = entries.get(alias.toLowerCase());
    if (null != entry && entry instanceof TrustedCertEntryV2W) {
      result = true;
    }

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[32], new Boolean(
        result));
    }
    return result;
  }


  /**
   * Scans every entry in Hashtable enumeration order, which is unspecified, so when several
   * entries hold an equal certificate, any one of their aliases may be returned.
   */
  public String engineGetCertificateAlias(
    java.security.cert.Certificate cert) {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[22], cert);
    }

    // Return the first alias whose certificate (or first chain
    // certificate) equals the given one.

    Enumeration e = entries.keys();
    while (e.hasMoreElements()) {
      String alias = (String) e.nextElement();
      // Keys are already lower-case, so lower-casing again does not change the lookup.
      Object entry = entries.get(alias.toLowerCase());
      java.security.cert.Certificate entryCert = null;
      if (entry instanceof TrustedCertEntryV2W) {
        entryCert = ((TrustedCertEntryV2W) entry).cert;
      } else if (entry instanceof HWKeyEntryV3W) {
        if (null != ((HWKeyEntryV3W) entry).chain) {
          entryCert = ((HWKeyEntryV3W) entry).chain[0];
        } else {
          // Key entries without a chain cannot match and are skipped.
          continue;
        }
      } else {
        // Secret-key entries hold no certificate.
        continue;
      }

      // Certificate.equals compares encoded forms, so two distinct objects with the same encoding
      // match.
      if (entryCert.equals(cert)) {
        if (debug != null) {
          debug.exit(16384L, debugClassName, strings[22], alias);
        }
        // The alias returned is the lower-cased table key.
        return alias;
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[22], null);
    }
    // Not found:
    return null;
  }


  /**
   * Writes the whole table under the lock, so no entry can change while the stream is being
   * written.
   */
  public void engineStore(OutputStream stream, char[] password)
    throws java.io.IOException, java.security.NoSuchAlgorithmException,
    java.security.cert.CertificateException {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[51], stream);
    }

    synchronized (entries) {
      // Storing requires a password, while loading accepts null and then skips the integrity
      // check.
      if (null == password) {
        throw new IllegalArgumentException(strings[52]);
      }

      // An entry always starts with an integer or tag:
      // This tag also serves to tell which kind of entry
      // it is:
      MessageDigest md = passwordDigest(password);
      // Every byte written through dos also feeds md. The appended digest therefore covers the
      // password and constant prefix from passwordDigest plus the header and all entries.
      DataOutputStream dos =
        new DataOutputStream(new DigestOutputStream(stream, md));

      // Start the data stream with a few header fields:
      // Find the type so that we can store it in the file.
      dos.writeUTF(storeType);
      // Header layout: UTF type string, int MAGIC_VERSION, int version 3, then an int entry count.
      dos.writeInt(MAGIC_VERSION);
      dos.writeInt(3);

      // The count matches the entries written because the table cannot change while the lock is
      // held.
      dos.writeInt(entries.size());
      Enumeration e = entries.keys();
      while (e.hasMoreElements()) {
        String alias = (String) e.nextElement();
        // The alias written is the table key, so it is lower-cased.
        Object entry = entries.get(alias);
        if (entry instanceof HWKeyEntryV3W) {
          HWKeyEntryV3KS keyEntry = ((HWKeyEntryV3W) entry).storeEntry;
          // Hardware entry layout: tag, UTF alias, long time in milliseconds, int keyType,
          // encrypted-token block, external-token block, a type byte, a usage byte, an int
          // certificate count, then each certificate as an int length followed by its bytes.
          dos.writeInt(tagHwKeyEntry);
          dos.writeUTF(alias);
          dos.writeLong(keyEntry.date.getTime());
          dos.writeInt(keyEntry.keyType);
          // A length of 0 stands for a missing token, and engineLoad reads a zero length back as
          // null.
          if (null == keyEntry.encToken) {
            // Making magic number 0 mean null
            dos.writeInt(0);
          } else {
            // Token block: int data length, data, int iteration count, int salt length, salt.
            // engineLoad rebuilds the PBEParameterSpec from the last three.
            dos.writeInt(keyEntry.encToken.getEncryptedData().length);
            dos.write(keyEntry.encToken.getEncryptedData());
            PBEParameterSpec pbeParams =
              keyEntry.encToken.getParameterSpec();
            dos.writeInt(pbeParams.getIterationCount());
            dos.writeInt(pbeParams.getSalt().length);
            dos.write(pbeParams.getSalt());
          }

          if (null == keyEntry.externalKeyToken) {
            // Making magic number 0 mean null
            dos.writeInt(0);
          } else {
            dos.writeInt(keyEntry.externalKeyToken.getEncryptedData().length);
            dos.write(keyEntry.externalKeyToken.getEncryptedData());
            PBEParameterSpec pbeParams =
              keyEntry.externalKeyToken.getParameterSpec();
            dos.writeInt(pbeParams.getIterationCount());
            dos.writeInt(pbeParams.getSalt().length);
            dos.write(pbeParams.getSalt());
          }
          // write the type and usage
          dos.write(keyEntry.keyAttribs.getKeyType());
          dos.write(keyEntry.keyAttribs.getKeyUsage());
          // Relies on a chain having been supplied when the entry was set, since only then is
          // certChainEncoding filled.
          int numCerts = keyEntry.certChainEncoding.length;
          dos.writeInt(numCerts);
          for (int j = 0; j < numCerts; j++) {
            dos.writeInt(keyEntry.certChainEncoding[j].length);
            dos.write(keyEntry.certChainEncoding[j]);
          }
        } else if (entry instanceof TrustedCertEntryV2W) {
          // Trusted-certificate layout: tag, UTF alias, long time, int length, encoded
          // certificate.
          TrustedCertEntryV2KS hwKeyStore =
            ((TrustedCertEntryV2W) entry).storeEntry;
          dos.writeInt(tagTrustedCertEntry);
          dos.writeUTF(alias);
          dos.writeLong(hwKeyStore.date.getTime());
          dos.writeInt(hwKeyStore.certEncoding.length);
          dos.write(hwKeyStore.certEncoding);
        } else { // Secret key
          SecretKeyEntry keyEntry = (SecretKeyEntry) entry;
          dos.writeInt(tagSecretKeyEntry);
          dos.writeUTF(alias);
          dos.writeLong(keyEntry.date.getTime());
          // Use object stream to serialize the sealed key.
          ObjectOutputStream oos = new ObjectOutputStream(dos);
          oos.writeObject(keyEntry.sealedKey);
        }
      };

      // Compute the digest and grab it.
      byte[] digest = md.digest();
      // Append the digest to the output stream.
      dos.write(digest);
      // The stream is flushed but not closed; the caller owns it. Because md.digest() resets md,
      // the digest bytes written just above feed a fresh digest that is never read.
      dos.flush();
    }
    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[51]);
    }
  }


  /**
   * Replaces the table with the stream's contents; a null password still loads but skips the
   * digest check.
   */
  public void engineLoad(java.io.InputStream stream, char[] password)
    throws java.io.IOException, java.security.NoSuchAlgorithmException,
    java.security.cert.CertificateException {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[44], stream);
    }

    synchronized (entries) {
      java.security.MessageDigest md = null;

      // A null stream returns at once and leaves existing entries in place, which lets a new key
      // store start empty.
      if (stream == null) {
        return;
      }

      // Wrap the stream with required Stream class(es)
      DataInputStream dis;
      // With a password, every byte read also feeds md, matching how engineStore computed its
      // digest.
      if (password != null) {
        md = passwordDigest(password);
        dis = new DataInputStream(new DigestInputStream(stream, md));
      } else {
        dis = new DataInputStream(stream);
      }

      // Local copies for the load loop
      String alias = null;
      // These locals are reused for each entry as the loop reads it.
      java.util.Date date = null;
      byte[] encToken;
      SealedTokenForKeyProtector encSealedToken;
      byte[] externalKeyToken;
      SealedTokenForKeyProtector externalSealedToken;
      PBEParameterSpec pbeParams;
      int iterCount;
      int saltLength;
      byte[] salt;

      // Get the file format version
      String loadType;
      int streamType;
      int version;
      try {
        // Any failure while reading the header, including end of stream, becomes an IOException.
        loadType = dis.readUTF();
        streamType = dis.readInt();
        version = dis.readInt();
      } catch (Throwable e) {
        IOException io =
          new IOException(strings[46]);
        if (debug != null) {
          debug.text(16384L, debugClassName, strings[44],
            strings[42]);
          debug.exception(16384L, debugClassName, strings[44], e);
          debug.exception(16384L, debugClassName, strings[44], io);
        }
        throw io;
      }

      // The magic number, version 3 and one of the two accepted type strings must all match, or
      // nothing is loaded.
      if (streamType != MAGIC_VERSION || version != 3
        || !(loadType.equals(storeType) || loadType
          .equals(legacyStoreType))) {
        IOException io =
          new IOException(strings[46]);
        if (debug != null) {
          debug.text(16384L, debugClassName, strings[44],
            strings[47]);
          debug.exception(16384L, debugClassName, strings[44], io);
        }
        throw io;
      }
      // Discard the current entries
      entries.clear();
      // The current entries were just cleared, so a failure from here on leaves the store partly
      // loaded.
      int keyEntries = dis.readInt();
      for (int i = 0; i < keyEntries; i++) {
        // set for entries with an unknown tag
        boolean unknownEntry = false;
        Object entry = null;
        // The tag picks the layout of the entry body that follows; see engineStore for each
        // layout.
        int type = dis.readInt();
        if (type == tagHwKeyEntry) {
          HWKeyEntryV3W newEntry = new HWKeyEntryV3W();
          newEntry.storeEntry = new HWKeyEntryV3KS();
          alias = dis.readUTF();
          newEntry.storeEntry.alias = alias;
          date = new Date(dis.readLong());
          newEntry.storeEntry.date = date;
          newEntry.storeEntry.keyType = dis.readInt();
          // A zero length is read back as a missing token, mirroring engineStore.
          int length = dis.readInt();
          if (length == 0) // encoding written as null
          {
            newEntry.storeEntry.encToken = null;
          } else {
            encToken = new byte[length];
            dis.readFully(encToken);
            iterCount = dis.readInt();
            saltLength = dis.readInt();
            // The salt length comes straight from the stream and sizes the array.
            salt = new byte[saltLength];
            dis.readFully(salt);
            pbeParams =
              new PBEParameterSpec(salt, iterCount);
            encSealedToken =
              new SealedTokenForKeyProtector(encToken, pbeParams);
            newEntry.storeEntry.encToken = encSealedToken;
          }

          length = dis.readInt();
          if (length == 0) // encoding written as null
          {
            newEntry.storeEntry.externalKeyToken = null;
          } else {
            externalKeyToken = new byte[length];
            dis.readFully(externalKeyToken);
            iterCount = dis.readInt();
            saltLength = dis.readInt();
            salt = new byte[saltLength];
            dis.readFully(salt);
            pbeParams =
              new PBEParameterSpec(salt, iterCount);
            externalSealedToken =
              new SealedTokenForKeyProtector(externalKeyToken,
                pbeParams);
            newEntry.storeEntry.externalKeyToken =
              externalSealedToken;
          }
          byte type2 = dis.readByte();
          byte usage = dis.readByte();
          // Any keyType other than keyTypeRsa is given DSA attributes.
          if (newEntry.storeEntry.keyType == keyTypeRsa) {
            newEntry.storeEntry.keyAttribs =
              new RSAKeyHWAttributes(type2, usage);
          } else {
            newEntry.storeEntry.keyAttribs =
              new DSAKeyHWAttributes(type2, usage);
          }

          int numCerts = dis.readInt();
          newEntry.storeEntry.certChainEncoding =
            new byte[numCerts][];
          for (int j = 0; j < numCerts; j++) {
            newEntry.storeEntry.certChainEncoding[j] =
              new byte[dis.readInt()];
            dis.readFully(newEntry.storeEntry.certChainEncoding[j]);
          }
          // Each certificate is parsed now, so the chain is ready for lookups without reparsing.
          newEntry.chain =
            certificatesFrom(newEntry.storeEntry.certChainEncoding);
          entry = newEntry;
        } else if (type == tagTrustedCertEntry) {
          TrustedCertEntryV2W newEntry = new TrustedCertEntryV2W();
          newEntry.storeEntry = new TrustedCertEntryV2KS();
          alias = dis.readUTF();
          newEntry.storeEntry.alias = alias;
          date = new Date(dis.readLong());
          newEntry.storeEntry.date = date;
          newEntry.storeEntry.certEncoding =
            new byte[dis.readInt()];
          dis.readFully(newEntry.storeEntry.certEncoding);
          // parseCertificate returns null when neither certificate provider is available, so cert
          // may end up null.
          newEntry.cert =
            parseCertificate(newEntry.storeEntry.certEncoding);
          entry = newEntry;
        } else if (type == tagSecretKeyEntry) {
          // The sealed key follows as a serialized object
          SecretKeyEntry newEntry = new SecretKeyEntry();
          alias = dis.readUTF();
          newEntry.alias = alias;
          date = new Date(dis.readLong());
          newEntry.date = date;

          // The restricted stream resolves only sealed-object, byte array and String classes, and
          // stops on anything else.
          ObjectInputStream ois = sealedObjectInputStream(dis);
          try {
            newEntry.sealedKey = (SealedObject) ois.readObject();
            entry = newEntry;
          } catch (ClassNotFoundException ex) {
            // A class that cannot be found is reported as an IOException.
            throw new IOException(ex.getMessage());
          }
        } else {
          // An entry with an unrecognised tag is not added to the table.
          unknownEntry = true;
        }

        // We ignore unknown entries
        if (!unknownEntry) {
          // Entries were cleared before the loop, so when an alias appears twice in the stream,
          // the later entry wins.
          entries.put(alias.toLowerCase(), entry);
        }
      };
      // If the keyEntries is 0, we will skip the digest check.
      if (password != null && keyEntries != 0) {
        // md now covers the password prefix plus everything read so far. The stored digest follows
        // directly after the last entry, and reading it does not disturb the value already
        // computed.
        byte[] computed = md.digest();
        byte[] actual = new byte[computed.length];
        dis.readFully(actual);
        // A digest mismatch throws, but the entries read from the stream are already in the table
        // by then.
        for (int i = 0; i < computed.length; i++) {
          if (computed[i] != actual[i]) {
            if (debug != null) {
              debug.text(16384L, debugClassName, strings[44],
                strings[43]);
            }
            throw new IOException(strings[45]);
          }
        }
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[44]);
    }
  }


  //
  // Private utilities:
  //

  //
  // Produce a digest from the password.
  //
  private MessageDigest passwordDigest(char[] password)
    throws NoSuchAlgorithmException, UnsupportedEncodingException {
    // Builds the digest that engineStore and engineLoad use to protect the whole stream, starting
    // with the password and a fixed constant.
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[37]);
    }
    MessageDigest md = null;
    // The algorithm is sought first from provider strings[4], then from strings[2], then from any
    // installed provider; the inner catch covers the first provider and the outer catch covers the
    // second.
    try {
      try {
        // Get the digest message type
        md = MessageDigest.getInstance(strings[38], strings[4]);
      } catch (NoSuchProviderException ex) {
        md = MessageDigest.getInstance(strings[38], strings[2]);
      }
    } catch (NoSuchProviderException ex) {
      md = MessageDigest.getInstance(strings[38]);
    }

    // Digest the password bytes (two bytes per char, high byte first)
    byte[] pwBytes = new byte[password.length * 2];
    // Each char becomes two bytes, high byte first; for example, the char 0x0041 gives 0x00 then
    // 0x41, so a 3-char password gives 6 bytes.
    int j = 0;
    for (int i = 0; i < password.length; i++) {
      pwBytes[j++] = (byte) (password[i] >> 8);
      pwBytes[j++] = (byte) (password[i]);
    }

    md.update(pwBytes);
    // The password bytes are zeroed once digested so the copy does not stay in memory.
    for (int i = 0; i < pwBytes.length; i++) { // wipe this right after
      pwBytes[i] = 0;
    }

    // Now digest the secret constant:
    String salt = strings[39];
    // The constant is encoded with charset strings[40]; an unknown charset throws
    // UnsupportedEncodingException to the caller.
    md.update(salt.getBytes(strings[40]));

    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[37], md);
    }

    // The digest is returned unfinished; the caller's digest stream keeps updating it before
    // digest() is called.
    return md;
  }


  //
  // Object stream that only resolves the classes of a sealed key.
  //
  private static ObjectInputStream sealedObjectInputStream(InputStream in)
    throws IOException {
    // Overrides resolveClass so that each class named in the stream is checked before it is used.
    return new ObjectInputStream(in) {
      protected Class<?> resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException {
        // Normal resolution runs first, so a class missing from the runtime still throws
        // ClassNotFoundException.
        Class<?> cl = super.resolveClass(desc);
        // Only SealedObject and its subclasses, byte arrays and String are allowed.
        if (SealedObject.class.isAssignableFrom(cl)
          || cl == byte[].class || cl == String.class) {
          return cl;
        }
        // InvalidClassException is an IOException, so engineLoad passes it up as a load failure.
        throw new InvalidClassException(desc.getName());
      }
    };
  }


  //
  // Utility methods for decoding an array of certificates
  //
  private Certificate[] certificatesFrom(byte[][] encodings)
    throws CertificateException {
    // A null input gives a null array; otherwise the result has one slot per encoding.
    Certificate[] result = null;

    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[23], encodings);
    }

    if (encodings != null) {
      result = new Certificate[encodings.length];
      for (int i = 0; i < encodings.length; i++) {
        // A slot can be null when parseCertificate finds no provider.
        result[i] = parseCertificate(encodings[i]);
      }
      if (debug != null) {
        debug.exit(16384L, debugClassName, strings[23], encodings);
      }
    }

    return result;
  }


  /**
   * Encodes each certificate in order, so result[i] belongs to certs[i]; a null array is not
   * accepted.
   */
  private byte[][] encodeCertificates(Certificate[] certs)
    throws CertificateException {
    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[0], certs);
    }

    byte[][] result = new byte[certs.length][];
    try {
      for (int i = 0; i < certs.length; i++) {
        result[i] = certs[i].getEncoded();
      }
      if (debug != null) {
        debug.exit(16384L, debugClassName, strings[0], certs);
      }
    } catch (Exception e) {
      if (debug != null) {
        debug.text(16384L, debugClassName, strings[0],
          e.getMessage());
      }
      throw new CertificateException(e.getMessage());
    }

    return result;
  }


  /**
   * A null encoding gives null without touching any provider.
   */
  private Certificate parseCertificate(byte[] encoding)
    throws CertificateException {
    Certificate result = null;

    if (debug != null) {
      debug.entry(16384L, debugClassName, strings[1], encoding);
    }

    if (null != encoding) {
      try {
        CertificateFactory cf;
        // The factory type strings[3] is sought from provider strings[4], then from strings[2];
        // unlike passwordDigest, there is no fallback to any installed provider.
        try {
          // Use the certificate factory class
          cf = CertificateFactory.getInstance(strings[3],
            strings[4]);
        } catch (NoSuchProviderException ex) {
          cf = CertificateFactory.getInstance(strings[3],
            strings[2]);
        }
        java.io.ByteArrayInputStream in =
          new java.io.ByteArrayInputStream(encoding);
        // Reads one certificate from the bytes; a malformed encoding throws CertificateException
        // to the caller.
        result = cf.generateCertificate(in);
      } catch (NoSuchProviderException e) {
        // Neither provider is available; no certificate is returned
        if (debug != null) {
          debug.text(16384L, debugClassName, strings[1],
            strings[5]);
        }
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugClassName, strings[1], encoding);
    }
    return result;
  }

  // Decoding of the obfuscated literals

  private static char[] xorChars(String text) {
    // toCharArray gives a fresh array, so the in-place changes here and in charsToString never
    // touch the literal.
    char[] chars = text.toCharArray();
    // Only a one-char input is changed: its single char is XORed with 0x1e. Longer and empty
    // inputs pass through unchanged.
    if (chars.length < 2) {
      if (chars.length == 0) {
        return chars;
      }
      chars[0] ^= 0x1e;
    }
    return chars;
  }

  /**
   * XORs each char in place with a key chosen by its position modulo 5, so the argument array is
   * modified.
   */
  private static String charsToString(char[] chars) {
    int j;
    for (j = 0; j < chars.length; j++) {
      int xorint = 0;
      // The five keys repeat in cycle; for example, position 7 gives 7 % 5 = 2 and key 0x60, and
      // position 10 gives 0 and key 0x49.
      switch (j % 5) {
        case 0:
          xorint = 0x49;
          break;
        case 1:
          xorint = 0x3e;
          break;
        case 2:
          xorint = 0x60;
          break;
        case 3:
          xorint = 0x5d;
          break;
        default:
          xorint = 0x1e;
      }
      chars[j] ^= xorint;
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }

}
