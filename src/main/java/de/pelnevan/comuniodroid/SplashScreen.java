/*
 * Start screen that decides how to sign in. On resume, it either reloads the account whose id is
 * AppSession.lastSyncTime and logs in through LoginTask, or runs LicenseTask, which opens
 * ActivityAccount. Results from that screen reach handleResult through resultHandler, where a
 * stored account id or typed credentials start LoginTask. LoginTask logs in off the UI thread,
 * then opens ActivityComunio and finishes, or reopens ActivityAccount with an error. The
 * resultReceived flag stops the resume that follows a result from starting a second login, and the
 * static currentTask starts a new LoginTask only when none is stored or the stored one has
 * finished.
 */
package de.pelnevan.comuniodroid;

import account.AccountDatabase;
import account.AccountInfo;
import account.AnalyticsWrapper;
import account.DomainSettings;

import app.bookmaker.StatusNotifications;
import push.NotificationHelper;
import push.PushService;
import app.ui.ActivityResultHandler;
import app.ui.ActivityTask;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class SplashScreen extends FragmentActivity {

	private int activityExtra = -1;
	ActivityResultHandler resultHandler = null;
	private static ActivityTask currentTask = null;
	
	private boolean resultReceived = false;

	protected void handleResult (int request, int result, Intent data)
    {
        // Set first, so the next onResume skips its own login path and only resets the flag.
        resultReceived = true;
        Logging.Write("comStart", "on result " + request);
        if (result == Activity.RESULT_OK && request == 1)
        {
            // The default of -1 means no stored account id was passed, which leads to the
            // typed-credentials branch.
            long acc = data.getLongExtra("comAccount", -1);

            if (acc >= 0)
            {
                AccountDatabase db = new AccountDatabase(SplashScreen.this);
                AppSession.currentUser = db.getAccount(acc);
                db.close();

                StatusNotifications sn = new StatusNotifications (this);

                if (AppSession.currentUser != null)
                {
                    if (AppSession.currentUser.getDomain() != null)
                    {
                        DomainSettings settings = new DomainSettings();
                        ViewGroup wrap = (ViewGroup)findViewById(R.id.splash_barWrap);
                        // Shows the status bar for the account's domain suffix before logging in.
                        sn.displayForDomain(wrap, settings.getDomainSuffix(AppSession.currentUser.getDomain()));
                    }
                }

                if (currentTask == null || currentTask.getState() == ActivityTask.TaskState.FINISHED)
                {
                    currentTask = new LoginTask(SplashScreen.this);
                    currentTask.execute();
                }
            }

            else if (data.hasExtra("comUser"))
            {
                AppSession.currentUser = new AccountInfo ();
                AppSession.currentUser.setUsername(data.getStringExtra("comUser"));
                AppSession.currentUser.setPassword(data.getStringExtra("comPass"));
                AppSession.currentUser.setDomain(data.getStringExtra("comDomain"));

                // Passed to LoginTask, which refreshes push registration only after a successful
                // login.
                boolean updateGcm = data.getBooleanExtra("updateGCM", false);

                if (currentTask == null || currentTask.getState() == ActivityTask.TaskState.FINISHED)
                {
                    currentTask = new LoginTask(SplashScreen.this, updateGcm);
                    currentTask.execute();
                }

            }
        }

        // A cancelled account screen ends the splash, whatever the request code.
        if (result == Activity.RESULT_CANCELED)
        {
            finish();
        }
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((ComdroidApplication)getApplication ()).initPrebid();
		super.onCreate(savedInstanceState);
		
	
        this.setContentView(R.layout.activity_login);
        AppSession.initCacheDirectory(this);
        
        try
        {
        	// Loads the AsyncTask class here on the UI thread; any failure is ignored.
        	Class.forName("android.os.AsyncTask");
        	
        }
        catch (Throwable ignore)
        {}
        
        Logging.Write("comStart", "adservice: " + AppSession.getLanguageIndex());

        ComdroidApi.initSession(getApplicationContext());
        startService(new Intent(this, PushService.class));
        
        Intent startIntent = getIntent ();
        
		int id = startIntent.getIntExtra("notificationId", -1);
		
		// The default of -1 and any id of 0 or below skip notification handling.
		if (id > 0)
		{
			Logging.Write("comStart","NID: " + id);
			NotificationHelper.onNotificationOpened (id);
		}

		
        AnalyticsWrapper aw = AnalyticsWrapper.getInstance (this);
        SharedPreferences localPreferences = getSharedPreferences("localPreferences", 0);
       

       // Analytics starts only after a login has cleared isFirstRun2; onResume repeats the check
       // for when it is not yet ready.
       if (aw != null && !localPreferences.getBoolean ("isFirstRun2", true))
        {
    		aw.initialize (this);
        }
       

        AnalyticsWrapper.onActivityStart(this);

        // Routes results of launched screens to handleResult; onDestroy clears this reference, and
        // both tasks check it for null before launching.
        resultHandler = new ActivityResultHandler(this) {
            @Override
            protected void onResult(int request, int result, Intent data) {
                handleResult(request, result, data);
            }
        };
    }

    //-----------------------------------------------------------------------------------------
    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
        resultHandler = null;
    }
    
    @Override 
	protected void onPause ()
    {
		super.onPause ();
	}

    @Override
    public void onResume()
    {
        super.onResume();
       
        AnalyticsWrapper aw = AnalyticsWrapper.getInstance (this);
        SharedPreferences localPreferences = getSharedPreferences("localPreferences", 0);
        if (aw != null && !aw.isReady() && !localPreferences.getBoolean ("isFirstRun2", true))
        {
    		aw.initialize (this);
        }
        
        AppSession.clearLists ();
        Logging.Write("comStart", "resume");

        Intent startIntent = getIntent ();
        
		// Stored so that LoginTask can pass it on to ActivityComunio.
		activityExtra = startIntent.getIntExtra("activity", -1);

		if (!resultReceived)
		{

            // True when the intent forces the account view or no login has completed yet
            // (isFirstRun2 is still true); the non-short-circuit | evaluates both sides with the
            // same outcome.
            boolean ignoreSql = startIntent.getBooleanExtra("forceAccountView", false) | localPreferences.getBoolean("isFirstRun2", true);

			// lastSyncTime is used as the account id, and negative values skip the stored-account
			// path.
			if (AppSession.lastSyncTime >= 0 && !ignoreSql)
			{
				AccountDatabase db = new AccountDatabase (SplashScreen.this);
				AppSession.currentUser = db.getAccount (AppSession.lastSyncTime);
				db.close ();
				
				if (AppSession.currentUser != null)
				{
					if (AppSession.currentUser.getDomain () != null)
					{

						TextView domain = (TextView)findViewById(R.id.splash_domain);
						domain.setText(AppSession.currentUser.getDomain());

						DomainSettings settings = new DomainSettings();
						StatusNotifications sn = new StatusNotifications (this);
						ViewGroup wrap = (ViewGroup)findViewById(R.id.splash_barWrap);
						sn.displayForDomain(wrap, settings.getDomainSuffix(AppSession.currentUser.getDomain()));
					}

					// If a LoginTask is still running, or no stored account was found, control
					// falls through to LicenseTask and the account screen.
					if (currentTask == null || currentTask.getState() == ActivityTask.TaskState.FINISHED)
					{
						currentTask = new LoginTask(this);
						currentTask.execute();
						// Reset here because the return skips the reset at the end of the method.
						resultReceived = false;
						return;
					}
				}
			}

			Logging.Write("comStart", "start account");
			new LicenseTask(this).execute();
		}

		// Reset so that only the resume directly after a result is skipped.
		resultReceived = false;
	}

    @Override
    public void onStop ()
    {
        AnalyticsWrapper.onActivityStop(this);
        super.onStop();
    }
    //-----------------------------------------------------------------------------------------
	private static class LoginTask extends ActivityTask
	{
		/**
		 * When true, a successful login also refreshes the push registration.
		 */
		final boolean updateGcm;
		
		public LoginTask (SplashScreen activity, boolean updateGcm) {
			super(activity);
			this.updateGcm = updateGcm;
		}

		public LoginTask (SplashScreen activity) {
			super(activity);
			updateGcm = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Activity activity = getActivity();

            if (activity == null)
            	return null;
			
			AccountDatabase db = new AccountDatabase (activity);
			
			// The four checks below share one rule: any missing part of the session user sets the
			// auto-login id to -1 and skips the network steps.
			if (AppSession.currentUser == null)
            {
			    db.setAutoLoginId(-1);
                db.close();
                return null;
            }
			if (AppSession.currentUser.getDomain () == null)
            {
                db.setAutoLoginId(-1);
                db.close();
                return null;
            }
			if (AppSession.currentUser.getUsername () == null)
            {
			    db.setAutoLoginId(-1);
                db.close();
                return null;
            }
			if (AppSession.currentUser.getPassword () == null)
            {
                db.setAutoLoginId(-1);
                db.close();
                return null;
            }
			

			// The server config must load before purchases are restored and the login runs. On
			// failure, lastMessage is set, so unless timedOut is set, onPostExecute passes it to
			// ActivityAccount as "servermsg".
			if (ComdroidApi.loadServerConfig())
			{
				ComdroidApplication comdroid = (ComdroidApplication)activity.getApplication();

	 			db.restorePurchases(comdroid, AppSession.pendingRequests);
				
	 			if (comdroid.isBeforeAdFreeUntil(AppSession.pendingRequests))
	 			{
	 				AppSession.setOnline(true);

	 			}
	 			
                if (AppSession.isPrimaryAccount())
                    Logging.Write("comStart", "license yes");
                else
                    Logging.Write("comStart", "license no");
                	
	 			// The server is reset before login; the login outcome is read from
	 			// ComdroidApi.requestOk.
	 			ComdroidApi.resetServer();
	 			
	 			ComdroidApi.login(activity);

	 			if (ComdroidApi.requestOk && AppSession.currentUser != null)
	 			{
					// Stores the account for auto-login on the next start. The id is narrowed to
					// int; typed credentials get their stored row here.
					db.setAutoLoginId ((int)db.getOrCreateAccount(AppSession.currentUser).getId());
					Logging.Write("comStart", "sql id " + AppSession.currentUser.getId ());
					// The account's lastUpdate becomes the ad-free end value.
					comdroid.setAdFreeUntil(AppSession.currentUser.lastUpdate);
	 			}
			}
            else
            {
                ComdroidApi.lastMessage = "could not connect to server, please check your internet connection.";
                Logging.Write("comStart", "can not get license, stream is null");
            }
			
			db.close();
			return null;
		}
		
		@Override
		protected void onPostExecute (Void result)
        {
			SplashScreen activity = (SplashScreen)getActivity();
			
			if (activity == null)
				return;
			Logging.Write("comStart", "post exec!");

			// A missing user after the background step counts as a failure: requestOk is forced
			// false, the session is reset and a restart message is set.
			if (AppSession.currentUser == null)
            {
				ComdroidApi.requestOk = false;
				AppSession.resetSession (activity);
				ComdroidApi.lastMessage = "App failed to login. Please restart the app.";
                AccountDatabase db = new AccountDatabase(activity);
                db.setAutoLoginId(-1);
                db.close();
            }
			
			if (ComdroidApi.requestOk)
			{
				Logging.Write("comStart", "yay exec!");
				
				AccountDatabase db = new AccountDatabase(activity);
				
				// Replaces the session user with its stored row, and the account list is reloaded
				// so that it includes this account.
				AppSession.currentUser = db.getOrCreateAccount (AppSession.currentUser);
				AppSession.activeList = db.getAllAccounts ();
				
                db.updateLastLogin(AppSession.currentUser);
				// Login time is stored in milliseconds and converted to seconds, so 1234567
				// becomes 1234.
				AppSession.syncStartTime = AppSession.currentUser.getLastLogin() / 1000;

                if (updateGcm)
                    PushService.updateRegistration(activity);

				db.close ();

				AppSession.reindexLists ();

				Intent intent = new Intent (activity, ActivityComunio.class);
				intent.putExtra("activity", activity.activityExtra);
				
				Logging.Write("comStart", "starting news activity");
				if (AppSession.isPrimaryAccount())
				    Logging.Write("comStart", "license yes");
				else
                    Logging.Write("comStart", "license no");
				activity.startActivity(intent);
				
				Logging.Write("comStart", "finishing");
				// The splash finishes so that it is not left beneath the main screen.
				activity.finish ();
				Logging.Write("comStart", "done");
			}
			else
			{
				// Errors are chosen in a fixed order: a timeout first, then any server message,
				// otherwise the name error.
				Intent intent = null;

				if (ComdroidApi.timedOut)
                {
					intent = new Intent (activity, ActivityAccount.class);
					intent.putExtra("dialog", R.string.alertSyncTimeout);
					
					Logging.Write("comStart", "TIMEOUT");
				}
				else if (ComdroidApi.lastMessage.length() > 0)
				{
					intent = new Intent (activity, ActivityAccount.class);
                    // Only the exact "account is locked" text is swapped for a localized message
                    // that includes the domain.
                    if (ComdroidApi.lastMessage.compareTo("account is locked") == 0) {
                        intent.putExtra("servermsg",
                                String.format(activity.getResources().getString(R.string.alertAccountLocked), AppSession.currentUser.getDomain()));
                    }
                    else {
                        intent.putExtra("servermsg", ComdroidApi.lastMessage);
                    }
						
					Logging.Write("comStart", "servermsg");
				}
				else
                {
					intent = new Intent (activity, ActivityAccount.class);
					intent.putExtra("dialog", R.string.alertNameError);
					Logging.Write("comStart", "wrong name");
				}

                // A fresh empty user replaces the failed credentials in the session.
                AppSession.currentUser = new AccountInfo();

				// The value 1 matches the request code that handleResult acts on.
				intent.putExtra("requestCode", 1);

                // Without a result handler, because the activity was destroyed, the splash simply
                // finishes.
                if (activity.resultHandler != null)
                    activity.resultHandler.launch(intent);
                else
                    activity.finish();
			}
		}
	}

    //-----------------------------------------------------------------------------------------
    private static class LicenseTask extends ActivityTask
    {
        /**
         * Restores purchases and online state without logging in, then opens the account screen so
         * the user can choose or enter an account.
         */
        public LicenseTask (Activity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Activity activity = getActivity();

            if (activity == null)
                return null;

            AccountDatabase db = new AccountDatabase (activity);

            if (ComdroidApi.loadServerConfig())
            {
                ComdroidApplication comdroid = (ComdroidApplication)activity.getApplication();

                db.restorePurchases(comdroid, AppSession.pendingRequests);

                if (comdroid.isBeforeAdFreeUntil(AppSession.pendingRequests))
                {
                    AppSession.setOnline(true);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute (Void result) {
            super.onPostExecute(result);

            Activity activity = getActivity();

            if (activity == null)
                return;

            SplashScreen splash = (SplashScreen) activity;

            Intent intent = new Intent(activity, ActivityAccount.class);
            // Forwards every extra of the splash intent, such as forceAccountView, to the account
            // screen.
            intent.putExtras(activity.getIntent());

            intent.putExtra("requestCode", 1);

            // Nothing is launched once onDestroy has cleared the handler.
            if (splash.resultHandler != null)
                splash.resultHandler.launch(intent);
        }
    }
}
