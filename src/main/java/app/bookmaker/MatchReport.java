/*
 * Wraps one match's JSON report and turns it into display data: per-team grade lists of Player,
 * one View per match event, and title, score and status lines. The constructor parses the JSON
 * once and reads the home and guest team ids, which createEventView later compares with each
 * event's teamId to pick a home or away layout. Every lookup goes through getStringFrom, a
 * dotted-path walk that yields an empty string when any step is missing, so absent fields come
 * back as empty text rather than JSONExceptions.
 */
package app.bookmaker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.BaseAdActivity;
import app.ui.DateFormats;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;
import app.parse.BaseParser;
import app.parse.PlayerJsonParser;

public class MatchReport
{
    private int seasonId = 0;
    private int matchdayId = 0;
    private int homeTeamId = 0;
    private int guestTeamId = 0;

    /**
     * Parsed report, or null when the constructor's JSON failed to parse; getStringFrom and the
     * has() checks guard every read against that null.
     */
    JSONObject json = null;

    private final DateFormats dateFormatter = new DateFormats();

    public MatchReport(int seasonId, int matchdayId, String jsonData)
    {
        this.seasonId = seasonId;
        this.matchdayId = matchdayId;

        // Invalid jsonData is swallowed here, leaving json null and both team ids at 0, so every
        // later accessor sees an empty report.
        try
        {
            json = new JSONObject(jsonData);
            homeTeamId = getIntByPath("info.eventInfo.homeTeamId");
            guestTeamId = getIntByPath("info.eventInfo.guestTeamId");
        }
        catch (JSONException je)
        {
        }
    }

    /**
     * grades holds two arrays, index 0 for home and 1 for guest. A missing key, an index out of
     * range or a malformed array all end in an empty list rather than an exception.
     */
    private ArrayList<Player> getGradesFor(int index)
    {
        if (json != null && json.has("grades"))
        {
            PlayerJsonParser playerJsonParser = new PlayerJsonParser();
            playerJsonParser.setSkipTypeTag(true);
            try
            {
                JSONArray json1 = json.getJSONArray("grades");
                json1 = json1.getJSONArray(index);
                playerJsonParser.parsePlayers(json1,false);
                return playerJsonParser.getPlayers();
            }
            catch (JSONException je)
            {
                return new ArrayList<>();
            }
        }

        return new ArrayList<>();
    }

    public ArrayList<Player> getHomeGrades()
    {
        return getGradesFor(0);
    }

    public ArrayList<Player> getGuestGrades()
    {
        return getGradesFor(1);
    }

    /**
     * Examples: (67, 0) gives "67'" and (90, 3) gives "90' +3".
     */
    private String formatMinute(int minute, int additional)
    {
        return (additional == 0) ? String.format("%d",minute) + "'" :
                String.format("%d' +%d",minute, additional);
    }

    /**
     * Returns the views of all events in the report.
     */
    public ArrayList<View> createEventViews(BaseAdActivity activity, ViewGroup divRoot)
    {
        // Events for which createEventView returns null are skipped. A JSONException on any
        // element stops the loop, but the views built before it are still returned.
        ArrayList<View> views = new ArrayList<>();

        try
        {
            if (json != null && json.has("events"))
            {
                JSONArray eventArray = json.getJSONArray("events");

                for (int i = 0; i < eventArray.length(); i += 1)
                {
                    JSONObject j = eventArray.getJSONObject(i);
                    View eventView = createEventView(activity,divRoot, j);
                    if (eventView != null)
                       views.add(eventView);
                }
            }
        }
        catch (JSONException je)
        {
        }

        return views;
    }

