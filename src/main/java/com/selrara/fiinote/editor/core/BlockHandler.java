package com.selrara.fiinote.editor.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.Layout;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;

/**
 * Block list mode: each line of the page text is a block that can be selected, moved up or down,
 * to the top or bottom, copied, renamed, added and deleted. A change ends the undo history: the
 * steps recorded before it no longer fit the text.
 */
public final class BlockHandler {
	private final Editor editor;
	/** The selected block, or -1. */
	public int selectedIndex = -1;
	private ListModePopup popup;

	BlockHandler(Editor editor) {
		this.editor = editor;
	}

	private Editable text() {
		return editor.getText();
	}

	private int count() {
		Editable t = text();
		int n = 1;
		for (int i = 0; i < t.length(); i++) {
			if (t.charAt(i) == '\n') {
				n++;
			}
		}
		return n;
	}

	private int blockStart(int index) {
		Editable t = text();
		int p = 0;
		for (int i = 0; i < index; i++) {
			int nl = android.text.TextUtils.indexOf(t, '\n', p);
			if (nl == -1) {
				return t.length();
			}
			p = nl + 1;
		}
		return p;
	}

	private int blockEnd(int index) {
		int s = blockStart(index);
		int e = android.text.TextUtils.indexOf(text(), '\n', s);
		return e == -1 ? text().length() : e;
	}

	/** The text of block index. */
	private String getText(int index) {
		if (index < 0 || index >= count()) {
			return "";
		}
		return text().subSequence(blockStart(index), blockEnd(index)).toString();
	}

	public final void clear() {
		selectedIndex = -1;
		if (popup != null) {
			popup.hide();
		}
		editor.invalidate();
	}

