/*
 * Registers the provider once, then checks that an HmacMD5 key generator asked for by provider
 * name comes from it and, given 128 bits, makes a 16-byte key (128 / 8 = 16).
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertEquals;

import java.security.Security;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProviderTest {

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider("IBMJCECCA") == null) {
            Security.addProvider(new IBMJCECCA());
        }
    }

    @Test
    public void providerHandsOutItsOwnKeyGenerator() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("HmacMD5", "IBMJCECCA");
        assertEquals("IBMJCECCA", generator.getProvider().getName());
        generator.init(128);
        SecretKey key = generator.generateKey();
        assertEquals(16, key.getEncoded().length);
    }
}
