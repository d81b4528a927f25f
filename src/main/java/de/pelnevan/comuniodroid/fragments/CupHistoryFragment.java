/*
 * Renders a browsable history of archived cups, one archive per page, into the scroll container of
 * the default layout. Refresh pulls the archive list from the ViewSetupCup held in viewSetup and
 * shows page 0. The Prev and Next buttons call FillStandings again with the neighbouring index,
 * and each call clears and rebuilds the whole content. An archive is drawn either as HTML in a
 * WebView or as group tables, group gameday matches, KO rounds and the winner. onCreateView must
 * have run before FillStandings, because rootView is read without a null check.
 */
package de.pelnevan.comuniodroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.ViewSetupCup;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.ViewFactory;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseCup;

import java.util.ArrayList;

public class CupHistoryFragment extends FragmentBase
{
	/**
	 * Set only by onCreateView; FillStandings dereferences it directly.
	 */
	View rootView;
	/**
	 * Parsed archive container: each entry of its archives list is itself a JSONParseCup for one
	 * past cup. Stays null until Refresh finds a ViewSetupCup.
	 */
	private JSONParseCup cupArchives = null;
	public CupHistoryFragment() {
		super();
		fragment_tag = R.id.NavCup;
	}
	/**
	 * Appends one cupgame row per match to parent. Rows alternate backgrounds starting with light
	 * at index 0, so a 3-match list reads light, dark, light. A null list or a detached fragment
	 * adds nothing.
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
				// Matches without points show the fixed "-:-" instead of the formatted score.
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
	 * group is an index into cupArchives.archives. Every call wipes the container first, so pages
	 * never stack up. With no archives only the placeholder is shown and no buttons are wired.
	 */
	public void FillStandings(final int group) {
		final ActivityBase activity = (ActivityBase)getActivity();
		if (activity == null)
			return;
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup parent = rootView.findViewById(R.id.ScrollContentWrapper);
		if (parent == null)
			return;
		parent.removeAllViews();
		if(cupArchives == null || cupArchives.archives.size() == 0) {
			inflater.inflate(R.layout.placeholder, parent, true);
			return;
		}
		View v = inflater.inflate(R.layout.cuparchiveheader, parent, true);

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
		// Next is offered only when a later archive exists: with 3 archives, pages 0 and 1 get
		// Next and page 2 hides it.
		if (group < cupArchives.archives.size()-1) {
			v.findViewById(R.id.ButtonNext).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FillStandings(group + 1);
				}
			});
		} else {
			v.findViewById(R.id.ButtonNext).setVisibility(View.GONE);
		}
		// The header and buttons are already inflated at this point, so an out-of-range index
		// leaves an empty header instead of failing on get.
		if (group < 0 || group >= cupArchives.archives.size())
			return;
		JSONParseCup cup = cupArchives.archives.get(group);
		((TextView)v.findViewById(R.id.CupName)).setText(cup.cupName);
		// HTML archives hide the description and render the stored markup in a non-focusable
		// WebView at 50% text zoom.
		if (cup.isHTML) {
			v.findViewById(R.id.CupDescription).setVisibility(View.GONE);
			ViewGroup content = v.findViewById(R.id.CupGames);
			WebView wv = new WebView(activity);
			wv.setFocusable(false);
			// Changes the existing layout params of CupGames in place; the cast requires CupGames
			// to sit inside a LinearLayout.
			LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams)content.getLayoutParams();
			margins.setMargins(24, 0, 24, 0);
			wv.getSettings().setTextZoom(50);
			wv.loadDataWithBaseURL(null, cup.html, "text/html", "UTF-8", null);
			content.addView(wv);
		} else {
			ViewGroup content = v.findViewById(R.id.CupGames);
			((TextView) v.findViewById(R.id.CupDescription)).setText(cup.cupDescription);
			// Each group gets its own table block, numbered from g + 1, so the first group reads
			// as group 1.
			for (int g = 0; g < cup.tables.size(); g++) {
				ViewGroup ctg = (ViewGroup) inflater.inflate(R.layout.cuparchivegrouptable, content, false);
				content.addView(ctg);
				((TextView) ctg.findViewById(R.id.TextEvent)).setText(String.format(activity.getResources().getString(R.string.CupGroupNr), g + 1));
				ArrayList<JSONParseCup.TablePlayer> players = cup.tables.get(g);
				ViewGroup playerView;
				{
					playerView = ctg.findViewById(R.id.GroupTable);
					for (int p = 0; p < players.size(); p++) {
						View v2 = inflater.inflate(R.layout.cupgrouptablerow, playerView, false);
						JSONParseCup.TablePlayer player = players.get(p);
						((TextView) v2.findViewById(R.id.TextName)).setText(player.name);
						String playerNrFormat = activity.getResources().getString(R.string.CupNr);
						((TextView) v2.findViewById(R.id.TextGames)).setText(String.format(playerNrFormat, player.matches_played));
						String playerPointResultFormat = activity.getResources().getString(R.string.CupGameResult);
						((TextView) v2.findViewById(R.id.TextGoals)).setText(String.format(playerPointResultFormat, player.points, player.points_against));
						((TextView) v2.findViewById(R.id.TextPoints)).setText(String.format(playerNrFormat, player.winning_points));
						((TextView) v2.findViewById(R.id.TextGames)).setText(String.format(playerNrFormat, player.matches_played));
						playerView.addView(v2);
						View colorSwitch = v2.findViewById(R.id.ColorSwitch);
						if (p % 2 == 0)
							colorSwitch.setBackgroundResource(R.drawable.tablelight);
						else
							colorSwitch.setBackgroundResource(R.drawable.tabledark);
					}
				}
				// For every group, each of the numGroupdays gamedays gets a header showing
				// gamedayAssignment.get(i), followed by that group's matches for that day. If
				// groupMatches lacks the group or the day, null is passed and only the header
				// appears.
				for (int i = 0; i < cup.numGroupdays; i++) {
					int record_num = cup.gamedayAssignment.get(i);
					TextView groupDay = ViewFactory.createTextView(activity, 14, 0, 1);
					groupDay.setText(String.format(activity.getResources().getString(R.string.CupGamedayNr), record_num));
					groupDay.setBackgroundResource(R.drawable.listborder);
					content.addView(groupDay);
					ArrayList<JSONParseCup.GroupMatch> matches = null;
					if( g < cup.groupMatches.size() && i < cup.groupMatches.get(g).size() )
						matches = cup.groupMatches.get( g ).get( i );
					addGameRows( matches, inflater, content );
				}
			}

			{
				// The KO section comes after all group blocks. koDesc.day is 1-based, so day 1
				// reads gamedayAssignment.get(0).
				TextView koRound = ViewFactory.createTextView(activity, 14, 0, 1);
				koRound.setText(getResources().getString(R.string.CupKoRound));
				content.addView(koRound);
				int gds = cup.koRoundDescriptions.size();
				for(int gd = 0; gd < gds; gd++) {
					JSONParseCup.KoRoundDescription koDesc = cup.koRoundDescriptions.get(gd);
					int record_num = cup.gamedayAssignment.get(koDesc.day-1);
					TextView groupDay = ViewFactory.createTextView(activity, 14, 0, 1);
					// The round type is appended to the format string before formatting, so
					// record_num fills the gameday placeholder and the round type follows on a new
					// line.
					groupDay.setText(String.format(activity.getResources().getString(R.string.CupGamedayNr) + "\n" + koDesc.koRoundType, record_num));
					groupDay.setBackgroundResource(R.drawable.listborder);
					content.addView(groupDay);
					addGameRows(koDesc.matches, inflater, content);
				}
			}
			{
				// The winner block appears only for a non-empty name: a size-14 label, then the
				// name at size 16 on a yellow background with 14 px side margins.
				if (cup.winner != null && cup.winner.length() > 0) {
					TextView td = ViewFactory.createTextView(activity, 14, 0, 1);
					td.setText(R.string.CupModeWinner);
					td.setBackgroundResource(R.drawable.listborder);
					content.addView(td);
					td = ViewFactory.createTextView(activity, 16, 0, 1);
					td.setText(cup.winner);
					td.setBackgroundResource(R.drawable.tablelightyellow);
					LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					margins.setMargins(14,0,14,0);
					td.setLayoutParams(margins);
					content.addView(td);
				}
			}
		}
	}
	/**
	 * Reloads the archives only when viewSetup is set; otherwise the previous cupArchives is kept.
	 * Either way the view restarts at the first archive.
	 */
	@Override
	public void Refresh()
	{
		if(viewSetup != null)
		{
			ViewSetupCup pvs = (ViewSetupCup)viewSetup;
			cupArchives = pvs.getCupArchives();
		}
		FillStandings( 0 );
	}
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Not attached to container here; the returned view is attached by the fragment framework.
		rootView = inflater.inflate(R.layout.defaultview, container, false);
		return rootView;
	}
}
