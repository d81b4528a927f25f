/*
 * Shows a cup's standings round by round, with its knockout rounds, winner and admin actions.
 * onContentReady takes the cup overview from the data source and calls showRound(0). showRound
 * rebuilds the round holder on each call, and its previous and next buttons call it again with the
 * adjacent index. Indexes below the table count show a group round, and the index equal to it
 * shows the knockout rounds. With no cup data, an empty-state view offers cup creation, and a
 * finished creation makes the data source reselect.
 */
package app.fragments;

import account.AccountInfo;
import account.AsyncUserAction;
import account.CupTab;

import app.parse.CupInfo;

import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.TextViewFactory;

import android.app.Activity;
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

import de.pelnevan.comuniodroid.ActivityCreateCup;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;

public class CupStandingsFragment extends BaseFragment {

	/**
	 * Null until onContentReady reads it from a set data source; showRound treats null like a cup
	 * with zero gamedays and shows the empty state.
	 */
	protected CupInfo cupData = null;

    /**
     * Set in onCreateView; showRound reads the round holder from it, so it needs the view to exist
     * first.
     */
    View rootView;

	public CupStandingsFragment()
	{
		pageIndex = R.id.tab_cup_overview;
	}

	/**
	 * Runs an asynchronous user action with code 25 over this fragment's data source, with
	 * finishing on success turned off. Nothing happens when the fragment is detached.
	 */
	private void archiveCup() {
		Logging.Write("CupStandingsFragment", "archive");
		if (getActivity() != null) {
			AsyncUserAction action = new AsyncUserAction(getActivity(), 25, this.dataSource);
			action.setFinishOnSuccess(false);
			action.execute();
		}
	}

	/**
	 * Same as archiveCup but with action code 26; it is reached only from the delete confirmation
	 * dialog.
	 */
	private void deleteCup() {
		Logging.Write("CupStandingsFragment", "delete");
		if (getActivity() != null) {
			AsyncUserAction action = new AsyncUserAction(getActivity(), 26, this.dataSource);
			action.setFinishOnSuccess(false);
			action.execute();
		}
	}

    /**
     * Appends one inflated row per match to linear, showing both player names and either the
     * formatted points score for a played match or -:- otherwise; a null list adds nothing. Rows
     * alternate backgrounds starting with dark at index 0, so the first, third and fifth rows are
     * dark.
     */
    private void addStandingRows(ArrayList<CupInfo.Match> curRounders, LayoutInflater inflater, ViewGroup linear)
    {
        BaseAdActivity activity = (BaseAdActivity) getActivity();
		if (activity == null) {
			return;
		}

		if (curRounders != null) {
			for (int i = 0; i < curRounders.size(); i++) {

				CupInfo.Match m = curRounders.get(i);
				View v = inflater.inflate(R.layout.cup_round_part, linear, false);
				((TextView) v.findViewById(R.id.namePlayer1)).setText(m.player1Name);
				((TextView) v.findViewById(R.id.namePlayer2)).setText(m.player2Name);
				TextView scoreText = (TextView) v.findViewById(R.id.liveScore);

				if (m.played) {
					scoreText.setText(String.format(activity.getResources().getString(R.string.points_score), m.points1, m.points2));
				}
				else {
					scoreText.setText("-:-");
				}
				linear.addView(v);

				View alternatingOverlay = v.findViewById(R.id.alternatingOverlay);

				if (i % 2 == 0) {
					alternatingOverlay.setBackgroundResource(R.drawable.block_highlight_background_dark);
				}
				else {
					alternatingOverlay.setBackgroundResource(R.drawable.block_highlight_background_light);
				}
			}
		}
    }

	/**
	 * A set data source is cast to CupTab. With no data source the previous cupData stays, and the
	 * view is still rebuilt at round 0.
	 */
	@Override
	public void onContentReady() {

		if (this.dataSource != null) {
			cupData = ((CupTab)this.dataSource).getCupOverview();
		}

        showRound(0);
	}

