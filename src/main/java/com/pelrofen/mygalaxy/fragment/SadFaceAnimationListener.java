/*
 * Chains the second step of the fragment's no-connection animation. PageLoadClient attaches it to
 * the scale-out animation of the error image. When that ends, it swaps in the sad-face drawable
 * and starts the scale-in animation it was given.
 */
package com.pelrofen.mygalaxy.fragment;

import android.view.animation.Animation;

import com.pelrofen.mygalaxy.R;

final class SadFaceAnimationListener implements Animation.AnimationListener {
	private final SupportFragment supportFragment;
	private final Animation scaleInAnimation;

	SadFaceAnimationListener(SupportFragment supportFragment, Animation scaleInAnimation) {
		this.supportFragment = supportFragment;
		this.scaleInAnimation = scaleInAnimation;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// The drawable changes only after the scale-out ends, so the wifi icon set in onCreateView
		// shrinks away and the sad face grows back in.
		supportFragment.errorImage.setImageResource(R.drawable.ic_nointernet_sadface);
		supportFragment.errorImage.startAnimation(scaleInAnimation);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
		// do nothing
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		// do nothing
	}
}
