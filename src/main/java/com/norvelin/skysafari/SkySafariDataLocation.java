package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;

/*
Abstraction of a specific file location where SkySafari data files may reside
 */
public interface SkySafariDataLocation {

   /**
    * Tags for the two kinds of location: bundled assets, and OBB files in the "obb" subdirectory
    * that SkySafariData.initialize points to.
    */
   String LOCATION_TYPE_ASSETS = "assets";
   String LOCATION_TYPE_OBB = "obb";

   // perform any initialization required for the location type (must be called once after construction)
   void initialize();

   // test whether the location is ready for our use
   boolean isReady();

   // ask the location to open a resource at the given pathName, or return null if not found or error
   AssetFileDescriptor openFdForAssetAtPath(String assetRelativePathName) throws IOException;

   // if this location is retrieved via download, its URL, else null
   String getDownloadURL();

   // if this location is retrieved via download, its target local File, else null
   File getTargetFile();

   // if this location is retrieved via download, its target file size in bytes, else zero
   long getFileSize();

   // get listing of assets for directory
   String[] listAssetsForDir(String pathName);
}
