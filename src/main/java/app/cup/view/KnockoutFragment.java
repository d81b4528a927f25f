/*
 * Shows the knockout stages from round of 16 to final as two-column grids, two entries per match,
 * and lets the user swap two seeds in the first enabled stage. refresh() rebuilds every enabled
 * list on the first refresh after onCreateView or when the set of enabled stages differs from the
 * last build; otherwise it only notifies the first stage's adapter. It then calls rebuildSeeds,
 * sets stage visibility and picks the help or error text. Only the first stage's rows use
 * FinalMatchViewHolder, whose buttons drive SlotClickListener: a first click marks an entry and a
 * second click on another entry calls swapSeeds.
 */
package app.cup.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmaker.Tournament;
import de.pelnevan.comuniodroid.R;

public class KnockoutFragment extends BaseCupFragment
{
    /**
     * Holds only the adapter of the first enabled stage, the one with FinalMatchViewHolder rows;
     * it stays null when no knockout stage is enabled.
     */
    private RecyclerView.Adapter adapter;
    private boolean roundsLoaded = false;
    /**
     * Bit mask of the stages enabled at the last build: 1 round of 16, 2 quarter, 4 semi, 8
     * finals.
     */
    private int loadedStages = 0;

    /**
     * Assumes adapter is set; SlotClickListener, the only caller, exists only on rows of that
     * adapter.
     */
    private void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void refresh()
    {
        super.refresh();
        if(this.activity != null && contentView != null) {
            Tournament tournament = this.activity.getTournament();
            // With quarter and semi enabled the mask is 2 | 4 = 6; the group stage has no list on
            // this screen and is not part of it.
            int enabledStages = (tournament.isStageEnabled(Tournament.Stage.roundof16) ? 1 : 0)
                    | (tournament.isStageEnabled(Tournament.Stage.quarter) ? 2 : 0)
                    | (tournament.isStageEnabled(Tournament.Stage.semi) ? 4 : 0)
                    | (tournament.isStageEnabled(Tournament.Stage.finals) ? 8 : 0);
            // Any change in the mask, such as a stage being turned on, rebuilds all lists so the
            // selectable rows move to the new first stage.
            if(!roundsLoaded || enabledStages != loadedStages) {
                // Cleared so that, when no stage is enabled, no earlier adapter remains as the
                // selectable one.
                adapter = null;
                // only the first enabled round gets the selectable holders
                boolean firstRound;

                // The round of 16, when enabled, always comes first and so always passes true.
                if(tournament.isStageEnabled(Tournament.Stage.roundof16)) {
                    setupRoundList(R.id.sixteenKnockoutList, true, Tournament.Stage.roundof16);
                    firstRound = false;
                } else {
                    firstRound = true;
                }

                if(tournament.isStageEnabled(Tournament.Stage.quarter)) {
                    setupRoundList(R.id.quarterKnockoutList, firstRound, Tournament.Stage.quarter);
                    firstRound = false;
                }

                if(tournament.isStageEnabled(Tournament.Stage.semi)) {
                    setupRoundList(R.id.semiKnockoutList, firstRound, Tournament.Stage.semi);
                    firstRound = false;
                }

                // If finals is the only enabled stage, it gets the selectable rows.
                if(tournament.isStageEnabled(Tournament.Stage.finals)) {
                    setupRoundList(R.id.finalKnockoutList, firstRound, Tournament.Stage.finals);
                }

                roundsLoaded = true;
                loadedStages = enabledStages;
            } else {
                // Only the first stage's adapter is notified here; the other stage lists are not.
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            // Runs on every refresh, whether or not the lists were rebuilt.
            tournament.rebuildSeeds();

            for(Tournament.Stage round : Tournament.Stage.values()) {
                updateRoundVisibility(tournament, round);
            }

            TextView messageText = contentView.findViewById(R.id.knockoutMessageText);
            int id = tournament.getErrorMessageId();
            // An error text wins; otherwise the help text depends on whether the finals stage is
            // enabled.
            if(id != 0) {
                messageText.setText(id);
            } else {
                if(tournament.isStageEnabled(Tournament.Stage.finals)) {
                    messageText.setText(R.string.groupMatchListHelp);
                } else {
                    messageText.setText(R.string.bracketStageHelp);
                }
            }
        }
    }

    /**
     * Unlike the bracket screen, an error does not hide the stages here; an invalid stage keeps
     * its current visibility.
     */
    private void updateRoundVisibility(Tournament tournament, Tournament.Stage round) {
        if(!tournament.isValidStage(round)) {
            return;
        }

        int visibility = tournament.isStageEnabled(round) ? View.VISIBLE : View.GONE;

        if(round == Tournament.Stage.roundof16) {
            contentView.findViewById(R.id.sixteenKnockoutTitle).setVisibility(visibility);
            contentView.findViewById(R.id.sixteenKnockoutList).setVisibility(visibility);
        }
        if(round == Tournament.Stage.quarter) {
            contentView.findViewById(R.id.quarterKnockoutTitle).setVisibility(visibility);
            contentView.findViewById(R.id.quarterKnockoutList).setVisibility(visibility);
        }
        if(round == Tournament.Stage.semi) {
            contentView.findViewById(R.id.semiKnockoutTitle).setVisibility(visibility);
            contentView.findViewById(R.id.semiKnockoutList).setVisibility(visibility);
        }
        if(round == Tournament.Stage.finals) {
            contentView.findViewById(R.id.finalKnockoutTitle).setVisibility(visibility);
            contentView.findViewById(R.id.finalKnockoutList).setVisibility(visibility);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(contentView != null) {
            inflater.inflate(R.layout.fragment_cup_knockout, contentView, true);
            setupNavigation(R.string.knockoutStage, true, true);
        }
        // Forces the next refresh to rebuild even if loadedStages still matches, because the lists
        // on the new view have no adapters.
        roundsLoaded = false;
        return(v);
    }

    /**
     * Gives the list a grid and a new KnockoutAdapter; when useFinalHolder is true the adapter is
     * also kept in the adapter field.
     */
    private void setupRoundList(int listId, boolean useFinalHolder, Tournament.Stage round) {
        if(this.activity == null || contentView == null) return;

        // Two columns put the two entries of a match, positions 2k and 2k+1, on one row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        RecyclerView eightRounds = contentView.findViewById(listId);
        eightRounds.setLayoutManager(gridLayoutManager);
        eightRounds.setHasFixedSize(false);
        eightRounds.setNestedScrollingEnabled(false);
        if(useFinalHolder) {
            adapter = new KnockoutAdapter(this, this.activity.getTournament(), true, round);
            eightRounds.setAdapter(adapter);
        } else {
            eightRounds.setAdapter(new KnockoutAdapter(this, this.activity.getTournament(), false, round));
        }
    }

    /**
     * Swaps the seeds at two list positions; the caller redraws the affected rows.
     */
    private void recordResult(int firstPosition, int secondPosition) {
        if(activity == null) return;
        Tournament tournament = activity.getTournament();
        tournament.swapSeeds(firstPosition, secondPosition);
    }

    private static class KnockoutAdapter extends RecyclerView.Adapter {
        KnockoutFragment fragment;
        Tournament tournament;
        Tournament.Stage round;
        boolean useFinalHolder;

        public KnockoutAdapter(KnockoutFragment fragment, Tournament tournament, boolean useFinalHolder, Tournament.Stage round) {
            super();
            this.fragment = fragment;
            this.tournament = tournament;
            this.useFinalHolder = useFinalHolder;
            this.round = round;
        }

        @Override
        public int getItemCount() {
            // Two entries per match: the round of 16 has 8 matches and so 16 entries, down to 2
            // entries for the single final; any other stage has none.
            switch(round) {
                case roundof16: return(16);
                case quarter:   return(8);
                case semi:      return(4);
                case finals:    return(2);
            }
            return(0);
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            KnockoutFragment.KnockoutViewHolder knockoutHolder = (KnockoutFragment.KnockoutViewHolder)holder;
            knockoutHolder.bind(fragment, tournament, round, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.fragment_cup_knockout_item, parent, false);
            // viewType is ignored; the holder class is fixed per adapter by useFinalHolder.
            if(useFinalHolder) {
                return(new KnockoutFragment.FinalMatchViewHolder(view));
            } else {
                return(new KnockoutFragment.KnockoutViewHolder(view));
            }
        }
    }

    private static class KnockoutViewHolder extends RecyclerView.ViewHolder {
        public KnockoutViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(KnockoutFragment fragment, Tournament tournament, Tournament.Stage round, int position) {
            if(fragment == null || fragment.getActivity() == null) return;

            TextView label = itemView.findViewById(R.id.groupTeamLabel);
            // Only the first entry of a match shows the label: positions 4 and 5 form match 3,
            // labelled on position 4.
            if(position % 2 == 0) {
                label.setText(fragment.getString(R.string.roundFormat, position / 2 + 1));
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }

            // Backgrounds alternate per match: positions 0 and 1 use match_even, 2 and 3 use
            // match_odd, and so on.
            if(position % 4 > 1) {
                itemView.setBackgroundResource(R.drawable.match_odd);
            } else {
                itemView.setBackgroundResource(R.drawable.match_even);
            }

            TextView text = itemView.findViewById(R.id.knockoutTeamText);
            text.setText(tournament.getRoundTitle(fragment.getActivity(), round, position, false));

            // Plain rows never show the button; FinalMatchViewHolder turns it back on.
            itemView.findViewById(R.id.moreButton).setVisibility(View.GONE);
        }
    }

    private static class FinalMatchViewHolder extends KnockoutViewHolder {

        public FinalMatchViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(KnockoutFragment fragment, Tournament tournament, Tournament.Stage round, int position) {
            super.bind(fragment, tournament, round, position);
            Button moreButton = (Button)itemView.findViewById(R.id.moreButton);
            moreButton.setVisibility(View.VISIBLE);

            // The highlight replaces the alternating background; selectedPosition is static, so it
            // follows the position, not a particular adapter or view.
            if(position == SlotClickListener.selectedPosition) {
                itemView.setBackgroundResource(R.drawable.match_selected);
            }

            // Seeds are looked up by the row position directly.
            Tournament.Seed seed = tournament.getSeed(position);
            // Without a seed, the text from super.bind stays and the button has no listener.
            moreButton.setOnClickListener(null);
            if(seed == null) return;
            TextView roomFinalLabel = itemView.findViewById(R.id.knockoutTeamText);
            // Shows the seed's side and match number through roomFinalLabel.
            roomFinalLabel.setText(fragment.getString(R.string.roomFinalLabel, seed.side, seed.matchNumber));

            moreButton.setOnClickListener(new KnockoutFragment.SlotClickListener(fragment, position));
        }
    }

    /**
     * Two-click swap; the static selectedPosition keeps the first pick across all listeners and
     * across list rebuilds.
     */
    private static class SlotClickListener implements View.OnClickListener {

        // position picked by the first click, -1 while nothing is picked
        static int selectedPosition = -1;
        int position = 0;
        KnockoutFragment fragment;

        public SlotClickListener(KnockoutFragment fragment, int position) {
            this.position = position;
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // Example: clicking 3 then 6 marks 3, then swaps seeds 3 and 6, redraws row 3, clears
            // the pick and redraws row 6; clicking 3 twice only clears the pick.
            if(selectedPosition == -1) {
                selectedPosition = position;
            } else {
                if(selectedPosition != position) {
                    fragment.recordResult(selectedPosition, position);
                    fragment.refreshItem(selectedPosition);
                }
                selectedPosition = -1;
            }

            // The clicked row is always redrawn so its highlight appears or disappears.
            fragment.refreshItem(position);
        }
    }
}
