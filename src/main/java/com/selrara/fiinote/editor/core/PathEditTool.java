/*
 * Lets a touch drag reshape a path item: begin() takes the touched item and its LinkBlock
 * renderer, converts the touch into note coordinates, collects snap anchors or linked endpoints,
 * and calls the renderer's startDrag. handleTouch() passes each move to the renderer's drag, opens
 * a drawer change on the first accepted move, and on release snaps the point to an anchor or the
 * grid before calling endDrag. begin must run before handleTouch, because handleTouch ignores
 * events while inactive and relies on path and shape. draw paints anchors, handles, the item and a
 * cursor while active, and reset abandons an edit that is still open.
 */
package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.widgets.EntryList;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.model.LinkBlock;
import com.selrara.fiinote.model.NoteFiles;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.item.PointNode;

/**
 * Lets the user drag the anchors of a path-based item to fine-tune its
 * shape, snapping the dropped point to nearby anchors or to the grid.
 */
public final class PathEditTool {
	private final FiiNote note;
	private final Editor editor;

	/**
	 * Item being edited, set by begin; begin throws ClassCastException if the touched item is not
	 * a BoxItem.
	 */
	public BoxItem path;
	/**
	 * Filled by begin only for renderer types 2 and 11 at low zoom; read and recycled on release.
	 */
	private EntryList anchors = new EntryList(); // snap anchors
	/**
	 * Vertices of this item that sit on the first or last point of another line; passed to
	 * endDrag, then recycled.
	 */
	private EntryList handles = new EntryList(); // endpoints of linked lines

	/**
	 * True from begin until release, cancel or reset; while false, draw paints nothing and
	 * handleTouch returns false.
	 */
	public boolean active;
	public LinkBlock shape;
	/**
	 * Stays true until shape.drag first accepts a move, so a release with it still set counts as a
	 * tap.
	 */
	private boolean pressed;

	private int pointerId;
	/**
	 * Last pointer position in note coordinates, using the conversion shown in begin; draw places
	 * the cursor here.
	 */
	private float lastX, lastY;
	/**
	 * Set once drawer.startChange succeeds or endDrag reports a change.
	 */
	private boolean moved; // Whether it has been moved after pressing

	protected PathEditTool(FiiNote note, Editor editor) {
		this.note = note;
		this.editor = editor;
	}

	/**
	 * Called on cancel: a change opened with startChange is handed to cancelChange, and the flag
	 * is cleared so it is cancelled at most once.
	 */
	public final void reset() {
		pressed = false;
		active = false;
		if (moved) {
			editor.drawer.cancelChange();
			moved = false;
		}
	}

	public final void draw(Canvas c, float scale) {
		if (!active)
			return;
		c.save();
		// Mirrors the conversion in begin, shifting by the scaled left margin plus 14 dp and up by
		// the scaled top offset, so note coordinates can be drawn directly.
		c.translate((AppSettings.currentNote.getLeftMargin() * scale + 14) * AppSettings.density, 0 * AppSettings.density - AppSettings.currentNote.getTopOffset() * scale);
		c.scale(scale, scale);
		// Set before the canvas scale, so the on-screen radius is 1.5 dp times scale.
		final float hToggle = 1.5f * AppSettings.density;
		for (PointNode ppCoord = (PointNode) anchors.head; ppCoord != null; ppCoord = (PointNode) ppCoord.next)
			c.drawCircle(ppCoord.x, ppCoord.y, hToggle, ThemeColors.anchorPaint);
		for (PointNode hCoord = (PointNode) handles.head; hCoord != null; hCoord = (PointNode) hCoord.next)
			c.drawCircle(hCoord.x, hCoord.y, hToggle, ThemeColors.anchorPaint);
		// NoteFiles renderers draw a centred preview in the note's two styles; other renderers
		// draw the item itself with editor.path.
		if (shape instanceof NoteFiles) {
			AppSettings.currentNote.getScale(note.fontLevel);
			String primaryStyle = AppSettings.currentNote.primaryStyle;
			String secondaryStyle = AppSettings.currentNote.secondaryStyle;
			AppSettings.currentNote.isGridShown();
			((NoteFiles) shape).drawPreview(note, Constants.ItemRendererRegistry, c, path, primaryStyle, secondaryStyle, false, true/* center */);
		} else {
			shape.draw(note, Constants.ItemRendererRegistry, c, path, editor.path, AppSettings.currentNote.getScale(note.fontLevel), null, null, false, 0, false);
		}
		if (shape instanceof LinkBlock)
			LinkBlock.drawGuides(Constants.ItemRendererRegistry.state.guidePaint, c, path, AppSettings.currentNote.getScale(note.fontLevel));
		LinkBlock.drawCursor(c, lastX, lastY, scale);
		c.restore();

	}

