/*
 * Keeps the server's push registration in step with this device after login. It calls
 * PushService.updateRegistration only when the locally stored token differs from the account's
 * publicKey.
 */
package app.misc;

import android.content.Context;

import de.pelnevan.comuniodroid.AppSession;

import push.PushService;

/**
 * Work done after each successful login.
 */
public class Startup {

    /**
     * Sends the device's push registration to the server when the registration the server knows
     * for the account (gcm_reg of the login reply) differs from the device's token.
     */
    public static void init(Context context) {
        // no account or no registration known on the server: nothing to sync
        if (AppSession.currentUser == null || AppSession.currentUser.publicKey == null)
            return;

        // without a token of this device nothing can be synced
        String token = context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getString("pushToken", null);
        // An unchanged token returns early, so repeated logins send nothing.
        if (token == null || token.equals(AppSession.currentUser.publicKey))
            return;

        // Only the context is passed on, not the token read above.
        PushService.updateRegistration(context);
    }
}
