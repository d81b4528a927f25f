/*
 * Supplies the text for a tab container of four static pages. The constructor registers the four
 * tab ids and picks a base host, from the logged-in user's domain or else from the device
 * language. isReady then downloads the pages one after another and trims them into pageTexts.
 * createFragment hands out one cached fragment per tab, with this object as its data source, and
 * getPageText serves the stored text. Until isReady has run, every page reads as an empty string.
 */
package account;

import app.fragments.AboutFragment;
import app.ui.BaseFragment;
import app.ui.HttpFetcher;
import app.ui.UiEvent;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComunioTab;
import de.pelnevan.comuniodroid.R;

import java.util.Locale;

/**
 * Tab container for the static about, demo, rules and privacy pages.
 */
public class AboutPages extends ComunioTab {
    /**
     * Slot i holds the page fetched from the i-th URL built in isReady, and stays null until that
     * method fills it.
     */
    private final String[] pageTexts = new String[4];
    private String baseHost = "";

    public AboutPages() {
        defaultTabId = R.id.legal_tab;
        tabIds.add(R.string.privacypolicy);
        tabIds.add(R.string.tpl_rights);
        tabIds.add(R.string.term_of_service);
        tabIds.add(R.string.aboutTab);
        swipeEnabled = false;

        baseHost = "classic.comunio.de";
        // The user's own domain is used only when someone is logged in and the session is not on
        // the America host. Otherwise the device language decides, and any language other than the
        // three matched keeps the default host.
        if (AppSession.currentUser != null && !AppSession.isAmericaHost()) {
            baseHost = AppSession.currentUser.getEncodedDomain();
        } else {
            String language = Locale.getDefault().getLanguage();
            if (language.startsWith("de")) {
                baseHost = "classic.comunio.de";
            } else if (language.startsWith("es")) {
                baseHost = "classic.comunio.es";
            } else if (language.startsWith("tr")) {
                baseHost = "classic.comunio.com.tr";
            }
        }
    }

    /** Downloads the four pages and trims each one to its content section. */
    @Override
    public boolean isReady() {
        String[] urls = new String[] {
                "https://about.example/xabout.php?language=" + Locale.getDefault().toString() + "&p=dse",
                "https://" + baseHost + "/demo.phtml?language=" + Locale.getDefault().toString(),
                "https://" + baseHost + "/rules.phtml?printview=true&language=" + Locale.getDefault().toString(),
                "https://about.example/xabout.php?language=" + Locale.getDefault().toString() + "&p=about"
        };

        // Fetches run one after another and block the calling thread. A non-200 status stores a
        // fixed error sentence, which then goes through the same trimming steps.
        for (int index = 0; index < pageTexts.length; ++index) {
            HttpFetcher fetcher = new HttpFetcher(urls[index], "UTF8");
            if (fetcher.fetch() == 200) {
                pageTexts[index] = fetcher.getResponse();
            } else {
                pageTexts[index] = "could not download information, please check your internet connection.";
            }

            // Drops everything before the content div. When the marker is absent, the whole
            // response is kept.
            int start = pageTexts[index].indexOf("<div id=\"content\">");
            if (start != -1) {
                pageTexts[index] = pageTexts[index].substring(start);
            }

            // Searched after the first cut, so the index refers to the already trimmed text. The
            // footer div and everything after it are dropped.
            int end = pageTexts[index].indexOf("<div id=\"footer\">");
            if (end != -1) {
                pageTexts[index] = pageTexts[index].substring(0, end);
            }

            // replaceAll treats the first argument as a regular expression. This pattern has no
            // special characters, so it matches literally and turns the logo span into a plain
            // name.
            if (pageTexts[index].indexOf("<span class=\"icon logo-sofascore\"></span>") != -1) {
                pageTexts[index] = pageTexts[index].replaceAll("<span class=\"icon logo-sofascore\"></span>", "SofaScore");
            }
        }
        // Reports ready even when downloads failed, because failed slots hold the error sentence.
        return true;
    }

    @Override
    public boolean isAvailable() {
        // True only while the first page text is still null or empty, which is the state before
        // isReady has stored it.
        return pageTexts[0] == null || pageTexts[0].length() == 0;
    }

    /** Returns the cached fragment for the requested tab or creates and caches a new one. */
    @Override
    public Fragment createFragment(int position) {
        // The tab id, not the position, is the cache key, so each tab keeps reusing its first
        // fragment.
        int tabId = (Integer) tabIds.get(position);

        BaseFragment fragment = (BaseFragment) fragments.get(tabId);
        if (fragment != null) {
            return fragment;
        }

        fragment = AboutFragment.newInstance(position);
        fragment.setDataSource(this);
        fragments.put(tabId, fragment);
        return fragment;
    }

    @Override
    public void trackScreen(AnalyticsWrapper analytics) {
        analytics.trackEvent(UiEvent.ViewAppeared, "About");
    }

    /**
     * Returns an empty string for a slot not yet loaded. An index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getPageText(int index) {
        return pageTexts[index] != null ? pageTexts[index] : "";
    }

    public String getBaseHost() {
        return baseHost;
    }
}
