/*
 * Checks the Cosmos collection page and the store screen in two setups. With no billing client
 * connected, the purchase button reads unavailable, purchase and restore unlock nothing, and the
 * store lists no products. In the second test PlayStore, a BillingClient subclass, is set by
 * reflection into GPBLManager's static client field; it answers every call at once on the calling
 * thread, offers each asked product at $1.99 and keeps what was bought. That test also starts a
 * local WebServer, which the app asks for a download's size and which serves the Apollo data it
 * installs. openStore and productButton find the store screen and a product row's button through
 * the list adapters.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.norvelin.skysafari.gpbl.GPBLManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import webstub.WebServer;

/** The Cosmos collection page and the store screen, with no store on the device and with one. */
public class StoreTest extends AppTestCase {
    /**
     * Checked as not bought when no store answers.
     */
    private static final String COSMOS = "com.norvelin.skysafari5.cosmosbundle";
    /**
     * Owned before the store connects, so its download is offered in the product list.
     */
    private static final String APOLLO = "com.norvelin.skysafari6lite.apollo_missions";

    @Test
    public void withNoStoreNothingIsSoldOrUnlocked() throws Exception {
        startApp();
        activity.cosmosCollectionBtn.performClick();
        idle();
        Button purchase = activity.findViewById(R.id.store_purchaseBtn);
        assertEquals(activity.getString(R.string.store_unavailable), purchase.getText().toString());
        // Neither click may unlock anything with no client; the asserts below check the collection
        // stays unbought and its toolbar button stays visible.
        purchase.performClick();
        activity.findViewById(R.id.store_restorePurchasesBtn).performClick();
        idle();
        assertFalse(GPBLManager.isGPBLPurchased(COSMOS));
        assertEquals(View.VISIBLE, activity.cosmosCollectionBtn.getVisibility());
        assertEquals(activity.getString(R.string.store_not_installed),
                ((TextView) activity.findViewById(R.id.store_installedLabel)).getText().toString());

        // Learn more lists what the collection holds, each opening its help page from the data file
        activity.findViewById(R.id.store_learnMoreBtn).performClick();
        idle();
        ListView features = activity.findViewById(R.id.helpList_mainList);
        assertEquals(4, features.getCount());
        // performItemClick works here with a null view; the first feature's help page is opened.
        features.performItemClick(null, 0, 0);
        idle();
        WebView page = webView();
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("Help/EN/Orbit.html"));
        // A non-null response means the app's WebViewClient answers the URL itself instead of
        // leaving the load to the network.
        assertNotNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url));

        // the store screen lists what the store offers: nothing
        openStore();
        // With no client, the product list has no rows.
        assertEquals(0, ((ListView) activity.findViewById(R.id.store_mainList)).getCount());
    }

    @Test
    public void aPurchaseUnlocksAndABoughtDownloadIsInstalled() throws Exception {
        // Started before the try so the finally block can always stop it.
        WebServer web = WebServer.standard().start();
        try {
            startApp();
            PlayStore store = new PlayStore();
            store.own(APOLLO);
            // Must follow own, because connecting queries purchases at once and GPBLManager then
            // sees the Apollo purchase.
            store.open();
            waitFor(() -> GPBLManager.getDownloadSizeForSKU(APOLLO) != 0);  // the app asks the web server for the download's size

            activity.cosmosCollectionBtn.performClick();
            idle();
            Button purchase = activity.findViewById(R.id.store_purchaseBtn);
            // The price is the one PlayStore's querySkuDetailsAsync gives every product.
            assertEquals(activity.getString(R.string.store_purchaseFor, "$1.99"), purchase.getText().toString());
            // Goes through launchBillingFlow, which records the purchase and reports it to
            // GPBLManager's listener before the click returns.
            purchase.performClick();
            idle();
            assertEquals(activity.getString(R.string.store_purchased), purchase.getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.store_restorePurchasesBtn).getVisibility());
            assertEquals(View.GONE, activity.cosmosCollectionBtn.getVisibility());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // The collection's purchase must also unlock this product, which was never bought on
            // its own.
            assertTrue(GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.orbit_mode"));

            // the store lists the build's three products; the owned Apollo data is downloaded
            ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 1000, 1000, 1000);
            openStore();
            ListView products = activity.findViewById(R.id.store_mainList);
            assertEquals(3, products.getCount());
            // Only an owned product that is not yet installed shows the download label, which
            // picks the Apollo row.
            Button apollo = productButton(products, activity.getString(R.string.store_download));
            apollo.performClick();
            finishBackgroundTasks();
            assertTrue(new File(Utility.getDocsDir(), "SkyData/JPLEph/Apollo 8/Apollo 8.txt").exists());
            // After installing, the row offers viewing the missions instead of a download.
            assertNotNull(productButton(products, activity.getString(R.string.store_viewMissions)));
        } finally {
            web.stop();
        }
    }

    private void openStore() {
        if (activity.getFragmentManager().getBackStackEntryCount() > 0)
            activity.settingsBtn.performClick();  // a toolbar button first closes the open screens
        activity.settingsBtn.performClick();
        idle();
        ListView rows = activity.findViewById(R.id.helpList_mainList);
        // Clicks each row titled as the store; getItem must be a ListEntry for every row.
        for (int i = 0; i < rows.getCount(); i++)
            if (((ListEntry) rows.getAdapter().getItem(i)).title.equals(activity.getString(R.string.store_title)))
                rows.performItemClick(null, i, i);
        idle();
    }

    private static Button productButton(ListView products, String label) {
        for (int i = 0; i < products.getCount(); i++) {
            // getView with a null convert view builds the row's views anew from the adapter, and
            // the button is read from those.
            Button button = products.getAdapter().getView(i, null, products).findViewById(R.id.storeRow_purchaseBtn);
            if (button.getText().toString().equals(label))
                return button;
        }
        // Null when no row's button shows the label.
        return null;
    }

    /**
     * The store app of a device, in the tests only: it sells each product the app asks about and
     * keeps what was bought. It takes the place of the billing library's client, which finds no
     * store here.
     */
    private static class PlayStore extends BillingClient {
        /**
         * One successful result shared by every answer the client gives.
         */
        private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        /**
         * Purchases in the order bought; launchBillingFlow reports only the last one.
         */
        private final List<Purchase> owned = new ArrayList<>();

        void own(String sku) throws Exception {
            // The purchase token is the SKU itself and the signature is empty.
            owned.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + sku + "\",\"purchaseState\":1}", ""));
        }

        /** Connects, as the billing library does when a store answers. */
        void open() throws Exception {
            // The field is static, so the object argument is null; GPBLManager then uses this
            // client.
            field("mBillingClient").set(null, this);
            startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    // Because startConnection calls back at once, both queries run before open
                    // returns.
                    GPBLManager.queryItems();
                    GPBLManager.retrievePurchasedItems();
                }
                @Override public void onBillingServiceDisconnected() {
                }
            });
        }

        private static Field field(String name) throws Exception {
            Field field = GPBLManager.class.getDeclaredField(name);
            // The fields are private to GPBLManager, so access has to be allowed first.
            field.setAccessible(true);
            return field;
        }

        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            try {
                own(params.zzj().get(0).getSku());  // the library's name for the flow's products
                ((GPBLManager.OnGPBLManagerListener) field("mListener").get(null))
                        .onPurchasesUpdated(OK, owned.subList(owned.size() - 1, owned.size()));
            } catch (Exception e) {
                // Checked exceptions are wrapped so a failure shows in the test instead of being
                // lost.
                throw new AssertionError(e);
            }
            return OK;
        }

        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> offered = new ArrayList<>();
            try {
                for (String sku : params.getSkusList())
                    offered.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\""
                            + sku + "\",\"description\":\"\"}"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            listener.onSkuDetailsResponse(OK, offered);
        }

        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            // The listener gets a copy, so later purchases do not change a list it still holds.
            listener.onQueryPurchasesResponse(OK, new ArrayList<>(owned));
        }

        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            listener.onAcknowledgePurchaseResponse(OK);
        }

        @Override public void startConnection(BillingClientStateListener listener) {
            // Setup finishes on the calling thread with success, with no waiting.
            listener.onBillingSetupFinished(OK);
        }

        /**
         * Always connected and ready, so GPBLManager never tries to reconnect.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public boolean isReady() { return true; }
        @Override public BillingResult isFeatureSupported(String feature) { return OK; }
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        /**
         * These calls do nothing and return nothing.
         */
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
    }
}
