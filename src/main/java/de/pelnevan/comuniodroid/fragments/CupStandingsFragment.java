/*
 * Shows the current cup one page at a time. Pages 0 to tables.size()-1 are group pages with a
 * table and gameday matches, and page tables.size() is the KO round with the winner. When no cup
 * exists, a start screen appears, and its create button opens ActivityCreateCup for admins of
 * accounts with cups enabled. Admins also get archive and delete buttons; each asks for
 * confirmation and then runs AsyncUserAction with action 25 or 26. Refresh loads cupInfo from the
 * ViewSetupCup and draws page 0, and any result other than 0 from the create activity reloads
 * viewSetup.
 */
package de.pelnevan.comuniodroid.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.pelnevan.comuniodroid.ActivityCreateCup;
import de.pelnevan.comuniodroid.AsyncUserAction;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.ViewSetupCup;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.ViewFactory;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseCup;

import java.util.ArrayList;

public class CupStandingsFragment extends FragmentBase
{
	/**
	 * Set only by onCreateView; FillStandings reads it without a null check, so the view must
	 * exist first.
	 */
	View rootView;
	/**
	 * Null until Refresh finds a ViewSetupCup. FillStandings treats null the same as a cup with
	 * zero total gamedays.
	 */
	protected JSONParseCup cupInfo = null;
	public CupStandingsFragment() {
		super();
		fragment_tag = R.id.NavCup;
	}

	/**
	 * Returns when the fragment is detached, so AsyncUserAction never gets a null activity. It
	 * runs against the same viewSetup this fragment renders.
	 */
	private void archiveCup() {
		Logging.Write("CupStandingsFragment", "archive");
		if(getActivity() == null)
			return;
		// action 25: archive cup
		AsyncUserAction asyncarchive = new AsyncUserAction(getActivity(), 25, viewSetup);
		asyncarchive.SetFinishParent(false);
		asyncarchive.execute();
	}
	private void deleteCup() {
		Logging.Write("CupStandingsFragment", "delete");
		if(getActivity() == null)
			return;
		// action 26: delete cup
		AsyncUserAction asyncdeletecup = new AsyncUserAction(getActivity(), 26, viewSetup);
		asyncdeletecup.SetFinishParent(false);
		asyncdeletecup.execute();
	}

	/**
	 * Appends one cupgame row per match, with light and dark backgrounds alternating from index 0.
	 * Unscored matches show "-:-", and a null list adds nothing.
	 */
	private void addGameRows(ArrayList<JSONParseCup.GroupMatch> matches, LayoutInflater inflater, ViewGroup parent) {
		ActivityBase activity = (ActivityBase)getActivity();
		if (activity == null)
			return;
		if (matches != null) {
			for (int i = 0; i < matches.size(); i++) {
				JSONParseCup.GroupMatch m = matches.get(i);

				View v = inflater.inflate(R.layout.cupgame, parent, false);
				((TextView)v.findViewById(R.id.home)).setText(m.home);
				((TextView)v.findViewById(R.id.guest)).setText(m.guest);
				TextView result = (TextView)v.findViewById(R.id.result);
				if (m.pointsAvailable) {
					result.setText(String.format(activity.getResources().getString(R.string.CupGameResult), m.homePoints, m.guestPoints));
				} else {
					result.setText("-:-");
				}
				parent.addView(v);
				View colorSwitch = v.findViewById(R.id.ColorSwitch);
				if (i % 2 == 0)
					colorSwitch.setBackgroundResource(R.drawable.tablelight);
				else
					colorSwitch.setBackgroundResource(R.drawable.tabledark);
			}
		}
	}

