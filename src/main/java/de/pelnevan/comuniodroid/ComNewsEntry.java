/*
 * Models one news item, with an optional poll, an external link and nested comment entries, all
 * filled through setters, and turns it into Android views. setText strips escaped sponsor and
 * iframe markup before storing the text, and setDate formats through the held DateHelper.
 * getAsNewsLayout inflates the item layout and renders the text plus comments as HTML in a WebView
 * via buildHtml. It attaches a shared NewsWebViewClient and wires the comment button to
 * CommentSubmitListener. The news id reaches the poll whichever of setNewsId and setPoll runs
 * first.
 */
package de.pelnevan.comuniodroid;

import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.compat.NewsWebViewClient;
import de.pelnevan.comuniodroid.data.NewsPoll;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;

import java.lang.ref.WeakReference;
import java.util.Vector;

import org.json.JSONArray;

public class ComNewsEntry {

    public NewsPoll getPoll( ) {
        return poll;
    }

    public String text() { return text; }



    private String date;
    private String poster;
    private String headline;
    private String text;

    private String linkUrl;
    private String linkText;
    private String linkName;

    private NewsPoll poll;

    private Vector<ComNewsEntry> comments;

    /**
     * One client is shared by every entry; getWebViewClient repoints it at the most recent
     * activity.
     */
    private static NewsWebViewClient sharedWebViewClient;

    private long ownerId;
    private long newsId;

    /**
     * Matching ignores case; an unrecognised string is only logged and leaves type as it was,
     * Type_UNKNOWN after construction.
     */
    public void setType( String s ) {
        if( s.equalsIgnoreCase("BEST_LINEUP") )
            type = NewsType.Type_BEST_LINEUP;
        else if( s.equalsIgnoreCase("OTHER") )
            type = NewsType.Type_OTHER;
        else if( s.equalsIgnoreCase("TRANSACTION_SALARIES") )
            type = NewsType.Type_TRANSACTION_SALARIES;
        else if( s.equalsIgnoreCase("TRANSACTION_TRANSFER") )
            type = NewsType.Type_TRANSACTION_TRANSFER;
        else if( s.equalsIgnoreCase("SYSTEM_ADMINISTRATION") )
            type = NewsType.Type_SYSTEM_ADMINISTRATION;
        else if( s.equalsIgnoreCase("COMMUNITY_ADMINISTRATION") )
            type = NewsType.Type_COMMUNITY_ADMINISTRATION;
        else {
            Logging.Write("comnewsentry", "unknown news type " + s);
        }
    }
    public NewsType type( ) { return type; }
    public enum NewsType {
        Type_UNKNOWN,
        Type_BEST_LINEUP,
        Type_OTHER,
        Type_TRANSACTION_SALARIES,
        Type_TRANSACTION_TRANSFER,
        Type_SYSTEM_ADMINISTRATION,
        Type_COMMUNITY_ADMINISTRATION
    }
    private NewsType type;
    private final DateHelper dateHelper;

    /**
     * All strings start empty, so the length checks in getNewsExtraLayout and the concatenations
     * in the layout and HTML builders never meet null.
     */
    public ComNewsEntry( ) {
        this.dateHelper = new DateHelper();
        date = "";
        poster = "";
        headline = "";
        text = "";

        linkUrl = "";
        linkText = "";
        linkName = "";
        poll = null;
        comments = null;
        type = NewsType.Type_UNKNOWN;
    }

    /**
     * Same defaults as the no-argument constructor, but uses the given DateHelper instead of
     * creating one.
     */
    public ComNewsEntry( DateHelper dateHelper ) {
        this.dateHelper = dateHelper;
        date = "";
        poster = "";
        headline = "";
        text = "";

        linkUrl = "";
        linkText = "";
        linkName = "";
        poll = null;
        comments = null;
        type = NewsType.Type_UNKNOWN;
    }

    public void setOwnerId( long id ) {
        ownerId = id;
    }
    /**
     * Passes the id on to a poll that is already set; setPoll covers the reverse order.
     */
    public void setNewsId( long id ) {
        newsId = id;
        if( null != poll ) {
            poll.setNewsId(newsId);
        }
    }

    public void setPoll( NewsPoll p ) {
        poll = p;
        // Zero counts as not yet set, so the poll is left alone until setNewsId supplies an id.
        if( newsId != 0 )
            poll.setNewsId( newsId );
    }

    public void setExternalPartnerInfoTopScorer( String linkUrl, String linkText, String linkName) {
        this.linkUrl = linkUrl;
        this.linkText = linkText;
        this.linkName = linkName;
    }


