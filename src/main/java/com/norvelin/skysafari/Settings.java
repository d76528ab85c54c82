/*
 * Keeps the app's user settings in memory and moves them to and from .skyset files through the
 * native settings handles inherited from CSettings. readFromFile and readFromDefaults load a file
 * into the fields and into SkyChart through readFromCSettings, then updateUIAfterReadingSettings
 * pushes the result onto the SkySafariActivity; saveToFile and saveToDefaults go the other way
 * through saveToCSettings. Many setters act at once on SkyChart, Telescope or the activity, and
 * several do so only when the instance was built with connected set to true. The class also
 * fetches the device location with a timed retry loop and feeds it into the chart. It imports
 * equipment, FOV indicators and observing sites from older text files into Parse-backed user data
 * and fills the telescope's field-of-view slots from those indicators. Each file opened with
 * readCSettingsFromPath is destroyed in the method that opened it.
 */
package com.norvelin.skysafari;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scope.MountType;
import com.norvelin.skysafari.scope.ScopeType;
import com.norvelin.skysafari.scope.TelescopeConfig;
import com.norvelin.skysafari.scope.UserSettings;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentArrayMgr;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.ObservingSite;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Extends CSettings for the static handle helpers used throughout (readCSettingsFromPath,
 * getValue, addValue, writeCSettingsToPath, destroyCSettings). Implements UserDataListener so the
 * constructor can subscribe it to FOV indicator updates. Each instance is bound to the Activity
 * given to its constructor, and UI side effects go through skySafari, which is non-null only when
 * that Activity is a SkySafariActivity.
 */
public class Settings extends CSettings implements Constants, UserDataListener {

	/**
	 * Log tag for every Log call in this class; it is the simple class name.
	 */
	private static String TAG = Settings.class.getSimpleName();

	/**
	 * Fallback address and port for the network scope link, used by readFromCSettings when a file
	 * has no ScopeCommIPAddress or ScopeCommPortNum entry.
	 */
	private static final String kDefaultIP = "10.0.0.1";
	private static final int kDefaultPortNum = 4030;
	/**
	 * Default scope network names. readFromCSettings starts from kDefaultSkyFiName and switches to
	 * the Stella name when STELLA_ACCESS is set, or else to the StarSeek name when STAR_SEEK is
	 * set.
	 */
	private static final String kDefaultSkyFiName = "SkyFi";
	private static final String kDefaultStarSeekName = "StarSeek";
	private static final String kDefaultStellaName = "Stella";

	/**
	 * Default for the saved planet magnitude limit. readFromCSettings uses it when
	 * SSSavePlanetMagLimitKey is absent, and swapSSSettings exchanges that saved value with the
	 * chart's solar-system limit.
	 */
	public static final float kDefaultPlanetMagLimit = 20.0f;

	/**
	 * Values stored under ColorStyle. Outside night vision, setColorStyle maps 0, kClassicAppTheme
	 * and kOnyxAppTheme to chart themes 0, 1 and 2 and leaves the chart theme alone for any other
	 * value. In night vision, Onyx selects theme 4 and everything else selects theme 3.
	 */
	public static final int kClassicAppTheme = 1;
	public static final int kOnyxAppTheme = 2;
	public static final int kNightVisionAppTheme = 3;

	/**
	 * Values stored under FontScaleIndex. setFontScale treats kFontScaleLarge and kFontScaleLarger
	 * specially; any other value, including 0 or kFontScaleRegular, gets the regular 15-point
	 * chart labels.
	 */
	public static final int kFontScaleRegular = 1;
	public static final int kFontScaleLarge = 2;
	public static final int kFontScaleLarger = 3;

	/**
	 * Values of the scope communication method. getScopeCommMethod reports kScopeCommViaSkyQLink
	 * whatever is stored whenever the SKY_PORTAL flag is set or the scope type is CELESTRON_AUX,
	 * so the stored value matters only for other configurations.
	 */
	public static final int kScopeCommViaBluetooth = 0;
	public static final int kScopeCommViaWiFi = 1;
	public static final int kScopeCommViaSkyQLink = 2;

	/**
	 * Sort-mode names. The per-list sort settings are stored separately as strings produced by
	 * ListSettingsFragment.stringForSortType and are read back with sortTypeForString.
	 */
	public static final String kSortListByName = "SortListByName";
	public static final String kSortListByMagnitude = "SortListByMagnitude";
	public static final String kSortListByAltitude = "SortListByAltitude";

	public static final int kToolbarSearch = 101;
	public static final int kToolbarInfo = 102;
	public static final int kToolbarSettings = 103;
	public static final int kToolbarTimeFlow = 104;
	public static final int kToolbarScope = 105;
	public static final int kToolbarHelp = 106;
	public static final int kToolbarSavedSettings = 107;
	public static final int kToolbarObservingLists = 108;

	/**
	 * DEFAULT_HORIZON_TEXTURE is fixed once by the static block that follows, based on the build
	 * flags. The two magnitude defaults are reassigned by every constructor call, so the most
	 * recently built Settings decides the defaults that readFromCSettings falls back to.
	 */
	public static String DEFAULT_HORIZON_TEXTURE;
	public static float DEFAULT_STAR_MAG_LIMIT;
	public static float DEFAULT_DEEP_MAG_LIMIT;

