/*
 * Builds ready-made ObjectAnimators from keyframes on View properties, so callers get a configured
 * animator that has not been started. Keyframe fractions are positions in the total duration, and
 * values between keyframes are interpolated.
 */
package com.braratec.apps.finder.ui;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.braratec.apps.finder.utils.UiUtils;

/**
 * Builds attention animators for a view. Callers set the repeat count and start them.
 */
public final class AnimationUtil {

	/**
	 * Moves the view left and right by 5 dp a few times and back to rest, over 500 ms.
	 */
	public static ObjectAnimator shake(View view) {
		// The distance is in pixels so the shake looks the same size at any density; at density
		// 2.0 it is 10 px.
		final int delta = UiUtils.dip2px(view.getContext(), 5);
		// Swings alternate every 0.16 of the run (80 ms of 500), with a shorter first and last
		// step easing out from 0 and back to it.
		PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofKeyframe("translationX",
				Keyframe.ofFloat(0f, 0),
				Keyframe.ofFloat(.10f, -delta),
				Keyframe.ofFloat(.26f, delta),
				Keyframe.ofFloat(.42f, -delta),
				Keyframe.ofFloat(.58f, delta),
				Keyframe.ofFloat(.74f, -delta),
				Keyframe.ofFloat(.90f, delta),
				Keyframe.ofFloat(1f, 0));
		return ObjectAnimator.ofPropertyValuesHolder(view, pvhTranslateX).setDuration(500);
	}

	/**
	 * Shrinks the view, then swells and wobbles it, and returns it to its normal size and angle,
	 * over 1000 ms.
	 */
	public static ObjectAnimator tada(View view) {
		// Scale and rotation share one timeline: scale dips to 0.9 by 10% and is at 1.1 by 30%,
		// rotation alternates ±3 degrees every 100 ms from 30% to 90%, and the last 10% settles
		// back to scale 1 and angle 0.
		PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX",
				Keyframe.ofFloat(0f, 1f),
				Keyframe.ofFloat(.1f, .9f),
				Keyframe.ofFloat(.2f, .9f),
				Keyframe.ofFloat(.3f, 1.1f),
				Keyframe.ofFloat(.9f, 1.1f),
				Keyframe.ofFloat(1f, 1f));
		PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY",
				Keyframe.ofFloat(0f, 1f),
				Keyframe.ofFloat(.1f, .9f),
				Keyframe.ofFloat(.2f, .9f),
				Keyframe.ofFloat(.3f, 1.1f),
				Keyframe.ofFloat(.9f, 1.1f),
				Keyframe.ofFloat(1f, 1f));
		PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofKeyframe("rotation",
				Keyframe.ofFloat(0f, 0f),
				Keyframe.ofFloat(.1f, -3f),
				Keyframe.ofFloat(.2f, -3f),
				Keyframe.ofFloat(.3f, 3f),
				Keyframe.ofFloat(.4f, -3f),
				Keyframe.ofFloat(.5f, 3f),
				Keyframe.ofFloat(.6f, -3f),
				Keyframe.ofFloat(.7f, 3f),
				Keyframe.ofFloat(.8f, -3f),
				Keyframe.ofFloat(.9f, 3f),
				Keyframe.ofFloat(1f, 0f));
		return ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY, pvhRotate)
				.setDuration(1000);
	}
}
