/*
 * Holds the latest product details and purchases, each in its own map keyed by product id, as the
 * shared state BillingManager reads and writes.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseStore {

    private final Map skuDetailsMap = new HashMap();
    private final Map purchaseMap = new HashMap();

    PurchaseStore() {
    }

    /**
     * Keys by the first SKU, or by the empty string when none is listed; a newer purchase for the
     * same id replaces the older one.
     */
    void addPurchase(Purchase purchase) {
        String productId = "";
        if (purchase.getSkus().size() > 0) {
            productId = purchase.getSkus().get(0);
        }
        this.purchaseMap.put(productId, purchase);
    }

    void addSkuDetails(SkuDetails details) {
        this.skuDetailsMap.put(details.getSku(), details);
    }

    public void removePurchase(String productId) {
        this.purchaseMap.remove(productId);
    }

    /**
     * Returns a new list, so callers may remove entries from the store while iterating.
     */
    List getPurchases() {
        return new ArrayList(this.purchaseMap.values());
    }

    public Purchase getPurchase(String productId) {
        return (Purchase) this.purchaseMap.get(productId);
    }

    public SkuDetails getSkuDetails(String productId) {
        return (SkuDetails) this.skuDetailsMap.get(productId);
    }

    public boolean hasSkuDetails(String productId) {
        return skuDetailsMap.containsKey(productId);
    }

    public boolean hasPurchase(String productId) {
        return purchaseMap.containsKey(productId);
    }
}
