/*
 * Static helpers for the app's error feedback: a no-connection alert, a two-stage animation of an
 * error image, and handing a URL to another app.
 */
package com.pelrofen.mygalaxy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelrofen.mygalaxy.R;

/**
 * The error dialog, the no-connection image and opening a URL outside the app.
 */
public final class ErrorDialogs {

    public static void showErrorDialog(Activity activity) {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.no_connection_error_header)
                .setMessage(R.string.no_connection_error_body)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void openUrl(Activity activity, String url) {
        // The URL goes to whichever app handles ACTION_VIEW for it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows the no-connection image, which scales out after half a second and comes back as the
     * sad face.
     */
    public static void showErrorImage(final ImageView errorImage) {
        // Setting the wifi image first means a repeat call starts from it, even if an earlier run
        // left the sad face.
        errorImage.setImageResource(R.drawable.ic_nointernet_wifi);

        Animation exitAnimation = AnimationUtils.loadAnimation(errorImage.getContext(), R.anim.scale_out);
        exitAnimation.setStartOffset(500);
        // Final so that the listener below can start it once the exit animation ends.
        final Animation entryAnimation = AnimationUtils.loadAnimation(errorImage.getContext(), R.anim.scale_in);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The image is swapped only after the scale-out ends, so the new image appears as
                // the entry animation starts.
                errorImage.setImageResource(R.drawable.ic_nointernet_sadface);
                errorImage.startAnimation(entryAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        errorImage.startAnimation(exitAnimation);
    }
}
