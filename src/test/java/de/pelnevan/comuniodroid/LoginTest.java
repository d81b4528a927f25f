/*
 * Drives the app through its account screen to check logging in, a refused password, logging in by
 * itself on a second launch, logout, and choosing between stored accounts. The static helpers
 * typeLogin and login are also called from the other test classes. typeLogin launches the app only
 * when nothing is on top, fills the login form and taps login; login then waits until the main
 * screen's current tab has finished loading. Each test gets a fresh AppDriver in setUp, while the
 * assertions read the logged-in user from the static AppSession.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    /** From the launcher: the account screen's login form, typed credentials, the login button. */
    static void typeLogin(AppDriver app, String user, String password) throws Exception {
        // Launching only when no activity is shown lets a caller that is already back on the
        // account screen after a logout reuse that screen.
        if (app.top() == null)
            app.launch();
        ActivityAccount account = app.await(ActivityAccount.class);
        account.findViewById(R.id.accountLoginButton).performClick();
        ((EditText) account.findViewById(R.id.alog_username)).setText(user);
        ((EditText) account.findViewById(R.id.alog_password)).setText(password);
        ((CheckBox) account.findViewById(R.id.alog_accept)).setChecked(true);
        account.findViewById(R.id.alog_login).performClick();
    }

    /** Logs in and waits, as a person would, until the main screen's first area has loaded. */
    static ActivityComunio login(AppDriver app, String user, String password) throws Exception {
        typeLogin(app, user, password);
        ActivityComunio main = app.await(ActivityComunio.class);
        // The null check must come first, because isLoading would throw before the first tab
        // exists; returning earlier would let callers assert against an empty screen.
        AppDriver.waitFor(() -> main.getCurrentTab() != null && !main.getCurrentTab().isLoading());
        return main;
    }

    @Test
    public void loginOpensMainScreenWithTheAccount() throws Exception {
        ActivityComunio main = login(app, "anna", "secret1");
        assertEquals("anna", AppSession.currentUser.getUsername());
        assertEquals(501, AppSession.currentUser.getExtras().id);
        assertTrue(AppDriver.visibleTexts(main).contains("Anna Berg"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        typeLogin(app, "anna", "nope");
        Activity account = app.await(ActivityAccount.class);
        // The refusal shows up as a dialog with the server's text, and the account screen's intent
        // must carry the "servermsg" extra.
        AppDriver.awaitDialog("Wrong password");
        assertTrue(account.getIntent().hasExtra("servermsg"));
    }

    @Test
    public void nextStartLogsInByItselfAndLogoutReturnsToAccounts() throws Exception {
        login(app, "anna", "secret1");
        // A second driver starts the app again in the same process, so the login stored by the
        // first session is still there to be reused.
        AppDriver again = new AppDriver();
        Activity splash = again.launch();
        ActivityComunio main = again.await(ActivityComunio.class);
        // The launcher activity must be finishing once it has handed over to the main screen on
        // its own.
        assertTrue(splash.isFinishing());

        AppDriver.openArea(main, R.id.tab_logout);
        ActivityAccount account = again.await(ActivityAccount.class);
        // Logging out returns to the account screen with forceAccountView set, which separates it
        // from an ordinary start.
        assertTrue(account.getIntent().getBooleanExtra("forceAccountView", false));
    }

    @Test
    public void withTwoStoredAccountsTheUserPicksOne() throws Exception {
        AppDriver.openArea(login(app, "anna", "secret1"), R.id.tab_logout);
        ActivityAccount account = app.await(ActivityAccount.class);
        account.findViewById(R.id.accountLoginButton).performClick();
        ((EditText) account.findViewById(R.id.alog_username)).setText("ben");
        ((EditText) account.findViewById(R.id.alog_password)).setText("secret2");
        ((CheckBox) account.findViewById(R.id.alog_accept)).setChecked(true);
        account.findViewById(R.id.alog_login).performClick();
        AppDriver.openArea(app.await(ActivityComunio.class), R.id.tab_logout);

        account = app.await(ActivityAccount.class);
        android.view.ViewGroup rows = account.findViewById(R.id.available_accounts);
        // One row for each account logged into before, so both logins must have been kept.
        assertEquals(2, rows.getChildCount());
        // Every row whose texts include the name gets its login button clicked; the loop does not
        // stop at the first match.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (AppDriver.textsOf(rows.getChildAt(i)).contains("anna"))
                rows.getChildAt(i).findViewById(R.id.account_login_btn).performClick();
        app.await(ActivityComunio.class);
        assertEquals("anna", AppSession.currentUser.getUsername());
    }

    /**
     * The dialog's window may not exist yet, so this waits for it and then collects every text
     * under its decor view.
     */
    static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        AppDriver.waitFor(() -> dialog.getWindow() != null);
        texts.addAll(AppDriver.textsOf(dialog.getWindow().getDecorView()));
        return texts;
    }
}
