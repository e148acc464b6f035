package com.selrara.fiinote.text;

import com.selrara.fiinote.editor.core.write.InkStroke;

/** A handwritten word as it sits in the text: its strokes, colour and placement style. */
public final class TextModel {
	public final InkStroke strokes;
	public final int color;
	public final int style;
	public final int indent;
	public final int bias;

	public TextModel(final InkStroke strokes, final int color, final int style, final int indent, final int bias) {
		this.strokes = strokes;
		this.color = color;
		this.style = style;
		this.indent = indent;
		this.bias = bias;
	}
}
