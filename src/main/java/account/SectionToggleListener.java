/*
 * Keeps two toggles mutually exclusive and fills a shared container with the table that belongs to
 * the checked one. Checking the statistics toggle inflates a header layout and then one StatsRow
 * per matchday in ascending key order. Checking the history toggle adds a header row and then the
 * profile's PointsRow entries in list order. Unchecking empties and hides the container.
 */
package account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the statistics or the history table of a player depending on which of two mutually exclusive toggles is checked.
 */
public class SectionToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Any of the two buttons may be null, so a single toggle also works.
     */
    private CompoundButton historyButton;
    private Context context;
    private Player profile;
    private ViewGroup target;
    private CompoundButton statsButton;

    public SectionToggleListener(Context context, Player profile, ViewGroup target, CompoundButton statsButton, CompoundButton historyButton) {
        this.profile = profile;
        this.target = target;
        this.context = context;
        this.statsButton = statsButton;
        this.historyButton = historyButton;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // If this listener also serves the other button, setChecked(false) re-enters it with
        // checked false before this call continues. That nested call clears and hides the
        // container, and this call then clears and refills it, so the new table wins.
        if (button == historyButton && checked && statsButton != null && statsButton.isChecked()) {
            statsButton.setChecked(false);
        }

        if (button == statsButton && checked && historyButton != null && historyButton.isChecked()) {
            historyButton.setChecked(false);
        }

        // Always cleared first, so switching tables never stacks rows.
        target.removeAllViews();

        if (checked) {
            if (button == statsButton) {
                // Uses the same awards flag that StatsRow uses to pick its row layout, keeping the
                // header and the rows matched.
                View statsView = View.inflate(context, AppSession.isAwardsOpen() ? R.layout.stats_table : R.layout.stats_table_minimal, null);
                target.addView(statsView);
                if (profile != null && profile.matchEvents != null && profile.matchEvents.size() > 0) {
                    // Map keys are sorted so rows follow matchday order whatever the map's
                    // iteration order. For example, keys 3, 1, 2 render as 1, 2, 3.
                    ArrayList<Integer> matchdays = new ArrayList<>(profile.matchEvents.keySet());
                    Collections.sort(matchdays);
                    for (int index = 0; index < matchdays.size(); ++index) {
                        // Values must be StatsRow instances, and null entries are skipped.
                        StatsRow row = (StatsRow) profile.matchEvents.get(matchdays.get(index));
                        if (row != null) {
                            row.addRow(context, target);
                        }
                    }
                }
                target.setVisibility(View.VISIBLE);
            }

            if (button == historyButton) {
                // The history header reuses the history row layout, with headline and points
                // labels in place of values.
                View historyView = View.inflate(context, R.layout.stats_table_history_row, null);
                target.addView(historyView);
                ((TextView) historyView.findViewById(R.id.history_table_name)).setText(R.string.stats_table_headline);
                ((TextView) historyView.findViewById(R.id.history_table_points)).setText(R.string.points);
                if (profile != null && profile.statsRows != null && profile.statsRows.size() > 0) {
                    for (int index = 0; index < profile.statsRows.size(); ++index) {
                        PointsRow row = (PointsRow) profile.statsRows.get(index);
                        if (row != null) {
                            row.addRow(context, target);
                        }
                    }
                }
                target.setVisibility(View.VISIBLE);
            }
        } else {
            // An unchecked toggle leaves the container empty and hidden.
            target.setVisibility(View.GONE);
        }
    }
}
