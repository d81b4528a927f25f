// Stand-in for Google User Messaging Platform (com.google.android.ump). Only the members the app calls.
// Consent is never required here: no form is available and nothing is shown.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
