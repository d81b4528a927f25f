/*
 * Two-tab admin screen, administration and community settings, whose data (community settings,
 * transfer history and leaderboards) is loaded into State. Reload invalidates part of that data
 * and reuses the base class loading path.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.fragments.AdminFragment;
import de.pelnevan.comuniodroid.fragments.CommunitySettingsFragment;

public class ViewSetupAdmin extends ViewSetup
{
	public ViewSetupAdmin()
	{
		viewsetup_tag = R.id.NavAdmin;
		tabInfo.add(R.string.Administration);
		tabInfo.add(R.string.CommunitySettings);
	}
	
	protected boolean LoadInBackground()
	{
		// Without an account, loading fails, and NeedData also returns false.
		if(State.accountInfo == null)
			return false;
		ComunioParser.GetCommunitySettings();
		ComunioParser.GetTransferHistory(State.accountInfo.getComsettings().communityid);
		ComunioParser.GetLeaderboards();
		
		// Success depends only on the parser still being logged in after the three calls.
		return ComunioParser.isLoggedIn;
	}
	
	public boolean NeedData()
	{
		if(State.accountInfo == null)
			return false;
		// Any one of the three being missing triggers a load of all three.
		return State.transferHistory == null
				|| State.leaderboardTotal == null
				|| !State.accountInfo.getComsettings().settingsLoaded;
	}
	
	public void Reload(ActivityBase activity)
	{
		if(State.accountInfo == null)
			return;
		AnalyticsWrapper.logViewRefreshed(activity, "Admin");
		// Clears settings and transfer history but not leaderboards; NeedData then returns true
		// and LoadIfNeeded refetches everything unless a load is already running.
		State.accountInfo.getComsettings().settingsLoaded = false;
		State.transferHistory = null;
		LoadIfNeeded(activity);
	}

	@Override
	public Fragment getFragment(int position) {
		// Positions beyond the tab count return null.
		if(position >= getNumTabs())
			return null;
		
		int tabId = tabInfo.get(position);
		FragmentBase fragment = fragments.get(tabId);
		if(fragments.get(tabId) != null)
			return fragments.get(tabId);
		
		fragment = null;
		
		if(tabId == R.string.Administration)
		{
			fragment = new AdminFragment();
			// Ads are enabled only for the Administration tab.
			fragment.setAdEnable(true);
		}
		else if(tabId == R.string.CommunitySettings)
		{
			fragment = new CommunitySettingsFragment();
		}

		if(fragment != null)
			fragments.put(tabId, fragment);
		return fragment;
	}

    @Override
    public void logAnalytics(AnalyticsWrapper analytics) {
        analytics.logEvent(IOLEventType.ViewAppeared, "Admin");
    }
}
