/*
 * Turns the prediction-game reply into a PlayingSchedule. parse reads the optional prev and next
 * sections, and parseSection accepts a section only when its status is ok and it carries
 * matchdays. parseMatchdays then builds one Matchday with its Match entries for each array item.
 * Results gather in one schedule, read through getResult, while checkError reports whether a
 * JSONException stopped parsing.
 */
package de.pelnevan.comuniodroid.predictiongame;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.data.PlayingSchedule;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseCurrentGames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParsePredictionGame {
	private final PlayingSchedule schedule = new PlayingSchedule();

	private boolean hasError = false;

	/**
	 * parse one section (prev/next) into the schedule object, if its status is ok.
	 * 
	 * @param jobj
	 * @throws JSONException
	 */
	private void parseSection(JSONObject jobj) throws JSONException {
		// A section without a status, with any status other than "ok" (case ignored), or without
		// matchdays is skipped silently and does not set the error flag.
		if (jobj.has("status") == false)
			return;

		String headerstatus = jobj.getString("status");

		if (headerstatus.equalsIgnoreCase("ok") == false)
			return;

		if (jobj.has("matchdays") == false)
			return;

		parseMatchdays(jobj.getJSONArray("matchdays"));
	}

	/**
	 * parse matchdays into the schedule object.
	 * 
	 * @param datesarr
	 * @throws JSONException
	 */
	private void parseMatchdays(JSONArray datesarr) throws JSONException {
		// One DateHelper is shared by every Match built in this call.
		DateHelper date = new DateHelper();

		for (int i = 0; i < datesarr.length(); i++) {
			JSONObject jobj = datesarr.getJSONObject(i);
			Matchday matchday = new Matchday();
			// event_id is read before the type check, so an entry without a numeric event_id
			// throws even if it would be skipped.
			matchday.event_id = jobj.getInt("event_id");

			String type = jobj.getString("type");
			// The match is exact and case-sensitive; such entries never reach the schedule.
			if (type.compareTo("SEASON_END_TIP") == 0) {
				// ignore "end of season" tips
				continue;
			}

			matchday.event = jobj.getString("event");
			JSONArray matchesarr = jobj.getJSONArray("matches");

			for (int j = 0; j < matchesarr.length(); j++) {
				JSONObject objmatches = matchesarr.getJSONObject(j);
				Match mt = new Match(date);

				mt.home_id = objmatches.getInt("home_id");
				mt.guest_id = objmatches.getInt("guest_id");

				// Missing or non-numeric goals and points become 0 instead of failing the parse.
				mt.home_goals = getIntOrZero(objmatches, "home_goals");
				mt.guest_goals = getIntOrZero(objmatches, "guest_goals");
				mt.points = getIntOrZero(objmatches, "points");

				mt.match_id = objmatches.getInt("match_id");
				Logging.Write("TEST", objmatches.getString("gameday"));
				if(objmatches.getString("gameday").isEmpty()) {
					Logging.Write("BRAK", "break");
				}
				
				// An empty gameday leaves the field unset; any other non-numeric gameday throws and
				// ends the whole parse with the error flag set.
				if (!objmatches.getString("gameday").isEmpty())
					mt.gameday = objmatches.getInt("gameday");

				// Tips fall back to -1 when they are absent or non-numeric.
				mt.hometip = getIntOrDefault(objmatches, "hometip", -1);
				mt.guesttip = getIntOrDefault(objmatches, "guesttip", -1);

				mt.guest = objmatches.getString("guest");
				mt.home = objmatches.getString("home");

				// Only the string "true", in any case, counts as started, and both flags get the
				// same value.
				boolean hasStarted = objmatches.getString("kickoff")
						.equalsIgnoreCase("true");
				mt.kickoff = hasStarted;
				mt.has_started = hasStarted;

				mt.datetime = objmatches.getString("dateTimeISO");

				mt.odd1 = objmatches.getString("odd1");
				// An empty odd is stored as "-"; a missing odd key still throws.
				if (mt.odd1.length() == 0)
					mt.odd1 = "-";

				mt.odd2 = objmatches.getString("odd2");
				if (mt.odd2.length() == 0)
					mt.odd2 = "-";

				mt.oddx = objmatches.getString("oddx");
				if (mt.oddx.length() == 0)
					mt.oddx = "-";

				matchday.matches.add(mt);
			}
			
			// This runs after all matches are added, so the partner odds data is applied to the
			// complete match list.
			if (jobj.has("matchesPartnerOddsData")) {
				JSONParseCurrentGames.parseMatchesOddsData(jobj.getJSONArray("matchesPartnerOddsData"), matchday.matches);
			}

			// A matchday is added only after all its matches parsed, so a failure mid-matchday
			// leaves no partial matchday, while earlier matchdays stay.
			schedule.add(matchday);
		}
	}

	/**
	 * Sections are parsed prev then next, so prev matchdays come first in the schedule. Only
	 * JSONException is caught; it sets the error flag and keeps whatever was already added.
	 */
	public void parse(String json) {
		try {
			JSONObject jobj = new JSONObject(json);

			if (jobj.has("prev")) {
				parseSection(jobj.getJSONObject("prev"));
			}

			if (jobj.has("next")) {
				parseSection(jobj.getJSONObject("next"));
			}
		} catch (JSONException e) {
			hasError = true;
		}
	}
	
	private int getIntOrZero(JSONObject json, String key) {
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	private int getIntOrDefault(JSONObject json, String key, int def) {
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			return def;
		}
	}

	public boolean checkError() {
		return hasError;
	}

	public PlayingSchedule getResult() {
		return schedule;
	}

}
