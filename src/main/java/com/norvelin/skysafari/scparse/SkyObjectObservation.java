/*
 * Stores one observation of a sky object as a Parse record: a Julian-date range, comments, seeing,
 * faintest star and sky quality, plus links to a session, an observing list, a sky object map and
 * equipment. Equipment is held in memory as per-type lists in equipmentArrays.
 * prepareAuxToPersistForUserData flattens those lists into the nested "equipment" map before
 * saving, and finalizeForUserData rebuilds them after loading, so list edits reach the stored
 * record only through that path. The sky object is cached in skyObjectHashMap, built lazily from
 * the stored map and validated, and its dirty flag feeds isDirty. createObservation is the factory
 * that fills in a new record and can inherit conditions from a recent one.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.SkyObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")

@ParseClassName("SkyObjectObservation")
public class SkyObjectObservation extends SCParseObject {

    // constants

    static final String KEY_BEGINJD = "beginJD";
    static final String KEY_COMMENTS = "comments";
    static final String KEY_ENDJD = "endJD";
    static final String KEY_EQUIPMENT = "equipment";
    static final String KEY_EQUIPMENT_BARLOWS_REDUCERS = "barlowsReducers";
    static final String KEY_EQUIPMENT_BINOCULARS = "binoculars";
    static final String KEY_EQUIPMENT_CAMERAS = "cameras";
    static final String KEY_EQUIPMENT_EYEPIECES = "eyepieces";
    static final String KEY_EQUIPMENT_SCOPES = "scopes";
    static final String KEY_FAINTESTSTAR = "faintestStar";
    /**
     * Legacy key, read only by finalizeForUserData to move its value into KEY_FAINTESTSTAR, after
     * which it is removed from the record.
     */
    static final String KEY_FAINTESTSTARS_FOUL = "faintestStars";    // badly chosen field name :(
    static final String KEY_OBSERVINGLIST = "observingList";
    static final String KEY_SEEING = "seeing";
    static final String KEY_SESSION = "session";
    static final String KEY_SKYOBJECT = "skyObject";
    static final String KEY_SKYQUALITY = "skyQuality";

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(SkyObjectObservation.class);
    }   //--^

    /**
     * Builds an unsaved observation for the current user with begin and end JD both set to
     * observationJD, adding validation info to the sky object map first when the map asks for it.
     * Inherited equipment is added with doNow false, so nothing is persisted here.
     */
    public static SkyObjectObservation createObservation(SkyObjectHashMap skyObjectHashMap, ObservingSession session,
                                                         ObservingList observingList, double observationJD) {

        if (skyObjectHashMap.needsValidationInfo()) {
            skyObjectHashMap.addValidationInfo();
        }   //--^

        SkyObjectObservation observation = new SkyObjectObservation();
        observation.initialize();
        observation.setUser(SCParseUser.currentUser());
        observation.setSkyObjectHashMap(skyObjectHashMap);
        observation.setSession(session);
        observation.setObservingList(observingList);
        observation.setBeginJD(observationJD);
        observation.setEndJD(observationJD);

        // find most recent session observation within 0.25 days of this one, and copy items over
        //  that were there

        SkyObjectObservationArrayMgr observationMgr;
        observationMgr = observation.getSkyObjectObservationArrayMgr();
        SkyObjectObservation recentObservation = null;
        // Scans every object the manager has loaded for the one with the largest endJD not after
        // the new JD; an equal endJD also qualifies.
        for (SkyObjectObservation anObservation : observationMgr.getLoadedObjects()) {
            if (anObservation.getEndJD() <= observation.getEndJD()) {
                if (recentObservation == null || anObservation.getEndJD() > recentObservation.getEndJD()) {
                    recentObservation = anObservation;
                }
            }
        }

        // Example: observationJD 2460100.50 and a previous endJD of 2460100.30 differ by 0.20, so
        // seeing, faintest star, sky quality and each equipment item are copied; a previous endJD
        // of 2460100.20 differs by 0.30 and nothing is copied. The same Equipment instances are
        // added to the new lists.
        if (recentObservation != null && (observationJD - recentObservation.getEndJD()) < 0.25) {

            observation.setSeeing(recentObservation.getSeeing());
            observation.setFaintestStar(recentObservation.getFaintestStar());
            observation.setSkyQuality(recentObservation.getSkyQuality());

            for (String eType : EquipmentArrayMgr.allEquipmentTypes()) {
                ArrayList<Equipment> equipmentItems = recentObservation.getEquipmentArrayByType(eType);
                for (Equipment anEquipment : equipmentItems) {
                    observation.equipmentAdd(anEquipment, false);
                }
            }
        }

        return observation;
    }   //--^

    @Override
    public void clearSkyObjectValidation() {
        // Acts only on a cache that is already built; it does not build one from the stored map.
        if (skyObjectHashMap != null) {
            skyObjectHashMap.clearValidation();
        }
    }   //--^

    /**
     * Appends to the live list for the equipment's own type with no duplicate check, so adding the
     * same item twice stores it twice. With doNow true the whole observation is persisted and the
     * outcome is logged in the callback; with false the change reaches the record when
     * prepareAuxToPersistForUserData runs equipmentWriteHashMapFromArrays.
     */
    public void equipmentAdd(final Equipment equipment, boolean doNow) {

        ArrayList<Equipment> equipmentArray;
        equipmentArray = getEquipmentArrayByType(equipment.getType());
        equipmentArray.add(equipment);

        if (doNow) {
            persistForUserData(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    SCParse.inst().errorHandleSuccessOrFailure("SCParse/.....DATA",
                            "adding " + equipment.toLogName() + " to " + toLogName(), e);
                }
            });
        }
    }   //--^

    /**
     * Adds each item without saving, filing each under its own type.
     */
    private void equipmentCopyFromArrayList(ArrayList<Equipment> fromList) {
        for (Equipment equipment : fromList) {
            this.equipmentAdd(equipment, false);
        }
    }   //--^

    /**
     * Rebuilds the in-memory lists from the stored map. The outer type keys are not used for
     * placement, because equipmentAdd files each restored item under its own getType(). Entries
     * that cannot be resolved to loaded equipment are logged and dropped, so the next
     * equipmentWriteHashMapFromArrays omits them.
     */
    private void equipmentReadArraysFromHashMap() {

        // Cleared first so that getEquipmentArrayByType starts from a fresh map; with no stored
        // equipment, the observation ends up with no items.
        equipmentArrays = null;

        HashMap<String, HashMap<String, Object>> equipmentHashMap = getEquipment();
        if (equipmentHashMap == null) {
            return;
        }

        for (String key : equipmentHashMap.keySet()) {

            HashMap<String, Object> submap = equipmentHashMap.get(key);
            if (submap == null) {
                continue;
            }

            // These keys are the position numbers that equipmentWriteHashMapFromArrays writes as
            // strings.
            ArrayList<String> submapKeys = new ArrayList<String>(submap.keySet());
            // Keys sort by length, then as strings, so "2" comes before "10" and the restored
            // order matches the written order.
            Collections.sort(submapKeys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    if (a.length() != b.length()) {
                        return a.length() < b.length() ? -1 : 1;
                    }
                    return a.compareTo(b);
                }
            });

            for (String submapKey : submapKeys) {

                Equipment equipment;
                Object submapValue = submap.get(submapKey);

                if (submapValue instanceof Equipment) {
                    equipment = (Equipment) submapValue;
                } else {
                    equipment = null;
                }

                String equipmentObjectId = null;

                // A stored entry is either an Equipment object or a plain map; for a map the
                // objectId is preferred, with the uuid as fallback. Any other value leaves both
                // equipment and id null and ends in the error log.
                if (equipment == null) {

                    if (submapValue instanceof HashMap) {
                        equipmentObjectId = (String) ((HashMap) submapValue).get(KEY_OBJECTID);
                        if (equipmentObjectId == null) {
                            equipmentObjectId = (String) ((HashMap) submapValue).get(KEY_UUID);
                        }
                    }

                } else if (!equipment.isDataAvailable()) {

                    // An Equipment whose data is not loaded is swapped below for the user data's
                    // item with the same objectId.
                    equipmentObjectId = equipment.getObjectId();
                }

                // unloaded or unresolved references are looked up in the user data
                if (equipmentObjectId != null && this.getUserData() != null) {
                    equipment = this.getUserData().findEquipment(equipmentObjectId);
                }

                // Reached when there is no user data, when the lookup finds nothing, or when the
                // found item still has no data.
                if (equipment != null && equipment.isDataAvailable()) {

                    this.equipmentAdd(equipment, false);

                } else {

                    SCParseLog.i("SCParse/DATA LOAD", "ERROR: could not restore equipment " +
                            submapValue + " referenced by " + this.toLogName());
                }

            }
        }
    }   //--^

    /**
     * Removes the first entry equal to the item from its type's list. An absent item leaves the
     * list unchanged, but doNow still saves.
     */
    public void equipmentRemove(final Equipment equipment, boolean doNow) {

        ArrayList<Equipment> equipmentArray;
        equipmentArray = getEquipmentArrayByType(equipment.getType());
        equipmentArray.remove(equipment);

        if (doNow) {
            persistForUserData(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    SCParse.inst().errorHandleSuccessOrFailure("SCParse/.....DATA",
                            "removing " + equipment.toLogName() + " to " + toLogName(), e);
                }
            });
        }
    }   //--^

    /**
     * Converts a type constant to the plural key used in the stored map; for example, the
     * telescope type becomes "scopes". Unknown types are used as their own key, and null gives
     * null.
     */
    private String equipmentTypeToKey(String eType) {

        if (eType == null) {
            return null;
        }
        if (eType.equals(EquipmentBase.TYPE_BARLOW_REDUCER)) {
            return KEY_EQUIPMENT_BARLOWS_REDUCERS;
        }
        if (eType.equals(EquipmentBase.TYPE_BINOCULARS)) {
            return KEY_EQUIPMENT_BINOCULARS;
        }
        if (eType.equals(EquipmentBase.TYPE_CAMERA)) {
            return KEY_EQUIPMENT_CAMERAS;
        }
        if (eType.equals(EquipmentBase.TYPE_EYEPIECE)) {
            return KEY_EQUIPMENT_EYEPIECES;
        }
        if (eType.equals(EquipmentBase.TYPE_TELESCOPE)) {
            return KEY_EQUIPMENT_SCOPES;
        }

        return eType;
    }   //--^

    /**
     * Replaces the whole stored equipment field with a map built from the lists. Only types from
     * allEquipmentTypes that have at least one item appear, each as a submap keyed by position.
     * Example: scopes A and B plus eyepiece E give {"scopes": {"0": A, "1": B}, "eyepieces": {"0":
     * E}}, and no equipment gives an empty map.
     */
    private void equipmentWriteHashMapFromArrays() {

        HashMap<String, HashMap<String, Object>> equipmentHashMap;
        equipmentHashMap = new HashMap<String, HashMap<String, Object>>();

        for (String eType : EquipmentArrayMgr.allEquipmentTypes()) {
            ArrayList<Equipment> equipmentArray = getEquipmentArrayByType(eType);
            if (equipmentArray != null && equipmentArray.size() != 0) {
                HashMap<String, Object> subEquipmentMap = new HashMap<String, Object>();
                int i = 0;
                for (Equipment anEquipment : equipmentArray) {
                    subEquipmentMap.put(((Integer) i).toString(), (Object) anEquipment);
                    i++;
                }
                equipmentHashMap.put(equipmentTypeToKey(eType), subEquipmentMap);
            }
        }
        setEquipment(equipmentHashMap);

    }   //--^

    /**
     * After loading, runs the superclass step, migrates the legacy faintestStars value, and then
     * rebuilds the equipment lists, which the stored equipment map reaches only through this call.
     */
    @Override
    protected void finalizeForUserData() {

        super.finalizeForUserData();

        // A faintestStar of 0 is treated as unset, so a stored 0 is replaced by a non-null legacy
        // value. The old key is removed so the migration does not repeat.
        if (!propertyByKeyIsNull(KEY_FAINTESTSTARS_FOUL) && getFaintestStar() == 0) {
            setFaintestStar(this.getDouble(KEY_FAINTESTSTARS_FOUL));
            remove(KEY_FAINTESTSTARS_FOUL);
        }

        equipmentReadArraysFromHashMap();
    }   //--^

    /**
     * These getters return the live list, creating it if needed, so changes made through them are
     * what the next equipment write stores.
     */
    public ArrayList<Equipment> getBarlowsReducers() {
        return getEquipmentArrayByType(EquipmentBase.TYPE_BARLOW_REDUCER);
    }   //--^

    public ArrayList<Equipment> getBinoculars() {
        return getEquipmentArrayByType(EquipmentBase.TYPE_BINOCULARS);
    }   //--^

    public double getBeginJD() {
        return this.getDouble(KEY_BEGINJD);
    }   //--^

    public void setBeginJD(double beginJD) {
        this.put(KEY_BEGINJD, beginJD);
    }   //--^

    public ArrayList<Equipment> getCameras() {
        return getEquipmentArrayByType(EquipmentBase.TYPE_CAMERA);
    }   //--^

    public String getComments() {
        return this.getString(KEY_COMMENTS);
    }   //--^

    public void setComments(String comments) {
        this.put(KEY_COMMENTS, comments);
    }   //--^

    public double getEndJD() {
        return this.getDouble(KEY_ENDJD);
    }   //--^

    public void setEndJD(double endJD) {
        this.put(KEY_ENDJD, endJD);
    }   //--^

    private HashMap<String, HashMap<String, Object>> getEquipment() {
        return (HashMap<String, HashMap<String, Object>>) this.get(KEY_EQUIPMENT);
    }   //--^

    private void setEquipment(HashMap<String, HashMap<String, Object>> equipment) {
        this.put(KEY_EQUIPMENT, equipment);
    }   //--^

    /**
     * Never returns null: a missing type gets a new empty list stored under it, so even lookups
     * such as referencesObj add entries to the map.
     */
    private ArrayList<Equipment> getEquipmentArrayByType(String eType) {
        HashMap<String, ArrayList<Equipment>> equipmentArrays;
        ArrayList<Equipment> equipmentArray;
        equipmentArrays = getEquipmentArrays();
        equipmentArray = equipmentArrays.get(eType);
        if (equipmentArrays.get(eType) == null) {
            equipmentArray = new ArrayList<Equipment>();
            equipmentArrays.put(eType, equipmentArray);
        }
        return equipmentArray;
    }   //--^

    private HashMap<String, ArrayList<Equipment>> equipmentArrays;

    /**
     * Created lazily; equipmentReadArraysFromHashMap and prepareForDeletion reset it to null.
     */
    private HashMap<String, ArrayList<Equipment>> getEquipmentArrays() {
        if (equipmentArrays == null) {
            equipmentArrays = new HashMap<String, ArrayList<Equipment>>();
        }
        return equipmentArrays;
    }   //--^

    public ArrayList<Equipment> getEyepieces() {
        return getEquipmentArrayByType(EquipmentBase.TYPE_EYEPIECE);
    }   //--^


    // FAINTEST STAR

    public double getFaintestStar() {
        return this.getDouble(KEY_FAINTESTSTAR);
    }   //--^

    public void setFaintestStar(double faintestStar) {
        this.put(KEY_FAINTESTSTAR, faintestStar);
    }   //--^

    // OBSERVING LIST

    public ObservingList getObservingList() {
        return (ObservingList) this.get(KEY_OBSERVINGLIST);
    }   //--^

    public void setObservingList(ObservingList observingList) {
        this.put(KEY_OBSERVINGLIST, observingList);
    }   //--^

    public ArrayList<Equipment> getScopes() {
        return getEquipmentArrayByType(EquipmentBase.TYPE_TELESCOPE);
    }   //--^


    // SEEING

    public int getSeeing() {
        return this.getInt(KEY_SEEING);
    }   //--^

    public void setSeeing(int seeing) {
        this.put(KEY_SEEING, seeing);
    }   //--^

    public ObservingSession getSession() {
        return (ObservingSession) this.get(KEY_SESSION);
    }   //--^

    public void setSession(ObservingSession session) {
        this.put(KEY_SESSION, session);
    }   //--^

    private SkyObjectHashMap skyObjectHashMap;

    /**
     * Returns the cached map, or builds it once from the stored sky object field and validates it
     * without forcing. Returns null when no sky object is stored, and then tries the build again
     * on the next call.
     */
    public SkyObjectHashMap getSkyObjectHashMap() {

        if (skyObjectHashMap != null) {
            return skyObjectHashMap;
        }

        Map skyObjectMap = getSkyObject();
        if (skyObjectMap == null) {
            return null;
        }

        skyObjectHashMap = SkyObjectHashMap.createFromMap(skyObjectMap);
        validate(false);

        return skyObjectHashMap;
    }   //--^

    /**
     * Keeps the cache and the stored field in step. Passing null clears only the cache, so the
     * next getSkyObjectHashMap rebuilds it from the stored field.
     */
    public void setSkyObjectHashMap(SkyObjectHashMap skyObjectHashMap) {
        this.skyObjectHashMap = skyObjectHashMap;
        if (skyObjectHashMap != null) {
            setSkyObject(skyObjectHashMap.getParseMap());
        }
    }   //--^

    private Map getSkyObject() {
        return this.getMap(KEY_SKYOBJECT);
    }   //--^

    private void setSkyObject(Map skyObject) {
        this.put(KEY_SKYOBJECT, skyObject);
    }   //--^

    /**
     * Both this and getSkyObjectIdName use getSkyObjectHashMap's result directly, so they need a
     * sky object to be stored or cached.
     */
    public boolean getSkyObjectIsValid() {
        return getSkyObjectHashMap().isValid();
    }   //--^

    public String getSkyObjectIdName() {
        return SkyObject.nameForObject(0,
                getSkyObjectHashMap().getSkyObjectID(), SkyObject.kObjectNameStyleCatalogThenCommon);
    }   //--^

    /**
     * Returns the manager for this class from the user data, or null when none is attached.
     */
    public SkyObjectObservationArrayMgr getSkyObjectObservationArrayMgr() {
        SCParseObjectArrayMgr scParseObjectArrayMgr;
        scParseObjectArrayMgr = getObjectMgrForUserData();
        if (scParseObjectArrayMgr == null) {
            return null;
        } else {
            return (SkyObjectObservationArrayMgr) scParseObjectArrayMgr;
        }
    }   //--^

    public double getSkyQuality() {
        return this.getDouble(KEY_SKYQUALITY);
    }   //--^

    public void setSkyQuality(double skyQuality) {
        this.put(KEY_SKYQUALITY, skyQuality);
    }   //--^

    /**
     * Edits to the cached sky object map do not change the stored field until the next prepare, so
     * the cache's own dirty flag is consulted as well.
     */
    @Override
    public boolean isDirty() {

        if (super.isDirty()) {
            return true;
        }

        if (isDirty(KEY_SKYOBJECT)) {
            return true;
        }

        return false;
    }   //--^

    /**
     * Only the sky object key gets the extra check; for that key, a dirty cached map counts even
     * when the stored value is unchanged.
     */
    @Override
    public boolean isDirty(String key) {
        if (super.isDirty(key)) {
            return true;
        }
        if (key.equals(KEY_SKYOBJECT)) {
            if (skyObjectHashMap != null && skyObjectHashMap.isDirty) {
                return true;
            }
        }
        return false;
    }   //--^

    public boolean hasNoSession() {
        return propertyByValueIsNull(getSession());
    }   //--^

    /**
     * The updatedAt value seen at the last validation.
     */
    private Date lastValidated;

    /**
     * Brings the stored fields up to date before a save. The sky object map is written back only
     * when its prepareToPersist returns true, and its dirty flag is then cleared; the equipment
     * lists are always rewritten. The callback then runs synchronously with a null error.
     */
    @Override
    public void prepareAuxToPersistForUserData(SaveCallback completionSaveCallback) {

        SkyObjectHashMap skyObjectHashMap = this.getSkyObjectHashMap();
        if (skyObjectHashMap != null && skyObjectHashMap.prepareToPersist()) {
            this.setSkyObject(skyObjectHashMap.getParseMap());
            skyObjectHashMap.isDirty = false;
        }

        this.equipmentWriteHashMapFromArrays(); // convert equipment array to hash map

        if (completionSaveCallback != null) {
            completionSaveCallback.done(null);
        }
    }   //--^

    /**
     * After the superclass step, drops the links to session, observing list and equipment and
     * clears the in-memory lists, so referencesObj no longer matches any of them.
     */
    @Override
    public void prepareForDeletion() {

        super.prepareForDeletion();

        // drop references to other objects
        this.remove(KEY_SESSION);
        this.remove(KEY_OBSERVINGLIST);
        this.remove(KEY_EQUIPMENT);
        equipmentArrays = null;
    }   //--^

    /**
     * True when the candidate equals the session, the observing list, or an item in the equipment
     * list for its type; otherwise the superclass decides. A null candidate gives false.
     */
    @Override
    public boolean referencesObj(SCParseObject candidateObj) {

        if (candidateObj == null) {
            return false;
        }

        if (candidateObj.equals(this.getSession())) {
            return true;
        }

        if (candidateObj.equals(this.getObservingList())) {
            return true;
        }

        if (candidateObj instanceof Equipment) {
            Equipment candidateEquipment = (Equipment) candidateObj;
            ArrayList<Equipment> equipmentArray;
            equipmentArray = getEquipmentArrayByType(candidateEquipment.getType());
            if (equipmentArray != null && equipmentArray.contains(candidateEquipment)) {
                return true;
            }
        }

        return super.referencesObj(candidateObj);
    }   //--^

    @Override
    public String toLogName() {
        String objectName = getSkyObjectIdName();
        if (objectName != null) {
            objectName.length();
        }
        return super.toLogName();
    }   //--^

    public void validate(boolean forceValidation) {
        // Revalidates when forced, on the first call, or when updatedAt is later than the stamp
        // taken at the last validation. Objects never saved keep lastValidated null, so every call
        // revalidates them.
        if (forceValidation || lastValidated == null ||
                (getUpdatedAt() != null && getUpdatedAt().after(lastValidated))) {
            // isDirty will be set if this function changes the values
            boolean[] skyObjectMapIsDirty = {false};
            // Works on the cached field directly, so skyObjectHashMap must already be set, which
            // getSkyObjectHashMap ensures before its call. The one-element array lets the map
            // report that validation changed it; if so, setSkyObjectHashMap writes it back into
            // the stored field.
            skyObjectHashMap.validate(skyObjectMapIsDirty);
            if (skyObjectMapIsDirty[0]) {
                setSkyObjectHashMap(skyObjectHashMap);
            }
            if (getUpdatedAt() != null) {
                lastValidated = new Date(getUpdatedAt().getTime());
            }
        }
    }   //--^

}   //--CLASS
