/*
 * Holds a player's points for one season and renders them as a season and points row appended to a
 * container.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlayerSeasonHistory {
	// season string
	public String season = "";
	// points in season
	public int points = 0;
	// id of the event
	public int eventId = 0;

	public void getView(Context context, ViewGroup container)
	{
		View view = View.inflate(context, R.layout.keyvaluetableitem, null);
		
		TextView txtview;
		txtview =(TextView)view.findViewById(R.id.StringKey);
		txtview.setText(season);
				
		txtview =(TextView)view.findViewById(R.id.StringValue);
		// Zero points shows a dash, so 0 gives "-" and 42 gives "42".
		txtview.setText(points != 0 ? ("" + points) : "-");
		
		container.addView(view);
	}
}
