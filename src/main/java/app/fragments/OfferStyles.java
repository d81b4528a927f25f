/*
 * Shows the player market: onContentReady builds, once per empty container, banners, a header with
 * a filter radio group and an only-editable switch, a RecyclerView backed by OfferAdapter and,
 * when the league is open, an add-player button. Every call then updates the lower button bar and
 * feeds the adapter an OfferList built from AppSession.players, sorted by sortOrder and filtered
 * by filterMode. Sort order, filter mode and onlyAvailable are static, so all instances share them
 * and they persist while the process lives; each listener changes one of them and rebuilds only
 * when the value actually changed. In the button bar, the offer button starts a trade task over
 * the players and the cancel button clears every player's transferInfo.
 */
package app.fragments;

import account.StepperClickListener;

import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.BaseItemAdapter;
import app.ui.OfferAdapter;
import app.ui.OfferFilter;
import app.ui.OfferList;
import app.ui.PanelFactory;
import app.ui.TextViewFactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.ActivityAddPlayerToMarket;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

public class OfferStyles extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Created in the one-time setup of onContentReady; later calls use it whenever
     * AppSession.players is non-null.
     */
    private BaseItemAdapter playerAdapter;
    /**
     * Code from 0 to 4 set by setSortOrder and passed to OfferList.sortBy.
     */
    private static int sortOrder = 0;
    @IdRes // id of button in offer_sorting_buttons
    private static int filterMode = R.id.offerFilterAllTeam; //default
    /**
     * Mirrors the offerSwitchOnlyEditable switch; it controls the button bar and is passed to the
     * adapter through setLoading.
     */
    private static boolean onlyAvailable = false;
    /**
     * Shown once in senden_nachricht on the next onContentReady while onlyAvailable is on, then
     * cleared; an empty value shows market_addplayersmessage instead.
     */
    public String pendingMessage = "";

    public OfferStyles(){
        pageIndex = R.id.menuMarket;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.comunio_marktangebote, container,
                false);
        View listLayout = rootView
                .findViewById(R.id.listdata_layout);
        // The container takes the id BaseAdActivity.matTest so that onContentReady can find it
        // through the activity.
        listLayout.setId(BaseAdActivity.matTest);
        return rootView;
    }

    /**
     * Accepted and processed offers use the plain list backgrounds, declined and nullified the
     * declined pair, and any other status, null included, the offer row pair; an even i picks the
     * Even variant, e.g. i = 3 with declined gives offerListRowDeclinedOdd.
     */
    public static int rowBackground(int i, Player.OfferStatus offerStatus) {
        if (offerStatus == Player.OfferStatus.accepted || offerStatus == Player.OfferStatus.processed) {
            if (i % 2 == 0) {
                return R.drawable.listEntryEven;
            } else {
                return R.drawable.listEntryOdd;
            }
        } else if (offerStatus == Player.OfferStatus.declined || offerStatus == Player.OfferStatus.nullified) {
            if (i % 2 == 0) {
                return R.drawable.offerListRowDeclinedEven;
            } else {
                return R.drawable.offerListRowDeclinedOdd;
            }
        }
        if (i % 2 == 0) {
            return R.drawable.offerListRowEven;
        } else {
            return R.drawable.offerListRowOdd;
        }
    }

    private void onAddPlayerClicked(BaseAdActivity baseActivity, View v){
        startActivity(new Intent(baseActivity, ActivityAddPlayerToMarket.class));
    }

    @Override
    public void onContentReady() {

        BaseAdActivity baseActivity = (BaseAdActivity)getActivity();
        View rootView = getView();
        if (baseActivity == null) return;
        if (rootView == null) return;
        // Searches the whole activity for matTest first, then falls back to listdata_layout under
        // this fragment's view and gives it the matTest id again.
        LinearLayout listLayout = (LinearLayout)baseActivity.findViewById(BaseAdActivity.matTest);
        if (listLayout == null){
            listLayout = (LinearLayout)rootView.findViewById(R.id.listdata_layout);
            if (listLayout == null) return;
            listLayout.setId(BaseAdActivity.matTest);
        }
        // Setup runs only while the container is empty, so repeated calls never duplicate the
        // header, RecyclerView or banners.
        if (listLayout.getChildCount() == 0) {
            ((BaseAdActivity)getActivity()).addDefaultBanner(listLayout);
            if (AppSession.isGermanDefault()) {
                View panel = PanelFactory.createPanel(baseActivity);
                if (panel != null) listLayout.addView(panel);
            }
            LinearLayout filterLayout = new LinearLayout(baseActivity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            filterLayout.setLayoutParams(layoutParams);
            filterLayout.setOrientation(LinearLayout.VERTICAL);
            filterLayout.setBackgroundResource(R.drawable.listHeaderBg);

            TextView tv = TextViewFactory.createTextView(baseActivity, 14f, R.string.offerSortingView, Typeface.BOLD);
            filterLayout.addView(tv);
            RadioGroup radioGroup = (RadioGroup)baseActivity.getLayoutInflater().inflate(R.layout.offer_sorting_buttons, null);
            filterLayout.addView(radioGroup);
            radioGroup.setOnCheckedChangeListener(this);
            addView(radioGroup);
            // check() reports to the listener registered just before, but the id equals
            // filterMode, so onCheckedChanged does not rebuild again.
            radioGroup.check(filterMode);
            View switches = baseActivity.getLayoutInflater().inflate(R.layout.offer_switches, null);
            Switch switchNeed = switches.findViewById(R.id.offerSwitchOnlyEditable);
            // The switch state is set before its listener is attached, so restoring onlyAvailable
            // triggers no callback.
            switchNeed.setChecked(onlyAvailable);
            switchNeed.setOnCheckedChangeListener(this);
            addView(switchNeed);
            filterLayout.addView(switches);

            listLayout.addView(filterLayout);
            // now the recyclerView
            RecyclerView offersView = new RecyclerView(getActivity());
            offersView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listLayout.addView(offersView);
            // use a linear layout manager
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            offersView.setLayoutManager(mLayoutManager);
            // specify an adapter
            offersView.setHasFixedSize(false);
            offersView.setNestedScrollingEnabled(false);
            OfferList listData = new OfferList(AppSession.players);
            playerAdapter = new OfferAdapter(this);
            offersView.setAdapter(playerAdapter);
            if (AppSession.isLeagueOpen()) {
                ViewGroup addLayout = listLayout.findViewById(R.id.addLayout);
                if (addLayout == null) {
                    // inflate with a root attaches senden_div to listLayout and returns listLayout
                    // itself, so the add button is then found inside it.
                    addLayout = (ViewGroup) baseActivity.getLayoutInflater().inflate(R.layout.senden_div, listLayout);
                }
                View addButton = addLayout.findViewById(R.id.senden_addButton);
                addButton.setOnClickListener(v -> onAddPlayerClicked(baseActivity, v));
            }
            ((BaseAdActivity)getActivity()).addSecondaryBanner(listLayout);
        }

        // The button bar belongs to the activity; with onlyAvailable on, the irgendwas and
        // abbrechen buttons and the message are shown and routed to onClick, otherwise all three
        // are hidden.
        View buttonBar = (baseActivity).findViewById(R.id.lowerbuttonbar);
        if (onlyAvailable){ //show buttons and message
            buttonBar.findViewById(R.id.irgendwas).setVisibility(View.VISIBLE);
            buttonBar.findViewById(R.id.abbrechen).setVisibility(View.VISIBLE);
            buttonBar.findViewById(R.id.senden_nachricht).setVisibility(View.VISIBLE);
            buttonBar.findViewById(R.id.irgendwas).setOnClickListener(this);
            buttonBar.findViewById(R.id.abbrechen).setOnClickListener(this);
            if (pendingMessage.length() > 0){
                ((TextView)buttonBar.findViewById(R.id.senden_nachricht)).setText(pendingMessage);
                pendingMessage = "";
            } else {
                ((TextView)buttonBar.findViewById(R.id.senden_nachricht)).setText(R.string.market_addplayersmessage);
            }
        } else {
            buttonBar.findViewById(R.id.irgendwas).setVisibility(View.GONE);
            buttonBar.findViewById(R.id.abbrechen).setVisibility(View.GONE);
            buttonBar.findViewById(R.id.senden_nachricht).setVisibility(View.GONE);
        }

        // The filter keeps, for offerFilterPlayer, players whose matchday equals the current
        // index; for offerFilterSub, drops matchday 1 and the current index; for
        // offerFilterInactive, keeps only matchday 1; any other mode keeps all.
        if (AppSession.players != null) {

            OfferList listData = new OfferList(AppSession.players);
            listData.sortBy(sortOrder, false);
            listData.filter(new OfferFilter() {
                @Override
                public boolean accept(Player value) {
                    if (filterMode == R.id.offerFilterPlayer && value.matchday != AppSession.getMatchdayIndex()) return false;
                    if (filterMode == R.id.offerFilterSub && (value.matchday == 1 || value.matchday == AppSession.getMatchdayIndex())) return false;
                    if (filterMode == R.id.offerFilterInactive && value.matchday != 1) return false;
                    return true;
                }
            });

            Logging.Write("MarketFragment","showing "+listData.size()+" of "+AppSession.players.size()+" players on market");
            playerAdapter.setLoading(onlyAvailable);
            playerAdapter.setItems(listData);
            updatePlayerCount();
        }
    }

    /**
     * Maps a sort button id to a code: lowest offer 1, highest offer 2, name descending 3, name
     * ascending 4, any other id 0. A rebuild follows only when the code changes, so pressing the
     * same button twice rebuilds once.
     */
    public void setSortOrder(int sortOrder) {
        int order = 0;
        switch (sortOrder) {
            case R.id.sortByLowestOffer:
                order = 1;
                break;
            case R.id.sortByHighestOffer:
                order = 2;
                break;
            case R.id.sortByPlayerMarketNameDesc:
                order = 3;
                break;
            case R.id.sortByPlayerMarketNameAsc:
                order = 4;
                break;
            default:
                break;
        }
        if (order != this.sortOrder) {
            this.sortOrder = order;
            onContentReady();
        }
    }

    /**
     * Counts players whose transferInfo is set and formats that number into the irgendwas button
     * through marketCountPlayers, e.g. 3 marked players out of 20 gives the text with 3; returns
     * without change if the activity, bar, button or player list is missing.
     */
    public void updatePlayerCount() {
        Activity baseActivity = getActivity();
        if (baseActivity == null) return;
        View buttonBar = baseActivity.findViewById(R.id.lowerbuttonbar);
        if (buttonBar == null) return;
        Button button1 = buttonBar.findViewById(R.id.irgendwas);
        if (button1 == null || AppSession.players == null) return;
        int count = 0;
        for (int i = 0; i < AppSession.players.size(); i++) {
            if (((Player) AppSession.players.get(i)).transferInfo != null) count++;
        }
        button1.setText(String.format(getResources().getString(R.string.marketCountPlayers), count));
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checked) {
        // Ignoring an unchanged id keeps the programmatic check() in onContentReady from
        // rebuilding again.
        if (checked != filterMode) {
            filterMode = checked;
            onContentReady();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.offerFilterOwnedFailed) {
            onContentReady();
        } else if (v.getId() == R.id.irgendwas) {
            // offer button was clicked
            BaseAdActivity baseAdActivity = (BaseAdActivity) getActivity();
            if (baseAdActivity != null){
                // The task receives the whole player list, not only the filtered rows shown.
                StepperClickListener.LoadTradeTask tradeTask = new StepperClickListener.LoadTradeTask((BaseAdActivity) baseAdActivity, this, AppSession.players);
                tradeTask.execute();
            }
        } else if (v.getId() == R.id.abbrechen) {
            // cancel button was clicked
            if (AppSession.players == null) return;
            // Clearing transferInfo on every player drops the count from updatePlayerCount to zero
            // on the rebuild that follows.
            for (int i = 0; i < AppSession.players.size(); i++) {
                ((Player) AppSession.players.get(i)).transferInfo = null;
            }
            onContentReady();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only a real change of the switch rebuilds, which also shows or hides the button bar
        // controls.
        if (isChecked != onlyAvailable) {
            onlyAvailable = isChecked;
            onContentReady();
        }
    }
}
