package com.norvelin.skysafari;

/**
 * The OBB arrays are parallel: index i of each describes OBB_STUBS[i]. The single file is
 * 330451075 bytes, about 315 MB.
 */
public class SkySafariDataFileConfig {

    // OBB params
    // The stub names have no path and no .obb extension, e.g. "main".
    public final static String[] OBB_STUBS = new String[] {"main"};
    // The entries in FILENAME_FOR_OBB_STUB are aligned with OBB_STUBS
    public final static String[] FILENAME_FOR_OBB_STUB = new String[] {"main.68615.com.norvelin.skysafari5.obb"};
    // The entries in VERSION_CODE_FOR_OBB_STUB are aligned with OBB_STUBS
    public final static Integer[] VERSION_CODE_FOR_OBB_STUB = new Integer[] {68615};
    // Size of each obb in bytes, aligned with OBB_STUBS
    public final static Integer[] SIZE_FOR_OBB_STUB = new Integer[] {330451075};
    public static final String SERVER_URL = "https://obbdata.example/Android_OBBs/";
}
