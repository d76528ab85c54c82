/*
 * Links the main chart screen's controls to the shared SkyChart state. Selecting an object updates
 * the scope controller, the meteor-shower timer, the optional SkyBox label and the history list.
 * Touch and click listeners change field angle, orbit distance and time flow while holding the
 * chart renderer's lock. The nested NotificationMgr cancels earlier alarms, moves the chart's
 * Julian date to now and then to one day later to collect rise and flare events, schedules exact
 * wake-up alarms for them, and restores the date. NotificationMgr reads the static
 * currentInstance, so it does nothing while that is null.
 */
package com.norvelin.skysafari;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scparse.UserDataListener;
import java.util.Calendar;

public class SkySafariActivity extends CommonActivity implements Constants,
		LoginManager.LoginListener,
		DialogInterface.OnDismissListener, MediaPlayer.OnCompletionListener,
		View.OnClickListener,
		View.OnLayoutChangeListener, PopupMenu.OnMenuItemClickListener,
		ActivityCompat.OnRequestPermissionsResultCallback,
		PopupWindow.OnDismissListener,
		ObservingListPickedListener,
		UserDataListener,
		ElementsDownloaderCallback {

	/**
	 * Read by NotificationMgr, which returns at once while this is null.
	 */
	public static SkySafariActivity currentInstance;

	ChartView chartView;

	/**
	 * When true, setUpLocalNotifications returns before cancelling or scheduling any alarm;
	 * viewSettingsMode has the same effect.
	 */
	boolean skyWeekMode;

	Button skyBoxInfoBtn;

	ScopeController scopeController;

	Settings settings;
	SkyBox skyBox;

	UnderlinedButton timeFlowMultiplierBtn;
	SelectableTimeLabel timeFlowTimeLabel;

	/**
	 * Runs after the chart selection changes. A meteor-shower selection starts the meteor timer,
	 * and any other selection, including none, stops it. The slew-to-center flag is always
	 * cleared, and the selected ID is always added to history.
	 */
	public void updateSelectedObject() {
		if (scopeController != null) {
			scopeController.updateSelectedObject();
		}

		SkyObject selectedObject = SkyChart.getSelectedObject();
		if (selectedObject != null
				&& selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_METEOR_SHOWER) {
			startMeteorShowerTimer();
		} else {
			stopMeteorShowerTimer();
		}

		slewToChartCenter = false;

		SkyObjectID soid = SkyChart.getSelectedObjectID();
		if (SKY_BOX) {
			String nameToDisplay;
			nameToDisplay = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), soid, SkyObject.kObjectNameStyleCommonThenCatalog);
			skyBoxInfoBtn.setText(nameToDisplay);

			Rect rect = new Rect();
			Paint textPaint = skyBoxInfoBtn.getPaint();
			String text = nameToDisplay;
			// The width is measured on the upper-cased text, presumably because the button may
			// draw its label in capitals.
			float width = textPaint.measureText(text.toUpperCase());
			final float scale = getResources().getDisplayMetrics().density;
			// Pads the measured text by 40 density-scaled units plus 30 pixels; for example, text
			// 100 px wide at density 2 gives 100 + 80 + 30 = 210 px.
			int finalWidth = (int) (width + scale * 40.0f + 20.0f + 10.0f);
			ViewGroup.LayoutParams params = skyBoxInfoBtn.getLayoutParams();
			params.width = finalWidth;
			skyBoxInfoBtn.setLayoutParams(params);

			if (skyBox != null) {
				if (skyBox.isTrackingActive()) {
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SkyBoxAutoZoomKey",
							true)) {
						SkyChart.setSkyBoxAutoZoom(true);
					}
					// Sets lastSelObjTime ten seconds ahead of now.
					skyBox.lastSelObjTime = System.currentTimeMillis() + (10000);
				}
			}
		}

		ObjectListMgr.addSkyObjectIDToHistory(soid);
	}

	private void updateTimeFlowString() {
		String ldf = SkyChart.getLocalDateFormat();
		String ltf = SkyChart.getLocalTimeFormat();
		// Only the two known 12-hour and 24-hour patterns gain a seconds field so the flowing time
		// visibly ticks; any other local format is used unchanged.
		if (ltf.equals("%I:%M %p")) {
			ltf = "%I:%M:%S %p";
		} else if (ltf.equals("%H:%M")) {
			ltf = "%H:%M:%S";
		}
		String tstr = SkyChart.formatLocalDateTime(ldf + " " + ltf);
		timeFlowTimeLabel.setText(tstr);
	}

	public void updateUIAfterPurchase() {
		if (GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
			cosmosCollectionBtn.setVisibility(View.GONE);
			layoutToolbar();
		}
	}

	/**
	 * Indices 0 to 4 are, in order: toggle backward flow, step back once, stop and return to real
	 * time, step forward once, toggle forward flow.
	 */
	Button[] timeFlowActionBtns = new Button[5];
	/**
	 * -1 flows backward, 1 flows forward, 0 means stopped.
	 */
	int timeFlowSign;
	ImageButton zoomInBtn, zoomOutBtn;
	ImageButton flyInBtn;

	Button cosmosCollectionBtn;
	boolean slewToChartCenter;
	boolean viewSettingsMode;

	/**
	 * Schedules rise and flare alarms from the chart's basic object info. Indices below
	 * EXCLUDE_SATS_INFOS hold planet entries, and indices from there up to the returned count hold
	 * satellite entries.
	 */
	static class NotificationMgr {
		private static int EXCLUDE_SATS_INFOS = 10;
		private static int MAX_PLANET_INFOS = 16;
		private static boolean TESTING = false;
		/**
		 * Request code for the next scheduled PendingIntent; it is reset to 0 on each full setup
		 * and keeps increasing across both days' passes.
		 */
		private static int requestCode = 0;

		static void setUpLocalNotifications() {
			if (currentInstance == null)
				return;
			if (currentInstance.viewSettingsMode)
				return;
			if (currentInstance.skyWeekMode)
				return;
			if (!(SKY_SAFARI_LITE || SKY_SAFARI_PLUS || SKY_SAFARI_PRO || STELLA_ACCESS || STAR_SEEK)) return;
			double t0 = Utility.currentTimeInSeconds();

			AlarmManager am = (AlarmManager) currentActivity.getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(currentActivity, AlarmHandler.class);
			PendingIntent pendingIntent;
			// Cancels request codes 0 through 25, one slot for every entry a full setup can
			// schedule, so repeated setups do not pile up alarms.
			for (int i = 0; i < MAX_PLANET_INFOS + EXCLUDE_SATS_INFOS; ++i) {
				if (Build.VERSION.SDK_INT >= 26) {
					pendingIntent = PendingIntent.getForegroundService(currentActivity, i, intent, PendingIntent.FLAG_ONE_SHOT);
				} else {
					pendingIntent = PendingIntent.getService(currentActivity, i, intent, PendingIntent.FLAG_ONE_SHOT);
				}
                am.cancel(pendingIntent);
                pendingIntent.cancel();
			}
			requestCode = 0;

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentInstance);

			boolean allowPlanetNotifications = sharedPreferences.getBoolean("ShowPlanetNotifications", false);
			boolean allowSatelliteNotifications = sharedPreferences.getBoolean("ShowSatelliteNotifications", true);
			if (allowPlanetNotifications || allowSatelliteNotifications) {
				BasicObjectInfo[] planetInfo = new BasicObjectInfo[MAX_PLANET_INFOS];

				// The computation borrows the chart's own Julian date, so the current value is
				// saved here and restored at the end.
				double saveJulianDate = SkyChart.getJulianDate();
				double newJulianDate = AstroLib.AACurrentUTC();
				SkyChart.setNeedsComputation(true);
				SkyChart.setJulianDate(newJulianDate);
				// First pass covers up to MAX_PLANET_INFOS entries at the current UTC, including
				// satellites.
				setUpLocalNotificationsFor(planetInfo, SkyChart.getBasicPlanetInfo(planetInfo, MAX_PLANET_INFOS));

				// Do 2nd day's worth
				if (!TESTING) {
					Log.i("NotificationMgr", "Second 24 hours");
					// One day later, the count is capped at EXCLUDE_SATS_INFOS, so only the planet
					// slots are rescheduled.
					SkyChart.setJulianDate(newJulianDate + 1.0);
					SkyChart.setNeedsComputation(true);
					setUpLocalNotificationsFor(planetInfo, SkyChart.getBasicPlanetInfo(planetInfo, EXCLUDE_SATS_INFOS));
				}

				// Restores the saved date and forces recomputation so the visible chart is not
				// left at the notification times.
				SkyChart.setJulianDate(saveJulianDate);
				SkyChart.setNeedsComputation(true);
			}
            Log.e("SkySafariActivity", String.format("setUpLocalNotifications took %2.2f seconds", Utility.currentTimeInSeconds() - t0));
		}

		/**
		 * For each entry in the allowed index range, builds a title, body and fire date, drops it
		 * if it falls in the quiet period or is not in the future, and otherwise registers a
		 * one-shot broadcast alarm carrying the object's ID fields.
		 */
		private static void setUpLocalNotificationsFor(BasicObjectInfo[] planetInfo, int planetInfoCount) {
			String title;
			String body;
			double juliandate;
			double curTime = AstroLib.AACurrentUTC();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentInstance);
			boolean allowPlanetNotifications = sharedPreferences.getBoolean("ShowPlanetNotifications", false);
			boolean allowSatelliteNotifications = sharedPreferences.getBoolean("ShowSatelliteNotifications", true);
			boolean doNotDisturb = sharedPreferences.getBoolean("DoNotDisturb", true);
			int doNotDisturbStartHour = sharedPreferences.getInt("DoNotDisturbStartHour", 22);
			int doNotDisturbStartMinute = sharedPreferences.getInt("DoNotDisturbStartMinute", 0);
			int doNotDisturbEndHour = sharedPreferences.getInt("DoNotDisturbEndHour", 8);
			int doNotDisturbEndMinute = sharedPreferences.getInt("DoNotDisturbEndMinute", 0);
			// Quiet-period bounds are converted to minutes after midnight; with the defaults,
			// 22:00 becomes 1320 and 08:00 becomes 480.
			int doNotDisturbStart = doNotDisturbStartHour * 60 + doNotDisturbStartMinute;
			int doNotDisturbEnd = doNotDisturbEndHour * 60 + doNotDisturbEndMinute;
			// Disallowing planets starts the loop at the satellite slots, and disallowing
			// satellites stops it before them.
			int iterator = allowPlanetNotifications ? 0 : EXCLUDE_SATS_INFOS;
			int lastInfo = allowSatelliteNotifications ? planetInfoCount : EXCLUDE_SATS_INFOS;
			for (int radonsUncleStu = iterator; radonsUncleStu < lastInfo; ++radonsUncleStu) {
				boolean satNotification = false;
				if (planetInfo[radonsUncleStu].objectID.name.startsWith("IRIDIUM")) {
					title = String.format(MyApplication.retrieveString(R.string.skysafari_abouttoflare), planetInfo[radonsUncleStu].objectID.name);
					// 3/1440 of a day is three minutes, so an IRIDIUM flare alarm fires three
					// minutes early, matching the 3.0 passed into the body text.
					juliandate = (planetInfo[radonsUncleStu].flareJD - (3.0 / 1440.0));
					String flarealt = planetInfo[radonsUncleStu].flarealt;
					String flareazm = planetInfo[radonsUncleStu].flareazm;
					body = String.format(MyApplication.retrieveString(R.string.skysafari_willflarelocation), planetInfo[radonsUncleStu].objectID.name, 3.0f, flareazm, flarealt);
					satNotification = true;
				} else {
					// An entry with an empty rise string gets date 0.0, which the later checks
					// treat as "do not schedule".
					if (planetInfo[radonsUncleStu].rise.length() > 0) {
						juliandate = planetInfo[radonsUncleStu].riseJD;
						title = String.format(MyApplication.retrieveString(R.string.skysafari_rising), planetInfo[radonsUncleStu].objectID.name);
						body = String.format(MyApplication.retrieveString(R.string.skysafari_iscurrentlyrising), planetInfo[radonsUncleStu].objectID.name);
						if (radonsUncleStu >= EXCLUDE_SATS_INFOS) {
							satNotification = true;
						}
					} else {
						juliandate = 0.0;
						body = "";
						title = "";
					}
				}

				if (TESTING && !satNotification) {
					continue;
				}

				// With the defaults the period wraps midnight (1320 > 480), so a rise at 23:30
				// (1410) or 07:59 (479) is dropped. Both comparisons are strict, so a rise at
				// exactly 22:00 or 08:00 still fires.
				if (doNotDisturb && (juliandate != 0.0)) {
					DateTime rise = AstroLib.AAJDToDateTime(juliandate, Utility.getAdjustedTimeZone());
					int riseTime = rise.hour * 60 + rise.minute;
					if (doNotDisturbStart < doNotDisturbEnd) {  // quiet period within one day
						if ((riseTime > doNotDisturbStart) && (riseTime < doNotDisturbEnd)) {
							juliandate = 0.0;
						}
					} else {  // quiet period spans midnight
						if ((riseTime > doNotDisturbStart) || (riseTime < doNotDisturbEnd)) {
							juliandate = 0.0;
						}
					}
				}
				// Events already past the current UTC are skipped, so a second-day pass can still
				// add alarms that the first day missed.
				if ((juliandate != 0.0) && (juliandate > curTime)) {
					Intent ai = new Intent(currentInstance, AlarmHandler.class);
					Bundle bundle = new Bundle();
					bundle.putString("com.norvelin.skysafari.NotificationTitle", title);
					bundle.putString("com.norvelin.skysafari.NotificationBody", body);
					bundle.putLong("com.norvelin.skysafari.NotificationFile", planetInfo[radonsUncleStu].objectID.file);
					bundle.putLong("com.norvelin.skysafari.NotificationRegion", planetInfo[radonsUncleStu].objectID.region);
					bundle.putLong("com.norvelin.skysafari.NotificationIndex", planetInfo[radonsUncleStu].objectID.index);
					bundle.putLong("com.norvelin.skysafari.NotificationCatNum", planetInfo[radonsUncleStu].objectID.catnum);
					bundle.putString("com.norvelin.skysafari.NotificationName", planetInfo[radonsUncleStu].objectID.name);
					bundle.putBoolean("com.norvelin.skysafari.NotificationIsSatellite", satNotification);
					ai.putExtras(bundle);
					Log.i("NotificationMgr", "Creating pending intent with requestcode: " + requestCode);
					// Each alarm needs a distinct request code; reusing one would make the system
					// treat the PendingIntents as the same and replace the earlier alarm.
					PendingIntent pi = PendingIntent.getBroadcast(currentInstance, requestCode++, ai, PendingIntent.FLAG_ONE_SHOT);
					DateTime fireTime = AstroLib.AAJDToDateTime(juliandate, Utility.getAdjustedTimeZone());
					Calendar currentTime = Calendar.getInstance();
					if (TESTING && (planetInfoCount > EXCLUDE_SATS_INFOS)) {
						// Set testing alarm 15 seconds in the future
						currentTime.add(Calendar.SECOND, 15);
					} else {
						// Calendar months count from zero, so the one-based month from DateTime is
						// shifted down by one.
						currentTime.set((int) fireTime.year, fireTime.month - 1, (int) fireTime.day, fireTime.hour, fireTime.minute, (int) fireTime.second);
					}
					AlarmManager am = (AlarmManager) currentActivity.getSystemService(ALARM_SERVICE);

					// Schedule the alarm!
					if (Build.VERSION.SDK_INT >= 23) {
						// This is the method that allows firing even in doze mode
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pi);
					} else if (Build.VERSION.SDK_INT >= 19) {
						am.setExact(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pi);
					} else {
						am.set(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), pi);
					}

					Log.i("NotificationMgr", "Posting notification:");
					Log.i("NotificationMgr", "Title: " + title);
					Log.i("NotificationMgr", "Body: " + body);
					Log.i("NotificationMgr", "Fire time: " + SkyChart.formatLocalDateTime(juliandate));
				}
				if (TESTING) {
					return;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Repeats a zoom or fly step while a button is held. Each step reschedules itself on the
	 * handler until ACTION_UP removes the pending callback.
	 */
	private class ZoomListener implements View.OnTouchListener, Runnable {
		long lastUpdate;
		private int period;
		private Handler handler;
		private View viewTouched;
		private boolean altPressed;

		public ZoomListener(int period) {
			this.period = period;
			this.handler = new Handler();
		}

		private void doAction() {
			synchronized (chartView.renderer) {
				if ((viewTouched == zoomInBtn) || (viewTouched == zoomOutBtn)) {
					// 0.9345794 is about 1/1.07, so a zoom-in step followed by a zoom-out step
					// returns nearly to the start. For example, a field of 10° becomes 9.35° after
					// one zoom-in step, clipped to the chart's minimum and maximum.
					float eyePieceSurroundFuzz = 0.9345794f; // zoom factor per step
					if (viewTouched != zoomInBtn)
						eyePieceSurroundFuzz = 1.07f;
					SkyChart.setFieldAngle(Utility.CLIP(SkyChart.getFieldAngle() * eyePieceSurroundFuzz,
							AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()),
							AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum())));
					fovChanged();
				} else {    //flyin and flyout
					if (SkyChart.inOrbitMode()) {
						float eyePieceSurroundFuzz = 0.9345794f; // zoom factor per step
						if (viewTouched != flyInBtn)
							eyePieceSurroundFuzz = 1.07f;
						// In orbit mode, plain presses of the fly buttons change the distance from
						// home, while presses with Alt held change the field angle instead.
						if (!altPressed) {
							SkyChart.setHomeOffsetDistance(SkyChart.getHomeOffsetDistance() * eyePieceSurroundFuzz);
							SkyChart.setNeedsComputation(true);
							updateOrbitModePositionInfo();
						} else {
							SkyChart.setFieldAngle(Utility.CLIP(SkyChart.getFieldAngle() * eyePieceSurroundFuzz,
									AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()),
									AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum())));
							fovChanged();
						}
					}
				}
				chartView.setNeedsDisplay();
				// Removes any queued step before posting the next one, so at most one repeat is
				// ever pending.
				handler.removeCallbacks(this);
				if (lastUpdate == 0) {
					handler.postDelayed(this, period);
				} else {
					long time = System.currentTimeMillis();
					long sinceLast = time - lastUpdate;
					// Subtracts the time already spent from the period, never below zero. For
					// example, with a 50 ms period and 20 ms since the last step, the next step is
					// posted after 30 ms.
					long nextTime = Math.max(period - sinceLast, 0);
					handler.postDelayed(this, nextTime);
					lastUpdate = time;
				}
			}
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View view, MotionEvent event) {
			altPressed = (event.getMetaState() & KeyEvent.META_ALT_MASK) != 0;
			viewTouched = view;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				int resID = (((viewTouched == zoomInBtn) || (viewTouched == flyInBtn)) ?
						R.raw.zoom_in : R.raw.zoom_out);
				Utility.playSound(SkySafariActivity.this, resID, 1f, settings);
				// Chart timers are stopped while the button is held and restarted on release.
				stopTimers(true);
				lastUpdate = 0;
				doAction();
				break;
			}
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(this);
				restartTimers();
				break;
			}
			// Returning false leaves the event unconsumed, so the view's own press handling still
			// runs.
			return false;
		}

		@Override
		public void run() {
			doAction();
		}
	}

	/**
	 * Handles the time-flow controls. Any press turns off real time and clears the startup sign
	 * before applying its own action, then refreshes the button states.
	 */
	private class TimeFlowActionListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			final Button btn = (Button) view;
			btn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			settings.setRealTime(false);
			settings.setTimeFlowSignStartup(0);
			if (btn == timeFlowActionBtns[0]) {
				// Pressing the backward toggle while already flowing backward stops the flow;
				// otherwise it starts or reverses the flow to backward.
				if (timeFlowSign > -1) {
					timeFlowSign = -1;
					timeFlowStart();
					((ToggleButton) btn).setChecked(true);
					Utility.colorize(btn, true, false);
				} else {
					timeFlowSign = 0;
					timeFlowStop();
				}
			} else if (btn == timeFlowActionBtns[1]) {
				timeFlowSign = -1;
				// Single steps set the sign only for the duration of flowTime and then reset it to
				// 0, so they never leave time running.
				flowTime();
				timeFlowSign = 0;
			} else if (btn == timeFlowActionBtns[2]) {
				// Taken under the renderer lock so that stopping the flow and switching to real
				// time happen together, not between frames.
				synchronized (chartView.renderer) {
					timeFlowSign = 0;
					timeFlowStop();
					settings.setRealTime(true);
				}
			} else if (btn == timeFlowActionBtns[3]) {
				timeFlowSign = 1;
				flowTime();
				timeFlowSign = 0;
			} else if (btn == timeFlowActionBtns[4]) {
				if (timeFlowSign < 1) {
					timeFlowSign = 1;
					timeFlowStart();
					((ToggleButton) btn).setChecked(true);
					Utility.colorize(btn, true, false);
				} else {
					timeFlowSign = 0;
					timeFlowStop();
				}
			} else if (btn == timeFlowMultiplierBtn) {
				toggleTimeFlowUnitsView();
			}
			adjustTimeFlowBtns();

			Settings settings = SkySafariActivity.this.settings;
			// Only in guide settings is the resulting sign stored as the startup sign; otherwise
			// it stays at the 0 set at the top.
			if (Settings.isGuideSettings()) {
				settings.setTimeFlowSignStartup(
						timeFlowSign);
			}
		}
	}
}
