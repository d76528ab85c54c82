/*
 * Runs the in-app guide panel: a web view showing bundled HTML lessons, a toolbar of history and
 * refresh buttons, and a login panel. A custom web client intercepts file URLs. Movies, skysets
 * and images found in the zipped data are opened in the chart instead of the web view. When an
 * HTML page loads, the client looks for a same-named skyset, jpg, png or mp4 in a sibling skyset
 * folder, shows the first one found and stores its path in associatedURL so the refresh button can
 * replay it. Login goes through LoginManager, and a successful start begins a session refresh that
 * reschedules itself every ten minutes while the server confirms it.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

/**
 * One listener serves the four toolbar buttons, the login button and the remember checkbox;
 * onClick tells them apart by comparing view identity.
 */
public class SkyGuideController implements View.OnClickListener
{
    /**
     * Appended to SkySafariData.SKYSAFARIDATA_PREFIX in loadHome to form the home page URL.
     */
    public final static String HOME = "/SkyGuide/index.html";
    
    public FrameLayout skyGuideView;
    public View mainPanel, loginPanel;
    public WebView webView;
    /**
     * Set when a guide skyset is loaded and cleared by loadHome; together with
     * Settings.isGuideSettings() it makes saveToDefaults run only on the first guide skyset after
     * leaving guide mode.
     */
    public boolean hasGuideSettings;
    /**
     * Set by the home button and consumed by the delayed runnable in enableBtns, so the history is
     * cleared only once that runnable fires after the page has loaded.
     */
    private boolean clearHistory;

    private ImageButton homeBtn, backwardsBtn, forwardsBtn, refreshBtn;
    private EditText loginTF;
    private Button loginBtn;
    private SSCheckBox rememberLoginCB;
    private SkySafariActivity skySafariActivity;
    /**
     * Pending delayed button update from enableBtns; both fields are null when no update is
     * queued.
     */
    private Handler currentHandler;
    private Runnable currentRunnable;
    /**
     * Handler from the last scheduled session refresh, kept so a new run can cancel the pending
     * one.
     */
    private Handler refreshSessionHandler;
    private Runnable refreshSessionIdRunnable;  // every 10 mins make sure we aren't kicked off
    public String associatedURL;    // this is the settings file, movie, or picture associated with the HTML page

