package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.selrara.fiinote.storage.StoragePaths;

import java.io.File;

/**
 * Paints a page or screen background: either a theme's colours (a paper colour with lighter
 * bands), or a template's picture, stretched (kind 1) or tiled (other kinds).
 */
public final class BackgroundRenderer {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();
	private Bitmap picture;
	private int kind;
	private int color = 0xffffffff, altColor = 0xfff4f4f4, lineColor;
	private int band;

	/** Colours of a theme; size (the smaller screen side) sets the band height. */
	public final void setup(final Context context, final int bgColor, final int bgAltColor, final int textColor, final int size,
			final boolean dark) {
		release();
		kind = 0;
		color = bgColor;
		altColor = bgAltColor;
		lineColor = dark ? (textColor & 0xffffff) | 0x20000000 : 0;
		band = Math.max(1, size / 12);
	}

	/**
	 * The picture of the template name (id is the picture's file name when known), scaled so the
	 * smaller side of what is drawn fits size pixels.
	 */
	public final void init(final Context context, final int kind, final String name, final String id, final int size, final boolean dark) {
		release();
		this.kind = kind;
		color = dark ? 0xff202020 : 0xffffffff;
		altColor = color;
		band = Math.max(1, size / 12);
		if (name == null)
			return;
		final File dir = new File(StoragePaths.getTemplatePath() + name);
		File f = id == null ? null : new File(dir, id);
		if (f == null || !f.isFile()) {
			f = null;
			final File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length && f == null; i++) {
				final String n = files[i].getName().toLowerCase();
				if (n.endsWith(".jpg") || n.endsWith(".png"))
					f = files[i];
			}
		}
		if (f == null)
			return;
		final BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		int sample = 1;
		while (Math.min(o.outWidth, o.outHeight) / (sample * 2) >= size && size > 0)
			sample *= 2;
		o.inJustDecodeBounds = false;
		o.inSampleSize = sample;
		picture = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
	}

	public final void draw(final Canvas canvas, final int width, final int height) {
		canvas.drawColor(color);
		if (picture != null) {
			dst.set(0, 0, width, height);
			if (kind == 1) {
				paint.setShader(null);
				canvas.drawBitmap(picture, null, dst, paint);
			} else {
				paint.setShader(new BitmapShader(picture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				canvas.drawRect(dst, paint);
				paint.setShader(null);
			}
			return;
		}
		if (altColor != color) {
			paint.setColor(altColor);
			for (int y = band; y < height; y += band * 2)
				canvas.drawRect(0, y, width, Math.min(height, y + band), paint);
		}
		if (lineColor != 0) {
			paint.setColor(lineColor);
			for (int y = band; y < height; y += band)
				canvas.drawLine(0, y, width, y, paint);
		}
	}

	public final void release() {
		if (picture != null) {
			picture.recycle();
			picture = null;
		}
	}
}
