/*
 * Shows the current user's league administration settings as text fields and spinners, and sends
 * back the ones the user changed. onContentReady fills the views from the Setting objects in
 * AppSession.currentUser's extras. The setup helpers build the spinner adapters, and for users
 * without proPlayer they swap several spinners for a single disabled placeholder entry. When the
 * save button is clicked, collectSettings compares each view with its Setting and puts only
 * differing, enabled values into a JSONObject, which onClick hands to an AsyncUserAction. The
 * views must be filled by onContentReady before a save, because the comparison uses the spinners'
 * current positions.
 */
package app.fragments;

import de.pelnevan.comuniodroid.R;

import app.bookmaker.Setting;
import app.bookmaker.TrackedLinkStarter;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import account.AsyncUserAction;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import de.pelnevan.comuniodroid.ActivityInviteFriends;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the save, invite and voting buttons registered in onCreateView;
 * onClick tells them apart by view id.
 */
public class AdminSettingsFragment extends BaseFragment implements View.OnClickListener {

	public AdminSettingsFragment() {
		super();

		this.pageIndex = R.id.NavAdminSettings;
	}

	/**
	 * Leaves the screen untouched if the activity is gone or finishing, or if there is no user or
	 * no extras to show.
	 */
	@Override
	public void onContentReady() {
		BaseAdActivity baseActivity = (BaseAdActivity) getActivity();
		if( baseActivity == null || baseActivity.isFinishing() ) {
			return;
		}

		if( AppSession.currentUser == null || AppSession.currentUser
				.getExtras() == null ) {
			return;
		}

		// The league id view also serves as a check that the admin layout is present; without it
		// nothing else is filled.
		TextView playerCount =
				(TextView) baseActivity.findViewById( R.id.AdminLeagueID );
		if( playerCount == null ) {
			return;
		}
		// number_format turns the numeric league id into display text.
		playerCount.setText(
				getString( R.string.number_format, AppSession.currentUser
						.getExtras().id ) );

		((TextView) baseActivity.findViewById( R.id.AdminCommunityName ))
				.setText( AppSession.currentUser
						.getExtras().name );

		((TextView) baseActivity.findViewById( R.id.AdminDescription ))
				.setText( AppSession.currentUser
						.getExtras().description );

		// Localized spinners take their labels from a string array that the Setting itself
		// selects; see setupLocalizedSpinner.
		setupLocalizedSpinner( baseActivity,
				R.id.AdminNewMembersGet,
				AppSession.currentUser
						.getExtras().newMembersSetting );

		setupLocalizedSpinner( baseActivity,
				R.id.AdminNextSeason,
				AppSession.currentUser
						.getExtras().nextSeasonSetting );

		setupLocalizedSpinner( baseActivity,
				R.id.AdminMaxCredit,
				AppSession.currentUser
						.getExtras().creditFactorSetting );

		((Spinner) baseActivity
				.findViewById( R.id.AdminLanguage ))
				.setSelection(
						AppSession.currentUser.getExtras().languageSetting
								.getSelectedIndex() );

		((Spinner) baseActivity
				.findViewById( R.id.AdminPrivateLeague ))
				.setSelection(
						AppSession.currentUser.getExtras().privateLeague
								.getSelectedIndex() );

		((Spinner) baseActivity
				.findViewById( R.id.AdminPublicTransfers ))
				.setSelection(
						AppSession.currentUser.getExtras().publicTransactionValues
								.getSelectedIndex() );

		// The three spinners just above get no adapter in this method, only a selection index.
		// setupSpinner sets both the adapter and the selection, and it blocks the spinner for free
		// users.
		setupSpinner( baseActivity,
				R.id.AdminSecondHighestBid,
				R.array.ComsettingsSecondHighest,
				AppSession.currentUser.getExtras().secondHighestOffers
						.getSelectedIndex() );

		setupSpinner( baseActivity,
				R.id.AdminSalaries,
				R.array.ComsettingsBoolean,
				AppSession.currentUser.getExtras().salaries
						.getSelectedIndex() );

		((Spinner) baseActivity.findViewById( R.id.AdminCommunityClosed ))
				.setSelection(
						AppSession.currentUser.getExtras().locked.getSelectedIndex() );

		setupSpinner( baseActivity,
				R.id.AdminBarterDeals,
				R.array.ComsettingsBoolean,
				AppSession.currentUser.getExtras().tradableChange.getSelectedIndex() );

		setupChoiceSpinner( baseActivity,
				R.id.AdminNumberDaysExpire,
				AppSession.currentUser
						.getExtras().maxDaysOffersPending );

		setupChoiceSpinner( baseActivity,
				R.id.AdminNumberDaysExpireMember,
				AppSession.currentUser
						.getExtras().maxDaysOffersPendingUsers );

		// setSpinnerEnabled must come after the setup call. For free users it replaces the adapter
		// just built with the placeholder entry and disables the spinner, which makes
		// putSpinnerValue skip it on save.
		setSpinnerEnabled( baseActivity, R.id.AdminNumberDaysExpireMember );

		setupChoiceSpinner( baseActivity,
				R.id.AdminNumberOfferedByComputer,
				AppSession.currentUser
						.getExtras().tradablesOnExchangeMarket );

		setupChoiceSpinner( baseActivity,
				R.id.AdminNumberMaxPlayersOnMarket,
				AppSession.currentUser
						.getExtras().playersTradablesOnExchangeMarket );

		setupChoiceSpinner( baseActivity,
				R.id.AdminMaxPlayersInSquad,
				AppSession.currentUser
						.getExtras().maxTradablesPerUser );

		setSpinnerEnabled( baseActivity, R.id.AdminMaxPlayersInSquad );

		setupChoiceSpinner( baseActivity,
				R.id.AdminPlayersOfOneClub,
				AppSession.currentUser
						.getExtras().playersMemberPerClub );

		setSpinnerEnabled( baseActivity, R.id.AdminPlayersOfOneClub );

		setupChoiceSpinner( baseActivity,
				R.id.AdminKeepPlayerDays,
				AppSession.currentUser
						.getExtras().salesBan );

		setupChoiceSpinner( baseActivity,
				R.id.AdminKeepPlayerDaysBetweenMembers,
				AppSession.currentUser
						.getExtras().salesBanProOffers );

		setSpinnerEnabled( baseActivity, R.id.AdminKeepPlayerDaysBetweenMembers );

		((Spinner) baseActivity
				.findViewById( R.id.AdminNewMembersGet ))
				.setSelection(
						AppSession.currentUser.getExtras().newMembersSetting
								.getSelectedIndex() );

		((Spinner) baseActivity
				.findViewById( R.id.AdminPriceForInjured ))
				.setSelection(
						AppSession.currentUser.getExtras().injuredOfferFactor
								.getSelectedIndex() );

		// This spinner only gets a selection before setSpinnerEnabled, so for pro users it keeps
		// whatever adapter it already has.
		setSpinnerEnabled( baseActivity, R.id.AdminPriceForInjured );

		((Spinner) baseActivity
				.findViewById( R.id.AdminMembershipFee ))
				.setSelection(
						AppSession.currentUser.getExtras().offerType
								.getSelectedIndex() );

		setSpinnerEnabled( baseActivity, R.id.AdminMembershipFee );

		((Spinner) baseActivity
				.findViewById( R.id.AdminBuyoutClauseEnable ))
				.setSelection(
						AppSession.currentUser.getExtras().buyoutClause
								.getSelectedIndex() );

		setSpinnerEnabled( baseActivity, R.id.AdminBuyoutClauseEnable );

		((Spinner) baseActivity
				.findViewById( R.id.AdminBuyoutClauseFactor ))
				.setSelection(
						AppSession.currentUser.getExtras().buyoutClauseFactor
								.getSelectedIndex() );

		setSpinnerEnabled( baseActivity, R.id.AdminBuyoutClauseFactor );

		((Spinner) baseActivity
				.findViewById( R.id.AdminBuyoutClauseTradelock ))
				.setSelection(
						AppSession.currentUser.getExtras().buyoutClauseDays
								.getSelectedIndex() );

		setSpinnerEnabled( baseActivity, R.id.AdminBuyoutClauseTradelock );

		// hasBuyoutClause decides whether the three buyout rows are shown at all; their spinners
		// are filled above either way.
		int hardcodedViewState =
				AppSession.currentUser.getExtras().hasBuyoutClause ? View.VISIBLE
						: View.GONE;
		baseActivity
				.findViewById( R.id.BuyoutRow1 )
				.setVisibility( hardcodedViewState );
		baseActivity
				.findViewById( R.id.BuyoutRow2 )
				.setVisibility( hardcodedViewState );
		baseActivity
				.findViewById( R.id.BuyoutRow3 )
				.setVisibility( hardcodedViewState );
	}

