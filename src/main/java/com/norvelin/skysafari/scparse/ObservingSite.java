package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.norvelin.skysafari.LocationData;
import com.norvelin.skysafari.UserLocation;

//The user can maintain one or more observing sites, each with a set of standard parameters including longitude, latitude, timezone and altitude
//If no saved observing site is close to the current location, a new observing site can be stored
//This ObservingSite class should help the user maintain and edit the list of his frequently used ObservingSite locations
@ParseClassName("ObservingSite")
public class ObservingSite extends SCParseObject {
    static String KEY_COUNTRY = "country";
    static String KEY_ELEVATION = "elevation";
    static String KEY_LOCATION = "location";
    static String KEY_POPULATION = "population";
    static String KEY_TIMEZONE = "timezone";

//    @How-to-use: dont call the constructor ( "new ObservingSite( ...")
//    @How-to-use: instead call
//    ObservingSite site = ObservingSite.create() // followed by site.init(latitude, longitude, siteName);
    public static ObservingSite create() {
        ObservingSite observingSite = new ObservingSite();
        observingSite.initialize();
        return observingSite;
    }

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(ObservingSite.class);
    }

    public String getCountry() {
        return getString(KEY_COUNTRY);
    }


    public void setCountry(String country) {
        put(KEY_COUNTRY, country);
    }

    public double getElevation() {
        return getDouble(KEY_ELEVATION);
    }

    public void setElevation(double elevation) {
        put(KEY_ELEVATION, elevation);
    }

    public ParseGeoPoint getLocation() {
        return (ParseGeoPoint) get(KEY_LOCATION);
    }

    public void setLocation(ParseGeoPoint latitudeAndLongitude) {
        put(KEY_LOCATION, latitudeAndLongitude);
    }

    public int getPopulation() {
        return getInt(KEY_POPULATION);
    }

    public void setPopulation(int population) {
        put(KEY_POPULATION, population);
    }

    public double getTimezone() {
        return getDouble(KEY_TIMEZONE);
    }

    public void setTimezone(double timezone) {
        put(KEY_TIMEZONE, timezone);
    }

    /**
     * Requires a stored location, since getLocation() is dereferenced without a check.
     */
    public UserLocation convertToUserLocation() {
        UserLocation userLocation = new UserLocation();
        userLocation.locationName = getName();
        userLocation.group = getCountry();
        userLocation.altitude = getElevation();
        userLocation.timeZone = getTimezone();
        userLocation.latitude = getLocation().getLatitude();
        userLocation.longitude = getLocation().getLongitude();
        return userLocation;
    }

    @Override
    protected void finalizeForUserData() {
        super.finalizeForUserData();
        double timezone = getTimezone();
        // Any value strictly between -1 and 1 is taken as days. For example, -0.25 becomes -6
        // hours, while 5 stays 5.
        if (Math.abs(timezone) < 1) { //SkyChart represents this field as a fraction of a day
            setTimezone(timezone * 24); //if timezone is stored as a fractional day less than 1 in magnitude, convert it to hours
        }
    }

    /**
     * Calls initialize() again, so it works right after create(). Time zone and elevation come
     * from the nearest known location, not from the given coordinates.
     */
    public void init(double latitude, double longitude, String siteName) {

        super.initialize();

        setName(siteName);
        setLocation(new ParseGeoPoint(latitude, longitude));

        UserLocation userLocation[] = {new UserLocation()};

        // Takes longitude before latitude, the reverse of this method's parameters. The
        // one-element array receives the result.
        LocationData.findNearestLocation(Math.toRadians(longitude), Math.toRadians(latitude), userLocation, true);
        setTimezone(userLocation[0].timeZone);
        setElevation(userLocation[0].altitude);

    }

    @Override
    public boolean hasSortOrderField() {
        // Sites keep no sort order of their own.
        return false;
    }
}
