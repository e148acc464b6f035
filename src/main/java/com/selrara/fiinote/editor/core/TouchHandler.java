package com.selrara.fiinote.editor.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.action.EditAction;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.shape.FittedShape;
import com.selrara.fiinote.shape.PointStatistics;
import com.selrara.fiinote.shape.ShapeRecognizer;
import com.selrara.fiinote.storage.AppSettings;

/**
 * Message 1 of EditorTouchHandler: a delayed tap (arg1, arg2 = position, obj = the dot the tap
 * drew or null), or with arg1 Integer.MIN_VALUE either shape recognition of the last stroke
 * (arg2 0) or a tap on one of the shape's handles (arg2 1 back to the stroke, 2 reverse, 3 rotate).
 */
final class TouchHandler extends Handler {
	private final EditorTouchHandler owner;
	/** The stroke a recognised shape replaced, for the shape handle. */
	private NoteItem original;
	private BoxItem shape;

	TouchHandler(final EditorTouchHandler owner) {
		super(Looper.getMainLooper());
		this.owner = owner;
	}

	@Override
	public void handleMessage(final Message msg) {
		if (msg.what != 1 || AppSettings.currentNote == null)
			return;
		if (msg.arg1 != Integer.MIN_VALUE) {
			owner.dispatchTapAt(msg.arg1, msg.arg2, (NoteItem) msg.obj, msg.obj != null, owner.tapCount == 1);
			return;
		}
		switch (msg.arg2) {
		case 0:
			recognize();
			break;
		case 1:
			if (shape != null && original != null && replace(shape, original)) {
				shape = null;
				original = null;
			}
			break;
		case 2:
			if (shape != null) {
				final BoxItem o = com.selrara.fiinote.drawing.BoxGeometry.opposite(shape);
				if (replace(shape, o))
					shape = o;
			}
			break;
		case 3:
			if (shape != null) {
				shape.matrix.postRotate(15, shape.bounds.centerX(), shape.bounds.centerY());
				shape.updateBounds();
				owner.refresh();
			}
			break;
		}
	}

	/** Turns the last stroke of the page into a circle or a straight line when it is one. */
	private void recognize() {
		final NoteItem last = (NoteItem) AppSettings.currentNote.layer.tail;
		if (!(last instanceof BoxItem) || ((BoxItem) last).pointCount < 6)
			return;
		final BoxItem stroke = (BoxItem) last;
		final float zoom = owner.editor.zoom;
		BoxItem result = ShapeRecognizer.recognizeShape(stroke, zoom);
		if (result == null)
			result = fitLine(stroke, zoom);
		if (result == null)
			return;
		result.updateBounds();
		if (!replace(stroke, result))
			return;
		original = stroke;
		shape = result;
		owner.handleTarget = result;
		owner.handleX = result.bounds.right + 20 * AppSettings.density / zoom;
		owner.handleY = result.bounds.top;
		owner.handle2X = owner.handle2Y = -Float.MAX_VALUE;
		owner.handle3X = result.bounds.right + 20 * AppSettings.density / zoom;
		owner.handle3Y = result.bounds.bottom;
	}

	/** A straight line when the stroke deviates from its fitted line by under 5% of its length. */
	private static BoxItem fitLine(final BoxItem stroke, final float zoom) {
		final PointStatistics stats = new PointStatistics();
		stats.accumulatePoints(stroke.points, 0, stroke.pointCount / 2, 2);
		final FittedShape line = new FittedShape();
		line.fitLine(stroke.points, 0, stroke.pointCount / 2 - 1, stats, 2);
		final float len = (float) Math.hypot(line.endX - line.startX, line.endY - line.startY);
		if (len < 10 * AppSettings.density / zoom)
			return null;
		final double c = Math.cos(line.angle), s = Math.sin(line.angle);
		float dev = 0;
		for (int i = 0; i < stroke.pointCount; i += 2)
			dev = Math.max(dev, (float) Math.abs(-(stroke.points[i] - line.centerX) * s + (stroke.points[i + 1] - line.centerY) * c));
		if (dev > len * 0.05f)
			return null;
		final BoxItem b = com.selrara.fiinote.shape.ShapeFactory.create(stroke, 2);
		// The line keeps the stroke's direction.
		final boolean forward = (line.endX - line.startX) * (stroke.points[stroke.pointCount - 2] - stroke.points[0])
				+ (line.endY - line.startY) * (stroke.points[stroke.pointCount - 1] - stroke.points[1]) >= 0;
		b.points[0] = forward ? line.startX : line.endX;
		b.points[1] = forward ? line.startY : line.endY;
		b.points[2] = forward ? line.endX : line.startX;
		b.points[3] = forward ? line.endY : line.startY;
		return b;
	}

	/** Puts b in a's place in the layer, with one undo step; false when a is no longer there. */
	private boolean replace(final NoteItem a, final NoteItem b) {
		final int index = AppSettings.currentNote.layer.indexOf(a);
		if (index == -1)
			return false;
		final EditAction before = (EditAction) owner.host.getKeyHandler().current;
		owner.host.getKeyHandler().recordItemRemove(a, index);
		AppSettings.currentNote.layer.remove(a);
		owner.host.getKeyHandler().recordItemAdd();
		owner.host.getKeyHandler().commit(before);
		AppSettings.currentNote.layer.add(b);
		AppSettings.currentNote.layer.update(AppSettings.currentNote);
		owner.host.getAutoSave().notifyChanged();
		owner.refresh();
		return true;
	}
}
