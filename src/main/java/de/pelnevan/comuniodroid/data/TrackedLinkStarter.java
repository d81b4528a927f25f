package de.pelnevan.comuniodroid.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.pelnevan.comuniodroid.AnalyticsWrapper;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.AsyncHttpGet;
import de.pelnevan.comuniodroid.compat.HttpGet;

import java.lang.ref.WeakReference;

/**
 * Click handler that opens a link in an external viewer and records the click according to
 * trackingType.
 */
public class TrackedLinkStarter implements View.OnClickListener
{
	/**
	 * A weak reference means a held listener does not keep the context alive. Once it is
	 * collected, clicks do nothing.
	 */
	private final WeakReference<Context> contextRef;
	private final int trackingType;
	protected String url;
	private final boolean appendComunioTag;

	public static final int BETWAY = 1;
	public static final int DEFAULT = 0;
	public static final int ELDESMARQUE = 2;
	public static final int SPORTALPREVIEW = 3;
	public static final int ELDESMARQUEPREVIEW = 4;
	public static final int DONTTRACK = -1;
	public static final int DEICHSTUBE = 5;
	public static final int UNIBET = 6;
	public static final int FUSSBALLDATEN = 7;
	public static final int BETANO = 8;
	public static final int SPITCH = 9;
	public static final int MYBET = 10;
	public static final int COMUNIO_SOCIAL_MEDIA = 11;

	/**
	 * Initialize without appending the tracking parameter to the URL.
	 */
	public TrackedLinkStarter(Context context, String link, int trackingType) {
		contextRef = new WeakReference<>(context);
		url = link;
		this.trackingType = trackingType;
		appendComunioTag = false;
	}

	/**
	 * Initialize. Indicate if tracking parameter should be appended to URL
	 */
	public TrackedLinkStarter(Context context, String link, int trackingType, boolean appendComunioTag) {
		contextRef = new WeakReference<>(context);
		url = link;
		this.trackingType = trackingType;
		this.appendComunioTag = appendComunioTag;
	}

	/**
	 * Returns an empty string without account info. Player type 2 overrides PLUS/BASIC with PRO.
	 * The same user id and type go both into the hash input and into the query.
	 */
	public static String getComAnalyticsQuery()
	{
		String uhash = "";

		if( State.accountInfo != null )
		{
			String usertype = State.haslicensePlayerStatistics() ? "PLUS" : "BASIC";

			if( State.accountInfo.getPlayerType() == 2 )
				usertype = "PRO";

			String hash = "YOUR_SSO_HASH_SECRET" + State.accountInfo.getComid() + usertype;
			uhash = HttpGet.sha1Hash(hash);

			uhash = "?userid=" + State.accountInfo.getComid() + "&utype=" + usertype + "&ssohash=" + uhash;
		}

		return uhash;
	}

	public void click() {
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		if( url.isEmpty() )
			return;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		String url2 = url;

		if (!(url2.startsWith("http://") || url2.startsWith("https://")))
			url2 = "https://" + url2;

		// The tag is added only once. "a?b=1" becomes "a?b=1&comunioandroid" and "a" becomes
		// "a?comunioandroid".
		if (appendComunioTag && !url2.contains("comunioandroid")) {
			if (url2.contains("?"))
				url2 += "&comunioandroid";
			else
				url2 += "?comunioandroid";
		}

		intent.setData(Uri.parse(url2));

		AnalyticsWrapper analyticsWrapper = null;

		// Analytics only exist for Activity contexts. Other contexts skip all tracking but still
		// open the link.
		if( context instanceof Activity )
			analyticsWrapper = AnalyticsWrapper.getInstance((Activity)context);

		if( analyticsWrapper != null )
		{
			switch( trackingType )
			{
				case BETWAY:
					analyticsWrapper.logClickOnBetway();

					// This tracking type also fires a separate asynchronous GET besides the
					// analytics event.
					AsyncHttpGet trackPromotionRequestBetway =
							new AsyncHttpGet("https://servedby.flashtalking.com/click/1/96511;3335567;50126;211;0/?ft_width=1&ft_height=1&url=20562796");

					trackPromotionRequestBetway.execute();
					break;
				case DEICHSTUBE:
					analyticsWrapper.logClickOnDeichstube();
					break;
				case UNIBET:
					analyticsWrapper.logClickOnUniBet();
					break;
				case MYBET:
					analyticsWrapper.logClickOnMybet();
					break;
				case BETANO:
					analyticsWrapper.logClickOnBetano();
					break;
				case SPITCH:
					analyticsWrapper.logClickOnSpitch();
					break;
				case FUSSBALLDATEN:
					analyticsWrapper.logClickOnFussballdaten();
					break;
				case ELDESMARQUE:
					analyticsWrapper.logClickOnElDesmarque();
					break;
				case ELDESMARQUEPREVIEW:
					analyticsWrapper.logClickOnElDesmarquePreview();
					break;
				case SPORTALPREVIEW:
					analyticsWrapper.logClickOnSportalPreview();
					break;
				case COMUNIO_SOCIAL_MEDIA:
					analyticsWrapper.logClickOnComunioSocialMedia();
					break;
				case DONTTRACK:
					// NOP
					break;
				case DEFAULT:
				default:
					// The cast holds because analyticsWrapper is only non-null for an Activity.
					// The unmodified url is logged, not url2.
					AnalyticsWrapper.logExternalWebClick((Activity) context, url);
					break;
			}
		}
		
		// startActivity throws ActivityNotFoundException when no app handles the URI. The click is
		// then only logged.
		try {
			Logging.Write("TrackedLinkStarter", "link click " + url2);
			context.startActivity(intent);
		}
		catch( ActivityNotFoundException anf ) {
			// ignore invalid intent
			Logging.Write("TrackedLinkStarter", "link invalid " + url2);
		}
	}

	@Override
	public void onClick(View view) {
		click();
	}

}
