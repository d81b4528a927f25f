/*
 * Holds one poll (id, title, end date, chosen option and options with vote counts) and builds its
 * Android view. Setters and addOption fill the data. createView then inflates one row per option
 * and routes radio-button and vote-button clicks to the given fragment. Option rows carry the poll
 * id and option id as view tags, so the fragment can tell which option was clicked. radioButtons
 * is rebuilt on each createView and is what uncheckOthers works on.
 */
package app.bookmaker;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.fragments.NewsFragment;
import app.ui.BaseAdActivity;
import app.ui.DateFormats;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

public class PollWidget 
{
	/**
	 * Plain data for one answer. optionId is compared with selectedIndex and stored as the radio
	 * tag.
	 */
	public class PollOption {
		public int votes = 0;
		public String label = "";
		public int optionId = 0;		
	}

	public PollWidget(DateFormats hostActivity) {
		host = hostActivity;
	}
	
	/**
	 * Matches on the option id stored under pollOptionIndex, not on list position. Only valid
	 * after createView, which creates radioButtons.
	 */
	public void uncheckOthers(int checkedIndex) {
		for(int i=0; i<radioButtons.size(); i++) {
			if(checkedIndex != (Integer)radioButtons.get(i).getTag(R.id.pollOptionIndex)) {
	    		radioButtons.get(i).setChecked(false);
	    	}
		}
	}
	
	public PollOption getOption(int index) {
		return options.get(index);
	}
	
	/**
	 * Options keep insertion order, and that order is the row order in createView.
	 */
	public void addOption(int optionId, int votes, String label) {
		PollOption o = new PollOption();
		o.votes = votes;
		o.label = label;
		o.optionId = optionId;
		options.add(o);
	}
	
	/**
	 * Requires endDate to be non-null. A new radioButtons list replaces the old one on every call.
	 */
	public View createView(BaseAdActivity hostActivity, final NewsFragment fragment) {
    	radioButtons = new ArrayList<RadioButton>();    	
    	final View pollView = View.inflate(hostActivity, R.layout.poll_widget, null);
    	((TextView)pollView.findViewById(R.id.poll_title)).setText(title);
    	
    	// get max votes and total votes
    	int totalVotes = 0;
    	int maxVotes = 0;
    	for(PollOption o: options) {
    		totalVotes += o.votes;
    		maxVotes = Math.max(o.votes, maxVotes);
    	}
    	TextView endDateText = (TextView)pollView.findViewById(R.id.poll_end_date);
		if(endDate.length()==0) {
			endDateText.setVisibility(View.GONE);
		}
		else {
			Resources res = hostActivity.getResources();
			endDateText.setText(res.getString(R.string.end_date) + " " + this.endDateText);    		
		}
    	
        final ViewGroup answers = (ViewGroup)pollView.findViewById(R.id.poll_answers);    	
        for(PollOption o : options) {
        	final View pollentry = View.inflate(hostActivity, R.layout.pollrow_widget, null);
        	final RadioButton radioButton = (RadioButton)pollentry.findViewById(R.id.radio_selector);
        	// The tags are read back through R.id.pollId and R.id.pollOptionIndex, and the
        	// fragment is the click listener for every radio button.
        	radioButton.setTag(R.id.pollId,(Long)pollId);
        	radioButton.setTag(R.id.pollOptionIndex, (Integer)o.optionId);
        	radioButton.setOnClickListener(fragment);
        	radioButtons.add(radioButton);
        	
        	if(hideCounts) {
        		radioButton.setVisibility(View.GONE);
        	}
        	final TextView optionText = (TextView)pollentry.findViewById(R.id.option_label);
        	String txt = o.label;
        	// The previously chosen option is starred, checked and highlighted. The fragment's
        	// onClick is also called with its radio button, as if it had been clicked.
        	if(selectedIndex == o.optionId) {
        		txt = "* " + txt;
        		radioButton.setChecked(true);
        		pollentry.setBackgroundResource(R.drawable.selected_poll_option_background);
        		fragment.onClick(radioButton);
        	}
        	optionText.setText(txt);
    		final ProgressBar bar = (ProgressBar)pollentry.findViewById(R.id.option_votes_visual);
    		bar.setMinimumHeight(50);
    		
		    // Bars are relative to the leading option: votes 2, 5 and 3 give max 5, so the bars
		    // fill 40%, 100% and 60%. With no votes at all, every bar is empty on a scale of 100.
		    if(totalVotes>0) {	
	    		bar.setMax(maxVotes);
	    		bar.setProgress(o.votes);
		    }
		    else {
		    	bar.setMax(100);
		    	bar.setProgress(0);
		    }		    
    		final TextView votesTextView = (TextView)pollentry.findViewById(R.id.option_votes_text);
    		votesTextView.setText(o.votes + "");
    		answers.addView(pollentry);
        }
        if(hideCounts) {
        	// hide the poll counts title
    		final View pollCountStatusView = pollView.findViewById(R.id.poll_count_status);
    		pollCountStatusView.setVisibility(View.GONE);       	
        }
        
		Button voteButton = (Button)pollView.findViewById(R.id.poll_vote_button);
		voteButton.setTag(R.id.pollId, (Long)pollId);
		// Any selectedIndex above 0 counts as already voted for the button text.
		if(selectedIndex>0) {
			Resources res = hostActivity.getResources();
			voteButton.setText(res.getString(R.string.poll_alreadyvoted));
		}
		voteButton.setOnClickListener(fragment);
        return pollView;
	}
    
    public String getTitle() {
    	return this.title;
    }

    public String getEndDate() {
    	return this.endDate;
    }

    public long getPollId() {
    	return this.pollId;
    }

    public int getOptionCount() {
    	return this.options.size();
    }

    public void setHideCounts(boolean hide) {
    	hideCounts = hide;
    }

    public void setPollId(long id) {
    	pollId = id;
    }
    
    public void setSelectedIndex(int index) {
    	selectedIndex = index;
    }
    
    public void setTitle(String title) {
    	this.title = title; 
    }
    
    /**
     * endDate must not be null. A non-empty date is reformatted by the host into the displayed
     * text.
     */
    public void setEndDate(String endDate) {
    	this.endDate = endDate;
    	if(endDate.length() == 0) {
    		this.endDateText = "";
    	}
    	else {
    		this.endDateText = host.reformatDate(endDate, host.dayMonthTimeFormat);
    	}
    }
    
    /**
     * Sets the end date to now plus daysOffset days, formatted in the device's default time zone
     * with a fixed "+01:00" suffix. A zero or negative offset empties endDate.
     */
    public void setEndDateOffset(int daysOffset) {
    	if(daysOffset>0) {
    		DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm+01:00", Locale.US);
    		Calendar c = Calendar.getInstance();
    		c.add(Calendar.DAY_OF_MONTH, daysOffset);
    		Date a = c.getTime();
    		setEndDate(f.format(a));
    		Logging.Write("NEWSPOLL", "enddate: " + this.endDate);
    	}
    	else {
    		this.endDate = "";
    	}
    }

    private final DateFormats host;
	private boolean hideCounts = false;
	private long pollId = 0;
    private String title = "";    
    private String endDate = "";
    private String endDateText = "";
    private int selectedIndex = 0;
    private final ArrayList<PollOption> options = new ArrayList<PollOption>();
    private ArrayList<RadioButton> radioButtons = null;
}
