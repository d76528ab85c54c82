/*
 * Parallel arrays, matched by index, that give each data module its location type and location ID;
 * in the shown config every module uses the single obb location "main".
 */
package com.norvelin.skysafari;

public class SkySafariDataModuleConfig {
    public static final String[] MODULE_NAMES             = { "AmbientSounds", "Help", "Icons", "Pronunciations", "Shaders", "SkyAudio", "SkyData", "SkyImages", "SkyInfo" };
    public static final String[] LOCATION_TYPE_FOR_MODULE = { "obb",           "obb",  "obb",   "obb",             "obb",     "obb",      "obb",     "obb",      "obb"      };
    public static final String[] LOCATION_ID_FOR_MODULE   = { "main",          "main", "main",  "main",            "main",    "main",     "main",    "main",     "main"     };
}
