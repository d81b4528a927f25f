/*
 * Renders one of three manager rankings from lists held in State: the leaderboard (total, last day
 * or a former event), the live score, or the prediction score. The view type comes from the
 * viewtype argument set by newInstance. onCreateView inflates the header and wires the toggle
 * buttons to onClick. onClick re-checks a single toggle and calls Refresh, which clears
 * detailedmanagerid and redraws through renderBoard. Tapping the former-event toggle starts a
 * chooser activity instead; onActivityResult then checks that toggle and asks the
 * ViewSetupLeaderboard to load the chosen day. onResume either adopts the activity's view setup or
 * refreshes.
 */
package de.pelnevan.comuniodroid.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import de.pelnevan.comuniodroid.ActivityChooseFromList;
import de.pelnevan.comuniodroid.ActivityComunio;
import de.pelnevan.comuniodroid.ActivityLiveLineup;
import de.pelnevan.comuniodroid.AnalyticsWrapper;
import de.pelnevan.comuniodroid.DialogAlert;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Manager;
import de.pelnevan.comuniodroid.ManagerOnClick;
import de.pelnevan.comuniodroid.OnClickBuyLicense;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.ViewSetupLeaderboard;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.ViewFactory;
import de.pelnevan.comuniodroid.data.FormerEvent;

import java.util.ArrayList;
import java.util.Collections;

public class LeaderboardFragment extends FragmentBase implements View.OnClickListener {
    private final String tag = "LeaderboardFragment";
    /**
     * Reset to -1 by every Refresh; -1 is the value set when no manager id is held.
     */
    public long detailedmanagerid = -1;

    /**
     * Holds R.string.Leaderboard, R.string.LiveScore or R.string.PredictionScore; renderBoard
     * coerces any other value, including 0, to Leaderboard.
     */
    private int viewType = 0;

    /**
     * Refers to one of State's lists, not a copy, so the in-place sort in renderBoard reorders the
     * shared State list itself.
     */
    public ArrayList<Manager> managers = null;
    /**
     * Header string used when no event name replaces it.
     */
    private int headerResId = 0;

    /**
     * Set only in onCreateView; every view lookup in this class goes through it, so it must be
     * non-null before renderBoard, onClick or onActivityResult run.
     */
    private View rootView = null;
    private LinearLayout contentWrapper = null;

    public LeaderboardFragment() {
        fragment_tag = R.id.NavLeaderboard;
    }

    /**
     * The view type travels in the arguments bundle so that a fragment recreated by the system
     * keeps it; onCreateView reads it back.
     */
    public static LeaderboardFragment newInstance(int viewType) {
        Bundle args = new Bundle();
        args.putInt("viewtype", viewType);
        LeaderboardFragment f = new LeaderboardFragment();
        f.setArguments(args);
        return f;
    }

