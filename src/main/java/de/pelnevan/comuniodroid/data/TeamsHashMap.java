/*
 * Caches player lists per manager, grouped by league, together with the time each list was stored
 * so that old entries can be dropped. Each league id maps to a TeamArray whose entries pair a
 * millisecond timestamp with the team. putTeam creates a league's array on first use and stamps
 * the current time, getTeam reads the team back, and invalidateOlderThan removes entries older
 * than a cutoff. Overloads without a league id use league 0. Every public method is synchronized
 * on the instance, so callers on different threads share one consistent map.
 */
package de.pelnevan.comuniodroid.data;

import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * wrapper collection to maintain team for different leagues
 */
public class TeamsHashMap {
	// refresh invalidated interval
	public static final int INVALIDATE_OLD_TEAMS_SECONDS = 3 * 60;

	/**
	 * Maps league id to TeamArray; arrays are removed only all at once by invalidateAll, so a
	 * league whose entries have all expired keeps an empty array.
	 */
	private final Hashtable<Long, TeamArray> teamArrays = new Hashtable<>();

	@Nullable
	public synchronized ArrayList<Player> getTeam(int uid) {
		return getTeam(uid, 0, false);
	}

	public synchronized boolean hasManager(int uid) {
		return hasManager(uid, 0);
	}

	public synchronized void invalidateAll() {
		teamArrays.clear();
	}

	public synchronized void invalidateOlderThan(int seconds) {
		// Cutoff timestamp: with seconds = 180, any entry stored more than 180000 ms before now is
		// deleted.
		long maxAge = Calendar.getInstance().getTimeInMillis() - seconds * 1000L;

		for (Long leagueId : teamArrays.keySet()) {
			TeamArray teamArray = getTeamArray(leagueId);

			if (teamArray == null)
				continue;

			for (int i = 0; i < teamArray.size(); ) {
				int key = teamArray.keyAt(i);

				if (teamArray.get(key) != null) {
					long valueAge = teamArray.get(key).first;
					if (valueAge < maxAge) {
						teamArray.delete(key);
						continue; // do not increment if we delete stuff
					}
				}
				i++;
			}
		}
	}

	public synchronized void putTeam(int uid, ArrayList<Player> team) {
		putTeam(uid, 0, team);
	}

	@Nullable
	public synchronized ArrayList<Player> getTeam(int uid, long leagueId) {
		return getTeam(uid, leagueId, false);
	}

	public synchronized boolean hasManager(int uid, long leagueId) {
		TeamArray teamArray = getTeamArray(leagueId);

		if (teamArray != null && teamArray.indexOfKey(uid) >= 0) {
			return true;
		}

		return false;
	}

	@Nullable
	public synchronized ArrayList<Player> getTeam(int uid, long leagueId, boolean prune) {
		// Pruning uses the same 180-second window as INVALIDATE_OLD_TEAMS_SECONDS before the
		// lookup, so an expired team yields null rather than old data.
		if(prune) {
			invalidateOlderThan(3 * 60);
		}
		if (hasManager(uid, leagueId)) {
			TeamArray teamArray = getTeamArray(leagueId);
			if (teamArray != null) {
				return teamArray.get(uid).second;
			}
		}
		return null;
	}

	public synchronized void putTeam(int uid, long leagueId, ArrayList<Player> team) {
		// Null or empty teams are not stored, so hasManager stays false for that uid and getTeam
		// returns null, just as for a manager that was never cached.
		if (team == null || team.isEmpty())
			return;

		TeamArray teamArray = getTeamArray(leagueId);
		if (teamArray == null) {
			teamArrays.put(leagueId, new TeamArray());

			teamArray = getTeamArray(leagueId);
			if (teamArray == null) {
				// should not happen
				Logging.Write("TeamsHashMap", "could not create array");
				return;
			}
		}

		Calendar now = Calendar.getInstance();
		// Replaces any earlier entry for the uid and restarts its age.
		teamArray.put(uid, new Pair<>(now.getTimeInMillis(), team));
	}


	@Nullable
	private synchronized TeamArray getTeamArray(long leagueId) {
		if (teamArrays.containsKey(leagueId))
			return teamArrays.get(leagueId);

		return null;
	}
}
