package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Watches every touch of the editor to tell whether it is a single tap (a short press that did not
 * move) or a long press (held still past the long-press time). A part that takes a touch for
 * itself passes taken, and that touch is neither.
 */
public final class TapDetector {
	private final int slop;
	private final long tapTime;
	private final long longTime;
	private float downX;
	private float downY;
	private long downTime;
	private long upTime;
	private boolean moved;
	private boolean taken;
	private boolean up;

	TapDetector(Context context) {
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		tapTime = ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() / 2;
		longTime = ViewConfiguration.getLongPressTimeout();
	}

	public final void onTouch(MotionEvent e, boolean taken) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			downTime = e.getEventTime();
			moved = false;
			up = false;
			this.taken = taken;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			moved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop) {
				moved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			up = true;
			upTime = e.getEventTime();
			break;
		case MotionEvent.ACTION_CANCEL:
			up = true;
			moved = true;
			break;
		default:
			break;
		}
		if (taken) {
			this.taken = true;
		}
	}

	/** The touch that just ended was a single tap. */
	public final boolean isSingleTap() {
		return up && !moved && !taken && upTime - downTime <= tapTime;
	}

	/** The finger is held still long enough for a long press. */
	public final boolean isLongPress() {
		return !up && !moved && !taken && android.os.SystemClock.uptimeMillis() - downTime >= longTime;
	}
}
