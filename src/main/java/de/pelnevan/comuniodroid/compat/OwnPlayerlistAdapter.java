/*
 * Shows the user's own players in a RecyclerView, grouped under position headers and colored by
 * lineup and market status. getItemViewType packs the checkbox and quick-buy options into bit
 * flags, and onCreateViewHolder decodes those flags to pick layouts. PlayerViewHolderLineup.Update
 * then fills each row from the sorted list. setNewPlayerList stores both flags before swapping the
 * list, because view-type selection and binding both read them.
 */
package de.pelnevan.comuniodroid.compat;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.PriceFastSelect;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.fragments.LineupFragment;

import java.lang.ref.WeakReference;

public class OwnPlayerlistAdapter extends SortedPlayerlistAdapter {

    public class PlayerViewHolderLineup extends PlayerViewHolderBase {

	public PlayerViewHolderLineup(FragmentBase fragmentBase, @NonNull View itemView) {
	    super(fragmentBase, itemView);
	}

	/**
	 * Shows a position header above the row and creates it on first use. A recycled row may
	 * already hold one from an earlier bind; otherwise a centered text view of size 14 is inserted
	 * as child 0, so it sits above the player content.
	 */
	private void bindPlayerHeader(Player player) {
	    FragmentBase fragmentBase = (FragmentBase) ctxRef.get();
	    if (fragmentBase == null)
		return;
	    TextView view = (TextView) itemView.findViewById(R.id.PlayerHeader);
	    if (itemView.findViewById(R.id.PlayerHeader) == null) {
		view = ViewFactory.createTextView(fragmentBase.getActivity(), 14, 0, Gravity.CENTER_HORIZONTAL);
		((ViewGroup) itemView).addView(view, 0);
	    }
	    player.SetTextFromPosition(view);
	    view.setVisibility(View.VISIBLE);
	    // Giving a newly created header this id lets later binds of the same recycled row find and
	    // reuse it instead of adding a second header.
	    view.setId(R.id.PlayerHeader);
	    view.setBackgroundResource(R.drawable.listborder);

	}

	@Override
	public void Update(Player player, int idx) {
	    FragmentBase fragmentBase = ctxRef.get();
	    if (player == null || fragmentBase == null)
		return;

	    // A header appears wherever the position differs from the previous row. For positions A,
	    // A, B, rows 0 and 2 show headers, and row 1 hides any header left over from reuse.
	    if (idx == 0) { // first entry of list, so show the header
		bindPlayerHeader(player);
	    } else {
		Player previousPlayer = playerlist.getByListIdx(idx - 1);
		if (player.position != previousPlayer.position) { // if there is a difference to the previous entry, show the header too
		    bindPlayerHeader(player);
		} else { // if there is no difference to the previous entry, hide the header
		    if (itemView.findViewById(R.id.PlayerHeader) != null)
			itemView.findViewById(R.id.PlayerHeader).setVisibility(View.GONE);

		}
	    }
	    player.getAsPlayerListLayout(fragmentBase.getActivity(), showquickbuy, itemView);

	    // quick buy for player
	    if (showquickbuy && !player.hasAcceptedOffer) {

		// The quickbuy row exists here because getItemViewType adds bit 2 or 4 whenever
		// showquickbuy is set. Both buttons get the same submit listener, which requires the
		// fragment to be a LineupFragment.
		View quickBuy = itemView.findViewById(R.id.QuickBuy);
		PriceFastSelect.setupFastSelect(quickBuy, player);

		quickBuy.findViewById(R.id.ButtonSubmit).setOnClickListener(
		    new PriceFastSelect.SubmitFromMarket((LineupFragment) fragmentBase, quickBuy,
			player));
		quickBuy.findViewById(R.id.ButtonRemove).setOnClickListener(
		    new PriceFastSelect.SubmitFromMarket((LineupFragment) fragmentBase, quickBuy,
			player));
	    }
	    // The background alternates light and dark by row parity: yellow for lineup players, red
	    // for substitutes, green otherwise. Gray from the next block overrides all three.
	    View colorSwitch = itemView.findViewById(R.id.ColorSwitch);
	    if (player.inlineup) {
		colorSwitch.setBackgroundResource(backgroundYellow(idx));
	    } else {
		if (player.substitute) {
		    colorSwitch.setBackgroundResource(backgroundRed(idx));
		} else {
		    colorSwitch.setBackgroundResource(backgroundGreen(idx));
		}
	    }

	    // Players on the market, with an accepted offer, or bought out by buyout clause turn gray.
	    // The last two also fill the detail line; when both hold, the buyout text is written last
	    // and wins.
	    if (player.onmarket || player.hasAcceptedOffer || player.paidBuyoutClause) {
		colorSwitch.setBackgroundResource(backgroundGray(idx));
		if (player.hasAcceptedOffer) {
		    TextView detailText = (TextView) colorSwitch.findViewById(R.id.PlayerStatusDetailed);
		    if (detailText != null) {
			detailText.setText(R.string.HasAcceptedOffer);
			detailText.setVisibility(View.VISIBLE);
		    }
		}
		if (player.paidBuyoutClause) {
		    TextView detailText = (TextView) colorSwitch.findViewById(R.id.PlayerStatusDetailed);
		    if (detailText != null) {
			detailText.setText(fragmentBase.getString(R.string.BuyoutClausePaidBy,
			    State.GetManagerName(player.buyoutClausePaidBy)));
			detailText.setVisibility(View.VISIBLE);
		    }
		}
	    }
	    if (player.value == 0) {
		colorSwitch.findViewById(R.id.PlayerValue).setVisibility(View.GONE);

	    }
	    // The listener captures idx, so ActivityManageOffer receives the row's sorted position
	    // rather than the unsorted player index.
	    colorSwitch.setOnClickListener(new LineupManageClickListener(fragmentBase, idx));

	    if (showNextSeasonCheckbox) {
		CheckBox nextSeasonCheckbox = (CheckBox) itemView.findViewById(R.id.PlayerNextSeasonCheckbox);
		if (nextSeasonCheckbox != null) {
		    nextSeasonCheckbox.setChecked(player.nextseason);
		    // Toggles are handled by the fragment, so it must be a LineupFragment. The tag
		    // attaches this row's player to the checkbox.
		    nextSeasonCheckbox.setOnCheckedChangeListener((LineupFragment) fragmentBase);
		    nextSeasonCheckbox.setTag(player);
		}
	    }
	}

