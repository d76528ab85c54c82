/*
 * Keeps a Parse-backed observing list of sky objects and splits its contents between the list and
 * its ObservingListAux objects when it is persisted. prepareAuxToPersistForUserData writes the
 * first MAX_SKYOBJECTS_PER_LIST entries into the list's own map and spreads the rest over aux
 * objects, creating, reusing or removing them as needed. persistAuxForUserData then saves those
 * aux objects, and deleteAuxFromUserData removes them. After loading, finalizeForUserData flags
 * the list so the aux manager's refresh rebuilds its objects from the stored maps. The sort type
 * is stored on the Parse object, the observed/unobserved filter is a per-device preference keyed
 * by object id, and getSortedAndFilteredObjects applies both.
 */
package com.norvelin.skysafari.scparse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.DeleteCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.SkyChart;
import com.norvelin.skysafari.SkyObjectID;
import com.norvelin.skysafari.SkySafariActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@ParseClassName("ObservingList")
public class ObservingList extends ObservingListBase{
    /**
     * Parse field holding the sort type; 0 keeps the list's stored order, and any other value is
     * passed to SkyChart.sortSearchResults.
     */
    static final String KEY_SORTTYPE = "sortType";

    public static final int OBSERVING_LIST_FILTER_ALL = 0;
    public static final int OBSERVING_LIST_FILTER_OBSERVED = 1;
    public static final int OBSERVING_LIST_FILTER_UNOBSERVED = 2;
    /**
     * Appended to the object id to form the SharedPreferences key, so the filter choice is stored
     * on the device rather than in the Parse object.
     */
    static final String FILTER_KEY_SUFFIX = "_FilterKey";

    /**
     * Runs initialize on the new list before returning it, so callers get a ready object rather
     * than a bare constructor result.
     */
    public static ObservingList create() {
        ObservingList list = new ObservingList();
        list.initialize();
        return list;
    }

    public static String getDataUpdateKey()
    {
        return UserData.getDataUpdateKeyForClass(ObservingList.class);
    }
    public static String getDataCompleteKey()
    {
        return UserData.getDataCompleteKeyForClass(ObservingList.class);
    }

    @Override
    protected void deleteAuxFromUserData(final DeleteCallback deleteCB) {
        ObservingListAuxArrayMgr listaux_mgr =
                ObservingListAuxArrayMgr.getArrayMgrForUser(getUser());
        // Only aux objects already loaded in the manager and pointing at this list are removed.
        ArrayList<ObservingListAux> aux_list = listaux_mgr.getReferencingObjectsInLoadedObjects(this);
        // With no user data nothing is removed and deleteCB is called with no error.
        if (getUserData() != null )
            getUserData().removeObjects(aux_list, deleteCB);
        else if (deleteCB != null)
            deleteCB.done(null);
    }
    @Override
    protected void finalizeForUserData() {
        super.finalizeForUserData();
        // Marks the list so ObservingListAuxArrayMgr.refreshLoadedObjects rebuilds its sky objects
        // from the list and aux maps.
        setShouldRebuildSkyObjectsFromAux(true);
    }

    public int getFilterType()
    {
        String keyObjectId = getObjectId();
        // A list that has not been saved yet has no object id, so it has no stored filter and
        // reports the all filter.
        if (keyObjectId != null) {
            keyObjectId += FILTER_KEY_SUFFIX;
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            return prefs.getInt(keyObjectId, OBSERVING_LIST_FILTER_ALL);
        }
        return OBSERVING_LIST_FILTER_ALL;
    }
    public void setFilterType(int filterType)
    {
        String keyObjectId = getObjectId();
        // Without an object id the choice is dropped; commit writes synchronously before
        // returning.
        if (keyObjectId != null) {
            keyObjectId += FILTER_KEY_SUFFIX;
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            SharedPreferences.Editor edor = prefs.edit();
            edor.putInt(keyObjectId, filterType);
            edor.commit();
        }
    }

    public int getSortType()
    {
        return getInt(KEY_SORTTYPE);
    }
    public void setSortType(int st)
    {
        put(KEY_SORTTYPE, st);
    }

