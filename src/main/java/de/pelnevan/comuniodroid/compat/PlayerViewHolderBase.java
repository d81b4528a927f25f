/*
 * Base for player row holders that supplies alternating row backgrounds and a weakly held
 * fragment; subclasses implement Update to bind a player at a sorted index. Each color helper
 * returns its light drawable for even indexes and its dark one for odd.
 */
package de.pelnevan.comuniodroid.compat;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;

public abstract class PlayerViewHolderBase extends RecyclerView.ViewHolder {

    /**
     * For idx 3, 3 % 2 is 1, which gives the dark variant. A negative odd idx also yields dark,
     * since its remainder is -1.
     */
    protected int backgroundGray(int idx) {
	if (idx % 2 == 0) {
	    return R.drawable.tablelightgray;
	} else {
	    return R.drawable.tabledarkgray;
	}
    }

    protected int backgroundGreen(int idx) {
	if (idx % 2 == 0) {
	    return R.drawable.tablelight;
	} else {
	    return R.drawable.tabledark;
	}
    }

    protected int backgroundRed(int idx) {
	if (idx % 2 == 0) {
	    return R.drawable.tablelightred;
	} else {
	    return R.drawable.tabledarkred;
	}
    }

    protected int backgroundYellow(int idx) {
	if (idx % 2 == 0) {
	    return R.drawable.tablelightyellow;
	} else {
	    return R.drawable.tabledarkyellow;
	}
    }

    /**
     * Held weakly, so a holder does not keep a destroyed fragment alive.
     */
    private WeakReference<FragmentBase> baseRef;

    PlayerViewHolderBase(@NonNull FragmentBase fragmentBase, @NonNull View itemView) {
	super(itemView);
	baseRef = new WeakReference<FragmentBase>(fragmentBase);
    }

    abstract void Update(Player player, int idx);
}
