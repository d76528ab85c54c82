/*
 * Holds one user's synced data as an ordered list of per-class array managers, and drives loading
 * those managers from the local store, syncing them with the Parse server, and copying them to
 * another user. A sync runs loadAndSyncWithServer, then loadLocalDataIfItExists (hasAnyData, then
 * load and loadIndexed), then syncWithServer. syncWithServer asks shouldPullNewDataFromServer,
 * walks the managers forward through syncWithServerIndexed, and then walks them backward through
 * syncDeletionsIndexed. Each step starts the next one from its completion callback, so managers
 * are handled one at a time in list order. The loaded, loading, noData and loadingCancelling flags
 * are shared by these chains and block re-entry, and string event keys are broadcast to registered
 * listeners at each stage.
 */
package com.norvelin.skysafari.scparse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-class last-update times are kept in the default shared preferences under keys built from the
 * user's object id and the class name, so they survive restarts and are restored on the next local
 * load.
 */
public class UserData {

    /**
     * Joined with a Parse class name by getDataCompleteKeyForClass to build a per-class event key.
     */
    private static String DATA_COMPLETE_PREFIX = "DATA_UPDATE_COMPLETE_FOR_";
    /**
     * Joined with a Parse class name by getDataUpdateKeyForClass to build a per-class event key.
     */
    private static String DATA_UPDATE_PREFIX = "DATA_UPDATED_FOR_";
    /**
     * Start of the shared-preference keys for last-updated times; getDataLastUpdatedAtPrefsKey
     * appends the user's object id and then the class name with no separator, so user id u1 and
     * class X give PREFSS_UPDATEDAT_u1X.
     */
    private static String PREFS_UPDATEDAT_PREFIX = "PREFSS_UPDATEDAT_";

    /**
     * Stage keys are sent through callAllDataListenersWithKey, so every registered listener
     * receives them whatever key it registered under.
     */
    public static String DATA_LOAD_STARTED = "DATA_LOAD_STARTED";
    public static String DATA_LOAD_FINISHED = "DATA_LOAD_FINISHED";
    public static String DATA_FETCH_STARTED = "DATA_FETCH_STARTED";
    public static String DATA_FETCH_FINISHED = "DATA_FETCH_FINISHED";
    public static String DATA_FETCH_CANCELLED = "DATA_FETCH_CANCELLED";

    /**
     * Owner of this data; null when currentUserData built an instance with no current user.
     */
    private SCParseUser user;

    /**
     * Set after a local load or a completed sync; once set, load() reports success at once without
     * reading the store again.
     */
    private boolean loaded;
    /**
     * True during the local load and during the server sync; loadAndSyncWithServer and unload
     * refuse to run while it is set.
     */
    private boolean loading;
    /**
     * Set when no manager found any local objects; it makes loadLocalDataIfItExists return at once
     * until a completed sync clears it.
     */
    private boolean noData;
    /**
     * Set after an uncancelled sync while server sync is enabled; it lets opaque users skip the
     * cloud-function check in shouldPullNewDataFromServer.
     */
    private boolean synchronizedSuccessfully;

    /**
     * Set by cancelLoading; each step of the sync chains checks it and stops early, and the final
     * sync callback clears it.
     */
    private boolean loadingCancelling;
    /**
     * Remembers a full refresh that was requested while a load was running; it is used up at the
     * next start or right after the current sync completes.
     */
    private boolean pendingFullSync;

    /**
     * The order of this list sets the order of loading, copying and syncing, and the reverse order
     * of deletion syncing.
     */
    private ArrayList<SCParseObjectArrayMgr> objectArrayMgrs;
    /**
     * Maps a Parse class name to its manager for lookups by class or by name; it is filled only
     * when SCParse.doesParse() is true.
     */
    private HashMap<String, SCParseObjectArrayMgr> objectMgrMap;

    /**
     * Listeners grouped by the key they registered with; addFetchedDataListenerForKey keeps each
     * list free of duplicates.
     */
    private HashMap<String, ArrayList<UserDataListener>> dataListeners;

    /**
     * Managers are built only when SCParse.doesParse() is true; otherwise the list stays empty and
     * the map stays null.
     */
    UserData(SCParseUser user) {
        this.user = user;

        objectArrayMgrs = new ArrayList<SCParseObjectArrayMgr>();
        if(SCParse.doesParse()) {

            // Lite and portal builds leave out the equipment, observing-list, observing-list aux,
            // session and observation managers, which keeps FOV indicators, saved settings and
            // sites.
            boolean hasFullFeatures = !(CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL);

            if (hasFullFeatures) {
                objectArrayMgrs.add(new EquipmentArrayMgr());
            }
            objectArrayMgrs.add(new FOVIndicatorArrayMgr());
            objectArrayMgrs.add(new SavedSettingsArrayMgr());
            if (hasFullFeatures) {
                objectArrayMgrs.add(new ObservingListArrayMgr());
                objectArrayMgrs.add(new ObservingListAuxArrayMgr());
            }
            objectArrayMgrs.add(new ObservingSiteArrayMgr());
            if (hasFullFeatures) {
                objectArrayMgrs.add(new ObservingSessionArrayMgr());
                objectArrayMgrs.add(new SkyObjectObservationArrayMgr());
            }

            objectMgrMap = new HashMap<>();
            // Each manager gets the owning user and is keyed by its Parse class name; a later
            // manager with the same class name would replace an earlier one in the map.
            for (SCParseObjectArrayMgr mgr : objectArrayMgrs) {
                mgr.setUser(user);
                objectMgrMap.put(mgr.getParseClassName(), mgr);
            }
        }

        dataListeners = new HashMap<String, ArrayList<UserDataListener>>();
    }

