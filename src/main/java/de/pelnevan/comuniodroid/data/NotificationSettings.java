/*
 * Holds fourteen on/off notification flags, each addressed by a 0-based index from 0 to 13 that
 * matches its position in the three parallel arrays below. parse fills a fresh instance from a
 * JSON reply whose values are 1-based setting numbers. StringActive turns the flags back into a
 * comma-separated list of 1-based numbers, so both conversions use the same numbering.
 * GetNotificationSetting and SetNotificationSetting map each index to its field through a switch,
 * and EnableAll and StringActive walk indexes 0 to numSettings-1 through those two methods.
 */
package de.pelnevan.comuniodroid.data;

import de.pelnevan.comuniodroid.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings
{
    /**
     * Every flag starts false, so a new instance, or one returned by parse after an error, has all
     * notifications off.
     */
    private boolean pmessageEnabled = false;
    private boolean playerNewsEnabled = false;
    private boolean watchlistEnabled = false;
    private boolean watchlistPlayerEnabled = false;
    private boolean negativeBalanceWarningEnabled = false;
    private boolean negativeBalanceForecastedEnabled = false;
    private boolean newOfferEnabled = false;
    private boolean matchdayLineupEnabled = false;
    private boolean activityReminderEnabled = false;
    private boolean exchangeMarketEnabled = false;
    private boolean statusChangedSquadEnabled = false;
    private boolean statusChangedWatchlistEnabled = false;
    private boolean buyoutEnabled = false;
    private boolean nextMatchdayEnabled = false;

    /**
     * Label resources by index: entry i belongs to GetNotificationSetting(i) and to number i+1 in
     * the JSON and in StringActive, so all three arrays must keep the same order and length.
     */
    public static final int[] NotificationStrings = {
        R.string.setting_notifications_pmessage,
        R.string.setting_notifications_playernews,
        R.string.setting_notifications_watchlist,
        R.string.setting_notifications_watchlist_player,
        R.string.setting_notifications_negativebalancewarning,
        R.string.setting_notifications_negativebalanceforecasted,
        R.string.setting_notifications_newoffer,
        R.string.setting_notifications_matchdaylineup,
        R.string.setting_notifications_activityreminder,
        R.string.setting_notifications_exchangemarket,
        R.string.setting_notifications_statuschangedsquad,
        R.string.setting_notifications_statuschangedwatchlist,
        R.string.setting_notifications_buyout,
        R.string.setting_notifications_nextmatchday,
    };

    /**
     * Message text resources, in the same index order as NotificationStrings.
     */
    public static final int[] NotificationTexts = {
        R.string.nm_pmessage,
        R.string.nm_playernews,
        R.string.nm_watchlist,
        R.string.nm_watchlist_player,
        R.string.nm_negativebalancewarning,
        R.string.nm_negativebalanceforecasted,
        R.string.nm_newoffer,
        R.string.nm_matchdaylineup,
        R.string.nm_activityreminder,
        R.string.nm_exchangemarket,
        R.string.nm_statuschangedsquad,
        R.string.nm_statuschangedwatchlist,
        R.string.nm_tradablesoldbybuyoutclause,
        R.string.nm_nextmatchday,
    };

    // Availability level per notification, in the same order as NotificationStrings
    public static final int[] NotificationAvail = {
            2,
            1,
            1,
            1,
            1,
            2,
            1,
            1,
            0,
            1,
            1,
            1,
            2,
            0
    };

    /**
     * Number of indexes the switches handle. The loops in StringActive and EnableAll run from 0 to
     * numSettings-1, so this value must match the array lengths and the switch cases.
     */
    public static final int numSettings = 14;

    /**
     * Returns an all-off instance when the reply has an "error" key or no "notifications" object;
     * otherwise every value inside that object is read as an int and switched on.
     */
    public static NotificationSettings parse(String json)
    {
        NotificationSettings settings = new NotificationSettings();

        try
        {
            final JSONObject object = new JSONObject(json);

            if (object.has("error")) return settings;

            if (object.has("notifications"))
            {
                JSONObject notifications = object.getJSONObject("notifications");

                // Only the values matter; each key string is read and then dropped.
                Iterator<String> it = notifications.keys();

                while (it.hasNext())
                {
                    int num;
                    String time = it.next();

                    // Values are 1-based, so {"x":1,"y":3} enables indexes 0 and 2. A number
                    // outside 1..14 falls to the switch default and is ignored.
                    num = notifications.getInt(time);
                    settings.SetNotificationSetting(num - 1, true);
                }
            }
        }
        catch (JSONException e) {}

        // Malformed JSON or a non-int value ends parsing through the swallowed JSONException, and
        // any flags set before that point stay in the returned object.
        return settings;
    }

    /**
     * Any index outside 0..13, such as -1 or 14, yields false instead of throwing.
     */
    public boolean GetNotificationSetting(int num)
    {
        boolean result = false;

        switch(num)
        {
            case 0:
                result = pmessageEnabled;
                break;

            case 1:
                result = playerNewsEnabled;
                break;

            case 2:
                result = watchlistEnabled;
                break;

            case 3:
                result = watchlistPlayerEnabled;
                break;

            case 4:
                result = negativeBalanceWarningEnabled;
                break;

            case 5:
                result = negativeBalanceForecastedEnabled;
                break;

            case 6:
                result = newOfferEnabled;
                break;

            case 7:
                result = matchdayLineupEnabled;
                break;

            case 8:
                result = activityReminderEnabled;
                break;

            case 9:
                result = exchangeMarketEnabled;
                break;

            case 10:
                result = statusChangedSquadEnabled;
                break;

            case 11:
                result = statusChangedWatchlistEnabled;
                break;

            case 12:
                result = buyoutEnabled;
                break;

            case 13:
                result = nextMatchdayEnabled;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Returns true only when the stored flag actually changed. Writing the value it already has,
     * or passing an index outside 0..13, returns false and leaves every field as it was, so the
     * result tells whether the call altered state.
     */
    public boolean SetNotificationSetting (int num, boolean value)
    {
        switch(num)
        {
            case 0:
                if (value != pmessageEnabled)
                {
                    pmessageEnabled = value;
                    return true;
                }
                break;

            case 1:
                if (value != playerNewsEnabled)
                {
                    playerNewsEnabled = value;
                    return true;
                }
                break;

            case 2:
                if (value != watchlistEnabled)
                {
                    watchlistEnabled = value;
                    return true;
                }
                break;

            case 3:
                if (value != watchlistPlayerEnabled)
                {
                    watchlistPlayerEnabled = value;
                    return true;
                }
                break;

            case 4:
                if (value != negativeBalanceWarningEnabled)
                {
                    negativeBalanceWarningEnabled = value;
                    return true;
                }
                break;

            case 5:
                if (value != negativeBalanceForecastedEnabled)
                {
                    negativeBalanceForecastedEnabled = value;
                    return true;
                }
                break;

            case 6:
                if (value != newOfferEnabled)
                {
                    newOfferEnabled = value;
                    return true;
                }
                break;

            case 7:
                if (value != matchdayLineupEnabled)
                {
                    matchdayLineupEnabled = value;
                    return true;
                }
                break;

            case 8:
                if (value != activityReminderEnabled)
                {
                    activityReminderEnabled = value;
                    return true;
                }
                break;

            case 9:
                if (value != exchangeMarketEnabled)
                {
                    exchangeMarketEnabled = value;
                    return true;
                }
                break;

            case 10:
                if (value != statusChangedSquadEnabled)
                {
                    statusChangedSquadEnabled = value;
                    return true;
                }
                break;

            case 11:
                if (value != statusChangedWatchlistEnabled)
                {
                    statusChangedWatchlistEnabled = value;
                    return true;
                }
                break;

            case 12:
                if (value != buyoutEnabled)
                {
                    buyoutEnabled = value;
                    return true;
                }
                break;

            case 13:
                if (value != nextMatchdayEnabled)
                {
                    nextMatchdayEnabled = value;
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Lists the enabled settings as 1-based numbers in ascending order; for example, indexes 0 and
     * 2 enabled give "1,3", and with none enabled the result is an empty string.
     */
    public String StringActive()
    {
        StringBuilder builder = new StringBuilder();

        for (int i=0; i<NotificationSettings.numSettings; i++)
        {
            if (GetNotificationSetting(i))
            {
                builder.append(i+1);
                builder.append(",");
            }
        }

        // Drops the trailing comma left by the loop. The length check keeps an empty builder from
        // a substring call with end index -1.
        if (builder.length() > 0) builder = new StringBuilder(builder.substring(0, builder.length()-1));

        return builder.toString();
    }

    /**
     * Writes every index through SetNotificationSetting and ignores its change results.
     */
    public void EnableAll(boolean enabled)
    {
        for (int i = 0; i<numSettings; i++)
            SetNotificationSetting(i, enabled);
    }
}
