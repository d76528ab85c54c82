/*
 * Checks that the orbit, pronunciation, audio tour and galaxy view items of the selection menu
 * stay hidden until the purchase cache marks them bought, and then drives each feature.
 * buyCosmosCollection writes the cache entries directly. The orbit test calls it after a first
 * look at the menu, so the menu reads the cache each time it opens. menuItem shows a fresh popup
 * on each call and searches the latest one, and closeMenu dismisses it. Playback is checked
 * through Robolectric's media player shadow, with each data source named by its offset in the data
 * file.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Orbit mode, pronunciations and audio tours, and the galaxy view: hidden until bought. */
public class PurchasedFeaturesTest extends AppTestCase {

    /** Sets the Cosmos collection as bought, as the purchase cache holds it after the store's answer. */
    private static void buyCosmosCollection() {
        // Writes to the purchase cache's shared preferences. Each key is the package prefix plus
        // one product id, with the string true as its value.
        SharedPreferences.Editor cache = RuntimeEnvironment.getApplication().getSharedPreferences("GPBL_PREF", Context.MODE_PRIVATE).edit();
        for (String sku : new String[] { "cosmosbundle", "pronunciation", "celestronaudio", "galaxyview", "orbit_mode" })
            cache.putString("com.norvelin.skysafari5." + sku, "true");
        // commit writes synchronously, so the next menu that opens already sees the purchases.
        cache.commit();
    }

    /** The item of the selection button's menu. */
    private View menuItem(int id) {
        // Each call clicks the button again, so a new popup is shown and the lookup runs on the
        // latest one.
        activity.selectionBtn.performClick();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static void closeMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        idle();
    }

    private static void press(View button) {
        // Sends a raw down and up at point 1,1 so that touch listeners run, which performClick
        // would skip; idle then lets the resulting motion happen.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void orbitFliesAroundThePlanetAndHomeReturnsToEarth() throws Exception {
        startApp();
        select("Mars");
        View orbit = menuItem(R.id.selectionMenu_orbitBtn);
        // Before the purchase, the orbit item is gone, and the loop checks the three other paid
        // items in the same popup, found through the orbit item's root view.
        assertEquals(View.GONE, orbit.getVisibility());
        for (int id : new int[] { R.id.selectionMenu_galaxyViewBtn, R.id.selectionMenu_pronounceBtn, R.id.selectionMenu_audioTourBtn })
            assertEquals(View.GONE, orbit.getRootView().findViewById(id).getVisibility());
        closeMenu();

        // Bought after startApp, so the next menu shows the item without a restart.
        buyCosmosCollection();
        menuItem(R.id.selectionMenu_orbitBtn).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);  // the flight
        assertTrue(SkyChart.inOrbitMode());
        // In orbit the selected object is the home object, and the zoom-in button is hidden.
        assertTrue(SkyObjectID.skyObjectIDsEqual(SkyChart.getSelectedObjectID(), SkyChart.getHomeObjectID()));
        assertEquals(View.GONE, activity.zoomInBtn.getVisibility());
        // The location label is the home offset distance formatted by AstroLib, followed by " from
        // Mars".
        assertEquals(AstroLib.DistanceString(SkyChart.getHomeOffsetDistance()) + " from Mars", activity.locationLabel.getText().toString());
        double distance = SkyChart.getHomeOffsetDistance();
        // Each press must move the offset in its own direction; the distance is read again between
        // presses so that each check compares against the value just before it.
        press(activity.flyInBtn);
        assertTrue(SkyChart.getHomeOffsetDistance() < distance);
        distance = SkyChart.getHomeOffsetDistance();
        press(activity.flyOutBtn);
        assertTrue(SkyChart.getHomeOffsetDistance() > distance);

        // Home leaves orbit mode and swaps the fly-in button back for the zoom controls.
        activity.homeBtn.performClick();
        idle();
        assertFalse(SkyChart.inOrbitMode());
        assertEquals(View.GONE, activity.flyInBtn.getVisibility());
        assertEquals(View.VISIBLE, activity.zoomInBtn.getVisibility());

