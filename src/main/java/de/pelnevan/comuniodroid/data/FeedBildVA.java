/*
 * Downloads a remote XML feed of league matches and turns each match element into a click handler
 * that opens that match's statistics link. get starts an AsyncTask: onPreExecute makes sure the
 * shared entries list exists, doInBackground fetches and parses the feed on a worker thread and
 * appends entries, and onPostExecute on the UI thread attaches each entry to the view whose id is
 * 1000 plus the home team's id from tagMap.
 */
package de.pelnevan.comuniodroid.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import de.pelnevan.comuniodroid.Logging;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedBildVA {

	/**
	 * One feed match; its click handler opens an http or https link in whatever app handles
	 * ACTION_VIEW for that URI.
	 */
	class FeedEntry implements View.OnClickListener {
	
		/**
		 * home and guest are the tags from the match name; homeid and guestid are their tagMap
		 * values, or 0 for an unknown tag.
		 */
		public String home = null;
		public String guest = null;
		public int homeid = 0;
		public int guestid = 0;
		public String link = null;
		public int day = 0;
	
		@Override
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Logging.Write(TAG, link);
			Uri uri = Uri.parse(link);
			String scheme = uri.getScheme();
			// A link with no scheme, such as an empty one, or with a scheme other than http or
			// https starts no activity.
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
			i.setData(uri);
			ctx.startActivity(i);
		}
	}
	
	public final String TAG = "FeedBildVA";
	private Activity ctx = null;

	/**
	 * Lookups are case-sensitive on the tags as they are written in the match names.
	 */
	private HashMap<String, Integer> tagMap = null;
	
	/**
	 * Created once and never cleared, so every further get call appends another set of entries to
	 * the earlier ones.
	 */
	public ArrayList<FeedEntry> entries = null;
	
	public FeedBildVA(Activity ctx) {
		this.ctx = ctx;
		this.tagMap = new HashMap<String, Integer>();

		this.tagMap.put("bns", 80);
		this.tagMap.put("bvb", 5);
		this.tagMap.put("lev", 8);
		this.tagMap.put("vfb", 14);
		this.tagMap.put("s04", 10);
		this.tagMap.put("wol", 12);
		this.tagMap.put("fca", 68);
		this.tagMap.put("bre", 6);
		this.tagMap.put("m05", 18);
		this.tagMap.put("scf", 21);
		this.tagMap.put("hof", 62);
		this.tagMap.put("hsv", 4);
		this.tagMap.put("h96", 17);
		this.tagMap.put("bmg", 3);
		this.tagMap.put("bsc", 7);
		this.tagMap.put("fcn", 2);
		this.tagMap.put("fcb", 1);
		this.tagMap.put("ffm", 9);
		this.tagMap.put("scp", 81);
		this.tagMap.put("koe", 13);
	}
	
	public void get(ViewGroup wrapper) {
		new FeedBildVATask(this.ctx, wrapper).execute();
	}
	
	class FeedBildVATask extends AsyncTask<Void, Void, Void> {
		Activity ctx;
		ViewGroup wrapper = null;
		
		public FeedBildVATask(Activity ctx, ViewGroup wrapper) {
			this.ctx = ctx;
			this.wrapper = wrapper;
		}
		
		@Override
		protected void onPreExecute() {
			if (FeedBildVA.this.entries == null) FeedBildVA.this.entries = new ArrayList<FeedBildVA.FeedEntry>();
		}

		@Override
		protected Void doInBackground(Void... params) {
	
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities of the remote feed; ignored where the parser does not support it
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
			}
			Document doc = null;
			DocumentBuilder dBuilder = null;
			try {
				dBuilder = dbFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				return null;
			}
			
			String url = "http://www.bild.de/permurl/buli/1-liga/statistics";

			HttpClient hc = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			
			HttpResponse response = null;
			int day = 0;
			try {
				response = hc.execute(request);			
				if (response.getStatusLine().getStatusCode() != 200) {
					Logging.Write(TAG, "Response code: " + response.getStatusLine().getStatusCode());
					return null;
				}
				doc = dBuilder.parse(response.getEntity().getContent());					
				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("matchday");
				if (nList.getLength() > 0) {
					// Only the first matchday's name is read; a missing attribute or a non-numeric
					// name throws into the catch below, so no entries are added.
					String dayt = nList.item(0).getAttributes().getNamedItem("name").getTextContent();
					day = Integer.parseInt(dayt);
					Logging.Write(TAG, "day:" + day);
				}

				nList = doc.getElementsByTagName("match"); 

				Logging.Write(TAG, "len:" + nList.getLength());
				
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Element element = (Element)nList.item(temp);
					
					FeedEntry fe = new FeedEntry();
					String match = element.getAttribute("name").toString();
					// For "bvb-s04" home is "bvb" and guest is "s04"; a name without a hyphen
					// makes split[1] throw, which ends the loop but keeps the entries already
					// added.
					String[] split = match.split("-");
					fe.home = split[0]; fe.guest = split[1];
					fe.day = day;
					fe.link = element.getAttribute("statisticurl").toString();
					
					if (FeedBildVA.this.tagMap.containsKey(fe.home)) {
						fe.homeid = FeedBildVA.this.tagMap.get(fe.home);
						Logging.Write(TAG, "HOME +" + fe.home);
					} else {Logging.Write(TAG, "HERE IS THE ERROR +" + fe.home);}
					if (FeedBildVA.this.tagMap.containsKey(fe.guest)) fe.guestid = FeedBildVA.this.tagMap.get(fe.guest);

					FeedBildVA.this.entries.add(fe);
				}
			} catch (Exception e) {
				Logging.Write(TAG, "conn error");
				e.printStackTrace();
            }
				
			hc.getConnectionManager().shutdown();			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// An entry with home tag "bvb" maps to 5 and attaches to view 1005, while an unknown
			// home tag attaches to view 1000. Views not found are skipped, and a later entry with
			// the same homeid replaces the earlier listener.
			for (int i = 0; i < FeedBildVA.this.entries.size(); i++) {
				ViewGroup v = (ViewGroup)ctx.findViewById(1000 + FeedBildVA.this.entries.get(i).homeid);
				if (v != null) v.setOnClickListener(FeedBildVA.this.entries.get(i));
			}
		}
	}
}
