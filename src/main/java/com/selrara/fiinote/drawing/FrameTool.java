package com.selrara.fiinote.drawing;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextBoxState;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;

/** Draws text frames: a rectangle spanned by the pen, numbered in page order. */
public final class FrameTool extends DrawableResolver {
	public final TextBoxState frame = new TextBoxState();
	private float startX, startY;
	private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FrameTool() {
		super(-3, 0xff3399ff, 1);
		line.setStyle(Paint.Style.STROKE);
		line.setColor(0xff3399ff);
		line.setPathEffect(new DashPathEffect(new float[] { 6, 4 }, 0));
		label.setColor(0xff3399ff);
	}

	@Override
	public NoteItem createItem(final int color, final float[] buffer, final float scale) {
		return new BoxItem(type, color, 1);
	}

	public void begin(final float x, final float y) {
		startX = x;
		startY = y;
		frame.text = null;
		frame.visible = true;
		frame.bounds.set(x, y, x, y);
	}

	public void move(final float x, final float y) {
		frame.bounds.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
	}

	/** Ends the frame; true when it is big enough (20 dp each way) to keep. */
	public boolean end(final float x, final float y) {
		move(x, y);
		final float min = 20 * AppSettings.density;
		return frame.bounds.width() >= min && frame.bounds.height() >= min;
	}

	/** Draws the frame dashed, with its number (index + 1) at the top left unless index < 0. */
	public void drawFrame(final Canvas canvas, final TextBoxState box, final int index) {
		line.setStrokeWidth(AppSettings.density);
		canvas.drawRect(box.bounds, line);
		if (index >= 0) {
			label.setTextSize(12 * AppSettings.density);
			canvas.drawText(String.valueOf(index + 1), box.bounds.left + 2 * AppSettings.density, box.bounds.top - 2 * AppSettings.density, label);
		}
	}
}
