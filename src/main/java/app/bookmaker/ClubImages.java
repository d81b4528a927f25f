/*
 * Starts image loads for player and club pictures. Each builds an ImageRequest from the signed-in
 * user's domain and hands it to ImageLoader.load. Both entry points do nothing unless
 * AppSession.currentUser and its domain are set, and player loads also need ComdroidApi.session.
 * Club loads take a maximum cache age in days, which loadClubImage fills in from defaultAgeDays.
 */
package app.bookmaker;

import android.widget.ImageView;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import account.DomainSettings;
import account.ImageLoader;
import account.ImageRequest;

public abstract class ClubImages
{
    /**
     * Cache age in days for club images; it is public and not final, so a change affects every
     * later loadClubImage call.
     */
    public static int defaultAgeDays = 10;

    public static void loadPlayerImage(int playerId, ImageView targetView, int imageScalingAge)
    {
        if (playerId > 0 && targetView != null && ComdroidApi.session != null)
        {
            if (AppSession.currentUser != null && AppSession.currentUser.getDomain() != null)
            {
                String domainSuffix = ComdroidApi.session.getDomainSuffix(AppSession.currentUser.getDomain());
                ImageRequest ir = new ImageRequest(targetView, domainSuffix, playerId);
                String fileName = "p" + playerId + ".dat";
                // imageScalingAge reaches prepareFile unchanged here, while loadClubImageDays
                // converts days to milliseconds first; the cache name is p plus the id, e.g.
                // p123.dat for player 123.
                ir.prepareFile(fileName, imageScalingAge);

                // Downsampling follows the view's layout width: below 75 gives 4, 75 to 149 gives
                // 2, and 150 or more leaves sampleSize at the ImageRequest default.
                if (targetView.getLayoutParams().width < 75)
                    ir.sampleSize = 4;
                else if (targetView.getLayoutParams().width < 150)
                    ir.sampleSize = 2;

                ImageLoader.load(ir);
            }
        }
    }

    public static void loadClubImage(int clubId, ImageView targetView)
    {
        loadClubImageDays(clubId, targetView, defaultAgeDays);
    }

    public static void loadClubImageDays(int clubId, ImageView targetView, int imageScalingAge)
    {
        if (clubId > 0 && targetView != null)
        {
            {
                if (AppSession.currentUser != null && AppSession.currentUser.getDomain() != null)
                {
                    String request = "https://" + AppSession.currentUser.getDomain() + "/clubImg.phtml/" + clubId + ".gif?size=150";
                    // One domain keeps the clubImg.phtml URL built above; every other domain
                    // replaces it with the logo path on its API host from DomainSettings.
                    if (!AppSession.currentUser.getDomain().equals("www.wintercomunio.com"))
                    {
                        String apiDomain = new DomainSettings().getApiDomain(AppSession.currentUser.getDomain());
                        request = "https://" + apiDomain + "/clubs/" + clubId + "/logo?size=b";
                    }
                    ImageRequest ir = new ImageRequest(targetView, request);

                    // Club files are named by the bare id (42.dat) and player files carry a p
                    // prefix, so the two kinds get distinct names.
                    String fileName = "" + clubId + ".dat";
                    // The L suffixes keep the day-to-millisecond product in long arithmetic: 10
                    // days gives 864,000,000 ms, while int arithmetic would overflow above 24
                    // days.
                    ir.prepareFile(fileName, imageScalingAge*1000L*60L*60L*24L);

                    ImageLoader.load(ir);
                }
            }
        }
    }

}
