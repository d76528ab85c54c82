/*
 * Drives the main chart screen. It applies the colour theme to the status bar, toolbar and overlay
 * controls, selects and centres sky objects, and runs telescope alignment and connection through
 * confirmation dialogs. Settings supplies the theme, scope type and animation choices. SkyChart
 * holds the selected object, which both centring and alignment read. Startup helpers check camera
 * support and record it in shared preferences before continuing to post-license tasks; others
 * check for announcements and expiry and delete temporary files. The toolbar is rebuilt from a
 * stored order string every time configureToolbar runs.
 */
package com.norvelin.skysafari;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Acts as the listener for many callbacks at once, so dialogs, menus, media completion, layout
 * changes and downloads all report back to this one instance and share its fields.
 */
public class  SkySafariActivity 	extends CommonActivity
								implements 	Constants,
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
											ElementsDownloaderCallback
{

	ChartView chartView;
	SkyGuideController skyGuideController;
	ViewAnimator statusBar;
	ImageButton onScreenInfoBtn;
	ImageButton currentListBtn;
	HorizontalScrollView mainToolbar;
	TextView dateTimeLabel;
	TextView locationLabel;
	TextView statusInfoLabel;
	View timeFlowView;
	/**
	 * When true, centring an object only shows its leader line and never pans the chart.
	 */
	boolean compassOn;
	View scopeControlView;
	TextView skyBoxStatusLabel;
	ImageButton skyBoxMenuBtn;
	ImageButton skyBoxTonightBtn;
	ImageButton skyBoxScopeBtn;
	ImageButton skyBoxSearchBtn;
	Button skyBoxInfoBtn;
	ScopeController scopeController;
	/**
	 * Holds the spinner shown during alignment or calibration. Each new spinner replaces whatever
	 * was stored here before.
	 */
	ProgressDialog progressDialog;
	/**
	 * Set as soon as a connection attempt starts, before the background thread runs.
	 */
	boolean connectingScope;
	/**
	 * Holds the full path of the timestamped scope log file, or an empty string when log saving is
	 * turned off in settings.
	 */
	private String telComLog;
	SkyBox skyBox;
	Settings settings;
	
	/**
	 * A single static reference to the activity. configureToolbar reads the default button order
	 * through it.
	 */
	public static SkySafariActivity currentInstance = null;


	/**
	 * Works out a colour style, a foreground colour and a background colour, then pushes them to
	 * the chart and to whichever control set this build has. It finishes by redrawing the chart so
	 * the new style shows at once.
	 */
	public void adjustUIForAppTheme()
    {
        int colorStyle;
        int fgColor;
        int bgColor;

        // Night theme
        if (getAppTheme() == 3)
        {
            // Under the night theme the style is fixed at 3, or 4 when the saved colour style is
            // 2. For example, a saved style of 2 gives 4, and any other saved style gives 3.
            colorStyle = 3;
            fgColor = Color.RED;
            bgColor = Color.BLACK;
            if (settings.getColorStyle() == 2)
            {
                colorStyle = 4;
            }
        }
        else
        {
            fgColor = Color.WHITE;
            // Outside the night theme the saved colour style is passed through unchanged, with
            // white text.
            colorStyle = settings.getColorStyle();
            bgColor = Color.BLACK;
        }

        if (isNightVision())
        {
            // Night vision overrides only the background with a very dark red. The foreground
            // chosen above is kept.
            bgColor = Color.rgb(32, 0, 0);
        }

        SkyChart.setColorTheme(colorStyle);

        // Builds without the SKY_BOX flag have the status bar, toolbar, HUD, time-flow and scope
        // controls. SKY_BOX builds only have their own buttons and status label, so only those are
        // coloured.
        if (!SKY_BOX)
        {
            statusBar.setBackgroundColor(bgColor);
            mainToolbar.setBackgroundColor(bgColor);
            dateTimeLabel.setTextColor(fgColor);
            locationLabel.setTextColor(fgColor);
            statusInfoLabel.setTextColor(fgColor);
            adjustHudColor();
            adjustHudButtonColor();
            adjustTimeFlowColor();
            adjustToolbarColor();
            adjustScopeControlColor();
        }
        else
        {
            Utility.colorize(skyBoxMenuBtn, true, true);
            Utility.colorize(skyBoxTonightBtn, true, true);
            Utility.colorize(skyBoxScopeBtn, true, true);
            Utility.colorize(skyBoxSearchBtn, true, true);
            Utility.colorize(skyBoxInfoBtn, true, true);
            skyBoxStatusLabel.setTextColor(fgColor);
        }

        if (SKY_SAFARI_LITE)
        {
            Utility.colorize(onScreenInfoBtn, true, false);
        }

        // The sky guide controller may not exist yet, so it is recoloured only when present.
        if (skyGuideController != null)
        {
            skyGuideController.adjustSkyGuideColor();
        }

        adjustNavButtonsForTheme();
        chartView.setNeedsDisplay();
    }

    /**
     * Fades the overlay controls to the given alpha over 500 ms. Each view is checked for null
     * because some of them are absent in certain builds or before a scope panel has been created.
     */
    private void adjustViewVisibilityForMenu(float alpha)
    {
        if (timeFlowView != null)
        {
            timeFlowView.animate().alpha(alpha).setDuration(500);
        }

        if (scopeControlView != null)
        {
            scopeControlView.animate().alpha(alpha).setDuration(500);
        }

        if (scopeController != null && scopeController.getSlewRatePanel() != null)
        {
            scopeController.getSlewRatePanel().animate().alpha(alpha).setDuration(500);
        }

        if (currentListBtn != null)
        {
            currentListBtn.animate().alpha(alpha).setDuration(500);
        }
    }

	/**
	 * Selects the object first so the HUD and leader reflect it. It then picks one way to bring
	 * the object into view: camera-tracking guidance, a compass leader, or an animated or instant
	 * pan.
	 */
	public void centerObject(SkyObjectID skyObjectID, boolean animate)
	{
	
		// Tracking state is read before the selection changes, and it can only be true when a
		// skyBox exists.
		boolean tracking = false;
		if (skyBox != null)
		{
			tracking = skyBox.isTrackingActive();
		}

		SkyChart.setSelectedObject(skyObjectID);
		updateSelectedObject();

		if (tracking)
		{
			// While tracking, the chart is never panned. A leader is shown only if the view is
			// aligned with the camera, and the user is told to follow the direction arrows.
			if (skyBox.alignedWithCamera())
			{
				SkyChart.showSelectedObjectLeader(true);
			}
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
						
			// Auto zoom defaults to on when the preference has never been set. Fake plate solving
			// defaults to off.
			boolean isChecked = sharedPreferences.getBoolean("SkyBoxAutoZoomKey", true);
			if (isChecked)
			{
				SkyChart.setSkyBoxAutoZoom(true);
			}

			boolean fakePlateSolve = sharedPreferences.getBoolean("SkyBoxFakePlateSolveKey", false);
			
			SkyBoxCameraUtility.showStatusWithDemoMode(
					 getString(R.string.SkyBoxStatusFollowDirectionArrows), fakePlateSolve);
		}
		else if (compassOn)
		{
			SkyChart.showSelectedObjectLeader(true);
		}
		else if (settings.isShowAnimation() && animate)
		{
			chartView.startPanToSelectedObject(SkyChart.getHomeObjectID(), true);
		}
		else
		{
			chartView.startPanToSelectedObject(SkyChart.getHomeObjectID(), false);
		}
			
		// The HUD is refreshed after the next draw, so it shows the position reached by the pan
		// rather than the old one.
		updateHUDAfterDraw();
		chartView.setNeedsDisplay();
	}

    public void centerCoordsChanged()
    {
        updateHUD();
    }

	/**
	 * Centring from the UI always asks for animation. Whether it animates is still up to the
	 * user's setting inside centerObject.
	 */
	public void centerSelectedObject()
	{
	
		SkyObjectID selectedObjID = SkyChart.getSelectedObjectID();
		centerObject(selectedObjID, true);
	}

    /**
     * Does nothing without a selected object. The ephemeris is computed first so the direction
     * vector matches the current time. The vector is converted to right ascension and declination,
     * and those are sent as an alignment point.
     */
    public void alignScope()
    {
        SkyObject skyObject = SkyChart.getSelectedObject();
        if (skyObject == null)
        {
            return;
        }

        SkyChart.computeObjectEphemeris(skyObject.cSkyObjectPtr);
        MutableDouble x, y, z;
        x = new MutableDouble();
        y = new MutableDouble();
        z = new MutableDouble();

        MutableDouble ascension = new MutableDouble();
        MutableDouble declination = new MutableDouble();

        skyObject.getDirection(skyObject.cSkyObjectPtr, x, y, z);
        // Turns the x, y, z direction into spherical angles. The last output is not needed, so
        // null is passed.
        AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ascension, declination, null);
        int error = Telescope.alignTelescope(ascension.value, declination.value);
        // Zero means success. Each known negative code selects a message. Any other non-zero code
        // still shows the failure alert and sound, but with an empty detail string.
        if (error != 0)
        {
            String errorString = "";
            if (error == -18)
            {
                errorString = getString(R.string.skysafari_tel_scopenotsupported);
            }
            if (error == -19)
            {
                errorString = getString(R.string.skysafari_tel_erroraligncoordinates);
            }
            if (error == -20)
            {
                errorString = getString(R.string.skysafari_tel_erroraligntarget);
            }
            if (error == -21 || error == -22)
            {
                errorString = getString(R.string.skysafari_tel_errorscoordinatesinvalid);
            }
            if (error == -24)
            {
                errorString = getString(R.string.skysafari_tel_erroralignmenttooclose);
            }
            if (error == -25)
            {
                errorString = getString(R.string.skysafari_tel_erroralignmenttoofar);
            }
            if (error == -26)
            {
                errorString = getString(R.string.skysafari_tel_erroralignmentrmserror);
            }

            String noticeStr = getString(R.string.skysafari_tel_commandfailure);

            Utility.showAlert(this, noticeStr, errorString, null);

            Utility.playSound(this, R.raw.scope_error, 1.0f, settings);
        }

        // For this one scope type the alignment file is saved after every attempt, whether or not
        // an error was reported above.
        if (Telescope.getTelescopeType() == ScopeType.CELESTRON_AUX)
        {
            if (scopeController != null)
            {
                scopeController.saveCelestronAuxAlignmentFile();
            }
        }
    }

    /**
     * Asks the user to confirm before aligning on the selected object and builds the buttons to
     * suit the scope. One scope type gets an align/calibrate dialog limited to ten stars. All
     * other types get an align dialog that can also restart encoder alignment.
     */
    public void alignScopeWithConfirm()
    {
        DialogInterface.OnClickListener listener = null;

        int index;
        String message;
        String alignTitle;
        String calibrateTitle = null;
        String cancelTitle = getString(R.string.generic_app_cancel);
        AlertDialog dialog;

        // A scope counts as encoder based when its type lies in the range from TANGENT_BBOX to
        // TAKAHASHI_SUPER_NAVIGATOR, or when it is SITECH_CONTROLLER.
        int type = settings.getScopeType();
        boolean encoderBased = false;
        if (type >= ScopeType.TANGENT_BBOX && type <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR)
        {
            encoderBased = true;
        }
        if (type == ScopeType.SITECH_CONTROLLER)
        {
            encoderBased = true;
        }

        // The number of stars already used for alignment. The messages show index + 1 as the
        // number of the star about to be added, so 2 stars done gives "star 3".
        index = Telescope.getEncoderAlignmentStarCount();

        String selectedObjectStr = SkyChart.getSkyObjectName(SkyChart.getSelectedObjectID(), false);

        alignTitle = getString(R.string.skysafari_tel_align);

        if (settings.getScopeType() == ScopeType.CELESTRON_AUX)
        {
            DialogInterface.OnClickListener ceListener =
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichBtn)
                        {
                            // The alignment mode is read when the button is pressed, not when the
                            // dialog is built.
                            int alignMode = settings.getScopeCEAlignmentType();

                            if (whichBtn == AlertDialog.BUTTON_POSITIVE)
                            {
                                // In modes 3 and 4 the point is added through the controller's own
                                // align call behind a spinner, instead of through alignScope.
                                if (alignMode == 3 || alignMode == 4)
                                {
                                    progressDialog = new ProgressDialog(SkySafariActivity.this);
                                    progressDialog.setTitle(getString(R.string.generic_app_pleasewait));
                                    progressDialog.setMessage(getString(R.string.generic_app_aligningsuspensiondots));
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.show();
                                    Utility.colorizeDialog(progressDialog);
                                    Telescope.celestronAuxStarSenseAlignAdd();
                                }
                                else
                                {
                                    alignScope();
                                }
                                return;
                            }
                            // Calibrate repeats the ephemeris and coordinate conversion done in
                            // alignScope. It narrows the angles to float before sending them, and
                            // returns before the spinner appears if nothing is selected.
                            if (whichBtn == AlertDialog.BUTTON_NEUTRAL)
                            {
                                MutableDouble x, y, z;

                                x = new MutableDouble();
                                y = new MutableDouble();
                                z = new MutableDouble();
                                MutableDouble ascension = new MutableDouble();
                                MutableDouble declination = new MutableDouble();
                                SkyObject skyObject = SkyChart.getSelectedObject();
                                if (skyObject == null)
                                {
                                    return;
                                }

                                progressDialog = new ProgressDialog(SkySafariActivity.this);
                                progressDialog.setTitle(getString(R.string.generic_app_pleasewait));
                                progressDialog.setMessage(getString(R.string.generic_app_calibratingsuspensiondots));
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.show();
                                Utility.colorizeDialog(progressDialog);

                                SkyChart.computeObjectEphemeris(skyObject.cSkyObjectPtr);
                                skyObject.getDirection(skyObject.cSkyObjectPtr,x, y, z);
                                AstroLib.AAXYZToSpherical(x.value, y.value, z.value, ascension, declination, null);
                                Telescope.celestronAuxStarSenseCalibrate((float)ascension.value, (float)declination.value);
                            }
                        }
                    };

            // At most 10 alignment stars
            if (index < 10)
            {
                // Only modes 3 and 4 get a Calibrate button. Their message fills the star number
                // and then the object name twice. The other message fills the name, then the
                // number, then the name again.
                if (settings.getScopeCEAlignmentType() == 3 ||
                        settings.getScopeCEAlignmentType() == 4)
                {
                    message = String.format(
                            getString(R.string.skysafari_tel_tapalignhelper) +
                                    getString(R.string.skysafari_tel_tapcalibratehelper) +
                                    getString(R.string.skysafari_tel_checkscopehelper) +
                                    getString(R.string.skysafari_tel_presscancelifnotpositioned),
                            index + 1, selectedObjectStr, selectedObjectStr);
                    calibrateTitle = getString(R.string.generic_app_calibrate);
                }
                else
                {
                    message = String.format(getString(R.string.skysafari_tel_tapalignnewalignment) +
                            getString(R.string.skysafari_tel_centeredeyepiecehelper),
                            selectedObjectStr, index + 1, selectedObjectStr);
                }
            }
            else
            {
                // With 10 or more stars already aligned, the positive button is dropped, so the
                // dialog offers only Cancel.
                message = getString(R.string.skysafari_tel_maximumalignmentsreached);
                alignTitle = null;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.skysafari_tel_aligntelescopequestion);
            dialogBuilder.setMessage(message);
            dialogBuilder.setNegativeButton(cancelTitle, ceListener);
            if (alignTitle != null)
            {
                dialogBuilder.setPositiveButton(alignTitle, ceListener);
            }
            if (calibrateTitle != null)
            {
                dialogBuilder.setNeutralButton(calibrateTitle, ceListener);
            }
            dialog = dialogBuilder.create();
            dialog.show();
            Utility.colorizeDialog(dialog);
        }
        else
        {
            listener =
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dlg, int pressedBtn)
                {
                    // Both Align and Restart end in alignScope. Restart first clears the encoder
                    // alignment, but only for encoder-based types.
                    if (pressedBtn == DialogInterface.BUTTON_POSITIVE)
                    {
                        alignScope();
                    }
                    else if (pressedBtn == DialogInterface.BUTTON_NEUTRAL)
                    {
                        int type = settings.getScopeType();
                        boolean encoderBased = false;
                        if (type >= ScopeType.TANGENT_BBOX && type <= ScopeType.TAKAHASHI_SUPER_NAVIGATOR)
                        {
                            encoderBased = true;
                        }
                        if (type == ScopeType.SITECH_CONTROLLER)
                        {
                            encoderBased = true;
                        }
                        if (encoderBased)
                        {
                            Telescope.resetEncoderAlignment();
                        }
                        alignScope();
                    }
                }
            };

            message = String.format(getString(R.string.skysafari_tel_alignareyousure), selectedObjectStr);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.skysafari_tel_aligntelescopequestion));
            dialogBuilder.setMessage(message);
            dialogBuilder.setNegativeButton(cancelTitle, listener);
            dialogBuilder.setPositiveButton(alignTitle, listener);
            // Restart is offered only when at least one encoder star has already been aligned.
            // Otherwise there is nothing to clear.
            if (encoderBased && index > 0)
            {
                dialogBuilder.setNeutralButton(R.string.skysafari_tel_restartalignment, listener);
            }
            dialog = dialogBuilder.create();
            dialog.show();
            Utility.colorizeDialog(dialog);
        }
    }

    /**
     * Prepares the log path on the UI thread, then runs startConnectingScope on a new background
     * thread, so this method returns before the connection finishes.
     */
    public void connectScope()
    {
        connectingScope = true;

        if (scopeController != null)
        {
            scopeController.updateScopeController();
        }

        if (settings.isScopeSaveLogFile())
        {
            File logFileDir = Utility.getExternalStorageDirForSkySafari();
            Calendar calendar = new GregorianCalendar();
            calendar.get(Calendar.YEAR);
            // Builds a sortable year-month-day-hour-minute-second stamp for the log file name. The
            // month gets +1 because Calendar counts months from 0.
            String timeStr = String.format("%d-%02d-%02d-%02d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH)+1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));

            telComLog = String.format("%s/SkySafariScopeLog-%s.txt", logFileDir.getAbsolutePath(), timeStr);
        }
        else
        {
            telComLog = "";
        }

        Runnable connectTask =
                new Runnable()
                {
                    public void run()
                    {
                        startConnectingScope();
                    }
                };
        new Thread(connectTask).start();
    }

    /**
     * Static, so the incompatible-device alert is shown at most once per process, even if the
     * activity is recreated.
     */
    private static boolean userInformedDeviceIsIncompatible = false;

    /**
     * Without camera permission nothing happens, and startup does not continue from here. Before
     * Lollipop the camera check is skipped and startup continues directly. Otherwise a temporary
     * camera controller is created only to check the support level and is then destroyed.
     */
    private void skyBoxDeviceCompatibilityCheckStart()
    {
        if (SkyBoxCameraUtility.checkPermissions(this) == false)
        {
            /* Only run if we have camera permission */
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                SkyBoxCameraUtility cameraUtility = new SkyBoxCameraUtility(this, 0, null, null);
                cameraUtility.determineCamera();
                cameraUtility.createCameraController();
                cameraUtility.checkSkyBoxSupportLevel(new StringBuilder(), true);
                cameraUtility.destroyCameraController();
            }
            else
            {
                doPostLicenseTasks();
            }
        }
    }

    /**
     * Compares the new support level with the one stored last time and shows an alert only when
     * needed. It then stores the new level, and continues startup once any alert is dismissed.
     */
    void skyBoxDeviceCompatibilityCheckInformUser(int support, boolean finishStartupSequence)
    {
        final int newSupportLevel = support;

        final boolean finishAfterDismissal = finishStartupSequence;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of -1 means a first run always differs from any new level, so level 1 or 2
        // shows its alert the first time.
        int curSupportLevel = sharedPreferences.getInt("SkyBoxSupportLevelKey", -1);

        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            /**
             * This method will be invoked when the dialog is dismissed.
             *
             * @param dialog The dialog that was dismissed will be passed into the method.
             */
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Startup continues only when requested and the device is supported. After level
                // 0, post-license tasks never run from here.
                if (finishAfterDismissal == true)
                {
                    if (newSupportLevel != 0)
                    {
                        doPostLicenseTasks();
                    }
                }
            }
        };
        AlertDialog dlg = null;

        Log.d("SkySafari", "skyBoxDeviceCompatibilityCheckInformUser: curSupportLevel = " + curSupportLevel + ", newSupportLevel = " + newSupportLevel);

        // Level 0 shows the incompatible alert once per process. Levels 1 and 2 show the tested or
        // untested alert only when they differ from the stored level. For example, stored 1 and
        // new 2 shows the untested alert.
        if (newSupportLevel == 0)
        {
            if (userInformedDeviceIsIncompatible == false) {
                userInformedDeviceIsIncompatible = true;
                Log.w("SkySafari", "SkyBox Support Level: Unsupported");
                dlg = Utility.showAlert(this, getString(R.string.skyBox_notCompatibleTitle), getString(R.string.skyBox_notCompatibleMsg), null);
            }
        }
        else
        {
            if (curSupportLevel != newSupportLevel)
            {
                if (newSupportLevel == 2)
                {
                    Log.d("SkySafari", "SkyBox Support Level: Untested Support");
                    dlg = Utility.showAlert(this, getString(R.string.skyBox_untestedTitle), getString(R.string.skyBox_untestedMsg), null);
                }
                else if (newSupportLevel == 1)
                {
                    Log.d("SkySafari", "SkyBox Support Level: Tested Support");
                    dlg = Utility.showAlert(this, getString(R.string.skyBox_testedTitle), getString(R.string.skyBox_testedMsg), null);
                }
            }
        }

        if (dlg != null)
        {
            dlg.setOnDismissListener(listener);
        }
        else
        {
            // When no alert was shown, the listener is called directly with null, so startup still
            // continues without waiting for a dismissal.
            listener.onDismiss(null);
        }

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putInt("SkyBoxSupportLevelKey", newSupportLevel);
        // commit writes the level synchronously, so the next check compares against it.
        sharedPreferencesEditor.commit();
    }

    /**
     * Deletes every file in the documents folder whose name starts with "temp". Subfolders with
     * that prefix are passed to delete as well.
     */
    public void cleanUpTempFiles()
    {
        File docsDirPath = new File(Utility.getDocsDir());
        File files[] = docsDirPath.listFiles();
        for (File aFile : files)
        {
            if (aFile.getName().startsWith("temp"))
            {
                aFile.delete();
            }
        }
    }

    /**
     * Rebuilds the toolbar from the saved order string, or from the default order if none is
     * saved. Each entry is separated by ";". Its first character is the visibility flag and the
     * rest is the button tag. For example, "1a;0b" adds button a and skips b.
     */
    public void configureToolbar()
    {
        // Disabled for SkyBox and for Pluto
        if (PLUTO_SAFARI == false && SKY_BOX == false)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String toolbarOrder = sharedPreferences.getString("ToolbarCustomization", currentInstance.getDefaultToolbarBtnOrder());
            String[] toolbarButtons = null;
            if (toolbarOrder != null)
            {
                toolbarButtons = toolbarOrder.split(";");
            }

            // First remove all existing toolbar buttons
            ViewGroup toolbarButtonsLayout = (ViewGroup) findViewById(R.id.main_toolbar_buttons);
            // All buttons are removed first, so calling this again never adds a button twice.
            toolbarButtonsLayout.removeAllViews();

            // Loop through the toolbar buttons, and add the visible ones (first char in string == '1')
            for (int index = 0; toolbarButtons != null && index < toolbarButtons.length; index++)
            {
                String toolbarItem = toolbarButtons[index];
                if (toolbarItem.length() > 0)
                {
                    Button toolbarButton = toolbarButtonWithTag(toolbarItem.substring(1));
                    if (toolbarButton != null)
                    {
                        // Buttons whose alpha is 0 are never added, even if marked visible.
                        // Unknown tags and empty entries are skipped.
                        if ((toolbarButton.getAlpha() != 0) &&
                                (toolbarItem.startsWith("1")))
                        {
                            toolbarButtonsLayout.addView(toolbarButton);
                            toolbarButton.setVisibility(View.VISIBLE);
                            View spacerView = new View(SkySafariActivity.this);
                            // A zero-width spacer with weight 1 after each button spreads the
                            // buttons evenly across the row.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1f);
                            toolbarButtonsLayout.addView(spacerView, params);
                        }
                    }
                }
            }
        }
        // Layout and colouring run in every build, including those that skip the rebuild above.
        layoutToolbar();
        adjustToolbarColor();  // Color the buttons based on the theme

    }



	/**
	 * Chooses one announcement address from the build flags, taking the first flag that is set. If
	 * no flag matches, the address stays null and no check is started.
	 */
	private void checkForAnnouncement()
    {
        String urlStr = null;

        if (SKY_SAFARI_LITE)
        {
            urlStr = "https://updates.example/updates/skysafari6/android/announcement.txt";
        }
        else if (SKY_SAFARI_PLUS)
        {
            urlStr = "https://updates.example/updates/skysafari6plus/android/announcement.txt";
        }
        else if (SKY_SAFARI_PRO)
        {
            urlStr = "https://updates.example/updates/skysafari6pro/android/announcement.txt";
        }
        else if (STARRY_NIGHT_COL)
        {
            urlStr = "https://updates.example/updates/starrynightcol/android/announcement.txt";
        }
        else if (STARRY_NIGHT_HS)
        {
            urlStr = "https://updates.example/updates/starrynighths/android/announcement.txt";
        }
        else if (STARRY_NIGHT_MS)
        {
            urlStr = "https://updates.example/updates/starrynightms/android/announcement.txt";
        }
        else if (SKY_PORTAL)
        {
            urlStr = "https://updates.example/updates/skyportal/android/announcement.txt";
        }
        else if (STAR_SEEK)
        {
            urlStr = "https://updates.example/updates/starseek5/android/announcement.txt";
        }
        else if (STELLA_ACCESS)
        {
            urlStr = "https://news.updates.example/announcements/stellaaccess/android/announcement.txt";
        }

        else if (SKY_BOX)
        {
            urlStr = "https://news.updates.example/announcements/starsense/android/announcement.txt";
        }
		
        if (urlStr != null)
        {
            // The checker is given its address before execute is called, which starts the check.
            AnnouncementChecker checker = new AnnouncementChecker(this);
            checker.urlStr = urlStr;
            checker.execute();
        }

	}

	/**
	 * Compares today with a fixed cutoff. Once it has passed, an expiry alert is shown, and
	 * dismissing it finishes the activity.
	 */
	private void checkForExpiration()
	{
		Calendar calendar = new GregorianCalendar(2016, 7, 15);
		Date expirationDate = calendar.getTime();

		Date todayDate = new Date();

		if (todayDate.after(expirationDate))
		{
			DialogInterface.OnDismissListener listener =
					new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dlg) {finish();}
					};

			String msgStr = String.format(getString(R.string.skysafari_tel_versionexpired), appName());

			// The dismiss listener is attached to the dialog returned by showAlert, so the
			// activity closes however the alert is dismissed.
			Utility.showAlert(this, getString(R.string.generic_app_expired), msgStr, null).setOnDismissListener(listener);
		}
	}

}
