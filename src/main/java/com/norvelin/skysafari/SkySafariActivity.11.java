/*
 * Drives the main sky chart screen's controls. These cover random picks from the highlighted list,
 * the date label and time-flow animation (step size, typed multiplier, timer). They also toggle
 * the compass, measurement, theme, telescope panel, sky guide, toolbar and orbit mode. Most
 * methods change SkyChart's global state or the shared Settings and then call
 * chartView.setNeedsDisplay() to redraw. The time-flow and telescope panels are mutually
 * exclusive: opening one closes the other, and both then reposition the chart buttons. timeFlowAmt
 * computes the step in days and scales it by the settings multiplier before SkyChart uses it as
 * the animation step.
 */
package com.norvelin.skysafari;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Random;

public class SkySafariActivity extends CommonActivity
		implements Constants, LoginManager.LoginListener, DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener,
					View.OnClickListener, View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback,
					PopupWindow.OnDismissListener, ObservingListPickedListener, UserDataListener, ElementsDownloaderCallback

{
	/**
	 * Width of the sky guide panel before scaling; toggleSkyGuide multiplies it by the display's
	 * scaledDensity, so 286 at a density of 2.0 gives 572 pixels.
	 */
	static private int SKY_GUIDE_WIDTH = 286;

	ChartView chartView;

	Settings	settings;
	HorizontalScrollView mainToolbar;

	ImageButton	flyInBtn;
	ImageButton	flyOutBtn;
	ImageButton	homeBtn;
	ImageButton	zoomInBtn;
	ImageButton	zoomOutBtn;

	ImageButton	currentListBtn;

	Button	centerBtn;

	boolean  viewSettingsMode;
	Button	compassBtn;
	boolean  compassOn;
	boolean  compassOnFromButton;

	Button	skyGuideBtn;

    TextView dateTimeLabel;

	View 	scopeControlView;
	SplitSlewPad scopeLeftSlewPad,
			scopeRightSlewPad,
			scopeTiltToSlewBtn;


	View 	timeFlowView;

	boolean	timeFlowTimerRunning;

	UnderlinedButton timeFlowMultiplierBtn;
	SelectableTimeLabel timeFlowTimeLabel;

	/**
	 * True until the first key after setup, so that key replaces the displayed multiplier instead
	 * of appending to it; a backspace also clears it.
	 */
	private boolean firstChar = true;
	private boolean trailingPeriod = false;
	/**
	 * Taken from the default locale, so typed multipliers use the same separator that
	 * NumberFormat.getInstance() expects when parsing.
	 */
	private char decimalSeparator = (new DecimalFormatSymbols().getDecimalSeparator());

	ImageButton	toggleToolbarBtn;
	ArrayList<Button> toolbarBtns;

	boolean skyWeekMode;

	DisplayMetrics	metrics;
	SkyGuideController skyGuideController;
	LinearLayout skyGuideHolder;

	ScopeController  scopeController;

    /**
     * Wall-clock seconds at the previous real-time step; 0 means no earlier sample, so the first
     * real-time step is zero.
     */
    private double lastTimeFlowTime;

	private TimeFlowUnitsController timeFlowUnitsController;

	Handler timeFlowTimer;
	Runnable timeFlowTimerTask;

	/**
	 * Selection saved on entering orbit mode and restored on leaving it.
	 */
	SkyObjectID oldSelectedObjID;
	boolean oldSelectedObjLocked;

	Random rand = new Random();

	// picks a random, not yet observed object from the highlighted list, selects and centers it
	private void surpriseMe()
	{
		// Read before searching so that the current selection is never picked again.
		SkyObjectID selectedObjectID = SkyChart.getSelectedObjectID();
		String listName = PreferenceManager.getDefaultSharedPreferences(this).getString("HighlightedListName", "");
		// Observing-list files need the parse-backed path, which also skips objects that already
		// have an observation; any other list name goes through ObjectListMgr.
		if (SCParse.doesParse() && listName != null && listName.endsWith(".skylist")) {
			ObservingList highlightedList = ObservingListsMgr.getHighLightedList();
			ArrayList<SkyObjectObservation> observations = UserData.currentUserData()
					.getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(highlightedList);
			if (highlightedList != null) {
				// Up to four times the list size random draws are tried, e.g. 20 for a 5-object
				// list; if none qualifies the method returns without changing the selection. An
				// empty list runs no draws, so nextInt(0) is never called.
				int size = highlightedList.getSortedObjects().size();
				for (int i = 0; i < size * 4; i++) {
					int index = rand.nextInt(size);
					// One-element out-parameter filled by getSkyObjectDescription; only its
					// boolean result is used, to skip objects the chart cannot describe.
					String[] description = new String[1];
					SkyObjectHashMap map = (SkyObjectHashMap) highlightedList.getSortedObjects().get(index);
					SkyObjectID id = map.getSkyObjectID();
					if (!SkyObjectID.skyObjectIDsEqual(selectedObjectID, id)
							&& highlightedList.findObservationForSkyObjectInObservations(map, observations) == null
							&& SkyChart.getSkyObjectDescription(id, description)) {
						SkyChart.setSelectedObject(id);
						centerSelectedObject();
						showStatusObjectInfo(false);
						return;
					}
				}
			}
		} else {
			ObjectList list = ObjectListMgr.getList(listName, settings);
			int count = list.count;
			for (int i = 0; i < count * 4; i++) {
				int index = rand.nextInt(count);
				String[] description = new String[1];
				SkyObjectID id = list.skyObjectIDs[index];
				if (SkyChart.getSkyObjectDescription(id, description) && !SkyObjectID.skyObjectIDsEqual(selectedObjectID, id)) {
					SkyChart.setSelectedObject(id);
					centerSelectedObject();
					showStatusObjectInfo(false);
					return;
				}
			}
		}
	}

	public void timeDateChanged()
	{
		// Until settings are loaded the label is blanked and nothing else is updated, since the
		// steps below read chart and settings state.
		if (settings == null || !settings.isSettingsLoaded()) {
			if (dateTimeLabel != null) {
				dateTimeLabel.setText("");
			}
			return;
		}

		if (!SKY_BOX) {
			String timeString = SkyChart.formatLocalDateTime(SkyChart.getJulianDate());
			if (dateTimeLabel != null) {
				dateTimeLabel.setText(timeString);
			}
			// An open telescope keeps its own time; otherwise it follows the chart's Julian date.
			if (!Telescope.isTelescopeOpen()) {
				Telescope.setJulianDate(SkyChart.getJulianDate());
			}
			if (timeFlowView.getVisibility() == View.VISIBLE) {
				updateTimeFlowString();
			}
			// A locked selection moves as time changes, so the HUD is refreshed with it.
			if (SkyChart.getSelectedObjectLocked()) {
				updateHUDAfterDraw();
			}
		}

		if (ObjectInfoFragment.currentInstance != null) {
			ObjectInfoFragment.currentInstance.timeChanged();
		}
		chartView.setNeedsDisplay();
	}

	/**
	 * Returns the animation step in days for a units index, times the user multiplier. For
	 * example, index 3 with multiplier 2 gives 2/24 day per step; an unknown index gives 0.
	 */
	public double timeFlowAmt(int timeFlowIndex)
	{
		double amt = 0;
		switch (timeFlowIndex) {
			case 0:
				amt = 365;
				break;
			case 1:
				amt = 30;
				break;
			case 2:
				amt = 1;
				break;
			case 3:
				amt = 1 / 24.0f;
				break;
			case 4:
				amt = 1 / (24 * 60.0f);
				break;
			case 5:
				amt = 1 / (24 * 3600.0f);
				break;
			case 6:
				amt = 0.99726957;
				break;
			case 7:
				amt = 27.321661;
				break;
			case 8:
				amt = 29.531;
				break;
			case 9:
				amt = 29.531 * 12;
				break;
			case 10:
				amt = 365.25;
				break;
			case 11:
				amt = 365.256363004;
				break;
			case 12:
				amt = 6585.322;
				break;
			case 100: // real time: days elapsed since the previous call
				double currentTimeInSeconds = Utility.currentTimeInSeconds();
				// Seconds are turned into days: 43.2 seconds since the last call gives 43.2 /
				// 86400 = 0.0005 day.
				amt = lastTimeFlowTime > 0 ? (currentTimeInSeconds - lastTimeFlowTime) / 86400.0 : 0;
				lastTimeFlowTime = currentTimeInSeconds;
				break;
			default: break;
		}
		// Applied to every case, including real time, so a multiplier of 10 makes real time run
		// ten times faster.
		amt *= settings.getTimeFlowMultiplier();

		return amt;
	}

	public void timeFlowAmtChanged()
	{
		adjustTimeFlowBtns();
		SkyChart.setAnimationTimeStep(timeFlowAmt(settings.getTimeFlowIndex()));
		chartView.setNeedsDisplay();

		// update for time scaling
		timeFlowTimeLabel.setSelectedTimeUnit(settings.getTimeFlowIndex());
	}

	/**
	 * Edits the multiplier string one key at a time; '\b' deletes the last character, and deleting
	 * from an empty string only plays a sound.
	 */
	public void timeFlowCharacterPressed(char ch) { // from timeflow units controller
		String current = getTimeFlowMultiplierStr();
		boolean scale = ch == '\b';
		if (scale) {
			firstChar = false;
			if (current.length() == 0) {
				Utility.playSound(this, R.raw.select_object, 1, settings);
			} else {
				current = current.substring(0, current.length() - 1);
			}
		} else {
			if (firstChar) {
				current = String.format("%c", ch);
				firstChar = false;
			} else {
				String separator = String.format("%c", decimalSeparator);

				// A second separator is refused with a sound, so "1.5" cannot become "1.5.".
				if (ch == decimalSeparator && current.contains(separator)) {// no extra decimal points
					Utility.playSound(this, R.raw.select_object, 1, settings);
				} else {
					trailingPeriod = ch == decimalSeparator;
					current += ch;
				}
			}
		}

		// NumberFormat parses the leading number, so "5." becomes 5; if parsing fails, e.g. on an
		// empty string, the multiplier stays as it was but the label still shows the edited text.
		NumberFormat nf = NumberFormat.getInstance();
		try {
			Number n = nf.parse(current);
			settings.setTimeFlowMultiplier(n.floatValue());
		} catch (ParseException e) {
		}

		updateTimeFlowUnitsBtn(current);
		timeFlowAmtChanged();
	}

	public void timeFlowUnitsChanged(int newIndex)
	{
		// These editions force the multiplier back to 1 whenever the units change.
		if ((SKY_SAFARI_LITE || SKY_WEEK || SKY_PORTAL) && settings.getTimeFlowMultiplier() != 1) {
			settings.setTimeFlowMultiplier(1.0f);
		}
		// The index and the animation step change while holding chartView.renderer's monitor, so
		// code synchronized on the same renderer sees both updated together.
		synchronized (chartView.renderer) {
			settings.setTimeFlowIndex(newIndex);
			updateTimeFlowUnitsBtn();
			SkyChart.setAnimationTimeStep(timeFlowAmt(settings.getTimeFlowIndex()));
			chartView.setNeedsDisplay();
		}
	}

    protected void timeFlowStart()
	{
		// The flag makes repeated starts harmless; the first tick is posted 50 ms later.
		if (!timeFlowTimerRunning) {
			if (settings.isRealTime()) {
				// In real-time mode the update timer is stopped while time flows, and timeFlowStop
				// restarts it.
				stopUpdateTimer();
			}
			timeFlowTimerRunning = true;
			timeFlowTimer.postDelayed(timeFlowTimerTask, 50);
			SkyChart.setDrawFast(true);
		}
	}

	protected void timeFlowStop()
	{
		if (timeFlowTimerRunning) {
			timeFlowTimerRunning = false;
			timeFlowTimer.removeCallbacks(timeFlowTimerTask);
			if (settings.isRealTime()) {
				startUpdateTimer();
			}
			SkyChart.setDrawFast(false);
		}
	}


	public Button toolbarButtonWithTag(String tag)
	{
		// may be skyweek button in position of that for calendar
		// but treat both the same for this purpose
		if (tag.equals(getString(R.string.skyweekBtnId))) {
			tag = getString(R.string.calendarBtnId);
		}

		for (Button btn : toolbarBtns) {
			if (tag.equals(btn.getTag())) {
				return btn;
			}
		}
		return null;
	}

	public void toggleCompass(boolean playSound)
	{
		// Only turning the compass on is refused in orbit mode; turning it off always proceeds.
		if (!compassOn && SkyChart.inOrbitMode()) {
			Utility.showAlert(this, getString(R.string.skysafari_compassinorbitmodeerror) + getString(R.string.skysafari_compassorbitreturnearth), null);
			return;
		}

		// Keeps the static copy in step with the instance flag before sensor listeners are
		// re-registered.
		staticCompassOn = compassOn = !compassOn;

		centerBtn.setText(getString(compassOn ? R.string.generic_locate : R.string.generic_center));
		registerSensorListeners();

		int resId = compassOn ? R.drawable.btn_stop : R.drawable.btn_compass;
		compassBtn.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
  		Utility.colorize(compassBtn, true, true);

		// Turning the compass on unlocks both the selected object and the telescope so the chart
		// can follow the device, and switches to coordinate system 2.
		if (compassOn) { // compass
			showHUDIndicator(true);
			SkyChart.setSelectedObjectLocked(false);
			chartView.setNeedsDisplay();
			if (SkyChart.getTelescopeLocked()) {
				SkyChart.setTelescopeLocked(false);
			}

			if (SkyChart.getCoordinates() != 2) {
				SkyChart.setCoordinates(2);
			}

		} else {
			SkyChart.showSelectedObjectLeader(false);
			showHUDIndicator(settings.isShowHUDAlways());
			// Resets how the compass was turned on, whichever way it is turned off.
			compassOnFromButton = false;
		}
	}

	private void toggleMeasureFrom()
	{
		// Only these editions support measuring; elsewhere the call does nothing.
		if (STARRY_NIGHT_EDU || SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS) {
			if (SkyChart.measureFromSelectedObject()) {
				SkyChart.measureFromSelectedObject(false);
			} else {
				SkyChart.measureFromSelectedObject(true);
				// Turning measurement on resets the target to AstroLib.HUGE_VAL() on both axes.
				SkyChart.setMeasurementTarget(AstroLib.HUGE_VAL(), AstroLib.HUGE_VAL());
			}
			chartView.setNeedsDisplay();
		}
	}

	public void toggleNightVision()
	{
		// When fragments are open the first press only closes them; the theme changes on a later
		// press.
		if (hideFragments()) {
			return;
		}

		int theme = getAppTheme();

		// Alternates between themes 3 and 2; any other current value becomes 3.
		theme = theme == 3 ? 2 : 3;
		setAppTheme(theme);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("AppTheme", theme);
		// commit writes synchronously, so the stored theme is current before the UI is re-themed.
		ed.commit();

		setWindowTintColor();
		// The UI is re-themed after a 100 ms delay, once the window tint change is in place.
		Utility.runAfterDelay(new Runnable()
		{
			@Override
			public void run() {
				adjustUIForAppTheme();
			}
		}, 100);
	}

	public void toggleScopeControl(boolean userAction)
	{
		// Opening the panel is refused in orbit mode; closing it is not.
		if (scopeControlView.getVisibility() != View.VISIBLE && SkyChart.inOrbitMode()) {
			Utility.showAlert(this, getString(R.string.skysafari_telescopenotinorbitmode) + getString(R.string.skysafari_telescopenotinorbitmessage), null);
			return;
		}

		// turn off time flow if it's on
		if (timeFlowView.getVisibility() == View.VISIBLE) {
			toggleTimeFlow(false);
		}

		if (scopeControlView.getVisibility() != View.VISIBLE) {
			// The controller is created once and shared by all three slew controls, which need it
			// before they can drive the telescope.
			if (scopeController == null) { // first time
				scopeController = new ScopeController(this);
				scopeLeftSlewPad.scopeController =
						scopeRightSlewPad.scopeController =
								scopeTiltToSlewBtn.scopeController = scopeController;
				scopeController.onResume();
			}
			scopeController.adjustScopeControlColor();
			adjustScopeConnectView();

			scopeControlView.setVisibility(View.VISIBLE);
			settings.setScopeControlVisible(true);
		} else {
			scopeControlView.setVisibility(View.INVISIBLE);
			settings.setScopeControlVisible(false);
		}

		positionChartButtons();
	}

	public void toggleSkyGuide()
	{
		boolean playVideoAlways = FOR_CHROME;

		// The same view object is added to and removed from skyGuideHolder, so open and close must
		// alternate.
		final View skyGuideView = skyGuideController.skyGuideView;
		if (!skyGuideController.lessonsVisible()) {
			skyGuideController.showLoginPanel(!LoginManager.isLoggedIn());

			skyGuideView.setPadding(0, 0, 1, 0);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Inserted at index 0 so the guide sits before the chart in the holder.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (SKY_GUIDE_WIDTH * metrics.scaledDensity), ViewGroup.LayoutParams.MATCH_PARENT);
			skyGuideHolder.addView(skyGuideView, 0, params);
			skyGuideBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_skyguide_on, 0, 0);
 			Utility.colorize(skyGuideBtn, false, true);

            Runnable zz = null;
            // When the guide has its own settings, they are read only after the image or movie
            // finishes, through this callback.
            if (skyGuideController.hasGuideSettings) {
                zz = new Runnable() {
                    @Override
                    public void run() {
                        Settings.setGuideSettings(true);
                        File parentDir = Utility.savedSettingsDir();
                        File file = new File(parentDir, "[GuideSettings].skyset");
                        settings.readFromFile(file);
                    }
                };
            }

			// if there's a video or still then show that, otherwise use the hidden settings if defined
			boolean didSomeDirecting = false; // got a video or still to show?
			String associatedURL = skyGuideController.associatedURL;
			if (associatedURL != null) {
				if (associatedURL.endsWith(".png") || associatedURL.endsWith(".jpg")) {
					showImageInChart(SkySafariData.SKYSAFARIDATA_PREFIX + associatedURL, zz);
					didSomeDirecting = true;
				} else if (associatedURL.endsWith(".mp4")) {
					// The movie is copied out of the OBB into a temp file, which playMovieInChart
					// then plays.
					String movieFileName = Utility.copyOBBFileToTempFile(associatedURL);
					playMovieInChart(movieFileName, zz);
					didSomeDirecting = true;
				}
			}

			// With no media to show, the guide settings are loaded at once with a fade.
			if (!didSomeDirecting && skyGuideController.hasGuideSettings) {
                Settings.setGuideSettings(true);
				File parentDir = Utility.savedSettingsDir();
				File file = new File(parentDir, "[GuideSettings].skyset");
                loadSettingsWithFade(file.getAbsolutePath(), null);
            }
			if (didSomeDirecting) {
				hideButtonsAndTimeFlow();
			}
		} else {
			// If guide settings are active, current settings are saved and the default file is
			// reloaded with a fade, and the view is removed only when that load completes.
			if (skyGuideController.hasGuideSettings && Settings.isGuideSettings() ) {
                Runnable zz = new Runnable() {
                    @Override
                    public void run() {
                        skyGuideHolder.removeView(skyGuideView);
                    }
                };
                settings.saveToDefaults();
				Settings.setGuideSettings(false);
				File parentDir = Utility.savedSettingsDir();
				File file = new File(parentDir, "[CurrentSettings].skyset");
				loadSettingsWithFade(file.getAbsolutePath(), zz);
			} else {
				// Without guide settings, the chart is shown again, any image or movie is cleared,
				// and the view is removed at once.
				chartView.setVisibility(View.VISIBLE);
				removeImageInChart(false);
				removeMovieInChart(false);

				skyGuideHolder.removeView(skyGuideView);
			}

			skyGuideBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_skyguide, 0, 0);
  			Utility.colorize(skyGuideBtn, false, true);
		}

		Utility.colorize(skyGuideBtn, true, true);
		skyGuideHolder.requestLayout();
	}

	public void toggleTimeFlow(boolean userAction)
	{
		// turn off scope control if it's on
		if (scopeControlView.getVisibility() == View.VISIBLE) {
			toggleScopeControl(false);
		}
		// Visibility is tested against INVISIBLE, matching the value this method sets when hiding.
		if (timeFlowView.getVisibility() == View.INVISIBLE) {
			updateTimeFlowUnitsBtn();
			updateTimeFlowString();

			timeFlowView.setVisibility(View.VISIBLE);
			settings.setTimeFlowVisible(true);
		} else {

			// The units picker is closed along with the panel so it is not left floating.
			if (timeFlowUnitsController != null) {
				timeFlowUnitsController.hideTimeFlowUnitsView();
			}
			timeFlowView.setVisibility(View.INVISIBLE);
			settings.setTimeFlowVisible(false);
		}

		positionChartButtons();
	}

	public void toggleTimeFlowUnitsView() {
		// The underline moves to whichever control is active; the controller is dropped on hide
		// and a new one is made on each show.
		if (isTimeFlowUnitsViewVisible()) {
			timeFlowMultiplierBtn.setDrawUnderline(false);
			timeFlowTimeLabel.setDrawUnderline(true);
			timeFlowUnitsController.hideTimeFlowUnitsView();
			timeFlowUnitsController = null;
		} else {
			timeFlowMultiplierBtn.setDrawUnderline(true);
			timeFlowTimeLabel.setDrawUnderline(false);

			timeFlowUnitsController = new TimeFlowUnitsController(this);
			// The picker is attached to the time-flow panel's parent so it can appear over the
			// chart.
			timeFlowUnitsController.showTimeFlowUnitsView((ViewGroup) timeFlowView.getParent());
		}
	}

	private void toggleToolbar()
	{
		int resId;
		if (mainToolbar.getVisibility() == View.VISIBLE) {
			// GONE rather than INVISIBLE, so the toolbar's space is released.
			mainToolbar.setVisibility(View.GONE);
			resId = R.drawable.toolbar_show;
		} else {
			mainToolbar.setVisibility(View.VISIBLE);
			resId = R.drawable.toolbar_hide;
		}

		Drawable drawable = getResources().getDrawable(resId);
		toggleToolbarBtn.setImageDrawable(drawable);
	}

	public void transitionOrbitMode(boolean toOrbitMode)
	{
		if (toOrbitMode) {
			// Selection and lock are saved so leaving orbit mode can restore them.
			oldSelectedObjID = SkyChart.getSelectedObjectID();
			oldSelectedObjLocked = SkyChart.getSelectedObjectLocked();

			// The display center is stored in degrees before swapSSSettings runs; on exit the swap
			// runs first and then these values are read back.
			settings.setSsSaveDisplayCenterLon(AstroLib.RAD_TO_DEG(SkyChart.getCenterLongitude()));
			settings.setSsSaveDisplayCenterLat(AstroLib.RAD_TO_DEG(SkyChart.getCenterLatitude()));
			settings.swapSSSettings();

			SkyChart.setProjection(3);
			SkyChart.setCoordinates(3);

			// The telescope panel and compass cannot be used in orbit mode, so both are turned
			// off.
			if (scopeControlView.getVisibility() == View.VISIBLE)
				toggleScopeControl(false);
			if (compassOn)
				toggleCompass(false);

			flyInBtn.setVisibility(View.VISIBLE);
			flyOutBtn.setVisibility(View.VISIBLE);

			homeBtn.setVisibility(viewSettingsMode || skyWeekMode ? View.GONE : View.VISIBLE);


			// Orbit mode uses the fly buttons instead of zoom.
			zoomInBtn.setVisibility(View.GONE);
			zoomOutBtn.setVisibility(View.GONE);
			if (!PLUTO_SAFARI) currentListBtn.setVisibility(View.GONE);
		} else {
			settings.swapSSSettings();

			SkyChart.setCenterLatitude(AstroLib.DEG_TO_RAD(settings.getSsSaveDisplayCenterLat()));
			SkyChart.setCenterLongitude(AstroLib.DEG_TO_RAD(settings.getSsSaveDisplayCenterLon()));

			// A new, default SkyObjectID resets the home object in both the chart and the saved
			// settings.
			SkyObjectID id = new SkyObjectID();
			SkyChart.setHomeObjectID(id);
			settings.setHomeObjectID(id);

			SkyChart.setProjection(3);

			// With no saved selection, the Sun is selected and left unlocked.
			if (!SkyObjectID.isNullSkyObjectID(oldSelectedObjID)) {
				SkyChart.setSelectedObject(oldSelectedObjID);
				SkyChart.setSelectedObjectLocked(oldSelectedObjLocked);
			} else {
				// no previous selection: select the Sun
				SkyObjectID currSelectedObjectID = new SkyObjectID();
				SkyObjectID.setSunSkyObjectID(currSelectedObjectID);
				SkyChart.setSelectedObject(currSelectedObjectID);
				SkyChart.setSelectedObjectLocked(false);
			}

			updateSelectedObject();

			// The chart is recomputed and settings re-applied to the UI before redrawing, so the
			// view matches the restored center.
			SkyChart.setNeedsComputation(true);
			settings.updateUIAfterReadingSettings(false);
			chartView.setNeedsDisplay();
			centerCoordsChanged();
		}
	}


}
