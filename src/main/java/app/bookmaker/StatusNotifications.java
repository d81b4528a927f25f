/*
 * Fetches the server's status messages for a domain in a background task and adds one view per
 * currently valid message to a caller's layout. display and displayForDomain either reuse the
 * static statusJson or start a StatusFetchTask. The task clears the cache, fetches and parses,
 * then calls showStatus back on its owner. domain is static, written to preferences by saveDomain
 * and reloaded by the constructor, so the last domain survives restarts and is shared by all
 * instances.
 */
package app.bookmaker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ui.DateFormats;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows server status messages for a domain. The fetched JSON and the domain are static and shared
 * by all instances; the domain is also kept in shared preferences across runs.
 */
public class StatusNotifications
{
	private final FragmentActivity activity;

	public StatusNotifications(FragmentActivity a)
	{
		activity = a;
		// Restores the last saved domain; an empty saved value keeps the current one.
		SharedPreferences prefs = a.getSharedPreferences("de.pelnevan.comuniodroid.status_notif", Context.MODE_PRIVATE);
		String d = prefs.getString("status_notification_domain", "");
		if(d.length() > 0)
			domain = d;
	}
	
	/**
	 * Written on the background thread in doInBackground and read on the UI thread by display,
	 * displayForDomain and showStatus.
	 */
	static private JSONObject statusJson = null;
	/**
	 * Starts empty, and setDefaultDomain fills it only while it is still empty.
	 */
	static private String domain = "";

	/**
	 * An entry is shown only when its status is "active", it lists android if it has a systems
	 * block, and now lies between created_at and ends_at, where a missing bound is open. A
	 * JSONException skips just that entry.
	 */
	private void showStatus(Activity a, ViewGroup layout)
	{
		if(statusJson == null)
			return;
		// AppSession.languageCode must have at least two characters, or substring throws.
		String locale = AppSession.languageCode.substring(0, 2);
		for(Iterator<String> iter = statusJson.keys(); iter.hasNext(); )
		{
			String key = iter.next();
			try
			{
				// The view is inflated unattached for every key before the checks, so a skipped
				// entry leaves nothing in the layout.
				View v = a.getLayoutInflater().inflate(R.layout.server_status, layout, false);
				JSONObject set = statusJson.getJSONObject(key);

				if(!set.has("status"))
					continue;

				// compareTo makes the match exact and case-sensitive, so "Active" is skipped.
				if(set.getString("status").compareTo("active") != 0)
					continue;
				
				// An entry with no systems block counts for every platform.
				if(set.has("systems"))
					if(!set.getJSONObject("systems").has("android"))
						continue;

				Date curDate = Calendar.getInstance().getTime();
				Date actStart = null;
				Date actEnd = null;
				DateFormats helper = new DateFormats();
				if(set.has("created_at"))
					actStart = helper.parseDate(set.getString("created_at"));
				if(set.has("ends_at"))
					actEnd = helper.parseDate(set.getString("ends_at"));

				// If parseDate yields null, that bound is treated as open, the same as a missing
				// key.
				if(actStart != null && actStart.after(curDate))
					continue;
				if(actEnd != null && actEnd.before(curDate))
					continue;
				
				
				// A missing message key throws here and skips the entry through the catch.
				JSONObject message = set.getJSONObject("message");
				JSONObject lang;
				// Text language order: the locale's first two letters, then en, de, es, it, fr; an
				// entry with none of them is skipped.
				if(message.has(locale))
					lang = message.getJSONObject(locale);
				else if(message.has("en"))
					lang = message.getJSONObject("en");
				else if(message.has("de"))
					lang = message.getJSONObject("de");
				else if(message.has("es"))
					lang = message.getJSONObject("es");
				else if(message.has("it"))
					lang = message.getJSONObject("it");
				else if(message.has("fr"))
					lang = message.getJSONObject("fr");
				else
					continue;

				// An entry whose chosen language has no body is dropped without notice, even if
				// another language has one.
				if(lang.has("body"))
				{
					TextView text = (TextView)v.findViewById(R.id.ServerStatusText);
					text.setText(lang.getString("body"));
					layout.addView(v);
				}
			}
			catch(JSONException e)
			{
			}
		}
	}
	
	/**
	 * Null or empty domains are never written, so the saved value can be replaced but not cleared.
	 */
	private void saveDomain()
	{
		// save domain string
		if(domain != null && domain.length() > 0)
		{
			SharedPreferences.Editor ed = activity.getSharedPreferences("de.pelnevan.comuniodroid.status_notif", Context.MODE_PRIVATE).edit();
			ed.putString("status_notification_domain", domain);
			ed.apply();
		 }
	}
	
	/**
	 * The cached JSON is reused only for the same domain. Otherwise dom is stored and saved, and a
	 * new fetch starts.
	 */
	public void displayForDomain(ViewGroup layout, String dom)
	{
		// A null dom always refetches. It is stored, saveDomain skips it and onPreExecute turns it
		// into "de".
		if(dom != null && dom.compareTo(domain) == 0 && statusJson != null)
			showStatus(activity, layout);
		else
		{
			domain = dom;
			saveDomain();
			new StatusFetchTask(this, activity, layout).execute();
		}
	}
	
	// not to overwrite domain string
	public void setDefaultDomain(String dom)
	{
		if(domain == null || domain.length() == 0)
		{
			domain = dom;
			saveDomain();
		}
	}

	public void display(ViewGroup layout)
	{
		// Uses whatever domain is current, without the domain comparison that displayForDomain
		// makes.
		if(statusJson != null)
			showStatus(activity, layout);
		else
			new StatusFetchTask(this, activity, layout).execute();
	}

	/**
	 * Holds the activity and layout weakly; nothing is shown if either is gone when the fetch
	 * ends.
	 */
	private static class StatusFetchTask extends AsyncTask<Void, Void, Void>
	{
		private WeakReference<FragmentActivity> activityRef;
		private WeakReference<ViewGroup> layoutRef;
		
		/**
		 * Held strongly, unlike the activity and the layout.
		 */
		StatusNotifications owner;

		public StatusFetchTask(StatusNotifications o, FragmentActivity a, ViewGroup v)
		{
			activityRef = new WeakReference<>(a);
			layoutRef = new WeakReference<>(v);
			owner = o;
		}

		@Override
		protected void onPreExecute()
		{
			// Clears the cache before fetching, so a get() during the fetch starts another one. An
			// empty or null domain falls back to "de".
			statusJson = null;
			if(getDomain() == null || getDomain().length() == 0)
				domain = "de";
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// The activity is only checked for being alive. The request itself uses just the
			// static domain.
			Activity a = activityRef.get();
			if (null == a)
				return null;
			// A null result leaves statusJson null, so nothing is shown.
			String url = ComdroidApi.getStatusMessage(getDomain());
			if(url != null)
			{
				try
				{
					// Replaces the cache shared by every instance.
					statusJson = new JSONObject(url);
				}
				catch(JSONException e)
				{
					Logging.Write("StatusNotifications", "json error getting status message");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Activity a = activityRef.get();
			ViewGroup layout = layoutRef.get();
			if (a == null || layout == null)
				return;
			// Runs on the UI thread, so showStatus may add views to the layout directly.
			owner.showStatus(a, layout);
		}
	}

	static String getDomain()
	{
		return domain;
	}
}
