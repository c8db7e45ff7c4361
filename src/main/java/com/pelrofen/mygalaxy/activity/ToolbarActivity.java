/*
 * Base activity that installs the layout's toolbar as the support action bar and offers helpers to
 * swap the toolbar logo for a text title and to tint the up arrow. Subclasses must call
 * setupToolbar after setContentView and before showTitle or setBackButtonColor, because those
 * helpers use the views and action bar it sets. The up button records an analytics event and
 * finishes the activity, and every resume stores the formatted current time and updates push tags.
 */
package com.pelrofen.mygalaxy.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.DeviceUtils;
import com.pelrofen.mygalaxy.util.PushTags;

/**
 *         Activity which handles the creation of the toolbar.
 */
public class ToolbarActivity extends AppCompatActivity {

    /**
     * Set by setupToolbar; the protected views stay null until it runs.
     */
    protected Toolbar toolbar;
    protected ImageView logoImage;
    protected TextView titleText;

    /**
     * Hides the logo and shows the title view. A titleRes of 0 clears the text instead of looking
     * it up, because 0 is never a valid resource id.
     */
    protected final void showTitle(int titleRes) {
        logoImage.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);

        if (titleRes != 0) {
            titleText.setText(titleRes);
        }
        else {
            titleText.setText("");
        }
    }

    /**
     * Tints the back arrow with the given colour resource and shows it as the up button. getSupportActionBar()
     * must be non-null, so setupToolbar has to run first.
     */
    protected final void setBackButtonColor(int colorRes) {
            Drawable backArrow = getResources().getDrawable(R.drawable.ic_ab_back_material);
            backArrow.setColorFilter(getResources().getColor(colorRes), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Must run after setContentView, because the toolbar is found in the inflated layout. The logo
     * and title are child views of that toolbar.
     */
    protected final void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        logoImage = (ImageView) toolbar.findViewById(R.id.image_view_toolbar_logo);
        titleText = (TextView) toolbar.findViewById(R.id.text_view_toolbar_title);

        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The up arrow is logged as a taskbar back and then closes this activity. It does not
            // navigate to a parent activity.
            case android.R.id.home:
                AnalyticsTracker.trackTaskbarBack();
                finish();
                break;
            default:
                // Every other item goes to the superclass, and its result is returned unchanged.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first, so the stored last runtime is the time of the
        // most recent return to any toolbar activity.
        AppPreferences.setLastRuntime(DeviceUtils.formatDate(System.currentTimeMillis()));
        PushTags.updateLastOpened();
    }
}
