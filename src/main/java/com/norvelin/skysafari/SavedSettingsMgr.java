package com.norvelin.skysafari;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.SavedSettings;
import com.norvelin.skysafari.scparse.UserData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Scans the Saved Settings folder on the device for .skyset files (other than the current and guide
// settings files), ADDS each one to UserData's list of Saved Settings, and removes the file from the
// folder once it has been added, so that it is not imported twice.

public class SavedSettingsMgr {

    public static final String SETTINGS_EXT = ".skyset";
    public static final String SAVED_SETTINGS_DIR = "Saved Settings";

    private static boolean scanningForSavedSetings;

    private static String filenamesToProcess[];

    /**
     * Builds an entry with generated title and description from the live settings. On an I/O error
     * it is returned without skyset data.
     */
    static SavedSettings createSavedSettings(Settings settings)
    {
        SavedSettings savedSettings = SavedSettings.create();
        savedSettings.setTitle(settings.generateDefaultName());
        savedSettings.setFileDescription(settings.generateDefaultDescription());
        try {
            File tmpFile = File.createTempFile("temp", SavedSettingsMgr.SETTINGS_EXT, SkySafariActivity.currentInstance.getCacheDir());
            settings.saveToFile(tmpFile);
            String data = Utility.readFileAsString(tmpFile.getAbsolutePath());
            tmpFile.delete();
            savedSettings.setSkysetData(data);
        } catch (IOException e) {
        }
        return savedSettings;
    }

    static void scanForSavedSettings() {
        // Skipped when either app flag is set, or while a scan is already running.
        if (!CommonActivity.SKY_WEEK &&  !CommonActivity.PLUTO_SAFARI && !scanningForSavedSetings) {
            // Set while a file's save is pending, and cleared when its save callback runs. Later
            // files are imported from save callbacks while the flag is set.
            insertAddedSavedSettings();
        }
    }

    /**
     * Exact, case-sensitive title match. Returns false when there are no saved settings.
     */
    public static boolean settingsNameStrInUse(String settingsName) {
        ArrayList<SavedSettings> savedSettings = UserData.currentUserData().getSavedSettings();
        for (int i = 0; i < savedSettings.size(); i++)
            if (savedSettings.get(i).getTitle().equals(settingsName))
                return true;
        return false;
    }

    private static void insertAddedSavedSettings()
    {
        File dir = Utility.savedSettingsDir();
        // dir.list() returns null when the folder is missing or unreadable. Importing also waits
        // until user data is loaded.
        filenamesToProcess = dir.list();
        if (filenamesToProcess != null)
            if (UserData.currentUserData().isLoaded())
                insertAddedSavedSettings(0, dir);
    }

    private static void insertAddedSavedSettings(int startingIndex, final File savedSettingsDir)
    {
        // Locate the next .skyset file to insert into user data
        if (startingIndex >= filenamesToProcess.length)
            return;

        String nextFilename = null;
        for (int i = startingIndex; i < filenamesToProcess.length; i++) {
            String filename = filenamesToProcess[i];
            // The current and guide settings files live in the same folder but are never imported.
            if (filename.endsWith(SETTINGS_EXT) &&
                    !filename.equals("[CurrentSettings].skyset") &&
                    !filename.equals("[GuideSettings].skyset"))
            {
                nextFilename = filename;
                // For example, with files a.skyset, [CurrentSettings].skyset, b.txt, c.skyset: a
                // is found at 0, then the scan resumes at 1 and finds c at 3.
                startingIndex = i;
                break;
            }
        }
        if (nextFilename == null)
            return;

        final SavedSettings settings = SavedSettings.create();
        settings.initWithFileAtPath(savedSettingsDir.getAbsolutePath() + File.separator + nextFilename);

        // As this one is added, start up with the next one to handle in recursive calls
        final int nextIndex = startingIndex + 1;
        final String currentFilePath = savedSettingsDir.getAbsolutePath() + File.separator + nextFilename;

        scanningForSavedSetings = true;
        UserData.currentUserData().addObject(settings, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                scanningForSavedSetings = false;
                if (e == null)
                {
                    File currentFile = new File(currentFilePath);
                    boolean deleted = currentFile.delete();
                    // Make sure everyone knows of the change
                    UserData.currentUserData().callDataListenersForKey(SavedSettings.getDataUpdateKey());
                    if (deleted)
                        insertAddedSavedSettings(nextIndex, savedSettingsDir);
                    else
                    {
                        // Fatal error: duplicate import will occur if not able to delete.
                        String title = SkySafariActivity.currentInstance.getString(R.string.import_importSettingsTitle);
                        // Stops the chain here. Files after this one wait for the next scan, so
                        // the undeleted file is not imported a second time.
                        String msg = String.format(SkySafariActivity.currentInstance.getString(R.string.skysafari_cantDeleteFileAfterImportMsg), Utility.lastPathComponent(currentFilePath));
                        Utility.showAlert(SkySafariActivity.currentInstance, title, msg, null);
                    }
                }
                else
                {
                    String title = SkySafariActivity.currentInstance.getString(R.string.import_importSettingsTitle);
                    Utility.showAlert(SkySafariActivity.currentInstance, title, e.getMessage(), null);
                }
            }
        });
    }

}
