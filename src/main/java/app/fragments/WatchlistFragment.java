/*
 * Lists the session watchlist as player rows and redraws them on every start. onCreateView gives
 * the middle container the id adSizeMedium, so onContentReady can find it through the activity,
 * falling back to the fragment's own view and reassigning the id. Each player's sellCount is set
 * to its list position and passed as "arrayid" with fromWatchlist=true when its row opens
 * ActivityManageOffer.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;

public class WatchlistFragment extends BaseFragment {
    {pageIndex = R.id.subnav_watchlist;}

    @Override
    public void onStart() {
        super.onStart();
        // Redrawn on every start so the rows match the current AppSession.watchlistItems.
        onContentReady();
    }

    @Override
    public void onContentReady() {
        BaseAdActivity a = (BaseAdActivity)getActivity();
        // Skips drawing while the activity is finishing or destroyed, so no views are added to a
        // dying window.
        if (a == null || a.isFinishing() || a.isDestroyed()) return;

        LinearLayout lin;
        lin = a.findViewById(BaseAdActivity.adSizeMedium);
        // If the renamed container is not found through the activity, it is looked up in the
        // fragment view and renamed so later lookups succeed.
        if (lin == null) {
            if (getView() == null) return;
            lin = getView().findViewById(R.id.lin_middlecontainer);
            if (lin == null) return;
            lin.setId(BaseAdActivity.adSizeMedium);
        }
        // Cleared so that repeated redraws do not stack duplicate rows.
        lin.removeAllViews();

        ArrayList<Player>list = AppSession.watchlistItems;
        if (list == null || list == null)
            return;

        // Overwrites sellCount on the shared Player objects with the current position; this is the
        // index sent on click, so it follows any reordering of the list.
        for (int i=0; i < list.size(); i++)
            list.get(i).sellCount = i;

        // draw the listview using the layout
        int dcount=list.size();
        Logging.Write("WatchlistFragment", "the size " + dcount);
        for(int i=0; i<dcount; i++) {
            Player player = list.get(i);
            View row = player.createDefaultView(a);
            // Rows that createDefaultView does not produce are skipped, and the stripes keep using
            // i, so two equal stripes can end up adjacent.
            if (row == null) continue;
            View paint = row.findViewById(R.id.rl_playerlistitem);
            // A pending offer always gets its own background; other rows alternate between even
            // and odd by position.
            if(player.offerStatus == Player.OfferStatus.pending)
                paint.setBackgroundResource(R.drawable.offer_pending);
            else if(i%2 == 0)
                paint.setBackgroundResource(R.drawable.text_background_even);
            else
                paint.setBackgroundResource(R.drawable.text_background_odd);

            class OfferClickListener implements View.OnClickListener
            {
                private int arrayId;

                public OfferClickListener(int _arrayId)
                {
                    this.arrayId = _arrayId;
                }

                @Override
                public void onClick(View view) {
                    // open the offer screen for this watchlist entry
                    Intent it = new Intent(a, ActivityManageOffer.class);
                    // arrayid is the position in AppSession.watchlistItems, sent together with
                    // fromWatchlist=true.
                    it.putExtra("arrayid",arrayId);
                    it.putExtra("fromWatchlist",true);
                    startActivity(it);
                }
            }

            // sellCount equals i here, because of the loop above.
            paint.setOnClickListener(new OfferClickListener(player.sellCount));
            lin.addView(row);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_base_nature, container, false);

        LinearLayout lin = v.findViewById(R.id.lin_middlecontainer);
        // The same id is checked first in onContentReady, which lets the activity-level lookup
        // find this container.
        lin.setId(BaseAdActivity.adSizeMedium);
        return v;
    }
}
