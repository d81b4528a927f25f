/*
 * Shows the current market offers as a scrolling list. Refresh finds the content wrapper, attaches
 * a RecyclerView with an OfferlistAdapter the first time (or whenever the wrapper is empty), and
 * then hands the adapter a sorted copy of State.comCurrentOffers. onCreateView gives the inflated
 * wrapper the id ActivityBase.IdContentWrapper3 so that Refresh can find it through the activity.
 * Refresh also accepts a wrapper that still carries its layout id. Refresh needs a created view;
 * before that it returns without changing anything.
 */
package de.pelnevan.comuniodroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.OfferlistAdapter;
import de.pelnevan.comuniodroid.compat.SortedPlayerlist;
import de.pelnevan.comuniodroid.compat.SortedPlayerlistAdapter;

public class CurrentOffersFragment extends FragmentBase {

    /**
     * Created lazily in Refresh and kept, so later refreshes only swap the player list instead of
     * rebuilding the RecyclerView.
     */
    private SortedPlayerlistAdapter adapter;

    public CurrentOffersFragment() {
        fragment_tag = R.id.NavMarket;
    }

    @Override
    public void Refresh() {
        ActivityBase activity = (ActivityBase) getActivity();
        if (activity == null || getView() == null) {
            return;
        }
        // Look up the renamed id first; on a miss, fall back to the layout id and rename the
        // wrapper so the next lookup through the activity hits.
        LinearLayout myLayoutRef = activity.findViewById(ActivityBase.IdContentWrapper3);
        if (myLayoutRef == null) {
            myLayoutRef = getView().findViewById(R.id.ScrollContentWrapper);
            if (myLayoutRef == null) {
                return;
            }
            myLayoutRef.setId(ActivityBase.IdContentWrapper3);
        }

        // Builds the list once. An empty wrapper or a null adapter means nothing is attached yet,
        // for example after the view was recreated while the old adapter field survived.
        if (myLayoutRef.getChildCount() == 0 || adapter == null) {
            RecyclerView recyclerView = new RecyclerView(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            recyclerView.setLayoutParams(params);
            myLayoutRef.addView(recyclerView);

            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(llm);
            recyclerView.setHasFixedSize(false);
            recyclerView.setNestedScrollingEnabled(false);
            // The same adapter instance is what later refreshes feed through setNewPlayerList.
            adapter = new OfferlistAdapter(this, R.string.ViewCurrentOffers, true);
            recyclerView.setAdapter(adapter);
        }
        // With no offer data yet, the adapter keeps the list it already shows; otherwise a fresh
        // sorted list is built from the shared state on every refresh.
        if (State.comCurrentOffers != null) {
            SortedPlayerlist newList = new SortedPlayerlist(State.comCurrentOffers);
            adapter.setNewPlayerList(newList);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.defaultview, container, false);
        ret.findViewById((R.id.ScrollContentWrapper)).setId(ActivityBase.IdContentWrapper3);
        return ret;
    }
}