	/**
	 * Requires p to be a BoxItem whose renderer is a LinkBlock; otherwise the casts throw
	 * ClassCastException.
	 */
	public final void begin(NoteItem p, int pointerId, MotionEvent event) {
		path = (BoxItem) p;
		active = true;
		shape = (LinkBlock) Constants.ItemRendererRegistry.getRenderer(p.type);

		this.pointerId = pointerId;
		moved = false;
		pressed = true;
		float x = event.getX();
		float y = event.getY();
		if (y < 0)
			y = 0;
		float fontScale = AppSettings.currentNote.getScale(note.fontLevel);
		float offsetX = AppSettings.currentNote.getLeftMargin() * AppSettings.density;
		float scaledScale = editor.zoom * fontScale;
		// Example: x 214, density 2, zoom 1, font scale 1, no scroll, left margin 50 gives offsetX
		// 100 and lastX (214 - 28) / 1 - 100 = 86.
		lastX = (((x - 14 * AppSettings.density) / scaledScale) + editor.getScrollX() / fontScale) - offsetX;
		lastY = ((y - 0 * AppSettings.density) / scaledScale) + editor.getScrollY() / fontScale + AppSettings.currentNote.getTopOffset();
		// In mode 4 the item becomes the selection target, except an attachment touched by pointer
		// id 2 or higher.
		if (note.currentMode == 4 && (!(p instanceof AttachmentItem) || pointerId < 2))
			editor.selection.setTarget(path, false);
		// Both lists persist between edits, so the previous edit's points are recycled before new
		// ones are added.
		PointNode.recycleAll(handles); // clear the previous points
		PointNode.recycleAll(anchors);

		// Anchors are gathered only for renderer types 2 and 11 and only while zoom times font
		// scale is below 1.35; otherwise release can snap only to the grid.
		if (shape.type == 2 || shape.type == 11) {
			float curScale = editor.zoom * fontScale;
			if (curScale < 1.35f)
				AppSettings.currentNote.layer.collectAnchors(anchors, path);
		} else if (path.type == 3 || path.type == 4) {
			// Collect the vertices of this item that touch an endpoint of another line
			final EntryList pLinkVertexes = new EntryList();
			p.collectVertices(pLinkVertexes, true);

			PointNode pLinkVertex;
			for (NoteItem pa = (NoteItem) AppSettings.currentNote.layer.head; pa != null; pa = (NoteItem) pa.next) {
				if (pa != p) {
					// Candidates are other items of type 1 or 2, or open type 11, holding at least
					// two points (four floats).
					if ((pa.type == 1 || pa.type == 2 || pa.type == 11 && !((BoxItem) pa).closed) && ((BoxItem) pa).pointCount >= 4) {
						for (pLinkVertex = (PointNode) pLinkVertexes.head; pLinkVertex != null; pLinkVertex = (PointNode) pLinkVertex.next) {
							// Matches a vertex against the other line's first point (points 0, 1)
							// or last point (the final two floats) after rounding, so 10.4 and 9.6
							// both round to 10 and match.
							if ((int) (((BoxItem) pa).points[0] + .5f) == (int) (pLinkVertex.x + .5f) && (int) (((BoxItem) pa).points[1] + .5f) == (int) (pLinkVertex.y + .5f)
									|| (int) (((BoxItem) pa).points[((BoxItem) pa).pointCount - 2] + .5f) == (int) (pLinkVertex.x + .5f)
									&& (int) (((BoxItem) pa).points[((BoxItem) pa).pointCount - 1] + .5f) == (int) (pLinkVertex.y + .5f)) {
								// Moving the match into handles stops any vertex matching twice,
								// and the break limits each other line to one vertex.
								pLinkVertexes.remove(pLinkVertex);
								handles.add(pLinkVertex);
								break;
							}
						}
					}
				}
			}
		}

		shape.startDrag(path, lastX, lastY);
		editor.invalidate();
	}

