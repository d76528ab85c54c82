/*
 * Stand-in for the native sky engine (library "skychart"): the chart state and the computations the
 * app's code calls. It is not the engine and does not draw; ChartView draws through it. It holds the
 * chart's time (UTC Julian date), time zone (days), location (radians), view, selection, home object
 * and drawing options, and computes from its built-in catalog (SkyDatabase): the Sun and Moon through
 * commons-suncalc, the planets from mean orbital elements, the comets, asteroids and Earth satellites
 * of the downloaded solar-system data from their elements (two-body orbits, a satellite's node and
 * perigee moving with the Earth's flattening), the stars and deep-sky objects at their J2000 places;
 * altitude and azimuth, rise, transit and set, object information, sorting, and the
 * formatting and parsing of angles, dates and times. The drawing options only hold their values and go
 * to and from the settings files. Plate solving (SkyBox) finds nothing.
 */
package com.norvelin.skysafari;

import org.shredzone.commons.suncalc.MoonPhase;
import org.shredzone.commons.suncalc.util.JulianDate;
import org.shredzone.commons.suncalc.util.Moon;
import org.shredzone.commons.suncalc.util.Sun;
import org.shredzone.commons.suncalc.util.Vector;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkyChart {

    static final double J2000 = 2451545.0, AU_KM = 149597870.7, OBLIQUITY = Math.toRadians(23.4392911);
    private static final double UNIX_EPOCH_JD = 2440587.5;

    /** The view size in pixels, for the width and height angles; ChartView may set it. */
    static int viewWidth = 480, viewHeight = 800;

    private static double julianDate = UNIX_EPOCH_JD + System.currentTimeMillis() / 86400000.0;
    private static double timeZone, longitude, latitude = Math.toRadians(51.4769), elevation;
    private static double centerLon = Math.PI, centerLat = Math.toRadians(30), fieldAngle = Math.toRadians(60);
    private static double telescopeRA, telescopeDec, gSunRA;
    private static boolean lightTimeOff;
    private static SkyObjectID selectedID = new SkyObjectID(), homeID = new SkyObjectID();
    private static SkyObjectID[] hilited = new SkyObjectID[0];

    /** The options that go to and from the settings files, by key, with their defaults. */
    private static final LinkedHashMap<String, Object> OPTIONS = new LinkedHashMap<>();
    /** Their defaults, which a settings root without a key gives (Revert reads an empty one). */
    private static final LinkedHashMap<String, Object> DEFAULTS = new LinkedHashMap<>();

    static {
        SkyObjectID.setEarthSkyObjectID(homeID);
        Object[] defaults = {"Coordinates", 2, "Projection", 0, "ColorTheme", 0, "DaylightTimeRule", 2,
                "AutoDaylightTime", true, "Refraction", true, "HorizontalFlip", false, "VerticalFlip", false,
                "RotationAngle", 0.0, "SelectedObjectLocked", false, "HomeObjectLocked", false, "TelescopeLocked", false,
                "MeasureFromSelectedObject", false, "ShowSelectedObjectLeader", false, "HomeOffsetDistance", 100000.0,
                "HomeOffsetLatitude", 0.0, "HomeOffsetLongitude", 0.0, "TimeFmtStr", "%I:%M %p",
                "DateFmtStr", "%a %b %d, %Y BC", "RADecFmt", 2, "DecFmt", 6, "AltAzFmt", 2, "AltFmt", 6, "LatLonFmt", 2,
                "LatFmt", 10, "EclipticLatLonFmt", 2, "EclipticLatFmt", 6, "GalacticLatLonFmt", 2, "GalacticLatFmt", 6,
                "StarMagLimit", 6.0f, "DeepSkyMagLimit", 10.0f, "PlanetMagLimitKey", 20.0f, "StarNameDensity", 0.05f,
                "DeepSkyNameDensity", 0.07f, "ConstellationIntensity", 0.3f, "MilkyWayIntensity", 0.5f,
                "HorizonTexture", "", "GridColorRed", 0.5f, "GridColorGreen", 0.5f, "GridColorBlue", 0.5f,
                "TelescopeColorRed", 1.0f, "TelescopeColorGreen", 0.0f, "TelescopeColorBlue", 0.0f,
                "PlanetNameSize", 15, "StarNameSize", 15, "DeepSkyNameSize", 15, "GridLabelSize", 15,
                "ReferenceLabelSize", 15, "ShowConstellations", true, "ShowConstellationsTraditional", true,
                "ShowConstellationsModern", false, "ShowConstellationsMythical", false,
                "ShowConstellationsBoundary", false, "ShowConstellationNames", true,
                "ShowConstellationAbbreviations", false, "ShowAsterismLines", false, "ShowAsterismNames", false,
                "SelectConstellations", false, "ShowZodiacConstellationsOnly", false, "ShowStarNames", true,
                "ShowDeepSkyObjects", true, "ShowDeepSkyImages", true, "ShowDeepSkyNames", true,
                "ShowMessierOnly", false, "ShowNakedEyeOnly", false, "ShowPlanetOrbits", false, "ShowMoonOrbits", false,
                "ShowSelectedObjectPath", false, "ShowZenithNadir", false, "ShowMeridianLine", false, "ShowTelrad", false,
                "ShowTelescopeWhenDisconnected", false, "ShowHilitedObjectCircles", true, "ShowHilitedObjectLabels", true,
                "SkyBoxAutoZoom", false};
        for (int i = 0; i < defaults.length; i += 2)
            OPTIONS.put((String) defaults[i], defaults[i + 1]);
        DEFAULTS.putAll(OPTIONS);
    }

    private static boolean b(String key) { return (Boolean) OPTIONS.get(key); }
    private static int i(String key) { return (Integer) OPTIONS.get(key); }
    private static float f(String key) { return (Float) OPTIONS.get(key); }
    private static double d(String key) { return (Double) OPTIONS.get(key); }
    private static String s(String key) { return (String) OPTIONS.get(key); }
    private static void put(String key, Object value) { OPTIONS.put(key, value); }

    // ---- engine handle, assets, settings ----

    /** The one chart; 0 passed back in also means this chart. */
    public static long getCSkyChartPtr() { return 1; }
    /** No telescope is attached (Telescope). */
    public static void setTelescopeConnection(long telescopeHandle) { }
    /** The built-in catalog needs no reopening after an asset download. */
    public static void refreshAssets(SkySafariActivity activity) { }
    /** The purchasable catalogs are not part of the built-in catalog. */
    public static void readOptionalCatalogs(boolean ucac5Purchased, boolean pgcPurchased) { }
    /** Loads the comets, asteroids and satellites of a solar-system data file (SkyDatabase.loadSolarSystem). */
    public static void updateSolarSystemData(int numBytes, MutableInt numObjects, String path) {
        try {
            numObjects.value = SkyDatabase.loadSolarSystem(path);
        } catch (IOException | RuntimeException e) {
            numObjects.value = 0;
            System.err.println("SkyChart: can't load " + path + ": " + e);
        }
    }
    /** Positions are computed when asked for, and nothing here draws paths or animates. */
    public static void setNeedsComputation(boolean b) { }
    public static void updateObjectPaths(boolean b) { }
    public static void setAnimationTimeStep(double days) { }

    /** Reads the chart's keys, a viewed settings file's time and place included. */
    public static void readFromSettings(long root, boolean a, boolean viewSettingsMode) {
        for (String key : OPTIONS.keySet()) {
            Object v = DEFAULTS.get(key);
            if (v instanceof Boolean) v = CSettings.getValue(root, key, 0, (Boolean) v);
            else if (v instanceof Integer) v = CSettings.getValue(root, key, 0, (Integer) v);
            else if (v instanceof Float) v = CSettings.getValue(root, key, 0, (Float) v);
            else if (v instanceof Double) v = CSettings.getValue(root, key, 0, (Double) v);
            else v = CSettings.getValue(root, key, 0, (String) v);
            OPTIONS.put(key, v);
        }
        julianDate = CSettings.getValue(root, "JulianDate", 0, julianDate);
        timeZone = CSettings.getValue(root, "TimeZone", 0, timeZone);
        longitude = CSettings.getValue(root, "Longitude", 0, longitude);
        latitude = CSettings.getValue(root, "Latitude", 0, latitude);
        elevation = CSettings.getValue(root, "Elevation", 0, elevation);
        centerLon = CSettings.getValue(root, "CenterLongitude", 0, centerLon);
        centerLat = CSettings.getValue(root, "CenterLatitude", 0, centerLat);
        fieldAngle = Math.toRadians(CSettings.getValue(root, "DisplayFOV", 0, Math.toDegrees(fieldAngle)));
        lightTimeOff = !CSettings.getValue(root, "Light Time", 0, !lightTimeOff);
        SkyObjectID id = new SkyObjectID();
        long node = CSettings.getObject(root, "SelectedObject", 0);
        if (node != 0 && SkyDatabase.readSkyObjectIDFromCSettings(id, node))
            selectedID = id;
        id = new SkyObjectID();
        node = CSettings.getObject(root, "HomeObject", 0);
        if (node != 0 && SkyDatabase.readSkyObjectIDFromCSettings(id, node))
            homeID = id;
    }

    public static void writeToSettings(long root, boolean a, boolean b) {
        for (String key : OPTIONS.keySet()) {
            Object v = OPTIONS.get(key);
            if (v instanceof Boolean) CSettings.addValue(root, key, (boolean) (Boolean) v);
            else if (v instanceof Integer) CSettings.addValue(root, key, (int) (Integer) v);
            else if (v instanceof Float) CSettings.addValue(root, key, (float) (Float) v);
            else if (v instanceof Double) CSettings.addValue(root, key, (double) (Double) v);
            else CSettings.addValue(root, key, (String) v);
        }
        CSettings.addValue(root, "JulianDate", julianDate);
        CSettings.addValue(root, "TimeZone", timeZone);
        CSettings.addValue(root, "Longitude", longitude);
        CSettings.addValue(root, "Latitude", latitude);
        CSettings.addValue(root, "Elevation", elevation);
        CSettings.addValue(root, "CenterLongitude", centerLon);
        CSettings.addValue(root, "CenterLatitude", centerLat);
        CSettings.addValue(root, "DisplayFOV", Math.toDegrees(fieldAngle));
        CSettings.addValue(root, "Light Time", !lightTimeOff);
        CSettings.addObject(root, "SelectedObject", SkyDatabase.writeSkyObjectIDToCSettings(selectedID));
        CSettings.addObject(root, "HomeObject", SkyDatabase.writeSkyObjectIDToCSettings(homeID));
    }

    /** Legacy user sites (Locations.txt): nothing here reads them back. */
    public static void readUserLocationsFromSettings(long root) { }

    // ---- time and date ----

    public static double getJulianDate() { return julianDate; }
    public static void setJulianDate(double jd) { julianDate = jd; }
    public static double getTimeZone() { return timeZone; }
    public static void setTimeZone(double days) { timeZone = days; }
    public static double getCurrentTimeZone() { return timeZone + (isDaylightTime() ? 1 / 24.0 : 0); }
    public static boolean isDaylightTime() { return isDST(julianDate, timeZone, i("DaylightTimeRule")); }
    public static boolean doAutoDaylightTime() { return b("AutoDaylightTime"); }
    public static void setDaylightTimeRule(int rule) { put("DaylightTimeRule", rule); }
    public static String getLocalDateFormat() { return s("DateFmtStr"); }
    public static String getLocalTimeFormat() { return s("TimeFmtStr"); }
    public static void setLocalTimeFormat(String fmt) { put("TimeFmtStr", fmt); }
    public static void setLightTime(boolean b) { lightTimeOff = !b; }

    /** Daylight-time rules: 0 none, 1 North America, 2 Europe, 3 southern hemisphere (Australia). */
    public static int daylightTimeRuleForLocation(double lon, double lat) {
        double lo = Math.toDegrees(lon), la = Math.toDegrees(lat);
        if (la > 20 && lo > -170 && lo < -50)
            return 1;
        if (la > 34 && lo > -25 && lo < 45)
            return 2;
        return la < -10 && lo > 110 ? 3 : 0;
    }

    /** Whether daylight time is in force at a UTC Julian date for a standard time zone (days). */
    static boolean isDST(double jd, double tz, int rule) {
        double[] c = civil(jd + tz);
        int y = (int) c[0];
        switch (rule) {
            case 1: return jd >= sunday(y, 3, 2) + 2 / 24.0 - tz && jd < sunday(y, 11, 1) + 1 / 24.0 - tz;
            case 2: return jd >= sunday(y, 3, -1) + 1 / 24.0 && jd < sunday(y, 10, -1) + 1 / 24.0;
            case 3: return jd >= sunday(y, 10, 1) + 2 / 24.0 - tz || jd < sunday(y, 4, 1) + 2 / 24.0 - tz;
            default: return false;
        }
    }

    /** The Julian date at 0h of the n-th Sunday of a month, or of its last one for n = -1. */
    private static double sunday(int year, int month, int n) {
        double first = julianDay(year, month, 1, 0), jd = first + (7 - weekday(first)) % 7 + 7 * (n - 1);
        if (n < 0)
            for (jd = first + 28 + (7 - weekday(first)) % 7; civil(jd)[1] != month; jd -= 7) ;
        return jd;
    }

    private static int weekday(double jd) {
        return (int) Math.floorMod((long) Math.floor(jd + 1.5), 7L);  // 0 Sunday
    }

    /** The Julian date of a calendar date and day fraction (Julian calendar before 1582 October 15); AstroLib's too. */
    static double julianDay(long year, int month, double day, double dayFraction) {
        if (month <= 2) {
            year--;
            month += 12;
        }
        double b = year * 10000 + month * 100 + day >= 15821015 ? 2 - Math.floor(year / 100.0) + Math.floor(year / 400.0) : 0;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5 + dayFraction;
    }

    /** Year, month, day, hour, minute, second and weekday of a Julian date, to the whole second; AstroLib's too. */
    static double[] civil(double jd) {
        long z = (long) Math.floor(jd + 0.5), secs = Math.round((jd + 0.5 - z) * 86400);
        if (secs >= 86400) {
            z++;
            secs -= 86400;
        }
        long a = z;
        if (z >= 2299161) {
            long alpha = (long) Math.floor((z - 1867216.25) / 36524.25);
            a = z + 1 + alpha - alpha / 4;
        }
        long b = a + 1524, c = (long) Math.floor((b - 122.1) / 365.25), d = (long) Math.floor(365.25 * c);
        long e = (long) Math.floor((b - d) / 30.6001), day = b - d - (long) Math.floor(30.6001 * e);
        long month = e < 14 ? e - 1 : e - 13, year = month > 2 ? c - 4716 : c - 4715;
        return new double[] {year, month, day, secs / 3600, secs / 60 % 60, secs % 60, Math.floorMod(z + 1, 7L)};
    }

    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /** A UTC Julian date as local time, with the strftime fields %a %A %b %B %d %e %m %Y %y %H %I %M %S %p %%. */
    static String format(double jd, String fmt) {
        double[] c = civil(jd + getTimeZoneAt(jd));
        boolean bc = c[0] <= 0;
        StringBuilder out = new StringBuilder();
        for (int k = 0; k < fmt.length(); k++) {
            char ch = fmt.charAt(k);
            if (fmt.startsWith(" BC", k)) {
                out.append(bc ? " BC" : "");
                k += 2;
            } else if (ch != '%' || k + 1 == fmt.length()) {
                out.append(ch);
            } else {
                int h = (int) c[3];
                switch (fmt.charAt(++k)) {
                    case 'a': out.append(DAYS[(int) c[6]], 0, 3); break;
                    case 'A': out.append(DAYS[(int) c[6]]); break;
                    case 'b': out.append(MONTHS[(int) c[1] - 1], 0, 3); break;
                    case 'B': out.append(MONTHS[(int) c[1] - 1]); break;
                    case 'd': out.append(String.format(Locale.US, "%02d", (int) c[2])); break;
                    case 'e': out.append((int) c[2]); break;
                    case 'm': out.append(String.format(Locale.US, "%02d", (int) c[1])); break;
                    case 'Y': out.append(bc ? 1 - (long) c[0] : (long) c[0]); break;
                    case 'y': out.append(String.format(Locale.US, "%02d", Math.floorMod((long) c[0], 100L))); break;
                    case 'H': out.append(String.format(Locale.US, "%02d", h)); break;
                    case 'I': out.append(String.format(Locale.US, "%02d", h % 12 == 0 ? 12 : h % 12)); break;
                    case 'M': out.append(String.format(Locale.US, "%02d", (int) c[4])); break;
                    case 'S': out.append(String.format(Locale.US, "%02d", (int) c[5])); break;
                    case 'p': out.append(h < 12 ? "AM" : "PM"); break;
                    default: out.append(fmt.charAt(k));
                }
            }
        }
        return out.toString();
    }

    /** The inverse of format: local date and time text to a UTC Julian date, or -Infinity. */
    static double parse(String text, String fmt) {
        long[] v = {2000, 1, 1, 0, 0, 0};
        int p = 0;
        Boolean pm = null;
        for (int k = 0; k < fmt.length(); k++) {
            char ch = fmt.charAt(k);
            if (ch == '%' && k + 1 < fmt.length()) {
                while (p < text.length() && text.charAt(p) == ' ')
                    p++;
                int start = p;
                char field = fmt.charAt(++k);
                if ("aAbBp".indexOf(field) >= 0) {
                    while (p < text.length() && Character.isLetter(text.charAt(p)))
                        p++;
                    String word = text.substring(start, p).toLowerCase(Locale.US);
                    if (word.length() < 2)
                        return Double.NEGATIVE_INFINITY;
                    if (field == 'p')
                        pm = word.startsWith("p");
                    for (int m = 0; m < 12 && (field == 'b' || field == 'B'); m++)
                        if (MONTHS[m].toLowerCase(Locale.US).startsWith(word.substring(0, Math.min(3, word.length()))))
                            v[1] = m + 1;
                } else if (field != '%') {
                    if (p < text.length() && text.charAt(p) == '-')
                        p++;
                    while (p < text.length() && Character.isDigit(text.charAt(p)))
                        p++;
                    if (p == start || text.charAt(p - 1) == '-')
                        return Double.NEGATIVE_INFINITY;
                    long n = Long.parseLong(text.substring(start, p));
                    int slot = "YymdeHIMS".indexOf(field);
                    if (slot >= 0)
                        v[new int[] {0, 0, 1, 2, 2, 3, 3, 4, 5}[slot]] = field == 'y' ? 2000 + n : n;
                }
            } else if (ch == ' ') {
                while (p < text.length() && text.charAt(p) == ' ')
                    p++;
            } else if (p < text.length() && text.charAt(p) == ch) {
                p++;
            } else if (ch != 'B' && ch != 'C') {
                return Double.NEGATIVE_INFINITY;
            }
        }
        if (pm != null)
            v[3] = v[3] % 12 + (pm ? 12 : 0);
        if (text.contains("BC"))
            v[0] = 1 - v[0];
        double local = julianDay(v[0], (int) v[1], v[2], (v[3] * 3600 + v[4] * 60 + v[5]) / 86400.0);
        return local - getTimeZoneAt(local - timeZone);
    }

    /** The time zone (days) in force at a UTC Julian date, daylight time included. */
    private static double getTimeZoneAt(double jd) {
        return timeZone + (isDST(jd, timeZone, i("DaylightTimeRule")) ? 1 / 24.0 : 0);
    }

    public static String formatLocalDateTime(double jd) { return format(jd, getLocalDateFormat() + " " + getLocalTimeFormat()); }
    public static String formatLocalDateTime(String format) { return format(julianDate, format); }
    public static String formatLocalDateTime(String prefix, double jd) { return prefix + format(jd, getLocalTimeFormat()); }
    public static double parseLocalDateTime(String s) { return parse(s, getLocalDateFormat() + " " + getLocalTimeFormat()); }

    // ---- location ----

    public static double getLongitude() { return longitude; }
    public static double getLatitude() { return latitude; }
    public static double getElevation() { return elevation; }
    public static void setLocation(double lon, double lat, double elev) {
        longitude = lon;
        latitude = lat;
        elevation = elev;
    }

    // ---- coordinate frames: 0 fundamental (J2000 equatorial), 1 equatorial of date, 2 horizon, 3 ecliptic, 4 galactic ----

    private static final double[][] GALACTIC = {{-0.0548755604, -0.8734370902, -0.4838350155},
            {0.4941094279, -0.4448296300, 0.7469822445}, {-0.8676661490, -0.1980763734, 0.4559837762}};

    static double[][] precession(double jd) {
        double t = (jd - J2000) / 36525, as = Math.PI / 648000;
        double zeta = (2306.2181 + (0.30188 + 0.017998 * t) * t) * t * as, z = (2306.2181 + (1.09468 + 0.018203 * t) * t) * t * as;
        double th = (2004.3109 - (0.42665 + 0.041833 * t) * t) * t * as;
        double cx = Math.cos(zeta), sx = Math.sin(zeta), cz = Math.cos(z), sz = Math.sin(z), ct = Math.cos(th), st = Math.sin(th);
        return new double[][] {{cx * cz * ct - sx * sz, -sx * cz * ct - cx * sz, -cz * st},
                {cx * sz * ct + sx * cz, -sx * sz * ct + cx * cz, -sz * st}, {cx * st, -sx * st, ct}};
    }

    /** Local mean sidereal time, radians. */
    static double siderealTime(double jd) {
        double t = (jd - J2000) / 36525;
        double degrees = 280.46061837 + 360.98564736629 * (jd - J2000) + (0.000387933 - t / 38710000) * t * t;
        return AstroLib.Mod2Pi(Math.toRadians(degrees) + longitude);
    }

    static double[][] multiply(double[][] a, double[][] b) {
        double[][] m = new double[3][3];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                m[r][c] = a[r][0] * b[0][c] + a[r][1] * b[1][c] + a[r][2] * b[2][c];
        return m;
    }

    /** The rotation from the fundamental frame into a coordinate system at a Julian date. */
    static double[][] frame(int sys, double jd) {
        if (sys == 4)
            return GALACTIC;
        if (sys <= 0)
            return new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        double[][] p = precession(jd);
        if (sys == 3) {
            double c = Math.cos(OBLIQUITY), s = Math.sin(OBLIQUITY);
            return multiply(new double[][] {{1, 0, 0}, {0, c, s}, {0, -s, c}}, p);
        }
        if (sys != 2)
            return p;
        double l = siderealTime(jd), cl = Math.cos(l), sl = Math.sin(l), cp = Math.cos(latitude), sp = Math.sin(latitude);
        // x north, y east, z zenith: azimuth runs from north through east
        double[][] hourAngle = multiply(new double[][] {{cl, sl, 0}, {-sl, cl, 0}, {0, 0, 1}}, p);
        return multiply(new double[][] {{-sp, 0, cp}, {0, 1, 0}, {cp, 0, sp}}, hourAngle);
    }

    static double[] vector(double lon, double lat) {
        return new double[] {Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
    }

    static double[] spherical(double[] v) {
        double r = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new double[] {AstroLib.Mod2Pi(Math.atan2(v[1], v[0])), r == 0 ? 0 : Math.asin(Math.max(-1, Math.min(1, v[2] / r)))};
    }

    static double[] rotate(double[][] m, double[] v, boolean inverse) {
        double[] r = new double[3];
        for (int k = 0; k < 3; k++)
            r[k] = inverse ? m[0][k] * v[0] + m[1][k] * v[1] + m[2][k] * v[2] : m[k][0] * v[0] + m[k][1] * v[1] + m[k][2] * v[2];
        return r;
    }

    /** Longitude and latitude in a system of a fundamental-frame vector. */
    static double[] toSystem(int sys, double[] v, double jd) { return spherical(rotate(frame(sys, jd), v, false)); }

    /** The fundamental-frame unit vector of a longitude and latitude in a system. */
    static double[] toFundamental(int sys, double lon, double lat, double jd) { return rotate(frame(sys, jd), vector(lon, lat), true); }

    public static void convertCoordinates(int fromSys, int toSys, double lon, double lat, MutableDouble outLon, MutableDouble outLat) {
        double[] r = toSystem(toSys, toFundamental(fromSys, lon, lat, julianDate), julianDate);
        outLon.value = r[0];
        outLat.value = r[1];
    }

    public static void fundamental2Equatorial(double lon, double lat, MutableDouble ra, MutableDouble dec) {
        convertCoordinates(0, 1, lon, lat, ra, dec);
    }

    public static void fundamental2Galactic(double x, double y, double z, MutableDouble a, MutableDouble b, MutableDouble c) {
        double[] g = rotate(GALACTIC, new double[] {x, y, z}, false);
        a.value = g[0];
        b.value = g[1];
        c.value = g[2];
    }

    // ---- ephemerides ----

    // Mean orbital elements at J2000 and their rates per century (a AU, e, i, L, longitude of
    // perihelion, longitude of node; degrees) for Mercury to Pluto, the Earth being the Earth-Moon
    // barycentre.
    private static final double[][] ELEMENTS = {
            {0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593, 0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081},
            {0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255, 0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418},
            {1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0, 0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0},
            {1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891, 0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343},
            {5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909, -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106},
            {9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448, -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794},
            {19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.95427630, 74.01692503, -0.00196176, -0.00004397, -0.00242939, 428.48202785, 0.40805281, 0.04240589},
            {30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574, 0.00026291, 0.00005105, 0.00035372, 218.45945325, -0.32241464, -0.00508664},
            {39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684, -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482}};
    // Absolute magnitude and phase coefficient (per degree) of Mercury to Pluto; the magnitudes of
    // the Moon and of the moons of Jupiter and Saturn (bodies 10 to 15).
    private static final double[] PLANET_H = {-0.42, -4.40, -3.86, -1.52, -9.40, -8.88, -7.19, -6.87, -1.01};
    private static final double[] PLANET_K = {0.038, 0.013, 0, 0.016, 0.005, 0, 0, 0, 0};
    private static final double[] MOON_MAG = {-12.7, 5.0, 5.3, 4.6, 5.7, 8.4};

    private static JulianDate suncalcDate(double jd) {
        return new JulianDate(ZonedDateTime.ofInstant(Instant.ofEpochMilli(Math.round((jd - UNIX_EPOCH_JD) * 86400000.0)), ZoneOffset.UTC));
    }

    /** Heliocentric ecliptic (J2000) position in AU of a solar-system body. */
    static double[] heliocentric(SkyDatabase.Obj o, double jd) {
        if (o.type == SkyObject.TYPE_SATELLITE)
            return heliocentric(SkyDatabase.body(3), jd);
        if (o.orbit != null) {  // date of perihelion, q, e, i, argument of perihelion, node
            double[] el = o.orbit;
            double a = el[1] / (1 - el[2]), m = 0.01720209895 / Math.pow(a, 1.5) * (jd - el[0]);
            return orbit(a, el[2], Math.toRadians(el[3]), Math.toRadians(el[4]), Math.toRadians(el[5]), m);
        }
        int n = o.body > 10 ? o.primary : o.body;
        if (n == 0)
            return new double[3];
        if (n == 10) {
            double[] e = heliocentric(SkyDatabase.body(3), jd), m = geocentric(o, jd), c = {m[0] * m[3], m[1] * m[3], m[2] * m[3]};
            double co = Math.cos(OBLIQUITY), so = Math.sin(OBLIQUITY);
            return new double[] {e[0] + c[0], e[1] + co * c[1] + so * c[2], e[2] - so * c[1] + co * c[2]};
        }
        double[] el = ELEMENTS[n - 1];
        double t = (jd - J2000) / 36525, a = el[0] + el[6] * t, e = el[1] + el[7] * t, inc = Math.toRadians(el[2] + el[8] * t);
        double l = el[3] + el[9] * t, peri = el[4] + el[10] * t, node = Math.toRadians(el[5] + el[11] * t);
        return orbit(a, e, inc, Math.toRadians(peri) - node, node, Math.toRadians(l - peri));
    }

    /**
     * The place on an elliptic orbit at a mean anomaly (radians), in the units of a and the frame
     * of the inclination, the argument of the pericentre and the node (radians).
     */
    private static double[] orbit(double a, double e, double inc, double w, double node, double m) {
        m = AstroLib.Mod2Pi(m);
        double ea = e > 0.8 ? Math.PI : m;
        for (int k = 0; k < 50; k++)
            ea -= (ea - e * Math.sin(ea) - m) / (1 - e * Math.cos(ea));
        double x = a * (Math.cos(ea) - e), y = a * Math.sqrt(1 - e * e) * Math.sin(ea);
        double cw = Math.cos(w), sw = Math.sin(w), cn = Math.cos(node), sn = Math.sin(node), ci = Math.cos(inc), si = Math.sin(inc);
        return new double[] {(cw * cn - sw * sn * ci) * x + (-sw * cn - cw * sn * ci) * y,
                (cw * sn + sw * cn * ci) * x + (-sw * sn + cw * cn * ci) * y, sw * si * x + cw * si * y};
    }

    /**
     * The J2000 equatorial unit vector and distance (AU) of an Earth satellite from the chart's
     * site, its node and perigee moving with the Earth's flattening: elements epoch, inclination,
     * node, e, argument of perigee, mean anomaly (degrees), mean motion (revolutions a day).
     */
    private static double[] satellite(SkyDatabase.Obj o, double jd) {
        double[] el = o.orbit;
        double n = el[6] * 2 * Math.PI, e = el[3], inc = Math.toRadians(el[1]), t = jd - el[0], re = 6378.137;
        double a = Math.cbrt(398600.4418 * 86400.0 * 86400.0 / (n * n)), p = re / (a * (1 - e * e)), j2 = 1.5 * 1.08263e-3 * n * p * p;
        double node = Math.toRadians(el[2]) - j2 * Math.cos(inc) * t;
        double w = Math.toRadians(el[4]) + j2 / 2 * (5 * Math.cos(inc) * Math.cos(inc) - 1) * t;
        double[] r = orbit(a, e, inc, w, node, Math.toRadians(el[5]) + n * t);
        double lst = siderealTime(jd), c = re * Math.cos(latitude);
        double[] g = rotate(precession(jd), new double[] {r[0] - c * Math.cos(lst), r[1] - c * Math.sin(lst),
                r[2] - re * Math.sin(latitude)}, true);
        double d = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
        return new double[] {g[0] / d, g[1] / d, g[2] / d, d / AU_KM};
    }

    /** Geocentric J2000 equatorial unit vector and distance (AU) of a solar-system body. */
    private static double[] geocentric(SkyDatabase.Obj o, double jd) {
        if (o.type == SkyObject.TYPE_SATELLITE)
            return satellite(o, jd);
        int n = o.body > 10 ? o.primary : o.body;
        double[] g;
        if (n == 0 || n == 10) {
            Vector v = n == 0 ? Sun.position(suncalcDate(jd)) : Moon.position(suncalcDate(jd));  // equatorial of date, km
            g = rotate(precession(jd), new double[] {v.getX() / AU_KM, v.getY() / AU_KM, v.getZ() / AU_KM}, true);
        } else if (n == 3) {
            return new double[] {0, 0, 1, 0};
        } else {
            double[] e = heliocentric(SkyDatabase.body(3), jd), h = heliocentric(o, jd);
            double[] ecl = {h[0] - e[0], h[1] - e[1], h[2] - e[2]};
            if (!lightTimeOff) {  // the planet where it was when the light left it
                h = heliocentric(o, jd - 0.0057755183 * Math.sqrt(ecl[0] * ecl[0] + ecl[1] * ecl[1] + ecl[2] * ecl[2]));
                ecl = new double[] {h[0] - e[0], h[1] - e[1], h[2] - e[2]};
            }
            double c = Math.cos(OBLIQUITY), s = Math.sin(OBLIQUITY);
            g = new double[] {ecl[0], c * ecl[1] - s * ecl[2], s * ecl[1] + c * ecl[2]};
        }
        double r = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
        return new double[] {g[0] / r, g[1] / r, g[2] / r, r};
    }

    /** Fundamental-frame unit vector and distance (AU for solar-system bodies, else parsecs). */
    static double[] position(SkyDatabase.Obj o, double jd) {
        if (o.file == 1)
            return geocentric(o, jd);
        double[] v = vector(o.ra, o.dec);
        return new double[] {v[0], v[1], v[2], o.dist};
    }

    /** Azimuth and geometric altitude (radians) seen from the chart's site, parallax included. */
    static double[] horizon(SkyDatabase.Obj o, double jd) {
        double[] p = position(o, jd), h = toSystem(2, p, jd);
        if (o.file == 1 && p[3] > 0 && o.type != SkyObject.TYPE_SATELLITE)  // a satellite's place is seen from the site
            h[1] -= Math.asin(Math.min(1, 6378.14 / (p[3] * AU_KM))) * Math.cos(h[1]);
        return h;
    }

    /** Refraction (radians) at a geometric altitude, for 1010 mbar and 10 degrees C. */
    static double refraction(double alt) {
        double a = Math.toDegrees(Math.max(alt, Math.toRadians(-1.9)));
        return Math.toRadians(1.02 / Math.tan(Math.toRadians(a + 10.3 / (a + 5.11))) / 60);
    }

    private static double apparent(double alt) {
        return b("Refraction") ? alt + refraction(alt) : alt;
    }

    /** Apparent magnitude at the chart's time, NaN when unknown. */
    static double magnitude(SkyDatabase.Obj o) {
        if (o.file != 1)
            return o.mag;
        if (o.body == 0)
            return -26.74;
        if (o.body > 10)
            return MOON_MAG[o.body - 10];
        if (o.body == 3)
            return Double.NaN;
        double[] g = position(o, julianDate), sun = position(SkyDatabase.body(0), julianDate);
        if (o.type == SkyObject.TYPE_SATELLITE)
            return o.orbit[7] + 5 * Math.log10(g[3] * AU_KM / 1000);
        if (o.orbit != null) {
            double[] h = heliocentric(o, julianDate);
            return o.orbit[6] + 5 * Math.log10(g[3]) + o.orbit[7] * Math.log10(Math.sqrt(h[0] * h[0] + h[1] * h[1] + h[2] * h[2]));
        }
        double phase = Math.PI - Math.acos(Math.max(-1, Math.min(1, g[0] * sun[0] + g[1] * sun[1] + g[2] * sun[2])));
        if (o.body == 10)
            return MOON_MAG[0] + 0.026 * Math.toDegrees(phase) + 4e-9 * Math.pow(Math.toDegrees(phase), 4);
        double[] h = heliocentric(o, julianDate);
        double r = Math.sqrt(h[0] * h[0] + h[1] * h[1] + h[2] * h[2]), delta = g[3], big = sun[3];
        double i = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (r * r + delta * delta - big * big) / (2 * r * delta)))));
        return PLANET_H[o.body - 1] + 5 * Math.log10(r * delta) + PLANET_K[o.body - 1] * i;
    }

    /** The Moon's illuminated fraction at a Julian date. */
    private static double moonIllumination(double jd) {
        double[] m = position(SkyDatabase.body(10), jd), s = position(SkyDatabase.body(0), jd);
        return (1 - (m[0] * s[0] + m[1] * s[1] + m[2] * s[2])) / 2;
    }

    /** The standard altitude of rising and setting: the Sun's and Moon's upper limb, refraction included. */
    private static double riseAltitude(SkyDatabase.Obj o) {
        return Math.toRadians(o.body == 0 || o.body == 10 ? -0.8333 : -0.5667);
    }

    private static double localMidnight(double jd) {
        double tz = getTimeZoneAt(jd);
        return Math.floor(jd + tz + 0.5) - 0.5 - tz;
    }

    /**
     * The UTC Julian date on the local day of jd (for a satellite, the next day from jd, in steps
     * shorter than a pass) at which an object crosses an altitude going up (sign -1) or down
     * (sign 1), or the next day when it crosses only the other way (the Moon rising late and
     * setting after midnight); +Infinity if it stays above all day, -Infinity if it stays below.
     */
    static double riseSet(SkyDatabase.Obj o, double jd, int sign, double alt) {
        int steps = o.type == SkyObject.TYPE_SATELLITE ? 1440 : 48;
        double day = steps == 48 ? localMidnight(jd) : jd, step = 1.0 / steps, prev = horizon(o, day)[1] - alt;
        boolean crossed = false;
        for (int k = 1; k <= steps || crossed && k <= 2 * steps; k++) {
            double t = day + k * step, now = horizon(o, t)[1] - alt;
            crossed |= (now >= 0) != (prev >= 0);
            if (sign < 0 ? prev < 0 && now >= 0 : prev >= 0 && now < 0) {
                double lo = t - step, hi = t;
                for (int n = 0; n < 20; n++) {
                    double mid = (lo + hi) / 2;
                    if ((horizon(o, mid)[1] >= alt) == (sign < 0)) hi = mid;
                    else lo = mid;
                }
                return (lo + hi) / 2;
            }
            prev = now;
        }
        return prev >= 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
    }

    /** The UTC Julian date of the highest altitude on the local day of jd. */
    static double transit(SkyDatabase.Obj o, double jd) {
        double day = localMidnight(jd), best = day, bestAlt = -10;
        for (int k = 0; k <= 48; k++) {
            double a = horizon(o, day + k / 48.0)[1];
            if (a > bestAlt) {
                bestAlt = a;
                best = day + k / 48.0;
            }
        }
        double lo = best - 1 / 48.0, hi = best + 1 / 48.0;
        for (int n = 0; n < 30; n++) {
            double m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
            if (horizon(o, m1)[1] < horizon(o, m2)[1]) lo = m1;
            else hi = m2;
        }
        return (lo + hi) / 2;
    }

    /** Positions are computed when asked for. */
    public static void computeObjectEphemeris(long objPtr) { }

    public static double computeObjectRiseSetTime(long objPtr, short sign, double altitude) {
        SkyDatabase.Obj o = SkyDatabase.obj(objPtr);
        return o == null ? Double.POSITIVE_INFINITY : riseSet(o, julianDate, sign, altitude);
    }

    public static boolean getObjectCoordinates(long objPtr, int sys, MutableDouble lon, MutableDouble lat) {
        SkyDatabase.Obj o = SkyDatabase.obj(objPtr);
        if (o == null)
            return false;
        double[] r = sys == 2 ? horizon(o, julianDate) : toSystem(sys, position(o, julianDate), julianDate);
        lon.value = r[0];
        lat.value = sys == 2 ? apparent(r[1]) : r[1];
        return true;
    }

    public static double getObjectAltitude(long objPtr) {
        SkyDatabase.Obj o = SkyDatabase.obj(objPtr);
        return o == null ? Double.NaN : apparent(horizon(o, julianDate)[1]);
    }

    /** Degrees. */
    public static double getSunAltitude() { return Math.toDegrees(apparent(horizon(SkyDatabase.body(0), julianDate)[1])); }

    /** The Moon is up and more than a quarter lit. */
    public static boolean isTheMoonBright() {
        return horizon(SkyDatabase.body(10), julianDate)[1] > 0 && moonIllumination(julianDate) > 0.25;
    }

    // ---- view ----

    public static int getCoordinates() { return i("Coordinates"); }

    /** Changes the coordinate system, keeping the chart centred on the same point of the sky. */
    public static void setCoordinates(int c) {
        double[] v = toFundamental(getCoordinates(), centerLon, centerLat, julianDate);
        put("Coordinates", c);
        setChartCenter(new XYZ(v[0], v[1], v[2]));
    }

    public static void setProjection(int p) { put("Projection", p); }
    public static double getFieldAngle() { return fieldAngle; }
    public static void setFieldAngle(double a) { fieldAngle = a; }
    /** The field angle spans the longer side of the view. */
    public static double getWidthAngle() { return fieldAngle * viewWidth / Math.max(viewWidth, viewHeight); }
    public static double getHeightAngle() { return fieldAngle * viewHeight / Math.max(viewWidth, viewHeight); }
    public static double pixelsToRadians(int px) { return fieldAngle * px / Math.max(viewWidth, viewHeight); }

    /** The centre in the current system; it follows a locked selection or telescope. */
    private static double[] center() {
        SkyDatabase.Obj o = SkyDatabase.get(selectedID);
        if (b("SelectedObjectLocked") && o != null) {
            double[] h = getCoordinates() == 2 ? horizon(o, julianDate) : toSystem(getCoordinates(), position(o, julianDate), julianDate);
            if (getCoordinates() == 2)
                h[1] = apparent(h[1]);
            return h;
        }
        if (b("TelescopeLocked"))
            return toSystem(getCoordinates(), vector(telescopeRA, telescopeDec), julianDate);
        return new double[] {centerLon, centerLat};
    }

    public static double getCenterLongitude() { return center()[0]; }
    public static double getCenterLatitude() { return center()[1]; }
    public static void setCenterLongitude(double a) { centerLon = a; }
    public static void setCenterLatitude(double a) { centerLat = a; }

    public static void getChartCenter(XYZ v) {
        double[] c = center(), f = toFundamental(getCoordinates(), c[0], c[1], julianDate);
        v.x = f[0];
        v.y = f[1];
        v.z = f[2];
    }

    public static void getChartCenter(MutableDouble lon, MutableDouble lat) {
        double[] c = center();
        lon.value = c[0];
        lat.value = c[1];
    }

    public static void setChartCenter(double lon, double lat) {
        centerLon = lon;
        centerLat = lat;
    }

    public static void setChartCenter(XYZ v) {
        double[] c = toSystem(getCoordinates(), new double[] {v.x, v.y, v.z}, julianDate);
        setChartCenter(c[0], c[1]);
    }

    /**
     * Azimuth, altitude and rotation of a device orientation: the first row is the viewing direction
     * and the last the screen's up direction, both in the local frame (north, west, up).
     */
    private static double[] orientation(double[] m) {
        double az = AstroLib.Mod2Pi(Math.atan2(-m[1], m[0])), alt = Math.asin(Math.max(-1, Math.min(1, m[2])));
        // the screen's up direction against the vertical, turning about the viewing direction
        double[] up = {-m[2] * m[0], -m[2] * m[1], 1 - m[2] * m[2]};
        double cross = (up[1] * m[8] - up[2] * m[7]) * m[0] + (up[2] * m[6] - up[0] * m[8]) * m[1] + (up[0] * m[7] - up[1] * m[6]) * m[2];
        return new double[] {az, alt, Math.atan2(cross, up[0] * m[6] + up[1] * m[7] + up[2] * m[8])};
    }

    public static void setChartCenterFromMatrix(double m0, double m1, double m2, double m3, double m4, double m5, double m6,
            double m7, double m8) {
        double[] o = orientation(new double[] {m0, m1, m2, m3, m4, m5, m6, m7, m8});
        double[] v = toFundamental(2, o[0], o[1], julianDate);
        setChartCenter(new XYZ(v[0], v[1], v[2]));
        put("RotationAngle", o[2]);
    }

    public static void getChartCenterFromMatrix(double m0, double m1, double m2, double m3, double m4, double m5, double m6,
            double m7, double m8, MutableDouble azm, MutableDouble alt, MutableDouble rot) {
        double[] o = orientation(new double[] {m0, m1, m2, m3, m4, m5, m6, m7, m8});
        azm.value = o[0];
        alt.value = o[1];
        rot.value = o[2];
    }

    public static double getRotationAngle() { return d("RotationAngle"); }
    public static void setRotationAngle(double a) { put("RotationAngle", a); }
    public static boolean getHorizontalFlip() { return b("HorizontalFlip"); }
    public static boolean getVerticalFlip() { return b("VerticalFlip"); }
    public static boolean getRefraction() { return b("Refraction"); }
    public static void setDrawFast(boolean b) { }
    public static void setColorTheme(int t) { put("ColorTheme", t); }

    // ---- formatting and parsing ----

    public static int getRAFormat() { return i("RADecFmt"); }
    public static void setRAFormat(int f) { put("RADecFmt", f); }
    public static void setDecFormat(int f) { put("DecFmt", f); }
    public static int getAzimuthFormat() { return i("AltAzFmt"); }
    public static void setAzimuthFormat(int f) { put("AltAzFmt", f); }
    public static void setAltitudeFormat(int f) { put("AltFmt", f); }
    public static int getLongitudeFormat() { return i("LatLonFmt"); }
    public static void setLongitudeFormat(int f) { put("LatLonFmt", f); }
    public static int getLatitudeFormat() { return i("LatFmt"); }
    public static void setLatitudeFormat(int f) { put("LatFmt", f); }
    public static int getEclipticLongitudeFormat() { return i("EclipticLatLonFmt"); }
    public static void setEclipticLongitudeFormat(int f) { put("EclipticLatLonFmt", f); }
    public static void setEclipticLatitudeFormat(int f) { put("EclipticLatFmt", f); }
    public static int getGalacticLongitudeFormat() { return i("GalacticLatLonFmt"); }
    public static void setGalacticLongitudeFormat(int f) { put("GalacticLatLonFmt", f); }
    public static void setGalacticLatitudeFormat(int f) { put("GalacticLatFmt", f); }

    /**
     * An angle in hours or degrees as text. Format bits: 0x03 the precision (0 decimal, 1 minutes,
     * 2 seconds, 3 tenths of seconds), 0x04 a sign also when positive, 0x08 the compass letters
     * (positive first, e.g. "NS") instead of a sign.
     */
    static String formatAngle(double radians, int fmt, boolean hours, String letters) {
        double v = Math.abs(hours ? Math.toDegrees(radians) / 15 : Math.toDegrees(radians));
        boolean neg = radians < 0, compass = (fmt & 8) != 0 && letters != null;
        String sign = compass ? "" : neg ? "-" : (fmt & 4) != 0 ? "+" : "", u1 = hours ? "h" : "\u00b0", u2 = hours ? "m" : "'",
                u3 = hours ? "s" : "\"", dd = hours ? "%02d" : "%d", text;
        switch (fmt & 3) {
            case 0: text = String.format(Locale.US, "%.2f%s", v, u1); break;
            case 1: {
                long t = Math.round(v * 600);
                text = String.format(Locale.US, dd + "%s %04.1f%s", t / 600, u1, t % 600 / 10.0, u2);
                break;
            }
            case 2: {
                long t = Math.round(v * 3600);
                text = String.format(Locale.US, dd + "%s %02d%s %02d%s", t / 3600, u1, t / 60 % 60, u2, t % 60, u3);
                break;
            }
            default: {
                long t = Math.round(v * 36000);
                text = String.format(Locale.US, dd + "%s %02d%s %04.1f%s", t / 36000, u1, t / 600 % 60, u2, t % 600 / 10.0, u3);
            }
        }
        return sign + text + (compass ? " " + letters.charAt(neg ? 1 : 0) : "");
    }

    public static String formatRightAscension(double ra) { return formatAngle(AstroLib.Mod2Pi(ra), getRAFormat(), true, null); }
    public static String formatDeclination(double dec) { return formatAngle(dec, i("DecFmt"), false, "NS"); }
    public static String formatAzimuth(double az) { return formatAngle(AstroLib.Mod2Pi(az), getAzimuthFormat(), false, null); }
    public static String formatAltitude(double alt) { return formatAngle(alt, i("AltFmt"), false, null); }
    public static String formatHourAngle(double a, int fmt) { return formatAngle(a, fmt, true, null); }
    public static String formatLatitude(double a, int fmt) { return formatAngle(a, fmt, false, "NS"); }
    public static String formatLongitude(double a, int fmt) { return formatAngle(a, fmt, false, "EW"); }
    public static String formatEclipticLongitude(double a) {
        return formatAngle(AstroLib.Mod2Pi(a), getEclipticLongitudeFormat(), false, null);
    }
    public static String formatEclipticLatitude(double a) { return formatAngle(a, i("EclipticLatFmt"), false, null); }
    public static String formatGalacticLongitude(double a) {
        return formatAngle(AstroLib.Mod2Pi(a), getGalacticLongitudeFormat(), false, null);
    }
    public static String formatGalacticLatitude(double a) { return formatAngle(a, i("GalacticLatFmt"), false, null); }

    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W",
            "WNW", "NW", "NNW"};

    /** The compass point of an azimuth: one of 16 (b true) or of 8. */
    public static String azimuthToCardinalDirection(double az, boolean b) {
        int n = b ? 16 : 8, k = (int) Math.round(AstroLib.Mod2Pi(az) / (2 * Math.PI) * n) % n;
        return COMPASS[k * 16 / n];
    }

    private static final Pattern NUMBER = Pattern.compile("\\d+(?:\\.\\d*)?|\\.\\d+");

    /**
     * Degrees, minutes and seconds (or hours, minutes and seconds) in any notation to a number in the
     * text's own unit; a leading minus or a trailing S or W makes it negative.
     */
    public static double parseAngle(String s) {
        Matcher m = NUMBER.matcher(s);
        double v = 0, scale = 1;
        for (int n = 0; n < 3 && m.find(); n++, scale *= 60)
            v += Double.parseDouble(m.group()) / scale;
        String t = s.trim();
        return t.startsWith("-") || t.startsWith("\u2212") || t.endsWith("S") || t.endsWith("W") ? -v : v;
    }

    // ---- selection, highlights, home object ----

    private static SkyObjectID copy(SkyObjectID id) {
        if (id == null)
            return new SkyObjectID();
        return new SkyObjectID(id.file, id.region, id.index, id.catnum, id.name, id.type);
    }

    public static SkyObject getSelectedObject() { return SkyDatabase.wrap(SkyDatabase.get(selectedID)); }
    public static SkyObjectID getSelectedObjectID() { return selectedID; }
    public static void setSelectedObject(SkyObjectID id) { selectedID = copy(id); }
    public static boolean getSelectedObjectLocked() { return b("SelectedObjectLocked"); }

    /** Unlocking keeps the chart where the selection put it (so does unlocking the telescope). */
    public static void setSelectedObjectLocked(boolean b) {
        if (!b) {
            double[] c = center();
            setChartCenter(c[0], c[1]);
        }
        put("SelectedObjectLocked", b);
    }

    public static void showSelectedObjectLeader(boolean b) { put("ShowSelectedObjectLeader", b); }
    public static boolean getShowSelectedObjectLeader() { return b("ShowSelectedObjectLeader"); }
    public static boolean measureFromSelectedObject() { return b("MeasureFromSelectedObject"); }
    public static void measureFromSelectedObject(boolean b) { put("MeasureFromSelectedObject", b); }
    /** Nothing here draws the measurement. */
    public static void setMeasurementTarget(double a, double b) { }

    public static void setHilitedObjects(SkyObjectID[] ids, int n) {
        hilited = ids == null ? new SkyObjectID[0] : Arrays.copyOf(ids, Math.min(n, ids.length));
    }

    public static int getNumHilitedObjects() { return hilited.length; }
    /** null past the end: GalaxyView reads the list until null. */
    public static SkyObjectID getHilitedObject(int i) { return i < hilited.length ? hilited[i] : null; }
    public static void setDrawHilitedObjectCircles(boolean b) { put("ShowHilitedObjectCircles", b); }
    public static void setDrawHilitedObjectLabels(boolean b) { put("ShowHilitedObjectLabels", b); }

    /** The chart is in orbit mode when its home is a body other than the Earth. */
    public static boolean inOrbitMode() { return !(homeID.file == 1 && homeID.index == 3) && !SkyObjectID.isNullSkyObjectID(homeID); }
    public static boolean canBeHomeObjectID(SkyObjectID id) { return id != null && id.file == 1 && SkyDatabase.get(id) != null; }
    public static SkyObject getHomeObject() { return inOrbitMode() ? SkyDatabase.wrap(SkyDatabase.get(homeID)) : null; }
    public static SkyObjectID getHomeObjectID() { return homeID; }
    public static void setHomeObjectID(SkyObjectID id) { homeID = copy(id); }
    public static boolean getHomeObjectLocked() { return b("HomeObjectLocked"); }
    public static void setHomeObjectLocked(boolean b) { put("HomeObjectLocked", b); }
    /** Kilometres. */
    public static double getHomeOffsetDistance() { return d("HomeOffsetDistance"); }
    public static void setHomeOffsetDistance(double d) { put("HomeOffsetDistance", d); }
    public static double getHomeOffsetLatitude() { return d("HomeOffsetLatitude"); }
    public static void setHomeOffsetLatitude(double d) { put("HomeOffsetLatitude", d); }
    public static double getHomeOffsetLongitude() { return d("HomeOffsetLongitude"); }
    public static void setHomeOffsetLongitude(double d) { put("HomeOffsetLongitude", d); }

    // ---- lists, names and descriptions ----

    public static int findSkyObjectsInDataFile(int file, SkyObjectID[] out, int max) {
        return SkyDatabase.findSkyObjectsInFile(file, out, max);
    }
    public static void setGSunRA(double ra) { gSunRA = ra; }
    public static int findSkyBoxBestObjects(int level, SkyObjectID[] out, int max) {
        return SkyDatabase.getTonightsBest(1, out, max, level);
    }

    /**
     * Sorts ids[0..count-1] by 1 name, 2 catalog number, 3 catalog number then name, 4 magnitude,
     * 5 distance, 6 right ascension from the Sun's, 7 declination, 8 azimuth, 9 altitude (highest
     * first), 10 constellation, 11 rise, 12 set, 13 transit time, 14 observation date; 0 keeps the order.
     */
    public static void sortSearchResults(SkyObjectID[] ids, int count, int sortType) {
        if (count < 2 || sortType <= 0 || sortType > 14)
            return;
        double[] key = new double[count];
        String[] name = new String[count];
        for (int k = 0; k < count; k++) {
            SkyDatabase.Obj o = SkyDatabase.get(ids[k]);
            name[k] = sortType == 10 ? (o == null ? "~" : constellation(o))
                    : SkyDatabase.nameForObject(0, ids[k], SkyObject.kObjectNameStyleCommonThenCatalog).toLowerCase(Locale.US);
            key[k] = o == null ? Double.NaN : sortKey(o, ids[k], sortType);
        }
        Integer[] order = new Integer[count];
        for (int k = 0; k < count; k++)
            order[k] = k;
        Arrays.sort(order, (a, c) -> {
            int r = sortType == 1 || sortType == 10 ? 0 : Double.compare(key[a], key[c]);
            return r != 0 ? r : name[a].compareTo(name[c]);
        });
        SkyObjectID[] sorted = new SkyObjectID[count];
        for (int k = 0; k < count; k++)
            sorted[k] = ids[order[k]];
        System.arraycopy(sorted, 0, ids, 0, count);
    }

    private static double sortKey(SkyDatabase.Obj o, SkyObjectID id, int sortType) {
        switch (sortType) {
            case 2: case 3:  // by catalog (the top byte), then by number
                return o.catnum == 0 && sortType == 3 ? Double.MAX_VALUE : (o.catnum >>> 56) * 1e9 + (o.catnum & 0xffffffffffffffL);
            case 4: return magnitude(o);
            case 5: return position(o, julianDate)[3] / (o.file == 1 ? 206264.806 : 1);
            case 6: return AstroLib.Mod2Pi(toSystem(0, position(o, julianDate), julianDate)[0] - gSunRA);
            case 7: return toSystem(0, position(o, julianDate), julianDate)[1];
            case 8: return horizon(o, julianDate)[0];
            case 9: return -horizon(o, julianDate)[1];
            case 11: return riseSet(o, julianDate, -1, riseAltitude(o));
            case 12: return riseSet(o, julianDate, 1, riseAltitude(o));
            case 13: return transit(o, julianDate);
            case 14: return id.jdObserved;
            default: return 0;
        }
    }

    public static String getSkyObjectName(SkyObjectID id, boolean b) {
        return SkyDatabase.nameForObject(0, id, SkyObject.kObjectNameStyleCommonThenCatalog);
    }
    public static String getSkyObjectName(long objPtr, boolean b) { return SkyDatabase.name(objPtr); }
    public static int getSkyObjectNameArray(long objPtr, String[] out, int max) { return SkyDatabase.names(objPtr, out, max); }

    public static boolean getSkyObjectDescription(SkyObjectID id, String[] out) {
        return getSkyObjectDescription(id, out, true, false, true);
    }

    /** Two lines: the type and constellation; the magnitude and the altitude. False if no such object. */
    public static boolean getSkyObjectDescription(SkyObjectID id, String[] out, boolean a, boolean b, boolean c) {
        SkyDatabase.Obj o = SkyDatabase.get(id);
        if (o == null) {
            out[0] = "";
            return false;
        }
        double mag = magnitude(o);
        String where = constellation(o).isEmpty() ? "" : " in " + constellation(o);
        out[0] = SkyDatabase.typeName(o.ptr) + where + "\n" + (Double.isNaN(mag) ? "" : String.format(Locale.US, "Mag %.1f, ", mag))
                + (o.body == 3 ? "" : "Alt " + formatAngle(apparent(horizon(o, julianDate)[1]), 4, false, null))
                + (o.peak == null ? "" : ", peak " + o.peak);
        return true;
    }

    /** The constellation of an object, for the Sun, Moon and planets the one whose centre lies nearest. */
    private static String constellation(SkyDatabase.Obj o) {
        if (o.con != null || o.body == 3)
            return o.con == null || o.type == SkyObject.TYPE_CONSTELLATION ? "" : SkyDatabase.constellationName(o.con);
        double[] p = position(o, julianDate);
        return SkyDatabase.getConstellationNameAt(new XYZ(p[0], p[1], p[2]));
    }

    /** Local time of an event and where it happens ("10:31 PM, Az 112.4°"). */
    private static String eventText(SkyDatabase.Obj o, double jd, boolean altitude) {
        if (Double.isInfinite(jd))
            return jd > 0 ? "Always up" : "Never up";
        double[] h = horizon(o, jd);
        return format(jd, getLocalTimeFormat()) + (altitude ? ", Alt " + formatAngle(apparent(h[1]), 4, false, null)
                : ", Az " + formatAngle(h[0], 0, false, null));
    }

    private static String distanceText(SkyDatabase.Obj o) {
        double r = position(o, julianDate)[3];
        if (o.file == 1)
            return r < 0.01 ? String.format(Locale.US, "%,.0f km", r * AU_KM) : String.format(Locale.US, "%.3f AU", r);
        return Double.isInfinite(r) ? "" : String.format(Locale.US, "%,.0f light years", r * 3.261563761905889);
    }

    /** Rows of the object info table: label and value, a null label heading a section, jd the time of an event. */
    public static int fillSkyObjectInfoStrings(long objPtr, SkyObjectInfoString[] out, int max, boolean a, boolean b) {
        SkyDatabase.Obj o = SkyDatabase.obj(objPtr);
        if (o == null)
            return 0;
        ArrayList<Object[]> rows = new ArrayList<>();
        double mag = magnitude(o), jd = julianDate, inf = Double.POSITIVE_INFINITY;
        double[] eq = toSystem(1, position(o, jd), jd), j2000 = toSystem(0, position(o, jd), jd), hor = horizon(o, jd);
        rows.add(new Object[] {null, o.name(), inf});
        rows.add(new Object[] {"Type", SkyDatabase.typeName(objPtr), inf});
        if (!constellation(o).isEmpty())
            rows.add(new Object[] {"Constellation", constellation(o), inf});
        if (!Double.isNaN(mag))
            rows.add(new Object[] {"Magnitude", String.format(Locale.US, "%.2f", mag), inf});
        if (!distanceText(o).isEmpty())
            rows.add(new Object[] {"Distance", distanceText(o), inf});
        if (o.peak != null)
            rows.add(new Object[] {"Peak", o.peak, inf});
        if (o.size1 > 0)
            rows.add(new Object[] {"Size", String.format(Locale.US, "%.1f' x %.1f'", o.size1 / 60.0, o.size2 / 60.0), inf});
        if (o.file == 1 && o.body != 3)
            rows.add(new Object[] {"Angular Size",
                    String.format(Locale.US, "%.1f\"", Math.toDegrees(SkyDatabase.planetValue(objPtr, 0)) * 3600), inf});
        if (o.body == 10)
            rows.add(new Object[] {"Illumination", String.format(Locale.US, "%.0f%%", 100 * moonIllumination(jd)), inf});
        if (o.body != 3) {
            rows.add(new Object[] {null, "Position", inf});
            rows.add(new Object[] {"RA (current)", formatRightAscension(eq[0]), inf});
            rows.add(new Object[] {"Dec (current)", formatDeclination(eq[1]), inf});
            rows.add(new Object[] {"RA (J2000)", formatRightAscension(j2000[0]), inf});
            rows.add(new Object[] {"Dec (J2000)", formatDeclination(j2000[1]), inf});
            rows.add(new Object[] {"Azimuth", formatAzimuth(hor[0]), inf});
            rows.add(new Object[] {"Altitude", formatAltitude(apparent(hor[1])), inf});
            double rise = riseSet(o, jd, -1, riseAltitude(o)), transit = transit(o, jd), set = riseSet(o, jd, 1, riseAltitude(o));
            rows.add(new Object[] {null, "Rise and Set", inf});
            rows.add(new Object[] {"Date", format(jd, getLocalDateFormat()), inf});
            rows.add(new Object[] {"Rises", eventText(o, rise, false), rise});
            rows.add(new Object[] {"Culminates", eventText(o, transit, true), transit});
            rows.add(new Object[] {"Sets", eventText(o, set, false), set});
        }
        int n = Math.min(Math.min(rows.size(), max), out.length);
        for (int k = 0; k < n; k++) {
            out[k] = new SkyObjectInfoString();
            out[k].label = (String) rows.get(k)[0];
            out[k].value = (String) rows.get(k)[1];
            out[k].jd = (Double) rows.get(k)[2];
        }
        return n;
    }

    /** A plain HTML page of the object's information. */
    public static String makeGenericSkyObjectDescription(long objPtr) {
        SkyObjectInfoString[] rows = new SkyObjectInfoString[64];
        int n = fillSkyObjectInfoStrings(objPtr, rows, rows.length, true, false);
        if (n == 0)
            return null;
        // the page takes the style sheet that its URL names (?cssfile=...), as the data file's pages do
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + rows[0].value + "</title>"
                + "<script>var m = /cssfile=([^&#]*)/.exec(location.search); if (m) document.write('<link rel=\"stylesheet\" href=\"'"
                + " + decodeURIComponent(m[1]) + '\">');</script></head><body>");
        for (int k = 0; k < n; k++)
            html.append(rows[k].label == null ? (k > 0 ? "</table>" : "") + "<h2>" + rows[k].value + "</h2><table>"
                    : "<tr><td>" + rows[k].label + "</td><td>" + rows[k].value + "</td></tr>");
        return html.append("</table></body></html>").toString();
    }

    /** Tonight's rise, set and other data of an object, preformatted. */
    private static BasicObjectInfo basicInfo(SkyDatabase.Obj o) {
        BasicObjectInfo info = new BasicObjectInfo();
        double jd = julianDate, rise = riseSet(o, jd, -1, riseAltitude(o)), set = riseSet(o, jd, 1, riseAltitude(o));
        String time = getLocalTimeFormat();
        info.objectID = o.id();
        info.type = SkyDatabase.typeName(o.ptr);
        info.constellation = constellation(o);
        info.dist = distanceText(o);
        info.rise = Double.isInfinite(rise) ? "" : format(rise, time);
        info.set = Double.isInfinite(set) ? "" : format(set, time);
        info.riseJD = Double.isInfinite(rise) ? 0 : rise;
        info.alt = formatAngle(apparent(horizon(o, jd)[1]), 4, false, null);
        info.viewability = magnitude(o) < 6 ? 1 : 2;
        if (o.body == 0) {
            double dawn = riseSet(o, jd, -1, Math.toRadians(-18)), dusk = riseSet(o, jd, 1, Math.toRadians(-18));
            info.dawn = Double.isInfinite(dawn) ? "" : format(dawn, time);
            info.dusk = Double.isInfinite(dusk) ? "" : format(dusk, time);
        } else if (o.body == 10) {
            Instant now = Instant.ofEpochMilli(Math.round((jd - UNIX_EPOCH_JD) * 86400000.0));
            for (int k = 0; k < 2; k++) {
                MoonPhase.Phase phase = k == 0 ? MoonPhase.Phase.NEW_MOON : MoonPhase.Phase.FULL_MOON;
                ZonedDateTime t = MoonPhase.compute().on(now).phase(phase).execute().getTime();
                String text = format(UNIX_EPOCH_JD + t.toInstant().toEpochMilli() / 86400000.0, "%b %d");
                if (k == 0) info.newmoon = text;
                else info.fullmoon = text;
            }
        }
        return info;
    }

    private static int fillBasicInfo(ArrayList<SkyDatabase.Obj> objs, BasicObjectInfo[] out, int max) {
        int n = Math.min(Math.min(objs.size(), max), out.length);
        for (int k = 0; k < n; k++)
            out[k] = basicInfo(objs.get(k));
        return n;
    }

    /** The Sun, the Moon and the planets, then the satellites of the solar-system data file. */
    public static int getBasicPlanetInfo(BasicObjectInfo[] out, int max) {
        ArrayList<SkyDatabase.Obj> objs = new ArrayList<>();
        for (int body : new int[] {0, 10, 1, 2, 4, 5, 6, 7, 8, 9})
            objs.add(SkyDatabase.body(body));
        for (SkyDatabase.Obj o : SkyDatabase.OBJS)
            if (o.type == SkyObject.TYPE_SATELLITE)
                objs.add(o);
        return fillBasicInfo(objs, out, max);
    }

    /** Section 1: the Sun, Moon and planets; section 2: tonight's best deep-sky objects. */
    public static int getSkyBoxBasicObjectInfo(int section, BasicObjectInfo[] out, int max) {
        if (section == 1)
            return getBasicPlanetInfo(out, max);
        SkyObjectID[] ids = new SkyObjectID[SkyDatabase.OBJS.size()];
        ArrayList<SkyDatabase.Obj> objs = new ArrayList<>();
        for (int n = SkyDatabase.getTonightsBest(1, ids, ids.length, 3), k = 0; k < n; k++)
            if (ids[k].file == 4)
                objs.add(SkyDatabase.get(ids[k]));
        return fillBasicInfo(objs, out, max);
    }

    // ---- magnitude limits and drawing options (they only hold their values) ----

    public static float getStarMagnitudeLimit() { return f("StarMagLimit"); }
    public static void setStarMagnitudeLimit(float m) { put("StarMagLimit", m); }
    public static float getDeepSkyMagnitudeLimit() { return f("DeepSkyMagLimit"); }
    public static void setDeepSkyMagnitudeLimit(float m) { put("DeepSkyMagLimit", m); }
    public static double getSolarSystemMagnitudeLimit() { return f("PlanetMagLimitKey"); }
    public static void setSolarSystemMagnitudeLimit(float m) { put("PlanetMagLimitKey", m); }

    /** The faintest magnitude worth showing in a field: a at 60 degrees, b magnitudes fainter per halving of the field. */
    public static float getMagnitudeLimit(float a, double fieldAngle, float b) {
        return (float) (a + b * Math.log(Math.toRadians(60) / fieldAngle) / Math.log(2));
    }

    public static void setStarLabelDensity(float d) { put("StarNameDensity", d); }
    public static void setDeepSkyNameDensity(float d) { put("DeepSkyNameDensity", d); }
    public static float getConstellationIntensity() { return f("ConstellationIntensity"); }
    public static void setConstellationIntensity(float f) { put("ConstellationIntensity", f); }
    public static void setMilkyWayIntensity(float f) { put("MilkyWayIntensity", f); }
    public static void setHorizonTexture(String name) { put("HorizonTexture", name); }
    public static void setGridColor(float r, float g, float b) {
        put("GridColorRed", r);
        put("GridColorGreen", g);
        put("GridColorBlue", b);
    }
    public static void setPlanetNameSize(int s) { put("PlanetNameSize", s); }
    public static void setStarNameSize(int s) { put("StarNameSize", s); }
    public static void setDeepSkyNameSize(int s) { put("DeepSkyNameSize", s); }
    public static void setGridLabelSize(int s) { put("GridLabelSize", s); }
    public static void setReferenceLabelSize(int s) { put("ReferenceLabelSize", s); }
    public static boolean getDrawConstellations() { return b("ShowConstellations"); }
    public static void setDrawConstellations(boolean b) { put("ShowConstellations", b); }
    public static boolean getDrawConstellationTraditionalLines() { return b("ShowConstellationsTraditional"); }
    public static void setDrawConstellationTraditionalLines(boolean b) { put("ShowConstellationsTraditional", b); }
    public static boolean getDrawConstellationModernLines() { return b("ShowConstellationsModern"); }
    public static void setDrawConstellationModernLines(boolean b) { put("ShowConstellationsModern", b); }
    public static boolean getDrawConstellationImages() { return b("ShowConstellationsMythical"); }
    public static void setDrawConstellationImages(boolean b) { put("ShowConstellationsMythical", b); }
    public static boolean getDrawConstellationBoundaries() { return b("ShowConstellationsBoundary"); }
    public static void setDrawConstellationBoundaries(boolean b) { put("ShowConstellationsBoundary", b); }
    public static boolean getDrawConstellationLabels() { return b("ShowConstellationNames"); }
    public static void setDrawConstellationLabels(boolean b) { put("ShowConstellationNames", b); }
    public static boolean getDrawConstellationAbbreviations() { return b("ShowConstellationAbbreviations"); }
    public static void setDrawConstellationAbbreviations(boolean b) { put("ShowConstellationAbbreviations", b); }
    public static boolean getDrawAsterismLines() { return b("ShowAsterismLines"); }
    public static void setDrawAsterismLines(boolean b) { put("ShowAsterismLines", b); }
    public static boolean getDrawAsterismLabels() { return b("ShowAsterismNames"); }
    public static void setDrawAsterismLabels(boolean b) { put("ShowAsterismNames", b); }
    public static boolean getSelectConstellations() { return b("SelectConstellations"); }
    public static void setSelectConstellations(boolean b) { put("SelectConstellations", b); }
    public static boolean getShowZodiacConstellationsOnly() { return b("ShowZodiacConstellationsOnly"); }
    public static void setShowZodiacConstellationsOnly(boolean b) { put("ShowZodiacConstellationsOnly", b); }
    public static boolean getDrawStarLabels() { return b("ShowStarNames"); }
    public static void setDrawStarLabels(boolean b) { put("ShowStarNames", b); }
    public static boolean getDrawDeepSkyObjects() { return b("ShowDeepSkyObjects"); }
    public static void setDrawDeepSkyObjects(boolean b) { put("ShowDeepSkyObjects", b); }
    public static boolean getDrawDeepSkyImages() { return b("ShowDeepSkyImages"); }
    public static void setDrawDeepSkyImages(boolean b) { put("ShowDeepSkyImages", b); }
    public static void setDrawDeepSkyLabels(boolean b) { put("ShowDeepSkyNames", b); }
    public static void setDrawMessierDeepSkyObjectsOnly(boolean b) { put("ShowMessierOnly", b); }
    public static void setDrawNakedEyeObjectsOnly(boolean b) { put("ShowNakedEyeOnly", b); }
    public static boolean getDrawPlanetOrbits() { return b("ShowPlanetOrbits"); }
    public static void setDrawPlanetOrbits(boolean b) { put("ShowPlanetOrbits", b); }
    public static boolean getDrawMoonOrbits() { return b("ShowMoonOrbits"); }
    public static void setDrawMoonOrbits(boolean b) { put("ShowMoonOrbits", b); }
    public static boolean getDrawSelectedObjectPath() { return b("ShowSelectedObjectPath"); }
    public static void setDrawSelectedObjectPath(boolean b) { put("ShowSelectedObjectPath", b); }
    public static boolean getDrawZenithNadir() { return b("ShowZenithNadir"); }
    public static void setDrawZenithNadir(boolean b) { put("ShowZenithNadir", b); }
    public static boolean getDrawMeridianLine() { return b("ShowMeridianLine"); }
    public static void setDrawMeridianLine(boolean b) { put("ShowMeridianLine", b); }
    public static void setDrawTelrad(boolean b) { put("ShowTelrad", b); }
    public static void setDrawTelescopeWhenDisconnected(boolean b) { put("ShowTelescopeWhenDisconnected", b); }

    // ---- telescope marker ----

    public static double getTelescopeRA() { return telescopeRA; }
    public static double getTelescopeDec() { return telescopeDec; }
    public static void setTelescopeRA(double ra) { telescopeRA = ra; }
    public static void setTelescopeDec(double dec) { telescopeDec = dec; }
    public static boolean getTelescopeLocked() { return b("TelescopeLocked"); }
    public static void setTelescopeLocked(boolean b) {
        if (!b) {
            double[] c = center();
            setChartCenter(c[0], c[1]);
        }
        put("TelescopeLocked", b);
    }
    public static void centerTelescope() {
        double[] v = vector(telescopeRA, telescopeDec);
        setChartCenter(new XYZ(v[0], v[1], v[2]));
    }
    public static void setTelescopeColor(float r, float g, float b) {
        put("TelescopeColorRed", r);
        put("TelescopeColorGreen", g);
        put("TelescopeColorBlue", b);
    }
    public static boolean telescopeSelectHighlightedObject() { return false; }
    public static void setSkyBoxAutoZoom(boolean b) { put("SkyBoxAutoZoom", b); }

    // ---- SkyBox plate solving: not part of this build, it finds nothing ----

    public static long createSkyImage(int width, int height, int bytesPerPixel, double fov, double centerAzm, double centerAlt,
            double centerRot, int[] pixels, boolean a, boolean b, boolean c, String path1, String path2, float exposureSec, int iso) {
        return 0;
    }
    public static void destroySkyImage(long img) { }
    public static int findSkyImageObjects(long img, double minAlt, double alt, double rot, SkyImageStats stats) { return 0; }
    public static int identifySkyImageObjects(long img, double minAlt) { return 0; }
    public static void guessSkyImageField(long img, double[] m1, double[] m2, double azm, double alt, double rot, MutableDouble gAzm,
            MutableDouble gAlt, MutableDouble gRot, MutableDouble gFov) {
        gAzm.value = azm;
        gAlt.value = alt;
        gRot.value = rot;
    }
    public static void findCameraGyroMatrix(long img, float cx, float cy, double[] calibrationVector, double[] gyroMatrix,
            double[] cameraGyroMatrix, MutableDouble calAzm, MutableDouble calAlt) { }
    public static void scopeVectorToAzmAlt(double[] v, double[] m1, double[] m2, MutableDouble azm, MutableDouble alt) { }
}
