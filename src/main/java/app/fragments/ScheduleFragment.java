/*
 * Shows one matchday of the schedule inside the activity's ad container and lets the user type
 * score tips for games that have not kicked off. showGame rebuilds the container: a header with
 * previous/next arrows, one row per game with a date header for each new day, an optional
 * bookmaker section, then a second banner. The arrows go through DayClickListener, which shows a
 * matchday already held in AppSession.sessionData or starts a MatchLoader to fetch it and then
 * calls showGame. Tapping a tip row selects it and opens the soft keyboard, and ScoreKeyListener
 * takes two digit keys, sends the tip, and moves the selection to the next row.
 */
package app.fragments;

import de.pelnevan.comuniodroid.R;

import account.AsyncUserAction;

import app.bookmaker.TrackedLinkStarter;

import app.matches.MatchItem;
import app.matches.Matchday;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.DateFormats;
import app.ui.UiEvent;
import app.ui.UrlFetchTask;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScheduleFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Background task that fetches a matchday with its grades and hands it to the fragment, if the
     * fragment is still attached.
     */
    private static class MatchLoader extends ActivityFragmentTask {
        /**
         * Shared by every loader, so while one load is in flight DayClickListener starts no other,
         * even from another fragment instance; it is cleared only in onPostExecute.
         */
        public static boolean running;
        Matchday match = null;
        int matchId;

        MatchLoader(BaseAdActivity es, ScheduleFragment frag, int ix) {
            super(es, frag);
            matchId = ix;
            running = true;
        }

        @Override 
        protected Void doInBackground(Void... arg0) {
            // Runs off the main thread; the result stays in the field so onPostExecute can read it
            // on the main thread.
            match = ComdroidApi.fetchGamesByEventId(matchId);
            ComdroidApi.fetchMatchGrades(match);
            return null;
        }

        @Override 
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // getFragment can be null once the fragment has gone, and then the loaded day is
            // dropped and not shown.
            ScheduleFragment fragment = (ScheduleFragment) getFragment();
            if ((match != null) && (fragment != null)) {
                // Set so that a later click on this day takes the cached path in DayClickListener
                // instead of loading again. The value returned by addEntry is used as the list
                // position passed to showGame.
                match.complete = true;
                fragment.showGame(AppSession.sessionData.addEntry(match));
            }
            running = false;
        }
    }
    /**
     * -1 means nothing is chosen yet. onContentReady replaces any out-of-range value with
     * currentIndex().
     */
    private int selectedPosition = -1;
    /**
     * Integer view ids of the tip containers of the day now shown, in row order; showGame rebuilds
     * it and onClick uses it to clear the old selection.
     */
    private final ArrayList rowIds = new ArrayList();
    /**
     * Odds link of the game that chose bookmakerType; the banner logo opens it.
     */
    private String currentUrl = null;
    /**
     * Makes sure the PredictionGame view event is sent at most once per fragment instance.
     */
    private boolean predictionShown = false;
    // 0 = none, 1 = betway, 2 = unibet, 3 = betano, 4 = mybet
    private int bookmakerType = 0;
    /**
     * Fetched lazily from the system service and reused for showing and hiding the keyboard.
     */
    private InputMethodManager inputMethod = null;
    /**
     * One animation shared by every blinking digit, created on first use.
     */
    private AlphaAnimation blinkAnimation = null;

    public ScheduleFragment() {
        this.pageIndex = R.id.menu_schedule;
    }

    /**
     * Takes a position in AppSession.sessionData. Out-of-range positions show a "not available"
     * header and stop there, without rows or the second banner.
     */
    private void showGame(int iplus) {
        BaseAdActivity es = (BaseAdActivity) this.getActivity();
        if (es == null) return;
        this.selectedPosition = iplus;
        LinearLayout container = es.findViewById(R.id.adContainer);
        // The first child of the container is the default banner; later calls keep it and remove
        // everything after it, so the day is rebuilt from scratch.
        if (container.getChildCount() == 0) {
            es.addDefaultBanner((ViewGroup) container);
        } else {
            container.removeViews(1, container.getChildCount() - 1);
        }
        View viewDiv = null;
        ViewGroup rl = (ViewGroup) View.inflate(es, R.layout.schedule_header, null);
        Matchday data = iplus >= 0 && iplus < AppSession.sessionData.size() ? (Matchday) AppSession.sessionData.get(iplus) : null;
        if (data == null) {
            ((TextView) rl.findViewById(R.id.title)).setText("schedule not available");
            ((TextView) rl.findViewById(R.id.subtitle)).setText("");
        } else {
            TextView timestampView = (TextView) rl.findViewById(R.id.title);
            if (AppSession.isWinterHost()) {
                timestampView.setText(data.shortName);
            } else {
                timestampView.setText(this.getString(R.string.matchday_title, Integer.valueOf(data.groupId)));
            }
            TextView eventDateView = (TextView) rl.findViewById(R.id.subtitle);
            String eventDisplayName = data.longName;
            eventDateView.setText(eventDisplayName);
        }
        container.addView(rl);
        if (data == null) return;
        data.assignViewIds();
        ImageButton moveButton = (ImageButton) rl.findViewById(R.id.button_prev);
        // order holds the id of the previous matchday and sequence the id of the next; 0 means
        // there is none, so the arrow is hidden (8 is View.GONE).
        int prevId = data.order;
        if (prevId == 0) {
            moveButton.setVisibility(8);
        } else {
            moveButton.setOnClickListener(new DayClickListener(es, prevId));
            this.addView(moveButton);
        }
        moveButton = (ImageButton) rl.findViewById(R.id.arrow_next);
        int nextId = data.sequence;
        if (nextId == 0) {
            moveButton.setVisibility(8);
        } else {
            moveButton.setOnClickListener(new DayClickListener(es, nextId));
            this.addView(moveButton);
        }
        this.rowIds.clear();
        DateFormats formats = new DateFormats();
        int lastDay = -1;
        // Builds the rows in data.matches order, which is also the order in rowIds.
        for (MatchItem game : (ArrayList<MatchItem>) data.matches) {
            // The first game with odds picks the bookmaker: type 2 by default, then the url5
            // checks run in turn and the last one that matches wins. A URL that contains only the
            // third name gives type 3.
            if (this.bookmakerType == 0 && game.hasOdds()) {
                this.bookmakerType = 2;
                if (game.url5.contains("betway")) {
                    this.bookmakerType = 1;
                }
                if (game.url5.contains("betano")) {
                    this.bookmakerType = 3;
                }
                if (game.url5.contains("mybet")) {
                    this.bookmakerType = 4;
                }
                this.currentUrl = game.url5;
            }
            this.rowIds.add(game.predictionViewId);
            // bookmakerType is passed in, so rows built before any game with odds get type 0.
            View gaView = game.inflateView(es, true, this.bookmakerType, container);
            Date dt = formats.parseDate(game.dateTime);
            if (dt != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dt);
                TextView dateView = (TextView) gaView.findViewById(R.id.day);
                // Only the first game of each day shows the date header
                if (lastDay != calendar.get(5)) {
                    lastDay = calendar.get(5);
                    dateView.setText(String.format(Locale.getDefault(), "%s, %02d.%02d.",
                            calendar.getDisplayName(7, 2, Locale.getDefault()), Integer.valueOf(calendar.get(5)),
                            Integer.valueOf(calendar.get(2) + 1)));
                    if (viewDiv != null) {
                        viewDiv.setVisibility(8);
                    }
                } else {
                    // A later game on the same day hides its date view.
                    dateView.setVisibility(8);
                }
            }
            container.addView(gaView);
            View view = gaView.findViewById(R.id.line);
            ViewGroup predictionContainer = (ViewGroup) gaView.findViewById(game.predictionViewId);
            // The tip area is visible only when the matchday's finished flag is set.
            if (!data.finished) {
                predictionContainer.setVisibility(8);
            }
            // Games that have kicked off keep their tip shown but get no background, no listeners
            // and no focus, so they cannot be edited.
            if (game.kickedOff) {
                predictionContainer.findViewById(R.id.tip_background).setBackgroundResource(0);
            } else {
                // The tag holds the game this container belongs to; clicks come back to this
                // fragment's onClick and digit keys go to a ScoreKeyListener that has its own
                // two-step state.
                predictionContainer.setTag(game);
                predictionContainer.setOnClickListener(this);
                predictionContainer.setOnKeyListener(new ScoreKeyListener(es, predictionContainer, game));
                this.addView(predictionContainer);
                predictionContainer.clearFocus();
            }
            // Remembers this row's divider so the next new day, or the end of the loop, can hide
            // it.
            viewDiv = view;
        }

        // Hides the divider under the final row.
        if (viewDiv != null) {
            viewDiv.setVisibility(8);
        }
        ImageView theLayout = (ImageView) rl.findViewById(R.id.banner_logo);
        ViewGroup bookmaker = (ViewGroup) rl.findViewById(R.id.container_banner);
        if (bookmaker != null && theLayout != null) {
            // Chooses the bookmaker section from bookmakerType. Type 0 hides the section and sends
            // the prediction-game event instead. Types 1 to 4 fill it only while
            // AppSession.isDataEnabled() is true and hide it otherwise.
            switch (this.bookmakerType) {
                default: {
                    break;
                }
                case 0: {
                    bookmaker.setVisibility(8);
                    if (!this.predictionShown) {
                        es.services.trackEvent(UiEvent.ViewAppeared, "PredictionGame");
                        this.predictionShown = true;
                    }
                    break;
                }
                case 1: {
                    if (AppSession.isDataEnabled()) {
                        theLayout.setImageResource(R.drawable.logo_betway);
                        theLayout.setBackgroundResource(R.color.betway_background);
                        theLayout.setVisibility(0);
                        // Only type 1 routes the logo click through this fragment's onClick; the
                        // other types give the logo a TrackedLinkStarter directly.
                        theLayout.setOnClickListener(this);
                        this.addView(theLayout);
                        new UrlFetchTask("https://servedby.flashtalking.com/imp/1/96511;3335567;201;pixel;fussballdatende;Comunio/?cachebuster=", true).execute();
                        es.services.trackEvent(UiEvent.ViewAppeared, "betway_schedule");
                        ((TextView) es.getLayoutInflater().inflate(R.layout.bookmaker_warning, container, true).findViewById(R.id.warning_text)).setText(es.getString(R.string.bookmaker_warning_text, "betway"));
                        ((TextView) bookmaker.findViewById(R.id.promo)).setText(es.getString(R.string.bookmaker_promo, "betway.com"));
                    } else {
                        bookmaker.setVisibility(8);
                    }
                    break;
                }
                case 2: {
                    if (AppSession.isDataEnabled()) {
                        theLayout.setOnClickListener(new TrackedLinkStarter(this.getActivity(), this.currentUrl, 6));
                        this.addView(theLayout);
                        ((TextView) es.getLayoutInflater().inflate(R.layout.bookmaker_warning, container, true).findViewById(R.id.warning_text)).setText(es.getString(R.string.bookmaker_warning_text, "unibet"));
                        ((TextView) bookmaker.findViewById(R.id.promo)).setText(es.getString(R.string.bookmaker_promo, "unibet.de"));
                    } else {
                        bookmaker.setVisibility(8);
                    }
                    break;
                }
                case 3: {
                    if (AppSession.isDataEnabled()) {
                        theLayout.setOnClickListener(new TrackedLinkStarter(this.getActivity(), this.currentUrl, 8));
                        this.addView(theLayout);
                        theLayout.setImageResource(R.drawable.logo_betano);
                        theLayout.setBackgroundResource(R.color.betway_background);
                        es.services.trackEvent(UiEvent.ViewAppeared, "betway_schedule");
                        ((TextView) es.getLayoutInflater().inflate(R.layout.bookmaker_warning, container, true).findViewById(R.id.warning_text)).setText(es.getString(R.string.bookmaker_warning_text, "betano"));
                        ((TextView) bookmaker.findViewById(R.id.promo)).setText(es.getString(R.string.bookmaker_promo, "betano.de"));
                    } else {
                        bookmaker.setVisibility(8);
                    }
                    break;
                }
                case 4: {
                    if (AppSession.isDataEnabled()) {
                        theLayout.setOnClickListener(new TrackedLinkStarter(this.getActivity(), this.currentUrl, 10));
                        this.addView(theLayout);
                        theLayout.setImageResource(R.drawable.logo_mybet);
                        theLayout.setBackgroundResource(R.color.mybet_background);
                        es.services.trackEvent(UiEvent.ViewAppeared, "mybet_schedule");
                        ((TextView) es.getLayoutInflater().inflate(R.layout.bookmaker_warning, container, true).findViewById(R.id.warning_text)).setText(es.getString(R.string.bookmaker_warning_text, "mybet"));
                        ((TextView) bookmaker.findViewById(R.id.promo)).setText(es.getString(R.string.bookmaker_promo, "mybet.de"));
                    } else {
                        bookmaker.setVisibility(8);
                    }
                    break;
                }
            }
        }
        // Added last, so the second banner sits after the rows and any warning text.
        es.addSecondaryBanner((ViewGroup) container);
    }

    /**
     * Fades the view from full to zero alpha over 500 ms and back (repeat mode 2 is REVERSE)
     * without end (-1 is INFINITE). Because the animation is shared, its settings apply to every
     * view that uses it.
     */
    private void startBlink(View view) {
        if (this.blinkAnimation == null) {
            this.blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
            this.blinkAnimation.setInterpolator(new AccelerateInterpolator());
        }
        this.blinkAnimation.setDuration(500);
        this.blinkAnimation.setStartOffset(20);
        this.blinkAnimation.setRepeatMode(2);
        this.blinkAnimation.setRepeatCount(-1);
        view.startAnimation(this.blinkAnimation);
    }

    /**
     * Clearing the view's animation is all that is needed to stop the blink.
     */
    private void stopBlink(View view) {
        view.clearAnimation();
    }

    /**
     * With data present, a position that is unset or out of range falls back to the session's
     * current index, so a position already chosen survives a reload. With no data it only adds a
     * text line to the ad container.
     */
    @Override 
    public void onContentReady() {
        if (AppSession.sessionData.size() > 0) {
            if (this.selectedPosition < 0 || this.selectedPosition >= AppSession.sessionData.size()) {
                this.selectedPosition = AppSession.sessionData.currentIndex();
            }
            this.showGame(this.selectedPosition);
        } else {
            BaseAdActivity es = (BaseAdActivity) this.getActivity();
            if (es == null) {
                return;
            }
            LinearLayout container = es.findViewById(R.id.adContainer);
            TextView tv = new TextView(es);
            tv.setText("No Games available");
            container.addView(tv);
        }
    }

    /**
     * Handles two kinds of view. A logo tap opens currentUrl with the tracking code for the
     * current bookmaker type. A tip container tap becomes the single selected row.
     */
    @Override
    public void onClick(View v) {
        BaseAdActivity es = (BaseAdActivity) this.getActivity();
        if (es == null) {
            return;
        }
        // A null currentUrl means no game had odds, and then the logo tap does nothing.
        if (v.getId() == R.id.banner_logo && this.currentUrl != null) {
            if (this.bookmakerType == 1) {
                new TrackedLinkStarter(es, this.currentUrl, 1).start();
            } else if (this.bookmakerType == 2) {
                new TrackedLinkStarter(es, this.currentUrl, 6).start();
            } else if (this.bookmakerType == 3) {
                new TrackedLinkStarter(es, this.currentUrl, 8).start();
            } else if (this.bookmakerType == 4) {
                new TrackedLinkStarter(es, this.currentUrl, 10).start();
            }
            return;
        }
        // Clears the highlight, focus and blinking on every row listed in rowIds before the new
        // row is marked, so at most one row looks selected.
        for (int i = 0; i < this.rowIds.size(); ++i) {
            View rl = es.findViewById((Integer) this.rowIds.get(i));
            View predictionContainer = rl;
            predictionContainer.setBackgroundResource(0);
            predictionContainer.clearFocus();
            this.stopBlink(rl.findViewById(R.id.TipHomeGoal));
            this.stopBlink(rl.findViewById(R.id.TipGuestGoal));
        }
        // Focus matters because ScoreKeyListener on this container receives the key events only
        // while it is focused.
        v.requestFocus();
        if (this.inputMethod == null) {
            this.inputMethod = (InputMethodManager) es.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (this.inputMethod != null) {
            this.inputMethod.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
        v.setBackgroundResource(R.drawable.prediction_selected);
        // The home digit blinks first, matching step 0 of ScoreKeyListener.
        this.startBlink(v.findViewById(R.id.TipHomeGoal));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns only the empty scroll frame; the content itself goes into the activity's ad
        // container later, in showGame and onContentReady.
        View top = inflater.inflate(R.layout.fragment_scroll_container, container, false);
        View scroller = top.findViewById(R.id.scroller);
        scroller.setBackgroundResource(R.drawable.row_background_even);
        return top;
    }

    /**
     * Click handler for the previous/next arrows; matchId is the target matchday's id, not a list
     * position.
     */
    private class DayClickListener implements View.OnClickListener {
        private int matchId;
        private final BaseAdActivity activity;

        DayClickListener(BaseAdActivity activity, int n) {
            this.activity = activity;
            this.matchId = n;
        }

        @Override 
        public void onClick(View v) {
            int ix = AppSession.sessionData.findIndexById(this.matchId);
            // Only a matchday marked complete is shown from the session. Otherwise it is loaded,
            // and a click while a load is running is dropped, not queued.
            if (ix >= 0 && ((Matchday) AppSession.sessionData.get(ix)).complete) {
                showGame(ix);
            } else if (!MatchLoader.running) {
                new MatchLoader(this.activity, ScheduleFragment.this, this.matchId).execute();
            }
        }
    }

    /**
     * Key listener for one tip row. step 0 waits for the home goals and step 1 for the guest
     * goals; state is per row and only resets after a full tip is entered.
     */
    private class ScoreKeyListener implements View.OnKeyListener {
        ViewGroup row;
        final MatchItem prediction;
        int step;
        int firstDigit;
        int secondDigit;
        BaseAdActivity activity;

        ScoreKeyListener(BaseAdActivity a, ViewGroup p, MatchItem pr) {
            this.step = 0;
            this.firstDigit = 0;
            this.secondDigit = 0;
            this.row = p;
            this.prediction = pr;
            this.activity = a;
        }

        @Override 
        public boolean onKey(View v, int a, KeyEvent event) {
            // Action 1 is ACTION_UP, so digits are taken on key release and key-down events fall
            // through to false.
            if (event.getAction() == 1) {
                int val = event.getKeyCode();
                // KEYCODE_0 .. KEYCODE_9 become the digits 0 .. 9
                if ((val = val - 7) >= 0 && val <= 9) {
                    // First digit: shows it as the home goals, stops that blink and starts
                    // blinking the guest goals.
                    if (this.step == 0) {
                        this.firstDigit = val;
                        TextView digitView = (TextView) this.row.findViewById(R.id.TipHomeGoal);
                        digitView.setText("" + val);
                        ScheduleFragment.this.stopBlink(digitView);
                        ScheduleFragment.this.startBlink(this.row.findViewById(R.id.TipGuestGoal));
                        this.step = 1;
                    } else if (this.step == 1) {
                        // Second digit: shows the guest goals, resets to step 0, sends the pair to
                        // the server and stores it in the game model. For example, typing 2 then 1
                        // sends the tip 2 and 1.
                        this.secondDigit = val;
                        TextView digitView = (TextView) this.row.findViewById(R.id.TipGuestGoal);
                        digitView.setText("" + val);
                        ScheduleFragment.this.stopBlink(digitView);
                        this.step = 0;
                        AsyncUserAction action = new AsyncUserAction(this.activity, 15, 
                            this.prediction.matchId, this.firstDigit, this.secondDigit);
                        this.prediction.homeTip = this.firstDigit;
                        this.prediction.guestTip = this.secondDigit;
                        // Keeps the activity open after the tip is sent.
                        action.setFinishOnSuccess(false);
                        action.execute(new Void[0]);
                        // Moves straight to the next row's tip container through onClick, which
                        // selects it and keeps the keyboard open. The last row hides the keyboard
                        // instead.
                        if (this.prediction.nextPredictionViewId != 0) {
                            ScheduleFragment.this.onClick(this.activity.findViewById(this.prediction.nextPredictionViewId));
                        } else {
                            if (ScheduleFragment.this.inputMethod == null) {
                                ScheduleFragment.this.inputMethod = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            }
                            ScheduleFragment.this.inputMethod.hideSoftInputFromWindow(this.row.getWindowToken(), 0);
                        }
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
