package com.norvelin.skysafari;

/**
 * An out-parameter holder for a double filled by the sky engine.
 */
public class MutableDouble {
    public double value;
}
