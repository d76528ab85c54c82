/*
 * Shows a store screen that lists purchasable products, one row per product, and lets the user
 * buy, download or open each one. The product list is parsed once in onCreateView from the JSON
 * strings GPBLManager returns, and StoreListAdapter reads each row's labels, button state and
 * image from those objects and from GPBLManager's purchased and downloaded flags. Every row's
 * purchase button maps back to its product ID through buttonHashMap, so onClick can pick between
 * buying, downloading, or opening the missions view. Two extension products also get a second
 * button that switches a per-product inactive flag in the default shared preferences. After any
 * purchase, download or resume, the list is reloaded so each row is drawn again from the current
 * flags.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvelin.skysafari.gpbl.GPBLManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own UI events, it receives download completion through StoreDownloadListener and
 * purchase completion through purchaseCompleted, which the purchase flow is expected to call on
 * currentInstance.
 */
public class StoreFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener, StoreDownloadListener {
    private ListView mainList;
    private BaseAdapter listAdapter;
    /**
     * Parsed product entries, in the order GPBLManager.getAvailableSKUs returned them; list
     * positions index straight into this list.
     */
    private ArrayList<JSONObject> entries;
    private SSProgressDialog progressDialog;
    private Button restorePurchasesBtn;
    /**
     * Purchase buttons mapped to product IDs, filled in getView; onClick depends on it to know
     * which product a purchase button belongs to.
     */
    private HashMap<Button, String> buttonHashMap;
    /**
     * Product whose purchase flow was started last, kept so purchaseCompleted knows which product
     * may need a download.
     */
    private String purchasingProductId;

    /**
     * Set in onCreateView and cleared in onDestroy, so it is null whenever no store view is alive.
     */
    static StoreFragment currentInstance = null;
    /**
     * Appended to a product ID to form the shared preferences key that marks that extension as
     * inactive.
     */
    static String INACTIVE_SUFFIX = "_inactive";

    /**
     * Called when a download launched from this fragment ends; reloading lets the row's button
     * change from download to installed.
     */
    @Override
    public void downloadFinished() {
        Utility.reloadListView(mainList, listAdapter);
    }

