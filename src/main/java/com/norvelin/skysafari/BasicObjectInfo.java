package com.norvelin.skysafari;

/**
 * Preformatted rise, set and other data of one object for Tonight at a Glance and the rise
 * notifications, filled by SkyChart.getBasicPlanetInfo. An empty rise or set means the object does
 * not rise or set; an alt beginning with "-" means it is below the horizon.
 */
public class BasicObjectInfo {
    public SkyObjectID objectID;
    public String type = "", constellation = "", dist = "", rise = "", set = "", alt = "";
    public String dawn = "", dusk = "", newmoon = "", fullmoon = "";
    public String flare = "", flaremag = "", flarealt = "", flareazm = "";
    public double riseJD, flareJD;
    public int viewability;
}
