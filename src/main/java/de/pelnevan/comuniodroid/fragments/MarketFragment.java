/*
 * Shows the transfer market screen and rebuilds its list on each Refresh call. The first Refresh
 * on an empty wrapper builds, in order, the ads, an optional vote webview, a filter box with a
 * radio group and a quick-buy switch, a RecyclerView with the market adapter and an optional
 * summon button. Every Refresh then sorts and filters State.comMarketPlayers and passes the result
 * to the adapter. The static filter, switch and sort fields outlive any single fragment instance.
 * Each listener callback changes one of them and then calls Refresh. Quick-buy choices live in
 * each player's marketIntend: submit executes them, reset clears them, and updateSubmitButton
 * counts them.
 */
package de.pelnevan.comuniodroid.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.ActivityAddPlayerToMarket;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.PriceFastSelect;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.MarketPlayerlistAdapter;
import de.pelnevan.comuniodroid.compat.SortedPlayerListFilter;
import de.pelnevan.comuniodroid.compat.SortedPlayerlist;
import de.pelnevan.comuniodroid.compat.SortedPlayerlistAdapter;
import de.pelnevan.comuniodroid.compat.SportalVoteWebviewClient;
import de.pelnevan.comuniodroid.compat.ViewFactory;

public class MarketFragment extends FragmentBase implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Static, so the chosen filter survives recreating the fragment; it starts as the "all"
	 * filter.
	 */
	private static int marketFilter = R.id.marketfilterAll;
	private static boolean quickbuyEnabled = false;
	private SortedPlayerlistAdapter marketAdapter;

	public MarketFragment() {
		fragment_tag = R.id.NavMarket;
	}

	/**
	 * Picks an alternating row background from the row's parity and the offer status. For example,
	 * position 3 with status declined gives tabledarkred, and position 4 with status processed
	 * gives tablelight. Any status other than the four named ones falls through to the gray pair.
	 */
	public static int getColorForPreviousOffer(int positionInListView, Player.tra transferstatus){
		
		if(transferstatus == Player.tra.accepted || transferstatus == Player.tra.processed){
			if(positionInListView % 2 == 0)
				return R.drawable.tablelight;
			else
				return R.drawable.tabledark;
		}else if(transferstatus == Player.tra.declined || transferstatus == Player.tra.nullified){
			if(positionInListView % 2 == 0)
				return R.drawable.tablelightred;
			else
				return R.drawable.tabledarkred;
		}else{
			if(positionInListView % 2 == 0)
				return R.drawable.tablelightgray;
			else
				return R.drawable.tabledarkgray;
		}
	}
	
	/**
	 * One-shot message: Refresh shows it once in the description text, then resets it to "" so the
	 * next refresh shows the default hint.
	 */
	public String quickbuyerror = "";
	
	/**
	 * Stays 0 until setMarketSort picks another code; it is passed to sl.sort on every refresh.
	 */
	private static int sortMode;

	/**
	 * Button onclick handler for the "create marketintend" button
	 */
	private void startAddPlayerActivity(ActivityBase activity,View v) {
		Intent myIntent = new Intent(activity, ActivityAddPlayerToMarket.class);
    	startActivity(myIntent);
	   }
	
	@Override
	public void Refresh(){

		ActivityBase activity = (ActivityBase)getActivity();
		
		// Leaves early while the fragment is detached or has no view, since every later step needs
		// both.
		if(activity == null || getView() == null)
			return;
		
		// The wrapper is looked up first by the shared id. If it is absent, the fragment's own
		// ScrollContentWrapper is used and given that id, so later lookups find it.
		LinearLayout wrapper = (LinearLayout) activity.findViewById(ActivityBase.IdContentWrapper1);
		
		if(wrapper == null){
			wrapper = (LinearLayout) getView().findViewById(R.id.ScrollContentWrapper);
			if(wrapper == null)
				return;
			
			wrapper.setId(ActivityBase.IdContentWrapper1);
		}
		
		// Child views are built only while the wrapper is empty, so repeated refreshes do not add
		// them twice; marketAdapter is assigned only here.
		if(wrapper.getChildCount() == 0){
			((ActivityBase) getActivity()).CreateAdView(wrapper);
			
			if(State.accountHasSportalMOTM()){
				View sportalWebview = SportalVoteWebviewClient.getView(activity);
				
				if(sportalWebview != null)
					wrapper.addView(sportalWebview);			
			}
			
			//Filterauswahl
			{
				LinearLayout filterBox = new LinearLayout(activity);
				filterBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				filterBox.setOrientation(LinearLayout.VERTICAL);
				filterBox.setBackgroundResource(R.drawable.listborder);
				
				filterBox.addView(ViewFactory.createTextView(activity, 14, R.string.TransferCurrentMarket, Typeface.BOLD));
				
				RadioGroup sel = (RadioGroup)activity.getLayoutInflater().inflate(R.layout.marketfilter, null);
				filterBox.addView(sel);
				
				sel.setOnCheckedChangeListener(this);
				// The listener is attached before check. The callback this fires carries the same
				// id as marketFilter, so the guard in onCheckedChanged skips a nested Refresh.
				sel.check(marketFilter);
				
				View quickbuyLayout = activity.getLayoutInflater().inflate(R.layout.marketquickbuyswitch, null);
				Switch quickbuySwitch = quickbuyLayout.findViewById(R.id.quickbuyswitch);
				// The saved state is set before the listener is attached, so restoring it does not
				// trigger onCheckedChanged.
				quickbuySwitch.setChecked(quickbuyEnabled);
				quickbuySwitch.setOnCheckedChangeListener(this);
				filterBox.addView(quickbuyLayout);
				
				wrapper.addView(filterBox);
			}
			
			RecyclerView mainview = new RecyclerView(getActivity());
			mainview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			wrapper.addView(mainview);
			
			mainview.setLayoutManager(new LinearLayoutManager(getActivity()));
			mainview.setHasFixedSize(false);
			mainview.setNestedScrollingEnabled(false);
			
			SortedPlayerlist lpn = new SortedPlayerlist(State.comMarketPlayers);
			marketAdapter = new MarketPlayerlistAdapter(this);
			mainview.setAdapter(marketAdapter);
			
			if(State.accountHasMarketSummonPlayer()){
				ViewGroup addPlayerLayout = wrapper.findViewById(R.id.LayoutMarketSummon);
				
				// inflate with wrapper as its root attaches the layout and returns wrapper itself,
				// so the button is then found inside wrapper.
				if(addPlayerLayout == null)
					addPlayerLayout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.market_summon_player, wrapper);
				addPlayerLayout.findViewById(R.id.ButtonMarketSummonPlayer).setOnClickListener((v)->{
					startAddPlayerActivity(activity, v);
				});
			}
			
			((ActivityBase) getActivity()).CreateAdViewBottom(wrapper);
		}
		
		//Show quickbuy layout if needed
		{
			// The quick-buy buttons are looked up in the activity and toggled on every refresh,
			// not only when the wrapper is first built.
			View ll = activity.findViewById(R.id.quickbuylayout);
			if(quickbuyEnabled){
				ll.findViewById(R.id.ButtonSubmit).setVisibility(View.VISIBLE);
				ll.findViewById(R.id.ButtonReset).setVisibility(View.VISIBLE);
				ll.findViewById(R.id.MarketQuickbuyDescription).setVisibility(View.VISIBLE);
				ll.findViewById(R.id.ButtonSubmit).setOnClickListener(this);
				ll.findViewById(R.id.ButtonReset).setOnClickListener(this);
				if(quickbuyerror.length() > 0){
					((TextView)ll.findViewById(R.id.MarketQuickbuyDescription)).setText(quickbuyerror);
					quickbuyerror = "";
				}else{
					((TextView)ll.findViewById(R.id.MarketQuickbuyDescription)).setText(R.string.MarketMakeChangesHitSubmit);
				}
			}else{
				ll.findViewById(R.id.ButtonSubmit).setVisibility(View.GONE);
				ll.findViewById(R.id.ButtonReset).setVisibility(View.GONE);
				ll.findViewById(R.id.MarketQuickbuyDescription).setVisibility(View.GONE);
			}
		}
		
		if(State.comMarketPlayers == null)
			return;
		SortedPlayerlist sl =  new SortedPlayerlist(State.comMarketPlayers);
		sl.sort(sortMode, false);

		sl.filter(new SortedPlayerListFilter() {
			@Override
			public boolean keep(Player player) {
				
				// With the Computer filter only ownerId 1 is kept. The Player filter drops ownerId
				// 1 and the user's own id, the Own filter keeps only the own id, and the All
				// filter keeps everyone.
				if(marketFilter == R.id.marketfilterComputer && player.ownerId != 1)
					return false;
				if(marketFilter == R.id.marketfilterPlayer && (player.ownerId == 1 || player.ownerId == State.getOwnIdSafe()))
					return false;
				if(marketFilter == R.id.marketfilterOwn && player.ownerId != State.getOwnIdSafe())
					return false;
				
				return true;
			}
		});
		
		Logging.Write("MarketFragment", "showing " + sl.size() +" of " + State.comMarketPlayers.size()
		+" players on market");
		
		// The quick-buy flag is set before the new list, so rows bound from that list already use
		// the current mode.
		marketAdapter.setShowquickbuy(quickbuyEnabled);
		marketAdapter.setNewPlayerList(sl);
		
		// The submit count is refreshed last, after any intents changed by reset or by the
		// adapter.
		updateSubmitButton();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The guard avoids redundant refreshes, including the callback caused by sel.check inside
		// Refresh.
		if(checkedId != marketFilter){
			marketFilter = checkedId;
			Refresh();
		}
	}

	@Override
	public void onClick(View v) {
		// The close button only re-renders the current state.
		if(v.getId() == R.id.buttonClose){
			Refresh();
		}else if(v.getId() == R.id.ButtonSubmit){
			//Execute the marketintend list
			ActivityBase a = (ActivityBase)getActivity();
			// The intents are executed only while an activity is attached.
			if(a != null)
				new PriceFastSelect.ExecuteMarketIntends(a, this, State.comMarketPlayers).execute();
		}else if(v.getId() == R.id.ButtonReset){
			//Delete the marketintend list
			if(State.comMarketPlayers == null)
				return;
			
			// Clearing every intent and then refreshing redraws the rows and resets the submit
			// count to 0.
			for(int i = 0; i < State.comMarketPlayers.size(); i++)
				State.comMarketPlayers.get(i).marketIntend = null;
			
			Refresh();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		View rootView = inflater.inflate(R.layout.defaultview,container, false);
		// The wrapper gets the shared id here, so the first lookup in Refresh finds it.
		rootView.findViewById(R.id.ScrollContentWrapper).setId(ActivityBase.IdContentWrapper1);
		return rootView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Same guard as the radio callback: only a real change of the switch updates the flag and
		// refreshes.
		if(isChecked != quickbuyEnabled){
			quickbuyEnabled = isChecked;
			Refresh();
		}
	}

	/**
	 * Maps menu ids to sort codes: position gives 1, value 2, points 3 and owner 4. Any other id
	 * gives 0. For example, MarketSortByPoints sets 3 and refreshes, but only if 3 differs from
	 * the current sortMode.
	 */
	public void setMarketSort(int id) {
		int newSortId = 0;
		
		switch(id){
		case R.id.MarketSortByPosition: newSortId = 1; break;
		case R.id.MarketSortByPoints: newSortId = 3; break;
		case R.id.MarketSortByValue: newSortId = 2; break;
		case R.id.MarketSortByOwner: newSortId = 4; break;
		}
		
		if(newSortId != sortMode){
			sortMode = newSortId;
			Refresh();
		}
	}

	/**
	 * Counts players whose marketIntend is set and writes that number into the SubmitNumber text.
	 * For example, 2 intents among 15 market players put 2 on the button. The method does nothing
	 * when the activity, the layout, the button or the player list is missing.
	 */
	public void updateSubmitButton() {
		Activity act = getActivity();
		if(act == null)
			return;
		
		View ll = act.findViewById(R.id.quickbuylayout);
		if(ll != null){
			Button submitButton = ll.findViewById(R.id.ButtonSubmit);
			if(submitButton != null && State.comMarketPlayers != null){
				int numActions = 0;
				for(int i = 0; i < State.comMarketPlayers.size(); i++)
					if(State.comMarketPlayers.get(i).marketIntend != null)
						numActions++;
				
				submitButton.setText(String.format(getResources().getString(R.string.SubmitNumber), numActions));
			}
		}
	}
}
