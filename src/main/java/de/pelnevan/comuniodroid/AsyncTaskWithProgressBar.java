package de.pelnevan.comuniodroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask that shows a Progress Dialog. Everything it does is do post an empty pd.
 *
 */
public class AsyncTaskWithProgressBar extends AsyncTask<Void, Void, Void>
{
	ProgressDialog pd = null;
	Context pCtx;
	/**
	 * Only shows a loading dialog before and closes it after. doInBackground does nothing here, so
	 * the dialog closes right away unless it is overridden.
	 */
	AsyncTaskWithProgressBar(Context pCtx)
	{
		this.pCtx = pCtx;
	}
	
	@Override
	public void onPreExecute()
	{
		pd = ProgressDialog.show(pCtx, "", pCtx.getResources().getString(R.string.LoadingDialog), true);
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		return null;
	}
	
	@Override
	public void onPostExecute(Void param)
	{
		// Dismiss errors are ignored, and pd is cleared so a second call does nothing.
		try {
			if (pd != null)
			{
				if(pd.isShowing())
					pd.dismiss();
				pd = null;
			}
			} catch (Exception e) {}
	}
}
