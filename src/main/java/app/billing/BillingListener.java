/*
 * Callbacks the billing manager fires for connection, restored purchases and purchase updates.
 */
package app.billing;

public interface BillingListener {
    public void onPurchasesRestored(boolean success, String error);
    public void onPurchaseUpdated(boolean success, String error, int responseCode);

    void onBillingConnected(boolean success, String error);
}
