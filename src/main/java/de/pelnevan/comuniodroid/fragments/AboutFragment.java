/*
 * Shows an information page in a WebView, two buttons that open the contact and privacy pages in a
 * browser, and two analytics opt-in checkboxes. newInstance stores the page type in the arguments.
 * onCreateView reads it back, inflates the layout, wires the WebView link handling, buttons and
 * checkboxes, and keeps the root view in a field. Refresh later uses that field and the inherited
 * viewSetup to fetch HTML for the stored type and load it into the WebView. Checkbox changes
 * switch the matching analytics service on or off through the activity's analytics object.
 */
package de.pelnevan.comuniodroid.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.AccountDatabase;
import de.pelnevan.comuniodroid.AnalyticsWrapper;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.ViewSetupAbout;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;

public class AboutFragment extends FragmentBase implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private final String logTag = "AboutFragment";

	/**
	 * Set by onCreateView; Refresh returns early while this is still null, so a refresh before the
	 * view exists has no effect.
	 */
	View rootView = null;
	/**
	 * Page type passed to ViewSetupAbout.FetchData; it defaults to 0 and is replaced from the
	 * "viewtype" argument in onCreateView.
	 */
	private int viewType;

	public AboutFragment() {
		fragment_tag = R.id.NavAbout;
		viewType = 0;
	}

	/**
	 * Function to store arguments for the fragment.
	 *
	 * @param viewType type of information for this view
	 * @return a new fragment preconfigured based on the view type to open
	 */
	public static AboutFragment newInstance(int viewType) {
		Bundle args = new Bundle();
		args.putInt("viewtype", viewType);

		AboutFragment aboutFragment = new AboutFragment();
		aboutFragment.setArguments(args);

		return aboutFragment;
	}

	@Override
	public void Refresh() {
		ActivityBase activity = (ActivityBase) getActivity();

		if (activity == null)
			return;

		if (rootView == null)
			return;
		
		// Without a viewSetup, the page loads an empty body with an empty base URL.
		String source = "";
		String htmlBaseDomain = "";
		if( viewSetup != null )
		{
			source = ((ViewSetupAbout) viewSetup).FetchData(viewType);
			// The base domain is passed as the base URL so that relative links and resources in
			// the fetched HTML resolve against that host.
			htmlBaseDomain = "https://" + ((ViewSetupAbout) viewSetup).getBasedomain();
		}

		WebView webView = rootView.findViewById(R.id.TextContent);
		// The fetched fragment is wrapped in a full document with a UTF-8 content type and inline
		// styling for background, text colour, font and link colour.
		webView.loadDataWithBaseURL(htmlBaseDomain, "<html>  <head>  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">  <style type=\"text/css\">  body { background-color:#e2f1e0; color:#333333; font-family:Arial; font-size:90%; }  a:link {color:#333333;}  </style>  </head>  <body>" + source + "  </body></html>", "text/html", "UTF-8", null );
	
		Logging.Write(logTag, source);
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ActivityBase activityBase = (ActivityBase) getActivity();

		if (activityBase == null)
			return;

		AccountDatabase database = new AccountDatabase(activityBase);

		boolean enabled = buttonView.isChecked();

		// Routed by checkbox id: checked activates the matching service and unchecked deactivates
		// it, each with a log line.
		if (buttonView.getId() == R.id.enableINFOnline) {
			if (enabled) {
				activityBase.analytics.activateInfonline(activityBase);
				Logging.Write("INFONLINE ON");
			}
			else {
				activityBase.analytics.deactivateInfonline(activityBase);
				Logging.Write("INFONLINE OFF");
			}
		}
		else if (buttonView.getId() == R.id.enablematomo) {
			if (enabled) {
				activityBase.analytics.activateMatomo(activityBase);
				Logging.Write("MATOMO ON");
			}
			else {
				activityBase.analytics.deactivateMatomo(activityBase);
				Logging.Write("MATOMO OFF");
			}
		}
		database.close();
	}

	public void onClick(View view) {
		// Both buttons start a VIEW intent on a fixed page and leave the choice of app to the
		// system.
		if( view.getId() == R.id.ButtonImpressum )
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String uri = "https://www.comunio.de/infos/contact";
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
		else if( view.getId() == R.id.ButtonPrivacy )
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String uri = "https://www.comunio.de/infos/privacyPolicy";
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
	}

	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		Bundle args = getArguments();

		if (args != null) {
			// getInt returns 0 when the key is absent, which matches the constructor's default.
			viewType = args.getInt("viewtype");
		}

		ActivityBase activity = (ActivityBase) getActivity();

		rootView = inflater.inflate(R.layout.about, container, false);

		Logging.Write(logTag, "container: " + container.getId());

		WebView webView = rootView.findViewById(R.id.TextContent);

		// Without an activity, only a placeholder message is shown; the buttons, checkboxes and
		// link handler are left unwired.
		if (activity == null) {
			// no activity available: just display a message that this page is unavailable
			webView.loadDataWithBaseURL(null, "<html>  <head>  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">  <style type=\"text/css\">  body { background-color:#e2f1e0; color:#333333; font-family:Arial; font-size:90%; }  a:link {color:#333333;}  </style>  </head>  <body>not logged in, please return to main menu  </body></html>", "text/html", "UTF-8", null );

			return rootView;
		}

		webView.setScrollContainer(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logging.Write(logTag, url + " clicked");
				// Returning true tells the WebView the URL has been handled, so http and https
				// links open in an external viewer instead of inside the page; other schemes
				// return false and load in the WebView itself.
				if(url.startsWith("http://") || url.startsWith("https://")) { // external links open in the browser
					AnalyticsWrapper.logExternalWebClick(activity, url);
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				else {
					return false; // let the webview open the url
				}
			}
		});

		Button buttonImpressum = rootView.findViewById(R.id.ButtonImpressum);
		buttonImpressum.setOnClickListener(this);
		Button buttonPrivacy = rootView.findViewById(R.id.ButtonPrivacy);
		buttonPrivacy.setOnClickListener(this);

		AccountDatabase database = new AccountDatabase(activity);

		CheckBox activateInfonline = rootView.findViewById(R.id.enableINFOnline);
		// A stored flag above zero counts as enabled.
		boolean infonlineActive = (database.getINFOnline() > 0);
		// The initial state is set before the listener is attached, so restoring it does not
		// trigger activate or deactivate calls.
		activateInfonline.setChecked(infonlineActive);
		State.DetermineLocale();
		// Both checkboxes are hidden right after setup; they keep their state and listener but are
		// not shown to the user.
		activateInfonline.setVisibility(View.GONE);
		activateInfonline.setOnCheckedChangeListener(this);

		CheckBox activateMatomo = rootView.findViewById(R.id.enablematomo);
		boolean matomoActive = (database.getMatomo() > 0);
		activateMatomo.setChecked(matomoActive);
		State.DetermineLocale();
		activateMatomo.setVisibility(View.GONE);
		activateMatomo.setOnCheckedChangeListener(this);

		database.close();

		return rootView;
	}
}
