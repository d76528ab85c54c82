/*
 * Hosts the main sky chart screen and ties the app's lifecycle, input, billing and media playback
 * to it. onStart and onResume start services, reload settings, restart timers, sensors and time
 * flow, and register a purchase listener. onPause and onDestroy save state and tear these down
 * again in the reverse direction. Key presses pan and zoom the chart through SkyChart and always
 * ask chartView to redraw. The static currentInstance and onResumeBundle, and flags such as
 * justCreated, paused and timeFlowSign, carry state between these callbacks, so their order
 * matters.
 */
package com.norvelin.skysafari;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.norvelin.skysafari.gpbl.GPBLManager;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;
import java.util.List;

public class SkySafariActivity
    extends CommonActivity
	implements Constants,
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
	/**
	 * Read by onResume, which shows a notification only when this bundle carries the notification
	 * title key.
	 */
	public static Bundle onResumeBundle = null;
    /**
     * Set in onStart and cleared in onDestroy only while it still points at this activity, so a
     * newer instance is never wiped by an older one's teardown.
     */
    public static SkySafariActivity currentInstance = null;
	
	boolean viewSettingsMode;		// set to true when running the "View Settings" flavor of the app
    boolean skyWeekMode;            // set to true when running SkyWeek
    /**
     * While true, onResume skips settings.readFromDefaults().
     */
    boolean justCreated; 			// cleared in onResume()
    boolean isInForeground;
    boolean paused;
	boolean compassOn;				// true iff the compass is on
	boolean hasSDCard;
    
    public Dialog currentDialog;

	// direction of time flow; 0 when stopped
	int timeFlowSign;
	boolean timeFlowTimerRunning;

	/**
	 * Seconds timestamp compared in onResume. It starts at 0, so the first SkyBox resume always
	 * counts as more than an hour old.
	 */
	double lastSkyBoxHighlightedListSeconds;

    // media stuff
    Button skyGuideBtn;
    ImageButton toggleToolbarBtn, recordBtn;

    VideoView videoView;
    View blackView;
    Animation fadeInAnim, fadeOutAnim;

    TextView fpsLabel;
    
    View scopeControlView;
    
    /**
     * One-shot flag: the next onLayoutChange consumes it, positions the chart buttons once, and
     * ignores later layout passes.
     */
    boolean waitingForLayout;

    ChartView chartView;
    RelativeLayout chartViewHolder;
    
    private LicenseChecker_LVL licenseChecker;
    
    SkyBox skyBox;
    
    SkyGuideController skyGuideController;
    ScopeController scopeController;
    Settings settings;

    @Override
    public void onStart() {
        super.onStart();

        currentInstance = this;
        isInForeground = true;

        // The orbital element check runs only in full app flavours, and only once assets are
        // downloaded.
        if (!SKY_WEEK && !PLUTO_SAFARI && !viewSettingsMode && !skyWeekMode)
        {
        	if (SkySafariData.getInstance().assetsDownloaded())
            {
        		doOrbitalElementCheck();
            }
        }

        // GPBL
        if (SKY_SAFARI_LITE || SKY_SAFARI_PLUS || SKY_SAFARI_PRO)
        {
            // The billing service is started only in the flavours that sell content.
            GPBLManager.initGPBLService();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        isInForeground = false;
    }

    @Override
	protected void onDestroy() {
        // Login session ends before teardown, and compass and timers stop before chartView is
        // destroyed.
        if (STARRY_NIGHT_EDU && LoginManager.isLoggedIn())
            LoginManager.execute("end");
        turnCompassOff();
        stopTimers(false);
        chartView.onDestroy();
		
		if (licenseChecker != null)
			licenseChecker.onDestroy();


        // Clears the static reference only if no newer activity has replaced it.
        if (currentInstance == this)
		   currentInstance = null;
        

        SkySafariData.destroyInstance();
        
        // Removes exactly the two data listeners this activity registered as a UserDataListener,
        // and detaches SCParse from it, so no callbacks reach a destroyed activity.
        if (SCParse.doesParse() && !isSecondaryViewer() )
        {
        	UserData.currentUserData().removeFetchedDataListenerForKey(this, UserData.DATA_LOAD_FINISHED);
    		UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
    		SCParse.inst().setActivity(null);
        }        

        super.onDestroy();
	}

    // popup window dismissed
    @Override
    public void onDismiss()
    {
        // Alpha 1.0 restores full visibility of the views dimmed while the popup menu was open.
        adjustViewVisibilityForMenu(1.0f);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Only the tracked dialog clears currentDialog, so dismissing any other dialog leaves it
        // set for onResume to reshow.
        if (dialog == currentDialog)
        {
            currentDialog = null;
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // see what key went down
        KeyCharacterMap kmap = event.getKeyCharacterMap();
        // The display label is used for the zoom keys, so '-', '_', '=' and '+' match by printed
        // character rather than keycode.
        char ch = kmap.getDisplayLabel(keyCode);

        if (null != WebViewFragment.currentInstance)
        {
            // When a web view fragment is open it gets the key first; keys it does not consume go
            // to the superclass, never to chart panning or zooming.
            if (WebViewFragment.currentInstance.onKeyDown(keyCode, event))
            {
                return true;
            }
            else
            {
                return super.onKeyDown(keyCode, event);
            }
        }

        else if (!SKY_WEEK && !PLUTO_SAFARI && !viewSettingsMode && !skyWeekMode && keyCode == KeyEvent.KEYCODE_MENU)
        {
            // set additional rendering to show chart in case this came down while it was hidden
            chartView.setNeedsDisplay();

            // hide/show toolbar
            View toolbarView = findViewById(R.id.main_toolbar_content);
            if (null != toolbarView)
            {
                // Toggles between VISIBLE and GONE, so the chart reclaims the toolbar's space
                // while it is hidden.
                int rule = (toolbarView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                toolbarView.setVisibility(rule);
            }

            // all done
            return true;
        }

        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            // arrow keys pan the center location across the sky
            double clLong, clLat, clSDAngle;
            clSDAngle = SkyChart.getFieldAngle();
            MutableDouble mLong = new MutableDouble(), mLat = new MutableDouble();
            SkyChart.getChartCenter(mLong, mLat);
            clLong = mLong.value;
            clLat = mLat.value;
            double h = chartView.getHeight(), w = chartView.getWidth();
            // Vertical field angle scales the field angle by the view's aspect ratio. Example: a
            // view 1000 wide and 500 high with a 60° field gives 30°, so an up press moves 0.5°
            // and a left press moves 1°.
            double vFieldAngle = h / w * clSDAngle;

            // fraction of the field angle to pan per key press
            double scrollMultiplier = 1.0/60.0;

            // pan is adjusted directly; longitude runs the other way in coordinate system 2
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            {
                clLong = SkyChart.getCoordinates() == 2 ? clLong - scrollMultiplier * clSDAngle : clLong + scrollMultiplier * clSDAngle;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            {
                clLong = SkyChart.getCoordinates() == 2 ? clLong + scrollMultiplier * clSDAngle : clLong - scrollMultiplier * clSDAngle;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            {
                clLat = clLat + scrollMultiplier * vFieldAngle;
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            {
                clLat = clLat - scrollMultiplier * vFieldAngle;
            }
            // Longitude wraps into one full turn and latitude is clamped to ±π/2, so panning past
            // a pole stops there instead of flipping over.
            clLong = AstroLib.Mod2Pi(clLong);
            clLat = Utility.CLIP(clLat, -Math.PI / 2, Math.PI / 2);

            // synchronize with the renderer while moving the chart center
            synchronized (chartView.renderer)
            {
                // centerCoordsChanged runs after the new center is set, so it sees the updated
                // coordinates.
                SkyChart.setChartCenter(clLong, clLat);
                centerCoordsChanged();

                // rerender
                chartView.setNeedsDisplay();
            }

            // all done
            return true;
        }

        else if (ch == '_' || ch == '-' || ch == '=' || ch == '+')
        {
            // minus/plus zoom (change SD field angle)
            float factor = ((ch == '-') || (ch == '_')) ? 1.07f : 1.0f/1.07f;
            double newFOV = SkyChart.getFieldAngle() * factor;
            newFOV = Utility.CLIP(newFOV, AstroLib.DEG_TO_RAD(chartView.getkZoomMinimum()), AstroLib.DEG_TO_RAD(chartView.getkZoomMaximum()));
            SkyChart.setFieldAngle(newFOV);
            fovChanged();
            chartView.setNeedsDisplay();

            // all done
            return true;
        }

        // use normal processing
        return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (waitingForLayout)
        {
            waitingForLayout = false;
            positionChartButtons();
            
            if (STARRY_NIGHT_EDU)
            {
            	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            	// Defaults to showing lessons; onPause writes this key from the lessons'
            	// visibility, so a user who hid them keeps them hidden.
            	boolean showLessons = !pref.getBoolean("LessonsHidden", false);
            	if (showLessons && !skyGuideController.lessonsVisible())
            	{
            		toggleSkyGuide();
            	}
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // handle item selection
        switch (item.getItemId())
        {
            // Item ids 0 to 4 are matched here, and every branch returns false whether or not it
            // handled the item.
            case (0) :
            {
                showCurrentList();
                return false;
            }

            case (1) :
            {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // Removing the stored list name and then calling refreshHighlightedList clears the
                // highlighted list. commit writes synchronously, so the key is gone before the
                // refresh runs.
                editor.remove("HighlightedListName");
                editor.commit();

                this.refreshHighlightedList();

                return false;
            }

            case (2) :
            {
                this.selectNextObjectInHighlightedList();
                return false;
            }

            case (3) :
            {
                this.surpriseMe();
                return false;
            }
            
            case (4) :
            {
            	// Galaxy view is refused in orbit mode with an alert; otherwise it opens over the
            	// main content showing the highlighted list.
            	if (SkyChart.inOrbitMode())
            	{
            		Utility.showAlert(this, getString(R.string.galaxyview_title), getString(R.string.generic_noGalaxyViewInOrbitMode), null);
            	}
            	else
            	{
            		GalaxyViewFragment fragment = new GalaxyViewFragment();
            		fragment.showHighlightedList = true;
            		CommonFragment.addFragment (fragment, R.id.mainContentView);
            	}
            	return false;
            }

            default:
            {
                return false;
            }
        }
    }

	@Override
	protected void onPause()
	{
		paused = true;

		if (null != settings)
		{
			// The location service is paused here and resumed in onResume.
			settings.pauseLocationService();
		}

        chartView.onPause();

    	// Settings and history are saved only in full flavours, matching the flavour test used for
    	// the orbital check in onStart.
    	if (!SKY_WEEK && !PLUTO_SAFARI && !skyWeekMode && !viewSettingsMode)
    	{
    		settings.saveToDefaults();
    		ObjectListMgr.saveHistory();
    	}

		unregisterSensorListeners();

		// timeFlowSign is left untouched so onResume knows to restart the flow.
		if (timeFlowTimerRunning)
		{
			timeFlowStop();
		}

		// The chart updates once more before the timers that drive it stop.
		updateChart();

		stopTimers(false);

		if (STARRY_NIGHT_EDU)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			
			// Saves lessons visibility for onLayoutChange to read on the next launch.
			editor.putBoolean("LessonsHidden", !skyGuideController.lessonsVisible());
			editor.commit();
		}

		if (SCParse.doesParse() && !isSecondaryViewer() )
		{
			SCParse.inst().onPause();
		}  
		
		super.onPause();
	}

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        // 200 is the location request; 7000 is the SkyBox camera request.
        switch (requestCode)
        {
            // location permission
            case 200:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    settings.getCurrentLocationAfterPermission(this, true);
                }

                break;
            }
            
            // SkyBox permissions
            case 7000:
            {
            	// The compatibility check starts only when the helper reports the SkyBox
            	// permissions as handled successfully.
            	if (SkyBoxCameraUtility.handlePermissionsCheckResult(this, requestCode, permissions, grantResults))
            	{
            		skyBoxDeviceCompatibilityCheckStart();
            	}
            	
            	break;
            }

        }
    }

	@Override
	protected void onResume()
	{
        // Preferences are read once here and reused below for theme and voice control.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onResume();
        
        setupSkyLanguage();

        // The purchase listener is registered again on every resume, bound to this activity's
        // fragments.
        GPBLManager.setOnGPBLManagerListener(new GPBLManager.OnGPBLManagerListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (billingResult == null || (responseCode != BillingClient.BillingResponseCode.OK) || (purchases == null)) {
                    Log.d("SKY_BILLING", "[PURCHASE] FAILED");
                    return;
                }

                // Each purchase is handled on its own, then the billing state is reset once. Only
                // the first open store fragment, checked in this order, is told the purchase
                // completed.
                for (Purchase purchase : purchases) {
                    GPBLManager.handlePurchase(purchase);
                }
                GPBLManager.resetGPBLAfterPurchase();


                if (StoreFragment.currentInstance != null) {
                    StoreFragment.currentInstance.purchaseCompleted();
                } else if (CosmosCollectionFragment.currentInstance != null) {
                    CosmosCollectionFragment.currentInstance.purchaseCompleted();
                } else if (ApolloMissionsStoreFragment.currentInstance != null) {
                    ApolloMissionsStoreFragment.currentInstance.purchaseCompleted();
                }
                
                Log.d("SKY_BILLING", "[PURCHASE] OK");
            }
        });

        // Without an SD card everything below is skipped, including resuming the chart, timers and
        // sensors.
        if (!hasSDCard)
			return;    

        boolean vsm;
        Intent intent = getIntent();
        if (null == intent)
        {
        	vsm = false;
        }
        else
        {
        	vsm = intent.getBooleanExtra("ViewSettingsMode", false);
        }
        // Settings are re-read from defaults only on a return to the activity outside view
        // settings mode. Right after creation, or when the intent requests view settings mode, the
        // in-memory settings are kept.
        if (!justCreated && !vsm)
        {
        	settings.readFromDefaults();
        }

		if (null != settings)
		{
			settings.resumeLocationService();
		}

		chartView.onResume();

		// Cleared after the first resume so later resumes reload settings.
		justCreated = false;		

		if (null != scopeController)
		{
			scopeController.onResume();
		}
		
		if (null != skyGuideController)
		{
			skyGuideController.onResume();
		}

        paused = false;

        setupAllowRotation();

		// recompute visible objects
		SkyChart.setNeedsComputation(true);

		timeDateChanged();
		locationChanged();

		restartTimers();

		registerSensorListeners();

		if (timeFlowSign != 0)	// restart time flow if necessary
		{
			timeFlowStart();
		}

	    if (!SKY_BOX) {
            // The FPS label and HUD are managed only outside SkyBox; the HUD stays visible while
            // the compass is on even when the setting is off.
            fpsLabel.setVisibility(settings.isShowFPS() ? View.VISIBLE : View.GONE);
            showHUDIndicator(settings.isShowHUDAlways() || compassOn);
            updateHUD();
        }

        // clear any pending on-resume action
        setOnResumeAction(0);

        // make sure the current dialog is showing, if there is one
        if (null != currentDialog)
        {
        	// hide followed by show brings the saved dialog back to the front after resuming.
        	currentDialog.hide();
        	currentDialog.show();
        }

        // handle app theme change
        int newAppTheme = prefs.getInt("AppTheme", 2);
        if (newAppTheme != this.getAppTheme()) {
            this.setAppTheme(newAppTheme);

            adjustUIForAppTheme();
        }

        if (!SKY_BOX)
        {
            if (scopeControlView.getVisibility() == View.VISIBLE)
            {
                adjustScopeConnectView();
            }
        }

        // show notification if necessary
        if (null != onResumeBundle && onResumeBundle.getString("com.norvelin.skysafari.NotificationTitle", null) != null)
        {
            Log.i("NotificationMgr", "Showing notification from onResume()");
            showNotification(onResumeBundle);
        }

	    if (!SKY_BOX)
        {
	    	// The record button is hidden unless voice control is enabled; the toolbar toggle is
	    	// removed entirely in view settings mode.
	    	if (prefs.getBoolean("VoiceControlEnabled", false) != true)
	        {
	            recordBtn.setVisibility (View.INVISIBLE);
	        }
	    	if (vsm == true)
	    	{
	    		toggleToolbarBtn.setVisibility(View.GONE);
	    	}
        }
        
        if (SKY_BOX)
        {
        	// Initialize SkyBox if needed
            if (null == skyBox)
            {
            	if (Build.VERSION.SDK_INT >= 21) {
                    skyBox = new SkyBox(this);
                } else {
	            	Log.e("SkySafari", "Minimum API level for SkyBox should be 21");
                }
            }
    		
			// SkyBox always forces its own scope type on resume.
			settings.setScopeType(ScopeType.CELESTRON_SKY_BOX);
			
			// start scope button animation if not already tracking
        	if (!skyBox.isTrackingActive())
        		startSkyBoxScopeButtonAnimation();
        	
        	// Highlight a new objects list if the last one is more than a minute old
        	double seconds = Utility.currentTimeInSeconds();
        	double secondsSinceLastList = seconds - lastSkyBoxHighlightedListSeconds;
        	// A new list is highlighted only after more than 60 seconds, and its first object is
        	// selected only after more than an hour. Example: 90 s away gives a new list with no
        	// selection; 4000 s gives a new list with its first object selected.
        	if (secondsSinceLastList > 60)
        	{
        		boolean selectFirst = secondsSinceLastList > 3600;
        		highlightSkyBoxObjectList(selectFirst);
        		lastSkyBoxHighlightedListSeconds = seconds;
        	}
        }

        if (SCParse.doesParse() && !isSecondaryViewer() )
        {
        	SCParse.inst().onResume();
        }
	}
	

	@Override
	public boolean onSearchRequested()
	{
		// Search opens only once assets are downloaded. Returning false tells the platform not to
		// start its own search UI.
		if (SkySafariData.getInstance().assetsDownloaded())
		{
			showSearch();
		}
		
		return false;
	}
    
    @Override
    public void onNewIntent(final Intent intent)
    {
		Log.i("NotificationMgr", "onNewIntent() called");

    	// handle notification
		Bundle bundle = intent.getExtras();
		// A notification is shown only when the new intent's extras carry the title key; other new
		// intents are only logged.
		if (bundle != null && bundle.getString("com.norvelin.skysafari.NotificationTitle", null) != null)
		{
			Log.i("NotificationMgr", "Showing notification from onNewIntent()");
			showNotification(bundle);
		}
	}

    public void orbitModeTapped()
    {
        // orbit mode is not available while a telescope is connected
        if (Telescope.isTelescopeOpen())
        {
            Utility.showAlert(this, getString(R.string.skysafari_orbitneedstelescopeconn), null);
            return;
        }

        SkyObjectID selectedObjectID = SkyChart.getSelectedObjectID();
        // Objects that cannot serve as a home object get an alert titled with the object's name.
        if (!SkyChart.canBeHomeObjectID(selectedObjectID))
        {
            Utility.showAlert(this, SkyChart.getSkyObjectName(SkyChart.getSelectedObject().cSkyObjectPtr, false), getString(R.string.skysafari_orbitobjecterror), null);
            return;
        }

        SkyObject homeObject = SkyChart.getHomeObject();
        SkyObject selectedObject = SkyChart.getSelectedObject();
        // Orbit mode is entered only if no home object exists yet; in both cases the chart then
        // pans toward the target.
        if (homeObject == null)
        {
            transitionOrbitMode(true);
        }

        // for a planet feature, pan to the planet it belongs to
        SkyObjectID targetID;
        // A planet feature is resolved to its parent planet's ID, so the pan targets the planet
        // rather than the feature.
        if (selectedObject.getType(selectedObject.cSkyObjectPtr) == SkyObject.TYPE_PLANET_FEATURE)
        {
            SkyObject featurePtr = SkyObject.GetPlanetFeaturePtr(selectedObject.cSkyObjectPtr);
            targetID = SkyData.getPlanetID(SkyDatabase.getFeaturePlanet(featurePtr.cSkyObjectPtr).cSkyObjectPtr);
        }
        else
        {
            targetID = selectedObjectID;
        }
        chartView.startPanToSelectedObject(targetID, settings.isShowAnimation());
    }

    private void playAudioTour()
    {
        showObjectInfo();

        // give the object info fragment time to appear
        Utility.runAfterDelay(new Runnable()
        {
            @Override
            public void run()
            {
                ObjectInfoFragment.currentInstance.playAudioTour();
            }
        }, 500L);
    }
	    
    /**
     * Disables the sky guide button, fades a black overlay over the chart and swaps in a VideoView
     * playing urlStr. The overlay then fades out, and at its end the button is re-enabled,
     * completion runs and the buttons and time flow are hidden.
     */
    public void playMovieInChart(final String urlStr, final Runnable completion)
    {
    	// disable skyguidebtn
    	skyGuideBtn.setEnabled(false);
    	
        chartViewHolder.addView (blackView);
        blackView.setAlpha (1);
        
        // set up the animation listeners programmatically
        Animation.AnimationListener fadeInListener = new Animation.AnimationListener()
        {

			@Override
			public void onAnimationEnd(Animation animation)
			{
				blackView.setAlpha(1);
				
                // Any earlier image or movie is removed before the new VideoView is added.
                removeImageInChart (false);
                removeMovieInChart (false);
                
                // 	play the movie file using an in-view video player
                MediaController controller = new MediaController (SkySafariActivity.this);
                videoView = new VideoView (SkySafariActivity.this);
                // The video takes the chart's layout params and index 0 in the holder, so it sits
                // beneath blackView while the overlay fades out.
                videoView.setLayoutParams (chartView.getLayoutParams());
                chartView.setVisibility (View.GONE);
                chartViewHolder.addView (videoView, 0);
                // This activity receives playback completion as a
                // MediaPlayer.OnCompletionListener.
                videoView.setOnCompletionListener (SkySafariActivity.this);
                videoView.setMediaController (controller);
                controller.setAnchorView (videoView);
                videoView.setVideoPath (urlStr);
                videoView.start();
                
                blackView.startAnimation (fadeOutAnim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
        };
        
        Animation.AnimationListener fadeOutListener = new Animation.AnimationListener()
        {

			@Override
			public void onAnimationEnd(Animation animation)
			{
		        blackView.setAlpha(0);
		        chartViewHolder.removeView(blackView);
		        
		        skyGuideBtn.setEnabled(true);
		        
				if (completion != null)
				{
					completion.run();
				}
				
				hideButtonsAndTimeFlow();
			}

			@Override public void onAnimationRepeat(Animation animation) {}

			@Override public void onAnimationStart(Animation animation) {}
        	
        };
        
        // fadeInAnim and fadeOutAnim are fields shared by all calls, so each call replaces their
        // listeners and closes over its own urlStr and completion.
        fadeInAnim.setAnimationListener(fadeInListener);
        fadeOutAnim.setAnimationListener(fadeOutListener);
        
        // fade to black; the listeners take it from there
        blackView.startAnimation (fadeInAnim);
    }
}
