/*
 * Parses cup data from JSON text into the public fields of this object. parseCup reads names,
 * counts, the gameday assignment, the player map and the group tables, then splits MATCH entries
 * into numbered gamedays (matchRounds) and named knockout rounds (koRounds), and finally adds
 * knockout round types that have no matches yet. parseCupArchives reads an array of past cups and
 * builds one CupInfo per entry, keeping either ready HTML or the result of a nested parseCup. The
 * lists are only appended to, so a second parse on the same instance adds to what the first one
 * left. A JSONException stops the parse and sets hasError only when initialLoad is true.
 */
package app.parse;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountInfo;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;

public class CupInfo extends BaseParser {

    /**
     * The "-" defaults remain when parsing stops early or when the cup has no winner yet.
     */
    public String leagueName = "-";
    public String description = "-";

    public String winnerName = "-";

    /**
     * Counts are read from AMOUNT_GROUPS, TOTAL_AMOUNT_GAMEDAYS and AMOUNT_GAMEDAYS_GROUP_TYPE
     * through readNumber.
     */
    public int groupAmount = 0;

    public int gamedayAmount = 0;
    public int gamedayGroupType = 0;

    /**
     * Holds one value per key "1", "2", … of GAMEDAY_ASSIGNMENT, in key order.
     */
    public ArrayList<Integer> gamedayAssignment = new ArrayList<>();

    /**
     * Keyed by the safeLong value of each PLAYERS key, so two keys that give the same number leave
     * only the last name read.
     */
    public LongSparseArray playerNames = new LongSparseArray(); // playerid -> playername

    /**
     * The outer list has one group table per TABLE key "1".."n". Each inner list holds its
     * standings in the order of their keys "1".."m".
     */
    public ArrayList<ArrayList<Standing>> tables = new ArrayList<>();
    /**
     * The outer list has one entry per numeric MATCH key, in the JSON key iteration order. The
     * middle list has one entry per inner key, and the innermost list holds that key's matches.
     */
    public ArrayList<ArrayList<ArrayList<Match>>> matchRounds = new ArrayList<>();
    public ArrayList<Round> koRounds = new ArrayList<>();

    /**
     * Set only for archive entries that arrive as HTML. For those, the parsed fields keep their
     * defaults.
     */
    public String html = "";
    public boolean hasHtml = false;

    /**
     * Filled by parseCupArchives with one CupInfo per archive entry, in the reverse of the array
     * order.
     */
    public ArrayList cups = new ArrayList();


    /**
     * Returns the text between the first ">" and the closing tag, e.g. <a href="x?pid=42">Bob</a>
     * gives "Bob". Text that does not start with "<a href" is returned unchanged.
     */
    public String stripAnchorTag(String name) {
        if(name.startsWith("<a href")) {
            name = name.substring(name.indexOf(">") + 1);
            if(name.indexOf("</a>") > 0) {
                name = name.substring(0,name.indexOf("</a>"));
            }
        }
        return name;
    }

    /**
     * Reads the id after "pid=" up to the next double quote, e.g. <a href="x?pid=42">Bob</a> gives
     * "42" and so 42. With no "pid=" after position 0, the whole text is handed to safeLong.
     */
    public long parsePlayerId(String name) {
        String playerId = name;
        int pidPos = name.indexOf("pid=");
        if(pidPos > 0) {
            playerId = name.substring(pidPos + 4);
            // When no quote follows, the rest of the text after "pid=" is kept as the id.
            int firstQuatePos = playerId.indexOf("\"");
            if(firstQuatePos > 0) {
                playerId = playerId.substring(0,firstQuatePos);
            }
        }
        return safeLong(playerId);
    }


