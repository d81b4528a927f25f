/*
 * Shows one matchday of the prediction game as a list and lets the user enter score tips from the
 * keyboard. LoadInBackground fills the shared State.playingSchedule off the UI thread.
 * PostFillDataThread then picks a day and calls ShowGames, which rebuilds the screen from a header
 * plus one row per Match. The previous and next buttons either redraw a day already loaded as an
 * event or fetch it with GetGamedayTask, which merges the result and redraws. Tapping a tip row
 * focuses it, and OnKeyTipp then reads two digits, home then guest, and sends the tip.
 */
package de.pelnevan.comuniodroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBaseNoTab;
import de.pelnevan.comuniodroid.predictiongame.Match;
import de.pelnevan.comuniodroid.predictiongame.Matchday;
import de.infonline.lib.IOLEventType;

import java.util.ArrayList;

public class ActivityPredictionGame extends ActivityBaseNoTab implements View.OnClickListener
{
	private final String TAG = "ActivityPredictionGame";
	/**
	 * Index into State.playingSchedule of the day on screen. It is -1 until the first
	 * PostFillDataThread picks the current day, so a later refill keeps the day the user navigated
	 * to.
	 */
	int curDay = -1;
	/**
	 * View ids of every row's tip area, in row order. Rebuilt by each ShowGames and walked by
	 * onClick to reset all rows.
	 */
	private ArrayList<Integer> tipViewIds = new ArrayList<Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		INFOnlineWrapper.onActivityStart();
		INFOnlineWrapper.logEvent(IOLEventType.ViewAppeared, "PredictionGame");
	}
	
    @Override
    public void onStop() 
    {
          INFOnlineWrapper.onActivityStop();
          super.onStop();
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	/**
	 * Created on first need and shared by onClick and OnKeyTipp.
	 */
	InputMethodManager mgr = null;
	/**
	 * Clears the scroll container and redraws it for schedule index day. A day outside the
	 * schedule gets only a header saying the schedule is not available, with no rows and no
	 * navigation.
	 */
	public void ShowGames(int day)
	{
		curDay = day;
		LinearLayout ll = (LinearLayout) findViewById(R.id.ScrollContentWrapper);
		ll.removeAllViews();
		
		
		ViewGroup header = (ViewGroup) View.inflate(this, R.layout.predictionheader, null);
		
		TextView view = (TextView) header.findViewById(R.id.TextEvent);
		
		Matchday md = null;
		// The range check keeps get() in bounds; for example, day 5 in a 5-entry schedule leaves
		// md null.
		if (day >= 0 && day < State.playingSchedule.size())
			md = State.playingSchedule.get(day);
		
		if (md == null)
		{
			((TextView) header.findViewById(R.id.TextEvent)).setText("schedule not available");
			((TextView) header.findViewById(R.id.TextEvent2)).setText("");
		}
		else
		{
			TextView tv = (TextView) header.findViewById(R.id.TextEvent);
			
			tv.setText(md.gameday+". "+getResources().getString(R.string.Gameday));
			
			TextView tv1 = (TextView) header.findViewById(R.id.TextEvent2);
			tv1.setText(md.dates);
		}
		
		ll.addView(header);
		
		if (md == null)
			return;
		
		
		md.SetViewIds();
		
		ImageButton b = (ImageButton) header.findViewById(R.id.ButtonPrev);
		// Holds the server event id of the neighbour day, not an index, because the index is only
		// known once that day is in the schedule.
		class NextPrevButton implements View.OnClickListener 
		{
			private int eventid;
			NextPrevButton(int eventid)
			{
				this.eventid = eventid;
			}
			
			@Override
			public void onClick(View v)
			{
				// A negative arrayid means the event is not in the schedule. A day that is present
				// but not loaded as an event is fetched as well.
				int arrayid = State.playingSchedule.GetArrayIdEventId(eventid);

				if ((arrayid >= 0) && State.playingSchedule.get(arrayid).gotAsEvent)
				{
					ShowGames(arrayid);
				}
				else
				{
					new GetGamedayTask(this.eventid).execute();
				}
				
			}
		}
		
		// An id of 0 means there is no neighbour day, so the button is hidden.
		if (md.event_prev_id == 0)
		{
			b.setVisibility(View.GONE);
		}
		else
		{
			
			b.setOnClickListener( new NextPrevButton(md.event_prev_id));
		}
		
		b = (ImageButton) header.findViewById(R.id.ButtonNext);
		
		if (md.event_next_id == 0)
		{
			b.setVisibility(View.GONE);
		}
		else
		{
			b.setOnClickListener( new NextPrevButton(md.event_next_id));
		}			
		
		int i = 0;
		
		tipViewIds.clear();
		for (Match m : md.matches)
		{
			tipViewIds.add(m.tipViewId);
			
			int colorIdGreen = R.drawable.tabledark;
			int colorIdYellow = R.drawable.tabledarkyellow;
			
			// Rows 0, 2, 4 and so on take the light backgrounds and odd rows the dark ones, so the
			// list alternates.
			if ((i%2)==0)
			{
				colorIdGreen = R.drawable.tablelight;
				colorIdYellow = R.drawable.tablelightyellow;
			}

			i++;	
			ViewGroup mview = (ViewGroup) m.CreateLayout(this, true);
			mview.findViewById(R.id.ColorSwitch).setBackgroundResource(colorIdGreen);
			
			ll.addView(mview);
			
			ViewGroup mview1 = (ViewGroup) mview.findViewById(m.tipViewId);
			
			// Tip areas stay hidden unless the day's predictions were loaded.
			if (!md.gotAsPrediction)
				mview1.setVisibility(View.GONE);
			
			// Rows with kickoff set get the plain colour and no listeners, so they take no tip.
			// The others are yellow and editable.
			if (m.kickoff)
			{
				mview1.setBackgroundResource(colorIdGreen);
			}
			else
			{
				mview1.setBackgroundResource(colorIdYellow);
				
				
				mview1.setTag(m);
				
				 
				mview1.setOnClickListener(this);
				// Each row gets its own OnKeyTipp, so a half-entered tip is kept per row.
				mview1.setOnKeyListener(new OnKeyTipp(mview1, m));
				mview1.clearFocus();
			}
		}
	}
	/**
	 * Resets every tip row to yellow and drops its focus. Then it focuses the clicked row, shows
	 * the soft keyboard for it and gives it the highlight background. OnKeyTipp also calls this to
	 * move to the next row.
	 */
	@Override
	public void onClick(View clickedView)
	{
		Logging.Write("YAY");
		//unclick the others...
		for (int i=0; i< tipViewIds.size(); i++)
		{
			View v = findViewById(tipViewIds.get(i));
			// The colour follows the position in tipViewIds, which has one entry per match in row
			// order, so it matches the even-light rule of ShowGames.
			if ((i%2)==0)
			{
				v.setBackgroundResource(R.drawable.tablelightyellow);
			}
			else
			{
				v.setBackgroundResource(R.drawable.tabledarkyellow);
			}
			v.clearFocus();
		}
		
		
		clickedView.requestFocus();
		if (mgr == null)
			mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);;     

        mgr.showSoftInput(clickedView, InputMethodManager.SHOW_IMPLICIT);
		clickedView.setBackgroundResource(R.drawable.tablesubstitute);
		
	}
	
	/**
	 * Called after LoadInBackground. With a non-empty schedule it shows curDay, which defaults on
	 * the first fill to the index from GetCurrentIndex. Otherwise it adds a plain text line.
	 */
	@Override
	public boolean PostFillDataThread()
	{
		if (State.playingSchedule.size() > 0)
		{
			if (curDay == -1)
				curDay = State.playingSchedule.GetCurrentIndex();
			ShowGames(curDay);
		}
		else
		{
			LinearLayout ll = (LinearLayout) findViewById(R.id.ScrollContentWrapper);
			TextView nogames = new TextView(this);
			nogames.setText("No Games available");
			ll.addView(nogames);
		}
		return true;
	}


	/**
	 * Fetches one matchday by event id on a worker thread behind a modal progress dialog, then
	 * merges it into the schedule and shows it.
	 */
	private class GetGamedayTask extends AsyncTask<Void, Void, Void> 
	{
		int eventid = 0;
		Matchday md = null;
		GetGamedayTask(int eventid)
		{
			this.eventid = eventid;
		}
		@Override protected void onPreExecute() 
		{
			pd = ProgressDialog.show(ActivityPredictionGame.this, "", getResources().getString(R.string.LoadingDialog), true);
		}

		// automatically done on worker thread (separate from UI thread)
		protected Void doInBackground(final Void... args)
		{
			md = ComunioParser.GetGamesByEventId(eventid);
			return null;
		}

		@Override protected void onPostExecute(final Void a) 
		{
			// Errors from dismissing are swallowed, so a dialog whose window is already gone does
			// not crash the callback.
			try {
				if (pd != null)
					pd.dismiss();
				} catch (Exception e) {}
			// A null result leaves the screen as it was.
			if (md != null)
			{
				// Set before merging so later navigation to this day redraws from memory instead
				// of fetching again.
				md.gotAsEvent = true;
				int mergedIdx  = State.playingSchedule.Merge(md);
				
				ShowGames(mergedIdx);
			}
		
			pd = null;
		}
	}	
	/**
	 * Two-state reader for one row. State 0 waits for the home digit and state 1 for the guest
	 * digit. After the second digit the tip is sent and the state returns to 0.
	 */
	private class OnKeyTipp implements View.OnKeyListener
	{
		ViewGroup tippView = null;
		int state =  0;
		int hometip = 0;
		int guesttip = 0;
		Match m;

		OnKeyTipp(ViewGroup tippView, Match m)
		{
			this.tippView = tippView;
			this.m = m;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			Logging.Write(TAG, "YAY: "+ keyCode);
			int num;

			// Only key release counts, so one press yields one digit.
			if(event.getAction() != KeyEvent.ACTION_UP)
				return false;

			// key codes 7..16 are the digits 0..9
			num = event.getKeyCode()-7;
			// Non-digit keys return false so the system still handles them.
			if(num < 0 || num > 9) 
			{
				return false;
			}

			if (state == 0)
			{
				Logging.Write("Heim: "+num);
				hometip = num;
				((TextView)tippView.findViewById(R.id.tiphome)).setText(""+num);
				state = 1;
			}
			else if (state == 1)
			{
				Logging.Write("Gast: "+num);
				guesttip = num;
				((TextView)tippView.findViewById(R.id.tipguest)).setText(""+num);
				state = 0;
					tippView.setBackgroundResource(R.drawable.tabledarkyellow);
					// Passes 15, the match id and both digits to AsyncUserAction. The Match is
					// updated locally at once, without waiting for the server.
					AsyncUserAction aua = new AsyncUserAction(ActivityPredictionGame.this, 15, m.match_id, hometip, guesttip);
					m.hometip = hometip;
					m.guesttip = guesttip;
					aua.SetFinishParent(false);
					aua.execute();

					// A tipNextViewId of 0 ends the chain at the last row.
					if (m.tipNextViewId != 0)
					{
						//try to get next view/switch focus
						ActivityPredictionGame.this.onClick(findViewById(m.tipNextViewId));
					}
					else
					{
						//hide kbd
						if (mgr == null)
							mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);;     

				        mgr.hideSoftInputFromWindow(tippView.getWindowToken(), 0);
						
					}
				}
				// Digit keys are consumed in both states.
				return true;
		}

	}

	/**
	 * Runs off the UI thread. It loads the current matchday only while the schedule is empty, and
	 * prediction data only when accountInfo exists with a playerType other than 0. It returns
	 * false as soon as a parser call leaves isLoggedIn false.
	 */
	@Override
	public boolean LoadInBackground() 
	{
		//schedule + prediction
		if (State.playingSchedule.isEmpty())
		{
			Matchday md = ComunioParser.GetCurrentGames();
			if (ComunioParser.isLoggedIn == false)
			{
				return false;
			}
			if (md != null)
			{
				// Marked as an event so the prev/next buttons can redraw it without a fetch.
				md.gotAsEvent = true;
				State.playingSchedule.Merge(md);
			}
		}
		
		if (State.accountInfo != null && State.accountInfo.playerType != 0)
		{
			ComunioParser.GetPredictionGame(3,3);
			if (ComunioParser.isLoggedIn == false)
			{
				return false;
			}
			Logging.Write(TAG, "get prediction game");
		}
		return true;
	}

	
}