    /**
     * Returns false and reports count 0 with error code 101 when there is no current user.
     * Otherwise it returns true even if loadAndSyncWithServer declines to start; in that case the
     * callback still receives count 0.
     */
    public static boolean loadCurrentUserData(boolean forceFullRefresh, CountCallback countCallback) {

        if(SCParseUser.currentUser() == null) {
            if (countCallback != null) {
                countCallback.done(0, new ParseException(101, "No Current User"));
            }
            return false;
        }
        currentUserData().loadAndSyncWithServer(forceFullRefresh, countCallback);
        return true;
    }

    public static UserData currentUserData() {

        if(SCParseUser.currentUser() != null) {
            return SCParseUser.currentUser().getUserData();
        }
        // With no current user this returns a new detached instance on every call, so listeners or
        // objects added to it are not kept anywhere.
        return new UserData(null);
    }

    /**
     * Returns an empty string when the class has no Parse class name.
     */
    public static String getDataCompleteKeyForClass(Class<? extends SCParseObject> parseObjectClass) {

        String parseClassName = SCParseObject.getParseClassNameFromClass(parseObjectClass);
        if(parseClassName != null) {
            return DATA_COMPLETE_PREFIX + parseClassName;
        }
        return "";
    }

    public static String getDataUpdateKeyForClass(Class<? extends SCParseObject> parseObjectClass) {

        String parseClassName = SCParseObject.getParseClassNameFromClass(parseObjectClass);
        if(parseClassName != null) {
            return DATA_UPDATE_PREFIX + parseClassName;
        }
        return "";
    }

