package com.norvelin.skysafari;

/**
 * The surface-feature view of a native sky object (SkyObject.GetPlanetFeaturePtr).
 */
public class PlanetFeature extends SkyObject {
}
