package com.pelrofen.mygalaxy.fragment;

import android.view.View;

/**
 * Handles the retry button on the error screen: retries the rich push load and goes back to the
 * progress view.
 */
public final class RetryClickListener implements View.OnClickListener {

    final MyGalaxyFragment fragment;


    /************************************
     ****    CONSTRUCTOR
     ***********************************/

    public RetryClickListener(MyGalaxyFragment fragment) {
        this.fragment = fragment;
    }


    /************************************
     ****    onClickListener
     ***********************************/

    @Override
    public final void onClick(View v) {

        // Repeats the onAttach lookup in case the InboxFragment was added after this fragment
        // attached.
        if(fragment.inboxFragment == null) {
            fragment.inboxFragment = (InboxFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag(InboxFragment.TAG);
        }

        // Only reloads when the InboxFragment's last refresh succeeded; otherwise it only swaps the
        // error view for the progress view.
        if(fragment.inboxFragment.lastRefreshSucceeded) {
            InboxFragment.refreshRichPush();
        }

        fragment.errorView.setVisibility(View.GONE);
        fragment.progressView.show();
    }
}
