package de.pelnevan.comuniodroid.compat;

import androidx.annotation.Nullable;

import de.pelnevan.comuniodroid.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Holds indices into players, so sorting and filtering reorder only these indices and never the
 * players list.
 */
public class SortedPlayerlist extends ArrayList<Integer> {

    /**
     * With null players the index list stays empty and sort() does nothing.
     */
    public SortedPlayerlist(@Nullable ArrayList<Player> players) {
	this.players = players;
	if (players != null) {
	    for (int i = 0; i < players.size(); i++) {
		add(i);
	    }
	}
    }

    private ArrayList<Player> players;

    /**
     * Removes all entries that the given filter does not keep
     */
    public void filter(SortedPlayerListFilter filter) {
	// Removing through the iterator avoids a ConcurrentModificationException.
	Iterator<Integer> iter = iterator();
	while (iter.hasNext()) {
	    Integer idx = iter.next();
	    if (!filter.keep(players.get(idx)))
		iter.remove();
	}
    }

    /**
     * Gets a item from the sorted list. (usually used from adapter)
     * 
     * @param arrayIdx the sorted position of the item
     * @return the player item sorted at the given position or null
     */
    public Player getByListIdx(int arrayIdx) {
	// An index at or past the end yields null instead of throwing.
	if (arrayIdx < size()) {
	    int playerIdx = get(arrayIdx);
	    if (playerIdx < players.size())
		return players.get(playerIdx);
	}
	return null;
    }

    /**
     * Gets an item from the unsorted player list
     * 
     * @param playerIdx the position of the player in the unsorted list
     * @return the item or null
     */
    public Player getByPlayerIdx(int playerIdx) {
	if (playerIdx < players.size()) {
	    return players.get(playerIdx);
	}
	return null;
    }

    public void sort() {
	// Uses the static sort settings of Player.
	sort(Player.sortMode, Player.sortFromLineup);
    }

    public void sort(final int mode, final boolean fromLineup) {
	if (players == null)
	    return;
	// Collections.sort is stable, so players that compare equal keep their previous order.
	Collections.sort(this, new Comparator<Integer>() {
	    @Override
	    public int compare(Integer lhs, Integer rhs) {
		return players.get(lhs).compareTo(players.get(rhs), mode, fromLineup);
	    }
	});
    }

}
