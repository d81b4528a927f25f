package account;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import de.pelnevan.comuniodroid.ActivityBuyLicense;
import de.pelnevan.comuniodroid.ActivityBuyLicenseEvent;
import de.pelnevan.comuniodroid.AppSession;

import java.lang.ref.WeakReference;

/**
 * Opens the license purchase screen on click.
 */
public class LicenseClickListener implements View.OnClickListener {
    /**
     * Held weakly so the listener does not keep the context alive; a click after collection does
     * nothing.
     */
    private final WeakReference<Context> contextRef;

    public LicenseClickListener(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /** Opens the event license screen when the current user qualifies and the regular license screen otherwise. */
    @Override
    public void onClick(View view) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        Intent intent;
        // Without a current user, the regular license screen opens.
        if (AppSession.currentUser != null && AppSession.currentUser.isSelected()) {
            intent = new Intent(context, ActivityBuyLicenseEvent.class);
        } else {
            intent = new Intent(context, ActivityBuyLicense.class);
        }

        intent.putExtra("season", AppSession.pendingRequests);
        context.startActivity(intent);
    }
}
