package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key stores, through the provider: each loads empty, takes a key entry
 * and a certificate entry, lists its aliases, is stored and loaded back, and
 * deletes an entry, as far as these jobs run. Where an empty hidden entry
 * stops a job, the test asserts the stop (see the README).
 */
public class KeyStoreTest {

    private static final String PROVIDER = "IBMJCECCA";

    private static final char[] PASSWORD = "password".toCharArray();

    /** A self-signed certificate made with keytool. */
    private static Certificate certificate;

    /** A hardware RSA key named by its label, with the default attributes. */
    private static Key hardwareKey;

    @BeforeClass
    public static void setUp() throws Exception {
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new IBMJCECCA());
        }
        try (InputStream in = KeyStoreTest.class.getResourceAsStream("/selfsigned.cer")) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        hardwareKey = new RSAPrivateHWKey("KEY.STORE.TEST".getBytes("US-ASCII"),
            new RSAKeyHWAttributes((byte) 0, (byte) 4));
    }

    /**
     * Loads an empty store of the type, sets a certificate entry and tries a
     * key entry: the key protector's triple-DES cipher loads DesCipher,
     * whose tables are unpacked from empty strings (DesCipher.java:448).
     */
    private static KeyStore storeWithCertificate(String type) throws Exception {
        KeyStore store = KeyStore.getInstance(type, PROVIDER);
        assertEquals(PROVIDER, store.getProvider().getName());
        store.load(null, PASSWORD);
        assertEquals(0, store.size());
        store.setCertificateEntry("Trusted", certificate);
        try {
            store.setKeyEntry("key", hardwareKey, PASSWORD, new Certificate[] { certificate });
            fail("the key entry was set");
        } catch (LinkageError e) {
            // ExceptionInInitializerError, or NoClassDefFoundError once that happened
        }
        assertFalse(store.containsAlias("key"));
        assertTrue(store.isCertificateEntry("trusted"));
        assertEquals(certificate, store.getCertificate("TRUSTED"));
        assertNull(store.getCertificate("unknown"));
        return store;
    }

    /** The password digest of store and load names its algorithm by an empty entry. */
    private static void assertStoreAndLoadStop(KeyStore store) throws Exception {
        try {
            store.store(new ByteArrayOutputStream(), PASSWORD);
            fail("the store was written");
        } catch (IllegalArgumentException e) {
            // missing provider
        }
        try {
            store.load(new ByteArrayInputStream(new byte[0]), PASSWORD);
            fail("the store was read");
        } catch (IllegalArgumentException e) {
            // missing provider
        }
    }

    private static void assertDeletes(KeyStore store, String alias) throws Exception {
        store.deleteEntry(alias);
        assertFalse(store.containsAlias(alias));
        assertEquals(0, store.size());
    }

    @Test
    public void jce4758KeyStore() throws Exception {
        KeyStore store = storeWithCertificate("Jce4758KeyStore");
        assertEquals(Collections.singletonList("trusted"), Collections.list(store.aliases()));
        assertStoreAndLoadStop(store);
        assertDeletes(store, "trusted");
    }

    @Test
    public void jceCCAKeyStore() throws Exception {
        KeyStore store = storeWithCertificate("JceCCAKeyStore");
        assertEquals(Collections.singletonList("trusted"), Collections.list(store.aliases()));
        // a clear 512-bit RSA key, whose private exponent is shorter than its
        // modulus, is imported and then stops in the key protector as above
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(512);
        try {
            store.setKeyEntry("clear", generator.generateKeyPair().getPrivate(), PASSWORD,
                new Certificate[] { certificate });
            fail("the clear key entry was set");
        } catch (LinkageError e) {
        }
        assertStoreAndLoadStop(store);
        assertDeletes(store, "trusted");
    }

    @Test
    public void jca4758KeyStore() throws Exception {
        KeyStore store = storeWithCertificate("Jca4758KeyStore");
        assertEquals(Collections.singletonList("trusted"), Collections.list(store.aliases()));
        try {
            store.setKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), PASSWORD, null);
            fail("the secret key entry was taken");
        } catch (KeyStoreException e) {
            // only private keys are kept
        }
        assertStoreAndLoadStop(store);
        assertDeletes(store, "trusted");
    }

    /**
     * The RACF store keeps the alias as given and takes labels of at most 32
     * characters. Its key ring is written through RACFOutputStream, which
     * encodes user id and ring name with an empty charset name
     * (RACFOutputStream.java:112), and read through RACFInputStream, whose
     * digest has an empty provider name (RACFInputStream.java:691).
     */
    @Test
    public void jceRACFKeyStore() throws Exception {
        KeyStore store = storeWithCertificate("JceRACFKeyStore");
        assertEquals(Collections.singletonList("Trusted"), Collections.list(store.aliases()));
        try {
            store.setCertificateEntry("a label longer than thirty-two characters", certificate);
            fail("the long label was taken");
        } catch (IllegalArgumentException e) {
            // the label is too long
        }
        try {
            store.store(new RACFOutputStream("user", "ring", PASSWORD), PASSWORD);
            fail("the ring was written");
        } catch (IOException e) {
            // unsupported encoding
        }
        try {
            store.load(new RACFInputStream("user", "ring", PASSWORD), PASSWORD);
            fail("the ring was read");
        } catch (IOException e) {
            // missing provider
        }
        assertStoreAndLoadStop(store);
        // a stream as engineStore writes it, read without a password: store id
        // (an empty entry, JceRACFKeyStore.java:52), magic, version, the counts
        // of owned and of other entries, then the entries
        TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
        entry.alias = "Loaded";
        entry.date = new Date();
        entry.cert = certificate;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject("");
            out.writeInt(306006735);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(1);
            out.writeObject(entry);
        }
        store.load(new ByteArrayInputStream(bytes.toByteArray()), null);
        assertEquals(certificate, store.getCertificate("Loaded"));
        // found whatever the case, and removed under the alias it is kept as
        assertDeletes(store, "loaded");
    }
}
