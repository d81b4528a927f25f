/*
 * Loads a player's statistics from a JSON array into a list of entries sorted by descending sort
 * order. It then serves each entry's display label and raw value string by position. load filters
 * and sorts. getLabel and getValue read the sorted list by index and return "unknown" for
 * positions outside it. Labels come from a type-id map first and from a stat-name map second.
 */
package app.bookmaker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import de.pelnevan.comuniodroid.R;

public class PlayerStats {

	// helper class to store type id, readable label id and value of a stat
	private static class StatEntry implements Comparable {
		public int typeId = -1;
		public int labelResId = -1;
		public int sortOrder = -1;
		public String value = null;
		/**
		 * Comparing other against this gives descending order. Sort orders 3, 10 and 7 end up as
		 * 10, 7, 3.
		 */
		public int compareBySortOrder(StatEntry other) {
    		return Integer.compare(other.sortOrder, this.sortOrder);
		}
	    @Override
		public int compareTo(Object right) {
	    	return compareBySortOrder((StatEntry)right);
		}
	}
	
	// maps stat type ids to readable label resources
	private static final Map typeNameResIds = new HashMap() {{
		// Keys are numeric type ids taken from the JSON "typeId". getLabel checks this map before
		// the name map.
		put(41, R.string.general_stats_shots_off_target);
		put(42, R.string.general_stats_shots_total);
		put(52, R.string.general_stats_goals);
		put(56, R.string.general_stats_fouls);
		put(57, R.string.general_stats_saves);
		put(78, R.string.general_stats_tackles);
		put(79, R.string.general_stats_assists);		
		put(86, R.string.general_stats_shots_on_target);
		put(88, R.string.general_stats_goals_conceded);		
		put(94, R.string.general_stats_dispossessed);
		put(96, R.string.general_stats_fouls_drawn);
		put(97, R.string.general_stats_blocked_shots);		
		put(99, R.string.general_stats_accurate_crosses);
		put(100, R.string.general_stats_interceptions);
		put(101, R.string.general_stats_clearances);
		put(103, R.string.general_stats_punches);
		put(104, R.string.general_stats_saves_inside_box);
		put(106, R.string.general_stats_duels_won);
		put(107, R.string.general_stats_aerials_won);		
		put(109, R.string.general_stats_successful_dribbles);
		put(110, R.string.general_stats_dribbled_past);
		put(116, R.string.general_stats_accurate_passes);
		put(117, R.string.general_stats_key_passes);		
		put(119, R.string.general_stats_minutes_played);
		put(120, R.string.general_stats_touches);
		put(123, R.string.general_stats_long_balls_won);
		put(125, R.string.general_stats_through_balls_won);
		put(580, R.string.general_stats_big_chances_created);
		put(1584, R.string.general_stats_accurate_passes_percentage);
	}};

