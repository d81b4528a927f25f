/*
 * Maps an opened push notification's id to a drawer area by indexing a fixed table, and stores
 * that area in AppSession.targetActivity.
 */
package push;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

/**
 * Push notifications: an opened notification (its nId, 1-based in the order of
 * NotificationSettings' types) selects the area ActivityComunio opens on.
 */
public class NotificationHelper {

    /** Drawer area per notification type: pmessage, playernews, watchlist, watchlist player,
     *  balance warning, balance forecast, new offer, matchday lineup, activity reminder, exchange
     *  market, squad status, watchlist status, sold by buyout clause, next matchday. */
    static final int[] AREAS = {
            R.id.tab_msg, R.id.tab_msg, R.id.tab_off, R.id.tab_off,
            R.id.tab_nfl, R.id.tab_nfl, R.id.tab_nfl, R.id.tab_match,
            R.id.tab_match, R.id.tab_nfl, R.id.tab_match, R.id.tab_off,
            R.id.tab_nfl, R.id.tab_match };

    public static void onNotificationOpened(int notificationId) {
        Logging.Write("push", "opened " + notificationId);
        // Ids are 1-based, so id 1 reads AREAS[0] (tab_msg) and id 14 reads AREAS[13] (tab_match);
        // an id of 0, a negative id or one above 14 leaves targetActivity as it was.
        if (notificationId >= 1 && notificationId <= AREAS.length)
            AppSession.targetActivity = AREAS[notificationId - 1];
    }
}
