package de.pelnevan.comuniodroid.compat;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

// Adapter class for the general player list.
public abstract class SortedPlayerlistAdapter extends RecyclerView.Adapter {
    protected SortedPlayerlist playerlist = null;
    protected WeakReference<FragmentBase> ctxRef = null;
    protected boolean showquickbuy = false;

    public SortedPlayerlistAdapter(@NonNull FragmentBase fragmentBase) {
	ctxRef = new WeakReference<FragmentBase>(fragmentBase);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
	PlayerViewHolderBase viewholder = (PlayerViewHolderBase) holder;
	// The position doubles as idx for the striping and the header decisions.
	viewholder.Update(playerlist.getByListIdx(position), position);
    }

    public void setNewPlayerList(SortedPlayerlist playerlist) {
	this.playerlist = playerlist;
	// Every change rebinds all rows, since there is no per-item diff.
	notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
	// A list that was never set shows 0 rows.
	return playerlist == null ? 0 : playerlist.size();
    }

    public void setShowquickbuy(boolean show) {
	// This does not notify, so it takes effect on the next bind or list change.
	this.showquickbuy = show;
    }

}