    public ArrayList<SkyObjectHashMap> getSortedObjects()
    {
        ArrayList<SkyObjectHashMap> listfrom = getSkyObjectsList();
        if (getSortType() == 0) {
            // Sort type 0: a shallow copy is reordered, so the list's own array is left unchanged.
            ArrayList<SkyObjectHashMap> ret = (ArrayList<SkyObjectHashMap>) listfrom.clone();
            SortedObjectArray.sortArrayToMatchObjectOrder(ret);
            return ret;
        }
        // Other sort types sort the ids and then map each id back to its entry; with duplicate ids
        // the map keeps the last entry, so every copy of that id returns the same object.
        HashMap<SkyObjectID, SkyObjectHashMap> sortedmap = new HashMap<>();
        int listsize = listfrom.size();
        SkyObjectID ids[] = new SkyObjectID[listsize];
        for (int i = 0; i < listsize; i++)
        {
            SkyObjectHashMap obj = listfrom.get(i);
            SkyObjectID objid = obj.getSkyObjectID();
            ids[i] = objid;
            sortedmap.put(objid, obj);
        }
        SkyChart.sortSearchResults(ids, listsize, getSortType());
        ArrayList<SkyObjectHashMap> ret = new ArrayList<SkyObjectHashMap>();
        for (int j=0; j<listsize; j++)
        {
            SkyObjectID objid = ids[j];
            // An id not found in the map gets a fresh SkyObjectHashMap, so the result always has
            // listsize entries.
            SkyObjectHashMap obj = sortedmap.containsKey(objid) ? sortedmap.get(objid) : SkyObjectHashMap.createWithSkyObjectID(ids[j]);
            ret.add(obj);
        }
        return ret;
    }

    public ArrayList<SkyObjectHashMap> getSortedAndFilteredObjects()
    {
        // Sorting runs first, so the filtered result keeps the sorted order.
        ArrayList<SkyObjectHashMap> sorted_list = getSortedObjects();
        SkyObjectObservationArrayMgr obs_mgr = UserData.currentUserData().getSkyObjectObservationArrayMgr();
        int filter_type = getFilterType();
        if (filter_type == OBSERVING_LIST_FILTER_ALL)
            return sorted_list;
        if (filter_type == OBSERVING_LIST_FILTER_OBSERVED)
        {
            // An entry counts as observed when findObservationForSkyObjectInObservations matches
            // it against the loaded observations that reference this list.
            ArrayList<SkyObjectObservation> obs = obs_mgr.getReferencingObjectsInLoadedObjects(this);
            ArrayList<SkyObjectHashMap> ret_list = new ArrayList<SkyObjectHashMap>(128);
            Iterator<SkyObjectHashMap> iter = sorted_list.iterator();
            while(iter.hasNext())
            {
                SkyObjectHashMap sortobj = iter.next();
                SkyObjectObservation obsobj = findObservationForSkyObjectInObservations(sortobj, obs);
                if (obsobj != null)
                    ret_list.add(sortobj);
            }
            return ret_list;
        }
        // Unobserved is the complement: entries with no matching observation.
        if (filter_type == OBSERVING_LIST_FILTER_UNOBSERVED)
        {
            ArrayList<SkyObjectObservation> obs = obs_mgr.getReferencingObjectsInLoadedObjects(this);
            ArrayList<SkyObjectHashMap> ret_list = new ArrayList<SkyObjectHashMap>(128);
            Iterator<SkyObjectHashMap> iter = sorted_list.iterator();
            while(iter.hasNext())
            {
                SkyObjectHashMap sortobj = iter.next();
                SkyObjectObservation obsobj = findObservationForSkyObjectInObservations(sortobj, obs);
                if (obsobj == null)
                    ret_list.add(sortobj);
            }
            return ret_list;
        }
        // Any filter value outside the three constants returns the sorted list unfiltered.
        return sorted_list;
    }

    /**
     * Reorders the array passed in, not the list's own stored objects.
     */
    public void moveSkyObjectInArray(int fromIndex, int toIndex,  ArrayList<SkyObjectHashMap> arr)
    {
        SortedObjectArray.moveObjectInArray(fromIndex, toIndex, arr);
    }

    @Override
    public void persistAuxForUserData(final SaveCallback saveCB) {
        ObservingListAuxArrayMgr listaux_mgr =
                ObservingListAuxArrayMgr.getArrayMgrForUser(getUser());
        // saveCB is called here without a null check, so callers must pass one; with no user data
        // or no aux manager, nothing is saved.
        if (getUserData() == null || listaux_mgr == null)
            saveCB.done(null);
        else {
            ArrayList<ObservingListAux> aux_list = listaux_mgr.getReferencingObjectsInLoadedObjects(this);
            getUserData().persistObjects(aux_list, saveCB);
        }
    }

