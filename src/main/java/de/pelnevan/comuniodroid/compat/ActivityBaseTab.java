/*
 * Base for tabbed screens that keep a TabHost and a ViewPager in step. Subclasses register
 * fragments and title resources through AddFragment inside FillTabs. PostFillDataThread then
 * builds the pager adapter and one tab per fragment, and selects the tab given by the "TabNum"
 * intent extra. Tab clicks and pager scrolls each update the other through the shared oldTab
 * index, which also keeps HandleTabChanged from firing twice for one position.
 */
package de.pelnevan.comuniodroid.compat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.Locale;

public abstract class ActivityBaseTab extends ActivityBase implements
		ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener,
		TabHost.TabContentFactory {

	private static final String TAG = "ActivityBaseTab";

	/**
	 * Serves pages straight from the fragments and titles lists, whose indices AddFragment keeps
	 * paired; titles are uppercased in the default locale.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			return getString(titles.get(position)).toUpperCase(l);
		}
	}

	ViewPager mViewPager;
	private TabHost mTabHost;
	private SectionsPagerAdapter mAdapter;
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<Integer> titles = new ArrayList<Integer>();
	/**
	 * Last position handled; starting at -1 means the first selection always counts as a change.
	 */
	private int oldTab = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stays false until FillTabs succeeds in PostFillDataThread.
		finalized = false;
		setContentView(R.layout.defaulttabswithnav);
		this.CreateBaseView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public void AddFragment(int titleResource, Fragment f) {
		fragments.add(f);
		titles.add(titleResource);
	}

	/**
	 * FillTabs must add every fragment before the adapter and tabs are built; if it returns false,
	 * setup stops here and finalized stays false.
	 */
	@Override
	protected boolean PostFillDataThread() {
		mTabHost = (TabHost) this.findViewById(R.id.tabhost);
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		if (FillTabs() == false) {
			return false;
		}
		finalized = true;
		mViewPager = (ViewPager) mTabHost.findViewById(R.id.viewpager);
		mAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);

		mViewPager.setOnPageChangeListener(this);
		Locale l = Locale.getDefault();

		for (int i = 0; i < fragments.size(); i++) {
			String name = "tab" + i;
			String label = this.getResources().getString(titles.get(i))
					.toUpperCase(l);
			TabHost.TabSpec tabspec = mTabHost.newTabSpec(name)
					.setIndicator(createCustomIndicator(label));
			tabspec.setContent(this);
			mTabHost.addTab(tabspec);
		}
		// A missing or negative TabNum leaves the TabHost on its default tab.
		int showTab = this.getIntent().getIntExtra("TabNum", -1);
		if (showTab >= 0) {
			mTabHost.setCurrentTab(showTab);
		}
		return PostFillTabs();

	}

	@Override
	public boolean PostUpdateDataThread() {
		return PostFillTabs();
	}

	public View createCustomIndicator(String label) {
		ViewGroup tabIndicator = (ViewGroup) getLayoutInflater().inflate(
				R.layout.tabitem, null);
		TextView tv = (TextView) tabIndicator.findViewById(R.id.TabText);
		tv.setText(label);
		Logging.Write(TAG, "call create tab");
		Logging.Write(TAG, label);

		return tabIndicator;
	}

	public abstract boolean FillTabs();

	public abstract boolean PostFillTabs();

	/**
	 * Every tab returns the same ViewPager as its content, so the pager, not the TabHost, swaps
	 * the fragments.
	 */
	@Override
	public View createTabContent(String tag) {
		return mTabHost.findViewById(R.id.viewpager);
	}

	@Override
	public void onTabChanged(String tag) {
		int pos = this.mTabHost.getCurrentTab();
		if (oldTab != pos) {
			oldTab = pos;
			mViewPager.setCurrentItem(pos);
			HandleTabChanged(pos);
		}
	}

	protected abstract void HandleTabChanged(int pos);

	@Override
	public void onPageSelected(int position) {
	}

	/**
	 * The pager position is checked on every scroll callback, and only a real change moves the
	 * TabHost. setCurrentTab then triggers onTabChanged, which finds oldTab already equal and does
	 * nothing.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

		int pos = this.mViewPager.getCurrentItem();
		if (oldTab != pos) {
			oldTab = pos;
			mTabHost.setCurrentTab(pos);
			HandleTabChanged(pos);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
}
