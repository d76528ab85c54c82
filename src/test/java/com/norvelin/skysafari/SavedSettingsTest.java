/*
 * Exercises the saved settings screens end to end on the app's user data. Helpers open the list
 * screen, save the current settings as a new entry and read the entry titles. Each test loads the
 * data first, then drives the list and edit fragments through their buttons. The first test
 * follows one entry through rename, update from the chart, apply, view, send and revert, and the
 * second checks that order, move, delete and rename survive a process restart. The last two check
 * that files downloaded from the repository page or left in the settings folder become entries and
 * that those files are removed.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.scparse.SavedSettings;
import com.norvelin.skysafari.scparse.UserData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import webstub.WebServer;

/** Saved settings: the entries of the local cloud store, and the files imported into it. */
public class SavedSettingsTest extends AppTestCase {

    @Test
    public void savesEditsUpdatesAppliesViewsAndSendsSettings() throws Exception {
        startAndLoad();
        SavedSettingsEditFragment entry = saveCurrent(openSavedSettings());
        View screen = entry.getView();
        // A first save is titled Current settings and gets a generated description of the current
        // location and time.
        assertEquals(List.of("Current settings"), titles());
        assertEquals("Current settings", ((TextView) screen.findViewById(R.id.savedSettingsEdit_nameDisplay)).getText().toString());
        String description = ((TextView) screen.findViewById(R.id.savedSettingsEdit_descriptionDisplay)).getText().toString();
        assertTrue(description, description.startsWith("This file shows the sky from your current location at the current date and time."));

        // rename it and describe it
        entry.editBtn.performClick();
        ((EditText) screen.findViewById(R.id.savedSettingsEdit_name)).setText("Orion rising");
        ((EditText) screen.findViewById(R.id.savedSettingsEdit_description)).setText("Winter evenings");
        // The edit button toggles: the first click opens the fields and the second commits them,
        // after which the title, the stored description and the display all show the new values.
        entry.editBtn.performClick();
        assertEquals(List.of("Orion rising"), titles());
        assertEquals("Winter evenings", entry.savedSettings.getFileDescription());
        assertEquals("Orion rising", ((TextView) screen.findViewById(R.id.savedSettingsEdit_nameDisplay)).getText().toString());

        // update it from the chart, which then changes; applied, it brings the chart back
        SkyChart.setConstellationIntensity(0.6f);
        // The intensity is 0.6 before Update and 0.9 after it, so reading 0.6 after Apply shows
        // the entry holds the updated value, not the live chart's.
        screen.findViewById(R.id.savedSettingsEdit_update).performClick();
        // The update finishes in the background, and its toast is the sign that the entry has been
        // stored.
        waitFor(() -> "Updated".equals(ShadowToast.getTextOfLatestToast()));
        SkyChart.setConstellationIntensity(0.9f);
        screen.findViewById(R.id.savedSettingsEdit_apply).performClick();
        // Apply asks for confirmation; its positive button applies the entry and closes the
        // screens, so no fragment is left on top.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0.6f, SkyChart.getConstellationIntensity(), 0.001f);
        assertEquals(null, topScreen());

        // its row opens it again; view it in a second chart window, and send it as a settings file
        ListView rows = openSavedSettings().getView().findViewById(R.id.editableList_mainList);
        // Clicking the first row's view opens that entry's edit screen again.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        screen = topScreen().getView();
        // Cleared so that getNextStartedActivity returns first the activity View launches, then
        // the one the send button launches.
        shadowOf(activity).clearNextStartedActivities();
        screen.findViewById(R.id.savedSettingsEdit_view).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkySafariActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("ViewSettingsMode", false));
        String data = entry.savedSettings.getSkysetData();
        // View writes the entry's skyset text to a file and passes that file's path as the intent
        // data.
        assertEquals(data, Files.readString(new File(view.getData().getPath()).toPath()));

