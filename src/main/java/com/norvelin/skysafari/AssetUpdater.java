/*
 * Makes sure the app's one expansion data file is in Android/obb/<package name> on external
 * storage, and downloads it if it is missing. configStrings must run first: it fills the static
 * name, size, version and company fields from the build flags, and the constructor and both checks
 * read them. The constructor picks dataURL and creates the directory. checkForAssetDownload
 * deletes a file of the wrong size and asks the user before starting a DataDownloader. That task
 * clears other files, checks free space, holds a wake lock while it writes the file, then loads
 * assets and settings or offers a retry. The static downloadingCnt counts downloads in progress
 * across instances.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;

public class AssetUpdater {

  private static String TAG = "AssetUpdater";
  private SkySafariActivity skySafari;  // The main application class.
  private File obbDir;
  private ProgressDialog progressDialog;
  /**
   * Incremented in onPreExecute only when the task is not cancelled, and decremented in
   * onPostExecute; the Download now button starts a task only while it is zero.
   */
  private static int downloadingCnt = 0;
  /**
   * Static values set by configStrings and shared by every instance; the static assetsDownloaded
   * reads them without an instance.
   */
  public static int expansionVersionInt;
  public static String companyName;
  public static String expansionVersion;
  public static String expansionName;
  public static long expansionSize;
  /**
   * The second dot-separated field of each name is a number, which configStrings parses into
   * expansionVersion and expansionVersionInt.
   */
  private static final String EXPANSION_NAME_PLUTO = "main.1200.com.norvelin.plutosafari.obb";
  private static final String EXPANSION_NAME_HS = "main.2060.com.norvelin.starrynighths.obb";
  private static final String EXPANSION_NAME_MS = "main.2060.com.norvelin.starrynightms.obb";
  private static final String EXPANSION_NAME_COL = "main.2060.com.norvelin.starrynightcol.obb";
  private static final String EXPANSION_NAME_PRO = "main.67007.com.norvelin.skysafari6pro.obb";
  private static final String EXPANSION_NAME_PLUS = "main.67006.com.norvelin.skysafari6plus.obb";
  private static final String EXPANSION_NAME_LITE = "main.67007.com.norvelin.skysafari5.obb";
  private static final String EXPANSION_NAME_STAR_SEEK = "main.66412.com.oriontelescopes.starseek6.obb";
  private static final String EXPANSION_NAME_STELLA_ACCESS = "main.60333.com.meade.stellaaccess.obb";
  private static final String EXPANSION_NAME_SKY_WEEK = "main.130.com.skyandtelescope.skyweek12.obb";
  private static final String EXPANSION_NAME_SKY_PORTAL = "main.3303.com.celestron.skyportal.obb";
  private static final String EXPANSION_NAME_SKY_BOX = "main.1040.com.celestron.skybox.obb";
  /**
   * Expected byte length of each file; while CHECK_OBB_SIZE is true, a file of any other length
   * counts as an incomplete download.
   */
  private static final long EXPANSION_SIZE_PLUTO = 69715719L;
  private static final long EXPANSION_SIZE_HS = 320575544L;
  private static final long EXPANSION_SIZE_MS = 319757607L;
  private static final long EXPANSION_SIZE_COL = 349269451L;
  private static final long EXPANSION_SIZE_PRO = 1880917570L;
  private static final long EXPANSION_SIZE_PLUS = 623337269L;
  private static final long EXPANSION_SIZE_LITE = 261419114L;
  private static final long EXPANSION_SIZE_STAR_SEEK =  505339888L;
  private static final long EXPANSION_SIZE_STELLA_ACCESS = 482549347L;
  private static final long EXPANSION_SIZE_SKY_WEEK = 6760949L;
  private static final long EXPANSION_SIZE_SKY_PORTAL = 253482709L;
  private static final long EXPANSION_SIZE_SKY_BOX = 298032741L;


  /**
   * When true, assetsDownloaded and checkForAssetDownload both report success without looking at
   * storage.
   */
  private static boolean BY_PASS_ASSET_CHECK = false;
  /**
   * Set once in the static initializer and false when CommonActivity.FOR_CHROME is set; in that
   * case only the file's existence is checked.
   */
  private static boolean CHECK_OBB_SIZE;
  /**
   * Base URLs; dataURL is one of these followed by the expansion file name.
   */
  private static final String EXPANSION_AMAZON_URL="https://s3.amazonaws.com/obbdata.example/Android_OBBs/";
  private static final String EXPANSION_CELESTRON_SKYPORTAL_URL="https://software.northstaroptics.example/skyportal/";

  /**
   * Set in the constructor; after a failed download, onPostExecute resets it to the S3 base, so a
   * retry uses that URL even under SKY_PORTAL.
   */
  public String dataURL;

  static{
    CHECK_OBB_SIZE = !CommonActivity.FOR_CHROME;
  }
  // Constructor.
  public AssetUpdater(SkySafariActivity activity, String expectedName,
					  String url, long expectedSize) {
	skySafari = activity;
	// expansionName must already be set by configStrings, because it is dereferenced here. When
	// the name and size match the expected values, the caller's url is used as given. Otherwise
	// SKY_PORTAL picks which base URL the file name is appended to.
	if (expansionName.equals(expectedName) && expectedSize == expansionSize) {
	  //Using expected values to indicate the production OBB file being used.
	  dataURL = url;
	} else {
	  //Using non-production expansion file.
	  //Pulling data from Amazon URL that matches production files for all non-skyportal applications.
	  if (CommonActivity.SKY_PORTAL){
	    System.out.println("If needed, we will download data from Northstar Optics rather than Google.");
	    dataURL = EXPANSION_CELESTRON_SKYPORTAL_URL + expansionName;

      }
	  else{
		System.out.println("If needed, we will download data from Amazon S3 rather than Google.");
		dataURL = EXPANSION_AMAZON_URL + expansionName;
	  }
    }

	// mkdirs creates any missing parent directories and leaves an existing directory as it is.
	File obbRootDir = new File(Environment.getExternalStorageDirectory(),
							   "Android/obb");
	obbDir = new File(obbRootDir, skySafari.getPackageName());
	obbDir.mkdirs();

	// Every dialog in this class uses this listener, so pressing Back ends the process instead of
	// dismissing the dialog; returning false hands all other keys to the default handling.
	backListener = new DialogInterface.OnKeyListener(){
	  @Override
	  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
		  System.exit(-1);
		}
		return(false);
	  }
	};
  }

  public static boolean assetsDownloaded(Context  context) {
    if (BY_PASS_ASSET_CHECK) return true;
    // The Activity is needed only for its package name: the current one is used, else the last one
    // created; with neither, the data counts as missing.
    Activity app = (CommonActivity.currentActivity != null) ?
                           CommonActivity.currentActivity :
                           CommonActivity.lastCreatedActivity;
    if (app == null) return false;

    String obbName = app.getPackageName();
    File obbRootDir = new File(Environment.getExternalStorageDirectory(),
                               "Android/obb");
    File obbDir = new File(obbRootDir, obbName);

	File obbFile = new File(obbDir, expansionName);
    // For example, a partial Plus file of 300000000 bytes fails the comparison with 623337269 and
    // is reported as missing.
    if (CHECK_OBB_SIZE) {
      boolean fileExists = obbFile.exists();
      long fileSize = obbFile.length();
	  return (obbFile.exists() && obbFile.length() == expansionSize);
	} else {
	  return obbFile.exists();
    }
  }

    // Determine the OBB file name based on the company, app and version
  public static void configStrings() {

	// Default company name, replaced below for some flags; it appears in the download-failure
	// message.
	companyName = "Stargazer Software";
	// The flags are tested in this order and the first true one wins; if none is true, the name
	// and size keep their previous values.
	if (CommonActivity.SKY_SAFARI_LITE) {
		expansionName = EXPANSION_NAME_LITE;
		expansionSize = EXPANSION_SIZE_LITE;
	} else if (CommonActivity.SKY_SAFARI_PLUS) {
	  expansionName = EXPANSION_NAME_PLUS;
      expansionSize = EXPANSION_SIZE_PLUS;
	} else if (CommonActivity.SKY_SAFARI_PRO) {
	  expansionName = EXPANSION_NAME_PRO;
      expansionSize = EXPANSION_SIZE_PRO;
	} else if (CommonActivity.SKY_PORTAL) {
	  expansionName = EXPANSION_NAME_SKY_PORTAL;
      expansionSize = EXPANSION_SIZE_SKY_PORTAL;
	  companyName = "Northstar Optics";
	} else if (SkySafariActivity.STARRY_NIGHT_COL) {
	  expansionName = EXPANSION_NAME_COL;
      expansionSize = EXPANSION_SIZE_COL;
	} else if (SkySafariActivity.STARRY_NIGHT_HS) {
	  expansionName = EXPANSION_NAME_HS;
      expansionSize = EXPANSION_SIZE_HS;
	} else if (SkySafariActivity.STARRY_NIGHT_MS) {
	  expansionName = EXPANSION_NAME_MS;
      expansionSize = EXPANSION_SIZE_MS;
	} else if (SkySafariActivity.SKY_WEEK) {
	  expansionName = EXPANSION_NAME_SKY_WEEK;
	  expansionSize = EXPANSION_SIZE_SKY_WEEK;
	} else if (SkySafariActivity.PLUTO_SAFARI) {
	  expansionName = EXPANSION_NAME_PLUTO;
      expansionSize = EXPANSION_SIZE_PLUTO;
	} else if (CommonActivity.SKY_BOX) {
	  expansionName = EXPANSION_NAME_SKY_BOX;
	  expansionSize = EXPANSION_SIZE_SKY_BOX;
	  companyName = "Northstar Optics";
	} else if (SkySafariActivity.STAR_SEEK) {
	  expansionName = EXPANSION_NAME_STAR_SEEK;
	  expansionSize = EXPANSION_SIZE_STAR_SEEK;
	  companyName = "Polaris Instruments";
	} else if (SkySafariActivity.STELLA_ACCESS) {
	  expansionName = EXPANSION_NAME_STELLA_ACCESS;
	  expansionSize = EXPANSION_SIZE_STELLA_ACCESS;
	  companyName = "Zenith Scopes";
	}

    // For "main.67006.com.norvelin.skysafari6plus.obb" this yields "67006" and 67006.
    expansionVersion = expansionName.split("\\.")[1];
	expansionVersionInt = Integer.parseInt(expansionVersion);

  }

    // Static accessor methods.
    public static int downloadingCnt() {  return downloadingCnt; }

    // Check for needed assets at startup.
    public boolean checkForAssetDownload() {

	// Returns false only when the file is missing and there is no network. It returns true even
	// while the download prompt is still open, so true does not mean the data is present.
	if (BY_PASS_ASSET_CHECK) return true;

    DialogInterface.OnClickListener listener;
	String message;

	// Get the app name for the messages
	String appname = SkySafariActivity.appName();

	  // Delete incomplete downloads.
	  File assetFile = new File(obbDir, expansionName);
      // A length mismatch is taken as an interrupted download; the file is deleted so the check
      // below prompts for a new copy, and the message only goes to stdout.
      if (assetFile.exists() && CHECK_OBB_SIZE) {
		if (assetFile.length() != expansionSize) {
		  assetFile.delete();
			String datatobedeleted = skySafari.getString(R.string.assetupdater_datacorrupted) +
									 skySafari.getString(R.string.assetupdater_datatobedeleted);
			message = String.format(datatobedeleted ,appname);
		  System.out.println(message);
		}
      }
      if (!assetFile.exists()) {
		listener = new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog,
							  int which) {
			System.exit(-1);
		  }
		};
		// Without a connection the dialog offers only Exit, and nothing is downloaded.
		if (!Utility.hasNetworkConnection(skySafari, true)) {
			String wificonnectionrequired = skySafari.getString(R.string.assetupdater_wificonnectionrequired);
			message = String.format(wificonnectionrequired, appname);
		  AlertDialog.Builder builder =
			new AlertDialog.Builder(skySafari);
		  builder.setTitle(R.string.assetupdater_connectionproblem);
		  builder.setMessage(message);
		  builder.setNeutralButton(R.string.generic_app_exit,listener);
		  final AlertDialog dialog = builder.create();
		  dialog.setOnKeyListener(backListener);
		  dialog.show();
		  Utility.colorizeDialog(dialog);
		  return false;
		}
		// Download now starts a DataDownloader only if none is running. Exit, or Download now
		// while a download is in progress, ends the process.
		listener = new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog,
							  int which) {
			if (which == DialogInterface.BUTTON_POSITIVE &&
				downloadingCnt == 0)
			  (new DataDownloader()).execute();
			else System.exit(-1);
		  }
		};
		// Whole megabytes, rounded down; for example, 623337269 / 1048576 gives 594.
		long mb = expansionSize/(1024*1024);
			String downloadadditonaldatafiles =  skySafari.getString(R.string.generic_app_downloadadditonaldatafiles);
			String keepactivewhiledownloading = skySafari.getString(R.string.generic_app_keepactivewhiledownloading);
			// The two joined format strings take, in order, the app name, the size in MB and the
			// app name again.
			message = String.format(downloadadditonaldatafiles + keepactivewhiledownloading,
									  appname,mb,appname);

		  AlertDialog.Builder builder =
			new AlertDialog.Builder(skySafari);
		  builder.setTitle(R.string.generic_app_downloadneeded);
		  builder.setMessage(message);
		  builder.setPositiveButton(R.string.generic_app_downloadnow,listener);
		  builder.setNeutralButton(R.string.generic_app_exit,listener);
		  final AlertDialog dialog = builder.create();
		  dialog.setOnKeyListener(backListener);
		  dialog.show();
		  Utility.colorizeDialog(dialog);
      }
	return true;
  }

  /**
   * Assigned in the constructor; shared by the dialogs here and in DataDownloader.
   */
  DialogInterface.OnKeyListener backListener;

  // Method to delete all files in the obb directory except for the current
  // obb expansion file.
  private void deleteOldFiles() {
	// list() gives null if the directory cannot be read, and then nothing is deleted; failed
	// deletes are not reported.
	String[] files = obbDir.list();
	if (files != null) {
	  for (int j = 0; j < files.length; j++) {
		if (!files[j].equals(expansionName)) {
		  File f = new File(obbDir, files[j]);
		  f.delete();
		}
	  }
	}
  }

  // AsyncTask to handle data downloads.
  private class DataDownloader extends AsyncTask<Void,Void,Boolean> {

   	/**
   	 * Acquired in onPreExecute and released in onPostExecute, so it is held for the whole
   	 * download.
   	 */
   	PowerManager.WakeLock wakeLock;

  	@Override
  	protected Boolean doInBackground(Void... arg) {
      // Runs off the UI thread and writes straight to the final file name, passing in the progress
      // dialog set up in onPreExecute.
      File outputFile = new File(obbDir, expansionName);
	  boolean success = Utility.downloadURL(dataURL,
											outputFile.getAbsolutePath(),
											progressDialog);
	  return(Boolean.valueOf(success));
    }

    @Override
    protected void onPostExecute(Boolean success) {
	  // Decremented first, so that a later Download now or a retry finds the counter back at zero.
	  downloadingCnt--;
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
      wakeLock.release();
      if (success.booleanValue()) {

	    	// On success, OBB access is opened first, then the chart assets are refreshed and the
	    	// chart is marked for recomputation.
	    	Utility.initOBBAccess(skySafari);
		SkyChart.refreshAssets(skySafari);
		SkyChart.setNeedsComputation(true);

		// load up settings now that datafile is available
		if (!skySafari.settings.isSettingsLoaded()) {
		  // These two apps load settings from a file passed in by an intent, then delete the file
		  // and clear the path so it is read only once; the other apps load defaults.
		  if (CommonActivity.PLUTO_SAFARI || CommonActivity.SKY_WEEK) {
            if (skySafari.settingsFileFromIntent != null) {
              File f = new File(skySafari.settingsFileFromIntent);
              skySafari.settings.readFromFile(f);
              f.delete();
              skySafari.settingsFileFromIntent = null;
            }
   		  } else {
 		    skySafari.settings.readFromDefaults();
		  }
		}

        if (CommonActivity.STARRY_NIGHT_EDU)
            skySafari.skyGuideController.loadHome();

        // Force a redraw.
		skySafari.chartView.setNeedsDisplay();

		DialogInterface.OnClickListener listener =
		  new DialogInterface.OnClickListener(){
		  @Override
		  public void onClick(DialogInterface dialog,
							  int which){
           			// Runs when the user acknowledges the success alert; SKY_WEEK stops after this
           			// point.
           			if (CommonActivity.SKY_PORTAL){
				  		skySafari.showCEQuickHelp();
					}

			if (CommonActivity.SKY_WEEK)
			  return;

			// Force a reload of orbital elements
			SharedPreferences prefs =
			  PreferenceManager.getDefaultSharedPreferences(skySafari);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// Removing the last update time makes doOrbitalElementCheck treat the orbital elements
			// as stale and reload them.
			prefsEditor.remove(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY);
			prefsEditor.commit();
			skySafari.doOrbitalElementCheck();

			if(CommonActivity.SKY_BOX){
			  skySafari.doPostDownloadSkyBoxTasks();
			}
          }
        };

        String message = skySafari.getString(R.string.assetupdater_additionaldatainuse);

			AlertDialog dialog = Utility.showAlert(skySafari,message,listener);
		// The activity is told when the alert is dismissed and keeps it as its current dialog.
		dialog.setOnDismissListener(skySafari);
		skySafari.currentDialog = dialog;

      } else {
		dataURL = EXPANSION_AMAZON_URL + expansionName;
	 	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
		  @Override
		  public void onClick(DialogInterface dialog,
							  int which){
		    // Retry reruns checkForAssetDownload, which deletes any partial file of the wrong size
		    // and shows the download prompt again.
		    if (which == DialogInterface.BUTTON_POSITIVE)
		      /* retry */
			  checkForAssetDownload();
			else if (which == DialogInterface.BUTTON_NEGATIVE)
			  System.exit(-1);
		  }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);

		builder.setTitle(R.string.generic_app_downloadfailure);

		String message = skySafari.getString(R.string.assetupdater_downfailuremessage) +
		                 companyName + skySafari.getString(R.string.assetupdater_website);

		builder.setMessage(message);
		builder.setNegativeButton(R.string.generic_app_exit,listener);
		builder.setPositiveButton(R.string.generic_app_retry,listener);
		AlertDialog dialog =  builder.create();
		dialog.setOnKeyListener(backListener);
		dialog.show();
		Utility.colorizeDialog(dialog);
		dialog.setOnDismissListener(skySafari);
        skySafari.currentDialog = dialog;
      }
  }

  @Override
	protected void onPreExecute() {

	  // Runs on the UI thread before doInBackground. Deleting the other files first means the
	  // space they free counts in the check below.
	  deleteOldFiles();

	  System.out.println("Downloading data from: " + dataURL);

		  Environment.getExternalStorageState();
		  StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		  // Free bytes are available blocks times block size; for example, 100000 blocks of 4096
		  // bytes give 409600000, too little for the 623337269-byte Plus file.
		  long availableBlocks = stat.getAvailableBlocks();
		  long blockSize = stat.getBlockSize();
		  if (expansionSize > (availableBlocks * blockSize)) {
			// not enough space to download the data file
			long mb = expansionSize / (1024*1024);
			String notenoughspacemessage = skySafari.getString(R.string.generic_app_notenoughspacemessage);
			String message = String.format(notenoughspacemessage, mb);
		    DialogInterface.OnClickListener listener =
			  new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog,
								  int which) {
				System.exit(-1);
			  }
			};
		    AlertDialog.Builder builder = new AlertDialog.Builder(skySafari);
			builder.setTitle(R.string.generic_app_downloadproblem);
			builder.setMessage(message);
			builder.setNegativeButton(R.string.generic_app_exit,listener);
			AlertDialog dialog = builder.create();
			dialog.setOnKeyListener(backListener);
			dialog.show();
			Utility.colorize(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getRootView(),true,false);
			dialog.setOnDismissListener(skySafari);
			skySafari.currentDialog = dialog;
			// Cancelling here means the task skips onPostExecute, so downloadingCnt and the wake
			// lock are left untouched.
			cancel(false);
		  }
	  if (!isCancelled()) {
	    // A nonzero count means another download is still running; the toast shows how many.
	    if (downloadingCnt != 0) {
		    String downloadingCntMsg = skySafari.getString(R.string.assetupdater_downloadingCnt) + downloadingCnt;
			Toast.makeText(skySafari,downloadingCntMsg,Toast.LENGTH_LONG).show();
		}
	    downloadingCnt++;
	    PowerManager pm = (PowerManager)
	      skySafari.getSystemService(Context.POWER_SERVICE);
	    // A dim screen lock keeps the device awake for the length of the download.
	    wakeLock =
	      pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SkySafari: Data Download");
	    wakeLock.acquire();
	    /* Show the progress dialog */
	    progressDialog = new SSProgressDialog(skySafari);
	    progressDialog.setIndeterminate(false);
	    progressDialog.setCancelable(false);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setTitle(skySafari.getString(R.string.assetupdater_downloadingfiles));
	    progressDialog.setMax(10000);
	    // An empty number format hides the numeric counter, so only the bar is shown.
	    progressDialog.setProgressNumberFormat("");
	    progressDialog.show();
	  }
	}
  }
}
