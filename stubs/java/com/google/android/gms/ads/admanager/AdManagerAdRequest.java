// Stand-in for Google Mobile Ads SDK (com.google.android.gms:play-services-ads). Only the members the app calls.
// Ads load nothing.
package com.google.android.gms.ads.admanager;

public final class AdManagerAdRequest {

    private AdManagerAdRequest() {
    }

    public static final class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
