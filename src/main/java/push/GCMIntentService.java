/*
 * Turns each incoming push message into a notification. The message's "msg" data value is parsed
 * as JSON. Its nId selects a localized text from NotificationSettings.descriptionResIds in
 * GetFullText, where the text is filled with the collapse key and payload fields. The nId is also
 * passed as the notificationId extra to the splash screen opened on tap. A JSON error drops the
 * message without showing anything.
 */
package push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.SplashScreen;
import app.bookmaker.NotificationSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the messages the messaging service delivers and shows them as a single notification.
 */
public class GCMIntentService extends FirebaseMessagingService {
	
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GCMIntentService";
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	@Override
	public void onMessageReceived(RemoteMessage message) {
		sendNotification(message);
		Logging.Write(TAG, "Received: " + message.getData());
	}
	
	private void sendNotification(RemoteMessage extras) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		JSONObject json;
		try {
			json = new JSONObject(extras.getData().get("msg"));
			// A non-numeric nId throws NumberFormatException, which the JSONException handler
			// below does not catch.
			int nId = Integer.parseInt(json.getString("nId"));
			Logging.Write(TAG,"NID: "+nId );
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// notificationId extra with the latest message's value. On Android 12 and later,
			// FLAG_IMMUTABLE or FLAG_MUTABLE must be set on pending intents.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, SplashScreen.class).putExtra("notificationId", nId), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					
			String fullText = GetFullText(json, extras.getCollapseKey());				
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_gcm);
			// Android 8 and later show only notifications posted to an existing channel; its id is
			// TAG, the same id the builder below uses.
			NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(TAG, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("comunio").build());
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, TAG)
				.setSmallIcon(R.drawable.ic_stat_gcm_small)
				.setLargeIcon(icon)
				.setContentTitle("comunio")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(fullText))
				.setContentText(fullText)
				.setAutoCancel(true)
				.setLights(0xff00aa00, 2000, 2000);

			mBuilder.setContentIntent(contentIntent);
			// The fixed NOTIFICATION_ID makes each new message replace the previous notification
			// instead of adding another.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	private String GetFullText(JSONObject extras, String collapseKey) {
		String ret = "comunio";
		try {		
			// nId is 1-based in the payload and becomes an index into descriptionResIds. For
			// example, "3" becomes index 2, which uses tradableName. Values outside 1..10 keep the
			// plain "comunio" text.
			int nId = Integer.parseInt(extras.getString("nId")) -1;
			if (nId < 0 || nId >= 10) 
				return ret;

			ret = this.getResources().getString(NotificationSettings.descriptionResIds[nId]);

			// Each case passes the collapse key first and then the payload fields its string
			// expects. A missing field throws JSONException, so the caught path returns the
			// resource string unformatted.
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
