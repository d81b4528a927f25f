/*
 * Collects a new user's details and a community choice, then registers the account through
 * background tasks that share the activity's state. onCreate picks a default domain, wires the
 * listeners, applies Existing mode through onClick and creates the registration object. The
 * register button copies the form into that object and, by mode, starts RegisterTask directly,
 * LoginTask (which checks an invitation code and then chains RegisterTask) or CommunitySearchTask.
 * The search result comes back through ActivityChooseFromList into onActivityResult with request
 * code 1. The tasks report through the shared errorMessage field, and a successful registration
 * returns username, password and domain as the activity result.
 */
package de.pelnevan.comuniodroid;

import account.AnalyticsWrapper;
import account.CommunityInfo;
import account.DomainSettings;
import account.MessageDialogFragment;

import app.bookmaker.CommunityRegistration;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the UI aspects of registering a new Comunio account.
 * The user can:
 *	- create a new account together with a new community
 *	- join an existing community, using the invitation code for a private one
 *	- become member of a random public/open community 
 */
public class ActivityCreateAccount extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Set by the mode buttons and by a list choice; the register handler branches on it, and None
	 * is handled only by the default branch there.
	 */
	enum AccountMode {
		None,
		New,
		Existing,
		Random
	}

	/**
	 * Created in onCreate and shared by reference with RegisterTask and LoginTask, which fill in
	 * the community fields before submitting.
	 */
	private CommunityRegistration registration = null;
	private ActivityCreateAccount.AccountMode accountMode = ActivityCreateAccount.AccountMode.Existing;
	/**
	 * Written by the background tasks and read when their dialogs close; RegisterTask treats the
	 * text "ok" (any case) as success and anything else as a message to show.
	 */
	private String errorMessage = "";
    /**
     * Host used for search and registration; set from the language in onCreate, from the location
     * chooser, or replaced per task by an invitation link's host.
     */
    private String domain = "www.comunio.de";
	/**
	 * Last community taken from the search list; the register handler compares its name with the
	 * typed name to decide between searching again and using it.
	 */
	private CommunityInfo community = new CommunityInfo();

    /**
     * All three mode buttons are reset to a white multiply filter, which leaves their colours
     * unchanged, and only the chosen one gets 0xFFFFFF00, which zeroes the blue channel and tints
     * it yellow.
     */
    private void highlightModeButton(int buttonId) {
		((Button)findViewById(R.id.btnModeNew)).getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		((Button)findViewById(R.id.btnModeJoin)).getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		((Button)findViewById(R.id.btnModeExisting)).getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		Button btn = (Button)findViewById(buttonId);
		if (btn != null) {
			btn.getBackground().setColorFilter(0xFFFFFF00, PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is the location chooser and request 1 the community chooser; OK results with
		// any other code are ignored, and non-OK results go to the superclass.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0: {
					String choice = data.getStringExtra("choice");
					domain = choice;
					((Button)findViewById(R.id.btnLocation)).setText(domain);
					break;
                }
				case 1: {
					// returning results from ActivityChooseFromList
					int selected = data.getIntExtra("choiceNumber", -1);
					// A missing choiceNumber gives -1, so no community is copied; the mode and
					// name field below are still updated.
					if (selected >= 0 && AppSession.statusList != null) {
						community = AppSession.statusList.get(selected).copy();
						if (!AppSession.statusList.get(selected).open)
							community.description = "";
						else
							community.description = "";
						// A private community needs its invitation code, which is read from the
						// invitation-code field at registration time.
						if (!AppSession.statusList.get(selected).open) {
							findViewById(R.id.rowInvitationCode).setVisibility(View.VISIBLE);
						} else
							findViewById(R.id.rowInvitationCode).setVisibility(View.GONE);
					}
					accountMode = AccountMode.Existing;
					((EditText)findViewById(R.id.editCommunityName)).setText(community.name);
					break;
				}
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		((Button)findViewById(R.id.btnRegisterUser)).setEnabled(checked);
	}

	@Override
	public void onClick(View v) {
		String name;
		String password;
		String invite;
		switch(v.getId()) {
			case R.id.btnCancel:
				// Clears the online flag and the session before closing, so nothing from this
				// attempt remains.
				ComdroidApi.online = false;
				AppSession.resetSession(this);
				finish();
				break;
			case R.id.btnLocation: {
				Intent intent = new Intent(this, ActivityChooseFromList.class);
				intent.putExtra("choices", 2);
				// Request code 0 routes the chosen domain to case 0 of onActivityResult.
				startActivityForResult(intent, 0);				
				break;
			}
			case R.id.btnModeNew:
				accountMode = AccountMode.New;
				// Each mode button sets the mode, shows only the rows that mode needs and clears
				// the name and code fields; Random instead fills the name with the any-community
				// text.
				highlightModeButton(v.getId());
				((TableRow)findViewById(R.id.rowInvitationCode)).setVisibility(View.GONE);
				((TableRow)findViewById(R.id.rowRegisterAck)).setVisibility(View.VISIBLE);
				((TableRow)findViewById(R.id.rowIsPrivate)).setVisibility(View.GONE);
				((TableRow)findViewById(R.id.rowHasCommunity)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.textWarning)).setText(R.string.registration_info);
				((EditText)findViewById(R.id.editCommunityName)).setText("");
				((EditText)findViewById(R.id.editInvitationCode)).setText("");
				break;
			case R.id.btnModeExisting:
				accountMode = AccountMode.Existing;
				highlightModeButton(v.getId());
				findViewById(R.id.rowInvitationCode).setVisibility(View.VISIBLE);
				findViewById(R.id.rowRegisterAck).setVisibility(View.GONE);
				findViewById(R.id.rowIsPrivate).setVisibility(View.VISIBLE);
				findViewById(R.id.rowHasCommunity).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textWarning)).setText(R.string.registration_info);
				((EditText)findViewById(R.id.editCommunityName)).setText("");
				((EditText)findViewById(R.id.editInvitationCode)).setText("");
				break;
			case R.id.btnModeJoin:
				accountMode = AccountMode.Random;
				highlightModeButton(v.getId());
				findViewById(R.id.rowInvitationCode).setVisibility(View.GONE);
				findViewById(R.id.rowRegisterAck).setVisibility(View.GONE);
				findViewById(R.id.rowIsPrivate).setVisibility(View.GONE);
				findViewById(R.id.rowHasCommunity).setVisibility(View.GONE);
				((TextView)findViewById(R.id.textWarning)).setText(R.string.registration_info);
				((EditText)findViewById(R.id.editCommunityName)).setText(R.string.any_community);
				((EditText)findViewById(R.id.editInvitationCode)).setText("");
				break;
			case R.id.btnRegisterUser:
				registration.setUsername(((TextView)findViewById(R.id.editUserName)).getText().toString());
				registration.setFirstName(((TextView)findViewById(R.id.editFirstName)).getText().toString());
				registration.setSurname(((TextView)findViewById(R.id.editLastName)).getText().toString());
				registration.setEmail(((TextView)findViewById(R.id.editEmail)).getText().toString());
				registration.setPassword(((TextView)findViewById(R.id.editPassword)).getText().toString());
				registration.setPasswordRepeat(((TextView)findViewById(R.id.editPasswordConfirm)).getText().toString());
				// The current domain is the default account name; LoginTask may replace it with
				// the host from an invitation link.
				registration.setAccountName(domain);
				name = ((EditText) findViewById(R.id.editCommunityName)).getText().toString();
				password = ((EditText) findViewById(R.id.editInvitationCode)).getText().toString();
				invite = ((EditText) findViewById(R.id.editDeepLink)).getText().toString();

				int pos = ((Spinner)findViewById(R.id.spinnerIsPrivate)).getSelectedItemPosition();
				// Spinner position 0 means private; any other position means open.
				boolean isPrivate = pos == 0;

				// Random mode needs no name; the other modes need either a community name or an
				// invitation link.
				if (name.length() == 0 && invite.length() == 0 && accountMode != AccountMode.Random) {
					MessageDialogFragment.showDialog(this, "Choose a Community Name");
					return;
				}

				switch (accountMode) {
					case New:
						if (isPrivate) {
							registration.setCommunityType("newPrivate");
						}
						else {
							registration.setCommunityType("newOpen");
						}
						registration.setCommunityName(name);
						new RegisterTask(this).execute();
						break;
					case Existing:
						// situation 1: an invitation link was entered
						int id = 0;
						String code = "";
						if (invite.length() > 0) {
							// For a link whose path is /registration/123/abc the segments are
							// registration, 123 and abc, giving id 123 and code abc; a non-numeric
							// id becomes 0.
							Uri uri = Uri.parse(invite);
							// This local holds the link's host and hides the domain field inside
							// this block.
							String domain = uri.getHost();
							List<String> segments = uri.getPathSegments();
							if (segments.size() >= 3 && segments.get(0).equalsIgnoreCase("registration")) {
								String s = segments.get(1);
								code = segments.get(2);
								try {
									id = Integer.parseInt(s);
								} catch (NumberFormatException nfe) {
									id = 0;
								}
							}
							DomainSettings settings = new DomainSettings();
							// The link is used only if its host is a key of DomainSettings and
							// both id and code were found; otherwise handling falls through to the
							// name-based path below.
							if (domain != null && settings.containsKey(domain) && id != 0 && code.length() > 0) {
								registration.setCommunityType("existingPrivate");
								new LoginTask(this, id, code, domain).execute();
								// Leaves the mode switch so the name search is skipped.
								break;
							}
						}
						if (name.compareTo(community.name) != 0) {
							// situation 2: search for communities matching the entered name
							new CommunitySearchTask(this, name).execute();
						} else {
							if (community.open) {
								registration.setCommunityType("existingOpen");
								registration.setCommunityId(community.position);
								registration.setCommunityName(community.name);
								new RegisterTask(this).execute();
							}
							else {
								registration.setCommunityType("existingPrivate");
								// For a private community the typed invitation code is passed as
								// the task's name argument and later stored as the community
								// password.
								new LoginTask(this, community.position, password, registration.getAccountName()).execute();
							}
						}
						break;
					case Random:
						registration.setCommunityType("existingOpenRandom");
						new RegisterTask(this).execute();
						break;
					default:
						// no account mode selected
						SharedPreferences prefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
						// With no mode selected nothing is registered; only the isFirstRun2
						// preference is cleared.
						prefs.edit()
								.putBoolean("isFirstRun2", false)
								.apply();
				} // switch
				break;
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {

		getWindow().getDecorView();
		super.onCreate(icicle);

		setContentView(R.layout.create_account);

        // set domain based on app settings (language mainly)
        // saves user having to choose a domain
        if (AppSession.languageCode.startsWith("es"))
            domain = "www.comunio.es";
        else
            domain = "www.comunio.de";

		// The special extra overrides the language-based domain chosen above.
		boolean showSpecial = getIntent().getBooleanExtra("special", false);
		if (showSpecial) {
		    domain = "www.comunio.com";
        }

		((Button)findViewById(R.id.btnModeNew)).setOnClickListener(this);
		((Button)findViewById(R.id.btnModeJoin)).setOnClickListener(this);
		((Button)findViewById(R.id.btnModeExisting)).setOnClickListener(this);
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(this);
		((Button)findViewById(R.id.btnRegisterUser)).setOnClickListener(this);
		Button btnLocation = (Button)findViewById(R.id.btnLocation);
		btnLocation.setOnClickListener(this);
		btnLocation.setText(domain);
		
		AnalyticsWrapper.onActivityStart(this);
		// Result 0 is RESULT_CANCELED, so leaving without a successful registration reports
		// cancellation.
		setResult(0);
		
		// select the existing community mode by default
		onClick(findViewById(R.id.btnModeExisting));

		CheckBox accept = (CheckBox)findViewById(R.id.checkAccept);
		accept.setOnCheckedChangeListener(this);

		// initiate registration object
		registration = new CommunityRegistration();
	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Called when the activity is no longer visible
	 */
	@Override
	public void onStop() {
		AnalyticsWrapper.onActivityStop(this);
		super.onStop();
	}
	

	/**
	 * Searches communities by name in the background and hands the match list to the chooser or
	 * straight to onActivityResult.
	 */
	private static class CommunitySearchTask extends DialogTask {

		String communityName;

		CommunitySearchTask(ActivityCreateAccount parent, String name) {
			super(parent);
			communityName = name;
		}

		@Override
		public void dismissDialog(Void result) {
            super.dismissDialog(result);
            // check for null, may be destroyed meanwhile
            final ActivityCreateAccount owner = (ActivityCreateAccount) getActivity();
            if (owner == null) {
				return;
			}
			// A null AppSession.statusList is taken as a failed search, and the text left in
			// errorMessage is shown.
			if (AppSession.statusList != null) {
				if (AppSession.statusList.size() > 1) {
					Intent intent = new Intent(owner, ActivityChooseFromList.class);
					intent.putExtra("choices", 3);
					intent.putExtra("custom", AppSession.toStringArray());
					owner.startActivityForResult(intent, 1);
				}
				else {
					// no selection possible or necessary
					Intent intent = new Intent();
					intent.putExtra("choiceNumber", 0);
					owner.onActivityResult(1, RESULT_OK, intent);
				}
			}
			else {
				MessageDialogFragment.showDialog(owner, owner.errorMessage);
			}
        }

		protected Void searchCommunity(Void ... params) {
			final ActivityCreateAccount owner = (ActivityCreateAccount) getActivity();
			if (owner == null) {
				return null;
			}
			// Runs off the UI thread; it reads the activity's current domain and passes 20 along
			// with the typed name.
			owner.errorMessage = ComdroidApi.searchCommunities(owner.domain, communityName, 20);
			return null;
		}

		@Override
		protected Void doInBackground(Void ... params) {
			return searchCommunity(params);
        }		

		@Override
		public void onPostExecute(Void result) {
			dismissDialog(result);
        }
	}

	/**
	 * Submits the filled registration and, on success, returns the credentials to the caller and
	 * finishes the activity.
	 */
	private static class RegisterTask extends DialogTask {
		CommunityRegistration registration;

		public RegisterTask(ActivityCreateAccount parent) {
			super(parent);
			// Keeps the same object, so changes made by LoginTask before this task starts are
			// submitted too.
			registration = parent.registration;
		}

		@Override
		public void dismissDialog(Void result) {
			super.dismissDialog(null);
			// check for null, may be destroyed meanwhile
			final ActivityCreateAccount owner = (ActivityCreateAccount) getActivity();
			if (owner == null || owner.isFinishing()) {
				return;
			}
			if (!owner.errorMessage.equalsIgnoreCase("ok")) {
				MessageDialogFragment.dismissDialog(owner);
				// A reply starting with this text opens an action dialog for the account's domain
				// instead of the plain failure dialog.
				if (owner.errorMessage.startsWith("This is a PRO community. Select PRO")) {
					String message = owner.getString(R.string.create_next_step, registration.getAccountName());
					ComunioDialogFragment.createActionDialog(owner, registration.getAccountName(), message).show();
				} else
					ComunioDialogFragment.createTextDialog(owner, owner.getString(R.string.registration_failed), owner.errorMessage, false).show();
				return;
			}
			// Success path: the caller receives username, password and domain and this activity
			// closes.
			Intent intent = new Intent();
			intent.putExtra("username", registration.getUsername());
			intent.putExtra("password", registration.getPassword());
			intent.putExtra("domain", registration.getAccountName());
			owner.setResult(RESULT_OK, intent);
			owner.finish();
		}

		protected Void registerUser(Void... params) {
			final ActivityCreateAccount owner = (ActivityCreateAccount) getActivity();
			if (owner == null) {
				return null;
			}
			// The account name falls back to the activity's current domain when none is set.
			if (registration.getAccountName() == null || registration.getAccountName().length() == 0)
				registration.setAccountName(owner.domain);
			owner.errorMessage = ComdroidApi.registerUser(owner, registration);
			AnalyticsWrapper.trackGameAction(owner, "aRegisterUser");
			// The call's result text is only logged here; the outcome is judged later from
			// errorMessage.
			if (AppSession.currentUser == null)
				Logging.Write("Register", "Register not successful " + owner.errorMessage);
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return registerUser(params);
		}

		@Override
		public void onPostExecute(Void result) {
			dismissDialog(result);
		}
	}


	/**
	 * Checks a community id and invitation code against a domain, copies the community details
	 * into the registration and then chains a RegisterTask.
	 */
	private static class LoginTask extends DialogTask {
		final int accountId;
		final String accountName;
		final String domain;
		JSONObject response;
		boolean success;

		public LoginTask(ActivityCreateAccount parent, int id, String name, String domain) {
			super(parent);
			accountId = id;
			this.accountName = name;
			this.domain = domain;
			success = false;
			// The wait dialog is shown from the constructor, on the thread that creates the task,
			// before the background work starts.
			MessageDialogFragment.showDialog(parent, "please wait");
		}

		@Override
		public void dismissDialog(Void result) {
			final ActivityCreateAccount owner  = (ActivityCreateAccount) getActivity();
			if (owner == null)
				return;
			super.dismissDialog(null);
			if (!success)
				MessageDialogFragment.showDialog(owner, owner.errorMessage);
			else {
				// The domain and code given to this task become the account name and community
				// password used by the chained registration.
				owner.registration.setAccountName(domain);
				owner.registration.setCommunityPassword(accountName);
				new RegisterTask(owner).execute();
			}
		}

		protected Void login(Void... params) {
			final ActivityCreateAccount owner = (ActivityCreateAccount) getActivity();
			if (owner == null) {
				return null;
			}
			response = new JSONObject();
			// The returned flag is the starting verdict; it can still be cleared below by the
			// response content or by a JSON error.
			success = ComdroidApi.checkInvitationCode(domain, accountId, accountName, response);
			try {
				if (response.has("result")) {
					JSONObject result = response.getJSONObject("result");
					// A result without status, or with any status other than ok, fails the check;
					// its error text, if present, becomes the message shown later.
					if (!result.has("status") || !result.getString("status").equalsIgnoreCase("ok")) {
						success = false;
						if (result.has("error"))
							owner.errorMessage = result.getString("error");
					} else {
						// select community name and id from response
						if(result.has("private") && result.getString("private").equalsIgnoreCase("true"))
							owner.registration.setCommunityType("existingPrivate");
						else
							owner.registration.setCommunityType("existingOpen");
						// Id and name are copied only when present; otherwise the registration
						// keeps the values it already had.
						if(result.has("id"))
							owner.registration.setCommunityId(result.getInt("id"));
						if(result.has("name")) {
							owner.registration.setCommunityName(result.getString("name"));
                        }
					}
				}
			} catch (JSONException e) {
				// A malformed response counts as failure, and errorMessage keeps its earlier text.
				success = false;
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return login(params);
		}

		@Override
		public void onPostExecute(Void result) {
			dismissDialog(result);
		}
	}

}
