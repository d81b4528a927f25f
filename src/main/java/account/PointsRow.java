package account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pelnevan.comuniodroid.R;

/**
 * One entry of the points history table.
 */
public class PointsRow {

	public int value = 0;
	public int position = 0;
	public String title = "";

	/** Builds one history-summary row used by the profile history mode. */
	public void addRow(Context context, ViewGroup table) {
		// A zero value shows as "-". The row is appended after any existing rows in the table.
		View row = View.inflate(context, R.layout.stats_table_history_row, null);
		((TextView)row.findViewById(R.id.history_table_name)).setText(title);
		((TextView)row.findViewById(R.id.history_table_points)).setText(value != 0 ? ""+value: "-");
		table.addView(row);
	}
}
