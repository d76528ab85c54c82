/*
 * Tests the settings store at two levels. The first test sets chart and app values, lets the
 * activity save them as it is torn down, overwrites the chart's state, then starts again and
 * expects each value back from the current-settings file. The second drives the CSettings tree
 * calls directly through a write and a read of a file. It then saves and reloads an observing list
 * and asks the import screen which type it takes each file for. fileType reaches the activity's
 * getFileType by reflection, passing a file uri.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The settings store: the chart's settings files, observing lists, and the store's own rules. */
public class SettingsStoreTest extends AppTestCase {

    /** What the activity's check of a file's first line takes the file for. */
    private static String fileType(android.app.Activity activity, File file) {
        // Answers with an extension string, or an empty string for a file the check does not
        // recognize.
        return ReflectionHelpers.callInstanceMethod(activity, "getFileType",
                ClassParameter.from(Uri.class, Uri.fromFile(file)));
    }

    @Test
    public void theChartComesBackAfterTheAppSavesIt() throws Exception {
        startApp();
        // what time flow, the location screen, panning, zooming, a tap and the display options change
        SkyObjectID m42 = find("M42");
        activity.settings.setRealTime(false);
        SkyChart.setJulianDate(2460000.25);
        SkyChart.setLocation(Math.toRadians(2.35), Math.toRadians(48.85), 35);
        activity.settings.setLocationName("Paris");
        SkyChart.setChartCenter(1.5, -0.1);
        SkyChart.setFieldAngle(Math.toRadians(20));
        SkyChart.setSelectedObject(m42);
        SkyChart.setDrawConstellationBoundaries(true);
        activity.settings.setShowHUDAlways(false);
        // Tearing the activity down writes the current-settings file read below.
        controller.pause().stop().destroy();

        File saved = new File(Utility.savedSettingsDir(), "[CurrentSettings].skyset");
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The file must start with the version key, the line the type check looks for.
        assertTrue(text, text.startsWith("SkySafariSettingsVersion="));

        // a new process starts from other values
        SkyChart.setJulianDate(2450000);
        SkyChart.setLocation(0, 0, 0);
        SkyChart.setChartCenter(0, 0);
        SkyChart.setFieldAngle(1);
        SkyChart.setSelectedObject(find("M31"));
        SkyChart.setDrawConstellationBoundaries(false);
        startApp();

        assertEquals(".skyset", fileType(activity, saved));
        // Time, latitude and elevation must come back exactly, and the centre and field angle
        // within 1e-12.
        assertEquals(2460000.25, SkyChart.getJulianDate(), 0);
        assertEquals(Math.toRadians(48.85), SkyChart.getLatitude(), 0);
        assertEquals(35, SkyChart.getElevation(), 0);
        assertEquals("Paris", activity.settings.getLocationName());
        assertEquals(1.5, SkyChart.getCenterLongitude(), 1e-12);
        assertEquals(-0.1, SkyChart.getCenterLatitude(), 1e-12);
        assertEquals(Math.toRadians(20), SkyChart.getFieldAngle(), 1e-12);
        assertEquals(m42, SkyChart.getSelectedObjectID());
        assertTrue(SkyChart.getDrawConstellationBoundaries());
        assertFalse(activity.settings.isShowHUDAlways());
        assertFalse(activity.settings.isRealTime());
    }

    @Test
    public void repeatedKeysNestedObjectsAndFileTypesSurviveTheFile() throws Exception {
        // Trees are handled through long values; the root is destroyed after the write and again
        // after the read.
        long root = CSettings.createCSettings("Name", "first");
        // A second value under the same key is kept as index 1, not written over the first.
        CSettings.addValue(root, "Name", "second");
        CSettings.addValue(root, "Visible", true);
        CSettings.addValue(root, "Hidden", false);
        // The keys and values hold equals signs, newlines, braces, backslashes and a leading
        // space, all of which must survive the file unchanged.
        long child = CSettings.createCSettings("Comment", "a=b\n{c}\\");
        CSettings.addObject(child, "Inner", CSettings.createCSettings(" Key=", "{"));
        CSettings.addObject(root, "SkyObject", child);
        CSettings.addObject(root, "SkyObject", CSettings.createCSettings("Index", "2"));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "store.txt");
        CSettings.writeCSettingsToPath(root, file.getPath(), 1);
        CSettings.destroyCSettings(root);

        root = CSettings.readCSettingsFromPath(file.getPath());
        assertEquals("first", CSettings.getValue(root, "Name", 0, ""));
        assertEquals("second", CSettings.getValue(root, "Name", 1));
        // Booleans are stored as 1 and 0, read back as strings or, with a boolean default, as a
        // boolean.
        assertEquals("1", CSettings.getValue(root, "Visible", 0));
        assertEquals("0", CSettings.getValue(root, "Hidden", 0));
        assertFalse(CSettings.getValue(root, "Hidden", 0, true));
        // A missing key gives null without a default, and the default (here 7) when one is given.
        assertNull(CSettings.getValue(root, "Missing", 0));
        assertEquals(7, CSettings.getValue(root, "Missing", 0, 7));
        // Two objects under one key count as two and are fetched by index in the order they were
        // added.
        assertEquals(2, CSettings.countObjects(root, "SkyObject"));
        child = CSettings.getObject(root, "SkyObject", 0);
        assertEquals("a=b\n{c}\\", CSettings.getValue(child, "Comment", 0));
        assertEquals("{", CSettings.getValue(CSettings.getObject(child, "Inner", 0), " Key=", 0));
        assertEquals(2, CSettings.getValue(CSettings.getObject(root, "SkyObject", 1), "Index", 0, 0));
        CSettings.destroyCSettings(root);

        // an observing list keeps its objects, and the import screen knows the two kinds of file
        OldStyleObservingList list = new OldStyleObservingList();
        list.list.addAll(Arrays.asList(find("M42"), find("M31")));
        File listFile = new File(file.getParentFile(), "Tonight.skylist");
        // The list is saved in the CSettings format and must read back with the same objects in
        // the same order.
        OldStyleObservingList.saveObservingListToCSettingsFile(list, listFile);
        assertEquals(list.list, OldStyleObservingList.readObservingListFromCSettingsFile(listFile).list);
        // get() creates the activity without running its lifecycle, which is enough to call the
        // type check.
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class).get();
        assertEquals(".skylist", fileType(importer, listFile));
        // The plain store file has no recognized first line, so its type is empty.
        assertEquals("", fileType(importer, file));
    }
}
