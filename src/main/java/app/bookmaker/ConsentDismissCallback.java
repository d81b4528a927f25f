/*
 * Reacts to the consent form closing by asking the same ConsentManager to load the form again for
 * the same activity; the form error is not inspected.
 */
package app.bookmaker;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

class ConsentDismissCallback implements ConsentForm.OnConsentFormDismissedListener {

	final ConsentFormCallback callback;

	ConsentDismissCallback(ConsentFormCallback fb) {
		callback = fb;
	}

	@Override
	public void onConsentFormDismissed(FormError formError) {

		// Passing false makes loadConsentForm stop once consent status is OBTAINED, so closing a
		// completed form does not reopen it.
		callback.manager.loadConsentForm(false,callback.activity);
	}

}
