/*
 * Runs the same purchase-screen flow as the regular license activity, but for one event bundle
 * plus the two offline options. initViews fills optionGroups with only the complete lineup row,
 * and onClick sends any tap on it to BillingManager.PRODUCTS[16]. onCreate registers with the
 * application's BillingManager and requests a refresh before the first repaint, so that paint can
 * already show prices. A successful billing connection requests product details and repaints. A
 * successful purchase repaints and then has AccountDatabase restore purchases with the pending
 * requests held in AppSession. The callbacks touch the views directly, without runOnUiThread.
 */
package de.pelnevan.comuniodroid;

import account.AccountDatabase;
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

public class ActivityBuyLicenseEvent extends Activity implements View.OnClickListener, BillingListener {

    // UI widgets
    private ViewGroup[] optionGroups;
    /**
     * Row for the one-month offline option; hidden when the six-month option is the active one.
     */
    private ViewGroup firstOptionGroup;
    private ViewGroup secondOptionGroup;
    private Button purchaseButton;
    private ProgressBar progressBar;

    /**
     * Billing manager from the application, set in onCreate before the first repaint.
     */
    private BillingManager billingHelper;

    /**
     * Shows a modal message with one OK button and logs it; nothing is shown once the activity is
     * finishing.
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
     * Repaints the bundle row and the offline rows from AppSession, then fills prices from
     * billingHelper.getPrice2 for each label that is still visible. Owned items therefore show no
     * price, and a null price keeps the layout text.
     */
    private void updateLicenseViews() {
        // Here the bundle counts as owned when full access is present and the session is not
        // locked.
        if (AppSession.hasFullAccess() && !AppSession.isLocked()) {
            ((ImageView) findViewById(R.id.status_images)).setImageResource(R.drawable.indicator_input_accept);
            ((TextView) findViewById(R.id.buy_full_app_left)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buy_full_app_right)).setVisibility(View.GONE);
            // The only entry in optionGroups, the complete lineup row.
            optionGroups[0].setClickable(false);
        }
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
        // One offline row stays visible. A timeout of 1 marks the one-month row as active and
        // hides the six-month row; any other value does the reverse.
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

        // billingHelper is assigned before the first call in onCreate, so prices are filled in
        // from that first paint on.
        if (billingHelper != null) {
            TextView tv = (TextView) findViewById(R.id.buy_full_app_left);
            if (tv.getVisibility() != View.GONE) {
                String s = billingHelper.getPrice2("comunio_bundle_em2024");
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
     * Non-cancelable warning dialog. OK just closes it; the shop button opens the locale-filled
     * webshop URL through ACTION_VIEW.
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
     * Id 1 builds the double-account dialog and id 2 the no-license dialog; any other id returns
     * null.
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
     * Fills %lang% and %region% from the default locale in lower case; with neither placeholder
     * present the URL is returned as it is.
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
        // A single row, so optionNumber in onClick can only be 0 or -1.
        optionGroups = new ViewGroup[1];
        optionGroups[0] = (ViewGroup) findViewById(R.id.complete_lineup_option);
        optionGroups[0].setEnabled(true);
        optionGroups[0].setOnClickListener(this);
        firstOptionGroup = (ViewGroup) findViewById(R.id.first_option);
        firstOptionGroup.setOnClickListener(this);
        secondOptionGroup = (ViewGroup) findViewById(R.id.second_option);
        secondOptionGroup.setOnClickListener(this);
        purchaseButton = ((Button) findViewById(R.id.purchase_button));
        purchaseButton.setEnabled(true);
        purchaseButton.setOnClickListener(this);
        progressBar = ((ProgressBar) findViewById(R.id.progressBar));
        if (findViewById(R.id.free_license_banner) != null) {
            findViewById(R.id.getOtherLicense).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the calling thread, without runOnUiThread. The progress bar is hidden before the ok
     * check, so it also goes away when the query fails.
     */
    @Override
    public void onPurchasesRestored(boolean ok, String message) {
        if (isFinishing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (!ok) {
            showError("Failed to query inventory: " + message);
            return;
        }

        updateLicenseViews();

        Logging.Write("ActivityCheckLicense", "Initial inventory query finished; enabling main UI.");
    }

    /**
     * On success the views are repainted first, and then AccountDatabase.restorePurchases runs
     * with the application and the pending requests from AppSession. A failed purchase skips both
     * steps. A new AccountDatabase is created on each call.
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

        updateLicenseViews();

        ComdroidApplication app = (ComdroidApplication) getApplication();
        AccountDatabase database = new AccountDatabase(this);
        database.restorePurchases(app, AppSession.pendingRequests);
    }

    /**
     * On success the rows and the button become clickable, product details are requested and the
     * screen is repainted, which can make an owned row unclickable again. On failure the error is
     * shown and the screen is repainted, then every row and the button are disabled.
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
            billingHelper.querySkuDetails();
            updateLicenseViews();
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
     * Any tap on the single option row buys PRODUCTS[16], whatever its index. The purchase button
     * shows the progress bar and asks for product details. The banners and offline rows use
     * indices 4, 6, 14 and 15, and any other view closes the activity.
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
            billingHelper.launchPurchase(this, BillingManager.PRODUCTS[16].productId);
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
     * The first repaint waits until the billing manager is assigned and a refresh has been
     * requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_license_event);

        initViews();

        // Get demand manager and register for billing callbacks
        ComdroidApplication app = (ComdroidApplication) getApplication();
        billingHelper = app.getDemandManager();
        billingHelper.addListener(this);

        app.refreshDemand();
        updateLicenseViews();
        progressBar.setVisibility(View.GONE);

        AnalyticsWrapper.onActivityStart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Calls destroy on the manager shared through the application.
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
     * Reports the analytics stop before super.onStop, pairing with the start reported in onCreate.
     */
    @Override
    protected void onStop() {
        AnalyticsWrapper.onActivityStop(this);
        super.onStop();
    }
}
