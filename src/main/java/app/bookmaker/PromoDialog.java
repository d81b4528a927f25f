/*
 * Holds one promotion's url, description, button text and use label, filled by loadFromJson. It
 * shows them either as an alert dialog or as a banner inflated into an existing layout, and
 * isUsable tells whether a promotion is there to show. Both displays read the fields when they
 * run, so loadFromJson must come first.
 */
package app.bookmaker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ui.BaseAdActivity;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Promotion data read from JSON and shown either as a dialog or inline in a layout.
 */
public class PromoDialog
{
	public String url = "";
	public String description = "";
	public String button = "";
	public String use = "";
	
	/**
	 * The message is prefixed with the Advertisement label. The negative button, labelled with
	 * use, opens url as a tracked link. When close is true, either button also finishes the
	 * activity.
	 */
	public Dialog createDialog(final FragmentActivity a, int titleId, boolean close)
	{
		// Copied into a final local so that the anonymous listeners can read it.
		final boolean fclose = close;
		AlertDialog.Builder b = new AlertDialog.Builder(a)
		.setTitle(a.getText(titleId))
		.setMessage("(" + a.getString(R.string.Advertisement) + ") " + description)
		.setPositiveButton(
			a.getText(R.string.Close),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (fclose)
					a.finish();
			}
			}
		)
		.setNegativeButton(
			use,
			new DialogInterface.OnClickListener() {
			// url is read from this object at click time, so a later loadFromJson changes the link
			// but not the message already built into the dialog.
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				(new TrackedLinkStarter(a, PromoDialog.this.url, 9, false)).start();
				if (fclose)
					a.finish();
			}
			}
		);
		return b.create();
	}
	
	/**
	 * Only keys that are present overwrite fields. A JSONException stops at that key and keeps the
	 * fields read before it. Null input changes nothing.
	 */
	public void loadFromJson(JSONObject jSpitch)
	{
		if(jSpitch == null)
			return;
		try
		{
			if(jSpitch.has("url"))
				url = jSpitch.getString("url");
			if(jSpitch.has("description"))
				description = jSpitch.getString("description");
			if(jSpitch.has("button"))
				button = jSpitch.getString("button");
			if(jSpitch.has("use"))
				use = jSpitch.getString("use");
		}
		catch(JSONException e)
		{
			// Only logged. The caller is not told that the load stopped early.
			Logging.Write("Spitch", "exception");
		}
	}
	
	public void addBanner(BaseAdActivity activity, LinearLayout layout, View.OnClickListener click)
	{
		// Inflates at most once per layout; skipped when a SpitchLayout view is already in it.
		if(layout != null && null == layout.findViewById(R.id.SpitchLayout))
		{
			// With attachToRoot true, inflate returns the root passed in, here layout itself, so
			// the lookups below search the whole layout.
			View v = activity.getLayoutInflater().inflate(R.layout.spitchpromotion, layout, true);
			if (null == v)
				return;
			TextView t1 = (TextView)v.findViewById(R.id.TextSpitchDescrition);
			if (null != t1)
				t1.setText(description);
			TextView t2 = (TextView)v.findViewById(R.id.TextSpitchButton);
			if (null != t2)
				t2.setText(button);
			// This local shadows the button field. The setText two lines above still used the
			// field's text, because it runs before this declaration.
			View button = v.findViewById(R.id.ButtonSpitch);
			if (null != button)
				button.setOnClickListener(click);
		}
	}
	
	/**
	 * Needs a non-empty url and AppSession.isDataEnabled() to be true.
	 */
	public boolean isUsable()
	{
		return null != url && 0 != url.length() && AppSession.isDataEnabled();
	}
}
