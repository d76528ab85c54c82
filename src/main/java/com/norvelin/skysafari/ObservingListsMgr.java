/*
 * Imports legacy .skylist files from the observing-lists directory into the user's stored
 * observing lists, one file at a time. It also provides helpers that find the highlighted list,
 * test whether a list name is taken and turn an ObjectList into a saved observing list. An import
 * runs from scanForObservingLists to insertAddedObservingLists(), then to the recursive overload.
 * That overload converts one file and saves it, and from the save callback it deletes the file and
 * moves on to the next one. scanningForObservingLists is set during each pending save and blocks
 * new scans.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ObservingListsMgr {

    public static final String OBSERVING_LISTS_DIR = "Observing Lists";
    public static final String OBSERVING_LIST_EXT = ".skylist";

    /**
     * Set to true just before each import save and reset in its callback.
     */
    public static boolean scanningForObservingLists;

    /**
     * Reads the name stored under "HighlightedListName" and returns the first list with that name,
     * or null when none matches.
     */
    static public ObservingList getHighLightedList() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        String listName = prefs.getString("HighlightedListName", "");

        ObservingList lookedForList = null;

        ArrayList<ObservingList> lists = UserData.currentUserData().getObservingLists();
        for (ObservingList list : lists) {
            if (list.getListName().equals(listName)) {
                lookedForList = list;
                break;
            }
        }

        return lookedForList;
    }

    /**
     * Does nothing unless the directory can be listed and user data is loaded; the files then wait
     * for a later scan.
     */
    static private void insertAddedObservingLists()
    {
        final File observingListDir = Utility.observingListsDir();

        final String[] filenamesToProcess = observingListDir.list();
        if (filenamesToProcess != null && UserData.currentUserData().isLoaded()) {
            insertAddedObservingLists(filenamesToProcess, 0, observingListDir);
        }
    }


    /**
     * Skips files without the extension. Example: for [a.txt, b.skylist, c.skylist] starting at 0,
     * b.skylist at index 1 is imported and nextIndex is 2. The chain ends when no further matching
     * file remains.
     */
    static private void insertAddedObservingLists(final String[] filenamesToProcess, int startingIndex, final File observingListDir) {

        if (startingIndex >= filenamesToProcess.length)
            return;

        String filename = null;
        int index;
        for (index = startingIndex; index < filenamesToProcess.length; index++) {
            if (filenamesToProcess[index].endsWith(OBSERVING_LIST_EXT)) {
                filename = filenamesToProcess[index];
                break;
            }
        }

        if (filename == null) {
            return;
        }

        String title = Utility.removeExtention(filename);
        final String path = observingListDir + File.separator + filename;
        final int nextIndex = index + 1;

        OldStyleObservingList oldObsList = readOldStyleObservingList(path, title);

        final ObservingList newObsList = ObservingList.create();
        newObsList.setTitle(title);

        // A repeated object is added to the list only once, but every entry with an observation
        // date still produces an observation.
        final ArrayList<SkyObjectObservation> newObservations = new ArrayList<SkyObjectObservation>(oldObsList.list.size());

        for (int count = 0, objCount = oldObsList.list.size(); count < objCount; count++) {
            SkyObjectID objID = oldObsList.list.get(count);
            final SkyObjectHashMap skyObj = SkyObjectHashMap.createWithSkyObjectID(objID);
            final boolean inList = newObsList.contains(skyObj);

            if (!inList) {
                skyObj.addValidationInfo();
                newObsList.addSkyObject(skyObj, false);
            }

            // A zero jdObserved means the legacy entry was never observed.
            if (objID.jdObserved != 0.0) {
                // The new list is passed only for the object's first occurrence; later duplicates
                // pass null.
                final SkyObjectObservation obs = SkyObjectObservation.createObservation(skyObj, null, inList ? null : newObsList, objID.jdObserved);
                // Legacy location, equipment, transparency and seeing values are kept as text in
                // the observation comments.
                String comments = String.format("%s\nLocation:%s\nEquipment:%s\nTransparency:%d\nSeeing:%d",
                        objID.comment, objID.location, objID.equipment, objID.transparency, objID.seeing);
                obs.setComments(comments);

                // Maps the legacy 1–10 seeing scale onto 5–1 in pairs, reversed: 1–2 become 5, and
                // 7 becomes 2. Anything else becomes 0.
                switch (objID.seeing) {
                    case 1:
                    case 2:
                        obs.setSeeing(5);
                        break;
                    case 3:
                    case 4:
                        obs.setSeeing(4);
                        break;
                    case 5: case 6:
                        obs.setSeeing(3);
                        break;
                    case 7: case 8:
                        obs.setSeeing(2);
                        break;
                    case 9: case 10:
                        obs.setSeeing(1);
                        break;
                    default:
                        obs.setSeeing(0);
                        break;
                }
                newObservations.add(obs);
            }
        }

        scanningForObservingLists = true;
        // Observations are saved only after the list itself has saved. Listeners for both keys are
        // then told so open screens refresh.
        UserData.currentUserData().addObject(newObsList, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                scanningForObservingLists = false;
                if (e == null) {
                    if (newObservations.size() > 0) {
                        UserData.currentUserData().addObjects(newObservations, null);
                    }

                    UserData.currentUserData().callDataListenersForKey(SkyObjectObservation.getDataUpdateKey());
                    UserData.currentUserData().callDataListenersForKey(ObservingList.getDataUpdateKey());

                    // The file is deleted so it is not imported again, and the next file is
                    // processed only if deletion succeeded. A failed delete shows an alert and
                    // stops the chain. A failed save prints the error, stops the chain and leaves
                    // the file in place.
                    if (new File(path).delete()) {
                        insertAddedObservingLists(filenamesToProcess, nextIndex, observingListDir);
                    }
                    else {
                        String title = SkySafariActivity.currentInstance.getString(R.string.skysafari_importlisttitle);
                        String message = String.format(SkySafariActivity.currentInstance.getString(R.string.skysafari_cantDeleteFileAfterImportMsg),
                                Utility.lastPathComponent(path));
                        Utility.showAlert(SkySafariActivity.currentInstance, title, message, null);
                    }
                }
                else {
                    System.out.println(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Compares getName against each list and returns true on the first match.
     */
    static public boolean listNameInUse(String listName)
    {
        ArrayList<ObservingList> obsLsts = UserData.currentUserData().getObservingLists();
        Iterator<ObservingList> itr = obsLsts.iterator();

        while (itr.hasNext())
        {
            if (itr.next().getName().equals(listName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the first count IDs in the ObjectList's sort order into a new list, persists it, then
     * adds it to user data. The spinner is hidden on every completion path, but an alert appears
     * only on full success.
     */
    static void makeIntoObservingList(ObjectList objList) {
        SkySafariActivity.currentInstance.showActivity(true);
        final ObservingList observingList = ObservingList.create();
        observingList.setSortType(objList.sortType);
        observingList.setTitle(objList.title);

        int count = objList.count;
        SkyObjectID[] skyObjects = objList.skyObjectIDs;
        for (int i = 0; i < count; i++)
            observingList.addSkyObjectID(skyObjects[i], false);

        observingList.persistForUserData(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    UserData.currentUserData().addObject(observingList, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            SkySafariActivity.currentInstance.showActivity(false);
                            if (e == null) {
                                String title = SkySafariActivity.currentActivity.getString(R.string.objectlist_observinglistcreated_title);
                                String msg = SkySafariActivity.currentActivity.getString(R.string.objectlist_observinglistcreated);
                                msg = String.format(msg, observingList.getTitle());
                                Utility.showAlert(SkySafariActivity.currentActivity, title, msg, null);
                            }
                        }
                    });
                }
                else
                    SkySafariActivity.currentInstance.showActivity(false);
            }
        });
    }

    /**
     * A missing file yields an empty OldStyleObservingList, which the importer turns into an empty
     * list with the file's title.
     */
    static OldStyleObservingList readOldStyleObservingList(String idsFilePath, String listName) {
        File listIDsFile = new File(idsFilePath);
        OldStyleObservingList obsList;

        if (listIDsFile.exists())
            obsList = OldStyleObservingList.readObservingListFromCSettingsFile(listIDsFile);
        else
            obsList = new OldStyleObservingList();

        obsList.title = listName;
        obsList.filename = Utility.lastPathComponent(idsFilePath);

        // Two leading entries with defaultIndex 0 are taken to mean no stored order. The default
        // order is then recomputed and written back to the same file.
        if (obsList.list.size() > 1 && obsList.list.get(0).defaultIndex == 0 && obsList.list.get(1).defaultIndex == 0) {
            obsList.updateDefaultOrder();
            OldStyleObservingList.saveObservingListToCSettingsFile(obsList, listIDsFile);
        }

        return obsList;
    }

    static void scanForObservingLists()
    {
        // Only these editions have observing lists. The flag prevents re-entry: it is set while a
        // file's save is pending, and later files are imported from save callbacks while it is set.
        if ((!CommonActivity.SKY_SAFARI_PLUS && !CommonActivity.SKY_SAFARI_PRO && !CommonActivity.STAR_SEEK && !CommonActivity.STELLA_ACCESS) || scanningForObservingLists) {
            return;
        }

        insertAddedObservingLists();
    }
}
