/*
 * Hook called once the player lists have finished loading.
 */
package de.pelnevan.comuniodroid.data;

public interface PlayerListCallback
{
    void onPlayerListsLoaded();
}
