/*
 * Parses a cup's JSON answer into public fields that other code reads: the winner, gameday and
 * group counts, player names, group tables, group and knockout matches, and knockout round types.
 * parse fills everything from one JSON object in a fixed order and uses the base-class helpers
 * readInt, readLong and convertArrayToObject for loose values. Match names come as HTML links, so
 * findNameInHref and findPlayerIdInHref pull the display name and the player id out of them.
 * parseArchives builds one JSONParseCup per past cup, either from stored HTML or by calling parse
 * on stored JSON.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import android.util.LongSparseArray;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseCup extends JSONParseBase {
	public String cupName = "-";
	public String cupDescription = "-";
	public String winner = "-";
	public int numGroups = 0;
	public int numTotalGamedays = 0;
	public int numGroupdays = 0;
	/**
	 * One entry per gameday, read from GAMEDAY_ASSIGNMENT keys "1" to n in key order, so index 0
	 * belongs to gameday 1.
	 */
	public ArrayList<Integer> gamedayAssignment = new ArrayList<>();
	/**
	 * Player id to display name, filled from the PLAYERS object, where the id is the key.
	 */
	public LongSparseArray<String> players = new LongSparseArray<>();
	public class GroupMatch {
		public long homeId = 0;
		public long guestId = 0;
		public String home = "";
		public String guest = "";
		public int homePoints = 0;
		public int guestPoints = 0;
		public boolean pointsAvailable = false;
	}
	public class KoRoundDescription {
		public int day = -1;
		public String koRoundType = "";
		public ArrayList<GroupMatch> matches = new ArrayList<>();
	}
	public class TablePlayer {
		public long id = 0;
		public String name = "";
		public int points = 0;
		public int points_against = 0;
		public int winning_points = 0;
		public int matches_played = 0;
	}
	/**
	 * One list per group, each holding that group's table rows in the order of the keys "1", "2"
	 * and so on.
	 */
	public ArrayList<ArrayList<TablePlayer>> tables = new ArrayList<>();
	/**
	 * Indexed as [group key][inner list][match], with one outer entry for each numeric key under
	 * MATCH.
	 */
	public ArrayList<ArrayList<ArrayList<GroupMatch>>> groupMatches = new ArrayList<>();
	public ArrayList<KoRoundDescription> koRoundDescriptions = new ArrayList<>();
	public String html = "";
	public boolean isHTML = false;
	/**
	 * Returns the text between the first ">" and "</a>", so `<a href="x?pid=42">Bob</a>` gives
	 * "Bob". Input that does not start with "<a href" is returned unchanged.
	 */
	public String findNameInHref(String input) {
		if (input.startsWith("<a href")) {
			input = input.substring(input.indexOf(">")+1);
			if (input.indexOf("</a>")>0)
				input = input.substring(0, input.indexOf("</a>"));
		}
		return input;
	}
	/**
	 * For `<a href="x?pid=42">Bob</a>`, the text after "pid=" is `42">Bob</a>`, which is cut at
	 * the quote to "42" and converted by safeLong. If no "pid=" is found past index 0, the whole
	 * input goes to safeLong.
	 */
	public long findPlayerIdInHref(String input) {
		int start = input.indexOf("pid=");
		if (start>0) {
			input = input.substring(start+4);
			int nextQuote = input.indexOf("\"");
			if (nextQuote > 0)
				input = input.substring(0, nextQuote);
		}
		return JSONParseBase.safeLong(input);
	}
	@Override
	public void initializeTagMap() {
		// Builds the map only while tagMap is null, so repeated parse calls reuse it.
		if (tagMap != null) 
			return;
		tagMap = new HashMap<>();
		tagMap.put("WINNER", tagNames.winner);
		tagMap.put("FIXTURE_MATCH", tagNames.fixture_match);
		tagMap.put("FIRST_KO_ROUND", tagNames.first_ko_round);
		tagMap.put("MATCH_CALC", tagNames.match_calc);
		tagMap.put("LEAGUE_IS_ACTIVATED", tagNames.league_is_activated);
		tagMap.put("AMOUNT_GAMEDAYS_GROUP", tagNames.amount_gamedays_group);
		tagMap.put("DESCRIPTION", tagNames.description);
		tagMap.put("AMOUNT_GAMEDAYS_GROUP_TYPE", tagNames.amount_gamedays_group_type);
		tagMap.put("LAST_MATCH", tagNames.last_match);
		tagMap.put("NEXT_MATCH", tagNames.next_match);
		tagMap.put("ARCHIVE_RESULTS", tagNames.archive_results);
		tagMap.put("LAST_MATCH_CHECKED", tagNames.last_match_checked);
		tagMap.put("NEXT_MATCH_CHECKED", tagNames.next_match_checked);
		tagMap.put("ARCHIVE_RESULTS_CHECKED", tagNames.archive_results_checked);
		tagMap.put("PLAYER", tagNames.player);
		tagMap.put("LEAGUE_NAME", tagNames.league_name);
		tagMap.put("TOTAL_AMOUNT_GAMEDAYS", tagNames.total_amount_gamedays);
		tagMap.put("STANDINGS_ORDER_RULE", tagNames.standings_order_rule);
		tagMap.put("LAST_UPDATE", tagNames.last_update);
		tagMap.put("OPT_GAMEDAY", tagNames.opt_gameday);
		tagMap.put("GAMEDAY", tagNames.gameday);
		tagMap.put("PLAYERS", tagNames.players);
		tagMap.put("AMOUNT_GROUPS", tagNames.amount_groups);
		tagMap.put("SELECTED_GAMEDAYS", tagNames.selected_gamedays);
		tagMap.put("BULI_DIFFERENCE", tagNames.buli_difference);
		tagMap.put("MATCH", tagNames.match);
		tagMap.put("TABLE", tagNames.table);
		tagMap.put("QUALIFIER", tagNames.qualifier);
		tagMap.put("KO_ROUND_TYPE", tagNames.ko_round_type);
		tagMap.put("PLAYERS_KNOWN", tagNames.players_known);
		tagMap.put("AMOUNT_ARCHIVE", tagNames.amount_archive);
		tagMap.put("GAMEDAY_ASSIGNMENT", tagNames.gameday_assignment);
		tagMap.put("ARCHIVE", tagNames.archive);
		tagMap.put("AWARD", tagNames.award);
		tagMap.put("ROUNDS_DONE", tagNames.rounds_done);
		tagMap.put("LAST_LEAGUE_GAMEDAY", tagNames.last_league_gameday);
		tagMap.put("ACTIVATED", tagNames.activated);
		tagMap.put("COMMUNITY_NAME", tagNames.community_name);
		tagMap.put("none", tagNames.none);
		tagMap.put("error", tagNames.error);
	}

	@Override
	public void parse(String value, boolean viaNetwork) {
		// The tag map must exist before parsing, so it is built first.
		initializeTagMap();
		try {
			JSONObject root = new JSONObject(value);
			String winTag = "WINNER";
			// A JSON null winner reads as the string "null". Only a real winner object is read
			// again for its "name".
			String cupWinner = root.getString(winTag);
			if (cupWinner != null && !cupWinner.equalsIgnoreCase("null")){
				cupWinner = root.getJSONObject(winTag).getString("name");
				winner = cupWinner;
			}

			// Only touches the shared account info when the flag is present and accountInfo
			// exists, and a present flag always marks the cup as enabled.
			if (root.has("BASIC_PLAYER_ENABLED")
					&& State.accountInfo != null) {
				State.accountInfo.cup_enable = true;
				State.accountInfo.cup_basics_enable = root.getBoolean("BASIC_PLAYER_ENABLED");
			}
			
			numTotalGamedays = readInt(root, "TOTAL_AMOUNT_GAMEDAYS");
			numGroupdays = readInt(root, "AMOUNT_GAMEDAYS_GROUP_TYPE");
			numGroups = readInt(root, "AMOUNT_GROUPS");
			cupName = root.getString("LEAGUE_NAME");
			cupDescription = root.getString("DESCRIPTION");
			JSONObject assignment = convertArrayToObject(root, "GAMEDAY_ASSIGNMENT");
			int round = assignment.length();
			// A mismatch is only logged. The assignment is still read using its own length.
			if (round != numTotalGamedays) {
				Logging.Write("JSONParseCup", "something wrong in cup...");
			}
			for (int i=0; i<round; ++i)
				// assignment to group
				gamedayAssignment.add(assignment.getInt(""+(i+1)));
			JSONObject playerList = root.getJSONObject("PLAYERS");
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = playerList.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value_id = playerList.getString(key);
				players.put(JSONParseBase.safeLong(key), value_id);
			}
			JSONObject overview = convertArrayToObject(root, "TABLE");
			// interpret only if this exists
			if (overview != null) { 
				round = overview.length();
				for (int i=0; i<round; ++i) {
					// Each group in TABLE is itself keyed "1".."n" by position, so ranks come from
					// the key order, not from points.
					JSONObject lineup = convertArrayToObject(overview, ""+(i+1));
					ArrayList<TablePlayer> grouplist = new ArrayList<>();
					int sizeLineup = lineup.length();
					for (int j=0; j<sizeLineup; ++j) {
						TablePlayer tp = new TablePlayer();
						JSONObject player = convertArrayToObject(lineup, ""+(j+1));
						tp.id = readLong(player, "ID_PLAYER");
						tp.name = player.getString("NAME_PLAYER");
						tp.points = readInt(player, "POINTS");
						tp.points_against = readInt(player, "POINTS_AGAINST");
						tp.winning_points = readInt(player, "WINNING_POINTS");
						tp.matches_played = readInt(player, "MATCHES_PLAYED");
						grouplist.add(tp);
					}
					tables.add(grouplist);
				}
			}
			JSONObject matchDays = root.getJSONObject("MATCH");
			Iterator<String> iterator3 = matchDays.keys();
			while (iterator3.hasNext()) {
				boolean isGroupList = true;
				String key = iterator3.next();
				// Only whether the key parses as an integer matters. The parsed value is
				// discarded.
				try {
					// numeric keys are groups, all others are ko rounds
					Integer.parseInt(key);
				} catch (NumberFormatException ex) {
					isGroupList = false;
				}
				JSONObject lineup = convertArrayToObject(matchDays, key);
				ArrayList<ArrayList<GroupMatch>> allGroupLists = new ArrayList<>();
				@SuppressWarnings("unchecked")
				Iterator<String> iterator2 = lineup.keys();
				while (iterator2.hasNext()) {
					String keyName = iterator2.next();
					// For group entries these inner keys divide the group's matches. For knockout
					// entries the inner key is the gameday number.
					JSONArray matches = lineup.getJSONArray(keyName);
					ArrayList<GroupMatch> allGroups = new ArrayList<>();
					KoRoundDescription desc = new KoRoundDescription();
					int allMatchesSize = matches.length();
					for (int i=0; i<allMatchesSize; ++i) {
						JSONObject matchInfo = matches.getJSONObject(i);
						GroupMatch group = new GroupMatch();
						group.home = findNameInHref(matchInfo.getString("NAME_PLAYER1"));
						group.guest = findNameInHref(matchInfo.getString("NAME_PLAYER2"));
						// Names and ids come from the same raw link strings, so a plain name
						// without a link keeps its text and its id comes from safeLong of the
						// whole string.
						group.homeId = findPlayerIdInHref(matchInfo.getString("NAME_PLAYER1"));
						group.guestId = findPlayerIdInHref(matchInfo.getString("NAME_PLAYER2"));
						group.homePoints = readInt(matchInfo, "POINTS_PLAYER1");
						group.guestPoints = readInt(matchInfo, "POINTS_PLAYER2");
						// True when either side's raw points value is not the string "null".
						// readInt above still supplies a number in both cases.
						group.pointsAvailable = (!matchInfo.getString("POINTS_PLAYER1").equalsIgnoreCase("null")) || 
								(!matchInfo.getString("POINTS_PLAYER2").equalsIgnoreCase("null"));
						allGroups.add(group);
					}
					if (isGroupList) {
						allGroupLists.add(allGroups);
					} else {
						// desc is created fresh for each inner key, so this branch always runs.
						// The day comes from the inner key and the type from the outer MATCH key.
						if (desc.day == -1) {
							desc.day = JSONParseBase.safeInt(keyName);
							desc.koRoundType = key;
						}
						desc.matches.addAll(allGroups);
						koRoundDescriptions.add(desc);
					}
				}
				if (isGroupList) {
					groupMatches.add(allGroupLists);
				}
			}
			// ko rounds without matches still get a description
			JSONObject koRoundTypes;
			// Every day in KO_ROUND_TYPE gets a description even if MATCH held no games for it.
			// Days already added from MATCH are skipped by comparing day numbers, so each day
			// appears once.
			koRoundTypes = root.getJSONObject("KO_ROUND_TYPE");
			Iterator<String> iteratorKORounds = koRoundTypes.keys();
			while (iteratorKORounds.hasNext()) {
				String day = iteratorKORounds.next();
				KoRoundDescription desc = new KoRoundDescription();
				desc.day = JSONParseBase.safeInt(day);
				desc.koRoundType = koRoundTypes.getString(day);
				boolean found = false;
				int size = koRoundDescriptions.size();
				for (int i=0;i<size;i++) {
					if (koRoundDescriptions.get(i).day == desc.day) {
						found = true;
						break;
					}
				}
				if (!found) {
					koRoundDescriptions.add(desc);
				}
			}
		} catch (JSONException e) {
			Logging.Write("JSONParseCup", "json exception?");
			if (viaNetwork)
				hasError = true;
			return;
		}
	}
	public ArrayList<JSONParseCup> archives = new ArrayList<>();
	/**
	 * Each array element becomes its own JSONParseCup added to archives. The loop runs from the
	 * last element to the first, so archives holds them in reverse array order.
	 */
	public void parseArchives(String answer, boolean viaNetwork) {
		try {
			JSONArray archiveArray = new JSONArray(answer);
			for (int i=archiveArray.length()-1; i>=0; --i) {
				JSONParseCup cup = new JSONParseCup();
				JSONObject archive = archiveArray.getJSONObject(i);
				cup.winner = archive.getJSONObject("WINNER").getString("name");
				// A winner without a name falls back to "ID" plus the winner's id, for example
				// "ID17".
				if (cup.winner.equalsIgnoreCase("null")) {
					cup.winner = "ID"+archive.getJSONObject("WINNER").getString("id");
				}
				cup.cupName = archive.getString("NAME_LEAGUE");
				if (archive.has("html") && !archive.getString("html").equalsIgnoreCase("null")) {
					cup.html = archive.getString("html");
					cup.isHTML = true;
					// The body tag is styled only when it appears after position 0, so a document
					// starting with "<body>" is left unchanged.
					if (cup.html.indexOf("<body>") > 0) {
						cup.html = cup.html.replaceFirst("<body>", "<body style =\"background-color: #c7ddbe\">");
					}
				} else
				if (archive.has("json") && !archive.getString("json").equalsIgnoreCase("null")) {
					// Archive JSON is parsed with viaNetwork false, so a malformed archive does
					// not set hasError on the nested cup.
					cup.parse(archive.getString("json"), false);
				}
				archives.add(cup);
			}
			Logging.Write("JSONParseCup", "parsing");
		} catch (JSONException e) {
			Logging.Write("JSONParseCup", "json exception?");
			// As in parse, cups added before the failure stay in archives, and hasError is set
			// only for network answers.
			if (viaNetwork)
				hasError = true;
			return;
		}
	}
}
