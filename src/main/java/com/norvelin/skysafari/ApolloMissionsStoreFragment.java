/*
 * One store page, built entirely in code. onCreateView picks the product id for the running
 * edition, reads its price from the SKU list GPBLManager already holds, and adds the description,
 * the installed label and three buttons. It calls refresh, which sets every label and button from
 * the purchase and download state, and then asks GPBLManager to query the items again. Clicks
 * start the purchase flow, restore purchases, or either download the data or open the missions.
 * Both purchaseCompleted and downloadFinished end in refresh. The static currentInstance points at
 * the live page between onCreateView and onDestroy.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvelin.skysafari.gpbl.GPBLManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store page of the Apollo missions: what they are, the price or the purchased state, and once
 * purchased, the download of their data and then the missions page. Restore Purchases shows
 * until they are owned.
 */
public class ApolloMissionsStoreFragment extends CustomTitleFragment implements View.OnClickListener, StoreDownloadListener {
    /** Set in onCreateView and cleared in onDestroy. */
    static ApolloMissionsStoreFragment currentInstance;

    /**
     * Edition order decides: the Pro flag wins over Plus, and Lite is the fallback.
     */
    private String productId;
    /**
     * Stays null unless an available SKU matches productId; a null price shows the product as
     * unavailable and disables purchase.
     */
    private String price;
    private TextView installedLabel;
    private Button purchaseBtn;
    private Button missionsBtn;
    private Button restorePurchasesBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentInstance = this;
        productId = CommonActivity.SKY_SAFARI_PRO ? "com.norvelin.skysafari6pro.apollo_missions"
                : CommonActivity.SKY_SAFARI_PLUS ? "com.norvelin.skysafari6plus.apollo_missions"
                : "com.norvelin.skysafari6lite.apollo_missions";
        // Each entry is a JSON string. An entry that does not parse is logged and skipped, and
        // when several match, the last price wins.
        for (String entry : GPBLManager.getAvailableSKUs()) {
            try {
                JSONObject sku = new JSONObject(entry);
                if (sku.getString("productId").equals(productId))
                    price = sku.getString("price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        FragmentLayout layout = FragmentLayout.withTitleBar(inflater);
        mainView = layout;
        installCustomTitle(getString(R.string.apolloMissions_title));
        TextView description = new TextView(getActivity());
        description.setText(R.string.apolloMissions_description);
        layout.addView(description);
        installedLabel = new TextView(getActivity());
        layout.addView(installedLabel);
        // The order of these calls is the on-screen order, below the description and the installed
        // label.
        purchaseBtn = addButton(layout);
        missionsBtn = addButton(layout);
        restorePurchasesBtn = addButton(layout);
        restorePurchasesBtn.setText(R.string.apolloMissions_restorePurchases);

        refresh();
        Utility.colorize(mainView, true, false);
        GPBLManager.queryItems();
        return mainView;
    }

    private Button addButton(ViewGroup layout) {
        Button button = new Button(getActivity());
        button.setOnClickListener(this);
        layout.addView(button);
        return button;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentInstance = null;
    }

    @Override
    public void onClick(View v) {
        if (v == purchaseBtn) {
            GPBLManager.startGPBLFlow(getActivity(), productId);
        } else if (v == restorePurchasesBtn) {
            GPBLManager.retrievePurchasedItems();
        } else if (v == missionsBtn) {
            // Purchased data that still needs downloading is fetched first; the downloader reports
            // back through downloadFinished, which refreshes the buttons, and the next tap opens
            // the missions.
            if (needsDownload()) {
                StoreDataDownloader downloader = new StoreDataDownloader();
                downloader.listener = this;
                downloader.productId = productId;
                downloader.execute();
            } else {
                SkySafariActivity.currentInstance.showApolloMissions();
            }
        }
    }

    private boolean needsDownload() {
        // A product whose download size is 0 never needs a download; any other needs one until
        // GPBLManager reports it downloaded. For example, size 0 gives false, and a non-zero size
        // not yet downloaded gives true.
        return GPBLManager.getDownloadSizeForSKU(productId) != 0L && !GPBLManager.isGPBLDownloaded(productId);
    }

    /**
     * Refreshes this page, lets the activity update its own purchase-dependent UI, then confirms
     * with an alert.
     */
    public void purchaseCompleted() {
        refresh();
        SkySafariActivity.currentInstance.updateUIAfterPurchase();
        Utility.showAlert(getActivity(), getString(R.string.store_purchaseCompleted), getString(R.string.apolloMissions_title), null);
    }

    @Override
    public void downloadFinished() {
        refresh();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Not purchased: the price or unavailable text, missions button hidden, restore shown.
     * Purchased but not downloaded: not installed and a download button. Purchased with nothing
     * left to download: installed and view missions.
     */
    private void refresh() {
        boolean purchased = GPBLManager.isGPBLPurchased(productId);
        if (purchased)
            purchaseBtn.setText(R.string.store_purchased);
        else if (price != null)
            purchaseBtn.setText(String.format(getString(R.string.store_purchaseFor), price));
        else
            purchaseBtn.setText(R.string.store_unavailable);
        // Enabled only when the product can still be bought and its price is known.
        purchaseBtn.setEnabled(!purchased && price != null);
        boolean installed = purchased && !needsDownload();
        installedLabel.setText(installed ? R.string.store_installed : R.string.store_not_installed);
        missionsBtn.setText(installed ? R.string.store_viewMissions : R.string.store_download);
        missionsBtn.setVisibility(purchased ? View.VISIBLE : View.GONE);
        restorePurchasesBtn.setVisibility(purchased ? View.GONE : View.VISIBLE);
    }
}
