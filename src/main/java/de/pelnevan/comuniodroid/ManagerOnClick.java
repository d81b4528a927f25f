/*
 * Expands a leaderboard row into that manager's lineup when the row is clicked, and collapses it
 * on a second click. Each click starts a LineupLoadTask. Its onPreExecute removes any open detail
 * layout and inserts a new one holding a spinner below the row. doInBackground takes the lineup
 * from the team cache, the manager's own list or the parser, and onPostExecute replaces the
 * spinner with player rows. The fragment's detailedmanagerid records which manager is expanded,
 * with -1 meaning none, and each player row opens the offer screen for that player's list index.
 */
package de.pelnevan.comuniodroid;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.ViewFactory;
import de.pelnevan.comuniodroid.fragments.LeaderboardFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class ManagerOnClick implements View.OnClickListener {
	private final ActivityBase activity;
	private final Manager manager;
	private final LinearLayout container;
	/**
	 * Child index just below the clicked row, where the detail layout goes; pos 3 gives 4.
	 */
	private final int insertIndex;
	/**
	 * Detail layout created in each onPreExecute and filled in onPostExecute; null until the first
	 * click.
	 */
	private LinearLayout listLayout = null;
	private final LeaderboardFragment fragment;
	/**
	 * Zero means no event, so the general lineup is loaded; set through SetEventId.
	 */
	private long eventId = 0;
	private boolean liveMode;
	private boolean splitLineup;
	private final boolean showDetails;
	
	/**
	 * Opens the offer screen for one player; eventId is read from the outer instance at click
	 * time, so a later SetEventId applies.
	 */
	private class OfferClickListener implements View.OnClickListener {
		private final int arrayIndex;

		public OfferClickListener(int arrayIndex) {
			this.arrayIndex = arrayIndex;
		}

		@Override
		public void onClick(View view) {
			Intent i = new Intent(activity, ActivityManageOffer.class);
			i.putExtra("arrayid", arrayIndex);
			i.putExtra("managerid", manager.userid);
			i.putExtra("eventid", eventId);
			activity.startActivity(i);
		}
	}
	
	public ManagerOnClick(LeaderboardFragment parent, LinearLayout container, Manager member, int pos, boolean liveMode, boolean showDetails, boolean splitLineup) {
		activity = (ActivityBase)parent.getActivity();
		manager = member;
		this.insertIndex = pos + 1;
		fragment = parent;
		this.container = container;
		this.liveMode = liveMode;
		this.splitLineup = splitLineup;
		this.showDetails = showDetails;
	}
	
	@Override
	public void onClick(View v) {
		AnalyticsWrapper.logViewRefreshed(activity, "Leaderboard");
		// A new task per click; the task holds this listener only through a weak reference.
		new LineupLoadTask(activity, fragment, this).execute();
	}
	
	private static class LineupLoadTask extends AsyncTaskBase<Void, Void, Void> {
		ArrayList<Player> players;
		WeakReference<ManagerOnClick> owner;
		boolean usedPlayerList = false;
		
		LineupLoadTask(ActivityBase activity, LeaderboardFragment fragment, ManagerOnClick owner) {
			super(activity, fragment);
			this.owner = new WeakReference<ManagerOnClick>(owner);
			// Reads the cached team for this manager and event on the calling thread, before the
			// background step runs.
			players = activity.getApp().getTeamHashMap().getTeam(owner.manager.userid, owner.eventId, true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ManagerOnClick mLS = owner.get();
			LeaderboardFragment fragment = (LeaderboardFragment)this.getFragment();
			if (mLS == null || fragment == null)
				return null;
			
			// onPreExecute sets -1 when this click collapses the open lineup, so nothing is
			// loaded.
			if (fragment.detailedmanagerid == -1)
				return null;
			
			// Event lineups come from the cache or the parser. Without an event, the manager's own
			// playerList comes first, then the cache, and the parser only when both are missing.
			if (mLS.eventId != 0 && players == null) {
				players = new ArrayList<Player>();
				ComunioParser.GetLineupOfManagerForEvent(mLS.manager.userid, (int) mLS.eventId, players);
			} else {
				if (mLS.manager.playerList != null) {
					players = mLS.manager.playerList;
					// Marks the list as the manager's own, so onPostExecute does not store it in
					// the team cache.
					usedPlayerList = true;
				} else if (players == null) {
					players = new ArrayList<Player>();
					ComunioParser.GetLineupOfManager(mLS.manager.userid, players);
				}
			}
			
			return null;
		}		
		
		@Override
		protected void onPostExecute(Void result) {
			ManagerOnClick mLS = (ManagerOnClick) owner.get();
			ActivityBase activity = (ActivityBase) this.getActivity();
			LeaderboardFragment fragment = (LeaderboardFragment)this.getFragment();
			if (mLS == null || activity == null || fragment == null || mLS.listLayout == null)
				return;
			
			// Stores parsed or cached lists under manager and event, so the next click can skip
			// the parser.
			if (!usedPlayerList)
				activity.getApp().getTeamHashMap().putTeam(mLS.manager.userid, mLS.eventId, players);
			// Drops the spinner added in onPreExecute.
			mLS.listLayout.removeAllViews();
			mLS.listLayout.setOrientation(LinearLayout.VERTICAL);
			
			ArrayList<Player> playerList = players;
			Player.pos ppos = Player.pos.inv;
			
			// Static flags read by Player's comparison; sortFromLineup is cleared after the sort
			// so later sorts use the plain order.
			Player.sortMode = 1;
			Player.sortFromLineup = true;
			
			if (playerList == null)
				return;
			
			// Sorts in place, so the indices handed to OfferClickListener refer to this sorted
			// order.
			Collections.sort(playerList);
			
			Player.sortFromLineup = false;
			int toggle = 0;

			for (int i = 0; i < playerList.size(); i++) {
				Player p = playerList.get(i);
				boolean liveSubstitute = false;
				
				// Live mode reads the live_ flags and otherwise the regular ones; every pass below
				// makes the same choice.
				if ((mLS.liveMode && p.live_substitute) || (!mLS.liveMode && p.substitute)) {
					liveSubstitute = true;
				}
				
				boolean liveInlineup = false;
				
				if ((mLS.liveMode && p.live_inlineup) || (!mLS.liveMode && p.inlineup)) {
					liveInlineup = true;
				}
				
				// Players present only in live data are hidden outside live mode, and in live mode
				// players without live points are hidden.
				if (p.isLiveOnly && !mLS.liveMode) {
					continue;
				}
				
				if (p.hasLivepoints == false && mLS.liveMode) {
					continue;
				}
				
				// Fills a blank owner with this manager's name when the player belongs to them.
				if (p.owner.length() == 0 && p.ownerId == mLS.manager.userid)
					p.owner = mLS.manager.name;
				
				// With a split lineup this pass shows only starters, meaning in the lineup and not
				// a substitute; substitutes and the rest get their own sections below.
				if (mLS.splitLineup && (liveSubstitute || !liveInlineup)) {
					continue;
				}
			
				ViewGroup playerLayout = (ViewGroup) p
						.getAsPlayerListLayoutThin(activity, false, mLS.liveMode, mLS.showDetails);
				// A header is added each time the position differs from the previous shown row,
				// and toggle restarts so the first row under each header is light.
				if (ppos != p.position) {
					ppos = p.position;
					TextView cur = ViewFactory.createTextView(activity, 14.0f, Typeface.NORMAL, Typeface.BOLD);
					p.SetTextFromPosition(cur);
					cur.setBackgroundResource(R.drawable.listborder);
					mLS.listLayout.addView(cur);
					toggle = 0;
				}
				
				// A pending offer colours the row yellow instead of the alternating light and dark
				// stripes.
				if (p.offerStatus == Player.tra.pending)
				{
					playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelightyellow);
				}
				else
				{
					if ((toggle % 2) == 0)
						playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
					else
						playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
				}
				// Only rows from this pass carry the player tag, which the substitution search
				// below uses to find starters.
				playerLayout.setTag(R.id.Player, p);
				mLS.listLayout.addView(playerLayout);
				View colorSwitch = playerLayout.findViewById(R.id.ColorSwitch);
				OfferClickListener ocl = mLS.new OfferClickListener(i);
				colorSwitch.setOnClickListener(ocl);
				toggle++;
			}
			
			if (mLS.splitLineup) {
				boolean first = true;
				// Counts paired substitutions; both rows of a pair show the same number.
				int substituteNr = 0;
				
				for (int i = 0; i < playerList.size(); i++) {
					Player p = playerList.get(i);
					
					if (p.isLiveOnly && !mLS.liveMode) {
						continue;
					}
					
					if (p.hasLivepoints == false && mLS.liveMode) {
						continue;
					}
					
					boolean liveSubstitute = false;
					
					if ((mLS.liveMode && p.live_substitute) || (!mLS.liveMode && p.substitute)) {
						liveSubstitute = true;
					}
					
					// This pass lists only substitutes, under a single Substitutes header added
					// before the first one.
					if (liveSubstitute == false) {
						continue;
					}
					
					ViewGroup playerLayout = (ViewGroup) p
							.getAsPlayerListLayoutThin(activity, false, mLS.liveMode, mLS.showDetails);
					
					if (first) {
						TextView cur = ViewFactory.createTextView(activity, 14.0f, Typeface.NORMAL, Typeface.BOLD);
						cur.setText(R.string.Substitutes);
						cur.setBackgroundResource(R.drawable.listborder);
						mLS.listLayout.addView(cur);
						first = false;
					}
					
					if (p.offerStatus == Player.tra.pending)
					{
						playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelightyellow);
					}
					else
					{
						if ((i % 2) == 0)
							playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
						else
							playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
					}
					mLS.listLayout.addView(playerLayout);
					View colorSwitch = playerLayout.findViewById(R.id.ColorSwitch);
					OfferClickListener ocl = mLS.new OfferClickListener(i);
					colorSwitch.setOnClickListener(ocl);
					
					Player.scoretype scoreType = p.scoreType;
					
					if (mLS.liveMode) {
						scoreType = p.live_scoreType;
					}
					
					// A substitute whose score type is substitute or scored is paired with the
					// starter it replaced.
					if (scoreType == Player.scoretype.substitute || scoreType == Player.scoretype.scored) {
						Logging.Write("fk", "SUBSTITUTE");
						
						// search the lineup player this substitute replaced
						for (int j = 0; j < mLS.listLayout.getChildCount(); j++) {
							View possibleSub = mLS.listLayout.getChildAt(j);
							
							// Headers and the substitute rows just added carry no player tag, so
							// they are skipped.
							if (possibleSub.getTag(R.id.Player) == null) {
								continue;
							}
							
							possibleSub = (LinearLayout) possibleSub;
							
							Player s = (Player) possibleSub.getTag(R.id.Player);
							
							// A candidate must share the position, be a starter in the current
							// mode, have no substitution icon number yet and not be marked by an
							// earlier pairing.
							if (p.position != s.position) {
								continue;
							}
							
							if (mLS.liveMode && s.live_substitute) {
								continue;
							}
							
							if (!mLS.liveMode && s.substitute) {
								continue;
							}
							
							if (!s.inlineup) {
								continue;
							}
							
							if (s.substitutioniconnr > 0) {
								continue;
							}
							
							if (possibleSub.getTag(R.id.PlayerSubstitutionIcon) != null) {
								continue;
							}
							
							Player.scoretype sScoreType = s.scoreType;
							
							if (mLS.liveMode) {
								sScoreType = s.live_scoreType;
							}
							
							// A starter who scored, or outside live mode scored without being in
							// the lineup, was not replaced; in live mode the starter must still be
							// in the live lineup.
							if (sScoreType == Player.scoretype.scored) {
								continue;
							}
							
							if (mLS.liveMode) {
								if (s.live_inlineup == false) {
									continue;
								}
							} else if (sScoreType == Player.scoretype.scoredbutnotinlineup) {
								continue;
							}
							
							TextView piconv = (TextView) playerLayout
									.findViewById(R.id.PlayerSubstitutionIcon);
							
							if (piconv == null) {
								continue;
							}
							
							// The substitute gets an in icon and the starter an out icon with the
							// same number, so the second pairing shows 2 on both.
							piconv.setVisibility(View.VISIBLE);
							substituteNr++;
							String boxcontent = activity.getString(R.string.SubstitutionNr, substituteNr);
							piconv.setText(boxcontent);
							piconv.setBackgroundResource(R.drawable.ic_substitution_in);
							
							piconv = (TextView) possibleSub
									.findViewById(R.id.PlayerSubstitutionIcon);
							
							if (piconv == null) {
								continue;
							}
							
							piconv.setVisibility(View.VISIBLE);
							boxcontent = activity.getString(R.string.SubstitutionNr, substituteNr);
							piconv.setText(boxcontent);
							piconv.setBackgroundResource(R.drawable.ic_substitution_out);
							// Marks the starter so no later substitute pairs with it; break keeps
							// one starter per substitute.
							possibleSub.setTag(R.id.PlayerSubstitutionIcon, Boolean.TRUE);
							break;
						}
					} else {
						Logging.Write("fk", "OTHRE");
					}
				}
				
				// Third section: players who are neither in the lineup nor substitutes, under a
				// NotInLineup header with striping restarted.
				first = true;
				toggle = 0;
				
				for (int i = 0; i < playerList.size(); i++) {
					Player p = playerList.get(i);
					
					if (p.isLiveOnly && !mLS.liveMode) {
						continue;
					}
					
					if (p.hasLivepoints == false && mLS.liveMode) {
						continue;
					}
					
					boolean liveSubstitute = false;
					boolean liveInlineup = false;
					
					if ((mLS.liveMode && p.live_substitute) || (!mLS.liveMode && p.substitute)) {
						liveSubstitute = true;
					}
					
					if ((mLS.liveMode && p.live_inlineup) || (!mLS.liveMode && p.inlineup)) {
						liveInlineup = true;
					}
					
					if (liveSubstitute || liveInlineup) {
						continue;
					}
					
					ViewGroup playerLayout = (ViewGroup) p
							.getAsPlayerListLayoutThin(activity, false, mLS.liveMode, mLS.showDetails);
					
					if (first) {
						TextView cur = ViewFactory.createTextView(activity, 14.0f, Typeface.NORMAL, Typeface.BOLD);
						cur.setText(R.string.NotInLineup);
						cur.setBackgroundResource(R.drawable.listborder);
						mLS.listLayout.addView(cur);
						first = false;
					}
					
					if (p.offerStatus == Player.tra.pending)
					{
						playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelightyellow);
					}
					else
					{
						if ((toggle % 2) == 0)
							playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
						else
							playerLayout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
					}
					mLS.listLayout.addView(playerLayout);
					toggle++;
					View colorSwitch = playerLayout.findViewById(R.id.ColorSwitch);
					OfferClickListener ocl = mLS.new OfferClickListener(i);
					colorSwitch.setOnClickListener(ocl);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			ManagerOnClick mLS = owner.get();
			ActivityBase activity = (ActivityBase)this.getActivity();
			LeaderboardFragment fragment = (LeaderboardFragment)this.getFragment();
			if (mLS == null || activity == null || fragment == null)
				return;
			
			if (mLS.container == null)
				return;
			
			ProgressBar progressbar = new ProgressBar(activity);
			mLS.listLayout = new LinearLayout(activity);
			
			// remove detail layouts (tagged with 1) that are already shown
			if (mLS.container.getChildCount() > 0) {
				for (int i = mLS.container.getChildCount() - 1; i >= 0; i--) {
					if (mLS.container.getChildAt(i).getTag() == null) {
						continue;
					}
					int tag = (Integer) mLS.container.getChildAt(i).getTag();
					if (tag != 1) {
						continue;
					}
					mLS.container.removeViewAt(i);
				}
			}
			
			// A second click on the open manager collapses it. The old layout is already gone, and
			// -1 makes doInBackground skip loading.
			if (fragment.detailedmanagerid == mLS.manager.userid) {
				fragment.detailedmanagerid = -1;
				return;
			}
			mLS.listLayout.addView(progressbar);
			mLS.listLayout.setTag(Integer.valueOf(1));
			
			// The count is taken after the removal above. The layout is appended when the index is
			// past the end, for example insertIndex 4 with 3 children, since addView at that index
			// would throw.
			if (mLS.insertIndex > mLS.container.getChildCount()) {
				mLS.container.addView(mLS.listLayout);
			}
			else {
				mLS.container.addView(mLS.listLayout, mLS.insertIndex);
			}
			
			// Records this manager as the one expanded.
			fragment.detailedmanagerid = mLS.manager.userid;
		}
	}

	/**
	 * Selects the event whose lineup is loaded; call it before the click, since the task reads
	 * eventId when it is built and when it runs.
	 */
	public void SetEventId(long eventid) {
		this.eventId = eventid;
	}
}
