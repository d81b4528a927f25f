/*
 * Routes link taps from a news WebView. https links to known player pages, player-info, standings
 * or cup pages open the matching in-app screen, any other https link goes to an external viewer,
 * and non-https links are left for the WebView to load. The client keeps only a weak reference to
 * its activity, which setActivity can replace, and shouldOverrideUrlLoading delegates to the
 * static handleUrlClick, which other callers can use directly. When the renderer dies, the WebView
 * is detached from its parent and destroyed.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import account.AnalyticsWrapper;
import de.pelnevan.comuniodroid.ActivityComunio;
import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.ActivityLedger;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;

public class NewsWebViewClient extends WebViewClient {
    private WeakReference activityRef;

    public NewsWebViewClient(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    /**
     * Returns true when the link was consumed here, which is every https URL whether it opened
     * in-app or externally. Returns false for a null activity or a non-https URL, so the WebView
     * loads it itself.
     */
    public static boolean handleUrlClick(Activity activity, String url) {
        int offerId;
        boolean handled = false;

        if (activity == null) return false;

        // tag the url with the app parameter, except for phpBB forum links
        if (!url.contains("external/phpBB2")) {
            if (url.contains("?")) {
                url += "&comunioandroid";
            } else {
                url += "?comunioandroid";
            }
        }

        Logging.Write("NewsWebViewClient", url + " clicked");

        String offers = "https://classic.comunio.de/bundesligaspieler/"; //german
        if (url.startsWith("https://")) {
            if (url.startsWith(offers)                               // german
                    || url.startsWith("https://www.comunio.es/primera_division/")               // spanish
                    || url.startsWith("https://classic.comunio.com.tr/super_lig/")              // turkish
                    || url.startsWith("https://comduo.comunio.de/bundesligaspieler/")           //german duo
                    || url.startsWith("https://classic.comuniodesegunda.es/segunda_division/")  //spanish 2nd division
                    || url.startsWith("https://www.comunio.co.uk/premier_league/")              //english
                    || url.startsWith("https://classic.comunio.com/world_cup/")                 //international
                    || url.startsWith("https://www.comunio.com/worldcup/")                      //international
                    || url.startsWith("https://www.comunio.com/euro/")//euro championship
                    ) {

                try {
                    offerId = Integer.parseInt(url.substring(0, url.indexOf('-')).replaceAll("\\D+", ""));
                    try {
                        Intent intent = new Intent(activity, ActivityManageOffer.class);
                        intent.putExtra("arrayid", offerId);
                        intent.putExtra("fromNews", true);
                        activity.startActivity(intent);
                    } catch (NumberFormatException e) {
                    }
                    handled = true;
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    // no player id in the url, it is opened below
                }
            }

            if (url.contains("playerInfo.phtml")) {
                // The id is the first number after playerInfo.phtml, so
                // "...playerInfo.phtml?pid=42&day=5" gives 42.
                int arrayid = Integer.parseInt(url.replaceAll("^.*?playerInfo\\.phtml\\D*(\\d+).*$", "$1"));
                Intent intent = new Intent(activity, ActivityLedger.class);
                intent.putExtra("arrayid", arrayid);
                activity.startActivity(intent);
                handled = true;
            }

            // Both the static pendingActivity field and selectMenuItem receive the live tab id.
            // This only happens when the host is an ActivityComunio; otherwise the link falls
            // through to the external viewer.
            if (url.contains("standings.phtml") && activity instanceof ActivityComunio) {
                ActivityComunio.pendingActivity = R.id.tab_live;
                ((ActivityComunio) activity).selectMenuItem(R.id.tab_live);
                handled = true;
            }

            // The cup branch does not set handled, but because it takes the if side, the
            // external-viewer branch is skipped for it.
            if (url.contains("cupunio/league.php") && activity instanceof ActivityComunio) {
                // news link to cupunio
                ActivityComunio.pendingActivity = R.id.tab_cup;
                ((ActivityComunio) activity).selectMenuItem(R.id.tab_cup);
            } else {
                if (!handled) {
                    AnalyticsWrapper.trackLinkClick(activity, url);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                }
            }
            // Returning true for https stops the WebView from loading the URL itself, including
            // when it was opened externally.
            return true;

        } else{
            return false;
        }
    }

    /**
     * Compares references and replaces the weak reference only when a different activity is
     * passed.
     */
    public void setActivity(Activity activity){
        if(activityRef.get() != activity) activityRef = new WeakReference(activity);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail){
        // didCrash() being false means the system killed the renderer instead of it crashing. Both
        // paths do the same cleanup and differ only in the log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {
            // Render process was killed by the system for memory reclaim
            Logging.Write("NewsWebViewClient", "System killed the WebView rendering process to reclaim memory. Recreating...");

            if (view != null) {
                if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // A destroyed WebView must not be used again; showing content needs a new
                // instance.
                view.destroy();
            }
            // Returning true reports the loss as handled; returning false from this callback lets
            // the framework kill the app process.
            return true;
        }
        Logging.Write("NewsWebViewClient", "The WebView rendering process crashed!");

        if (view != null) {
            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // If the activity has been garbage collected, get() yields null and handleUrlClick returns
        // false, so the WebView loads the link itself.
        return handleUrlClick((Activity) activityRef.get(), url);
    }
}
