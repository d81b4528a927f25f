// Stand-in for the analytics tracker (the Matomo SDK's Tracker, renamed) that account/AnalyticsWrapper
// drives. Only the members the app calls. It sends nothing.
package tracking;

public class SessionTracker {
    public SessionTracker() {
    }

    public void setOptOut(boolean optOut) {
    }

    public void startNewSession() {
    }
}
