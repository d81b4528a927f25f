/*
 * Keeps app-wide objects and small flags for the whole process. The session tracker, analytics
 * wrapper and billing manager are each created on first use behind a synchronized getter. The
 * ad-free end time and the rating and announcement flags live in one private preferences file. The
 * consent manager comes into being only on the first showInterstitial call, which also records
 * that activity weakly, so provideConsent does nothing before it. One LineupStore instance serves
 * every caller as the shared cache.
 */
package de.pelnevan.comuniodroid;

import account.AnalyticsWrapper;

import app.billing.BillingManager;
import app.bookmaker.ConsentManager;

import tracking.SessionTracker;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: holds the analytics wrapper, the billing manager, the consent manager, the
 * interstitial state, the ad-free period and the in-memory caches of lineups and leaderboards.
 */
public class ComdroidApplication extends Application {

    /**
     * Every preference read and write in this class opens this one private file, so the keys below
     * share a single namespace.
     */
    private static final String PREFS = "localPreferences";

    /**
     * The next three fields stay null until their getter first runs and are never reset
     * afterwards.
     */
    private SessionTracker tracker = null;
    private AnalyticsWrapper analytics = null;
    private BillingManager billingManager = null;
    private ConsentManager consentManager = null;
    /**
     * Weak so that holding it does not keep a finished activity in memory. Once the activity is
     * collected, get() returns null and provideConsent does nothing.
     */
    private WeakReference<Activity> consentActivity = null;
    /**
     * The interstitial ready to be shown; the ad SDK stand-in loads none, so it stays false.
     */
    private boolean interstitialLoaded = false;
    /**
     * Final and shared: getLeaderboardCache and getLineupStore both return this same object, so
     * entries stored through one are seen through the other.
     */
    private final LineupStore lineupStore = new LineupStore();

    /**
     * The synchronized check-then-create means two threads calling at once still share one
     * tracker.
     */
    public synchronized SessionTracker getTracker() {
        if (tracker == null)
            tracker = new SessionTracker();
        return tracker;
    }

    /**
     * The wrapper is built with the application as its argument.
     */
    public synchronized AnalyticsWrapper getInstance() {
        if (analytics == null)
            analytics = new AnalyticsWrapper(this);
        return analytics;
    }

    /**
     * Starts the header-bidding SDK of the ads; the ad stand-in has nothing to start.
     */
    public void initPrebid() {
    }

    /**
     * True while serverTime (the server's time, from xconfig) lies before the stored end of the
     * ad-free period.
     */
    public boolean isBeforeAdFreeUntil(long serverTime) {
        // A fresh handle is fetched on every call rather than cached in a field.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Both bounds are strict. For example, a stored 2000 with serverTime 1000 gives true, 2000
        // gives false, and 0 always gives false. With nothing stored the default is 0, so the
        // result is false.
        return serverTime > 0 && serverTime < prefs.getLong("adFreeUntil", 0L);
    }

    /**
     * Stores the end of the ad-free period the server reported at login (adfree_until).
     */
    public void setAdFreeUntil(long adFreeUntil) {
        // apply() writes to disk in the background, but the next getLong on this file already sees
        // the new value.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong("adFreeUntil", adFreeUntil).apply();
    }

    /**
     * Shows the consent form if consent for ads is still missing.
     */
    public void provideConsent() {
        // consentActivity is null until showInterstitial has run once, and get() is null after
        // collection.
        Activity activity = consentActivity != null ? consentActivity.get() : null;
        // The form is loaded only when the manager exists, the activity is alive and basic consent
        // is still missing. If any of these fails, nothing happens.
        if (consentManager != null && activity != null && !ConsentManager.hasBasicConsent(this))
            consentManager.loadConsentForm(false, activity);
    }

    /**
     * Returns null until the first showInterstitial call has created the manager.
     */
    public ConsentManager getInterstitialAdapter() {
        return consentManager;
    }

    /**
     * Loads the next interstitial; the ad SDK stand-in loads nothing.
     */
    public void loadInterstitial() {
        interstitialLoaded = false;
    }

    /**
     * Requests the consent information on the first call, then shows a loaded interstitial.
     */
    public void showInterstitial(Activity activity) {
        // Only the first call creates the manager, so the weak reference keeps pointing at that
        // first activity even when later calls pass another one.
        if (consentManager == null) {
            consentManager = new ConsentManager(activity);
            consentActivity = new WeakReference<>(activity);
        }
        if (interstitialLoaded) {
            interstitialLoaded = false;
        }
    }

