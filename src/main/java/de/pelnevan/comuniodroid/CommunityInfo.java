/*
 * Holds a community's id, player count, open state, name and password. createClone copies it field
 * by field, and toString gives a display label.
 */
package de.pelnevan.comuniodroid;

import androidx.annotation.NonNull;

public class CommunityInfo {
    public int id;
    public int numPlayers;
    public boolean open;
    public String name;
    public String password;
    private boolean flag;

	/**
	 * Base Constructor.
	 * Fills all values with empty defaults.
	 */
    public CommunityInfo( ) {
        super();
        id = 0;
        numPlayers = 0;
        open = false;
        name = "";
        password = "";
        flag = false;
    }

    /**
     * Builds a new instance and copies every field, including the private flag.
     */
    public CommunityInfo createClone( ) {
        CommunityInfo info = new CommunityInfo();
        info.id = id;
        info.numPlayers = numPlayers;
        info.open = open;
        info.name = name;
        info.password = password;
        info.flag = flag;
        return info;
    }

    @Override
    @NonNull
    public String toString() {
        // Example: name "Liga" with 12 players, not open, gives "Liga (12)" plus a second line
        // "Closed Community".
        String s = "";
        s+=name+" ";
        s+="("+ numPlayers +")";
        if( open == false )
            s+="\nClosed Community";
        return s;
    }
}
