/*
 * Grid list of inbox articles for one tab type, backed by the retained InboxFragment found by its
 * tag. onCreateView copies that type's articles into a local list that the adapter uses, and
 * refreshList recopies them when the stored update flag is set or a favourite changes. Adapter
 * callbacks handle favourite toggles, sharing and opening an article. The type comes from the
 * creation arguments or, after recreation, from the saved state.
 */
package com.pelrofen.mygalaxy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.adapter.InboxAdapter;
import com.pelrofen.mygalaxy.activity.ArticleActivity;
import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.SubscriptionToggle;
import com.pelrofen.mygalaxy.view.GridSpacingDecoration;

import java.util.ArrayList;
import java.util.List;

public class InboxListFragment extends Fragment implements InboxAdapter.ArticleClickListener {

    public static final String TAG = InboxListFragment.class.getName();

    /**
     * One of type_latest, type_support, type_learn or type_favourites; any other value is served
     * the latest list by InboxFragment.
     */
    private String type;
    private View rootView;

    private RecyclerView recyclerView;
    private InboxAdapter adapter;
    public InboxFragment inboxFragment;
    /**
     * Local copy that the adapter shares. refreshList clears and refills it, so the stored lists
     * in InboxFragment are not replaced by adapter changes.
     */
    private ArrayList<Favourite> items = new ArrayList<>();

    public static InboxListFragment newInstance(String type) {
        InboxListFragment fragment = new InboxListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    public final void refreshList() {
        if (inboxFragment == null) {
            // Found lazily because this method can run before onCreateView has looked the fragment
            // up.
            inboxFragment = (InboxFragment) getActivity().getSupportFragmentManager().findFragmentByTag(InboxFragment.TAG);
        }

        items.clear();
        items.addAll(inboxFragment.getArticlesByType(type));
        adapter.messages = items;
        adapter.notifyDataSetChanged();
        // Cleared after the copy, so the refresh check in getArticlesByType and the check in
        // onResume fire again only once the flag is set anew.
        AppPreferences.setUpdateRequired(false);
    }

    @Override
    public final void onFavouriteClicked(Favourite item) {
        SubscriptionToggle.toggleSubscription(item);

        // Toggle the favourite flag on the in-memory copy of the article.
        String articleId = item.id;

        // For the favourites tab this list is a fresh copy, but it holds the stored articles, so
        // the flag flips on them too.
        List<Favourite> articles = inboxFragment.getArticlesByType(type);
        // Flips only the first article whose id matches; later duplicates with the same id keep
        // their old flag.
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).id.equals(articleId)) {
                articles.get(i).favourite = !articles.get(i).favourite;
                break;
            }
        }

        refreshList();
        // Other tabs only need the favourite count updated. The favourites tab relies on the
        // activity's onInboxUpdated to refresh its list.
        if (!"type_favourites".equals(this.type)) {
            ((MyGalaxyFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MyGalaxyFragment.TAG)).refreshFavouriteCount();
        } else {
            try {
                ((InboxFragment.InboxUpdateListener) getActivity()).onInboxUpdated();
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString()
                        + " must implement InboxUpdateListener");
            }
        }
    }

    @Override
    public final void onShareClicked(String shareUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        intent.setType("text/plain");
        startActivity(intent);
    }

    @Override
    public final void onArticleClicked(String messageId, String title, String date) {
        // Track view
        AnalyticsTracker.trackArticleClick(title + "_" + messageId + "_" + date);
        // The analytics label joins title, message id and date with underscores; for example
        // "Tips", "m1", "d" gives "Tips_m1_d".
        startActivity(ArticleActivity.createIntent(getActivity(), messageId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_galaxy_inbox_list, null, false);

        if (savedInstanceState != null) {
            // Saved state wins over the arguments, so the tab type survives recreation.
            // onSaveInstanceState writes it under the same key.
            type = savedInstanceState.getString("key_type");
        } else {
            type = getArguments().getString("key_type");
        }

        // Requires InboxFragment to have been added under its TAG before this view is created.
        inboxFragment = (InboxFragment) getActivity().getSupportFragmentManager().findFragmentByTag(InboxFragment.TAG);

        items.clear();
        items.addAll(inboxFragment.getArticlesByType(type));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.inbox_list_view);
        recyclerView.setHasFixedSize(true);
        // The spacing decoration and the grid both read num_of_columns, so the spacing matches the
        // column count.
        recyclerView.addItemDecoration(new GridSpacingDecoration(getResources().getInteger(R.integer.num_of_columns), getResources().getDimensionPixelSize(R.dimen.content_tile_divider)));

        GridLayoutManager gridLayoutManager =  new GridLayoutManager(getActivity(),getResources().getInteger(R.integer.num_of_columns));

        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new InboxAdapter(getActivity(), items, this);
        recyclerView.setAdapter(adapter);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        new StringBuilder("Update required: ").append(AppPreferences.isUpdateRequired());
        // Reloads only when the stored flag says so, so returning to the tab after no change keeps
        // the current list.
        if (AppPreferences.isUpdateRequired()) {
            refreshList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_type", type);
    }
}
