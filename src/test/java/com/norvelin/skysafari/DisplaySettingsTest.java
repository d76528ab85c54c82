package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The display screens of the settings root: constellations, ambient sound and the toolbar. */
public class DisplaySettingsTest extends AppTestCase {

    /**
     * The toolbar's buttons in their order. The button of the ended Apollo offer is left out: the
     * start hides it once, after the toolbar is built, and each later build shows it again.
     */
    private List<Object> toolbarTags() {
        ViewGroup toolbar = activity.findViewById(R.id.main_toolbar_buttons);
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            Object tag = toolbar.getChildAt(i).getTag();
            if (tag != null && !tag.equals("apollomissions"))
                tags.add(tag);
        }
        return tags;
    }

    @Test
    public void constellationsFollowTheirScreenAndAreKept() throws Exception {
        startApp();
        activity.doPostLicenseTasks();
        View screen = openSetting(R.string.setconst_title).getView();
        CheckBox show = screen.findViewById(R.id.settingsConstellations_showConstellations);
        CheckBox boundaries = screen.findViewById(R.id.settingsConstellations_asOfficialBoundries);
        View intensity = screen.findViewById(R.id.settingsConstellations_setIntensity);
        assertTrue(show.isChecked() && SkyChart.getDrawConstellations());
        assertFalse(boundaries.isChecked() || SkyChart.getDrawConstellationBoundaries());

        // without constellations their styles and intensity cannot be set
        show.performClick();
        assertFalse(SkyChart.getDrawConstellations() || boundaries.isEnabled() || intensity.isEnabled());
        show.performClick();
        boundaries.performClick();
        assertTrue(SkyChart.getDrawConstellations() && SkyChart.getDrawConstellationBoundaries());

        // the intensity slider changes the chart while it is dragged
        intensity.performClick();
        idle();
        SeekBar slider = (SeekBar) ((ViewGroup) topScreen().getView()).getChildAt(2);
        assertTrue(activity.doingLiveAdjust);
        slider.setProgress(750);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 750, true);
        assertEquals(0.75f, SkyChart.getConstellationIntensity(), 0.001f);
        activity.onBackPressed();
        idle();
        assertFalse(activity.doingLiveAdjust);
        intensity = topScreen().getView().findViewById(R.id.settingsConstellations_setIntensity);
        assertEquals("75%", ((TextView) intensity).getText().toString());

        // leaving the app saves the choices in the current settings file, which coming back reads
        controller.pause();
        SkyChart.setDrawConstellationBoundaries(false);
        SkyChart.setConstellationIntensity(0.3f);
        controller.resume();
        assertTrue(SkyChart.getDrawConstellationBoundaries());
        assertEquals(0.75f, SkyChart.getConstellationIntensity(), 0.001f);
    }

    @Test
    public void ambientSoundPlaysTheChosenSound() throws Exception {
        // the player's source names a sound of the data file by its offset in that file
        DataSource.setFileDescriptorTransform((fd, offset) -> "data file at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startApp();
        activity.doPostLicenseTasks();
        File custom = new File(Utility.getDocsDir(), "Owls.mp3");
        custom.getParentFile().mkdirs();
        custom.createNewFile();

        // Lite starts with the data file's Pluto sound, looping
        ShadowMediaPlayer playing = shadowOf(players.get(players.size() - 1));
        assertEquals(dataFileSound("Pluto.mp3"), playing.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        assertTrue(players.get(players.size() - 1).isLooping());

        // none, the data file's sounds, then the documents folder's .mp3 files
        RadioGroup sounds = openSetting(R.string.SettingsAmbientSoundFragmentTitle).getView().findViewById(R.id.settingsAmbientSound_soundGroup);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sounds.getChildCount(); i++)
            names.add(((RadioButton) sounds.getChildAt(i)).getText().toString());
        assertEquals(List.of("None", "Crickets", "Pluto", "Owls"), names);
        assertTrue(((RadioButton) sounds.getChildAt(2)).isChecked());

        sounds.getChildAt(1).performClick();
        assertEquals(ShadowMediaPlayer.State.END, playing.getState());
        playing = shadowOf(players.get(players.size() - 1));
        assertEquals(dataFileSound("Crickets.mp3"), playing.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());

        sounds.getChildAt(3).performClick();
        playing = shadowOf(players.get(players.size() - 1));
        assertEquals(DataSource.toDataSource(custom.getPath()), playing.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        assertEquals("${Documents}/Owls.mp3", activity.settings.getAmbientSound());

        // none stops it, and the choice is kept over leaving the app
        sounds.getChildAt(0).performClick();
        assertEquals(ShadowMediaPlayer.State.END, playing.getState());
        int made = players.size();
        controller.pause().resume();
        assertEquals("", activity.settings.getAmbientSound());
        assertEquals(made, players.size());
    }

    private static DataSource dataFileSound(String name) throws Exception {
        try (AssetFileDescriptor fd = Utility.getAssetFileDescriptor(AmbientSoundMgr.AMBIENT_SOUNDS_DIR + "/" + name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void toolbarFollowsItsScreenAndResets() throws Exception {
        startApp();
        activity.doPostLicenseTasks();
        List<Object> defaults = toolbarTags();
        View screen = openSetting(R.string.configureToolbar_title).getView();
        ListView rows = screen.findViewById(R.id.editableList_mainList);
        List<String> order = new ArrayList<>();
        for (int row = 0; row < rows.getCount(); row++)
            order.add(((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.configureToolbarRow_title)).getText().toString());
        int search = order.indexOf("Search"), tonight = order.indexOf("Tonight"), settings = order.indexOf("Settings");

        // the settings button cannot be hidden
        assertFalse(rows.getAdapter().getView(settings, null, rows).findViewById(R.id.configureToolbarRow_checkbox).isEnabled());
        rows.getAdapter().getView(search, null, rows).findViewById(R.id.configureToolbarRow_checkbox).performClick();
        rows.performItemClick(rows.getAdapter().getView(tonight, null, rows), tonight, tonight);
        screen.findViewById(R.id.editableList_upBtn).performClick();
        screen.findViewById(R.id.editableList_upBtn).performClick();
        activity.onBackPressed();
        idle();

        // Tonight moved up over the hidden compass and the time button
        List<Object> expected = List.of("cosmoscollection", "selection", "settings", "tonight", "timeflow",
                "nightvision", "calendar", "help");
        assertEquals(expected, toolbarTags());

        // kept for the next start; the default configuration brings back the toolbar of a new copy
        restartApp();
        assertEquals(expected, toolbarTags());
        screen = openSetting(R.string.configureToolbar_title).getView();
        screen.findViewById(R.id.editableList_genericBtn).performClick();
        assertEquals(defaults, toolbarTags());
        activity.onBackPressed();
        idle();
        assertEquals(defaults, toolbarTags());
    }
}
