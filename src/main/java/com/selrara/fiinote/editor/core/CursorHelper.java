package com.selrara.fiinote.editor.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.FiiAlignmentSpan;
import com.selrara.fiinote.text.FiiBoldSpan;
import com.selrara.fiinote.text.FiiHighlightSpan;
import com.selrara.fiinote.text.FiiItalicSpan;
import com.selrara.fiinote.text.FiiScaleSpan;
import com.selrara.fiinote.text.FiiStrikethroughSpan;
import com.selrara.fiinote.text.FiiUnderlineSpan;
import com.selrara.fiinote.text.NoteSpan;

/**
 * Text editing at the cursor of the editor (or of the text box being edited): inserting,
 * deleting, moving the cursor and formatting the selection. Edits go through the editable, so the
 * editor records them for undo; formatting is recorded as a span step.
 */
public final class CursorHelper {
	private final Editor editor;

	CursorHelper(Editor editor) {
		this.editor = editor;
	}

	/** The view that takes the text: the open text box, or the editor. */
	private FiiEditText target() {
		if (editor.host != null) {
			FiiEditText et = editor.host.getEditText();
			if (et != null) {
				return et;
			}
		}
		return editor;
	}

	private static int selStart(CharSequence t) {
		int s = Selection.getSelectionStart(t), e = Selection.getSelectionEnd(t);
		return Math.max(0, Math.min(s, e));
	}

	private static int selEnd(CharSequence t) {
		int s = Selection.getSelectionStart(t), e = Selection.getSelectionEnd(t);
		return Math.max(0, Math.max(s, e));
	}

	/**
	 * Puts text in place of the selection and the cursor after it. With keepStyle the typing
	 * style at the cursor carries over to it; with show the cursor is brought into view.
	 */
	public final void insertText(CharSequence text, boolean keepStyle, boolean show) {
		FiiEditText view = target();
		Editable e = view.getText();
		int s = selStart(e), end = selEnd(e);
		e.replace(s, end, text);
		Selection.setSelection(e, s + text.length());
		if (keepStyle && e instanceof FiiSpannableStringBuilder) {
			refreshSpans((FiiSpannableStringBuilder) e, s + text.length(), true);
		}
		if (show) {
			view.bringPointIntoView(s + text.length());
		}
		editor.invalidate();
	}

	/** Replaces start..end of the editor text with text (recorded for undo). */
	public final void replace(CharSequence text, int start, int end) {
		Editable e = editor.getText();
		start = Math.max(0, Math.min(start, e.length()));
		end = Math.max(start, Math.min(end, e.length()));
		if (editor.recorder != null && e instanceof FiiSpannableStringBuilder) {
			editor.recorder.onReplace(start, end - start, text.length(), (FiiSpannableStringBuilder) e, false);
		}
		SpanUtils.replace(editor.host, (FiiSpannableStringBuilder) e, start, end, text);
		Selection.setSelection(e, start + text.length());
		editor.invalidate();
	}

	/** Deletes count characters before the cursor, or the selection when there is one. */
	public final void deleteChars(int count) {
		FiiEditText view = target();
		Editable e = view.getText();
		int s = selStart(e), end = selEnd(e);
		if (end > s) {
			e.delete(s, end);
		} else if (s > 0) {
			e.delete(Math.max(0, s - count), s);
		}
		editor.invalidate();
	}

	public final void deleteSelection() {
		Editable e = target().getText();
		int s = selStart(e), end = selEnd(e);
		if (end > s) {
			e.delete(s, end);
			editor.invalidate();
		}
	}

	/** Puts the cursor at offset of content; with show the view is brought to it. */
	public final void placeCursor(Spannable content, int offset, boolean show) {
		offset = Math.max(0, Math.min(offset, content.length()));
		Selection.setSelection(content, offset);
		if (show) {
			// the view of content (editor or text box) scrolls to its cursor once laid out
			final FiiEditText view = target();
			final int at = offset;
			view.requestFocus();
			view.post(new Runnable() {
				@Override
				public void run() {
					view.bringPointIntoView(Math.min(at, view.length()));
				}
			});
		}
		editor.invalidate();
	}

