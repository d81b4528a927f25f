/*
 * Supplies the leaderboard pager's pages from a replaceable ComunioTab provider, which creates
 * each fragment and sets the page count. It starts with a single NewsTab page. setProvider swaps
 * the provider, takes its tab count and calls notifyDataSetChanged, and getItemPosition then
 * decides which existing pages are rebuilt.
 */
package de.pelnevan.comuniodroid;

import account.NewsTab;

import app.ui.BaseFragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class LeaderboardPagerAdapter extends FragmentStatePagerAdapter{
    
    private int pageCount = 1;
    private ComunioTab provider = new NewsTab();
    
    public LeaderboardPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public int getCount() {
        return pageCount;
    }
    
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE. BaseFragment pages whose pageIndex differs from the
        // provider's defaultTabId are therefore dropped and recreated after notifyDataSetChanged,
        // while other pages keep the base result.
        if (!(object instanceof BaseFragment)
                || ((BaseFragment)object).pageIndex == provider
                        .defaultTabId) {
            return super.getItemPosition(object);
        } else {
            return -2;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return provider.createFragment(position);
    }
    
    public void setProvider(ComunioTab provider) {
        if (this.provider != null) {
            for (int i = 0; i < getCount(); i++) {
                boolean isBaseFragment = getItem(i) instanceof BaseFragment;
            }
        }
        this.provider = provider;
        this.pageCount = provider.getTabCount();
        notifyDataSetChanged();
    }

}
