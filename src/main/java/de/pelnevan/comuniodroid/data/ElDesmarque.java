/*
 * Downloads JSON arrays of news items and maps each element's id, titulo, foto, url and fecha
 * fields onto ElDesmarqueFeedEntry objects, which are then shown as clickable rows. getPlayerInfo
 * fetches a per-player list on the calling thread and stores it on the Player. getNewsFeed hands
 * the work to NewsFeedTask, which parses in the background and then fills the given ViewGroup
 * through viewsToWrapper. viewFromEntry builds one row and queues its thumbnail with
 * LoadImageScheduler.
 */
package de.pelnevan.comuniodroid.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.LoadImageScheduler;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.PendingRequest;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.compat.HttpGet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElDesmarque {

	/**
	 * Used only by getPlayerInfo; NewsFeedTask is a static class with no reference to this
	 * instance, so it builds its own DateHelper.
	 */
	private final DateHelper dateHelper = new DateHelper();
	/**
	 * Handed to every entry this class creates so a click can open the link, and to NewsFeedTask
	 * as its activity.
	 */
	private ActivityBase activity;

	public ElDesmarque(ActivityBase act) {
		activity = act;
	}

	/**
	 * Inflates the row with no parent, so the caller must add it to a container; date goes into
	 * textView2, title into textView3, and the entry itself becomes the click listener.
	 */
	public static View viewFromEntry(Context context, ElDesmarqueFeedEntry e) {

		ViewGroup carrier;

		LayoutInflater inf = LayoutInflater.from(context);
		carrier = (ViewGroup) inf.inflate(R.layout.feedentry_sportde, null);

		((TextView) carrier.findViewById(R.id.textView2)).setText(e.date);
		((TextView) carrier.findViewById(R.id.textView3)).setText(e.title);

		ImageView iw = (ImageView) carrier.findViewById(R.id.imageview);

		if (iw != null && e.foto.length() > 0) {

			String url = e.foto;

			PendingRequest pr = new PendingRequest(iw, url);

			// The cache name comes from the last path segment: for .../img/abc.jpg, uS is abc.jpg
			// and the cache file is sabc.dat. A segment with no dot, or one whose only dot is its
			// first character (lastIndexOf gives 0), gets no image request.
			final String uS = url.substring(url.lastIndexOf("/") + 1);

			if (uS.length() > 0 && uS.lastIndexOf(".") > 0) {
				pr.SetCacheFile("s" + uS.substring(0, uS.lastIndexOf(".")) + ".dat", 0);
				// Chooses a download width bucket from the layout width: 60 gives 75, 100 gives
				// 150, 200 gives 300; MATCH_PARENT and WRAP_CONTENT are negative constants, so
				// they land in the 75 bucket.
				if (iw.getLayoutParams().width < 75) {
					pr.maxWidth = 75;
				} else if (iw.getLayoutParams().width < 150) {
					pr.maxWidth = 150;
				} else {
					pr.maxWidth = 300;
				}

				LoadImageScheduler.AddImageRequest(pr);
			}

		}

		carrier.setOnClickListener(e);

		return carrier;
	}

	/**
	 * Adds rows in list order, light on even positions and dark on odd ones. The limit is checked
	 * after the increment, so with a non-empty list a max of 0 or less still adds the first row.
	 */
	public static void viewsToWrapper(ArrayList<ElDesmarqueFeedEntry> items, ViewGroup wrapper, int max) {

		int i = 0;

		for (ElDesmarqueFeedEntry e : items) {

			View view = ElDesmarque.viewFromEntry(wrapper.getContext(), e);

			if (i % 2 == 0) {
				view.setBackgroundResource(R.drawable.tablelight);
			} else {
				view.setBackgroundResource(R.drawable.tabledark);
			}

			wrapper.addView(view);

			i++;
			if (i >= max) {
				break;
			}
		}

	}

	/**
	 * Waits for the request's status code on the caller's thread. Only spaces in team and name are
	 * replaced with %20. Any status other than 200 returns without touching player.dmqnews.
	 */
	public void getPlayerInfo(Player player) {

		String content;

		String query = "https://feeds.example/dmqplayer.php/?id=" + player.id + "&equipo=" + player.team.replace(" ", "%20") + "&jugador=" + player.name.replace(" ", "%20");

		HttpGet httpget = new HttpGet(query);
		int error = httpget.execute();
		if (error == 200) {
			content = httpget.content();
		} else {
			return;
		}

		try {

			// Cleared before parsing and recreated only on the first element, so an empty array
			// leaves dmqnews null. A JSONException partway keeps the entries read so far.
			player.dmqnews = null;

			JSONArray entry_array = new JSONArray(content);

			Logging.Write("ElDesmarque", "got");

			final int numEntries = entry_array.length();
			for (int i = 0; i < numEntries; i++) {
				if (i == 0) {
					player.dmqnews = new ArrayList<ElDesmarqueFeedEntry>();
				}

				JSONObject val = entry_array.getJSONObject(i);

				final ElDesmarqueFeedEntry entry = new ElDesmarqueFeedEntry(activity);
				entry.id = val.getInt("id");
				entry.title = val.getString("titulo");
				entry.foto = val.getString("foto");
				entry.link = val.getString("url");
				// fecha is reformatted by DateHelper into the date-with-time-and-year layout
				// before it is displayed.
				entry.date = dateHelper.formatAnyDate(val.getString("fecha"), dateHelper.dateFormatWithTimeAndYear);

				player.dmqnews.add(entry);
			}
		} catch (JSONException e) {
			Logging.Write("TAG", "exception");
		}

	}
	
	/**
	 * Returns at once; the rows appear in wrapper only after the task finishes.
	 */
	public void getNewsFeed(ViewGroup wrapper) {
		NewsFeedTask task = new NewsFeedTask(activity, wrapper);
		task.execute();
	}

    /**
     * Static, so it holds no implicit reference to ElDesmarque. The wrapper is held weakly so a
     * discarded view hierarchy can be collected while the download runs.
     */
    private static class NewsFeedTask extends AsyncTaskBase {

        WeakReference<ViewGroup> groupRef;
        ArrayList<ElDesmarqueFeedEntry> entries;

        public NewsFeedTask(ActivityBase act, ViewGroup group) {
            super(act, null, false);

            groupRef = new WeakReference<ViewGroup>(group);
            entries= new ArrayList<ElDesmarqueFeedEntry>();
        }

        @Override
        protected Void doInBackground(Void... params) {

            ActivityBase act = (ActivityBase) getActivity();
            // If the activity is already gone, entries stay empty and nothing is shown.
            if (act == null) return null;

            DateHelper dh = new DateHelper();

            final HttpGet httpget = new HttpGet("https://feeds.example/cache/dmq/noticitas");
            int error = httpget.execute();
            if (error == 200) {
                // good - get the data:
                try {
                    JSONArray entry_array = new JSONArray(httpget.content());

                    Logging.Write("ElDesmarque", "got");

                    // Parsing stops at 25 items, the same limit onPostExecute passes to
                    // viewsToWrapper. For example, a 40-item array yields 25 entries.
                    final int numNews = Math.min(25,entry_array.length());
                    for (int i = 0; i < numNews; i++) {

                        JSONObject jNewsObject = entry_array.getJSONObject(i);

                        final ElDesmarqueFeedEntry entry = new ElDesmarqueFeedEntry(act);
                        entry.id = jNewsObject.getInt("id");
                        entry.title = jNewsObject.getString("titulo");
                        entry.foto = jNewsObject.getString("foto");
                        entry.link = jNewsObject.getString("url");
                        entry.date = dh.formatAnyDate(jNewsObject.getString("fecha"), dh.dateFormatWithTimeAndYear);

                        // A JSONException on one item ends the loop, but entries added before it
                        // are still displayed.
                        entries.add(entry);
                    }
                } catch (JSONException e) {
                    Logging.Write("Desmarque", "exception");
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            ActivityBase act = (ActivityBase) getActivity();
            ViewGroup group=groupRef.get();

            // Without the activity or the wrapper there is nowhere to draw, so the parsed entries
            // are dropped.
            if (act==null || group==null) return;

            viewsToWrapper(entries, group, 25);
        }
    }
}
