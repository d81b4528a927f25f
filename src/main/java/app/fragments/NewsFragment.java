/*
 * Shows the news tab: a stream of announcement, status, rating, ad-free offer, banner, sync hint,
 * message and poll cards, plus a compose form for posting news with an optional poll. onCreateView
 * inflates the tab and loads the stored announcement count, and onContentReady rebuilds the stream
 * on each call. Tapping the compose overlay swaps the stream for the form built by buildForm. The
 * form's static listeners reach the fragment through weak references, share its durationDays and
 * selectedOptions fields, and add or remove poll option rows by the index tag each row carries.
 * onPause saves the draft headline and body in the "AddNews" preferences and empties the stream,
 * and buildForm restores them unless a flag in the activity's adRequestBundle tells it to clear
 * them.
 */
package app.fragments;

import account.AccountInfo;
import account.AsyncUserAction;
import account.DomainSettings;
import account.MessageDialogFragment;
import account.NewsEntry;

import app.bookmaker.PollWidget;
import app.bookmaker.StatusNotifications;
import app.bookmaker.TrackedLinkStarter;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.DateFormats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.pelnevan.comuniodroid.ActivityBuyLicense;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * news
 */

public class NewsFragment extends BaseFragment implements View.OnClickListener
{

	private final String logTag = "NewsFragment";

	private final DateFormats dateFormatter = new DateFormats();

	/**
	 * Pending count at which the announcement card was last closed; onCreateView loads it from the
	 * "lastAnnouncement" preference and onClick raises it, so the card stays hidden until the
	 * count grows past it.
	 */
	private int lastAnnouncementId = 0;

	/** duration of a new poll in days */
	private int durationDays = 0;

	/**
	 * Maps poll id to the chosen option index; onContentReady seeds each shown poll with option 1,
	 * radio clicks overwrite it, and the vote button reads it.
	 */
	private LongSparseArray selectedOptions = new LongSparseArray<Integer>();
	/**
	 * Root of the compose form while it is shown; buildForm sets it and onPause clears it, and
	 * onPause skips saving the draft while it is null.
	 */
	private ViewGroup form                 = null;

	/**
	 * ctor
	 */
	public NewsFragment()
	{
		super();
		this.pageIndex = R.id.menu_news;
	}

	/**
	 * create news input form
	 */
	private ViewGroup buildForm()
	{
		// Returns null without an activity, and AnnouncementCloseListener then leaves the stream
		// as it is.
		final BaseAdActivity activity = (BaseAdActivity) getActivity();
		if (activity == null)
		{
			return null;
		}

		// Inflated unattached so the caller decides where the form goes; the field keeps it for
		// onPause.
		this.form = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.post_news, (ViewGroup) activity.findViewById(R.id.newsCard), false);
		AccountInfo acc = AppSession.currentUser;
		// Only accounts flagged proPlayer get the team spinner, filled later by SpinnerLoadTask;
		// others have that section hidden, and an unfilled spinner gives no position above 0, so
		// SubmitClickListener posts public news.
		if (acc != null && acc.proPlayer)
		{
			final SpinnerLoadTask spinTask = new SpinnerLoadTask(
					(BaseAdActivity) getActivity(),
					(Spinner) this.form.findViewById(R.id.addNewsForPlayerSpinner)
			);
			spinTask.execute2();
		}
		else
		{
			final View allowPlayerCard = this.form.findViewById(R.id.newsProThemeExtra);
			allowPlayerCard.setVisibility(View.GONE);
		}

		final View submitButton      = this.form.findViewById(R.id.newsSubmitButton);
		final View cancelButton      = this.form.findViewById(R.id.newsCancelButton);

		((EditText) this.form.findViewById(R.id.addNewsPollTitle)).addTextChangedListener(new NewItemWatcher(this));
		((Button) submitButton).setOnClickListener(new SubmitClickListener(this));
		((Button) cancelButton).setOnClickListener(new SubmitClickListener(this));

		// Both duration buttons share one listener type, which tells them apart by view id.
		this.form.findViewById(R.id.addNewsDurationLess).setOnClickListener(new DurationClickListener(this));
		this.form.findViewById(R.id.addNewsDurationMore).setOnClickListener(new DurationClickListener(this));

