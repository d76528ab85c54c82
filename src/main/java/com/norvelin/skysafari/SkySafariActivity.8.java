/*
 * Main sky-chart screen that keeps the chart's side controls in step with shared chart, settings
 * and telescope state. refreshHighlightedList loads the highlighted list into SkyChart and sets
 * hasCurrentList, which positionChartButtons then reads to size and lift the zoom/fly button
 * column above the telescope or time-flow panel. Time-flow methods push the multiplier from
 * settings into SkyChart's animation step and render the multiplier button's label with singular
 * or plural units. Other methods restart timers after an interruption, lock or free screen
 * rotation, step through the highlighted list, and open web, store and camera fragments in the
 * main content view.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SkySafariActivity extends CommonActivity
        implements Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener,
        MediaPlayer.OnCompletionListener, View.OnClickListener,
        View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener,
        ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback {
    /**
     * Static handle to the running activity, used here as the Context for reading preferences in
     * readExtensionDatabases.
     */
    public static SkySafariActivity currentInstance;
    RelativeLayout chartViewHolder;
    ChartView chartView;
    View chartButtons;
    View centerBtnSpacer;
    /**
     * While true, restartTimers returns at once without restarting any timer.
     */
    boolean doingLiveAdjust;
    /**
     * When set, restartTimers forces the HUD on and registerSensorListeners passes 1 instead of 3.
     */
    boolean compassOn;
    TextView centerCoordsLabel;
    TextView fovLabel;
    TextView fpsLabel;
    View scopeControlView;
    ScopeController scopeController;
    ImageView imageView;
    VideoView videoView;
    ImageButton zoomInBtn, flyInBtn;
    ImageButton currentListBtn;
    /**
     * Any nonzero value makes restartTimers resume time flow.
     */
    int timeFlowSign;
    UnderlinedButton timeFlowMultiplierBtn;
    View timeFlowView;
    SelectableTimeLabel timeFlowTimeLabel;
    View scopeControlCEAlignView;
    String pronounceFilePath;
    SensorFusion sensorFusion;
    Settings settings;
    SkyBox skyBox;
    private TimeFlowUnitsController timeFlowUnitsController;
    /**
     * Written only by refreshHighlightedList and read when deciding button visibility and the
     * button column's height.
     */
    private boolean hasCurrentList;
    ProgressDialog progressDialog;
    /**
     * Writes up to eight decimals and drops trailing zeros, so 2.5 gives "2.5" and 3.0 gives "3".
     */
    private DecimalFormat multiplierFormatter = new DecimalFormat("#.########");

    /**
     * Position buttons with regards to Zoom in and Zoom out buttons
     */
    public void positionChartButtons() {
        // SkyBox builds and a chart that is not created yet skip all layout work.
        if (SKY_BOX || chartView == null) {
            return;
        }
        // Starts visible on every pass; one of the cramped cases below hides it again.
        centerBtnSpacer.setVisibility(View.VISIBLE);
        float scaleFactor = chartView.getScaleFactor();
        float defaultMargin = 10 * scaleFactor;
        int marginBottom = (int) defaultMargin;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int listBtnHeight = (int) (35 * scaleFactor);
        int zoomFlyBtnsWidth = zoomInBtn.getWidth();
        if (zoomFlyBtnsWidth == 0) {  // width is 0 until the button has been laid out
            zoomFlyBtnsWidth = flyInBtn.getWidth();
        }
        if (scopeControlView.getVisibility() == View.VISIBLE && !scopeController.doingCEAlignment()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int scopeContolsWidth = scopeControlView.getWidth();
            // True when the width left beside the panel is narrower than two zoom buttons plus one
            // margin. For example, a 1080 px screen, a 900 px panel, 100 px buttons and a 30 px
            // margin leave 180 < 230, so the buttons are raised by the panel height.
            boolean spaceAvailable = (size.x - scopeContolsWidth) < (2 * zoomFlyBtnsWidth + defaultMargin);
            View slewRatePanel = scopeController.getSlewRatePanel();
            int slewRatePanelHeight = 0;
            if (slewRatePanel.getVisibility() == View.VISIBLE) {
                slewRatePanelHeight = slewRatePanel.getHeight();
                // fudge factor, but the height can be 0 here
                if (slewRatePanelHeight == 0) {
                    // Forces a measure pass so a panel that is visible but not laid out yet still
                    // reports a usable height.
                    slewRatePanel.measure(2000, 2000);
                    slewRatePanelHeight = slewRatePanel.getMeasuredHeight();
                }
            }
            if (spaceAvailable) {
                marginBottom = scopeControlView.getHeight();
                if (hasCurrentList && slewRatePanelHeight > 0) {
                    height = slewRatePanelHeight + listBtnHeight + (int) (16 * scaleFactor);
                }
            } else {
                if (hasCurrentList) {
                    // In the other branch the column's height is stretched to cover the panel, the
                    // slew panel and the list button, and the spacer is dropped.
                    height = scopeControlView.getHeight() + slewRatePanelHeight + listBtnHeight;
                    centerBtnSpacer.setVisibility(View.GONE);
                }
            }
        } else if (timeFlowView.getVisibility() == View.VISIBLE) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int timeFlowWidth = timeFlowView.getWidth();
            boolean spaceAvailable = (size.x - timeFlowWidth) < (2 * zoomFlyBtnsWidth + defaultMargin);
            if (spaceAvailable) {
                marginBottom = timeFlowView.getHeight();
            } else {
                // Orbit mode also takes the taller layout even when there is no highlighted list.
                if (hasCurrentList || SkyChart.inOrbitMode()) {
                    height = timeFlowView.getHeight() + listBtnHeight;
                    centerBtnSpacer.setVisibility(View.GONE);
                }
            }
        }
        // Only the bottom margin and the height are changed. The holder must be asked to lay out
        // again for them to take effect.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chartButtons.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, marginBottom);
        layoutParams.height = height;
        chartViewHolder.requestLayout();
    }

    private void pronounceObject() {
        // Nothing plays unless pronounceFilePath was set beforehand. An IOException from opening
        // or preparing the asset is swallowed, so a missing sound just stays silent.
        MediaPlayer mpPronounce = new MediaPlayer();
        try {
            if (pronounceFilePath != null) {
                AssetFileDescriptor fd = Utility.getAssetFileDescriptor(pronounceFilePath);
                mpPronounce.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                mpPronounce.prepare();
                mpPronounce.start();
            }
        } catch (IOException ignored) {
        }
    }

    public void readExtensionDatabases() {
        // A purchase counts only if its "inactive" preference flag is not true. The two results
        // are passed straight to SkyChart to decide which optional catalogs get read.
        boolean ucac5Purchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari6pro.ucac5_extension");
        boolean pgcPurchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari6pro.pgc_extension");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(currentInstance);
        if (prefs.getBoolean("com.norvelin.skysafari6pro.ucac5_extension" + StoreFragment.INACTIVE_SUFFIX, false)) {
            ucac5Purchased = false;
        }
        if (prefs.getBoolean("com.norvelin.skysafari6pro.pgc_extension" + StoreFragment.INACTIVE_SUFFIX, false)) {
            pgcPurchased = false;
        }
        SkyChart.readOptionalCatalogs(ucac5Purchased, pgcPurchased);
    }

    void refreshHighlightedList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty or missing name clears the highlights. A name ending in ".skylist" is read as
        // an observing list, and any other name as an ObjectList.
        String listName = prefs.getString("HighlightedListName", "");
        SkyChart.setDrawHilitedObjectCircles(true);
        SkyChart.setDrawHilitedObjectLabels(true);
        if (listName == null || listName.length() == 0) {
            SkyChart.setHilitedObjects(null, 0);
            hasCurrentList = false;
        } else {
            SkyObjectID skyObjectIDs[] = null;
            int count = 0;
            if (listName.endsWith(".skylist")) {
                ObservingList list = ObservingListsMgr.getHighLightedList();
                if (list != null) {
                    ArrayList<SkyObjectHashMap> objects = list.getSortedAndFilteredObjects();
                    // If the observing list cannot be found, the IDs stay null and count stays 0,
                    // yet hasCurrentList still becomes true below.
                    skyObjectIDs = new SkyObjectID[objects.size()];
                    for (SkyObjectHashMap skyObjectHashMap : objects) {
                        skyObjectIDs[count] = skyObjectHashMap.getSkyObjectID();
                        count++;
                    }
                }
            } else {
                ObjectList list = ObjectListMgr.getList(listName, settings);
                skyObjectIDs = list.skyObjectIDs;
                count = list.count;
            }
            for (int i = 0; i < count; i++) {
                SkyObjectID id = skyObjectIDs[i];
                // Fills in each ID's display name before the array is passed to SkyChart.
                id.name = SkyChart.getSkyObjectName(id, true);
            }
            SkyChart.setHilitedObjects(skyObjectIDs, count);
            hasCurrentList = true;
        }
        if (!PLUTO_SAFARI) {
            // The list button stays hidden in orbit mode even when a list exists.
            currentListBtn.setVisibility(hasCurrentList && !SkyChart.inOrbitMode() ? View.VISIBLE : View.GONE);
        }
        // Must come after hasCurrentList is updated, because the button layout depends on it.
        positionChartButtons();
        chartView.setNeedsDisplay();
    }

    private void registerSensorListeners() {
        if (skyBox != null) {
            // Passes 3 only when the compass is off and SkyBox tracking is inactive, and 1
            // otherwise. Without a SkyBox, only the compass state decides.
            sensorFusion.registerListeners(!compassOn && !skyBox.isTrackingActive() ? 3 : 1);
        } else {
            sensorFusion.registerListeners(!compassOn ? 3 : 1);
        }
    }

    public void removeImageInChart(boolean animate) {
        // Does nothing if no image is shown. Clearing the field lets a later call skip the
        // removal.
        if (imageView != null) {
            chartViewHolder.removeView(imageView);
            imageView = null;
        }
    }

    public void removeMovieInChart(boolean animate) {
        if (videoView != null) {
            chartViewHolder.removeView(videoView);
            videoView = null;
        }
    }

    public void restartTimers() {
        if (doingLiveAdjust) {
            return;
        }
        // Order: HUD first, then the real-time update timer, time flow, the telescope timer in
        // builds with scope support, and finally the meteor-shower timer when the selected object
        // is a shower.
        showHUDIndicator(settings.isShowHUDAlways() || compassOn);
        if (settings.isRealTime()) {
            startUpdateTimer();
        }
        if (timeFlowSign != 0) {
            timeFlowStart();
        }
        if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || SKY_PORTAL || STAR_SEEK || STELLA_ACCESS) {
            if (isTelescopeOpen()) {
                startScopeTimer();
            }
        }
        SkyObject selObject = SkyChart.getSelectedObject();
        if (selObject != null && selObject.getType(selObject.cSkyObjectPtr) == SkyObject.TYPE_METEOR_SHOWER) {
            startMeteorShowerTimer();
        }
    }

    public void setAutoDST(boolean autoDST) {
        if (autoDST) {
            // With auto DST on, the rule comes from the chart's current longitude and latitude, so
            // it has to be set again if the location changes. Rule 0 is used when auto DST is off.
            SkyChart.setDaylightTimeRule(SkyChart.daylightTimeRuleForLocation(SkyChart.getLongitude(), SkyChart.getLatitude()));
        } else {
            SkyChart.setDaylightTimeRule(0);
        }
        timeDateChanged();
    }

    public void setHudColor(int hudTextColor) {
        centerCoordsLabel.setTextColor(hudTextColor);
        fovLabel.setTextColor(hudTextColor);
        fpsLabel.setTextColor(hudTextColor);
    }

    public void setJulianDate(double newJD) {
        // Chart and telescope get the same Julian date, and the chart is flagged to recompute
        // before timeDateChanged refreshes the display.
        SkyChart.setJulianDate(newJD);
        SkyChart.setNeedsComputation(true);
        Telescope.setJulianDate(newJD);
        timeDateChanged();
    }

    public void updateTimeFlowUnitsBtn() {
        boolean timeFlowUnitsVisible = timeFlowUnitsController != null && timeFlowUnitsController.getTimeFlowUnitsView().getVisibility() == View.VISIBLE;
        // While the units panel is open, its own multiplier string is shown. Otherwise the value
        // stored in settings is formatted.
        updateTimeFlowUnitsBtn(timeFlowUnitsVisible ? getTimeFlowMultiplierStr() : multiplierFormatter.format(settings.getTimeFlowMultiplier()));
    }

    public void updateTimeFlowUnitsBtn(String multiplierStr) {
        int timeFlowAmt = settings.getTimeFlowIndex();
        // A decimal point or comma marks a fractional multiplier, which takes the generic unit
        // label path instead of the singular/plural table.
        boolean hasList = multiplierStr.contains(".") || multiplierStr.contains(",");
        // index 100 is real time
        if (timeFlowAmt == 100) {
            timeFlowMultiplierBtn.setText(String.format(getString(R.string.skysafari_realtimeformat), multiplierStr));
        } else {
            if (!hasList) {
                // SINGULAR / PLURAL SUPPORT ADJUSTMENT
                NumberFormat defaultFormat = NumberFormat.getInstance();
                int multipler;
                try {
                    // Uses the default locale to parse, so grouping separators are accepted. A
                    // parse failure gives 0, which picks the plural form.
                    multipler = defaultFormat.parse(multiplierStr).intValue();
                } catch (Exception ignored) {
                    multipler = 0;
                }
                String unit = "";
                // Indices 0 to 12 each pick a unit, singular only when the multiplier is exactly
                // 1. For example, "1" at index 2 shows the singular day string, and "3" shows the
                // plural. Any other index leaves the unit empty.
                if (timeFlowAmt == 0) {
                    unit = getString(multipler == 1 ? R.string.generic_year : R.string.generic_years);
                } else if (timeFlowAmt == 1) {
                    unit = getString(multipler == 1 ? R.string.generic_month : R.string.generic_months);
                } else if (timeFlowAmt == 2) {
                    unit = getString(multipler == 1 ? R.string.generic_day : R.string.generic_days);
                } else if (timeFlowAmt == 3) {
                    unit = getString(multipler == 1 ? R.string.generic_hour : R.string.generic_hours);
                } else if (timeFlowAmt == 4) {
                    unit = getString(multipler == 1 ? R.string.generic_minute : R.string.generic_minutes);
                } else if (timeFlowAmt == 5) {
                    unit = getString(multipler == 1 ? R.string.generic_second : R.string.generic_seconds);
                } else if (timeFlowAmt == 6) {
                    unit = getString(multipler == 1 ? R.string.generic_siderealday : R.string.generic_siderealdays);
                } else if (timeFlowAmt == 7) {
                    unit = getString(multipler == 1 ? R.string.generic_siderealmonth : R.string.generic_siderealmonths);
                } else if (timeFlowAmt == 8) {
                    unit = getString(multipler == 1 ? R.string.generic_synodicmonth : R.string.generic_synodicmonths);
                } else if (timeFlowAmt == 9) {
                    unit = getString(multipler == 1 ? R.string.generic_lunaryear : R.string.generic_lunaryyears);
                } else if (timeFlowAmt == 10) {
                    unit = getString(multipler == 1 ? R.string.generic_julianyear : R.string.generic_julianyears);
                } else if (timeFlowAmt == 11) {
                    unit = getString(multipler == 1 ? R.string.generic_siderealyear : R.string.generic_siderealyears);
                } else if (timeFlowAmt == 12) {
                    unit = getString(multipler == 1 ? R.string.generic_saros : R.string.generic_saroses);
                }
                timeFlowMultiplierBtn.setText(multiplierStr + " " + unit);
            } else {
                String unit = TimeFlowUnitsController.unitLabelForTimeFlowIndex(settings.getTimeFlowIndex());
                String localLang = Locale.getDefault().getLanguage();
                // English joins the number and the unit label directly. Other languages use the
                // localized format with an empty second argument, so no unit label is shown.
                timeFlowMultiplierBtn.setText(localLang.equals("en") ? (multiplierStr + " " + unit) : String.format(getString(R.string.skysafari_unitsperstep), multiplierStr, ""));
            }
        }
        // The time label is optional. When present, it highlights the unit that matches the
        // current index.
        if (timeFlowTimeLabel != null) {
            timeFlowTimeLabel.setSelectedTimeUnit(timeFlowAmt);
        }
    }

    private void selectNextObjectInHighlightedList() {
        SkyObjectID selObjectID = SkyChart.getSelectedObjectID();
        // The selected object is compared against the list's sorted entries using this hash-map
        // form.
        SkyObjectHashMap shrinkedObject = SkyObjectHashMap.createWithSkyObjectID(selObjectID);
        int haveSelected = -1;
        String[] tmpString = new String[1];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String listName = prefs.getString("HighlightedListName", "");
        // Takes the observing-list path only when SCParse is enabled. Any other case, including a
        // ".skylist" name without SCParse, is looked up through ObjectListMgr.
        if (SCParse.doesParse() && listName != null && listName.endsWith(".skylist")) {
            ObservingList list = ObservingListsMgr.getHighLightedList();
            // Observations already loaded for this list. Objects that already have one are
            // skipped, so only unobserved objects are picked.
            final ArrayList<SkyObjectObservation> loadedObservations = UserData.currentUserData().getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(list);
            ArrayList<SkyObjectHashMap> objects = list.getSortedObjects();
            int count = objects.size();
            for (int i = 0; i < count; i++) {
                // find the selected object in the sorted list
                if (shrinkedObject.isEqualToSkyObject(objects.get(i))) {
                    haveSelected = i;
                    break;
                }
            }
            if (haveSelected != -1) {
                int index = haveSelected;
                // Walks forward with wraparound and stops at the first candidate for which
                // getSkyObjectDescription returns true. With 5 objects and the selection at 3, it
                // tries 4, 0, 1 and 2, and coming back to 3 means none qualified, so the alert is
                // shown.
                while (true) {
                    index++;
                    if (index == count) {
                        index = 0;
                    }
                    if (index == haveSelected) {
                        String title = getString(R.string.skysafari_selectnextobject);
                        String message = getString(R.string.skysafari_noMoreObjectsAboveHorizon);
                        Utility.showAlert(this, title, message, null);
                        return;
                    } else {
                        SkyObjectHashMap obs = list.getSortedObjects().get(index);
                        if (list.findObservationForSkyObjectInObservations(obs, loadedObservations) == null) {
                            SkyObjectID id = obs.getSkyObjectID();
                            if (SkyChart.getSkyObjectDescription(id, tmpString)) {
                                SkyChart.setSelectedObject(id);
                                break;
                            }
                        }
                    }
                }
                // Reached only after a new object is selected. Centers the object and refreshes
                // the status info without the extra flag.
                centerSelectedObject();
                showStatusObjectInfo(false);
                return;
            }
        } else {
            ObjectList list = ObjectListMgr.getList(listName, settings);
            int count = list.count;
            for (int i = 0; i < count; i++) {
                if (SkyObjectID.skyObjectIDsEqual(selObjectID, list.skyObjectIDs[i])) {
                    haveSelected = i;
                    break;
                }
            }
            // Same wraparound search as above, but plain object lists have no observation filter.
            if (haveSelected != -1) {
                int index = haveSelected;
                while (true) {
                    index++;
                    if (index == count) {
                        index = 0;
                    }
                    if (index == haveSelected) {
                        String title = getString(R.string.skysafari_selectnextobject);
                        String message = getString(R.string.skysafari_noMoreObjectsAboveHorizon);
                        Utility.showAlert(this, title, message, null);
                        return;
                    } else {
                        SkyObjectID skyObjectID = list.skyObjectIDs[index];
                        if (SkyChart.getSkyObjectDescription(skyObjectID, tmpString)) {
                            SkyChart.setSelectedObject(skyObjectID);
                            break;
                        }
                    }
                }
                centerSelectedObject();
                showStatusObjectInfo(false);
                return;
            }
        }
        // Reached when the selected object is not in the list, or the observing list is not found.
        String title = getString(R.string.skysafari_selectnextobject);
        String message = getString(R.string.skysafari_selectedObjectNotInList);
        Utility.showAlert(this, title, message, null);
    }

    public void setTimeFlowMultiplier(float multiplier) {
        // Skipped in the SkySafariLite and SkyPortal builds
        if (SKY_SAFARI_LITE || SKY_PORTAL) {
            return;
        }
        settings.setTimeFlowMultiplier(multiplier);
        // Sets the animation step and requests a redraw while holding the renderer's lock, so no
        // other code that locks the same renderer runs in between.
        synchronized (chartView.renderer) {
            double timeFlow = timeFlowAmt(settings.getTimeFlowIndex());
            SkyChart.setAnimationTimeStep(timeFlow);
            chartView.setNeedsDisplay();
        }
    }

    private void setupSkyLanguage() {
        String iso = Locale.getDefault().getLanguage();
        String[] langs = {"en", "es", "fr", "de", "it", "pt", "ja", "ru"};
        // Numeric sky-language IDs, paired by position with the codes above, so "pt" maps to 7 and
        // "ru" to 5. Locales not in the table leave the current sky language unchanged.
        int[] ids = {0, 1, 2, 3, 4, 7, 6, 5};
        for (int i = 0; i < 8; i++) {
            if (iso.equals(langs[i])) {
                SkyData.setSkyLanguage(ids[i]);
                return;
            }
        }
    }

    /**
     * Sets the requested orientation from the build type, the rotation setting and the current rotation
     */
    public void setupAllowRotation() {
        if (STARRY_NIGHT_EDU) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }
        if (SKY_BOX) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        // An active Celestron AUX alignment view locks rotation the same way as turning the
        // rotation setting off.
        boolean celAlignActive = settings.getScopeType() == ScopeType.CELESTRON_AUX && scopeControlCEAlignView != null && scopeControlCEAlignView.getVisibility() == View.VISIBLE;
        if (celAlignActive || !settings.isAllowRotation()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            int orientation = getResources().getConfiguration().orientation;
            int activityOrientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Locks the screen in its current orientation. The display rotation decides
                // between the normal and reverse form, so ROTATION_0 or 90 in landscape keeps
                // normal landscape, and 180 or 270 gives reverse landscape.
                activityOrientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                activityOrientation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            setRequestedOrientation(activityOrientation);
        } else {
            // With no lock needed, the system decides orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Display or not the activity spinner
     */
    public void showActivity(boolean showIt) {
        if (showIt) {
            // A dialog with no title and no message, given a transparent window and a bare
            // ProgressBar, so only the spinner shows.
            progressDialog = ProgressDialog.show(this, null, null);
            Window window = progressDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.setContentView(new ProgressBar(this));
        } else {
            // Hiding when nothing is shown does nothing, because the field is cleared after
            // dismissal.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    public void showApolloMissions() {
        WebViewFragment fragment = new WebViewFragment();
        fragment.url = "https://apollo.stargazer.example/index.html";
        fragment.title = "Apollo Missions";
        // Pushes a web view with the settings-files option on, titled Apollo Missions, into the
        // main content view.
        fragment.showSettingsFiles = true;
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    private void showApolloMissionsStore() {
        ApolloMissionsStoreFragment fragment = new ApolloMissionsStoreFragment();
        CommonFragment.addFragment(fragment, R.id.mainContentView);
    }

    public void showCamera(boolean needsConnect) {
        // SkyBox tracking is switched off before the camera screen opens.
        if (skyBox != null && skyBox.isTrackingActive()) {
            skyBox.setTrackingActive(false);
        }
        // Only one camera fragment is added. A repeat call while one exists does not open a
        // second.
        if (SkyBoxCameraFragment.currentInstance == null) {
            SkyBoxCameraFragment fragment = new SkyBoxCameraFragment();
            fragment.setNeedsConnect(needsConnect);
            CommonFragment.addFragment(fragment, R.id.mainContentView);
        }
    }

}
