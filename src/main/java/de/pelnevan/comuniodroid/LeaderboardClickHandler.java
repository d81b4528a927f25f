/*
 * Expands a manager's lineup inline below the clicked leaderboard row, and collapses it again on a
 * second click. A click builds LoadLeaderboardTask. Its pre-execute step swaps in a new list
 * container showing a progress bar. Its background step takes the lineup from the manager's
 * history, the leaderboard cache or a fetch, and its post-execute step sorts the players and fills
 * the container with rows. The host fragment's lastRefresh holds the previousRank of the manager
 * whose list is open, or -1 after a collapse, and is shared through that fragment by every handler
 * on it.
 */
package de.pelnevan.comuniodroid;

import account.AnalyticsWrapper;
import account.ManagerItem;

import app.fragments.LeaderboardFragment;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.TextViewFactory;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Listener for one manager's leaderboard row; it owns the list container that the task fills below
 * that row.
 */
public class LeaderboardClickHandler implements View.OnClickListener{
    
    /**
     * Holds one past the clicked row's index, so the container lands directly after that row in
     * parentLayout.
     */
    private final int position;
    private final ManagerItem manager;
    /**
     * Null until the first pre-execute step; each click replaces it with a fresh LinearLayout, and
     * onPostExecute fills whichever one is current.
     */
    private LinearLayout listContainer = null;
    private final BaseAdActivity activity;
    private final LinearLayout parentLayout;
    private final LeaderboardFragment host;
    /**
     * 0 loads the manager's own lineup; any other value selects an event lineup and is also part
     * of the cache key. It must be set before a click, because the task reads it when it is built.
     */
    private long eventId = 0;
    private final boolean showExtras;
    
    /**
     * In home view flagA, flagB and flagG decide captain, sold and visibility; otherwise
     * isCaptain, isSold and flagH do. showSections splits the list into captain, substitute and
     * other blocks.
     */
    private boolean isHomeView, showSections;
    
    public LeaderboardClickHandler(final LeaderboardFragment host,
            final LinearLayout parentLayout, final ManagerItem manager,
            int position, boolean isHomeView, boolean showExtrasView, boolean showSections) {
        
        // The cast throws ClassCastException unless the host fragment sits in a BaseAdActivity.
        activity = (BaseAdActivity) host.getActivity();
        this.manager = manager;
        // Example: the row at index 3 stores 4, so a child inserted at index 4 appears right under
        // it.
        this.position = position + 1;
        this.host = host;
        this.parentLayout = parentLayout;
        this.isHomeView = isHomeView;
        this.showSections = showSections;
        this.showExtras = showExtrasView;
    }
    
    public void setEventId(long eventId) {
        this.eventId = eventId;
    }
    
    @Override
    public void onClick(View v) {
        AnalyticsWrapper.trackViewRefreshed(activity, "Leaderboard");
        
        // The task's constructor runs its cache lookup here, at click time, before any of the
        // task's hooks.
        final LoadLeaderboardTask task = new LoadLeaderboardTask(this.activity, this.host, this);
        task.execute();
        
    }
    
    /**
     * Static nested class that reaches the handler only through a WeakReference, so a pending task
     * does not keep the handler reachable. Each hook returns early once the handler or the
     * fragment is gone.
     */
    private static class LoadLeaderboardTask extends ActivityFragmentTask {
        
        WeakReference listenerRef;
        ArrayList players;
        /**
         * True only when the manager's history list was used; lists from the cache or from a fetch
         * are written back to the cache afterwards.
         */
        boolean usedCache = false;
        
