package com.ibm.crypto.hdwrCCA.provider;

import java.security.cert.Certificate;

/**
 * A hardware key entry as Jce4758KeyStore and JceCCAKeyStore keep it in
 * memory: the certificate chain and the stored form.
 */
final class HWKeyEntryV3W {
    HWKeyEntryV3KS storeEntry;
    Certificate[] chain;
}
