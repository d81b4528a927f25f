/*
 * A started service that does no work of its own and stops at once; the registration refresh runs
 * instead on a background thread through the static updateRegistration.
 */
package push;

import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Logging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/**
 * Started by SplashScreen. updateRegistration logs every stored account in again without the
 * extra sections ("noextra"), so the server links this device to all of them.
 */
public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(startId) ends the service only if no later start has arrived since, and
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void updateRegistration(Context context) {
        // The application context is handed to the thread so that the thread holds no reference to
        // a short-lived caller such as an activity.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            List accounts = ComdroidApi.loginAll(app);
            // A null result from loginAll is logged as zero accounts rather than failing.
            Logging.Write("push", "registered " + (accounts == null ? 0 : accounts.size()) + " accounts");
        }).start();
    }
}