        LoadLeaderboardTask(BaseAdActivity activity, LeaderboardFragment fragment,
                LeaderboardClickHandler listener) {
            
            super(activity, fragment);
            
            listenerRef = new WeakReference(listener);
            // The cache is keyed by the manager's previousRank and eventId; doInBackground treats
            // a null result as a miss and fetches instead.
            players = activity.getComdroidApplication().getLeaderboardCache().loadCached(
                    listener.manager.previousRank, listener.eventId, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LeaderboardClickHandler listener = 
                    (LeaderboardClickHandler) listenerRef.get();

            final LeaderboardFragment fragment =
                    (LeaderboardFragment) getFragment();
            if (listener == null || fragment == null) {
                return null;
            }
            // -1 means the pre-execute step has just collapsed this list, so nothing is loaded.
            if(fragment.lastRefresh == -1) {
                return null;
            }
            
            // An event is fetched only when nothing was cached. With a cached list, that list is
            // kept as it is.
            if (listener.eventId != 0) { // fetch event
                if (players == null) {
                    players = new ArrayList();
                    
                    // The fetch adds players into the list passed in, which then becomes the
                    // task's result.
                    ComdroidApi.fetchEventLineup(listener.manager.previousRank,
                            (int)listener.eventId, players);
                    return null;
                }
                return null;
            }
            
            // The manager's history wins over both a cached list and the network.
            if ((listener.manager.history != null)) {
                players = listener.manager.history;
                usedCache = true;
            } else if(players == null) {
                players = new ArrayList();
                // Reached only with no history and no cached list; the fetch fills players in
                // place.
                ComdroidApi.fetchManagerLineup(
                        listener.manager.previousRank,
                        players);
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            LeaderboardClickHandler listener = 
                    (LeaderboardClickHandler) listenerRef.get();
            final BaseAdActivity activity = getActivity();
            final LeaderboardFragment fragment =
                    (LeaderboardFragment) getFragment();
            if (listener == null || activity == null || fragment == null) {
                return;
            }
            
            if(!usedCache) {
            // fill cache
            activity.getComdroidApplication().getLeaderboardCache().storeCached(
                    listener.manager.previousRank, listener.eventId, players);
            }
            
            // Drops the progress bar added in the pre-execute step before any rows go in.
            listener.listContainer.removeAllViews();
            listener.listContainer.setOrientation(LinearLayout.VERTICAL);
            ArrayList playersList = players;
            // The sort order is read from static Player fields, so they are set right before
            // sorting and sortDescending is reset once sorting ends.
            Player.sortMode = 1;
            Player.sortDescending = true;
            // A null list leaves the container empty, with only the progress bar removed.
            if (playersList == null)
                return;
            // Every element must be a Player, since the loops below cast each one to Player.
            Collections.sort(playersList);
            Player.sortDescending = false;
            
            ViewGroup inner;
            // inv acts as "no position yet", so the first shown row opens a group with a header
            // unless its own position is inv.
            Player.Position lastPos = Player.Position.inv;
            // Counts rows within the current position group for the alternating background,
            // restarting at 0 with each header.
            int j = 0;
            
            // Without sections every visible row lands in this block, in sorted order.
            for (int i = 0; i < playersList.size(); i++) {
                
                Player c = (Player) playersList.get(i);
                // Example: in home view a player with flagB true counts as sold whatever isSold
                // holds; outside home view only isSold counts.
                boolean sold = listener.isHomeView && c.flagB || (!listener.isHomeView && c.isSold);
                boolean isCaptain = listener.isHomeView && c.flagA
                        || (!listener.isHomeView && c.isCaptain);
                // flagH hides a row outside home view and a false flagG hides it in home view; all
                // three blocks apply these same two filters.
                if (c.flagH && !listener.isHomeView) {
                    continue;
                }
                if (!c.flagG && listener.isHomeView) {
                    continue;
                }
                // A row whose matchday equals the manager's previousRank and that has no detail
                // text shows the manager's name instead.
                if(c.statusDetail.length() == 0 && c.matchday == listener.manager.previousRank) {
                    c.statusDetail = listener.manager.managerName;
                }
                // with sections only the captains go into the first block
                if (listener.showSections) {
                    if (sold || !isCaptain) {
                        continue;
                    }
                }
                inner = (ViewGroup) c.createStyledView(activity, false, listener.isHomeView, listener.showExtras);
                
                // Example: positions A, A, B give header, row, row, header, row, with backgrounds
                // 1, 2, then 1 again after the new header.
                if (lastPos != c.position) {
                    lastPos = c.position;
                    j = 0;
                    TextView tv_info1 = TextViewFactory.createTextView(activity, 14, 0, android.graphics.Typeface.BOLD);
                    c.setPositionText(tv_info1);
                    tv_info1.setBackgroundResource(R.drawable.item_pos);
                    listener.listContainer.addView(tv_info1);
                }
                
                // A pending offer replaces the alternating background; j still advances, so the
                // row after it keeps its place in the alternation.
                if(c.offerStatus == Player.OfferStatus.pending) {
                    inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_offer);
                } else {
                    if(j%2 == 0) {
                        inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_1);
                    } else {
                        inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_2);
                    }
                }
                
                // Only first-block rows get this tag; the pairing scan below relies on it to find
                // captain rows and to read their Player back.
                inner.setTag(R.id.player_listindex, c);
                
                listener.listContainer.addView(inner);
                
                // i is the player's index in the sorted list, passed on to the offer screen.
                inner.findViewById(R.id.teambg).setOnClickListener(listener.new OfferClickListener(i));
                
                j++;
                
            }
            
