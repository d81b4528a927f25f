/*
 * Turns a community search response into a list of CommunityInfo objects, plus an error flag and
 * message. parse() builds the shared tag table once. It then reads each element of the communities
 * array key by key, maps known keys onto fields and logs the rest. Results build up in the
 * instance across calls, and callers read them after parse returns through getCommunities,
 * hasError and getErrorMessage.
 */
package app.parse;

import account.CommunityInfo;
import de.pelnevan.comuniodroid.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads {"error": ..., "communities": [...]}. An error entry is recorded, but communities are
 * still read afterwards.
 */
public class CommunitySearchParser {
	private final ArrayList<CommunityInfo> communities = new ArrayList<>();
	private enum CommunityTag {
		none, id, name, type, players
	};
	private boolean hasError = false;
	private String errorString = "";
	/**
	 * Built on the first parse() and shared by all instances.
	 */
	private static HashMap<String, CommunityTag> tagTypes = null;
	public CommunitySearchParser () {
	}
	public void parse(String value) {
		// TODO: there's surely a better way to do this...
		if (tagTypes == null) {
			tagTypes = new HashMap<>();
			tagTypes.put("id", CommunityTag.id);
			tagTypes.put("name", CommunityTag.name);
			tagTypes.put("type", CommunityTag.type);
			tagTypes.put("players", CommunityTag.players);
		}
		try {
			JSONObject root = new JSONObject(value);
			if (root.has("error")) {
				hasError = true;
				errorString = root.getString("error");
			}
			if (root.has("communities")) {
				JSONArray arr = root.getJSONArray("communities");
				for (int elem = 0; elem < arr.length(); elem++) {
					JSONObject obj = arr.getJSONObject(elem);
					@SuppressWarnings("unchecked")
					Iterator<String> keys = obj.keys();
					// One CommunityInfo per array element; fields whose key the element lacks keep
					// their defaults.
					CommunityInfo comm = new CommunityInfo();
					while (keys.hasNext()) {
						String key = keys.next();
						CommunityTag tag = tagTypes.get(key);
						String stringValue = obj.getString(key);
						// Unknown keys are logged and skipped, so new server fields do not fail
						// the parse.
						if (tag == null) {
							Logging.Write("JSONParseCommunities", "tag not known: "+key + " value " + stringValue);
							continue;
						}
						switch(tag) {
						case id:
							// The id is stored in position and read as an int rather than as the
							// text already fetched.
							comm.position = obj.getInt(key);
							break;
						case name:
							comm.name = stringValue;
							break;
						case type:
							// Only "open", in any case, marks the community open. Every other
							// value gives false.
							comm.open = stringValue.equalsIgnoreCase("open");
							break;
						case players:
							// getInt throws for a value that is not a number, and that ends the
							// whole parse through the catch below.
							comm.memberCount = obj.getInt(key);
						default:
							break;
						}
					}
					// The entry is added even when none of its keys were known.
					communities.add(comm);
				}
			}
		} catch (JSONException ex) {
			// Replaces any server error text. Communities added before the failure stay in the
			// list.
			hasError = true;
			errorString = "failed to parse server response.";
		}
	}
	/**
	 * The list is never cleared, so repeated parse() calls on one instance append.
	 */
	public ArrayList<CommunityInfo> getCommunities() {
		return communities;
	}	
	public boolean hasError() {
		return hasError;
	}
	public String getErrorMessage() {
		return errorString;
	}
}
