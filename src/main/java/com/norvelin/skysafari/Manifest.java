/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant for code to reference.
 */
package com.norvelin.skysafari;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norvelin.skysafari5.permission.C2D_MESSAGE";
    }
}
