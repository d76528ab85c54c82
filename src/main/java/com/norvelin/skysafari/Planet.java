/*
 * Wraps a generic SkyObject's native pointer to reach planet-specific native accessors. getPlanet
 * checks the object's type code and, for the planet-through-satellite range, returns a Planet
 * sharing the same pointer and buffered flag, otherwise null.
 */
package com.norvelin.skysafari;

public class Planet extends SkyObject {

	public static Planet getPlanet(SkyObject skyObject) {
		if (skyObject != null) {
			char type = skyObject.getType(skyObject.cSkyObjectPtr);
			if (type >= TYPE_PLANET && type <= TYPE_SATELLITE) {
				Planet planet = new Planet();
				planet.cSkyObjectPtr = skyObject.cSkyObjectPtr;
				planet.buffered = skyObject.buffered;
				return planet;
			}
		}
		return null;
	}

	/**
	 * Infinite or NaN distances count as unknown.
	 */
	public static boolean distanceUnknown(double dist) {
		return Double.isInfinite(dist) || Double.isNaN(dist);
	}

	public native double getAngularDiameter(long sobj);

	public native double getDiameter(long sobj);

	@Override
	public native double getDistance(long sobj);

	@Override
	public native String getName(long sobj);

	public native long getNumber(long sobj);

	public native void getPosition(long sobj, XYZ pos);

	public native long getPrimaryPlanet(long sobj);
}
