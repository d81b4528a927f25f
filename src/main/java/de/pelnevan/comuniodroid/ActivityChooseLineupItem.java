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

/**
 * Lists the owned players that may fill one lineup slot and returns the chosen one to the caller
 * in the result intent.
 */
public class ActivityChooseLineupItem extends Activity {
	private final ArrayList candidates = new ArrayList();
	private GameState.Position pos;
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
		// Fallback position. An index outside 0 to 3 keeps it, and so does index 0 in the last
		// view mode.
		pos = GameState.Position.str;
		if (AppSession.viewMode == 1) {
			if (index == 0) {
				pos = GameState.Position.dri;
				setTitle(R.string.dri);
			}
			if (index == 1) {
				pos = GameState.Position.eng;
				setTitle(R.string.eng);
			}
			if (index == 2) {
				pos = GameState.Position.team;
				setTitle(R.string.tea);
			}
			if (index == 3) {
				pos = GameState.Position.lead;
				setTitle(2131952321);
			}
		} else if (AppSession.viewMode == 2) {
			if (index == 0) {
				pos = GameState.Position.nor;
				setTitle(R.string.nor);
			}
			if (index == 1) {
				pos = GameState.Position.bia;
				setTitle(R.string.bia);
			}
			if (index == 2) {
				pos = GameState.Position.alp;
				setTitle(R.string.alp);
			}
			if (index == 3) {
				pos = GameState.Position.ski;
				setTitle(R.string.ski);
			}
		} else {
			if (index == 0) {
				setTitle(2131952303);
			}
			if (index == 1) {
				pos = GameState.Position.mid;
				setTitle(R.string.mid);
			}
			if (index == 2) {
				pos = GameState.Position.def;
				setTitle(R.string.def);
			}
			if (index == 3) {
				pos = GameState.Position.goal;
				setTitle(R.string.goal);
			}
		}
		
		// With no owned players there is nothing to list, so the screen closes without setting a
		// result.
		if (AppSession.ownedPlayers == null) {
			finish();
			return;
		}

		final boolean live = this.live;
		// In live mode a negative budget locks the whole list.
		locked = live && AppSession.currentUser != null && AppSession.currentUser.getBudget() < 0;
		// The player now in the slot is always listed first, so keeping them stays possible. A
		// curId of 0 means the slot is empty. In live mode an unselectable current player also
		// locks the list.
		if (curId != 0) {
			int i2 = AppSession.indexOfPlayer(curId, AppSession.ownedPlayers);
			if (i2 != -1) {
				GameState gs = (GameState) AppSession.ownedPlayers.get(i2);
				gs.isOnBench = true;
				locked |= live & !gs.selectable;
				candidates.add(gs);
				Logging.Write("comactivitychooselineup", "cur: " + gs.displayName);
			}
		}
		for (int i3 = 0; i3 < AppSession.ownedPlayers.size(); i3++) {
			boolean locked, sold, inactive;
			GameState cur = (GameState) AppSession.ownedPlayers.get(i3);
			// Skips the current player, who was already added above.
			if (!candidates.contains(cur)) {
				if (live) {
					locked = cur.liveBlocked;
					sold = cur.liveSold;
					inactive = !cur.liveAvailable;
				} else {
					locked = cur.isCaptain;
					sold = cur.pointsAdjust;
					inactive = cur.unavailable;
				}
				// A player qualifies through either the primary or the secondary position.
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
				// Outside live mode any row can be picked. In live mode a row can be picked only
				// when the list is unlocked and that player is selectable.
				if (!live || (!locked && ((GameState) candidates.get(i)).selectable)) {
					Intent intent = new Intent();
					intent.putExtra("id", ((GameState) candidates.get(i)).playerId);
					intent.putExtra("oldid", curId);
					intent.putExtra("bid", bid);
					intent.putExtra("lid", lid);
					intent.putExtra("posNr", posNr);
					intent.putExtra("name", ((GameState) candidates.get(i)).displayName);
					// -1 is Activity.RESULT_OK.
					setResult(-1, intent);
					finish();
				}
			}
		});

		AnalyticsWrapper.onActivityStart(this);
	}

	public void onStop() {
		AnalyticsWrapper.onActivityStop(this);

		super.onStop();
	}
}
