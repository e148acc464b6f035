package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selrara.fiinote.editor.action.IndexedElement;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an undo or redo of a grouping: outlines move between the anchor item's bounds and the
 * bounds of the items it stands for (out from it, or back into it with join).
 */
public final class ItemAnimator {
	private final Editor editor;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<RectF> targets = new ArrayList<RectF>();
	private final RectF from = new RectF();
	private final RectF tmp = new RectF();
	private long startTime, duration;
	private boolean join, fade;

	ItemAnimator(Editor editor) {
		this.editor = editor;
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * anchor is the item the others came from or go into, centred at cx, cy; radius (view pixels)
	 * bounds how far an outline travels. With join the outlines move into the anchor; with fade
	 * they fade out as they go.
	 */
	public final void animate(NoteItem anchor, List<IndexedElement> items, float cx, float cy, int radius, long duration, boolean join, boolean fade) {
		targets.clear();
		if (anchor != null && !anchor.bounds.isEmpty()) {
			from.set(anchor.bounds);
		} else {
			from.set(cx, cy, cx, cy);
		}
		float limit = radius / Math.max(0.01f, editor.zoom);
		for (IndexedElement e : items) {
			RectF r = new RectF(e.element.bounds);
			float dx = r.centerX() - cx, dy = r.centerY() - cy;
			float d = (float) Math.sqrt(dx * dx + dy * dy);
			if (d > limit) {
				r.offset(-dx * (1 - limit / d), -dy * (1 - limit / d));
			}
			targets.add(r);
		}
		this.join = join;
		this.fade = fade;
		this.duration = duration;
		startTime = targets.isEmpty() ? 0 : System.currentTimeMillis();
		editor.invalidate();
	}

	/** Draws the outlines over the page, placed as the touch handler places the page's items. */
	public final void draw(Canvas canvas) {
		if (startTime == 0 || AppSettings.currentNote == null) {
			return;
		}
		float t = (System.currentTimeMillis() - startTime) / (float) duration;
		if (t >= 1f) {
			startTime = 0;
			editor.invalidate();
			return;
		}
		float f = join ? 1f - t : t;
		paint.setColor(ThemeColors.selectionColor | 0xff000000);
		paint.setAlpha(fade ? (int) (255 * (1f - t)) : 255);
		paint.setStrokeWidth(AppSettings.density);
		canvas.save();
		float scale = editor.zoom * AppSettings.currentNote.getScale(editor.getWidth());
		canvas.translate((14 + AppSettings.currentNote.getLeftMargin() * scale) * AppSettings.density, -AppSettings.currentNote.getTopOffset() * scale);
		canvas.scale(scale, scale);
		for (RectF r : targets) {
			tmp.set(from.left + (r.left - from.left) * f, from.top + (r.top - from.top) * f,
					from.right + (r.right - from.right) * f, from.bottom + (r.bottom - from.bottom) * f);
			canvas.drawRect(tmp, paint);
		}
		canvas.restore();
		editor.postInvalidateOnAnimation();
	}
}
