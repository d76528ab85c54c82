package com.norvelin.skysafari.scparse;

import com.parse.ParseQuery;

public class SkyObjectObservationArrayMgr extends SCParseObjectArrayMgr<SkyObjectObservation> {
    public static SkyObjectObservationArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (SkyObjectObservationArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, SkyObjectObservation.class);
    }

    public static SkyObjectObservationArrayMgr getArrayMgrForCurrentUser() {
        return getArrayMgrForUser(null);
    }

    @Override public Class<? extends SCParseObject> getSCParseObjectClass() { return SkyObjectObservation.class;}

    @Override
    public ParseQuery addIncludeKeysToQuery(ParseQuery parseQuery) {
        // Fetches the session and the list along with each observation. The equipment lives in a
        // map and is resolved in SkyObjectObservation.finalizeForUserData.
        parseQuery.include(SkyObjectObservation.KEY_SESSION);
        parseQuery.include(SkyObjectObservation.KEY_OBSERVINGLIST);
        return parseQuery;
    }
}
