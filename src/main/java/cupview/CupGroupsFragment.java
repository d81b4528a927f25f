/*
 * Shows the tournament's grouped teams in a RecyclerView and lets the user swap two of them.
 * refresh() wires the list once per view hierarchy and after that only notifies the adapter. Each
 * bind installs a ParticipantClickListener, which runs the two-tap swap through swapParticipants
 * into the activity's Tournament. The current selection lives in static fields of the listener,
 * and the binder reads them to colour the marked row. onCreateView clears layoutManager, so the
 * next refresh attaches a new adapter to the newly inflated list.
 */
package cupview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmaker.Tournament;
import app.cup.view.BaseCupFragment;
import de.pelnevan.comuniodroid.R;

/**
 * Lets the user reorder the group draw by tapping two participants' ">" buttons in turn.
 */
public class CupGroupsFragment extends BaseCupFragment {
    /**
     * Two-tap swap. The first tap marks a row, a tap on another row swaps the two, and a second
     * tap on the marked row only clears the mark.
     */
    private static class ParticipantClickListener implements View.OnClickListener {

        /**
         * Captured at bind time; a listener keeps its fragment until the button gets a new
         * listener on the next bind.
         */
        Tournament.Team participant;
        int position;
        CupGroupsFragment fragment;

        public ParticipantClickListener(CupGroupsFragment fragment, Tournament.Team participant, int position) {
            this.participant = participant;
            this.position = position;
            this.fragment = fragment;
        }

        // First participant picked for a swap, shared by all listeners
        static int selectedPosition = -1;
        /**
         * Null means nothing is selected. Being static, a selection stays set across fragment
         * instances until the next tap.
         */
        static Tournament.Team selectedParticipant;

        @Override
        public void onClick(View v) {
            if (selectedParticipant == null) {
                // First tap: remember the team and its row; the tournament does not change yet.
                selectedParticipant = participant;
                selectedPosition = position;
            } else {
                // Compared by row, not by team, so a second tap on the marked row clears the
                // selection without a swap.
                if (selectedPosition != position) {
                    // The swap changes only the Tournament model; the affected rows are then
                    // redrawn one by one rather than the whole list.
                    fragment.swapParticipants(selectedParticipant, participant);
                    // Redraws the first row so its red highlight goes away; the tapped row is
                    // redrawn below in every branch.
                    fragment.refreshItem(selectedPosition);
                }
                // Rows rebind on the next layout pass, after these fields are reset, so neither
                // swapped row keeps the red mark.
                selectedParticipant = null;
                selectedPosition = -1;
            }
            // The tapped row is always redrawn: after a first tap it turns red, and after a second
            // tap it is drawn without the mark.
            fragment.refreshItem(position);
        }
    }

