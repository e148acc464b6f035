package com.selrara.fiinote.editor.core;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.inputmethod.BaseInputConnection;

import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.action.EditActionRecorder;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.ColorSpan;
import com.selrara.fiinote.text.FiiBackgroundSpan;
import com.selrara.fiinote.text.FiiBoldSpan;
import com.selrara.fiinote.text.FiiItalicSpan;
import com.selrara.fiinote.text.FiiScaleSpan;
import com.selrara.fiinote.text.FiiStrikethroughSpan;
import com.selrara.fiinote.text.FiiUnderlineSpan;
import com.selrara.fiinote.text.FiiSizeSpan;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.text.LayoutBlock;
import com.selrara.fiinote.text.NoteSpan;
import com.selrara.fiinote.text.ObjectSpan;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * Helpers for the spanned text of notes: building styled strings, copying and replacing ranges
 * with their spans, formatting ranges (recorded for undo), tags and taps on spans.
 */
public final class SpanUtils {

	/**
	 * Above 0 while replace (or a FiiEditText's setText) runs: the editors do not record those
	 * changes themselves.
	 */
	public static int replacing;

	/** Span kind of applySpan: a link (the value is its data). */
	public static final int KIND_LINK = 1;
	/** Span kind of applySpan: a field (time, tag name) on a background; the value is its strength 0..1. */
	public static final int KIND_FIELD = 70;

	// ---- builders

