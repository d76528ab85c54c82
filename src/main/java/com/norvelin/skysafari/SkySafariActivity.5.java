/*
 * Runs the main chart screen. It keeps references to the chart, its buttons and labels, and a set
 * of mode flags. onClick sends each button tap to the matching feature method. onBackPressed
 * handles the back key across the fragment back stack, and onConfigurationChanged resizes the slew
 * pads and repositions open fragments after rotation. migrateFilesFrom moves user files from an
 * older directory into their current locations and rescans saved settings only at the end, so the
 * scan sees the moved files. Callbacks reach the activity through the static currentInstance.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingSession;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;

/**
 * Creates the Context for the <em>SkySafari</em> application.
 *
 */
public class SkySafariActivity extends CommonActivity
        implements Constants, LoginManager.LoginListener,
        DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener,
        View.OnClickListener, View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PopupWindow.OnDismissListener,
        ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback {

    /**
     * Read in onBackPressed and in the delayed rotation runnable to reach the fragment manager, so
     * it must point at the live activity whenever those run.
     */
    public static SkySafariActivity currentInstance;

    DisplayMetrics metrics;

    RelativeLayout chartViewHolder;
    ChartView chartView;
    ImageButton currentListBtn;
    VideoView videoView;

    Button skyBoxInfoBtn;
    ImageButton skyBoxMenuBtn;
    ImageButton skyBoxTonightBtn;
    ImageButton skyBoxSearchBtn;
    ImageButton skyBoxScopeBtn;

    Button calendarBtn;
    Button tonightBtn;
    Button liveSkyBtn;
    Button cosmosCollectionBtn;
    Button apolloMissionsBtn;
    Button searchBtn;
    Button infoBtn;
    Button selectionBtn;
    Button observeBtn;
    ImageButton homeBtn;
    ImageButton recordBtn;
    ImageButton onScreenInfoBtn;
    Button shareBtn;
    Button settingsBtn;
    Button helpBtn;
    Button timeFlowBtn;
    Button scopeBtn;
    Button focuserBtn;
    Button centerBtn;
    Button nightVisionBtn;
    Button compassBtn;
    Button skyGuideBtn;
    TextView centerCoordsLabel;
    TextView fovLabel;

    SplitSlewPad scopeLeftSlewPad;
    SplitSlewPad scopeRightSlewPad;

    Settings settings;

    boolean compassOn = false;
    /**
     * Set to true in onClick only when the compass button turns the compass on; turning it off
     * through the button does not clear it here.
     */
    boolean compassOnFromButton = false;

    ImageButton toggleToolbarBtn;

    SkyGuideController skyGuideController;

    boolean skyWeekMode = false;
    boolean viewSettingsMode = false;
    /**
     * When true, back presses made while fragments are on the back stack do nothing.
     */
    boolean ignoreBackButton = false;
    /**
     * While false, a back press on the main UI exits at once without the exit confirmation dialog.
     */
    boolean haveDrawnChart = false;

    /**
     * Each of the three folders is moved only when the old folder exists and the new one does not,
     * so an existing destination is never merged into. Files are copied then deleted one at a
     * time, and a failed delete leaves the original in place without stopping the loop.
     */
    private void migrateFilesFrom(File oldSkySafariDir) {
        try{
            File newDir;
            File oldDir;
            //move "Saved Settings" directory to the new location
            newDir = Utility.savedSettingsDir();
            oldDir = new File (oldSkySafariDir, "Saved Settings");
            if (oldDir.exists()&& !newDir.exists()){
                // mkdir creates only the last path level, so the parent of each destination must
                // already exist.
                newDir.mkdir();
                String[] list = oldDir.list();
                // Only the direct entries of the old folder are handled, each copied by name into
                // the new folder.
                for (int i=0; i<list.length; i++){
                    File file1 = new File(oldDir,list[i]);
                    File file2 = new File(newDir, list[i]);
                    Utility.copyFile(file1, file2);
                    try {
                        Utility.deleteFile(file1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            //move "Horizon Panoramas" to the new location
            newDir = Utility.panoramasDir();
            oldDir = new File (oldSkySafariDir, "Horizon Panoramas");
            if (oldDir.exists()&& !newDir.exists()){
                newDir.mkdir();
                String[] list = oldDir.list();
                for (int i=0; i<list.length; i++){
                    File file1 = new File(oldDir,list[i]);
                    File file2 = new File(newDir, list[i]);
                    Utility.copyFile(file1, file2);
                    try {
                        Utility.deleteFile(file1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            //move skyImages directory to the new location
            newDir = new File(Utility.localSkyImagesDirectory());
            oldDir = new File(oldSkySafariDir, "SkyImages");
            if (oldDir.exists()&& !newDir.exists()){
                newDir.mkdir();
                String[] list = oldDir.list();
                for (int i=0; i<list.length; i++){
                    File file1 = new File(oldDir,list[i]);
                    File file2 = new File(newDir, list[i]);
                    Utility.copyFile(file1, file2);
                    try {
                        Utility.deleteFile(file1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            //move Celestron.dat and History.txt file to the external storage
            newDir = Utility.getExternalStorageDirForSkySafari();
            // Unlike the folders, these two files are copied whenever they exist in the old
            // directory, with no check on whether the destination already holds them.
            String[]files = {"Celestron.dat", "History.txt"};
            for (int i=0; i< files.length; i++){
                File f1 = new File(oldSkySafariDir, files[i]);
                File f2 = new File (newDir, files[i]);
                if (f1.exists()){
                    Utility.copyFile(f1,f2);
                    try {
                        Utility.deleteFile(f1);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            //lastly have SkySafari scan for saved settings files under the new location
            SavedSettingsMgr.scanForSavedSettings();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     *
     * @return ObservingSession which started most recently, relative to
     *         the chart's current date, or <code>null</code> if no session
     *         has yet begun or parsing is unavailable.
     */
    public ObservingSession mostRecentSession() {
        // Returns null before user data is touched when parsing is unavailable.
        if (!SCParse.doesParse())
            return null;
        ObservingSession mostRecent = null;
        // Uses the chart's Julian date rather than the wall clock, so moving the chart's time
        // changes which session counts as most recent.
        double now = SkyChart.getJulianDate();
        for (ObservingSession session : UserData.currentUserData().getObservingSessions()) {
            double start = session.getStartJD();
            if (start <= now) {
                // Keeps the latest start that is not after now. Example: with now 2460000.5 and
                // sessions starting at 2459990, 2459999 and 2460001, the last is skipped as future
                // and 2459999 wins. On equal starts the first one met is kept, because the test is
                // strictly greater.
                if (mostRecent == null || start > mostRecent.getStartJD())
                    mostRecent = session;
            }
        }
        return mostRecent;
    }

    /**
     * Called with the list the user chose. It adds the currently selected chart object to that
     * list or reports that it is already there.
     */
    public void observingListPicked(ObservingList list) {
        SkyObjectID objID = SkyChart.getSelectedObjectID();
        final SkyObjectHashMap record = SkyObjectHashMap.createWithSkyObjectID(objID);
        String name = SkyChart.getSkyObjectName(objID, true);
        // A pick that is already in the list is refused with an alert instead of being added a
        // second time.
        if (!list.contains(record)) {
            list.addSkyObject(record, true);
            // If the list is the one highlighted on the chart, it is refreshed so the newly added
            // object is marked too.
            if (isListHighlighted(list.getListName()))
                refreshHighlightedList();
            // Success uses a self-dismissing alert with no buttons, given 3000 as its duration
            // argument. Failure uses a regular titled alert.
            Utility.showAlertWithoutButtons(this, null,
                    String.format(getString(R.string.skysafari_addToListMsgSuccess),
                            name, list.getTitle()), 3000);
        } else {
            Utility.showAlert(this, getString(R.string.skysafari_addToListTitleFail),
                    String.format(getString(R.string.skysafari_addToListMsgFail),
                            name, list.getTitle()), null);
        }
    }

    protected void notImplemented() {
        Toast.makeText(this, R.string.skysafari_notImplemented, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // A count of zero means no fragment overlays the main chart UI.
        int stackCount = getFragmentManager().getBackStackEntryCount();
        if (stackCount == 0) { // back button pressed from main UI
            // In these modes the app exits at once, with no prompt and without disconnecting or
            // closing the telescope.
            if (SKY_WEEK || PLUTO_SAFARI || viewSettingsMode || skyWeekMode || !haveDrawnChart) {
                finish();
            } else {
                // Only the positive button acts; Cancel just dismisses the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichBtn) {
                        if (whichBtn == DialogInterface.BUTTON_POSITIVE) {
                            // Under SKY_BOX the scope is disconnected; otherwise the telescope is
                            // closed only if it is open. Either way this happens before finish.
                            if (SKY_BOX) disconnectScope();
                            else if (Telescope.isTelescopeOpen()) Telescope.closeTelescope();
                            finish();
                        }
                    }
                };
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.skysafari_exitapp);
                alertBuilder.setMessage(String.format(getString(R.string.skysafari_exitappdoublecheck), appName()));
                alertBuilder.setNegativeButton(getString(R.string.generic_app_cancel), listener);
                alertBuilder.setPositiveButton(R.string.generic_app_exit, listener);
                AlertDialog dialog = alertBuilder.create();
                dialog.show();
                Utility.colorizeDialog(dialog);
            }
        } else if (!ignoreBackButton) {
            // With ignoreBackButton set, fragments stay open and back presses are swallowed.
            CommonFragment.popFragment();
            FragmentManager fragmentManager = currentInstance.getFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            // Checks the entry that is now on top after the pop.
            if (count > 0) {
                FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(count-1);
                String tag = backEntry.getName();
                if (tag != null) {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null && fragment instanceof SettingsMainFragment) {
                        SettingsMainFragment mainFragment = (SettingsMainFragment) fragment;
                        // A SettingsMainFragment in master-child layout is popped as well, so one
                        // back press removes both it and the fragment above it.
                        if (mainFragment.isMasterChildLayout())
                            CommonFragment.popFragment();
                    }
                }
            }
        }
    }

    /**
     * Views are matched by identity and the first matching branch wins. tonightBtn is therefore
     * always handled by its earlier branch, and the later combined branch is reached only by
     * skyBoxTonightBtn.
     */
    public void onClick(View view) {
        if (view == skyGuideBtn) {
            // Does nothing until a sky guide controller exists.
            if (skyGuideController != null) toggleSkyGuide();
        } else if (view == cosmosCollectionBtn) showCosmosCollection();
        else if (view == apolloMissionsBtn) showApolloMissionsStore();
        else if (view == searchBtn || view == skyBoxSearchBtn) showSearch();
        else if (view == infoBtn) showObjectInfo();
        else if (view == selectionBtn) showSelectionMenu();
        else if (view == observeBtn) showObserveMenu();
        else if (view == settingsBtn) showSettings();
        else if (view == timeFlowBtn) toggleTimeFlow(true);
        else if (view == scopeBtn) toggleScopeControl(true);
        else if (view == focuserBtn) showFocuserControl();
        else if (view == centerBtn) centerSelectedObject();
        else if (view == nightVisionBtn) toggleNightVision();
        else if (view == compassBtn) {
            // The flag is set before toggling, while compassOn still reflects the old state.
            if (!compassOn) compassOnFromButton = true;
            toggleCompass(true);
        } else if (view == tonightBtn) showTonightAtAGlance();
        else if (view == helpBtn) showHelp();
        else if (view == calendarBtn) showCalendar();
        else if (view == tonightBtn || view == skyBoxTonightBtn) showTonightAtAGlance();
        else if (view == homeBtn) goHomeToEarth();
        else if (view == currentListBtn) {
            // Under PLUTO_SAFARI the list button toggles time flow instead of handling lists.
            if (PLUTO_SAFARI) toggleTimeFlow(true);
            else handleListBtn();
        } else if (view == toggleToolbarBtn) toggleToolbar();
        else if (view == recordBtn) { } // the record button does nothing here
        else if (view == centerCoordsLabel) {
            if (PLUTO_SAFARI) {
                // Under PLUTO_SAFARI the coordinates label opens a web page in the browser instead
                // of a popup panel.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.stargazing-app.example"));
                startActivity(browserIntent);
            } else {
                // The side popups open only on the primary viewer, outside live adjust, and only
                // under one of the four listed flags; otherwise the tap is ignored.
                if (!isSecondaryViewer() && !chartView.isDoingLiveAdjust()) {
                    if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                        LeftPopupController controller = new LeftPopupController(this);
                        controller.showLeftPopupPanel();
                    }
                }
            }
        } else if (view == fovLabel) {
            if (!isSecondaryViewer() && !chartView.isDoingLiveAdjust()) {
                if (SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STAR_SEEK || STELLA_ACCESS) {
                    RightPopupController controller = new RightPopupController(this);
                    controller.showRightPopupPanel();
                }
            }
        } else if (view == shareBtn) {
            // The progress dialog stays up until the bitmap callback runs, which dismisses it on
            // success and on failure alike.
            final ProgressDialog sharingProgress = ProgressDialog.show(this, null, getString(R.string.skysafari_screenshotpreparemsg));
            chartView.buildBitmapCache(new ChartView.BitmapBuiltListener() {
                public void onBitmapBuilt(String bitmapPath, boolean success) {
                    sharingProgress.dismiss();
                    // A failure flag or a null path both lead to the error alert.
                    if (success && bitmapPath != null) {
                        Uri imageUri = Uri.parse(bitmapPath);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The share intent carries the built image path as a stream of type
                        // image/png and is started as a new task.
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareIntent.setType("image/png");
                        startActivity(shareIntent);
                    } else {
                        new AlertDialog.Builder(SkySafariActivity.this)
                                .setTitle(getString(R.string.skysafari_screenshoterrortitle))
                                .setMessage(getString(R.string.skysafari_screenshoterrormsg))
                                .setPositiveButton(getString(R.string.skysafari_screenshoterrorclosebutton), null)
                                .show();
                    }
                }
            });
        } else if (view == liveSkyBtn) showLiveSky();
        else if (view == onScreenInfoBtn || view == skyBoxInfoBtn) showObjectInfo();
        else if (view == skyBoxScopeBtn) handleSkyBoxScopeBtn();
        else if (view == skyBoxMenuBtn) showSkyBoxMenu();
    }

    public void onCompletion(MediaPlayer mp) {
        // When the video finishes, its view is removed from the holder and the chart is made
        // visible again.
        chartViewHolder.removeView(videoView);
        chartView.setVisibility(View.VISIBLE);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutToolbar();
        positionChartButtons();
        // Slew pad heights are changed only on phones, with tilt-to-slew off and outside SKY_BOX;
        // tablets keep their layout heights.
        if (!isRunningOnTablet(this) && !settings.isScopeTiltToSlew() && !SKY_BOX) {
            int size = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 140 : 260;
            // The base size is scaled by scaledDensity and truncated. For example, landscape 140
            // at density 2.0 gives 280 pixels and portrait 260 gives 520, applied to both pads.
            int padHeight = (int)(((float)size) * metrics.scaledDensity);
            ViewGroup.LayoutParams params = scopeLeftSlewPad.getLayoutParams();
            params.height = padHeight;
            scopeLeftSlewPad.setLayoutParams(params);
            params = scopeRightSlewPad.getLayoutParams();
            params.height = padHeight;
            scopeRightSlewPad.setLayoutParams(params);
        }
        // The delayed repositioning is scheduled only when at least one fragment is on the back
        // stack.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // give the UI a bit of time to adjust to the new screen orientation...
            Runnable doAdjustmentsRunnable = new Runnable() {
                public void run() {
                    FragmentManager fragmentManager = SkySafariActivity.currentInstance.getFragmentManager();
                    int count = fragmentManager.getBackStackEntryCount();
                    // Walks from the top entry down to the bottom, skipping unnamed entries and
                    // fragments that are not CommonFragment.
                    for (int i=count; i>0; i--) {
                        FragmentManager.BackStackEntry backEntry = fragmentManager.getBackStackEntryAt(i-1);
                        String tag = backEntry.getName();
                        if (tag != null) {
                            Fragment fragment = fragmentManager.findFragmentByTag(tag);
                            if (fragment != null && fragment instanceof CommonFragment) {
                                ((CommonFragment)fragment).adjustFragmentPositionOnScreen();
                            }
                        }
                    }
                }
            };
            Handler handler = new Handler();
            // A 100 ms delay on this thread's handler lets the new orientation settle before the
            // fragments are repositioned.
            handler.postDelayed(doAdjustmentsRunnable, 100);
        }
    }

}
