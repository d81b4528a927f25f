/*
 * Wraps the Play Billing client for one-off products: initialize connects, refreshPurchases loads
 * details for every CATALOG sku and chains into a purchase query, and purchase launches the
 * billing flow. Purchases in PURCHASED state are kept in the Inventory, acknowledged, and mirrored
 * into AccountDatabase by clearing and rewriting its rows. The consume callback marks a row
 * consumed and drops the purchase from memory. Registered listeners hear of setup, query and
 * purchase completion, and listeners added late get past events replayed.
 */
package de.pelnevan.comuniodroid.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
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

import de.pelnevan.comuniodroid.AccountDatabase;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The one instance is passed as the listener to every asynchronous billing call, so all results
 * come back here.
 */
public class AndroidBilling implements PurchasesUpdatedListener,
		PurchasesResponseListener, ConsumeResponseListener {
	private BillingClient billingClient = null;
	private final Inventory inventory = new Inventory();
	private AccountDatabase accountDatabase = null;
	
	/**
	 * Each is set once its stage completes and is never reset; addListener uses them to replay
	 * events, and purchase will not start before details are loaded.
	 */
	private boolean setupFinished = false;
	private boolean skuDetailsLoaded = false;
	private boolean purchasesQueried = false;

	
	/**
	 * Pairs a product id sent to the billing service with the string resource id of its display
	 * name.
	 */
	public static class CatalogEntry {
		public CatalogEntry(String i_sku, int i_nameId) {
			sku = i_sku;
			nameId = i_nameId;
		}
		public final String sku;
		public final int nameId;
	}
	
	private ArrayList<PurchaseManagerListener> listeners = new ArrayList<>();
	
	/**
	 * Every id here is requested by refreshPurchases, and only these ids are written to the
	 * database, so a product must be listed here to be priced, bought or stored.
	 */
	public static final CatalogEntry[] CATALOG = {
		new CatalogEntry("comunio_injurystatus_one_month", R.string.shop_playerstatus),
		new CatalogEntry("comunio_statistics_one_month", R.string.shop_playerstats),
		new CatalogEntry("comunio_lastpoints_one_month", R.string.shop_playerlastpoints),
		new CatalogEntry("comunio_bundle_one_month", R.string.shop_bundle),
		
		
		new CatalogEntry("android.test.purchased", R.string.android_test_purchased),
		new CatalogEntry("android.test.canceled", R.string.android_test_canceled),
		new CatalogEntry("android.test.refunded", R.string.android_test_refunded),
		new CatalogEntry("android.test.item_unavailable", R.string.android_test_item_unavailable),

		new CatalogEntry("comunio_pro_lineup_once", R.string.shop_prolineuponce),
		new CatalogEntry("comunio_bundle_em2021", R.string.shop_bundle_em2021),
		new CatalogEntry("comunio_matchday_sub_once", R.string.shop_matchdaysubonce),
		new CatalogEntry("comunio_instant_offer", R.string.shop_instantoffer),
		new CatalogEntry("comunio_summon_player", R.string.shop_summon_player),
		new CatalogEntry("comunio_bundle_wc2022", R.string.shop_bundle_wc2022)
	};

	
	/**
	 * Only the database is closed; the callbacks that write to it call reOpen first.
	 */
	public void Close() {
		if(accountDatabase != null) {
			accountDatabase.close();
		}
	}
	
	
	/**
	 * Returns null until onSkuDetailsResponse has stored details for that sku.
	 */
	public String GetPriceOfSKU(String sku) {
		if(inventory != null && inventory.hasDetails(sku)) {
			return inventory.getSkuDetails(sku).getPrice();
		}
		return null;
	}


	/**
	 * A listener added after setup, or after a successful purchase query, is told at once with
	 * success true.
	 */
	public void addListener(PurchaseManagerListener listener) {
		if(listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
		if(setupFinished)
			listener.PurchaseManagerSetupFinished(true, "");
		if(purchasesQueried) {
			listener.PurchaseManagerQueryInventoryFinished(true, "");
		}

	}


	public void consume (List<String> skus) {
		for(String sku : skus) {
			consume(sku);
		}		
	}


	/**
	 * Only purchases in PURCHASED state are added to the inventory, and consuming removes them.
	 */
	public boolean hasPurchase(String sku) {
		if(inventory != null)
			return inventory.hasPurchase(sku);
		else
			return false;
	}
	
	
	/**
	 * Creates the database once, then builds and connects a new client unless the current one is
	 * ready, so a client that is not ready is replaced.
	 */
	public void initialize(Context ctx) {
		
		if(accountDatabase == null) 
			accountDatabase = new AccountDatabase(ctx);
		
		
		if(billingClient != null && billingClient.isReady())
			return;
		
		
		billingClient = BillingClient.newBuilder(ctx)
				.setListener(this)
				.enablePendingPurchases()
				.build();		

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				// The result code is not examined, so listeners are told success whatever the
				// service reported.
				setupFinished = true;
				for(PurchaseManagerListener listener : listeners) {
					listener.PurchaseManagerSetupFinished(true, "");
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// a later initialize() builds a new client
				billingClient = null;
			}
		});
		
		
	}

	
	
	
	/**
	 * Finds the inventory purchase whose token was consumed and uses its first sku; a token that
	 * matches nothing changes nothing.
	 */
	@Override
	public void onConsumeResponse(@NonNull BillingResult billingResult,
								  @NonNull String purchaseToken) {
		
		if(accountDatabase == null)
			return;
		
		accountDatabase.reOpen();
		Logging.Write("AndroidBilling", "consume result " + billingResult.toString());
		
		for(Purchase purchase : inventory.getAllPurchases()) {
			if(purchase.getPurchaseToken().equals(purchaseToken)) {
				String sku = purchase.getSkus().get(0);
				
				// On ERROR the consume is sent again, with no retry limit; every other response
				// code falls through and records the purchase.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
					consume(sku);
					Logging.Write("AndroidBilling", "try to consume again " + sku);
					return;
				}
				
				Logging.Write("AndroidBilling", "update SKU consume " + sku);
				
				// The fourth argument is 1 here, where syncPurchasesToDatabase writes 0.
				accountDatabase.updatePurchase(purchase.getOrderId(), 
						sku, 
						purchase.getPurchaseState(), 
						1, 
						purchase.getPurchaseTime(), 
						purchase.getDeveloperPayload());
				
				// Erased after the database write, so hasPurchase turns false and a later consume
				// of this sku does nothing.
				inventory.erasePurchase(sku);
			}
		}
	}
	
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult,
								   @Nullable List<Purchase> purchases) {

		// Non-OK results notify no listener. With [A pending, B purchased] only B is stored and
		// listeners get sku B; if none is purchased they get an empty sku.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			String sku = "";
			if(purchases != null) {
				for (Purchase purchase : purchases) {
					if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
						continue;
					inventory.addPurchase(purchase);
					if(purchase.getSkus().size() > 0)
						sku = purchase.getSkus().get(0);
				}
			}
			// The database is rewritten before listeners run, so they can read the new purchase
			// from it.
			syncPurchasesToDatabase();
			acknowledgePurchases();
			
			for(PurchaseManagerListener listener : listeners) {
				listener.PurchaseFinished(true, sku, 0);
			}
		}
	}
	
	/**
	 * Clears all stored purchases, then writes one row per CATALOG sku found in the inventory;
	 * purchases of other skus stay in memory only.
	 */
	private void syncPurchasesToDatabase() {
		if(accountDatabase == null) 
			return;
		
		
		accountDatabase.reOpen();
		accountDatabase.clearPurchases();
				
		for(CatalogEntry ce : CATALOG) {
			
			Purchase p = inventory.getPurchase(ce.sku);
			if(p != null) {
				String sku = p.getSkus().get(0);
				Logging.Write("AndroidBilling",
						"update SKU has purchase " + sku);
				accountDatabase.updatePurchase(p.getOrderId(), 
						sku, 
						p.getPurchaseState(), 
						0, 
						p.getPurchaseTime(), 
						p.getDeveloperPayload());
			}
		}
	
		accountDatabase.checkLicense(null, 0);
	}
	
	// the acknowledgement result is ignored
	private static void onAcknowledgeResponse(BillingResult billingResult) {
	}
	
	/**
	 * Needs a ready client and sends an acknowledgement only for purchases not yet acknowledged;
	 * the results go to the empty onAcknowledgeResponse.
	 */
	private void acknowledgePurchases() {
		if(billingClient != null && billingClient.isReady()) {
			for(Purchase purchase : inventory.getAllPurchases()) {
				if(purchase.isAcknowledged())
					continue;
				
				billingClient.acknowledgePurchase(
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build(),
						ar -> onAcknowledgeResponse(ar));
			}
		}
	}
	
	@Override
	public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
										 @NonNull List<Purchase> purchases) {
		// Listeners are notified even when the query failed, always with success true, while
		// purchasesQueried is set only on OK.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			for(Purchase purchase : purchases) {
				if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
					continue;
				inventory.addPurchase(purchase);
			}
			syncPurchasesToDatabase();
			acknowledgePurchases();
			
			purchasesQueried = true;
		}
		
		for(PurchaseManagerListener listener : listeners) {
			listener.PurchaseManagerQueryInventoryFinished(true, "");
		}
	}
	
	
	
	/**
	 * Returns silently unless a client exists, the details query has finished, and details came
	 * back for this sku.
	 */
	public void purchase(Activity activity, String skuId) {
		
		if(billingClient == null)
			return;
		
		if(!skuDetailsLoaded)
			return;
		
		SkuDetails skuDetails = inventory.getSkuDetails(skuId);
		if(skuDetails == null)
			return;
		
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.build();
				
		// Launch the billing flow
		billingClient.launchBillingFlow(activity, billingFlowParams);
	}
	
	
	
	/**
	 * Starts the chain of details query, onSkuDetailsResponse, purchase query and
	 * onQueryPurchasesResponse; without a ready client it does nothing.
	 */
	public void refreshPurchases() {
		if(!(billingClient != null
				&& billingClient.isReady())) {
			return;
		}
		
		List<String> skuList = new ArrayList<String> ();
		for(CatalogEntry ce : CATALOG) {
			skuList.add(ce.sku);
		}
		
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(builder.build(),
				(br, skuDetailsList) -> onSkuDetailsResponse(br, skuDetailsList));				
	}
	
	
	
	public void removeListener(PurchaseManagerListener listener) {
		if(!listeners.contains(listener)) {
			return;
		}
		listeners.remove(listener);
	}


	/**
	 * Each element of the raw list is cast to SkuDetails. The loaded flag and the purchase query
	 * both depend only on an OK code, so a failed details query leaves purchases unqueried.
	 */
	private void onSkuDetailsResponse(BillingResult br, List skuDetailsList) {
		if(br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if(skuDetailsList != null) {				
				for(Object o : skuDetailsList) {
					SkuDetails skuDetails = (SkuDetails) o;
					
					inventory.addSkuDetails(skuDetails);
				}
			}
			skuDetailsLoaded = true;
			billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
		}
	}

	
	/**
	 * Does nothing when the inventory holds no purchase for the sku; the result arrives in
	 * onConsumeResponse.
	 */
	public void consume (String skuId) {
		Purchase purchase = inventory.getPurchase(skuId);
		if(purchase == null)
			return;
		
		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

		Logging.Write("AndroidBilling", "start consuming " + skuId);
		billingClient.consumeAsync(consumeParams, this);
	}
	
	
}
