package com.norvelin.skysafari;

/**
 * The deep-sky view of a native sky object (SkyObject.GetDeepSkyPtr).
 */
public class DeepSky extends SkyObject {

    /** Major axis in arcseconds. */
    public native int getSize1(long cSkyObjectPtr);

    /** Minor axis in arcseconds. */
    public native int getSize2(long cSkyObjectPtr);
}
