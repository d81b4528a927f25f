/*
 * Wraps a named external link with a sort priority derived once from the name, so a sorted list
 * puts known sources first and orders the rest alphabetically.
 */
package de.pelnevan.comuniodroid.data;

public class PlayerExternalLink implements Comparable<PlayerExternalLink> {
    public int priority = 0;

    public String name;
    public String url;

    public PlayerExternalLink(String name, String url) {
        this.name = name;
        this.url = url;

        this.computePriority();
    }

    /**
     * Matches case-insensitive substrings in a fixed order, from 10 down to 5; the first match
     * wins, and a name containing none of them gets 0.
     */
    private void computePriority() {
        final String lowerName = name.toLowerCase();
        if (lowerName.contains("comuniomagazin")) {
            this.priority = 10;
        }
        else if (lowerName.contains("comstats")) {
            this.priority = 9;
        }
        else if (lowerName.contains("comanalytics")) {
            this.priority = 8;
        }
        else if (lowerName.contains("fussballdaten")) {
            this.priority = 7;
        }
        else if (lowerName.contains("kicker")) {
            this.priority = 6;
        }
        else if (lowerName.contains("one-versus")) {
            this.priority = 5;
        }
        else {
            this.priority = 0;
        }
    }

    @Override
    public int compareTo(PlayerExternalLink other) {
        if (this.priority != other.priority) {
            return this.priority < other.priority ? 1 : -1;
        }

        return this.name.compareTo(other.name);
    }

}
