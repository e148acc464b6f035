package com.selrara.fiinote.text;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * A span that marks a piece of the text as one object (a link, an inline drawing): it can be
 * selected, copied, cut and deleted as a whole from its context menu.
 */
public abstract class TextMarkerSpan extends CharacterStyle implements NoteSpan {
	/** Drawn pressed while a touch holds it. */
	public boolean pressed;

	@Override
	public void updateDrawState(TextPaint tp) {
		if (pressed) {
			tp.bgColor = 0x6028A1CF;
		}
	}

	public void setPressed(FiiSpannableStringBuilder text, boolean pressed) {
		this.pressed = pressed;
	}

	@Override
	public int getFlags() {
		return Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
	}

	public final void select(Context host, FiiSpannableStringBuilder text) {
		int start = text.getSpanStart(this);
		if (start >= 0) {
			Selection.setSelection(text, start, text.getSpanEnd(this));
		}
	}

	/**
	 * Puts the marked text on the clipboard; with cut it is then taken out of the text.
	 */
	public final void copy(Context host, FiiSpannableStringBuilder text, boolean cut) {
		int start = text.getSpanStart(this);
		if (start < 0) {
			return;
		}
		int end = text.getSpanEnd(this);
		ClipboardManager cm = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText(null, text.subSequence(start, end).toString()));
		}
		if (cut) {
			delete(host, text);
		}
	}

	/** Sends the marked text to another app. */
	public void share(Context host, FiiSpannableStringBuilder text, NoteItem note) {
		int start = text.getSpanStart(this);
		if (start < 0) {
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text.subSequence(start, text.getSpanEnd(this)).toString());
		host.startActivity(Intent.createChooser(send, null));
	}

	public final void delete(Context host, FiiSpannableStringBuilder text) {
		int start = text.getSpanStart(this);
		if (start < 0) {
			return;
		}
		int end = text.getSpanEnd(this);
		text.removeSpan(this);
		SpanUtils.replace((EditorHost) host, text, start, end, "");
	}
}
