package account;

import tracking.SessionTracker;

import trackhelper.AnalyticsTracker;

import app.ui.UiEvent;

import android.app.Activity;
import android.content.Context;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.Logging;

/**
 * Wrapper around the analytics tracker of the application
 */
public class AnalyticsWrapper {
    /**
     * The tag for the file log
     */
    private final static String TAG = "AnalyticsWrapper";

    /**
     * Legacy tracking setting from the account database (0 off, 1 on, 2 not yet migrated)
     */
    private int legacyEnabled = 2;

    /**
     * Tracking setting from the account database (0 off, 1 on, 2 not yet migrated)
     */
    private int enabled = 2;

    private boolean started = false;

    private boolean ready = false;

    /**
     * The tracker of the application
     */
    private final SessionTracker tracker;

    /**
     * Constructor needs an application context
     *
     * @param application The application context
     */
    public AnalyticsWrapper (ComdroidApplication application) {
        tracker = application.getTracker();
    }

    /**
     * Static helper to handle a click on a link
     *
     * @param c The activity
     * @param link The url of the link a user clicked
     */
    public static void trackLinkClick (Activity c, String link) {
        AnalyticsWrapper w = getInstance(c);

        if (w != null)
            w.trackLink(link);
    }

    /**
     * Handle a click on a link
     *
     * @param link The url of the link a user clicked
     */
    private void trackLink (String link) {
        if (link.toLowerCase().contains("sportal.de") && link.toLowerCase().contains("news")) {
            Logging.Write(TAG, "click sportal link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkSportal");
        } else if (link.toLowerCase().contains("sport.de") && link.toLowerCase().contains("spieler-des-spiels")) {
            trackEvent(UiEvent.DocumentOpen, "WeblinkSportdeMOTM");
        } else if (link.toLowerCase().contains("magazin.comunio")) {
            Logging.Write(TAG, "click blog link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkBlog");
        } else if (link.toLowerCase().contains("www.comunio")) {
            Logging.Write(TAG, "click internal link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkInternal");
        } else if (link.toLowerCase().contains("kickwelt.de")) {
            Logging.Write(TAG, "click kickwelt link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkKickwelt");
        } else if (link.toLowerCase().contains("whoscored.com")) {
            Logging.Write(TAG, "click whoscored link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkWhoscored");
        } else if (link.toLowerCase().contains("spox.com") && link.toLowerCase().contains("news")) {
            Logging.Write(TAG, "click spox news link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkSpox");
        } else if (link.toLowerCase().contains("spox.com")) {
            Logging.Write(TAG, "click spox link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkOtherSpox");
        } else if (link.toLowerCase().contains("kicker.de")) {
            Logging.Write(TAG, "click kicker link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkKicker");
        } else if (link.toLowerCase().contains("transfermarkt.de")) {
            Logging.Write(TAG, "click transfermarkt link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkTransfermarkt");
        } else if (link.toLowerCase().contains("eldesmarque")) {
            Logging.Write(TAG, "click eldesmarque link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkElDesmarque");
        } else if (link.toLowerCase().contains("fussballdaten")) {
            Logging.Write(TAG, "click fussballdaten link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkFussballdaten");
        } else if (link.toLowerCase().contains("chatunio")) {
            Logging.Write(TAG, "click chatunio link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkChatunio");
        } else {
            Logging.Write(TAG, "click other link " + link);
            trackEvent(UiEvent.DocumentOpen, "WeblinkOther");
        }
    }

    /**
     * Static helper to track an action in the game
     *
     * @param c The context of the activity
     * @param action The tracking label
     */
    public static void trackGameAction (Activity c, String action) {
        trackActivityEvent(c, UiEvent.GameAction, action);
    }

    /**
     * Static helper to track opening the Kickwelt transfers link
     *
     * @param c The context of the activity
     */
    public static void trackTransfersPage (Activity c) {
        AnalyticsWrapper wrapper = getInstance(c);
        if (wrapper != null)
            wrapper.trackKickweltTransfers();
    }

    /**
     * Track opening the Kickwelt transfers link
     */
    private void trackKickweltTransfers () {
        this.trackEvent(UiEvent.DocumentOpen, "WeblinkKickweltTransfers");
    }

    /**
     * Static helper that will track a view-change in the given context and category.
     *
     * @param c The context of your activity
     * @param category The tracking category
     */
    public static void trackViewAppeared (Activity c, String category) {
        trackActivityEvent(c, UiEvent.ViewAppeared, category);
    }

    /**
     * Static helper that will track a view-refresh in the given context and category.
     *
     * @param c The context of your activity
     * @param category The tracking category
     */
    public static void trackViewRefreshed (Activity c, String category) {
        trackActivityEvent(c, UiEvent.ViewRefreshed, category);
    }

