/*
 * Shows the user's own team in three tabs: a player list, a playfield where lineup slots and
 * substitute slots are tapped to choose players, and a schedule of gamedays. LoadInBackground
 * fetches the team through ComunioParser into State.ownTeam, keeps cloned copies in backup and
 * merges the current games into State.playingSchedule; FillPlayersTask runs it off the UI thread
 * on resume. Tapping a slot starts ActivityChooseLineupItem, and onActivityResult flips the
 * inlineup or substitute flags on the Player objects and redraws both fragments. Static fields
 * (own, backup, lineupchanged, systemchanged, lineupLayouts, the two fragment references and one
 * ProgressDialog) are shared by the activity, its fragments and tasks. Saving turns the flags into
 * slot strings that ChangeCompleteLineup sends through ComunioParser.
 */
package de.pelnevan.comuniodroid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.ActivityBaseTab;
import de.pelnevan.comuniodroid.predictiongame.Matchday;
import de.infonline.lib.IOLEventType;

import java.util.ArrayList;

/**
 * Activity hosting the tabs; most state lives in static fields so the static fragment classes and
 * the activity's inner tasks can reach the same lists and flags.
 */
public class ActivityLineup extends ActivityBaseTab {
    /**
     * The four position codes double as request codes and as the "pos" extra of OnClickLineup, so
     * a chooser result arrives under the position that opened it.
     */
    public static final int GETSTR = 0;
    public static final int GETMID = 1;
    public static final int GETDEF = 2;
    public static final int GETGOA = 3;
    /**
     * Request code for the formation chooser started by OnClickSystem; its result carries the
     * chosen string in "choice".
     */
    public static final int GETSYSTEM = 4;
    /**
     * Request code used when ActivityManageOffer is opened from the player list; its OK result
     * forces a reload of the team.
     */
    public static final int UPDATESUBSTITUTE = 5;

    final static int serverError = 2;
    private final static String TAG = "comactivitylineup";

    /**
     * Single dialog shared by every task here; each task overwrites it in onPreExecute and sets it
     * back to null after dismissing, and onDestroy dismisses whatever is showing.
     */
    private static ProgressDialog pd = null;

    /**
     * Set when the class loads and set again in FillLineupView; UpdateArrays reads this reference
     * rather than State.ownTeam.
     */
    static ArrayList<Player> own = State.ownTeam;
    /**
     * Filled with clones in LoadInBackground, so edits to the live Player objects do not reach it;
     * RevertTeam copies it back.
     */
    static ArrayList<Player> backup = null; // backup in case user reverts action
    /**
     * Set by any slot or formation change and cleared after a save or after the Back warning has
     * been shown once.
     */
    static boolean lineupchanged = false;
    /**
     * When set, a save first sends lineupsystem to the server before the slot string.
     */
    static boolean systemchanged = false;
    /**
     * Seven rows in a fixed order built by FillLineupView: 0 and 1 strikers, 2 and 3 midfield, 4
     * and 5 defence, 6 goalie. The "lid" extra returned by the chooser is an index into this list.
     */
    static ArrayList<LinearLayout> lineupLayouts = new ArrayList<LinearLayout>();
    /**
     * True forces LoadInBackground to fetch again; it is cleared by the first load and set again
     * after ActivityManageOffer returns OK.
     */
    private boolean update = true;
    /**
     * Kept so onResume starts no second FillPlayersTask while one is still running, and so
     * onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Void> asynctask = null;
    protected int playerid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INFOnlineWrapper.onActivityStart();
        INFOnlineWrapper.logEvent(IOLEventType.ViewAppeared, "Lineup");
    }

    @Override
    public void onStop() {
        InfonlineLineupLeave();
        INFOnlineWrapper.onActivityStop();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && lineupchanged) {
            DialogAlert.showDialog(this, R.attr.dialogLineupNotSaved);
            lineupchanged = false;
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before any list is refilled so the player objects compare in that sort mode.
        Player.sortMode = 1;

        // Starts a load only once the base class reports finalized and when no earlier task exists
        // or it has finished, so repeated resumes do not stack loads and dialogs.
        if (finalized && (asynctask == null
                || asynctask.getStatus() == AsyncTask.Status.FINISHED)) {
            asynctask = new FillPlayersTask();
            asynctask.execute();

            Logging.Write(TAG, "resume1");
        }
    }

    static OwnPlayersFragment lineupFragment = null;
    static OwnPlayersFragment playersFragment = null;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case GETSTR:
                case GETMID:
                case GETDEF:
                case GETGOA:
                    // id is the chosen player, oldid the player the slot held before, bid the slot
                    // index and lid the row index, or -1 for a substitute slot.
                    final int id = data.getIntExtra("id", 0);
                    final int oldid = data.getIntExtra("oldid", 0);
                    final int bid = data.getIntExtra("bid", 0);
                    final int lid = data.getIntExtra("lid", 0);

                    // Non-negative lid means a playfield slot inside lineupLayouts; -1 comes from
                    // the substitute slots built by createSubstituteSelection.
                    if (lid >= 0) {
                        // createSelection gives each badge its slot index as view id, so bid finds
                        // the badge inside row lid; slot 3 and later live in the second row of a
                        // position.
                        final View b = lineupLayouts.get(lid).findViewById(bid);
                        Logging.Write(TAG, "numbers: " + id + " " + oldid + " "
                                + bid + " " + lid);

                        if (b != null) {

                            lineupchanged = true;
                            Logging.Write(TAG, "CHANGED");

                            // Three cases. A different player replaces the old one; the same
                            // nonzero player chosen again empties the slot; an empty slot gets the
                            // chosen player unless id is also 0. ChangeTag stores the new occupant
                            // so the next launch sends it as "curid".
                            if (oldid != 0 && oldid != id) {
                                Player p = State.getPlayerFromOwnTeam(oldid);
                                Player p2 = State.getPlayerFromOwnTeam(id);
                                p.inlineup = false;
                                p2.inlineup = true;
                                p2.updateBatch(this, b);
                                ((OnClickLineup) b.getTag()).ChangeTag(id);
                            } else if (oldid != 0) {
                                Player p = State.getPlayerFromOwnTeam(oldid);
                                p.inlineup = false;
                                Player.unsetBatch(this, b);
                                ((OnClickLineup) b.getTag()).ChangeTag(0);
                            } else {
                                if (oldid != id) {
                                    Player p = State.getPlayerFromOwnTeam(id);
                                    p.inlineup = true;
                                    p.updateBatch(this, b);
                                    ((OnClickLineup) b.getTag()).ChangeTag(id);
                                }
                            }
                            // The position lists are rebuilt from the flags so a later save sends
                            // the current picks, and the player list is redrawn so lineup
                            // highlighting follows.
                            lineupFragment.UpdateArrays();

                            playersFragment.FillPlayersListView();
                        }
                    } else {
                        Logging.Write(TAG, "numbers: " + id + " " + oldid + " "
                                + bid + " " + lid);
                        // Substitute badges carry view id bid + 100, as set in
                        // createSubstituteSelection. The same replace or remove logic as above
                        // runs on the substitute flag; when id and oldid are both 0 nothing
                        // changes and lineupchanged stays as it was.
                        View v = findViewById(R.id.substitutelayout);
                        View b = v.findViewById(bid+100);
                        if (id != oldid) {
                            if (oldid != 0) {
                                State.getPlayerFromOwnTeam(oldid).substitute = false;
                            }
                            Player p = State.getPlayerFromOwnTeam(id);
                            p.substitute = true;
                            p.updateBatch(this, b);
                            ((OnClickLineup) b.getTag()).ChangeTag(id);
                            lineupchanged = true;
                            playersFragment.FillPlayersListView();
                        }
                        else if (oldid != 0) {
                            State.getPlayerFromOwnTeam(oldid).substitute = false;
                            Player.unsetBatch(this, b);
                            ((OnClickLineup) b.getTag()).ChangeTag(0);

                            lineupchanged = true;
                            playersFragment.FillPlayersListView();
                        }
                    }

                    break;

                case GETSYSTEM:
                    // The string is dash-separated counts, for example "4-4-2", parsed by
                    // ChangeSystem.
                    String system = data.getStringExtra("choice");
                    lineupFragment.ChangeSystem(system);
                    break;

                case UPDATESUBSTITUTE:
                    // Setting update makes the next LoadInBackground fetch again; calling onResume
                    // starts FillPlayersTask if none is running.
                    update = true;
                    this.onResume();
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (pd != null) {
            if (pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        }

        if (asynctask != null)
            asynctask.cancel(true);

        super.onDestroy();
    }


    /**
     * True while the playfield tab is shown, so the disappear event is logged once for each
     * appearance.
     */
    private boolean isInLineupView = false;

