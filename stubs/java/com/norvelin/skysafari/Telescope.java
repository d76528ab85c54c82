/*
 * The settings live in static fields shared by every caller: the setters store into them and the
 * getters and fundamental2Horizon read them back, so the time and place must be set before a
 * conversion, and until then longitude, latitude and Julian date stay zero. The link state depends
 * only on the held IP address, so setTelescopeIPAddress must come before openTelescope to change
 * its answer. A field indicator index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
 */
package com.norvelin.skysafari;

import com.norvelin.skysafari.scope.CEVOScopeStatus;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scope.UserSettings;

/**
 * Stand-in for the native sky engine's telescope drivers. No telescope is attached here: the
 * link never opens (openTelescope answers -10 for a network link, -1 for no response), commands
 * to the mount fail with -1, and queries give the idle state. The settings the app reads back are
 * held, the others dropped, and RA/Dec converts to the horizon at the time and place last given.
 */
public class Telescope {

    private static final int NO_RESPONSE = -1;
    private static final int WIRELESS_FAILURE = -10;

    private static int type, motionDirection;
    private static long ipAddress, azmStepsPerRev, altStepsPerRev;
    private static double longitude, latitude, julianDate;
    private static final float[] fieldWidths = new float[5];

    public static long nativeTelescopeInit() {
        // The one driver there is
        return 1;
    }

    public static boolean isTelescopeOpen() {
        return false;
    }

    public static int openTelescope(String logPath) {
        return ipAddress != 0 ? WIRELESS_FAILURE : NO_RESPONSE;
    }

    public static void closeTelescope() {
    }

    public static int readTelescope(MutableDouble ra, MutableDouble dec) {
        return NO_RESPONSE;
    }

    public static double getTelescopeRA() {
        return 0;
    }

    public static double getTelescopeDec() {
        return 0;
    }

    public static int getTelescopeType() {
        return type;
    }

    public static void setTelescopeType(int t) {
        type = t;
    }

    public static void setTelescopeMountType(int t) {
    }

    public static void setTelescopeIPAddress(long ip) {
        ipAddress = ip;
    }

    public static void setTelescopePort(int p) {
    }

    public static void keepAlive(boolean on) {
    }

    public static void setTelescopeReadRate(int rate) {
    }

    public static String autoDetectSkyQLink() {
        return null;
    }

    public static String autoDetectSkyFi(String name) {
        return null;
    }

    /**
     * Longitude and latitude in radians; the zone (days) is not needed here.
     */
    public static void setLonLatZone(double lon, double lat, double zone) {
        longitude = lon;
        latitude = lat;
    }

    public static void setJulianDate(double jd) {
        julianDate = jd;
    }

    public static void setTimeAndLocation(double jd, double zone, boolean dst, double lon, double lat) {
        setLonLatZone(lon, lat, zone);
        setJulianDate(jd);
    }

    public static void setAzmEncoderStepsPerRev(long steps) {
        azmStepsPerRev = steps;
    }

    public static void setAltEncoderStepsPerRev(long steps) {
        altStepsPerRev = steps;
    }

    public static int getAzmEncoderStepsPerRev() {
        return (int) azmStepsPerRev;
    }

    public static int getAltEncoderStepsPerRev() {
        return (int) altStepsPerRev;
    }

    public static int setMeadeHighPrecisionMode(boolean on) {
        return NO_RESPONSE;
    }

    public static int setMotionRate(int rate) {
        return NO_RESPONSE;
    }

    public static int testAstroPhysicsGTOCP() {
        return NO_RESPONSE;
    }

    public static int isAstroPhysicsGTOCP4Initialized() {
        return NO_RESPONSE;
    }

    public static int isAstroPhysicsGTOCPEncoder() {
        return NO_RESPONSE;
    }

    public static int initAstrophysicsGTOCP4(int mode) {
        return NO_RESPONSE;
    }

    public static int unparkAndTrackAstrophysicsGTOCP4() {
        return NO_RESPONSE;
    }

    public static int slewTelescope(double ra, double dec) {
        return NO_RESPONSE;
    }

    public static int alignTelescope(double ra, double dec) {
        return NO_RESPONSE;
    }

