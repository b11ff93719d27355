// Stand-in for the item animation library, which no repository serves: a small working item
// animator with the same names.
package com.dk.animation.effect;

import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.view.View;

/**
 * Item animator made of one effect for items coming in and one for items going out.
 */
public class PackageAnimator extends BaseItemAnimator {

    /** Effect for an added item. */
    public interface In {
        /** Sets the view where the effect starts. */
        void prepare(View view);

        /** Adds the effect to the animator; it ends with the view at rest. */
        void animate(ViewPropertyAnimatorCompat animator);

        /** Puts the view at rest. */
        void reset(View view);
    }

    /** Effect for a removed item. */
    public interface Out {
        /** Adds the effect to the animator. */
        void animate(ViewPropertyAnimatorCompat animator);

        /** Puts the view at rest for reuse. */
        void reset(View view);
    }

    private final In mIn;
    private final Out mOut;

    public PackageAnimator(In in, Out out) {
        mIn = in;
        mOut = out;
    }

    @Override
    protected void prepareAdd(View view) {
        mIn.prepare(view);
    }

    @Override
    protected void animateAddImpl(ViewPropertyAnimatorCompat animator) {
        mIn.animate(animator);
    }

    @Override
    protected void animateRemoveImpl(ViewPropertyAnimatorCompat animator) {
        mOut.animate(animator);
    }

    @Override
    protected void clearAdd(View view) {
        mIn.reset(view);
    }

    @Override
    protected void clearRemove(View view) {
        mOut.reset(view);
    }
}