	/**
	 * For pro users, fills the spinner from the string array arrayRes, selects initialIndex and
	 * enables it. Other users see one disabled entry with the pro-only text at position 0, so the
	 * stored choice is not shown and the spinner is skipped when settings are collected.
	 */
	void setupSpinner( BaseAdActivity baseActivity,
					   int res,
					   int arrayRes,
					   int initialIndex ) {
		boolean proUser = AppSession.currentUser.proPlayer;
		Spinner theSpinner = (Spinner) baseActivity
				.findViewById( res );

		if( proUser ) {
			String[] values = baseActivity.getResources()
					.getStringArray( arrayRes );
			ArrayAdapter items = new ArrayAdapter( baseActivity, R.layout.admin_spinner_item, values );
			theSpinner.setAdapter( items );
			theSpinner.setSelection( initialIndex );
			theSpinner.setEnabled( true );
		} else {
			String[] distort = {baseActivity.getString( R.string.AdminProOnly )};
			ArrayAdapter custom = new ArrayAdapter( baseActivity, R.layout.admin_spinner_item, distort );
			theSpinner.setAdapter( custom );
			theSpinner.setSelection( 0 );
			theSpinner.setEnabled( false );
		}
	}

	/**
	 * Shorthand for putSpinnerValueOrForce without forcing; returns whether a value was written.
	 */
	boolean putSpinnerValue( BaseAdActivity baseActivity,
							 int spinnerRes,
							 Setting setting,
							 JSONObject collector ) throws JSONException {
		return putSpinnerValueOrForce( baseActivity, spinnerRes, setting,
				collector, false );
	}

