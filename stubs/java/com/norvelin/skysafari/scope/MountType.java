package com.norvelin.skysafari.scope;

/**
 * Stand-in for the native sky engine's telescope mount types, stored in settings as
 * "ScopeMountType".
 */
public class MountType {
    public static final int ALTAZ_GOTO_MOUNT = 0;
}
