/*
 * Lets the user put a chosen player on the transfer market as a paid action. A click on the summon
 * button runs DryRunTransferTask, which checks for pending transfers and tries the request. On
 * success it runs RealTransferTask at once if the purchase is already held, or otherwise starts
 * the purchase, whose callback onPurchaseUpdated then starts the real transfer. canSubmit and
 * transferFailed, shared by the tasks and setSelectedPlayer, keep the button disabled after a
 * failure. The billing listener is registered in bindSummonButton and removed in onDestroy.
 */
package de.pelnevan.comuniodroid;

import app.billing.BillingListener;
import app.billing.BillingManager;
import app.fragments.SearchFragment;
import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddPlayerToMarket extends BaseAdActivity implements BillingListener {

    private BillingManager session = null;
    private Button summonButton = null;
    private Player selectedPlayer = null;
    /**
     * Cleared after a failed or blocked dry run; setSelectedPlayer uses it to enable the button.
     */
    private boolean canSubmit = true;
    private boolean transferFailed = false;

    private static class DryRunTransferTask extends ActivityFragmentTask {
        Player player;
        boolean transfersRunning = false;
        boolean dryRunOk = false;
        /**
         * Passed to addDesiredPlayer; onPostExecute reads a result object from it for an error
         * text.
         */
        JSONObject response = new JSONObject();


        public DryRunTransferTask(ActivityAddPlayerToMarket parent, Player player) {
            super(parent);
            this.player = player;
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.transfersRunning = ComdroidApi.transfersPending();
            // Called with true here and with false in RealTransferTask.
            this.dryRunOk = ComdroidApi.addDesiredPlayer(this.player, true, response);

            Logging.Write("ActivityAddPlayerToMarket", "DRYRUN");
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            ActivityAddPlayerToMarket activity = (ActivityAddPlayerToMarket) this.getActivity();
            if (activity == null) {
                return;
            }

            // Pending transfers block the action: the button is disabled, but transferFailed stays
            // false, so picking another player does not re-enable it.
            if (this.transfersRunning) {
                ComunioDialogFragment.createTextDialog(activity, activity.getString(R.string.error_title), "TRANSFERS_RUNNING", false).show();
                activity.canSubmit = false;
                activity.setSelectedPlayer(this.player);
                return;
            }

            if (!dryRunOk) {
                // Fallback text when the reply has no result object or neither field; faultString
                // wins over error when both exist.
                String errorMessage = "TRANSFERS_RUNNING";
                try {
                    if (this.response.has("result")) {
                        this.response = this.response.getJSONObject("result");
                        if (this.response.has("faultString")) {
                            errorMessage = this.response.getString("faultString");
                        } else if (this.response.has("error")) {
                            errorMessage = this.response.getString("error");
                        }
                    }
                } catch (JSONException e) {
                    errorMessage = "unknown error";
                }
                ComunioDialogFragment.createTextDialog(activity, activity.getString(R.string.error_title), errorMessage, false).show();
                activity.canSubmit = false;
                activity.setSelectedPlayer(this.player);
                // With transferFailed set and canSubmit false, choosing a different player
                // re-enables the button.
                activity.transferFailed = true;
                return;
            }

            // Without a billing session no purchase can be checked, so the flow stops without a
            // message.
            if (activity.session == null) {
                return;
            }

            if (this.getActivity() == null) {
                return;
            }

            // dry run worked
            if (activity.session.hasPurchase("comunio_summon_player")) {
                new ActivityAddPlayerToMarket.RealTransferTask(activity, this.player).execute();
                return;
            } else {
                activity.selectedPlayer = this.player;
                activity.session.launchPurchase(this.getActivity(), "comunio_summon_player");
            }
        }
    }

    private static class RealTransferTask extends ActivityFragmentTask {
        Player player;
        JSONObject response;
        boolean success;

        public RealTransferTask(ActivityAddPlayerToMarket parent, Player player) {
            super(parent);
            this.player = player;
            this.success = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.response = new JSONObject();
            // A null player is recorded as a failure without calling the API.
            if (this.player == null) {
                this.success = false;
            } else {
                this.success = ComdroidApi.addDesiredPlayer(this.player, false, this.response);
            }
            Logging.Write("ActivityAddPlayerToMarket", "REALRUN");
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            ActivityAddPlayerToMarket activity = (ActivityAddPlayerToMarket) this.getActivity();
            if (activity == null) {
                return;
            }
            if (this.success && activity.session != null) {
                // Success clears the cached player lists in AppSession, then consumes the purchase
                // before showing the quit dialog.
                AppSession.players = null;
                AppSession.currentRoundPlayers = null;
                AppSession.otherRoundPlayers = null;
                AppSession.ownedPlayers = null;
                AppSession.lineupPlayers = null;
                activity.session.consume("comunio_summon_player");
                ComunioDialogFragment.createQuitDialog(activity).show();
                return;
            }

            // Reached on failure, or on success without a session; only an error field inside the
            // result object produces a dialog, otherwise nothing is shown.
            try {
                if (this.response.has("result")) {
                    this.response = this.response.getJSONObject("result");
                    if (this.response.has("error")) {
                        String errorMessage = this.response.getString("error");
                        ComunioDialogFragment.createTextDialog(activity, activity.getString(R.string.error_title), errorMessage, false).show();
                    }
                }
            } catch (JSONException e) {
                Logging.Write("TAG", "exception");
                ComunioDialogFragment.createTextDialog(activity, activity.getString(R.string.error_title), "unknown error. please contact android@support.example", false).show();
            }

        }
    }


    private void onSummonClicked(View view) {
        // Nothing happens until a player has been selected.
        if (this.selectedPlayer == null) {
            return;
        }
        new DryRunTransferTask(this, this.selectedPlayer).execute();

    }


    private void startRealTransfer() {
        new RealTransferTask(this, this.selectedPlayer).execute();
    }

    private void updateSummonPrice() {
        // A held purchase shows a price of 0.00; otherwise the price comes from the billing
        // manager.
        if (session.hasPurchase("comunio_summon_player")) {
            this.summonButton.setText(getString(R.string.transfer_to_market, "0.00"));
        } else {
            this.summonButton.setText(getString(R.string.transfer_to_market, this.session.getPrice2("comunio_summon_player")));
        }

    }

    public void bindSummonButton(Button button) {
        this.summonButton = button;
        // Without a session or a known price, takes the application's manager, registers for
        // callbacks and asks it to refresh; in either case this activity becomes a listener.
        if (this.session == null || this.session.getPrice2("comunio_summon_player") == null) {
            ComdroidApplication app = (ComdroidApplication) this.getApplication();
            this.session = app.getDemandManager();
            this.session.addListener(this);
            app.refreshDemand();
        } else {
            this.session.addListener(this);
        }

        if (this.summonButton != null)
            summonButton .setOnClickListener(this::onSummonClicked);
    }

    public void setSelectedPlayer(Player player) {
        // Resets only after a failed dry run and only when the player changes, letting the user
        // retry with someone else.
        if (this.selectedPlayer != player && this.transferFailed && !this.canSubmit) {
            // reset transfer status
            this.transferFailed = false;
            this.canSubmit = true;
        }
        this.selectedPlayer = player;
        TextView playerName = findViewById(R.id.player_name_desired);
        if(player!=null)
        {
            playerName.setText(getString(R.string.transfer_to_market_player, player.displayName));
        }
        else
        {
            playerName.setText(getString(R.string.transfer_to_market_player, "---"));
        }

        if (this.summonButton != null) {
            // Enabled only when submission is allowed, a player is chosen and a billing session is
            // present.
            this.summonButton.setEnabled(this.canSubmit && this.selectedPlayer != null && this.session != null);
        }
    }


    @Override
    public void onPurchasesRestored(boolean refresh, String sku) {
        if (this.isFinishing() || this.summonButton == null) {
            return;
        }

        // Posted to the UI thread because updateSummonPrice changes a view.
        this.runOnUiThread(this::updateSummonPrice);
    }

    @Override
    public void onPurchaseUpdated(boolean hasPurchase, String sku, int responseCode) {
        // Starts the real transfer for this product when the purchase is held or responseCode is
        // 7; other products are ignored.
        if (hasPurchase || responseCode==7)
        {
            if(sku.equalsIgnoreCase("comunio_summon_player"))
                this.runOnUiThread(this::startRealTransfer);
        }
    }

    @Override
    public void onBillingConnected(boolean refresh, String sku) {
        // not needed here
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_add_player);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the ad slot when the base class has ads disabled.
        if (!this.adsEnabled) {
            View advertisement = findViewById(R.id.advertisement);
            if (advertisement != null)
                advertisement.setVisibility(View.GONE);
        }
        this.setupActionBar(true, true);


        // Adds the SearchFragment, constructed with true, into the searchFragment container.
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                .add(R.id.searchFragment, new SearchFragment(true)).commit();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the billing manager stops calling this finished activity.
        if (this.session != null)
            this.session.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
