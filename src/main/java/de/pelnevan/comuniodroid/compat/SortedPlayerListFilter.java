/*
 * Predicate for SortedPlayerlist.filter; returning false drops that player's entry.
 */
package de.pelnevan.comuniodroid.compat;

import de.pelnevan.comuniodroid.Player;

public interface SortedPlayerListFilter {
    boolean keep(Player player);
}
