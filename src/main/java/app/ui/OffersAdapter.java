/*
 * Lists offers in a RecyclerView, split into a leading run of resolved offers followed by the
 * current ones. setItems measures that leading run, and getItemCount, the section headers and the
 * button logic in bind all compare row positions against that count. Rows whose offer has a lineup
 * use the squad layout and the rest use the basic offer layout. Pending offers get accept/reject
 * buttons, or a tap-to-manage row when the adapter is read-only. Holders and listeners reach the
 * host fragment through weak references and do nothing once it is gone.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fragments.OfferStyles;
import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.ActivityOfferAccept;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;

public class OffersAdapter extends BaseItemAdapter {

    /**
     * When true, pending offers show no accept/reject controls and the lineup card hides its
     * action area.
     */
    private boolean readOnly;
    /**
     * String resource shown above the first row when the resolved run is not empty.
     */
    private int firstSectionLabelRes;

    /**
     * Length of the leading run of offers that have played or are pending; it is zero until
     * setItems runs.
     */
    private int resolvedCount = 0;

    public OffersAdapter(BaseFragment hostFragment, int firstSectionLabelRes, boolean readOnly) {
        super(hostFragment);
        this.firstSectionLabelRes = firstSectionLabelRes;
        this.readOnly = readOnly;
    }

    /**
     * Example: 50 offers with resolvedCount 3 show 23 rows, while 10 offers show all 10.
     */
    @Override
    public int getItemCount() {
        // show the leading resolved offers plus at most 20 more
        return Math.min(super.getItemCount(), resolvedCount + 20);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 (lineup) or 0 decides which layout onCreateViewHolder inflates; a null offer
        // yields 0.
        Player offer = items.getOffer(position);
        if (offer != null && offer.lineup != null) {
            return 1; // offer with lineup
        }
        return 0; // plain offer
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseFragment hostFragment = (BaseFragment) hostRef.get();
        LayoutInflater inflater = LayoutInflater.from(hostFragment.getContext());

        // Any non-zero type gets the lineup layout. Both layouts use the same holder class, and
        // bind branches on offer.lineup again.
        if (viewType != 0) {
            // Inflate the squad list row layout
            View rowView = inflater.inflate(R.layout.listrow_player_lineup, parent, false);
            return new OfferViewHolder(hostFragment, rowView);
        } else {
            // inflate the basic offer list row layout
            View view = inflater.inflate(R.layout.listitem_offer, parent, false);
            return new OfferViewHolder(hostFragment, view);
        }
    }

    @Override
    public void setItems(OfferList offers) {
        // The count is reset so a shorter new list does not inherit the old value. Counting stops
        // at the first offer that is neither played nor pending: statuses played, pending, other,
        // played give 2, not 3.
        resolvedCount = 0;
        for (int i = 0; i < offers.size(); i++){
            Player player = offers.getUnsortedOffer(i);
            if(player.hasPlayed || player.offerStatus == Player.OfferStatus.pending){
                resolvedCount = i+1;
            } else {
                break;
            }
        }
        super.setItems(offers);
    }

    public class OfferViewHolder extends BaseViewHolder {
        public OfferViewHolder(BaseFragment hostFragment, View itemView) {
            super(hostFragment, itemView);
        }

        @Override
        public void bind(Player offer, int position) {
            final BaseFragment host = (BaseFragment) OffersAdapter.this.hostRef.get();
            if (offer != null && host != null) {
                if (offer.lineup == null) {
                    offer.bindBasicCard(host.getActivity(), itemView);
                } else {
                    // lineup available: show the full card
                    offer.updateSquadView(host.getActivity(), itemView);
                    if (readOnly) {
                        itemView.findViewById(R.id.butaction).setVisibility(View.GONE);
                    } else {
                        itemView.findViewById(R.id.butaction).setVisibility(View.VISIBLE);
                    }
                }

                // With resolvedCount 3, row 0 gets the first-section label and row 3 the "current"
                // header. With resolvedCount 0, row 0 gets only the "current" header. Every other
                // row hides any header left over from a recycled view.
                if (position == 0 && resolvedCount != 0) {
                    addSectionHeader(firstSectionLabelRes);
                } else if (position == resolvedCount) {
                    addSectionHeader(R.string.offer_current);
                } else {
                    if (itemView.findViewById(R.id.section_header) != null)
                        itemView.findViewById(R.id.section_header).setVisibility(View.GONE);
                }

                Button acceptButton = (Button) itemView.findViewById(R.id.position);
                Button rejectButton = (Button) itemView.findViewById(R.id.button2);

                int buttonVisibility;

                View row = itemView.findViewById(R.id.content);
                View listrow = row.findViewById(R.id.butaction);
                // Clearing the listener first stops a recycled view from keeping the handler of
                // its previous offer.
                row.setOnClickListener(null);

                if (position < resolvedCount) {
                    buttonVisibility = View.GONE;
                    if(offer.offerStatus == Player.OfferStatus.pending) {
                        row.setBackgroundResource(getFirstRowBackground(position));

                        if (!readOnly) {
                            // Both buttons open the accept screen with the row position as index,
                            // and the boolean selects accept or reject. The "offerid" extra
                            // carries offer.marketValue, as passed here.
                            acceptButton.setOnClickListener(new AcceptOfferListener(host, position, offer.marketValue, true));
                            rejectButton.setOnClickListener(new AcceptOfferListener(host, position, offer.marketValue, false));
                            row.setOnClickListener(null);

                            buttonVisibility = View.VISIBLE;
                        } else {
                            // In read-only mode a pending row is tappable instead and opens the
                            // offer management screen.
                            row.setOnClickListener(new ManageOfferListener(host, position, offer.marketValue));
                        }
                    } else {
                        row.setBackgroundResource(getPlainBackground(position));
                    }
                } else {
                    buttonVisibility = View.GONE;
                    // Rows past the resolved run take their background from OfferStyles by
                    // position and status, and never show buttons.
                    row.setBackgroundResource(OfferStyles.rowBackground(position, offer.offerStatus));
                }
                // The action area is looked up inside the content row and only toggled when it is
                // present.
                if (listrow != null) listrow.setVisibility(buttonVisibility);
            }
        }

        /**
         * Reuses the row's header view if one exists. Otherwise it creates a bold size-14
         * TextView, inserts it as the row's first child (the row must be a ViewGroup) and gives it
         * the section_header id, so later binds find it to reuse or hide.
         */
        private void addSectionHeader(int resId) {
            BaseFragment fragment = (BaseFragment) OffersAdapter.this.hostRef.get();
            if (fragment == null) {
                return;
            }
            TextView headerView = (TextView) itemView.findViewById(R.id.section_header);
            if (itemView.findViewById(R.id.section_header) == null) {
                headerView = TextViewFactory.createTextView(fragment.getActivity(), 14, resId, Typeface.BOLD);
                ((ViewGroup) itemView).addView(headerView, 0);
            } else {
                headerView.setText(fragment.getString(resId));
            }
            headerView.setVisibility(View.VISIBLE);
            headerView.setId(R.id.section_header);
            headerView.setBackgroundResource(R.drawable.divider_color_offers);
        }

        /**
         * Holds the host fragment weakly; a click after the fragment is gone does nothing.
         */
        class AcceptOfferListener implements View.OnClickListener {

            private int index;
            private long offerId;
            private boolean accept;

            public AcceptOfferListener(BaseFragment fragment, int index, long offerId, boolean accept) {
                this.index = index;
                this.accept = accept;
                this.offerId = offerId;
                fragmentRef = new WeakReference(fragment);
            }

            @Override
            public void onClick(View view) {
                BaseFragment fragment = (BaseFragment) fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                Intent intent = new Intent(fragment.getActivity(), ActivityOfferAccept.class);
                intent.putExtra("index", index);
                intent.putExtra("accept", accept);
                intent.putExtra("offerid", offerId);

                // Started for a result with request code 0, so the outcome comes back to the host
                // fragment rather than only to its activity.
                fragment.startActivityForResult(intent, 0);
            }

            WeakReference fragmentRef;
        }

        class ManageOfferListener implements View.OnClickListener {

            private int arrayId;
            private long offerId;

            public ManageOfferListener(BaseFragment fragment, int arrayId, long offerId) {
                this.arrayId = arrayId;
                this.offerId = offerId;
                fragmentRef = new WeakReference(fragment);
            }

            @Override
            public void onClick(View view) {
                // Jump to offer card
                BaseFragment fragment = (BaseFragment) fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                // Passes the row position as arrayid, and fromCurrent marks that the launch came
                // from this list.
                Intent intent = new Intent(fragment.getActivity(), ActivityManageOffer.class);
                intent.putExtra("arrayid", arrayId);
                intent.putExtra("fromCurrent", true);
                intent.putExtra("offerid", offerId);

                fragment.startActivity(intent);
            }

            WeakReference fragmentRef;
        }
    }
}
