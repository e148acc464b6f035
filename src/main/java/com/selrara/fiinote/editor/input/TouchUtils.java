package com.selrara.fiinote.editor.input;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Screen positions of the pointers of a touch.
 */
public final class TouchUtils {

	/** Screen x of pointer index of event. */
	public static float getRawX(MotionEvent event, int index) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return event.getRawX(index);
		}
		return event.getX(index) + event.getRawX() - event.getX();
	}
}