    @Override
    public void prepareAuxToPersistForUserData(final SaveCallback saveCB) {
        // Cleared first, so the aux refresh does not persist this list again for redistribution.
        this.shouldRedistributeSkyObjectsToAux = false;
        // The first 400 sky objects are stored on the list itself; the rest go into aux objects of 400 each.
        HashMap skyobj_map = new HashMap();
        int num_to_save = Math.min(getSkyObjectsList().size(), MAX_SKYOBJECTS_PER_LIST);
        // Null entries are left out of the map, so its keys can skip indexes.
        for (Integer index = 0; index < num_to_save; index++) {
            SkyObjectHashMap sackobj = getSkyObjectsList().get(index);
            if (sackobj != null)
            {
                sackobj.prepareToPersist();
                skyobj_map.put(index.toString(), sackobj.getParseMap());
                sackobj.isDirty = false; // no need to "force" it to be resaved.
            }
        }
        // The list's own map is replaced even when the aux step below cannot run.
        setSkyObjects(skyobj_map);
        final ObservingListAuxArrayMgr listaux_mgr =
                ObservingListAuxArrayMgr.getArrayMgrForUser(getUser());
        if (listaux_mgr == null || getUserData() == null) {
            if (saveCB != null)
                saveCB.done(null);
        }
        else {
            final ArrayList<ObservingListAux> auxlists_to_remove = new ArrayList<>();
            final ArrayList<ObservingListAux> auxlists_to_add = new ArrayList<>();
            final ArrayList<ObservingListAux> auxobjs_to_save = new ArrayList<>();
            int nremainder = getSkyObjectsList().size() % MAX_SKYOBJECTS_PER_LIST;
            // One aux object for each full multiple of the limit: with a limit of 400, 1000
            // objects give 2 aux objects holding entries 400–799 and 800–999, while 300 objects
            // give none.
            int lists_with_data = getSkyObjectsList().size() / MAX_SKYOBJECTS_PER_LIST;
            ArrayList<ObservingListAux> currentAuxLists = listaux_mgr.getReferencingObjectsInLoadedObjects(this);
            if (currentAuxLists == null)
                currentAuxLists = new ArrayList<ObservingListAux>();
            // Walks the larger of the existing and needed aux counts: indexes past the existing
            // objects get new aux objects, needed existing ones are reused with new contents, and
            // existing ones beyond the need are queued for removal.
            for (int listidx=0; listidx < Math.max(currentAuxLists.size(), lists_with_data); listidx++)
            {
                skyobj_map = null;
                if (listidx < lists_with_data)
                {
                    skyobj_map = new HashMap();
                    // Aux k takes the entries from (k+1)*limit up to, but not including, the
                    // smaller of (k+2)*limit and the list size, keyed from "0" within its own map.
                    for (Integer index = 0; (index + (listidx+1)*MAX_SKYOBJECTS_PER_LIST) < Math.min(getSkyObjectsList().size(), ((listidx+2)*MAX_SKYOBJECTS_PER_LIST)); index++)
                        skyobj_map.put(index.toString(), getSkyObjectsList().get((listidx+1)*MAX_SKYOBJECTS_PER_LIST + index).getParseMap());
                }
                if (listidx >= currentAuxLists.size())
                {
                    ObservingListAux auxobj = ObservingListAux.create();
                    auxobj.setObservingList(this);
                    auxobj.setSkyObjects(skyobj_map);
                    auxlists_to_add.add(auxobj);
                }
                else if (listidx < lists_with_data) {
                    ObservingListAux auxobj = currentAuxLists.get(listidx);
                    auxobj.setSkyObjects(skyobj_map);
                    auxobjs_to_save.add(auxobj);
                }
                else
                    auxlists_to_remove.add(currentAuxLists.get(listidx));
            }
            // New aux objects are added to the loaded array only after the surplus ones are
            // removed, and saveCB is called after that with no error.
            getUserData().removeObjects(auxlists_to_remove, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    Iterator<ObservingListAux> iter = auxlists_to_add.iterator();
                    while(iter.hasNext())
                        listaux_mgr.addToLoadedObjectsArray(iter.next());
                    if (saveCB != null)
                        saveCB.done(null);
                }
            });
        }
    }

}
