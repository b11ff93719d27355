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
 * Ring with one arc over a grey track, in percent of a full turn, starting at the top and
 * running clockwise.
 */
public class MainRoundProgressBar extends View {
    private static final int COLOR_TRACK = 0xFFE0E0E0;
    private static final int COLOR_ARC = 0xFF2196F3;
    private static final long DURATION = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;
    private ValueAnimator mAnim;

    public MainRoundProgressBar(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public MainRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Moves the arc from where it is to progress, starting after delay ms. A later call cancels
     * this one, whose listener is then not called.
     */
    public void animTo(int progress, int delay, final ProcessAnimationListener listener) {
        if (mAnim != null)
            mAnim.cancel();
        mAnim = ValueAnimator.ofInt(mProgress, progress);
        mAnim.setDuration(DURATION);
        mAnim.setStartDelay(delay);
        mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnim.addListener(new AnimatorListenerAdapter() {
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
        mAnim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the smaller side, centred, with a stroke a twelfth of that side.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        mOval.set(left, top, left + size - stroke, top + size - stroke);
        mPaint.setStrokeWidth(stroke);

        mPaint.setColor(COLOR_TRACK);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(COLOR_ARC);
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
    }

    public interface ProcessAnimationListener {
        /** Called when the arc reaches its target. */
        public void onProcessAnimationDone();
    }
}
