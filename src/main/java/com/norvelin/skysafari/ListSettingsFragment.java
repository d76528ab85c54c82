/*
 * Displays and edits the settings of one list of sky objects, which is either a plain object list
 * or an observing list loaded through the Parse cloud service. When both are set, each branch
 * below uses the object list. Radio buttons write a numeric sort type back to whichever list is
 * present. The checkbox saves or clears the highlighted list name in the default shared
 * preferences. The buttons turn an object list into an observing list, export an observing list
 * through a cloud function and share it, or download DSS images one object at a time in a
 * background task. Static helpers map between localized sort-key names and sort types through two
 * parallel arrays.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Settings screen that acts as the single click listener for every button, checkbox and radio
 * button it inflates.
 */
public class ListSettingsFragment extends CustomTitleFragment implements Constants, View.OnClickListener {

    /**
     * Sort type codes listed in the same order as the names from getSortKeyNames, so index i in
     * both belongs to one sort key. The codes are not ascending: the name at index 6 is
     * constellation and maps to 10, and azimuth at index 12 maps to 8. These are the same codes
     * that onClick assigns and that onCreateView switches on, so all three must change together.
     */
    private static int [] sortTypes = new int [] {
            0,
            1,
            2,
            3,
            4,
            5,
            10, // constellation
            11, // riseTime
            13, // transitTime
            12, // setTime
            6,
            7,
            8,
            9,
            14, // by date
    };

    /**
     * Neither list is assigned in this class, so at least one is expected to be set before
     * onCreateView runs. Otherwise no sort button is checked and the highlight checkbox stays
     * unset.
     */
    ObjectList objectList;
    ObservingList observingList;
    /**
     * Serves as the highlight key for an object list. onCreateView replaces it with the observing
     * list's title when an observing list is present.
     */
    String listTitle;

    private CheckBox  highlightListCB;
    private Button    makeObservingListBtn;
    private Button    emailListBtn;
    private Button    downloadDSSImagesBtn;

    private RadioButton defaultOrderRB;
    private RadioButton properNameRB;
    private RadioButton catalogNumberRB;
    private RadioButton numberThenNameRB;
    private RadioButton visualMagnitudeRB;
    private RadioButton distanceRB;
    private RadioButton constellationRB;
    private RadioButton riseTimeRB;
    private RadioButton transitTimeRB;
    private RadioButton setTimeRB;
    private RadioButton rightAscensionRB;
    private RadioButton declinationRB;
    private RadioButton azimuthRB;
    private RadioButton altitudeRB;
		private RadioButton dateRB;


    /**
     * Checks for a network connection first and shows an alert instead of starting when there is
     * none. Each call starts a new FileDownloader task.
     */
    private void downloadDSSImages()
    {
        if (!Utility.hasNetworkConnection(getActivity(), false)) {
            String alertTitle = getString(R.string.listSettings_dssDownloadAlertTitle);
            String alertMessage = getString(R.string.listSettings_noInternetMsg);
            Utility.showAlert(getActivity(), alertTitle, alertMessage, null);
            return;
        }

        FileDownloader fileDownloader = new FileDownloader();
        fileDownloader.execute();
    }


    /**
     * Downloads the DSS image for each object of the observing list in sorted order while a
     * progress dialog shows one step per object. The downloading flag is the loop condition and is
     * shared between threads: the dialog's cancel listener on the UI thread clears it, and so does
     * a cache overflow in the background loop. Either one stops the loop before the next object.
     */
    private class FileDownloader extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        private boolean downloading;
        private boolean downloadCancelled;
        private boolean downloadOverflowed;
        private ArrayList<SkyObjectHashMap> sortedSkyObjects;

