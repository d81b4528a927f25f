/*
 * Common base for the app's activities. It fetches the analytics wrapper in onCreate, sets up the
 * custom action bar and counts running tasks for the progress spinner. The banner methods lead
 * into addBannerAd, which checks the current user's ad setting, creates an ad view for the unit
 * path of the mode and starts a load. Daily ad limits and the first-run flag live in one private
 * SharedPreferences file that the static helpers share. The hooks onDataReady, onPageChanged,
 * onDialogResult and showAd are empty here for subclasses to override.
 */
package app.ui;

import account.AnalyticsWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.R;

/**
 * Base of all activities of the app: analytics services, the action bar with its refresh
 * button, and the banner ads (the ad SDK is a stand-in that loads nothing).
 */
public abstract class BaseAdActivity extends AppCompatActivity {

    /**
     * View ids that fragments give to their ad containers, so the activity can find them.
     */
    public static final int adSizeSmall = R.id.ad_size_small;
    public static final int adSizeMedium = R.id.ad_size_medium;
    public static final int adSizeLarge = R.id.ad_size_large;
    public static final int matTest = R.id.ad_mat_test;

    /**
     * Subclasses set it to false before super.onCreate to show no ads.
     */
    protected boolean adsEnabled = true;

    /**
     * Stays null until onCreate runs, so subclass constructors and field initialisers cannot use
     * it.
     */
    public AnalyticsWrapper services = null;

    /**
     * Values passed between the tasks and the fragments of this activity, e.g. asyncActionSuccess.
     */
    public final Bundle adRequestBundle = new Bundle();

