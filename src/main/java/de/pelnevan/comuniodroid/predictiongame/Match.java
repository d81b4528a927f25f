/*
 * Builds and wires the row view for one fixture of a prediction game, and merges fixture data that
 * arrives from separate sources. A Match is filled through its public fields. CreateLayout then
 * inflates one of two row layouts, chosen by the account's MOTM flag, and fills in scores, kickoff
 * time, tip, earned points and betting odds. It also registers the Match itself as click listener
 * on the row's buttons. onClick later reads the tags and link fields set up there and opens
 * tracked links or the match report screen, so CreateLayout must run before any click is handled.
 */
package de.pelnevan.comuniodroid.predictiongame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.pelnevan.comuniodroid.ActivityMatchReport;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.data.ImageFetch;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One instance is both the data holder and the click handler for the views it creates; the
 * activity passed to CreateLayout is kept for launching links and screens.
 */
public class Match implements View.OnClickListener
{
	private final DateHelper dateHelper;
	
	public int home_id = 0;
    public int guest_id = 0;
    /**
     * In the row, negative goal and tip values are shown as "-"; when merging, zero counts as
     * unset.
     */
    public int home_goals = 0;
    public int guest_goals = 0;
    public int points = 0;
    public int match_id = 0;
    public int gameday = 0;
    public int hometip = 0;
    public int guesttip = 0;
    public boolean kickoff = false;
    public long kickofftimestamp = 0L;
    public String guest = "";
    public String home = "";
    public String datetime = "";
    public String odd1 = "-", oddx = "-", odd2 = "-";
    public String odd1Link = null, oddxLink = null, odd2Link = null, oddMatchLink = null;
    public String oddPartnerDeepLink = null, oddPartnerBaseUrl = null;  // oddPartnerBaseUrl != null ist gleichbedeutend mit hasOddsProvider() == true
    public String expected_lineup = "";
    public String match_discussion = "";
    public String chatunio_url = "";
    public String sport_de_motm_url = "";
    public String match_talk = "";
    public boolean has_started = false;
    public boolean has_grades = false;
    /**
     * These ids match the ones CreateLayout gives the row (home_id + 1000) and its tip layout
     * (home_id + 2000); Matchday.SetViewIds fills them and the links to the next row.
     */
    public int viewId = 0;
    public int nextViewId = 0;
    public int tipViewId = 0;
    public int tipNextViewId = 0;

    public ArrayList<Player> homePlayers = null;
    public ArrayList<Player> guestPlayers = null;

    private Activity activity = null;

    public Match(final DateHelper dateHelper)
	{
		this.dateHelper = dateHelper;
	}
	
	/**
	 * Returns true once the kickoff date plus one day lies before today's midnight, so a match at
	 * 20:00 on day D counts as past from day D+2 on; an unparsable datetime yields false.
	 */
	private boolean isPastMatch()
	{
		Calendar now = Calendar.getInstance();
		// Truncating to midnight compares against the start of today rather than the current time
		// of day.
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		
		Date kickoffDate = dateHelper.dateFromAnyString(datetime);
		if (kickoffDate == null)
		{
			return false;
		}
		Calendar kickoff = Calendar.getInstance();
		kickoff.setTime(kickoffDate);
		kickoff.add(Calendar.DAY_OF_YEAR, 1);
		
		return kickoff.before(now);
	}
	