    /**
     * A null listener is ignored, the list for a key is created on first use, and a listener
     * already in the list is not added twice.
     */
    public void addFetchedDataListenerForKey(UserDataListener listener, String fetchKey) {
        if(listener == null) {
            return;
        }
        ArrayList<UserDataListener> listeners;
        listeners = dataListeners.get(fetchKey);
        if(listeners == null) {
            listeners = new ArrayList<UserDataListener>();
            dataListeners.put(fetchKey, listeners);
        }
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A null key list is ignored; each key is registered on its own, so duplicates within it have
     * no extra effect.
     */
    public void addFetchedDataListenerForKeys(UserDataListener listener, ArrayList<String> fetchKeys) {

        if(fetchKeys == null) {
            return;
        }
        for(String key : fetchKeys) {
            addFetchedDataListenerForKey(listener, key);
        }
    }

    /**
     * If the object is null or no manager exists for its class, the callback completes with no
     * error and nothing is added.
     */
    public void addObject(SCParseObject parseObject, SaveCallback saveCallback) {

        if(parseObject == null) {
            if(saveCallback != null) {
                saveCallback.done(null);
            }
            return;
        }
        SCParseObjectArrayMgr objectMgr = getObjectMgr(parseObject.getClass());
        if(objectMgr == null) {
            if(saveCallback != null) {
                saveCallback.done(null);
            }
            return;
        }
        objectMgr.addLoadedObject(parseObject, saveCallback);
    }

    public void addObjects(ArrayList<? extends SCParseObject> parseObjects, SaveCallback saveCallback) {

        if((parseObjects == null) || (parseObjects.size() <= 0)) {
            if(saveCallback != null) {
                saveCallback.done(null);
            }
            return;
        }
        // The manager is chosen from the first element's class name alone, so the list is expected
        // to hold a single class.
        String className = parseObjects.get(0).getClassName();
        SCParseObjectArrayMgr objectMgr = getObjectMgr(className);
        if(objectMgr == null) {
            if(saveCallback != null) {
                saveCallback.done(null);
            }
            return;
        }
        objectMgr.addLoadedObjects(parseObjects, saveCallback);
    }

    /**
     * Collects every distinct listener across all keys and calls each one once with fetchKey. A
     * listener registered under several keys therefore gets one event, not one per key.
     */
    public void callAllDataListenersWithKey(String fetchKey) {

        if(fetchKey == null) {
            return;
        }
        if((dataListeners == null) || (dataListeners.size() == 0)) {
            return;
        }
        ArrayList<UserDataListener> listeners = new ArrayList<UserDataListener>();
        for(String key : dataListeners.keySet()) {
            ArrayList<UserDataListener> cListeners = dataListeners.get(key);
            for(UserDataListener listener : cListeners) {
                if(!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
        for(UserDataListener listener : listeners) {
            listener.handleDataEvent(fetchKey);
        }
    }

    /**
     * Only listeners registered under exactly this key are called, iterating the live list.
     */
    public void callDataListenersForKey(String fetchKey) {

        ArrayList<UserDataListener> listeners;
        listeners = dataListeners.get(fetchKey);
        if(listeners == null) {
            return;
        }
        for(UserDataListener listener : listeners) {
            listener.handleDataEvent(fetchKey);
        }
    }

    // TODO: find a way to actually do this!
    public void cancelLoading() {

        SCParseLog.w("SCParse/DATA SYNC", "cancelLoading is not fully implemented");

        if(isLoading()) {
            loadingCancelling = true;
        }
    }

    /**
     * Forwards to every manager in this user's list.
     */
    public void clearSkyObjectValidations() {

        for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
            mgr.clearSkyObjectValidations();
        }
    }

    /**
     * Copies one manager's loaded objects per call and then recurses with idx + 1 from the save
     * callback, so managers are copied in list order. It stops, calling saveCallback, once idx
     * passes the end of either list, so the shorter list sets how far it goes and saveCallback
     * must not be null.
     */
    private void copyDataIndexed(final int idx,
                                 final ArrayList<SCParseObjectArrayMgr> fromMgrs,
                                 final ArrayList<SCParseObjectArrayMgr> toMgrs,
                                 final ArrayList<SCParseObject> fromReferences,
                                 final ArrayList<SCParseObject> toReferences,
                                 final SaveCallback saveCallback) {

        if((idx < 0) || (idx >= fromMgrs.size()) || (idx >= toMgrs.size())) {
            saveCallback.done(null);
            return;
        }
        ArrayList<SCParseObject> toObjs = new ArrayList<SCParseObject>();
        SCParseObjectArrayMgr fromMgr = fromMgrs.get(idx);

        for(SCParseObject obj : (ArrayList<SCParseObject>) fromMgr.getLoadedObjects()) {
            // Each copy gets both reference lists, which hold every original and copy made so far,
            // including those from earlier managers.
            SCParseObject objCopy = obj.makeTransferableCopyWithReferences(fromReferences, toReferences);
            if((obj == null) || (objCopy == null)) {
                continue;
            }
            // Originals and copies are appended in pairs so that the same index in the two lists
            // links an original to its copy.
            fromReferences.add(obj);
            toReferences.add(objCopy);
            // Copies are stamped with the current user's ACL and user, which moves ownership to
            // the account that is current now.
            objCopy.setACL(SCParseUserMgr.inst().currentUser().getACL());
            objCopy.setUser(SCParseUserMgr.inst().currentUser());
            toObjs.add(objCopy);
        }
        // The save result is not checked; the chain moves on to the next index whatever error
        // comes back.
        fromMgr.pinAndSaveAll(toObjs, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                copyDataIndexed(idx + 1, fromMgrs, toMgrs, fromReferences, toReferences, saveCallback);
            }
        });
    }

    /**
     * Copies only when this user is set, differs from the current user, is loaded, and has
     * nontrivial data. Every other case logs the reason and completes saveCallback at once with no
     * error, so saveCallback must not be null.
     */
    public void copyToCurrentUser(final SaveCallback saveCallback) {

        if(user != null) {
            if(user == SCParseUserMgr.inst().currentUser()) {
                SCParseLog.i("SCParse/.....DATA", "copyToCurrentUser: won't copy because user " + user.toLogName() + " is already current");
            }
            else if(!isLoaded()) {
                SCParseLog.i("SCParse/.....DATA", "copyToCurrentUser: can't copy because user " + user.toLogName() + " is not loaded");
            }
            else if(!hasNonTrivialData()) {
                SCParseLog.i("SCParse/.....DATA", "copyToCurrentUser: won't copy because user " + user.toLogName() + " has no nontrivial data");
            }
            else {
                SCParseLog.i("SCParse/.....DATA", "copyToCurrentUser " + user.toLogName());
                // Finishing is left to copyDataIndexed's final callback, hence the early return
                // that skips the immediate completion below.
                copyDataIndexed(
                        0,
                        objectArrayMgrs,
                        SCParseUserMgr.inst().currentUser().getUserData().objectArrayMgrs,
                        new ArrayList<SCParseObject>(),
                        new ArrayList<SCParseObject>(),
                        saveCallback);
                return;
            }
        }
        saveCallback.done(null);
    }

    public Equipment findEquipment(String objectIdentifier) {

        // The manager comes from EquipmentArrayMgr.getArrayMgrForUser, not from this instance's
        // map.
        EquipmentArrayMgr mgr = EquipmentArrayMgr.getArrayMgrForUser(user);
        return mgr.findWithIdentifierInLoadedobjects(objectIdentifier);
    }

    /**
     * The class name is appended directly after the object id; for example, id u1 and class X give
     * PREFSS_UPDATEDAT_u1X.
     */
    private String getDataLastUpdatedAtPrefsKey(String arrayConcrete) {

        return PREFS_UPDATEDAT_PREFIX + user.getObjectId() + arrayConcrete;
    }

    /**
     * Returns null for a class name with no manager.
     */
    public SCParseObjectArrayMgr getObjectMgr(String parseClassName) {

        return  objectMgrMap.get(parseClassName);
    }

    /**
     * Resolves the class to its Parse class name first; returns null when there is no manager for
     * it.
     */
    public SCParseObjectArrayMgr getObjectMgr(Class<? extends SCParseObject> parseObjectClass) {

        return objectMgrMap.get(SCParseObject.getParseClassNameFromClass(parseObjectClass));
    }

    public ArrayList<Equipment> getEquipment() {

        EquipmentArrayMgr mgr = getEquipmentArrayMgr();
        return mgr.getLoadedObjects();
    }

    /**
     * Returns null in lite and portal builds, where no equipment manager is created.
     */
    public EquipmentArrayMgr getEquipmentArrayMgr() {

        EquipmentArrayMgr mgr = (EquipmentArrayMgr)getObjectMgr(Equipment.class);
        return  mgr;
    }

    /**
     * Returns null, not an empty list, when there is no FOV indicator manager.
     */
    public ArrayList<FOVIndicator> getFOVIndicators() {

        FOVIndicatorArrayMgr mgr = getFOVIndicatorArrayMgr();
        if(mgr != null) {
            return mgr.getLoadedObjects();
        }
        return null;
    }

    public FOVIndicatorArrayMgr getFOVIndicatorArrayMgr() {

        return (FOVIndicatorArrayMgr)getObjectMgr(FOVIndicator.class);
    }

    public ArrayList<ObservingList> getObservingLists() {

        ObservingListArrayMgr mgr = getObservingListArrayMgr();
        return mgr.getLoadedObjects();
    }

    /**
     * Returns null in lite and portal builds, where no observing-list manager is created.
     */
    public ObservingListArrayMgr getObservingListArrayMgr() {

        ObservingListArrayMgr mgr = (ObservingListArrayMgr)getObjectMgr(ObservingList.class);
        return  mgr;
    }

    public ArrayList<ObservingSession> getObservingSessions() {

        ObservingSessionArrayMgr mgr = getObservingSessionArrayMgr();
        return mgr.getLoadedObjects();
    }

    public ObservingSessionArrayMgr getObservingSessionArrayMgr() {

        // Returns null in lite and portal builds, where no session manager is created.
        ObservingSessionArrayMgr mgr = (ObservingSessionArrayMgr)getObjectMgr(ObservingSession.class);
        return  mgr;
    }

    public ArrayList<ObservingSite> getObservingSites() {

        ObservingSiteArrayMgr mgr = getObservingSiteArrayMgr();
        return mgr.getLoadedObjects();
    }

    public ObservingSiteArrayMgr getObservingSiteArrayMgr() {

        ObservingSiteArrayMgr mgr = (ObservingSiteArrayMgr)getObjectMgr(ObservingSite.class);
        return  mgr;
    }

    public ArrayList<SavedSettings> getSavedSettings() {

        SavedSettingsArrayMgr mgr = getSavedSettingsArrayMgr();
        return mgr.getLoadedObjects();
    }

    public SavedSettingsArrayMgr getSavedSettingsArrayMgr() {

        SavedSettingsArrayMgr mgr = (SavedSettingsArrayMgr)getObjectMgr(SavedSettings.class);
        return  mgr;
    }

    public ArrayList<SkyObjectObservation> getSkyObjectObservations() {

        SkyObjectObservationArrayMgr mgr = getSkyObjectObservationArrayMgr();
        return mgr.getLoadedObjects();
    }

    public SkyObjectObservationArrayMgr getSkyObjectObservationArrayMgr() {

        // Returns null in lite and portal builds, where no observation manager is created.
        SkyObjectObservationArrayMgr mgr = (SkyObjectObservationArrayMgr)getObjectMgr(SkyObjectObservation.class);
        return  mgr;
    }

    /**
     * Reports count 1 as soon as any manager has local objects, or 0 after every manager has
     * reported none.
     */
    public void hasAnyData(CountCallback countCallback) {

        hasAnyDataIndexed(0, objectArrayMgrs, countCallback);
    }

    /**
     * Checks managers one at a time and stops at the first positive count. For example, with
     * counts 0 and 3, the first returns 0 and the chain recurses, then the second returns 3 and
     * the callback gets 1. An error is passed on only with a positive count; a failed count of 0
     * moves to the next manager.
     */
    private void hasAnyDataIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> mgrs, final CountCallback countCallback) {

        if((idx < 0) || (idx >= mgrs.size())) {
            countCallback.done(0, null);
            return;
        }
        SCParseObjectArrayMgr mgr = mgrs.get(idx);
        mgr.countLocalSCObjects(new CountCallback() {
            @Override
            public void done(int cnt, ParseException e) {
                if(cnt > 0) {
                    countCallback.done(1, e);
                }
                else {
                    hasAnyDataIndexed(idx + 1, mgrs, countCallback);
                }
            }
        });
    }

