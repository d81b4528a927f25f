/*
 * Wraps the in-app billing helper. Construction starts an asynchronous setup, and
 * onIabSetupFinished sets isSetup. LaunchPurchaseFlow, QueryInventory and Consume check isSetup,
 * so calls made before setup succeeds are only logged. The purchase, inventory and consume
 * callbacks write purchase records into the AccountDatabase, run CheckLicense after purchase and
 * inventory updates, and notify the optional listener. The hosting activity must forward its
 * results to onActivityResult so the helper can complete a purchase flow, and Consume depends on
 * the inventory kept from an earlier successful query.
 */
package de.pelnevan.comuniodroid.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import de.pelnevan.comuniodroid.AccountDatabase;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

public class PurchaseManager implements IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
	/**
	 * Request code under which LaunchPurchaseFlow starts the purchase flow.
	 */
	static final int RC_REQUEST = 13401;
	private static final String TAG = "PurchaseManager";

	public static class CatalogEntry {
		public String sku;

		public CatalogEntry(String sku, int nameId) {
			this.sku = sku;
		}
	}

	/**
	 * SKUs that onQueryInventoryFinished looks up in the inventory; the platform's static test
	 * product IDs are listed alongside the real products.
	 */
	public static final CatalogEntry[] CATALOG = new CatalogEntry[] {
			new CatalogEntry("comunio_injurystatus_one_month", R.string.shop_playerstatus),
			new CatalogEntry("comunio_statistics_one_month", R.string.shop_playerstats),
			new CatalogEntry("comunio_lastpoints_one_month", R.string.shop_playerlastpoints),
			new CatalogEntry("comunio_bundle_one_month", R.string.shop_bundle),
			new CatalogEntry("android.test.purchased", R.string.android_test_purchased),
			new CatalogEntry("android.test.canceled", R.string.android_test_canceled),
			new CatalogEntry("android.test.refunded", R.string.android_test_refunded),
			new CatalogEntry("android.test.item_unavailable", R.string.android_test_item_unavailable) };

	private AccountDatabase mPurchaseDatabase = null;
	IabHelper mHelper;
	private Inventory mInventory = null;
	/**
	 * Set to false by both constructors and to true only by a successful setup callback; nothing
	 * in this class resets it.
	 */
	boolean isSetup;
	private String mPayloadContents = "ver-1.2";
	/**
	 * Optional; every callback checks it for null before notifying it.
	 */
	PurchaseManagerListener parentActivity = null;

	public PurchaseManager(Context ctx, AccountDatabase db, PurchaseManagerListener parent) {
		mPurchaseDatabase = db;
		this.parentActivity = parent;

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(ctx, base64EncodedPublicKey);

		// Debug logging stays off.
		mHelper.enableDebugLogging(false);
		this.isSetup = false;

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(this);
	}
	
	/**
	 * Creates its own AccountDatabase from the context; with a null context there is no database,
	 * so purchases are never stored and only the listener is notified.
	 */
	public PurchaseManager(Context ctx, PurchaseManagerListener parent) {
		if (ctx != null)
			mPurchaseDatabase = new AccountDatabase(ctx);
		this.parentActivity = parent;

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(ctx, base64EncodedPublicKey);

		// Debug logging stays off.
		mHelper.enableDebugLogging(false);
		this.isSetup = false;

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(this);
	}

	/**
	 * Closes the database even when the caller passed it in through the other constructor.
	 */
	public void Close() {
		if (mPurchaseDatabase != null)
			mPurchaseDatabase.Close();
	}

	public void LaunchPurchaseFlow(Activity parent, String sku) {
		String payload = "ver-1.6";
		if (isSetup)
			mHelper.launchPurchaseFlow(parent, sku, RC_REQUEST, this, payload);
		else
			Logging.Write(TAG, "not set up, not launching purchase.");
	}

	public void QueryInventory() {
		if (isSetup)
			mHelper.queryInventoryAsync(this);
		else
			Logging.Write(TAG, "not set up, not querying inventory.");
	}

	/**
	 * Looks the purchase up in the inventory kept by the last successful QueryInventory, so such a
	 * query must have finished first.
	 */
	public void Consume(String sku) {
		if (isSetup)
			mHelper.consumeAsync(mInventory.getPurchase(sku), this);
		else
			Logging.Write(TAG, "not set up, not consuming item");
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// Is setup successful?
		Logging.Write(TAG, "Setup finished.");
		// Only success enables the other operations, but the listener is told either way, with the
		// result's success flag and message.
		if (result.isSuccess()) {
			this.isSetup = true;
			Logging.Write(TAG, "Setup successful.");
		} else {
			Logging.Write(TAG, "Setup not successful.");
		}
		if (parentActivity != null)
			parentActivity.PurchaseManagerSetupFinished(result.isSuccess(), result.getMessage());

	}

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		if (payload == mPayloadContents) {

		}

		return true;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Logging.Write(TAG, "Query inventory finished.");

		// Is it a failure?
		if (!result.isSuccess()) {
			if (parentActivity != null)
				parentActivity.PurchaseManagerQueryInventoryFinished(result.isSuccess(), result.getMessage());
			Logging.Write(TAG, "Query inventory was successful.");
			return;
		}

		// The database is reopened before the writes, and CheckLicense runs once after every
		// catalog SKU has been checked.
		if (mPurchaseDatabase != null) {

			mPurchaseDatabase.ReOpen();
		    
			// Only SKUs listed in CATALOG are stored; other owned items in the inventory are
			// ignored.
			for (int i = 0; i < CATALOG.length; i++) {
				
				Purchase premiumPurchase = inventory.getPurchase(CATALOG[i].sku);
				if (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) {
					String mysku = premiumPurchase.getSku();
					Logging.Write(TAG, "update SKU " + mysku);

					mPurchaseDatabase.updatePurchase(premiumPurchase.getOrderId(), mysku, premiumPurchase.getPurchaseState(), premiumPurchase.getPurchaseTime(), premiumPurchase.getDeveloperPayload());
				}
			}
			mPurchaseDatabase.CheckLicense("");
		}
		// Update the UI
		mInventory = inventory;
		if (parentActivity != null)
			parentActivity.PurchaseManagerQueryInventoryFinished(result.isSuccess(), result.getMessage());
	}

	/**
	 * The hosting activity must pass its activity results here; the helper's boolean says whether
	 * the result belonged to the billing flow.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		Logging.Write(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		if (result.isSuccess()) {
			Logging.Write(TAG, "Purchase successful.");
			String mysku = purchase.getSku();
			Logging.Write(TAG, "SKU " + mysku);

			// On success, the single purchased SKU is written and the license check runs again;
			// the listener hears about failures too.
			if (mPurchaseDatabase != null) {

				mPurchaseDatabase.ReOpen();
				mPurchaseDatabase.updatePurchase(purchase.getOrderId(), mysku, purchase.getPurchaseState(), purchase.getPurchaseTime(), purchase.getDeveloperPayload());
				mPurchaseDatabase.CheckLicense("");

				Logging.Write(TAG, "buy time " + purchase.getPurchaseTime());
			}
		}
		if (parentActivity != null)
			parentActivity.PurchaseFinished(result.isSuccess(), result.getMessage());
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if (result.isSuccess()) {

			String mysku = purchase.getSku();
			Logging.Write(TAG, "SKU " + mysku);

			if (mPurchaseDatabase != null) {
				// Writes purchase state 2 in place of the purchase's own state; no listener is
				// notified after a consume.
				mPurchaseDatabase.updatePurchase(purchase.getOrderId(), mysku, 2, purchase.getPurchaseTime(), purchase.getDeveloperPayload());
			}
		}
	}

}
