/*
 * Shows one player and builds one of four screens for it: putting an own player on the market,
 * taking one off, placing an offer for a player, or changing a pending offer. onCreate reads the
 * intent extras and takes the Player from a session list by index; for a news link, PlayerLoadTask
 * loads the Player instead. Either path then calls a build method, and offer and watchlist actions
 * go out through AsyncUserAction with a numeric action code. In trade mode offerLayout points at
 * the trade panel: OfferSpinnerTask fills two spinners, onItemSelected and addPlayerRow turn picks
 * into tagged rows, and updateTotals recomputes the totals from those rows and the price fields.
 * The instant offer runs from InstantOfferTask through the billing purchase and onPurchaseUpdated
 * to ReloadPlayerTask.
 */
package de.pelnevan.comuniodroid;

import account.AccountInfo;
import account.AsyncUserAction;
import account.ManagerItem;

import app.billing.BillingListener;
import app.billing.BillingManager;

import app.bookmaker.MatchReport;
import app.bookmaker.ThousandsTextWatcher;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.BaseAdActivity;
import app.ui.UiEvent;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for spinner selections, for text changes in the price fields
 * and for billing callbacks, so all three kinds of events end up in the methods below.
 */
public class ActivityManageOffer extends BaseAdActivity implements AdapterView.OnItemSelectedListener, TextWatcher, BillingListener {

    /**
     * The player the screen is about. It is set in onCreate before any build method runs, and
     * every build method, listener and task reads it, so it must not be null once a screen is
     * built.
     */
    private Player                    player              = null;
    /**
     * Decides whether updateWatchlistButtons shows the watchlist panel, and in buildPlaceOfferView
     * whether the offer controls are hidden for players without hasPlayed. PlayerLoadTask sets it
     * to true before building its screen.
     */
    private boolean                   fromWatchlist       = false;
    /**
     * True only while PriceAdjustListener writes both price fields. The text watcher callbacks
     * then reach updateTotals, which returns at once, so the totals are computed a single time
     * after both fields hold their new values.
     */
    private boolean                   suppressPriceUpdate = false;

    /**
     * Assigned only in setupInstantOfferButton, so it stays null on screens without the instant
     * offer panel or while the market is closed; the billing callbacks and the tasks check it
     * before use.
     */
    private Button                    instantOfferButton;
    /**
     * Billing manager taken from the application. This activity registers itself as its listener
     * and unregisters in onDestroy. It is non-null whenever instantOfferButton is non-null, which
     * updateInstantOfferButton relies on.
     */
    private BillingManager            instantOfferManager = null;

    private Button                    addWatchlistButton;
    private Button                    removeWatchlistButton;
    private Button                    cancelButton;
    private Button                    primaryButton;

    /**
     * The second money field of the trade panel, looked up in loadOfferSpinners; it stays null
     * whenever offerLayout is null. Its value only counts while the receive panel holds players,
     * both in updateTotals and in the click handlers.
     */
    private EditText                  secondPriceInput    = null;
    /**
     * The main price field, bound by bindPriceInputs before any handler or updateTotals reads it.
     * Values carry thousands dots, which each reader strips before parsing.
     */
    private EditText                  priceInput          = null;

    /**
     * Price suggestion buttons, found only when the price layout contains scrollview_price_array.
     * updateTotals refreshes their Integer tags, which PriceAdjustListener prefers over its fixed
     * amount.
     */
    private View                      priceDecreaseButton = null;
    private View                      priceIncreaseButton = null;
    /**
     * The trade panel when the screen is in exchange mode, otherwise null. Null turns the
     * spinners, row handling and updateTotals into no-ops, so it must be set before
     * loadOfferSpinners runs.
     */
    private View                      offerLayout         = null;

