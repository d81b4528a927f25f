/*
 * Gates the INFOnline measurement session behind a stored on/off flag and a locale check. The flag
 * is kept in AccountDatabase and mirrored in the static active field. initIOLSession must run
 * first, because the forwarding methods do nothing until inited is set. That only happens for
 * locales starting with "de" while active is 1. Screens report activity start and stop and events
 * here, and the calls are passed to IOLSession only while active is non-zero and inited is true.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;

public class INFOnlineWrapper 
{
	public static final String TAG = "INFOnlineWrapper";
	// 0= inactive
	// 1= active
	// 2= reset/first run
	public static int active = 2; 
	public static boolean inited = false;
	/**
	 * Stores 2 so that the next initIOLSession on a German locale turns tracking back on through
	 * globalActivateOnFirstrun. It does not stop a running session.
	 */
	public static void globalReset(Context ctx)
	{
		AccountDatabase adb = new AccountDatabase(ctx);
		
		adb.SetINFOnline(2); //reset
		adb.close();
		active = 2;
		Logging.Write(TAG, "reset");
	}
	
	public static void globalActivate(Context ctx)
	{
		AccountDatabase adb = new AccountDatabase(ctx);
		
		adb.SetINFOnline(1); 
		adb.close();
		// A session is started only when switching from off. Coming from 2, only the flag changes.
		if (active == 0)
			startSession();
		active = 1;
		Logging.Write(TAG, "activate");
	}
	
	public static void globalActivateOnFirstrun(Context ctx)
	{
		AccountDatabase adb = new AccountDatabase(ctx);
		
		// Only a stored 2 becomes 1, so an explicit 0 or 1 chosen earlier is kept.
		if (adb.GetINFOnline() == 2)
		{
			adb.SetINFOnline(1); 
			adb.close();
			if (active == 0)
				startSession();
			active = 1;
			Logging.Write(TAG, "activate");
		}
		
	}	
	public static void globalDeActivate(Context ctx) 
	{
		AccountDatabase adb = new AccountDatabase(ctx);
		
		adb.SetINFOnline(0); 
		adb.close();
		if (active > 0)
			stopSession();
		active = 0;
		Logging.Write(TAG, "deactivate");
	}	
	
	public static void initIOLSession(Context ctx) 
	{
		//only do in germany 
		if (!State.locale.startsWith("de"))
		{
			inited = false;
			Logging.Write(TAG, "infonline only active in Germany.");
			return;
		}
		Logging.Write(TAG, "infonline active in Germany.");
		
		// Checked before the active == 1 test, so a first run is switched on and initialised in
		// the same call.
		if (active == 2)
			globalActivateOnFirstrun(ctx);
		
		if (active == 1)
		{
    		IOLSession.initIOLSession(ctx, "YOUR_IOL_OFFER_ID", false);
    		IOLSession.setDebugModeEnabled(false);
			inited = true;
    		Logging.Write(TAG, "init");
		}
		else
			Logging.Write(TAG, "init skipped");
	}
	
	public static void startSession() 
	{
		// Before initialisation this does nothing, and active keeps its previous value.
		if (inited)
		{
			active = 1;
			IOLSession.startSession();
		}
	}
	
	public static void stopSession() 
	{
		if (inited)
		{
			active = 0;
			IOLSession.terminateSession();
		}
	}
	
	public static void onActivityStart() 
	{
		if (active != 0 && inited)
			IOLSession.onActivityStart();
	}
	
	public static void onActivityStop() 
	{
		if (active != 0 && inited)
			IOLSession.onActivityStop();
	}
	
	public static void logEvent(IOLEventType eventType) 
	{
		if (active != 0 && inited)
			IOLSession.logEvent(eventType);
	}
	
	public static void logEvent(IOLEventType eventType, String category) 
	{
		if (active != 0 && inited)
			IOLSession.logEvent(eventType, category, "");
	}
	
	public static void logEvent(IOLEventType eventType, String category, String comment) 
	{
		if (active != 0 && inited)
			IOLSession.logEvent(eventType, category, comment);
	}
	
	public static void logClickOnSportalPreview() 
	{
		if (active != 0 && inited)
			logEvent(IOLEventType.DocumentOpen, "WeblinkSportalPreview");
	}

	public static void logExternalWebClick(String link) 
	{
		if (active != 0 && inited)
		{
			// Links are sorted by URL prefix into four categories, and anything unmatched is
			// logged as other.
			if (link.startsWith("http://www.sportal.de"))
			{
				Logging.Write(TAG, "click sportal link " + link);
				logEvent(IOLEventType.DocumentOpen, "WeblinkSportal");
			}
			else if (link.startsWith("http://comunioblog"))
			{
				Logging.Write(TAG, "click blog link " + link);
				logEvent(IOLEventType.DocumentOpen, "WeblinkBlog");
			}
			else if (link.startsWith("http://www.comunio"))
			{
				Logging.Write(TAG, "click internal link " + link);
				logEvent(IOLEventType.DocumentOpen, "WeblinkInternal");
			}
			else 
			{
				Logging.Write(TAG, "click other link " + link);
				logEvent(IOLEventType.DocumentOpen, "WeblinkOther");
			}
		}
		
	}
}