            // Second block: sold rows under the substitutes header; here j serves as the pair
            // number for the captain replacement labels.
            if (listener.showSections) {
                j = 0;
                boolean substitutesHeader = true;
                for (int i = 0; i < playersList.size(); i++) {
                    
                    Player c = (Player) playersList.get(i);
                    
                    if (c.flagH && !listener.isHomeView) {
                        continue;
                    }
                    if (!c.flagG && listener.isHomeView) {
                        continue;
                    }
                    
                    boolean sold = listener.isHomeView && c.flagB || !listener.isHomeView
                            && c.isSold;
                    if (!sold) {
                        continue;
                    }

                    inner = (ViewGroup) c.createStyledView(activity, false, listener.isHomeView, listener.showExtras);
                    // The header is added only when at least one sold row passes the filters, so
                    // an empty block shows no header.
                    if (substitutesHeader) {
                        substitutesHeader = false;
                        TextView tv_substitutes = TextViewFactory.createTextView(activity, 14, 0, android.graphics.Typeface.BOLD);
                        tv_substitutes.setText(R.string.titlesubstitutes);
                        tv_substitutes.setBackgroundResource(R.drawable.item_pos);
                        listener.listContainer.addView(tv_substitutes);
                        
                    }
                    
                    if(c.offerStatus == Player.OfferStatus.pending) {
                        inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_offer);
                    } else {
                        // In this block the background alternates by the player's index in the
                        // sorted list.
                        if(i%2 == 0) {
                            inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_1);
                        } else {
                            inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_2);
                        }
                    }

                    
                    listener.listContainer.addView(inner);
                    
                    inner.findViewById(R.id.teambg).setOnClickListener(listener.new OfferClickListener(i));

