/*
 * Adapts a list of Player objects for a list view, using each player's own card-building and
 * binding methods to fill the row views. New rows are built from the bookmaker card layout, and
 * recycled rows are rebound with the current player's data. After that, each row's status icon and
 * status label are set from the player's flags. The item id and the row's view id are both derived
 * from playerId.
 */
package app.bookmaker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.util.List;

public class PlayerAdapter extends BaseAdapter {
	private final Activity activity;
	private final List items;
	private final boolean admin;
	private final boolean forceShow;

	public PlayerAdapter(Activity activity, List items, boolean admin, boolean forceShow) {
		this.activity = activity;
		this.items = items;
		this.admin = admin;
		this.forceShow = forceShow;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Offsets the player id by 1000, so playerId 7 gives item id 1007. getView sets the same
		// number as the row's view id.
		return ((Player)items.get(position)).playerId+1000L;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Player p = (Player)items.get(position);
		// Only new rows are inflated from the card layout. Recycled rows are rebound in place, so
		// every row must come from that same layout.
		if (convertView==null) {
			view = p.createCardView(activity, R.layout.bookmaker_card, admin);
		} else {
			view = convertView;
			p.bindPointsView(activity, false, admin, view);
		}

		ImageView iv = (ImageView)view.findViewById(R.id.bookmaker_status_icon);
		if (iv!=null) {
			// Hidden first because a recycled row may still show the icon it had for an earlier
			// player.
			iv.setVisibility(View.INVISIBLE);
			if (p.isOnBench) {
				iv.setImageResource(R.drawable.ic_chair_black_24px);
				iv.setVisibility(View.VISIBLE);
			}

			// This check comes after the bench check, so its icon wins when both apply. Admins see
			// it for non-starters, or for every player when forceShow is set.
			if (admin && (!p.isStarter || forceShow)) {
				iv.setImageResource(R.drawable.ic_person_add_black_24px);
				iv.setVisibility(View.VISIBLE);
			}
		}

		TextView tv = (TextView)view.findViewById(R.id.bookmaker_status_text);
		if (tv!=null) {
			// GONE rather than INVISIBLE, so a row without the label keeps no empty space for it.
			tv.setVisibility(p.showStatus?View.VISIBLE:View.GONE);
			tv.setText("Joker");
		}

		view.setId(((Player)items.get(position)).playerId+1000);
		return view;
	}
}