    /**
     * Static helper to handle the onActivityStart event
     *
     * @param c The context of your activity
     */
    public static void onActivityStart (Activity c) {
        AnalyticsWrapper w = getInstance(c);

        if (w != null)
            w.onStart();
    }

    /**
     * Static helper to handle the onActivityStop event
     *
     * @param c The context of your activity
     */
    public static void onActivityStop (Activity c) {
        AnalyticsWrapper w = getInstance(c);

        if (w != null)
            w.onStop();
    }

    /**
     * Migrates an unset legacy tracking setting to enabled.
     *
     * @param c The context of your activity
     */
    private void migrateLegacyActivation (Context c) {
        // Only the not-yet-migrated value 2 is turned into 1. A stored 0 or 1 is a user choice and
        // is left unchanged.
        AccountDatabase db = new AccountDatabase(c);
        int value = db.getInfonlineValue();

        if (value == 2) {
            db.setInfonline(1);
            // The database is closed before activateLegacy, which opens its own connection.
            db.close();

            // Called from initialize, the in-memory flag is still 2 here, so only the stored value
            // changes. initialize sets the flag to 1 afterwards.
            if (legacyEnabled == 1)
                this.activateLegacy(c);

            Logging.Write(TAG, "activate");
        } else {
            db.close();
        }
    }

    /**
     * Migrates an unset tracking setting to enabled.
     *
     * @param c The context of your activity
     */
    private void migrateActivation (Context c) {
        // Same migration as migrateLegacyActivation, but for the tracking setting read by
        // sendEvent and activate.
        AccountDatabase db = new AccountDatabase(c);
        int value = db.getMatomoValue();

        if (value == 2) {
            db.setMatomo(1);
            db.close();

            // From initialize, enabled is still 2 here, so activate is skipped. initialize sets
            // the flag and starts the session itself.
            if (enabled == 1)
                this.activate(c);

            Logging.Write(TAG, "activate");
        } else {
            db.close();
        }
    }

    /**
     * Get the wrapper instance.
     *
     * @param c The context of your activity
     * @return the wrapper instance or null
     */
    public static AnalyticsWrapper getInstance (Activity c) {
        // A null activity or application yields null, and every static helper then silently tracks
        // nothing.
        if (c == null)
            return null;

        ComdroidApplication application = (ComdroidApplication)c.getApplication();
        if (application != null)
            return application.getInstance();
        else
            return null;
    }

    /**
     * Investigate an UiEvent and log it accordingly.
     *
     * @param event The UI event emitted by data-handlers
     * @param label The tracking label
     * @param value Unused
     */
    private void sendEvent (UiEvent event, String label, String value) {
        // Nothing is sent unless the setting is exactly 1. This means 0, and 2 before initialize
        // has run, both drop the event.
        if (enabled == 1) {
            String rootScreenName = "/";
            String category = null;
            // Every path is prefixed with the user's cached domain key. A key "abc" with label
            // "Market" gives screen "abc/Market"; with no user it gives "/Market".
            if (AppSession.currentUser != null)
                rootScreenName = AppSession.currentUser.getCachedDomainKey() + "/";

            switch (event) {
                // Only ViewAppeared is recorded as a screen view. Every other event type is sent
                // as a category/label event.
                case ViewAppeared:
                    category = rootScreenName + label;
                    AnalyticsTracker.track().screen(category).title(label).with(tracker);
                    break;
                case ViewRefreshed:
                    category = "ViewRefresh";
                    AnalyticsTracker.track().event(rootScreenName + category, label).with(tracker);
                    break;
                // DataRefresh is reported under the same "ViewRefresh" category as ViewRefreshed,
                // so the two cannot be told apart in the reports.
                case DataRefresh:
                    category = "ViewRefresh";
                    AnalyticsTracker.track().event(rootScreenName + category, label).with(tracker);
                    break;
                case DocumentOpen:
                    category = "WebLink";
                    AnalyticsTracker.track().event(rootScreenName + category, label).with(tracker);
                    break;
                case GameAction:
                    category = "GameAction";
                    AnalyticsTracker.track().event(rootScreenName + category, label).with(tracker);
                    break;
                default:
                    category = "Other";
                    AnalyticsTracker.track().event(rootScreenName + category, label).with(tracker);
                    break;
            }
        }
    }

    /**
     * Emit a tracker activity event for a given category and track that.
     *
     * @param c The context of the activity
     * @param event The UI event emitted by data-handlers
     * @param message The tracking label
     */
    private static void trackActivityEvent (Activity c, UiEvent event, String message) {
        AnalyticsWrapper w = getInstance(c);

        if (w != null)
            w.trackEvent(event, message);
    }

