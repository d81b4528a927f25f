package de.pelnevan.comuniodroid.data;

import android.content.Context;

import androidx.annotation.Nullable;

import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Model class for former events.
 */
public class FormerEvent {
	/**
	 * event, eventDescription, type and year must all be present, or fromJson discards the object.
	 * eventId comes from the JSON key.
	 */
	public String event = "";
	public String eventId = "";
	public String eventDescription = "";
	// 0 = league event, 1 = season end
	public int type = 0;
	public int year = 0;
	
	/**
	 * Returns null when any required field is missing or malformed.
	 */
	static FormerEvent fromJson(JSONObject jsonObject) {
		FormerEvent e = new FormerEvent();
		// Deserialize json into object fields
		// Check if fields could be parsed, otherwise discard
		return e.parseFields(jsonObject) ? e : null;
	}
	
	/**
	 * Expects {"formerEvents":{"status":"ok","formerEvents":{id:{...}}}}. The status match ignores
	 * case. Entries that fail to parse are skipped.
	 */
	public static ArrayList<FormerEvent> createList(String jsonString) {
		ArrayList<FormerEvent> result = new ArrayList<FormerEvent>();
		// Deserialize jsonString to temporary object for result processing
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("formerEvents")) {
				JSONObject jsonData = jsonObject.getJSONObject("formerEvents");
				// The unbraced if governs the block below, so without status "ok" nothing is read.
				if (jsonData.has("status") && jsonData.getString("status").equalsIgnoreCase("ok")) 
				if (jsonData.has("formerEvents")) {
					JSONObject jsonFormerEvents  = jsonData.getJSONObject("formerEvents");
					for (Iterator<String> iter = jsonFormerEvents.keys(); iter.hasNext(); ) {
						String key = iter.next();
						JSONObject jsonFormerEvent = jsonFormerEvents.getJSONObject(key);
						FormerEvent fe = FormerEvent.fromJson(jsonFormerEvent);
						if (fe != null) {
							// Each object key becomes the eventId, which the sort and getEventId
							// read as a number.
							fe.eventId = key;
							result.add(fe);
						}
						
					}
				}
			}
		} catch (JSONException ex) {
			// keep the events parsed so far
		}		
		// Return new object as result
		Collections.sort(result, new Comparator<FormerEvent>() {
			@Override
			public int compare(FormerEvent o1, FormerEvent o2) {
				// sort in reverse order (latest first)
				int result = -1;
	        	try {
	        		int eventId1 = Integer.parseInt(o1.eventId);
	        		int eventId2 = Integer.parseInt(o2.eventId);
	        		// Descending numeric order, so the highest id comes first. For example, ids
	        		// 12, 30, 7 become 30, 12, 7.
	        		if (eventId1 > eventId2)
	        		    result = -1;
	        		else if (eventId1 < eventId2)
	        			result  = 1;
	        		else
	        			result  = 0;
	        	} catch (NumberFormatException e) {
	        		//don't sort
	        		result = -1;
	        	}
				return result;
			}			
		});
		return result;
	}
	
	/**
	 * return EventId of position in list
	 * @param position of item in List
	 * @return event id, or 0 if the position is out of range or the id is not numeric
	 */
	public static int getEventId(int position) {
		// Reads the shared State list, not the list from createList.
		if (State.leaderboardFormerEvents == null || position >= State.leaderboardFormerEvents.size() || position < 0)
			return 0;
		else {
			try {
				return Integer.parseInt( State.leaderboardFormerEvents.get(position).eventId);	
			} catch (NumberFormatException e) {
				return 0;
			}
		} 
	}
	
	public static String getEventName(int position, @Nullable Context context) {
		if (State.leaderboardFormerEvents == null || position >= State.leaderboardFormerEvents.size() || position < 0) return ""; 
		else {

			String eventName = State.leaderboardFormerEvents.get(position).event;
		    if (context != null) {
		    	// Replaces "Spieltag" with the localized short form. Without a context, the raw
		    	// name is returned.
		    	eventName = eventName.contains("Spieltag") ? eventName.replace("Spieltag", context.getString(R.string.GamedayShort)) : eventName;	
		    }
		    return eventName;		
		}
	}
	
	/**
	 * Position 0 holds the highest id after the descending sort in createList.
	 */
	public static int getLatestEventId() {
		return getEventId(0);
	}
	public static String getLatestEventName(@Nullable Context context) {
		return getEventName(0, context);
	}
	/**
	 * Get the string to show in former event menu. Already mapped according based on language settings for Season gameday
	 * @param context
	 * @return array with names
	 */
	public static String[] getFormerEventNames(@Nullable Context context) {
		// Returns null, not an empty array, when there are no events.
		if (State.leaderboardFormerEvents == null || State.leaderboardFormerEvents.isEmpty()) 
			return null;
		else {
			ArrayList<String> eventNames = new ArrayList<String>();
			for (FormerEvent e:State.leaderboardFormerEvents) {
				String eventName = e.event;
			    if (context != null) {
			    	eventName = eventName.contains("Spieltag") ? eventName.replace("Spieltag", context.getString(R.string.GamedayShort)) : eventName;	
			    }
				eventNames.add(eventName);
			}
			String[] ar = new String[]{};
			return eventNames.toArray(ar);	
		}
	}
	
	/**
	 * Reads all fields even after one is missing. Any missing field makes the result false.
	 */
	boolean parseFields(JSONObject jsonObject) {
		boolean successful = true;
		try {
			if (jsonObject.has("event")) {
				event = jsonObject.getString("event");
			} else {
				successful = false;
			}
			if (jsonObject.has("eventDescription")) {
				eventDescription  = jsonObject.getString("eventDescription");
			} else {
				successful = false;
			}
			if (jsonObject.has("type")) {
				String t  = jsonObject.getString("type");
				// Only "SEASON_END" (ignoring case) maps to 1. Any other present value becomes 0.
				if (t.equalsIgnoreCase("SEASON_END"))
					type = 1;
				else
					type = 0;				
			} else {
				successful = false;
			}
			if (jsonObject.has("year")) {
				this.year  = jsonObject.getInt("year");
			} else {
				successful = false;
			} 
		} catch (JSONException ex) {
			successful = false;
		}
		return successful;
	}
	
}
