/*
 * Builds a cup step by step in a view pager of seven fragment pages, which all read and edit one
 * Tournament object held by the activity, and then turns that tournament into a JSON request and
 * submits it. When the activity is created, a load task fetches the current matchday and the
 * league's managers in the background. It then sets the tournament's slot range, adds each manager
 * as a team and refreshes the first page. Pages report edits through onSettingsChanged, which
 * refreshes only the pages after the sender. createCup walks the groups, the knockout stages and
 * the placements in turn and hands the result to a submit task, which finishes the activity on
 * success or shows the server message on failure. Leaving with teams selected shows a warning
 * once, and the next back or up press leaves.
 */
package de.pelnevan.comuniodroid;

import account.DomainSettings;
import account.ManagerItem;
import app.bookmaker.Tournament;
import app.cup.view.BaseCupFragment;
import app.cup.view.BracketFragment;
import cupview.CupGroupsFragment;
import app.cup.view.CupParticipantsFragment;
import app.cup.view.CupRoundsFragment;
import app.cup.view.CupSummaryFragment;
import app.cup.view.KnockoutFragment;
import app.cup.view.MatchListFragment;
import app.matches.Matchday;
import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.BaseAdActivity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard screen for building a cup: each pager page edits the shared Tournament in cup, and
 * createCup turns it into one request.
 */
public class ActivityCreateCup extends BaseAdActivity {
    /**
     * Filled only by CupPagerAdapter.getItem, keyed by page id, so a page that has not been created yet
     * is absent and lookups can return null.
     */
    SparseArray fragments = new SparseArray();
    /**
     * Page order of the pager: getCount returns its size and getItem maps each position to the id
     * at that index, so the order of this list is the order in which the user steps through the
     * wizard.
     */
    ArrayList pageIds = new ArrayList();
    /**
     * The one tournament shared by every page through getTournament and read by createCup;
     * CupLoadTask fills in its slot range and teams.
     */
    Tournament cup = new Tournament();
    private ViewPager pager;
    /**
     * Set the first time the leave warning appears and never cleared, so every later back or up
     * press leaves without asking again.
     */
    boolean warningShown;

    public ActivityCreateCup() {
        super();
        this.warningShown = false;
        // Keep each id here in step with the branches in CupPagerAdapter.getItem; an id with no branch
        // gets the summary fragment.
        this.pageIds.add(R.id.cup_page_participants);
        this.pageIds.add(R.id.cup_page_rounds);
        this.pageIds.add(R.id.cup_page_matchlist);
        this.pageIds.add(R.id.cup_page_knockout);
        this.pageIds.add(R.id.cup_page_bracket);
        this.pageIds.add(R.id.cup_page_groups);
        this.pageIds.add(R.id.cup_page_summary);
    }

    /**
     * Called once the load task has filled cup, so that the page at index 0 shows the loaded
     * teams; it does nothing if the pager has not created that page yet.
     */
    private void refreshFirstPage() {
        BaseCupFragment page = (BaseCupFragment) this.fragments.get(((Integer) this.pageIds.get(0)).intValue());
        if (page != null) {
            page.refresh();
        }

    }

