/*
 * Awaits each screen before showing it, in the order the start produces them: the splash from
 * launch, then ActivityAccount, then the main activity that LoginTest.login returns.
 */
package de.pelnevan.comuniodroid;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host (README: mvn test -Dtest=StartApp): launches the launcher activity
 * against the stand-in server, logs in with a seed account, and prints what each screen shows
 * (PNGs in target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        Activity splash = app.launch();
        AppDriver.show(splash);
        // await blocks until the splash has handed over to the account screen.
        AppDriver.show(app.await(ActivityAccount.class));
        AppDriver.show(LoginTest.login(app, "anna", "secret1"));
    }
}
