package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of a RACF key ring. The certificate owner is
 * set for entries read from RACF and null for entries added to the store.
 */
final class TrustedCertEntryRACF implements Serializable {
    Date date;
    String alias;
    String certOwner;
    Certificate cert;
}
