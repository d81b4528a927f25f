/*
 * Leaderboard area tab with three pages built by one fragment factory. isReady always calls the
 * community-settings and leaderboard requests and fills an empty shared schedule with the current
 * matchday. It also requests prediction standings once the leaderboard page has been chosen, and a
 * former-event score once selectLeague has picked a league. isAvailable reports true while the
 * transfer or market list is null, while the watchlist is missing after the leaderboard page was
 * chosen, or while a league is waiting. onReselect clears the lists and the leaderboard cache
 * before refreshing.
 */
package account;

import app.bookmaker.SeasonEvent;
import app.fragments.LeaderboardFragment;
import app.matches.Matchday;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.R;

/**
 * Specializes/extends {@link ComunioTab} for Leaderboards area.
 */
public class LeaderboardTab extends ComunioTab {
    /**
     * Set when the leaderboard page is selected and never cleared by any method here, so the
     * standings request then runs on every later load.
     */
    private boolean leaderboardSelected = false;
    /**
     * Empty means no league is waiting; selectLeague sets this field and isReady consumes it.
     */
    private String selectedLeagueName = "";

    public LeaderboardTab() {
        defaultTabId = R.id.main_leaderboard;
        tabIds.add(R.string.title_leaderboard_offers);
        tabIds.add(R.string.title_leaderboard_votes);
        tabIds.add(R.string.title_leaderboard);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tabIds.get(tab.getPosition()) == R.string.title_leaderboard) {
            leaderboardSelected = true;
            // A refresh happens only once the leaderboard fragment exists, and it uses that
            // fragment's activity.
            if (fragments.get(R.string.title_leaderboard) != null) refresh((BaseAdActivity)((BaseFragment)fragments.get(R.string.title_leaderboard)).getActivity());
        }
    }

    @Override
    protected boolean isReady() {
        ComdroidApi.refreshCommunitySettings();
        ComdroidApi.fetchLeaderboards();
        // sessionData is dereferenced directly, so it must already be set before this tab loads.
        if (AppSession.sessionData.isEmpty()) {
            Matchday matches = ComdroidApi.fetchCurrentGames();
            AppSession.sessionData.insertEntry(matches, true);
        }
        if (leaderboardSelected) {
            ComdroidApi.fetchPredictionStandings();
        }
        if (selectedLeagueName.length() > 0) {
            ComdroidApi.fetchFormerEventScore(selectedLeagueName);
            // Reset after one request, so the last clause of isAvailable turns false and the score
            // is not requested again.
            selectedLeagueName = "";
        }
        return ComdroidApi.online;
    }

    @Override
    public boolean isAvailable() {
        return (AppSession.transferList == null
                || AppSession.marketList == null
                || (AppSession.watchlist == null && leaderboardSelected)
                || selectedLeagueName.length() > 0);
    }

    @Override
    public void onReselect(BaseAdActivity activity) {
        AppSession.transferList = null;
        AppSession.marketList = null;
        AppSession.watchlist = null;
        AppSession.bidList = null;
        // hasNext on the shared schedule is cleared together with the lists.
        AppSession.sessionData.hasNext = false;
        activity.getComdroidApplication().getLeaderboardCache().clear();
        AnalyticsWrapper.trackViewRefreshed(activity, "Leaderboard");
        refresh(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        int key = tabIds.get(position);
        BaseFragment frag;
        if (fragments.get(key) != null) return (Fragment)fragments.get(key);
        // Each key gets its own LeaderboardFragment built from the key, which is then cached.
        frag = LeaderboardFragment.newInstance(key);
        frag.setDataSource(this);
        fragments.put(key, frag);
        return frag;
    }

    @Override
    public void trackScreen(AnalyticsWrapper analytics) {
        analytics.trackEvent(UiEvent.ViewAppeared, "Leaderboard");
    }

    public void selectLeague(BaseAdActivity activity, int index) {
        if (activity == null || activity.isFinishing()) return;
        // Example: with three offers, index 3 is rejected here, while index 2 stores the eventId
        // of the third offer and triggers a refresh; elements must be SeasonEvent for the cast.
        if (AppSession.offerList == null || index >= AppSession.offerList.size()) return;
        selectedLeagueName = ((SeasonEvent) AppSession.offerList.get(index)).eventId;
        refresh(activity);
     }
}