    @Override
    protected void HandleTabChanged(int tabnum) {
        Logging.Write(TAG, "ontab select " + tabnum);
        if (tabnum == 1) {
            isInLineupView = true;
            INFOnlineWrapper.logEvent(IOLEventType.ViewAppeared, "LineupPlayfield");
            findViewById(R.id.AdBar).setVisibility(View.GONE);
        } else {
            isInLineupView = false;
            findViewById(R.id.AdBar).setVisibility(View.VISIBLE);
            InfonlineLineupLeave();
        }
    }

    /**
     * Called from both the tab change and onStop; the flag check keeps the two paths from logging
     * the same leave event twice.
     */
    private void InfonlineLineupLeave() {
        if (isInLineupView) {
            isInLineupView = false;
            INFOnlineWrapper.logEvent(IOLEventType.ViewDisappeared, "LineupPlayfield");
        }
    }

    /**
     * Delegates to the lineup fragment and does nothing before FillTabs has created it.
     */
    public void SaveCompleteLineup() {
        if (lineupFragment != null)
            lineupFragment.SaveCompleteLineup();
    }

    public void RevertTeam() {
        if (lineupFragment != null)
            lineupFragment.RevertTeam();
    }

    @Override
    public boolean FillTabs() {
        playersFragment = new ActivityLineup.OwnPlayersFragmentPlayers(this);
        AddFragment(R.string.ViewPlayers, playersFragment);

        lineupFragment = new ActivityLineup.OwnPlayersFragmentLineup(this);
        AddFragment(R.string.ViewLineup, lineupFragment);

        AddFragment(R.string.ViewNextGames, new ActivityLineup.NextGamesFragment(this));

        return true;
    }

    @Override
    public boolean LoadInBackground() {
        if (State.ownTeam == null || update) {
            update = false; // no need to update more than once
            ComunioParser.GetOwnPlayers();
            if (ComunioParser.isLoggedIn == false) return false;

            // A new backup is built on each fetch, so RevertTeam goes back to the last state
            // loaded from the server.
            backup = new ArrayList<Player>();

            if (State.ownTeam != null) {

                try {
                    for (int i = 0; i < State.ownTeam.size(); i++) {
                        backup.add((Player) State.ownTeam.get(i).clone());
                    }
                } catch (CloneNotSupportedException e) {

                }
            }

            // The current games are merged into the shared schedule so NextGamesFragment can show
            // them without another request.
            Matchday md = ComunioParser.GetCurrentGames();
            if (md != null)
                State.playingSchedule.Merge(md);
        }
        return true;
    }

    @Override
    public boolean PostFillTabs() {
        if (playersFragment != null)
            playersFragment.FillPlayersListView();

        return true;
    }

    /**
     * Shows one gameday from State.playingSchedule with previous and next buttons, reusing days
     * already merged and downloading the others through GetGamedayTask.
     */
    public static class NextGamesFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
        private static ActivityLineup parent;
        /**
         * Event ids of the neighbouring days and the number of the day shown, taken from the
         * displayed Matchday and read by onClick.
         */
        private int previd = 0;
        private int nextid = 0;
        private int curday = 0;

        @SuppressWarnings("unused") // for Android framework
        public NextGamesFragment() {}

