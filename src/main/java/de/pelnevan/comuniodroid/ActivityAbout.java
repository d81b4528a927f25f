/*
 * Shows an about screen whose tabbed pages come from AboutPages, with ads turned off. onCreate
 * builds the toolbar and a ViewPager linked to a TabLayout. Each onResume makes a new AboutPages
 * object and hands it to the tab bar, the pager adapter, the refresh button, the toolbar menu and
 * the icons row. It then starts the page refresh or asks for a display update, and tracks the
 * screen through services. onStart and onStop start and stop services along with the activity
 * lifecycle.
 */
package de.pelnevan.comuniodroid;

import account.AboutPages;

import app.ui.BaseAdActivity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ActivityAbout extends BaseAdActivity {

    private LeaderboardPagerAdapter sectionsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate runs, so the value is already set for anything the base
        // class does there.
        adsEnabled = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        View advertisement = findViewById(R.id.advertisement);
        // Only layouts that contain an advertisement view need hiding, so a missing view is
        // skipped.
        if(advertisement != null)
            advertisement.setVisibility(View.GONE);
        this.setupActionBar(false, true);

        // setup our custom pager
        sectionsAdapter = new LeaderboardPagerAdapter(getSupportFragmentManager());

        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);

        mViewPager.setAdapter(sectionsAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Two listeners keep the pager and the tabs in step: a swipe selects the matching tab, and
        // a tab tap moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's Up arrow closes this screen instead of navigating elsewhere.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

         ComunioTab tab = new AboutPages();

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tab.setupTabs(tabLayout);
        // With a single page the tab bar is hidden, for example a tab count of 1 gives GONE.
        tabLayout.setVisibility(tab.getTabCount()>1?View.VISIBLE:View.GONE);
        sectionsAdapter.setProvider(tab);
        tabLayout.addOnTabSelectedListener(tab);

        // add listener for refresh button
        ActionBar ab = getSupportActionBar();
        if(ab!=null&&ab.getCustomView()!=null) {
            View v = ab.getCustomView().findViewById(R.id.title_refresh);
            if (v != null) {
                // The refresh button appears only when the tab reports swipe enabled.
                v.setVisibility(tab.isSwipeEnabled() ? View.VISIBLE : View.GONE);
                v.setOnClickListener(BaseAdActivity.createRefreshClickListener(this, tab));
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar!=null)
            tab.inflateToolbarMenu(this, toolbar);

        View icons = findViewById(R.id.icons);
        if(icons!=null)
            icons.setVisibility(tab.isTabsVisible() ?View.VISIBLE:View.GONE);

        // (re)start loading data or trigger display update
        if (!tab.refresh(this) && !tab.isLoading())
            this.onDataReady();

        // track this screen
        tab.trackScreen(services);

    }

    // The account screen opens this before any login: its pages need no user.
    @Override
    public boolean shouldRefresh() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        services.onStart();
    }

    @Override
    public void onStop() {
        // services stops before the base class stops, mirroring onStart where it starts after it.
        services.onStop();
        super.onStop();
    }


}
