/*
 * Abstract RecyclerView row holder: subclasses fill one row in bind, and four helpers choose row
 * backgrounds, each returning one drawable for even positions and its alternate for odd ones,
 * which stripes the list.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

	private WeakReference fragmentRef;

	BaseViewHolder(BaseFragment fragment, View v) {
		super(v);
		fragmentRef = new WeakReference(fragment);
	}

	abstract void bind(Player item, int position);

	protected int getHighlightBackground(int position) {
		// Even positions (0, 2, 4) take the first drawable; any other remainder, including -1 from
		// a negative odd position, takes the alternate.
		if (position % 2 == 0) {
			return R.drawable.yellow_list_item;
		} else {
			return R.drawable.yellow_alt_list_item;
		}
	}

	protected int getPlainBackground(int position) {
		if (position % 2 == 0) {
			return R.drawable.game_item;
		}
		else {
			return R.drawable.game_item_alt;
		}
	}

	/**
	 * Hintergrundfarbe fuer selektionierte Spieler
	 */
	protected int getSelectedBackground(int position) {
		if (position % 2 == 0) {
			return R.drawable.orange_list_item;
		} else {
			return R.drawable.orange_alt_list_item;
		}
	}

	protected int getFirstRowBackground(int position) {
		if (position % 2 == 0) {
			return R.drawable.red_list_item;
		} else {
			return R.drawable.red_alt_list_item;
		}
	}
}
