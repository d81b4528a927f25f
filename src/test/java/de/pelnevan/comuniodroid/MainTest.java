/*
 * Covers the main screen after login: each drawer item opens the expected tab class with a
 * matching tab strip and pager page, and the header shows the user while a free account lacks the
 * gated items. It also covers the licence screens, where a cancelled purchase leaves the session
 * unpaid, a purchase the billing client reports being restored on the next login, the about page,
 * the forum link, and deleting the account. tabTexts, pages, inDrawer and shownPage only read the
 * current UI; openLicenceScreen is also called from MarketTest. Logins go through LoginTest.login,
 * and tearDown resets the process-wide test purchases and AppSession.online between tests.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import account.AboutPages;
import account.AdminTab;
import account.IdTab;
import account.LeaderboardTab;
import account.MarketTab;
import account.NewsTab;
import account.CupTab;
import account.WatchlistTab;
import app.fragments.LegalFragment;
import app.fragments.ScheduleFragment;
import app.fragments.SettingsFragment;

/** The main screen's drawer and header, licences, the about pages, the forum link and deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        // The billing stand-in and the ad-free flag live as long as the process; the next test starts unpaid.
        BillingClient.clearTestPurchases();
        AppSession.online = true;
    }

    /**
     * Reads the labels in tab order; String.valueOf turns a null label into "null" instead of
     * throwing.
     */
    static List<String> tabTexts(Activity activity) {
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            texts.add(String.valueOf(tabs.getTabAt(i).getText()));
        return texts;
    }

    /** The fragments whose views the main screen's pager shows. */
    static List<Fragment> pages(ActivityComunio main) {
        // A fragment counts as shown only when its view's direct parent is the pager, so fragments
        // the manager still holds without a view, or nested deeper, are left out.
        ViewPager pager = main.findViewById(R.id.pager);
        List<Fragment> shown = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.getView() != null && f.getView().getParent() == pager)
                shown.add(f);
        return shown;
    }

    static boolean inDrawer(ActivityComunio main, int id) {
        // findItem returns null for an item that is no longer in the menu, which is how a gated
        // item is shown to be absent.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id) != null;
    }

    /** The html the about page's WebView was given, once loaded. */
    static String shownPage(Activity activity) {
        // Both conditions are awaited because the WebView and its content appear asynchronously;
        // only the data of the last loadDataWithBaseURL call is returned.
        AppDriver.waitFor(() -> activity.findViewById(R.id.aboutWebView) != null
                && shadowOf((WebView) activity.findViewById(R.id.aboutWebView)).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) activity.findViewById(R.id.aboutWebView)).getLastLoadDataWithBaseURL().data;
    }

    // ---- issue 5: drawer, header, gates

    @Test
    public void everyDrawerItemOpensItsArea() throws Exception {
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        // Each row holds a drawer item id, the expected ComunioTab class and, optionally, the
        // class of the first shown page; IdTab appears three times, so only the third column tells
        // those areas apart.
        Object[][] areas = {
                {R.id.tab_msg, NewsTab.class, null},
                {R.id.tab_match, MatchTab.class, null},
                {R.id.tab_nfl, MarketTab.class, null},
                {R.id.tab_live, LeaderboardTab.class, null},
                {R.id.tab_stats, IdTab.class, ScheduleFragment.class},
                {R.id.tab_cup, CupTab.class, null},
                {R.id.tab_mgm, AdminTab.class, null},
                {R.id.tab_trans, IdTab.class, SettingsFragment.class},
                {R.id.tab_sold, IdTab.class, LegalFragment.class},
                {R.id.tab_help, AboutPages.class, null},
        };
        for (Object[] area : areas) {
            // The resource entry name is used as the message of every assertion, so a failure
            // names the drawer item.
            String name = main.getResources().getResourceEntryName((Integer) area[0]);
            assertTrue(name, AppDriver.openArea(main, (Integer) area[0]));
            // Both the tab's loading flag and at least one shown page are awaited before
            // inspecting, since the pager fills in after the tab switch.
            AppDriver.waitFor(() -> !main.getCurrentTab().isLoading() && !pages(main).isEmpty());
            ComunioTab tab = main.getCurrentTab();
            assertEquals(name, area[1], tab.getClass());
            // The tab strip must have exactly as many tabs as the area declares.
            assertEquals(name, tab.getTabCount(), ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabCount());
            // Labels are compared only when the area has several tabs; the first label must equal
            // the string of the tab's first id.
            if (tab.getTabCount() > 1)
                assertEquals(name, main.getString((Integer) tab.tabIds.get(0)), tabTexts(main).get(0));
            // getFragment may return null for the current pager index; in that case any shown page
            // is accepted, otherwise that exact fragment must be among the shown pages.
            Fragment first = tab.getFragment(((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
            assertTrue(name + " " + pages(main), first == null ? pages(main).size() > 0 : pages(main).contains(first));
            if (area[2] != null)
                assertEquals(name, area[2], pages(main).get(0).getClass());
            // Opening an area must never finish the main screen.
            assertFalse(name, main.isFinishing());
        }
    }

    @Test
    public void headerShowsTheUserAndAFreeAccountLacksTheGatedItems() throws Exception {
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Anna Berg", ((TextView) header.findViewById(R.id.userName)).getText().toString());
        assertEquals("Kreisliga Nord", ((TextView) header.findViewById(R.id.domainShort)).getText().toString());
        // The pattern lets any non-digit characters sit between the "ID: " prefix and the number.
        assertTrue(((TextView) header.findViewById(R.id.profileId)).getText().toString().matches("ID: \\D*1001"));

        // The free account lacks the tab_off item but keeps tab_msg, and the header's licence
        // button stays visible.
        assertFalse(inDrawer(main, R.id.tab_off));
        assertTrue(inDrawer(main, R.id.tab_msg));
        assertEquals(View.VISIBLE, header.findViewById(R.id.btnOpenNav).getVisibility());
    }

    @Test
    public void aProAccountKeepsTheWatchlistItem() throws Exception {
        ActivityComunio pro = LoginTest.login(app, "dora", "secret4");
        // The same item that a free account lacks opens the watchlist for this account.
        assertTrue(AppDriver.openArea(pro, R.id.tab_off));
        AppDriver.waitFor(() -> !pro.getCurrentTab().isLoading() && !pages(pro).isEmpty());
        assertTrue(pro.getCurrentTab() instanceof WatchlistTab);
        assertFalse(pro.isFinishing());
    }

    @Test
    public void aRestartThroughTheAccountScreenLandsOnTheNews() throws Exception {
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        AppSession.showAccountView(main); // as onResume does once the session is gone
        ActivityAccount account = app.await(ActivityAccount.class);
        account.findViewById(R.id.accountLoginButton).performClick();
        ((android.widget.EditText) account.findViewById(R.id.alog_username)).setText("anna");
        ((android.widget.EditText) account.findViewById(R.id.alog_password)).setText("secret1");
        ((android.widget.CheckBox) account.findViewById(R.id.alog_accept)).setChecked(true);
        account.findViewById(R.id.alog_login).performClick();
        // The login after a restart must produce a new main screen instance, not reuse the old
        // one, and it opens on NewsTab.
        ActivityComunio restarted = app.await(ActivityComunio.class);
        assertTrue(restarted != main);
        assertTrue(restarted.getCurrentTab() instanceof NewsTab);
    }

    // ---- issue 15: licences

    static Activity openLicenceScreen(AppDriver app, ActivityComunio main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.btnOpenNav).performClick();
        // The header button opens ActivityBuyLicense for this account, while an event account
        // lands on ActivityBuyLicenseEvent instead.
        return app.await(ActivityBuyLicense.class);
    }

    @Test
    public void licenceScreenListsTheOffersAndBuyingEndsUnpaid() throws Exception {
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        Activity licence = openLicenceScreen(app, main);
        licence.findViewById(R.id.purchase_button).performClick();
        // The label reads "n/a" once the price query has returned without a price, so waiting for
        // it means the offers have been filled in.
        AppDriver.waitFor(() -> "n/a".equals(((TextView) licence.findViewById(R.id.offline_1m_left)).getText().toString()));
        List<String> texts = AppDriver.visibleTexts(licence);
        assertTrue(texts.toString(), texts.contains(licence.getString(R.string.noads_subitem_lastpoints)));
        assertTrue(texts.toString(), texts.contains(licence.getString(R.string.noads_item_adfree)));

        licence.findViewById(R.id.first_option).performClick();
        licence.findViewById(R.id.session_option).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the stand-in's store answers "cancelled"
        // After the cancelled purchase both remaining-time labels stay visible, neither offline
        // nor session mode is on, and the ad container remains.
        assertEquals(View.VISIBLE, licence.findViewById(R.id.offline_1m_left).getVisibility());
        assertEquals(View.VISIBLE, licence.findViewById(R.id.session_left).getVisibility());
        assertFalse(AppSession.isOffline());
        assertFalse(AppSession.isSessionActive());
        assertTrue(main.findViewById(R.id.ads_container) != null);
    }

    @Test
    public void aPurchaseTheStoreReportsIsRestoredAfterARestart() throws Exception {
        // The purchase is registered with the billing client before login, so it is already there
        // when the app asks the store.
        BillingClient.addTestPurchase(new Purchase(new JSONObject().put("orderId", "GPA.1").put("productId", "comunio_adfree_1month")
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", "token-1").toString(), ""));
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        // The ad container is still present in this first session, before the licence screen has
        // queried the store.
        assertNotNull(main.findViewById(R.id.ads_container));
        Activity licence = openLicenceScreen(app, main);
        licence.findViewById(R.id.purchase_button).performClick();
        // The label is hidden once the queried purchase has been recognised; the screen is then
        // closed so the test can log out from the main screen.
        AppDriver.waitFor(() -> licence.findViewById(R.id.offline_1m_left).getVisibility() == View.GONE);
        licence.finish();

        AppDriver.openArea(app.await(ActivityComunio.class), R.id.tab_logout);
        app.await(ActivityAccount.class);
        AppSession.online = true; // a new process starts online
        // A new driver logs in again; the restored purchase must switch the session to offline
        // mode and remove the ad container.
        ActivityComunio again = LoginTest.login(new AppDriver(), "anna", "secret1");
        assertTrue(AppSession.isOffline());
        assertNull(again.findViewById(R.id.ads_container));
    }

    @Test
    public void anEventAccountsLicenceScreenListsItsOffersAndBuyingEndsUnpaid() throws Exception {
        ActivityComunio main = LoginTest.login(app, "gina", "secret7");
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.btnOpenNav).performClick();
        Activity licence = app.await(ActivityBuyLicenseEvent.class);
        licence.findViewById(R.id.purchase_button).performClick();
        // The event screen uses its own label, buy_full_app_left, as the sign that the price query
        // returned without a price.
        AppDriver.waitFor(() -> "n/a".equals(((TextView) licence.findViewById(R.id.buy_full_app_left)).getText().toString()));
        List<String> texts = AppDriver.visibleTexts(licence);
        assertTrue(texts.toString(), texts.contains(licence.getString(R.string.noads_item_em2024)));
        assertTrue(texts.toString(), texts.contains(licence.getString(R.string.noads_item_adfree)));

        licence.findViewById(R.id.complete_lineup_option).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the stand-in's store answers "cancelled"
        assertEquals(View.VISIBLE, licence.findViewById(R.id.buy_full_app_left).getVisibility());
        // The cancelled purchase must grant neither full access nor an active session.
        assertFalse(AppSession.hasFullAccess());
        assertFalse(AppSession.isSessionActive());
    }

    // ---- issue 16: about pages, forum, delete the account

    @Test
    public void aboutButtonShowsTheServedPages() throws Exception {
        // No login is needed, because the about button is on the account screen.
        app.launch();
        ActivityAccount account = app.await(ActivityAccount.class);
        account.findViewById(R.id.about_button).performClick();
        ActivityAbout about = app.await(ActivityAbout.class);

        TabLayout tabs = about.findViewById(R.id.tabs);
        assertTrue(tabs.isShown());
        assertEquals(4, tabs.getTabCount());
        // The privacy tab is selected first; shownPage then waits for its html.
        assertEquals("Privacy policy", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        String page = shownPage(about);
        assertTrue(page, page.contains("Stand-in privacy statement"));
        // The html the WebView received must not contain the footer text.
        assertFalse(page, page.contains("footer"));
    }

    @Test
    public void forumItemOpensTheLeaguesForumInTheBrowser() throws Exception {
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        AppDriver.openArea(main, R.id.tab_phpbb2);
        // The forum item starts a view intent for the browser rather than an in-app screen;
        // getNextStartedActivity returns that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://classic.comunio.de/external/phpBB2", intent.getDataString());
    }

    @Test
    public void deletingTheAccountDropsItAndItsNextLoginIsRefused() throws Exception {
        ActivityComunio main = LoginTest.login(app, "ben", "secret2");
        // tab_trans is the IdTab area whose first page is SettingsFragment, where the remove-data
        // button lives.
        AppDriver.openArea(main, R.id.tab_trans);
        AppDriver.waitFor(() -> main.findViewById(R.id.button_removeData) != null);
        main.findViewById(R.id.button_removeData).performClick();
        ((android.app.AlertDialog) AppDriver.awaitDialog("Delete your account")).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityAccount account = app.await(ActivityAccount.class);
        // Waits until the account screen has drawn any text, so the missing name is not just an
        // empty screen.
        AppDriver.waitFor(() -> !AppDriver.visibleTexts(account).isEmpty());
        assertFalse(AppDriver.visibleTexts(account).toString(), AppDriver.visibleTexts(account).toString().contains("ben"));

        // typeLogin is used instead of login because no main screen is expected; the server must
        // refuse the deleted name.
        LoginTest.typeLogin(app, "ben", "secret2");
        app.await(ActivityAccount.class);
        AppDriver.awaitDialog("Unknown user name");
    }
}
