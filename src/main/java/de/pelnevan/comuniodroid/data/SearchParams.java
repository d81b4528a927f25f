package de.pelnevan.comuniodroid.data;

/**
 * Filter criteria for a player search. Text fields start empty and numeric ones at 0.
 */
public class SearchParams
{
	public String name = "";
	public int pointsMin = 0;
	public int pointsMax = 0;
	public int valueMin = 0;
	public int valueMax = 0;
	public int position = 0;
	public int team = 0;
	public int owner = 0;
	public int sort = 0;
	public int sortkey = 0;
	public int status = 0;
}