    private void setupButtons(ViewGroup layout)
    {
        View button = (ImageButton) layout.findViewById(R.id.ButtonSportal);
        // The preview button is active only when the account has the statistics license or
        // accountIsES holds, and a lineup URL is present; otherwise it is greyed out and gets no
        // listener.
        if ((!State.haslicensePlayerStatistics() && !State.accountIsES()) || expected_lineup.length() == 0)
        {
            ((ImageButton) button).setClickable(false);
            ((ImageButton) button).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.va_icon_mag_grey));
            ((ImageButton) button).setBackgroundResource(0);
        }
        else
        {
            button.setOnClickListener(this);
            // onClick reads the URL back from this tag.
            button.setTag(expected_lineup);
        }

        button = (ImageButton) layout.findViewById(R.id.ButtonChatunio);
        if (button != null)
        {
            // The link is offered only while the match is not past, as isPastMatch defines it.
            if(chatunio_url.length() != 0 && ! isPastMatch())
            {
            	button.setOnClickListener(this);
                button.setTag(chatunio_url);
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setClickable(false);
                button.setVisibility(View.GONE);
	        }
	        // the Chatunio button is always hidden
	        button.setVisibility(View.GONE);
	    }

	    button = (ImageButton) layout.findViewById(R.id.ButtonMatchReport);
        if (button != null)
        {
            // The report button is shown only for started matches; GONE removes it from the row
            // layout.
            if(has_started)
            {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the same buttons as setupButtons for the layout that also has a MOTM vote button.
     * Hidden buttons use INVISIBLE so they keep their place in the row. Disabled buttons get a
     * grey image in their child ImageView instead of being removed.
     */
    private void setupButtonsWithMotm(ViewGroup layout)
    {
        View button = layout.findViewById(R.id.ButtonSportal);
        if ((!State.haslicensePlayerStatistics() && !State.accountIsES()) || expected_lineup.length() == 0)
        {
            button.setClickable(false);
            button.setBackground(null);
            ImageView buttonImage = (ImageView) button.findViewById(R.id.ButtonSportalImg);
            buttonImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.comunio_grey));
            buttonImage.setBackgroundResource(0);
        }
        else
        {
            button.setOnClickListener(this);
            button.setTag(expected_lineup);
        }

        button = layout.findViewById(R.id.ButtonChatunio);
        if (button != null)
        {
            if (!chatunio_url.isEmpty() && !isPastMatch())
            {
                button.setOnClickListener(this);
                button.setTag(chatunio_url);
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setClickable(false);
                button.setBackground(null);
                ImageView buttonImage = (ImageView) button.findViewById(R.id.ButtonChatunioImg);
                buttonImage.setImageResource(R.drawable.chatunio_grey);
            }
            // the Chatunio button is always invisible
            button.setVisibility(View.INVISIBLE);
        }

        button = (ImageButton) layout.findViewById(R.id.ButtonMatchReport);
        if (button != null)
        {
            if (has_started)
            {
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(this);
            }
            else
            {
                button.setVisibility(View.INVISIBLE);
            }
        }

        button = layout.findViewById(R.id.ButtonMOTM);
        if (State.accountHasSportalMOTM())
        {
            // Voting is offered only before the match starts and only with a non-empty URL;
            // otherwise the button stays visible but greyed out and not clickable.
            if(sport_de_motm_url.length() != 0 && !has_started)
            {
                button.setOnClickListener(this);
                button.setTag(sport_de_motm_url);
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setClickable(false);
                button.setBackground(null);
                ImageView buttonImage = (ImageView) button.findViewById(R.id.ButtonMOTMImg);
                buttonImage.setImageResource(R.drawable.motm_grey);
            }
        }
        else
        {
            // Accounts without the MOTM flag get an invisible placeholder, so the row layout keeps
            // its spacing.
            button.setClickable(false);
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * showquote controls whether the tip part (tip and points) is shown. disclaimeridx selects the
     * domain named in the sponsor line: values 1 to 4 are mapped, and any other value shows "---".
     */
    public ViewGroup CreateLayout(Activity activity, boolean showquote, int disclaimeridx)
    {
    	this.activity = activity;
        ViewGroup layout;

        if (State.accountHasSportalMOTM())
        {
            layout = (ViewGroup) View.inflate(activity, R.layout.nextgameitem_with_vote, null);
        }
        else
        {
            layout = (ViewGroup) View.inflate(activity, R.layout.nextgameitem, null);
        }

        if(!showquote)
        {
            layout.findViewById(R.id.TipLayout).setVisibility(View.GONE);
        }

        // The row id is derived from home_id so that SetViewIds can compute the same value; for
        // example, home_id 7 gives 1007, and its tip layout gets 2007.
        layout.setId(this.home_id + 1000);

        TextView text = (TextView) layout.findViewById(R.id.home);
        if (text != null) text.setText(this.home);

        text = (TextView) layout.findViewById(R.id.guest);
        if (text != null) text.setText(this.guest);

        text = (TextView) layout.findViewById(R.id.homegoals);
        if (this.home_goals >= 0) text.setText(String.valueOf(this.home_goals));
        else	text.setText("-");

        text = (TextView) layout.findViewById(R.id.guestgoals);
        if (this.guest_goals >= 0) text.setText(String.valueOf(this.guest_goals));
        else	text.setText("-");

        // Before kickoff the score fields are hidden and the centre text shows the kickoff time as
        // HH:mm, e.g. 15:30; if datetime cannot be parsed, the centre text keeps its layout
        // default.
        if(!this.has_started)
        {
        	((TextView) layout.findViewById(R.id.homegoals)).setVisibility(View.GONE);
            ((TextView) layout.findViewById(R.id.guestgoals)).setVisibility(View.GONE);

            text = (TextView) layout.findViewById(R.id.centertext);
            text.setTypeface(null, Typeface.NORMAL);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);

            Date date = this.dateHelper.dateFromAnyString(this.datetime);
            if(date != null)
            {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                String dateText = String.format(Locale.getDefault(), "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                text.setText(dateText);
            }
        }

        ImageView image = (ImageView) layout.findViewById(R.id.homeimage);
        int defaultTeamImage = 30;
        ImageFetch.LoadTeamImageToView(this.home_id, image, defaultTeamImage);
        image = (ImageView) layout.findViewById(R.id.guestimage);
        ImageFetch.LoadTeamImageToView(this.guest_id, image, defaultTeamImage);

        // let's check for license type
        if(State.accountHasSportalMOTM())
        {
            setupButtonsWithMotm(layout);
        }
        else
        {
            setupButtons(layout);
        }

        if (showquote)
        {
            text = (TextView) layout.findViewById(R.id.tiphome);
            if (this.hometip >= 0) text.setText(String.valueOf(this.hometip));
            else	text.setText("-");

            text = (TextView) layout.findViewById(R.id.tipguest);
            if (this.guesttip >= 0) text.setText(String.valueOf(this.guesttip));
            else	text.setText("-");

            ViewGroup l = (ViewGroup) layout.findViewById(R.id.TipLayout);
            l.setId(this.home_id + 2000);

            // When kickoff is true the tip is scored. It earns 3 for the exact result, 2 for the
            // right goal difference with a winner, and 1 for a draw tipped with another draw score
            // or for the right winner only; anything else earns 0. Examples: result 2-1 with tip
            // 3-2 gives 2, result 1-1 with tip 0-0 gives 1, and result 2-0 with tip 1-0 gives 1.
            if (this.kickoff)
            {
                int pts = 0;
                text = (TextView) layout.findViewById(R.id.tippoints);

                // If either tip is negative, the points stay 0.
                if (this.hometip >= 0 && this.guesttip >= 0)
                {
                    if (this.home_goals == this.hometip && this.guest_goals == this.guesttip)
                    {
                        pts = 3;
                    }
                    else if (this.home_goals - this.guest_goals == this.hometip - this.guesttip)
                    {
                        if(this.home_goals != this.guest_goals)
                        {
                            pts = 2;
                        }
                        else
                        {
                            pts = 1;
                        }
                    }
                    else if ((this.home_goals > this.guest_goals && this.hometip > this.guesttip) || (this.home_goals < this.guest_goals && this.hometip < this.guesttip))
                    {
                        pts = 1;
                    }
                    else
                    {
                        pts = 0;
                    }
                }
                text.setText(String.valueOf(pts));
            }
            else
            {
                // Before kickoff the tip layout is made focusable instead of showing points.
                l.setFocusable(true);
                l.setFocusableInTouchMode(true);
            }
        }

        // Odds are shown only when a partner base URL exists and the State check allows it; the
        // three odds fields and the bet button all route their clicks to onClick.
        if(this.oddPartnerBaseUrl != null && State.UnibetEnabledAndAllowed())
        {
            View betLayout = layout.findViewById(R.id.BetLayout);

            TextView T = (TextView) betLayout.findViewById(R.id.bet_home_quota);
            T.setText(this.odd1);
            T.setOnClickListener(this);
            T = (TextView) betLayout.findViewById(R.id.bet_tie_quota);
            T.setText(this.oddx);
            T.setOnClickListener(this);
            T = (TextView) betLayout.findViewById(R.id.bet_guest_quota);
            T.setText(this.odd2);
            T.setOnClickListener(this);

            T = (TextView) betLayout.findViewById(R.id.bet_button);
            T.setOnClickListener(this);
            
            text = (TextView) betLayout.findViewById(R.id.SponsoredByText);
            if (text != null) {
            	if(disclaimeridx == 1)
            		text.setText( activity.getString(R.string.SponsoredByUnibet,"betway.com"));
            	else if(disclaimeridx == 2)
                	text.setText( activity.getString(R.string.SponsoredByUnibet,"unibet.de"));
            	else if(disclaimeridx == 3)
            		text.setText( activity.getString(R.string.SponsoredByUnibet,"betano.de"));      
            	else if(disclaimeridx == 4)
            		text.setText( activity.getString(R.string.SponsoredByUnibet,"mybet.de"));      

            	else text.setText( activity.getString(R.string.SponsoredByUnibet,"---"));      
            	
            }
        }
        else
        {
            layout.findViewById(R.id.BetLayout).setVisibility(View.GONE);
        }

        return layout;
    }

    /**
     * Fills this match's fields from oldmatch wherever this one holds an unset value: 0 for
     * numbers, false for kickoff, an empty string for text. With exact, the timestamp, datetime
     * and every link or URL text are taken from oldmatch regardless. Team names, numbers and
     * kickoff are never overwritten once set, and odds, started flags and player lists are not
     * touched. Example: home_goals 0 here and 2 in oldmatch gives 2.
     */
    public void Merge(Match oldmatch, boolean exact)
    {
        if (this.home_id == 0) 				this.home_id = oldmatch.home_id;
        if (this.guest_id == 0) 				this.guest_id = oldmatch.guest_id;
        if (this.home_goals == 0) 			this.home_goals = oldmatch.home_goals;
        if (this.guest_goals == 0) 			this.guest_goals = oldmatch.guest_goals;
        if (this.points == 0) 				this.points = oldmatch.points;
        if (this.match_id == 0) 				this.match_id = oldmatch.match_id;
        if (this.gameday == 0) 				this.gameday = oldmatch.gameday;
        if (this.hometip == 0) 				this.hometip = oldmatch.hometip;
        if (this.guesttip == 0) 				this.guesttip = oldmatch.guesttip;
        if (!this.kickoff) 					this.kickoff = oldmatch.kickoff;
        if (exact || this.kickofftimestamp == 0)
        	this.kickofftimestamp = oldmatch.kickofftimestamp;
        if (this.guest.length() == 0) 		this.guest = oldmatch.guest;
        if (this.home.length() == 0) 		this.home = oldmatch.home;
        if (exact || this.datetime.length() == 0)
        	this.datetime = oldmatch.datetime;
        if (exact || this.expected_lineup.length() == 0)
        	this.expected_lineup = oldmatch.expected_lineup;
        if (exact || this.match_discussion.length() == 0)
        	this.match_discussion = oldmatch.match_discussion;
        if (exact || this.match_talk.length() == 0)
        	this.match_talk = oldmatch.match_talk;
        if (exact || this.chatunio_url.length() == 0)
        	this.chatunio_url = oldmatch.chatunio_url;
        if (exact || this.sport_de_motm_url.length() == 0)
            this.sport_de_motm_url = oldmatch.sport_de_motm_url;

    }

    @Override
    public void onClick(View view)
    {
        // activity is only set by CreateLayout, so clicks on a Match that never built a view are
        // ignored.
        if(this.activity == null)
        {
            return;
        }

        String url = null;
        int id = view.getId();
        // Each odds field maps to its own link. When that link is null the click does nothing,
        // because none of the later branches match these ids.
        if(id == R.id.bet_home_quota)
        {
            url = this.odd1Link;
        }
        else if(id == R.id.bet_tie_quota)
        {
            url = this.oddxLink;
        }
        else if(id == R.id.bet_guest_quota)
        {
            url = this.odd2Link;
        }
        if(url != null)
        {
            new TrackedLinkStarter(this.activity, url, 6).click();
            return;
        }


        if(id == R.id.ButtonSportal)
        {
            Logging.Write("Match", "sportal preview clicked");
            url = (String) view.getTag();
            // The tag is the expected_lineup URL set in setupButtons; the integer passed to
            // TrackedLinkStarter differs by account type.
            if(url.length() > 0)
            {
                if(State.accountIsES())
                {
                    new TrackedLinkStarter(this.activity, url, 4, true).click();
                }
                else
                {
                    new TrackedLinkStarter(this.activity, url, 3, true).click();
                }
            }
        }
        else if(id == R.id.bet_button)
        {
            url = this.oddMatchLink;

            if(url != null)
            {
                new TrackedLinkStarter(this.activity, url, 6).click();
            }
        }
        else if(id == R.id.ButtonChatunio)
        {
            Logging.Write("Match", "chatunio link clicked");
            url = (String) view.getTag();
            if(State.accountInfo != null)
            {
                // Adds the user name and community id as query parameters, choosing the separator
                // by whether a query already exists: "x?a=1" becomes "x?a=1&u=...&t=...", and "x"
                // becomes "x?u=...&t=...".
                if (url.contains("?"))
                    url += "&";
                else
                    url += "?";
                url += "u=" + State.accountInfo.getUsername() + "&t=" + State.accountInfo.getComsettings().communityid;
            }
            if(url.length() > 0)
            {
                new TrackedLinkStarter(this.activity, url, 0, false).click();
            }
        }
        else if(id == R.id.ButtonMOTM)
        {
            Logging.Write("Match", "sportal voting link clicked");
            url = (String) view.getTag();
            if(url.length() > 0)
            {
                new TrackedLinkStarter(this.activity, url, 0, false).click();
            }
        }
        else if(id == R.id.ButtonMatchReport)
        {
            // The report screen receives the match id and gameday as the extras "matchid" and
            // "gameday".
            Intent myIntent = new Intent(activity, ActivityMatchReport.class);

            //Add data
            myIntent.putExtra("matchid", this.match_id);
            myIntent.putExtra("gameday", this.gameday);

            activity.startActivity(myIntent);
        }
    }
    
    /**
     * Depends on oddPartnerBaseUrl alone; the odds strings and links are not checked.
     */
    public boolean hasOddsProvider()
    {    	
    	return this.oddPartnerBaseUrl != null;
    }
}
