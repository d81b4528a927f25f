/*
 * Holds one manager's standing data, orders managers and renders them as rows. compareTo delegates
 * to compareRanking and yields descending order, so sorting puts the leader first. buildView and
 * inflatePredictionView each inflate their own layout and fill the views by id. Both then call
 * addBadges, which creates one ImageRequest per badge icon and passes it to ImageLoader.
 */
package account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * A manager entry, rendered as a standings row or a prediction table row.
 */
public class ManagerItem implements Comparable {

	public String managerName = "";
	public String slug = "";
	public int points = 0;
	public int teamValue = 0;
	public int rank = 0;
	public int previousRank = 0;
	public final ArrayList<Badge> badges = new ArrayList<Badge>();
	public int draws = 0;
	public boolean isOwn = false;
	/**
	 * Selects whether compareRanking looks at roundPoints or points first. It is read from the
	 * receiving item, so all items in one sort should carry the same value.
	 */
	public boolean sortByRoundPoints = false;
	public int roundPoints = 0;
	public int pointsDelta = 0;
	/**
	 * previousCount and currentCount drive the trend arrow and number in buildView.
	 */
	public int previousCount = 0;
	public int currentCount = 0;
	public boolean isHighlighted = false;
	public boolean isLocked = false;
	public int transfers = 0;
	public int assists = 0;
	public int saves = 0;
	public int played = 0;
	public int shotsOnTarget = 0;
	public int squadSize = 0;
	public int cards = 0;
	public int goalsScored = 0;
	public int tradeCount = 0;
	public int injured = 0;
	public int bonusCount = 0;
	public int squadLimit = 0;
	public int freeKicks = 0;
	public int bonusPoints = 0;
	public ArrayList history = null;
	public String code;

	/** Builds the ranking row layout, optionally showing the point delta next to the points. */
	public ViewGroup buildView(Context context, boolean animateDelta) {
		// Groups thousands using the default locale's separator, so 1234567 becomes "1,234,567"
		// under an English locale.
		NumberFormat formatter = new DecimalFormat(",##0");
		ViewGroup row = (ViewGroup) View.inflate(context, R.layout.comundo_ranking_list_item_detail, null);
		((TextView)row.findViewById(R.id.manager_rank)).setText(rank+".");
		((TextView)row.findViewById(R.id.manager_name)).setText(managerName);

		TextView teamValueText = (TextView)row.findViewById(R.id.manager_team_value);
		// A team value of zero is shown as a blank instead of "0".
		if (teamValue == 0) {
			teamValueText.setText("");
		} else {
			teamValueText.setText(formatter.format(teamValue));
		}

		TextView pointsText = (TextView)row.findViewById(R.id.manager_points);
		if (animateDelta) {
			// For points 120 and delta 5 this shows "120 (+5)". A delta of 0 shows "(+0)" and a
			// delta of -3 shows "(-3)".
			pointsText.setText(""+points+" ("+(pointsDelta >= 0?"+":"")+pointsDelta+")");
		} else {
			pointsText.setText(""+points);
		}

		TextView deltaText = (TextView)row.findViewById(R.id.point_delta);
		// The delta view may be missing from the layout, in which case the trend section is left
		// untouched.
		if (deltaText != null) {
			// A current count of zero hides the whole trend block.
			if (currentCount == 0) {
				row.findViewById(R.id.trend).setVisibility(View.GONE);
			} else {
				ImageView arrow = (ImageView)row.findViewById(R.id.point_delta_arrow);
				// For example, previous 4 and current 7 show "3" with the up arrow. Equal counts
				// blank the text and leave the arrow at its layout default.
				if (currentCount > previousCount) {
					deltaText.setText(""+(currentCount - previousCount));
					arrow.setImageResource(R.drawable.arrow_stats_up);
				} else if (currentCount < previousCount) {
					deltaText.setText(""+(previousCount - currentCount));
					arrow.setImageResource(R.drawable.arrow_stats_down);
				} else {
					deltaText.setText("");
				}
			}
		}

		addBadges(context, (ViewGroup)row.findViewById(R.id.badges));
		return row;
	}

