/*
 * Lists the offers in State.comOffersToUser and acts on the user's answer to one of them. Refresh
 * builds a RecyclerView with an OfferlistAdapter once, then gives it the offers wrapped in a
 * SortedPlayerlist. onActivityResult reads the chosen index and decision from the returned Intent
 * and starts an AsyncUserAction. For an exchange offer it sends a JSON accept request; for any
 * other offer it sends a plain accept or reject action.
 */
package de.pelnevan.comuniodroid.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.AsyncUserAction;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.OfferlistAdapter;
import de.pelnevan.comuniodroid.compat.SortedPlayerlist;
import de.pelnevan.comuniodroid.compat.SortedPlayerlistAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends FragmentBase
{
    /**
     * Created on the first Refresh that finds an empty container or no adapter, then reused by
     * later refreshes.
     */
    private SortedPlayerlistAdapter adapter;

    public OffersFragment()
    {
        super();
        this.fragment_tag = R.id.NavMarket;
    }

    @Override
    public void Refresh()
    {
        ActivityBase activity = (ActivityBase) getActivity();
        if (activity == null) return;
        if(getView() == null) return;

        // Looks the container up by the id onCreateView assigned; the fallback renames the
        // fragment's own view so later lookups find it.
        LinearLayout ll = (LinearLayout) activity.findViewById(ActivityBase.IdContentWrapper2);
        if (ll == null) {
            ll = (LinearLayout) getView().findViewById(R.id.ScrollContentWrapper);
            if (ll == null) return;

            ll.setId(ActivityBase.IdContentWrapper2);
        }

        // The list and adapter are built while the container is empty or no adapter exists yet.
        // Later refreshes only hand the adapter a new list.
        if (ll.getChildCount() == 0 || adapter == null)
        {
            RecyclerView recyclerView = new RecyclerView(getActivity());
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.addView(recyclerView);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(false);
            recyclerView.setNestedScrollingEnabled(false);
            adapter = new OfferlistAdapter(this, R.string.ViewOffers, false);
            recyclerView.setAdapter(adapter);
        }
        // With no offers loaded, the adapter keeps whatever list it already had.
        if(State.comOffersToUser != null){
            SortedPlayerlist p = new SortedPlayerlist(State.comOffersToUser);
            adapter.setNewPlayerList(p);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ActivityBase activity = (ActivityBase) getActivity();
        boolean accept, exec;
        int index;
        Player player;
        if (resultCode == Activity.RESULT_OK && activity != null)
        {
            // The defaults -1 and false make a result without these extras do nothing.
            index = data.getIntExtra("index", -1);
            accept = data.getBooleanExtra("accept", false);
            exec = data.getBooleanExtra("exec", false);

            if (index == -1) return;
            if (!exec) return;

            if (State.comOffersToUser == null) return;
            // An index past the end of the current list is ignored, for example when the list
            // shrank since it was shown.
            if (index >= State.comOffersToUser.size()) return;

            player = State.comOffersToUser.get(index);

            if (accept)
            {
                // For an exchange offer, one ACCEPT entry is sent under the user's id, holding the
                // offer id, the price and the ids of the demanded and offered players.
                if(player.exchangeOffer != null){
                    JSONObject jReq = new JSONObject();
                    JSONArray tradeDemanded = new JSONArray();
                    JSONArray tradeOffered = new JSONArray();
                    try {
                        for(Player p: player.exchangeOffer.demanded) tradeDemanded.put(p.id);
                        for(Player p: player.exchangeOffer.offered) tradeOffered.put(p.id);

                        jReq.put("userid", State.accountInfo.getComid());
                        JSONObject jOffer = new JSONObject();
                        jOffer.put("type", "ACCEPT");
                        jOffer.put("offerid", player.offerId);
                        jOffer.put("exchange", 1);
                        jOffer.put("price", player.exchangeOffer.price);
                        jOffer.put("tradables_demanded", tradeDemanded);
                        jOffer.put("tradables_offered", tradeOffered);
                        JSONArray jOfferArray = new JSONArray();
                        jOfferArray.put(jOffer);
                        jReq.put("offers", jOfferArray);
                    } catch (JSONException e){
                        // A JSON failure abandons the accept without sending any request.
                        return;
                    }
                    AsyncUserAction userAction = new AsyncUserAction(activity, 23, jReq);
                    userAction.execute();
                }
                else{
                    // Accepting and rejecting a plain offer differ only in the action code; both
                    // call SetFinishParent(false), which the exchange path does not.
                    AsyncUserAction userAction = new AsyncUserAction(activity, 8, player,"");
                    userAction.SetFinishParent(false);
                    userAction.execute();
                }
            }
            else
            {
                AsyncUserAction userAction = new AsyncUserAction(activity, 9, player, "");
                userAction.SetFinishParent(false);
                userAction.execute();
            }
        }
        else{
            // A cancelled result, or one that arrives without an activity, is passed to the base
            // handler.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.defaultview, container, false);
        root.findViewById(R.id.ScrollContentWrapper).setId(ActivityBase.IdContentWrapper2);
        return root;
    }
}
