/*
 * Builds a leaderboard list inside a fragment; the "viewtype" argument picks one of three kinds,
 * and that kind plus a row of toggle buttons decides which shared AppSession list is shown.
 * onCreateView inflates the layout and routes toggle clicks to onClick. onResume first binds a
 * LeaderboardTab data source from the hosting activity, and onContentReady then rebuilds the list
 * through buildLeaderboard. onClick and onActivityResult change toggle states and the ownOnly
 * flag; a click rebuilds directly, while a league picked in the picker activity is handed to the
 * data source. Each rebuild sorts the chosen list in place, removes old rows and adds one view per
 * ManagerItem with its rank, background and click handler.
 */
package app.fragments;

import account.LeaderboardTab;
import account.LicenseClickListener;
import account.ManagerItem;

import app.bookmaker.SeasonEvent;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.TextViewFactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import de.pelnevan.comuniodroid.ActivityChooseFromList;
import de.pelnevan.comuniodroid.ActivityComunio;
import de.pelnevan.comuniodroid.ActivityLiveLineup;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComunioDialogFragment;
import de.pelnevan.comuniodroid.LeaderboardClickHandler;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.Collections;

public class LeaderboardFragment extends BaseFragment implements View.OnClickListener {
	private final String logTag = "LeaderboardFragment";
	public long lastRefresh = -1;
	/**
	 * When true and the kind is title_leaderboard, the bid list is shown instead of the watchlist;
	 * buildLeaderboard sets it whenever the onlyOwnLeague toggle is checked, and only a
	 * firstLiveRanking click in onClick clears it.
	 */
	private boolean ownOnly = false;
	/**
	 * String resource id naming the leaderboard kind, read from the arguments in onCreateView; any
	 * value other than the three title_leaderboard ids is replaced by title_leaderboard_offers at
	 * the start of each rebuild.
	 */
	private int viewType = 0;
	/**
	 * Holds a reference to one of the shared AppSession lists, not a new list, so the sorting in
	 * buildLeaderboard reorders that shared list itself.
	 */
	public ArrayList entries = null;
	/**
	 * Resource id of the kind last built; used as the title text whenever no league name replaces
	 * it.
	 */
	private int displayedType = 0;
	/**
	 * Both views are reset in onCreateView; listLayout is looked up again in buildLeaderboard and,
	 * if still unset, in onClick.
	 */
	private View rootView = null;
	private LinearLayout listLayout = null;

	public LeaderboardFragment() {
		// pageIndex is inherited from BaseFragment; every instance reports the tab_live page,
		// whatever its view type.
		pageIndex = R.id.tab_live;
	}

