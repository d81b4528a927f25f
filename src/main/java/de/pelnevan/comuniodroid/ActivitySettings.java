/*
 * Loads the account's notification settings from the server on every resume and shows them as
 * checkboxes grouped into three sections. It sends them back when the user saves.
 * RequestNotificationSettings fills the shared curSettings, which the checkbox listener edits in
 * place and SaveNotificationSettings sends. Toggling any checkbox shows both save buttons, and
 * pressing either hides them again and starts the save.
 */
package de.pelnevan.comuniodroid;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBaseNoTab;
import de.pelnevan.comuniodroid.data.NotificationSettings;

public class ActivitySettings extends ActivityBaseNoTab implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener 
{
	/**
	 * Null until the request task returns, and it stays null if the server gives nothing. It is
	 * written on the worker thread and read on the UI thread.
	 */
	NotificationSettings curSettings = null;
	/**
	 * Sends curSettings as it stands, with the progress bar shown meanwhile.
	 */
	private class SaveNotificationSettings extends AsyncTask<Void, Void, Void> 
	{


		@Override protected void onPreExecute() 
		{
			ActivitySettings.this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final Void... args)
		{
			ComunioParser.SetNotificationSettings(curSettings);
			return null;
		}

		@Override protected void onPostExecute(final Void a) 
		{
			ActivitySettings.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}


	private class RequestNotificationSettings extends AsyncTask<Void, Void, Void> 
	{

		@Override protected void onPreExecute() 
		{
			ActivitySettings.this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			ActivitySettings.this.findViewById(R.id.notificationHeader).setVisibility(View.GONE);
		}

		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final Void... args)
		{
			curSettings = ComunioParser.GetNotificationSettings(ActivitySettings.this);
			// Only runs for an account with playerType 0 and no licence of any kind.
			if (curSettings != null && State.accountInfo.playerType == 0 && !State.licenseAny())
			{
				//disable everything except setting 8
				boolean changed = false;
				for (int i=0; i<10; i++)
				{
					if (i == 8)
						continue;
					// The |= keeps changed true once any call reports a change, so the settings
					// are written back once at most.
					changed |= curSettings.SetNotificationSetting(i, false);
				}
				if (changed)  
				{
					ComunioParser.SetNotificationSettings(curSettings);
				}
			}
			return null;
		}

		@Override protected void onPostExecute(final Void a) 
		{
			ActivitySettings.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
			ActivitySettings.this.findViewById(R.id.notificationHeader).setVisibility(View.VISIBLE);
			// With no settings, the header shows a message and the details block is hidden.
			if (curSettings == null)
			{
				TextView tv = (TextView) ActivitySettings.this.findViewById(R.id.notificationHeader);
				tv.setVisibility(View.VISIBLE);
				tv.setText("notifications currently not available"); //FIXME lang
				ActivitySettings.this.findViewById(R.id.notificationdetails).setVisibility(View.GONE);
			}
			else
			{
				ViewGroup target = null;
				int targetType = 0;
				// Three passes, one per section. targetType is the NotificationAvail value a
				// setting must have to appear in that section.
				for (int j=0; j<3; j++)
				{
					
					switch (j)
					{
					case 0:
						target = ((ViewGroup)ActivitySettings.this.findViewById(R.id.notificationBasic));
						targetType = 0;
						break;
					case 1:
						target = ((ViewGroup)ActivitySettings.this.findViewById(R.id.notificationPlus));
						targetType = 1;
						break;
					case 2:
						target = ((ViewGroup)ActivitySettings.this.findViewById(R.id.notificationPro));
						targetType = 2;
						break;
					}
					
					target.removeAllViews();
					
					
					// The second pass also handles the store block. Accounts with playerType 0 and
					// no licence get a working buy button, and everyone else has the store hidden.
					if (j==1)
					{
						// check if active
						if (State.accountInfo.playerType == 0 && !State.licenseAny())
						{
							Button b = (Button) ActivitySettings.this.findViewById(R.id.buyButton);
							b.setOnClickListener(new OnClickBuyLicense(ActivitySettings.this));
						}
						else
						{
							((ViewGroup)ActivitySettings.this.findViewById(R.id.notificationStore)).setVisibility(View.GONE);
						}
					}
					
					int colorswitch = 0;	
					for (int i=0; i< 10; i++)
					{
						if (NotificationSettings.NotificationAvail[i] != targetType)
							continue;
						
						CheckBox cb = new CheckBox(ActivitySettings.this);
						cb.setChecked(curSettings.GetNotificationSetting(i));
						cb.setText(NotificationSettings.NotificationStrings[i]);
						// An id of 10000 + index lets onCheckedChanged recover the index; for
						// example, id 10003 is setting 3.
						cb.setId(10000 + i); 
						
						// colorswitch counts only the boxes added to this section, so the stripes
						// restart in each one.
						if ((colorswitch % 2) == 0)
							cb.setBackgroundResource(R.drawable.tablelight);
						else
							cb.setBackgroundResource(R.drawable.tabledark);
						// The listener is attached after setChecked, so filling in the initial
						// state does not show the save buttons.
						cb.setOnCheckedChangeListener(ActivitySettings.this);
						
						// Settings of a higher type than the account's playerType are shown but
						// cannot be toggled unless a licence is held.
						if (State.accountInfo.playerType < targetType && !State.licenseAny())
						{
							cb.setClickable(false);
						}
						target.addView(cb);
						colorswitch++;

					}
					// Checked on every pass, but it only hides the pro section and its label.
					if (!State.accountInfo.proPlayer) //hide pro options if not avail
					{
						ActivitySettings.this.findViewById(R.id.notificationPro).setVisibility(View.GONE);
						ActivitySettings.this.findViewById(R.id.tv3).setVisibility(View.GONE);
					}
				}
			}
		}
	}


	@Override
	public void onCreate(Bundle icicle) 
	{
		execBackgroundThread = false;
		super.onCreate(icicle);
		getLayoutInflater().inflate(R.layout.settings, (ViewGroup)findViewById(R.id.ScrollContentWrapper), true);
		Button b = ((Button)findViewById(R.id.saveNotifications1));
		b.setOnClickListener(this);
		// Both save buttons start hidden and appear only after a checkbox changes.
		b.setVisibility(View.GONE);
		
		b = ((Button)findViewById(R.id.saveNotifications2));
		b.setOnClickListener(this);
		b.setVisibility(View.GONE);
		 
		
		INFOnlineWrapper.onActivityStart();
		
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Without account info the sections cannot be chosen, so OnError runs instead of the
		// request.
		if (State.accountInfo == null)
			OnError();
		else
			new RequestNotificationSettings().execute();
	}	
    @Override
    public void onStop() 
    {
          INFOnlineWrapper.onActivityStop();
          super.onStop();
    }
	
	

	@Override
	public void onClick(View buttonView) 
	{  
		if (buttonView.getId() == R.id.saveNotifications1 || buttonView.getId() == R.id.saveNotifications2 )
		{
			Button b = ((Button)findViewById(R.id.saveNotifications1));
			b.setVisibility(View.GONE);
			b = ((Button)findViewById(R.id.saveNotifications2));
			b.setVisibility(View.GONE);
			// send new values to the server
			new SaveNotificationSettings().execute();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		int checkboxId = buttonView.getId() - 10000;
		((Button)findViewById(R.id.saveNotifications1)).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.saveNotifications2)).setVisibility(View.VISIBLE);
		// Changes only the local copy. Nothing reaches the server until a save button is pressed.
		curSettings.SetNotificationSetting(checkboxId, isChecked);

	}


	@Override
	public boolean LoadInBackground() 
	{
		return true;
	}
}
