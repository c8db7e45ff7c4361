/*
 * Hosts a navigation drawer with three entries (feed, profile, contact) and shows one content
 * fragment at a time. It hides the current fragment and shows or adds the chosen one, tagged by
 * its class name. A headless InboxFragment is added at startup. onInboxUpdated uses it to either
 * build the feed's tabs or show a no-content error with a retry button. Deep links come in as
 * intent extras, in onCreate or onNewIntent, and pick the screen to show. The current fragment tag
 * and the menu position are saved so onCreate can restore them. As a LoadCallback, it keeps the
 * loaded profile and writes it to preferences when a registration succeeds.
 */
package com.pelrofen.mygalaxy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.model.ProductRegistration;
import com.pelrofen.mygalaxy.model.RegistrationResponse;
import com.pelrofen.mygalaxy.callback.LoadCallback;
import com.pelrofen.mygalaxy.fragment.ContactUsFragment;
import com.pelrofen.mygalaxy.fragment.InboxFragment;
import com.pelrofen.mygalaxy.fragment.InboxFragment.InboxUpdateListener;
import com.pelrofen.mygalaxy.fragment.MyGalaxyFragment;
import com.pelrofen.mygalaxy.fragment.FeedPageChangeListener;
import com.pelrofen.mygalaxy.fragment.MyGalaxyFragment.MyGalaxyPagerAdapter;
import com.pelrofen.mygalaxy.fragment.RetryClickListener;
import com.pelrofen.mygalaxy.fragment.ProfileFragment;
import com.pelrofen.mygalaxy.fragment.SupportFragment;
import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.ErrorDialogs;
import com.pelrofen.mygalaxy.util.PushTags;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ToolbarActivity implements InboxUpdateListener, LoadCallback {

    public static final String TAG = MainActivity.class.getSimpleName();

    // Instance variables
    private Fragment currentFragment = null;
    private Fragment pendingFragment = null;
    /**
     * selectFragment writes the fragment's TAG constant here, and showFragment then overwrites it
     * with the class name. The stored value is saved in onSaveInstanceState and looked up again in
     * onCreate.
     */
    private String currentFragmentTag;
    /**
     * Index into menuItems (0 feed, 1 profile, 2 contact), restored from the saved state under
     * "MENU_ITEM_POSITION".
     */
    private int selectedMenuPosition;
    private String deepLink;
    /**
     * Set by onLoaded and read by onLoadedResult. While it is null, a successful result marks the
     * user registered but skips copying profile fields and returning to the feed.
     */
    private ProductRegistration userProfile;

    // Fragments
    private MyGalaxyFragment feedFragment;
    private ProfileFragment profileFragment;
    private SupportFragment supportFragment;
    private ContactUsFragment contactFragment;

    // Drawer
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView navigationList;
    /**
     * The list order fixes the drawer positions used by updateMenuSelection, selectFragment and
     * the item click analytics.
     */
    private List<MenuItemEntry> menuItems;
    private MenuAdapter menuAdapter;

    @SuppressLint("NewApi")
    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // A fragment already found visible under its tag skips the transaction entirely, but the
        // keyboard is still hidden below.
        if (fm.findFragmentByTag(fragment.getClass().getName()) != null
            && fm.findFragmentByTag(fragment.getClass().getName()).isVisible()) {
            // Do nothing as fragment is already displayed
        } else {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            if (currentFragment == null) {
                // Nothing is shown yet, so the fragment is added without hiding anything.
                fragmentTransaction.add(R.id.content_frame, fragment, fragment.getClass().getName());
            } else if (!currentFragment.getClass().getName().equals(fragment.getClass().getName())) {
                fragmentTransaction.hide(currentFragment);
                Fragment existingFragment = fm.findFragmentByTag(fragment.getClass().getName());
                if (existingFragment != null) {
                    fragmentTransaction.show(existingFragment);
                } else {
                    fragmentTransaction.add(R.id.content_frame, fragment, fragment.getClass().getName());
                }
            } else {
                // The selected fragment is the same as the current fragment so do nothing
                return;
            }

            // currentFragment and its tag are updated even if the commit below is skipped, so they
            // can point to a fragment that was never shown; onCreate then finds none by that tag.
            currentFragment = fragment;
            currentFragmentTag = fragment.getClass().getName();
            // Only commit while the activity is still alive
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!isFinishing() && !isDestroyed()) {
                    fragmentTransaction.commit();
                }
            } else {
                if (!isFinishing()) {
                    fragmentTransaction.commit();
                }
            }
            // Rebuilds the options menu for the newly shown fragment.
            invalidateOptionsMenu();
        }

        // Ensure that the on-screen keyboard is hidden.
        hideKeyboard();

    }

    /**
     * Positions outside 0 to 2 leave pendingFragment null, so nothing is shown, but the drawers
     * are still closed. The support fragment has no drawer position and is reached only through a
     * deep link.
     */
    private void selectFragment(int position) {
        switch (position) {
            case 0:
                pendingFragment = feedFragment;
                currentFragmentTag = MyGalaxyFragment.TAG;
                break;
            case 1:
                pendingFragment = profileFragment;
                currentFragmentTag = ProfileFragment.TAG;
                break;
            case 2:
                pendingFragment = contactFragment;
                currentFragmentTag = ContactUsFragment.TAG;
                break;
        }
        if (pendingFragment != null) {
            showFragment(pendingFragment);
            // Cleared so that an unmatched position later cannot show a stale fragment.
            pendingFragment = null;
        }

        drawerLayout.closeDrawers();

    }

    /**
     * For positions 0 to 2, exactly one entry ends up selected. Any other value deselects every
     * row and leaves the header unchanged.
     */
    private void updateMenuSelection(int position) {
        selectedMenuPosition = position;
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItemEntry entry = menuItems.get(i);
            entry.selected = (i == position);
        }
        // Redraws the rows so MenuAdapter.getView picks the selected icon and the blue text for
        // the new entry.
        menuAdapter.notifyDataSetChanged();

        // Update header icon texts
        switch (position) {
            case 0:
                // The feed shows the logo in the header, while the profile and contact screens
                // show a text title instead.
                logoImage.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                break;
            case 1:
                logoImage.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.my_profile);
                break;
            case 2:
                logoImage.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.contact_us);
                break;
        }
    }

    private void hideKeyboard() {
        // Ensure that the on-screen keyboard is hidden.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // With HIDE_NOT_ALWAYS, a keyboard that was shown with SHOW_FORCED is not hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public final void onLoaded(ProductRegistration productRegistration) {
        // Only stored here; it is consumed when the registration result arrives in onLoadedResult.
        userProfile = productRegistration;
    }

    @Override
    public final void onLoadedResult(RegistrationResponse result) {
        new StringBuilder("response received: ").append(result);
        // Any status of zero or above counts as success; a negative status takes the error branch.
        if (result.status >= 0) {
            // Mark user as registered
            AppPreferences.markRegistered();
            if (userProfile != null) {
                // Update preferences with registration info
                AppPreferences.setFirstname(userProfile.firstName);
                AppPreferences.setSurname(userProfile.lastName);
                AppPreferences.setEmail(userProfile.email);
                // The comparison ignores case, so "Male" or "MALE" sets true, and any other value
                // sets false.
                AppPreferences.setMale(userProfile.gender.equalsIgnoreCase("male"));
                AppPreferences.setWhereDidYouBuy(userProfile.purchasePlace);
                AppPreferences.setWhenDidYouBuy(userProfile.purchaseDate);
                AppPreferences.setLastPhone(userProfile.lastPhone);

                // Return to Feed screen
                updateMenuSelection(0);
                selectFragment(0);
            }

        } else {
            new StringBuilder("Error: ").append(result.statusText);
        }

        // Runs on both success and failure.
        hideKeyboard();
    }

    @Override
    public final void onError(Throwable e) {
        new StringBuilder("Error: ").append(e.getLocalizedMessage());
        // Every error reported through the callback shows the same error dialog.
        ErrorDialogs.showErrorDialog(this);
    }

    @Override
    public final void onInboxUpdated() {
        // Nothing happens, including the favourite count refresh, unless the feed fragment is
        // currently visible.
        if (feedFragment != null && feedFragment.isVisible()) {
            MyGalaxyFragment fragment = feedFragment;
            if (fragment.progressView != null) {
                fragment.progressView.hide();
            }
            InboxFragment inbox = fragment.inboxFragment;
            // Shows the no-content error with a retry button only when all three lists (learn,
            // latest, support) are empty.
            if (inbox != null && inbox.learnItems.isEmpty() && inbox.latestItems.isEmpty() && inbox.supportItems.isEmpty()) {
                // Nothing to show: display the error view with a retry option
                fragment.errorTitle.setText(fragment.getString(R.string.no_content_error_header));
                fragment.errorMessage.setText(fragment.getString(R.string.no_content_error_body));
                fragment.retryButton.setVisibility(View.VISIBLE);
                // The retry button gets a listener bound to this feed fragment.
                fragment.retryButton.setOnClickListener(new RetryClickListener(fragment));
                fragment.errorView.setVisibility(View.VISIBLE);
                ImageView errorImage = (ImageView) fragment.errorView.findViewById(R.id.error_image);
                ErrorDialogs.showErrorImage(errorImage);
                errorImage.setImageResource(R.drawable.ic_nointernet_wifi);
            } else {
                fragment.errorView.setVisibility(View.GONE);
                // Each update builds a new adapter on the child fragment manager, replacing the
                // one set before.
                fragment.pagerAdapter = fragment.new MyGalaxyPagerAdapter(fragment.getChildFragmentManager());
                fragment.viewPager.setAdapter(fragment.pagerAdapter);
                // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views
                // must be set after this call.
                fragment.tabLayout.setupWithViewPager(fragment.viewPager);

                // Use a custom view for each tab
                Activity activity = fragment.getActivity();
                ViewPager viewPager = fragment.viewPager;
                TabLayout tabLayout = fragment.tabLayout;
                // Tab i gets its title from the adapter's tabTitles[i], and the tab at the pager's
                // current item starts out selected.
                for (int i = 0; i < 3; i++) {
                    TextView tabView = (TextView) activity.getLayoutInflater().inflate(R.layout.view_tab_item, null);
                    if (i == viewPager.getCurrentItem()) {
                        tabView.setSelected(true);
                    }
                    if (viewPager.getAdapter() instanceof MyGalaxyPagerAdapter) {
                        tabView.setText(((MyGalaxyPagerAdapter) viewPager.getAdapter()).tabTitles[i]);
                    }
                    tabLayout.getTabAt(i).setCustomView(tabView);
                }

                fragment.tabLayout.setTabMode(TabLayout.MODE_FIXED);
                fragment.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                fragment.tabLayout.setVisibility(View.VISIBLE);
                // Fades the tab bar in to full opacity over 200 ms. Passing a null listener clears
                // any earlier animation listener.
                fragment.tabLayout.animate().alpha(1.0F).setDuration(200L).setListener(null);
                // A limit of 3 keeps up to three pages on each side of the current one alive.
                fragment.viewPager.setOffscreenPageLimit(3);
                fragment.viewPager.addOnPageChangeListener(new FeedPageChangeListener(fragment));
                // A savedPagePosition of -1 means no page was saved, so the pager keeps its current
                // page.
                if (fragment.savedPagePosition != -1 && fragment.viewPager != null) {
                    // Restores the page the feed fragment recorded in savedPagePosition.
                    fragment.viewPager.setCurrentItem(fragment.savedPagePosition);
                }
            }
            // Runs in both the error and content branches.
            feedFragment.refreshFavouriteCount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder("onActivityResult() request code: ").append(requestCode).append(" result code: ").append(resultCode);
        // Request code 102 reloads the inbox whatever the result code is.
        if (requestCode == 102) {
            feedFragment.inboxFragment.loadInbox();
        }
    }

    @Override
    public void onBackPressed() {
        // Save articles seen
        MyGalaxyFragment fragment = feedFragment;
        if (fragment.inboxFragment != null) {
            InboxFragment inbox = fragment.inboxFragment;
            List<String> seenIds = new ArrayList<>();
            for (Favourite newsItem : inbox.latestItems) {
                seenIds.add(newsItem.id);
            }
            // Passes the new list of ids seen in the latest list.
            AppPreferences.setSeenArticles(seenIds);
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupToolbar();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Initialise fragments, either existing if available or create new
        feedFragment = (MyGalaxyFragment) fm.findFragmentByTag(MyGalaxyFragment.TAG);
        profileFragment = (ProfileFragment) fm.findFragmentByTag(ProfileFragment.TAG);
        supportFragment = (SupportFragment) fm.findFragmentByTag(SupportFragment.CLASS_NAME);
        contactFragment = (ContactUsFragment) fm.findFragmentByTag(ContactUsFragment.TAG);
        InboxFragment inboxFragment = (InboxFragment) fm.findFragmentByTag(InboxFragment.TAG);

        if(feedFragment == null) {
            feedFragment = new MyGalaxyFragment();
        } else {
            ft.hide(feedFragment);
        }
        if(profileFragment == null) {
            profileFragment = new ProfileFragment();
        } else {
            ft.hide(profileFragment);
        }
        if(supportFragment == null) {
            supportFragment = new SupportFragment();
        } else {
            ft.hide(supportFragment);
        }
        if(contactFragment == null) {
            contactFragment = new ContactUsFragment();
        } else {
            ft.hide(contactFragment);
        }
        if(inboxFragment == null) {
            // Added without a container; it holds the inbox lists read in onInboxUpdated and
            // onBackPressed.
            ft.add(new InboxFragment(), InboxFragment.TAG);
        }
        // Committed before any showFragment call below starts its own transaction.
        ft.commit();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Set up the ActionBarDrawerToggle, which handles opening the drawer when the title bar
        // menu option is selected.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // Drawer open listener
            @Override
            public final void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Invalidates the options menu on every open and close, and records the same analytics event for
                // both.
                MainActivity.this.getDelegate().invalidateOptionsMenu();
                // Send analytics event
                AnalyticsTracker.trackTaskbarMenu();
            }

            // Drawer close listener
            @Override
            public final void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                MainActivity.this.getDelegate().invalidateOptionsMenu();
                // Send analytics event
                AnalyticsTracker.trackTaskbarMenu();
            }
        };
        // The toggle receives the drawer's open and close events, which also drive the hamburger
        // icon state.
        drawerLayout.setDrawerListener(drawerToggle);

        // Set up the menu items on the navigation drawer
        navigationList = (ListView) findViewById(R.id.navigation_drawer);
        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is kept so onSaveInstanceState can save it and onCreate restore the
                // selected row after recreation.
                selectedMenuPosition = position;
                updateMenuSelection(position);
                selectFragment(position);
                drawerLayout.closeDrawers();
                // Send analytics event
                switch (position) {
                    case 0:
                        AnalyticsTracker.trackMenuFeed();
                        break;
                    case 1:
                        AnalyticsTracker.trackMenuProfile();
                        // Push tag event when user navigates to profile page from Menu
                        PushTags.addMenuMyProfile();
                        break;
                    case 2:
                        AnalyticsTracker.trackMenuContact();
                        break;
                }
            }
        });

        // Entry order defines positions 0 to 2 used throughout the activity.
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItemEntry(R.drawable.ic_menu_mygalaxy, R.drawable.ic_menu_mygalaxy_onstate, R.string.my_galaxy_feed));
        menuItems.add(new MenuItemEntry(R.drawable.ic_menu_profile, R.drawable.ic_menu_profile_onstate, R.string.my_profile));
        menuItems.add(new MenuItemEntry(R.drawable.ic_menu_support, R.drawable.ic_menu_support_onstate, R.string.contact_us));

        menuAdapter = new MenuAdapter(this, menuItems);
        navigationList.setAdapter(menuAdapter);

        // Check for deep link; after recreation the saved state is restored instead
        if (savedInstanceState == null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("started_from_deep_link", false)) {
            // May still be null if the extras hold no "deep_link" string, and then the saved-state
            // or default branch runs.
            deepLink = getIntent().getExtras().getString("deep_link");
        }

        if (deepLink != null) {
            // "/support" leaves the drawer selection untouched because the menu has no support
            // entry. Any unmatched link falls back to the feed.
            switch (deepLink) {
                case "/profile":
                    updateMenuSelection(1);
                    showFragment(profileFragment);
                    break;

                case "/support":
                    showFragment(supportFragment);
                    break;

                case "/contact":
                    updateMenuSelection(2);
                    showFragment(contactFragment);
                    break;

                default:
                    updateMenuSelection(0);
                    showFragment(feedFragment);
                    break;
            }

        } else if (savedInstanceState != null) {
            // Restore state after orientation change
            new StringBuilder("fragment back stack entry count: ").append(getFragmentManager().getBackStackEntryCount());
            // Falls back to position 0 when nothing was saved.
            selectedMenuPosition = savedInstanceState.getInt("MENU_ITEM_POSITION", 0);
            updateMenuSelection(selectedMenuPosition);

            // Falls back to the feed's tag when no tag was saved.
            currentFragmentTag = savedInstanceState.getString("current_fragment_tag", MyGalaxyFragment.TAG);

            fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(currentFragmentTag);
            // When no fragment matches the saved tag, none is shown, since all restored fragments
            // were hidden above.
            if (fragment != null) {
                currentFragment = fragment;
                ft = fm.beginTransaction();
                // Reverses the hide applied to this fragment earlier in this onCreate.
                ft.show(currentFragment);
                ft.commit();
            }

        } else {
            // Default action of showing the MyGalaxy news feed
            updateMenuSelection(0);
            showFragment(feedFragment);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Called when the running activity receives a new intent; pass the deep link to the
        // appropriate screen/fragment.
        // Cleared first, so a later intent without the flag does not handle the previous link again.
        deepLink = null;
        // Reads the link only when the flag is set; a missing "deep_link" string leaves deepLink
        // null and changes nothing.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("started_from_deep_link", false)) {
            deepLink = intent.getExtras().getString("deep_link");
        }

        if (deepLink != null) {
            switch (deepLink) {
                case "/profile":
                    updateMenuSelection(1);
                    showFragment(profileFragment);
                    break;

                case "/support":
                    showFragment(supportFragment);
                    break;

                case "/contact":
                    updateMenuSelection(2);
                    showFragment(contactFragment);
                    break;

                default:
                    updateMenuSelection(0);
                    showFragment(feedFragment);
                    break;
            }
        }


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred in order to determine
        // if the drawer indicator is showing or not
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device push tags are refreshed on every resume.
        PushTags.updateDeviceTags(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the current fragment tag and menu item position
        outState.putString("current_fragment_tag", currentFragmentTag);
        outState.putInt("MENU_ITEM_POSITION", selectedMenuPosition);
        super.onSaveInstanceState(outState);
    }

    // Inner classes

    /**
     * Inner class for keeping track of the information for each menu option on the Navigation Drawer
     */
    private final class MenuItemEntry {
        public int iconRes;
        public int selectedIconRes;
        public int titleRes;
        /**
         * Set by updateMenuSelection and read in getView to pick the icon and the text colour.
         */
        public boolean selected;

        MenuItemEntry(int iconRes, int selectedIconRes, int titleRes) {
            this.iconRes = iconRes;
            this.selectedIconRes = selectedIconRes;
            this.titleRes = titleRes;
        }
    }

    /**
     * Simple data wrapper holding the UI components which display the menu item data.
     */
    private final class ViewHolder {
        public ImageView icon;
        public TextView title;
    }

    /**
     * Adapter class displaying the menu items on the Navigation Drawer.
     */
    private final class MenuAdapter extends ArrayAdapter<MenuItemEntry>{
        /**
         * Same layout resource as the one passed to the super constructor.
         */
        private int layoutId = R.layout.list_item_menu;

        MenuAdapter(Context context, List<MenuItemEntry> items) {
            super(context, R.layout.list_item_menu, items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder;
            // The child views in each row are kept in memory
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
                vHolder = new ViewHolder();
                vHolder.icon = (ImageView) convertView.findViewById(R.id.image_view_menu);
                vHolder.title = (TextView) convertView.findViewById(R.id.text_view_menu);
                // The holder is stored on the row so a recycled row reuses its looked-up child
                // views.
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }

            // Update the row data
            MenuItemEntry entry = getItem(position);
            // The selected entry uses its selected icon and blue text; all others use the normal
            // icon and black text.
            vHolder.icon.setImageResource(entry.selected ? entry.selectedIconRes : entry.iconRes);
            vHolder.title.setText(entry.titleRes);
            if (entry.selected) {
                vHolder.title.setTextColor(MainActivity.this.getResources().getColor(R.color.blue));
            } else {
                vHolder.title.setTextColor(MainActivity.this.getResources().getColor(R.color.black));
            }

            return convertView;
        }

    }

}
