/*
 * Represents one piece of observing equipment as an SCParseObject. It keeps a top-level type and
 * make, plus a nested "properties" map that holds the numeric specifications. Getters read that
 * map through getProperty and coerce the value to float, returning 0 when the value is absent or
 * unparseable. Every property setter funnels through setProperty, and the type, make and name
 * setters each check isEditable. isEditable returns false here, so unless it is overridden those
 * calls only log an error. Display labels and detail text are built from owner string resources
 * fetched through SCParse.inst().
 */
package com.norvelin.skysafari.scparse;

import com.norvelin.skysafari.R;

import java.util.HashMap;
import java.util.Map;

public class EquipmentBase extends SCParseObject {

    /**
     * Every key except KEY_PROPERTIES, KEY_MAKE and KEY_TYPE names an entry inside the nested
     * properties map. Make and type are stored as top-level fields of the object.
     */
    static String KEY_PROPERTIES = "properties";
    static String KEY_APERTURE = "aperture";
    static String KEY_APPARENTFOV = "apparentFOV";
    static String KEY_FIELDOFVIEW = "fieldOfView";
    static String KEY_FOCALLENGTH = "focalLength";
    static String KEY_MAGNIFICATION = "magnification";
    static String KEY_MAKE = "make";
    public static String KEY_TYPE = "type";
    static String KEY_SENSORWIDTHINPIXELS = "sensorWidthInPixels";
    static String KEY_SENSORHEIGHTINPIXELS = "sensorHeightInPixels";
    static String KEY_SENSORPIXELWIDTH = "sensorPixelWidth";
    static String KEY_SENSORPIXELHEIGHT = "sensorPixelHeight";
    static String KEY_SENSOROFFSETX = "sensorOffsetX";
    static String KEY_SENSOROFFSETY = "sensorOffsetY";

    /**
     * These five strings are the only values isValidEquipmentType accepts, and so the only ones
     * setTypeInternal will store.
     */
    public static String TYPE_BARLOW_REDUCER = "barlowReducer";
    public static String TYPE_BINOCULARS = "binoculars";
    public static String TYPE_CAMERA = "camera";
    public static String TYPE_EYEPIECE = "eyepiece";
    public static String TYPE_TELESCOPE = "telescope";



    /**
     * A null type returns false, and the comparison is case-sensitive, so "Camera" is rejected.
     */
    public static boolean isValidEquipmentType(String type) {
        return type != null &&
                ( type.equals(TYPE_BARLOW_REDUCER) ||
                        type.equals(TYPE_BINOCULARS) ||
                        type.equals(TYPE_CAMERA) ||
                        type.equals(TYPE_EYEPIECE) ||
                        type.equals(TYPE_TELESCOPE) );
    }

    /**
     * Because this returns false, setProperty, setMake, setType and setName all log an error
     * instead of writing.
     */
    public boolean isEditable() {
        return false;
    }