    /**
     * Track a game action event.
     *
     * @param label The tracking category
     */
    public void trackGameEvent (String label) {
        sendEvent(UiEvent.GameAction, label, "");
    }

    /**
     * Called when an activity starts; nothing to do.
     */
    public void onStart () {
    }

    /**
     * Called when an activity stops; nothing to do.
     */
    public void onStop () {
    }

    /**
     * Enables legacy tracking and stores the setting.
     */
    public void activateLegacy(Context c) {
        AccountDatabase db = new AccountDatabase(c);
        db.setInfonline(1);
        db.close();

        legacyEnabled = 1;

        Logging.Write(TAG, "activate");
    }

    /**
     * Enables tracking and stores the setting.
     */
    public void activate (Context c) {
        AccountDatabase db = new AccountDatabase(c);
        // The stored setting is written first, so it persists even if the tracker calls below
        // fail.
        db.setMatomo(1);
        db.close();

        // if analytics is currently disabled, activate it now
        if (enabled == 0) {
            tracker.setOptOut(false);
            tracker.startNewSession();
        }

        enabled = 1;

        Logging.Write(TAG, "activate");
    }

    /**
     * Checks whether the wrapper was initialized.
     *
     * @return it's a simple ready or init flag.
     */
    public boolean isReady () {
        return ready;
    }

    /**
     * Disables legacy tracking in the stored settings.
     */
    public void deactivateLegacy (Context c) {
        AccountDatabase db = new AccountDatabase(c);
        db.setInfonline(0);
        db.close();

        Logging.Write(TAG, "deactivate");
    }

    /**
     * Disables the tracker.
     */
    public void deactivate (Context c) {
        // Any value above 0, including the unmigrated 2, counts as enabled, so opt-out is set in
        // both cases.
        AccountDatabase db = new AccountDatabase(c);
        db.setMatomo(0);
        db.close();

        // Only if Analytics is currently enabled
        if (enabled > 0) {
            tracker.setOptOut(true);
        }

        enabled = 0;

        Logging.Write(TAG, "deactivate");
    }

    /**
     * Reads the tracking settings from the db and migrates unset ones.
     *
     * Expects to be called per activity.
     *
     * @param c The context of your activity
     */
    public void initialize (Activity c) {
        // The flag is set before reading the database, so isReady reports true even while
        // initialization is still in progress.
        ready = true;

        // Db binding
        AccountDatabase db = new AccountDatabase(c);
        legacyEnabled = db.getInfonlineValue();
        enabled = db.getMatomoValue();
        db.close();

        // Migrate old settings
        if (legacyEnabled == 2) {
            migrateLegacyActivation(c);
            legacyEnabled = 1;
        }

        if (enabled == 2) {
            migrateActivation(c);
            enabled = 1;
        }

        // Every call starts a new tracker session. Because this runs per activity, each
        // initialized activity begins its own session.
        if (enabled == 1) {
            tracker.setOptOut(false);
            tracker.startNewSession();
        }
    }

    public void trackBetanoLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkBetano");
    }

    public void trackBetwayLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkBetway");
    }

    public void trackComunioSocialMediaLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkComunioSocialMedia");
    }

    public void trackDeichstubeLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkDeichstube");
    }

    public void trackElDesmarqueLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkElDesmarque");
    }

    public void trackElDesmarquePreviewLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkElDesmarquePreview");
    }

    public void trackFussballdatenRssLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkFussballdatenRSS");
    }

    public void trackMybetLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkMybet");
    }

    public void trackSpitchLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkSpitch");
    }

    public void trackSportalPreviewLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkSportalPreview");
    }

    public void trackUniBetLink() {
        trackEvent(UiEvent.DocumentOpen, "WeblinkUniBet");
    }

    /**
     * Track a screen view with a title if tracking is enabled.
     *
     * @param category The tracking category
     * @param value The title recorded with the screen view
     */
    public void trackCustomEvent (String category, String value) {
        // Same enabled check and domain-key prefix as sendEvent, but always recorded as a screen
        // view titled with value.
        if (enabled == 1) {
            String rootScreenName = "/";
            if (AppSession.currentUser != null)
                rootScreenName = AppSession.currentUser.getCachedDomainKey() + "/";

            AnalyticsTracker.track().screen(rootScreenName + category).title(value).with(tracker);
        }
    }

    /**
     * Track a generic event if tracking is enabled.
     *
     * @param event The UI event emitted by data-handlers
     * @param label The tracking label
     */
    public void trackEvent (UiEvent event, String label) {
        sendEvent(event, label, "");
    }
}
