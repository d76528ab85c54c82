/*
 * Downloads the solar-system data file in the background, saves it to SkyData/SolarSystem.skydat
 * under the external files directory, and loads it with SkyChart.updateSolarSystemData. On success
 * it also stores the current UTC time in the default shared preferences. When done, it can show an
 * alert with the byte and object counts, then calls a static callback and sets up local
 * notifications again. The static updatingOrbitData flag reports whether a download is in
 * progress.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.NumberFormat;

public class ElementsDownloader extends AsyncTask<Void, Void, Boolean> {

	/**
	 * Static, so one callback serves all instances. It is called after every finished task,
	 * whether or not the download succeeded.
	 */
	private static ElementsDownloaderCallback callback;
	private static String USER_DEFINED_SATS_FILENAME = "User Defined Satellites.txt";
	private boolean shouldShowResults;
	/**
	 * Size of the downloaded file. It is set only on success and is read by onPostExecute for the
	 * alert.
	 */
	private int numBytes;
	private MutableInt numObjects;
	
	public ElementsDownloader(boolean showResults)
	{
		shouldShowResults = showResults;
	}

	/**
	 * Set true at the start of doInBackground and reset on both return paths.
	 */
	public static boolean updatingOrbitData = false;
	
	@Override
	protected Boolean doInBackground(Void... params) {
		updatingOrbitData = true;
		numObjects = new MutableInt();
		
		//Download solar system data
		File dirURL = Utility.getExternalFilesDirFromActivity(SkySafariActivity.currentInstance);
		// With no external files directory, the task returns false before downloading; otherwise
		// it returns whether the download succeeded.
		if (dirURL == null)
		{
			updatingOrbitData = false;
			return false;
		}
		File skyDataDir = new File(dirURL, "SkyData");
		// Creates the SkyData folder and any missing parents, so the download has a place to
		// write.
		skyDataDir.mkdirs();
		File solarSystemFile = new File(skyDataDir, "SolarSystem.skydat");
		String solarStr;
		// The edition flags are checked in order, and the first one that is true picks the base
		// folder. With none set, the basic folder is used.
		if (CommonActivity.SKY_SAFARI_PRO)
			solarStr = "https://skydata.vendor.example/SkyDataV6/pro/";
		else if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.STARRY_NIGHT_EDU || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS)
			solarStr = "https://skydata.vendor.example/SkyDataV6/plus/";
		else
			solarStr = "https://skydata.vendor.example/SkyDataV6/basic/";

		solarStr += "SolarSystem.skydat";
		boolean downloaded = Utility.downloadURL(solarStr, solarSystemFile.getAbsolutePath(), null);
		if (downloaded)
		{
			// The file length is cast to int, which gives the byte count shown in the alert.
			numBytes = (int)solarSystemFile.length();
			// Fills numObjects.value with the number of objects loaded from the file.
			SkyChart.updateSolarSystemData(numBytes, numObjects, solarSystemFile.getAbsolutePath());
			System.out.println(String.format("Updated %s solar system objects", numObjects.value));
			//Save the current time in prefs:
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CommonActivity.currentActivity).edit();
			double nowUTC = AstroLib.AACurrentUTC();
			// The time is stored as the decimal text of a double, so whoever reads it must parse
			// it back.
			editor.putString(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY, String.valueOf(nowUTC));
			// commit writes synchronously, which blocks only this background thread.
			editor.commit();
		}

		updatingOrbitData = false;
		return downloaded;
	}

	public static ElementsDownloaderCallback getCallback() {
		return callback;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The alert needs a live activity, a request for results, and a successful download.
		if (SkySafariActivity.currentInstance != null && shouldShowResults && Boolean.TRUE.equals(result))
		{
			// numObjects is created before any early return, so it is never null here; the
			// counts are shown only after a successful download.
			NumberFormat nf = NumberFormat.getNumberInstance();
			String bytesStr = nf.format(numBytes);
			String numObjectsStr = nf.format(numObjects.value);
			String message = String.format(MyApplication.retrieveString(R.string.elementsdown_dataupdatedformat), bytesStr, numObjectsStr);
			Utility.showAlert(SkySafariActivity.currentInstance, MyApplication.retrieveString(R.string.elementsdown_updatedresults), message, null);
		}

		if (callback != null)
			callback.elementsDownloadDone();
		//Re-setup the local notifications
        if (SkySafariActivity.currentInstance != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    SkySafariActivity.NotificationMgr.setUpLocalNotifications();
                }
            };
            SkySafariActivity.currentInstance.runOnUiThread(r);
        }

	}

	@Override
	protected void onPreExecute() {
	}
	
	public static void setCallback(ElementsDownloaderCallback callback) {
		ElementsDownloader.callback = callback;
	}

}