	/**
	 * Rebuilds the list from current state, returning early and leaving earlier rows in place when
	 * the root view, activity, list container or chosen list is missing. Toggle states are read
	 * first because they choose both the source list and the sort order; old rows are removed
	 * before new ones are added, so repeated calls never stack duplicates.
	 */
	private void buildLeaderboard() {
		if (viewType != R.string.title_leaderboard_offers
				&& viewType != R.string.title_leaderboard_votes
				&& viewType != R.string.title_leaderboard) viewType = R.string.title_leaderboard_offers;
		// A rebuild before onCreateView has inflated the layout does nothing beyond the view-type
		// check above.
		if (rootView == null) return;
		listLayout = (LinearLayout)rootView.findViewById(R.id.listdata_layout);
		BaseAdActivity activity = (BaseAdActivity)getActivity();
		if (activity == null) return;
		if (listLayout == null) return;
		ToggleButton ownLeagueButton = (ToggleButton)rootView.findViewById(R.id.onlyOwnLeague);
		ToggleButton choiceButton = (ToggleButton)rootView.findViewById(R.id.onlyChoice);
		String choiceLeagueName = SeasonEvent.getSelectedName(getActivity());
		boolean choiceLeagueActive = false;
		if (choiceButton != null) {
            // The choice toggle appears only when a selected league name exists; an empty name
            // hides it and makes it unclickable.
            choiceButton.setClickable(choiceLeagueName.length() > 0);
            choiceButton.setVisibility(choiceLeagueName.length() > 0 ? View.VISIBLE : View.GONE);
            // While checked, the button text holds the league picked in onActivityResult and
            // overrides the stored selection; while unchecked, its text, on-text and off-text are
            // refreshed from the stored selection.
            if (choiceButton.isChecked()){
                choiceLeagueActive = true;
                choiceLeagueName = choiceButton.getText().toString();
            } else {
                choiceButton.setText(choiceLeagueName);
                choiceButton.setTextOn(choiceLeagueName);
                choiceButton.setTextOff(choiceLeagueName);
            }
        }
		boolean ownLeagueActive = false;
        // Checking the own-league toggle also sets ownOnly, which stays set after the toggle is
        // unchecked until onClick clears it.
        if (ownLeagueButton != null && ownLeagueButton.isChecked()){
            ownLeagueActive = true; ownOnly = true;
        }

		TextView headLine = (TextView)listLayout.findViewById(R.id.leaguetablename);
		// Offers show squadList when the choice league is active and transferList otherwise; only
		// this kind shows the headline and gets the top banner.
		if (viewType == R.string.title_leaderboard_offers){
		    if (choiceLeagueActive){
                entries = AppSession.squadList;
			} else {
                entries = AppSession.transferList;
			}
			displayedType = R.string.title_leaderboard_offers;
			if (headLine != null) headLine.setVisibility(View.VISIBLE);
			activity.addDefaultBanner(listLayout);
		} else if (viewType == R.string.title_leaderboard_votes) {
			entries = AppSession.marketList;
			displayedType = R.string.title_leaderboard_votes;
		} else if (viewType == R.string.title_leaderboard) {
			if (ownOnly) {
				entries = AppSession.bidList;
			} else {
				entries = AppSession.watchlist;
			}
			displayedType = R.string.title_leaderboard;
			if (headLine != null) headLine.setVisibility(View.GONE);
		}
		// A null source list stops the rebuild here, after the offers banner may already have been
		// added but before any old rows are removed.
		if (entries == null) return;
		TextView titleView = (TextView)listLayout.findViewById(R.id.leaguetabletitle);
		if (titleView != null){
            // The league name replaces the generic title only if a league toggle is on and the
            // name is non-empty; otherwise the resource in displayedType is shown.
            if ((choiceLeagueActive || ownLeagueActive) && choiceLeagueName.length() > 0) {
				titleView.setText(choiceLeagueName);
			} else {
				titleView.setText(displayedType);
			}
		}
		LinearLayout myLayout = (LinearLayout)listLayout.findViewById(R.id.leaderboardContent);
		// Count of views ahead of the first row, added into the row index handed to
		// LeaderboardClickHandler: 2 when rows share listLayout with its two leading views, 0 when
		// they go into their own leaderboardContent container.
		int customOffset = 2; // number of views in front of the rows
		if (myLayout == null){
	        myLayout = listLayout;
        	//remove all except the first two views to rebuild list
        	while (myLayout.getChildCount() > 2) {
	            myLayout.removeViewAt(myLayout.getChildCount() - 1);
	        }				
		} else {
			myLayout.removeAllViews(); customOffset = 0;
		}
		if (viewType == R.string.title_leaderboard_offers){
            //sort by Punkte
            if (choiceLeagueActive || ownLeagueActive){
                // With a league toggle on, entries rank by pointsDelta, then points, then
                // teamValue, all descending; otherwise only by points, then teamValue.
                Collections.sort(entries, (item1, item2) -> comparePointsThenPosition((ManagerItem) item1, (ManagerItem) item2));
			} else {
                Collections.sort(entries, (item1, item2) -> compareRankThenPosition((ManagerItem) item1, (ManagerItem) item2));
            }
		} else {
			// For the votes kind the totalLaderboardButtons group, if present, is emptied.
			if (viewType != R.string.title_leaderboard) {
				if (rootView.findViewById(R.id.totalLaderboardButtons) != null) {
					((ViewGroup) rootView.findViewById(R.id.totalLaderboardButtons)).removeAllViews();
				}
			}
		}
		int i = 0;
		int entrysize = 0;
		if (entries != null) {
			entrysize = entries.size();
		}
		FragmentActivity context = getActivity();
		int extraViews = 0;
		// Without full access, the votes list starts with a row holding the license activation
		// button; extraViews counts it so that row indices passed to click handlers still match
		// child positions.
		if (!AppSession.hasFullAccess() && viewType == R.string.title_leaderboard_votes) {
			LinearLayout licenseViewRow = new LinearLayout(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
			// Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the margin is 7 dp converted to pixels,
			// e.g. 14 px at a display density of 2.0.
			int horizontalMargin = (int) TypedValue.applyDimension(1, 7f, getResources().getDisplayMetrics());
			layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
			licenseViewRow.setLayoutParams(layoutParams);
			licenseViewRow.setBackgroundResource(R.drawable.listEntryOdd);
			licenseViewRow.addView(TextViewFactory.createTextView(context, 14f, R.string.kostenlos, 0));
			Button activateButton = new Button(context);
			activateButton.setText(R.string.licenseActivate);
			activateButton.setOnClickListener(new LicenseClickListener(context));
			licenseViewRow.addView(activateButton);
			myLayout.addView(licenseViewRow);
			extraViews++;
		}
		// The first-live button and its info dialog appear only for the votes kind while the
		// session is locked on a match day; in every other case the button is hidden.
		if (viewType == R.string.title_leaderboard_votes && AppSession.sessionData.isLocked
				&& AppSession.isMatchDay()) {
			View liveButton = (ViewGroup)rootView.findViewById(R.id.firstLiveButton);
			if (liveButton != null) {
				liveButton.setVisibility(View.VISIBLE);
				liveButton.findViewById(R.id.firstLive_info).
						setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//info dialog
						ComunioDialogFragment.createTextDialog(
								activity,
								activity.getResources().getString(R.string.firstLiveInfo_title),
								activity.getResources().getString(R.string.firstLiveInfo_text),
								false
						).show();
					}
				});
			}
		} else {
			View liveButton = (ViewGroup)rootView.findViewById(R.id.firstLiveButton);
			if (liveButton != null) liveButton.setVisibility(View.GONE);
		}
		for (i = 0; i < entrysize; i++) {
			ManagerItem entry = (ManagerItem) (entries.get(i));
			View row = null;
			if (viewType == R.string.title_leaderboard) {
                row = entry.inflatePredictionView(context);
			} else {
                // Prediction rows come from inflatePredictionView; all other kinds use buildView,
                // whose flag is false only while the choice league is active.
                row = entry.buildView(context, !choiceLeagueActive);
            }
			if (row != null){
				// The rank shown is the 1-based position after sorting, not a stored value: i = 0
				// prints "1.".
				View mainRow = row.findViewById(R.id.leaguerow);
				((TextView)mainRow.findViewById(R.id.leagueRowRank)).
						setText((i + 1) + ".");
				if (viewType == R.string.title_leaderboard_votes){
					//add full points + live
					if (AppSession.hasFullAccess()) {
						TextView pointsView = (TextView)mainRow.findViewById(R.id.leagueRowPoints);
						String pointstext = "";
						// Live points come from entry.code parsed as an integer and are added to
						// the stored points: points 40 with code "5" shows "45 (+5)", with code
						// "-3" shows "37 (-3)", and a code that does not parse shows "40 -".
						int currentPoints = entry.points + 0;
						try {
							int livePoints = Integer.parseInt(entry.code);
							currentPoints += livePoints;
							if (livePoints >= 0) {
								pointstext = "" + currentPoints + " (+" + livePoints + ")";
							} else {
								pointstext = currentPoints + " (" + livePoints + ")";
							}
						} catch (Exception e) {
							pointstext = currentPoints + " -";
						}
						pointsView.setText(pointstext);
					} else {
						//user has no license
						TextView pointsView = (TextView) mainRow.findViewById(R.id.leagueRowPoints);
						// Without full access the votes kind hides every point total behind "?".
						pointsView.setText("?");
					}
				}
				// Backgrounds alternate by index; a row whose previousRank equals the current
				// user's account type is afterwards given listOwn instead.
				if (i % 2 == 0) mainRow.setBackgroundResource(R.drawable.listEntryEven);
				else mainRow.setBackgroundResource(R.drawable.listEntryOdd);
				myLayout.addView(row);
				if (entry.previousRank == AppSession.currentUser.getAccountType()) {
					mainRow.setBackgroundResource(R.drawable.listOwn);
				}
				if (viewType != R.string.title_leaderboard) {
					// On a locked match day, the user's own row in the votes list gets a live icon
					// after its name and opens ActivityLiveLineup instead of the usual detail
					// handler.
					if (viewType == R.string.title_leaderboard_votes && AppSession.sessionData.isLocked
							&& AppSession.isMatchDay()
							&& entry.previousRank == AppSession.currentUser.getAccountType()) {
						if ((TextView) row.findViewById(R.id.leagueRowName) != null){
							((TextView) row.findViewById(R.id.leagueRowName)).setCompoundDrawablePadding(5);
							((TextView) row.findViewById(R.id.leagueRowName)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.live_small, 0);
						}
						mainRow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), ActivityLiveLineup.class);
								startActivity(intent);
							}
						});
					} else {
						// The index is the row's child position in myLayout: the third entry (i =
						// 2) in listLayout without a license row gives 2 + 2 + 0 = 4. The flags
						// passed are votes kind, offers kind with a league toggle on, and
						// own-league toggle on or votes kind.
						LeaderboardClickHandler clicker = new LeaderboardClickHandler(this, myLayout, entry, i + customOffset + extraViews, viewType == R.string.title_leaderboard_votes, (viewType == R.string.title_leaderboard_offers && (choiceLeagueActive || ownLeagueActive)), ownLeagueActive || viewType == R.string.title_leaderboard_votes);
						if (ownLeagueActive){
							// With the own-league toggle on, the handler is tied to the id from
							// SeasonEvent.getFirstEventId.
							clicker.setEventId(SeasonEvent.getFirstEventId());
						}
						mainRow.setOnClickListener(clicker);
					}
				}
			}
		}
		// For offers the secondary banner goes after all rows, added again on every rebuild that
		// gets this far.
		if (viewType == R.string.title_leaderboard_offers) {
			activity.addSecondaryBanner(myLayout);
		}
	}

	/**
	 * Sorts descending: returns 1 when entry1 belongs after entry2, e.g. pointsDelta 5 against 8
	 * returns 1, putting the 8 first. Ties fall through to points and then teamValue; a full tie
	 * returns 0, and Collections.sort, being stable, keeps such entries in their prior order.
	 */
	private static int comparePointsThenPosition(ManagerItem entry1, ManagerItem entry2) {
		if (entry1.pointsDelta < entry2.pointsDelta) return 1;
		else if (entry1.pointsDelta > entry2.pointsDelta) return -1;
		else if (entry1.points < entry2.points) return 1;
		else if (entry1.points > entry2.points) return -1;
		else if (entry1.teamValue < entry2.teamValue) return 1;
		else if (entry1.teamValue > entry2.teamValue) return -1;
		else return 0;
	}

	/**
	 * Same descending order as comparePointsThenPosition but without the pointsDelta step, so
	 * points decide first and teamValue breaks ties.
	 */
	private static int compareRankThenPosition(ManagerItem entry1, ManagerItem entry2) {
		if (entry1.points < entry2.points) return 1;
		else if (entry1.points > entry2.points) return -1;
		else if (entry1.teamValue < entry2.teamValue) return 1;
		else if (entry1.teamValue > entry2.teamValue) return -1;
		else return 0;
	}

	/**
	 * The view type travels in the arguments Bundle, which Android keeps when it re-creates the
	 * fragment; onCreateView reads "viewtype" back from it.
	 */
	public static LeaderboardFragment newInstance(int viewType){
		Bundle args = new Bundle();
		args.putInt("viewtype", viewType);
		LeaderboardFragment fragment = new LeaderboardFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Without a data source the fragment takes the activity's current tab if it is a
		// LeaderboardTab, otherwise asks the activity to select tab_live; either way nothing is
		// built in this pass.
		if (dataSource == null){
			if (getActivity() != null && getActivity() instanceof ActivityComunio){
				//get the pager
				if (((ActivityComunio)getActivity()).getCurrentTab() != null && ((ActivityComunio)getActivity()).getCurrentTab() instanceof LeaderboardTab){
					dataSource = ((ActivityComunio)getActivity()).getCurrentTab();
				} else {
					((ActivityComunio)getActivity()).selectMenuItem(R.id.tab_live);
				}
			}
			return;
		}
		// For title_leaderboard, a true result from refresh skips the build here; other kinds
		// build at once from the lists already in AppSession.
		if (R.string.title_leaderboard == this.viewType &&
				dataSource.refresh((BaseAdActivity)getActivity())){
			return;
		}
		onContentReady();
	}

	@Override
	public void onContentReady(){
		lastRefresh = -1;
		buildLeaderboard();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled or failed pick is handled as a click on firstLiveRanking, which unchecks the
		// other toggles and rebuilds.
		if (resultCode != Activity.RESULT_OK){
			ToggleButton ownLeagueButton = (ToggleButton) rootView.findViewById(R.id.firstLiveRanking);
			onClick(ownLeagueButton);
			return;
		}
		//only get here if Activity was succesful
		ToggleButton ownLeagueButton = (ToggleButton) rootView.findViewById(R.id.firstLiveRanking);
		ToggleButton choiceButton = (ToggleButton) rootView.findViewById(R.id.onlyChoice);
		ToggleButton totalPredictionLeaderboardButton = (ToggleButton) rootView.findViewById(R.id.onlyOwnLeague);
		ownLeagueButton.setChecked(false);
		totalPredictionLeaderboardButton.setChecked(false);
		choiceButton.setChecked(true);
		// A missing "choiceNumber" gives -1; the index sets the choice button's text and is passed
		// to the data source, cast to LeaderboardTab, through selectLeague, with no rebuild
		// started here.
		int selectedItem = intent.getIntExtra("choiceNumber", -1);
		choiceButton.setText(SeasonEvent.getName(selectedItem, getActivity()));
		if (dataSource != null) {
			((LeaderboardTab) dataSource).selectLeague((BaseAdActivity)getActivity(), selectedItem);
		}
	}

	@Override
	public void onClick(View v) {
		// The toggles behave as a single choice: onlyChoice only opens the picker, whose result
		// arrives in onActivityResult, and leaves all states unchanged; any other click unchecks
		// all three, re-checks the clicked one and rebuilds.
		ToggleButton liveRankingButton = (ToggleButton)rootView.findViewById(R.id.firstLiveRanking);
		ToggleButton totalPredictionLeaderboardButton = (ToggleButton)rootView.findViewById(R.id.onlyOwnLeague);
		ToggleButton choiceButton = (ToggleButton) rootView.findViewById(R.id.onlyChoice);
		if (v.getId() == R.id.onlyChoice){
			Intent intent = new Intent(getActivity(), ActivityChooseFromList.class);
			intent.putExtra("choices", 3);
			intent.putExtra("custom", SeasonEvent.getCustomChoices(getActivity()));
			startActivityForResult(intent, 0);
			return;
		}
		liveRankingButton.setChecked(false);
		totalPredictionLeaderboardButton.setChecked(false);
		if (choiceButton != null) choiceButton.setChecked(false);
		if (v.getId() == R.id.firstLiveRanking) {
			liveRankingButton.setChecked(true);
			if (viewType == R.string.title_leaderboard) {
				ownOnly = false;
			}
		} else if (v.getId() == R.id.onlyOwnLeague) {
			totalPredictionLeaderboardButton.setChecked(true);
			if (viewType == R.string.title_leaderboard) {
				ownOnly = true;
			}
		} else if (v.getId() == R.id.onlyChoice) {
			if (choiceButton != null) choiceButton.setChecked(true);
		}
		if (listLayout == null) {
			listLayout = (LinearLayout)rootView.findViewById(R.id.listdata_layout);
			if (listLayout == null) return;
		}
		ViewGroup myLayout = (ViewGroup) listLayout.findViewById(R.id.leaderboardContent);
		// Emptying leaderboardContent here clears the list even when the rebuild below returns
		// early for a null source list.
		if (myLayout != null) myLayout.removeAllViews();
		onContentReady();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// View-bound state is reset because the fragment object can outlive its views; references
		// kept from an earlier view would point at detached widgets.
		entries = null;
		displayedType = 0;
		listLayout = null;
		rootView = null;
		View ownLeagueButton;
		View totalPredictionLeaderboardButton;
		viewType = getArguments().getInt("viewtype");
		// title_leaderboard inflates a layout that only wires the two toggles; other kinds also
		// wire onlyChoice if present. firstLiveRanking starts checked in both cases.
		if (viewType == R.string.title_leaderboard) {
			rootView = inflater.inflate(R.layout.top_leaderboard_buttons, container, false);
			ownLeagueButton = rootView.findViewById(R.id.firstLiveRanking);
			ownLeagueButton.setOnClickListener(this);
			((ToggleButton) ownLeagueButton).setChecked(true);
			totalPredictionLeaderboardButton = rootView.findViewById(R.id.onlyOwnLeague);
			totalPredictionLeaderboardButton.setOnClickListener(this);
		} else {
			rootView = inflater.inflate(R.layout.leaderboard_main, container, false);
			ownLeagueButton = rootView.findViewById(R.id.firstLiveRanking);
			ownLeagueButton.setOnClickListener(this);
			((ToggleButton) ownLeagueButton).setChecked(true);
			totalPredictionLeaderboardButton = rootView.findViewById(R.id.onlyOwnLeague);
			totalPredictionLeaderboardButton.setOnClickListener(this);
			View choiceButton = rootView.findViewById(R.id.onlyChoice);
			if (choiceButton != null) choiceButton.setOnClickListener(this);
		}
		return rootView;
	}
}
