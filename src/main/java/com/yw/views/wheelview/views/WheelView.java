package com.yw.views.wheelview.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.yw.views.wheelview.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: the current item sits in the middle with the visible items around it. A drag
 * moves the current item one step for every item height passed; a tap above or below the middle
 * selects the item tapped. Items are the adapter's views, laid out and drawn by this view.
 */
public class WheelView extends View {
	private WheelViewAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private int itemHeight;
	private int scrollingOffset;
	private boolean isScrollingPerformed;
	private float downY, lastTouchY;
	private int touchSlop;
	private View[] itemViews = new View[0];
	private Paint linePaint;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.rgb(200, 200, 200));
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuildItems();
		requestLayout();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != viewAdapter) {
			itemViews = new View[0];
		}
		this.viewAdapter = viewAdapter;
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		scrollingOffset = 0;
		rebuildItems();
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		scrollingOffset = 0;
		if (index != currentItem) {
			changeCurrent(index);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private void changeCurrent(int index) {
		int old = currentItem;
		currentItem = index;
		rebuildItems();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	/** One slot above and below the visible ones, for items half scrolled in. */
	private int half() {
		return visibleItems / 2 + 1;
	}

	private void rebuildItems() {
		int slots = 2 * half() + 1;
		if (itemViews.length != slots) {
			View[] views = new View[slots];
			System.arraycopy(itemViews, 0, views, 0, Math.min(slots, itemViews.length));
			itemViews = views;
		}
		if (viewAdapter == null) {
			return;
		}
		for (int k = 0; k < slots; k++) {
			int index = currentItem + k - half();
			if (index >= 0 && index < viewAdapter.getItemsCount()) {
				itemViews[k] = viewAdapter.getItem(index, itemViews[k], null);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize((int) (40 * getResources().getDisplayMetrics().density) * visibleItems,
				heightMeasureSpec);
		itemHeight = Math.max(1, height / visibleItems);
		int width = 0;
		for (View view : itemViews) {
			if (view != null) {
				view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				width = Math.max(width, view.getMeasuredWidth());
			}
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter == null) {
			return;
		}
		int width = getWidth();
		int top = getHeight() / 2 - itemHeight / 2;
		for (int k = 0; k < itemViews.length; k++) {
			int index = currentItem + k - half();
			View view = itemViews[k];
			if (view == null || index < 0 || index >= viewAdapter.getItemsCount()) {
				continue;
			}
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, itemHeight);
			canvas.save();
			canvas.translate(0, top + (k - half()) * itemHeight + scrollingOffset);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, top, width, top, linePaint);
		canvas.drawLine(0, top + itemHeight, width, top + itemHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastTouchY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isScrollingPerformed && Math.abs(event.getY() - downY) > touchSlop) {
				isScrollingPerformed = true;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingStarted(this);
				}
			}
			if (isScrollingPerformed) {
				doScroll((int) (event.getY() - lastTouchY));
				lastTouchY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isScrollingPerformed) {
				finishScrolling();
			} else if (itemHeight > 0) {
				int steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
				if (steps != 0) {
					setCurrentItem(currentItem + steps);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (isScrollingPerformed) {
				finishScrolling();
			}
			break;
		}
		return true;
	}

	private void doScroll(int delta) {
		int count = viewAdapter.getItemsCount();
		scrollingOffset += delta;
		int target = currentItem - Math.round((float) scrollingOffset / itemHeight);
		target = Math.max(0, Math.min(target, count - 1));
		scrollingOffset += (target - currentItem) * itemHeight;
		if (target == 0) {
			scrollingOffset = Math.min(scrollingOffset, itemHeight / 2);
		}
		if (target == count - 1) {
			scrollingOffset = Math.max(scrollingOffset, -itemHeight / 2);
		}
		if (target != currentItem) {
			changeCurrent(target);
		}
		invalidate();
	}

	private void finishScrolling() {
		isScrollingPerformed = false;
		scrollingOffset = 0;
		invalidate();
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}
}
