/*
 * Plain mutable holder for a player-search filter, with public fields read and written directly
 * and no checks on ranges such as minAge against maxAge.
 */
package app.bookmaker;

/**
 * Filter criteria for a player search. Text fields start empty and numeric ones at 0.
 */
public class SearchCriteria
{
	public String searchText = "";
	public int minAge = 0;
	public int maxAge = 0;
	public int minPrice = 0;
	public int maxPrice = 0;
	public int positionIndex = 0;
	public int teamIndex = 0;
	public int leagueIndex = 0;
	public int sortOrderIndex = 0;
	public int sortFieldIndex = 0;
	public int statusIndex = 0;
}
