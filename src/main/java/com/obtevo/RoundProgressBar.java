/*
 * Draws a progress ring and animates it. Progress is held as two ints in percent. setProgress
 * writes them directly. animToR and animToG each run a ValueAnimator that writes one of them on
 * every frame and invalidates. onDraw turns the current values into arc sweeps. Each arc has at
 * most one running animator: starting a new one cancels the old, and setProgress cancels both.
 * Values are drawn as given; 25 and 50 give a 90-degree R arc followed by a 180-degree G arc.
 */
package com.obtevo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring with two arcs over a grey track, both in percent of a full turn. The R arc starts at the
 * top and runs clockwise; the G arc follows on where the R arc ends.
 */
public class RoundProgressBar extends View {
    private static final int COLOR_TRACK = 0xFFE0E0E0;
    private static final int COLOR_R = 0xFFF25F5C;
    private static final int COLOR_G = 0xFF4CAF50;
    private static final long DURATION = 1000;

    /** Colour of the R arc; a subclass may change it. */
    protected int mColorR = COLOR_R;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * The current percent values; each is also the starting point of the next animation on its
     * arc.
     */
    private int mProgressR;
    private int mProgressG;
    /**
     * The latest animator for each arc, kept so it can be cancelled; it may already have ended.
     */
    private ValueAnimator mAnimR;
    private ValueAnimator mAnimG;

    public RoundProgressBar(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /** Sets both arcs at once, stopping any running animation. */
    public void setProgress(int progressR, int progressG) {
        cancel(mAnimR);
        cancel(mAnimG);
        mProgressR = progressR;
        mProgressG = progressG;
        invalidate();
    }

    /** Moves the R arc from where it is to progress, starting after delay ms. */
    public void animToR(int progress, int delay, ProcessAnimationListenerR listener) {
        cancel(mAnimR);
        // Starting from mProgressR means a new call picks up mid-way: going 0 to 80, then calling
        // with 20 when the arc is at 40, moves it from 40 to 20.
        mAnimR = startAnim(mProgressR, progress, delay, true, listener);
    }

    /** Moves the G arc from where it is to progress, starting after delay ms. */
    public void animToG(int progress, int delay, ProcessAnimationListenerR listener) {
        cancel(mAnimG);
        mAnimG = startAnim(mProgressG, progress, delay, false, listener);
    }

    /**
     * Null means no animation was started on that arc yet; cancelling one that already ended does
     * nothing.
     */
    private void cancel(ValueAnimator anim) {
        if (anim != null)
            anim.cancel();
    }

    /** The listener hears only an animation that ran to its end, not one cancelled. */
    private ValueAnimator startAnim(int from, int to, int delay, final boolean arcR,
            final ProcessAnimationListenerR listener) {
        ValueAnimator anim = ValueAnimator.ofInt(from, to);
        anim.setDuration(DURATION);
        // During the delay the arc keeps its current value.
        anim.setStartDelay(delay);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (arcR)
                    mProgressR = value;
                else
                    mProgressG = value;
                invalidate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            // Per-animation flag: a cancel is always followed by an end, and this tells the two
            // apart.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled && listener != null)
                    listener.onProcessAnimationDone();
            }
        });
        anim.start();
        return anim;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the smaller side, centred, with a stroke a tenth of that side.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10;
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        mOval.set(left, top, left + size - stroke, top + size - stroke);
        mPaint.setStrokeWidth(stroke);

        mPaint.setColor(COLOR_TRACK);
        // The full grey track is drawn first so the arcs paint over it.
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        // -90 degrees is twelve o'clock; 25 percent gives a 90-degree sweep ending at three
        // o'clock.
        float sweepR = 360f * mProgressR / 100;
        mPaint.setColor(mColorR);
        canvas.drawArc(mOval, -90, sweepR, false, mPaint);
        mPaint.setColor(COLOR_G);
        // Starts where the R arc ends; with R at 25 and G at 50 it runs from three o'clock to nine
        // o'clock.
        canvas.drawArc(mOval, -90 + sweepR, 360f * mProgressG / 100, false, mPaint);
    }

    public interface ProcessAnimationListenerR {
        /** Called when an animation reaches its target. */
        public void onProcessAnimationDone();
    }
}
