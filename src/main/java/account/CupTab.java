/*
 * Cup area tab that keeps two results, the cup overview and the cup archives, in static fields
 * shared by every instance. isReady requests only the parts that are null and then sets cupLoaded,
 * and isAvailable reports true while cupLoaded is false. resetCache, clearCache and onReselect
 * each lower that flag, so the next load requests whatever was cleared. Both fragments get this
 * tab as their data source and read the results through the getters.
 */
package account;

import app.fragments.CupStandingsFragment;
import app.fragments.MatchDetailFragment;
import app.parse.CupInfo;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.R;

public class CupTab extends ComunioTab {
    /**
     * Static, so clearing or loading through one CupTab instance affects all of them.
     */
    private static CupInfo cupStandings;
    private static CupInfo cupOverview;
    private static boolean cupLoaded = false;

    public CupTab() {
        defaultTabId = R.id.main_cup;
        tabIds.add(R.string.cup_latest_title);
        tabIds.add(R.string.gameinfo_title);
        swipeEnabled = false;
    }

    /**
     * Static variant usable without an instance; it drops both results.
     */
    public static void resetCache() {
        cupLoaded = false;
        cupOverview = null;
        cupStandings = null;
    }

    public CupInfo getCupStandings() {
        return cupStandings;
    }

    public CupInfo getCupOverview() {
        return cupOverview;
    }

    /**
     * Example: clearCache(true, false) drops only the overview and resets cupLoaded, so the next
     * isReady calls fetchCup while the archives stay cached.
     */
    public void clearCache(boolean clearOverview, boolean clearStandings) {
        if (clearOverview) {
            cupOverview = null;
        }
        if (clearStandings) {
            cupStandings = null;
        }
        cupLoaded = false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    protected boolean isReady() {
        if (AppSession.currentUser != null) {
            ComdroidApi.refreshCommunitySettings();
            if (cupOverview == null) {
                cupOverview = ComdroidApi.fetchCup(
                        AppSession.currentUser.getAccountType(),
                        AppSession.currentUser.getExtras().id
                );
            }
            if (cupStandings == null) {
                cupStandings = ComdroidApi.fetchCupArchives(
                        AppSession.currentUser.getAccountType(),
                        AppSession.currentUser.getExtras().id
                );
            }
            // Set even when a fetch returned null, so isAvailable reports false from here until
            // one of the clearing methods runs.
            cupLoaded = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        return !cupLoaded;
    }

    /**
     * if active activity and fragment are reselected, re-initialize
     */
    @Override
    public void onReselect(BaseAdActivity activity) {
        cupOverview = null;
        cupStandings = null;
        cupLoaded = false;
        refresh(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        // position must be below the page count, because tabIds.get throws otherwise.
        int key = tabIds.get(position);
        BaseFragment frag = (BaseFragment)fragments.get(key);
        if (frag != null) return frag;
        if (key == R.string.cup_latest_title) {
            frag = new CupStandingsFragment();
        } else if (key == R.string.gameinfo_title) {
            frag = new MatchDetailFragment();
        }
        if (frag != null) {
            frag.setDataSource(this);
            fragments.put(key, frag);
        }
        return frag;
    }

    @Override
    public void trackScreen(AnalyticsWrapper analytics) {
        analytics.trackEvent(UiEvent.ViewAppeared, "Cup");
    }
}