	private static final Map statNameResIds = new HashMap() {{
	    // Keys are the JSON "name" strings. load uses this map to fill labelResId, which is only
	    // the fallback label.
	    put("GOALS",R.string.general_stats_goals);
	    put("FOULS",R.string.general_stats_fouls);
	    put("ASSISTS",R.string.general_stats_assists);
	    put("SHOTS_OFF_TARGET",R.string.general_stats_shots_off_target);
	    put("SHOTS_TOTAL",R.string.general_stats_shots_total);
	    put("PENALTIES",R.string.general_stats_penalties);
	    put("PENALTIES_SCORED",R.string.general_stats_penalties_scored);
	    put("PENALTIES_WON",R.string.general_stats_penalties_won);
	    put("PENALTIES_COMMITTED",R.string.general_stats_penalties_committed);
	    put("PENALTIES_SAVED",R.string.general_stats_penalties_saved);
	    put("PENALTIES_MISSES",R.string.general_stats_penalties_misses);
	    put("PUNCHES",R.string.general_stats_punches);
	    put("OFFSIDES",R.string.general_stats_offsides);
	    put("SAVES",R.string.general_stats_saves);
	    put("SUBSTITUTIONS",R.string.general_stats_substitutions);
	    put("HIT_WOODWORK",R.string.general_stats_hit_woodwork);
	    put("TACKLES",R.string.general_stats_tackles);
	    put("SUCCESSFUL_PASSES",R.string.general_stats_successful_passes);
	    put("REDCARDS",R.string.general_stats_redcards);
	    put("YELLOWCARDS",R.string.general_stats_yellowcards);
	    put("YELLOWRED_CARDS",R.string.general_stats_yellowred_cards);
	    put("SHOTS_ON_TARGET",R.string.general_stats_shots_on_target);
	    put("GOALS_CONCEDED",R.string.general_stats_goals_conceded);
	    put("DISPOSSESSED",R.string.general_stats_dispossessed);
	    put("FOULS_DRAWN",R.string.general_stats_fouls_drawn);
	    put("BLOCKED_SHOTS",R.string.general_stats_blocked_shots);
	    put("TOTAL_CROSSES",R.string.general_stats_total_crosses);
	    put("ACCURATE_CROSSES",R.string.general_stats_accurate_crosses);
	    put("INTERCEPTIONS",R.string.general_stats_interceptions);
	    put("CLEARANCES",R.string.general_stats_clearances);
	    put("CLEARANCE_OFFLINE",R.string.general_stats_clearances_offline);
	    put("SAVES_INSIDE_BOX",R.string.general_stats_saves_inside_box);
	    put("TOTAL_DUELS",R.string.general_stats_total_duels);
	    put("DUELS_WON",R.string.general_stats_duels_won);
	    put("DUELS_LOST",R.string.general_stats_duels_lost);
	    put("AERIALS_WON",R.string.general_stats_aerials_won);
	    put("DRIBBLED_ATTEMPTS",R.string.general_stats_dribbled_attempts);
	    put("SUCCESSFUL_DRIBBLES",R.string.general_stats_successful_dribbles);
	    put("DRIBBLED_PAST",R.string.general_stats_dribbled_past);
	    put("ACCURATE_PASSES", R.string.general_stats_accurate_passes);
	    put("KEY_PASSES",R.string.general_stats_key_passes);
	    put("MINUTES_PLAYED",R.string.general_stats_minutes_played);
	    put("LONG_BALLS", R.string.general_stats_long_balls);
	    put("LONG_BALLS_WON",R.string.general_stats_long_balls_won);
	    put("THROUGH_BALLS",R.string.general_stats_through_balls);
	    put("THROUGH_BALLS_WON",R.string.general_stats_through_balls_won);
	    put("CLEANSHEET",R.string.general_stats_cleansheet);
	    put("ERROR_LEAD_TO_GOAL",R.string.general_stats_error_lead_to_goal);
	    put("BIG_CHANCES_CREATED",R.string.general_stats_big_chances_created);
	    put("BIG_CHANCES_MISSED",R.string.general_stats_big_chances_missed);
	    put("ACCURATE_PASSES_PERCENTAGE",R.string.general_stats_accurate_passes_percentage);
	    put("TOUCHES",R.string.general_stats_touches);
	}};

	private static final Map cache = new HashMap<String, PlayerStats>();
	
	private final ArrayList<StatEntry> entries = new ArrayList<StatEntry>();
	
	public String titleText = null;
	public String subtitleText = null;
	public String noteText = null;
	
	// parse a stats array and sort it by sort order in descending order
	public void load(JSONArray stats) {
		// A null array leaves the entries unchanged. A non-null array is appended to existing
		// entries, so loading twice accumulates.
		if(stats==null) {
			return;
		}
		for(int i=0; i<stats.length(); i++) {
			JSONObject currStatObj = stats.optJSONObject(i);
			if(currStatObj!=null) {
				StatEntry currEntry = new StatEntry();
				// An entry is dropped when typeId or sortOrder is missing or equals -1, or when
				// name or value is missing or empty.
				currEntry.typeId = currStatObj.optInt("typeId", -1);
				if(currEntry.typeId == -1) {
					continue;
				}
				currEntry.sortOrder = currStatObj.optInt("sortOrder", -1);
				if(currEntry.sortOrder == -1) {
					continue;
				}				
				String strName = currStatObj.optString("name", "");
				if(strName.isEmpty()) {
					continue;
				}
				// An unknown name still keeps the entry with labelResId -1. getLabel then returns
				// "unknown" unless the type id is mapped.
				if(statNameResIds.containsKey(strName)) {
					currEntry.labelResId = (int)statNameResIds.get(strName);
				}
				String strValue = currStatObj.optString("value", "");				
				if(strValue.isEmpty()) {
					continue;
				}
				currEntry.value = strValue;
				entries.add(currEntry);
			}
		}
		// Sorting happens after all entries are added, so indexes passed to getLabel and getValue
		// refer to the sorted order.
		Collections.sort(entries);
	}
	
	/**
	 * The label is resolved through the context's string resources. The type id wins over the
	 * name: an entry whose type id and name map to different resources shows the type-id label.
	 */
	public String getLabel(Context ctx, int idx) {
		if(idx>=0 && idx<this.entries.size()) {
			int iType = this.entries.get(idx).typeId;
			if(typeNameResIds.containsKey(iType)) {
				return ctx.getString(((int)typeNameResIds.get(iType)));
			}
			else {
				int resId = this.entries.get(idx).labelResId;
				if(resId>=0) {
					return ctx.getString(resId);				
				}
			}
		}
		return "unknown";		
	}
	
	/**
	 * Returns the value string exactly as it appeared in the JSON.
	 */
	public String getValue(int idx) {
		if(idx>=0 && idx<this.entries.size()) {
			return this.entries.get(idx).value;
		}
		return "unknown";
	}
	
	public int getCount() {
		return entries.size();
	}
}
