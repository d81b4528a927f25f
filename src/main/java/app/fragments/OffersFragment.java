/*
 * Lists the open offers from AppSession.otherRoundPlayers in a RecyclerView placed in the
 * fragment's ad container and carries out the choice returned by an offer screen. onContentReady
 * builds the list on demand and then refreshes its items; onActivityResult reads the index, accept
 * and exec extras and starts an AsyncUserAction. The action is code 23 with a JSON body when the
 * player carries a lineup, code 8 for other accepts and code 9 for a discard.
 */
package app.fragments;

import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.BaseItemAdapter;
import app.ui.OfferList;
import app.ui.OffersAdapter;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AsyncUserAction;

public class OffersFragment extends BaseFragment {

    /**
     * Created in onContentReady and kept, so later calls only swap its items; it is null until the
     * first call.
     */
    private BaseItemAdapter adapter;

    public OffersFragment() {
        pageIndex = R.id.menu_nextgames;
    }

    @Override
    public void onContentReady() {
        BaseAdActivity activity = (BaseAdActivity) getActivity();

        if (activity == null || getView() == null)
            return;

        // Looked up by the medium ad id first, falling back to the fragment's adContainer, which
        // then receives that id.
        LinearLayout container = activity.findViewById(BaseAdActivity.adSizeMedium);
        if (container == null)
            if ((container = getView().findViewById(R.id.adContainer)) != null)
                container.setId(BaseAdActivity.adSizeMedium);
            else
                return;

        // The RecyclerView and adapter are created for an empty container or when no adapter
        // exists yet. Later calls only replace the items.
        if (container.getChildCount() == 0 || adapter == null) {
            RecyclerView mRecyclerView = new RecyclerView(getActivity());
            mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(mRecyclerView);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // With nested scrolling off and wrap-content height, the list grows to full length and
            // scrolls with the surrounding scroll container.
            mRecyclerView.setHasFixedSize(false);
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setAdapter(adapter = new OffersAdapter(this, R.string.offers_open_title, false));
        }

        // When the offer list is null, the adapter keeps whatever items it already had.
        if (AppSession.otherRoundPlayers != null) {
            OfferList offerList = new OfferList(AppSession.otherRoundPlayers);
            adapter.setItems(offerList);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseAdActivity activity = (BaseAdActivity) getActivity();

        if (resultCode == Activity.RESULT_OK && activity != null) {
            // A missing index reads as -1 and a missing exec as false, and either one ends the
            // method without any action.
            int index = data.getIntExtra("index", -1);
            boolean accept = data.getBooleanExtra("accept", false);
            boolean exec = data.getBooleanExtra("exec", false);

            if (index == -1 || !exec)
                return;
            // Drops a result whose index no longer fits the current offer list.
            if (AppSession.otherRoundPlayers == null || index >= AppSession.otherRoundPlayers.size())
                return;

            Player player = AppSession.otherRoundPlayers.get(index);
            if (accept) {
                if (player.lineup != null) {
                    // The body holds the user id and an offers array with a single ACCEPT entry
                    // listing the player ids demanded and offered, plus the lineup price.
                    JSONObject object = new JSONObject();
                    try {
                        JSONArray demanded = new JSONArray();
                        JSONArray offered = new JSONArray();
                        for (Player p : (ArrayList<Player>) player.lineup.demandedTradables)
                            demanded.put(p.playerId);
                        for (Player p : (ArrayList<Player>) player.lineup.offeredTradables)
                            offered.put(p.playerId);
                        object.put("userid", AppSession.currentUser.getAccountType());

                        JSONObject subObject = new JSONObject();
                        subObject.put("type", "ACCEPT");
                        subObject.put("offerid", player.marketValue);
                        subObject.put("exchange", 1);
                        subObject.put("price", player.lineup.price);
                        subObject.put("tradables_demanded", demanded);
                        subObject.put("tradables_offered", offered);

                        JSONArray offersArray = new JSONArray();
                        offersArray.put(subObject); // only submit a single offer
                        object.put("offers", offersArray);

                    } catch (JSONException ex) {
                        return;
                    }
                    AsyncUserAction action = new AsyncUserAction(activity, 23, object);
                    action.setFinishOnSuccess(false);
                    action.execute();

                } else {
                    AsyncUserAction action = new AsyncUserAction(activity, 8, player, "");
                    // Every path turns off finish-on-success: the task runs on the main screen,
                    // which must stay open.
                    action.setFinishOnSuccess(false);
                    action.execute();
                }
            } else { // discard
                AsyncUserAction action = new AsyncUserAction(activity, 9, player, "");
                action.setFinishOnSuccess(false);
                action.execute();
            }
        } else {
            // Results that are not OK, or that arrive without an activity, go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scroll_container, container, false);
        View adContainer = view.findViewById(R.id.adContainer);
        // The medium ad id set here is what onContentReady looks for through the activity.
        adContainer.setId(BaseAdActivity.adSizeMedium);
        return view;
    }
}
