// Stand-in for the item animation library, which no repository serves: a small working item
// animator with the same names.
package com.dk.animation.effect.in;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

import com.dk.animation.effect.PackageAnimator;

/**
 * Fades an added item in from transparent.
 */
public class AlphaIn implements PackageAnimator.In {

    @Override
    public void prepare(View view) {
        ViewCompat.setAlpha(view, 0);
    }

    @Override
    public void animate(ViewPropertyAnimatorCompat animator) {
        animator.alpha(1);
    }

    @Override
    public void reset(View view) {
        ViewCompat.setAlpha(view, 1);
    }
}
