package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Layout;

import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Draws the blinking text cursor of the editor, which draws its text itself; the canvas is at the
 * page origin and zoom.
 */
public final class CursorDrawer {
	private static final long BLINK = 500;
	private final Editor editor;
	private final Paint paint = new Paint();
	private long blinkStart;
	private int mode;

	CursorDrawer(Editor editor) {
		this.editor = editor;
	}

	/** Draws the cursor with the text moved right by x, down by y (page scale is given). */
	public final void draw(Canvas canvas, int x, int y, float pageScale) {
		Layout layout = editor.getLayout();
		int s = editor.getSelectionStart();
		if (!isVisible()) {
			return;
		}
		if (((SystemClock.uptimeMillis() - blinkStart) / BLINK) % 2 == 0) {
			int line = layout.getLineForOffset(s);
			float cx = layout.getPrimaryHorizontal(s) + editor.getTotalPaddingLeft() + x - editor.getScrollX();
			float top = layout.getLineTop(line) + editor.getTotalPaddingTop() + y - editor.getScrollY();
			float bottom = layout.getLineBottom(line) + editor.getTotalPaddingTop() + y - editor.getScrollY();
			paint.setColor(AppSettings.load(null).redCursor ? 0xffff0000 : editor.getCurrentTextColor());
			paint.setStrokeWidth(Math.max(1, 2 * AppSettings.density / editor.zoom));
			canvas.drawLine(cx, top, cx, bottom, paint);
		}
		editor.postInvalidateDelayed(BLINK);
	}

	/** 0 the blinking caret; any other mode hides it (the page is worked on otherwise). */
	public final void setMode(int mode) {
		this.mode = mode;
		editor.invalidate();
	}

	/** Whether the caret is drawn: a collapsed selection in the focused editor, in mode 0. */
	public final boolean isVisible() {
		int s = editor.getSelectionStart();
		return mode == 0 && editor.getLayout() != null && s >= 0 && s == editor.getSelectionEnd() && editor.hasFocus() && editor.caretVisible;
	}

	/** Shows the cursor at once and starts its blinking over (after it moved). */
	public final void restart() {
		blinkStart = SystemClock.uptimeMillis();
		editor.invalidate();
	}

	/** Attachments are opened by the page; the cursor takes none of them. */
	public final boolean handlesAttachment(AttachmentItem item) {
		return false;
	}
}
