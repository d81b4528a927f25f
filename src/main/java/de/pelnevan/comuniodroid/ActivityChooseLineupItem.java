/*
 * Lets the user pick a player for one lineup slot: the launching Intent supplies the slot index,
 * the current player's id and ids for the lineup, bid and slot number, and the index is mapped to
 * a Player.Position according to AppSession.viewMode. The list shows the current player first,
 * then each other owned player eligible for that position. It also sets each listed player's
 * isOnBench flag on the shared AppSession.ownedPlayers objects. Tapping an allowed row returns the
 * chosen player's id and name plus the passed-through ids through setResult(-1) and finishes.
 */
package de.pelnevan.comuniodroid;

import account.AnalyticsWrapper;

import app.bookmaker.PlayerAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class ActivityChooseLineupItem extends Activity {
	private final ArrayList candidates = new ArrayList();
	private Player.Position pos;
	private int bid = 0;
	private int lid = 0;
	private int curId = 0;
	private int posNr = 0;
	private boolean live = false;
	private boolean locked = false;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		ListView listView = new ListView(this);
		setContentView(listView);
		
		Intent i = getIntent();
		int index = i.getIntExtra("pos", 0);
		curId = i.getIntExtra("curid", 0);
		lid = i.getIntExtra("lid", 0);
		bid = i.getIntExtra("bid", 0);
		posNr = i.getIntExtra("posNr", 0);
		live = i.getBooleanExtra("live", false);
		// Str is the default, so in the default mode index 0 keeps it. An index outside 0..3 keeps
		// str in every mode and leaves the title unset.
		pos = Player.Position.str;
		if (AppSession.viewMode == 1) {
			if (index == 0) {
				pos = Player.Position.dri;
				setTitle(R.string.position_driver);
			}
			if (index == 1) {
				pos = Player.Position.eng;
				setTitle(R.string.position_engine);
			}
			if (index == 2) {
				pos = Player.Position.team;
				setTitle(R.string.position_team);
			}
			if (index == 3) {
				pos = Player.Position.lead;
				setTitle(R.string.position_team_leader);
			}
		} else if (AppSession.viewMode == 2) {
			if (index == 0) {
				pos = Player.Position.nor;
				setTitle(R.string.position_nordic_combined);
			}
			if (index == 1) {
				pos = Player.Position.bia;
				setTitle(R.string.position_biathlon);
			}
			if (index == 2) {
				pos = Player.Position.alp;
				setTitle(R.string.position_alpine_skiing);
			}
			if (index == 3) {
				pos = Player.Position.ski;
				setTitle(R.string.position_ski_jumping);
			}
		} else {
			if (index == 0) {
				setTitle(R.string.position_striker);
			}
			if (index == 1) {
				pos = Player.Position.mid;
				setTitle(R.string.position_midfield);
			}
			if (index == 2) {
				pos = Player.Position.def;
				setTitle(R.string.position_defence);
			}
			if (index == 3) {
				pos = Player.Position.goal;
				setTitle(R.string.position_goal);
			}
		}
		
		// Without owned players there is nothing to list, so the screen closes before any list is
		// built.
		if (AppSession.ownedPlayers == null) {
			finish();
			return;
		}

		final boolean live = this.live;
		// In live mode a negative user budget locks the whole list. The adapter receives this
		// flag, and it blocks every tap.
		locked = live && AppSession.currentUser != null && AppSession.currentUser.getBudget() < 0;
		// The current player is added first so it occupies row 0 and is marked as on the bench. In
		// live mode, a current player whose flagC is false also locks the list.
		if (curId != 0) {
			int i2 = AppSession.indexOfPlayer(curId, AppSession.ownedPlayers);
			if (i2 != -1) {
				Player gs = (Player) AppSession.ownedPlayers.get(i2);
				gs.isOnBench = true;
				locked |= live & !gs.flagC;
				candidates.add(gs);
				Logging.Write("comactivitychooselineup", "cur: " + gs.displayName);
			}
		}
		for (int i3 = 0; i3 < AppSession.ownedPlayers.size(); i3++) {
			// These locals shadow the field of the same name. Live mode filters on flagA, flagB
			// and flagG, while other modes use isCaptain, isSold and flagH.
			boolean locked, sold, inactive;
			Player cur = (Player) AppSession.ownedPlayers.get(i3);
			// Skips the current player, who was already added, so that player is not listed twice.
			if (!candidates.contains(cur)) {
				if (live) {
					locked = cur.flagA;
					sold = cur.flagB;
					inactive = !cur.flagG;
				} else {
					locked = cur.isCaptain;
					sold = cur.isSold;
					inactive = cur.flagH;
				}
				// A player qualifies through either the primary or the secondary position, for
				// example a midfielder whose secondary position is def appears in the defence
				// list.
				if ((pos == cur.position || pos == cur.secondPosition) && !locked && !sold && !inactive) {
					cur.isOnBench = false;
					candidates.add(cur);
					Logging.Write("comactivitychooselineup", "add: " + cur.displayName);
				} else {
					Logging.Write("comactivitychooselineup", "not: " + cur.displayName);
				}
			}
		}
		listView.setAdapter(new PlayerAdapter(this, candidates, live, locked));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adapterView, View view, int i, long l) {
				// Outside live mode any row can be chosen. In live mode a row is chosen only when
				// the list is unlocked and that player's flagC is set. Any other tap is ignored.
				if (!live || (!locked && ((Player) candidates.get(i)).flagC)) {
					Intent intent = new Intent();
					intent.putExtra("id", ((Player) candidates.get(i)).playerId);
					intent.putExtra("oldid", curId);
					intent.putExtra("bid", bid);
					intent.putExtra("lid", lid);
					intent.putExtra("posNr", posNr);
					intent.putExtra("name", ((Player) candidates.get(i)).displayName);
					// -1 is Activity.RESULT_OK. The caller gets the new id and the replaced id
					// (oldid), plus the unchanged bid, lid and posNr, so it can apply the swap.
					setResult(-1, intent);
					finish();
				}
			}
		});

		AnalyticsWrapper.onActivityStart(this);
	}

	/**
	 * Paired with the onActivityStart call at the end of onCreate.
	 */
	public void onStop() {
		AnalyticsWrapper.onActivityStop(this);

		super.onStop();
	}
}
