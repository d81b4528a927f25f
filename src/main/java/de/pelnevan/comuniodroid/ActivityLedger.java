/*
 * Shows one manager's lineup and the header entry for that manager. onCreate keys a placeholder
 * ManagerItem by the "arrayid" extra, sets ownTeam when that value equals the current user's
 * getAccountType(), and starts LedgerLoadTask. The task runs both fetches off the UI thread, then
 * fills in the manager name and swaps in the matching transferList entry. onPostExecute adds the
 * header view, then the sorted players with a position bar before each new position group. Each
 * player row opens ActivityManageOffer with its index in the sorted list.
 */
package de.pelnevan.comuniodroid;

import account.AccountInfo;
import account.ManagerItem;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.TextViewFactory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityLedger extends BaseAdActivity {
	/**
	 * Set once in onCreate; OfferClickListener sends its inverse as "fromOtherTeam".
	 */
	protected boolean ownTeam = false;
	
	private static class LedgerLoadTask extends ActivityFragmentTask {

		ManagerItem offer;

		public LedgerLoadTask(ActivityLedger a, ManagerItem offer) {
			super(a);
			this.offer = offer;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loops below read AppSession.lineupList and AppSession.transferList after these
			// two calls have run.
			ComdroidApi.fetchLeaderboards();
			ComdroidApi.fetchManagerLineup(offer.previousRank);
			
			if (AppSession.lineupList != null) {
				// The first player with a non-empty statusDetail supplies the manager name; any
				// later ones are ignored.
				for (Player p:(ArrayList<Player>) AppSession.lineupList) {
					if (p.statusDetail.length() > 0) {
						offer.managerName=p.statusDetail;
						break;
					}
				}
			}
			
			if (AppSession.transferList != null) {
				// offer becomes the first list entry with the same previousRank; with no match,
				// the placeholder from onCreate stays and is used for the header.
				for (ManagerItem item:(ArrayList<ManagerItem>) AppSession.transferList) {
					if (item.previousRank == offer.previousRank) {
						offer = item;
						break;
					}
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ActivityLedger a = (ActivityLedger) getActivity();
			// The activity may be gone once the background work ends, so the UI steps are skipped
			// then.
			if (a == null)
				return;
			ViewGroup path = (ViewGroup) a.findViewById(R.id.container);
			
			
			View v = offer.inflateView(a);
			v.setBackgroundResource(R.drawable.background_gradient_light);
			path.addView(v);

			ArrayList<Player> list = AppSession.lineupList;

			// sortMode and sortDescending are static and shared by every Player sort, so
			// descending is switched back off right after this sort.
			Player.sortMode = 1;
			Player.sortDescending = true;

			if (list == null)
				return;
			Collections.sort(list);
			Player.sortDescending = false;

			// Starting at inv means a bar is added for the first player unless that player's
			// position is itself inv.
			Player.Position lastPosition = Player.Position.inv;

			for (int i = 0; i < list.size(); i++) {
				Player p = list.get(i);

				// Players with no status whose matchday equals the manager's rank show the manager
				// name instead.
				if (p.statusDetail.length() == 0
						&& p.matchday == offer.previousRank) {
					p.statusDetail = offer.managerName;
				}

				View created = p.createStyledView(a, false, false, false);
				
				Player.Position currentPos = p.position;
				if (lastPosition != currentPos) {
					lastPosition = currentPos;

					TextView tw = TextViewFactory
							.createTextView(a, 14.0f, 0, 1);
					p.setPositionText(tw);
					tw.setBackgroundResource(R.drawable.position_bar_a);
					path.addView(tw);
				}

				// Pending offers get their own background; other rows alternate light and dark by
				// player index, so position bars do not shift the pattern.
				if (p.offerStatus == Player.OfferStatus.pending) {
					created.findViewById(R.id.offerBar)
					.setBackgroundResource(R.drawable.background_offeraccept);
				}
				else if (i % 2 == 0) {
					created.findViewById(R.id.offerBar)
							.setBackgroundResource(R.drawable.background_gradient_light);
				} else {
					created.findViewById(R.id.offerBar)
							.setBackgroundResource(
									R.drawable.background_gradient_dark);
				}
				path.addView(created);
				// The index passed is the position in the sorted lineupList.
				created.findViewById(R.id.offerBar).setOnClickListener(a.new OfferClickListener(i));
			}
		}

	}

	private class OfferClickListener implements View.OnClickListener {
		
		private final int position;
		
		public OfferClickListener(int id) {
			this.position = id;
		}
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ActivityLedger.this, ActivityManageOffer.class);
			i.putExtra("arrayid", position);
			// "fromOtherTeam" is true unless the lineup belongs to the logged-in user.
			i.putExtra("fromOtherTeam", !ownTeam);
			
			startActivity(i);
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so it already holds false while the base class's
		// onCreate runs.
		adsEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ledger);
		ManagerItem item = new ManagerItem();
		// -1 when the extra is missing, which then also fails the ownTeam match unless
		// getAccountType() returns -1.
		item.previousRank = getIntent().getIntExtra("arrayid", -1);
		
		AccountInfo user = AppSession.currentUser;
		if (user != null && user.getAccountType() == item.previousRank)
			ownTeam = true;
		
		new LedgerLoadTask(this, item).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!ComdroidApi.online) {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		services.onStart();
	}

	@Override
	public void onStop() {
		services.onStop();
		super.onStop();
	}

}