    /**
     * Returns null when no link URL was set. The name line is hidden when empty, and a click on
     * the view opens the URL through TrackedLinkStarter.
     */
    public ViewGroup getNewsExtraLayout( ActivityBase activity ) {
        if( linkUrl.length() > 0 ) {
            ViewGroup view = (ViewGroup) View.inflate(activity, R.layout.news_extra_link, null);

            TextView txt = (TextView) view.findViewById(R.id.LinkText);
            txt.setText(linkText);
            TextView name = (TextView) view.findViewById(R.id.LinkName);
            if (linkName.length() > 0) {
                name.setText(linkName);
            } else {
                name.setVisibility(View.GONE);
            }

            view.setOnClickListener(new TrackedLinkStarter(activity, linkUrl, -1));
            return view;
        } else {
            return null;
        }
    }

    /**
     * Holds the activity weakly; once it has been collected, a click does nothing.
     */
    private static class CommentSubmitListener implements View.OnClickListener {
        WeakReference<ActivityBase> activityRef = null;
        @Override
        public void onClick(View view) {
            ActivityBase activity = activityRef.get();
            if( null == activity )
                return;
            // Both tags are set on the button by getAsNewsLayout: the news id and the EditText
            // with the comment.
            long newsId = (long) view.getTag(R.id.comment_news_id);
            View commentTextView =(View)view.getTag(R.id.comment_news_text);
            String v = ((EditText)commentTextView).getText().toString();
            if( v.length() == 0 )
                return;
            // Parameter order is comment text first, then news id; empty input never reaches this
            // point.
            JSONArray params = new JSONArray();
            params.put(v);
            params.put( newsId );
            AsyncUserAction visitTask = new AsyncUserAction(activity, 24, params);
            visitTask.SetFinishParent(false);
            visitTask.execute();
        }
        private CommentSubmitListener(ActivityBase activity ) {
            super();
            this.activityRef = new WeakReference<ActivityBase>( activity );
        }
    }

    /**
     * Builds the entry and its comments as stacked coloured divs. The entry gets the even colour
     * only when colorIndex is 0. Comments then alternate by parity: with colorIndex 0, the first
     * comment (1) is odd and the second (2) is even.
     */
    private String buildHtml( int colorIndex ) {
        StringBuilder b = new StringBuilder();

        String template = "  <div style=\"background-color:COLOR; padding:4px; margin:0px; margin-bottom:4px;\" >  CONTENT </div>";
        String colorEven = "#e2f1e0";
        String colorOdd = "#c7ddbe";

        {
            String t1 = template.replace("COLOR", colorIndex == 0 ? colorEven : colorOdd);
            // Text is entity-processed and converted through ComunioParser before it is inserted
            // into the template.
            String ta = t1.replace("CONTENT", ComunioParser.htmlEntitiesRaw(text));
            b.append(ComunioParser.toUtf8(ta));
        }
        if( comments != null ) {
            for( int i=0; i < comments.size(); i++ ) {
                // each comment continues the alternating colors after the entry itself
                colorIndex++;
                String templ;
                if( colorIndex%2 == 0 )
                    templ = template.replace("COLOR", colorEven);
                else
                    templ = template.replace("COLOR", colorOdd);
                String t = templ.replace("CONTENT",
                        ComunioParser.htmlEntitiesRaw(comments.get(i).date + " " +comments.get(i).poster
                                + ": " + comments.get(i).text));
                b.append(ComunioParser.toUtf8(t));
            }
        }

        return "<html>  <head>  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">"
                +"  <style type=\"text/css\">"
                +"  body { background-color:#46893c; padding:0px; margin:0px; color:#333333; font-size: 14px; }"
                +"  a:link { color:#333333;}"
                +"  img { display: inline; height: auto; max-width: 100%; }"
                +"  </style>"
                +"  </head>  <body>"
                + b.toString()
                + "  </body></html>";
    }

    /**
     * Creates the static client on first use; later calls only update its context, so links always
     * act on the current activity.
     */
    private WebViewClient getWebViewClient( ActivityBase activity ) {
        if( sharedWebViewClient == null ) {
            sharedWebViewClient = new NewsWebViewClient(activity);
        } else {
            sharedWebViewClient.updateContext(activity);
        }
        return sharedWebViewClient;
    }

