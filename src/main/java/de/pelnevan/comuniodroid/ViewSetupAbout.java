/*
 * Four-tab informational screen whose pages are downloaded as HTML and cached in pageContents, in
 * the same order as tabInfo. The constructor picks the domain for the second and third pages from
 * the account when one exists and State.accountIsCA() is false, otherwise from the device
 * language. LoadInBackground fetches all four pages and trims each to the part between the content
 * and footer markers. AboutFragment instances, created per tab position, read the pages through
 * FetchData.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.HttpGet;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.fragments.AboutFragment;

import java.util.Locale;

public class ViewSetupAbout extends ViewSetup {

	/**
	 * Index i holds the page for tab position i.
	 */
	private String[] pageContents = new String[4];
	private String baseDomain = "";
	
	public ViewSetupAbout()
	{
		viewsetup_tag = R.id.NavAbout;
		tabInfo.add(R.string.DSE);
		tabInfo.add(R.string.Howto);
		tabInfo.add(R.string.Rules);
		tabInfo.add(R.string.About);
		reloadable = false;
		baseDomain = "classic.comunio.de";
		if(State.accountInfo != null && !State.accountIsCA())
		{
			baseDomain = State.accountInfo.newsBaseDomain();
		}
		else
		{
			String currentLanguage = Locale.getDefault().getLanguage();
			// Any other language keeps the default domain set above.
			if(currentLanguage.startsWith("de"))
				baseDomain = "classic.comunio.de";
			else if(currentLanguage.startsWith("es"))
				baseDomain = "classic.comunio.es";
			else if(currentLanguage.startsWith("tr"))
				baseDomain = "classic.comunio.com.tr";
		}
	}
	
	/**
	 * Returns an empty string for a page not yet loaded; index must be 0 to 3.
	 */
	public String FetchData(int index)
	{
		String content = pageContents[index];
		if(content == null)
			return "";
		return content;
	}

	@Override
	public boolean NeedData() {
		// Only the first page decides; once it holds any text, including the failure message, no
		// new load is requested.
		if(pageContents[0] == null || pageContents[0].length() == 0)
			return true;
		return false;
	}
	
	@Override
	public boolean LoadInBackground()
	{
		String[] pageUrls = { 
				"https://app-info.example/xabout.php?language=" + Locale.getDefault().toString() + "&p=dse",
				"https://" + baseDomain + "/demo.phtml?language=" + Locale.getDefault().toString(), 
				"https://" + baseDomain + "/rules.phtml?printview=true&language=" + Locale.getDefault().toString(), 
				"https://app-info.example/xabout.php?language=" + Locale.getDefault().toString() + "&p=about"};
		
		for(int i=0;i<pageUrls.length; ++i)
		{
			HttpGet http = new HttpGet(pageUrls[i], "UTF8");
			int statuscode = http.execute();
			// A non-200 status stores a fixed message instead, so every slot is filled after the
			// loop.
			if(statuscode == 200)
			{
				pageContents[i] = http.content();
			}
			else
			{
				pageContents[i] = "could not download information, please check your internet connection.";
			}

			// Text before the content div and from the footer div on is cut; a missing marker
			// leaves that side as it was. Example: "head<div id="content">X<div id="footer">F"
			// becomes "<div id="content">X".
			int startIndex = pageContents[i].indexOf("<div id=\"content\">");
			if(startIndex != -1)
				pageContents[i] = pageContents[i].substring(startIndex);
			int endIndex = pageContents[i].indexOf("<div id=\"footer\">");
			if(endIndex != -1)
				pageContents[i] = pageContents[i].substring(0, endIndex);
		}
		return true;
	}

	@Override
	public Fragment getFragment(int position) {
		int tabId = tabInfo.get(position);
		FragmentBase fragment = fragments.get(tabId);
		if(fragment != null)
			return fragment;
		
		// The position passed here matches the pageContents index read through FetchData.
		fragment = AboutFragment.newInstance(position);
		fragment.setViewSetup(this);
		fragments.put(tabId, fragment);
		return fragment;
	}

    @Override
    public void logAnalytics(AnalyticsWrapper analytics) {
        analytics.logEvent(IOLEventType.ViewAppeared, "About");
    }

	public String getBasedomain() {
		return baseDomain;
	}
}
