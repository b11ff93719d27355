// Stand-in for the item animation library, which no repository serves: a small working item
// animator with the same names.
package com.dk.animation.effect.out;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

import com.dk.animation.effect.PackageAnimator;

/**
 * Fades a removed item out to transparent.
 */
public class AlphaOut implements PackageAnimator.Out {

    @Override
    public void animate(ViewPropertyAnimatorCompat animator) {
        animator.alpha(0);
    }

    @Override
    public void reset(View view) {
        ViewCompat.setAlpha(view, 1);
    }
}
