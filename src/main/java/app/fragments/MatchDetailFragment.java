package app.fragments;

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

	View rootView;

	private CupInfo content = null;

	public MatchDetailFragment() {
		super();

		this.pageIndex = 2131362074;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		rootView = inflater.inflate( 2131558477, container, false );
		return rootView;
	}

	@Override
	public void onContentReady() {
		// With no dataSource, any earlier content is kept. Page 0 is always shown.
		if( this.dataSource != null ) {
			content = ((CupTab) this.dataSource).getCupStandings();
		}
		showPage( 0 );
	}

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

		// Rows alternate between two backgrounds: even positions 0, 2, 4 get one and odd positions
		// the other.
		for( int j = 0; j < matches.size(); j++ ) {
			CupInfo.Match match = matches.get( j );

			row = inflater.inflate( 2131558471, viewGroup, false );

			textOne = row.findViewById( 2131362618 );
			textOne.setText( match.player1Name );
			textTwo = row.findViewById( 2131362611 );
			textTwo.setText( match.player2Name );

			textThree = row.findViewById( 2131362848 );
			if( match.played ) {
				textThree.setText( String.format( activity.getResources().getString( 2131951771 ),
						match.points1, match.points2 ) );
			} else {
				// An unplayed match shows "-:-" instead of a score.
				textThree.setText( "-:-" );
			}

			viewGroup.addView( row );

			View backgroundStripe = row.findViewById( 2131361929 );
			if( j % 2 == 0 ) {
				backgroundStripe.setBackgroundResource( 2131231253 );
			} else {
				backgroundStripe.setBackgroundResource( 2131231247 );
			}
		}
	}

	public void showPage( int page ) {
		BaseAdActivity activity = (BaseAdActivity) getActivity();
		if( activity == null ) {
			return;
		}

		LayoutInflater inflater = activity.getLayoutInflater();
		ViewGroup parent = rootView.findViewById( 2131362237 );

		if( parent == null ) {
			return;
		}
		// Each call rebuilds the page from scratch, so switching pages does not stack views.
		parent.removeAllViews();

		// With no cups, only the empty-state layout is shown.
		if( content == null || content.cups.size() == 0 ) {
			inflater.inflate( 2131558632, parent, true );
			return;
		}

		View pager = inflater.inflate( 2131558470, parent, true );

		// Previous is hidden on the first page and Next on the last. The listeners capture this
		// call's page.
		if( page > 0 ) {
			View previousButton = pager.findViewById( 2131361901 );
			previousButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					showPage( page - 1 );
				}
			} );
		} else {
			pager.findViewById( 2131361901 ).setVisibility( View.GONE );
		}

		if( page < content.cups.size() - 1 ) {
			View nextButton = pager.findViewById( 2131361898 );
			nextButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					showPage( page + 1 );
				}
			} );
		} else {
			pager.findViewById( 2131361898 ).setVisibility( View.GONE );
		}

		View row;
		TextView textOne, textTwo, textThree, textFour, textFive;

		CupInfo entry;
		// An out-of-range page leaves the pager header without any content.
		if( page >= 0 && page < content.cups.size() ) {
			entry = (CupInfo) content.cups.get( page );

			((TextView) pager.findViewById( 2131361966 )).setText( entry.leagueName );

			// An HTML entry shows only the web view. The description, tables, knockout rounds and
			// winner are skipped.
			if( entry.hasHtml ) {
				pager.findViewById( 2131361940 ).setVisibility( View.GONE );

				ViewGroup content = pager.findViewById( 2131361955 );
				WebView webView = new WebView( activity );
				webView.setFocusable( false );

				LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
				// Sets margins on the content group's existing layout parameters.
				linearLayoutParams.setMargins( 24, 0, 24, 0 );

				webView.getSettings().setTextZoom( 50 );
				webView.loadDataWithBaseURL( null, entry.html, "text/html", "UTF-8", null );

				content.addView( webView );

				return;
			}

			// This local content is the view group and shadows the CupInfo field.
			ViewGroup content = pager.findViewById( 2131361955 );

			((TextView) pager.findViewById( 2131361940 )).setText( entry.description );

			ArrayList<CupInfo.Standing> standing;
			ViewGroup tableGroup;

			int matchday;

			for( int i = 0; i < entry.tables.size(); i++ ) {
				// inflated unattached so this returns the new table's own root, then added to content
				tableGroup = (ViewGroup) inflater.inflate( 2131558469, content, false );
				content.addView( tableGroup );

				textOne = tableGroup.findViewById( 2131362265 );
				String format = activity.getResources().getString( 2131951778 );
				// Groups are numbered from 1, so table 0 is labelled 1.
				textOne.setText( String.format( format, i + 1 ) );

				standing = (ArrayList<CupInfo.Standing>) entry.tables.get( i );

				tableGroup = tableGroup.findViewById( 2131362025 );

				for( int j = 0; j < standing.size(); j++ ) {
					row = inflater.inflate( 2131558472, tableGroup, false );

					CupInfo.Standing current = standing.get( j );

					textOne = row.findViewById( 2131362273 );
					textOne.setText( current.playerName );

					format = activity.getResources().getString( 2131951807 );
					textTwo = row.findViewById( 2131362268 );
					textTwo.setText( String.format( format, current.matchesPlayed ) );

					textThree = row.findViewById( 2131362269 );
					String format2 = activity.getResources().getString( 2131951771 );
					textThree.setText( String.format( format2, current.points, current.pointsAgainst ) );

					textFour = row.findViewById( 2131362280 );
					textFour.setText( String.format( format, current.winningPoints ) );

					textFive = row.findViewById( 2131362268 );
					textFive.setText( String.format( format, current.matchesPlayed ) );

					tableGroup.addView( row );

					View backgroundStripe = row.findViewById( 2131361929 );
					if( j % 2 == 0 ) {
						backgroundStripe.setBackgroundResource( 2131231253 );
					} else {
						backgroundStripe.setBackgroundResource( 2131231247 );
					}
				}

				// gamedayAssignment needs at least gamedayGroupType entries. A missing matchRounds
				// entry shows the matchday header with no matches.
				for( int j = 0; j < entry.gamedayGroupType; j++ ) {
					matchday = (Integer) entry.gamedayAssignment.get( j );

					textOne = TextViewFactory.createTextView( activity, 14.0f, 0, 1 );
					String dayFormat = activity.getResources().getString( 2131951772 );
					textOne.setText( String.format( dayFormat, matchday ) );
					textOne.setBackgroundResource( 2131231090 );

					content.addView( textOne );

					ArrayList<CupInfo.Match> matches = null;
					if( i < entry.matchRounds.size() && j < ((ArrayList) entry.matchRounds.get( i )).size() ) {
						matches = (ArrayList<CupInfo.Match>) ((ArrayList) entry.matchRounds.get( i )).get( j );
					}
					addEntryViews( matches, inflater, content );
				}
			}

			textOne = TextViewFactory.createTextView( activity, 14.0f, 0, 1 );
			textOne.setText( getResources().getString( 2131951787 ) );
			content.addView( textOne );

			CupInfo.Round activeRound;
			for( int i = 0, l = entry.koRounds.size(); i < l; i++ ) {
				activeRound = (CupInfo.Round) entry.koRounds.get( i );
				// roundId is 1-based, so round 1 reads gamedayAssignment index 0.
				matchday = (Integer) entry.gamedayAssignment.get( activeRound.roundId - 1 );
				textOne = TextViewFactory.createTextView( activity, 14.0f, 0, 1 );
				String dayFormat = activity.getResources().getString( 2131951772 );
				textOne.setText( String.format( dayFormat + "\n" + activeRound.name, matchday ) );
				textOne.setBackgroundResource( 2131231090 );

				content.addView( textOne );

				addEntryViews( activeRound.matches, inflater, content );
			}

			String winner = entry.winnerName;
			// The winner block appears only for a non-empty name.
			if( winner != null && winner.length() > 0 ) {
				textOne = TextViewFactory.createTextView( activity, 14.0f, 0, 1 );
				textOne.setText( 2131951803 );
				textOne.setBackgroundResource( 2131231090 );

				content.addView( textOne );

				textOne = TextViewFactory.createTextView( activity, 16.0f, 0, 1 );
				textOne.setText( entry.winnerName );
				textOne.setBackgroundResource( 2131231256 );

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT );

				params.setMargins( 14, 0, 14, 0 );
				textOne.setLayoutParams( params );

				content.addView( textOne );
			}
		}
	}

}
