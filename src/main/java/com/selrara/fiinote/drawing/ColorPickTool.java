package com.selrara.fiinote.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;

/** The eyedropper: reads the colour under the pen from the page bitmap and shows it. */
public final class ColorPickTool extends DrawableResolver {
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int picked;
	private boolean hasPick;
	private float pickX, pickY;

	public ColorPickTool() {
		super(-2, 0, 1);
		ring.setStyle(Paint.Style.STROKE);
	}

	@Override
	public boolean drawsOverlay() {
		return true;
	}

	@Override
	public NoteItem createItem(final int color, final float[] buffer, final float scale) {
		return new BoxItem(type, color, 1);
	}

	@Override
	public boolean finish(final NoteItem item, final boolean pending, final float x, final float y) {
		return false;
	}

	/** Takes the colour of the bitmap pixel at (x, y) (view pixels). */
	public void pick(final FiiNote host, final Bitmap bitmap, final float x, final float y) {
		if (bitmap == null)
			return;
		final int px = Math.max(0, Math.min(bitmap.getWidth() - 1, (int) x));
		final int py = Math.max(0, Math.min(bitmap.getHeight() - 1, (int) y));
		picked = bitmap.getPixel(px, py) | 0xff000000;
		hasPick = true;
		pickX = x;
		pickY = y;
	}

	public int getPickedColor() {
		return picked;
	}

	public void clear() {
		hasPick = false;
		picked = 0;
	}

	/** Draws the page bitmap and a ring in the picked colour around the pen. */
	public void draw(final Canvas canvas, final Bitmap bitmap) {
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, null);
		if (!hasPick)
			return;
		final float r = 24 * AppSettings.density;
		ring.setStrokeWidth(8 * AppSettings.density);
		ring.setColor(picked);
		canvas.drawCircle(pickX, pickY - r * 2, r, ring);
	}

	/** A swatch of the picked colour for the pick prompt, or null when nothing was picked. */
	public SpannableStringBuilder buildPreview(final FiiNote host, final int color) {
		if (!hasPick)
			return null;
		final SpannableStringBuilder ssb = new SpannableStringBuilder("\u3000\u3000 #" + String.format("%06X", color & 0xffffff));
		ssb.setSpan(new BackgroundColorSpan(color), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}
}
