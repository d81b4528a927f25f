/*
 * Base class for one navigation screen: its tabs, toolbar menu, cached fragments and data loading.
 * Subclasses fill tabInfo with string resource ids, set viewsetup_tag and override NeedData and
 * LoadInBackground. LoadIfNeeded starts a LoadData task only when no load is running and data is
 * needed. LoadData runs LoadInBackground off the UI thread, then, after TimeoutCheck, refreshes
 * every cached fragment or reports an error, and clears the updating flag on both paths of
 * onPostExecute.
 */
package de.pelnevan.comuniodroid;

import android.content.Intent;
import android.util.SparseArray;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;

import java.util.ArrayList;

public abstract class ViewSetup implements TabLayout.OnTabSelectedListener
{
	/**
	 * Fragments cached by key; the subclasses here key them by the tab's string resource id.
	 */
	protected SparseArray<FragmentBase> fragments = new SparseArray<FragmentBase>();
	/**
	 * One string resource id per tab, used as the tab title; an empty list means a single untitled
	 * tab.
	 */
	protected ArrayList<Integer> tabInfo = new ArrayList<Integer>();
	protected int menuId = -1;
	protected int viewsetup_tag = 0;
	/**
	 * Dialog id shown once when leaving the screen; 0 means no warning.
	 */
	protected int warningOnLeave = 0;
	protected boolean reloadable = true;
    protected boolean hasFAB = false;
	
	/**
	 * Set by LoadIfNeeded and cleared by LoadData.onPostExecute, so overlapping loads are refused.
	 */
	private boolean updating = false;
	
	public int getNumTabs()
	{
		// Never less than 1, so SectionsPagerAdapter always has at least one page.
		if(tabInfo == null || tabInfo.isEmpty())
			return 1;
		return tabInfo.size();
	}
	
	public void setupMenu(ActivityBase activity, Toolbar toolbar)
	{
		// Cleared first so items from the previous screen do not remain; menuId -1 leaves the menu
		// empty.
		toolbar.getMenu().clear();
		if(menuId != -1)
			activity.getMenuInflater().inflate(menuId, toolbar.getMenu());
	}
	
	public void onDialogResult(int dialogid, int result_action)
	{

	}
	
	public void setWarningOnLeave(int dialogid)
    {
        warningOnLeave = dialogid;
    }
	
	public int warningOnLeave()
    {
        return warningOnLeave;
    }
	
	/**
	 * By default the load does no work and reports success.
	 */
	protected boolean LoadInBackground()
	{
		return true;
	}
	
	/* return true if additional fetching of data is required */
	public boolean NeedData()
	{
		return false;
	}
	
	protected static class LoadData extends AsyncTaskBase
	{
		private boolean success = true;
		private ViewSetup m_viewsetup = null;
		
		public LoadData(ActivityBase activity, ViewSetup viewsetup)
		{
			super(activity);
			m_viewsetup = viewsetup;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// success starts false, so a null view setup counts as a failed load.
			success = false;
			if(m_viewsetup != null)
				success = m_viewsetup.LoadInBackground();
			return null;
		}
		
		protected void onPostExecute(Void unused)
		{
			super.onPostExecute(unused);
			ActivityBase activity = getActivity();
			if(activity == null) {
				m_viewsetup.updating = false;
				return;
			}

			if(success)
				success = activity.TimeoutCheck();
			
			if(success)
			{
				for(int i=0;i<m_viewsetup.fragments.size();++i)
					m_viewsetup.fragments.valueAt(i).Refresh();
			}
			else
				activity.OnError();
			m_viewsetup.updating = false;
		}
		
	}
	
	/**
	 * Synchronized so the check and the setting of updating happen together and two callers cannot
	 * both start a task; returns true only when a task was started.
	 */
	public synchronized boolean LoadIfNeeded(ActivityBase activity)
	{
		if(isUpdating())
			return false;
		if(!NeedData())
			return false;
		updating = true;
		new LoadData(activity, this).execute();
		return true;
	}
	
	public synchronized boolean isUpdating()
	{
		return updating;
	}
	
	public void onTabReselected(TabLayout.Tab tab) {}

	public void onTabSelected(TabLayout.Tab tab) {}

	public void onTabUnselected(TabLayout.Tab tab) {}

	public void setupTabs(TabLayout tabLayout)
	{
		tabLayout.removeAllTabs();
		// With an empty tabInfo, one tab is added without a title.
		for (int i = 0; i < getNumTabs(); i++) {
			TabLayout.Tab tab = tabLayout.newTab();
			if (tabInfo != null && !tabInfo.isEmpty()) {
				tab.setText(tabInfo.get(i));
			}
			tabLayout.addTab(tab);
		}
	}

	public void Reload(ActivityBase activity)
	{
		//  do nothing
	}
	
	public boolean hasFAB()
	{
		return hasFAB;
	}
	
	public boolean isReloadable()
	{
		return reloadable;
	}
	
	public boolean showWarningOnLeave(ActivityBase activity)
	{
		// Shows the warning at most once: the id is reset to 0, and true reports that a dialog was
		// shown.
		if(warningOnLeave != 0)
		{
			DialogAlert.showDialogById(activity, warningOnLeave);
			warningOnLeave = 0;
			return true;
		}
		return false;
	}
	
	public abstract Fragment getFragment(int getPosition);
    public abstract void logAnalytics(AnalyticsWrapper analytics);
	
	public Fragment getFragmentById(int id)
	{
		return fragments.get(id);
	}
	
	public boolean onOptionsItemSelected(int itemId)
	{
		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// do nothing
	}
	
}
