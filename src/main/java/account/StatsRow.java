/*
 * Holds one matchday's player statistics in public fields and renders them as a table row. addRow
 * inflates one of two layouts depending on the session's awards flag. It loads both club crests,
 * picks a booking icon and fills the text fields, most of which stay blank for zero values.
 * Finally it appends the row to the given table.
 */
package account;

import app.bookmaker.ClubImages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.R;

/**
 * Statistics of one matchday, rendered as a row of the statistics table.
 */
public class StatsRow {

	public int played = 0;
	public int wins = 0;
	public int draws = 0;
	public int losses = 0;
	public int suspensions = 0;
	public int rank = 0;
	public String label = "";
	public int goals = 0;
	public int assists = 0;
	public int yellowCards = 0;
	public int redCards = 0;
	public boolean visible = true;
	public String subtitle = "";
	public String caption = "";
	public int homeTeamId = 0;
	public int awayTeamId = 0;
	public boolean highlighted = false;
	public int substitutes = 0;
	public int benchCount = 0;
	public int minutes = 0;

	/** Builds one per-match statistics row for the player-profile detail view. */
	public void addRow(Context context, ViewGroup table) {
		// The awards layout carries extra substitutions, bench and minutes fields. The null checks
		// below let either layout work.
		View row = View.inflate(context, AppSession.isAwardsOpen()?R.layout.stats_table_stats_row_bestmatchpoints:R.layout.stats_table_stats_row, null);
		ImageView homeIcon = (ImageView)row.findViewById(R.id.teamHomeIcon);
		ClubImages.loadClubImage(homeTeamId, homeIcon);
		ImageView awayIcon = (ImageView)row.findViewById(R.id.teamAwayIcon);
		ClubImages.loadClubImage(awayTeamId, awayIcon);

		ImageView booking = (ImageView)row.findViewById(R.id.indicator);
		// Precedence is red, then yellow, then suspension, then none. A row with one red and one
		// yellow card shows the red icon.
		if (redCards > 0) {
			booking.setImageResource(R.drawable.card_red_icon);
		} else if (yellowCards > 0) {
			booking.setImageResource(R.drawable.card_yellow_icon);
		} else if (suspensions > 0) {
			booking.setImageResource(R.drawable.card_red_yellow);
		} else {
			// colour resource
			booking.setImageResource(R.color.stats_no_booking);
		}

		((TextView)row.findViewById(R.id.matchday)).setText(String.format(context.getResources().getString(R.string.matchdayFull), played));
		((TextView)row.findViewById(R.id.score)).setText(wins > 0 ? String.format(context.getResources().getString(R.string.matchdayFull), wins) : "");
		((TextView)row.findViewById(R.id.points)).setText(draws > 0 ? String.format(context.getResources().getString(R.string.matchdayFull), draws) : "");
		((TextView)row.findViewById(R.id.stats_goals)).setText(goals > 0 ? String.format(context.getResources().getString(R.string.matchdayFull), goals) : "");
		((TextView)row.findViewById(R.id.stats_assists)).setText(assists > 0 ? String.format(context.getResources().getString(R.string.matchdayFull), assists) : "");
		((TextView)row.findViewById(R.id.substitution_time)).setText(label);
		// The extra fields are only filled under the same flag that chose the richer layout.
		if (AppSession.isAwardsOpen()) {
			TextView substitutionsField = (TextView)row.findViewById(R.id.substitutions);
			if (substitutionsField != null) {
				// Zero substitutes, like the other optional counts, leave the field blank.
				substitutionsField.setText(substitutes > 0 ? String.format(context.getResources().getString(R.string.matchdayFull), substitutes):"");
			}
			TextView benchField = (TextView)row.findViewById(R.id.bench);
			if (benchField != null) {
				benchField.setText(benchCount > 0 ? String.format(context.getResources().getString(R.string.matchdayFull), benchCount):"");
			}
			TextView minutesField = (TextView)row.findViewById(R.id.minutes);
			if (minutesField != null) {
				minutesField.setText(minutes > 0 ? String.format(context.getResources().getString(R.string.matchdayFull), minutes):"");
			}
		}
		((TextView)row.findViewById(R.id.matchReplay)).setText(String.format(context.getResources().getString(R.string.matchdayFull), losses));
		// The row goes to the end of the table, so rows appear in call order.
		table.addView(row);
	}
}
