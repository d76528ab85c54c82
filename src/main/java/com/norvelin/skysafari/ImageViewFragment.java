/*
 * Shows one image on a black background and closes when the image is tapped. The uri field picks
 * the source. Addresses using http or https are fetched into the cache directory on a background
 * task and shown once the download succeeds. Any other address is read by path from the zip
 * resources and shown at once. A failed or cancelled download pops the fragment off the stack
 * instead of showing anything.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Must be assigned before the view is created, because onCreateView reads its scheme directly.
     */
    Uri uri;
    ImageView imageView;

    public ImageViewFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_view, container, false);
        imageView = view.findViewById(R.id.imageView_imageView);
        imageView.setBackgroundColor(0xff000000);
        String scheme;
        // A uri without a scheme gives null here and is handled as a zip resource path.
        scheme = uri.getScheme();
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            DownloadImageTask downloadImageTask = new DownloadImageTask(uri.toString());
            downloadImageTask.execute();
        }
        else {
            // Local images are read from the zip resources
            InputStream istr = Utility.inputStreamForZipResource(uri.getPath());
            // The drawable is decoded from the stream here, so the stream can be closed right
            // after. Close failures are ignored.
            BitmapDrawable bm = new BitmapDrawable(istr);
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    // Nothing more to do once the image is decoded.
                }
            }
            imageView.setImageDrawable(bm);
        }

        Utility.colorize(view, true, false);
        // Tapping the image is the way out, since onClick pops this fragment.
        imageView.setOnClickListener(this);
        return view;
    }

    /**
     * Downloads the remote image to a cache file and shows it. The progress dialog can be
     * cancelled, but a cancel only sets a flag that onPostExecute checks; doInBackground does not
     * look at it.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Boolean>
    {
        private String url;
        private File localFile;
        private ProgressDialog progressDialog;
        private boolean canceled;

        public DownloadImageTask(String url) {
            super();
            this.url = url;
            // File.getName keeps only the final name part of the last path segment, so a url
            // ending in /img/m31.jpg is saved as m31.jpg inside the cache directory.
            localFile = new File(getActivity().getCacheDir(), new File(Uri.parse(url).getLastPathSegment()).getName());
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            // The last two arguments make the dialog indeterminate and cancelable, which is what
            // lets the cancel listener below fire.
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.imageview_downloadingimage), true, true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    canceled = true;
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Utility.downloadURL(url, localFile.getAbsolutePath(), null);
        }

        protected void onPostExecute(final Boolean success) {
            // A cancel wins over the download result: the fragment is popped whatever success
            // holds, and the image is not shown.
            if (canceled)
            {
                // Pop this view off the fragment stack.
                CommonFragment.popToFragmentNamed(null);
                return;
            }
            progressDialog.dismiss();
            if (success)
            {
                // Display the result...
                imageView.setImageURI(Uri.fromFile(localFile));
            }
            else
            {
                // Display an error
                Toast.makeText(getActivity(), R.string.imageview_unabletodownload, Toast.LENGTH_SHORT).show();
                // Pop this view off the fragment stack.
                CommonFragment.popToFragmentNamed(null);
            }
        }
    }


    /**
     * Any tap on the image view lands here, as onCreateView registers this fragment as its click
     * listener.
     */
    @Override
    public void onClick(View v) {
        // Pop the stack.
        CommonFragment.popFragment();
    }
}
