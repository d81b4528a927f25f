/*
 * Shows one matchday from the shared State.playingSchedule as a header, then one row per match
 * with day headings, optional previous/next arrows and an odds-provider banner. onResume calls
 * showMatchday with -1, which shows the schedule's current entry. onClick either re-renders an
 * entry that was already fetched as an event or starts NextGamesLoadTask for the neighbour's event
 * id. The task fetches in the background, merges the result into the schedule and calls
 * showMatchday with the merged index. The event ids and gameday number that showMatchday stores
 * are what onClick uses to find the neighbouring matchday.
 */
package de.pelnevan.comuniodroid.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncHttpGet;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;
import de.pelnevan.comuniodroid.predictiongame.Match;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NextGamesFragment extends FragmentBase implements View.OnClickListener {

    private final String logTag = "NextGamesFragment";
    /**
     * Neighbour event ids of the displayed matchday, copied from its schedule entry in
     * showMatchday; only a positive id makes the matching arrow visible.
     */
    private int prevEventId = 0;
    private int nextEventId =0;
    /**
     * Gameday number of the displayed matchday; onClick also accepts an entry whose gameday is one
     * above or below this.
     */
    private int gameday = 0;
    /**
     * Set by onClick before a load so that the next render logs a provider-specific lineup event;
     * the provider cases that log it reset it.
     */
    private boolean lineupTrackPending = false;
    /**
     * Guards the generic lineup logging block in showMatchday so it runs once per fragment
     * instance.
     */
    private boolean lineupTracked = false;

    // providerNumbers
    public static final int ODDS_BETWAY = 1;
    public static final int ODDS_UNIBET = 2;
    public static final int ODDS_BETANO = 3;
    public static final int ODDS_MYBET = 4;
    public static final int ODDS_NONE = 0;

    /**
     * Provider of the most recently processed match; each loop pass in showMatchday overwrites it,
     * so the banner follows the last match in the list.
     */
    int oddsProvider = 0;

    public NextGamesFragment()
    {
        super();
        this.fragment_tag = R.id.NavMarket;
    }

    /**
     * Clears the content container and rebuilds it for the schedule entry at gameday_idx, or for
     * the schedule's current entry when -1 is passed; returns early when the activity, container
     * or index is missing.
     */
    private void showMatchday(int gameday_idx)
    {
        ArrayList<Match> games;
        TextView tv;

        ActivityBase activity = (ActivityBase) getActivity();
        if (activity == null) return;

        // Looks the container up by the id onCreateView assigned; if the activity has none, it
        // falls back to this fragment's ScrollContentWrapper and renames it so later lookups by
        // the shared id succeed.
        LinearLayout ll = (LinearLayout) activity.findViewById(ActivityBase.IdContentWrapper3);
        if (ll == null && getView() != null) {
            ll = (LinearLayout) getView().findViewById(R.id.ScrollContentWrapper);
            if (ll == null) return;

            ll.setId(ActivityBase.IdContentWrapper3);
        }
        if (ll == null) return;

        // Removes rows from earlier calls, so navigating replaces the list rather than appending
        // to it.
        ll.removeAllViews();

        ViewGroup mainlayout = (ViewGroup) View.inflate(activity,R.layout.predictionheader,null);
        // With an empty schedule the index stays -1 and the method returns below, leaving the
        // container empty.
        if (gameday_idx == -1 && State.playingSchedule.size() > 0)
        {
            gameday_idx = State.playingSchedule.GetCurrentIndex();
        }

        if (gameday_idx == -1) return;

        gameday = State.playingSchedule.get(gameday_idx).gameday;

        games = State.playingSchedule.get(gameday_idx).matches;
        // A null match list gives a placeholder header; the arrows, rows and banner are then
        // skipped because games stays null.
        if (games == null) {
            ((TextView) mainlayout.findViewById(R.id.TextEvent)).setText("Next Games not available");
            tv = (TextView) mainlayout.findViewById(R.id.TextEvent2);
            tv.setText("");
        }
        else{
            tv = (TextView) mainlayout.findViewById(R.id.TextEvent);
            // Winter accounts show the entry's own title, all others a formatted gameday number.
            if(State.accountIsWinter()){
                tv.setText(State.playingSchedule.get(gameday_idx).title);
            }
            else{
                tv.setText(getString(R.string.CupGamedayNr, gameday));
            }
            tv = (TextView) mainlayout.findViewById(R.id.TextEvent2);
            tv.setText(State.playingSchedule.get(gameday_idx).dates);
        }

        // tv refers to the second header line in both branches, so this styling always applies to
        // TextEvent2.
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextSize(14);

        tv.setTextColor(ContextCompat.getColor(activity,R.color.cstdtextcolor));

        ll.addView(mainlayout);
        // Both arrows start hidden and are revealed below only for a positive neighbour id.
        mainlayout.findViewById(R.id.ButtonPrev).setVisibility(View.GONE);
        mainlayout.findViewById(R.id.ButtonNext).setVisibility(View.GONE);
        if (games != null) {

            prevEventId = State.playingSchedule.get(gameday_idx).event_prev_id;
            nextEventId = State.playingSchedule.get(gameday_idx).event_next_id;
            if(prevEventId > 0){
                mainlayout.findViewById(R.id.ButtonPrev).setVisibility(View.VISIBLE);
                ImageButton prevBtn = (ImageButton)mainlayout.findViewById(R.id.ButtonPrev);
                prevBtn.setOnClickListener(this);
            }
            if(nextEventId > 0){
                mainlayout.findViewById(R.id.ButtonNext).setVisibility(View.VISIBLE);
                ImageButton nextBtn = (ImageButton)mainlayout.findViewById(R.id.ButtonNext);
                nextBtn.setOnClickListener(this);
            }

            View tempLayout = null;
            // divider of the previously added match row
            View lastDivider = null;
            // Holds the deep link of the last match that has a provider; the banner click handler
            // opens it.
            String oddsDeepLink = "";
            // day of month of the last shown date heading
            int shownDay = -1;

            DateHelper dh = new DateHelper();
            Date match_date;

            for (Match m: games)
            {
                // The provider is picked by checking the deep link for three substrings in order,
                // and a link containing none of them maps to value 2. A match without a provider
                // sets ODDS_NONE, which decides the banner if that match is last.
                if(m.hasOddsProvider()){
                    if (m.oddPartnerDeepLink.contains("betway")) this.oddsProvider = ODDS_BETWAY;
                    else if (m.oddPartnerDeepLink.contains("betano")) this.oddsProvider = ODDS_BETANO;
                    else if (m.oddPartnerDeepLink.contains("mybet")) this.oddsProvider = ODDS_MYBET;
                    else this.oddsProvider = ODDS_UNIBET;
                    oddsDeepLink = m.oddPartnerDeepLink;
                }
                else this.oddsProvider = ODDS_NONE;

                tempLayout = m.CreateLayout(activity,false, this.oddsProvider);
                // If the date string cannot be parsed, the row keeps its day heading as
                // CreateLayout left it and shownDay is unchanged.
                match_date = dh.dateFromAnyString(m.datetime);
                if(match_date != null){
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(match_date);
                    TextView dayText = (TextView) tempLayout.findViewById(R.id.TextGameDay);
                    // A heading is drawn only when the day of month differs from the last heading
                    // shown. For example, two matches on day 5 and one on day 6 give headings on
                    // rows 1 and 3. Row 2's heading is hidden, and so is its divider, because a
                    // heading follows it.
                    if(shownDay != cal.get(Calendar.DAY_OF_MONTH) ){
                        shownDay = cal.get(Calendar.DAY_OF_MONTH);
                        // Calendar.MONTH is zero-based, hence the +1: day 5 with a month field of
                        // 2 prints as 05.03., after the long weekday name in the default locale.
                        dayText.setText(String.format(Locale.getDefault(), "%s, %02d.%02d.",
                                cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
                                cal.get(Calendar.DAY_OF_MONTH),
                                cal.get(Calendar.MONTH)+1 ));
                        if(lastDivider != null){
                            lastDivider.setVisibility(View.GONE);
                        }
                    } else{
                        dayText.setVisibility(View.GONE);
                    }
                }
                ll.addView(tempLayout);
                lastDivider = tempLayout.findViewById(R.id.divider);
            }
            // Hides the last row's divider, so the list never ends with one.
            if(lastDivider != null){
                lastDivider.setVisibility(View.GONE);
            }
            // The banner and disclaimer appear only when State allows them; otherwise the whole
            // banner layout is hidden.
            if(State.UnibetEnabledAndAllowed()){
                ImageView betWayImage = (ImageView) mainlayout.findViewById(R.id.BetWayImage);
                ViewGroup betWayLayout = (ViewGroup) mainlayout.findViewById(R.id.BetWayImageLayout);
                if (betWayImage != null && betWayLayout != null){
                    // Each provider case sets the banner, inflates the disclaimer into the content
                    // container below the rows, and points the banner click at oddsDeepLink with a
                    // provider-specific number. ODDS_NONE hides the banner instead.
                    switch (this.oddsProvider){
                        case ODDS_BETANO:{
                            betWayImage.setImageResource(R.drawable.betano);
                            betWayImage.setBackgroundResource(R.color.betwayblack);
                            tempLayout = activity.getLayoutInflater().inflate(R.layout.unibet_disclaimer, ll, true);
                            TextView UnibetDisclaimer = (TextView)tempLayout.findViewById(R.id.UnibetDisclaimer);
                            UnibetDisclaimer.setText(activity.getString(R.string.SponseredByUnibetDisclaimer,"betano"));
                            betWayImage.setOnClickListener(new TrackedLinkStarter(getActivity(), oddsDeepLink, 8));
                            ((TextView)betWayLayout.findViewById(R.id.SponsoredByText)).setText(activity.getString(R.string.SponsoredByUnibet, "betano.de"));
                            // Logs the lineup event once for a render that follows a navigation
                            // load, then clears the flag so that later re-renders stay silent.
                            if(this.lineupTrackPending){
                                activity.analytics.logEvent(IOLEventType.DocumentOpen, "betway_lineup");
                                this.lineupTrackPending = false;
                            }
                        } break;
                        case ODDS_MYBET:{
                            betWayImage.setImageResource(R.drawable.mybet);
                            betWayImage.setBackgroundResource(R.color.mybetblack);
                            tempLayout = activity.getLayoutInflater().inflate(R.layout.unibet_disclaimer, ll, true);
                            TextView UnibetDisclaimer = (TextView)tempLayout.findViewById(R.id.UnibetDisclaimer);
                            UnibetDisclaimer.setText(activity.getString(R.string.SponseredByUnibetDisclaimer,"mybet"));
                            betWayImage.setOnClickListener(new TrackedLinkStarter(getActivity(), oddsDeepLink, 10));
                            ((TextView)betWayLayout.findViewById(R.id.SponsoredByText)).setText(activity.getString(R.string.SponsoredByUnibet, "mybet.de"));
                            if(this.lineupTrackPending){
                                activity.analytics.logEvent(IOLEventType.DocumentOpen, "mybet_lineup");
                                this.lineupTrackPending = false;
                            }
                        }break;
                        case ODDS_UNIBET:{
                            tempLayout = activity.getLayoutInflater().inflate(R.layout.unibet_disclaimer, ll, true);
                            TextView UnibetDisclaimer = (TextView)tempLayout.findViewById(R.id.UnibetDisclaimer);
                            UnibetDisclaimer.setText(activity.getString(R.string.SponseredByUnibetDisclaimer,"unibet"));
                            betWayImage.setOnClickListener(new TrackedLinkStarter(getActivity(), oddsDeepLink, 6));
                            ((TextView)betWayLayout.findViewById(R.id.SponsoredByText)).setText(activity.getString(R.string.SponsoredByUnibet, "unibet.de"));
                        }break;
                        case ODDS_BETWAY:{
                            tempLayout = activity.getLayoutInflater().inflate(R.layout.unibet_disclaimer, ll, true);
                            TextView UnibetDisclaimer = (TextView)tempLayout.findViewById(R.id.UnibetDisclaimer);
                            UnibetDisclaimer.setText(activity.getString(R.string.SponseredByUnibetDisclaimer,"betway"));
                            betWayImage.setImageResource(R.drawable.betway);
                            betWayImage.setBackgroundResource(R.color.betwayblack);
                            betWayImage.setVisibility(View.VISIBLE);
                            betWayImage.setOnClickListener(new TrackedLinkStarter(getActivity(), oddsDeepLink, 1));
                            ((TextView)betWayLayout.findViewById(R.id.SponsoredByText)).setText(activity.getString(R.string.SponsoredByUnibet, "unibet.de"));
                            // Besides logging, this provider also sends a background GET request.
                            if(this.lineupTrackPending){
                                new AsyncHttpGet("https://servedby.flashtalking.com/imp/1/96511;3335567;201;pixel;fussballdatende;Comunio/?cachebuster=",true).execute();
                                activity.analytics.logEvent(IOLEventType.DocumentOpen, "betway_lineup");
                                this.lineupTrackPending = false;
                            }
                        }break;
                        case ODDS_NONE:{
                            betWayLayout.setVisibility(View.GONE);
                        }
                    }
                    // here we track that the visitor used the "LineUp" function
                    if(!this.lineupTracked){
                        this.lineupTracked = true;
                        // ODDS_BETWAY sends the same GET request and then falls through to the
                        // event name shared by providers 2 to 4; ODDS_NONE logs its own event
                        // name.
                        switch (this.oddsProvider){
                            case ODDS_NONE: {
                                activity.analytics.logEvent(IOLEventType.DocumentOpen, "LineupNextgames");
                            }break;
                            case ODDS_BETWAY:{
                                new AsyncHttpGet("https://servedby.flashtalking.com/imp/1/96511;3335567;201;pixel;fussballdatende;Comunio/?cachebuster=",true).execute();
                            }
                            // falls through
                            default:{
                                activity.analytics.logEvent(IOLEventType.DocumentOpen, "betway_lineup");
                            }
                        }
                    }
                }
            } else{
                mainlayout.findViewById(R.id.BetWayImageLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads one matchday by event id off the UI thread and passes it to the fragment through
     * State.playingSchedule.
     */
    private static class NextGamesLoadTask extends AsyncTaskBase
    {
        int eventId;
        Matchday result = null;

        /**
         * Static, so it is shared by all instances: the constructor sets it and onPostExecute
         * clears it. While it is true, onClick starts no new load, so navigation clicks during a
         * load only set the pending flag.
         */
        public static boolean isRunning = false;

        NextGamesLoadTask(ActivityBase a,NextGamesFragment f, int eventId)
        {
            super(a,f);
            this.eventId = eventId;
            NextGamesLoadTask.isRunning = true;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            super.onPostExecute(unused);

            NextGamesLoadTask.isRunning = false;
            ActivityBase activity = getActivity();
            NextGamesFragment f = (NextGamesFragment)getFragment();
            // Nothing is drawn if the activity or fragment is gone or the fetch returned null; the
            // running flag has already been cleared in either case.
            if (activity != null && f != null) {
                if(this.result != null) {
                    // Marking the entry as fetched lets onClick show it from the schedule next
                    // time instead of downloading it again.
                    result.gotAsEvent = true;
                    // Merge returns the index at which the result now sits in the schedule, and
                    // that index is then rendered.
                    int retIdx = State.playingSchedule.Merge(this.result);
                    f.showMatchday(retIdx);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... args)
        {
            // Runs on the background thread; any result, including null, is handled in
            // onPostExecute.
            result = ComunioParser.GetGamesByEventId(eventId);

            return null;
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.defaultview, container, false);
        root.findViewById(R.id.DefaultLayout).setBackgroundResource(R.drawable.tablelight);
        // Renames the scroll container to the shared id that showMatchday looks up through the
        // activity.
        root.findViewById(R.id.ScrollContentWrapper).setId(ActivityBase.IdContentWrapper3);
        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume redraws the schedule's current entry, so a matchday reached by navigation
        // is not kept.
        showMatchday(-1);
    }

    @Override
    public void onClick(View v){//wenn wir hier landen dann wurde eine Schaltfläche betätigt
        ActivityBase activity = (ActivityBase) getActivity();
        // Searches the schedule for the next entry by event id or by gameday+1, and shows a match
        // directly only if it was already fetched as an event. Otherwise a load for nextEventId
        // starts unless one is already running.
        if (v.getId() == R.id.ButtonNext) {
            for (int gdidx = 0; gdidx < State.playingSchedule.size(); ++gdidx) {
                if (nextEventId == State.playingSchedule.get(gdidx).event_id
                        || gameday+1 == State.playingSchedule.get(gdidx).gameday) {

                    // got that event already from server??
                    if (State.playingSchedule.get(gdidx).gotAsEvent == true) {
                        this.showMatchday(gdidx);
                        Logging.Write(logTag, "found id, not downloading");
                        return;
                    }
                }
            }
            // Set before the load so that the render in onPostExecute logs the lineup event.
            this.lineupTrackPending = true;
            if (!NextGamesLoadTask.isRunning) {
                new NextGamesLoadTask(activity, this, this.nextEventId).execute();
            }
        }

        // Mirrors the next branch, using prevEventId and gameday-1.
        if (v.getId() == R.id.ButtonPrev) {
            for (int gdidx = 0; gdidx < State.playingSchedule.size(); ++gdidx) {
                if (prevEventId == State.playingSchedule.get(gdidx).event_id
                        || gameday-1 == State.playingSchedule.get(gdidx).gameday) {

                    // got that event already from server??
                    if (State.playingSchedule.get(gdidx).gotAsEvent == true) {
                        this.showMatchday(gdidx);
                        Logging.Write(logTag, "found id, not downloading");
                        return;
                    }
                }
            }
            this.lineupTrackPending = true;
            if (!NextGamesLoadTask.isRunning) {
                new NextGamesLoadTask(activity, this, this.prevEventId).execute();
            }
        }
    }
}
