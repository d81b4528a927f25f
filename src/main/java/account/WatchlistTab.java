/*
 * Watchlist area tab with a search page and a watchlist page, with swiping disabled. isAvailable
 * reports true while watchlistItems is null, and isReady calls the community-settings and
 * watchlist requests and reports whether the API is online. onReselect nulls watchlistItems, so
 * isAvailable reports true again for the refresh.
 */
package account;

import app.fragments.SearchFragment;
import app.fragments.WatchlistFragment;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.R;

public class WatchlistTab extends ComunioTab {
    public WatchlistTab() {
        defaultTabId = R.id.main_watchlist;
        tabIds.add(R.string.title_searchview);
        tabIds.add(R.string.watchlist_title);
        swipeEnabled = false;
    }

    @Override
    protected boolean isReady() {
        ComdroidApi.refreshCommunitySettings();
        ComdroidApi.fetchWatchlist();
        return ComdroidApi.online;
    }

    @Override
    public boolean isAvailable() {
        // Once watchlistItems is set, the tab reports false until onReselect clears it.
        return AppSession.watchlistItems == null;
    }

    /**
     * if active activity and fragment are reselected, re-initialize
     */
    @Override
    public void onReselect(BaseAdActivity activity) {
        AppSession.watchlistItems = null;
        refresh(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        // position must be below the page count, because tabIds.get throws otherwise.
        int key = tabIds.get(position);
        BaseFragment frag = (BaseFragment)fragments.get(key);
        // Both pages are built once per key and then reused from the cache.
        if (frag != null) return frag;
        if (key == R.string.title_searchview) {
            frag = new SearchFragment();
        } else if (key == R.string.watchlist_title) {
            frag = new WatchlistFragment();
        }
        if (frag != null) {
            frag.setDataSource(this);
            fragments.put(key, frag);
        }
        return frag;
    }

    @Override
    public void trackScreen(AnalyticsWrapper analytics) {
        analytics.trackEvent(UiEvent.ViewAppeared, "Watchlist");
    }
}
