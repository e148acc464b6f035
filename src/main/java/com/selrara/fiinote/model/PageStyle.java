package com.selrara.fiinote.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.resources.AssetLoader;

import java.io.File;

/** The page's background picture (a file or a paper from the assets) and its size in pixels. */
public final class PageStyle {
	public String imageName;
	/** The folder of the note the layer was read from; a bare image name lies there. */
	public String dir;
	public int width, height;
	private Bitmap bitmap;
	private String loadedName;
	private final Rect dst = new Rect();

	private Bitmap getBitmap() {
		if (imageName == null)
			return null;
		if (!imageName.equals(loadedName)) {
			loadedName = imageName;
			final File f = imageName.indexOf('/') == -1 && dir != null ? new File(dir, imageName) : new File(imageName);
			bitmap = f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : AssetLoader.instance.getBitmap(imageName);
		}
		return bitmap;
	}

	/** The picture is a file of its own (a page picture that can be cropped), not a paper from the assets. */
	public final boolean isFile() {
		if (imageName == null)
			return false;
		return (imageName.indexOf('/') == -1 && dir != null ? new File(dir, imageName) : new File(imageName)).exists();
	}

	/**
	 * Draws the picture over the page's size. Without one, off screen (exports, thumbnails) the
	 * page is filled with the paper colour; on screen the editor has painted the paper already.
	 */
	public final void draw(final Context context, final Canvas canvas, final TextPaint textStyle, final NoteConfig pageInfo, final Constants C,
			final boolean onScreen, final boolean preview) {
		dst.set(0, 0, width, height);
		final Bitmap b = getBitmap();
		if (b != null) {
			// Previews (thumbnails) skip filtering for speed.
			C.state.bitmapPaint.setFilterBitmap(!preview);
			canvas.drawBitmap(b, null, dst, C.state.bitmapPaint);
		} else if (!onScreen) {
			final Paint p = C.state.paint;
			final int old = p.getColor();
			p.setColor(pageInfo == null ? 0xffffffff : pageInfo.bgColor | 0xff000000);
			canvas.drawRect(dst, p);
			p.setColor(old);
		}
	}
}
