/*
 * Shows the details screen for the chart's selected object: label/value rows, an optional HTML
 * description, playable audio clips, and buttons that center, slew or orbit to the object or open
 * related screens. onCreateView wires the views and calls loadObjectInfo(true). That call fills
 * the shared infoPairs array from SkyChart and, on the first call only, looks up description,
 * audio and pronunciation files among the bundled resources. Later refreshes come through
 * timeChanged, which reloads the rows at most about once a second while the list is idle, then
 * redraws the ListView or the paged adapter. MyListAdapter and the SKY_BOX pager both read
 * infoPairs and numPairs directly, so those fields must be filled before any row is drawn.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Acts as its own click listener for the toolbar and audio buttons and as its MediaPlayer's
 * completion listener; one mediaPlayer field serves both audio buttons.
 */
public class ObjectInfoFragment extends CustomTitleFragment implements View.OnClickListener, Constants,
        MediaPlayer.OnCompletionListener {
    /**
     * Row time buttons are tagged with their row index plus this base, and TimeButtonHandler
     * subtracts it again, so row 7 carries tag 1007 and reads infoPairs[7].
     */
    private static final int EVENT_BTN_TAG_BASE = 1000;
    /**
     * Capacity of infoPairs and the limit passed to fillSkyObjectInfoStrings.
     */
    private static final int MAX_PAIRS = 255;

    private ViewGroup containerView;
    private ListView mainList;
    private View mainToolbar;

    /**
     * True when the screen is wide enough to show data and description side by side; it is set
     * only in onCreateView.
     */
    private boolean twoColumn;

    private Button centerBtn;
    private Button goToBtn;
    private Button alignBtn;
    private Button galaxyViewBtn;
    private Button moreBtn;
    private Button descriptionBtn;

    private Button audioTourBtn;
    private Button pronounceBtn;
    private View separatorView;
    private ViewPager viewPager;

    /**
     * Captured from the chart selection in onCreateView; center, DSS, list and observation actions
     * use this ID rather than rereading the selection.
     */
    SkyObjectID skyObjectID;
    /**
     * Buffer that fillSkyObjectInfoStrings overwrites on every load; an entry with a null label is
     * a section header, any other entry is a label/value row, and only the first numPairs entries
     * count.
     */
    private SkyObjectInfoString[] infoPairs = new SkyObjectInfoString[MAX_PAIRS];
    private int numPairs;
    private MyListAdapter listAdapter;
    /**
     * Last scroll state reported by either list; timeChanged reloads only while this is
     * SCROLL_STATE_IDLE, so rows are not rebuilt during a scroll.
     */
    private int scrollState = 0;

    private Settings settings;
    /**
     * Set once a description page, bundled or generated, has been found; it decides whether the
     * description button, pane or pager page appears.
     */
    private boolean hasDescription;
    private String descriptionURL;
    private WebView descriptionWebView;
    /**
     * When true, the go-to button enters orbit mode instead of moving a telescope; onClick
     * branches on it.
     */
    private boolean goToDoesOrbit;
    private TimeButtonHandler timeButtonHandler;
    /**
     * Wall-clock milliseconds of the last reload accepted by timeChanged, used for its one-second
     * throttle.
     */
    private long lastTimeChanged;
    private boolean hasAudioTour;
    private boolean hasPronounce;
    private String audioTourFilePath;
    private String pronounceFilePath;
    /**
     * Set in onCreateView and cleared in onDestroy, so the static nested SkyBoxListFragment can
     * reach the live fragment.
     */
    static ObjectInfoFragment currentInstance;

    private boolean hasObservingTips;
    private String observingTipsURL;

    private View audioView;
    /**
     * Together with SKYTIPS_DIRECTORY, names the last-resort tips page on SKY_BOX builds when
     * neither a name-specific nor a type-specific page exists.
     */
    static final String GENERIC_TIP_FILENAME = "ObservingTips.html";
    static final String SKYTIPS_DIRECTORY = "SkyTips/EN";

    /**
     * One player shared by both audio buttons; the two flags below record which clip it holds, so
     * a paused tour can be resumed.
     */
    private MediaPlayer mediaPlayer;
    private boolean playingAudioTour;
    private boolean playingPronunciation;

    /**
     * Preference key recording whether the single-column layout last showed the description
     * instead of the data list.
     */
    static final String SHOW_DESCRIPTIONS_KEY = "ShowDescriptions";

    private String pendingMessage;
    private double pendingJD;

    /**
     * Applies theme coloring to the toolbar, then clears the separator's color filter again
     * outside night vision.
     */
    public void adjustToolbarColor() {
        Utility.colorize(mainToolbar, true, true);
        if (!SkySafariActivity.isNightVision()) {
            mainView.findViewById(R.id.objectInfo_toolBar_separator).getBackground().setColorFilter(null);
        }
    }

    /**
     * Returns only the file name, not the path, of a bundled resource for the object, or null. A
     * positive number is tried first as a five-digit name, so 42 with ext .mp4 gives 00042.mp4.
     * Next comes the cleaned name plus ext. Last, every asset in the directory is scanned for a
     * comma-separated base name that holds the number string or the cleaned name as a token. The
     * directory is parentDir/dir when parentDir is non-empty, e.g. SkyInfo/EN/DeepSky.
     */
    static String findFilenameForObjectInDirectory(String goodName, long objectNumber, String dir,
                                                   String parentDir, String ext) {
        String infoFileName = null;
        // Slashes would be read as path separators, so they are dropped before the name is used as
        // a file name.
        String cleanName = goodName.replaceAll("/", "");

        // Names starting with either prefix map to one fixed file name each, so any suffix after
        // the prefix still finds the same file.
        if (cleanName.startsWith("D1993 F2")) {
            cleanName = "D1993 F2 (Shoemaker-Levy 9)";
        }
        if (cleanName.startsWith("73PSchwassmann-Wachmann 3")) {
            cleanName = "73PSchwassmann-Wachmann 3";
        }

        // %05d zero-pads to at least five digits. A zero or negative number skips the number
        // lookup entirely.
        String numberName = objectNumber > 0 ? String.format("%05d", objectNumber) : null;

        if (parentDir != null && parentDir.length() != 0) {
            dir = parentDir + File.separator + dir;
        }

        if (numberName != null) {  // always prefer number over name
            infoFileName = numberName + ext;
            // With no directory, the bare file name is checked as the resource path.
            String fileName = (dir != null && dir.length() != 0 ? dir + File.separator + infoFileName : infoFileName);
            if (!Utility.zipResourceExists(fileName)) infoFileName = null;
        }

        if (infoFileName == null) {
            infoFileName = cleanName + ext;
            // Unlike the number branch, the directory is always prepended here.
            String fileName = dir + File.separator + infoFileName;
            if (!Utility.zipResourceExists(fileName)) {
                // try to find file that contains designation
                infoFileName = null;
                String descrDirectory = dir + "/";
                SkySafariData skySafariData = SkySafariData.getInstance();
                // A null listing is treated as an empty directory, so the result stays null.
                String[] files = skySafariData.listAssetsForDir(descrDirectory);
                for (String file : files == null ? new String[0] : files) {
                    String checkFileName = file;
                    // Listing entries may carry a path; only the part after the last slash is
                    // compared and returned.
                    int lastSlashLoc = checkFileName.lastIndexOf("/");
                    if (lastSlashLoc >= 0) checkFileName = checkFileName.substring(lastSlashLoc + 1);

                    String removeText = Utility.removeExtention(checkFileName);
                    // A base name such as A, B yields the tokens A and B after trimming, so one
                    // file can serve several designations. The first matching file in listing
                    // order wins.
                    StringTokenizer stringTokenizer = new StringTokenizer(removeText, ",", false);
                    while (stringTokenizer.hasMoreTokens()) {
                        String altName = stringTokenizer.nextToken();
                        altName = altName.trim();
                        if (numberName != null && numberName.equals(altName)) {
                            infoFileName = checkFileName;
                            break;
                        }
                        if (altName.equals(cleanName)) {
                            infoFileName = checkFileName;
                            break;
                        }
                    }

                    // The inner break only leaves the token loop; this one ends the file scan.
                    if (infoFileName != null) break;
                }
            }
        }
        return infoFileName;
    }

    /**
     * Builds the screen once. It picks features and layout from build flags and purchases,
     * measures the display, wires the buttons, sets up go-to and description views, and loads the
     * object rows before attaching the adapter that reads numPairs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Published first so SkyBoxListFragment pages created later can report scrolling to this
        // instance.
        currentInstance = this;

        Locale currLocale = Locale.getDefault();
        Log.d("ObjectInfoFragment", "onCreate: locale = " + currLocale.getLanguage());

        helpFilename = "Object Info.html";

        // Audio tours come with the flagged builds; other builds need the matching purchase, and
        // pronunciations follow the same pattern below.
        if (CommonActivity.SKY_PORTAL || CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
                CommonActivity.SKY_BOX) {
            hasAudioTour = true;
        } else {
            hasAudioTour = GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.celestronaudio");
        }

        if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.SKY_BOX) {
            hasPronounce = true;
        } else {
            hasPronounce = GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.pronunciation");
        }


        if (CommonActivity.SKY_BOX) {
            mainView = inflater.inflate(R.layout.object_info_skybox, container, false);
        } else {
            mainView = inflater.inflate(R.layout.object_info, container, false);
        }

        installCustomTitle(getString(R.string.objectinfo_title));

        settings = SkySafariActivity.currentInstance.settings;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        float widthDP = display.getWidth();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float scaledDensity = displayMetrics.scaledDensity;

        // The display width is in pixels and is divided by scaledDensity, so a 1600-pixel display
        // at scaled density 2.0 gives 800 and gets two columns; SKY_BOX never does.
        twoColumn = !CommonActivity.SKY_BOX && widthDP / scaledDensity >= 800;

        containerView = (ViewGroup) mainView.findViewById(R.id.objectInfo_containerView);
        mainList = (ListView) mainView.findViewById(R.id.objectInfo_mainList);
        mainToolbar = mainView.findViewById(R.id.objectInfo_toolBar);
        centerBtn = (Button) mainView.findViewById(R.id.objectInfo_centerBtn);
        goToBtn = (Button) mainView.findViewById(R.id.objectInfo_goToBtn);
        alignBtn = (Button) mainView.findViewById(R.id.objectInfo_alignBtn);
        galaxyViewBtn = (Button) mainView.findViewById(R.id.objectInfo_galaxyViewBtn);
        moreBtn = (Button) mainView.findViewById(R.id.objectInfo_moreBtn);
        descriptionBtn = (Button) mainView.findViewById(R.id.objectInfo_descriptionBtn);
        descriptionWebView = (WebView) mainView.findViewById(R.id.objectInfo_descriptionWebView);
        separatorView = mainView.findViewById(R.id.objectInfo_separator);

        viewPager = (ViewPager) mainView.findViewById(R.id.objectInfo_viewPager);

        audioView = mainView.findViewById(R.id.objectInfo_audioView);
        audioTourBtn = (Button) mainView.findViewById(R.id.objectInfo_audioBtn);
        pronounceBtn = (Button) mainView.findViewById(R.id.objectInfo_pronounceBtn);

        audioTourBtn.setOnClickListener(this);
        pronounceBtn.setOnClickListener(this);

        centerBtn.setOnClickListener(this);
        goToBtn.setOnClickListener(this);
        galaxyViewBtn.setOnClickListener(this);
        alignBtn.setOnClickListener(this);

        descriptionBtn.setOnClickListener(this);
        moreBtn.setOnClickListener(this);

        if (CommonActivity.FOR_CHROME) descriptionWebView.getSettings().setTextZoom(150);

        SkyBox skyBox;
        // The center button reads as locate when the compass is on or the SKY_BOX tracker is
        // active; a null skyBox counts as not tracking.
        boolean skyBoxTrackingFlag =
                (skyBox = SkySafariActivity.currentInstance.skyBox) != null && skyBox.isTrackingActive();
        if (SkySafariActivity.staticCompassOn || skyBoxTrackingFlag)
            centerBtn.setText(R.string.objectinfo_locate);

        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Qualified with the outer class because the parameter shadows the field.
                ObjectInfoFragment.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
        mainList.setOnScrollListener(scrollListener);

        boolean isTelescopeOpen = Telescope.isTelescopeOpen();
        boolean scopeFeatureAvailable = CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
                CommonActivity.SKY_PORTAL || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS;

        // Later center actions restore this captured ID, even if the chart selection has changed
        // since.
        skyObjectID = SkyChart.getSelectedObjectID();

        ObjectListMgr.addSkyObjectIDToHistory(skyObjectID);

        // For the two flagged builds, orbiting needs a purchase, and all others allow it. In both
        // cases the object must also be a valid home object, and with STARRY_NIGHT_EDU the user
        // must be logged in.
        boolean goToObjEnabled = CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL;
        if (goToObjEnabled) {
            goToObjEnabled = GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.orbit_mode");
        } else {
            goToObjEnabled = true;
        }

        if (goToObjEnabled) goToObjEnabled = SkyChart.canBeHomeObjectID(skyObjectID);
        if (CommonActivity.STARRY_NIGHT_EDU && !LoginManager.isLoggedIn())
            goToObjEnabled = false;  // disallow unregistered users

        // Three outcomes. Orbit mode applies when it is allowed and no telescope is open, with
        // align hidden. Telescope control applies when the build supports it and a scope is open,
        // labelled push-to for push mounts. Otherwise both buttons are hidden.
        if (goToObjEnabled && !isTelescopeOpen) {
            goToBtn.setText(R.string.objectinfo_orbit);
            goToBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_orbit, 0, 0);
            goToDoesOrbit = true;
            alignBtn.setVisibility(View.GONE);
        } else if (scopeFeatureAvailable && isTelescopeOpen) {
            if (Telescope.isPushMount())
                goToBtn.setText(R.string.scope_pushto);
        } else {
            goToBtn.setVisibility(View.GONE);
            alignBtn.setVisibility(View.GONE);
        }

        // Single-column layouts start with only the data list attached; the WebView and separator
        // are removed here and swapped back by swapDescriptionAndData. Two-column layouts keep
        // both and hide the toggle button.
        if (CommonActivity.SKY_BOX) {
            containerView.setVisibility(View.GONE);
        } else {
            if (!twoColumn) {
                containerView.removeView(separatorView);
                containerView.removeView(descriptionWebView);
            } else {
                descriptionBtn.setVisibility(View.GONE);
            }

            descriptionWebView.setWebViewClient(new ObjectDescriptionWebViewClient(getActivity()));
            descriptionWebView.setBackgroundColor(0xff000000);
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.getSettings().setAllowFileAccess(true);
            descriptionWebView.getSettings().setMinimumFontSize(16);
        }

        // These builds have no More menu.
        if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL || CommonActivity.STARRY_NIGHT_EDU ||
                CommonActivity.SKY_BOX) moreBtn.setVisibility(View.GONE);

        if (!CommonActivity.SKY_SAFARI_PRO &&
                !GPBLManager.isGPBLPurchased("com.norvelin.skysafari6plus.galaxyview") &&
                !GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.galaxyview")) {
            galaxyViewBtn.setVisibility(View.GONE);
        }

        if (CommonActivity.SKY_BOX) {
            goToBtn.setVisibility(View.GONE);
        }

        // Must run before the adapter is created, since the adapter's count is numPairs; with
        // firstTime set it also finds resources and sets button visibility.
        loadObjectInfo(true);

        listAdapter = new MyListAdapter();
        mainList.setAdapter(listAdapter);

        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        Utility.colorize(centerBtn.getRootView(), true, false);
        Utility.colorize(audioView, true, true);

        adjustToolbarColor();
        if (!SkySafariActivity.isNightVision()) mainToolbar.getBackground().setColorFilter(null);

        // Restores the last single-column choice. The default shows the description for
        // SKY_SAFARI_LITE and SKY_BOX, but SKY_BOX never swaps because it uses the pager.
        if (!twoColumn) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean showDescription =
                    prefs.getBoolean(SHOW_DESCRIPTIONS_KEY, CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_BOX);
            if (!CommonActivity.SKY_BOX && showDescription) swapDescriptionAndData();
        }

        // One handler serves every row's time button; each row encodes its index in the button
        // tag.
        timeButtonHandler = new TimeButtonHandler();

        return mainView;
    }

    /**
     * Also called directly from handleAudioBtns to end a tour. It resets both buttons and flags,
     * frees the player and lifts the ambient-sound ducking.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        setAudioTourBtnPlaying(false);
        setPronounceBtnPlaying(false);
        playingAudioTour = false;
        playingPronunciation = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        AmbientSoundMgr.duck(false);
    }

    /**
     * Disabled while a pronunciation plays, so it cannot be restarted mid-clip.
     */
    private void setPronounceBtnPlaying(boolean playing) {
        pronounceBtn.setEnabled(!playing);
    }

    /**
     * Toggles between the pause label and muted icon and the play label and sound icon.
     */
    private void setAudioTourBtnPlaying(boolean playing) {
        if (playing) {
            audioTourBtn.setText(R.string.objectinfo_pauseaudio);
            audioTourBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_muted, 0, 0, 0);
        } else {
            audioTourBtn.setText(R.string.objectinfo_audioTour);
            audioTourBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound, 0, 0, 0);
        }
    }

    /**
     * Go-to, align and center return to the chart afterwards; description, More, the audio buttons
     * and galaxy view keep this screen.
     */
    @Override
    public void onClick(View view) {
        if (view == centerBtn) {
            handleCenterBtn();
        } else if (view == goToBtn) {
            if (goToDoesOrbit) {
                SkySafariActivity.currentInstance.orbitModeTapped();
                popToFragmentNamed(null);
            } else {
                // For push mounts the chart pans toward the scope and shows the selected object's
                // leader instead of slewing.
                if (Telescope.isPushMount()) {
                    SkySafariActivity.currentInstance.chartView.startPanToTelescope();
                    SkyChart.showSelectedObjectLeader(true);
                } else {
                    SkySafariActivity.currentInstance.slewScope();
                }
                popToFragmentNamed(null);
            }
        } else if (view == alignBtn) {
            SkySafariActivity.currentInstance.alignScopeWithConfirm();
            popToFragmentNamed(null);
        } else if (view == descriptionBtn) {
            swapDescriptionAndData();
        } else if (view == moreBtn) {
            handleMoreBtn();
        } else if (view == audioTourBtn) {
            handleAudioBtns(audioTourBtn);
        } else if (view == pronounceBtn) {
            handleAudioBtns(pronounceBtn);
        } else if (view == galaxyViewBtn) {
            // Galaxy view is refused with an alert while the chart is in orbit mode.
            if (SkyChart.inOrbitMode()) {
                String title = getString(R.string.galaxyview_title);
                String message = getString(R.string.generic_noGalaxyViewInOrbitMode);
                Utility.showAlert(getActivity(), title, message, null);
            } else {
                addFragment(new GalaxyViewFragment(), R.id.objectInfo_mainViewContent);
            }
        }
    }

    /**
     * Builds a popup themed for night vision or normal mode on each tap; each item runs its action
     * and then dismisses the popup.
     */
    private void handleMoreBtn() {
        boolean isNightmode = SkySafariActivity.isNightVision();
        Context contextThemeWrapper = new ContextThemeWrapper(SkySafariActivity.currentInstance,
                isNightmode ? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme);
        final PopupWindow moreMenu = new PopupWindow(contextThemeWrapper);
        LayoutInflater layoutInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View menuView = layoutInflater.inflate(R.layout.object_info_more_menu, null);

        final Button showObservationsBtn = (Button) menuView.findViewById(R.id.objectInfo_showObservationsBtn);
        final Button createNewObservationBtn = (Button) menuView.findViewById(R.id.objectInfo_createNewObservationBtn);
        final Button addToObservingListBtn = (Button) menuView.findViewById(R.id.objectInfo_addToObservingListBtn);
        final Button showListsContainingObjectBtn =
                (Button) menuView.findViewById(R.id.objectInfo_showListsContainingObjectBtn);
        final Button showDSSImageBtn = (Button) menuView.findViewById(R.id.objectInfo_showDSSImageBtn);

        View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == showObservationsBtn) {
                    showAllObservations();
                } else if (view == createNewObservationBtn) {
                    SkySafariActivity.currentInstance.createNewObservation();
                } else if (view == addToObservingListBtn) {
                    SkySafariActivity.currentInstance.addToObservingList();
                } else if (view == showListsContainingObjectBtn) {
                    showListsContainingObject();
                } else if (view == showDSSImageBtn) {
                    showDSSImage();
                }
                moreMenu.dismiss();
            }
        };

        showObservationsBtn.setOnClickListener(menuClickListener);
        createNewObservationBtn.setOnClickListener(menuClickListener);
        addToObservingListBtn.setOnClickListener(menuClickListener);
        showListsContainingObjectBtn.setOnClickListener(menuClickListener);
        showDSSImageBtn.setOnClickListener(menuClickListener);

        Utility.colorize(menuView, true, true);

        moreMenu.setContentView(menuView);
        moreMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        moreMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        moreMenu.setFocusable(true);

        // measure(0, 0) passes UNSPECIFIED for both dimensions, giving the menu's natural height
        // before it is shown. Offsetting the drop-down upward by that height plus the button's
        // height places the menu above the More button instead of below it.
        menuView.measure(0, 0);
        int height = menuView.getMeasuredHeight() + moreBtn.getMeasuredHeight();

        moreMenu.showAsDropDown(moreBtn, 0, -height, Gravity.TOP);
    }

    /**
     * Restores the captured object as the selection before centering, because the chart selection
     * may have changed. Row time buttons also end here after setting the date.
     */
    private void handleCenterBtn() {
        SkyChart.setSelectedObject(skyObjectID);
        SkySafariActivity.currentInstance.centerSelectedObject();
        popToFragmentNamed(null);
    }

    /**
     * Accepts only types from TYPE_SINGLE_STAR up to, but not including, TYPE_NON_DEEP_SKY. The
     * type comes from the current chart selection, while the viewer is given the captured
     * skyObjectID.
     */
    private void showDSSImage() {
        SkyObject skyObj = SkyChart.getSelectedObject();
        char type = skyObj.getType(skyObj.cSkyObjectPtr);
        if (type < SkyObject.TYPE_SINGLE_STAR || type >= SkyObject.TYPE_NON_DEEP_SKY) {
            String title = "DSS Image Viewer";
            String message = "The selected object needs to be a star or deep sky object.";
            Utility.showAlert(getActivity(), title, message, null);
        } else {
            DSSViewerFragment dssViewerFragment = new DSSViewerFragment();
            dssViewerFragment.skyObjectID = skyObjectID;
            addFragment(dssViewerFragment, R.id.mainContentView);
        }
    }

    /**
     * Passes a one-object map built from the captured ID, so the lists screen shows only lists
     * holding this object.
     */
    private void showListsContainingObject() {
        ObservingListsFragment observingListsFragment = new ObservingListsFragment();
        observingListsFragment.requiredSkyObjectDict = SkyObjectHashMap.createWithSkyObjectID(skyObjectID);
        addFragment(observingListsFragment, R.id.mainContentView);
    }

    /**
     * Same one-object map, here limiting the observations screen to this object.
     */
    private void showAllObservations() {
        ObservationsFragment observationsFragment = new ObservationsFragment();
        observationsFragment.skyObjectHashMap = SkyObjectHashMap.createWithSkyObjectID(skyObjectID);
        addFragment(observationsFragment, R.id.mainContentView);
    }

    /**
     * Chooses the direction by whether the WebView is attached: if it is, the description is
     * showing and the list comes back, and the reverse otherwise. The button then names the view
     * it would switch to. The new state is saved so the next open restores it.
     */
    private void swapDescriptionAndData() {
        boolean descriptionOn = true;
        if (descriptionWebView.getParent() != null) {
            containerView.removeView(descriptionWebView);
            containerView.addView(mainList);
            descriptionBtn.setText(R.string.generic_description);
            descriptionBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_description, 0, 0);
            descriptionOn = false;
        } else {
            containerView.removeView(mainList);
            containerView.addView(descriptionWebView);
            descriptionBtn.setText(R.string.generic_data);
            descriptionBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_data, 0, 0);
        }
        Utility.colorize(descriptionBtn, true, true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_DESCRIPTIONS_KEY, descriptionOn);
        // commit writes synchronously, so the choice is stored before the method returns.
        editor.commit();
    }

    /**
     * Reloads at most once per second and only while the list is idle. With the last reload at
     * t=0, a call at 500 ms is skipped and one at 1200 ms reloads; the first call always passes
     * because lastTimeChanged starts at 0.
     */
    public void timeChanged() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastTimeChanged > 1000 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            lastTimeChanged = currentTime;
            loadObjectInfo(false);
        }
    }

    /**
     * Returns a query suffix, not a path: ?cssfile= plus the data prefix and one of four
     * stylesheets, chosen by two-column or tablet layout and by night vision. Callers append it to
     * a page URL, and the generic-description code strips the prefix back off to get the resource
     * path.
     */
    private String getCSSFileString() {
        String fileName;
        if (twoColumn || SkySafariActivity.isRunningOnTablet(getActivity())) {
            if (SkySafariActivity.isNightVision()) {
                fileName = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/NightVision-iPad.css";
            } else {
                fileName = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/Onyx-iPad.css";
            }
        } else {
            if (SkySafariActivity.isNightVision()) {
                fileName = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/NightVision.css";
            } else {
                fileName = "?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/Onyx.css";
            }
        }
        return fileName;
    }

    /**
     * Adds 1/24 to the chart's time-zone value when daylight time is on, so -0.25 becomes about
     * -0.2083.
     */
    static double getAdjustedTimeZone() {
        double timeZone = SkyChart.getTimeZone();
        if (SkyChart.isDaylightTime()) timeZone += (1 / 24d);
        return timeZone;
    }

    /**
     * Builds a local date-time from a time row and the nearest Date row above it. The time is the
     * value up to the first comma, or up to the first newline if there is no comma, so "21:15,
     * west" gives 21:15. The backward walk stops at a Date row or a section header. Reaching a
     * header first, or parsing to an infinite value, returns 0.
     */
    private double julianDateForPosition(int position) { // position of Time entry
        String str = infoPairs[position].value;
        int newlineIndex = str.contains(",") ? str.indexOf(",") : str.indexOf("\n");
        str = str.substring(0, newlineIndex).trim();
        String dateString;
        while (true) {
            SkyObjectInfoString pair = infoPairs[--position];
            if (pair.label == null || pair.label.equals("Date")) break;
        }
        if (infoPairs[position].label != null) {
            dateString = infoPairs[position].value;
            dateString = dateString.trim();
            dateString += (" " + str);
        } else {
            System.out.println("Error locating Date entry");
            return 0;
        }

        double jd = SkyChart.parseLocalDateTime(dateString);

        if (Double.isInfinite(jd)) {
            System.out.println("Error parsing Date/Time string: " + dateString);
            return 0;
        }

        return jd;
    }

    /**
     * True only for the exact labels Rises, Culminates and Sets; the comparison is case-sensitive.
     */
    private boolean needsButton(String label) {
        return label.equals("Rises") || label.equals("Culminates") || label.equals("Sets");
    }

    /**
     * Jumps the chart to the event time stored in the tapped row. It unlocks the selection, leaves
     * real-time mode, sets the Julian date, then centers the captured object and returns to the
     * chart. Tags below the base and rows with an infinite jd do nothing.
     */
    private class TimeButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Tag 1003, for example, reads infoPairs[3].jd.
            int tag = (Integer) v.getTag();
            if (tag >= ObjectInfoFragment.EVENT_BTN_TAG_BASE) {
                double julianDate = infoPairs[tag - ObjectInfoFragment.EVENT_BTN_TAG_BASE].jd;
                if (!Double.isInfinite(julianDate)) {
                    SkyChart.setSelectedObjectLocked(false);
                    SkySafariActivity skySafariActivity = SkySafariActivity.currentInstance;
                    skySafariActivity.settings.setRealTime(false);
                    skySafariActivity.setJulianDate(julianDate);
                    handleCenterBtn();
                }
            }
        }
    }

    /**
     * One page of the SKY_BOX pager showing the data rows; SkyBoxPagedInfoAdapter assigns
     * listAdapter before the page's view is created.
     */
    public static class SkyBoxListFragment extends CommonFragment {
        ListView mainPagedList;
        ListAdapter listAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mainView = mainPagedList = new ListView(inflater.getContext());

            AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Reports scrolling to the live outer fragment, so its timeChanged throttle
                    // also waits for this paged list.
                    currentInstance.scrollState = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            };
            mainPagedList.setOnScrollListener(scrollListener);

            // With no adapter assigned, the list stays empty.
            if (listAdapter != null) mainPagedList.setAdapter(listAdapter);
            Utility.removeOverscroll(mainPagedList);
            mainPagedList.setDivider(null);
            return mainPagedList;
        }
    }

    /**
     * Public entry that behaves like a tap on the audio tour button: it starts, pauses or resumes
     * the tour.
     */
    public void playAudioTour() {
        handleAudioBtns(audioTourBtn);
    }

    /**
     * Three cases. If the player is playing, it is paused. If a paused tour exists and the tour
     * button was tapped, it resumes. Otherwise any old player is released and a fresh one loads
     * the tapped button's clip. Both buttons are reset to idle first, so only a branch that ends
     * up playing marks them again.
     */
    private void handleAudioBtns(Button btn) {
        setPronounceBtnPlaying(false);
        setAudioTourBtnPlaying(false);

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // Pausing normally lifts the ducking and keeps the player for a later resume. Tapping
            // pronounce during a tour instead ends the tour fully through onCompletion.
            if (!playingAudioTour || btn != pronounceBtn) {
                AmbientSoundMgr.duck(false);
            } else {
                onCompletion(mediaPlayer);
            }
        } else if (mediaPlayer != null && playingAudioTour && btn == audioTourBtn) {
            mediaPlayer.start();
            setAudioTourBtnPlaying(playingAudioTour);
            setPronounceBtnPlaying(playingPronunciation);
            AmbientSoundMgr.duck(true);
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            try {
                // A null path leaves a fresh idle player with no source, and nothing plays.
                String filePath = btn == audioTourBtn ? audioTourFilePath : pronounceFilePath;
                if (filePath != null) {
                    AssetFileDescriptor assetFileDescriptor = Utility.getAssetFileDescriptor(filePath);
                    // The descriptor's offset and length select the clip inside the packed asset
                    // file, so the player reads only that slice.
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    assetFileDescriptor.close();
                    // prepare is synchronous and blocks until the clip is ready to start.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    setAudioTourBtnPlaying(btn == audioTourBtn);
                    setPronounceBtnPlaying(btn == pronounceBtn);
                    playingAudioTour = btn == audioTourBtn;
                    playingPronunciation = btn == pronounceBtn;
                    AmbientSoundMgr.duck(true);
                }
            } catch (IOException
                    e) {
                // On a read failure the player is released and dropped, so the next tap tries again
                // from scratch.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        // Re-applies theme colors because the button icons may have just been replaced.
        Utility.colorize(audioView, true, true);
    }

    /**
     * Reads the outer infoPairs and numPairs directly, so each draw shows the latest load.
     * Data-set observers are ignored; refreshes come from invalidateViews or the pager's
     * notifyDataSetChanged. Rows report as disabled, so only their time buttons respond to taps.
     */
    private class MyListAdapter implements ListAdapter {

        @Override
        public int getCount() {
            return numPairs;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        /**
         * Inflates a new view on every call without reusing convertView. A null label gives a
         * section header; any other label gives a label/value row, with a time button when the
         * row's jd is finite and the build is not SKY_BOX.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            View timeBtn = null;
            boolean nightMode = SkySafariActivity.isNightVision();

            if (position < numPairs) {
                SkyObjectInfoString pair = infoPairs[position];
                if (pair.label == null) {  // section header
                    view = getActivity().getLayoutInflater().inflate(R.layout.object_info_section, null);
                    TextView titleTV = (TextView) view.findViewById(R.id.objectInfo_sectionTitle);
                    titleTV.setText(infoPairs[position].value);
                    // Night vision uses dark red shades; otherwise grey.
                    if (nightMode) {
                        titleTV.setBackgroundColor(0xff330000);
                        titleTV.setTextColor(0xffaa0000);
                    } else {
                        titleTV.setBackgroundColor(0xff333333);
                        titleTV.setTextColor(0xffbfbfbf);
                    }

                    if (CommonActivity.FOR_CHROME)  // scale to 140%
                        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.4f * titleTV.getTextSize());
                } else {

                    view = getActivity().getLayoutInflater().inflate(R.layout.object_info_row, null);

                    if (!Double.isInfinite(pair.jd) && !CommonActivity.SKY_BOX) {
                        timeBtn = view.findViewById(R.id.objectInfo_time_btn);
                        Button timeBtnActual = (Button) timeBtn;
                        timeBtnActual.setVisibility(View.VISIBLE);
                        // The tag is the row index offset by EVENT_BTN_TAG_BASE, so the shared
                        // handler can find the row.
                        timeBtnActual.setTag(position + EVENT_BTN_TAG_BASE);
                        timeBtnActual.setOnClickListener(timeButtonHandler);
                    }
                    TextView infoLabel = (TextView) view.findViewById(R.id.objectInfo_label);
                    TextView infoValue = (TextView) view.findViewById(R.id.objectInfo_value);
                    // setTextSize(float) takes sp. The FOR_CHROME branch below reads the size back
                    // in pixels and applies 1.4 times the label's pixel size to both texts.
                    infoLabel.setTextSize(15f);
                    infoLabel.setText(infoPairs[position].label);
                    infoValue.setText(infoPairs[position].value);

                    // scale to 140%
                    if (CommonActivity.FOR_CHROME) {
                        float textSize = 1.4f * infoLabel.getTextSize();
                        infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        infoValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                }
            }

            // Coloring runs after the content is set, so it applies to the finished row; the time
            // button gets its own pass.
            Utility.colorize(view, true, false);
            if (timeBtn != null) Utility.colorize(timeBtn, true, true);

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return numPairs == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return false;
        }
    }

    /**
     * Stops and frees any player when the screen leaves the foreground, so a clip does not keep
     * playing. It also lifts ducking and deletes sound.m4a from the external storage folder.
     */
    @Override
    public void onPause() {
        if (mediaPlayer != null) {
            AmbientSoundMgr.duck(false);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            File extDir = Utility.getExternalStorageDirForSkySafari();
            File sound = new File(extDir, "sound.m4a");
            sound.delete();
        }
        super.onPause();
    }

    /**
     * Loads the description into a WebView that has no page yet. Single-column layouts arrive here
     * unloaded, because loadObjectInfo loads it directly only in two-column mode.
     */
    @Override
    public void onResume() {
        if (descriptionWebView.getUrl() == null) {
            descriptionWebView.loadUrl(Utility.localizedUrl(descriptionURL));
        }
        super.onResume();
    }

    /**
     * Clears the static reference so nested pages no longer reach this destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }

    /**
     * Does nothing when no object is selected. Every call recomputes the ephemeris and refills
     * infoPairs. Only the first call also finds resource files and sets button and pane
     * visibility; later calls just redraw.
     */
    private void loadObjectInfo(boolean firstTime) {
        SkyObject skyObject = SkyChart.getSelectedObject();
        if (skyObject == null) return;

        boolean goToObjEnabled = CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL;
        SkyChart.computeObjectEphemeris(skyObject.cSkyObjectPtr);
        // numPairs takes the returned count, and the array holds MAX_PAIRS entries.
        numPairs = SkyChart.fillSkyObjectInfoStrings(skyObject.cSkyObjectPtr, infoPairs, MAX_PAIRS,
                true, goToObjEnabled);

        if (firstTime) {
            audioTourBtn.setVisibility(View.GONE);
            pronounceBtn.setVisibility(View.GONE);
            char objType = skyObject.getType(skyObject.cSkyObjectPtr);
            String category = "";

            long objNum = 0;
            // The type code chooses the resource folder, and SKY_BOX builds use short variants for
            // four of them. A type outside every range leaves category empty.
            if (objType >= SkyObject.TYPE_SINGLE_STAR && objType <= SkyObject.TYPE_NON_STAR) {
                if (CommonActivity.SKY_BOX) category = "ShortStars";
                else category = "Stars";
            } else if (objType >= SkyObject.TYPE_DEEP_STAR && objType <= SkyObject.TYPE_NON_DEEP_SKY) {
                if (CommonActivity.SKY_BOX) category = "ShortDeepSky";
                else category = "DeepSky";
            } else if (objType == SkyObject.TYPE_SPACECRAFT) {
                category = "Spacecraft";
            } else if (objType >= SkyObject.TYPE_PLANET && objType <= SkyObject.TYPE_COMET) {
                if (CommonActivity.SKY_BOX) category = "ShortSolarSystem";
                else category = "SolarSystem";
            } else if (objType == SkyObject.TYPE_CONSTELLATION) {
                if (CommonActivity.SKY_BOX) category = "ShortConstellations";
                else category = "Constellations";
            } else if (objType == SkyObject.TYPE_ASTERISM) {
                category = "Asterisms";
            } else if (objType == SkyObject.TYPE_METEOR_SHOWER) {
                category = "Meteors";
            } else if (objType == SkyObject.TYPE_SATELLITE) {
                // For satellites, the number used in file lookups is the planet's number, or 0
                // when Planet.getPlanet finds none.
                Planet planet = Planet.getPlanet(skyObject);
                category = "Satellites";
                if (planet != null) {
                    objNum = planet.getNumber(planet.cSkyObjectPtr);
                }
            }

            // Up to 16 names are tried in order. The loop keeps searching while a description, an
            // owned tour or an owned pronunciation is still missing.
            String[] goodNames = new String[16];
            int numGoodNamesFound = SkyChart.getSkyObjectNameArray(skyObject.cSkyObjectPtr, goodNames, 16);
            for (int i = 0; i < numGoodNamesFound; i++) {
                if (!hasDescription || (hasAudioTour && audioTourFilePath == null) || (hasPronounce &&
                        pronounceFilePath == null)) {
                    String goodName = goodNames[i];
                    if (goodName != null) {
                        goodName = goodName.replace("/", "");
                        if (hasAudioTour && audioTourFilePath == null) {
                            String fileName = findFilenameForObjectInDirectory(goodName, objNum, "SkyAudio", "", ".mp4");
                            if (fileName != null) audioTourFilePath = "SkyAudio" + File.separator + fileName;
                        }
                        if (hasPronounce && pronounceFilePath == null) {
                            String fileName = findFilenameForObjectInDirectory(goodName, objNum, "Pronunciations", "",
                                    ".mp3");
                            if (fileName != null)
                                pronounceFilePath = "Pronunciations" + File.separator + fileName;
                        }

                        // Both buttons were hidden at the start and are shown as soon as a clip
                        // path exists.
                        if (audioTourFilePath != null) audioTourBtn.setVisibility(View.VISIBLE);
                        if (pronounceFilePath != null) pronounceBtn.setVisibility(View.VISIBLE);


                        String subDir = "SkyInfo/EN";
                        String fileName = findFilenameForObjectInDirectory(goodName, objNum, category, subDir, ".html");
                        if (fileName != null) {
                            hasDescription = true;
                            // For example: prefix + SkyInfo/EN/DeepSky/<encoded file name> +
                            // ?cssfile=<stylesheet>.
                            descriptionURL =
                                    SkySafariData.SKYSAFARIDATA_PREFIX + subDir + File.separator +
                                            category + File.separator + Utility.urlEncodeKeepingSpaces(fileName) +
                                            getCSSFileString();
                            // Only the two-column layout loads here; single-column waits for
                            // onResume.
                            if (twoColumn) descriptionWebView.loadUrl(Utility.localizedUrl(descriptionURL));

                            // SKY_BOX also looks for a tips page with the same file name under
                            // SkyTips/EN.
                            if (CommonActivity.SKY_BOX) {
                                subDir = "SkyTips/EN";
                                String relPath = subDir + File.separator + category + File.separator +
                                        Utility.urlEncodeKeepingSpaces(fileName);
                                if (Utility.zipResourceExists(relPath)) {
                                    hasObservingTips = true;
                                    observingTipsURL = SkySafariData.SKYSAFARIDATA_PREFIX + relPath +
                                            getCSSFileString();
                                }
                            }
                        }
                    }
                }
            }

            // Fallback: SkyChart builds an HTML description, which is written to Info.html in the
            // cache directory, and the current stylesheet is copied beside it.
            if (!hasDescription) {
                String description = SkyChart.makeGenericSkyObjectDescription(skyObject.cSkyObjectPtr);
                if (description != null) {
                    File cacheDir = SkySafariActivity.currentInstance.getCacheDir();
                    File infoFile = new File(cacheDir, "Info.html");
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(infoFile);
                        fileOutputStream.write(description.getBytes());
                        fileOutputStream.close();
                        descriptionURL = infoFile.getCanonicalPath();

                        String cssRes = getCSSFileString();
                        // Removing the query key and prefix leaves the resource path, e.g.
                        // SkyInfo/Onyx.css, whose last segment, Onyx.css, becomes the copied
                        // file's name.
                        cssRes = cssRes.replace("?cssfile=" + SkySafariData.SKYSAFARIDATA_PREFIX, "");

                        // copy the stylesheet next to the generated page
                        InputStream cssIn = Utility.inputStreamForZipResource(cssRes);
                        if (cssIn != null) {
                            String fileName = cssRes.substring(cssRes.lastIndexOf("/") + 1, cssRes.length());
                            File tempCss = new File(cacheDir, fileName);

                            Utility.copyToFile(cssIn, tempCss);
                            String fileURL = "file://" + descriptionURL + "?cssfile=" + "file://" + tempCss.getAbsolutePath();
                            descriptionURL = fileURL;
                            hasDescription = true;
                            if (twoColumn) descriptionWebView.loadUrl(Utility.localizedUrl(descriptionURL));
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            // SKY_BOX tips fallback. First a page named after the object's type name, read with
            // sky language 0 and then restored, is tried; failing that, the generic tips page.
            if (CommonActivity.SKY_BOX && !hasObservingTips) {
                int saveLang = SkyData.getSkyLanguage();
                SkyData.setSkyLanguage(0);
                String objTypeName = skyObject.getTypeName(skyObject.cSkyObjectPtr);
                SkyData.setSkyLanguage(saveLang);

                String subDir = "SkyTips/EN";
                String relPath = subDir + File.separator + category + File.separator + objTypeName + ".html";
                if (Utility.zipResourceExists(relPath)) {
                    observingTipsURL = SkySafariData.SKYSAFARIDATA_PREFIX + relPath + getCSSFileString();
                    hasObservingTips = true;
                } else {
                    relPath = SKYTIPS_DIRECTORY + File.separator + GENERIC_TIP_FILENAME;
                    if (Utility.zipResourceExists(relPath)) {
                        observingTipsURL = SkySafariData.SKYSAFARIDATA_PREFIX + relPath + getCSSFileString();
                        hasObservingTips = true;
                    }
                }
            }


            // SKY_BOX shows description, tips and data as pager pages built from the flags just
            // set. Other layouts hide the description parts when none was found.
            if (CommonActivity.SKY_BOX) {
                SkyBoxPagedInfoAdapter skyBoxPagedInfoAdapter =
                        new SkyBoxPagedInfoAdapter(getChildFragmentManager());
                viewPager.setAdapter(skyBoxPagedInfoAdapter);
                descriptionBtn.setVisibility(View.GONE);
            } else {
                if (twoColumn) {
                    if (!hasDescription) {
                        separatorView.setVisibility(View.GONE);
                        descriptionWebView.setVisibility(View.GONE);
                    }
                } else {
                    descriptionBtn.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            // Later refreshes only redraw the rows from the refilled infoPairs.
            if (CommonActivity.SKY_BOX && viewPager != null && viewPager.getAdapter() != null) {
                viewPager.getAdapter().notifyDataSetChanged();
            } else if (mainList != null) {
                mainList.invalidateViews();
            }
        }
    }

    /**
     * Numbers only the pages that exist, with data always last. With description and tips the
     * pages are 0, 1 and 2. With only tips they are -1, 0 and 1, and with neither, data is page 0.
     * A value of -1 never matches a position.
     */
    private class SkyBoxPagedInfoAdapter extends FragmentStatePagerAdapter {
        private int descriptionPageNum;
        private int tipsPageNum;
        private int dataPageNum;

        public SkyBoxPagedInfoAdapter(FragmentManager fm) {
            super(fm);
            descriptionPageNum = !hasDescription ? -1 : 0;
            tipsPageNum = !hasObservingTips ? -1 : descriptionPageNum + 1;
            dataPageNum = Math.max(descriptionPageNum, tipsPageNum) + 1;
        }

        /**
         * Creates a fresh page per position; a position matching no page returns null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == descriptionPageNum) {
                fragment = new SSPagedWebViewFragment();
                ((SSPagedWebViewFragment) fragment).url = descriptionURL;
            } else if (position == tipsPageNum) {
                fragment = new SSPagedWebViewFragment();
                if (observingTipsURL != null) ((SSPagedWebViewFragment) fragment).url = observingTipsURL;
            } else if (position == dataPageNum) {
                fragment = new SkyBoxListFragment();
                ((SkyBoxListFragment) fragment).listAdapter = new MyListAdapter();
            }
            return fragment;
        }

        /**
         * Data is always the last page, so the count is its index plus one.
         */
        @Override
        public int getCount() {
            return dataPageNum + 1;
        }

        /**
         * Titles follow the same page numbers; any other position gets no title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return position == descriptionPageNum ? getString(R.string.generic_description) :
                    position == tipsPageNum ? getString(R.string.generic_observingtips) :
                            position == dataPageNum ? getString(R.string.generic_data) :
                                    null;
        }
    }
}
