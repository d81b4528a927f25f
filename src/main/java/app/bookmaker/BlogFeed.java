/*
 * Downloads an RSS feed from a base URL picked by region, turns each item into a BlogItem and,
 * once the fetch ends, adds one clickable row per item to a given container. showIn starts a
 * BlogFetchTask. Its onPreExecute creates the item list on the feed, doInBackground downloads and
 * parses the XML into that list, and onPostExecute builds the rows if the activity and container
 * still exist. The list lives on the BlogFeed, so the task reaches it through its feed field. Each
 * row, and the feed header, is a BlogItem that opens a link when tapped.
 */
package app.bookmaker;

import android.app.Activity;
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
import java.util.Date;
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
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.R;

public class BlogFeed{
	
	//Attribute
	private final BaseAdActivity host;
	private final String tag = "FeedComunioBlog";
	/**
	 * Raw list of BlogItem. The task's onPreExecute creates it only while it is null, and
	 * doInBackground fills it. onPostExecute reads it back with casts to BlogItem.
	 */
	private ArrayList items = null;
	/**
	 * Row limit used by onPostExecute, where -1 means no limit. The constructor sets -1, so every
	 * parsed item gets a row.
	 */
	private final int maxItems;
	
	public BlogFeed(BaseAdActivity h) {
		host = h;
		maxItems = -1;
	}

	public void showIn(ViewGroup v) {
		// Each call starts a new task, and that task adds its items to the same list on this feed.
		new BlogFetchTask(this, host,v).execute2();
	}

	/**
	 * Static nested class, so it holds no hidden reference to the BlogFeed and reaches it only
	 * through the feed field.
	 */
	private static class BlogFetchTask extends ActivityFragmentTask {

		 WeakReference groupRef;
		 BlogFeed feed;
		 String baseUrl;

		public BlogFetchTask(BlogFeed feed0, BaseAdActivity ctx, ViewGroup parent) {
			super(ctx);
			// Held weakly so the task does not keep the container alive; onPostExecute does
			// nothing once it has been collected.
			groupRef = new WeakReference(parent);
			feed = feed0;
			
			// The base URL is fixed when the task is built. The feed is read from baseUrl plus
			// /feed/, and the header link opens baseUrl itself.
			if (AppSession.isSpanishHost())
				baseUrl = "https://magazine.comunio.es";
			else if (AppSession.isTurkeyHost())
				baseUrl = "https://magazin.comunio.com.tr";
			else
				baseUrl = "https://magazin.comunio.de";
		}

		private static String textOf(Element e, String name) {
			NodeList l = e.getElementsByTagName(name);
			// Takes the first matching descendant in document order, so an element with the same
			// tag nested deeper inside the item can also match.
			return (l.getLength() > 0) ? l.item(0).getTextContent() : "";
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			BaseAdActivity act = getActivity();
			
			if ((act == null) || (baseUrl == null))
				return null;

			Calendar cal = Calendar.getInstance();
			// The parser reads pubDate text with English day and month names. The formatter writes
			// back only weekday, day, month and year with German names, dropping the time and
			// zone.
			DateFormat parser = new SimpleDateFormat(
					"E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			DateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy",
					Locale.GERMAN);
			DocumentBuilder builder = XmlUtils.newDocumentBuilder();
			if (builder == null) return null;
			
			try {
				URL url = new URL(baseUrl+"/feed/");
				// Create a URL connection object to the url
				HttpURLConnection hpCon = (HttpURLConnection) url.openConnection();
				
				hpCon.setRequestProperty("User-Agent", "comdroid (Android) Version " + ComdroidApi.loadAppVersion(act));
				
				// Both limits are 2000 ms, so a slow host ends in the IOException branch instead
				// of stalling the task.
				hpCon.setConnectTimeout(2000);
				hpCon.setReadTimeout(2000);
				hpCon.setDoInput(true);
				hpCon.setDoOutput(false);

				hpCon.setRequestMethod("GET");
				hpCon.setRequestProperty("Content-Type", "text/xml");
				hpCon.connect();

				int responseCode = hpCon.getResponseCode();
				// Any status other than 200 returns before parsing, so this task adds no items.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Logging.Write(feed.tag, "Response code: "
							+ responseCode);
					return null;
				}
				
