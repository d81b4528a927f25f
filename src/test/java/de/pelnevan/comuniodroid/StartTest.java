/*
 * Robolectric test of app start: the activity launched through AppDriver must be a SplashScreen,
 * and then an ActivityAccount must come up that has the login button and shows the login string
 * among its visible texts.
 */
package de.pelnevan.comuniodroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutStoredAccountOpensAccountScreen() throws Exception {
        AppDriver app = new AppDriver();
        Activity splash = app.launch();
        assertTrue(splash instanceof SplashScreen);

        ActivityAccount account = app.await(ActivityAccount.class);
        assertNotNull(account.findViewById(R.id.accountLoginButton));
        assertTrue(AppDriver.visibleTexts(account).contains(account.getString(R.string.login)));
    }
}