	/**
	 * Writes the option at the spinner's selected position into collector under the Setting's key
	 * and returns true. Unless force is set, it writes nothing and returns false when the position
	 * equals the Setting's current index or the spinner is disabled; force bypasses both checks.
	 * Example: with a Setting index of 2, a spinner at position 2 gives false; a spinner moved to
	 * 4 puts getOption(4).
	 */
	boolean putSpinnerValueOrForce( BaseAdActivity baseActivity,
									int spinnerRes,
									Setting setting,
									JSONObject collector,
									boolean force ) throws JSONException {
		Spinner spinner = (Spinner) baseActivity.findViewById( spinnerRes );
		int select = spinner.getSelectedItemPosition();
		if( !force && (setting.getSelectedIndex() == select || !spinner.isEnabled()) ) {
			return false;
		}

		String result = setting.getOption( select );
		// The two expiry spinners send the position itself as a number, so position 3 is sent as
		// "3" instead of the option label.
		if( spinnerRes == R.id.AdminNumberDaysExpire || spinnerRes == R.id.AdminNumberDaysExpireMember ) {
			result = Integer.toString( select );
		}

		// "unlimited" is sent as an empty value, or as 0 for spinner R.id.AdminPlayersOfOneClub
		if( result.compareTo( "unlimited" ) == 0 ) {
			if( spinnerRes == R.id.AdminPlayersOfOneClub ) {
				result = "0";
			} else {
				result = "";
			}
		}

		// JSONObject.put replaces any earlier value under the same key, so the last write for a
		// key wins.
		collector.put( setting.getKey(), result );
		return true;
	}

