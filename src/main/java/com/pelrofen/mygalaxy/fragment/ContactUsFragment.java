/*
 * Support screen listing six contact options; each row opens its channel and then records an
 * analytics event and a push tag. Calling opens the dialer, the store locator and email form open
 * inside WebViewActivity, the tweet and Facebook rows hand a URL to any app that can view it, and
 * the write row shows a dialog. All rows share one click listener that dispatches on the clicked
 * view's id.
 */
package com.pelrofen.mygalaxy.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.activity.WebViewActivity;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.PushTags;

public class ContactUsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = ContactUsFragment.class.getName();

    private View rootView;
    private RelativeLayout callUsLayout;
    private RelativeLayout storeLocatorLayout;
    private RelativeLayout tweetLayout;
    private RelativeLayout facebookLayout;
    private RelativeLayout writeToUsLayout;
    private RelativeLayout emailUsLayout;

    /**
     * Dispatches on the clicked view's id. An id missing from the switch does nothing, so a new
     * row needs both a case here and a listener in onCreateView.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.relative_layout_call_us:
                // ACTION_DIAL only pre-fills the dialer with the support number, so it needs no
                // call permission and the user still confirms the call.
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.support_phone_num)));
                startActivity(intent);
                AnalyticsTracker.trackCallUsClick();
                PushTags.addSupportContactUs();
                break;
            case R.id.relative_layout_store_locator:
                // The store finder opens in the in-app web view, where a failing main URL shows
                // the no-connection screen.
                startActivity(WebViewActivity.createIntentForUrl(getActivity(), getActivity().getString(R.string.store_finder_url)));
                AnalyticsTracker.trackStoreLocatorClick();
                PushTags.addSupportStoreLocator();
                break;
            case R.id.relative_layout_tweet:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_url))));
                AnalyticsTracker.trackTweetClick();
                PushTags.addSupportTweet();
                break;
            case R.id.relative_layout_facebook:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.support_facebook_page)));
                startActivity(intent);
                AnalyticsTracker.trackFacebookContactClick();
                PushTags.addSupportFacebook();
                break;
            case R.id.relative_write_to_us:
                // The dialog is shown without a tag, so it cannot later be looked up by tag.
                new WriteToUsDialog().show(getFragmentManager(), null);
                AnalyticsTracker.trackWriteToUsClick();
                PushTags.addSupportWrite();
                break;
            case R.id.relative_email_us:
                startActivity(WebViewActivity.createIntentForUrl(getActivity(), getActivity().getString(R.string.contact_us_by_email_form)));
                AnalyticsTracker.trackEmailClick();
                PushTags.addSupportEmail();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent and without attaching; the fragment manager adds the
        // returned view to the container itself.
        rootView = inflater.inflate(R.layout.fragment_contact_us, null, false);

        this.callUsLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_call_us);
        this.storeLocatorLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_store_locator);
        this.tweetLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_tweet);
        this.facebookLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_facebook);
        this.writeToUsLayout = (RelativeLayout) rootView.findViewById(R.id.relative_write_to_us);
        this.emailUsLayout = (RelativeLayout) rootView.findViewById(R.id.relative_email_us);

        callUsLayout.setOnClickListener(this);
        storeLocatorLayout.setOnClickListener(this);
        tweetLayout.setOnClickListener(this);
        writeToUsLayout.setOnClickListener(this);
        emailUsLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);

        return rootView;
    }
}