    @Override
    public void onClick(View view) {
        if (view == restorePurchasesBtn) {
            GPBLManager.retrievePurchasedItems();
            return;
        }

        // Purchase buttons carry no String tag, while the extension on/off buttons are tagged with
        // their product ID; that difference is how the two kinds of button are told apart.
        Object tag = view.getTag();
        if (tag == null || !(tag instanceof String)) {
            // Must be the view for a product.
            String productId = buttonHashMap.get((Button)view);

            // Scenarios:
            // 1. The product is not purchased. Upon clicking, need to purchase it.
            // 2. The product is purchased. If the download size of the product is 0 then there is no separate download.
            // 3. The product is purchased but not downloaded. Start the download upon click.
            // 4. The product is purchased and downloaded. Show the Apollo missions if that is the product.

            boolean needsPurchase = true;
            // A purchased product with a download size of 0 has no data to fetch, so only nonzero
            // sizes that are not yet downloaded need a download.
            boolean needsDownload = false;
            if (GPBLManager.isGPBLPurchased(productId)) {
                needsPurchase = false;
                needsDownload = GPBLManager.getDownloadSizeForSKU(productId) != 0L && !GPBLManager.isGPBLDownloaded(productId);
            }

            if (needsPurchase) {
                // Remembered before the flow starts, because the purchase result comes back later
                // through purchaseCompleted.
                purchasingProductId = productId;
                GPBLManager.startGPBLFlow(SkySafariActivity.currentInstance, productId);
            } else if (needsDownload) {
                // Each download gets a new downloader; this fragment is its listener, so
                // downloadFinished refreshes the list.
                StoreDataDownloader downloader = new StoreDataDownloader();
                downloader.listener = this;
                downloader.productId = productId;
                downloader.execute();
            } else {
                // Purchased products with nothing left to download do nothing on click unless they
                // are the missions product.
                if (GPBLManager.isApolloMissions(productId)) {
                    SkySafariActivity.currentInstance.showApolloMissions();
                }
            }
            return;
        }

        Button button = (Button)view;
        // Key under which this extension's inactive flag is stored, for example a tag of P gives
        // the key P_inactive.
        String inactiveName = (String)tag + INACTIVE_SUFFIX;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        // isActive is the state before this click; writing it back under the inactive key flips
        // it. Example: the key is missing or false, so isActive is true, true is stored, and the
        // extension is now inactive.
        boolean isActive = !prefs.getBoolean(inactiveName, false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(inactiveName, isActive);
        // commit writes at once, so readExtensionDatabases below sees the new flag.
        editor.commit();
        if (isActive) {
            // Now inactive.
            button.setText(R.string.store_inactive);

            // Clear the selected object.
            SkyObjectID selectedObject = new SkyObjectID();
            // The selection is reset to the sun before a data file is closed, so nothing stays
            // selected from a catalog that is being shut.
            SkyObjectID.setSunSkyObjectID(selectedObject);
            SkyChart.setSelectedObject(selectedObject);

            if (tag.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
                SkyDatabase.closeSkyDataFile(8);
            } else if (tag.equals("com.norvelin.skysafari6pro.pgc_extension")) {
                SkyDatabase.closeSkyDataFile(9);
            }
        } else {
            // Now active.
            button.setText(R.string.store_active);
            // Re-reads the extension databases so a reactivated extension is opened again.
            SkySafariActivity.currentInstance.readExtensionDatabases();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Published for callers that reach the store through the static field, such as purchase
        // callbacks.
        currentInstance = this;

        mainView = inflater.inflate(R.layout.store, container, false);

        installCustomTitle(getString(R.string.store_title));

        buttonHashMap = new HashMap<Button, String>();

        entries = new ArrayList<JSONObject>();
        ArrayList<String> skuJSONNewStrings = GPBLManager.getAvailableSKUs();
        // Entries that fail to parse as JSON are logged and left out, so they never get a row.
        for (String skuJSONString : skuJSONNewStrings) {
            try {
                JSONObject object = new JSONObject(skuJSONString);
                entries.add(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mainList = (ListView)mainView.findViewById(R.id.store_mainList);
        mainList.setOnItemClickListener(this);

        listAdapter = new StoreListAdapter();
        // Rows are clicked through their own buttons; the list item click handler ignores clicks.
        mainList.setAdapter((StoreListAdapter)listAdapter);
        Utility.removeOverscroll(mainList);
        mainList.setDivider(null);

        // Restoring purchases only asks GPBLManager for owned items; the list is not reloaded
        // here.
        restorePurchasesBtn = (Button)mainView.findViewById(R.id.store_restorePurchasesBtn);
        restorePurchasesBtn.setOnClickListener(this);

        Utility.colorize(mainView, true, false);

        return mainView;
    }

    /***
     * Adapter for the main list of store products.
     */
    private class StoreListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count equals the number of product entries that parsed.
            return entries.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject entry = entries.get(position);

            // A new row is inflated on every call rather than reusing convertView, so each row
            // starts with the layout's default button state, image and visibility.
            convertView = getActivity().getLayoutInflater().inflate(R.layout.store_row, null, true);

            try {
                // Any missing field throws JSONException, which skips the rest of the row setup
                // and leaves the default layout shown.
                String productId = entry.getString("productId");
                String displayName = entry.getString("title");
                String price = entry.getString("price");
                String description = entry.getString("description");
                // Text from the marker onward is cut, so the part before the parenthesis stays,
                // including any space before it.
                int index = displayName.indexOf("(SkySafari");
                if (index >= 0)
                    displayName = displayName.substring(0, index);  // Remove the app name from the title.

                TextView titleView = (TextView)convertView.findViewById(R.id.storeRow_titleView);
                TextView descriptionView = (TextView)convertView.findViewById(R.id.storeRow_descriptionView);
                ImageView imageView = (ImageView)convertView.findViewById(R.id.storeRow_imageView);
                Button button = (Button)convertView.findViewById(R.id.storeRow_purchaseBtn);
                button.setOnClickListener(StoreFragment.this);
                // Each call adds the new button to the map, so a reloaded list adds new mappings
                // alongside the earlier ones.
                buttonHashMap.put(button, productId);

                // Only these two extensions get the on/off button, and it is enabled only once
                // their data is downloaded.
                if (productId.equals("com.norvelin.skysafari6pro.ucac5_extension")
                        || productId.equals("com.norvelin.skysafari6pro.pgc_extension")) {
                    Button activeBtn = (Button)convertView.findViewById(R.id.storeRow_activeBtn);
                    activeBtn.setVisibility(View.VISIBLE);
                    activeBtn.setOnClickListener(StoreFragment.this);
                    activeBtn.setTag(productId);

                    String inactiveName = productId + INACTIVE_SUFFIX;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
                    boolean isInactive = prefs.getBoolean(inactiveName, false);
                    activeBtn.setText(isInactive ? R.string.store_inactive : R.string.store_active);
                    activeBtn.setEnabled(GPBLManager.isGPBLDownloaded(productId));
                }

                titleView.setText(displayName);
                descriptionView.setText(description);

                // Purchased with data: the missions product shows a view button and other
                // installed products show a disabled installed label, while data not yet
                // downloaded shows a download label. Purchased without data shows a disabled
                // purchased label, and unpurchased rows show the price.
                if (GPBLManager.isGPBLPurchased(productId)) {
                    if (GPBLManager.getDownloadSizeForSKU(productId) != 0L) {
                        if (GPBLManager.isGPBLDownloaded(productId)) {
                            if (GPBLManager.isApolloMissions(productId)) {
                                button.setText(StoreFragment.this.getText(R.string.store_viewMissions));
                                button.setEnabled(true);
                            } else {
                                button.setText(StoreFragment.this.getText(R.string.store_installed));
                                button.setEnabled(false);
                            }
                        } else {
                            button.setText(StoreFragment.this.getText(R.string.store_download));
                        }
                    } else {
                        button.setText(StoreFragment.this.getText(R.string.store_purchased));
                        button.setEnabled(false);
                    }
                } else {
                    button.setText(price);
                }

                // 0 means no matching image, so the layout's own image is left in place.
                int imageResourceId = 0;
                if (productId.equals("com.norvelin.skysafari6plus.hr_diagram") || productId.equals("com.norvelin.skysafari6pro.hr_diagram")) {
                    imageResourceId = R.drawable.store_hr_diagram;
                } else if (productId.equals("com.norvelin.skysafari6pro.pgc_extension")) {
                    imageResourceId = R.drawable.store_pgc;
                } else if (productId.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
                    imageResourceId = R.drawable.store_ucac5;
                } else if (GPBLManager.isApolloMissions(productId)) {
                    imageResourceId = R.drawable.store_apollo_missions;
                } else if (productId.equals("com.norvelin.skysafari5.galaxyview") || productId.equals("com.norvelin.skysafari6plus.galaxyview")) {
                    imageResourceId = R.drawable.store_galaxy_view;
                } else if (productId.equals("com.norvelin.skysafari5.orbit_mode")) {
                    imageResourceId = R.drawable.store_orbit;
                } else if (productId.equals("com.norvelin.skysafari5.pronunciation")) {
                    imageResourceId = R.drawable.store_pronounce;
                } else if (productId.equals("com.norvelin.skysafari5.celestronaudio")) {
                    imageResourceId = R.drawable.store_audio;
                } else if (productId.equals("com.norvelin.skysafari5.cosmosbundle")) {
                    imageResourceId = R.drawable.store_pgc;
                }
                if (imageResourceId > 0)
                    imageView.setImageDrawable(StoreFragment.this.getActivity().getResources().getDrawable(imageResourceId));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Utility.colorize(convertView, true, false);

            return convertView;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so callbacks after destruction find no instance.
        currentInstance = null;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Ignore.
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on resume so purchases or downloads made while paused show up.
        Utility.reloadListView(mainList, listAdapter);
    }

    public void purchaseCompleted() {
        Utility.reloadListView(mainList, listAdapter);

        // Now check if there is an automatic download we have to do. If so, ask the user to do it now or later.
        long downloadSize = GPBLManager.getDownloadSizeForSKU(purchasingProductId);
        // Only products with data to fetch prompt the user; a size of 0 ends the method after the
        // reload.
        if (downloadSize > 0) {
            final String appName = SkySafariActivity.appName();
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichBtn) {
                    // Only the positive button starts a download; the neutral button, which shares
                    // this listener, just closes the dialog.
                    if (whichBtn == DialogInterface.BUTTON_POSITIVE) {
                        StoreDataDownloader downloader = new StoreDataDownloader();
                        downloader.listener = StoreFragment.this;
                        downloader.productId = purchasingProductId;
                        downloader.execute();
                    }
                }
            };

            // Integer division rounds down, so 5,500,000 bytes shows as 5 MB.
            long downloadSizeMB = downloadSize / (1024 * 1024);
            // The two message strings are joined and then filled with the app name, the size in MB
            // and the app name again, in that order.
            String message = String.format(
                    getString(R.string.generic_app_downloadadditonaldatafiles) +
                    getString(R.string.generic_app_keepactivewhiledownloading), appName, downloadSizeMB, appName);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.generic_app_downloadneeded);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.generic_app_downloadnow, listener);
            builder.setNeutralButton(R.string.store_downloadLater, listener);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Colors are applied after show because the dialog's views are only set up once it is
            // shown.
            Utility.colorizeDialog(alertDialog);
        }
    }
    @Override
    public Fragment getFragment() {
        return this;
    }
}
