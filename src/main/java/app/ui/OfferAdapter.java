/*
 * Binds player offers in the market list to card views and wires up their taps. Each row's
 * background depends on the offer: pending offers, starters and all other players get different
 * position-based backgrounds from the base adapter. Tapping a row opens ActivityManageOffer with
 * the player's sellCount. When the card has a quantity stepper, its cancel and offer buttons get
 * StepperClickListener handlers tied to the host fragment.
 */
package app.ui;

import account.StepperClickListener;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.OfferStyles;

import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;

/**
 * ViewHolder pattern implementation for the OfferList
 * Used for the display of available player offers in the player market
 */
public class OfferAdapter extends BaseItemAdapter {

    public OfferAdapter(BaseFragment fragment) {
        super(fragment);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Requires the host fragment to still be reachable through hostRef, since its context
        // inflates the row layout.
        BaseFragment fragment = (BaseFragment) hostRef.get();
        View v = LayoutInflater.from(fragment.getContext())
                .inflate(R.layout.list_item_player_offer, parent, false);

        OfferViewHolder vh = new OfferViewHolder(fragment, v);
        return vh;
    }

    /**
     * Static, and holding the context only weakly, so a click listener does not keep the activity
     * alive; once the context is collected, a click does nothing.
     */
    private static class OfferClickListener implements View.OnClickListener {
        private WeakReference contextRef;
        private int offerId;

        OfferClickListener(Context context, int id) {
            contextRef = new WeakReference(context);
            offerId = id;
        }

        @Override
        public void onClick(View v) {
            Context context = (Context)contextRef.get();
            if (context == null)
                return;
            Intent intent = new Intent(context, ActivityManageOffer.class);
            // arrayid carries the player's sellCount, and fromMarket marks the launch as coming
            // from the market list.
            intent.putExtra("arrayid", offerId);
            intent.putExtra("fromMarket", true);
            context.startActivity(intent);
        }
    }

    public class OfferViewHolder extends BaseViewHolder {

        public OfferViewHolder(BaseFragment fragment, View v) {
            super(fragment, v);
        }

        @Override
        public void bind(Player model, int position) {
            Fragment fragment = (BaseFragment) hostRef.get();
            // Binding is skipped for a null model or a collected fragment, which leaves the
            // recycled view showing its previous content.
            if (model == null || fragment == null)
                return;

            model.bindDetailCard(fragment.getActivity(), loading, itemView);

            View rowView = itemView.findViewById(R.id.shop);
            // Pending status takes priority over the starter flag when the background is chosen.
            if (model.offerStatus == Player.OfferStatus.pending)
                rowView.setBackgroundResource(getFirstRowBackground(position));
            else if (model.isStarter)
                rowView.setBackgroundResource(getSelectedBackground(position));
            else
                rowView.setBackgroundResource(getPlainBackground(position));

            rowView.setOnClickListener( new OfferClickListener(fragment.getActivity(), model.sellCount));

            View view = itemView.findViewById(R.id.quantitystepper);
            if( view != null ) {
                StepperClickListener.bindStepper(view, model);

                // Set listener for stepper buttons
                OfferStyles host = (OfferStyles) fragment;
                // Each button gets its own listener instance bound to the same host, stepper view
                // and player.
                view.findViewById(R.id.card_action_cancel).setOnClickListener(new StepperClickListener.SelectionClickListener(host, view, model));
                view.findViewById(R.id.card_action_offer).setOnClickListener(new StepperClickListener.SelectionClickListener(host, view, model));
            }

        }
    }

}
