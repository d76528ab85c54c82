/*
 * Shows an HTML help page from a raw resource in a borderless dialog over the activity, which
 * closes on a touch outside it. Each call builds a new dialog and web view and overwrites the
 * stored references.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class FloatingHelpController {
	
	private SkySafariActivity skySafari;
	
	private Dialog dialog;
	private WebView webView;
	
	public static final String HAVE_SHOWN_INITIAL_HELP = "HaveShownInitialHelp";
	
	
	public FloatingHelpController(SkySafariActivity skySafari) {
		this.skySafari=skySafari;
	}


	public void showFloatingHelpView(int helpResID) {
        dialog = new Dialog(skySafari);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

	    View view = (LinearLayout) skySafari.getLayoutInflater().inflate(R.layout.floating_help_panel, null, false);
	    dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        webView = (WebView) dialog.findViewById(R.id.floatingHelp_webview);
        // Makes the web view transparent so the dialog_background drawable on the window shows
        // behind the help text.
        webView.setBackgroundColor(0);
	    String htmlText=Utility.loadStringFromRawResource(skySafari.getResources(), helpResID);
	    webView.loadData(htmlText, "text/html", "UTF-8");
	    
	    // Dim the rest of the UI...
	    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
	    // 0.1 only lightly darkens the activity behind the dialog.
	    layoutParams.dimAmount = 0.1f;
	    dialog.getWindow().setAttributes(layoutParams);
	    
	    dialog.show();
    		
		// Runs after show() so the theme colors reach the dialog's whole view tree.
		Utility.colorize(view.getRootView(), true, false);  // Color it based on currently-selected color theme.
	}
}