	/**
	 * Builds the save payload from the views, holding only the fields that differ from the stored
	 * extras. Returns an empty object when the activity or user data is missing. On a
	 * JSONException it logs and returns whatever was gathered up to that point.
	 */
	JSONObject collectSettings() {
		JSONObject object = new JSONObject();

		BaseAdActivity baseActivity = (BaseAdActivity) getActivity();
		if( baseActivity == null || baseActivity.isFinishing()
				|| AppSession.currentUser == null || AppSession.currentUser.getExtras() == null ) {
			return object;
		}

		try {
			// Name and description are compared as text and sent only when they differ from the
			// stored values.
			TextView nameView = (TextView) baseActivity.findViewById( R.id.AdminCommunityName );
			if( nameView != null && nameView.getText() != null
					&& nameView.getText().toString().compareTo(
					AppSession.currentUser.getExtras().name ) != 0 ) {
				object.put( "name", nameView.getText().toString() );
			}

			TextView descriptionView = (TextView) baseActivity.findViewById( R.id.AdminDescription );
			if( descriptionView != null && descriptionView.getText() != null
					&& descriptionView.getText().toString().compareTo(
					AppSession.currentUser.getExtras().description ) != 0 ) {
				object.put( "description", descriptionView.getText().toString() );
			}

			// Each call adds its key only when the spinner was moved and is enabled; the boolean
			// results are not needed here.
			putSpinnerValue( baseActivity,
					R.id.AdminPrivateLeague,
					AppSession.currentUser
							.getExtras().privateLeague, object );

			putSpinnerValue( baseActivity,
					R.id.AdminNextSeason,
					AppSession.currentUser
							.getExtras().nextSeasonSetting, object );

			putSpinnerValue( baseActivity,
					R.id.AdminLanguage,
					AppSession.currentUser
							.getExtras().languageSetting, object );

			putSpinnerValue( baseActivity,
					R.id.AdminPublicTransfers,
					AppSession.currentUser
							.getExtras().publicTransactionValues, object );

			putSpinnerValue( baseActivity,
					R.id.AdminSecondHighestBid,
					AppSession.currentUser
							.getExtras().secondHighestOffers, object );

			putSpinnerValue( baseActivity,
					R.id.AdminSalaries,
					AppSession.currentUser
							.getExtras().salaries, object );

			putSpinnerValue( baseActivity,
					R.id.AdminCommunityClosed,
					AppSession.currentUser
							.getExtras().locked, object );

			putSpinnerValue( baseActivity,
					R.id.AdminBarterDeals,
					AppSession.currentUser
							.getExtras().tradableChange, object );

			putSpinnerValue( baseActivity,
					R.id.AdminNumberDaysExpire,
					AppSession.currentUser
							.getExtras().maxDaysOffersPending, object );

			putSpinnerValue( baseActivity,
					R.id.AdminNumberDaysExpireMember,
					AppSession.currentUser
							.getExtras().maxDaysOffersPendingUsers, object );

			putSpinnerValue( baseActivity,
					R.id.AdminNumberOfferedByComputer,
					AppSession.currentUser
							.getExtras().tradablesOnExchangeMarket, object );

			putSpinnerValue( baseActivity,
					R.id.AdminNumberMaxPlayersOnMarket,
					AppSession.currentUser
							.getExtras().playersTradablesOnExchangeMarket, object );

			putSpinnerValue( baseActivity,
					R.id.AdminMaxPlayersInSquad,
					AppSession.currentUser
							.getExtras().maxTradablesPerUser, object );

			putSpinnerValue( baseActivity,
					R.id.AdminPlayersOfOneClub,
					AppSession.currentUser
							.getExtras().playersMemberPerClub, object );

			putSpinnerValue( baseActivity,
					R.id.AdminKeepPlayerDays,
					AppSession.currentUser
							.getExtras().salesBan, object );

			putSpinnerValue( baseActivity,
					R.id.AdminKeepPlayerDaysBetweenMembers,
					AppSession.currentUser
							.getExtras().salesBanProOffers, object );

			putSpinnerValue( baseActivity,
					R.id.AdminNewMembersGet,
					AppSession.currentUser
							.getExtras().newMembersSetting, object );

			putSpinnerValue( baseActivity,
					R.id.AdminPriceForInjured,
					AppSession.currentUser
							.getExtras().injuredOfferFactor, object );

			putSpinnerValue( baseActivity,
					R.id.AdminMembershipFee,
					AppSession.currentUser
							.getExtras().offerType, object );

			putSpinnerValue( baseActivity,
					R.id.AdminMaxCredit,
					AppSession.currentUser
							.getExtras().creditFactorSetting, object );

			// These spinners are read only when hasBuyoutClause is set, the same flag that
			// controls the visibility of their rows in onContentReady.
			if( AppSession.currentUser.getExtras().hasBuyoutClause ) {
				// the dependent option is always sent once the first advanced option changed
				boolean forceSelect = putSpinnerValue(
						baseActivity,
						R.id.AdminBuyoutClauseEnable,
						AppSession.currentUser
								.getExtras().buyoutClause,
						object );
				// When forceSelect is true, the factor is written even if its spinner is unchanged
				// or disabled, so it always goes out in the same payload as a changed enable
				// option.
				putSpinnerValueOrForce(
						baseActivity,
						R.id.AdminBuyoutClauseFactor,
						AppSession.currentUser
								.getExtras().buyoutClauseFactor,
						object,
						forceSelect );
				// The trade-lock days are never forced; they go out only when their own spinner
				// changed.
				putSpinnerValue(
						baseActivity,
						R.id.AdminBuyoutClauseTradelock,
						AppSession.currentUser
								.getExtras().buyoutClauseDays,
						object );
			}
		} catch( JSONException e ) {
			// A failed put ends collection early; keys already written stay in the returned
			// object.
			Logging.Write( "AdminComSettingsFragment", "exception" );
		}

		return object;
	}

