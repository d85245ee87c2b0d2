/*
 * Lays out the adapter's cells as grids of columnCount x columnCount, each page one grid width
 * right of the last, and scrolls to currentPage. The grid takes every touch and tracks it in three
 * states. It is tapping until the finger leaves the touch slop or a long press fires, swiping when
 * the move is mainly horizontal, and dragging once a long press lands on a cell. The adapter owns
 * the cells and their order, so notifyDataSetChanged must follow any change for the children to
 * match.
 */
package com.jaldezo.monitor.pagerdraggrid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pages of columnCount x columnCount cells filling the grid, side by side and scrolled to the
 * current page. A horizontal swipe turns the page, a tap goes to the click listener with the cell
 * as the View, and a long press picks a cell up: dropped on another cell, the two change places.
 */
public class PagedDragDropGrid extends ViewGroup {

	private PagedDragDropGridAdapter adapter;
	private View.OnClickListener clickListener;
	private OnPageChangedListener pageChangedListener;
	private int currentPage;
	/**
	 * Last reported page count and page size; both start at 0, so the first notifyDataSetChanged
	 * with an adapter always reports.
	 */
	private int lastPageCount;
	private int lastPageSize;

	private final int touchSlop;
	private float downX, downY;
	private boolean tapping, swiping;
	/**
	 * Adapter index of the cell being dragged, or -1 when none.
	 */
	private int dragIndex = -1;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			// Clearing tapping means the release will not also count as a click, and no swipe can
			// start from here.
			tapping = false;
			dragIndex = indexAt(downX, downY);
			if (dragIndex >= 0) {
				View cell = adapter.item(dragIndex);
				cell.bringToFront();
				cell.setAlpha(0.7f);
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// Keeps the parent from taking the gesture while a cell is dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	};

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** The cell at index on page, or null. */
	public View getView(int page, int index) {
		// Example with 2 columns: page 1, index 3 is adapter item 4 + 3 = 7.
		int i = page * columns() * columns() + index;
		return adapter == null || i >= adapter.itemCount() ? null : adapter.item(i);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		notifyDataSetChanged();
	}

	public void setClickListener(View.OnClickListener l) {
		clickListener = l;
	}

	public void setOnPageChangedListener(OnPageChangedListener l) {
		pageChangedListener = l;
	}

	public int currentPage() {
		return currentPage;
	}

	/** Shows page (kept within the page count) and reports a change. */
	public void setCurrentPage(int page) {
		page = Math.max(0, Math.min(page, pageCount() - 1));
		// Scrolls even when the page is unchanged, which snaps back a swipe that did not turn the
		// page.
		scrollTo(page * getWidth(), 0);
		if (page != currentPage) {
			currentPage = page;
			if (pageChangedListener != null) {
				pageChangedListener.onPageChanged(this, page);
			}
		}
	}

	/** Takes the adapter's cells again, in its order, and lays them out. */
	public void notifyDataSetChanged() {
		removeCallbacks(longPress);
		endDrag();
		swiping = false;
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.itemCount(); i++) {
			View cell = adapter.item(i);
			// A cell still attached elsewhere is detached first; addView refuses a view that
			// already has a parent.
			if (cell.getParent() instanceof ViewGroup) {
				((ViewGroup) cell.getParent()).removeView(cell);
			}
			addView(cell);
		}
		int pages = pageCount();
		int size = columns() * columns();
		setCurrentPage(currentPage);
		if (pageChangedListener != null && (pages != lastPageCount || size != lastPageSize)) {
			pageChangedListener.onPageSizeChanged(this, size);
		}
		lastPageCount = pages;
		lastPageSize = size;
	}

	private int columns() {
		return adapter == null ? 1 : Math.max(1, adapter.columnCount());
	}

	private int pageCount() {
		return adapter == null ? 1 : Math.max(1, adapter.pageCount());
	}

