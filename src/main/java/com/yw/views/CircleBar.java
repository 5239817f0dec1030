package com.yw.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring filled clockwise from the top to value / max, animated on update. */
public class CircleBar extends View {
	private int maxstepnumber = 100;
	private float progress;
	private ValueAnimator animator;
	private Paint bgPaint, ringPaint;
	private RectF rect = new RectF();

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setStyle(Paint.Style.STROKE);
		bgPaint.setColor(Color.rgb(224, 224, 224));
		ringPaint = new Paint(bgPaint);
		ringPaint.setColor(Color.rgb(251, 170, 49));
		ringPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setMaxstepnumber(int maxstepnumber) {
		this.maxstepnumber = maxstepnumber;
		invalidate();
	}

	public void update(int value, int animMillis) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(progress, value);
		animator.setDuration(animMillis);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.min(getWidth(), getHeight()) / 12f;
		bgPaint.setStrokeWidth(stroke);
		ringPaint.setStrokeWidth(stroke);
		rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		float size = Math.min(rect.width(), rect.height());
		rect.inset((rect.width() - size) / 2, (rect.height() - size) / 2);
		canvas.drawArc(rect, 0, 360, false, bgPaint);
		if (maxstepnumber > 0) {
			canvas.drawArc(rect, -90, 360 * Math.min(1f, progress / maxstepnumber), false, ringPaint);
		}
	}
}
