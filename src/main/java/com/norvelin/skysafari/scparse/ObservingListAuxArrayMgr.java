/*
 * Manages the loaded ObservingListAux objects for a user and, on refresh, brings each loaded
 * observing list up to date with them. refreshLoadedObjects rebuilds lists flagged by
 * finalizeForUserData from their stored maps and re-persists lists flagged for redistribution. It
 * then notifies the list listeners once if any list was rebuilt.
 */
package com.norvelin.skysafari.scparse;

import java.util.ArrayList;
import java.util.Iterator;

public class ObservingListAuxArrayMgr extends SCParseObjectArrayMgr<ObservingListAux> {
    public static ObservingListAuxArrayMgr getArrayMgrForUser(SCParseUser user)
    {
        return (ObservingListAuxArrayMgr) getArrayMgrForUserForClass(user, ObservingListAux.class);
    }
    public static ObservingListAuxArrayMgr getArrayMgrForCurrentUser()
    {
        return getArrayMgrForUser(null);
    }
    @Override
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return ObservingListAux.class;
    }
    @Override
    public ArrayList<ObservingListAux> getReferencingObjectsInLoadedObjects(SCParseObject obj) {
        // Overridden only to narrow the return type to ObservingListAux for callers such as
        // ObservingList.
        return super.getReferencingObjectsInLoadedObjects(obj);
    }

    @Override
    public void refreshLoadedObjects() {
        ObservingListArrayMgr observingListArrayMgr = ObservingListArrayMgr.getArrayMgrForUser(getUser());
        boolean rebuilt_olarray = false;
        Iterator<ObservingList> olitr = observingListArrayMgr.getLoadedObjects().iterator();
        while(olitr.hasNext())
        {
            ObservingList ol = olitr.next();
            if (ol.shouldRebuildSkyObjectsFromAux()) {
                rebuilt_olarray = true;
                ol.buildSkyObjectListFromHashMaps();
            }
            if (ol.shouldRedistributeSkyObjectsToAux())
                ol.persistForUserData(null);
        }
        // Listeners are called once after the loop, not once per rebuilt list.
        if (rebuilt_olarray)
            observingListArrayMgr.callDataListenersWithCompleteKey();
    }
}
