/*
 * Draws attachment items of type code 9. When BitmapSaver has a bitmap for the item, it is scaled
 * into bounds. Otherwise the item gets a grey frame filled with its sample wave, or failing that
 * with the display name of its key.
 */
package com.selrara.fiinote.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;

import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.NoteItem;

/** Attachments (9): pictures drawn at their place and size, other files as a framed name. */
public final class AttachmentKind extends ItemKinds {

	public AttachmentKind() {
		super(9);
	}

	@Override
	public void draw(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final float zoom,
			final TextPaint textStyle, final NoteConfig pageInfo, final boolean nightMode, final int width, final boolean preview) {
		final AttachmentItem a = (AttachmentItem) item;
		// Items without a key, and playable ones, never look up a bitmap, so they always fall
		// through to the frame.
		final Bitmap b = a.key == null || a.isPlayable() ? null : BitmapSaver.getInstance().getAttachment(a);
		if (b != null) {
			canvas.drawBitmap(b, null, a.bounds, C.state.bitmapPaint);
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(nightMode ? 0xffa0a0a0 : 0xff808080);
		canvas.drawRect(a.bounds, paint);
		if (a.data != null && a.size != 0) {
			// A voice note shows its wave across the box.
			final float mid = a.bounds.centerY(), step = a.bounds.width() / a.size;
			for (int i = 0; i < a.size; i++) {
				// Each sample over 32768 spans half the box height above and below mid. For
				// example, a box 100 tall with sample 16384 gives h = 25; width 200 with size 100
				// gives a step of 2.
				final float h = a.data[i] / 32768f * a.bounds.height() / 2;
				canvas.drawLine(a.bounds.left + i * step, mid - h, a.bounds.left + i * step, mid + h, paint);
			}
		} else if (a.key != null) {
			final TextPaint tp = C.state.textPaint;
			// Inset 4 px from the left. Adding a third of the text size to the centre line puts
			// the baseline so the name sits roughly mid-box.
			canvas.drawText(AttachmentItem.displayName(a.key), a.bounds.left + 4, a.bounds.centerY() + tp.getTextSize() / 3, tp);
		}
	}
}
