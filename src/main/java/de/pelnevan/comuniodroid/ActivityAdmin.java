/*
 * Builds an admin screen with two collapsible sections: one sends a signed point amount with a
 * reason for a manager picked from a spinner, the other lists recent transfers. Each section's
 * toggle button starts its loader task (GetLeagueTeamsTask or GetTransferHistoryTask) and then
 * makes the section visible. The tasks fill shared caches on the State object only when those
 * caches are null, then build the views on the UI thread. User actions go through AsyncUserAction
 * with a numeric action code. When action 16 completes, UpdateAfterUserTask clears the transfer
 * cache and reloads it.
 */
package de.pelnevan.comuniodroid;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import de.pelnevan.comuniodroid.compat.ActivityBaseNoTab;

import java.util.ArrayList;

public class ActivityAdmin extends ActivityBaseNoTab implements AdapterView.OnItemSelectedListener {

    public final static String TAG = "comadmin";
    
    /**
     * Holds the userid of the spinner entry chosen for the penalty; it stays 0 until
     * GetLeagueTeamsTask has filled the spinner.
     */
    int selectedPlayerID = 0;
    int amount = 0;
    String reason = "";

	public void onCreate(Bundle savedInstanceState)
	{
	    // Cleared before super.onCreate runs, so the value is already set while the base class's
	    // onCreate executes.
	    execBackgroundThread = false;
		super.onCreate(savedInstanceState);
	
        // A non-null root makes the inflater attach the admin layout inside ScrollContentWrapper.
        getLayoutInflater().inflate(R.layout.admin, (ViewGroup)this.findViewById(R.id.ScrollContentWrapper));

        // Both sections start hidden; their data is only loaded once the matching toggle is
        // checked.
        ViewGroup g = (ViewGroup)findViewById(R.id.BonusLayout);
        g.setVisibility(View.GONE);
        
        ViewGroup g1 = (ViewGroup)findViewById(R.id.TransferlistWrapper);
        g1.setVisibility(View.GONE);
        
        ToggleButton tb = (ToggleButton)this.findViewById(R.id.toggleButton1);
        
        // A single listener class serves both toggles and tells them apart by view id, so adding a
        // third toggle means adding another id branch here.
        class AdminOptionListener implements CompoundButton.OnCheckedChangeListener
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            	if( buttonView.getId() == R.id.toggleButton1)
            	{
	            	ViewGroup g = (ViewGroup)findViewById(R.id.BonusLayout);
	            	
	            	if(isChecked == true)
	            	{
	            		// The task is started before the section is shown; until its onPostExecute
	            		// fills the spinner, the section shows whatever the layout holds.
	            		new GetLeagueTeamsTask().execute();
	            		g.setVisibility(View.VISIBLE);
	            	}
	            	else
	            	{
	            		g.setVisibility(View.GONE);
	            	}
            	}
            	else if( buttonView.getId() == R.id.toggleButton1b)
            	{
	            	ViewGroup g = (ViewGroup)findViewById(R.id.TransferlistWrapper);
	            	
	            	if(isChecked == true)
	            	{
	            		new GetTransferHistoryTask().execute();
	            		g.setVisibility(View.VISIBLE);
	            	}
	            	else
	            	{
	            		g.setVisibility(View.GONE);
	            	}
            	}
            }
        }
        
        tb.setOnCheckedChangeListener(new AdminOptionListener());
        
        ToggleButton tb1 = (ToggleButton)this.findViewById(R.id.toggleButton1b);
        tb1.setOnCheckedChangeListener(new AdminOptionListener());
        
        Button b = (Button)findViewById(R.id.button1);
        class AdminSetPenalty implements View.OnClickListener
        {
        	/**
        	 * Validation runs in this order: amount, then reason, then send. Text that is empty or
        	 * non-numeric, such as "" or "abc", and a value of 0 all show the AmountNotZero
        	 * message. Negative values such as "-5" parse and pass.
        	 */
        	public void onClick(View v)
        	{
        		// This local shadows the field of the same name, so the field is not written here.
        		int amount = 0;
        		try
        		{
        			EditText t = (EditText)findViewById(R.id.editText1);
        			amount = Integer.parseInt(t.getText().toString());
        		}
        		catch(NumberFormatException nf)
        		{
        			DialogMessage.showDialog(ActivityAdmin.this, ActivityAdmin.this.getResources().getString(R.string.AmountNotZero));
        			return;
        		}
        		
        		if(amount == 0)
        		{
        			DialogMessage.showDialog(ActivityAdmin.this, ActivityAdmin.this.getResources().getString(R.string.AmountNotZero));
        		}
        		else
        		{
        			EditText r = (EditText)findViewById(R.id.editText2);
        			String reason = r.getText().toString();
        			if(reason.length() == 0)
        			{
            			DialogMessage.showDialog(ActivityAdmin.this, ActivityAdmin.this.getResources().getString(R.string.NeedReason));
        			}
        			else
        			{
	                    // Sends action code 17 with the selected manager, the amount and the
	                    // reason; a selectedPlayerID of 0 is sent if the spinner was never filled.
	                    AsyncUserAction as = new AsyncUserAction(ActivityAdmin.this, 17, selectedPlayerID, amount, reason);
	                    as.SetFinishParent(false);
	                    as.execute();
        			}
        		}
        	}
        }
        
        b.setOnClickListener(new AdminSetPenalty());

        INFOnlineWrapper.onActivityStart();
	}
	
	@Override
	public void onStop() {
	    INFOnlineWrapper.onActivityStop();
	    super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_admin, menu);
		return true;
	}
	
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    /**
     * Action 16 is the code that doCancelTransfer submits. Nulling the cache is required because
     * GetTransferHistoryTask only fetches when State.transferHistory is null.
     */
    public void UpdateAfterUserTask(int action)
    {
    	// a transfer was cancelled: reload the list
    	if(action == 16)
    	{
    		State.transferHistory = null;
    		new GetTransferHistoryTask().execute();
    	}
    }

    public void doCancelTransfer(int transferId)
    {
		Logging.Write(TAG, "cancel transfer: " + transferId);
		AsyncUserAction as = new AsyncUserAction(ActivityAdmin.this, 16, transferId);
		as.SetFinishParent(false);
		as.execute();
    }

    /**
     * The position maps straight into State.leaderboardTotal because GetLeagueTeamsTask builds the
     * spinner entries in the same order from that list.
     */
    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        selectedPlayerID = State.leaderboardTotal.get(pos).userid;
        Logging.Write("admin", "selected: " + State.leaderboardTotal.get(pos).name);
      }

    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Returns true without loading anything; the data for this screen is fetched by the two task
     * classes instead.
     */
    public boolean LoadInBackground()
    {
        return true;
    }

    /**
     * Shows a progress dialog held in the shared pd field, fetches the transfer history if it is
     * not cached, then rebuilds the TransferlistWrapper children from State.transferHistory.
     */
    private class GetTransferHistoryTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            pd = ProgressDialog.show(ActivityAdmin.this, "", ActivityAdmin.this.getResources().getString(R.string.LoadingDialog), true);
        }
        
        protected Void doInBackground(Void... params)
        {
        	if(State.transferHistory == null)
        	{
        		// No fetch is attempted without account info or with a community id of 0; the null
        		// cache then leads to the NoTransfersFound dialog.
        		if(State.accountInfo != null && State.accountInfo.communityid != 0)
        		{
        			ComunioParser.GetTransferHistory(State.accountInfo.communityid);
        		}
        	}
        	
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            if(pd != null)
            {
            	pd.dismiss();
            }
            pd = null;

            ViewGroup wrap = (ViewGroup)findViewById(R.id.TransferlistWrapper);
            // Clearing first keeps a reload after a cancellation from appending duplicate rows.
            wrap.removeAllViews();
            
            if(State.transferHistory == null)
            {
            	DialogMessage.showDialog(ActivityAdmin.this, ActivityAdmin.this.getResources().getString(R.string.NoTransfersFound));
            }
            else
            {
                int size = State.transferHistory.size();
                
                // For example, a history of 40 transfers adds only indices 0 to 24.
                if(size > 25) // show max 25 items in this list
                {
                	size = 25;
                }
                
                for(int i = 0; i < size; i++)
                {
                    Transfer curp = State.transferHistory.get(i);
                    View cur = curp.GetAsLayout(ActivityAdmin.this);
	            	
	                // Transfers whose GetAsLayout returns null are skipped, so fewer than the
	                // counted rows may appear.
	                if(cur != null)
	                {
	                	wrap.addView(cur);
	                }
                }
            }
        }
    }

    private class GetLeagueTeamsTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            pd = ProgressDialog.show(ActivityAdmin.this, "", ActivityAdmin.this.getResources().getString(R.string.LoadingDialog), true);
        }
        
        protected Void doInBackground(Void... params)
        {
        	// The cached leaderboard is reused, so reopening the section does not fetch it again.
        	if(State.leaderboardTotal == null)
        	{
        		ComunioParser.GetLeaderboards();
        	}
        	
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            if(pd != null)
            {
            	pd.dismiss();
            }
            pd = null;

        	// If the fetch left the list null, the spinner is left untouched and selectedPlayerID
        	// keeps its old value.
        	if(State.leaderboardTotal != null)
        	{
	            Spinner spinner = (Spinner) findViewById(R.id.spinner1);
	            ArrayList<CharSequence> ab = new ArrayList<CharSequence>();
	            for(int i=0; i < State.leaderboardTotal.size(); i++)
	            {
	                ab.add(State.leaderboardTotal.get(i).name);
	            }
	            
	            if(State.leaderboardTotal.size()>0)
	            {
	                // Preselects the first manager so a penalty can be sent without touching the
	                // spinner.
	                selectedPlayerID = State.leaderboardTotal.get(0).userid;
	            }
	            
	            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ActivityAdmin.this, R.layout.admin_spinner_item, ab);
	            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            spinner.setAdapter(adapter);
	            
	            // The activity itself is the selection listener, which updates selectedPlayerID
	            // through onItemSelected.
	            spinner.setOnItemSelectedListener(ActivityAdmin.this);
	        }
        }
    }
}
