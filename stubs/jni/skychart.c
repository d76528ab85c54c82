/*
 * Stand-in for the native sky engine library "skychart" (not part of this project and not rebuilt).
 * It implements the project's own native methods, computing in place or handing on to the Java
 * stand-in classes in stubs/java.
 *
 * AstroLib's vector, angle, refraction and distance functions compute here; its calendar and
 * daylight-time functions hand on to SkyChart. The SkyObject, DeepSky and Planet methods hand on to
 * package-private static methods of SkyDatabase, where an object pointer is an index into the
 * built-in catalog. The SkyBox plate-solving functions find nothing.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <time.h>

#define PKG "com/norvelin/skysafari/"
#define FN(cls, name) JNICALL Java_com_norvelin_skysafari_##cls##_##name
#define MD "L" PKG "MutableDouble;"

/* Finds a static method of a stand-in class; NULL (with the Java exception pending) if absent. */
static jmethodID find(JNIEnv *env, jclass *cls, const char *className, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, className);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

/* Calls a static method of a stand-in class and returns its result of the given type. */
#define CALL(Type, fallback, className, name, sig, ...) \
    jclass k; \
    jmethodID m = find(env, &k, className, name, sig); \
    return m ? (*env)->CallStatic##Type##Method(env, k, m, __VA_ARGS__) : (fallback)
#define DB PKG "SkyDatabase"

static void setDouble(JNIEnv *env, jobject holder, const char *field, double value)
{
    if (holder) {
        jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, holder), field, "D");
        if (f)
            (*env)->SetDoubleField(env, holder, f, value);
    }
}

static double getDouble(JNIEnv *env, jobject holder, const char *field)
{
    jfieldID f = holder ? (*env)->GetFieldID(env, (*env)->GetObjectClass(env, holder), field, "D") : NULL;
    return f ? (*env)->GetDoubleField(env, holder, f) : 0.0;
}

/* ---- AstroLib ---- */

/* The calendar is SkyChart's (julianDay and civil). */
JNIEXPORT jdouble FN(AstroLib, AADateTimeToJD)(JNIEnv *env, jclass c, jlong year, jshort month, jdouble day,
        jshort hours, jshort minutes, jdouble seconds, jdouble timeZone)
{
    CALL(Double, 0.0, PKG "SkyChart", "julianDay", "(JIDD)D", year, (jint) month, day,
            (hours + minutes / 60.0 + seconds / 3600.0) / 24.0 - timeZone);
}

JNIEXPORT jobject FN(AstroLib, AAJDToDateTime)(JNIEnv *env, jclass c, jdouble jd, jdouble timeZone)
{
    jclass k, cls = (*env)->FindClass(env, PKG "DateTime");
    jmethodID civil = find(env, &k, PKG "SkyChart", "civil", "(D)[D");
    jmethodID init = cls ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
    jdoubleArray fields = civil ? (*env)->CallStaticObjectMethod(env, k, civil, jd + timeZone) : NULL;
    jobject dt = fields && init ? (*env)->NewObject(env, cls, init) : NULL;
    jdouble v[6];
    if (!dt)
        return NULL;
    (*env)->GetDoubleArrayRegion(env, fields, 0, 6, v);
    (*env)->SetLongField(env, dt, (*env)->GetFieldID(env, cls, "year", "J"), (jlong) v[0]);
    (*env)->SetShortField(env, dt, (*env)->GetFieldID(env, cls, "month", "S"), (jshort) v[1]);
    (*env)->SetDoubleField(env, dt, (*env)->GetFieldID(env, cls, "day", "D"), v[2]);
    (*env)->SetShortField(env, dt, (*env)->GetFieldID(env, cls, "hour", "S"), (jshort) v[3]);
    (*env)->SetShortField(env, dt, (*env)->GetFieldID(env, cls, "minute", "S"), (jshort) v[4]);
    (*env)->SetDoubleField(env, dt, (*env)->GetFieldID(env, cls, "second", "D"), v[5]);
    return dt;
}

JNIEXPORT jdouble FN(AstroLib, AACurrentUTC)(JNIEnv *env, jclass c)
{
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    return 2440587.5 + (now.tv_sec + now.tv_nsec / 1e9) / 86400.0;
}

/*
 * Refraction in radians at an altitude in radians: for a true altitude when undoRefraction is set
 * (the amount to add to it), else for an apparent one (the amount to take off).
 */
