/*
 * Turns a JSON matchday response into a ScheduleList of Matchday objects. parse reads the "prev"
 * section and then the "next" section, and each is used only when its status is "ok" and it has
 * "matchdays". Any JSONException stops parsing and sets failed, but matchdays added before the
 * error stay in the list. Callers check isFailed and then read getMatchdays; state is never reset,
 * so a second parse appends to the same list.
 */
package app.matches;

import app.ui.DateFormats;

import app.bookmaker.ScheduleList;

import app.parse.CurrentGamesParser;

import de.pelnevan.comuniodroid.Logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchdayParser {
   private final ScheduleList matchdays = new ScheduleList();
   private boolean failed = false;

   private void parseResponseSection(JSONObject section) throws JSONException {
      if (section.has("status") && section.getString("status").equalsIgnoreCase("ok") && section.has("matchdays")) {
         this.parseMatchdays(section.getJSONArray("matchdays"));
      }

   }

   private void parseMatchdays(JSONArray matchdayArray) throws JSONException {
      // One DateFormats instance is shared by every match parsed in this call.
      DateFormats dateFormats = new DateFormats();

      for(int index = 0; index < matchdayArray.length(); ++index) {
         JSONObject matchdayJson = matchdayArray.getJSONObject(index);
         Matchday matchday = new Matchday();
         // event_id is read before the type check, so a season-end entry without event_id still
         // fails the whole parse.
         matchday.eventId = matchdayJson.getInt("event_id");
         // Entries of type SEASON_END_TIP are skipped completely and never added.
         if (matchdayJson.getString("type").compareTo("SEASON_END_TIP") == 0) {
            continue;
         }

         matchday.eventName = matchdayJson.getString("event");
         JSONArray matchArray = matchdayJson.getJSONArray("matches");

         for(int matchIndex = 0; matchIndex < matchArray.length(); ++matchIndex) {
            JSONObject matchJson = matchArray.getJSONObject(matchIndex);
            MatchItem match = new MatchItem(dateFormats);
            // Club ids, match_id, names, kickoff, dateTimeISO and odds are required; a missing key
            // throws and ends parsing.
            match.homeId = matchJson.getInt("home_id");
            match.guestId = matchJson.getInt("guest_id");
            // Goals and points fall back to 0 when missing or not an integer.
            match.homeGoals = this.getIntOrZero(matchJson, "home_goals");
            match.guestGoals = this.getIntOrZero(matchJson, "guest_goals");
            match.points = this.getIntOrZero(matchJson, "points");
            match.matchId = matchJson.getInt("match_id");
            // an empty gameday is only logged and leaves the gameday unset
            if (matchJson.getString("gameday").isEmpty()) {
               Logging.Write("BRAK", "break");
            } else {
               match.gameday = matchJson.getInt("gameday");
            }
            // Missing tips become -1, which inflateView shows as "-" and which scores 0.
            match.homeTip = this.getIntOrDefault(matchJson, "hometip", -1);
            match.guestTip = this.getIntOrDefault(matchJson, "guesttip", -1);
            match.guestName = matchJson.getString("guest");
            match.homeName = matchJson.getString("home");
            // Only "true", in any case, counts as kicked off, and it also makes results visible.
            boolean kickedOff = matchJson.getString("kickoff").equalsIgnoreCase("true");
            match.kickedOff = kickedOff;
            match.resultsVisible = kickedOff;
            match.dateTime = matchJson.getString("dateTimeISO");
            match.odd1 = matchJson.getString("odd1");
            if (match.odd1.length() == 0) {
               match.odd1 = "-";
            }

            match.odd2 = matchJson.getString("odd2");
            if (match.odd2.length() == 0) {
               match.odd2 = "-";
            }

            match.oddX = matchJson.getString("oddx");
            if (match.oddX.length() == 0) {
               match.oddX = "-";
            }

            matchday.matches.add(match);
         }

         // Partner odds are applied only after all matches of this matchday are in the list.
         if (matchdayJson.has("matchesPartnerOddsData")) {
            CurrentGamesParser.applyMatchOdds(matchdayJson.getJSONArray("matchesPartnerOddsData"), matchday.matches);
         }

         this.matchdays.add(matchday);
      }

   }

   /**
    * Returns 0 when the key is missing or not an integer.
    */
   private int getIntOrZero(JSONObject object, String key) {
      int value = 0;

      try {
         value = object.getInt(key);
      } catch (JSONException e) {
         return value;
      }

      return value;
   }

   /**
    * The parameter doubles as the fallback and is returned when reading the key fails.
    */
   private int getIntOrDefault(JSONObject object, String key, int value) {
      try {
         value = object.getInt(key);
      } catch (JSONException e) {
         return value;
      }

      return value;
   }

   public boolean isFailed() {
      return this.failed;
   }

   public ScheduleList getMatchdays() {
      return this.matchdays;
   }

   public void parse(String response) {
      try {
         JSONObject root = new JSONObject(response);
         if (root.has("prev")) {
            this.parseResponseSection(root.getJSONObject("prev"));
         }

         if (root.has("next")) {
            this.parseResponseSection(root.getJSONObject("next"));
         }
      } catch (JSONException e) {
         this.failed = true;
      }

   }
}