    /**
     * Same lazy, synchronized pattern as getTracker; refreshDemand relies on it to obtain the
     * instance before connecting.
     */
    public synchronized BillingManager getDemandManager() {
        if (billingManager == null)
            billingManager = new BillingManager();
        return billingManager;
    }

    public void refreshDemand() {
        // The application itself is passed as the context for the connection.
        getDemandManager().connect(this);
    }

    public boolean shouldShowAskForRating() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Example: showAskForRating true and hasAskedForRating false gives true. Once
        // hasAskedForRating is stored as true, the result stays false whatever the other flag
        // says.
        return prefs.getBoolean("showAskForRating", false) && !prefs.getBoolean("hasAskedForRating", false);
    }

    public void setShowAskForRating(boolean show) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("showAskForRating", show).apply();
    }

    public void setHasAskedForRating(boolean asked) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("hasAskedForRating", asked).apply();
    }

    public boolean shouldShowAdFreeAnnouncement() {
        // True until markAdFreeAnnouncementShown has run once. Nothing here sets the flag back to
        // false.
        return !getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("adFreeAnnouncementShown", false);
    }

    public void markAdFreeAnnouncementShown() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("adFreeAnnouncementShown", true).apply();
    }

    public LineupStore getLeaderboardCache() {
        return lineupStore;
    }

    public LineupStore getLineupStore() {
        return lineupStore;
    }

    /**
     * Example: manager 7 and event 42 give "7:42". The current lineup of manager 7 is "7:0".
     */
    private static String key(int managerId, long eventId) {
        return managerId + ":" + eventId;
    }

    /**
     * Lineups of managers, by manager and event (0 = the current lineup): those the leaderboard
     * opens and those the offer screen loads.
     */
    public static class LineupStore {
        /**
         * lineups is keyed by manager and event. latest holds, per manager, whichever list was
         * stored last for any event.
         */
        private final HashMap<String, ArrayList> lineups = new HashMap<>();
        private final HashMap<Integer, ArrayList> latest = new HashMap<>();

        /**
         * The lineup of the manager for the event; with anyEvent the last stored lineup of the
         * manager is returned when there is none for the event.
         */
        public synchronized ArrayList findLineup(int managerId, long eventId, boolean anyEvent) {
            // Example: with only "7:0" stored, findLineup(7, 42, false) is null, while
            // findLineup(7, 42, true) returns the list last stored for manager 7.
            ArrayList list = lineups.get(key(managerId, eventId));
            if (list == null && anyEvent)
                list = latest.get(managerId);
            return list;
        }

        /**
         * A null lineup is ignored, so it never replaces an existing entry.
         */
        public synchronized void putLineup(int managerId, ArrayList lineup) {
            if (lineup == null)
                return;
            // This always stores under event 0, the current lineup, and also makes it the latest
            // for the manager.
            lineups.put(key(managerId, 0L), lineup);
            latest.put(managerId, lineup);
        }

        /**
         * Null when nothing is stored; with copy a copy of the stored list is returned.
         */
        public synchronized ArrayList loadCached(int managerId, long eventId, boolean copy) {
            ArrayList list = lineups.get(key(managerId, eventId));
            // The copy is a new list holding the same element objects. Adding or removing items in
            // it leaves the cache alone, but changing the elements themselves is still seen by the
            // cache.
            if (list != null && copy)
                return new ArrayList(list);
            // Without copy the caller gets the stored list itself, and any change to it changes
            // the cache.
            return list;
        }

        public synchronized void storeCached(int managerId, long eventId, ArrayList players) {
            if (players == null)
                return;
            // As in putLineup, a null is skipped and the entry also becomes the manager's latest.
            lineups.put(key(managerId, eventId), players);
            latest.put(managerId, players);
        }

        public synchronized ArrayList getLineup(int managerId, long eventId) {
            // The nested synchronized call takes the same monitor again, which Java allows, so it
            // does not block.
            return findLineup(managerId, eventId, false);
        }

        public synchronized ArrayList getCachedLineup(int managerId) {
            // Looks up the current lineup under event 0 first, then falls back to the manager's
            // latest list from any event.
            return findLineup(managerId, 0L, true);
        }

        public synchronized void clear() {
            // Both maps are emptied under the same lock, so no caller sees one cleared without the
            // other.
            lineups.clear();
            latest.clear();
        }
    }
}
