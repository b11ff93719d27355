/*
 * Draws a radar: a filled disc, three outline rings and a sweeping wiper image stacked in one
 * FrameLayout. startAnim fades the wiper in and, as that fade starts, spins it endlessly;
 * finishAnim cancels the spin and hides the rings and wiper again. The isAnimStop flag is shared
 * by every animation callback, so a stop that lands before a fade begins keeps the views hidden.
 * Separately, the first measure pass after a layout has given the view a width fixes the centre
 * and starts a short burst of main-thread messages that collect random points inside an inner
 * circle. While animating, the view reports itself as not clickable.
 */
package com.braratec.apps.finder.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.braratec.apps.finder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RadarView extends FrameLayout {
	/** 自定义回调接口 */
	private RadarViewAnimationListener mRadarViewAnimationListener;

	/**
	 * Collected points, each lying inside the inner circle; the handler loop stops adding once 100
	 * are kept.
	 */
	private final List<Point> randomPoints = new ArrayList<Point>();
	private final Random random;
	private int pointR;
	private Point centerPoint;
	/**
	 * Side length of the square used for point sampling, copied from getWidth on every measure
	 * once that is non-zero.
	 */
	private int radarWidth;
	/** 扫描线 */
	private final ImageView radarWiper;
	/** 背景 */
	private final ImageView radarBackground;
	/** 默认填充色 */
	private Ring colorPlate;
	/** 波纹 */
	private final Ring waveRing, waveRing1, waveRing2;
	/** 动画是否停止 */
	private boolean isAnimStop = true;
	/** 是否支持动画 */
	private boolean isSupport = false;
	private ObjectAnimator rotateAnim;
	/** 支持动画最低版本API */
	private final int SUPPORT_SDK_INT = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	private int viewWidth;

	private final int MSG_MAKE_POINTS = 1;
	private final int MSG_MAKE_POINTS_CANCEL = 2;
	private boolean cancelMakePoints = false;
	/**
	 * Each MSG_MAKE_POINTS adds at most one point and reposts itself until 100 points are kept or
	 * the cancel flag is set. Misses outside the circle do not count, so the loop runs more times
	 * than it keeps points. MSG_MAKE_POINTS_CANCEL sets that flag, and nothing here clears it, so
	 * the loop does not restart.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MAKE_POINTS:
				makeRandomPoint();
				if (randomPoints.size() < 100 && !cancelMakePoints)
					mHandler.sendEmptyMessage(MSG_MAKE_POINTS);
				break;
			case MSG_MAKE_POINTS_CANCEL:
				cancelMakePoints = true;
				break;
			}
		};
	};

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewWidth = (int) context.getResources().getDimension(R.dimen.width_90);
		pointR = (int) getResources().getDimension(R.dimen.point_r);
		random = new Random();
		radarWiper = new ImageView(context);
		// One LayoutParams instance filling the parent is shared by every child, so all layers
		// have the same bounds.
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		radarWiper.setLayoutParams(layout);
		radarBackground = new ImageView(context);
		radarBackground.setLayoutParams(layout);

		colorPlate = new Ring(context, viewWidth, Paint.Style.FILL);
		colorPlate.setPaintColor(context.getResources().getColor(R.color.radar_ring));
		colorPlate.setLayoutParams(layout);

		waveRing = new Ring(context, viewWidth - 5, 1, Paint.Style.STROKE);
		waveRing.setPaintColor(Color.WHITE);
		waveRing.setLayoutParams(layout);
		waveRing1 = new Ring(context, viewWidth - 5, 1, Paint.Style.STROKE);
		waveRing1.setPaintColor(Color.WHITE);
		waveRing1.setLayoutParams(layout);
		waveRing2 = new Ring(context, viewWidth - 5, 1, Paint.Style.STROKE);
		waveRing2.setPaintColor(Color.WHITE);
		waveRing2.setLayoutParams(layout);
		
		radarWiper.setImageDrawable(context.getResources().getDrawable(R.drawable.radar_wiper));

		isSupport = Build.VERSION.SDK_INT >= SUPPORT_SDK_INT;

		// Rings and wiper start invisible; only colorPlate shows before startAnim.
		initViewVisible();
		// Children are drawn in insertion order, so the disc lies at the bottom and the wiper on
		// top of the rings.
		addView(colorPlate);
		addView(waveRing);
		addView(waveRing1);
		addView(waveRing2);
		addView(radarWiper);
	}

	public void setRadarViewAnimationListener(RadarViewAnimationListener listener) {
		this.mRadarViewAnimationListener = listener;
	}

	public void setColor(int color) {
		colorPlate.setPaintColor(color);
		invalidate();
	}

	private void initViewVisible() {
		waveRing.setVisibility(View.INVISIBLE);
		waveRing1.setVisibility(View.INVISIBLE);
		waveRing2.setVisibility(View.INVISIBLE);
		radarWiper.setVisibility(View.INVISIBLE);
		waveRing.clearAnimation();
		waveRing1.clearAnimation();
		waveRing2.clearAnimation();
		radarWiper.clearAnimation();
	}

	/** 结束动画 */
	public void finishAnim() {
		// The flag is set first so that fade start callbacks still pending see the stop and keep
		// their views hidden.
		isAnimStop = true;
		if (rotateAnim != null)
			rotateAnim.cancel();
		initViewVisible();
		clearAnimation();
		// Removes only queued point messages; a queued cancel message still arrives later and sets
		// the cancel flag.
		mHandler.removeMessages(MSG_MAKE_POINTS);
	}

	/** 开始动画 */
	public void startAnim() {
		// The listener is called right after the animators are started, not when they finish.
		isAnimStop = false;
		showRadar(radarWiper, radarBackground);
		if (mRadarViewAnimationListener != null)
			mRadarViewAnimationListener.onRingInvisible();
	}

	@SuppressLint("NewApi")
	private void showRadar(final View wiper, final View background) {
		// Both fades go from 20% to full opacity over 1050 ms. The work happens in the start
		// callbacks, which show a view only if no stop was requested in between.
		ObjectAnimator wiperAnimator = ObjectAnimator.ofFloat(wiper, "alpha", 0.2f, 1f).setDuration(1050);
		ObjectAnimator backgroundAnimator = ObjectAnimator.ofFloat(background, "alpha", 0.2f, 1f).setDuration(1050);

		wiperAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				if (!isAnimStop) {
					wiper.setVisibility(View.VISIBLE);
					// The rotation starts as soon as the wiper fade starts, so the sweep and the
					// fade overlap.
					radarWorking(wiper);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		backgroundAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				if (!isAnimStop) {
					background.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		wiperAnimator.start();
		backgroundAnimator.start();
	}

	/** 执行雷达扫描动画 */
	private void radarWorking(final View view) {
		// One full turn every 1300 ms, repeated without end. The linear interpolator keeps the
		// speed constant, so repeats join without a pause. The animator is kept in rotateAnim so
		// finishAnim can cancel it.
		rotateAnim = ObjectAnimator.ofFloat(view, "rotation", 0, 360).setDuration(1300);
		rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
		rotateAnim.setInterpolator(new LinearInterpolator());
		rotateAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				if (!isAnimStop && isSupport) {
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		rotateAnim.start();
	}

	/** 闪烁 */
	private void twinkle(final View view) {
		// Fades from 10% to full and back to 10% in 1000 ms, showing the view at the start and
		// setting it GONE, out of layout, at the end.
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1f, 0.1f).setDuration(1000);
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();
	}

	private void makeRandomPoint() {
		try {
			// Samples a point in the radarWidth square and keeps it only if its distance from the
			// centre is below half the width minus 20% of the width. For a width of 500 the limit
			// is 250 - 100 = 150: (350, 340), about 134.5 from (250, 250), is kept, while (400,
			// 250), exactly 150 away, is not.
			Point point = new Point(random.nextInt(radarWidth), random.nextInt(radarWidth));
			int x = Math.abs(point.x - centerPoint.x);
			int y = Math.abs(point.y - centerPoint.y);
			double distance = Math.hypot(x, y);
			if (distance < radarWidth / 2 - radarWidth * 0.2) {
				randomPoints.add(point);
			}
		} catch (Exception e) {
			cancelMakePoints = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		boolean isChange = false;
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		// When the parent does not fix the width and the layout asks to wrap content, the width is
		// set to the offered height so the radar stays square; a height of 300 gives a 300x300
		// view.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			if (layoutParams.width == LayoutParams.WRAP_CONTENT) {
				width = height;
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
				isChange = true;
			}
		}
		if (isChange) {
			setMeasuredDimension(width, height);
			measureChildren(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		// getWidth reflects the last completed layout and is 0 on the first pass, so the centre is
		// fixed on a later measure, using the width for both coordinates. Point generation starts
		// 200 ms later and is cancelled at 700 ms.
		if (getWidth() != 0 && centerPoint == null) {
			centerPoint = new Point(getWidth() / 2, getWidth() / 2);
			mHandler.sendEmptyMessageDelayed(MSG_MAKE_POINTS, 200);
			mHandler.sendEmptyMessageDelayed(MSG_MAKE_POINTS_CANCEL, 700);
		}

		if (getWidth() != 0) {
			radarWidth = getWidth();
		}
	}

	@Override
	public boolean isClickable() {
		return isAnimStop;
	}

	public interface RadarViewAnimationListener {
		public void onRingInvisible();
	}
}
