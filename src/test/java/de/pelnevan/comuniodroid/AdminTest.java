/*
 * Robolectric tests of the admin area against the stub game server. Each test logs in through
 * LoginTest, then drives the screen by tapping and typing into views. It then checks both the
 * screen and the server's World records, which count as the true state. A fresh AppDriver and
 * World are made before every test, so each test starts from the same seeded data.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.World;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    private AppDriver app;
    private World world;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // The server's data is read directly by budget and the assertions, so they check what the
        // requests really stored.
        world = app.server.world;
    }

    /** Logs in and waits until the admin area (the main screen's default) shows the transfers. */
    private ActivityComunio openAdmin(String user, String password) throws Exception {
        ActivityComunio main = LoginTest.login(app, user, password);
        AppDriver.waitFor(() -> transferList(main).getChildCount() > 0);
        return main;
    }

    private static ViewGroup transferList(ActivityComunio main) {
        return main.findViewById(R.id.layout_transfer_list);
    }

    private int budget(int account) throws Exception {
        // Reads the budget from the server's accounts record rather than from the app, so the
        // check covers what the server applied.
        return world.find("accounts", "id", account).getInt("budget");
    }

    /** Fills the fine form (manager by name, amount, reason) and presses its button. */
    private static void fine(ActivityComunio main, String manager, String amount, String reason) {
        Spinner managers = main.findViewById(R.id.spinner_transfer_mngr);
        SpinnerAdapter adapter = managers.getAdapter();
        // Matches the adapter item with equals, so the name must match exactly; if nothing
        // matches, the spinner keeps its current selection.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).equals(manager))
                managers.setSelection(i);
        ((EditText) main.findViewById(R.id.edit_transfer_val)).setText(amount);
        ((EditText) main.findViewById(R.id.edit_transfer_comment)).setText(reason);
        main.findViewById(R.id.button_transfer_confirm).performClick();
    }

    @Test
    public void adminAreaListsTheLatestTransfers() throws Exception {
        ActivityComunio main = openAdmin("anna", "secret1");
        // The seeded world holds three transfers, and child 0 is the newest, so its texts must
        // name the player, the date and both managers.
        assertEquals(3, transferList(main).getChildCount());
        java.util.List<String> newest = AppDriver.textsOf(transferList(main).getChildAt(0));
        assertTrue(newest.toString(), newest.contains("Jan Vogt"));
        assertTrue(newest.contains("03.03.2026"));
        assertTrue(newest.contains("Ben Kraus"));
        assertTrue(newest.contains("Anna Berg"));
    }

    @Test
    public void fineAManagerLowersHisBudget() throws Exception {
        ActivityComunio main = openAdmin("anna", "secret1");
        fine(main, "Ben Kraus", "250000", "late lineup");
        // The fine is sent in the background, so the budget is polled: manager 1002's 2,100,000
        // must fall by 250,000 to 1,850,000. budget throws checked exceptions, which the lambda
        // wraps.
        AppDriver.waitFor(() -> {
            try {
                return budget(1002) == 2100000 - 250000;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        AppDriver.awaitDialog(main.getString(R.string.dlgSuccessPenaltyBody));
        assertEquals("late lineup", world.list("penalties").getJSONObject(0).getString("reason"));
    }

    @Test
    public void fineWithoutReasonIsRefusedByTheApp() throws Exception {
        ActivityComunio main = openAdmin("anna", "secret1");
        fine(main, "Ben Kraus", "250000", "");
        // An empty reason stops the app before any request: only an info dialog appears, and the
        // budget and the penalties list stay as seeded.
        AppDriver.awaitDialog(main.getString(R.string.dialog_info));
        assertEquals(2100000, budget(1002));
        assertEquals(0, world.list("penalties").length());
    }

    @Test
    public void nonLeaderIsRefusedByTheServer() throws Exception {
        ActivityComunio main = openAdmin("ben", "secret2");
        fine(main, "Anna Berg", "100000", "just because");
        // This user is not the leader, so the request reaches the server and its refusal text is
        // shown; manager 1001's 4,500,000 is unchanged.
        AppDriver.awaitDialog("only the community's leader may fine managers");
        assertEquals(4500000, budget(1001));
    }

    @Test
    public void cancelTransferUndoesIt() throws Exception {
        ActivityComunio main = openAdmin("anna", "secret1");
        View newest = transferList(main).getChildAt(0);
        // The row's cancel button opens a confirmation AlertDialog, whose positive button sends
        // the cancellation.
        newest.findViewById(R.id.cancelButton).performClick();
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the app reloads the transfers once the server has cancelled it
        AppDriver.waitFor(() -> AppSession.pointsList != null && AppSession.pointsList.stream().anyMatch(t -> ((TransferItem) t).transferId == 3 && ((TransferItem) t).canceled));
        // Undoing transfer 3 moves 900,000 back, giving 5,400,000 to manager 1001 and 1,200,000 to
        // 1002, and player 9007 returns to 1002's squad.
        assertEquals("cancelled", world.find("transferHistory", "id", 3).optString("status"));
        assertEquals(4500000 + 900000, budget(1001));
        assertEquals(2100000 - 900000, budget(1002));
        assertTrue(world.find("squads", "manager", 1002).getJSONArray("players").toString().contains("9007"));

        // A second tap on the same row, now a cancelled transfer, must end in a dialog saying it
        // is already canceled.
        newest.findViewById(R.id.cancelButton).performClick();
        AppDriver.awaitDialog("already canceled");
    }

    @Test
    public void changedSettingIsSavedAndComesBackOnReload() throws Exception {
        ActivityComunio main = openAdmin("anna", "secret1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // The wait needs the loaded description and not just the view, so the edits below are made
        // after the settings arrived.
        AppDriver.waitFor(() -> main.findViewById(R.id.AdminPublicTransfers) != null
                && ((TextView) main.findViewById(R.id.AdminDescription)).getText().toString().equals("Stand-in community"));
        ((Spinner) main.findViewById(R.id.AdminPublicTransfers)).setSelection(1);
        ((EditText) main.findViewById(R.id.AdminDescription)).setText("Only friends");
        main.findViewById(R.id.AdminSaveCommunitySettings).performClick();
        AppDriver.awaitDialog(main.getString(R.string.infoDialogBody_CommunitySettingsSaved));
        // Spinner position 1 is stored by the server as public_transaction_values "false".
        assertEquals("false", world.find("communitySettings", "community", 501).getString("public_transaction_values"));

        // Opening the area and its settings page again shows the values read back, which must be
        // the saved description and position 1.
        AppDriver.openArea(main, R.id.tab_mgm);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        AppDriver.waitFor(() -> ((TextView) main.findViewById(R.id.AdminDescription)).getText().toString().equals("Only friends"));
        assertEquals(1, ((Spinner) main.findViewById(R.id.AdminPublicTransfers)).getSelectedItemPosition());
    }

    @Test
    public void proOnlySettingsStayLockedForABasicAccount() throws Exception {
        ActivityComunio main = openAdmin("anna", "secret1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // A non-empty description means the settings have loaded and the spinners hold their final
        // adapters.
        AppDriver.waitFor(() -> ((TextView) main.findViewById(R.id.AdminDescription)).getText().length() > 0);
        Spinner maxSquad = main.findViewById(R.id.AdminMaxPlayersInSquad);
        // For a basic account the max-squad spinner is disabled, and its only entry is the
        // pro-only label.
        assertFalse(maxSquad.isEnabled());
        assertEquals(1, maxSquad.getAdapter().getCount());
        assertEquals(main.getString(R.string.AdminProOnly), maxSquad.getAdapter().getItem(0));
    }

    @Test
    public void inviteFriendsSharesTheInvitationCode() throws Exception {
        ActivityComunio main = openAdmin("anna", "secret1");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        AppDriver.waitFor(() -> main.findViewById(R.id.AdminInviteFriends) != null);
        main.findViewById(R.id.AdminInviteFriends).performClick();
        // await follows the activity the tap started and returns it once it is on top.
        ActivityInviteFriends invite = app.await(ActivityInviteFriends.class);
        assertEquals("KN-7731", ((TextView) invite.findViewById(R.id.InviteCode)).getText().toString());
        invite.findViewById(R.id.InviteButtonShare).performClick();
        // The share button starts a chooser through the application; the chooser wraps an
        // ACTION_SEND whose text carries the code.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("KN-7731"));
    }
}
