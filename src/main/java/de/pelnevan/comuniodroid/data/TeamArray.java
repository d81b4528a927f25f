/*
 * Sparse map from an int key to a pair of a long and a player list.
 */
package de.pelnevan.comuniodroid.data;

import android.util.Pair;
import android.util.SparseArray;

import de.pelnevan.comuniodroid.Player;

import java.util.ArrayList;

public class TeamArray extends SparseArray<Pair<Long, ArrayList<Player>>>
{
	// grouping team to player
}