    private void renderBoard() {
        // An unknown type, such as 0 from a bundle without the key, falls back to the total
        // leaderboard.
        if (viewType != R.string.Leaderboard
                && viewType != R.string.LiveScore
                && viewType != R.string.PredictionScore) {
            viewType = R.string.Leaderboard;
        }

        contentWrapper = rootView.findViewById(R.id.ScrollContentWrapper);
        ActivityBase mActivity = (ActivityBase) getActivity();

        // Without an attached activity or with a layout lacking the wrapper, nothing is drawn and
        // the old rows stay.
        if ((mActivity == null) || (contentWrapper == null)) {
            return;
        }

        ToggleButton button_lastday = rootView.findViewById(R.id.leaderboard_select_lastday);
        ToggleButton button_formerEvent = rootView.findViewById(R.id.leaderboard_select_formerEvent);
        boolean typeFormerDay = false;
        String eventName;
        {
            // An empty latest event name hides the former-event toggle and makes it unclickable.
            String latestEventName = FormerEvent.getLatestEventName(getActivity());
            if (button_formerEvent != null) {
                button_formerEvent.setClickable(latestEventName.length() > 0);
                button_formerEvent.setVisibility((latestEventName.length() > 0) ? View.VISIBLE : View.GONE);
                // A checked toggle holds the event name chosen in onActivityResult; an unchecked
                // one is reset to the latest event name, which then also feeds the last-day
                // header.
                if (button_formerEvent.isChecked()) {
                    eventName = button_formerEvent.getText().toString();
                    typeFormerDay = true;
                } else {
                    eventName = latestEventName;
                    button_formerEvent.setText(latestEventName);
                    button_formerEvent.setTextOn(latestEventName);
                    button_formerEvent.setTextOff(latestEventName);
                }
            } else {
                eventName = latestEventName;
            }
        }

        // onClick and onActivityResult leave at most one selector toggle checked, so typeLastDay
        // and typeFormerDay are never both true.
        boolean typeLastDay = ((button_lastday != null) && (button_lastday.isChecked()));

        TextView infotext = contentWrapper.findViewById(R.id.Text3);

        // Picks the State list for the type. The former-event list replaces the total list only in
        // leaderboard mode, and only the leaderboard adds the top ad view.
        switch (viewType) {
            case R.string.Leaderboard: {
                if (typeFormerDay) {
                    this.managers = State.leaderboardFormer;
                } else {
                    this.managers = State.leaderboardTotal;
                }
                headerResId = R.string.Leaderboard;
                if (infotext != null) {
                    infotext.setVisibility(View.VISIBLE);
                }
                mActivity.CreateAdView(contentWrapper);

            }
            break;
            case R.string.LiveScore: {
                this.managers = State.leaderboardLive;
                headerResId = R.string.LiveScore;
            }
            break;
            case R.string.PredictionScore: {
                this.managers = State.leaderboardPrediction;
                headerResId = R.string.PredictionScore;
                if (infotext != null) {
                    infotext.setVisibility(View.GONE);
                }
            }
            break;
        }

        // State may not have loaded this list yet; returning here leaves the previously drawn rows
        // in place.
        if (managers == null) {
            return;
        }

        TextView header = contentWrapper.findViewById(R.id.TextHeader);
        if (header != null) {
            // Example: with last day checked and a latest event name of length greater than zero,
            // that name becomes the header; with an empty name the type's header string is shown
            // instead.
            if ((typeFormerDay || typeLastDay) && eventName.length() > 0) {
                header.setText(eventName);
            } else {
                header.setText(headerResId);
            }
        }

        // Without a dedicated item container, keep the first two children of the wrapper
        LinearLayout vg = contentWrapper.findViewById(R.id.Leaderboard_items);
        // Index of the first manager row within vg. Two fixed children are kept when rows are
        // added straight to the wrapper, and none otherwise.
        int start;
        if (vg != null) {
            vg.removeAllViews();
            start = 0;
        } else {
            vg = contentWrapper;
            while (vg.getChildCount() > 2) {
                vg.removeViewAt(vg.getChildCount() - 1);
            }
            start = 2;
        }

        // Sorting is in place. The total view orders by points, then team value; the last-day and
        // former-event views order by last-day points first.
        if (viewType == R.string.Leaderboard) {
            if (!typeFormerDay && !typeLastDay) {
                // Sort according to points
                Collections.sort(managers, (o1, o2) -> compareByPoints(o1, o2));
            } else {
                // Sort according to last-day-points
                Collections.sort(managers, (o1, o2) -> compareByLastday(o1, o2));
            }
        } else {
            // Live and prediction views remove the total/last-day/former-event selector buttons.
            if (rootView.findViewById(R.id.leaderboard_select) != null) {
                ((ViewGroup) rootView.findViewById(R.id.leaderboard_select)).removeAllViews();
            }
        }

        int count = (managers == null) ? 0 : managers.size();

        FragmentActivity context = getActivity();
        int offset = 0;
        // Without the live-points license, the live view starts with a buy row. offset counts that
        // row so the indexes passed to ManagerOnClick still match the rows' positions in vg.
        if (!State.licenseLivePoints() && viewType == R.string.LiveScore) {
            Button buyButton;
            LinearLayout ll = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 7 dp converted to pixels for the screen density, for example 14 px at density 2.
            int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            params.setMargins(p, 0, p, 0);
            ll.setLayoutParams(params);
            ll.setBackgroundResource(R.drawable.tabledark);
            ll.addView(ViewFactory.createTextView(context, 14, R.string.buyButtonLastPoints, 0));
            buyButton = new Button(context);
            buyButton.setText(R.string.buy);
            buyButton.setOnClickListener(new OnClickBuyLicense(context));
            ll.addView(buyButton);

            vg.addView(ll);
            offset++;
        }

        // The live lineup info block is shown only during a running game day for accounts with
        // matchday subs. Otherwise it is explicitly hidden so it does not remain visible from an
        // earlier render.
        if (viewType == R.string.LiveScore
                && State.playingSchedule.gamedayIsRunning
                && State.accountHasMatchdaySubs()) {
            ViewGroup layout = rootView.findViewById(R.id.LiveLineupInfo);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                View button = layout.findViewById(R.id.ButtonLiveLineupInfo);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogAlert.defaultDialog(mActivity,
                                mActivity.getResources().getString(R.string.LineupLiveInfoHeader),
                                mActivity.getResources().getString(R.string.LineupLiveInfoLong),
                                false).show();
                    }
                });
            }
        } else {
            ViewGroup layout = rootView.findViewById(R.id.LiveLineupInfo);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }

        for (int i = 0; i < count; i++) {

            Manager manager = managers.get(i);
            View wrapper;

            if (viewType == R.string.PredictionScore) {
                wrapper = manager.getAsPredictionItemLayout(context);
            } else {
                wrapper = manager.getAsBoardItemLayout(context, !typeFormerDay);
            }

            if (wrapper != null) {
                View additionalLayout = wrapper.findViewById(R.id.ColorSwitch);
                TextView position = additionalLayout.findViewById(R.id.BoardPosition);
                // Positions are 1-based in sorted order: i = 0 shows "1.".
                position.setText(((i + 1) + "."));

                if (viewType == R.string.LiveScore) {
                    // Licensed live view shows total plus live points. For example, points 50 with
                    // livepoints "7" gives "57 (+7)", with "-3" gives "47 (-3)", and with an
                    // unparsable or null value gives "50 -".
                    if (State.licenseLivePoints()) {
                        TextView points = additionalLayout.findViewById(R.id.PlayerPoints);
                        int pointsInt = manager.points;
                        String pStr;
                        try {
                            int livepointsInt = Integer.parseInt(manager.livepoints);
                            pointsInt += livepointsInt;
                            if (livepointsInt >= 0) {
                                pStr = "" + pointsInt + " (+" + livepointsInt + ")";
                            } else {
                                pStr = "" + pointsInt + " (" + livepointsInt + ")";
                            }
                        } catch (Exception e) {
                            pStr = "" + pointsInt + " -";
                        }
                        points.setText(pStr);
                    } else {
                        TextView points = additionalLayout.findViewById(R.id.PlayerPoints);
                        points.setText("?");
                    }
                }

                // Rows are striped by index; the account's own row is then overridden with the
                // yellow background after being added.
                if (i % 2 == 0) {
                    additionalLayout.setBackgroundResource(R.drawable.tablelight);
                } else {
                    additionalLayout.setBackgroundResource(R.drawable.tabledark);
                }
                vg.addView(wrapper);
                if (manager.userid == State.accountInfo.getComid()) {
                    additionalLayout.setBackgroundResource(R.drawable.tablelightyellow);
                }
                // In live mode, the account's own row during a running game day with matchday subs
                // opens the live lineup and breaks out. Every other live row falls through into
                // the Leaderboard case and gets a ManagerOnClick like leaderboard rows. Prediction
                // rows get no click handler.
                switch (viewType) {
                    case R.string.LiveScore: {
                        if (State.playingSchedule.gamedayIsRunning
                                && State.accountHasMatchdaySubs()
                                && manager.userid == State.accountInfo.getComid()) {
                            TextView name = wrapper.findViewById(R.id.PlayerName);
                            if (name != null) {
                                name.setCompoundDrawablePadding(5);
                                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.shape_live_bullet, 0);
                            }
                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getActivity(), ActivityLiveLineup.class);
                                    startActivity(intent);
                                }
                            };

                            additionalLayout.setOnClickListener(listener);

                            break;
                        }
                    }
                    case R.string.Leaderboard: {
                        // Example of the index: rows added to the wrapper itself (start 2) behind
                        // a buy row (offset 1) give the first manager 0 + 2 + 1 = 3, when every
                        // earlier row was added.
                        ManagerOnClick listener = new ManagerOnClick(
                                this,
                                vg,
                                manager,
                                i + start + offset,
                                (viewType == R.string.LiveScore),
                                (viewType == R.string.Leaderboard && (typeLastDay || typeFormerDay)),
                                (typeLastDay || viewType == R.string.LiveScore));
                        // In last-day mode the listener is tied to the latest event id.
                        if (typeLastDay) {
                            listener.SetEventId(FormerEvent.getLatestEventId());
                        }
                        additionalLayout.setOnClickListener(listener);
                    }
                    break;
                    case R.string.PredictionScore:
                        break;
                }
            }
        }

        // The live view ends with a tappable banner that opens an external store page; the other
        // views end with a bottom ad view.
        if (viewType == R.string.LiveScore) {
            if (context != null) {

                View sofascore = context.getLayoutInflater().inflate(R.layout.sofascore, null);

                View img2 = sofascore.findViewById(R.id.SofascoreImage);
                if (img2 != null) {
                    img2.setOnClickListener(v -> openSofascore(context, v));
                }

                vg.addView(sofascore);
            }
        } else {
            ((ActivityBase) getActivity()).CreateAdViewBottom(vg);
        }
    }

    /**
     * Descending by last-day points, with ties broken by total points and then team value, both
     * descending. Example: 30 last-day and 200 points ranks above 30 last-day and 180 points.
     */
    private static int compareByLastday(Manager o1, Manager o2) {
        if (o1.lastdayPoints < o2.lastdayPoints)
            return 1;
        else if (o1.lastdayPoints > o2.lastdayPoints)
            return -1;
        else {
            if (o1.points < o2.points)
                return 1;
            else if (o1.points > o2.points)
                return -1;
            else {
                if (o1.teamvalue < o2.teamvalue)
                    return 1;
                else if (o1.teamvalue > o2.teamvalue)
                    return -1;
                else
                    return 0;
            }
        }
    }

    /**
     * Descending by points, then team value; managers equal in both keep their existing relative
     * order because Collections.sort is stable.
     */
    private static int compareByPoints(Manager o1, Manager o2) {
        if (o1.points < o2.points)
            return 1;
        else if (o1.points > o2.points)
            return -1;
        else {
            if (o1.teamvalue < o2.teamvalue)
                return 1;
            else if (o1.teamvalue > o2.teamvalue)
                return -1;
            else
                return 0;
        }
    }

    /**
     * Records the click with analytics and the local log, then hands the link to whatever app
     * handles a view intent.
     */
    private void openSofascore(FragmentActivity context, View v) {
        String url = "https://play.google.com/store/apps/details?id=com.sofascore.results&referrer=utm_source%3DComunio%26utm_campaign%3DComunio";
        AnalyticsWrapper.logExternalWebClick(context, url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Logging.Write(tag, "click sofascore");
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    @Override
    public void Refresh() {
        // Every redraw starts with the id cleared back to -1.
        detailedmanagerid = -1;
        renderBoard();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK comes from the chooser started in onClick. The chosen index (-1 if missing)
        // selects the event name shown on the toggle, and the view setup loads that day. Any other
        // result, such as the user cancelling, falls back to the total view through onClick.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            ToggleButton button_total = rootView.findViewById(R.id.leaderboard_select_total);
            ToggleButton button_lastday = rootView.findViewById(R.id.leaderboard_select_lastday);
            ToggleButton button_formerEvent = rootView.findViewById(R.id.leaderboard_select_formerEvent);


            button_total.setChecked(false);
            button_lastday.setChecked(false);
            button_formerEvent.setChecked(true);

            int choiceNumber = data.getIntExtra("choiceNumber", -1);
            String eventName = FormerEvent.getEventName(choiceNumber, getActivity());

            button_formerEvent.setText(eventName);
            if (viewSetup != null) {
                ((ViewSetupLeaderboard) viewSetup).LoadFormerDay((ActivityBase) getActivity(), choiceNumber);
            }
        } else {
            onClick(rootView.findViewById(R.id.leaderboard_select_total));
        }
    }

    @Override
    public void onClick(View v) {
        ToggleButton button_total = rootView.findViewById(R.id.leaderboard_select_total);
        ToggleButton button_lastday = rootView.findViewById(R.id.leaderboard_select_lastday);
        ToggleButton button_formerEvent = rootView.findViewById(R.id.leaderboard_select_formerEvent);

        // Select "FormerEvent" and prompt for which event
        if (v.getId() == R.id.leaderboard_select_formerEvent) {

            Intent intent = new Intent(getActivity(), ActivityChooseFromList.class);
            intent.putExtra("choices", 3);
            intent.putExtra("custom", FormerEvent.getFormerEventNames(getActivity()));
            this.startActivityForResult(intent, 0);
        }
        // Normal behaviour of ToggleButton if it isn't "FormerEvent"
        else {
            // Everything is unchecked first and only the tapped toggle is checked again, which
            // keeps at most one selection active.
            button_total.setChecked(false);
            button_lastday.setChecked(false);
            if (button_formerEvent != null) {
                button_formerEvent.setChecked(false);
            }

            if (v.getId() == R.id.leaderboard_select_total) {
                button_total.setChecked(true);
            } else if (v.getId() == R.id.leaderboard_select_lastday) {
                button_lastday.setChecked(true);
            } else if (v.getId() == R.id.leaderboard_select_formerEvent) {
                button_formerEvent.setChecked(true);
            }

            // contentWrapper may not be cached yet if renderBoard has not reached the lookup; then
            // it is looked up here, and the method gives up without refreshing if the layout lacks
            // it.
            if (contentWrapper == null) {
                contentWrapper = rootView.findViewById(R.id.ScrollContentWrapper);
                if (contentWrapper == null) {
                    return;
                }
            }
            // Old rows are cleared before Refresh redraws with the new selection.
            LinearLayout vg = contentWrapper.findViewById(R.id.Leaderboard_items);
            if (vg != null) {
                vg.removeAllViews();
            }
            Refresh();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Per-view state is reset because the fragment instance can outlive its view, and stale
        // references would point at the old hierarchy.
        managers = null;
        headerResId = 0;
        contentWrapper = null;
        rootView = null;
        final Bundle arguments = getArguments();
        viewType = arguments.getInt("viewtype");

        // The prediction header has no selector toggles, so only the other types wire them. Total
        // starts checked, and the former-event toggle is optional in the layout.
        if (viewType == R.string.PredictionScore) {
            rootView = inflater.inflate(R.layout.predboardheader, container, false);
        } else {
            rootView = inflater.inflate(R.layout.boardheader, container, false);
            ToggleButton tb = rootView.findViewById(R.id.leaderboard_select_total);
            tb.setOnClickListener(this);
            tb.setChecked(true);
            tb = rootView.findViewById(R.id.leaderboard_select_lastday);
            tb.setOnClickListener(this);
            tb = rootView.findViewById(R.id.leaderboard_select_formerEvent);
            if (tb != null) {
                tb.setOnClickListener(this);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume only adopts the activity's ViewSetupLeaderboard, without refreshing; if
        // the activity holds another setup, it navigates to the leaderboard instead. Later resumes
        // refresh, except in the prediction view when LoadIfNeeded returns true, which skips the
        // refresh.
        if (viewSetup == null) {
            if (getActivity() != null && getActivity() instanceof ActivityComunio) {
                ActivityComunio activity = ((ActivityComunio) getActivity());
                if (activity.getViewSetup() != null && activity.getViewSetup() instanceof ViewSetupLeaderboard) {
                    viewSetup = activity.getViewSetup();
                } else {
                    activity.navigateTo(R.id.NavLeaderboard);
                }
            }
        } else {
            if (R.string.PredictionScore == viewType && viewSetup.LoadIfNeeded((ActivityBase) getActivity())) {
            } else {
                Refresh();
            }
        }
    }
}
