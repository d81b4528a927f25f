/*
 * Keeps consent state for two analytics channels and forwards app events to a Matomo tracker. Each
 * channel has a flag stored through AccountDatabase and an in-memory copy, where 0 means off, 1 on
 * and 2 not yet chosen. initIOLSession loads both flags, turns a 2 into 1 and starts a tracker
 * session; activate, deactivate and globalReset rewrite the flags later. The static helpers find
 * the instance held by ComdroidApplication from an Activity and do nothing when none is found.
 * Every logging path ends in trackEvent or logCustomEvent, which send to the tracker only while
 * matomoStatus is 1.
 */
package de.pelnevan.comuniodroid;

import android.app.Activity;
import android.content.Context;

import de.pelnevan.comuniodroid.compat.IOLEventType;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class AnalyticsWrapper {
    private final Tracker matomoTracker;
    /**
     * In-memory copy of the stored infonline flag, using the same 0/1/2 encoding;
     * activateInfonline, globalReset and initIOLSession change it.
     */
    private int infonlineStatus = 2;
    /**
     * Starting at 2 means trackEvent and logCustomEvent drop every event until initIOLSession or
     * activateMatomo sets this to 1.
     */
    private int matomoStatus = 2;
    private boolean matomoPending = false;
    /**
     * Set as soon as initIOLSession starts and never cleared; awInitSessionCalled exposes it.
     */
    private boolean sessionInitCalled = false;

    public AnalyticsWrapper(ComdroidApplication application) {
        matomoTracker = application.getMatomoTracker();
    }

    /**
     * Static lifecycle entry: a null activity or application makes this a no-op.
     */
    public static void ActivityStart(Activity activity) {
        AnalyticsWrapper analytics = getInstance(activity);
        if (analytics != null) {
            analytics.onActivityStart();
        }
    }

    public static void ActivityStop(Activity activity) {
        AnalyticsWrapper analytics = getInstance(activity);
        if (analytics != null) {
            analytics.onActivityStop();
        }
    }

    /**
     * First-run step: it re-reads the stored flag and, if it is still 2, stores 1 so the next
     * initIOLSession no longer sees the not-chosen state; any other stored value is left as is.
     * The database is closed before activateInfonline opens its own instance.
     */
    private void initInfonlineState(Context activity) {
        AccountDatabase adb = new AccountDatabase(activity);
        int getinfo = adb.getINFOnline();
        if (getinfo == 2) {
            adb.setINFOnline(1);
            adb.close();
            if (infonlineStatus == 1) {
                activateInfonline(activity);
            }
            Logging.Write("AnalyticsWrapper", "activate");
        } else {
            adb.close();
        }
    }

    /**
     * The same first-run step for the tracker flag: a stored 2 becomes 1, and other values stay.
     */
    private void initMatomoState(Context activity) {
        AccountDatabase adb = new AccountDatabase(activity);
        int getinfo = adb.getMatomo();
        if (getinfo == 2) {
            adb.setMatomo(1);
            adb.close();
            if (matomoStatus == 1) {
                activateMatomo(activity);
            }
            Logging.Write("AnalyticsWrapper", "activate");
        } else {
            adb.close();
        }
    }

    /**
     * Shared body of the static view and game helpers: a null activity or a missing instance makes
     * the call a no-op.
     */
    private static void logActivityEvent(Activity activity, IOLEventType eventType, String eventName) {
        AnalyticsWrapper analytics = getInstance(activity);
        if (analytics != null) {
            analytics.logEvent(eventType, eventName);
        }
    }

    /**
     * Maps an event type to a single tracker call, and sends nothing unless the tracker status is
     * 1.
     */
    private void trackEvent(IOLEventType eventType, String eventName, String payload) {
        if (matomoStatus != 1) {
            return;
        }
        // Names are scoped by account: with accountInfo set, DomainIDPrefix plus "/" is prepended,
        // otherwise just "/". For example, a GameAction "aMarket" is sent with category
        // "/GameAction" when no account is loaded.
        String prefix = "/";
        if (State.accountInfo != null) {
            prefix = State.accountInfo.DomainIDPrefix() + "/";
        }
        // DataRefresh and ViewRefreshed share one category. ViewAppeared is sent as a screen view
        // whose path is prefix plus the event name. ViewDisappeared and every other type fall to
        // the "Other" category.
        switch (eventType) {
            case DataRefresh:
            case ViewRefreshed:
                TrackHelper.track().event(prefix + "ViewRefresh", eventName).with(matomoTracker);
                break;
            case ViewAppeared:
                TrackHelper.track().screen(prefix + eventName).title(eventName).with(matomoTracker);
                break;
            case GameAction:
                TrackHelper.track().event(prefix + "GameAction", eventName).with(matomoTracker);
                break;
            case DocumentOpen:
                TrackHelper.track().event(prefix + "WebLink", eventName).with(matomoTracker);
                break;
            default:
                TrackHelper.track().event(prefix + "Other", eventName).with(matomoTracker);
        }
    }

    /**
     * Classifies a URL by case-insensitive substring tests and logs one DocumentOpen event. The
     * first matching branch wins, so the tests with two conditions must stay ahead of the broader
     * ones for the same host: with "news" in the URL the earlier branch catches it, and without it
     * the later one does. A URL that matches nothing is logged as WeblinkOther. url must not be
     * null, because toLowerCase would throw.
     */
    private void logWebLinkClick(String url) {
        if (url.toLowerCase().contains("sportal.de") && url.toLowerCase().contains("news")) {
            Logging.Write("AnalyticsWrapper", "click sportal link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkSportal");
        } else if (url.toLowerCase().contains("sport.de") && url.toLowerCase().contains("spieler-des-spiels")) {
            logEvent(IOLEventType.DocumentOpen, "WeblinkSportdeMOTM");
        } else if (url.toLowerCase().contains("magazin.comunio")) {
            Logging.Write("AnalyticsWrapper", "click blog link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkBlog");
        } else if (url.toLowerCase().contains("www.comunio")) {
            Logging.Write("AnalyticsWrapper", "click internal link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkInternal");
        } else if (url.toLowerCase().contains("kickwelt.de")) {
            Logging.Write("AnalyticsWrapper", "click kickwelt link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkKickwelt");
        } else if (url.toLowerCase().contains("whoscored.com")) {
            Logging.Write("AnalyticsWrapper", "click whoscored link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkWhoscored");
        } else if (url.toLowerCase().contains("spox.com") && url.toLowerCase().contains("news")) {
            Logging.Write("AnalyticsWrapper", "click spox news link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkSpox");
        } else if (url.toLowerCase().contains("spox.com")) {
            Logging.Write("AnalyticsWrapper", "click spox link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkOtherSpox");
        } else if (url.toLowerCase().contains("kicker.de")) {
            Logging.Write("AnalyticsWrapper", "click kicker link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkKicker");
        } else if (url.toLowerCase().contains("transfermarkt.de")) {
            Logging.Write("AnalyticsWrapper", "click transfermarkt link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkTransfermarkt");
        } else if (url.toLowerCase().contains("eldesmarque")) {
            Logging.Write("AnalyticsWrapper", "click eldesmarque link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkElDesmarque");
        } else if (url.toLowerCase().contains("fussballdaten")) {
            Logging.Write("AnalyticsWrapper", "click fussballdaten link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkFussballdaten");
        } else if (url.toLowerCase().contains("chatunio")) {
            Logging.Write("AnalyticsWrapper", "click chatunio link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkChatunio");
        } else {
            Logging.Write("AnalyticsWrapper", "click other link " + url);
            logEvent(IOLEventType.DocumentOpen, "WeblinkOther");
        }
    }

    /**
     * The cast requires the app's Application class to be ComdroidApplication, and throws
     * ClassCastException otherwise; a null activity returns null.
     */
    public static AnalyticsWrapper getInstance(Activity activity) {
        if (activity == null) {
            return null;
        }
        ComdroidApplication application = (ComdroidApplication) activity.getApplication();
        if (application != null) {
            return application.getAnalytics();
        }
        return null;
    }

    public static void logExternalWebClick(Activity activity, String url) {
        AnalyticsWrapper analytics = getInstance(activity);
        if (analytics != null) {
            analytics.logWebLinkClick(url);
        }
    }

    public static void logKickweltTransferLink(Activity activity) {
        AnalyticsWrapper analytics = getInstance(activity);
        if (analytics != null) {
            analytics.logKickweltTransfer();
        }
    }

    public static void logSportDeLink(Activity activity) {
        AnalyticsWrapper analytics = getInstance(activity);
        if (analytics != null) {
            analytics.logSportDeEvent();
        }
    }

    /**
     * Stores 1 and sets the in-memory flag. Unlike activateMatomo, it starts no session.
     */
    public void activateInfonline(Context activity) {
        AccountDatabase adb = new AccountDatabase(activity);
        adb.setINFOnline(1);
        adb.close();
        infonlineStatus = 1;
        Logging.Write("AnalyticsWrapper", "activate");
    }

    /**
     * Persists consent. The tracker's opt-out is cleared and a new session started only when the
     * previous status was an explicit 0; from 1 or 2, only the flag changes.
     */
    public void activateMatomo(Context activity) {
        AccountDatabase adb = new AccountDatabase(activity);
        adb.setMatomo(1);
        adb.close();
        if (matomoStatus == 0) {
            matomoTracker.setOptOut(false);
            matomoTracker.startNewSession();
        }
        matomoStatus = 1;
        Logging.Write("AnalyticsWrapper", "activate");
    }

    /**
     * Only the stored flag becomes 0. infonlineStatus keeps its current value until the next
     * initIOLSession reloads it.
     */
    public void deactivateInfonline(Context activity) {
        AccountDatabase adb = new AccountDatabase(activity);
        adb.setINFOnline(0);
        adb.close();
        Logging.Write("AnalyticsWrapper", "deactivate");
    }

    /**
     * Opts the tracker out when the status was 1 or 2, then records 0; a repeated call with status
     * 0 leaves the tracker alone.
     */
    public void deactivateMatomo(Context activity) {
        AccountDatabase adb = new AccountDatabase(activity);
        adb.setMatomo(0);
        adb.close();
        if (matomoStatus > 0) {
            matomoTracker.setOptOut(true);
        }
        matomoStatus = 0;
        Logging.Write("AnalyticsWrapper", "deactivate");
    }

    /**
     * Returns both channels to the not-chosen state in storage and memory without touching the
     * tracker's opt-out. The next initIOLSession treats them as first run and turns them into 1.
     */
    public void globalReset(Context activity) {
        AccountDatabase adb = new AccountDatabase(activity);
        adb.setINFOnline(2);
        adb.setMatomo(2);
        adb.close();
        infonlineStatus = 2;
        matomoStatus = 2;
        Logging.Write("AnalyticsWrapper", "reset");
    }

    /**
     * Must run before events can be sent, because trackEvent needs matomoStatus 1. It loads both
     * stored flags and promotes any 2 to 1, in storage through the init helpers and in memory
     * here. Only then, with the tracker on, does it clear opt-out and start a session. A stored 0
     * leaves the tracker untouched.
     */
    public void initIOLSession(Activity activity) {
        sessionInitCalled = true;
        AccountDatabase adb = new AccountDatabase(activity);
        infonlineStatus = adb.getINFOnline();
        matomoStatus = adb.getMatomo();
        adb.close();
        if (infonlineStatus == 2) {
            initInfonlineState(activity);
            infonlineStatus = 1;
        }
        if (matomoStatus == 2) {
            initMatomoState(activity);
            matomoStatus = 1;
        }
        if (matomoStatus == 1) {
            matomoTracker.setOptOut(false);
            matomoTracker.startNewSession();
        }
    }

    /**
     * Sends a screen view with path prefix plus state and the given title, under the same status
     * and prefix rules as trackEvent.
     */
    public void logCustomEvent(String state, String title) {
        if (matomoStatus != 1) {
            return;
        }
        String prefix = "/";
        if (State.accountInfo != null) {
            prefix = State.accountInfo.DomainIDPrefix() + "/";
        }
        TrackHelper.track().screen(prefix + state).title(title).with(matomoTracker);
    }

    public void logGameEvent(String description) {
        trackEvent(IOLEventType.GameAction, description, "");
    }

    /**
     * Routes through logActivityEvent, so the event is filed as a GameAction.
     */
    public static void logGameEvent(Activity activity, String description) {
        logActivityEvent(activity, IOLEventType.GameAction, description);
    }

    public static void logCustomEvent(Activity activity, String state, String title) {
        AnalyticsWrapper analytics = getInstance(activity);
        if (analytics != null) {
            analytics.logCustomEvent(state, title);
        }
    }

    private void logKickweltTransfer() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkKickweltTransfers");
    }

    private void logSportDeEvent() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkSportDE");
    }

    public static void logViewAppeared(Activity activity, String description) {
        logActivityEvent(activity, IOLEventType.ViewAppeared, description);
    }

    /**
     * ViewDisappeared has no case of its own in trackEvent, so these events land in the "Other"
     * category.
     */
    public static void logViewDisappeared(Activity activity, String description) {
        logActivityEvent(activity, IOLEventType.ViewDisappeared, description);
    }

    public static void logViewRefreshed(Activity activity, String description) {
        logActivityEvent(activity, IOLEventType.ViewRefreshed, description);
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }

    public boolean awInitSessionCalled() {
        return sessionInitCalled;
    }

    public void logClickOnBetano() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkBetano");
    }

    public void logClickOnBetway() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkBetway");
    }

    public void logClickOnComunioSocialMedia() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkComunioSocialMedia");
    }

    public void logClickOnDeichstube() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkDeichstube");
    }

    public void logClickOnElDesmarque() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkElDesmarque");
    }

    public void logClickOnElDesmarquePreview() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkElDesmarquePreview");
    }

    public void logClickOnFussballdaten() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkFussballdatenRSS");
    }

    public void logClickOnMybet() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkMybet");
    }

    public void logClickOnSpitch() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkSpitch");
    }

    public void logClickOnSportalPreview() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkSportalPreview");
    }

    public void logClickOnUniBet() {
        logEvent(IOLEventType.DocumentOpen, "WeblinkUniBet");
    }

    public void logEvent(IOLEventType eventType, String description) {
        trackEvent(eventType, description, "");
    }

    /**
     * Tab events are sent as DataRefresh, which trackEvent files under the "ViewRefresh" category.
     */
    public void logTabEvent(String description) {
        trackEvent(IOLEventType.DataRefresh, description, "");
    }
}
