/*
 * Main screen: it joins a navigation drawer, a ViewPager with sliding tabs, and ad banners.
 * switchTab maps each drawer id to a ComunioTab. That tab fills the tab strip, supplies
 * pagerAdapter's content, listens for tab selections, and handles the options menu, the refresh
 * button, dialog results and activity results. Other ids open a browser page or log out to
 * SplashScreen. onResume picks the tab to show from the Intent's "activity" extra, the static
 * pendingActivity and AppSession.targetActivity. Most steps depend on AppSession.currentUser being
 * set.
 */
package de.pelnevan.comuniodroid;

import account.AboutPages;
import account.AccountDatabase;
import account.AdminTab;
import account.CupTab;
import account.IdTab;
import account.LeaderboardTab;
import account.LicenseClickListener;
import account.MarketTab;
import account.NewsTab;
import account.WatchlistTab;

import app.ui.BaseAdActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

public class ActivityComunio extends BaseAdActivity implements NavigationView.OnNavigationItemSelectedListener {
	/**
	 * A positive value makes the next onResume switch to that item, even when a tab is already
	 * shown. switchTab resets it to -1 once consumed.
	 */
	public static int pendingActivity = -1;
	private LeaderboardPagerAdapter pagerAdapter;
	private ComunioTab currentTab;
	private boolean hasDrawer;
	private boolean exitPending;

	public ActivityComunio() {
		currentTab = null;
		hasDrawer = false;
		exitPending = false;
	}

	/**
	 * Does nothing without a logged-in user. Items are removed from the menu rather than hidden.
	 * This method runs only from onCreate, so the set of removed items is fixed for the activity's
	 * lifetime.
	 */
	private void updateNavHeader() {
		if (AppSession.currentUser == null) {
			return;
		}
		NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
		View v = nv.getHeaderView(0);
		TextView tv = (TextView) v.findViewById(R.id.userName);
		tv.setText(AppSession.currentUser.getOwnerName());
		tv = (TextView) v.findViewById(R.id.domainShort);
		tv.setText(AppSession.currentUser.getExtras().name);
		tv = (TextView) v.findViewById(R.id.profileId);
		if (tv != null) {
			tv.setText("ID: " + ComdroidApi.session.getLanguageCodeWithNumber(AppSession.currentUser.getDomain(), AppSession.currentUser.getAccountType()));
		}

		View openBtn = v.findViewById(R.id.btnOpenNav);
		openBtn.setOnClickListener(new LicenseClickListener(this));
		// The open button is hidden only with full access, no lock, and either offline mode or a
		// non-beta user.
		if (AppSession.hasFullAccess() && !AppSession.isLocked() && (AppSession.isOffline() || !AppSession.isBetaUser())) {
			openBtn.setVisibility(View.GONE);
		}
		Menu m = nv.getMenu();
		if (!AppSession.isPreseasonOpen()) {
			m.removeItem(R.id.tab_cup);
		}
		if (AppSession.currentUser.getStatus() == 0 && !AppSession.isLoggedIn()) {
			m.removeItem(R.id.tab_off);
		}
		if (!AppSession.currentUser.isRefreshed()) {
			m.removeItem(R.id.tab_msg);
		}

		nv.invalidate();
	}