    /**
     * Returning true from shouldOverrideUrlLoading stops the web view from navigating; returning
     * false lets it load the URL itself.
     */
    private class SkyGuideWebViewClient extends SSWebViewClient
    {
        @Override
        public void onPageFinished( WebView view, String url )
        {
            // Every finished page triggers a debounced refresh of the toolbar button states.
            enableBtns();
        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String urlStr )
        {
            // Only file URLs are examined; any other scheme falls through to the final return
            // false.
            if ( urlStr.startsWith( "file://" ) )
            {
                if ( urlStr.endsWith( ".mp4" ) )
                {
                    String zipMoviePath = Utility.stripZip_Asset( urlStr );
                    // A movie that is not in the zip falls through to return false, so the web
                    // view tries the URL itself.
                    if ( Utility.zipResourceExists( zipMoviePath ) )
                    {
                        // play the movie from a temp copy of the zipped file
                        String tempMoviePath = Utility.copyOBBFileToTempFile( zipMoviePath );
                        skySafariActivity.playMovieInChart( tempMoviePath, null );
                        return true;
                    }
                }
                else if ( urlStr.endsWith( ".skyset" ) )
                {
                    // this is a skyset; load it
                    String zipTempPath = Utility.stripZip_Asset( urlStr );
                    if ( Utility.zipResourceExists( zipTempPath ) )
                    {
                        // Saves defaults only when neither the local flag nor the global setting
                        // shows that guide settings are already active.
                        if ( !hasGuideSettings && !Settings.isGuideSettings() )
                            skySafariActivity.settings.saveToDefaults();

                        hasGuideSettings = true;
                        Settings.setGuideSettings( true );

                        String tempSettingsPath = Utility.copyOBBFileToTempFile( zipTempPath );
                        skySafariActivity.loadSettingsWithFade( tempSettingsPath, null );

                        return true;
                    }
                }
                else if ( urlStr.endsWith( ".jpg" ) || urlStr.endsWith( ".png" ) )
                {
                    // this is a jpg or png image; show it
                    String fileName = Utility.stripZip_Asset( urlStr );
                    // Images always return true: a missing one produces an alert instead of
                    // navigation.
                    if ( !Utility.zipResourceExists( fileName ) )
                        Utility.showAlert( skySafariActivity, skySafariActivity.getString( R.string.skyguide_imageunavailable ),
                                           skySafariActivity.getString( R.string.skyguide_imagenotavailable ), null );
                    else
                    {
                        ImageViewFragment ivf = new ImageViewFragment();
                        ivf.uri = Uri.parse( fileName );
                        // The image opens in a fragment placed over the main content view rather
                        // than in the chart.
                        CommonFragment.addFragment( ivf, R.id.mainContentView );
                    }

                    return true;
                }
                else if ( urlStr.endsWith( ".html" ) )
                {
                    // Runs on every HTML navigation, before the sidecar lookup, so associatedURL
                    // and the refresh button describe only the new page.
                    skySafariActivity.cleanUpTempFiles();   // delete temp movies or pictures from the previous page
                    associatedURL = null;
                    refreshBtn.setEnabled( false );

                    // an HTML file is being loaded
                    int i = urlStr.lastIndexOf( "/" );
                    if ( i >= 0 )
                    {
                        String htmlFolder = urlStr.substring( 0, i );
                        String htmlFileName = urlStr.substring( i + 1 );
                        i = htmlFileName.lastIndexOf( "." );
                        // A file name without a dot becomes an empty base name, so the lookups
                        // search for files such as "skyset/.skyset".
                        htmlFileName = ( i >= 0 ) ? htmlFileName.substring( 0, i ) : "";

                        // try to load a settings file corresponding to the html file
                        String zipFileName = Utility.stripZip_Asset( htmlFolder );
                        // Declared final because the delayed runnable below reads it.
                        final String skysetFilePath = String.format( "%s/skyset/%s.skyset", zipFileName, htmlFileName );
                        if ( Utility.zipResourceExists( skysetFilePath ) )
                        {
                            if ( !hasGuideSettings && !Settings.isGuideSettings() )
                                skySafariActivity.settings.saveToDefaults();

                            hasGuideSettings = true;
                            Settings.setGuideSettings( true );

                            // load the settings after a slight delay
                            Utility.runAfterDelay( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String tempSettingsPath = Utility.copyOBBFileToTempFile( skysetFilePath );
                                    skySafariActivity.loadSettingsWithFade( tempSettingsPath, null );

                                    associatedURL = skysetFilePath;
                                    refreshBtn.setEnabled( true );
                                }
                            }, 500 );

                            // False here and in the branches below lets the HTML page itself load
                            // alongside the sidecar content.
                            return false;
                        }

                        // if there isn't a skyset, maybe there is a jpg
                        String imageFilePath = String.format( "%s/skyset/%s.jpg", zipFileName, htmlFileName );
                        if ( Utility.zipResourceExists( imageFilePath ) )
                        {
                            skySafariActivity.showImageInChart( SkySafariData.SKYSAFARIDATA_PREFIX + imageFilePath, null );
                            // The refresh button is not enabled here; the delayed enableBtns that
                            // follows onPageFinished enables it because associatedURL is now
                            // non-null.
                            associatedURL = imageFilePath;
                            return false;
                        }

                        // if there isn't a jpg, maybe there is a png
                        imageFilePath = String.format( "%s/skyset/%s.png", zipFileName, htmlFileName );
                        if ( Utility.zipResourceExists( imageFilePath ) )
                        {
                            skySafariActivity.showImageInChart( SkySafariData.SKYSAFARIDATA_PREFIX + imageFilePath, null );
                            associatedURL = imageFilePath;
                            return false;
                        }

                        // if there isn't a png, maybe there is a movie file
                        String movieFilePath = String.format( "%s/skyset/%s.mp4", zipFileName, htmlFileName );
                        if ( Utility.zipResourceExists( movieFilePath ) )
                        {
                            // The movie is played from a temporary copy; cleanUpTempFiles deletes
                            // such copies when the next HTML page loads.
                            String tempMoviePath = Utility.copyOBBFileToTempFile( movieFilePath );
                            skySafariActivity.playMovieInChart( tempMoviePath, null );
                            associatedURL = movieFilePath;
                            refreshBtn.setEnabled( true );
                            return false;
                        }
                    }
                }
            }

