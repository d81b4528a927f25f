/*
 * Holds the label, id and optional image id of one drawer entry; -1 marks an unset value, and
 * toString returns the label.
 */
package de.pelnevan.comuniodroid.data;

public class NavDrawerItem {
	public String text = null;
	public int id = -1;
	public int imgId = -1;

	public NavDrawerItem(String text, int id) {
		this.text = text;
		this.id = id;
	}
	
	public NavDrawerItem(String text, int id, int imgId) {
		this.text = text;
		this.id = id;
		this.imgId = imgId;
	}
	
	public String toString() {
	    return this.text;
	}

}
