/*
 * Hosts a three-page tabbed pager of inbox list fragments, each filtered by article type, along
 * with a progress view, an error panel and a toolbar favourites counter. The inner adapter creates
 * pages on demand and records the live ones in a position-keyed cache, which the page-change
 * listener reads through the public pagerAdapter field. View fields are bound in onViewCreated and
 * stay null before it, and onPause and onSaveInstanceState read the pager, so they need the view
 * to exist. The favourites count comes from the InboxFragment found by tag in the activity. It is
 * refreshed on resume and each time the options menu is prepared.
 */
package com.pelrofen.mygalaxy.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.activity.FavouritesActivity;
import com.pelrofen.mygalaxy.view.FontTextView;
import com.pelrofen.mygalaxy.view.MyGalaxyProgressView;

public class MyGalaxyFragment extends Fragment {

    public static final String TAG = MyGalaxyFragment.class.getName();

    /************************************
     ****    RETAINED MEMBERS
     ***********************************/

    public InboxFragment inboxFragment;


    /************************************
     ****    VIEW MEMBERS
     ***********************************/

    private View          rootView;
    public ViewPager      viewPager;
    public TabLayout      tabLayout;
    public MyGalaxyProgressView progressView;
    public View           errorView;
    public FontTextView   errorTitle;
    public FontTextView   errorMessage;
    public View           retryButton;
    public MyGalaxyPagerAdapter pagerAdapter;

    private TextView     favouriteCountView;

    /**
     * Stays -1 until the first pause and then holds the page that was on screen when the fragment
     * last paused.
     */
    public int savedPagePosition = -1;


    /************************************
     ****    INNER CLASS: PAGER ADAPTER
     ***********************************/

    public final class MyGalaxyPagerAdapter extends FragmentStatePagerAdapter {


        /************************************
         ****    MEMBERS
         ***********************************/

        SparseArray<Fragment> fragmentCache;
        public String[]       tabTitles;


        /************************************
         ****    CONSTRUCTOR
         ***********************************/

        public MyGalaxyPagerAdapter(FragmentManager fm) {
            super(fm);

            // FragmentStatePagerAdapter can destroy off-screen pages, so this cache tracks only
            // the pages that currently exist.
            fragmentCache = new SparseArray<>();
            // Titles are loaded here, but getPageTitle returns an empty string, so the tab labels
            // must be set elsewhere.
            tabTitles     = getResources().getStringArray(R.array.my_galaxy_tabs);
        }

        /**
         * Maps a position to the filter given to a new list fragment: 0 is latest, 1 learn, 2
         * support. Any other position reaches default, which shares case 0, so position 5 would
         * also get "type_latest".
         */
        @Override
        public Fragment getItem(int position) {
            String filter;

            switch (position) {
                default:
                case 0:
                    filter = "type_latest";
                    break;
                case 1:
                    filter = "type_learn";
                    break;
                case 2:
                    filter = "type_support";
                    break;

            }

            return InboxListFragment.newInstance(filter);
        }

        @Override
        public int getCount() {
            // The fixed count of three matches the three filter cases in getItem.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the existing fragment for this position or creates one through
            // getItem. Recording it lets listeners reach the page at a position directly.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            fragmentCache.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the entry keeps the cache limited to live pages, so listeners see null for
            // this position and skip it.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }
    }


    /************************************
     ****    LIFECYCLE
     ***********************************/

    @Override
    public void onAttach(Context context) {
        // The lookup may return null if InboxFragment has not been added yet; RetryClickListener
        // and refreshFavouriteCount look it up again in that case.
        super.onAttach(context);
        // GET FRAGMENT
        inboxFragment = (InboxFragment) getActivity().getSupportFragmentManager().findFragmentByTag(InboxFragment.TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.action_my_galaxy, menu);

        // findItem returns null if the inflated menu has no such id. Then no count view is kept,
        // and refreshFavouriteCount only computes the count.
        MenuItem favouritesMenuItem = menu.findItem(R.id.action_favourites);

        if(favouritesMenuItem != null) {
            // The item uses a custom action view, so clicks are handled on that view. The view
            // also contains the count text.
            RelativeLayout  favouriteButton = (RelativeLayout) favouritesMenuItem.getActionView();
            favouriteCountView = (TextView) favouriteButton.findViewById(R.id.text_view_toolbar_favourite_count);
            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FavouritesActivity.class);
                    // Started from the activity with request code 102, so the result goes to the
                    // activity's onActivityResult and not to this fragment's.
                    getActivity().startActivityForResult(intent, 102);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, the options-menu callbacks are not called for this fragment and the
        // favourites button never appears.
        setHasOptionsMenu(true);

        // INFLATE
        rootView = inflater.inflate(R.layout.fragment_my_galaxy, null, false);

        // RETURN
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Needs the view to have been created, because viewPager is bound in onViewCreated.
        savedPagePosition = viewPager.getCurrentItem();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, for example after invalidateOptionsMenu, so the
        // toolbar count follows changes to favourites.
        refreshFavouriteCount();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshFavouriteCount();

        // Refreshes only when an InboxFragment was found. The call itself is static, so the field
        // serves only as a presence check.
        if(inboxFragment != null) {
            InboxFragment.refreshRichPush();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated under the same key.
        outState.putInt("current_page", viewPager.getCurrentItem());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // SET VIEW MEMBERS
        viewPager     = (ViewPager)      rootView.findViewById(R.id.galaxy_pager);
        tabLayout     = (TabLayout)      rootView.findViewById(R.id.tab_layout);
        progressView  = (MyGalaxyProgressView) rootView.findViewById(R.id.progress_bar);
        errorView     = rootView.findViewById(R.id.error_layout);
        errorTitle    = (FontTextView) rootView.findViewById(R.id.error_header);
        errorMessage  = (FontTextView) rootView.findViewById(R.id.error_body);
        retryButton   = rootView.findViewById(R.id.error_refresh_button);

        // Unselected tabs use the semi-transparent colour resource, and the selected tab is plain
        // white.
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_transparency), android.graphics.Color.WHITE);
        // Loading is shown as soon as the view exists. RetryClickListener shows it again after
        // hiding the error panel.
        progressView.show();

        // RESTORE STATE
        if(savedInstanceState != null) {
            // Restores the page saved in onSaveInstanceState. getInt returns 0 for a missing key,
            // which selects the first page.
            viewPager.setCurrentItem(savedInstanceState.getInt("current_page"));
        }
    }


    /************************************
     ****    METHODS
     ***********************************/

    public final void refreshFavouriteCount() {

        // Counts favourites even when the count view is not yet inflated. An InboxFragment that
        // was not added at onAttach is looked up again; until there is one there is no count.
        if (inboxFragment == null) {
            inboxFragment = (InboxFragment) getActivity().getSupportFragmentManager().findFragmentByTag(InboxFragment.TAG);
        }
        if (inboxFragment == null) {
            return;
        }
        // The number shown is the size of InboxFragment's "type_favourites" list; four such
        // articles display "4".
        int count = inboxFragment.getArticlesByType("type_favourites").size();

        // Null until onCreateOptionsMenu finds the favourites item, so a count computed earlier is
        // not shown.
        if(favouriteCountView != null) {
            favouriteCountView.setText(String.valueOf(count));
        }
    }
}