    /**
     * Fills the key table only on the first call, so later calls keep it as it is.
     */
    public void initializeTagMap() {
        if(tagMap == null) {
            tagMap = new HashMap<>();
            tagMap.put("WINNER", CupKeys.winner);
            tagMap.put("FIXTURE_MATCH", CupKeys.fixture_match);
            tagMap.put("FIRST_KO_ROUND", CupKeys.first_ko_round);
            tagMap.put("MATCH_CALC", CupKeys.match_calc);
            tagMap.put("LEAGUE_IS_ACTIVATED", CupKeys.league_is_activated);
            tagMap.put("AMOUNT_GAMEDAYS_GROUP", CupKeys.amount_gamedays_group);
            tagMap.put("DESCRIPTION", CupKeys.description);
            tagMap.put("AMOUNT_GAMEDAYS_GROUP_TYPE", CupKeys.amount_gamedays_group_type);
            tagMap.put("LAST_MATCH", CupKeys.last_match);
            tagMap.put("NEXT_MATCH", CupKeys.next_match);
            tagMap.put("ARCHIVE_RESULTS", CupKeys.archive_results);
            tagMap.put("LAST_MATCH_CHECKED", CupKeys.last_match_checked);
            tagMap.put("NEXT_MATCH_CHECKED", CupKeys.next_match_checked);
            tagMap.put("ARCHIVE_RESULTS_CHECKED", CupKeys.archive_results_checked);
            tagMap.put("PLAYER", CupKeys.player);
            tagMap.put("LEAGUE_NAME", CupKeys.league_name);
            tagMap.put("TOTAL_AMOUNT_GAMEDAYS", CupKeys.total_amount_gamedays);
            tagMap.put("STANDINGS_ORDER_RULE", CupKeys.standings_order_rule);
            tagMap.put("LAST_UPDATE", CupKeys.last_update);
            tagMap.put("OPT_GAMEDAY", CupKeys.opt_gameday);
            tagMap.put("GAMEDAY", CupKeys.gameday);
            tagMap.put("PLAYERS", CupKeys.players);
            tagMap.put("AMOUNT_GROUPS", CupKeys.amount_groups);
            tagMap.put("SELECTED_GAMEDAYS", CupKeys.selected_gamedays);
            tagMap.put("BULI_DIFFERENCE", CupKeys.buli_difference);
            tagMap.put("MATCH", CupKeys.match);
            tagMap.put("TABLE", CupKeys.table);
            tagMap.put("QUALIFIER", CupKeys.qualifier);
            tagMap.put("KO_ROUND_TYPE", CupKeys.ko_round_type);
            tagMap.put("PLAYERS_KNOWN", CupKeys.players_known);
            tagMap.put("AMOUNT_ARCHIVE", CupKeys.amount_archive);
            tagMap.put("GAMEDAY_ASSIGNMENT", CupKeys.gameday_assignment);
            tagMap.put("ARCHIVE", CupKeys.archive);
            tagMap.put("AWARD", CupKeys.award);
            tagMap.put("ROUNDS_DONE", CupKeys.rounds_done);
            tagMap.put("LAST_LEAGUE_GAMEDAY", CupKeys.last_league_gameday);
            tagMap.put("ACTIVATED", CupKeys.activated);
            tagMap.put("COMMUNITY_NAME", CupKeys.community_name);
            tagMap.put("none", CupKeys.none);
            tagMap.put("error", CupKeys.error);
        }
    }

