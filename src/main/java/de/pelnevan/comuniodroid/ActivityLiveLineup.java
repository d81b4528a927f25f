/*
 * Hosts a LineupFragment in live mode, with a MatchTab(true) helper acting as both the fragment's
 * factory and its data source. The back key, onBackPressed and the home button each first call
 * liveHelper.handlePendingTab and fall through to default handling only when it returns false.
 * onResume asks the helper to refresh, calls onDataReady itself when no refresh started and
 * nothing is loading, then tells the fragment to retry. Activity results and "lineup changed"
 * dialog results are forwarded to the helper.
 */
package de.pelnevan.comuniodroid;

import app.fragments.LineupFragment;

import app.ui.BaseAdActivity;
import app.ui.BaseAdActivity;

import androidx.appcompat.app.ActionBar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

public class ActivityLiveLineup extends BaseAdActivity {
	
	LineupFragment lineupFragment = null;
	ComunioTab liveHelper = new MatchTab(true);
	
	/**
	 * Returns true when the helper consumed the back action, which callers use to suppress the
	 * default behaviour.
	 */
	public boolean handleBack()
	{	
		if(liveHelper != null)
			return liveHelper.handlePendingTab(this);
		return false;
	}
	
	@Override
	protected void setupActionBar(boolean twoPane, boolean modeToggle) {
		super.setupActionBar(twoPane, modeToggle);
		ActionBar bar = getSupportActionBar();
		if (bar == null)
			return;
		// The refresh button is only shown and wired when the helper allows swiping; the action
		// bar's custom view must contain btnRefresh for this to work.
		if (liveHelper != null && liveHelper.isSwipeEnabled()) {
			View v = bar.getCustomView().findViewById(
					R.id.btnRefresh);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(BaseAdActivity.createRefreshClickListener(
					this, liveHelper));
		}
	}
	
	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data)
  	{
  		Logging.Write("ActivityLiveLineup", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
  		// Forwarded before the base class sees the result.
  		if(liveHelper != null)
  			liveHelper.onActivityResult(requestCode, resultCode, data);
  		super.onActivityResult(requestCode, resultCode, data);
  	}

	@Override
	public void onBackPressed() {
		if(!handleBack())
			super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		adsEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_lineup);
		if (lineupFragment == null) {
			// The fragment is created by the helper for index 0 and gets the helper as its data
			// source before it is placed in the container.
			lineupFragment = (LineupFragment) liveHelper.createFragment(0);
			lineupFragment.setDataSource(liveHelper);
			lineupFragment.setLiveMode(true);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, lineupFragment)
					.commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		services.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(handleBack())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home)
			if(handleBack())
				return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!ComdroidApi.online) {
			finish();
		}
		
		// When refresh returns false and no load is running, onDataReady is called directly here.
		if(!liveHelper.refresh(this) && !liveHelper.isLoading())
			onDataReady();
	
		// lineupFragment was assigned in onCreate, which runs before onResume.
		lineupFragment.onRetry();
	}

	@Override
	public void onStop() {
		services.onStop();
		super.onStop();
	}
	
	@Override
	public void onDialogResult(int section, int number)
	{
		// Only the dialog_lineup_changed result is passed on; its id arrives in number, not
		// section.
		if(number == R.bool.dialog_lineup_changed)
			if(liveHelper != null)
				liveHelper.onSelectionChanged(section, number);
	}
}
