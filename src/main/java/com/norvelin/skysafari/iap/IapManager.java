/*
 * Tracks in-app purchases through the in-app billing service (API version 3) bound as a remote
 * interface. initIapService picks the product IDs for the current edition, builds a
 * ServiceConnection and binds; once connected, queryItems fetches details for those IDs and starts
 * threads that measure download sizes, then retrievePurchasedItems fetches owned items, keeps
 * those among the active IDs, mirrors them into SharedPreferences and refreshes the main
 * activity's UI. All state is static and shared by every caller. initialize must run first,
 * because downloadSizes is created only there, and methods that call iapService need the
 * connection to have completed.
 */
package com.norvelin.skysafari.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.norvelin.skysafari.CommonActivity;
import com.norvelin.skysafari.Constants;
import com.norvelin.skysafari.MyApplication;
import com.norvelin.skysafari.SkySafariActivity;
import com.norvelin.skysafari.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class IapManager implements Constants {
    /**
     * Makes initIapService fill the SKU list and bind only once, until initialize clears it.
     */
    private static boolean iapServiceInited = false;
    /**
     * Maps SKU to content length in bytes, filled by threads started in queryItems; holds -1 when
     * the server gave no length.
     */
    private static HashMap<String, Long> downloadSizes;
    private static IInAppBillingService iapService = null;
    private static ServiceConnection iapServiceConnection = null;
    /**
     * Last getPurchases result; consume reads purchase tokens from it, so consume finds nothing
     * until retrievePurchasedItems has run.
     */
    private static Bundle skuDetails = null;
    /**
     * Product IDs for the current edition; both the details query and the purchase filter are
     * limited to these.
     */
    private static ArrayList<String> activeSKUs = new ArrayList<String>();
    /**
     * getPurchasedSKUs returns this list itself, and retrievePurchasedItems replaces it rather
     * than clearing it, so a reference held by a caller stops following later refreshes.
     */
    private static ArrayList<String> purchasedSKUs = new ArrayList<String>();
    /**
     * Raw JSON strings from DETAILS_LIST, one per product the service knows.
     */
    private static ArrayList<String> availableSKUs = new ArrayList<String>();
    /**
     * Request code for startIntentSenderForResult, so the activity's result callback can recognise
     * the purchase flow.
     */
    public static final int IN_APP_PURCHASE_RESULT = 2001;

    public static final String GAIA_EXTENSION_URL = "https://downloads.example/SkyDataV6/GAIAStars2.skydat";
    public static final String PGC_EXTENSION_URL = "https://downloads.example/SkyDataV6/PGCGalaxies2.skydat";
    public static final String APOLLO_MISSIONS_URL = "https://downloads.example/SkyDataV6/ApolloMissionsData.zip";

    public IapManager() {

        // initIapService checks iapServiceInited itself, so repeated construction does not bind
        // twice.
        if (iapService == null) {
            initIapService();
        }

    }

    /**
     * Resets every static field so that the next initIapService fills the SKU list and binds again
     * from scratch.
     */
    public static void initialize() {
        iapServiceInited = false;
        iapService = null;
        iapServiceConnection = null;
        skuDetails = null;

        activeSKUs.clear();
        purchasedSKUs.clear();
        availableSKUs.clear();
        downloadSizes = new HashMap<String, Long>();
    }

    public static boolean isApolloMissions(String sku) {
        return sku.equals("com.norvelin.skysafari6lite.apollo_missions") ||
                sku.equals("com.norvelin.skysafari6plus.apollo_missions") ||
                sku.equals("com.norvelin.skysafari6pro.apollo_missions");
    }

    /**
     * Consumes every purchase record in the last getPurchases bundle whose productId equals sku,
     * so it can be bought again; a missing bundle, bad JSON or a remote error is printed and
     * ignored.
     */
    public static void consume(String sku) {
        try {
            ArrayList purchaseDataList = skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (Object purchaseDataObj: purchaseDataList) {
                String purchaseData = (String)purchaseDataObj;
                JSONObject o = new JSONObject(purchaseData);
                String pid = o.optString("productId", "");
                if (pid.equals(sku)){
                    // Uses "token" if present, else "purchaseToken", else an empty string.
                    String token = o.optString("token", o.optString("purchaseToken"));
                    iapService.consumePurchase(3, MyApplication.getAppContext().getPackageName(), token);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<String> getAvailableSKUs() { return availableSKUs; };

    /**
     * Returns 0 when no size is recorded yet (thread unfinished, or SKU without a download) and -1
     * when the server gave no length.
     */
    public static long getDownloadSizeForSKU(String sku) {
        Long val = downloadSizes.get(sku);
        if (val != null)
            return val.longValue();
        return 0;
    }

    /**
     * Only the Content-Length header is used; the result is -1 when the header is absent and 0 for
     * a null URL or an IO failure.
     */
    public static long getDownloadSizeForURL(String urlOfFileStr) {
        long result = 0;
        if (urlOfFileStr != null) {
            try {
                final URL url = new URL(urlOfFileStr);
                final URLConnection conn = url.openConnection();
                result = conn.getContentLength();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Null means the SKU has no downloadable payload; queryItems uses that to skip the size
     * lookup.
     */
    public static String getDownloadURL(String sku) {
        String result = null;
        if (sku.equals("com.norvelin.skysafari6pro.ucac5_extension"))
            result = GAIA_EXTENSION_URL;
        else if (sku.equals("com.norvelin.skysafari6pro.pgc_extension"))
            result = PGC_EXTENSION_URL;
        else if (isApolloMissions(sku))
            result = APOLLO_MISSIONS_URL;
        return result;
    }

    public static ArrayList<String> getPurchasedSKUs() { return purchasedSKUs; }

    public void unbindIapService() {
        MyApplication.getAppContext().unbindService(iapServiceConnection);
    }

    /**
     * Checks a marker file under the docs directory; IDs without a marker file always count as not
     * downloaded.
     */
    public static boolean isIAPDownloaded(String sku) {
        String testFile = null;
        boolean testSize = true;

        if (sku.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
            testFile = "GAIAStars2.skydat";
        } else if (sku.equals("com.norvelin.skysafari6pro.pgc_extension")) {
            testFile = "PGCGalaxies2.skydat";
        } else if (isApolloMissions(sku)) {
            testFile = "SkyData/JPLEph/Apollo 8/Apollo 8.txt";
            // Apollo data is judged by presence of one sample file only, with no size check.
            testSize = false;
        }

        if (testFile == null)
            return false;

        File f = new File(Utility.getDocsDir(), testFile);
        if (f.canRead()) {
            if (!testSize) {
                return true;
            }
            long fileSize = f.length();
            long expectedSize = getDownloadSizeForSKU(sku);
            // A length of -1 means the server gave no size, so any readable file is accepted.
            if (expectedSize < 0)
                return true;
            // Example: recorded size 1000 and file length 1000 gives true, while a partial
            // 600-byte file gives false; with no size recorded yet (0), only an empty file would
            // match.
            return (fileSize == expectedSize);
        } else {
            return false;
        }
    }

    /**
     * Binding is only started here, not awaited, so right after the first call the answer comes
     * from the lists and prefs as they stand; purchases load later in onServiceConnected.
     */
    public static boolean isIapPurchased(String sku) {
        if (iapService == null) {
            initIapService();
        }

        return purchasedSKUs.contains(sku) || skuIsInPref(sku);
    }

    public static void startIapFlow(Activity activity, String skuId) {
        try {
            String randomValue = "jasASScualsppperruaSSDDS";
            // Requests a buy intent for a one-time "inapp" item; the last argument is the payload
            // string handed to the service.
            Bundle bundle = iapService.getBuyIntent(3, MyApplication.getAppContext().getPackageName(), skuId, "inapp", randomValue);
            PendingIntent pendingIntent = (PendingIntent) bundle.getParcelable("BUY_INTENT");

            if (pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        IN_APP_PURCHASE_RESULT, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            } else {
                // With no BUY_INTENT in the bundle, the purchase list is refreshed instead of
                // launching a flow.
                IapManager.resetIapAfterPurchase();
            }
        } catch (Exception e) {
            // Any failure, including iapService still null before the connection, is only logged.
            Log.e("SKY_BILLING", "[ERR] START IAP");
        }
    }

    public static void resetIapAfterPurchase()  {
        IapManager.retrievePurchasedItems();
    }

    public static void initIapService() {
        if (!iapServiceInited) {
            iapServiceInited = true;
            // Edition flags are checked in order Lite, Plus, Pro; if none is set, activeSKUs stays
            // empty and both queries match nothing.
            if (CommonActivity.SKY_SAFARI_LITE) {
                activeSKUs.add("com.norvelin.skysafari5.orbit_mode");
                activeSKUs.add("com.norvelin.skysafari5.cosmosbundle");
                activeSKUs.add("com.norvelin.skysafari6lite.apollo_missions");
            } else if (CommonActivity.SKY_SAFARI_PLUS) {
                activeSKUs.add("com.norvelin.skysafari6plus.galaxyview");
                activeSKUs.add("com.norvelin.skysafari6plus.hr_diagram");
                activeSKUs.add("com.norvelin.skysafari6plus.apollo_missions");
            } else if (CommonActivity.SKY_SAFARI_PRO) {
                activeSKUs.add("com.norvelin.skysafari6pro.hr_diagram");
                activeSKUs.add("com.norvelin.skysafari6pro.ucac5_extension");
                activeSKUs.add("com.norvelin.skysafari6pro.pgc_extension");
                activeSKUs.add("com.norvelin.skysafari6pro.apollo_missions");
            }

            iapServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the service reference is dropped; lists and prefs stay, so
                    // isIapPurchased keeps answering from them.
                    iapService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    iapService = IInAppBillingService.Stub.asInterface(service);
                    // Product details are fetched before purchases, so availableSKUs and the size
                    // threads are already set up when the UI refresh in retrievePurchasedItems
                    // runs.
                    IapManager.queryItems();
                    IapManager.retrievePurchasedItems();
                }
            };

            prepareBillingService();
        }

    }

    private static void prepareBillingService() {
        // Binding is asynchronous; iapService stays null until onServiceConnected runs.
        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent
                .setPackage("com.androiPurchase.PurchasesResultd.vending");
        MyApplication.getAppContext().bindService(serviceIntent, iapServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public static void retrievePurchasedItems() {
        try {
            // Requests owned "inapp" items with a null continuation token and reads one response.
            skuDetails = iapService.getPurchases(3, MyApplication.getAppContext().getPackageName(), "inapp", null);

            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.i("SKY_BILLING", "[RESPONSE] " + response);
            // A non-zero response code leaves the previous lists, bundle and prefs untouched.
            if (response != 0)
                return;

            purchasedSKUs = new ArrayList<String>();
            ArrayList<String> purchased = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            for (String s : purchased) {
                // Owned items outside activeSKUs, such as those of another edition, are dropped.
                if (activeSKUs.contains(s)) {
                    purchasedSKUs.add(s);
                }
            }

            Log.i("SKY_BILLING", "[SKUS] " + purchasedSKUs.size());

            // Prefs are rebuilt from this list, so an item absent from the response loses its
            // cached entry.
            saveIapInPrefs();

            Log.i("SKY_BILLING", "calling updateUIAfterPurchase");
            // If currentInstance is null the exception lands in the catch below and is logged with
            // the generic message.
            SkySafariActivity.currentInstance.updateUIAfterPurchase();
        } catch (Exception localException) {
            localException.printStackTrace();
            Log.e("SKY_BILLING", "[ERR] getPackageName() FAILED");
        }
    }

    private static void saveIapInPrefs() {
        // Saves IAP info to prefs
        final String IAP_PREF = "IAP_PREF";
        SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences(IAP_PREF, 0).edit();
        // Wiping first makes the prefs mirror exactly the current purchase set; commit writes
        // synchronously.
        editor.clear();

        // Saves all the purchased SKUs that came from the billing service
        for (String s : purchasedSKUs) {
            // Saves SKU to itemID
            editor.putString(s, "true");

            // Bundles also unlock the items they contain
            if (s.equals("com.norvelin.skysafari5.cosmosbundle")) {
                // Bundle contents get their own keys so skuIsInPref reports them owned even though
                // they never appear in purchasedSKUs.
                editor.putString("com.norvelin.skysafari5.pronunciation", "true");
                editor.putString("com.norvelin.skysafari5.celestronaudio", "true");
                editor.putString("com.norvelin.skysafari5.galaxyview", "true");
                editor.putString("com.norvelin.skysafari5.orbit_mode", "true");
            }
            else if (s.equals("com.norvelin.skysafari6lite.apollo_missions")) {
                editor.putString("com.norvelin.skysafari5.orbit_mode", "true");
            }
        }
        editor.commit();

    }

    /**
     * Ownership is key presence only; the stored value is never read.
     */
    private static boolean skuIsInPref(String itemID) {
        final String IAP_PREF = "IAP_PREF";
        boolean itemOwned = false;
        SharedPreferences shared = MyApplication.getAppContext().getSharedPreferences(
                IAP_PREF, 0);

        if (shared.contains(itemID)) {
            itemOwned = true;
        }
        return itemOwned;
    }

    public static void queryItems() {
        try {

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", activeSKUs);
            String packageName = MyApplication.getAppContext().getPackageName();

            // This local skuDetails hides the static field, so the purchases bundle used by
            // consume is not replaced.
            Bundle skuDetails = iapService.getSkuDetails(3, packageName, "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            Log.d("SKY_BILLING", "[getSKUDetails RESPONSE] = " + response);
            if (response == 0) {
                // availableSKUs is replaced only on a zero response code; otherwise the old list
                // stays.
                availableSKUs = skuDetails.getStringArrayList("DETAILS_LIST");
                Log.d("SKY_BILLING", "[SKU SIZE] = " + availableSKUs.size());

                for (String thisResponse : availableSKUs) {
                    JSONObject skuDetail = new JSONObject(thisResponse);
                    final String sku = skuDetail.getString("productId");
                    // Determine the size of the download associated with any in-app purchases that trigger one
                    final String urlStr = getDownloadURL(sku);
                    if (urlStr != null)
                        new Thread() {
                            public void run() {
                                long size = getDownloadSizeForURL(urlStr);
                                downloadSizes.put(sku, new Long(size));
                            }
                        }.start();
                    // The price is read but discarded; getString throws if it is absent, ending
                    // the loop through the catch.
                    skuDetail.getString("price");
                    Log.d("SKY_BILLING", "[SKU ID] = " + sku);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
