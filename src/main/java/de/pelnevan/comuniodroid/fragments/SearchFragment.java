/*
 * Provides the player search screen: a filter form whose values persist in State.searchParams,
 * background tasks that fill the team and owner spinners, a search task, and result rows drawn
 * from State.comSearchPlayers. onResume calls Refresh, which builds the form and the rows. A click
 * on a form button goes through onClick, which saves the form and then searches, toggles the
 * filter panel or resets one filter. SearchTask turns the saved spinner positions into filter
 * values, using the teams list filled by TeamSpinnerTask and the cached leaderboard, and calls
 * Refresh when it ends. In summon mode the screen runs inside ActivityAddPlayerToMarket on a fixed
 * layout, offers fewer filters unless isPremium holds, and a tapped row selects that player for
 * the activity instead of opening the offer screen.
 */
package de.pelnevan.comuniodroid.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.ActivityAddPlayerToMarket;
import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.DomainInfo;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.HttpGet;
import de.pelnevan.comuniodroid.data.IntegerThousandSeparator;
import de.pelnevan.comuniodroid.data.SearchParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends FragmentBase implements View.OnClickListener
{
	private final String tag = "SearchFragment";
	/**
	 * Set only through the one-argument constructor; when true the fragment uses a fixed layout
	 * chosen in onCreateView, fixes the owner filter to 1 and hides the points, value and status
	 * filters unless State.accountIsPlusAndNotTemporary holds.
	 */
	private boolean summonMode = false;

	/**
	 * One entry of the downloaded team list; id is what SearchTask sends as the team filter and
	 * name is the label the team spinner shows.
	 */
	class Team
	{
		int id;
		String name;
		String url;
	}
	/**
	 * Filled by TeamSpinnerTask in the background; spinner position p (p ≥ 1) stands for
	 * teams.get(p - 1), since position 0 is the 'any' entry, so selection 3 makes SearchTask use
	 * teams.get(2).id.
	 */
	private final ArrayList<Team> teams = new ArrayList<>();

	/**
	 * Binds the labels to the spinner with the shared item layout and preselects the stored index;
	 * the caller must pass an index inside the option list, because no range check is made here as
	 * it is in the two spinner tasks.
	 */
	@SuppressWarnings({"unchecked"})
	private void fillSpinner(ActivityBase activity, Spinner spinner, ArrayList<CharSequence> options, int selection)
	{
		ArrayAdapter<CharSequence> adp2 = new ArrayAdapter(activity, R.layout.admin_spinner_item, options);
		adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adp2);
		spinner.setSelection(selection);
	}

	/**
	 * Rebuilds the search form and the result rows from State.searchParams and
	 * State.comSearchPlayers; it runs on every resume and again after each finished SearchTask, so
	 * it has to cope with a form that already exists.
	 */
	@Override public void Refresh()
	{
		final ActivityBase activity = (ActivityBase) getActivity();
		if (activity == null) return;
		if (getView() == null) return;

		// The wrapper is looked up by the shared id first; if no view carries it yet, the layout's
		// ScrollContentWrapper is taken and given that id so later lookups through the activity
		// find it.
		LinearLayout layout = activity.findViewById(ActivityBase.IdContentWrapper1);
		if (layout == null)
		{
			layout = getView().findViewById(R.id.ScrollContentWrapper);
			if (layout == null) return;
			layout.setId(ActivityBase.IdContentWrapper1);
		}

		if (!summonMode)
		{
			// Normal mode rebuilds everything, including the inflated form, so the old form and
			// rows are dropped.
			layout.removeAllViews();
		}
		else // it is summon mode
		{
			// In summon mode the first three children belong to the fixed layout and stay; only
			// the rows after them are removed, the put-on-market button is handed to the activity
			// and its chosen player is cleared because the rows it came from are gone.
			layout.removeViews(3, layout.getChildCount()-3);

			((ActivityAddPlayerToMarket) activity).StartPurchaseManager((Button) getView().findViewById(R.id.PutOnMarketButton));
			((ActivityAddPlayerToMarket) activity).setPlayer(null); // ist das richtig?
		}

		// Only summon mode distinguishes account types; in normal mode the filters are shown
		// through the !summonMode checks, so isPremium stays false there.
		boolean isPremium = summonMode && State.accountIsPlusAndNotTemporary();

		View parent;

		// set listeners for buttons
		if (!summonMode) // fixed layout in summon mode
		{
			// The form is inflated into a fresh FrameLayout; inflate with a root returns that
			// frame, which is then added as one child of the wrapper.
			parent = new FrameLayout(activity);
			parent = activity.getLayoutInflater().inflate(R.layout.searchplayer, (ViewGroup) parent);
			layout.addView(parent);
		}
		else
		{
			parent = getView();
		}
		if (parent == null) return;

		parent.findViewById(R.id.buttonSearch).setOnClickListener(this);

		// -- set default values from last search --
		EditText searchTerm = parent.findViewById(R.id.editSearchTerm);
		// Search params are created on first use so a first visit shows an empty form; onClick has
		// the same guard.
		if (State.searchParams == null) State.searchParams = new SearchParams();
		searchTerm.setText(State.searchParams.name);

		// set datas for all filter
		if (!summonMode || isPremium)
		{
			// Each numeric field gets a thousand-separator watcher, and a stored bound is written
			// back only when positive, so a bound of 0 shows as an empty field rather than '0'.
			EditText pointsMinEdit = parent.findViewById(R.id.filterPointsMinEdit);
			pointsMinEdit.addTextChangedListener(new IntegerThousandSeparator());
			if (State.searchParams.pointsMin > 0) pointsMinEdit.setText("" + State.searchParams.pointsMin);
			EditText pointsMaxEdit = parent.findViewById(R.id.filterPointsMaxEdit);
			pointsMaxEdit.addTextChangedListener(new IntegerThousandSeparator());
			if (State.searchParams.pointsMax > 0) pointsMaxEdit.setText("" + State.searchParams.pointsMax);
			EditText valueMinEdit = parent.findViewById(R.id.filterValueMinEdit);
			valueMinEdit.addTextChangedListener(new IntegerThousandSeparator());
			if (State.searchParams.valueMin > 0) valueMinEdit.setText("" + State.searchParams.valueMin);
			EditText valueMaxEdit = parent.findViewById(R.id.filterValueMaxEdit);
			valueMaxEdit.addTextChangedListener(new IntegerThousandSeparator());
			if (State.searchParams.valueMax > 0) valueMaxEdit.setText("" + State.searchParams.valueMax);
		}

		// attach reset buttons
		List<Integer> resetButtons = Arrays.asList(
				R.id.buttonSearchFilters,
				R.id.filterPointsReset,
				R.id.filterPosReset,
				R.id.filterTeamReset,
				R.id.filterOwnerReset,
				R.id.filterValueReset,
				R.id.filterSortReset,
				R.id.filterStatusReset,
				R.id.filterSortKeyReset
		);
		// Lookups that return null are skipped, so the list may name buttons that a layout variant
		// does not contain.
		for (Integer resetButton : resetButtons)
		{
			View button = parent.findViewById(resetButton);
			if (button != null)
				button.setOnClickListener(this);
		}

		// Filter nicht standard mässig anzeigen)
		parent.findViewById(R.id.FilterLayout).setVisibility(View.GONE);

		// Spinner 1: Positions
		ArrayList<CharSequence> options = new ArrayList<>();
		// Order matters: SearchTask maps position 0 to no filter and 1 to 4 to keeper, defender,
		// midfielder and striker.
		options.add(getString(R.string.any));
		options.add(getContext().getString(R.string.Goalie));
		options.add(getContext().getString(R.string.Defender));
		options.add(getContext().getString(R.string.Midfielder));
		options.add(getContext().getString(R.string.Striker));
		fillSpinner(activity, parent.findViewById(R.id.filterPositionEdit), options, State.searchParams.position);

		// Spinner 4: Sort
		options = new ArrayList<>();
		// SearchTask sends position 0 as ASC and any other position as DESC.
		options.add(getString(R.string.SortDirASC));
		options.add(getString(R.string.SortDirDESC));
		fillSpinner(activity, parent.findViewById(R.id.filterSortEdit), options, State.searchParams.sort);

		// Spinner 4.1: Sort Key
		options = new ArrayList<>();
		// Positions 0 to 3 map to the sort keys name, type, quote and points in SearchTask; the
		// last two are offered only where the value and points filters are available.
		options.add(getString(R.string.Name));
		options.add(getString(R.string.Position));
		if (!summonMode || isPremium)
		{
			options.add(getString(R.string.MarketValue));
			options.add(getString(R.string.Points));
		}
		fillSpinner(activity, parent.findViewById(R.id.filterSortKeyEdit), options, State.searchParams.sortkey);

		if (!summonMode || isPremium)
		{
			// Spinner 2: Status
			options = new ArrayList<>();
			// The twelve entries are matched by position to the switch in SearchTask, where 0
			// becomes an empty status and 1 to 11 select a status code; the last two entries share
			// one label.
			options.add(getString(R.string.any));
			options.add(getContext().getString(R.string.Ok));
			options.add(getContext().getString(R.string.StatusInjured));
			options.add(getContext().getString(R.string.StatusRehabilitation));
			options.add(getContext().getString(R.string.StatusWeakened));
			options.add(getContext().getString(R.string.StatusYellowBanned));
			options.add(getContext().getString(R.string.StatusYellowRedBanned));
			options.add(getContext().getString(R.string.StatusRedBanned));
			options.add(getContext().getString(R.string.StatusSuspended));
			options.add(getContext().getString(R.string.StatusRetired));
			options.add(getContext().getString(R.string.StatusAway));
			options.add(getContext().getString(R.string.StatusAway));
			fillSpinner(activity, parent.findViewById(R.id.filterStatusEdit), options, State.searchParams.status);
		}

		// Spinner 3: Team
		TeamSpinnerTask x = new TeamSpinnerTask(activity, this, parent.findViewById(R.id.filterTeamEdit), State.searchParams.team);
		// The team spinner is filled asynchronously with the stored selection; the same task
		// refills this fragment's teams list, which SearchTask later uses to turn the selected
		// position into a team id.
		x.execute();

		if (!summonMode)
		{
			// Spinner 5: Owner
			LeaderboardSpinnerTask y = new LeaderboardSpinnerTask(activity, parent.findViewById(R.id.filterOwnerEdit), State.searchParams.owner);
			// The owner spinner exists only in normal mode; summon mode fixes the owner filter to
			// 1 in onClick.
			y.execute();
		}

		// Resultate anzeigen
		if (State.comSearchPlayers != null)
		{
			if (summonMode)
			{
				// the whole list must be from bank (onmarket) or players login
				int j;
				// In summon mode every listed player must have ownerId 0 or 1, the two values the
				// owner filter sends unchanged for 'any' and the computer entry; at the first
				// other owner the stored results are discarded and no rows are drawn.
				for (j = 0; j < State.comSearchPlayers.size(); j++)
					if (
							(State.comSearchPlayers.get(j).ownerId != 0) &&
							(State.comSearchPlayers.get(j).ownerId != 1))
						break;
				if (j < State.comSearchPlayers.size())
				{
					State.comSearchPlayers = null;
					return;
				}
			}
			// Rows work on a copy whose numInList holds each player's index in
			// State.comSearchPlayers; that index becomes the row's tag and the listener's
			// playerIndex, so clicks can find the same player in the shared list.
			ArrayList<Player> comSearchPlayers = State.clonePlayerList(State.comSearchPlayers);
			for (int i = 0; i < comSearchPlayers.size(); i++)
				comSearchPlayers.get(i).numInList = i;
			final int size = State.comSearchPlayers.size();
			Logging.Write(tag, "the size " + size);
			// stripe counts only rows that are not pending, so the light/dark alternation skips
			// yellow rows: pending, normal, normal are painted yellow, light, dark.
			int stripe = 0;
			for (int i = 0; i < size; ++i)
			{
				final Player thisPlayer = comSearchPlayers.get(i);

				final View w;
				if (!summonMode)
				{
					w = thisPlayer.getAsMarketLayout(activity);
				}
				else
				{
					w = thisPlayer.getAsSummonPlayerLayout(activity, isPremium);
					// In summon mode players on the market get a layout built, but their row is
					// not added, so they cannot be selected.
					if (thisPlayer.onmarket)
						continue; // do not show the radio button
				}
				// A player without a layout is left out and does not advance the stripe.
				if (w == null) continue;
				// Declared inside the loop so it can read summonMode and the activity; it keeps
				// only a weak reference to the row container, so a click after the layout is gone
				// simply returns.
				class PlayerRowClickListener implements View.OnClickListener
				{
					private final int playerIndex;
					private WeakReference<ViewGroup> containerRef = null;
					public PlayerRowClickListener(int playerIndex, ViewGroup container)
					{
						this.playerIndex = playerIndex;
						containerRef = new WeakReference<>(container);
					}

					@Override
					public void onClick(View v)
					{
						// Summon mode acts as a radio group built by hand: the clicked row's radio
						// is checked, every other one unchecked, and the activity receives the
						// player whose index is in the clicked row's tag.
						if (summonMode)
						{
							// click select radiobutton
							if (containerRef.get() == null) return;
							// Scanning starts at child 2; children without a ColorSwitch, without
							// a tag or without a radio button are passed over by leaving the
							// labelled block.
							for (int i = 2; i < containerRef.get().getChildCount(); i++)
							{
								View otherDiv = containerRef.get().getChildAt(i);
								othersearch:
								{
									View otheraColorSwitch = otherDiv.findViewById(R.id.ColorSwitch);
									if (otheraColorSwitch == null)
										break othersearch;
									if (otheraColorSwitch.getTag() == null)
										// No tag set
										break othersearch;
									RadioButton otherRadio = otheraColorSwitch.findViewById(R.id.SummonRadioButton);
									if (otherRadio == null)
										break othersearch;
									// v is the clicked ColorSwitch itself, since the listener is
									// set on that view, so an identity comparison finds the
									// clicked row.
									otherRadio.setChecked (v == otheraColorSwitch);
									if (v == otheraColorSwitch)
										((ActivityAddPlayerToMarket) activity).setPlayer(State.comSearchPlayers.get((Integer) otheraColorSwitch.getTag()));
								}
							}
						}
						else
						{
							// Outside summon mode a row click opens the offer screen with the
							// player's index in the search list and both origin flags set to true.
							Intent intent = new Intent(activity, ActivityManageOffer.class);
							intent.putExtra("arrayid", this.playerIndex);
							intent.putExtra("fromSearch", true);
							intent.putExtra("fromWatchlist", true);
							startActivity(intent);
						}
					}
				}
				View colorSwitch = w.findViewById(R.id.ColorSwitch);
				if (thisPlayer.offerStatus == Player.tra.pending)
					colorSwitch.setBackgroundResource(R.drawable.tableyellow);
				else
				{
					if (0 == (stripe % 2))
						colorSwitch.setBackgroundResource(R.drawable.tablelight);
					else
						colorSwitch.setBackgroundResource(R.drawable.tabledark);
					stripe += 1;
				}
				colorSwitch.setOnClickListener(new PlayerRowClickListener (thisPlayer.numInList, layout));
				// The tag is what summon-mode clicks read to look up the player, while normal
				// clicks use the index kept in the listener.
				colorSwitch.setTag(thisPlayer.numInList);
				layout.addView(w);
			}
		}
	}

	/**
	 * Every handled click first copies the whole form into State.searchParams and only then acts
	 * on the clicked view, so toggling the filters or resetting one also saves the current values.
	 */
	@Override
	public void onClick(View v)
	{
		final ActivityBase activity = (ActivityBase) getActivity();
		if (activity == null) return;
		if (State.searchParams == null) State.searchParams = new SearchParams();
		final boolean isPremium = summonMode && State.accountIsPlusAndNotTemporary();

		// Search button
		EditText searchTerm = activity.findViewById(R.id.editSearchTerm);
		if (searchTerm != null)
			State.searchParams.name = searchTerm.getText().toString();

		// -- Points --
		State.searchParams.pointsMin = 0;
		State.searchParams.pointsMax = 0;
		if (!summonMode || isPremium)
		{
			// for summon mode without premium account we do not have the rights to filter
			try
			{
				// Dots added by the thousand separator are stripped before parsing, so '12.500'
				// becomes 12500; any exception, including a missing field, is swallowed and keeps
				// the 0.
				State.searchParams.pointsMin = Integer.parseInt(((EditText) activity.findViewById(R.id.filterPointsMinEdit)).getText().toString().replace(".", ""));
			}
			catch (Exception e)
			{
			}
			try
			{
				State.searchParams.pointsMax = Integer.parseInt(((EditText) activity.findViewById(R.id.filterPointsMaxEdit)).getText().toString().replace(".", ""));
			}
			catch (Exception e)
			{
			}
		}

		// -- Value --
		State.searchParams.valueMin = 0;
		State.searchParams.valueMax = 0;
		if (!summonMode || isPremium)
		{
			try
			{
				State.searchParams.valueMin = Integer.parseInt(((EditText) activity.findViewById(R.id.filterValueMinEdit)).getText().toString().replace(".", ""));
			}
			catch (Exception e)
			{
			}
			try
			{
				State.searchParams.valueMax = Integer.parseInt(((EditText) activity.findViewById(R.id.filterValueMaxEdit)).getText().toString().replace(".", ""));
			}
			catch (Exception e)
			{
			}
		}

		// -- Position --
		Spinner filterPos = activity.findViewById(R.id.filterPositionEdit);
		// Spinners are saved by position only; SearchTask converts the positions into filter
		// values.
		State.searchParams.position = filterPos.getSelectedItemPosition();

		// -- Team --
		Spinner filterTeam = activity.findViewById(R.id.filterTeamEdit);
		State.searchParams.team = filterTeam.getSelectedItemPosition();

		// Summon mode fixes the owner filter to 1, the same value the owner spinner's computer
		// entry sends.
		if (summonMode)
			State.searchParams.owner = 1;
		else
		{
			// -- Owner --
			Spinner filterOwner = activity.findViewById(R.id.filterOwnerEdit);
			State.searchParams.owner = filterOwner.getSelectedItemPosition();
		}

		// Otherwise the previously stored status is left unchanged.
		if (!summonMode || isPremium)
		{
			// -- Status --
			Spinner filterStatus = activity.findViewById(R.id.filterStatusEdit);
			State.searchParams.status = filterStatus.getSelectedItemPosition();
		}

		// -- Sort Direction --
		Spinner filterSort = activity.findViewById(R.id.filterSortEdit);
		State.searchParams.sort = filterSort.getSelectedItemPosition();

		// -- Sort Key --
		Spinner filterSortKey = activity.findViewById(R.id.filterSortKeyEdit);
		State.searchParams.sortkey = filterSortKey.getSelectedItemPosition();

		// Actions
		if (v.getId() == R.id.buttonSearch)
		{
			// The task copies the params in its constructor, so later edits to State.searchParams
			// do not alter a running search.
			SearchTask x = new SearchTask(activity, this, State.searchParams);
			x.execute();
		}
		else if (v.getId() == R.id.buttonSearchFilters)
		{
			// -- Show filters --
			if (activity.findViewById(R.id.FilterLayout).getVisibility() == View.GONE)
				activity.findViewById(R.id.FilterLayout).setVisibility(View.VISIBLE);
			else
				activity.findViewById(R.id.FilterLayout).setVisibility(View.GONE);
		}
		else if (v.getId() == R.id.filterPointsReset)
		{
			((EditText) activity.findViewById(R.id.filterPointsMinEdit)).setText("0");
			((EditText) activity.findViewById(R.id.filterPointsMaxEdit)).setText("0");
		}
		else if (v.getId() == R.id.filterPosReset)
		{
			((Spinner) activity.findViewById(R.id.filterPositionEdit)).setSelection(0);
		}
		else if (v.getId() == R.id.filterTeamReset)
		{
			((Spinner) activity.findViewById(R.id.filterTeamEdit)).setSelection(0);
		}
		else if (v.getId() == R.id.filterValueReset)
		{
			((EditText) activity.findViewById(R.id.filterValueMinEdit)).setText("0");
			((EditText) activity.findViewById(R.id.filterValueMaxEdit)).setText("0");
		}
		else if (v.getId() == R.id.filterStatusReset)
		{
			((Spinner) activity.findViewById(R.id.filterStatusEdit)).setSelection(0);
		}
		else if (v.getId() == R.id.filterOwnerReset)
		{
			((Spinner) activity.findViewById(R.id.filterOwnerEdit)).setSelection(0);
		}
		else if (v.getId() == R.id.filterSortReset)
		{
			((Spinner) activity.findViewById(R.id.filterSortEdit)).setSelection(0);
		}
		else if (v.getId() == R.id.filterSortKeyReset)
		{
			((Spinner) activity.findViewById(R.id.filterSortKeyEdit)).setSelection(0);
		}
	}

	/**
	 * Picks one of three layouts: the two summon layouts differ by account type, and the normal
	 * layout's ScrollContentWrapper is renamed to the shared id that Refresh looks for first.
	 */
	@Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;
		if (summonMode)
		{
			if (State.accountIsPlusAndNotTemporary())
				view = inflater.inflate(R.layout.searchplayer_summon_premium, container, false);
			else
				view = inflater.inflate(R.layout.searchplayer_summon, container, false);
		}
		else
		{
			view = inflater.inflate(R.layout.defaultview, container, false);
			view.findViewById(R.id.ScrollContentWrapper).setId(ActivityBase.IdContentWrapper1);
		}
		return view;
	}

	/**
	 * The no-argument constructor leaves summonMode false; both constructors give the fragment the
	 * search navigation id as its tag.
	 */
	public SearchFragment()
	{
		// fragment_tag is defined in base
		fragment_tag = R.id.NavSearch;
	}

	public  SearchFragment(boolean summonMode)
	{
		// fragment_tag is defined in base
		fragment_tag = R.id.NavSearch;
		this.summonMode = summonMode;
	}
		@Override
	public void onResume()
	{
		super.onResume();
		// Refresh runs on each resume so the form and results reflect State after returning from
		// other screens.
		Refresh();
	}


	/**
	 * Fills the owner spinner with 'any', the computer, then one entry per leaderboard row, so
	 * position p ≥ 2 stands for leaderboardTotal.get(p - 2) in SearchTask; it holds the spinner
	 * weakly and stops quietly if the spinner or the activity is gone.
	 */
	@TargetApi(19)
	private static class LeaderboardSpinnerTask extends AsyncTaskBase
	{
		WeakReference<Spinner> spinnerRef = null;
		final int selection;
		public LeaderboardSpinnerTask(ActivityBase activity, Spinner spinner, int selection)
		{
			super(activity);
			this.spinnerRef = new WeakReference<>(spinner);
			this.selection = selection;
		}

		@Override protected void onPreExecute()
		{
		}

		@Override protected Void doInBackground(Void... arg0)
		{
			// The leaderboard is loaded only when State holds none yet.
			if (State.leaderboardTotal == null)
			{
				ComunioParser.GetLeaderboards();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Context activity = getActivity();
			Spinner spinner = this.spinnerRef.get();
			if (activity == null) return;
			if (spinner == null) return;

			// -- Fill comunio managers --
			ArrayList<CharSequence> options;
			options = new ArrayList<>();
			options.add(activity.getString(R.string.any));
			options.add(activity.getString(R.string.Computer));
			// If the leaderboard is still missing, the spinner offers only the first two entries.
			if (State.leaderboardTotal != null)
				for (int i = 0; i < State.leaderboardTotal.size(); i++)
					options.add(State.leaderboardTotal.get(i).name);

			ArrayAdapter<CharSequence> adp2 = new ArrayAdapter<>(activity, R.layout.admin_spinner_item, options);
			adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adp2);
			// The stored selection is applied only when it fits the new list, so a shorter list
			// leaves the spinner at its default.
			if (selection < spinner.getCount())
				spinner.setSelection(selection);
		}
	}

	/**
	 * Downloads the team list for the account's domain on a background thread into the fragment's
	 * teams, then shows the team names in the team spinner.
	 */
	@TargetApi(19)
	private static class TeamSpinnerTask extends AsyncTaskBase
	{
		WeakReference<Spinner> spinnerRef = null;
		final int selection;
		public TeamSpinnerTask(ActivityBase activity, SearchFragment fragment, Spinner spinner, int selection)
		{
			super(activity, fragment);
			spinnerRef = new WeakReference<>(spinner);
			this.selection = selection;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			ActivityBase activity = getActivity();
			SearchFragment fragment = (SearchFragment) getFragment();
			if (activity == null) return null;
			if (fragment == null) return null;

			// -- Get Team Ids --
			if (State.accountInfo == null) return null;
			// The request's domain parameter is the value DomainInfo.imageLocation derives from
			// the account domain.
			String domain = new DomainInfo().imageLocation(State.accountInfo.getDomain());
			HttpGet searchhttp = new HttpGet("https://teams.example/xgetteams.php?domain=" + domain, "UTF8");
			searchhttp.execute();
			String data = searchhttp.content();

			try
			{
				// The list is cleared before the response is checked, so a failed download leaves
				// it empty and the spinner shows only 'any'.
				fragment.teams.clear();
			}
			catch (NullPointerException e)
			{
				Logging.Write("search", "teams is null");
			}

			if (data == null) return null;

			try
			{
				JSONArray jSonRoot = new JSONArray(data);
				int i;
				for (i = 0; i < jSonRoot.length(); i++)
				{
					JSONObject jSonTeam = jSonRoot.getJSONObject(i);
					// Array elements with a status key are not teams and are skipped; a missing
					// id, name or url throws and ends parsing, keeping the teams read so far.
					if (jSonTeam.has("status")) continue;
					Team tmpTeam = fragment.new Team();
					tmpTeam.id = jSonTeam.getInt("id");
					tmpTeam.name = jSonTeam.getString("name");
					tmpTeam.url = jSonTeam.getString("url");
					fragment.teams.add(tmpTeam);
				}
			}
			catch (JSONException e)
			{
				Logging.Write("search", "exception");
			}
			return null;
		}

    	@TargetApi(19)
		@Override
		protected void onPostExecute(Void result)
		{
			Context activity = getActivity();
			SearchFragment fragment = (SearchFragment) getFragment();
			Spinner spinner = spinnerRef.get();
			if (activity == null) return;
			if (fragment == null) return;
			if (spinner == null) return;

			// -- Fill saved team ids --
			ArrayList<CharSequence> options;
			options = new ArrayList<>();
			// Position 0 is 'any', so team names start at position 1, matching the params.team - 1
			// lookup in SearchTask.
			options.add(activity.getString(R.string.any));
			try
			{
				for (int i = 0; i < fragment.teams.size(); i++)
				{
					if (fragment.teams.get(i) == null) continue;
					if (fragment.teams.get(i).name == null) continue;
					options.add(fragment.teams.get(i).name);
				}
			}
			catch (NullPointerException e)
			{
				Logging.Write("search", "teams is null");
			}

			ArrayAdapter<CharSequence> adp2 = new ArrayAdapter<>(activity, R.layout.admin_spinner_item, options);
			adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adp2);
			if (selection < spinner.getCount())
				spinner.setSelection(selection);
		}
	}

	/**
	 * Converts the stored spinner positions into the filter values the parser takes while still on
	 * the UI thread, runs the search in the background and redraws the fragment when done.
	 */
	private static class SearchTask extends AsyncTaskBase
	{
		private final String name;
		private final int pointsMin;
		private final int pointsMax;
		private final int valueMin;
		private final int valueMax;
		private String position;
		private int teamId;
		private int ownerId;
		private String status;
		private final String sortOrder;
		private String sortKey;

		SearchTask(ActivityBase activity, SearchFragment fragment, SearchParams params)
		{
			super(activity, fragment);
			this.name = params.name;
			this.pointsMin = params.pointsMin;
			this.pointsMax = params.pointsMax;
			this.valueMin = params.valueMin;
			this.valueMax = params.valueMax;

			// Positions outside 0 to 4 leave position null.
			switch (params.position)
			{
				case 0:
					this.position = "";
					break;
				case 1:
					this.position = "keeper";
					break;
				case 2:
					this.position = "defender";
					break;
				case 3:
					this.position = "midfielder";
					break;
				case 4:
					this.position = "striker";
					break;
			}

			this.teamId = 0;
			// Team position p becomes teams.get(p - 1).id when in range, so p = 3 sends the id of
			// the third loaded team; 0 or a position beyond the loaded teams sends 0.
			if (params.team != 0 && params.team - 1 >= 0 && params.team - 1 < fragment.teams.size())
				this.teamId = fragment.teams.get(params.team - 1).id;

			// Owner positions 0 and 1 are sent unchanged; p ≥ 2 becomes the userid of
			// leaderboardTotal.get(p - 2), so p = 4 picks the third row, with 0 sent when the
			// leaderboard is not loaded or too short.
			if (params.owner == 0 || params.owner == 1)
				this.ownerId = params.owner;
			else
			{
				this.ownerId = 0;
				if (params.owner - 2 >= 0 && State.leaderboardTotal != null && params.owner - 2 < State.leaderboardTotal.size())
					this.ownerId = State.leaderboardTotal.get(params.owner - 2).userid;
			}

			// Position 0 ('any') becomes an empty string; values outside 0 to 11 leave status
			// null.
			switch (params.status)
			{
				case 0:
					this.status = "";
					break;
				case 1:
					this.status = "ACTIVE";
					break;
				case 2:
					this.status = "INJURED";
					break;
				case 3:
					this.status = "REHABILITATION";
					break;
				case 4:
					this.status = "WEAKENED";
					break;
				case 5:
					this.status = "YELLOW_BANNED";
					break;
				case 6:
					this.status = "YELLOW_RED_BANNED";
					break;
				case 7:
					this.status = "RED_BANNED";
					break;
				case 8:
					this.status = "SUSPENDED";
					break;
				case 9:
					this.status = "RETIRED";
					break;
				case 10:
					this.status = "AWAY";
					break;
				case 11:
					this.status = "GAME_BREAK";
					break;
			}

			if (params.sort == 0)
				this.sortOrder = "ASC";
			else
				this.sortOrder = "DESC";

			// The key order mirrors the sort key spinner: name, position, market value, points;
			// other values leave sortKey null.
			switch (params.sortkey)
			{
				case 0:
					this.sortKey = "name";
					break;
				case 1:
					this.sortKey = "type";
					break;
				case 2:
					this.sortKey = "quote";
					break;
				case 3:
					this.sortKey = "points";
					break;
			}
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ActivityBase activity = getActivity();
			SearchFragment fragment = (SearchFragment) getFragment();
			if (activity == null) return;
			if (fragment == null) return;
			// After the search the fragment is redrawn from State, but only if both it and its
			// activity still exist.
			Logging.Write(fragment.tag, "fill with search");
			fragment.Refresh();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			// make search -> save values for next default filter in the gui ...
			ComunioParser.SearchTradables(name, teamId, valueMin, valueMax, pointsMin, pointsMax, position, ownerId, status, sortOrder, sortKey, 40);
			return null;
		}
	}
}