	static {
		// Default horizon panorama depends on the product
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_BOX)
			DEFAULT_HORIZON_TEXTURE = "Translucent Earth.png";
		else if (CommonActivity.SKY_PORTAL)
			DEFAULT_HORIZON_TEXTURE = "Chesler Park.png";
		else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
			DEFAULT_HORIZON_TEXTURE = "Chesler Park.png";
		else if (CommonActivity.SKY_SAFARI_PRO)
			DEFAULT_HORIZON_TEXTURE = "Meteor Crater.png";
		else if (CommonActivity.STARRY_NIGHT_EDU)
			DEFAULT_HORIZON_TEXTURE = "Beaver Lake.png";
		else
			DEFAULT_HORIZON_TEXTURE = "Kluane Front.png";
	}
	
	/**
	 * saveToCSettings passes this key and version to createCSettings before any other value is
	 * added, so every file it produces carries them at the root.
	 */
	public static final String SAVED_SETTINGS_VERSION_KEY = "SkySafariSettingsVersion";
	public static final String SAVED_SETTINGS_VERSION = "3.0";

	/**
	 * The string values of these constants are the names under which each setting is stored in
	 * .skyset files. readFromCSettings and saveToCSettings must use the same constant for a
	 * setting, and renaming a string cuts the link to the values already stored in existing files.
	 */
	public static final String SAVED_SETTINGS_NAME_KEY = "SavedSettingsName";				// string
	public static final String SAVED_SETTINGS_DESCRIPTION_KEY = "SavedSettingsDescription";// string
	private static final String LOCATION_NAME_KEY = "LocationName";							// string
	private static final String REALTIME_KEY = "RealTime";									// bool
	private static final String TIME_FMT_STR_KEY = "TimeFmtStr";							// string
	private static final String SHOW_ANIMATION_KEY = "ShowAnimation";						// bool
	private static final String SOUND_EFFECTS_KEY = "SoundEffects";							// bool
	private static final String AMBIENT_SOUND_KEY = "AmbientSound";							// string
	/**
	 * Loop bounds for time flow, stored as Julian dates with 0.0 meaning unset.
	 * updateUIAfterReadingSettings jumps to the loop-to date only when both bounds are non-zero.
	 */
	private static final String TIME_FLOW_LOOP_TO_KEY = "TimeFlowLoopTo";					// numeric (double)
	private static final String TIME_FLOW_LOOP_AT_KEY = "TimeFlowLoopAt";					// numeric (double)
	private static final String TIME_FLOW_VISIBLE_KEY = "TimeFlowVisible";					// bool
	private static final String TIME_FLOW_MULTIPLIER_KEY = "TimeFlowMultiplier";			// numeric
	private static final String TIME_FLOW_SIGN_STARTUP_KEY = "TimeFlowSignStartup";			// numeric
	private static final String TIME_FLOW_INDEX_KEY = "TimeFlowIndex";						// numeric
	private static final String CHART_PERSPECTIVE_KEY = "ChartPerspective";
	private static final String HORIZON_TEXTURE_KEY = "HorizonTexture";						// string
	private static final String STAR_MAG_LIMIT_KEY = "StarMagLimit";						// numeric (float)
	private static final String DEEP_SKY_MAG_LIMIT_KEY = "DeepSkyMagLimit";					// numeric (float)
	private static final String PLANET_MAG_LIMIT_KEY = "PlanetMagLimitKey";
	private static final String SELECT_CONSTELLATIONS_KEY = "SelectConstellations";			// bool
	private static final String SHOW_CONSTELLATIONS_TRADITIONAL_KEY = "ShowConstellationsTraditional";// bool
	private static final String SHOW_CONSTELLATIONS_MODERN_KEY = "ShowConstellationsModern";// bool
	private static final String SHOW_CONSTELLATIONS_MYTHICAL_KEY = "ShowConstellationsMythical";// bool
	private static final String SHOW_CONSTELLATIONS_BOUNDARY_KEY = "ShowConstellationsBoundary";// bool
	private static final String SHOW_CONSTELLATION_NAMES_KEY = "ShowConstellationNames";	// bool
	private static final String CONSTELLATION_INTENSITY_KEY = "ConstellationIntensity";		// numeric (float)
	private static final String STAR_NAME_DENSITY_KEY = "StarNameDensity";					// numeric (float)
	private static final String DEEP_SKY_NAME_DENSITY_KEY = "DeepSkyNameDensity";			// numeric (float)
	private static final String SHOW_DEEP_SKY_NAMES_KEY = "ShowDeepSkyNames";				// bool
	private static final String MILKY_WAY_INTENSITY_KEY = "MilkyWayIntensity";				// numeric (float)
	private static final String DISPLAY_FOV_KEY = "DisplayFOV";								// numeric (double)
	private static final String SHOW_PLANET_PHASES_GROUND_KEY = "ShowPlanetPhasesGround";
	private static final String SHOW_DAYLIGHT_KEY = "ShowDaylight";
	private static final String SHOW_PLANET_SURFACE_FEATURES_GROUND_KEY = "ShowPlanetSurfaceFeaturesGround";
	private static final String SHOW_PLANET_ATMOSPHERES_GROUND_KEY = "ShowPlanetAtmospheresGround";
	private static final String SHOW_SELECTED_ONLY_GROUND_KEY = "ShowSelectedOnlyGround";
	private static final String SHOW_SATELLITE_NAMES_GROUND_KEY = "ShowSatelliteNamesGround";
	private static final String HOME_PLANET_LATITUDE_GROUND_KEY = "HomePlanetLatitudeGround";
	private static final String HOME_PLANET_LONGITUDE_GROUND_KEY = "HomePlanetLongitudeGround";
	private static final String HOME_PLANET_DISTANCE_GROUND_KEY = "HomePlanetDistanceGround";
	private static final String DISPLAY_FOV_GROUND_KEY = "DisplayFOVGround";
	private static final String DISPLAY_CENTER_LAT_GROUND_KEY = "DisplayCenterLatGround";
	private static final String DISPLAY_CENTER_LON_GROUND_KEY = "DisplayCenterLonGround";
	private static final String SHOW_PLANET_PHASES_SAT_KEY = "ShowPlanetPhasesSat";
	private static final String SHOW_PLANET_SURFACE_FEATURES_SAT_KEY = "ShowPlanetSurfaceFeaturesSat";
	private static final String SHOW_PLANET_ATMOSPHERES_SAT_KEY = "ShowPlanetAtmospheresSat";
	private static final String SHOW_SELECTED_ONLY_SAT_KEY = "ShowSelectedOnlySat";
	private static final String SHOW_SATELLITE_NAMES_ORBIT_KEY = "ShowSatelliteNamesOrbit";
	private static final String HOME_PLANET_LATITUDE_SAT_KEY = "HomePlanetLatitudeSatellite";
	private static final String HOME_PLANET_LONGITUDE_SAT_KEY = "HomePlanetLongitudeSatellite";
	private static final String HOME_PLANET_DISTANCE_SAT_KEY = "HomePlanetDistanceSatellite";
	private static final String DISPLAY_FOV_SAT_KEY = "DisplayFOVSatellite";
	private static final String DISPLAY_CENTER_LAT_SAT_KEY = "DisplayCenterLatSatellite";
	private static final String DISPLAY_CENTER_LON_SAT_KEY = "DisplayCenterLonSatellite";
	private static final String SHOW_PLANET_PHASES_ORBIT_KEY = "ShowPlanetPhasesOrbit";
	private static final String SHOW_PLANET_SURFACE_FEATURES_ORBIT_KEY = "ShowPlanetSurfaceFeaturesOrbit";
	private static final String SHOW_PLANET_ATMOSPHERES_ORBIT_KEY = "ShowPlanetAtmospheresOrbit";
	private static final String SHOW_SELECTED_ONLY_ORBIT_KEY = "ShowSelectedOnlyOrbit";
	private static final String HOME_PLANET_LATITUDE_ORBIT_KEY = "HomePlanetLatitudeOrbit";
	private static final String HOME_PLANET_LONGITUDE_ORBIT_KEY = "HomePlanetLongitudeOrbit";
	private static final String HOME_PLANET_DISTANCE_ORBIT_KEY = "HomePlanetDistanceOrbit";
	private static final String DISPLAY_FOV_ORBIT_KEY = "DisplayFOVOrbit";
	private static final String DISPLAY_CENTER_LAT_ORBIT_KEY = "DisplayCenterLatOrbit";
	private static final String DISPLAY_CENTER_LON_ORBIT_KEY = "DisplayCenterLonOrbit";
	private static final String SHOW_CUBE_SATS_KEY = "ShowCubeSats";
	private static final String SHOW_ELYSIUM_SATS_KEY = "ShowElysiumSats";
	private static final String SHOW_EARTH_RESOURCES_SATS_KEY = "ShowEarthResourcesSats";
	private static final String SHOW_SPACE_STATIONS_SATS_KEY = "ShowSpaceStationsSats";
	private static final String SHOW_NEWLY_LAUNCHED_SATS_KEY = "ShowNewlyLaunchedSats";
	private static final String SHOW_VISUAL_SATS_KEY = "ShowVisualSats";
	private static final String SHOW_WEATHER_SATS_KEY = "ShowWeatherSats";
	private static final String SHOW_SEARCH_AND_RESCUE_SATS_KEY = "ShowSearchAndRescueSats";
	private static final String SHOW_DISASTER_MONITORING_SATS_KEY = "ShowDisasterMonitoringSats";
	private static final String SHOW_TDRS_SATS_KEY = "ShowTDRSSats";
	private static final String SHOW_GPS_SATS_KEY = "ShowGPSSats";
	private static final String SHOW_GLONASS_SATS_KEY = "ShowGlonassSats";
	private static final String SHOW_GALILEO_SATS_KEY = "ShowGalileoSats";
	private static final String SHOW_NNSS_SATS_KEY = "ShowNavyNavigationSatelliteSystemSats";
	private static final String SHOW_SBAS_SATS_KEY = "ShowSatelliteBasedAugmentationSystemSats";
	private static final String SHOW_IRIDIUM_SATS_KEY = "ShowIridiumSats";
	private static final String SHOW_GLOBALSTAR_SATS_KEY = "ShowGlobalstarSats";
	private static final String SHOW_ORBCOMM_SATS_KEY = "ShowOrbcommSats";
	private static final String SHOW_EDUCATION_SATS_KEY = "ShowEducationSats";
	private static final String SHOW_USER_SATS_KEY = "ShowUserSats";
	private static final String SHOW_ENGINEERING_SATS_KEY = "ShowEngineeringSats";
	private static final String SHOW_MILITARY_SATS_KEY = "ShowMiscellaneousMilitarySats";
	private static final String SHOW_RADAR_SATS_KEY = "ShowRadarCalibrationSats";
	private static final String SHOW_MOLNIYA_SATS_KEY = "ShowMolniyaSats";
	private static final String SHOW_RADUGA_SATS_KEY = "ShowRadugaSats";
	private static final String SHOW_MUSSON_SATS_KEY = "ShowRussianLEONavigationSats";
	private static final String SHOW_SCIENCE_SATS_KEY = "ShowSpaceAndEarthScienceSats";
	private static final String SHOW_INTELSAT_SATS_KEY = "ShowIntelsatSats";
	private static final String SHOW_GEOSTATIONARY_SATS_KEY = "ShowGeostationarySats";
	private static final String SHOW_GORIZONT_SATS_KEY = "ShowGorizontSats";
	private static final String SHOW_EXPERIMENTAL_COMM_SATS_KEY = "ShowExperimentalSats";
	private static final String SHOW_AMATEUR_RADIO_SATS_KEY = "ShowAmateurRadioSats";
	private static final String SHOW_OTHER_COMM_SATS_KEY = "ShowOtherCommSats";
	private static final String SHOW_GEODETIC_SATS_KEY = "ShowGeodeticSats";
	private static final String SHOW_NOAA_SATS_KEY = "ShowNOAASats";
	private static final String SHOW_GOES_SATS_KEY = "ShowGOESSats";
	private static final String SHOW_VISIBLE_PASSES_ONLY_KEY = "ShowVisiblePassesOnly";
	
	private static final String ECL_LAT_LON_FMT_KEY = "EclipticLatLonFmt";					// int
	private static final String GAL_LAT_LON_FMT_KEY = "GalacticLatLonFmt";					// int
	/**
	 * Unlike its neighbours, this stored name contains a space; any reader or writer has to use
	 * exactly this string.
	 */
	private static final String LIGHT_TIME_KEY = "Light Time";
	private static final String RA_DEC_FMT_KEY = "RADecFmt";								// int
	private static final String LAT_LON_FMT_KEY = "LatLonFmt";								// int
	private static final String ALT_AZ_FMT_KEY = "AltAzFmt";								// int
	/**
	 * SelectedObject holds a nested object rather than a plain value.
	 * updateSelectedObjectInDefaults replaces it in place with setObject, and SelectedObjectLocked
	 * is rewritten as "1" or "0" next to it.
	 */
	private static final String SELECTED_OBJECT_KEY = "SelectedObject";						// object
	private static final String SELECTED_OBJECT_LOCKED_KEY = "SelectedObjectLocked";		// bool
	private static final String SHOW_FPS_KEY = "ShowFPS";									// bool
	private static final String PREVENT_SLEEP_KEY = "PreventSleep";		                    // bool
	private static final String COLOR_STYLE_KEY = "ColorStyle";								// int
	private static final String FONT_SCALE_KEY = "FontScaleIndex";							// int
	private static final String SCREEN_BRIGHTNESS_KEY = "ScreenBrightness";					// float
	private static final String ALLOW_ROTATION_KEY = "AllowRotation";						// bool
	private static final String TOOLBAR_LANDSCAPE_KEY = "ToolbarInLandscape";				// bool
	private static final String SHOW_HUD_ALWAYS_KEY = "ShowHUDAlways";						// bool
	private static final String TILT_TO_USE_COMPASS_KEY = "TiltToUseCompass";				// bool
	private static final String SCOPE_CONTROL_VISIBLE_KEY = "ScopeControlVisible";			// bool
	private static final String SORT_LIST_BY_KEY = "SortListBy";
	private static final String WARNING_TIME_KEY = "WarningTime";

	// SkySafari scope settings
	private static final String SCOPE_TYPE_KEY = "ScopeType";								// int
	/**
	 * Scope settings are read in readFromCSettings and written in saveToCSettings under these
	 * names. Two of them, the CE tracking rate and the SkyQ security, are stored as localized
	 * resource strings rather than as their integer codes, and each is mapped back to its code on
	 * read.
	 */
	private static final String SCOPE_MOUNT_TYPE_KEY = "ScopeMountType";					// int
	private static final String SCOPE_READOUT_RATE_KEY = "ScopeReadoutRate";				// int
	private static final String SCOPE_MOTION_RATE_KEY = "ScopeMotionRate";					// int
	private static final String SCOPE_FOCUSER_RATE_KEY = "ScopeFocuserRate";				// int
	private static final String SCOPE_FOCUSER_POSITION_KEY = "ScopeFocuserPosition";		// int
	private static final String SCOPE_FOCUSER_POSITION_MIN_KEY = "ScopeFocuserPositionMin";	// int
	private static final String SCOPE_FOCUSER_POSITION_MAX_KEY = "ScopeFocuserPositionMax";	// int
	private static final String SCOPE_RA_ENCODER_TICKS_KEY = "ScopeRAEncoderTickPerRev";	// int
	private static final String SCOPE_DEC_ENCODER_TICKS_KEY = "ScopeDecEncoderTickPerRev";	// int
	private static final String SCOPE_QUERY_ENCODER_TICKS_KEY = "ScopeQueryEncoderTicks";	// bool
	private static final String SCOPE_COMM_IP_ADDRESS_KEY = "ScopeCommIPAddress";			// string
	private static final String SCOPE_COMM_PORT_NUM_KEY = "ScopeCommPortNum";				// int
	private static final String SCOPE_SEND_TIME_LOCATION_KEY = "ScopeSendTimeAndLocation";	// bool
	private static final String SCOPE_TILT_TO_SLEW_KEY = "ScopeTiltToSlew";					// bool
	private static final String SCOPE_REVERSE_NS_KEY = "ScopeReversNS";						// bool
	private static final String SCOPE_REVERSE_EW_KEY = "ScopeReverseEW";					// bool
	private static final String SCOPE_SAVE_LOG_FILE_KEY = "ScopeSaveLogFile";				// bool
	private static final String SCOPE_PARKED_KEY = "ScopeParked";							// bool
	private static final String SCOPE_PARK_AZM_KEY = "ScopeParkAzimuth";					// double
	private static final String SCOPE_PARK_ALT_KEY = "ScopeParkAltitude";					// double
	private static final String SCOPE_AUTO_DETECT_SKYFI_KEY = "ScopeAutoDetectSkyFi";		// bool
	private static final String SCOPE_SKYFI_NAME_KEY = "ScopeSkyFiName";					// string
	private static final String SCOPE_COMM_METHOD_KEY = "ScopeCommunicationMethod";			// int
	private static final String SCOPE_SKYQ_DHCP_CLIENT_KEY = "ScopeSkyQDHCPClient";			// bool
	private static final String SCOPE_SKYQ_GATEWAY_KEY = "ScopeSkyQGateway";				// string
	private static final String SCOPE_SKYQ_IP_ADDDRESS_KEY = "ScopeSkyQIPAddress";			// string
	private static final String SCOPE_SKYQ_NET_MASK_KEY = "ScopeSkyQNetmask";				// string
	private static final String SCOPE_SKYQ_PASSPHRASE_KEY = "ScopeSkyQPassphrase";			// string
	private static final String SCOPE_SKYQ_SSID_KEY = "ScopeSkyQSSID";						// string
	private static final String SCOPE_SKYQ_SECURITY_KEY = "ScopeSkyQSecurity";				// string
	private static final String SCOPE_SKYQ_USE_ACCESS_POINT_KEY = "ScopeSkyQUseAccessPoint";// bool
	private static final String SCOPE_CARDINAL_DIRECTIONS_KEY = "ScopeDrawCardinalDirections";// bool
	private static final String SCOPE_LABEL_FOVS_KEY = "ScopeLabelFOVs";					// bool
	private static final String SCOPE_DRAW_TELRAD_KEY = "ScopeDrawTelrad";					// bool
	private static final String SCOPE_DRAW_CROSSHAIRS_KEY = "ScopeDrawCrosshairs";			// bool
	private static final String SCOPE_DRAW_WHEN_DISCONNECTED_KEY = "ScopeDrawWhenDisconnected";// bool
	private static final String SCOPE_FIELD_ROTATION_KEY = "ScopeFieldRotation";			// float
	private static final String SCOPE_COORD_SYSTEM_KEY = "ScopeCoordSystem";				// int
	private static final String SCOPE_CE_CORD_WRAP_ENABLED_KEY = "ScopeCECordWrapEnabled";	// bool
	private static final String SCOPE_CE_TRACKING_RATE_KEY = "ScopeCETrackingRate";			// string
	private static final String SCOPE_CE_TRACK_RA_ONLY_KEY = "ScopeCETrackRAOnly";			// bool
	private static final String SCOPE_CE_SLEW_LIMIT_MIN_KEY = "ScopeCESlewLimitMin";		// int
	private static final String SCOPE_CE_SLEW_LIMIT_MAX_KEY = "ScopeCESlewLimitMax";		// int
	private static final String SCOPE_CE_ALIGNMENT_TYPE_KEY = "ScopeCEAlignmentType";		// int
	private static final String SCOPE_CE_WEDGE_ALIGNMENT_KEY = "ScopeCEWedgeAlignment";		// bool
	private static final String SCOPE_CE_TELESCOPE_MODEL_KEY = "ScopeCETelescopeModel";		// int
	private static final String SCOPE_CE_HIBERNATE_ENABLED_KEY = "ScopeCEHibernateEnabled";	// bool
	/**
	 * Both home-position angles are in radians. readFromCSettings and
	 * adjustSettingsForCelestronAuxConfig both default them to π/2, about 1.5708.
	 */
	private static final String SCOPE_CE_HOME_POSITON_RA_KEY = "ScopeCEHomePositionRA";		// float (radians)
	private static final String SCOPE_CE_HOME_POSITON_DEC_KEY = "ScopeCEHomePositionDec";	// float (radians)
	private static final String SCOPE_CE_CALREQUIRED_KEY = "ScopeCECalRequired";			// bool
	private static final String SCOPE_CE_STARSENSE_WEDGE_ENABLED_KEY = "ScopeCEStarSenseWedgeEnabled";// bool

	/**
	 * Each FOV record is one element of an array stored under ScopeFOV.
	 * importLegacyFOVIndicatorForSettings reads elements 0 to LEGACY_MAX_FOVS-1 by index. The
	 * index keys point into the current user's equipment arrays, and a stored -1 or any
	 * out-of-range index leaves that piece of equipment unset.
	 */
	private static final String SCOPE_FOV_KEY = "ScopeFOV";									// object root (i.e. array of FOV indicator dicts)
	private static final String SCOPE_FOV_ON_KEY = "ScopeFOVOn";							// bool
	private static final String SCOPE_FOV_EYEPIECE_INDEX_KEY = "ScopeFOVEyepieceIndex";		// int (index into eyepiece array)
	private static final String SCOPE_FOV_CAMERA_INDEX_KEY = "ScopeFOVCameraIndex";			// int (index into camera array)
	private static final String SCOPE_FOV_SCOPE_INDEX_KEY = "ScopeFOVScopeIndex";			// int (index into scope array)
	private static final String SCOPE_FOV_BARLOWS_REDUCERS_INDEX_KEY = "ScopeFOVBarlowsReducersIndex";// int (index into barlow reducer array)
	private static final String SCOPE_FOV_BINO_INDEX_KEY = "ScopeFOVBinoIndex";				// int (index into binocular array)
	private static final String SCOPE_FOV_USE_CUSTOM_KEY = "ScopeFOVUseCustomKey";			// bool
	private static final String SCOPE_FOV_CUSTOM_VALUE_KEY = "ScopeFOVCustomValueKey";		// float

	// Legacy equipment file keys
	private static final String EQUIPMENT_VERSION_KEY = "EquipmentVersion";
	/**
	 * Names used inside the file read by importLegacyEquipmentFromCSettings. Each EQUIP_*_KEY
	 * without a field suffix names a repeated object counted with countObjects, and the NAME,
	 * APERTURE, FL and similar keys name the fields read from one such object.
	 */
	private static final String EQUIP_JUST_CREATED_KEY = "EquipmentJustCreated";
	private static final String EQUIP_SCOPE_KEY = "EquipmentScope";
	private static final String EQUIP_SCOPE_NAME_KEY = "EquipmentScopeName";
	private static final String EQUIP_SCOPE_APERTURE_KEY = "EquipmentScopeAperture";
	private static final String EQUIP_SCOPE_FL_KEY = "EquipmentScopeFocalLength";
	private static final String EQUIP_EYEPIECE_KEY = "EquipmentEyepiece";
	private static final String EQUIP_EYEPIECE_NAME_KEY = "EquipmentEyepieceName";
	private static final String EQUIP_EYEPIECE_FL_KEY = "EquipmentEyepieceFocalLength";
	private static final String EQUIP_EYEPIECE_AFOV_KEY = "EquipmentEyepieceAFOV";
	private static final String EQUIP_BINO_KEY = "EquipmentBinocular";
	private static final String EQUIP_BINO_NAME_KEY = "EquipmentBinocularName";
	private static final String EQUIP_BINO_APERTURE_KEY = "EquipmentBinocularAperture";
	private static final String EQUIP_BINO_MAG_KEY = "EquipmentBinocularMag";
	private static final String EQUIP_BINO_FOV_KEY = "EquipmentBinocularFOV";
	private static final String EQUIP_CAMERA_KEY = "EquipmentCamera";
	private static final String EQUIP_CAMERA_NAME_KEY = "EquipmentCameraName";
	private static final String EQUIP_CAMERA_WIDTH_KEY = "EquipmentCameraWidth";
	private static final String EQUIP_CAMERA_HEIGHT_KEY = "EquipmentCameraHeight";
	private static final String EQUIP_CAMERA_OFFSET_X_KEY = "EquipmentCameraOffsetX";
	private static final String EQUIP_CAMERA_OFFSET_Y_KEY = "EquipmentCameraOffsetY";
	private static final String EQUIP_BARLOW_REDUCER_KEY = "EquipmentBarlowReducer";
	private static final String EQUIP_BARLOW_REDUCER_NAME_KEY = "EquipmentBarlowReducerName";
	private static final String EQUIP_BARLOW_REDUCER_MAG_KEY = "EquipmentBarlowReducerMag";

	private static final String LOCATIONS_VERSION_KEY = "LocationsVersion";

	/**
	 * Per-list sort keys. Each value is the string form of a sort type, so a file stays readable
	 * as long as ListSettingsFragment's string mapping does not change.
	 */
	private static final String MESSIER_SORT_KEY = "MessierSort";		// string
	private static final String PLANETS_SORT_KEY = "PlanetsSort";		// string
	private static final String ASTEROIDS_SORT_KEY = "AsteroidsSort";
	private static final String MOONS_SORT_KEY = "MoonsSort";			// string
	private static final String DEEP_SKY_SORT_KEY = "DeepSkySort";		// string
	private static final String SATELLITES_SORT_KEY = "SatellitesSort";// string
	private static final String CALDWELL_SORT_KEY = "CaldwellSort";		// string
	private static final String NAMED_STARS_SORT_KEY = "NamedStarsSort";// string
	private static final String COMETS_SORT_KEY = "CometsSort";			// string
	private static final String CONSTELLATIONS_SORT_KEY = "ConstellationsSort";// string
	private static final String BRIGHTEST_STARS_SORT_KEY = "BrightestStarsSort";// string
	private static final String ASTERISMS_SORT_KEY = "AsterismsSort";	// string
	private static final String NEAREST_STARS_SORT_KEY = "NearestStarsSort";// string
	private static final String DOUBLE_STARS_SORT_KEY = "DoubleStarsSort";// string
	private static final String METEOR_SHOWERS_SORT_KEY = "MeteorShowersSort";// string
	private static final String VARIABLE_STARS_SORT_KEY = "VariableStarsSort";// string
	private static final String TONIGHTS_BEST_SORT_KEY = "TonightsBestSort";	// string

	private static final String LAST_ANNOUNCEMENT_KEY = "LastAnnouncement";		// string

	/**
	 * Remembered position in the settings screen, restored on read with 0 for both section and row
	 * when absent.
	 */
	private static final String SETTINGS_SECTION_KEY = "SettingsSection";		// int
	private static final String SETTINGS_ROW_KEY = "SettingsRow";				// int

	/**
	 * Alternate view state that swapSSSettings exchanges with the live chart. The saved field of
	 * view is kept in degrees even though SkyChart works in radians, and the conversion happens on
	 * each swap.
	 */
	private static final String SS_SAVE_DISPLAY_COORD_SYSTEM_KEY = "SSSaveDisplayCoordSystem";	// int
	private static final String SS_SAVE_DISPLAY_FOV_KEY = "SSSaveDisplayFOV";					// double
	private static final String SS_SAVE_DISPLAY_CENTER_LAT_KEY = "SSSaveDisplayCenterLat";		// double
	private static final String SS_SAVE_DISPLAY_CENTER_LON_KEY = "SSSaveDisplayCenterLon";		// double
	private static final String SS_SAVE_SHOW_PLANET_ORBITS_KEY = "SSSaveShowPlanetOrbits";		// bool
	private static final String SS_SAVE_SHOW_SELECTED_OBJECT_PATH_KEY = "SSSaveShowSelectedObjectPath";// bool
	private static final String SS_SAVE_SHOW_MOON_ORBITS_KEY = "SSSaveShowMoonOrbits";			// bool
	private static final String SS_SAVE_PLANET_MAG_LIMIT_KEY = "SSSavePlanetMagLimitKey";		// float
	private static final String SS_SAVE_SHOW_CONSTELLATIONS_KEY = "SSSaveShowConstellations";	// bool
	private static final String SS_SAVE_SHOW_CONSTELLATION_NAMES_KEY = "SSSaveShowConstellationNames";// bool
	private static final String SS_SAVE_SHOW_DEEP_SKY_OBJECTS_KEY = "SSSaveShowDeepSkyObjects";// bool
	private static final String SS_SAVE_SHOW_DEEP_SKY_IMAGES_KEY = "SSSaveShowDeepSkyImages";	// bool
	private static final String SS_SAVE_SHOW_STAR_NAMES_KEY = "SSSaveShowStarNames";			// bool
	private static final String SS_SAVE_SHOW_ZENITH_KEY = "SSSaveShowZenith";					// bool
	private static final String SS_SAVE_SHOW_MERIDIAN_KEY = "SSSaveShowMeridian";				// bool

	// Home planet (a.k.a. Relative-to Body) settings

	private static final String HOME_PLANET_LATITUDE_SKY_KEY  = "HomePlanetLatitudeSky";
	/**
	 * Sky-mode home planet and display keys; like the ground, satellite and orbit groups above,
	 * they are only named here.
	 */
	private static final String HOME_PLANET_LONGITUDE_SKY_KEY = "HomePlanetLongitudeSky";
	private static final String HOME_PLANET_DISTANCE_SKY_KEY  = "HomePlanetDistanceSky";
	private static final String DISPLAY_FOV_SKY_KEY			  = "DisplayFOVSky";
	private static final String DISPLAY_CENTER_LAT_SKY_KEY	  = "DisplayCenterLatSky";
	private static final String DISPLAY_CENTER_LON_SKY_KEY	  = "DisplayCenterLonSky";
	private static final String SHOW_SELECTED_ONLY_SKY_KEY	  = "ShowSelectedOnlySky";

	/**
	 * savedSettingsName and savedSettingsDescription are written into every save and shown in
	 * listings by readDescriptionFromFile. locationName holding gpsLocationName() means the
	 * location follows the device; updateLocation and resumeLocationService test for exactly that
	 * string.
	 */
	private String savedSettingsName;
	private String savedSettingsDescription;
	private String locationName;
	/**
	 * When setRealTime(true) runs with an activity present, it sets the chart to the current UTC
	 * and starts the activity's update timer. updateUIAfterReadingSettings clears this field
	 * directly, without going through setRealTime, when time flow starts after loading.
	 */
	private boolean realTime;
	
	private String ambientSound;
	private boolean soundEffects;
	/**
	 * useShake backs the TiltToUseCompass setting through setTiltForCompass and isTiltForCompass.
	 * useCompass has no key and lives only in memory.
	 */
	private boolean useShake;
	private boolean useCompass;
	private boolean showAnimation;
	/**
	 * preventAutoLock is mirrored into SkySafariActivity.keepScreenOn each time its setter runs.
	 */
	private boolean preventAutoLock;
	private boolean showFPS;
	private int colorStyle;
	private int fontScale;
	private float screenBrightness;
	private boolean allowRotation;
	private boolean toolbarInLandscape;
	private boolean showHUDAlways;
	
	/**
	 * Scope and mount types are passed on to Telescope by their setters only while no telescope is
	 * open.
	 */
	private int scopeType;
	private int scopeMountType;
	private int scopeReadoutRate;
	private int scopeMotionRate;
	private int scopeFocusMotorRate;
	private int scopeFocusMotorPosition;
	private int scopeFocusMotorPositionMin;
	private int scopeFocusMotorPositionMax;
	private int scopeRAEncoderTicksPerRev;
	private int scopeDecEncoderTicksPerRev;
	private boolean scopeQueryEncoderTicks;
	private String  scopeCommIPAddress;
	private int     scopeCommPortNum;
	/**
	 * Auto-detect and keep-alive have no stored keys, so they keep their values only for the life
	 * of this object.
	 */
	private boolean scopeCommAutoDetect;
	private boolean scopeCommKeepAlive;
	private boolean scopeSendTimeAndLocation;
	private boolean scopeTiltToSlew;
	private boolean scopeReverseNS;
	private boolean scopeReverseEW;
	private boolean scopeSaveLogFile;
	private boolean scopeParked;
	private double scopeParkAzm;
	private double scopeParkAlt;
	private boolean scopeAutoDetectSkyFi;
	private String scopeSkyFiName;

	/**
	 * Raw stored method. getScopeCommMethod can report kScopeCommViaSkyQLink instead, so reading
	 * this field directly and calling the getter may give different answers.
	 */
	private	int   scopeCommMethod;
	private boolean scopeSkyQDHCPClient;
	private String scopeSkyQGateway;
	private String scopeSkyQIPAddress;
	private String scopeSkyQNetmask;
	private String scopeSkyQPassphrase;
	private String scopeSkyQSSID;
	/**
	 * SkyQ security code: 0 means none, 1 means WEP and 3 means WPA. The same mapping is used when
	 * converting to and from stored names in readFromCSettings and saveToCSettings.
	 */
	private int    scopeSkyQSecurity;
	private boolean scopeSkyQUseAccessPoint;
	/**
	 * Tracking-rate code: 0 means off, 1 sidereal, 2 solar and 3 lunar.
	 * adjustSettingsForCelestronAuxConfig resets it to 1 when the telescope model changes.
	 */
	private int    scopeCETrackingRate;
	private boolean scopeCETrackRAOnly;
	private int    scopeCESlewLimitMin;
	private int    scopeCESlewLimitMax;
	private int    scopeCETelescopeModel;
	private int    scopeCEAlignmentType;
	private boolean scopeCEWedgeAlignment;
	private boolean scopeCECordWrapEnabled;
	private boolean scopeCEHibernateEnabled;
	/**
	 * Home position angles in radians, reset to π/2 together with the other CE fields on a
	 * telescope model change.
	 */
	private float  scopeCEHomePositionRA;
	private float  scopeCEHomePositionDec;
	private boolean scopeCEStarSenseCalRequired;
	private boolean scopeCEStarSenseWedgeEnabled;
    private boolean scopeDrawCardinalDirections;
	private boolean scopeLabelFOVs;

	private boolean scopeDrawTelrad;
	private boolean scopeDrawCrosshairs;
	private boolean scopeDrawWhenDisconnected;
	private float scopeFieldRotation;
	private int  scopeCoordSystem;

	private String lastAnnouncement;

	private int selectedSettingsSection;
	private int selectedSettingsRow;

	/**
	 * timeFlowIndex is passed to skySafari.timeFlowAmt to set the chart's animation step. A
	 * non-zero timeFlowSignStartup makes updateUIAfterReadingSettings start time flow straight
	 * after loading and clear realTime.
	 */
	private boolean timeFlowVisible;
	private int timeFlowIndex;
	private float timeFlowMultiplier;
	private double timeFlowLoopAtJD;
	private double timeFlowLoopToJD;
	private int timeFlowSignStartup;
	
	private boolean scopeControlVisible;
	
	/**
	 * Sort type for each object list. Each one is stored in string form and, when absent, defaults
	 * to ObjectListMgr.defaultSortTypeForList for the matching list constant.
	 */
	private int tonightsBestSort;
	private int planetsSort;
	private int moonsSort;			
	private int meteorShowersSort;		
	private int asteroidsSort;
	private int cometsSort;		
	private int satellitesSort;
	private int namedStarsSort;		
	private int brightestStarsSort;
	private int nearestStarsSort;	
	private int doubleStarsSort;
	private int variableStarsSort;
	private int deepSkySort;		
	private int messierSort;		
	private int caldwellSort;
	private int constellationsSort;	
	private int asterismsSort;		

	/**
	 * Saved side of the swap done by swapSSSettings. readFromCSettings defaults these to
	 * coordinate system 3, a 90-degree field and a center at latitude 45, longitude 0.
	 */
	private int   ssSaveDisplayCoordSystem;
	private double ssSaveDisplayFOV;
	private double ssSaveDisplayCenterLat;
	private double ssSaveDisplayCenterLon;
	private boolean ssSaveShowPlanetOrbits;
	private boolean ssSaveShowSelectedObjectPath;
	private boolean ssSaveShowMoonOrbits;
	private float   ssSavePlanetMagnitudeLimit;
	private boolean ssSaveShowConstellations;
	private boolean ssSaveShowConstellationNames;
	private boolean ssSaveShowDeepSkyObjects;
	private boolean ssSaveShowDeepSkyImages;
	private boolean ssSaveShowStarNames;
	private boolean ssSaveShowZenith;
	private boolean ssSaveShowMeridian;

	/**
	 * settingsLoaded becomes true at the end of readFromCSettings and is not cleared anywhere in
	 * this class. settingsLoadedWithoutAssets records, each time readFromDefaults runs, whether
	 * the assets were still missing at that moment.
	 */
	private boolean settingsLoaded;
	private boolean settingsLoadedWithoutAssets;
	/**
	 * activity supplies resource strings and the permission context. skySafari is the same object
	 * cast to SkySafariActivity, or null for any other Activity, in which case the UI, location
	 * and chart-side calls guarded by null checks are skipped.
	 */
	private Activity activity;
	private SkySafariActivity skySafari;
	/**
	 * Set once by the constructor. When false, setScopeDrawCardinalDirections, setScopeLabelFOVs,
	 * setScopeDrawTelrad, setScopeDrawWhenDisconnected, setScopeDrawCrosshairs,
	 * setScopeFieldRotation and setColorStyle only store their value without touching Telescope or
	 * SkyChart.
	 */
	private boolean connected;
	private LocationManager locationManager;
	/**
	 * Static, so one listener is shared by every Settings instance. Each lookup in
	 * getCurrentLocationAfterPermission replaces it, and pauseLocationService nulls it after
	 * unregistering it.
	 */
	private static LocationListener locationListener;
	private boolean locationServiceRunning;
	/**
	 * alreadyShownLocationFailure makes the failure alert appear only once per instance; later
	 * exhausted lookups only call locationChanged. compassLandscapeAlert is a plain flag with a
	 * getter and setter and is not saved.
	 */
	private boolean alreadyShownLocationFailure, compassLandscapeAlert;
	/**
	 * The 4-second timeout handler, its task and the retry counter for location lookups.
	 * getCurrentLocation resets the counter to 0, and pauseLocationService cancels the task and
	 * drops the handler.
	 */
	private Handler getLocationTimer;
	private int getLocationAttemptCnt;
	private Runnable getLocationTimerTask;
	/**
	 * Both files live in Utility.getDocsDir(). The import methods delete them after reading, while
	 * readUserLocations leaves the locations file in place.
	 */
	public static final String LOCATIONS_FILE_NAME = "Locations.txt";
	public static final String EQUIPMENT_FILE_NAME = "Equipment.txt";
	public static final int MAX_USER_LOCATIONS = 128;
	/**
	 * applyFOVs clears and fills TEL_MAX_FOVS telescope field slots, and
	 * importLegacyFOVIndicatorForSettings reads at most LEGACY_MAX_FOVS records.
	 */
	public static final int TEL_MAX_FOVS = 5;
	public static final int LEGACY_MAX_FOVS = 5;

	/**
	 * Static, so it needs no Settings instance. It reads only ColorStyle, and only from
	 * [CurrentSettings].skyset regardless of the guideSettings flag. It returns 0 when the file is
	 * missing or cannot be read, and also when the key is absent, since 0 is the default passed to
	 * getValue.
	 */
	public static int readCurrentColorStyle() {
		File dir = Utility.savedSettingsDir();
		File currentSettingsFile = new File(dir, "[CurrentSettings].skyset");

		int colorStyle = 0;
		
		if (currentSettingsFile.exists()) {
			long rootSettings = readCSettingsFromPath(currentSettingsFile.getAbsolutePath());

			if (rootSettings != 0) {
				colorStyle = getValue(rootSettings,COLOR_STYLE_KEY,0,0);
				destroyCSettings(rootSettings);
			}
		}

		return colorStyle;
	}

	/**
	 * Opens the whole file just to read one entry and destroys the handle before returning. A
	 * missing file, an unreadable file and a file without a description all give an empty string.
	 */
	public static String readDescriptionFromFile(File file) {
		// Return the description - if any - embedded in this file (so it can show up in a directory listing).

		if (file.exists()) {
			long rootSettings = readCSettingsFromPath(file.getAbsolutePath());

			if (rootSettings!= 0) {
				// Check for saved or most-recently chosen description

				String description = getValue(rootSettings,SAVED_SETTINGS_DESCRIPTION_KEY,0,"");
				destroyCSettings(rootSettings);
				return description;
			}
		}

		return "";
	}

	/**
	 * Changes a single entry in an existing file. The description is replaced and the file
	 * rewritten only if a SavedSettingsDescription entry is already present, but the file's
	 * modified time is refreshed whenever the file could be read, even if nothing was written. A
	 * missing file is left untouched.
	 */
	public static void saveDescriptionToFile(File file, String description) {
		if (file.exists()) {
			long rootSettings = readCSettingsFromPath(file.getAbsolutePath());

			if (rootSettings!= 0) {
				long descriptionValue = getSetting(rootSettings, SAVED_SETTINGS_DESCRIPTION_KEY);

				if (descriptionValue != 0) {
					setValue(descriptionValue, description);
					writeCSettingsToPath(rootSettings,file.getAbsolutePath(),0);
				}

				destroyCSettings(rootSettings);
				Utility.setLastModifiedTime(file, System.currentTimeMillis());
			}
		}
	}

	/**
	 * Localized "current location" label. Code here compares locationName against it to decide
	 * whether the location follows the device, so the comparison depends on the language the app
	 * is running in.
	 */
	public static String gpsLocationName(){ return MyApplication.retrieveString(R.string.generic_app_currentlocation); }
	
	/**
	 * Chooses the product's default magnitude limits, overwriting the static defaults shared by
	 * all instances. Then, if Parse is in use, it subscribes to FOV indicator updates. The
	 * connected flag is fixed here for the object's lifetime.
	 */
	public Settings(Activity activity, boolean connected) {
		this.activity = activity;
		if (activity instanceof SkySafariActivity)
			skySafari = (SkySafariActivity) activity;
		this.connected = connected;
		// Worked values: with SKY_SAFARI_PRO set, a tablet gets 6.0 for stars and 8.4 for deep
		// sky, while a phone gets 5.4 and 7.8. In each branch that checks the tablet flag, a
		// tablet adds 0.6 to both limits; LITE and PORTAL use 4.8 and 7.2 on any device.
		boolean tablet = SkySafariActivity.isRunningOnTablet(activity);

		// Set initial viewer mags (tablet uses larger magnitude limit)
		if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL){
			DEFAULT_STAR_MAG_LIMIT = (float) 4.8;
			DEFAULT_DEEP_MAG_LIMIT = (float) 7.2;
		}
		else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS){
			DEFAULT_STAR_MAG_LIMIT = tablet? (float) 5.4 : (float) 4.8;
			DEFAULT_DEEP_MAG_LIMIT = tablet? (float) 7.8 : (float) 7.2;
		}
		else if (CommonActivity.SKY_SAFARI_PRO){
			DEFAULT_STAR_MAG_LIMIT = tablet? (float) 6.0 : (float) 5.4;
			DEFAULT_DEEP_MAG_LIMIT = tablet? (float) 8.4 : (float) 7.8;
		} else {
			DEFAULT_STAR_MAG_LIMIT = tablet? (float) 5.4 : (float) 4.8;
			DEFAULT_DEEP_MAG_LIMIT = tablet? (float) 7.8 : (float) 7.2;
		}
		
		// After subscribing, handleDataEvent reruns applyFOVs whenever fetched FOV indicator data
		// changes. Without Parse nothing is registered, and the FOV slots change only through
		// direct applyFOVs calls.
		if ( SCParse.doesParse() )
			UserData.currentUserData().addFetchedDataListenerForKey(this, FOVIndicator.getDataUpdateKey());
	}

	/**
	 * Makes Earth the home body and the Sun the selected object, then switches the activity into
	 * orbit mode. It dereferences skySafari, so it requires a SkySafariActivity.
	 */
	private void animateToSun() {
		SkyObjectID earthObjID			= new SkyObjectID();
		SkyObjectID sunObjID			= new SkyObjectID();

		SkyObjectID.setEarthSkyObjectID(earthObjID);
		SkyObjectID.setSunSkyObjectID(sunObjID);
		SkyChart.setHomeObjectID(earthObjID);
		SkyChart.setSelectedObject(sunObjID);

		skySafari.orbitModeTapped();
	}

	/**
	 * Only the FOV indicator update key triggers work; any other event key is ignored.
	 */
	@Override public void handleDataEvent(String eventKey) {
		if ( eventKey.equals(FOVIndicator.getDataUpdateKey()))
			applyFOVs();
	}

	/**
	 * Builds the text from localized fragments in a fixed order: location, then time, then either
	 * the locked object or the viewing direction followed by the field size. locationName must be
	 * non-null because equals is called on it. The result is logged and returned, not stored.
	 */
	public String generateDefaultDescription() {
		StringBuilder description = new StringBuilder(activity.getString(R.string.settings_fileshowssktfrom));

		// A location that follows the device is described with the generic "your current location"
		// phrase instead of the localized label itself.
		if (locationName.equals(gpsLocationName()))
			description.append(activity.getString(R.string.settings_yourcurrentlocation));
		else
			description.append(locationName);

		// Real time gives the "current date and time" phrase. Otherwise the chart's local date and
		// time are formatted with the chart's own date and time formats and inserted into one
		// template.
		if (realTime) {
			description.append(activity.getString(R.string.settings_atthecurrentdateandtime));
		} else {
			String dateStr = SkyChart.formatLocalDateTime(SkyChart.getLocalDateFormat());
			String timeStr = SkyChart.formatLocalDateTime(SkyChart.getLocalTimeFormat());
			description.append(String.format(activity.getString(R.string.settings_onatformat), dateStr, timeStr));
		}

		// A locked selection is named by the object's name when it is non-empty. Otherwise it is
		// named by its catalog number, so an object with a null or "" name still gets a readable
		// identifier.
		SkyObjectID selectedID = SkyChart.getSelectedObjectID();
		if (SkyChart.getSelectedObjectLocked()) {
			if (selectedID.name != null && selectedID.name.length() > 0)
				description.append(activity.getString(R.string.settings_centeredon) + selectedID.name + ".");
			else
				description.append(activity.getString(R.string.settings_centeredon)
						+ SkyData.catalogNumberToString(selectedID.catnum, true) + ".");
		} else {
			description.append(activity.getString(R.string.settings_looking));

			// Mode 2 reads the chart center as azimuth and altitude; every other mode describes it
			// with formatted RA and Dec.
			if (SkyChart.getCoordinates() == 2) {
				// Horizontal coordinates: describe azimuth and altitude
				double centerLon = SkyChart.getCenterLongitude();
				double centerLat = SkyChart.getCenterLatitude();
				description.append(String.format(activity.getString(R.string.settings_towardazimuth),
						Utility.azimuthToCardinalDirection(centerLon, false), AstroLib.RAD_TO_DEG(centerLon)));
				// Altitude is printed as a positive number with the matching phrase. For example,
				// a center latitude of -0.1745 radians is written as 10.0 degrees below the
				// horizon.
				if (centerLat >= 0.0)
					description.append(String.format(activity.getString(R.string.settings_altabovehorizon),
							AstroLib.RAD_TO_DEG(centerLat)));
				else
					description.append(String.format(activity.getString(R.string.settings_altitudebelowhorizon),
							AstroLib.RAD_TO_DEG(-centerLat)));
			} else {
				double centerLon = SkyChart.getCenterLongitude();
				double centerLat = SkyChart.getCenterLatitude();
				String raStr = SkyChart.formatRightAscension(centerLon);
				String decStr = SkyChart.formatDeclination(centerLat);
				XYZ center = new XYZ();
				SkyChart.getChartCenter(center);
				// When no constellation is found at the chart center, the format without a
				// constellation name is used, so the RA is still reported.
				String constellationName = SkyDatabase.getConstellationNameAt(center);
				if (constellationName != null)
					description.append(String.format(activity.getString(R.string.settings_towardra), constellationName, raStr));
				else
					description.append(String.format(activity.getString(R.string.settings_towardraformay), raStr));
				description.append(String.format(activity.getString(R.string.settings_decformat), decStr));
			}

			// Worked example: a 0.5 by 0.25 degree field is printed as 30.0 by 15.0 arcminutes,
			// while 1.2 by 0.8 degrees stays in degrees for both, because one side reaching 1
			// degree is enough.
			float widthDeg = (float) AstroLib.RAD_TO_DEG(SkyChart.getWidthAngle());
			float heightDeg = (float) AstroLib.RAD_TO_DEG(SkyChart.getHeightAngle());
			if (widthDeg >= 1.0f || heightDeg >= 1.0f)
				description.append(String.format(activity.getString(R.string.settings_fieldofviewformat1), widthDeg, heightDeg));
			else // field smaller than a degree is given in arcminutes
				description.append(String.format(activity.getString(R.string.settings_fieldofviewformat2),
						(double) widthDeg * 60.0, (double) heightDeg * 60.0));
		}

		Log.i(TAG, "Generated: " + description.toString());
		return description.toString();
	}

	/**
	 * Starts from a base name, "Current Settings" in real time or the local date plus "Settings"
	 * otherwise, and appends a counter until SavedSettingsMgr reports the name as free. For
	 * example, if "Current Settings" and "Current Settings 1" are taken, the result is "Current
	 * Settings 2".
	 */
	String generateDefaultName() {
		String baseName;
		if (realTime)
			baseName = activity.getString(R.string.settings_currentsettings);
		else
			baseName = SkyChart.formatLocalDateTime(SkyChart.getLocalDateFormat()) + activity.getString(R.string.settings_settings);

		// Append a number until the name is not taken
		String name = baseName;
		int suffix = 1;
		while (SavedSettingsMgr.settingsNameStrInUse(name)) {
			name = baseName + " " + suffix;
			suffix++;
		}
		return name;
	}
	
	/**
	 * The static guideSettings flag chooses between the guide and current defaults files. Because
	 * readFromFile falls back to empty settings, a missing defaults file still resets everything
	 * to its defaults and refreshes the UI.
	 */
	public void readFromDefaults() {
		settingsLoadedWithoutAssets = !SkySafariData.getInstance().assetsDownloaded();
		readingFromDefaults = true;
		File dir = Utility.savedSettingsDir();
		String filename = (guideSettings) ? "[GuideSettings].skyset" : "[CurrentSettings].skyset";
		File file = new File(dir, filename);
		readFromFile(file);
		readingFromDefaults = false;
	}
	
	/**
	 * If the file cannot be read, an empty settings object is used, so every value takes its
	 * default. The UI is then refreshed with a location lookup allowed. The return value reports
	 * only whether the file exists, not whether it was read successfully.
	 */
	public boolean readFromFile(File f) {
		String filename = f.getAbsolutePath();
		long rootSettings = readCSettingsFromPath(filename);
		if (rootSettings==0)
			rootSettings = createCSettings("","");
		if (rootSettings != 0) {
			readFromCSettings(rootSettings);
			destroyCSettings(rootSettings);
			updateUIAfterReadingSettings(true);
		}
		return f.exists();
	}
	
	/**
	 * SkyChart.readFromSettings runs first, so the lines after it override chart values such as
	 * light time, horizon texture and magnitude limits, and can read the field angle it just
	 * loaded. The caller owns rootSettings and destroys it.
	 */
	public void readFromCSettings(long rootSettings) {

		Log.i(TAG, "readFromCSettings");

		// Holds the chart view's renderer as the monitor while loading, so code that synchronizes
		// on the same renderer cannot run during the load. Without an activity a new object is
		// locked, which excludes no other thread.
		synchronized (skySafari != null ? skySafari.chartView.renderer : new Object()) {
			// These two flags always pass true as the third argument; other builds pass the
			// activity's viewSettingsMode, or false when there is no SkySafariActivity.
			if (CommonActivity.STARRY_NIGHT_EDU || CommonActivity.PLUTO_SAFARI)
				SkyChart.readFromSettings(rootSettings, false, true);
			else
				SkyChart.readFromSettings(rootSettings, false, skySafari != null && skySafari.viewSettingsMode);

			System.out.println("JulianDate is: " + SkyChart.getJulianDate());

			// Only one format per coordinate pair is stored. The partner format is derived by
			// setting a bit, for example an RA format of 2 gives a Dec format of 2|0x04 = 6, and a
			// longitude format of 2 gives a latitude format of 2|0x08 = 10.
			if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_PORTAL) {
				SkyChart.setLocalTimeFormat(getValue(rootSettings, TIME_FMT_STR_KEY, 0, "%I:%M %p"));

				SkyChart.setRAFormat(getValue(rootSettings, RA_DEC_FMT_KEY, 0, 2));
				SkyChart.setDecFormat(SkyChart.getRAFormat() | 0x04);
				SkyChart.setAzimuthFormat(getValue(rootSettings, ALT_AZ_FMT_KEY, 0, 2));
				SkyChart.setAltitudeFormat(SkyChart.getAzimuthFormat() | 0x04);
				SkyChart.setLongitudeFormat(getValue(rootSettings, LAT_LON_FMT_KEY, 0, 2));
				SkyChart.setLatitudeFormat(SkyChart.getLongitudeFormat() | 0x08);
				SkyChart.setEclipticLongitudeFormat(getValue(rootSettings, ECL_LAT_LON_FMT_KEY, 0, 2));
				SkyChart.setEclipticLatitudeFormat(SkyChart.getEclipticLongitudeFormat() | 0x04);
				SkyChart.setGalacticLongitudeFormat(getValue(rootSettings, GAL_LAT_LON_FMT_KEY, 0, 2));
				SkyChart.setGalacticLatitudeFormat(SkyChart.getGalacticLongitudeFormat() | 0x04);
			}

			// Light time is turned off for these products and in sky week mode
			if (CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_WEEK || CommonActivity.PLUTO_SAFARI || CommonActivity.SKY_PORTAL
					|| (skySafari != null && skySafari.skyWeekMode))
				SkyChart.setLightTime(false);

			// With SKY_BOX the stored horizon texture is ignored and a fixed one is used on every
			// load.
			if (CommonActivity.SKY_BOX)
				SkyChart.setHorizonTexture("Translucent Earth.png");
			else
				SkyChart.setHorizonTexture(getValue(rootSettings, HORIZON_TEXTURE_KEY, 0, DEFAULT_HORIZON_TEXTURE));

			SkyChart.setStarMagnitudeLimit(getValue(rootSettings, STAR_MAG_LIMIT_KEY, 0, Settings.DEFAULT_STAR_MAG_LIMIT));

			if (CommonActivity.SKY_PORTAL)
				SkyChart.setStarLabelDensity(getValue(rootSettings, STAR_NAME_DENSITY_KEY, 0, 0.2f));

			float magLimit = SkyChart.getStarMagnitudeLimit();

			// limit star mag if field angle is tiny
			float maximumMagLimitForFieldAngle =
					SkyChart.getMagnitudeLimit(8.5f, SkyChart.getFieldAngle(), 1.0f);
			// Caps the loaded star limit at the value SkyChart.getMagnitudeLimit gives for the
			// field angle loaded above. For example, a stored 6.0 with a cap of 5.2 applies 5.2,
			// while a cap above the stored limit leaves it unchanged. The deep-sky limit set next
			// is not capped.
			SkyChart.setStarMagnitudeLimit(Math.min(maximumMagLimitForFieldAngle, magLimit));

			SkyChart.setDeepSkyMagnitudeLimit(getValue(rootSettings, DEEP_SKY_MAG_LIMIT_KEY, 0, Settings.DEFAULT_DEEP_MAG_LIMIT));

			if (CommonActivity.SKY_PORTAL || CommonActivity.SKY_BOX)
				SkyChart.setDrawDeepSkyLabels(getValue(rootSettings, SHOW_DEEP_SKY_NAMES_KEY, 0, true));

			if (CommonActivity.SKY_PORTAL) {
				SkyChart.setDrawConstellationTraditionalLines(getValue(rootSettings, SHOW_CONSTELLATIONS_TRADITIONAL_KEY, 0, true));
				SkyChart.setDrawConstellationModernLines(getValue(rootSettings, SHOW_CONSTELLATIONS_MODERN_KEY, 0, false));
				SkyChart.setDrawConstellationImages(getValue(rootSettings, SHOW_CONSTELLATIONS_MYTHICAL_KEY, 0, false));
				SkyChart.setDrawConstellationBoundaries(getValue(rootSettings, SHOW_CONSTELLATIONS_BOUNDARY_KEY, 0, false));
			}
			else if (CommonActivity.SKY_SAFARI_LITE) {
				SkyChart.setDrawConstellationTraditionalLines(getValue(rootSettings, SHOW_CONSTELLATIONS_TRADITIONAL_KEY, 0, true));
				SkyChart.setDrawConstellationModernLines(getValue(rootSettings, SHOW_CONSTELLATIONS_MODERN_KEY, 0, false));
				SkyChart.setDrawConstellationImages(getValue(rootSettings, SHOW_CONSTELLATIONS_MYTHICAL_KEY, 0, true));
				SkyChart.setDrawConstellationBoundaries(getValue(rootSettings, SHOW_CONSTELLATIONS_BOUNDARY_KEY, 0, false));
				SkyChart.setDrawConstellationLabels(getValue(rootSettings, SHOW_CONSTELLATION_NAMES_KEY, 0, true));
			}

			if (CommonActivity.SKY_PORTAL)
				SkyChart.setSelectConstellations(getValue(rootSettings, SELECT_CONSTELLATIONS_KEY, 0, false));

			if (CommonActivity.SKY_PORTAL)
				SkyChart.setConstellationIntensity(getValue(rootSettings, CONSTELLATION_INTENSITY_KEY, 0, 0.6f));

			// A file without LocationName gets the GPS label, so it follows the device location
			// when the UI is refreshed.
			setSavedSettingsName(getValue(rootSettings, SAVED_SETTINGS_NAME_KEY, 0, ""));
			setSavedSettingsDescription(getValue(rootSettings, SAVED_SETTINGS_DESCRIPTION_KEY, 0, ""));
			setLocationName(getValue(rootSettings, LOCATION_NAME_KEY, 0, gpsLocationName()));

			if (CommonActivity.SKY_BOX)
				setRealTime(true); // Always start off in real time on SkyBox.
			else
				setRealTime(getValue(rootSettings, REALTIME_KEY, 0, true));

			setShowHUDAlways(getValue(rootSettings, SHOW_HUD_ALWAYS_KEY, 0, true));

			// The default for tilt-to-use-compass is false with SKY_PORTAL and true otherwise; a
			// stored value wins either way.
			if (CommonActivity.SKY_PORTAL)
				setTiltForCompass(getValue(rootSettings, TILT_TO_USE_COMPASS_KEY, 0, false));
			else
				setTiltForCompass(getValue(rootSettings, TILT_TO_USE_COMPASS_KEY, 0, true));

			// setAmbientSound starts playback immediately, except when PLUTO_SAFARI is set, so
			// loading a file can change the sound playing. The default is "Pluto.mp3" only with
			// SKY_SAFARI_LITE.
			setAmbientSound(getValue(rootSettings, AMBIENT_SOUND_KEY, 0, CommonActivity.SKY_SAFARI_LITE ? "Pluto.mp3" : ""));
			setSoundEffects(getValue(rootSettings, SOUND_EFFECTS_KEY, 0, true));
			setShowAnimation(getValue(rootSettings, SHOW_ANIMATION_KEY, 0, true));
			setPreventAutoLock(getValue(rootSettings, PREVENT_SLEEP_KEY, 0, false));
			setShowFPS(getValue(rootSettings, SHOW_FPS_KEY, 0, false));
			// setColorStyle applies the chart theme at once when connected, and setFontScale
			// resizes chart and activity labels. With LITE the font scale is read again at the end
			// with a different default.
			setColorStyle(getValue(rootSettings, COLOR_STYLE_KEY, 0, 0));
			setFontScale(getValue(rootSettings, FONT_SCALE_KEY, 0, kFontScaleRegular));
			setScreenBrightness(getValue(rootSettings, SCREEN_BRIGHTNESS_KEY, 0, 1.0f));
			setAllowRotation(getValue(rootSettings, ALLOW_ROTATION_KEY , 0, true));
			// The landscape toolbar defaults to on for tablets and off for phones.
			setToolbarInLandscape(getValue(rootSettings, TOOLBAR_LANDSCAPE_KEY , 0, SkySafariActivity.isRunningOnTablet(activity)));

			if (CommonActivity.SKY_SAFARI_LITE)
				SkyChart.setGridColor(0.54f, 0.26f, 0.62f);

			// PORTAL and BOX force their scope type and ignore the stored one. setScopeType also
			// asks the activity to adjust its scope connect view.
			if (CommonActivity.SKY_PORTAL)
				setScopeType(ScopeType.CELESTRON_AUX);
			else if (CommonActivity.SKY_BOX)
				setScopeType(ScopeType.CELESTRON_SKY_BOX);
			else
				setScopeType(getValue(rootSettings, SCOPE_TYPE_KEY, 0, ScopeType.NO_TELESCOPE));

			setScopeMountType(getValue(rootSettings, SCOPE_MOUNT_TYPE_KEY, 0, MountType.ALTAZ_GOTO_MOUNT));
			setScopeReadoutRate(getValue(rootSettings, SCOPE_READOUT_RATE_KEY, 0, 4));
			setScopeMotionRate(getValue(rootSettings, SCOPE_MOTION_RATE_KEY, 0, 4));
			setScopeFocusMotorRate(getValue(rootSettings, SCOPE_FOCUSER_RATE_KEY, 0, 3));
			// The focuser position defaults to -1, within a default range of 0 to 60000. Both
			// encoders default to 8192 ticks per revolution.
			setScopeFocusMotorPosition(getValue(rootSettings, SCOPE_FOCUSER_POSITION_KEY, 0, -1));
			setScopeFocusMotorPositionMin(getValue(rootSettings, SCOPE_FOCUSER_POSITION_MIN_KEY, 0, 0));
			setScopeFocusMotorPositionMax(getValue(rootSettings, SCOPE_FOCUSER_POSITION_MAX_KEY, 0, 60000));
			setScopeRAEncoderTicksPerRev(getValue(rootSettings, SCOPE_RA_ENCODER_TICKS_KEY, 0, 8192));
			setScopeDecEncoderTicksPerRev(getValue(rootSettings, SCOPE_DEC_ENCODER_TICKS_KEY, 0, 8192));
			setScopeQueryEncoderTicks(getValue(rootSettings, SCOPE_QUERY_ENCODER_TICKS_KEY, 0, true));
			setScopeCommIPAddress(getValue(rootSettings, SCOPE_COMM_IP_ADDRESS_KEY, 0, kDefaultIP));
			setScopeCommPortNum(getValue(rootSettings, SCOPE_COMM_PORT_NUM_KEY, 0, kDefaultPortNum));
			setScopeSendTimeAndLocation(getValue(rootSettings, SCOPE_SEND_TIME_LOCATION_KEY, 0, false));
			setScopeTiltToSlew(getValue(rootSettings, SCOPE_TILT_TO_SLEW_KEY, 0, false));
			setScopeReverseNS(getValue(rootSettings, SCOPE_REVERSE_NS_KEY, 0, false));
			setScopeReverseEW(getValue(rootSettings, SCOPE_REVERSE_EW_KEY, 0, false));
			setScopeSaveLogFile(getValue(rootSettings, SCOPE_SAVE_LOG_FILE_KEY, 0, false));
			setScopeParked(getValue(rootSettings, SCOPE_PARKED_KEY, 0, false));
			setScopeParkAzm(getValue(rootSettings, SCOPE_PARK_AZM_KEY, 0, 0.0));
			setScopeParkAlt(getValue(rootSettings, SCOPE_PARK_ALT_KEY, 0, 0.0));
			setScopeAutoDetectSkyFi(getValue(rootSettings, SCOPE_AUTO_DETECT_SKYFI_KEY, 0, false));

			// Default name depends on what product we're running
			String defaultName = kDefaultSkyFiName;
			if (CommonActivity.STELLA_ACCESS) defaultName = kDefaultStellaName;
			else if (CommonActivity.STAR_SEEK) defaultName = kDefaultStarSeekName;
			setScopeSkyFiName(getValue(rootSettings, SCOPE_SKYFI_NAME_KEY, 0, defaultName));

			// The default is the SkyQ link with SKY_PORTAL and Bluetooth otherwise.
			// getScopeCommMethod may still override the stored value.
			setScopeCommMethod    (getValue(rootSettings, SCOPE_COMM_METHOD_KEY,0, CommonActivity.SKY_PORTAL? kScopeCommViaSkyQLink : kScopeCommViaBluetooth));
			setScopeSkyQDHCPClient(getValue(rootSettings, SCOPE_SKYQ_DHCP_CLIENT_KEY,0,true));
			// Network defaults used when a file has no SkyQ entries. The passphrase and SSID
			// default to empty strings.
			setScopeSkyQGateway   (getValue(rootSettings, SCOPE_SKYQ_GATEWAY_KEY,0,"10.0.1.1"));
			setScopeSkyQIPAddress (getValue(rootSettings, SCOPE_SKYQ_IP_ADDDRESS_KEY,0,"1.2.3.4"));
			setScopeSkyQNetmask   (getValue(rootSettings, SCOPE_SKYQ_NET_MASK_KEY,0,"255.255.255.0"));
			setScopeSkyQPassphrase(getValue(rootSettings, SCOPE_SKYQ_PASSPHRASE_KEY,0,""));
			setScopeSkyQSSID      (getValue(rootSettings, SCOPE_SKYQ_SSID_KEY,0,""));
			setScopeSkyQUseAccessPoint(getValue(rootSettings, SCOPE_SKYQ_USE_ACCESS_POINT_KEY,0,false));
			
			// Security is stored by name: WEP = 1, WPA = 3, none = 0
			String skyQSecurity = getValue(rootSettings,SCOPE_SKYQ_SECURITY_KEY,0,activity.getString(R.string.setaccess_wpa));
			if (skyQSecurity.equals(activity.getString(R.string.setaccess_wep)))
				setScopeSkyQSecurity(1);
			else if (skyQSecurity.equals(activity.getString(R.string.setaccess_wpa)))
				setScopeSkyQSecurity(3);
			else
				setScopeSkyQSecurity(0); // i.e. none

			// Tracking rate is stored by name: sidereal = 1, solar = 2, lunar = 3, off = 0
			String trackingRateString = getValue(rootSettings, SCOPE_CE_TRACKING_RATE_KEY, 0, activity.getString(R.string.sidereal));
			// An absent key reads as sidereal. The "off" name written by saveToCSettings, or any
			// unrecognized name, maps to 0.
			if (trackingRateString.equals(activity.getString(R.string.sidereal)))
				setScopeCETrackingRate(1);
			else if (trackingRateString.equals(activity.getString(R.string.solar)))
				setScopeCETrackingRate(2);
			else if (trackingRateString.equals(activity.getString(R.string.lunar)))
				setScopeCETrackingRate(3);
			else
				setScopeCETrackingRate(0);

			setScopeCETrackRAOnly(getValue(rootSettings, SCOPE_CE_TRACK_RA_ONLY_KEY, 0, true));
			// Slew limits default to 10 and 90 here. adjustSettingsForCelestronAuxConfig instead
			// resets the maximum to 90 or 70 depending on telIsGemB.
			setScopeCESlewLimitMin(getValue(rootSettings, SCOPE_CE_SLEW_LIMIT_MIN_KEY, 0,10));
			setScopeCESlewLimitMax(getValue(rootSettings, SCOPE_CE_SLEW_LIMIT_MAX_KEY, 0,90));
			setScopeCETelescopeModel(getValue(rootSettings, SCOPE_CE_TELESCOPE_MODEL_KEY,0,-1));
			setScopeCEAlignmentType(getValue(rootSettings, SCOPE_CE_ALIGNMENT_TYPE_KEY, 0,0));
			setScopeCEWedgeAlignment(getValue(rootSettings, SCOPE_CE_WEDGE_ALIGNMENT_KEY,0,false));
			setScopeCECordWrapEnabled(getValue(rootSettings, SCOPE_CE_CORD_WRAP_ENABLED_KEY,0,true));
			setScopeCEHibernateEnabled(getValue(rootSettings,SCOPE_CE_HIBERNATE_ENABLED_KEY,0,false));
			setScopeCEHomePositionRA(getValue(rootSettings,SCOPE_CE_HOME_POSITON_RA_KEY,0,(float)(Math.PI/2.0f)));
			setScopeCEHomePositionDec(getValue(rootSettings,SCOPE_CE_HOME_POSITON_DEC_KEY,0,(float)(Math.PI/2.0f)));
			setScopeCEStarSenseCalRequired(getValue(rootSettings,SCOPE_CE_CALREQUIRED_KEY,0,true));
			setScopeCEStarSenseWedgeEnabled(getValue(rootSettings,SCOPE_CE_STARSENSE_WEDGE_ENABLED_KEY,0,false));

			// No crosshairs on SkyBox
			if (CommonActivity.SKY_BOX)
				setScopeDrawCrosshairs(false);
			else
				setScopeDrawCrosshairs(getValue(rootSettings, SCOPE_DRAW_CROSSHAIRS_KEY, 0, true));

			// These setters also push their value into Telescope or SkyChart when this instance is
			// connected.
			setScopeDrawCardinalDirections(getValue(rootSettings, SCOPE_CARDINAL_DIRECTIONS_KEY, 0, false));
			setScopeLabelFOVs(getValue(rootSettings, SCOPE_LABEL_FOVS_KEY, 0, false));
			setScopeDrawTelrad(getValue(rootSettings, SCOPE_DRAW_TELRAD_KEY, 0, false));
			setScopeDrawWhenDisconnected(getValue(rootSettings,SCOPE_DRAW_WHEN_DISCONNECTED_KEY,0,false));
			setScopeFieldRotation(getValue(rootSettings,SCOPE_FIELD_ROTATION_KEY,0,0.0f));
			// The coordinate system defaults to 1. setScopeCoordSystem also notifies the scope
			// controller when one of the listed build flags is set and a controller exists.
			setScopeCoordSystem(getValue(rootSettings,SCOPE_COORD_SYSTEM_KEY,0,1));
			
			setLastAnnouncement(getValue(rootSettings, LAST_ANNOUNCEMENT_KEY, 0, ""));

			setSelectedSettingsSection(getValue(rootSettings, SETTINGS_SECTION_KEY, 0, 0));
			setSelectedSettingsRow(getValue(rootSettings, SETTINGS_ROW_KEY, 0, 0));

			// Time-flow defaults: index 4, multiplier 1.0, loop dates 0.0 meaning no loop, and
			// start sign 0 meaning time flow stays stopped after loading.
			setTimeFlowVisible(getValue(rootSettings, TIME_FLOW_VISIBLE_KEY, 0, false));
			setTimeFlowIndex(getValue(rootSettings, TIME_FLOW_INDEX_KEY, 0, 4));
			setTimeFlowMultiplier(getValue(rootSettings, TIME_FLOW_MULTIPLIER_KEY, 0, 1.0f));
			setTimeFlowLoopAtJD(getValue(rootSettings, TIME_FLOW_LOOP_AT_KEY, 0, 0.0));
			setTimeFlowLoopToJD(getValue(rootSettings, TIME_FLOW_LOOP_TO_KEY, 0, 0.0));
			setTimeFlowSignStartup(getValue(rootSettings, TIME_FLOW_SIGN_STARTUP_KEY, 0, 0));

			setScopeControlVisible(getValue(rootSettings, SCOPE_CONTROL_VISIBLE_KEY, 0, false));

			// Each default sort type is turned into its string form before lookup, so an absent
			// key and a stored string both go through sortTypeForString the same way.
			ObjectListMgr.loadIndividualListTitles();
			setTonightsBestSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, TONIGHTS_BEST_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kTonightsBestList)))));
			setPlanetsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, PLANETS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kPlanetList)))));
			setMoonsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, MOONS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kMoonList)))));
			setAsteroidsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, ASTEROIDS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kAsteroidList)))));
			setCometsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, COMETS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kCometList)))));
			setSatellitesSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, SATELLITES_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kSatelliteList)))));
			setNamedStarsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, NAMED_STARS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kNamedStarList)))));
			setBrightestStarsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, BRIGHTEST_STARS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kBrightStarList)))));
			setNearestStarsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, NEAREST_STARS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kNearbyStarList)))));
			setDoubleStarsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, DOUBLE_STARS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kDoubleStarList)))));
			setVariableStarsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, VARIABLE_STARS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kVariableStarList)))));
			setDeepSkySort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, DEEP_SKY_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kNamedDeepSkyList)))));
			setMessierSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, MESSIER_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kMessierList)))));
			setCaldwellSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, CALDWELL_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kCaldwellList)))));
			setConstellationsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, CONSTELLATIONS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kConstellationList)))));
			setAsterismsSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, ASTERISMS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kAsterismList)))));
			setMeteorShowersSort(ListSettingsFragment.sortTypeForString(getValue(rootSettings, METEOR_SHOWERS_SORT_KEY, 0,
					ListSettingsFragment.stringForSortType(ObjectListMgr.defaultSortTypeForList(ObjectListMgr.kMeteorShowerList)))));

			// Defaults for the swap state: coordinate system 3, a 90-degree field, center latitude
			// 45 and longitude 0, with planet and moon orbits on and the other swap toggles off.
			setSsSaveDisplayCoordSystem(getValue(rootSettings, SS_SAVE_DISPLAY_COORD_SYSTEM_KEY, 0, 3));
			setSsSaveDisplayFOV(getValue(rootSettings, SS_SAVE_DISPLAY_FOV_KEY, 0, 90.0f));
			setSsSaveDisplayCenterLat(getValue(rootSettings, SS_SAVE_DISPLAY_CENTER_LAT_KEY, 0, 45.0f));
			setSsSaveDisplayCenterLon(getValue(rootSettings, SS_SAVE_DISPLAY_CENTER_LON_KEY, 0, 0.0f));
			setSsSaveShowPlanetOrbits(getValue(rootSettings, SS_SAVE_SHOW_PLANET_ORBITS_KEY, 0, true));
			setSsSaveShowSelectedObjectPath(getValue(rootSettings, SS_SAVE_SHOW_SELECTED_OBJECT_PATH_KEY, 0, false));
			setSsSaveShowMoonOrbits(getValue(rootSettings, SS_SAVE_SHOW_MOON_ORBITS_KEY, 0, true));
			setSsSavePlanetMagnitudeLimit(getValue(rootSettings, SS_SAVE_PLANET_MAG_LIMIT_KEY, 0, kDefaultPlanetMagLimit));
			setSsSaveShowConstellations(getValue(rootSettings, SS_SAVE_SHOW_CONSTELLATIONS_KEY, 0, false));
			setSsSaveShowConstellationNames(getValue(rootSettings, SS_SAVE_SHOW_CONSTELLATION_NAMES_KEY, 0, false));
			setSsSaveShowDeepSkyObjects(getValue(rootSettings, SS_SAVE_SHOW_DEEP_SKY_OBJECTS_KEY, 0, false));
			setSsSaveShowDeepSkyImages(getValue(rootSettings, SS_SAVE_SHOW_DEEP_SKY_IMAGES_KEY, 0, false));
			setSsSaveShowStarNames(getValue(rootSettings, SS_SAVE_SHOW_STAR_NAMES_KEY, 0, false));
			setSsSaveShowZenith(getValue(rootSettings, SS_SAVE_SHOW_ZENITH_KEY, 0, false));
			setSsSaveShowMeridian(getValue(rootSettings, SS_SAVE_SHOW_MERIDIAN_KEY, 0, false));

			// LITE reads the display field in degrees and converts it, so the default 60 becomes
			// about 1.047 radians. The font scale and HUD setting are read again here with LITE
			// defaults, overriding the earlier calls because they run later.
			if (CommonActivity.SKY_SAFARI_LITE) {
				// Set Lite-specific defaults.
				SkyChart.setFieldAngle(DEG_TO_RAD * getValue(rootSettings, Settings.DISPLAY_FOV_KEY, 0, 60.0));
				SkyChart.setStarLabelDensity(getValue(rootSettings, Settings.STAR_NAME_DENSITY_KEY, 0, (float) 0.05));
				SkyChart.setConstellationIntensity(getValue(rootSettings, Settings.CONSTELLATION_INTENSITY_KEY, 0, (float) 0.3));
				SkyChart.setMilkyWayIntensity(getValue(rootSettings, Settings.MILKY_WAY_INTENSITY_KEY, 0, (float) 0.5));
				SkyChart.setDrawDeepSkyLabels(getValue(rootSettings, Settings.SHOW_DEEP_SKY_NAMES_KEY, 0, true));
				SkyChart.setDeepSkyNameDensity(getValue(rootSettings, Settings.DEEP_SKY_NAME_DENSITY_KEY, 0, (float) 0.07));
				setFontScale(getValue(rootSettings, FONT_SCALE_KEY, 0, kFontScaleLarger));
				setShowHUDAlways(getValue(rootSettings,SHOW_HUD_ALWAYS_KEY,0,false));
			}
		}
		// Set only after the whole read, outside the synchronized block.
		settingsLoaded = true;
	}

	/**
	 * readFromDefaults and saveToDefaults set these flags around their file access and clear them
	 * afterwards.
	 */
	private boolean readingFromDefaults, savingToDefaults;

	/**
	 * Does nothing when there is no SkySafariActivity. Otherwise time flow is stopped first, the
	 * location and date are refreshed, and time flow is started again only when
	 * timeFlowSignStartup is non-zero. It ends by marking the chart for recomputation.
	 */
	public void updateUIAfterReadingSettings(boolean wantLocation) {
		if (skySafari == null)
			return;
		
		skySafari.timeFlowStop();
		// Starts a device location lookup when one is wanted and the location follows the device;
		// otherwise it only tells the activity that the location changed.
		updateLocation(wantLocation);
		
		skySafari.timeDateChanged();
		
		if (!CommonActivity.SKY_BOX) {
			skySafari.fpsLabel.setVisibility(isShowFPS() ? View.VISIBLE : View.GONE);

			skySafari.showHUDIndicator(isShowHUDAlways() || skySafari.compassOn);
			skySafari.updateHUD();
		}

		// The saved loop-to date is applied only when both loop bounds are set; a loop with either
		// bound at 0.0 leaves the chart's date as loaded.
		if (timeFlowLoopAtJD != 0 && timeFlowLoopToJD != 0) {
			skySafari.setJulianDate(timeFlowLoopToJD);
		}

		if (!CommonActivity.SKY_BOX) {
			// The sign is copied before the units and buttons are adjusted, so they reflect the
			// loaded direction.
			skySafari.timeFlowSign = timeFlowSignStartup;

			skySafari.adjustTimeFlowUnits();
			skySafari.adjustTimeFlowBtns();
		}

		// Starting time flow sets the realTime field to false directly. setRealTime is not called,
		// so stopUpdateTimer is not called on this path.
		if (timeFlowSignStartup == 0)
			skySafari.timeFlowStop();
		else {
			realTime = false;
			skySafari.timeFlowStart();
		}

		// Time flow takes priority over scope control. A panel is toggled only when its visibility
		// disagrees with the setting, and with neither wanted, an open time-flow panel is closed
		// first, else an open scope-control panel.
		if (!CommonActivity.SKY_BOX) {
			if (isTimeFlowVisible()) {
				if (skySafari.timeFlowView.getVisibility() == View.INVISIBLE) {
					skySafari.toggleTimeFlow(false);
				}
			} else if (isScopeControlVisible()) {
				if (skySafari.scopeControlView.getVisibility() == View.INVISIBLE) {
					skySafari.toggleScopeControl(false);
				}
			} else if (skySafari.timeFlowView.getVisibility() != View.INVISIBLE) {
				skySafari.toggleTimeFlow(false);
			} else if (skySafari.scopeControlView.getVisibility() != View.INVISIBLE) {
				skySafari.toggleScopeControl(false);
			}

			// Converts the stored index into the chart's animation time step using the activity's
			// table.
			SkyChart.setAnimationTimeStep(skySafari.timeFlowAmt(getTimeFlowIndex()));

			skySafari.showHUDIndicator(isShowHUDAlways());
			skySafari.adjustButtonVisibility();

			SkyChart.measureFromSelectedObject(false);
		}

		SkyChart.setNeedsComputation(true);

	}

	/**
	 * Builds a fresh handle from the current state, writes it to the path, destroys it, then
	 * stamps the file with the current time.
	 */
	public void saveToFile(File f) {
		long rootSettings =  saveToCSettings();
		
		String filepath = f.getAbsolutePath();
		writeCSettingsToPath(rootSettings,filepath,0);
		destroyCSettings(rootSettings);
		Utility.setLastModifiedTime(f, System.currentTimeMillis());
	}
	
	/**
	 * Returns without writing while assets are not downloaded, so the defaults file is not
	 * replaced before then. The guideSettings flag chooses which defaults file is written.
	 */
	public void saveToDefaults() {
		if (!SkySafariData.getInstance().assetsDownloaded())
			return;
		savingToDefaults = true;
		File dir = Utility.savedSettingsDir();
		String filename = (guideSettings) ? "[GuideSettings].skyset" : "[CurrentSettings].skyset";
		File file = new File(dir, filename);
		saveToFile(file);
		savingToDefaults = false;
	}
	
	/**
	 * Returns a new handle that the caller must destroy, or 0 if creation failed. SkyChart writes
	 * its own state first, then each field is added under its key, with the security, tracking
	 * rate and sort types converted to strings.
	 */
	private long saveToCSettings() {
		Log.i(TAG, "saveToCSettings");

		long rootSettings = createCSettings(SAVED_SETTINGS_VERSION_KEY, SAVED_SETTINGS_VERSION);

		if (rootSettings == 0)
			return 0;

		SkyChart.writeToSettings(rootSettings, false, false);

		addValue(rootSettings, SAVED_SETTINGS_NAME_KEY, savedSettingsName);
		addValue(rootSettings, SAVED_SETTINGS_DESCRIPTION_KEY, savedSettingsDescription);
		addValue(rootSettings, LOCATION_NAME_KEY, locationName);
		addValue(rootSettings, REALTIME_KEY, realTime);

		addValue(rootSettings, AMBIENT_SOUND_KEY, ambientSound);
		addValue(rootSettings, SOUND_EFFECTS_KEY, soundEffects);
		addValue(rootSettings, TILT_TO_USE_COMPASS_KEY, useShake);
		addValue(rootSettings, SHOW_ANIMATION_KEY, showAnimation);
		addValue(rootSettings, PREVENT_SLEEP_KEY, preventAutoLock);
		addValue(rootSettings, SHOW_FPS_KEY, showFPS);
		addValue(rootSettings, COLOR_STYLE_KEY, colorStyle);
		addValue(rootSettings, FONT_SCALE_KEY, fontScale);
		addValue(rootSettings, SCREEN_BRIGHTNESS_KEY, screenBrightness);
		addValue(rootSettings, ALLOW_ROTATION_KEY, allowRotation);
		addValue(rootSettings, TOOLBAR_LANDSCAPE_KEY, toolbarInLandscape);
		addValue(rootSettings, SHOW_HUD_ALWAYS_KEY, showHUDAlways);
		addValue(rootSettings, TILT_TO_USE_COMPASS_KEY, useShake);
		addValue(rootSettings, SCOPE_TYPE_KEY, scopeType);
		addValue(rootSettings, SCOPE_MOUNT_TYPE_KEY, scopeMountType);
		addValue(rootSettings, SCOPE_READOUT_RATE_KEY, scopeReadoutRate);
		addValue(rootSettings, SCOPE_MOTION_RATE_KEY, scopeMotionRate);
		addValue(rootSettings, SCOPE_FOCUSER_RATE_KEY, scopeFocusMotorRate);
		addValue(rootSettings, SCOPE_FOCUSER_POSITION_KEY, scopeFocusMotorPosition);
		addValue(rootSettings, SCOPE_FOCUSER_POSITION_MIN_KEY, scopeFocusMotorPositionMin);
		addValue(rootSettings, SCOPE_FOCUSER_POSITION_MAX_KEY, scopeFocusMotorPositionMax);
		addValue(rootSettings, SCOPE_RA_ENCODER_TICKS_KEY, scopeRAEncoderTicksPerRev);
		addValue(rootSettings, SCOPE_DEC_ENCODER_TICKS_KEY, scopeDecEncoderTicksPerRev);
		addValue(rootSettings, SCOPE_QUERY_ENCODER_TICKS_KEY, scopeQueryEncoderTicks);
		addValue(rootSettings, SCOPE_COMM_IP_ADDRESS_KEY, scopeCommIPAddress);
		addValue(rootSettings, SCOPE_COMM_PORT_NUM_KEY, scopeCommPortNum);
		addValue(rootSettings, SCOPE_SEND_TIME_LOCATION_KEY, scopeSendTimeAndLocation);
		addValue(rootSettings, SCOPE_TILT_TO_SLEW_KEY, scopeTiltToSlew);
		addValue(rootSettings, SCOPE_REVERSE_NS_KEY, scopeReverseNS);
		addValue(rootSettings, SCOPE_REVERSE_EW_KEY, scopeReverseEW);
		addValue(rootSettings, SCOPE_SAVE_LOG_FILE_KEY, scopeSaveLogFile);
		addValue(rootSettings, SCOPE_PARKED_KEY, scopeParked);
		addValue(rootSettings, SCOPE_PARK_AZM_KEY, scopeParkAzm);
		addValue(rootSettings, SCOPE_PARK_ALT_KEY, scopeParkAlt);
		addValue(rootSettings, SCOPE_AUTO_DETECT_SKYFI_KEY, scopeAutoDetectSkyFi);
		addValue(rootSettings, SCOPE_SKYFI_NAME_KEY, scopeSkyFiName);

		addValue(rootSettings, SCOPE_COMM_METHOD_KEY, scopeCommMethod);
		addValue(rootSettings, SCOPE_SKYQ_DHCP_CLIENT_KEY, scopeSkyQDHCPClient);
		addValue(rootSettings, SCOPE_SKYQ_GATEWAY_KEY, scopeSkyQGateway);
		addValue(rootSettings, SCOPE_SKYQ_IP_ADDDRESS_KEY, scopeSkyQIPAddress);
		addValue(rootSettings, SCOPE_SKYQ_NET_MASK_KEY, scopeSkyQNetmask);
		addValue(rootSettings, SCOPE_SKYQ_PASSPHRASE_KEY, scopeSkyQPassphrase);
		addValue(rootSettings, SCOPE_SKYQ_SSID_KEY,scopeSkyQSSID);
		addValue(rootSettings, SCOPE_SKYQ_USE_ACCESS_POINT_KEY,scopeSkyQUseAccessPoint);
 		
		// Reverse of the read mapping. An unknown code is written as the settings_none name, which
		// reads back as 0.
		String secName;
		if (scopeSkyQSecurity == 1)
			secName = activity.getString(R.string.setaccess_wep);
		else if (scopeSkyQSecurity == 3)
			secName = activity.getString(R.string.setaccess_wpa);
		else
			secName = activity.getString(R.string.settings_none);
		addValue(rootSettings, SCOPE_SKYQ_SECURITY_KEY, secName);

		// Codes other than 1, 2 and 3 are written as the "off" name, which readFromCSettings maps
		// back to 0.
		int trackingRate = getScopeCETrackingRate();
		if (trackingRate == 1)
			addValue(rootSettings,SCOPE_CE_TRACKING_RATE_KEY, activity.getString(R.string.sidereal));	
		else if ( trackingRate == 2)
			addValue(rootSettings,SCOPE_CE_TRACKING_RATE_KEY, activity.getString(R.string.solar));	
		else if ( trackingRate == 3)
			addValue(rootSettings,SCOPE_CE_TRACKING_RATE_KEY, activity.getString(R.string.lunar));	
		else
			addValue(rootSettings,SCOPE_CE_TRACKING_RATE_KEY, activity.getString(R.string.off));	
		
		addValue(rootSettings,SCOPE_CE_TRACK_RA_ONLY_KEY,scopeCETrackRAOnly);
		addValue(rootSettings,SCOPE_CE_SLEW_LIMIT_MIN_KEY,scopeCESlewLimitMin);
		addValue(rootSettings,SCOPE_CE_SLEW_LIMIT_MAX_KEY,scopeCESlewLimitMax);
		addValue(rootSettings,SCOPE_CE_TELESCOPE_MODEL_KEY,scopeCETelescopeModel);
		addValue(rootSettings,SCOPE_CE_ALIGNMENT_TYPE_KEY,scopeCEAlignmentType);
		addValue(rootSettings,SCOPE_CE_WEDGE_ALIGNMENT_KEY,scopeCEWedgeAlignment);
		addValue(rootSettings,SCOPE_CE_CORD_WRAP_ENABLED_KEY,scopeCECordWrapEnabled);
		addValue(rootSettings,SCOPE_CE_HIBERNATE_ENABLED_KEY,scopeCEHibernateEnabled);
		addValue(rootSettings,SCOPE_CE_HOME_POSITON_RA_KEY,scopeCEHomePositionRA);
		addValue(rootSettings,SCOPE_CE_HOME_POSITON_DEC_KEY,scopeCEHomePositionDec);
		addValue(rootSettings,SCOPE_CE_CALREQUIRED_KEY,scopeCEStarSenseCalRequired);
		addValue(rootSettings,SCOPE_CE_STARSENSE_WEDGE_ENABLED_KEY,scopeCEStarSenseWedgeEnabled);

		addValue(rootSettings,SCOPE_DRAW_TELRAD_KEY,scopeDrawTelrad);
		addValue(rootSettings,SCOPE_CARDINAL_DIRECTIONS_KEY,scopeDrawCardinalDirections);
		addValue(rootSettings,SCOPE_LABEL_FOVS_KEY,scopeLabelFOVs);
 		addValue(rootSettings,SCOPE_DRAW_CROSSHAIRS_KEY,scopeDrawCrosshairs);
		addValue(rootSettings,SCOPE_DRAW_WHEN_DISCONNECTED_KEY,scopeDrawWhenDisconnected);
	
		addValue(rootSettings,SCOPE_FIELD_ROTATION_KEY,scopeFieldRotation);
		addValue(rootSettings,SCOPE_COORD_SYSTEM_KEY,scopeCoordSystem);

		addValue(rootSettings, LAST_ANNOUNCEMENT_KEY, lastAnnouncement);

		addValue(rootSettings, SETTINGS_SECTION_KEY, selectedSettingsSection);
		addValue(rootSettings, SETTINGS_ROW_KEY, selectedSettingsRow);

		addValue(rootSettings, TIME_FLOW_VISIBLE_KEY, timeFlowVisible);
		addValue(rootSettings, TIME_FLOW_INDEX_KEY, timeFlowIndex);
		addValue(rootSettings, TIME_FLOW_MULTIPLIER_KEY, timeFlowMultiplier);
		addValue(rootSettings, TIME_FLOW_LOOP_AT_KEY, timeFlowLoopAtJD);
		addValue(rootSettings, TIME_FLOW_LOOP_TO_KEY, timeFlowLoopToJD);
		addValue(rootSettings, TIME_FLOW_SIGN_STARTUP_KEY, timeFlowSignStartup);

		addValue(rootSettings, SCOPE_CONTROL_VISIBLE_KEY, scopeControlVisible);

		addValue(rootSettings,SS_SAVE_DISPLAY_COORD_SYSTEM_KEY,ssSaveDisplayCoordSystem);
		addValue(rootSettings,SS_SAVE_DISPLAY_FOV_KEY,ssSaveDisplayFOV);
		addValue(rootSettings,SS_SAVE_DISPLAY_CENTER_LAT_KEY,ssSaveDisplayCenterLat);
		addValue(rootSettings,SS_SAVE_DISPLAY_CENTER_LON_KEY,ssSaveDisplayCenterLon);
		addValue(rootSettings,SS_SAVE_SHOW_PLANET_ORBITS_KEY,ssSaveShowPlanetOrbits);
		addValue(rootSettings,SS_SAVE_SHOW_SELECTED_OBJECT_PATH_KEY,ssSaveShowSelectedObjectPath);
		addValue(rootSettings,SS_SAVE_SHOW_MOON_ORBITS_KEY,ssSaveShowMoonOrbits);
		addValue(rootSettings,SS_SAVE_PLANET_MAG_LIMIT_KEY,ssSavePlanetMagnitudeLimit);
		addValue(rootSettings,SS_SAVE_SHOW_CONSTELLATIONS_KEY,ssSaveShowConstellations);
		addValue(rootSettings,SS_SAVE_SHOW_CONSTELLATION_NAMES_KEY,ssSaveShowConstellationNames);
		addValue(rootSettings,SS_SAVE_SHOW_DEEP_SKY_OBJECTS_KEY,ssSaveShowDeepSkyObjects);
		addValue(rootSettings,SS_SAVE_SHOW_DEEP_SKY_IMAGES_KEY,ssSaveShowDeepSkyImages);
		addValue(rootSettings,SS_SAVE_SHOW_STAR_NAMES_KEY,ssSaveShowStarNames);
		addValue(rootSettings,SS_SAVE_SHOW_ZENITH_KEY,ssSaveShowZenith);
		addValue(rootSettings,SS_SAVE_SHOW_MERIDIAN_KEY,ssSaveShowMeridian);

		// Sort types are written as strings so that readFromCSettings can convert them back with
		// sortTypeForString.
		addValue(rootSettings,TONIGHTS_BEST_SORT_KEY, ListSettingsFragment.stringForSortType(tonightsBestSort));
		addValue(rootSettings,PLANETS_SORT_KEY, ListSettingsFragment.stringForSortType(planetsSort));
		addValue(rootSettings,MOONS_SORT_KEY, ListSettingsFragment.stringForSortType(moonsSort));
		addValue(rootSettings,ASTEROIDS_SORT_KEY, ListSettingsFragment.stringForSortType(asteroidsSort));
		addValue(rootSettings,COMETS_SORT_KEY, ListSettingsFragment.stringForSortType(cometsSort));
		addValue(rootSettings,SATELLITES_SORT_KEY, ListSettingsFragment.stringForSortType(satellitesSort));
		addValue(rootSettings,NAMED_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(namedStarsSort));
		addValue(rootSettings,BRIGHTEST_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(brightestStarsSort));
		addValue(rootSettings,NEAREST_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(nearestStarsSort));
		addValue(rootSettings,DOUBLE_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(doubleStarsSort));
		addValue(rootSettings,VARIABLE_STARS_SORT_KEY, ListSettingsFragment.stringForSortType(variableStarsSort));
		addValue(rootSettings,DEEP_SKY_SORT_KEY, ListSettingsFragment.stringForSortType(deepSkySort));
		addValue(rootSettings,MESSIER_SORT_KEY, ListSettingsFragment.stringForSortType(messierSort));
		addValue(rootSettings,CALDWELL_SORT_KEY, ListSettingsFragment.stringForSortType(caldwellSort));
		addValue(rootSettings,CONSTELLATIONS_SORT_KEY, ListSettingsFragment.stringForSortType(constellationsSort));
		addValue(rootSettings,ASTERISMS_SORT_KEY, ListSettingsFragment.stringForSortType(asterismsSort));
		addValue(rootSettings,METEOR_SHOWERS_SORT_KEY, ListSettingsFragment.stringForSortType(meteorShowersSort));
		return rootSettings;
	}

	/**
	 * The equipment file is deleted after it is read, whatever the outcome, including when Parse
	 * is not in use and importLegacyEquipmentFromCSettings returned without importing anything.
	 */
	public void importLegacyEquipment() {
		String filePath = Utility.getDocsDir() + File.separator + EQUIPMENT_FILE_NAME;
		File f = new File(filePath);
		if ( f.exists() ) {
			long rootSettings = readCSettingsFromPath(filePath);
			if ( rootSettings == 0 )
				rootSettings = createCSettings("","");
			if ( rootSettings != 0 ) {
				importLegacyEquipmentFromCSettings(rootSettings);
				destroyCSettings(rootSettings);
			}
			f.delete();
		}		
	}
	
	/**
	 * Creates one Parse-backed object per stored record and saves it asynchronously, logging any
	 * save error. Records whose handle is 0 are skipped. FOV indicators come last because they
	 * look up equipment by position in the current user's equipment arrays.
	 */
	private void importLegacyEquipmentFromCSettings(final long rootSettings) {

		if ( !SCParse.doesParse() )
			return;

		// import scopes
		int countScopes = countObjects(rootSettings, EQUIP_SCOPE_KEY);
		for ( int i = 0; i < countScopes; i++ ) {
			long scopeObj = getObject(rootSettings,EQUIP_SCOPE_KEY,i);
			if ( scopeObj == 0 )
				continue;
			// The stored records carry no maker, so each imported item gets an empty make.
			EquipmentBase scope = Equipment.createForType(EquipmentBase.TYPE_TELESCOPE);
			scope.setMake("");
			scope.setName(getValue(scopeObj,EQUIP_SCOPE_NAME_KEY,0,""));
			scope.setAperture(getValue(scopeObj,EQUIP_SCOPE_APERTURE_KEY,0,0.0f));
			scope.setFocalLength(getValue(scopeObj,EQUIP_SCOPE_FL_KEY,0,0.0f));
			UserData.currentUserData().addObject(scope, new SaveCallback() {
				@Override public void done(ParseException parseException) {
					if ( parseException != null )
						Log.e(TAG, parseException.getLocalizedMessage());
				}});
		}
		
		// import eyepieces
		int countEyepieces = countObjects(rootSettings, EQUIP_EYEPIECE_KEY);
		for ( int i = 0; i < countEyepieces; i++ ) {
			long obj = getObject(rootSettings,EQUIP_EYEPIECE_KEY,i);
			if ( obj == 0 )
				continue;
			Equipment eyepiece = Equipment.createForType(EquipmentBase.TYPE_EYEPIECE);
			eyepiece.setMake("");
			eyepiece.setName(getValue(obj,EQUIP_EYEPIECE_NAME_KEY,0,""));
			eyepiece.setFocalLength(getValue(obj,EQUIP_EYEPIECE_FL_KEY,0,0.0f));
			eyepiece.setApparentFOV(getValue(obj,EQUIP_EYEPIECE_AFOV_KEY,0,0.0f));
			UserData.currentUserData().addObject(eyepiece, new SaveCallback() {
				@Override public void done(ParseException parseException) {
					if ( parseException != null )
						Log.e(TAG, parseException.getLocalizedMessage());
				}});
		}
		
		// import binocs
		int countBinocs = countObjects(rootSettings, EQUIP_BINO_KEY);
		for ( int i = 0; i < countBinocs; i++ ) {
			long obj = getObject(rootSettings,EQUIP_BINO_KEY,i);
			if ( obj == 0 )
				continue;
			Equipment binocs = Equipment.createForType(EquipmentBase.TYPE_BINOCULARS);
			binocs.setMake("");
			binocs.setName(getValue(obj,EQUIP_BINO_NAME_KEY,0,""));
			binocs.setAperture(getValue(obj,EQUIP_BINO_APERTURE_KEY,0,0.0f));
			binocs.setMagnification(getValue(obj,EQUIP_BINO_MAG_KEY,0,0.0f));
			binocs.setFieldOfView(getValue(obj,EQUIP_BINO_FOV_KEY,0,0.0f));
			UserData.currentUserData().addObject(binocs, new SaveCallback() {
				@Override public void done(ParseException parseException) {
					if ( parseException != null )
						Log.e(TAG, parseException.getLocalizedMessage());
				}});
		}
		
		// import cameras
		int countCameras = countObjects(rootSettings, EQUIP_CAMERA_KEY);
		for ( int i = 0; i < countCameras; i++ ) {
			long obj = getObject(rootSettings,EQUIP_CAMERA_KEY,i);
			if ( obj == 0 )
				continue;
			Equipment camera = Equipment.createForType(EquipmentBase.TYPE_CAMERA);
			camera.setMake("");
			camera.setName(getValue(obj,EQUIP_CAMERA_NAME_KEY,0,""));
			// Legacy cameras have no pixel size; assume 5 micron pixels (the user is told to check them)
			camera.setSensorPixelWidth(5.0f);
			camera.setSensorPixelHeight(5.0f);
			// With 5-micron pixels, 200 pixels span one millimetre, so the stored size is
			// multiplied by 200. A stored width of 22.3 becomes 4460 pixels, and 4460 pixels times
			// 5 microns gives back 22.3 mm.
			camera.setSensorWidthInPixels(getValue(obj,EQUIP_CAMERA_WIDTH_KEY,0,0.0f)*200.f);
			camera.setSensorHeightInPixels(getValue(obj,EQUIP_CAMERA_HEIGHT_KEY,0,0.0f)*200.f);
			camera.setSensorOffsetX(getValue(obj,EQUIP_CAMERA_OFFSET_X_KEY,0,0.0f));
			camera.setSensorOffsetY(getValue(obj,EQUIP_CAMERA_OFFSET_Y_KEY,0,0.0f));
			UserData.currentUserData().addObject(camera, new SaveCallback() {
				@Override public void done(ParseException parseException) {
					if ( parseException != null )
						Log.e(TAG, parseException.getLocalizedMessage());
				}});
		}
		// For these build flags, when at least one camera was imported, an alert appears after
		// 2000 ms on whatever SkySafariActivity.currentInstance is at that moment.
		if ( (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STELLA_ACCESS || CommonActivity.STAR_SEEK) && countCameras > 0 ) {
			Utility.runAfterDelay(new Runnable() { @Override public void run() {
				String title = SkySafariActivity.currentInstance.getString(R.string.settings_cameraImportTitle);
				String msg = SkySafariActivity.currentInstance.getString(R.string.settings_cameraImportMsg);
				Utility.showAlert(SkySafariActivity.currentInstance,title,msg, null);
			}}, 2000);
		}
		
		// import barlow/reducers
		int countBarlows = countObjects(rootSettings, EQUIP_BARLOW_REDUCER_KEY);
		for ( int i = 0; i < countBarlows; i++ ) {
			long obj = getObject(rootSettings,EQUIP_BARLOW_REDUCER_KEY,i);
			if ( obj == 0 )
				continue;
			Equipment barlow = Equipment.createForType(EquipmentBase.TYPE_BARLOW_REDUCER);
			barlow.setMake("");
			barlow.setName(getValue(obj,EQUIP_BARLOW_REDUCER_NAME_KEY,0,""));
			barlow.setMagnification(getValue(obj,EQUIP_BARLOW_REDUCER_MAG_KEY,0,0.0f));
			UserData.currentUserData().addObject(barlow, new SaveCallback() {
				@Override public void done(ParseException parseException) {
					if ( parseException != null )
						Log.e(TAG, parseException.getLocalizedMessage());
				}});
		}

		// import fov indicators
		for ( int i = 0; i < LEGACY_MAX_FOVS; i++ )
			importLegacyFOVIndicatorForSettings(rootSettings, i);
		
		// Fills the telescope's field slots from the user's FOV indicators once the import is
		// done.
		applyFOVs();
	}

	/**
	 * Turns one stored FOV record into an FOVIndicator. Equipment is resolved by index into the
	 * current user's arrays at the time of the call, and the indicator is saved asynchronously
	 * with errors logged.
	 */
	private void importLegacyFOVIndicatorForSettings(long rootSettings,
			final int index) {
		if ( !SCParse.doesParse() )
			return;
		if ( index < LEGACY_MAX_FOVS ) {
			long fovObj = getObject(rootSettings,SCOPE_FOV_KEY,index);
			if ( fovObj == 0 )
				return; // no data to import.
			FOVIndicator fov = FOVIndicator.create();
			fov.setFOVOn(getValue(fovObj,SCOPE_FOV_ON_KEY,0,true));
			int binoIndex       = getValue(fovObj,SCOPE_FOV_BINO_INDEX_KEY,0,-1);
			int cameraIndex     = getValue(fovObj,SCOPE_FOV_CAMERA_INDEX_KEY,0,-1);
			int eyepieceIndex   = getValue(fovObj,SCOPE_FOV_EYEPIECE_INDEX_KEY,0,-1); 
			int scopeIndex      = getValue(fovObj,SCOPE_FOV_SCOPE_INDEX_KEY,0,-1);
			int barlowIndex     = getValue(fovObj,SCOPE_FOV_BARLOWS_REDUCERS_INDEX_KEY,0,-1);

			ArrayList<Equipment> binoculars   = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBinoculars();
			ArrayList<Equipment> cameras      = EquipmentArrayMgr.getArrayMgrForCurrentUser().getCameras();
			ArrayList<Equipment> eyepieces    = EquipmentArrayMgr.getArrayMgrForCurrentUser().getEyepieces();
			ArrayList<Equipment> telescopes   = EquipmentArrayMgr.getArrayMgrForCurrentUser().getTelescopes();
			ArrayList<Equipment> barlows      = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBarlowReducers();

			// Each index is checked against its array. For example, an eyepiece index of 3 with
			// only 2 eyepieces leaves the eyepiece unset instead of throwing.
			if ( binoIndex >= 0 && binoIndex < binoculars.size() )
				fov.setBinoculars(binoculars.get(binoIndex));

			if ( cameraIndex >= 0 && cameraIndex < cameras.size() )
				fov.setCamera(cameras.get(cameraIndex));

			if ( eyepieceIndex >= 0 && eyepieceIndex < eyepieces.size() )
				fov.setEyepiece(eyepieces.get(eyepieceIndex));

			if ( scopeIndex >= 0 && scopeIndex < telescopes.size() )
				fov.setTelescope(telescopes.get(scopeIndex));

			if ( barlowIndex >= 0 && barlowIndex < barlows.size() )
				fov.setBarlowReducer(barlows.get(barlowIndex));

			// Without stored values the indicator uses a custom field of 1.0.
			fov.setUseCustomFOV(getValue(fovObj, SCOPE_FOV_USE_CUSTOM_KEY, 0, true));

			fov.setCustomFOV(getValue(fovObj, SCOPE_FOV_CUSTOM_VALUE_KEY, 0, 1.0f));

			
			UserData.currentUserData().addObject(fov,new SaveCallback() {
				@Override public void done(ParseException parseException) {
					if ( parseException != null )
						Log.e(TAG, parseException.getLocalizedMessage());
				}});
		}
	}
	
	/**
	 * Needs Parse. Each UserLocation record becomes an ObservingSite saved asynchronously. The
	 * file is deleted only when it could be read, so an unreadable file is kept.
	 */
	public void importLegacyLocations() {
		if ( !SCParse.doesParse() )
			return;
		String path = Utility.getDocsDir() + File.separator + LOCATIONS_FILE_NAME;
		File file = new File(path);
		if (file.exists() && file.canRead()) {
			long rootSettings = readCSettingsFromPath(path);
			
			if (rootSettings != 0) {
				int size = countObjects(rootSettings, "UserLocation");
			
				for (int i = 0; i < size; i++) {
					long userLocationObject = getObject(rootSettings,
														"UserLocation",
														i);
					if (userLocationObject != 0) {
						String name = getValue(userLocationObject,
											   "UserLocationName",
											   0,
											   "");
						double longitude = getValue(userLocationObject,
													"UserLocationLongitude",
													0,
													0.0);
						double latitude = getValue(userLocationObject,
												   "UserLocationLatitude",
												   0,
												   0.0);
						ObservingSite site = ObservingSite.create();
						// init takes latitude before longitude, the reverse of the order in which
						// they are read above.
						site.init(latitude, longitude, name);
						site.setTimezone(getValue(userLocationObject,
												  "UserLocationTimezone",
												  0,
												  0.0f));
						site.setElevation(getValue(userLocationObject,
												  "UserLocationAltitude",
												  0,
												  0.0f));
						UserData.currentUserData().addObject(site,new SaveCallback() {
							@Override public void done(ParseException parseException) {
								if ( parseException != null )
									Log.e(TAG, parseException.getLocalizedMessage());
								}});
					}
				}
				destroyCSettings(rootSettings);
				file.delete();
			}
		}
	}
	
	/**
	 * Loads user locations into SkyChart itself rather than into Parse, and leaves the file in
	 * place. A missing or unreadable file changes nothing.
	 */
	public static void readUserLocations() {
		String locationsPath = Utility.getDocsDir()+File.separator + LOCATIONS_FILE_NAME;
		long rootUserLocationSettings = CSettings.readCSettingsFromPath(locationsPath);
		if (rootUserLocationSettings != 0 ) {
			SkyChart.readUserLocationsFromSettings(rootUserLocationSettings);
			CSettings.destroyCSettings(rootUserLocationSettings);
		}
	}

	/**
	 * Static and shared by every instance. It chooses [GuideSettings].skyset or
	 * [CurrentSettings].skyset for readFromDefaults, saveToDefaults and
	 * updateSelectedObjectInDefaults.
	 */
	private static boolean guideSettings;

	public static void setGuideSettings(boolean newGuideSettings) {
		guideSettings = newGuideSettings;
	}

	public static boolean isGuideSettings() {
		return guideSettings;
	}
	
	/**
	 * Updates only the selected object and its locked flag in the existing defaults file, without
	 * rewriting any other setting from memory. Nothing happens if the file is missing or
	 * unreadable.
	 */
	public static void updateSelectedObjectInDefaults() {
		File dir = Utility.savedSettingsDir();
		String filename = (guideSettings) ? "[GuideSettings].skyset" : "[CurrentSettings].skyset";
		File file = new File(dir, filename);

		if (file.exists()) {
			String filepath = file.getAbsolutePath();
			long rootSettings = readCSettingsFromPath(filepath);
			if (rootSettings != 0) {
				long selectedObjectID = SkyDatabase.writeSkyObjectIDToCSettings(SkyChart.getSelectedObjectID());

				// The object is replaced only when the chart's ID could be serialized and the file
				// already has a SelectedObject entry.
				if (selectedObjectID != 0) {
					long selectedObject = getSetting(rootSettings, SELECTED_OBJECT_KEY);

					if (selectedObject != 0) {
						setObject(selectedObject, selectedObjectID);
					}
				}

				// The locked flag is written as the string "1" or "0", and only if the key already
				// exists in the file.
				updateValue(rootSettings, SELECTED_OBJECT_LOCKED_KEY, SkyChart.getSelectedObjectLocked()? 1 : 0);
				writeCSettingsToPath(rootSettings, filepath, 0);
				destroyCSettings(rootSettings);
				Utility.setLastModifiedTime(file, System.currentTimeMillis());
			}
		}
	}

	/**
	 * Formats the int as a decimal string and delegates. For example, 1 becomes "1". A missing key
	 * leaves the settings unchanged.
	 */
	private static void updateValue(long rootSettings, String key, int value) {
		String valueStr = String.format("%d", value);
		updateValue(rootSettings, key, valueStr);
	}

	private static void updateValue(long rootSettings, String key, String value) {
		long s = getSetting(rootSettings, key);

		if (s != 0) {
			setValue(s, value);
		}

	}
	
	/**
	 * Its only caller returns early without an activity, so skySafari is non-null here. A null
	 * locationName counts as following the device.
	 */
	private void updateLocation(boolean wantLocation) {
		if ( wantLocation && (locationName == null || locationName.equals(gpsLocationName())) ) {
			getCurrentLocation(skySafari);
		} else {
			skySafari.locationChanged();
		}
	}

	public void setTiltForCompass(boolean newUseShake) {
		useShake = newUseShake;
	}
	
	/**
	 * When set, useLocation hands each accepted device fix to this listener as a UserLocation
	 * instead of moving the chart.
	 */
	LocationPickedListener locationPickedListener;

	/**
	 * Static and shared by all instances. getCurrentLocationAfterPermission reuses the cached fix
	 * instead of querying again when it is less than 10 minutes old and force is false.
	 */
	private static long lastLocationTime;
	private static Location lastLocation;

    public void getCurrentLocation(Activity activity) {
		getCurrentLocation(activity,false);
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Returns true only when fine location is already granted. Otherwise it requests the
	 * permission at most once per activity instance, directly or after an explanation dialog, and
	 * returns false either way, so the caller does not look up a location on this call.
	 */
	public boolean checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			if (SkySafariActivity.currentInstance.haveCheckedLocationPermission) {
				// We've already asked once, don't ask again.
				return false;
			} else {
				SkySafariActivity.currentInstance.haveCheckedLocationPermission = true;
			}

			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Show an explanation first; request the permission once the user confirms.
				DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(SkySafariActivity.currentInstance,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								SkySafariActivity.PERMISSIONS_REQUEST_LOCATION);

					}
				};
				String title = activity.getString(R.string.settings_title_location_permission);
				String message = activity.getString(R.string.settings_message_location_permission);

				Utility.showAlert(activity, title, message, onOK);


			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(SkySafariActivity.currentInstance,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						SkySafariActivity.PERMISSIONS_REQUEST_LOCATION);

			}
			// A later lookup happens only if something calls getCurrentLocation again once the
			// permission is granted.
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Resets the retry counter before each fresh lookup, then proceeds only if the permission
	 * check passes.
	 */
	public void getCurrentLocation(final Activity activity, final boolean force) {

		getLocationAttemptCnt = 0;

		if(checkLocationPermission())
		getCurrentLocationAfterPermission(activity, force);
	}


	/** Utility function for updating location, called once the location permission is granted.
	 *
	 * @param activity context for determining location
	 *
	 */
	public void getCurrentLocationAfterPermission(final Activity activity, final boolean force) {


		// A lookup runs only while the service is resumed, and then only when forced, when there
		// is no cached fix, or when the cached fix is more than 600000 ms (10 minutes) old.
		// Otherwise any cached fix is applied as it is.
		if (locationServiceRunning && (force || lastLocation==null || (System.currentTimeMillis() - lastLocationTime)>600000)) {
			locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			getLocationTimer = new Handler();
			// Each timeout drops the current listener and starts a new lookup while the counter is
			// below 10. Counts 0 to 9 retry and count 10 gives up, so about 11 windows of 4
			// seconds, roughly 44 seconds, pass before the failure alert.
			getLocationTimerTask = new Runnable() { @Override public void run() {
				try {
					// Abandon attempt after 4 seconds
					if (getLocationTimer != null)
						getLocationTimer.removeCallbacks(getLocationTimerTask);
					if (locationManager != null) {
						locationManager.removeUpdates(locationListener);
						locationManager = null;
					}
					if (getLocationAttemptCnt<10) {
						getLocationAttemptCnt++;
						getCurrentLocationAfterPermission(activity, force);
						return;
					}
					// The alert appears once; pressing OK triggers locationChanged. After that,
					// exhausted lookups only call locationChanged.
					if (!alreadyShownLocationFailure) {
						android.content.DialogInterface.OnClickListener onOK = new android.content.DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog,int which) {
								if ( SkySafariActivity.currentInstance != null )
									SkySafariActivity.currentInstance.locationChanged();
								}};
						SkySafariActivity current = SkySafariActivity.currentInstance;
						if ( current != null )
							Utility.showAlert(current, String.format(
								current.getString(R.string.settings_unabletogetcurentloc) +
								current.getString(R.string.settings_checkgpson) +
								current.getString(R.string.settings_usingchartslocation),
								SkySafariActivity.appName()),onOK);
						Location dummyLocation = new Location((String)null);
						useLocation(dummyLocation); // has no coordinates, so the chart's location stays
						alreadyShownLocationFailure = true;
					} else {
						skySafari.locationChanged();
					}
				} catch (SecurityException x) { }
			}};
			getLocationTimer.postDelayed(getLocationTimerTask,4000);

			// The first fix is cached with its time, applied, and then the timeout and updates are
			// cancelled, so a single fix ends the lookup.
			locationListener = new LocationListener() {
				@Override public void onLocationChanged(Location location) {
					lastLocation = location;
					lastLocationTime = System.currentTimeMillis();

					useLocation(location);
					if (getLocationTimer != null)
						getLocationTimer.removeCallbacks(getLocationTimerTask);
					if (locationManager != null) {
						locationManager.removeUpdates(locationListener);
						locationManager = null;
					}
				}
				@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
				@Override public void onProviderEnabled(String provider) {}
				@Override public void onProviderDisabled(String provider) {}
			};

			try {
				// Try to get current location
				Log.i(TAG,"Requesting location...");

				// Picks the best enabled provider for default Criteria and asks for updates at
				// most every 120000 ms (2 minutes) and 10000 metres. With no enabled provider,
				// only the cached fixes below can help.
				String bestProvider = locationManager.getBestProvider(new Criteria(), true);

				if (bestProvider != null){
					Log.i(TAG,"Using provider: "+bestProvider);
					locationManager.requestLocationUpdates(bestProvider,120000,10000,locationListener);
				}

				// A cached GPS fix is applied at once, otherwise a cached network fix. A usable
				// one also cancels the timeout inside useLocation, while the listener stays
				// registered for a fresh fix.
				Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (gpsLocation != null) {
					useLocation(gpsLocation);
				} else {
					Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (networkLocation != null)
						useLocation(networkLocation);
				}
			} catch (SecurityException x) { }
		} else if (lastLocation != null) {
			useLocation(lastLocation);
		}
	}

	/**
	 * Stops any lookup in progress and resets the retry counter. Until resumeLocationService runs,
	 * getCurrentLocationAfterPermission only reuses the cached fix.
	 */
	public void pauseLocationService() {
		Log.i(TAG,"pauseLocationService");
		locationServiceRunning = false;
		if (getLocationTimer != null) {
			getLocationTimer.removeCallbacks(getLocationTimerTask);
			getLocationTimer = null;
		}
		getLocationTimerTask = null;
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
		locationListener = null;
		getLocationAttemptCnt = 0;
	}

	/**
	 * Forces a fresh lookup, bypassing the 10-minute cache, only when the location follows the
	 * device.
	 */
	public void resumeLocationService() {
		Log.i(TAG,"resumeLocationService");
		locationServiceRunning = true;
		if (locationName==null || locationName.equals(gpsLocationName())) {
			getCurrentLocation(skySafari,true);
		}
	}

	/**
	 * Ignores null fixes and any fix whose latitude or longitude is exactly 0. An accepted fix
	 * goes either to locationPickedListener or into the chart, compass declination, location name
	 * and time zone.
	 */
	private void useLocation(Location location) {
		if ( location == null || location.getLongitude()==0 || location.getLatitude()==0 ) {
			Log.i(TAG, "Ignoring null location");
			return;
		}
		Log.i(TAG,"Using location"+location.toString());

		if (getLocationTimer != null) getLocationTimer.removeCallbacks(getLocationTimerTask);
		// Time zone offset in days
		double timeZone = TimeZone.getDefault().getRawOffset() / (1000.0 * 3600.0 * 24.0);

		// Time zone worked example: at UTC+2, getRawOffset is 7,200,000 ms, and 7,200,000 /
		// 86,400,000 gives 0.0833 days for the chart. The listener receives 0.0833 × 24 = 2 hours.
		// The raw offset leaves out daylight saving.
		if (locationPickedListener != null) {
			UserLocation userLocation = new UserLocation();
			userLocation.locationName = gpsLocationName();
			userLocation.latitude = location.getLatitude();
			userLocation.longitude = location.getLongitude();
			userLocation.altitude = location.getAltitude();
			userLocation.timeZone = timeZone * 24.0;

			locationPickedListener.locationPicked(userLocation);

		} else {
			// In horizontal coordinates (2), keep the local time when the time zone changes
			if ((CommonActivity.SKY_WEEK ||
					skySafari != null && skySafari.skyWeekMode)
					&& SkyChart.getCoordinates() == 2) {
				// Keeps the local time fixed when the zone changes. Moving from 0.0833 to 0 days
				// adds 0.0833 to the Julian date, 2 hours later in UTC.
				if (timeZone != SkyChart.getTimeZone()) {
					SkyChart.setJulianDate(SkyChart.getJulianDate()+ SkyChart.getTimeZone() - timeZone);
				}
			}
			// The chart takes longitude before latitude, both in radians, with the altitude passed
			// as reported by the fix.
			SkyChart.setLocation(AstroLib.DEG_TO_RAD(location.getLongitude()),AstroLib.DEG_TO_RAD(location.getLatitude()),location.getAltitude());

			// The declination for this place and moment comes in degrees and is converted to
			// radians for the sensor fusion, so compass headings follow the new location.
			GeomagneticField geomagneticField = new GeomagneticField(
				(float)location.getLatitude(), (float)location.getLongitude(),
				(float)location.getAltitude(), System.currentTimeMillis());
			skySafari.sensorFusion
				.setMagneticDeclination(AstroLib.DEG_TO_RAD(geomagneticField.getDeclination()));

			// Marks the location as following the device, which updateLocation and
			// resumeLocationService check later.
			setLocationName(gpsLocationName());
			SkyChart.setTimeZone(timeZone);
			SkyChart.setNeedsComputation(true);

			if (skySafari != null)
				skySafari.locationChanged();
		}
	}

	public float getSsSavePlanetMagnitudeLimit() {
		return ssSavePlanetMagnitudeLimit;
	}

	public void setSsSavePlanetMagnitudeLimit(float ssSavePlanetMagnitudeLimit) {
		this.ssSavePlanetMagnitudeLimit = ssSavePlanetMagnitudeLimit;
	}

	public boolean isSsSaveShowMeridian() {
		return ssSaveShowMeridian;
	}

	public void setSsSaveShowMeridian(boolean ssSaveShowMeridian) {
		this.ssSaveShowMeridian = ssSaveShowMeridian;
	}

	public boolean isSsSaveShowZenith() {
		return ssSaveShowZenith;
	}

	public void setSsSaveShowZenith(boolean ssSaveShowZenith) {
		this.ssSaveShowZenith = ssSaveShowZenith;
	}

	public boolean isSsSaveShowStarNames() {
		return ssSaveShowStarNames;
	}

	public void setSsSaveShowStarNames(boolean ssSaveShowStarNames) {
		this.ssSaveShowStarNames = ssSaveShowStarNames;
	}

	public boolean isSsSaveShowDeepSkyImages() {
		return ssSaveShowDeepSkyImages;
	}

	public void setSsSaveShowDeepSkyImages(boolean ssSaveShowDeepSkyImages) {
		this.ssSaveShowDeepSkyImages = ssSaveShowDeepSkyImages;
	}

	public boolean isSsSaveShowDeepSkyObjects() {
		return ssSaveShowDeepSkyObjects;
	}

	public void setSsSaveShowDeepSkyObjects(boolean ssSaveShowDeepSkyObjects) {
		this.ssSaveShowDeepSkyObjects = ssSaveShowDeepSkyObjects;
	}

	public boolean isSsSaveShowConstellationNames() {
		return ssSaveShowConstellationNames;
	}

	public void setSsSaveShowConstellationNames(boolean ssSaveShowConstellationNames) {
		this.ssSaveShowConstellationNames = ssSaveShowConstellationNames;
	}

	public boolean isSsSaveShowConstellations() {
		return ssSaveShowConstellations;
	}

	public void setSsSaveShowConstellations(boolean ssSaveShowConstellations) {
		this.ssSaveShowConstellations = ssSaveShowConstellations;
	}

	public boolean isSsSaveShowMoonOrbits() {
		return ssSaveShowMoonOrbits;
	}

	public void setSsSaveShowMoonOrbits(boolean ssSaveShowMoonOrbits) {
		this.ssSaveShowMoonOrbits = ssSaveShowMoonOrbits;
	}

	public boolean isSsSaveShowSelectedObjectPath() {
		return ssSaveShowSelectedObjectPath;
	}

	public void setSsSaveShowSelectedObjectPath(boolean ssSaveShowSelectedObjectPath) {
		this.ssSaveShowSelectedObjectPath = ssSaveShowSelectedObjectPath;
	}

	public boolean isSsSaveShowPlanetOrbits() {
		return ssSaveShowPlanetOrbits;
	}

	public void setSsSaveShowPlanetOrbits(boolean ssSaveShowPlanetOrbits) {
		this.ssSaveShowPlanetOrbits = ssSaveShowPlanetOrbits;
	}

	public double getSsSaveDisplayCenterLon() {
		return ssSaveDisplayCenterLon;
	}

	public void setSsSaveDisplayCenterLon(double ssSaveDisplayCenterLon) {
		this.ssSaveDisplayCenterLon = ssSaveDisplayCenterLon;
	}

	public double getSsSaveDisplayCenterLat() {
		return ssSaveDisplayCenterLat;
	}

	public void setSsSaveDisplayCenterLat(double ssSaveDisplayCenterLat) {
		this.ssSaveDisplayCenterLat = ssSaveDisplayCenterLat;
	}

	/**
	 * Degrees, unlike the chart's field angle; swapSSSettings converts in both directions.
	 */
	public double getSsSaveDisplayFOV() {
		return ssSaveDisplayFOV;
	}

	public int getSsSaveDisplayCoordSystem() {
		return ssSaveDisplayCoordSystem;
	}

	public void setSsSaveDisplayCoordSystem(int ssSaveDisplayCoordSystem) {
		this.ssSaveDisplayCoordSystem = ssSaveDisplayCoordSystem;
	}

	/**
	 * Exchanges the live chart state with the saved copy, item by item. Calling it twice restores
	 * the original view. Each swap reads the chart value first, then applies the saved one, then
	 * stores the old chart value.
	 */
	public void swapSSSettings() {
		// Swap current settings and save settings
		int newCoordSystem = SkyChart.getCoordinates();

		SkyChart.setCoordinates(getSsSaveDisplayCoordSystem());
		setSsSaveDisplayCoordSystem(newCoordSystem);

		// The field is saved in degrees. For example, a chart angle of 1.0 radian is saved as
		// about 57.3, and a saved 90 is applied as about 1.571 radians.
		float newFOVAngle = (float) AstroLib.RAD_TO_DEG(SkyChart.getFieldAngle());
		SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(getSsSaveDisplayFOV()));
		setSsSaveDisplayFOV(newFOVAngle);

		// Swap various mode settings

		boolean showPlanetOrbits = SkyChart.getDrawPlanetOrbits();
		SkyChart.setDrawPlanetOrbits(isSsSaveShowPlanetOrbits());
		setSsSaveShowPlanetOrbits(showPlanetOrbits);

		boolean showSelectedOnly = SkyChart.getDrawSelectedObjectPath();
		SkyChart.setDrawSelectedObjectPath(isSsSaveShowSelectedObjectPath());
		setSsSaveShowSelectedObjectPath(showSelectedOnly);

		boolean showMoonOrbits = SkyChart.getDrawMoonOrbits();
		SkyChart.setDrawMoonOrbits(isSsSaveShowMoonOrbits());
		setSsSaveShowMoonOrbits(showMoonOrbits);

		double planetMagLimit = SkyChart.getSolarSystemMagnitudeLimit();
		SkyChart.setSolarSystemMagnitudeLimit(getSsSavePlanetMagnitudeLimit());
		setSsSavePlanetMagnitudeLimit((float) planetMagLimit);

		boolean showStarNames = SkyChart.getDrawStarLabels();
		SkyChart.setDrawStarLabels(isSsSaveShowStarNames());
		setSsSaveShowStarNames(showStarNames);

		boolean showConstellationLines = SkyChart.getDrawConstellations();
		SkyChart.setDrawConstellations(isSsSaveShowConstellations());
		setSsSaveShowConstellations(showConstellationLines);

		boolean showConstellationNames = SkyChart.getDrawConstellationLabels();
		SkyChart.setDrawConstellationLabels(isSsSaveShowConstellationNames());
		setSsSaveShowConstellationNames(showConstellationNames);

		boolean showDeepSkyObjects = SkyChart.getDrawDeepSkyObjects();
		SkyChart.setDrawDeepSkyObjects(isSsSaveShowDeepSkyObjects());
		setSsSaveShowDeepSkyObjects(showDeepSkyObjects);

		boolean showDeepSkyImages = SkyChart.getDrawDeepSkyImages();
		SkyChart.setDrawDeepSkyImages(isSsSaveShowDeepSkyImages());
		setSsSaveShowDeepSkyImages(showDeepSkyImages);

		boolean showZenith = SkyChart.getDrawZenithNadir();
		SkyChart.setDrawZenithNadir(isSsSaveShowZenith());
		setSsSaveShowZenith(showZenith);

		boolean showMeridian = SkyChart.getDrawMeridianLine();
		SkyChart.setDrawMeridianLine(isSsSaveShowMeridian());
		setSsSaveShowMeridian(showMeridian);

		}

	public boolean isToolbarInLandscape() {
		return toolbarInLandscape;
	}

	public void setToolbarInLandscape(boolean toolbarInLandscape) {
		this.toolbarInLandscape = toolbarInLandscape;
	}

	/**
	 * Returns an empty string instead of null, so callers can compare it without a null check.
	 */
	public String getAmbientSound() {
		return (ambientSound==null)? "" : ambientSound;
	}

	/**
	 * Starts playback immediately through AmbientSoundMgr unless PLUTO_SAFARI is set. skySafari
	 * may be null when passed there.
	 */
	public void setAmbientSound(String ambientSound) {
		this.ambientSound = ambientSound;
		if(!CommonActivity.PLUTO_SAFARI)
		AmbientSoundMgr.playAmbientSound(skySafari, ambientSound);
	}

	/**
	 * Both flips are read straight from SkyChart; this class has no field for them.
	 */
	public boolean isDisplayFlippedHorizontally() {
		return SkyChart.getHorizontalFlip();
	}

	public boolean isDisplayFlippedVertically() {
		return SkyChart.getVerticalFlip();
	}

	public boolean isScopeCETrackRAOnly() {
		return scopeCETrackRAOnly;
	}

	public void setScopeCETrackRAOnly(boolean scopeCETrackRAOnly) {
		this.scopeCETrackRAOnly = scopeCETrackRAOnly;
	}

	public int getScopeCESlewLimitMin() {
		return scopeCESlewLimitMin;
	}

	public void setScopeCESlewLimitMin(int scopeCESlewLimitMin) {
		this.scopeCESlewLimitMin = scopeCESlewLimitMin;
	}

	public int getScopeCESlewLimitMax() {
		return scopeCESlewLimitMax;
	}

	public void setScopeCESlewLimitMax(int scopeCESlewLimitMax) {
		this.scopeCESlewLimitMax = scopeCESlewLimitMax;
	}

	public boolean isScopeCECordWrapEnabled() { return scopeCECordWrapEnabled; }

	public void setScopeCECordWrapEnabled(boolean val) { this.scopeCECordWrapEnabled = val; }

	public boolean isScopeCEHibernateEnabled() { return scopeCEHibernateEnabled; }

	public void setScopeCEHibernateEnabled(boolean val) { this.scopeCEHibernateEnabled = val; }

	public float getScopeCEHomePositionRA() { return scopeCEHomePositionRA; }

	public void setScopeCEHomePositionRA(float val) { this.scopeCEHomePositionRA = val; }

	public float getScopeCEHomePositionDec() { return scopeCEHomePositionDec; }

	public void setScopeCEHomePositionDec(float val) { this.scopeCEHomePositionDec = val; }

	public boolean isScopeCEStarSenseCalRequired() { return scopeCEStarSenseCalRequired; }

	public void setScopeCEStarSenseCalRequired(boolean val) { this.scopeCEStarSenseCalRequired = val; }

	public boolean isScopeCEStarSenseWedgeEnabled() { return scopeCEStarSenseWedgeEnabled; }

	public void setScopeCEStarSenseWedgeEnabled(boolean val) { this.scopeCEStarSenseWedgeEnabled = val; }

	public int getScopeCETelescopeModel() {
		return scopeCETelescopeModel;
	}

	public void setScopeCETelescopeModel(int scopeCETelescopeModel) {
		this.scopeCETelescopeModel = scopeCETelescopeModel;
	}

	public int getScopeCEAlignmentType() {
		return scopeCEAlignmentType;
	}

	public void setScopeCEAlignmentType(int scopeCEAlignmentType) {
		this.scopeCEAlignmentType = scopeCEAlignmentType;
	}

	public boolean getScopeCEWedgeAlignment() {
		return scopeCEWedgeAlignment;
	}

	public void setScopeCEWedgeAlignment(boolean scopeCEWedgeAlignment) {
		this.scopeCEWedgeAlignment = scopeCEWedgeAlignment;
	}

    /**
     * Called with the scope's reported configuration. When the model differs from the stored one,
     * every CE setting is reset to that model's defaults. The alignment type is then coerced to
     * one the scope supports, whether or not the model changed.
     */
    public void adjustSettingsForCelestronAuxConfig(TelescopeConfig config,
            UserSettings set) {
        if (scopeCETelescopeModel != set.telescopeModel){
            // on a change of model type, reset the settings to defaults for the new model
            scopeCETelescopeModel = set.telescopeModel;
            scopeCETrackingRate = 1; // sidereal
            scopeCETrackRAOnly = false;
            scopeCEAlignmentType = config.telIsGemB ? 2 : 0;
            scopeCEWedgeAlignment = false; // no wedge align
            scopeCEHibernateEnabled = false; // no hibernation
            scopeCESlewLimitMin = 10; // default min
            scopeCESlewLimitMax = config.telIsGemB ? 90 : 70;
            scopeCECordWrapEnabled = !config.telIsCevoB; // disabled if evo
            scopeCEHomePositionRA = (float)(Math.PI / 2.0);
            scopeCEHomePositionDec = (float)(Math.PI / 2.0);
            scopeCEStarSenseCalRequired = true;
            scopeCEStarSenseWedgeEnabled = false;
        }
        // now adjust the alignment type to what the scope supports
        if (config.telCanDoStarSenseB) {
            if (scopeCEAlignmentType != 3 && scopeCEAlignmentType != 4)
                scopeCEAlignmentType = 3;
        } else {
            if (scopeCEAlignmentType == 3 || scopeCEAlignmentType == 4) {
                scopeCEAlignmentType = config.telIsGemB ? 2 : 0;
            } else if (config.telIsGemB) {
                scopeCEAlignmentType = 2;
            }
        }
    }

	public int getScopeCETrackingRate() { return scopeCETrackingRate; }

	public void setScopeCETrackingRate(int val) { scopeCETrackingRate = val; }

	/**
	 * With SKY_PORTAL or a CELESTRON_AUX scope, the SkyQ link is reported whatever value is
	 * stored.
	 */
	public int getScopeCommMethod() {
		return (CommonActivity.SKY_PORTAL || (scopeType==ScopeType.CELESTRON_AUX))? kScopeCommViaSkyQLink : scopeCommMethod;
	}

	public void setScopeCommMethod(int scopeCommMethod) {
		this.scopeCommMethod = scopeCommMethod;
	}

	public boolean isScopeSkyQDHCPClient() { return scopeSkyQDHCPClient; }

	public void setScopeSkyQDHCPClient(boolean client) { this.scopeSkyQDHCPClient = client; }

	public String getScopeSkyQIPAddress() { return scopeSkyQIPAddress;	}

	public void setScopeSkyQIPAddress(String scopeSkyQIPAddress) {	this.scopeSkyQIPAddress = scopeSkyQIPAddress; }

	public String getScopeSkyQNetmask() { return scopeSkyQNetmask; }

	public void setScopeSkyQNetmask(String scopeSkyQNetmask) { this.scopeSkyQNetmask = scopeSkyQNetmask;	}

	public String getScopeSkyQGateway() { return scopeSkyQGateway; }

	public void setScopeSkyQGateway(String scopeSkyQGateway) { this.scopeSkyQGateway = scopeSkyQGateway; }

	public String getScopeSkyQPassphrase() { return scopeSkyQPassphrase; }

	public void setScopeSkyQPassphrase(String scopeSkyQPassphrase) { this.scopeSkyQPassphrase = scopeSkyQPassphrase; }
	
	public String getScopeSkyQSSID() { return scopeSkyQSSID; }

	public void setScopeSkyQSSID(String scopeSkyQSSID) { this.scopeSkyQSSID = scopeSkyQSSID; }
	
	public int getScopeSkyQSecurity() { return scopeSkyQSecurity; }

	public void setScopeSkyQSecurity(int val) { this.scopeSkyQSecurity = val; }

	public boolean isScopeSkyQUseAccessPoint() { return scopeSkyQUseAccessPoint; }

	public void setScopeSkyQUseAccessPoint(boolean val) { scopeSkyQUseAccessPoint = val; }
	
	public int getScopeCommPortNum() { return scopeCommPortNum; }

	public void setScopeCommPortNum(int scopeCommPortNum) {
		this.scopeCommPortNum = scopeCommPortNum;
	}
	
	public boolean isScopeCommAutoDetect() { return scopeCommAutoDetect;}

	public void setScopeCommAutoDetect(boolean val) { scopeCommAutoDetect = val;}
	
	public boolean isScopeCommKeepAlive() { return scopeCommKeepAlive; }

	public void setScopeCommKeepAlive(boolean val) { scopeCommKeepAlive = val; }

	public boolean isScopeAutoDetectSkyFi() {
		return scopeAutoDetectSkyFi;
	}

	public void setScopeAutoDetectSkyFi(boolean scopeAutoDetectSkyFi) {
		this.scopeAutoDetectSkyFi = scopeAutoDetectSkyFi;
	}

	public String getScopeSkyFiName() {
		return scopeSkyFiName;
	}

	public void setScopeSkyFiName(String scopeSkyFiName) {
		this.scopeSkyFiName = scopeSkyFiName;
	}
	
	public boolean isScopeParked() { return scopeParked; }

	public void setScopeParked(boolean parked) { this.scopeParked = parked; }

	public double getScopeParkAlt() { return scopeParkAlt; }

	public void setScopeParkAlt(double alt) { this.scopeParkAlt = alt; }

	public double getScopeParkAzm() { return scopeParkAzm; }

	public void setScopeParkAzm(double azm) { this.scopeParkAzm = azm; }
	
	public boolean isScopeTiltToSlew() { return scopeTiltToSlew; }

	/**
	 * Notifies the scope controller only when the value actually changes and a controller exists,
	 * so repeating the same value costs nothing.
	 */
	public void setScopeTiltToSlew(boolean tiltToSlew) {
		if (tiltToSlew != scopeTiltToSlew) {
			scopeTiltToSlew = tiltToSlew;
			if (skySafari != null && skySafari.scopeController != null) {
				skySafari.scopeController.tiltToSlewChanged();
			}
		}
	}
	
	public boolean isScopeReverseNS() { return scopeReverseNS; }

	public void setScopeReverseNS(boolean reverse) { this.scopeReverseNS = reverse; }

	public boolean isScopeReverseEW() { return scopeReverseEW; }

	public void setScopeReverseEW(boolean reverse) { this.scopeReverseEW = reverse; }
	
	public boolean isScopeSaveLogFile() { return scopeSaveLogFile; }

	public void setScopeSaveLogFile(boolean save) { this.scopeSaveLogFile = save; }

	public boolean isScopeDrawCardinalDirections() { return scopeDrawCardinalDirections; }

	/**
	 * Sent to Telescope only when connected; otherwise the value is just stored.
	 */
	public void setScopeDrawCardinalDirections(boolean draw) {
		this.scopeDrawCardinalDirections = draw;
		if (connected) Telescope.setDrawCardinalDirections(draw);
	}

	public boolean isScopeLabelFOVs() {
		return scopeLabelFOVs;
	}

	/**
	 * When connected, all FOV slots are rebuilt so the labels appear or disappear at once.
	 */
	public void setScopeLabelFOVs(boolean label) {
		this.scopeLabelFOVs = label;
		if ( connected )
			applyFOVs();
	}


    public boolean isScopeDrawTelrad() { return scopeDrawTelrad; }

	public void setScopeDrawTelrad(boolean draw) {
		this.scopeDrawTelrad = draw;
		if (connected) SkyChart.setDrawTelrad(draw);
	}
	
	public boolean isScopeDrawWhenDisconnected() { return scopeDrawWhenDisconnected; }

	public void setScopeDrawWhenDisconnected(boolean draw) {
		this.scopeDrawWhenDisconnected = draw;
		if (connected) 
			SkyChart.setDrawTelescopeWhenDisconnected(draw);
	}
	
	public boolean isScopeDrawCrosshairs() { return scopeDrawCrosshairs; }

	public void setScopeDrawCrosshairs(boolean draw) {
		this.scopeDrawCrosshairs = draw;
		if (connected) 
			Telescope.setDrawCrosshairs(draw);
	}
	
	public float getScopeFieldRotation() { return scopeFieldRotation; }

	public void setScopeFieldRotation(float angle) {
		this.scopeFieldRotation = angle;
		if ( connected ) 
			Telescope.setFieldRotation(angle);
	}
	
	public int getScopeCoordSystem() { return scopeCoordSystem; }

	/**
	 * The scope controller is notified only for the listed build flags and when both the activity
	 * and a controller exist.
	 */
	public void setScopeCoordSystem(int system) {
		this.scopeCoordSystem = system;
		if ((CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS || CommonActivity.SKY_PORTAL) && skySafari != null && skySafari.scopeController != null)
			skySafari.scopeController.scopeCoordSystemChanged();
	}
	
	public boolean isScopeQueryEncoderTicks() { return scopeQueryEncoderTicks; }

	public void setScopeQueryEncoderTicks(boolean query) { this.scopeQueryEncoderTicks = query; }

	public int getScopeRAEncoderTicksPerRev() { return scopeRAEncoderTicksPerRev; }
	
	public void setScopeRAEncoderTicksPerRev(int ticks) {
		this.scopeRAEncoderTicksPerRev = ticks;
	}

	public int getScopeDecEncoderTicksPerRev() { return scopeDecEncoderTicksPerRev; }
	
	public void setScopeDecEncoderTicksPerRev(int ticks) {
		this.scopeDecEncoderTicksPerRev = ticks;
	}

	public int getScopeMotionRate() {
		return scopeMotionRate;
	}

	public void setScopeMotionRate(int scopeMotionRate) {
		this.scopeMotionRate = scopeMotionRate;
	}

	public int getScopeFocusMotorRate() {
		return scopeFocusMotorRate;
	}

	public void setScopeFocusMotorRate(int scopeFocusMotorRate) {
		this.scopeFocusMotorRate = scopeFocusMotorRate;
	}

	public int getScopeFocusMotorPosition() {
		return scopeFocusMotorPosition;
	}

	public void setScopeFocusMotorPosition(int scopeFocusMotorPosition) {
		this.scopeFocusMotorPosition = scopeFocusMotorPosition;
	}

	public int getScopeFocusMotorPositionMin() {
		return scopeFocusMotorPositionMin;
	}

	public void setScopeFocusMotorPositionMin(int scopeFocusMotorPositionMin) {
		this.scopeFocusMotorPositionMin = scopeFocusMotorPositionMin;
	}

	public int getScopeFocusMotorPositionMax() {
		return scopeFocusMotorPositionMax;
	}

	public void setScopeFocusMotorPositionMax(int scopeFocusMotorPositionMax) {
		this.scopeFocusMotorPositionMax = scopeFocusMotorPositionMax;
	}

	public int getScopeMountType() {
		return this.scopeMountType;
	}

	/**
	 * Changes made while a telescope is open are stored here but not passed to Telescope at that
	 * point.
	 */
	public void setScopeMountType(int scopeMountType) {
		this.scopeMountType = scopeMountType;
		if ( !Telescope.isTelescopeOpen() )
			Telescope.setTelescopeMountType(scopeMountType);
	}

	public int getScopeType() {
		return scopeType;
	}

	/**
	 * The activity's connect view is adjusted on every call. Telescope receives the type only
	 * while no telescope is open.
	 */
	public void setScopeType(int scopeType) {
		this.scopeType = scopeType;
		if ( skySafari != null )
			skySafari.adjustScopeConnectView();
		if ( !Telescope.isTelescopeOpen() )
			Telescope.setTelescopeType(scopeType);
	}
	
	public int getScopeReadoutRate() {
		return scopeReadoutRate;
	}

	public void setScopeReadoutRate(int scopeReadoutRate) {
		this.scopeReadoutRate = scopeReadoutRate;
	}

	public String getScopeCommIPAddress() {
		return scopeCommIPAddress;
	}

	public void setScopeCommIPAddress(String scopeCommIPAddress) {
		this.scopeCommIPAddress = scopeCommIPAddress;
	}

	public boolean isScopeSendTimeAndLocation() {
		return scopeSendTimeAndLocation;
	}

	public void setScopeSendTimeAndLocation(boolean scopeSendTimeAndLocation) {
		this.scopeSendTimeAndLocation = scopeSendTimeAndLocation;
	}

	public float getScreenBrightness() {
		return screenBrightness;
	}

	public void setScreenBrightness(float screenBrightness) {
		this.screenBrightness = screenBrightness;
	}

	public boolean isShowHUDAlways() {
		return this.showHUDAlways;
	}

	/**
	 * The HUD indicator is updated immediately when an activity is present.
	 */
	public void setShowHUDAlways(boolean showHUDAlways) {
		this.showHUDAlways = showHUDAlways;
		if ( skySafari != null )
			skySafari.showHUDIndicator(showHUDAlways);
	}

	/**
	 * The home offset and home object values live in SkyChart; these accessors only pass them
	 * through, and SkyChart.writeToSettings saves the chart side.
	 */
	public double getHomeOffsetDistance() {
		return SkyChart.getHomeOffsetDistance();
	}

	public void setHomeOffsetDistance(double homeOffsetDistance) {
		SkyChart.setHomeOffsetDistance(homeOffsetDistance);
	}

	public double getHomeOffsetLatitude() {
		return SkyChart.getHomeOffsetLatitude();
	}

	public void setHomeOffsetLatitude(double homeOffsetLatitude) {
		SkyChart.setHomeOffsetLatitude(homeOffsetLatitude);
	}

	public double getHomeOffsetLongitude() {
		return SkyChart.getHomeOffsetLongitude();
	}

	public void setHomeOffsetLongitude(double homeOffsetLongitude) {
		SkyChart.setHomeOffsetLongitude(homeOffsetLongitude);
	}

	public SkyObjectID getHomeObjectID() {
		return SkyChart.getHomeObjectID();
	}

	public void setHomeObjectID(final SkyObjectID homeObjectID) {
		SkyChart.setHomeObjectID(homeObjectID);
	}

	public boolean isHomeObjectLocked() {
		return SkyChart.getHomeObjectLocked();
	}

	public void setHomeObjectLocked(boolean homeObjectLocked) {
		SkyChart.setHomeObjectLocked(homeObjectLocked);
	}

	/**
	 * A home object ID whose file, region and index are all 0 is treated as not orbiting without
	 * further checks. Otherwise the result is true unless SkyObjectID reports it as the null ID.
	 */
	public boolean isSavedInOrbitMode() {
		SkyObjectID id = SkyChart.getHomeObjectID();

		if (id.file != 0 || id.region != 0 || id.index != 0) {
			return !SkyObjectID.isNullSkyObjectID(id);
		}

		return false;

	}

	public String getSavedSettingsName() {
		return savedSettingsName;
	}

	public void setSavedSettingsName(String savedSettingsName) {
		this.savedSettingsName = savedSettingsName;
	}

	public String getSavedSettingsDescription() {
		return savedSettingsDescription;
	}

	public void setSavedSettingsDescription(String savedSettingsDescription) {
		this.savedSettingsDescription = savedSettingsDescription;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public boolean isSettingsLoaded() {
		return settingsLoaded;
	}

	public boolean isSettingsLoadedWithoutAssets() {
		return settingsLoadedWithoutAssets;
	}

	public boolean isSoundEffects() {
		return soundEffects;
	}

	public void setSoundEffects(boolean soundEffects) {
		this.soundEffects = soundEffects;
	}

	public boolean isUseCompass() {return useCompass; }

	public void setUseCompass(boolean bool) {useCompass =bool; }

	public boolean isTiltForCompass(){ return useShake; }

	public boolean isShowAnimation() {
		return showAnimation;
	}

	public void setShowAnimation(boolean showAnimation) {
		this.showAnimation = showAnimation;
	}

	public boolean isPreventAutoLock() {
		return preventAutoLock;
	}

	/**
	 * Also sets the activity-wide keepScreenOn flag, so the last value set by any instance wins.
	 */
	public void setPreventAutoLock(boolean preventAutoLock) {
		this.preventAutoLock = preventAutoLock;
		SkySafariActivity.keepScreenOn = preventAutoLock;
	}

	public boolean isShowFPS() {
		return showFPS;
	}

	public void setShowFPS(boolean showFPS) {
		this.showFPS = showFPS;
	}

	public int getColorStyle() {
		return colorStyle;
	}

	/**
	 * Applies the theme only when connected. Night vision takes priority: Onyx maps to chart theme
	 * 4 and every other style to 3. Outside night vision, styles 0 to 2 map to themes 0 to 2. The
	 * window tint and the activity's theme are updated in both cases.
	 */
	public void setColorStyle(int colorStyle) {
		this.colorStyle = colorStyle;
		if (connected) {
			if ( SkySafariActivity.isNightVision() ) {
				if ( colorStyle == kOnyxAppTheme )
					SkyChart.setColorTheme(4);
				else
					SkyChart.setColorTheme(3);
			} else {
				if (colorStyle == 0)
					SkyChart.setColorTheme(0);
				else if (colorStyle == kClassicAppTheme)
					SkyChart.setColorTheme(1);
				else if (colorStyle == kOnyxAppTheme)
					SkyChart.setColorTheme(2);
			}
			SkySafariActivity.setWindowTintColor(colorStyle);
			if (skySafari != null) skySafari.adjustUIForAppTheme();
		}
	}

	public int getFontScale() {
		return fontScale;
	}

	/**
	 * Worked example: on a tablet, kFontScaleLarge gives 18-point chart labels, controls 16+2 = 18
	 * and info text 16+1 = 17. On a phone, kFontScaleLarger gives 21, 14+4 = 18 and 13+2 = 15. The
	 * activity labels are resized only for builds without STARRY_NIGHT_EDU, PLUTO_SAFARI or
	 * SKY_BOX.
	 */
	public void setFontScale(int fontScale) {
		this.fontScale = fontScale;
		boolean isTablet = SkySafariActivity.isRunningOnTablet();
		int controlsTextSize = isTablet ? 16 : 14;
		int infoTextSize = isTablet ? 16 : 13;

		int textSize;
		if (fontScale == kFontScaleLarge) {
			textSize = 18;
			controlsTextSize += 2;
			infoTextSize += 1;
		} else if (fontScale == kFontScaleLarger) {
			textSize = 21;
			controlsTextSize += 4;
			infoTextSize += 2;
		} else {
			textSize = 15;
		}

		SkyChart.setPlanetNameSize(textSize);
		SkyChart.setStarNameSize(textSize);
		SkyChart.setDeepSkyNameSize(textSize);
		SkyChart.setGridLabelSize(textSize);
		SkyChart.setReferenceLabelSize(textSize);
		if (skySafari != null) {
			skySafari.chartView.setNeedsDisplay();
			if (!CommonActivity.STARRY_NIGHT_EDU && !CommonActivity.PLUTO_SAFARI && !CommonActivity.SKY_BOX) {
				skySafari.centerCoordsLabel.setTextSize(controlsTextSize);
				skySafari.fovLabel.setTextSize(controlsTextSize);
				skySafari.fpsLabel.setTextSize(controlsTextSize);
				skySafari.locationLabel.setTextSize(infoTextSize);
				skySafari.dateTimeLabel.setTextSize(infoTextSize);
				skySafari.statusInfoLabel.setTextSize(infoTextSize);
				}
		}
	}

	public boolean isAllowRotation() {
		return allowRotation;
	}

	/**
	 * The activity re-applies its rotation setting immediately when present.
	 */
	public void setAllowRotation(boolean allowRotation) {
		this.allowRotation = allowRotation;
		if ( skySafari != null ) 
			skySafari.setupAllowRotation();
	}

	public boolean isRealTime() {
		return realTime;
	}

	/**
	 * Switching to real time sets the chart to the current UTC Julian date and starts the update
	 * timer; switching away stops the timer. Without an activity, only the field changes.
	 */
	public void setRealTime(boolean realTime) {
		this.realTime = realTime;
		if (skySafari != null) {
			if (realTime) {
				double jd = AstroLib.AACurrentUTC();
				skySafari.setJulianDate(jd);
				this.skySafari.startUpdateTimer();
			} else {
				this.skySafari.stopUpdateTimer();
			}
		}
	}

	/**
	 * These read SkyChart's radians and return degrees. The two setters take degrees and keep the
	 * other center coordinate as it is.
	 */
	public double getDisplayFOV() { return AstroLib.RAD_TO_DEG(SkyChart.getFieldAngle());	}

	public double getDisplayCenterLat() { return AstroLib.RAD_TO_DEG(SkyChart.getCenterLatitude()); }

	public double getDisplayCenterLon() { return AstroLib.RAD_TO_DEG(SkyChart.getCenterLongitude()); }

	public void setDisplayCenterLat(float lat) {
		SkyChart.setChartCenter(SkyChart.getCenterLongitude(),AstroLib.DEG_TO_RAD(lat));
	}

	public void setDisplayCenterLon(float lon) {
		SkyChart.setChartCenter(AstroLib.DEG_TO_RAD(lon),SkyChart.getCenterLatitude());
	}

	public String getLastAnnouncement() {
		return lastAnnouncement;
	}

	public void setLastAnnouncement(String lastAnnouncement) {
		this.lastAnnouncement = lastAnnouncement;
	}

	public int getPlanetsSort() {
		return planetsSort;
	}

	public void setPlanetsSort(int planetsSort) {
		this.planetsSort = planetsSort;
	}
	
	public int getMoonsSort() {
		return moonsSort;
	}

	public void setMoonsSort(int moonsSort) {
		this.moonsSort = moonsSort;
	}

	public int getSatellitesSort() {
		return satellitesSort;
	}

	public void setSatellitesSort(int satellitesSort) {
		this.satellitesSort = satellitesSort;
	}
	
	public int getAsteroidsSort() {
		return asteroidsSort;
	}

	public void setAsteroidsSort(int asteroidsSort) {
		this.asteroidsSort = asteroidsSort;
	}

	public int getCometsSort() {
		return cometsSort;
	}

	public void setCometsSort(int cometsSort) {
		this.cometsSort = cometsSort;
	}
	
	public int getTonightsBestSort() {
		return tonightsBestSort;
	}

	public void setTonightsBestSort(int tonightsBestSort) {
		this.tonightsBestSort = tonightsBestSort;
	}

	public int getSelectedSettingsSection() {
		return selectedSettingsSection;
	}

	public void setSelectedSettingsSection(int selectedSettingsSection) {
		this.selectedSettingsSection = selectedSettingsSection;
	}

	public int getSelectedSettingsRow() {
		return selectedSettingsRow;
	}

	public void setSelectedSettingsRow(int selectedSettingsRow) {
		this.selectedSettingsRow = selectedSettingsRow;
	}

	public boolean isTimeFlowVisible() {
		return timeFlowVisible;
	}

	public void setTimeFlowVisible(boolean timeFlowVisible) {
		this.timeFlowVisible = timeFlowVisible;
	}

	public int getTimeFlowIndex() {
		return timeFlowIndex;
	}

	public void setTimeFlowIndex(int timeFlowIndex) {
		this.timeFlowIndex = timeFlowIndex;
	}

	public float getTimeFlowMultiplier() {
		return timeFlowMultiplier;
	}
	
	public void setTimeFlowMultiplier(float adj) {
		this.timeFlowMultiplier = adj;
	}

	public double getTimeFlowLoopAtJD() {
		return timeFlowLoopAtJD;
	}

	public void setTimeFlowLoopAtJD(double timeFlowLoopAtJD) {
		this.timeFlowLoopAtJD = timeFlowLoopAtJD;
	}

	public double getTimeFlowLoopToJD() {
		return timeFlowLoopToJD;
	}
	
	public void setTimeFlowLoopToJD(double timeFlowLoopToJD) {
		this.timeFlowLoopToJD = timeFlowLoopToJD;
	}

	public int getTimeFlowSignStartup() {
		return timeFlowSignStartup;
	}
	
	public void setTimeFlowSignStartup(int timeFlowSign) {
		this.timeFlowSignStartup = timeFlowSign;
	}

	public boolean isScopeControlVisible() {
		return scopeControlVisible;
	}
	
	public void setScopeControlVisible(boolean scopeControlVisible) {
		this.scopeControlVisible = scopeControlVisible;
	}

	public void setSsSaveDisplayFOV(double ssSaveDisplayFOV) {
		this.ssSaveDisplayFOV = ssSaveDisplayFOV;
	}

	public int getNamedStarsSort() {
		return namedStarsSort;
	}

	public void setNamedStarsSort(int namedStarsSort) {
		this.namedStarsSort = namedStarsSort;
	}

	public int getBrightestStarsSort() {
		return brightestStarsSort;
	}

	public void setBrightestStarsSort(int brightestStarsSort) {
		this.brightestStarsSort = brightestStarsSort;
	}
	
	public int getNearestStarsSort() {
		return nearestStarsSort;
	}

	public void setNearestStarsSort(int nearestStarsSort) {
		this.nearestStarsSort = nearestStarsSort;
	}

	public int getDoubleStarsSort() {
		return doubleStarsSort;
	}

	public void setDoubleStarsSort(int doubleStarsSort) {
		this.doubleStarsSort = doubleStarsSort;
	}

	public int getVariableStarsSort() {
		return variableStarsSort;
	}

	public void setVariableStarsSort(int variableStarsSort) {
		this.variableStarsSort = variableStarsSort;
	}

	public int getDeepSkySort() {
		return deepSkySort;
	}

	public void setDeepSkySort(int deepSkySort) {
		this.deepSkySort = deepSkySort;
	}

	public int getMessierSort() {
		return messierSort;
	}

	public void setMessierSort(int messierSort) {
		this.messierSort = messierSort;
	}

	public int getCaldwellSort() {
		return caldwellSort;
	}

	public void setCaldwellSort(int caldwellSort) {
		this.caldwellSort = caldwellSort;
	}

	public int getConstellationsSort() {
		return constellationsSort;
	}

	public void setConstellationsSort(int constellationsSort) {
		this.constellationsSort = constellationsSort;
	}

	public int getAsterismsSort() {
		return asterismsSort;
	}

	public void setAsterismsSort(int asterismsSort) {
		this.asterismsSort = asterismsSort;
	}   
	
	public boolean isCompassLandscapeAlert(){ return compassLandscapeAlert; }

	public void setCompassLandscapeAlert(boolean bool){ compassLandscapeAlert = bool; }
	
	public int getMeteorShowersSort() {
		return meteorShowersSort;
	}

	public void setMeteorShowersSort(int meteorsSort) {
		meteorShowersSort = meteorsSort;
	}

	/**
	 * Rebuilds the telescope's field slots from the user's FOV indicators. With SKY_PORTAL it
	 * returns at once and touches nothing. Otherwise it first clears all slots, so slots left
	 * unfilled below stay empty.
	 */
	public void applyFOVs() {
		if ( CommonActivity.SKY_PORTAL ) return;
		
		// clear existing
		for ( int i = 0; i < TEL_MAX_FOVS; i++ )
			Telescope.setTelescopeField(i, 0, 0, 0, 0, "");

		// Without Parse, or with no indicator list, the slots stay cleared.
		if ( !SCParse.doesParse() )
			return;
		
		ArrayList<FOVIndicator> indicators = UserData.currentUserData().getFOVIndicators();
			
		if ( indicators == null )
			return;

		// j is the next free slot. Indicators that are unavailable, have an invalid equipment
		// combination or are switched off take no slot.
		int j = 0;
		for ( FOVIndicator indicator : indicators ) {
			if ( j >= TEL_MAX_FOVS )
				return;
			if ( !indicator.isDataAvailable() )
				continue;

			if ( !indicator.hasValidEquipmentCombination() )
				continue;

			String label = null;

			double width[] = {0}, height[] = {0}, offsetX[] = {0}, offsetY[] = {0};

			// getFOVWidth fills the one-element arrays in degrees, and each value is converted to
			// radians before being passed to Telescope.
			if ( indicator.getFOVOn() ) {
				indicator.getFOVWidth(width, height, offsetX, offsetY);
				width[0] *= Constants.DEG_TO_RAD;
				height[0] *= Constants.DEG_TO_RAD;
				offsetX[0] *= Constants.DEG_TO_RAD;
				offsetY[0] *= Constants.DEG_TO_RAD;

				// Labels are shown only with scopeLabelFOVs set, with the º character replaced by
				// '*'. Without that setting, both the main and guide-chip labels stay null.
				if (scopeLabelFOVs)
					label = indicator.getFOVLabel().replaceAll("\u00ba", "*");

				Telescope.setTelescopeField(j++, (float) width[0], (float) height[0], (float) offsetX[0], (float) offsetY[0], label);

				// Draw guide chip FOV, if any
				if ( indicator.getGuideChip() != null && j < TEL_MAX_FOVS ) {
					// The guide chip takes the next slot only if one is left. For example, three
					// indicators that each have a guide chip fill slots 0 and 1, then 2 and 3,
					// then 4, and the third chip is dropped because j has reached 5.
					indicator.getGuideChipFOVWidth(width, height, offsetX, offsetY);
					width[0] *= Constants.DEG_TO_RAD;
					height[0] *= Constants.DEG_TO_RAD;
					offsetX[0] *= Constants.DEG_TO_RAD;
					offsetY[0] *= Constants.DEG_TO_RAD;

					if (scopeLabelFOVs)
						label = indicator.getGuideChip().getName();

					Telescope.setTelescopeField(j++, (float) width[0], (float) height[0], (float) offsetX[0], (float) offsetY[0], label);
				}
			}
		}
	}
}