	public static FiiSpannableStringBuilder withSpan(CharSequence text, Object span) {
		FiiSpannableStringBuilder b = new FiiSpannableStringBuilder(text);
		if (b.length() > 0) {
			b.setSpan(span, 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return b;
	}

	public static FiiSpannableStringBuilder colored(CharSequence text, int color) {
		return withSpan(text, new ForegroundColorSpan(color));
	}

	public static FiiSpannableStringBuilder strong(CharSequence text) {
		return withSpan(text, new StyleSpan(Typeface.BOLD));
	}

	/** Text set off from the bold heading: italic and a little smaller. */
	public static FiiSpannableStringBuilder styled(CharSequence text) {
		FiiSpannableStringBuilder b = withSpan(text, new StyleSpan(Typeface.ITALIC));
		if (b.length() > 0) {
			b.setSpan(new RelativeSizeSpan(0.9f), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return b;
	}

	/** Text drawn as a link: the link colour, underlined. */
	public static FiiSpannableStringBuilder linkSpan(CharSequence text) {
		FiiSpannableStringBuilder b = colored(text, AppSettings.load(null).linkColor);
		if (b.length() > 0) {
			b.setSpan(new UnderlineSpan(), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return b;
	}

	/** A hint: grey and smaller. */
	public static FiiSpannableStringBuilder hintSpan(CharSequence text) {
		FiiSpannableStringBuilder b = colored(text, Color.GRAY);
		if (b.length() > 0) {
			b.setSpan(new RelativeSizeSpan(0.8f), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return b;
	}

	public static SpannableStringBuilder toSpannable(CharSequence text) {
		return text == null ? new SpannableStringBuilder() : new SpannableStringBuilder(text);
	}

	/**
	 * Sets a span of kind over start..end: KIND_LINK makes a link of type 1 with value as its data
	 * (a "0_<name>" tag), KIND_FIELD a background whose strength is value (0 the plain field
	 * background, 1 the link colour).
	 */
	public static void applySpan(Spanned text, int start, int end, int kind, Object value) {
		if (end <= start || !(text instanceof android.text.Spannable)) {
			return;
		}
		android.text.Spannable s = (android.text.Spannable) text;
		if (kind == KIND_LINK) {
			s.setSpan(new LinkInfo(1, value, 6), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (kind == KIND_FIELD) {
			float strength = value instanceof Number ? ((Number) value).floatValue() : 0f;
			int alpha = 0x30 + (int) (0x50 * Math.max(0f, Math.min(1f, strength)));
			int rgb = strength > 0 ? (AppSettings.load(null).linkColor & 0xFFFFFF) : 0x808080;
			s.setSpan(new FiiBackgroundSpan((alpha << 24) | rgb), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	// ---- copying and replacing

	/**
	 * A copy of start..end of src with copies of its note spans, cut to the range. bookId and
	 * pageId name the page the text comes from (null for the open page); a nonzero scale scales
	 * the text sizes of the copy.
	 */
	public static FiiSpannableStringBuilder copyRange(Spanned src, int start, int end, Object bookId, Object pageId, float scale) {
		start = Math.max(0, Math.min(start, src.length()));
		end = Math.max(start, Math.min(end, src.length()));
		FiiSpannableStringBuilder out = new FiiSpannableStringBuilder(src.subSequence(start, end).toString());
		if (src instanceof FiiSpannableStringBuilder) {
			out.setLineHeight(((FiiSpannableStringBuilder) src).getLineHeight());
		}
		NoteSpan[] spans = src.getSpans(start, end, NoteSpan.class);
		for (NoteSpan span : spans) {
			int s = Math.max(src.getSpanStart(span), start) - start;
			int e = Math.min(src.getSpanEnd(span), end) - start;
			if (e < s || (e == s && (span.getFlags() & Spanned.SPAN_POINT_MARK_MASK) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)) {
				continue;
			}
			NoteSpan copy = span.copy();
			if (scale != 0 && scale != 1 && copy instanceof FiiSizeSpan) {
				copy = new FiiSizeSpan(((FiiSizeSpan) copy).getSizeChange() * scale);
			}
			out.setSpan(copy, s, e, span.getFlags());
		}
		// handwritten words are kept too (their strokes are not changed once placed)
		for (LayoutBlock b : src.getSpans(start, end, LayoutBlock.class))
			out.setSpan(b, Math.max(src.getSpanStart(b), start) - start, Math.min(src.getSpanEnd(b), end) - start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return out;
	}

	/**
	 * copyRange for plain use: with checks, check boxes become "[ ]" or "[x]"; with dropObjects,
	 * other object characters (icons, drawings) are left out.
	 */
	public static FiiSpannableStringBuilder extract(Spanned src, int start, int end, Object bookId, Object pageId, float scale, boolean checks, boolean dropObjects) {
		FiiSpannableStringBuilder out = copyRange(src, start, end, bookId, pageId, scale);
		for (int i = out.length() - 1; i >= 0; i--) {
			if (out.charAt(i) != '\ufffc') {
				continue;
			}
			ObjectSpan[] boxes = out.getSpans(i, i + 1, ObjectSpan.class);
			if (checks && boxes.length > 0) {
				out.removeSpan(boxes[0]);
				out.replace(i, i + 1, boxes[0].isChecked() ? "[x]" : "[ ]");
			} else if (dropObjects && boxes.length == 0) {
				out.delete(i, i + 1);
			}
		}
		return out;
	}

	/**
	 * Replaces start..end of text with newText, keeping newText's spans, and marks the text
	 * changed. The host's recorder is told about text edits by the editor's watcher.
	 */
	public static void replace(EditorHost host, SpannableStringBuilder text, int start, int end, CharSequence newText) {
		start = Math.max(0, Math.min(start, text.length()));
		end = Math.max(start, Math.min(end, text.length()));
		// the replaced text's own spans go with it, also one over exactly start..end, which the
		// builder would stretch over newText (an undone link stayed a link)
		if (newText instanceof Spanned && newText.length() > 0) {
			for (NoteSpan span : text.getSpans(start, end, NoteSpan.class)) {
				if (text.getSpanStart(span) >= start && text.getSpanEnd(span) <= end && text.getSpanStart(span) < text.getSpanEnd(span)) {
					text.removeSpan(span);
				}
			}
		}
		replacing++;
		try {
			text.replace(start, end, newText);
		} finally {
			replacing--;
		}
		if (AppSettings.currentNote != null) {
			AppSettings.currentNote.changed = true;
		}
	}

	/**
	 * Takes the note spans out of start..end; spans reaching past the range keep their parts
	 * outside it when split is set, and are dropped whole otherwise.
	 */
	public static void removeSpans(EditActionRecorder recorder, android.text.Spannable text, int start, int end, boolean split) {
		removeSpans(recorder, text, start, end, split, NoteSpan.class);
	}

	private static void removeSpans(EditActionRecorder recorder, android.text.Spannable text, int start, int end, boolean split, Class<?> kind) {
		if (recorder != null && text instanceof FiiSpannableStringBuilder) {
			recorder.recordReplace(start, end, (FiiSpannableStringBuilder) text);
		}
		Object[] spans = text.getSpans(start, end, kind);
		for (Object span : spans) {
			// check boxes are no style; paragraph spans (alignment, quote) go only with their whole paragraph
			if (!(span instanceof NoteSpan) || span instanceof ObjectSpan) {
				continue;
			}
			int s = text.getSpanStart(span);
			int e = text.getSpanEnd(span);
			int flags = text.getSpanFlags(span);
			if (flags == Spanned.SPAN_PARAGRAPH && (s < start || e > end)) {
				continue;
			}
			if (e <= start || s >= end) {
				if (!(s == e && s >= start && s <= end)) {
					continue;
				}
			}
			text.removeSpan(span);
			if (split) {
				if (s < start) {
					text.setSpan(span, s, start, flags);
				}
				if (e > end) {
					text.setSpan(s < start ? ((NoteSpan) span).copy() : span, end, e, flags);
				}
			}
		}
	}

	/**
	 * After start..end was inserted: drops the note spans left empty, and with trimNew the
	 * colour spans that leaked into the new text from its left.
	 */
	public static void fixSpans(EditActionRecorder recorder, android.text.Spannable text, int start, int end, boolean trimNew) {
		NoteSpan[] spans = text.getSpans(0, text.length(), NoteSpan.class);
		for (NoteSpan span : spans) {
			int s = text.getSpanStart(span);
			int e = text.getSpanEnd(span);
			if (e <= s && !(span instanceof ObjectSpan)) {
				text.removeSpan(span);
			} else if (trimNew && span instanceof ColorSpan && s < start && e > start && e <= end) {
				text.setSpan(span, s, start, span.getFlags());
			}
		}
	}

	// ---- formatting

	/**
	 * Gives typed text start..end the style the font menu set for the next text (AppSettings
	 * styleBold, styleItalic, styleUnderline, styleStrike, scrollOffset 1 superscript or 2
	 * subscript, zoomPercent): a span of that style ending at start grows over it, else a new one.
	 */
	public static void applyPendingStyle(android.text.Spannable text, int start, int end) {
		if (AppSettings.styleBold) {
			pend(text, start, end, new FiiBoldSpan());
		}
		if (AppSettings.styleItalic) {
			pend(text, start, end, new FiiItalicSpan());
		}
		if (AppSettings.styleUnderline) {
			pend(text, start, end, new FiiUnderlineSpan());
		}
		if (AppSettings.styleStrike) {
			pend(text, start, end, new FiiStrikethroughSpan());
		}
		if (AppSettings.scrollOffset != 0) {
			pend(text, start, end, new FiiScaleSpan(AppSettings.scrollOffset));
		}
		if (AppSettings.zoomPercent != 100) {
			pend(text, start, end, new FiiSizeSpan(AppSettings.zoomPercent / 100f));
		}
	}

	private static void pend(android.text.Spannable text, int start, int end, NoteSpan span) {
		for (NoteSpan n : text.getSpans(start, start, span.getClass())) {
			if (n instanceof FiiScaleSpan && ((FiiScaleSpan) n).script != ((FiiScaleSpan) span).script
					|| n instanceof FiiSizeSpan && ((FiiSizeSpan) n).getSizeChange() != ((FiiSizeSpan) span).getSizeChange()) {
				continue;
			}
			int s = text.getSpanStart(n), e = text.getSpanEnd(n);
			if (s <= start && e >= end) {
				return;
			}
			if (e == start) {
				text.setSpan(n, s, end, text.getSpanFlags(n));
				return;
			}
		}
		text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public static void applyColor(EditActionRecorder recorder, FiiSpannableStringBuilder text, int start, int end, int color) {
		if (end <= start) {
			return;
		}
		removeSpans(recorder, text, start, end, true, ColorSpan.class);
		text.setSpan(new ColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	}

	public static void removeColor(EditActionRecorder recorder, FiiSpannableStringBuilder text, int start, int end) {
		if (end <= start) {
			return;
		}
		removeSpans(recorder, text, start, end, true, ColorSpan.class);
	}

	/** Sets start..end to scale times the page text size (1 takes the size span away). */
	public static void scaleRange(EditActionRecorder recorder, FiiSpannableStringBuilder text, int start, int end, float scale) {
		if (end <= start) {
			return;
		}
		removeSpans(recorder, text, start, end, true, FiiSizeSpan.class);
		if (scale != 1) {
			text.setSpan(new FiiSizeSpan(scale), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
	}

	// ---- cleaning

	/** Takes blank characters off both ends. */
	public static void trimText(SpannableStringBuilder text) {
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		text.delete(end, text.length());
		int start = 0;
		while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
			start++;
		}
		text.delete(0, start);
	}

	/**
	 * Takes out what only the editor uses: the composing marks of the keyboard and spans left
	 * empty.
	 */
	public static void clean(SpannableStringBuilder text) {
		BaseInputConnection.removeComposingSpans(text);
		NoteSpan[] spans = text.getSpans(0, text.length(), NoteSpan.class);
		for (NoteSpan span : spans) {
			if (text.getSpanEnd(span) <= text.getSpanStart(span)) {
				text.removeSpan(span);
			}
		}
	}

	/**
	 * Makes text fit for sending as plain or HTML text: check boxes become "[ ]"/"[x]", other
	 * object characters (icons, drawings) are removed, then clean.
	 */
	public static void cleanForExport(SpannableStringBuilder text) {
		for (int i = text.length() - 1; i >= 0; i--) {
			if (text.charAt(i) != '\ufffc') {
				continue;
			}
			ObjectSpan[] boxes = text.getSpans(i, i + 1, ObjectSpan.class);
			if (boxes.length > 0) {
				text.removeSpan(boxes[0]);
				text.replace(i, i + 1, boxes[0].isChecked() ? "[x]" : "[ ]");
			} else {
				text.delete(i, i + 1);
			}
		}
		ReplacementSpan[] objects = text.getSpans(0, text.length(), ReplacementSpan.class);
		for (ReplacementSpan r : objects) {
			text.removeSpan(r);
		}
		LineSpan[] drawings = text.getSpans(0, text.length(), LineSpan.class);
		for (LineSpan l : drawings) {
			text.removeSpan(l);
		}
		clean(text);
	}

	/**
	 * The code of the last character at or before index that is not blank, or -1 when there is
	 * none.
	 */
	public static int lastCharCode(SpannableStringBuilder text, int index) {
		for (int i = Math.min(index, text.length() - 1); i >= 0; i--) {
			char c = text.charAt(i);
			if (!Character.isWhitespace(c)) {
				return c;
			}
		}
		return -1;
	}

	// ---- tags

	/**
	 * Start of the text after the tags (type 1 links) and blanks that begin it, or -1 when there is
	 * none. The calculator's lines and a sheet's tags go from there.
	 */
	public static int findTagStart(Spanned text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\t' || c == '\n') {
				continue;
			}
			int end = i;
			for (LinkInfo l : text.getSpans(i, i + 1, LinkInfo.class)) {
				if (l.linkType == 1) {
					end = Math.max(end, text.getSpanEnd(l));
				}
			}
			if (end == i) {
				return i;
			}
			i = end - 1;
		}
		return -1;
	}

	/**
	 * Start of the run of tags (type 1 links, blanks between them) that ends the range from..to
	 * (inclusive), or -1 when the range does not end in a tag.
	 */
	public static int findTagStartIn(Spanned text, int from, int to) {
		int result = -1;
		int i = Math.min(to, text.length() - 1);
		while (i >= from) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\t' || c == '\n') {
				i--;
				continue;
			}
			LinkInfo tag = null;
			for (LinkInfo l : text.getSpans(i, i + 1, LinkInfo.class)) {
				if (l.linkType == 1) {
					tag = l;
				}
			}
			if (tag == null) {
				break;
			}
			int s = text.getSpanStart(tag);
			if (s < from) {
				break;
			}
			result = s;
			i = s - 1;
		}
		return result;
	}

	// ---- taps

	/**
	 * A tap on the character at offset: a check box there is toggled. Returns whether the tap was
	 * used.
	 */
	public static boolean handleClick(FiiEditText view, int offset) {
		CharSequence t = view.getText();
		if (!(t instanceof Spanned) || offset < 0) {
			return false;
		}
		Spanned text = (Spanned) t;
		for (int i = offset; i >= Math.max(0, offset - 1); i--) {
			if (i < text.length() && text.charAt(i) == '\ufffc') {
				ObjectSpan[] boxes = text.getSpans(i, i + 1, ObjectSpan.class);
				if (boxes.length > 0) {
					boxes[0].activate(view);
					if (AppSettings.currentNote != null) {
						AppSettings.currentNote.changed = true;
					}
					return true;
				}
			}
		}
		return false;
	}

	/** The drawing over the lines at x, y (layout coordinates), or null. */
	public static LineSpan findLineSpan(FiiEditText view, Spanned text, float x, float y, boolean loose, float scale) {
		Layout layout = view.getLayout();
		if (layout == null || !(text instanceof android.text.Spannable)) {
			return null;
		}
		LineSpan[] spans = text.getSpans(0, text.length(), LineSpan.class);
		for (int i = spans.length - 1; i >= 0; i--) {
			if (spans[i].contains((android.text.Spannable) text, layout, x, y, loose, scale)) {
				return spans[i];
			}
		}
		return null;
	}

	/** A tap on a drawing over the lines opens its menu. */
	public static boolean handleTapAtPoint(FiiEditText view, float x, float y, boolean loose, float scale) {
		LineSpan span = findLineSpan(view, (Spanned) view.getText(), x, y, loose, scale);
		if (span == null || !(view.getContext() instanceof FiiNote)) {
			return false;
		}
		span.show((FiiNote) view.getContext());
		return true;
	}

	public static boolean isLinkInText(FiiEditText view, CharSequence text, int offset) {
		if (!(text instanceof Spanned) || offset < 0 || offset > text.length()) {
			return false;
		}
		return ((Spanned) text).getSpans(offset, offset, LinkInfo.class).length > 0;
	}
}
