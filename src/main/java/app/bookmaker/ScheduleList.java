/*
 * Keeps Matchday entries as a chain in list order: each entry's order field links to the previous
 * entry's eventId, and its sequence field links to the next entry's eventId. insertEntry merges an
 * incoming matchday into an entry that shares any nonzero id. Failing that, it places the matchday
 * beside a neighbour whose link points at its eventId. mergeFrom feeds another list through
 * insertEntry and appends the whole list when nothing links. relinkNeighbors rebuilds the links
 * from the current order. currentId and isLocked record the matchday the backend reports as
 * current.
 */
package app.bookmaker;

import app.matches.Matchday;
import de.pelnevan.comuniodroid.Logging;

import java.util.ArrayList;

public class ScheduleList extends ArrayList {
	/**
	 * Counts entries placed in front of an existing neighbour. mergeFrom overwrites it with the
	 * old size when it appends a whole list.
	 */
	private int frontCount = 0;
	/**
	 * Holds a groupId, not an eventId, so currentIndex matches it against groupId.
	 */
	private int currentId = 0;
	public boolean hasPrev = false;
	public boolean hasNext = false;
	public boolean isLocked = false;

	/**
	 * Linear search by eventId that returns the first hit, or -1 when there is none.
	 */
	public int findIndexById(int id) {
		int i;
		for (i=0;i<this.size();i++) {
			Matchday md = (Matchday)get(i);
			if (id == md.eventId) {
				return i;
			}
		}
		return -1;
	}

	public int getFrontCount() {
		return frontCount;
	}

	public int addEntry(Matchday md) {
		return insertEntry(md, false);
	}

	public int insertEntry(Matchday md, boolean setCurrent)
	{
		// A null entry is rejected before currentId or isLocked can change.
		if (md==null) return -1;

		Matchday curMd;
		int i;

		// set the matchday which is "actual" as far as the backend is concerned
		if (setCurrent) {
			currentId = md.groupId;
			// A locked matchday counts as locked only if the season has not ended.
			this.isLocked = md.locked && !md.seasonEnd;
		}

		if (isEmpty()) {
			this.add(md);
			return 0;
		} else {
			// is id present anywhere in the schedule, easiest case!
			for (i=0; i<size();i++) {
				curMd = (Matchday) this.get(i);
				// Zero means unknown and never matches. Sharing any one nonzero eventId, order or
				// sequence is enough to merge.
				if (
						(curMd.eventId!=0 && curMd.eventId==md.eventId) ||
								(curMd.order!=0 && curMd.order==md.order) ||
								(curMd.sequence!=0 && curMd.sequence==md.sequence)) {
					curMd.merge(md);
					Logging.Write("PlayingSchedule", "Merging existing");
					return i;
				}
			}

			// otherwise insert next to a neighbour that links to this id
			for (i=0; i<size();i++) {
				curMd = (Matchday) get(i);

				// This neighbour's next link names the new matchday, so the new matchday goes
				// right after it.
				if ((curMd.sequence!=0 && curMd.sequence==md.eventId)) {
					add(i+1, md);
					Logging.Write("PlayingSchedule", "Merging add back");
					if (curMd.eventId==0) curMd.eventId = md.order;
					return i+1;
				}

				// This neighbour's previous link names the new matchday, so the new matchday goes
				// in front of it, shifting the neighbour one place up.
				if ((curMd.order!=0 && curMd.order==md.eventId)) {
					this.add(i, md);
					frontCount++;
					Logging.Write("PlayingSchedule", "Merging add front");
					if (curMd.eventId==0) curMd.eventId = md.sequence;
					return i;
				}
			}

			Logging.Write("PlayingSchedule", "could not find any matching id");
		}

		// Returned for null input and for a matchday that neither merges nor links; an empty list
		// always takes the entry at index 0.
		return -1;
	}


	public void mergeFrom(ScheduleList other) {
		Logging.Write("PlayingSchedule", "merge size before: "+size());
		if (other==null) return;
		if (other.isEmpty()) return;

		if (isEmpty()) {
			addAll(other);
			Logging.Write("PlayingSchedule", "merge size after: "+size());
			return;
		}

		int i,j;
		int firstSuccess = -1;
		// Offers each entry of other in order and remembers the index of the first one that merged
		// or linked.
		for (i=0;i<other.size();i++) {
			j = addEntry((Matchday)other.get(i));

			if (j>=0) {
				if (firstSuccess<0)  {
					firstSuccess = i;
					Logging.Write("PlayingSchedule", "first success "+firstSuccess);
				}
			}
		}

		// Offers the entries from firstSuccess back to index 0 again, so earlier entries can
		// attach to later ones. For other = [A, B] where only B fit the first time, firstSuccess
		// is 1: B merges with itself, then A can link to B.
		for (i=firstSuccess;i>=0;i--) {
			addEntry((Matchday)other.get(i));
		}

		// nothing matched: link and append the other list after the last entry
		if (firstSuccess<0) {
			// When nothing fits, the last entry and other's first entry are linked both ways. The
			// rest of other keeps its own links.
			Matchday m0 = (Matchday)get(size()-1);
			Matchday m1 = (Matchday)other.get(0);

			m0.sequence = m1.eventId;
			m1.order = m0.eventId;
			frontCount = size();
			addAll(other);
			Logging.Write("PlayingSchedule", "adding all after last");
		}

		Logging.Write("PlayingSchedule", "merge size after: "+size());
	}

	// removes the first entry whose id repeats the one before it
	public void removeConsecutiveDuplicate() {
		if (size()>0) {
			int eid_old = ((Matchday)this.get(0)).eventId;
			int eid_cur;
			for (int i=1;i<this.size();i++) {
				eid_cur = ((Matchday)this.get(i)).eventId;
				if (eid_cur == eid_old) {
					this.remove(i);
					break;
				}
				eid_old = eid_cur;
			}
		}
	}



	public void relinkNeighbors()
	{
		int j;
		// Interior entries take both links from their neighbours. For eventIds [10, 20, 30], the
		// entry 20 gets order 10 and sequence 30.
		for (j=1;j<size()-1;j++) {
			((Matchday)get(j)).order = ((Matchday)get(j-1)).eventId;
			((Matchday)get(j)).sequence = ((Matchday)get(j+1)).eventId;
		}

		// The ends have one neighbour each. The first entry's order and the last entry's sequence
		// keep their old values, and a one-entry list is left unchanged.
		if (size()>=2) {
			((Matchday)get(this.size()-1)).order = ((Matchday)get(this.size()-2)).eventId;
			((Matchday)get(0)).sequence = ((Matchday)get(1)).eventId;
		}

		// for debugging
		for (j=0;j<this.size();j++) {
			Logging.Write("PlayingSchedule", "p "+((Matchday)get(j)).order+" c "+((Matchday)get(j)).eventId+" n "+((Matchday)get(j)).sequence);
		}
	}

	public int getCurrentId() {
		return currentId;
	}

	/**
	 * Returns the index of the matchday the backend marked current, or -1 when none is held.
	 */
	public int currentIndex() {
		for (int i=0;i<size();i++) {
			if (((Matchday)get(i)).groupId == currentId) return i;
		}
		return -1;
	}
}
