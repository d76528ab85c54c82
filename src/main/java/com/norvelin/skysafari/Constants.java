package com.norvelin.skysafari;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface Constants {

    /** Multiplying degrees by this gives radians: 60 degrees gives about 1.047. */
    double DEG_TO_RAD = Math.PI / 180.0;
}
