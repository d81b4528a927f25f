/*
 * Drives the news view. A news tab is always present, and further magazine tabs are added by
 * locale and account type. Loading fetches only the news, and NeedData is true while State.comNews
 * is null.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.fragments.ComunioBlogFragment;
import de.pelnevan.comuniodroid.fragments.ElDesmarqueFragment;
import de.pelnevan.comuniodroid.fragments.KickweltFragment;
import de.pelnevan.comuniodroid.fragments.NewsFragment;

public class ViewSetupNews extends ViewSetup {
	

	public ViewSetupNews()
	{
		viewsetup_tag = R.id.NavNews;
		tabInfo.add(R.string.News);
		// A German locale with a DE or event account gives news, magazine and kickwelt tabs.
		// Otherwise the magazine tab is added only for ES, TR or event accounts; for example, an
		// English locale with a DE account gets only the news tab.
		if (State.locale.startsWith("de") && (State.accountIsDE() || State.accountIsEvent())) {
			tabInfo.add(R.string.magazine);
			tabInfo.add(R.string.kickwelt);
		} else {
			if (State.accountIsES() || State.accountIsTR() || State.accountIsEvent())
				tabInfo.add(R.string.magazine);
		}
		hasFAB = true;
	}

	@Override
	protected boolean LoadInBackground()
	{
		ComunioParser.GetNews();
		return ComunioParser.isLoggedIn;
	}

	@Override
	public void Reload(ActivityBase act) {
		State.comNews = null;
		AnalyticsWrapper.logViewRefreshed(act, "News");
		LoadIfNeeded(act);
	}
	
	@Override
	public Fragment getFragment(int id) {
		// Tab ids past the end return null instead of indexing out of range.
		if (id >= getNumTabs()) return null;
		FragmentBase fragment = null;
		int topic = tabInfo.get(id);
		if (fragments.get(topic) != null) return fragments.get(topic);
		if (topic == R.string.News) {
			fragment = new NewsFragment();
			// Only the news fragment gets ads and a link back to this setup.
			fragment.setAdEnable(true);
			fragment.setViewSetup(this);
		} else if (topic == R.string.magazine) {
			fragment = new ComunioBlogFragment();
		} else if (topic == R.string.kickwelt) {
			fragment = new KickweltFragment();
		} else if (topic == R.string.eldesmarque) {
			fragment = new ElDesmarqueFragment();
		}
		if (fragment!=null)
			fragments.put(topic, fragment);
		return fragment;
	}

	@Override
	public boolean NeedData() {
		return State.comNews == null;
	}

	@Override
	public void logAnalytics(AnalyticsWrapper analytics) {
		analytics.logEvent(IOLEventType.ViewAppeared, "News");
	}
}
