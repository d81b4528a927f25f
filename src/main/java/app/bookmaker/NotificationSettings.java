/*
 * Holds on/off state for 14 notification kinds. It is built from a JSON reply and turned back into
 * a comma-separated id list. Index i in the three static arrays and flag i all refer to the same
 * kind. Externally these kinds are numbered i+1, which parseJson and getEnabledIds convert.
 * isEnabled and setEnabled map an index to its flag field and ignore indexes outside 0 to 13.
 */
package app.bookmaker;

import de.pelnevan.comuniodroid.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings 
{
    /**
     * Index order must match the flag order and the other two arrays, because all are looked up by
     * the same index.
     */
    public final static int [] labelResIds =
    {
    	R.string.setting_notifications_pmessage,
        R.string.setting_notifications_playernews,
        R.string.setting_notifications_watchlist,
        R.string.setting_notifications_watchlist_player,
        R.string.setting_notifications_negativebalancewarning,
        R.string.setting_notifications_negativebalanceforecasted,
        R.string.setting_notifications_newoffer,
        R.string.setting_notifications_matchdaylineup,
        R.string.setting_notifications_activityreminder,
        R.string.setting_notifications_exchangemarket,
        R.string.setting_notifications_statuschangedsquad,
        R.string.setting_notifications_statuschangedwatchlist,
        R.string.setting_notifications_buyout,
        R.string.setting_notifications_nextmatchday
    };

    public final static int [] descriptionResIds =
    {
    	R.string.nm_pmessage,
        R.string.nm_playernews,
        R.string.nm_watchlist,
        R.string.nm_watchlist_player,
        R.string.nm_negativebalancewarning,
        R.string.nm_negativebalanceforecasted,
        R.string.nm_newoffer,
        R.string.nm_matchdaylineup,
        R.string.nm_activityreminder,
        R.string.nm_exchangemarket,
        R.string.nm_statuschangedsquad,
        R.string.nm_statuschangedwatchlist,
        R.string.nm_tradablesoldbybuyoutclause,
        R.string.nm_nextmatchday
    };
    
    /**
     * A default level for each kind, in the same index order. Only the values 0, 1 and 2 appear.
     */
    public final static int [] defaultLevels =
    {
    	2,
        1,
        1,
        1,
        1,
        2,
        1,
        1,
        0,
        1,
        1,
        1,
        2,
        0
    };
    
	private boolean flag0 = false;
    private boolean flag1 = false;
    private boolean flag2 = false;
    private boolean flag3 = false;
    private boolean flag4 = false;
    private boolean flag5 = false;
    private boolean flag6 = false;
    private boolean flag7 = false;
    private boolean flag8 = false;
    private boolean flag9 = false;
    private boolean flag10 = false;
    private boolean flag11 = false;
    private boolean flag12 = false;
    private boolean flag13 = false;
    
    /**
     * Each value under "notifications" is read as a 1-based id and enables flag id-1. Keys are
     * ignored, and ids outside 1 to 14 are skipped by setEnabled. On a JSON error, flags already
     * set stay set. A reply with "error", or without "notifications", yields all flags off.
     */
    public static NotificationSettings parseJson(String json) {
    	NotificationSettings rc = new NotificationSettings();
        try {
        	JSONObject jsonRoot = new JSONObject(json);
        	if(!jsonRoot.has("error") && jsonRoot.has("notifications")) {
        		JSONObject topLevel = jsonRoot.getJSONObject("notifications");    	
        		Iterator<String> keys = topLevel.keys();
        		while(keys.hasNext()) {
        			String currentKey = keys.next();
        			int notification_id = topLevel.getInt(currentKey);
        			rc.setEnabled(notification_id - 1, true);
        		}
        	}
        }
        catch(JSONException je) {
        }
         
    	return rc;
    }

    public boolean isEnabled(int index) {
    	boolean bRc = false;
    	switch(index) {
    		case 0:
    			bRc = flag0; break;
    		case 1:
    			bRc = flag1; break;
    		case 2:
    			bRc = flag2; break;
    		case 3:
    			bRc = flag3; break;
    		case 4:
    			bRc = flag4; break;
    		case 5:
    			bRc = flag5; break;
    		case 6:
    			bRc = flag6; break;
    		case 7:
    			bRc = flag7; break;
    		case 8:
    			bRc = flag8; break;
    		case 9:
    			bRc = flag9; break;
    		case 10:
    			bRc = flag10; break;
    		case 11:
    			bRc = flag11; break;
    		case 12:
    			bRc = flag12; break;
    		case 13:
    			bRc = flag13; break;
    		default:
    			break;
    	}
    	return bRc;
    }

    /**
     * Returns true only when the flag actually changed. Setting an already enabled flag to true
     * returns false.
     */
    public boolean setEnabled(int index, boolean value) {
    	boolean bRc = false;
    	switch(index) {
    		case 0:
    			if(value!=flag0) { flag0 = value; bRc = true; } break;
    		case 1:
    			if(value!=flag1) { flag1 = value; bRc = true; } break;
    		case 2:
    			if(value!=flag2) { flag2 = value; bRc = true; }	 break;
    		case 3:
    			if(value!=flag3) { flag3 = value; bRc = true; } break;
    		case 4:
    			if(value!=flag4) { flag4 = value; bRc = true; } break;
    		case 5:
    			if(value!=flag5) { flag5 = value; bRc = true; } break;
    		case 6:
    			if(value!=flag6) { flag6 = value; bRc = true; } break;
    		case 7:
    			if(value!=flag7) { flag7 = value; bRc = true; } break;
    		case 8:
    			if(value!=flag8) { flag8 = value; bRc = true; } break;
    		case 9:
    			if(value!=flag9) { flag9 = value; bRc = true; } break;
    		case 10:
    			if(value!=flag10) { flag10 = value; bRc = true;	} break;
    		case 11:
    			if(value!=flag11) { flag11 = value; bRc = true; } break;
    		case 12:
    			if(value!=flag12) { flag12 = value; bRc = true; } break;
    		case 13:
    			if(value!=flag13) { flag13 = value; bRc = true; } break; 
    		default:
    			break;
    	}
    	return bRc;
    }

    /**
     * Lists enabled kinds as 1-based ids. Flags 0 and 2 give "1,3". The trailing comma is cut off,
     * and no enabled flags give an empty string.
     */
    public String getEnabledIds() {
    	StringBuilder sb = new StringBuilder();
    	for(int i=0; i<14; i++) {
    		if(isEnabled(i)) {
    			sb.append("" + (i+1) + ",");
    		}
    	}
    	if(sb.length()>0) {
    		sb = new StringBuilder(sb.substring(0, sb.length()-1));
    	}    	    	
    	return sb.toString();
    }
}
