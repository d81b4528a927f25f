package de.pelnevan.comuniodroid.notification;

import android.content.Context;
import android.os.AsyncTask;

import de.pelnevan.comuniodroid.AccountInfo;
import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.DomainInfo;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.State;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronize to the backend to register the app for push
 * notifications.
 * 
 */
public class GCMRegistration {

	/**
	 * synchronize the current account to the backend if the device's
	 * id has changed.
	 */
	public static void UpdateBackendIfNecessary(Context context) {
		// no accounts = no need to sync
		if (State.accountInfo == null) {
			return;
		}
		
		// no registration known on the server
		if (State.accountInfo.gcm_reg_on_server == null) {
			return;
		}

		// if we don't have an id, we can't sync anything.
		State.gcmToken = GCMListenerService.getRegistrationId(context);
		// State.gcmToken has already been overwritten at this point, even when this method returns
		// early.
		if (State.gcmToken == null)
			return;

		// if the ids are the same, nothing to do!
		if (State.gcmToken.compareTo(State.accountInfo.gcm_reg_on_server) == 0)
			return;

		// Only the current account is sent. The network work runs off the calling thread.
		new BackendUpdateTask(context, false).execute();
	}

	/**
	 * synchronize all accounts' info to the backend.
	 */
	public static void updateAccountsAtBackend(Context context) {
		new BackendUpdateTask(context, true).execute();
	}

	private static class BackendUpdateTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Held weakly so a pending task does not keep the context alive. If it has been collected
		 * by the time the task runs, nothing is sent.
		 */
		WeakReference<Context> contextRef;
		boolean allAccounts;

		public BackendUpdateTask(Context context, boolean allAccounts) {
			this.contextRef = new WeakReference<>(context);
			this.allAccounts = allAccounts;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// load accounts, if possible
			Context context = contextRef.get();
			if (context == null) {
				return null;
			}

			State.gcmToken = GCMListenerService.getRegistrationId(context);

			// An empty token is treated like a missing one here, while UpdateBackendIfNecessary
			// checks only for null.
			if (State.gcmToken == null || State.gcmToken.length() == 0)
				return null;

			List<AccountInfo> accounts;

			if (allAccounts) {
				accounts = ComunioParser.GetAllAccountInfos(context);
			} else {
				accounts = new ArrayList<>();
				// If State.accountInfo is null, the null check below skips it and an empty array
				// is still sent.
				accounts.add(State.accountInfo);
			}

			// A null list aborts without contacting the backend.
			if (accounts == null) {
				Logging.Write("debug", "no accounts found.");
				return null;
			}

			// build json string for all accounts
			JSONArray arr = new JSONArray();
			DomainInfo domains = new DomainInfo();

			for (AccountInfo account : accounts) {
				// Null accounts and accounts with comid 0 are left out of the payload.
				if (account != null && account.getComid() != 0) {
					JSONObject arritem = new JSONObject();
					try {
						arritem.put("userid", account.getComid());
						arritem.put("comid", account.getComsettings().communityid);
						arritem.put("domain", domains.imageLocation(account.getDomain()));
						arritem.put("name", account.getUsername());
						arritem.put("type", account.getPlayerType());

						arr.put(arritem);
					} catch (JSONException e) {
						// Only this account is dropped; the others are still sent.
						Logging.Write("debug", "DefaultListItem.toString JSONException: " + e.getMessage());
					}
				}
			}

			Logging.Write("debug", "json: " + arr.toString());

			// write string of manager ids to backend
			ServerUtilities.registerDevice(context, State.gcmToken, arr.toString());

			return null;
		}
	}
}
