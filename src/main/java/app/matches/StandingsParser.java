/*
 * Turns prediction standings JSON into two lists of ManagerItem, one from the "players" array and
 * one from the "live" array. parse gives up when the root has an "error" key. Each list is read by
 * parsePlayerList, which catches its own errors, so a failure in "players" still lets "live" be
 * parsed. failed is set on any error, and entries added before it remain in their list.
 */
package app.matches;

import account.Badge;
import account.ManagerItem;

import de.pelnevan.comuniodroid.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandingsParser {
   private final ArrayList players = new ArrayList();
   private final ArrayList livePlayers = new ArrayList();
   private boolean failed = false;

   /**
    * A missing array key is not an error and leaves target empty. A missing field in any entry
    * throws, sets failed and stops this list at that entry.
    */
   private void parsePlayerList(JSONObject response, String key, ArrayList target) {
      try {
         if (!response.has(key)) {
            return;
         }

         JSONArray entries = response.getJSONArray(key);

         for(int index = 0; index < entries.length(); ++index) {
            JSONObject entry = entries.getJSONObject(index);
            ManagerItem manager = new ManagerItem();
            // Each JSON key is stored in the ManagerItem field named on its line.
            manager.previousRank = entry.getInt("playerid");
            manager.managerName = entry.getString("name");
            manager.transfers = entry.getInt("totalPoints");
            manager.assists = entry.getInt("exactlyRight");
            manager.saves = entry.getInt("tendenceRight");
            manager.played = entry.getInt("predictedCount");
            manager.shotsOnTarget = entry.getInt("unpredictedCount");
            manager.squadSize = entry.getInt("matchesCount");
            manager.cards = entry.getInt("totalPoints_lastMatchday");
            manager.goalsScored = entry.getInt("exactlyRight_lastMatchday");
            manager.tradeCount = entry.getInt("tendenceRight_lastMatchday");
            manager.injured = entry.getInt("predictedCount_lastMatchday");
            manager.bonusCount = entry.getInt("unpredictedCount_lastMatchday");
            manager.squadLimit = entry.getInt("matchesCount_lastMatchday");
            manager.freeKicks = entry.getInt("differenceRight");
            manager.bonusPoints = entry.getInt("differenceRight_lastMatchday");
            JSONArray badgeArray = entry.getJSONArray("badgesInfo");

            for(int badgeIndex = 0; badgeIndex < badgeArray.length(); ++badgeIndex) {
               JSONObject badgeJson = badgeArray.getJSONObject(badgeIndex);
               // Filling by badgeIndex addresses the Badge just added only when manager.badges
               // held no entries before this loop.
               manager.badges.add(new Badge());
               ((Badge)manager.badges.get(badgeIndex)).id = badgeJson.getInt("id");
               ((Badge)manager.badges.get(badgeIndex)).name = badgeJson.getString("name");
               ((Badge)manager.badges.get(badgeIndex)).count = badgeJson.getInt("amount");
            }

            target.add(manager);
         }
      } catch (Exception e) {
         this.failed = true;
      }

   }

   public boolean isFailed() {
      return this.failed;
   }

   public ArrayList getLivePlayers() {
      return this.livePlayers;
   }

   public ArrayList getPlayers() {
      return this.players;
   }

   public void parse(String response) {
      try {
         JSONObject root = new JSONObject(response);
         // Only the presence of "error" is checked, not its value.
         if (root.has("error")) {
            this.failed = true;
            return;
         }

         this.parsePlayerList(root, "players", this.players);
         this.parsePlayerList(root, "live", this.livePlayers);
      } catch (Exception e) {
         // The whole response text is logged when it cannot be parsed.
         Logging.Write("JSONParsePredictionStandings", "offending string:" + response);
         this.failed = true;
      }
   }
}
