/*
 * Holds all Play Billing state in static fields. initGPBLService picks the in-app SKUs for the
 * edition, builds the BillingClient and connects it. When setup finishes, queryItems loads the SKU
 * details and starts fetching download sizes, and retrievePurchasedItems loads the owned
 * purchases, saves them to the GPBL_PREF preferences and tells the activity to refresh its UI.
 * isGPBLPurchased checks both the in-memory list and those preferences, so purchases saved in an
 * earlier session still count before the query returns. initialize must run before
 * getDownloadSizeForSKU, because it is the only place downloadSizes gets created.
 */
package com.norvelin.skysafari.gpbl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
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
import java.util.List;

public class GPBLManager  implements Constants {

	/**
	 * Receives the purchase updates that the BillingClient's PurchasesUpdatedListener forwards.
	 */
	public interface OnGPBLManagerListener {
		void onPurchasesUpdated(BillingResult aBillingResult, List<Purchase> aPurchaseList);
	}

	public void unbindGPBLService() {
	}

	private static OnGPBLManagerListener mListener;
	/**
	 * Response code of the last SKU-details query; initialize sets it to -1.
	 */
	private static int mResponseCode;
	public static final String PGC_EXTENSION_URL = "https://downloads.skydata.example/SkyDataV6/PGCGalaxies2.skydat";
	public static final String GAIA_EXTENSION_URL = "https://downloads.skydata.example/SkyDataV6/GAIAStars2.skydat";
	public static final String APOLLO_MISSIONS_URL = "https://downloads.skydata.example/SkyDataV6/ApolloMissionsData.zip";

	/**
	 * Once true, later initGPBLService calls do nothing until initialize resets it.
	 */
	private static boolean gPBLServiceInited;
	private static BillingClient mBillingClient;
	private static List<SkuDetails> mSkuDetailsList = new ArrayList<>();
	/**
	 * Purchases from the last purchase query, despite the name; consume searches them for tokens.
	 */
	private static List<Purchase> skuDetails = new ArrayList<>();
	/**
	 * SKUs for the running edition; used both as the query list and as the filter for owned
	 * purchases.
	 */
	private static ArrayList<String> activeSKUs = new ArrayList<>();
	private static ArrayList<String> purchasedSKUs = new ArrayList<>();
	/**
	 * Raw JSON of each SKU detail, rebuilt on every successful details query.
	 */
	private static ArrayList<String> availableSKUs = new ArrayList<>();
	/**
	 * Maps each SKU to the content length of its download; it is null until initialize runs.
	 */
	private static HashMap<String, Long> downloadSizes;
	public final static int IN_APP_PURCHASE_RESULT = 2001;

	public GPBLManager() {
		if (mBillingClient == null)
			initGPBLService();
	}

	/**
	 * Resets the cached lists and flags but leaves mBillingClient and the stored preferences
	 * alone.
	 */
	public static void initialize() {
		gPBLServiceInited = false;
		downloadSizes = new HashMap<>();
		mResponseCode = -1;
		activeSKUs.clear();
		availableSKUs.clear();
		mSkuDetailsList = new ArrayList<>();
		purchasedSKUs.clear();
		mListener = null;
		skuDetails = new ArrayList<>();
	}

