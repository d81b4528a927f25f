/*
 * Shows the knockout stage of the cup setup as one two-column grid per enabled round (round of 16,
 * quarter, semi and final). Each round lists two entries per pairing, with the text taken from the
 * cup config. Only the first enabled round uses winner holders, which show group placings and a
 * button. Pressing two of these buttons swaps the two entries in the config through the fragment.
 * Refresh builds the lists once after each onCreateView and later only notifies that first round's
 * adapter, then updates round visibility and the description text.
 */
package de.pelnevan.comuniodroid.cupcreatefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.data.CupCreateConfig;

public class CupKoStageFragment extends CupFragmentBase {

    /**
     * Two-click swap: the first click remembers its position, and a second click on another
     * position swaps the two entries.
     */
    private static class KoSwapClickListener implements View.OnClickListener {
        // First item picked for a swap, shared by all listeners
        static int selectedItem = -1;
        int position;
        CupKoStageFragment fragment;
        public KoSwapClickListener(CupKoStageFragment fragment, int position) {
            this.position = position;
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // Example: clicking 3 then 5 stores 3, then swaps 3 and 5, refreshes 3, clears the
            // pick and refreshes 5. Clicking 3 twice only cancels the pick.
            if (selectedItem == -1) {
                selectedItem = position;
            } else {
                if (selectedItem != position) {
                    fragment.swapKoItems(selectedItem, position);
                    fragment.refreshItem(selectedItem);
                }
                selectedItem = -1;
            }
            // Done in every branch so the clicked row's highlight is redrawn, whether it was just
            // picked, swapped or cancelled.
            fragment.refreshItem(position);
        }
    }

    private static class RoundViewHolder extends RecyclerView.ViewHolder {
        public RoundViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Two consecutive positions form one pairing, which shares one grid row, one cup number
         * and one background.
         */
        public void bindRound(CupKoStageFragment fragment, CupCreateConfig config, CupCreateConfig.RoundType round, int position) {
            if (fragment == null || fragment.getActivity() == null)
                return;

            TextView t = itemView.findViewById(R.id.DividerText);
            // Positions 0 and 1 show cup number 1, and positions 2 and 3 show number 2.
            if (position % 2 == 0) {
                t.setText(fragment.getString(R.string.CupNr, position / 2 + 1));
                t.setVisibility(View.VISIBLE);
            } else {
                t.setVisibility(View.GONE);
            }
            // position % 4 is 0 or 1 for light and 2 or 3 for dark, so the colour alternates per
            // pairing: rows 0 and 1 are light, 2 and 3 dark.
            itemView.setBackgroundResource((position % 4 > 1) ? R.drawable.tabledark : R.drawable.tablelight);

            TextView name = (TextView) itemView.findViewById(R.id.KoItemName);
            name.setText(config.genericRoundString(fragment.getActivity(), round, position, false));
            Button addRemove = (Button) itemView.findViewById(R.id.ButtonAddRemove);
            // Plain rounds have no swap, so the button is hidden.
            addRemove.setVisibility(View.GONE);
        }
    }

    private static class WinnerViewHolder extends RoundViewHolder {
        public WinnerViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bindRound(CupKoStageFragment fragment, CupCreateConfig config, CupCreateConfig.RoundType round, int position) {
            super.bindRound(fragment, config, round, position);
            Button addRemove = (Button) itemView.findViewById(R.id.ButtonAddRemove);
            addRemove.setVisibility(View.VISIBLE);
            // This must come after the super call, because super sets the light or dark background
            // that the pick highlight replaces.
            if (position == KoSwapClickListener.selectedItem) {
                itemView.setBackgroundResource(R.drawable.tablelightred);
            }
            CupCreateConfig.GroupKo ko = config.groupKo(position);
            // Without a group placing, the generic round text from super stays and the button has
            // no listener.
            addRemove.setOnClickListener(null);
            if (ko == null)
                return;
            TextView name = (TextView) itemView.findViewById(R.id.KoItemName);
            name.setText(fragment.getString(R.string.CupGroupWinner, ko.placeNr, ko.groupNr));
            addRemove.setOnClickListener(new KoSwapClickListener(fragment, position));
        }
    }

    /**
     * A single flag picks the holder type for every item of the adapter. Either holder fits the
     * cast in onBindViewHolder, because WinnerViewHolder extends RoundViewHolder.
     */
    private static class RoundAdapter extends RecyclerView.Adapter {

        CupKoStageFragment fragment;
        CupCreateConfig config;
        CupCreateConfig.RoundType roundType;
        boolean showWinners;
        public RoundAdapter(CupKoStageFragment fragment, CupCreateConfig config, boolean showWinners, CupCreateConfig.RoundType roundType) {
            this.fragment = fragment;
            this.config = config;
            this.showWinners = showWinners;
            this.roundType = roundType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RoundViewHolder h = (RoundViewHolder) holder;

            h.bindRound(this.fragment, this.config, roundType, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cc_korounditem, parent, false);
            if (showWinners)
                return new WinnerViewHolder(view);
            else
                return new RoundViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Each pairing has two entries, so 8 pairings give 16 items and the final gives 2. Any
            // other round type gives an empty list.
            switch (roundType) {
                case roundof16: return 16;
                case quarter: return 8;
                case semi: return 4;
                case finals: return 2;
                default: return 0;
            }
        }
    };

