package com.selrara.fiinote.model;

import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.IOException;

/**
 * A block of text placed on the page (type 40), also used as the label of a box. matrix maps
 * the text's own coordinates (top-left at 0,0, in page units) onto the page.
 */
public final class TextItem extends NoteItem {
	public FiiSpannableStringBuilder text;
	public int width;
	public int height;
	public boolean fixedWidth;
	public boolean rtl;
	public boolean flipped;
	/** Width of the laid out text, used to mirror flipped text. */
	public float offsetX;
	private Layout layout;
	private float layoutScale;
	private final RectF tmp = new RectF();

	public TextItem(final FiiSpannableStringBuilder text) {
		super(40);
		this.text = text;
	}

	/** Lays the text out at the given scale with the paint's size times the page text size. */
	public final Layout createLayout(final float scale, final TextPaint textStyle, final int textSize, final Paint paint) {
		if (layout != null && layoutScale == scale && layout.getText() == text)
			return layout;
		final TextPaint p = textStyle != null ? new TextPaint(textStyle) : new TextPaint(paint);
		if (textSize > 0)
			p.setTextSize(textSize * AppSettings.density * scale / 2f);
		final int w = Math.max(1, (int) ((width > 0 ? width : 200 * AppSettings.density) * scale));
		final CharSequence t = text == null ? "" : text;
		layout = StaticLayout.Builder.obtain(t, 0, t.length(), p, w).build();
		layoutScale = scale;
		return layout;
	}

	/** The last layout made by createLayout, or null. */
	public final Layout getLayout() {
		return layout;
	}

	/** Takes the height and mirror offset from the current layout after width or text changed. */
	public final void updateSize() {
		if (layout != null && layoutScale != 0) {
			offsetX = layout.getWidth() / layoutScale;
			if (height <= 0)
				height = (int) (layout.getHeight() / layoutScale + 0.5f);
		} else {
			offsetX = width;
		}
	}

	/** Drops the cached layout after the text changed. */
	public final void updatePath() {
		layout = null;
		updateBounds();
	}

	@Override
	public final void updateBounds() {
		tmp.set(flipped ? -width : 0, 0, flipped ? 0 : width, height);
		matrix.mapRect(tmp);
		bounds.set(tmp);
	}

	@Override
	public final void moveBy(final float dx, final float dy) {
		matrix.postTranslate(dx, dy);
		updateBounds();
	}

	@Override
	public final NoteItem copy() {
		final TextItem c = new TextItem(text == null ? null : new FiiSpannableStringBuilder(text));
		c.width = width;
		c.height = height;
		c.fixedWidth = fixedWidth;
		c.rtl = rtl;
		c.flipped = flipped;
		c.offsetX = offsetX;
		c.matrix.set(matrix);
		c.linked = linked;
		c.bounds.set(bounds);
		return c;
	}

	@Override
	final void copyFrom(final NoteItem o) {
		final TextItem t = (TextItem) o;
		text = t.text;
		width = t.width;
		height = t.height;
		fixedWidth = t.fixedWidth;
		rtl = t.rtl;
		flipped = t.flipped;
		offsetX = t.offsetX;
		matrix.set(t.matrix);
		linked = t.linked;
		selected = t.selected;
		clipRect = t.clipRect;
		layout = null;
		bounds.set(t.bounds);
	}

	@Override
	public final void write(final TextWriter w, final float[] m) throws IOException {
		w.writeString(text == null ? null : text.toString());
		if (text != null)
			com.selrara.fiinote.storage.NoteItem.writeSpans(w, text);
		w.writeInt(width);
		w.writeInt(height);
		w.writeShort((fixedWidth ? 1 : 0) | (rtl ? 2 : 0) | (flipped ? 4 : 0) | (linked ? 8 : 0));
		matrix.getValues(m);
		for (int i = 0; i < 9; i++)
			w.writeFloat(m[i]);
	}

	@Override
	final void readBody(final int version, final TextReader r, final float[] m) throws IOException {
		final String s = r.readString();
		text = s == null ? null : new FiiSpannableStringBuilder(s);
		// the spans of the text came in with version 3
		if (text != null && version >= 3)
			com.selrara.fiinote.storage.NoteItem.readSpans(r, text);
		width = r.readInt();
		height = r.readInt();
		final int f = r.readShort();
		fixedWidth = (f & 1) != 0;
		rtl = (f & 2) != 0;
		flipped = (f & 4) != 0;
		linked = (f & 8) != 0;
		for (int i = 0; i < 9; i++)
			m[i] = r.readFloat();
		matrix.setValues(m);
	}
}
