/*
 * Checks the notification settings page and push delivery. openSettings opens the drawer area and
 * waits for the checkbox whose id is 10000 plus the type index, so index 5 gives id 10005. ids
 * reads the account's stored type list from the server's world as JSON text, which lets waits
 * compare it as a string. The push test calls GCMIntentService directly, then follows the posted
 * notification's PendingIntent into a second AppDriver.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.GCMIntentService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    /** Opens the settings area and waits for the checkbox of the notification type index. */
    private static CheckBox openSettings(ActivityComunio main, int index) {
        assertTrue(AppDriver.openArea(main, R.id.tab_trans));
        AppDriver.waitFor(() -> main.findViewById(10000 + index) != null);
        return main.findViewById(10000 + index);
    }

    /** The notification types the server holds for the account. */
    private String ids(int account) {
        try {
            // The checked exceptions of the JSON lookup are rethrown unchecked, so ids can be
            // called inside waitFor lambdas.
            return app.server.world.find("notifications", "account", account).getJSONArray("ids").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void switchedOffNotificationStaysOffAfterReload() throws Exception {
        ActivityComunio main = LoginTest.login(app, "dora", "secret4");
        CheckBox forecast = openSettings(main, 5);
        assertTrue(forecast.isChecked());
        forecast.performClick();
        main.findViewById(R.id.button_selectall).performClick();
        // The wait needs the server's list to have lost "6" and the loader to be gone, so the save
        // has finished before the page is reloaded.
        AppDriver.waitFor(() -> !ids(1004).contains("6") && main.findViewById(R.id.loader).getVisibility() == View.GONE);

        // Leaving for another area and then reopening settings rebuilds the page from the server's
        // data.
        AppDriver.openArea(main, R.id.tab_mgm);
        assertFalse(openSettings(main, 5).isChecked());
        assertTrue(openSettings(main, 0).isChecked());
    }

    @Test
    public void basicAccountKeepsOnlyTheFreeNotificationOn() throws Exception {
        // The free account's stored types are set to [2, 9] before the login.
        app.server.world.find("notifications", "account", 1001).put("ids", new org.json.JSONArray("[2, 9]"));
        ActivityComunio main = LoginTest.login(app, "anna", "secret1");
        assertTrue(openSettings(main, 8).isChecked());
        assertFalse(main.<CheckBox>findViewById(10001).isChecked());
        assertFalse(main.findViewById(10001).isClickable());
        // The app itself trims the server's list to [9], dropping the type that this account
        // cannot keep.
        AppDriver.waitFor(() -> ids(1001).equals("[9]"));
    }

    @Test
    public void deliveredMessageOpensTheAppOnItsArea() throws Exception {
        LoginTest.login(app, "anna", "secret1");
        Bundle data = new Bundle();
        data.putString("msg", "{\"nId\": \"1\", \"fromName\": \"Ben Kraus\"}");
        data.putString("collapse_key", "Kreisliga Nord");
        // The bundle is passed straight to onMessageReceived; its msg field is JSON with the
        // notification id and the sender's name.
        Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Kreisliga Nord: Ben Kraus sent you a private message.", notification.extras.getString(Notification.EXTRA_TEXT));

        // A second driver is created before the PendingIntent is sent, so that it can await the
        // activity the intent starts.
        AppDriver again = new AppDriver();
        notification.contentIntent.send();
        ActivityComunio main = again.await(ActivityComunio.class);
        assertTrue(main.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.tab_msg).isChecked());
        // The main activity opens on the messages area, and AppSession.targetActivity records that
        // area too.
        assertEquals(R.id.tab_msg, AppSession.targetActivity);
    }
}
