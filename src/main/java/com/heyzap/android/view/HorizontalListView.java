/*
 * Sideways scrolling list built on AdapterView. Gestures and the Scroller only move nextX and
 * request a layout. Each onLayout clamps nextX, moves children that will end fully off screen into
 * a recycle queue, adds adapter views at either edge until the width is filled, then shifts every
 * child by the difference between the old and new offsets. leftViewIndex and rightViewIndex track
 * which adapter positions are on screen, and displayOffset tracks where the first child starts.
 * While a fling or scrollTo animation runs, each layout posts the next one, so the animation
 * advances one layout at a time.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * List that lays its adapter's views out left to right and scrolls sideways with drags and flings.
 * Views that scroll out are reused for the ones scrolling in. Item click and long click listeners
 * get the raw screen Y of the tap as their id argument.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** Adapter positions just left of the first child and just right of the last one. */
	private int leftViewIndex = -1;
	private int rightViewIndex = 0;
	private int currentX;
	private int nextX;
	/**
	 * Furthest scroll offset; it stays unbounded until the last adapter item has been added, when
	 * the content width is first known.
	 */
	private int maxX = Integer.MAX_VALUE;
	/** Left edge of the first child. */
	private int displayOffset = 0;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Views taken off screen, handed back to the adapter as convertView for the next item that
	 * needs one.
	 */
	private Queue<View> removedViews = new LinkedList<View>();
	private Runnable onMeasureListener;

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Any data change drops all views and scroll state, so the list starts again at
			// position 0.
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	private Runnable requestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any fling in progress.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which raises the offset and
				// brings later items in.
				nextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated because a leftward fling has negative velocity but
				// should raise the offset; the range 0 to maxX keeps the fling within the content.
				scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int i = childIndexAt(e);
				if (i >= 0) {
					// The adapter position counts from the first on-screen position: with
					// leftViewIndex 4, the child at index 2 is position 7.
					performItemClick(getChildAt(i), leftViewIndex + 1 + i, (long) e.getRawY());
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int i = childIndexAt(e);
				if (i >= 0 && getOnItemLongClickListener() != null) {
					getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(i), leftViewIndex + 1 + i, (long) e.getRawY());
				}
			}
		});
	}

	private int childIndexAt(MotionEvent e) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The event and the child bounds are both in this view's coordinates.
			if (e.getX() >= child.getLeft() && e.getX() < child.getRight() && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs after every layout pass, once the visible children are in place.
	 */
	public void setOnMeasureListener(Runnable listener) {
		onMeasureListener = listener;
	}

	public int getXInt() {
		return currentX;
	}

	/**
	 * Scrolls smoothly to the given horizontal offset.
	 */
	public void scrollTo(int x) {
		// Animates from the current target offset by the difference, with the Scroller's default
		// duration; onLayout clamps the end to the range 0 to maxX.
		scroller.startScroll(nextX, 0, x - nextX, 0);
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		reset();
	}

	/**
	 * There is no selection in this list.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void reset() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		scroller.forceFinished(true);
		// Recycled views are dropped too, so none is offered to a new adapter.
		removedViews.clear();
		removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * A height that is not exact takes the height of the first item.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			// The first item is measured with a recycled view if one is queued, then put back in
			// the queue so that the next fill reuses it.
			View child = adapter.getView(0, removedViews.poll(), this);
			LayoutParams params = child.getLayoutParams() != null ? child.getLayoutParams() : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
					getChildMeasureSpec(heightMeasureSpec, 0, params.height));
			removedViews.offer(child);
			setMeasuredDimension(getMeasuredWidth(), resolveSize(child.getMeasuredHeight(), heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		// A running animation supplies the new offset for this pass.
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		// Clamping also stops the animation, so a fling that hits either end does not keep posting
		// layouts.
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}

		// dx is how far the children move: scrolling from 100 to 150 gives dx -50, which moves
		// every child 50 pixels left.
		int dx = currentX - nextX;
		// Removal runs before filling, so the removed views are already in the queue for the views
		// that fill the gaps.
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		currentX = nextX;

		if (!scroller.isFinished()) {
			// Posted rather than requested directly, since this runs during layout; the next pass
			// advances the animation.
			post(requestLayoutRunnable);
		}
		if (onMeasureListener != null) {
			onMeasureListener.run();
		}
	}

	private void addAndMeasureChild(View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// Default size: as wide as the item wants and as tall as the list.
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// The true argument adds the view without asking for another layout, since this runs
		// during one.
		addViewInLayout(child, viewPos, params, true);
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
	}

	private void fillList(int dx) {
		int edge = 0;
		// Children are still at their old positions, so each edge test below adds dx to find where
		// the edge will be after positionItems.
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		// fill to the right
		while (edge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			child = adapter.getView(rightViewIndex, removedViews.poll(), this);
			addAndMeasureChild(child, -1);
			edge += child.getMeasuredWidth();
			if (rightViewIndex == adapter.getCount() - 1) {
				// The last item's right edge gives the content width: with currentX 0, three items
				// 200 wide and a width of 480, the edge is 600 and maxX becomes 120.
				maxX = Math.max(currentX + edge - getWidth(), 0);
			}
			rightViewIndex++;
		}

		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		// fill to the left
		while (edge + dx > 0 && leftViewIndex >= 0) {
			child = adapter.getView(leftViewIndex, removedViews.poll(), this);
			addAndMeasureChild(child, 0);
			edge -= child.getMeasuredWidth();
			leftViewIndex--;
			// Each item added on the left moves the first child's start left by that item's width.
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// The next child becomes the first, so the start moves right by the removed child's
			// width.
			displayOffset += child.getMeasuredWidth();
			removedViews.offer(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}

		child = getChildAt(getChildCount() - 1);
		// A child whose left edge will be at or past the right side is dropped, and its position
		// becomes the next one to add on the right.
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removedViews.offer(child);
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// dx is applied here, once for the whole pass; the children are then laid end to end
			// from that start.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	/**
	 * Every event goes to both the children and the gesture detector, so drags scroll the list
	 * even when they start on a child that takes touches.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}
}
