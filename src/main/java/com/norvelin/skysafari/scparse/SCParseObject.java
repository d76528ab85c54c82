package com.norvelin.skysafari.scparse;

import com.parse.DeleteCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the user's cloud objects. Each is kept in the local datastore under the pin named after
 * its Parse class, and saved to the server only while syncing is on. A null value is stored as
 * JSONObject.NULL and read back as null. The uuid identifies an object that has no objectId yet.
 */
public class SCParseObject extends ParseObject implements SCParseObjectLogging {

    public static String KEY_USER = "user";
    public static String KEY_DELETED = "deleted";
    public static String KEY_NAME = "name";
    public static String KEY_OBJECTID = "objectId";
    public static String KEY_UUID = "uuid";

    // Set once the object is in the local datastore
    public boolean alreadyPinned = false;

    /**
     * The value of @ParseClassName, or null for a class without one.
     */
    public static String getParseClassNameFromClass(Class<? extends SCParseObject> scParseObjectClass) {
        ParseClassName parseClassName = scParseObjectClass.getAnnotation(ParseClassName.class);
        return (parseClassName != null ? parseClassName.value() : null);
    }

    /**
     * Defaults for a new object. It may be called again; the uuid stays.
     */
    public void initialize() {
        if (getString(KEY_UUID) == null) {
            put(KEY_UUID, UUID.randomUUID().toString());
        }
        put(KEY_DELETED, false);
        if (hasUserField()) {
            setUser(SCParseUser.currentUser());
        }
    }

    @Override
    public void put(String key, Object value) {
        super.put(key, (value == null ? JSONObject.NULL : value));
    }

    @Override
    public Object get(String key) {
        Object value = super.get(key);
        return (value == JSONObject.NULL ? null : value);
    }

    public boolean propertyByKeyIsNull(String key) {
        return propertyByValueIsNull(super.get(key));
    }

    public boolean propertyByValueIsNull(Object value) {
        return value == null || value == JSONObject.NULL;
    }

    public String getName() {
        return getString(KEY_NAME);
    }

    public void setName(String name) {
        put(KEY_NAME, name);
    }

    public String getDetailText() {
        return "";
    }

    public boolean getDeleted() {
        return getBoolean(KEY_DELETED);
    }

    public void prepareForDeletion() {
        put(KEY_DELETED, true);
    }

    public boolean hasSortOrderField() {
        return true;
    }

    public int getSortOrder() {
        return getInt(SortedObjectArray.KEY_SORTORDER);
    }

    public void setSortOrder(int sortOrder) {
        put(SortedObjectArray.KEY_SORTORDER, sortOrder);
    }

    public boolean hasUserField() {
        return true;
    }

    public SCParseUser getUser() {
        return (SCParseUser) get(KEY_USER);
    }

    public void setUser(SCParseUser user) {
        put(KEY_USER, user);
    }

    protected UserData getUserData() {
        return (getUser() != null ? getUser().getUserData() : null);
    }

    public SCParseObjectArrayMgr getObjectMgrForUserData() {
        return (getUserData() != null ? getUserData().getObjectMgr(getClass()) : null);
    }

    public String getPinName() {
        return getClassName();
    }

    /**
     * The uuid, or the objectId for an object made without one.
     */
    public String getUniqueId() {
        String uuid = getString(KEY_UUID);
        return (uuid != null ? uuid : getObjectId());
    }

    /* Identifier is either ObjectId or UUID. */
    public boolean matchesId(String identifier) {
        return identifier != null && (identifier.equals(getObjectId()) || identifier.equals(getString(KEY_UUID)));
    }

    /**
     * Never saved to the server.
     */
    public boolean isLocalOnly() {
        return getObjectId() == null;
    }

    public boolean referencesObj(SCParseObject referencedObj) {
        return false;
    }

    public void clearSkyObjectValidation() {
    }

    @Override
    public String toLogName() {
        return getClassName() + " " + (isLocalOnly() ? "(local only)" : getObjectId());
    }

    //
    // Persisting for the user data
    //

    public void addToUserData(SCParseUser user, SaveCallback saveCallback) {
        (user != null ? user : SCParseUser.currentUser()).getUserData().addObject(this, saveCallback);
    }