    /**
     * Must run before the cup fields are read, because the tag map is set up here first. Each
     * section is read in turn from the JSON text, and later sections are skipped if an earlier one
     * throws.
     */
    public void parseCup(String jsonText, boolean initialLoad) {

        initializeTagMap();

        try {
            JSONObject jsonObject = new JSONObject(jsonText);

            // A JSON null here reads as the string "null", so winnerName keeps "-". Any other
            // value is read as an object and its "name" is taken.
            String winnerNameTemp = jsonObject.getString("WINNER");

            if(winnerNameTemp != null && !winnerNameTemp.equalsIgnoreCase("null")){
                winnerNameTemp = jsonObject.getJSONObject("WINNER").getString("name");
                winnerName = winnerNameTemp;
            }

            // The mere presence of the key marks the session user as having the bundle. The flag's
            // value becomes the injury-status setting, and nothing changes when no user is in
            // session.
            if(jsonObject.has("BASIC_PLAYER_ENABLED")) {
                AccountInfo ainfo = AppSession.currentUser;
                if(ainfo != null) {
                    ainfo.hasBundle = true;
                    ainfo.hasInjuryStatus = jsonObject.getBoolean("BASIC_PLAYER_ENABLED");

                }
            }

            gamedayAmount = readNumber(jsonObject,"TOTAL_AMOUNT_GAMEDAYS");

            gamedayGroupType = readNumber(jsonObject, "AMOUNT_GAMEDAYS_GROUP_TYPE");

            groupAmount = readNumber(jsonObject,"AMOUNT_GROUPS");

            leagueName = jsonObject.getString("LEAGUE_NAME");

            description = jsonObject.getString("DESCRIPTION");

            JSONObject assignmentObject = convertArrayToObject(jsonObject,"GAMEDAY_ASSIGNMENT");
            int amount = assignmentObject.length();
            // A mismatch is only logged. The loop still reads as many entries as the assignment
            // has, e.g. 3 entries read keys "1", "2" and "3", and a missing key throws and ends
            // the parse.
            if(amount != gamedayAmount)
                Logging.Write("JSONParseCup", "something wrong in cup...");

            for(int gI =0; gI < amount;gI++)
            {
                gamedayAssignment.add(assignmentObject.getInt("" +(gI+1)));
            }


            JSONObject playersObject = jsonObject.getJSONObject("PLAYERS");
            Iterator<String> pkeys = playersObject.keys();
            while(pkeys.hasNext()){
                String playerId = pkeys.next();
                long pid = safeLong(playerId);
                String playerName = playersObject.getString(playerId);
                playerNames.put(pid,playerName);
            }



            JSONObject tableObj = convertArrayToObject(jsonObject, "TABLE");
            // If TABLE is absent, tables stays empty and parsing goes on with MATCH.
            if(tableObj != null) {
                for (int t = 0; t< tableObj.length(); t++) {
                    int tableIndex = t +1;
                    JSONObject tablex = convertArrayToObject(tableObj, "" + tableIndex);
                    ArrayList rows = new ArrayList();
                    for(int s=0;s < tablex.length(); s++) {
                        Standing standing = new Standing();
                        JSONObject standingsObj = convertArrayToObject(tablex, "" + (s + 1));
                        standing.playerId = readLong(standingsObj, "ID_PLAYER");
                        standing.playerName = standingsObj.getString("NAME_PLAYER");
                        standing.points = readNumber(standingsObj, "POINTS");
                        standing.pointsAgainst = readNumber(standingsObj, "POINTS_AGAINST");
                        standing.winningPoints = readNumber(standingsObj, "WINNING_POINTS");
                        standing.matchesPlayed = readNumber(standingsObj, "MATCHES_PLAYED");
                        rows.add(standing);
                    }
                    tables.add(rows);
                }
            }
            JSONObject matchObj2 = jsonObject.getJSONObject("MATCH");
            Iterator<String> kkeys = matchObj2.keys();
            while(kkeys.hasNext()) {
                String roundNameStr = kkeys.next();
                boolean isDay = false;
                try {
                    // The parse only classifies the key: a numeric key such as "5" is a gameday,
                    // and a key such as "Final" is a knockout round name.
                    Integer.parseInt(roundNameStr);
                    isDay = true;
                } catch(NumberFormatException nfe) {
                }
                JSONObject matchObj = convertArrayToObject(matchObj2, roundNameStr);


                ArrayList matchList = new ArrayList();
                Iterator<String> keys = matchObj.keys();
                while(keys.hasNext()){
                    // A new Round is made for each inner key, so roundId is still -1 at the check
                    // below, and each inner key yields its own Round.
                    Round r = new Round();
                    String key = keys.next();
                    JSONArray jsonArray = matchObj.getJSONArray(key);
                    ArrayList matches =new ArrayList();
                    for(int i =0; i < jsonArray.length();i++) {
                        JSONObject matchObject = jsonArray.getJSONObject(i);
                        Match match = new Match();
                        match.player1Name = stripAnchorTag(matchObject.getString("NAME_PLAYER1"));
                        match.player2Name = stripAnchorTag(matchObject.getString("NAME_PLAYER2"));
                        match.player1Id = parsePlayerId(matchObject.getString("NAME_PLAYER1"));
                        match.player2Id = parsePlayerId(matchObject.getString("NAME_PLAYER2"));
                        match.points1 = readNumber(matchObject, "POINTS_PLAYER1");
                        match.points2 = readNumber(matchObject, "POINTS_PLAYER2");
                        // A match counts as played once either score is not the literal "null".
                        // The points fields are read separately through readNumber.
                        match.played = !matchObject.getString("POINTS_PLAYER1").equalsIgnoreCase("null") || !matchObject.getString("POINTS_PLAYER2").equalsIgnoreCase("null");
                        matches.add(match);
                    }
                    // For a gameday, the inner key only groups matches. For a knockout round, the
                    // inner key is parsed as the round id and the outer key becomes the round
                    // name.
                    if(isDay){
                        matchList.add(matches);
                    } else {
                        if(r.roundId == -1) {
                            r.roundId = parseNumber(key);
                            r.name = roundNameStr;
                        }
                        r.matches.addAll(matches);
                        koRounds.add(r);
                    }
                }
                // Only numeric outer keys add a gameday, so knockout keys never leave an empty
                // entry in matchRounds.
                if(isDay) {
                    matchRounds.add(matchList);
                }
            }


            // Adds an empty Round for each round type whose id is not yet in koRounds, so unplayed
            // rounds still appear. E.g. if MATCH gave round id 3 and KO_ROUND_TYPE has keys "3"
            // and "4", only round 4 is added, named from the type map.
            kkeys = jsonObject.getJSONObject("KO_ROUND_TYPE").keys();
            while(kkeys.hasNext()){
                String key = kkeys.next();
                Round r = new Round();
                r.roundId = parseNumber(key);
                r.name = jsonObject.getJSONObject("KO_ROUND_TYPE").getString(key);
                boolean found = false;
                // This is a linear scan that stops at the first round with the same id.
                for(int i=0; i< koRounds.size() && !found; i++){
                        Round rn = (Round) koRounds.get(i);
                    if(rn.roundId == r.roundId) found = true;
                }
                if(!found)koRounds.add(r);
            }

        }catch (JSONException e){
            // Fields filled before the failure keep their values. Nested archive parses pass
            // false, so they never set hasError.
            Logging.Write("JSONParseCup", "json exception?");
            if(initialLoad)hasError = true;
        }


    }


