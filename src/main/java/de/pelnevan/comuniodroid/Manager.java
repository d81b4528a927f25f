/*
 * Holds one manager's standings and prediction statistics and turns them into row views for the
 * league board and the prediction board. Both view builders inflate a layout, fill its text fields
 * from the public fields and call addBadgeViews. addBadgeViews adds one icon per badge copy and
 * requests each icon's image through LoadImageScheduler. compareTo orders managers by points, or
 * by previous points, and then by team value, both descending.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class Manager implements Comparable<Manager> {
	public String name = "";
	public String livepoints;
	public String login = "";
	public int points = 0, teamvalue = 0, listnum = 0, userid = 0;
	public final ArrayList<ManagerBadge> badges = new ArrayList<>();
	public int type = 0;
	public boolean isAdmin = false;
	public boolean usePrevPointsInSort = false;
	public int prevPoints = 0;
	public int lastdayPoints = 0;
	public int curPos = 0;
	public int prevPos = 0;
	public boolean negativeBudget = false;
	public boolean blocked = false;

	/**
	 * Prediction statistics, overall and for the last matchday, shown by
	 * getAsPredictionItemLayout.
	 */
	public int ps_totalPoints = 0, ps_exactlyRight = 0, ps_tendenceRight = 0,
			ps_predictedCount = 0, ps_unpredictedCount = 0,
			ps_matchesCount = 0, ps_totalPoints_lastMatchday = 0,
			ps_exactlyRight_lastMatchday = 0, ps_tendenceRight_lastMatchday = 0,
			ps_predictedCount_lastMatchday = 0, ps_unpredictedCount_lastMatchday =0,
			ps_matchesCount_lastMatchday = 0, ps_differenceRight = 0,
			ps_differenceRight_lastMatchday = 0;
	public ArrayList<Player> playerList = null;

	/**
	 * Adds amount image views per badge, so a badge with amount 3 shows three identical icons and
	 * amount 0 shows none; a layout without a badge container gets nothing.
	 */
	private void addBadgeViews(Context ctx, ViewGroup badgeLayout) {
		if (badgeLayout == null)
			return;

		// badges
		for (ManagerBadge mb : badges) {
			Logging.Write("MANAGER", "badge: " + mb.name + " amount: "
					+ mb.amount);
			for (int i = 0; i < mb.amount; i++) {
				ImageView ii = new ImageView(ctx);
				ii.setMinimumWidth(40);
				ii.setMinimumHeight(40);
				ii.setScaleType(ImageView.ScaleType.FIT_CENTER);

				PendingRequest im;
				// The image URL is built from the account's news domain and the badge id.
				im = new PendingRequest(ii, "https://"
						+ State.accountInfo.newsBaseDomain()
						+ "/getImg.phtml?cid=" + mb.id);
				// The second argument is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000, thirty days in
				// milliseconds; that exceeds the int range, so long literals are used.
				im.SetCacheFile("b" + mb.id + ".dat", 30L * 24L * 60L * 60L
						* 1000L);

				// The image is requested before the view joins the layout; a cache or file hit
				// finishes the request inside AddImageRequest.
				LoadImageScheduler.AddImageRequest(im);
				badgeLayout.addView(ii);
			}

		}
	}

	public ViewGroup getAsBoardItemLayout(Context ctx) {
		return getAsBoardItemLayout(ctx, true);
	}

	public ViewGroup getAsPredictionItemLayout(Context ctx) {
		Logging.Write("getAsPredictionItemLayout", "Trying to inflate item "
				+ name);
		// Fills the prediction row with last-matchday and overall figures; match counts are shown
		// as predicted/total, e.g. 7 predicted of 9 gives "7/9".
		ViewGroup vg = (ViewGroup) View.inflate(ctx, R.layout.predboarditem,
				null);

		((TextView) vg.findViewById(R.id.BoardPosition)).setText(String.valueOf(listnum) + ".");

		((TextView) vg.findViewById(R.id.PlayerName)).setText(name);

		((TextView) vg.findViewById(R.id.PredTendenceLastDay))
		.setText(String.valueOf(ps_tendenceRight_lastMatchday));

		((TextView) vg.findViewById(R.id.PredDifferenceLastDay))
		.setText(String.valueOf(ps_differenceRight_lastMatchday));

		((TextView) vg.findViewById(R.id.PredRightLastDay))
				.setText(String.valueOf(ps_exactlyRight_lastMatchday));

		((TextView) vg.findViewById(R.id.PredMatchesLastDay))
				.setText(String.valueOf(ps_predictedCount_lastMatchday) + "/"
						+ String.valueOf(ps_matchesCount_lastMatchday));

		((TextView) vg.findViewById(R.id.PredTotalLastDay))
				.setText(String.valueOf(ps_totalPoints_lastMatchday));
		
		
		
		((TextView) vg.findViewById(R.id.PredTendence))
		.setText(String.valueOf(ps_tendenceRight));

		((TextView) vg.findViewById(R.id.PredDifference))
		.setText(String.valueOf(ps_differenceRight));
		
		((TextView) vg.findViewById(R.id.PredRight))
			.setText(String.valueOf(ps_exactlyRight));

		((TextView) vg.findViewById(R.id.PredMatches))
			.setText(String.valueOf(ps_predictedCount) + "/"
			+ String.valueOf(ps_matchesCount));
		
		((TextView) vg.findViewById(R.id.PredTotalPoints))
			.setText(String.valueOf(ps_totalPoints));

		// badges
		ViewGroup badgeLayout = (ViewGroup) vg.findViewById(R.id.Badges);
		addBadgeViews(ctx, badgeLayout);

		return vg;
	}

	@Override
	public String toString() {
		String str = "Manager: " + name;
		str += " Points: " + points;
		str += " Team: " + teamvalue;
		return str;
	}

	/**
	 * Sorts in descending order: 50 points against 40 returns -1, so the manager with more points
	 * comes first. Only this object's usePrevPointsInSort decides whether points or prevPoints is
	 * compared. Equal points and team value give 0.
	 */
	@Override
	public int compareTo(@NonNull Manager m) {
		// erster Vergleich über Punkte
		if (usePrevPointsInSort) {
			if (this.prevPoints < m.prevPoints)
				return 1;
			if (this.prevPoints > m.prevPoints)
				return -1;
		} else {
			if (this.points < m.points)
				return 1;
			if (this.points > m.points)
				return -1;
		}

		// zweiter Vergleich über Teamwert
		if (this.teamvalue < m.teamvalue)
			return 1;
		if (this.teamvalue > m.teamvalue)
			return -1;

		// kleine Abfrage, falls zwei Manager denselben Punktwert und denselben
		// Teamwert besitzen
		return 0;
	}

	public ViewGroup getAsBoardItemLayout(Context ctx, boolean usePointsFormat) {
		// Grouping pattern: 1234567 becomes "1,234,567", with the separator taken from the default
		// locale.
		final NumberFormat decEx = new DecimalFormat(",##0");

		ViewGroup vg = (ViewGroup) View.inflate(ctx, R.layout.boarditem, null);

		// posnum
		((TextView) vg.findViewById(R.id.BoardPosition)).setText(String
				.valueOf(listnum) + ".");

		// name
		((TextView) vg.findViewById(R.id.PlayerName)).setText(name);

		// teamval
		TextView teamvalView = (TextView) vg.findViewById(R.id.PlayerValue);
		// A team value of 0 is shown as blank rather than "0".
		if (this.teamvalue == 0) {
			teamvalView.setText("");
		} else {
			teamvalView.setText(decEx.format(this.teamvalue));
		}

		// punkte
		TextView pointsView = (TextView) vg.findViewById(R.id.PlayerPoints);
		// E.g. points 120 with lastdayPoints 8 shows "120 (+8)", with -3 shows "120 (-3)", and 0
		// gets a plus sign as "120 (+0)".
		if (usePointsFormat) {
			pointsView.setText(String.valueOf(points) +
					" (" + (lastdayPoints >= 0
					? "+"
					: "")+ lastdayPoints + ")");
		} else {
			pointsView.setText(String.valueOf(points));
		}

		// platzierung
		TextView posText = (TextView) vg
				.findViewById(R.id.BoardPositionPrevText);
		// The movement indicator is filled only when the inflated layout contains the
		// previous-position text.
		if (posText != null) {
			// A previous position of 0 hides the whole indicator.
			if (prevPos == 0)
				vg.findViewById(R.id.BoardPositionPrev).setVisibility(View.GONE);
			else {
				ImageView posImgView = (ImageView) vg
						.findViewById(R.id.BoardPositionPrevImage);
				// A larger previous position number means the manager moved up: prevPos 5 and
				// curPos 2 shows "3" with the up arrow. An unchanged position clears the text and
				// leaves the image as inflated.
				if (prevPos > curPos) {
					posText.setText(String.valueOf(prevPos - curPos));
					posImgView.setImageResource(R.drawable.boardposup);
				} else if (prevPos < curPos) {
					posText.setText(String.valueOf(curPos - prevPos));
					posImgView.setImageResource(R.drawable.boardposdown);
				} else {
					posText.setText("");
				}
			}
		}

		// badges
		ViewGroup badgeLayout = (ViewGroup) vg.findViewById(R.id.Badges);
		addBadgeViews(ctx, badgeLayout);

		return vg;
	}
}
