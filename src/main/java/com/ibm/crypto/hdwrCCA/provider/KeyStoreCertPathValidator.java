/*
 * Validates an X.509 certificate chain against a keystore file read once at construction. validate
 * rejects empty or unusable lists. orderAndVerify then indexes the certificates by subject name
 * and calls buildChain, which recurses from the end certificate through issuers whose keys verify
 * each signature until a self-signed one is reached. The result is reversed to run end-first and
 * each link is verified again. The last certificate is accepted as anchor if it is in the
 * keystore, is verified by a keystore entry, or is self-signed. The chain without its anchor and
 * the anchor itself are kept in fields that getCertChain and getTrustAnchor read after validate
 * returns.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class KeyStoreCertPathValidator {
 private static Debug debug = null;
 private static String className = null;
 private static final String[] strings = new String[] {
   /* 0: */ decodeString(xorChars(""))
   /* 1: */ ,decodeString(xorChars(""))
   /* 2: */ ,decodeString(xorChars(""))
   /* 3: */ ,decodeString(xorChars(""))
   /* 4: */ ,decodeString(xorChars(""))
   /* 5: */ ,decodeString(xorChars(""))
   /* 6: */ ,decodeString(xorChars(""))
   /* 7: */ ,decodeString(xorChars(""))
   /* 8: */ ,decodeString(xorChars(""))
   /* 9: */ ,decodeString(xorChars(""))
   /*10: */ ,decodeString(xorChars(""))
   /*11: */ ,decodeString(xorChars(""))
   /*12: */ ,decodeString(xorChars(""))
   /*13: */ ,decodeString(xorChars(""))
   /*14: */ ,decodeString(xorChars(""))
   /*15: */ ,decodeString(xorChars(""))
   /*16: */ ,decodeString(xorChars(""))
   /*17: */ ,decodeString(xorChars(""))
   /*18: */ ,decodeString(xorChars(""))
    };
  /**
   * Checked together with keyStore before every keystore lookup; if either rules the keystore out,
   * only a self-signed root can end a chain.
   */
  private boolean useKeyStore = true;
  private KeyStore keyStore = null;
  private String label = null;
  /**
   * Holds the validated chain minus its final trust anchor; replaced by each successful validate.
   */
  private ArrayList certChain = null;
  /**
   * Null until orderAndVerify succeeds.
   */
  private Certificate trustAnchor;
 
  KeyStoreCertPathValidator()
    throws IOException
  {
    if (debug != null)
      debug.entry(16384L, className, strings[5]);
 
    this.certChain = new ArrayList();
    try {
      // Any load failure is rethrown as an IOException carrying only the message; a missing file
      // is not a failure and leaves keyStore null.
      this.keyStore = loadKeyStore();
    } catch (Exception e) {
      if (debug != null) {
        debug.exception(16384L, className, strings[5], e);
      }
      throw new IOException(e.getMessage());
    }
    if (debug != null)
      debug.exit(16384L, className, strings[5]);
  }
 
  private boolean buildChain(X509Certificate cert, Vector chain, Hashtable table)
  {
    if (debug != null)
      debug.entry(16384L, className, strings[4], new Object[] { cert, chain, table });
 
    Principal subjectDN = cert.getSubjectDN();
    Principal issuerDN = cert.getIssuerDN();
    // A certificate whose subject equals its issuer ends the recursion; the comparison is by name
    // only, and no signature is checked here.
    if (subjectDN.equals(issuerDN)) {
      chain.addElement(cert);
      if (debug != null) {
        debug.exit(16384L, className, strings[4]);
      }
 
      return true;
    }
    // Candidates are the certificates indexed under this certificate's issuer name in the table
    // built by orderAndVerify.
    Vector certs = (Vector)table.get(issuerDN);
    if (certs == null) {
      return false;
    }
    Enumeration vente = certs.elements();
    while (vente.hasMoreElements()) {
      X509Certificate Ycert = (X509Certificate)vente.nextElement();
      PublicKey publicKey = Ycert.getPublicKey();
      try {
        // A candidate whose key does not verify this signature is skipped.
        cert.verify(publicKey);
      }
      catch (Exception e) {
        continue;
      }
      if (buildChain(Ycert, chain, table)) {
        // Added after the recursive call returns, so the vector fills root first: for end E signed
        // by I, signed by self-signed R, it ends as R, I, E.
        chain.addElement(cert);
        if (debug != null)
          debug.exit(16384L, className, strings[4]);
        return true;
      }
    }
 
    if (debug != null) {
      debug.exit(16384L, className, strings[4]);
    }
    return false;
  }
 
  protected void validate(X509Certificate endCert, ArrayList certList)
    throws Exception
  {
    if (debug != null)
      debug.entry(16384L, className, strings[2], new Object[] { endCert, certList });
 
    // Cleared at entry so that a failed run leaves no chain from an earlier call.
    this.certChain.clear();
    certList.trimToSize();
    Certificate[] certs = new Certificate[certList.size()];
    for (int i = 0; i < certList.size(); i++) {
      certs[i] = ((Certificate)certList.get(i));
    }
    // An empty list, or a list holding just the end certificate when that certificate is not
    // self-signed, cannot form a chain and is rejected.
    if (certList.isEmpty())
    {
      throw new InvalidAlgorithmParameterException(strings[3]);
    }
    if ((certList.size() == 1) && (certs[0].equals(endCert)) && 
      (!isSelfSigned(endCert)))
    {
      throw new InvalidAlgorithmParameterException(strings[3]);
    }
    orderAndVerify(endCert, certs);
    if (debug != null)
      debug.exit(16384L, className, strings[2]);
  }
 
  private void orderAndVerify(X509Certificate endCert, Certificate[] certs)
    throws Exception
  {
    if (debug != null)
      debug.entry(16384L, className, strings[2], new Object[] { endCert, certs });
 
    Hashtable table = new Hashtable();
    // Groups certificates by subject name, one Vector per name with duplicates dropped, so
    // buildChain can look up issuers.
    for (int i = 0; i < certs.length; i++)
    {
      X509Certificate cert = (X509Certificate)certs[i];
      Principal sub = cert.getSubjectDN();
      Vector ventes = (Vector)table.get(sub);
      if (ventes == null) {
        ventes = new Vector();
        ventes.addElement(certs[i]);
      }
      else if (!ventes.contains(certs[i]))
      {
        ventes.addElement(certs[i]);
      }
      table.put(sub, ventes);
    }
 
    Certificate[] orderedCertArray = null;
    Vector orderedChain = new Vector();
    endCert.getSubjectDN();
    if (buildChain(endCert, orderedChain, table))
    {
      int j = 0;
      orderedCertArray = new Certificate[orderedChain.size()];
      // Reverses the root-first vector so that index 0 is the end certificate and the last index
      // is the root.
      for (int i = orderedChain.size() - 1; i >= 0; i--) {
        orderedCertArray[(j++)] = ((Certificate)orderedChain.elementAt(i));
        if (debug != null) {
          debug.text(16384L, className, strings[2], strings[12] + (j - 1) + strings[9] + ((X509Certificate)orderedCertArray[(j - 1)]).getSubjectDN());
        }
      }
    }
    else
    {
      throw new CertificateException(strings[11]);
    }
 
    for (int i = 0; i < orderedCertArray.length - 1; i++) {
      PublicKey tmpPublicKey = orderedCertArray[(i + 1)].getPublicKey();
      try
      {
        orderedCertArray[i].verify(tmpPublicKey);
      }
      catch (Exception e)
      {
        if (debug != null) {
          debug.exception(16384L, className, strings[2], e);
        }
        throw new CertificateException(strings[10] + e.getMessage());
      }
    }
    Certificate rootCert = orderedCertArray[(orderedCertArray.length - 1)];
    // A root found as-is in the keystore becomes the anchor; otherwise the keystore is searched
    // for any entry whose key verifies the root.
    if (!isTrustedCert(rootCert))
    {
      Certificate ksRootCert = null;
      boolean isInKeyStore = false;
      if ((this.useKeyStore) && (this.keyStore != null))
      {
        Enumeration aliases = this.keyStore.aliases();
        while (aliases.hasMoreElements())
        {
          String alias = (String)aliases.nextElement();
          ksRootCert = this.keyStore.getCertificate(alias);
          if (ksRootCert != null)
            try {
              rootCert.verify(ksRootCert.getPublicKey());
              // Stops at the first entry that verifies, so ksRootCert keeps that certificate.
              isInKeyStore = true;
              break;
            }
            catch (Exception e0) {
            }
        }
      }
      if (isInKeyStore)
      {
        // The verifying keystore certificate is appended after the root and becomes the anchor: E,
        // I, R grows to E, I, R, K.
        Certificate[] tmp = new Certificate[orderedCertArray.length + 1];
        System.arraycopy(orderedCertArray, 0, tmp, 0, orderedCertArray.length);
 
        tmp[(tmp.length - 1)] = ksRootCert;
        orderedCertArray = tmp;
        this.trustAnchor = ksRootCert;
      }
 
      if ((!isInKeyStore) && (isSelfSigned((X509Certificate)rootCert)))
      {
        this.trustAnchor = rootCert;
      }
 
      // A root that no keystore entry vouches for and that is not self-signed fails validation.
      if ((!isInKeyStore) && (!isSelfSigned((X509Certificate)rootCert)))
        throw new CertificateException(strings[8]);
    }
    else {
      this.trustAnchor = rootCert;
    }
    this.certChain = new ArrayList();
    // Copies every element except the last, which is the anchor; E, I, R with R trusted gives a
    // chain of E and I.
    for (int i = 0; i < orderedCertArray.length - 1; i++) {
      this.certChain.add(orderedCertArray[i]);
    }
    if (debug != null)
      debug.exit(16384L, className, strings[2]);
  }
 
  protected List getCertChain()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[7]);
    }
    if (this.certChain != null) {
      if (debug != null) {
        debug.exit(16384L, className, strings[7]);
      }
      // Returns the field itself, so changes made by a caller show up here.
      return this.certChain;
    }
 
    if (debug != null) {
      debug.exit(16384L, className, strings[7]);
    }
    return null;
  }
 
  protected Certificate getTrustAnchor()
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[0]);
    }
    X509Certificate cert = (X509Certificate)this.trustAnchor;
    if (debug != null) {
      debug.exit(16384L, className, strings[0]);
    }
    return this.trustAnchor;
  }
 
  private boolean isTrustedCert(Certificate cert)
    throws Exception
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[1], cert);
    }
    // getCertificateAlias returns an alias only when the certificate matches a keystore entry.
    if ((this.useKeyStore) && (this.keyStore != null) && (this.keyStore.getCertificateAlias(cert) != null)) {
      if (debug != null) {
        debug.exit(16384L, className, strings[1]);
      }
 
      return true;
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[1]);
    }
    return false;
  }
 
  private boolean isSelfSigned(X509Certificate x509Cert) {
    if (debug != null) {
      debug.entry(16384L, className, strings[6], x509Cert);
    }
    if (debug != null) {
      debug.exit(16384L, className, strings[6]);
    }
    // Compares names only; the signature is not checked.
    return x509Cert.getSubjectDN().equals(x509Cert.getIssuerDN());
  }
 
  private KeyStore loadKeyStore()
    throws Exception
  {
    if (debug != null) {
      debug.entry(16384L, className, strings[14]);
    }
    String slash = File.separator;
    // The path joins a system property with three fixed segments using the platform separator.
    File ksFile = new File(System.getProperty(strings[17]) + slash + strings[13] + slash + strings[16] + slash + strings[18]);
 
    // A missing file gives a null keystore rather than an error.
    if (!ksFile.exists()) {
      return null;
    }
    FileInputStream fs = new FileInputStream(ksFile);
    KeyStore ks = null;
    try {
      ks = KeyStore.getInstance(strings[15]);
    }
    catch (KeyStoreException kse) {
      if (debug != null) {
        debug.exception(16384L, className, strings[14], kse);
      }
      // The same type is requested again after a failure, so a repeated failure propagates from
      // this call.
      ks = KeyStore.getInstance(strings[15]);
    }
 
    ks.load(fs, null);
    fs.close();
    if (debug != null) {
      debug.exit(16384L, className, strings[14]);
    }
    return ks;
  }
 
  static
  {
    // With a null Debug, all tracing in the class is skipped.
    debug = Debug.getInstance(decodeString(xorChars("")));
 
    className = decodeString(xorChars(""));
  }
  // Undoes the extra masking applied to single-character strings.
   private static char[] xorChars(String str) { char[] data = str.toCharArray();
 
    // A one-character string gets this extra XOR before decodeString, so it passes through two
    // masks.
    if (data.length == 1) {
      data[0] ^= 0x7f;
    }
 
    return data; }
  // Undoes the position-dependent XOR masking of each character.
   private static String decodeString(char[] str) {
    for (int i = 0; i < str.length; i++) {
      // The mask is chosen by position and repeats every five characters.
      int step = (i % 5);
      str[i] = ((char)(str[i] ^ (step == 0 ? 114 : step == 1 ? 81 : step == 2 ? 110 : step == 3 ? 102 : 127)));
    }
    return new String(str).intern();
  }
}
