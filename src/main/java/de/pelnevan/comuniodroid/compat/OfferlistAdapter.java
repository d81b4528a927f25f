package de.pelnevan.comuniodroid.compat;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.ActivityOfferAccept;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.fragments.MarketFragment;

import java.lang.ref.WeakReference;

/**
 * Lists offers: the first offerBoundary rows are open offers, every later row is a past transfer,
 * and at most 20 past rows are shown.
 */
public class OfferlistAdapter extends SortedPlayerlistAdapter {
    private boolean fromCurrent;
    private int headerTextRes;
    /**
     * Number of leading players, counted in unsorted order, that are on the market or have a
     * pending offer.
     */
    private int offerBoundary = 0;

    public OfferlistAdapter(@NonNull FragmentBase base, int header_text_res, boolean fromCurrent) {
	super(base);
	this.headerTextRes = header_text_res;
	this.fromCurrent = fromCurrent;
    }

    public class PlayerViewHolderOffer extends PlayerViewHolderBase {

	public PlayerViewHolderOffer(FragmentBase fragmentBase, @NonNull View itemView) {
	    super(fragmentBase, itemView);
	}

	/**
	 * Reuses the header TextView of a recycled item, or inserts a new one at index 0 of the item
	 * layout.
	 */
	private void bindHeader(int resourceId) {
	    FragmentBase fragmentBase = (FragmentBase) ctxRef.get();
	    if (fragmentBase == null)
		return;
	    View header = itemView.findViewById(R.id.PlayerHeader);
	    TextView view = (TextView) header;
	    if (itemView.findViewById(R.id.PlayerHeader) == null) {
		view = ViewFactory.createTextView(fragmentBase.getActivity(), 14, resourceId, Gravity.CENTER_HORIZONTAL);
		((ViewGroup) itemView).addView(view, 0);
	    } else {
		view.setText(fragmentBase.getString(resourceId));
	    }
	    view.setVisibility(View.VISIBLE);
	    // Giving a created header this id lets later binds of the recycled view find and reuse it
	    // instead of inserting a second one.
	    view.setId(R.id.PlayerHeader);
	    view.setBackgroundResource(R.drawable.listborder);

	}

	@Override
	public void Update(Player player, int idx) {
	    FragmentBase fragmentBase = ctxRef.get();
	    if (player == null || fragmentBase == null)
		return;
	    if (player.exchangeOffer == null) {
		player.fillOfferLayout(fragmentBase.getActivity(), itemView);
	    } else {
		player.fillMarketExchangeLayout(fragmentBase.getActivity(), itemView);
		if (fromCurrent) {
		    itemView.findViewById(R.id.AcceptDeclineLayout).setVisibility(View.GONE);
		} else {
		    itemView.findViewById(R.id.AcceptDeclineLayout).setVisibility(View.VISIBLE);
		}
	    }
	    // With no open offers the boundary is 0, so row 0 takes the branch below and shows the
	    // past-transfers header instead.
	    if (idx == 0 && offerBoundary != 0) {
		bindHeader(headerTextRes);
	    } else if (idx == offerBoundary) {
		bindHeader(R.string.TransferPast);
	    } else {
		// A recycled view may still carry a header from an earlier row, so it is hidden here.
		if (itemView.findViewById(R.id.PlayerHeader) != null)
		    itemView.findViewById(R.id.PlayerHeader).setVisibility(View.GONE);
	    }
	    Button acceptOfferButton = (Button) itemView.findViewById(R.id.ButtonAcceptOffer);
	    Button declineOfferButton = (Button) itemView.findViewById(R.id.ButtonDeclineOffer);
	    View colorSwitch = itemView.findViewById(R.id.ColorSwitch);
	    View acceptDeclineButtons = colorSwitch.findViewById(R.id.AcceptDeclineLayout);
	    // The accept/decline buttons stay hidden unless the row is a pending offer and fromCurrent
	    // is false.
	    int visibility = View.GONE;
	    colorSwitch.setOnClickListener(null);
	    // Rows at or past the boundary are past transfers and are coloured by their earlier offer
	    // status.
	    if (idx >= offerBoundary) {
		colorSwitch.setBackgroundResource(MarketFragment.getColorForPreviousOffer(idx, player.offerStatus));
	    } else {
		if (player.offerStatus == Player.tra.pending) {
		    //YELLOW
		    colorSwitch.setBackgroundResource(backgroundYellow(idx));
		    if (!fromCurrent) {
			visibility = View.VISIBLE;
			acceptOfferButton.setOnClickListener(new OfferAcceptClickListener(fragmentBase, idx, player.offerId, true));
			declineOfferButton.setOnClickListener(new OfferAcceptClickListener(fragmentBase, idx, player.offerId, false));
			// Cleared so a recycled row does not still open the manage screen when it shows
			// accept/decline buttons.
			colorSwitch.setOnClickListener(null);
		    } else {
			colorSwitch.setOnClickListener(new OfferlistManageClickListener(fragmentBase, idx, player.offerId));
		    }
		} else {
		    colorSwitch.setBackgroundResource(backgroundGreen(idx));
		}
	    }
	    if (acceptDeclineButtons != null) {
		acceptDeclineButtons.setVisibility(visibility);
	    }
	}

