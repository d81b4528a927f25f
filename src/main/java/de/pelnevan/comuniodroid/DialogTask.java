/*
 * Base for background tasks that show an indeterminate progress dialog while they run, holding the
 * activity only through a weak reference. onPreExecute opens the dialog on the UI thread, and
 * dismissDialog closes it only while the activity is still alive.
 */
package de.pelnevan.comuniodroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

abstract class DialogTask extends AsyncTask <Void, Void, Void>
{
	private ProgressDialog progressDialog = null;
    private WeakReference activityRef;

	DialogTask (Activity activity)
	{
		activityRef = new WeakReference (activity);
    }
	
	/**
	 * Returns null both when the activity has been collected and when it is finishing, so callers
	 * need only one null check.
	 */
	protected Activity getActivity ()
	{
		Activity activity = (Activity)activityRef.get();
		
		if (activity == null)
			return null;
		
		if (activity.isFinishing())
			return null;
		
		return activity;
	}

	public void dismissDialog (Void result)
	{
		Activity activity = getActivity ();
		
		if (activity == null)
			return;
		
		if (progressDialog == null || activity.isFinishing() || activity.isDestroyed())
			return;

		try
		{
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			
		}
		catch (Exception ignore)
		{
		}
		finally
		{
			// Cleared even when dismiss throws, so any later call returns early.
			progressDialog = null;
		}
	}

	@Override
	public void onPreExecute ()
	{
		Activity activity = (Activity)activityRef.get();

		if (activity == null)
			return;
		
		progressDialog = ProgressDialog.show(activity, "",
				activity.getResources().getString(R.string.dialSync), true);
	}
}