	/** Adds badge icons to a container, downloading and caching badge artwork as needed. */
	private void addBadges(Context context, ViewGroup badgeContainer) {
		if (badgeContainer == null) {
			return;
		}
		for (Badge badge : badges) {
			Logging.Write("MANAGER", "badge: " + badge.name + " amount: " + badge.count);
			// Draws one icon for each unit of count, so a badge with count 3 adds three views.
			for (int index = 0; index < badge.count; ++index) {
				ImageView badgeView = new ImageView(context);
				badgeView.setMinimumWidth(40);
				badgeView.setMinimumHeight(40);
				badgeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Needs AppSession.currentUser to be set, since its domain forms the badge image
				// URL.
				ImageRequest request = new ImageRequest(badgeView, "https://"+AppSession.currentUser.getEncodedDomain()+"/getImg.phtml?cid="+badge.id);
				// All icons of the same badge share the cache file "b<id>.dat", refreshed after
				// 2592000000 ms, which is 30 days.
				request.prepareFile("b"+badge.id+".dat", 2592000000L);
				ImageLoader.load(request);
				badgeContainer.addView(badgeView);
			}
		}
	}

	/** Compares managers by round points or total points, depending on the sort flag, then by team value. */
	public int compareRanking(ManagerItem other) {
		// A higher value returns -1 so it sorts first. Ties fall through to team value, and only a
		// tie on both returns 0.
		if(sortByRoundPoints) {
			if (this.roundPoints < other.roundPoints) {
				return 1;
			} else if (this.roundPoints > other.roundPoints) {
				return -1;
			}
		} else {
			if (this.points < other.points) {
				return 1;
			} else if (this.points > other.points) {
				return -1;
			}
		}
		if (this.teamValue < other.teamValue) {
			return 1;
		} else if (this.teamValue > other.teamValue) {
			return -1;
		} else {
			return 0;
		}
	}

	/** Builds the ranking row with the point delta shown. */
	public ViewGroup inflateView(Context context) {
		// Always shows the point delta next to the points.
		return buildView(context, true);
	}

	@Override
	public String toString() {
		String result = "Manager: "+managerName;
		result += " Points: "+points;
		return result + " Team: "+teamValue;
	}

	@Override
	public int compareTo(Object other) {
		// A non-ManagerItem argument throws ClassCastException.
		return compareRanking((ManagerItem) other);
	}

	/** Builds the prediction table row with its statistics and badge icons. */
	public ViewGroup inflatePredictionView(Context context) {
		Logging.Write("getAsPredictionItemLayout", "Trying to inflate item "+managerName);

		// Shows fraction fields as counts over limits, for example injured "2/25" or played
		// "11/18".
		ViewGroup row = (ViewGroup) View.inflate(context, R.layout.prediction_table_row, null);
		((TextView)row.findViewById(R.id.manager_rank)).setText(rank+".");
		((TextView)row.findViewById(R.id.manager_name)).setText(managerName);

		((TextView)row.findViewById(R.id.transfers)).setText(""+tradeCount);
		((TextView)row.findViewById(R.id.bonus)).setText(""+bonusPoints);
		((TextView)row.findViewById(R.id.goals)).setText(""+goalsScored);
		((TextView)row.findViewById(R.id.injured)).setText(""+injured+"/"+squadLimit);
		((TextView)row.findViewById(R.id.cards)).setText(""+cards);
		((TextView)row.findViewById(R.id.saves)).setText(""+saves);
		((TextView)row.findViewById(R.id.freekick)).setText(""+freeKicks);
		((TextView)row.findViewById(R.id.assists)).setText(""+assists);
		((TextView)row.findViewById(R.id.players)).setText(""+played+"/"+squadSize);
		((TextView)row.findViewById(R.id.startupgrades)).setText(""+transfers);
		// The same badge rendering is used for the standings row.
		addBadges(context, (ViewGroup)row.findViewById(R.id.badges));
		return row;
	}
}
