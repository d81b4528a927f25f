/*
 * Base for screens without tabs. onCreate picks a layout with or without navigation from the
 * inherited showNav flag before CreateBaseView builds on it, and both post-data hooks report
 * success because there are no tabs to fill.
 */
package de.pelnevan.comuniodroid.compat;

import android.os.Bundle;

import de.pelnevan.comuniodroid.R;

public abstract class ActivityBaseNoTab extends ActivityBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (showNav) {
			setContentView(R.layout.defaultviewwithnav);
		} else {
			setContentView(R.layout.defaultviewnonav);
		}

		this.CreateBaseView();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected boolean PostFillDataThread() {
		return true;
	}

	@Override
	protected boolean PostUpdateDataThread() {
		return true;
	}
}
