/*
 * Shows the user's favourite articles in a list fragment, alongside a fragment with no view that
 * holds the inbox data. After recreation, both fragments are looked up by tag and reused rather
 * than added again. The clear menu item opens a confirmation dialog. On "Yes", each stored
 * favourite is passed to the list fragment's onFavouriteClicked, and a flag marks that an update
 * is required. onInboxUpdated waits one second, then refreshes the list, hides the progress view
 * and shows the empty message when AppPreferences holds no favourite items.
 */
package com.pelrofen.mygalaxy.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.fragment.InboxFragment;
import com.pelrofen.mygalaxy.fragment.InboxListFragment;
import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.view.MyGalaxyProgressView;

public class FavouritesActivity extends ToolbarActivity implements InboxFragment.InboxUpdateListener {

    private static final String TAG = FavouritesActivity.class.getSimpleName();
    // Fragments
    private InboxListFragment favouritesFragment;
    // Views
    private View noFavouritesView;
    private MyGalaxyProgressView progressBar;
    private MenuItem clearMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);

        progressBar = (MyGalaxyProgressView) findViewById(R.id.progress_bar);
        // The progress view stays visible until the delayed runnable in onInboxUpdated hides it.
        progressBar.show();
        noFavouritesView = findViewById(R.id.no_favourites_view);

        setupToolbar();

        if (getSupportActionBar() != null) {
            setBackButtonColor(R.color.black);
            showTitle(R.string.favourites);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The inbox fragment is added without a container, so it has no view. Reusing it by tag
        // prevents a second copy after recreation.
        InboxFragment inboxFragment = (InboxFragment) fm.findFragmentByTag(InboxFragment.TAG);
        if(inboxFragment == null) {
            ft.add(new InboxFragment(), InboxFragment.TAG);
        }

        favouritesFragment = (InboxListFragment) fm.findFragmentByTag(InboxListFragment.TAG);
        if (favouritesFragment == null) {
            // The "type_favourites" type here must match the type passed to getArticlesByType() in
            // the clear dialog.
            favouritesFragment = InboxListFragment.newInstance("type_favourites");
            // The list fragment is reused from the fragment manager when present, so
            // favouritesFragment is never null once onCreate returns.
            ft.add(R.id.content_frame, favouritesFragment, InboxListFragment.TAG);
        }

        // One commit covers both adds. When both fragments already existed, the transaction is
        // empty.
        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_clear_favourites, menu);
        clearMenuItem = menu.findItem(R.id.action_clear_favourites);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, and only the default branch clears it. Unrecognised items return false
        // without being passed to super.
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Return a result code to the calling activity
                setResult(1);
                finish();
                break;

            case R.id.action_clear_favourites:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated with a null parent because the dialog supplies its own
                // container through setView.
                View dialogView = inflater.inflate(R.layout.dialog_delete_favourites, null);
                builder.setView(dialogView);
                builder.setCancelable(true);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onFavouriteClicked is called for each item inside the loop over getArticlesByType,
                        // so the list must not be the one onFavouriteClicked changes, or the loop
                        // could fail part-way.
                        InboxListFragment fragment = favouritesFragment;
                        for (Favourite newsItem : fragment.inboxFragment.getArticlesByType("type_favourites")) {
                            fragment.onFavouriteClicked(newsItem);
                        }
                        // Set only after every favourite in the snapshot has been passed to the
                        // list fragment.
                        AppPreferences.setUpdateRequired(true);
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                // The back key can still cancel the dialog because it is cancelable, but a tap
                // outside it does not.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
                break;

            default:
                isHandled = false;
        }

        return isHandled;
    }

    @Override
    public final void onInboxUpdated() {
        // Refresh the list after a short delay
        Handler uiUpdateHandler = new Handler();
        // The Handler uses the looper of the calling thread. The runnable runs one second later
        // and reads favouritesFragment and noFavouritesView as they are at that time.
        uiUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                favouritesFragment.refreshList();
                progressBar.hide();
                // Show empty list message if necessary
                if (AppPreferences.getFavouriteNewsItems().size() == 0) {
                    noFavouritesView.setVisibility(View.VISIBLE);
                } else {
                    noFavouritesView.setVisibility(View.GONE);
                }
            }
        }, 1000L);

    }

}
