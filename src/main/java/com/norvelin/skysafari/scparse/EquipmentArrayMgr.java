/*
 * Keeps a user's loaded Equipment both in the inherited loadedObjects list and in a map from type
 * to list, with one list for each string in allEquipmentTypes. The add, remove and install
 * overrides update the map alongside the base list, and moving and sorting work on the per-type
 * lists rather than on loadedObjects. Queries include the static equipment pointer. Pinning pins
 * the equipment first and then the StaticEquipment they point to. Removal builds a warning that
 * counts the FOV indicators and observations still referring to the item.
 */
package com.norvelin.skysafari.scparse;

import android.util.Log;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.norvelin.skysafari.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EquipmentArrayMgr extends SCParseObjectArrayMgr<Equipment> {

    /**
     * Built lazily by getEquipmentMap with an empty list for each type; setting it to null makes
     * the next access rebuild it empty.
     */
    private HashMap<String, ArrayList<Equipment>> equipmentMap;

    @SuppressWarnings("unchecked")
    public static EquipmentArrayMgr getArrayMgrForUser(SCParseUser user) {
        return (EquipmentArrayMgr) getArrayMgrForUserForClass(user,Equipment.class);
    }

    public static EquipmentArrayMgr getArrayMgrForCurrentUser() {
        return getArrayMgrForUser(null);
    }

    public static String[] allEquipmentTypes() {return new String[] {EquipmentBase.TYPE_BARLOW_REDUCER,EquipmentBase.TYPE_BINOCULARS,EquipmentBase.TYPE_CAMERA,EquipmentBase.TYPE_EYEPIECE,EquipmentBase.TYPE_TELESCOPE};}

    @Override
    public ParseQuery addIncludeKeysToQuery(ParseQuery query) {
        // Including the pointer makes query results carry the StaticEquipment data, so Equipment
        // getters can read it without a separate fetch.
        query.include(Equipment.KEY_STATICEQUIPMENT);
        return query;
    }

    @Override
    protected void addToLoadedObjectsArray(Equipment obj) {
        super.addToLoadedObjectsArray(obj);
        // The type comes from getType, which may come from the static equipment. An object whose
        // type is none of the five goes into loadedObjects but into no type list.
        ArrayList<Equipment> a = getEquipmentMap().get(obj.getType());
        if (a != null) a.add(obj);
    }

    /**
     * Returns the live list from the map, not a copy, so changes a caller makes show up in the
     * manager.
     */
    public ArrayList<Equipment> getBarlowReducers() {
        return getEquipmentMap().get(EquipmentBase.TYPE_BARLOW_REDUCER);
    }

    public ArrayList<Equipment> getBinoculars() {
        return getEquipmentMap().get(EquipmentBase.TYPE_BINOCULARS);
    }

    public ArrayList<Equipment> getCameras() {
        return getEquipmentMap().get(EquipmentBase.TYPE_CAMERA);
    }

    public ArrayList<Equipment> getEyepieces() {
        return getEquipmentMap().get(EquipmentBase.TYPE_EYEPIECE);
    }

    public ArrayList<Equipment> getTelescopes() {
        return getEquipmentMap().get(EquipmentBase.TYPE_TELESCOPE);
    }

    private HashMap<String, ArrayList<Equipment>> getEquipmentMap() {
        if (equipmentMap == null) {
            equipmentMap = new HashMap<>();
            String[] ary = allEquipmentTypes();
            for (String s : ary) {
                equipmentMap.put(s,new ArrayList<Equipment>());
            }
        }
        return equipmentMap;
    }

    @Override
    public Class<? extends SCParseObject> getSCParseObjectClass() {
        return Equipment.class;
    }

    public boolean hasEquipment(EquipmentBase equipmentBase) {
        if (equipmentBase == null) {
            return false;
        } else if (equipmentBase instanceof Equipment) {
            // An Equipment matches by list membership. A StaticEquipment matches if any loaded
            // equipment points to an equal object.
            return loadedObjects.contains(equipmentBase);
        } else if (equipmentBase instanceof StaticEquipment) {
            for (Equipment equipment : loadedObjects) {
                if (equipment.getStaticEquipment() != null && equipmentBase.equals(equipment.getStaticEquipment())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void installLoadedObjects(List<Equipment> objects) {
        // The map is rebuilt from the incoming list before the base class installs it, so both
        // views describe the same objects.
        refreshEquipmentMap(objects);
        super.installLoadedObjects(objects);
    }

    @Override
    public boolean moveLoadedObject(int fromIdx, int toIdx) {
        // Indices in loadedObjects don't correspond to positions in the per-type lists, so an
        // index-only move is refused and always returns false.
        Log.e("SCParse/.....DATA","moveLoadedObject(int,int) not supported for Equipment");
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    public boolean moveLoadedObject(Equipment equipment, int toIdx) {
        // Indices are positions within the equipment's own type list. For example, moving the
        // third eyepiece to 0 reorders only the eyepiece list. The type must be one of the five,
        // or a is null and indexOf throws.
        ArrayList<Equipment> a = getEquipmentMap().get(equipment.getType());
        int idx = a.indexOf(equipment);
        if (idx >= 0) {
            return moveObjectInArray(idx, toIdx, a);
        }
        return false;
    }

    @Override
    protected void pinAndMarkAll(final ArrayList<Equipment> objects, final SaveCallback saveCallback) {
        if (objects == null) {
            if (saveCallback != null)
                saveCallback.done(null);
        } else {
            // The clone lets the callback iterate over the objects as they were when pinning
            // started, even if the list changes meanwhile.
            final ArrayList<Equipment> objectsCopy = (ArrayList<Equipment>) objects.clone();
            SCParseObject.pinAllInBackground(getPinName(), objectsCopy, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // After a failure is handled, the static equipment is still pinned, and
                    // saveCallback is called only by that second pin.
                    handleFailure("pinAndMarkAll : pinAllInBackground",e);
                    ArrayList<StaticEquipment> staticEquipments = new ArrayList<>();
                    String pinName = null;
                    for (Equipment e1 : objectsCopy) {
                        e1.alreadyPinned = true;
                        if (e1.isDataAvailable()) {
                            StaticEquipment st = e1.getStaticEquipment();
                            if (st != null) {
                                staticEquipments.add(e1.getStaticEquipment());
                                // The pin name is taken from the last StaticEquipment found. If
                                // none is found, the second pin gets a null name and an empty
                                // list.
                                pinName = st.getPinName();
                            }
                        }
                    }
                    SCParseObject.pinAllInBackground(pinName, staticEquipments, saveCallback);
                }
            });
        }
    }


    private void refreshEquipmentMap(List<Equipment> objects) {
        // Reset the map so it is rebuilt, then fill it from the given objects.
        equipmentMap = null;
        Equipment obj;
        ArrayList<Equipment> a;
        for (Equipment object1 : objects) {
            obj = object1;
            a = getEquipmentMap().get(obj.getType());
            if (a != null) a.add(obj);
        }
    }

    @Override
    protected boolean removeFromLoadedObjectsArray(Equipment obj) {
        // The object leaves its type list before the base list, using its current getType to find
        // that list.
        ArrayList<Equipment> a = getEquipmentMap().get(obj.getType());
        if (a != null) a.remove(obj);
        return super.removeFromLoadedObjectsArray(obj);
    }

    @Override
    public void removeLoadedObject(Equipment obj, final DeleteCallback deleteCallback) {
        // Counts how many loaded FOV indicators and observations refer to this equipment; these
        // counts select the warning text.
        int nFOV = getUserData().getObjectMgr(FOVIndicator.class).countReferenceToObjectInLoadedObjects(obj);
        int nObs = getUserData().getObjectMgr(SkyObjectObservation.class).countReferenceToObjectInLoadedObjects(obj);

        String title = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_cantdeletetitle_format),obj.getName());
        String message = "";
        // With no references the message stays empty. For example, 2 observations and 0 FOV
        // indicators select the observation-only format with 2.
        if (nFOV > 0|| nObs > 0) {
            if (nFOV > 0 && nObs > 0) {
                message = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_cantdeleteobsfov_format), nObs, nFOV);
            } else if (nObs > 0) {
                message = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_cantdeleteobs_format), nObs);
            } else if (nFOV > 0) {
                message = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_cantdeletefov_format), nFOV);
            }
        }

        removeLoadedObjectWarnOrForce(obj, title, message, deleteCallback);
    }

    @Override
    public boolean sortLoadedObjectsToMatchObjectOrder() {
        boolean sorted = false;
        String[] allTypes = allEquipmentTypes();
        for (String allType : allTypes) {
            ArrayList<Equipment> equipment = getEquipmentMap().get(allType);
            // Using |= instead of || means every type list is sorted even after one reports a
            // change. The whole loadedObjects list is then pinned and saved once, and only if any
            // list changed.
            sorted |= SortedObjectArray.sortArrayToMatchObjectOrder(equipment);
        }
        if (sorted) {
            pinAndSaveAll(loadedObjects,null);
        }
        return sorted;
    }


}
