package com.selrara.fiinote.model;

import android.content.Context;
import android.graphics.Canvas;

import com.selrara.fiinote.util.TextWriter;

import java.io.IOException;

/**
 * The frames of a page in order. A frame holding text stays last: a frame added while it is
 * there goes in before it.
 */
public final class PageBounds {
	public TextBoxState[] boxes = new TextBoxState[4];
	public int count;
	public float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

	/** Adds the frame at the end when append is set, else just before the last frame. */
	public final void add(final TextBoxState state, final boolean append) {
		if (count == boxes.length) {
			final TextBoxState[] n = new TextBoxState[count * 2];
			System.arraycopy(boxes, 0, n, 0, count);
			boxes = n;
		}
		if (append || count == 0) {
			boxes[count] = state;
		} else {
			boxes[count] = boxes[count - 1];
			boxes[count - 1] = state;
		}
		count++;
		if (state.bounds.right > maxX)
			maxX = state.bounds.right;
		if (state.bounds.bottom > maxY)
			maxY = state.bounds.bottom;
	}

	public final void removeAt(final int index) {
		System.arraycopy(boxes, index + 1, boxes, index, count - index - 1);
		boxes[--count] = null;
		maxX = maxY = -Float.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			maxX = Math.max(maxX, boxes[i].bounds.right);
			maxY = Math.max(maxY, boxes[i].bounds.bottom);
		}
	}

	/** The frame containing the page point, the topmost (last) first, or null. */
	public final TextBoxState boxAt(final float x, final float y) {
		for (int i = count - 1; i >= 0; i--)
			if (boxes[i].bounds.contains(x, y))
				return boxes[i];
		return null;
	}

	/** Draws the visible frames, each with its number. */
	public final void draw(final Context context, final Canvas canvas) {
		for (int i = 0; i < count; i++)
			if (boxes[i].visible)
				ItemKinds.frameTool.drawFrame(canvas, boxes[i], boxes[i].text == null ? i : -1);
	}

	/** Draws every frame as the frame tool shows them while it is active. */
	public final void drawSelected(final Context context, final Canvas canvas, final float scale) {
		for (int i = 0; i < count; i++)
			ItemKinds.frameTool.drawFrame(canvas, boxes[i], i);
	}

	final void write(final TextWriter w) throws IOException {
		for (int i = 0; i < count; i++)
			boxes[i].write(w);
	}
}
