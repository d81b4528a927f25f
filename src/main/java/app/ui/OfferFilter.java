package app.ui;

import de.pelnevan.comuniodroid.Player;

/**
 * Filter, um bestimmte Spieler in der RecyclerView auszublenden
 */
public interface OfferFilter {
	
	/**
	 * Return true to keep the player. False drops its index, not the data.
	 */
	boolean accept(Player item);
}
