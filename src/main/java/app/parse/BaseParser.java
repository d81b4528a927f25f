/*
 * Shared JSON helpers and entry points for a family of response parsers. A caller passes raw
 * response text to parseSection or to parse(String, boolean). Those methods decode it, unwrap the
 * optional top object and check the status field. They then turn the payload into a JSONArray and
 * hand it to the subclass's parse(JSONArray, boolean). The static number and boolean helpers
 * return 0 or false for bad text instead of throwing, and the read helpers return 0 or "" for
 * missing tags. hasError is the only state the entry points leave behind, and nothing here sets it
 * back to false, so one failed network parse keeps hasFailed() true for the instance.
 */
package app.parse;

import de.pelnevan.comuniodroid.Logging;
import app.ui.DateFormats;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the parsers. Subclasses override parse(JSONArray, boolean). hasError is set only for
 * failures on data that came over the network (viaNetwork true).
 */
public abstract class BaseParser {
	/**
	 * One instance per parser, there for subclasses to use; no method here reads it.
	 */
	protected final DateFormats dateFormats = new DateFormats();
	// helper calls to read from/convert jsondata
	public static int parseInt(String data) {
		// Delegates with 0 as the fallback, so parseInt("x") and parseInt("0") both give 0.
		return parseNumberOr(data, 0);
	}
	public static int parseNumber(String data) {
		// Alias of parseInt. readNumber, safeBoolean and PlayerParserBase.parseId all go through
		// it.
		return parseInt(data);
	}
	/**
	 * Any parse failure returns defaultValue instead of throwing. This includes null, blank or
	 * non-numeric text such as "12a".
	 */
	public static int parseNumberOr(String data, int defaultValue) {
		try {
			// Text outside the int range, such as "3000000000", also throws NumberFormatException,
			// so it gives defaultValue too.
			return Integer.parseInt(data);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	/**
	 * A missing tag and a non-numeric value both give 0, so 0 cannot tell "absent" apart from
	 * "zero".
	 */
	int readNumber(JSONObject matchday, String tag) {
		try {
			// The text goes through parseNumber, so a decimal such as "12.5" also gives 0.
			if (matchday.has(tag))
				return BaseParser.parseNumber(matchday.getString(tag));
		} catch (JSONException e) {
		}
		return 0;
	}
	/**
	 * Same lookup as readNumber but through safeLong, so "3000000000" comes back intact; a missing
	 * or non-numeric value still gives 0.
	 */
	long readLong(JSONObject matchday, String tag) {
		try {
			if (matchday.has(tag))
				return BaseParser.safeLong(matchday.getString(tag));
		} catch (JSONException e) {
		}
		return 0;
	}
	/**
	 * A missing tag gives the empty string rather than null, so callers can use the result without
	 * a null check.
	 */
	String readText(JSONObject matchday, String tag) {
		try {
			if (matchday.has(tag))
				return matchday.getString(tag);
		} catch (JSONException e) {
		}
		return "";
	}
	/**
	 * Returns the named member as an object. An array [a, b] becomes {"1": a, "2": b}, so callers
	 * can look up both forms with ""+(i+1). Gives null if root is null, or if the member is
	 * missing or neither an object nor an array.
	 */
	protected JSONObject convertArrayToObject(JSONObject root, String name) {
		if (root == null)
			return null;
		try {
			// An object member is returned as it is; the array form is tried only when the member
			// is not an object.
			JSONObject jo = root.optJSONObject(name);
			if (jo != null)
                return jo;

			JSONArray ja = root.optJSONArray(name);
			if (ja == null)
                return null;
			jo = new JSONObject();
			for (int i = 0; i < ja.length(); i++)
				jo.put(i + 1 + "", ja.get(i));
			return jo;
		} catch (JSONException e) {
			return null;
		}
	}
	/**
	 * Collects the values in key iteration order, which is not guaranteed to be numeric order. If
	 * any value is not an object, the whole result is null.
	 */
	protected JSONArray convertObjectToArray(JSONObject root, String name) {
		// sometimes we get it in the form
		// tag: {"1", {} } -> is replaced by tag: []
		// or tag: { {}} -> is replaced by tag: []
		try
		{
			// optJSONObject gives null both for a missing member and for one that is an array or a
			// plain value.
			JSONObject elements = root.optJSONObject(name);
			if (elements == null)
			{
				return null;
			}
			@SuppressWarnings("unchecked")
			Iterator<String> iterator = elements.keys();
			JSONArray tmpArray = new JSONArray();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject objectEntry = elements.getJSONObject(key);
				tmpArray.put(objectEntry);
			}
			return tmpArray;
		} catch (JSONException ex) {
			return null;
		}
		
	}
	boolean hasError = false;
	/**
	 * With an empty top, status and nextEntry are read from the document root. A missing top, a
	 * status other than "ok" (any case), or a missing nextEntry all return without parsing.
	 */
	public void parseSection(String top, String nextEntry, String value, boolean viaNetwork) {
		try {
			// Malformed text throws JSONException here; the catch logs it and, for network data,
			// sets hasError.
			JSONObject answerPage = new JSONObject(value);
			if (top.length() != 0) {
				if (!answerPage.has(top)) {
					if (viaNetwork)
						hasError = true;
					return;
				}
				// If top exists but is not an object, getJSONObject throws and this path also ends
				// in the catch.
				answerPage = answerPage.getJSONObject(top);
			}
			if (!answerPage.has(CupKeys.status.toString())
					|| !answerPage.getString(CupKeys.status.toString())
							.equalsIgnoreCase("ok")
					|| !answerPage.has(nextEntry)) {
				if (viaNetwork)
					hasError = true;
				return;
			}
			// An array payload is used directly; an object payload keyed like {"1": {...}} is
			// flattened by convertObjectToArray.
			JSONArray subArray = answerPage.optJSONArray(nextEntry);
			if (subArray == null) {
				subArray = convertObjectToArray(answerPage, nextEntry);
			}
			if (subArray == null) {
				Logging.Write("parsebase", "this is neither object nor array");
			}
			parse(subArray, viaNetwork);
		} catch (JSONException e) {
			Logging.Write("JSON", "exception " + e.getMessage());
			if (viaNetwork)
				hasError = true;
			return;
		}
		
	}
	/**
	 * Entry point for responses whose root is an array rather than an object; this path makes no
	 * status check.
	 */
	public void parse(String value, boolean viaNetwork) {
		try {
			JSONArray myArrayOnTop = new JSONArray(value);
			parse(myArrayOnTop, viaNetwork);
		} catch (JSONException e) {
			Logging.Write("jsonparsebase", "offending string:"+value);
			if (viaNetwork)
				hasError = true;
		}
		// Logs the full input whether or not it parsed.
		Logging.Write("jsonparsebase", value);
	}
	/**
	 * Default only logs. Subclasses that use the array entry points override this.
	 */
	void parse(JSONArray root, boolean viaNetwork) {
		Logging.Write("NOT IMPLEMENTED HERE");
	}
	
	/**
	 * True for "true" in any case or for the integer 1. "yes" and "2" give false.
	 */
	public static boolean safeBoolean(String data) {
		if (data.equalsIgnoreCase("true"))
			return true;
		// Text other than "true" falls back to number parsing, so "01" also gives true.
		return BaseParser.parseNumber(data) == 1;
	}
	public static long safeLong(String data) {
		try {
			// Same fallback as parseNumberOr, but over the long range; "" and "1.0" give 0.
			return Long.parseLong(data);
		} catch (Exception e) {
			// this is not a number: return 0 in this case
			return 0;
		}
	}
	public boolean hasFailed() {
		return hasError;
	}
	public abstract void initializeTagMap();
	/**
	 * Null until initializeTagMap() runs. Filled per instance.
	 */
	HashMap<String, CupKeys> tagMap = null; 
	/**
	 * The constant names are the JSON keys themselves, so toString() serves as the lookup key, as
	 * parseSection does with status.
	 */
	protected enum CupKeys {
		none, status, error, num,
		id, username, points, teamvalue, livepoints,
		// badges
		badgesInfo, badgeamount, badgename, type, lastPoints,
		// login
		negativebudget, lastEventId, blocked, 
		// _events login or api
		events, eventid, eventgame, eventname, eventplayerid, eventplayer,
		home_id, home_name, home_goals, guest_id, guest_name, guest_goals, kickoff, 
		// prev and next event link
		prev_event, next_event,
		listnum, name, userid, matchdaykey, started, finished,
		date, expected_lineup_link, match_discussion_link, match_talk_link, 
		match_id, match_has_grades,
		// team
		players, playerid, playername, clubid, club, recommendedprice, quotedprice, ownerid, owner,
		position, offerId, offer, offerById, offerBy,
		offerDate, offerDateChange, offerDateLong, offerDateChangeLong, offerStatus, offerType,
		purchaseprice, purchasedate, purchasedays, inlineup, status_info,
		last_points, isonwatchlist, nextseason, tactic, onexchangemarket, avgPoints, hasAcceptedOffer,
		// cup
		winner, fixture_match, first_ko_round, match_calc, league_is_activated, amount_gamedays_group, description,
		amount_gamedays_group_type, last_match, next_match, archive_results, 
		last_match_checked, next_match_checked, archive_results_checked,
		player, league_name, total_amount_gamedays, standings_order_rule, 
		last_update, opt_gameday, gameday, amount_groups, selected_gamedays,
		buli_difference, match, table, qualifier, ko_round_type, players_known, 
		amount_archive, gameday_assignment, archive, award, rounds_done, 
		last_league_gameday, activated, community_name,
		//communities
		chatunio_url, sport_de_voting_url, 
		// market - reusing matchdaykey
		tradables, firstname, lastname, login,
		// matchday
		teamType,matchdayPoints,matchStarted,matchStatus,
		liveExchangeable,
		// tradable list:
		ignored;
	};
}
