package com.selrara.fiinote.editor.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;

import java.io.File;

/**
 * Shows a picture of the page over the editor, fitted to the view on a dimmed page, until it is
 * dismissed (a tap, another mode); then the callback given with it runs. Other files open in their app.
 */
public final class ImageOverlay {
	private final Editor editor;
	private final Paint dim = new Paint();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();
	private Bitmap image;
	private Runnable onClose;

	ImageOverlay(Editor editor) {
		this.editor = editor;
		dim.setColor(0xC0000000);
	}

	/**
	 * Opens the picture of item (an attachment), decoded to at most maxSize pixels a side; cx, cy
	 * is where it stands on the page.
	 */
	public final void showImage(NoteItem item, float cx, float cy, int maxSize, Runnable onClose) {
		dismiss();
		if (!(item instanceof AttachmentItem) || ((AttachmentItem) item).key == null) {
			return;
		}
		String path = AttachmentItem.resolvePath(((AttachmentItem) item).key);
		File file = new File(path);
		if (!file.exists() && AppSettings.currentNote != null) {
			file = new File(AppSettings.currentNote.getAttachDir(), path);
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), o);
		// A file that is no picture opens in the app that views its kind.
		if (o.outWidth <= 0 && file.exists() && editor.getContext() instanceof Activity) {
			AttachmentPicker.open((Activity) editor.getContext(), file.getPath());
			return;
		}
		int sample = 1;
		int limit = Math.max(1, Math.max(maxSize, Math.max(editor.getWidth(), editor.getHeight())));
		while (o.outWidth / sample > limit * 2 || o.outHeight / sample > limit * 2) {
			sample *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = sample;
		image = BitmapFactory.decodeFile(file.getAbsolutePath(), o);
		this.onClose = image == null ? null : onClose;
		editor.invalidate();
	}

	public final boolean isActive() {
		return image != null;
	}

	/** Draws the picture over the view; the canvas is scrolled by the editor's scroll. */
	public final void draw(Canvas canvas, float scrollX) {
		if (image == null) {
			return;
		}
		float left = scrollX, top = editor.getScrollY();
		float w = editor.getWidth(), h = editor.getHeight();
		canvas.drawRect(left, top, left + w, top + h, dim);
		float s = Math.min(w / image.getWidth(), h / image.getHeight());
		float iw = image.getWidth() * s, ih = image.getHeight() * s;
		dst.set(left + (w - iw) / 2, top + (h - ih) / 2, left + (w + iw) / 2, top + (h + ih) / 2);
		canvas.drawBitmap(image, null, dst, paint);
	}

	public final void dismiss() {
		if (image == null) {
			return;
		}
		image.recycle();
		image = null;
		Runnable r = onClose;
		onClose = null;
		editor.invalidate();
		if (r != null) {
			r.run();
		}
	}
}
