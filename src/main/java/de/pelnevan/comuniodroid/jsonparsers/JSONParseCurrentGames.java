/*
 * Turns matchday JSON into one Matchday object that holds header data and a list of Match entries.
 * parseMatchDay is the entry point: it reads the first "eventinfos" object through parseEventInfo,
 * rebuilds the "nextgames" object into an array and hands it to parse, then merges
 * "matchesOddsData" onto the parsed matches by match id. All three steps write into the same
 * matchday field, and parse also keeps firstDate across matches to build the date range, so
 * reusing an instance carries earlier matches and the first date into the next result. Failures
 * are logged and, where logExceptions is set, reported through hasError rather than thrown.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.predictiongame.Match;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseCurrentGames extends JSONParseBase
{
    /**
     * The single result object; every parse step adds to it, and getMatches hands out this same
     * instance.
     */
    private final Matchday matchday;
    /**
     * Date of the first kickoff seen; it starts empty, is set once and is never reset, so it stays
     * the left end of matchday.dates for every later match.
     */
    private String firstDate;

    // read the matchday info tags, unknown tags are only logged
    private void parseEventInfo(final JSONObject json, final boolean logExceptions)
    {
    	// Uses the same tag map as parse, but only date, event, prev, next, eventid, started and
    	// finished change the matchday here; other mapped tags fall through to default.
    	initializeTagMap();
    	try
    	{
	        final Iterator<String> iter = json.keys();
	        while(iter.hasNext())
	        {
	            String tag = iter.next();
	            tagNames c = tagMap.get(tag);
	            String data = json.getString(tag);
	
	            if (c == null)
	            {
	                Logging.Write("comjsonparsecurrentgames", "tag not known: " + tag + " value " + data);
	                continue;
	            }
	
	            switch (c)
	            {
		            case date:
		                // Stored with time and year; because parseMatchDay runs this before parse,
		                // any kickoff read later overwrites matchday.dates with the kickoff range.
		                matchday.dates = dateHelper.formatAnyDate(data, dateHelper.dateFormatWithTimeAndYear);
		                break;
	                case eventname:
	                    matchday.title = data;
	                    break;
	                case prev_event:
	                    matchday.event_prev_id = safeInt(data);
	                    break;
	                case next_event:
	                    matchday.event_next_id = safeInt(data);
	                    break;
	                case eventid:
	                	matchday.event_id = safeInt(data);
	                	break;
	                case started:
	                	matchday.started = safeBoolean(data);
	                    break;
	                case finished:
	                	matchday.finished = safeBoolean(data);
	                    break;
                    default:
                        break;
	            }
	        }
    	} catch (Exception e)
    	{
	    	// Any exception stops the remaining header tags, and values already set stay in
	    	// matchday; hasError is raised only when logExceptions is true.
	    	if (logExceptions)
	    	{
	    		Logging.Write("comjsonparsecurrentgames", "exception");
	    		hasError = true;
	    	}
    	}
        return;
    }

    public JSONParseCurrentGames()
    {
        super();
        firstDate = "";
        matchday = new Matchday();
    }

    /**
     * Copies odds and partner links onto the match whose match_id equals the entry's matchId. For
     * each entry, the matches are searched in order and only the first one with that id is
     * updated, because the break ends the search. Entries whose id matches no match are skipped.
     * Any exception stops the remaining entries and is always logged; as a static method it cannot
     * set hasError.
     */
    public static void parseMatchesOddsData(final JSONArray arrOdds, final ArrayList<Match> matches)
    {
    	try
    	{
	    	for (int i = 0 ; i < arrOdds.length() ; i++)
	    	{
	    		JSONObject oddsObj = arrOdds.getJSONObject(i);
	    		if (oddsObj.has("matchId"))
	    		{
	    			int matchId = safeInt(oddsObj.getString("matchId"));

	    			for (int k = 0 ; k < matches.size() ; k++)
	    			{
	    				Match match = matches.get(k);
	    				if (match.match_id == matchId)
	    				{
	    					if (oddsObj.has("oddsPartnerDeepLink"))
	    						match.oddPartnerDeepLink = oddsObj.getString("oddsPartnerDeepLink");

	    					if (oddsObj.has("oddsPartnerBaseUrl"))
		    					match.oddPartnerBaseUrl = oddsObj.getString("oddsPartnerBaseUrl");

	    					if (oddsObj.has("oddsData"))
	    					{
	    						if (oddsObj.getJSONObject("oddsData").has("winDrawWin"))
	    						{
	    							JSONObject winDrawWinOdds = oddsObj.getJSONObject("oddsData").getJSONObject("winDrawWin");
	    							// Each outcome (1, x, 2) is copied only when both its odds and
	    							// its link are present, so a half-filled outcome leaves the
	    							// match's previous values in place.
	    							if (winDrawWinOdds.has("1") && winDrawWinOdds.getJSONObject("1").has("odds") && winDrawWinOdds.getJSONObject("1").has("link"))
                                    {
                                        match.odd1 = winDrawWinOdds.getJSONObject("1").getString("odds");
                                        match.odd1Link = winDrawWinOdds.getJSONObject("1").getString("link");
                                    }
	    							if (winDrawWinOdds.has("x") && winDrawWinOdds.getJSONObject("x").has("odds") && winDrawWinOdds.getJSONObject("x").has("link"))
                                    {
                                        match.oddx = winDrawWinOdds.getJSONObject("x").getString("odds");
                                        match.oddxLink = winDrawWinOdds.getJSONObject("x").getString("link");
                                    }
	    							if (winDrawWinOdds.has("2") && winDrawWinOdds.getJSONObject("2").has("odds") && winDrawWinOdds.getJSONObject("2").has("link"))
                                    {
                                        match.odd2 = winDrawWinOdds.getJSONObject("2").getString("odds");
                                        match.odd2Link = winDrawWinOdds.getJSONObject("2").getString("link");
                                    }
	    						}

	    						if (oddsObj.getJSONObject("oddsData").has("matchUrl"))
	    						{
	    							JSONObject matchUrlOdds = oddsObj.getJSONObject("oddsData").getJSONObject("matchUrl");
	    							if (matchUrlOdds.has("link"))
		    							match.oddMatchLink = matchUrlOdds.getString("link");
	    						}
	    					}
	    					break;
	    				}
	    			}
	    		}
	    	}
    	} catch (Exception e)
    	{
	    	Logging.Write("comjsonparsecurrentgames", "exception");
    	}
    }

    @Override
	public void initializeTagMap()
	{
	    // Built lazily once per instance, so both parse and parseEventInfo can call this first
	    // without rebuilding; keys missing from the map are logged as unknown and skipped by both.
	    if (tagMap == null)
	    {
	        tagMap = new HashMap<>();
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
	        tagMap.put("finished", tagNames.finished);
	
	        tagMap.put("expected_lineup_link", tagNames.expected_lineup_link);
	
	        tagMap.put("match_discussion_url", tagNames.match_discussion_link);
	        
	        tagMap.put("match_talk_url", tagNames.match_talk_link);

	        tagMap.put("chatunio_url", tagNames.chatunio_url);

	        tagMap.put("sport_de_voting_url", tagNames.sport_de_voting_url);

            tagMap.put("id", tagNames.match_id);
            tagMap.put("grades", tagNames.match_has_grades);
	    }
	}

    @Override
	public void parse(final JSONArray json, final boolean logExceptions)
    {
    	initializeTagMap();

        try
        {
        	for (int i = 0 ; i < json.length() ; i++)
	        {
                // optJSONObject yields null for padding and non-object entries; in parseMatchDay's
                // rebuilt array, keys "1" and "2" leave index 0 empty, and that slot is skipped
                // here.
                JSONObject obj = json.optJSONObject(i);
                if (obj == null)
                    continue;
	            final Iterator<String> iter = obj.keys();

	            // A fresh Match per object, added to the matchday only after all its keys are
	            // read, so an exception in the middle drops this match while earlier ones stay.
	            Match tmp = new Match(dateHelper);

	            while(iter.hasNext())
	            {
	                String tag = iter.next();
	                tagNames c = tagMap.get(tag);
	                String data = obj.getString(tag);

	                if (c == null)
	                {
	                    Logging.Write("comjsonparsecurrentgames", "tag not known: " + tag + " value " + data);
	                    continue;
	                }

	                switch (c)
		            {
	                    case started:
	                        tmp.has_started = safeBoolean(data);
                            break;
		                case status:
		                    // A status of nok flags an error even when logExceptions is false.
		                    if (data.equalsIgnoreCase("nok"))
		                    {
	                            hasError = true;
		                    	Logging.Write("comjsonparsecurrentgames", "NOK result");
		                    }
		                    break;

		                /* matchday infos */
		                case matchdaykey:
		                	// The day number is stored on the matchday, not the match; it is
		                	// copied to matches after the key loop.
		                	matchday.gameday = safeInt(data);
		                    break;

		                /* match infos */
		                case kickoff:
		                    // Each kickoff stores the full date-time on the match and stretches
		                    // matchday.dates from the first kickoff seen to this one: kickoffs on
		                    // days A, B, C give "A - A", then "A - B", then "A - C". The right end
		                    // is the last kickoff in array order, not necessarily the latest date.
		                    tmp.datetime = dateHelper.formatAnyDate(data, dateHelper.dateFormatWithTimeAndYear);
		                    String tmpdate = dateHelper.formatAnyDate(data, dateHelper.dateFormat);
		                    if (firstDate.length() == 0)
		                    	firstDate = tmpdate;
		                    matchday.dates = firstDate + " - " + tmpdate;
		                    break;
		                case home_id:
		                    tmp.home_id = safeInt(data);
		                    break;
		                case home_name:
		                    tmp.home = data;
		                    break;
		                case guest_id:
		                    tmp.guest_id = safeInt(data);
		                    break;
		                case guest_name:
		                    tmp.guest = data;
		                    break;
		                case home_goals:
		                    tmp.home_goals = safeInt(data);
		                    break;
		                case guest_goals:
		                    tmp.guest_goals = safeInt(data);
		                    break;

		                case expected_lineup_link:
		                	tmp.expected_lineup = data;
		                	Logging.Write("comjsonparsecurrentgames", "lineup: " + data);
		                	break;
		                case match_discussion_link:
		                    tmp.match_discussion = data;
		                	Logging.Write("comjsonparsecurrentgames", "discussion: " + data);
		                	break;
		                case chatunio_url:
		                    tmp.chatunio_url = data;
		                    Logging.Write("comjsonparsecurrentgames", "chatunio: " + data);
		                    break;
		                case sport_de_voting_url:
		                    Logging.Write("comjsonparsecurrentgames", "[deprecated] sport_de_voting_url: " + data);
		                    break;
		                case match_talk_link:
		                	tmp.match_talk = data;
		                	Logging.Write("comjsonparsecurrentgames", "talk: " + data);
		                	break;
                        case match_id:
                            tmp.match_id = safeInt(data);
                            break;
                        case match_has_grades:
                            tmp.has_grades = safeBoolean(data);
                            break;
		                default:
		                    break;
		            }
	            }

	            // Checked after the key loop, so a non-empty blog_va_url replaces
	            // expected_lineup_link whatever order the keys came in; an empty one leaves it
	            // alone.
	            if (obj.has("blog_va_url")) {
	                String data = obj.getString("blog_va_url");
	                if(data.length() > 0)
	                    tmp.expected_lineup = data;
                }

	            // Matches without their own day number take matchday.gameday as it stands now,
	            // which reflects a matchdaykey read in this object or an earlier one.
	            if (tmp.gameday == 0)
	            	tmp.gameday = matchday.gameday;

	            // The per-match voting address is built only when State.accountIsDE() holds and
	            // account info is loaded; it embeds the account's id and the match_id read above.
	            if (State.accountIsDE() && State.accountInfo != null) {
                    tmp.sport_de_motm_url = "https://www.sport.de/fussball/deutschland-bundesliga/spieler-des-spiels?comunio_user_id=" + State.accountInfo.getComid() + "&comunio_match_id=" + tmp.match_id;
                }
                matchday.matches.add(tmp);
	        }
	    } catch (Exception e)
	    {
	    	// parseMatchDay calls this with logExceptions false, so exceptions among its matches
	    	// leave hasError unchanged.
	    	if (logExceptions)
	    	{
	    		Logging.Write("comjsonparsecurrentgames", "exception");
	    		hasError = true;
	    	}
	    }

        return;
    }
    
    public void parseMatchDay(final JSONObject json, final boolean logExceptions)
    {
        try
    	{
	        // Only the first eventinfos entry is read; a missing key or an empty array throws and
	        // skips every later step.
	        JSONArray infos = json.getJSONArray("eventinfos");
	        parseEventInfo(infos.getJSONObject(0), logExceptions);
	        
	        JSONArray nextgames = new JSONArray();
	        JSONObject nextgamesObj = json.getJSONObject("nextgames");

			// Each value is put at the index named by its numeric key, padding skipped indices, so
			// the array follows numeric order rather than key order; a non-numeric key throws
			// NumberFormatException and ends the whole method.
			Iterator<?> keys = nextgamesObj.keys();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				nextgames.put(Integer.parseInt(key), nextgamesObj.get(key));
			}

	        // Passed false, so exceptions inside single matches are neither logged nor flagged.
	        parse(nextgames, false);
		        
			// Odds come last because they are matched onto matches that parse has already added.
			if (json.has("matchesOddsData"))
			{
				JSONArray arrMatchesOddsData = json.getJSONArray("matchesOddsData");
				parseMatchesOddsData(arrMatchesOddsData, matchday.matches);
			}
    	} catch (Exception e)
    	{
	    	if (logExceptions)
	    	{
	    		Logging.Write("comjsonparsecurrentgames", "exception");
	    		hasError = true;
	    	}
    	}
    }

    public Matchday getMatches()
    {
        // Returns the live field, so further parse calls on this instance keep changing what the
        // caller holds.
        return matchday;
    }
}
