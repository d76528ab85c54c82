package com.norvelin.skysafari;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.ObservingSiteArrayMgr;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;

import java.text.NumberFormat;

// -----------------------------------------------------------------------------

public class SettingsLocationFragment extends CustomTitleFragment
		implements Constants, TextWatcher, View.OnFocusChangeListener,
		View.OnClickListener, LocationPickedListener {

	/** maximum latitude, specified in degrees */
	private static double MAX_LATITUDE  =   90;

	/** maximum longitude, specified in degrees */
	private static double MAX_LONGITUDE =  180;

	// instance variables
	// --------------------------------------------------------------------------------------------------------------------
	private Settings settings;

	private EditText nameEditText;

	private EditText latitudeEditText;

	private EditText longitudeEditText;

	private EditText elevationEditText;

	private EditText timeZoneEditText;

	private RadioGroup latitudeDirectionRadioGroup;

	private RadioGroup longitudeDirectionRadioGroup;

	private RadioButton latitudeNorthRadioBtn;

	private RadioButton latitudeSouthRadioBtn;

	private RadioButton longitudeEastRadioBtn;

	private RadioButton longitudeWestRadioBtn;

	private Button currentLocationBtn;

	private Button chooseLocationFromListBtn;

	private Button chooseLocationFromMapBtn;

	private Button saveUserDefinedLocationBtn;

	private Button deleteSiteBtn;

	boolean canDelete;

	private boolean googleAvailable;

	/**
	 * Set on any keystroke and consumed in onPause.
	 */
	private boolean textHasChanged;

	/**
	 * Set whenever a user-data site is edited; read in onPause to decide whether to persist.
	 */
	private boolean observingSiteNeedsSave;

	/**
	 * Fields like this one must be set before onCreateView; onCreateView reads it to choose help
	 * and button visibility.
	 */
	ObservingSite observingSite; // If this is set, a site from user data is being presented by this fragment, which must be handled differently.



	// ============================================================================
	//
	//	TextWatcher overrides
	//
	// ============================================================================
	@Override
	public void afterTextChanged(Editable s) {
		// this gets called as each character is changed; the text itself is
		// processed when a box loses focus or the screen is paused
		textHasChanged = true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	// ============================================================================
	//
	//	LocationPickedListener
	//
	// ============================================================================

	@Override
	public void locationPicked(UserLocation location){
		// Only applies when a site from user data is being edited.
		if (observingSite != null) {
			// ParseGeoPoint takes latitude then longitude, in degrees.
			observingSite.setLocation(new ParseGeoPoint(location.latitude, location.longitude));
			observingSite.setElevation(location.altitude);
			observingSite.setTimezone(location.timeZone);
			observingSite.setName(location.locationName);
			// Persisted in onPause rather than immediately.
			observingSiteNeedsSave = true;
			refreshFields();
		}
	}


	// ============================================================================
	//
	//	View.OnClickListener overrides
	//
	// ============================================================================
	@Override
	public void onClick(View view) {
		if (view == currentLocationBtn) {
			if(observingSite != null) {
				// Routes the obtained location to locationPicked, which writes it into the
				// observing site. The listener is cleared again in onPause.
				settings.locationPickedListener = SettingsLocationFragment.this;
			}
			settings.getCurrentLocation(getActivity(), true);
			refreshFields();
		}
		else if (view == chooseLocationFromListBtn) {
			SettingsLocationGroupsFragment chooseLocationFromListFragment =
					new SettingsLocationGroupsFragment();
			if(observingSite != null) {
				// Set only for a user-data site, so that the picked location goes to
				// locationPicked.
				chooseLocationFromListFragment.locationPickedListener = SettingsLocationFragment.this;
			}
			CommonFragment.addFragment(chooseLocationFromListFragment, containerResourceID);
		}
		else if (view == chooseLocationFromMapBtn) {
			if(googleAvailable) {
				SettingsLocationMapFragment chooseLocationFromMapFragment =
						new SettingsLocationMapFragment();
				if(observingSite != null) {
					chooseLocationFromMapFragment.locationPickedListener = SettingsLocationFragment.this;
				}
				CommonFragment.addFragment(chooseLocationFromMapFragment, containerResourceID);
			}
			else {
				Utility.showAlert(getActivity(),
						getString(R.string.generic_app_nointernetconnection),
						getString(R.string.generic_app_connecttousemaps), null);
			}
		}
		else if (view == saveUserDefinedLocationBtn) {
			saveUserLocation();
		}
		else if(view == latitudeNorthRadioBtn || view == latitudeSouthRadioBtn){
				handleLatitudeChange();
		}
		else if(view == longitudeEastRadioBtn || view == longitudeWestRadioBtn){
			handleLongitudeChange();
		}
		else if(view == deleteSiteBtn){
			deleteSite();
		}
	}

	private void deleteSite() {
		// The activity indicator is switched off in the callback on both success and failure.
		SkySafariActivity.currentInstance.showActivity(true);
		ObservingSiteArrayMgr.getArrayMgrForCurrentUser().removeLoadedObject(observingSite, new DeleteCallback() {
			@Override
			public void done(ParseException e) {
				SkySafariActivity.currentInstance.showActivity(false);
				if(e == null){ //successfully deleted
					// The screen is left only after a successful delete; on failure it stays open
					// and shows the error.
					CommonFragment.popFragment();
				}
				else {
					String title = getString(R.string.setloc_deleteSite);
					String message = getString(R.string.setloc_deleteSiteFailedMsg) + "\n\n" + e.getLocalizedMessage();
					Utility.showAlert(getActivity(), title, message, null);
				}
			}
		});
	}

	private void handleLatitudeChange(){
		double thisLat =  parseLatitude();
		if(observingSite != null){

			// Only the latitude comes from the text box; the site's existing longitude is kept.
			observingSite.setLocation(new ParseGeoPoint(thisLat, observingSite.getLocation().getLongitude()));
			observingSiteNeedsSave = true;
		}
		else {
			// SkyChart takes radians, in the order longitude, latitude, elevation. Observing sites
			// hold degrees in a ParseGeoPoint.
			SkyChart.setLocation(SkyChart.getLongitude(), AstroLib.DEG_TO_RAD(thisLat), SkyChart.getElevation());
		}
		refreshFields();
	}

	private void handleLongitudeChange(){
		double thisLong =  parseLongitude();
		if(observingSite != null){

			observingSite.setLocation(new ParseGeoPoint(observingSite.getLocation().getLatitude(), thisLong));
			observingSiteNeedsSave = true;
		}
		else {
			SkyChart.setLocation(AstroLib.DEG_TO_RAD(thisLong), SkyChart.getLatitude(), SkyChart.getElevation());
		}
		refreshFields();
	}


	// ============================================================================
	//
	//	Fragment overrides
	//
	// ============================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		if(observingSite == null) {
			helpFilename = "Location.html";
		}
		mainView = inflater.inflate(R.layout.settings_location, container, false);
		installCustomTitle(getString(R.string.generic_location));

		// Get references to the major UI elements from the inflated layout

		nameEditText = (EditText) mainView.findViewById(R.id.settingsLocation_name);

		latitudeEditText = (EditText) mainView.findViewById(R.id.settingsLocation_latitude);

		longitudeEditText = (EditText) mainView.findViewById(R.id.settingsLocation_longitude);

		elevationEditText = (EditText) mainView.findViewById(R.id.settingsLocation_elevation);

		timeZoneEditText = (EditText) mainView.findViewById(R.id.settingsLocation_standardTimeZone);

		latitudeDirectionRadioGroup = (RadioGroup)mainView.findViewById(R.id.settingsLocation_latitudeDirectionGroup);

		longitudeDirectionRadioGroup = (RadioGroup)mainView.findViewById(R.id.settingsLocation_longitudeDirectionGroup);

		latitudeNorthRadioBtn = (RadioButton)mainView.findViewById(R.id.settingsLocation_latitudeDirectionNorth);

		latitudeSouthRadioBtn = (RadioButton)mainView.findViewById(R.id.settingsLocation_latitudeDirectionSouth);

		longitudeEastRadioBtn = (RadioButton)mainView.findViewById(R.id.settingsLocation_longitudeDirectionEast);

		longitudeWestRadioBtn = (RadioButton)mainView.findViewById(R.id.settingsLocation_longitudeDirectionWest);

		currentLocationBtn = (Button) mainView.findViewById(R.id.settingsLocation_currentLocationBtn);

		chooseLocationFromListBtn = (Button) mainView.findViewById(R.id.settingsLocation_chooseLocationFromListBtn);

		chooseLocationFromMapBtn = (Button) mainView.findViewById(R.id.settingsLocation_chooseLocationFromMapBtn);

		saveUserDefinedLocationBtn = (Button)mainView.findViewById(R.id.settingsLocation_saveUserDefinedLocationBtn);

		deleteSiteBtn = (Button)mainView.findViewById(R.id.settingsLocation_deleteSiteBtn);

		// Perform common tasks

		Utility.colorize(nameEditText.getRootView(), true, false);


		// Set event handlers for the buttons

		currentLocationBtn.setOnClickListener(this);
		chooseLocationFromListBtn.setOnClickListener(this);
		chooseLocationFromMapBtn.setOnClickListener(this);
		saveUserDefinedLocationBtn.setOnClickListener(this);
		deleteSiteBtn.setOnClickListener(this);
		latitudeNorthRadioBtn.setOnClickListener(this);
		latitudeSouthRadioBtn.setOnClickListener(this);
		longitudeEastRadioBtn.setOnClickListener(this);
		longitudeWestRadioBtn.setOnClickListener(this);


		// Set event handlers as needed so editing these text fields will do the
		// right thing

		nameEditText.setOnFocusChangeListener(this);

		latitudeEditText.setOnFocusChangeListener(this);

		longitudeEditText.setOnFocusChangeListener(this);

		elevationEditText.setOnFocusChangeListener(this);

		timeZoneEditText.setOnFocusChangeListener(this);


		// Add handlers for TextWatcher
		nameEditText.addTextChangedListener(this);
		latitudeEditText.addTextChangedListener(this);
		longitudeEditText.addTextChangedListener(this);
		elevationEditText.addTextChangedListener(this);
		timeZoneEditText.addTextChangedListener(this);

		// a site from user data is not saved with this button
		if(observingSite != null){
			// Changes to a user-data site are saved in onPause instead.
			saveUserDefinedLocationBtn.setVisibility(View.GONE);
		}

		// canDelete must be set before the view is created; it is not checked again later.
		if(!canDelete){
			deleteSiteBtn.setVisibility(View.GONE);

		}
		// support for entering time zone from a keyboard (EditText)

		timeZoneEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// There is no check on the key action, so this runs for both the down and the up
				// event of Enter.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					try {
						NumberFormat format = NumberFormat.getInstance();
						Number number = format.parse(((EditText) v).getText().toString());
						double tzd = number.doubleValue();
						if(observingSite != null){
							observingSite.setTimezone(tzd);
							observingSiteNeedsSave = true;
						}
						else {
							SkyChart.setTimeZone(tzd / 24.0);
						}
						refreshFields();
					}
					catch(java.text.ParseException pe) {
						pe.printStackTrace();
					}
				}
				// Returning false leaves the key to the EditText's default handling.
				return false;
			}
		});

		// Show the 'save user defined location' button only in the Plus, Pro, Star Seek, Stella Access and Starry Night Edu builds.
		if(!CommonActivity.SKY_SAFARI_PLUS && !CommonActivity.SKY_SAFARI_PRO
				&& !CommonActivity.STAR_SEEK && !CommonActivity.STELLA_ACCESS && !CommonActivity.STARRY_NIGHT_EDU){
			saveUserDefinedLocationBtn.setVisibility(View.GONE);
		}

		// Hide the 'choose location from map' button when building for Chrome.
		if(CommonActivity.FOR_CHROME){
			chooseLocationFromMapBtn.setVisibility(View.GONE);
		}

		return mainView;
	}

	@Override
	public void onFocusChange(View v, boolean focusing) {
		// Called when a text box gains or loses focus; its value is processed when it loses focus.

		// if this site from user data, it's stored in observingSite.
		// otherwise, it's stored directly in the model (SkyChart and Settings)
		if (v == nameEditText) {
			// Text is applied only when the box loses focus, not while typing.
			if (focusing == false) {
				// name box has lost focus
				String name = nameEditText.getText().toString();
				if(observingSite != null){
					observingSite.setName(name);
					observingSiteNeedsSave = true;
				}
				else {
					settings.setLocationName(name);
					// Keeps the main settings screen showing the new name.
					SettingsMainFragment.updateIfNeeded();
				}
			}
		} else if (v == latitudeEditText) {
			if (focusing == false) {
				// latitude box has lost focus
				handleLatitudeChange();
			}
		} else if (v == longitudeEditText) {
			if (focusing == false) {
				// longitude box has lost focus
				handleLongitudeChange();
			}
		} else if (v == elevationEditText) {
			if (focusing == false) {
				// elevation box has lost focus
				try {
					NumberFormat format = NumberFormat.getInstance();
					Number number = format.parse(((EditText) v).getText().toString());
					double thisElevation = number.doubleValue();
					if(observingSite != null){
						observingSite.setElevation(thisElevation);
						observingSiteNeedsSave = true;
					}
					else {
						SkyChart.setLocation(SkyChart.getLongitude(), SkyChart.getLatitude(), thisElevation);
					}
					refreshFields();
				}
				catch (java.text.ParseException pe) {
					pe.printStackTrace();
				}
			}
		} else if (v == timeZoneEditText) {
			if (focusing == false) {
				// time zone box has lost focus
				try {
					NumberFormat format = NumberFormat.getInstance();
					Number number = format.parse(((EditText) v).getText().toString());
					double thisTz = number.doubleValue();
					if(observingSite != null){
						observingSite.setTimezone(thisTz);
						observingSiteNeedsSave = true;
					}
					else {
						// Hours to fraction of a day, e.g. -5 / 24 = -0.2083.
						SkyChart.setTimeZone(thisTz / 24.0);
					}
					refreshFields();
				}
				catch (java.text.ParseException pe) {
					pe.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// if text has changed in the box that still has focus, process it
		// now as the screen is paused

		if(textHasChanged){
			// The box that still has focus gets no focus-loss event on pause, so its text is
			// processed here. This must happen before the save below so that the edit is included.
			if (nameEditText.hasFocus()) {
				onFocusChange(nameEditText, false);
			}
			else if (latitudeEditText.hasFocus()) {
				onFocusChange(latitudeEditText, false);
			}
			else if (longitudeEditText.hasFocus()) {
				onFocusChange(longitudeEditText, false);
			}
			else if (elevationEditText.hasFocus()) {
				onFocusChange(elevationEditText, false);
			}
			else if (timeZoneEditText.hasFocus()) {
				onFocusChange(timeZoneEditText, false);
			}
			textHasChanged = false;
		}
		if(observingSiteNeedsSave){
			// observingSiteNeedsSave is only ever set when observingSite is non-null. No callback
			// is passed, so the outcome of this save is not reported.
			observingSite.persistForUserData(null);
		}
		if(observingSite == null) {
			// Only the model path notifies the activity; a user-data site does not change the
			// current location.
			SkySafariActivity.currentInstance.locationChanged();
		}
		// Cleared so that a location result arriving after the pause is not delivered to this
		// fragment.
		settings.locationPickedListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// settings is first assigned here. onClick, onPause and refreshFields depend on it, so
		// they must not run before onResume.
		settings = SkySafariActivity.currentInstance.settings;
		// Set to true before the check runs, so a map tap before the background ping finishes, or
		// with no network connection at all, still opens the map. Only NetworkChecker ever sets it
		// to false.
		googleAvailable = true; // set to true here optimistically; the network check clears it if Google Maps can't be reached
		if(Utility.hasNetworkConnection(getActivity(), false)){
			NetworkChecker networkChecker = new NetworkChecker();
			networkChecker.execute();
		}
		refreshFields();
	}

	// ============================================================================
	//
	//	internal methods
	//
	// ============================================================================

	/**
	 * Parses the latitude from the input fields.
	 *
	 * @return latitude, specified in degrees
	 */
	private double parseLatitude(){
		// get decimal degree value from UI

		double decDegLatitude = SkyChart.parseAngle(
				Utility.replaceDegreeSign(latitudeEditText.getText().toString()));

		// The magnitude is clamped before the direction sign is applied. A typed -100 with South
		// checked clamps to -90 and then flips to +90.
		if (decDegLatitude > MAX_LATITUDE) decDegLatitude = MAX_LATITUDE;
		else      if (decDegLatitude < -MAX_LATITUDE) decDegLatitude = -MAX_LATITUDE;

		// change latitude sign according to direction
		if(latitudeSouthRadioBtn.isChecked()) {
			decDegLatitude = -decDegLatitude;
		}
		return decDegLatitude;

	}

	private double parseLongitude(){
		// get decimal degree value from UI
		double decDegLongitude = SkyChart.parseAngle(
				Utility.replaceDegreeSign(longitudeEditText.getText().toString()));

		if (decDegLongitude > MAX_LONGITUDE) decDegLongitude = MAX_LONGITUDE;
		else if (decDegLongitude < -MAX_LONGITUDE) decDegLongitude = -MAX_LONGITUDE;

		// change longitude sign according to direction
		if(longitudeWestRadioBtn.isChecked()) {
			decDegLongitude = -decDegLongitude;
		}

		return decDegLongitude;
	}


	/**
	 * Refreshes the UI with current stored values.
	 */

	private void refreshFields(){

		double latPositive;
		double longPositive;
		double elevation;
		double timeZone;
		String locationName;

		//if this is a site saved in Parse, it's stored in observingSite, not Settings or SkyChart.
		if(observingSite != null){
			latPositive = observingSite.getLocation().getLatitude();
			longPositive = observingSite.getLocation().getLongitude();
			elevation = observingSite.getElevation();
			timeZone = observingSite.getTimezone();
			locationName = observingSite.getName();
		}
		else { // get values from the model, which is Settings and SkyChart
			latPositive = AstroLib.RAD_TO_DEG(SkyChart.getLatitude());
			longPositive = AstroLib.RAD_TO_DEG(SkyChart.getLongitude());
			elevation = SkyChart.getElevation();
			// SkyChart keeps the time zone as a fraction of a day and the UI shows hours, e.g.
			// 0.25 * 24 = 6.0. An observing site stores hours directly.
			timeZone = SkyChart.getTimeZone() * 24.0;
			locationName = settings.getLocationName();

		}
		updateFields(locationName, latPositive, longPositive, elevation, timeZone);
		SettingsMainFragment.updateIfNeeded();  // refresh UI elsewhere
	}

	/**
	 * Saves the current user location to Parse, if using Parse
	 *
	 */
	private void saveUserLocation(){
		// check to see if Parse will work.
		if(!SCParse.doesParse())
			return;

		// get values fromUI
		String locationName = nameEditText.getText().toString();

		// The name used for GPS-derived locations cannot be saved as a site, so the user must
		// rename it first.
		if(locationName.equals(Settings.gpsLocationName())) {
			String message = getString(R.string.setloc_renamelocationbeforesaving);
			Utility.showAlert(getActivity(), getString(R.string.setloc_renamecurrentlocation), message, null);
			return;
		}

		double latDeg = parseLatitude();
		double longDeg = parseLongitude();
		// Both fields are parsed in one try block. If the elevation fails to parse, the time zone
		// is also left at 0.
		double elevationM = 0; // in meters.
		double timezone = 0; // in hours.
		try{
			NumberFormat format = NumberFormat.getInstance();
			Number number = format.parse(elevationEditText.getText().toString());
			elevationM = number.doubleValue();
			number = format.parse(timeZoneEditText.getText().toString());
			timezone = number.doubleValue();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}

		// a saved site with the same name is overwritten
		ObservingSite site = null;
		// There is no break, so if several sites share the name, the last one in the list is the
		// one overwritten.
		for(ObservingSite checkSite : UserData.currentUserData().getObservingSites()){
			if(checkSite.getName().equals(locationName)){
				site = checkSite;
			}
		}
		if(site == null) {
			// a site of this name doesn't exist; create a new one
			site = ObservingSite.create();
			site.init(latDeg, longDeg, locationName);
			site.setElevation(elevationM);
			site.setTimezone(timezone);

			UserData.currentUserData().addObject(site, new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if(e==null){
						// locationName is captured by the anonymous callback, so it must stay
						// effectively final.
						String message = String.format(getString(R.string.setloc_saveLocationMessage), locationName);
						Utility.showAlert(getActivity(), getString(R.string.setloc_saveLocationTitle), message, null);
					}
					else {
						String message = String.format(getString(R.string.setloc_saveLocationFailMessage), locationName) + "\n\n" + e.getLocalizedMessage();
						Utility.showAlert(getActivity(), getString(R.string.setloc_saveLocationTitle), message, null);
					}
				}
			});
		}
		else {
			// The name is not set again because it already equals locationName.
			site.setLocation(new ParseGeoPoint(latDeg, longDeg));
			site.setElevation(elevationM);
			site.setTimezone(timezone);
			site.persistForUserData(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if(e==null){
						String message = String.format(getString(R.string.setloc_updateLocationMessage), locationName);
						Utility.showAlert(getActivity(), getString(R.string.setloc_updateLocationTitle), message, null);
					}
					else {
						String message = String.format(getString(R.string.setloc_updateLocationFailMessage), locationName) + "\n\n" + e.getLocalizedMessage();
						Utility.showAlert(getActivity(), getString(R.string.setloc_updateLocationTitle), message, null);
					}
				}
			});
		}

	}

	/**
	 * Updates the UI fields with specified values.  The values are not stored
	 * in instance variables.
	 *
	 * @param locationName
	 * @param latitude
	 * @param longitude
	 * @param elevation
	 * @param timeZone
	 */

	private void updateFields(String locationName, double latitude, double longitude,
							  double elevation, double timeZone) {

		// get rid of any degrees flags
		int longFormat = SkyChart.getLongitudeFormat() & ~0xc;
		// Clears the 0x4 and 0x8 bits of the format, e.g. 0xF becomes 0x3, before formatting the
		// magnitude.
		int latFormat = SkyChart.getLatitudeFormat() & ~0xc;

		// Setting the text here fires afterTextChanged, so textHasChanged becomes true after every
		// refresh. onPause then reprocesses whichever box has focus, even if the user typed
		// nothing.
		nameEditText.setText("");
		nameEditText.append(locationName);
		// north unless negative
		latitudeDirectionRadioGroup.check(latitude >= 0.0 ? R.id.settingsLocation_latitudeDirectionNorth
				: R.id.settingsLocation_latitudeDirectionSouth);
		// The sign is carried by the North/South radio, so only the magnitude is shown.
		// parseLatitude reapplies the sign from the radio, e.g. -33.9 is shown as 33.9 with South
		// checked.
		if(latitude < 0.0) { // south
			latitude = -latitude;
		}
		latitudeEditText.setText("");
		latitudeEditText.append("" + SkyChart.formatLatitude(AstroLib.DEG_TO_RAD(latitude), latFormat));

		// east unless negative
		longitudeDirectionRadioGroup.check(longitude >= 0.0 ? R.id.settingsLocation_longitudeDirectionEast
				: R.id.settingsLocation_longitudeDirectionWest);
		// Same as latitude: West carries the sign, and parseLongitude restores it.
		if(longitude < 0.0){ // west
			longitude = -longitude;
		}
		longitudeEditText.setText("");
		longitudeEditText.append( "" + SkyChart.formatLongitude(AstroLib.DEG_TO_RAD(longitude), longFormat));

		// Only the displayed value is clamped to 0..9999 and rounded, e.g. 1234.6 shows "1235" and
		// -20 shows "0". A later focus loss stores the displayed value.
		if (elevation > 9999.0) {
			elevation = 9999.0;
		}
		else if (elevation < 0.0) {
			elevation = 0.0;
		}
		elevationEditText.setText(String.format("%d", Math.round(elevation)));

		// Formatted with one decimal in the default locale. NumberFormat.getInstance parses in the
		// same locale, so a value like "5,5" round-trips. A zone of 5.75 shows as "5.8" and is
		// stored as 5.8 once the box loses focus.
		timeZoneEditText.setText(String.format("%.1f", timeZone));
	}

	// ============================================================================
	//
	//	internal classes
	//
	// ============================================================================

	private class NetworkChecker  extends AsyncTask<Void, Void, Boolean>{
		// called first on UI thread
		@Override
		protected void onPreExecute(){

		}

		// called second on background thread
		@Override
		protected Boolean doInBackground(Void... nothing){
			// The ping result is written straight into the outer field from the background thread,
			// with a 2000 ms limit. The task's return value carries no information.
			googleAvailable = Utility.ping("https://maps.google.com", 2000);
			return true;
		}

		// called third on UI thread
		@Override
		protected void onPostExecute(Boolean result){
		}
	}

	// ============================================================================


}

// ------------------------------------------------------------------------------------------------------------------------
