package com.pelrofen.mygalaxy.fragment;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrofen.mygalaxy.R;

/**
 * Shows the support page when it finishes loading, or the error view with an animated face when
 * loading fails. The loadFailed flag links these two callbacks.
 */
final class PageLoadClient extends WebViewClient {

	private boolean loadFailed = false;
	final SupportFragment supportFragment;

	PageLoadClient(SupportFragment supportFragment) {
		this.supportFragment = supportFragment;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// A failed load still reaches onPageFinished. Skipping the reveal here keeps the error
		// view up instead of showing the hidden web view over it.
		if (!loadFailed) {
			supportFragment.progressBar.hide();

			supportFragment.webView.setVisibility(View.VISIBLE);
			// Fades in from the alpha 0 set in SupportFragment. Older versions were hidden with
			// INVISIBLE, so setVisibility above is enough for them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				// The fade waits 200 ms and then runs for 200 ms, so the page is fully shown 400
				// ms after it finishes.
				supportFragment.webView.animate().alpha(1).setDuration(200).setListener(null).setStartDelay(200);
			} 
		} else {
			// the failed load has finished; the next load may show the page again
			loadFailed = false;
		}
	}

	@Override
	public final void onPageStarted(final WebView view, final String url,
			final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	/**
	 * Gets called if the page could not be loaded
	 */
	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);

		// no connection, no big deal - show a pretty message

		// remember the failure so the error screen stays up
		loadFailed = true;

		supportFragment.progressBar.hide();
		supportFragment.webView.setVisibility(View.GONE);
		supportFragment.errorView.setVisibility(View.VISIBLE);
		// animation
		Animation scaleOutAnimation = AnimationUtils.loadAnimation(supportFragment.getActivity(), R.anim.scale_out);
		// The error image waits 500 ms before scaling out. SadFaceAnimationListener then swaps the
		// picture and scales it back in.
		scaleOutAnimation.setStartOffset(500);
		final Animation scaleInAnimation = AnimationUtils.loadAnimation(supportFragment.getActivity(), R.anim.scale_in);
		// set animation listener
		scaleOutAnimation.setAnimationListener(new SadFaceAnimationListener(supportFragment, scaleInAnimation));
		supportFragment.errorImage.startAnimation(scaleOutAnimation);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view,
			final String url) {
		// Every link loads inside this web view rather than in another app. Returning true marks
		// the URL as handled.
		view.loadUrl(url);
		return true;
	}
}
