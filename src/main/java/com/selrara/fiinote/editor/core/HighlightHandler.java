package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Band selection on the page: a press on an empty place (page units) starts a band, the finger
 * stretches it, and on release the items it touches are selected in mode 4. index is -1 while no
 * band is drawn.
 */
public final class HighlightHandler {
	private final Editor editor;
	private final Paint fill = new Paint();
	private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF band = new RectF();
	private float startX;
	private float startY;
	private float pageScale = 1;
	private boolean armed;
	/** -1 while idle, 0 while a band is stretched. */
	public int index = -1;

	HighlightHandler(Editor editor) {
		this.editor = editor;
		fill.setColor(0x2028A1CF);
		line.setColor(0xFF28A1CF);
		line.setStyle(Paint.Style.STROKE);
	}

	/** A press at page point x, y; allowed false lets the press through. Returns whether it is taken. */
	public final boolean onTouchDown(MotionEvent e, float x, float y, float pageScale, boolean allowed) {
		reset();
		// In the drawing modes a press draws with the pen; the band is for the other modes.
		if (!allowed || AppSettings.currentNote == null || editor.host != null && ViewModeUtils.isFreeMode(editor.host.getCurrentMode())) {
			return false;
		}
		this.pageScale = pageScale;
		startX = x;
		startY = y;
		armed = true;
		return false;
	}

	private float toPageX(float viewX) {
		return (viewX - 14 * AppSettings.density) / editor.zoom / pageScale + editor.getScrollX() / pageScale
				- AppSettings.currentNote.getLeftMargin() * AppSettings.density;
	}

	private float toPageY(float viewY) {
		return viewY / editor.zoom / pageScale + editor.getScrollY() / pageScale + AppSettings.currentNote.getTopOffset();
	}

	/** The finger moved to view point x, y: the band follows once it passed the touch slop. */
	public final boolean onTouchMove(float x, float y) {
		if (!armed || AppSettings.currentNote == null) {
			return false;
		}
		float px = toPageX(x), py = toPageY(y);
		if (index == -1 && Math.abs(px - startX) * pageScale < 20 * AppSettings.density && Math.abs(py - startY) * pageScale < 20 * AppSettings.density) {
			return false;
		}
		index = 0;
		band.set(Math.min(startX, px), Math.min(startY, py), Math.max(startX, px), Math.max(startY, py));
		editor.invalidate();
		return true;
	}

	/** Release: the items touched by the band are selected. Returns whether a band was drawn. */
	public final boolean onTouchUp(MotionEvent e, float pageScale) {
		boolean had = index != -1;
		if (had && AppSettings.currentNote != null) {
			ItemLayer layer = AppSettings.currentNote.layer;
			boolean first = true;
			if (editor.host != null) {
				editor.host.handleKey(4, false);
			}
			for (NoteItem n = (NoteItem) layer.head; n != null; n = (NoteItem) n.next) {
				if (RectF.intersects(band, n.bounds)) {
					editor.selection.select(n, !first);
					first = false;
				}
			}
		}
		reset();
		return had;
	}

	/** Draws the band; x, y is where the page origin is drawn, scale is zoom times page scale. */
	public final void draw(Canvas canvas, float x, float y, float scale) {
		if (index == -1 || AppSettings.currentNote == null) {
			return;
		}
		float left = x + (band.left + AppSettings.currentNote.getLeftMargin() * AppSettings.density) * scale;
		float top = y + (band.top - AppSettings.currentNote.getTopOffset()) * scale;
		float right = left + band.width() * scale, bottom = top + band.height() * scale;
		canvas.drawRect(left, top, right, bottom, fill);
		canvas.drawRect(left, top, right, bottom, line);
	}

	public final void clear() {
		if (index != -1) {
			editor.invalidate();
		}
		reset();
	}

	public final void reset() {
		index = -1;
		armed = false;
		band.setEmpty();
	}
}
