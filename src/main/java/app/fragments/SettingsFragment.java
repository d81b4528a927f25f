/*
 * Settings screen for per-type notification toggles, two tracking switches stored in the account
 * database, a consent-form button, a privacy link and a data-removal dialog. onStart starts
 * LoadSettingsTask when a user is logged in. That task fetches the settings in the background,
 * stores them in the shared settings field, and then builds one checkbox per notification index
 * into three sections by default level. Toggling a notification checkbox changes the in-memory
 * settings and reveals the select-all and select-none buttons. Pressing either of those hides both
 * again and runs SaveSettingsTask, which uploads the same settings object.
 */
package app.fragments;

import account.AccountDatabase;
import account.LicenseClickListener;

import app.bookmaker.ConsentManager;
import app.bookmaker.NotificationSettings;
import app.bookmaker.TrackedLinkStarter;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.ComunioDialogFragment;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

public class SettingsFragment extends BaseFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = "SettingsFragment";
    /**
     * Null until LoadSettingsTask stores a fetch result, and it stays null if the fetch fails. In
     * that case no notification checkboxes are built, so onCheckedChanged does not reach settings.
     */
    private NotificationSettings settings;

    {settings = null; pageIndex = R.id.subnav_settings;}

    @Override
    public void onStart() {
        super.onStart();
        // With no logged-in user, nothing is loaded and the notification area stays as inflated.
        if (AppSession.currentUser == null) return;
        new LoadSettingsTask((BaseAdActivity)getActivity(), this).execute2();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BaseAdActivity a = (BaseAdActivity)getActivity();
        if (a == null) return;

        // Each of the two switches has its own id and turns its service on or off to match the
        // checked state. It logs the change and returns before the notification handling below.
        if (buttonView.getId() == R.id.myswitch_infonline) {
            AccountDatabase db = new AccountDatabase((BaseAdActivity) a);
            if (buttonView.isChecked()) {
                ((BaseAdActivity) a).services.activateLegacy((BaseAdActivity) a);
                Logging.Write("INFONLINE ON");
            } else {
                ((BaseAdActivity) a).services.deactivateLegacy((BaseAdActivity) a);
                Logging.Write("INFONLINE OFF");
            }
            db.close();
            return;
        }
        if (buttonView.getId() == R.id.myswitch_matomo) {
            AccountDatabase db = new AccountDatabase((BaseAdActivity) a);

            if (buttonView.isChecked()) {
                ((BaseAdActivity) a).services.activate((BaseAdActivity) a);
                Logging.Write("Matomo ON");
            } else {
                ((BaseAdActivity) a).services.deactivate((BaseAdActivity) a);
                Logging.Write("Matomo OFF");
            }
            db.close();
            return;
        }

        // notification checkboxes carry their index plus 10000 as view id
        int i = buttonView.getId() - 10000;
        ((Button)a.findViewById(R.id.button_selectall)).setVisibility(View.VISIBLE);
        ((Button)a.findViewById(R.id.button_selectnone)).setVisibility(View.VISIBLE);
        // For example, view id 10005 gives index 5. The change lives only in memory until one of
        // the two revealed buttons triggers a save.
        settings.setEnabled(i, isChecked);
    }

    @Override
    public void onClick(View view) {
        BaseAdActivity a = (BaseAdActivity)getActivity();
        if (a == null) return;

        // Both buttons act the same way: they hide themselves and save the current settings.
        // Neither changes any checkbox state here.
        if (view.getId() == R.id.button_selectall
                || view.getId() == R.id.button_selectnone) {
            ((Button)a.findViewById(R.id.button_selectall)).setVisibility(View.GONE);
            ((Button)a.findViewById(R.id.button_selectnone)).setVisibility(View.GONE);
            new SaveSettingsTask((BaseAdActivity)a, this).execute2();
        }

        if (view.getId() == R.id.button_testCmp) {

            if (AppSession.online) {
                ComdroidApplication app =
                        (ComdroidApplication)((BaseAdActivity)a).getApplication();
                if (app == null) return;

                // For language index 4 the consent form is not loaded at all. The button also does
                // nothing when offline or when the application or its adapter is null.
                if (AppSession.getLanguageIndex() != 4) {


                    ConsentManager consMan = app.getInterstitialAdapter();
                    if (consMan == null) return;
                    consMan.loadConsentForm(true, getActivity());

                    Logging.Write("BLA", "HERE");

                }
            }

        }


        if (view.getId() == R.id.button_removeData) {
            ComunioDialogFragment.createRetryDialog((BaseAdActivity) a).show();
        }

        if (view.getId() == R.id.button_privacy) {
            new TrackedLinkStarter(a,
                    "https://www.comunio.de/infos/privacyPolicy", -1).start();
        }
    }

    /**
     * Fetches the notification settings off the UI thread, shows the loader while the fetch runs,
     * and builds the checkbox sections afterwards.
     */
    private static class LoadSettingsTask extends ActivityFragmentTask {
        public LoadSettingsTask(BaseAdActivity a, SettingsFragment f) {
            super(a,f);
        }

        @Override
        protected Void doInBackground(Void... params) {
            BaseAdActivity a = getActivity();
            SettingsFragment f = (SettingsFragment)getFragment();
            if (a == null || f == null) return null;

            // Writes straight into the fragment's field from the background thread; a null result
            // leads to the "not available" path in onPostExecute.
            f.settings = ComdroidApi.fetchNotifications();

            if (f.settings != null) {
                boolean changed = false;

                // currentUser is read without a null check; onStart starts this task only when it
                // is non-null.
                if (AppSession.currentUser.getStatus() == 0
                        && !AppSession.needsLogin()) {
                    // status 0: switch off every notification except index 8
                    for (int i = 0; i < 14; i++) {
                        if (i == 8) continue;
                        // setEnabled returns whether the value actually changed, and the OR
                        // collects that across all indices. For example, if only index 3 was on,
                        // changed ends up true and exactly one save follows.
                        changed |= f.settings.setEnabled(i, false);
                    }
                }

                if (changed) ComdroidApi.saveNotifications(f.settings);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            AppCompatActivity a = getActivity();
            SettingsFragment f = (SettingsFragment)getFragment();
            if (a == null || f == null) return;
            // The container stays hidden while loading, so its controls are not touched before
            // settings exist.
            a.findViewById(R.id.loader).setVisibility(View.VISIBLE);
            a.findViewById(R.id.lin_settingscontainer).setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void v) {
            AppCompatActivity a = getActivity();
            SettingsFragment f = (SettingsFragment)getFragment();
            if (a == null || f == null) return;
            a.findViewById(R.id.loader).setVisibility(View.GONE);
            a.findViewById(R.id.lin_settingscontainer).setVisibility(View.VISIBLE);

            // When the fetch failed, a message is shown in the container and the select controls
            // are hidden.
            if (f.settings == null) {
                ((TextView)a.findViewById(R.id.lin_settingscontainer)).setVisibility(View.VISIBLE);
                ((TextView)a.findViewById(R.id.lin_settingscontainer)).setText("notifications currently not available");
                a.findViewById(R.id.lin_settingsControl).setVisibility(View.GONE);
            } else {
                // build UI
                for (int rank = 0; rank < 3; rank++) {
                    ViewGroup cont;
                    int iteration = 0;
                    if (rank == 0) cont = a.findViewById(R.id.lin_notifications_highlights);
                    else if (rank == 1) {
                        cont = a.findViewById(R.id.lin_notifications_market);
                        iteration = 1;
                    } else {
                        cont = a.findViewById(R.id.lin_notifications_vip);
                        iteration = 2;
                    }
                    // Cleared first because the task runs on every onStart; without this, each
                    // visit would append duplicate rows.
                    cont.removeAllViews();

                    // In the market section, status-0 users get a license listener on the extend
                    // button; for everyone else the extend area is hidden.
                    if (rank == 1) {
                        if (AppSession.currentUser.getStatus() == 0 && !AppSession.needsLogin()) {
                            Button b = a.findViewById(R.id.notifications_extendView);
                            b.setOnClickListener(new LicenseClickListener(a));
                        } else {
                            ViewGroup vg = a.findViewById(R.id.lin_notifications_extend);
                            vg.setVisibility(View.GONE);
                        }
                    }

                    // Index 13 is only offered when the community has the buyout clause. The load
                    // task still covers all 14 indices.
                    int count = 13;
                    if (AppSession.currentUser.getExtras().hasBuyoutClause) count = 14;
                    // i walks the notification indices, while j counts only the rows added to this
                    // section, so stripes alternate within each section. For example, if indices 2
                    // and 5 are level 1, they get the even and then the odd background.
                    for (int i = 0, j = 0; i < count; i++) {
                        if (NotificationSettings.defaultLevels[i] != iteration) continue;
                        CheckBox cb = new CheckBox(a);
                        cb.setChecked(f.settings.isEnabled(i));
                        cb.setText(NotificationSettings.labelResIds[i]);
                        // The 10000 offset lets onCheckedChanged recover the index from the view
                        // id.
                        cb.setId(10000+i);
                        if (j % 2 == 0) cb.setBackgroundResource(R.drawable.text_background_even);
                        else cb.setBackgroundResource(R.drawable.text_background_odd);
                        // The listener is attached after setChecked, so setting the initial state
                        // does not mark anything as changed.
                        cb.setOnCheckedChangeListener(f);
                        // Rows above the user's status are not clickable unless a login is needed.
                        // For example, a status-1 user cannot toggle level-2 rows.
                        if (AppSession.currentUser.getStatus() < iteration && !AppSession.needsLogin())
                            cb.setClickable(false);
                        cont.addView(cb);
                        j++;
                    }

                    // Runs on every rank pass, and the result is the same each time: non-pro users
                    // never see the vip section or its heading.
                    if (!AppSession.currentUser.proPlayer) {
                        a.findViewById(R.id.lin_notifications_vip).setVisibility(View.GONE);
                        a.findViewById(R.id.textview_notifications_vip).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Uploads the fragment's current settings in the background, with the loader shown while the
     * upload runs.
     */
    private static class SaveSettingsTask extends ActivityFragmentTask {
        public SaveSettingsTask(BaseAdActivity a, SettingsFragment f) {
            super(a,f);
        }

        @Override
        protected Void doInBackground(Void... params) {
            SettingsFragment f = (SettingsFragment)getFragment();
            if (f != null) ComdroidApi.saveNotifications(f.settings);
            return null;
        }

        @Override
        protected void onPreExecute() {
            AppCompatActivity a = getActivity();
            if (a == null) return;

            a.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void v) {
            AppCompatActivity a = getActivity();
            if (a == null) return;

            a.findViewById(R.id.loader).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings layout is nested inside the base layout's middle container.
        View v = inflater.inflate(R.layout.activity_base_nature, container, false);
        inflater.inflate(R.layout.fragment_settings, (ViewGroup)v.findViewById(R.id.lin_middlecontainer));

        Button b1 = (Button)v.findViewById(R.id.button_selectall);
        b1.setOnClickListener(this);
        // Hidden until a notification checkbox is toggled.
        b1.setVisibility(View.GONE);

        Button b2 = (Button)v.findViewById(R.id.button_selectnone);
        b2.setOnClickListener(this);
        b2.setVisibility(View.GONE);

        AccountDatabase db = new AccountDatabase(getActivity());

        CheckBox myFallbackInfonline = v.findViewById(R.id.myswitch_infonline);
        // The stored value is applied before the listener is attached, so restoring it does not
        // activate or deactivate anything.
        myFallbackInfonline.setChecked(db.getInfonlineValue() > 0);
        AppSession.detectLanguage();

        // This switch is hidden but still wired to onCheckedChanged.
        myFallbackInfonline.setVisibility(View.GONE);
        myFallbackInfonline.setOnCheckedChangeListener(this);

        CheckBox myFallbackMatomo = v.findViewById(R.id.myswitch_matomo);
        myFallbackMatomo.setChecked(db.getMatomoValue() > 0);
        myFallbackMatomo.setOnCheckedChangeListener(this);

        db.close();

        Button cmpButton = (Button)v.findViewById(R.id.button_testCmp);

        cmpButton.setOnClickListener(this);

        // Hidden offline; onClick repeats the online check in case the state changes after the
        // view is built.
        if (!AppSession.online) cmpButton.setVisibility(View.GONE);


        Button privB = v.findViewById(R.id.button_privacy);
        privB.setOnClickListener(this);

        Button removeB = v.findViewById(R.id.button_removeData);
        removeB.setOnClickListener(this);

        return v;
    }
}