    /**
     * Dispatches on the event's type, compared case-insensitively. Any teamId not equal to
     * homeTeamId, including one that failed to parse, gets the away layout. It returns null only
     * for a null event; unrecognised types get a general row reading UNKNOWN EVENT.
     */
    public View createEventView(BaseAdActivity activity, ViewGroup divRoot, JSONObject event)
    {
        if (event == null)
            return null;

        View v = null;
        // A missing type comes back as "", which matches no branch and ends in the unknown-event
        // row.
        String type = getStringFrom(event, "type");
        if (type.equalsIgnoreCase("substitution"))
        {
            int teamId = getIntFrom(event, "teamId");
            if (teamId == homeTeamId)
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_home_substitution, divRoot, false);
            }
            else
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_away_substitution, divRoot, false);
            }

            String player1Name = getStringFrom(event, "involvedTradablesData.tradable1.name");
            String player2Name = getStringFrom(event, "involvedTradablesData.tradable2.name");

            // tradable1's type sets the slots: "in" puts tradable1 in player_in and tradable2 in
            // player_out; any other value, including a missing one, swaps them.
            String status1 = getStringFrom(event, "involvedTradablesData.tradable1.type");

            if (status1.equalsIgnoreCase("in"))
            {
                TextView awayText = v.findViewById(R.id.player_in);
                awayText.setText(player1Name);

                awayText = v.findViewById(R.id.player_out);
                awayText.setText(player2Name);
            }
            else
            {
                TextView awayText = v.findViewById(R.id.player_out);
                awayText.setText(player1Name);

                awayText = v.findViewById(R.id.player_in);
                awayText.setText(player2Name);
            }
        }
        else if (type.equalsIgnoreCase("card"))
        {
            int teamId = getIntFrom(event, "teamId");
            if (teamId == homeTeamId)
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_home_single_line, divRoot, false);
            }
            else
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_away_single_line, divRoot, false);
            }

            String player1Name = getStringFrom(event, "involvedTradablesData.tradable1.name");
            // Only yellow, yellowRed and red set an icon; any other card info leaves whatever
            // image the layout defines.
            String cardType = getStringFrom(event, "matchEventInfo.info");
            if (cardType.equalsIgnoreCase("yellow"))
            {
                ImageView img = v.findViewById(R.id.broadcast_event_img);
                img.setImageResource(R.drawable.ic_card_yellow);
            }
            else if (cardType.equalsIgnoreCase("yellowRed"))
            {
                ImageView img = v.findViewById(R.id.broadcast_event_img);
                img.setImageResource(R.drawable.ic_card_doubleyellow);
            }
            else if (cardType.equalsIgnoreCase("red"))
            {
                ImageView img = v.findViewById(R.id.broadcast_event_img);
                img.setImageResource(R.drawable.ic_card_red);
            }

            TextView awayText = v.findViewById(R.id.player_name);
            awayText.setText(player1Name);

            awayText = v.findViewById(R.id.player_detail);
            // INVISIBLE rather than GONE, so the hidden detail line still takes its space in the
            // row.
            awayText.setVisibility(View.INVISIBLE);
        }
        else if (type.equalsIgnoreCase("goal"))
        {
            int teamId = getIntFrom(event, "teamId");
            if (teamId == homeTeamId)
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_home_single_line, divRoot, false);
            }
            else
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_away_single_line, divRoot, false);
            }

            String scorerName = getStringFrom(event, "involvedTradablesData.tradable1.name");
            String assistName = getStringFrom(event, "involvedTradablesData.tradable2.name");
            String status1 = getStringFrom(event, "involvedTradablesData.tradable1.type");

            ImageView img = v.findViewById(R.id.broadcast_event_img);
            img.setImageResource(R.drawable.ic_ball);

            // When tradable1 is marked scorer, its name is the main line and tradable2's name, if
            // non-empty, becomes the detail, e.g. X and Y give "X" over "Y (A)". Otherwise
            // tradable2's name is the main line and tradable1 is shown with (A), but only when
            // tradable2's name is non-empty.
            if (status1.equalsIgnoreCase("scorer"))
            {
                TextView text = v.findViewById(R.id.player_name);
                text.setText(scorerName);
                if (assistName.length() > 0)
                {
                   text = v.findViewById(R.id.player_detail);
                   text.setText(assistName+" (A)");
                }
                else
                {
                    text = v.findViewById(R.id.player_detail);
                    text.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                TextView text = v.findViewById(R.id.player_name);
                text.setText(assistName);
                if (assistName.length() > 0)
                {
                    text = v.findViewById(R.id.player_detail);
                    text.setText(scorerName+" (A)");
                }
                else
                {
                    text = v.findViewById(R.id.player_detail);
                    text.setVisibility(View.INVISIBLE);
                }
            }
        }
        else if (type.equalsIgnoreCase("penaltyGoal"))
        {
            int teamId = getIntFrom(event, "teamId");
            if (teamId == homeTeamId)
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_home_single_line, divRoot, false);
            }
            else
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_away_single_line, divRoot, false);
            }

            ImageView img = v.findViewById(R.id.broadcast_event_img);
            img.setImageResource(R.drawable.ic_ball_penalty);

            String scorerName = getStringFrom(event, "involvedTradablesData.tradable1.name");
            TextView text = v.findViewById(R.id.player_name);
            text.setText(scorerName);
            text = v.findViewById(R.id.player_detail);
            // The penalty detail is a fixed string resource; no second player is read for this
            // type.
            text.setText(activity.getString(R.string.matchevent_broadcast_penaltygoal));
        }
        else if (type.equalsIgnoreCase("ownGoal"))
        {
            // teamId here is compared the same way as for other types; only the layout choice
            // below is mirrored.
            int teamId = getIntFrom(event, "teamId");
            // an own goal is shown on the side of the opposing team
            if (teamId == homeTeamId)
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_away_single_line, divRoot, false);
            }
            else
            {
                v = activity.getLayoutInflater().inflate(R.layout.matchevent_home_single_line, divRoot, false);
            }

            ImageView img = v.findViewById(R.id.broadcast_event_img);
            img.setImageResource(R.drawable.ic_ball);

            String playerName = getStringFrom(event, "involvedTradablesData.tradable1.name");
            TextView text = v.findViewById(R.id.player_name);
            text.setText(playerName);
            text = v.findViewById(R.id.player_detail);
            text.setText(activity.getString(R.string.matchevent_broadcast_owngoal));
        }
        else if (type.equalsIgnoreCase("gameOver"))
        {
            // The general layout is used for gameOver and unknown types; the null check below lets
            // a layout lack a minute field.
            v = activity.getLayoutInflater().inflate(R.layout.matchevent_broadcast_general,divRoot,false);

            TextView text = v.findViewById(R.id.broadcast_event_text);
            text.setText(R.string.matchevent_broadcast_gameover);
        }
        else
        {
            v = activity.getLayoutInflater().inflate(R.layout.matchevent_broadcast_general,divRoot,false);

            TextView text = v.findViewById(R.id.broadcast_event_text);
            text.setText("UNKNOWN EVENT");
        }

        // findViewById returns null when the inflated layout has no matchevent_minute view, so
        // only layouts with one get the minute text.
        TextView minuteDisplay = v.findViewById(R.id.matchevent_minute);
        if (minuteDisplay != null)
        {
            int minute = getIntFrom(event,"minute");
            int minuteAdd = getIntFrom(event,"additionalMinutes");
            String eventMinute = formatMinute(minute,minuteAdd);
            minuteDisplay.setText(eventMinute);
        }

        return v;
    }

    /**
     * Returns whatever DateFormats.parseDate gives for the string at path, which is "" when the
     * path is missing.
     */
    public Date getDate(String path)
    {
        String d = getStringFrom(json,path);
        Date date = dateFormatter.parseDate(d);
        return date;
    }

    public String getTitle()
    {
        Date scheduled = getDate("info.scheduled.scalar");
        String venue = getStringByPath("info.venue.name");
        // Example output: the scheduled time in dateTimeFormat, then " | " and the venue name; a
        // missing venue leaves the separator with nothing after it.
        String dateVenue = dateFormatter.formatDate(scheduled,dateFormatter.dateTimeFormat)+" | "+venue;
        return dateVenue;
    }

    public boolean isFinished()
    {
        String status = getStringByPath("info.eventInfo.status");
        // A missing status reads as "" and so counts as not finished.
        return status.equalsIgnoreCase("finished");
    }

    public String getScoreLine()
    {
        // Values are joined as raw strings, e.g. "Home 2 - 1 Guest"; missing fields leave gaps
        // rather than zeros.
        String totalScore = getStringByPath("info.eventInfo.homeTeamName")+
                    " "+getStringByPath("info.eventInfo.homeScore")+" - "+
                            getStringByPath("info.eventInfo.guestScore")+" "+
                getStringByPath("info.eventInfo.guestTeamName");
        return totalScore;
    }

    public String getStatusText(BaseAdActivity act)
    {
        // The line always starts with the matchday number and the game-started text. A finished
        // status appends the finished marker, a running one the minute (plus added minutes when
        // non-zero), and any other status nothing.
        String statusLine =  act.getString(R.string.textMatchdayNumber,matchdayId)+": "+
                act.getString(R.string.matchevent_broadcast_gamestarted);
        String eventStatus = getStringByPath("info.eventInfo.status");
        if (eventStatus.equalsIgnoreCase("finished"))
        {
          statusLine += " ("+act.getString(R.string.textGameStatusFinished)+")";
        }
        else if (eventStatus.equalsIgnoreCase("running"))
        {
            int minute = getIntByPath("info.eventInfo.minute");
            int additional = getIntByPath("info.eventInfo.additionalMinutes");
            if (additional == 0)
            {
                statusLine += " ("+act.getString(R.string.textGameStatusRunng,minute)+")";
            }
            else
            {
                statusLine += " ("+act.getString(R.string.textGameStatusRunngPlusMinutes,minute,additional)+")";
            }
        }

        return statusLine;
    }

    public int getSeasonId()
    {
        return seasonId;
    }

    public Player findPlayer(int playerId)
    {
        // Home grades are searched before guest grades and the first matching playerId wins; each
        // call parses the grades JSON again through getGradesFor.
        ArrayList<Player> players = getHomeGrades();
        for (int i = 0; i < players.size(); i += 1)
            if (players.get(i).playerId == playerId)
                return players.get(i);

        players = getGuestGrades();
        for (int i = 0; i < players.size(); i += 1)
            if (players.get(i).playerId == playerId)
                return players.get(i);

        return null;
    }

    public int getIntByPath(String path)
    {
        return getIntFrom(json, path);
    }

    public int getIntFrom(JSONObject json, String path)
    {
        // The value is read as text and then parsed by BaseParser.parseInt, so numbers stored as
        // JSON numbers or as strings take the same path.
        String s = getStringFrom(json, path);
        return BaseParser.parseInt(s);
    }

    /**
     * Find the correct location in the JSONObject tree according to a path.
     * A path looks like this: "information.id.intValue"
     */
    public String getStringByPath(String path)
    {
        return getStringFrom(json, path);
    }

    /**
     * Each path segment but the last must name a nested object; the last is read with getString.
     * Example: "info.eventInfo.status" reads json.info.eventInfo.status. A null root, a missing
     * segment or a non-object step gives "".
     */
    public String getStringFrom(JSONObject json, String path)
    {
        // split takes a regular expression, so the dot is escaped; an unescaped "." would match
        // every character.
        String[] split = path.split("\\.");
        JSONObject top = json;
        if (top == null) return "";
        try
        {
            for (int i = 0; i < split.length; i += 1)
            {
                String index = split[i];
                if (i+1 == split.length)
                {
                    return top.getString(index);
                }
                else
                    top = top.getJSONObject(index);
            }
        }
        catch (JSONException je)
        {
        }

        return "";
    }
}
