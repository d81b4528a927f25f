/*
 * Parses season events from a server reply and reads names and ids of the events held in
 * AppSession.offerList. parseEvents builds each object through fromJson and fillFrom, keeps only
 * complete ones, takes each id from its map key and sorts the list by id. The static getters index
 * into AppSession.offerList and cast every element to SeasonEvent, so that list must hold only
 * SeasonEvent objects. They return 0, "" or null when the list is missing or a position is out of
 * range, and they localize "Spieltag" in names when given a context.
 */
package app.bookmaker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.R;

/**
 * One selectable event parsed from a "formerEvents" response. Fields keep their empty or zero
 * defaults until fillFrom sets them.
 */
public class SeasonEvent
{
    public String eventName = "";
    public String eventId = "";
    public String eventDescription = "";
    /**
     * Set from type by fillFrom, as 1 or 0 rather than a boolean.
     */
    public int seasonEnd = 0;
    public int year = 0;

    /**
     * Returns null unless the object holds all four keys that fillFrom requires, so partial events
     * never reach the list.
     */
    static SeasonEvent fromJson(JSONObject data)
    {
        SeasonEvent mt = new SeasonEvent();
        if (mt.fillFrom(data))
            return mt;
        else
            return null;
    }

    /**
     * Expects {"formerEvents":{"status":"ok","formerEvents":{"<id>":{...},...}}}, with status
     * compared case-insensitively. Never returns null. Malformed JSON yields the entries parsed so
     * far, which is an empty list if the outer parse fails.
     */
    public static ArrayList<SeasonEvent> parseEvents(String jsonData)
    {
        // Declared outside the try so the catch can fall through to the sort with whatever was
        // already added.
        ArrayList<SeasonEvent> res = new ArrayList<>();
        try
        {
            JSONObject data = new JSONObject(jsonData);

            // A missing key at either level, or any status other than ok, returns an empty list
            // without an exception. A status of "OK" is accepted.
            if (data.has("formerEvents"))
            {
                JSONObject fe = data.getJSONObject("formerEvents");
                // only accept responses with status ok
                if (fe.has("status") &&
                        fe.getString("status").equalsIgnoreCase("ok"))
                {
                    if (fe.has("formerEvents"))
                    {
                        // fe is reused for the inner map, which has the same key name one level
                        // down.
                        fe = fe.getJSONObject("formerEvents");

                        Iterator<String> iter = fe.keys();
                        while (iter.hasNext())
                        {
                            String key = iter.next();
                            // A value that is not an object throws here, ending the loop; the
                            // events added before it are kept and still sorted.
                            JSONObject value = fe.getJSONObject(key);

                            SeasonEvent mt = fromJson(value);
                            if (mt != null)
                            {
                                // The id is taken from the map key, not from the event body.
                                mt.eventId = key;
                                res.add(mt);
                            }
                        }

                    }
                }
            }
        }
        catch (JSONException ex)
        {
        }

        // Key iteration order of a JSONObject is not defined, so the list is ordered by numeric
        // id, highest first: "34", "12", "7".
        Collections.sort(res, new Comparator<SeasonEvent>()
        {
            @Override
            public int compare(SeasonEvent mt, SeasonEvent t1)
            {
                return compareEvents(mt,t1);
            }

            // compare the tabs by their ID, descending order
            private int compareEvents(SeasonEvent mt, SeasonEvent t1)
            {
                // Ids are compared as ints, so "7" sorts after "12", not before it as it would in
                // a string comparison.
                int i1 = -1;
                try
                {
                    // Trace for ids "12" and "7": intbig 12 is greater than intsmall 7, so i1
                    // stays -1 and 12 sorts first. Swapped, the compare returns 1.
                    int intbig = Integer.parseInt(mt.eventId);
                    int intsmall = Integer.parseInt(t1.eventId);
                    if (intbig <= intsmall)
                    {
                        if (intbig == intsmall) i1 = 0;
                        else i1 = 1;
                    }
                }
                catch (NumberFormatException ee)
                {
                }

                return i1;

            }
        });

        return res;
    }