                    // The state comes from defaultState in home view and from pointsState
                    // otherwise; only substitute or scored rows look for a captain.
                    Player.PointsState ps;
                    if (listener.isHomeView) {
                        ps = c.defaultState;
                    } else {
                        ps = c.pointsState;
                    }
                    // Pairs this substitute with a tagged captain row of the same position that is
                    // not sold, not paired yet, has marketRank <= 0 and passes the state test. Both rows show the
                    // same pair number j, with captain1 on the substitute and captain2 on the
                    // captain. The scan stops only once both indicators are set.
                    if (ps == Player.PointsState.substitute
                            || ps == Player.PointsState.scored) {
                        Logging.Write("fk", "SUBSTITUTE");
                        // pair this substitute with a captain of the same position already listed
                        for (int x = 0; x < listener.listContainer
                                .getChildCount(); x++) {
                            View v1 = listener.listContainer.getChildAt(x);
                            if (v1.getTag(R.id.player_listindex) != null
                                    && v1.getTag(R.id.captainreplacement) == null) {
                                LinearLayout ll1 = (LinearLayout) v1;
                                Player c1 = (Player) ll1
                                        .getTag(R.id.player_listindex);
                                if (c.position == c1.position
                                        && !(listener.isHomeView && c1.flagB)
                                        && !(!listener.isHomeView && c1.isSold)
                                        && c1.isCaptain
                                        && c1.marketRank <= 0) {
                                    Player.PointsState ps1;

                                    if (listener.isHomeView) {
                                        ps1 = c1.defaultState;
                                    } else {
                                        ps1 = c1.pointsState;
                                    }

                                    // Example outside home view: a captain whose pointsState is
                                    // scored or scoredbutnotinlineup is skipped. In home view a
                                    // non-scored captain also needs flagA.
                                    if ((ps1 != Player.PointsState.scored)
                                            && (listener.isHomeView ? c1.flagA
                                                    : (ps1 != Player.PointsState.scoredbutnotinlineup))) {

                                        TextView captainreplacementIndicator = (TextView) inner
                                                .findViewById(R.id.captainreplacement);
                                        // If the substitute row has no indicator view, no pair is
                                        // made and j stays unchanged.
                                        if (captainreplacementIndicator != null) {

                                            captainreplacementIndicator
                                                    .setVisibility(View.VISIBLE);
                                            // j is raised before it is shown, so pairs are
                                            // numbered 1, 2, 3 in the order the substitutes
                                            // appear.
                                            j++;
                                            captainreplacementIndicator
                                                    .setText(activity
                                                            .getString(
                                                                    R.string.captainreplacement,
                                                                    j));
                                            captainreplacementIndicator
                                                    .setBackgroundResource(R.drawable.captain1);

                                            TextView captainIndicator1 = (TextView) ll1
                                                    .findViewById(R.id.captainreplacement);
                                            if (captainIndicator1 != null) {
                                                captainIndicator1.setVisibility(View.VISIBLE);
                                                captainIndicator1
                                                        .setText(activity
                                                                .getString(
                                                                        R.string.captainreplacement,
                                                                        j));
                                                captainIndicator1
                                                        .setBackgroundResource(R.drawable.captain2);
                                                // Keeps this captain from being paired with a later
                                                // substitute.
                                                ll1.setTag(R.id.captainreplacement, Boolean.TRUE);

                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        Logging.Write("fk", "OTHRE");
                    }
                }
                
            }
            
            // Third block: rows that are neither sold nor captain, under the "other" header, with
            // j counting from 0 again for the alternating background.
            if (listener.showSections) {
                boolean substitutesHeader = true;;
                j = 0;
                for (int i = 0; i < playersList.size(); i++) {
                    
                    Player c = (Player) playersList.get(i);
                    boolean sold = listener.isHomeView && c.flagB || !listener.isHomeView
                            && c.isSold;
                    boolean isCaptain = listener.isHomeView && c.flagA
                            || !listener.isHomeView && c.isCaptain;
                    if (sold || isCaptain) {
                        continue;
                    }
                    if (c.flagH && !listener.isHomeView) {
                        continue;
                    }
                    if (!c.flagG && listener.isHomeView) {
                        continue;
                    }
                    

                    inner = (ViewGroup) c.createStyledView(activity, false, listener.isHomeView, listener.showExtras);
                    if (substitutesHeader) {
                        substitutesHeader = false;
                        TextView tv_substitutes = TextViewFactory.createTextView(activity, 14, 0, android.graphics.Typeface.BOLD);
                        tv_substitutes.setText(R.string.playerlistother);
                        tv_substitutes.setBackgroundResource(R.drawable.item_pos);
                        listener.listContainer.addView(tv_substitutes);
                    }
                    
                    if(c.offerStatus == Player.OfferStatus.pending) {
                        inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_offer);
                    } else {
                        if(j%2 == 0) {
                            inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_1);
                        } else {
                            inner.findViewById(R.id.teambg).setBackgroundResource(R.drawable.team_bg_2);
                        }
                    }
               
                    
                    listener.listContainer.addView(inner);
                    j++;
                    
                    // As in the other blocks, the offer screen gets the index into the sorted
                    // list.
                    inner.findViewById(R.id.teambg).setOnClickListener(listener.new OfferClickListener(i));

                }
            }
        }

        @Override
        protected void onPreExecute() {
            LeaderboardClickHandler listener = 
                    (LeaderboardClickHandler) listenerRef.get();
            final BaseAdActivity activity = getActivity();
            final LeaderboardFragment fragment =
                    (LeaderboardFragment) getFragment();
            if (listener == null || activity == null || fragment == null) {
                return;
            }
            
            // With no parent there is nowhere to show the list, so listContainer is left as it
            // was.
            if (listener.parentLayout == null) {
                return;
            }
            
            ProgressBar pr = new ProgressBar(activity);
            // The new container is created before the collapse check; on a collapse it is never
            // attached to the parent.
            listener.listContainer = new LinearLayout(activity);
            
            // remove any list container added before (tagged with 1)
            if (listener.parentLayout.getChildCount() > 0) {
                // Walks backwards so that removing a child does not shift indices still to be
                // visited. Any container tagged 1 goes, from this handler or another one on the
                // same parent, and every non-null child tag is cast to Integer.
                for (int i = listener.parentLayout.getChildCount() - 1; i >= 0; i--) {
                    if (listener.parentLayout.getChildAt(i).getTag() != null) {
                        if ((Integer)listener.parentLayout.getChildAt(i).getTag() == 1) {
                            listener.parentLayout.removeViewAt(i);
                        }
                    }
                }
            }
            
            // a second click on the same manager only collapses the list
            if (fragment.lastRefresh == listener.manager.previousRank) {
                // Example: two clicks on the manager with previousRank 7 set lastRefresh to 7 and
                // then back to -1.
                fragment.lastRefresh = -1;
                return;
            }
            
            listener.listContainer.addView(pr);
            listener.listContainer.setTag(Integer.valueOf(1));
            // The removals above can leave the parent shorter than position; the container is then
            // appended at the end.
            if (listener.position > listener.parentLayout.getChildCount()) {
                listener.parentLayout.addView(listener.listContainer);
            } else {
                listener.parentLayout.addView(listener.listContainer,
                        listener.position);
            }
            // Records this manager as the open list, so doInBackground loads and the next click on
            // the same row collapses it.
            fragment.lastRefresh = listener.manager.previousRank;
        }
    }
    
    /**
     * Inner class, so it reads the handler's activity, manager and current eventId at the moment
     * of the click.
     */
    private class OfferClickListener implements View.OnClickListener {
        
        private final int position;
        
        public OfferClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            
            Intent intent = new Intent(LeaderboardClickHandler.this.activity, ActivityManageOffer.class);
            // The index refers to the list as sorted in onPostExecute, not to its loaded order.
            intent.putExtra("arrayid", this.position);
            intent.putExtra("managerid", LeaderboardClickHandler.this.manager.previousRank);
            intent.putExtra("eventid", eventId);
            LeaderboardClickHandler.this.activity.startActivity(intent);

        }
        
    }
    
}
