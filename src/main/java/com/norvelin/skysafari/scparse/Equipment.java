/*
 * Models a user's Parse "Equipment" record that may point to a shared StaticEquipment. When that
 * pointer is set and the relevant field has been fetched, make, name, type and properties are read
 * from it rather than from this record, and the record counts as not editable.
 * finalizeAuxForUserData fetches the pointed object first from the local datastore and then from
 * the server. prepareAuxToPersistForUserData pins it before a save, and setStaticEquipment copies
 * its make, name and type into this record. Records with no pointer are custom equipment, which
 * setUserDefaultsForType fills with per-type defaults.
 */
package com.norvelin.skysafari.scparse;

import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.R;

@ParseClassName("Equipment")
public class Equipment extends EquipmentBase {

    /**
     * Parse field holding the StaticEquipment pointer. EquipmentArrayMgr also uses it as the
     * include key for queries.
     */
    static String KEY_STATICEQUIPMENT = "staticEquipment";

    public static String getDataUpdateKey() {
        return UserData.getDataUpdateKeyForClass(Equipment.class);
    }

    public static Equipment create() {
        Equipment e = new Equipment();
        e.initialize();
        return e;
    }

    /**
     * Builds custom equipment: the pointer is cleared and type defaults are applied. For example,
     * TYPE_TELESCOPE yields aperture 200 and focal length 1200.
     */
    public static Equipment createForType(String type) {
        Equipment eq = Equipment.create();
        eq.initialize();
        eq.setUserDefaultsForType(type);

        return eq;
    }

    @Override
    protected void finalizeAuxForUserData() {

        // Fetch the referenced static equipment locally first, then from the server if connected.
        StaticEquipment st = getStaticEquipment();
        // Only a pointer whose data isn't loaded is fetched. The local fetch runs first, and
        // alreadyPinned records whether it found data. The server fetch runs only when connected,
        // and its result is applied only if the object was not already pinned locally.
        if (st!= null&&!st.isDataAvailable()) {
            final StaticEquipment staticEquipment = st;
            final Equipment obj = this;
            staticEquipment.fetchFromLocalDatastoreInBackground(new GetCallback<StaticEquipment>() {
                @Override
                public void done(StaticEquipment st, ParseException eLocal) {
                    staticEquipment.alreadyPinned = staticEquipment.isDataAvailable();
                    if (SCParse.inst().isParseServerConnected()) {
                        staticEquipment.fetchInBackground(new GetCallback<StaticEquipment>() {
                            @Override
                            public void done(StaticEquipment st, ParseException eFetch) {
                                if (st != null && !st.alreadyPinned)
                                    obj.setStaticEquipment(st); // this will call syncFieldsWithStaticEquipment()
                            }
                        });
                    }
                }
            });
        }

        // The fetches above are asynchronous, so the base step runs before they finish.
        super.finalizeAuxForUserData();
    }

    @Override
    public String getMake() {
        StaticEquipment staticEquipment = getStaticEquipment();
        // Falls back to this record's own field when there is no pointer or its make hasn't been
        // fetched; getName and getType follow the same rule.
        return (staticEquipment != null && staticEquipment.isDataAvailable(KEY_MAKE))?staticEquipment.getMake():super.getMake();
    }
    @Override
    public String getName() {
        StaticEquipment staticEquipment = getStaticEquipment();
        return (staticEquipment != null && staticEquipment.isDataAvailable(KEY_NAME))?staticEquipment.getName():super.getName();
    }

    @Override
    protected Object getProperty(String key) {
        StaticEquipment staticEquipment = getStaticEquipment();
        // Once the pointer's properties field is available, every key is looked up there, so
        // property values on this record are ignored.
        return (staticEquipment != null && staticEquipment.isDataAvailable(KEY_PROPERTIES))?staticEquipment.getProperty(key):super.getProperty(key);
    }

    @SuppressWarnings("WeakerAccess")
    public StaticEquipment getStaticEquipment() {
        return (StaticEquipment)get(KEY_STATICEQUIPMENT);
    }

    public void setStaticEquipment(StaticEquipment staticEquipment) {
        put(KEY_STATICEQUIPMENT,staticEquipment);
        syncFieldsWithStaticEquipment();
    }

    @Override
    public String getType() {
        StaticEquipment staticEquipment = getStaticEquipment();
        return (staticEquipment != null && staticEquipment.isDataAvailable(KEY_TYPE))?staticEquipment.getType():super.getType();
    }

    @Override
    public boolean isEditable() {
        // Only custom equipment, with no pointer, can be edited.
        return getStaticEquipment() == null;
    }

    @Override
    public void prepareAuxToPersistForUserData(final SaveCallback saveCallback) {
        final StaticEquipment st = getStaticEquipment();
        // The pointed object is pinned only if it is loaded and not yet pinned; otherwise the
        // callback is called at once with a null error so the save continues.
        if (st!= null&&!st.alreadyPinned&&st.isDataAvailable()) {
            st.pinAndMark(saveCallback);
        } else if (saveCallback != null){
            saveCallback.done(null);
        }
    }

    @Override
    public void prepareForDeletion() {
        super.prepareForDeletion();

        // Passing null to setStaticEquipment clears the pointer; syncFieldsWithStaticEquipment
        // does nothing when it is null.
        setStaticEquipment(null);
    }

    Equipment setUserDefaultsForType(String type) {

        // This is the constructor for custom equipment
        setStaticEquipment(null);
        setSortOrder(0);

        setTypeInternal(type);
        // Custom equipment always gets the localized "custom" make. The type must not be null
        // because type.equals is called on it. A type outside the five listed gets only type, make
        // and sort order, with no name.
        setMake(SCParse.inst().getStringFromOwner(R.string.equipment_custom));

        if (type.equals(TYPE_BARLOW_REDUCER)) {
            setName(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_untitledbarlow));
            setMagnification(2);
        } else if (type.equals(TYPE_BINOCULARS)) {
            setName(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_untitledbinocular));
            setAperture(50);
            setMagnification(10);
            setFieldOfView(6);
        } else if (type.equals(TYPE_CAMERA)) {
            setName(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_untitledcamera));

            // Default camera sensor is 3326 by 2504 pixels, each 5.4 wide and high, with zero
            // offset.
            setSensorWidthInPixels(3326);
            setSensorHeightInPixels(2504);
            setSensorPixelWidth(5.4F);
            setSensorPixelHeight(5.4F);
            setSensorOffsetX(0F);
            setSensorOffsetY(0F);

        } else if (type.equals(TYPE_EYEPIECE)) {
            setName(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_untitledeyepiece));
            setFocalLength(10);
            setApparentFOV(70);
        } else if (type.equals(TYPE_TELESCOPE)) {
            setName(SCParse.inst().getStringFromOwner(R.string.scparse_equipment_untitledtelescope));
            setAperture(200);
            setFocalLength(1200);
        }

        return this;
    }

    /**
     * Make and name are written with put and type with setTypeInternal, so this record keeps a
     * copy that its own getters fall back to when the pointed object's data isn't available.
     */
    void syncFieldsWithStaticEquipment() {
        StaticEquipment staticEquipment = getStaticEquipment();
        if (staticEquipment != null) {
            put(KEY_MAKE,staticEquipment.getMake());
            put(KEY_NAME,staticEquipment.getName());
            setTypeInternal(staticEquipment.getType());
        }
    }
}
