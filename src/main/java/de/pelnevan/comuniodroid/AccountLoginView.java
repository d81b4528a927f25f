/*
 * Builds the login form shown by the account activity and, on construction, replaces any signed-in
 * user with a fresh AccountInfo in the shared AppSession, which the form then edits directly. The
 * starting domain depends on the international flag or the language code. The domain button opens
 * a chooser whose result comes back through handleChooserResult, which rewrites the session
 * domain, the button text and the league info. Toggling the accept checkbox enables or disables
 * the login button. Login copies the typed name, password and button domain into the session user
 * and hands over to the activity, while cancel and recover call the activity's onResume instead.
 */
package de.pelnevan.comuniodroid;

import account.AccountInfo;
import account.DomainSettings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

class AccountLoginView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private final LinearLayout view;
	/**
	 * Starts true; each of the three buttons handled in onClick sets it to false.
	 */
	public boolean proceed = true;
	private final ActivityAccount activity;

	private final Button domainButton;
	private final TextView infoText;

	public AccountLoginView (ActivityAccount activity, boolean loginIntl)
	{
		this.activity = activity;
		view = (LinearLayout)View.inflate(activity, R.layout.accountlogin, null);

		View.OnClickListener listener = this;
		
		Button login = (Button)view.findViewById (R.id.alog_login);
        Button cancel = (Button)view.findViewById (R.id.alog_cancel);
        Button recover = (Button)view.findViewById (R.id.alog_forgot);
		domainButton = (Button)view.findViewById (R.id.alog_account_country);

		infoText = (TextView)view.findViewById(R.id.alog_info);

		// Default domain, kept when loginIntl is false and the language code starts with neither
		// "es" nor "tr"; for example, the code "es-ES" picks the Spanish domain.
		String domain = "www.comunio.de";
		
		if (loginIntl)
        {
			domain = "www.comunio.com";
		}
		else
        {
            if (AppSession.languageCode.startsWith("es")) {
                domain = "www.comunio.es";
            }
            else if (AppSession.languageCode.startsWith("tr")) {
                domain = "www.comunio.com.tr";
            }
        }

		// An existing session user is logged out through the API before it is replaced below.
		if (AppSession.currentUser != null)
        {
			ComdroidApi.logout(activity, false);

		}
		
		// From here on, the form reads and writes AppSession.currentUser itself rather than
		// keeping its own copy.
		AppSession.currentUser = new AccountInfo ();

		AppSession.currentUser.setDomain(domain);
		DomainSettings settings = new DomainSettings();

		domainButton.setText(AppSession.currentUser.getDomain());

		// The info line shows the league name that DomainSettings maps the domain to;
		// handleChooserResult repeats these two updates after a new choice.
		infoText.setText(settings.getLeagueName(AppSession.currentUser.getDomain()));

		login.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
		recover.setOnClickListener(listener);

        domainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActivityChooseFromList.class);
                intent.putExtra("choices", 2);
                // Request code 0 is the only one handleChooserResult accepts.
                activity.startActivityForResult(intent, 0);
            }
        });

        CheckBox checkBox = (CheckBox)view.findViewById(R.id.alog_accept);

        checkBox.setOnCheckedChangeListener(this);

	}
	public LinearLayout getView ()
    {
		return view;
	}

	/**
	 * Ignores results when there is no session user, when the result is not OK, or when the
	 * request code is not 0. The "choice" extra becomes both the session domain and the button
	 * text, and the login handler later reads the domain back from that text.
	 */
	public void handleChooserResult (int req, int res, Intent i)
    {
        if (AppSession.currentUser == null)
            return;

        if (res == Activity.RESULT_OK && req == 0)
        {
            DomainSettings settings = new DomainSettings();

            AppSession.currentUser.setDomain(i.getStringExtra("choice"));
            domainButton.setText(AppSession.currentUser.getDomain());

            infoText.setText(settings.getLeagueName(AppSession.currentUser.getDomain()));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Looked up through the activity rather than this form's view, so it is found only while
        // the form is part of the activity's layout.
        Button proceedBtn = (Button)activity.findViewById (R.id.alog_login);

        proceedBtn.setEnabled(b);
    }

    @Override
	public void onClick(View view) {
		
		// The three id checks are independent, and a click matches at most one of them.
		if (view.getId() == R.id.alog_cancel)
        {
			proceed = false;
			activity.onResume();
		}

		if (view.getId () == R.id.alog_forgot)
        {
            Uri rurl = null;

            if (AppSession.currentUser != null && AppSession.currentUser.getDomain () != null)
            {
                rurl = Uri.parse("https://" + AppSession.currentUser.getDomain() + "/" +
                        "account/recover/username");

                // On the winter host, a fixed recovery page replaces the per-domain URL.
                if (AppSession.isWinterHost())
                {
                    rurl = Uri.parse("https://www.wintercomunio.com/recoverPassword.phtml");

                }

                if (rurl != null)
                {
                    Intent wbintent = new Intent(Intent.ACTION_VIEW, rurl);

                    activity.startActivity(wbintent);
                }
            }
			
			// Runs even when no domain was set and nothing was opened.
			proceed = false;
			activity.onResume();

		}

		if (view.getId() == R.id.alog_login)
        {
			proceed = false;

            // Covers the case where the session user was cleared after construction.
            if (AppSession.currentUser == null)
            {
                AppSession.currentUser = new AccountInfo();
            }

			TextView name = (TextView)this.view.findViewById(R.id.alog_username);

			// Name and password are trimmed, so surrounding spaces never reach the session user.
			AppSession.currentUser.setUsername(name.getText().toString().trim());

			name = (TextView)this.view.findViewById(R.id.alog_password);
			AppSession.currentUser.setPassword(name.getText().toString().trim());

            // The button text is kept equal to the chosen domain by the constructor and by
            // handleChooserResult.
            AppSession.currentUser.setDomain(domainButton.getText().toString());

			if (AppSession.currentUser.getDomain().endsWith(".de"))
            {
				Logging.Write("comaccountloginview","i need to check your license");
			}

			// SplashScreen reads this same key: once it is false, later starts load the stored
			// account and initialize analytics.
			activity.getSharedPreferences("localPreferences", 0).edit().putBoolean("isFirstRun2", false).apply();

			activity.handleSelectedAccount(true);
		}

	}
}