    /**
     * The round index runs from 0 to tables.size(). For example, with 3 tables, rounds 0, 1 and 2
     * show group tables with their gameday matches, and round 3 shows the knockout page.
     */
    public void showRound(final int round)
    {
        final BaseAdActivity activity = (BaseAdActivity) getActivity();
		if (activity == null) {
			return;
		}

        ViewGroup content = rootView.findViewById(R.id.cup_round_holder);
		if (content == null) {
			return;
		}

        // If the holder already contains an adLayout view, everything is cleared, the first child
        // included. Otherwise every child after the first is removed, keeping the view
        // onCreateView added at index 0.
        if (content.findViewById(R.id.adLayout) != null) {
            content.removeAllViews();
        }
        else if (content.getChildCount() > 1) {
            // remove everything except banner bar
            content.removeViews(1, content.getChildCount() - 1);
        }

        LayoutInflater inflater = activity.getLayoutInflater();

		// A cup counts as present only with data and a nonzero gameday amount; anything else falls
		// through to the empty state.
		if (cupData != null && cupData.gamedayAmount != 0) {
			activity.addDefaultBanner(content);

			// current standings ---------------------------------------------------
			View cur = inflater.inflate(R.layout.cup_round_standings, content, true /* attach */);
			TableLayout standings = (TableLayout) cur.findViewById(R.id.tableLayout1);

			// Previous is hidden on round 0, and next is hidden only once round reaches
			// tables.size(). Each listener captures its own round value, so a click rebuilds the
			// page from that index.
			if (round > 0) {
				cur.findViewById(R.id.previousRound).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showRound(round - 1);
					}
				});
			}
			else {
				cur.findViewById(R.id.previousRound).setVisibility(View.GONE);
			}
			if (round < cupData.tables.size()) {
				cur.findViewById(R.id.nextRound).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showRound(round + 1);
					}
				});
			}
			else {
				cur.findViewById(R.id.nextRound).setVisibility(View.GONE);
			}

			((TextView) cur.findViewById(R.id.leagueName)).setText(cupData.leagueName);
			((TextView) cur.findViewById(R.id.leagueText)).setText(cupData.description);

			// show archive and delete buttons
			AccountInfo currentAccount = AppSession.currentUser;
			// Archive and delete listeners are attached only for a refreshed current account;
			// otherwise the hint is hidden and the buttons get no listener. Each action runs only
			// after its confirmation dialog's positive button.
			if (currentAccount != null && currentAccount.isRefreshed()) {

				cur.findViewById(R.id.adminGestureHint).setVisibility(View.VISIBLE);

				cur.findViewById(R.id.archiveCup).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(activity)
								.setTitle(R.string.archive_cup)
								.setMessage(R.string.are_you_sure_to_archive)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.archive_cup, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										archiveCup();
									}
								}).create().show();
					}
				});
				cur.findViewById(R.id.deleteCup).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(activity)
								.setTitle(R.string.delete_cup)
								.setMessage(R.string.are_you_sure_to_delete)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.delete_cup, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										deleteCup();
									}
								}).create().show();
					}
				});
			}
			else {
				cur.findViewById(R.id.adminGestureHint).setVisibility(View.GONE);
			}

			// Group round page. The header numbers rounds from 1, so round 0 reads as round 1 and
			// round 2 as round 3.
			if (round >= 0 && round < cupData.tables.size()) {
				((TextView) cur.findViewById(R.id.tableHeader)).setText(String.format(activity.getResources().getString(R.string.standings_round_n), round + 1));
				ArrayList<CupInfo.Standing> curRounders = cupData.tables.get(round);

				for (int i = 0; i < curRounders.size(); i++) {

					View v = inflater.inflate(R.layout.tableview_row_standing, standings, false);
					CupInfo.Standing stand = curRounders.get(i);

					((TextView) v.findViewById(R.id.namePlayer)).setText(stand.playerName);
					String points = activity.getResources().getString(R.string.points_count);
					((TextView) v.findViewById(R.id.matchCount)).setText(String.format(points, stand.matchesPlayed));
					((TextView) v.findViewById(R.id.standPoints)).setText(String.format(activity.getResources().getString(R.string.points_score), stand.points, stand.pointsAgainst));
					((TextView) v.findViewById(R.id.winCount)).setText(String.format(points, stand.winningPoints));
					((TextView) v.findViewById(R.id.matchCount)).setText(String.format(points, stand.matchesPlayed));
					standings.addView(v);

					View alternatingOverlay = v.findViewById(R.id.alternatingOverlay);

					if (i % 2 == 0) {
						alternatingOverlay.setBackgroundResource(R.drawable.block_highlight_background_dark);
					}
					else {
						alternatingOverlay.setBackgroundResource(R.drawable.block_highlight_background_light);
					}
				}

				ViewGroup linear = (ViewGroup) cur.findViewById(R.id.listContainer);

				// Adds one gameday block per gamedayGroupType count. gamedayAssignment.get(i)
				// gives the header's day number. The i-th match list of this round is shown when
				// matchRounds has that round and that index; otherwise addStandingRows gets null
				// and the block shows only its header.
				for (int i = 0; i < cupData.gamedayGroupType; i++) {
					Integer dayNumber = cupData.gamedayAssignment.get(i);
					TextView text = TextViewFactory.createTextView(activity, 14, 0, 1);
					text.setText(String.format(activity.getResources().getString(R.string.cup_gameday_n), dayNumber));
					text.setBackgroundResource(R.drawable.block_all_selected_background);
					linear.addView(text);

					ArrayList<CupInfo.Match> dayMatches = null;

					if (round < cupData.matchRounds.size()) {
						int matchIndex = i;

						if (matchIndex < cupData.matchRounds.get(round).size()) {
							dayMatches = cupData.matchRounds.get(round).get(matchIndex);
						}
					}

					addStandingRows(dayMatches, inflater, linear);
				}
			}
			// Knockout page: the table is hidden and each knockout round gets a header with its
			// gameday and, on a second line, its name. The gameday lookup treats roundId as
			// 1-based, so roundId 1 reads gamedayAssignment entry 0.
			if (round == cupData.tables.size()) {
				standings.setVisibility(View.GONE);
				((TextView) cur.findViewById(R.id.tableHeader)).setText(getResources().getString(R.string.cup_round_outs));

				int koRoundCount = cupData.koRounds.size();
				ViewGroup linear = (ViewGroup) cur.findViewById(R.id.listContainer);

				for (int rd = 0; rd < koRoundCount; rd++) {
					CupInfo.Round r = cupData.koRounds.get(rd);
					Integer dayNumber = cupData.gamedayAssignment.get(r.roundId - 1);
					TextView text = TextViewFactory.createTextView(activity, 14, 0, 1);
					text.setText(String.format(activity.getResources().getString(R.string.cup_gameday_n) + "\n" + r.name, dayNumber));
					text.setBackgroundResource(R.drawable.block_all_selected_background);
					linear.addView(text);

					addStandingRows(r.matches, inflater, linear);
				}

				// The winner block follows all knockout rounds and is added only for a non-empty
				// winner name.
				if (this.cupData.winnerName != null && this.cupData.winnerName.length() > 0) {
					TextView teamHeader = TextViewFactory.createTextView(activity, 14, 0, 1);
					teamHeader.setText(R.string.winning_team);
					teamHeader.setBackgroundResource(R.drawable.block_all_selected_background);
					linear.addView(teamHeader);

					TextView winnerName = TextViewFactory.createTextView(activity, 16, 0, 1);
					winnerName.setText(this.cupData.winnerName);
					winnerName.setBackgroundResource(R.drawable.block_highlight_background_winner);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// setMargins takes pixels, so these side margins are not scaled by screen
					// density.
					params.setMargins(14, 0, 14, 0);

					winnerName.setLayoutParams(params);

					linear.addView(winnerName);
				}
			}
		} else {
			// no data
			inflater.inflate(R.layout.cup_empty_standings, content, true /* attach */);

			TextView infoText = (TextView)content.findViewById(R.id.infomessage);
			View createCup = content.findViewById(R.id.createCup);

			// Four cases. With no user, the create button is hidden and the message stays as
			// inflated. A user without a bundle gets the button hidden and a message naming the
			// user's domain. A refreshed user with a bundle gets a working create button and no
			// message. A user with a bundle who is not refreshed keeps both views, but the button
			// has no listener.
			AccountInfo info = AppSession.currentUser;
			if (info == null) {
				createCup.setVisibility(View.GONE);
			}
			else if (!info.hasBundle) {
				createCup.setVisibility(View.GONE);
				infoText.setText(getResources().getString(R.string.cup_add_to_bundle, AppSession.currentUser.getDomain()));
			}
			else if (info.isRefreshed()) {
				createCup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent createCup = new Intent(activity, ActivityCreateCup.class);
						// Started for a result so onActivityResult can reload; the request code 0
						// is not checked there.
						startActivityForResult(createCup, 0);
					}
				});
				infoText.setVisibility(View.GONE);
			}
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than cancel asks the data source to reselect with the activity; a
		// detached fragment skips it.
		if (resultCode != Activity.RESULT_CANCELED) {
			BaseAdActivity activity = (BaseAdActivity) getActivity();
			if (activity != null) {
				dataSource.onReselect(activity);
			}
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_content_base, container, false);
        // the banner bar: the holder's first child, which showRound keeps
        ((ViewGroup) rootView.findViewById(R.id.cup_round_holder)).addView(new View(getActivity()));
        return rootView;
    }
}