	/** Hides the cursor popups and the keyboard. */
	public final void hide() {
		if (editor.popup != null) {
			editor.popup.dismiss();
		}
		InputMethodManager imm = (InputMethodManager) editor.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
		}
	}

	/**
	 * The text actions of the edit menu: copy (true) or cut (false) the selection to the
	 * clipboard; false when nothing is selected.
	 */
	public final boolean tryHandle(boolean copy) {
		FiiEditText view = target();
		Editable e = view.getText();
		int s = selStart(e), end = selEnd(e);
		if (end <= s) {
			return false;
		}
		ClipboardManager cm = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, e.subSequence(s, end)));
		if (!copy) {
			e.delete(s, end);
		}
		return true;
	}

	/** Sends the selected text to another app. */
	public final void shareSelection() {
		FiiEditText view = target();
		Editable e = view.getText();
		int s = selStart(e), end = selEnd(e);
		if (end <= s) {
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, e.subSequence(s, end).toString());
		view.getContext().startActivity(Intent.createChooser(send, view.getContext().getString(R.string.share_to)));
	}

	public final void commitComposing() {
		BaseInputConnection.removeComposingSpans(target().getText());
	}

	/**
	 * After typing at offset: empty style spans waiting at the cursor (set by the toggles) take
	 * the typed text and stop growing. With force every style span ending at offset stops there.
	 */
	public final void refreshSpans(FiiSpannableStringBuilder text, int offset, boolean force) {
		NoteSpan[] spans = text.getSpans(Math.max(0, offset - 1), offset, NoteSpan.class);
		for (NoteSpan span : spans) {
			int flags = text.getSpanFlags(span);
			if ((flags & Spanned.SPAN_POINT_MARK_MASK) == Spanned.SPAN_INCLUSIVE_INCLUSIVE
					&& (force || text.getSpanEnd(span) > text.getSpanStart(span))) {
				text.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
	}

	/**
	 * Whether an object (check box, icon, drawing) stands right before offset, or also right
	 * after it with both.
	 */
	public final boolean hasObjectAt(FiiSpannableStringBuilder text, int offset, boolean both) {
		for (int i = offset - 1; i <= (both ? offset : offset - 1); i++) {
			if (i >= 0 && i < text.length() && text.charAt(i) == '\ufffc'
					&& text.getSpans(i, i + 1, android.text.style.ReplacementSpan.class).length > 0) {
				return true;
			}
		}
		return false;
	}

	// ---- format of the selection

	/**
	 * Switches font style n (1, 3, 4) of the text typed next on, or off when it is on; returns
	 * whether it is on.
	 */
	public final boolean hasFontStyle(int n) {
		AppSettings.pageIndex = AppSettings.pageIndex == n ? 0 : n;
		return AppSettings.pageIndex == n;
	}

	/** The text cannot be changed here. */
	public final boolean isReadOnly() {
		return editor.host != null && editor.host.isReadOnly();
	}

	/** Nothing is typed yet (the hint shows). */
	public final boolean isPlaceholder() {
		return target().length() == 0;
	}

	/** Sets the selection to percent of the page text size. */
	public final void setZoom(int percent) {
		Editable e = target().getText();
		int s = selStart(e), end = selEnd(e);
		if (end > s && e instanceof FiiSpannableStringBuilder) {
			SpanUtils.scaleRange(editor.recorder, (FiiSpannableStringBuilder) e, s, end, percent / 100f);
			editor.invalidate();
		}
	}

	/**
	 * Aligns the paragraphs of the selection (one undo step) and makes alignment the one of the
	 * text typed next; returns whether anything changed.
	 */
	public final boolean setAlignment(Layout.Alignment alignment) {
		boolean changed = AppSettings.layoutAlignment != alignment;
		AppSettings.layoutAlignment = alignment;
		FiiEditText view = target();
		Editable e = view.getText();
		if (!(e instanceof FiiSpannableStringBuilder)) {
			return changed;
		}
		FiiSpannableStringBuilder text = (FiiSpannableStringBuilder) e;
		int s = selStart(text), end = selEnd(text);
		int ps = s == 0 ? 0 : android.text.TextUtils.lastIndexOf(text, '\n', s - 1) + 1;
		int pe = android.text.TextUtils.indexOf(text, '\n', end);
		pe = pe == -1 ? text.length() : pe + 1;
		FiiAlignmentSpan[] old = text.getSpans(ps, pe, FiiAlignmentSpan.class);
		if (old.length == 0 && alignment == Layout.Alignment.ALIGN_NORMAL) {
			return changed;
		}
		if (editor.recorder != null) {
			editor.recorder.recordReplace(ps, pe, text);
		}
		removeKind(text, ps, pe, FiiAlignmentSpan.class, null);
		if (alignment != Layout.Alignment.ALIGN_NORMAL && pe > ps) {
			text.setSpan(new FiiAlignmentSpan(alignment), ps, pe, Spanned.SPAN_PARAGRAPH);
		}
		editor.cache.setState(0);
		view.invalidate();
		editor.invalidate();
		return true;
	}

	// ---- formatting of the selection

	/**
	 * Sets or clears a style over the selection: when the whole selection already has it, it is
	 * taken away, otherwise set. With no selection the style waits at the cursor for the text
	 * typed next. Returns whether the style is on afterwards.
	 */
	private boolean toggle(Class<? extends NoteSpan> kind, NoteSpan span) {
		FiiEditText view = target();
		Editable e = view.getText();
		if (!(e instanceof FiiSpannableStringBuilder)) {
			return false;
		}
		FiiSpannableStringBuilder text = (FiiSpannableStringBuilder) e;
		int s = selStart(text), end = selEnd(text);
		if (end == s) {
			NoteSpan[] waiting = text.getSpans(s, s, kind);
			for (NoteSpan w : waiting) {
				if (text.getSpanStart(w) == s && text.getSpanEnd(w) == s) {
					text.removeSpan(w);
					if (same(w, span)) {
						return false;
					}
					continue;
				}
				// the style that took the text typed since stops at the cursor
				if (text.getSpanEnd(w) == s && same(w, span)) {
					text.setSpan(w, text.getSpanStart(w), s, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					return false;
				}
			}
			text.setSpan(span, s, s, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return true;
		}
		boolean has = covers(text, s, end, kind, span);
		if (editor.recorder != null) {
			editor.recorder.recordReplace(s, end, text);
		}
		removeKind(text, s, end, kind, span);
		if (!has) {
			text.setSpan(span, s, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		SpanUtils.fixSpans(editor.recorder, text, s, end, false);
		view.invalidate();
		editor.invalidate();
		return !has;
	}

	private static boolean same(NoteSpan a, NoteSpan b) {
		if (b == null) {
			return true;
		}
		if (a instanceof FiiScaleSpan && b instanceof FiiScaleSpan) {
			return ((FiiScaleSpan) a).script == ((FiiScaleSpan) b).script;
		}
		return true;
	}

	/** Whether every character of s..e has a span of kind like span. */
	private static boolean covers(Spanned text, int s, int e, Class<? extends NoteSpan> kind, NoteSpan like) {
		for (int i = s; i < e; i++) {
			boolean found = false;
			for (NoteSpan n : text.getSpans(i, i + 1, kind)) {
				if (same(n, like) && text.getSpanStart(n) <= i && text.getSpanEnd(n) > i) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/** Takes spans of kind out of s..e, keeping their parts outside it. */
	private static void removeKind(Spannable text, int s, int e, Class<? extends NoteSpan> kind, NoteSpan like) {
		for (NoteSpan n : text.getSpans(s, e, kind)) {
			if (like != null && !same(n, like)) {
				continue;
			}
			int a = text.getSpanStart(n), b = text.getSpanEnd(n), flags = text.getSpanFlags(n);
			if (b <= s || a >= e) {
				continue;
			}
			text.removeSpan(n);
			if (a < s) {
				text.setSpan(n, a, s, flags);
			}
			if (b > e) {
				text.setSpan(a < s ? n.copy() : n, e, b, flags);
			}
		}
	}

	public final boolean applyBold() {
		return toggle(FiiBoldSpan.class, new FiiBoldSpan());
	}

	public final boolean applyItalic() {
		return toggle(FiiItalicSpan.class, new FiiItalicSpan());
	}

	public final boolean applyUnderline() {
		return toggle(FiiUnderlineSpan.class, new FiiUnderlineSpan());
	}

	public final boolean applyHighlight() {
		return toggle(FiiHighlightSpan.class, new FiiHighlightSpan());
	}

	public final boolean toggleStrike() {
		return toggle(FiiStrikethroughSpan.class, new FiiStrikethroughSpan());
	}

	/** Superscript (1) or subscript (2); the other one is taken away. Returns whether it is on. */
	public final boolean setScript(int script) {
		Editable e = target().getText();
		int s = selStart(e), end = selEnd(e);
		boolean on = toggle(FiiScaleSpan.class, new FiiScaleSpan(script));
		if (end > s) {
			removeKind(e, s, end, FiiScaleSpan.class, new FiiScaleSpan(script == 1 ? 2 : 1));
		}
		return on;
	}

	/** Takes every style off the selection. */
	public final void clearStyle() {
		FiiEditText view = target();
		Editable e = view.getText();
		int s = selStart(e), end = selEnd(e);
		if (end <= s || !(e instanceof FiiSpannableStringBuilder)) {
			return;
		}
		SpanUtils.removeSpans(editor.recorder, (FiiSpannableStringBuilder) e, s, end, true);
		for (StyleSpan st : e.getSpans(s, end, StyleSpan.class)) {
			if (!(st instanceof NoteSpan) && st.getStyle() != Typeface.NORMAL) {
				e.removeSpan(st);
			}
		}
		view.invalidate();
		editor.invalidate();
	}

	/**
	 * Colours start..end of text; with clear a colour of 0 takes the colour away, and a colour
	 * without alpha (the colour popup's highlight swatch) is the highlighter, on the selection.
	 */
	public final void applyColor(FiiSpannableStringBuilder text, int start, int end, int color, boolean clear) {
		if (clear && color == 0) {
			SpanUtils.removeColor(editor.recorder, text, start, end);
		} else if (color >>> 24 == 0) {
			applyHighlight();
		} else {
			SpanUtils.applyColor(editor.recorder, text, start, end, color);
		}
		editor.invalidate();
	}
}
