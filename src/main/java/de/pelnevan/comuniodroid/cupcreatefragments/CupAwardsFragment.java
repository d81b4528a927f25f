/*
 * Builds the award step of the cup creation screen. It shows one row per award type, and each
 * row's seek bar picks a prize from a fixed scale of seven amounts and writes it into the
 * activity's CupCreateConfig. Refresh clears the rows and rebuilds them only when the config has
 * no basic players. While rebuilding, it adds rows for the award types that apply and sets the
 * others to 0. Each stored change reaches the owning activity through notifyParent, and rows need
 * the contentWrapper filled in onCreateView.
 */
package de.pelnevan.comuniodroid.cupcreatefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.ActivityCreateCup;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.data.CupCreateConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class CupAwardsFragment extends CupFragmentBase {

    /**
     * Ties one seek bar to one award type: the bar's progress is an index into amounts, and the
     * chosen amount is written to the config when touch tracking stops or when progress is set
     * from code.
     */
    private static class AwardSeekListener implements SeekBar.OnSeekBarChangeListener
    {
        private CupCreateConfig config = null;
        private CupCreateConfig.AwardType awardType;
        private TextView amountText = null;
        /**
         * Last index seen in onProgressChanged; onStopTrackingTouch looks the amount up from it.
         */
        private int progress = 0;

        /**
         * Prize scale shared by all rows: progress 3 maps to 500000 and progress 6 to 5000000, so
         * a progress outside 0..6 makes get throw.
         */
        static private ArrayList<Integer> amounts = new ArrayList<>(
                Arrays.asList(0,100000,250000,500000,1000000,2500000,5000000) );

        private CupAwardsFragment fragment = null;

        public AwardSeekListener(CupAwardsFragment owner,CupCreateConfig cupConfig, CupCreateConfig.AwardType type, TextView amtText)
        {
            config = cupConfig;
            awardType = type;
            amountText = amtText;
            fragment = owner;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            this.progress = progress;
            // The label follows every step of a drag, but the config is only written when tracking
            // stops.
            int amount = amounts.get(progress);
            String ammountString = fragment.getMoneyAmmountAsString(amount);
            amountText.setText( fragment.getResources().getString(R.string.CupAward, ammountString) );
            if( !fromUser )
                // set programmatically, no touch tracking will end, so store the amount now
                onStopTrackingTouch(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Writing here rather than in onProgressChanged gives one config update and one
            // notification per user drag instead of one per step.
            int amount = amounts.get(progress);
            config.setAward(awardType, amount);
            fragment.notifyParent();
        }

        /**
         * Returns -1 when the amount is not one of the seven scale values.
         */
        static public int indexOfAmount(int amount)
        {
            return amounts.indexOf(amount);
        }
    }

    /**
     * Inflates one award row, wires its seek bar to a new AwardSeekListener and appends the row to
     * the cupawarditems container; the invalid award type gets no row.
     */
    private void addAwardRow(LayoutInflater inflater, CupCreateConfig cupConfig, CupCreateConfig.AwardType awardType)
    {
        if( awardType == CupCreateConfig.AwardType.invalid )
            return;

        View newItem = inflater.inflate(
                R.layout.cc_award_item,
                contentWrapper.findViewById(R.id.cupawarditems), false
        );

        TextView amountText = newItem.findViewById(R.id.CupAwardText);
        // Preset label for amount 0, the value at index 0.
        amountText.setText(getResources().getString(R.string.CupAward, "0"));

        SeekBar seek = newItem.findViewById(R.id.CupAwardSeekbar);
        // Attached before setProgress below, so restoring the stored award passes through
        // onProgressChanged with fromUser false and is written back to the config.
        seek.setOnSeekBarChangeListener(new AwardSeekListener(this, cupConfig, awardType, amountText));

        TextView header = newItem.findViewById(R.id.CupAwardHeader);
        int headerTextID = getStringForAward(awardType);
        header.setText(headerTextID);


        // Moves the bar to the index of the award already in the config; the row joins the
        // container only once fully set up.
        seek.setProgress(AwardSeekListener.indexOfAmount(cupConfig.getAward(awardType)));
        ((ViewGroup) contentWrapper.findViewById(R.id.cupawarditems)).addView(newItem);
    }

    /**
     * Passes this fragment to the activity's notifyCupFragments; does nothing once no activity is
     * set.
     */
    private void notifyParent()
    {
        ActivityCreateCup activity = cupActivity;
        if( activity != null )
        {
            activity.notifyCupFragments(this);
        }
    }

    public void Refresh()
    {
        super.Refresh();

        ActivityCreateCup activity = cupActivity;
        if( activity != null && contentWrapper != null )
        {
            CupCreateConfig cupConfig = activity.getCupConfig();


            ViewGroup viewGroup = contentWrapper.findViewById(R.id.cupawarditems);
            // Each refresh that gets here drops all rows and their listeners before rebuilding.
            viewGroup.removeAllViews();

            // With any basic players the container stays empty and no award is changed here.
            if( cupConfig.getNumBasicPlayers() == 0 )
            {
                // Knockout cup: group placing awards are cleared, each enabled round gets a row,
                // and each disabled round has its award reset to 0 so a value chosen earlier does
                // not remain.
                if( cupConfig.getWithKo() )
                {
                    cupConfig.setAward(CupCreateConfig.AwardType.groupFirst, 0);
                    cupConfig.setAward(CupCreateConfig.AwardType.groupSecond, 0);
                    cupConfig.setAward(CupCreateConfig.AwardType.groupThird, 0);

                    if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.group))
                        addAwardRow(getLayoutInflater(), cupConfig, CupCreateConfig.AwardType.group);
                    else
                        cupConfig.setAward(CupCreateConfig.AwardType.group, 0);

                    if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.roundof16))
                        addAwardRow(getLayoutInflater(), cupConfig, CupCreateConfig.AwardType.roundof16);
                    else
                        cupConfig.setAward(CupCreateConfig.AwardType.roundof16, 0);

                    if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.quarter))
                        addAwardRow(getLayoutInflater(), cupConfig, CupCreateConfig.AwardType.quarter);
                    else
                        cupConfig.setAward(CupCreateConfig.AwardType.quarter, 0);

                    if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.semi))
                        addAwardRow(getLayoutInflater(), cupConfig, CupCreateConfig.AwardType.semi);
                    else
                        cupConfig.setAward(CupCreateConfig.AwardType.semi, 0);

                    // The finals round carries two awards, finals and winner, which are shown or
                    // cleared together.
                    if (cupConfig.isRoundEnabled(CupCreateConfig.RoundType.finals)) {
                        addAwardRow(getLayoutInflater(), cupConfig, CupCreateConfig.AwardType.finals);
                        addAwardRow(getLayoutInflater(),  cupConfig, CupCreateConfig.AwardType.winner);
                    }
                    else {
                        cupConfig.setAward(CupCreateConfig.AwardType.finals, 0);
                        cupConfig.setAward(CupCreateConfig.AwardType.winner, 0);
                    }
                }
                else
                {
                    // Without knockout only the three group placing awards get rows, and every
                    // knockout round award is set to 0.
                    addAwardRow(getLayoutInflater(),  cupConfig, CupCreateConfig.AwardType.groupFirst);
                    addAwardRow(getLayoutInflater(),  cupConfig, CupCreateConfig.AwardType.groupSecond);
                    addAwardRow(getLayoutInflater(),  cupConfig, CupCreateConfig.AwardType.groupThird);

                    cupConfig.setAward(CupCreateConfig.AwardType.group, 0);
                    cupConfig.setAward(CupCreateConfig.AwardType.roundof16, 0);
                    cupConfig.setAward(CupCreateConfig.AwardType.quarter, 0);
                    cupConfig.setAward(CupCreateConfig.AwardType.semi, 0);
                    cupConfig.setAward(CupCreateConfig.AwardType.finals, 0);
                    cupConfig.setAward(CupCreateConfig.AwardType.winner, 0);
                }
            }
        }
    }

    /**
     * Adds the awards layout into the contentWrapper built by the base class; Refresh fills
     * cupawarditems later.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        if( contentWrapper != null )
        {
            inflater.inflate(R.layout.cc_awards, contentWrapper, true);
            setupNavHeader(R.string.CupAwards,true, true);
        }
        return mainView;
    }
}
