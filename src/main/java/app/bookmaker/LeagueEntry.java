/*
 * Orders league entries so those whose lowercased name contains one of several fixed substrings
 * come first, ranked by a priority from 10 down to 5. Unmatched names get 0 and sort by name.
 */
package app.bookmaker;

// sorts leagues by a priority derived from their name, then by name
public class LeagueEntry implements Comparable {
    public LeagueEntry(String aName, String aTitle) {
        name = aName;
        title = aTitle;
        computePriority();
    }
    
    private void computePriority() {
    	String lower = name.toLowerCase();
    	if (lower.contains("comuniomagazin")) {
    		priority = 10;
    	}
    	else if (lower.contains("comstats")) {
    		priority = 9;
    	}
    	else if (lower.contains("comanalytics")) {
    		priority = 8;
    	}
     	else if (lower.contains("fussballdaten")) {
    		priority = 7;
    	}
    	else if (lower.contains("kicker")) {
    		priority = 6;
    	}
    	else if (lower.contains("one-versus")) {
    		priority = 5;
    	}
    	else {
    		priority = 0;
    	}
    }
    
    /**
     * Higher priority sorts first: priority 9 against 6 returns -1. Equal priorities fall back to
     * case-sensitive name order.
     */
    public int compareByPriority(LeagueEntry other) {
    	if(this.priority != other.priority) {
    		if(this.priority < other.priority) {
    			return 1; 
    		}
    		else {
    			return -1;
    		}
    	}
    	else {
        	return this.name.compareTo(other.name);
    	}
    }
    
    @Override
	public int compareTo(Object another) {
    	return compareByPriority((LeagueEntry)another);
	}
	
    public int priority = 0;
    public String name;
    public String title;
}
