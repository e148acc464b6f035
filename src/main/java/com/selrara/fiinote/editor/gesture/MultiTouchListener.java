package com.selrara.fiinote.editor.gesture;

import android.view.MotionEvent;

/**
 * Told by a MultiTouchDetector when fingers start a gesture, hold still, and lift.
 */
public interface MultiTouchListener {
	/** Returns whether the gesture is taken; a refused gesture gets no further calls. */
	boolean onGestureBegin(MultiTouchDetector detector, MotionEvent originEvent);

	void onGestureEnd();

	boolean onLongPress(MultiTouchDetector detector, long pressTime);
}
