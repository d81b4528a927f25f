/*
 * Shows a loaded consent form and passes its dismissal to a ConsentDismissCallback, which reaches
 * the manager and activity through a reference back to this object.
 */
package app.bookmaker;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

class ConsentFormCallback implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {

    final ConsentManager manager;
    final Activity activity;

    ConsentFormCallback(ConsentManager cManager, Activity ctx) {
        manager = cManager;
        activity = ctx;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm form) {

        // A null activity falls back to the activity the manager was created with.
        form.show(
                (activity == null) ? manager.activity : activity,
                new ConsentDismissCallback(this));
    }

}