JNIEXPORT jdouble FN(AstroLib, AARefractionAngle)(JNIEnv *env, jclass c, jdouble altitude, jdouble pressure,
        jdouble temperature, jboolean undoRefraction)
{
    double h = altitude * 180.0 / M_PI, r;
    if (h < -1.9)
        h = -1.9;
    r = undoRefraction ? 1.02 / tan((h + 10.3 / (h + 5.11)) * M_PI / 180.0) : 1.0 / tan((h + 7.31 / (h + 4.4)) * M_PI / 180.0);
    return r / 60.0 * M_PI / 180.0 * (pressure / 1010.0) * (283.0 / (273.0 + temperature));
}

JNIEXPORT jboolean FN(AstroLib, AADaylightSavingsTime)(JNIEnv *env, jclass c, jdouble jd, jdouble timeZone, jshort rule)
{
    CALL(Boolean, JNI_FALSE, PKG "SkyChart", "isDST", "(DDI)Z", jd, timeZone, (jint) rule);
}

JNIEXPORT jdouble FN(AstroLib, Separation)(JNIEnv *env, jclass c, jdouble a1, jdouble d1, jdouble a2, jdouble d2)
{
    double x = cos(d1) * sin(d2) - sin(d1) * cos(d2) * cos(a2 - a1), y = cos(d2) * sin(a2 - a1);
    return atan2(sqrt(x * x + y * y), sin(d1) * sin(d2) + cos(d1) * cos(d2) * cos(a2 - a1));
}

JNIEXPORT jdouble FN(AstroLib, VectorSeparation)(JNIEnv *env, jclass c, jobject v1, jobject v2)
{
    double x1 = getDouble(env, v1, "x"), y1 = getDouble(env, v1, "y"), z1 = getDouble(env, v1, "z");
    double x2 = getDouble(env, v2, "x"), y2 = getDouble(env, v2, "y"), z2 = getDouble(env, v2, "z");
    double cx = y1 * z2 - z1 * y2, cy = z1 * x2 - x1 * z2, cz = x1 * y2 - y1 * x2;
    return atan2(sqrt(cx * cx + cy * cy + cz * cz), x1 * x2 + y1 * y2 + z1 * z2);
}

JNIEXPORT jfloat FN(AstroLib, HUGE_1VAL)(JNIEnv *env, jclass c)
{
    return (jfloat) HUGE_VAL;
}

JNIEXPORT void FN(AstroLib, AAXYZToSpherical)(JNIEnv *env, jclass c, jdouble x, jdouble y, jdouble z, jobject lon,
        jobject lat, jobject r)
{
    double rho = sqrt(x * x + y * y + z * z), l = atan2(y, x);
    setDouble(env, lon, "value", l < 0 ? l + 2 * M_PI : l);
    setDouble(env, lat, "value", rho > 0 ? asin(z / rho) : 0.0);
    setDouble(env, r, "value", rho);
}

JNIEXPORT void FN(AstroLib, AASphericalToXYZ)(JNIEnv *env, jclass c, jdouble lon, jdouble lat, jdouble r, jobject x,
        jobject y, jobject z)
{
    setDouble(env, x, "value", r * cos(lat) * cos(lon));
    setDouble(env, y, "value", r * cos(lat) * sin(lon));
    setDouble(env, z, "value", r * sin(lat));
}

/* A distance in kilometres as text: kilometres, astronomical units or light years. */
JNIEXPORT jstring FN(AstroLib, DistanceString)(JNIEnv *env, jclass c, jdouble km)
{
    char text[64];
    if (km < 1e6)
        snprintf(text, sizeof text, "%.0f km", km);
    else if (km < 9.4607e11)
        snprintf(text, sizeof text, "%.3f AU", km / 149597870.7);
    else
        snprintf(text, sizeof text, "%.2f light years", km / 9.4607e12);
    return (*env)->NewStringUTF(env, text);
}

/* ---- SkyObject, DeepSky, Planet: handed on to SkyDatabase ---- */

JNIEXPORT jobject FN(SkyObject, GetDeepSkyPtr)(JNIEnv *env, jclass c, jlong p)
{
    CALL(Object, NULL, DB, "deepSky", "(J)L" PKG "DeepSky;", p);
}

JNIEXPORT jobject FN(SkyObject, GetPlanetPtr)(JNIEnv *env, jclass c, jlong p)
{
    CALL(Object, NULL, DB, "planet", "(J)L" PKG "Planet;", p);
}

JNIEXPORT jobject FN(SkyObject, GetPlanetFeaturePtr)(JNIEnv *env, jclass c, jlong p)
{
    CALL(Object, NULL, DB, "planetFeature", "(J)L" PKG "PlanetFeature;", p);
}

