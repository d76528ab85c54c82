/*
 * Gives the SavedSettings manager for a user, fetched through the base class's lookup by user and
 * class, which it tells apart by its class.
 */
package com.norvelin.skysafari.scparse;

public class SavedSettingsArrayMgr extends SCParseObjectArrayMgr<SavedSettings> {
    public static SavedSettingsArrayMgr getArrayMgrForUser(SCParseUser user) {
        // The cast holds only if the lookup returns this subclass for SavedSettings.class; any
        // other type throws ClassCastException.
        return (SavedSettingsArrayMgr) SCParseObjectArrayMgr.getArrayMgrForUserForClass(user, SavedSettings.class);
    }

    @Override public Class<? extends SCParseObject> getSCParseObjectClass() { return SavedSettings.class;}
}
