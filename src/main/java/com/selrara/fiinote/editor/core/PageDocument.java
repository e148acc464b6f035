package com.selrara.fiinote.editor.core;

import android.text.Layout;
import android.text.Spannable;

import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.LineSpan;

/**
 * Page-wide edits of the drawing: clear it (one undo step, offered back at once), bring the item
 * just selected into view, and pick a drawing over the text lines for editing.
 */
public final class PageDocument {
	private final Editor editor;
	private boolean deleted;

	PageDocument(Editor editor) {
		this.editor = editor;
	}

	/** Takes every item off the page. */
	public final void clearAll() {
		deleted = AppSettings.currentNote != null && AppSettings.currentNote.layer.count > 0;
		editor.drawer.commitItems();
	}

	/** The last clearAll took items away. */
	public final boolean hasDeleted() {
		return deleted;
	}

	/** Puts back what clearAll took away. */
	public final void restoreDeleted() {
		if (deleted && editor.recorder != null) {
			editor.recorder.undo();
		}
		deleted = false;
	}

	/** Scrolls the item selected last into view. */
	public final void applyPending() {
		NoteItem item = editor.selection.selectedItem;
		if (item == null || AppSettings.currentNote == null) {
			return;
		}
		float scale = AppSettings.currentNote.getScale(editor.getWidth());
		if (!editor.scrollController.isVisible(item.bounds, scale)) {
			editor.scrollController.scrollToRect(item.bounds, scale, 300);
		}
		editor.invalidate();
	}

	/** Marks the drawing over the text lines for editing and brings its line into view. */
	public final void select(LineSpan span) {
		CharSequence t = editor.getText();
		Layout layout = editor.getLayout();
		if (!(t instanceof Spannable) || layout == null) {
			return;
		}
		int start = ((Spannable) t).getSpanStart(span);
		if (start < 0) {
			return;
		}
		span.pressed = true;
		editor.scrollToLine(layout.getLineForOffset(start), true);
		editor.invalidate();
	}

	/**
	 * A long press at view point x, y: when a drawing over the text lines stands there it is
	 * found (and with select, picked for editing). Returns whether one was found.
	 */
	public final boolean handleLine(int x, int y, boolean select) {
		CharSequence t = editor.getText();
		Layout layout = editor.getLayout();
		if (!(t instanceof Spannable) || layout == null) {
			return false;
		}
		int ly = (int) (y / editor.zoom) + editor.getScrollY() - editor.getTotalPaddingTop();
		float lx = x / editor.zoom + editor.getScrollX() - editor.getTotalPaddingLeft();
		if (ly < 0 || ly > layout.getHeight()) {
			return false;
		}
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(ly), lx);
		LineSpan[] spans = ((Spannable) t).getSpans(offset, offset, LineSpan.class);
		if (spans.length == 0) {
			return false;
		}
		if (select) {
			select(spans[0]);
		}
		return true;
	}
}
