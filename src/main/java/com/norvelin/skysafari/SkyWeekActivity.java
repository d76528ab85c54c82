/*
 * Shows the weekly sky events in a WebView, loaded either from a zip downloaded and unzipped into
 * the app's external files directory or straight from the website. On resume, reloadData starts
 * CheckForUpdate at most once every 30 minutes. That check compares the server's Last-Modified
 * time with the value stored in preferences, then loads the local events page, starts
 * EventsDownloader, or shows an error dialog. Links other than the events page need a login: the
 * URL waits in pendingURL and is loaded in onResume once the user is logged in. The theme,
 * persisted under "AppTheme", picks the stylesheet and the menu color.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class SkyWeekActivity extends Activity {
	private static final String TAG = "SkyWeekActivity";

	static final String CURRENT_WEEK_ZIP = "CurrentWeekAndroid.zip";
	/**
	 * Preference key for the Last-Modified time of the last zip that was unpacked; a stored 0
	 * makes any check download.
	 */
	static final String CURRENT_WEEK_LAST_MODIFIED_KEY = "CurrentWeekLastModified";

	static final int MENU_NIGHT_VISION_COLOR = 0xff990000;
	static final int MENU_REGULAR_COLOR = 0xffffffff;
	public static String SITE_URL = "https://mobile-data.example/SkyWeek/";

	/**
	 * Count and start time of a run of search-key presses used to switch the data source.
	 */
	int findCount;
	long findSequenceStart;
	/**
	 * Set by CheckForUpdate on its background thread and saved by EventsDownloader after a
	 * successful download.
	 */
	long lastModified;
	/**
	 * Throttles update checks, and setting it to 0 makes the next reloadData check at once.
	 */
	long lastTimeCheckedForUpdate;
	ProgressDialog progressDialog;
	boolean useWebSiteDirectly = false;
	String pendingURL;
	boolean needsLogin;
	/**
	 * Whether the events page still needs its first load after an up-to-date check.
	 */
	boolean needsLoadHTML = true;
	WebView mWebView;
	// 2 = Onyx theme, 3 = night vision theme
	int appTheme = Settings.kOnyxAppTheme;


	private void colorMenuView(View v) {
		if (appTheme == Settings.kNightVisionAppTheme) {
			v.setBackgroundColor(MENU_NIGHT_VISION_COLOR);
		}
		else {
			v.setBackgroundColor(MENU_REGULAR_COLOR);
		}
	}

	private void downloadCurrentWeek() {
		progressDialog = ProgressDialog.show(SkyWeekActivity.this, null, getString(R.string.skyweek_downloadingevents), true);
		EventsDownloader task = new EventsDownloader();
		task.execute();
	}

	ArrayList<View> menuViews = new ArrayList<View>();
	// Uses a LayoutInflater.Factory to capture the created menu item views so that they
	// can be colored from onPrepareOptionsMenu.
	protected void installMenuViewsCapture() {
		LayoutInflater.Factory factory = new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// Only icon menu item views are created here; returning null leaves every other
				// tag to the default inflation.
				if (!name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
					return null;

				// Do this to mimic what Android would have done anyway
				try {
					final View view = getLayoutInflater().createView(name, null, attrs);
					menuViews.add(view);
					// Coloring is posted to run later on the UI thread instead of during
					// inflation.
					new Handler().post(new Runnable() {
						public void run() {
							colorMenuView(view);
						}
					});
					return view;
				}
				catch (InflateException e) {} catch (ClassNotFoundException e) {}
				return null;
			}
		};

		getLayoutInflater().setFactory(factory);
	}

	private void loadUrlInBrowser(String url) {
		StringBuffer urlBuffer = new StringBuffer(url);

		// Example: with the night vision theme the result is url + "?cssfile=NightVision.css",
		// which assumes the URL carries no query of its own.
		urlBuffer.append("?cssfile=");
		if (appTheme == Settings.kOnyxAppTheme) {
			urlBuffer.append("Onyx");
		}
		else if (appTheme == Settings.kNightVisionAppTheme) {
			urlBuffer.append("NightVision");
		}
		else {
			urlBuffer.append("Classic");
		}
		urlBuffer.append(".css");
		mWebView.loadUrl(urlBuffer.toString());
	}
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.skyweek);

		// The factory only affects later inflation, so it is installed before any menu is
		// inflated.
		installMenuViewsCapture();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		appTheme = prefs.getInt("AppTheme", Settings.kOnyxAppTheme);

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(new SkyWeekWebViewClient());

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setBackgroundColor(0xff000000);
		Utility.colorize(mWebView, true, false);

		// Makes the first up-to-date check load the events page.
		needsLoadHTML = true;

		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.skyweek_menu, menu);

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (View v: menuViews) {
			colorMenuView(v);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private class SkyWeekWebViewClient extends SSWebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Toggle whether or not the zoom controls are visible
            boolean isEvents = url.contains("CurrentWeekAndroid/Events.html");
            // Zoom controls are hidden on the events page and shown on all other pages.
            view.getSettings().setBuiltInZoomControls(!isEvents);
			// Closes the loading dialog shown by onResume or by a download.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean shouldOverride = false;
			// For "chart:x" the prefix is stripped and x is resolved against the current data
			// source, then opened in SkySafariActivity with the SkyWeekMode extra.
			if (url.startsWith("chart:")) {
				shouldOverride = true;
				
				url = url.substring("chart:".length());
				String fileUrl = siteResourceURLFor(url);

                Intent intent = new Intent(getBaseContext(), SkySafariActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(fileUrl));
				intent.putExtra("SkyWeekMode", true);
                startActivity(intent);
			}
			else {
				// Returning true cancels the load, and the URL is kept so onResume can load it
				// after login.
				if (!url.contains("Events.html") && !Utility.userLoggedIn(SkyWeekActivity.this)) {
					pendingURL = url;
					shouldOverride = true;
					Intent intent = new Intent(getBaseContext(), LoginActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					startActivity(intent);
				}
			}
			// False lets the WebView load the URL itself.
			return shouldOverride;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH){
			long time = System.currentTimeMillis();
			// The first press, or a press more than 5 s after the run started, begins a new run.
			// Example: presses at 0, 1, 2, 3 and 4 s reach a count of 5 and toggle the source.
			if (time - findSequenceStart > 5000) {
				findCount = 1;
				findSequenceStart = time;
			}
			else if (++findCount >= 5) {
				if (useWebSiteDirectly) {
					useWebSiteDirectly = false;
					Toast.makeText(this, R.string.skyweek_usingdownloadedzip, Toast.LENGTH_LONG).show();
				}
				else {
					useWebSiteDirectly = true;
					Toast.makeText(this, R.string.skyweek_usingwebsite, Toast.LENGTH_LONG).show();
				}
				// Clearing both the check time and the stored Last-Modified makes reloadData check
				// immediately and download.
				lastTimeCheckedForUpdate = 0;
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putLong(CURRENT_WEEK_LAST_MODIFIED_KEY, 0);
				editor.commit();

				reloadData();
				findCount = 0;
			}
			// The search key is always consumed, including on presses that don't toggle.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_item_night_vision) {
			if (appTheme == Settings.kNightVisionAppTheme) {
				appTheme = Settings.kOnyxAppTheme;
			}
			else {
				appTheme = Settings.kNightVisionAppTheme;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putInt("AppTheme", appTheme);
			editor.commit();

			reloadUI();	
			// History is cleared in a later message on the UI thread, after reloadUI has asked for
			// the new load.
			new Handler().post(new Runnable() {
				public void run() {
					mWebView.clearHistory();
				}
			});
		}
		else if (id == R.id.menu_item_home) {
			String eventsUrl = siteResourceURLFor("Events.html");
			loadUrlInBrowser(eventsUrl);
			mWebView.clearHistory();
		}
		else if (id == R.id.menu_item_force_refresh) {
			downloadCurrentWeek();
		}
		
		return super.onOptionsItemSelected(item);
	}	

	@Override
	public void onResume() {
		System.out.println("User logged in: " + (Utility.userLoggedIn(this) ? "true":"false"));
		super.onResume();
		// While a URL is pending, the data reload is skipped; if the user still isn't logged in,
		// the URL stays pending and nothing loads.
		if (pendingURL != null) {
			if (Utility.userLoggedIn(this)) {
				progressDialog = ProgressDialog.show(SkyWeekActivity.this, null, getString(R.string.generic_app_loadingsuspensiondots), true);
				mWebView.loadUrl(pendingURL);
				pendingURL = null;
			}
		}
		else {
			reloadData();
		}
	}
	
	private void reloadData() {
		if (useWebSiteDirectly) {
			String eventsUrl = siteResourceURLFor("Events.html");
			loadUrlInBrowser(eventsUrl);
			needsLoadHTML = false;
		}
		else {
			long time = System.currentTimeMillis();
			// 1000*60*30 is 1,800,000 ms, which is 30 minutes.
			if (time - lastTimeCheckedForUpdate > 1000*60*30) {
				lastTimeCheckedForUpdate = time;
				new CheckForUpdate().execute();
			}
			else {
				Log.i(TAG, "Skipping update check");
			}
		}
	}

	private void reloadUI() {
		String eventsUrl = siteResourceURLFor("Events.html");
		loadUrlInBrowser(eventsUrl);
	}

	public String siteResourceURLFor(String resourceStr) {
		if (useWebSiteDirectly) {
			return SITE_URL + "CurrentWeekAndroid/" + resourceStr;
		}
		else {
			// Gives a file URL under the external files directory, matching where EventsDownloader
			// unzips.
			return "file://" + Utility.getExternalFilesPathFromActivity(this) + File.separator + "CurrentWeekAndroid" + File.separator + resourceStr;
		}
	}

	private void unableToDownload(final String urlStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.skyweek_unabletodownloadcheckinternet);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (urlStr.startsWith("file://")) {
					String fileName = urlStr.substring(7);
					if (!((new File(fileName)).exists())) {
						System.exit(-1);
					}
					else {
						loadUrlInBrowser(urlStr);
					}
				}
			}
		};
		builder.setNeutralButton(getString(R.string.generic_app_ok), listener);

		AlertDialog dialog = builder.create();
		dialog.show();
		Utility.colorizeDialog(dialog);
	}
	
	private class CheckForUpdate extends AsyncTask<Void, Void, Integer> {
		private static final int RESULT_UP_TO_DATE = 0;
		private static final int RESULT_DOWNLOAD = 1;
		private static final int RESULT_ERROR = 2;
		String urlStr = SITE_URL + CURRENT_WEEK_ZIP;
		@Override
		protected Integer doInBackground(Void... params) {
			// Without a local zip the result is download, and no network request is made.
			if (!(new File(Utility.getExternalFilesDirFromActivity(SkyWeekActivity.this), CURRENT_WEEK_ZIP)).exists()) {
				Log.i(TAG, "Local cache file does not exist");
				return RESULT_DOWNLOAD;
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkyWeekActivity.this);
			long lastCached = prefs.getLong(CURRENT_WEEK_LAST_MODIFIED_KEY, 0);

			try {
				URL url = new URL(urlStr);
				HttpURLConnection urlConnection = (HttpURLConnection)(url).openConnection();
				// getLastModified returns 0 when the server sends no such header.
				lastModified = urlConnection.getLastModified();
				urlConnection.disconnect();

				
				// Example: server 1000 and cached 1000 means up to date; server 0, or server 2000
				// with cached 1000, means download.
				if (lastModified != 0 && lastModified <= lastCached) {
					Log.i(TAG, "Skipping download because last modified is current");
					return RESULT_UP_TO_DATE;
				}
				else {
					Log.i(TAG, "Last modified more recent than cached");
					return RESULT_DOWNLOAD;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return RESULT_ERROR;
			} catch (IOException e) {
				// Network failures lead to the error dialog in onPostExecute.
				return RESULT_ERROR;
			}
		}
		
		@Override
		protected void onPostExecute (Integer result) {
			super.onPostExecute(result);
			switch(result.intValue()) {
				case RESULT_UP_TO_DATE: {
					// Loads the page only if it hasn't been loaded yet, so a second check leaves
					// the current page alone.
					if (needsLoadHTML) {
						urlStr = siteResourceURLFor("Events.html");
						loadUrlInBrowser(urlStr);
						needsLoadHTML = false;
					}
					break; }
				case RESULT_DOWNLOAD: {
					downloadCurrentWeek();
					break; }
				case RESULT_ERROR: {
					String eventsUrl = siteResourceURLFor("Events.html");
					unableToDownload(eventsUrl);
				}
			}
		}
	}
	
	private class EventsDownloader extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// In website mode there is nothing to download.
			if (useWebSiteDirectly) {
				return true;
			}
			String externalFilesDir = Utility.getExternalFilesPathFromActivity(SkyWeekActivity.this);
			String zipFilePath = externalFilesDir + File.separator + CURRENT_WEEK_ZIP;
			if (!Utility.downloadURL(SITE_URL + CURRENT_WEEK_ZIP, zipFilePath, null)) {
				return false;
			}
			else {
				File destFile = new File(Utility.getExternalFilesDirFromActivity(SkyWeekActivity.this), "CurrentWeekAndroid");
				// The old folder is removed before unzipping, so files dropped from the new zip
				// don't remain.
				Utility.removeDirectory(destFile);
				Utility.unzip(zipFilePath, externalFilesDir);
			}
			return true;
		}
		protected void onPostExecute (Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			String urlStr = siteResourceURLFor("Events.html");
			if (result || useWebSiteDirectly) {
				// Last-Modified is stored only in zip mode and only when known; if it was 0 the
				// stored value is unchanged and the next check downloads again.
				if (!useWebSiteDirectly && lastModified != 0) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkyWeekActivity.this);
					SharedPreferences.Editor editor = prefs.edit();

					editor.putLong(CURRENT_WEEK_LAST_MODIFIED_KEY, lastModified);
					editor.commit();
				}
				loadUrlInBrowser(urlStr);
			}
			else {
				unableToDownload(urlStr);
			}
		}
	}

}
