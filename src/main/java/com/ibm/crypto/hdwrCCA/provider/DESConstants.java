package com.ibm.crypto.hdwrCCA.provider;

/**
 * Marks the DES and DESede engines and ciphers.
 */
interface DESConstants {
}
