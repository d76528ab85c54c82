/*
 * Opens the app's screens and menus over the sky chart. Most show methods build a fragment, set
 * its fields and add it to R.id.mainContentView. Several first call hideFragments() and open
 * nothing when it returns true, so a tap while something is already shown doesn't stack a second
 * screen. The Observe and selection menus are popups anchored above their buttons, and every item
 * dismisses its popup after acting. showImageInChart cross-fades a full-screen image over the
 * chart by sharing blackView and the two fade animations. showNotification works through the
 * static currentInstance after a delay.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Activity hosting the sky chart and its bottom buttons. It passes itself as the dismiss listener
 * for the popups it opens.
 */
public class SkySafariActivity extends CommonActivity implements
        Constants,
        LoginManager.LoginListener,
        DialogInterface.OnDismissListener,
        MediaPlayer.OnCompletionListener,
        View.OnClickListener,
        View.OnLayoutChangeListener,
        PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        PopupWindow.OnDismissListener,
        ObservingListPickedListener,
        UserDataListener,
        ElementsDownloaderCallback {

    // View ID's defined in layout
    RelativeLayout chartViewHolder;
    /**
     * Chart drawing view; it is hidden while an image covers the chart, and some screens call
     * setNeedsDisplay on it before opening.
     */
    ChartView chartView;
    /**
     * Overlay that showImageInChart adds to chartViewHolder and fades in and out to hide the swap;
     * it is removed again when the fade-out ends.
     */
    View blackView;
    Button searchBtn;
    Button observeBtn;
    Button skyGuideBtn;
    Button selectionBtn;

    /**
     * Image shown over the chart; each showImageInChart call removes the previous one and builds a
     * new view.
     */
    ImageView imageView;

    /**
     * Set elsewhere; the delayed notification runnable acts on whatever instance this holds when
     * it runs, not on the instance that scheduled it.
     */
    public static SkySafariActivity currentInstance;
    /**
     * Cleared by showNotification every time it is called, including calls skipped by the
     * one-second debounce.
     */
    public static Bundle onResumeBundle;
    /**
     * Static, so the one-second notification debounce holds across activity instances.
     */
    private static long lastShowNotificationTime;

    Settings settings;
    SkyBox skyBox;
    /**
     * Set by showFocuserControl to the fragment it opens; it is replaced on each successful open
     * and never cleared here.
     */
    public static FocuserControlFragment focuserControlFragment = null;

    /**
     * Shared by every showImageInChart call; each call replaces its listener, so an older call's
     * listener stops receiving events.
     */
    Animation fadeInAnim;
    Animation fadeOutAnim;

    /**
     * Filled by getSoundFilesForSelectedObject; null disables the selection menu's Pronounce item.
     */
    String pronounceFilePath;

    /**
     * While true, showHUDIndicator changes no label visibility.
     */
    boolean doingLiveAdjust;
    /**
     * Picks the label of the selection menu's centre item: locate when true, centre when false.
     */
    boolean compassOn;

    TextView centerCoordsLabel;
    TextView fovLabel;
    TextView fpsLabel;

    /**
     * Filled by getSoundFilesForSelectedObject; null disables the selection menu's Audio Tour
     * item.
     */
    String audioTourFilePath;

    /**
     * Shows the quick start help once, and only when SKY_PORTAL is set and the assets are
     * downloaded. The flag is written only after the fragment is added, so while the assets are
     * missing later calls keep trying.
     */
    public void showCEQuickHelp() {
        if (SKY_PORTAL) {
            if (SkySafariData.getInstance().assetsDownloaded()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if (!preferences.getBoolean("QuickCEHelpShown", false)) {
                    // The CSS string from Utility is appended to the help page path to form the
                    // URL the web fragment loads.
                    String url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Quick Start.html" + Utility.getCSSFileString();
                    final WebViewFragment fragment = new WebViewFragment();
                    fragment.url = url;
                    CommonFragment.addFragment(fragment, R.id.mainContentView);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("QuickCEHelpShown", true);
                    // commit() writes the flag synchronously, so the help is not shown again even
                    // if the app stops right after.
                    editor.commit();
                }
            }
        }
    }

    private void showCosmosCollection() {
        CosmosCollectionFragment fragment = new CosmosCollectionFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    /**
     * Opens the list saved under HighlightedListName. An empty or missing name does nothing. If
     * SCParse.doesParse() and the name ends in .skylist, the user's observing lists are searched
     * by exact name. Otherwise the name is looked up among the ObjectListMgr titles. If nothing
     * matches, no fragment is opened.
     */
    private void showCurrentList() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String list = prefs.getString("HighlightedListName","");
            if (list != null && list.length() > 0) {
                if (SCParse.doesParse() && list.endsWith(".skylist")) {
                    ArrayList<ObservingList> observingLists = UserData.currentUserData().getObservingLists();
                    for (int i = 0; i < observingLists.size(); ++i) {
                        ObservingList observingList = observingLists.get(i);
                        // Only the first list with a matching name is opened.
                        if (observingList.getListName().equals(list)) {
                            // found it
                            ObservingListFragment fragment = new ObservingListFragment();
                            fragment.observingList = observingList;
                            CommonFragment.addFragment(fragment, R.id.mainContentView);
                            break;
                        }
                    }
                }
                else {
                    String[] listTitles = ObjectListMgr.getTitlesOfLists();
                    int searchRow = -1;
                    // The list's position among the titles becomes the fragment's searchRow; for
                    // titles {"A","B","C"} and a saved name "B", searchRow is 1.
                    for (int i = 0; i < listTitles.length; ++i) {
                        if (listTitles[i].equals(list)) {
                            searchRow = i;
                            break;
                        }
                    }
                    if (searchRow >= 0) {
                        ObjectList objectList = ObjectListMgr.getList(list, settings);

                        ObjectListFragment fragment = new ObjectListFragment();
                        fragment.objectList = objectList;
                        fragment.showSettings = false;
                        fragment.searchRow = searchRow;
                        CommonFragment.addFragment(fragment, R.id.mainContentView);
                    }
                }
            }
    }

    private void showEquipment() {
        CommonFragment.addFragment(new ScopeEquipmentFragment(),R.id.mainContentView);
    }

    /**
     * Opens the focuser screen only when a telescope is open and reports a focus motor; otherwise
     * it shows a not-found alert. The telescope check runs before hideFragments(), so the alert
     * can appear over an open screen.
     */
    public void showFocuserControl() {
        boolean telescopeOpen = Telescope.isTelescopeOpen();
        boolean ret = telescopeOpen && Telescope.doesFocusMotor();
        if (ret == false) {
            String s = getString(R.string.skysafari_focusernotfound) + "\n\n" +
                    getString(R.string.skysafari_celestronfocusernotfoundmessage);
            Utility.showAlert(this,s,null);
            return;
        }
        if (hideFragments()) {
            return;
        }
        FocuserControlFragment fragment = new FocuserControlFragment();
        focuserControlFragment = fragment;
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showGraph() {
        GraphFragment fragment;
        fragment = new GraphFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showHelp() {
        chartView.setNeedsDisplay();
        HelpMainFragment fragment = new HelpMainFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    /**
     * Switches the centre-coordinates, field-of-view and FPS labels together. It uses only
     * centerCoordsLabel's visibility to decide whether anything needs to change, so repeated calls
     * with the same flag do nothing. The FPS label appears only if settings.isShowFPS() is set.
     */
    public void showHUDIndicator(boolean enable) {
        if (doingLiveAdjust || SKY_BOX) {
            return;
        }
        if (enable && centerCoordsLabel.getVisibility() != View.VISIBLE) {
            centerCoordsLabel.setVisibility(View.VISIBLE);
            fovLabel.setVisibility(View.VISIBLE);
            fpsLabel.setVisibility(settings.isShowFPS() ? View.VISIBLE : View.INVISIBLE);
        } else if (!enable && centerCoordsLabel.getVisibility() == View.VISIBLE) {
            centerCoordsLabel.setVisibility(View.INVISIBLE);
            fovLabel.setVisibility(View.INVISIBLE);
            fpsLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cross-fades an image over the chart. blackView fades in, then in the fade-in's end callback
     * the old image and movie are removed, the new image is loaded and the chart is hidden.
     * blackView then fades out; when that ends the overlay is removed, the sky guide button is
     * re-enabled, runOnFinish runs and the buttons and time flow are hidden.
     */
    public void showImageInChart(final String imageFileName, final Runnable runOnFinish) {
        // The sky guide button stays disabled until the fade-out ends, so another transition can't
        // start during this one.
        skyGuideBtn.setEnabled(false);
        chartViewHolder.addView(blackView);
        blackView.setAlpha(1.0f);
        Animation.AnimationListener fadeInListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Keeps the overlay fully opaque while the views behind it are swapped.
                blackView.setAlpha(1.0f);
                removeImageInChart(false);
                removeMovieInChart(false);
                imageView = new ImageView(SkySafariActivity.this);
                imageView.setBackgroundColor(0xff000000);
                // Paths containing SKYSAFARIDATA_PREFIX are read from the app's assets after the
                // zip/asset prefix is stripped; any other path is treated as a file on disk.
                if (imageFileName.contains(SkySafariData.SKYSAFARIDATA_PREFIX)) {
                    // local file
                    String fileName = Utility.stripZip_Asset(imageFileName);
                    AssetFileDescriptor afd = Utility.getAssetFileDescriptor(fileName);
                    try {
                        InputStream inputStream = afd.createInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        imageView.setImageBitmap(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Uri uri = Uri.fromFile(new File(imageFileName));
                    imageView.setImageURI(uri);
                }
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // blackView was added last, so inserting at childCount - 1 puts the image just
                // below it. For example, with 3 children the image goes to index 2 and blackView
                // moves to 3, so the overlay still covers the image as it fades out.
                int childCount = chartViewHolder.getChildCount();
                chartViewHolder.addView(imageView,childCount - 1,params);
                chartViewHolder.requestLayout();
                chartView.setVisibility(View.GONE);
                Utility.colorize(imageView,true,false);
                blackView.startAnimation(fadeOutAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blackView.setAlpha(0.0f);
                chartViewHolder.removeView(blackView);
                skyGuideBtn.setEnabled(true);
                if (runOnFinish != null) {
                    runOnFinish.run();
                }
                hideButtonsAndTimeFlow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        fadeInAnim.setAnimationListener(fadeInListener);
        fadeOutAnim.setAnimationListener(fadeOutListener);
        blackView.startAnimation(fadeInAnim);
    }

    private void showLiveSky() {
        SCParse.inst().goToWebPortal();
    }

    private void showInGalaxyView() {
        if (SkyChart.inOrbitMode()) {
            Utility.showAlert(this, getString(R.string.galaxyview_title), getString(R.string.generic_noGalaxyViewInOrbitMode), null);
        }
        else {
            GalaxyViewFragment fragment = new GalaxyViewFragment();
            CommonFragment.addFragment(fragment, R.id.mainContentView);
        }
    }

    /**
     * Shows the object carried in a notification's extras. Calls within one second of the last
     * accepted call are dropped. An accepted call waits one more second, then rebuilds the object
     * ID from the extras. It switches to real time, selects the object, sets a 90° field of view,
     * then refreshes the FOV and selection before centring.
     */
    public void showNotification(final Bundle extras) {
        long now = System.currentTimeMillis();
        // For example, calls at t=0 ms and t=400 ms: only the first runs its runnable, but both
        // clear onResumeBundle.
        if (now - lastShowNotificationTime > 1000) {
            lastShowNotificationTime = now;
            Utility.runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    SkyObjectID objID = new SkyObjectID();
                    objID.file = extras.getLong("com.norvelin.skysafari.NotificationFile");
                    objID.region = extras.getLong("com.norvelin.skysafari.NotificationRegion");
                    objID.index = extras.getLong("com.norvelin.skysafari.NotificationIndex");
                    objID.catnum = extras.getLong("com.norvelin.skysafari.NotificationCatNum");
                    objID.name = extras.getString("com.norvelin.skysafari.NotificationName");
                    currentInstance.settings.setRealTime(true);
                    SkyChart.setSelectedObject(objID);
                    SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(90.0f));
                    currentInstance.fovChanged();
                    currentInstance.updateSelectedObject();
                    currentInstance.centerSelectedObject();
                }
            }, 1000);
        }
        onResumeBundle = null;
    }

    public void showObjectInfo() {
        chartView.setNeedsDisplay();
        ObjectInfoFragment fragment = new ObjectInfoFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showObservationsForSelectedObject() {
        ObservationsFragment fragment;
        fragment = new ObservationsFragment();
        fragment.skyObjectHashMap = SkyObjectHashMap.createWithSkyObjectID(SkyChart.getSelectedObjectID());
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    /**
     * Opens the Observe popup above observeBtn. The theme follows night vision, and every item
     * opens its screen, then dismisses the popup.
     */
    private void showObserveMenu() {
        if (hideFragments()) {
            return;
        }
        Context contextThemeWrapper = new ContextThemeWrapper(this, isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);

         // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(contextThemeWrapper);
        popupWindow.setOnDismissListener(this);

        // Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.observe_menu, null);
        final Button plannerBtn = customView.findViewById(R.id.observeMenu_plannerBtn);
        final Button observingListsBtn = customView.findViewById(R.id.observeMenu_observingListBtn);
        final Button observationsBth = customView.findViewById(R.id.observeMenu_observationsBtn);
        final Button sessionsBtn = customView.findViewById(R.id.observeMenu_sessionsBtn);
        final Button sitesBtn = customView.findViewById(R.id.observeMenu_sitesBtn);
        final Button scopeDisplayBtn = customView.findViewById(R.id.observeMenu_scopeDisplayBtn);
        final Button equipmentBtn = customView.findViewById(R.id.observeMenu_equipmentBtn);

        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == plannerBtn) {
                    showPlanner();
                }
                else if (view == observingListsBtn) {
                    showObservingLists();
                }
                else if (view == observationsBth) {
                    showObservingGroups();
                }
                else if (view == sessionsBtn) {
                    showSessions();
                }
                else if (view == sitesBtn) {
                    showObservingSites();
                }
                else if (view == scopeDisplayBtn) {
                    showScopeDisplay();
                }
                else if (view == equipmentBtn) {
                    showEquipment();
                }
                popupWindow.dismiss();
            }
        };
        plannerBtn.setOnClickListener(menuListener);
        observingListsBtn.setOnClickListener(menuListener);
        observationsBth.setOnClickListener(menuListener);
        sessionsBtn.setOnClickListener(menuListener);
        sitesBtn.setOnClickListener(menuListener);
        scopeDisplayBtn.setOnClickListener(menuListener);
        equipmentBtn.setOnClickListener(menuListener);
        // Set BG color of popup based on nightmode
        Utility.colorize(customView,true,true);
        // Set content view
        popupWindow.setContentView(customView);

        // Set content width and height
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Let taps outside popup also dismiss it
        popupWindow.setFocusable(true);

        // Finally, show the popup window on app
        customView.measure(0,0);
        // A drop-down sits below its anchor, so shifting it up by the popup height plus the button
        // height puts the popup's bottom at the button's top. For example, a 300 px popup over a
        // 60 px button gives a y offset of -360.
        int offset = customView.getMeasuredHeight() + observeBtn.getMeasuredHeight();
        adjustViewVisibilityForMenu(0.0f);
        popupWindow.showAsDropDown(observeBtn,0,-offset, Gravity.TOP);
    }

    /**
     * Reuses the sessions screen with showObservationGroups set, which is how the Observations
     * item differs from Sessions.
     */
    private void showObservingGroups() {
        ObservingSessionsFragment fragment = new ObservingSessionsFragment();
        fragment.showObservationGroups = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showObservingLists() {
        CommonFragment.addFragment(new ObservingListsFragment(),R.id.mainContentView);
    }

    private void showObservingSites() {
        SettingsLocationsFragment fragment;
        fragment = new SettingsLocationsFragment();
        // Opens the locations settings as a stand-alone screen starting at group 0.
        fragment.locationGroup = 0;
        fragment.standAlone = true;
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showPlanner() {
        PlannerFragment fragment;
        fragment = new PlannerFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    private void showScopeDisplay() {
        CommonFragment.addFragment(new ScopeDisplayFragment(),R.id.mainContentView);
    }

    private void showSearch() {
        if (hideFragments()) {
            return;
        }

        chartView.setNeedsDisplay();
        SearchFragment fragment = new SearchFragment();
        // On tablets the search fragment gets searchBtn as its popOutButton.
        if (SkySafariActivity.isRunningOnTablet(this)) {
            fragment.popOutButton = searchBtn;
        }
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    /**
     * Opens the popup of actions for the selected object, anchored above selectionBtn and placed
     * like the Observe menu.
     */
    private void showSelectionMenu() {
        if (hideFragments()) {
            return;
        }
        Context contextThemeWrapper = new ContextThemeWrapper(this, isNightVision() ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);

        // Initialize a new instance of popup window
        final PopupWindow popupWindow = new PopupWindow(contextThemeWrapper);
        popupWindow.setOnDismissListener(this);

        // Inflate the custom layout/view
        LayoutInflater inflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.selection_menu, null);
        final Button infoBtn = customView.findViewById(R.id.selectionMenu_infoBtn);
        final Button centerBtn = customView.findViewById(R.id.selectionMenu_centerBtn);
        final Button graphBtn = customView.findViewById(R.id.selectionMenu_graphBtn);
        final Button orbitBtn = customView.findViewById(R.id.selectionMenu_orbitBtn);
        final Button galaxyViewBtn = customView.findViewById(R.id.selectionMenu_galaxyViewBtn);
        final Button pronounceBtn = customView.findViewById(R.id.selectionMenu_pronounceBtn);
        final Button audioTourBtn = customView.findViewById(R.id.selectionMenu_audioTourBtn);
        final Button measureFromBtn = customView.findViewById(R.id.selectionMenu_measureFromBtn);
        final View separatorView = customView.findViewById(R.id.selectionMenu_separator);
        final Button addToObservingListBtn = customView.findViewById(R.id.selectionMenu_addToObservingListBtn);
        final Button createNewObservationBtn = customView.findViewById(R.id.selectionMenu_createNewObservationBtn);
        final Button showObservationsBtn = customView.findViewById(R.id.selectionMenu_showObservationsBtn);

        centerBtn.setText(getString(compassOn ? R.string.skysafari_locateObject : R.string.skysafari_centerObject));

        // Orbit mode is shown in the Plus, Pro, STELLA_ACCESS and STAR_SEEK editions, or when the
        // orbit_mode purchase is owned.
        if (!SKY_SAFARI_PLUS && !SKY_SAFARI_PRO && !STELLA_ACCESS && !STAR_SEEK && !GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.orbit_mode")) {
            orbitBtn.setVisibility(View.GONE);
        }
        else {
            orbitBtn.setVisibility(View.VISIBLE);
        }
        // Without the cosmosbundle purchase, galaxy view, pronounce and audio tour are hidden in
        // every edition.
        if (!GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            galaxyViewBtn.setVisibility(View.GONE);
            pronounceBtn.setVisibility(View.GONE);
            audioTourBtn.setVisibility(View.GONE);
        }
        // Lite and SKY_PORTAL builds hide graphing, measure-from and all the observing-list and
        // observation items, including their separator.
        if (SKY_SAFARI_LITE || SKY_PORTAL) {
            graphBtn.setVisibility(View.GONE);
            measureFromBtn.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
            addToObservingListBtn.setVisibility(View.GONE);
            createNewObservationBtn.setVisibility(View.GONE);
            showObservationsBtn.setVisibility(View.GONE);
        }
        // The measure-from item toggles, so its label reads cancel while measuring from the
        // selected object is active.
        if (SkyChart.measureFromSelectedObject()) {
            measureFromBtn.setText(getString(R.string.skysafari_cancelMeasureFrom));
        }
        else {
            measureFromBtn.setText(getString(R.string.skysafari_measureFrom));
        }

        View.OnClickListener selectionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == infoBtn) {
                    showObjectInfo();
                }
                else if (view == centerBtn) {
                    centerSelectedObject();
                }
                else if (view == graphBtn) {
                    showGraph();
                }
                else if (view == orbitBtn) {
                    orbitModeTapped();
                }
                else if (view == measureFromBtn) {
                    toggleMeasureFrom();
                }
                else if (view == galaxyViewBtn) {
                    showInGalaxyView();
                }
                else if (view == pronounceBtn) {
                    pronounceObject();
                }
                else if (view == audioTourBtn) {
                    playAudioTour();
                }
                else if (view == addToObservingListBtn) {
                    addToObservingList();
                }
                else if (view == createNewObservationBtn) {
                    createNewObservation();
                }
                else if (view == showObservationsBtn) {
                    showObservationsForSelectedObject();
                }
                else {
                    notImplemented();
                }
                popupWindow.dismiss();
            }
        };
        infoBtn.setOnClickListener(selectionListener);
        centerBtn.setOnClickListener(selectionListener);
        graphBtn.setOnClickListener(selectionListener);
        orbitBtn.setOnClickListener(selectionListener);
        galaxyViewBtn.setOnClickListener(selectionListener);
        pronounceBtn.setOnClickListener(selectionListener);
        audioTourBtn.setOnClickListener(selectionListener);
        measureFromBtn.setOnClickListener(selectionListener);
        addToObservingListBtn.setOnClickListener(selectionListener);
        createNewObservationBtn.setOnClickListener(selectionListener);
        showObservationsBtn.setOnClickListener(selectionListener);


        // check if we have audio files for this object, and if not, disable those buttons
        if (SKY_SAFARI_LITE && GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            getSoundFilesForSelectedObject();
            audioTourBtn.setEnabled(audioTourFilePath != null ? true : false);
            pronounceBtn.setEnabled(pronounceFilePath != null ? true : false);
        }
        // Set BG color of popup based on nightmode
        Utility.colorize(customView,true,true);
        // Set content view
        popupWindow.setContentView(customView);

        // Set content width and height
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Let taps outside popup also dismiss it
        popupWindow.setFocusable(true);

        // Finally, show the popup window on app
        customView.measure(0,0);
        int offset = customView.getMeasuredHeight() + selectionBtn.getMeasuredHeight();
        adjustViewVisibilityForMenu(0.0f);
        popupWindow.showAsDropDown(selectionBtn,0,-offset, Gravity.TOP);
    }

    private void showSessions() {
        ObservingSessionsFragment fragment = new ObservingSessionsFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showSettings() {
        if (hideFragments()) {
            return;
        }
        chartView.setNeedsDisplay();
        SettingsMainFragment fragment = new SettingsMainFragment();
        CommonFragment.addFragment(fragment,R.id.mainContentView);
    }

    /**
     * The sky box is handed to the menu only when one exists; otherwise the menu opens without it.
     */
    private void showSkyBoxMenu() {
        SkyBoxMenuFragment smavFragment;
        smavFragment = new SkyBoxMenuFragment();
        if (skyBox != null) {
            smavFragment.setSkyBox(skyBox);
        }
        CommonFragment.addFragment(smavFragment,R.id.mainContentView);
    }
}