    /**
     * Builds the screen for putting one of the user's own players on the market. Only the price
     * panel is shown, the confirm button sends the typed price, and the instant offer button is
     * added when available.
     */
    private void buildAddToMarketView() {
        LayoutInflater inflater = getLayoutInflater();
        // With a non-null root the inflater attaches the page to managerOfferContainer and returns
        // that container, so lookups on commonView search the whole inflated page.
        View commonView = inflater.inflate(R.layout.page_place_to_offer_e, (ViewGroup) findViewById(R.id.managerOfferContainer));
        LinearLayout container = (LinearLayout) findViewById(R.id.managerOfferContainerRoot);
        ScrollView playerView = (ScrollView) player.loadInto(this, commonView, true);
        container.addView(playerView);

        // show the watchlist buttons if the player came from the watchlist
        updateWatchlistButtons(fromWatchlist);
        ((TextView) findViewById(R.id.offer_title)).setText(R.string.title_add_player);
        primaryButton = findViewById(R.id.button_confirm);
        primaryButton.setText(R.string.button_add_to_market);
        cancelButton = findViewById(R.id.button_back);
        // The trade panel is hidden because an own player is offered for money only. offerLayout
        // stays null, so updateTotals does nothing on this screen.
        commonView.findViewById(R.id.trade_panel).setVisibility(View.GONE);
        View priceLayout = commonView.findViewById(R.id.price_panel);
        bindPriceInputs(priceLayout);
        ((EditText) priceLayout.findViewById(R.id.textfield_price)).addTextChangedListener(new ThousandsTextWatcher());
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dots are thousands separators; removing them turns 1.500.000 into 1500000.
                // The text is passed on as a string without being parsed here, and only the empty
                // case is caught.
                String ownerPriceText = priceInput.getText().toString();
                ownerPriceText = ownerPriceText.replace(".", "");

                if (ownerPriceText.length() == 0) {
                    ComunioDialogFragment.showOfferDialog(ActivityManageOffer.this, R.string.offerPriceExceptionMessage);
                } else {
                    // Action code 2, with the player and the cleaned price text.
                    new AsyncUserAction(ActivityManageOffer.this, 2, player, ownerPriceText).execute();
                }

            }
        });

        cancelButton.setOnClickListener(this::onCancelAddClick);

        // The instant offer setup is the same as on the remove-from-market screen.
        setupInstantOfferButton(commonView);


    }

    /**
     * Builds the screen for changing a pending offer. Exchange mode needs a pro user, a matchday
     * above 1 and an existing lineup on the player; otherwise only the money price can be changed,
     * and the market value is shown next to it. The update and delete buttons share one listener
     * class that differs only in its cancelOffer flag.
     */
    private void buildChangeOfferView() {

        LayoutInflater inflater = getLayoutInflater();
        View commonView = inflater.inflate(R.layout.page_change_offer_e, (ViewGroup) findViewById(R.id.managerOfferContainer));
        LinearLayout container = (LinearLayout) findViewById(R.id.managerOfferContainerRoot);
        ScrollView playerView = (ScrollView) player.loadInto(this, commonView, false);
        View priceLayout;

        // show the watchlist buttons if the player came from the watchlist
        updateWatchlistButtons(fromWatchlist);

        // Exchange mode only applies when player.lineup is set, because loadOfferSpinners restores
        // the demanded and offered rows and the stored price from it.
        if (AppSession.currentUser.proPlayer && player.matchday > 1 && player.lineup != null) {
            findViewById(R.id.market_price_panel).setVisibility(View.GONE);
            priceLayout = findViewById(R.id.trade_panel);
            offerLayout = priceLayout;
        }
        else {
            findViewById(R.id.trade_panel).setVisibility(View.GONE);
            priceLayout = findViewById(R.id.market_price_panel);

            // show the player's market value
            TextView marketValue = findViewById(R.id.textview_marketValue);
            if (marketValue != null) {
                // The pattern groups digits by three with the default locale's separator; for
                // example, 1500000 becomes 1,500,000 in an English locale.
                NumberFormat numberFormat = new DecimalFormat(",##0");
                marketValue.setText(numberFormat.format(player.marketValue));
            }
            offerLayout = null;
        }

        container.addView(playerView);

        // bindPriceInputs must run first. loadOfferSpinners may write a stored price into
        // priceInput and add rows whose addPlayerRow call triggers updateTotals, which reads
        // priceInput.
        bindPriceInputs(priceLayout);
        loadOfferSpinners();

        Button updateButton = findViewById(R.id.button_update_offer);
        Button deleteButton = findViewById(R.id.button_change_delete);
        cancelButton = findViewById(R.id.button_back);

        // Local listener for the update and delete buttons. Its priceInput field shadows the
        // activity field of the same name, which is why the exchange branch qualifies the activity
        // field explicitly.
        class ChangeOfferListener implements View.OnClickListener {

            private final EditText priceInput;
            private final Player   player;
            private final boolean  cancelOffer;

            ChangeOfferListener(EditText textfield_price, Player player, boolean cancelOffer) {
                this.priceInput = textfield_price;
                this.player = player;
                this.cancelOffer = cancelOffer;
            }

            @Override
            public void onClick(View arg0) {

                // Deleting ignores the price fields entirely and sends action 4 with an empty
                // price.
                if (cancelOffer) {
                    // instead of setting the new price we want the change to be cancelled
                    new AsyncUserAction(ActivityManageOffer.this, 4, player, "").execute();
                    return;
                }

                // Without a stored trade, the change is money only: it is validated here and sent
                // as action 5.
                if (player.lineup == null) {
                    String priceText = priceInput.getText().toString();
                    priceText = priceText.replace(".", "");
                    try {
                        // An empty or non-numeric field makes parseInt throw, which shows the
                        // price error dialog instead.
                        int offerPrice = Integer.parseInt(priceText);
                        // On matchday 1 the price must reach the smaller of goals and matchPoints.
                        // With goals 300000 and matchPoints 250000, a price of 200000 is rejected
                        // and 250000 passes. Other matchdays have no lower bound here.
                        if (offerPrice < Math.min(player.goals, player.matchPoints) && player.matchday == 1) {
                            ComunioDialogFragment.showDialog(ActivityManageOffer.this, R.string.offerPriceTooLowMessage);
                            return;
                        }
                    }
                    catch (NumberFormatException e) {
                        ComunioDialogFragment.showDialog(ActivityManageOffer.this, R.string.offerPriceExceptionMessage);
                        return;
                    }

                    // The cleaned text, not the parsed number, is what goes out with action 5.
                    new AsyncUserAction(ActivityManageOffer.this, 5, player, priceText).execute();
                } else {
                    // the offer is an exchange of players

                    JSONArray idArraySend = new JSONArray();
                    JSONArray idArrayRecv = new JSONArray();

                    // When offerLayout is null the id arrays stay empty and are sent that way.
                    // When it is set, both panels must hold at least one row, or a message is
                    // shown and nothing is sent.
                    if (offerLayout != null) {
                        ViewGroup players_send = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_send));
                        for (int i = 0; i < players_send.getChildCount(); i++) {
                            // Each row's tag is the Player that addPlayerRow stored on it.
                            idArraySend.put(((Player) players_send.getChildAt(i).getTag()).playerId);
                        }

                        if (idArraySend.length() == 0) {
                            ActivityManageOffer activity = ActivityManageOffer.this;
                            ComunioDialogFragment.showServerMessage(activity, activity.getResources().getString(R.string.offerInfoMessageSend));
                            return;
                        }

                        ViewGroup players_recv = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_recv));
                        for (int i = 0; i < players_recv.getChildCount(); i++) {
                            idArrayRecv.put(((Player) players_recv.getChildAt(i).getTag()).playerId);
                        }

                        if (idArrayRecv.length() == 0) {
                            ActivityManageOffer activity = ActivityManageOffer.this;
                            ComunioDialogFragment.showServerMessage(activity, activity.getResources().getString(R.string.offerInfoMessageReceive));
                            return;
                        }
                    }

                    String priceText = ActivityManageOffer.this.priceInput.getText().toString();
                    priceText = priceText.replace(".", "");

                    // check if the user specified a monetary price aspect
                    int moneyGiven = 0;
                    // An empty first field means no money on that side and counts as 0.
                    if (priceText.length() > 0) {
                        try {
                            moneyGiven = Integer.parseInt(priceText);
                        }
                        catch (Exception e) {
                            ComunioDialogFragment.showDialog(ActivityManageOffer.this, R.string.offerPriceExceptionMessage);
                            return;
                        }
                    }

                    priceText = "";
                    // The second field only counts while players are offered in the receive panel,
                    // matching the visibility rule in updateTotals.
                    if (secondPriceInput != null && idArrayRecv.length() > 0) {
                        priceText = secondPriceInput.getText().toString();
                        priceText = priceText.replace(".", "");
                    }

                    int moneyOffered = 0;
                    if (priceText.length() > 0) {
                        try {
                            moneyOffered = Integer.parseInt(priceText);
                        }
                        catch (Exception e) {
                            ComunioDialogFragment.showOfferDialog(ActivityManageOffer.this, R.string.offerPriceExceptionMessage);
                            return;
                        }
                    }

                    // update the contents of the offer
                    JSONObject containerObject = new JSONObject();
                    try {
                        containerObject.put("userid", AppSession.currentUser.getAccountType());

                        JSONObject offerObject = new JSONObject();
                        offerObject.put("type", "CHANGE");
                        offerObject.put("offerid", player.marketValue);
                        // The net price is the money given minus the money offered. With 500000 in
                        // the first field and 200000 in the second it is 300000; with only 100000
                        // in the second it is -100000. loadOfferSpinners splits a stored price
                        // back by the same sign.
                        offerObject.put("price", moneyGiven - moneyOffered);
                        offerObject.put("exchange", 1);
                        offerObject.put("tradables_demanded", idArraySend);
                        offerObject.put("tradables_offered", idArrayRecv);

                        JSONArray offersArray = new JSONArray();
                        offersArray.put(offerObject);
                        containerObject.put("offers", offersArray);
                    }
                    catch (JSONException e) {
                        // A JSON error drops the click without a message.
                        return;
                    }

                    // Action 23 carries the whole offer container instead of a player and a price.
                    new AsyncUserAction(ActivityManageOffer.this, 23, containerObject).execute();
                }
            }
        }

        // Both buttons get the textfield_price found from the activity root, but only the
        // money-only update path reads it.
        updateButton.setOnClickListener(new ChangeOfferListener((EditText) findViewById(R.id.textfield_price), player, false));
        deleteButton.setOnClickListener(new ChangeOfferListener((EditText) findViewById(R.id.textfield_price), player, true));
        cancelButton.setOnClickListener(this::onCancelChangeClick);

    }

    /**
     * Builds the screen for bidding on a player; it is also used for own players marked isLeader,
     * where the offer parts end up hidden. Pro users from matchday 2 on get the trade panel with
     * the shown player already in the send panel, and everyone else gets the single price panel.
     * Panels and the confirm button are then hidden again for players that can't be bid on.
     */
    private void buildPlaceOfferView() {

        LayoutInflater inflater = getLayoutInflater();
        View commonView = inflater.inflate(R.layout.page_place_to_offer_e, (ViewGroup) findViewById(R.id.managerOfferContainer));
        LinearLayout container = (LinearLayout) findViewById(R.id.managerOfferContainerRoot);
        ScrollView playerView = (ScrollView) player.loadInto(this, commonView, false);
        container.addView(playerView);

        View priceLayout;

        // show the watchlist buttons if the player came from the watchlist
        updateWatchlistButtons(fromWatchlist);

        // the transfer request panel is not shown here
        View requestPanel = findViewById(R.id.request_panel);
        if (requestPanel != null) {
            requestPanel.setVisibility(View.GONE);
        }

        // Unlike the change screen, no existing lineup is needed here; the trade starts from the
        // shown player alone.
        if (AppSession.currentUser.proPlayer && player.matchday > 1) {
            // only show container that suggests players
            findViewById(R.id.offer_title).setVisibility(View.GONE);
            findViewById(R.id.price_panel).setVisibility(View.GONE);
            priceLayout = findViewById(R.id.trade_panel);
            offerLayout = priceLayout;
        } else {
            // show only container that allows to set ownerPrice
            findViewById(R.id.trade_panel).setVisibility(View.GONE);
            priceLayout = findViewById(R.id.price_panel);
            offerLayout = null;
        }

        primaryButton = (Button) commonView.findViewById(R.id.button_confirm);
        cancelButton = (Button) commonView.findViewById(R.id.button_back);

        bindPriceInputs(priceLayout);
        loadOfferSpinners();

        // hide the offer panels when no offer can be made
        if ((AppSession.currentUser.proPlayer == false && player.hasPlayed == false) || player.isLeader) {
            findViewById(R.id.offer_title).setVisibility(View.GONE);
            findViewById(R.id.price_panel).setVisibility(View.GONE);
            findViewById(R.id.trade_panel).setVisibility(View.GONE);
            if (player.isLeader) {
                primaryButton.setVisibility(View.GONE);
            }
        }

        // For a watchlist player without hasPlayed, all offer controls including the confirm
        // button are hidden unless the trade panel is in use, that is, unless the user is pro and
        // the matchday is above 1.
        if (fromWatchlist && player.hasPlayed == false && (AppSession.currentUser.proPlayer == false || player.matchday <= 1)) {
            findViewById(R.id.offer_title).setVisibility(View.GONE);
            findViewById(R.id.price_panel).setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            findViewById(R.id.trade_panel).setVisibility(View.GONE);
        }
        else if (fromWatchlist) {
            Logging.Write("ActivityManageOffer", "you can make an offer");
        }

        primaryButton.setOnClickListener(this::onPlaceOfferClick);

        cancelButton.setOnClickListener(this::onCancelPlaceClick);

        // The shown player becomes the first row of the send panel, which is why onPlaceOfferClick
        // only treats more than one send row as an exchange.
        if (offerLayout != null) {
            // add the player to the exchange object list
            ViewGroup players_send = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_send));
            if (players_send != null) {
                addPlayerRow(player, players_send);
            }
        }
    }

    /**
     * Builds the screen for taking an own player off the market. There is no price or trade panel,
     * the confirm button sends action 3, and the instant offer button is set up as on the add
     * screen.
     */
    private void buildRemoveFromMarketView() {
        LayoutInflater inflater = getLayoutInflater();
        View commonView = inflater.inflate(R.layout.page_place_to_offer_e, (ViewGroup) findViewById(R.id.managerOfferContainer));
        LinearLayout container = (LinearLayout) findViewById(R.id.managerOfferContainerRoot);
        ScrollView playerView = (ScrollView) player.loadInto(this, commonView, true);
        container.addView(playerView);

        // show the watchlist buttons if the player came from the watchlist
        updateWatchlistButtons(fromWatchlist);
        commonView.findViewById(R.id.price_panel).setVisibility(View.GONE);
        commonView.findViewById(R.id.trade_panel).setVisibility(View.GONE);
        primaryButton = findViewById(R.id.button_confirm);
        primaryButton.setText(R.string.title_remove_player);
        cancelButton = findViewById(R.id.button_back);

        class RemoveFromMarketListener implements View.OnClickListener {

            private final Player player;

            RemoveFromMarketListener(Player player) {
                this.player = player;
            }

            @Override
            public void onClick(View v) {

                new AsyncUserAction(ActivityManageOffer.this, 3, player, "").execute();

            }

        }

        primaryButton.setOnClickListener(new RemoveFromMarketListener(player));
        cancelButton.setOnClickListener(this::onCancelRemoveClick);

        setupInstantOfferButton(commonView);



    }

    /**
     * Shows the instant offer button if the feature is available and connects it to the billing manager.
     *
     * @param commonView the inflated page
     */
    private void setupInstantOfferButton(View commonView) {
        View instantOfferPanel = commonView.findViewById(R.id.instant_offer_panel);
        // Nothing is shown, and instantOfferButton stays null, when the page has no instant offer
        // panel or the market is closed.
        if (instantOfferPanel != null && AppSession.isMarketOpen()) {
            BillingManager manager = this.instantOfferManager;
            // An existing manager that already knows the product price is reused. Otherwise the
            // application's manager is taken and refreshDemand is called, and the button text is
            // filled in later by onPurchasesRestored.
            if (manager != null && manager.getPrice2("comunio_instant_offer") != null) {
                this.instantOfferManager.addListener(this);
            }
            else {
                ComdroidApplication application = (ComdroidApplication) getApplication();
                this.instantOfferManager = application.getDemandManager();
                this.instantOfferManager.addListener(this);
                application.refreshDemand();
            }

            instantOfferPanel.setVisibility(View.VISIBLE);
            instantOfferButton = (Button) commonView.findViewById(R.id.button_instant_offer);

            // Without a known price, the button keeps its layout text and enabled state until
            // updateInstantOfferButton runs.
            if (this.instantOfferManager.getPrice2("comunio_instant_offer") != null) {
                instantOfferButton.setEnabled(true);
                // The price is shown only when the product isn't owned and advanced view is off;
                // otherwise the text shows 0.00. These are the same cases in which
                // InstantOfferTask goes to the reload without a purchase.
                if (this.instantOfferManager.hasPurchase("comunio_instant_offer") == false && AppSession.isAdvancedView() == false) {
                    instantOfferButton.setText(getString(R.string.playerInstantOfferButton, this.instantOfferManager.getPrice2("comunio_instant_offer")));
                }
                else {
                    instantOfferButton.setText(getString(R.string.playerInstantOfferButton, "0.00"));
                }
            }

            instantOfferButton.setOnClickListener(this::onInstantOfferClick);
        }
    }

    /**
     * Shows the watchlist buttons and enables the one that applies to the current player.
     *
     * @param show whether the watchlist buttons should be visible at all
     */
    private void updateWatchlistButtons(boolean show) {
        View watchlistPanel = findViewById(R.id.watchlist_panel);
        if (watchlistPanel == null) {
            return;
        }

        if (!show) {
            watchlistPanel.setVisibility(View.GONE);
            return;
        }

        AccountInfo user = AppSession.currentUser;
        // The panel is shown only for a user whose getStatus is non-zero; with no user or a zero
        // status it is hidden at the end.
        if (user != null && user.getStatus() != 0) {
            boolean watched = false;
            if (AppSession.watchlistItems != null) {
                // A linear scan by playerId; the loop doesn't stop at the first hit, but the
                // result is the same.
                for (int i = 0; i < AppSession.watchlistItems.size(); i++) {
                    if (((Player) AppSession.watchlistItems.get(i)).playerId == player.playerId) {
                        watched = true;
                    }
                }
            }

            addWatchlistButton = (Button) watchlistPanel.findViewById(R.id.button_watch);
            // Exactly one of the two buttons is enabled, and onWatchClick and onUnwatchClick swap
            // them.
            addWatchlistButton.setEnabled(!watched);
            removeWatchlistButton = (Button) watchlistPanel.findViewById(R.id.button_unwatch);
            removeWatchlistButton.setEnabled(watched);

            addWatchlistButton.setOnClickListener(this::onWatchClick);
            removeWatchlistButton.setOnClickListener(this::onUnwatchClick);
            return;
        }

        watchlistPanel.setVisibility(View.GONE);
    }

    /**
     * Asks the server for a computer offer on the player in the background, then decides on the UI
     * thread whether to buy the instant offer product or to go straight to ReloadPlayerTask. Each
     * error path shows a dialog and disables the button, so it can't be pressed again on this
     * screen.
     */
    private static class InstantOfferTask extends ActivityFragmentTask {
        boolean     transfersRunning = false;
        boolean     success          = false;
        JSONObject  response         = new JSONObject();
        Player      player;

        public InstantOfferTask(ActivityManageOffer activity, Player player) {
            super(activity);
            this.player = player;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Both calls run off the UI thread, and their results are kept in fields for
            // onPostExecute.
            transfersRunning = ComdroidApi.transfersPending();
            // getNewComputerOffer is called with true here and with false in ReloadPlayerTask;
            // either way, response is filled with the server reply.
            success = ComdroidApi.getNewComputerOffer(player, true, response);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The activity may be gone by the time the request finishes; in that case the result
            // is dropped.
            ActivityManageOffer activity = (ActivityManageOffer) getActivity();
            if (activity == null) {
                return;
            }

            String errorText = "TRANSFERS_RUNNING";
            if (transfersRunning) {
                // no instant offer while transfers are running
                ComunioDialogFragment.createTextDialog(activity, activity.getString(R.string.errorMessageTitle), "TRANSFERS_RUNNING", false).show();
                if (activity.instantOfferButton != null) {
                    activity.instantOfferButton.setEnabled(false);
                }
                return;
            }

            if (success == false) {
                // show the error message returned by the server
                try {
                    // The error text sits inside the result object. faultString takes precedence
                    // over error, and a JSON failure gives a generic text.
                    if (response.has("result")) {
                        response = response.getJSONObject("result");

                        if (response.has("faultString")) {
                            errorText = response.getString("faultString");
                        }
                        else if (response.has("error")) {
                            errorText = response.getString("error");
                        }
                    }
                }
                catch (JSONException e) {
                    errorText = "unknown error";
                }

                ComunioDialogFragment.createTextDialog(activity, activity.getString(R.string.errorMessageTitle), errorText, false).show();

                if (activity.instantOfferButton != null) {
                    activity.instantOfferButton.setEnabled(false);
                }
                return;
            }

            if (activity.instantOfferManager == null || getActivity() == null) {
                return;
            }

            // purchase the instant offer unless it is already owned or not charged
            if (activity.instantOfferManager.hasPurchase("comunio_instant_offer") || AppSession.isAdvancedView()) {
                // With the product owned or advanced view on, there is no payment step, so the
                // reload starts right away. Otherwise the purchase result comes back through
                // onPurchaseUpdated, which starts the same reload.
                new ReloadPlayerTask(activity, activity.player).execute();
            }
            else {
                activity.instantOfferManager.launchPurchase(getActivity(), "comunio_instant_offer");
            }
        }
    }

    /**
     * Requests the computer offer for the player. On success the cached player lists are cleared and the purchase is
     * consumed.
     */
    private static class ReloadPlayerTask extends ActivityFragmentTask {
        JSONObject response;
        Player     player;
        boolean    success;

        public ReloadPlayerTask(ActivityManageOffer activity, Player player) {
            super(activity);
            this.player = player;
            this.success = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            response = new JSONObject();
            // This runs on a background thread, with a fresh response object for each run.
            success = ComdroidApi.getNewComputerOffer(player, false, response);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            ActivityManageOffer activity = (ActivityManageOffer) getActivity();
            if (activity == null) {
                return;
            }

            // Success also needs the billing manager, because the purchase is consumed through it.
            if (success && activity.instantOfferManager != null) {
                // reset the cached player lists so that they get reloaded
                AppSession.players = null;
                AppSession.currentRoundPlayers = null;
                AppSession.otherRoundPlayers = null;
                AppSession.ownedPlayers = null;
                if (AppSession.isAdvancedView() == false) {
                    activity.instantOfferManager.consume("comunio_instant_offer");
                }

                ComunioDialogFragment.createExitDialog(activity).show();
            }
            else if (response.has("result")) {
                try {
                    response = response.getJSONObject("result");
                    if (response.has("error")) {
                        String errorMessage = response.getString("error");

                        ComunioDialogFragment.createTextDialog(activity,
                            activity.getString(R.string.errorMessageTitle), errorMessage, false).show();
                    }
                }
                catch (JSONException e) {
                    Logging.Write("TAG", "exception");
                    ComunioDialogFragment.createTextDialog(activity,
                        activity.getString(R.string.errorMessageTitle),
                        "unknown error. please contact android@support.example", false).show();
                }
            }
        }
    }

    /**
     * Fills one spinner of the trade panel with the players of one owner, after a placeholder
     * first entry. The current user's players come from AppSession.ownedPlayers, loaded by
     * refreshData if missing; any other owner's lineup comes from the lineup store or is fetched.
     * The selection always ends on the placeholder.
     */
    private static class OfferSpinnerTask extends ActivityFragmentTask {

        private ArrayList offers     = null;
        final int         selection;
        final int         ownerId;
        final int         spinnerId;

        public OfferSpinnerTask(BaseAdActivity activity, final int spinnerId, final int ownerId) {
            super(activity, null, false);
            this.selection = 0;
            this.ownerId = ownerId;
            this.spinnerId = spinnerId;
            // The cache lookup runs in the constructor on the calling thread, and doInBackground
            // only fetches when it found nothing.
            if (AppSession.currentUser == null || ownerId != AppSession.currentUser.getAccountType()) {
                offers = activity.getComdroidApplication().getLineupStore().findLineup(ownerId, 0L, true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (AppSession.currentUser != null && ownerId == AppSession.currentUser.getAccountType()) {
                if (AppSession.ownedPlayers == null) {
                    // onPostExecute reads AppSession.ownedPlayers afterwards; if it is still null,
                    // only the placeholder is listed.
                    ComdroidApi.refreshData();
                }
            }
            else {
                if (offers == null) {
                    offers = new ArrayList<>();
                    ComdroidApi.fetchManagerLineup(ownerId, this.offers);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityManageOffer activity = (ActivityManageOffer) getActivity();
            // Without a trade panel there is no spinner to fill.
            if (activity == null || activity.offerLayout == null) {
                return;
            }

            // The list, fetched or cached, is stored under the owner id; for the current user,
            // offers is null at this point.
            activity.getComdroidApplication().getLineupStore().putLineup(ownerId, offers);

            ArrayList<String> list = new ArrayList<>();
            // Entry 0 is a placeholder, so spinner position p maps to list index p - 1 in
            // onItemSelected. For example, the third player sits at position 3 and index 2.
            list.add(activity.getString(R.string.list_select_player));

            // depending on the owner id we fill in the players from somewhere else
            if (AppSession.currentUser != null && ownerId == AppSession.currentUser.getAccountType()) {
                if (AppSession.ownedPlayers != null) {
                    for (int i = 0; i < AppSession.ownedPlayers.size(); i++) {
                        // Each entry reads as displayName, goals and position, separated by
                        // dashes.
                        list.add(((Player) AppSession.ownedPlayers.get(i)).displayName + " - " + ((Player) AppSession.ownedPlayers.get(i)).goals + " - " + ((Player) AppSession.ownedPlayers.get(i)).position);
                    }
                }
            }
            else {
                if (offers != null) {
                    for (int i = 0; i < offers.size(); i++) {
                        list.add(((Player) offers.get(i)).displayName + " - " + ((Player) offers.get(i)).goals + " - " + ((Player) offers.get(i)).position);
                    }
                }
            }
            ArrayAdapter<String> mainAdapter = new ArrayAdapter<>(activity, R.layout.spinner_list_row, list);
            mainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner spinner = (Spinner) activity.offerLayout.findViewById(spinnerId);
            spinner.setAdapter(mainAdapter);
            // The activity handles selections from both spinners and tells them apart by view id.
            spinner.setOnItemSelectedListener(activity);
            // selection is always 0, so this selects the placeholder, which onItemSelected
            // ignores.
            if (selection < spinner.getCount()) {
                spinner.setSelection(selection);
            }
        }
    }

    private void onCancelAddClick(View view) {
        finish();
    }

    private void onCancelChangeClick(View view) {
        finish();
    }

    /**
     * Sends the offer from the place screen. In trade mode the row ids of both panels are
     * collected and checked, then the first field and, when players are offered, the second field
     * are parsed. An exchange is sent as one NEW offer with action 23, and a plain bid as action 0
     * or 1 depending on hasPlayed.
     */
    private void onPlaceOfferClick(View view) {
        JSONArray idArraySend = new JSONArray();
        JSONArray idArrayRecv = new JSONArray();
        boolean exchangeOffer = false; // further players than the requested one are part of the offer

        if (offerLayout != null) {
            ViewGroup players_send = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_send));
            // The shown player is always the first send row, so only a second send row or any
            // receive row makes this an exchange.
            exchangeOffer = players_send.getChildCount() > 1;

            for (int i = 0; i < players_send.getChildCount(); i++) {
                idArraySend.put(((Player) players_send.getChildAt(i).getTag()).playerId);
            }

            ViewGroup players_recv = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_recv));
            if (players_recv.getChildCount() > 0) {
                exchangeOffer = true;
            }

            for (int i = 0; i < players_recv.getChildCount(); i++) {
                idArrayRecv.put(((Player) players_recv.getChildAt(i).getTag()).playerId);
            }

            if (idArraySend.length() == 0) {
                ComunioDialogFragment.showServerMessage(this, getResources().getString(R.string.offerInfoMessageSend));
                return;
            }

            // Several demanded players with nothing offered in return are refused with a message
            // about the buyer price.
            if (idArraySend.length() > 1 && idArrayRecv.length() == 0) {
                ComunioDialogFragment.showServerMessage(this, getResources().getString(R.string.offerInfoMessageBuyerPrice));
                return;
            }
        }

        String ownerPriceText = priceInput.getText().toString();
        String exchangePriceText = "";
        ownerPriceText = ownerPriceText.replace(".", "");
        int nSellPrice = 0;
        // An empty field counts as 0, while non-numeric text shows the price error and stops.
        if (ownerPriceText.length() > 0) {
            try {
                nSellPrice = Integer.parseInt(ownerPriceText);
            }
            catch (Exception e) {
                ComunioDialogFragment.showDialog(this, R.string.offerPriceExceptionMessage);
                return;
            }
        }

        if (secondPriceInput != null && idArrayRecv.length() > 0) {
            exchangePriceText = secondPriceInput.getText().toString();
            exchangePriceText = exchangePriceText.replace(".", "");
        }

        int nBuyPrice = 0;
        if (exchangePriceText.length() > 0) {
            try {
                nBuyPrice = Integer.parseInt(exchangePriceText);
            }
            catch (Exception e) {
                ComunioDialogFragment.showDialog(this, R.string.offerPriceExceptionMessage);
                return;
            }
        }

        if (exchangeOffer) {
            JSONObject containerObject = new JSONObject();
            try {
                containerObject.put("userid", AppSession.currentUser.getAccountType());

                JSONObject offerObject = new JSONObject();
                offerObject.put("type", "NEW");
                offerObject.put("exchange", 1);
                // Example: 1000000 in the first field and 250000 in the second give a price of
                // 750000.
                offerObject.put("price", nSellPrice - nBuyPrice);
                offerObject.put("tradables_demanded", idArraySend);
                offerObject.put("tradables_offered", idArrayRecv);

                JSONArray offersArray = new JSONArray();
                offersArray.put(offerObject);
                containerObject.put("offers", offersArray);
            }
            catch (JSONException e) {
                return;
            }

            new AsyncUserAction(ActivityManageOffer.this, 23, containerObject).execute();
        }
        else if (player.hasPlayed) {
            // Plain bids send the cleaned text, not the parsed number, so an empty field goes out
            // as an empty string.
            new AsyncUserAction(ActivityManageOffer.this, 0, player, ownerPriceText).execute();
        }
        else {
            new AsyncUserAction(ActivityManageOffer.this, 1, player, ownerPriceText).execute();
        }
    }

    private void onCancelPlaceClick(View view) {
        finish();
    }

    /**
     * Called on the UI thread from onPurchaseUpdated once the instant offer purchase has gone
     * through or was already owned.
     */
    private void reloadAfterInstantOffer() {
        new ReloadPlayerTask(this, player).execute();
    }


    /**
     * Only reached through onPurchasesRestored, which has checked that instantOfferButton exists.
     * instantOfferManager is then set as well, because setupInstantOfferButton assigns both.
     */
    private void updateInstantOfferButton() {
        // we got the product state of the instant offer, now update the UI
        instantOfferButton.setEnabled(true);

        if (instantOfferManager.hasPurchase("comunio_instant_offer") == false && AppSession.isAdvancedView() == false) {
            String priceText = instantOfferManager.getPrice2("comunio_instant_offer");
            instantOfferButton.setText(getString(R.string.playerInstantOfferButton, priceText));
        }
        else {
            instantOfferButton.setText(getString(R.string.playerInstantOfferButton, "0.00"));
        }

    }

    /**
     * The user has clicked the request info button to get information about the current transfer
     * request on a player. This function shows a dialog containing the information.
     *
     * @param view the view
     */
    private void onRequestClick(View view) {
        ComunioDialogFragment.showPlayerPriceDialog(this, player);
    }

    private void onCancelRemoveClick(View view) {
        finish();
    }

    private void onInstantOfferClick(View view) {

        // request a new computer offer for the player
        new InstantOfferTask(this, player).execute();

    }

    /**
     * The buttons are swapped right away, before action 18 has finished.
     */
    private void onWatchClick(View view) {
        removeWatchlistButton.setEnabled(true);
        addWatchlistButton.setEnabled(false);

        // put the player on the watchlist
        new AsyncUserAction(this, 18, player, "").execute();

    }

    /**
     * The same applies for removal, with action 19.
     */
    private void onUnwatchClick(View view) {
        addWatchlistButton.setEnabled(true);
        removeWatchlistButton.setEnabled(false);

        // remove the player from the watchlist
        new AsyncUserAction(this, 19, player, "").execute();

    }

    /**
     * Fills the price fields from a price suggestion button. A positive number goes into the main
     * field and clears the second field. A negative number goes, as a positive amount, into the
     * second field and clears the main one, so only one side carries money.
     */
    private class PriceAdjustListener implements View.OnClickListener {
        private final TextView priceView;       // the field that receives the price
        private final TextView secondPriceView; // the field for a negative price, may be null
        private int       amount;               // the price set when the button has no tag

        PriceAdjustListener(TextView priceView, TextView secondPriceView, int amount, boolean addPercent) {
            this.priceView = priceView;
            this.secondPriceView = secondPriceView;
            this.amount = amount;
            if (addPercent) {
                // Adds 10 percent with integer division: 250000 becomes 275000, and 15 becomes 16.
                this.amount += this.amount / 10;
            }
        }

        @Override
        public void onClick(View view) {

            // find out and extract the tag (aka the number of credits to add)
            int credits = 0;
            // updateTotals keeps the Integer tags of the decrease and increase buttons up to date.
            // Buttons the code never tags, such as the maximum button, use the fixed amount.
            if (view.getTag() != null) {
                credits = (Integer) view.getTag();
            }

            suppressPriceUpdate = true; // don't update prices while we do this

            // A tag of 0 also falls back to the fixed amount, for example when both panels have
            // the same total value.
            if (credits == 0) {
                priceView.setText(getString(R.string.placeOffer_adjustIncrement, this.amount));
            }
            else if (credits < 0) {
                // secondary price
                if (secondPriceView != null) {
                    // Example: a tag of -200000 writes 200000 into the second field. Without a
                    // second field, the main field is still cleared below.
                    secondPriceView.setText(getString(R.string.placeOffer_adjustIncrement, -credits));
                }
                priceView.setText("");
            }
            else {
                priceView.setText(getString(R.string.placeOffer_adjustIncrement, credits));
                if (secondPriceView != null) {
                    secondPriceView.setText("");
                }
            }

            suppressPriceUpdate = false;

            // One recalculation runs after both fields are final.
            updateTotals();
        }
    }

    /**
     * Utility to format a number as textual representation.
     *
     * @param price the number to print
     * @return the formatted string
     */
    private String formatPrice(int price) {
        String priceText = "";
        try {
            // German symbols make the pattern group with dots: 1500000 gives 1.500.000, and
            // -200000 gives -200.000.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMAN);
            ((DecimalFormat) numberFormat).applyPattern("###,###.###");
            priceText = numberFormat.format(price);
        }
        catch (NumberFormatException e) {
            priceText = "";
        }
        return priceText;
    }

    /**
     * Called when the text in one of the text fields changed.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Together with onTextChanged, every edit runs updateTotals twice. It recomputes
        // everything from the current rows and fields each time, so both runs give the same
        // totals.
        updateTotals();
    }

    /**
     * Do nothing here.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Not needed here.
     */
    @Override
    public void onBillingConnected(boolean success, String message) {
    }

    /**
     * The purchases were restored and this is the corresponding callback.
     */
    @Override
    public void onPurchasesRestored(boolean success, String message) {

        // once we know about the state of the instant offer product we can update the button
        if (isFinishing() || instantOfferButton == null) {
            return;
        }

        // The billing callback may arrive on another thread, so the button is changed on the UI
        // thread. The check above skips a finishing activity or a screen without the button.
        runOnUiThread(this::updateInstantOfferButton);

    }

    /**
     * The purchase of a product was updated.
     */
    @Override
    public void onPurchaseUpdated(boolean success, String message, int status) {

        // status 7: the item is already owned
        if ((success || status == 7) && message.equalsIgnoreCase("comunio_instant_offer")) {
            // message carries the product id here, and only the instant offer product triggers the
            // reload.
            runOnUiThread(this::reloadAfterInstantOffer);
        }
    }

    /**
     * Called when creating.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /*Disable ads for this activity*/
        adsEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_offer);

        int arrayId;
        int statsMatchId;
        int managerId = 0;
        long eventId = 0;
        boolean fromNews;
        boolean fromMarket; // the user can click on some player inside the market
        boolean fromLineup;
        boolean fromCurrent; // the user can click on some current round player
        boolean fromSearch;
        boolean otherManager = false;
        boolean hadError = false;

        Intent intent = getIntent();

        // first read out the position in the player list
        arrayId = intent.getIntExtra("arrayid", -1);
        fromNews = intent.getBooleanExtra("fromNews", false); // the user has clicked a player link
        statsMatchId = intent.getIntExtra("statsMatchId", -1); // the id of the cached match report
        fromMarket = intent.getBooleanExtra("fromMarket", false); // the user has clicked a player in the market
        fromCurrent = intent.getBooleanExtra("fromCurrent", false); // the user has clicked a player in the current round overview
        fromSearch = intent.getBooleanExtra("fromSearch", false);
        fromLineup = intent.getBooleanExtra("fromLineup", false);

        // check if the player belongs to some other manager
        managerId = intent.getIntExtra("managerid", 0);

        eventId = intent.getLongExtra("eventid", 0);

        // The player belongs to another manager when a non-zero managerid differs from the current
        // user's account type, or when fromOtherTeam is set.
        if (managerId != 0 && AppSession.currentUser != null && AppSession.currentUser.getAccountType() != managerId) {
            otherManager = true;
        }
        // the manager's sheet (ActivityLedger) marks a player of another manager's team
        if (intent.getBooleanExtra("fromOtherTeam", false)) {
            otherManager = true;
        }

        fromWatchlist = intent.getBooleanExtra("fromWatchlist", false); // the user has clicked a player in the watchlist

        // keep the soft keyboard hidden until a text field is used
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A news link gives only an id, so a bare Player is filled in by PlayerLoadTask, which
        // builds the screen when it finishes.
        if (fromNews) {
            // only the player id is known, so the player details are loaded explicitly

            player = new Player();
            player.playerId = arrayId;

            // With a match id, the player's stats table is taken from the cached MatchReport and
            // labelled with the report's status, title and score.
            if (statsMatchId >= 0) {
                // attach the match statistics from the cached match report

                if (AppSession.cacheMap.containsKey(statsMatchId)) {
                    MatchReport report = (MatchReport) AppSession.cacheMap.get(statsMatchId);

                    if (report != null && report.findPlayer(player.playerId) != null) {
                        player.statsTable = report.findPlayer(player.playerId).statsTable;

                        if (player.statsTable != null) {
                            player.statsTable.subtitleText = report.getStatusText(this);// time of match
                            player.statsTable.titleText = report.getTitle();// names
                            player.statsTable.noteText = report.getScoreLine();// score
                        }
                    }
                }
            }

            // load the player's info
            PlayerLoadTask loader = new PlayerLoadTask(this, player);
            loader.execute();
        }
        else {
            // Watchlist players come from lineupPlayers when opened from a search, otherwise from
            // watchlistItems; both are indexed by arrayId.
            if (fromWatchlist) {
                if (fromSearch) {

                    if (AppSession.lineupPlayers != null && arrayId < AppSession.lineupPlayers.size()) {
                        player = (Player) AppSession.lineupPlayers.get(arrayId);
                    }
                    else {
                        player = null;
                        hadError = true;
                    }
                }
                else {
                    if (AppSession.watchlistItems != null) {
                        player = (Player) AppSession.watchlistItems.get(arrayId);
                    }
                    else {
                        player = null;
                        hadError = true;
                    }
                }

                if (player != null) {
                    Logging.Write("ActivityManageOffer", "fromWatchlist: player.ownerId = " + player.matchday +
                        " ,  player.offerStatus = " + player.offerStatus + " , Player.tra.pending = " +
                        Player.OfferStatus.pending +
                        " ,  State.accountInfo.comid = " + AppSession.currentUser.getAccountType());
                    // Screen choice: a player whose matchday differs from the account type and has
                    // no pending offer gets the place screen, and a pending offer gets the change
                    // screen. A player whose matchday equals the account type gets the remove
                    // screen if hasPlayed, and the add screen otherwise.
                    if (player.matchday != AppSession.currentUser.getAccountType() && player.offerStatus != Player.OfferStatus.pending) {
                        // the player belongs to someone else, the user wants to place a new offer
                        buildPlaceOfferView();
                        Logging.Write("ActivityManagerOffer", "Calling PlaceOffer()");
                    }
                    else if (player.offerStatus == Player.OfferStatus.pending) {
                        buildChangeOfferView();
                        Logging.Write("ActivityManagerOffer", "Calling ChangeOffer()");
                    }
                    else if (player.matchday == AppSession.currentUser.getAccountType()) {
                        if (player.hasPlayed) {
                            buildRemoveFromMarketView();
                            Logging.Write("ActivityManagerOffer", "Calling RemoveFromMarket()");
                        }
                        else {
                            buildAddToMarketView();
                            Logging.Write("ActivityManagerOffer", "Calling AddToMarket()");
                        }
                    }
                }
            }
            else {
                // Market and current round players are indexed into AppSession.players or
                // AppSession.currentRoundPlayers; an index past the end sets hadError.
                if (fromMarket || fromCurrent) {
                    player = null;
                    // If fromMarket is set but players is null, the current round branch is tried,
                    // and it fails unless fromCurrent is also set.
                    if (AppSession.players != null && fromMarket == true) {
                        if (arrayId >= AppSession.players.size()) {
                            hadError = true;
                        }
                        else {
                            player = (Player) AppSession.players.get(arrayId);
                        }
                    }
                    else if (AppSession.currentRoundPlayers == null || fromCurrent == false || arrayId >= AppSession.currentRoundPlayers.size()) {
                        hadError = true;
                    }
                    else {
                        player = (Player) AppSession.currentRoundPlayers.get(arrayId);
                    }

                    if (player != null) {
                        Logging.Write("ActivityManageOffer", "fromWatchlist: player.ownerId = " + player.matchday +
                            " ,  player.offerStatus = " + player.offerStatus + " , Player.tra.pending = " +
                            Player.OfferStatus.pending +
                            " ,  State.accountInfo.comid = " + AppSession.currentUser.getAccountType());

                        // Same choice as for watchlist players, except that a matching matchday
                        // always gets the remove screen.
                        if (player.matchday != AppSession.currentUser.getAccountType() && player.offerStatus != Player.OfferStatus.pending) {
                            // the player belongs to someone else, the user wants to place a new offer
                            buildPlaceOfferView();

                        }
                        else if (player.offerStatus == Player.OfferStatus.pending) {
                            buildChangeOfferView();
                        }
                        else if (player.matchday == AppSession.currentUser.getAccountType()) {
                            buildRemoveFromMarketView();
                        }
                    }
                }
                else {
                    // Another manager's player is looked up in the lineup cached for managerId and
                    // eventId, falling back to AppSession.lineupList. A pending offer gets the
                    // change screen, and anything else the place screen.
                    if (otherManager) {
                        // use the cached lineup of the other manager if available

                        ArrayList list = getComdroidApplication().getLineupStore().getLineup(managerId, eventId);
                        if (list == null) {
                            // there was no exact match, try whether we have some data from the
                            // active lineup view
                            list = AppSession.lineupList;
                        }

                        if (list != null) {

                            player = (Player) list.get(arrayId);
                            if (player.offerStatus == Player.OfferStatus.pending) {
                                buildChangeOfferView();
                            }
                            else {
                                buildPlaceOfferView();
                            }
                        }
                        else {
                            ComunioDialogFragment.showServerMessage(this, "there has been communication error, please restart application.");
                        }
                    }
                    else {
                        // Own squad players come from ownedPlayers. isLeader gets the place
                        // screen, where buildPlaceOfferView hides the offer controls; hasPlayed
                        // gets the remove screen, and the rest get the add screen.
                        if (fromLineup) {
                            if (AppSession.ownedPlayers != null) {
                                player = (Player) AppSession.ownedPlayers.get(arrayId);

                                if (player.isLeader) {
                                    buildPlaceOfferView();
                                }
                                else if (player.hasPlayed) {
                                    // the player is on the transfer list at the moment
                                    buildRemoveFromMarketView();
                                }
                                else {
                                    buildAddToMarketView();
                                }
                            }
                            else {
                                ComunioDialogFragment.showServerMessage(this, "there has been communication error, please restart application.");
                            }
                        }
                        else {

                            // In the remaining case, the player is in an own lineup list, looked
                            // up the same way as for other managers.
                            ArrayList list = getComdroidApplication().getLineupStore().getLineup(managerId, eventId);
                            if (list == null) {
                                // there was no exact match, try whether we have some data from the
                                // active lineup view
                                list = AppSession.lineupList;
                            }

                            if (list != null) {

                                player = (Player) list.get(arrayId);

                                if (player.hasPlayed) {
                                    buildRemoveFromMarketView();
                                }
                                else {
                                    buildAddToMarketView();
                                }
                            }
                            else {
                                ComunioDialogFragment.showServerMessage(this, "there has been communication error, please restart application.");
                            }

                        }
                    }
                }
            }

            // hadError is only set on the watchlist and market paths; the other paths show the
            // same message themselves.
            if (hadError) {
                ComunioDialogFragment.showServerMessage(this, "there has been communication error, please restart application.");
            }
        }

        services.trackEvent(UiEvent.ViewAppeared, "PlayerProfile");

    }

    /**
     * Process activity destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (instantOfferManager != null) {
            // The billing manager comes from the application, so the listener is removed here to
            // stop callbacks reaching a destroyed activity.
            instantOfferManager.removeListener(this);
        }

    }

    /**
     * Adds the player selected in one of the spinners to the matching transfer panel.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        // use the owner of the spinner to process input differently

        if (offerLayout == null) {
            return;
        }
        else if (pos == 0) {
            // the first entry is no player
            return;
        }

        Player addPlayer = null;
        ViewGroup parentView = null;
        // The buy spinner lists the other owner's players. The matching list is the lineup cached
        // for player.matchday, which OfferSpinnerTask stored with putLineup, or else
        // AppSession.lineupList.
        if (parent.getId() == R.id.search_buy) {
            parentView = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_send));

            ArrayList list = getComdroidApplication().getLineupStore().getCachedLineup(player.matchday);
            if (list == null) {
                list = AppSession.lineupList;
            }

            // pos - 1 skips the placeholder entry.
            addPlayer = (Player) list.get(pos - 1);
        }

        // The sell spinner lists the user's own players from ownedPlayers, the same list
        // OfferSpinnerTask showed.
        if (parent.getId() == R.id.search_sell) {
            parentView = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_recv));
            addPlayer = (Player) AppSession.ownedPlayers.get(pos - 1);
        }

        // reset the spinner as the player has been added to the offer list
        parent.setSelection(0);

        if (parentView == null) {
            return;
        }

        // check whether the player is already contained in the transfer panel.
        for (int i = 0; i < parentView.getChildCount(); i++) {
            // A player already in the panel is not added twice; rows are compared by playerId.
            if (parentView.getChildAt(i).getTag() != null && ((Player) parentView.getChildAt(i).getTag()).playerId == addPlayer.playerId) {
                return;
            }
        }

        addPlayerRow(addPlayer, parentView);
    }

    @Override
    public void onNothingSelected(AdapterView arg0) {
    }

    /**
     * Close the activity if the session is no longer online.
     */
    @Override
    public void onResume() {
        super.onResume();

        // This is checked on every resume, so returning to the screen after going offline closes
        // it.
        if (ComdroidApi.online == false) {
            finish();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        services.onStart();
    }

    /**
     * Process activity stop.
     */
    @Override
    public void onStop() {
        services.onStop();
        super.onStop();
    }

    /**
     * Update the values in all the prize edit fields.
     *
     * @param charSequence The character sequence
     * @param start        The start offset
     * @param before       The amount of characters removed
     * @param count        The amount of characters added
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        updateTotals();
    }

    /**
     * Runs the player reload action without progress display.
     *
     * @param playerId the id of the player that is expected to be shown
     */
    public void refreshPlayer(int playerId) {
        // A different id only shows a message; the refresh still runs for the shown player.
        if (playerId != player.playerId) {
            ComunioDialogFragment.showServerMessage(this, "internal error");
        }
        AsyncUserAction action = new AsyncUserAction(this, 27, player, "");
        // Action 27 runs without a progress display.
        action.setShowProgress(false);
        action.execute();
    }

    /**
     * Removes a player row from its transfer panel. The activity is held through a WeakReference,
     * so a listener kept by a view doesn't keep the activity alive.
     */
    private static class RemoveRowListener implements View.OnClickListener {

        WeakReference offerRef;

        @Override
        public void onClick(View view) {

            ActivityManageOffer offer = (ActivityManageOffer) offerRef.get();
            if (offer == null) {
                return;
            }

            final Player rmp = (Player) view.getTag(); // this will be on our removing list

            ViewGroup container = null;

            // Players whose matchday equals the account type sit in the receive panel and all
            // others in the send panel, matching where onItemSelected puts them. The tag on the
            // delete button is the row's Player.
            if (rmp.matchday == AppSession.currentUser.getAccountType()) {
                container = (ViewGroup) offer.offerLayout.findViewById(R.id.players_panel_recv);
            }
            else {
                container = (ViewGroup) offer.offerLayout.findViewById(R.id.players_panel_send);
            }

            // Only the first row with that playerId is removed.
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i).getTag() != null && ((Player) container.getChildAt(i).getTag()).playerId == rmp.playerId) {
                    container.removeViewAt(i);
                    break;
                }
            }

            // once we remove the player from the transfer list, we must update the totals
            offer.updateTotals();

            // additionally we have to update the row background colours
            offer.updateRowBackgrounds(container);
        }

        private RemoveRowListener(ActivityManageOffer offer) {
            this.offerRef = new WeakReference<ActivityManageOffer>(offer);
        }
    }

    /**
     * Adds a row for a player to a transfer panel. The Player is stored as the tag on the row,
     * where updateTotals and the id collectors read it, and on its delete button, where
     * RemoveRowListener reads it.
     */
    private void addPlayerRow(Player addPlayer, ViewGroup container) {

        View row = addPlayer.createRowView(this, true);

        // save the player in the view object
        row.setTag(addPlayer);

        ImageButton removeButton = (ImageButton) row.findViewById(R.id.player_transfer_delete);
        removeButton.setTag(addPlayer);
        removeButton.setOnClickListener(new RemoveRowListener(this));

        // The row is added before backgrounds and totals are recomputed, since both read the
        // panel's children.
        container.addView(row);

        // once we added the new player to the panel, we update the background colour
        updateRowBackgrounds(container);

        // finally there has been some new content. update the price panel
        updateTotals();
    }

    /**
     * Alternates the backgrounds of the player rows.
     *
     * @param container The container holding the player rows
     */
    private void updateRowBackgrounds(ViewGroup container) {
        // currently we have two backgrounds (background_listrow_normal and background_listrow_alternative)
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only children containing the player details button are coloured, but the parity
            // comes from the child index: rows at 0, 1 and 2 get normal, alternative and normal.
            if (container.getChildAt(i).findViewById(R.id.imagebutton_playerdetails) != null) {
                if (i % 2 == 0) {
                    container.getChildAt(i).setBackgroundResource(R.drawable.background_listrow_normal);
                }
                else {
                    container.getChildAt(i).setBackgroundResource(R.drawable.background_listrow_alternative);
                }
            }
        }

    }

    /**
     * Update the total prize. This updates the price panel; the update will always take all the information from all the
     * edit texts.
     */

    private void updateTotals() {

        // There is nothing to show outside trade mode, and nothing to do while PriceAdjustListener
        // is writing the fields.
        if (offerLayout == null || suppressPriceUpdate) {
            return;
        }

        int ownerPrice = 0;
        int otherPrice = 0;
        View totalTextField;

        // ownerPrice sums the goals of the send panel and otherPrice those of the receive panel;
        // rows without a Player tag are skipped.
        ViewGroup panelMine = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_send));

        for (int i = 0; i < panelMine.getChildCount(); i++) {
            if (panelMine.getChildAt(i).getTag() != null) {
                ownerPrice += ((Player) panelMine.getChildAt(i).getTag()).goals;
            }
        }

        ViewGroup panelOpponent = ((ViewGroup) offerLayout.findViewById(R.id.players_panel_recv));

        for (int i = 0; i < panelOpponent.getChildCount(); i++) {
            if (panelOpponent.getChildAt(i).getTag() != null) {
                otherPrice += ((Player) panelOpponent.getChildAt(i).getTag()).goals;
            }
        }

        String priceText = priceInput.getText().toString();
        priceText = priceText.replace(".", "");

        int moneyGiven = 0;
        if (priceText.length() > 0) {
            try {
                // Unparsable text counts as 0 here instead of showing an error.
                moneyGiven = Integer.parseInt(priceText);
            } catch (NumberFormatException e) {
            }
        }

        int moneyOffered = 0;
        // The second field is shown, and counted, only while the receive panel has rows. This
        // relies on secondPriceInput having been set by loadOfferSpinners.
        if (panelOpponent.getChildCount() > 0) {
            // players are offered, so the second price field is shown and taken into account
            offerLayout.findViewById(R.id.second_price_panel).setVisibility(View.VISIBLE);

            priceText = secondPriceInput.getText().toString();
            priceText = priceText.replace(".", "");
            if (priceText.length() > 0) {
                try {
                    moneyOffered = Integer.parseInt(priceText);
                } catch (NumberFormatException e) {
                }
            }
        } else {
            offerLayout.findViewById(R.id.second_price_panel).setVisibility(View.GONE);
        }

        if (priceDecreaseButton != null) {
            // the price buttons suggest the difference of the player values
            int minValue = ownerPrice - otherPrice;
            priceDecreaseButton.setTag(minValue);
            priceIncreaseButton.setTag(minValue + minValue / 10);
        }

        // Continuing the example with 100.000 in the first field and 50.000 in the second gives
        // ownerPrice 1550000 and otherPrice 900000, so the three totals read 1.550.000, 900.000
        // and 650.000.
        ownerPrice += moneyOffered;
        otherPrice += moneyGiven;

        totalTextField = offerLayout.findViewById(R.id.price_total_bid);
        ((TextView) totalTextField).setText(formatPrice(ownerPrice));

        totalTextField = offerLayout.findViewById(R.id.price_total_offer);
        ((TextView) totalTextField).setText(formatPrice(otherPrice));

        totalTextField = offerLayout.findViewById(R.id.price_total_money);
        ((TextView) totalTextField).setText(formatPrice(ownerPrice - otherPrice));
    }

    /**
     * Loads both spinners and updates them according to the current user selection. The precondition of this call is
     * that the main player has been set.
     */
    private void loadOfferSpinners() {

        // Only the trade panel has spinners.
        if (offerLayout == null) {
            return;
        }

        TextView mainSpinnerText = offerLayout.findViewById(R.id.player_transfer_buy_text);
        // Both headings include player.statusDetail.
        mainSpinnerText.setText(getResources().getString(R.string.title_offer_player_list, player.statusDetail));
        mainSpinnerText = offerLayout.findViewById(R.id.player_transfer_sell_text);
        mainSpinnerText.setText(getResources().getString(R.string.title_offer_buyer_list, player.statusDetail));

        // search_buy lists the players of player.matchday and search_sell the current user's. Both
        // tasks run asynchronously and fill their spinners later.
        OfferSpinnerTask opponentPlayers = new OfferSpinnerTask(this, R.id.search_buy, player.matchday);
        opponentPlayers.execute();

        OfferSpinnerTask myPlayers = new OfferSpinnerTask(this, R.id.search_sell, AppSession.currentUser.getAccountType());
        myPlayers.execute();

        // This is set before the stored rows are added below, because adding a receive row makes
        // updateTotals read this field.
        secondPriceInput = (EditText) offerLayout.findViewById(R.id.textfield_price2);
        if (secondPriceInput != null) {
            secondPriceInput.addTextChangedListener(new ThousandsTextWatcher());
            secondPriceInput.addTextChangedListener(this);
        }

        // A stored trade is restored here: demanded players go into the send panel and offered
        // players into the receive panel.
        if (player.lineup != null) {
            ViewGroup container = (ViewGroup) offerLayout.findViewById(R.id.players_panel_send);

            for (Player p : (ArrayList<Player>) player.lineup.demandedTradables) {
                addPlayerRow(p, container);
            }

            container = (ViewGroup) offerLayout.findViewById(R.id.players_panel_recv);
            for (Player p : (ArrayList<Player>) player.lineup.offeredTradables) {
                addPlayerRow(p, container);
            }

            // fill in the money part of the existing offer
            if (secondPriceInput != null) {
                // The sign of the stored price picks the field, the inverse of given minus offered
                // in the change listener. -100000 puts 100000 into the second field, 100000 puts
                // it into the first, and 0 leaves both empty.
                int bribe = player.lineup.price;
                if (bribe != 0) {
                    if (bribe < 0) {
                        // bribe that we give
                        secondPriceInput.setText(getString(R.string.placeOffer_adjustIncrement, -bribe));
                    } else {
                        priceInput.setText(getString(R.string.placeOffer_adjustIncrement, bribe));
                    }
                }
            }
        }
    }

    /**
     * Setup the bidding stuff and integrate it into the current parent layout. The calling function needs to make sure
     * that the player object was prepared before.
     *
     * @param parentLayout      a valid reference, either the offer panel or the market panel of the
     *                          view
     *
     */
    private void bindPriceInputs(View parentLayout) {

        boolean scrollOffer = parentLayout.findViewById(R.id.scrollview_price_array) != null;

        priceInput = (EditText) parentLayout.findViewById(R.id.textfield_price);
        priceInput.addTextChangedListener(new ThousandsTextWatcher());
        // The activity listens on the field so that every edit reaches updateTotals.
        priceInput.addTextChangedListener(this);

        // Suggestion buttons exist only in layouts with scrollview_price_array.
        if (scrollOffer) {
            EditText firstPriceInput = priceInput;

            priceDecreaseButton = parentLayout.findViewById(R.id.imagebutton_price_decrease);
            priceIncreaseButton = parentLayout.findViewById(R.id.imagebutton_price_increase);
            View maxButton = parentLayout.findViewById(R.id.imagebutton_price_max);

            // On matchday 1 the buttons start from the larger of goals and matchPoints and never
            // touch a second field; later they start from goals and may move money into
            // textfield_price2. Example: goals 200000 and matchPoints 180000 on matchday 1 give
            // 200000 and 220000, and the max button gives 180000.
            if (player.matchday == 1) {
                priceDecreaseButton.setOnClickListener(new PriceAdjustListener(firstPriceInput, null, Math.max(player.goals, player.matchPoints), false));
                priceIncreaseButton.setOnClickListener(new PriceAdjustListener(firstPriceInput, null, Math.max(player.goals, player.matchPoints), true));
            } else {
                priceDecreaseButton.setOnClickListener(new PriceAdjustListener(firstPriceInput, (TextView) parentLayout.findViewById(R.id.textfield_price2), player.goals, false));
                priceIncreaseButton.setOnClickListener(new PriceAdjustListener(firstPriceInput, (TextView) parentLayout.findViewById(R.id.textfield_price2), player.goals, true));
            }

            // the maximum price button is only offered from a price of 160000 on
            if (player.matchPoints >= 160000) {
                maxButton.setOnClickListener(new PriceAdjustListener(firstPriceInput, null, player.matchPoints, false));
            } else {
                maxButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the transfer request panel for players with a positive bonus after matchday 1, only
     * when the user's buyoutClause extra is true. If hasLink is set, RequestInfoTask fills in the
     * details; for another owner's player without it, the request button and the bonus are shown.
     * The panel starts hidden, so every early return leaves it hidden.
     */
    public void setupRequestSection() {
        // the transfer request panel is only shown when the user has the transfer request option
        View request_panel = findViewById(R.id.request_panel);
        if (request_panel != null) {
            request_panel.setVisibility(View.GONE);
        }

        if (request_panel != null && AppSession.currentUser != null && AppSession.currentUser.getExtras().buyoutClause.isTrue()) {
            if (player.bonus <= 0 || player.matchday <= 1) {
                return;
            }

            Button button = (Button) request_panel.findViewById(R.id.button_transfer_request);

            // A player whose matchday equals the account type and has no hasLink keeps the panel
            // hidden.
            if (AppSession.currentUser.getAccountType() != player.matchday || player.hasLink) {
                request_panel.setVisibility(View.VISIBLE);
            }

            if (player.hasLink) {
                button.setVisibility(View.GONE);

                // load the team names to show the request details
                RequestInfoTask worker = new RequestInfoTask(this);
                worker.execute();
            } else if (AppSession.currentUser.getAccountType() != player.matchday) {
                button.setVisibility(View.VISIBLE);

                button.setOnClickListener(this::onRequestClick);

                // The same grouping as the market value; for example, 2500000 becomes 2,500,000 in
                // an English locale.
                NumberFormat numberFormat = new DecimalFormat(",##0");

                TextView view = (TextView) request_panel.findViewById(R.id.request_table);
                view.setText(getString(R.string.title_transfer_request, numberFormat.format(player.bonus)));
            }
        }
    }

    /**
     * Loads a player known only by id and then builds the matching screen, as onCreate does for
     * players taken from session lists.
     */
    private static class PlayerLoadTask extends ActivityFragmentTask {
        Player  player;

        public PlayerLoadTask(ActivityManageOffer activity, Player player) {
            super(activity);
            this.player = player;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // fetch the user's watchlist and the player's transfer information

            ComdroidApi.fetchWatchlist();

            // The Player here is the same object as the activity's player field, so whatever
            // fetchPlayerInfo sets on it is visible there.
            ComdroidApi.fetchPlayerInfo(player);

            // For a highlighted player, the market is fetched and the cached lists are searched
            // for entries with an equal marketValue. A match in currentRoundPlayers also supplies
            // the lineup that buildChangeOfferView needs for exchange mode.
            if (player.isHighlighted) {
                // take the market value and the trade of the offer from the cached player lists
                ComdroidApi.fetchMarket();
                if (AppSession.players != null) {
                    for (Player p : (ArrayList<Player>) AppSession.players) {
                        if (p.marketValue == player.marketValue) {
                            player.marketValue = p.marketValue;
                        }
                    }
                }
                if (AppSession.currentRoundPlayers != null) {
                    for (Player p : (ArrayList<Player>) AppSession.currentRoundPlayers) {
                        if (p.marketValue == player.marketValue) {
                            player.marketValue = p.marketValue;
                            player.lineup = p.lineup;
                        }
                    }
                }

                if (AppSession.otherRoundPlayers != null) {
                    for (Player p : (ArrayList<Player>) AppSession.otherRoundPlayers) {
                        if (p.marketValue == player.marketValue) {
                            player.marketValue = p.marketValue;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ActivityManageOffer activity = (ActivityManageOffer) getActivity();
            if (activity == null) {
                return;
            }

            // Set before building so that updateWatchlistButtons shows the watchlist panel for
            // these players.
            activity.fromWatchlist = true;

            // depending on the situation decide which button to show
            boolean managers = AppSession.currentUser == null ? false : player.matchday == AppSession.currentUser.getAccountType();

            if (player.displayName.isEmpty()){
                //for free agents, display name must be init
                player.displayName = player.country;
            }

            // A player counts as the user's own when matchday equals the account type; with no
            // user, it counts as someone else's.
            if (managers) {
                if (player.hasPlayed) {
                    activity.buildRemoveFromMarketView();
                } else {
                    activity.buildAddToMarketView();
                }
            } else {
                // For any other owner, isHighlighted decides between the change screen and the
                // place screen.
                if (player.isHighlighted) {
                    activity.buildChangeOfferView();
                } else {
                    activity.buildPlaceOfferView();
                }
            }
        }
    }

    /**
     * Loads the team members and shows, in the request table, the name of the manager whose
     * previousRank equals player.bidCount together with pointsAdjust; the name stays empty when
     * none matches.
     */
    private static class RequestInfoTask extends ActivityFragmentTask {
        public RequestInfoTask(BaseAdActivity activity) {
            super(activity, null, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ComdroidApi.fetchTeamMembers();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ActivityManageOffer activity = (ActivityManageOffer) getActivity();
            if (activity == null) {
                return;
            }

            View request_panel = activity.findViewById(R.id.request_panel);
            // Nothing happens if the panel is gone or the team list is null.
            if (request_panel != null && AppSession.teamNames != null) {
                String teamName = "";
                Button my_button = (Button) request_panel.findViewById(R.id.button_transfer_request);
                my_button.setVisibility(View.GONE);

                for (Object entry : AppSession.teamNames) {
                    ManagerItem item = (ManagerItem) entry;
                    if (item.previousRank == activity.player.bidCount) {
                        teamName = item.managerName;
                        break;
                    }
                }

                TextView view = (TextView) request_panel.findViewById(R.id.request_table);
                view.setText(activity.getString(R.string.fromtable, teamName, activity.player.pointsAdjust));
            }
        }
    }
}
