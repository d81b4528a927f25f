/*
 * Lists the teams of all groups in one vertical list, with a group header on each group's first
 * team, and lets the user swap two teams by clicking their buttons in turn. refresh() sets up the
 * list once per created view, using a null layoutManager as the marker, and otherwise rebinds all
 * rows. MatchClickListener keeps the first pick in static fields shared by every row. The second
 * click on another row calls Tournament.swapTeams through swapMatches and redraws both rows.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bookmaker.Tournament;
import de.pelnevan.comuniodroid.R;

public class MatchListFragment extends BaseCupFragment
{
    private RecyclerView.Adapter matchAdapter;
    /**
     * Also marks whether the list on the current view is set up; onCreateView clears it.
     */
    private RecyclerView.LayoutManager layoutManager = null;

    private void refreshItem(int position) {
        matchAdapter.notifyItemChanged(position);
    }

    /**
     * Swaps two teams in the tournament; the caller redraws the rows.
     */
    private void swapMatches(Tournament.Team first, Tournament.Team second) {
        if(activity == null) return;
        Tournament tournament = activity.getTournament();
        tournament.swapTeams(first, second);
    }

    @Override
    public void refresh()
    {
        super.refresh();
        if(this.activity != null && contentView != null) {
            Tournament tournament = activity.getTournament();
            if(layoutManager == null) {
                RecyclerView matchList = contentView.findViewById(R.id.matchList);
                layoutManager = new LinearLayoutManager(getActivity());
                matchList.setLayoutManager(layoutManager);
                // A fixed size tells the RecyclerView that adapter changes do not alter its own
                // size.
                matchList.setHasFixedSize(true);
                matchList.setNestedScrollingEnabled(false);
                matchAdapter = new MatchListAdapter(this, tournament);
                matchList.setAdapter(matchAdapter);
            } else {
                matchAdapter.notifyDataSetChanged();
            }

            TextView messageText = contentView.findViewById(R.id.matchListMessageText);
            int errorMessageId = tournament.getErrorMessageId();
            // Zero means no error, so the help text is shown instead.
            if(errorMessageId == 0) {
                errorMessageId = R.string.groupMatchListHelp;
            }
            messageText.setText(errorMessageId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(contentView != null) {
            inflater.inflate(R.layout.fragment_cup_match_list, contentView, true);
            setupNavigation(R.string.groupMatchList, true, true);
        }
        layoutManager = null;
        return(v);
    }

    private static class MatchListAdapter extends RecyclerView.Adapter {
        MatchListFragment fragment;
        Tournament tournament;

        public MatchListAdapter(MatchListFragment fragment, Tournament tournament) {
            super();
            this.fragment = fragment;
            this.tournament = tournament;
        }

        @Override
        public int getItemCount() {
            return tournament.getGroupedTeamCount();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MatchViewHolder matchHolder = (MatchViewHolder)holder;
            // Teams are read by position on every bind; a null team leaves the recycled row as it
            // was.
            matchHolder.bind(fragment, tournament.getGroupTeam(position), position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.fragment_cup_match_list_item, parent, false);
            MatchViewHolder holder = new MatchViewHolder(view);
            return(holder);
        }
    }

    private static class MatchViewHolder extends RecyclerView.ViewHolder {
        public MatchViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(MatchListFragment fragment, Tournament.Team team, int position) {
            if(team == null || fragment == null) return;
            
            // Group numbers are shown one-based, so groupIndex 0 reads as group 1; other rows hide
            // the header so recycled rows do not keep one.
            if(team.isFirstInGroup()) {
                TextView groupLabel = itemView.findViewById(R.id.groupLabel);
                groupLabel.setVisibility(View.VISIBLE);
                groupLabel.setText(String.format(fragment.getResources().getString(R.string.groupPlaceHolder), team.groupIndex + 1));
            } else {
                itemView.findViewById(R.id.groupLabel).setVisibility(View.GONE);
            }

            View seedLayout = itemView.findViewById(R.id.seedLayout);
            // The pending row is highlighted; others alternate by groupSeed parity, with seeds 0
            // and 2 using match_even.
            if(position == MatchClickListener.pendingPosition) {
                seedLayout.setBackgroundResource(R.drawable.match_selected);
            } else {
                seedLayout.setBackgroundResource(team.groupSeed % 2 == 0 ? R.drawable.match_even : R.drawable.match_odd);
            }

            TextView matchText = itemView.findViewById(R.id.teamNameText);
            matchText.setText(team.name);

            Button button = (Button)itemView.findViewById(R.id.moreButton);
            button.setText(">");
            // A new listener on each bind holds the team and position as they were at bind time.
            button.setOnClickListener(new MatchClickListener(fragment, team, position));
        }
    }

    private static class MatchClickListener implements View.OnClickListener {

        // team picked by the first click; the second click swaps it with the clicked one
        static Tournament.Team pendingMatch = null;
        static int pendingPosition = -1;
        Tournament.Team match;
        int position;
        MatchListFragment fragment;

        public MatchClickListener(MatchListFragment fragment, Tournament.Team team, int position) {
            match = team;
            this.position = position;
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // Example: clicking row 2 then row 5 stores row 2's team, then swaps the two teams,
            // redraws row 2, clears the pick and redraws row 5; clicking row 2 twice only clears
            // the pick.
            if(pendingMatch == null) {
                pendingMatch = match;
                pendingPosition = position;
            } else {
                // Rows are compared by position, so a second click on the same row cancels rather
                // than swaps.
                if(pendingPosition != position) {
                    fragment.swapMatches(pendingMatch, match);
                    fragment.refreshItem(pendingPosition);
                }
                pendingMatch = null;
                pendingPosition = -1;
            }

            fragment.refreshItem(position);
        }
    }
}
