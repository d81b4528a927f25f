/*
 * Lets the user pick, add or create an account and returns it to the caller as an activity result.
 * onCreate marks the result canceled and shows any dialog or server message passed in the intent.
 * Each onResume rebuilds the account rows, ads and button listeners from AppSession.activeList.
 * Choosing a row, or a successful result from the create screen or the purchase flow, ends in
 * returnAccount, which copies the account fields into the launching intent and finishes with
 * RESULT_OK.
 */
package de.pelnevan.comuniodroid;

import account.AccountDatabase;
import account.AccountInfo;
import account.AnalyticsWrapper;
import account.DomainSettings;

import app.bookmaker.StatusNotifications;
import app.ui.BaseAdActivity;
import updates.AccountUpdates;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

public class ActivityAccount extends BaseAdActivity {

    private AccountLoginView accountListView = null;

    /**
     * True only when AppSession.debugMode is set; it controls whether the promotion area is shown.
     */
    boolean hasPremium = false;

    public void onCreate(Bundle bundle) {
        getWindow().getDecorView();
        super.onCreate(bundle);
        setContentView(R.layout.activity_account);
        AppSession.setImageCacheDir(this, "www.comunio.de");
        AnalyticsWrapper.onActivityStart(this);
        if(this.getIntent().hasExtra("dialog"))
        {
            ComunioDialogFragment.showDialog(this, this.getIntent().getIntExtra("dialog", 0));
        }
        if(this.getIntent().hasExtra("servermsg"))
        {
           ComunioDialogFragment.showServerMessage(this, this.getIntent().getStringExtra("servermsg"));
        }

        // Default result, so leaving with back reports cancellation; returnAccount replaces it
        // with RESULT_OK.
        setResult(RESULT_CANCELED);
        // Assigns hasPremium and tests it in one step: outside debug mode the promotion view is
        // hidden here, and refreshAccountList only reveals it when hasPremium is true.
        if (!(this.hasPremium = AppSession.debugMode)) {
            View layout = findViewById(R.id.promotion);
            if (layout != null)
                layout.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setupActionBar(false, false);
    }

    public void onResume() {
        super.onResume();
        this.refreshAccountList();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        AnalyticsWrapper.onActivityStop(this);
        super.onStop();
    }

    private class SelectAccountListener implements View.OnClickListener {
        private int index;
        private boolean requiresPurchase;

        SelectAccountListener(int index, boolean requirePurchase) {
            this.index = index;
            this.requiresPurchase = requirePurchase;
        }

        public void onClick(View v) {
            // Sets the session's current user before branching, so a later handleSelectedAccount
            // or reloadAccounts acts on this row.
            AccountInfo account = AppSession.currentUser = (AccountInfo) AppSession.activeList.get(this.index);
            if (this.requiresPurchase) {
                // The buy button shows the dialog with this resource id instead of returning the
                // account.
                ComunioDialogFragment.showDialog(ActivityAccount.this, R.bool.dialog_delete_account);
            } else {
                returnAccount(account, false);
            }
        }
    }

    /**
     * Removes the current user from the database, rereads the list, notifies through
     * AccountUpdates and clears the current user before rebuilding the rows. The delete must come
     * before getAllAccounts, or the removed account would reappear.
     */
    public void reloadAccounts() {
        AccountDatabase db = new AccountDatabase(this);
        AccountInfo info = AppSession.currentUser;
        db.deleteAccount(info);
        AppSession.activeList = db.getAllAccounts();
        db.close();
        AccountUpdates.notifyChanged(this);
        AppSession.currentUser = null;
        this.refreshAccountList();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Request 1 continues with the selected account only for a positive buyresult;
                    // a missing extra reads as -1 and does nothing.
                    if (data.getIntExtra("buyresult", -1) > 0)
                        handleSelectedAccount(false);
                    break;
                case 2:
                    // Request 2 comes from ActivityCreateAccount. The new account is built from
                    // its extras and returned with forceUpdate true, which becomes the updateGCM
                    // extra.
                    AppSession.currentUser = new AccountInfo();
                    AppSession.currentUser.setUsername(data.getStringExtra("username"));
                    AppSession.currentUser.setDomain(data.getStringExtra("domain"));
                    AppSession.currentUser.setPassword(data.getStringExtra("password"));
                    handleSelectedAccount(true);
                    break;
                default:
                    if (this.accountListView != null)
                        this.accountListView.handleChooserResult(requestCode, resultCode, data);
                    break;
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    private class AboutClickListener implements View.OnClickListener {

        private Intent intent = null;

        public AboutClickListener(Context parent) {

            intent = new Intent((Context) parent, ActivityAbout.class);
            intent.putExtra("activity", R.style.Theme_Base_AppCompat_Dialog);

        }

        public void onClick(View v) {
            if (intent != null) {
                startActivity(intent);
            }
        }
    }


    private void refreshAccountList() {
        Logging.Write("comaccount", " on resume local");
        // While the login view runs in proceed mode, a resume leaves the screen as it is rather
        // than replacing that view with the account list.
        if (this.accountListView != null && this.accountListView.proceed) {
            return;
        }

        View layout = findViewById(R.id.information);
        if (layout != null)
            layout.setVisibility(View.VISIBLE);

        if (this.hasPremium)
        {
            layout = findViewById(R.id.promotion);
            if (layout != null)
                layout.setVisibility(View.VISIBLE);
        }

        ViewGroup advertisement = findViewById(R.id.advertisement);
        // When the first-run overlay appears, no banner is added and populateAccounts disables
        // each row's login button.
        boolean showingOverlay = BaseAdActivity.showFirstRunOverlay(this, advertisement);
        if(!showingOverlay && advertisement != null)
            BaseAdActivity.addBannerAd(this, advertisement, 1);

        populateAccounts(showingOverlay);
        setupAds();

        Button loginButton = findViewById(R.id.accountLoginButton);
        Button addAccountButton = findViewById(R.id.accountAddButton);
        Button proceedButton = findViewById(R.id.accountLoginWithoutButton);
        Button createAccountButton = findViewById(R.id.accountCreateButton);
        ImageButton aboutButton = findViewById(R.id.about_button);

        // Shared by both login buttons; proceedFlag is false for the normal login and true for the
        // login-without button.
        class LoginClickListener implements View.OnClickListener {
            private ActivityAccount owner;
            private boolean proceedFlag;


            LoginClickListener(ActivityAccount activity) {
                this.owner = activity;
                this.proceedFlag = false;
            }

            LoginClickListener(ActivityAccount activity, boolean proceed) {
                this.owner = activity;
                this.proceedFlag = proceed;
            }

            public void onClick(View v) {
                ViewGroup accountListParent = findViewById(R.id.available_accounts);
                // Replaces the account rows with one AccountLoginView and hides the information
                // and promotion areas; refreshAccountList checks that view's proceed field on
                // later resumes.
                accountListParent.removeAllViews();
                accountListView = new AccountLoginView(this.owner, this.proceedFlag);
                accountListParent.addView(accountListView.getView());
                LinearLayout layout = findViewById(R.id.information);
                if (layout != null)
                    layout.setVisibility(View.GONE);

                layout = (LinearLayout) findViewById(R.id.promotion);
                if (layout != null)
                    layout.setVisibility(View.GONE);

            }
        }

        loginButton.setOnClickListener(new LoginClickListener(this));
        proceedButton.setOnClickListener(new LoginClickListener(this, true));
        // Both create buttons open ActivityCreateAccount with request code 2 and differ only in
        // the special extra.
        addAccountButton.setOnClickListener(this::onAddAccountClicked);
        createAccountButton.setOnClickListener(this::onCreateSpecialAccountClicked);


        aboutButton.setOnClickListener(new AboutClickListener(this));
        ImageButton testBtn = (ImageButton) findViewById(R.id.help_button);

        // The help button is optional in the layout and opens the same about screen as the about
        // button.
        if (testBtn != null) {
            testBtn.setOnClickListener(new AboutClickListener(this));
        }
        AnalyticsWrapper.trackViewAppeared(this, "Start");
    }

    private void onAddAccountClicked(View ignoreArg) {
        Intent intent = new Intent(this, ActivityCreateAccount.class);
        intent.putExtra("special", false);
        this.startActivityForResult(intent, 2);
    }

    private void onCreateSpecialAccountClicked(View ignoreArg) {
        Intent intent = new Intent(this, ActivityCreateAccount.class);
        intent.putExtra("special", true);
        this.startActivityForResult(intent, 2);
    }

    private void populateAccounts(boolean overlayShown) {
        LinearLayout accountList = findViewById(R.id.available_accounts);

        // With no list loaded, the container is only emptied.
        if (AppSession.activeList == null) {
            accountList.removeAllViews();
            return;
        }

        accountList.removeAllViews();
        for (int i = 0; i < AppSession.activeList.size(); i++) {
            View accountInfo = ((AccountInfo) AppSession.activeList.get(i)).inflateRow(this);
            View loginButton = accountInfo.findViewById(R.id.account_login_btn);
            loginButton.setEnabled(!overlayShown);
            View buyButton = accountInfo.findViewById(R.id.account_buy_btn);
            // The row index is captured so the listener later reads the same position from
            // AppSession.activeList.
            loginButton.setOnClickListener(new SelectAccountListener(i, false));
            buyButton.setOnClickListener(new SelectAccountListener(i, true));
            accountList.addView(accountInfo);
        }
    }

    private void setupAds() {
        final LinearLayout adFrame = findViewById(R.id.ads_area);
        if (adFrame == null) {
            return;
        }

        StatusNotifications notifications = new StatusNotifications(this);
        // The first account's domain suffix becomes the default for the status notifications; with
        // no accounts, none is set.
        if (AppSession.activeList != null && AppSession.activeList.size() > 0) {
            AccountInfo currentAccount = (AccountInfo) AppSession.activeList.get(0);
            DomainSettings settings = new DomainSettings();
            notifications.setDefaultDomain(settings.getDomainSuffix(currentAccount.getDomain()));
        }
        notifications.display((ViewGroup) findViewById(R.id.top_advertisement));

        // For German-language settings the frame stays visible only if it has more than one child;
        // in every other case it is hidden.
        if (AppSession.languageCode.startsWith("de")) {
            if (adFrame.getChildCount() > 1)
                return;

            adFrame.setVisibility(View.GONE);
        } else {
            adFrame.setVisibility(View.GONE);
        }
    }

    void handleSelectedAccount(boolean forceUpdate)
    {
        // Does nothing when no current user is set.
        if(AppSession.currentUser!=null)
            returnAccount(AppSession.currentUser, forceUpdate);
    }

    private void returnAccount(AccountInfo activeAccount, boolean forceUpdate) {
        Intent intent = getIntent();
        // The launching intent is reused as the result, so the caller reads these keys from the
        // returned data.
        intent.putExtra("comAccount", activeAccount.getId());
        intent.putExtra("comUser", activeAccount.getUsername());
        intent.putExtra("comPass", activeAccount.getPassword());
        intent.putExtra("comDomain", activeAccount.getDomain());
        intent.putExtra("updateGCM", forceUpdate);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }
}