    public boolean hasNoData() {

        return noData;
    }

    /**
     * True as soon as any single manager reports nontrivial data.
     */
    public boolean hasNonTrivialData() {

        for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
            if(mgr.hasNonTrivialData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same null and missing-manager handling as addObject, but places the object at aIndex in the
     * manager's loaded list.
     */
    public void insertObject(SCParseObject parseObject, int aIndex, SaveCallback saveCallback) {

        if(parseObject == null) {
            if(saveCallback != null) {
                saveCallback.done(null);
            }
            return;
        }
        SCParseObjectArrayMgr objectMgr = getObjectMgr(parseObject.getClass());
        if(objectMgr == null) {
            if(saveCallback != null) {
                saveCallback.done(null);
            }
            return;
        }
        objectMgr.insertLoadedObject(parseObject, aIndex, saveCallback);
    }

    public boolean isLoaded() {

        return loaded;
    }

    public boolean isLoading() {

        return loading;
    }

    public boolean isLoadingCancelling() {

        return loadingCancelling;
    }

    /**
     * Returns true when the load-then-sync chain has started, and false when it was skipped
     * because a load is running or a cancel is pending. In the skipped cases the callback gets
     * count 0 at once, and a requested full refresh is kept in pendingFullSync.
     */
    public boolean loadAndSyncWithServer(final boolean fullRefresh, final CountCallback countCallback) {

        if(isLoading()) {
            SCParseLog.i("SCParse/DATA SYNC", "Not syncing with server or loading " + user.toLogName() + " because user is currently synchronizing or loading");
            if(fullRefresh) {
                pendingFullSync = true;
            }
            if(countCallback != null) {
                countCallback.done(0, null);
            }
            return false;
        }
        // A full refresh sets every stored last-updated time to 0 and clears the in-memory times,
        // so the next sync treats each class as never updated. Without an activity the preferences
        // cannot be reached and pendingFullSync stays set for a later call.
        if((fullRefresh || pendingFullSync) && (SCParse.inst().getActivity() != null)) {
            SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(SCParse.inst().getActivity()).edit();

            for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
                prefsEditor.putLong(getDataLastUpdatedAtPrefsKey(mgr.getParseClassName()), 0L);
                mgr.lastUpdatedAt = null;
            }
            prefsEditor.commit();
            pendingFullSync = false;
        }

        // The cancel check runs after the reset, so a cancelled call still clears the stored
        // times.
        if(isLoadingCancelling()) {
            SCParseLog.i("SCParse/DATA SYNC", "Not syncing with server or loading " + user.toLogName() + " because current process is cancelling");
            if(countCallback != null) {
                countCallback.done(0, null);
            }
            return false;
        }

        // The local load's count and error are ignored; the server sync starts once the local step
        // has finished in any way.
        loadLocalDataIfItExists(new CountCallback() {
            @Override
            public void done(final int ct, ParseException e) {

                // Set again here because loadLocalDataIfItExists clears the flag when it
                // completes.
                loading = true;

                if(!isLoaded()) {
                    SCParseLog.i("SCParse/DATA SYNC", "syncWithServer " + user.toLogName() + ": DOWNLOADING OR CREATING ALL DATA");
                }
                else {
                    SCParseLog.i("SCParse/DATA SYNC", "syncWithServer " + user.toLogName() + ": SYNC WITH SERVER ONLY");
                }
                final double syncStartTime = Utility.currentTimeInSeconds();
                callAllDataListenersWithKey(DATA_FETCH_STARTED);
                syncWithServer(fullRefresh, new SaveCallback() {
                    @Override
                    public void done(ParseException ee) {

                        // The returned value decides below whether this sync counts as successful.
                        boolean cancelled = SCParseObjectArrayMgr.clearDataSyncCancelled();
                        double syncElapsed = Utility.currentTimeInSeconds() - syncStartTime;
                        String elapsedStr = String.format("%1$,.2f seconds elapsed", syncElapsed);

                        // The current user changed during the sync: this run stops, any pending
                        // cancel is reported, and a full sync starts for the new current user with
                        // its result passed to countCallback. If that sync cannot start,
                        // DATA_FETCH_FINISHED is broadcast here instead.
                        if(user != SCParseUser.currentUser()) {
                            SCParseLog.i("SCParse/DATA SYNC", "NOT CURRENT " + user.toLogName() + " (" + SCParseUser.currentUser().toLogName() + "is current)" + elapsedStr);
                            loading = false;
                            if(isLoadingCancelling()) {
                                loadingCancelling = false;
                                callAllDataListenersWithKey(DATA_FETCH_CANCELLED);
                            }
                            if(!UserData.currentUserData().loadAndSyncWithServer(true, new CountCallback() {
                                @Override
                                public void done(int ct, ParseException ee) {
                                    if(countCallback != null) {
                                        countCallback.done(ct, ee);
                                    }
                                }
                            })) {
                                callAllDataListenersWithKey(DATA_FETCH_FINISHED);
                            }
                        }
                        else if(isLoadingCancelling()) {
                            SCParseLog.i("SCParse/DATA SYNC", "CANCELLED for user " + user.toLogName()  + " " + elapsedStr);
                            loadingCancelling = false;
                            loading = false;
                            callAllDataListenersWithKey(DATA_FETCH_CANCELLED);
                        }
                        else {
                            SCParseLog.i("SCParse/DATA SYNC", "COMPLETE for user " + user.toLogName() + " " + elapsedStr);
                            noData = false;
                            // DATA_LOAD_FINISHED is sent only if this sync produced the first
                            // load, meaning the local load had found nothing.
                            boolean wasNotLoaded = !loaded;
                            loaded = true;
                            loading = false;
                            if(wasNotLoaded) {
                                callAllDataListenersWithKey(DATA_LOAD_FINISHED);
                            }
                            // A full refresh was requested during this run, so another full sync
                            // starts for this same user, who is still current, and receives
                            // countCallback. DATA_FETCH_FINISHED is sent here only if that sync
                            // refuses to start.
                            if(pendingFullSync) {
                                if(!UserData.currentUserData().loadAndSyncWithServer(true, countCallback)) {
                                    callAllDataListenersWithKey(DATA_FETCH_FINISHED);
                                }
                            }
                            else {
                                // The sync time is recorded only when the run was not cancelled
                                // and server sync is enabled.
                                if(!cancelled && !SCParse.inst().dontSyncDataWithServer()) {
                                    user.synchronizeTimeSetToNow();
                                    synchronizedSuccessfully = true;
                                }
                                user.synchronizeWithServerOnStartup();

                                callAllDataListenersWithKey(DATA_FETCH_FINISHED);

                                if (countCallback != null) {
                                    countCallback.done(1, null);
                                }
                            }
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Returns count 1 at once when already loaded. Otherwise it reads every manager from the local
     * store in list order, then marks the data loaded and not empty whatever errors occurred, and
     * passes on loadIndexed's result.
     */
    private void load(final CountCallback countCallback) {

        if(isLoaded()) {
            countCallback.done(1, null);
            return;
        }

        SCParseLog.i("SCParse/DATA LOAD", "load: " + user.toLogName());
        final double loadStartTime = Utility.currentTimeInSeconds();

        loadIndexed(0, objectArrayMgrs, new CountCallback() {
            @Override
            public void done(int cnt, ParseException e) {

                double loadElapsed = Utility.currentTimeInSeconds() - loadStartTime;
                String elapsedStr = String.format("%1$,.2f seconds elapsed", loadElapsed);

                SCParseLog.i("SCParse/DATA LOAD", elapsedStr);

                loaded = true;
                noData = false;
                countCallback.done(cnt, e);
            }
        });
    }

    /**
     * Each manager's load error is ignored: the returned objects are installed and refreshed, and
     * then the next index runs. The list passed in must not be null because its size is logged.
     * The end of the list reports count 1 with no error.
     */
    private void loadIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> mgrs, final CountCallback countCallback) {

        if((idx < 0) || (idx >= mgrs.size())) {
            countCallback.done(1, null);
            return;
        }
        final SCParseObjectArrayMgr mgr = mgrs.get(idx);
        mgr.load(new FindCallback<SCParseObject>() {
            @Override
            public void done(List<SCParseObject> objects, ParseException e) {

                mgr.installLoadedObjects(objects);
                mgr.refreshLoadedObjects();

                SCParseLog.i("SCParse/DATA LOAD", objects.size() + " " + mgr.getParseClassName());

                loadIndexed(idx + 1, mgrs, countCallback);
            }
        });
    }

    /**
     * Returns count 1 at once when already loaded or known to have no local data, and count 0
     * while another load is running. Otherwise it checks for local objects and then loads them or
     * records that there are none.
     */
    public void loadLocalDataIfItExists(final CountCallback countCallback) {

        if(isLoaded() || hasNoData()) {
            if(countCallback != null) {
                countCallback.done(1, null);
            }
            return;
        }
        if(isLoading()) {
            if(countCallback != null) {
                countCallback.done(0, null);
            }
            return;
        }

        callAllDataListenersWithKey(DATA_LOAD_STARTED);

        // Set before the asynchronous count so that overlapping calls take the early return above.
        loading = true;
        hasAnyData(new CountCallback() {
            @Override
            public void done(int ct, ParseException eCount) {

                // If the current user changed during the count, the work passes to the new current
                // user's loadLocalData with the same callback.
                if(user != SCParseUser.currentUser()) {
                    loading = false;
                    SCParseUser.currentUser().loadLocalData(countCallback);
                    return;
                }
                if(ct > 0) {
                    // regular load if it exists
                    load(new CountCallback() {
                        @Override
                        public void done(int ct, ParseException eLoad) {

                            noData = false;
                            loading = false;
                            user.synchronizeTimeReset();

                            // The same hand-off applies if the current user changed during the
                            // full local load.
                            if(user != SCParseUser.currentUser()) {
                                SCParseUser.currentUser().loadLocalData(countCallback);
                                return;
                            }

                            // Restores each class's last-updated time from preferences; a stored
                            // 0, meaning none or reset by a full refresh, leaves the in-memory
                            // value unchanged.
                            if(SCParse.inst().getActivity() != null) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SCParse.inst().getActivity());

                                for (SCParseObjectArrayMgr mgr : objectArrayMgrs) {
                                    long millis = prefs.getLong(getDataLastUpdatedAtPrefsKey(mgr.getParseClassName()), 0L);
                                    if (millis > 0) {
                                        mgr.lastUpdatedAt = new Date(millis);
                                    }
                                }
                            }

                            callAllDataListenersWithKey(DATA_LOAD_FINISHED);

                            if (countCallback != null) {
                                countCallback.done(1, null);
                            }
                        }
                    });
                }
                else {
                    // noData stays true, so later calls return at once, until a completed sync or
                    // a full load clears it.
                    SCParseLog.i("SCParse/DATA LOAD", "no local data for " + user.toLogName());
                    noData = true;
                    loading = false;
                    user.synchronizeTimeReset();
                    callAllDataListenersWithKey(DATA_LOAD_FINISHED);
                    if (countCallback != null) {
                        countCallback.done(0, null);
                    }
                }
            }
        });
    }

    /**
     * The manager is chosen from the first element's class name, and its pinAndSaveAll stores the
     * whole list.
     */
    public void persistObjects(ArrayList<? extends SCParseObject> parseObjects, SaveCallback saveCallback) {

        if((parseObjects == null) || (parseObjects.size() == 0)) {
            if(saveCallback != null) {
                saveCallback.done(null);
            }
            return;
        }
        String className = parseObjects.get(0).getClassName();
        SCParseObjectArrayMgr objectMgr = getObjectMgr(className);
        objectMgr.pinAndSaveAll(parseObjects, saveCallback);
    }

    /**
     * Does nothing for an unknown key or a listener that is not registered.
     */
    public void removeFetchedDataListenerForKey(UserDataListener listener, String fetchKey) {

        ArrayList<UserDataListener> listeners;
        listeners = dataListeners.get(fetchKey);
        if(listeners == null) {
            return;
        }
        if(listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void removeFetchedDataListenerForKeys(UserDataListener listener, ArrayList<String> fetchKeys) {

        if(fetchKeys == null) {
            return;
        }
        for(String key : fetchKeys) {
            removeFetchedDataListenerForKey(listener, key);
        }
    }

    public void removeObject(final SCParseObject parseObject, final DeleteCallback deleteCallback) {

        if(parseObject == null) {
            if(deleteCallback != null) {
                deleteCallback.done(null);
            }
            return;
        }

        SCParseObjectArrayMgr objectMgr = getObjectMgr(parseObject.getClass());
        if(objectMgr == null) {
            if(deleteCallback != null) {
                deleteCallback.done(null);
            }
            return;
        }
        objectMgr.removeLoadedObject(parseObject, deleteCallback);
    }

    public void removeObjects(ArrayList<? extends SCParseObject> parseObjects, DeleteCallback deleteCallback) {

        if((parseObjects == null) || (parseObjects.size() == 0)) {
            if(deleteCallback != null) {
                deleteCallback.done(null);
            }
            return;
        }
        // Unlike addObjects, the manager is looked up from the first element's Java class rather
        // than its class name.
        SCParseObjectArrayMgr objectMgr = getObjectMgr(parseObjects.get(0).getClass());
        if(objectMgr == null) {
            if(deleteCallback != null) {
                deleteCallback.done(null);
            }
            return;
        }
        objectMgr.removeLoadedObjects(parseObjects, deleteCallback);
    }

    /**
     * Answers through the count: 1 means pull from the server and 0 means don't. A null callback
     * means nothing is done. A full refresh answers 1 without a network call, and anonymous users,
     * or opaque users after a successful sync, answer 0. Otherwise the server's
     * hasChangesSinceUpdatedAt function decides.
     */
    private void shouldPullNewDataFromServer(boolean fullRefreshRequested, final CountCallback countCallback) {

        if(countCallback == null) {
            return;
        }
        if(fullRefreshRequested) {
            countCallback.done(1, null);
            return;
        }
        if(user.isAnonymous() || (user.isOpaque() && synchronizedSuccessfully)) {
            countCallback.done(0, null);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        for(SCParseObjectArrayMgr mgr : objectArrayMgrs) {
            if(mgr.lastUpdatedAt != null) {
                // Sent as Date.toString text, not as epoch milliseconds; a class with no known
                // time is sent as an empty string.
                String updatedAtStr = mgr.lastUpdatedAt.toString();
                params.put(mgr.getParseClassName(), updatedAtStr);
                Log.d("SCParse/DATA SYNC", mgr.getParseClassName() + ": " + updatedAtStr);
            }
            else {
                params.put(mgr.getParseClassName(), "");
            }
        }
        ParseCloud.callFunctionInBackground("hasChangesSinceUpdatedAt", params, new FunctionCallback<Boolean>() {
            @Override
            public void done(Boolean object, ParseException e) {
                // Count 1 only when the call succeeded and returned true; any error is passed on
                // with count 0 for syncWithServer to judge.
                int ct = 0;
                if((e == null) && (object != null) && object) {
                    ct = 1;
                }
                countCallback.done(ct, e);
            }
        });
    }

    /**
     * Walks managers from last to first, since it is started at size - 1 and recurses with idx -
     * 1, ending once idx reaches -1. With 3 managers it visits 2, 1 and 0, then completes. It
     * stops early on cancel, when the user changed or must reauthenticate, or when server sync is
     * off and the data is loaded. Deletion errors are ignored.
     */
    private void syncDeletionsIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> mgrs, final DeleteCallback deleteCallback) {

        if(isLoadingCancelling() || userNeedsRefresh()) {
            deleteCallback.done(null);
            return;
        }
        if(SCParse.inst().dontSyncDataWithServer() && isLoaded()) {
            deleteCallback.done(null);
            return;
        }
        if((idx < 0) || (idx >= mgrs.size())) {
            deleteCallback.done(null);
            return;
        }
        SCParseObjectArrayMgr mgr = mgrs.get(idx);

        mgr.syncDeletionsToServer(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                syncDeletionsIndexed(idx - 1, mgrs, deleteCallback);
            }
        });
    }

    /**
     * Walks managers forward, one at a time. The server-sync-disabled and user-refresh checks stop
     * the walk only once the data is loaded, so a user not yet loaded still gets this first pass.
     * Each step reloads the manager's local objects, syncs them, stores a changed update time,
     * installs the merged list when needed, and then recurses.
     */
    private void syncWithServerIndexed(final int idx, final ArrayList<SCParseObjectArrayMgr> mgrs, final boolean fullRefresh, final boolean shouldPullDataFromServer, final SaveCallback saveCallback) {

        if(isLoadingCancelling()) {
            saveCallback.done(null);
            return;
        }
        if((SCParse.inst().dontSyncDataWithServer() || userNeedsRefresh()) && isLoaded()) {
            if(userNeedsRefresh()) {
                SCParseLog.i("SCParse/DATA SYNC", "cancelling for " + (((idx >= 0) && (idx < mgrs.size())) ? mgrs.get(idx).getParseClassName() : "mgr out of range") + " because userNeedsRefresh(): " + user.toLogName());
            }
            saveCallback.done(null);
            return;
        }
        if((idx < 0) || (idx >= mgrs.size())) {
            saveCallback.done(null);
            return;
        }
        final SCParseObjectArrayMgr mgr = mgrs.get(idx);

        mgr.load(new FindCallback<SCParseObject>() {
            @Override
            public void done(final List<SCParseObject> loadedObjects, ParseException e) {

                final Date prevUpdatedAt;

                if(mgr.lastUpdatedAt == null) {
                    prevUpdatedAt = null;
                }
                else {
                    // Copied so that the comparison below uses the time held before this manager's
                    // sync.
                    prevUpdatedAt = (Date)mgr.lastUpdatedAt.clone();
                }

                mgr.syncObjectsToAndFromServer(loadedObjects, fullRefresh, shouldPullDataFromServer, new SCDataSyncCallback<SCParseObject>() {
                    @Override
                    public void done(List<SCParseObject> objects, int numNew, int numUpdated, Date updatedAt, Exception ee) {

                        // The new update time is written only when an activity exists and the
                        // server returned a time that differs from the previous one.
                        if(SCParse.inst().getActivity() != null) {
                            if(updatedAt != null) {
                                if ((prevUpdatedAt == null) || !updatedAt.equals(prevUpdatedAt)) {
                                    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(SCParse.inst().getActivity()).edit();
                                    prefsEditor.putLong(getDataLastUpdatedAtPrefsKey(mgr.getParseClassName()), updatedAt.getTime());
                                    // The in-memory time is cleared while the new one goes to
                                    // preferences, which loadLocalDataIfItExists reads back on the
                                    // next local load.
                                    mgr.lastUpdatedAt = null;
                                    prefsEditor.commit();
                                }
                            }
                        }

                        int loadedObjectCt = 0;
                        int mergedObjectCt = 0;
                        if(loadedObjects != null) {
                            loadedObjectCt = loadedObjects.size();
                        }
                        if(objects != null) {
                            mergedObjectCt = objects.size();
                        }
                        // The merged list is installed if anything was new or updated, if the
                        // counts differ, or on a first load. For example, 10 loaded and 9 merged
                        // with no new or updated objects still installs, because the counts
                        // differ.
                        if (((numNew > 0) || (numUpdated > 0)) || (loadedObjectCt != mergedObjectCt) || !isLoaded()) {
                            SCParseLog.i("SCParse/DATA SYNC", "updated " + numUpdated + ", added " + numNew + " total: " + mgr.getLoadedObjects().size() + " " + mgr.getParseClassName());

                            mgr.installLoadedObjects(objects);
                        }
                        mgr.refreshLoadedObjects();

                        syncWithServerIndexed(idx + 1, mgrs, fullRefresh, shouldPullDataFromServer, saveCallback);
                    }
                });
            }
        });
    }

    /**
     * Chooses whether to pull new data in this order: a full refresh always pulls, an error
     * SCParse judges as stopping sync never pulls, and otherwise a positive count pulls while
     * anything else does not.
     */
    private void syncWithServer(final boolean fullRefresh, final SaveCallback saveCallback) {

        shouldPullNewDataFromServer(fullRefresh, new CountCallback() {
            @Override
            public void done(int ct, ParseException e) {

                boolean shouldPullDataFromServer;

                if(fullRefresh) {
                    shouldPullDataFromServer = true;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: fullRefresh so pulling from server");
                }
                else if((e != null) && SCParse.inst().errorShouldStopSyncWithServer(e)) {
                    shouldPullDataFromServer = false;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: network error so NOT pulling from server");
                }
                else if((e != null) && (ct > 0)) {
                    shouldPullDataFromServer = true;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: error with cloud function so pulling from server");
                }
                else if(ct > 0) {
                    shouldPullDataFromServer = true;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: new data on server so pulling from server");
                }
                else {
                    shouldPullDataFromServer = false;
                    Log.v("SCParse/DATA SYNC", "shouldPullNewDataFromServer: NO new data on server so NOT pulling from server");
                }
                syncWithServerIndexed(0, objectArrayMgrs, fullRefresh, shouldPullDataFromServer, new SaveCallback() {
                    @Override
                    public void done(final ParseException eSave) {
                        // Deletions are synced only after every save step has finished, starting
                        // from the last manager. The caller receives the save error and the
                        // deletion error is dropped.
                        syncDeletionsIndexed(objectArrayMgrs.size() - 1, objectArrayMgrs, new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                saveCallback.done(eSave);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * True when this data no longer belongs to the current user or the user must sign in again;
     * the sync chains stop early when this is true.
     */
    private boolean userNeedsRefresh() {

        return ((user != SCParseUser.currentUser()) || user.mustReauthenticate());
    }

    /**
     * Unloads every manager and returns true, or does nothing and returns false while a load or
     * sync is running.
     */
    public boolean unload() {

        if(!isLoading()) {
            for (SCParseObjectArrayMgr mgr : objectArrayMgrs) {
                mgr.unload();
            }
            return true;
        }
        return false;
    }

}
