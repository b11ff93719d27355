// Stand-in for the item animation library, which no repository serves: a small working item
// animator with the same names.
package com.dk.animation.effect;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView item animator: added items play an entrance, removed items an exit, and moved
 * items slide from their old place. Subclasses supply the entrance and exit. Changes that swap
 * holders finish without animation.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {
    private static final int ADD = 0;
    private static final int REMOVE = 1;
    private static final int MOVE = 2;

    private final List<ViewHolder> mPendingAdds = new ArrayList<ViewHolder>();
    private final List<ViewHolder> mPendingRemoves = new ArrayList<ViewHolder>();
    private final List<ViewHolder> mPendingMoves = new ArrayList<ViewHolder>();
    private final List<ViewHolder> mPendingChangesOld = new ArrayList<ViewHolder>();
    private final List<ViewHolder> mPendingChangesNew = new ArrayList<ViewHolder>();
    /** Holders whose animation has started and not yet ended. */
    private final List<ViewHolder> mRunning = new ArrayList<ViewHolder>();

    /** Sets an added item's view where its entrance starts. */
    protected abstract void prepareAdd(View view);

    /** Adds the entrance to the animator; it ends with the view at rest. */
    protected abstract void animateAddImpl(ViewPropertyAnimatorCompat animator);

    /** Adds the exit to the animator. */
    protected abstract void animateRemoveImpl(ViewPropertyAnimatorCompat animator);

    /** Puts an added item's view at rest, once its entrance ends or is cut short. */
    protected abstract void clearAdd(View view);

    /** Puts a removed item's view at rest for reuse, once its exit ends or is cut short. */
    protected abstract void clearRemove(View view);

    @Override
    public boolean animateAdd(ViewHolder holder) {
        endAnimation(holder);
        prepareAdd(holder.itemView);
        mPendingAdds.add(holder);
        return true;
    }

    @Override
    public boolean animateRemove(ViewHolder holder) {
        endAnimation(holder);
        mPendingRemoves.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        fromX += (int) ViewCompat.getTranslationX(view);
        fromY += (int) ViewCompat.getTranslationY(view);
        endAnimation(holder);
        if (fromX == toX && fromY == toY) {
            dispatchMoveFinished(holder);
            return false;
        }
        // The view is laid out at its new place already, so it is shifted back to the old one.
        ViewCompat.setTranslationX(view, fromX - toX);
        ViewCompat.setTranslationY(view, fromY - toY);
        mPendingMoves.add(holder);
        return true;
    }

    /** A holder kept through its change only moves; a swapped pair finishes in the next run. */
    @Override
    public boolean animateChange(ViewHolder oldHolder, ViewHolder newHolder, int fromX, int fromY,
            int toX, int toY) {
        if (oldHolder == newHolder)
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        mPendingChangesOld.add(oldHolder);
        mPendingChangesNew.add(newHolder);
        return true;
    }

    /** Removes, moves and adds all start together. */
    @Override
    public void runPendingAnimations() {
        for (ViewHolder holder : mPendingRemoves)
            start(holder, REMOVE);
        for (ViewHolder holder : mPendingMoves)
            start(holder, MOVE);
        for (ViewHolder holder : mPendingAdds)
            start(holder, ADD);
        mPendingRemoves.clear();
        mPendingMoves.clear();
        mPendingAdds.clear();
        for (ViewHolder holder : mPendingChangesOld)
            dispatchChangeFinished(holder, true);
        for (ViewHolder holder : mPendingChangesNew)
            dispatchChangeFinished(holder, false);
        mPendingChangesOld.clear();
        mPendingChangesNew.clear();
        dispatchWhenDone();
    }

    private void start(final ViewHolder holder, final int type) {
        final ViewPropertyAnimatorCompat animator = ViewCompat.animate(holder.itemView);
        if (type == ADD) {
            animateAddImpl(animator);
            animator.setDuration(getAddDuration());
        } else if (type == REMOVE) {
            animateRemoveImpl(animator);
            animator.setDuration(getRemoveDuration());
        } else {
            animator.translationX(0).translationY(0).setDuration(getMoveDuration());
        }
        mRunning.add(holder);
        // Cancelling the animation also ends it, so this listener finishes every started item.
        animator.setListener(new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(View view) {
                // The animator belongs to the view and outlives this run.
                animator.setListener(null);
                mRunning.remove(holder);
                if (type == ADD) {
                    clearAdd(view);
                    dispatchAddFinished(holder);
                } else if (type == REMOVE) {
                    clearRemove(view);
                    dispatchRemoveFinished(holder);
                } else {
                    ViewCompat.setTranslationX(view, 0);
                    ViewCompat.setTranslationY(view, 0);
                    dispatchMoveFinished(holder);
                }
                dispatchWhenDone();
            }
        }).start();
    }

    @Override
    public void endAnimation(ViewHolder holder) {
        View view = holder.itemView;
        ViewCompat.animate(view).cancel();
        if (mPendingAdds.remove(holder)) {
            clearAdd(view);
            dispatchAddFinished(holder);
        }
        if (mPendingRemoves.remove(holder))
            dispatchRemoveFinished(holder);
        if (mPendingMoves.remove(holder)) {
            ViewCompat.setTranslationX(view, 0);
            ViewCompat.setTranslationY(view, 0);
            dispatchMoveFinished(holder);
        }
        if (mPendingChangesOld.remove(holder))
            dispatchChangeFinished(holder, true);
        if (mPendingChangesNew.remove(holder))
            dispatchChangeFinished(holder, false);
        dispatchWhenDone();
    }

    @Override
    public void endAnimations() {
        List<ViewHolder> holders = new ArrayList<ViewHolder>(mRunning);
        holders.addAll(mPendingAdds);
        holders.addAll(mPendingRemoves);
        holders.addAll(mPendingMoves);
        holders.addAll(mPendingChangesOld);
        holders.addAll(mPendingChangesNew);
        for (ViewHolder holder : holders)
            endAnimation(holder);
    }

    @Override
    public boolean isRunning() {
        return !mRunning.isEmpty() || !mPendingAdds.isEmpty() || !mPendingRemoves.isEmpty()
                || !mPendingMoves.isEmpty() || !mPendingChangesOld.isEmpty()
                || !mPendingChangesNew.isEmpty();
    }

    private void dispatchWhenDone() {
        if (!isRunning())
            dispatchAnimationsFinished();
    }
}
