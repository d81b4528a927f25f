/*
 * Fetches a news list in the background and shows it as clickable rows in a given ViewGroup.
 * loadNews starts a NewsFetchTask whose doInBackground downloads and parses up to 25 JSON items
 * into NewsItem objects. Its onPostExecute hands them to addNewsItems, which builds each row with
 * inflateNewsItem. The task holds the target group weakly and stops if the activity or the group
 * is gone.
 */
package app.bookmaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.ImageLoader;
import account.ImageRequest;
import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.DateFormats;
import app.ui.HttpFetcher;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

public class NewsFeed {

	private final DateFormats dateParser = new DateFormats();
	private BaseAdActivity appContext;

	public NewsFeed(BaseAdActivity contextActivity) {
		appContext = contextActivity;
	}

	/**
	 * Fills date and title, starts an image load only when the photo URL ends in a file name with
	 * an extension, and makes the item itself the click listener.
	 */
	public static View inflateNewsItem(Context ctx, NewsItem ni) {
		ViewGroup bookmakerItem = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.item_news, null);
		TextView tv = (TextView) bookmakerItem.findViewById(R.id.news_date);
		tv.setText(ni.date);
		tv = (TextView) bookmakerItem.findViewById(R.id.news_title);
		tv.setText(ni.title);
		ImageView iv = (ImageView) bookmakerItem.findViewById(R.id.news_flag);

		if (iv != null && ni.photoUrl.length() > 0) {

			ImageRequest imgrq = new ImageRequest(iv, ni.photoUrl);
			int offset = ni.photoUrl.lastIndexOf("/");
			String filename = ni.photoUrl.substring(offset + 1);
			if (filename.length() > 0 && filename.lastIndexOf(".") > 0) {
				// The cache file is "s" plus the base name plus ".dat"; e.g. a URL ending in
				// "/abc.jpg" gives "sabc.dat". lastIndexOf(".") > 0 rejects names such as ".jpg"
				// with nothing before the dot.
				imgrq.prepareFile("s" + filename.substring(0, filename.lastIndexOf(".")) + ".dat", 0);
				// orderIndex is 75 for a layout width under 75, 150 for a width under 150, and 300
				// otherwise.
				if (iv.getLayoutParams().width < 75) {
					imgrq.orderIndex = 75;
				} else if (iv.getLayoutParams().width < 150) {
					imgrq.orderIndex = 150;
				} else {
					imgrq.orderIndex = 300;
				}
				ImageLoader.load(imgrq);
			}
		}

		bookmakerItem.setOnClickListener(ni);
		return bookmakerItem;
	}

	/**
	 * Backgrounds alternate, starting with the light one, and rows stop at maxItems; because the
	 * check follows the add, a maxItems of 0 or less still adds one row.
	 */
	public static void addNewsItems(ArrayList<NewsItem> newsList, ViewGroup parent, int maxItems) {
		final Context ctx = parent.getContext();
		int count = 0;
		for (NewsItem ni : newsList) {
			View tv = NewsFeed.inflateNewsItem(ctx, ni);
			if (count % 2 == 0) {
				tv.setBackgroundResource(R.drawable.list_bg_collapsed_light);
			} else {
				tv.setBackgroundResource(R.drawable.list_bg_collapsed);
			}
			parent.addView(tv);
			count++;
			if (count >= maxItems) {
				break;
			}
		}
	}

	public void loadNews(ViewGroup newsLayout) {
		NewsFetchTask newsTask = new NewsFetchTask(appContext, newsLayout);
		newsTask.execute2();
	}

	/**
	 * Static, so it holds no reference to a NewsFeed; the target group is held only through a
	 * WeakReference.
	 */
	private static class NewsFetchTask extends ActivityFragmentTask {

		WeakReference groupRef;
		ArrayList items;

		public NewsFetchTask(BaseAdActivity ctx, ViewGroup group) {
			super(ctx, null, false);

			this.groupRef = new WeakReference(group);
			this.items = new ArrayList();
		}

		@Override
		protected Void doInBackground(Void... arg0) {


			BaseAdActivity ctx = getActivity();

			// A missing activity ends the task before any network request.
			if( ctx == null )
				return null;

			DateFormats dateParser = new DateFormats();
			HttpFetcher http = new HttpFetcher("https://news-feed.example/cache/dmq/noticitas");
			int responseStatus = http.fetch();

			// Any status other than 200 leaves items empty, so no rows are added.
			if (responseStatus == 200) {
				try {
					JSONArray newsArray = new JSONArray(http.getResponse());

					Logging.Write("ElDesmarque","got");
					// Reads at most 25 items; a missing field throws JSONException, and the items
					// parsed before it are kept.
					for (int i = 0; i < Math.min(25, newsArray.length()); i++) {
						JSONObject item = newsArray.getJSONObject(i);
						NewsItem ni = new NewsItem( ctx );
						ni.newsId = item.getInt("id");
						ni.title = item.getString("titulo");
						ni.photoUrl = item.getString("foto");
						ni.url6 = item.getString("url");
						ni.date = dateParser.reformatDate(item.getString("fecha"), dateParser.dateTimeFormat);
						this.items.add(ni);
					}

				}  catch (JSONException ex) {
					Logging.Write("Desmarque","exception");

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			BaseAdActivity ctx = getActivity();

			if( ctx == null )
				return;

			// The group may have been garbage-collected since the task started.
			ViewGroup group = (ViewGroup) this.groupRef.get();

			if (group == null)
				return;

			NewsFeed.addNewsItems(items, group, 25);
		}
	}
}
