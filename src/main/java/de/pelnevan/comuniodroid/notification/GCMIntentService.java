package de.pelnevan.comuniodroid.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.SplashScreen;
import de.pelnevan.comuniodroid.data.NotificationSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles messages passed on by GCMBroadcastReceiver and shows them as a single notification.
 */
public class GCMIntentService extends IntentService {
	
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GCMIntentService";
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public GCMIntentService() {
		super("ComunioNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { 
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Logging.Write(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Logging.Write(TAG, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				sendNotification(extras);
				Logging.Write(TAG, "Received: " + extras.toString());
			}
		}
		// This releases the wake lock the receiver took. It must run for every intent, including
		// ignored and empty ones.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(Bundle extras) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		JSONObject json;
		try {
			// The "msg" extra is a JSON object whose "nId" holds the message kind as a string.
			json = new JSONObject(extras.getString("msg"));
			int nId = Integer.parseInt(json.getString("nId"));
			Logging.Write(TAG,"NID: "+nId );
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, SplashScreen.class).putExtra("notificationId", nId),0);
					
			String fullText = GetFullText(json, extras.getString("collapse_key"));				
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_gcm);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_gcm_small)
				.setLargeIcon(icon)
				.setContentTitle("comunio")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(fullText))
				.setContentText(fullText)
				.setAutoCancel(true)
				.setLights(0xff00aa00, 2000, 2000);

			mBuilder.setContentIntent(contentIntent);
			// A fixed id means each new message replaces the previous notification instead of
			// adding another.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	private String GetFullText(JSONObject extras, String collapseKey) {
		String ret = "comunio";
		try {		
			// nId is 1-based in the payload and becomes an index into NotificationTexts. For
			// example, "3" becomes index 2, which uses tradableName. Values outside 1..10 keep the
			// plain "comunio" text.
			int nId = Integer.parseInt(extras.getString("nId")) -1;
			if (nId < 0 || nId >= 10) 
				return ret;

			ret = this.getResources().getString(NotificationSettings.NotificationTexts[nId]);

			// Every text gets the collapse key as its first format argument, followed by the
			// fields of that message kind.
			switch (nId) {
			case 0: ret = String.format(ret, collapseKey, extras.getString("fromName")); break;
			case 1: ret = String.format(ret, collapseKey, extras.getString("fromName")); break;
			case 2: ret = String.format(ret, collapseKey, extras.getString("tradableName")); break;
			case 3: ret = String.format(ret, collapseKey, extras.getString("tradableName")); break;
			case 4: ret = String.format(ret, collapseKey); break;
			case 5: ret = String.format(ret, collapseKey, extras.getString("budget"), extras.getString("forecastedSalaries")); break;
			case 6: ret = String.format(ret, collapseKey, extras.getString("tradableName"), extras.getString("fromName"), extras.getString("price")); break;
			case 7: ret = String.format(ret, collapseKey, extras.getString("kickoff"), extras.getString("notActiveTradables")); break;
			case 8: ret = String.format(ret, collapseKey, extras.getString("daysInactive")); break;
			case 9: ret = String.format(ret, collapseKey, extras.getString("newTradables")); break;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
}
