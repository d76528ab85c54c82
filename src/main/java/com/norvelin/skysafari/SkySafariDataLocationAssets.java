/*
 * Serves data files from the app's packaged assets through the AssetManager of the Context it is
 * built with. Packaged assets need no download and no setup, so the location always reports ready,
 * and its download URL, target file and size are null or zero. A missing file or missing
 * AssetManager is logged and yields null from openFdForAssetAtPath, while other I/O errors are
 * passed on to the caller.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 Implementation of Data Location for access via classic assets
  */
 class SkySafariDataLocationAssets implements SkySafariDataLocation {

  ////////////////////////////////////////////////////////////////////
  //
  // BEGIN static variables
  //
  //////////////////////////////////////////////////////////////////

   private static String TAG = "SkySafariDataLocationAssets";

  //
  ///////////////////////////////////////////////////////////////////
  //
  // END static variables
  //
  ////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////////
  //
  // BEGIN instance variables
  //
  //////////////////////////////////////////////////////////////////

  private AssetManager assetManager;

  //
  ///////////////////////////////////////////////////////////////////
  //
  // END instance variables
  //
  ////////////////////////////////////////////////////////////////////

  ////////////////////////////////////////////////////////////////////
  //
  // BEGIN instance methods
  //
  //////////////////////////////////////////////////////////////////


  public SkySafariDataLocationAssets(Context context) {
     

    // With a null context the AssetManager stays null; every open then returns null and every
    // listing an empty array.
    if (context == null) return;

    assetManager = context.getAssets();
  }

   @Override
   public AssetFileDescriptor openFdForAssetAtPath(String assetRelativePathName)
       throws IOException {
     AssetFileDescriptor result = null;

     // check for assets
     if (null == assetManager) {
        
       Log.w(TAG, "openFdForAssetAtPath: no assetManager for " + assetRelativePathName);
       return result;
     }

     try {
       // AssetManager.openFd throws FileNotFoundException both for missing assets and for assets
       // stored compressed in the package; both cases return null here.
       result = assetManager.openFd(assetRelativePathName);
     } catch (FileNotFoundException e) {
        
       Log.e(TAG, "openFdForAssetAtPath: can't find " + assetRelativePathName);
       // Only FileNotFoundException is caught; any other IOException reaches the caller, which
       // SkySafariData.openFd logs.
       System.out.println(e);
     }

     return result;
   }

  @Override
   public String[] listAssetsForDir(String pathName) {

    String[] result = null;

    try {
      if (assetManager != null) {
        // Paths are relative to the assets root; an empty string lists the root.
        result = assetManager.list(pathName);
      } else {
        result = new String[0];
      }
    } catch (IOException e) {
       // After an IOException the method returns null, not an empty array, so callers must handle
       // both.
       Log.e(TAG, "listAssetsForDir: can't access " + pathName);
      System.out.println(e);
    }

    return result;
  }

   @Override
   public void initialize() {
    // nothing to do here (in case of asset access)
  }

   @Override
   public boolean isReady() {
    // after install, we're always ready for asset access
    return true;
  }

   @Override
   public File getTargetFile() {
    // Null here, like the null URL and zero size below, marks this location as one that is never
    // downloaded.
    return null;
  }

   @Override
   public String getDownloadURL() {
    return null;
  }

   @Override
   public long getFileSize() {
    return 0;
  }

  // assets are always present
   public boolean isDownloaded() {
    // isDownloaded is not part of SkySafariDataLocation, so it can only be called through this
    // class directly.
    return true;
  }

  //
  ///////////////////////////////////////////////////////////////////
  //
  // END instance methods
  //
  ////////////////////////////////////////////////////////////////////

}