        // a star is no place to fly to
        select("Vega");
        // For a star, the item shows the orbit error alert and the chart stays out of orbit mode.
        menuItem(R.id.selectionMenu_orbitBtn).performClick();
        idle();
        assertEquals(activity.getString(R.string.skysafari_orbitobjecterror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(SkyChart.inOrbitMode());
    }

    @Test
    public void pronounceAndAudioTourPlayTheObjectsSoundsFromTheDataFile() throws Exception {
        // a played entry of the data file is known by where it starts
        DataSource.setFileDescriptorTransform((fd, offset) -> "data file at " + offset);
        // Every source reports a duration of 1000 ms and no preparation delay, so players can
        // reach the started state while the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow as it is created, so the last one in the list belongs to
        // the latest action.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Bought before startApp here, unlike in the orbit test.
        buyCosmosCollection();
        startApp();

        select("Vega");  // no sounds for it in the data file
        View pronounce = menuItem(R.id.selectionMenu_pronounceBtn);
        // With no sounds, both items are shown but disabled.
        assertFalse(pronounce.isEnabled());
        assertFalse(pronounce.getRootView().findViewById(R.id.selectionMenu_audioTourBtn).isEnabled());
        closeMenu();

        select("Mars");
        menuItem(R.id.selectionMenu_pronounceBtn).performClick();
        idle();
        // The pronunciation plays the Mars entry of the Pronunciations folder, identified by its
        // offset.
        assertEquals(played("Pronunciations/Mars.mp3"), players.get(players.size() - 1).getDataSource());
        menuItem(R.id.selectionMenu_audioTourBtn).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);  // the object's info opens first
        ShadowMediaPlayer tour = players.get(players.size() - 1);
        // The tour plays the object's SkyAudio entry and has reached the started state.
        assertEquals(played("SkyAudio/Mars.mp4"), tour.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, tour.getState());
    }

    /**
     * Builds the data source the transform above gives for an asset: its text carries the asset's
     * start offset in the data file, so equal sources mean the same entry was played.
     */
    private static DataSource played(String path) {
        return DataSource.toDataSource("data file at " + Utility.getAssetFileDescriptor(path).getStartOffset());
    }

    @Test
    public void galaxyViewShowsTheSelectedObjectInTheMilkyWay() throws Exception {
        buyCosmosCollection();
        startApp();
        select("Hercules Cluster");
        menuItem(R.id.selectionMenu_galaxyViewBtn).performClick();
        idle();
        // The galaxy screen is the fragment tagged with its class name. Child 1 is the face-on
        // view, and child 3 is a group whose fourth child is the Center button.
        ViewGroup screen = (ViewGroup) activity.getFragmentManager().findFragmentByTag(GalaxyViewFragment.class.getName()).getView();
        GalaxyView faceOn = (GalaxyView) screen.getChildAt(1);
        // Draws once into a bitmap of the view's size before the first offset is read.
        faceOn.draw(new Canvas(Bitmap.createBitmap(faceOn.getWidth(), faceOn.getHeight(), Bitmap.Config.ARGB_8888)));
        float sunCentered = faceOn.galacticCenterOffsetX;
        ((ViewGroup) screen.getChildAt(3)).getChildAt(3).performClick();  // Center
        // the cluster lies some 22,000 light years from the Sun
        assertNotEquals(sunCentered, faceOn.galacticCenterOffsetX, 1000);
        // a double tap zooms in by a fifth
        float field = faceOn.fieldWidth;
        // Two taps at one point, with the looper idled 50 ms after each event so the view sees the
        // timing of a double tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(faceOn, action, 50, 50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Zooming in by a fifth keeps 0.8 of the width (a field of 100 becomes 80); the tolerance
        // is one unit.
        assertEquals(field * 0.8f, faceOn.fieldWidth, 1);

        // not while in orbit mode
        CommonFragment.popFragment();
        // Popping the galaxy screen returns to the chart, so Mars can be selected and orbit
        // entered.
        select("Mars");
        menuItem(R.id.selectionMenu_orbitBtn).performClick();
        idle();
        menuItem(R.id.selectionMenu_galaxyViewBtn).performClick();
        idle();
        // In orbit mode the item opens no galaxy fragment and shows the refusal alert instead.
        assertNull(activity.getFragmentManager().findFragmentByTag(GalaxyViewFragment.class.getName()));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.generic_noGalaxyViewInOrbitMode), shadowOf(refusal).getMessage().toString());
    }
}
