/*
 * Shows the purchase screen for the single options, the complete bundle and two offline options,
 * and keeps it in step with the license state in AppSession and with the application's
 * BillingManager. onCreate wires the widgets through initViews and paints the current state. It
 * then registers this activity as a BillingListener and asks the application to refresh its demand
 * data. The billing callbacks repaint through updateLicenseViews, switch the option rows between
 * clickable and not, or raise an error alert. onClick maps taps to entries of
 * BillingManager.PRODUCTS and passes them to launchPurchase. updateLicenseViews needs initViews to
 * have run first, since it reads optionGroups and the two offline groups.
 */
package de.pelnevan.comuniodroid;

import account.AnalyticsWrapper;
import app.billing.BillingListener;
import app.billing.BillingManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public class ActivityBuyLicense extends Activity implements View.OnClickListener, BillingListener {

    // UI widgets
    private ViewGroup[] optionGroups;
    /**
     * Row for the one-month offline option; updateLicenseViews hides it when the six-month option
     * is the active one.
     */
    private ViewGroup firstOptionGroup;
    /**
     * Row for the six-month offline option; hidden when the one-month option is the active one.
     */
    private ViewGroup secondOptionGroup;
    private Button purchaseButton;
    private ProgressBar progressBar;

    /**
     * Shared billing manager taken from the application in onCreate; it is null until then, which
     * updateLicenseViews checks before it looks up prices.
     */
    private BillingManager billingHelper;

    /**
     * Shows a modal message with a single OK button and logs it. Once the activity is finishing it
     * returns without building a dialog, so nothing is attached to a window that is going away.
     */
    private void showAlert(String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Logging.Write("ActivityCheckLicense", "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Repaints every row from AppSession flags and then fills in prices. For each feature already
     * owned, the status icon is swapped, both labels are hidden and the row is made unclickable.
     * The price pass runs last on purpose: it only writes labels that are still visible, so an
     * owned feature shows no price. A null price from getPrice2 leaves the layout's own text in
     * place.
     */
    private void updateLicenseViews() {
        // Paid-only sessions drop the live points and lineup rows; both lookups are null-checked,
        // so a layout without them is tolerated.
        if (AppSession.isPaidOnly()) {
            View view = findViewById(R.id.livePointOption);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            view = findViewById(R.id.lineupOption);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        // The bundle counts as owned only for the primary account; any other account still sees
        // its price and can tap it.
        if (AppSession.hasFullAccess() && AppSession.isPrimaryAccount()) {
            ((ImageView) findViewById(R.id.status_images)).setImageResource(R.drawable.indicator_input_accept);
            ((TextView) findViewById(R.id.buy_full_app_left)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buy_full_app_right)).setVisibility(View.GONE);
            // Index 3 is the complete lineup row, as set in initViews.
            optionGroups[3].setClickable(false);

            // The legacy note is shown only when the bundle is owned and an update is forced.
            if (AppSession.isForcedUpdate()) {
                TextView view = (TextView) findViewById(R.id.legacyInfo);
                view.setVisibility(View.VISIBLE);
            }
        }
        // Index 0 is the connected row, 1 the online row and 2 the session row; each block below
        // disables only its own row.
        if (AppSession.isConnected()) {
            ((ImageView) findViewById(R.id.status_connected)).setImageResource(R.drawable.indicator_input_delete);
            ((TextView) findViewById(R.id.connected_left)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.connected_right)).setVisibility(View.GONE);
            optionGroups[0].setClickable(false);
        }
        if (AppSession.isOnlineMode()) {
            ((ImageView) findViewById(R.id.status_online)).setImageResource(R.drawable.indicator_input_online);
            ((TextView) findViewById(R.id.online_left)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.online_right)).setVisibility(View.GONE);
            optionGroups[1].setClickable(false);
        }
        if (AppSession.isSessionActive()) {
            ((ImageView) findViewById(R.id.status_session)).setImageResource(R.drawable.indicator_input_ok);
            ((TextView) findViewById(R.id.session_left)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.session_right)).setVisibility(View.GONE);
            optionGroups[2].setClickable(false);
        }
        // Rebate rows are shown to beta users only.
        if (!AppSession.isBetaUser()) {
            View view = findViewById(R.id.buy_option_rebate_1y);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            view = findViewById(R.id.buy_option_rebate_2y);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        // At most one offline row stays visible. A timeout of 1 marks the one-month row as active
        // and hides the six-month row. Any other value, for example 6, marks the six-month row and
        // hides the one-month row.
        if (AppSession.isOffline()) {
            if (AppSession.getSessionTimeout() == 1) {
                ((ImageView) findViewById(R.id.status_offline_1m)).setImageResource(R.drawable.ic_natcash_logo);
                ((TextView) findViewById(R.id.offline_1m_left)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.offline_1m_right)).setVisibility(View.GONE);
                firstOptionGroup.setClickable(false);
                secondOptionGroup.setVisibility(View.GONE);
            }
            else {
                ((ImageView) findViewById(R.id.status_offline_6m)).setImageResource(R.drawable.ic_natcash_logo);
                ((TextView) findViewById(R.id.offline_6m_left)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.offline_6m_right)).setVisibility(View.GONE);
                secondOptionGroup.setClickable(false);
                firstOptionGroup.setVisibility(View.GONE);
            }
        }

        // Skipped on the first call from onCreate, where billingHelper is not yet assigned, so
        // that first paint shows only AppSession state.
        if (billingHelper != null) {
            TextView tv = (TextView) findViewById(R.id.connected_left);
            // Visibility here reflects the owned checks above, so a label hidden there is left
            // without a price.
            if (tv.getVisibility() != View.GONE) {
                String s = billingHelper.getPrice2("comunio_injurystatus_one_month");
                if (s != null) {
                    tv.setText(s);
                }
            }
            tv = (TextView) findViewById(R.id.online_left);
            if (tv.getVisibility() != View.GONE) {
                String s = billingHelper.getPrice2("comunio_statistics_one_month");
                if (s != null) {
                    tv.setText(s);
                }
            }
            tv = (TextView) findViewById(R.id.session_left);
            if (tv.getVisibility() != View.GONE) {
                String s = billingHelper.getPrice2("comunio_lastpoints_one_month");
                if (s != null) {
                    tv.setText(s);
                }
            }
            tv = (TextView) findViewById(R.id.buy_full_app_left);
            if (tv.getVisibility() != View.GONE) {
                String s = billingHelper.getPrice2("comunio_bundle_one_month");
                if (s != null) {
                    tv.setText(s);
                }
            }
            tv = (TextView) findViewById(R.id.offline_1m_left);
            if (tv.getVisibility() != View.GONE) {
                String s = billingHelper.getPrice2("comunio_adfree_1month");
                if (s != null) {
                    tv.setText(s);
                }
            }
            tv = (TextView) findViewById(R.id.offline_6m_left);
            if (tv.getVisibility() != View.GONE) {
                String s = billingHelper.getPrice2("comunio_adfree_6months");
                if (s != null) {
                    tv.setText(s);
                }
            }
        }
    }

    /**
     * Logs the error and shows it in an alert with an "Error: " prefix.
     */
    private void showError(String error) {
        Logging.Write("ActivityCheckLicense", "**** comdroid Error: " + error);
        showAlert("Error: " + error);
    }

    /**
     * Builds a warning dialog that cannot be cancelled. Its OK button just closes it. Its shop
     * button opens the webshop URL in whatever app handles ACTION_VIEW, with the language and
     * region placeholders filled from the device locale.
     */
    private Dialog createPurchaseDialog(int titleId, int messageId) {
        String url = getString(R.string.webshop_url);
        url = localizeUrl(url);
        final Uri uri = Uri.parse(url);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.action_shop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * Dialog id 1 explains a double account and id 2 a missing license; any other id yields no
     * dialog. These come from the Activity showDialog mechanism, which builds each one once and
     * reuses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return createPurchaseDialog(R.string.title_double_account, R.string.msg_double_account);
            case 2:
                return createPurchaseDialog(R.string.title_no_license, R.string.msg_no_license);
            default:
                return null;
        }
    }

    /**
     * On success it hides the progress bar and repaints. On failure only the error alert is shown,
     * and the progress bar is left as it is.
     */
    private void handleInventory(boolean ok, String reason) {
        if (!ok) {
            showError("Failed to query inventory: " + reason);
            return;
        }

        progressBar.setVisibility(View.GONE);
        updateLicenseViews();
    }

    /**
     * Replaces %lang% and %region% with the lower-cased language and country of the default
     * locale; for a German-in-Germany locale both become "de". A URL with neither placeholder
     * comes back unchanged.
     */
    private String localizeUrl(String url) {
        if (url.contains("%lang%") || url.contains("%region%")) {
            Locale locale = Locale.getDefault();
            url = url.replace("%lang%", locale.getLanguage().toLowerCase(locale));
            url = url.replace("%region%", locale.getCountry().toLowerCase(locale));
        }
        return url;
    }

    private void initViews() {
        // The order fixes the PRODUCTS index used in onClick: 0 connected, 1 online, 2 session, 3
        // complete lineup. Every lookup must succeed, since each entry is dereferenced right away.
        optionGroups = new ViewGroup[4];
        optionGroups[0] = (ViewGroup) findViewById(R.id.connected_option);
        optionGroups[1] = (ViewGroup) findViewById(R.id.online_option);
        optionGroups[2] = (ViewGroup) findViewById(R.id.session_option);
        optionGroups[3] = (ViewGroup) findViewById(R.id.complete_lineup_option);
        for (int i = 0; i < optionGroups.length; i++) {
            optionGroups[i].setEnabled(true);
            optionGroups[i].setOnClickListener(this);
        }
        firstOptionGroup = (ViewGroup) findViewById(R.id.first_option);
        firstOptionGroup.setOnClickListener(this);
        secondOptionGroup = (ViewGroup) findViewById(R.id.second_option);
        secondOptionGroup.setOnClickListener(this);
        purchaseButton = ((Button) findViewById(R.id.purchase_button));
        purchaseButton.setEnabled(true);
        purchaseButton.setOnClickListener(this);
        progressBar = ((ProgressBar) findViewById(R.id.progressBar));
        // When the layout has the free license banner, the other-license view is hidden, so the
        // two never show together.
        if (findViewById(R.id.free_license_banner) != null) {
            findViewById(R.id.getOtherLicense).setVisibility(View.GONE);
        }
    }

    /**
     * Called once existing purchases have been restored. The view work is posted through
     * runOnUiThread, so the call can come from any thread; the log line is written on the calling
     * thread.
     */
    @Override
    public void onPurchasesRestored(boolean ok, String message) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> handleInventory(ok, message));

        Logging.Write("ActivityCheckLicense", "Initial inventory query finished; enabling main UI.");
    }

    /**
     * A successful purchase only triggers a repaint on the UI thread; the purchase count is not
     * used here.
     */
    @Override
    public void onPurchaseUpdated(boolean ok, String message, int purchases) {
        if (isFinishing()) {
            return;
        }
        if (!ok) {
            showError("Error purchasing: " + message);
            return;
        }

        runOnUiThread(this::updateLicenseViews);
    }

    /**
     * On success, every option row and the purchase button become clickable, including rows that
     * updateLicenseViews had turned off for owned features. On failure the error is shown and the
     * rows are repainted. After that, all rows and the button are made unclickable, so no purchase
     * can start without a billing connection.
     */
    @Override
    public void onBillingConnected(boolean ok, String reason) {
        if (isFinishing()) {
            return;
        }
        if (ok) {
            for (ViewGroup optionGroup : optionGroups) {
                optionGroup.setClickable(true);
            }
            purchaseButton.setClickable(true);
        }
        else {
            showError("Problem setting up in-app billing: " + reason);
            updateLicenseViews();
            for (ViewGroup optionGroup : optionGroups) {
                optionGroup.setClickable(false);
            }
            purchaseButton.setClickable(false);
        }
    }

    /**
     * Finds which option row was tapped and maps its index in optionGroups straight onto
     * BillingManager.PRODUCTS, so a tap on the online row (index 1) buys PRODUCTS[1]. The purchase
     * button shows the progress bar and asks for product details. The banners and the two offline
     * rows use the fixed indices 4, 6, 14 and 15. A tap on any other view that reaches here closes
     * the activity.
     */
    @Override
    public void onClick(View view) {
        int optionNumber = -1;
        for (int i = 0; i < optionGroups.length; i++) {
            if (view == optionGroups[i]) {
                optionNumber = i;
            }
        }
        if (optionNumber >= 0) {
            billingHelper.launchPurchase(this, BillingManager.PRODUCTS[optionNumber].productId);
        }
        else if (view == purchaseButton) {
            progressBar.setVisibility(View.VISIBLE);
            billingHelper.querySkuDetails();
        }
        else if (view.getId() == R.id.free_license_banner) {
            billingHelper.launchPurchase(this, BillingManager.PRODUCTS[4].productId);
        }
        else if (view.getId() == R.id.other_license_banner) {
            billingHelper.launchPurchase(this, BillingManager.PRODUCTS[6].productId);
        }
        else if (view.getId() == R.id.first_option) {
            billingHelper.launchPurchase(this, BillingManager.PRODUCTS[14].productId);
        } else if (view.getId() == R.id.second_option) {
            billingHelper.launchPurchase(this, BillingManager.PRODUCTS[15].productId);
        }
        else {
            finish();
        }
    }

    /**
     * The first repaint happens before billingHelper is set, so it uses AppSession flags only;
     * prices appear when a billing callback repaints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_license);

        initViews();
        updateLicenseViews();

        // Get demand manager and register for billing callbacks
        ComdroidApplication app = (ComdroidApplication) getApplication();
        billingHelper = app.getDemandManager();
        billingHelper.addListener(this);

        // Because the listener is added before refreshDemand is called, a callback fired by the
        // refresh can already reach this activity.
        app.refreshDemand();
        // The progress bar starts hidden; only the purchase button shows it.
        progressBar.setVisibility(View.GONE);

        AnalyticsWrapper.onActivityStart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Calls destroy on the manager obtained from the application, not on an instance owned by
        // this activity.
        billingHelper.destroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The analytics stop is reported before super.onStop and pairs with the start reported in
     * onCreate.
     */
    @Override
    protected void onStop() {
        AnalyticsWrapper.onActivityStop(this);
        super.onStop();
    }
}
