/*
 * Shows a Digitized Sky Survey image of a deep-sky object. getInfoForDSSDownload turns the
 * object's position and size into a field of view, a download URL on the STScI archive and a cache
 * file path. showDSSImage uses that result to show a cached image of the object or to start
 * FileDownloader to fetch one. The view's size sets the field's aspect ratio, so the first show is
 * posted until after layout, and the download button runs the same path again. skyObjectID must be
 * set before the view is created.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class DSSViewerFragment extends CustomTitleFragment implements View.OnClickListener {

	private	TouchImageView	imageView;
	private TextView	fovLabel;
	private Button			downloadBtn;
	/**
	 * Object to show; it is read in onCreateView for the title and by every showDSSImage call.
	 */
	SkyObjectID skyObjectID;
	String			objectName;

	/**
	 * Subfolder of the app cache that holds downloaded images; showDSSImage also finds the folder
	 * by searching image paths for this name.
	 */
	public static final String DSS_CACHE_NAME = "dssCache";

	/**
	 * Fills dssInfo's image size, downloadUrl and imagePath from the object and from the display
	 * size already in dssInfo. It returns false, leaving those unfilled, when the object is
	 * missing or its type is outside the deep-sky range.
	 */
	static public boolean getInfoForDSSDownload(SkyObjectID skyObjectID, DSS_DownloadInfo dssInfo) {
		SkyObject	skyObj = SkyDatabase.getSkyObject(skyObjectID);
		if (skyObj != null) {
			char typ = skyObj.getType(skyObj.cSkyObjectPtr);
			// Accepts types from TYPE_SINGLE_STAR up to, but not including, TYPE_NON_DEEP_SKY.
			if ((typ < SkyObject.TYPE_SINGLE_STAR) || (typ >= SkyObject.TYPE_NON_DEEP_SKY)) {
				return false;
			}

			MutableDouble ra = new MutableDouble();
			MutableDouble dec = new MutableDouble();
			MutableDouble x = new MutableDouble();
			MutableDouble y = new MutableDouble();
			MutableDouble z = new MutableDouble();

			// The ephemeris is computed before the direction is read so the x, y, z vector is
			// current; the vector is then turned into right ascension and declination in degrees
			// for the URL.
			SkyChart.computeObjectEphemeris(skyObj.cSkyObjectPtr);
			skyObj.getDirection(skyObj.cSkyObjectPtr, x, y, z);
			AstroLib.AAXYZToSpherical(x.value, y.value, z.value,  ra, dec, null);

			double raDeg = AstroLib.RAD_TO_DEG(ra.value);
			double decDeg = AstroLib.RAD_TO_DEG(dec.value);

			DeepSky dso = SkyObject.GetDeepSkyPtr(skyObj.cSkyObjectPtr);

			// A default of 15 per axis is used when the object has no deep-sky record; sizes from
			// the record are divided by 60 before being compared with the arcminute limits below.
			int sizeMx = 15;
			int sizeMn = 15;
			if (dso != null) {
				sizeMx = dso.getSize1(dso.cSkyObjectPtr)/60;
				sizeMn = dso.getSize2(dso.cSkyObjectPtr)/60;
			}
			// The field is twice the larger axis, clamped to 20 to 120 arcminutes: axes 10 and 6
			// give 20, axes 40 and 30 give 80, and axes 90 and 50 give 120.
			float size = 2*Math.max(sizeMx, sizeMn);
			float	MAX_ARCMIN = 2*60;
			float	MIN_ARCMIN = 20;
			if (size > MAX_ARCMIN) {
				size = MAX_ARCMIN;
			} else if (size < MIN_ARCMIN) {
				size = MIN_ARCMIN;
			}
			// Stretches the longer display side to keep its aspect; for example, size 40 on a
			// 1080x1920 view gives width 40 and height about 71.1.
			if (dssInfo.displayWidth > dssInfo.displayHeight) {
				dssInfo.imageWidth = size*(float)dssInfo.displayWidth/(float)dssInfo.displayHeight;
				dssInfo.imageHeight = size;
			} else {
				dssInfo.imageWidth = size;
				dssInfo.imageHeight = size*(float)dssInfo.displayHeight/(float)dssInfo.displayWidth;
			}

			// Each side is then capped at 60 arcminutes on its own, so the 71.1 above becomes 60
			// and the aspect is no longer exact.
			final float DSS_MAX_ARCMIN = 60;
			if (dssInfo.imageWidth > DSS_MAX_ARCMIN) {
				dssInfo.imageWidth = DSS_MAX_ARCMIN;
			}
			if (dssInfo.imageHeight > DSS_MAX_ARCMIN) {
				dssInfo.imageHeight = DSS_MAX_ARCMIN;
			}

			// Locale.US keeps decimal points in the numbers whatever the device locale; h and w
			// carry the field in arcminutes, and r and d the position in degrees.
			dssInfo.downloadUrl = String.format(Locale.US, "https://archive.stsci.edu/cgi-bin/dss_search?e=J2000&c=none&h=%f&w=%f&f=GIF&r=%f&d=%f&v=phase2_gsc1",
					dssInfo.imageHeight , dssInfo.imageWidth, raDeg, decDeg);

			// The name encodes the object and the rounded field; for example, 'NGC 891' at 40x60
			// becomes 'NGC_891_40x60.gif' if makeNameFileSystemSafe leaves it alone. showDSSImage
			// parses the size back out of this pattern.
			String name = String.format("%s_%1.0fx%1.0f", dssInfo.objectName, dssInfo.imageWidth, dssInfo.imageHeight);
			name = Utility.makeNameFileSystemSafe(name);
			name = name.replace(" ", "_");
			name += ".gif";

			CommonActivity mainActivity = SkySafariActivity.currentInstance;
			File cacheDir = mainActivity.getCacheDir();
			File dssCacheDir = new File(cacheDir, DSS_CACHE_NAME);
			// The result of mkdir is ignored, so an existing folder is fine.
			dssCacheDir.mkdir();
			File imagePath = new File(dssCacheDir,name);
			dssInfo.imagePath = imagePath.getAbsolutePath();
		} else
			return false;

		return true;
	}

	//------------------------------------------------------------
	// Callbacks
	//------------------------------------------------------------

