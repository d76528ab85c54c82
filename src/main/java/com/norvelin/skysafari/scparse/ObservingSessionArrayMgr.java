/*
 * Per-user manager for loaded ObservingSession objects. Queries include the site pointer so that
 * each session's site comes back with it. Deletion counts the loaded observations that reference
 * the session and builds a warning text. It then hands the session, a title and that text to
 * removeLoadedObjectWarnOrForce.
 */
package com.norvelin.skysafari.scparse;

import com.parse.DeleteCallback;
import com.parse.ParseQuery;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.SkyChart;

import java.util.ArrayList;

public class ObservingSessionArrayMgr extends SCParseObjectArrayMgr<ObservingSession>  {
    public static ObservingSessionArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (ObservingSessionArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingSession.class);
    }

    /**
     * The current-user variant passes null as the user to the shared lookup.
     */
    public static ObservingSessionArrayMgr getArrayMgrForCurrentUser() {
        return getArrayMgrForUser(null);
    }

    @Override public Class<? extends SCParseObject> getSCParseObjectClass() { return ObservingSession.class;}

    @Override
    public ParseQuery addIncludeKeysToQuery(ParseQuery parseQuery) {
        // Fetches the pointed-to site with each session instead of only its pointer.
        parseQuery.include("site");
        return parseQuery;
    }

    @Override
    public void removeLoadedObject(ObservingSession observingSession, final DeleteCallback deleteCallback) {
        SCParseObjectArrayMgr skyObjectObservationArrayMgr = getUserData().getObjectMgr(SkyObjectObservation.class);
        // With a count of 0, longMsg stays empty.
        int observationCount = skyObjectObservationArrayMgr.countReferenceToObjectInLoadedObjects(observingSession);
        String longMsg = "";
        if (observationCount == 1) {
            ArrayList<SkyObjectObservation> referencingObservations = skyObjectObservationArrayMgr.getReferencingObjectsInLoadedObjects(observingSession);
            SkyObjectObservation skyObjectObservation = referencingObservations.get(0);
            String skyObjectName = skyObjectObservation.getSkyObjectIdName();
            // A begin date of 0 is treated as unknown and shown as an empty string.
            String dateStr = skyObjectObservation.getBeginJD() == 0? "" :  SkyChart.formatLocalDateTime(skyObjectObservation.getBeginJD());
            String msg = SCParse.inst().getStringFromOwner(R.string.observingsession_referencedbyone_format);
            // Format arguments are the session name, the object name and the date, in that order.
            longMsg = String.format(msg, observingSession.getName(), skyObjectName, dateStr);
        }
        else if (observationCount > 1) {
            String msg = SCParse.inst().getStringFromOwner(R.string.observingsession_stillreferencedbymany_format);
            // Format arguments are the session name and the count of referencing observations.
            longMsg = String.format(msg, observingSession.getName(), observationCount);
        }

        String cantDeleteTite = SCParse.inst().getStringFromOwner(R.string.observingsession_cantdelete_title);
        // The title is a plain localized string here, while the site manager formats its title
        // with the site name.
        removeLoadedObjectWarnOrForce(observingSession, cantDeleteTite, longMsg, deleteCallback);
    }

}
