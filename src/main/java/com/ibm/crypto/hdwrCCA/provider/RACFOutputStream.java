/*
 * Buffers written bytes and, on flush, reads them back as a Java serialization stream of key-store
 * entries. It checks the stream's header and a password-seeded digest, then re-encodes each entry
 * as a length-prefixed record and sends it through RACF.putRecords with the user id and label
 * fixed at construction. The constructor validates and encodes those values and copies the
 * password, and the write methods only append to the buffer. Close sends nothing, so data must be
 * flushed first. Entries pass from flush through writeEntryHeader or writeEntry into writeRecord,
 * and certificates deeper in key chains are emitted afterwards by writeChainCertificates.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

// This class streams output to RACF
public class RACFOutputStream extends OutputStream {

  /**
   * flush accepts the buffered stream only when its second and third values equal these two
   * constants and its leading String equals expectedHeader.
   */
  private static final int MAGIC_NUMBER = 306006735;
  private static final int FORMAT_VERSION = 1;
  private static final String expectedHeader;

  /**
   * Set at the end of a successful constructor and cleared by close; write and flush throw an
   * IOException when it is false.
   */
  private boolean open = false;

  /**
   * Holds every byte written since the last successful flush; flush reads it as a whole and resets
   * it only after validation passes.
   */
  ByteArrayOutputStream buffer = null;

  private String userId = null;
  private String label = null;
  /**
   * Encoded once in the constructor with charsetName and passed unchanged to every putRecords
   * call.
   */
  private byte[] userIdBytes = null;
  private byte[] labelBytes = null;
  /**
   * Private copy of the caller's password; it seeds the stream digest in createDigest and unlocks
   * keys in protectPrivateKey.
   */
  private char[] password = null;

  /**
   * charsetName encodes the user id, label, owner and alias texts and converted key tokens;
   * tokenCharsetName is the encoding key tokens are decoded from.
   */
  private static String charsetName;
  private static String tokenCharsetName;

  /**
   * Null when tracing is off; trace calls are guarded by a null check.
   */
  private static Debug debug;
  private static String debugSourceClass;

  private static final int TYPE_ONE = 0x0001;

  /**
   * Upper bounds checked by the constructor: label length in characters, and user id length after
   * uppercasing.
   */
  private static final int MAX_LABEL_LENGTH = 237;
  private static final int MAX_USER_ID_LENGTH = 8;

  // Literal strings and parameters that are used by this class.
  private static final String[] strings;
  /**
   * Used by xorChars on one-character strings and by xorString at every index i with i % 5 == 4.
   */
  private static final char xorKey = 'D';



  /**
   * Validates the label (non-null, 1 to 237 characters) and the uppercased user id (at most 8
   * characters), encodes both once with charsetName for later use by putRecords, keeps a private
   * copy of the password and opens an empty buffer. Any failed check throws before open is set, so
   * a rejected stream is never handed back to the caller.
   */
  public RACFOutputStream(String userId_, String label_, char[] password_)
         throws IOException {
    if (debug != null) {
      Object[] paramVals = new Object[] {userId_, label_};
      debug.entry(16384L, debugSourceClass, strings[16], paramVals);
    }
    // The null check comes first so the length checks below cannot fail on a null label.
    if (label_ == null) {
      Exception ex = new IllegalArgumentException(strings[12]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[16], ex);
        debug.exit(16384L, debugSourceClass, strings[16]);
      }
      throw (IllegalArgumentException) ex;
    }
    if (label_.length() < 1) {
      Exception ex = new IllegalArgumentException(strings[15]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[16], ex);
        debug.exit(16384L, debugSourceClass, strings[16]);
      }
      throw (IllegalArgumentException) ex;
    }
    if (label_.length() > MAX_LABEL_LENGTH) {
      Exception ex = new IllegalArgumentException(strings[10]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[16], ex);
        debug.exit(16384L, debugSourceClass, strings[16]);
      }
      throw (IllegalArgumentException) ex;
    }
    label = new String(label_);

    // A null password is replaced by the characters of a fixed string from the table, so
    // createDigest and KeyProtector receive an array in both cases.
    if (password_ == null) {
      password = strings[13].toCharArray();
    } else {
      // Make our own copy of the password
      password = (char[]) password_.clone();
    }

    // A null user id becomes an empty string and passes the length check; otherwise it is
    // uppercased before the check, so "abcdefgh" (8 characters) is accepted as "ABCDEFGH" while a
    // 9-character id is rejected.
    if (userId_ == null) {
      userId = new String("");
    } else {
      // Store the user id in uppercase.
      userId = new String(userId_.toUpperCase());
    }

    if (userId.length() > MAX_USER_ID_LENGTH) {
      Exception ex = new IllegalArgumentException(strings[11]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[16], ex);
        debug.exit(16384L, debugSourceClass, strings[16]);
      }
      throw (IllegalArgumentException) ex;
    }

    // Encoding happens once here; an unsupported charsetName is reported as an IOException from
    // the constructor instead of on each flush.
    try {
      userIdBytes = userId.getBytes(charsetName);
      labelBytes = label.getBytes(charsetName);
    } catch (UnsupportedEncodingException ex1) {
      IOException ex = new IOException(strings[14] + ex1.getMessage());
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[16], ex1);
        debug.exception(16384L, debugSourceClass, strings[16], ex);
        debug.exit(16384L, debugSourceClass, strings[16]);
      }
      throw (IOException) ex;
    }

    // buffer and open are set only after every check has passed.
    buffer = new ByteArrayOutputStream();
    open = true;
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[16]);
    }
  }



  /**
   * Appends the low byte of b to the buffer; nothing is parsed or sent until flush. Throws an
   * IOException after close.
   */
  @Override
  public void write(int b) throws IOException {
    if (debug != null) {
      Object[] paramVals = new Object[] {b};
      debug.entry(16384L, debugSourceClass, strings[1], paramVals);
    }
    if (!open) {
      Exception ex = new IOException(strings[0]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[1], ex);
        debug.exit(16384L, debugSourceClass, strings[1]);
      }
      throw (IOException) ex;
    }

    buffer.write(b);
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[1]);
    }
  }



  /**
   * Appends the whole array to the buffer, or throws after close. When tracing, the array is
   * dumped in hex first.
   */
  @Override
  public void write(byte[] b) throws IOException {
    if (debug != null) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      String b2 = (null == b) ? "" : encoder.encodeBuffer(b);
      Object[] paramVals = new Object[] {b2};
      debug.entry(16384L, debugSourceClass, strings[1], paramVals);
    }
    if (!open) {
      Exception ex = new IOException(strings[0]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[1], ex);
        debug.exit(16384L, debugSourceClass, strings[1]);
      }
      throw (IOException) ex;
    }
    buffer.write(b);
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[1]);
    }
  }


  
  /**
   * Appends len bytes starting at offset; ByteArrayOutputStream checks the bounds. The trace dumps
   * the whole array, not just the slice.
   */
  @Override
  public void write(byte[] b, int offset, int len) throws IOException {
    if (debug != null) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      String b2 = (null == b) ? "" : encoder.encodeBuffer(b);
      Object[] paramVals = new Object[] {b2, offset, len};
      debug.entry(16384L, debugSourceClass, strings[1], paramVals);
    }
    if (!open) {
      Exception ex = new IOException(strings[0]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[1], ex);
        debug.exit(16384L, debugSourceClass, strings[1]);
      }
      throw (IOException) ex;
    }
    buffer.write(b, offset, len);
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[1]);
    }
  }



  /**
   * Marks the stream closed so later writes and flushes throw. It does not flush, so bytes written
   * since the last flush are never sent. A second close does nothing.
   */
  @Override
  public void close() throws IOException {
    if (debug != null) {
      debug.entry(16384L, debugSourceClass, strings[9]);
    }
    if (open) {
      open = false;
      // Closing a ByteArrayOutputStream has no effect on its contents.
      if (buffer != null) {
        buffer.close();
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[9]);
    }
  }



  /**
   * Parses the whole buffer in one pass. It seeds a digest with the password and wraps the bytes
   * in a DigestInputStream so each byte the ObjectInputStream pulls updates the digest. It then
   * reads the header, converts each entry into records in a separate stream, compares digests,
   * clears the buffer, appends leftover chain certificates and sends everything. Failures are
   * reported as IOException; an UnsupportedEncodingException from createDigest is not caught here
   * because it is itself an IOException.
   */
  @Override
  public void flush() throws IOException {
    if (debug != null) {
      debug.entry(16384L, debugSourceClass, strings[36]);
    }
    if (!open) {
      Exception ex = new IOException(strings[0]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[36], ex);
        debug.exit(16384L, debugSourceClass, strings[36]);
      }
      throw (IOException) ex;
    }

    if (buffer == null) {
      Exception ex = new IOException(strings[42]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[36], ex);
        debug.exit(16384L, debugSourceClass, strings[36]);
      }
      throw (IOException) ex;
    }

    // An empty buffer means nothing to send; returning here also makes a flush right after a
    // successful one a no-op.
    if (buffer.size() == 0) {
      if (debug != null) {
        debug.text(16384L, debugSourceClass, strings[36], strings[39]);
        debug.exit(16384L, debugSourceClass, strings[36]);
      }
      return;
    }

    ByteArrayInputStream istream = null;
    int nChainEntries;
    // alreadyProcessedCerts records each certificate already written; chainCertificates queues the
    // non-first certificates of key chains for writeChainCertificates.
    Vector alreadyProcessedCerts = new Vector();
    Vector chainCertificates = new Vector();
    // Records are built in a separate stream, so the buffer is untouched until all entries have
    // been converted and verified.
    ByteArrayOutputStream chains = new ByteArrayOutputStream();
    DataOutputStream output_stream = new DataOutputStream(chains);

    // Create an input stream from the output buffer
    istream = new ByteArrayInputStream(buffer.toByteArray());

    MessageDigest digest = null;
    ObjectInputStream oistream = null;

    // The digest must be seeded with the password before the DigestInputStream reads any byte,
    // because every byte read from then on is added to it, including the serialization header
    // consumed by the ObjectInputStream constructor.
    try {
      digest = createDigest(password);
    } catch (NoSuchAlgorithmException ex1) {
      IOException ex = new IOException(strings[38] + ex1.getMessage());
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[36], ex1);
        debug.exception(16384L, debugSourceClass, strings[36], ex);
        debug.exit(16384L, debugSourceClass, strings[36]);
      }
      throw (IOException) ex;
    }
    try {
      // Create an ObjectInputStream from the input stream
      oistream = new ObjectInputStream(new DigestInputStream(istream, digest));
    } catch (Exception ex1) {
      IOException ex = new IOException(strings[44] + ex1.getMessage());
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[36], ex1);
        debug.exception(16384L, debugSourceClass, strings[36], ex);
        debug.exit(16384L, debugSourceClass, strings[36]);
      }
      throw (IOException) ex;
    }

    // The stream must start with a String object followed by four ints: magic number, format
    // version, header entry count and chain entry count. A missing value or a non-String first
    // object ends in the IOException below.
    int nHeaderEntries = 0;
    int formatVersion = 0;
    int magicNum = 0;
    String integrityFlag = null;
    try {
      integrityFlag = (String) oistream.readObject();
      magicNum = oistream.readInt();
      formatVersion = oistream.readInt();
      nHeaderEntries = oistream.readInt();
      nChainEntries = oistream.readInt();
    } catch (Exception ex1) {
      IOException ex = new IOException(strings[40] + ex1.getMessage());
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[36], ex1);
        debug.exception(16384L, debugSourceClass, strings[36], ex);
        debug.exit(16384L, debugSourceClass, strings[36]);
      }
      throw (IOException) ex;
    }
    int nEntries = nHeaderEntries + nChainEntries;

    // Validate the input stream header. Then process each entry until
    // all are processed.
    if ( (magicNum == MAGIC_NUMBER) && (formatVersion == FORMAT_VERSION) &&
         (integrityFlag.equals(expectedHeader))) {

      Object entry;
      // With nHeaderEntries 2 and nChainEntries 3, five objects are read: objects 0 and 1 become
      // owner records via writeEntryHeader, and objects 2 to 4 become certificate or key records
      // via writeEntry.
      for (int i = 0; i < nEntries; i++) {
        if (debug != null) {
          debug.text(16384L, debugSourceClass, strings[36],
                     strings[41] + i + "");
        }
        try {
          // Get next object from input stream
          entry = oistream.readObject();
        } catch (Exception ex1) {
          IOException ex = new IOException(strings[37] + ex1.getMessage());
          if (debug != null) {
            debug.exception(16384L, debugSourceClass, strings[36], ex1);
            debug.exception(16384L, debugSourceClass, strings[36], ex);
            debug.exit(16384L, debugSourceClass, strings[36]);
          }
          throw (IOException) ex;
        }

        // Process header or chain entry from ObjectInputStream object
        if (i < nHeaderEntries) {
          writeEntryHeader(entry, output_stream);
        } else {
          writeEntry(entry, output_stream, alreadyProcessedCerts,
                     chainCertificates);
        }
      }
      // Verify package. If verification fails, an IOException is thrown.
      if (password != null && nEntries != 0) {
        // Get computed hash
        byte[] computedHash = digest.digest();

        // Get the stored hash
        byte[] storedHash = new byte[computedHash.length];
        // The stored hash is the next computedHash.length bytes after the last entry; readFully
        // throws if fewer remain, which also ends the flush with an IOException.
        oistream.readFully(storedHash);

        // compare hashes
        for (int i = 0; i < computedHash.length; i++) {
          // Bytes are compared one by one, and the first mismatch rejects the whole stream before
          // anything is sent or the buffer is cleared.
          if (computedHash[i] != storedHash[i]) {
            IOException ex = new IOException(strings[43]);
            if (debug != null) {
              debug.exception(16384L, debugSourceClass, strings[36], ex);
              debug.exit(16384L, debugSourceClass, strings[36]);
            }
            throw (IOException) ex;
          }
        }
      }
    } else {
      // A header mismatch throws without touching the buffer, so the rejected bytes stay buffered.
      IOException ex = new IOException(strings[45]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[36], ex);
        debug.exit(16384L, debugSourceClass, strings[36]);
      }
      throw (IOException) ex;
    }

    // Cleared only after the header and digest checks pass and before sending, so the buffered
    // bytes are not kept if putRecords below throws.
    buffer.reset();

    // Append the chain certificates that were not written yet
    nChainEntries += writeChainCertificates(output_stream,
                                            alreadyProcessedCerts,
                                            chainCertificates);

    // Now send the buffer with all the chains, keys and certs to put
    // the data in RACF
    putRecords(chains, nHeaderEntries, nChainEntries);

    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[36]);
    }
  }


  /**
   * Turns one header object into a type 0 record that carries only the certificate owner and
   * alias. It accepts the same two entry classes as writeEntry and rejects anything else with an
   * IOException, which aborts the flush.
   */
  private void writeEntryHeader(Object entry,
                                DataOutputStream output_stream)
                                throws IOException {
    if (debug != null) {
      Object[] paramVals = new Object[] {entry, output_stream};
      debug.entry(16384L, debugSourceClass, strings[34], paramVals);
    }
    String certOwner = null;
    String certAlias = null;

    if (entry instanceof TrustedCertEntryRACF) {
      TrustedCertEntryRACF entRACF = (TrustedCertEntryRACF) entry;
      certOwner = entRACF.certOwner;
      certAlias = entRACF.alias;
    } else if (entry instanceof HWKeyEntryRACF) {
      HWKeyEntryRACF entRACF = (HWKeyEntryRACF) entry;
      certOwner = entRACF.certOwner;
      certAlias = entRACF.alias;
    } else {
      IOException ex = new IOException(strings[35]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[34], ex);
        debug.exit(16384L, debugSourceClass, strings[34]);
      }
      throw (IOException) ex;
    }

    // Write Owner name record.
    writeRecord(output_stream, 0, certOwner,
                certAlias, null, null);

    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[34]);
    }
  }



  /**
   * Turns one chain object into a single record: a trusted certificate entry becomes type 2 with
   * its certificate, and a key entry becomes type 8 with its first chain certificate and the key
   * from protectPrivateKey. The written certificate is recorded in processedCerts, and the rest of
   * a key's chain is queued in chainCertificates for writeChainCertificates.
   */
  private void writeEntry(Object entry,
                          DataOutputStream output_stream, Vector processedCerts,
                          Vector chainCertificates) throws IOException {
    if (debug != null) {
      Object[] paramVals = new Object[] {entry, output_stream, processedCerts,
                                         chainCertificates};
      debug.entry(16384L, debugSourceClass, strings[47], paramVals);
    }
    int entry_type;
    // The default of 1 makes the chain loop below do nothing for trusted certificate entries,
    // whose certChain stays null.
    int length = 1;
    Certificate[] certChain = null;
    Certificate certificate = null;
    String certAlias = null;
    byte[] encodedCert = null;
    byte[] encodedKey = null;

    if (entry instanceof TrustedCertEntryRACF) {
      TrustedCertEntryRACF entRACF = (TrustedCertEntryRACF) entry;
      entry_type = 2;
      certAlias = entRACF.alias;
      certificate = entRACF.cert;
    } else if (entry instanceof HWKeyEntryRACF) {
      HWKeyEntryRACF entRACF = (HWKeyEntryRACF) entry;
      entry_type = 8;
      certAlias = entRACF.alias;
      // The chain length decides how many extra certificates are queued; chain[0] goes into this
      // record, so a chain of 3 queues chain[1] and chain[2].
      length = entRACF.chain.length;
      certificate = entRACF.chain[0];
      certChain = entRACF.chain;
      encodedKey = protectPrivateKey(entRACF);
    } else {
      IOException ex = new IOException(strings[35]);
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[47], ex);
        debug.exit(16384L, debugSourceClass, strings[47]);
      }
      throw (IOException) ex;
    }
    try {
      encodedCert = certificate.getEncoded();
    } catch (CertificateEncodingException ex1) {
      IOException ex = new IOException(strings[46] + ex1.getMessage());
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[47], ex1);
        debug.exception(16384L, debugSourceClass, strings[47], ex);
        debug.exit(16384L, debugSourceClass, strings[47]);
      }
      throw (IOException) ex;
    }

    // We've written the certificate, no need to write it again later.
    processedCerts.add(certificate);

    // Now that we've written the first certificate, add the rest of the
    // certificates in the chain to the Vector of chain certificates, that
    // will be written later.
    for (int i = 1; i < length; i++) {
      // By using add, duplicate certificates will be allowed.
      chainCertificates.add(certChain[i]);
    }

    writeRecord(output_stream, entry_type, null,
                certAlias, encodedCert, encodedKey);
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[47]);
    }
  }


  /**
   * Recovers the stored private key material with a KeyProtector built from the password and
   * returns the bytes for the key field of the type 8 record. For key types 2 and 3, the recovered
   * token is decoded as text in tokenCharsetName and re-encoded in charsetName. Any other type
   * returns the recovered encodedPrivateKey bytes as they are. Recovery and encoding failures
   * become an IOException.
   */
  private byte[] protectPrivateKey(HWKeyEntryRACF entRACF)
          throws IOException {
    if (debug != null) {
      debug.entry(16384L, debugSourceClass, strings[7], entRACF);
    }
    byte[] encodedKey = null;
    // The protector is keyed with the same password that seeded the stream digest.
    KeyProtector protector = new KeyProtector(password);
    try {
      if ( (entRACF.keyType == 2) ||
           (entRACF.keyType == 3)) {
        // Key types 2 and 3 carry an encrypted token that is re-encoded
        if (debug != null) {
          debug.text(16384L, debugSourceClass, strings[7],
                     strings[4] + entRACF.keyType);
        }
        String key;
        byte[] rawKey = null;
        switch (entRACF.keyType) {
        case 2:
        case 3:
          rawKey = protector.recover(entRACF.encToken);
          break;
        }
        try {
          // Going through a String keeps the token's characters while changing their byte encoding
          // from tokenCharsetName to charsetName.
          key = new String(rawKey, tokenCharsetName);
          encodedKey = key.getBytes(charsetName);
        } catch (UnsupportedEncodingException ex1) {
          IOException ex = new IOException(strings[5] + ex1.getMessage());
          if (debug != null) {
            debug.exception(16384L, debugSourceClass, strings[7], ex1);
            debug.exception(16384L, debugSourceClass, strings[7], ex);
            debug.exit(16384L, debugSourceClass, strings[7]);
          }
          throw (IOException) ex;
        }
      } else {
        encodedKey = protector.recover(entRACF.encodedPrivateKey);
      }
    } catch (UnrecoverableKeyException ex1) {
      IOException ex = new IOException(strings[6] + ex1.getMessage());
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[7], ex1);
        debug.exception(16384L, debugSourceClass, strings[7], ex);
        debug.exit(16384L, debugSourceClass, strings[7]);
      }
      throw (IOException) ex;
    } catch (NoSuchAlgorithmException ex1) {
      IOException ex = new IOException(strings[8] + ex1.getMessage());
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[7], ex1);
        debug.exception(16384L, debugSourceClass, strings[7], ex);
        debug.exit(16384L, debugSourceClass, strings[7]);
      }
      throw (IOException) ex;
    }

    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[7]);
    }
    return encodedKey;
  }


  /**
   * Writes a type 2 record, with no owner or alias, for each queued chain certificate not already
   * in processedCerts, and returns how many it wrote so flush can add them to the count passed on.
   * Example: key entries with chains [leafA, ca] and [leafB, ca] queue ca twice; the first is
   * written and added to processedCerts, the second is skipped, and the result is 1.
   */
  private int writeChainCertificates(DataOutputStream output_stream,
                          Vector processedCerts,
                          Vector chainCertificates) throws IOException {
    if (debug != null) {
      Object[] paramVals = new Object[] {output_stream, processedCerts,
                                         chainCertificates};
      debug.entry(16384L, debugSourceClass, strings[48], paramVals);
    }
    int i, length = 0;
    byte[] encodedCert;

    // Write out the certificates that were part of chains
    for (i = 0; i < chainCertificates.size(); ++i) {
      // Vector.contains compares with equals, so a certificate already written anywhere in the
      // stream, as a trusted certificate entry or as the first certificate of a key entry, is not
      // written again.
      if (!processedCerts.contains(chainCertificates.elementAt(i))) {
        ++length;
        processedCerts.add(chainCertificates.elementAt(i));
        try {
          encodedCert = ( (Certificate) chainCertificates.elementAt(i)).
                        getEncoded();
        } catch (CertificateEncodingException ex1) {
          IOException ex = new IOException(strings[46] + ex1.getMessage());
          if (debug != null) {
            debug.exception(16384L, debugSourceClass, strings[48], ex1);
            debug.exception(16384L, debugSourceClass, strings[48], ex);
            debug.exit(16384L, debugSourceClass, strings[48]);
          }
          throw (IOException) ex;
        }
        writeRecord(output_stream, 2,
                    null, null, encodedCert, null);
      }
    }
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[48], length);
    }
    return length;
  }


  /**
   * Appends one record to the DataOutputStream: five big-endian ints (entry type, owner length,
   * alias length, certificate length, key length), then the owner, alias, certificate and key
   * bytes, each omitted when its length is 0. Example: a 3-character alias with a 900-byte
   * certificate and no owner or key gives 20 + 3 + 900 = 923 bytes.
   */
  private void writeRecord(DataOutputStream output_stream,
                           int entry_type, String certOwner,
                           String certAlias, byte[] encodedCert,
                           byte[] encodedKey) throws IOException {
    if (debug != null) {
      Object[] paramVals = new Object[]
          {output_stream, entry_type, certAlias,
          certOwner, certAlias, encodedCert};
      debug.entry(16384L, debugSourceClass, strings[28], paramVals);
    }

    // Owner and alias lengths are counted in characters, and exactly that many bytes of their
    // charsetName encoding are written below.
    int owner_len = (certOwner == null) ? 0 : certOwner.length();
    int alias_len = (certAlias == null) ? 0 : certAlias.length();
    int cert_len = (encodedCert == null) ? 0 : encodedCert.length;
    int key_len = (encodedKey == null) ? 0 : encodedKey.length;
    if (debug != null) {
      debug.text(16384L, debugSourceClass, strings[28],
                 strings[25] + certAlias + strings[33] + entry_type +
                 strings[30] + certOwner + strings[26] +
                 owner_len + strings[23] + alias_len +
                 strings[31] + cert_len + strings[27] + key_len
                 + "");
    }

    // The counts come before the fields they describe and in the same order, so changing one order
    // means changing the other.
    output_stream.writeInt(entry_type);
    output_stream.writeInt(owner_len);
    output_stream.writeInt(alias_len);
    output_stream.writeInt(cert_len);
    output_stream.writeInt(key_len);
    if (owner_len > 0) {
      try {
        // charset name + offset + length
        output_stream.write(certOwner.getBytes(charsetName), 0,
                            certOwner.length());
      } catch (UnsupportedEncodingException ex1) {
        IOException ex = new IOException(strings[24] + certOwner +
                             strings[32] + ex1.getMessage());
        if (debug != null) {
          debug.exception(16384L, debugSourceClass, strings[28], ex1);
          debug.exception(16384L, debugSourceClass, strings[28], ex);
          debug.exit(16384L, debugSourceClass, strings[28]);
        }
        throw (IOException) ex;
      }
    }
    if (alias_len > 0) {
      try {
        // charset name + offset + length
        output_stream.write(certAlias.getBytes(charsetName), 0,
                            certAlias.length());
      } catch (UnsupportedEncodingException ex1) {
        IOException ex = new IOException(strings[29] + certAlias +
                             strings[32] + ex1.getMessage());
        if (debug != null) {
          debug.exception(16384L, debugSourceClass, strings[28], ex1);
          debug.exception(16384L, debugSourceClass, strings[28], ex);
          debug.exit(16384L, debugSourceClass, strings[28]);
        }
        throw (IOException) ex;
      }
    }

    if (cert_len > 0) {
      output_stream.write(encodedCert, 0, encodedCert.length);
    }
    if (key_len > 0) {
      output_stream.write(encodedKey, 0, key_len);
    }
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[28]);
    }
  }



  /**
   * Hands the concatenated records, the user id and label bytes, and the header and record counts
   * to RACF.putRecords, with RACF tracing turned on when this class traces. Any exception from
   * that call is wrapped in an IOException.
   */
  private void putRecords(ByteArrayOutputStream buffer, int nHeaderEntries,
                          int nEntries) throws IOException {
    if (debug != null) {
      Object[] paramVals = new Object[] {buffer, nHeaderEntries, nEntries};
      debug.entry(16384L, debugSourceClass, strings[2], paramVals);
    }
    int status;
    RACFResults results = new RACFResults();
    RACF racf = new RACF();

    if (debug != null) {
      racf.setDebug(true);
    }
    status = 0;
    try {
      // The count after nHeaderEntries is the number of non-header records, including the chain
      // certificates added by writeChainCertificates.
      racf.putRecords(results, userIdBytes, labelBytes, nHeaderEntries, nEntries,
                      buffer.toByteArray());
    } catch (Exception ex1) {
      IOException ex = new IOException(strings[3] + ex1.getMessage());
      if (debug != null) {
        debug.exception(16384L, debugSourceClass, strings[2], ex1);
        debug.exception(16384L, debugSourceClass, strings[2], ex);
        debug.exit(16384L, debugSourceClass, strings[2]);
      }
      throw (IOException) ex;
    }

    results.checkResults();
    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[2]);
    }
  }


  /**
   * Builds the MessageDigest for the incoming stream. It is fed the password, two bytes per char
   * with the high byte first, then the bytes of a fixed string from the table in the strings[22]
   * encoding, so the stream's bytes are hashed after those two prefixes. The digest check in flush
   * passes only if the stream was hashed the same way.
   */
  private MessageDigest createDigest(char[] pPassword)
          throws NoSuchAlgorithmException, UnsupportedEncodingException {
    if (debug != null) {
      debug.entry(16384L, debugSourceClass, strings[17]);
    }
    byte[] key = null;
    MessageDigest md = null;

    // Get a Message Digest object for generating the Hash
    try {
      // The algorithm is looked up with one named provider, then a second, then any installed
      // provider. Only a missing provider moves on to the next step; a missing algorithm is thrown
      // to flush.
      md = MessageDigest.getInstance(strings[19],
                                     strings[21]);
    } catch (NoSuchProviderException e) {
      try {
        md = MessageDigest.getInstance(strings[19], strings[18]);
      } catch (NoSuchProviderException e1) {
        md = MessageDigest.getInstance(strings[19]);
      }
    }

    // convert the password to bytes, high byte first
    int keylen = pPassword.length;
    key = new byte[2*keylen];
    int end=0;
    for(int i=0; i< keylen; i++){
        // Example: the char 'A' (0x0041) gives the bytes 0x00 then 0x41, and the char 0x263A gives
        // 0x26 then 0x3A.
        key[end++] = (byte)((int)pPassword[i] >> 8);
        key[end++] = (byte)((int)pPassword[i]);            
    }

    md.update(key);
    
    // clear the keyBytes
    for (int i = 0; i < key.length; i++) {
      // The temporary key bytes are zeroed once the digest has absorbed them, so the password does
      // not stay in this array.
      key[i] = (byte) 0;
    }

    // add the fixed string to the hash
    md.update(strings[20].getBytes(strings[22]));

    if (debug != null) {
      debug.exit(16384L, debugSourceClass, strings[17], md);
    }
    return md;
  }


  // Convert the string to a char array; a one-character string gets
  // an extra XOR on its character, an empty one is returned as it is.
  private static char[] xorChars(String source) {
    char[] dest = source.toCharArray();
    if (dest.length == 0) {
      return dest;
    }
    // Combined with xorString, a one-character string has its character XORed with xorKey here and
    // with 10 at index 0 there.
    if (dest.length < 2) {
      dest[0] ^= xorKey;
    }

    return dest;
  }

  // Convert a char array to a String, performing decryption
  // in the process.
  private static String xorString(char[] xorChars) {
    for (int i = 0; i < xorChars.length; i++) {
      // The mask cycles every five positions: indices 0 to 4 use 10, 37, 66, 107 and xorKey, so
      // index 7 (7 % 5 == 2) uses 66. The array passed in is modified in place.
      xorChars[i] ^= i % 5 == 0 ? 10 : i % 5 == 1 ? 37 :
          i % 5 == 2 ? 66 : i % 5 == 3 ? 107 : xorKey;
    }

    // intern returns the pooled String for equal contents.
    return new String(xorChars).intern();
  }


  // Global array initializer.
  static {
    // Class initialization fills expectedHeader, the strings table, the two charset names, the
    // debug instance and the trace source name before any constructor or method of this class
    // runs.
    expectedHeader = xorString(xorChars(""));
    // The methods above use indices 0 through 48, so the size must grow if a higher index is
    // added.
    strings = new String[49];
    strings[0] = xorString(xorChars(""));
    strings[1] = xorString(xorChars(""));
    strings[2] = xorString(xorChars(""));
    strings[3] = xorString(xorChars(""));
    strings[4] = xorString(xorChars(""));
    strings[5] = xorString(xorChars(""));
    strings[6] = xorString(xorChars(""));
    strings[7] = xorString(xorChars(""));
    strings[8] = xorString(xorChars(""));
    strings[9] = xorString(xorChars(""));
    strings[10] = xorString(xorChars(""));
    strings[11] = xorString(xorChars(""));
    strings[12] = xorString(xorChars(""));
    strings[13] = xorString(xorChars(""));
    strings[14] = xorString(xorChars(""));
    strings[15] = xorString(xorChars(""));
    strings[16] = xorString(xorChars(""));
    strings[17] = xorString(xorChars(""));
    strings[18] = xorString(xorChars(""));
    strings[19] = xorString(xorChars(""));
    strings[20] = xorString(xorChars(""));
    strings[21] = xorString(xorChars(""));
    strings[22] = xorString(xorChars(""));
    strings[23] = xorString(xorChars(""));
    strings[24] = xorString(xorChars(""));
    strings[25] = xorString(xorChars(""));
    strings[26] = xorString(xorChars(""));
    strings[27] = xorString(xorChars(""));
    strings[28] = xorString(xorChars(""));
    strings[29] = xorString(xorChars(""));
    strings[30] = xorString(xorChars(""));
    strings[31] = xorString(xorChars(""));
    strings[32] = xorString(xorChars(""));
    strings[33] = xorString(xorChars(""));
    strings[34] = xorString(xorChars(""));
    strings[35] = xorString(xorChars(""));
    strings[36] = xorString(xorChars(""));
    strings[37] = xorString(xorChars(""));
    strings[38] = xorString(xorChars(""));
    strings[39] = xorString(xorChars(""));
    strings[40] = xorString(xorChars(""));
    strings[41] = xorString(xorChars(""));
    strings[42] = xorString(xorChars(""));
    strings[43] = xorString(xorChars(""));
    strings[44] = xorString(xorChars(""));
    strings[45] = xorString(xorChars(""));
    strings[46] = xorString(xorChars(""));
    strings[47] = xorString(xorChars(""));
    strings[48] = xorString(xorChars(""));

    // Initialize the charset names and the debug facility.
    String key;
    key = xorString(xorChars(""));
    charsetName = key;

    key = xorString(xorChars(""));
    tokenCharsetName = key;

    key = xorString(xorChars(""));

    // The value derived just before selects the debug facility; if it is null, the guards above
    // turn tracing off.
    debug = Debug.getInstance(key);


    key = xorString(xorChars(""));

    // Class name passed to every trace call.
    debugSourceClass = key;

  }
}
