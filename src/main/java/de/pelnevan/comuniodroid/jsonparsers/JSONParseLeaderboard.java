/*
 * Parses a leaderboard JSON array into Manager objects and collects live-score Player entries from
 * each manager's nested events. parse walks every manager object through one shared tag map, hands
 * badgesInfo and events arrays to parseBadges and parseEvents, passes tradables text to a separate
 * player-list parser, and finally sorts the managers. Badges are stored on their own manager,
 * while the event players of all managers go into the one livescorePlayers list. parse clears both
 * lists and hasError first, so each call replaces the previous result. FillChanges is a separate
 * static step that assigns current and previous positions to a board that is already in order.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Manager;
import de.pelnevan.comuniodroid.ManagerBadge;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.State;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseLeaderboard extends JSONParseBase
{
    /**
     * Both lists are filled only by parse and returned as they are by the getters, so a later
     * parse call clears what callers already hold.
     */
    private final ArrayList<Manager> managers;
    private final ArrayList<Player> livescorePlayers;

    public boolean fromSearch;
    
	/**
	 * Account id from the constructor argument or from the loaded account info; -1 when no account
	 * info exists.
	 */
	private int comId;


	/**
	 * Expects the board in current order, as parse leaves it. Each manager gets curPos from its
	 * 1-based index, and prevPoints as points minus lastdayPoints, so 50 points with 12 on the
	 * last day gives 38. With usePrevPointsInSort set, the list is sorted and the new indices
	 * become prevPos; the flag is then cleared and a final sort restores the normal order. A null
	 * board is ignored, and an empty one changes nothing.
	 */
	public static void FillChanges(final ArrayList<Manager> boardToFill)
	{
        if (boardToFill == null)
        	return;

        // set curPos
        for (int i = 0 ; i < boardToFill.size() ; i++)
        {
            Manager man = boardToFill.get(i);
            man.curPos = i + 1;
            man.prevPoints = man.points - man.lastdayPoints;
            man.usePrevPointsInSort = true;
        }
        Collections.sort(boardToFill);
Logging.Write("SORTED");
        // set prevPos
        for (int i = 0 ; i < boardToFill.size() ; i++)
        {
        	Manager man = boardToFill.get(i);
            man.prevPos = i + 1;
            man.usePrevPointsInSort = false;
        }
        Collections.sort(boardToFill);
	}

	/**
	 * Reads each badge object into a ManagerBadge on the given manager. It uses tagMap without
	 * building it, so parse's initializeTagMap call must come first. An exception ends the
	 * remaining badges but keeps those already added, and does not set hasError.
	 */
	private void parseBadges(final Manager manager, final JSONArray badgesInfo)
	{
		try
		{
	        for (int i = 0 ; i < badgesInfo.length() ; i++)
	        {
		        final JSONObject obj = badgesInfo.getJSONObject(i);
		        final Iterator<String> iter = obj.keys();
	
		        ManagerBadge tmp = new ManagerBadge();
		        while (iter.hasNext())
		        {
		            String tag = iter.next();
		            tagNames c = tagMap.get(tag);
		            String data = obj.getString(tag);
	
		            if (c == null)
		            {
		                Logging.Write("JSONParseLeaderboard", "tag not known: " + tag + " value " + data);
		                continue;
		            }
		            switch (c)
		            {
		                case id:
		                	tmp.id = safeInt(data);
		                	break;
	                    case badgeamount:
	                    	tmp.amount = safeInt(data);
	                    	break;
	                    case badgename:
	                    	tmp.name = data;
	                    	break;
	                    default:
	                        break;
		            }
		        }
	            manager.badges.add(tmp);
	        }
		} catch (Exception e)
		{
			Logging.Write("JSONParseLeaderboard", "could not parse badge");
		}
	}

    /**
     * Builds one Player per event object and adds it to livescorePlayers only when it got a
     * non-zero id, so objects without an id are dropped. Like parseBadges, it relies on tagMap
     * already being built and stops at the first exception, keeping earlier players.
     */
    private void parseEvents(final Manager manager, final JSONArray events)
    {
    	try
    	{
	        for (int i = 0 ; i < events.length() ; i++)
	        {
		        final JSONObject obj = events.getJSONObject(i);
		        final Iterator<String> iter = obj.keys();

	            Player loPlayer = new Player(dateHelper);
		        while (iter.hasNext())
		        {
		            String tag = iter.next();
		            tagNames c = tagMap.get(tag);
		            String data = obj.getString(tag);
	
		            if (c == null)
		            {
		                Logging.Write("JSONParseLeaderboard", "tag not known: " + tag + " value " + data);
		                continue;
		            }
		            switch (c)
		            {
		                case id:
		                	loPlayer.id = safeInt(data);
		                	break;
		                case name:
		                // "name" maps to badgename in the tag map, so event names arrive through
		                // both cases; the HTML entity &#039; is turned into an apostrophe before
		                // the name is stored.
		                case badgename:
		                    try {
		                        byte[] utf8 = data.getBytes("UTF-8");
		                        data = new String(utf8, "UTF-8");
		                        data = data.replace("&#039;", "'");
		                        loPlayer.name = data;
		                    } catch (UnsupportedEncodingException ignored) {
		                    	Logging.Write("JSONParseLeaderboard", "EXCEPTION");
		                    }
		                    break;
		                case eventplayer:
		                	if (data.length() > 0)
		                	{
		                		if (data.equalsIgnoreCase("goal"))
		                		{
		                			// -10000 marks an unset goal count: a first goal sets it to 1,
		                			// and any later one adds one.
		                			if (loPlayer.last_goals == -10000)
		                				loPlayer.last_goals = 1;
		                			else
		                				loPlayer.last_goals = loPlayer.last_goals + 1;
		                		}
		                		Logging.Write("JSONParseLeaderboard", "EVENT: " + data);
		                	}
		                	break;
		                case points:
		                    // The points text carries the score type: "8*" is a substitute with 8,
		                    // "(4)" scored while not in the lineup with 4, "-" did not score with
		                    // 0, and anything else scored. The star is tested first, so a value
		                    // with both marks counts as substitute.
		                    if (data.contains("*"))
		                    {
		                        loPlayer.scoreType = Player.scoretype.substitute;
		                        data = data.replace("*", "");

		                    }
		                    else
		                    if (data.contains("("))
		                    {
		                        loPlayer.scoreType = Player.scoretype.scoredbutnotinlineup;
		                        data = data.replace("(", "").replace(")", "");

		                    }
		                    else
		                    if (data.compareTo("-") == 0)
		                    {
		                    	loPlayer.scoreType = Player.scoretype.didnotscore;
		                        data = "0";
		                    }
		                    else
		                        loPlayer.scoreType = Player.scoretype.scored;
		                    loPlayer.last_points = safeInt(data);
		                    Logging.Write("JSONParseLeaderboard", "lastpoints: " + data);
		                    break;
		                case inlineup:
		                    // The starter key may hold true, false or substitute; an empty value
		                    // keeps the defaults, and unknown values are only logged.
		                    if (data.length() == 0)
		                    	break;
		                    if (data.equalsIgnoreCase("true"))
		                    {
		                        loPlayer.inlineup = true;
		                        loPlayer.substitute = false;
		                    }
		                    else if (data.equalsIgnoreCase("false")) {
		                        loPlayer.inlineup = false;
		                        loPlayer.substitute = false;
		                    }
		                    else if (data.equalsIgnoreCase("substitute")) {
		                        loPlayer.inlineup = false;
		                        loPlayer.substitute = true;
		                    }
		                    else
		                    	Logging.Write("JSONParseLeaderboard", "unknown value for starter: " + data);
		                    break;
		                default:
		                    break;
		            }
		        }
		        
	        	if (loPlayer.id != 0)
	        		livescorePlayers.add(loPlayer);
	        }
    	} catch (Exception e)
    	{
    		Logging.Write("JSONParseLeaderboard", "could not parse event");
    	}
    }

    public JSONParseLeaderboard()
    {
        super();
        managers = new ArrayList<>();
        livescorePlayers = new ArrayList<>();
        comId = -1;
        fromSearch = false;

        // Without account info the id stays -1.
        if (State.accountInfo != null)
        	comId = State.accountInfo.getComid();
    }

    public JSONParseLeaderboard(final int comid)
    {
        super();
        managers = new ArrayList<>();
        livescorePlayers = new ArrayList<>();
        fromSearch = false;

        comId = comid;
    }

    public ArrayList<Manager> getBoard()
    {
        return managers;
    }
    public ArrayList<Player> getLivescorePlayers()
    {
        return livescorePlayers;
    }

	@Override
	public void initializeTagMap()
	{
	    // Built once. Several keys share a tag: id and userid both give the manager id, lastpoints
	    // and lastPoints both give lastdayPoints, and name maps to badgename, so badge and event
	    // names go through the same case.
	    if (tagMap == null)
	    {
	        tagMap = new HashMap<>();
	        tagMap.put("num", tagNames.num);
	        tagMap.put("id", tagNames.id);
	        tagMap.put("userid", tagNames.id);
	        tagMap.put("username", tagNames.username);
	        tagMap.put("points", tagNames.points);
	        tagMap.put("teamscore", tagNames.teamvalue);
	        tagMap.put("livepoints", tagNames.livepoints);
	        tagMap.put("type", tagNames.type);
	        tagMap.put("teamType", tagNames.teamType);
	        tagMap.put("lastpoints", tagNames.lastPoints);
	        tagMap.put("lastPoints", tagNames.lastPoints);
	        tagMap.put("negativebudget", tagNames.negativebudget);
	        tagMap.put("lastEventId", tagNames.lastEventId);
	        tagMap.put("blocked", tagNames.blocked);
	        tagMap.put("starter", tagNames.inlineup);
	
	        tagMap.put("events", tagNames.events);
	        tagMap.put("eventgame", tagNames.eventgame);
	        tagMap.put("eventname", tagNames.eventname);
	        tagMap.put("eventplayerid", tagNames.eventplayerid);
	        tagMap.put("eventplayer", tagNames.eventplayer);
	        
	        tagMap.put("badgesInfo", tagNames.badgesInfo);
	        tagMap.put("amount", tagNames.badgeamount);
	        tagMap.put("name", tagNames.badgename);

	        tagMap.put("tradables", tagNames.tradables);
	        tagMap.put("firstname", tagNames.firstname);
	        tagMap.put("lastname", tagNames.lastname);
	        tagMap.put("login", tagNames.login);
	    
	        tagMap.put("none", tagNames.none);
	        tagMap.put("error", tagNames.error);
	    }
	}

	@Override
	public void parse(final JSONArray json, final boolean logExceptions)
	{
		initializeTagMap();

		// Reset before parsing, so each call replaces the previous result instead of appending to
		// it.
		managers.clear();
		livescorePlayers.clear();

		hasError = false;

	    try
	    {
	        Logging.Write("JSONParseLeaderboard", "Manager: " + json.length());

	        for (int i = 0 ; i < json.length() ; i++)
	        {
	            final JSONObject obj = json.getJSONObject(i);
	            final Iterator<String> iter = obj.keys();
	            Manager tmp_manager = new Manager();
	            String firstname = null;
	            String lastname = null;
	            
	            while (iter.hasNext())
	            {
	                final String tag = iter.next();
	                final tagNames c = tagMap.get(tag);
                    // badgesInfo and events hold arrays, so they are dispatched before getString
                    // reads the value as text.
                    if (c == tagNames.badgesInfo)
                    {
                        parseBadges(tmp_manager, obj.getJSONArray(tag));
                        continue;
                    }
                    else if (c == tagNames.events)
                    {
                    	parseEvents(tmp_manager, obj.getJSONArray(tag));
                    	continue;
                    }

                    final String data = obj.getString(tag);

	                if (c == null)
	                {
	                    Logging.Write("JSONParseLeaderboard", "tag not known: " + tag + " value " + data);
	                    continue;
	                }
	                
	                switch (c)
		            {
	                    case num:
	                        tmp_manager.listnum = safeInt(data);
	                        break;
	                    case id:
	                        tmp_manager.userid = safeInt(data);
	                        break;
	                    case username:
	                    	tmp_manager.name = data;
	                    	break;
	                    case points:
	                    	tmp_manager.points = safeInt(data);
	                        break;
	                    case teamvalue:
	                    	tmp_manager.teamvalue = safeInt(data);
	                        break;
	                    case type:
	                        // Case-insensitive: PRO gives 2, PLUS gives 1, and any other value
	                        // gives 0.
	                        if (data.compareToIgnoreCase("PRO") == 0)
	                            tmp_manager.type = 2;
	                        else if (data.compareToIgnoreCase("PLUS") == 0)
	                            tmp_manager.type = 1;
	                        else
	                            tmp_manager.type = 0;
	                        break;
	                    case lastPoints:
	                    	tmp_manager.lastdayPoints = safeInt(data);
	                        break;
	                    case livepoints:
	                    	tmp_manager.livepoints = data;
	                        break;
	                    case negativebudget:
	                    	// Any non-zero number counts as true.
	                    	tmp_manager.negativeBudget = safeInt(data) != 0;
	                        break;
	                    case blocked:
	                    	tmp_manager.blocked = safeInt(data) != 0;
	                        break;
	                    case tradables:
	                        // tradables arrives as text and goes to a separate player-list parser,
	                        // called with logExceptions false.
	                        JSONParsePlayerList tmpParser = new JSONParsePlayerList();
	                        tmpParser.parse(data, false);
	                        tmp_manager.playerList = tmpParser.getPlayers();
	                        break;

	                    case firstname:
	                    	firstname = data;
	                        break;
	                    case lastname:
	                    	lastname = data;
	                        break;
	                        
	                    case login:
	                    	tmp_manager.login = data;
	                        break;
	                    
	                    case error:
		                    Logging.Write("JSONParseLeaderboard", "error: " + data);
		                    break;
	                    default:
	                        break;
	                }
	            }

	            // A full name from firstname and lastname replaces username, but only when both
	            // were given.
	            if (firstname != null && lastname != null)
	            	tmp_manager.name = firstname + " " + lastname;
	            
	            // Checked after the key loop, so a teamType containing PRO or PLUS overrides type
	            // whatever the key order; the check is case-sensitive, and a teamType with neither
	            // keeps the type value.
	            if (obj.has("teamType"))
	            {
	            	String type = obj.getString("teamType");
	            	if (type.contains("PRO"))
	            		tmp_manager.type = 2;
	            	else if (type.contains("PLUS"))
	            		tmp_manager.type = 1;
	            }
	            // Added only after all keys are read, so an exception in the middle drops this
	            // manager and every later one.
	            managers.add(tmp_manager);
	        }
	    } catch (final Exception e)
	    {
	    	// hasError was reset at the start, so with logExceptions false a failed parse still
	    	// reports no error.
	    	if (logExceptions)
	    	{
	    		Logging.Write("JSONParseLeaderboard", "exception");
	    		hasError = true;
	    	}
	    }

        // Sorted even after an exception, using Manager's own ordering; FillChanges turns this
        // order into curPos.
        Collections.sort(managers);
        return;
	}
}