        public NextGamesFragment(ActivityLineup parent) {
            NextGamesFragment.parent = parent;
        }

        @Override
        public void onResume() {
            super.onResume();
            // -1 asks FillView for the schedule's current index.
            FillView(-1);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.defaultview, container, false);
            // Both list tabs inflate the same layout, so each renames its wrapper to a distinct
            // id; this tab uses IdContentWrapper3, which lets FillView find it through the
            // activity.
            v.findViewById(R.id.ScrollContentWrapper).setId(
                    ActivityBase.IdContentWrapper3);
            return v;
        }

        private void FillView(int pos) {
            // Looks the wrapper up through the activity first and falls back to this fragment's
            // own view, renaming it so the next lookup succeeds.
            parent = (ActivityLineup) this.getActivity();
            LinearLayout ll = (LinearLayout) getActivity().findViewById(
                    IdContentWrapper3);
            if (ll == null) {
                ll = (LinearLayout) getView().findViewById(R.id.ScrollContentWrapper);
                if (ll == null) return;
                else
                    ll.setId(IdContentWrapper3);
            }
            ll.removeAllViews();

            ViewGroup header = (ViewGroup) View.inflate(parent,
                    R.layout.predictionheader, null);

            // With an empty schedule pos stays -1, and the list is left cleared with no header.
            if (pos == -1 && State.playingSchedule.size() > 0)
                pos = State.playingSchedule.GetCurrentIndex();

            if (pos != -1) {
                curday = State.playingSchedule.get(pos).gameday;

                ArrayList<de.pelnevan.comuniodroid.predictiongame.Match> md =
                        State.playingSchedule.get(pos).matches;

                // A day without matches shows placeholder text and keeps both buttons hidden.
                if (md == null) {
                    TextView tv = (TextView) header.findViewById(R.id.TextEvent);
                    tv.setText("Next Games not available");
                    tv = (TextView) header.findViewById(R.id.TextEvent2);
                    tv.setText("");
                } else {
                    TextView tv = (TextView) header.findViewById(R.id.TextEvent);
                    tv.setText(curday + ". " +
                            parent.getResources().getString(R.string.Gameday));
                    tv = (TextView) header.findViewById(R.id.TextEvent2);
                    tv.setText(State.playingSchedule.get(pos).dates);
                }
                // for both cases use the second TextView
                TextView tv = (TextView) header.findViewById(R.id.TextEvent2);
                // Styling applies to the second line in both cases, whether it holds the dates or
                // is empty.
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setTextSize(14);
                tv.setTextColor(parent.getResources().getColor(R.drawable.stdtextcolor));
                ll.addView(header);

                // in the 2 cases, the buttons next/prev need to be hidden
                ImageButton b = (ImageButton) header.findViewById(R.id.ButtonPrev);
                b.setVisibility(View.GONE);
                b = (ImageButton) header.findViewById(R.id.ButtonNext);
                b.setVisibility(View.GONE);
                
                // Buttons reappear only for a neighbour whose event id is positive, so the first
                // or last known day shows no button on that side.
                if (md != null) {
                    previd = State.playingSchedule.get(pos).event_prev_id;
                    nextid = State.playingSchedule.get(pos).event_next_id;

                    if (previd > 0) {
                        b = (ImageButton) header.findViewById(R.id.ButtonPrev);
                        b.setVisibility(View.VISIBLE);
                        b.setOnClickListener(this);
                    }
                    if (nextid > 0) {
                        b = (ImageButton) header.findViewById(R.id.ButtonNext);
                        b.setVisibility(View.VISIBLE);
                        b.setOnClickListener(this);
                    }

                    int i = 0;
                    View mview;
                    for (de.pelnevan.comuniodroid.predictiongame.Match curmatch : md) {
                        mview = curmatch.CreateLayout(parent, false);
                        // Rows alternate by index: even rows light, odd rows dark.
                        if (i % 2 == 0)
                            mview.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
                        else
                            mview.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
                        i++;

                        ll.addView(mview);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ButtonNext) {
                // first check if we already have it
                for (int i = 0; i < State.playingSchedule.size(); i++) {
                    if ((nextid == State.playingSchedule.get(i).event_id ||
                            curday + 1 == State.playingSchedule.get(i).gameday) &&
                            State.playingSchedule.get(i).gotAsEvent)
                    {
                        FillView(i);
                        Logging.Write(TAG, "found id, not downloading");
                        return;
                    }
                }
                // need to download
                parent.new GetGamedayTask(this, nextid).execute();
            }
            if (v.getId() == R.id.ButtonPrev) {
                // first check if we already have it
                for (int i = 0; i < State.playingSchedule.size(); i++)
                    if ((previd == State.playingSchedule.get(i).event_id ||
                            curday - 1 == State.playingSchedule.get(i).gameday) &&
                            State.playingSchedule.get(i).gotAsEvent)
                    {
                        FillView(i);
                        Logging.Write(TAG, "found id, not downloading");
                        return;
                    }
                // need to download
                parent.new GetGamedayTask(this, previd).execute();
            }
        }
    }

    /**
     * Downloads one gameday by event id, marks it gotAsEvent so later clicks reuse it, merges it
     * into the schedule and shows the index Merge returns.
     */
    private class GetGamedayTask extends AsyncTask<Void, Void, Void> {
        int eventid = 0;
        NextGamesFragment parent = null;

        Matchday md = null;

        GetGamedayTask(NextGamesFragment parent, int eventid) {
            this.eventid = eventid;
            this.parent = parent;
        }

        @Override
        protected void onPreExecute() {
            // Shares the activity's static dialog with the other tasks.
            pd = ProgressDialog.show(ActivityLineup.this, "",
                    getResources().getString(R.string.LoadingDialog), true);

        }

        @Override
        protected Void doInBackground(Void... params) {
            md = ComunioParser.GetGamesByEventId(eventid);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Exceptions from dismiss are swallowed so the merge below still runs.
                if (pd != null)
                    pd.dismiss();
            } catch (Exception e) {
                // ignore
            }

            // When the fetch returns nothing, only the dialog is closed and the view keeps the day
            // already shown.
            if (md != null) {
                md.gotAsEvent = true;
                int mergedIdx = State.playingSchedule.Merge(md);
                parent.FillView(mergedIdx);
            }

            pd = null;
        }
    }

    /**
     * Tab showing the player list; the parent argument is not used, and the no-argument
     * constructor gives the framework the same showType.
     */
    public static class OwnPlayersFragmentPlayers extends OwnPlayersFragment {
        public OwnPlayersFragmentPlayers(ActivityLineup parent) {
            super(OwnPlayersFragment.showPlayers);
        }

        public OwnPlayersFragmentPlayers() {
            super(OwnPlayersFragment.showPlayers);
        }
    }

    /**
     * Tab showing the playfield, built the same way with showType set to showLineup.
     */
    public static class OwnPlayersFragmentLineup extends OwnPlayersFragment {
        public OwnPlayersFragmentLineup(ActivityLineup parent) {
            super(OwnPlayersFragment.showLineup);
        }

        public OwnPlayersFragmentLineup() {
            super(OwnPlayersFragment.showLineup);
        }
    }

    /**
     * One class serves both tabs, with showType choosing layout and fill method; for the playfield
     * it also keeps per-position lists of the players marked inlineup, which drive both the badges
     * and the save.
     */
    public static class OwnPlayersFragment extends Fragment {
        public static final int showPlayers = 1;
        public static final int showLineup = 2;
        private int showType = showPlayers;

        /**
         * Root view inflated in onCreateView; the fill methods look their rows and wrappers up
         * inside it.
         */
        View myView;

        Button systembutton = null;
        Button savebutton = null;

        /**
         * Index i in each list fills slot i of that position in createSelection and takes the next
         * free number in ChangeCompleteLineup.
         */
        ArrayList<Player> lineupstrikers = new ArrayList<Player>();
        ArrayList<Player> lineupmidfielders = new ArrayList<Player>();
        ArrayList<Player> lineupdefenders = new ArrayList<Player>();
        ArrayList<Player> lineupgoalies = new ArrayList<Player>();

        ArrayList<Player> lineupsubstitutes = new ArrayList<Player>();

        /**
         * Last formation chosen; it stays empty until ChangeSystem runs and is sent on save only
         * when systemchanged is set.
         */
        public String lineupsystem = "";

        public OwnPlayersFragment(int showType) {
            this.showType = showType;
        }

        @Override
        public void onResume() {
            super.onResume();
            Logging.Write(TAG, "on resume");
            if (showType == showPlayers)
                FillPlayersListView();
            if (showType == showLineup)
                FillLineupView();
        }

        // Content to be put into the Players tab
        private View ShowPlayers(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // IdContentWrapper1 keeps this wrapper apart from the identical one in the schedule
            // tab.
            myView = inflater.inflate(R.layout.defaultview, container, false);
            myView.findViewById(R.id.ScrollContentWrapper).setId(IdContentWrapper1);
            return myView;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == RESULT_OK) {
                Logging.Write(TAG, "on result 2 " + requestCode);
            }
        }

        /**
         * Rebuilds the list from State.ownTeam. It returns false when detached or when no wrapper
         * is found, and true otherwise, including for a null team, which leaves the list empty.
         */
        public boolean FillPlayersListView() {
            ActivityLineup parent = (ActivityLineup) getActivity();
            if (parent == null)
                return false;

            LinearLayout scroller = (LinearLayout) parent.findViewById(IdContentWrapper1);
            if (scroller == null) {
                scroller = (LinearLayout) myView.findViewById(R.id.ScrollContentWrapper);
                if (scroller == null) return false;
                else
                    scroller.setId(IdContentWrapper1);
            }
            scroller.removeAllViews();

            if (State.ownTeam == null)
                return true;
            ArrayList<Player> p = State.ownTeam;
            final int size = State.ownTeam.size();
            // Starts at inv so the first player gets a heading; after that a heading is added
            // whenever the position differs from the previous player's, so a position that comes
            // back later gets a second heading.
            Player.pos lastpos = Player.pos.inv;

            for (int i = 0; i < size; i++) {
                Player curp = p.get(i);
                if (lastpos != curp.position) {
                    lastpos = curp.position;
                    TextView tv = new TextView(parent);
                    curp.SetTextFromPosition(tv);
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setTextSize(14);
                    tv.setTextColor(parent.getResources().getColor(R.drawable.stdtextcolor));
                    tv.setBackgroundResource(R.drawable.listborder);
                    scroller.addView(tv);
                }
                final View curfull = curp.getAsPlayerListLayout(parent);

                if (curfull == null) continue;
                
                View cur = curfull.findViewById(R.id.ColorSwitch);
                // Lineup players get yellow alternating rows, substitutes their own colour and the
                // others plain alternation; the gray for players on the market is set last and so
                // overrides all three.
                if (curp.inlineup) {
                    if (i % 2 == 0)
                        cur.setBackgroundResource(R.drawable.tablelightyellow);
                    else
                        cur.setBackgroundResource(R.drawable.tabledarkyellow);
                } else if (curp.substitute)
                    cur.setBackgroundResource(R.drawable.tablesubstitute);
                else
                if (i % 2 == 0)
                    cur.setBackgroundResource(R.drawable.tablelight);
                else
                    cur.setBackgroundResource(R.drawable.tabledark);
                if (curp.onmarket)
                    cur.setBackgroundResource(R.drawable.tablegray);
                // A value of 0 hides the value field rather than showing zero.
                if (curp.value == 0)
                    cur.findViewById(R.id.PlayerValue).setVisibility(View.GONE);
                // Opens ActivityManageOffer for the player at index arrayid of State.ownTeam; it
                // is started from the activity with UPDATESUBSTITUTE, so returning OK reloads the
                // team.
                class OnClickPlayer implements View.OnClickListener {
                    private int arrayid = 0;

                    public OnClickPlayer(int arrayid) {
                        this.arrayid = arrayid;
                    }

                    @Override
                    public void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), ActivityManageOffer.class);
                        myIntent.putExtra("arrayid", arrayid);
                        myIntent.putExtra("fromLineup", true);
                        getActivity().startActivityForResult(myIntent,
                                ActivityLineup.UPDATESUBSTITUTE);
                    }
                }
                int myValue = i;

                cur.setOnClickListener(new OnClickPlayer(myValue));
                scroller.addView(curfull);
            }

            return true;
        }

        /**
         * Rebuilds the playfield: collects the seven rows, wires the formation and save buttons,
         * sorts the flagged players into position lists, sets the background for the game type,
         * lays out the badges, then the substitute row.
         */
        private void FillLineupView() {
            ActivityLineup.lineupLayouts.clear();

            ActivityLineup parent = (ActivityLineup) getActivity();
            if (parent == null)
                return;

            // The order of these adds fixes the row indices used by createSelection and by the
            // "lid" extra.
            if (ActivityLineup.lineupLayouts.isEmpty()) {
                ActivityLineup.lineupLayouts
                        .add((LinearLayout) myView
                                .findViewById(R.id.LineupStriker1));
                ActivityLineup.lineupLayouts
                        .add((LinearLayout) myView
                                .findViewById(R.id.LineupStriker2));
                ActivityLineup.lineupLayouts
                        .add((LinearLayout) myView
                                .findViewById(R.id.LineupMidfield1));
                ActivityLineup.lineupLayouts
                        .add((LinearLayout) myView
                                .findViewById(R.id.LineupMidfield2));
                ActivityLineup.lineupLayouts
                        .add((LinearLayout) myView
                                .findViewById(R.id.LineupDefender1));
                ActivityLineup.lineupLayouts
                        .add((LinearLayout) myView
                                .findViewById(R.id.LineupDefender2));
                ActivityLineup.lineupLayouts
                        .add((LinearLayout) myView
                                .findViewById(R.id.LineupGoalie1));

                systembutton = (Button) myView.findViewById(R.id.ButtonLineupSystem);
                // Game type 2 labels the button striker-mid-defence-goal; the others use
                // defence-mid-striker, so numDef 4, numMid 4, numStr 2 gives "4-4-2".
                if (State.gameType == 2) {
                    systembutton.setText(State.numStr + "-" + State.numMid +
                            "-" + State.numDef + "-" + State.numGoa);
                } else {
                    systembutton.setText(State.numDef + "-" + State.numMid +
                            "-" + State.numStr);
                }
                systembutton.setOnClickListener(parent.new OnClickSystem());

                savebutton = (Button) myView.findViewById(R.id.ButtonLineupSave);
                // The save task copies the lists as they are at the moment of the tap.
                savebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChangeCompleteLineup task =
                                new ChangeCompleteLineup(lineupgoalies,
                                        lineupdefenders, lineupmidfielders,
                                        lineupstrikers);
                        task.execute();
                    }
                });

                // A missing team shows the parser's error text and stops before any badge is
                // drawn.
                own = State.ownTeam;
                if (own == null) {
                    DialogAlert.ConnectionErrorDialog(parent,
                            ComunioParser.errorString).show();
                    return;
                }
            }

            // The position lists must be current before createSelection reads them.
            UpdateArrays();

            if (State.gameType == 1) {
                Logging.Write(TAG, "Type " + State.gameType);
                TextView tv = new TextView(parent);
                tv.setText(R.string.Driver);
                ActivityLineup.lineupLayouts.get(0).addView(tv);
                tv = new TextView(parent);
                tv.setText(R.string.Engine);
                ActivityLineup.lineupLayouts.get(2).addView(tv);
                tv = new TextView(parent);
                tv.setText(R.string.Team);
                ActivityLineup.lineupLayouts.get(4).addView(tv);
                tv = new TextView(parent);
                tv.setText(R.string.TeamLeader);
                ActivityLineup.lineupLayouts.get(6).addView(tv);
                
                systembutton.setVisibility(View.GONE);
                myView.findViewById(R.id.ContentWrapper).setBackgroundResource(
                        R.drawable.lineup_grand_prix);
            }
            if (State.gameType == 2)
                myView.findViewById(R.id.ContentWrapper).setBackgroundResource(
                        R.drawable.lineup_winter);
            // The custom playing field and its ads apply only to game type 0 with ad service 1 and
            // a playing field loaded.
            if (State.gameType == 0 &&
                    State.adservice == 1 &&
                    State.gujplayingfield != null)
            {
                myView.findViewById(R.id.ContentWrapper)
                            .setBackgroundDrawable(State.gujplayingfield.
                                getDrawable());
                State.AddGUJPlayfieldAds(parent, myView);
            }
            // Each position reports one or two rows used. For example, 3-4-3 with one goalie gives
            // 1 + 2 + 1 + 1 = 5 rows, so the goalie row gets padding; 4-4-2 gives 6 and none.
            int numLines = 0;
            numLines += createSelection(0, State.numStr,
                    lineupstrikers, 0, 1);
            numLines += createSelection(1, State.numMid,
                    lineupmidfielders, 2, 3);
            numLines += createSelection(2, State.numDef,
                    lineupdefenders, 4, 5);
            numLines += createSelection(3, State.numGoa,
                    lineupgoalies, 6, 6);
            Logging.Write(TAG, "num lines is " + numLines);
            if (numLines < 6) {
                // pad the goalie line when fewer lines are used
                FrameLayout sizer = new FrameLayout(parent);
                final float scale = parent.getResources().getDisplayMetrics().density;
                // 131 density-independent pixels turned into pixels; at a density of 2.0 this is
                // 262.
                int pixels = (int) (131 * scale);
                sizer.setMinimumHeight(pixels);
                ActivityLineup.lineupLayouts.get(6).addView(sizer);
            }

            // The substitute row is built only for pro accounts and hidden for the others; with no
            // account info it is left as inflated.
            if (State.accountInfo != null) {
                if (State.accountInfo.proPlayer)
                    createSubstituteSelection(0, lineupsubstitutes);
                else
                    myView.findViewById(R.id.substitutelayout).setVisibility(View.GONE);
            }
        }

        /**
         * The playfield is filled as soon as it is inflated, before onResume fills it again.
         */
        private View ShowLineup(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            myView = inflater.inflate(R.layout.lineup, container, false);
            FillLineupView();
            return myView;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return (showType == showPlayers)
                    ? ShowPlayers(inflater, container, savedInstanceState)
                    : ShowLineup(inflater, container, savedInstanceState);
        }

        /**
         * Same action as the save button, for callers that go through the activity.
         */
        public void SaveCompleteLineup() {
            ChangeCompleteLineup task =
                    new ChangeCompleteLineup(lineupgoalies,
                            lineupdefenders, lineupmidfielders,
                            lineupstrikers);
            task.execute();
        }


        /**
         * Parses the chosen formation into State, marks changes, then takes players out of the
         * lineup until each position fits. Going from "4-4-2" to "5-4-1" in a normal game lowers
         * numStr from 2 to 1, so the in-lineup striker latest in the team list is removed and the
         * countdown stops at 1.
         */
        private void ChangeSystem(String system) {
            Logging.Write(TAG, "lineup change");

            lineupsystem = system;
            int numStr = State.numStr;
            int numMid = State.numMid;
            int numDef = State.numDef;
            int numGoa = State.numGoa;
            system.split("-");
            // Game type 2 strings list four counts in striker, mid, defence, goal order; the
            // others list defence, mid, striker, and the goalie count is left alone.
            if (State.gameType == 2) {
                State.numStr = Integer.parseInt(system.split("-")[0]);
                State.numMid = Integer.parseInt(system.split("-")[1]);
                State.numDef = Integer.parseInt(system.split("-")[2]);
                State.numGoa = Integer.parseInt(system.split("-")[3]);
                if (numGoa != State.numGoa || numStr != State.numStr ||
                        numMid != State.numMid || numDef != State.numDef)
                {
                    ActivityLineup.systemchanged = true;
                    ActivityLineup.lineupchanged = true;
                }
            } else {
                State.numStr = Integer.parseInt(system.split("-")[2]);
                State.numMid = Integer.parseInt(system.split("-")[1]);
                State.numDef = Integer.parseInt(system.split("-")[0]);
                if (numStr != State.numStr || numMid != State.numMid || numDef != State.numDef)
                {
                    ActivityLineup.systemchanged = true;
                    ActivityLineup.lineupchanged = true;
                }
            }

            // This local list is State.ownTeam itself, so clearing flags here changes the shared
            // players directly.
            ArrayList<Player> own = State.ownTeam;
            for (int i = own.size() - 1; i >= 0; i--) {
                if (own.get(i).inlineup) {
                    Player.pos pos1 = own.get(i).position;

                    // Each comparison uses a local copy of the old count, decremented per removal,
                    // so exactly the surplus is removed, starting from the end of the team list.
                    if (numStr > State.numStr) {
                        if (pos1 == Player.pos.str
                                || pos1 == Player.pos.dri
                                || pos1 == Player.pos.nor)
                        {
                            own.get(i).inlineup = false;
                            numStr--;
                        }
                    }

                    if (numMid > State.numMid) {
                        if (pos1 == Player.pos.mid
                                || pos1 == Player.pos.eng
                                || pos1 == Player.pos.bia)
                        {
                            own.get(i).inlineup = false;
                            numMid--;
                        }
                    }

                    if (numDef > State.numDef) {
                        if (pos1 == Player.pos.def
                                || pos1 == Player.pos.team
                                || pos1 == Player.pos.alp)
                        {
                            own.get(i).inlineup = false;
                            numDef--;
                        }
                    }

                    if (numGoa > State.numGoa) {
                        if (pos1 == Player.pos.goal
                                || pos1 == Player.pos.lead
                                || pos1 == Player.pos.ski)
                        {
                            own.get(i).inlineup = false;
                            numGoa--;
                        }
                    }
                }
            }

            // Rows are cleared before the redraw, and the player list is refreshed so removed
            // players lose their highlight.
            lineupLayouts.clear();
            FillLineupView();
            FillPlayersListView();

            systembutton.setText(system);
        }

        /**
         * Builds numPlayers badges for one position: slots 0 to 2 go into row layout1 and slot 3
         * onward into layout2, so four players return 2 and three return 1. Slots without a player
         * get an empty badge with occupant 0; players beyond numPlayers get no badge.
         */
        private int createSelection(int get, int numPlayers,
                                    ArrayList<Player> lineupitems,
                                    int layout1, int layout2) {
            View bstr;
            OnClickLineup onclick;
            ActivityLineup parent = (ActivityLineup) getActivity();

            lineupLayouts.get(layout1).removeAllViews();
            lineupLayouts.get(layout2).removeAllViews();

            int ret = 1;

            int lnum = layout1;
            for (int i = 0; i < numPlayers; i++) {
                if (i == 3) {
                    ret = 2;
                    lnum = layout2;
                }
                if (i < lineupitems.size()) { // fill if (still) existing
                    bstr = lineupitems.get(i).getAsBatchLayout(parent);
                    onclick = parent.new OnClickLineup(get, i, lnum,
                            lineupitems.get(i).id);
                } else {
                    bstr = View.inflate(parent, R.layout.playerbatch, null);
                    Player.unsetBatch(parent, bstr);
                    onclick = parent.new OnClickLineup(get, i, lnum, 0);
                }
                // The listener is stored as the tag so onActivityResult can reach it through the
                // badge and change its occupant; the view id i is what bid later finds.
                bstr.setTag(onclick);
                bstr.setId(i);
                bstr.setOnClickListener(onclick);
                lineupLayouts.get(lnum).addView(bstr);
            }

            lineupLayouts.get(layout1).requestLayout();
            lineupLayouts.get(layout2).requestLayout();
            return ret;
        }

        /**
         * Builds one substitute slot per position for strikers, midfield, defence and goal, each
         * with row -1 so the result goes to the substitute branch of onActivityResult.
         */
        private void createSubstituteSelection(int get, ArrayList<Player> lineupitems) {
            View bstr;
            OnClickLineup onclick;
            ActivityLineup parent = (ActivityLineup) getActivity();

            ArrayList<View> views = new ArrayList<View>();
            
            // Empty slots first, with view ids 100 to 103 matching the bid + 100 lookup.
            for (int i = 0; i < 4; i++) {
                bstr = View.inflate(parent, R.layout.playerbatch, null);
                Player.unsetBatch(parent, bstr);
                switch (i) {
                    case 0:
                        onclick = parent.new OnClickLineup(GETSTR, i, -1, 0);
                        break;
                    case 1:
                        onclick = parent.new OnClickLineup(GETMID, i, -1, 0);
                        break;
                    case 2:
                        onclick = parent.new OnClickLineup(GETDEF, i, -1, 0);
                        break;
                    case 3:
                        onclick = parent.new OnClickLineup(GETGOA, i, -1, 0);
                        break;
                    default:
                        onclick = null;
                }
                bstr.setTag(onclick);
                bstr.setId(i+100);
                bstr.setOnClickListener(onclick);
                views.add(bstr);
            }
            
            // An existing substitute replaces the empty slot of its position. If two share a
            // position, the later one in the list wins. Its id is 100 plus its slot. Positions
            // other than str, mid, def and goal get no slot.
            for (int i = 0; i < lineupitems.size(); i++) {
                bstr = lineupitems.get(i).getAsBatchLayout(parent);
                switch (lineupitems.get(i).position) {
                    case str:
                        onclick = parent.new OnClickLineup(GETSTR, 0, -1,
                                lineupitems.get(i).id);
                        views.set(0, bstr);
                        break;
                    case mid:
                        onclick = parent.new OnClickLineup(GETMID, 1, -1,
                                lineupitems.get(i).id);
                        views.set(1, bstr);
                        break;
                    case def:
                        onclick = parent.new OnClickLineup(GETDEF, 2, -1,
                                lineupitems.get(i).id);
                        views.set(2, bstr);
                        break;
                    case goal:
                        onclick = parent.new OnClickLineup(GETGOA, 3, -1,
                                lineupitems.get(i).id);
                        views.set(3, bstr);
                        break;
                    default:
                        onclick = null;
                }
                bstr.setTag(onclick);
                bstr.setId(onclick != null ? onclick.bid + 100 : i + 100);
                bstr.setOnClickListener(onclick);
            }
            // Each slot goes into the container of its position; the earlier contents are removed
            // first so redraws do not stack badges.
            LinearLayout ll = (LinearLayout)myView.findViewById(R.id.substitutestr);
            ll.removeAllViews();
            ll.addView(views.get(0));
            ll = (LinearLayout)myView.findViewById(R.id.substitutemid);
            ll.removeAllViews();
            ll.addView(views.get(1));
            ll = (LinearLayout)myView.findViewById(R.id.substitutedef);
            ll.removeAllViews();
            ll.addView(views.get(2));
            ll = (LinearLayout)myView.findViewById(R.id.substitutegoal);
            ll.removeAllViews();
            ll.addView(views.get(3));
            
            myView.findViewById(R.id.substitutelayout).requestLayout();
        }

        /**
         * Refills the same State.ownTeam list object, so other references to it stay valid, with
         * fresh clones, which keeps backup unchanged for a later revert; then both views are
         * redrawn. Without a backup or a team, only the redraw happens.
         */
        public void RevertTeam() {
            if (backup != null && State.ownTeam != null) {
                State.ownTeam.clear();
                Logging.Write(TAG, "reverting");

                try {
                    for (int i = 0; i < backup.size(); i++) {
                        State.ownTeam.add((Player) backup.get(i).clone());
                    }
                } catch (CloneNotSupportedException e) {

                }
            }

            UpdateArrays();

            ActivityLineup.lineupLayouts.clear();
            FillLineupView();

            FillPlayersListView();
        }

        /**
         * Sorts players into the four position lists by their inlineup flag and keeps substitutes
         * separately, whether or not they are in the lineup; order follows the team list.
         */
        private void UpdateArrays() {
            lineupstrikers.clear();
            lineupmidfielders.clear();
            lineupdefenders.clear();
            lineupgoalies.clear();
            lineupsubstitutes.clear();

            for (int i = 0; i < own.size(); i++) {
                Player p = own.get(i);
                if (p.inlineup) {
                    if (p.position == Player.pos.str
                            || p.position == Player.pos.dri
                            || p.position == Player.pos.nor) {
                        lineupstrikers.add(p);
                    }
                    if (p.position == Player.pos.mid
                            || p.position == Player.pos.eng
                            || p.position == Player.pos.bia) {
                        lineupmidfielders.add(p);
                    }
                    if (p.position == Player.pos.def
                            || p.position == Player.pos.team
                            || p.position == Player.pos.alp) {
                        lineupdefenders.add(p);
                    }
                    if (p.position == Player.pos.goal
                            || p.position == Player.pos.lead
                            || p.position == Player.pos.ski) {
                        lineupgoalies.add(p);
                    }
                }
                if (p.substitute)
                    lineupsubstitutes.add(p);
            }
        }

        /**
         * Builds the request strings in the constructor on the UI thread, sends them in the
         * background, then clears the change flags and redraws the playfield.
         */
        private class ChangeCompleteLineup extends AsyncTask<Void, Void, Void> {
            private String newlineup = "";
            private String newsubstitutes = "";

            /**
             * Slots are numbered from 1 through the positions in striker, mid, defence, goalie
             * order; free slots are skipped by adding the unused count. With 2-4-4, one striker id
             * 7 and midfielders 3 and 4: "1_7," then pos 2 + 1 = 3, "3_3,4_4,", then defenders
             * start at 5 + 2 = 7.
             */
            public ChangeCompleteLineup(ArrayList<Player> g,
                                        ArrayList<Player> d, ArrayList<Player> m,
                                        ArrayList<Player> s) {
                int pos = 1;
                int num = State.numStr;
                for (int i = 0; i < s.size(); i++) {
                    newlineup += Integer.toString(pos) + "_" +
                            Integer.toString(s.get(i).id) + ",";
                    pos++;
                    num--;
                }
                pos += num;
                num = State.numMid;
                for (int i = 0; i < m.size(); i++) {
                    newlineup += Integer.toString(pos) + "_" +
                            Integer.toString(m.get(i).id) + ",";
                    pos++;
                    num--;
                }
                pos += num;
                num = State.numDef;
                for (int i = 0; i < d.size(); i++) {
                    newlineup += Integer.toString(pos) + "_" +
                            Integer.toString(d.get(i).id) + ",";
                    pos++;
                    num--;
                }
                pos += num;
                for (int i = 0; i < g.size(); i++) {
                    newlineup += Integer.toString(pos) + "_" +
                            Integer.toString(g.get(i).id) + ",";
                    pos++;
                }

                // Pro accounts also send every team player flagged as substitute, as "striker_",
                // "midfielder_", "defender_" or "keeper_" followed by the id, read from
                // State.ownTeam rather than from lineupsubstitutes.
                if (State.accountInfo != null) {
                    if (State.accountInfo.proPlayer) {
                        ArrayList<Player> own = State.ownTeam;
                        for (int i = 0; i < own.size(); i++) {
                            boolean substitute = own.get(i).substitute;
                            if (substitute) {
                                int pid = own.get(i).id;
                                Player.pos posi = own.get(i).position;
                                if (posi == Player.pos.str
                                        || posi == Player.pos.dri
                                        || posi == Player.pos.nor) {
                                    newsubstitutes += "striker_" + Integer.toString(pid) + ",";
                                }
                                if (posi == Player.pos.mid
                                        || posi == Player.pos.eng
                                        || posi == Player.pos.bia) {
                                    newsubstitutes += "midfielder_" + Integer.toString(pid) + ",";
                                }
                                if (posi == Player.pos.def
                                        || posi == Player.pos.team
                                        || posi == Player.pos.alp) {
                                    newsubstitutes += "defender_" + Integer.toString(pid) + ",";
                                }
                                if (posi == Player.pos.goal
                                        || posi == Player.pos.lead
                                        || posi == Player.pos.ski) {
                                    newsubstitutes += "keeper_" + Integer.toString(pid) + ",";
                                }

                            }
                        }
                    }
                }

            }

            @Override
            protected void onPreExecute() {
                // Shares the activity's static dialog, so starting this task replaces any
                // reference held by another one.
                pd = ProgressDialog.show(OwnPlayersFragment.this.getActivity(), "",
                        getResources()
                                .getString(R.string.LoadingDialog),
                        true);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // The formation goes first when it changed, so the server has the new counts
                // before the slot string arrives.
                if (ActivityLineup.systemchanged)
                    ComunioParser.ChangeLineupSystem(lineupsystem, false, true);
                ComunioParser.SetEntireLineup(newlineup, newsubstitutes);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing both flags stops the Back warning and keeps the formation from being
                // sent again; the rows are cleared before the redraw.
                ActivityLineup.lineupchanged = false;
                ActivityLineup.systemchanged = false;

                ActivityLineup.lineupLayouts.clear();
                State.comNews = null;

                FillLineupView();

                if (pd != null)
                    pd.dismiss();

                pd = null;
            }
        }
    }

    /**
     * Opens the formation chooser; the "choices" extra is 1 for game type 2 and 0 otherwise, fixed
     * when the listener is built.
     */
    private class OnClickSystem implements View.OnClickListener {
        private Intent myIntent = new Intent(ActivityLineup.this,
                ActivityChooseFromList.class);

        public OnClickSystem() {
            if (State.gameType == 2)
                myIntent.putExtra("choices", 1);
            else
                myIntent.putExtra("choices", 0);
        }

        @Override
        public void onClick(View v) {
            ActivityLineup.this.startActivityForResult(myIntent,
                    GETSYSTEM);
        }
    }

    /**
     * Listener of one slot: pos is the position code and request code, bid the slot index, lnum
     * the row or -1 for a substitute, and tag the current occupant's id or 0.
     */
    private class OnClickLineup implements View.OnClickListener {
        private Intent myIntent;
        public int pos;
        public int bid;
        public int lnum;
        public int tag;

        public OnClickLineup(int fpos, int fbid, int flnum, int ftag) {
            pos = fpos;
            bid = fbid;
            lnum = flnum;
            tag = ftag;

            CreateIntent();
        }

        /**
         * Rebuilds the intent so the next launch sends the new occupant as "curid".
         */
        public void ChangeTag(int tag) {
            this.tag = tag;
            CreateIntent();
        }

        private void CreateIntent() {
            myIntent = new Intent(ActivityLineup.this,
                    ActivityChooseLineupItem.class);
            myIntent.putExtra("pos", pos);
            myIntent.putExtra("curid", tag);
            myIntent.putExtra("bid", bid);
            myIntent.putExtra("lid", lnum);
        }

        @Override
        public void onClick(View v) {
            // Using pos as the request code makes the result land in the GETSTR to GETGOA cases of
            // onActivityResult.
            ActivityLineup.this.startActivityForResult(myIntent, pos);
        }
    }

    /**
     * Runs LoadInBackground with a loading dialog, then redraws only the player list; the
     * playfield redraws in its own onResume.
     */
    private class FillPlayersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            pd = ProgressDialog
                    .show(ActivityLineup.this, "",
                            getResources().getString(R.string.LoadingDialog),
                            true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LoadInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (pd != null)
                    pd.dismiss();
            } catch (Exception e) {
            }

            if (ActivityLineup.playersFragment != null)
                ActivityLineup.playersFragment.FillPlayersListView();

            pd = null;
        }
    }
}
