/*
 * Listens to two toggles that share one container: one shows the player's points per game day, the
 * other per season. Checking one unchecks the other. The container is then cleared and refilled
 * with a header and one row per entry, and unchecking hides it.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class PlayerShowPointHistory implements CompoundButton.OnCheckedChangeListener {
	private CompoundButton gameDayCheckBox;
	private CompoundButton seasonCheckBox;
	private ViewGroup container;
	private Context context;
	private Player player;
	
	public PlayerShowPointHistory(Context context, Player player, ViewGroup container, CompoundButton gameDayCheckBox, CompoundButton seasonCheckBox) {
		this.player = player;
		this.container = container;
		this.context = context;
		this.gameDayCheckBox = gameDayCheckBox;
		this.seasonCheckBox = seasonCheckBox;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// If this listener is also registered on the other toggle, unchecking it calls back here
		// with isChecked false, which clears and hides the container; the refill below runs
		// afterwards and shows it again.
		if(buttonView == seasonCheckBox) {
			if(isChecked) {
				if(gameDayCheckBox != null)
				if(gameDayCheckBox.isChecked()) {
					gameDayCheckBox.setChecked(false);
				}
			}
		}
		
		if(buttonView == gameDayCheckBox) {
			if(isChecked) {
				if(seasonCheckBox != null)
				if(seasonCheckBox.isChecked()) {
					seasonCheckBox.setChecked(false);
				}
			}
		}
			
		// Cleared on every change so the two histories never stack.
		container.removeAllViews();
		if(isChecked) {
			if(buttonView == gameDayCheckBox) {
				
				// The header variant matches the row layout that PlayerGameDayInfo picks from the
				// same account check.
				container.addView(View.inflate(context, (State.accountPlayerDetailsExtended() ? R.layout.playerhistoryheader_extended : R.layout.playerhistoryheader), null));
				if(player != null) {
						
					if(player.gamedayinfo != null) {
						if(player.gamedayinfo.size() > 0) {
							// Keys are zero-padded ("05", a repeat "051"), so string order is game-day order.
							ArrayList<String> sortedlist = new  ArrayList<String>(player.gamedayinfo.keySet());
							Collections.sort(sortedlist);
							for(int i = 0; i < sortedlist.size(); i++)
							{
								PlayerGameDayInfo history = player.gamedayinfo.get(sortedlist.get(i));
								if(history != null)
								{
									history.getView(context, container);
								}
							}
						}
					}
				}
				
				container.setVisibility(View.VISIBLE);
			}
			
			if(buttonView == seasonCheckBox) {
				// The season header reuses the row layout, with Season and Points as labels.
				View view = View.inflate(context, R.layout.keyvaluetableitem, null);
				container.addView(view);
				
				TextView txtview;
				txtview =(TextView)view.findViewById(R.id.StringKey);
				txtview.setText(R.string.Season);
						
				txtview =(TextView)view.findViewById(R.id.StringValue);
				txtview.setText(R.string.Points);
				
				if(player != null) {
						
					if(player.seasonHistory != null) {
						if(player.seasonHistory.size() > 0) {
							// Seasons are shown in list order without sorting.
							for(int i = 0; i < player.seasonHistory.size(); i++)
							{
								PlayerSeasonHistory history = player.seasonHistory.get(i);
								if(history != null)
								{
									history.getView(context, container);
								}
							}
						}
					}
				}
				
				container.setVisibility(View.VISIBLE);
			}
				
		} else {
			// Unchecking hides the now empty container.
			container.setVisibility(View.GONE);
		}
	}

}
