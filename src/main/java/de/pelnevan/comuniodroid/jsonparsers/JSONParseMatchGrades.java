/*
 * Attaches player grade lists to the matches of a Matchday. parse treats each top-level key as a
 * match id and looks for matches in matchday.matches with that id. For each one it reads a
 * two-element array whose first entry is the home list and second the guest list, and turns each
 * into players with JSONParsePlayerList. initializeTagMap builds the inherited mapping from server
 * tag names to tagNames values, but parse does not consult it.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.predictiongame.Match;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseMatchGrades extends JSONParseBase
{
	@Override
	public void initializeTagMap()
	{
		// Built only when still null, so repeated calls reuse the existing map.
		if(tagMap == null)
		{
			tagMap = new HashMap<String, tagNames>();
			tagMap.put("status", tagNames.status);
			tagMap.put("none", tagNames.none);
			tagMap.put("error", tagNames.error);
			tagMap.put("home_id", tagNames.home_id);
			tagMap.put("home_name", tagNames.home_name);
			tagMap.put("home_goals", tagNames.home_goals);
			tagMap.put("guest_id", tagNames.guest_id);
			tagMap.put("guest_name", tagNames.guest_name);
			tagMap.put("guest_goals", tagNames.guest_goals);
			tagMap.put("kickoff", tagNames.kickoff);
			tagMap.put("date", tagNames.date);
			tagMap.put("event", tagNames.eventname);
			tagMap.put("eventid", tagNames.eventid);
			tagMap.put("prev", tagNames.prev_event);
			tagMap.put("next", tagNames.next_event);
			tagMap.put("matchdaykey", tagNames.matchdaykey);
			tagMap.put("started", tagNames.started);
			tagMap.put("expected_lineup_link", tagNames.expected_lineup_link);
			tagMap.put("match_discussion_url", tagNames.match_discussion_link);
			tagMap.put("match_talk_url", tagNames.match_talk_link);
			// The bare keys "id" and "grades" map to the match id and the has-grades tag.
			tagMap.put("id", tagNames.match_id);
			tagMap.put("grades", tagNames.match_has_grades);
		}
	}
	
	public void parse(JSONObject jObj, Matchday matchday)
	{	
		Iterator<String> iter = jObj.keys();
	    
		while (iter.hasNext()) 
		{
			String keyMatchId = iter.next();
			
			// get match id
			int match_id = safeInt(keyMatchId);
			
			// search for matches with this match id
			for(Match m : matchday.matches)
			{
				// found
				if(m.match_id == match_id)
				{
					try 
					{
						// Both arrays are fetched before either list is assigned, so a missing or
						// non-array entry leaves the match's home and guest players untouched.
						// Parsing then continues with the next key.
						JSONArray jArrayHome = jObj.getJSONArray(keyMatchId).getJSONArray(0);
						JSONArray jArrayAway = jObj.getJSONArray(keyMatchId).getJSONArray(1);
						
						// home player grades ------------------------------------------
						
						// parse player
						JSONParsePlayerList playerparser = new JSONParsePlayerList();
						playerparser.parse(jArrayHome, false);
						m.homePlayers = playerparser.getPlayers();
						
						// away player grades --------------------------------------------
						
						// parse player
						JSONParsePlayerList awayplayerparser = new JSONParsePlayerList();
						awayplayerparser.parse(jArrayAway, false);
						m.guestPlayers = awayplayerparser.getPlayers();
						
						Logging.Write("JSONParseMatchGrades", "YAY");
						
					} catch (JSONException e) {
						Logging.Write("JSONParseMatchGrades", "exception");
					}
				}
			}
		}
	}
}