	/** The adapter index of the cell under (x, y) on the current page, or -1. */
	private int indexAt(float x, float y) {
		int col = columns();
		if (adapter == null || x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return -1;
		}
		// Example: 800x600 grid, 2 columns, page 1, touch at (500, 100): row 100*2/600 = 0, column
		// 500*2/800 = 1, index 4 + 0 + 1 = 5.
		int i = currentPage * col * col + (int) (y * col / getHeight()) * col + (int) (x * col / getWidth());
		return i < adapter.itemCount() ? i : -1;
	}

	private void endDrag() {
		if (dragIndex >= 0 && dragIndex < adapter.itemCount()) {
			View cell = adapter.item(dragIndex);
			cell.setTranslationX(0);
			cell.setTranslationY(0);
			cell.setAlpha(1f);
		}
		dragIndex = -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		int col = columns();
		// Every cell gets exactly one column's share of each side, so with 3 columns on 900x600
		// each is 300x200.
		int cw = MeasureSpec.makeMeasureSpec(w / col, MeasureSpec.EXACTLY);
		int ch = MeasureSpec.makeMeasureSpec(h / col, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cw, ch);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter == null) {
			return;
		}
		int w = r - l;
		int h = b - t;
		int col = columns();
		int perPage = col * col;
		for (int i = 0; i < adapter.itemCount(); i++) {
			View cell = adapter.item(i);
			if (cell.getParent() == this) {
				int pos = i % perPage;
				// Example with 2 columns (4 per page): item 5 is on page 1 in slot 1, so left = w
				// + w/2 and top = 0.
				int left = i / perPage * w + pos % col * w / col;
				int top = pos / col * h / col;
				cell.layout(left, top, left + cell.getMeasuredWidth(), top + cell.getMeasuredHeight());
			}
		}
		// During a swipe the finger owns the scroll, so a layout pass must not snap it back.
		if (!swiping) {
			scrollTo(currentPage * w, 0);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Posted: the cells' new sizes would otherwise ask for a layout in the middle of this one.
		post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.sizeCells(w, h);
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The cells hold nothing touchable: every gesture is the grid's.
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		float dx = x - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			tapping = true;
			swiping = false;
			dragIndex = -1;
			// Armed on every down; a move past the slop, a release or a cancel removes it before
			// it fires.
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragIndex >= 0) {
				View cell = adapter.item(dragIndex);
				cell.setTranslationX(dx);
				cell.setTranslationY(y - downY);
			} else if (tapping && (Math.abs(dx) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				tapping = false;
				removeCallbacks(longPress);
				// A mainly vertical move ends the tap without starting a swipe, so the rest of the
				// gesture does nothing.
				swiping = Math.abs(dx) > Math.abs(y - downY);
			}
			if (swiping) {
				int max = (pageCount() - 1) * getWidth();
				// The scroll follows the finger and is kept between the first and last page.
				scrollTo((int) Math.max(0, Math.min(max, currentPage * getWidth() - dx)), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(longPress);
			if (dragIndex >= 0) {
				int target = indexAt(x, y);
				int from = dragIndex;
				endDrag();
				// Dropping on the cell itself or outside any cell leaves the order unchanged;
				// requestLayout then moves the cells to their slots.
				if (target >= 0 && target != from) {
					adapter.swapItems(from, target);
				}
				requestLayout();
			} else if (swiping) {
				swiping = false;
				// The page turns when the finger travelled more than a quarter of the width: at
				// 800 px, dx = -250 goes to the next page and -150 springs back.
				setCurrentPage(currentPage + (dx < -getWidth() / 4f ? 1 : dx > getWidth() / 4f ? -1 : 0));
			} else if (tapping) {
				int i = indexAt(x, y);
				if (i >= 0 && clickListener != null) {
					clickListener.onClick(adapter.item(i));
				}
			}
			tapping = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			endDrag();
			tapping = false;
			swiping = false;
			// Snaps back to the current page after any cell that was being dragged has been
			// restored.
			setCurrentPage(currentPage);
			requestLayout();
			break;
		default:
			break;
		}
		return true;
	}
}
