/*
 * Models one news post, with its replies, an optional link footer and an optional poll widget, and
 * turns it into a list-row view. createView gets its markup from buildHtml. Posts whose markup
 * contains an image are shown in a WebView as a full HTML page; all others are shown in a TextView
 * built from the bare fragment. The setters are filled from parsed data before rendering, and
 * setId and setThread each pass the id on to the poll, so they can be called in either order.
 * Typed replies go out through an asynchronous user action, and link taps in text rows are
 * resolved by LinkTouchMethod.
 */
package account;

import app.ui.BaseAdActivity;
import app.ui.DateFormats;
import app.ui.NewsWebViewClient;
import app.bookmaker.PollWidget;
import app.bookmaker.TrackedLinkStarter;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;
import java.util.Vector;

import org.json.JSONArray;

public class NewsEntry {
	// properties
	private String date = "";
	private String poster = "";
	private String headline = "";
	private String text = "";
	private long id;
	private long timestamp;
	private String link = "";
	private String title = "";
	private String subtitle = "";
	private PollWidget thread = null;
	/**
	 * Each element is read as a NewsEntry; only its date, poster and text are rendered, one styled
	 * block per reply.
	 */
	private Vector children = null;
	private NewsType type=NewsType.Type_UNKNOWN;

	/**
	 * Supplies the date formats that setDate uses to reformat raw dates.
	 */
	private final DateFormats context;
	public static enum NewsType { Type_UNKNOWN,Type_BEST_LINEUP,Type_OTHER,Type_TRANSACTION_SALARIES,Type_TRANSACTION_TRANSFER,Type_SYSTEM_ADMINISTRATION,Type_COMMUNITY_ADMINISTRATION,}

	public NewsEntry(DateFormats context) {
		this.context = context;
	}

	/**
	 * Both branches round to whole pixels; for example, 3dp on a display with density 2.0 gives 6,
	 * which becomes the block padding and bottom margin in buildHtml.
	 */
	public static float dpToPx(float dp, BaseAdActivity context){
		if (Build.VERSION.SDK_INT >= 34)
			return Math.round(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					dp,
					context.getResources().getDisplayMetrics()));
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Built on the first render and shared by every entry afterwards, so the 18px body font size
	 * is fixed for the life of the process.
	 */
	private static String htmlHeader="";
	
	private String buildItem(int index,BaseAdActivity baseAdActivity){
		return buildHtml(index,baseAdActivity,false);
	}

	/**
	 * The post's own block and each reply block take one of two background colours by index
	 * parity, so neighbouring rows alternate. When texOnly is true, the page header and closing
	 * tags are left out and only the fragment is returned, as Html.fromHtml expects.
	 */
	private String buildHtml(int index, BaseAdActivity baseAdActivity,boolean texOnly) {
		
		StringBuilder html=new StringBuilder();
		
		if(index==0){
			html.append(ComdroidApi.toUtf8("  <div style=\"background-color:COLOR; padding:PADDINGpx; margin:0px; margin-bottom:PADDINGpx;\" >  CONTENT </div>".replace("COLOR", "#e2f1e0").replace("PADDING",String.valueOf((int)dpToPx(3f, baseAdActivity))).replace("CONTENT", ComdroidApi.unescapeHtml(text))));
		}else{
			html.append(ComdroidApi.toUtf8("  <div style=\"background-color:COLOR; padding:PADDINGpx; margin:0px; margin-bottom:PADDINGpx;\" >  CONTENT </div>".replace("COLOR", "#c7ddbe").replace("PADDING",String.valueOf((int)dpToPx(3f, baseAdActivity))).replace("CONTENT", ComdroidApi.unescapeHtml(text))));
		}
		
		// Replies continue the parity from the post's index. For index 0, the post gets the even
		// colour, reply 1 the odd colour and reply 2 the even colour again. For index 3, the post
		// is odd and its first reply (index 4) is even.
		if(children!=null){
			for(int i=0;i<children.size();i++){
				index++;
				if(index%2==0)
					html.append(ComdroidApi.toUtf8("  <div style=\"background-color:COLOR; padding:PADDINGpx; margin:0px; margin-bottom:PADDINGpx;\" >  CONTENT </div>".replace("COLOR", "#e2f1e0").replace("PADDING",String.valueOf((int)dpToPx(3f, baseAdActivity))).replace("CONTENT", ComdroidApi.unescapeHtml(((NewsEntry)children.get(i)).date+" "+((NewsEntry)children.get(i)).poster+": "+((NewsEntry)children.get(i)).text))));
				else
					html.append(ComdroidApi.toUtf8("  <div style=\"background-color:COLOR; padding:PADDINGpx; margin:0px; margin-bottom:PADDINGpx;\" >  CONTENT </div>".replace("COLOR", "#c7ddbe").replace("PADDING",String.valueOf((int)dpToPx(3f, baseAdActivity))).replace("CONTENT", ComdroidApi.unescapeHtml(((NewsEntry)children.get(i)).date+" "+((NewsEntry)children.get(i)).poster+": "+((NewsEntry)children.get(i)).text))));
			}

		}
		
		if(htmlHeader.isEmpty()){
			int fontSize = 18;
			htmlHeader = "<html>  <head>  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">  <style type=\"text/css\">  body { background-color:#46893c; padding:0px; margin:0px; color:#333333; font-size: FONTSIZEpx; }  a:link { color:#333333;}  img { display: inline; height: auto; max-width: 100%; }  </style>  </head>  <body>".replace("FONTSIZE", String.valueOf(fontSize));
		}
		if(texOnly)
			return html.toString();
		return  htmlHeader + html + "  </body></html>";
	}