    /**
     * Prepares the aux data, pins the object, saves it when syncing, then persists the aux data.
     * The callback gets the first error, so success means the object is in the local datastore.
     */
    public void persistForUserData(final SaveCallback saveCallback) {
        prepareAuxToPersistForUserData(new SaveCallback() {
            @Override
            public void done(final ParseException ePrepare) {
                pinAndSave(new SaveCallback() {
                    @Override
                    public void done(final ParseException eSave) {
                        persistAuxForUserData(new SaveCallback() {
                            @Override
                            public void done(ParseException eAux) {
                                ParseException e = (ePrepare != null ? ePrepare : (eSave != null ? eSave : eAux));
                                SCParse.inst().errorHandleFailure("SCParse/.....DATA", "persisting " + toLogName(), e);
                                if (saveCallback != null) {
                                    saveCallback.done(e);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void prepareAuxToPersistForUserData(SaveCallback saveCallback) {
        if (saveCallback != null) {
            saveCallback.done(null);
        }
    }

    public void persistAuxForUserData(SaveCallback saveCallback) {
        if (saveCallback != null) {
            saveCallback.done(null);
        }
    }

    public void pinAndMark(final SaveCallback saveCallback) {
        pinInBackground(getPinName(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    alreadyPinned = true;
                }
                if (saveCallback != null) {
                    saveCallback.done(e);
                }
            }
        });
    }

    /**
     * A failed pin is reported without saving.
     */
    public void pinAndSave(final SaveCallback saveCallback) {
        pinAndMark(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null  &&  !SCParse.inst().dontSyncDataWithServer()) {
                    saveInBackground(saveCallback);
                } else if (saveCallback != null) {
                    saveCallback.done(e);
                }
            }
        });
    }

    //
    // Loading and deleting
    //

    protected void finalizeForUserData() {
        finalizeAuxForUserData();
    }

    protected void finalizeAuxForUserData() {
    }

    protected void deleteAuxFromUserData(DeleteCallback deleteCallback) {
        if (deleteCallback != null) {
            deleteCallback.done(null);
        }
    }

    /**
     * While not syncing, an object that the server never had is unpinned, and one that it has
     * stays pinned, marked deleted, until the deletion is synced.
     */
    public void deleteFromUserData(final DeleteCallback deleteCallback) {
        deleteAuxFromUserData(new DeleteCallback() {
            @Override
            public void done(ParseException eAux) {
                if (!SCParse.inst().dontSyncDataWithServer()) {
                    unpinAndDelete(deleteCallback);
                } else {
                    prepareForDeletion();
                    if (isLocalOnly()) {
                        unpinInBackground(getPinName(), deleteCallback);
                    } else {
                        pinInBackground(getPinName(), new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (deleteCallback != null) {
                                    deleteCallback.done(e);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Saves the deletion mark, then unpins once the server has it.
     */
    public void unpinAndDelete(final DeleteCallback deleteCallback) {
        prepareForDeletion();
        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    unpinInBackground(getPinName(), deleteCallback);
                } else if (deleteCallback != null) {
                    deleteCallback.done(e);
                }
            }
        });
    }

    //
    // Copying to another user
    //

    /**
     * A new object of the same class with the same data but no user. References to objects in
     * "from" point at the object at the same index in "to".
     */
    public SCParseObject makeTransferableCopyWithReferences(ArrayList<SCParseObject> from, ArrayList<SCParseObject> to) {
        SCParseObject copy = (SCParseObject) ParseObject.create(getClassName());
        for (String key : keySet()) {
            if (!key.equals(KEY_USER)) {
                copy.put(key, copyWithReferences(get(key), from, to));
            }
        }
        return copy;
    }

    private static Object copyWithReferences(Object value, ArrayList<SCParseObject> from, ArrayList<SCParseObject> to) {
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), copyWithReferences(entry.getValue(), from, to));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                list.add(copyWithReferences(item, from, to));
            }
            return list;
        }
        for (int i = 0; i < from.size(); i++) {
            if (from.get(i) == value) {
                return to.get(i);
            }
        }
        return value;
    }

}
