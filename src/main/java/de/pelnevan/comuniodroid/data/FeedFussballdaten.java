/*
 * Downloads an XML news feed on a background task and adds one tappable row per feed item to a
 * given ViewGroup. get starts a FussballdatenLoadTask. Its onPreExecute makes sure the items list
 * exists, doInBackground parses each item element into a FussballdatenItem appended to that list,
 * and onPostExecute inflates rows for up to maxItems entries. Each row uses its item as click
 * listener.
 */
package de.pelnevan.comuniodroid.data;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.DocumentBuilderSafe;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeedFussballdaten {
	private final String tag = "FeedFussballdaten";
	private final ActivityBase activity;
	/**
	 * Upper bound on rows shown; -1, set by the one-argument constructor, shows every parsed item.
	 */
	private int maxItems;
	
	/**
	 * Created lazily in onPreExecute on the UI thread, filled in doInBackground and read in
	 * onPostExecute; the list lives on the instance, so items from a later get call are appended
	 * after the earlier ones.
	 */
	private ArrayList<FussballdatenItem> items = null;
	
	public FeedFussballdaten(ActivityBase context, int maxItems) {
		this.activity = context;
		this.maxItems = maxItems;
	}
	
	public FeedFussballdaten(ActivityBase context) {
		this.activity = context;
		this.maxItems = -1;
	}
	
	/**
	 * Only starts the task and returns; rows appear later on the UI thread, in feed order.
	 */
	public void get(ViewGroup v) {
		FussballdatenLoadTask task = new FussballdatenLoadTask(this, this.activity, v);
		task.execute();
	}

	/**
	 * Background task which fetches the Fußballdaten feed
	 *
	 */
	private static class FussballdatenLoadTask extends AsyncTaskBase {

		FeedFussballdaten owner;
		/**
		 * Held weakly so a pending download does not keep a discarded view hierarchy alive;
		 * onPostExecute draws nothing once it has been cleared.
		 */
		WeakReference<ViewGroup> containerRef;
		
		public FussballdatenLoadTask(FeedFussballdaten owner, ActivityBase a, ViewGroup container) {
			super(a);

			this.containerRef = new WeakReference<ViewGroup>(container);
			this.owner = owner;
		}

		/**
		 * Text of the first descendant element with this tag, or an empty string when there is
		 * none, so an item lacking a field is still added with that field empty.
		 */
		private static String childText(Element element, String name) {
			Node n = element.getElementsByTagName(name).item(0);
			return n == null ? "" : n.getTextContent();
		}
		@Override
		protected Void doInBackground(Void... params) {
			ActivityBase context = this.getActivity();
			if(context == null) return null;
			
			Calendar c = Calendar.getInstance();
			// Reads RSS-style pubDate values with English day and month names; the second
			// formatter writes only weekday, day, month and year with German names, dropping the
			// time.
			SimpleDateFormat pubDateFormatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			SimpleDateFormat targetDateFormatter = new SimpleDateFormat("E, dd MMM yyyy", Locale.GERMAN);
			
			DocumentBuilder docBuilder = DocumentBuilderSafe.newInstance();
			// Without a parser nothing is fetched and the list stays empty, so onPostExecute adds
			// no rows.
			if(docBuilder == null) return null;

			try {
				HttpURLConnection con = (HttpURLConnection) new URL("https://www.fussballdaten.de/comunio/").openConnection();
				con.setRequestProperty("User-Agent", "comdroid (Android) Version "
						+ ComunioParser.GetVersion(context));
				// Both limits are 2000 ms; an expired timeout surfaces as an IOException, which
				// ends the task before any item of this run is added.
				con.setConnectTimeout(2000);
				con.setReadTimeout(2000);
				con.setDoInput(true);
				con.setDoOutput(false); // we just want to download a file!
				con.setRequestMethod("GET");
				con.setRequestProperty("Content-Type", "text/xml");
				con.connect();
				
				int responseCode = con.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					
					Document doc = docBuilder.parse(con.getInputStream());
					doc.getDocumentElement().normalize();
					
					NodeList nList = doc.getElementsByTagName("item");
					for (int i = 0; i < nList.getLength(); i++) {
						Node nNode = nList.item(i);
						Element element = (Element) nNode;
						FussballdatenItem f = owner.new FussballdatenItem();
						f.title = childText(element, "title");
						f.link = childText(element, "link");
						f.pubDate = childText(element, "pubDate");
						f.author = childText(element, "author");
						f.description = childText(element, "description");
						
						try {
							// On a parse failure pubDate keeps the raw feed text, including the
							// empty string from a missing element, and the item is still added.
							c.setTime(pubDateFormatter.parse(f.pubDate));
							@SuppressWarnings("unused")
							final int day = c.get(Calendar.DAY_OF_MONTH);
							f.pubDate = targetDateFormatter.format(c.getTime());
						} catch (ParseException e) {
							Logging.Write("FeedFussballdaten", "date can not be set from string: " + f.pubDate);
						}
						owner.items.add(f);
					}
					
					con.disconnect();
				} else {
					Logging.Write("FeedFussballdaten", "Response code: " + responseCode);
					return null;
				}
			} catch (DOMException e) {
				Logging.Write("FeedFussballdaten", "fussballdaten.de offline");
			} catch (MalformedURLException e) {
				Logging.Write("FeedFussballdaten", "exception");
			} catch (IOException e) {
				Logging.Write("FeedFussballdaten", "TIMEOUT getting fussballdaten");
				return null;
			} catch (SAXException e) {
				Logging.Write("FeedFussballdaten", "sax exception");
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			ActivityBase context = this.getActivity();
			ViewGroup container = null;
			if(context == null || (container = this.containerRef.get()) == null) return;
			
			int itemsToShow = 0;
			// For example 12 parsed items with maxItems 5 give 5 rows, and 3 items with maxItems 5
			// give 3.
			if(owner.maxItems == -1) {itemsToShow = owner.items.size();}
			else {itemsToShow = Math.min(owner.items.size(), owner.maxItems);}
			
			for(int i = 0; i < itemsToShow; i++) {
				ViewGroup entry = (ViewGroup) context.getLayoutInflater().inflate(R.layout.feedentry,null);
				TextView tv1=(TextView)entry.findViewById(R.id.textView1);
				// The date is set but hidden, so each row shows only the title.
				tv1.setText(owner.items.get(i).pubDate);
				tv1.setVisibility(View.GONE);
				TextView tv2=(TextView)entry.findViewById(R.id.textView2);
				tv2.setText(owner.items.get(i).title);
				if (i%2==0) entry.setBackgroundResource(R.drawable.tablelight);
				else entry.setBackgroundResource(R.drawable.tabledark);
				entry.setOnClickListener(owner.items.get(i));
				
				Resources r = context.getResources();
				float px = 5f * r.getDisplayMetrics().density; // 5dp in px
				float py = 15f * r.getDisplayMetrics().density; // 15dp in px
				// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5 the
				// horizontal 7.5 px becomes 8 and the vertical 22.5 px becomes 23.
				entry.setPadding((int)(px + 0.5f), (int)(py + 0.5f), (int)(px + 0.5f), (int)(py + 0.5f));
				container.addView(entry);
			}
		}
		@Override
		protected void onPreExecute() {
			// create a list with items if we have to
			if (owner.items == null) {
				owner.items = new ArrayList<FussballdatenItem>();
			}		
		}		
	}
	
	class FussballdatenItem extends TrackedLinkStarter {
		public String title = null;
		public String link = null;
		public String pubDate = null;
		public String author = null;
		public String description = null;
		public FussballdatenItem() {
			// The URL is passed empty because the item is constructed before its fields are
			// parsed; onClick copies link into url just before click().
			super(FeedFussballdaten.this.activity, "", 7);
		}
		@Override
		public void onClick(View v) {
			this.url = link;
			click();
		}
	}
}
