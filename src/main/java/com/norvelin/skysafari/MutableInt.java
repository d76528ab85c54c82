package com.norvelin.skysafari;

/**
 * An out-parameter holder for an int filled by the sky engine or the telescope driver.
 */
public class MutableInt {
    public int value;

    public MutableInt() {
    }

    public MutableInt(int value) {
        this.value = value;
    }
}
