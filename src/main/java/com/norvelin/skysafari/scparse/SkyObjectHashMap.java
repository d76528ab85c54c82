package com.norvelin.skysafari.scparse;

import com.norvelin.skysafari.MutableDouble;
import com.norvelin.skysafari.SkyChart;
import com.norvelin.skysafari.SkyDatabase;
import com.norvelin.skysafari.SkyObject;
import com.norvelin.skysafari.SkyObjectID;

import java.util.HashMap;
import java.util.Map;

/**
 * A sky object as it is stored in the cloud: the map holds the fields of its SkyObjectID, its sort
 * order, and the validation info (display name, RA and Dec in radians) that lets a list show the
 * object, and find it again by name, when the sky database no longer knows its ID.
 */
public class SkyObjectHashMap extends HashMap<String, Object> {
    static final String KEY_FILE = "file";
    static final String KEY_REGION = "region";
    static final String KEY_INDEX = "index";
    static final String KEY_CATNUM = "catnum";
    static final String KEY_NAME = "name";
    static final String KEY_TYPE = "type";
    static final String KEY_OBJECTNAME = "objectName";
    static final String KEY_RA = "ra";
    static final String KEY_DEC = "dec";

    // Set when the map changes in memory, cleared by the owner once it is saved
    public boolean isDirty = false;

    private boolean validated = false;
    private boolean valid = false;

    public static SkyObjectHashMap createWithSkyObjectID(SkyObjectID skyObjectID) {
        SkyObjectHashMap skyObjectHashMap = new SkyObjectHashMap();
        skyObjectHashMap.setSkyObjectID(skyObjectID);
        return skyObjectHashMap;
    }

    /**
     * Wraps a map read from Parse.
     */
    public static SkyObjectHashMap createFromMap(Map map) {
        SkyObjectHashMap skyObjectHashMap = new SkyObjectHashMap();
        skyObjectHashMap.putAll(map);
        skyObjectHashMap.isDirty = false;
        return skyObjectHashMap;
    }

    @Override
    public Object put(String key, Object value) {
        Object old = super.put(key, value);
        if (old == null ? value != null : !old.equals(value)) {
            isDirty = true;
        }
        return old;
    }

    public Map getParseMap() {
        return new HashMap<String, Object>(this);
    }

    public boolean prepareToPersist() {
        return isDirty;
    }

    public void setSortOrder(int sortOrder) {
        put(SortedObjectArray.KEY_SORTORDER, sortOrder);
    }

    public SkyObjectID getSkyObjectID() {
        String name = (String) get(KEY_NAME);
        return new SkyObjectID(getLong(KEY_FILE), getLong(KEY_REGION), getLong(KEY_INDEX), getLong(KEY_CATNUM),
                (name != null ? name : ""), (char) getLong(KEY_TYPE));
    }

    private void setSkyObjectID(SkyObjectID skyObjectID) {
        put(KEY_FILE, skyObjectID.getFile());
        put(KEY_REGION, skyObjectID.getRegion());
        put(KEY_INDEX, skyObjectID.getIndex());
        put(KEY_CATNUM, skyObjectID.getCatnum());
        put(KEY_NAME, skyObjectID.getName());
        put(KEY_TYPE, (int) skyObjectID.getType());
    }

    /**
     * A missing field reads as -1, which makes a null ID.
     */
    private long getLong(String key) {
        Object value = get(key);
        return (value instanceof Number ? ((Number) value).longValue() : -1);
    }

    public boolean isEqualToSkyObject(SkyObjectHashMap skyObjectHashMap) {
        return skyObjectHashMap != null && getSkyObjectID().equals(skyObjectHashMap.getSkyObjectID());
    }

    //
    // Validation
    //

    public boolean needsValidationInfo() {
        return !containsKey(KEY_OBJECTNAME);
    }

    public void addValidationInfo() {
        SkyObjectID skyObjectID = getSkyObjectID();
        put(KEY_OBJECTNAME, SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID, SkyObject.kObjectNameStyleCatalogThenCommon));
        SkyObject skyObject = SkyDatabase.getSkyObject(skyObjectID);
        MutableDouble ra = new MutableDouble();
        MutableDouble dec = new MutableDouble();
        if (skyObject != null && SkyChart.getObjectCoordinates(skyObject.getcSkyObjectPtr(), 0, ra, dec)) {
            put(KEY_RA, ra.value);
            put(KEY_DEC, dec.value);
        }
    }

    public void clearValidation() {
        validated = false;
    }

    /**
     * Looks the ID up in the sky database. An ID that it no longer knows is searched by name,
     * and when found it replaces the stored ID and sets changed[0]. Returns false if the map was
     * validated already.
     */
    public boolean validate(boolean[] changed) {
        if (validated) {
            return false;
        }
        validated = true;
        valid = SkyDatabase.getSkyObject(getSkyObjectID()) != null;
        String name = (String) get(KEY_NAME);
        if (!valid && name != null && name.length() > 0) {
            SkyObjectID[] found = new SkyObjectID[1];
            SkyDatabase.clearAllFilters();
            if (SkyDatabase.findSkyObjects(name, found, 1) > 0) {
                setSkyObjectID(found[0]);
                valid = true;
                changed[0] = true;
            }
        }
        return true;
    }

    public boolean isValid() {
        validate(new boolean[1]);
        return valid;
    }

    //
    // What a list shows for an object that is not valid
    //

    public String getNameForInvalidObject() {
        String name = (String) get(KEY_OBJECTNAME);
        if (name == null || name.length() == 0) {
            name = (String) get(KEY_NAME);
        }
        return (name != null ? name : "");
    }

    public String getRA() {
        Object ra = get(KEY_RA);
        return (ra != null ? ra.toString() : null);
    }

    public String getDec() {
        Object dec = get(KEY_DEC);
        return (dec != null ? dec.toString() : null);
    }

}
