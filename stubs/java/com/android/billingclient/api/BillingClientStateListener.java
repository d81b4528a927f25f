// Stand-in for Google Play Billing Library (v4-era API, com.android.billingclient:billing). Only the members the app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
