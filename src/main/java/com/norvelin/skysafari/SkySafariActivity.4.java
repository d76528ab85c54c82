/*
 * Runs the main sky chart screen: it holds the chart view, its overlay buttons, the status bar and
 * the loaded Settings, and keeps them in step as the location, login state, user data and incoming
 * files change. Incoming intents are sniffed by content, not by extension; settings files are
 * copied to the cache and then read into Settings, either at once or later once assets are
 * downloaded. Loading a settings file from the app goes through a black fade view, so the chart is
 * hidden while Settings is rewritten. Edition flags such as SKY_SAFARI_PRO and SKY_BOX choose the
 * toolbar layout, the magnitude limits and the label format.
 */
package com.norvelin.skysafari;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The activity is itself the listener for its popup menus, dialogs, media, layout and user-data
 * events, so callbacks such as the list-button menu clicks come back to this object.
 */
public class SkySafariActivity extends CommonActivity implements
        Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener,
        MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnLayoutChangeListener,
        PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener,
        ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback
{

    /**
     * Set to true at the end of every locationChanged call, whichever branch sets the label.
     */
    boolean validLocation = false;

    /**
     * Both modes are read from intent extras in handleIntent, and isSecondaryViewer reports
     * whether either is set.
     */
    boolean skyWeekMode = false;
    boolean viewSettingsMode = false;

    /**
     * Guards loadSettingsWithFade; it is true from the start of the fade-in until the fade-out has
     * finished.
     */
    private boolean loadingSettingsWithFade;

    Settings settings;

    /**
     * Width of one toolbar button in density-independent units; layoutToolbar scales it by
     * metrics.scaledDensity.
     */
    private static int TOOLBAR_BTN_WIDTH = 54;

    public static SkySafariActivity currentInstance = null;
    /**
     * Holds a stored result, while hasSDCard(boolean) checks the current storage state each time
     * it is called.
     */
    boolean hasSDCard;

    RelativeLayout chartViewHolder;     // container for SkyChart
    ChartView chartView;
    TextView locationLabel;
    ImageButton zoomInBtn;
    ImageButton zoomOutBtn;
    ImageButton currentListBtn;
    ImageButton flyInBtn;
    ImageButton flyOutBtn;
    /**
     * The fly and home buttons are hidden and the zoom buttons restored by goHomeToEarth when
     * leaving orbit mode.
     */
    ImageButton homeBtn;

    ImageButton skyBoxScopeBtn;
    Button skyGuideBtn;
    UnderlinedButton timeFlowMultiplierBtn;

    View blackView;
    Animation fadeInAnim, fadeOutAnim;

    View timeFlowView;

    private TimeFlowUnitsController timeFlowUnitsController;

    DisplayMetrics metrics;

    ViewAnimator statusBar;

    /**
     * Decides whether goHomeToEarth shows currentListBtn again.
     */
    private boolean hasCurrentList = false;

    /**
     * Cache path of an imported settings file kept when assets were not yet downloaded at import
     * time.
     */
    String settingsFileFromIntent;

    /**
     * Each entry is a one-character flag, 1 or 0, followed by a button id string, and entries are
     * joined by semicolons. Editions that match none of the branches get an empty string.
     */
    public String getDefaultToolbarBtnOrder()
    {
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS)
        {
            return "1" + getString(R.string.searchBtnId) + ";0" + getString(R.string.infoBtnId) + ";0" + getString(R.string.centerBtnId) +
                    ";1" + getString(R.string.selectionBtnId) + ";1" + getString(R.string.settingsBtnId) + ";1" + getString(R.string.observeBtnId) + ";1" +
                    getString(R.string.timeflowBtnId) + ";1" + getString(R.string.scopeBtnId) + ";0" + getString(R.string.focuserBtnId) + ";1" +
                    getString(R.string.tonightBtnId) + ";1" + getString(R.string.compassBtnId) + ";1" + getString(R.string.nightVisionBtnId) + ";1" +
                    getString(R.string.calendarBtnId) + ";1" + getString(R.string.shareBtnId) + ";1" + getString(R.string.liveskyBtnId) + ";1" + getString(R.string.helpBtnId);
        }
        else if (SKY_SAFARI_LITE)
        {
            return "1" + getString(R.string.apolloMissionsBtnId) + ";1" + getString(R.string.cosmosCollectionBtnId) +
                    ";1" + getString(R.string.searchBtnId) + ";0" + getString(R.string.infoBtnId) + ";0" + getString(R.string.centerBtnId) +
                    ";1" + getString(R.string.selectionBtnId) + ";1" + getString(R.string.settingsBtnId) + ";1" + getString(R.string.timeflowBtnId) + ";1" +
                    getString(R.string.compassBtnId) + ";1" + getString(R.string.tonightBtnId) + ";1" + getString(R.string.nightVisionBtnId) + ";1" +
                    getString(R.string.calendarBtnId) + ";1" + getString(R.string.helpBtnId);
        }
        else if (SKY_PORTAL)
        {
            return "1" + getString(R.string.searchBtnId) + ";1" + getString(R.string.infoBtnId) + ";1" + getString(R.string.centerBtnId) + ";1" +
                    getString(R.string.settingsBtnId) + ";1" + getString(R.string.compassBtnId) + ";1" + getString(R.string.scopeBtnId) + ";1" +
                    getString(R.string.focuserBtnId) + ";1" + getString(R.string.timeflowBtnId) + ";1" + getString(R.string.nightVisionBtnId) + ";1" + getString(R.string.helpBtnId);
        }
        return "";

    }

    /**
     * Reads at most the first 100 characters as UTF-8 and checks the trimmed text for a known
     * header. The result is ".skyset", ".skylist", or "" for an unknown header, an empty file, or
     * any IOException, including a stream that cannot be opened.
     */
    private String getFileType(Uri fileUri)
    {
        String fileType = "";

        try
        {
            char[] buffer = new char[100];
            InputStream inputStream = getContentResolver().openInputStream(fileUri);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder s = new StringBuilder();
            // A single read may return fewer than 100 characters, so only the returned count is
            // appended.
            int len = inputStreamReader.read(buffer);
            // An empty file yields -1 here
            if (len > 0)
                s.append(buffer, 0, len);
            String firstTokens = s.toString().trim();

            if (firstTokens.startsWith("SkySafariSettingsVersion"))
            {
                fileType = ".skyset";
            }
            else if (firstTokens.startsWith("SkySafariObservingListVersion"))
            {
                fileType = ".skylist";
            }
            inputStreamReader.close();
            inputStream.close();
        }
        catch (IOException e)
        {
        }
        return fileType;
    }

    /**
     * Returns the first space-separated token of the multiplier button text; for example "10x
     * faster" gives "10x". Empty button text gives "" because split returns one empty element, and
     * editions not listed always get "".
     */
    public String getTimeFlowMultiplierStr()
    {
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STARRY_NIGHT_EDU || STAR_SEEK || STELLA_ACCESS || SKY_WEEK)
        {
            String mult = timeFlowMultiplierBtn.getText().toString();
            String[] elements = mult.split(" ");
            if (elements.length > 0)
                return elements[0];
        }
        return "";
    }

    /**
     * Does nothing unless the chart is in orbit mode.
     */
    private void goHomeToEarth()
    {
        if (SkyChart.inOrbitMode())
        {
            chartView.startPanToSelectedObject(null, settings.isShowAnimation());
            zoomInBtn.setVisibility(View.VISIBLE);
            zoomOutBtn.setVisibility(View.VISIBLE);
            // In the PLUTO_SAFARI edition the list button's visibility is left as it is.
            if (!PLUTO_SAFARI)
                currentListBtn.setVisibility(hasCurrentList ?View.VISIBLE : View.GONE);
            flyInBtn.setVisibility(View.GONE);
            flyOutBtn.setVisibility(View.GONE);
            homeBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The first edition group is tested first, so it wins over SKY_SAFARI_PRO if both flags are
     * set: 15 for that group, 21 for PRO, 12 otherwise. The same order gives 12.5, 17.5 and 9.5 in
     * getMaxStarMagnitude.
     */
    public static float getMaxDeepSkyMagnitude()
    {
        return SKY_SAFARI_PLUS || STAR_SEEK || STELLA_ACCESS ? 15.0f : SKY_SAFARI_PRO ? 21.0f : 12.0f;
    }

    public static float getMaxStarMagnitude()
    {
        return SKY_SAFARI_PLUS || STAR_SEEK || STELLA_ACCESS ? 12.5f : SKY_SAFARI_PRO ? 17.5f : 9.5f;
    }

    public Settings getSettings()
    {
        return settings;
    }

    public View getStatusView()
    {
        return statusBar;
    }

    /**
     * Only DATA_LOAD_FINISHED is handled; other events are ignored.
     */
    @Override
    public void handleDataEvent(String event)
    {
        if (event.equals(UserData.DATA_LOAD_FINISHED))
        {
            refreshHighlightedList();
            ObservingListsMgr.scanForObservingLists();
            SavedSettingsMgr.scanForSavedSettings();
            // The legacy equipment and location imports need a Settings object, so they are
            // skipped if the event arrives before settings is set.
            if (settings != null)
            {
                settings.importLegacyEquipment();
                settings.importLegacyLocations();
            }
        }

    }

    /**
     * The two extras are read before the data is checked, so a mode flag is recorded even when the
     * attached file has an unknown type.
     */
    private void handleIntent(Intent intent)
    {
        String scheme = intent.getScheme();
        Uri fileUri = intent.getData();

        // Check for two special instructions that can be given to SkySafari
        viewSettingsMode = intent.getBooleanExtra("ViewSettingsMode", false);
        skyWeekMode = intent.getBooleanExtra("SkyWeekMode", false);

        String fileType = getFileType(fileUri);

        if (fileType.equals(".skyset"))
        {
            // -----------------------------------------------------------------------------------
            // The user has touched a settings file. Import it to the main SkyEngine. Copy the file
            // data to a temporary file that the CPP implementation can open and read.
            // -----------------------------------------------------------------------------------
            if (scheme.equals("content") || scheme.equals("file"))
            {
                try
                {
                    String tempSettingsPath = getCacheDir() + "/importedSettings.skyset";
                    InputStream inputStream = getContentResolver().openInputStream(fileUri);
                    OutputStream tempSettingsFile = new FileOutputStream(tempSettingsPath);
                    Utility.copy(inputStream, tempSettingsFile);
                    inputStream.close();
                    tempSettingsFile.close();
                    // If assets are not downloaded yet, Settings is not read here; the cache path
                    // is kept in settingsFileFromIntent and the temporary file is left in place.
                    if (SkySafariData.getInstance().assetsDownloaded())
                    {
                        File settingsFile = new File(tempSettingsPath);
                        settings.readFromFile(settingsFile);
                        // The temporary copy is removed once its contents have been read.
                        settingsFile.delete();
                    }
                    else
                    {
                        settingsFileFromIntent = tempSettingsPath;
                    }


                }
                catch (IOException e)
                {
                    // Any copy failure falls back to the default settings, which replace the
                    // current ones.
                    Toast.makeText(this, R.string.skysafari_nofilefoundusedefaults, Toast.LENGTH_LONG).show();
                    settings.readFromDefaults();
                }
            }
        }
        else if (fileType.equals(".skylist"))
        {
            // Observing list files need no handling here.
        }
        else
        {
            Utility.showAlert(this, getString(R.string.skysafari_importdata), getString(R.string.skysafari_unknownfiletype), null);
        }

    }

    private void handleListBtn()
    {
        PreferenceManager.getDefaultSharedPreferences(this).getString("HighlightedListName", "");

        // The popup theme follows night vision, so the menu matches the chart's current color
        // mode.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);
        PopupMenu popup = new PopupMenu(themedContext, currentListBtn);

        // Menu item ids 0 to 4 are the values the click listener receives.
        popup.getMenu().add(Menu.NONE, 0, 0, R.string.skysafari_showlist);
        popup.getMenu().add(Menu.NONE, 1, 0, R.string.skysafari_unhilightlist);
        popup.getMenu().add(Menu.NONE, 2, 0, R.string.skysafari_selectnextobject);
        popup.getMenu().add(Menu.NONE, 3, 0, R.string.skysafari_surpriseobject);
        // The galaxy-view entry is added only in the PRO edition or when one of the two purchase
        // ids is owned.
        if (SKY_SAFARI_PRO || GPBLManager.isGPBLPurchased("com.norvelin.skysafari6plus.galaxyview")
                || GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.galaxyview"))
            popup.getMenu().add(Menu.NONE, 4, 0, R.string.skysafari_showlistingalaxyview);

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Order matters: a locked SkyBox only shows the unlock prompt, an open telescope is
     * disconnected, and only otherwise is the alignment dialog offered.
     */
    private void handleSkyBoxScopeBtn()
    {
        if (!SkyBoxUnlockFragment.isUnlocked())
        {
            showSkyBoxUnlockIfNeeded();
            return;
        }

        if (Telescope.isTelescopeOpen())
        {
            disconnectScope();
        }
        else
        {
            // Nothing to do while the SkyBox camera is already open.
            if ( SkyBoxCameraFragment.currentInstance == null)
            {
                // The button stays disabled while the dialog is up, so repeated taps cannot stack
                // dialogs; the dismiss listener enables it again after any choice, including
                // cancel.
                skyBoxScopeBtn.setEnabled(false);

                DialogInterface.OnClickListener OnDialogClick = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Positive connects with the current alignment, negative opens the camera
                        // to align again, and neutral does nothing beyond closing the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            connectScope();
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                            showCamera(true);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(appName());
                builder.setMessage(getString(R.string.skyBox_needsAlignmentMsg));
                builder.setPositiveButton(getString(R.string.skyBox_stillAlignedButton), OnDialogClick);
                builder.setNegativeButton(getString(R.string.skyBox_needsAlignmentButton), OnDialogClick);
                builder.setNeutralButton(getString(R.string.generic_app_cancel), OnDialogClick);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        skyBoxScopeBtn.setEnabled(true);
                    }
                });

                AlertDialog dialog =  builder.create();
                dialog.show();
                Utility.colorizeDialog(dialog);
            }
        }
    }

    /**
     * Returns true only when the external storage state is MEDIA_MOUNTED. The error dialog does
     * not block, so the method returns false right away, and the dialog's only button ends the
     * process with status -1.
     */
    public boolean hasSDCard(boolean showError)
    {
        boolean isMounted = false;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            isMounted = true;
        }

        if (!isMounted && showError)
        {
            DialogInterface.OnClickListener quitlistener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichBtn)
                {
                    System.exit(-1);
                }
            };

            String dialogMessage = String.format(getString(R.string.skysafari_nosdcarderror));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.skysafari_dataproblem);
            builder.setMessage(dialogMessage);
            builder.setNeutralButton(R.string.generic_app_quit, quitlistener);
            AlertDialog dialog = builder.create();
            dialog.show();
            Utility.colorizeDialog(dialog);

        }
        return isMounted;
    }

    /**
     * The time flow panel is toggled off only when it is visible at the moment of the call.
     */
    private void hideButtonsAndTimeFlow()
    {
        zoomInBtn.setVisibility(View.GONE);
        zoomOutBtn.setVisibility(View.GONE);
        currentListBtn.setVisibility(View.GONE);
        flyInBtn.setVisibility(View.GONE);
        flyOutBtn.setVisibility(View.GONE);
        homeBtn.setVisibility(View.GONE);
        if (timeFlowView.getVisibility() == View.VISIBLE)
            toggleTimeFlow(false);
    }

    /**
     * Returns true when the back stack had at least one entry, after asking CommonFragment to pop
     * with a null name, and false when the stack was already empty.
     */
    private boolean hideFragments()
    {
        int stackCount = getFragmentManager().getBackStackEntryCount();
        if (stackCount > 0)
        {
            CommonFragment.popToFragmentNamed(null);
            return true;
        }
        return false;
    }

    /**
     * Clears the current highlights, then asks for up to 1000 best objects into a fixed array and
     * highlights them with circles and labels.
     */
    private void highlightSkyBoxObjectList(boolean selectSomething)
    {
        SkyBoxModelInfo modelInfo = new SkyBoxModelInfo();
        String skyBoxModel = SkyBoxUnlockFragment.getSkyBoxTelescopeModel();
        if (skyBoxModel != null)
        {
            SkyBox.getSkyBoxModelInfo(skyBoxModel, modelInfo);

        }

        SkyChart.setHilitedObjects(null, 0);

        SkyObjectID itemsIDs[] = new SkyObjectID[1000];
        int numItems = SkyChart.findSkyBoxBestObjects(1, itemsIDs, 1000);

        for (int i = 0; i < numItems; i++) {
            SkyObjectID item = itemsIDs[i];
            item.name = SkyChart.getSkyObjectName(item, true);
            SkyChart.setHilitedObjects(itemsIDs, numItems);
            SkyChart.setDrawHilitedObjectCircles(true);
            SkyChart.setDrawHilitedObjectLabels(true);
        }

        // Select the first item in this list that isn't the sun or moon
        SkyObject selectedObj = SkyChart.getSelectedObject();
        // By Java precedence this reads as (a selection exists and it is the sun or below zero
        // altitude) or selectSomething, so a forced call always tries to reselect.
        if (selectedObj != null && (SkyObjectID.isSunSkyObjectID(SkyChart.getSelectedObjectID()) || SkyChart.getObjectAltitude(selectedObj.getcSkyObjectPtr()) < AstroLib.DEG_TO_RAD(0)) || selectSomething)
        {
            SkyObjectID nextObject = SkyChart.getSelectedObjectID();
            boolean foundIt = false;
            // Takes the first entry that is neither sun nor moon; if there is none, or the list is
            // empty, the selection stays as it was.
            for (int i = 0; i < numItems; i++)
            {
                SkyObjectID tempObject = itemsIDs[i];
                if (!SkyObjectID.isSunSkyObjectID(tempObject) && !SkyObjectID.isMoonSkyObjectID(tempObject))
                {
                    // We don't want to select the sun or moon
                    nextObject = tempObject;
                    foundIt = true;
                    break;
                }
            }

            if (foundIt)
            {
                SkyChart.setSelectedObject(nextObject);
                updateSelectedObject();
            }
        }
    }

    /**
     * Index 0 puts the chart behind the holder's other children, so overlays and the fade view
     * added later stay on top.
     */
    public void installChartView(ChartView chartView)
    {
        this.chartView = chartView;

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Add the chart view to its holder in the "back" position.
        chartViewHolder.addView(this.chartView, 0, lp);
        this.chartView.renderer.shadersID = 0;
    }

    /**
     * Returns false for a null name and compares against the stored "HighlightedListName", which
     * defaults to "". It reads preferences through the static currentActivity, which must be set
     * when this is called.
     */
    public static boolean isListHighlighted(String listFileName)
    {
        if (listFileName != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(currentActivity);
            String highlightedList = prefs.getString("HighlightedListName", "");
            return listFileName.equals(highlightedList);
        }
        return false;
    }

    public boolean isSecondaryViewer()
    {
        return viewSettingsMode || skyWeekMode;
    }

    public boolean isTelescopeOpen()
    {
        return Telescope.isTelescopeOpen();
    }

    /**
     * Returns false when the units controller has not been created yet.
     */
    public boolean isTimeFlowUnitsViewVisible()
    {
        return ((timeFlowUnitsController != null) && timeFlowUnitsController.getTimeFlowUnitsView().getVisibility() == View.VISIBLE);
    }

    /**
     * Counts only visible Button children; ImageButton is not a Button subclass, so image buttons
     * are not counted. Example: 11 buttons at 54 with scaledDensity 2.0 need 1188 pixels, which is
     * more than a 1080-pixel-wide display, so the width becomes WRAP_CONTENT; with 10 buttons,
     * 1080 is not greater and the width is set to 1080. Requires metrics to be set before the
     * call.
     */
    private void layoutToolbar()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        ViewGroup toolBarLayout = (ViewGroup) findViewById(R.id.main_toolbar_buttons);
        if (toolBarLayout != null)
        {
            int visibleBtns = 0;
            int numItems = toolBarLayout.getChildCount();
            for (int i = 0; i < numItems; i++)
            {
                View view = (View)toolBarLayout.getChildAt(i);
                if (view instanceof Button && view.getVisibility() == View.VISIBLE)
                    visibleBtns++;
            }

            ViewGroup.LayoutParams lp = toolBarLayout.getLayoutParams();
            if ((visibleBtns * TOOLBAR_BTN_WIDTH * metrics.scaledDensity) > size.x)
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                lp.width = size.x;
            toolBarLayout.setLayoutParams(lp);
        }
    }

    /**
     * Fades the chart to black, reads the settings file while the chart is covered, then fades
     * back in and runs onFinished. Both listeners are installed on the shared animation objects on
     * every call, so the loading flag stops a second call from replacing the listeners of a fade
     * that is still running.
     */
    public void loadSettingsWithFade(final String settingsPath, final Runnable onFinished)
    {
        if (loadingSettingsWithFade)
        {
            // TODO: implement queue of delayed settings loading calls, since more than two calls may overlap
            System.out.println(" !!!!!! Delayed loading of settings !!!!!!!");
            // An overlapping call is retried after 1000 ms, and again every second until the
            // running load clears the flag.
            Utility.runAfterDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    loadSettingsWithFade(settingsPath, onFinished);
                }
            }, 1000);
            return;
        }

        loadingSettingsWithFade = true;
        // The sky guide button stays disabled until the fade-out ends.
        skyGuideBtn.setEnabled(false);

        Animation.AnimationListener fadeInListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Settings are read only at the end of the fade-in, when the black view fully
                // covers the chart, and the fade-out starts right after.
                blackView.setAlpha(1.0f);
                chartView.setVisibility(View.VISIBLE);
                settings.readFromFile(new File(settingsPath));
                blackView.startAnimation(fadeOutAnim);
                removeImageInChart(false);
                removeMovieInChart(false);
            }
        };

        Animation.AnimationListener fadeOutListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                blackView.setAlpha(0.0f);
                // The black view is added for each load and removed when it ends, so each call
                // starts with a fresh addView.
                chartViewHolder.removeView(blackView);
                skyGuideBtn.setEnabled(true);
                if (onFinished != null)
                    onFinished.run();

                // The flag is cleared only after onFinished has run, so a retried call waiting in
                // its delay loop starts only after the callback.
                loadingSettingsWithFade = false;
            }
        };

        fadeInAnim.setAnimationListener(fadeInListener);
        fadeOutAnim.setAnimationListener(fadeOutListener);

        chartViewHolder.addView(blackView);
        blackView.setAlpha(1.0f);
        blackView.startAnimation(fadeInAnim);
    }

    public void locationChanged()
    {
        // With no loaded settings, in orbit mode, or in the SKY_BOX edition, the label is cleared,
        // but the time, redraw and validLocation steps below still run.
        if (settings == null || !settings.isSettingsLoaded() || SkyChart.inOrbitMode() || SKY_BOX)
        {
            if (locationLabel != null)
                locationLabel.setText("");
        }
        else {
            String location = settings.getLocationName();

            SkyObject homeObject = SkyChart.getHomeObject();
            if (homeObject != null) {
                Planet planet = SkyObject.GetPlanetPtr(homeObject.cSkyObjectPtr);
                // A planet home object whose number is not 3 replaces the settings location name
                // with the planet's name.
                if (planet != null && planet.getNumber(planet.cSkyObjectPtr) != 3) {
                    location = planet.getName(planet.cSkyObjectPtr);
                }
            }

            double longitude = SkyChart.getLongitude();
            double latitude = SkyChart.getLatitude();
            // With automatic daylight time on, the rule is recomputed from the new longitude and
            // latitude before timeDateChanged runs.
            if (SkyChart.doAutoDaylightTime())
            {
                SkyChart.setDaylightTimeRule(SkyChart.daylightTimeRuleForLocation(longitude, latitude));
            }

            // An open telescope keeps its own longitude, latitude and zone; they are pushed only
            // while no telescope is open.
            if (!Telescope.isTelescopeOpen())
            {
                Telescope.setLonLatZone(longitude, latitude, SkyChart.getCurrentTimeZone());
            }
            if (!SKY_SAFARI_LITE)
            {
                if (isRunningOnTablet(this) || STARRY_NIGHT_EDU)
                {

                    // Bit 0 is cleared from each format value before formatting; for example a
                    // format of 5 becomes 4.
                    int formatLongitude = SkyChart.getLongitudeFormat() & ~1;
                    int formatLatitude = SkyChart.getLatitudeFormat() & ~1;
                    String longitudeStr = SkyChart.formatLongitude(longitude, formatLongitude);
                    String latitudeStr = SkyChart.formatLatitude(latitude, formatLatitude);

                    // Tablets and STARRY_NIGHT_EDU show the name followed by latitude and
                    // longitude; other devices and the lite edition show the name only.
                    locationLabel.setText(String.format("%s  %s %s", location, latitudeStr, longitudeStr));
                }
                else
                {
                    locationLabel.setText(location);
                }
            }
            else
                locationLabel.setText(location);

        }
        timeDateChanged();
        chartView.setNeedsDisplay();

        validLocation = true;

        // If we are showing a SkyBox, update the highlighted objects relative to the new location
        if (SKY_BOX)
            highlightSkyBoxObjectList(false);
    }

    @Override
    public void loginChanged()
    {
        // While logged out, the chart draws naked-eye objects only.
        SkyChart.setDrawNakedEyeObjectsOnly(!LoginManager.isLoggedIn());
    }

    final void migrateFiles()
    {
        // The old folder name is the current storage name with every "6" replaced by "5"; for
        // example "Foo6" becomes "Foo5".
        File oldSkySafariDir = new File(Utility.getExternalFilesDirFromActivity(this), SkySafariActivity.appExternalStorageName().replace("6", "5"));
        migrateFilesFrom(oldSkySafariDir);
    }

}
