package com.norvelin.skysafari;

/**
 * Stand-in for the native sky engine's built-in city database: a few cities of the world with
 * their real coordinates, elevation and standard time zone, in groups by country. Group 0 is
 * the user's own observing sites, which the app keeps elsewhere, so it holds no cities here.
 * Locations are numbered in one flat table in which each group is a run.
 */
public class LocationData {

    private static final String[] GROUPS = { "Observing Sites", "Argentina", "Australia", "Brazil",
            "Canada", "Chile", "China", "Egypt", "France", "Germany", "India", "Italy", "Japan",
            "Mexico", "New Zealand", "Russia", "South Africa", "Spain", "United Kingdom",
            "United States" };

    // name, group, latitude and longitude (degrees), elevation (metres), time zone (hours)
    private static final Object[][] CITIES = {
            { "Buenos Aires", 1, -34.6037, -58.3816, 25, -3 },
            { "Melbourne", 2, -37.8136, 144.9631, 31, 10 },
            { "Perth", 2, -31.9523, 115.8613, 20, 8 },
            { "Sydney", 2, -33.8688, 151.2093, 58, 10 },
            { "Rio de Janeiro", 3, -22.9068, -43.1729, 2, -3 },
            { "S\u00e3o Paulo", 3, -23.5505, -46.6333, 760, -3 },
            { "Montreal", 4, 45.5017, -73.5673, 36, -5 },
            { "Toronto", 4, 43.6532, -79.3832, 76, -5 },
            { "Vancouver", 4, 49.2827, -123.1207, 70, -8 },
            { "Santiago", 5, -33.4489, -70.6693, 570, -4 },
            { "Beijing", 6, 39.9042, 116.4074, 44, 8 },
            { "Shanghai", 6, 31.2304, 121.4737, 4, 8 },
            { "Cairo", 7, 30.0444, 31.2357, 23, 2 },
            { "Paris", 8, 48.8566, 2.3522, 35, 1 },
            { "Berlin", 9, 52.5200, 13.4050, 34, 1 },
            { "Munich", 9, 48.1351, 11.5820, 519, 1 },
            { "Mumbai", 10, 19.0760, 72.8777, 14, 5.5 },
            { "New Delhi", 10, 28.6139, 77.2090, 216, 5.5 },
            { "Rome", 11, 41.9028, 12.4964, 21, 1 },
            { "Tokyo", 12, 35.6762, 139.6503, 40, 9 },
            { "Mexico City", 13, 19.4326, -99.1332, 2240, -6 },
            { "Auckland", 14, -36.8485, 174.7633, 20, 12 },
            { "Moscow", 15, 55.7558, 37.6173, 156, 3 },
            { "Cape Town", 16, -33.9249, 18.4241, 25, 2 },
            { "Johannesburg", 16, -26.2041, 28.0473, 1753, 2 },
            { "Madrid", 17, 40.4168, -3.7038, 667, 1 },
            { "Edinburgh", 18, 55.9533, -3.1883, 47, 0 },
            { "London", 18, 51.5074, -0.1278, 11, 0 },
            { "Anchorage, AK", 19, 61.2181, -149.9003, 31, -9 },
            { "Chicago, IL", 19, 41.8781, -87.6298, 181, -6 },
            { "Denver, CO", 19, 39.7392, -104.9903, 1609, -7 },
            { "Honolulu, HI", 19, 21.3069, -157.8583, 6, -10 },
            { "Houston, TX", 19, 29.7604, -95.3698, 13, -6 },
            { "Los Angeles, CA", 19, 34.0522, -118.2437, 71, -8 },
            { "Miami, FL", 19, 25.7617, -80.1918, 2, -5 },
            { "New York, NY", 19, 40.7128, -74.0060, 10, -5 },
            { "Phoenix, AZ", 19, 33.4484, -112.0740, 331, -7 },
            { "Seattle, WA", 19, 47.6062, -122.3321, 53, -8 },
            { "Washington, DC", 19, 38.9072, -77.0369, 22, -5 } };

    public static int countLocationGroups() {
        return GROUPS.length;
    }

    public static String getLocationGroupName(int group) {
        return GROUPS[group];
    }

    public static int getLocationGroupCount(int group) {
        int count = 0;
        for (Object[] city : CITIES)
            if ((Integer) city[1] == group)
                count++;
        return count;
    }

    public static int getLocationGroupStart(int group) {
        int start = 0;
        while (start < CITIES.length && (Integer) CITIES[start][1] < group)
            start++;
        return start;
    }

    public static UserLocation getLocation(int i) {
        Object[] city = CITIES[i];
        UserLocation location = new UserLocation();
        location.locationName = (String) city[0];
        location.group = GROUPS[(Integer) city[1]];
        location.latitude = ((Number) city[2]).doubleValue();
        location.longitude = ((Number) city[3]).doubleValue();
        location.altitude = ((Number) city[4]).doubleValue();
        location.timeZone = ((Number) city[5]).doubleValue();
        return location;
    }

    /**
     * Puts the locations whose names hold text, in any case, into found; returns how many.
     */
    public static int findLocations(String text, UserLocation[] found, int max) {
        int n = 0;
        for (int i = 0; i < CITIES.length && n < max; i++)
            if (((String) CITIES[i][0]).toLowerCase().contains(text.toLowerCase()))
                found[n++] = getLocation(i);
        return n;
    }

    /**
     * Puts the city nearest to longitude and latitude (radians) into nearest[0]. The flag makes
     * no difference to this table.
     */
    public static void findNearestLocation(double longitude, double latitude, UserLocation[] nearest,
            boolean flag) {
        int best = 0;
        double bestCos = -2;
        for (int i = 0; i < CITIES.length; i++) {
            double lat = Math.toRadians(((Number) CITIES[i][2]).doubleValue());
            double lon = Math.toRadians(((Number) CITIES[i][3]).doubleValue());
            // The cosine of the angle between the two places: the largest is the nearest.
            double cos = Math.sin(lat) * Math.sin(latitude)
                    + Math.cos(lat) * Math.cos(latitude) * Math.cos(lon - longitude);
            if (cos > bestCos) {
                bestCos = cos;
                best = i;
            }
        }
        nearest[0] = getLocation(best);
    }
}
