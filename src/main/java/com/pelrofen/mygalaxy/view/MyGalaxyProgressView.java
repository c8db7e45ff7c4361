/*
 * A frame that holds one indeterminate ProgressBar at its centre; show and hide change the
 * visibility of the whole frame.
 */
package com.pelrofen.mygalaxy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * An indeterminate progress spinner, centred, that is shown or hidden as a whole.
 */
public class MyGalaxyProgressView extends FrameLayout {

    public MyGalaxyProgressView(Context context) {
        // Delegating means that views made in code and views inflated from layouts get the same
        // spinner.
        this(context, null);
    }

    public MyGalaxyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // Wrapped size with centre gravity keeps the spinner centred however large the frame is.
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE also frees the frame's layout space.
        setVisibility(GONE);
    }
}
