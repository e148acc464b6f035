/*
 * Turns gestures made with three or more fingers into ScrollFrameLayout.onGesture calls with a
 * phase code: 0 at the start, 2 on a long press, 1 at the end. The layout's multiTouching flag
 * links the phases, so the end and long-press calls act only after a start that succeeded. Touches
 * reach the detector through handleTouch, and only while the layout has gestures enabled.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.view.MotionEvent;

import com.selrara.fiinote.editor.gesture.MultiTouchDetector;
import com.selrara.fiinote.editor.gesture.MultiTouchListener;

final class ScrollGestureListener implements MultiTouchListener {
	final ScrollFrameLayout layout;
	private final MultiTouchDetector gestureDetector;
	private float startX;
	private float startY;

	public ScrollGestureListener(ScrollFrameLayout parent, Context context) {
		this.layout = parent;
		gestureDetector = new MultiTouchDetector(context, this);
	}

	@Override
	public boolean onGestureBegin(MultiTouchDetector detector, MotionEvent originEvent) {
		// Start to detect gesture, 3 or more fingers touching
		if (!layout.isDragging() && layout.scroller.isFinished()) {
			// Fewer than three pointers are left to normal handling. A gesture starts only when no
			// drag or scroll is under way.
			if (originEvent.getPointerCount() < 3)
				return false;
			layout.stopScroll();
			layout.multiTouching = true;
			startX = detector.getX();
			startY = detector.getY();
			layout.onGesture(startX, 0);
			return true;
		}
		return false;
	}

	@Override
	public void onGestureEnd() {
		if (layout.multiTouching) {
			layout.onGesture(startX, 1);
			layout.multiTouching = false;
		}
	}

	@Override
	public boolean onLongPress(MultiTouchDetector detector, long pressTime) {
		if (layout.multiTouching) {
			startX = detector.getX();
			startY = detector.getY();
			layout.onGesture(startX, 2);
		}
		return false;
	}

	public boolean handleTouch(MotionEvent event) {
		if (layout.isGestureEnabled())
			gestureDetector.onTouchEvent(event);
		return true;
	}
}
