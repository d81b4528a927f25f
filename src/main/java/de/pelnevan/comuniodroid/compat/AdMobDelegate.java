/*
 * Ad listener whose load-failure callback does nothing; every other callback keeps the base
 * AdListener behaviour.
 */
package de.pelnevan.comuniodroid.compat;

import com.google.android.gms.ads.AdListener;

public class AdMobDelegate extends AdListener {

	public AdMobDelegate() {
		super();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
	}
}
