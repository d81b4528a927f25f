/*
 * Listens to ad events on an ad manager view and, once an ad has loaded, asks Prebid's AdViewUtils
 * for the creative's real size and resizes the view to it. The lookup happens only when the format
 * is 2 and a view was given; every other callback just passes through to the base listener. A
 * failed lookup is only logged, so the view keeps the sizes it had.
 */
package app.ui;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.pelnevan.comuniodroid.Logging;

import org.prebid.mobile.addendum.AdViewUtils;
import org.prebid.mobile.addendum.PbFindSizeError;

/**
 * Attach onAdLoaded handler to the AdMob AdManagerAdView.
 * <p>
 * After an ad of format 2 is loaded, the AdView is resized to the size
 * of the Prebid creative.
 */
class AdSizeListener extends AdListener {
    /**
     * Compared with 2 in onAdLoaded; any other value turns off resizing.
     */
    private final int adFormat;
    private final AdManagerAdView adView;

    public AdSizeListener(
            int adFormat,
            AdManagerAdView adView) {

        this.adFormat = adFormat;
        this.adView = adView;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        super.onAdFailedToLoad(error);
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        // Only ads of format 2 are resized to the creative's size.
        if (adFormat != 2 || adView == null){
            return;
        }

        // The size comes back through the listener's callbacks, not a return value; success
        // replaces the view's ad sizes with the single width-by-height found.
        AdViewUtils.findPrebidCreativeSize(
                adView,
                new AdViewUtils.PbFindSizeListener() {
                    @Override
                    public void failure(PbFindSizeError pbFindSizeError) {
                        Logging.Write("AdMobDelegate", "error: " + pbFindSizeError);
                    }

                    @Override
                    public void success(int width, int height) {
                        adView.setAdSizes(new AdSize(width, height));
                    }
                });
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
    }
}
