/*
 * Refreshes the list on each newly selected page of a MyGalaxyFragment's pager and ignores scroll
 * events. The page is looked up in the pager adapter's position-keyed cache rather than through
 * the FragmentManager.
 */
package com.pelrofen.mygalaxy.fragment;

import android.support.v4.view.ViewPager;

public final class FeedPageChangeListener implements ViewPager.OnPageChangeListener {

    final MyGalaxyFragment fragment;


    /************************************
     ****    CONSTRUCTOR
     ***********************************/

    public FeedPageChangeListener(MyGalaxyFragment fragment) {
        this.fragment = fragment;
    }


    /************************************
     ****    onPageChangeListener
     ***********************************/

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageSelected(int position) {
        // The cache holds only pages the adapter has instantiated and not yet destroyed, so get
        // returns null for the others.
        InboxListFragment feedListFragment = (InboxListFragment) fragment.pagerAdapter.fragmentCache.get(position);

        if(feedListFragment != null) {
            feedListFragment.refreshList();
        }
    }
}
