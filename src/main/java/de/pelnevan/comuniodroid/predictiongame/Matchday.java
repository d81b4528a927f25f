/*
 * Groups the matches of one gameday and merges in a copy of the same gameday loaded from another
 * source. Merge combines the header fields and the matches present in both copies. SetViewIds
 * links consecutive rows by view id, and compareTo orders gamedays by the kickoff of their first
 * match.
 */
package de.pelnevan.comuniodroid.predictiongame;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Matchday implements Comparable<Matchday>
{
	public int gameday = 0;
	public int event_id = 0;
	public int event_next_id = 0;
	public int event_prev_id = 0;

	public String title = "";
	public String dates = "";
	public String event = "";
	public boolean started = false;
	public boolean finished = false;

	public final ArrayList<Match> matches = new ArrayList<>();

	/**
	 * exact is set when m came as an event and this did not. It lets m's non-empty header texts,
	 * and its matches' dates and links, replace this one's. Matches are paired by match_id, and
	 * matches found only in m are not added. event_id is copied in either direction when one side
	 * is 0.
	 */
	public void Merge(Matchday m)
	{
		boolean exact = false;

		if(this.gotAsEvent == false && m.gotAsEvent == true)
			exact = true;

		if (m.gotAsEvent == true)
			this.gotAsEvent = true;

		if (m.gotAsPrediction == true)
			this.gotAsPrediction = true;

		if (this.event_id == 0) 		this.event_id = m.event_id;
		if (m.event_id == 0) 			m.event_id = this.event_id;
		if (this.gameday == 0) 			this.gameday = m.gameday;
		if ((exact || this.event.length() == 0) && (m.event.length() > 0)) 				this.event = m.event;
		if ((exact || this.title.length() == 0) && (m.title.length() > 0)) 				this.title = m.title;
		if ((exact || this.dates.length() == 0) && (m.dates.length() > 0))				this.dates = m.dates;

		//update new/old matches
		for (Match mm : m.matches)
		{
            for (Match mo : this.matches)
			{
				if(mo.match_id == mm.match_id)
				{
					mo.Merge(mm, exact);
				}
			}
		}
	}
 
    public void SetViewIds()
    {
    	// Uses the same formulas as Match.CreateLayout, so these ids point to the inflated rows.
    	for(int i = 0; i < this.matches.size(); ++i)
    	{
    		this.matches.get(i).viewId = this.matches.get(i).home_id + 1000;
    		this.matches.get(i).tipViewId = this.matches.get(i).home_id + 2000;
    	}
    	
    	// Each row points to the next one, and the last keeps its previous nextViewId; with zero
    	// or one match this loop does not run.
    	for(int i = 0; i < this.matches.size()-1; ++i)
    	{
    		this.matches.get(i).nextViewId = this.matches.get(i+1).viewId;
    		this.matches.get(i).tipNextViewId = this.matches.get(i+1).tipViewId;
    	}
    }

	public boolean gotAsEvent = false;
	public boolean gotAsPrediction = false;


	@Override
	public int compareTo(@NonNull Matchday o) {
		// Falls back to event_id when either gameday has no matches, or when the first match's
		// datetime is not a JSON object with a numeric timestamp.
		if(this.matches.isEmpty() || o.matches.isEmpty())
		{
			return Integer.compare(this.event_id, o.event_id);
		}

		try
		{
			JSONObject json_otherdate = new JSONObject(o.matches.get(0).datetime);
			JSONObject json_thisdate = new JSONObject(this.matches.get(0).datetime);
			return Long.compare(json_thisdate.getLong("timestamp"), json_otherdate.getLong("timestamp"));
		}

		catch (JSONException e)
		{
			return Integer.compare(this.event_id, o.event_id);
		}

	}
}
