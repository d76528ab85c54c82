package com.norvelin.skysafari;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norvelin.skysafari5";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 68615;
  public static final String VERSION_NAME = "6.8.6.15";
  public static final String[] ASSETPACK_NAMES = new String[] { "AmbientSounds", "SkyData", "SkyImages", "SkyInfo", "Pronunciations", "Icons", "Shaders", "SkyAudio", "Help" };
}