            // Reached for non-file URLs, for unhandled file types, and when no sidecar exists.
            return false;
        }
    }

    public SkyGuideController( final SkySafariActivity activity )
    {
        // Initialized before the remembered alias and checkbox state are read from it below.
        LoginManager.initialize();

        skySafariActivity = activity;

        // Inflated without a parent, so the view is attached elsewhere and lessonsVisible can test
        // its parent.
        skyGuideView = (FrameLayout) activity.getLayoutInflater().inflate( R.layout.skyguide, null, false );
        mainPanel = skyGuideView.findViewById( R.id.skyguide_mainPanel );
        loginPanel = skyGuideView.findViewById( R.id.skyguide_loginPanel );
        webView = skyGuideView.findViewById( R.id.skyguide_webView );
        homeBtn = skyGuideView.findViewById( R.id.skyguide_homeBtn );
        backwardsBtn = skyGuideView.findViewById( R.id.skyguide_backwardsBtn );
        forwardsBtn = skyGuideView.findViewById( R.id.skyguide_forwardsBtn );
        refreshBtn = skyGuideView.findViewById( R.id.skyguide_refreshBtn );

        loginTF = loginPanel.findViewById( R.id.starrynightLogin_loginTF );
        loginBtn = loginPanel.findViewById( R.id.starrynightLogin_loginBtn );
        rememberLoginCB = loginPanel.findViewById( R.id.starrynightLogin_rememberCB );

        homeBtn.setOnClickListener( this );
        backwardsBtn.setOnClickListener( this );
        forwardsBtn.setOnClickListener( this );
        refreshBtn.setOnClickListener( this );

        Utility.colorize( skyGuideView.findViewById( R.id.skyguide_toolBar ), true, true );

        boolean rememberLogin = LoginManager.getRememberAlias();
        rememberLoginCB.setChecked( rememberLogin );
        String alias = LoginManager.getAlias();
        // A missing alias leaves the field empty rather than showing "null".
        loginTF.setText( ( alias == null ) ? "" : alias );

        rememberLoginCB.setOnClickListener( this );
        loginBtn.setOnClickListener( this );

        webView.setBackgroundColor( Color.BLACK );
        webView.setHorizontalScrollBarEnabled( false );
        webView.setOverScrollMode( WebView.OVER_SCROLL_NEVER );
        WebSettings webSettings = webView.getSettings();
        // JavaScript, file, content and DOM storage access are enabled so the local HTML lessons
        // can run scripts and reach bundled files.
        webSettings.setJavaScriptEnabled( true );
        webSettings.setAllowContentAccess( true );
        webSettings.setAllowFileAccess( true );
        webSettings.setUseWideViewPort( true );
        webSettings.setDomStorageEnabled( true );
        webSettings.setLoadWithOverviewMode( false );

        // Chrome builds enlarge web text to 110 percent.
        if ( CommonActivity.FOR_CHROME )
            webView.getSettings().setTextZoom( 110 );

        // set allowUniversalAccessFromFileURLs
        if ( Build.VERSION.SDK_INT >= 16 )
        {
            // The setter is called by reflection; any failure is logged to stderr and ignored, so
            // construction continues without that setting.
            try
            {
                Class paramTypes[] = { boolean.class };
                Class webSettingsClass = Class.forName( "android.webkit.WebSettings" );
                webSettingsClass.getDeclaredMethod( "setAllowUniversalAccessFromFileURLs", paramTypes ).invoke( webSettings, true );
            }
            catch ( Exception e )
            {
                System.err.println( "Not able to call setAllowUniversalAccessFromFileURLs( true )" );
                System.err.println( e );
            }
        }

        webView.setWebViewClient( new SkyGuideWebViewClient() );

        // keep the web view from taking focus
        webView.setFocusable( false );
        webView.setFocusableInTouchMode( false );

        // Without downloaded assets the web view stays blank until loadHome is called later.
        if ( SkySafariData.getInstance().assetsDownloaded() )
            loadHome();

        loginTF.setOnEditorActionListener( new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                boolean ret = false;

                // The keyboard Done action logs in like the login button; other actions return
                // false and keep their default handling.
                if ( actionId == EditorInfo.IME_ACTION_DONE )
                {
                    doLogin();
                    ret = true;
                }

                return ret;
            }
        } );

        refreshSessionIdRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Does nothing when logged out, which ends the refresh chain.
                if ( LoginManager.isLoggedIn() )
                {
                    // Cancels any pending run first, so calls from doLogin or onResume do not
                    // start a second chain.
                    if ( refreshSessionHandler != null )
                        refreshSessionHandler.removeCallbacks( refreshSessionIdRunnable );

                    String retStr = LoginManager.execute( "refresh" );
                    // Any reply other than the refreshed status shows an alert and the login panel
                    // without rescheduling.
                    if ( !retStr.equals( "SESSION_REFRESHED" ) )
                    {
                        Utility.showAlert( activity, "Session Expired", "Your current session has expired.  Please login again.", null );
                        showLoginPanel( true );
                    }
                    else
                        refreshSessionHandler = Utility.runAfterDelay( refreshSessionIdRunnable, 10 * 60 * 1000 );
                }
            }
        };
    }

    /**
     * Re-applies toolbar colors, e.g. after the app's color scheme changes.
     */
    public void adjustSkyGuideColor()
    {
        if ( skyGuideView != null )
            Utility.colorize( skyGuideView.findViewById( R.id.skyguide_toolBar ), true, true );
    }

    private void doLogin()
    {
        // The typed alias is stored before the session start request is sent.
        LoginManager.setAlias( loginTF.getText().toString() );
        String retStr = LoginManager.execute( "start" );
        if ( retStr.equals( "SESSION_STARTED" ) )
        {
            InputMethodManager imm = (InputMethodManager) skySafariActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( skyGuideView.getWindowToken(), 0 );
            // The panel hides only if LoginManager reports a logged-in state after the start.
            showLoginPanel( !LoginManager.isLoggedIn() );
            // Runs the refresh at once, sending a refresh request right after login and scheduling
            // the next one.
            refreshSessionIdRunnable.run();
        }
        else if ( retStr.equals( "LICENSE_NOT_YET_VALID" ) )
            Utility.showAlert( skySafariActivity, "Login Error", "This login code is not yet valid.", null );
        else if ( retStr.equals( "LICENSE_EXPIRED" ) )
            Utility.showAlert( skySafariActivity, "Login Error", "This login code has expired.", null );
        else if ( retStr.equals( "TOO_MANY_SESSIONS_FOR_CONSUMER" ) )
            Utility.showAlert( skySafariActivity, "Login Error", "More users are using this login code than are permitted.", null );
        else if ( retStr.equals( "NO_SUCH_CONSUMER" ) )
            Utility.showAlert( skySafariActivity, "Login Error", "This login code is invalid.", null );
        else
            Utility.showAlert( skySafariActivity, "Login Error", retStr, null );
    }

    /**
     * Debounced: each call cancels a queued update, so the buttons update 500 ms after the last
     * call.
     */
    private void enableBtns()
    {
        // update the buttons after a short delay, replacing any pending update
        if ( currentHandler != null )
        {
            currentHandler.removeCallbacks( currentRunnable );
            currentHandler = null;
            currentRunnable = null;
        }

        currentHandler = Utility.runAfterDelay( currentRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // History is cleared inside the delayed runnable, after the page load that called
                // enableBtns has finished.
                if ( clearHistory )
                {
                    webView.clearHistory();
                    clearHistory = false;
                }

                backwardsBtn.setEnabled( webView.canGoBack() );
                forwardsBtn.setEnabled( webView.canGoForward() );
                // Refresh is enabled exactly when a sidecar file is recorded for the current page.
                refreshBtn.setEnabled( associatedURL != null  );

                currentHandler = null;
                currentRunnable = null;
            }
        }, 500 );
    }

    /**
     * True while the guide view is attached to a parent view.
     */
    public boolean lessonsVisible()
    {
        return ( skyGuideView.getParent() != null );
    }

    /**
     * Loads the home page and leaves guide mode by reloading the saved current-settings file.
     */
    public void loadHome()
    {
        String url = SkySafariData.SKYSAFARIDATA_PREFIX + SkyGuideController.HOME;
        webView.loadUrl( url );

        // leave the guide settings and reload the saved current settings
        skySafariActivity.settings.saveToDefaults();
        // Defaults are saved first without any check, and then both guide flags are cleared, so
        // the next guide skyset will save defaults again.
        Settings.setGuideSettings( false );
        hasGuideSettings = false;

        File dir = Utility.savedSettingsDir();
        File file = new File( dir, "[CurrentSettings].skyset" );
        skySafariActivity.loadSettingsWithFade( file.getAbsolutePath(), null );
    }

    public void onClick( View view )
    {
        if ( view == homeBtn )
        {
            loadHome();
            clearHistory = true;   // NOTE: don't clear history until the page has finished loading
            // onPageFinished calls enableBtns again later, which replaces this queued update, so
            // the history is cleared after the home page finishes.
            enableBtns();
        }
        else if ( view == backwardsBtn )
        {
            if ( webView.canGoBack() )
                webView.goBack();
        }
        else if ( view == forwardsBtn )
        {
            if ( webView.canGoForward() )
                webView.goForward();
        }
        else if ( view == refreshBtn )
        {
            // Replays the recorded sidecar by its extension; skysets and movies are copied to a
            // new temp file again, and images are shown from the data path.
            if ( associatedURL != null )
            {
                if ( associatedURL.endsWith( ".skyset" ) )
                {
                    // reload the current settings
                    String tempSettingsPath = Utility.copyOBBFileToTempFile( associatedURL );
                    skySafariActivity.loadSettingsWithFade( tempSettingsPath, null );
                }
                else if ( associatedURL.endsWith( ".mp4" ) )
                {
                    // reload the current movie
                    String tempMoviePath = Utility.copyOBBFileToTempFile( associatedURL );
                    skySafariActivity.playMovieInChart( tempMoviePath, null );
                }
                else if ( associatedURL.endsWith( ".png" ) || associatedURL.endsWith( ".jpg" ) )
                {
                    // reload the current image
                    skySafariActivity.showImageInChart( SkySafariData.SKYSAFARIDATA_PREFIX + associatedURL, null );
                }
            }
        }
        else if ( view == loginBtn )
            doLogin();
        else if ( view == rememberLoginCB )
            LoginManager.setRememberAlias( rememberLoginCB.isChecked() );
    }

    public void onResume()
    {
        // Checks the session when the activity resumes; this is a no-op when nobody is logged in.
        refreshSessionIdRunnable.run();
    }

    public void showLoginPanel( boolean visible )
    {
        // Hidden panels use GONE, so they take no layout space.
        loginPanel.setVisibility( visible ? View.VISIBLE : View.GONE );
    }
}