	/**
	 * One client is shared by every WebView, and it is re-pointed at whichever activity is
	 * rendering now.
	 */
	private static NewsWebViewClient webClient;
	private WebViewClient getWebClient(BaseAdActivity activity) {
		if(webClient==null)
			webClient = new NewsWebViewClient(activity);
		else
			webClient.setActivity(activity);
		return webClient;
	}

	public ViewGroup createView(BaseAdActivity activity,int index,ViewGroup container) {

		String html=buildItem(index, activity);
		ViewGroup convertView;

		WebView webView=null;

		TextView newstext = null;
		// The test looks only for an opening img tag; the CSS rule "img {" in the header does not
		// match it.
		if(html.contains("<img")){
			try{
				convertView = (ViewGroup) activity.getLayoutInflater().inflate(
					R.layout.item_newsweb, container, false);
				webView = (WebView) convertView
					.findViewById(R.id.newswebweb);
			}catch(InflateException e){
				// fall back to a layout without an inflated WebView
				convertView = (ViewGroup) activity.getLayoutInflater().inflate(
					R.layout.item_newswebold, container, false);
				// Fallback path: the older layout is inflated and a WebView is created in code and
				// added to its holder; any failure while doing this is swallowed.
				webView=null;
				try{
					webView = new WebView(activity.getApplicationContext());
					ViewGroup layout = (ViewGroup) convertView.findViewById(R.id.webholder);
					layout.addView(webView);
				}catch(Exception e1){
				}
			}
		}else{
			convertView = (ViewGroup) activity.getLayoutInflater().inflate(
					R.layout.item_newstext, container, false);
			newstext = (TextView) convertView
					.findViewById(R.id.newswebweb);
			// Text rows render the fragment alone, without the page wrapper.
			html=buildHtml(index, activity,true);
		}

		TextView newsdate = (TextView) convertView
				.findViewById(R.id.newswebdate);
		String newsheadline = headline;
		newsdate.setText(ComdroidApi.formatHtml(null, null, newsheadline));

		TextView newsauthor = (TextView) convertView
				.findViewById(R.id.newswebdetails);
		newsauthor.setText(date + ": " + poster);
		if (webView!=null) {
			webView.setWebViewClient(getWebClient(activity));
			WebSettings webSettings = webView.getSettings();
			webSettings.setUseWideViewPort(false);

			webSettings.setDefaultFontSize(20);
			webSettings.setDefaultFixedFontSize(20);
			webSettings.setTextZoom(100);

			// With a logged-in user, the user's domain becomes the base URL so that relative links
			// and images in the post resolve against it.
			if (AppSession.currentUser == null)
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			else
				webView.loadDataWithBaseURL(
						"https://" + AppSession.currentUser.getEncodedDomain(), html,
						"text/html", "UTF-8", null);
			// The reply area is hidden only when none of these host or session checks holds.
			// Otherwise the reply button carries the post id and the reply EditText as tags for
			// ReplyClickListener to read.
			if (!AppSession.isGermanHost() && !AppSession.isSpanishHost() && !AppSession.isTurkeyHost()
					&& !AppSession.hasActiveSession() && !AppSession.isDevHost())
				convertView.findViewById(R.id.newswebreplyscontainer)
						.setVisibility(View.GONE);
			else {
				View replytopost = convertView
						.findViewById(R.id.newswebreply);
				replytopost.setTag(R.id.post_id,
						id);
				replytopost
						.setTag(
								R.id.post_object,
								convertView
										.findViewById(R.id.newswebreplys));
				replytopost.setOnClickListener(new ReplyClickListener(activity));
			}
		}else{
			if(newstext!=null){
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
					newstext.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_COMPACT));
				else
					newstext.setText(Html.fromHtml(html));
				// The first row of the list gets its own background drawable, as the first block
				// does in the WebView path.
				if (index==0) {
					newstext.setBackgroundResource(R.drawable.vex_first_background);
				} else {
					newstext.setBackgroundResource(R.drawable.vex_newscontent_background);
				}
				newstext.setMovementMethod(new LinkTouchMethod(activity));
			}
			if (!AppSession.isGermanHost() && !AppSession.isSpanishHost() && !AppSession.isTurkeyHost()
					&& !AppSession.hasActiveSession() && !AppSession.isDevHost())
				convertView.findViewById(R.id.newswebreplyscontainer)
						.setVisibility(View.GONE);
			else {
				View replytopost = convertView
						.findViewById(R.id.newswebreply);
				replytopost.setTag(R.id.post_id,
						id);
				replytopost
						.setTag(
								R.id.post_object,
								convertView
										.findViewById(R.id.newswebreplys));
				replytopost.setOnClickListener(new ReplyClickListener(activity));
			}
		}

		return convertView;
	}

	/**
	 * Holds the activity only weakly, so a listener still attached to a view does not keep a
	 * finished activity alive; once the activity is gone, taps do nothing.
	 */
	private static class ReplyClickListener implements View.OnClickListener {
		WeakReference activityRef=null;
		@Override
		public void onClick(View view) {
			BaseAdActivity acc=(BaseAdActivity)activityRef.get();
			if(acc==null)
				return;
			long postid = (long) view.getTag(R.id.post_id);
			EditText rtt = (EditText) view.getTag(R.id.post_object);
			String text = rtt.getText().toString();
			// An empty reply sends nothing. Otherwise the arguments go in the order reply text,
			// then post id, and the task is told not to finish the activity when it succeeds.
			if (text.length() != 0) {
				JSONArray args = new JSONArray();
				args.put(text);
				args.put(postid);
				AsyncUserAction task = new AsyncUserAction(acc,
						24, args);
				task.setFinishOnSuccess(false);
				task.execute();
			}
		}

		private ReplyClickListener(BaseAdActivity acc) {
			activityRef = new WeakReference(acc);
		}
	}

	/**
	 * Returns null when the post has no link, so callers must check before adding a footer. A
	 * missing subtitle collapses its line instead of leaving it blank.
	 */
	public ViewGroup createFooterView(final BaseAdActivity acc) {
		if (link.length() > 0) {
			View newslink = View.inflate(acc,
					R.layout.item_newslink, null);
			TextView linktitle = (TextView) newslink
					.findViewById(R.id.newslinktitle);
			linktitle.setText(title);
			TextView linksubtitle = (TextView) newslink
					.findViewById(R.id.newslinksubtitle);
			if (subtitle.length() > 0)
				linksubtitle.setText(subtitle);
			else
				linksubtitle.setVisibility(View.GONE);

			newslink.setOnClickListener(new TrackedLinkStarter(acc, link, -1));
			return (ViewGroup)newslink;
		}
		return null;
	}

	public PollWidget getThread() {
		return thread;
	}

	public void setChildren(Vector children) {
		this.children = children;
	}
	
	/**
	 * The raw date is reformatted when it is stored, so toString and the rows always show the
	 * day-month-time form.
	 */
	public void setDate(String date) {
		this.date = context.reformatDate(date,context.dayMonthTimeFormat);
	}

	public void setLink(String link, String title, String subtitle) {
		this.link = link;
		this.title = title;
		this.subtitle = subtitle;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	/**
	 * If no poll is attached yet, setThread forwards this id later.
	 */
	public void setId(long id) {
		this.id = id;
		if (thread != null)
			thread.setPollId(id);
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * An id of 0 counts as "not set yet"; in that case the poll gets its id when setId runs.
	 */
	public void setThread(PollWidget thread) {
		this.thread = thread;
		if (id != 0)
			thread.setPollId(id);
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public void sanitizeText(String s){
		int index = s.indexOf("&lt;div style=&quot;padding-top: 60px;&quot;&gt;\n&lt;div id=&quot;bestLineupSponsorTag&quot;&gt;");
		if(index!=-1){
			Logging.Write("comnewsentry", "found sponsor tag");
			// skip the two closing div tags of the sponsor block
			s = s.substring(0,index) + s.substring(index).substring(s.substring(index).indexOf("&lt;/div&gt;")+24);
			text = s;
		}else
			text = s;

		// remove <iframe
		int index2 = s.indexOf("&lt;iframe");
		// The offset 15 skips the 11-character escaped "&lt;/iframe" plus the 4-character "&gt;"
		// after it. Only the first iframe is removed.
		if(index2!=-1){
			s = s.substring(0,index2) + s.substring(index2).substring(s.substring(index2).indexOf("&lt;/iframe")+15);
		}
		text = s;
	}

	/**
	 * Matching ignores case. An unrecognised value is logged and leaves the current type
	 * unchanged, which is Type_UNKNOWN unless an earlier call set it.
	 */
	public void setType(String type) {
		if(type.equalsIgnoreCase("BEST_LINEUP")){
			this.type=NewsType.Type_BEST_LINEUP;
		}else if(type.equalsIgnoreCase("OTHER")){
			this.type=NewsType.Type_OTHER;
		}else if(type.equalsIgnoreCase("TRANSACTION_SALARIES")){
			this.type=NewsType.Type_TRANSACTION_SALARIES;
		}else if(type.equalsIgnoreCase("TRANSACTION_TRANSFER")){
			this.type=NewsType.Type_TRANSACTION_TRANSFER;
		}else if(type.equalsIgnoreCase("SYSTEM_ADMINISTRATION")){
			this.type=NewsType.Type_SYSTEM_ADMINISTRATION;
		}else if(type.equalsIgnoreCase("COMMUNITY_ADMINISTRATION")){
			this.type=NewsType.Type_COMMUNITY_ADMINISTRATION;
		}else{
			Logging.Write("comnewsentry", "unknown news type " + type);
		}
	}

	/**
	 * Reacts only to quick taps: an up event less than 500 ms after the down. Longer presses and
	 * all other events fall through to the default link handling.
	 */
	public static class LinkTouchMethod extends LinkMovementMethod{
		private WeakReference activityRef;
		public LinkTouchMethod(Activity act){activityRef = new WeakReference(act);}
		private long lastTouchTime = 0L;
		@Override public boolean onTouchEvent(TextView widget, Spannable buffer,
											  MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN)
				lastTouchTime=System.currentTimeMillis();
			if(event.getAction()==MotionEvent.ACTION_UP&&(lastTouchTime+500)>System.currentTimeMillis()) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Converts the touch point into layout coordinates by removing the padding and
				// adding the scroll, so the character offset found below matches the text under
				// the finger.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();
				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

				if (link.length != 0) {
					Logging.Write("LINK", link[0].toString());
					String url = link[0].toString();
					// Spans that are not URLSpan pass their toString value on as the URL.
					if(link[0] instanceof URLSpan) {
						url = ((URLSpan)link[0]).getURL();
						if(url.startsWith("../../"))
							url = url.replace("../../","");
						if(!url.startsWith("http")&&AppSession.currentUser!=null)
							url = "https://"+ AppSession.currentUser.getEncodedDomain() +"/"+url;
					}
					return NewsWebViewClient.handleUrlClick((Activity) activityRef.get(),url);

				}
			}
			return super.onTouchEvent(widget,buffer,event);
		}
	}

	/**
	 * Returns the text as stored by sanitizeText, still HTML-escaped; unescaping happens only in
	 * buildHtml.
	 */
	public String getText2() {
		return text;
	}

	public NewsType getType(){
		return type;
	}

	@Override
	public String toString(){
		String str = "";
		str += "date=" + date + "\n";
		str += "headline=" + headline+"\n";
		str += "poster=" + poster+"\n";
		str += "text=" + text+"\n";
		return str;
	}
}
