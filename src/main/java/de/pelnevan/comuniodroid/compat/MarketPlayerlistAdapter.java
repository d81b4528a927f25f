/*
 * RecyclerView adapter for market player rows. onCreateViewHolder inflates the marketitem layout,
 * and PlayerViewHolderMarket.Update fills it from a Player, colours it and wires its click
 * targets. Tapping a row opens ActivityManageOffer for that player, and the optional quick-buy
 * panel submits through PriceFastSelect. Update and the click listener return early once their
 * fragment or Context is no longer referenced.
 */
package de.pelnevan.comuniodroid.compat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.PriceFastSelect;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.fragments.MarketFragment;

import java.lang.ref.WeakReference;

public class MarketPlayerlistAdapter extends SortedPlayerlistAdapter {
    public class PlayerViewHolderMarket extends PlayerViewHolderBase {
        public PlayerViewHolderMarket(FragmentBase _ctx, @NonNull View itemView) {
            super(_ctx, itemView);
        }

        @Override
        public void Update(Player _player, int _ndx) {
            FragmentBase ctx = ctxRef.get();
            if ((_player == null) || (ctx == null)) {
                return;
            }
            _player.fillMarketLayout(ctx.getActivity(), showquickbuy, itemView);
            View csv = itemView.findViewById(R.id.ColorSwitch);
            // A pending offer takes precedence over the watchlist, so a watched player with a
            // pending offer is shown yellow.
            if (_player.offerStatus == Player.tra.pending) {
                csv.setBackgroundResource(backgroundYellow(_ndx));
            } else if (_player.onwatchlist) {
                csv.setBackgroundResource(backgroundRed(_ndx));
            } else {
                csv.setBackgroundResource(backgroundGreen(_ndx));
            }
            // The player's numInList travels as the "arrayid" extra, with "fromMarket" set to
            // true.
            csv.setOnClickListener(new ManageOfferClickListener(ctx.getActivity(), _player.numInList));

            View quickBuy = itemView.findViewById(R.id.QuickBuy);
            if (quickBuy != null) {
                PriceFastSelect.setupFastSelect(quickBuy, _player);
                View submit = quickBuy.findViewById(R.id.ButtonSubmit);
                // Both buttons get a SubmitFromMarket listener. The cast requires the owning
                // fragment to be a MarketFragment whenever the layout has a QuickBuy panel.
                submit.setOnClickListener(new PriceFastSelect.SubmitFromMarket((MarketFragment) ctx, quickBuy, _player));
                View remove = quickBuy.findViewById(R.id.ButtonRemove);
                remove.setOnClickListener(new PriceFastSelect.SubmitFromMarket((MarketFragment) ctx, quickBuy, _player));
            }
        }
    }

    public MarketPlayerlistAdapter(final FragmentBase ctx) {
        super(ctx);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Requires the fragment to still be referenced, since ctx is used here without a null
        // check.
        FragmentBase ctx = ctxRef.get();

        View v = LayoutInflater.from(ctx.getContext()).inflate(R.layout.marketitem, parent, false);
        return new PlayerViewHolderMarket(ctx, v);
    }

    /**
     * Static, with only a weak Context reference, so a pending listener does not keep the activity
     * alive.
     */
    private static class ManageOfferClickListener implements View.OnClickListener {
        private int arrayId;
        private WeakReference<Context> contextRef;

        ManageOfferClickListener(Context _ctx, int _arrayid) {
            contextRef = new WeakReference<Context>(_ctx);
            arrayId = _arrayid;
        }

        @Override
        public void onClick(View v) {
            Context ctx = contextRef.get();
            if (ctx == null) {
                return;
            }
            Intent intent = new Intent(ctx, ActivityManageOffer.class);
            intent.putExtra("arrayid", arrayId);
            intent.putExtra("fromMarket", true);
            ctx.startActivity(intent);
        }
    }
}