    /**
     * Holds only the winners adapter of the first enabled round. refreshItem and the later
     * refreshes act on this adapter alone.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Set back to false in onCreateView, so the lists are rebuilt against each new view hierarchy.
     */
    private boolean initialized = false;

    private void updateRoundVisibility(CupCreateConfig config, CupCreateConfig.RoundType roundType) {
        // Rounds the config rejects are skipped, so their views stay as the layout inflated them.
        if (!config.isValidRound(roundType))
            return;

        int visibility = config.isRoundEnabled(roundType) ? View.VISIBLE : View.GONE;
        if (roundType == CupCreateConfig.RoundType.roundof16) {
            contentWrapper.findViewById(R.id.CupKoRoundof16Text).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupKoRoundof16).setVisibility(visibility);
        }
        if (roundType == CupCreateConfig.RoundType.quarter) {
            contentWrapper.findViewById(R.id.CupKoQuarterfinalsText).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupKoQuarterfinals).setVisibility(visibility);
        }
        if (roundType == CupCreateConfig.RoundType.semi) {
            contentWrapper.findViewById(R.id.CupKoSemifinalsText).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupKoSemifinals).setVisibility(visibility);
        }
        if (roundType == CupCreateConfig.RoundType.finals) {
            contentWrapper.findViewById(R.id.CupKoFinalsText).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupKoFinals).setVisibility(visibility);
        }
    }

    private void setupRoundList(int resourceId, boolean showWinners, CupCreateConfig.RoundType roundType) {
        if ((cupActivity == null) || (contentWrapper == null))
            return;

        // Two columns put both entries of a pairing side by side in one row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        RecyclerView rv = contentWrapper.findViewById(resourceId);
        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(false);
        // Nested scrolling is turned off, so the grid does not take part in nested scrolling with
        // the layout around it.
        rv.setNestedScrollingEnabled(false);
        // Only the winners list is stored in the field, so item refreshes and data-set refreshes
        // reach it alone.
        if (showWinners)
            rv.setAdapter(adapter = new RoundAdapter(this, cupActivity.getCupConfig(), true, roundType));
        else
            rv.setAdapter(new RoundAdapter(this, cupActivity.getCupConfig(), false, roundType));
    }

    private void swapKoItems(int p1, int p2) {
        if (cupActivity == null)
            return;
        cupActivity.getCupConfig().switchKoItems(p1, p2);
    }

    private void refreshItem(int position) {
        this.adapter.notifyItemChanged(position);
    }

    @Override
    public void Refresh() {
        super.Refresh();
        if ((cupActivity == null) || (contentWrapper == null))
            return;

        CupCreateConfig config = cupActivity.getCupConfig();
        if (!initialized) {
            // Example: with the round of 16 off and the quarter on, the quarter list gets the
            // winner holders and the semi and final get plain ones.
            boolean first = true;
            if (config.isRoundEnabled(CupCreateConfig.RoundType.roundof16)) {
                setupRoundList(R.id.CupKoRoundof16, first, CupCreateConfig.RoundType.roundof16);
                first = false;
            }
            if (config.isRoundEnabled(CupCreateConfig.RoundType.quarter)) {
                setupRoundList(R.id.CupKoQuarterfinals, first, CupCreateConfig.RoundType.quarter);
                first = false;
            }
            if (config.isRoundEnabled(CupCreateConfig.RoundType.semi)) {
                setupRoundList(R.id.CupKoSemifinals, first, CupCreateConfig.RoundType.semi);
                first = false;
            }
            if (config.isRoundEnabled(CupCreateConfig.RoundType.finals)) {
                setupRoundList(R.id.CupKoFinals, first, CupCreateConfig.RoundType.finals);
            }
            initialized = true;
        } else {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        config.updateGroupKo();
        for (CupCreateConfig.RoundType round : CupCreateConfig.RoundType.values()) {
            updateRoundVisibility(config, round);
        }

        TextView view = contentWrapper.findViewById(R.id.CupKoStageDesc);
        // An id of 0 means no error. Otherwise the error text replaces the normal description.
        int errorStringResource = config.getErrorStringId();
        if (errorStringResource != 0) {
            view.setText(errorStringResource);
        } else {
            // With the final enabled the group-stage text is shown, otherwise the no-knockout
            // text.
            view.setText(
                    config.isRoundEnabled(CupCreateConfig.RoundType.finals)
                            ? R.string.CupGroupStageDesc : R.string.CupKoStageNone);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View ret = super.onCreateView(inflater, parent, bundle);
        // The stage layout is inflated into the container made by the base class; without that
        // container, nothing is added.
        if (contentWrapper != null) {
            inflater.inflate(R.layout.cc_kophase, contentWrapper, true);
            setupNavHeader(R.string.CupKOStage, true, true);
        }
        initialized = false;
        return ret;
    }
}
