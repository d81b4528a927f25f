/*
 * Forwards an account-list change to PushService; the call returns before that background refresh
 * has finished.
 */
package updates;

import android.content.Context;

import push.PushService;

/**
 * The stored account list changed (an account was removed): the push registration is brought up
 * to date for the accounts that remain.
 */
public class AccountUpdates {

    public static void notifyChanged(Context context) {
        PushService.updateRegistration(context);
    }
}
