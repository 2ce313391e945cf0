/*
 * Builds a serialized key store image in memory from the records that the RACF class returns for a
 * user and label, then serves that image through the InputStream read methods. The constructor
 * calls collectEntries, which turns each record into a TrustedCertEntryRACF or HWKeyEntryRACF
 * through getEntry and then tries to extend each key entry's certificate chain with
 * KeyStoreCertPathValidator. The image holds an eye-catcher object, a magic int, a version, the
 * entry count, the entries and a password-keyed digest from createDigest. After construction, ba
 * is fixed and current is the only state that changes, advancing with each read; there is no mark
 * or reset.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RACFInputStream extends InputStream
{
  /**
   * Written right after the eye-catcher object so a reader of the image can recognise its format.
   */
  private final static int JCERACFKS_MAGIC = 306006735;
  private final static String EYE_CATCHER;
  /**
   * Format version written after the magic number.
   */
  private final static int VERSION_1 = 1;

  /**
   * Entries from collectEntries, kept in the order they are written to the image.
   */
  Vector entries = null;
  ByteArrayOutputStream baos = null;
  ObjectOutputStream oos = null;
  /**
   * The finished image; it is set only at the end of the constructor, so a null here means no
   * image was built.
   */
  byte ba[] = null;
  /**
   * Index of the next byte that read will return; it only grows, from 0 up to ba.length.
   */
  int current = 0;
  /**
   * Set in the constructor before collectEntries runs, because getEntry parses every certificate
   * with it.
   */
  CertificateFactory cf = null;

  /**
   * Every trace call is guarded by debug != null, so a null instance turns tracing off for the
   * whole class.
   */
  private static Debug debug;
  private static String className;
  private static final String strings[];

  /**
   * Each constant string is decoded once, when the class loads, and all later code indexes into
   * strings by position.
   */
  static
  {
    EYE_CATCHER = decode(prepare(""));
    strings = new String[] {
/*     0 */ decode(prepare("")),
/*     1 */ decode(prepare("")),
/*     2 */ decode(prepare("")),
/*     3 */ decode(prepare("")),
/*     4 */ decode(prepare("")),
/*     5 */ decode(prepare("")),
/*     6 */ decode(prepare("")),
/*     7 */ decode(prepare("")),
/*     8 */ decode(prepare("")),
/*     9 */ decode(prepare("")),
/*    10 */ decode(prepare("")),
/*    11 */ decode(prepare("")),
/*    12 */ decode(prepare("")),
/*    13 */ decode(prepare("")),
/*    14 */ decode(prepare("")),
/*    15 */ decode(prepare("")),
/*    16 */ decode(prepare("")),
/*    17 */ decode(prepare("")),
/*    18 */ decode(prepare("")),
/*    19 */ decode(prepare("")),
/*    20 */ decode(prepare("")),
/*    21 */ decode(prepare("")),
/*    22 */ decode(prepare("")),
/*    23 */ decode(prepare("")),
/*    24 */ decode(prepare("")),
/*    25 */ decode(prepare("")),
/*    26 */ decode(prepare("")),
/*    27 */ decode(prepare("")),
/*    28 */ decode(prepare("")),
/*    29 */ decode(prepare("")),
/*    30 */ decode(prepare("")),
/*    31 */ decode(prepare("")),
/*    32 */ decode(prepare("")),
/*    33 */ decode(prepare("")),
/*    34 */ decode(prepare("")),
/*    35 */ decode(prepare("")),
/*    36 */ decode(prepare("")),
/*    37 */ decode(prepare("")),
/*    38 */ decode(prepare("")),
/*    39 */ decode(prepare("")),
/*    40 */ decode(prepare("")),
/*    41 */ decode(prepare("")),
/*    42 */ decode(prepare("")),
/*    43 */ decode(prepare("")),
/*    44 */ decode(prepare("")),
/*    45 */ decode(prepare("")),
/*    46 */ decode(prepare("")),
/*    47 */ decode(prepare("")),
/*    48 */ decode(prepare("")),
/*    49 */ decode(prepare("")),
/*    50 */ decode(prepare("")),
/*    51 */ decode(prepare("")),
/*    52 */ decode(prepare("")),
/*    53 */ decode(prepare("")),
/*    54 */ decode(prepare("")),
/*    55 */ decode(prepare(""))
    };
    debug = Debug.getInstance(decode(prepare("")));
    className = decode(prepare(""));
  }

  public RACFInputStream(String userid, String label, char[] password) throws IOException
  {
    if(debug != null){
      // the password itself is kept out of the trace
      Object[] parms = { userid, label, password == null ? null : "********" };
      debug.entry(16384L,className, strings[47], parms);
    }
    
    // A null password is replaced by a built-in default, and a given password is cloned, so
    // localPass is never null below and never shares the caller's array.
    char[] localPass = null;
    if( password == null)
    {
      localPass = strings[11].toCharArray();
    }
    else
    {
      localPass = (char[])password.clone();
    }

    MessageDigest secretDigest = null;
    String userName = null;
    if(userid != null)
    {
      // The user id is upper-cased before it reaches the RACF lookup.
      userName = userid.toUpperCase();
    }

    // With a null label nothing is written, ba stays null, and the check below throws IOException.
    if(label != null)
    {
      baos = new ByteArrayOutputStream();

      if(localPass != null)
      {
        try
        {
          secretDigest = createDigest(localPass);
        }
        catch (Exception e)
        {
          if(debug != null)debug.exception(16384L,className,strings[47],e);
          throw new IOException(e.getMessage());
        }
      }

      try
      {
        cf = CertificateFactory.getInstance(strings[46]);
      }
      catch(Exception  e)
      {
        if(debug != null)debug.exception(16384L,className, strings[47],e);
        throw new IOException(e.getMessage());
      }

      if(localPass != null)
      {
        // Every byte the ObjectOutputStream passes through dos also updates secretDigest, so the
        // digest covers the serialized bytes that reach it before digest() is called.
        DigestOutputStream dos = new DigestOutputStream(baos,secretDigest);
        oos = new ObjectOutputStream(dos);
      }
      else
      {
        oos = new ObjectOutputStream(baos);
      }

      // Any IOException from loading or converting a record escapes here and aborts construction.
      entries = collectEntries(userName, label, localPass);

      // The order eye-catcher, magic, version, count, entries is the layout a reader must follow.
      oos.writeObject(EYE_CATCHER);
      oos.writeInt(JCERACFKS_MAGIC);
      oos.writeInt(VERSION_1);
      oos.writeInt(entries.size());
      for(int i = 0; i < entries.size(); i++) oos.writeObject(entries.elementAt(i));

      if(localPass != null)
      {
        // digest() ends the hash, and its bytes are then written after the entries as the image's
        // trailer.
        byte digest[] = secretDigest.digest();
        oos.write(digest);
      }
      // The flush moves buffered block data into baos, so toByteArray must come after it or the
      // tail of the image would be lost.
      oos.flush();
      ba = baos.toByteArray();
      oos.close();
    }

    if(ba == null)
    {
      if(debug != null)debug.text(16384L,className, strings[47],strings[48]);
      throw new IOException(strings[48]);
    }

    if(debug != null)debug.exit(16384L,className, strings[47]);
  }

  @Override
  public int read(byte[] byteBuffer) throws IOException
  {
    if(debug != null){
      Object[] parms = { byteBuffer };
      debug.entry(16384L,className, strings[52], parms);
    }
    // Delegates to the three-argument read with the whole buffer.
    return read(byteBuffer,0,byteBuffer.length);
  }

  @Override
  public int read(byte[] byteBuffer, int offset, int len) throws IOException
  {
    if(debug != null){
      Object[] parms = { byteBuffer, new Integer(offset), new Integer(len) };
      debug.entry(16384L,className, strings[52], parms);
    }
    // A len larger than the buffer gets -1, not an exception.
    if(byteBuffer.length < len)return -1;

    // end of data, or fewer bytes left than asked for
    if(current >= ba.length)return -1;
    // Clips the copy to what remains. For example, with ba.length 100, current 90 and len 32, len
    // becomes 10, current becomes 100, and the next call returns -1.
    if(len > ba.length - current)len = ba.length - current;

    System.arraycopy(ba,current,byteBuffer,offset,len);
    current += len;

    if(debug != null)debug.exit(16384L,className, strings[52],len);
    return len;
  }

  @Override
  public int read() throws IOException
  {
    int b = 0;
    if(debug != null){
      debug.entry(16384L,className, strings[52]);
    }
    if(ba.length <= current)return -1;

    // The 0xff mask makes a byte of value -1 come back as 255, so it cannot be mistaken for the
    // end-of-stream result.
    b = ((int)ba[current++] & 0xff);

    if(debug != null)debug.exit(16384L,className, strings[52],b);
    return b;
  }

  @Override
  public int available()
  {
    // Bytes left to read; this is the full image size before any read and 0 at the end.
    return (ba.length - current);
  }

  @Override
  public boolean markSupported()
  {
    return false;
  }

  @Override
  public void close() throws IOException
  {
    // Only baos is closed; ba and current are untouched, so this does not clear the image.
    baos.close();
  }

  @Override
  public synchronized void mark(int i)
  {
    // Nothing to do
  }
    
  @Override
  public synchronized void reset() throws IOException
  {
    // A reset cannot be honoured because mark does nothing and markSupported is false.
    throw new IOException(strings[51]);
  }

  private Vector collectEntries(String s, String label, char[] pw) throws IOException
  {
    // racfEntries is the result; the local entries shadows the field and holds every converted
    // record before the chain pass.
    Vector racfEntries = new Vector();
    Vector entries = new Vector();
    Hashtable table = null;
    RACF racf = null;
    if(debug != null)
    {
      Object[] parms = { s, label };
      debug.entry(16384L,className, strings[44], parms);
    }
    racf = new RACF();

    if(debug != null){
      racf.setDebug(true);
    }

    int requestCode = 0;

    try
    {
      // The returned code decides whether the record table is read; the second argument is a fixed
      // class constant.
      requestCode = racf.getRecords(s, strings[40], label);
    }
    catch (Exception e)
    {
      if(debug != null){
        debug.exception(16384L,className, strings[44], e);
      }
      throw new IOException(e.getMessage());
    }

    // Codes of 8 or less are treated as usable. A higher code skips the table, so the method
    // returns an empty vector rather than throwing.
    if(requestCode <= 8)
    {
      table = racf.getRACFHashtable();
      Enumeration keys = table.keys();
      while(keys.hasMoreElements())
      {
        String keyName = (String)keys.nextElement();
        if(debug != null)debug.text(16384L,className, strings[44],strings[37] + keyName);

        // Hashtable enumeration order is unspecified, so the order of entries in the image can
        // vary between loads. Records for which getEntry returns null are left out.
        Object o = getEntry(table, keyName, pw);
        if(o != null)
        {
          entries.addElement(o);
        }
        else
        {
          if(debug != null)debug.text(16384L,className, strings[44],strings[22]+keyName+strings[42]);
        }
      }
    }

    // now we have all the entries loaded, time to do trust validation of all the HWKeyEntryRACF objects.
    try
    {
      KeyStoreCertPathValidator kscpv = null;

      // certList gathers the leaf of each key entry plus every trusted certificate, and it is the
      // pool the validator searches for issuers.
      ArrayList certList = new ArrayList();
      HashSet trustedAnchors = new HashSet();
      Enumeration en = entries.elements();
      while(en.hasMoreElements())
      {
        Object o = en.nextElement();
        if (o instanceof HWKeyEntryRACF)
        {
          if(debug != null){
            debug.text(16384L,className, strings[44],strings[38]+((HWKeyEntryRACF)o).chain[0].getClass().getName());
            debug.text(16384L,className, strings[44],strings[35]+((HWKeyEntryRACF)o).alias);
          }
          certList.add(((HWKeyEntryRACF)o).chain[0]);
        }
        else if(o instanceof TrustedCertEntryRACF)
        {
          if(debug != null){
            debug.text(16384L,className, strings[44],strings[38]+((TrustedCertEntryRACF)o).cert.getClass().getName());
            debug.text(16384L,className, strings[44],strings[35]+((TrustedCertEntryRACF)o).alias);
          }
          // Every trusted certificate is also added to certList, so it can serve as an issuer for
          // the key entries.
          trustedAnchors.add(new TrustAnchor((X509Certificate)((TrustedCertEntryRACF)o).cert,null));
          certList.add(((TrustedCertEntryRACF)o).cert);
        }
      }

      en = entries.elements();
      while(en.hasMoreElements())
      {
        Object o = en.nextElement();
        /*
           Only doing validation for HWKeyEntryRACF.
           An entry that fails validation is kept as it is.
         */

        if((o instanceof HWKeyEntryRACF))
        {
          if (debug != null)
          {
            debug.text(16384L,className, strings[44],strings[43]+((HWKeyEntryRACF)o).alias);
          }
          try
          {
            // Only the first certificate of the chain is validated; getEntry always builds
            // one-certificate chains.
            X509Certificate dp = (X509Certificate) ((HWKeyEntryRACF)o).chain[0];
            kscpv = new KeyStoreCertPathValidator();
            kscpv.validate(dp, certList);
            if(kscpv != null)
            {
              if (o instanceof HWKeyEntryRACF)
              {
                // The chain is rebuilt as the validator's path followed by its trust anchor. For
                // example, a path of [leaf, intermediate] with a root anchor gives a 3-element
                // chain of leaf, intermediate, root.
                List certChain = kscpv.getCertChain();
                int i = 0;
                ((HWKeyEntryRACF)o).chain = new X509Certificate[certChain.size()+1];
                Iterator it = certChain.iterator();
                while(it.hasNext())
                {
                  ((HWKeyEntryRACF)o).chain[i++] = (X509Certificate) it.next();
                }
                ((HWKeyEntryRACF)o).chain[i] = kscpv.getTrustAnchor();
              }
              if(debug != null)
              {
                debug.text(16384L,className, strings[44],strings[39]+((HWKeyEntryRACF)o).alias);
              }
              racfEntries.addElement(o);
            }
            else
            {
              if (debug != null)
              {
                debug.text(16384L,className, strings[44],strings[39]+((HWKeyEntryRACF)o).alias);
              }
              racfEntries.addElement(o);
            }
          }
          catch(CertificateException e)
          {
            if(debug != null)
            {
              debug.exception(16384L, className, strings[44],e);
              debug.text(16384L, className, strings[44],strings[36] + e.getMessage());
            }
            if (debug != null)
            {
              debug.text(16384L, className, strings[44], strings[39] + ((HWKeyEntryRACF) o).alias);
            }
            // When validation fails, the entry keeps its single-certificate chain and is still
            // stored.
            racfEntries.addElement(o); //let's not drop this entry !
          }
        }
        else if (o instanceof TrustedCertEntryRACF)
        {
          if (debug != null)
          {
            debug.text(16384L, className, strings[44], strings[45] + ((TrustedCertEntryRACF)o).alias);
          }
          racfEntries.addElement(o);
        }
      }
    }
    catch(InvalidAlgorithmParameterException e)
    {
      if(debug != null)
      {
        debug.exception(16384L,className, strings[44],e);
        debug.text(16384L,className, strings[44],strings[41]);
      }
      // Either exception type turns into IOException, which discards every entry gathered so far.
      throw new IOException(strings[41]);
    }
    catch(Exception e)
    {
      if(debug != null)
      {
        debug.exception(16384L,className, strings[44],e);
        debug.text(16384L,className, strings[44],e.getMessage());
      }

      throw new IOException(e.getMessage());
    }

    if(debug != null)debug.exit(16384L,className, strings[44],racfEntries);
    return racfEntries;
  }

  String dumpBytes(byte[] data)
  {
    // Builds a hex dump with 16 bytes per row, a space after every fourth byte, and the row's text
    // decoded in the charset named by strings[33].
    StringBuffer sBuf = new StringBuffer(data.length+100);
    String dump = strings[30];
    sBuf.append(strings[34]+data.length+strings[28]+strings[32]);
    for(int i=0;i<data.length;i++)
    {
      Byte b = new Byte(data[i]);
      int bData = b.intValue() & 0xff;
      if(bData < 16)
      {
        sBuf.append("");
      }
      sBuf.append(Integer.toHexString(bData));

      try
      {
        if(i%16 == 15)
        {
          sBuf.append(strings[29] + new String(data,i-15,16,strings[33])+strings[32]);
        }
        else if(i+1 == data.length)
        {
          // Pads a short final row using the tail of strings[30]. With 20 bytes, the last i is 19
          // and i%16 is 3, so the padding starts at offset 6; the row text then covers bytes 16 to
          // 19.
          sBuf.append(dump.substring(((i%16)*2)+(i%16)/4));
          sBuf.append(new String(data,i-(i%16),(i%16)+1,strings[33])+strings[32]);
        }
        else if(i%4 == 3)
        {
          sBuf.append(" ");
        }
      }
      catch(Exception e)
      {
        // An encoding failure is only traced, so that row simply has no text part.
        if(debug != null)debug.exception(16384L,className, strings[31],e);
      }
    }
    return sBuf.toString();
  }

  public Object getEntry(Hashtable table, String alias, char[] pw) throws IOException
  {
    X509Certificate x509Cert = null;
    if(debug != null)debug.entry(16384L,className, strings[15],table,alias);

    char[] pin = null;
    // The same default as the constructor's stands in for a null password, so tokens are protected
    // with the same pin either way.
    if (pw == null)
    {
      pin = strings[11].toCharArray();
    }
    else
    {
      pin = pw;
    }

    // Returns null, not an exception, when the alias is missing or its record has no certificate;
    // collectEntries then skips it.
    RACFObject e = (RACFObject)table.get(alias);

    // no entry under this alias
    if (e == null)
    {
      if(debug != null)
      {
        debug.text(16384L, className, strings[15], strings[6] + alias);
        debug.exit(16384L, className, strings[27], null);
      }
      return null;
    }

    if(e.getCert() == null)
    {
      if(debug != null)
      {
        debug.text(16384L, className, strings[15], strings[19] + alias);
        debug.exit(16384L, className, strings[10], null);
      }
      return null;
    }

    try
    {
      // A certificate that does not parse throws IOException, which aborts the whole load, not
      // just this entry.
      x509Cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(e.getCert()));
    }
    catch (Exception exception)
    {
      if(debug != null)
      {
        debug.text(16384L, className, strings[15], strings[2]+exception.toString()+strings[23]);
        debug.exception(16384L, className, strings[15], exception);
      }
      throw new IOException(exception.getMessage());
    }

    if(debug != null)debug.text(16384L, className, strings[15], strings[22]+alias+strings[14]);
    if(debug != null)debug.text(16384L, className, strings[15], strings[22]+alias+strings[5]+e.getUsage());

    // Usage 2 yields a trusted certificate entry, usage 8 yields a key entry, and any other usage
    // throws IOException.
    if(e.getUsage() == 2)
    {
      if(debug != null)debug.text(16384L, className, strings[15], strings[22]+alias+strings[26]);

      TrustedCertEntryRACF trustedCer = new TrustedCertEntryRACF();
      trustedCer.alias = new String(alias);
      trustedCer.certOwner = e.getCertOwner();
      trustedCer.date = new Date();
      trustedCer.cert = x509Cert;

      if(debug != null)debug.exit(16384L, className, strings[18], trustedCer);
      return trustedCer;
    }
    else if(e.getUsage() == 8)
    {
      // A key record with key length 0 cannot be used and is rejected.
      if(e.getKeyLength() == 0)
      {
        if(debug != null)debug.text(16384L, className, strings[15], strings[9] + alias + strings[1]);
        throw new IOException(strings[9] + alias + strings[1]);
      }

      if(debug != null)debug.text(16384L, className, strings[15], strings[22]+alias+strings[21]);
      HWKeyEntryRACF protectedEntry = null;

      // Key type 1 takes the PKCS#8 conversion branch and types 2 and 3 take the token branch; any
      // other type throws.
      if( (e.getKeyType() != 2) && (e.getKeyType() != 3) )
      {
        if (e.getKeyType() != 1)
        {
          if(debug != null)debug.text(16384L, className, strings[15], strings[9] + alias + strings[24]);
          throw new IOException(strings[9] + alias + strings[24]);
        }

        if(debug != null)debug.text(16384L, className, strings[15], strings[22] + alias + strings[0]);

        // a clear key: turn it into a hardware key and protect its tokens
        try
        {
          protectedEntry = new HWKeyEntryRACF();
          protectedEntry.date = new Date();
          protectedEntry.alias = new String(alias);
          protectedEntry.certOwner = e.getCertOwner();
          protectedEntry.chain = new X509Certificate[1];
          protectedEntry.chain[0] = x509Cert;
          protectedEntry.keyType = e.getKeyType();

          PKCS8EncodedKeySpec clearKeySpec = new PKCS8EncodedKeySpec(e.getKey());
          // Parses the record's key bytes as a PKCS#8 private key using the algorithm and provider
          // named by the class constants.
          PrivateKey clearKey = KeyFactory.getInstance(strings[17], strings[20]).generatePrivate(clearKeySpec);
          KeyPairUtils utils = new KeyPairUtils();
          // The hardware key is sized from the clear key's modulus; a 2048-bit modulus gives
          // initRSA(2048, ...).
          utils.initRSA(((RSAPrivateKey)clearKey).getModulus().bitLength(), null,
                  new RSAKeyHWAttributes((byte) 2, (byte) 4), null);
          RSAPrivateHWKey hwKey = (RSAPrivateHWKey) utils.generatePrivateHWKey(x509Cert.getPublicKey(), clearKey);
          protectedEntry.keyAttribs = new RSAKeyHWAttributes(hwKey.getType(), hwKey.getUsage());
          // One KeyProtector keyed by the pin wraps the token, the external token when there is
          // one, and the encoded private key.
          KeyProtector protector = new KeyProtector(pin);
          protectedEntry.encToken = protector.protect(hwKey.getToken());
          byte[] externalKeyToken = hwKey.getExternalKeyToken();
          if (externalKeyToken != null)
          {
            if(debug != null)debug.text(16384L, className, strings[15], strings[12]);
            protectedEntry.externalKeyToken = protector.protect(externalKeyToken);
          }
          else
          {
            if(debug != null)debug.text(16384L, className, strings[15], strings[3]);
            protectedEntry.externalKeyToken = null;
          }
          protectedEntry.encodedPrivateKey = protector.protect(e.getKey());
        }
        catch (Exception exception)
        {
          if(debug != null)
          {
            debug.text(16384L, className, strings[15], strings[2]+exception.toString()+strings[23]);
            debug.exception(16384L, className, strings[15], exception);
          }
          throw new IOException(exception.getMessage());
        }
      }
      else
      {
        if(debug != null)debug.text(16384L, className, strings[15], strings[22]+alias+strings[13] + e.getKeyType() +strings[4]);

        protectedEntry = new HWKeyEntryRACF();
        protectedEntry.date = new Date();
        protectedEntry.alias = new String(alias);
        protectedEntry.certOwner = e.getCertOwner();
        protectedEntry.chain = new X509Certificate[1];
        protectedEntry.chain[0] = x509Cert;
        protectedEntry.keyType = e.getKeyType();

        RSAPrivateHWKeySpec keySpec = null;
        PrivateKey privateKey = null;

        try
        {
          keySpec = new RSAPrivateHWKeySpec(e.getKey(), (byte) 0);
          KeyFactory keyFactory;
          // Uses the provider named by strings[25] when it is installed and falls back to the one
          // named by strings[8] otherwise.
          if (Security.getProvider(strings[25]) == null)
          {
            keyFactory = KeyFactory.getInstance(strings[17], strings[8]);
          }
          else
          {
            keyFactory = KeyFactory.getInstance(strings[17], strings[25]);
          }
          privateKey = keyFactory.generatePrivate(keySpec);

          // The record's key bytes are already a hardware key token, so only that token is
          // protected. There is no clear key, which is why the external token and encoded key are
          // null.
          protectedEntry.encToken = new KeyProtector(pin).protect( ((RSAPrivateHWKey)privateKey).getToken() );

          protectedEntry.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)privateKey).getType(),((RSAPrivateHWKey)privateKey).getUsage());
          protectedEntry.externalKeyToken = null;
          protectedEntry.encodedPrivateKey = null;
        }
        catch (Exception exception)
        {
          if(debug != null)debug.exception(16384L,className, strings[15],exception);
          throw new IOException(exception.getMessage());
        }
      }
      if(debug != null)debug.exit(16384L,className, strings[15],protectedEntry);
      return protectedEntry;
    }
    else
    {
      if(debug != null)debug.text(16384L, className, strings[15], strings[16]+alias+strings[7]);
      throw new IOException(strings[16]+alias+strings[7]);
    }
  }

  /*
   * Creates the MessageDigest with the password.
   */
  private MessageDigest createDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    MessageDigest sha1;
    try
    {
      // Picks the provider as getEntry does; if the named provider is missing, the catch below
      // falls back to any provider that offers the algorithm.
      if (Security.getProvider(strings[25]) == null)
      {
        sha1 = MessageDigest.getInstance(strings[53],strings[8]);
      }
      else
      {
        sha1 = MessageDigest.getInstance(strings[53],strings[25]);
      }
    }
    catch (NoSuchProviderException e)
    {
      sha1 = MessageDigest.getInstance(strings[53]);
    }

    // Each char becomes two big-endian bytes; for example, 'A' (0x0041) becomes 0x00, 0x41.
    byte data[] = new byte[password.length * 2];
    int j = 0;

    for (int i=0; i<password.length; i++)
    {
      data[j++] = (byte)(password[i] >> 8);
      data[j++] = (byte)(password[i]);
    }

    // After the update, the temporary copy of the password bytes is zeroed so it does not stay in
    // memory.
    sha1.update(data);

    // clear the password bytes
    for (int i=0; i<data.length; i++)
    {
      data[i] = 0;
    }
    // Adds a fixed class constant, encoded in the charset named by strings[55], after the password
    // bytes.
    sha1.update(strings[54].getBytes(strings[55]));
    return sha1;
  }

  static String formatHexDump(byte[] input_buffer,int on_size,boolean suppresscharOutput)
  {
    String s_out= new String();
    StringBuffer s = new StringBuffer();
    for (int p=0;p<input_buffer.length; p++)
    {
      // on_size must be positive; zero throws ArithmeticException at the first modulo when the
      // input is non-empty.
      if (p % on_size == 0)
      {
        if(!suppresscharOutput)
        {
          // Prints a 4-digit row offset with leading zeros: p=32 gives "10020", and substring(1,5)
          // gives "0020". Offsets wrap every 65536 bytes.
          s_out +=(Integer.toHexString(0x10000 | (p & 0xffff)).substring(1,5)+strings[50]);
        }
      }

      // OR-ing 0x100 keeps two hex digits, so 0x0a gives "10a", which becomes "0a".
      s_out +=""+Integer.toHexString(0x100 | input_buffer[p] & 0xff).substring(1,3);

      if((p>1) & ((p+1)%4==0) )
      {
        s_out +=(" ");
      }

      if (p % on_size == on_size-1 || p == input_buffer.length-1)
      {
        // Pads a short last row with one strings[49] cell per missing byte. With on_size 16 and
        // the last p at 19, p2 runs from 13 down to 2, which makes 12 cells, or 16 - 4.
        for(int p2 =on_size - p % on_size; p2 >1; p2--)
        {
          s_out +=(strings[49]);
          if(p2%4==0)
            s_out +=(" ");
        }

        if(!suppresscharOutput)
        {
          s_out +=(strings[50]);
          // l is the start of the current row and m is one past p, so the text part covers exactly
          // the bytes printed on this row.
          int l = p/on_size*on_size;
          int m = (input_buffer.length < p+1)?input_buffer.length : p+1;

          for (int q = l; ((q<m)&(!suppresscharOutput)); q++)
          {
            // Only printable ASCII from 0x20 to 0x7E is shown as characters.
            if((input_buffer[q]>=0x20)&(input_buffer[q]<=0x7E))
            {
              s_out +=(String.valueOf((char) input_buffer[q]));
            }
            else
            {
              s_out +=("");
            }
          }
        }
        s_out +=("\n");
      }
    }

    return s_out +"\n";
  }

  private static char[] prepare(String s)
  {
    char[] chars = s.toCharArray();
    // An empty array comes back unchanged, a one-character array has that character XORed with
    // 0x7b, and longer arrays are returned as they are.
    if (chars.length == 0)
    {
      return chars;
    }
    if (chars.length < 2)
    {
      while (chars.length == 0)
      {
      }
      chars[0] ^= 0x7b;
    }
    return chars;
  }

  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The XOR mask cycles through five values by index mod 5; the array is changed in place.
      switch (i % 5)
      {
        case 0:
          mask = 97;
          break;
        case 1:
          mask = 13;
          break;
        case 2:
          mask = 4;
          break;
        case 3:
          mask = 83;
          break;
        default:
          mask = 123;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning makes each decoded constant share one String instance across the JVM.
    return new String(chars).intern();
  }
}
