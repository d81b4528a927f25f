/*
 * Converts between Date values and the date strings the app meets, using fixed SimpleDateFormat
 * patterns held per instance. dateFromAnyString tries each pattern in turn, and formatAnyDate and
 * todayIsAfter build on it. SimpleDateFormat keeps parse state, so one DateHelper should be used
 * from one thread at a time.
 */
package de.pelnevan.comuniodroid.compat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DateHelper
{
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.", Locale.ENGLISH);
	public final SimpleDateFormat dateFormatWithTime = new SimpleDateFormat("dd.MM. HH:mm", Locale.ENGLISH);
	public final SimpleDateFormat dateFormatWithYear = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
	public final SimpleDateFormat dateFormatWithTimeAndYear = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
	public final SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	private final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
	private final SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.getDefault());
	private final SimpleDateFormat rfc822Format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z",Locale.ENGLISH);


	/**
	 * Calendar.DATE rolls over month and year ends, so 30 January plus 3 gives 2 February; a
	 * negative count goes back in time.
	 */
	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	public Date dateFromAnyString(String _instr) {
		if (_instr == null) {
			return null;
		}
		if (_instr.length()==0){
			return null;
		}
		// Handles a JSON object whose "scalar" member holds an ISO string; any other input falls
		// through to the plain patterns.
		try {
			JSONObject json = new JSONObject(_instr);
			return isoFormat.parse(json.getString("scalar"));
		} catch (JSONException | ParseException | NumberFormatException ignored) {

		}
		try {
			return isoFormat.parse(_instr);
		} catch (ParseException ignored) {

		}
		try {
			return compactFormat.parse(_instr);
		} catch (ParseException ignored) {

		}
		// Order matters: parse(String) accepts a matching prefix and ignores the rest, so the
		// patterns with time and year must come before "dd.MM.". Tried first, that pattern would
		// read "05.03.2024 14:30" as 5 March and drop the year and time.
		try {
			return dateFormatWithTime.parse(_instr);
		} catch (ParseException ignored) {
		}
		try {
			return dateFormatWithTimeAndYear.parse(_instr);
		} catch (ParseException ignored) {
		}
		try {
			return dateFormatWithYear.parse(_instr);
		} catch (ParseException ignored) {
		}
		try {
			return dateParser.parse(_instr);
		} catch (ParseException ignored) {
		}
		try {
			return dateFormat.parse(_instr);
		} catch (ParseException ignored) {
		}
		try {
			return rfc822Format.parse(_instr);
		} catch (ParseException ignored) {
		}
		return null;
	}

	/**
	 * Returns "" for null and the input unchanged when no pattern parses it, so unrecognised text
	 * is still shown as it is.
	 */
	public String formatAnyDate(String _intStr, SimpleDateFormat _outputFormat) {
		if (_intStr == null) {
			return "";
		}
		Date date = dateFromAnyString(_intStr);
		if (date != null) {
			return _outputFormat.format(date);
		}
		return _intStr;
	}

	public boolean todayIsAfter(String _insStr) {
		Calendar today = Calendar.getInstance();
		Calendar asCal = Calendar.getInstance();
		Date date = dateFromAnyString(_insStr);
		asCal.setTime(date);
		return today.after(asCal);
	}

	public String formatDate(Date date, SimpleDateFormat _outputFormat) {
		if (date == null) {
			return "";
		}
		return _outputFormat.format(date);
	}
}
