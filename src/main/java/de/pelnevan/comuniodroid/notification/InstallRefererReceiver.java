/*
 * Receives install referrer broadcasts and hands each one to two install trackers in turn; a null
 * intent or any other action is ignored.
 */
package de.pelnevan.comuniodroid.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lantano.adsmobusi.ReferrerReceiver;
import com.tappx.TrackInstall;

import de.pelnevan.comuniodroid.Logging;

public class InstallRefererReceiver extends BroadcastReceiver {
	static final String TAG = "InstallRefererReceiver";
	public InstallRefererReceiver() {}
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only handle install referrer broadcasts
		if ((intent != null) &&
			intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
		{
			// Forward the referrer to the Tappx install tracker
			try {
				TrackInstall tappx = new TrackInstall();
				tappx.onReceive(context, intent);
				Logging.Write(TAG, "tappx install tracker");
			}catch (Exception e){ e.printStackTrace(); }

			// Runs even when the first tracker fails, because each call sits in its own try block
			// that only prints the exception.
			try {
				ReferrerReceiver lantano = new ReferrerReceiver();
				lantano.onReceive(context, intent);
				Logging.Write(TAG, "lantano install tracker");
			}catch (Exception e){ e.printStackTrace(); }
		}
	}
}
