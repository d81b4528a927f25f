/*
 * Drives the app's lineup screens end to end under Robolectric. Each test logs in through
 * LoginTest.login, opens an area with AppDriver, taps views, and then asserts on the texts the
 * views show or on the data held in app.server.world. Tests that check persistence save first and
 * then call restart. Restart relaunches the app so that the lineup is read back from the server.
 * Several tests change server data inside a synchronized block on app.server.world before a screen
 * reads it. Screens fill asynchronously, so most steps wait with AppDriver.waitFor or app.await
 * before reading views.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

/** The lineup area: pitch and formation, player and bench changes saved, refusals, next season, next games, a live lineup. */
@RunWith(RobolectricTestRunner.class)
public class LineupTest {

    /**
     * Assigned anew in setUp before every test, so no test reuses another test's driver.
     */
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    /** Opens the drawer's lineup area, once its pitch shows the formation. */
    static ActivityComunio openPitch(AppDriver app, ActivityComunio main) {
        AppDriver.openArea(main, R.id.tab_match);
        // The formation button's text stays empty until the pitch is built, so a non-empty
        // formation signals that the lineup data has arrived.
        AppDriver.waitFor(() -> formation(main).length() > 0);
        return main;
    }

    /**
     * Closes the app and starts it again: it logs in by itself with the stored account or shows
     * the login form, where the user logs in again. The lists are read from the server anew.
     */
    ActivityComunio restart(Activity main, String user, String password) throws Exception {
        // Ends the screen that was passed in before launch starts the app again.
        main.finish();
        app.launch();
        // The relaunch can land on either the account screen or the main screen; awaiting their
        // common base class covers both.
        app.ui.BaseAdActivity next = app.await(app.ui.BaseAdActivity.class);
        if (next instanceof ActivityAccount) {
            // Only the login form needs input; the acceptance box is ticked along with the fields
            // before the login button is tapped.
            next.findViewById(R.id.accountLoginButton).performClick();
            ((android.widget.EditText) next.findViewById(R.id.alog_username)).setText(user);
            ((android.widget.EditText) next.findViewById(R.id.alog_password)).setText(password);
            ((android.widget.CheckBox) next.findViewById(R.id.alog_accept)).setChecked(true);
            next.findViewById(R.id.alog_login).performClick();
        }
        // Whichever way the app started, the method returns only once the main screen is shown.
        return app.await(ActivityComunio.class);
    }

    static String formation(Activity main) {
        Button button = main.findViewById(R.id.lineup_button_formation);
        // Returns an empty string instead of null when the button is absent, so waitFor conditions
        // can call length() before the pitch exists.
        return button == null ? "" : button.getText().toString();
    }

    /** Taps the row of a plain list screen (ActivityChooseFromList, ActivityChooseLineupItem) that shows the text. */
    static void pick(Activity chooser, String text) {
        // Expects the chooser's content view to hold the ListView as its first child.
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view asks the adapter for a new row, so rows that are
            // not on screen are matched too; that built row is the one clicked.
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.textsOf(row).contains(text)) {
                // Only the first matching row is tapped, and the method returns at once.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Naming the chooser class in the failure shows which list lacked the entry.
        throw new AssertionError(text + " not in " + chooser.getClass().getSimpleName());
    }

    static List<String> row(Activity main, int rowId) {
        return AppDriver.textsOf(main.findViewById(rowId));
    }

    /** Changes the formation to 3-5-2 and puts Timo Berger in the midfield slot it opens. */
    void changeFormationAndPlayer(ActivityComunio main) {
        main.findViewById(R.id.lineup_button_formation).performClick();
        pick(app.await(ActivityChooseFromList.class), "3-5-2");
        // The chooser is a separate activity; awaiting the main screen again makes sure the choice
        // came back before the pitch is read.
        app.await(ActivityComunio.class);
        assertEquals("3-5-2", formation(main));
        ((ViewGroup) main.findViewById(R.id.lineup_row_mid2)).findViewById(4).performClick();
        pick(app.await(ActivityChooseLineupItem.class), "Timo Berger");
        app.await(ActivityComunio.class);
        assertTrue(row(main, R.id.lineup_row_mid2).contains("Timo Berger"));
    }

