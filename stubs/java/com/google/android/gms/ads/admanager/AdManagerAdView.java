// Stand-in for Google Mobile Ads SDK (com.google.android.gms:play-services-ads). Only the members the app calls.
// Ads load nothing: the view stays empty.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.view.ViewGroup;

public final class AdManagerAdView extends ViewGroup {
    private String adUnitId = "";

    public AdManagerAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Unlike the SDK, this never throws when the ad size or the ad unit ID is unset.
     */
    public void loadAd(AdManagerAdRequest request) {
    }

    /** No ad is loaded, so the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