// Implements View.OnClickListener

	@Override		
	public void onClick(View v) {
		if (v == downloadBtn) {
			// Re-runs the full lookup, so it shows a cached image if one now exists or else starts
			// another download.
			showDSSImage();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dss_viewer, parent, false);
		objectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID, SkyObject.kObjectNameStyleCatalogThenCommon);

		installCustomTitle(objectName);

		imageView = (TouchImageView)mainView.findViewById(R.id.dssViewer_imageView);
		fovLabel = (TextView)mainView.findViewById(R.id.dssViewer_fovLabel);
		downloadBtn = (Button)mainView.findViewById(R.id.dssViewer_downloadBtn);
		downloadBtn.setOnClickListener(this);
		imageView.setMaxZoom(4f);
		Utility.colorize(mainView, true, false);

		if (SkySafariActivity.isNightVision()) {
			// Multiplying by dark red keeps the image red-only in night vision.
			imageView.setColorFilter(0xffaa0000, PorterDuff.Mode.MULTIPLY);
		}

		// wait until layout so the image view has its size
		Runnable showRunnable = new Runnable() {
			@Override
			public void run() {
				showDSSImage();
			}
		};
		mainView.post(showRunnable);
		return mainView;
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	//------------------------------------------------------------
	// Support methods
	//------------------------------------------------------------

	private void setFieldWidthHeight(float w, float h) {
		String fovLabelStr = String.format(this.getString(R.string.dssviewer_fieldformat), w, h);
		fovLabel.setText(fovLabelStr);
	}

	private void showDSSImage() {
		DSS_DownloadInfo	dss_DownloadInfo = new DSS_DownloadInfo();
		// These sizes are read at call time, which is why the first call is posted until after
		// layout.
		dss_DownloadInfo.displayWidth = imageView.getWidth();
		dss_DownloadInfo.displayHeight = imageView.getHeight();
		dss_DownloadInfo.objectName = objectName;
		if (!getInfoForDSSDownload(skyObjectID, dss_DownloadInfo)) {
			return;
		}

		// The prefix matches any cached size of this object, such as 'NGC_891_', and is built the
		// same way as the cache file name.
		String namePrefix = String.format( "%s_", dss_DownloadInfo.objectName);
		namePrefix = Utility.makeNameFileSystemSafe(namePrefix);
		namePrefix = namePrefix.replace(" ", "_");
		String fname =  dss_DownloadInfo.imagePath;
		// The cache folder is recovered from the path by cutting the path just after the folder
		// name.
		int pos = fname.indexOf(DSS_CACHE_NAME);
		if (pos != -1) {
			pos += DSS_CACHE_NAME.length();
			String dirStr = fname.substring(0, pos);
			File dssCacheDir = new File(dirStr);
			String[] fileNames = dssCacheDir.list();
			// reuse any cached image of this object, whatever its field size
			for (String imgFname : fileNames) {
				// On a match, the cached file replaces the computed path, and its size replaces
				// the computed field; the size is parsed from 'WxH' after the prefix and extension
				// are removed, so 'NGC_891_40x60.gif' gives 40 and 60.
				if (imgFname.startsWith(namePrefix)) {
					dss_DownloadInfo.imagePath = dirStr+File.separator+imgFname;
					imgFname = Utility.removeExtention(imgFname);
					imgFname = imgFname.replace(namePrefix,"");
					String[] toks = imgFname.split("x");
					if (toks.length == 2) {
						int width = Integer.parseInt(toks[0]);
						int height = Integer.parseInt(toks[1]);
						dss_DownloadInfo.imageWidth = width;
						dss_DownloadInfo.imageHeight = height;
						break;
					}
				}
			}
		}
		setFieldWidthHeight(dss_DownloadInfo.imageWidth, dss_DownloadInfo.imageHeight);

		// Either shows the file already on disk or downloads to that same path, where later calls
		// will find it.
		File imagePath = new File(dss_DownloadInfo.imagePath);
		if (imagePath.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		} else {
			FileDownloader fileDownloader = new FileDownloader(dss_DownloadInfo.downloadUrl, imagePath);
			fileDownloader.execute();
		}
	}

	/**
	 * Downloads one URL to one file off the main thread behind a cancelable progress dialog, then
	 * shows the decoded image or a failure toast.
	 */
	private class FileDownloader extends AsyncTask<Void, Void, Boolean> {
		private File localFile;
		private String url;
		private ProgressDialog progressDialog;
		private boolean canceled;

		public FileDownloader(String url, File localFile) {
			super();
			this.url        = url;
			this.localFile  = localFile;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show( DSSViewerFragment.this.getActivity(),
					null, /* title */
					DSSViewerFragment.this.getString(R.string.dssviewfrag_downloadimage)/* message */,
					true, /* indeterminate */
					true /* cancelable */);
			Utility.colorizeDialog(progressDialog);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only stops onPostExecute from touching the UI; the background download keeps
					// running.
					canceled = true;
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.i("DSSViewerFragment", "Downloading from: " + url);

			// Returns the success flag from Utility.downloadURL, which onPostExecute branches on.
			return Utility.downloadURL(url, localFile.getAbsolutePath(), null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled dialog has already closed, so nothing more is shown.
			if (canceled) {
				return;
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result) {
				Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.i("DSSViewerFragment", "bitmap is null");
				}
			} else {
				Toast.makeText(DSSViewerFragment.this.getActivity(), R.string.dssviewfrag_loadimagefailed, Toast.LENGTH_SHORT).show();
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Called after every attempt that was not cancelled, whether it succeeded or failed.
			Utility.flushDSSCache(true);
		}
	}
}
