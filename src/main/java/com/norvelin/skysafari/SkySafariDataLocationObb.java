/*
 * Represents one obb expansion file as a data location. The constructor finds the stub in parallel
 * arrays inherited from SkySafariDataFileConfig to get the file name, expected size and version
 * code, then builds the target file in the obb directory and a download URL. initialize opens the
 * file as a ZipResourceFile only when it exists at exactly the expected size, and isReady reports
 * whether that open succeeded. Asset opening and directory listing read from that zip, and they
 * return null or an empty array until it is open.
 */
package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SkySafariDataLocationObb  extends SkySafariDataFileConfig  implements SkySafariDataLocation {
    private static String TAG = "SkySafariDataLocationObb";

    public String stub;
    public String fileName;
    public int versionCode;
    public int fileSize;
    public String downloadURL;

    private File obbFile;
    public ZipResourceFile zipResource;

    public SkySafariDataLocationObb(String stub, File obbDir) {
        // Null arguments leave only a placeholder name, so obbFile stays null and the location is
        // never downloaded or ready.
        if (stub == null || obbDir == null) {
            this.fileName = "invalid obb file";
            return;
        }
        this.stub = stub;
        List<String> stubs = Arrays.asList(OBB_STUBS);
        int i = stubs.indexOf(this.stub);
        // An unknown stub leaves fileName, obbFile and downloadURL null.
        if (i >= 0) {
            this.fileName = FILENAME_FOR_OBB_STUB[i];
            this.fileSize = SIZE_FOR_OBB_STUB[i];
            this.versionCode = VERSION_CODE_FOR_OBB_STUB[i];
            this.obbFile = new File(obbDir, this.fileName);
            // withAppendedPath encodes the file name as one path segment appended to the base URI.
            Uri uri = Uri.withAppendedPath(Uri.parse("https://data.example/Android_OBBs/"), fileName);
            this.downloadURL = uri.toString();
        }
     }

    // Opens the obb file as a zip resource once it has been fully downloaded.
    private ZipResourceFile createZipResource() throws IOException {
        // The zip is opened at most once and the cached object is returned on later calls; an
        // IOException from opening is passed up to initialize.
        if (this.zipResource == null && obbFile != null && isDownloaded()) {
            this.zipResource = new ZipResourceFile(this.obbFile.getPath());
        }
        return this.zipResource;
    }

    public boolean isDownloaded() {
        if (obbFile == null) {
            return false;
        }
        boolean downloaded = obbFile.exists();
        // A size mismatch of even one byte, as with a partial download, counts as not downloaded.
        if (downloaded && obbFile.length() != this.fileSize) {
            downloaded = false;
        }
        return downloaded;
    }

    public String getDownloadURL() {
        return this.downloadURL;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public File getTargetFile() {
        return this.obbFile;
    }

    public void initialize() {
        try {
            createZipResource();
        } catch (IOException e) {
            // The failure is logged and swallowed, so zipResource stays null and isReady stays
            // false.
            Log.i(TAG, "initialize: can't open " + fileName);
        }
    }

    public boolean isReady() {
        return  zipResource != null;
    }

    public AssetFileDescriptor openFdForAssetAtPath(String assetPath) throws IOException{
        if (this.zipResource == null) {
            Log.w(TAG, "openFdForAssetAtPath: no zip for " + assetPath);
            return null;
        }
        AssetFileDescriptor afd = this.zipResource.getAssetFileDescriptor(assetPath);
        // Null means the zip has no entry at that path.
        if (afd == null) {
            Log.v(TAG, "openFdForAssetAtPath: failed to open " + assetPath);
        }
        return afd;
    }

    public String[] listAssetsForDir(String dir) {
        if (this.zipResource == null) {
            return new String[]{};
        }
        ZipResourceFile.ZipEntryRO[] entries = this.zipResource.getEntriesAt(dir);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < entries.length; i++) {
            // Each entry's full path is reduced to its last component.
            list.add(Utility.lastPathComponent(entries[i].mFileName));
        }
        return list.toArray(new String[0]);
    }

}
