/*
 * Shows one matchday of upcoming games taken from the session's matchday list, with previous and
 * next arrows that either reuse a complete matchday already in that list or fetch it in the
 * background. showGame rebuilds the ad container with a header, one row per match grouped under
 * day headings and, when data is enabled, a bookmaker banner chosen from the odds links of the
 * matches. onResume shows the session's current entry, onClick finds the neighbouring day, and
 * LoadGameTask stores a fetched matchday in the session list and passes its index back to
 * showGame. previousId, nextId and currentDay are written by showGame and read by onClick, so
 * arrow clicks depend on an earlier showGame.
 */
package app.fragments;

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
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NextGamesFragment extends BaseFragment implements View.OnClickListener {
    private final String tag = "NextGamesFragment";

    /**
     * previousId and nextId hold the neighbouring event ids of the day last shown, where 0 keeps
     * that arrow hidden; currentDay is that day's groupId, which onClick uses as a second way to
     * find a neighbour.
     */
    private int previousId = 0, nextId = 0, currentDay = 0;
    /**
     * pendingLineup is raised by an arrow click that has to download and is cleared by banner
     * cases 1, 3 and 4; lineupOpened limits the open event near the end of showGame to once per
     * fragment instance.
     */
    private boolean pendingLineup = false, lineupOpened = false;
    int bookmaker = 0;  // bookmaker of the last listed match: 0 none, 1 betway, 2 unibet, 3 betano, 4 mybet

    public NextGamesFragment() {
        pageIndex = R.id.menu_nextgames;
    }

    /**
     * The static loading flag is shared by every instance, so onClick starts at most one download
     * at a time; the constructor raises it and onPostExecute clears it, even when the fetch
     * returned null.
     */
    private static class LoadGameTask extends ActivityFragmentTask {
        public static boolean loading = false;

        Matchday game = null;
        int gameId;

        LoadGameTask(BaseAdActivity activity, NextGamesFragment fragment, int gameId) {
            super(activity, fragment);
            this.gameId = gameId;
            loading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and only keeps the result; a null result later skips
            // storing and showing.
            game = ComdroidApi.fetchGamesByEventId(gameId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loading = false;
            BaseAdActivity activity = getActivity();
            NextGamesFragment fragment = (NextGamesFragment) getFragment();
            if (activity != null && fragment != null && game != null) {
                // Marking the day complete lets onClick's lookup reuse it instead of downloading
                // again; addEntry returns the list index that showGame then displays.
                game.complete = true;
                int i = AppSession.sessionData.addEntry(game);
                fragment.showGame(i);
            }
        }
    }

    /**
     * Rebuilds the whole page for the session entry at index, where -1 means the session's current
     * entry.
     */
    private void showGame(int index) {
        BaseAdActivity activity = (BaseAdActivity) getActivity();
        if (activity == null) return;

        // The container is looked up by the large ad id first; if the activity has none, the
        // fragment's adContainer is used and given that id so later lookups find it directly.
        LinearLayout container = activity.findViewById(BaseAdActivity.adSizeLarge);
        if (container == null && getView() != null) {
            container = getView().findViewById(R.id.adContainer);
            if (container == null)
                return;
            container.setId(BaseAdActivity.adSizeLarge);
        }
        if (container == null)
            return;
        // Clearing first makes each call replace the page instead of appending a second copy below
        // the old one.
        container.removeAllViews();

        View nextGamesView = (ViewGroup) View.inflate(activity, R.layout.schedule_header, null);

        // -1 is resolved only when the list has entries; with an empty list the method returns
        // here, leaving the cleared container empty.
        if (index == -1 && AppSession.sessionData.size() > 0)
            index = AppSession.sessionData.currentIndex();
        if (index == -1)
            return;

        Matchday day = (Matchday) AppSession.sessionData.get(index);
        currentDay = day.groupId;
        ArrayList<MatchItem> matchItems = day.matches;

        TextView matchDay, subHeader;
        // A day without a match list gets a placeholder header, and the return after the arrows
        // are hidden keeps both arrows and the banner away.
        if (matchItems == null) {
            matchDay = nextGamesView.findViewById(R.id.title);
            matchDay.setText("Next Games not available");
            subHeader = nextGamesView.findViewById(R.id.subtitle);
            subHeader.setText("");
        } else {
            matchDay = nextGamesView.findViewById(R.id.title);
            // Winter hosts show the day's short name; otherwise the title is formatted with the
            // group number, such as matchday 12.
            if (AppSession.isWinterHost())
                matchDay.setText(day.shortName);
            else
                matchDay.setText(getString(R.string.matchday_title, currentDay));
            subHeader = nextGamesView.findViewById(R.id.subtitle);
            subHeader.setText(day.longName);
        }

        subHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        subHeader.setTextSize(14);
        subHeader.setTextColor(ContextCompat.getColor(activity, R.color.standard_text));
        container.addView(nextGamesView);

        // Both arrows start hidden and are revealed below only for a neighbour id above 0.
        ImageButton previousButton = nextGamesView.findViewById(R.id.button_prev);
        previousButton.setVisibility(View.GONE);
        ImageButton nextButton = nextGamesView.findViewById(R.id.arrow_next);
        nextButton.setVisibility(View.GONE);

        if (matchItems == null) {
            return;
        }

        // For example, an order of 0 leaves the previous arrow hidden while a sequence of 15 shows
        // the next arrow with nextId 15.
        previousId = day.order;
        nextId = day.sequence;
        if (previousId > 0) {
            previousButton = nextGamesView.findViewById(R.id.button_prev);
            previousButton.setVisibility(View.VISIBLE);
            previousButton.setOnClickListener(this);
        }
        if (nextId > 0) {
            nextButton = nextGamesView.findViewById(R.id.arrow_next);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(this);
        }

        DateFormats timeFormat = new DateFormats();
        Date gameDate;
        Calendar gameCal;
        TextView dayView;
        String link = "";
        View lastChild = null;
        int shownDay = 0;
        for (MatchItem item : matchItems) {
            // The code is picked by a substring of the odds URL, with any other odds URL counting
            // as 2, and a match without odds resets it to 0. Each match overwrites it, while link
            // keeps the last odds URL seen, so the banner follows the final match.
            if (item.hasOdds()) {
                if (item.oddsUrl.contains("betway"))
                    bookmaker = 1;
                else if (item.oddsUrl.contains("betano"))
                    bookmaker = 3;
                else if (item.oddsUrl.contains("mybet"))
                    bookmaker = 4;
                else
                    bookmaker = 2;
                link = item.oddsUrl;
            } else
                bookmaker = 0;

            // The per-match code is passed on so each row is drawn for its own bookmaker.
            View matchView = item.inflateView(activity, false, bookmaker, container);
            // If the kickoff does not parse, the row keeps its day header as inflated and
            // shownDay is left unchanged.
            gameDate = timeFormat.parseDate(item.dateTime);
            if (gameDate != null) {
                gameCal = Calendar.getInstance();
                gameCal.setTime(gameDate);

                dayView = matchView.findViewById(R.id.day);
                // A heading appears only on the first match of each day of month. For matches on
                // the 15th, 15th and 16th, rows one and three get headings, row two's is hidden,
                // and row two's divider is hidden so the new heading separates the days.
                if (shownDay != gameCal.get(Calendar.DAY_OF_MONTH)) {
                    shownDay = gameCal.get(Calendar.DAY_OF_MONTH);
                    // Renders e.g. "Saturday, 05.03.", with two-digit day and month; Calendar
                    // months start at 0, hence the plus one.
                    dayView.setText(String.format(Locale.getDefault(), "%s, %02d.%02d.",
                            gameCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
                            gameCal.get(Calendar.DAY_OF_MONTH),
                            gameCal.get(Calendar.MONTH) + 1)
                    );
                    if (lastChild != null)
                        lastChild.setVisibility(View.GONE);
                } else
                    dayView.setVisibility(View.GONE);
            }
            container.addView(matchView);
            // This row's divider is kept so the next day change, or the end of the list, can hide
            // it.
            lastChild = matchView.findViewById(R.id.line);
        }

        // Hides the divider under the last row so the list ends without a trailing line.
        if (lastChild != null)
            lastChild.setVisibility(View.GONE);

        // ######################### BANNER START #########################

        if (AppSession.isDataEnabled()) {
            // These views belong to the header; if either is missing the method returns before the
            // one-time open event below.
            ImageView bannerLogo = nextGamesView.findViewById(R.id.banner_logo);
            ViewGroup bannerContainer = nextGamesView.findViewById(R.id.container_banner);
            if (bannerLogo == null || bannerContainer == null)
                return;
            TextView upsellView;
            // Each case with a link inflates a warning layout appended to the container naming the
            // bookmaker, and points the logo at the last odds link with its own number for
            // TrackedLinkStarter.
            switch (bookmaker) {

                case 1:  // betway
                    upsellView = activity.getLayoutInflater().inflate(R.layout.bookmaker_warning, container, true).findViewById(R.id.warning_text);
                    upsellView.setText(activity.getString(R.string.bookmaker_warning_text, "betway"));

                    bannerLogo.setImageResource(R.drawable.logo_betway);
                    bannerLogo.setBackgroundResource(R.color.betway_background);
                    bannerLogo.setVisibility(View.VISIBLE);
                    bannerLogo.setOnClickListener(new TrackedLinkStarter(getActivity(), link, 1));
                    TextView betwayButtonText = bannerContainer.findViewById(R.id.promo);
                    betwayButtonText.setText(activity.getString(R.string.bookmaker_promo, "unibet.de"));
                    // After an arrow click that had to download, the lineup event fires here and
                    // the flag is cleared.
                    if (pendingLineup) {
                        new UrlFetchTask("https://servedby.flashtalking.com/imp/1/ADVERTISER_ID;PLACEMENT_ID;201;pixel;examplesite;Comunio/?cachebuster=", true).execute();
                        activity.services.trackEvent(UiEvent.DocumentOpen, "betway_lineup");
                        pendingLineup = false;
                    }
                    break;

                case 3:  // betano
                    upsellView = activity.getLayoutInflater().inflate(R.layout.bookmaker_warning, container, true).findViewById(R.id.warning_text);
                    upsellView.setText(activity.getString(R.string.bookmaker_warning_text, "betano"));

                    bannerLogo.setImageResource(R.drawable.logo_betano);
                    bannerLogo.setBackgroundResource(R.color.betway_background);
                    bannerLogo.setOnClickListener(new TrackedLinkStarter(getActivity(), link, 8));
                    betwayButtonText = bannerContainer.findViewById(R.id.promo);
                    betwayButtonText.setText(activity.getString(R.string.bookmaker_promo, "betano.de"));
                    if (pendingLineup) {
                        activity.services.trackEvent(UiEvent.DocumentOpen, "betway_lineup");
                        pendingLineup = false;
                    }
                    break;

                case 4:  // mybet
                    upsellView = activity.getLayoutInflater().inflate(R.layout.bookmaker_warning, container, true).findViewById(R.id.warning_text);
                    upsellView.setText(activity.getString(R.string.bookmaker_warning_text, "mybet"));
                    bannerLogo.setImageResource(R.drawable.logo_mybet);
                    bannerLogo.setBackgroundResource(R.color.mybet_background);
                    bannerLogo.setOnClickListener(new TrackedLinkStarter(getActivity(), link, 10));
                    betwayButtonText = bannerContainer.findViewById(R.id.promo);
                    betwayButtonText.setText(activity.getString(R.string.bookmaker_promo, "mybet.de"));
                    if (pendingLineup) {
                        activity.services.trackEvent(UiEvent.DocumentOpen, "mybet_lineup");
                        pendingLineup = false;
                    }
                    break;

                case 0:  // no bookmaker link
                    // Without any odds link the banner is hidden and no warning is added.
                    bannerContainer.setVisibility(View.GONE);
                    break;

                case 2: // unibet

                    upsellView = activity.getLayoutInflater().inflate(R.layout.bookmaker_warning, container, true).findViewById(R.id.warning_text);
                    upsellView.setText(activity.getString(R.string.bookmaker_warning_text, "unibet"));
                    bannerLogo.setOnClickListener(new TrackedLinkStarter(getActivity(), link, 6));
                    betwayButtonText = bannerContainer.findViewById(R.id.promo);
                    betwayButtonText.setText(activity.getString(R.string.bookmaker_promo, "unibet.de"));

                    break;
            }

            // lineupOpened stays set for the life of this fragment instance, so only the first
            // banner display fires this event.
            if (!lineupOpened) {  // prevent from firing multiple times
                lineupOpened = true;
                switch (bookmaker) {
                    case 1:  // for betway
                        new UrlFetchTask("https://servedby.flashtalking.com/imp/1/ADVERTISER_ID;PLACEMENT_ID;201;pixel;examplesite;Comunio/?cachebuster=", true).execute();
                        activity.services.trackEvent(UiEvent.DocumentOpen, "betway_lineup");
                        break;

                    case 0:  // no bookmaker link
                        activity.services.trackEvent(UiEvent.DocumentOpen, "LineupNextgames");
                        break;

                    default: // other bookmakers
                        activity.services.trackEvent(UiEvent.DocumentOpen, "betway_lineup");

                        break;
                }
            }
        } else {
            // With data disabled the banner is hidden and no tracking events fire.
            nextGamesView.findViewById(R.id.container_banner).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the page rebuilds it from the session's current
        // entry.
        showGame(-1);
    }

    @Override
    public void onClick(View v) {

        BaseAdActivity activity = (BaseAdActivity) getActivity();

        // if the matchday with the requested id or of the adjacent day is already loaded, it is shown;
        // otherwise it is downloaded and shown afterwards
        if (v.getId() == R.id.arrow_next) {
            // The first complete entry in list order wins if its eventId equals nextId or its
            // groupId is one above currentDay. For example, with currentDay 12, a complete entry
            // with groupId 13 is shown without a download even when its eventId differs.
            for (int i = 0; i < AppSession.sessionData.size(); i++) {
                if (((nextId == ((Matchday) AppSession.sessionData.get(i)).eventId)
                        ||
                        (currentDay + 1 == ((Matchday) AppSession.sessionData.get(i)).groupId))
                        && ((Matchday) AppSession.sessionData.get(i)).complete) {
                    showGame(i);
                    Logging.Write(tag, "found id, not downloading");
                    return;
                }
            }
            // When nothing matched, pendingLineup is raised even if a download is running; in that
            // case no new task starts and this click loads nothing.
            pendingLineup = true;
            if (!LoadGameTask.loading)
                new LoadGameTask(activity, this, nextId).execute();
        }
        // Mirrors the next arrow, using previousId and the groupId one below currentDay.
        if (v.getId() == R.id.button_prev) {
            for (int i = 0; i < AppSession.sessionData.size(); i++) {
                if (((previousId == ((Matchday) AppSession.sessionData.get(i)).eventId)
                        ||
                        (currentDay - 1 == ((Matchday) AppSession.sessionData.get(i)).groupId))
                        && ((Matchday) AppSession.sessionData.get(i)).complete) {
                    showGame(i);
                    Logging.Write(tag, "found id, not downloading");
                    return;
                }
            }
            pendingLineup = true;
            if (!LoadGameTask.loading)
                new LoadGameTask(activity, this, previousId).execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Giving adContainer the large ad id lets showGame find it through the activity.
        View view = inflater.inflate(R.layout.fragment_scroll_container, container, false);
        view.findViewById(R.id.scroller).setBackgroundResource(R.drawable.row_background_even);
        View adContainer = view.findViewById(R.id.adContainer);
        adContainer.setId(BaseAdActivity.adSizeLarge);
        return view;
    }
}