	/**
	 * Builds a spinner whose labels are the Setting's own option strings. useLimit is assigned
	 * from the pro flag before getOptionCount and getOption are read, so any limit the Setting
	 * applies is already in effect for the list built here. The drop-down rows use the platform's
	 * simple_spinner_dropdown_item layout.
	 */
	void setupChoiceSpinner( BaseAdActivity baseActivity,
							 int res,
							 Setting setting ) {
		setting.useLimit = !AppSession.currentUser.proPlayer;
		Spinner theSpinner = (Spinner) baseActivity.findViewById( res );
		ArrayList<String> values = new ArrayList<>();
		for( int i = 0; i < setting.getOptionCount(); i++ ) {
			values.add( setting.getOption( i ) );
		}
		ArrayAdapter items = new ArrayAdapter( baseActivity, R.layout.admin_spinner_item, values );
		items.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		theSpinner.setAdapter( items );
		theSpinner.setSelection( setting.getSelectedIndex() );
	}

	/**
	 * Builds a spinner whose labels come from the string array resource returned by
	 * setting.getMaxValue(). useAlt (the domain contains either of two markers) and useLimit (the
	 * user is not pro) are set before that call and before getOptionCount, so both can affect
	 * which array is used and how many entries are taken. The array must hold at least
	 * getOptionCount entries, and only that many leading entries are shown.
	 */
	void setupLocalizedSpinner( BaseAdActivity baseActivity,
								int res, Setting setting ) {
		boolean freeUser = !AppSession.currentUser.proPlayer;
		boolean messageUser = AppSession.currentUser.getDomain().contains( "comduo" );

		setting.useAlt = AppSession.currentUser.getDomain().contains( "segunda" )
				|| messageUser;

		setting.useLimit = freeUser;
		String[] values = baseActivity.getResources().getStringArray( setting.getMaxValue() );
		ArrayList<String> items = new ArrayList<>();
		for( int i = 0; i < setting.getOptionCount(); i++ ) {
			items.add( values[i] );
		}

		ArrayAdapter adapter = new ArrayAdapter( baseActivity, R.layout.admin_spinner_item, items );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

		Spinner spinner = (Spinner) baseActivity.findViewById( res );
		spinner.setAdapter( adapter );
		spinner.setSelection( setting.getSelectedIndex() );
	}