    /**
     * Builds a JSON array of account type, the community id from the extras and the cup object,
     * in that order, and sends it on a background task.
     */
    public void createCup() {
        Logging.Write("ActivityCreateCup", "sending cup to comunio!");
        try {
            JSONArray request = new JSONArray();

            request.put(de.pelnevan.comuniodroid.AppSession.currentUser.getAccountType());
            request.put(de.pelnevan.comuniodroid.AppSession.currentUser.getExtras().id);

            JSONObject cupData = new JSONObject();

            cupData.put("name", this.cup.getName());
            cupData.put("description", this.cup.getCategory());

            // Each selected team becomes one participant with its id and name and an empty login.
            JSONArray participants = new JSONArray();
            Iterator teamIterator = this.cup.getSelectedTeams().iterator();
            while (teamIterator.hasNext()) {
                Object team = teamIterator.next();

                JSONObject participant = new JSONObject();

                participant.put("id", ((Tournament.Team) team).teamId);
                participant.put("name", ((Tournament.Team) team).name);
                participant.put("login", "");

                participants.put(participant);
            }

            cupData.put("participants", participants);

            cupData.put("matchEvaluation", this.cup.isLocked() ? "GOALS" : "DIFF");
            cupData.put("pointsFactorActive", this.cup.isPublished());

            // Maps each 1-based cup matchday number to a 1-based league matchday. Slot times are
            // stored 0-based, so slot times [4, 5, 7] give {"1":5,"2":6,"3":8}.
            int index = 0;
            JSONObject matchdayAssignment = new JSONObject();
            ArrayList matchdays = this.cup.getSlotTimes();
            while (index < matchdays.size()) {
                matchdayAssignment.put(String.valueOf(index + 1), (Integer) matchdays.get(index) + 1);

                ++index;
            }

            cupData.put("matchdayAssignment", matchdayAssignment);

            JSONObject groupPhase = new JSONObject();

            // One entry per group, with keys "1", "2" and so on, because n is incremented before
            // the put at the end of the loop.
            JSONObject groups = new JSONObject();
            int n = 0;
            int matchday = 0;
            while (n < this.cup.getGroupCount()) {

                JSONObject groupData = new JSONObject();
                Tournament.Group group = this.cup.getGroup(n);
                JSONArray groupTeams = new JSONArray();
                for (int i = 0; i < group.getTeamCount(); ++i) {
                    groupTeams.put(group.getTeam(i).teamId);
                }

                groupData.put("participants", groupTeams);
                JSONObject fixtures = new JSONObject();
                JSONArray firstLegs = new JSONArray();
                // Walks every matchday slot, but only slots below the group's round count carry
                // matches. Round r's matches are sent with the league matchday of slot r plus one,
                // so round 0 with slot time 4 is sent as matchday 5.
                int round = 0;
                while (round < matchdays.size()) {
                    Tournament.Match match;
                    if (round < group.getRoundCount()) {
                        Iterator matchIterator = group.getRound(round).iterator();
                        while (matchIterator.hasNext()) {
                            match = (Tournament.Match) matchIterator.next();

                            JSONObject fixture = new JSONObject();

                            fixture.put("home", match.getHome().teamId);
                            fixture.put("guest", match.getAway().teamId);
                            fixture.put("comunioMatchday", (Integer) matchdays.get(round) + 1);

                            firstLegs.put(fixture);
                        }

                    }

                    ++round;
                }

                fixtures.put("firstLegs", firstLegs);
                // Return legs start after the first-leg slots: with an offset of 3, slot 3 replays
                // round 0 with home and guest swapped, slot 4 replays round 1, and so on up to the
                // last slot.
                int returnOffset = this.cup.getStageMatchCount(Tournament.Stage.group, false);
                if (this.cup.isStageDoubled(Tournament.Stage.group)) {
                    JSONArray returnMatches = new JSONArray();
                    int slot = returnOffset;
                    while (slot < matchdays.size()) {
                        Tournament.Match match;
                        int returnRound = slot - returnOffset;
                        if (returnRound < group.getRoundCount()) {
                            Iterator matchIterator = group.getRound(returnRound).iterator();
                            while (matchIterator.hasNext()) {
                                match = (Tournament.Match) matchIterator.next();
                                JSONObject fixture = new JSONObject();
                                fixture.put("home", match.getAway().teamId);
                                fixture.put("guest", match.getHome().teamId);
                                fixture.put("comunioMatchday", ((Integer) matchdays.get(slot)) + 1);
                                returnMatches.put(fixture);
                            }
                        }

                        ++slot;
                    }

                    fixtures.put("returnMatches", returnMatches);
                }
                groupData.put("fixtures", fixtures);

                ++n;
                // n is incremented before the put, so group keys start at "1" even though getGroup
                // was called with 0.
                groups.put(String.valueOf(n), groupData);
            }

            groupPhase.put("groups", groups);
            groupPhase.put("withReturnMatches", this.cup.isStageDoubled(Tournament.Stage.group));
            // The group-phase matchday amount uses getStageMatchCount with true, while the
            // return-leg offset above uses it with false.
            groupPhase.put("matchdayAmount", this.cup.getStageMatchCount(Tournament.Stage.group, true));
            cupData.put("groupPhase", groupPhase);

            // only the first knockout stage takes its pairings from the cup's own seeds
            Tournament.Stage firstStage = Tournament.Stage.invalid;
            JSONObject koPhase = new JSONObject();

            JSONObject phases = new JSONObject();
            // Stages are visited in enum declaration order. The group stage, stages the cup
            // reports as invalid and disabled stages are skipped, and each remaining stage becomes
            // one entry under its stage key.
            for (Tournament.Stage stage : Tournament.Stage.values()) {
                if (!this.cup.isValidStage(stage) || stage == Tournament.Stage.group || !this.cup.isStageEnabled(stage)) {
                    continue;
                }
                JSONObject phase = new JSONObject();
                phase.put("withReturnMatches", this.cup.isStageDoubled(stage));
                // The value from getByeCount is used as the slot index at which this stage is
                // scheduled: it selects the entry in matchdays, and the league matchday sent is
                // that slot time plus one.
                matchday = this.cup.getByeCount(stage);

                if (firstStage == Tournament.Stage.invalid) {
                    JSONObject legs = new JSONObject();

                    n = 1;
                    int pair;
                    // Pairs consecutive seeds. With four seeds, fixture "1" is seed 0 at home
                    // against seed 1, and fixture "2" is seed 2 against seed 3. Each side carries
                    // the seed's match number and side.
                    for (pair = 0; pair < this.cup.getSeedCount() / 2; ++pair) {
                        JSONObject fixture = new JSONObject();
                        for (index = 0; index < 2; ++index) {
                            JSONObject side = new JSONObject();
                            ArrayList seeds = this.cup.seeds;
                            int seedIndex = pair * 2 + index;
                            side.put("fromGroup", ((Tournament.Seed) seeds.get(seedIndex)).matchNumber);
                            side.put("position", ((Tournament.Seed) this.cup.seeds.get(seedIndex)).side);
                            fixture.put((index == 0 ? "home" : "guest"), side);
                        }

                        fixture.put("comunioMatchday", (Integer) matchdays.get(matchday) + 1);
                        legs.put(String.valueOf(n), fixture);

                        ++n;
                    }

                    phase.put("firstLegs", legs);
                    if (this.cup.isStageDoubled(stage)) {
                        JSONObject returnLegs = new JSONObject();

                        // Return legs are placed getStageMatchCount(stage, false) slots after the
                        // first legs. For example, first legs at slot 5 with a count of 1 give
                        // return legs at slot 6.
                        int returnMatchday = this.cup.getStageMatchCount(stage, false) + matchday;
                        n = 1;
                        for (pair = 0; pair < this.cup.getSeedCount() / 2; ++pair) {
                            JSONObject fixture = new JSONObject();
                            for (index = 0; index < 2; ++index) {
                                JSONObject side = new JSONObject();
                                ArrayList seeds = this.cup.seeds;
                                // Using 1 - index swaps the two seeds of each pair, so the return
                                // leg reverses home and guest while keeping the same fixture
                                // numbers.
                                int seedIndex = pair * 2 + (1 - index);
                                side.put("fromGroup", ((Tournament.Seed) seeds.get(seedIndex)).matchNumber);
                                side.put("position", ((Tournament.Seed) this.cup.seeds.get(seedIndex)).side);
                                fixture.put((index == 0 ? "home" : "guest"), side);
                            }

                            fixture.put("comunioMatchday", (Integer) matchdays.get(returnMatchday) + 1);
                            returnLegs.put(String.valueOf(n), fixture);

                            ++n;
                        }

                        phase.put("returnMatches", returnLegs);
                    }

                    firstStage = stage;
                }
                else {
                    JSONObject legs = new JSONObject();
                    // Every stage after the first takes fixed seeds from Tournament.buildSeeds for
                    // that stage instead of the cup's own seeds, and its fixture count is the
                    // stage's qualifier count.
                    ArrayList stageSeeds = Tournament.buildSeeds(stage);
                    int firstNumber = 1;
                    n = firstNumber;
                    int pair;
                    for (pair = 0; pair < this.cup.getStageQualifierCount(stage, false); ++pair) {
                        JSONObject fixture = new JSONObject();
                        for (index = 0; index < 2; ++index) {
                            JSONObject side = new JSONObject();
                            int seedIndex = pair * 2 + index;
                            side.put("fromGroup", ((Tournament.Seed) stageSeeds.get(seedIndex)).matchNumber);
                            side.put("position", ((Tournament.Seed) stageSeeds.get(seedIndex)).side);
                            fixture.put((index == 0 ? "home" : "guest"), side);
                        }

                        fixture.put("comunioMatchday", (Integer) matchdays.get(matchday) + 1);
                        legs.put(String.valueOf(n), fixture);

                        ++n;
                    }

                    phase.put("firstLegs", legs);
                    if (this.cup.isStageDoubled(stage)) {
                        JSONObject returnLegs = new JSONObject();

                        // The same scheduling as the first stage: return legs sit
                        // getStageMatchCount(stage, false) slots after this stage's first-leg
                        // slot.
                        int returnMatchday = this.cup.getStageMatchCount(stage, false) + matchday;
                        n = firstNumber;
                        for (pair = 0; pair < this.cup.getStageQualifierCount(stage, false); ++pair) {
                            JSONObject fixture = new JSONObject();
                            for (index = 0; index < 2; ++index) {
                                JSONObject side = new JSONObject();
                                int seedIndex = pair * 2 + (1 - index);
                                side.put("fromGroup", ((Tournament.Seed) stageSeeds.get(seedIndex)).matchNumber);
                                side.put("position", ((Tournament.Seed) stageSeeds.get(seedIndex)).side);
                                fixture.put((index == 0 ? "home" : "guest"), side);
                            }

                            fixture.put("comunioMatchday", (Integer) matchdays.get(returnMatchday) + 1);
                            returnLegs.put(String.valueOf(n), fixture);

                            ++n;
                        }

                        phase.put("returnMatches", returnLegs);
                    }
                }

                phases.put(Tournament.toStageKey(stage), phase);
            }

            koPhase.put("phases", phases);
            koPhase.put("firstKoRoundFixturesEdited", true);
            cupData.put("koPhase", koPhase);
            // The edited flag is sent both inside koPhase and at the top level of the cup object.
            cupData.put("firstKoRoundFixturesEdited", true);

            // The first enabled stage in the order round of 16, quarter, semi, final names the
            // first knockout round; if none is enabled, the key is left out.
            if(this.cup.isStageEnabled(Tournament.Stage.roundof16)) {
                cupData.put("firstKoRound", "eightfinal");
            }
            else if(this.cup.isStageEnabled(Tournament.Stage.quarter)) {
                cupData.put("firstKoRound", "quarterfinal");
            }
            else if(this.cup.isStageEnabled(Tournament.Stage.semi)) {
                cupData.put("firstKoRound", "semifinal");
            }
            else if(this.cup.isStageEnabled(Tournament.Stage.finals)) {
                cupData.put("firstKoRound", "final");
            }

            JSONObject awards = new JSONObject();
            Tournament.Placement[] placements = Tournament.Placement.values();
            int placementCount = placements.length;
            // Only placements with a positive count are sent, each under its toPlacementKey name.
            for (n = 0; n < placementCount; ++n) {
                Tournament.Placement placement = placements[n];
                if(this.cup.getPlacementCount(placement) > 0) {
                    awards.put(Tournament.toPlacementKey(placement), this.cup.getPlacementCount(placement));
                }
            }

            cupData.put("awards", awards);


            request.put(cupData);

            // Sending happens on a background task, and CupSubmitTask's result handling decides
            // whether the activity closes.
            new CupSubmitTask(this, request).execute2();

        }
        catch (JSONException e) {
            // A JSON failure is only logged, so nothing is sent and the user sees no dialog.
            Logging.Write("ActivityCreateCup", "exception");
        }


    }