	/**
	 * Consumes every event while active, including actions other than up, cancel and move.
	 */
	protected final boolean handleTouch(MotionEvent event) {
		if (!active)
			return false;
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			float x = event.getX();
			float y = event.getY();
			if (y < 0)
				y = 0;
			float fontScale = AppSettings.currentNote.getScale(note.fontLevel);
			float scaledScale = fontScale * editor.zoom;
			float offsetX = AppSettings.currentNote.getLeftMargin() * AppSettings.density;

			// These locals shadow the fields, so the fields keep the last move position for the
			// cursor.
			float lastX = (((x - 14 * AppSettings.density) / scaledScale) + editor.getScrollX() / fontScale) - offsetX;
			float lastY = ((y - 0 * AppSettings.density) / scaledScale) + editor.getScrollY() / fontScale + AppSettings.currentNote.getTopOffset();

			// After a drag, snap the dropped point to a nearby anchor or else to the grid
			if (!pressed) {
				// pressed is cleared on the first accepted drag, so snapping follows only a real
				// drag, never a tap. The radius scales with defGrid: density 2 and defGrid 4
				// give 58.4px.
				float adsorbD = 29.2f * AppSettings.density * AppSettings.load(null).defGrid / 4.0f;
				// defGrid 0 disables grid snapping, which also keeps it out of the divisor below.
				boolean needAdsorb = shape.getGridSnap() >= 0 && AppSettings.load(null).defGrid != 0;
				PointNode ppCoord;
				// Scans from the tail, so the last anchor added within range wins; each axis is
				// tested separately, giving a square catch area.
				for (ppCoord = (PointNode) anchors.tail; ppCoord != null; ppCoord = (PointNode) ppCoord.prev) {
					if (Math.abs(lastX - ppCoord.x) < adsorbD && Math.abs(lastY - ppCoord.y) < adsorbD) {
						// Offsets the anchor by the renderer origin minus its offset, the same
						// shift the grid branch removes and reapplies.
						lastX = (ppCoord.x + shape.originX) - shape.offset[0];
						lastY = (ppCoord.y + shape.originY) - shape.offset[1];
						needAdsorb = false;
						break;
					}
				}
				PointNode.recycleAll(anchors); // reset

				if (needAdsorb) { // Adsorption in the direction of the grid
					// Grid step in screen pixels: density 2, defGrid 4 and scale 1 give adsorbD
					// 58.4 and a step of 116.8.
					final float grid = 2 * scaledScale * adsorbD;
					// Horizontal phase of the grid: with offsetX 100 and step 116.8, 116.8 / 4 / 4
					// = 7.3 rounds to 7, giving 93.
					final float xPreview = (offsetX * scaledScale) - (int) ((grid / 4.0f) / AppSettings.load(null).defGrid + .5f);
					// Rounds the shifted x to the nearest grid step: 200 + 93 = 293, 293 / 116.8 +
					// .5 truncates to 3, and 350.4 - 93 = 257.4; y is rounded the same way without
					// the shift.
					lastX = (((int) (((lastX - shape.originX + shape.offset[0]) * scaledScale + xPreview) / grid + .5f) * grid - xPreview) / scaledScale) + shape.originX - shape.offset[0];
					lastY = ((int) (((lastY - shape.originY + shape.offset[1]) * scaledScale) / grid + .5f) * grid / scaledScale) + shape.originY - shape.offset[1];
				}
			}

			// pressed still true tells the renderer this was a tap.
			if (shape.endDrag(note, path, pointerId, pressed, lastX, lastY, handles)) { // Returns true if the item has been modified
				moved = true;
			}
			PointNode.recycleAll(handles); // reset
			pressed = false;
			active = false;
			if (moved) {
				moved = false;
				editor.drawer.refresh();
			} else {
				editor.cache.setState(0); // Tap, go back to the upper level
				editor.invalidate();
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			// reset passes any open change to cancelChange.
			editor.invalidate();
			reset();
		} else if (action == MotionEvent.ACTION_MOVE) {
			float x = event.getX();
			float y = event.getY();
			if (y < 0)
				y = 0;
			float fontScale = AppSettings.currentNote.getScale(note.fontLevel);
			float scaledScale = fontScale * editor.zoom;
			float offsetX = AppSettings.currentNote.getLeftMargin() * AppSettings.density;
			lastX = (((x - 14 * AppSettings.density) / scaledScale) + editor.getScrollX() / fontScale) - offsetX;
			lastY = ((y - 0 * AppSettings.density) / scaledScale) + editor.getScrollY() / fontScale + AppSettings.currentNote.getTopOffset();

			// shape.drag reports whether it accepted the move; the first accepted move clears
			// pressed and opens a change, and moved stays false if startChange fails.
			if (shape.drag(path, pointerId, pressed, lastX, lastY)) {
				if (pressed) {
					pressed = false;
					if (editor.drawer.startChange()) {
						moved = true;
						editor.drawer.refresh();
					} else
						editor.invalidate();
				} else
					editor.invalidate();
			} else
				editor.invalidate();
		}
		return true;
	}
}
