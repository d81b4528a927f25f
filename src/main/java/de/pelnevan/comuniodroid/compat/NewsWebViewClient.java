/*
 * Handles page navigation and renderer failures for a WebView that shows news pages. Clicked https
 * links to player pages open the offer or lineup screens, and league and cup table links switch
 * the main activity's navigation. Any other https link opens in an external app after being logged
 * to analytics, while other schemes are left to the WebView. The hosting Activity is held through
 * a weak reference, which updateContext refreshes when the activity is replaced.
 */
package de.pelnevan.comuniodroid.compat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.pelnevan.comuniodroid.ActivityComunio;
import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.ActivityShowOtherLineup;
import de.pelnevan.comuniodroid.AnalyticsWrapper;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;

public class NewsWebViewClient extends WebViewClient
{
    /**
     * Weak, so the client does not keep a finished activity alive; get() returns null once the
     * activity has been collected.
     */
    private WeakReference<Activity> activityRef;

    public NewsWebViewClient(Activity activity)
    {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Both paths detach and destroy the WebView and return true. Returning true tells the system
     * the app has dealt with the loss, so the app process is not killed. A destroyed WebView
     * cannot be used again.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
        // didCrash is only called on API 26 and later. It separates a renderer killed to reclaim
        // memory from a real crash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (!detail.didCrash())
            {
                Logging.Write("NewsWebViewClient", "System killed the WebView rendering process " +
                        "to reclaim memory. Recreating...");

                // Detach the view from its parent, then destroy it
                if (view != null)
                {
                    if (view.getParent() != null && view.getParent() instanceof ViewGroup)
                    {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                }

                return true; // The app continues executing
            }
        }

        Logging.Write("NewsWebViewClient",
                "The WebView rendering process crashed!");

        // Detach the view from its parent, then destroy it
        if (view != null)
        {
            if (view.getParent() != null && view.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
        }

        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url)
    {
        // Without a live activity no Intent can be built, so the WebView is left to load the URL
        // itself.
        Activity myActivity = activityRef.get();
        if (myActivity == null)
            return false;

        boolean handled = false;

        // Appends a marker parameter to every URL except forum links, using & when a query already
        // exists. For example, "a.phtml?x=1" becomes "a.phtml?x=1&comunioandroid", and "a.phtml"
        // becomes "a.phtml?comunioandroid".
        if (!url.contains("external/phpBB2"))
        {
            if (url.contains("?"))
            {
                url += "&comunioandroid";
            } else
            {
                url += "?comunioandroid";
            }
        }

        Logging.Write("NewsWebViewClient", url + " clicked");

        // Only https links are intercepted, and each one returns true, so the WebView never loads
        // it itself; other schemes return false and load in place.
        if (url.startsWith("https://"))
        {
            if (url.startsWith("https://classic.comunio.de/bundesligaspieler/")
                    || url.startsWith("https://www.comunio.es/primera_division/")
                    || url.startsWith("https://classic.comunio.com.tr/super_lig/")
                    || url.startsWith("https://comduo.comunio.de/bundesligaspieler/")
                    || url.startsWith("https://classic.comuniodesegunda.es/segunda_division/")
                    || url.startsWith("https://www.comunio.co.uk/premier_league/")
                    || url.startsWith("https://classic.comunio.com/world_cup/")
                    || url.startsWith("https://www.comunio.com/euro/"))
            {
                try
                {
                    int startSlashPos = url.indexOf('-');
                    String substring = url.substring(0, startSlashPos);
                    // Keep only the digits of the part before the first dash
                    int arrayID = Integer.parseInt(substring.replaceAll("\\D+", ""));
                    Intent manageOffer = new Intent(myActivity, ActivityManageOffer.class);
                    manageOffer.putExtra("arrayid", arrayID);
                    manageOffer.putExtra("fromNews", true);
                    view.getContext().startActivity(manageOffer);
                    handled = true;
                } catch (NumberFormatException | StringIndexOutOfBoundsException e) {}
            }
            // These checks are independent, so one URL can trigger more than one action. handled
            // only prevents the external fallback.
            if (url.contains("playerInfo.phtml"))
            {
                // Keep only the first number after playerInfo.phtml
                int arrayID = Integer.parseInt(url.replaceAll("^.*?playerInfo\\.phtml\\D*(\\d+).*$", "$1"));
                Intent showOtherLineup = new Intent(myActivity, ActivityShowOtherLineup.class);
                showOtherLineup.putExtra("arrayid", arrayID);
                view.getContext().startActivity(showOtherLineup);
                handled = true;
            }
            if (url.contains("standings.phtml") && myActivity instanceof ActivityComunio)
            {
                // Display league table
                ActivityComunio.mOverrideNavTo = R.id.NavLeaderboard;
                ((ActivityComunio)myActivity).navigateTo(R.id.NavLeaderboard);
                handled = true;
            }
            if (url.contains("cupunio/league.php") && myActivity instanceof ActivityComunio)
            {
                // Display Cup table
                ActivityComunio.mOverrideNavTo = R.id.NavCup;
                ((ActivityComunio) myActivity).navigateTo(R.id.NavCup);
                handled = true;
            }

            // Track outgoing navigations
            if (!handled)
            {
                AnalyticsWrapper.logExternalWebClick(myActivity, url);
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            return true;
        }

        return false;
    }

    /**
     * Called when the hosting activity changes. The reference is replaced only if it points
     * elsewhere, which includes the case where the old activity has already been collected.
     */
    public void updateContext(Activity newActivityRef)
    {
        // Check, if we haven't already stored the right reference
        if (activityRef.get() != newActivityRef)
            // If not, store it
            activityRef = new WeakReference<>(newActivityRef);
    }
}
