/*
 * Loads an RSS feed from a host chosen by the account's region, turns each item element into a
 * clickable BlogEntry, and lists the entries' dates and titles in a ViewGroup. get starts
 * BlogFeedTask. Its onPreExecute ensures the owner's entries list exists, doInBackground downloads
 * and parses the XML into that list, and onPostExecute inflates one striped row per entry, capped
 * by maxItems. The ExtraDataHeader view inside the wrapper is made to open the host's base
 * address.
 */
package de.pelnevan.comuniodroid.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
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
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeedComunioBlog {

	/**
	 * Created lazily by onPreExecute and kept across calls; each get appends its parsed items to
	 * it.
	 */
	private ArrayList<BlogEntry> entries = null;
	private final ActivityBase activity;

	private static final String logTag = "FeedComunioBlog";
	
	/**
	 * -1 means no limit; otherwise onPostExecute shows at most this many rows.
	 */
	private final int maxItems;

	public FeedComunioBlog(ActivityBase act, int _maxItems) {
		activity = act;
		maxItems=_maxItems;
	}

	public FeedComunioBlog(ActivityBase act) {
		activity = act;
		maxItems=-1;
	}
	
	/**
	 * An inner class so its constructor can pass the enclosing activity; instances must therefore
	 * be created through an owner, as in owner.new BlogEntry().
	 */
	class BlogEntry extends TrackedLinkStarter {

		public String title = null;
		public String link = null;
		public String date = null;
		public String creator = null;
		public String description = null;

		private BlogEntry() {
			super(activity, "", 0, true);
		}

		@Override
		public void onClick(View v) {

			url = link;

			click();
		}
	}

	public void get(ViewGroup wrapper) {

		BlogFeedTask blogFeedTask = new BlogFeedTask(this, activity,wrapper);
		blogFeedTask.execute();


	}

	/**
	 * Holds the owner strongly but the wrapper weakly, so a removed view can be collected while
	 * the request is in flight.
	 */
	private static class BlogFeedTask extends AsyncTaskBase {

		WeakReference<ViewGroup> groupRef;
		String baseUrl;
		FeedComunioBlog owner;

		public BlogFeedTask(FeedComunioBlog o,ActivityBase act, ViewGroup wrapper) {
			super(act);

			groupRef=new WeakReference<ViewGroup>(wrapper);

			owner=o;

			// The host follows the account's region, and the last branch serves every region not
			// tested above.
			if (State.accountIsES()) {
				baseUrl="https://magazine.comunio.es";
			} else if (State.accountIsTR()) {
				baseUrl="https://magazin.comunio.com.tr";
			} else {
				baseUrl="https://magazin.comunio.de";
			}
		}

		/**
		 * Returns the text of the first descendant with that tag name, or an empty string when
		 * there is none, so a missing field never yields null.
		 */
		private static String textOf(Element e, String name) {
			NodeList l = e.getElementsByTagName(name);
			return (l.getLength() > 0) ? l.item(0).getTextContent() : "";
		}

		@Override
		protected Void doInBackground(Void... params) {

			ActivityBase act = (ActivityBase) getActivity();

			if (act==null || baseUrl==null) return null;

			Calendar c = Calendar.getInstance();

			// pubDate values in this English pattern are reformatted as weekday, day, month and
			// year with German names. The Calendar round-trip keeps the parsed instant unchanged.
			SimpleDateFormat date_format = new SimpleDateFormat(
					"E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

			SimpleDateFormat new_date_format = new SimpleDateFormat(
					"E, dd MMM yyyy", Locale.GERMAN);

			DocumentBuilder dBuilder = DocumentBuilderSafe.newInstance();
			if (dBuilder == null) {
				return null;
			}

			final URL url;
			HttpURLConnection urlConnection;

			try {

				String myUrl = baseUrl + "/feed/";
				url = new URL(myUrl);
				urlConnection = (HttpURLConnection) url.openConnection();

				urlConnection.setRequestProperty(
						"User-Agent",
						"comdroid (Android) Version "
								+ ComunioParser.GetVersion(act));

				// set timeout to a low value, e.g. 2 secs...
				urlConnection.setConnectTimeout(2000);
				urlConnection.setReadTimeout(2000);

				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(false);
				urlConnection.setRequestMethod("GET");

				urlConnection
						.setRequestProperty("Content-Type", "text/xml");
				urlConnection.connect();

				// On any status other than 200 the task returns with no new entries; onPostExecute
				// still wires the header but adds no rows.
				int rc = urlConnection.getResponseCode();

				if (rc != HttpURLConnection.HTTP_OK) {
					Logging.Write(logTag, "Response code: " + rc);
					return null;
				}

				Document doc = dBuilder.parse(urlConnection.getInputStream());
				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("item");

				for (int n = 0; n < nList.getLength(); n++) {

					Element ElNode = (Element) nList.item(n);

					final BlogEntry e = owner.new BlogEntry();

					e.title = textOf(ElNode, "title");
					e.link = textOf(ElNode, "link");
					e.date = textOf(ElNode, "pubDate");
					e.creator = textOf(ElNode, "dc:creator");
					e.description = textOf(ElNode, "description");

					try {
						// If parsing fails, the raw pubDate text stays in date and is shown as it
						// is.
						Date oDate = date_format.parse(e.date);
						if (oDate != null) {
							c.setTime(oDate);
							int nDay = c.get(Calendar.DAY_OF_MONTH);
							e.date = new_date_format.format(c.getTime());
						}
					} catch (ParseException ex) {
						Logging.Write(logTag,
								"date can not be set from string: " + e.date);
					}

					owner.entries.add(e);
				}

				urlConnection.disconnect();

			} catch (DOMException e) {
				Logging.Write(logTag, "comunioblog offline");
			} catch (MalformedURLException e) {
				Logging.Write(logTag, "comunioblog url fail");
			} catch (IOException e) {
				Logging.Write(logTag, "TIMEOUT getting comunioblog");
			} catch (SAXException e) {
				Logging.Write(logTag,
						"sax exception");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			if (owner.entries==null) {
				owner.entries = new ArrayList<BlogEntry>();
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			Activity act = getActivity();
			ViewGroup wrapper=groupRef.get();
			if (act==null || wrapper==null) {
				return;
			}

			ViewGroup extraHeader = (ViewGroup) wrapper
					.findViewById(R.id.ExtraDataHeader);

			// A BlogEntry with only a link set makes the header open the host's base address.
			BlogEntry eee = owner.new BlogEntry();
			eee.link=baseUrl;
			extraHeader.setOnClickListener(eee);

			// With maxItems -1 every entry is shown; with maxItems 5 and 12 entries, only the
			// first 5 are shown.
			final int numEntries = owner.maxItems==-1?owner.entries.size():Math.min(owner.entries.size(), owner.maxItems);

			for (int i = 0; i < numEntries; i++) {

				ViewGroup extraRow = (ViewGroup) act.getLayoutInflater()
						.inflate(R.layout.feedentry, null);

				TextView cT = (TextView) extraRow.findViewById(R.id.textView1);
				cT.setText(owner.entries.get(i).date);

				cT = (TextView) extraRow.findViewById(R.id.textView2);
				cT.setText(owner.entries.get(i).title);

				if (i % 2 == 0) {
					extraRow.setBackgroundResource(R.drawable.tablelight);
				} else {
					extraRow.setBackgroundResource(R.drawable.tabledark);
				}

				extraRow.setOnClickListener(owner.entries.get(i));

				wrapper.addView(extraRow);

			}
		}
	}
}
