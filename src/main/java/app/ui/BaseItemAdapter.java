/*
 * Base RecyclerView adapter that shows an OfferList through BaseViewHolder rows. setItems replaces
 * the list and redraws it, and onBindViewHolder passes each offer with its index to the holder.
 * The host fragment is held weakly, so the adapter does not keep it alive.
 */
package app.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

// Adapter class for the general player list.
public abstract class BaseItemAdapter extends RecyclerView.Adapter {
    protected OfferList items = null;
    /**
     * get() can return null once the fragment is gone, so subclasses must check it before use.
     */
    protected WeakReference<BaseFragment> hostRef = null;
    protected boolean loading = false;

    public BaseItemAdapter(@NonNull BaseFragment fragment) {
	hostRef = new WeakReference<BaseFragment>(fragment);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
	BaseViewHolder viewholder = (BaseViewHolder) holder;
	// The position doubles as idx for the striping and the header decisions.
	viewholder.bind(items.getOffer(position), position);
    }

    public void setItems(OfferList items) {
	this.items = items;
	// Every change rebinds all rows, since there is no per-item diff.
	notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
	// A list that was never set shows 0 rows.
	return items == null ? 0 : items.size();
    }

    public void setLoading(boolean loading) {
	// This does not notify, so it takes effect on the next bind or list change.
	this.loading = loading;
    }

}
