/*
 * Lets a view refuse the pressed state for a down event.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.MotionEvent;

public interface TouchFilter {
	public boolean canPress(MotionEvent e);
}
