/*
 * Watchlist screen that lists the players in State.watchList, reusing each player's market row
 * layout. Refresh runs on each resume: it clears the content wrapper and adds one row per player,
 * colouring pending offers yellow and the other rows alternately light and dark. It first writes
 * each player's list position into numInList. A tap on a row's colour area then starts
 * ActivityManageOffer with that position as arrayid, together with a fromWatchlist flag.
 */
package de.pelnevan.comuniodroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;

import java.util.ArrayList;

public class WatchlistFragment extends FragmentBase {

    public WatchlistFragment() {
        super();
        fragment_tag = R.id.NavSearch;
    }

    @Override
    public void Refresh() {
        ActivityBase activity = (ActivityBase) getActivity();

        if (activity == null || activity.isFinishing() || (activity.isDestroyed()))
            return;

        // The wrapper is looked up by the id that onCreateView assigned; if the activity cannot
        // find it yet, the fragment's own view is searched for the original ScrollContentWrapper
        // id, which is then renamed.
        LinearLayout lay2 = activity
                .findViewById(ActivityBase.IdContentWrapper2);
        if (lay2 == null) {
            // fragments are not ready yet, ...
            if (getView() == null)
                return;
            lay2 = ((ViewGroup) getView())
                    .findViewById(R.id.ScrollContentWrapper);
            if (lay2 == null)
                return;
            lay2.setId(ActivityBase.IdContentWrapper2);
        }
        // Removing the old rows first lets Refresh run repeatedly without duplicating entries.
        lay2.removeAllViews();

        ArrayList<Player> playerList = State.watchList;
        if (playerList == null || playerList == null)
            return;
        // numInList has to be set before the rows are built, because each row's listener takes its
        // value.
        for (int i = 0; i < playerList.size(); ++i) {
            playerList.get(i).numInList = i;
        }

        int length = playerList.size();
        Logging.Write("WatchlistFragment", "the size " + length);
        for (int i = 0; i < length; ++i) {
            Player p = playerList.get(i);
            View c = p.getAsMarketLayout(activity);
            // Players without a market layout are skipped, but the alternation still uses i, so
            // neighbouring rows can share a colour.
            if (c == null)
                continue;

            View v = c.findViewById(R.id.ColorSwitch);
            if (p.offerStatus == Player.OfferTransferStatus.pending) {
                v.setBackgroundResource(R.drawable.tableyellow);
            } else {
                if (i % 2 == 0)
                    v.setBackgroundResource(R.drawable.tablelight);
                else
                    v.setBackgroundResource(R.drawable.tabledark);
            }

            // Opens the offer screen for the player at the given list position
            class OpenOfferListener implements View.OnClickListener {
                /**
                 * Holds the list position by value, so a later renumbering of numInList does not
                 * change which entry an existing row opens.
                 */
                private int arrayId;

                public OpenOfferListener(int arrayId) {
                    this.arrayId = arrayId;
                }

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity,
                            ActivityManageOffer.class);
                    intent.putExtra("arrayid", this.arrayId);
                    intent.putExtra("fromWatchlist", (boolean) true);
                    startActivity(intent);

                }
            }
            v.setOnClickListener(new OpenOfferListener(p.numInList));

            lay2.addView(c);

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.defaultview, container, false);

        ((ViewGroup)view.findViewById(R.id.ScrollContentWrapper)).setId(ActivityBase.IdContentWrapper2);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list each time the fragment becomes visible again.
        Refresh();
    }
}
