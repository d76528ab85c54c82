/*
 * Lets the user choose an observer location by long-pressing a map. onCreateView embeds a
 * MapFragment and, once the map is ready, setMapData centers it on the chart's current position
 * with a titled marker. A long press replaces all markers with a new one and starts a background
 * reverse-geocode that may retitle it. onResume hides the sky chart view and onPause shows it
 * again; if a marker was picked, onPause either hands a UserLocation to locationPickedListener or
 * applies it to settings and SkyChart, taking time zone and altitude from the nearest stored
 * location.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SettingsLocationMapFragment extends CustomTitleFragment implements
		GoogleMap.OnMapLongClickListener {

	private GoogleMap map;
	/**
	 * Null until the first long press; onPause only acts on a pick when it is set.
	 */
	private Marker pickedLocation;
	private Settings settings;

	/**
	 * Tag under which the embedded map fragment is placed in the holder view.
	 */
	private final static String MAP_FRAGMENT_TAG = "map";

	LocationPickedListener locationPickedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mainView = inflater.inflate(R.layout.settings_location_map, container,
				false);
		installCustomTitle(getString(R.string.setmaploc_title));

		ViewGroup mapContainer = (ViewGroup) mainView
				.findViewById(R.id.settings_locationGoogleMapHolder);
		MapFragment mapFrag = MapFragment.newInstance();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// replace rather than add, so a repeated onCreateView still leaves a single map fragment
		// in the holder.
		transaction.replace(R.id.settings_locationGoogleMapHolder, mapFrag,
				MAP_FRAGMENT_TAG);
		transaction.commit();
		// map stays null until this callback fires; setMapData and onMapLongClick both use it.
		mapFrag.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				setMapData();

			}
		});

		// Read here because setMapData, which runs later from the map callback, needs the current
		// location name.
		settings = SkySafariActivity.currentInstance.settings;
		return mainView;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Undoes the hiding done in onResume so the chart shows again after leaving the map.
		SkySafariActivity.currentInstance.chartView.setVisibility(View.VISIBLE);

		if (pickedLocation != null) {
			if (locationPickedListener != null) {
				UserLocation newLoc = new UserLocation();
				newLoc.locationName = pickedLocation.getTitle();
				newLoc.latitude = pickedLocation.getPosition().latitude;
				newLoc.longitude = pickedLocation.getPosition().longitude;
				UserLocation[] locArr = new UserLocation[1];
				// Fills locArr[0] with the stored location nearest the picked point, given in
				// radians with longitude first; only its timeZone and altitude are used, while
				// name, latitude and longitude come from the marker.
				LocationData.findNearestLocation(
						AstroLib.DEG_TO_RAD(pickedLocation.getPosition().longitude),

						AstroLib.DEG_TO_RAD(pickedLocation.getPosition().latitude),

						locArr, true);
				newLoc.timeZone = locArr[0].timeZone;
				newLoc.altitude = locArr[0].altitude;

				locationPickedListener.locationPicked(newLoc);

			} else {

				// Without a listener the pick is applied directly: name into settings, position
				// and nearest altitude into SkyChart, then time zone, then a save.
				settings.setLocationName(pickedLocation.getTitle());
				UserLocation[] locArr = new UserLocation[1];
				LocationData
						.findNearestLocation(
								AstroLib.DEG_TO_RAD(pickedLocation.getPosition().longitude),

								AstroLib.DEG_TO_RAD(pickedLocation.getPosition().latitude),

								locArr, true);

				SkyChart.setLocation(
						AstroLib.DEG_TO_RAD(pickedLocation.getPosition().longitude),

						AstroLib.DEG_TO_RAD(pickedLocation.getPosition().latitude),

						locArr[0].altitude);

				// Time zone divided by 24 as in the other location screens, so 6 becomes 0.25.
				SkyChart.setTimeZone(locArr[0].timeZone / 24.0);
				settings.saveToDefaults();
			}
		}
	}

	/**
	 * Reverse-geocodes point on a new thread because the Geocoder lookup blocks; the marker update
	 * is posted back to the UI thread.
	 */
	public void getAddressFromLocation(final LatLng point, final Context context) {
		// Captures the marker current at the start so a result that arrives after a newer long
		// press can be dropped.
		final Marker marker = pickedLocation;
		Thread thread = new Thread() {
			@Override
			public void run() {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try {

					List<Address> addressList = geocoder.getFromLocation(
							point.latitude, point.longitude, 1);
					if (addressList != null && addressList.size() > 0) {

						final Address address = addressList.get(0);
						Runnable addressFromGeoCoder = new Runnable() {

							@Override
							public void run() {
								String title = "";
								String featureName = address.getFeatureName();
								String thorough = address.getThoroughfare();
								String locality = address.getLocality();
								String adminArea = address.getAdminArea();
								// Thoroughfare is included only when it differs from the feature
								// name; e.g. feature 12, thoroughfare Main St, locality
								// Springfield, area IL gives "12 Main St, Springfield, IL". With
								// neither locality nor admin area the title stays empty.
								if (thorough != null
										&& !thorough.equals(featureName)) {
									if (locality != null && adminArea != null) {
										title = String.format(
												"%s %s, %s, %s", featureName,
												thorough, locality, adminArea);

									} else if (locality != null) {
										title = String.format("%s %s, %s",
												featureName, thorough, locality);

									} else if (adminArea != null) {
										title = String.format("%s %s, %s",
												featureName, thorough,
												adminArea);

									}
								} else {
									if (locality != null && adminArea != null) {
										title = String.format(
												"%s, %s, %s", featureName, locality,
												adminArea);

									} else if (locality != null) {
										title = String.format("%s, %s", featureName,
												locality);

									} else if (adminArea != null) {
										title = String.format("%s, %s", featureName,
												adminArea);

									}
								}
								// Drops a stale result when pickedLocation has been replaced since
								// the lookup began.
								if (marker != pickedLocation) {
									return;
								}
								// An empty title keeps the marker's placeholder title; the info
								// window is shown either way.
								if (title.length() > 0) {
									pickedLocation.setTitle(title);
								}
								pickedLocation.showInfoWindow();
							}
						};

						Activity activity = getActivity();
						// If the fragment is no longer attached, the result is discarded.
						if (activity != null) {
							activity.runOnUiThread(addressFromGeoCoder);
						}

					}

				} catch (IOException e) {
					// A lookup failure is only logged; the marker keeps its placeholder title.
					Log.e("LocationMapActivity",
							"Impossible to connect to Geocoder", e);
				}
			}
		};
		thread.start();

	}

	@Override
	public void onMapLongClick(LatLng point) {
		GoogleMap googleMap = map;
		// clear removes every marker, including the one for the current location added in
		// setMapData.
		googleMap.clear();
		MarkerOptions markOpt = new MarkerOptions();
		markOpt.position(point);
		markOpt.title("Choosen Location");
		pickedLocation = googleMap.addMarker(markOpt);
		getAddressFromLocation(point, getActivity());

	}

	@Override
	public void onResume() {
		super.onResume();
		SkySafariActivity.currentInstance.chartView.setVisibility(View.INVISIBLE);

	}

	public void setMapData() {
		map.setOnMapLongClickListener(this);
		map.setMyLocationEnabled(true);
		// SkyChart holds radians; they are converted to degrees and passed latitude first as
		// LatLng expects.
		LatLng center = new LatLng(

		AstroLib.RAD_TO_DEG(SkyChart.getLatitude()),

		AstroLib.RAD_TO_DEG(SkyChart.getLongitude()));
		// Zoom level 10 around the current chart location.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 10));
		MarkerOptions markOpt = new MarkerOptions();
		markOpt.position(center);
		markOpt.title(settings.getLocationName());
		Marker marker = map.addMarker(markOpt);
		marker.showInfoWindow();
	}

}
