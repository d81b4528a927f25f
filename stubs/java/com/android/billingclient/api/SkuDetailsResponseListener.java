// Stand-in for Google Play Billing Library (v4-era API, com.android.billingclient:billing). Only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