	/** Selects the block at view row y; with show its menu is refreshed. */
	public final void selectAt(int y, boolean show) {
		Layout layout = editor.getLayout();
		if (layout == null) {
			return;
		}
		int ly = (int) (y / editor.zoom) + editor.getScrollY() - editor.getTotalPaddingTop();
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(Math.max(0, ly)), 0);
		int index = 0;
		for (int i = 0; i < offset && i < text().length(); i++) {
			if (text().charAt(i) == '\n') {
				index++;
			}
		}
		selectedIndex = index;
		if (show && editor.host instanceof FiiNote) {
			if (popup == null) {
				popup = new ListModePopup((FiiNote) editor.host);
			}
			popup.show(true);
		}
		editor.invalidate();
	}

	/** View y of the top of block index. */
	public final float getYOffset(int index) {
		Layout layout = editor.getLayout();
		if (layout == null || index < 0) {
			return 0;
		}
		int line = layout.getLineForOffset(blockStart(index));
		return (layout.getLineTop(line) + editor.getTotalPaddingTop() - editor.getScrollY()) * editor.zoom;
	}

	/**
	 * In the reading view the editor shows a copy of the page's items, one a line: the page's own
	 * text takes the change too, as pageWith (the page's own items, with their spans, in place of
	 * the spans there) when given, else as with, its items kept apart by the page's separator;
	 * spans left empty go.
	 */
	private void replace(int start, int end, CharSequence with, CharSequence pageWith) {
		editor.recorder.clear();
		NoteItem page = page();
		if (page != null) {
			int s = toPage(page, start), e = toPage(page, end);
			if (pageWith != null) {
				SpanUtils.removeSpans(null, page.text, s, e, true);
			}
			SpanUtils.replace(editor.host, page.text, s, e, pageWith != null ? pageWith : with.toString().replace("\n", page.getLineSeparator()));
			SpanUtils.fixSpans(null, page.text, s, s, false);
		}
		editor.cursorHelper.replace(with, start, end);
	}

	/** The open page when the editor shows the reading view's copy of its items, else null. */
	private NoteItem page() {
		NoteItem page = AppSettings.currentNote;
		return page != null && page.text != null && page.plainText == text() ? page : null;
	}

	/**
	 * A copy of block index as the page holds it (its spans kept) between before and after, their
	 * line breaks as the page's separator; null outside the reading view's copy.
	 */
	private CharSequence pageText(int index, String before, String after) {
		NoteItem page = page();
		if (page == null) {
			return null;
		}
		String sep = page.getLineSeparator();
		return SpanUtils.copyRange(page.text, toPage(page, blockStart(index)), toPage(page, blockEnd(index)), null, null, 0)
				.insert(0, before.replace("\n", sep)).append(after.replace("\n", sep));
	}

	/**
	 * The page text offset of offset in the reading view, which joins the page's non-empty items
	 * (each as SpanUtils.extract shows it: check boxes as "[ ]", no other objects) by line breaks;
	 * an empty item (one renamed to nothing) has a line there where the view shows an empty line.
	 */
	private static int toPage(NoteItem page, int offset) {
		String t = page.text.toString(), sep = page.getLineSeparator();
		CharSequence w = page.plainText;
		int p = 0, v = 0;
		while (true) {
			int n = t.indexOf(sep, p);
			int e = n == -1 ? t.length() : n;
			int l = SpanUtils.extract(page.text, p, e, null, null, 0, true, true).length();
			if (l > 0 || e == p && (v >= w.length() || w.charAt(v) == '\n')) {
				if (offset <= v + l || n == -1) {
					return offset - v >= l ? e : p + Math.min(offset - v, e - p);
				}
				v += l + 1;
			}
			if (n == -1) {
				return p;
			}
			p = n + sep.length();
		}
	}

	/** Swaps block a with block b (a < b). */
	private void swap(int a, int b) {
		String ta = getText(a), tb = getText(b);
		CharSequence pa = pageText(a, "", ""), pb = pageText(b, "", "");
		replace(blockStart(b), blockEnd(b), ta, pa);
		replace(blockStart(a), blockEnd(a), tb, pb);
	}

	public final void moveUp() {
		if (selectedIndex > 0) {
			swap(selectedIndex - 1, selectedIndex);
			selectedIndex--;
		}
	}

	public final void moveDown() {
		if (selectedIndex >= 0 && selectedIndex < count() - 1) {
			swap(selectedIndex, selectedIndex + 1);
			selectedIndex++;
		}
	}

	public final void bringToTop() {
		if (selectedIndex > 0) {
			String t = getText(selectedIndex);
			CharSequence p = pageText(selectedIndex, "", "\n");
			replace(blockStart(selectedIndex) - 1, blockEnd(selectedIndex), "", null);
			replace(0, 0, t + "\n", p);
			selectedIndex = 0;
		}
	}

	public final void bringToBottom() {
		int last = count() - 1;
		if (selectedIndex >= 0 && selectedIndex < last) {
			String t = getText(selectedIndex);
			CharSequence p = pageText(selectedIndex, "\n", "");
			replace(blockStart(selectedIndex), blockEnd(selectedIndex) + 1, "", null);
			replace(text().length(), text().length(), "\n" + t, p);
			selectedIndex = last;
		}
	}

	/** Puts the selected block on the clipboard. */
	public final void copy() {
		if (selectedIndex < 0) {
			return;
		}
		ClipboardManager cm = (ClipboardManager) editor.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText(null, getText(selectedIndex)));
		}
	}

	public final void delete() {
		if (selectedIndex < 0 || selectedIndex >= count()) {
			return;
		}
		int s = blockStart(selectedIndex), e = blockEnd(selectedIndex);
		if (e < text().length()) {
			e++;
		} else if (s > 0) {
			s--;
		}
		replace(s, e, "", null);
		selectedIndex = Math.min(selectedIndex, count() - 1);
	}

	/** Adds a block with value after the selected one (at the end without a selection). */
	public final void insert(String value) {
		int at = selectedIndex < 0 ? text().length() : blockEnd(selectedIndex);
		replace(at, at, (at == 0 && text().length() == 0 ? "" : "\n") + value, null);
		selectedIndex = selectedIndex < 0 ? count() - 1 : selectedIndex + 1;
	}

	/** Renames block index to value. */
	public final void setText(int index, String value) {
		if (index >= 0 && index < count()) {
			replace(blockStart(index), blockEnd(index), value, null);
		}
	}

	/** Colours the text of the selected block. */
	public final void setColor(int color) {
		if (selectedIndex < 0 || selectedIndex >= count() || !(text() instanceof FiiSpannableStringBuilder)) {
			return;
		}
		SpanUtils.applyColor(editor.recorder, (FiiSpannableStringBuilder) text(), blockStart(selectedIndex), blockEnd(selectedIndex), color);
		NoteItem page = page();
		if (page != null) {
			SpanUtils.applyColor(null, page.text, toPage(page, blockStart(selectedIndex)), toPage(page, blockEnd(selectedIndex)), color);
		}
		editor.redraw();
	}

	/** Selects the whole text. */
	public final void selectAll() {
		editor.selectAll();
	}

	/** Leaves block selection. */
	public final void exitSelection() {
		clear();
	}
}
