/*
 * Attaches two player lists to matches of a Matchday. Each top-level key is turned into an id by
 * the inherited parseId, and every match whose matchId equals it gets its lists from that key's
 * value. Keys that match no match are ignored.
 */
package app.parse;

import app.matches.MatchItem;
import app.matches.Matchday;
import de.pelnevan.comuniodroid.Logging;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchGradesParser extends PlayerParserBase {
    public void parseMatchGrades(JSONObject parent, Matchday matchday) {
        JSONArray tmpPlayerArray;
        PlayerJsonParser playerJsonParser;

        Iterator<String> iterator = parent.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            int templateId = parseId(key);
            Iterator<MatchItem> it2 = matchday.matches.iterator();
            while (true) {
                if (it2.hasNext()) {
                    MatchItem item = it2.next();
                    if (item.matchId == templateId) {
                        try {
                            // The value must hold two player arrays. Both are fetched before
                            // anything is assigned, so a missing one leaves this match's lists
                            // unchanged and the loop goes on. Each array is parsed by a fresh
                            // PlayerJsonParser, so the two lists are built separately.
                            tmpPlayerArray = parent.getJSONArray(key).getJSONArray(0);
                            JSONArray playerArray2 = parent.getJSONArray(key).getJSONArray(1);
                            playerJsonParser = new PlayerJsonParser();
                            playerJsonParser.parsePlayers(tmpPlayerArray, false);
                            item.jokerList = playerJsonParser.getPlayers();
                            playerJsonParser = new PlayerJsonParser();
                            playerJsonParser.parsePlayers(playerArray2, false);
                            item.tipHistory = playerJsonParser.getPlayers();
                            Logging.Write("JSONParseMatchGrades", "YAY");
                        } catch (JSONException ex) {
                            Logging.Write("JSONParseMatchGrades", "exception");
                        }
                    }
                } else break;
            }
        }
    }
}
