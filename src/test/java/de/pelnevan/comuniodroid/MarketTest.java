/*
 * Exercises the transfer market against the test server's data, which AppDriver exposes as
 * app.server.world. It covers listing, putting a player on sale and withdrawing him, making,
 * changing and deleting offers, exchange offers, direct buys, buyout clauses, accepting and
 * declining offers, and purchases gated by store prices. setUp logs in and opens the market area,
 * and loginAs switches to another manager. Each action taps through ActivityManageOffer or
 * ActivityOfferAccept, and backToMarket waits for the reloaded market. Tests then check both the
 * server's JSON records, through offerOf, findOffer and world.find, and AppSession's lists. Reads
 * that span several calls hold the monitor of world.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.fragments.CupRecyclerFragment;
import app.fragments.OffersFragment;
import app.ui.BaseAdActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private AppDriver app;
    /**
     * Reassigned whenever the main screen is awaited again, because logins and finished offer
     * screens can bring up a new instance.
     */
    private ActivityComunio main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = LoginTest.login(app, "anna", "secret1");
        assertTrue(AppDriver.openArea(main, R.id.tab_nfl));
        // Waiting for a known market row guarantees the list is loaded before any test taps into
        // it.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Mats Kraft"));
    }

    /** The enclosing view with the given id of the view showing the text, as a tap on that row reaches it. */
    static View row(View root, String text, int rowId) {
        // Climbs from the view showing the text to the first ancestor with rowId; the test fails
        // with the text as message when the text is missing or no ancestor has that id.
        View view = AppDriver.findText(root, text);
        while (view != null && view.getId() != rowId)
            view = (View) view.getParent();
        assertNotNull(text, view);
        return view;
    }

    /** The view of the market area's page of this fragment class, or null. */
    View page(Class<?> type) {
        // Searches every fragment the manager holds, shown or not, and returns the view of the
        // first instance of the class.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        return null;
    }

    /** Taps the market row of the player and returns the offer screen it opens. */
    ActivityManageOffer openPlayer(String name) {
        row(main.getWindow().getDecorView(), name, R.id.shop).performClick();
        return app.await(ActivityManageOffer.class);
    }

    /** Back on the main screen once the action finished the offer screen, with the market reloaded. */
    void backToMarket() {
        main = app.await(ActivityComunio.class);
        // Both conditions are needed: the player list must exist and the progress view must be
        // gone, or the list may be mid-reload.
        AppDriver.waitFor(() -> AppSession.players != null && main.findViewById(R.id.content_progress).getVisibility() != View.VISIBLE);
    }

    /**
     * Wraps the checked exception so the lookup can be used inside waitFor lambdas.
     */
    JSONObject offerOf(int from, int player) {
        try {
            return findOffer(from, player);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    JSONObject findOffer(int from, int player) throws Exception {
        // Only a pending offer with the given sender and player counts, so a declined or deleted
        // offer gives null.
        for (int i = 0; i < app.server.world.list("offers").length(); i++) {
            JSONObject offer = app.server.world.list("offers").getJSONObject(i);
            if (offer.getInt("from") == from && offer.getInt("player") == player && offer.getString("status").equals("pending"))
                return offer;
        }
        return null;
    }

    static Player listed(int playerId) {
        // Linear search over AppSession.players; returns null when the player is absent and throws
        // if the list is still null.
        for (Object p : AppSession.players)
            if (((Player) p).playerId == playerId)
                return (Player) p;
        return null;
    }

    @Test
    public void marketListsPlayersWithOwnersAndPrices() {
        assertTrue(AppDriver.visibleTexts(main).containsAll(java.util.Arrays.asList(
                "Till Moser", "Elias Busch", "Jakob Horn", "Moritz Pohl", "Ben Kraus", "Computer", "2,200,000")));
        // The session's budget after login must be 4,500,000.
        assertEquals(4500000, AppSession.currentUser.getBudget());
    }

    @Test
    public void putAnOwnPlayerOnTheMarketAndWithdrawIt() throws Exception {
        AppDriver.openArea(main, R.id.tab_match);
        AppDriver.waitFor(() -> !main.getCurrentTab().isLoading() && AppDriver.findText(main.getWindow().getDecorView(), "Timo Berger") != null);
        View player = AppDriver.findText(main.getWindow().getDecorView(), "Timo Berger");
        // Climbs to the first ancestor with a click listener, because the name's own text view is
        // not the clickable part of the row.
        while (!player.hasOnClickListeners())
            player = (View) player.getParent();
        player.performClick();
        ActivityManageOffer add = app.await(ActivityManageOffer.class);
        ((EditText) add.findViewById(R.id.textfield_price)).setText("900.000");
        add.findViewById(R.id.button_confirm).performClick();
        main = app.await(ActivityComunio.class);
        AppDriver.waitFor(() -> !main.getCurrentTab().isLoading());
        assertEquals(900000, app.server.world.find("market", "player", 9011).getInt("price"));

        AppDriver.openArea(main, R.id.tab_nfl);
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Timo Berger"));
        ActivityManageOffer remove = openPlayer("Timo Berger");
        // On an own listed player the confirm button withdraws him; afterwards neither the session
        // list nor the server's market holds the player.
        remove.findViewById(R.id.button_confirm).performClick();
        backToMarket();
        assertNull(listed(9011));
        assertNull(app.server.world.find("market", "player", 9011));
    }

    @Test
    public void makeChangeAndDeleteAnOffer() throws Exception {
        ActivityManageOffer offer = openPlayer("Mats Kraft");
        ((EditText) offer.findViewById(R.id.textfield_price)).setText("1.800.000");
        offer.findViewById(R.id.button_confirm).performClick();
        backToMarket();
        assertEquals(1800000, offerOf(1001, 9043).getInt("price"));
        assertEquals(Player.OfferStatus.pending, listed(9043).offerStatus);

        offer = openPlayer("Mats Kraft");
        ((EditText) offer.findViewById(R.id.textfield_price)).setText("1.900.000");
        offer.findViewById(R.id.button_update_offer).performClick();
        backToMarket();
        assertEquals(1900000, offerOf(1001, 9043).getInt("price"));
        // After the update, both the server offer and the listed player's totalPoints field carry
        // 1900000.
        assertEquals(1900000, listed(9043).totalPoints);

        offer = openPlayer("Mats Kraft");
        offer.findViewById(R.id.button_change_delete).performClick();
        backToMarket();
        assertNull(offerOf(1001, 9043));
        // After deletion no pending offer remains, and the player's status is no longer pending.
        assertTrue(listed(9043).offerStatus != Player.OfferStatus.pending);
    }

    @Test
    public void proManagerOffersAPlayerInExchange() throws Exception {
        AppDriver.openArea(main, R.id.tab_logout);
        main = LoginTest.login(app, "dora", "secret4");
        assertTrue(AppDriver.openArea(main, R.id.tab_nfl));
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Elias Busch"));
        ActivityManageOffer offer = openPlayer("Elias Busch");
        android.widget.Spinner mine = offer.findViewById(R.id.search_sell);
        // Index 1 is selected below, so the adapter must already hold at least two entries.
        AppDriver.waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() > 1);
        mine.setSelection(1);
        ViewGroup given = offer.findViewById(R.id.players_panel_recv);
        // Choosing a player adds exactly one view to the panel, and its tag is the Player whose id
        // the server offer must carry.
        AppDriver.waitFor(() -> given.getChildCount() == 1);
        int givenId = ((Player) given.getChildAt(0).getTag()).playerId;
        ((EditText) offer.findViewById(R.id.trade_panel).findViewById(R.id.textfield_price)).setText("100.000");
        offer.findViewById(R.id.button_confirm).performClick();
        backToMarket();
        JSONObject made = offerOf(1004, 9027);
        // The recorded offer must be addressed to the player's owner, with the typed price and the
        // chosen player first in its "offered" array.
        assertEquals(1002, made.getInt("to"));
        assertEquals(100000, made.getInt("price"));
        assertEquals(givenId, made.getJSONArray("offered").getInt(0));
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        AppDriver.waitFor(() -> page(CupRecyclerFragment.class) != null
                && AppDriver.textsOf(page(CupRecyclerFragment.class)).contains("Elias Busch"));
    }

    @Test
    public void proManagerBuysAnotherManagersPlayerDirectly() throws Exception {
        AppDriver.openArea(main, R.id.tab_logout);
        main = LoginTest.login(app, "dora", "secret4");
        assertTrue(AppDriver.openArea(main, R.id.tab_off));
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // BaseAdActivity.adSizeMedium is used here as the id of the view that holds this tab's
        // player list.
        AppDriver.waitFor(() -> main.findViewById(BaseAdActivity.adSizeMedium) != null
                && AppDriver.findText(main.findViewById(BaseAdActivity.adSizeMedium), "David Roth") != null);
        View player = AppDriver.findText(main.findViewById(BaseAdActivity.adSizeMedium), "David Roth");
        while (!player.hasOnClickListeners())
            player = (View) player.getParent();
        player.performClick();
        ActivityManageOffer offer = app.await(ActivityManageOffer.class);
        ((EditText) offer.findViewById(R.id.trade_panel).findViewById(R.id.textfield_price)).setText("4.500.000");
        offer.findViewById(R.id.button_confirm).performClick();
        main = app.await(ActivityComunio.class);
        // Without backToMarket, the test waits on the server record itself, which is why offerOf
        // wraps its exception.
        AppDriver.waitFor(() -> offerOf(1004, 9012) != null);
        assertEquals(1001, offerOf(1004, 9012).getInt("to"));
        assertEquals(4500000, offerOf(1004, 9012).getInt("price"));
    }

    @Test
    public void offerBelowThePriceShowsTheServersMessage() throws Exception {
        ActivityManageOffer offer = openPlayer("Jakob Horn");
        ((EditText) offer.findViewById(R.id.textfield_price)).setText("2.000.000");
        offer.findViewById(R.id.button_confirm).performClick();
        // A refused price leaves the offer screen open and creates no pending offer.
        AppDriver.awaitDialog("The offer is below the price asked");
        assertFalse(offer.isFinishing());
        assertNull(offerOf(1001, 9044));
    }

    @Test
    public void acceptAnExchangeOfferSwapsThePlayers() throws Exception {
        AppDriver.openArea(main, R.id.tab_logout);
        main = LoginTest.login(app, "ben", "secret2");
        assertTrue(AppDriver.openArea(main, R.id.tab_nfl));
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> page(OffersFragment.class) != null && AppDriver.findText(page(OffersFragment.class), "Aaron Voss") != null);
        row(page(OffersFragment.class), "Aaron Voss", R.id.content).findViewById(R.id.position).performClick();
        app.await(ActivityOfferAccept.class).findViewById(R.id.buttonOK).performClick();
        backToMarket();
        assertTrue(AppDriver.visibleTexts(main).contains("2,150,000"));
        // Holding the monitor of world keeps the two owner lookups consistent with each other.
        synchronized (app.server.world) {
            assertEquals(1002, stubserver.MarketApi.owner(app.server.world, 9053));
            assertEquals(1004, stubserver.MarketApi.owner(app.server.world, 9025));
        }
    }

    @Test
    public void emptyPriceIsRefusedBeforeAnyRequest() throws Exception {
        ActivityManageOffer offer = openPlayer("Till Moser");
        ((EditText) offer.findViewById(R.id.textfield_price)).setText("");
        offer.findViewById(R.id.button_update_offer).performClick();
        AppDriver.awaitDialog(offer.getString(R.string.offerPriceExceptionMessage));
        assertEquals(450000, offerOf(1001, 9041).getInt("price"));
    }

    @Test
    public void acceptAnOfferMovesThePlayerAndTheMoney() throws Exception {
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains("Moritz Pohl"));
        View offerRow = row(page(OffersFragment.class), "Ben Kraus", R.id.content);
        offerRow.findViewById(R.id.position).performClick();
        ActivityOfferAccept confirm = app.await(ActivityOfferAccept.class);
        confirm.findViewById(R.id.buttonOK).performClick();
        backToMarket();
        AppDriver.waitFor(() -> AppSession.ownedPlayers != null && main.findViewById(R.id.content_progress).getVisibility() != View.VISIBLE);
        // The seller's budget rises from 4,500,000 to 5,250,000, and the buyer's falls from
        // 2,100,000, its value in the decline test, to 1,350,000, so 750,000 moved.
        assertTrue(AppDriver.visibleTexts(main).contains("5,250,000"));
        for (Object p : AppSession.ownedPlayers)
            assertTrue(((Player) p).playerId != 9014);
        assertEquals(1350000, app.server.world.find("accounts", "id", 1002).getInt("budget"));
    }

    /** Logs out and in as another manager, on the main screen's market area. */
    void loginAs(String user, String password) throws Exception {
        AppDriver.openArea(main, R.id.tab_logout);
        // main must be replaced, because the login brings up a new main screen.
        main = LoginTest.login(app, user, password);
        assertTrue(AppDriver.openArea(main, R.id.tab_nfl));
    }

    /** Opens a player of another manager from the leaderboard: a tap on the manager's row shows his team. */
    ActivityManageOffer openFromLeaderboard(String manager, String name) {
        AppDriver.openArea(main, R.id.tab_live);
        // Waits until the leaderboard page exists and shows the manager, since the tab loads
        // asynchronously.
        AppDriver.waitFor(() -> main.getCurrentTab().getFragment(R.string.title_leaderboard_offers) != null
                && AppDriver.findText(main.getCurrentTab().getFragment(R.string.title_leaderboard_offers).getView(), manager) != null);
        View board = main.getCurrentTab().getFragment(R.string.title_leaderboard_offers).getView();
        // Tapping the manager's row shows his team inside the same board view, so the player is
        // then searched in that view.
        row(board, manager, R.id.leaguerow).performClick();
        AppDriver.waitFor(() -> AppDriver.findText(board, name) != null);
        View player = AppDriver.findText(board, name);
        while (!player.hasOnClickListeners())
            player = (View) player.getParent();
        player.performClick();
        return app.await(ActivityManageOffer.class);
    }

    @Test
    public void payTheBuyoutClauseOfAnotherManagersPlayer() throws Exception {
        loginAs("ben", "secret2");
        ActivityManageOffer offer = openFromLeaderboard("Anna Berg", "Paul Reuter");
        View request = offer.findViewById(R.id.request_panel);
        // The request panel becomes visible only after the player's details have loaded.
        AppDriver.waitFor(() -> request.getVisibility() == View.VISIBLE);
        assertTrue(AppDriver.textsOf(request).contains("Buyout clause: 1,350,000"));
        request.findViewById(R.id.button_transfer_request).performClick();
        AppDriver.awaitDialog("Pay 1,350,000 to buy Paul Reuter now?");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.awaitDialog(offer.getString(R.string.infoDialogBody_GratulateMessage));
        synchronized (app.server.world) {
            assertEquals(1002, stubserver.MarketApi.owner(app.server.world, 9005));
            // The buyer pays the clause, 2,100,000 - 1,350,000 = 750,000, and the seller receives
            // it, 4,500,000 + 1,350,000 = 5,850,000; the session budget must match the server.
            assertEquals(750000, app.server.world.find("accounts", "id", 1002).getInt("budget"));
            assertEquals(5850000, app.server.world.find("accounts", "id", 1001).getInt("budget"));
        }
        assertEquals(750000, AppSession.currentUser.getBudget());
    }

    /** Loads the store's prices as the licence screen's button does, then back on the main screen. */
    void loadStorePrices() {
        android.app.Activity licence = MainTest.openLicenceScreen(app, main);
        licence.findViewById(R.id.purchase_button).performClick();
        // The offer screen's instant button needs the store price of this product, so the helper
        // waits for the demand manager to hold it before going back.
        AppDriver.waitFor(() -> ((ComdroidApplication) licence.getApplication()).getDemandManager().getPrice2("comunio_instant_offer") != null);
        licence.onBackPressed();
        main = app.await(ActivityComunio.class);
    }

    /** Taps the instant offer button of an own player on the market, as its price reads. */
    ActivityManageOffer instantOffer(String name, String price) {
        loadStorePrices();
        AppDriver.waitFor(() -> AppDriver.visibleTexts(main).contains(name));
        ActivityManageOffer offer = openPlayer(name);
        android.widget.Button instant = offer.findViewById(R.id.button_instant_offer);
        // The button is enabled once the price is known, and its label carries the price: "n/a"
        // when the store gave none, "0.00" when it is free.
        AppDriver.waitFor(instant::isEnabled);
        assertEquals(offer.getString(R.string.playerInstantOfferButton, price), instant.getText().toString());
        instant.performClick();
        return offer;
    }

    @Test
    public void instantOfferStopsAtTheUnpaidPurchase() throws Exception {
        loginAs("ben", "secret2");
        ActivityManageOffer offer = instantOffer("Elias Busch", "n/a");
        AppDriver.waitFor(() -> offer.findViewById(R.id.content_progress).getVisibility() != View.VISIBLE);
        // No pending offer from account 1 may appear while the purchase stays unpaid, and the
        // offer screen must stay open.
        assertNull(offerOf(1, 9027));
        assertFalse(offer.isFinishing());
    }

    @Test
    public void freeInstantOfferBringsTheComputersOffer() throws Exception {
        ActivityManageOffer offer = instantOffer("Moritz Pohl", "0.00");
        AppDriver.awaitDialog(offer.getString(R.string.InstantOfferComplete));
        // The free instant offer must create a pending offer of 600000 from account 1.
        assertEquals(600000, offerOf(1, 9014).getInt("price"));
    }

    @Test
    public void summoningADesiredPlayerStopsAtTheUnpaidPurchase() throws Exception {
        loginAs("ben", "secret2");
        loadStorePrices();
        AppDriver.waitFor(() -> main.findViewById(R.id.senden_addButton) != null);
        main.findViewById(R.id.senden_addButton).performClick();
        ActivityAddPlayerToMarket add = app.await(ActivityAddPlayerToMarket.class);
        ((EditText) add.findViewById(R.id.search_player_edittext_term)).setText("Rico");
        add.findViewById(R.id.search_player_button_search).performClick();
        AppDriver.waitFor(() -> AppDriver.findText(add.getWindow().getDecorView(), "Rico Baum") != null);
        row(add.getWindow().getDecorView(), "Rico Baum", R.id.player_row_container).performClick();
        assertEquals(add.getString(R.string.transfer_to_market_player, "Rico Baum"),
                ((TextView) add.findViewById(R.id.player_name_desired)).getText().toString());
        android.widget.Button summon = add.findViewById(R.id.button_search_summon);
        // The summon button's label carries the store price, which is "n/a" here, so the purchase
        // cannot complete.
        assertEquals(add.getString(R.string.transfer_to_market, "n/a"), summon.getText().toString());
        summon.performClick();
        AppDriver.waitFor(() -> add.findViewById(R.id.content_progress).getVisibility() != View.VISIBLE);
        // No market entry may be created, and the screen stays open.
        assertNull(app.server.world.find("market", "player", 9042));
        assertFalse(add.isFinishing());
    }

    @Test
    public void declineAnOfferKeepsThePlayerAndTheMoney() throws Exception {
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        AppDriver.waitFor(() -> page(OffersFragment.class) != null && AppDriver.findText(page(OffersFragment.class), "Ben Kraus") != null);
        // button2 declines the offer, while the row's position view accepts it.
        row(page(OffersFragment.class), "Ben Kraus", R.id.content).findViewById(R.id.button2).performClick();
        app.await(ActivityOfferAccept.class).findViewById(R.id.buttonOK).performClick();
        backToMarket();
        // The declined offer must be marked "declined", and neither ownership nor either budget
        // may change.
        AppDriver.waitFor(() -> offerOf(1002, 9014) == null);
        synchronized (app.server.world) {
            assertEquals("declined", app.server.world.find("offers", "id", 7001).getString("status"));
            assertEquals(1001, stubserver.MarketApi.owner(app.server.world, 9014));
            assertEquals(2100000, app.server.world.find("accounts", "id", 1002).getInt("budget"));
        }
        assertEquals(4500000, AppSession.currentUser.getBudget());
    }
}
