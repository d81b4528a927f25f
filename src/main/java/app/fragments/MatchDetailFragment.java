/*
 * Shows cup competitions one per page. onContentReady fetches the data source's cup standings, and
 * showPage rebuilds adContainer for the chosen index. A page shows either the cup's HTML in a
 * WebView or, without HTML, its group tables, the matches of each group gameday, the knockout
 * rounds and the winner. The previous and next buttons call showPage with the neighbouring index,
 * so paging needs no state besides the stored CupInfo.
 */
package app.fragments;

import de.pelnevan.comuniodroid.R;

import account.CupTab;

import app.parse.CupInfo;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.TextViewFactory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MatchDetailFragment extends BaseFragment {

	/**
	 * rootView is kept so that showPage can find adContainer again on every page change.
	 */
	View rootView;

	/**
	 * content stays null until onContentReady runs with a data source; while it is null, showPage
	 * shows the empty layout.
	 */
	private CupInfo content = null;

	public MatchDetailFragment() {
		super();

		this.pageIndex = R.id.menu_cup_detail;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		rootView = inflater.inflate( R.layout.fragment_scroll_container, container, false );
		return rootView;
	}

	@Override
	public void onContentReady() {
		// Without a data source, content keeps its previous value and page 0 is shown from it.
		if( this.dataSource != null ) {
			content = ((CupTab) this.dataSource).getCupStandings();
		}
		showPage( 0 );
	}

	/**
	 * Appends one row per match to viewGroup, showing both names and either the formatted score or
	 * "-:-" for an unplayed match. A null list or a missing activity adds nothing. Backgrounds
	 * alternate from the first row: index 0 gets the even drawable, index 1 the odd one.
	 */
	private void addEntryViews( ArrayList<CupInfo.Match> matches,
								LayoutInflater inflater,
								ViewGroup viewGroup ) {
		androidx.appcompat.app.AppCompatActivity activity = (BaseAdActivity) getActivity();
		if( activity == null ) {
			return;
		}

		if( matches == null ) {
			return;
		}

		View row;
		TextView textOne;
		TextView textTwo;
		TextView textThree;

		for( int j = 0; j < matches.size(); j++ ) {
			CupInfo.Match match = matches.get( j );

			row = inflater.inflate( R.layout.cup_match_row, viewGroup, false );

			textOne = row.findViewById( R.id.cup_player1 );
			textOne.setText( match.player1Name );
			textTwo = row.findViewById( R.id.cup_player2 );
			textTwo.setText( match.player2Name );

			textThree = row.findViewById( R.id.cup_score );
			if( match.played ) {
				textThree.setText( String.format( activity.getResources().getString( R.string.score_format ),
						match.points1, match.points2 ) );
			} else {
				textThree.setText( "-:-" );
			}

			viewGroup.addView( row );

			View backgroundStripe = row.findViewById( R.id.row_background );
			if( j % 2 == 0 ) {
				backgroundStripe.setBackgroundResource( R.drawable.row_background_even );
			} else {
				backgroundStripe.setBackgroundResource( R.drawable.row_background_odd );
			}
		}
	}

	/**
	 * Replaces everything in adContainer with the cup at index page. With three cups, page 0 hides
	 * the previous button, page 1 shows both buttons and page 2 hides next. An index outside
	 * 0..size-1 leaves only the bare pager with no cup content.
	 */
	public void showPage( int page ) {
		BaseAdActivity activity = (BaseAdActivity) getActivity();
		if( activity == null ) {
			return;
		}

		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup parent = rootView.findViewById( R.id.adContainer );

		if( parent == null ) {
			return;
		}
		// Clearing first keeps repeated paging from stacking one page on top of another.
		parent.removeAllViews();

		if( content == null || content.cups.size() == 0 ) {
			inflater.inflate( R.layout.cup_empty, parent, true );
			return;
		}

		View pager = inflater.inflate( R.layout.cup_pager, parent, true );

		if( page > 0 ) {
			View previousButton = pager.findViewById( R.id.button_prev );
			// The listener captures page, so each button moves one step from the page it was built
			// on.
			previousButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					showPage( page - 1 );
				}
			} );
		} else {
			pager.findViewById( R.id.button_prev ).setVisibility( View.GONE );
		}

		if( page < content.cups.size() - 1 ) {
			View nextButton = pager.findViewById( R.id.arrow_next );
			nextButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					showPage( page + 1 );
				}
			} );
		} else {
			pager.findViewById( R.id.arrow_next ).setVisibility( View.GONE );
		}

		View row;
		TextView textOne, textTwo, textThree, textFour, textFive;

		CupInfo entry;
		if( page >= 0 && page < content.cups.size() ) {
			entry = (CupInfo) content.cups.get( page );

			((TextView) pager.findViewById( R.id.cup_league_name )).setText( entry.leagueName );

			// HTML cups skip the tables and rounds entirely: the description is hidden and the
			// method returns after adding the WebView.
			if( entry.hasHtml ) {
				pager.findViewById( R.id.cup_description ).setVisibility( View.GONE );

				// From here, the local content refers to the cup_content view group, hiding the
				// CupInfo field of the same name within this block.
				ViewGroup content = pager.findViewById( R.id.cup_content );
				WebView webView = new WebView( activity );
				webView.setFocusable( false );

				LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
				linearLayoutParams.setMargins( 24, 0, 24, 0 );

				// A text zoom of 50 renders the HTML at half the default text size, and a null
				// base URL loads the string directly.
				webView.getSettings().setTextZoom( 50 );
				webView.loadDataWithBaseURL( null, entry.html, "text/html", "UTF-8", null );

				content.addView( webView );

				return;
			}

			ViewGroup content = pager.findViewById( R.id.cup_content );

			((TextView) pager.findViewById( R.id.cup_description )).setText( entry.description );

			ArrayList<CupInfo.Standing> standing;
			ViewGroup tableGroup;

			int matchday;

			// One table per group: index i selects that group's standings, and the title is
			// numbered from 1, so i = 0 shows group 1.
			for( int i = 0; i < entry.tables.size(); i++ ) {
				// inflated unattached so this returns the new table's own root, then added to content
				tableGroup = (ViewGroup) inflater.inflate( R.layout.cup_table, content, false );
				content.addView( tableGroup );

				textOne = tableGroup.findViewById( R.id.title );
				String format = activity.getResources().getString( R.string.cup_group_title );
				textOne.setText( String.format( format, i + 1 ) );

				standing = (ArrayList<CupInfo.Standing>) entry.tables.get( i );

				// tableGroup now points at the rows container inside the new table, so standing
				// rows go there rather than beside the title.
				tableGroup = tableGroup.findViewById( R.id.cup_table_rows );

				for( int j = 0; j < standing.size(); j++ ) {
					row = inflater.inflate( R.layout.cup_standing_row, tableGroup, false );

					CupInfo.Standing current = standing.get( j );

					textOne = row.findViewById( R.id.standing_name );
					textOne.setText( current.playerName );

					format = activity.getResources().getString( R.string.number_format );
					textTwo = row.findViewById( R.id.standing_matches );
					textTwo.setText( String.format( format, current.matchesPlayed ) );

					textThree = row.findViewById( R.id.standing_points );
					String format2 = activity.getResources().getString( R.string.score_format );
					textThree.setText( String.format( format2, current.points, current.pointsAgainst ) );

					textFour = row.findViewById( R.id.standing_winning_points );
					textFour.setText( String.format( format, current.winningPoints ) );

					textFive = row.findViewById( R.id.standing_matches );
					textFive.setText( String.format( format, current.matchesPlayed ) );

					tableGroup.addView( row );

					View backgroundStripe = row.findViewById( R.id.row_background );
					if( j % 2 == 0 ) {
						backgroundStripe.setBackgroundResource( R.drawable.row_background_even );
					} else {
						backgroundStripe.setBackgroundResource( R.drawable.row_background_odd );
					}
				}

				// gamedayGroupType gives how many gamedays each group has, and gamedayAssignment
				// maps the j-th of them to its matchday number, so the same matchday headers
				// appear under every group.
				for( int j = 0; j < entry.gamedayGroupType; j++ ) {
					matchday = (Integer) entry.gamedayAssignment.get( j );

					textOne = TextViewFactory.createTextView( activity, 14.0f, 0, 1 );
					String dayFormat = activity.getResources().getString( R.string.matchday_title );
					textOne.setText( String.format( dayFormat, matchday ) );
					textOne.setBackgroundResource( R.drawable.section_header_background );

					content.addView( textOne );

					ArrayList<CupInfo.Match> matches = null;
					// matchRounds is indexed by group, then by gameday. A missing entry leaves
					// matches null, which produces a header with no rows.
					if( i < entry.matchRounds.size() && j < ((ArrayList) entry.matchRounds.get( i )).size() ) {
						matches = (ArrayList<CupInfo.Match>) ((ArrayList) entry.matchRounds.get( i )).get( j );
					}
					addEntryViews( matches, inflater, content );
				}
			}

			textOne = TextViewFactory.createTextView( activity, 14.0f, 0, 1 );
			textOne.setText( getResources().getString( R.string.cup_ko_rounds ) );
			content.addView( textOne );

			CupInfo.Round activeRound;
			for( int i = 0, l = entry.koRounds.size(); i < l; i++ ) {
				activeRound = (CupInfo.Round) entry.koRounds.get( i );
				// roundId counts from 1 while gamedayAssignment is zero-based, so round 1 reads
				// index 0.
				matchday = (Integer) entry.gamedayAssignment.get( activeRound.roundId - 1 );
				textOne = TextViewFactory.createTextView( activity, 14.0f, 0, 1 );
				String dayFormat = activity.getResources().getString( R.string.matchday_title );
				// The round name appears on a second line below the formatted matchday.
				textOne.setText( String.format( dayFormat + "\n" + activeRound.name, matchday ) );
				textOne.setBackgroundResource( R.drawable.section_header_background );

				content.addView( textOne );

				addEntryViews( activeRound.matches, inflater, content );
			}

			String winner = entry.winnerName;
			// The winner header and name are added only for a non-empty winner name.
			if( winner != null && winner.length() > 0 ) {
				textOne = TextViewFactory.createTextView( activity, 14.0f, 0, 1 );
				textOne.setText( R.string.cup_winner );
				textOne.setBackgroundResource( R.drawable.section_header_background );

				content.addView( textOne );

				textOne = TextViewFactory.createTextView( activity, 16.0f, 0, 1 );
				textOne.setText( entry.winnerName );
				textOne.setBackgroundResource( R.drawable.winner_background );

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT );

				// Side margins of 14 inset the winner box from the edges.
				params.setMargins( 14, 0, 14, 0 );
				textOne.setLayoutParams( params );

				content.addView( textOne );
			}
		}
	}

}
