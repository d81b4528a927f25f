/*
 * News area tab whose page list is fixed at construction from the language, host and session.
 * isAvailable reports true while pendingMessages is null, and isReady calls the default news
 * request and reports whether the API is online. onReselect clears pendingMessages before
 * refreshing. Only the news page gets this tab as its data source.
 */
package account;

import app.fragments.BlogFragment;
import app.fragments.CupActionsFragment;
import app.fragments.CupInfoFragment;
import app.fragments.NewsFragment;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.R;

/**
 * Specializes/extends {@link ComunioTab} for News area.
 */
public class NewsTab extends ComunioTab {

    public NewsTab() {
        defaultTabId = R.id.main_eventnews;
        tabIds.add(R.string.title_news);
        // Examples: language "de" on the German host, or with an active session, gives news, blog
        // and cup info; a non-German language on the Spanish or Turkish host, or with an active
        // session, gives news and blog; otherwise only news remains.
        if (AppSession.languageCode.startsWith("de") &&
                (AppSession.isGermanHost() || AppSession.hasActiveSession())) {
            tabIds.add(R.string.user_people_blog);
            tabIds.add(R.string.cup_info_title);
        } else if (AppSession.isSpanishHost() || AppSession.isTurkeyHost()
                || AppSession.hasActiveSession()) {
            tabIds.add(R.string.user_people_blog);
        }
        tabsVisible = true;
    }

    @Override
    protected boolean isReady() {
        ComdroidApi.fetchNewsDefault();
        return ComdroidApi.online;
    }

    @Override
    public boolean isAvailable() {
        return AppSession.pendingMessages == null;
    }

    @Override
    public void onReselect(BaseAdActivity activity) {
        AppSession.pendingMessages = null;
        AnalyticsWrapper.trackViewRefreshed(activity, "News");
        refresh(activity);
    }

    @Override
    public Fragment createFragment(int position) {
        // Positions past the configured pages yield null, which matters because the page count
        // varies between one and three.
        if (position >= getTabCount()) return null;
        BaseFragment frag = null;
        int key = tabIds.get(position);
        if (fragments.get(key) != null) return (Fragment)fragments.get(key);
        // The news page is marked for reload and bound to this tab; the other pages get neither.
        if (key == R.string.title_news) {
            frag = new NewsFragment();
            frag.setReloadRequired(true);
            frag.setDataSource(this);
        } else if (key == R.string.user_people_blog) {
            frag = new BlogFragment();
        } else if (key == R.string.cup_info_title) {
            frag = new CupInfoFragment();
        } else if (key == R.string.title_cup_actions) {
            frag = new CupActionsFragment();
        }
        if (frag != null) fragments.put(key, frag);
        return frag;
    }

    @Override
    public void trackScreen(AnalyticsWrapper analytics) {
        analytics.trackEvent(UiEvent.ViewAppeared, "News");
    }
}
