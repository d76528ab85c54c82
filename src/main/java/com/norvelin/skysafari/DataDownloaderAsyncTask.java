/*
 * Downloads a queued list of files in the background and reports combined progress. addFile queues
 * each URL, target file and expected size, adding the size to a running total. doInBackground
 * fetches the files in order and stops at the first failure. onProgressUpdate scales the bytes so
 * far against that total onto the progress dialog. Files must be queued before the task executes.
 */
package com.norvelin.skysafari;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

abstract class DataDownloaderAsyncTask extends AsyncTask<Void, Long, Boolean> {
	private static final String TAG = "DataDownloaderAsyncTask";

	protected SSProgressDialog      downloadProgressDialog;
	
	private ArrayList<FileDownload>	filesToDownload;

	/**
	 * Length the server reports for the file currently downloading, or -1 when it reports none.
	 */
	long contentLength = 0;
	/**
	 * Sum of the expected sizes passed to addFile; it is the denominator for progress.
	 */
	private long totalContentLength = 0;
	private long	lastUpdateTime = 0;
	
	public void setProgressDialog(SSProgressDialog progressDialog) {
		downloadProgressDialog = progressDialog;
	}
	
	public void addFile(String inSourceURL, File inTargetFile, long inExpectedFileSize) {
		if (filesToDownload == null) {
			filesToDownload = new ArrayList<FileDownload>();
		}
		totalContentLength += inExpectedFileSize;
		FileDownload fileDownload = new FileDownload(inSourceURL, inTargetFile, inExpectedFileSize);
		filesToDownload.add(fileDownload);
	}
	
// Implements AsyncTask

	@Override
	protected Boolean doInBackground(Void... params) {
		long totalBytesWritten = 0;
		// filesToDownload is created by the first addFile call, so at least one file must be
		// queued before execute.
		for (FileDownload fileDownload : filesToDownload) {
			boolean ok = downloadURL(fileDownload.sourceURL, fileDownload.targetFile.getAbsolutePath(), totalBytesWritten);
			if (!ok) {
				return Boolean.FALSE;
			}
			// Advances the offset by the expected size, not the actual one; for example, files of
			// 3 MB and 5 MB make the second file's progress start at 3 MB.
			totalBytesWritten += fileDownload.expectedFileSize;
		}
		return Boolean.TRUE;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
        if (downloadProgressDialog != null) {
        	long totalBytesRead = progress[0];
        	// Scales bytes so far to the dialog's range, so max 100 with 2,000,000 of 8,000,000
        	// bytes gives 25; the multiply is done in long before the division.
        	downloadProgressDialog.setProgress((int)(downloadProgressDialog.getMax()*totalBytesRead/totalContentLength));        	
        }
	}

	/**
	 * Streams one URL to targetPath in 16 KB chunks and publishes the running total, which starts
	 * at totalBytesWritten, after each chunk; it returns false on any exception.
	 */
	protected boolean downloadURL(String urlStr, String targetPath, long totalBytesWritten) {
		try {
	        // Redirects are enabled both process-wide and on this connection.
	        HttpURLConnection.setFollowRedirects(true);
	        URL url = new URL(urlStr);
	        URLConnection conn = url.openConnection();
	        if (conn instanceof HttpURLConnection) {
	            ((HttpURLConnection) conn).setInstanceFollowRedirects(true);
	        }

	        contentLength = conn.getContentLength();
            Log.i(TAG,"Downloading "+contentLength+" bytes");

			InputStream in = null;
			OutputStream out = null;
			try {
			in = new BufferedInputStream(conn.getInputStream(), 16384);
			out = new FileOutputStream(targetPath);
			
			byte[] buffer = new byte[16384];
			long	lastTime = 0;
			// Cancellation is checked before each chunk is read.
			while (!isCancelled()) {
				int amtRead = in.read(buffer, 0, buffer.length);
				if (amtRead == -1) {
					break;
				}
				totalBytesWritten += amtRead;
				out.write(buffer, 0, amtRead);
				long now = System.currentTimeMillis();
				if ((now - lastTime) > 1000) {
					lastTime = now;
				}
				publishProgress(new Long(totalBytesWritten));
			}
			in.close();
			out.flush();
			out.close();
			
			File file = new File(targetPath);
			// A length mismatch is only logged; the method still returns true.
			if (file.length() != (contentLength)) {
				Log.i(TAG,"Download file: expected length = " + contentLength + "; received length = : " + file.length());
			}
			return true;
			} finally {
				// Closes the streams and disconnects on every path, including exceptions thrown
				// mid-copy.
				if (in != null) try { in.close(); } catch (Exception e) {}
				if (out != null) try { out.close(); } catch (Exception e) {}
				if (conn instanceof HttpURLConnection) {
					((HttpURLConnection) conn).disconnect();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private class FileDownload {
		FileDownload(String inSourceURL, File inTargetFile, long inExpectedFileSize) {
			sourceURL = inSourceURL;
			targetFile = inTargetFile;
			expectedFileSize = inExpectedFileSize;
		}
		String sourceURL;
		File		targetFile;
		long		expectedFileSize;
	}
}
