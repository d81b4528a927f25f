/*
 * Shows each enabled tournament stage as a grid of match rows, each with a spinner for choosing
 * that match's time within its slot. refresh() builds one RecyclerView and BracketAdapter per
 * enabled stage and keeps the adapters in adaptersByRound. It then sets title and list visibility
 * for every stage and shows either the match count or the tournament's error text. onCreateView()
 * clears groupsLoaded, so the next refresh builds lists on the new views. A spinner choice goes to
 * Tournament.shiftSlot, and when that reports a change every stored adapter is rebound.
 */
package app.cup.view;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmaker.Tournament;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BracketFragment extends BaseCupFragment
{
    /**
     * Cleared by onCreateView and set after the first full build; it picks which branch refresh
     * takes.
     */
    private boolean groupsLoaded = false;

    /**
     * Maps each stage to the BracketAdapter that setupRoundList made for it; entries are only
     * added or replaced, and refreshAdapters walks all of them.
     */
    HashMap adaptersByRound = new HashMap();

    @Override
    public void refresh()
    {
        super.refresh();
        // Nothing happens until the fragment has both its activity and the inflated content view.
        if(this.activity != null && contentView != null) {
            Tournament tournament = this.activity.getTournament();
            // Lists are built on the first refresh after the view is created for stages enabled at
            // that time; later refreshes build lists for newly enabled stages and rebind adapters.
            if(!groupsLoaded) {
                if(tournament.isStageEnabled(Tournament.Stage.group)) setupRoundList(R.id.eightRoundList, Tournament.Stage.group);
                if(tournament.isStageEnabled(Tournament.Stage.roundof16)) setupRoundList(R.id.sixteenRoundList, Tournament.Stage.roundof16);
                if(tournament.isStageEnabled(Tournament.Stage.quarter)) setupRoundList(R.id.quarterRoundList, Tournament.Stage.quarter);
                if(tournament.isStageEnabled(Tournament.Stage.semi)) setupRoundList(R.id.semiRoundList, Tournament.Stage.semi);
                if(tournament.isStageEnabled(Tournament.Stage.finals)) setupRoundList(R.id.finalRoundList, Tournament.Stage.finals);

                groupsLoaded = true;
            } else {
                // Only a stage that is enabled now and whose list still has no adapter gets a new
                // one; lists built earlier keep their adapters.
                setupMissingRoundList(tournament, R.id.eightRoundList, Tournament.Stage.group);
                setupMissingRoundList(tournament, R.id.sixteenRoundList, Tournament.Stage.roundof16);
                setupMissingRoundList(tournament, R.id.quarterRoundList, Tournament.Stage.quarter);
                setupMissingRoundList(tournament, R.id.semiRoundList, Tournament.Stage.semi);
                setupMissingRoundList(tournament, R.id.finalRoundList, Tournament.Stage.finals);
                // This rebinds every stored adapter, including any just created above.
                refreshAdapters();
            }

            // Visibility is recomputed for all stages on each refresh, so a stage that gets
            // disabled is hidden even though its adapter stays attached.
            for(Tournament.Stage round : Tournament.Stage.values()) {
                updateRoundVisibility(tournament, round);
            }

            TextView messageText = contentView.findViewById(R.id.messageText);
            int errorMessageId = tournament.getErrorMessageId();
            // Zero means no error; the match count is then formatted into messageMatchCount.
            if(errorMessageId == 0) {
                messageText.setText(getString(R.string.messageMatchCount, tournament.getMatchCount()));
            } else {
                messageText.setText(errorMessageId);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(contentView != null) {
            inflater.inflate(R.layout.fragment_cup_bracket, contentView, true);
            setupNavigation(R.string.tournSystem, true, true);
        }
        // Cleared after inflating so the next refresh takes the first-build branch and attaches
        // adapters to the new lists.
        groupsLoaded = false;
        return(v);
    }

    /**
     * Builds the list only if the stage is enabled and no adapter is attached yet, so repeated
     * refreshes never replace an existing adapter.
     */
    private void setupMissingRoundList(Tournament tournament, int listId, Tournament.Stage round) {
        RecyclerView list = contentView.findViewById(listId);
        if(tournament.isStageEnabled(round) && list.getAdapter() == null) setupRoundList(listId, round);
    }

    private void refreshAdapters() {
        for(Tournament.Stage round : Tournament.Stage.values()) {
            BracketAdapter adapter = (BracketAdapter)adaptersByRound.get(round);
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A stage the tournament reports as invalid keeps whatever visibility its views already had.
     */
    private void updateRoundVisibility(Tournament tournament, Tournament.Stage round) {
        if(!tournament.isValidStage(round)) {
            return;
        }

        int visibility = tournament.isStageEnabled(round) ? View.VISIBLE : View.GONE;
        // all rounds are hidden while the tournament reports an error
        if(tournament.getErrorMessageId() != 0) {
            visibility = View.GONE;
        }

        // Each stage owns one fixed pair of title and list ids; the group stage uses the
        // eightRound views.
        if(round == Tournament.Stage.group) {
            contentView.findViewById(R.id.eightRoundTitle).setVisibility(visibility);
            contentView.findViewById(R.id.eightRoundList).setVisibility(visibility);
        }
        if(round == Tournament.Stage.roundof16) {
            contentView.findViewById(R.id.sixteenRoundTitle).setVisibility(visibility);
            contentView.findViewById(R.id.sixteenRoundList).setVisibility(visibility);
        }
        if(round == Tournament.Stage.quarter) {
            contentView.findViewById(R.id.quarterRoundTitle).setVisibility(visibility);
            contentView.findViewById(R.id.quarterRoundList).setVisibility(visibility);
        }
        if(round == Tournament.Stage.semi) {
            contentView.findViewById(R.id.semiRoundTitle).setVisibility(visibility);
            contentView.findViewById(R.id.semiRoundList).setVisibility(visibility);
        }
        if(round == Tournament.Stage.finals) {
            contentView.findViewById(R.id.finalRoundTitle).setVisibility(visibility);
            contentView.findViewById(R.id.finalRoundList).setVisibility(visibility);
        }
    }

    /**
     * Attaches a grid layout and a new BracketAdapter for the stage to the list with the given id,
     * replacing any adapter the list had.
     */
    private void setupRoundList(int listId, Tournament.Stage round) {
        if(this.activity == null || contentView == null) return;

        DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
        // Six columns at DENSITY_XHIGH (320 dpi) or above, four below it, so a 240 dpi screen gets
        // four columns.
        int columns = 6;
        if(dm.densityDpi < DisplayMetrics.DENSITY_XHIGH) {
            columns = 4;
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), columns);
        RecyclerView eightRounds = contentView.findViewById(listId);
        eightRounds.setLayoutManager(gridLayoutManager);
        // Size is not fixed because the item count follows getStageMatchCount and can change
        // between refreshes.
        eightRounds.setHasFixedSize(false);
        eightRounds.setNestedScrollingEnabled(false);

        BracketAdapter adapter = new BracketAdapter(this, this.activity.getTournament(), round);
        // Stored before attaching so that refreshAdapters, and with it every spinner change,
        // reaches this adapter.
        adaptersByRound.put(round, adapter);
        eightRounds.setAdapter(adapter);
    }

    /**
     * Rows are read from the tournament on each bind, so the adapter keeps no copy of the match
     * data.
     */
    private static class BracketAdapter extends RecyclerView.Adapter {
        BracketFragment fragment;
        Tournament tournament;
        Tournament.Stage round;

        public BracketAdapter(BracketFragment fragment, Tournament tournament, Tournament.Stage round) {
            super();
            this.fragment = fragment;
            this.tournament = tournament;
            this.round = round;
        }

        @Override
        public int getItemCount() {
            // Bind adds the stage's bye count to each position, so these rows start after the
            // byes.
            return tournament.getStageMatchCount(round, true);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates BracketViewHolder.
            BracketFragment.BracketViewHolder bracketHolder = (BracketFragment.BracketViewHolder)holder;
            bracketHolder.bind(fragment, tournament, round, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.fragment_cup_bracket_item, parent, false);
            BracketFragment.BracketViewHolder holder = new BracketFragment.BracketViewHolder(view);
            return(holder);
        }
    }

    private static class BracketViewHolder extends RecyclerView.ViewHolder {
        public BracketViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(BracketFragment fragment, Tournament tournament, Tournament.Stage round, int position) {
            if(fragment == null) return;

            TextView labelView = itemView.findViewById(R.id.roundLabel);

            // Positions skip the stage's byes: with 2 byes, row 0 is labelled roundFormat with 3
            // and reads getSlot(2).
            position += tournament.getByeCount(round);
            labelView.setText(fragment.getString(R.string.roundFormat, position + 1));

            Spinner roundSpinner = itemView.findViewById(R.id.slotSpinner);

            Tournament.Slot slot = tournament.getSlot(position);
            // With no slot the label is updated, but the spinner keeps the adapter, selection and
            // listener from its previous binding.
            if (slot == null) {
                return;
            }
            ArrayList<String> times = new ArrayList<>();
            // One entry per time from baseTime to endTime inclusive, shown one-based: base 3 and
            // end 5 give entries for 4, 5 and 6.
            for(int j = slot.baseTime; j <= slot.endTime; j++) {
                times.add(fragment.getString(R.string.roundFormat, j + 1));
            }
            // detach the listener so that filling the spinner does not report a selection
            roundSpinner.setOnItemSelectedListener(null);
            ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(fragment.getActivity(), android.R.layout.simple_spinner_item, times);
            roundSpinner.setAdapter(timeAdapter);
            // The spinner index is the offset from baseTime, so startTime 4 with baseTime 3
            // selects index 1.
            roundSpinner.setSelection(slot.startTime - slot.baseTime);
            roundSpinner.setOnItemSelectedListener(new RoundSpinnerListener(fragment, tournament, slot.index));
        }
    }

    /**
     * Sends a spinner choice for one slot, identified by slot.index, to the tournament.
     */
    private static class RoundSpinnerListener implements AdapterView.OnItemSelectedListener
    {
        Tournament tournament = null;
        int roundIndex = 0;
        BracketFragment fragment;

        public RoundSpinnerListener(BracketFragment fragment, Tournament table, int round) {
            this.roundIndex = round;
            this.tournament = table;
            this.fragment = fragment;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int time, long l) {
            // time is the spinner position, an offset from the slot's baseTime, and is passed to
            // shiftSlot unchanged.
            if(tournament == null) return;
            // Only a change reported by shiftSlot rebinds all stage adapters, which rebuilds every
            // spinner.
            if(tournament.shiftSlot(roundIndex, time)) {
                fragment.refreshAdapters();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
