/*
 * Receives ad callbacks from the Lantano ad library, puts each received ad view into the layout
 * given at construction, and logs failures and closes.
 */
package de.pelnevan.comuniodroid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lantano.adsmobusi.AdLantanoDelegate;

public class LantanoDelegate implements AdLantanoDelegate {

	private final String TAG = "LantanoDelegate";
	RelativeLayout parent = null;
	
	
	// the received ad view is added to this layout
	public LantanoDelegate(ViewGroup parent2) {
		// The cast throws ClassCastException unless the given group is a RelativeLayout.
		parent = (RelativeLayout) parent2;
    }
	
	@Override
	public void didFailToReceiveAd() {
		// The repeated message is written only when no parent layout was given; the failure line
		// below is written in every case.
		if(parent == null) {
			Logging.Write(TAG, "oh my fail fail");
			Logging.Write(TAG, "oh my fail fail");
			Logging.Write(TAG, "oh my fail fail");
			Logging.Write(TAG, "oh my fail fail");
			Logging.Write(TAG, "oh my fail fail");
			Logging.Write(TAG, "oh my fail fail");
			Logging.Write(TAG, "oh my fail fail");
			Logging.Write(TAG, "oh my fail fail");
			Logging.Write(TAG, "oh my fail fail");
		}
		Logging.Write(TAG, "failed to receive ad");
	}

	@Override
	public void didReceiveAd(View lantanoView) {
		parent.addView(lantanoView);
		lantanoView.setId(R.id.AdInstance);
		Logging.Write(TAG, "received ad");
	}
	@Override
	public void didCloseAd() {
		Logging.Write(TAG, "close ad");
	}

}