        public FileDownloader()
        {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Tell the app to ignore the back button while the downloader is downloading.
            SkySafariActivity.currentInstance.ignoreBackButton = true;

            downloading = true;
            downloadCancelled = false;
            downloadOverflowed = false;

            // Taken once before the background work starts, so the loop and the dialog's maximum
            // use the same list.
            sortedSkyObjects = observingList.getSortedObjects();

            int style = SSProgressDialog.STYLE_HORIZONTAL;
            progressDialog = new SSProgressDialog(SkySafariActivity.currentInstance);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(style);
            progressDialog.setTitle(R.string.listSettings_downloadDSSImagesBtnTitle);

            // One progress step per object. The loop advances progress only for objects whose ID
            // is not null.
            progressDialog.setMax(sortedSkyObjects.size());

            progressDialog.show();
            Utility.colorizeDialog(progressDialog);

            // Cancelling the dialog dismisses it and clears downloading. The loop then ends after
            // the object it is working on, and onPostExecute shows the cancelled message instead
            // of dismissing the dialog again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    downloadCancelled = true;
                    downloading = false;
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            int progress = 0;

            // Runs until the list is used up or downloading turns false, whether from a cancel or
            // from a cache overflow.
            for (Iterator<SkyObjectHashMap> iterator = sortedSkyObjects.iterator(); downloading && iterator.hasNext(); ) {
                SkyObjectHashMap skyObjectHashMap = iterator.next();
                SkyObjectID skyObjectID = skyObjectHashMap.getSkyObjectID();
                final String objectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID,
                        SkyObject.kObjectNameStyleCatalogThenCommon);
                if (skyObjectID != null) {
                    DSS_DownloadInfo downloadInfo = new DSS_DownloadInfo();
                    // The download info starts with the view's size and the object's name. After
                    // getInfoForDSSDownload, it supplies the imagePath and downloadUrl used below.
                    // The boolean returned decides between downloading and skipping.
                    downloadInfo.displayWidth = mainView.getWidth();
                    downloadInfo.displayHeight = mainView.getHeight();
                    downloadInfo.objectName = objectName;

                    boolean dss_downloadRequired = DSSViewerFragment.getInfoForDSSDownload(skyObjectID, downloadInfo);
                    final String title = String.format(
                            getString(dss_downloadRequired ? R.string.listSettings_downloadingTitle : R.string.listSettings_skippingTitle),
                            objectName);
                    // The dialog title must be changed on the UI thread, so the update is posted
                    // there. The final copy of the title lets the Runnable use it.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setTitle(title);
                        }
                    };
                    getActivity().runOnUiThread(runnable);
                    if (dss_downloadRequired) {
                        File file = new File(downloadInfo.imagePath);
                        // A file that is already on disk is not downloaded again. That case and
                        // the skipped-object case each pause for 200 ms, which leaves each title
                        // visible briefly.
                        if (!file.exists()) {
                            Log.i("ListSettingsFragment", "Downloading from: " + downloadInfo.downloadUrl);
                            Log.i("ListSettingsFragment", String.format("Downloading to: %s", downloadInfo.imagePath));
                            // The cache is flushed only after a successful download. A true result
                            // marks an overflow and ends the loop, which later shows the overflow
                            // alert. A failed download simply moves on to the next object.
                            if (Utility.downloadURL(downloadInfo.downloadUrl, downloadInfo.imagePath, null)) {
                                downloadOverflowed = Utility.flushDSSCache(false);
                                if (downloadOverflowed)
                                    downloading = false;
                            }
                        } else {
                            Utility.sleep(200);
                        }
                    } else {
                        Utility.sleep(200);
                    }
                    ++progress;
                    progressDialog.setProgress(progress);
                }
            }
            // Marks the run finished whatever ended the loop. The returned value is always true
            // and onPostExecute ignores it.
            downloading = false;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean dummyResult) {
            // Let the back button work again.
            SkySafariActivity.currentInstance.ignoreBackButton = false;
            // Three outcomes. After a cancel the dialog is already gone, so only the cancelled
            // alert is shown. Otherwise the dialog is dismissed, and the overflow alert follows
            // only if the cache flush reported an overflow.
            if (downloadCancelled) {
                String alertTitle = getString(R.string.listSettings_dssDownloadAlertTitle);
                String alertMessage = getString(R.string.listSettings_downloadDSSCancelledMsg);
                Utility.showAlert(getActivity(), alertTitle, alertMessage, null);
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (downloadOverflowed) {
                    String alertTitle = getString(R.string.listSettings_dssDownloadAlertTitle);
                    String alertMessage = getString(R.string.listSettings_downloadDSSOverflowedMsg);
                    Utility.showAlert(getActivity(), alertTitle, alertMessage, null);
                }
            }
        }
    }


    /**
     * Exports the observing list as XML through the cloud function "exportObservingList" and
     * offers it through a share chooser. A list without an object ID is treated as not yet saved
     * and gets an alert instead. The spinner shown before the call is hidden first in the callback
     * on both the success and the error path.
     */
    private void emailList() {
        final String listID = observingList.getObjectId();
        final String listTitle = observingList.getTitle();
        if (listID == null) {
            String alertTitle = getString(R.string.listSettings_emailListBtnTitle);
            String alertMessage = String.format(getString(R.string.listSettings_emailListDoesntExistMsg), listTitle);
            Utility.showAlert(getActivity(), alertTitle, alertMessage, null);
        } else {
            SCParse.inst().showSpinner(true);
            // Builds a map with one entry: the list ID, the only parameter passed to the cloud
            // function.
            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("observingListID", listID);
            }};
            ParseCloud.callFunctionInBackground("exportObservingList", params, new FunctionCallback<String>() {
                @Override
                public void done(String xmlString, ParseException parseError) {
                    SCParse.inst().showSpinner(false);
                    if (parseError == null) {
                        try {
                            // The export is saved in the app cache directory as "<list
                            // title>.skylist". The share intent points at it through a content URI
                            // built from CachedFileProvider's authority and the file name, so that
                            // class must serve files from that same directory.
                            File shareFile = new File(getActivity().getCacheDir(), listTitle + ".skylist");
                            PrintWriter printWriter = new PrintWriter(shareFile);
                            printWriter.print(xmlString);
                            printWriter.close();

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("application/x-skysafari_list");
                            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.observingList_emailtitle), listTitle));
                            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.observingList_emailcontent));
                            // The chooser opens only when the written file exists. Otherwise
                            // nothing visible happens.
                            if (shareFile.exists()) {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/" + shareFile.getName()));
                                startActivity(Intent.createChooser(intent, getString(R.string.observingList_sendObservingList)));
                            }
                        } catch (IOException exception) {
                            String alertTitle = getString(R.string.listSettings_emailListBtnTitle);
                            Utility.showAlert(getActivity(), alertTitle, exception.getLocalizedMessage(), null);
                            Log.e("ListSettingsFragment", exception.getLocalizedMessage());
                        }
                    } else {
                        // A cloud-function failure is reported with the error's own message, and
                        // no file is written.
                        String alertTitle = getString(R.string.listSettings_emailListBtnTitle);
                        Utility.showAlert(getActivity(), alertTitle, parseError.getLocalizedMessage(), null);
                        Log.e("ListSettingsFragment", parseError.getLocalizedMessage());
                    }
                }
            });
        }
    }


	  /**
	   * A single preference key stores the highlighted list name, so highlighting one list
	   * replaces any other. Unchecking removes the key no matter which list it named. When the box
	   * is checked but neither list is set, the commit writes nothing.
	   */
	  private void highlightList() {
	  	//get an editor for the Shared Preferences
	  	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	  	SharedPreferences.Editor editor = preferences.edit();

	  	//now set its value

      if (highlightListCB.isChecked()) {
          if (objectList != null) {
              // An object list is identified by listTitle and an observing list by getListName.
              // onCreateView uses these same values when it checks isListHighlighted.
              editor.putString("HighlightedListName", listTitle);
          } else if (observingList != null) {
              editor.putString("HighlightedListName", observingList.getListName());
          }
      } else {
          editor.remove("HighlightedListName");
      }

	  	//commit the edits
	  	editor.commit();
	  	// commit writes synchronously, so the stored value is in place before the activity is
	  	// asked to refresh.
	  	SkySafariActivity.currentInstance.refreshHighlightedList();
	  }


    /**
     * Used only for object lists; onCreateView hides this button when an observing list is shown.
     */
    private void makeIntoObservingList() {
        ObservingListsMgr.makeIntoObservingList(objectList);
    }

    /**
     * Compares the clicked view by identity against each stored field. Action buttons act at once,
     * while radio buttons only choose a sort code, which is written once at the end. For example,
     * setTimeRB gives 12 and transitTimeRB gives 13, matching the sortTypes entries and the switch
     * in onCreateView.
     */
    @Override
    public void onClick(View v) {
        boolean listSortOrderChanged = false;
        int listSortOrder = 0;

        if (v == makeObservingListBtn) {
            makeIntoObservingList();
        } else if (v == emailListBtn) {
            emailList();
        } else if (v == downloadDSSImagesBtn) {
            downloadDSSImages();
        } else if (v == highlightListCB) {
            highlightList();
        } else if (v == defaultOrderRB) {
            listSortOrderChanged = true;
            listSortOrder = 0;
        } else if (v == properNameRB) {
            listSortOrderChanged = true;
            listSortOrder = 1;
        } else if (v == catalogNumberRB) {
            listSortOrderChanged = true;
            listSortOrder = 2;
        } else if (v == numberThenNameRB) {
            listSortOrderChanged = true;
            listSortOrder = 3;
        } else if (v == visualMagnitudeRB) {
            listSortOrderChanged = true;
            listSortOrder = 4;
        } else if (v == distanceRB) {
            listSortOrderChanged = true;
            listSortOrder = 5;
        } else if (v == constellationRB) {
            listSortOrderChanged = true;
            listSortOrder = 10;
        } else if (v == riseTimeRB) {
            listSortOrderChanged = true;
            listSortOrder = 11;
        } else if (v == transitTimeRB) {
            listSortOrderChanged = true;
            listSortOrder = 13;
        } else if (v == setTimeRB) {
            listSortOrderChanged = true;
            listSortOrder = 12;
        } else if (v == rightAscensionRB) {
            listSortOrderChanged = true;
            listSortOrder = 6;
        } else if (v == declinationRB) {
            listSortOrderChanged = true;
            listSortOrder = 7;
        } else if (v == azimuthRB) {
            listSortOrderChanged = true;
            listSortOrder = 8;
        } else if (v == altitudeRB) {
            listSortOrderChanged = true;
            listSortOrder = 9;
        } else if (v == dateRB) {
					listSortOrderChanged = true;
					listSortOrder = 14;
				}

        // An object list takes the code directly in its field, while an observing list goes
        // through setSortType. The code is stored on the list; nothing is re-sorted here.
        if (listSortOrderChanged) {
            if (objectList != null) {
                objectList.sortType = listSortOrder;
            } else if (observingList != null) {
                observingList.setSortType(listSortOrder);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mainView is also read by the download task for the display width and height, so the task
        // must run after this view exists.
        mainView = inflater.inflate(R.layout.list_settings, container, false);

        if (observingList != null) {
            listTitle = observingList.getTitle();
        }

        // The title comes from the observing list, or else from any listTitle set beforehand. If
        // neither exists, the generic settings title is used.
        installCustomTitle(listTitle != null ? listTitle : getString(R.string.listSettings_listSettingsTitle));

        highlightListCB = (CheckBox) mainView.findViewById(R.id.listSettings_highlightListCB);
        makeObservingListBtn = (Button)mainView.findViewById(R.id.listSettings_makeObservingListBtn);
        emailListBtn = (Button)mainView.findViewById(R.id.listSettings_emailListBtn);
        downloadDSSImagesBtn = (Button)mainView.findViewById(R.id.listSettings_downloadDSSImagesBtn);

        highlightListCB.setOnClickListener(this);
        makeObservingListBtn.setOnClickListener(this);
        emailListBtn.setOnClickListener(this);
        downloadDSSImagesBtn.setOnClickListener(this);

        // An object list is not yet an observing list, so it cannot be emailed or have images
        // downloaded. An observing list is already one, so its make-list button is hidden.
        if (objectList != null) {
            // Hide certain buttons if there's not yet a real observing list.
            emailListBtn.setVisibility(View.GONE);
            downloadDSSImagesBtn.setVisibility(View.GONE);
        } else if (observingList != null) {
            makeObservingListBtn.setVisibility(View.GONE);
        }

        if (objectList != null) {
            highlightListCB.setChecked(SkySafariActivity.isListHighlighted(listTitle));
        } else if (observingList != null) {
            highlightListCB.setChecked(SkySafariActivity.isListHighlighted(observingList.getListName()));
        }

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        defaultOrderRB = (RadioButton)mainView.findViewById(R.id.listSettings_defaultOrderRB);
        properNameRB = (RadioButton)mainView.findViewById(R.id.listSettings_properNameRB);
        catalogNumberRB = (RadioButton)mainView.findViewById(R.id.listSettings_catalogNumberRB);
        numberThenNameRB = (RadioButton)mainView.findViewById(R.id.listSettings_numberThenNameRB);
        visualMagnitudeRB = (RadioButton)mainView.findViewById(R.id.listSettings_visualMagnitudeRB);
        distanceRB = (RadioButton)mainView.findViewById(R.id.listSettings_distanceRB);
        constellationRB = (RadioButton)mainView.findViewById(R.id.listSettings_constellationRB);
        riseTimeRB = (RadioButton)mainView.findViewById(R.id.listSettings_riseTimeRB);
        transitTimeRB = (RadioButton)mainView.findViewById(R.id.listSettings_transitTimeRB);
        setTimeRB = (RadioButton)mainView.findViewById(R.id.listSettings_setTimeRB);
        rightAscensionRB = (RadioButton)mainView.findViewById(R.id.listSettings_rightAscensionRB);
        declinationRB = (RadioButton)mainView.findViewById(R.id.listSettings_declinationRB);
        azimuthRB = (RadioButton)mainView.findViewById(R.id.listSettings_azimuthRB);
        altitudeRB = (RadioButton)mainView.findViewById(R.id.listSettings_altitudeRB);
				dateRB = (RadioButton)mainView.findViewById(R.id.listSettings_dateRB);

        defaultOrderRB.setOnClickListener(this);
        properNameRB.setOnClickListener(this);
        catalogNumberRB.setOnClickListener(this);
        numberThenNameRB.setOnClickListener(this);
        visualMagnitudeRB.setOnClickListener(this);
        distanceRB.setOnClickListener(this);
        constellationRB.setOnClickListener(this);
        riseTimeRB.setOnClickListener(this);
        transitTimeRB.setOnClickListener(this);
        setTimeRB.setOnClickListener(this);
        rightAscensionRB.setOnClickListener(this);
        declinationRB.setOnClickListener(this);
        azimuthRB.setOnClickListener(this);
        altitudeRB.setOnClickListener(this);
				dateRB.setOnClickListener(this);

				// The date sort is shown only for an object list whose settingsSortTypeMethodName
				// is "setMeteorShowersSort". The null check runs first, so observing lists skip
				// the string comparison and always hide this button.
				if ( objectList == null || !objectList.settingsSortTypeMethodName.equals("setMeteorShowersSort") ) {
					dateRB.setVisibility(View.GONE);
				}

        // With no list, sortType stays 0 and default order is checked. A code outside 0 to 14
        // matches no case and leaves every radio button unchecked.
        int sortType = 0;
        if (objectList != null) {
            sortType = objectList.sortType;
        } else if (observingList != null) {
            sortType = observingList.getSortType();
        }
        switch (sortType) {
            case 0:
                defaultOrderRB.setChecked(true);
                break;
            case 1:
                properNameRB.setChecked(true);
                break;
            case 2:
                catalogNumberRB.setChecked(true);
                break;
            case 3:
                numberThenNameRB.setChecked(true);
                break;
            case 4:
                visualMagnitudeRB.setChecked(true);
                break;
            case 5:
                distanceRB.setChecked(true);
                break;
            case 6:
                rightAscensionRB.setChecked(true);
                break;
            case 7:
                declinationRB.setChecked(true);
                break;
            case 8:
                azimuthRB.setChecked(true);
                break;
            case 9:
                altitudeRB.setChecked(true);
                break;
            case 10:
                constellationRB.setChecked(true);
                break;
            case 11:
                riseTimeRB.setChecked(true);
                break;
            case 12:
                setTimeRB.setChecked(true);
                break;
            case 13:
                transitTimeRB.setChecked(true);
                break;
						case 14:
							  dateRB.setChecked(true);
							  break;
        }

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Builds a new list of the 15 localized sort-key names on each call. The order must stay
     * aligned with sortTypes, because both lookups below pair entries by index.
     */
    public static ArrayList<String> getSortKeyNames()
    {
        ArrayList<String> result = new ArrayList<>();

        String defaultOrder = MyApplication.retrieveString(R.string.sortby_defaultorder);
        String properName = MyApplication.retrieveString(R.string.sortby_propername);
        String catalogNumber = MyApplication.retrieveString(R.string.sortby_catalognumber);
        String numberThenName = MyApplication.retrieveString(R.string.sortby_numberthenname);
        String visualMagnitude = MyApplication.retrieveString(R.string.sortby_visualmagnitude);
        String distance = MyApplication.retrieveString(R.string.sortby_distance);
        String constellation = MyApplication.retrieveString(R.string.sortby_constellation);
        String riseTime = MyApplication.retrieveString(R.string.sortby_risetime);
        String transitTime = MyApplication.retrieveString(R.string.sortby_transittime);
        String setTime = MyApplication.retrieveString(R.string.sortby_settime);
        String rightAscension = MyApplication.retrieveString(R.string.sortby_rightascension);
        String declination = MyApplication.retrieveString(R.string.sortby_declination);
        String azimuth = MyApplication.retrieveString(R.string.sortby_azimuth);
        String altitude = MyApplication.retrieveString(R.string.sortby_altitude);
        String date = MyApplication.retrieveString(R.string.sortby_date);

        result.add(defaultOrder);
        result.add(properName);
        result.add(catalogNumber);
        result.add(numberThenName);
        result.add(visualMagnitude);
        result.add(distance);
        result.add(constellation);
        result.add(riseTime);
        result.add(transitTime);
        result.add(setTime);
        result.add(rightAscension);
        result.add(declination);
        result.add(azimuth);
        result.add(altitude);
			  result.add(date);

        return result;
    }

    /**
     * Linear search for the name. Its index picks the code from sortTypes; for example, the
     * constellation name sits at index 6 and gives 10. A name that matches nothing gives 0, the
     * default order. A null argument throws, because equals is called on it.
     */
    public static int sortTypeForString(String sortKeyName)
    {
        int result = 0;
        int count = ListSettingsFragment.sortTypes.length;
        ArrayList<String> sortKeyNames = getSortKeyNames();

        for (int index = 0; index < count; ++index) {
            String keyName = sortKeyNames.get(index);
            if (sortKeyName.equals(keyName)) {
                result = sortTypes[index];
                break;
            }
        }
        return result;
    }

    /**
     * Reverse of sortTypeForString: finds the code's index in sortTypes and returns the name at
     * that index. For example, 13 is at index 8 and gives the transit-time name. An unknown code
     * returns the empty string.
     */
    public static String stringForSortType(int sortType)
    {
        String result = "";
        ArrayList<String> sortKeyNames = getSortKeyNames();
        for (int index = 0; index < sortTypes.length; ++index) {
            if (sortTypes[index] == sortType) {
                result = sortKeyNames.get(index);
                break;
            }
        }
        return result;
    }

}
