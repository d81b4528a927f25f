/*
 * Static helpers that turn OfferBase entries from one class-wide list into clickable rows, each
 * row using its own entry as click listener, with white and duns backgrounds alternating.
 */
package app.bookmaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

public abstract class FeedViews {
	private static ArrayList<OfferBase> items = new ArrayList<OfferBase>();
	private static boolean loading = false;
	
	public static View createRow(Context ctx, OfferBase itm) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		ViewGroup child =(ViewGroup) inflater.inflate(R.layout.single_feed_item, null);
		TextView tv = (TextView) child.findViewById(R.id.cnSBTVTitle);
		tv.setText(itm.title);
		child.setOnClickListener(itm);
		return child;
	}
	
	public static void addRows(ViewGroup targetContainer, int rowCount) {
		int rowN = 0;
		// Rows follow list order. The limit is checked after each add, so a rowCount of 0 still
		// gives one row when the list is not empty.
		for (OfferBase itm : items) {
			View child = createRow(targetContainer.getContext(), itm);
			if (rowN % 2 == 0) {
				child.setBackgroundResource(R.drawable.cn_btn_white);
			}else{
				child.setBackgroundResource(R.drawable.cn_btn_duns);
			}
			targetContainer.addView(child);
			
			rowN++;
			if(rowN>=rowCount) break;
		}
	}
	
	public static void addRowsFrom(Player pl, ViewGroup fo, int rowCount) {
		int rowN = 0;
		Iterator<OfferBase> it = items.iterator();
		// Only rows whose title or content names the player; none at all falls back to all rows.
		while (it.hasNext() && rowN < rowCount) {
			OfferBase itm = it.next();
			// Matching is a case-sensitive substring search on displayName. For example, with 5
			// entries, rowCount 3 and two matches, two rows are added and no fallback runs.
			if (itm.content.contains(pl.displayName) || itm.title.contains(pl.displayName)) {
				View child = createRow(fo.getContext(), itm);
				// The colour follows the count of rows added, not the list position, so matched
				// rows still alternate.
				if (rowN % 2 == 0) {
					child.setBackgroundResource(R.drawable.cn_btn_white);
				}else{
					child.setBackgroundResource(R.drawable.cn_btn_duns);
				}
				fo.addView(child);
				rowN++;
			}
		}
		if (rowN == 0)
			addRows(fo, rowCount);
	}
	
}
