/*
 * Holds one badge's id and name, plus how often it is drawn.
 */
package account;

public class Badge {
	public int id = 0;
	public int count = 0;
	public String name = null;
}
