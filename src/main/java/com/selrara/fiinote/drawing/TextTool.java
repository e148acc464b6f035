package com.selrara.fiinote.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextPaint;

import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.pen.DrawableResolver;

/**
 * Text on the page (40). As a tool it only taps: its strokes are never kept, and the editor
 * hands the tap on to the item or link under it.
 */
public final class TextTool extends DrawableResolver {

	public TextTool() {
		super(40, 0xff000000, 1);
	}

	@Override
	public NoteItem createItem(final int color, final float[] buffer, final float scale) {
		return new BoxItem(type, color, 1 / scale);
	}

	@Override
	public boolean drawsOverlay() {
		return true;
	}

	/** A drag leaves no ink: only where the pen went is kept. */
	@Override
	public boolean addPoint(final NoteItem item, final boolean first, final float x, final float y, final short pressure,
			final android.graphics.Rect dirty, final Canvas canvas, final Path path, final float scale) {
		((BoxItem) item).addPoint(x, y, pressure);
		return true;
	}

	@Override
	public boolean finish(final NoteItem item, final boolean pending, final float x, final float y) {
		return false;
	}

	@Override
	public void draw(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final float zoom,
			final TextPaint textStyle, final NoteConfig pageInfo, final boolean nightMode, final int width, final boolean preview) {
		if (!(item instanceof TextItem))
			return;
		final TextItem t = (TextItem) item;
		if (t.text == null || t.text.length() == 0)
			return;
		final TextPaint tp = textStyle != null ? textStyle : C.state.textPaint;
		final Layout layout = t.createLayout(1, tp, 0, tp);
		canvas.save();
		canvas.concat(t.matrix);
		if (t.flipped) {
			canvas.translate(t.width, 0);
			canvas.scale(-1, 1);
		}
		final int old = tp.getColor();
		if (nightMode)
			tp.setColor(0xffe0e0e0);
		layout.draw(canvas);
		tp.setColor(old);
		canvas.restore();
	}

	/** The hit-test picture of a text item: its box filled with the index colour. */
	@Override
	public void drawItem(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final int index,
			final float scale) {
		if (!(item instanceof TextItem))
			return;
		final TextItem t = (TextItem) item;
		final Paint p = C.state.hitPaint;
		p.setColor(0xff000000 | (index & 0xffffff));
		p.setStyle(Paint.Style.FILL);
		canvas.save();
		canvas.concat(t.matrix);
		canvas.drawRect(0, 0, t.width, t.height, p);
		canvas.restore();
	}
}
