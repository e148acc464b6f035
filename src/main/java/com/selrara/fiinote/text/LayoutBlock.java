package com.selrara.fiinote.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.selrara.fiinote.editor.core.write.InkStroke;

/**
 * A handwritten word placed in the text as one character; blocks made together are chained
 * through next until they are inserted.
 */
public final class LayoutBlock extends ReplacementSpan {
	public final TextModel model;
	public LayoutBlock next;

	public LayoutBlock(final TextModel model) {
		this.model = model;
	}

	/** Rebuilds a block saved with encode(). */
	public LayoutBlock(final String saved) {
		final String[] f = saved.split(";", 5);
		model = new TextModel(InkStroke.decode(f[4]), Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
				Integer.parseInt(f[3]));
	}

	/** The block as text: colour, style, indent, bias and the glyph's strokes. */
	public final String encode() {
		return model.color + ";" + model.style + ";" + model.indent + ";" + model.bias + ";" + model.strokes.encode();
	}

	@Override
	public int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
		if (fm != null) {
			fm.ascent = fm.top = (int) (model.strokes.getHeight() - 0.5f);
			fm.descent = fm.bottom = (int) (model.strokes.getDepth() + 0.5f);
		}
		return model.strokes.getSize() + model.indent;
	}

	@Override
	public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y,
			final int bottom, final Paint paint) {
		model.strokes.draw(canvas, x + model.indent, y + model.bias, model.color, false, 1, false, 0, 0);
	}
}
