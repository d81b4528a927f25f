/*
 * Pager adapter whose pages come from the current ViewSetup. Swapping the setup updates the tab
 * count and makes fragments from the previous setup be dropped and requested again.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.pelnevan.comuniodroid.compat.FragmentBase;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
	private ViewSetup viewSetup;
	private int tabCount = 1;

	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
		viewSetup = new ViewSetupNews();
	}

	/**
	 * A FragmentBase whose fragment_tag differs from the current setup's viewsetup_tag reports
	 * POSITION_NONE, so after setViewSetup the pager destroys it and asks getItem again.
	 */
	public int getItemPosition(Object item) {
	    if (item instanceof FragmentBase) {
	        if(((FragmentBase)item).fragment_tag != viewSetup.viewsetup_tag)
	            return POSITION_NONE;
	    }
	    return super.getItemPosition(item);
	}
	
	public void setViewSetup(ViewSetup setup) {
		viewSetup = setup;
		tabCount = setup.getNumTabs();
		// Must follow the tabCount update, since the pager reads getCount during the refresh.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return tabCount;
	}

	@Override
	public Fragment getItem(int position) {
		return viewSetup.getFragment(position);
	}

}
