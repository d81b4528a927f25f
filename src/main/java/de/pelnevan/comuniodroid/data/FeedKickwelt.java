/*
 * Shows a news box that switches between two XML feeds, general news and transfer rumours, listing
 * their titles under a header row. get or enableOrRemoveWinterBreakNews makes the header clickable
 * only while the current time lies between winterBreakStart and winterBreakEnd, and otherwise
 * strips the header's toggle views. Each header click flips newsMode and starts a
 * KickweltLoadTask. The task downloads the chosen feed into its cached list if that list is empty,
 * points currentNews at it and rebuilds the rows below the header. The static isLoading flag
 * blocks further clicks while a task runs.
 */
package de.pelnevan.comuniodroid.data;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pelnevan.comuniodroid.AnalyticsWrapper;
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

public class FeedKickwelt implements View.OnClickListener {
	private final String tag = "FeedKickwelt";
	private final ActivityBase activity;
	
	/**
	 * Set only by get; onClick hands it to the task, so get has to run before the first click.
	 */
	private ViewGroup container;
	
	private Calendar now = Calendar.getInstance();
	private final Calendar winterBreakStart = Calendar.getInstance();
	private final Calendar winterBreakEnd = Calendar.getInstance();
	
	/**
	 * Static, so one load in progress blocks header clicks on every FeedKickwelt instance; set in
	 * onPreExecute and cleared at the end of onPostExecute.
	 */
	private static boolean isLoading = false;
	// 0 = current news, 1 = transfer rumors
	private int newsMode = 0;
	/**
	 * Row limit; -1 shows every item in the current list.
	 */
	private int maxItems;
	
	private ViewGroup header = null;
	/**
	 * Aliases whichever cached list matches the last loaded mode; onPostExecute renders from it.
	 */
	private ArrayList<KickweltItem> currentNews = null;
	private ArrayList<KickweltItem> newsList = null;
	private ArrayList<KickweltItem> transferRumorsList = null;
	
	public FeedKickwelt(ActivityBase context, int maxItems) {
		this.activity = context;
		this.maxItems = maxItems;
		
		winterBreakStart.clear();
		// Calendar months are zero-based and a day of 0 is resolved leniently to the last day of
		// the preceding month.
		winterBreakStart.set(2015, 11, 0);
		winterBreakEnd.clear();
		winterBreakEnd.set(2016, 1, 2);
	}
	
	/**
	 * Same header handling as get, without storing the container or hiding the header; a null view
	 * is ignored.
	 */
	public void enableOrRemoveWinterBreakNews(ViewGroup v) {
		if (v==null) return;
		
		ViewGroup layout = (ViewGroup) v.findViewById(R.id.ExtraDataHeader);
		if (layout!=null) {

			now = Calendar.getInstance();
			// after and before are strict, so both boundary instants fall outside the window.
			if (now.after(winterBreakStart) && now.before(winterBreakEnd)) {
				layout.setOnClickListener(this);
				this.header = layout;
			} else {
				//no winter break, remove additional views
				layout.removeView(layout.findViewById(R.id.textView2));
				layout.removeView(layout.findViewById(R.id.ButtonNext));
			}			
		}		
	}
	
	public void get(ViewGroup v) {
		this.container = v;
		ViewGroup layout = (ViewGroup) v.findViewById(R.id.ExtraDataHeader);
		if (layout==null) return;
		
		now = Calendar.getInstance();
		
		if (now.after(winterBreakStart) && now.before(winterBreakEnd)) {
			layout.setOnClickListener(this);
			this.header = layout;
		}
		else {
			// no winter break, remove additional views
			layout.removeView(layout.findViewById(R.id.textView2));
			layout.removeView(layout.findViewById(R.id.ButtonNext));
		}
		
		// get itself starts no download; rows are only loaded from onClick.
		layout.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// Ignoring clicks during a load keeps two tasks from rebuilding the rows at once.
		if (isLoading) return;

		// Toggles 0 to 1 and 1 to 0; the header then names the mode now shown and the one a
		// further tap switches to.
		newsMode = (newsMode + 1) % 2;
		
		// header is non-null only if the winter-break check registered this listener.
		TextView t1 = (TextView) header.findViewById(R.id.textView1);
		TextView t2 = (TextView) header.findViewById(R.id.textView2);
		
		if (newsMode == 0) {
			t1.setText(activity.getResources().getText(R.string.CurrentFootballNews));
			t2.setText(activity.getResources().getText(R.string.TapForTransferRumors));
		}
		else {
			t1.setText(activity.getResources().getText(R.string.TransferRumors));
			t2.setText(activity.getResources().getText(R.string.TapForCurrentFootballNews));			
		}
		
		// The mode is copied into the task, so a later toggle does not change which feed this task
		// loads.
		KickweltLoadTask task = new KickweltLoadTask(this, this.activity, this.container, this.newsMode);
		task.execute();		
	}

	/**
	 * Background task which fetches the Kickwelt feed
	 *
	 */
	private static class KickweltLoadTask extends AsyncTaskBase {

		FeedKickwelt owner;
		final int mode;
		WeakReference<ViewGroup> containerRef;
		
		public KickweltLoadTask(FeedKickwelt owner, ActivityBase a, ViewGroup container, int mode) {
			super(a);

			this.containerRef = new WeakReference<ViewGroup>(container);
			this.owner = owner;
			this.mode = mode;
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(this.mode == 0) {
				// A non-empty list is reused, so a feed is downloaded again only while its list is
				// still empty, for example after a failed fetch.
				if(owner.newsList.isEmpty()) {
					this.fetchFeed("https://feedcache.example/cache/kickwelt/feed", owner.newsList, false);
				}
				owner.currentNews = owner.newsList;
			}
			if(this.mode == 1) {
				if(owner.transferRumorsList.isEmpty()) {
					this.fetchFeed("https://feedcache.example/cache/kickwelt/feed_tg", owner.transferRumorsList, true);
				}
				owner.currentNews = owner.transferRumorsList;
			}
			
			return null;
		}


