/*
 * Tests of the registration screen. setUp launches the app, goes from the account list to the
 * registration form, and fills every field except the community. Each test then picks how the new
 * manager joins: founding a private community, giving a wrong invitation code, or picking an open
 * community from a search list. The server's world is checked afterwards.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    private AppDriver app;
    private ActivityCreateAccount create;

    @Before
    public void openRegistration() throws Exception {
        app = new AppDriver();
        app.launch();
        // The app starts on the account list, whose add button opens the registration form.
        app.await(ActivityAccount.class).findViewById(R.id.accountAddButton).performClick();
        create = app.await(ActivityCreateAccount.class);
        type(R.id.editUserName, "neuling");
        type(R.id.editFirstName, "Nina");
        type(R.id.editLastName, "Roth");
        type(R.id.editEmail, "nina@example.org");
        type(R.id.editPassword, "secret9");
        type(R.id.editPasswordConfirm, "secret9");
        ((CheckBox) create.findViewById(R.id.checkAccept)).setChecked(true);
    }

    private void type(int id, String text) {
        ((EditText) create.findViewById(id)).setText(text);
    }

    @Test
    public void newPrivateCommunityLogsTheNewManagerIn() throws Exception {
        // btnModeNew switches the form to founding a community, so the typed name is created
        // rather than searched.
        create.findViewById(R.id.btnModeNew).performClick();
        type(R.id.editCommunityName, "Neulinge United");
        create.findViewById(R.id.btnRegisterUser).performClick();

        app.await(ActivityComunio.class);
        assertEquals("neuling", AppSession.currentUser.getUsername());
        JSONObject community = app.server.world.find("communities", "name", "Neulinge United");
        assertEquals("PRIVATE", community.getString("type"));
        // The session's extras carry the community the new manager belongs to, which must be the
        // one just created.
        assertEquals(community.getInt("id"), AppSession.currentUser.getExtras().id);
    }

    @Test
    public void wrongInvitationCodeIsRefused() throws Exception {
        // typed in lower case: the search's pick writes the community's own name into the field
        type(R.id.editCommunityName, "kreisliga nord");
        // The first tap searches; its single match writes the community's own spelling into the
        // field and shows the invitation-code row.
        create.findViewById(R.id.btnRegisterUser).performClick();
        AppDriver.waitFor(() -> create.findViewById(R.id.rowInvitationCode).getVisibility() == View.VISIBLE
                && "Kreisliga Nord".equals(((EditText) create.findViewById(R.id.editCommunityName)).getText().toString()));
        type(R.id.editInvitationCode, "WRONG");
        create.findViewById(R.id.btnRegisterUser).performClick();

        AppDriver.awaitDialog("The invitation code is not valid");
        // The refused registration must leave no account on the server.
        assertTrue(app.server.world.find("accounts", "user", "neuling") == null);
    }

    @Test
    public void openCommunityPickedFromTheSearchIsJoined() throws Exception {
        type(R.id.editCommunityName, "liga");
        // "liga" matches several communities, so the app opens a chooser list instead of filling
        // in the name.
        create.findViewById(R.id.btnRegisterUser).performClick();
        Activity chooser = app.await(ActivityChooseFromList.class);
        ListView list = (ListView) AppDriver.find(chooser.getWindow().getDecorView(), v -> v instanceof ListView);
        int pick = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Every offered entry must contain the search term, ignoring case.
            assertTrue(list.getItemAtPosition(i).toString().toLowerCase().contains("liga"));
            if (list.getItemAtPosition(i).toString().startsWith("Liga der Freunde"))
                pick = i;
        }
        assertTrue(list.getCount() > 1 && pick >= 0);
        shadowOf(list).performItemClick(pick);

        // Picking an item finishes the chooser, and await hands its result back to the form below.
        app.await(ActivityCreateAccount.class);
        assertEquals("Liga der Freunde", ((EditText) create.findViewById(R.id.editCommunityName)).getText().toString());
        // For this open community the invitation row stays hidden, and the next tap registers
        // directly.
        assertEquals(View.GONE, create.findViewById(R.id.rowInvitationCode).getVisibility());
        create.findViewById(R.id.btnRegisterUser).performClick();

        app.await(ActivityComunio.class);
        assertEquals("neuling", AppSession.currentUser.getUsername());
        assertEquals(app.server.world.find("communities", "name", "Liga der Freunde").getInt("id"), AppSession.currentUser.getExtras().id);
    }

}
