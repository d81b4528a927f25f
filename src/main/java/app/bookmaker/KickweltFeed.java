/*
 * Drives a header that switches between a news list and a transfers list and fills a container
 * with rows from one of two RSS feeds. attachTo makes the header a click target only inside a
 * fixed time window. Each click flips mode, relabels the header and starts a KickweltFetchTask for
 * that mode. The task downloads a feed only while that mode's list is empty, then points current
 * at it, and onPostExecute replaces the old rows with rows from current. A static updating flag
 * blocks clicks while a task runs, and each KickweltItem opens its link through an ACTION_VIEW
 * intent.
 */
package app.bookmaker;

import android.content.Intent;
import android.net.Uri;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import account.AnalyticsWrapper;
import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.XmlUtils;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.R;

public class KickweltFeed implements View.OnClickListener {
	
	//Attribute
	private final BaseAdActivity host;
	private final String tag = "FeedKickwelt";
	
	private int maxItems;
	/**
	 * Container passed to attachTo; every fetch task adds its rows here.
	 */
	private ViewGroup root;
	
	/**
	 * Replaced on each attachTo call and compared with start and end to decide whether the header
	 * is live.
	 */
	private Calendar now = Calendar.getInstance();
	/**
	 * start and end are cleared before being set, so their time-of-day fields are zero and only
	 * the date parts count.
	 */
	private final Calendar start = Calendar.getInstance();
	private final Calendar end = Calendar.getInstance();
	/**
	 * 0 is news and 1 is transfers. It flips before each fetch, so the first click loads
	 * transfers.
	 */
	private int mode = 0;
	/**
	 * Stays null unless attachTo ran inside the window; onClick reads the header labels from it.
	 */
	private ViewGroup toggleView = null;
	/**
	 * Points at newsList or teamList, whichever the last task's mode picked; onPostExecute builds
	 * rows from it.
	 */
	private ArrayList current = null;
	/**
	 * Per-mode caches kept across clicks, so switching back to a mode reuses its parsed items.
	 */
	private ArrayList newsList = null;
	private ArrayList teamList = null;
	/**
	 * Static, so it is shared by every instance. It is set in onPreExecute and cleared in
	 * onPostExecute, whether or not the rows are built. While it is set, clicks do
	 * nothing.
	 */
	private static boolean updating = false;
	
	public KickweltFeed(BaseAdActivity h, int maxItemCount) {
 		host = h;
		maxItems = maxItemCount;
		start.clear();
		start.set(2015, 11, 0);
		end.clear();
		end.set(2016, 1, 2);
	}

