/*
 * Holds one game day of a player's statistics and the two clubs that met, and renders it as one
 * history row. getView picks the basic or extended layout from the account setting, loads both
 * club logos and shows the most severe card received. It then fills the counters and appends the
 * row to the container. PlayerShowPointHistory calls it for each game day in order, below a header
 * of the matching variant.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comuniodroid.data.ImageFetch;

public class PlayerGameDayInfo {
	// wochennummer
	public int gameday = 0;
	// obtained football goals
	public int fieldgoals = 0;
	// obtained penalty goals
	public int penalties = 0;
	// obtained points
	public int points = 0;
	// obtained yellow cards
	public int yellow = 0;
	// obtained own goals
	public int owngoals = 0;
	// given grade
	public String grade = "";
	// substituted in
	public int sub_in = 0;
	// substituted out
	public int sub_out = 0;
	// yellow red cards
	public int yellowred = 0;
	// obtained red cards
	public int red = 0;
	// is the result official?
	public boolean isFinal = true;
	// extended data
	public int assists = 0;
	/**
	 * Extended counters, filled only when the account has extended player details.
	 */
	public int penalties_saved = 0;
	public int clean_sheet = 0;
	
	/**
	 * Club names and ids of the match; the ids select the logos loaded in getView at size 30.
	 */
	public String home_name = "";
	public String guest_name = "";
	public int home_id = 0;
	public int guest_id = 0;
	
	public boolean extended = false;
	

	public void getView(Context context, ViewGroup container)
	{
		// Chooses the extended layout when the account has extended player details; the same check
		// decides below whether the extra fields are filled.
		View view = View.inflate(context, (State.accountPlayerDetailsExtended() ? R.layout.playerhistoryitem_extended : R.layout.playerhistoryitem), null);
		
		View image;
		image = view.findViewById(R.id.homeimage);
		ImageView img = (ImageView) image;
		ImageFetch.LoadTeamImageToView(home_id, img, 30);
		
		image = view.findViewById(R.id.guestimage);
		img = (ImageView) image;
		ImageFetch.LoadTeamImageToView(guest_id, img, 30);
		
		image = view.findViewById(R.id.PlayerSumYellowRed);
		ImageView carddisplay = (ImageView) image;
		
		// Only one card icon shows, chosen by severity: red beats yellow-red, which beats yellow.
		// For example, yellow 1 and red 1 shows red, and no card leaves the icon transparent.
		if(red > 0)
			carddisplay.setImageResource(R.drawable.status_red);
		else if(yellowred > 0)
			carddisplay.setImageResource(R.drawable.status_yellow_red);
		else if(yellow > 0)
			carddisplay.setImageResource(R.drawable.status_yellow);
		else
			carddisplay.setImageResource(R.color.transparent);
		
		TextView txtview;
		txtview =(TextView)view.findViewById(R.id.PlayerGames);
		// The game day and the points are always shown. The counters in between show only when
		// above zero, so a game with no goals leaves the goal cell blank.
		txtview.setText(String.format(context.getResources().getString(R.string.CupNr), gameday));
				
		txtview =(TextView)view.findViewById(R.id.PlayerGoals);
		txtview.setText((fieldgoals > 0) ? String.format(context.getResources().getString(R.string.CupNr), fieldgoals) : "");
		
		txtview =(TextView)view.findViewById(R.id.PlayerPenalties);
		txtview.setText((penalties > 0) ? String.format(context.getResources().getString(R.string.CupNr), penalties) : "");
		
		txtview =(TextView)view.findViewById(R.id.PlayerExchangeIn);
		txtview.setText((sub_in > 0) ? String.format(context.getResources().getString(R.string.CupNr), sub_in) : "");
		
		txtview =(TextView)view.findViewById(R.id.PlayerExchangeOut);
		txtview.setText((sub_out > 0) ? String.format(context.getResources().getString(R.string.CupNr), sub_out) : "");
		
		txtview =(TextView)view.findViewById(R.id.PlayerAvgGrade);
		txtview.setText(grade);
		
		if(State.accountPlayerDetailsExtended()) {
			txtview =(TextView)view.findViewById(R.id.PlayerAssist);
			// Null checks skip fields that the inflated layout lacks.
			if(txtview != null)
				txtview.setText((assists > 0) ? String.format(context.getResources().getString(R.string.CupNr), assists) : "");
			
			txtview =(TextView)view.findViewById(R.id.PlayerPenaltySaved);
			if(txtview != null)
				txtview.setText((penalties_saved > 0) ? String.format(context.getResources().getString(R.string.CupNr), penalties_saved) : "");
		
			txtview =(TextView)view.findViewById(R.id.PlayerCleanSheet);
			if(txtview != null)
				txtview.setText((clean_sheet > 0) ? String.format(context.getResources().getString(R.string.CupNr), clean_sheet) : "");
		}
		
		txtview =(TextView)view.findViewById(R.id.PlayerAvgPoints);
		txtview.setText(String.format(context.getResources().getString(R.string.CupNr), points));

		// Rows are appended, so the caller's call order is the display order.
		container.addView(view);
	}
}
