package com.norvelin.skysafari;

/**
 * Stand-in for the native sky engine's catalog data helpers: catalog numbers, the double and
 * variable star lists, and the language of object names.
 *
 * A catalog number carries its catalog in the top byte and the number below it:
 * MESSIER_NUM(31) is ('M' << 56) + 31, and MESSIER_NUM(0) stands for the whole catalog. A number
 * with no catalog byte is a plain number, such as a planet's.
 */
public class SkyData {

    private static final long MESSIER = (long) 'M' << 56;
    private static final long CALDWELL = (long) 'C' << 56;
    private static final long CATALOG = 0xffL << 56;
    private static final int MAX_STARS = 1000;

    private static int skyLanguage = 0;     // 0 English

    public static long MESSIER_NUM(long n) {
        return MESSIER + n;
    }

    public static long CALDWELL_NUM(long n) {
        return CALDWELL + n;
    }

    /**
     * The designation of a catalog number, such as "M 31", or "M31" without the space.
     */
    public static String catalogNumberToString(long catnum, boolean space) {
        long catalog = catnum & CATALOG;
        if (catalog != MESSIER && catalog != CALDWELL)
            return Long.toString(catnum);
        return (catalog == MESSIER ? "M" : "C") + (space ? " " : "") + (catnum & ~CATALOG);
    }

    /**
     * Puts the i-th double or binary star of the star catalog into id; false past the last.
     */
    public static boolean getDoubleStar(int i, SkyObjectID id) {
        return getStar(i, id, SkyObject.TYPE_DOUBLE_STAR, SkyObject.TYPE_BIN_VAR_STAR);
    }

    /**
     * Puts the i-th variable star of the star catalog into id; false past the last.
     */
    public static boolean getVariableStar(int i, SkyObjectID id) {
        return getStar(i, id, SkyObject.TYPE_DBL_VAR_STAR, SkyObject.TYPE_VARIABLE_STAR);
    }

    private static boolean getStar(int i, SkyObjectID id, char minType, char maxType) {
        SkyObjectID[] stars = new SkyObjectID[MAX_STARS];
        int n = SkyDatabase.findSkyObjectsInFile(2, stars, MAX_STARS);
        for (int k = 0; k < n; k++) {
            SkyObjectID star = stars[k];
            if (star.type >= minType && star.type <= maxType && i-- == 0) {
                id.file = star.file;
                id.region = star.region;
                id.index = star.index;
                id.catnum = star.catnum;
                id.name = star.name;
                id.type = star.type;
                return true;
            }
        }
        return false;
    }

    /**
     * The id of the solar system body behind a native Planet pointer, found by its number.
     */
    public static SkyObjectID getPlanetID(long planetPtr) {
        Planet planet = new Planet();
        planet.buffered = true;     // it only reads; the native object is not its own
        SkyObjectID[] found = new SkyObjectID[1];
        if (SkyDatabase.findSkyObjectsWithCatalogNumber(planet.getNumber(planetPtr), 1, found, 1) > 0)
            return found[0];
        return new SkyObjectID();
    }

    public static int getSkyLanguage() {
        return skyLanguage;
    }

    public static void setSkyLanguage(int language) {
        skyLanguage = language;
    }
}