    /**
     * Returns 0 when offerList is null, the position is out of range, or the stored id is not
     * numeric.
     */
    public static int getEventIdAt(int uiposition)
    {
        String nofilter = null;

        // Bounds are checked both ways, so a position of -1 returns 0 instead of throwing.
        if (AppSession.offerList != null && uiposition < AppSession .offerList.size() && uiposition >= 0)
        {
            try
            {
                nofilter = ((SeasonEvent) AppSession.offerList.get(uiposition)).eventId;
                return Integer.parseInt(nofilter);
            }
            catch (NumberFormatException ex)
            {
            }
        }

        return 0;
    }

    /**
     * Returns "" when offerList is null or the position is out of range. With a context,
     * "Spieltag" is replaced by the localized matchday text; without one, the name is returned
     * unchanged.
     */
    public static String getEventNameAt(int uiposition, Context ctx)
    {
        if (AppSession.offerList != null && uiposition < AppSession .offerList.size() && uiposition >= 0)
        {
            String res = ((SeasonEvent) AppSession.offerList.get(uiposition)).eventName;
            if (ctx != null)
            {
                if (res.contains("Spieltag"))
                {
                    // replace swaps every occurrence. For example, "5. Spieltag" becomes "5. "
                    // followed by the localized matchday text.
                    res = res.replace("Spieltag",ctx.getString(R.string.textMatchday));
                }
            }
            return res;
        }

        return "";
    }


    /**
     * Returns null, not an empty array, when offerList is null or empty, so callers must check for
     * null.
     */
    public static String[] getEventNames(Context ctx)
    {
        String nofilter[] = null;

        if (AppSession.offerList == null || AppSession .offerList.isEmpty())
            return nofilter;

        ArrayList<String> names = new ArrayList<>();
        // Same localization as getEventNameAt, applied to each element in list order.
        for (Object mt : AppSession .offerList)
        {
            String name = ((SeasonEvent) mt).eventName;
            if (ctx != null)
            {
                if (name.contains("Spieltag"))
                {
                    name = name.replace("Spieltag",ctx.getString(R.string.textMatchday));
                }
            }
            names.add(name);
        }

        // Always has one name per element of offerList, in the same order, so a choice index maps
        // straight back to getEventIdAt.
        nofilter = names.toArray(new String[names.size()]);

        return nofilter;
    }

    public static int getFirstEventId()
    {
        // Position 0 of offerList, with the same 0 fallback when the list is empty.
        return getEventIdAt(0);
    }

    public static String getFirstEventName(Context ctx)
    {
        return getEventNameAt(0,ctx);
    }

    public static String getSelectedName(Context ctx)
    {
        // The selected name is always the first entry, and no selection state is kept here.
        return getFirstEventName(ctx);
    }

    public static String getName(int uiposition, Context ctx)
    {
        return getEventNameAt(uiposition,ctx);
    }

    public static String[] getCustomChoices(Context ctx)
    {
        // Same result as getEventNames, including null for a missing or empty list.
        return getEventNames(ctx);
    }

    /**
     * Stores every key it finds, even when another is missing. Returns true only when event,
     * eventDescription, type and year are all present. A value of the wrong JSON type returns
     * false.
     */
    boolean fillFrom(JSONObject data)
    {
        try
        {
            // Each missing key only clears this flag, so the later keys are still checked and
            // stored.
            boolean allRequired = true;
            if (data.has("event"))
            {
                this.eventName = data.getString("event");
            }
            else
            {
                allRequired = false;
            }

            if (data.has("eventDescription"))
            {
                this.eventDescription = data.getString("eventDescription");
            }
            else
            {
                allRequired = false;
            }

            if (data.has("type"))
            {
                // seasonEnd is 1 only for type "SEASON_END" in any letter case, and 0 for every
                // other type.
                if (data.getString("type").equalsIgnoreCase("SEASON_END"))
                    seasonEnd = 1;
                else
                    seasonEnd = 0;
            }
            else
            {
                allRequired = false;
            }

            if (data.has("year"))
            {
                this.year = data.getInt("year");
            }
            else
            {
                allRequired = false;
            }

            return allRequired;
        }
        catch (JSONException ex)
        {
            // Fields stored before the exception stay set on this object, though fromJson then
            // discards it.
            return false;
        }
    }

}
