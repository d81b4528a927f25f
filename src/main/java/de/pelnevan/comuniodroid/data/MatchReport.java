/*
 * Wraps one match report given as a JSON string and turns it into display data: home and guest
 * player lists, one inflated view per match event, a header line and kickoff details. Every read
 * goes through stringValue, which follows a dotted path such as info.eventInfo.status through
 * nested objects and yields an empty string when any step is missing. The int, long and date
 * readers parse that string. The home and guest team ids are read once in the constructor and then
 * decide which side each event is drawn on.
 */
package de.pelnevan.comuniodroid.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseBase;
import de.pelnevan.comuniodroid.jsonparsers.JSONParsePlayerList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchReport
{
	private int cupId = 0;
	private int gamedayNr = 0;
	/**
	 * Stays null when the constructor's string is not valid JSON; every reader then returns empty
	 * results instead of failing.
	 */
	JSONObject reportJson = null;
	private final DateHelper dateHelper = new DateHelper();

	private int homeTeamId = 0;
	private int guestTeamId = 0;
	
	public MatchReport(int cupId, int gamedayNr, String json)
	{
		this.cupId = cupId;
		this.gamedayNr = gamedayNr;
		
		try
		{
			reportJson = new JSONObject(json);
			
			homeTeamId = intValue("info.eventInfo.homeTeamId");
			guestTeamId = intValue("info.eventInfo.guestTeamId");
			
		} catch (JSONException e)
		{
		}
	}
	
	
	/**
	 * projectTo indexes the grades array: entry 0 holds the home team's players and entry 1 the
	 * guest team's. A missing report, a missing grades key or a JSON error gives an empty list.
	 */
	private ArrayList<Player> loadPlayers(int projectTo)
	{
		ArrayList<Player> players = new ArrayList<>();
		
		if(reportJson == null)
			return players;
		
		if(reportJson.has("grades")==false)
			return players;

		JSONParsePlayerList parser = new JSONParsePlayerList();
		try
		{
			JSONArray teamObjects = reportJson.getJSONArray("grades");
			JSONArray playerObjects = teamObjects.getJSONArray(projectTo);
			parser.parse(playerObjects, false);
			players = parser.getPlayers();			
		} catch (JSONException e)
		{
		}
		
		return players;
	}
	
	
	public ArrayList<Player> GetHomePlayers()
	{
		return loadPlayers(0);
	}

	
	public ArrayList<Player> GetGuestPlayers()
	{
		return loadPlayers(1);
	}
	
	
	/**
	 * Examples: (45, 0) gives 45' and (90, 3) gives 90' +3.
	 */
	private String formatMinute(int minute, int additionalMinute)
	{
		if(additionalMinute == 0)
			return String.format("%d", minute) + "'";
		else
		{
			return String.format("%d' +%d", minute, additionalMinute);
		}
	}
	
	
	/**
	 * Picks a layout from the event type and fills it. The team id is compared only with
	 * homeTeamId, so any other id is drawn on the guest side. Unrecognised types still produce a
	 * general view, so the result is null only for a null event.
	 */
	public View CreateEventView(ActivityBase activity, ViewGroup parent, JSONObject event)
	{
		if(event == null)
			return null;
		
		View eventLayout = null;
		
		String type = stringValue(event, "type");
		if(type.equalsIgnoreCase("substitution"))
		{
			if(intValue(event, "teamId") == homeTeamId)
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_substitution_home,parent, false);
			else
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_substitution_guest,parent, false);
			
			String player1 = stringValue(event, "involvedTradablesData.tradable1.name"); 
			String player2 = stringValue(event, "involvedTradablesData.tradable2.name"); 
			
			String inoutsym = stringValue(event, "involvedTradablesData.tradable1.type"); 
			// tradable1's type says whether the first named player came on or went off; any value
			// other than in counts as going off.
			if(inoutsym.equalsIgnoreCase("in"))
			{
				((TextView) eventLayout.findViewById(R.id.PlayerIn)).setText(player1);
				((TextView) eventLayout.findViewById(R.id.PlayerOut)).setText(player2);
			}
			else
			{
				((TextView) eventLayout.findViewById(R.id.PlayerOut)).setText(player1);
				((TextView) eventLayout.findViewById(R.id.PlayerIn)).setText(player2);
			}
		}
		else if(type.equalsIgnoreCase("card"))
		{
			if(intValue(event, "teamId") == homeTeamId)
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_home,parent, false);
			else
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_guest,parent, false);

			// cards are only given to one player
			String player1 = stringValue(event, "involvedTradablesData.tradable1.name"); 

			String info = stringValue(event, "matchEventInfo.info");
			
			// set card symbol drawable
			if(info.equalsIgnoreCase("yellow"))
				((ImageView) eventLayout.findViewById(R.id.EventSymbol)).setImageResource(R.drawable.shape_rect_yellow);
			else if(info.equalsIgnoreCase("yellowRed"))
				((ImageView) eventLayout.findViewById(R.id.EventSymbol)).setImageResource(R.drawable.shape_rect_yellowred);
			else if(info.equalsIgnoreCase("red"))
				((ImageView) eventLayout.findViewById(R.id.EventSymbol)).setImageResource(R.drawable.shape_rect_red);

			((TextView) eventLayout.findViewById(R.id.Player1)).setText(player1);
			// make player2 invisible
			eventLayout.findViewById(R.id.Player2).setVisibility(View.INVISIBLE);
		}
		else if(type.equalsIgnoreCase("goal"))
		{
			if(intValue(event, "teamId") == homeTeamId)
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_home,parent, false);
			else
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_guest,parent, false);

			String player1 = stringValue(event, "involvedTradablesData.tradable1.name"); 
			String player2 = stringValue(event, "involvedTradablesData.tradable2.name"); 
			String inout = stringValue(event, "involvedTradablesData.tradable1.type");

			((ImageView) eventLayout.findViewById(R.id.EventSymbol)).setImageResource(R.drawable.goals);

			// When tradable1 is the scorer, tradable2 is the assisting player shown with (A);
			// otherwise the roles are swapped and tradable2 is shown as scorer.
			if(inout.equalsIgnoreCase("scorer"))
			{
				((TextView) eventLayout.findViewById(R.id.Player1)).setText(player1);
				if(player2.length()>0)
					((TextView) eventLayout.findViewById(R.id.Player2)).setText(player2 + " (A)");
				else
					eventLayout.findViewById(R.id.Player2).setVisibility(View.INVISIBLE);
			}
			else
			{
				((TextView) eventLayout.findViewById(R.id.Player1)).setText(player2);
				if(player2.length()>0)
					((TextView) eventLayout.findViewById(R.id.Player2)).setText(player1 + " (A)");
				else
					eventLayout.findViewById(R.id.Player2).setVisibility(View.INVISIBLE);
			}
		}
		else if(type.equalsIgnoreCase("penaltyGoal"))
		{
			if(intValue(event, "teamId") == homeTeamId)
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_home,parent, false);
			else
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_guest,parent, false);
			
			((ImageView) eventLayout.findViewById(R.id.EventSymbol)).setImageResource(R.drawable.penalty);

			String player1 = stringValue(event, "involvedTradablesData.tradable1.name");
			((TextView) eventLayout.findViewById(R.id.Player1)).setText(player1);
			((TextView) eventLayout.findViewById(R.id.Player2)).setText(activity.getString(R.string.Penalty));			
		}
		else if(type.equalsIgnoreCase("ownGoal"))
		{
			// if event is own goal of home (scoring for guest)
			if(intValue(event, "teamId") == homeTeamId)
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_guest,parent, false);
			else
				eventLayout = activity.getLayoutInflater().inflate(R.layout.event_home,parent, false);
			
			((ImageView) eventLayout.findViewById(R.id.EventSymbol)).setImageResource(R.drawable.goals);

			String player1 = stringValue(event, "involvedTradablesData.tradable1.name");
			((TextView) eventLayout.findViewById(R.id.Player1)).setText(player1);
			((TextView) eventLayout.findViewById(R.id.Player2)).setText(activity.getString(R.string.OwnGoal));			
		}
		else if(type.equalsIgnoreCase("gameOver"))
		{
			eventLayout = activity.getLayoutInflater().inflate(R.layout.event_general,parent, false);
			((TextView) eventLayout.findViewById(R.id.EventText)).setText(R.string.MatchreportGameOver);
		}
		else
		{
			eventLayout = activity.getLayoutInflater().inflate(R.layout.event_general,parent, false);
			((TextView) eventLayout.findViewById(R.id.EventText)).setText("UNKNOWN EVENT");
		}
		
		// update event timestamp
		TextView eventTime = (TextView) eventLayout.findViewById(R.id.EventTime);
		// Layouts without an EventTime view skip the minute; the rest show formatMinute of minute
		// and additionalMinutes.
		if(eventTime!=null)
			eventTime.setText(formatMinute(intValue(event, "minute"), intValue(event, "additionalMinutes")));

		return eventLayout;
	}

	
	/**
	 * Builds views in the order of the events array; a JSONException stops the loop and returns
	 * the views built so far.
	 */
	public ArrayList<View> CreateEventViews(ActivityBase activity, ViewGroup parent)
	{
		ArrayList<View> eventLayouts = new ArrayList<>();

		try
		{
			if(reportJson != null)
			{
				if(reportJson.has("events"))
				{
					JSONArray events = reportJson.getJSONArray("events");
					
					for(int i = 0; i < events.length(); i++)
					{
						JSONObject event = events.getJSONObject(i);
						
						View view = CreateEventView(activity, parent,  event);
						if(view != null)
							eventLayouts.add(view);
					}
				}
			}
		}
		catch (JSONException e)
		{
		}
		
		return eventLayouts;
	}
	
	
	public Date dateValue(String path)
	{
		String value = stringValue(reportJson, path);
		return dateHelper.dateFromAnyString(value);
	}


	public int intValue(String path)
	{
		return intValue(reportJson, path);
	}


	public long longValue(String path)
	{
		return longValue(reportJson, path);
	}
	
	
	public String stringValue(String path)
	{
		return stringValue(reportJson, path);
	}
	
	
	/**
	 * Parses the string found at path with safeInt; that string is empty when the path does not
	 * resolve.
	 */
	public int intValue(JSONObject object, String path)
	{
		return JSONParseBase.safeInt(stringValue(object, path));
	}
	
	
	public long longValue(JSONObject object, String path)
	{
		return JSONParseBase.safeLong(stringValue(object, path));
	}
	
	
	/**
	 * Splits the path on dots, descends through nested objects for every key but the last, and
	 * returns the last key's value with getString. Example: info.venue.name reads
	 * object.info.venue.name. A null object, a missing key or a non-object step returns an empty
	 * string.
	 */
	public String stringValue(JSONObject object, String split)
	{
		String[] keys = split.split("\\.");
		
		if(object == null)
			return "";
		
		try
		{
			JSONObject innerObj = object;
			for(int i = 0; i <keys.length ; i++)
			{
				final String key = keys[i];
				if(i+1 == keys.length)
					return innerObj.getString(key);
				
				innerObj = innerObj.getJSONObject(key);	
			}
		}
		catch (JSONException e)
		{
			return "";
		}

		return "";
	}
	
	
	public Date dateValue(JSONObject object, String path)
	{
		String value = stringValue(object, path);
		return dateHelper.dateFromAnyString(value);
	}

	
	/**
	 * Joins the formatted kickoff time from info.scheduled.scalar and the venue name with a
	 * vertical bar.
	 */
	public String GetEventInfo()
	{
		Date kickoff = dateValue("info.scheduled.scalar");
		String venue = stringValue("info.venue.name");
		
		return dateHelper.formatDate(kickoff, dateHelper.dateFormatWithTimeAndYear) + " | " +venue;
	}
	
	
	/**
	 * Starts with the gameday and report title. A finished status adds a finished label; running
	 * adds the live minute, with additional minutes when nonzero; any other status adds nothing.
	 */
	public String GetReportHeader(ActivityBase activity)
	{
		String header = activity.getString(R.string.CupGamedayNr, gamedayNr) + ": "+activity.getString(R.string.Matchreport);

		String state = stringValue("info.eventInfo.status");
		
		if(state.equalsIgnoreCase("finished"))
			header += " (" + activity.getString(R.string.MatchreportFinished) + ")";
		else if(state.equalsIgnoreCase("running"))
		{
			int minute = intValue("info.eventInfo.minute");
			int additionalMinutes = intValue("info.eventInfo.additionalMinutes");
			if(additionalMinutes==0)
				header += " (" + activity.getString(R.string.MatchreportLive, minute) + ")";
			else
				header += " (" + activity.getString(R.string.MatchreportLiveAdditional, minute, additionalMinutes) + ")";
		}
		
		return header;
	}
	
	
	public boolean IsFinished()
	{
		String status = stringValue("info.eventInfo.status");
		
		return status.equalsIgnoreCase("finished");
		
	}


	/**
	 * Compares now, in seconds, with info.scheduled.timestamp read as seconds. A kickoff 1,800 s
	 * ago gives 30, and before kickoff the result is negative. Integer division drops partial
	 * minutes.
	 */
	public int MinutesAfterKickoff()
	{
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis() / 1000L;
		long kickOff = longValue("info.scheduled.timestamp");
		
		return (int)((now - kickOff)/60L);
	}
	
}
