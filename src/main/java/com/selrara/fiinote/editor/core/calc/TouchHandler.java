/*
 * Turns the editor's raw touch events into taps, vertical drags, flings and clicks. On down it
 * decides whether the scroll handler owns the gesture, stores the start point and starts recording
 * points in AppSettings.emptyDocument. Moves past 10 dp scroll the editor or mark a sideways move.
 * On up, a single tap places the cursor; otherwise a fling is started or the view springs back,
 * and a click may be sent. downY equal to Integer.MIN_VALUE means no gesture is active, and every
 * event except down is then ignored.
 */
package com.selrara.fiinote.editor.core.calc;

import android.text.Selection;
import android.view.MotionEvent;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.AppSettings;

public final class TouchHandler {
	private final Editor editor;
	private final FiiNote activity;
	
	public TouchHandler(FiiNote activity, Editor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	public static final int[] COLORS = new int[] { 0, 0xFFFF0000, 0xFF00A99D};
	
	public static void reset() {
	}

	/**
	 * When the offset is off text or SpanUtils.handleClick returns false, the cursor goes to the tap point
	 * instead. Errors from that placement are ignored, and the calc panel is still shown.
	 */
	public final void selectAt(int x, int y) {
		int o = editor.getAccurateOffset(editor.getLayout(), x, y, true);
		// When handleClick takes the tap, neither the cursor nor the calc panel changes.
		if (o == -1 || !SpanUtils.handleClick(editor, o)) {
			if (o != -1) editor.textSelection.selectRange(o, o);
			try {
				o = editor.getOffset(editor.getLayout(), x, y, false);
				Selection.setSelection(editor.getText(), o);
				editor.bringPointIntoView(o);
			} catch(Exception e) {

			}
			
			if (editor.calcPanel != null) {
				editor.calcPanel.show();
			}
		}
	}

	public IntList list = new IntList();
	/**
	 * True when the scroll handler received the down event; later events go to it first.
	 */
	private boolean consumed;
	private boolean moved;
	private boolean scrolling;
	private int downX, downY;
	
	public final void handleTouch(MotionEvent event) {
		int x = (int)event.getX(); 
		int y = (int)event.getY();
		
		if (y >= activity.viewHeight) y = activity.viewHeight - 1;
		if (y < 0) y = 0;
		
		y = (int)(y - AppSettings.density * 0.0f);

		final int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN) {
			// The scroll handler gets the gesture only while the calc panel is hidden and no
			// selection menu is up.
			if (editor.scrollHandler != null && !editor.calcPanel.isVisible() && !editor.hasSelectionForMenu(true)) {
				editor.scrollHandler.handleTouch(event);
				consumed = true;
			} else {
				consumed = false;
			}
			moved = false;
			downX = x;
			downY = y;
			AppSettings.emptyDocument.clear();
			AppSettings.emptyDocument.addPoint(x, y, event.getEventTime());
			scrolling = false;
		} else if (downY != Integer.MIN_VALUE) {
			if (action == MotionEvent.ACTION_UP) {
				if (!editor.flinging && !consumed && activity instanceof FiiNote && editor.gestureDetector.isSingleTap()) {
					selectAt(x, y);
					editor.invalidate();
					downY = Integer.MIN_VALUE;
					downX = Integer.MIN_VALUE;
					consumed = false;
				} else {
					// If the scroll handler owns the gesture and handles the up, the else branch
					// just ends the gesture without a click.
					if (!consumed || editor.scrollHandler == null || !editor.scrollHandler.handleTouch(event)) {
						if (editor.flinging) {
							AppSettings.emptyDocument.computeVelocity(AppSettings.flingMaxVelocity);
							int v = AppSettings.emptyDocument.getVelocityY();
							// A release faster than flingMinVelocity continues as a fling; slower
							// ones spring back.
							if (Math.abs(v) > AppSettings.flingMinVelocity) {
								scrolling = true;
								// The fling uses the tracked Y velocity negated: a downward
								// release at 3000 flings with -3000.
								editor.fling(0, -v);
								editor.touchController.onScroll(v, 0.0F);
							} else {
								editor.flingBack();
								editor.moveCursorToVisibleOffset();
							}

							editor.flinging = false;
						}

						// A click is sent only when nothing scrolled, and a sideways move blocks
						// it only while a selection menu is up.
						if (!scrolling && (!moved || !editor.hasSelectionForMenu(true))) {
							editor.click(event);
						}
						editor.invalidate();
						downY = Integer.MIN_VALUE;
						downX = Integer.MIN_VALUE;
					} else {
						downY = Integer.MIN_VALUE;
						downX = Integer.MIN_VALUE;
						editor.flinging = false;
						scrolling = true;
					}

					consumed = false;
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				if (consumed && editor.scrollHandler != null) editor.scrollHandler.handleTouch(event);
				downY = Integer.MIN_VALUE;
				downX = Integer.MIN_VALUE;
				editor.flinging = false;
				consumed = false;
			} else if (action == MotionEvent.ACTION_MOVE) { // Hareket
				if (consumed && editor.scrollHandler != null && editor.scrollHandler.handleTouch(event)) {
					editor.flinging = false;
					scrolling = true;
				} else {
					AppSettings.emptyDocument.addPoint(x, y, event.getEventTime());

					if (downY > Integer.MIN_VALUE && Math.abs(y - downY) > AppSettings.density * 10) {
							
						final int sy = editor.getScrollY();
						// The delta is old minus new Y, so dragging up 30 px asks to scroll by
						// +30. When overScrollBy returns true the recorded points are dropped, so
						// the release velocity uses only later moves.
						if (editor.overScrollBy(0, downY - y)) {
							AppSettings.emptyDocument.clear();
						}

						editor.touchController.onScroll(0.0F, y - downY);

						// downY follows each scroll step, so each further step also needs more
						// than 10 dp of travel; with density 2 that is at least 21 px.
						downY = y;
						if (sy != editor.getScrollY()) {
							// flinging is set only when the scroll position really changed; on up
							// it chooses between a fling and springing back.
							editor.flinging = true;
						}

						scrolling = true;
					}

					if (!scrolling && !moved && downX > Integer.MIN_VALUE && Math.abs(x - downX) > AppSettings.density * 10) moved = true;
				}
			}
		}
	}
}
