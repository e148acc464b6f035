package com.selrara.fiinote.commonviews;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a DragSortGridView: a tap goes to the grid's click handler, a long press
 * starts dragging the item (or, when no drag may start, goes to the long-click handler). It makes
 * the floating view from the item's picture.
 */
final class DragSortController extends ListItemDragSource implements View.OnTouchListener {
	final DragSortGridView grid;
	private GestureDetector detector;
	private boolean enabled;

	DragSortController(DragSortGridView grid) {
		super(grid);
		this.grid = grid;
	}

	final void initialize() {
		detector = new GestureDetector(grid.getContext(), new Gestures(this));
		detector.setIsLongpressEnabled(true);
	}

	final void start() {
		enabled = true;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (enabled && detector != null && !grid.isDragActive())
			detector.onTouchEvent(event);
		return false;
	}

	static final class Gestures extends GestureDetector.SimpleOnGestureListener {
		final DragSortController owner;

		Gestures(DragSortController owner) {
			this.owner = owner;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			DragSortGridView g = owner.grid;
			int pos = g.pointToPosition((int) e.getX(), (int) e.getY());
			if (pos != -1 && g.getClickHandler() != null) {
				View child = g.getChildAt(pos - g.getFirstVisiblePosition());
				g.getClickHandler().onItemClick(g, child, pos, g.getItemIdAtPosition(pos));
				return true;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			DragSortGridView g = owner.grid;
			int x = (int) e.getX(), y = (int) e.getY();
			int pos = g.pointToPosition(x, y);
			if (pos == -1)
				return;
			View child = g.getChildAt(pos - g.getFirstVisiblePosition());
			if (child != null && g.isDragEnabled() && g.beginDragAt(pos, 0, x - child.getLeft(), y - child.getTop()))
				return;
			if (g.getLongClickHandler() != null)
				g.getLongClickHandler().onItemLongClick(g, child, pos, g.getItemIdAtPosition(pos));
		}
	}
}