    @Test
    public void lineupShowsTheTeamInItsFormation() throws Exception {
        ActivityComunio main = openPitch(app, LoginTest.login(app, "anna", "secret1"));
        assertEquals("4-4-2", formation(main));
        assertTrue(row(main, R.id.lineup_row_str1).containsAll(List.of("David Roth", "Simon Kuhn")));
        assertTrue(row(main, R.id.lineup_row_goal).contains("Tom Keller"));
        // Searches the whole pitch view rather than one row, so the player must be absent from
        // every row.
        assertFalse(AppDriver.textsOf(main.findViewById(R.id.lineup_pitch)).contains("Moritz Pohl"));
    }

    @Test
    public void changedFormationAndPlayerAreSavedAndKept() throws Exception {
        ActivityComunio main = openPitch(app, LoginTest.login(app, "anna", "secret1"));
        changeFormationAndPlayer(main);
        main.findViewById(R.id.lineup_button_save).performClick();
        // The save reply arrives as a dialog, whose texts are compared with the app's own
        // saved-message string.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(LoginTest.dialogTexts(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.lineup_saved)));

        // This pitch belongs to a restarted app, so what it shows was read back from the server.
        ActivityComunio again = openPitch(app, restart(main, "anna", "secret1"));
        assertEquals("3-5-2", formation(again));
        assertTrue(row(again, R.id.lineup_row_mid2).contains("Timo Berger"));
        // A 3-5-2 formation puts three defenders in the back row, so exactly three DF labels
        // confirm the formation was rebuilt from the saved data.
        assertEquals(3, AppDriver.textsOf(again.findViewById(R.id.lineup_row_def1)).stream().filter(t -> t.equals("DF")).count());
    }

    @Test
    public void lineupWithAPlayerNoLongerOwnedIsRefusedWithTheServersMessage() throws Exception {
        ActivityComunio main = openPitch(app, LoginTest.login(app, "anna", "secret1"));
        // meanwhile David Roth (9012) left anna's squad on the server
        synchronized (app.server.world) {
            // The player is removed on the server after the pitch has loaded, so the app still
            // offers him while the server refuses him on save.
            JSONArray squad = app.server.world.find("squads", "manager", 1001).getJSONArray("players");
            for (int i = 0; i < squad.length(); i++)
                if (squad.getInt(i) == 9012)
                    squad.remove(i);
        }
        changeFormationAndPlayer(main);
        main.findViewById(R.id.lineup_button_save).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        List<String> texts = LoginTest.dialogTexts(ShadowDialog.getLatestDialog());
        // Passing the texts as the assertion message shows what the dialog actually said if the
        // refusal text is missing.
        assertTrue(texts.toString(), texts.contains("Player 9012 is not in your team"));
    }

