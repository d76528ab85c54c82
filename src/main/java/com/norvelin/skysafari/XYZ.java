package com.norvelin.skysafari;

/**
 * A 3-vector (a direction or a position) filled by the sky engine.
 */
public class XYZ {
    public double x, y, z;

    public XYZ() {
    }

    public XYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
