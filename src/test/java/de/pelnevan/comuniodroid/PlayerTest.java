/*
 * Exercises player search, the watchlist and the player screen through AppDriver as a PRO seed
 * account. Searches go through search(), which clears AppSession.lineupPlayers and waits until it
 * is set again, so a test must not click the search button directly. Result rows sit in the
 * container with id BaseAdActivity.adSizeSmall and watchlist rows in adSizeMedium. Both rowNames
 * and open read the direct children of a container by their listTitle1 text. Watchlist changes are
 * made on the ActivityManageOffer screen, which finishes and returns to the main activity.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.bookmaker.ChartView;
import app.ui.BaseAdActivity;

/** Search players, keep a watchlist, player details (drawer tab_off), as the PRO manager dora. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    /** Logs dora (PRO) in and opens the search page of the watchlist area. */
    private ActivityComunio openSearch() throws Exception {
        ActivityComunio main = LoginTest.login(app, "dora", "secret4");
        assertTrue(AppDriver.openArea(main, R.id.tab_off));
        // The search button appearing shows that the search page has been built.
        AppDriver.waitFor(() -> main.findViewById(R.id.search_player_button_search) != null);
        return main;
    }

    private static void search(ActivityComunio main) {
        // Clearing the static first means the wait below ends only once this click's result has
        // been stored.
        AppSession.lineupPlayers = null;
        main.findViewById(R.id.search_player_button_search).performClick();
        AppDriver.waitFor(() -> AppSession.lineupPlayers != null);
    }

    /** The player names of the rows in a list container, in order. */
    private static List<String> rowNames(View container) {
        List<String> names = new ArrayList<>();
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView name = group.getChildAt(i).findViewById(R.id.listTitle1);
            // Children without a listTitle1 view are skipped, so the list holds names only and its
            // size counts player rows.
            if (name != null)
                names.add(name.getText().toString());
        }
        return names;
    }

    private static List<String> watchlist(ActivityComunio main) {
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // Switches to tab 1 and waits until the watchlist container exists and shows as many named
        // rows as AppSession.watchlistItems holds, so a half-built list is never read.
        AppDriver.waitFor(() -> AppSession.watchlistItems != null && main.findViewById(BaseAdActivity.adSizeMedium) != null
                && rowNames(main.findViewById(BaseAdActivity.adSizeMedium)).size() == AppSession.watchlistItems.size());
        return rowNames(main.findViewById(BaseAdActivity.adSizeMedium));
    }

    /** Taps the row of the named player in a list container and returns the player screen. */
    private ActivityManageOffer open(View container, String name) {
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView title = group.getChildAt(i).findViewById(R.id.listTitle1);
            if (title != null && title.getText().toString().equals(name)) {
                // Clicks the inner rl_playerlistitem view when it has its own listener, else the
                // row itself.
                View row = group.getChildAt(i).findViewById(R.id.rl_playerlistitem);
                (row.hasOnClickListeners() ? row : group.getChildAt(i)).performClick();
                return app.await(ActivityManageOffer.class);
            }
        }
        // A missing name fails the test with that name in the message.
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void searchWithCriteriaListsOnlyMatchingPlayers() throws Exception {
        ActivityComunio main = openSearch();
        // Opens the advanced criteria so that the position, age and price fields can be set.
        main.findViewById(R.id.search_player_button_advanced).performClick();
        ((Spinner) main.findViewById(R.id.search_player_spinner_position)).setSelection(4);
        ((EditText) main.findViewById(R.id.search_player_edittext_age)).setText("2000000");
        ((EditText) main.findViewById(R.id.search_player_edittext_price_max)).setText("40");
        search(main);
        // strikers worth 2,000,000 or more with at most 40 points, by name
        AppDriver.waitFor(() -> rowNames(main.findViewById(BaseAdActivity.adSizeSmall)).size() == 2);
        assertEquals(Arrays.asList("Jakob Horn", "Simon Kuhn"), rowNames(main.findViewById(BaseAdActivity.adSizeSmall)));
        // After the search the field shows the entered number with German thousands dots:
        // "2000000" becomes "2.000.000".
        assertEquals("2.000.000", ((EditText) main.findViewById(R.id.search_player_edittext_age)).getText().toString());
    }

    @Test
    public void clubAndOwnerCriteriaNarrowTheSearch() throws Exception {
        ActivityComunio main = openSearch();
        Spinner clubs = main.findViewById(R.id.search_player_spinner_team);
        // The club spinner is filled from the server's team list; five entries are expected once
        // loading is done.
        AppDriver.waitFor(() -> clubs.getCount() == 5);
        clubs.setSelection(4); // Eintracht Talheim, from the team list page
        Spinner owners = main.findViewById(R.id.search_player_spinner_league);
        // Index 1 can only be chosen once the owner spinner holds at least two entries.
        AppDriver.waitFor(() -> owners.getCount() >= 2);
        owners.setSelection(1); // the computer: free players
        search(main);
        AppDriver.waitFor(() -> rowNames(main.findViewById(BaseAdActivity.adSizeSmall)).size() == 2);
        assertEquals(Arrays.asList("Jakob Horn", "Till Moser"), rowNames(main.findViewById(BaseAdActivity.adSizeSmall)));
    }

    @Test
    public void searchThatMatchesNothingShowsAnEmptyList() throws Exception {
        ActivityComunio main = openSearch();
        ((EditText) main.findViewById(R.id.search_player_edittext_term)).setText("Zidane");
        search(main);
        // An empty but non-null result list shows that the search came back and matched nothing;
        // the term stays in its field.
        assertTrue(AppSession.lineupPlayers.isEmpty());
        assertTrue(rowNames(main.findViewById(BaseAdActivity.adSizeSmall)).isEmpty());
        assertEquals("Zidane", ((EditText) main.findViewById(R.id.search_player_edittext_term)).getText().toString());
    }

    @Test
    public void addToWatchlistShowsItThenRemoveDropsIt() throws Exception {
        ActivityComunio main = openSearch();
        ((EditText) main.findViewById(R.id.search_player_edittext_term)).setText("Kuhn");
        search(main);
        AppDriver.waitFor(() -> rowNames(main.findViewById(BaseAdActivity.adSizeSmall)).size() == 1);
        ActivityManageOffer player = open(main.findViewById(BaseAdActivity.adSizeSmall), "Simon Kuhn");
        Button watch = player.findViewById(R.id.button_watch);
        // Watch is enabled here; after the player has been added, the same button is disabled.
        assertTrue(watch.isEnabled());
        watch.performClick();
        // Watching finishes the player screen; awaiting the main activity makes sure it is in
        // front again before the watchlist tab is read.
        AppDriver.waitFor(player::isFinishing);
        app.await(ActivityComunio.class);
        // The seeded entry stays first and the newly watched player follows it.
        assertEquals(Arrays.asList("David Roth", "Simon Kuhn"), watchlist(main));

        player = open(main.findViewById(BaseAdActivity.adSizeMedium), "Simon Kuhn");
        assertFalse(player.findViewById(R.id.button_watch).isEnabled());
        // Unwatching also finishes the screen and leaves only the seeded entry.
        player.findViewById(R.id.button_unwatch).performClick();
        AppDriver.waitFor(player::isFinishing);
        app.await(ActivityComunio.class);
        assertEquals(Arrays.asList("David Roth"), watchlist(main));
    }

    @Test
    public void refusedWatchlistChangeShowsTheServersMessage() throws Exception {
        ActivityComunio main = openSearch();
        ((EditText) main.findViewById(R.id.search_player_edittext_term)).setText("Kuhn");
        search(main);
        AppDriver.waitFor(() -> rowNames(main.findViewById(BaseAdActivity.adSizeSmall)).size() == 1);
        ActivityManageOffer player = open(main.findViewById(BaseAdActivity.adSizeSmall), "Simon Kuhn");
        // the PRO subscription has run out on the server since the login
        app.server.world.find("accounts", "id", 1004).put("playertype", "BASIC");
        // The refusal comes from the server because of the changed account record and is shown in
        // a dialog.
        player.findViewById(R.id.button_watch).performClick();
        AppDriver.awaitDialog("The watchlist is part of Plus and Pro");
        // A refused change leaves the player screen open, whereas a successful watch finishes it.
        assertFalse(player.isFinishing());
    }

    @Test
    public void playerDetailsShowStatsHistoryAndValueChart() throws Exception {
        ActivityComunio main = openSearch();
        // The seeded watchlist holds exactly one player, who is opened from adSizeMedium.
        assertEquals(Arrays.asList("David Roth"), watchlist(main));
        ActivityManageOffer player = open(main.findViewById(BaseAdActivity.adSizeMedium), "David Roth");
        // The ChartView appearing marks the details as loaded.
        AppDriver.waitFor(() -> AppDriver.find(player.getWindow().getDecorView(), v -> v instanceof ChartView) != null);

        // season totals of the three matchdays, the profile's average grade, the extended info
        List<String> texts = AppDriver.visibleTexts(player);
        // Each value is the visible text right after its label, so the layout must place the value
        // after the label; a missing label gives indexOf -1, and the test then reads texts.get(0).
        assertEquals("3", texts.get(texts.indexOf("Matches") + 1));
        assertEquals("6", texts.get(texts.indexOf("Goals") + 1));
        assertEquals("1", texts.get(texts.indexOf("Yellow cards") + 1));
        // The average grade uses a decimal comma: 2.6 shows as "2,6".
        assertEquals("2,6", texts.get(texts.indexOf("Average grade") + 1));
        assertTrue(texts.contains("184 cm"));

        ToggleButton history = player.findViewById(R.id.toggle_player_history);
        // Checking the history toggle shows the per-season rows.
        history.setChecked(true);
        AppDriver.waitFor(() -> AppDriver.visibleTexts(player).contains("2023/24"));
        assertTrue(AppDriver.visibleTexts(player).contains("173"));

        ToggleButton stats = player.findViewById(R.id.toggle_player_stats);
        stats.setChecked(true);
        // Checking the stats toggle hides the season rows again, so the two toggles do not show
        // their panels together.
        assertFalse(AppDriver.visibleTexts(player).contains("2023/24"));
        List<String> matchdays = AppDriver.visibleTexts(player);
        assertTrue(matchdays.containsAll(Arrays.asList("1,0", "25"))); // matchday 2: grade and points
        // the matchday rows' club logos arrive from the server
        ImageView homeLogo = player.findViewById(R.id.teamHomeIcon);
        // Logos load asynchronously, so the test waits for the first teamHomeIcon view to get a
        // drawable.
        AppDriver.waitFor(() -> homeLogo.getDrawable() != null);
    }

}
