/*
 * Admin area tab with two pages, a transfer page and a settings page. isAvailable reports true
 * while a signed-in user lacks the points list, the transfer list or loaded settings. isReady then
 * calls the community-settings, transfer-history and leaderboard requests and reports whether the
 * API is online. onReselect clears the points list and the settings flag, so isAvailable reports
 * true again before the refresh.
 */
package account;

import app.fragments.AdminFragment;
import app.fragments.AdminSettingsFragment;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.R;

/**
 * Specializes/extends {@link ComunioTab} for Admin/Settings area.
 */
public class AdminTab extends ComunioTab {

    public AdminTab() {
        defaultTabId = R.id.main_admin;
        tabIds.add(R.string.admin_transfers_tab_latest);
        tabIds.add(R.string.settings_title);
    }

    @Override
    protected boolean isReady() {
        // Without a user there is no id to pass to the transfer-history call, so no request is
        // made.
        if (AppSession.currentUser == null) return false;
        ComdroidApi.refreshCommunitySettings();
        ComdroidApi.fetchTransferHistory(AppSession.currentUser.getExtras().id);
        ComdroidApi.fetchLeaderboards();
        return ComdroidApi.online;
    }

    @Override
    public boolean isAvailable() {
        if (AppSession.currentUser == null) return false;
        if (AppSession.pointsList == null
                || AppSession.transferList == null
                || !AppSession.currentUser.getExtras().settingsLoaded) {
            // Example: a user whose settings are loaded but whose points list is null meets the
            // first clause, so true is returned.
            return true;
        }
        return false;
    }

    @Override
    public void onReselect(BaseAdActivity activity) {
        if (AppSession.currentUser == null) return;
        AnalyticsWrapper.trackViewRefreshed(activity, "Admin");
        AppSession.currentUser.getExtras().settingsLoaded = false;
        AppSession.pointsList = null;
        refresh(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        // Out-of-range positions yield null instead of throwing from tabIds.get.
        if (position >= getTabCount()) return null;
        BaseFragment frag = null;
        int key = tabIds.get(position);
        // Fragments are cached per string-resource key, so each page is built at most once per tab
        // instance.
        if (fragments.get(key) != null) return (Fragment)fragments.get(key);
        if (key == R.string.admin_transfers_tab_latest) {
            frag = new AdminFragment();
            frag.setReloadRequired(true);
        } else if (key == R.string.settings_title) {
            frag = new AdminSettingsFragment();
        }
        if (frag != null) fragments.put(key, frag);
        return frag;
    }

    @Override
    public void trackScreen(AnalyticsWrapper analytics) {
        analytics.trackEvent(UiEvent.ViewAppeared, "Admin");
    }
}
