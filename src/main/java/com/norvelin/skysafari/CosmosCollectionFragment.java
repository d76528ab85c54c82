/*
 * Shows the store page for the cosmos bundle. It reads the bundle's price from the SKU list that
 * GPBLManager reports and sets the purchase button and labels from the purchase state. It routes
 * its three buttons to the learn-more page, the purchase flow or a purchase restore. onCreateView
 * must run first because it binds the buttons that refresh and onClick use, and purchaseCompleted
 * re-runs refresh and tells the main activity to update its UI.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvelin.skysafari.gpbl.GPBLManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CosmosCollectionFragment extends CustomTitleFragment implements View.OnClickListener {
    private Button learnMoreBtn;
    private Button purchaseBtn;
    private Button restorePurchasesBtn;
    private ArrayList<JSONObject> entries;
    /**
     * Display price taken from the matching SKU JSON; it stays null when no SKU entry matches, and
     * refresh then shows the unavailable text.
     */
    private String price;

    /**
     * Points at the fragment whose view was created most recently and is cleared in onDestroy, so
     * code outside the fragment can reach the live store page, for example to call
     * purchaseCompleted.
     */
    static CosmosCollectionFragment currentInstance;

//------------------------------------------------------------
// Callbacks
//------------------------------------------------------------


// Implements View.OnClickListener

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity because this one listener is attached to all three in
        // onCreateView.
        if (v == restorePurchasesBtn) {
            // handle Restore Purchases button
            GPBLManager.retrievePurchasedItems();
        } else if (v == learnMoreBtn) {
            CosmosLearnMoreFragment frag = new CosmosLearnMoreFragment();
            // Pushes the learn-more page into the same container this fragment occupies.
            CommonFragment.addFragment(frag, containerResourceID);
        } else if (v == purchaseBtn) {
            // Starts the purchase flow for the bundle's product ID, the same ID that refresh
            // checks for purchase state.
            GPBLManager.startGPBLFlow(getActivity(), "com.norvelin.skysafari5.cosmosbundle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle
            savedInstanceState)
    {
        currentInstance = this;

        mainView = inflater.inflate(R.layout.cosmos_collection, parent, false);
        entries = new ArrayList<JSONObject>();

        // Each available SKU is a JSON string, and the one whose productId equals the bundle ID
        // supplies price; an entry that fails to parse or lacks a key is logged and skipped, so
        // one bad entry does not stop the scan.
        for (String entry : GPBLManager.getAvailableSKUs()) {
            try {
                JSONObject sku = new JSONObject(entry);
                if (sku.getString("productId").equals("com.norvelin.skysafari5.cosmosbundle")) {
                    price = sku.getString("price");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        learnMoreBtn = (Button) mainView.findViewById(R.id.store_learnMoreBtn);
        purchaseBtn = (Button) mainView.findViewById(R.id.store_purchaseBtn);
        restorePurchasesBtn = (Button) mainView.findViewById(R.id.store_restorePurchasesBtn);

        learnMoreBtn.setOnClickListener(this);
        purchaseBtn.setOnClickListener(this);
        restorePurchasesBtn.setOnClickListener(this);

        // Must come after the buttons are bound, since refresh writes to purchaseBtn and
        // restorePurchasesBtn.
        refresh();

        Utility.colorize(mainView, true, false);

        // Query available store items
        GPBLManager.queryItems();

        // hide "restore purchases" button if the bundle is already purchased
        if (GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle")) {
            restorePurchasesBtn.setVisibility(View.GONE);
        }

        return mainView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so no caller reaches a destroyed fragment through it.
        currentInstance = null;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    //------------------------------------------------------------
    // Support methods
    //------------------------------------------------------------

    public void purchaseCompleted() {
        // Re-reads the purchase state so the button shows Purchased and is disabled, and the
        // restore button is hidden.
        refresh();
        SkySafariActivity.currentInstance.updateUIAfterPurchase();

        String title = this.getString(R.string.store_purchaseCompleted);
        String msg = this.getString(R.string.store_cosmosPurchaseCompletedMsg);
        Utility.showAlert(getActivity(), title, msg, null);
    }


    private void refresh() {
        // Every label below is derived from this single purchase check on the bundle ID.
        boolean purchased = GPBLManager.isGPBLPurchased("com.norvelin.skysafari5.cosmosbundle");

        // purchase button
        if (!purchased) {
            if (price != null) {
                // The localized format is filled with price; for example, a format of 'Buy for %s'
                // with price '$4.99' gives 'Buy for $4.99'.
                String purchaseFundsStr = String.format(this.getString(R.string.store_purchaseFor), price);
                purchaseBtn.setText(purchaseFundsStr);
            } else {
                purchaseBtn.setText(R.string.store_unavailable);
                purchaseBtn.setEnabled(false);
            }
        } else {
            purchaseBtn.setText(R.string.store_purchased);
        }
        // Runs after both branches, so the final enabled state depends only on purchased: enabled
        // while not purchased and disabled once purchased.
        purchaseBtn.setEnabled(!purchased);

        // installed label
        TextView installedLabel = (TextView) mainView.findViewById(R.id.store_installedLabel);
        installedLabel.setText((purchased) ? R.string.store_installed : R.string.store_not_installed);

        // restore purchases
        int buttonVisibilty = (purchased) ? View.GONE : View.VISIBLE;
        // Restore is offered only while the bundle is not purchased.
        restorePurchasesBtn.setVisibility(buttonVisibilty);
    }
}