    /**
     * Each array element becomes a new CupInfo. The loop runs from the last element to the first,
     * so cups ends up in reverse array order.
     */
    public void parseCupArchives(String jsonText, boolean initialLoad) {

        try {
            JSONArray jarray = new JSONArray(jsonText);


            for(int i = jarray.length() - 1; i >= 0  ;i--) {
                CupInfo league = new CupInfo();
                JSONObject obj = jarray.getJSONObject(i);

                String winnerNameTemp = obj.getJSONObject("WINNER").getString("name");
                league.winnerName = winnerNameTemp;
                // Without a winner name, the id is shown instead, e.g. id 7 gives "ID7".
                if(league.winnerName.equalsIgnoreCase("null"))
                    league.winnerName = "ID" + obj.getJSONObject("WINNER").getString("id");
                league.leagueName = obj.getString("NAME_LEAGUE");

                // HTML takes precedence, and the nested JSON is parsed only when no usable HTML is
                // present.
                if(obj.has("html") && !obj.getString("html").equalsIgnoreCase("null")) {
                    league.hasHtml = true;
                    league.html = obj.getString("html");
                    // Only a "<body>" after position 0 gets the inline background style, and only
                    // its first occurrence is changed.
                    if(league.html.indexOf("<body>") > 0) {
                        league.html =  league.html.replaceFirst("<body>", "<body style =\"background-color: #c7ddbe\">");

                    }
                } else if(obj.has("json") && !obj.getString("json").equalsIgnoreCase("null")) {
                    // A failure here is caught inside the nested parse. It leaves that league
                    // partly filled and does not stop the archive loop.
                    league.parseCup(obj.getString("json"), false);

                }
                // The entry is added even when it has neither HTML nor JSON, so it carries only
                // its winner and league name.
                cups.add(league);
            }
            Logging.Write("JSONParseCup", "parsing");

        }catch (JSONException e){
            Logging.Write("JSONParseCup", "json exception?");
            if(initialLoad)hasError = true;
        }

    }


    /**
     * One row of a group table, taken from one standings object.
     */
    public class Standing {
        public long playerId = 0L;
        public String playerName = "";
        public int points = 0;
        public int pointsAgainst = 0;
        public int winningPoints = 0;
        public int matchesPlayed = 0;

    }

     /**
      * A roundId of -1 means the round has not yet been given an id from its key.
      */
     public class Round {
         public int roundId = -1;
         public String name = "";
         public ArrayList<Match> matches = new ArrayList<>();
     }

    /**
     * One pairing. The names are stripped of anchor markup, and the ids are taken from the pid in
     * that markup.
     */
    public class Match {
        public long player1Id = 0L;
        public long player2Id = 0L;
        public String player1Name = "";
        public String player2Name = "";
        public int points1 = 0;
        public int points2 = 0;
        public boolean played = false;
    }

}
