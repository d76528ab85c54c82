/*
 * Shows either a URL or an HTML string in a WebView and handles some links itself. Links to
 * .jpg/.png files open in an ImageViewFragment, but only if the image exists. Links to .skyset and
 * .skylist files are passed to a background FileDownloader, which saves the file and then alerts
 * the user or opens it. The fields title, url or html, and showSettingsFiles must be set before
 * onCreateView runs, because that method reads them. The static currentInstance points at the
 * fragment whose view was created last, and onDestroy clears it.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class WebViewFragment extends CustomTitleFragment {
	/**
	 * History URL given to loadDataWithBaseURL; onReceivedError matches failing URLs against this
	 * prefix to tell when that entry has failed.
	 */
	private static String BASE_URL = "base://base";
	
	private WebView webView;
	/**
	 * When true, .skyset links go to the cache directory with a progress dialog and then open in
	 * settings-view mode instead of being saved.
	 */
	boolean showSettingsFiles;
	String title;
	String url;
	String html;
    /**
     * onDestroy sets this to null no matter which instance is being destroyed.
     */
    static WebViewFragment currentInstance;
    @Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{
        currentInstance = this;
		mainView = inflater.inflate(R.layout.web_view, container, false);
		installCustomTitle(title != null ? title : "");
		
		webView = (WebView) mainView.findViewById(R.id.webView_webView);
		webView.setBackgroundColor(getActivity().getResources().getColor(R.color.default_background));
		webView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setAllowFileAccess(true);
        
		if (CommonActivity.FOR_CHROME)
			webSettings.setTextZoom(150);
		
		// url wins over html; the html string is used only when url is null, and its relative
		// references resolve under the SkyInfo folder of the data prefix.
		if (url != null)
		{
			// The localized form is written back into the field before it is loaded.
			url = Utility.localizedUrl(url);
			webView.loadUrl(url);
		}
		else
			webView.loadDataWithBaseURL(SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/", html, "text/html", "utf-8", BASE_URL);
		
		Utility.colorize(mainView, true, false );
		return mainView;
	}
	
	private class MyWebViewClient extends SSWebViewClient
	{
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
	    {
	        if (failingUrl.startsWith(BASE_URL))
	        {
	        	// Loading the base URL itself fails; reload the HTML content and drop the failed entry from the history.
	            webView.loadDataWithBaseURL(SkySafariData.SKYSAFARIDATA_PREFIX + "SkyInfo/", html, "text/html", "utf-8", BASE_URL);
	            // History is cleared 200 ms after the reload starts rather than straight away.
	            Utility.runAfterDelay(new Runnable() {
					
					@Override
					public void run() {
						webView.clearHistory();
					}
				}, 200);
	        }
	    }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlStr) 
		{
			System.out.println("Loading url: " + urlStr);
			
			// Every image case returns true, so the WebView never loads the image itself, even
			// when the file is missing or the URL is malformed.
			if (urlStr.endsWith(".jpg") || urlStr.endsWith(".png"))
			{
				try
				{
					boolean fileExists;
					// Data-prefixed URLs are checked inside the zip resources after stripping. Any
					// other URL is decoded from its path and checked as a local file.
					if (urlStr.contains(SkySafariData.SKYSAFARIDATA_PREFIX))
					{
						urlStr = Utility.stripZip_Asset(urlStr);
						fileExists = Utility.zipResourceExists(urlStr);	
					}
					else
					{
						URL url = new URL(urlStr);
						String path = Utility.urlDecode(url.getPath());
						File file = new File(path);
						fileExists = file.exists();
					}
					
					if (!fileExists)
					{
						Utility.showAlert(getActivity(), getString(R.string.webview_imageunavailable), getString(R.string.wevview_imageunavailablemessage), null);
						return true;
					}
				} catch (MalformedURLException e)
				{
					return true;
				}
				
				ImageViewFragment instance = new ImageViewFragment();
				// For data-prefixed links this is the stripped form of the URL, not the one that
				// was clicked.
				instance.uri = Uri.parse(urlStr);
				CommonFragment.addFragment(instance, R.id.mainContentView);
				return true;
			}
			else if (urlStr.endsWith(".skyset") && showSettingsFiles)
			{
				FileDownloader downloader = new FileDownloader(urlStr);
				downloader.setDownloadDirectory(getActivity().getCacheDir());
				downloader.showProgress = true;
				downloader.execute();
				return true;
			}
			else if (urlStr.endsWith(".skyset") || urlStr.endsWith(".skylist"))
			{
				FileDownloader downloader = new FileDownloader(urlStr);
				downloader.execute();
				return true;
			}

			// Returning false lets the WebView load every other link normally.
			return false;
		}
	}
	
	/**
	 * One-shot task: the constructor picks the target file, execute downloads it off the main
	 * thread, and onPostExecute reports on the UI thread.
	 */
	private class FileDownloader extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressDialog progressDialog;
		private String url;
		private File localFile;
		private boolean isSettingsFile;
		boolean showProgress;
		private boolean canceled;
		
		public FileDownloader(String url)
		{
			this.url = url;
			isSettingsFile = url.endsWith(".skyset");
			// For example, a link ending in M31.skylist goes to the observing lists directory as
			// M31.skylist.
			File dir = isSettingsFile ? Utility.savedSettingsDir() : Utility.observingListsDir();
			localFile = localFileIn(dir);
		}
		
		/**
		 * Must be called before execute; it changes the directory but keeps the file name.
		 */
		public void setDownloadDirectory(File directory)
		{
			localFile = localFileIn(directory);
		}
		
		private File localFileIn(File directory)
		{
			// Uri decodes the last segment and drops any query, so ".../Deep%20Sky.skylist?x=1"
			// becomes "Deep Sky.skylist"; getName removes any separators left in it.
			String fileName = new File(Uri.parse(url).getLastPathSegment()).getName();
			return new File(directory, fileName);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();

			if (showProgress)
			{
				// The dialog is indeterminate and cancelable. Cancelling only sets the flag; the
				// download itself keeps running.
				progressDialog = ProgressDialog.show(
						getActivity(), null, 
						getString(R.string.generic_app_downloadingfile), 
						true, true); 
				
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					// Ignore the download result if canceled...
					@Override
					public void onCancel(DialogInterface dialog) {
						canceled = true;
					}
				});
			}
		}
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			return Utility.downloadURL(url, localFile.getAbsolutePath(), null);
		}
		
		@Override
		protected void onPostExecute(Boolean success) 
		{
			// Once cancelled, no result is shown at all, although the file may still have been
			// written.
			if (canceled)
				return;
			
			if (progressDialog != null)
				progressDialog.dismiss();

			if (success)
			{
				String localFileName = Utility.removeExtention(localFile.getName());
				if (isSettingsFile)
				{
					if (showSettingsFiles)
					{
						// Opens the downloaded file in the activity, using a file URI and the
						// ViewSettingsMode extra.
						Intent i = new Intent(getActivity().getBaseContext(), SkySafariActivity.class);
				        i.setAction(Intent.ACTION_VIEW);
				        Uri uri = Uri.fromFile(localFile);
				        i.setData(uri);
				        i.putExtra("ViewSettingsMode", true);
						startActivity(i);
					}
					else
					{
						String title = getString(R.string.webview_settingsfiledownloaded);
						String message = String.format(getString(R.string.webview_settingsfiledownmessage), localFileName); 
						Utility.showAlert(getActivity(), title, message, null);
						// Rescanning makes the new settings file show up in the saved-settings
						// list.
						SavedSettingsMgr.scanForSavedSettings();
					}
				}
				else
				{
					String title = getString(R.string.webview_observinglistdownloaded);
					String message = String.format(getString(R.string.webview_observinglistdownmessage), localFileName); 
					Utility.showAlert(getActivity(), title, message, null);
					ObservingListsMgr.scanForObservingLists();
				}
			}
			else
				Toast.makeText(getActivity(), R.string.generic_app_unabletodownloadfile, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    public void onDestroy() 
    {
		super.onDestroy();
        currentInstance = null;
    }
	
	/**
	 * Returns true only when the WebView went back in its own history; false leaves the back key
	 * to the caller.
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
		{
			webView.goBack();
			return true;
		}
		else
			return false;
	}
}
