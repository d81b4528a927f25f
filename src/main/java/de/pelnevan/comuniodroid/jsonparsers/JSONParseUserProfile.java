package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies status, full name and community name from the server reply to
 * AppSession.currentUser. The error flag is never reset, so a reused instance keeps reporting an
 * earlier failure.
 */
public class JSONParseUserProfile {
	/**
	 * tags - read-only
	 * 
	 */
	private static enum ProfileTag {
		none, status, name, com, error
	}

	/**
	 * hash map to link the string tags to the enum tags
	 */
	private static HashMap<String, ProfileTag> tagTypes;

	/**
	 * has error
	 * 
	 */
	private boolean hasError = false;

	/**
	 * initialize tags. The map is only filled once at runtime.
	 * 
	 */
	private void initTags() {
		// The map is static, so it is filled once by the first parse call of any instance and then
		// shared by all instances.
		if (tagTypes == null) {
			tagTypes = new HashMap<String, JSONParseUserProfile.ProfileTag>();
			tagTypes.put("status", ProfileTag.status);
			tagTypes.put("userfullname", ProfileTag.name);
			tagTypes.put("communityname", ProfileTag.com);
			tagTypes.put("none", ProfileTag.none);
			tagTypes.put("error", ProfileTag.error);
		}
	}

	/**
	 * read the known fields of a JSON object into the current account info.
	 * 
	 * @param json
	 * @throws JSONException
	 */
	private void readFields(JSONObject json) throws JSONException {
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			ProfileTag tag = tagTypes.get(key);
			// Unknown keys are logged and skipped, so extra server fields do not fail the parse.
			if (tag == null) {
				Logging.Write("JSONParseUserProfile", "tag not known! " + key);
				continue;
			}
			// If this throws, the remaining keys are not read and the caller sets the error flag.
			// Fields already read stay written to the account info.
			String val = json.getString(key);
			switch (tag) {
			case status:
				// Only "nok", in any case, counts as a failure. Any other status leaves the flag
				// unchanged.
				if (val.equalsIgnoreCase("nok") == true) {
					hasError = true;
					Logging.Write("JSONParseUserProfile", "NOK result", 0);
				}
				break;
			case com:
				AppSession.currentUser.getExtras().name = val;
				break;
			case name:
				AppSession.currentUser.setOwnerName(val);
				break;
			case error:
				// The mere presence of an "error" key marks failure, whatever its value.
				hasError = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * parse the user profile from a JSON string.
	 * 
	 * @param json
	 */
	public void parse(String json) {
		initTags();
		try {
			JSONObject jsonobj = new JSONObject(json);
			readFields(jsonobj);
		} catch (Exception e) {
			// something went wrong somewhere
			Logging.Write("JSONParseUserProfile", json);
			hasError = true;
		}
	}

	/**
	 * parse the user profile from a JSON string in JSON array format.
	 * 
	 * @param json
	 */
	public void parseArray(String json) {
		initTags();
		JSONArray jsonarray;
		try {
			jsonarray = new JSONArray(json);

			// A failing element stops the loop, but the elements before it have already been
			// applied.
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject jsonobj = jsonarray.getJSONObject(i);
				readFields(jsonobj);
			}
		} catch (Exception e) {
			// something went wrong somewhere
			Logging.Write("JSONParseUserProfile", "exception");
			hasError = true;
		}
	}

	public boolean getError() {
		return hasError;
	}
}