		final SharedPreferences preferences = activity.getSharedPreferences("AddNews", Context.MODE_PRIVATE);
		// SubmitClickListener sets this flag on cancel, so the stored draft is wiped once here;
		// removing the flag afterwards stops every later form from opening empty.
		if (activity.adRequestBundle.getBoolean("asyncActionSuccess", false))
		{
			preferences.edit().putString("headline", "").apply();
			preferences.edit().putString("newstext", "").apply();
			activity.adRequestBundle.remove("asyncActionSuccess");
		}

		((TextView) this.form.findViewById(R.id.addNewsHeadline)).setText(
				preferences.getString("headline", "")
		);
		((TextView) this.form.findViewById(R.id.addNewsData)).setText(
				preferences.getString("newstext", "")
		);

		return this.form;
	}

	/**
	 * saves the typed news and clears the form
	 */
	@Override
	public void onPause()
	{
		// Each draft text is saved with its own apply call; the stream is then emptied and form
		// dropped, so the next onContentReady or overlay tap starts afresh.
		super.onPause();

		final BaseAdActivity activity = (BaseAdActivity) getActivity();
		if (activity == null)
		{
			return;
		}

		if (this.form == null)
		{
			return;
		}

		final SharedPreferences preferences = activity.getSharedPreferences("AddNews", Context.MODE_PRIVATE);
		preferences.edit().putString("headline", ((TextView) this.form.findViewById(R.id.addNewsHeadline)).getText().toString()).apply();
		preferences.edit().putString("newstext", ((TextView) this.form.findViewById(R.id.addNewsData)).getText().toString()).apply();
		final ViewGroup newsStream = (ViewGroup) activity.findViewById(R.id.newsCard);
		newsStream.removeAllViews();
		this.form = null;
	}

	/**
	 * Rebuilds the stream in a fixed order: announcement, domain status notices, rating request,
	 * ad-free offer, banner, sync hint, then an entry, optional poll and optional footer for each
	 * pending message. Because the stream is emptied first, calling it again, as the cancel button
	 * does, also discards the compose form.
	 */
	@Override
	public void onContentReady()
	{

		final BaseAdActivity activity = (BaseAdActivity) getActivity();
		if (activity == null)
		{
			return;
		}

		final LinearLayout stream = (LinearLayout)activity.findViewById(R.id.newsCard);
		if (stream == null)
		{
			return;
		}


		stream.removeAllViews();

		NewsEntry n;


		final View newsOverlay = activity.findViewById(R.id.compose_overlay);
		if (newsOverlay != null)
		{
			// AnnouncementCloseListener hides this overlay when the form opens, so each rebuild
			// shows it again.
			newsOverlay.setVisibility(View.VISIBLE);
		}

		if (AppSession.currentUser != null)
		{
			// announcement card
			final int pendingItems = AppSession.currentUser.getPendingCount();
			// Shown only when the pending count exceeds both AppSession.selectedPage and the
			// stored close count and the note is not empty; a stored count of 5 and a pending
			// count of 7 shows it when selectedPage is below 7, and closing stores 7, so it
			// returns only at 8.
			if (pendingItems > Math.max(AppSession.selectedPage, this.lastAnnouncementId) && AppSession.currentUser.getNote().length() > 0)
			{
				View announcementCard = activity.getLayoutInflater().inflate(R.layout.news_entry_announcement, null);
				TextView t = (TextView) announcementCard.findViewById(R.id.newsBody);
				t.setText(AppSession.currentUser.getNote());
				announcementCard.findViewById(R.id.newsAnnouncementClose).setOnClickListener(this);
				stream.addView(announcementCard);
			}

			final DomainSettings domain = new DomainSettings();
			final StatusNotifications statusNotifications = new StatusNotifications(activity);
			// Status notices are picked by the suffix derived from the user's domain.
			final String domainSuffix = domain.getDomainSuffix(AppSession.currentUser.getDomain());

			statusNotifications.displayForDomain(stream, domainSuffix);
		}

		ComdroidApplication app = activity.getComdroidApplication();
		// Both buttons of the rating card route to this fragment's onClick.
		if (null != app && app.shouldShowAskForRating())
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			View askForRating = inflater.inflate(R.layout.news_entry_ask_for_rating, null);
			askForRating.findViewById(R.id.newsAskForRatingCancel).setOnClickListener(this);
			askForRating.findViewById(R.id.newsAskForRatingOK).setOnClickListener(this);
			stream.addView(askForRating);
		}

		// The ad-free offer needs the application's flag, a beta user and an online session
		// together.
		if (null != app && app.shouldShowAdFreeAnnouncement() && AppSession.isBetaUser() && !AppSession.isOffline())
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			View freeAnnouncement = inflater.inflate(R.layout.news_entry_free_announcement, null);
			freeAnnouncement.findViewById(R.id.newsAdFreeAnnouncementClose).setOnClickListener(this);
			freeAnnouncement.findViewById(R.id.newsAdFreeAnnouncementGet).setOnClickListener(this);
			stream.addView(freeAnnouncement);
		}

		// reloadRequired comes from BaseFragment; a large banner with overlay is used when
		// allowed, otherwise the default banner.
		if (this.reloadRequired)
		{
			if (BaseAdActivity.shouldShowLargeBannerAd(activity, true)) {
				activity.addBannerAndOverlay(stream, 1);
			}
			else
			{
				activity.addDefaultBanner(stream);
			}
		}

		// hint about the next computer sync
		if (AppSession.isFreeAccess() && AppSession.currentUser != null && AppSession.currentUser.getLastSync() != null)
		{

			// next computer sync is due 14 or 30 days after the last one
			final Date nextSync = DateFormats.addDays(AppSession.currentUser.getLastSync(), AppSession.hasActiveSession() ? 14 : 30);
			// With an active session, a last sync ten days ago gives a date four days ahead;
			// without one the gap is 30 days, so twenty days ahead.
			final String nextSyncDate = this.dateFormatter.formatDate(nextSync, this.dateFormatter.dateFormat);
			n = new NewsEntry(dateFormatter);
			n.setPoster("Computer");
			n.setHeadline(activity.getString(R.string.nextSyncMsg, nextSyncDate));
			// The entry is dated now, and its arrow is hidden because it opens nothing.
			n.setDate(this.dateFormatter.formatDate(Calendar.getInstance().getTime(), this.dateFormatter.dayMonthTimeFormat));

			View newsV = n.createView(activity, 0, stream);
			(newsV.findViewById(R.id.newsArrow)).setVisibility(View.GONE);
			stream.addView(newsV);
		}

		// display messages
		if (AppSession.pendingMessages != null)
		{ // may be null when offline
			// The index j goes to createView, and each message adds its entry, then its poll, then
			// its footer, so that order holds on screen.
			for (int j = 0; j < AppSession.pendingMessages.size(); j++)
			{
				View oneEntry = AppSession.pendingMessages.get(j).createView(activity, j, stream);
				stream.addView(oneEntry);

				PollWidget poll = AppSession.pendingMessages.elementAt(j).getThread();
				if (null != poll)
				{
					// Option 1 is the default, so pressing vote before choosing sends option 1.
					this.selectedOptions.put(poll.getPollId(), 1);
					// The fragment is passed as listener, so radio buttons and the vote button
					// land in onClick.
					final View pollView = poll.createView(activity, this);
					stream.addView(pollView);
				}

				final View footerView = AppSession.pendingMessages.get(j).createFooterView(activity);
				if (null != footerView)
				{
					stream.addView(footerView);
				}
			}
		}
	}

	/**
	 * on option selected
	 */
	@Override
	public void onClick(View v)
	{
		// Dispatches on view tags first and ids second: radio buttons carry both a pollOptionIndex
		// and a pollId tag, so the option test must come before the vote-button test, which relies
		// on pollId alone.
		final BaseAdActivity activity = (BaseAdActivity) getActivity();
		if (activity == null)
		{
			return;
		}

		if (v.getTag(R.id.pollOptionIndex) != null)
		{
			// poll option selected
			if (((RadioButton) v).isChecked())
			{
				// The poll id comes from the radio's own tag, so one listener serves every poll.
				final Long msgId = (Long) v.getTag(R.id.pollId);
				int option = (Integer) v.getTag(R.id.pollOptionIndex);
				this.selectedOptions.put(msgId, option);

				Logging.Write(this.logTag, "change to option " + option + " on news " + msgId);

				if (AppSession.pendingMessages == null)
				{ // may be null when offline
					return;
				}

				// Each poll with this id unchecks its other options, keeping a single radio
				// checked per poll.
				for (int i = 0; i < AppSession.pendingMessages.size(); i++)
				{
					PollWidget poll = AppSession.pendingMessages.elementAt(i).getThread();
					if (poll != null && poll.getPollId() == msgId)
					{
						poll.uncheckOthers(option);
					}
				}
			}
		}
		else if (v.getTag(R.id.pollId) != null)
		{
			// vote button
			Long pollId = (Long) v.getTag(R.id.pollId);
			// Reads the option stored by the last radio click, or the default 1 set in
			// onContentReady.
			int optionId = (Integer) this.selectedOptions.get(pollId);

			Logging.Write(this.logTag, "vote for option " + optionId + " on news " + pollId);

			// action 21: vote in a poll
			AsyncUserAction pollVote = new AsyncUserAction(
					activity,
					21,
					pollId,
					optionId
			);
			// Keeps the activity open after a successful vote.
			pollVote.setFinishOnSuccess(false);
			pollVote.execute();
		}
		else if (v.getId() == R.id.newsAnnouncementClose)
		{
			AccountInfo acc = AppSession.currentUser;
			// Only raises the stored count, never lowers it; the value is saved so onCreateView
			// restores it next time.
			if (acc != null && acc.getPendingCount() > this.lastAnnouncementId)
			{
				this.lastAnnouncementId = AppSession.currentUser.getPendingCount();
			}

			final SharedPreferences prefs = activity.getSharedPreferences(
					"localPreferences",
					Context.MODE_PRIVATE
			);
			prefs.edit().putInt("lastAnnouncement", this.lastAnnouncementId).apply();

			// The card is hidden rather than removed; the next rebuild applies the count check
			// again.
			final View announcementCard = activity.findViewById(R.id.newsAnnouncementCard);
			if (announcementCard != null)
			{
				announcementCard.setVisibility(View.GONE);
			}
		}
		else if (v.getId() == R.id.newsAskForRatingOK || v.getId() == R.id.newsAskForRatingCancel)
		{
			// setup that we showed a dialog already
			ComdroidApplication app = activity.getComdroidApplication();
			// Either button records that the request was made and turns showing it off.
			if (null != app)
			{
				app.setHasAskedForRating(true);
				app.setShowAskForRating(false);
			}

			// find widget and consequently remove it from the view hierarchy
			View askForRating = activity.findViewById(R.id.newsEntryAskForRatingCard);
			if (null != askForRating)
			{
				askForRating.setVisibility(View.GONE);
			}

			if (v.getId() == R.id.newsAskForRatingOK)
			{
				// send user away to leave a rating
				String url = "https://play.google.com/store/apps/details?id=example.newsapp";
				// Opens the store page through TrackedLinkStarter and records acceptance; the else
				// branch records dismissal instead.
				new TrackedLinkStarter(activity, url, -1).start();
				activity.services.trackCustomEvent("Rating", "RatingAccepted");
			}
			else
			{
				activity.services.trackCustomEvent("Rating", "RatingDismissed");
			}
		}
		else if (v.getId() == R.id.newsAdFreeAnnouncementClose
					|| v.getId() == R.id.newsAdFreeAnnouncementGet
				)
		{
			// Both buttons mark the offer shown and hide the view with id adBanner; only the Get
			// button opens the licence purchase screen.
			ComdroidApplication app = activity.getComdroidApplication();
			if (null != app)
			{
				app.markAdFreeAnnouncementShown();
			}

			final View defaultAd = activity.findViewById(R.id.adBanner);
			if (null != defaultAd)
			{
				defaultAd.setVisibility(View.GONE);
			}

			if (v.getId() == R.id.newsAdFreeAnnouncementGet)
			{
				this.startActivity(new Intent(activity, ActivityBuyLicense.class));
			}
		}
	}

	/**
	 * get fragment
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
	)
	{
		// The layout is inflated unattached; the activity's preferences supply lastAnnouncementId
		// before onContentReady compares against it.
		final ViewGroup newContainer = (ViewGroup) inflater.inflate(
				R.layout.tab_news,
				container,
				false
		);
		final BaseAdActivity activity = (BaseAdActivity) getActivity();
		View composeView = null;

		if (activity != null)
		{
			// compose_overlay is part of the container inflated above, which is not attached to
			// the activity yet.
			composeView = newContainer.findViewById(R.id.compose_overlay);
			final SharedPreferences pref = activity.getSharedPreferences(
					"localPreferences",
					Context.MODE_PRIVATE
			);
			this.lastAnnouncementId = pref.getInt("lastAnnouncement", 0);
		}
		if (composeView != null)
		{
			// Tapping the overlay opens the compose form.
			composeView.setOnClickListener(new AnnouncementCloseListener(this));
		}

		return newContainer;
	}

	/**
	 * open the field to input news on click
	 */
	private static class AnnouncementCloseListener implements View.OnClickListener
	{
		/**
		 * Weak so the listener held by the view does not keep the fragment reachable.
		 */
		private WeakReference fragmentRef = null;

		private AnnouncementCloseListener(NewsFragment fragment)
		{
			this.fragmentRef = new WeakReference(fragment);
		}

		@Override
		public void onClick(View v)
		{
			// Each step stops quietly if the fragment, its activity or the overlay is gone.
			if (this.fragmentRef.get() == null)
			{
				return;
			}

			final BaseAdActivity activity = (BaseAdActivity) ((NewsFragment) this.fragmentRef.get()).getActivity();
			if (activity == null)
			{
				return;
			}

			final View composeView = activity.findViewById(R.id.compose_overlay);
			if (composeView == null)
			{
				return;
			}

			composeView.setVisibility(View.GONE);
			final ViewGroup newsStream = (ViewGroup) activity.findViewById(R.id.newsCard);
			// buildForm runs on each tap, so the draft is reloaded from preferences and the new
			// form replaces whatever the stream held.
			final View newsEntry = ((NewsFragment) this.fragmentRef.get()).buildForm();
			if (newsStream != null && newsEntry != null)
			{
				newsEntry.setVisibility(View.VISIBLE);
				newsStream.removeAllViews();
				newsStream.addView(newsEntry);
			}
		}
	}

	/**
	 * loads the team names into the target spinner
	 */
	public static class SpinnerLoadTask extends ActivityFragmentTask
	{

		/** the target */
		@SuppressWarnings("rawtypes")
		WeakReference spinnerRef = null;

		/** default teams selection */
		final int selectedIndex = 0;

		/**
		 * creates new task
		 *
		 * @param _activity the activity
		 * @param _widget the spinner to fill
		 */
		public SpinnerLoadTask(BaseAdActivity _activity, Spinner _widget)
		{
			super(_activity);
			// Weak so a task finishing after the form is gone does not hold the spinner.
			this.spinnerRef = new WeakReference(_widget);
		}

		/**
		 * async load
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			// Fetches only while AppSession.teamNames is null, so an already loaded list is
			// reused.
			if (AppSession.teamNames == null)
			{
				ComdroidApi.fetchTeamMembers();
			}

			return null;
		}

		@Override
		protected void onPreExecute()
		{
		}

		/**
		 * populate spinner
		 */
		@Override
		protected void onPostExecute(Void dataToLoad)
		{
			// Does nothing if the activity or spinner has gone while loading.
			Context activity = this.getActivity();
			Spinner spin = (Spinner) this.spinnerRef.get();
			if (activity == null || spin == null)
			{
				return;
			}

			ArrayList<String> spinnerArray = new ArrayList<>();
			// The generic entry sits at position 0, which SubmitClickListener treats as public
			// news; manager i appears at position i + 1.
			spinnerArray.add(activity.getString(R.string.teamSelectionGeneric));

			if (AppSession.teamNames != null)
			{
				for (int i = 0; i < AppSession.teamNames.size(); i++)
				{
					spinnerArray.add(AppSession.teamNames.get(i).managerName);
				}
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
					activity,
					R.layout.spinner_entry,
					spinnerArray
			);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(spinnerArrayAdapter);

			// The list holds at least the generic entry, so index 0 is always in range here.
			if (this.selectedIndex < spin.getCount())
			{
				spin.setSelection(this.selectedIndex);
			}
		}
	}

	/**
	 * action listener for submit buttons
	 */
	private static class SubmitClickListener implements View.OnClickListener
	{

		/** target object */
		private WeakReference<NewsFragment> fragmentRef = null;

		/**
		 * ctor
		 *
		 * @param target
		 *            the target object
		 */
		private SubmitClickListener(NewsFragment target)
		{
			this.fragmentRef = new WeakReference<>(target);
		}

		/**
		 * on click
		 *
		 * @param relativeButton
		 *            the original click source button
		 */
		@Override
		public void onClick(View relativeButton)
		{
			// Serves both the submit and the cancel button, told apart by the clicked view's id.
			NewsFragment fragment = this.fragmentRef.get();
			if (fragment == null)
			{
				return;
			}

			final BaseAdActivity activity = (BaseAdActivity) fragment.getActivity();
			if (activity == null)
			{
				return;
			}

			// Looks up the form by id newsEntry in the activity; without it the click does
			// nothing.
			final ViewGroup newsEntry = (ViewGroup) activity.findViewById(R.id.newsEntry);
			if (newsEntry == null)
			{
				return;
			}

			final boolean isCommitButton = (relativeButton.getId() == R.id.newsSubmitButton);
			final TextView messageHeadline = (TextView) newsEntry.findViewById(R.id.addNewsHeadline);
			final TextView messageBody     = (TextView) newsEntry.findViewById(R.id.addNewsData);

			final String headline = messageHeadline.getText().toString();
			final String text     = messageBody.getText().toString();

			// Submitting needs both a headline and a body; if either is empty a dialog is shown
			// and nothing is sent. Cancel skips this check.
			if (isCommitButton && (headline.length() == 0 || text.length() == 0))
			{
				MessageDialogFragment.showDialog(activity, activity.getString(R.string.sorry_no_message));
				return;
			}

			// Cancel sets the flag that makes the next buildForm clear the saved draft, then
			// rebuilds the stream, which removes the form.
			if (!isCommitButton)
			{
				// cancel button clicked
				activity.adRequestBundle.putBoolean("asyncActionSuccess",true);
				fragment.onContentReady();
			    return;
			}

			final LinearLayout pollContainer = (LinearLayout) newsEntry.findViewById(R.id.addNewsPollBox);
			final EditText pollTitle = (EditText) newsEntry.findViewById(R.id.addNewsPollTitle);

			PollWidget poll = null;
			// A poll is attached only when there is at least one option row and a title.
			if (pollContainer.getChildCount() > 0 && pollTitle.getText().length() > 0)
			{
				poll = new PollWidget(new DateFormats());
				poll.setTitle(pollTitle.getText().toString());
				// A duration of 0 is passed unchanged; the form shows that case with its
				// no-duration text.
				poll.setEndDateOffset(fragment.durationDays);
				// empty options are skipped, the others are numbered from 1
				int optionNumber = 1;
				for (int i = 0; i < pollContainer.getChildCount(); i++)
				{
					ViewGroup option = (ViewGroup) pollContainer.getChildAt(i);
					final EditText optionData = (EditText) option.findViewById(R.id.pollOptionValue);
					if (optionData.getText().length() > 0)
					{
						// With rows "A", "" and "B" the options are added as 1 "A" and 2 "B"; the
						// second argument is 0 for every option.
						poll.addOption(optionNumber, 0, optionData.getText().toString());
						optionNumber++;
					}
				}
			}

			final Spinner teamSelection = (Spinner) newsEntry.findViewById(R.id.addNewsForPlayerSpinner);
			AsyncUserAction addEntry = null;
			final int item = teamSelection.getSelectedItemPosition();

			// Position 0 or no selection posts public news with the poll; a team position maps to
			// teamNames index item - 1 and posts without the poll.
			if (item > 0)
			{
				final int mgr = item - 1;
				if (AppSession.teamNames != null && mgr < AppSession.teamNames.size())
				{

					// The team's previousRank, made into a string, is the third argument of the
					// action.
					final String filenameId = "" + AppSession.teamNames.get(mgr).previousRank;
					// action 22: news for a single team
					addEntry = new AsyncUserAction(
						activity,
						22,
						headline,
						text,
						filenameId
					);
				}
			}
			else
			{
				// action 13: public news
				addEntry = new AsyncUserAction(
					activity,
					13,
					headline,
					text,
					poll
				);
			}

			// addEntry stays null when the team position lies beyond the loaded list, and then
			// nothing is sent.
			if (addEntry != null)
			{
				addEntry.setFinishOnSuccess(false);
				addEntry.execute();
			}
		}

	}

	/**
	 * adds the first option widget once the poll title gets text and removes all options when the
	 * poll title is emptied
	 */
	private static class NewItemWatcher implements TextWatcher
	{

		/** reference to target object */
		private WeakReference fragmentRef = null;
		/** reference to the activity */
		private WeakReference activityRef = null;

		/**
		 * ctor
		 *
		 * @param fragment
		 *            the fragment object
		 */
		private NewItemWatcher(NewsFragment fragment)
		{
			this.fragmentRef = new WeakReference(fragment);
			// The activity is captured once, when buildForm creates this watcher.
			this.activityRef = new WeakReference((BaseAdActivity) fragment.getActivity());
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if (this.activityRef.get() == null || this.fragmentRef.get() == null)
			{
				return;
			}

			final BaseAdActivity activity = (BaseAdActivity) this.activityRef.get();
			final View inputFormCard = activity.findViewById(R.id.newsEntry);
			final LinearLayout pollContainer = (LinearLayout) inputFormCard.findViewById(R.id.addNewsPollBox);
			// The first character typed into the poll title adds option row 0 with its own watcher
			// and remove button; later characters add nothing because the box is no longer empty.
			if (s.length() > 0 && pollContainer.getChildCount() == 0)
			{
				ViewGroup newChild = (ViewGroup) View.inflate((Context) this.activityRef.get(), R.layout.add_poll_entry, null);
				newChild.setTag(R.id.pollOptionIndex, 0);
				pollContainer.addView(newChild);
				((EditText) newChild.findViewById(R.id.pollOptionValue))
						.addTextChangedListener(new OptionWatcher( (NewsFragment) this.fragmentRef.get(), newChild));
				newChild.findViewById(R.id.pollOptionDeleteButton).setOnClickListener(
						new OptionRemoveListener( (NewsFragment) this.fragmentRef.get(), newChild ) );
			}

			// Emptying the title drops every option row, so SubmitClickListener then builds no
			// poll.
			if (s.length() == 0)
			{
				pollContainer.removeAllViews();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	/**
	 * duration input modifier clicks
	 */
	private static class DurationClickListener implements View.OnClickListener
	{

		/** reference to target object */
		WeakReference fragmentRef = null;

		/**
		 * ctor
		 *
		 * @param fragment
		 *            the fragment object
		 */
		private DurationClickListener(NewsFragment fragment)
		{
			this.fragmentRef = new WeakReference(fragment);
		}

		@Override
		public void onClick(View v)
		{
			// Decided by view id; any view other than the more button decreases.
			boolean increase = (v.getId() == R.id.addNewsDurationMore);

			NewsFragment fragment = (NewsFragment) this.fragmentRef.get();
			if (fragment == null)
			{
				return;
			}

			final BaseAdActivity activity = (BaseAdActivity) fragment.getActivity();
			if (activity == null)
			{
				return;
			}

			final View inputFormCard = activity.findViewById(R.id.newsEntry);
			if (inputFormCard == null)
			{
				return;
			}

			if (increase)
			{
				// Keeps the value between 0 and 31: at 30 one more step gives 31, and at 31 this
				// test fails.
				if (fragment.durationDays <= 30)
				{
					fragment.durationDays++;
				}
			}
			else
			{ // decrease
				if (fragment.durationDays > 0)
				{
					fragment.durationDays--;
				}
			}

			// 0 shows the no-duration text; other values pick the plural form for that count.
			if (fragment.durationDays > 0)
			{
				((TextView) inputFormCard.findViewById(R.id.addNewsDurationValue)).setText(
						activity.getResources().getQuantityString(
								R.plurals.addNewsDaysValue,
								fragment.durationDays,
								fragment.durationDays
						)
				);
			}
			else
			{
				((TextView) inputFormCard.findViewById(R.id.addNewsDurationValue)).setText(
						activity.getResources().getString(R.string.addNewsNoDurationValue));
			}
		}
	}

	/**
	 * options watcher
	 */
	private static class OptionWatcher implements TextWatcher
	{

		/** reference to target object */
		private WeakReference fragmentRef = null;
		/** reference to target object */
		private WeakReference groupRef = null;

		/**
		 * ctor
		 *
		 * @param fragment
		 *            the fragment object
		 * @param container
		 *            the entry group container
		 */
		private OptionWatcher(NewsFragment fragment, ViewGroup container)
		{
			this.fragmentRef = new WeakReference(fragment);
			this.groupRef    = new WeakReference(container);
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Weak references let a removed row be collected together with its watcher.
			ViewGroup container = (ViewGroup) this.groupRef.get();
			if (container != null && this.fragmentRef.get() != null)
			{
				final BaseAdActivity activity = (BaseAdActivity) ((NewsFragment) this.fragmentRef.get()).getActivity();
				if (activity == null)
				{
					return;
				}

				LinearLayout pollContainer = (LinearLayout) activity.findViewById(R.id.addNewsPollBox);
				if (pollContainer == null)
				{
					return;
				}

				// A row is added only when the edited row is the last one and has text: with rows
				// tagged 0 and 1, typing in row 1 while the box holds 2 rows adds row 2, while
				// typing in row 0 adds nothing, so the list grows one row at a time.
				if (s.length() > 0
						&& pollContainer.getChildCount() == (Integer) container.getTag(R.id.pollOptionIndex) + 1)
				{
					ViewGroup newChild = (ViewGroup) View.inflate(
							activity,
							R.layout.add_poll_entry,
							null
					);
					// The new row's tag equals its position, which the removal listener relies on.
					newChild.setTag(R.id.pollOptionIndex, pollContainer.getChildCount());
					pollContainer.addView(newChild);
					((EditText) newChild.findViewById(R.id.pollOptionValue))
							.addTextChangedListener(new OptionWatcher((NewsFragment) this.fragmentRef.get(), newChild));
					newChild.findViewById(R.id.pollOptionDeleteButton).setOnClickListener(
							new OptionRemoveListener( (NewsFragment) this.fragmentRef.get(), newChild ));
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		/**
		 * watcher method
		 *
		 * @param s
		 *            the string
		 * @param start
		 *            modification start
		 * @param before
		 *            modification value
		 * @param count
		 *            modification value
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	/**
	 * action listener for removal buttons
	 */
	private static class OptionRemoveListener implements View.OnClickListener
	{

		/** target object */
		private WeakReference groupRef = null;

		/** the activity */
		private WeakReference activityRef = null;

		/**
		 * ctor
		 *
		 * @param fragment
		 *            the fragment object
		 * @param target
		 *            the target object
		 */
		private OptionRemoveListener(NewsFragment fragment, ViewGroup target)
		{
			this.groupRef = new WeakReference(target);

			final BaseAdActivity activity = (BaseAdActivity) fragment.getActivity();
			if (activity == null)
			{
				return;
			}

			this.activityRef = new WeakReference(activity);
		}

		@Override
		public void onClick(View v)
		{
			// Clearing instead of removing keeps at least one row, and keeps the last row in place
			// so typing into it again still extends the list.
			final BaseAdActivity activity = (BaseAdActivity) this.activityRef.get();
			if (activity == null)
			{
				return;
			}

			final ViewGroup pollList = (LinearLayout) activity.findViewById(R.id.addNewsPollBox);
			ViewGroup container = (ViewGroup) this.groupRef.get();
			if (container != null && pollList != null)
			{
				// The only row, or the last row, is emptied rather than removed.
				if (pollList.getChildCount() == 1)
				{
					((EditText) pollList.getChildAt(0).findViewById(R.id.pollOptionValue)).setText("");
				}
				else if ((Integer) container.getTag(R.id.pollOptionIndex) + 1 == pollList.getChildCount())
				{
					((EditText) container.findViewById(R.id.pollOptionValue)).setText("");
				}
				else
				{
					// A middle row is removed and the rows after it are retagged with their new
					// positions: with rows tagged 0, 1 and 2, removing row 1 moves row 2 to
					// position 1 and sets its tag to 1.
					for (int j = 0; j < pollList.getChildCount(); j++)
					{
						ViewGroup item = (ViewGroup) pollList.getChildAt(j);
						if (item == container)
						{
							pollList.removeViewAt(j);
							// Stepping back after the removal makes the next pass visit the row
							// that slid into index j.
							j -= 1;
						}
						else
						{
							item.setTag(R.id.pollOptionIndex, j);
						}
					}
				}
			}
		}
	}
}