	protected void onCreate(Bundle bundle) {
		getWindow().getDecorView();
		super.onCreate(bundle);
		// The ads layout is the one expected to hold the ads_container that switchTab fills with
		// banners.
		if (AppSession.currentUser != null && AppSession.currentUser.adsEnabled) {
			setContentView(R.layout.activity_main_ads);
		} else {
			setContentView(R.layout.activity_main);
		}
		Toolbar t = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(t);
		
		View v = findViewById(R.id.drawer_layout);
		// Some layouts have no DrawerLayout at this id. hasDrawer records whether switchTab may
		// close the drawer.
		if (v instanceof DrawerLayout) {
			DrawerLayout dl = (DrawerLayout) v;
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, dl, t, R.string.navigation_open, R.string.navigation_close);
			dl.addDrawerListener(toggle);
			toggle.syncState();
			hasDrawer = true;
		}
		// One adapter serves the whole lifetime. switchTab swaps its provider instead of creating
		// a new adapter.
		pagerAdapter = new LeaderboardPagerAdapter(getSupportFragmentManager());
		ViewPager vp = (ViewPager) findViewById(R.id.pager);
		vp.setAdapter(pagerAdapter);
		TabLayout tabs = (TabLayout) findViewById(R.id.sliding_tabs);
		vp.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
		tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(vp));

		NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
		navView.setNavigationItemSelectedListener(this);
		updateNavHeader();
	
		setupActionBar(true, false);
	}

	/**
	 * False when no tab is set. Otherwise it returns the tab's handlePendingTab(this) result.
	 */
	public boolean canLeaveTab() {
		if (currentTab != null)
		{
			return currentTab.handlePendingTab(this);
		}
		return false;
	}

	@Override
	protected void setupActionBar(boolean clickable, boolean animated) {
		super.setupActionBar(clickable, animated);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}

		// At onCreate currentTab is still null, so the refresh button appears only once a
		// swipe-enabled tab is set.
		if (currentTab != null && currentTab.isSwipeEnabled()) {
			View refreshButton = actionBar.getCustomView().findViewById(R.id.btnRefresh);
			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(createRefreshClickListener(this, currentTab));
		}
	}

	@Override
	public boolean onNavigationItemSelected(final MenuItem item) {
		final int menuItemId = item.getItemId();
		item.setChecked(true);

		// If the user picks a different item and the current tab's handlePendingTab returns true,
		// the drawer closes and no switch happens. Without a DrawerLayout the check falls through
		// and the tab switches anyway.
		if (currentTab != null && currentTab.selectedTab != menuItemId && canLeaveTab()) {
			View view = findViewById(R.id.drawer_layout);
			if (view instanceof DrawerLayout) {
				DrawerLayout drawerLayout = (DrawerLayout) view;
				drawerLayout.closeDrawer(Gravity.START);
				return false;
			}
		}

		return switchTab(menuItemId, true);
	} 
	
	/**
	 * adAllowed is true for drawer taps and false for the switch made in onResume, so resuming
	 * never calls showAd.
	 */
	private boolean switchTab(int menuItemId, boolean adAllowed) {
		TabLayout tabs = (TabLayout) findViewById(R.id.sliding_tabs);
		// Detaches the old tab's listener first, so the old tab receives no further tab
		// selections.
		if (currentTab != null) {
			tabs.removeOnTabSelectedListener(currentTab);
			currentTab = null;
		}

		// An existing AdManagerAdView is reloaded only when its unit id matches the path for the
		// chosen mode: 8 when a collapsible ad is due, otherwise 2. After a mode-8 load,
		// shouldShowCollapsibleAd is called again with true. A mismatch replaces the view with a
		// new mode-2 banner, and a missing view gets one added.
		if (AppSession.currentUser != null && AppSession.currentUser.adsEnabled && menuItemId != R.id.tab_logout) {
			ViewGroup ads = (ViewGroup) findViewById(R.id.ads_container);
			if (ads != null) {
				View existingAdView = ads.findViewById(R.id.ads_view);

				if (existingAdView == null) {
					BaseAdActivity.addBannerAd(this, ads, 2);
				} else if (existingAdView instanceof AdManagerAdView) {
					AdManagerAdView adView = (AdManagerAdView) existingAdView;
					int mode = BaseAdActivity.shouldShowCollapsibleAd(this, false) ? 8 : 2;
					if (adView.getAdUnitId().equalsIgnoreCase(BaseAdActivity.getAdUnitPath(mode))) {
						BaseAdActivity.loadAdView(existingAdView, mode);
						if (mode == 8) {
							BaseAdActivity.shouldShowCollapsibleAd(this, true);
						}
					} else {
						ads.removeView(existingAdView);
						BaseAdActivity.addBannerAd(this, ads, 2);
					}
				} else {
					BaseAdActivity.loadAdView(existingAdView, 2);
				}
			}
		}
		showInterstitialIfDue();
		if (adAllowed) {
			showAd();
		}
		boolean shouldFinish = false;
		// Skips the forum link, so the onResume fallback to targetActivity never reopens that
		// external page.
		if (menuItemId != R.id.tab_phpbb2) {
			AppSession.targetActivity = menuItemId;
		}
		Intent externalIntent = null;
		if (menuItemId == R.id.tab_mgm) {
			currentTab = new AdminTab();
		} else if (menuItemId == R.id.tab_live) {
			currentTab = new LeaderboardTab();
		} else if (menuItemId == R.id.tab_match) {
			currentTab = new MatchTab();
		} else if (menuItemId == R.id.tab_nfl) {
			getComdroidApplication().provideConsent();
			currentTab = new MarketTab(null);
		} else if (menuItemId == R.id.tab_stats) {
			currentTab = new IdTab(R.id.main_games);
		} else if (menuItemId == R.id.tab_off) {
			currentTab = new WatchlistTab();
		} else if (menuItemId == R.id.tab_trans) {
			currentTab = new IdTab(R.id.main_settings);
		} else if (menuItemId == R.id.tab_sold) {
			currentTab = new IdTab(R.id.main_legal);
		} else if (menuItemId == R.id.tab_cup) {
			currentTab = new CupTab();
		} else if (menuItemId == R.id.tab_msg) {
			currentTab = new NewsTab();
		} else if (menuItemId == R.id.tab_help) {
			currentTab = new AboutPages();
		} else if (menuItemId == R.id.tab_phpbb2) {
			if (AppSession.currentUser == null) {
				AppSession.restartFromSplash(this);
			} else {
				StringBuilder url = new StringBuilder();
				url.append("http://").append(AppSession.currentUser.getEncodedDomain()).append("/external/phpBB2");
				externalIntent = new Intent(Intent.ACTION_VIEW);
				externalIntent.setData(Uri.parse(url.toString()));
			}
		} else if (menuItemId == R.id.tab_logout) {
			ComdroidApi.logout(this, true);
			getComdroidApplication().showInterstitial(this);
			externalIntent = new Intent(this, SplashScreen.class);
			externalIntent.putExtra("forceAccountView", true);
			shouldFinish = true;
		}
		// Skipped when the id matched no tab, for example the external link, logout or an unknown
		// id. In that case the pager keeps its previous provider.
		if (currentTab != null) {
			currentTab.setupTabs(tabs);
			// The tab strip is shown only when the tab has more than one page.
			tabs.setVisibility(currentTab.getTabCount() > 1 ? View.VISIBLE : View.GONE);
			ViewPager pager = (ViewPager) findViewById(R.id.pager);
			pagerAdapter.setProvider(currentTab);
			tabs.addOnTabSelectedListener(currentTab);
			
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				View refreshButton = actionBar.getCustomView().findViewById(R.id.btnRefresh);
				refreshButton.setVisibility(currentTab.isSwipeEnabled() ? View.VISIBLE : View.GONE);
				refreshButton.setOnClickListener(createRefreshClickListener(this, currentTab));
			}

			invalidateOptionsMenu();
			View progressView = findViewById(R.id.content_progress);
			if (progressView != null) {
				progressView.setVisibility(currentTab.isLoading() ? View.VISIBLE : View.GONE);
			}
			// When refresh returns false and the tab is not loading, the pager is notified at once
			// through onDataReady.
			if (!currentTab.refresh(this)) {
				if (!currentTab.isLoading()) {
					onDataReady();
				}
			}

			// Pending tab_fan is shown as the second page (index 1) of the tab_nfl tab that
			// onResume chose. pendingActivity is then reset, so this happens only once.
			if (pendingActivity > 0) {
				if (pendingActivity == R.id.tab_fan) {
					tabs.selectTab(tabs.getTabAt(1));
				}
				pendingActivity = -1;
			}
			currentTab.trackScreen(services);
		}
		if (hasDrawer) {
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerLayout.closeDrawer(Gravity.START);
		}
		if (externalIntent != null) {
			startActivity(externalIntent);
		}
		if (shouldFinish) {
			finish();
		}
		return true;
	}

	/**
	 * Drops the references to the tab and adapter before the activity is torn down.
	 */
	public void onDestroy() {
		currentTab = null;
		pagerAdapter = null;
		super.onDestroy();
	}

	public boolean onKeyDown(int i, KeyEvent keyEvent) {
		switch (i) {
		default:
			break;

		// When the tab's selected page is not 0, the back key opens a dialog for that page and is
		// consumed. Otherwise the page is reset to 0 and default back handling runs.
		case KeyEvent.KEYCODE_BACK: {
			if (currentTab != null) {
				if (currentTab.getSelectedTab() != 0) {
					ComunioDialogFragment.showDialog(this, currentTab.getSelectedTab());
					return true;
				}

				currentTab.setSelectedTab(0);
			}
		}
		break;
		}

		return super.onKeyDown(i, keyEvent);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The result of canShowTab is ignored, and the event always reaches the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int menuItemId = menuItem.getItemId();
		if (currentTab != null) {
			currentTab.canShowTab(menuItemId);
		}
		return super.onOptionsItemSelected(menuItem);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		if (currentTab != null) {
			currentTab.inflateMenu(this, menu);
		}

		return true;
	}

	public void onResume() {
		super.onResume();
		// Without a user there is no session to show, so the account view opens instead of any
		// tab.
		if (AppSession.currentUser == null) {
			AppSession.showAccountView(this);
			return;
		}
		// Order of precedence: the "activity" extra (default tab_mgm; the news page id that
		// AppSession's restarts pass means the news item), then pendingActivity.
		// tab_fan is shown inside tab_nfl. An id of -1 falls back to the last targetActivity, but
		// never to logout.
		if (currentTab == null || pendingActivity > 0) {
			Intent intent = getIntent();
			int menuItemId = intent.getIntExtra("activity", R.id.tab_mgm);
			if (menuItemId == R.id.menu_news) {
				menuItemId = R.id.tab_msg;
			}
			if (pendingActivity > 0) {
				menuItemId = pendingActivity;
			}
			if (pendingActivity == R.id.tab_fan) {
				menuItemId = R.id.tab_nfl;
			}
			
			if (menuItemId == -1) {
				menuItemId = AppSession.targetActivity;
				if (menuItemId == -1 || menuItemId == R.id.tab_logout) {
					menuItemId = R.id.tab_mgm;
				}
			}
			// Checks the matching drawer item so the highlight agrees with the tab that switchTab
			// will show.
			NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
			if (navView != null) {
				MenuItem menuItem = navView.getMenu().findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
			switchTab(menuItemId, false);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logging.Write("ActivityComunio", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (currentTab != null) {
			currentTab.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An open drawer is closed first. Otherwise the first press shows a toast, and only a second
	 * press within 2000 ms exits, because the Handler clears exitPending after that delay.
	 */
	public void onBackPressed() {
		View view = findViewById(R.id.drawer_layout);
		if (view instanceof DrawerLayout) {
			DrawerLayout drawerLayout = (DrawerLayout) view;
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
				return;
			}
		}
		if (exitPending) {
			super.onBackPressed();
			return;
		}
		Context ctx = this;
		Toast.makeText(ctx, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();

		exitPending = true;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				exitPending = false;
			}
		}, 2000);
	}

	/**
	 * Paired with services.onStop in onStop.
	 */
	public void onStart() {
		super.onStart();
		services.onStart();
	}

	public void onStop() {
		services.onStop();
		super.onStop();
	}

	@Override
	public void onDataReady() {
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageChanged(int pos) {
		// Page position 28 deletes the stored account for the current user and then runs the
		// logout item. Any other position refreshes the current tab.
		if (pos == 28) {
			AccountDatabase appDB = new AccountDatabase(this);
			appDB.deleteAccount(AppSession.currentUser);
			selectMenuItem(R.id.tab_logout);
		} else {
			if (currentTab != null) {
				currentTab.refresh(this);
			}
		}
	}

	/**
	 * Runs the same path as a drawer tap for the item with this id. It does nothing without a user
	 * or a navigation view.
	 */
	public void selectMenuItem(int id) {
		NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
		if (AppSession.currentUser == null || navView == null) {
			return;
		}
		Menu m = navView.getMenu();
		for (int i = 0; i < m.size(); ++i) {
			MenuItem item = m.getItem(i);
			if (item.getItemId() == id) {
				onNavigationItemSelected(item);
			}
		}
	}

	/**
	 * An interstitial is loaded once now passes lastInterstitial plus currentUser.serverTime. For
	 * example, last 1,000,000 and serverTime 600,000 allow loading after 1,600,000 ms. The
	 * timestamp is stored only when the application is available, so a missing application leaves
	 * the next attempt due.
	 */
	public void showInterstitialIfDue() {
		SharedPreferences prefs = getSharedPreferences("localPreferences",
				MODE_PRIVATE);
		long lastShown = prefs.getLong("lastInterstitial", 0L);
		long now = System.currentTimeMillis();
		long deltaMs = AppSession.currentUser != null ? lastShown + AppSession.currentUser.serverTime : lastShown;
		if (now > deltaMs) {
			ComdroidApplication application = getComdroidApplication();
			if (application != null) {
				application.loadInterstitial();
				long nowTs = System.currentTimeMillis();
				prefs.edit().putLong("lastInterstitial", nowTs).apply();
			}
		}
	}

	/**
	 * Shows an interstitial only while a user is logged in.
	 */
	public void showAd() {
		if (AppSession.currentUser != null) {
			ComdroidApplication application = getComdroidApplication();
			if (application != null) {
				application.showInterstitial(this);
			}
		}
	}

	@Override
	public void onDialogResult(int width, int height) {
		// Only results whose height equals R.bool.dialog_lineup_changed are forwarded to the
		// current tab. All others are dropped.
		if (height == R.bool.dialog_lineup_changed && currentTab != null) {
			currentTab.onSelectionChanged(width, height);
		}
	}
	
	public ComunioTab getCurrentTab() {
		return currentTab;
	}
}
