/*
 * Robolectric tests that log in through LoginTest.login, open a drawer area with AppDriver and
 * then read the visible texts to check the leaderboards and the games area against the data the
 * AppDriver's server holds in its world. openLeaderboard and openGames are the entry points: each
 * logs in, opens its area and waits until the asynchronously loaded content shows, so every test
 * begins from a filled screen. board looks up a tab's fragment view by its title resource.
 * managers reduces a board to the known manager names in screen order, so ranking checks ignore
 * every other text. Tests that change server data hold the world's monitor while they do it, and
 * then drive the UI against the changed state.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The leaderboards (drawer tab_live) and the games area with the prediction game (drawer tab_stats). */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    /**
     * The only texts managers keeps; the order of this list has no effect on the order it returns.
     */
    private static final List<String> MANAGERS = Arrays.asList("Anna Berg", "Ben Kraus", "Dora Lenz");

    /**
     * Created anew before each test, so no test sees another's logins or server changes.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    // ---- leaderboards

    private ActivityComunio openLeaderboard(String user, String password) throws Exception {
        // Waits for all three managers because the board fills after the area opens; with fewer
        // names the ranking asserts would compare partial lists.
        ActivityComunio main = LoginTest.login(app, user, password);
        AppDriver.openArea(main, R.id.tab_live);
        AppDriver.waitFor(() -> managers(board(main, R.string.title_leaderboard_offers)).size() == 3);
        return main;
    }

    private static View board(ActivityComunio main, int title) {
        // The fragment or its view may not exist yet, so this returns null and managers treats
        // null as an empty board, which lets waitFor keep polling.
        androidx.fragment.app.Fragment fragment = main.getCurrentTab().getFragment(title);
        return fragment == null ? null : fragment.getView();
    }

    /** The manager names of a board, in the order shown. */
    private static List<String> managers(View board) {
        // Filters the board's texts in the order AppDriver.textsOf yields them, so a name shown
        // twice is listed twice.
        List<String> names = new ArrayList<>();
        if (board != null)
            for (String text : AppDriver.textsOf(board))
                if (MANAGERS.contains(text))
                    names.add(text);
        return names;
    }

    private static void selectTab(ActivityComunio main, int position) {
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        // Waits until the current tab stops loading after the switch, so the next board lookup
        // does not read the previous tab's content.
        tabs.getTabAt(position).select();
        AppDriver.waitFor(() -> !main.getCurrentTab().isLoading());
    }

    /** The row (R.id.leaguerow) of a manager on a board. */
    private static View rowOf(View board, String name) {
        // Climbs from the name's text view through its parents to the enclosing R.id.leaguerow,
        // which is the clickable row; the name must sit inside such a row.
        View row = AppDriver.findText(board, name);
        while (row.getId() != R.id.leaguerow)
            row = (View) row.getParent();
        return row;
    }

    private static void tapManager(View board, String name) {
        rowOf(board, name).performClick();
    }


    @Test
    public void totalLeaderboardListsTheManagersInPointOrder() throws Exception {
        ActivityComunio main = openLeaderboard("anna", "secret1");
        View total = board(main, R.string.title_leaderboard_offers);
        // 48+57, 63+39, 41+50 points over the two played matchdays
        assertEquals(Arrays.asList("Anna Berg", "Ben Kraus", "Dora Lenz"), managers(total));
        // Each entry is the total followed by the last matchday's points, e.g. 48+57 gives "105
        // (+57)".
        assertTrue(AppDriver.textsOf(total).containsAll(Arrays.asList("105 (+57)", "102 (+39)", "91 (+50)")));
    }

    @Test
    public void liveBoardAndFormerMatchdayShowTheirLists() throws Exception {
        ActivityComunio main = openLeaderboard("dora", "secret4");
        selectTab(main, 1);
        View live = board(main, R.string.title_leaderboard_votes);
        // ranked by the points before the matchday (48, 63, 41); a PRO manager sees them with the live points
        assertEquals(Arrays.asList("Ben Kraus", "Anna Berg", "Dora Lenz"), managers(live));
        assertTrue(AppDriver.textsOf(live).contains("105 (+57)"));

        selectTab(main, 0);
        View total = board(main, R.string.title_leaderboard_offers);
        // The matchday chooser opens as its own activity; item 1 is the former matchday 11, whose
        // ranking by that day's points is Ben 63, Anna 48, Dora 41.
        total.findViewById(R.id.onlyChoice).performClick();
        ActivityChooseFromList chooser = app.await(ActivityChooseFromList.class);
        ListView list = (ListView) AppDriver.find(chooser.getWindow().getDecorView(), v -> v instanceof ListView);
        assertEquals("11. Matchday", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        app.await(ActivityComunio.class);
        // "63" appears only once the matchday 11 data has replaced the total board, so this waits
        // for the reload before the order is checked.
        AppDriver.waitFor(() -> AppDriver.textsOf(board(main, R.string.title_leaderboard_offers)).contains("63"));
        assertEquals(Arrays.asList("Ben Kraus", "Anna Berg", "Dora Lenz"), managers(board(main, R.string.title_leaderboard_offers)));
    }


    @Test
    public void tappingAManagerOpensHisTeam() throws Exception {
        ActivityComunio main = openLeaderboard("dora", "secret4");
        View total = board(main, R.string.title_leaderboard_offers);
        tapManager(total, "Ben Kraus");
        AppDriver.waitFor(() -> AppDriver.textsOf(total).contains("Henry Marx"));
        assertFalse(AppDriver.textsOf(total).contains("David Roth"));
        // with his points of the last matchday
        View card = AppDriver.findText(total, "Henry Marx");
        // Climbs from the player's name to the first ancestor that holds the card's last-points
        // view, so the value read belongs to that player's card.
        while (card.findViewById(R.id.card_last_points) == null)
            card = (View) card.getParent();
        assertEquals("10", ((TextView) card.findViewById(R.id.card_last_points)).getText().toString());
        // a second tap closes his team again
        tapManager(total, "Ben Kraus");
        AppDriver.waitFor(() -> !AppDriver.textsOf(total).contains("Henry Marx"));
    }

    @Test
    public void lastMatchdayRanksByItsPointsAndShowsATeamsPointsOfThatDay() throws Exception {
        ActivityComunio main = openLeaderboard("anna", "secret1");
        View total = board(main, R.string.title_leaderboard_offers);
        // Switches the board to the last matchday, ranked by its points alone: Anna 57, Dora 50,
        // Ben 39.
        total.findViewById(R.id.onlyOwnLeague).performClick();
        assertEquals(Arrays.asList("Anna Berg", "Dora Lenz", "Ben Kraus"), managers(total));
        assertEquals("12. Matchday", ((TextView) total.findViewById(R.id.leaguetabletitle)).getText().toString());
        tapManager(total, "Ben Kraus");
        AppDriver.waitFor(() -> AppDriver.textsOf(total).contains("Henry Marx"));
    }

    @Test
    public void liveBoardHidesLivePointsWithoutALicense() throws Exception {
        ActivityComunio main = openLeaderboard("anna", "secret1");
        selectTab(main, 1);
        List<String> texts = AppDriver.textsOf(board(main, R.string.title_leaderboard_votes));
        // Without a license the live board shows the free-version label and "?" in place of live
        // points.
        assertTrue(texts.contains(main.getString(R.string.kostenlos)));
        assertTrue(texts.contains("?"));
        assertFalse(texts.contains("105 (+57)"));
    }

    @Test
    public void predictionStandingsRankTheTips() throws Exception {
        ActivityComunio main = openLeaderboard("anna", "secret1");
        selectTab(main, 2);
        // The prediction standings load separately after the tab switch, so the wait for three
        // names has to be repeated here.
        AppDriver.waitFor(() -> managers(board(main, R.string.title_leaderboard)).size() == 3);
        View standings = board(main, R.string.title_leaderboard);
        // Anna: 2:1 exact (3) and 2:2 on 1:1 (1); Ben: 1:0 on 2:1 (2); Dora: 2:2 on 3:3 (1) and 3:1 on 2:1 (1)
        assertEquals(Arrays.asList("Anna Berg", "Ben Kraus", "Dora Lenz"), managers(standings));
        // The points view sits in the row's parent, outside R.id.leaguerow; Anna's 3 for the exact
        // 2:1 plus 1 for 2:2 on 1:1 gives "4".
        assertEquals("4", ((TextView) ((View) rowOf(standings, "Anna Berg").getParent()).findViewById(R.id.startupgrades)).getText().toString());
    }

    // ---- games and the prediction game

    private ActivityComunio openGames(String user, String password) throws Exception {
        ActivityComunio main = LoginTest.login(app, user, password);
        AppDriver.openArea(main, R.id.tab_stats);
        // The games area opens on matchday 13, so its title is the sign that the schedule has
        // loaded.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Matchday 13"));
        return main;
    }

    @Test
    public void scheduleListsTheMatchdaysGamesWithoutTipsForBasicManagers() throws Exception {
        ActivityComunio main = openGames("anna", "secret1");
        List<String> texts = AppDriver.visibleTexts(main);
        assertTrue(texts.containsAll(Arrays.asList("SV Hafenkante", "TuS Bergdorf", "Eintracht Talheim", "FC Nordstadt")));
        // the prediction game is not loaded for a BASIC manager: no tip fields
        assertEquals(View.GONE, main.findViewById(2002).getVisibility());
    }

    @Test
    public void finishedMatchOpensItsReportWithEventsAndGrades() throws Exception {
        ActivityComunio main = openGames("anna", "secret1");
        main.findViewById(R.id.button_prev).performClick();
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Matchday 12"));
        // Opens the report of the finished game in the view with id 1001 of matchday 12.
        main.findViewById(1001).findViewById(R.id.gameDetailsReportButton).performClick();
        ActivityMatchReport report = app.await(ActivityMatchReport.class);
        AppDriver.waitFor(() -> AppDriver.visibleTexts(report).contains("David Roth"));
        List<String> texts = AppDriver.visibleTexts(report);
        assertTrue(texts.containsAll(Arrays.asList("FC Nordstadt", "SV Hafenkante", "2", "1", "Jan Vogt (A)", "Moritz Pohl", "14")));
        View decor = report.getWindow().getDecorView();
        assertEquals("Anton Graf", ((TextView) decor.findViewById(R.id.player_in)).getText().toString());
        assertEquals("Jan Vogt", ((TextView) decor.findViewById(R.id.player_out)).getText().toString());

        // a player of the shown report still opens while the report reloads
        report.reloadReport();
        AppDriver.findText(decor, "David Roth").performClick();
        app.await(ActivityManageOffer.class);
    }

    /** Types a tip into a game's tip field as the keyboard does: home goals, then guest goals. */
    private static void tip(ActivityComunio main, int homeClub, int home, int guest) {
        // Tip fields have the id 2000 plus the home club, so club 2 is 2002; the key codes
        // KEYCODE_0 + n are digit keys only for goal counts 0 to 9.
        View field = main.findViewById(homeClub + 2000);
        field.performClick();
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + home));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + guest));
    }

    private JSONObject storedTip(int manager, int match) throws Exception {
        // Holds the world's monitor while scanning, as every other access to the world here does,
        // and returns the first tip that matches both manager and match, or null.
        synchronized (app.server.world) {
            for (int i = 0; i < app.server.world.list("tips").length(); i++) {
                JSONObject tip = app.server.world.list("tips").getJSONObject(i);
                if (tip.getInt("manager") == manager && tip.getInt("match") == match)
                    return tip;
            }
        }
        return null;
    }

    @Test
    public void aTipIsStoredAndShownAfterReload() throws Exception {
        ActivityComunio main = openGames("dora", "secret4");
        AppDriver.waitFor(() -> main.findViewById(2002) != null);
        tip(main, 2, 2, 1);
        AppDriver.waitFor(() -> {
            try {
                // storedTip throws a checked exception that the waitFor condition cannot pass on,
                // so it is wrapped unchecked.
                return storedTip(1004, 70131) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Logging out and in again rebuilds the screen from the server, so the digits shown
        // afterwards come from the stored tip, not from the old field.
        AppDriver.openArea(main, R.id.tab_logout);
        app.await(ActivityAccount.class);
        ActivityComunio again = openGames("dora", "secret4");
        AppDriver.waitFor(() -> again.findViewById(2002) != null);
        View field = again.findViewById(2002);
        assertEquals("2", ((TextView) field.findViewById(R.id.TipHomeGoal)).getText().toString());
        assertEquals("1", ((TextView) field.findViewById(R.id.TipGuestGoal)).getText().toString());
    }

    @Test
    public void aTipAfterKickOffIsRefusedWithTheServersMessage() throws Exception {
        ActivityComunio main = openGames("dora", "secret4");
        AppDriver.waitFor(() -> main.findViewById(2002) != null);
        synchronized (app.server.world) {
            // Puts the first match of matchday 7013 a day in the past after the field has loaded,
            // so the client still offers the tip and the server refuses it.
            app.server.world.find("matchdays", "id", 7013).getJSONArray("matches").getJSONObject(0).put("kickoffDays", -1);
        }
        tip(main, 2, 1, 1);
        AppDriver.awaitDialog("The match has already kicked off, tips are closed");
        // The refusal leaves no tip in the world for this manager and match.
        assertEquals(null, storedTip(1004, 70131));
    }
}
