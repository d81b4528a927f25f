/*
 * Wraps the billing client to load product prices, launch purchases, acknowledge and consume them,
 * and mirror owned products into a local account database and a remote backend. Calls must run in
 * order: connect builds the client and database, querySkuDetails runs once the client is ready,
 * and its response stores prices, sets ready and asks for existing purchases, whose response fills
 * the PurchaseStore. The store is the state every later step reads; onPurchasesUpdated and
 * onQueryPurchasesResponse both feed it and then run syncPurchases and acknowledgePurchases.
 * Listeners hear about each stage, and listeners added late get the stages already reached
 * replayed.
 */
package app.billing;

import account.AccountDatabase;
import account.AccountInfo;
import app.ui.ActivityTask;

import android.app.Activity;
import android.content.Context;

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

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener, PurchasesResponseListener, ConsumeResponseListener {
    /**
     * Null until connect, and reset to null when the service disconnects, so the next connect
     * builds a fresh client.
     */
    private BillingClient billingClient = null;
    private final PurchaseStore purchaseStore = new PurchaseStore();
    private AccountDatabase backend = null;
    /**
     * Set once setup finishes and replayed to listeners that register later.
     */
    private boolean setupFinished = false;
    /**
     * True after product details arrive; launchPurchase does nothing until then.
     */
    private boolean ready = false;
    /**
     * True only after a successful purchase query; a failed query leaves it false, so new
     * listeners are not told purchases were restored.
     */
    private boolean purchasesQueried = false;
    private ArrayList<BillingListener> listeners = new ArrayList<BillingListener>();

    /**
     * Every product id the app knows: querySkuDetails asks prices for all of them, and
     * syncPurchases writes only these ids to the database, so an id missing here reaches neither.
     */
    public final static ProductInfo[] PRODUCTS = new ProductInfo[] {
            new ProductInfo("comunio_injurystatus_one_month", R.string.noads_subitem_injurystatus),
            new ProductInfo("comunio_statistics_one_month", R.string.noads_subitem_statistics),
            new ProductInfo("comunio_lastpoints_one_month", R.string.noads_subitem_lastpoints),
            new ProductInfo("comunio_bundle_one_month", R.string.noads_item_oneMonth),
            new ProductInfo("android.test.purchased", R.string.product_test_purchased),
            new ProductInfo("android.test.canceled", R.string.product_test_canceled),
            new ProductInfo("android.test.refunded", R.string.product_test_refunded),
            new ProductInfo("android.test.item_unavailable", R.string.product_test_unavailable),
            new ProductInfo("comunio_pro_lineup_once", R.string.noads_item_proLineup),
            new ProductInfo("comunio_bundle_em2021", R.string.noads_item_em2021),
            new ProductInfo("comunio_matchday_sub_once", R.string.noads_item_matchdaySubPuzzle),
            new ProductInfo("comunio_instant_offer", R.string.noads_item_instantOffer),
            new ProductInfo("comunio_summon_player", R.string.noads_subitem_summon_player),
            new ProductInfo("comunio_bundle_wc2022", R.string.noads_item_wc2022),
            new ProductInfo("comunio_adfree_1month", R.string.noads_item_adfree),
            new ProductInfo("comunio_adfree_6months", R.string.noads_item_adfree6Months),
            new ProductInfo("comunio_bundle_em2024", R.string.noads_item_em2024)
    };


    public BillingManager() {
    }

    /**
     * True only for a stored purchase in the PURCHASED state; pending purchases and unknown ids
     * give false.
     */
    public boolean hasPurchase(String productId) {
        return isPurchased(this.purchaseStore.getPurchase(productId));
    }

    private static boolean isPurchased(Purchase purchase) {
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    /**
     * Ignores duplicates, then replays the stages already reached, so a listener registered after
     * setup or after the purchase query still receives onBillingConnected and onPurchasesRestored.
     */
    public void addListener(BillingListener listener) {
        if(this.listeners.contains(listener)) {
            return;
        }
        this.listeners.add(listener);
        if(setupFinished) {
            listener.onBillingConnected(true, "");
        }
        if(purchasesQueried) {
            listener.onPurchasesRestored(true, "");
        }
    }

    public void removeListener(BillingListener listener) {
        if(!this.listeners.contains(listener)) {
            return;
        }
        this.listeners.remove(listener);
    }

    /**
     * Creates the account database only on the first call and reuses a ready client; otherwise it
     * builds a new client with this object as the purchase listener and starts connecting. Call
     * querySkuDetails only after onBillingConnected, since it returns silently while the client is
     * not ready.
     */
    public void connect(Context context) {
        if(this.backend == null) {
            this.backend = new AccountDatabase(context);
        }
        if(billingClient != null && billingClient.isReady()) return;

        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Dropping the client makes the next connect call rebuild and reconnect instead of
                // reusing a dead one.
                billingClient = null;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {

                // Listeners are told success with an empty error string.
                setupFinished = true;
                for(BillingListener listener: listeners) {
                    listener.onBillingConnected(true, "");
                }

            }
        });
    }

    /**
     * Only an OK result stores details, marks the manager ready and chains the purchase query;
     * with a null list ready is still set, but launchPurchase then finds no details.
     */
    private void onSkuDetailsResponse(BillingResult result, List skuDetailsList) {
        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if(skuDetailsList != null) {
                for(SkuDetails details : (Iterable<SkuDetails>)skuDetailsList) {
                    this.purchaseStore.addSkuDetails(details);
                }
            }
            ready = true;
            // This object receives the answer in onQueryPurchasesResponse.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, BillingManager.this);
        }
    }

    /**
     * Asks prices for all PRODUCTS as in-app items; the answer goes to onSkuDetailsResponse.
     */
    public void querySkuDetails() {
        if(billingClient == null || !billingClient.isReady()) return;

        List<String> ids = new ArrayList<>();
        for(ProductInfo info: PRODUCTS) {
            ids.add(info.productId);
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(ids).setType(BillingClient.SkuType.INAPP);

        BillingManager instance = BillingManager.this;
        billingClient.querySkuDetailsAsync(params.build(), (result, skuDetailsList) -> {
            instance.onSkuDetailsResponse(result, skuDetailsList);
        });
    }

    /**
     * Returns silently when not connected, before details have loaded, or when the store has no
     * details for the id; the outcome arrives later in onPurchasesUpdated.
     */
    public void launchPurchase(Activity activity, String productId) {
        if(billingClient == null) return;
        if(!ready) return;

        SkuDetails details = this.purchaseStore.getSkuDetails(productId);
        if(details == null) {
            return;
        }

        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        billingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List purchases) {
        // Only OK results are handled, so a canceled or failed flow notifies no listener.
        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            String purchasedProductId = "";
            if(purchases != null) {
                for (Purchase purchase : (Iterable<Purchase>) purchases) {
                    this.purchaseStore.addPurchase(purchase);
                    if(!purchase.getProducts().isEmpty()) {
                        // With several purchases the last one's first product wins; listeners
                        // receive it in the error argument, with success true and responseCode 0.
                        purchasedProductId = purchase.getProducts().get(0);
                    }
                }
            }

            // The database is rewritten before listeners run, so they read it already updated.
            this.syncPurchases();
            this.acknowledgePurchases();
            for(BillingListener listener: listeners) {
                listener.onPurchaseUpdated(true, purchasedProductId, 0);
            }
        }
    }

    /**
     * Sends one purchase's token, the current user's request URL ("ERR" when no user is set) and
     * its first product id to the backend, retrying on failure.
     */
    private static class SaveToBackendTask extends ActivityTask {
        String payload = null;
        WeakReference purchaseRef;

        public SaveToBackendTask(Purchase purchase) {
            super(null);
            purchaseRef = new WeakReference(purchase);

            JSONObject request = new JSONObject();
            try {
                request.put("token", purchase.getPurchaseToken());
                AccountInfo user = AppSession.currentUser;
                request.put("comid", user == null ? "ERR" : user.getRequestUrl());
                // Assumes the purchase lists at least one product; get(0) throws otherwise.
                request.put("product", purchase.getProducts().get(0));

                // The JSON is built once in the constructor, so the background work only sends a
                // string.
                payload = request.toString();
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(payload == null) return null;

            // exponential backoff: waits 4, 8, 16, 32 and 64 seconds
            int ms = 2000;
            for (int i = 0; i < 5; ++i) {
                if (ComdroidApi.sendPurchase(payload)) {
                    Logging.Write("AndroidBilling", "saved to backend.");
                    return null;
                }
                // The delay doubles before sleeping, so the initial 2000 is never used as a wait;
                // the fifth failure still sleeps before the loop ends.
                ms *= 2;
                long sleep = ms;
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ex) {
                    // An interrupt abandons the remaining retries without logging a failure.
                    return null;
                }
                Logging.Write("AndroidBilling", "backoff " + (ms/1000) + " seconds before retry.");
            }
            Logging.Write("AndroidBilling", "save to backend failed.");
            return null;
        }
    }

    /**
     * Rebuilds the database list from scratch: clears it, then writes every PRODUCTS entry whose
     * stored purchase is PURCHASED, so pending purchases and entries no longer in the store
     * disappear. Does nothing before connect has created the database.
     */
    private void syncPurchases() {
        if(this.backend == null) return;
        this.backend.ensureDatabaseOpen();
        this.backend.clearPurchases();
        for(ProductInfo info: PRODUCTS) {
            final Purchase purchase = this.purchaseStore.getPurchase(info.productId);
            if(isPurchased(purchase)) {
                String productId = purchase.getProducts().get(0);
                Logging.Write("AndroidBilling", "update SKU has purchase " + productId);
                // The fourth argument is 0 here and 1 in onConsumeResponse.
                this.backend.processPurchase(purchase.getOrderId(), productId, purchase.getPurchaseState(), 0, purchase.getPurchaseTime(), purchase.getDeveloperPayload());
            }
        }
        this.backend.restorePurchases(null, 0);
    }

    /**
     * The acknowledgement result is not inspected; a purchase still unacknowledged is picked up by
     * the next acknowledgePurchases pass, which runs after every update and purchase query.
     */
    private static void onAcknowledged(BillingResult result) {
    }

    /**
     * Acknowledges each PURCHASED, not yet acknowledged purchase and starts a backend upload for
     * it; pending purchases wait until a later update shows them purchased.
     */
    private void acknowledgePurchases() {
        if(this.billingClient == null || !this.billingClient.isReady()) return;

        // getPurchases returns a copy, so store changes made during the loop do not disturb it.
        for(final Purchase purchase: (Iterable<Purchase>) this.purchaseStore.getPurchases()) {
            if(purchase.isAcknowledged()) continue;
            if(!isPurchased(purchase)) continue;

            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            this.billingClient.acknowledgePurchase(params, BillingManager::onAcknowledged);

            SaveToBackendTask task = new SaveToBackendTask(purchase);
            task.execute();
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        // OK results refresh the store, the database and acknowledgements, and mark purchases as
        // queried.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for(Purchase purchase: (Iterable<Purchase>)purchases) {
                this.purchaseStore.addPurchase(purchase);
            }
            this.syncPurchases();
            this.acknowledgePurchases();
            purchasesQueried = true;
        }
        // This runs outside the OK branch, so listeners are called even when the query fails.
        for(BillingListener listener: listeners) {
            listener.onPurchasesRestored(true, "");
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if(this.backend == null) return;
        this.backend.ensureDatabaseOpen();

        Logging.Write("AndroidBilling", "consume result " + billingResult.toString());
        // Iterates a copy, so removing from the store inside the loop is allowed.
        for(Purchase purchase: (Iterable<Purchase>) this.purchaseStore.getPurchases()) {
            if(purchase.getPurchaseToken().equals(purchaseToken)) {

                String productId = purchase.getSkus().get(0);
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                    this.consume(productId);
                    Logging.Write("AndroidBilling", "try to consume again " + productId);
                    return;
                } else {
                    Logging.Write("AndroidBilling", "update SKU consume " + productId);
                    this.backend.processPurchase(purchase.getOrderId(), productId, purchase.getPurchaseState(), 1, purchase.getPurchaseTime(), purchase.getDeveloperPayload());
                    this.purchaseStore.removePurchase(productId);
                }

            }
        }
    }

    /**
     * Unknown ids are ignored; the result arrives in onConsumeResponse.
     */
    public void consume(String productId) {
        final Purchase purchase = this.purchaseStore.getPurchase(productId);
        if(purchase == null) return;

        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        Logging.Write("AndroidBilling", "start consuming " + productId);
        billingClient.consumeAsync(params, this);
    }

    /**
     * Each id starts its own asynchronous consume, and responses come back one by one.
     */
    public void consumeAll(List productIds) {
        for(String id: (Iterable<String>)productIds) {
            this.consume(id);
        }
    }

    /**
     * Closes only the database; the billing client is left as it is.
     */
    public void destroy() {
        if(backend != null) {
            backend.close();
        }
    }

    /**
     * Returns the store's formatted price string, or null until details for the id have been
     * loaded.
     */
    public String getPrice2(String productId) {
        if(this.purchaseStore.hasSkuDetails(productId)) {
            return this.purchaseStore.getSkuDetails(productId).getPrice();
        }
        return null;
    }

    /**
     * Pairs a product id with the string resource used as its title.
     */
    public static class ProductInfo {
        public final String productId;
        public final int productTitleResId;

        public ProductInfo(String productId, int productTitleResId) {
            this.productId = productId;
            this.productTitleResId = productTitleResId;
        }
    }
}
