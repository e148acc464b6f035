package com.selrara.fiinote.editor.action;

import android.text.Spanned;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.NoteSpan;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * A formatting step over start..end: holds copies of the NoteSpans the range had, with their
 * offsets relative to start. Undo and redo both swap the held spans with the ones in the text.
 */
public final class SpanAction extends TextAction2 {
	public final int start;
	public final int end;
	private NoteSpan[] spans;
	private int[] starts;
	private int[] ends;

	public SpanAction(int type, NoteItem item, NoteSpan[] spans, int[] starts, int[] ends, int start, int end) {
		super(3, type, item);
		this.spans = spans;
		this.starts = starts;
		this.ends = ends;
		this.start = start;
		this.end = end;
	}

	@Override
	protected final void applyEdit(EditorHost host, FiiSpannableStringBuilder ssb) {
		swap(ssb);
	}

	@Override
	protected final void applyChange(EditorHost host, FiiSpannableStringBuilder ssb) {
		swap(ssb);
	}

	private void swap(FiiSpannableStringBuilder ssb) {
		int s = Math.min(start, ssb.length());
		int e = Math.min(end, ssb.length());
		NoteSpan[] now = ssb.getSpans(s, e, NoteSpan.class);
		int[] nowStarts = new int[now.length];
		int[] nowEnds = new int[now.length];
		// Paragraph spans (alignment, quote) can only stand on whole paragraphs: a step over part
		// of one leaves them as they are.
		boolean whole = (s == 0 || ssb.charAt(s - 1) == '\n') && (e == ssb.length() || ssb.charAt(e - 1) == '\n');
		for (int i = 0; i < now.length; i++) {
			if (!whole && now[i].getFlags() == Spanned.SPAN_PARAGRAPH) {
				now[i] = null;
				continue;
			}
			int spanStart = ssb.getSpanStart(now[i]);
			int spanEnd = ssb.getSpanEnd(now[i]);
			nowStarts[i] = Math.max(spanStart, s) - s;
			nowEnds[i] = Math.min(spanEnd, e) - s;
			NoteSpan copy = now[i].copy();
			// The parts of a span outside the range stay in the text.
			ssb.removeSpan(now[i]);
			if (spanStart < s) {
				ssb.setSpan(now[i], spanStart, s, now[i].getFlags());
			}
			if (spanEnd > e) {
				ssb.setSpan(spanStart < s ? now[i].copy() : now[i], e, spanEnd, now[i].getFlags());
			}
			now[i] = copy;
		}
		for (int i = 0; i < spans.length; i++) {
			int a = s + starts[i];
			int b = Math.min(s + ends[i], e);
			if (b > a && spans[i] != null && (whole || spans[i].getFlags() != Spanned.SPAN_PARAGRAPH)) {
				ssb.setSpan(spans[i], a, b, spans[i].getFlags());
			}
		}
		spans = now;
		starts = nowStarts;
		ends = nowEnds;
	}
}