	/**
	 * Opens ActivityManageOffer for the row's list index and offer id.
	 */
	class OfferlistManageClickListener implements android.view.View.OnClickListener {
	    private int index;
	    private long offerId;
	    WeakReference<FragmentBase> fragmentRef;

	    public OfferlistManageClickListener(@NonNull FragmentBase fragmentBase, int index, long offerId) {
		this.index = index;
		this.offerId = offerId;
		fragmentRef = new WeakReference<FragmentBase>(fragmentBase);
	    }

	    @Override
	    public void onClick(View v) {
		FragmentBase fragment = fragmentRef.get();
		if (fragment == null)
		    return;

		Intent intent = new Intent(fragment.getActivity(), ActivityManageOffer.class);
		intent.putExtra("arrayid", index);
		intent.putExtra("fromCurrent", true);
		intent.putExtra("offerid", offerId);
		fragment.startActivity(intent);

	    }
	}

	/**
	 * Starts ActivityOfferAccept with request code 0, where the accept flag chooses between
	 * accepting and declining.
	 */
	class OfferAcceptClickListener implements View.OnClickListener {

	    private int index;
	    private boolean accept;
	    private long offerId;
	    WeakReference<FragmentBase> fragmentRef;

	    public OfferAcceptClickListener(@NonNull FragmentBase fragmentBase, int index, long offerId, boolean accept) {
		this.index = index;
		this.accept = accept;
		this.offerId = offerId;
		fragmentRef = new WeakReference<FragmentBase>(fragmentBase);
	    }

	    @Override
	    public void onClick(View v) {
		FragmentBase fragment = fragmentRef.get();
		if (fragment == null)
		    return;

		Intent intent = new Intent(fragment.getActivity(), ActivityOfferAccept.class);
		intent.putExtra("index", index);
		intent.putExtra("accept", accept);
		intent.putExtra("offerid", offerId);
		fragment.startActivityForResult(intent, 0);
	    }
	}

    }

    @Override
    public int getItemCount() {
	// Caps the past transfers at 20. For example, 3 open offers and 50 entries give 23 rows.
	return Math.min(super.getItemCount(), offerBoundary + 20);
    }

    @Override
    public int getItemViewType(int position) {
	// Type 1 marks rows with an exchange offer, which use the marketexchangeitem layout.
	Player player = playerlist.getByListIdx(position);
	if (player != null && player.exchangeOffer != null) {
	    return 1;
	}
	return 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
	FragmentBase fragmentBase = ctxRef.get();
	LayoutInflater inflater = LayoutInflater.from(fragmentBase.getContext());
	if (viewType == 0) {
	    View view = inflater.inflate(R.layout.offeritem, parent, false);
	    return new PlayerViewHolderOffer(fragmentBase, view);
	} else {
	    View view = inflater.inflate(R.layout.marketexchangeitem, parent, false);
	    return new PlayerViewHolderOffer(fragmentBase, view);
	}
    }

    @Override
    public void setNewPlayerList(SortedPlayerlist playerlist) {
	// Reset first so that a list without open offers leaves the boundary at 0.
	offerBoundary = 0;
	// Counts only the unbroken leading run. For example, the flags open, open, past, open give a
	// boundary of 2.
	for (int i = 0; i < playerlist.size(); i++) {
	    Player p = playerlist.getByPlayerIdx(i);
	    if (p.onmarket || p.offerStatus == Player.tra.pending) {
		offerBoundary = i + 1;
	    } else
		break;
	}
	// The boundary must be set before the super call, because that call notifies the change and
	// the rebinds read the boundary.
	super.setNewPlayerList(playerlist);
    }

}
