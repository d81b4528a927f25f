/*
 * Settings screen that wires the analytics opt-in checkboxes, the privacy buttons and a list of
 * notification checkboxes built at run time. onResume starts LoadNotificationSettingsTask, which
 * fetches the settings through ComunioParser in the background. For basic accounts without a
 * license it may switch some entries off and write them back, then it builds one checkbox per
 * entry into three groups by player type. Toggling a notification checkbox edits the shared
 * notificationSettings field and reveals the two save buttons; pressing either one hides them and
 * runs SaveNotificationSettingsTask to send that field back. Each reload replaces the field with
 * the fetched copy, so unsaved toggles are lost.
 */
package de.pelnevan.comuniodroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.pelnevan.comuniodroid.AccountDatabase;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.OnClickBuyLicense;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.data.AdmobIAB;
import de.pelnevan.comuniodroid.data.NotificationSettings;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;

public class SettingsFragment extends FragmentBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private final String logTag = SettingsFragment.class.getSimpleName();
	/**
	 * Filled by LoadNotificationSettingsTask; it is null until that task has run and becomes null
	 * again if the fetch returns null, in which case no notification checkboxes are built to edit
	 * it.
	 */
	private NotificationSettings notificationSettings = null;

	public SettingsFragment() {
		super();
		fragment_tag = R.id.NavSettings;
	}

	/**
	 * Dispatches on the checkbox id. The two analytics switches turn their tracker on or off right
	 * away, while every other id is treated as a generated notification checkbox and only changes
	 * the in-memory settings until a save button is pressed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		ActivityBase activity = (ActivityBase) getActivity();
		if (activity == null)
			return;

		if (buttonView.getId() == R.id.enableINFOnline) {
			AccountDatabase db = new AccountDatabase(activity);

			if (buttonView.isChecked()) {
				activity.analytics.activateInfonline(activity);
				Logging.Write("INFONLINE ON");
			} else {
				activity.analytics.deactivateInfonline(activity);
				Logging.Write("INFONLINE OFF");
			}
			db.close();
		} else if (buttonView.getId() == R.id.enableMatomo) {
			AccountDatabase db = new AccountDatabase(activity);

			if (buttonView.isChecked()) {
				activity.analytics.activateMatomo(activity);
				Logging.Write("Matomo ON");
			} else {
				activity.analytics.deactivateMatomo(activity);
				Logging.Write("Matomo OFF");
			}

			db.close();

		} else {
			// Notification checkboxes get the id index + 10000 when they are built, so subtracting
			// recovers the index; for example, id 10005 maps back to setting 5.
			int notificationId = (buttonView.getId()) - 10000;
			// Showing both save buttons marks that there are unsaved changes.
			Button btn = (Button) activity.findViewById(R.id.saveNotifications1);
			btn.setVisibility(View.VISIBLE);

			btn = (Button) activity.findViewById(R.id.saveNotifications2);
			btn.setVisibility(View.VISIBLE);

			notificationSettings.SetNotificationSetting(notificationId, isChecked);
		}
	}

	@Override
	public void onClick(View view) {
		ActivityBase activity = (ActivityBase) getActivity();
		if (activity == null)
			return;

		// Hiding both save buttons first clears the unsaved-changes marker; the upload itself then
		// runs in SaveNotificationSettingsTask off the UI thread.
		if (view.getId() == R.id.saveNotifications1 || view.getId() == R.id.saveNotifications2) {
			Button btn = (Button) activity.findViewById(R.id.saveNotifications1);
			btn.setVisibility(View.GONE);

			btn = (Button) activity.findViewById(R.id.saveNotifications2);
			btn.setVisibility(View.GONE);
			new SaveNotificationSettingsTask(activity, this).execute();
		}

		if (view.getId() == R.id.ButtonChangePrivacySettings) {
			ComdroidApplication application = (ComdroidApplication) activity.getApplication();
			if (application == null)
				return;
			// The consent form is loaded only when State.adservice is not 4, and only if the
			// application returns a consent manager.
			if (State.adservice != 4) {
				AdmobIAB iab = application.AdmobManagedConsent();
				if (iab == null)
					return;
				iab.loadForm(true, this.getActivity());
			}
		}

		// Opens the privacy policy page through TrackedLinkStarter, passing -1 as its third
		// argument.
		if (view.getId() == R.id.ButtonPrivacy) {
			TrackedLinkStarter starter = new TrackedLinkStarter(activity,
					"https://www.manager-game.example/infos/privacyPolicy", -1);
			starter.click();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {

		// Inflate the base container
		View baseView = inflater.inflate(R.layout.defaultview, container, false);

		// Inflate the actual settings content and insert into content wrapper
		ViewGroup contentWrapper = baseView.findViewById(R.id.ScrollContentWrapper);
		inflater.inflate(R.layout.settings, contentWrapper);

		// Setup UI interactions
		Button saveButton = baseView.findViewById(R.id.saveNotifications1);
		saveButton.setOnClickListener(this);
		// Save buttons start hidden and only appear after a notification checkbox changes.
		saveButton.setVisibility(View.GONE);

		saveButton = baseView.findViewById(R.id.saveNotifications2);
		saveButton.setOnClickListener(this);
		saveButton.setVisibility(View.GONE);

		AccountDatabase db = new AccountDatabase(getActivity());

		CheckBox checkBox = baseView.findViewById(R.id.enableINFOnline);
		// A stored value above zero means on. setChecked runs before the listener is attached, so
		// restoring the state here does not trigger the activate or deactivate calls in
		// onCheckedChanged.
		checkBox.setChecked(db.getINFOnline() > 0);
		State.DetermineLocale();
		checkBox.setVisibility(View.GONE);
		checkBox.setOnCheckedChangeListener(this);

		checkBox = baseView.findViewById(R.id.enableMatomo);
		checkBox.setChecked(db.getMatomo() > 0);
		checkBox.setOnCheckedChangeListener(this);

		// The database is closed once both flags have been read.
		db.close();

		baseView.findViewById(R.id.ButtonChangePrivacySettings).setOnClickListener(this);
		baseView.findViewById(R.id.ButtonPrivacy).setOnClickListener(this);

		return baseView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Notification settings are fetched again on every resume, but only when State.accountInfo
		// is set, because the load task reads the account's player type and settings from it.
		if (State.accountInfo != null) {
			LoadNotificationSettingsTask loadNotificationSettings = new LoadNotificationSettingsTask((ActivityBase) getActivity(), this);
			loadNotificationSettings.execute();
		}
	}

	/**
	 * Uploads the fragment's current notificationSettings in the background while the activity's
	 * progress bar is shown; if the fragment is gone by then, nothing is sent.
	 */
	private static class SaveNotificationSettingsTask extends AsyncTaskBase {

		@Override
		protected Void doInBackground(Void... params) {
			SettingsFragment f = (SettingsFragment) getFragment();
			if (f != null) {
				ComunioParser.SetNotificationSettings(f.notificationSettings);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			AppCompatActivity activity = getActivity();
			if (activity == null)
				return;

			activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			AppCompatActivity activity = getActivity();
			if (activity == null)
				return;

			activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		public SaveNotificationSettingsTask(ActivityBase activity, SettingsFragment fragment) {
			super(activity, fragment);
		}

	}

	/**
	 * Fetches notification settings into the fragment off the UI thread, then rebuilds the three
	 * checkbox groups on the UI thread in onPostExecute.
	 */
	private static class LoadNotificationSettingsTask extends AsyncTaskBase {
		@Override
		protected Void doInBackground(Void... params) {
			ActivityBase activity = getActivity();
			SettingsFragment f = (SettingsFragment) getFragment();
			if (activity == null || f == null)
				return null;
			f.notificationSettings = ComunioParser.GetNotificationSettings();

			//Basic account without license: disable every notification except index 8
			if (f.notificationSettings != null
					&& State.accountInfo.getPlayerType() == 0
					&& !State.licenseAny()
					) {
				// update becomes true if any SetNotificationSetting call returns true, and only
				// then are the settings sent back to the server.
				boolean update = false;
				for (int j = 0; j < 14; ++j) {
					if (j != 8) {
						update |= f.notificationSettings.SetNotificationSetting(
								j, false);
					}
				}
				if (update)
					ComunioParser.SetNotificationSettings(f.notificationSettings);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			AppCompatActivity activity = getActivity();
			SettingsFragment f = (SettingsFragment) getFragment();
			if (activity == null || f == null)
				return;

			activity.findViewById(R.id.progressBar).setVisibility(View.GONE);
			activity.findViewById(R.id.notificationHeader).setVisibility(
					View.VISIBLE);

			// A null fetch result replaces the groups with a fixed message and hides the details
			// section.
			if (f.notificationSettings == null) {
				TextView tv = (TextView) activity.findViewById(R.id.notificationHeader);
				tv.setVisibility(View.VISIBLE);
				tv.setText("notifications currently not available");
				activity.findViewById(R.id.notificationdetails).setVisibility(View.GONE);
			} else {
				// Passes 0, 1 and 2 fill the basic, plus and pro groups; each pass keeps only the
				// entries whose NotificationAvail value equals its player type.
				for (int i = 0; i < 3; ++i) {
					int playerType = 0;
					ViewGroup parentView = (ViewGroup) activity.findViewById(R.id.notificationBasic);

					if (i == 0) {
						playerType = 0;
						parentView = (ViewGroup) activity
								.findViewById(R.id.notificationBasic);
					} else if (i == 1) {
						playerType = 1;
						parentView = (ViewGroup) activity
								.findViewById(R.id.notificationPlus);
					} else if (i == 2) {
						playerType = 2;
						parentView = (ViewGroup) activity
								.findViewById(R.id.notificationPro);
					}
					// Clearing the group first stops repeated resumes from adding duplicate
					// checkboxes.
					parentView.removeAllViews();

					//Display the store button if user doesn't have a license
					if(i==1) {
						// Only during the plus pass: unlicensed basic accounts get the buy button
						// wired up, and all others have the store section hidden.
						if (State.accountInfo.getPlayerType() == 0 && !State.licenseAny()) {
							Button buyButton = activity.findViewById(R.id.buyButton);
							buyButton.setOnClickListener(new OnClickBuyLicense(activity));
						} else {
							((ViewGroup) activity.findViewById(R.id.notificationStore)).setVisibility(View.GONE);
						}
					}

					// Entries 0 to 13 are scanned; without the buyout clause feature, max drops to
					// 13, so index 13 is never shown.
					int max = 14;
					if (!State.accountInfo.getComsettings().hasBuyoutClauseFeature) {
						--max;
					}

					// j2 counts only the checkboxes actually added, so light and dark backgrounds
					// alternate within a group even when indices are skipped.
					int j2 = 0;
					for (int j = 0; j < max; ++j) {
						if (NotificationSettings.NotificationAvail[j] != playerType) {
							continue;
						}
						CheckBox checkBox = new CheckBox(activity);
						checkBox.setChecked(f.notificationSettings
								.GetNotificationSetting(j));
						checkBox.setText(NotificationSettings.NotificationStrings[j]);
						checkBox.setId(j + 10000);

						if (j2 % 2 == 0) {
							checkBox.setBackgroundResource(R.drawable.tablelight);
						} else {
							checkBox.setBackgroundResource(R.drawable.tabledark);
						}
						j2++;
						checkBox.setOnCheckedChangeListener(f);
						// Entries above the account's player type are still shown but cannot be
						// toggled unless some license is held.
						if (State.accountInfo.getPlayerType() < playerType
								&& !State.licenseAny()) {
							checkBox.setClickable(false);
						}
						parentView.addView(checkBox);
					}

					// Without proPlayer, the pro group and the view tv3 are hidden; this check
					// runs on each of the three passes.
					if (!State.accountInfo.proPlayer) {
						activity.findViewById(R.id.notificationPro).setVisibility(View.GONE);
						activity.findViewById(R.id.tv3).setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			AppCompatActivity activity = getActivity();
			SettingsFragment f = (SettingsFragment) getFragment();
			if (activity == null || f == null)
				return;
			// The header stays hidden while loading, and onPostExecute shows it again.
			activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.notificationHeader).setVisibility(View.GONE);
		}

		public LoadNotificationSettingsTask(ActivityBase activity, SettingsFragment f) {
			super(activity, f);
		}
	}
}
