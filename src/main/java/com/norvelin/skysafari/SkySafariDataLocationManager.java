/*
 * Builds one data location for each distinct location ID named in the module config arrays, and
 * maps each module name to its location ID, so that asset paths can be resolved to the location
 * that serves them. initialize must run before the other methods because it creates both maps. It
 * ends with a prepare pass that initializes every location and counts the unready ones and their
 * total byte size. Those counts back locationsReady and the unready getters. The same pass can
 * also queue each unready location's file on a download task, and the stale-file sweep keeps only
 * files that some location targets.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

class SkySafariDataLocationManager {
    private static boolean BY_PASS_ASSET_CHECK;
    private static final String TAG = "SkySafariDataLocationManager";

    /**
     * Sentinel for the counts before any prepare pass; locationsReady stays false while the count
     * is -1.
     */
    public static final int SSDL_UNINITIALIZED = -1;
    /**
     * Keyed by location ID and holding one location per ID, while dataModuleNames maps each module
     * name to a location ID that several modules may share.
     */
    private HashMap<String, SkySafariDataLocation> dataLocations;
    private HashMap<String, String> dataModuleNames;

    private int needsDownloadCnt = SSDL_UNINITIALIZED;
    private int needsDownloadSize = SSDL_UNINITIALIZED;

    // These are used by obb locations...
    private File obbDir;
    private final Context context;

    public SkySafariDataLocationManager(Context context, File obbDir) {
        this.context = context;
        this.obbDir = obbDir;
    }

    // Deletes every file in the obb directory that is not the target file of a known location.
    public void deleteStaleFilesFromObbDir() {
        // listFiles returns null when the directory is missing or unreadable, in which case
        // nothing is deleted.
        File[] files = this.obbDir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            String pathToDelete = files[i].getAbsolutePath();
            Collection<SkySafariDataLocation> locations = dataLocations.values();
            boolean deleteFile = true;
            for (SkySafariDataLocation location : locations) {
                File file = location.getTargetFile();
                // Absolute paths are compared, so a file survives only when some location's target
                // resolves to the same path; a location with a null target protects nothing.
                if (file != null && pathToDelete.equals(file.getAbsolutePath())) {
                    deleteFile = false;
                    break;
                }
            }
            if (deleteFile) {
                files[i].delete();
            }
        }
    }

    void initialize() {
        dataLocations = new HashMap<>();
        dataModuleNames = new HashMap<>();
        boolean createdObbDir = false;
        for (int i = 0; i < SkySafariDataModuleConfig.MODULE_NAMES.length; i++)  {
            String moduleName = SkySafariDataModuleConfig.MODULE_NAMES[i];
            String locationID = SkySafariDataModuleConfig.LOCATION_ID_FOR_MODULE[i];
            // The mapping is recorded before the duplicate check, so every module gets an ID; with
            // the shown config all nine modules map to "main", but only the first creates the obb
            // location.
            dataModuleNames.put(moduleName, locationID);
            if (dataLocations.get(locationID) != null) {
                continue;   // Already initialized
            }
            String type = SkySafariDataModuleConfig.LOCATION_TYPE_FOR_MODULE[i];
            // Types other than "obb" and "assets" create no location, so modules mapped to such an
            // ID resolve to null in locationFromAssetPath.
            if (type.equals("obb")) {
                if (!createdObbDir) {
                    // mkdirs returns false when the directory already exists, so the flag stays
                    // false and a later obb location calls it again.
                    createdObbDir = this.obbDir.mkdirs();
                }
                dataLocations.put(locationID, new SkySafariDataLocationObb(locationID, obbDir));
            } else if (type.equals("assets")) {
                dataLocations.put(locationID, new SkySafariDataLocationAssets(context));
            }

        }
        // Runs last so the counts reflect the locations just built.
        locationsPrepare();
    }

    // MORE: Should we cache these?
    public SkySafariDataLocation locationFromAssetPath(String assetPath) {
        String dataModule = moduleNameFromAssetPath(assetPath);
        if (dataModule == null) {
            return null;
        }
        // Resolution is module name, then location ID, then location, and returns null if any step
        // finds nothing.
        String locationID = dataModuleNames.get(dataModule);
        if (locationID == null) {
            return null;
        }
        return dataLocations.get(locationID);
    }

    public boolean locationsReady() {
        // True only after a prepare pass found every location ready.
        return needsDownloadCnt == 0;
    }

    public boolean locationReadyForAssetPath(String assetPath) {
        SkySafariDataLocation location = locationFromAssetPath(assetPath);
        return location != null && location.isReady();
    }

    public void locationsPrepare() {
        locationsPrepareAndAddToTaskIfNecessary(null);
    }

    public int locationsPrepareAndAddToTaskIfNecessary(DataDownloaderAsyncTask taskToAddTo) {
        // Counts are reset on each call so repeated passes don't accumulate.
        needsDownloadSize = 0;
        needsDownloadCnt = 0;
        Collection<SkySafariDataLocation> locations = dataLocations.values();
        for (SkySafariDataLocation location : locations) {
            // initialize comes before isReady because a location may only become ready while
            // initializing, as the obb location does when it opens its zip.
            location.initialize();
            if (!location.isReady()) {
                // With a null task the pass only counts; otherwise each unready location's URL,
                // target file and size are queued.
                if (taskToAddTo != null) {
                    taskToAddTo.addFile(location.getDownloadURL(), location.getTargetFile(), location.getFileSize());
                }
                needsDownloadCnt++;
                needsDownloadSize += location.getFileSize();
            }
        }
        return needsDownloadCnt;
    }

    public int locationsUnreadyCnt() {
        return needsDownloadCnt;
    }

    public long locationsUnreadySize() {
        return needsDownloadSize;
    }

    private String moduleNameFromAssetPath(String assetPath) {
        if (assetPath == null) {
            return null;
        }
        // Removes the data prefix, then prefers the second path segment as the module name and
        // falls back to the first.
        if (assetPath.startsWith(SkySafariData.SKYSAFARIDATA_PREFIX)) {
            assetPath = assetPath.substring(SkySafariData.SKYSAFARIDATA_PREFIX.length());
        }
        String[] parts = assetPath.split("/");
        // Example: "/" splits to an empty array, because trailing empty strings are dropped, so
        // the result is null.
        if (parts.length == 0) {
            return null;
        }
        String dataModule = null;
        String part = parts[0];
        // Example: "X/SkyData/f" gives parts[1] "SkyData", which is a known module and is
        // returned; "Icons/a.png" gives "a.png", which is unknown, so the code falls back to
        // "Icons".
        if (parts.length > 1) {
            part = parts[1];
            if (dataModuleNames.containsKey(part)) {
                dataModule = part;
                Log.v(TAG, "dataModuleFromAsset " + part);
            }
        }
        if (dataModule != null) {
            return dataModule;
        }
        part = parts[0];
        if (dataModuleNames.containsKey(part)) {
            dataModule = part;
        }
        return dataModule;
    }

}
