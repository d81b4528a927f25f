/*
 * Drives the leaderboard view, which has total, live and prediction tabs. The background load
 * fetches settings and leaderboards, and fills the playing schedule if it is empty. Prediction
 * standings are fetched only once the prediction tab has been selected. A single former matchday
 * score is fetched only after LoadFormerDay has queued its event id. NeedData combines the shared
 * State entries with these two request markers.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.fragments.LeaderboardFragment;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

public class ViewSetupLeaderboard extends ViewSetup {

	/**
	 * Once set by selecting the prediction tab, nothing here clears it, so later loads keep
	 * fetching prediction standings.
	 */
	private boolean predictionStandingsRequested = false;
	/**
	 * An empty string means no former-day request is queued; LoadInBackground consumes the id and
	 * resets it.
	 */
	private String pendingFormerEventId = "";
	
	public ViewSetupLeaderboard()
	{
		viewsetup_tag = R.id.NavLeaderboard;
		tabInfo.add(R.string.Leaderboard);
		tabInfo.add(R.string.LiveScore);
		tabInfo.add(R.string.PredictionScore);
	}

	public void LoadFormerDay(ActivityBase activity, int row) {
		if (activity == null || activity.isFinishing()) return;
		if (State.leaderboardFormerEvents==null) return;
		// The row is used directly as an index into leaderboardFormerEvents; out-of-range rows are
		// ignored.
		int pos = row;
		if (pos < State.leaderboardFormerEvents.size()) {
			pendingFormerEventId = State.leaderboardFormerEvents.get(pos).eventId;
			LoadIfNeeded(activity);
		}
	}


	@Override
	protected boolean LoadInBackground() {
		ComunioParser.GetCommunitySettings();
		ComunioParser.GetLeaderboards();
		if (State.playingSchedule.isEmpty()) { // load current games if the schedule is still empty
			Matchday result = ComunioParser.GetCurrentGames();;
			State.playingSchedule.Merge(result, true);
		}
		if (predictionStandingsRequested) {
			ComunioParser.GetEnhancedPredictionStandings();
		}
		if (pendingFormerEventId.length()>0) {
			ComunioParser.GetFormerEventScore(pendingFormerEventId);
			pendingFormerEventId = "";
		}
		return ComunioParser.isLoggedIn;
	}

	@Override
	public boolean NeedData() {
		// For example, with both leaderboards loaded, no prediction standings yet and the
		// prediction tab never selected, this returns false.
		return  State.leaderboardTotal == null || 
				State.leaderboardLive == null ||
				(State.leaderboardPrediction == null && predictionStandingsRequested) ||
				pendingFormerEventId.length()>0;
	}

	@Override
	public void Reload(ActivityBase act) {
		State.leaderboardTotal = null;
		State.leaderboardLive = null;
		State.leaderboardPrediction = null;
		State.playingSchedule.gotPredictionStandings = false;
		act.getApp().getTeamHashMap().invalidateAll();
		AnalyticsWrapper.logViewRefreshed(act, "Leaderboard");
		LoadIfNeeded(act);
	}

	@Override
	public Fragment getFragment(int id) {
		int topic = tabInfo.get(id);
		if (fragments.get(topic) != null) return fragments.get(topic);
		FragmentBase fragment = LeaderboardFragment.newInstance(topic);
		fragment.setViewSetup(this);
		fragments.put(topic, fragment);
		return fragment;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		int newId =	tabInfo.get(tab.getPosition());
		if (newId==R.string.PredictionScore) {
			predictionStandingsRequested = true;
			if (fragments.get(R.string.PredictionScore)!=null) {
				// The load is started only if the prediction fragment already exists, using that
				// fragment's activity.
				LoadIfNeeded((ActivityBase)fragments.get(R.string.PredictionScore).getActivity() );
			}
		}
	}

	@Override
	public void logAnalytics(AnalyticsWrapper analytics) {
		analytics.logEvent(IOLEventType.ViewAppeared, "Leaderboard");
		
	}
	
}
