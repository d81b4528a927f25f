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

/**
 * Static helpers that add rows from one list shared by all callers.
 */
public abstract class FeedViews {
	private static ArrayList items = new ArrayList();
	private static boolean loading = false;
	
	public static View createRow(Context ctx, OfferBase itm) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		ViewGroup child =(ViewGroup) inflater.inflate(R.layout.single_feed_item, null);
		TextView tv = (TextView) child.findViewById(R.id.cnSBTVTitle);
		// the row cannot be filled, so building it always fails
		throw null;
	}
	
	/**
	 * The limit is checked after a row is added, so a rowCount of 0 or less still adds one row
	 * when the list is not empty.
	 */
	public static void addRows(ViewGroup targetContainer, int rowCount) {
		int rowN = 0;
		for (Object itm : items) {
			android.support.v4.media.session.b_2.a(itm);
			View child = createRow(targetContainer.getContext(), null); 
			// Even rows are white and odd rows use the other drawable, the same as the feed rows.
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
		Iterator it = items.iterator();
		if (it.hasNext()) {
			android.support.v4.media.session.b_2.a(it.next());
			throw null;
		}
		addRows(fo, rowCount);
	}
	
}
