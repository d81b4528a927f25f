/*
 * Loads an RSS feed into a static list once per process and renders its items as clickable rows
 * with date, title and thumbnail. get parses each item's title, description, link, pubDate and
 * media:content url on the caller's thread. It sets the loaded flag before trying, so later calls
 * return at once whatever the first one did. viewsToWrapper lists the shared entries, and
 * viewsToWrapperForPlayer lists only those that mention a player's name, falling back to the full
 * list.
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
import de.pelnevan.comuniodroid.compat.DocumentBuilderSafe;
import de.pelnevan.comuniodroid.compat.HttpGet;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeedDeichStube {
	
	/**
	 * Static and set before any network work, so only the first call to get attempts the download.
	 */
	private static boolean loaded=false;

	/**
	 * Shared by all instances and read by the static view methods, which show nothing until get
	 * has filled it.
	 */
	private static ArrayList<DeichstubeFeedEntry> entries=new ArrayList<DeichstubeFeedEntry>();
	private ActivityBase activity;
	
	public FeedDeichStube(ActivityBase act) {
		activity=act;
	}

	/**
	 * Builds the row the same way as ElDesmarque.viewFromEntry but with the feedentry_deichstube
	 * layout. It derives the cache file s<name>.dat from the image's last path segment and picks a
	 * width bucket of 75, 150 or 300 from the layout width.
	 */
	public static View viewFromEntry(Context context, DeichstubeFeedEntry e) {
		
		ViewGroup carrier;
				
		LayoutInflater inf = LayoutInflater.from(context);
		carrier=(ViewGroup)inf.inflate(R.layout.feedentry_deichstube, null);

		((TextView)carrier.findViewById(R.id.textView2)).setText(e.date);
		((TextView)carrier.findViewById(R.id.textView3)).setText(e.title);

		ImageView iw = (ImageView) carrier.findViewById(R.id.imageview);
		
        if (iw!=null && e.foto.length()>0) {

            String url=e.foto;

            PendingRequest pr=new PendingRequest(iw,url);

            final String uS=url.substring(url.lastIndexOf("/")+1);

            if (uS.length()>0 && uS.lastIndexOf(".")>0) {
                pr.SetCacheFile("s"+uS.substring(0,uS.lastIndexOf("."))+".dat",0);
                if (iw.getLayoutParams().width<75) {
                    pr.maxWidth = 75;
                } else if (iw.getLayoutParams().width<150) {
                    pr.maxWidth = 150;
                } else {
                    pr.maxWidth = 300;
                }

                LoadImageScheduler.AddImageRequest(pr);
            }

        }


		carrier.setOnClickListener(e);
						
		return(carrier);
	}

	public static void viewsToWrapper(ViewGroup wrapper, int max) {
	
		int i=0;
		
		for (DeichstubeFeedEntry e : entries) {
			
			View view = FeedDeichStube.viewFromEntry(wrapper.getContext(), e);
			
			if (i%2==0) {
				view.setBackgroundResource(R.drawable.tablelight);
			} else {
				view.setBackgroundResource(R.drawable.tabledark);
			}
			
			wrapper.addView(view);
			
			i++;
			if (i>=max) {
				break;
			}
		}		
				
	}
	
	/**
	 * Only matching rows count toward max, and matching is a case-sensitive substring test on the
	 * full name in content or title. For example, with max 3 and one match, one row is shown; with
	 * no match, the general feed is added up to max.
	 */
	public static void viewsToWrapperForPlayer(Player player, ViewGroup wrapper, int max) {
		
		int i=0;
		
		for (DeichstubeFeedEntry e : entries) {
			
			if (e.content.contains(player.name) || e.title.contains(player.name)) {
				View view = FeedDeichStube.viewFromEntry(wrapper.getContext(), e);
				
				if (i%2==0) {
					view.setBackgroundResource(R.drawable.tablelight);
				} else {
					view.setBackgroundResource(R.drawable.tabledark);
				}
				
				wrapper.addView(view);
				
				i++;
			}
			if (i>=max) {
				break;
			}
		}

		// nothing matched the player: show the general feed instead
		if (i==0) {
			viewsToWrapper(wrapper,max);
		}
	}

	public void get() {

		if (loaded ) return;

		loaded=true;

		final HttpGet httpget;
		DocumentBuilder dBuilder = DocumentBuilderSafe.newInstance();
		if (dBuilder == null) {
			return;
		}

		try {
			httpget = new HttpGet("https://feeds.example/cache/deichstube/feed");

			Document doc = dBuilder.parse(httpget.openStream());
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("item");

			// The old list is replaced only after the document has parsed, so a failed download or
			// parse keeps whatever was there.
			entries = new ArrayList<DeichstubeFeedEntry>();
			Calendar c= Calendar.getInstance();

			SimpleDateFormat date_format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", java.util.Locale.ENGLISH);
			SimpleDateFormat new_date_format = new SimpleDateFormat("E, dd MMM yyyy",Locale.GERMAN);

			for (int n=0 ; n<nList.getLength() ; n++) {

				Element ElNode = (Element) nList.item(n);

				final DeichstubeFeedEntry e=new DeichstubeFeedEntry(activity);

				// Each item needs title, description, link, pubDate and a media:content element
				// with a url attribute. If any is missing, item(0) or getNamedItem returns null
				// and the NullPointerException is caught below, ending the loop with the items
				// added so far.
				e.title=ElNode.getElementsByTagName("title").item(0).getTextContent();
				e.content=ElNode.getElementsByTagName("description").item(0).getTextContent();
				e.link =ElNode.getElementsByTagName("link").item(0).getTextContent();
				e.date=ElNode.getElementsByTagName("pubDate").item(0).getTextContent();
				Node mediaSection = ElNode.getElementsByTagName("media:content").item(0);
				e.foto=mediaSection.getAttributes().getNamedItem("url").getTextContent();

				// If the date does not parse, the raw pubDate text is kept.
				try {
					c.setTime(date_format.parse(e.date));
					int nDay   = c.get(Calendar.DAY_OF_MONTH);
					e.date=new_date_format.format(c.getTime());
				} catch (ParseException ex) {
					Logging.Write("FeedDeichstube","date can not be set from string: "+e.date);
				}

				entries.add(e);
			}

			httpget.closeStream();

		} 
			catch (IOException | SAXException | NullPointerException ignored) {
		}
	}
}
