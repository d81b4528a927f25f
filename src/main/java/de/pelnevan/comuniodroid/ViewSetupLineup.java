/*
 * Drives the lineup view. The default constructor builds players, lineup and next-games tabs. The
 * boolean constructor builds a single lineup tab tagged for the live lineup. Loading fetches
 * community settings first, because the later steps read them, then pulls team members, the
 * current games and the own players as needed. The view also passes player-list changes and dialog
 * results on to its LineupFragment tabs, and it can hold one pending warning to show on leaving.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.fragments.LineupFragment;
import de.pelnevan.comuniodroid.fragments.NextGamesFragment;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

public class ViewSetupLineup extends ViewSetup {
	
	public ViewSetupLineup()
	{
		viewsetup_tag = R.id.NavLineup;
		tabInfo.add(R.string.ViewPlayers);
		tabInfo.add(R.string.ViewLineup);
		tabInfo.add(R.string.ViewNextGames);
	}
	
	public ViewSetupLineup(boolean liveUpdate)
	{
		viewsetup_tag = R.id.NavLiveLineup;
		tabInfo.add(R.string.ViewLineup);
	}

	@Override
	protected boolean LoadInBackground() {
		if (State.accountInfo == null) return false;
		ComunioParser.GetCommunitySettings();
		// A failed settings request or a lost login stops the load here, before any team data is
		// fetched.
		if (ComunioParser.isLoggedIn == false || State.accountInfo.getComsettings() == null) return false;
		// Team members are fetched only when the community uses buyout clauses.
		if (State.accountInfo.getComsettings().buyout_clause.getBool())
			ComunioParser.GetTeamMembers();
		if (State.playingSchedule.isEmpty()) { // load current games if the schedule is still empty
			Matchday result = ComunioParser.GetCurrentGames();;
			State.playingSchedule.Merge(result, true);
		}
		if (State.ownTeam == null) {
			ComunioParser.GetOwnPlayers();
			// A lost login during the player request ends the load with false right away.
			if (!ComunioParser.isLoggedIn)
				return false;
		}
		return ComunioParser.isLoggedIn;
	}

	@Override
	public boolean NeedData() {
		// When accountInfo is null this check is skipped, so only the own team and the schedule
		// decide.
		if (State.accountInfo != null && !State.accountInfo.getComsettings().settingsLoaded)
			return true;
		if (State.ownTeam == null)
			return true;
		return State.playingSchedule.isEmpty();
	}

	@Override
	public void Reload(ActivityBase act) {
		State.ownTeam = null;
		State.comMarketPlayers = null;
		// Clearing settingsLoaded makes NeedData true until the settings are fetched again; this
		// assumes accountInfo is set.
		State.accountInfo.getComsettings().settingsLoaded = false;
		// Any pending leave warning is dropped, since the team is being reloaded.
		setWarningOnLeave(0);
		AnalyticsWrapper.logViewRefreshed(act, "Lineup");
		LoadIfNeeded(act);
	}

	@Override
	public Fragment getFragment(int id) {
		int topic = tabInfo.get(id);
		FragmentBase fragment = fragments.get(topic);
		if (fragment != null) return fragment;
		
		if (topic == R.string.ViewPlayers) {
			fragment = LineupFragment.newInstance(R.string.ViewPlayers);
		} else if (topic == R.string.ViewLineup) {
			fragment = LineupFragment.newInstance(R.string.ViewLineup);		
		} else if (topic == R.string.ViewNextGames) {
			fragment = new NextGamesFragment();
		}
		
		if (fragment != null) {
			fragment.setViewSetup(this);
			fragments.put(topic, fragment);
		}
		
		return fragment;
	}

	/**
	 * Both LineupFragment tabs are notified if they have been created; the next-games tab is not.
	 */
	public void informPlayerListChange() {
		LineupFragment fragment = (LineupFragment)fragments.get(R.string.ViewPlayers);
		if (fragment!=null) fragment.notifyPlayerListChange();
		fragment = (LineupFragment)fragments.get(R.string.ViewLineup);
		if (fragment!=null) fragment.notifyPlayerListChange();
	}
	
	@Override
	public void onDialogResult(int tag, int param) {
		LineupFragment fragment = (LineupFragment)fragments.get(R.string.ViewLineup);
		if (fragment!=null) {
			if (tag == R.string.Ok)
				fragment.SaveCompleteLineup();
			else
				fragment.RevertTeam();
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		int topic = tabInfo.get(tab.getPosition());
		if (fragments.get(topic, null) != null)
			fragments.get(topic).onVisible();
		
	}

	@Override
	public boolean showWarningOnLeave(ActivityBase act)	{
		if (warningOnLeave == 0) return false;
		// The warning is shown once and then cleared, so a second leave attempt goes through; true
		// reports that a dialog was shown.
		DialogAlert.showDialogById(act, warningOnLeave);
		warningOnLeave = 0;
		return true;
	}

	@Override
	public void logAnalytics(AnalyticsWrapper analytics) {
		analytics.logEvent(IOLEventType.ViewAppeared, "Lineup");
		
	}
}
