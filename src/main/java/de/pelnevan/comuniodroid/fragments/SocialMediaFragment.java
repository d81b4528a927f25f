/*
 * Social media screen that shows a headline, a text and four link buttons, each opening its link
 * through TrackedLinkStarter. When account info and a context are available, the texts and links
 * are taken from resources in a language chosen from the account's domain rather than the device
 * locale. Refresh places an ad view into the activity's AdBar when adEnabled is set and the bar
 * exists.
 */
package de.pelnevan.comuniodroid.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;

import java.util.Locale;

public class SocialMediaFragment extends FragmentBase {

	public SocialMediaFragment() {
		super();
		fragment_tag = R.id.NavSocialMedia;
	}


	@Override
	public void Refresh() {
		if (!adEnabled)
			return;

		ActivityBase activity = (ActivityBase) getActivity();
		if (activity == null)
			return;

		ViewGroup ll = (ViewGroup) activity.findViewById(R.id.AdBar);
		if (ll != null)
			activity.CreateAdView(ll);
	}

	/**
	 * Changes the locale on a copy of the current configuration, so the context's own
	 * configuration is left as it is, and returns the resources of a context created for that
	 * copy.
	 */
	@NonNull
	Resources getLocalizedResources(Context context, String desiredLocale) {
		Configuration conf = context.getResources().getConfiguration();
		conf = new Configuration(conf);
		conf.setLocale(new Locale(desiredLocale));
		Context localizedContext = context.createConfigurationContext(conf);
		return localizedContext.getResources();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		setAdEnable(true);

		View view = inflater.inflate(R.layout.socialmedia, container, false);

		ActivityBase activity = (ActivityBase) getActivity();
		if (activity == null)
			return view;
		State.DetermineLocale();
		String locale = State.locale;
		Resources res;
		Context ctx = getContext();
		// Without account info or a context, the fragment's own resources are used and locale
		// keeps the value from State.locale.
		if (State.accountInfo == null || ctx == null) {
			res = getResources();
		} else {
			String domain = State.accountInfo.getDomain();
			locale = getLanguageFromDomain(domain);

			res = getLocalizedResources(ctx, locale);
		}
		TextView tv;

		tv = (TextView) view.findViewById(R.id.SocialHeadline);
		tv.setText(res.getText(R.string.SocialHeadline));

		tv = (TextView) view.findViewById(R.id.SocialText);
		tv.setText(res.getText(R.string.SocialText));

		Button btn;

		btn = (Button) view.findViewById(R.id.ButtonSocialInstagram);
		btn.setOnClickListener(new TrackedLinkStarter(getContext(), res.getString(R.string.SocialLinkInstagram), 11));

		btn = (Button) view.findViewById(R.id.ButtonSocialFacebook);
		btn.setOnClickListener(new TrackedLinkStarter(getContext(), res.getString(R.string.SocialLinkFacebook), 11));

		btn = (Button) view.findViewById(R.id.ButtonSocialYoutube);
		// The YouTube button is hidden for Turkish locales but still gets its listener.
		if (locale.startsWith("tr"))
			btn.setVisibility(View.GONE);
		btn.setOnClickListener(new TrackedLinkStarter(getContext(), res.getString(R.string.SocialLinkYoutube), 11));

		btn = (Button) view.findViewById(R.id.ButtonSocialTwitter);
		btn.setOnClickListener(new TrackedLinkStarter(getContext(), res.getString(R.string.SocialLinkTwitter), 11));

		return view;

	}

	/**
	 * Maps the ending of a domain to a language code; for example, a domain ending in com.tr
	 * yields tr, and any unknown ending falls back to en.
	 */
	String getLanguageFromDomain(String domain) {
		if (domain.endsWith("com.tr"))
			return "tr";
		if (domain.endsWith(".es"))
			return "es";
		if (domain.endsWith(".de"))
			return "de";

		return "en";
	}
}