    private static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        public ParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Returns without touching the view when either argument is null.
         */
        public void bindParticipant(CupGroupsFragment fragment, Tournament.Team participant, int position) {

            if (participant == null)
                return;
            if (fragment == null)
                return;
            // groupIndex is zero-based, so group 0 is shown as number 1.
            if (participant.isFirstInGroup()) {
                TextView t = itemView.findViewById(R.id.PlayerHeader);
                t.setVisibility(View.VISIBLE);
                String f = fragment.getResources().getString(R.string.CupGroupNr);
                t.setText(String.format(f, participant.groupIndex + 1));
            } else {
                // Hidden explicitly because a recycled holder may still show the header of an
                // earlier first-in-group row.
                View t = itemView.findViewById(R.id.PlayerHeader);
                t.setVisibility(View.GONE);
            }
            View swapButton = itemView.findViewById(R.id.ColorSwitch);
            // The marked row is drawn red. Other rows stripe on groupSeed (even light, odd dark),
            // so the stripes restart in each group.
            if (position == ParticipantClickListener.selectedPosition) {
                swapButton.setBackgroundResource(R.drawable.tablelightred);
            } else {
                swapButton.setBackgroundResource((participant.groupSeed % 2 == 0) ?
                        R.drawable.tablelight : R.drawable.tabledark);
            }

            TextView name = (TextView) itemView.findViewById(R.id.PlayerName);
            name.setText(participant.name);
            Button addRemove = (Button) itemView.findViewById(R.id.ButtonAddRemove);
            addRemove.setText(">");
            // A new listener on every bind, because recycled holders must carry the current
            // participant and position.
            addRemove.setOnClickListener(new ParticipantClickListener(fragment, participant, position));
        }
    }

    /**
     * Created on the first refresh after each onCreateView; null before that.
     */
    private RecyclerView.Adapter participantAdapter;

    /**
     * Holds the Tournament passed in when it was created and reads its grouped teams on every bind
     * and count.
     */
    private static class ParticipantAdapter extends RecyclerView.Adapter {

        CupGroupsFragment fragment;
        Tournament config;
        public ParticipantAdapter(CupGroupsFragment fragment, Tournament config) {
            this.fragment = fragment;
            this.config = config;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ParticipantViewHolder h = (ParticipantViewHolder) holder;

            // The adapter position is passed on as well, so the listener and the red mark refer to
            // the same row.
            h.bindParticipant(this.fragment, this.config.getGroupTeam(position), position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cc_participantitem, parent, false);
            ParticipantViewHolder vh = new ParticipantViewHolder(view);
            return vh;
        }

        @Override
        public int getItemCount() {
            // Read on every layout, so it reflects the Tournament's grouping as it is at that
            // moment.
            return config.getGroupedTeamCount();
        }
    };

    /**
     * Null means the list is not wired yet. onCreateView resets it so a new view hierarchy gets
     * its adapter.
     */
    private RecyclerView.LayoutManager layoutManager = null;

    private void swapParticipants(Tournament.Team p1, Tournament.Team p2) {
        // Without an activity there is no tournament to change, so the swap is dropped; the caller
        // still redraws the rows.
        if (activity == null)
            return;
        activity.getTournament().swapTeams(p1, p2);
    }

    /**
     * participantAdapter exists only after the first refresh; the listeners that call this are
     * created only by that adapter.
     */
    private void refreshItem(int position) {
        this.participantAdapter.notifyItemChanged(position);
    }

    @Override
    public void refresh() {
        // super.refresh runs first, and the list is touched only when both activity and content
        // exist.
        super.refresh();
        if ((activity == null) || (content == null))
            return;

        Tournament config = activity.getTournament();
        // layoutManager doubles as the marker that the list is wired: it is set together with the
        // adapter and cleared by onCreateView.
        if (this.layoutManager == null) {
            RecyclerView rv = content.findViewById(R.id.participantList);
            layoutManager = new LinearLayoutManager(getActivity());
            rv.setLayoutManager(layoutManager);
            // With fixed size set, item changes skip a relayout of the RecyclerView itself.
            rv.setHasFixedSize(true);
            rv.setNestedScrollingEnabled(false);
            participantAdapter = new ParticipantAdapter(this, config);
            rv.setAdapter(participantAdapter);
        } else {
            // Later refreshes keep the adapter and redraw every row.
            participantAdapter.notifyDataSetChanged();
        }

        TextView view = content.findViewById(R.id.CupGroupPhaseDesc);
        // 0 means no error; an error text replaces the description.
        int errorStringResource = config.getErrorMessageId();
        view.setText(errorStringResource != 0 ?
                errorStringResource : R.string.CupGroupStageDesc);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View ret = super.onCreateView(inflater, parent, bundle);
        if (content != null) {
            // The group-phase layout is inflated into the base fragment's content container and
            // attached at once.
            inflater.inflate(R.layout.cc_groupphase, content, true);
            setupNavigation(R.string.CupGroupStage, true, true);
        }
        // Forces the next refresh to attach a fresh adapter to the newly inflated RecyclerView.
        layoutManager = null;
        return ret;
    }
}
