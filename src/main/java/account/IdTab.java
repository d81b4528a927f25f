/*
 * Tab for areas shown as a single page, chosen by the menu id passed to the constructor. Only the
 * games id loads data: isReady fills the shared schedule with the current matchday and, for users
 * with a plan, an active session or a transfer window, also requests the prediction game.
 * isAvailable applies the same conditions to report whether that work is still outstanding. Every
 * other id reports false from both methods. createFragment ignores the position and caches one
 * fragment under the id.
 */
package account;

import app.fragments.AdminFragment;
import app.fragments.LegalFragment;
import app.fragments.ScheduleFragment;
import app.fragments.SettingsFragment;
import app.bookmaker.ScheduleList;
import app.matches.Matchday;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

/**
 * Specializes/extends {@link ComunioTab} for areas shown as a single fragment without tabs.
 */
public class IdTab extends ComunioTab {

    /**
     * The id decides the page, the loading behaviour and the analytics name; this constructor adds
     * no tab ids.
     */
    public IdTab(int id) {
        defaultTabId = id;
    }

    @Override
    protected boolean isReady() {
        if (defaultTabId == R.id.main_settings) return false;
        if (defaultTabId == R.id.main_games) {
            if (AppSession.sessionData == null) {
                // The schedule is created lazily so the isEmpty check below never meets null.
                AppSession.sessionData = new ScheduleList();
            }
            if (AppSession.sessionData.isEmpty()) {
                Matchday matches = ComdroidApi.fetchCurrentGames();
                // When offline, the method returns before anything is inserted, so the schedule
                // stays empty and the matchday is requested again on the next load.
                if (!ComdroidApi.online) return false;
                if (matches != null) {
                    matches.complete = true;
                    AppSession.sessionData.insertEntry(matches, true);
                }
            }
            if (AppSession.currentUser != null) {
                if (AppSession.hasSubscriptionPlan() || AppSession.hasActiveSession()
                            || AppSession.isTransferWindow()) {
                    // The prediction-game request is made only while hasPrev is false, which is
                    // the same condition isAvailable uses for these users.
                    if (!AppSession.sessionData.hasPrev) {
                        ComdroidApi.fetchPredictionGame();
                        Logging.Write("ViewSetupNoTabs", "get prediction game");
                    }
                }
            }
            return ComdroidApi.online;
        }
        return false;
    }

    @Override
    public boolean isAvailable() {
        if (defaultTabId == R.id.main_settings) return false;
        if (defaultTabId == R.id.main_games) {
            if (AppSession.sessionData == null) {
                // With no schedule yet, the games data has never been loaded.
                return true;
            } else {
                if (AppSession.hasActiveSession() || AppSession.isTransferWindow()
                        || AppSession.hasSubscriptionPlan()) {
                    // Example: a user in a transfer window with a filled schedule whose hasPrev is
                    // false still gets true, because isReady's prediction-game branch has not been
                    // satisfied.
                    return !AppSession.sessionData.hasPrev;
                } else {
                    return AppSession.sessionData.isEmpty();
                }
            }
        }
        return false;
    }

    @Override
    public void onReselect(BaseAdActivity activity) {
        if (defaultTabId == R.id.main_games) {
            // For the games page a new ScheduleList replaces the loaded one before the refresh;
            // other ids only refresh.
            AppSession.sessionData = new ScheduleList();
            AnalyticsWrapper.trackViewRefreshed(activity, "PredictionGame");
        }
        refresh(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        // position is ignored, and the single fragment is cached under defaultTabId.
        BaseFragment frag = (BaseFragment) fragments.get(defaultTabId);
        if (frag != null) return (Fragment)frag;
        if (defaultTabId == R.id.main_settings) {
            frag = new SettingsFragment();
        } else if (defaultTabId == R.id.main_games) {
            frag = new ScheduleFragment();
        } else if (defaultTabId == R.id.main_admin) {
            frag = new AdminFragment();
        } else if (defaultTabId == R.id.main_legal) {
            frag = new LegalFragment();
        }
        // An id with no matching branch returns null and caches nothing.
        if (frag != null) {
            frag.setDataSource(this);
            fragments.put(defaultTabId, frag);
        }
        return (Fragment)frag;
    }

    @Override
    public boolean isSwipeEnabled() {
        if (defaultTabId == R.id.main_settings) return false;
        // Only the games page allows swiping.
        return defaultTabId == R.id.main_games;
    }

    @Override
    public void trackScreen(AnalyticsWrapper analytics) {
        // The games and legal pages emit no view event here.
        if (defaultTabId == R.id.main_settings) {
            analytics.trackEvent(UiEvent.ViewAppeared, "Settings");
        } else if (defaultTabId == R.id.main_admin) {
            analytics.trackEvent(UiEvent.ViewAppeared, "Admin");
        }
    }

}