	/**
	 * For pro users, only enables the spinner and keeps its adapter and selection. For other
	 * users, it replaces the adapter with a single disabled pro-only entry, which hides the real
	 * choice and keeps the spinner out of collectSettings.
	 */
	void setSpinnerEnabled( BaseAdActivity baseActivity, int res ) {
		boolean proUser = AppSession.currentUser.proPlayer;

		Spinner theSpinner = (Spinner) baseActivity.findViewById( res );
		if( proUser ) {
			theSpinner.setEnabled( true );
		} else {
			String[] values = {baseActivity.getString( R.string.AdminProOnly )};
			ArrayAdapter adapter = new ArrayAdapter( baseActivity, R.layout.admin_spinner_item, values );
			theSpinner.setAdapter( adapter );
			theSpinner.setSelection( 0 );
			theSpinner.setEnabled( false );
		}
	}

	/**
	 * The voting and invite buttons are matched by id and return early; any other click, which
	 * here means the save button, sends the collected settings.
	 */
	@Override
	public void onClick( View view ) {
		BaseAdActivity baseActivity = (BaseAdActivity) getActivity();
		if( baseActivity == null || baseActivity.isFinishing() ) {
			return;
		}

		if( view.getId() == R.id.AdminSportMOTMVoting ) {
			new TrackedLinkStarter( baseActivity,
					"https://www.sport.de/fussball/deutschland-bundesliga/man-of-the-match-admin/", 0,
					false).start();
			return;
		} else if( view.getId() == R.id.AdminInviteFriends ) {
			Intent intent = new Intent( baseActivity, ActivityInviteFriends.class );
			startActivity( intent );
			return;
		}

		// collector holds only the changed fields, or nothing if none changed; the action is
		// started either way.
		JSONObject collector = collectSettings();
		AsyncUserAction action = new AsyncUserAction( baseActivity,
				20, collector );
		action.setFinishOnSuccess( false );
		action.execute();
	}

	/**
	 * Places the admin layout inside the scroll container's adContainer, so onContentReady can
	 * find its views through the activity. Without an activity it returns the view with no
	 * listeners attached. The save button is expected in the layout, while the invite and voting
	 * buttons may be absent and are null-checked.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater,
					ViewGroup container,
					Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_scroll_container, container, false );
		ViewGroup parent = view.findViewById( R.id.adContainer );
		inflater.inflate( R.layout.admin_comsettings, parent );

		BaseAdActivity baseActivity = (BaseAdActivity) getActivity();
		if( baseActivity == null ) {
			return view;
		}

		Button button = (Button) view.findViewById( R.id.AdminSaveCommunitySettings );
		button.setOnClickListener( this );

		button = (Button) view.findViewById( R.id.AdminInviteFriends );
		if( button != null ) {
			button.setOnClickListener( this );
		}

		// The voting button is shown and wired up only when AppSession.isGermanDefault() is true;
		// otherwise it is set to GONE and takes no space.
		View dailyButton = view.findViewById( R.id.AdminSportMOTMVoting );
		if( dailyButton != null ) {
			if( AppSession.isGermanDefault() ) {
				dailyButton.setVisibility( View.VISIBLE );
				dailyButton.setOnClickListener( this );
			} else {
				dailyButton.setVisibility( View.GONE );
			}
		}

		return view;
	}

}