	public void attachTo(ViewGroup v) {
		root = v;
		ViewGroup target = (ViewGroup)v.findViewById(R.id.cnFOFeed);
		if (target != null) {
			now = Calendar.getInstance();
			// Inside the window the header becomes the toggle. Outside it, the header loses its
			// title and arrow views and gets no listener. Both paths then hide it.
			if (now.after(start) && now.before(end)) { 
				target.setOnClickListener(this);
				toggleView = target;
			}else{
				target.removeView(target.findViewById(R.id.cnSBTVTitle));
				target.removeView(target.findViewById(R.id.arrow_next)); 
			}
			target.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (updating) return;
		// (0 + 1) % 2 is 1 and (1 + 1) % 2 is 0, so the mode alternates on each click.
		mode = (mode+1)%2;
		
		TextView title = (TextView)toggleView.findViewById(R.id.cnSBTVDate);
		TextView descr = (TextView)toggleView.findViewById(R.id.cnSBTVTitle);
		if (mode == 0) {
			title.setText(host.getResources().getText(R.string.cnFOHeadNews));
			descr.setText(host.getResources().getText(R.string.cnSBTvKickweltContent));
		}else{
			title.setText(host.getResources().getText(R.string.cnSBTvTransfers));
			descr.setText(host.getResources().getText(R.string.cnSBTvKickweltTransfers));
		}
		
		// The task receives the mode as a value, so a later click cannot change the mode of a task
		// already running.
		new KickweltFetchTask(this,host,root, mode).execute2();
	}
	
		private static class KickweltFetchTask extends ActivityFragmentTask {

			WeakReference groupRef;
			KickweltFeed feed;
			final int mode;
			

			public KickweltFetchTask(KickweltFeed feed0, 
					BaseAdActivity ctx, ViewGroup parent, int submode) {
				super(ctx);
				groupRef = new WeakReference(parent);
				feed = feed0;
				mode = submode;
			}

			/**
			 * Fetches feedUrl and appends parsed items to lst, marking each with tgFeed. Any
			 * failure is logged and leaves lst with whatever was added before it.
			 */
			private void parseFeed(String feedUrl, ArrayList lst, boolean tgFeed) {
				BaseAdActivity ctx = getActivity();
				if (ctx == null) return;
				DocumentBuilder builder = XmlUtils.newDocumentBuilder();
				if (builder == null) return;
				Calendar cal = Calendar.getInstance();
				DateFormat parser = new SimpleDateFormat(
						"E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
				DateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy",
						Locale.GERMAN);
				try {
					URL url = new URL(feedUrl);
					// Create a URL connection object to the url
					HttpURLConnection hpCon = (HttpURLConnection) url
							.openConnection();

					hpCon.setRequestProperty("User-Agent", "comdroid (Android) Version " + ComdroidApi.loadAppVersion(ctx));
					// The 2000 ms limits make a slow host end in the logged IOException branch.
					hpCon.setConnectTimeout(2000);
					hpCon.setReadTimeout(2000);
					hpCon.setDoInput(true);
					hpCon.setDoOutput(false);

					hpCon.setRequestMethod("GET");
					hpCon.setRequestProperty("Content-Type", "text/xml");
					hpCon.connect();

					int responseCode = hpCon.getResponseCode();
					if (responseCode != HttpURLConnection.HTTP_OK) {
						Logging.Write(feed.tag,
								"Response code: " + responseCode);
						return;
					}
					// Use the DocumentBuilder to parse the xml input stream, nice
					// and simples
					Document d = builder.parse(hpCon.getInputStream());

					// Merges adjacent text nodes so each field comes back whole.
					d.getDocumentElement().normalize();

					// Lets grab all the items in the RSS feed
					NodeList entries = d.getElementsByTagName("item");

					// lets loop through each item
					for (int i = 0; i < entries.getLength(); i++) {
						Element entry = (Element) entries.item(i);
						KickweltItem item = feed.new KickweltItem();

						// Items without title or link are skipped and a missing pubDate leaves the
						// date empty; item(0) is null when a tag is missing.
						Node titleNode = entry.getElementsByTagName("title").item(0);
						Node linkNode = entry.getElementsByTagName("link").item(0);
						Node dateNode = entry.getElementsByTagName("pubDate").item(0);
						if (titleNode == null || linkNode == null)
							continue;
						item.title = titleNode.getTextContent();
						item.link = linkNode.getTextContent();
						item.date = dateNode != null ? dateNode.getTextContent() : "";
						item.teamNews = tgFeed;

						try {
							// An empty or unparsable pubDate throws ParseException, and the raw
							// text stays as the date.
							cal.setTime(parser.parse(item.date));
							cal.get(Calendar.DAY_OF_MONTH);
							item.date = formatter.format(cal.getTime());
						} catch (ParseException e) {
							Logging.Write(feed.tag, "date can not be set from string: "+item.date);
						}
	
						lst.add(item);
					}
					hpCon.disconnect();
				} catch (DOMException e) {
					Logging.Write(feed.tag, "kickwelt offline");
				} catch (MalformedURLException e) {
					Logging.Write(feed.tag, "exception");
				} catch (IOException e) {
					Logging.Write(feed.tag, "TIMEOUT getting kickwelt news");
				} catch (SAXException e) {
					Logging.Write(feed.tag, "sax exception");
				}
				
			}
			

			@Override
			protected Void doInBackground(Void... arg0) {
				if (mode == 0) {
					// Only an empty list triggers a download. A failed or empty fetch is tried
					// again on the next click for the same mode, while a filled list is reused
					// without network access.
					if (feed.newsList.isEmpty()) {
						parseFeed("https://feedcache.example/cache/kickwelt/feed", feed.newsList, false);
					}
					feed.current = feed.newsList;
				}
				if (mode == 1) {
					if (feed.teamList.isEmpty()) {
						parseFeed("https://feedcache.example/cache/kickwelt/feed_tg", feed.teamList, true);
					}
					feed.current = feed.teamList;

				}
				return null;
			}
			
			

			@Override
			protected void onPostExecute(Void result) {
				BaseAdActivity act = getActivity();
				ViewGroup parent = (ViewGroup) groupRef.get();
				if ((act!=null) && (parent!=null)) {
				int itmsCount = -1;
				// -1 shows every row; otherwise at most maxItems are shown, so 10 items with a cap
				// of 6 give 6 rows.
				if (feed.maxItems == -1)
					itmsCount = (feed.current.size());
				else
					itmsCount = Math.min(feed.current.size(),
							feed.maxItems);
				// Keeps the first child and removes the rest, so rows from the previous mode are
				// replaced rather than stacked.
				if (parent.getChildCount() > 1) 
					parent.removeViews(1, parent.getChildCount()-1);
				
				for (int i = 0; i < itmsCount; i++) {
					LayoutInflater inflater = act
							.getLayoutInflater();
					ViewGroup child = (ViewGroup) inflater.inflate(
							R.layout.single_blog_item, null);

					TextView tv = (TextView) child
							.findViewById(R.id.cnSBTVDate);
					tv.setText(((KickweltItem)feed.current.get(i)).date);
					
					// The date text is set but hidden, so only titles show.
					tv.setVisibility(View.GONE);

					tv = (TextView) child
							.findViewById(R.id.cnSBTVTitle);
					tv.setText(((KickweltItem)feed.current.get(i)).title);
					if (i % 2 == 0)
						child.setBackgroundResource(R.drawable.cn_btn_white);
					else
						child.setBackgroundResource(R.drawable.cn_btn_duns);

					child.setOnClickListener((KickweltItem) feed.current.get(i));
					
					float padding_in_dp = 15; // 15 dp, 15dp * 2 = 30dp
		            final float scale = act.getResources().getDisplayMetrics().density;
		            // At density 3.0 this gives 45 px top and bottom and 15 px at the sides, with
		            // the + 0.5 rounding to the nearest pixel.
		            int padding_15_dp = (int) (padding_in_dp * scale + 0.5f);
		            
		            child.setPadding((int) (5 * scale + 0.5f), padding_15_dp, 
		            		(int) (5 * scale + 0.5f), padding_15_dp);
					
					parent.addView(child);
				}
				};
				updating = false;
			}


			@Override
			protected void onPreExecute() {
				updating = true;
				// Creates only the list for this mode; doInBackground reads the same list, so
				// the two must agree on mode.
				if (mode == 0) {
					if (feed.newsList == null)
						feed.newsList = new ArrayList();
				}else{
					if (feed.teamList == null)
						feed.teamList = new ArrayList();
				}
				
			}
			
		}
	
	/**
	 * Opens the link itself rather than through TrackedLinkStarter: it logs an analytics event
	 * chosen by teamNews, then starts an ACTION_VIEW intent.
	 */
	class KickweltItem implements View.OnClickListener {

		// Attribute
		public String title = null;
		public String link = null;
		public String date = null;
		boolean teamNews = false;

		@Override
		public void onClick(View v) {
			if (teamNews)
				AnalyticsWrapper.trackTransfersPage(KickweltFeed.this.host);
			else
				AnalyticsWrapper.trackLinkClick(KickweltFeed.this.host, link);
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			Logging.Write(tag, link);
			Uri uri = Uri.parse(link);
			String scheme = uri.getScheme();
			// A link with any scheme other than http or https, or with no scheme, returns here
			// after the analytics call, so no activity starts.
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
			i.setData(uri);

			host.startActivity(i);
		}

	}

}
