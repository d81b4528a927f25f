/*
 * Wraps one activity-result launcher per host activity. launch() starts the intent, and when the
 * result returns, handleResult pulls a request code out of the result data and forwards it to the
 * subclass's onResult. Because the request code travels inside the returned Intent, results can be
 * told apart only when the started activity puts that extra on its result.
 */
package app.ui;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * Maps the Activity Result API onto an onActivityResult-style callback.
 */
public abstract class ActivityResultHandler {

    private final ActivityResultLauncher<Intent> launcher;

    public ActivityResultHandler(FragmentActivity act) {
	// Registration must happen before the activity is started, so this is constructed early.
	launcher = act.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
	    result -> handleResult(result));
    }

    /**
     * resultCode is the value the started activity set, such as Activity.RESULT_OK.
     */
    protected abstract void onResult(int requestCode, int resultCode, Intent data);

    public void launch(@NonNull Intent intent) {
	launcher.launch(intent);
    }

    private void handleResult(ActivityResult result) {
	Intent data = result.getData();
	// the request code is read from the "requestCode" extra of the result data
	int requestCode = data != null ? data.getIntExtra("requestCode", -1) : -1;
	// The launcher has no request code of its own, so the code is -1 when there is no data or no
	// "requestCode" extra.
	onResult(requestCode, result.getResultCode(), data);
    }
}