    /**
     * Number of running tasks that show the progress indicator.
     */
    private int progressCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        services = AnalyticsWrapper.getInstance(this);
    }

    public ComdroidApplication getComdroidApplication() {
        return (ComdroidApplication) getApplication();
    }

    /**
     * Shows the custom action bar view (title and refresh button). clickable enables the home
     * button, animated shows it as up arrow.
     */
    protected void setupActionBar(boolean clickable, boolean animated) {
        // getSupportActionBar is null when the theme has no action bar, and then nothing is
        // configured.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_custom);
        // The home button reacts when either flag is set, but the up arrow appears only with
        // animated; clickable alone gives a tappable home without the arrow.
        actionBar.setHomeButtonEnabled(clickable || animated);
        actionBar.setDisplayHomeAsUpEnabled(animated);
    }

    /**
     * The refresh button is disabled for 10 s and the tab reloads its data.
     */
    public static View.OnClickListener createRefreshClickListener(final BaseAdActivity activity, final ComunioTab tab) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the button first means repeated taps within the 10 s window cannot
                // start several reloads.
                v.setEnabled(false);
                // new Handler() binds to the looper of the calling thread, here the main thread of
                // the click, so the re-enable runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 10000L);
                AnalyticsWrapper.trackViewRefreshed(activity, "Refresh");
                // When refresh returns false and nothing is loading, no new data will arrive, so
                // onDataReady is called at once to redraw. A null tab only tracks the event.
                if (tab != null && !tab.refresh(activity) && !tab.isLoading())
                    activity.onDataReady();
            }
        };
    }

    /**
     * Called when the data of the current tab is ready to be shown.
     */
    public void onDataReady() {
    }

    /**
     * Shows the progress indicator while at least one task runs.
     */
    public void showProgress() {
        // Each call pairs with one hideProgress, and the spinner hides only when the count is back
        // at 0. For example, show, show, hide leaves it visible, and the second hide removes it.
        progressCount++;
        View progress = findViewById(R.id.content_progress);
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // Clamped at 0, so an extra hideProgress cannot push the count below zero and keep the
        // spinner up later.
        if (progressCount > 0)
            progressCount--;
        View progress = findViewById(R.id.content_progress);
        if (progress != null && progressCount == 0)
            progress.setVisibility(View.GONE);
    }

    /**
     * Shows the current budget of the user under the title.
     */
    public void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && AppSession.currentUser != null)
            actionBar.setSubtitle(AppSession.currentUser.formatBalance());
    }

    /**
     * Reloads the data shown after an action changed it.
     */
    public void reloadContent() {
        // A reload is treated as a change to page 0, so subclasses handle it in onPageChanged.
        onPageChanged(0);
    }

    /**
     * Called when a page or an action changed the data shown.
     */
    public void onPageChanged(int pos) {
    }

    /**
     * Called with the button (string id) a dialog of this activity was closed with.
     */
    public void onDialogResult(int button, int dialogId) {
    }

    /**
     * True while a user is logged in, so the data of the tabs can be shown.
     */
    public boolean shouldRefresh() {
        return AppSession.currentUser != null;
    }

    public void goToSplashScreen() {
        AppSession.restartFromSplash(this);
    }

    public void reloadSession() {
        AppSession.restartFromSplash(this);
    }

    public void showAd() {
    }

    /**
     * Adds a banner of the default mode to the container, if this activity shows ads.
     */
    public void addDefaultBanner(ViewGroup container) {
        if (adsEnabled && container != null)
            addBannerAd(this, container, 2);
    }

    /**
     * Adds the banner of the second ad slot, below the content.
     */
    public void addSecondaryBanner(ViewGroup container) {
        if (adsEnabled && container != null)
            addBannerAd(this, container, 4);
    }

    /**
     * Adds a banner of the given mode; the overlay is shown by the first run only.
     */
    public void addBannerAndOverlay(ViewGroup container, int mode) {
        // While the first-run flag is still set, the overlay check returns true and no banner is
        // added. Once the flag is false, the banner of mode is added.
        if (adsEnabled && container != null && !showFirstRunOverlay(this, container))
            addBannerAd(this, container, mode);
    }

    private static boolean adsAllowed() {
        // Ads are allowed when nobody is logged in; with a user, that user's adsEnabled flag
        // decides.
        return AppSession.currentUser == null || AppSession.currentUser.adsEnabled;
    }

    /**
     * Unit path of the ad slot for a mode (1 start, 2 sticky bottom, 4 secondary, 8 collapsible).
     */
    public static String getAdUnitPath(int mode) {
        return "/comdroid/android/banner_" + mode;
    }

    public static void addBannerAd(Activity activity, ViewGroup container, int mode) {
        if (!adsAllowed())
            return;
        AdManagerAdView adView = new AdManagerAdView(activity);
        // Every banner gets the same view id, so findViewById with that id returns the first one
        // in the hierarchy.
        adView.setId(R.id.ads_view);
        adView.setAdUnitId(getAdUnitPath(mode));
        container.addView(adView);
        loadAdView(adView, mode);
    }

    public static void loadAdView(View view, int mode) {
        if (view instanceof AdManagerAdView)
            ((AdManagerAdView) view).loadAd(new AdManagerAdRequest.Builder().build());
    }

    /**
     * The collapsible banner is shown at most once a day; mark records that it is shown now.
     */
    public static boolean shouldShowCollapsibleAd(Context context, boolean mark) {
        // && evaluates left to right, so isDue runs first and may store the timestamp even when
        // the user checks that follow fail.
        return isDue(context, "lastCollapsibleAd", mark)
                && AppSession.currentUser != null && AppSession.currentUser.sequence > 0;
    }

    /**
     * The large news banner is shown at most once a day; mark records that it is shown now.
     */
    public static boolean shouldShowLargeBannerAd(Context context, boolean mark) {
        // Here the user checks come first, so the timestamp is stored only when a logged-in user
        // has lastOfferDay above 0.
        return AppSession.currentUser != null && AppSession.currentUser.lastOfferDay > 0
                && isDue(context, "lastLargeBannerAd", mark);
    }

    private static boolean isDue(Context context, String key, boolean mark) {
        SharedPreferences prefs = context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours. A missing key reads as 0, so the first check is always due. A
        // time T stored by an earlier check makes it due again only once now exceeds T + 86400000.
        boolean due = now > prefs.getLong(key, 0L) + 86400000L;
        if (due && mark)
            prefs.edit().putLong(key, now).apply();
        return due;
    }

    /**
     * On the very first run the container shows the first-run hint instead of an ad.
     */
    public static boolean showFirstRunOverlay(Activity activity, View container) {
        SharedPreferences prefs = activity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        // The flag defaults to true, so every run counts as the first until false is stored under
        // that key. This method only reads it.
        return container != null && prefs.getBoolean("isFirstRun2", true);
    }
}
