/*
 * Stores one observing session as a Parse object: name, comments, start and end Julian dates, and
 * a pointer to an ObservingSite. createObservingSessionNamed sets both dates to the chart's
 * current Julian date and picks a saved site within 500 meters of the chart location. If no site
 * is that close, it creates a new site and attaches it only once the site manager's save callback
 * runs. prepareForDeletion drops the site pointer, and referencesObj reports the site as
 * referenced in addition to whatever the superclass reports.
 */
package com.norvelin.skysafari.scparse;

import android.location.Location;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.AstroLib;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.Settings;
import com.norvelin.skysafari.SkyChart;

import java.util.ArrayList;

//This ObservingSession object lets the user edit information about each observing session
@ParseClassName("ObservingSession")
public class ObservingSession extends SCParseObject {
    static final String KEY_COMMENTS = "comments";
    static final String KEY_ENDJD = "endJD";
    static final String KEY_SITE = "site";
    static final String KEY_STARTJD = "startJD";

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(ObservingSession.class);
    }

    /**
     * initialize must run on every new instance before use, which this factory guarantees.
     */
    public static ObservingSession create() {
        ObservingSession observingSession = new ObservingSession();
        observingSession.initialize();
        return observingSession;
    }

    public static ObservingSession createObservingSessionNamed(String name) {
        final ObservingSession observingSession = ObservingSession.create();
        observingSession.setName(name);
        observingSession.setUser(SCParseUser.currentUser());
        // Start and end begin equal, giving a zero-length session until edited.
        double jd = SkyChart.getJulianDate();
        observingSession.setStartJD(jd);
        observingSession.setEndJD(jd);
        observingSession.setComments("");
        // SkyChart supplies radians; they are converted to degrees because
        // Location.distanceBetween and ParseGeoPoint work in degrees.
        double longitude = AstroLib.RAD_TO_DEG(SkyChart.getLongitude());
        double latitude= AstroLib.RAD_TO_DEG(SkyChart.getLatitude());

        ObservingSiteArrayMgr observingSiteMgr = ObservingSiteArrayMgr.getArrayMgrForCurrentUser();
        ArrayList<ObservingSite> observingSites = observingSiteMgr.getLoadedObjects();
        // The loop never stops early, so when several saved sites lie within 500 m, the last one
        // in list order is kept, not the nearest.
        for (ObservingSite site : observingSites) {
            float results[] = {0};
            Location.distanceBetween(latitude, longitude, site.getLocation().getLatitude(), site.getLocation().getLongitude(), results); //results is distance in meters
            if (results[0] < 500) { //use a saved site within 500 meters of the current location
                observingSession.setSite(site);
            }
        }

        if (observingSession.getSite() == null) { //create a site at this location
            String siteName = SCParse.inst().getLocationName();

            // When the location name is the GPS one, the site name becomes the localized
            // current-location text followed by the formatted latitude and longitude.
            if (siteName.equals(Settings.gpsLocationName())) {
                String currentLocation = SCParse.inst().getStringFromOwner(R.string.scparse_observingsite_currentlocation);
                // Clears bit 0 of each format value before formatting.
                int longFormat = SkyChart.getLongitudeFormat() & ~1;
                int latFormat = SkyChart.getLatitudeFormat() & ~1;

                String longitudeStr = SkyChart.formatLongitude(SkyChart.getLongitude(), longFormat);
                String latitudeStr = SkyChart.formatLatitude(SkyChart.getLatitude(), latFormat);
                siteName = String.format("%s  %s %s", currentLocation, latitudeStr, longitudeStr);
            }
            final ObservingSite observingSite = ObservingSite.create();
            observingSite.init(latitude, longitude, siteName);
            observingSite.setElevation(SkyChart.getElevation());
            observingSite.setTimezone( SkyChart.getTimeZone() * 24); //SkyChart gives the time zone in days; the site stores hours
            // The session is returned before this callback runs, so its site stays null until
            // then; the callback sets the site and persists without checking e.
            observingSiteMgr.addLoadedObject(observingSite, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    observingSession.setSite(observingSite);
                    observingSession.persistForUserData(null);

                }
            });
        }
        return observingSession;
    }

    public String getComments() {
        return getString(KEY_COMMENTS);
    }

    public void setComments(String value) {
        put(KEY_COMMENTS, value);
    }

    public double getEndJD() {
        return getDouble(KEY_ENDJD);
    }

    public void setEndJD(double value) {
        put(KEY_ENDJD, value);
    }

    public ObservingSite getSite() {
        return (ObservingSite) get(KEY_SITE);
    }

    public void setSite(ObservingSite value) {
        put(KEY_SITE, value);
    }

    public double getStartJD() {
        return getDouble(KEY_STARTJD);
    }

    public void setStartJD(double value) {
        put(KEY_STARTJD, value);
    }


    @Override
    public void prepareForDeletion() {
        // The superclass runs first, then the site pointer is cleared.
        super.prepareForDeletion();

        setSite(null); //clear the pointer to the observing site
    }

    @Override
    public boolean referencesObj(SCParseObject referencedObj ) {
        // Null is never referenced; a match on the site short-circuits the superclass check.
        if (referencedObj == null) return false;
        if (referencedObj.equals(getSite())) {
            return true;
        }
        return super.referencesObj(referencedObj);
    }

}