    public void goToNextPage() {
        // ViewPager clamps the index, so calling this on the last page keeps the user there, and
        // going back from the first page does the same.
        this.pager.setCurrentItem(this.pager.getCurrentItem() + 1);
    }

    public void goToPreviousPage() {
        this.pager.setCurrentItem(this.pager.getCurrentItem() - 1);
    }

    public Tournament getTournament() {
        return this.cup;
    }

    // Refreshes every page that comes after the given one.
    public void onSettingsChanged(BaseCupFragment activity) {
        // found becomes 1 once the sender is reached. Pages before the sender, the sender itself
        // and pages the pager has not created are all skipped.
        int found = 0;
        Iterator iterator = this.pageIds.iterator();
        while (iterator.hasNext()) {
            Object pageId = iterator.next();
            BaseCupFragment page = (BaseCupFragment) this.fragments.get(((Integer) pageId).intValue());
            if (page != activity) {
                if (page != null) {
                    if (found == 0) {
                        continue;
                    }
                    page.refresh();
                }
            } else {
                found = 1;
            }
        }

    }

    // Shows the server's answer to a failed submit.
    void showErrorDialog() {
        ComunioDialogFragment.showServerMessage(this, ComdroidApi.lastMessage);
    }

    @Override
    public void onBackPressed() {
        // Leaves at once if the warning was already shown or no team is selected; otherwise the
        // first press only shows the warning.
        if (this.warningShown || this.cup.getSelectedTeamCount() <= 0) {
            super.onBackPressed();
        } else {
            this.warningShown = true;
            ComunioDialogFragment.showDialog(this, R.string.CupWarningLeave);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_create_cup);

        // The adapter is built on the support fragment manager, and its getItem registers each
        // created page in fragments.
        CupPagerAdapter adapter = new CupPagerAdapter(this.getSupportFragmentManager());
        this.pager = (ViewPager) this.findViewById(R.id.create_cup_pager);
        this.pager.setAdapter(adapter);

        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));

        this.setupActionBar(true, true);

        // The user check comes after the pager and toolbar are set up; without a user the activity
        // closes before any task starts.
        if (AppSession.currentUser == null) {
            this.setResult(0);
            this.finish();
            return;
        }

        // A team count of zero is only logged, and loading still goes ahead.
        if(DomainSettings.getTeamCount(AppSession.currentUser.getDomain()) == 0) {
            Logging.Write("ActivityCreateCup", "no cup available");
        }

        super.setResult(0);

            // Loading runs last, after the result has been set, so a back press during loading
            // returns that result.
            new CupLoadTask(this).execute2();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies the same rule as onBackPressed to key code 4. Returning true consumes the key so
        // the activity stays open; every other case goes to the base handler.
        if (keyCode == 4 && !this.warningShown && this.cup.getSelectedTeamCount() > 0) {
            this.warningShown = true;
            ComunioDialogFragment.showDialog(this, R.string.CupWarningLeave);
            Logging.Write("ActivityCreateCup", "warning");
        } else {
            Logging.Write("ActivityCreateCup", "no warning");
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button follows the same one-time warning rule; once the warning has
        // been shown, or when no team is selected, the base handler runs.
        if(item.getItemId() == android.R.id.home) {
            if(!this.warningShown && this.cup.getSelectedTeamCount() > 0) {
                this.warningShown = true;
                ComunioDialogFragment.showDialog(this, R.string.CupWarningLeave);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    // loads the current matchday and the team members, then fills the cup with them
    private static class CupLoadTask extends ActivityFragmentTask {
        /**
         * Records whether onPreExecute ran the base progress handling, so that onPostExecute pairs
         * with it.
         */
        boolean showProgress;

        public CupLoadTask(BaseAdActivity activity) {
            super(activity);
            this.showProgress = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (getActivity() == null) {
                return null;
            }
            // The current matchday is fetched only while sessionData is empty. A null result ends
            // the task early, and onPostExecute then finds no data and only logs.
            if(AppSession.sessionData.isEmpty()) {
                Matchday matchday = ComdroidApi.fetchCurrentGames();
                if(matchday == null) {
                    return null;
                }
                AppSession.sessionData.insertEntry(matchday, true);
            }

            ComdroidApi.fetchTeamMembers();

            if(AppSession.teamNames == null) {
                String response = ComdroidApi.requestTeamMembers();

                try {
                    new JSONObject(response);
                }
                catch (Exception e) {
                    Logging.Write("ActivityCreateCup", "fuck");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The base post-execute runs only when the base pre-execute ran, keeping the two
            // paired.
            if(showProgress) {
                super.onPostExecute(result);
            }

            ActivityCreateCup activity = (ActivityCreateCup) this.getActivity();
            // The activity may be gone by the time the task ends; then nothing is applied.
            if(activity == null) {
                return;
            }

            ArrayList teams = AppSession.teamNames;
            if(teams != null && !teams.isEmpty()) {
                AbstractCollection matchdays = AppSession.sessionData;
                if(matchdays != null && !matchdays.isEmpty()) {
                    int teamCount = DomainSettings.getTeamCount(AppSession.currentUser.getDomain());
                    int matchdayNumber = AppSession.sessionData.getCurrentId();

                    // The slot range is passed 0-based: on league matchday 10 with a team count of
                    // 18, this calls setSlotRange(9, 17).
                    activity.cup.setSlotRange(matchdayNumber - 1, teamCount - 1);

                    // Each loaded manager is added to the cup as a team before the first page is
                    // refreshed.
                    Iterator iterator = AppSession.teamNames.iterator();
                    while(iterator.hasNext()) {
                        Object team = iterator.next();
                        activity.cup.addTeam(((ManagerItem) team));
                    }

                    activity.refreshFirstPage();
                    return;
                }
            }

            // Reached when either the team list or the session data is missing or empty; the cup
            // is left unchanged.
            Logging.Write("ActivityCreateCup", "error loading informations for cup");
        }

        @Override
        protected void onPreExecute() {
            boolean show = true;
            // Progress is shown unless session data and the transfer list are both already loaded.
            if(!AppSession.sessionData.isEmpty() && AppSession.transferList != null && !AppSession.transferList.isEmpty()) {
                show = false;
            }
            this.showProgress = show;
            if(show) {
                super.onPreExecute();
            }
        }
    }
    /**
     * Sends the finished request on a background thread and acts on the outcome on the UI thread.
     */
    private static class CupSubmitTask extends ActivityFragmentTask {
        JSONArray cupJson;
        /**
         * Stays false unless saveCupSettings returns true, including when the activity was gone
         * before sending.
         */
        boolean success;

        public CupSubmitTask(BaseAdActivity activity, JSONArray json) {
            super(activity);
            this.success = false;
            this.cupJson = json;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityCreateCup activity = (ActivityCreateCup) getActivity();
            if (activity == null) {
                return null;
            }

            this.success = ComdroidApi.saveCupSettings(activity, cupJson);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The base post-execute runs first, even when the activity is gone.
            super.onPostExecute(result);
            ActivityCreateCup activity = (ActivityCreateCup) this.getActivity();
            if(activity == null) {
                return;
            }

            // On success the result is set to 1 and the activity closes; otherwise the activity
            // stays open and shows the server's message.
            if(this.success) {
                activity.setResult(1);
                activity.finish();
            }
            else {
                activity.showErrorDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * FragmentStatePagerAdapter may destroy pages and call getItem again later, which replaces the
     * entry in fragments with the new fragment.
     */
    public class CupPagerAdapter extends FragmentStatePagerAdapter {
        CupPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return ActivityCreateCup.this.pageIds.size();
        }

        @Override
        public Fragment getItem(int position) {
            BaseCupFragment fragment;
            int pageId = ((Integer) ActivityCreateCup.this.pageIds.get(position)).intValue();
            if(pageId == R.id.cup_page_participants) {
                fragment = new CupParticipantsFragment();
            }
            else if(pageId == R.id.cup_page_rounds) {
                fragment = new CupRoundsFragment();
            }
            else if(pageId == R.id.cup_page_matchlist) {
                fragment = new MatchListFragment();
            }
            else if(pageId == R.id.cup_page_knockout) {
                fragment = new KnockoutFragment();
            }
            else if(pageId == R.id.cup_page_bracket) {
                fragment = new BracketFragment();
            }
            else if(pageId == R.id.cup_page_groups) {
                fragment = new CupGroupsFragment();
            }
            else {
                fragment = new CupSummaryFragment();
            }

             // This registration is what lets refreshFirstPage and onSettingsChanged reach the
             // page.
             ActivityCreateCup.this.fragments.put(pageId, fragment);

            return fragment;
        }
    }

}
