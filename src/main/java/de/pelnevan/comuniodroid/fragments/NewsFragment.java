/*
 * Shows a news feed and a form for posting news, with optional polls and, for pro players, a
 * choice of recipient. Refresh rebuilds the scroll container from shared State: an announcement,
 * status notifications, a rating prompt, an ad, a notice about a temporary plus account, then each
 * news entry with its poll and extra layout. The floating button swaps the feed for the add-news
 * form, and static listeners hold the fragment or activity only through weak references. Poll
 * option rows are numbered through a view tag that the watchers and the remove listener keep in
 * step with each row's position. Drafts survive onPause in the "AddNews" preferences.
 */
package de.pelnevan.comuniodroid.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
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

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.AccountInfo;
import de.pelnevan.comuniodroid.AsyncUserAction;
import de.pelnevan.comuniodroid.ComNewsEntry;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.DialogMessage;
import de.pelnevan.comuniodroid.DomainInfo;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.data.NewsPoll;
import de.pelnevan.comuniodroid.data.StatusNotification;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewsFragment extends FragmentBase implements View.OnClickListener {

    /**
     * Highest announcement number the user has closed; loaded from "localPreferences" in
     * onCreateView and written back when the close button is pressed.
     */
    private int lastAnnouncement = 0;
    private final String logTag = "NewsFragment";
    private final DateHelper dateHelper = new DateHelper();
    /**
     * Option chosen for each poll, keyed by news id; Refresh seeds every poll with option 1, and
     * the radio buttons in onClick overwrite it before a vote is sent.
     */
    private LongSparseArray<Integer> pollOptionSelections = new LongSparseArray<>();
    /**
     * Poll duration in days as set by the plus and minus buttons; 0 is shown as a poll that never
     * ends.
     */
    private int pollEndDays = 0;
    /**
     * Non-null only while the add-news form is built; onPause uses it to decide whether there is a
     * draft to save, then resets it.
     */
    private ViewGroup addNewsView = null;

    public NewsFragment() {
        fragment_tag = R.id.NavNews;
    }

    /**
     * Loads the team managers (if not yet known) and fills the recipient spinner with them
     */
    public static class GetOwners extends AsyncTaskBase {
        /**
         * Held weakly, so the task does not keep the spinner alive; onPostExecute simply returns
         * if it has been collected.
         */
        WeakReference<Spinner> spinnerRef;
        final int selectedPosition;

        /**
         * Constructor of the GetOwners class
         *
         * @param activity required reference to the calling activity
         * @param spinner  spinner to fill with the manager names
         */
        public GetOwners(ActivityBase activity, Spinner spinner) {
            super(activity);
            this.spinnerRef = new WeakReference<>(spinner);
            selectedPosition = 0;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Managers are fetched only once; after that the cached State.managers list is reused
            // by later tasks and by SubmitCancelListener.
            if (State.managers == null) {
                ComunioParser.GetTeamMembers();
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void onPostExecute(Void result) {
            Context activity = getActivity();
            Spinner spinner = spinnerRef.get();

            // The activity or spinner may be gone by the time the background work ends, in which
            // case nothing is filled.
            if (activity == null) return;
            if (spinner == null) return;

            // Index 0 is always the community entry, so spinner position n maps to State.managers
            // index n-1; SubmitCancelListener relies on this offset.
            List<String> managerNames = new ArrayList<>();
            managerNames.add(activity.getString(R.string.Community));

            if (State.managers != null) {
                for (int i = 0; i < State.managers.size(); i++) {
                    managerNames.add(State.managers.get(i).name);
                }
            }

            // Set the spinner options to the list of team managers
            ArrayAdapter adapter = new ArrayAdapter<>(activity, R.layout.admin_spinner_item, managerNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // Guards setSelection against a position beyond the item count; with only the
            // community entry the count is 1 and position 0 still fits.
            if (selectedPosition < spinner.getCount()) {
                spinner.setSelection(selectedPosition);
            }
        }
    }

    /**
     * createAddNewsView
     * Creates the view for adding a news entry. Called when the add button is clicked; the
     * headline and text entered before are restored from the preferences, so they are not lost
     * when the view gets paused
     * @return the view for adding a news entry
     */
    private ViewGroup createAddNewsView() {
        ActivityBase activity = (ActivityBase) getActivity();
        if (activity == null) return null;

        // The container is passed only so the form gets matching layout params; attachToRoot is
        // false and the caller adds the view after clearing the container.
        addNewsView = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.addnews, (ViewGroup)activity.findViewById(R.id.ScrollContentWrapper), false);

        AccountInfo accountInfo = State.accountInfo;
        // Only pro players see the recipient choice; for others the layout is hidden and the
        // unfilled spinner makes SubmitCancelListener post to the community.
        if (accountInfo != null && accountInfo.proPlayer) {
            new GetOwners((ActivityBase)getActivity(), (Spinner)addNewsView.findViewById(R.id.recipientSpinner)).execute();
        } else {
            addNewsView.findViewById(R.id.RecipientLayout).setVisibility(View.GONE);
        }

        ((EditText)addNewsView.findViewById(R.id.PollDescription)).addTextChangedListener(new PollDescriptionWatcher(this));

        Button submitButton = addNewsView.findViewById(R.id.ButtonSubmitNews);
        Button cancelButton = addNewsView.findViewById(R.id.ButtonCancel);
        submitButton.setOnClickListener(new SubmitCancelListener(this));
        cancelButton.setOnClickListener(new SubmitCancelListener(this));

        addNewsView.findViewById(R.id.PollEndsMinus).setOnClickListener(new PollEndsClickListener(this));
        addNewsView.findViewById(R.id.PollEndsPlus).setOnClickListener(new PollEndsClickListener(this));

        SharedPreferences sharedPreferences = activity.getSharedPreferences("AddNews", Context.MODE_PRIVATE);
        // The flag is set by the cancel path of SubmitCancelListener, so cancelling also discards
        // the saved headline and text before they are restored below.
        if (activity.userData.getBoolean("asyncActionSuccess", false)) {
            // the news was posted; clear the location keeping the news entry data
            sharedPreferences.edit().putString("headline", "").apply();
            sharedPreferences.edit().putString("newstext", "").apply();
            activity.userData.remove("asyncActionSuccess");
        }

        ((TextView)addNewsView.findViewById(R.id.NewsHeadline)).setText(sharedPreferences.getString("headline", ""));
        ((TextView)addNewsView.findViewById(R.id.NewsText)).setText(sharedPreferences.getString("newstext", ""));

        return addNewsView;
    }

    /**
     * Refresh
     * Updates the contents of this fragment
     */
    @Override
    public void Refresh() {
        ActivityBase activity = (ActivityBase)getActivity();
        if (activity == null) return;

        LinearLayout newsLayout = activity.findViewById(R.id.ScrollContentWrapper); // get a reference to the LinearLayout with id ScrollContentWrapper
        if (newsLayout == null) return;

        newsLayout.removeAllViews();

        View fab = activity.findViewById(R.id.fab);
        if (fab != null) fab.setVisibility(View.VISIBLE);

        if (State.accountInfo != null) {
            // The announcement shows only if its number beats both the global and the locally
            // stored last number and its text is non-empty; for example stored 4, global 3 and
            // account 5 shows it, and closing it stores 5 so it stays hidden.
            if (State.accountInfo.getAnnounceNum() > Math.max(State.lastAnnouncement, lastAnnouncement) && State.accountInfo.getAnnounceText().length() > 0) {
                // announcement layout
                View announcement = activity.getLayoutInflater().inflate(R.layout.announcement, null);
                ((TextView)announcement.findViewById(R.id.AnnouncementText)).setText(State.accountInfo.getAnnounceText());
                announcement.findViewById(R.id.buttonCloseAnnouncement).setOnClickListener(this);
                newsLayout.addView(announcement);
            }

            // notifications
            DomainInfo domainInfo = new DomainInfo();
            // Status notifications are added straight into the news container, using the image
            // location derived from the account's domain.
            new StatusNotification(activity).get(newsLayout, domainInfo.imageLocation(State.accountInfo.getDomain()));
        }

        ComdroidApplication app = activity.getApp();
        if (app != null && app.showAskForRating()) {
            // ask for app store rating
            View view = activity.getLayoutInflater().inflate(R.layout.askforrating, null);
            view.findViewById(R.id.buttonCloseAskForRating).setOnClickListener(this);
            view.findViewById(R.id.buttonRating).setOnClickListener(this);
            newsLayout.addView(view);
        }

        if (adEnabled)
            activity.CreateAdView(newsLayout);

        // Plus account temporary
        if (State.accountIsPlusTemporary() && State.accountInfo != null && State.accountInfo.getRegisteredDate() != null) {
            // A temporary plus account ends 30 days after registration, or 14 days for event
            // accounts; the computed end date is shown as a local news entry dated now, with its
            // comment area hidden.
            int days = 30;
            if (State.accountIsEvent()) days = 14;
            Date end = DateHelper.addDays(State.accountInfo.getRegisteredDate(), days);
            String endStr = this.dateHelper.formatDate(end, this.dateHelper.dateFormatWithYear);

            ComNewsEntry temporaryPlus = new ComNewsEntry(this.dateHelper);
            temporaryPlus.setPoster("Computer");
            temporaryPlus.setHeadline(activity.getString(R.string.PlusPlayerTempEnd, endStr));
            Date currentDate = Calendar.getInstance().getTime();
            temporaryPlus.setDate(this.dateHelper.formatDate(currentDate, this.dateHelper.dateFormatWithTime));
            View temporaryPlusLayout = temporaryPlus.getAsNewsLayout(activity, 0);
            temporaryPlusLayout.findViewById(R.id.NewsCommentLayout).setVisibility(View.GONE);
            newsLayout.addView(temporaryPlusLayout);
        }

        // Each news entry is followed by its poll, if any, and then its optional extra layout, so
        // the order in the container matches State.comNews.
        if (State.comNews != null) {
            for (int i = 0; i < State.comNews.size(); i++) {
                newsLayout.addView(State.comNews.get(i).getAsNewsLayout(activity, i));

                // poll of this news entry
                NewsPoll newsPoll = State.comNews.elementAt(i).getPoll();
                if (newsPoll != null) {
                    // Seeding option 1 means a vote without touching any radio button sends option
                    // 1; calling Refresh again resets earlier choices.
                    pollOptionSelections.put(newsPoll.getNewsId(), 1);
                    newsLayout.addView(newsPoll.getAsView(activity, this));
                }

                // extra layout of this news entry
                ViewGroup newsExtraLayout = State.comNews.get(i).getNewsExtraLayout(activity);

                // newsExtraLayout may be null
                if (newsExtraLayout != null)
                    newsLayout.addView(newsExtraLayout);
            }
        }
    }

    @Override
    public void onClick(View view) {
        final ActivityBase activity = (ActivityBase) getActivity();
        if (activity == null) return;

        // Poll radio buttons carry both the option and the news id tags, whereas the vote button
        // carries only the news id, so this check must come first to tell them apart.
        Object tagNewsOption = view.getTag(R.id.poll_news_option);
        if (tagNewsOption != null) {
            if (((RadioButton)view).isChecked()) {
                long pollId = (Long) view.getTag(R.id.poll_news_id);
                int option = (Integer) view.getTag(R.id.poll_news_option);
                pollOptionSelections.put(pollId, option);
                Logging.Write(logTag, "change to option " + option + " on news " + pollId);

                //Uncheck all other selections for this poll
                if (State.comNews == null)
                    return;

                // Several polls can share a news id only through this lookup; every matching poll
                // is told to keep just the chosen option checked.
                for (int i = 0; i < State.comNews.size(); i++) {
                    NewsPoll newsPoll = State.comNews.elementAt(i).getPoll();
                    if(newsPoll != null && newsPoll.getNewsId() == pollId) {
                        newsPoll.UncheckExcept(option);
                    }
                }
            }
            return;
        }

        Object tagNewsId = view.getTag(R.id.poll_news_id);
        if (tagNewsId != null) {
            long pollId = (Long)view.getTag(R.id.poll_news_id);
            // The option comes from the map filled by Refresh and the radio buttons, not from the
            // views, so the choice survives until the vote button is pressed.
            int selectedOption = pollOptionSelections.get(pollId);
            Logging.Write(logTag, "vote for option " + selectedOption + " on news " + pollId);

            // Post the vote
            AsyncUserAction task = new AsyncUserAction(activity, 21, pollId, selectedOption);
            task.SetFinishParent(false);
            task.execute();
            return;
        }

        // Closing keeps the larger of the stored number and the current announcement number, so an
        // older announcement can never lower it.
        if (view.getId() == R.id.buttonCloseAnnouncement) {
            // closing the announcement; remember the newest announcement number
            if (State.accountInfo != null && State.accountInfo.getAnnounceNum() > lastAnnouncement) {
                lastAnnouncement = State.accountInfo.getAnnounceNum();
            }

            SharedPreferences sharedPreferences = activity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt("lastAnnouncement", lastAnnouncement).apply();
            View v = activity.findViewById(R.id.Announcement);
            if (v != null) v.setVisibility(View.GONE);
        } else if (view.getId() == R.id.buttonCloseAskForRating || view.getId() == R.id.buttonRating) {
            ComdroidApplication app = activity.getApp();
            if (app != null) {
                // app store rating request
                app.setHasAskedForRating(true);
                app.setShowAskForRating(false);
            }

            View v = activity.findViewById(R.id.AskForRating);
            if (v != null) v.setVisibility(View.GONE);

            if (view.getId() == R.id.buttonRating) {
                new TrackedLinkStarter(activity, "https://play.google.com/store/apps/details?id=YOUR_APP_ID", -1).click();
                activity.analytics.logCustomEvent("Rating", "RatingAccepted");
            } else {
                activity.analytics.logCustomEvent("Rating", "RatingDismissed");
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only an empty default layout is inflated here; its content is filled later by Refresh or
        // by the add-news form.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.defaultview, container, false);

        ActivityBase activity = (ActivityBase)getActivity();
        View fab = null;

        if (activity != null) {
            fab = getActivity().findViewById(R.id.fab);

            SharedPreferences sharedPreferences = activity.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
            // Restores the last closed announcement number so that Refresh does not show an
            // already closed announcement again after a restart.
            lastAnnouncement = sharedPreferences.getInt("lastAnnouncement", 0);
        }

        if (fab != null)
            fab.setOnClickListener(new AddNewsOpenListener(this));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        ActivityBase activity = (ActivityBase)getActivity();
        if (activity == null) return;

        // Nothing is saved when the form was never opened or was already cleared by an earlier
        // pause.
        if (addNewsView == null) return;

        SharedPreferences sharedPreferences = activity.getSharedPreferences("AddNews", Context.MODE_PRIVATE);

        // The headline and text are stored separately and read back by createAddNewsView, which
        // empties them first when the asyncActionSuccess flag is set.
        sharedPreferences.edit().putString("headline", ((TextView)addNewsView.findViewById(R.id.NewsHeadline)).getText().toString()).apply();
        sharedPreferences.edit().putString("newstext", ((TextView)addNewsView.findViewById(R.id.NewsText)).getText().toString()).apply();

        LinearLayout newsLayout = activity.findViewById(R.id.ScrollContentWrapper); // get a reference to the LinearLayout with id ScrollContentWrapper
        newsLayout.removeAllViews();
        // Clearing the reference makes the next press of the floating button inflate a fresh form
        // rather than reuse this one.
        addNewsView = null;
    }

    /**
     * Opens the add-news form: hides the floating button and replaces the whole feed with a newly
     * built form.
     */
    private static class AddNewsOpenListener implements View.OnClickListener {
        private WeakReference<NewsFragment> fragmentRef;

        private AddNewsOpenListener(NewsFragment newsFragment) {
            fragmentRef = new WeakReference<>(newsFragment);
        }

        @Override
        public void onClick(View view) {
            if (fragmentRef.get() == null) return;

            ActivityBase activity = (ActivityBase) fragmentRef.get().getActivity();
            if (activity == null) return;

            // Without the floating button the form is not opened at all, since the button is what
            // the feed shows again after Refresh.
            final View v = activity.findViewById(R.id.fab);
            if (v == null) return;
            v.setVisibility(View.GONE);

            ViewGroup newsLayout = activity.findViewById(R.id.ScrollContentWrapper);
            View newsView = fragmentRef.get().createAddNewsView();
            if (newsLayout != null && newsView != null) {
                newsView.setVisibility(View.VISIBLE);
                newsLayout.removeAllViews(); // ensure that no other views are currently displayed

                newsLayout.addView(newsView);
            }
        }
    }

    /**
     * Handles both submit and cancel: cancel flags the draft for clearing and returns to the feed,
     * and submit posts either to the community with an optional poll or privately to one manager.
     */
    private static class SubmitCancelListener implements View.OnClickListener {
        private WeakReference<NewsFragment> fragmentRef;

        private SubmitCancelListener(NewsFragment newsFragment) {
            fragmentRef = new WeakReference<>(newsFragment);
        }

        @Override
        public void onClick(View view) {
            NewsFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            ActivityBase activity = (ActivityBase)fragment.getActivity();
            if (activity == null) return;

            ViewGroup addNewsLayout = activity.findViewById(R.id.AddNewsLayout); // get a reference to the layout with id AddNewsLayout
            if (addNewsLayout == null) return;

            // Cancel always passes the check below, whereas submit needs both headline and text to
            // be non-empty, or else a dialog reports the missing field.
            boolean submit = view.getId() == R.id.ButtonSubmitNews;

            TextView headline = addNewsLayout.findViewById(R.id.NewsHeadline);
            TextView newstext = addNewsLayout.findViewById(R.id.NewsText);
            String headline_str = headline.getText().toString();
            String newstext_str = newstext.getText().toString();

            if (!submit || (headline_str.length() > 0 && newstext_str.length() > 0)) {
                if (submit) {
                    LinearLayout pollOptions = addNewsLayout.findViewById(R.id.PollOptions);
                    EditText pollDescription = addNewsLayout.findViewById(R.id.PollDescription);

                    // Options with empty text are skipped and the rest are numbered from 1 without
                    // gaps; rows "A", "", "B", "" become option 1 "A" and option 2 "B".
                    int validPollOptionCounter = 1;
                    // A poll is built only if at least one option row exists and the description
                    // is non-empty; otherwise the news is posted without a poll.
                    if(pollOptions.getChildCount() <= 0 || pollDescription.getText().length() <= 0) {
                        pollOptions = null;
                    }

                    NewsPoll poll = null;
                    if (pollOptions != null) {
                        poll = new NewsPoll(new DateHelper());
                        poll.setDescription(pollDescription.getText().toString());
                        poll.setEndTimeInDays(fragment.pollEndDays);

                        for(int i = 0; i < pollOptions.getChildCount(); i+=1) {
                            ViewGroup option = (ViewGroup) pollOptions.getChildAt(i);

                            EditText optionDescription = option.findViewById(R.id.PollOption);

                            if(optionDescription.getText().length() > 0) {
                                poll.addOption(validPollOptionCounter, 0, optionDescription.getText().toString());
                                validPollOptionCounter += 1;
                            }
                        }
                    }

                    Spinner spinner = addNewsLayout.findViewById(R.id.recipientSpinner);
                    int selectedPosition = spinner.getSelectedItemPosition();

                    AsyncUserAction action = null;
                    // Position 0 is the community, and -1 occurs when the spinner has no items, as
                    // for users whose recipient list was never filled; both post public news, and
                    // only this path passes the poll.
                    if (selectedPosition <= 0) {
                        action = new AsyncUserAction(activity, 13, headline_str, newstext_str, poll);
                    } else {
                        // the first spinner entry is the community; the others are the managers
                        selectedPosition--;
                        // A position that no longer fits the manager list leaves the action null,
                        // so nothing is sent.
                        if (State.managers != null && selectedPosition < State.managers.size()) {
                            String recipientId = State.managers.get(selectedPosition).userid + "";
                            action = new AsyncUserAction(activity, 22, headline_str, newstext_str, recipientId);
                        }
                    }

                    if (action != null) {
                        action.SetFinishParent(false);
                        action.execute();
                    }
                } else {
                    // Setting this flag makes the next createAddNewsView empty the saved headline
                    // and text; Refresh then shows the feed instead of the form.
                    activity.userData.putBoolean("asyncActionSuccess", true);
                    fragment.Refresh();
                }
            } else {
                DialogMessage.showDialog(activity, activity.getString(R.string.NewsFieldMissing));
            }
        }
    }

    /**
     * Keeps one empty row at the end of the poll options: typing into the last row appends a new
     * row with its own watcher and remove listener.
     */
    private static class PollOptionWatcher implements TextWatcher {
        private WeakReference<NewsFragment> fragmentRef;
        private WeakReference<ViewGroup> groupRef;

        private PollOptionWatcher(NewsFragment newsFragment, ViewGroup viewGroup) {
            fragmentRef = new WeakReference<>(newsFragment);
            groupRef = new WeakReference<ViewGroup>(viewGroup);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // View group this TextWatcher is watching
            ViewGroup v = groupRef.get();
            if(v == null) return;

            // Get the acting Fragment
            NewsFragment fragment = fragmentRef.get();
            if(fragment == null) return;

            // And the corresponding activity
            ActivityBase activity = (ActivityBase) fragment.getActivity();
            if(activity == null) return;

            // Get the whole poll options list layout
            LinearLayout pollOptions = activity.findViewById(R.id.PollOptions);
            if (pollOptions == null) return;

            // In case of a non-empty poll option and this being the last currently situated
            // option: Add a new option layout
            if (editable.length() > 0 && pollOptions.getChildCount() == (Integer) v.getTag(R.id.poll_news_option) + 1) {
                // A row is added only when the edited row is the last; with rows tagged 0 and 1,
                // typing into row 1 gives count 2 == 1+1 and adds a row tagged 2, while typing
                // into row 0 adds nothing.
                ViewGroup newOption = (ViewGroup) View.inflate(activity, R.layout.pollitemadd, null);

                // Increment the amount of poll options - the previous amount equals the next position
                newOption.setTag(R.id.poll_news_option, pollOptions.getChildCount());

                // Perform the graphical drawing
                pollOptions.addView(newOption);

                // And define the watcher and the remove listener for the new poll option
                EditText editText = newOption.findViewById(R.id.PollOption);
                editText.addTextChangedListener(new PollOptionWatcher(fragment, newOption));
                View removeOptionButton = newOption.findViewById(R.id.PollRemoveOption);
                removeOptionButton.setOnClickListener(new PollOptionRemoveListener(fragment, newOption));
            }
        }
    }

    /**
     * Adds the first option row when a poll description is typed and drops every row when the
     * description is cleared, so options exist only alongside a description.
     */
    private static class PollDescriptionWatcher implements TextWatcher {
        private WeakReference<NewsFragment> fragmentRef;
        private WeakReference<ActivityBase> activityRef;

        private PollDescriptionWatcher(NewsFragment newsFragment) {
            fragmentRef = new WeakReference<>(newsFragment);
            // The activity is captured when the form is built, so later edits use that activity
            // even after the fragment is detached.
            activityRef = new WeakReference<>((ActivityBase)newsFragment.getActivity());
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(activityRef.get() == null) return;
            if(fragmentRef.get() == null) return;

            View addNewsLayout = activityRef.get().findViewById(R.id.AddNewsLayout);
            LinearLayout pollOptions = addNewsLayout.findViewById(R.id.PollOptions);

            // Only the first character typed into an empty options list adds a row, tagged 0;
            // later rows come from PollOptionWatcher.
            if (editable.length() > 0 && pollOptions.getChildCount() == 0) {
                ViewGroup newOption;
                newOption = (ViewGroup) View.inflate(activityRef.get(), R.layout.pollitemadd, null);
                newOption.setTag(R.id.poll_news_option, 0);

                pollOptions.addView(newOption);

                EditText editText = newOption.findViewById(R.id.PollOption);
                editText.addTextChangedListener(new PollOptionWatcher(fragmentRef.get(), newOption));

                View removeOptionButton = newOption.findViewById(R.id.PollRemoveOption);
                removeOptionButton.setOnClickListener(new PollOptionRemoveListener(fragmentRef.get(), newOption));
            }

            if (editable.length() == 0) {
                // Poll Description changed to 0; delete all PollOptions
                pollOptions.removeAllViews();
            }
        }
    }

    /**
     * Removes one poll option row and renumbers the rows after it, but never removes the last row,
     * so an empty input row always remains.
     */
    private static class PollOptionRemoveListener implements View.OnClickListener {
        private WeakReference<ActivityBase> activityRef = null;
        private WeakReference<ViewGroup> groupRef;

        private PollOptionRemoveListener(NewsFragment fragment, ViewGroup optionView) {
            groupRef = new WeakReference<>(optionView);

            ActivityBase activity = (ActivityBase) fragment.getActivity();
            if (activity == null) return;

            activityRef = new WeakReference<>(activity);
        }


        @Override
        public void onClick(View view) {
            ActivityBase activity = activityRef.get();
            if (activity == null) return;
            LinearLayout pollOptions = activity.findViewById(R.id.PollOptions);
            ViewGroup option = groupRef.get();
            if (option == null || pollOptions == null) return;

            // With a single row, removing it would leave no place to type, so only its text is
            // cleared.
            if (pollOptions.getChildCount() == 1) {
                // simply remove the content
                View vg = pollOptions.getChildAt(0);
                EditText et = vg.findViewById(R.id.PollOption);
                et.setText("");
                return;
            }

            // The last row is the spare input row, so it is only emptied; its tag equals the row
            // count minus one.
            if ((Integer)option.getTag(R.id.poll_news_option)+1 == pollOptions.getChildCount()) {
                // this is the last item on the poll options; set text to empty string
                EditText et = option.findViewById(R.id.PollOption);
                et.setText("");
                return;
            }

            // Removing a middle row shifts the later rows down, so each remaining row is retagged
            // with its new index to keep the tag equal to its position.
            for(int i = 0; i < pollOptions.getChildCount(); i+=1) {
                ViewGroup child = (ViewGroup) pollOptions.getChildAt(i);

                if(child == option) {
                    // this is the item to remove
                    pollOptions.removeViewAt(i);
                    // After removal the next row sits at the same index, so stepping back makes
                    // the loop visit and retag it; removing tag 1 from 0..3 leaves tags 0, 1, 2.
                    i -= 1;
                } else {
                    // an item between two others was deleted; the old tags are wrong now
                    child.setTag(R.id.poll_news_option, i);
                }
            }
        }
    }

    /**
     * Adjusts the fragment's poll duration with the plus and minus buttons and shows it as a day
     * count or as a poll that never ends.
     */
    private static class PollEndsClickListener implements View.OnClickListener {
        WeakReference<NewsFragment> fragmentRef;

        private PollEndsClickListener(NewsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View view) {
            boolean plus = (view.getId() == R.id.PollEndsPlus);

            NewsFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            final ActivityBase activity = (ActivityBase) fragment.getActivity();
            if (activity == null) return;

            View addNewsLayout = activity.findViewById(R.id.AddNewsLayout);
            if (addNewsLayout == null) return;

            if (plus) {
                // The check is made before adding, so from 30 one more press gives 31 and the
                // value stays within 0 to 31.
                if (fragment.pollEndDays <= 30) {
                    fragment.pollEndDays += 1;
                }
            } else {
                if (fragment.pollEndDays > 0) {
                    fragment.pollEndDays -= 1;
                }
            }

            // The plural resource gets the day count both to choose the form and to fill it, for
            // example 1 versus 5 days.
            if (fragment.pollEndDays > 0) {
                ((TextView) addNewsLayout.findViewById(R.id.PollEndsDate)).setText(
                        activity.getResources().getQuantityString(R.plurals.PollEndsDays, fragment.pollEndDays, fragment.pollEndDays));
            } else {
                ((TextView) addNewsLayout.findViewById(R.id.PollEndsDate)).setText(
                        activity.getResources().getString(R.string.PollEndsNever));
            }
        }
    }
}
