/*
 * Holds one overflow chunk of an ObservingList's sky objects, as a map keyed by index strings,
 * plus a pointer back to its list. When loaded, it flags its list to rebuild from the aux maps,
 * and before deletion it drops that pointer so it no longer references the list.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@ParseClassName("ObservingListAux")
public class ObservingListAux extends SCParseObject {
    static final String KEY_SKYOBJECTS = "skyObjects";
    static final String KEY_OBSERVINGLIST = "observingList";

    public static ObservingListAux create()
    {
        ObservingListAux obj = new ObservingListAux();
        obj.initialize();
        return obj;
    }
    public static String getDataUpdateKey()
    {
        return UserData.getDataUpdateKeyForClass(ObservingListAux.class);
    }
    private Date lastValidated = null;

    /**
     * Keys are index strings starting at "0" within this chunk, as written by
     * ObservingList.prepareAuxToPersistForUserData.
     */
    public HashMap<Object, Map> getSkyObjects()
    {
        return (HashMap<Object, Map>) get(KEY_SKYOBJECTS);
    }
    public void setSkyObjects(HashMap<Object, Map> skyObjects)
    {
        put(KEY_SKYOBJECTS, skyObjects);
    }
    public ObservingList getObservingList()
    {
        return (ObservingList) this.get(KEY_OBSERVINGLIST);
    }
    public void setObservingList(ObservingList ol)
    {
        this.put(KEY_OBSERVINGLIST, ol);
    }

    public void clearSkyObjects()
    {
        put(KEY_SKYOBJECTS, new HashMap<String, Object>());
    }
    @Override
    protected void finalizeForUserData() {
        super.finalizeForUserData();
        // The parent list is flagged only when this chunk still points at one.
        if (getObservingList() != null)
            getObservingList().setShouldRebuildSkyObjectsFromAux(true);
    }

    @Override
    public void prepareForDeletion() {
        super.prepareForDeletion();
        remove(KEY_OBSERVINGLIST);
    }

    @Override
    public boolean referencesObj(SCParseObject obj) {
        // Only the owning observing list counts as referenced; null never does.
        if (obj == null)
            return false;
        if (obj.equals(getObservingList()))
            return true;
        return false;
    }


}