    @Test
    public void anotherManagersLiveLineupOpensFromTheLiveLeaderboard() throws Exception {
        ActivityComunio main = LoginTest.login(app, "dora", "secret4");
        AppDriver.openArea(main, R.id.tab_live);
        // Waits for the live tab to stop loading before switching its pages.
        AppDriver.waitFor(() -> !main.getCurrentTab().isLoading());
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> board(main) != null && AppDriver.textsOf(board(main)).contains("Ben Kraus"));
        View row = AppDriver.findText(board(main), "Ben Kraus");
        // Climbs from the matched text view to its enclosing leaderboard row, which is the view
        // clicked.
        while (row.getId() != R.id.leaguerow)
            row = (View) row.getParent();
        row.performClick();
        // Ben's lineup as the stand-in keeps it: his starters, not anna's
        AppDriver.waitFor(() -> AppDriver.textsOf(board(main)).contains("Henry Marx"));
        assertTrue(AppDriver.textsOf(board(main)).contains("Ole Jansen"));
        // A player from the logged-in manager's own team must be absent, which shows the clicked
        // row's lineup was loaded rather than one's own.
        assertFalse(AppDriver.textsOf(board(main)).contains("David Roth"));
    }

    @Test
    public void proManagerPutsASubstituteOnTheBenchAndItIsKept() throws Exception {
        ActivityComunio main = openPitch(app, LoginTest.login(app, "dora", "secret4"));
        // This account starts in a different formation from the one checked in the basic-account
        // tests.
        assertEquals("5-3-2", formation(main));
        ViewGroup bench = main.findViewById(R.id.bench_row_goal);
        // The first child of the bench goal row is the slot tapped to choose a substitute.
        bench.getChildAt(0).performClick();
        pick(app.await(ActivityChooseLineupItem.class), "Linus Beck");
        app.await(ActivityComunio.class);
        assertTrue(AppDriver.textsOf(bench).contains("Linus Beck"));
        main.findViewById(R.id.lineup_button_save).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(LoginTest.dialogTexts(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.lineup_saved)));

        ActivityComunio again = openPitch(app, restart(main, "dora", "secret4"));
        // Read from the restarted app, so the bench choice came back from the server.
        assertTrue(AppDriver.textsOf(again.findViewById(R.id.bench_row_goal)).contains("Linus Beck"));
    }

    @Test
    public void basicManagerHasNoBenchAndOnlyTheStandardFormations() throws Exception {
        ActivityComunio main = openPitch(app, LoginTest.login(app, "anna", "secret1"));
        // GONE rather than INVISIBLE: the bench is not only hidden but also takes no space.
        assertEquals(View.GONE, main.findViewById(R.id.bench_layout).getVisibility());
        main.findViewById(R.id.lineup_button_formation).performClick();
        ActivityChooseFromList chooser = app.await(ActivityChooseFromList.class);
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // Five entries means the formation chooser offers this account only the standard set.
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void nextSeasonCandidatesAreSentAndShownAgain() throws Exception {
        // the leader let each manager keep five players into the next season
        synchronized (app.server.world) {
            // The community setting is changed before login, so the lineup area shows the
            // next-season toggle when it first loads.
            app.server.world.find("communitySettings", "community", 501).put("next_season", "KEEP_FIVE");
        }
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        AppDriver.openArea(main, R.id.tab_match);
        // Waits for both the toggle and the squad row, as they can appear at different times.
        AppDriver.waitFor(() -> main.findViewById(R.id.next_season_toggle) != null && rowOf(main, "Tom Keller") != null);
        main.findViewById(R.id.next_season_toggle).performClick();
        // The tick boxes exist only after the toggle is switched on, so the wait is for one of
        // them.
        AppDriver.waitFor(() -> checkOf(main, "Tom Keller") != null);
        for (String name : List.of("Tom Keller", "Jan Vogt", "Jonas Brandt", "Lukas Wendt", "Felix Haag", "Paul Reuter"))
            checkOf(main, name).performClick();
        // at most five players are kept: the sixth box does not stay ticked
        assertFalse(checkOf(main, "Paul Reuter").isChecked());
        main.findViewById(R.id.next_season_send).performClick();
        // The toggle switching off again is taken as the sign that sending has finished.
        AppDriver.waitFor(() -> !((android.widget.ToggleButton) main.findViewById(R.id.next_season_toggle)).isChecked());

        ActivityComunio again = restart(main, "anna", "secret1");
        AppDriver.openArea(again, R.id.tab_match);
        AppDriver.waitFor(() -> again.findViewById(R.id.next_season_toggle) != null && rowOf(again, "Tom Keller") != null);
        again.findViewById(R.id.next_season_toggle).performClick();
        AppDriver.waitFor(() -> checkOf(again, "Tom Keller") != null);
        // After the restart, the ticks are read back from the server for the players ticked
        // before.
        assertTrue(checkOf(again, "Tom Keller").isChecked());
        assertTrue(checkOf(again, "Jan Vogt").isChecked());
        assertTrue(checkOf(again, "Felix Haag").isChecked());
        assertFalse(checkOf(again, "Paul Reuter").isChecked());
    }

    @Test
    public void nextGamesShowTheComingMatchdayAndItsNeighbours() throws Exception {
        // matchday 13 is played on a 13th, whose date still heads its first match
        LocalDate day = LocalDate.now().plusDays(1);
        // Steps forward from tomorrow to the next day that falls on the 13th; if today is the
        // 13th, the loop runs on to the 13th of next month.
        while (day.getDayOfMonth() != 13)
            day = day.plusDays(1);
        // Each match of this matchday gets the same kickoff offset in days from today, for example
        // 5 when that 13th is five days away.
        JSONArray matches = app.server.world.find("matchdays", "id", 7013).getJSONArray("matches");
        for (int i = 0; i < matches.length(); i++)
            matches.getJSONObject(i).put("kickoffDays", ChronoUnit.DAYS.between(LocalDate.now(), day));
        ActivityComunio main = openPitch(app, LoginTest.login(app, "anna", "secret1"));
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        // The page is the view of the fragment registered under the next-games title.
        View page = main.getCurrentTab().getFragment(R.string.nextgames).getView();
        AppDriver.waitFor(() -> AppDriver.textsOf(page).contains(main.getString(R.string.matchday_title, 13)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.day).getVisibility());
        assertTrue(AppDriver.textsOf(page).containsAll(List.of("SV Hafenkante", "TuS Bergdorf", "Eintracht Talheim")));
        // The next and previous controls have different ids; the test steps forward one matchday
        // and then back.
        page.findViewById(R.id.arrow_next).performClick();
        AppDriver.waitFor(() -> AppDriver.textsOf(page).contains(main.getString(R.string.matchday_title, 14)));
        page.findViewById(R.id.button_prev).performClick();
        AppDriver.waitFor(() -> AppDriver.textsOf(page).contains(main.getString(R.string.matchday_title, 13)));
    }

    /** The matchday being played: its first match kicked off yesterday, so the lineups are locked. */
    void startMatchday() throws Exception {
        synchronized (app.server.world) {
            // An offset of -1 day puts the first match in the past, while the other matches keep
            // their offsets.
            app.server.world.find("matchdays", "id", 7013).getJSONArray("matches").getJSONObject(0).put("kickoffDays", -1);
        }
    }

    /**
     * Looks at the lineup (which reads the matchday), then taps the manager's own row of the live
     * leaderboard; his live lineup opens once its keeper shows.
     */
    ActivityLiveLineup openOwnLiveLineup(ActivityComunio main, String name, String keeper) {
        // The pitch is opened first so that the app has read the current matchday before the live
        // area is used.
        openPitch(app, main);
        AppDriver.openArea(main, R.id.tab_live);
        AppDriver.waitFor(() -> !main.getCurrentTab().isLoading());
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> board(main) != null && AppDriver.textsOf(board(main)).contains(name));
        View row = AppDriver.findText(board(main), name);
        while (row.getId() != R.id.leaguerow)
            row = (View) row.getParent();
        row.performClick();
        ActivityLiveLineup live = app.await(ActivityLiveLineup.class);
        // Waiting on the expected goalkeeper makes sure the live lineup has loaded; after a saved
        // substitution, callers pass the new keeper.
        AppDriver.waitFor(() -> row(live, R.id.lineup_row_goal).contains(keeper));
        return live;
    }

    /** Brings a player on for the first one of a row of the live lineup and taps save. */
    void substitute(ActivityLiveLineup live, int rowId, String player) {
        ((ViewGroup) live.findViewById(rowId)).findViewById(0).performClick();
        pick(app.await(ActivityChooseLineupItem.class), player);
        app.await(ActivityLiveLineup.class);
        // The chosen player must show in the row before save is tapped, so a failed pick is caught
        // here rather than after saving.
        assertTrue(row(live, rowId).contains(player));
        live.findViewById(R.id.lineup_button_save).performClick();
    }

    @Test
    public void proManagerMakesALiveSubstitutionThatIsSavedAndKept() throws Exception {
        startMatchday();
        ActivityComunio main = LoginTest.login(app, "dora", "secret4");
        ActivityLiveLineup live = openOwnLiveLineup(main, "Dora Lenz", "Vincent Ott");
        substitute(live, R.id.lineup_row_goal, "Linus Beck");
        // Waits for the saved message in a dialog shown over the live screen.
        AppDriver.awaitDialog(live.getString(R.string.lineup_saved));

        // Finished explicitly because restart only finishes the main screen passed to it.
        live.finish();
        ActivityLiveLineup again = openOwnLiveLineup(restart(main, "dora", "secret4"), "Dora Lenz", "Linus Beck");
        assertFalse(row(again, R.id.lineup_row_goal).contains("Vincent Ott"));
    }

    @Test
    public void basicManagersLiveSubstitutionIsNotSavedUnbought() throws Exception {
        startMatchday();
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        ActivityLiveLineup live = openOwnLiveLineup(main, "Anna Berg", "Tom Keller");
        // not bought: save opens the shop's purchase (the stand-in's store ends it unpaid), nothing is sent
        substitute(live, R.id.lineup_row_str1, "Moritz Pohl");
        // The status text becoming visible is what this test checks right after the unpaid save.
        assertEquals(View.VISIBLE, live.findViewById(R.id.lineup_status_text).getVisibility());

        live.finish();
        ActivityLiveLineup again = openOwnLiveLineup(restart(main, "anna", "secret1"), "Anna Berg", "Tom Keller");
        // After the restart, the original striker is still there and the substitute is absent, so
        // nothing reached the server.
        assertTrue(row(again, R.id.lineup_row_str1).contains("David Roth"));
        assertFalse(row(again, R.id.lineup_row_str1).contains("Moritz Pohl"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksAndSavesOrDiscards() throws Exception {
        ActivityComunio main = openPitch(app, LoginTest.login(app, "anna", "secret1"));
        changeFormationAndPlayer(main);
        AppDriver.openArea(main, R.id.tab_live);
        // Leaving the lineup area with unsaved changes raises the save question; the positive
        // answer saves.
        answer(DialogInterface.BUTTON_POSITIVE);
        AppDriver.awaitDialog(main.getString(R.string.lineup_saved));
        // Reads the stored tactic straight from the server data to confirm that the save reached
        // it.
        assertEquals(2, app.server.world.find("lineups", "manager", 1001).getInt("tactic"));

        // Timo Berger taken off again, then back: discarded, he is in the lineup again and back no longer asks
        ((ViewGroup) main.findViewById(R.id.lineup_row_mid2)).findViewById(4).performClick();
        pick(app.await(ActivityChooseLineupItem.class), "Timo Berger");
        app.await(ActivityComunio.class);
        assertFalse(row(main, R.id.lineup_row_mid2).contains("Timo Berger"));
        // The back key is handed directly to the activity's onKeyDown instead of being dispatched
        // through the view tree.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(row(main, R.id.lineup_row_mid2).contains("Timo Berger"));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A condition that is always true only lets pending work run, so the next check sees the
        // state after the key was handled.
        AppDriver.waitFor(() -> true);
        // The latest dialog is still the one answered earlier; since it is not showing, the second
        // back press raised no new question.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits for the "save your lineup?" dialog and taps one of its buttons. */
    static void answer(int button) {
        ((android.app.AlertDialog) AppDriver.awaitDialog("Do you want to save your lineup?")).getButton(button).performClick();
        // Lets the work triggered by the click run before the caller goes on.
        AppDriver.waitFor(() -> true);
    }

    /** The squad list's row (R.id.lineup_content) of a player, or null. */
    static View rowOf(Activity main, String name) {
        // Starts from the whole window so the row is found on any page, and walks up the parents
        // until it reaches the squad row's id or runs out of views.
        View text = AppDriver.findText(main.getWindow().getDecorView(), name);
        while (text != null && text.getId() != R.id.lineup_content)
            text = text.getParent() instanceof View ? (View) text.getParent() : null;
        return text;
    }

    static android.widget.CheckBox checkOf(Activity main, String name) {
        View row = rowOf(main, name);
        // Returns null when the player's row is not shown, so waitFor conditions can test for it.
        return row == null ? null : row.findViewById(R.id.item_is_injured);
    }

    static View board(ActivityComunio main) {
        // A null fragment is passed on as null, so waitFor conditions can test for it before the
        // page exists.
        androidx.fragment.app.Fragment fragment = main.getCurrentTab().getFragment(R.string.title_leaderboard_votes);
        return fragment == null ? null : fragment.getView();
    }

}