        screen.findViewById(R.id.savedSettingsEdit_email).performClick();
        // Send launches a chooser whose wrapped intent is the real send. Its attachment uri names
        // the file after the entry's title and streams the same text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Winter evenings", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri attachment = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Orion rising.skyset", attachment.getLastPathSegment());
        try (InputStream in = activity.getContentResolver().openInputStream(attachment)) {
            assertEquals(data, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Defaults brings back the settings of a new copy
        activity.settings.setAmbientSound("");
        activity.onBackPressed();
        idle();
        ((SavedSettingsFragment) topScreen()).revertBtn.performClick();
        idle();
        // Defaults restores the values of a new copy (ambient sound Pluto.mp3, constellation
        // intensity 0.3) and closes the screens.
        assertEquals("Pluto.mp3", activity.settings.getAmbientSound());
        assertEquals(0.3f, SkyChart.getConstellationIntensity(), 0.001f);
        assertEquals(null, topScreen());
    }

    @Test
    public void entriesTheirNamesAndOrderSurviveARestart() throws Exception {
        startAndLoad();
        SavedSettingsEditFragment entry = saveCurrent(openSavedSettings());
        entry.editBtn.performClick();
        ((EditText) entry.getView().findViewById(R.id.savedSettingsEdit_name)).setText("Orion rising");
        entry.editBtn.performClick();
        activity.onBackPressed();
        idle();
        // Each further save goes back to the list and saves again; the second Current settings is
        // numbered, so the list reads Current settings 1, Current settings, Orion rising.
        saveCurrent((SavedSettingsFragment) topScreen());
        activity.onBackPressed();
        idle();
        saveCurrent((SavedSettingsFragment) topScreen());
        activity.onBackPressed();
        idle();
        assertEquals(List.of("Current settings 1", "Current settings", "Orion rising"), titles());

        // in edit mode the first entry moves down and the second one is deleted
        SavedSettingsFragment screen = (SavedSettingsFragment) topScreen();
        ListView rows = screen.getView().findViewById(R.id.editableList_mainList);
        // In edit mode a row click selects the row. Down moves the selected entry to second place
        // and the selection follows it, so Trash removes Current settings 1.
        screen.editBtn.performClick();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        screen.getView().findViewById(R.id.editableList_downBtn).performClick();
        screen.getView().findViewById(R.id.editableList_trashBtn).performClick();
        // Deletion completes asynchronously, hence the wait until two titles remain.
        waitFor(() -> titles().size() == 2);
        assertEquals(List.of("Current settings", "Orion rising"), titles());

        // out of edit mode a row opens its entry; a rename made last is kept too
        screen.editBtn.performClick();
        // Out of edit mode, the same row click opens the entry instead of selecting it.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        entry = (SavedSettingsEditFragment) topScreen();
        entry.editBtn.performClick();
        ((EditText) entry.getView().findViewById(R.id.savedSettingsEdit_name)).setText("Moon");
        entry.editBtn.performClick();
        // The rename is committed just before Back, and the list still shows it.
        activity.onBackPressed();
        idle();
        assertEquals(List.of("Moon", "Orion rising"), titles());

        // A fresh process reloads from storage, so the same titles in the same order show that
        // both names and order were stored.
        restartProcess();
        assertEquals(List.of("Moon", "Orion rising"), titles());
    }

    @Test
    public void aFileTappedOnTheRepositoryPageIsImported() throws Exception {
        startAndLoad();
        openSavedSettings().importBtn.performClick();
        idle();
        WebView page = webView();
        assertEquals("https://www.skysafariastronomy.com/repositories/?dir=skyset&theme=onyx", shadowOf(page).getLastLoadedUrl());

        String url = "https://www.skysafariastronomy.com/repositories/skyset/Comet%20Hunting.skyset";
        File file = new File(activity.getCacheDir(), "served.skyset");
        Files.writeString(file.toPath(), "SkySafariSettingsVersion=3.0\nSavedSettingsDescription=Low in the west\n");
        // The stub server is keyed by the decoded url, with its space, while the page hands over
        // the encoded one.
        WebServer web = WebServer.standard().put(Uri.decode(url), file).start();
        try {
            // Returning true means the client takes over a skyset link instead of letting the page
            // load it; the download then runs in the background.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
            finishBackgroundTasks();
        } finally {
            web.stop();
        }
        assertEquals("Settings file downloaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The wait ends when no file of that name is left in the settings folder; the entry's
        // title is the decoded file name from the link.
        waitFor(() -> !new File(Utility.savedSettingsDir(), "Comet Hunting.skyset").exists());
        assertEquals(List.of("Comet Hunting"), titles());
        assertEquals("Low in the west", UserData.currentUserData().getSavedSettings().get(0).getFileDescription());
    }

    @Test
    public void settingsFilesInTheFolderAreImportedWhenTheDataLoads() throws Exception {
        // The files are written before the data loads, so the import at start must find them.
        File folder = Utility.savedSettingsDir();
        folder.mkdirs();
        String orion = "SkySafariSettingsVersion=3.5\nSavedSettingsName=Orion's belt\nSavedSettingsDescription=Winter evenings\n";
        Files.writeString(new File(folder, "Orion.skyset").toPath(), orion);
        Files.writeString(new File(folder, "Moon.skyset").toPath(), "SkySafariSettingsVersion=3.0\n");
        // The current-settings file and a file with another extension must be left in place.
        Files.writeString(new File(folder, "[CurrentSettings].skyset").toPath(), "SkySafariSettingsVersion=3.0\n");
        Files.writeString(new File(folder, "Notes.txt").toPath(), "SkySafariSettingsVersion=3.0\n");
        startAndLoad();
        // Importing removes each skyset it turned into an entry, and the wait ends once both are
        // gone.
        waitFor(() -> !new File(folder, "Orion.skyset").exists() && !new File(folder, "Moon.skyset").exists());

        // the name and description come from the file, else the title is the file's name
        List<SavedSettings> entries = UserData.currentUserData().getSavedSettings();
        assertEquals(2, entries.size());
        // Entry order is not fixed, so the entry that is not titled Moon is picked.
        SavedSettings imported = entries.get(entries.get(0).getTitle().equals("Moon") ? 1 : 0);
        assertEquals("Orion's belt", imported.getTitle());
        assertEquals("Winter evenings", imported.getFileDescription());
        // A file whose version line reads 3.5 gives revision 3.
        assertEquals(3, imported.getRevision());
        // The entry keeps the file's full text unchanged.
        assertEquals(orion, imported.getSkysetData());
        assertTrue(new File(folder, "[CurrentSettings].skyset").exists());
        assertTrue(new File(folder, "Notes.txt").exists());

        // a file is deleted once its entry is stored, so the next start imports nothing again
        restartProcess();
        // After a restart the two entries remain with no duplicates, since their files were
        // already deleted.
        assertEquals(2, UserData.currentUserData().getSavedSettings().size());
        assertTrue(titles().containsAll(List.of("Moon", "Orion's belt")));
    }
}
