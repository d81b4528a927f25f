/*
 * Ordered list of matchdays assembled from partial responses, where each Matchday carries its own
 * event id and its neighbours' ids. A single matchday is merged into an entry sharing any of those
 * three ids, or inserted beside an entry that points to it. A whole schedule is merged day by day
 * and appended after the last entry if nothing links up. SetPrevAndNext rewrites neighbour ids
 * from list order. Merging with isCurrentDay records the current gameday and whether it is
 * running.
 */
package de.pelnevan.comuniodroid.data;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

import java.util.ArrayList;

public class PlayingSchedule extends ArrayList<Matchday>
{
	private static final long serialVersionUID = -2879972824821062476L;
	/**
	 * Incremented on each insertion in front of an entry; set to the old size when a whole
	 * schedule is appended.
	 */
	private int currentIndex = 0;
	private int currentDay = 0;		// which day is currently being played
	public boolean gotPredictions = false;
	public boolean gotPredictionStandings = false;
	public boolean gamedayIsRunning = false;

	/**
	 * Linear search returning the first position with that event id, or -1.
	 */
	public int GetArrayIdEventId(int event_id)
	{
		for(int i = 0; i < size(); ++i)
		{
			if(event_id == get(i).event_id)
				return i;
		}
		return -1;
	}
	
	public void Merge(PlayingSchedule s)
	{
		Logging.Write("PlayingSchedule", "merge size before: " + size());
		if (s == null)
			return;
		if (s.isEmpty())
			return;
			
		if (isEmpty())
		{
			addAll(s);
			Logging.Write("PlayingSchedule", "merge size after: " + size());
			return;
		}

		// Position in s of the first day that merged or was inserted, or -1 if none linked.
		int first = -1;
		for(int i = 0; i < s.size(); ++i )
		{
			if(0 <= Merge(s.get(i)))
			{
				if(first < 0)
				{
					Logging.Write("PlayingSchedule", "first success " + i);
					first = i;
				}
			}
		}
		// Days before the first linked one could not attach earlier because their neighbour was
		// missing. Example: the list holds day 5 with prev 4 and s = [2,3,4]. Day 4 goes in front,
		// and walking back then places 3 and 2.
		for(int i = first; i >= 0; --i)
		{
			Merge(s.get(i));
		}
		
		// Nothing connected, so the last entry and s's first day are linked to each other and s is
		// appended.
		if(first < 0)
		{
			Matchday l = get(size() - 1);
			Matchday f = s.get(0);
			l.event_next_id = f.event_id;
			f.event_prev_id = l.event_id;
			currentIndex = size();
			addAll(s);
			Logging.Write("PlayingSchedule", "adding all after last");
		}
		Logging.Write("PlayingSchedule", "merge size after: " + size());
	}
	
	/**
	 * Removes only the first adjacent pair with equal ids; duplicates that are not neighbours are
	 * never found.
	 */
	public void RemoveDoubles()
	{
		if(size() > 0)
		{
			int lastId = get(0).event_id;
			for(int i = 1; i < size(); ++i)
			{
				int newId = get(i).event_id;
				if(newId == lastId)
				{
					remove(i);
					return;
				}
				lastId = newId;
			}
		}
	}
	
	public void SetPrevAndNext()
	{
		// Interior entries get both neighbours; the first entry's prev and the last entry's next
		// keep their old values.
		for(int i = 1; i < size() - 1; ++i)
		{
			get(i).event_prev_id = get(i - 1).event_id;
			get(i).event_next_id = get(i + 1).event_id;
		}
		if(size() >= 2)
		{
			get(size() - 1).event_prev_id = get(size() - 2).event_id;
			get(0).event_next_id = get(1).event_id;
		}
		
		for(int i = 0; i < size(); ++i)
			Logging.Write("PlayingSchedule", "p " + get(i).event_prev_id + " c " + get(i).event_id + " n " + get(i).event_next_id);
	}
	
	public int Merge(Matchday match)
	{
		return Merge(match, false);
	}
	
	/**
	 * Returns the position where match now sits, or -1 if it could not be placed.
	 */
	public int Merge(Matchday match, boolean isCurrentDay)
	{
		if(match == null)
			return -1;
		
		// This bookkeeping happens even when the match is later not placed.
		if (isCurrentDay)
		{
			currentDay = match.gameday;
			gamedayIsRunning = match.started && !match.finished;
		}
		
		if(isEmpty())
		{
			add(match);
			return 0;
		}
		
		for(int i = 0; i < size(); ++i)
		{
			Matchday l = get(i);
			Logging.Write("PlayingSchedule", "iC " + l.event_id + " " + match.event_id);
			Logging.Write("PlayingSchedule", "iP " + l.event_prev_id + " " + match.event_prev_id);
			Logging.Write("PlayingSchedule", "iN " + l.event_next_id + " " + match.event_next_id);
			// Zero means an unknown id, so two zeros never count as a match.
			if(
				((l.event_id != 0) && (l.event_id == match.event_id))
			||
				((l.event_prev_id != 0) && (l.event_prev_id == match.event_prev_id))
			||
				((l.event_next_id != 0) && (l.event_next_id == match.event_next_id)))
			{
				l.Merge(match);
				Logging.Write("PlayingSchedule", "Merging existing");
				return i;
			}				
		}
		
		for(int i = 0; i < size(); ++i)
		{
			Matchday l = get(i);
			if((l.event_next_id != 0) && (l.event_next_id == match.event_id))
			{
				// Insert after the predecessor; a predecessor without an id takes the match's prev
				// id.
				add(i + 1, match);
				Logging.Write("PlayingSchedule", "Merging add back");
				if(l.event_id == 0)
					l.event_id = match.event_prev_id; 
				return i + 1;
			}
			if((l.event_prev_id != 0) && (l.event_prev_id == match.event_id))
			{
				add(i, match);
				// Entries shift right, so the stored index moves with them.
				++currentIndex;
				Logging.Write("PlayingSchedule", "Merging add front");
				if(l.event_id == 0)
					l.event_id = match.event_next_id;
				return i;
			}
		}
		Logging.Write("PlayingSchedule", "could not find any matching id");
		return -1;
	}
	
	public int GetCurrentIndex()
	{
		return currentIndex;
	}
	
	public int getCurrentDay()
	{
		return currentDay;
	}
}
