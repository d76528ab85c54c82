/*
 * Converts angles between radians and degrees, hours, arcminutes and arcseconds, and wraps angles
 * into one turn. Each conversion is a single multiply by a scale factor declared at the bottom of
 * the class, with a double and a float overload. The native methods exchange doubles, XYZ vectors
 * and MutableDouble holders with native code; the Java side only declares them.
 */
package com.norvelin.skysafari;

public class AstroLib implements Constants {
    public static double DEG_TO_RAD(double degrees) {
        return degrees * RAD_PER_DEG;
    }
    /**
     * The double factor is cast to float before the multiply, so the product is computed in single
     * precision and agrees with the double overload only to float accuracy.
     */
    public static float DEG_TO_RAD(float degrees) {
        return degrees * (float) RAD_PER_DEG;
    }
    
    public static double RAD_TO_DEG(double radians) {
        return radians * DEG_PER_RAD;
    }
    public static float RAD_TO_DEG(float radians) {
        return radians * (float) DEG_PER_RAD;
    }
    
    public static double HOUR_TO_RAD(double hours) {
        return hours * RAD_PER_HOUR;
    }
    public static float HOUR_TO_RAD(float hours) {
        return hours * (float) RAD_PER_HOUR;
    }
    
    public static double RAD_TO_HOUR(double radians) {
        return radians * HOUR_PER_RAD;
    }
    public static float RAD_TO_HOUR(float radians) {
        return radians * (float) HOUR_PER_RAD;
    }
    
    public static double ARCSEC_TO_RAD(double arcsec) {
        return arcsec * RAD_PER_ARCSEC;
    }
    public static float ARCSEC_TO_RAD(float arcsec) {
        return arcsec * (float) RAD_PER_ARCSEC;
    }
    
    public static double RAD_TO_ARCSEC(double radians) {
        return radians * ARCSEC_PER_RAD;
    }
    public static float RAD_TO_ARCSEC(float radians) {
        return radians * (float) ARCSEC_PER_RAD;
    }
    
    public static double ARCMIN_TO_RAD(double arcmin) {
        return arcmin * RAD_PER_ARCMIN;
    }
    public static float ARCMIN_TO_RAD(float arcmin) {
        return arcmin * (float) RAD_PER_ARCMIN;
    }
    
    public static double RAD_TO_ARCMIN(double radians) {
        return radians * ARCMIN_PER_RAD;
    }
    public static float RAD_TO_ARCMIN(float radians) {
        return radians * (float) ARCMIN_PER_RAD;
    }
    
    public static native double AADateTimeToJD(long year, short month, double day, short hours, short minutes,
            double seconds, double timeZone);
    
    public static native DateTime AAJDToDateTime(double jd, double timeZone);
    
    public static native double AAJulianYearToJD(double year);
    public static native double AAJDToJulianYear(double jd);
    
    public static native double AACurrentUTC();
    
    /**
     * The method returns void, so its result can only come back through the XYZ objects passed in.
     */
    public static native void AAVectorDifference(XYZ result, XYZ pos1, XYZ pos2);
    public static native double AARefractionAngle(double Altitude, double pressure, double temperature,
    		boolean undoRefraction);
    
    public static native boolean AADaylightSavingsTime(double jd, double timeZone, short rule);
    
    public static native double Separation(double Alpha1, double Delta1, double Alpha2, double Delta2);
    public static native double VectorSeparation(XYZ v1, XYZ v2);
    public static native float HUGE_VAL();
    /**
     * Java cannot return three doubles, so longitude, latitude and radius come back through the
     * three MutableDouble holders.
     */
    public static native void AAXYZToSpherical(double X, double Y, double Z, MutableDouble Lon, MutableDouble Lat, MutableDouble R);
    
    public static native void AASphericalToXYZ(double Lon, double lat, double r, MutableDouble X, MutableDouble Y, MutableDouble Z);
    
    public static native String DistanceString(double distance);
    
    
    
    
    
    
    
    /**
     * These fields are static but not final, and they are initialized in textual order, so TWO_PI
     * and the factors below read PI after it is set. Each factor is computed once when the class
     * loads and would not follow a later reassignment of PI.
     */
    public static double PI = java.lang.Math.PI;
    public static double TWO_PI = 2*PI;
    public static double THREE_HALVES_PI = 1.5*PI;
    public static double HALF_PI = 0.5*PI;
    public static double RAD_PER_DEG = PI / 180;
    public static double DEG_PER_RAD = 180 / PI;
    public static double HOUR_PER_RAD = 12 / PI;
    public static double RAD_PER_HOUR = PI / 12;
    /**
     * 60*180 and 3600*180 are int products (10800 and 648000) that fit easily, and dividing by the
     * double PI makes the result a double.
     */
    public static double ARCMIN_PER_RAD = 60*180 / PI;
    public static double RAD_PER_ARCMIN = PI / (60*180);
    public static double ARCSEC_PER_RAD = 3600*180 / PI;
    public static double RAD_PER_ARCSEC = PI / (3600*180);
    
    /**
     * Uses floor rather than %, so negative angles also land in [0, 2π). For example, -π/2 gives
     * floor(-0.25) = -1, so the result is -π/2 + 2π = 3π/2. For 5π, floor(2.5) = 2 and the result
     * is π.
     */
    public static double Mod2Pi(double Angle) {
        return Angle - TWO_PI * java.lang.Math.floor(Angle / TWO_PI);
    }
    
    /**
     * Maps into (−π, π]. The test is strict, so exactly π stays π, while 3π/2 becomes -π/2.
     */
    public static double ModPi(double Angle) {
    	Angle = Mod2Pi(Angle);
        if (Angle > PI)
            Angle -= TWO_PI;
        return Angle;
    }
}