    /**
     * A null or unrecognised type yields an empty string rather than null, so callers can test the
     * result with length().
     */
    public static String getLabelForType(String type) {
        if (type == null)
            return "";
        if (type.equals(TYPE_BARLOW_REDUCER))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_barlowReducer);
        if (type.equals(TYPE_BINOCULARS))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_binoculars);
        if (type.equals(TYPE_CAMERA))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_camera);
        if (type.equals(TYPE_EYEPIECE))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_eyepiece);
        if (type.equals(TYPE_TELESCOPE))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentsingular_telescope);
        return "";
    }

    public static String getPluralLabelForType(String type) {
        if (type == null)
            return "";
        if (type.equals(TYPE_BARLOW_REDUCER))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_barlowReducer);
        if (type.equals(TYPE_BINOCULARS))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_binoculars);
        if (type.equals(TYPE_CAMERA))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_camera);
        if (type.equals(TYPE_EYEPIECE))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_eyepiece);
        if (type.equals(TYPE_TELESCOPE))
            return SCParse.inst().getStringFromOwner(R.string.scparse_equipmentplural_telescope);
        return "";
    }

    /**
     * An empty singular label skips formatting and returns an empty string. Any other label is
     * inserted into the create-custom format, so "telescope" fills the format with the telescope
     * singular label.
     */
    public static String getCreateCustomLabelForType(String type) {
        String singular = getLabelForType(type);
        return
                singular.length() > 0 ?
                        String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_createcustom_format), singular) : "";
    }

    /**
     * This returns null both when the properties map is missing and when the key is absent from
     * it.
     */
    protected Object getProperty(String propertyName) {
        Map<String,Object> propertiesMap = getMap(KEY_PROPERTIES);
        if (propertiesMap == null)
            return null;
        return propertiesMap.get(propertyName);
    }

    /**
     * The cast throws ClassCastException if the stored value is not a String, for example a
     * Double.
     */
    private String getPropertyAsString(String propertyName) {
        return (String) getProperty(propertyName);
    }

    /**
     * Traced: an Integer 8 gives 8.0f, the string "200.5" gives 200.5f, and "abc" triggers
     * NumberFormatException and gives 0.0f. Any other type, or a missing value, also gives 0.0f,
     * so a missing property cannot be told apart from a stored zero.
     */
    private float getPropertyAsFloat(String propertyName) {
        try {
            Object property = getProperty(propertyName);
            if (property == null)
                return 0.0f;
            if (property instanceof Number)
                return ((Number) property).floatValue();
            else if (property instanceof String)
                return Float.parseFloat((String)property);
            else
                return 0.0f;
        }
        catch (NumberFormatException e) {
            return 0.0f;
        }
    }


    /**
     * The map is put back under KEY_PROPERTIES after each change. This re-put is what attaches a
     * newly created HashMap to the object, since otherwise the first property would be lost.
     */
    protected void setProperty(String key, Object value) {
        if (isEditable()) {
            Map<String,Object> propertiesMap = getMap(KEY_PROPERTIES);
            if (propertiesMap == null) {
                propertiesMap = new HashMap<String,Object>();
            }
            propertiesMap.put(key, value);
            put(KEY_PROPERTIES, propertiesMap);
        }
        else {
            SCParseLog.e("SCParse/.....DATA", "Can't set a property on " + toLogName());
        }
    }

    /**
     * The float is autoboxed to a Float, which getPropertyAsFloat later reads back through its
     * Number branch.
     */
    private void setPropertyAsFloat(String key, float value) {
        setProperty(key, value);
    }


    public float getAperture() {
        return getPropertyAsFloat(KEY_APERTURE);
    }

    public void setAperture(float value) {
        setPropertyAsFloat(KEY_APERTURE, value);
    }

    public float getApparentFOV() {
        return getPropertyAsFloat(KEY_APPARENTFOV);
    }

    public void setApparentFOV(float value) {
        setPropertyAsFloat(KEY_APPARENTFOV, value);
    }

    /**
     * Until data is available this returns the fetching text rather than formatting zeros. Each
     * type passes its own values in format order, for example aperture then focal length for a
     * telescope. An unknown type yields an empty string.
     */
    @Override
    public String getDetailText() {
        if (!isDataAvailable())
            return SCParse.inst().getStringFromOwner(R.string.scparse_fetching);
        String type = getType();
        if (type == null)
            return "";
        if (type.equals(TYPE_BARLOW_REDUCER))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_barlowdetail_format), getMagnification());
        if (type.equals(TYPE_BINOCULARS))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_binoculardetail_format), getAperture(), getMagnification());
        if (type.equals(TYPE_CAMERA))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_cameradetail_format), getSensorWidthInMm(), getSensorHeightInMm());
        if (type.equals(TYPE_EYEPIECE))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_eyepiecedetail_format), getApparentFOV(), getFocalLength());
        if (type.equals(TYPE_TELESCOPE))
            return String.format(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_telescopedetail_format), getAperture(), getFocalLength());
        return "";
    }

    public float getFieldOfView() {
        return getPropertyAsFloat(KEY_FIELDOFVIEW);
    }

    public void setFieldOfView(float value) {
        setPropertyAsFloat(KEY_FIELDOFVIEW, value);
    }

    public float getFocalLength() {
        return getPropertyAsFloat(KEY_FOCALLENGTH);
    }

    public void setFocalLength(float value) {
        setPropertyAsFloat(KEY_FOCALLENGTH, value);
    }

    /**
     * The type is concatenated directly with the name, with no separator. For example, type
     * "telescope", name "Dob" and an empty object id give "telescopeDob (local only)". Without a
     * name the same object gives "telescopelocal only".
     */
    @Override
    public String toLogName() {
        String type = getType();
        String objId = getObjectId();
        if (objId == null || objId.length() == 0)
            objId = "local only";
        return has(KEY_NAME) ?
                type + getString(KEY_NAME) + " (" + objId + ")" :
                type + objId;
    }


    public float getMagnification() {
        return getPropertyAsFloat(KEY_MAGNIFICATION);
    }

    public void setMagnification(float value) {
        setPropertyAsFloat(KEY_MAGNIFICATION, value);
    }

    /**
     * Make is read from the top-level field, not from the properties map.
     */
    public String getMake() {
        return getString(KEY_MAKE);
    }

    /**
     * Unlike the numeric setters, this writes directly to the object, but it is guarded by the
     * same editability check.
     */
    public void setMake(String value) {
        if (isEditable())
            put(KEY_MAKE, value);
        else
            SCParseLog.e("SCParse/.....DATA", "Can't set make of " + toLogName());
    }

    /**
     * Pixel count times pixel height divided by 1000, for example 3000 × 4.5 / 1000 = 13.5. If
     * either property is missing, the result is 0.
     */
    public float getSensorHeightInMm() {
        return getSensorHeightInPixels() * getSensorPixelHeight() / 1000;
    }

    public float getSensorHeightInPixels() {
        return getPropertyAsFloat(KEY_SENSORHEIGHTINPIXELS);
    }

    public void setSensorHeightInPixels(float value) {
        setPropertyAsFloat(KEY_SENSORHEIGHTINPIXELS, value);
    }

    public float getSensorPixelHeight() {
        return getPropertyAsFloat(KEY_SENSORPIXELHEIGHT);
    }

    public void setSensorPixelHeight(float value) {
        setPropertyAsFloat(KEY_SENSORPIXELHEIGHT, value);
    }

    public float getSensorPixelWidth() {
        return getPropertyAsFloat(KEY_SENSORPIXELWIDTH);
    }

    public void setSensorPixelWidth(float value) {
        setPropertyAsFloat(KEY_SENSORPIXELWIDTH, value);
    }

    public float getSensorOffsetX() {
        return getPropertyAsFloat(KEY_SENSOROFFSETX);
    }

    public void setSensorOffsetX(float value) {
        setPropertyAsFloat(KEY_SENSOROFFSETX, value);
    }

    public float getSensorOffsetY() {
        return getPropertyAsFloat(KEY_SENSOROFFSETY);
    }

    public void setSensorOffsetY(float value) {
        setPropertyAsFloat(KEY_SENSOROFFSETY, value);
    }

    /**
     * This uses the same arithmetic as the height: 4000 × 4.5 / 1000 = 18.0.
     */
    public float getSensorWidthInMm() {
        return getSensorWidthInPixels() * getSensorPixelWidth() / 1000;
    }

    public float getSensorWidthInPixels() {
        return getPropertyAsFloat(KEY_SENSORWIDTHINPIXELS);
    }

    public void setSensorWidthInPixels(float value) {
        setPropertyAsFloat(KEY_SENSORWIDTHINPIXELS, value);
    }

    /**
     * The type is read from the top-level field. It may be null or a string that
     * isValidEquipmentType would reject, and getDetailText and the label helpers handle both
     * cases.
     */
    public String getType() {
        return getString(KEY_TYPE);
    }

    /**
     * The editability check happens here, and validation is left to setTypeInternal.
     */
    public void setType(String value) {
        if (isEditable())
            setTypeInternal(value);
        else
            SCParseLog.e("SCParse/.....DATA", "Can't set type of " + toLogName());
    }

    /**
     * This skips the editability check and only validates. An invalid value such as "Telescope" is
     * logged and leaves the stored type unchanged.
     */
    protected void setTypeInternal(String value) {
        if (isValidEquipmentType(value))
            put(KEY_TYPE, value);
        else
            SCParseLog.e("SCParse/.....DATA", value + " is not a valid type for " + toLogName());
    }

    /**
     * This applies the same editability guard to the name as to type and make before delegating to
     * the superclass.
     */
    @Override
    public void setName(String value) {
        if (isEditable())
            super.setName(value);
        else
            SCParseLog.e("SCParse/.....DATA", "Can't set name of " + toLogName());
    }

}
