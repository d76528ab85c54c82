/*
 * Keeps an observing list's sky objects in an ordered in-memory list of SkyObjectHashMap entries,
 * next to the title, description and the stored skyObjects map held as fields of the underlying
 * SCParseObject. buildSkyObjectListFromHashMaps fills that list from this object's own map and
 * from the maps of loaded ObservingListAux objects that reference it. The add and remove methods
 * then edit the list and may persist it. isDirty treats the skyObjects key as changed when any
 * entry is dirty or the redistribute flag is set, and validateSkyObjects raises that flag when an
 * entry's validation asks for it. The observation lookups scan observation arrays for entries that
 * match a sky object and, for two of them, are tied to this very list instance.
 */
package com.norvelin.skysafari.scparse;

import android.util.Log;

import com.norvelin.skysafari.SkyObjectID;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ObservingListBase extends SCParseObject {
    /**
     * Suffix that getListName appends to the unique id, so an id "abc" gives "abc.skylist".
     */
    public static final String observingList_EXT = ".skylist";

    /**
     * Field key for the stored map of sky object maps; isDirty(String) gives this key extra checks
     * beyond the superclass.
     */
    static final String KEY_SKYOBJECTS = "skyObjects";
    static final int MAX_SKYOBJECTS_PER_LIST = 400;

    public static final String KEY_TITLE = "title";
    public static final String KEY_DESCRIPTION = "listDescription";

    /**
     * Set through its setter; buildSkyObjectListFromHashMaps clears it only when this object's own
     * data was available during the rebuild.
     */
    protected boolean shouldRebuildSkyObjectsFromAux;
    /**
     * Set by validateSkyObjects to a copy of the update time, not to the time validation ran.
     */
    protected Date lastValidated;

    /**
     * Ordered working list; getSkyObjectsList recreates it if it is ever null.
     */
    private ArrayList<SkyObjectHashMap> skyObjectList = new ArrayList<SkyObjectHashMap>(0);
    /**
     * While true, isDirty(KEY_SKYOBJECTS) reports true; validateSkyObjects only ever ORs new
     * values into it, so clearing it is left to the setter.
     */
    protected boolean shouldRedistributeSkyObjectsToAux;

///---Sky Object List-----------------------------------------------------------------------------

    public boolean addSkyObjectID(SkyObjectID skyObjectID) {
        // Convenience form that persists right after adding.
        return addSkyObjectID(skyObjectID, true);
    }

    public boolean addSkyObjectID(SkyObjectID skyObjectID, boolean shouldSaveImmediately) {
        // A null id adds nothing and returns false; otherwise the id is wrapped in a new
        // SkyObjectHashMap.
        if (skyObjectID == null) return false;
        return addSkyObject(SkyObjectHashMap.createWithSkyObjectID(skyObjectID), shouldSaveImmediately);
    }

    public boolean addSkyObject(SkyObjectHashMap skyObject, boolean shouldSaveImmediately) {
        if (skyObject == null) return false;
        // Entries lacking validation info get it before they enter the list.
        if (skyObject.needsValidationInfo()) {
            skyObject.addValidationInfo();
        }

        // The sort order is the list size before the add, i.e. the new entry's index: with three
        // entries present, the new one gets 3.
        skyObject.setSortOrder( getSkyObjectsList().size());
        getSkyObjectsList().add(skyObject);

        // Passing false lets a caller add many entries and persist once.
        if (shouldSaveImmediately) {
            persistForUserData(null);
        }
        return true;
    }

    /**
     * Always returns true. Entries from this object's own map come first, then those from each
     * referencing aux blob, and the combined list is then reordered.
     */
    public boolean buildSkyObjectListFromHashMaps() {
        // Cleared first so repeated rebuilds never duplicate entries.
        getSkyObjectsList().clear();
        if (isDataAvailable()) { //build list from this object's own sky object maps
            HashMap<Object, Map> skyObjects = getSkyObjects();
            if (skyObjects != null && skyObjects.size() > 0) {
                for (Map skyObjectMap : skyObjects.values()) {
                    SkyObjectHashMap skyObjectHashMap = SkyObjectHashMap.createFromMap(skyObjectMap);
                    getSkyObjectsList().add(skyObjectHashMap);
                }
            }
        }
        // If no aux manager exists for the user, the list keeps HashMap iteration order and the
        // rebuild flag is left unchanged.
        ObservingListAuxArrayMgr auxObservingListArrayMgr = ObservingListAuxArrayMgr.getArrayMgrForUser(getUser());
        if (auxObservingListArrayMgr != null) {
            // Only aux objects already loaded, and referencing this list, contribute entries.
            ArrayList<ObservingListAux> relatedBlobs = auxObservingListArrayMgr.getReferencingObjectsInLoadedObjects(this);
            if (relatedBlobs != null) {
                if (relatedBlobs.size() > 0) {
                    for (ObservingListAux blob : relatedBlobs) {
                        // Aux blobs whose data is not available are skipped silently.
                        if (blob.isDataAvailable()) {
                            HashMap<Object, Map> skyObjects = blob.getSkyObjects();
                            if (skyObjects != null && skyObjects.size() > 0) {
                                for (Map skyObjectMap : skyObjects.values()) {
                                    SkyObjectHashMap skyObjectHashMap = SkyObjectHashMap.createFromMap(skyObjectMap);
                                    getSkyObjectsList().add(skyObjectHashMap);
                                }
                            }
                        }
                    }
                }
            }
            // Runs after every entry is gathered, because HashMap values arrive in no defined
            // order.
            SortedObjectArray.sortArrayToMatchObjectOrder(getSkyObjectsList());

            // When this object had no data of its own, the rebuild flag keeps its current value.
            if (isDataAvailable()) { //we actually had data
                shouldRebuildSkyObjectsFromAux = false;
            }

        }

        return true;

    }

    /**
     * Clears only each entry's validation; lastValidated and both flags are untouched.
     */
    public void clearSkyObjectValidations() {
        for (SkyObjectHashMap skyObjectHashMap: getSkyObjectsList()) {
            skyObjectHashMap.clearValidation();
        }
    }

    /**
     * Matches through isEqualToSkyObject, not list identity, so an equal but distinct map counts;
     * null returns false.
     */
    public boolean contains(SkyObjectHashMap skyObjectHashMap) {
        if (skyObjectHashMap == null) return false;
        for (SkyObjectHashMap aMap : getSkyObjectsList()) {
            if (skyObjectHashMap.isEqualToSkyObject(aMap)) {
                return true;
            }
        }
        return false;
    }

    //returns true if any observation.observingList == this && observation's sky object matches skyObjectHashMap
    public boolean didObserve(SkyObjectHashMap skyObjectHashMap) {
        if (skyObjectHashMap == null) return false;
        // Reads the observations of UserData.currentUserData(), whereas
        // findObservationForSkyObject reads the observation manager of this list's user.
        ArrayList<SkyObjectObservation> allObservations = UserData.currentUserData().getSkyObjectObservations();
        for (SkyObjectObservation observation : allObservations) {
            // Reference comparison: only observations pointing at this exact instance count.
            if (observation.getObservingList() == this){
                if (skyObjectHashMap.isEqualToSkyObject(observation.getSkyObjectHashMap())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first observation tied to this instance that matches, or null when the input is
     * null, no manager exists or nothing matches.
     */
    SkyObjectObservation findObservationForSkyObject(SkyObjectHashMap skyObjectHashMap) {
        if (skyObjectHashMap == null) return null;
        SkyObjectObservationArrayMgr observationArrayMgr = SkyObjectObservationArrayMgr.getArrayMgrForUser(getUser());
        if (observationArrayMgr == null) {
            return null;
        }
        ArrayList<SkyObjectObservation> observations = observationArrayMgr.getLoadedObjects();
        for (SkyObjectObservation observation : observations) {
            if (observation.getObservingList()== this) {
                if (skyObjectHashMap.isEqualToSkyObject(observation.getSkyObjectHashMap())) {
                    return observation;
                }
            }
        }

        return null;
    }

    /**
     * Ignores which list an observation belongs to; returns the first match in the given array, or
     * null.
     */
    public SkyObjectObservation findObservationForSkyObjectInObservations(SkyObjectHashMap skyObjectHashMap, ArrayList<SkyObjectObservation> observations) {
        if (skyObjectHashMap == null) return null;
        if (observations == null) {
            return null;
        }

        for (SkyObjectObservation observation : observations) {
            if (skyObjectHashMap.isEqualToSkyObject(observation.getSkyObjectHashMap())) {
                return observation;
            }
        }
        return null;
    }

    /**
     * A null sky object gives null, but a null array gives an empty list; matches keep the array's
     * order.
     */
    public ArrayList<SkyObjectObservation> findObservationsForSkyObjectInObservations(SkyObjectHashMap skyObjectHashMap, ArrayList<SkyObjectObservation> observations) {
        if (skyObjectHashMap == null) return null;
        ArrayList<SkyObjectObservation> foundObservations = new ArrayList<>();
        if (observations == null) {
            return foundObservations;
        }

        for (SkyObjectObservation observation : observations) {
            if (skyObjectHashMap.isEqualToSkyObject(observation.getSkyObjectHashMap())) {
                foundObservations.add(observation);
            }
        }
        return foundObservations;
    }

    public String getListName() {
        return getUniqueId() + observingList_EXT;
    }

    /**
     * Lazily recreates the list, so callers never receive null.
     */
    public ArrayList<SkyObjectHashMap> getSkyObjectsList() { //dont iterate through this list while modifying it because you'll get a ConcurrentModificationException. Clone it.
            if (skyObjectList == null) {
                skyObjectList = new ArrayList<>();
            }
        return skyObjectList;
    }


    public HashMap<Object, Map> getSkyObjects() {
        return (HashMap<Object, Map>) get(KEY_SKYOBJECTS);
    }

    public void setSkyObjects(HashMap<Object, Map> value) {
        put(KEY_SKYOBJECTS, value);
    }

    public String getDescription() {
        return getString(KEY_DESCRIPTION);
    }

    public void setDescription(String value) {
        put(KEY_DESCRIPTION, value);
    }

    public String getTitle() {
        return getString(KEY_TITLE);
    }

    public void setTitle(String value) {
        put(KEY_TITLE, value);
    }


    /**
     * Extends the superclass check so that changes inside the sky object entries also mark the
     * object dirty.
     */
    @Override //use to allow custom object classes to be set dirty for persistence purposes when a child object changes
    public boolean isDirty() {
        if (super.isDirty()) return true;
        return isDirty(KEY_SKYOBJECTS);
    }
    @Override
    public boolean isDirty (String key) {
        if (super.isDirty(key)) return true;
        // For the skyObjects key, dirty means the redistribute flag is set or any entry has its
        // isDirty field set.
        if (key.equals(KEY_SKYOBJECTS)) { //distributing through aux lists, add or delete
            if (shouldRedistributeSkyObjectsToAux) return true;
            for (SkyObjectHashMap skyObjectHashMap : getSkyObjectsList()) {
                if (skyObjectHashMap.isDirty) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Replaces the contents in the caller's order without renumbering sort orders, then persists.
     */
    public void repopulateObservingListWithOrderedArray(ArrayList<SkyObjectHashMap> skyObjectHashMaps) {
        getSkyObjectsList().clear();
        getSkyObjectsList().addAll(skyObjectHashMaps);
        persistForUserData(null);
    }

    public boolean removeAllMatchingSkyObjectIDs(final SkyObjectID anObjectID) {
        if (anObjectID == null) return false;
        // Iterates a clone because removeSkyObject removes from the live list, which would
        // otherwise throw ConcurrentModificationException.
        ArrayList<SkyObjectHashMap> skyObjectsListClone = (ArrayList<SkyObjectHashMap>) getSkyObjectsList().clone();
        boolean youDidSomething = false;
        for (SkyObjectHashMap skyObjectHashMap : skyObjectsListClone) {
            if (skyObjectHashMap.getSkyObjectID().equals(anObjectID)) {
                // Removals are not saved here; the caller must persist. The result is true if at
                // least one entry was removed.
                youDidSomething |= removeSkyObject(skyObjectHashMap, false); //this is a a function in which you'll delete something from skyobjectlist, so must use clone
            }
        }
        return youDidSomething;
    }

    public boolean removeSkyObject(SkyObjectHashMap skyObjectHashMap, boolean shouldImmediatelySave) {
        if (skyObjectHashMap == null) return false;
        // Uses ArrayList.contains and remove, which compare with equals, unlike
        // contains(SkyObjectHashMap) which uses isEqualToSkyObject.
        if (!getSkyObjectsList().contains(skyObjectHashMap)) {
            return false;
        }
        getSkyObjectsList().remove(skyObjectHashMap);
        // The remaining entries are reordered after each removal.
        SortedObjectArray.sortArrayToMatchObjectOrder(getSkyObjectsList());
        if (shouldImmediatelySave) {
            persistForUserData(null);
        }
        return true;
    }

    public void setShouldRebuildSkyObjectsFromAux(boolean shouldRebuildSkyObjectsFromAux) {
        this.shouldRebuildSkyObjectsFromAux = shouldRebuildSkyObjectsFromAux;
    }

    public void setShouldRedistributeSkyObjectsToAux(boolean shouldRedistributeSkyObjectsToAux) {
        this.shouldRedistributeSkyObjectsToAux = shouldRedistributeSkyObjectsToAux;
    }

    public boolean shouldRebuildSkyObjectsFromAux() {
        return shouldRebuildSkyObjectsFromAux;
    }

    public boolean shouldRedistributeSkyObjectsToAux() {
        return shouldRedistributeSkyObjectsToAux;
    }

    /**
     * Does nothing unless data is available, so neither the flag nor lastValidated changes in that
     * case.
     */
    public void validateSkyObjects() {
        if (isDataAvailable()) {
            Log.i("SCParse/.....DATA", "validating " + toLogName());
            for (SkyObjectHashMap skyObjectHashMap : getSkyObjectsList()) {
                // A fresh one-element array serves as validate's output slot, so each reading
                // reflects only that entry.
                boolean shouldRedistributeAux[] = new boolean[]{false};
                // The entry's redistribute request is counted only when validate returns true.
                if (skyObjectHashMap.validate(shouldRedistributeAux)) {
                    shouldRedistributeSkyObjectsToAux |= shouldRedistributeAux[0];
                }
            }
            // If there is no update time, lastValidated keeps its previous value.
            if (getUpdatedAt() != null) {
                lastValidated = new Date(getUpdatedAt().getTime());
            }
        }
    }
}
