package com.ibm.crypto.hdwrCCA.provider;

/**
 * A mode of operation that chains the blocks through a feedback register
 * started from an initialization vector.
 */
interface FeedbackCipher {

    /**
     * @return the name of the feedback mode
     */
    String getFeedback();

    /**
     * @return the initialization vector
     */
    byte[] getIV();

    /**
     * Restores the feedback register from the initialization vector.
     */
    void reset();
}
