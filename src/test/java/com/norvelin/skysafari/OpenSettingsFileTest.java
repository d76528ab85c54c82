/*
 * Checks how settings files handed over by other apps are imported and then viewed. Each case
 * launches ImportActivity with a VIEW intent, lets its background work finish, and reads the alert
 * it shows. The first test checks where file, content and web links are stored and under what
 * name, which inputs are refused, and that the alert's positive button starts the main activity on
 * the stored copy with the view-only extra. The second test opens that view-only window over a
 * running chart. It checks that the window shows the file's values, hides the toolbar and shows no
 * dialogs, and that after Back the chart's saved settings and state are unchanged.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norvelin.skysafari.scparse.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import webstub.WebServer;

/** A settings file opened from another app: stored, then viewed in a view-only chart window. */
public class OpenSettingsFileTest extends AppTestCase {

    /**
     * Minimal settings text. Its version line lets the import accept it, and the location name,
     * latitude and constellation intensity are the values read back from the alert and from the
     * viewer's chart.
     */
    private static final String PARIS = "SkySafariSettingsVersion=3.0\nLocationName=Paris\nLatitude=0.8528\nConstellationIntensity=0.9\n";

    /** Opens a file or link with the app, as another app does, and gives the alert it shows. */
    private AlertDialog open(Uri uri) throws Exception {
        ShadowDialog.reset();
        // setup() takes the activity through create, start and resume, so the intent's data is
        // handled at once; open(null) gives a VIEW intent with no data.
        Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        // The import copies or downloads on background tasks, so those tasks must finish before
        // its alert exists.
        finishBackgroundTasks();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Files.writeString creates or truncates the file, so writing a name again replaces the
     * earlier text; the file is returned so it can become a uri.
     */
    private static File write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void settingsFilesFromOtherAppsAreStoredAndOfferedForViewing() throws Exception {
        startApp();
        waitFor(() -> UserData.currentUserData().isLoaded());  // its import of the folder's files is done
        // Imports land in the settings folder; the external cache lies outside it, so a copy found
        // in the folder can only have come from the import.
        File folder = Utility.savedSettingsDir(), elsewhere = activity.getExternalCacheDir();

        AlertDialog alert = open(Uri.fromFile(write(elsewhere, "Paris.skyset", PARIS)));
        assertEquals("Settings imported: Paris", message(alert));
        // The stored copy keeps the source file's name and its exact text.
        assertEquals(PARIS, Files.readString(new File(folder, "Paris.skyset").toPath()));
        // Cleared so that the next started activity read below can only be the one the positive
        // button launches.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SkySafariActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(folder, "Paris.skyset")), view.getData());
        assertTrue(view.getBooleanExtra("ViewSettingsMode", false));

        // shared content gets a dated name; a link is downloaded first and keeps its name
        write(activity.getCacheDir(), "shared.skyset", PARIS);
        // The app's own file provider serves the file just written into the cache dir. The alert
        // names the import with a timestamp, and that name plus .skyset is the stored file.
        String shared = message(open(Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/shared.skyset")));
        // The pattern accepts any bracketed timestamp made of a four-digit year, two-digit month
        // and day, then hours, minutes and seconds.
        assertTrue(shared, shared.matches("Settings imported: Imported settings \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d]"));
        assertTrue(new File(folder, shared.substring("Settings imported: ".length()) + ".skyset").exists());
        // The stub server answers the link with the Paris file's bytes, so the stored Mars.skyset
        // must equal PARIS even though its name comes from the link's last path segment.
        WebServer web = WebServer.standard().put("https://data.example/shared/Mars.skyset", new File(elsewhere, "Paris.skyset")).start();
        try {
            assertEquals("Settings imported: Mars", message(open(Uri.parse("https://data.example/shared/Mars.skyset"))));
        } finally {
            // Stopped in finally so that a failed assertion leaves no server running.
            web.stop();
        }
        assertEquals(PARIS, Files.readString(new File(folder, "Mars.skyset").toPath()));

        // other files and, in this edition, observing lists are refused
        assertEquals("Unrecognized file type", message(open(Uri.fromFile(write(elsewhere, "Notes.skyset", "Clear skies\n")))));
        // An observing list with a valid header is recognized, yet refused with its own message;
        // the assertions after it check that neither refused file reached a store folder.
        assertEquals("Data not supported", message(open(Uri.fromFile(write(elsewhere, "Messier.skylist", "SkySafariObservingListVersion=3.0\n")))));
        assertFalse(new File(folder, "Notes.skyset").exists());
        assertFalse(new File(Utility.observingListsDir(), "Messier.skylist").exists());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(last, open(null));  // nothing to open: no alert, and no crash
    }

    @Test
    public void viewingShowsTheSettingsInAViewOnlyChartWindow() throws Exception {
        startApp();
        // Runs the post-licence tasks so the chart holds its loaded settings before their values
        // are recorded as the baseline compared at the end.
        activity.doPostLicenseTasks();
        String location = activity.settings.getLocationName();
        float intensity = SkyChart.getConstellationIntensity();
        double latitude = SkyChart.getLatitude();
        // The file the chart writes when it pauses; its text right after the pause is compared
        // once the viewer has closed.
        File current = new File(Utility.savedSettingsDir(), "[CurrentSettings].skyset");
        File file = write(activity.getExternalCacheDir(), "Paris.skyset", PARIS);

        // the viewer opens over the chart, which saves its own settings as it is covered
        controller.pause();
        // Read only now, after the pause has written it.
        String saved = Files.readString(current.toPath());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), activity, SkySafariActivity.class);
        ActivityController<SkySafariActivity> viewer = Robolectric.buildActivity(SkySafariActivity.class,
                intent.putExtra("ViewSettingsMode", true)).setup();
        // The chart is stopped only after the viewer is set up, as when one activity covers
        // another.
        controller.stop();
        idle();
        SkySafariActivity window = viewer.get();
        assertEquals("Paris", window.locationLabel.getText().toString());
        assertEquals(0.8528, SkyChart.getLatitude(), 1e-6);
        assertEquals(0.9f, SkyChart.getConstellationIntensity(), 0.001f);
        assertEquals(View.GONE, window.findViewById(R.id.main_toolbar_content).getVisibility());
        for (Dialog dialog : ShadowDialog.getShownDialogs())  // no licence check, no other alert
            assertNotSame(window, ((ContextWrapper) dialog.getContext()).getBaseContext());

        // Back leaves at once, and the viewed settings are not saved
        window.onBackPressed();
        assertTrue(window.isFinishing());
        // The lifecycle follows a real return: the viewer is paused, the chart restarts and
        // resumes, then the viewer stops and is destroyed. The checks after it catch any save the
        // viewer makes along the way.
        viewer.pause();
        controller.restart().resume();
        viewer.stop().destroy();
        // The file still holds its text from the pause, so the viewer wrote nothing over it, and
        // the chart's values equal the baseline taken before the viewer opened.
        assertEquals(saved, Files.readString(current.toPath()));
        assertEquals(location, activity.settings.getLocationName());
        assertEquals(intensity, SkyChart.getConstellationIntensity(), 0.001f);
        assertEquals(latitude, SkyChart.getLatitude(), 1e-9);
    }
}