	/**
	 * group selects the page. The container is partly kept between calls, unlike the history view,
	 * so the clearing below decides what survives a page switch.
	 */
	public void FillStandings(final int group) {
		final ActivityBase activity = (ActivityBase)getActivity();
		if (activity == null)
			return;
		ViewGroup parent = rootView.findViewById(R.id.ScrollContentWrapper);
		if (parent == null)
			return;
		// If the start screen is showing, everything goes. Otherwise child 0 is kept, per the
		// existing ad view comment, and only the later children are removed. An empty container
		// removes nothing.
		View placeholder = parent.findViewById(R.id.CupStartLayout);
		if (placeholder != null)
			parent.removeAllViews();
		else if (parent.getChildCount() > 1)
			parent.removeViews(1, parent.getChildCount()-1); // first view is the adMob view
		LayoutInflater inflater = activity.getLayoutInflater();
		// Zero total gamedays counts as no cup, the same as null, and shows the creation screen
		// instead of standings.
		if(cupInfo == null || cupInfo.numTotalGamedays == 0) {
			inflater.inflate(R.layout.cupstart, parent, true);
			TextView twAdminOnly = parent.findViewById(R.id.CupOnlyAdminText);
			View createCupButton =  parent.findViewById(R.id.ButtonCupCreate);
			// No account info hides the button. A disabled cup hides it and shows the
			// online-creation text with the account domain. Admins get a working button and no
			// admin-only text. A non-admin with cups enabled keeps the button visible but with no
			// listener.
			if( State.accountInfo == null )
			{
				createCupButton.setVisibility(View.GONE);
			}
			else if( !State.accountInfo.cup_enable )
			{
				createCupButton.setVisibility(View.GONE);
				String twAdminOnlyText = getResources().getString(R.string.CupCreateOnline,State.accountInfo.getDomain());
				twAdminOnly.setText(twAdminOnlyText);
			}
			else if( State.accountInfo.isAdmin() ) {
				createCupButton.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						Intent cie = new Intent( activity, ActivityCreateCup.class );
						// Request code 0; onActivityResult ignores the request code and checks
						// only the result code.
						startActivityForResult( cie, 0 );
					}
				});
				twAdminOnly.setVisibility(View.GONE);
			}
			return;
		}

		activity.CreateAdView(parent);
		final View v = inflater.inflate(R.layout.cupheader, parent, true);
		final TableLayout tll = (TableLayout)v.findViewById(R.id.GroupTable);

		if (group > 0) {
			v.findViewById(R.id.ButtonPrev).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FillStandings(group-1);
				}
			});
		} else {
			v.findViewById(R.id.ButtonPrev).setVisibility(View.GONE);
		}
		// The bound is tables.size(), not size-1, because one extra page holds the KO round. With
		// 2 groups, pages 0 and 1 show Next, and page 2 (KO) hides it.
		if (group < cupInfo.tables.size()) {
			v.findViewById(R.id.ButtonNext).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FillStandings(group + 1);
				}
			});
		} else {
			v.findViewById(R.id.ButtonNext).setVisibility(View.GONE);
		}
		((TextView)v.findViewById(R.id.TextCupName)).setText(cupInfo.cupName);
		((TextView)v.findViewById(R.id.TextCupDescription)).setText(cupInfo.cupDescription);
		// Archive and delete run only after a positive answer in the dialog; Cancel just closes
		// it.
		if( State.accountInfo != null && State.accountInfo.isAdmin() ) {
			v.findViewById(R.id.CupAdminOptions).setVisibility(View.VISIBLE);
			v.findViewById(R.id.CupButtonArchive).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					new AlertDialog.Builder( activity )
							.setTitle( R.string.CupButtonArchive )
							.setMessage( R.string.CupButtonArchiveComfirm )
							.setNegativeButton( R.string.Cancel, null )
							.setPositiveButton( R.string.CupButtonArchive, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialogInterface, int i ) {
									archiveCup();
								}
							} )
							.create()
							.show();
				}
			} );
			v.findViewById(R.id.CupButtonDelete).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					new AlertDialog.Builder( activity )
							.setTitle( R.string.CupButtonDelete )
							.setMessage( R.string.CupButtonDeleteConfirm )
							.setNegativeButton( R.string.Cancel, null )
							.setPositiveButton( R.string.CupButtonDelete, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialogInterface, int i ) {
									deleteCup();
								}
							} )
							.create()
							.show();
				}
			} );
		} else
			v.findViewById(R.id.CupAdminOptions).setVisibility(View.GONE);
		// Group pages fill the table and list that group's gamedays. The header numbers the group
		// as group+1, so page 0 reads as group 1.
		if (group >= 0 && group < cupInfo.tables.size()) {
			((TextView)v.findViewById(R.id.TextEvent)).setText(String.format(activity.getResources().getString(R.string.CupGroupNr), group+1));
			ArrayList<JSONParseCup.TablePlayer> players = cupInfo.tables.get(group);
			for(int i = 0; i < players.size(); i++) {
				View v2 = inflater.inflate(R.layout.cupgrouptablerow, tll, false);
				JSONParseCup.TablePlayer player = players.get(i);
				((TextView)v2.findViewById(R.id.TextName)).setText(player.name);
				String playerNrFormat = activity.getResources().getString(R.string.CupNr);
				((TextView)v2.findViewById(R.id.TextGames)).setText(String.format(playerNrFormat, player.matches_played));
				((TextView)v2.findViewById(R.id.TextGoals)).setText(String.format(activity.getResources().getString(R.string.CupGameResult), player.points, player.points_against));
				((TextView)v2.findViewById(R.id.TextPoints)).setText(String.format(playerNrFormat, player.winning_points));
				((TextView)v2.findViewById(R.id.TextGames)).setText(String.format(playerNrFormat, player.matches_played));
				tll.addView(v2);
				View colorSwitch = v2.findViewById(R.id.ColorSwitch);
				if (i % 2 == 0)
					colorSwitch.setBackgroundResource(R.drawable.tablelight);
				else
					colorSwitch.setBackgroundResource(R.drawable.tabledark);
			}
			ViewGroup groupDays = v.findViewById(R.id.CupGames);
			for (int i = 0; i < cupInfo.numGroupdays; i++) {
				int record_num = cupInfo.gamedayAssignment.get(i);
				TextView groupDay = ViewFactory.createTextView(activity, 14, 0, 1);
				groupDay.setText(String.format(activity.getResources().getString(R.string.CupGamedayNr), record_num));
				groupDay.setBackgroundResource(R.drawable.listborder);
				groupDays.addView(groupDay);
				ArrayList<JSONParseCup.GroupMatch> matches = null;
				// A missing group or day in groupMatches passes null, so that gameday shows only
				// its header.
				if (group < cupInfo.groupMatches.size() && i < cupInfo.groupMatches.get(group).size()) {
					matches = cupInfo.groupMatches.get(group).get(i);
				}
				addGameRows(matches, inflater, groupDays);
			}
		}
		// The KO page hides the group table and reuses the TextEvent field as the KO heading.
		if(group == cupInfo.tables.size()) {
			tll.setVisibility(View.GONE);
			TextView koRound = (TextView)v.findViewById(R.id.TextEvent);
			koRound.setText(getResources().getString(R.string.CupKoRound));
			int gds = cupInfo.koRoundDescriptions.size();
			ViewGroup groupDays = v.findViewById(R.id.CupGames);
			for(int gd = 0; gd < gds; gd++) {
				JSONParseCup.KoRoundDescription koDesc = cupInfo.koRoundDescriptions.get(gd);
				// koDesc.day is 1-based: day 3 looks up gamedayAssignment.get(2).
				int record_num = cupInfo.gamedayAssignment.get(koDesc.day-1);
				TextView groupDay = ViewFactory.createTextView(activity, 14, 0, 1);
				groupDay.setText(String.format(activity.getResources().getString(R.string.CupGamedayNr) + "\n" + koDesc.koRoundType, record_num));
				groupDay.setBackgroundResource(R.drawable.listborder);
				groupDays.addView(groupDay);
				addGameRows(koDesc.matches, inflater, groupDays);
			}
			// The winner is shown only on the KO page and only for a non-empty name, in a yellow
			// row with 14 px side margins.
			if (cupInfo.winner != null && cupInfo.winner.length() > 0) {
				TextView td = ViewFactory.createTextView(activity, 14, 0, 1);
				td.setText(R.string.CupModeWinner);
				td.setBackgroundResource(R.drawable.listborder);
				groupDays.addView(td);
				td = ViewFactory.createTextView(activity, 16, 0, 1);
				td.setText(cupInfo.winner);
				td.setBackgroundResource(R.drawable.tablelightyellow);
				LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				margins.setMargins(14,0,14,0);
				td.setLayoutParams(margins);
				groupDays.addView(td);
			}
		}
	}
	/**
	 * Takes fresh cup data when viewSetup exists, otherwise keeps the old cupInfo. It always
	 * returns to page 0.
	 */
	@Override
	public void Refresh()
	{
		if(viewSetup != null)
		{
			ViewSetupCup pvs = (ViewSetupCup)viewSetup;
			cupInfo = pvs.getCupInfo();
		}
		FillStandings( 0 );
	}
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.defaultview, container, false);
		return rootView;
	}
	/**
	 * Result code 0 is ignored. Any other result reloads viewSetup, provided the fragment is still
	 * attached.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent returnData ) {
		if( resultCode == 0 ) return;
		ActivityBase activity = (ActivityBase)getActivity();
		if(activity != null)
			viewSetup.Reload(activity);
	}
}
