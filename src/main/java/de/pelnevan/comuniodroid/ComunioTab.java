/*
 * Base for a tab page that builds its own fragments, menu and TabLayout tabs, and reloads its data
 * through TabRefreshTask. A caller invokes refresh, which starts the task only when isAvailable
 * reports work and no load is running. The task checks isReady, then either tells every cached
 * fragment its content is ready or sends the activity to the splash screen. The loading flag links
 * refresh and the task, so a second refresh is refused until the task finishes. Subclasses fill
 * tabIds, menuRes and fragments, and handlePendingTab turns a pending selectedTab into a dialog.
 */
package de.pelnevan.comuniodroid;

import account.AnalyticsWrapper;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import android.content.Intent;
import android.util.SparseArray;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public abstract class ComunioTab implements TabLayout.OnTabSelectedListener {

    /**
     * Cached fragments keyed by an int the subclass chooses; TabRefreshTask casts every value to
     * BaseFragment, so only BaseFragment instances may be stored.
     */
    protected SparseArray fragments = new SparseArray();
    /**
     * String resource ids, one per tab, in display order; setupTabs uses each one as the tab
     * title.
     */
    protected ArrayList<Integer> tabIds = new ArrayList<Integer>();
    /**
     * Menu resource to inflate; -1 means the tab has no menu.
     */
    protected int menuRes = -1;
    protected int defaultTabId = 0;
    /**
     * Pending choice read by handlePendingTab; 0 means nothing is pending.
     */
    protected int selectedTab = 0;
    protected boolean swipeEnabled = true;
    protected boolean tabsVisible = false;
    /**
     * True from refresh until TabRefreshTask finishes, which blocks overlapping refreshes.
     */
    private boolean loading = false;

    protected static class TabRefreshTask extends ActivityFragmentTask {

        private ComunioTab owner;
        private boolean hasTabs = true;

        public TabRefreshTask(BaseAdActivity activity, ComunioTab owner) {
            super(activity);
            this.owner = owner;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Starts false, so a missing owner counts as not ready.
            hasTabs = false;

            if (owner != null) {
                hasTabs = owner.isReady();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            BaseAdActivity activity = getActivity();
            // Without an activity there is nothing to update, but loading is still cleared so
            // later refresh calls are not refused for good.
            if (activity == null) {
                owner.loading = false;
                return;
            }

            if (hasTabs) {
                // Both the tab and the activity must agree; if either says no, the splash screen
                // is shown instead.
                hasTabs = activity.shouldRefresh();
            }

            if (hasTabs) {
                for (int i = 0; i < owner.fragments.size(); i++) {
                    BaseFragment fragment = (BaseFragment) owner.fragments.valueAt(i);
                    fragment.onContentReady();
                }
            } else {
                activity.goToSplashScreen();
            }

            // Cleared only after the fragments were notified, so a refresh requested during
            // notification is refused.
            owner.loading = false;
        }
    }

    /**
     * Returns true only when a new task was started; returns false if one is already running or
     * isAvailable reports nothing to load.
     */
    public synchronized boolean refresh(BaseAdActivity activity) {
        if(!loading && isAvailable()) {
            loading = true;
            new TabRefreshTask(activity, this).execute();
            return true;
        }
        else    {
            return false;
        }
    }

    public void onReselect(BaseAdActivity activity) {

    }

    public Fragment getFragment(int position) {
        return (Fragment) fragments.get(position);
    }

    public int getTabCount() {
        // Falls back to 1 when no ids are set, so setupTabs still adds one untitled tab.
        return tabIds != null && !tabIds.isEmpty() ? tabIds.size() : 1;
    }

    public boolean isTabsVisible() {
        return tabsVisible;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    abstract public Fragment createFragment(int position);

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onSelectionChanged(int oldTab, int newTab) {

    }

    public boolean canShowTab(int tabId) {
        return true;
    }

    protected abstract boolean isReady();

    abstract public boolean isAvailable();

    public void setSelectedTab(int tabId) {
        this.selectedTab = tabId;
    }

    public abstract void trackScreen(AnalyticsWrapper reporter);

    public void inflateMenu(BaseAdActivity activity, Menu menu) {
        // Cleared first so items from the previously shown tab don't remain when this tab has no
        // menu.
        menu.clear();

        if (menuRes != -1) {
            activity.getMenuInflater().inflate(menuRes, menu);
        }
    }

    public void inflateToolbarMenu(BaseAdActivity activity, Toolbar toolbar) {
        toolbar.getMenu().clear();

        if (menuRes != -1) {
            activity.getMenuInflater().inflate(menuRes, toolbar.getMenu());
        }
    }

    public void setupTabs(TabLayout tabLayout) {
        tabLayout.removeAllTabs();

        for (int i = 0; i < getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();

            // The ids are string resource ids, so setText resolves each one to its string.
            if (tabIds != null && !tabIds.isEmpty()) {
                int tabId = (int) tabIds.get(i);
                tab.setText(tabId);
            }

            tabLayout.addTab(tab);
        }
    }

    public boolean handlePendingTab(BaseAdActivity activity) {
        if (selectedTab == 0) {
            return false;
        }

        // The pending value is passed to the dialog, then reset to 0 so the dialog shows once for
        // each setSelectedTab.
        ComunioDialogFragment.showDialog(activity, selectedTab);

        selectedTab = 0;
        return true;
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    public int getSelectedTab() {
        return selectedTab;
    }
}
