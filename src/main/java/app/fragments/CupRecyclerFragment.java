/*
 * Shows the current round's players as a list of offers. onCreateView gives the layout's round
 * holder a new id. onContentReady finds that holder and, the first time it is empty, builds a
 * vertical RecyclerView with an offers adapter inside it; it then feeds the adapter the session's
 * current round players. Later calls reuse the existing list and only replace its items.
 */
package app.fragments;

import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.BaseItemAdapter;
import app.ui.OfferList;
import app.ui.OffersAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.R;

public class CupRecyclerFragment extends BaseFragment {
	/**
	 * Created together with the RecyclerView when the holder is first found empty; later
	 * onContentReady calls reuse it.
	 */
	private BaseItemAdapter adapter;

	public CupRecyclerFragment() {
		pageIndex = R.id.tab_cup_money;
	}

	@Override
	public void onContentReady() {
		BaseAdActivity activity = (BaseAdActivity) getActivity();
		if (activity == null || getView() == null) {
			return;
		}
		LinearLayout content = (LinearLayout) activity.findViewById(BaseAdActivity.adSizeLarge); // id is set in onCreateView
		// When the activity lookup finds nothing, the fragment's own view is searched under the
		// layout id, and the holder is given the new id so the next lookup by that id succeeds.
		if (content == null) {
			content = getView().findViewById(R.id.cup_round_holder);
			if (content == null) {
				return;
			}
			content.setId(BaseAdActivity.adSizeLarge);
		}
		if (content.getChildCount() == 0) {
			RecyclerView recyclerView = new RecyclerView(getActivity());
			recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			content.addView(recyclerView);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			recyclerView.setHasFixedSize(false);
			recyclerView.setNestedScrollingEnabled(false);
			this.adapter = new OffersAdapter(this, R.string.empty_message_players, true);
			recyclerView.setAdapter(this.adapter);
		}
		if (AppSession.currentRoundPlayers != null) {
			OfferList offerList = new OfferList(AppSession.currentRoundPlayers);
			this.adapter.setItems(offerList);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_content_base, container, false);
		rootView.findViewById(R.id.cup_round_holder).setId(BaseAdActivity.adSizeLarge);
		return rootView;
	}
}
