/*
 * Opens a web link in an external viewer and first reports the click to analytics according to a
 * tracking-type code. A caller builds it with a context, the link and one of the type constants.
 * It then either calls start directly or registers the object as a click listener, whose onClick
 * only delegates to start. start adds https when the link has no scheme, can append a marker
 * parameter, fires the type-specific tracking call when the context is an Activity, and finally
 * starts a VIEW intent. getComAnalyticsQuery is a separate static helper that builds a user query
 * string from the session's current user.
 */
package app.bookmaker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import account.AnalyticsWrapper;

import app.ui.HttpFetcher;
import app.ui.UrlFetchTask;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;

import java.lang.ref.WeakReference;

public class TrackedLinkStarter implements View.OnClickListener
{
	/**
	 * Held weakly so a pending listener does not keep the screen's context alive; once it has been
	 * cleared, start silently does nothing.
	 */
	private final WeakReference<Context> contextRef;
	private final int trackingType;
	protected String url;
	private final boolean appendComunioTag;

	/**
	 * Tracking-type codes read by the switch in start; DEFAULT and any value not listed here fall
	 * through to the generic link-click tracker, while DONTTRACK skips tracking.
	 */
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
	 * Returns an empty string when no user is logged in; otherwise a query starting with '?' that
	 * carries the account type, a tier and a SHA-1 digest over a fixed prefix followed by those
	 * two values.
	 */
	public static String getComAnalyticsQuery()
	{
		String uhash = "";

		if( AppSession.currentUser != null )
		{
			// The tier is PLUS in online mode and BASIC otherwise; status 2 overrides either one
			// to PRO.
			String usertype = AppSession.isOnlineMode() ? "PLUS" : "BASIC";

			if( AppSession.currentUser.getStatus() == 2 )
				usertype = "PRO";

			String hash = "YOUR_SSO_HASH_SECRET" + AppSession.currentUser.getAccountType() + usertype;
			uhash = HttpFetcher.sha1(hash);

			uhash = "?userid=" + AppSession.currentUser.getAccountType() + "&utype=" + usertype + "&ssohash=" + uhash;
		}

		return uhash;
	}

	public void start() {
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		// An empty link opens nothing and records no tracking.
		if( url.isEmpty() )
			return;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		// Works on a copy so the field keeps the caller's link; the DEFAULT tracker below reports
		// that unmodified link, not the normalised one.
		String url2 = url;

		if (!(url2.startsWith("http://") || url2.startsWith("https://")))
			url2 = "https://" + url2;

		if (appendComunioTag && !url2.contains("comunioandroid")) {
			if (url2.contains("?"))
				url2 += "&comunioandroid";
			else
				url2 += "?comunioandroid";
		}

		intent.setData(Uri.parse(url2));

		AnalyticsWrapper analyticsWrapper = null;

		// Tracking needs an Activity; with any other kind of context the link still opens but
		// nothing is tracked.
		if( context instanceof Activity )
			analyticsWrapper = AnalyticsWrapper.getInstance((Activity)context);

		if( analyticsWrapper != null )
		{
			switch( trackingType )
			{
				case BETWAY:
					analyticsWrapper.trackBetwayLink();

					// Besides the analytics event, BETWAY also sends a request to a fixed tracking
					// URL through UrlFetchTask.
					UrlFetchTask trackPromotionRequestBetway =
							new UrlFetchTask("https://servedby.flashtalking.com/click/1/96511;3335567;50126;211;0/?ft_width=1&ft_height=1&url=20562796");

					trackPromotionRequestBetway.execute();
					break;
				case DEICHSTUBE:
					analyticsWrapper.trackDeichstubeLink();
					break;
				case UNIBET:
					analyticsWrapper.trackUniBetLink();
					break;
				case MYBET:
					analyticsWrapper.trackMybetLink();
					break;
				case BETANO:
					analyticsWrapper.trackBetanoLink();
					break;
				case SPITCH:
					analyticsWrapper.trackSpitchLink();
					break;
				case FUSSBALLDATEN:
					analyticsWrapper.trackFussballdatenRssLink();
					break;
				case ELDESMARQUE:
					analyticsWrapper.trackElDesmarqueLink();
					break;
				case ELDESMARQUEPREVIEW:
					analyticsWrapper.trackElDesmarquePreviewLink();
					break;
				case SPORTALPREVIEW:
					analyticsWrapper.trackSportalPreviewLink();
					break;
				case COMUNIO_SOCIAL_MEDIA:
					analyticsWrapper.trackComunioSocialMediaLink();
					break;
				case DONTTRACK:
					// NOP
					break;
				case DEFAULT:
				default:
					AnalyticsWrapper.trackLinkClick((Activity) context, url);
					break;
			}
		}
		
		// If no handler exists for the URI, the exception is caught and only logged, so clicking
		// an unopenable link fails quietly.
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
		start();
	}

}