    public ViewGroup getAsNewsLayout( ActivityBase activity, int colorIndex ) {
        ViewGroup sourceView = null;

        WebView webView = null;

        // If the layout with the embedded WebView fails to inflate, a fallback layout is used and
        // a WebView is created in code and added to its wrapper. Any failure there is swallowed,
        // so webView may stay null.
        try {
            sourceView = (ViewGroup) View.inflate(activity, R.layout.newsitem, null);
            webView = (WebView) sourceView.findViewById(R.id.webView1);
        }
        catch( InflateException e ) {
            sourceView = (ViewGroup) View.inflate(activity, R.layout.newsitem_lollipop, null);
            webView = null;
            try {
                webView = new WebView(activity.getApplicationContext());
                ViewGroup wrapper = (ViewGroup) sourceView.findViewById(R.id.webViewWrapper);
                wrapper.addView(webView);
            }
            catch( Exception e2 ) {
            }
        }

        TextView txt = (TextView) sourceView.findViewById(R.id.NewsItemHeadline);
        txt.setText( ComunioParser.htmlEntities(null, null, headline) );

        txt = (TextView) sourceView.findViewById(R.id.NewsItemDate);
        txt.setText(date + ": " + poster);

        // Without a WebView, only the headline and the date line are filled; the HTML body and the
        // comment controls are skipped.
        if( webView != null ) {
            webView.setWebViewClient( getWebViewClient(activity) );
            WebSettings settings = webView.getSettings();
            settings.setDefaultFontSize(15);
            settings.setDefaultFixedFontSize(15);
            settings.setUseWideViewPort(false);
            settings.setTextZoom(100);

            String htmlData = buildHtml(colorIndex);

            // With account info, the news domain becomes the base URL, so relative links and
            // images resolve against it; otherwise no base is given.
            if (State.accountInfo == null) {
                webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
            } else {
                webView.loadDataWithBaseURL("https://" + State.accountInfo.newsBaseDomain(), htmlData,"text/html", "UTF-8", null);
            }
            // Commenting is wired only for these account kinds; for all others the whole comment
            // area is hidden.
            if (State.accountIsDE()
                    || State.accountIsES()
                    || State.accountIsTR()
                    || State.accountIsEvent()
                    || State.accountIsDEV()) {
                View commentSubmitButton = sourceView.findViewById(R.id.NewsSubmitCommentButton);
                commentSubmitButton.setTag(R.id.comment_news_id, newsId);
                commentSubmitButton.setTag(R.id.comment_news_text, sourceView.findViewById(R.id.NewsCommentText));
                commentSubmitButton.setOnClickListener(new CommentSubmitListener(activity));
            } else {
                View comment = sourceView.findViewById(R.id.NewsCommentLayout);
                comment.setVisibility(View.GONE);
            }
        }

        return sourceView;

    }

    /**
     * Removes an escaped sponsor block and then an escaped iframe from the text. 12 is the length
     * of "&lt;/div&gt;", so the skip of 24 characters steps over two such closing tags that follow
     * each other directly.
     */
    public void setText(String txt) {
        int sponsorIdx = txt.indexOf("&lt;div style=&quot;padding-top: 60px;&quot;&gt;\n&lt;div id=&quot;bestLineupSponsorTag&quot;&gt;");
        if( sponsorIdx != -1 ) {
            Logging.Write("comnewsentry", "found sponsor tag");
            text = txt.substring(0, sponsorIdx);
            String rest = txt.substring(sponsorIdx);
            int closeIdx = rest.indexOf("&lt;/div&gt;");
            // skip both closing divs of the sponsor block
            txt = text + rest.substring(closeIdx + 12 + 12);
            text = txt;
        } else {
            text = txt;
        }
        // The iframe search runs on the text that remains after sponsor removal.
        int iframeIdx = txt.indexOf("&lt;iframe");
        if( iframeIdx != -1 ) {
            text = txt.substring(0, iframeIdx);
            String rest = txt.substring(iframeIdx);
            // 15 is the length of "&lt;/iframe&gt;", so the iframe from its opening tag through
            // that closing tag is dropped.
            int closeIdx = rest.indexOf("&lt;/iframe");
            // drop the iframe including its closing tag
            text = text + rest.substring(closeIdx + 15);
        }
    }

    public void setHeadline(String s) {
        headline = s;
    }

    public void setPoster(String s) {
        poster = s;
    }

    /**
     * The stored date is the DateHelper's reformatting of the input into its date-with-time
     * format.
     */
    public void setDate(String date2) {
        date = dateHelper.formatAnyDate(date2, dateHelper.dateFormatWithTime);
    }

    @Override
    public String toString() {
        return "date=" + date + "\n" + "headline=" + headline + "\n" + "poster=" + poster + "\n" + "text=" + text + "\n";
    }

    /**
     * The vector is stored as given; buildHtml reads the date, poster and text of each entry.
     */
    public void setComments(Vector<ComNewsEntry> comments ) {
        this.comments = comments;
    }
}
