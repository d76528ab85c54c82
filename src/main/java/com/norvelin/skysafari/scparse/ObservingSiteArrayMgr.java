/*
 * Per-user manager for loaded ObservingSite objects. Before deleting a site, it counts the loaded
 * sessions that reference it and builds a message naming the single session or giving the count.
 * It then passes a title formatted with the site name and that message to
 * removeLoadedObjectWarnOrForce.
 */
package com.norvelin.skysafari.scparse;

import com.parse.DeleteCallback;
import com.norvelin.skysafari.R;

import java.util.ArrayList;

public class ObservingSiteArrayMgr extends SCParseObjectArrayMgr<ObservingSite>  {
    public static ObservingSiteArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (ObservingSiteArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, ObservingSite.class);
    }

    public static ObservingSiteArrayMgr getArrayMgrForCurrentUser() {
        return getArrayMgrForUser(null);
    }

    @Override public Class<? extends SCParseObject> getSCParseObjectClass() { return ObservingSite.class;}

    @Override
    public void removeLoadedObject(ObservingSite observingSite, final DeleteCallback deleteCallback) {
        SCParseObjectArrayMgr observingSessionMgr = getUserData().getObjectMgr(ObservingSession.class);
        // A count of 0 leaves longMsg empty.
        int observingSessionCount = observingSessionMgr.countReferenceToObjectInLoadedObjects(observingSite);
        String longMsg = "";
        if (observingSessionCount == 1) {
            ArrayList<ObservingSession> referencingSessions = observingSessionMgr.getReferencingObjectsInLoadedObjects(observingSite);
            ObservingSession observingSession = referencingSessions.get(0);
            String msg = SCParse.inst().getStringFromOwner(R.string.scparse_observingsite_cantdeleteone_format);
            // With exactly one referencing session, its name fills the format.
            longMsg = String.format(msg, observingSession.getName());
        }

        else if (observingSessionCount > 1) {
            String msg = SCParse.inst().getStringFromOwner(R.string.scparse_observingsite_cantdelete_format);
            // With more than one referencing session, only the count fills the format.
            longMsg = String.format(msg, observingSessionCount);
        }

        String msg = SCParse.inst().getStringFromOwner(R.string.scparse_observingsite_cantdeletetitle_format);
        // The title format receives the site's own name.
        String cantDeleteTitle = String.format(msg, observingSite.getName());
        removeLoadedObjectWarnOrForce(observingSite, cantDeleteTitle, longMsg, deleteCallback);
    }
}
