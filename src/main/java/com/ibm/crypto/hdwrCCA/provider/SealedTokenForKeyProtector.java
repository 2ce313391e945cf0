package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

import javax.crypto.spec.PBEParameterSpec;

/**
 * A key token encrypted by a <code>KeyProtector</code>, together with the
 * salt and iteration count it was encrypted with. The key stores write its
 * parts to their streams or serialize it inside their entries.
 */
final class SealedTokenForKeyProtector implements Serializable {

    private final byte[] encryptedData;
    private final byte[] salt;
    private final int iterationCount;

    SealedTokenForKeyProtector(byte[] encryptedData, PBEParameterSpec params) {
        this.encryptedData = (byte[]) encryptedData.clone();
        this.salt = params.getSalt();
        this.iterationCount = params.getIterationCount();
    }

    byte[] getEncryptedData() {
        return (byte[]) encryptedData.clone();
    }

    PBEParameterSpec getParameterSpec() {
        return new PBEParameterSpec(salt, iterationCount);
    }
}