	/**
	 * Opens ActivityManageOffer for one row. It holds the fragment weakly and does nothing once
	 * the fragment is gone.
	 */
	private class LineupManageClickListener implements View.OnClickListener {
	    private int index;
	    private WeakReference<FragmentBase> fragmentRef;

	    public LineupManageClickListener(@NonNull FragmentBase fragmentBase, int idx) {
		index = idx;
		fragmentRef = new WeakReference<FragmentBase>(fragmentBase);
	    }

	    @Override
	    public void onClick(View v) {
		FragmentBase fragment = fragmentRef.get();
		if (fragment == null)
		    return;
		Intent intent = new Intent(fragment.getActivity(), ActivityManageOffer.class);
		intent.putExtra("arrayid", index);
		intent.putExtra("fromLineup", true);
		// The activity is marked fromLineup, gets the sorted list index as arrayid, and starts
		// with request code REFRESH so the result can be matched on return.
		fragment.getActivity().startActivityForResult(intent, REFRESH);

	    }
	}
    }

    /**
     * Request code used when a row launches ActivityManageOffer.
     */
    public static final int REFRESH = 5;
    /**
     * Set through setNewPlayerList; read when choosing view types and when binding rows.
     */
    boolean showNextSeasonCheckbox = false;

    public OwnPlayerlistAdapter(@NonNull FragmentBase base) {
	super(base);
    }

    /**
     * Bit flags: 1 adds the next-season checkbox, 2 adds quick buy, and 4 adds quick buy for a
     * player already on the market. Bits 2 and 4 never combine. With the checkbox shown and quick
     * buy on for a listed player, the type is 1 + 4 = 5.
     */
    @Override
    public int getItemViewType(int position) {
	int viewType = 0;
	if (showNextSeasonCheckbox) {
	    viewType++;
	}
	if (showquickbuy) {
	    Player p = playerlist.getByListIdx(position);
	    if (p.onmarket) {
		viewType += 4;
	    } else {
		viewType += 2;
	    }
	}
	return viewType;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
	FragmentBase fragmentBase = ctxRef.get();
	LayoutInflater inflater = LayoutInflater.from(fragmentBase.getContext());
	// Decodes the flags from getItemViewType. For type 5, the checkbox layout is inflated and the
	// quickbuynovalue row is appended to it.
	boolean botRow = ((viewType & 1) == 1);
	boolean quickBuy = ((viewType & 2) == 2);
	boolean quickBuyNoValue = ((viewType & 4) == 4);

	View view;
	if (botRow)
	    view = inflater.inflate(R.layout.playerlistitemwithcheckbox, parent, false);
	else
	    view = inflater.inflate(R.layout.playerlistitem, parent, false);
	View quickBuyRow = null;
	if (quickBuy)
	    quickBuyRow = inflater.inflate(R.layout.quickbuy, parent, false);
	if (quickBuyNoValue)
	    quickBuyRow = inflater.inflate(R.layout.quickbuynovalue, parent, false);
	if (quickBuyRow != null)
	    ((ViewGroup) view).addView(quickBuyRow);

	return new PlayerViewHolderLineup(fragmentBase, view);
    }

    /**
     * Both flags are stored before the list is passed to the one-argument overload, so view types
     * and binds for the new list already see them.
     */
    public void setNewPlayerList(SortedPlayerlist playerlist, boolean botrow, boolean showquickbuy) {
	showNextSeasonCheckbox = botrow;
	this.showquickbuy = showquickbuy;
	setNewPlayerList(playerlist);
    }

}
