/*
 * Holds one news poll (its description, end time, options with vote counts, the user's own vote
 * and the lock state) and builds its view. getAsView inflates one row per option with a radio
 * button, a vote bar and a count. It tags the buttons with the news id and option index, and sends
 * every click to the given NewsFragment. It also records the radio buttons for UncheckExcept,
 * which therefore needs getAsView to have run first, since the list is null until then.
 */
package de.pelnevan.comuniodroid.data;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.fragments.NewsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NewsPoll 
{
	private int ownVote = 0;
	private boolean locked = false;
	private String endTime = "";
	private String endTimeFormatted = "";
	private String description = "";
	private long newsId = 0;
	private ArrayList<RadioButton> radioButtons = null;
	private final ArrayList<PollOption> options = new ArrayList<PollOption>();
	private final DateHelper dateHelper;
	
	public class PollOption
	{
		public int votes = 0;
		public String description = "";
		public int index = 0;
	}
	
	public NewsPoll(DateHelper dateHelper)
	{
		this.dateHelper = dateHelper;
	}
	
	/**
	 * Compares each button's poll_news_option tag, set by getAsView, with option. For option 2,
	 * every button tagged otherwise is unchecked and the matching one keeps its state.
	 */
	public void UncheckExcept(int option)
	{
		for(int i=0; i < radioButtons.size(); i++)
		{
			if(option != (Integer)radioButtons.get(i).getTag(R.id.poll_news_option))
				radioButtons.get(i).setChecked(false);
		}
	}

	public void addOption(int index, int votes, String description)
	{
		PollOption option = new PollOption();
		option.index = index;
		option.votes = votes;
		option.description = description;
		
		options.add(option);
	}
	
	public View getAsView(ActivityBase activity, NewsFragment newsFragment)
	{
		radioButtons = new ArrayList<RadioButton>();

		View pollView = View.inflate(activity, R.layout.poll, null);
		((TextView) pollView.findViewById(R.id.PollDescription)).setText(description);
		
		// Bars are scaled to the largest count, not the total, so the leading option fills its
		// bar: votes of 3 and 6 give a max of 6, and bars half and fully filled.
		int totalVotes = 0;
		int maxVotes = 0;
		for(PollOption option : options)
		{
			totalVotes += option.votes;
			maxVotes = Math.max(option.votes, maxVotes);
		}

		TextView endsDate = (TextView) pollView.findViewById(R.id.PollEndsDate);
		if(endTime.length() == 0)
			endsDate.setVisibility(View.GONE);
		else
			endsDate.setText(activity.getResources().getString(R.string.PollEnds) + " " + endTimeFormatted);
			
		ViewGroup pollOptionView = (ViewGroup) pollView.findViewById(R.id.PollLayout);
		
		
		for(PollOption option : options)
		{
			View optionView = View.inflate(activity, R.layout.pollitem, null);
			RadioButton rb = (RadioButton) optionView.findViewById(R.id.PollRadioButton);
			rb.setTag(R.id.poll_news_id, newsId);
			rb.setTag(R.id.poll_news_option, option.index);
			rb.setOnClickListener(newsFragment);
			radioButtons.add(rb);

			// A locked poll hides the radio buttons here and the vote buttons below, leaving only
			// the results.
			if(locked==true)
				rb.setVisibility(View.GONE);

			TextView optionText = (TextView) optionView.findViewById(R.id.PollOption);
			String descr = option.description;

			// The option matching ownVote is starred, checked and highlighted.
			if(ownVote == option.index)
			{
				descr = "* "+descr;
				rb.setChecked(true);
				optionView.setBackgroundResource(R.drawable.tablelightyellow);
				// simuliere einen klick auf diese rb um die nicht gewählten zu disablen
				newsFragment.onClick(rb);
			}

			optionText.setText(descr);

			ProgressBar bar = (ProgressBar)optionView.findViewById(R.id.PollBar);
			bar.setMinimumHeight(50);
			
			// With no votes at all, a max of 100 and progress 0 show empty bars rather than
			// setting a zero max.
			if(totalVotes > 0)
			{
				bar.setMax(maxVotes);
				bar.setProgress(option.votes);
			}
			else
			{
				bar.setMax(100);
				bar.setProgress(0);
			}
			
			TextView numVotesView = (TextView) optionView.findViewById(R.id.PollNumVotes);
			numVotesView.setText(""+option.votes);
			
			pollOptionView.addView(optionView);
		}
		
		if(locked==true)
			pollView.findViewById(R.id.PollButtons).setVisibility(View.GONE);
		
		Button btnVote = (Button) pollView.findViewById(R.id.PollSubmit);
		btnVote.setTag(R.id.poll_news_id, newsId);
		// A positive ownVote means a vote exists, so the button offers to change it.
		if(ownVote > 0)
			btnVote.setText(activity.getResources().getString(R.string.PollVoteChange));
		btnVote.setOnClickListener(newsFragment);
		
		return pollView;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getEndTime() {
		return endTime;
	}
	
	public long getNewsId() {
		return newsId;
	}

	public PollOption getOption(int index)
	{
		return options.get(index);
	}

	public int numOptions()
	{
		return options.size();
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Keeps the raw string for getEndTime and a display form for the view; an empty string clears
	 * both.
	 */
	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
		if(endTime.length()==0)
			endTimeFormatted = "";
		else
			endTimeFormatted = dateHelper.formatAnyDate(endTime, dateHelper.dateFormatWithTime);
	}

	/**
	 * Sets the end time interval days from now, with endTimeFormatted. Zero or a negative
	 * interval clears endTime only; endTimeFormatted is left as it was.
	 */
	public void setEndTimeInDays(int interval)
	{
		if(interval >0)
		{
			// The offset is the fixed text +01:00 in the pattern, not taken from the calendar's
			// time zone. The date is now plus interval days, at the same time of day.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm+01:00", Locale.US);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, interval);
			setEndTime(format.format(cal.getTime()));
			Logging.Write("NEWSPOLL", "enddate: " + endTime);
		}
		else
			endTime = "";
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public void setNewsId(long newsId) {
		this.newsId = newsId;
	}
	
	public void setOwnVote(int ownVote) {
		this.ownVote = ownVote;
	}
	
}
