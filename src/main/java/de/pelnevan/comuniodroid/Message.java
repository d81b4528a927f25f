/*
 * Holds a message text, empty by default, and a critical flag that defaults to true.
 */
package de.pelnevan.comuniodroid;

public class Message {
	public String m = "";
	public boolean critical = true;
}