    /**
     * RA and Dec (radians) to azimuth, from north through east, and altitude at the held time and
     * place.
     */
    public static void fundamental2Horizon(double ra, double dec, MutableDouble azm, MutableDouble alt) {
        // Greenwich mean sidereal time, then the hour angle
        double siderealTime = Math.toRadians(280.46061837 + 360.98564736629 * (julianDate - 2451545.0));
        double hourAngle = siderealTime + longitude - ra;
        alt.value = Math.asin(Math.sin(latitude) * Math.sin(dec)
                + Math.cos(latitude) * Math.cos(dec) * Math.cos(hourAngle));
        double azimuth = Math.atan2(-Math.cos(dec) * Math.sin(hourAngle),
                Math.sin(dec) * Math.cos(latitude) - Math.cos(dec) * Math.sin(latitude) * Math.cos(hourAngle));
        azm.value = azimuth < 0 ? azimuth + 2 * Math.PI : azimuth;
    }

    public static void moveTelescope(int direction, boolean on) {
        motionDirection = direction;
    }

    public static int getMotionDirection() {
        return motionDirection;
    }

    public static boolean isTelescopeSlewing() {
        return false;
    }

    public static boolean isPushMount() {
        return false;
    }

    public static boolean doesFocusMotor() {
        return false;
    }

    public static int getEncoderAlignmentStarCount() {
        return 0;
    }

    public static void resetEncoderAlignment() {
    }

    public static void setDrawCardinalDirections(boolean draw) {
    }

    public static void setDrawCrosshairs(boolean draw) {
    }

    public static void setDrawTargetMarker(boolean draw) {
    }

    public static void setFieldRotation(float angle) {
    }

    /**
     * Field of view indicator i (0 to 4): width, height and offsets in radians, and its label; only
     * the width is read back.
     */
    public static void setTelescopeField(int i, float width, float height, float offsetX, float offsetY,
            String label) {
        fieldWidths[i] = width;
    }

    public static float getTelescopeFieldWidth(int i) {
        return fieldWidths[i];
    }

    public static int celestronOnConnect(boolean tracking, int trackingRate, int alignMode,
            boolean slewLimits, float slewLimitMin, float slewLimitMax, boolean trackRAOnly,
            boolean useStarSense) {
        return NO_RESPONSE;
    }

    public static void celestronAuxAlignInit() {
    }

    public static void celestronAuxAxisPositionGet(MutableDouble axis1, MutableDouble axis2) {
    }

    public static void celestronAuxAxisPositionGoto(float axis1, float axis2) {
    }

    public static void celestronAuxMoveToSwitches() {
    }

    public static void celestronAuxFocuserGetMinMaxPositions(MutableInt min, MutableInt max) {
    }

    public static int celestronAuxFocuserGetPosition(MutableInt position) {
        return NO_RESPONSE;
    }

    public static boolean celestronAuxFocuserIsCalibrated() {
        return false;
    }

    public static boolean celestronAuxFocuserIsCalibrating() {
        return false;
    }

    public static void celestronAuxFocuserStartCalibration() {
    }

    public static void celestronAuxFocuserUpdate() {
    }

    public static void celestronAuxStarSenseAlignAdd() {
    }

    public static void celestronAuxStarSenseAlignComplete() {
    }

    public static void celestronAuxStarSenseCalibrate(float ra, float dec) {
    }

    public static void celestronAuxStarSenseCalibrateDone() {
    }

    public static void getCEVOTelescopeStatus(CEVOScopeStatus status) {
    }

    public static void getStarSenseAlignStatus(MutableInt step, MutableInt cameraState,
            MutableInt gotoState, MutableInt alignState, MutableInt plateCount) {
    }

    public static void getStarSenseCalibratedCentroid(MutableInt x, MutableInt y) {
    }

    public static int getStarSenseLastError() {
        return 0;
    }

    public static void getTelescopeConfiguration(TelescopeConfig config) {
    }

    public static void loadCelestronUserSettings(UserSettings settings) {
    }

    public static int storeCelestronUserSettings(UserSettings settings) {
        return NO_RESPONSE;
    }
}
