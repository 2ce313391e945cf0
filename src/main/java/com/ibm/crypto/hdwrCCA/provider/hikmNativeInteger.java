package com.ibm.crypto.hdwrCCA.provider;

/**
 * A mutable int that is passed to a hardware call, which may write a new value
 * into it (return codes, reason codes and lengths).
 */
public final class hikmNativeInteger {

    private int value;

    public hikmNativeInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