JNIEXPORT jstring FN(SkyObject, nameForObject)(JNIEnv *env, jclass c, jlong chart, jobject id, jint style)
{
    CALL(Object, NULL, DB, "nameForObject", "(JL" PKG "SkyObjectID;I)Ljava/lang/String;", chart, id, style);
}

JNIEXPORT void FN(SkyObject, getDirection)(JNIEnv *env, jobject self, jlong p, jobject x, jobject y, jobject z)
{
    jclass k;
    jmethodID m = find(env, &k, DB, "direction", "(J" MD MD MD ")V");
    if (m)
        (*env)->CallStaticVoidMethod(env, k, m, p, x, y, z);
}

JNIEXPORT jstring FN(SkyObject, getName)(JNIEnv *env, jobject self, jlong p)
{
    CALL(Object, NULL, DB, "name", "(J)Ljava/lang/String;", p);
}

/* Catalog objects outlive their Java wrappers: nothing to free. */
JNIEXPORT void FN(SkyObject, nativeDone)(JNIEnv *env, jobject self, jlong p)
{
}

JNIEXPORT jdouble FN(SkyObject, getDistance)(JNIEnv *env, jobject self, jlong p)
{
    CALL(Double, HUGE_VAL, DB, "distance", "(J)D", p);
}

JNIEXPORT jchar FN(SkyObject, getType)(JNIEnv *env, jobject self, jlong p)
{
    CALL(Char, 0, DB, "type", "(J)C", p);
}

JNIEXPORT jstring FN(SkyObject, getTypeName)(JNIEnv *env, jobject self, jlong p)
{
    CALL(Object, NULL, DB, "typeName", "(J)Ljava/lang/String;", p);
}

JNIEXPORT jint FN(DeepSky, getSize1)(JNIEnv *env, jobject self, jlong p)
{
    CALL(Int, 0, DB, "size", "(JI)I", p, 1);
}

JNIEXPORT jint FN(DeepSky, getSize2)(JNIEnv *env, jobject self, jlong p)
{
    CALL(Int, 0, DB, "size", "(JI)I", p, 2);
}

static double planetValue(JNIEnv *env, jlong p, int what)
{
    CALL(Double, 0.0, DB, "planetValue", "(JI)D", p, what);
}

JNIEXPORT jdouble FN(Planet, getDistance)(JNIEnv *env, jobject self, jlong p) { return planetValue(env, p, 2); }
JNIEXPORT jlong FN(Planet, getNumber)(JNIEnv *env, jobject self, jlong p) { return (jlong) planetValue(env, p, 3); }

JNIEXPORT jstring FN(Planet, getName)(JNIEnv *env, jobject self, jlong p)
{
    CALL(Object, NULL, DB, "name", "(J)Ljava/lang/String;", p);
}

/* ---- SkyBox (camera plate solving, not part of this build): nothing found ---- */

JNIEXPORT jint FN(SkyBox, stackImageBuffers)(JNIEnv *env, jclass c, jintArray rgb, jint height, jint width, jintArray info) { return 0; }
JNIEXPORT void FN(SkyBox, getSkyBoxModelInfo)(JNIEnv *env, jclass c, jstring model, jobject info) { }
JNIEXPORT void FN(SkyBox, getSkyBoxModelInfoAtIndex)(JNIEnv *env, jclass c, jint index, jobject info) { }
JNIEXPORT jint FN(SkyBox, getNumSkyBoxModels)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jfloat FN(SkyBox, getSkyImageCenterX)(JNIEnv *env, jclass c, jlong img) { return 0; }
JNIEXPORT jfloat FN(SkyBox, getSkyImageCenterY)(JNIEnv *env, jclass c, jlong img) { return 0; }
JNIEXPORT jdouble FN(SkyBox, getSkyImageLatitude)(JNIEnv *env, jclass c, jlong img) { return 0; }
JNIEXPORT jdouble FN(SkyBox, getSkyImageLongitude)(JNIEnv *env, jclass c, jlong img) { return 0; }
JNIEXPORT jdouble FN(SkyBox, getSkyImageJulianDate)(JNIEnv *env, jclass c, jlong img) { return 0; }
JNIEXPORT jdouble FN(SkyBox, getSkyImageScale)(JNIEnv *env, jclass c, jlong img) { return 0; }
JNIEXPORT jdouble FN(SkyBox, convertSkyImageScaleToAngle)(JNIEnv *env, jclass c, jlong img, jdouble scale, jdouble jd) { return 0; }
JNIEXPORT jint FN(SkyBox, setSkyBoxTelescopeFields)(JNIEnv *env, jclass c, jstring definition) { return 0; }
JNIEXPORT void FN(SkyBox, astrometryLog)(JNIEnv *env, jclass c, jlong info, jstring text) { }