	/**
	 * Consumes every purchase from the last query that contains aProductID; the result is ignored,
	 * and exceptions are caught and printed.
	 */
	public static void consume(final String aProductID) {
		try {
			for (Purchase purchase : skuDetails) {
				for (String sku : purchase.getSkus()) {
					if (sku.equals(aProductID)) {
						String purchaseToken = purchase.getPurchaseToken();
						ConsumeParams consumeParams =
								ConsumeParams.newBuilder()
										.setPurchaseToken(purchaseToken)
										.build();

						ConsumeResponseListener listener = new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
							}
						};

						mBillingClient.consumeAsync(consumeParams, listener);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs queryItems to have loaded details for aSKU; any exception is only logged.
	 */
	public static void startGPBLFlow(Activity activity, final String aSKU) {
		try {
			SkuDetails param = getSkuDetailsFromSku(aSKU);

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(param)
					.build();
			// Launch the billing flow
			mBillingClient.launchBillingFlow(activity, billingFlowParams);

		} catch (Exception e) {
			Log.e("SKY_BILLING", "[ERR] START GPBL");
		}
	}

	/**
	 * Blocking network call that returns the connection's content length, which is -1 when the
	 * server gives none. It returns 0 for a null URL or an IOException.
	 */
	public static long getDownloadSizeForURL(final String aURL) {
		if (aURL != null) {
			URL contentURL;
			try {
				contentURL = new URL(aURL);
				URLConnection connection = contentURL.openConnection();
				return connection.getContentLength();
			} catch (IOException aE) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Returns 0 until the background size fetch for that SKU has stored a value.
	 */
	public static long getDownloadSizeForSKU(final String aSKU) {
		Long downloadSize = downloadSizes.get(aSKU);
		return downloadSize != null ? downloadSize : 0;
	}

	/**
	 * SKUs with no downloadable content get null, so queryItems starts no size fetch for them.
	 */
	public static String getDownloadURL(final String aSKU) {
		if (aSKU.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
			return GAIA_EXTENSION_URL;
		} else if (aSKU.equals("com.norvelin.skysafari6pro.pgc_extension")) {
			return PGC_EXTENSION_URL;
		} else if (isApolloMissions(aSKU)) {
			return APOLLO_MISSIONS_URL;
		}

		return null;
	}

	private static SkuDetails getSkuDetailsFromSku(final String aSKU) {
		for (SkuDetails details : mSkuDetailsList) {
			if (details.getSku().equals(aSKU)) {
				return details;
			}
		}
		return null;
	}

	public static ArrayList<String> getAvailableSKUs() {
		return availableSKUs;
	}

	public static ArrayList<String> getPurchasedSKUs() {
		return purchasedSKUs;
	}

	/**
	 * Only purchases in the PURCHASED state that are not yet acknowledged are acknowledged;
	 * pending purchases are left as they are.
	 */
	public static void handlePurchase(Purchase aPurchase) {
		if (aPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			// Acknowledge the purchase if it hasn't already been acknowledged.
			if (!aPurchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(aPurchase.getPurchaseToken())
								.build();
				AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					}
				};
				mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,listener);
			}
		}
	}

	public static void initGPBLService() {
		if (!gPBLServiceInited) {
			gPBLServiceInited = true;
			// Only the first edition flag that is true fills the list; if none is true, the list
			// stays empty.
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

			// Purchase updates go to mListener, so setOnGPBLManagerListener must be called before
			// any update arrives.
			mBillingClient = BillingClient.newBuilder(SkySafariActivity.currentInstance)
					.setListener(new PurchasesUpdatedListener() {
						@Override
						public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
							mListener.onPurchasesUpdated(billingResult, purchases);
						}
					}).enablePendingPurchases().build();

			// Connects asynchronously; both queries run in the setup callback whatever response
			// code it reports.
			mBillingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
						// The BillingClient is ready. You can query purchases here.
						queryItems();
						retrievePurchasedItems();
				}
				@Override
				public void onBillingServiceDisconnected() {
                    // Dropping the client on disconnect makes the constructor and isGPBLPurchased
                    // call initGPBLService again.
                    mBillingClient = null;
				}
			});

			AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				}
			};
		}
	}

	public static boolean isApolloMissions(final String aSKU) {
		return (aSKU.equals("com.norvelin.skysafari6lite.apollo_missions")
				|| aSKU.equals("com.norvelin.skysafari6plus.apollo_missions")
				|| aSKU.equals("com.norvelin.skysafari6pro.apollo_missions"));
	}

	/**
	 * The two extension SKUs also need a size match. For example, a 5000-byte file counts only if
	 * the recorded size is 5000, or if the size is negative (unknown).
	 */
	public static boolean isGPBLDownloaded(final String aProductID) {
		boolean checkSize = false;
		String fileToCheck = null;
		if (aProductID.equals("com.norvelin.skysafari6pro.ucac5_extension")) {
			fileToCheck = "GAIAStars2.skydat";
			checkSize = true;
		} else if (aProductID.equals("com.norvelin.skysafari6pro.pgc_extension")) {
			fileToCheck = "PGCGalaxies2.skydat";
			checkSize = true;
		} else if (isApolloMissions(aProductID)) {
			// Apollo content is checked only for this one file being readable, with no size check.
			fileToCheck = "SkyData/JPLEph/Apollo 8/Apollo 8.txt";
		}

		if (fileToCheck != null) {
			File file = new File(Utility.getDocsDir(), fileToCheck);
			if (file.canRead()) {
				if (checkSize) {
					long fileSize = file.length();
					long downloadSize = getDownloadSizeForSKU(aProductID);
					if (downloadSize < 0) {
						return true;
					} else if (fileSize == downloadSize) {
						return true;
					}
				} else {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True if either the last purchase query or the saved preferences list the SKU.
	 */
	public static boolean isGPBLPurchased(final String aSKU) {
		if (mBillingClient == null)
			initGPBLService();

		boolean result = purchasedSKUs.contains(aSKU) || skuIsInPref(aSKU);
		return result;
	}

	public static void queryItems() {
		try {
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(activeSKUs).setType(BillingClient.SkuType.INAPP);
			mBillingClient.querySkuDetailsAsync(params.build(),
					new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult,
														 List<SkuDetails> skuDetailsList) {
							// Process the result.
							mSkuDetailsList = skuDetailsList != null ? skuDetailsList : new ArrayList<SkuDetails>();
							mResponseCode = billingResult.getResponseCode();

							Log.d("SKY_BILLING", "[getSKUDetails RESPONSE] = " + mResponseCode);

							if (mResponseCode == BillingClient.BillingResponseCode.OK) {
								Log.d("SKY_BILLING", "[SKU SIZE] = " + mSkuDetailsList.size());
								// Cleared only on an OK response; a failed query keeps the
								// previous list.
								availableSKUs.clear();
								for (SkuDetails details : mSkuDetailsList) {
									availableSKUs.add(details.getOriginalJson());

									final String sku = details.getSku();
									final String urlStr = getDownloadURL(sku);
									if (urlStr != null) {
										// One thread per downloadable SKU, because the size lookup
										// does network I/O; each entry appears only when its
										// thread finishes.
										Thread thread = new Thread() {
											@Override
											public void run() {
												long downloadSize = getDownloadSizeForURL(urlStr);
												downloadSizes.put(sku, new Long(downloadSize));
											}
										};
										thread.start();
									}

									String price = details.getPrice();
									Log.d("SKY_BILLING", "[SKU ID] = " + sku);
								}
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resetGPBLAfterPurchase() {
		retrievePurchasedItems();
	}

	public static void retrievePurchasedItems() {
		try {
			// A one-element array so the anonymous listener can store the response code.
			final int[] response = new int[1];
			mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
					new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult,
															 List<Purchase> list) {
							// Replaced even when the response is not OK.
							skuDetails = list;
							response[0] = billingResult.getResponseCode();
							Log.i("SKY_BILLING", "[RESPONSE] " + response[0]);
							if (response[0] == BillingClient.BillingResponseCode.OK) {
								// A new list replaces the old one, and owned SKUs outside
								// activeSKUs are skipped.
								purchasedSKUs = new ArrayList<>();
								for (Purchase purchase : skuDetails) {
									for (String sku : purchase.getSkus()) {
										if (activeSKUs.contains(sku)) {
											purchasedSKUs.add(sku);
										}
									}
								}
								Log.i("SKY_BILLING", "[SKUS] " + purchasedSKUs.size());

								// Saved before the UI refresh, so skuIsInPref agrees with the new
								// list.
								saveGPBLInPrefs();
								// update UI
								Log.i("SKY_BILLING", "calling updateUIAfterPurchase");
								SkySafariActivity.currentInstance.updateUIAfterPurchase();
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SKY_BILLING", "[ERR] getPackageName() FAILED");
		}
	}

	/**
	 * Clears the preferences, then writes "true" for each purchased SKU. The cosmos bundle also
	 * unlocks four other keys, and the lite Apollo SKU also unlocks orbit mode.
	 */
	private static void saveGPBLInPrefs() {
		Context context = MyApplication.getAppContext();
		SharedPreferences settings = context.getSharedPreferences("GPBL_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();

		for (String sku : purchasedSKUs) {
			editor.putString(sku, "true");
			if (sku.equals("com.norvelin.skysafari5.cosmosbundle")) {
				editor.putString("com.norvelin.skysafari5.pronunciation", "true");
				editor.putString("com.norvelin.skysafari5.celestronaudio", "true");
				editor.putString("com.norvelin.skysafari5.galaxyview", "true");
				editor.putString("com.norvelin.skysafari5.orbit_mode", "true");
			} else if (sku.equals("com.norvelin.skysafari6lite.apollo_missions")) {
				editor.putString("com.norvelin.skysafari5.orbit_mode", "true");
			}
		}

		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Only the key has to be present; its value is never read.
	 */
	private static boolean skuIsInPref(final String aSKU) {
		Context context = MyApplication.getAppContext();
		SharedPreferences settings = context.getSharedPreferences("GPBL_PREF", Context.MODE_PRIVATE);
		if (settings.contains(aSKU)) {
			return true;
		}

		return false;
	}

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public static void setOnGPBLManagerListener(OnGPBLManagerListener aListener) {
		mListener = aListener;
	}
}
