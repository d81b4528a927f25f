/*
 * Market area tab with three pages and its own options menu. isAvailable reports true while any of
 * the four shared player lists is null. isReady calls the community-settings and data-refresh
 * requests and reports whether the API is online. onReselect nulls all four lists, so isAvailable
 * reports true again for the refresh. canShowTab passes the requested index to the first page as
 * its sort order.
 */
package account;

import app.bookmaker.ConsentData;
import app.fragments.CupRecyclerFragment;
import app.fragments.OffersFragment;
import app.fragments.OfferStyles;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.R;

/**
 * Specializes/extends {@link ComunioTab} for Market area.
 */
public class MarketTab extends ComunioTab {

    public MarketTab(ConsentData consentData) {
        defaultTabId = R.id.main_market;
        tabIds.add(R.string.market_style_title);
        tabIds.add(R.string.market_title);
        tabIds.add(R.string.title_cups);
        menuRes = R.menu.market;
    }

    @Override
    protected boolean isReady() {
        ComdroidApi.refreshCommunitySettings();
        ComdroidApi.refreshData();
        return ComdroidApi.online;
    }

    @Override
    public boolean isAvailable() {
        // Example: after a load that filled three lists but left otherRoundPlayers null, the tab
        // still reports true.
        return (AppSession.ownedPlayers == null
                || AppSession.players == null
                || AppSession.currentRoundPlayers == null
                || AppSession.otherRoundPlayers == null);
    }

    @Override
    public void onReselect(BaseAdActivity activity) {
        AppSession.players = null;
        AppSession.currentRoundPlayers = null;
        AppSession.otherRoundPlayers = null;
        AppSession.ownedPlayers = null;
        AnalyticsWrapper.trackViewRefreshed(activity, "Market");
        refresh(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        int key = tabIds.get(position);
        // Each page is created once per string-resource key and reused afterwards.
        if (fragments.get(key) != null) return (BaseFragment)fragments.get(key);
        BaseFragment frag = null;
        if (key == R.string.market_style_title) {
            frag = new OfferStyles();
        } else if (key == R.string.market_title) {
            frag = new OffersFragment();
        } else if (key == R.string.title_cups) {
            frag = new CupRecyclerFragment();
        }
        // Keys without a matching branch return null and are not cached.
        if (frag != null) {
            frag.setDataSource(this);
            fragments.put(key, frag);
        }
        return frag;
    }

    @Override
    public void trackScreen(AnalyticsWrapper analytics) {
        analytics.trackEvent(UiEvent.ViewAppeared, "Market");
    }

    @Override
    public boolean canShowTab(int index) {
        if (fragments.get(R.string.market_style_title) != null) {
            ((OfferStyles)fragments.get(R.string.market_style_title)).setSortOrder(index);
        }
        return true;
    }
}
