/*
 * Shows a player search form, keeps its criteria in the shared AppSession.userProfile, and lists
 * the players held in AppSession.lineupPlayers as clickable rows. onClick copies the form into the
 * profile and, for the search button, starts SearchTask. SearchTask turns the stored indices into
 * names and ids, calls ComdroidApi.searchPlayers off the UI thread, then calls onContentReady to
 * redraw the form and rows. TeamLoadTask and LeagueLoadTask fill the team and league spinners
 * asynchronously, and SearchTask relies on their ordering to map indices to team ids
 * (fragment.teams) and league ids (AppSession.transferList). In market mode the screen sits in
 * ActivityAddPlayerToMarket, shows the price, age and status filters only when
 * AppSession.isPaidOnly() holds, and a row click selects one player instead of opening an offer
 * screen.
 */
package app.fragments;

import account.DomainSettings;
import account.ManagerItem;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.HttpFetcher;

import app.bookmaker.SearchCriteria;
import app.bookmaker.ThousandsTextWatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import de.pelnevan.comuniodroid.ActivityAddPlayerToMarket;
import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handler serves the search button, the advanced toggle and every clear button that
 * onContentReady registers.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener {
    private final String logTag = "SearchFragment";
    /**
     * Only the constructor sets this flag. When it is true, onContentReady casts the host activity
     * to ActivityAddPlayerToMarket and onCreateView picks a watchlist layout instead of the plain
     * container.
     */
    private boolean marketMode = false;
    /**
     * TeamLoadTask.onPostExecute fills this list in the order the team spinner shows it after its
     * leading "all" entry. SearchTask reads entry teamIndex-1, so the two orders must match. Until
     * the first team load finishes the list is empty and every search sends team id 0.
     */
    private final ArrayList<Team> teams = new ArrayList<>();

    /**
     * Holds one JSON object of the downloaded team list. It is a non-static inner class, so
     * TeamLoadTask builds it through fragment.new Team().
     */
    class Team
    {
        int id;
        String name;
        String url;
    }

    /**
     * In market mode the price, age and status inputs and the price and rating sort fields are set
     * up only for paid sessions.
     */
    public SearchFragment(boolean marketMode) {
        this.marketMode = marketMode;
        pageIndex = R.id.subnav_search;
    }

    /**
     * Builds the plain search screen, with marketMode left false.
     */
    public SearchFragment() {
        pageIndex = R.id.subnav_search;
    }

    /**
     * Uses the shared admin_spinner_item layout and preselects selectedIndex as given. Unlike the
     * load tasks, it does not check that index against the item count.
     */
    private void setupSpinner(BaseAdActivity activity, Spinner spinner, ArrayList items, int selectedIndex) {
        ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.admin_spinner_item, items);
        adapter.setDropDownViewResource(17367049);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedIndex);

    }

    @Override
    public void onResume() {
        // Each return to the fragment refills the form from AppSession.userProfile and redraws the
        // result rows.
        super.onResume();
        onContentReady();
    }

    @Override
    public void onContentReady() {
        View view;
        View searchFragmentView;

        // A fragment that is detached or has no view yet is skipped silently; the next onResume or
        // search completion tries again.
        BaseAdActivity activity = (BaseAdActivity) getActivity();
        if (activity == null)
            return;

        if (getView() == null)
            return;

        searchFragmentView = getView();

        // The result container is looked up by the id adSizeSmall. In the plain layout
        // onCreateView has already given the container that id, so the activity lookup finds it.
        // Otherwise the fragment's own search_player_container is used and renamed, so later calls
        // find it directly.
        LinearLayout layout = (LinearLayout) activity.findViewById(BaseAdActivity.adSizeSmall);

        if (layout == null) {
            layout = (LinearLayout) searchFragmentView.findViewById(R.id.search_player_container);
            if (layout == null) {
                return;
            }
            layout.setId(BaseAdActivity.adSizeSmall);
        }

        // Plain mode clears the container completely, form included, because the form is inflated
        // again below. Market mode keeps the leading views and drops only old result rows.
        if (!marketMode) {
            layout.removeAllViews();
        } else {
            // the first three children are the fixed header views of the market layout
            layout.removeViews(3, layout.getChildCount() - 3);
            // The earlier selection is cleared because the rows it pointed at are about to be
            // rebuilt.
            ActivityAddPlayerToMarket market = (ActivityAddPlayerToMarket) activity;
            market.bindSummonButton((Button) searchFragmentView.findViewById(R.id.button_search_summon));
            market.setSelectedPlayer(null);
        }

        // True only in market mode for paid sessions. Together with !marketMode it decides which
        // filters exist, so onClick repeats the same test and must stay in step with this one and
        // with the layout chosen in onCreateView.
        boolean paidOrLinux = false;
        if (marketMode) {
            if (AppSession.isPaidOnly())
                paidOrLinux = true;
        }

        // inflate with a non-null root attaches the form to that root and returns the root, so the
        // FrameLayout wrapping the form is what gets added to the container. In market mode the
        // form is already part of the fragment's own view.
        if (!marketMode) {
            FrameLayout fl = new FrameLayout(activity);
            view =  activity.getLayoutInflater().inflate(R.layout.search_view, fl);
            layout.addView(view);
        } else {
            view = getView();
        }

        if (view == null) {
            return;
        }

        // This lookup has no null check, so every layout variant must contain the search button.
        view.findViewById(R.id.search_player_button_search).setOnClickListener(this);

        EditText searchTextInput = (EditText) view.findViewById(R.id.search_player_edittext_term);
        // A default SearchCriteria is created on first use, so the first visit starts with empty
        // criteria.
        if (AppSession.userProfile == null)
            AppSession.userProfile = new SearchCriteria();
        searchTextInput.setText(AppSession.userProfile.searchText);
        // A bound of zero leaves its field untouched and blank in a fresh form. For example,
        // minPrice 0 shows nothing, while 2500000 is written as digits and then passes through
        // ThousandsTextWatcher.
        if (!marketMode || paidOrLinux) {
            EditText minPriceInput = (EditText) view.findViewById(R.id.search_player_edittext_price);
            minPriceInput.addTextChangedListener(new ThousandsTextWatcher());
            if (AppSession.userProfile.minPrice > 0)
                minPriceInput.setText(AppSession.userProfile.minPrice + "");
            EditText maxPriceInput = (EditText) view.findViewById(R.id.search_player_edittext_price_max);
            maxPriceInput.addTextChangedListener(new ThousandsTextWatcher());
            if (AppSession.userProfile.maxPrice > 0)
                maxPriceInput.setText(AppSession.userProfile.maxPrice + "");
            EditText minAgeInput = (EditText) view.findViewById(R.id.search_player_edittext_age);
            minAgeInput.addTextChangedListener(new ThousandsTextWatcher());
            if (AppSession.userProfile.minAge > 0)
                minAgeInput.setText(AppSession.userProfile.minAge + "");
            EditText maxAgeInput = (EditText) view.findViewById(R.id.search_player_edittext_age_max);
            maxAgeInput.addTextChangedListener(new ThousandsTextWatcher());
            if (AppSession.userProfile.maxAge > 0)
                maxAgeInput.setText(AppSession.userProfile.maxAge + "");
        }

        // Buttons missing from a layout variant are skipped by the null check below, so one list
        // serves every layout.
        Integer[] clickables = new Integer[]{
                R.id.search_player_button_advanced,
                R.id.search_old_pricerange_button_clear,
                R.id.search_player_imagebutton_clear_position,
                R.id.search_player_imagebutton_clear_team,
                R.id.search_player_imagebutton_clear_league,
                R.id.search_old_age_button_clear,
                R.id.search_player_imagebutton_clear_status,
                R.id.search_player_imagebutton_clear_sort,
                R.id.search_player_imagebutton_clear_sort_field
        };

        for (Integer clickable : clickables) {
            View clickableView = view.findViewById(clickable);
            if (clickableView != null)
                clickableView.setOnClickListener(this);
        }

        // The advanced filter row starts collapsed on every rebuild; the advanced button in
        // onClick toggles it.
        view.findViewById(R.id.search_player_rowdetails).setVisibility(View.GONE);



        // Each entry's position is the positionIndex that SearchTask maps to a position name, so
        // adding or moving an entry needs the matching switch case changed.
        ArrayList positionItems = new ArrayList();
        positionItems.add(getString(R.string.all));
        positionItems.add(getResources().getString(R.string.goalkeeper));
        positionItems.add(getResources().getString(R.string.defense));
        positionItems.add(getResources().getString(R.string.midfield));
        positionItems.add(getResources().getString(R.string.striker));

        setupSpinner(activity, (Spinner) view.findViewById(R.id.search_player_spinner_position), positionItems, AppSession.userProfile.positionIndex);

        // SearchTask sends index 0 as ASC and any other index as DESC.
        ArrayList sortOrderItems = new ArrayList();
        sortOrderItems.add(getString(R.string.ascending));
        sortOrderItems.add(getString(R.string.descending));
        setupSpinner(activity, (Spinner) view.findViewById(R.id.search_sort_search_player_spinner_sorttype), sortOrderItems, AppSession.userProfile.sortOrderIndex);

        // The order here must match SearchTask's sortField switch: name, type, quote, points.
        ArrayList sortFieldItems = new ArrayList();
        sortFieldItems.add(getString(R.string.name));
        sortFieldItems.add(getString(R.string.status));
        if (!marketMode || paidOrLinux) {
            sortFieldItems.add(getString(R.string.search_sort_field_price));
            sortFieldItems.add(getString(R.string.matchrating));
        }
        setupSpinner(activity, (Spinner) view.findViewById(R.id.search_sort_search_player_spinner_sort), sortFieldItems, AppSession.userProfile.sortFieldIndex);

        // These twelve positions are the statusIndex values 0 to 11 that SearchTask turns into
        // status names.
        if (!marketMode || paidOrLinux) {
            ArrayList statusItems = new ArrayList();
            statusItems.add(getString(R.string.all));
            statusItems.add(getResources().getString(R.string.active));
            statusItems.add(getResources().getString(R.string.injured));
            statusItems.add(getResources().getString(R.string.recovering));
            statusItems.add(getResources().getString(R.string.weakened));
            statusItems.add(getResources().getString(R.string.yellowbanned));
            statusItems.add(getResources().getString(R.string.yellowredbanned));
            statusItems.add(getResources().getString(R.string.redbanned));
            statusItems.add(getResources().getString(R.string.suspended));
            statusItems.add(getResources().getString(R.string.retired));
            statusItems.add(getResources().getString(R.string.nationalplayer));
            statusItems.add(getResources().getString(R.string.nationalplayer));
            setupSpinner(activity, (Spinner) view.findViewById(R.id.search_player_spinner_status), statusItems, AppSession.userProfile.statusIndex);
        }

        // Both loads run asynchronously and hold their spinner weakly. Each applies the stored
        // index only if it fits the loaded list. League data is not loaded in market mode, where
        // onClick fixes leagueIndex at 1.
        ActivityFragmentTask lt = new TeamLoadTask(activity, this, (Spinner) view.findViewById(R.id.search_player_spinner_team), AppSession.userProfile.teamIndex);
        lt.execute();

        if (!marketMode) {
            ActivityFragmentTask la = new LeagueLoadTask(activity, (Spinner) view.findViewById(R.id.search_player_spinner_league), AppSession.userProfile.leagueIndex);
            la.execute();
        }

        // Result rows are drawn only when AppSession.lineupPlayers holds a list; a null list
        // leaves just the form.
        if (AppSession.lineupPlayers != null) {
            if (marketMode) {
                // Market mode accepts the list only if every player has matchday 0 or 1. A single
                // other value sets the shared list to null and leaves the result area empty, for
                // later screens as well.
                for (int i=0; i<AppSession.lineupPlayers.size(); i++) {
                    if (((Player) AppSession.lineupPlayers.get(i)).matchday != 0 && ((Player) AppSession.lineupPlayers.get(i)).matchday != 1) {
                        AppSession.lineupPlayers = null;
                        return;
                    }
                }
            }
            // A local class, so it can use activity and marketMode. The row container is held
            // weakly, so a click handler does not keep a detached layout alive.
            class ResultClickListener implements View.OnClickListener {
                private WeakReference groupRef;
                private final int arrayId;

                public ResultClickListener(int arrayId, ViewGroup group) {
                    this.arrayId = arrayId;
                    this.groupRef = new WeakReference(group);
                }

                @Override
                public void onClick(View v) {
                    // The matching player is found by using the row tag as an index into
                    // AppSession.lineupPlayers and becomes the market selection.
                    if (marketMode) {
                        if (groupRef.get() == null)
                            return;
                        // only the clicked row stays checked; the rows start after the header views
                        for (int i = 2; i < ((ViewGroup) groupRef.get()).getChildCount(); i++) {
                            View tv = ((ViewGroup) groupRef.get()).getChildAt(i).findViewById(R.id.player_row_container);
                            if (tv == null || tv.getTag() == null)
                                continue;
                            RadioButton rb = (RadioButton) tv.findViewById(R.id.row_market_radio_player);
                            if (rb == null)
                                continue;
                            rb.setChecked(v == tv);
                            if (v == tv) {
                                ((ActivityAddPlayerToMarket) activity).setSelectedPlayer((Player) AppSession.lineupPlayers.get((Integer) tv.getTag()));
                            }
                        }
                    } else {
                        // Opens ActivityManageOffer with the player's index in the session list
                        // under "arrayid", plus the two origin flags.
                        Intent intent = new Intent(activity, ActivityManageOffer.class);
                        intent.putExtra("arrayid", arrayId);
                        intent.putExtra("fromSearch", true);
                        intent.putExtra("fromWatchlist", true);
                        startActivity(intent);
                    }
                }
            }

            // Only non-pending rows advance this counter, so a pending row keeps the stripe
            // sequence intact. For example, rows normal, pending, normal get even, pending, odd
            // backgrounds.
            int stripecounter = 0;
            // Index k is written into sellCount of each copy. That index becomes the row tag and
            // the position read from AppSession.lineupPlayers on click, so the copy and the
            // session list must keep the same order.
            ArrayList<Player> players = AppSession.copyPlayers(AppSession.lineupPlayers);
            for (int k = 0; k < players.size(); k++) {
                players.get(k).sellCount = k;
            }
            int countx = AppSession.lineupPlayers.size();
            Logging.Write(logTag, "the size " + countx);
            for (int k = 0; k < countx; k++) {
                Player player = players.get(k);
                // In market mode the row is built first and dropped afterwards when the player has
                // already played, so that player is neither added nor counted for striping.
                if (marketMode) {
                    view = player.createRowView(activity, paidOrLinux);
                    if (player.hasPlayed)
                        continue;
                } else {
                    view = player.createDefaultView(activity);
                }

                if (view == null)
                    continue;

                View row = view.findViewById(R.id.player_row_container);
                if (player.offerStatus == Player.OfferStatus.pending) {
                    row.setBackgroundResource(R.drawable.list_row_pending);
                } else {
                    if (stripecounter % 2 == 0) {
                        row.setBackgroundResource(R.drawable.row_background_even);
                    } else {
                        row.setBackgroundResource(R.drawable.row_background_odd);
                    }
                    stripecounter++;
                }

                // The whole container goes to the listener, so a market click can walk every
                // sibling row.
                row.setOnClickListener(new ResultClickListener(player.sellCount, layout));
                row.setTag(player.sellCount);
                layout.addView(view);
            }
        }
    }

    /**
     * Every click first saves the whole form into AppSession.userProfile and only then acts on the
     * clicked view. Even a clear or toggle click therefore stores the current inputs, and the next
     * onContentReady restores them.
     */
    @Override
    public void onClick(View v) {
        BaseAdActivity activity = (BaseAdActivity) getActivity();
        if (activity == null)
            return;

        if (AppSession.userProfile == null)
            AppSession.userProfile = new SearchCriteria();

        boolean paidOrLinux = false;
        if (marketMode) {
            if (AppSession.isPaidOnly())
                paidOrLinux = true;
        }

        EditText searchEditText = (EditText) activity.findViewById(R.id.search_player_edittext_term);
        if (searchEditText != null)
            AppSession.userProfile.searchText = searchEditText.getText().toString();
        // Bounds are reset to zero first, so a hidden field or an unparsable value ends up as
        // zero, which onContentReady shows as an empty field. Dots are stripped before parsing,
        // e.g. "1.500.000" becomes 1500000. Any other character, such as a comma, or a value
        // beyond int range throws, the exception is swallowed, and the bound stays zero.
        AppSession.userProfile.minPrice = AppSession.userProfile.maxPrice = 0;

        if (!marketMode || paidOrLinux) {
            try {
                AppSession.userProfile.minPrice = Integer.parseInt(((EditText) activity.findViewById(R.id.search_player_edittext_price)).getText().toString().replace(".", ""));
            } catch (Exception e) {
            }

            try {
                AppSession.userProfile.maxPrice = Integer.parseInt(((EditText) activity.findViewById(R.id.search_player_edittext_price_max)).getText().toString().replace(".", ""));
            } catch (Exception e) {
            }
        }

        AppSession.userProfile.minAge = AppSession.userProfile.maxAge = 0;

        if (!marketMode || paidOrLinux) {
            try {
                AppSession.userProfile.minAge = Integer.parseInt(((EditText) activity.findViewById(R.id.search_player_edittext_age)).getText().toString().replace(".", ""));
            } catch (Exception e) {
            }

            try {
                AppSession.userProfile.maxAge = Integer.parseInt(((EditText) activity.findViewById(R.id.search_player_edittext_age_max)).getText().toString().replace(".", ""));
            } catch (Exception e) {
            }
        }

        // These spinner lookups have no null checks. The position, team and both sort spinners
        // must exist in every layout, as must the league spinner outside market mode and the
        // status spinner whenever it is read.
        AppSession.userProfile.positionIndex = ((Spinner) activity.findViewById(R.id.search_player_spinner_position)).getSelectedItemPosition();
        AppSession.userProfile.teamIndex = ((Spinner) activity.findViewById(R.id.search_player_spinner_team)).getSelectedItemPosition();
        // SearchTask passes index 1 through unchanged, so market searches always send league id 1.
        if (marketMode)
            AppSession.userProfile.leagueIndex = 1;
        else
            AppSession.userProfile.leagueIndex = ((Spinner) activity.findViewById(R.id.search_player_spinner_league)).getSelectedItemPosition();
        if (!marketMode || paidOrLinux) {
            AppSession.userProfile.statusIndex = ((Spinner) activity.findViewById(R.id.search_player_spinner_status)).getSelectedItemPosition();
        }
        AppSession.userProfile.sortOrderIndex = ((Spinner) activity.findViewById(R.id.search_sort_search_player_spinner_sorttype)).getSelectedItemPosition();
        AppSession.userProfile.sortFieldIndex = ((Spinner) activity.findViewById(R.id.search_sort_search_player_spinner_sort)).getSelectedItemPosition();

        // Only the search button starts network work; its outcome reaches the screen through
        // SearchTask.onPostExecute.
        if (v.getId() == R.id.search_player_button_search) {
            ActivityFragmentTask sp = new SearchTask(activity, this, AppSession.userProfile);
            sp.execute();
        } else if (v.getId() == R.id.search_player_button_advanced) {
            // The clear buttons below write "0" into text fields or select entry 0. The next
            // click's save turns these into zero bounds or the "all" choice.
            if (activity.findViewById(R.id.search_player_rowdetails).getVisibility() == View.GONE)
                activity.findViewById(R.id.search_player_rowdetails).setVisibility(View.VISIBLE);
            else
                activity.findViewById(R.id.search_player_rowdetails).setVisibility(View.GONE);
        } else if (v.getId() == R.id.search_old_pricerange_button_clear) {
            ((EditText) activity.findViewById(R.id.search_player_edittext_price)).setText("0");
            ((EditText) activity.findViewById(R.id.search_player_edittext_price_max)).setText("0");
        } else if (v.getId() == R.id.search_player_imagebutton_clear_position) {
            ((Spinner) activity.findViewById(R.id.search_player_spinner_position)).setSelection(0);
        } else if (v.getId() == R.id.search_player_imagebutton_clear_team) {
            ((Spinner) activity.findViewById(R.id.search_player_spinner_team)).setSelection(0);
        } else if (v.getId() == R.id.search_old_age_button_clear) {
            ((EditText) activity.findViewById(R.id.search_player_edittext_age)).setText("0");
            ((EditText) activity.findViewById(R.id.search_player_edittext_age_max)).setText("0");
        } else if (v.getId() == R.id.search_player_imagebutton_clear_status) {
            ((Spinner) activity.findViewById(R.id.search_player_spinner_status)).setSelection(0);
        } else if (v.getId() == R.id.search_player_imagebutton_clear_league) {
            ((Spinner) activity.findViewById(R.id.search_player_spinner_league)).setSelection(0);
        } else if (v.getId() == R.id.search_player_imagebutton_clear_sort) {
            ((Spinner) activity.findViewById(R.id.search_sort_search_player_spinner_sorttype)).setSelection(0);
        } else if (v.getId() == R.id.search_player_imagebutton_clear_sort_field) {
            ((Spinner) activity.findViewById(R.id.search_sort_search_player_spinner_sort)).setSelection(0);
        }
    }

    /**
     * Market mode uses one of two watchlist layouts depending on AppSession.isPaidOnly(). Plain
     * mode renames search_player_container to adSizeSmall so onContentReady can reach it through
     * the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewgroup, Bundle savedinstancestate) {
        View view;
        if (marketMode) {
            if (AppSession.isPaidOnly())
                view = inflater.inflate(R.layout.tab_watchlist, viewgroup, false);
            else
                view = inflater.inflate(R.layout.tab_watchlist_unpaid, viewgroup, false);

        } else {
            view = inflater.inflate(R.layout.fragment_container, viewgroup, false);
            view.findViewById(R.id.search_player_container).setId(BaseAdActivity.adSizeSmall);
        }

        return view;
    }

    /**
     * The constructor runs on the UI thread and copies the criteria into final fields and plain
     * values. Edits to AppSession.userProfile after the task is created do not change the running
     * search.
     */
    private static class SearchTask extends ActivityFragmentTask {
        private final String searchText;
        private final int minPrice;
        private final int maxPrice;
        private final int minAge;
        private final int maxAge;
        private final String sortOrder;
        private String positionName;
        private int teamId;
        private int leagueId;
        private String statusName;
        private String sortField;


        SearchTask(BaseAdActivity activity, SearchFragment fragment, SearchCriteria profile) {
            super(activity, fragment);
            searchText = profile.searchText;
            minPrice = profile.minPrice;
            maxPrice = profile.maxPrice;
            minAge = profile.minAge;
            maxAge = profile.maxAge;

            // A position index outside 0 to 4 leaves positionName null rather than empty.
            switch (profile.positionIndex) {
                case 0:
                    positionName = "";
                    break;
                case 1:
                    positionName = "keeper";
                    break;
                case 2:
                    positionName = "defender";
                    break;
                case 3:
                    positionName = "midfielder";
                    break;
                case 4:
                    positionName = "striker";
                    break;
            }

            // spinner entry 0 is "all", so team entries are shifted by one
            teamId = 0;
            // For example, teamIndex 3 sends fragment.teams.get(2).id. Index 0, or any index past
            // the loaded teams (for instance before the team load has finished), sends 0.
            if (profile.teamIndex != 0 && profile.teamIndex - 1 >= 0 && profile.teamIndex - 1 < fragment.teams.size()) {
                teamId = fragment.teams.get(profile.teamIndex-1).id;
            }

            // entries 0 and 1 ("all", "worldwide") are passed through, the rest are shifted by two
            leagueId = 0;
            if (profile.leagueIndex == 0 || profile.leagueIndex == 1) {
                leagueId = profile.leagueIndex;
            } else if (profile.leagueIndex - 2 >= 0 && AppSession.transferList != null) {
                if (profile.leagueIndex - 2 < AppSession.transferList.size())
                    leagueId = ((ManagerItem) AppSession.transferList.get(profile.leagueIndex - 2)).previousRank;
            }

            // The cases follow the status spinner order built in onContentReady; an index outside
            // 0 to 11 leaves statusName null.
            switch (profile.statusIndex) {
                case 0:
                    statusName = "";
                    break;
                case 1:
                    statusName = "ACTIVE";
                    break;
                case 2:
                    statusName = "INJURED";
                    break;
                case 3:
                    statusName = "REHABILITATION";
                    break;
                case 4:
                    statusName = "WEAKENED";
                    break;
                case 5:
                    statusName = "YELLOW_BANNED";
                    break;
                case 6:
                    statusName = "YELLOW_RED_BANNED";
                    break;
                case 7:
                    statusName = "RED_BANNED";
                    break;
                case 8:
                    statusName = "SUSPENDED";
                    break;
                case 9:
                    statusName = "RETIRED";
                    break;
                case 10:
                    statusName = "AWAY";
                    break;
                case 11:
                    statusName = "GAME_BREAK";
                    break;
            }

            if (profile.sortOrderIndex == 0)
                sortOrder = "ASC";
            else
                sortOrder = "DESC";

            // An index outside 0 to 3 leaves sortField null.
            switch (profile.sortFieldIndex) {
                case 0:
                    sortField = "name";
                    break;
                case 1:
                    sortField = "type";
                    break;
                case 2:
                    sortField = "quote";
                    break;
                case 3:
                    sortField = "points";
                    break;
            }

        }

        /**
         * Returns nothing. Whatever ComdroidApi.searchPlayers leaves in the session is picked up
         * when onPostExecute rebuilds the screen.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ComdroidApi.searchPlayers(searchText, teamId, minAge, maxAge, minPrice, maxPrice, positionName, leagueId, statusName, sortOrder, sortField, 40);
            return null;
        }

        /**
         * The screen is rebuilt only while both the activity and the fragment can still be
         * reached, so a search that finishes after leaving the screen redraws nothing.
         */
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            BaseAdActivity activity = getActivity();
            SearchFragment searchFragment = (SearchFragment) getFragment();
            if (activity != null && searchFragment != null) {
                Logging.Write("SearchFragment", "fill with search");
                searchFragment.onContentReady();
            }
        }
    }

    /**
     * Uses the activity-only constructor because it needs no fragment state, and keeps its spinner
     * in a weak reference.
     */
    private static class LeagueLoadTask extends ActivityFragmentTask
    {
        final int selectedIndex;
        WeakReference spinnerRef;

        public LeagueLoadTask(BaseAdActivity activity, Spinner spinner, int selectedIndex){
            super(activity);
            spinnerRef = new WeakReference(spinner);
            this.selectedIndex = selectedIndex;
        }

        /**
         * Overridden with an empty body, so the base class's pre-execute step does not run for
         * league loads.
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * Fetches leaderboards only while AppSession.transferList is still null; once a list is
         * present, later loads skip the network call.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (AppSession.transferList == null)
                ComdroidApi.fetchLeaderboards();
            return null;
        }

        /**
         * The two fixed entries come first, which is the shift of two that SearchTask undoes. With
         * four leagues there are six entries, so a stored index of 5 is applied and 7 is ignored.
         */
        @Override
        protected void onPostExecute(Void param) {
            Context activity = getActivity();
            Spinner spinner = (Spinner) spinnerRef.get();
            if (activity != null && spinner != null) {
                ArrayList leagueItems = new ArrayList();

                leagueItems.add(activity.getString(R.string.all));
                leagueItems.add(activity.getString(R.string.worldwide));

                if (AppSession.transferList != null) {
                    for (int i = 0; i < AppSession.transferList.size(); i++) {
                        leagueItems.add(((ManagerItem) AppSession.transferList.get(i)).managerName);
                    }
                }
                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.admin_spinner_item, leagueItems);
                adapter.setDropDownViewResource(17367049);
                spinner.setAdapter(adapter);
                if (selectedIndex < spinner.getCount()) {
                    spinner.setSelection(selectedIndex);
                }
            }
        }
    }


    /**
     * Downloads teams into its own teamList in the background and copies them into fragment.teams
     * only in onPostExecute on the UI thread, so SearchTask never reads a half-filled list.
     */
    private static class TeamLoadTask extends ActivityFragmentTask
    {
        final int selectedIndex;
        final ArrayList<Team> teamList = new ArrayList<>();

        WeakReference spinnerRef;

        public TeamLoadTask(BaseAdActivity activity, SearchFragment fragment, Spinner spinner, int selectedIndex){
            super(activity, fragment);
            spinnerRef = new WeakReference(spinner);
            this.selectedIndex = selectedIndex;
        }

        @Override
        protected void onPreExecute() {
            // Clears entries from any earlier run before a new download starts.
            teamList.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            BaseAdActivity baseAdActivity = getActivity();
            SearchFragment fragment = (SearchFragment) getFragment();
            // With no logged-in user nothing is fetched. onPostExecute still runs and leaves only
            // the "all" entry and an empty fragment.teams.
            if (baseAdActivity == null || fragment == null || AppSession.currentUser == null) {
                return null;
            }
            DomainSettings domainSettings = new DomainSettings();
            // The request is scoped by the suffix DomainSettings derives from the current user's
            // domain.
            String domain = domainSettings.getDomainSuffix((AppSession.currentUser.getDomain()));
            String urlString = "https://teams.example/xgetteams.php?domain=" + domain;
            HttpFetcher hs = new HttpFetcher(urlString, "UTF8");
            hs.fetch();
            String result = hs.getResponse();
            // A failed fetch yields null and leaves teamList empty.
            if (result == null) {
                return null;
            }
            // A JSONException stops parsing at the faulty object but keeps the teams read before
            // it. For example, a missing "url" in the third object keeps the first two teams.
            try {
                JSONArray array = new JSONArray(result);
                for (int i=0;i<array.length();i++) {
                    JSONObject t = array.getJSONObject(i);
                    // entries carrying a "status" key are not teams
                    if (t.has("status")) {
                        continue;
                    }
                    // Creating the inner Team needs the fragment as its outer instance.
                    Team team = fragment.new Team();
                    team.id = t.getInt("id");
                    team.name = t.getString("name");
                    team.url = t.getString("url");
                    teamList.add(team);
                }
            } catch (JSONException e) {
                Logging.Write("search", "exception");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Context activity = getActivity();
            SearchFragment fragment = (SearchFragment) getFragment();
            Spinner spinner = (Spinner) spinnerRef.get();
            // fragment.teams is rebuilt from teamList in spinner order after "all", so spinner
            // position p maps to fragment.teams entry p-1 in SearchTask.
            if (activity != null && spinner != null && fragment != null) {
                ArrayList teamItems = new ArrayList();
                teamItems.add(activity.getString(R.string.all));
                try {
                    fragment.teams.clear();
                    for (int i = 0; i < teamList.size(); i++) {
                        fragment.teams.add(teamList.get(i));
                        if (fragment.teams.get(i) != null) {
                            if (fragment.teams.get(i).name != null)
                                teamItems.add(fragment.teams.get(i).name);
                        }
                    }
                } catch (NullPointerException e) {
                    Logging.Write("search", "teams is null");
                }
                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.admin_spinner_item, teamItems);
                adapter.setDropDownViewResource(17367049);
                spinner.setAdapter(adapter);
                // A stored index beyond the loaded teams is ignored, and the spinner keeps its
                // first entry, "all".
                if (selectedIndex < spinner.getCount()) {
                    spinner.setSelection(selectedIndex);
                }
            }
        }
    }

}
