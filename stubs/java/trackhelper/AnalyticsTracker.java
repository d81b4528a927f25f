// Stand-in for the analytics track helper (the Matomo SDK's TrackHelper, renamed) that
// account/AnalyticsWrapper calls. Only the members the app calls. It sends nothing.
package trackhelper;

import tracking.SessionTracker;

public class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker track() {
        return new AnalyticsTracker();
    }

    public Screen screen(String path) {
        return new Screen();
    }

    public Event event(String category, String action) {
        return new Event();
    }

    public static class Screen {
        public Screen title(String title) {
            return this;
        }

        public void with(SessionTracker tracker) {
        }
    }

    public static class Event {
        public void with(SessionTracker tracker) {
        }
    }
}
