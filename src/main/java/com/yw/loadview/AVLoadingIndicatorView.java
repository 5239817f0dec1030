/*
 * Draws eight dots on a circle and fades each one by how far it trails a moving head. A
 * ValueAnimator drives the motion and runs only while the view is attached and shown.
 * updateAnimation is the shared place that starts or stops the animator, and it is called on
 * attach and on visibility changes; detach also cancels the animator directly. Each frame stores
 * the phase and invalidates, and onDraw computes every position and alpha from that phase and the
 * current size.
 */
package com.yw.loadview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A ring of dots whose bright spot turns round while the view is shown. */
public class AVLoadingIndicatorView extends View {
	private static final int DOTS = 8;
	private Paint paint;
	private ValueAnimator animator;
	/**
	 * Head position from 0 to DOTS, advancing one dot every 125 ms (1000 ms over 8 dots).
	 */
	private float phase;

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(33, 150, 243));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateAnimation();
	}

	private void updateAnimation() {
		// getWindowToken is null until attach, so a visibility change before attach starts
		// nothing.
		boolean run = isShown() && getWindowToken() != null;
		// Creating only when animator is null keeps repeated calls from stacking animators.
		if (run && animator == null) {
			animator = ValueAnimator.ofFloat(0, DOTS);
			animator.setDuration(1000);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					phase = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		} else if (!run && animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// The dot radius is a fifth of the half-size, and the ring radius subtracts it so dots
		// stay inside: a 100 by 100 view gives dot 10 and ring 40, and the top dot touches y 0.
		float dot = Math.min(cx, cy) / 5f;
		float radius = Math.min(cx, cy) - dot;
		for (int i = 0; i < DOTS; i++) {
			// Steps by which dot i lags the head, wrapped into 0..8. With phase 3, dot 3 gets 0
			// (alpha 255), dot 2 gets 1 (alpha 223) and dot 4 gets 7 (alpha 31).
			float behind = (phase - i + DOTS) % DOTS;
			paint.setAlpha((int) (255 * (1 - behind / DOTS)));
			// Angle 0 is the top, since x adds sin and y subtracts cos, so i grows clockwise.
			double angle = 2 * Math.PI * i / DOTS;
			canvas.drawCircle(cx + (float) (radius * Math.sin(angle)), cy - (float) (radius * Math.cos(angle)), dot,
					paint);
		}
	}
}
