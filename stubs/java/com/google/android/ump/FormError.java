// Stand-in for Google User Messaging Platform (com.google.android.ump). Only the members the app calls.
// Consent is never required here: no form is available and nothing is shown.
package com.google.android.ump;

public class FormError {
    FormError() {
    }
}
