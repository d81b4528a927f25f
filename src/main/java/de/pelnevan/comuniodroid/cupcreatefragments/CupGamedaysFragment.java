/*
 * Builds the game day step of the cup creation screen. Each enabled round gets a grid listing its
 * days, and each cell holds a spinner that picks the game day number for that cup day within the
 * interval the CupCreateConfig allows. Refresh creates grids on its first run after onCreateView.
 * On later runs it adds grids for rounds enabled since, rebinds all adapters, and shows or hides
 * each round's header and grid. It also shows either the total day count or the config's error
 * message. A spinner choice goes to setGameday, and only a reported change rebinds every round's
 * grid.
 */
package de.pelnevan.comuniodroid.cupcreatefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.ActivityCreateCup;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.data.CupCreateConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class CupGamedaysFragment extends CupFragmentBase{

    /**
     * Writes a spinner choice for one gameday interval into the config; position is the offset
     * from the interval's firstpossible, as set up in bind.
     */
    private static class GamedayItemListener implements AdapterView.OnItemSelectedListener
    {
        int intervalIndex = -1;
        CupCreateConfig config = null;
        CupGamedaysFragment fragment = null;

        public GamedayItemListener(CupGamedaysFragment owner,CupCreateConfig cupConfig, int gamedayIntervalIndex)
        {
            intervalIndex = gamedayIntervalIndex;
            config = cupConfig;
            fragment = owner;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            boolean changed = false;
            if(config != null)
                changed = config.setGameday(intervalIndex, position);

            // Rebinding recreates every spinner, so refreshing only on a reported change keeps a
            // selection callback that changes nothing from starting another rebind.
            if( changed)
                fragment.refreshAdapters();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private static class GamedayViewHolder extends RecyclerView.ViewHolder {
        public GamedayViewHolder(@NonNull View itemView) {
            super(itemView);

        }

        /**
         * Fills one grid cell; indexOfReferenceDay is the adapter position within the round.
         */
        public void bind(CupGamedaysFragment fragment, CupCreateConfig cupConfig, CupCreateConfig.RoundType roundType, int indexOfReferenceDay)
        {
            if( fragment == null )
                return;

            TextView header = itemView.findViewById(R.id.CupGamedayHeader);
            // 1-based day number: a round whose first day is 4 gives 7 at position 2, and the
            // interval is then looked up with the 0-based 6.
            int dayNr = cupConfig.getFirstDayOfRound(roundType) + indexOfReferenceDay + 1;
            header.setText(fragment.getString(R.string.CupNr, dayNr ));

            Spinner spinner = itemView.findViewById(R.id.CupGamedaySpinner);

            CupCreateConfig.GamedayInterval gamedayInterval = cupConfig.getGamedayInterval(dayNr-1);
            // Without an interval the header is still set but the spinner is left as it was.
            if(gamedayInterval == null)
                return;

            ArrayList<String> spinnerArray = new ArrayList<>();
            // Lists every allowed day as 1-based text, so firstpossible 5 and lastpossible 8 give
            // the entries 6, 7, 8 and 9.
            for (int i = gamedayInterval.firstpossible; i <= gamedayInterval.lastpossible; ++i)
                spinnerArray.add(fragment.getString(R.string.CupNr, i+1));

            // The listener is detached while adapter and selection are replaced by code and
            // attached again at the end, so these calls do not reach setGameday while they run.
            spinner.setOnItemSelectedListener(null);
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    fragment.getActivity(),
                    android.R.layout.simple_spinner_item,
                    spinnerArray
            );

            spinner.setAdapter(spinnerArrayAdapter);
            // Converts the assigned day to a spinner index; with firstpossible 5 and assignedday 7
            // the selection is 2.
            spinner.setSelection(gamedayInterval.assignedday - gamedayInterval.firstpossible);
            // The listener is keyed by the interval's own index, not by the displayed day number.
            spinner.setOnItemSelectedListener(new GamedayItemListener(fragment, cupConfig,gamedayInterval.index));
        }
    }

    /**
     * Holds no item data of its own: counts and intervals are read from the shared config on each
     * bind, so notifyDataSetChanged is enough to show config changes.
     */
    private static class GamedayAdapter extends RecyclerView.Adapter
    {
        CupGamedaysFragment fragment = null;
        CupCreateConfig config = null;
        CupCreateConfig.RoundType roundType;

        public GamedayAdapter(CupGamedaysFragment fragment, CupCreateConfig cupConfig, CupCreateConfig.RoundType roundType)
        {
            this.fragment = fragment;
            this.config = cupConfig;
            this.roundType = roundType;
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GamedayViewHolder gamedayHolder = (GamedayViewHolder) holder;
            gamedayHolder.bind(fragment, config, roundType, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cc_gamedayitem, parent, false);
            RecyclerView.ViewHolder holder = new GamedayViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            // Asked from the config on each call, so the grid follows changes to the cup setup.
            return config.getNumDays(this.roundType, true);
        }
    }

    private boolean initialized = false;
    /**
     * One adapter per round whose grid has been set up; refreshAdapters notifies each of them.
     */
    HashMap<CupCreateConfig.RoundType, GamedayAdapter> adapters = new HashMap<CupCreateConfig.RoundType, GamedayAdapter>();

    private void refreshAdapters()
    {
        for (CupCreateConfig.RoundType roundType: CupCreateConfig.RoundType.values()) {
            GamedayAdapter adapter = adapters.get(roundType);
            if( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    private void updateRoundVisibility(CupCreateConfig cupConfig, CupCreateConfig.RoundType roundType)
    {
        // Round types the config rejects leave their views untouched.
        if( !cupConfig.isValidRound(roundType))
            return;

        int visibility = cupConfig.isRoundEnabled(roundType) ? View.VISIBLE : View.GONE;

        // Hide all round lists on error
        if( cupConfig.getErrorStringId() != 0 )
            visibility = View.GONE;

        // Each round has a header text and a grid, switched together.
        if( roundType == CupCreateConfig.RoundType.group ) {
            contentWrapper.findViewById(R.id.CupGamedayGroupText).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupGamedayGroup).setVisibility(visibility);
        }
        if( roundType == CupCreateConfig.RoundType.roundof16 ) {
            contentWrapper.findViewById(R.id.CupGamedayRoundof16Text).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupGamedayRoundof16).setVisibility(visibility);
        }
        if( roundType == CupCreateConfig.RoundType.quarter ) {
            contentWrapper.findViewById(R.id.CupGamedayQuarterfinalsText).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupGamedayQuarterfinals).setVisibility(visibility);
        }
        if( roundType == CupCreateConfig.RoundType.semi ) {
            contentWrapper.findViewById(R.id.CupGamedaySemifinalsText).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupGamedaySemifinals).setVisibility(visibility);
        }
        if( roundType == CupCreateConfig.RoundType.finals ) {
            contentWrapper.findViewById(R.id.CupGamedayFinalsText).setVisibility(visibility);
            contentWrapper.findViewById(R.id.CupGamedayFinals).setVisibility(visibility);
        }
    }

    /**
     * Creates the grid for one round and registers its adapter, replacing any earlier adapter
     * stored for that round.
     */
    private void setupRoundList(int viewID, CupCreateConfig.RoundType roundtype)
    {
        ActivityCreateCup activity = cupActivity;
        if( activity != null && contentWrapper != null ) {
            RecyclerView recyclerView = null;
            RecyclerView.LayoutManager layoutManager = null;

            // Fewer columns on lower-density screens
            int numColumns = 6;
            if (activity.getResources().getDisplayMetrics().densityDpi < 320)
                numColumns = 4;

            layoutManager = new GridLayoutManager(getActivity(), numColumns);

            recyclerView = contentWrapper.findViewById(viewID);
            recyclerView.setLayoutManager(layoutManager);
            // Not fixed in size, since the day count depends on the config.
            recyclerView.setHasFixedSize(false);
            recyclerView.setNestedScrollingEnabled(false);

            GamedayAdapter adapter = new GamedayAdapter(this,this.cupActivity.getCupConfig(), roundtype);
            adapters.put(roundtype, adapter);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Creates a grid only for an enabled round whose RecyclerView has no adapter yet, so no view
     * gets a second one; grids of rounds disabled later keep their adapters and are hidden by
     * updateRoundVisibility.
     */
    private void setupMissingRoundList(CupCreateConfig cupConfig, int viewID, CupCreateConfig.RoundType roundtype) {
        RecyclerView list = contentWrapper.findViewById(viewID);
        if (cupConfig.isRoundEnabled(roundtype) && list.getAdapter() == null)
            setupRoundList(viewID, roundtype);
    }

    @Override
    public void Refresh() {
        super.Refresh();

        ActivityCreateCup activity = cupActivity;
        if( activity != null && contentWrapper != null ) {
            CupCreateConfig cupConfig = activity.getCupConfig();

            // Lists are created for rounds enabled at this point. Later refreshes create lists for
            // newly enabled rounds and rebind the existing adapters.
            if( !initialized )
            {
                // Setup the lists
                if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.group))
                    setupRoundList(R.id.CupGamedayGroup, CupCreateConfig.RoundType.group);
                if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.roundof16))
                    setupRoundList(R.id.CupGamedayRoundof16, CupCreateConfig.RoundType.roundof16);
                if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.quarter))
                    setupRoundList(R.id.CupGamedayQuarterfinals, CupCreateConfig.RoundType.quarter);
                if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.semi))
                    setupRoundList(R.id.CupGamedaySemifinals, CupCreateConfig.RoundType.semi);
                if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.finals))
                    setupRoundList(R.id.CupGamedayFinals, CupCreateConfig.RoundType.finals);

                // Marks the lists of this view hierarchy as set up; onCreateView clears the flag
                // for a new one.
                initialized = true;
            }
            else
            {
                // Rounds enabled since then get their lists, the others are just refreshed
                setupMissingRoundList(cupConfig, R.id.CupGamedayGroup, CupCreateConfig.RoundType.group);
                setupMissingRoundList(cupConfig, R.id.CupGamedayRoundof16, CupCreateConfig.RoundType.roundof16);
                setupMissingRoundList(cupConfig, R.id.CupGamedayQuarterfinals, CupCreateConfig.RoundType.quarter);
                setupMissingRoundList(cupConfig, R.id.CupGamedaySemifinals, CupCreateConfig.RoundType.semi);
                setupMissingRoundList(cupConfig, R.id.CupGamedayFinals, CupCreateConfig.RoundType.finals);
                // Rebinds every registered grid, including any just created.
                refreshAdapters();
            }
            // Visibility is set for every round type, also for rounds without a grid.
            for(CupCreateConfig.RoundType rtype : CupCreateConfig.RoundType.values())
            {
                updateRoundVisibility(cupConfig, rtype);
            }

            TextView gamedayDesc = contentWrapper.findViewById(R.id.CupGamedayDesc);
            int errorID = cupConfig.getErrorStringId();
            // An error id of 0 means no error, and the text shows the total number of days;
            // otherwise the error string replaces it.
            if( errorID == 0)
                gamedayDesc.setText(getString(R.string.CupGamedaysDesc, cupConfig.getNumAlldays()));
            else
                gamedayDesc.setText(errorID);
        }
    }

    /**
     * Adds the game day layout into contentWrapper from the base class; grids are created by the
     * next Refresh.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        if( contentWrapper != null )
        {
            inflater.inflate(R.layout.cc_gamedays, contentWrapper, true);
            setupNavHeader(R.string.CupGamedays,true, true);
        }
        // A new view brings RecyclerViews without adapters, so the next Refresh must run the full
        // setup again.
        initialized = false;

        return mainView;
    }


}
