package com.selrara.fiinote.editor.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.selrara.fiinote.drawing.AnnotationTool;
import com.selrara.fiinote.drawing.HandwriteTool;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Smooths ink while it is drawn: raw samples wait in a ring (xs/ys, newest at head) and each
 * new sample releases their mean as the next stroke point (lastX/lastY, hasPending). The tail
 * still waiting, and a point predicted ahead of the pen, are shown as a preview.
 */
public final class ActivityHelper {
	private static final int WINDOW = 3;
	public static final long[] slots = new long[8];
	public static final float[] xs = new float[8];
	public static final float[] ys = new float[8];
	public static int head = -1;
	public static int count;
	public static int lastX, lastY;
	public static boolean hasPending;
	public static float predictedX, predictedY;
	private static final float[] previewPts = new float[32];
	private static int previewCount;
	private static float previewWidth = 1;
	private static final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		previewPaint.setStyle(Paint.Style.STROKE);
		previewPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public static void reset() {
		head = -1;
		count = 0;
		hasPending = false;
		previewCount = 0;
	}

	/** Ink tools are smoothed; shapes and selection take the pen as it is. */
	public static boolean isSmoothed(final DrawableResolver tool) {
		return tool instanceof AnnotationTool || tool instanceof HandwriteTool;
	}

	public static boolean isPredictive(final DrawableResolver tool) {
		return tool instanceof AnnotationTool;
	}

	public static void addSample(final DrawableResolver tool, final float x, final float y, final long time) {
		previewCount = 0;
		if (!isSmoothed(tool)) {
			lastX = (int) x;
			lastY = (int) y;
			hasPending = true;
			return;
		}
		head = (head + 1) % slots.length;
		xs[head] = x;
		ys[head] = y;
		slots[head] = time;
		if (count < slots.length)
			count++;
		hasPending = count >= WINDOW;
		if (hasPending) {
			float sx = 0, sy = 0;
			for (int i = 0; i < WINDOW; i++) {
				final int k = (head - i + slots.length) % slots.length;
				sx += xs[k];
				sy += ys[k];
			}
			lastX = (int) (sx / WINDOW);
			lastY = (int) (sy / WINDOW);
			// The oldest sample is now covered by the released point.
			count--;
		}
	}

	/** Guesses where the pen will be one frame (16 ms) ahead from the last two samples. */
	public static boolean predict(final MotionEvent event, final int history, final int pointer, final float x, final float y, final long time) {
		if (count < 2)
			return false;
		final int prev = (head - 1 + slots.length) % slots.length;
		final long dt = time - slots[prev];
		if (dt <= 0 || dt > 100)
			return false;
		predictedX = x + (x - xs[prev]) * 16f / dt;
		predictedY = y + (y - ys[prev]) * 16f / dt;
		return true;
	}

	/** Queues a point shown only in the preview (the smoothed tail or the predicted point). */
	public static void queuePoint(final float x, final float y, final float width, final boolean last) {
		if (previewCount + 2 <= previewPts.length) {
			previewPts[previewCount++] = x;
			previewPts[previewCount++] = y;
		}
		previewWidth = width;
	}

	/** Notes the width of the last point that went into the stroke. */
	public static void addPoint(final float x, final float y, final float width) {
		previewWidth = width;
	}

	/** Asks for the preview to be drawn again. */
	public static void flush(final Editor editor, final DrawableResolver tool, final int width, final int height, final int scrollX,
			final int scrollY, final float scale) {
		if (previewCount != 0)
			editor.invalidate();
	}

	/** Draws the preview from the last stroke point through the queued points. */
	public static void drawPreview(final Canvas canvas, final DrawableResolver tool, final float scale, final NoteItem item) {
		if (previewCount == 0 || !(item instanceof com.selrara.fiinote.model.BoxItem))
			return;
		final com.selrara.fiinote.model.BoxItem b = (com.selrara.fiinote.model.BoxItem) item;
		previewPaint.setColor(b.color);
		previewPaint.setStrokeWidth(previewWidth);
		// the points are in page units: placed as the tool overlay places the stroke
		canvas.save();
		canvas.translate((14 + AppSettings.currentNote.getLeftMargin() * scale) * AppSettings.density, -AppSettings.currentNote.getTopOffset() * scale);
		canvas.scale(scale, scale);
		float px = b.points[b.pointCount - 2], py = b.points[b.pointCount - 1];
		for (int i = 0; i + 1 < previewCount; i += 2) {
			canvas.drawLine(px, py, previewPts[i], previewPts[i + 1], previewPaint);
			px = previewPts[i];
			py = previewPts[i + 1];
		}
		canvas.restore();
	}
}
