/*
 * Tests of the cups area and the cup creation wizard against the stub server. Most tests log in,
 * open the cups drawer area and wait for a text or for the create button. Wizard tests first empty
 * the server's cups list so the area offers creation. They then step through the wizard's pages by
 * their next buttons and save. Results are checked both in the page fragments' texts and in the
 * stored cup JSON, including the leader-only archive and delete actions and a refusal from the
 * server.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.fragment.app.Fragment;

import app.cup.view.BaseCupFragment;
import app.fragments.CupStandingsFragment;
import app.fragments.MatchDetailFragment;

@RunWith(RobolectricTestRunner.class)
public class CupTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    /** Logs in and opens the cups area from the drawer, waiting for the given text. */
    private ActivityComunio openCups(String user, String password, String shown) throws Exception {
        ActivityComunio main = LoginTest.login(app, user, password);
        assertTrue(AppDriver.openArea(main, R.id.tab_cup));
        // The area loads in the background, so the wait is on an expected text rather than on a
        // view.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains(shown));
        return main;
    }

    /** Logs in as the leader and opens the cups area where no cup runs. */
    private ActivityComunio openEmptyCups() throws Exception {
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        assertTrue(AppDriver.openArea(main, R.id.tab_cup));
        // isShown also needs every ancestor visible, so the button must be on screen and not just
        // inflated.
        AppDriver.waitFor(() -> main.findViewById(R.id.createCup) != null && main.findViewById(R.id.createCup).isShown());
        return main;
    }

    /** Opens the wizard from the empty cups area and waits until it has the community's members. */
    private ActivityCreateCup openWizard(ActivityComunio main) {
        main.findViewById(R.id.createCup).performClick();
        ActivityCreateCup wizard = app.await(ActivityCreateCup.class);
        // The wizard loads the members in the background; it is ready once the tournament has
        // teams and page 0 has its view.
        AppDriver.waitFor(() -> wizard.getTournament().getTeamCount() > 0 && page(wizard, 0) != null && page(wizard, 0).getView() != null);
        return wizard;
    }

    private static BaseCupFragment page(ActivityCreateCup wizard, int index) {
        // pageIds holds the pages' keys in order, and fragments maps each key to its page; get
        // yields null until a page exists, which next relies on.
        return (BaseCupFragment) wizard.fragments.get((Integer) wizard.pageIds.get(index));
    }

    /** Taps the page's next button and waits for the following page. */
    private static void next(ActivityCreateCup wizard, int index) {
        page(wizard, index).getView().findViewById(R.id.ButtonNext).performClick();
        // isResumed shows the wizard has moved on to the following page, not just that the page
        // exists.
        AppDriver.waitFor(() -> page(wizard, index + 1) != null && page(wizard, index + 1).isResumed());
    }

    /** The texts of the cups area's page of the given type. */
    private static List<String> pageTexts(ActivityComunio main, Class<?> type) {
        for (Fragment page : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(page) && page.getView() != null)
                return AppDriver.textsOf(page.getView());
        return List.of();
    }

    /** Taps the button of the confirmation dialog the tap on the view opens. */
    private static void confirm(View button) {
        button.performClick();
        // The dialog appears only after main-thread work, so the wait idles until it is the latest
        // dialog and showing before its positive button is tapped.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cupAreaShowsTheRunningCupsStandings() throws Exception {
        ActivityComunio main = openCups("anna", "secret1", "Herbstpokal");
        List<String> texts = pageTexts(main, CupStandingsFragment.class);
        assertTrue(texts.contains("Vereinsheim Nord"));
        assertTrue(texts.containsAll(List.of("Anna Berg", "Ben Kraus", "Dora Lenz")));
        // The seeded cup's standings show the score 54:41 and a -:- entry.
        assertTrue(texts.contains("54:41"));
        assertTrue(texts.contains("-:-"));
    }

    @Test
    public void cupCreatedThroughEveryWizardPageIsListed() throws Exception {
        // An empty cups array leaves community 501 without a cup, so the area offers creation.
        app.server.world.data.put("cups", new JSONArray());
        ActivityComunio main = openEmptyCups();
        ActivityCreateCup wizard = openWizard(main);
        // the first page lists every member, the leader too, before any tap
        AppDriver.waitFor(() -> String.join("\n", AppDriver.textsOf(page(wizard, 0).getView())).contains("Anna Berg"));
        // every member, the group stage with return matches, the name left as the wizard fills it in
        page(wizard, 0).getView().findViewById(R.id.create_cup_all_button).performClick();
        next(wizard, 0);
        View stages = page(wizard, 1).getView();
        // With every member chosen, both group-stage controls are enabled; selection 1 of the
        // double-stage spinner is stored as withReturnMatches true, as checked below.
        assertTrue(stages.findViewById(R.id.create_cup_group_button).isEnabled() && stages.findViewById(R.id.create_cup_doublestage_group).isEnabled());
        ((Spinner) stages.findViewById(R.id.create_cup_doublestage_group)).setSelection(1);
        // Pages 1 up to the second-to-last are passed with next; the last page has the save button
        // instead.
        for (int i = 1; i < wizard.pageIds.size() - 1; i++)
            next(wizard, i);
        page(wizard, wizard.pageIds.size() - 1).getView().findViewById(R.id.create_cup_save_button).performClick();

        // Saving finishes the wizard; await pops it and returns the main screen below.
        ActivityComunio back = app.await(ActivityComunio.class);
        String name = back.getString(R.string.create_cup_default_name);
        AppDriver.waitFor(() -> pageTexts(back, CupStandingsFragment.class).contains(name));
        assertTrue(pageTexts(back, CupStandingsFragment.class).containsAll(List.of("Anna Berg", "Ben Kraus", "Dora Lenz")));
        // Once a cup runs, the create button is gone from the layout.
        assertNull(back.findViewById(R.id.createCup));
        JSONObject cup = app.server.world.find("cups", "community", 501);
        assertEquals(name, cup.getString("name"));
        assertTrue(cup.getJSONObject("groupPhase").getBoolean("withReturnMatches"));
    }

    @Test
    public void cupWithTheFinalTheWizardOffersIsStored() throws Exception {
        app.server.world.data.put("cups", new JSONArray());
        ActivityCreateCup wizard = openWizard(openEmptyCups());
        View members = page(wizard, 0).getView();
        members.findViewById(R.id.create_cup_all_button).performClick();
        ((EditText) members.findViewById(R.id.create_cup_nametext)).setText("Sommerpokal");
        // Here every page from 0 is passed with next, as no stage is changed.
        for (int i = 0; i < wizard.pageIds.size() - 1; i++)
            next(wizard, i);
        View summary = page(wizard, wizard.pageIds.size() - 1).getView();
        // The defaults for three members give four matches over matchdays 13 to 16, which the
        // stored fixtures must match.
        assertTrue(((TextView) summary.findViewById(R.id.create_cup_summary)).getText().toString().contains("Matches: 4\nMatchdays 13 to 16"));
        summary.findViewById(R.id.create_cup_save_button).performClick();

        app.await(ActivityComunio.class);
        JSONObject cup = app.server.world.find("cups", "community", 501);
        assertEquals("Sommerpokal", cup.getString("name"));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < cup.getJSONArray("participants").length(); i++)
            ids.add(cup.getJSONArray("participants").getJSONObject(i).getInt("id"));
        // Members 1001, 1002 and 1004; the set ignores their order.
        assertEquals(Set.of(1001, 1002, 1004), ids);
        List<Integer> matchdays = new ArrayList<>();
        JSONArray groupMatches = cup.getJSONObject("groupPhase").getJSONObject("groups").getJSONObject("1").getJSONObject("fixtures").getJSONArray("firstLegs");
        for (int i = 0; i < groupMatches.length(); i++)
            matchdays.add(groupMatches.getJSONObject(i).getInt("comunioMatchday"));
        matchdays.add(cup.getJSONObject("koPhase").getJSONObject("phases").getJSONObject("final").getJSONObject("firstLegs").getJSONObject("1").getInt("comunioMatchday"));
        // The group's first legs fall on 13, 14 and 15, then the final on 16.
        assertEquals(List.of(13, 14, 15, 16), matchdays);
    }

    @Test
    public void endedCupIsInTheHistory() throws Exception {
        ActivityComunio main = openCups("anna", "secret1", "Herbstpokal");
        // Archiving ends the cup, so the area offers creation again; tab 1 holds the history.
        confirm(main.findViewById(R.id.archiveCup));
        AppDriver.waitFor(() -> main.findViewById(R.id.createCup) != null);
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> pageTexts(main, MatchDetailFragment.class).contains("Herbstpokal"));
        assertTrue(pageTexts(main, MatchDetailFragment.class).contains("Anna Berg"));
    }

    @Test
    public void deletedCupIsGone() throws Exception {
        ActivityComunio main = openCups("anna", "secret1", "Herbstpokal");
        confirm(main.findViewById(R.id.deleteCup));
        AppDriver.waitFor(() -> main.findViewById(R.id.createCup) != null && main.findViewById(R.id.createCup).isShown());
        assertFalse(AppDriver.visibleTexts(main).contains("Herbstpokal"));
        // Deleting removes the cup without archiving it, so both lists are empty.
        assertEquals(0, app.server.world.list("cups").length());
        assertEquals(0, app.server.world.list("cupArchives").length());
    }

    @Test
    public void aMemberSeesTheCupButCannotEndOrDeleteIt() throws Exception {
        ActivityComunio main = openCups("ben", "secret2", "Herbstpokal");
        List<String> texts = pageTexts(main, CupStandingsFragment.class);
        assertTrue(texts.contains("Herbstpokal"));
        // Neither the archive nor the delete label is among this member's texts.
        assertFalse(texts.contains(main.getString(R.string.archive_cup)) || texts.contains(main.getString(R.string.delete_cup)));
    }

    @Test
    public void cupsStayHiddenWhereTheCommunityHasNone() throws Exception {
        ActivityComunio main = LoginTest.login(app, "carl", "secret3");
        // This user's drawer has no cups item, so openArea finds nothing and returns false.
        assertFalse(AppDriver.openArea(main, R.id.tab_cup));
    }

    @Test
    public void refusedCupShowsTheServersMessage() throws Exception {
        app.server.world.data.put("cups", new JSONArray());
        ActivityComunio main = openEmptyCups();
        ActivityCreateCup wizard = openWizard(main);
        page(wizard, 0).getView().findViewById(R.id.create_cup_all_button).performClick();
        // meanwhile another cup was started
        app.server.world.list("cups").put(new JSONObject().put("community", 501));
        // createCup is called directly, skipping the remaining pages.
        wizard.createCup();
        AppDriver.awaitDialog("A cup is already running in this community");
        // After the refusal the wizard stays open.
        assertFalse(wizard.isFinishing());
    }
}
