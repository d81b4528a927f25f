/*
 * Plain data for one manager badge, which Manager draws amount times.
 */
package de.pelnevan.comuniodroid;

public class ManagerBadge {
	public int amount = 0, id = 0;
	public String name = null;
}
