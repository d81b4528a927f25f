/*
 * Keeps one player list per ListType in an EnumMap where every key starts mapped to null, meaning
 * not loaded. numPlayers reads under lock and counts a null list as 0.
 */
package de.pelnevan.comuniodroid.data;

import de.pelnevan.comuniodroid.Player;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Objekt zur Verwaltung der Liste von Spielern innerhalb der App
 *
 */

public class PlayerLists implements PlayerListCallback
{
    public enum ListType
    {
        marketPlayers,
        currentOffers,
        offersToUser,
        searchPlayers
    }

    private final Object lock = new Object();
    private final EnumMap<ListType, ArrayList<Player>> listsByType;

    public PlayerLists()
    {
        listsByType = new EnumMap<>(ListType.class);

        // Explicit null entries make each key present but without a list, so isValid returns false
        // and numPlayers returns 0 until a list is stored.
        listsByType.put(ListType.marketPlayers, null);
        listsByType.put(ListType.currentOffers, null);
        listsByType.put(ListType.offersToUser, null);
        listsByType.put(ListType.searchPlayers, null);
    }

    public int numPlayers(final ListType type)
    {
        synchronized (lock)
        {
            final ArrayList<Player> list = listsByType.get(type);
            return list == null ? 0 : list.size();
        }
    }

    public boolean isValid(final ListType type)
    {
        return !(listsByType.get(type) == null);
    }

    @Override
    public void onPlayerListsLoaded()
    {
    }
}