				// Use the DocumentBuilder to parse the xml input stream, nice
				// and simples
				Document d = builder.parse(hpCon.getInputStream());

				// Merges adjacent text nodes so getTextContent returns each field as one string.
				d.getDocumentElement().normalize();

				// Lets grab all the items in the RSS feed
				NodeList entries = d.getElementsByTagName("item");

				// lets loop through each item
				for (int i = 0; i < entries.getLength(); i++) {
					Element entry = (Element) entries.item(i);
					BlogItem item = feed.new BlogItem();

					// An absent title, link, pubDate, dc:creator or description tag yields an
					// empty string.
					item.title = textOf(entry, "title");
					item.link = textOf(entry, "link");
					item.date = textOf(entry, "pubDate");
					item.author = textOf(entry, "dc:creator");
					item.description = textOf(entry, "description");
					
					try {
						// An empty or unparsable pubDate throws ParseException, which is logged,
						// and the raw text stays as the item's date.
						Date date = parser.parse(item.date);
						if (date != null) {
							cal.setTime(date);
							cal.get(Calendar.DAY_OF_MONTH);
							item.date = formatter.format(cal.getTime());
						}
					} catch (ParseException e) {
						Logging.Write(feed.tag, "date can not be set from string: "+item.date);
					}

					// Items keep feed order, which is the order their rows appear in.
					feed.items.add(item);
				}
				hpCon.disconnect();
			} catch (DOMException e) {
				Logging.Write(feed.tag, "comunioblog offline");
			} catch (MalformedURLException e) {
				Logging.Write(feed.tag, "comunioblog url fail");
			} catch (IOException e) {
				Logging.Write(feed.tag, "TIMEOUT getting comunioblog");
				return null;
			} catch (SAXException e) {
				Logging.Write(feed.tag, "sax exception");
			}
			return null;
		}
		
		

		@Override
		protected void onPostExecute(Void result) {
			Activity act = getActivity();
			ViewGroup parent = (ViewGroup) groupRef.get();
			if ((act!=null) && (parent!=null)) {
				// The header becomes a link to the base URL through a BlogItem that has no title.
				ViewGroup vg = (ViewGroup)parent.findViewById(R.id.cnFOFeed); 
				BlogItem comLink = feed.new BlogItem();
				comLink.link = baseUrl;
				vg.setOnClickListener(comLink);
				
				int itmsCount = -1;
				// For example, 12 items with a limit of 5 give 5 rows; the -1 limit used here
				// gives all 12.
				if (feed.maxItems == -1)
					itmsCount = (feed.items.size());
				else
					itmsCount = Math.min(feed.items.size(),
							feed.maxItems);

				for (int i = 0; i < itmsCount; i++) {
					LayoutInflater inflater = act.getLayoutInflater();
					ViewGroup child =(ViewGroup) inflater.inflate(R.layout.single_blog_item, null);
					TextView tv = (TextView) child.findViewById(R.id.cnSBTVDate);
					tv.setText(((BlogItem) feed.items.get(i)).date);
					tv = (TextView) child.findViewById(R.id.cnSBTVTitle);
					tv.setText(((BlogItem) feed.items.get(i)).title);
					// Index parity picks the background: 0 white, 1 duns, 2 white.
					if (i % 2 == 0)
						child.setBackgroundResource(R.drawable.cn_btn_white);
					else
						child.setBackgroundResource(R.drawable.cn_btn_duns);

					// The item itself is the click listener, so tapping a row opens that item's
					// link.
					child.setOnClickListener((BlogItem) feed.items.get(i));
					parent.addView(child);
				}
				
			};
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the background loop always has a
			// list to add to.
			if (feed.items == null)
				feed.items = new ArrayList();
		}

	}

	class BlogItem extends TrackedLinkStarter {
		// Attribute
		public String title = null;
		public String link = null;
		public String date = null;
		public String author = null;
		public String description = null;
		private BlogItem() {
			// Passes an empty URL because the link is not known yet; onClick copies link into url
			// at click time.
			super(BlogFeed.this.host, "", 0, true);
		}

		@Override
		public void onClick(View v) {
			this.url = link;
			this.start();
		}
		
	}


}
