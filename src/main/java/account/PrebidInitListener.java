/*
 * Receives the Prebid SDK's initialization callback and passes the resulting status unchanged to a
 * static handler on the application class.
 */
package account;

import de.pelnevan.comuniodroid.ComdroidApplication;

import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.rendering.listeners.SdkInitializationListener;

public final class PrebidInitListener implements SdkInitializationListener {
    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
        ComdroidApplication.onPrebidInitialized(initializationStatus);
    }

}
