package com.selrara.fiinote.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.resources.AssetLoader;

import java.io.File;

/** The page's background picture (a file or a paper from the assets) and its size in pixels. */
public final class PageStyle {
	public String imageName;
	public int width, height;
	private Bitmap bitmap;
	private String loadedName;
	private final Rect dst = new Rect();

	private Bitmap getBitmap() {
		if (imageName == null)
			return null;
		if (!imageName.equals(loadedName)) {
			loadedName = imageName;
			bitmap = new File(imageName).exists() ? BitmapFactory.decodeFile(imageName) : AssetLoader.instance.getBitmap(imageName);
		}
		return bitmap;
	}

	/** Draws the picture over the page's size; without one, the page in the paper colour. */
	public final void draw(final Context context, final Canvas canvas, final TextPaint textStyle, final int pageInfo, final Constants C,
			final boolean nightMode, final boolean preview) {
		dst.set(0, 0, width, height);
		final Bitmap b = getBitmap();
		if (b != null) {
			canvas.drawBitmap(b, null, dst, C.state.bitmapPaint);
		} else {
			final Paint p = C.state.paint;
			final int old = p.getColor();
			p.setColor(nightMode ? 0xff202020 : pageInfo == 0 ? 0xffffffff : pageInfo | 0xff000000);
			canvas.drawRect(dst, p);
			p.setColor(old);
		}
	}
}
