/*
 * Shows a support web page for the device inside a fragment, with a progress spinner while it
 * loads and a no-connection screen if the load fails. onCreateView binds the views, shows the
 * spinner, hides the web view, fills in the error text and wifi icon, and installs a
 * PageLoadClient. It then loads the support URL built from DeviceUtils.getDeviceModel with spaces
 * removed, so "SM G900F" becomes "SMG900F". PageLoadClient and SadFaceAnimationListener read the
 * package-private view fields directly, so those fields must be bound before the load starts.
 * onPause and onResume pass the fragment lifecycle on to the web view.
 */
package com.pelrofen.mygalaxy.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.util.DeviceUtils;
import com.pelrofen.mygalaxy.view.MyGalaxyProgressView;

public class SupportFragment extends Fragment {

	public static final String CLASS_NAME = SupportFragment.class.getName();

	/**
	 * Package-private so that PageLoadClient and SadFaceAnimationListener can switch between the
	 * loading, page and error states; all are assigned in onCreateView.
	 */
	MyGalaxyProgressView progressBar;
	WebView webView;
	View errorView;
	private TextView errorHeader;
	private TextView errorBody;
	ImageView errorImage;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_support, null, false);
		progressBar = (MyGalaxyProgressView) rootView.findViewById(R.id.progress_bar);
		webView = (WebView) rootView.findViewById(R.id.web_view);
		errorView = rootView.findViewById(R.id.error_view);
		errorHeader = (TextView) rootView.findViewById(R.id.error_header);
		errorBody = (TextView) rootView.findViewById(R.id.error_body);
		errorImage = (ImageView) rootView.findViewById(R.id.error_image);

		/**
		 * initialise
		 */
		progressBar.show();

		// hide until we have check if we have a connection
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// At alpha 0 the view keeps its layout but is unseen, and PageLoadClient fades it to
			// alpha 1 when the page finishes; below this API level visibility is used instead.
			webView.setAlpha(0);
		} else {
			webView.setVisibility(View.INVISIBLE);
		}

		// setup error text
		errorHeader.setText(getString(R.string.no_connection_error_header));
		errorBody.setText(getString(R.string.no_connection_error_body));
		errorImage.setImageResource(R.drawable.ic_nointernet_wifi);

		// setup the webview client
		webView.setWebViewClient(new PageLoadClient(this));

		// configure webview
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		// load page
		webView.loadUrl("https://support.example/mygalaxy?device=Samsung/"
				+ DeviceUtils.getDeviceModel().replaceAll(" ", ""));

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The web view is null until onCreateView has run, so both lifecycle forwards are guarded.
		if (webView != null) {
			webView.onPause();
			webView.removeCallbacks(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}

	}
}
