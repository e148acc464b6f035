/*
 * Both ways of starting a drag go through begin: the detector's long press, and onTouchEvent
 * seeing a mostly vertical move past the touch slop that began in the handle strip. While
 * dragging, onInterceptTouchEvent keeps every event on the list, moves update currentPosition and
 * redraw the mark, and up or cancel call end, which reports to the listener. A drag can only start
 * once a listener is set, as begin refuses without one.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * List whose rows can be dragged onto other rows: by a long press, or at once from the row's
 * handle (its left 40 dp). The row under the finger is marked while dragging, and the listener
 * gets the start and end rows on release.
 */
public class DragSortListView extends ListView {
	private DragSelectListener dragSelectListener;
	private final GestureDetector detector;
	private final Paint markPaint = new Paint();
	private final int touchSlop;
	private boolean dragging;
	private boolean direct;
	private int startPosition = -1;
	private int currentPosition = -1;
	private int downX, downY;
	private int downPosition = -1;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new LongPressListener(this));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		markPaint.setColor(0x4033B5E5);
	}

	public final void setDragSelectListener(DragSelectListener listener) {
		this.dragSelectListener = listener;
	}

	final boolean begin(int position, boolean direct) {
		// The listener's onSelectionStart can also refuse the row, and then nothing changes.
		if (dragSelectListener == null || position == INVALID_POSITION || !dragSelectListener.onSelectionStart(position))
			return false;
		dragging = true;
		this.direct = direct;
		startPosition = currentPosition = position;
		// Keeps parents such as a scrolling container from taking over the gesture mid-drag.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		invalidate();
		return true;
	}

	private void end(boolean cancelled) {
		dragging = false;
		// A cancelled drag reports the start row at both ends, e.g. 3 to 3.
		int from = startPosition, to = cancelled ? startPosition : currentPosition;
		startPosition = currentPosition = -1;
		invalidate();
		dragSelectListener.onSelectionChanged(from, to, cancelled || direct);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dragging)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX(), y = (int) ev.getY();
		// The detector is fed only while not dragging, so a second long press cannot fire during a
		// drag.
		if (!dragging)
			detector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			downPosition = pointToPosition(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// With density 2 the handle is 80 px wide: a press at x 30 that moves 20 px down and 5
			// px across, past the slop, starts a direct drag.
			if (!dragging && downX < 40 * AppSettings.density && Math.abs(y - downY) > touchSlop
					&& Math.abs(y - downY) > Math.abs(x - downX) && begin(downPosition, true)) {
				// The list's own press is cancelled so the row neither stays pressed nor gets a
				// click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (dragging) {
				int pos = pointToPosition(x, y);
				// Over a divider or empty space the last valid row stays marked.
				if (pos != INVALID_POSITION && pos != currentPosition) {
					currentPosition = pos;
					invalidate();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				end(false);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				end(true);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging) {
			// Drawn after the children so the mark lies over them; a row scrolled out of view
			// gives null and nothing is drawn.
			View row = getChildAt(currentPosition - getFirstVisiblePosition());
			if (row != null)
				canvas.drawRect(0, row.getTop(), getWidth(), row.getBottom(), markPaint);
		}
	}

	static final class LongPressListener extends GestureDetector.SimpleOnGestureListener {
		final DragSortListView list;

		LongPressListener(DragSortListView list) {
			this.list = list;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int pos = list.pointToPosition((int) e.getX(), (int) e.getY());
			if (list.begin(pos, false)) {
				MotionEvent cancel = MotionEvent.obtain(e);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				list.superCancel(cancel);
				cancel.recycle();
			}
		}
	}

	/**
	 * Ends the press the list itself was tracking, so the row does not also get a click.
	 */
	final void superCancel(MotionEvent cancel) {
		super.onTouchEvent(cancel);
	}
}
