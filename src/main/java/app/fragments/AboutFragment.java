/*
 * Shows an about page in a WebView, with two buttons that open fixed web pages and two consent
 * checkboxes. onCreateView reads the view type argument, inflates the layout, wires the listeners
 * and sets the boxes from AccountDatabase. onContentReady runs afterwards and fills the WebView
 * with the page text the AboutPages data source returns for that view type. Links clicked inside
 * the page open outside the app. Toggling a box switches the matching service on the activity on
 * or off.
 */
package app.fragments;

import account.AboutPages;
import account.AccountDatabase;
import account.AnalyticsWrapper;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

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

public class AboutFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private final String tag = "AboutFragment";
	/**
	 * Set in onCreateView; until then onContentReady returns without doing anything.
	 */
	View rootView = null;
	/**
	 * Chooses which page text AboutPages returns. It stays 0 when the fragment has no arguments.
	 */
	private int viewType = 0;

	public AboutFragment() {
		// pageIndex, inherited from BaseFragment, is set to the about menu item's id.
		pageIndex = R.id.sl_menu_about;
	}
	/**
	 * The view type travels in the "viewtype" argument and is read back in onCreateView.
	 */
	public static AboutFragment newInstance(int v) {
		Bundle args = new Bundle();
		args.putInt("viewtype", v);

		AboutFragment f = new AboutFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onContentReady() {
		BaseAdActivity activity = (BaseAdActivity) getActivity();

		if (activity == null || rootView==null) return;

		// Without a data source, the page loads with an empty body.
		String urlpart = "";
		String baseurl = "";
		if (dataSource!=null) {
			urlpart = ((AboutPages)dataSource).getPageText(viewType);
			AboutPages ap = (AboutPages)dataSource;
			// Uses the host with an https scheme as the base URL, so relative links in the page
			// text resolve against it.
			baseurl = "https://"+ap.getBaseHost();
		}

		WebView webView = (WebView)rootView.findViewById(R.id.aboutWebView);
		String	mimetype="text/html";
		String	encoding="UTF-8";

		// Inserts the page text unescaped into the body, under a fixed inline stylesheet.
		webView.loadDataWithBaseURL(baseurl,"<html>" +
				"  <head>" +
				"  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
				"  <style type=\"text/css\">" +
				"  body {" +
				" background-color:#e2f1e0;" +
				" color:#333333;" +
				" font-family:Arial;" +
				" font-size:90%;" +
				" }" +
				"  a:link {color:#333333;}" +
				"  </style>" +
				"  </head>" +
				"  <body>"+urlpart+"  </body></html>", mimetype, encoding, null);
		Logging.Write(tag, urlpart);
	}


	@Override
	public void onCheckedChanged(CompoundButton b, boolean isChecked) {
		BaseAdActivity activity = (BaseAdActivity) getActivity();
		if (activity == null) {
			return;
		}

		AccountDatabase db = new AccountDatabase(activity);
		boolean bActive = b.isChecked();

		// The first box switches the legacy service calls and the second box the other pair. Any
		// other id changes nothing.
		if (b.getId()==R.id.check_accept_info_online){
			if(bActive){
				activity.services.activateLegacy(activity);
				Logging.Write("INFONLINE ON");
			} else {
				activity.services.deactivateLegacy(activity);
				Logging.Write("INFONLINE OFF");
			}
		} else if (b.getId()==R.id.check_accept_matomo) {
			if (bActive) {
				activity.services.activate(activity);
				Logging.Write("MATOMO ON");
			} else {
				activity.services.deactivate(activity);
				Logging.Write("MATOMO OFF");
			}
		}

		db.close();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.buttonContact){
			// Both buttons send a generic view intent for a fixed address, and the system picks
			// the app that handles it.
			Intent nextIntent = new Intent("android.intent.action.VIEW");
			String urlstring = "https://www.comunio.de/infos/contact";
			nextIntent.setData(Uri.parse(urlstring));
			startActivity(nextIntent);
		} else if(v.getId()==R.id.buttonPrivacyPolicy){
			Intent nextIntent = new Intent("android.intent.action.VIEW");
			String urlstring = "https://www.comunio.de/infos/privacyPolicy";
			nextIntent.setData(Uri.parse(urlstring));
			startActivity(nextIntent);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();

		if (args != null) {
			// getInt returns 0 when the key is absent.
			viewType = args.getInt("viewtype");
		}
		BaseAdActivity activity = (BaseAdActivity) getActivity();

		rootView = inflater.inflate(R.layout.fragment_about, container, false);
		Logging.Write(tag, "container: " + container.getId());

		WebView wv = (WebView) rootView.findViewById(R.id.aboutWebView);

		// Without an activity, a styled notice is shown and no listeners or checkbox state are set
		// up.
		if (activity == null) {
			wv.loadDataWithBaseURL(null, "<html>" +
					"  <head>" +
					"  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
					"  <style type=\"text/css\">" +
					"  body {" +
					" background-color:#e2f1e0;" +
					" color:#333333;" +
					" font-family:Arial;" +
					" font-size:90%;" +
					" }" +
					"  a:link {color:#333333;}" +
					"  </style>" +
					"  </head>" +
					"  <body>not logged in, please return to main menu" +
					"  </body></html>", "text/html", "UTF-8", null);
			return rootView;
		}

		// The WebView itself neither scrolls nor shows scrollbars.
		wv.setScrollContainer(false);
		wv.setVerticalScrollBarEnabled(false);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logging.Write(tag, url + " clicked");

				// http and https links are tracked and handed to an external viewer, and returning
				// true keeps them out of the WebView. Other schemes return false and load inside
				// it.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					AnalyticsWrapper.trackLinkClick(activity, url);
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return false;
			}
		});

		Button btn = (Button) rootView.findViewById(R.id.buttonContact);
		btn.setOnClickListener(this);

		btn = (Button) rootView.findViewById(R.id.buttonPrivacyPolicy);
		btn.setOnClickListener(this);

		AccountDatabase db = new AccountDatabase(activity);

		CheckBox cb = (CheckBox) rootView.findViewById(R.id.check_accept_info_online);
		// Any stored value above 0 counts as accepted. The state is set before the listener is
		// attached, so restoring it does not fire onCheckedChanged and toggle the service.
		cb.setChecked(db.getInfonlineValue() > 0);
		// The box is hidden in every language.
		AppSession.detectLanguage();
		cb.setVisibility(View.GONE);
		cb.setOnCheckedChangeListener(this);

		cb = (CheckBox) rootView.findViewById(R.id.check_accept_matomo);
		// Same order as the first box: state first, then the listener.
		cb.setChecked(db.getMatomoValue() > 0);
		cb.setVisibility(View.GONE);
		cb.setOnCheckedChangeListener(this);

		// The database is only needed to read the two values, so it is closed before returning.
		db.close();
		return rootView;
	}
}
