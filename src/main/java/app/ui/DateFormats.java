/*
 * Holds SimpleDateFormat patterns for formatting dates and parsing date strings of several
 * layouts. parseDate tries a JSON wrapper first and then each pattern in a fixed order, returning
 * the first success or null. reformatDate uses parseDate to turn a string into another pattern and
 * keeps the input when nothing parses. The formats are instance fields, reused by every call on
 * the same object.
 */
package app.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DateFormats {

    public final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd.MM.", Locale.ENGLISH);
    public final SimpleDateFormat dayMonthTimeFormat = new SimpleDateFormat("dd.MM. HH:mm", Locale.ENGLISH);
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
    public final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
    public final SimpleDateFormat dateTimeSecFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Uses the default locale, unlike the English patterns above.
     */
    private final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
    private final SimpleDateFormat compactIsoFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat rfcFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);


    /**
     * Calendar carries the addition across month and year ends, and negative days move backwards;
     * 30 January plus 3 days gives 2 February.
     */
    public static Date addDays(Date date, int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);

        return cal.getTime();
    }

    /**
     * A null date becomes an empty string instead of an exception.
     */
    public String formatDate(Date date, SimpleDateFormat format) {
        if (date == null)
            return "";

        return format.format(date);
    }


    public Date parseDate(String s) {
        if (s == null)
            return null;
        if (s.length() == 0)
            return null;

        try {
            // Input shaped like a JSON object with a "scalar" key is unwrapped and its value
            // parsed as ISO; plain text, a missing key or an unparsable value drops into the
            // fallbacks below.
            JSONObject obj = new JSONObject(s);
            return isoFormat.parse(obj.getString("scalar"));
        } catch (JSONException | ParseException | NumberFormatException e) {
            try {
                // The order matters because each pattern is tried on the raw string; for "31.12."
                // every earlier pattern fails on the missing space or year, so only dayMonthFormat
                // accepts it, leaving the year at 1970.
                return isoFormat.parse(s);
            } catch (ParseException pe) {
                try {
                    return compactIsoFormat.parse(s);
                } catch (ParseException ce) {
                    try {
                        return dayMonthTimeFormat.parse(s);
                    } catch (ParseException te) {
                        try {
                            return dateTimeFormat.parse(s);
                        } catch (ParseException te2) {
                            try {
                                return dateFormat.parse(s);
                            } catch (ParseException de) {
                                try {
                                    return dateTimeSecFormat.parse(s);
                                } catch (ParseException de2)  {
                                    try {
                                        return dayMonthFormat.parse(s);
                                    } catch (ParseException de3) {
                                        try {
                                            return rfcFormat.parse(s);
                                        } catch (ParseException rfcError) {
                                            return null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Only null becomes an empty string; an unparsable string is returned unchanged, so callers
     * still see the raw text.
     */
    public String reformatDate(String s, SimpleDateFormat format) {
        if (s == null)
            return "";

        Date parsedDate = parseDate(s);
        if (parsedDate != null)
            s = format.format(parsedDate);
        return s;
    }
}
