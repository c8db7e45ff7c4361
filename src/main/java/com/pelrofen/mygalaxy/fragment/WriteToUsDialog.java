/*
 * Shows a dialog without a title, inflated from the write-to-us layout, whose single close button
 * dismisses it.
 */
package com.pelrofen.mygalaxy.fragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.pelrofen.mygalaxy.R;

public final class WriteToUsDialog extends AppCompatDialogFragment {
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show dialog without title
		setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Attach is false because the dialog fragment adds the returned view itself; the container
		// is passed only for layout parameters.
		View rootView = inflater.inflate(R.layout.fragment_write_to_us, container, false);
		// The layout must contain this id; otherwise close is null and setting the listener
		// throws.
		ImageButton close = (ImageButton) rootView.findViewById(R.id.write_to_us_close_button);
		close.setOnClickListener(new View.OnClickListener() {
			// this will close dialog on click
			@Override
			public void onClick(final View v) {
				// close the dialog
				WriteToUsDialog.this.dismiss();
			}
		});
		return rootView;
	}
}
