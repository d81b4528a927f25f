/*
 * Holds display data for one community (rank position, member count, open flag, name, description,
 * hidden flag), with a field-by-field copy and a short text label.
 */
package account;

public class CommunityInfo {
	public int position = 0;
	public int memberCount = 0;
	public boolean open = false;
	public String name = "";
	public String description = "";
	private boolean hidden = false;

	public CommunityInfo copy() {
		CommunityInfo ret = new CommunityInfo();
		ret.position = position;
		ret.memberCount = memberCount;
		ret.open = open;
		ret.name = name;
		ret.description = description;
		ret.hidden = hidden;
		return ret;
	}

	@Override public String toString() {
		// For name "Alpha", 12 members and open false, this gives "Alpha (12)" followed by a
		// second line "Closed Community".
		String ret = name + " ";
		ret +=  "(" + memberCount + ")";
		if(!open)
			ret +=  "\nClosed Community";
		return ret;
	}

}
