package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.util.Date;

/**
 * The stored form of a trusted certificate entry: what the key stores write.
 */
final class TrustedCertEntryV2KS implements Serializable {
    Date date;
    String alias;
    byte[] certEncoding;
}
