/*
 * Drives the cup screen, which has a standings tab and a history tab. The current cup and the cup
 * archives are fetched in the background and kept in static fields. Each tab fragment reads them
 * back through getCupInfo and getCupArchives. Reload, unsetCup and Reset clear parts of this
 * shared state so that NeedData reports true again.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.fragments.CupHistoryFragment;
import de.pelnevan.comuniodroid.fragments.CupStandingsFragment;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseCup;

public class ViewSetupCup extends ViewSetup {
	
	/**
	 * Static, so the loaded flag and both cup results are shared by every instance and outlive a
	 * recreated setup; only Reset, Reload and unsetCup clear them.
	 */
	private static boolean dataLoaded;
	private static JSONParseCup cupInfo, cupArchives;

	public static void Reset()
	{
		dataLoaded = false;
		cupInfo = null;
		cupArchives = null;
	}
	

	
	public ViewSetupCup()
	{
		viewsetup_tag = R.id.NavCup;
		tabInfo.add(R.string.CupStandings);
		tabInfo.add(R.string.CupHistory);
		reloadable = false;
	}


	@Override
	protected boolean LoadInBackground() {
		if (State.accountInfo!=null) {
			ComunioParser.GetCommunitySettings();
			// Each result is requested only while it is null, so after unsetCup(true, false) only
			// the live cup is fetched again and the archives are kept.
			if (cupInfo == null) {
				cupInfo = ComunioParser.GetCup(
						State.accountInfo.getComid(), 
						State.accountInfo.getComsettings().communityid);
			}
			if (cupArchives == null) {
				cupArchives = ComunioParser.GetCupArchives(
						State.accountInfo.getComid(), 
						State.accountInfo.getComsettings().communityid);
			}
			// Set once both requests have run, whatever they returned.
			dataLoaded = true;
			return true;
		}
		// Without account info nothing is fetched and dataLoaded stays false.
		return false;
	}

	@Override
	public void Reload(ActivityBase act) {
		cupInfo = null;
		cupArchives = null;
		dataLoaded = false;
		LoadIfNeeded(act);
	}

	@Override
	public Fragment getFragment(int id) {
		int topic = tabInfo.get(id);
		FragmentBase fragment = fragments.get(topic);
		if (fragment != null) return fragment;
		
		if (topic == R.string.CupStandings) {
			fragment = new CupStandingsFragment();
		} else if (topic == R.string.CupHistory) {
			fragment = new CupHistoryFragment();
		}
		
		if (fragment != null) {
			fragment.setViewSetup(this);
			fragments.put(topic, fragment);
		}
		
		return fragment;
	}


	/**
	 * Either flag drops its result for the next load, but the loaded flag is cleared even when
	 * both are false.
	 */
	public void unsetCup(boolean live, boolean history) {
		if (live)
			cupInfo = null;
		if (history)
			cupArchives = null;
		dataLoaded = false;
	}
	
	@Override
	public void onTabSelected(TabLayout.Tab tab)
	{}

	@Override
	public boolean NeedData() {
		return !dataLoaded;
	}



	public JSONParseCup getCupArchives() {
		return cupArchives;
	}



	public JSONParseCup getCupInfo() {
		return cupInfo;
	}

	@Override
	public void logAnalytics(AnalyticsWrapper analytics) {
		analytics.logEvent(IOLEventType.ViewAppeared, "Cup");
	}
}
