package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;

import com.selrara.fiinote.android.FiiEditText;

/**
 * Marks the word under a long press (start..end of the text, at row y of the view) until the press
 * ends; -1 as start clears the mark.
 */
public final class WordMagnifier {
	private final Editor editor;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private int start = -1;
	private int end = -1;

	WordMagnifier(Editor editor) {
		this.editor = editor;
		paint.setColor(0x4028A1CF);
	}

	public final void showAt(int y, int start, int end) {
		this.start = Math.min(start, end);
		this.end = Math.max(start, end);
		editor.invalidate();
	}

	/** Draws the mark on the text of the open text box (inBox) or of the editor. */
	public final void draw(Canvas canvas, boolean inBox) {
		if (start < 0 || end <= start) {
			return;
		}
		FiiEditText view = inBox && editor.tableEditor != null ? editor.tableEditor.editBox : editor;
		Layout layout = view == null ? null : view.getLayout();
		if (layout == null || end > view.length()) {
			return;
		}
		layout.getSelectionPath(start, end, path);
		canvas.drawPath(path, paint);
	}
}
