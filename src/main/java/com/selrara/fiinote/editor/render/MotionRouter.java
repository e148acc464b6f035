package com.selrara.fiinote.editor.render;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.storage.AppSettings;

/** Sends generic motion (a mouse wheel or trackpad scroll) to the open editor as scrolling. */
public final class MotionRouter {

	public static void handleGenericMotion(final Context context, final MotionEvent event) {
		if (!(context instanceof FiiNoteBase) || (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0
				|| event.getActionMasked() != MotionEvent.ACTION_SCROLL)
			return;
		final FiiNoteBase host = (FiiNoteBase) context;
		if (host.editor == null)
			return;
		// One wheel step scrolls three lines of about 16 dp.
		final float step = 48 * AppSettings.density;
		host.editor.scrollBy((int) (-event.getAxisValue(MotionEvent.AXIS_HSCROLL) * step), (int) (-event.getAxisValue(MotionEvent.AXIS_VSCROLL) * step));
		host.editor.invalidate();
	}
}
