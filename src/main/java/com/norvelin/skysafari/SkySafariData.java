/*
 * Process-wide holder for the app's data files: it decides whether the downloadable data is
 * present, runs the download flow with its dialogs, and serves asset listings and file descriptors
 * from whichever data location owns a path. getInstance creates the single instance lazily, and
 * initialize must then build the SkySafariDataLocationManager before the download, listing and
 * open methods can find anything. assetDownloadStartIfNecessary records the activity and goes
 * through assetDownloadContinue to assetDownloadStart, which checks network and free space and
 * then asks the user to start a SkySafariDataDownloader. The downloader's callbacks share the
 * downloadingAssets flag and the dataDownloader field with the outer instance, clear them when
 * quitting, and on success refresh the chart, load settings and show a completion alert.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

public class SkySafariData {

  ////////////////////////////////////////////////////////////////////
  //
  // BEGIN variables
  //
  //////////////////////////////////////////////////////////////////

  private static String TAG = "SkySafariData";

  public static String SKYSAFARIDATA_PREFIX = "file:///skysafaridata/";

  private static SkySafariData currentInstance = null;

  private Context context = null;
  private SkySafariActivity skySafariActivity = null;
  /**
   * Set by assetDownloadContinue before the dialogs are shown, and cleared only by quittingEarly
   * or a successful onPostExecute; while it is set assetDownloadContinue does nothing.
   */
  private boolean downloadingAssets = false;
  /**
   * Non-null while a download task exists; the dialog's download button starts a new task only
   * when this is null, and onDestroy cancels whatever is held here.
   */
  private DataDownloaderAsyncTask dataDownloader = null;

  // data location manager for downloading outside app package
  private SkySafariDataLocationManager skySafariDataLocationMgr = null;

  //
  ///////////////////////////////////////////////////////////////////
  //
  // END variables
  //
  ////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////////
  //
  // BEGIN STATIC methods
  //
  //////////////////////////////////////////////////////////////////

  public static SkySafariData getInstance() {
     
    // Lazily creates the instance on first use; a caller must still call initialize before the
    // data methods return anything but false, null or an empty listing.
    if (currentInstance == null) {
      onCreateInstance();
    }
    return currentInstance;
  }

  public static void onCreateInstance() {
    // Any previous instance is torn down first, so its running download is cancelled and its wake
    // lock released before being replaced.
    destroyInstance();
    currentInstance = new SkySafariData();
  }

  public static void destroyInstance() {
    if (currentInstance != null) {
       
      // onDestroy cancels the download and drops the activity reference; the static field is
      // cleared afterwards in every case.
      currentInstance.onDestroy();
    }
    currentInstance = null;
  }

  //
  ///////////////////////////////////////////////////////////////////
  //
  // END STATIC methods
  //
  ////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////////
  //
  // BEGIN INSTANCE methods
  //
  //////////////////////////////////////////////////////////////////

  public boolean assetsDownloaded() {
    // Without a location manager (initialize not yet called) the data are reported as not
    // downloaded.
    if (skySafariDataLocationMgr != null) {
      return skySafariDataLocationMgr.locationsReady();
    }

    return false;
  }

  public boolean assetsDownloadedForPartialPath(String partialPath) {

    if (skySafariDataLocationMgr != null) {
      // Asks the manager whether the location responsible for this partial path is ready; false
      // when there is no manager.
      return skySafariDataLocationMgr.locationReadyForAssetPath(partialPath);
    }

    return false;
  }

  public void assetDownloadStartIfNecessary(SkySafariActivity activity) {
    // save reference to the activity
    skySafariActivity = activity;
    // Goes through assetDownloadContinue so the downloadingAssets flag prevents a second prompt
    // while one is already in progress.
    assetDownloadContinue();
  }

  private boolean assetDownloadStart() {

    // Clearing the reference here lets the download button create a fresh task, including when
    // this is reached again from the failure dialog's retry button.
    dataDownloader = null;

    if (skySafariActivity == null) {
      return false;
    }

    final String appName = SkySafariActivity.appName();

    // listener for exit from activity
    final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // Exiting the process is the only way out of each of these dialogs; none offers to
        // continue without the data.
        System.exit(-1);
      }
    };

    // listener to intercept back key
    final DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
        // Back exits the process; other keys return false so the dialog handles them as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          System.exit(-1);
        }
        return false;
      }
    };

    // check for an Internet connection in case we have to download assets
    boolean hasInternetConnection = Utility.hasNetworkConnection(skySafariActivity, false);
    // With no network the user can only exit, and the method returns false without touching the
    // location manager.
    if (!hasInternetConnection) {
      String message = String.format(skySafariActivity.getString(R.string.assetupdater_internetconnectionrequired),
                                     appName);

      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(skySafariActivity);
      alertBuilder.setTitle(R.string.assetupdater_connectionproblem);
      alertBuilder.setMessage(message);
      alertBuilder.setNeutralButton(R.string.generic_app_exit, exitListener);

      AlertDialog alert = alertBuilder.create();
      alert.setOnKeyListener(backKeyListener);
      alert.show();
      Utility.colorizeDialog(alert);

      return false;
    }

    // make sure OBB dir, if any, is free of junk
    skySafariDataLocationMgr.deleteStaleFilesFromObbDir();

    // make sure there's enough room on the SD card to download the assets
    long ourSizeInBytes = skySafariDataLocationMgr.locationsUnreadySize();
    // Integer division truncates for display, e.g. 500000000 bytes gives 476 MB; the comparison
    // below uses the exact byte counts.
    long ourSizeInMB = ourSizeInBytes / (1024L * 1024L);
    long freeSizeInBytes = Utility.getExternalStorageDirAvailableBytes(skySafariActivity);

    // Compares the bytes still needed by unready locations with the free bytes reported for
    // external storage; equal values pass.
    if (ourSizeInBytes > freeSizeInBytes) {
      String message = String.format(skySafariActivity.getString(R.string.generic_app_notenoughspacemessage),
                                     ourSizeInMB);
      AlertDialog.Builder builder = new AlertDialog.Builder(skySafariActivity);
      builder.setTitle(R.string.generic_app_downloadproblem).setMessage(message);
      builder.setNegativeButton(R.string.generic_app_exit, exitListener);

      AlertDialog alert = builder.create();
      alert.setOnKeyListener(backKeyListener);
      alert.show();
      // BUTTON2 is the negative button, which is the exit button set just above.
      Button b = alert.getButton(DialogInterface.BUTTON2);
      Utility.colorize(b.getRootView(), true, false);
      alert.setOnDismissListener(skySafariActivity);

      // Stored on the activity, which is also registered as the dismiss listener, presumably so it
      // can track the open dialog.
      skySafariActivity.currentDialog = alert;

      return false;
    }

    // listener for the actual start of the download
    DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // start only if not already downloading, otherwise exit
        if (whichButton == DialogInterface.BUTTON1 && dataDownloader == null) {
          if (skySafariActivity != null) {
            // create the downloader task and start the download
            dataDownloader = new SkySafariDataDownloader();
            // The manager prepares the unready locations and adds their downloads to the task
            // before execute is called, so the task has work when it runs.
            skySafariDataLocationMgr.locationsPrepareAndAddToTaskIfNecessary(dataDownloader);
            dataDownloader.execute();
          }
        } else {
          System.exit(-1);
        }
      }
    };

    // start building the asset download dialog
    String message = String.format(skySafariActivity.getString(R.string.generic_app_downloadadditonaldatafiles) +
                                   skySafariActivity.getString(R.string.generic_app_keepactivewhiledownloading), appName, ourSizeInMB, appName);

    AlertDialog.Builder builder = new AlertDialog.Builder(skySafariActivity);
    builder.setTitle(R.string.generic_app_downloadneeded).setMessage(message);

    // set up the buttons
    builder.setPositiveButton(R.string.generic_app_downloadnow, downloadListener);
    // The neutral exit button shares the download listener; its click is not BUTTON1, so it takes
    // the exit branch.
    builder.setNeutralButton(R.string.generic_app_exit, downloadListener);

    AlertDialog alert = builder.create();
    alert.setOnKeyListener(backKeyListener);
    alert.show();
    Utility.colorizeDialog(alert);

    // True only means the download prompt is showing, not that any download has started.
    return true;
  }

  public void assetDownloadContinue() {
    // Needs an activity from assetDownloadStartIfNecessary; the flag is set even when
    // assetDownloadStart returns false, so a later call does not prompt again until the flag is
    // cleared.
    if (skySafariActivity != null && !downloadingAssets) {
      if (!assetsDownloaded()) {
        downloadingAssets = true;
        assetDownloadStart();
      }
    }
  }
  
  void initialize(Context context1) {
    context = context1;
    // Downloaded data live in an "obb" folder under the external files directory reported for this
    // context.
    File obbDirectory = new File(Utility.getExternalFilesDirFromActivity(context), "obb");

    skySafariDataLocationMgr = new SkySafariDataLocationManager(context, obbDirectory);
    // The manager's own initialize runs right after construction, before any other method here can
    // use it.
    skySafariDataLocationMgr.initialize();
  }

  public String[] listAssetsForDir(String assetsSubDir) {

    if (skySafariDataLocationMgr != null) {
      // ask SkySafariDataLocationManager for a SkySafariDataLocation corresponding to the directory
      SkySafariDataLocation dataLocationForSubDir = skySafariDataLocationMgr.locationFromAssetPath(assetsSubDir);

      // if there was one, ask it for the listing
      if (dataLocationForSubDir != null) {
        // The location chosen for the subdirectory does the listing; its result is returned as is,
        // which can be null for the assets location.
        return dataLocationForSubDir.listAssetsForDir(assetsSubDir);
      }
    }

    // An empty array is returned when there is no manager or no location claims the path.
    return new String[0];
  }

  void onDestroy() {
    if (dataDownloader != null) {
      // The progress dialog is detached before cancelling so the cancelled task no longer refers
      // to it.
      dataDownloader.setProgressDialog(null);
      // AsyncTask does not call onPostExecute after a cancel, so the wake lock normally released
      // there is released here instead.
      dataDownloader.cancel(true);
      if (dataDownloader instanceof SkySafariDataDownloader) {
        PowerManager.WakeLock wl = ((SkySafariDataDownloader) dataDownloader).wl;
        if (wl != null && wl.isHeld()) {
          wl.release();
        }
      }
    }
    // Clearing the activity makes quittingEarly return true in any downloader callback that still
    // runs.
    context = null;
    skySafariActivity = null;
  }

  /*
  Return an AssetFileDescriptor from the OBB directory (if any), or the regular assets folder,
  dependent on whether the data files have been
  delivered by a download to the OBB directory or not.
   */
  public AssetFileDescriptor openFd(String pathName) {
    AssetFileDescriptor result = null;
    // test to see if the file is in our assets
    try {
      // try opening the full path name
      if (skySafariDataLocationMgr != null) {
        // The location is looked up with the full path, prefix included; only the lookup inside
        // that location uses the stripped path.
        SkySafariDataLocation dataLocationForPathName = skySafariDataLocationMgr.locationFromAssetPath(pathName);
        if (dataLocationForPathName != null) {
          String relativePath = pathName;
          if (pathName.startsWith(SKYSAFARIDATA_PREFIX)) {
            relativePath = pathName.substring(SKYSAFARIDATA_PREFIX.length());
          }
          result = dataLocationForPathName.openFdForAssetAtPath(relativePath);
          // A second attempt is made with Utility.urlDecode applied, but only when that changes
          // the path, so the same open is never repeated.
          if (result == null) {
            String alternateRelativePath = Utility.urlDecode(relativePath);
            if (!alternateRelativePath.equals(relativePath)) {
              result = dataLocationForPathName.openFdForAssetAtPath(alternateRelativePath);
            }
          }
        }
      }
    } catch (IOException e) {
       
      // An IOException from either attempt is logged and the method returns null, the same as a
      // missing file.
      Log.e(TAG, "openFd: error opening " + pathName);
      System.out.println(e);
    }

    return result;
  }

  //
  ///////////////////////////////////////////////////////////////////
  //
  // END INSTANCE methods
  //
  ////////////////////////////////////////////////////////////////////
  
  ////////////////////////////////////////////////////////////////////
  //
  // BEGIN class SkySafariDataDownloader
  //
  //////////////////////////////////////////////////////////////////
  private class SkySafariDataDownloader extends DataDownloaderAsyncTask {


    /**
     * Acquired in onPreExecute and released in onPostExecute, or in onDestroy when the task is cancelled.
     */
    PowerManager.WakeLock wl;

    ///////////////////////////////////////////////////////////////////
    //
    // BEGIN private methods
    //
    ////////////////////////////////////////////////////////////////////

    private boolean quittingEarly() {
      // A cancelled task or a detached activity both count as quitting.
      if (isCancelled() || skySafariActivity == null) {
        // ask for new asset download on next restart
        dataDownloader = null;
        downloadingAssets = false;
        return true;
      }

      return false;
    }

    //
    ///////////////////////////////////////////////////////////////////
    //
    // END private methods
    //
    ////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////
    //
    // BEGIN protected methods
    //
    ////////////////////////////////////////////////////////////////////
    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(Boolean success) {
       
      // The progress dialog is dismissed and the wake lock released before the quitting check, so
      // both happen even when the rest is skipped.
      if (downloadProgressDialog != null) {
        downloadProgressDialog.dismiss();  downloadProgressDialog = null;
      }
      wl.release();

      // After onDestroy the activity is gone, so no dialogs or settings work may follow.
      if (quittingEarly()) {
        return;
      }

      // listener to intercept back key
      final DialogInterface.OnKeyListener backKeyListener= new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.exit(-1);
          }
          return false;
        }
      };


      // update our file locations
      skySafariDataLocationMgr.locationsPrepare();

      // check to see if it looks like it worked
      if (!success && !assetsDownloaded()) {
         
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == DialogInterface.BUTTON1) {
              // Retry calls assetDownloadStart directly; downloadingAssets is still set, so
              // assetDownloadContinue could not be used here.
              assetDownloadStart();
            } else if (whichButton == DialogInterface.BUTTON2) {
              System.exit(-1);
            }
          }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(skySafariActivity);
        String message = skySafariActivity.getString(R.string.assetupdater_downfailuremessage) +
            "Example Astronomy Co" +
            skySafariActivity.getString(R.string.assetupdater_website);
        builder.setTitle(R.string.generic_app_downloadfailure).
            setMessage(message).
            setNegativeButton(R.string.generic_app_exit, buttonListener).
            setPositiveButton(R.string.generic_app_retry, buttonListener);
        AlertDialog alert = builder.create();
        alert.setOnKeyListener(backKeyListener);
        alert.show();
        Utility.colorizeDialog(alert);
        // The failure dialog is registered with the activity like the other dialogs.
        alert.setOnDismissListener(skySafariActivity);
        skySafariActivity.currentDialog = alert;

      } else {
        // restart the engine
        downloadingAssets = false;

        // The chart reloads its assets and is marked for recomputation so the newly available data
        // are used.
        SkyChart.refreshAssets(skySafariActivity);
        SkyChart.setNeedsComputation(true);
         
        
        // load the settings if they haven't been loaded yet
        if (!skySafariActivity.settings.isSettingsLoaded()) {
          // These editions load settings from a file path passed in by an intent; the others read
          // stored defaults.
          if (CommonActivity.PLUTO_SAFARI || CommonActivity.SKY_WEEK) {
            if (skySafariActivity.settingsFileFromIntent != null) {

              File configFile = new File(skySafariActivity.settingsFileFromIntent);
              // read settings from the config file
              skySafariActivity.settings.readFromFile(configFile);
              // The file is deleted and the path cleared after reading, so the same settings file
              // is applied only once.
              configFile.delete();
              skySafariActivity.settingsFileFromIntent = null;
            }
          } else {
            // try to read the settings from the shared preferences
            skySafariActivity.settings.readFromDefaults();
          }
        }

        // load home view for editions with three-step UI
        
        if (CommonActivity.STARRY_NIGHT_EDU) {
          // Only the edition flagged STARRY_NIGHT_EDU loads its home view here.
          skySafariActivity.skyGuideController.loadHome();
        }
        
        // trigger a render to show actual images
        skySafariActivity.chartView.setNeedsDisplay();

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            if (CommonActivity.SKY_PORTAL) {
                skySafariActivity.showCEQuickHelp();
            }
            
            if (!CommonActivity.SKY_WEEK) {
              //reset orbital elements update, which will trigger dialog
               
              SharedPreferences prefs =
                  PreferenceManager.getDefaultSharedPreferences(skySafariActivity);
              SharedPreferences.Editor editor = prefs.edit();
              editor.remove(SkySafariActivity.LAST_ORBIT_UPDATE_TIME_KEY);
              // commit writes synchronously, so the removed timestamp is gone before
              // doOrbitalElementCheck reads the preferences on the next line.
              editor.commit();
              
              // check for updated orbital element files
              skySafariActivity.doOrbitalElementCheck();
              
              // handle any post-download SkyBox tasks
              if (CommonActivity.SKY_BOX)
                 skySafariActivity.doPostDownloadSkyBoxTasks();
            }
          }
        };
         
        String message = skySafariActivity.getString(R.string.assetupdater_additionaldatainuse);
        // The follow-up tasks run only when the user presses the alert's button, not when the
        // download finishes.
        AlertDialog alert = Utility.showAlert(skySafariActivity, message, buttonListener);
        alert.setOnDismissListener(skySafariActivity);
        skySafariActivity.currentDialog = alert;
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPreExecute() {
      if (quittingEarly()) {
        return;
      }
      // A screen-dim wake lock keeps the device awake for the length of the download;
      // onPostExecute or onDestroy releases it.
      PowerManager pm = (PowerManager)skySafariActivity.getSystemService(Context.POWER_SERVICE);
      wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
          "SkySafari: Data Download");
      wl.acquire();

       

      // create the progress dialog
      // (don't dismiss the progress dialog during the activity pause/resume cycle)
      downloadProgressDialog = new SSProgressDialog(skySafariActivity);
      downloadProgressDialog.setIndeterminate(false);
      // The progress dialog cannot be cancelled by the user, so the only ways out are completion
      // or the activity being destroyed.
      downloadProgressDialog.setCancelable(false);
      downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      downloadProgressDialog.setTitle(skySafariActivity.getString(R.string.assetupdater_downloadingfiles));
      downloadProgressDialog.setMax(10000);
      // An empty number format stops the dialog from showing a raw count against the 10000
      // maximum.
      downloadProgressDialog.setProgressNumberFormat("");
      downloadProgressDialog.show();
    }
    
    //
    ///////////////////////////////////////////////////////////////////
    //
    // END protected methods
    //
    ////////////////////////////////////////////////////////////////////
  }

  ////////////////////////////////////////////////////////////////////
  //
  // END class SkySafariDataDownloader
  //
  //////////////////////////////////////////////////////////////////

}
