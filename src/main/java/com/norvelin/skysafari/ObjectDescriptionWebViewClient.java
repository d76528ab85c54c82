/*
 * Handles taps on .jpg and .png links in object description pages whose URL contains
 * SkySafariData.SKYSAFARIDATA_PREFIX. If the image exists as a zip resource, it opens in an
 * ImageViewFragment; if not, an alert is shown instead. Any other URL returns false, so the
 * WebView loads it itself.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

public class ObjectDescriptionWebViewClient extends SSWebViewClient {
	
	 private Activity activity;
	
	public ObjectDescriptionWebViewClient(Activity parentActivity) {
		super();
		
		this.activity = parentActivity;
	}
	  
    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
        
    	if ( (url.endsWith(".jpg")) || (url.endsWith(".png")) ) {
    		String assetFilePath;
    		
    		if ( url.contains(SkySafariData.SKYSAFARIDATA_PREFIX) ) {
    			
    			assetFilePath = Utility.stripZip_Asset(url);    			
    			
    			// If we're running on tablet, try replacing the images folder w/ images-iPad
    			if (SkySafariActivity.isRunningOnTablet(activity)) {
    				// On tablets the images-iPad path is used only if that zip resource exists;
    				// otherwise the original path is kept.
    				String tabletFilePath = assetFilePath.replace("/SkyInfo/images/", "/SkyInfo/images-iPad/");
    				if (Utility.zipResourceExists(Utility.urlDecode(tabletFilePath))) {
    					assetFilePath = tabletFilePath;
    				}
    			}
    			    			
				if (!Utility.zipResourceExists(Utility.urlDecode(assetFilePath))) {
					Utility.showAlert(activity, activity.getString(R.string.objdesc_imageunavailable), activity.getString(R.string.objdesc_imageunavailabledesc), null);
					// Matching image links are consumed even when the image is missing, so the
					// WebView never tries to load them.
					return true;
				} else {
					ImageViewFragment ivf = new ImageViewFragment();
			    	Uri uri = Uri.parse(assetFilePath);
			    	ivf.uri = uri;
			    	CommonFragment.addFragment(ivf, R.id.mainContentView);
				}
    			
    			return true;
    		}
    	}
    	return false;
    }
}
