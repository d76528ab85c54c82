/*
 * Fetches the remote Parse config in the background, only when the server is connected and the
 * user need not reauthenticate. It then builds the web portal address from that config's
 * portalURL, falling back to a fixed default when the value is absent or empty. When asked, the
 * current user's email is added as a "user=" query.
 */
package com.norvelin.skysafari.scparse;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

import java.net.URI;
import java.net.URISyntaxException;

public class RemoteConfig {
    private static final String DEFAULT_PORTAL_URL = "https://www.portal.example";

    public static void updateCurrentConfigFromRemote() {
        if (!SCParse.inst().isParseServerConnected()) {
            return;
        }

        if (SCParseUser.currentUser().mustReauthenticate()) {
            return;
        }

        // The callback ignores the fetched config; the URL builder below reads
        // ParseConfig.getCurrentConfig() instead.
        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                // Runs on every completion, with e null when the fetch succeeded.
                SCParse.inst().errorHandleFailure("SCParse/...CONFIG", "updateCurrentConfigFromRemote", e);
            }
        });

    }

    public static URI getWebPortalURLWithCurrentUsername(boolean addUsername) {
        //Returns the portal URL, with the current user's e-mail added as the query when requested and one is known
        ParseConfig config = ParseConfig.getCurrentConfig();
        // A missing config and a missing or empty portalURL both fall back to the default.
        String urlString = config != null ? config.getString("portalURL") : null;
        if (urlString == null || urlString.length() == 0) {
            urlString = DEFAULT_PORTAL_URL;
        }

        URI portalURI = null;

        try {
            URI baseURI = new URI(urlString);

            // The email is read even when addUsername is false.
            String email =  SCParseUser.currentUser().getEmail();
            if (addUsername && email != null && email.length() > 0) {
                String portalQuery = "user=" + email;
                // The multi-argument constructor quotes illegal characters, and it replaces any
                // query on the base URL: a base ending "/p?x=1" becomes "/p?user=" plus the email.
                portalURI = new URI(baseURI.getScheme(), baseURI.getAuthority(), baseURI.getPath(), portalQuery, baseURI.getFragment());
            } else {
                portalURI = baseURI;
            }

        } catch (URISyntaxException e) {
            // On a malformed URL the error is reported and null is returned.
            SCParse.inst().errorHandleFailure("SCParse/...CONFIG", "getWebPortalURLWithCurrentUsername", e);
        }

        return portalURI;
    }

}
