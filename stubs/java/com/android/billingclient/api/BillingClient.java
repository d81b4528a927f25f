// Stand-in for Google Play Billing Library (v4-era API, com.android.billingclient:billing). Only the members the app calls.
// It answers unpaid: no purchases unless a test called addTestPurchase, and launchBillingFlow ends cancelled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** Purchases a test put here; nothing else ever fills this list. */
    private static final List<Purchase> testPurchases = new ArrayList<Purchase>();

    /** Test hook: the next purchase queries report this purchase as owned. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** Test hook: forget every purchase added by addTestPurchase. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
    }

    private static synchronized List<Purchase> copyTestPurchases() {
        return new ArrayList<Purchase>(testPurchases);
    }

    private static synchronized void removeTestPurchase(String purchaseToken) {
        for (int i = testPurchases.size() - 1; i >= 0; i--) {
            if (testPurchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                testPurchases.remove(i);
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The library's build throws IllegalArgumentException unless this was called; this stub
         * never checks.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new StandInClient(listener);
        }
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(String skuType, PurchasesResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    private static final class StandInClient extends BillingClient {
        private final PurchasesUpdatedListener purchasesListener;
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean ready = false;

        StandInClient(PurchasesUpdatedListener listener) {
            purchasesListener = listener;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            // Setup always succeeds here and onBillingServiceDisconnected never fires, whereas the
            // library binds to the Play Store and can fail or disconnect.
            main.post(new Runnable() {
                public void run() {
                    ready = true;
                    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
                }
            });
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
            // Every requested SKU gets details, priced "n/a" and titled by its SKU, whereas the
            // library returns only products the store knows, with their real prices.
            final List<SkuDetails> details = new ArrayList<SkuDetails>();
            for (String sku : params.getSkusList()) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", params.getSkuType());
                    json.put("price", "n/a");
                    json.put("title", sku);
                    details.add(new SkuDetails(json.toString()));
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }
            main.post(new Runnable() {
                public void run() {
                    listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
                }
            });
        }

        @Override
        public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
            // The SKU type is ignored, so every test purchase comes back.
            final List<Purchase> purchases = copyTestPurchases();
            main.post(new Runnable() {
                public void run() {
                    listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
                }
            });
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // No store UI here: the flow ends at once as if the user backed out.
            main.post(new Runnable() {
                public void run() {
                    purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "cancelled (stand-in)"), null);
                }
            });
            return new BillingResult(BillingResponseCode.OK, "");
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
            // Answers OK but leaves the purchase unchanged, so a queried test purchase keeps its
            // acknowledged value, whereas the library records the acknowledgement.
            main.post(new Runnable() {
                public void run() {
                    listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
                }
            });
        }

        @Override
        public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
            removeTestPurchase(params.getPurchaseToken());
            main.post(new Runnable() {
                public void run() {
                    listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.getPurchaseToken());
                }
            });
        }
    }
}
