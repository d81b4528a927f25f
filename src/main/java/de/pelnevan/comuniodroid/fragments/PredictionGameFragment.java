/*
 * Shows one matchday of the prediction game by filling a scrolling container with a header, one
 * row per match and a sponsor block, and lets the user enter score tips with digit keys.
 * showMatchday rebuilds the content from State.playingSchedule at an array index, and Refresh
 * chooses that index. The header's prev/next buttons either show a cached matchday or start
 * MatchdayEventLoader, which fetches it, merges it into the schedule and calls showMatchday again.
 * Tapping a tip area runs onClick, which highlights it and opens the soft keyboard. TipKeyListener
 * then reads two digits, stores and sends the tip, and moves to the next match's tip area.
 */
package de.pelnevan.comuniodroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.pelnevan.comuniodroid.AsyncUserAction;
import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncHttpGet;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;
import de.pelnevan.comuniodroid.predictiongame.Match;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PredictionGameFragment extends FragmentBase implements OnClickListener{
	/**
	 * Array index into State.playingSchedule of the matchday on screen. The value -1 means none
	 * has been shown yet, so Refresh falls back to the schedule's current index.
	 */
	private int currentMatchdayIndex=-1;
	/**
	 * View ids of the tip areas of the matches on screen, refilled by showMatchday. onClick walks
	 * them to reset the highlight and blinking on every tip area before selecting a new one.
	 */
	private final ArrayList<Integer> tipViewIds=new ArrayList<Integer>();
	/**
	 * Deep link of the first match that has an odds provider, opened with tracking when the
	 * sponsor image is tapped.
	 */
	private String oddPartnerLink = null;
	
	/**
	 * Makes the analytics event of the no-provider case fire once per fragment instance rather
	 * than on every redraw.
	 */
	private boolean bettingSponsorLogged=false;
	/**
	 * Set only while still 0, so it is taken from the first match with odds and then kept for
	 * later matchdays. It is also passed to Match.CreateLayout.
	 */
	private int oddsProviderId =0;	// 0 none, 1 betway, 2 unibet, 3 betano, 4 mybet
	
	public PredictionGameFragment() {
		fragment_tag=R.id.NavPredictionGame;
	}
	/**
	 * Two-stage input for one match: the first digit key fills the home score and the second fills
	 * the guest score and sends the tip. There is one instance per tip area, so partial input is
	 * kept per match.
	 */
	private class TipKeyListener implements OnKeyListener
	{
		int tipStage=0;  // 0 home, 1 guest
		int homeTip=0, guestTip=0;
		ViewGroup tipContainer;
		final Match match;
		ActivityBase activity;
		
		TipKeyListener(ActivityBase _activity, ViewGroup _tipContainer,final Match _match)
		{
			tipContainer=_tipContainer;
			match=_match;
			activity=_activity;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts only on key release, so each key press is handled once. Key-down events fall
			// through and return false.
			if (event.getAction() == KeyEvent.ACTION_UP) {
	            // Digit key codes run consecutively from KEYCODE_0, so KEYCODE_7 gives 7. Any
	            // other key lands outside 0–9 and is not consumed.
	            int tip = event.getKeyCode() - KeyEvent.KEYCODE_0;
	            if (tip >= 0 && tip <= 9)
	            {
	            	TextView tiptext;
	            	// Home stage: show the digit, stop the home field blinking and start the guest
	            	// field blinking to show which score comes next.
	            	if(tipStage==0){
	            		homeTip=tip;
	            		tiptext=(TextView)tipContainer.findViewById(R.id.tiphome);
	            		tiptext.setText(""+tip);
	            		stopBlinking(tiptext);
	            		tiptext=(TextView)tipContainer.findViewById(R.id.tipguest);
	            		startBlinking(tiptext);
	            		tipStage=1;
	            	}
	            	else{
	            		guestTip=tip;
	            		tiptext=(TextView)tipContainer.findViewById(R.id.tipguest); 
	            		tiptext.setText(""+tip);
	            		stopBlinking(tiptext);
	            		// Back to the home stage, so the next two digits re-enter the whole tip.
	            		tipStage=0;

						// Sends action 15 with the match id and both scores. The match fields are
						// updated locally at once, without waiting for the server.
						AsyncUserAction sendTipToServer =new AsyncUserAction(activity, 15, match.match_id, homeTip, guestTip);
						match.hometip=homeTip;
						match.guesttip=guestTip;
	            		sendTipToServer.SetFinishParent(false);
	            		sendTipToServer.execute();
	            		
	            		// Behaves as if the next match's tip area had been tapped. A value of 0
	            		// means there is no next area, so the keyboard is hidden instead.
	            		if(match.tipNextViewId!=0){
	            			PredictionGameFragment.this.onClick(activity.findViewById(match.tipNextViewId));
	            		}else{
	            			// Fetched lazily and cached in the fragment field that onClick also
	            			// uses.
	            			if(inputMethodManager==null)
	                    		inputMethodManager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	            			inputMethodManager.hideSoftInputFromWindow(tipContainer.getWindowToken(), 0);
	            		}
	            	}
	    			return true;
	            }
	        }
			return false;
		}
	}

	private InputMethodManager inputMethodManager=null;
	private AlphaAnimation blinkAnimation=null;
	/**
	 * Fades alpha from 1 to 0 over 500 ms and back, repeating until stopBlinking clears it. One
	 * animation object is built once and reused for every blinking view.
	 */
	private void startBlinking(View view) {
		if(blinkAnimation==null){
			blinkAnimation=new AlphaAnimation(1f, 0f);
			Interpolator sin = new AccelerateInterpolator();
			blinkAnimation.setInterpolator(sin);
		}
		blinkAnimation.setDuration(500);
		blinkAnimation.setStartOffset(20);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		view.startAnimation(blinkAnimation);
		
	}
	
	private void stopBlinking(View view)
	{
		view.clearAnimation();
	}
	
    /**
     * Background loader for a matchday that is not yet held as an event. Every instance shares the
     * static running flag, which the nav listener checks so it does not start a second load while
     * one is pending.
     */
    private static class MatchdayEventLoader extends AsyncTaskBase
    {
    	public static boolean running=false;
    	Matchday matchday=null;
    	int eventId;
    	MatchdayEventLoader(ActivityBase _activity,PredictionGameFragment _fragment,int _eventId){
    		super(_activity,_fragment);
    		eventId=_eventId;
    		running=true;
    	}
    	@Override
    	protected Void doInBackground(Void... params) {
    		matchday=ComunioParser.GetGamesByEventId(eventId);
    		ComunioParser.GetMatchGrades(matchday);
			return null;
		}
    	
    	@Override
    	protected void onPostExecute(final Void result) {
    		super.onPostExecute(result);
    		// The fragment may be gone by now; the result is then dropped, but running is still
    		// cleared.
    		PredictionGameFragment fragment=(PredictionGameFragment)getFragment();
    		if(matchday!=null&&fragment!=null){
    			matchday.gotAsEvent=true;
    			// gotAsEvent lets the nav listener show this matchday from the schedule next time.
    			// Merge returns the array index that is then displayed.
    			int arrayId=State.playingSchedule.Merge(matchday);
        		fragment.showMatchday(arrayId);
    		}
    		running=false;
    	}
    }

	/**
	 * An arrayId outside the schedule shows a header saying the schedule is not available and
	 * nothing else.
	 */
	private void showMatchday(int arrayId) {
		ActivityBase activity = (ActivityBase) getActivity();
		if (activity == null)
			return;
		
		currentMatchdayIndex=arrayId; // for refresh

		ViewGroup vg = ((LinearLayout) activity.findViewById(R.id.ScrollContentWrapper));
		// The first call creates the ad view as child 0. Later calls remove every child after it,
		// so the ad stays first and the old header and rows are dropped.
		if(vg.getChildCount()==0){
			activity.CreateAdView(vg);
		}
		else{
			vg.removeViews(1,vg.getChildCount()-1);		// throw away old matches,but not the ad
		}
    	// Divider of the previously added row. It is hidden when a new day heading follows and
    	// after the last row, so dividers only separate matches under one heading.
    	View prevDivider=null;
		
		ViewGroup eventHeader = (ViewGroup) ViewGroup.inflate(activity, R.layout.predictionheader, null);
		Matchday matchday;
		if(arrayId>=0&& arrayId<State.playingSchedule.size())
			matchday = State.playingSchedule.get(arrayId);
		else
			matchday = null;
		if (matchday == null) {
			((TextView) eventHeader.findViewById(R.id.TextEvent)).setText("schedule not available");
			((TextView) eventHeader.findViewById(R.id.TextEvent2)).setText("");
		} else {
			TextView textEvent1 = (TextView) eventHeader.findViewById(R.id.TextEvent);
			// Winter accounts show the matchday title, others the game day number.
			if(State.accountIsWinter())
				textEvent1.setText(matchday.title);
			else
			textEvent1.setText(getString(R.string.CupGamedayNr, matchday.gameday));
			((TextView) eventHeader.findViewById(R.id.TextEvent2)).setText(matchday.dates);
		}
		vg.addView(eventHeader); // add header
		// With no matchday only the header is shown, without nav handlers, rows or sponsor block.
		if(matchday==null)
			return;
		
		// Runs before the rows are built; the loop below reads match.tipViewId.
		matchday.SetViewIds();
		
		ImageButton imageButtonPrev = (ImageButton) eventHeader.findViewById(R.id.ButtonPrev);
		final int prev_id=matchday.event_prev_id;
		
		// Shows the target matchday directly only if the schedule holds it and it was loaded as an
		// event. Otherwise it starts the loader unless one is running, and the loader redraws when
		// done. Clicks made while a load is pending are ignored.
		class MatchdayNavListener implements OnClickListener{
			private int eventId;
			MatchdayNavListener(int _eventId){ eventId=_eventId; }
			@Override
			public void onClick(View v) {
				int arrayIndex=State.playingSchedule.GetArrayIdEventId(eventId);
				if(arrayIndex>=0&&State.playingSchedule.get(arrayIndex).gotAsEvent)
					showMatchday(arrayIndex);
				else
				{
					// load event first
					if(!MatchdayEventLoader.running)
						new MatchdayEventLoader(activity,PredictionGameFragment.this,eventId).execute();
				}
			}
		}
		
		// An event id of 0 means there is no neighbour in that direction, so the button is hidden.
		if(prev_id==0){
			imageButtonPrev.setVisibility(View.GONE);	
		}
		else{
			imageButtonPrev.setOnClickListener(new MatchdayNavListener(prev_id));
		}
		ImageButton imageButtonNext = (ImageButton) eventHeader.findViewById(R.id.ButtonNext);
		final int next_id=matchday.event_next_id;
		if(next_id==0){
			imageButtonNext.setVisibility(View.GONE);
		}
		else{
			imageButtonNext.setOnClickListener(new MatchdayNavListener(next_id));
		}

		// Cleared before the loop so onClick only touches tip areas of this matchday.
		tipViewIds.clear();
		
		// Day of month of the previous dated row. A heading (short weekday, then two-digit day and
		// month, with the month +1 because Calendar months start at 0) is shown only when the day
		// changes.
		int lastGameDay = -1;
		DateHelper dateHelper = new DateHelper();
		for (Match match : matchday.matches) {
			// Provider 2 is the default, replaced when the deep link contains one of the other
			// names; later checks win if several match.
			if(oddsProviderId ==0 && match.hasOddsProvider()){
				oddsProviderId =2;  // unibet
				if (match.oddPartnerDeepLink.contains("betway"))
					oddsProviderId =1; // betway
				if (match.oddPartnerDeepLink.contains("betano"))
					oddsProviderId = 3; // betano
				if (match.oddPartnerDeepLink.contains("mybet"))
					oddsProviderId = 4; // mybet
				oddPartnerLink =match.oddPartnerDeepLink;
			}
			tipViewIds.add(match.tipViewId);
			ViewGroup scheduleLayout = match.CreateLayout(activity, true, oddsProviderId);
			// For a row whose date cannot be parsed, the heading is left as the layout has it and
			// lastGameDay is kept.
			Date dt = dateHelper.dateFromAnyString(match.datetime);
			if (dt != null) {
				Calendar timestamp = Calendar.getInstance();
				timestamp.setTime(dt);
				TextView TextGameDay = (TextView) scheduleLayout.findViewById(R.id.TextGameDay);
				if (lastGameDay != timestamp.get(Calendar.DAY_OF_MONTH)) {
					lastGameDay = timestamp.get(Calendar.DAY_OF_MONTH);
					TextGameDay
							.setText(String.format(Locale.getDefault(), "%s, %02d.%02d.",
									timestamp.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()),
									timestamp.get(Calendar.DAY_OF_MONTH), timestamp.get(Calendar.MONTH) + 1));
					// A new heading separates the rows, so the divider under the previous row is
					// hidden.
					if(prevDivider!=null)
						prevDivider.setVisibility(View.GONE);
				} else
					TextGameDay.setVisibility(View.GONE);
			}
			vg.addView(scheduleLayout); // add match
			prevDivider=scheduleLayout.findViewById(R.id.divider);
			ViewGroup tiplayout = (ViewGroup) scheduleLayout.findViewById(match.tipViewId);
			// Tip areas are hidden unless the matchday came as a prediction.
			if(!matchday.gotAsPrediction){
				tiplayout.setVisibility(View.GONE);
			}
			// Matches that have kicked off lose the tip background and get no listeners, so no tip
			// can be entered.
			if (match.kickoff)
				tiplayout.findViewById(R.id.TiplinearLayout3).setBackgroundResource(0);
			else { // only matches not yet kicked off accept tips
				// The tag holds the match; a click goes to the fragment's onClick and keys go to a
				// TipKeyListener for this match.
				tiplayout.setTag(match);
				tiplayout.setOnClickListener(this);
				tiplayout.setOnKeyListener(new TipKeyListener(activity, tiplayout,match));
				tiplayout.clearFocus();
			}
		}
		// Hides the last row's divider so nothing trails the final match.
		if(prevDivider!=null)
			prevDivider.setVisibility(View.GONE);

		ImageView betImage =  (ImageView) eventHeader.findViewById(R.id.BetWayImage);
		ViewGroup betLayout = (ViewGroup)eventHeader.findViewById(R.id.BetWayImageLayout);
		// Each provider case needs State.UnibetEnabledAndAllowed(), or the sponsor block is
		// hidden. Enabled cases append a disclaimer to vg under the matches, before the bottom ad.
		if(betLayout!=null && betImage!=null){
			switch (oddsProviderId) {
				case 1: // betway
					if (State.UnibetEnabledAndAllowed()) {
						betImage.setImageResource(R.drawable.betway);
						betImage.setBackgroundResource(R.color.betwayblack);
						betImage.setVisibility(View.VISIBLE);
						// For provider 1 the tap goes through the fragment's onClick, which opens
						// the link with tracking code 1. Providers 2 to 4 get a TrackedLinkStarter
						// directly.
						betImage.setOnClickListener(this);

						// betway pixel
						AsyncHttpGet pixel = new AsyncHttpGet("https://servedby.flashtalking.com/imp/1/96511;3335567;201;pixel;fussballdatende;Comunio/?cachebuster=", true);
						// Sends a tracking request each time a matchday is drawn with provider 1.
						pixel.execute();

						activity.analytics.logEvent(IOLEventType.ViewAppeared, "betway_schedule");
						((TextView) activity.getLayoutInflater().inflate(R.layout.unibet_disclaimer,vg,true).findViewById(R.id.UnibetDisclaimer)).
								setText(activity.getString(R.string.SponseredByUnibetDisclaimer,"betway"));
						((TextView) betLayout.findViewById(R.id.SponsoredByText)).
								setText(activity.getString(R.string.SponsoredByUnibet, "betway.com"));
					} else {
						betLayout.setVisibility(View.GONE);
					}
					break;
				case 2: // unibet
					if (State.UnibetEnabledAndAllowed()) {
						betImage.setOnClickListener(new TrackedLinkStarter(getActivity(), oddPartnerLink, 6));
						((TextView) activity.getLayoutInflater().inflate(R.layout.unibet_disclaimer,vg,true).findViewById(R.id.UnibetDisclaimer)).
								setText(activity.getString(R.string.SponseredByUnibetDisclaimer,"unibet"));

						((TextView) betLayout.findViewById(R.id.SponsoredByText)).
								setText(activity.getString(R.string.SponsoredByUnibet, "unibet.de"));
					} else {
						betLayout.setVisibility(View.GONE);
					}
					break;

				case 3: // betano
					if (State.UnibetEnabledAndAllowed()) {
						betImage.setOnClickListener(new TrackedLinkStarter(getActivity(), oddPartnerLink, 8));
						betImage.setImageResource(R.drawable.betano);
						betImage.setBackgroundResource(R.color.betwayblack);

						activity.analytics.logEvent(IOLEventType.ViewAppeared, "betway_schedule");
						((TextView) activity.getLayoutInflater().inflate(R.layout.unibet_disclaimer,vg,true).findViewById(R.id.UnibetDisclaimer)).
								setText(activity.getString(R.string.SponseredByUnibetDisclaimer,"betano"));
						((TextView) betLayout.findViewById(R.id.SponsoredByText)).
								setText(activity.getString(R.string.SponsoredByUnibet, "betano.de"));
					} else {
						betLayout.setVisibility(View.GONE);
					}
					break;

				case 4: // my bet
					if (State.UnibetEnabledAndAllowed()) {
						betImage.setOnClickListener(new TrackedLinkStarter(getActivity(), oddPartnerLink, 10));
						betImage.setImageResource(R.drawable.mybet);
						betImage.setBackgroundResource(R.color.mybetblack);
						activity.analytics.logEvent(IOLEventType.ViewAppeared, "mybet_schedule");
						((TextView) activity.getLayoutInflater().inflate(R.layout.unibet_disclaimer,vg,true).findViewById(R.id.UnibetDisclaimer)).
							setText(activity.getString(R.string.SponseredByUnibetDisclaimer,"mybet"));
						((TextView) betLayout.findViewById(R.id.SponsoredByText)).
							setText(activity.getString(R.string.SponsoredByUnibet, "mybet.de"));
					} else {
						betLayout.setVisibility(View.GONE);
					}
					break;
				// No provider was found: the block is hidden and the analytics event is logged
				// once.
				default :
					betLayout.setVisibility(View.GONE);
					if (bettingSponsorLogged == false) {
						activity.analytics.logEvent(IOLEventType.ViewAppeared, "PredictionGame");
						bettingSponsorLogged = true;
					}
					break;
			}
		}
		// The bottom ad is added last, after any disclaimer.
		activity.CreateAdViewBottom(vg);
	}
	
	@Override
	public void Refresh(){
		if(State.playingSchedule.size()>0){
			if (currentMatchdayIndex<0||currentMatchdayIndex>= State.playingSchedule.size()){
				currentMatchdayIndex= State.playingSchedule.GetCurrentIndex();
			}
			showMatchday(currentMatchdayIndex);
		} else {
			AppCompatActivity activity = (ActivityBase) getActivity();
			if (activity == null)
				return;
			ViewGroup vg = ((LinearLayout) activity.findViewById(R.id.ScrollContentWrapper));
			TextView tv = new TextView(activity);
			tv.setText("No Games available");
			vg.addView(tv);
		}
	}
	
	@Override
	public void onClick(View v) {
		ActivityBase activity=(ActivityBase)getActivity();
		if(activity==null)
			return;
		if(v.getId() ==R.id.BetWayImage && oddPartnerLink !=null){
			if (oddsProviderId ==1)
				new TrackedLinkStarter(activity, oddPartnerLink, 1).click();
			else if (oddsProviderId ==3)
				new TrackedLinkStarter(activity, oddPartnerLink, 8).click();
			else if (oddsProviderId ==4)
				new TrackedLinkStarter(activity, oddPartnerLink, 10).click();
			else if (oddsProviderId ==2)
				new TrackedLinkStarter(activity, oddPartnerLink, 6).click();

		} else {
			// Clears the highlight and blinking on every tip area, so only the tapped one ends up
			// selected.
			for (int i = 0; i < tipViewIds.size(); i++) {
				View vb = activity.findViewById(tipViewIds.get(i));
				vb.setBackgroundResource(0);
				vb.clearFocus();
				stopBlinking(vb.findViewById(R.id.tiphome));
				stopBlinking(vb.findViewById(R.id.tipguest));
			}
			// Focus lets this area's key listener receive the digits typed on the soft keyboard.
			v.requestFocus();
			if (inputMethodManager == null)
				inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null)
				inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			v.setBackgroundResource(R.drawable.tablesubstitute);
			// The blinking home field marks the first digit as the one expected.
			this.startBlinking(v.findViewById(R.id.tiphome));
		}
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the empty default layout is built here. Content is added later by showMatchday or
		// Refresh into the activity's ScrollContentWrapper.
		View v=inflater.inflate(R.layout.defaultview,container,false);
		View defaultLayout=v.findViewById(R.id.DefaultLayout);
		defaultLayout.setBackgroundResource(R.drawable.tablelight);
		return v;
	}
}
