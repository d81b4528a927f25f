/*
 * Match tab with either one lineup page or three pages (live, lineup and next games), whose data
 * comes from AppSession and ComdroidApi. isAvailable tells the base refresh whether anything is
 * missing. isReady, called from TabRefreshTask, loads settings, games and players and reports
 * whether the API stayed online. Fragments are created lazily per tab id and kept in fragments, so
 * reselection, lineup submission and reloads all reach the same instances.
 */
package de.pelnevan.comuniodroid;

import account.AccountInfo;
import account.AnalyticsWrapper;

import app.fragments.LineupFragment;
import app.fragments.NextGamesFragment;
import app.matches.Matchday;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

public class MatchTab extends ComunioTab {

    public MatchTab(boolean includeLeagueTable) {
        // navigation item of the lineup-only variant
        defaultTabId = R.id.nav_lineup_only;
        tabIds.add(R.string.lineup);
    }

    public MatchTab() {
        // Tab ids are string resource ids; the same ids key fragments and drive createFragment.
        defaultTabId = R.id.nav_lineup;
        tabIds.add(R.string.live);
        tabIds.add(R.string.lineup);
        tabIds.add(R.string.nextgames);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Maps the position to a tab id and retries that tab's fragment only if it was already
        // created.
        int tabId = (int) tabIds.get(tab.getPosition());

        if (fragments.get(tabId, null) != null) {
            ((BaseFragment) fragments.get(tabId)).onRetry();
        }

    }

    @Override
    protected boolean isReady() {
        if (AppSession.currentUser == null) {
            return false;
        }

        // Settings are refreshed first; ComdroidApi.online and the user's extras are read only
        // afterwards.
        ComdroidApi.refreshCommunitySettings();
        if (!ComdroidApi.online || AppSession.currentUser.getExtras() == null) {
            return false;
        }

        // Team members are fetched only when the buyout clause setting is on.
        if (AppSession.currentUser.getExtras().buyoutClause.isTrue()) {
            ComdroidApi.fetchTeamMembers();
        }

        // Current games are loaded only while the session holds no data yet.
        if (AppSession.sessionData.isEmpty()) {
            Matchday matchday = ComdroidApi.fetchCurrentGames();
            AppSession.sessionData.insertEntry(matchday, true);
        }

        if (AppSession.ownedPlayers == null) {
            ComdroidApi.refreshData();
            if (!ComdroidApi.online) {
                return false;
            }
        }

        // Returns the online flag as left by the last API call.
        return ComdroidApi.online;
    }

    @Override
    public boolean isAvailable() {
        AccountInfo info = AppSession.currentUser;
        // Each check returns true when something is still missing (settings, owned players or
        // session data); only when all three are present is there nothing to refresh.
        if (info != null && !info.getExtras().settingsLoaded) {
            return true;
        }

        if (AppSession.ownedPlayers == null) {
            return true;
        }

        return AppSession.sessionData.isEmpty();
    }

    @Override
    public void onReselect(BaseAdActivity activity) {
        // Dropping the player caches and the settings flag makes isAvailable return true, so the
        // refresh below starts unless a load is already running.
        AppSession.ownedPlayers = null;
        AppSession.players = null;
        // A signed-in user is required here, because getExtras is called directly on currentUser.
        AppSession.currentUser.getExtras().settingsLoaded = false;
        setSelectedTab(0);

        AnalyticsWrapper.trackViewRefreshed(activity, "Lineup");

        refresh(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        int tabId = (int) tabIds.get(position);

        // Returns the cached fragment, so each tab keeps one instance.
        BaseFragment fragment = (BaseFragment) fragments.get(tabId);
        if (fragment != null) {
            return fragment;
        }

        if (tabId == R.string.live) {
            fragment = LineupFragment.newInstance(R.string.live);
        } else if (tabId == R.string.lineup) {
            fragment = LineupFragment.newInstance(R.string.lineup);
        } else if (tabId == R.string.nextgames) {
            fragment = new NextGamesFragment();
        }

        // An unknown tab id yields null, and nothing is cached.
        if (fragment != null) {
            // The tab becomes the fragment's data source before the fragment is cached.
            fragment.setDataSource(this);
            fragments.put(tabId, fragment);
        }

        return fragment;
    }

    @Override
    public void trackScreen(AnalyticsWrapper reporter) {
        reporter.trackEvent(UiEvent.ViewAppeared, "Lineup");
    }

    @Override
    public void onSelectionChanged(int oldTab, int newTab) {
        LineupFragment f = (LineupFragment) fragments.get(R.string.lineup);
        if (f != null) {
            // Confirming with Ok submits the lineup; any other choice discards the edits.
            if (oldTab == R.string.Ok) {
                f.submitLineup();
            } else {
                f.revertChanges();
                // nothing is left unsaved, so leaving no longer asks
                setSelectedTab(0);
            }
        }
    }

    @Override
    public boolean handlePendingTab(BaseAdActivity activity) {
        if (selectedTab == 0) {
            return false;
        }

        ComunioDialogFragment.showDialog(activity, selectedTab);

        selectedTab = 0;
        return true;
    }

    public void refreshFragments() {
        // Only the two lineup fragments are reloaded; the next-games page is left as it is.
        LineupFragment fragment = (LineupFragment) fragments.get(R.string.live);
        if(fragment != null)    {
            fragment.reloadView();
        }

        fragment = (LineupFragment) fragments.get(R.string.lineup);
        if(fragment != null)    {
            fragment.reloadView();
        }
    }
}
