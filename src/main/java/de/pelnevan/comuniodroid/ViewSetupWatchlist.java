/*
 * Drives the player search and watchlist tabs. The background load fetches the community settings
 * and the watchlist. NeedData stays true until State.watchList is set. Reload clears the watchlist
 * and loads it again.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.fragments.SearchFragment;
import de.pelnevan.comuniodroid.fragments.WatchlistFragment;

public class ViewSetupWatchlist extends ViewSetup {

	public ViewSetupWatchlist()
	{
		viewsetup_tag = R.id.NavSearch;
		tabInfo.add(R.string.SearchPlayer);
		tabInfo.add(R.string.Watchlist);
		// Marked as not reloadable, though Reload still clears and refetches the watchlist when it
		// is called.
		reloadable = false;
	}

	@Override
	protected boolean LoadInBackground() {
		ComunioParser.GetCommunitySettings();
		ComunioParser.GetWatchlist();
		return ComunioParser.isLoggedIn;
	}

	@Override
	public void Reload(ActivityBase act)
	{
		State.watchList = null;
		LoadIfNeeded(act);
	}

	@Override
	public Fragment getFragment(int id) {
		int topic = tabInfo.get(id);
		FragmentBase fragment = fragments.get(topic);
		if (fragment != null) return fragment;
		
		if (topic == R.string.SearchPlayer) {
			fragment = new SearchFragment();
		} else if (topic == R.string.Watchlist) {
			fragment = new WatchlistFragment();		
		}
		
		if (fragment != null) {
			fragment.setViewSetup(this);
			fragments.put(topic, fragment);
		}
		
		return fragment;
	}

	@Override
	public boolean NeedData() {
		return State.watchList==null;
	}

	@Override
	public void logAnalytics(AnalyticsWrapper analytics) {
		analytics.logEvent(IOLEventType.ViewAppeared, "Watchlist");
	}
}