		/**
		 * Appends each item element of the feed to list as a KickweltItem; failures are only
		 * logged, never thrown, and the caller still points currentNews at the list.
		 */
		private void fetchFeed(String urlStr, ArrayList<KickweltItem> list, boolean isTransfer) {
			ActivityBase context = this.getActivity();
			if(context == null) return;
			
			DocumentBuilder docBuilder = DocumentBuilderSafe.newInstance();
			if(docBuilder == null) return;
			
			Calendar c = Calendar.getInstance();
			SimpleDateFormat pubDateFormatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
			SimpleDateFormat targetDateFormatter = new SimpleDateFormat("E, dd MMM yyyy", Locale.GERMAN);
			
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
				con.setRequestProperty("User-Agent", "comdroid (Android) Version "
						+ ComunioParser.GetVersion(context));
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
						KickweltItem k = owner.new KickweltItem();
						Node titleNode = element.getElementsByTagName("title").item(0);
						Node linkNode = element.getElementsByTagName("link").item(0);
						Node dateNode = element.getElementsByTagName("pubDate").item(0);
						// Items without title or link are dropped; a missing pubDate becomes an
						// empty string, fails to parse below and is kept as is.
						if (titleNode == null || linkNode == null)
							continue;
						k.title = titleNode.getTextContent();
						k.link = linkNode.getTextContent();
						k.date = dateNode != null ? dateNode.getTextContent() : "";
						// Marks the item so its click is logged as a transfer link instead of a
						// generic external click.
						k.transferLink = isTransfer;
						
						try {
							c.setTime(pubDateFormatter.parse(k.date));
							@SuppressWarnings("unused")
							final int day = c.get(Calendar.DAY_OF_MONTH);
							k.date = targetDateFormatter.format(c.getTime());
						} catch (ParseException e) {
							Logging.Write("FeedKickwelt", "date can not be set from string: " + k.date);
						}
						list.add(k);
					}
					con.disconnect();
				} else {
					Logging.Write("FeedKickwelt", "Response code: " + responseCode);
					return;
				}
			} catch (DOMException e) {
				Logging.Write("FeedKickwelt", "kickwelt offline");
			} catch (MalformedURLException e) {
				Logging.Write("FeedKickwelt", "exception");
			} catch (IOException e) {
				Logging.Write("FeedKickwelt", "TIMEOUT getting kickwelt news");
			} catch (SAXException e) {
				Logging.Write("FeedKickwelt", "sax exception");
			}
		}	
		@Override
		protected void onPostExecute(Void result) {
			ActivityBase context = this.getActivity();
			ViewGroup container = null;
			// isLoading is cleared on this path too, otherwise header clicks would stay blocked
			// after the view or activity went away.
			if(context == null || (container = this.containerRef.get()) == null) {
				isLoading = false;
				return;
			}
			
			int itemsToShow = 0;
			if(owner.maxItems == -1) {itemsToShow = owner.currentNews.size();}
			else {itemsToShow = Math.min(owner.currentNews.size(), owner.maxItems);}
			// Child 0 is kept as the header and all rows after it are removed, so switching modes
			// replaces the list instead of appending to it.
			if (container.getChildCount()>1) container.removeViews(1, container.getChildCount()-1);

			for(int i = 0; i < itemsToShow; i++) {
				ViewGroup entry = (ViewGroup) context.getLayoutInflater().inflate(R.layout.feedentry,null);
				TextView tv1=(TextView)entry.findViewById(R.id.textView1);
				tv1.setText(owner.currentNews.get(i).date);
				tv1.setVisibility(View.GONE);
				TextView tv2=(TextView)entry.findViewById(R.id.textView2);
				tv2.setText(owner.currentNews.get(i).title);
				if (i%2==0) entry.setBackgroundResource(R.drawable.tablelight);
				else entry.setBackgroundResource(R.drawable.tabledark);
				entry.setOnClickListener(owner.currentNews.get(i));
				
				Resources r = context.getResources();
				float px = 5f * r.getDisplayMetrics().density; // 5dp in px
				float py = 15f * r.getDisplayMetrics().density; // 15dp in px
				// At density 2 this gives 10 px sideways and 30 px vertically, rounded by the
				// added 0.5.
				entry.setPadding((int)(px + 0.5f), (int)(py + 0.5f), (int)(px + 0.5f), (int)(py + 0.5f));
				container.addView(entry);
			}
			
			isLoading = false;
		}
		@Override
		protected void onPreExecute() {
			isLoading = true;
			// Only the list for the requested mode is created, on the UI thread, before
			// doInBackground calls isEmpty on it.
			if(this.mode == 0) {
				if (owner.newsList == null) owner.newsList = new ArrayList<KickweltItem>();
			}
			else {
				if (owner.transferRumorsList == null) owner.transferRumorsList = new ArrayList<KickweltItem>();
			}		
		}		
	}

	class KickweltItem implements View.OnClickListener {
		public String title = null;
		public String link = null;
		public String date = null;
		boolean transferLink = false;

		@Override
		public void onClick(View v) {
			if (transferLink)
				AnalyticsWrapper.logKickweltTransferLink(activity);
			else
				AnalyticsWrapper.logExternalWebClick(activity, link);
			
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			Logging.Write("FeedKickwelt",link);
			Uri uri = Uri.parse(link);
			String scheme = uri.getScheme();
			// Only http and https links are opened; the analytics call above has already run for
			// any scheme.
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
			myIntent.setData(uri);
			activity.startActivity(myIntent);			
		}
	}
}
