/*
 * Opens the license purchase screen on click, choosing the event variant when the current account
 * is an event account, and passes the current season. The context is held weakly; once it is gone,
 * the click does nothing.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.lang.ref.WeakReference;

public class OnClickBuyLicense implements View.OnClickListener {
	private final WeakReference<Context> contextRef;
	
	public OnClickBuyLicense(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	public void onClick(View v) {
		Context context = contextRef.get();
		
		if (context == null)
			return;
		
		Intent i;
		
		if (State.accountInfo != null && State.accountInfo.isEvent())
			i = new Intent(context, ActivityBuyLicenseEvent.class);
		else 
			i = new Intent(context, ActivityBuyLicense.class);
		i.putExtra("season", State.currentSeason);
		context.startActivity(i);
	}
}
