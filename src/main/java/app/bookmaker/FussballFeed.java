/*
 * Downloads one fixed RSS feed, parses its items into FussballItem objects and adds one clickable
 * title row per item to a container, up to a limit. showIn starts a FussballFetchTask.
 * onPreExecute creates the list on the feed, doInBackground fills it from the network, and
 * onPostExecute inflates the rows if the activity and container still exist. Each row's click
 * listener is its own item, which opens the item's link.
 */
package app.bookmaker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.XmlUtils;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.R;

public class FussballFeed {

	// Attribute
	private final BaseAdActivity host;
	private final String tag = "FeedFussballdaten";
	/**
	 * Raw list of FussballItem, reached by the task through its feed reference and created only
	 * while it is still null.
	 */
	private ArrayList items = null;
	/**
	 * Row cap from the constructor; -1 means every parsed item is shown.
	 */
	private int maxItems;

	// methods
	public FussballFeed(BaseAdActivity h, int mItemCount) {
		host = h;
		maxItems = mItemCount;
	}

	public void showIn(ViewGroup v) {
		new FussballFetchTask(this,host,v).execute2();
	}


	private static class FussballFetchTask extends ActivityFragmentTask {

		/**
		 * Weak, so a container torn down during the fetch is dropped and onPostExecute adds
		 * nothing.
		 */
		WeakReference groupRef;
		FussballFeed feed;

		public FussballFetchTask(FussballFeed feed0, BaseAdActivity ctx, ViewGroup parent) {
			super(ctx);
			groupRef = new WeakReference(parent);
			feed = feed0;
		}

		private static String childText(Element entry, String name) {
			NodeList list = entry.getElementsByTagName(name);
			// Uses the first descendant in document order, so an element of the same name nested
			// deeper can be the one read.
			if (list.getLength() == 0 || list.item(0) == null) return "";
			return list.item(0).getTextContent();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			BaseAdActivity act = getActivity();
			if (act == null) return null;
			Calendar cal = Calendar.getInstance();
			// English names are needed to parse the pubDate text. The German formatter writes only
			// weekday, day, month and year, without time or zone.
			DateFormat parser = new SimpleDateFormat(
					"E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			DateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy",
					Locale.GERMAN);
			DocumentBuilder builder = XmlUtils.newDocumentBuilder();
			if (builder == null) return null;
			
			try {
				URL url = new URL("https://www.fussballdaten.de/comunio/");
				// Create a URL connection object to the url
				HttpURLConnection hpCon = (HttpURLConnection) url.openConnection();

				hpCon.setRequestProperty("User-Agent", "comdroid (Android) Version " + ComdroidApi.loadAppVersion(act));
				// The 2000 ms connect and read limits send slow responses to the IOException
				// branch, which logs and returns.
				hpCon.setConnectTimeout(2000);
				hpCon.setReadTimeout(2000);
				hpCon.setDoInput(true);
				hpCon.setDoOutput(false);

				hpCon.setRequestMethod("GET");
				hpCon.setRequestProperty("Content-Type", "text/xml");
				hpCon.connect();

				int responseCode = hpCon.getResponseCode();
				// A non-200 answer returns before parsing and leaves the list as it was.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Logging.Write(feed.tag, "Response code: "
							+ responseCode);
					return null;
				}
				
				// Use the DocumentBuilder to parse the xml input stream, nice
				// and simples
				Document d = builder.parse(hpCon.getInputStream());

				// Merging adjacent text nodes lets getTextContent return each field in one piece.
				d.getDocumentElement().normalize();

				// Lets grab all the items in the RSS feed
				NodeList entries = d.getElementsByTagName("item");

				// lets loop through each item
				for (int i = 0; i < entries.getLength(); i++) {
					Element entry = (Element) entries.item(i);
					FussballItem item = feed.new FussballItem();

					// A missing title, link, pubDate, author or description tag leaves that
					// field empty.
					item.title = childText(entry, "title");
					item.link = childText(entry, "link");
					item.date = childText(entry, "pubDate");
					item.author = childText(entry, "author");
					item.description = childText(entry, "description");
					
					try {
						// An empty or malformed date throws ParseException. The raw pubDate text
						// is kept and the item is still added.
						cal.setTime(parser.parse(item.date));
						cal.get(Calendar.DAY_OF_MONTH);
						item.date = formatter.format(cal.getTime());
					} catch (ParseException e) {
						Logging.Write(feed.tag, "date can not be set from string: "+item.date);
					}

					feed.items.add(item);
				}
				hpCon.disconnect();
			} catch (DOMException e) {
				Logging.Write(feed.tag, "fussballdaten.de offline");
			} catch (MalformedURLException e) {
				Logging.Write(feed.tag, "exception");
			} catch (IOException e) {
				Logging.Write(feed.tag, "TIMEOUT getting fussballdaten");
				return null;
			} catch (SAXException e) {
				Logging.Write(feed.tag, "sax exception");
			}
			return null;
		}
		
		

		@Override
		protected void onPostExecute(Void result) {
			BaseAdActivity act = getActivity();
			ViewGroup parent = (ViewGroup) groupRef.get();
			if ((act!=null) && (parent!=null)) {
				int itmsCount = -1;
				// For example, 20 parsed items with a cap of 8 give 8 rows; 3 items with the same
				// cap give 3.
				if (feed.maxItems == -1)
					itmsCount = (feed.items.size());
				else
					itmsCount = Math.min(feed.items.size(),
							feed.maxItems);

				for (int i = 0; i < itmsCount; i++) {
					LayoutInflater inflater = act
							.getLayoutInflater();
					ViewGroup child = (ViewGroup) inflater.inflate(
							R.layout.single_blog_item, null);

					TextView tv = (TextView) child
							.findViewById(R.id.cnSBTVDate);
					tv.setText(((FussballItem) feed.items.get(i)).date);
					
					// The date text is set but hidden, so rows show only the title.
					tv.setVisibility(View.GONE);

					tv = (TextView) child
							.findViewById(R.id.cnSBTVTitle);
					tv.setText(((FussballItem) feed.items.get(i)).title);
					// Index parity picks the background, so rows alternate white and duns,
					// starting with white.
					if (i % 2 == 0)
						child.setBackgroundResource(R.drawable.cn_btn_white);
					else
						child.setBackgroundResource(R.drawable.cn_btn_duns);

					child.setOnClickListener((FussballItem) feed.items.get(i));
					
					float padding_in_dp = 15; // 15 dp, 15dp * 2 = 30dp
					final float scale = act.getResources().getDisplayMetrics().density;
					// Converts dp to pixels, rounding to the nearest pixel. At density 2.0, 15 × 2
					// + 0.5 gives 30 px, and the side padding 5 × 2 + 0.5 gives 10 px. At density
					// 1.5 they are 23 and 8.
					int padding_15_dp = (int) (padding_in_dp * scale + 0.5f);
					
					child.setPadding((int) (5 * scale + 0.5f), padding_15_dp, 
								(int) (5 * scale + 0.5f), padding_15_dp);
					
					parent.addView(child);
				}
			};
		}

		@Override
		protected void onPreExecute() {
			if (feed.items == null)
				feed.items = new ArrayList();
			
		}
		
	}

	class FussballItem extends TrackedLinkStarter {
		// Attribute
		public String title = null;
		public String link = null;
		public String date = null;
		public String author = null;
		public String description = null;
		public FussballItem() {
			// The link is not known yet here; onClick copies link into url just before start.
			super(FussballFeed.this.host, "", 7);
			
		}
		
		
		@Override
		public void onClick(View v) {
			this.url = link;
			this.start();
		}

	}
}
