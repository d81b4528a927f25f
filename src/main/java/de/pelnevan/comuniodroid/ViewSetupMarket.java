/*
 * Drives the market view, which has market, offers and current-offers tabs and a sort menu. The
 * background load fetches only the community settings and the own players. NeedData also requires
 * the market, current-offer and offers-to-user entries in State. When a PlayerLists is given,
 * those lists must also report valid. Sort choices from the menu go only to the market tab.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.data.PlayerLists;
import de.pelnevan.comuniodroid.fragments.CurrentOffersFragment;
import de.pelnevan.comuniodroid.fragments.MarketFragment;
import de.pelnevan.comuniodroid.fragments.OffersFragment;

public class ViewSetupMarket extends ViewSetup {
	
	/**
	 * Null when built with the default constructor, in which case no list validity is checked.
	 */
	private PlayerLists playerLists = null;
	
	public ViewSetupMarket()
	{
		this.viewsetup_tag = R.id.NavMarket;
		tabInfo.add(R.string.ViewMarket);
		tabInfo.add(R.string.ViewOffers);
		tabInfo.add(R.string.ViewCurrentOffers);
		this.menuId = R.menu.marketsort;
	}
	
	public ViewSetupMarket(PlayerLists playerLists)
	{
		this.playerLists = playerLists;
		this.viewsetup_tag = R.id.NavMarket;
		tabInfo.add(R.string.ViewMarket);
		tabInfo.add(R.string.ViewOffers);
		tabInfo.add(R.string.ViewCurrentOffers);
		this.menuId = R.menu.marketsort;
	}

	@Override
	protected boolean LoadInBackground() {
		ComunioParser.GetCommunitySettings();
		ComunioParser.GetOwnPlayers();
		return ComunioParser.isLoggedIn;
	}

	@Override
	public boolean NeedData() {
		// With playerLists null this is true; otherwise it is true only if all three lists report
		// valid, so one stale list forces a load.
		boolean bCached = 	playerLists == null || 
							(playerLists.isValid(PlayerLists.ListType.marketPlayers) &&
							playerLists.isValid(PlayerLists.ListType.currentOffers)	&&
							playerLists.isValid(PlayerLists.ListType.offersToUser));
		return !bCached || State.ownTeam == null ||
				State.comMarketPlayers == null ||
				State.comCurrentOffers == null ||
				State.comOffersToUser == null;
	}

	@Override
	public void Reload(ActivityBase act) {
		State.comMarketPlayers = null;
		State.comCurrentOffers = null;
		State.comOffersToUser = null;
		State.ownTeam = null;
		AnalyticsWrapper.logViewRefreshed(act, "Market");
		LoadIfNeeded(act);
	}

	@Override
	public Fragment getFragment(int id) {
		int topic = tabInfo.get(id);
		FragmentBase fragment = fragments.get(topic);
		if (fragment != null) return fragment;
		
		if (topic == R.string.ViewMarket) {
			fragment = new MarketFragment();
		} else if (topic == R.string.ViewOffers) {
			fragment = new OffersFragment();		
		} else if (topic == R.string.ViewCurrentOffers) {
			fragment = new CurrentOffersFragment();
		}
		
		if (fragment != null) {
			fragment.setViewSetup(this);
			fragments.put(topic, fragment);
		}
		
		return fragment;
	}

	@Override
	public boolean onOptionsItemSelected(int item) {
		if (fragments.get(R.string.ViewMarket)!=null)
			((MarketFragment)fragments.get(R.string.ViewMarket)).setMarketSort(item);
		return true;
	}

	@Override
	public void logAnalytics(AnalyticsWrapper analytics) {
		analytics.logEvent(IOLEventType.ViewAppeared, "Market");
		
	}
}
