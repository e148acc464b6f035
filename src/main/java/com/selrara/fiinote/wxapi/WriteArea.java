/*
 * Captures finger and stylus input, feeds each sampled point to a StrokeRenderer that paints into
 * the editor's cached layer, and blits that layer in onDraw below the guide lines.
 * dispatchTouchEvent routes down, move and up events to onPointerDown, drawSegment and
 * onPointerUp. An eraser tool, a finger in pen-only mode or a locked area switches the touch to a
 * lasso that records crossed grid cells and erases the strokes in them on lift. The flags
 * anchoredLeft, dismissed, pendingScroll and showCloseButton, shared by the touch handlers and
 * onDraw, decide whether the layer is drawn in place or shifted against the start edge beside a
 * folded strip or close panel. commit turns the strokes into LayoutBlock spans for the editor, and
 * resetState clears all of this state.
 */
package com.selrara.fiinote.wxapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.PayBarController;
import com.selrara.fiinote.editor.core.write.StrokeRenderer;
import com.selrara.fiinote.editor.core.write.erase.EraseCallback;
import com.selrara.fiinote.editor.render.LineInterpolator;
import com.selrara.fiinote.editor.render.PenEvents;
import com.selrara.fiinote.editor.render.pen.PenDetector;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.LayoutBlock;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Handwriting input area: a custom View that captures touch and stylus input,
 * draws strokes into an offscreen layer, supports a lasso eraser and horizontal
 * scrolling of the written strokes, and commits the strokes to the editor as text spans.
 */
public class WriteArea extends View {

	/**
	 * Cast from the constructing context, so the constructor throws ClassCastException when that
	 * context does not implement EditorHost.
	 */
	final EditorHost host;
	/** Whether the current touch drives the lasso eraser instead of writing. */
	private boolean lassoMode;
	/** Whether the lasso path is being drawn. */
	private boolean drawingPath;
	/** Stroke data buffer. */
	protected final StrokeRenderer inkBuffer;
	/**
	 * Receives each finished stroke's index together with the scroll offset in force when it
	 * ended, is handed to eraseStrokes by the lasso, and is cleared in resetState.
	 */
	public final EraseCallback strokeStore;
	/** Horizontal offset applied to the strokes. */
	protected int scrollOffset;

	/**
	 * Must be called before the first touch or draw: apart from resetState, every method that uses
	 * editorView dereferences it without a null check.
	 */
	protected final void setEditorView(HandwritingCursorOverlay editorView) {
		this.editorView = editorView;
	}

	/**
	 * Set to true by onDraw on every frame that draws the strokes shifted, and cleared once a
	 * later point or touch lands in the start-edge zone, by cancelStroke, by scrollTo on an empty
	 * buffer, or by resetState.
	 */
	private boolean pendingScroll;
	/**
	 * Set by cancelStroke when the strokes were drawn shifted. While it is set, onDraw draws the
	 * layer in place, and isDragZone ignores points that still lie over the ink.
	 */
	boolean dismissed;
	/** Whether the close button is displayed. */
	boolean showCloseButton;

	/**
	 * Supplies the grid renderer for lasso hit tests, the mirror bitmap and canvas that strokes
	 * are also drawn into, and the toolbar that is repainted after changes.
	 */
	private HandwritingCursorOverlay editorView;
	/** Pointer ID of the currently active touch. */
	private int activePointer;
	/** Path of the lasso eraser. */
	private Path currentPath = new Path();
	/**
	 * While set, and while the toolbar is not in keyboard mode, every new touch starts a lasso
	 * erase. It is cleared by resetState and when a lasso erase empties the buffer.
	 */
	private boolean locked;

	/** Interpolates the lasso path so that every crossed cell is recorded. */
	private final LineInterpolator strokeTracker = new LineInterpolator();
	/** Scratch output point for strokeTracker. */
	private final PointF tmpPoint = new PointF();

	/** Cell indices touched during the current lasso drag. */
	private final short[] pointBuffer = new short[50];
	/** Number of valid entries currently in {@link #pointBuffer}. */
	private int pointCount;
	/** Index of the previously recorded cell. */
	private int lastCellIndex = -1;

	/**
	 * True while the layer is drawn at its own position. When false, and the area is not
	 * dismissed, onDraw translates the layer so that the ink's far edge sits 38dp from the start
	 * edge.
	 */
	boolean anchoredLeft = true;
	/**
	 * True between a pointer down and its up; move events are ignored otherwise. A lasso started
	 * on an empty buffer clears it at once.
	 */
	public boolean drawing;
	/**
	 * dirty is true from beginStroke until the first appendPoint or endStroke consumes it.
	 * stylusMode is chosen at pointer down and decides how pressure is read and whether a stylus
	 * session is started and ended.
	 */
	private boolean dirty, stylusMode;
	/** Dirty rectangle accumulated for each drawing segment. */
	private Rect dirtyRect = new Rect();
	/** Target Canvas of the stroke layer. */
	private Canvas strokeCanvas;
	/** Timestamp of the last sampled point. */
	private long lastEventTime;
	/** Last lasso point, used to compute the lasso path dirty rectangle. */
	private int lastX, lastY;

	/**
	 * fillPaint fills the folded strip and the close panel; overlayPaint marks the word-gap area
	 * when wide spacing gives a gap fraction above 0.2.
	 */
	private Paint fillPaint = new Paint(), overlayPaint = new Paint();
	private Drawable closeIcon;
	/** Whether the close button is currently drawn and clickable -- set per-frame in {@link #onDraw}. */
	private boolean closeButtonVisible;

	private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Message 1 is posted with a delay after a stroke ends and is removed on every pointer down
	 * and in resetState, so a new touch always cancels a pending one.
	 */
	private final Handler handler = new RedrawHandler(this);

	public WriteArea(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.host = (EditorHost) context;

		inkBuffer = new StrokeRenderer();

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xC02C2B33);
		overlayPaint.setStyle(Paint.Style.FILL);
		overlayPaint.setColor(0x80808080);

		setDrawingCacheEnabled(false);

		strokeStore = new EraseCallback(context, this);

		closeIcon = context.getResources().getDrawable(R.drawable.close_delete);

		textPaint.setColor(0xFF717171);
	}

	/**
	 * Record the cell under the given point as touched by the lasso, skipping
	 * cells that are already recorded.
	 *
	 * @param x  X coordinate of the lasso point.
	 * @param y  Y coordinate of the lasso point.
	 */
	private final void recordCell(float x, float y) {
		// hitTest returns -1 outside every cell. Repeats of the last cell are skipped before the
		// linear scan. Example: points over cells 3, 3, 5, 3 record [3, 5]; the second 3 is caught
		// by lastCellIndex and the last one by the scan.
		int index = editorView.renderer.hitTest(x, y, getWidth(), getHeight());
		if (index != -1 && index != lastCellIndex) {
			lastCellIndex = index;
			for (int j = 0; j < pointCount; j++)
				if (pointBuffer[j] == index)
					return;
			// The buffer holds at most 50 cells; cells beyond that are dropped without notice.
			if (pointCount != pointBuffer.length) {
				pointBuffer[pointCount++] = (short) index;
				// The cast to short wraps indices above 32767 to negative values, and this logs
				// that case.
				if ((short) index < 0)
					Log.e("FreeNote", "index < 0?" + index);
			}
		}
	}

	/**
	 * Append one point of the current stroke to the {@link StrokeRenderer} and
	 * invalidate the changed region.
	 *
	 * @param x  Current touch X in view coordinates.
	 * @param y  Current touch Y in view coordinates.
	 * @param p  Current pressure.
	 */
	private void drawSegment(int x, int y, short p) {
		// Clamp into [0, width-1] x [0, height-1] so the short casts below always get in-view
		// coordinates.
		if (y >= getHeight())
			y = getHeight() - 1;
		if (y < 0)
			y = 0;
		if (x >= getWidth())
			x = getWidth() - 1;
		if (x < 0)
			x = 0;

		// Left-to-right notes pass -scrollOffset. Right-to-left notes scale the bitmap width by
		// the line factor: density 2, writeAreaHeight 200, writeAreaAbove 0.25 give 56.8/150 ≈
		// 0.379; a bitmap of 3000 gives about 7922, and minus width 1000 and scrollOffset 0 that
		// is about 6922.
		float scrollOffsetLeft = -scrollOffset;
		if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft) {
			float lineWidth = 28.4f * AppSettings.density / (AppSettings.load(null).writeAreaHeight * (1.0f - AppSettings.load(null).writeAreaAbove));
			scrollOffsetLeft = editorView.getBitmapWidth() / lineWidth - getWidth() - scrollOffset;
		}

		// The point is appended first. Then, because onDraw will now translate the whole layer, a
		// partial invalidate would be wrong, so the whole view is invalidated. A false return from
		// appendPoint leaves early and also skips the reset of dirty at the end.
		if (anchoredLeft && isDragZone(x)) {
			if (!inkBuffer.appendPoint(dirty, (short) x, (short) y, p, dirtyRect, strokeCanvas, editorView.canvas, scrollOffsetLeft, true, false, 0.8f))
				return;
			anchoredLeft = false;
			invalidate();
			dirtyRect.right = Integer.MIN_VALUE;
		} else {
			if (!inkBuffer.appendPoint(dirty, (short) x, (short) y, p, dirtyRect, strokeCanvas, editorView.canvas, scrollOffsetLeft, true, false, 0.8f))
				return;

			if (pendingScroll) {
				// Gap = spacingPercents[wordSpacing] * 0.8 / 100, capped at 0.2 without
				// wideSpacing, times the writing band writeAreaHeight * (1 - writeAreaAbove).
				// Example: 50% gives 0.4, capped to 0.2; with a band of 150 that is 30px, so in a
				// left-to-right note the edge zone is x < 30 + 38dp.
				float pressure = AppSettings.spacingPercents[AppSettings.load(null).wordSpacing] * 0.8f / 100f;
				if (!AppSettings.load(null).wideSpacing)
					pressure = Math.min(pressure, 0.2f);
				float maxGap = pressure * (AppSettings.load(null).writeAreaHeight * (1 - AppSettings.load(null).writeAreaAbove));
				if (isInEdgeZone(maxGap, x)) {
					pendingScroll = false;
					if (!dismissed) {
						invalidate();
						dirtyRect.right = Integer.MIN_VALUE;
						dirty = false;
					}
				}
			}

			// Integer.MIN_VALUE in dirtyRect.right is the "nothing dirty" marker. Only an anchored
			// or dismissed layer is drawn untranslated, so only then does the renderer's rectangle
			// match the screen and a partial invalidate suffice.
			if (dirtyRect.right != Integer.MIN_VALUE) {
				if (!anchoredLeft && !dismissed)
					invalidate();
				else
					invalidate(Math.max(0, dirtyRect.left), Math.max(0, dirtyRect.top), Math.min(getWidth(), dirtyRect.right), Math.min(getHeight(), dirtyRect.bottom));
				dirtyRect.right = Integer.MIN_VALUE;
			}
		}
		dirty = false;
	}

	/**
	 * Handle finger/pen down: close button, lasso eraser or a new stroke.
	 *
	 * @param ev  Motion event.
	 */
	private void onPointerDown(MotionEvent ev) {
		// Done before the note check, so even a touch with no open note cancels the pending
		// message and stops the editor's scroller.
		handler.removeMessages(1);
		host.getEditor().mScroller.forceFinished();

		if (AppSettings.currentNote == null)
			return;

		int x = (int) ev.getX(ev.getActionIndex());
		int y = (int) ev.getY(ev.getActionIndex());
		if (y >= getHeight())
			y = getHeight() - 1;
		if (y < 0)
			y = 0;
		if (x >= getWidth())
			x = getWidth() - 1;
		if (x < 0)
			x = 0;

		// Close button: X mark at the top of the folded region.
		float pressure = AppSettings.spacingPercents[AppSettings.load(null).wordSpacing] * 0.8f / 100f;
		if (!AppSettings.load(null).wideSpacing)
			pressure = Math.min(pressure, 0.2f);
		float maxpressure = AppSettings.load(null).writeAreaHeight * (1 - AppSettings.load(null).writeAreaAbove) * pressure;
		if (closeButtonVisible) {
			float scrollOffsetRight = Math.min(250 * AppSettings.density + maxpressure, getWidth() * 0.52f);
			int inset = (int) (10 * AppSettings.density);
			if (AppSettings.currentNote.rightToLeft) {
				if (x > (int) (getWidth() - scrollOffsetRight) && x < (int) (getWidth() - scrollOffsetRight + 16 * AppSettings.density + inset + inset) && y > 0 && y < (int) (16 * AppSettings.density + inset + inset)) {
					cancelStroke();
					return;
				}
			} else {
				if (x > (int) (scrollOffsetRight - 16 * AppSettings.density - inset - inset) && x < (int) (scrollOffsetRight) && y > 0 && y < (int) (16 * AppSettings.density + inset + inset)) {
					cancelStroke();
					return;
				}
			}
		}

		// penDown is false only for a pen-only note touched by something that is neither stylus
		// nor eraser.
		boolean isLassoSticky = PenDetector.isStylus(ev);
		if (AppSettings.load((Context) host).isPenOnly(false) && !isLassoSticky && !PenDetector.isEraser(ev))
			host.getEditor().penDown = false;
		else
			host.getEditor().penDown = true;

		// Only this pointer's moves are followed, and lifts of other pointers are ignored.
		activePointer = ev.getPointerId((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		stylusMode = ViewUtils.useStylusPressure(isLassoSticky);

		drawing = true;
		// A layer left in any cache state other than 7 is rebuilt before new ink goes into it.
		if (!inkBuffer.isEmpty() && host.getEditor().cache.getState() != 7)
			refreshBuffer();

		// Lasso when the tool is an eraser, when a pen-only note gets a non-pen touch (drawing was
		// just set, so that term always holds), or when the area is locked outside keyboard mode.
		boolean isSplitMode = PenDetector.isEraser(ev) || ((AppSettings.load((Context) host).isPenOnly(false) && !host.getEditor().penDown && drawing || locked && !editorView.toolbar.keyboardMode));
		lassoMode = isSplitMode;
		if (isSplitMode) {
			// cancelStroke first clears pendingScroll and, if the layer was shifted, marks it
			// dismissed, so the lasso works over strokes drawn in place.
			cancelStroke();
			currentPath.reset();
			drawingPath = true;
			currentPath.moveTo(x, y);
			lastX = x;
			lastY = y;
			// Cells are laid out only when there are strokes to erase. With an empty buffer,
			// drawing is cleared and the touch's moves are ignored.
			if (!inkBuffer.isEmpty()) {
				pointCount = 0;
				editorView.renderer.layoutCells(inkBuffer, getWidth(), getHeight());

				strokeTracker.setStart(x, y);
				lastCellIndex = -1;
				recordCell(x, y);
				ThemeColors.lassoPaint.setColor(0xFF808080);
			} else {
				drawing = false;
			}
		} else {
			int color = host.getColorPalette().getColor();
			int shiftX = 0;
			// The first stroke starts a fresh session: the default ink colour becomes black, the
			// fold flags are reset, the mirror bitmap and cache are wiped, and beginState(7)
			// provides the canvas kept in strokeCanvas. Only here is the colorFlags value
			// computed; later strokes pass 0.
			if (inkBuffer.isEmpty()) {
				if (color == ThemeColors.defaultInkColor)
					color = 0xFF000000;
				dismissed = false;
				pendingScroll = false;
				showCloseButton = false;
				shiftX = ViewUtils.colorFlags(color);
				editorView.setOverlayVisible(false);
				if (editorView.bitmap != null)
					editorView.bitmap.eraseColor(0);
				host.getEditor().cache.clear();
				strokeCanvas = host.getEditor().cache.beginState(7);
				dirtyRect.right = Integer.MIN_VALUE;

				if (stylusMode)
					PenEvents.startStylusSession();

				// The start edge decides anchoring. In a left-to-right note with width 1000, the
				// drag zone is 400, so a first stroke begun at x = 700 is unanchored from the
				// start.
				float dragZone = getWidth() * 0.4f;
				if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft)
					anchoredLeft = x > dragZone;
				else
					anchoredLeft = x < getWidth() - dragZone;
			} else {
				// Later strokes map the default colour to black only when the buffer's base colour
				// is black, which keeps one session's ink consistent.
				if (color == ThemeColors.defaultInkColor && inkBuffer.baseColor == 0xFF000000)
					color = 0xFF000000;
				if (anchoredLeft) {
					if (isDragZone(x)) {
						anchoredLeft = false;
						showCloseButton = false;
						invalidate();
						dirtyRect.right = Integer.MIN_VALUE;
					}
				} else {
					boolean dismissTrigger = false;
					// A touch inside the close panel's width at the start edge shifts the ink so
					// its far edge sits 38dp from that edge. Example for left-to-right: density 2
					// and maxX 900 give a shift of 76 - 900 = -824. State 8 then makes
					// refreshBuffer redraw into the same canvas.
					if (hasOverflow() && !dismissed && showCloseButton) {
						float dismissOuter = Math.min(250 * AppSettings.density + maxpressure, getWidth() * 0.52f);
						if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft)
							dismissTrigger = x > getWidth() - dismissOuter;
						else
							dismissTrigger = x < dismissOuter;
					}
					if (dismissTrigger) {
						int pixelShift;
						if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft)
							pixelShift = (int) (getWidth() - 38.0f * AppSettings.density - inkBuffer.minX);
						else
							pixelShift = (int) (38.0f * AppSettings.density - inkBuffer.maxX);
						shiftContent(pixelShift);
						if (host.getEditor().cache.getState() == 7)
							host.getEditor().cache.setState(8);
						showCloseButton = false;
						anchoredLeft = true;
						invalidate();
						dirtyRect.right = Integer.MIN_VALUE;
					}
				}

				// Writing again near the start edge after re-anchoring ends the pending scroll.
				if (anchoredLeft && pendingScroll && isInEdgeZone(maxpressure, x)) {
					pendingScroll = false;
					if (!dismissed) {
						invalidate();
						dirtyRect.right = Integer.MIN_VALUE;
					}
				}
			}

			// Seeds the 4 ms sampling throttle used for move events.
			lastEventTime = ev.getEventTime();
			short p = PenEvents.readPressure(ev, stylusMode);
			// dirty marks the stroke as fresh for the first appendPoint call.
			inkBuffer.beginStroke((short) x, (short) y, p, stylusMode, color, true, true, false, 0.8f, shiftX);
			dirty = true;
		}
	}

	/**
	 * Handle finger/pen up: finish the lasso erase or the current stroke.
	 *
	 * @param ev  Motion event.
	 * @param forceLassoPenUp  True when the touch is cut off by another pointer; the lasso selection is dropped.
	 */
	private void onPointerUp(MotionEvent ev, boolean forceLassoPenUp) {
		// Forced and real lifts that arrive without an active drawing do nothing.
		if (!drawing)
			return;

		// The first pen touch after palm rejection is enabled marks a stylus as seen and clears
		// the selection once.
		if (host.getEditor().penDown && !AppSettings.stylusSeen && AppSettings.load(null).palmRejected) {
			AppSettings.stylusSeen = true;
			host.clearSelection();
		}

		if (lassoMode) {
			// Lasso eraser: erase the strokes crossing the recorded cells.
			if (forceLassoPenUp) {
				activePointer = -1;
				pointCount = 0;
				dirty = false;
				dirtyRect.right = Integer.MIN_VALUE;
			} else if (inkBuffer.isEmpty()) {
				activePointer = -1;
				dirty = false;
				dirtyRect.right = Integer.MIN_VALUE;
			} else if (pointCount > 0) {

				// Strokes crossing the recorded cells are erased at the current scroll offset.
				// With no cells recorded, nothing is erased, but the view is still repainted
				// below.
				inkBuffer.eraseStrokes(strokeStore, scrollOffset, pointBuffer, pointCount);
				pointCount = 0;

				// Erasing the last stroke clears the layer and unlocks the area; otherwise the
				// remaining strokes are redrawn.
				if (inkBuffer.isEmpty()) {
					if (editorView.bitmap != null)
						editorView.bitmap.eraseColor(Color.TRANSPARENT);
					host.getEditor().cache.clear();
					editorView.writeArea.setLocked(false);
				} else {
					refreshBuffer();
				}
				host.getEditor().invalidate();
				editorView.toolbar.invalidate();
			}

			invalidate();
			host.getEditor().penDown = false;
			drawing = false;
			drawingPath = false;
		} else {
			host.getEditor().penDown = false;
			drawing = false;
			drawingPath = false;

			host.getTopMenu().hide();
			// Same start-edge offset as in drawSegment, so the closing segment lines up with the
			// earlier ones.
			float scrollOffsetLeft = -scrollOffset;
			if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft) {
				float lineWidth = 28.4f * AppSettings.density / (AppSettings.load(null).writeAreaHeight * (1.0f - AppSettings.load(null).writeAreaAbove));
				scrollOffsetLeft = editorView.getBitmapWidth() / lineWidth - getWidth() - scrollOffset;
			}
			inkBuffer.endStroke(dirty, dirtyRect, strokeCanvas, editorView.canvas, scrollOffsetLeft, PenEvents.upPressure(stylusMode), true, false, 0.8f);

			// Assumes endStroke has counted the new stroke, so strokeCount - 1 is its index.
			strokeStore.addStroke(scrollOffset, inkBuffer.strokeCount - 1);

			dirty = false;
			if (dirtyRect.right != Integer.MIN_VALUE) {
				// Unlike drawSegment, the whole view is invalidated whenever the layer is
				// unanchored, dismissed or not.
				if (!anchoredLeft)
					invalidate();
				else
					invalidate(Math.max(0, dirtyRect.left), Math.max(0, dirtyRect.top), Math.min(getWidth(), dirtyRect.right), Math.min(getHeight(), dirtyRect.bottom));
				host.getEditor().invalidate();
				editorView.toolbar.invalidate();
				this.dirtyRect.right = Integer.MIN_VALUE;
			}

			// Only a shifted layer with no close panel schedules message 1, carrying the lift
			// coordinates, after commitDelay; the next pointer down removes it.
			if (!anchoredLeft && !dismissed && !showCloseButton) {
				handler.sendMessageDelayed(handler.obtainMessage(1, (int) ev.getX(), (int) ev.getY()), AppSettings.load(null).commitDelay);
			}
		}
	}

	/**
	 * Checks whether x lies in the 38dp strip plus the given gap at the start edge.
	 *
	 * @param x  Current x coordinate.
	 */
	private boolean isInEdgeZone(float maxpressure, int x) {
		// The zone is the gap plus 38dp, measured from the start edge. Example: gap 30 and density
		// 2 give x < 106 for left-to-right, or x > width - 106 for right-to-left.
		maxpressure += 38 * AppSettings.density;
		if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft)
			return (x > getWidth() - maxpressure);
		else
			return (x < maxpressure);
	}

	/**
	 * Whether the touch lies in the drag zone (the far 40% of the view).
	 *
	 * @param x  Current x coordinate.
	 */
	private boolean isDragZone(int x) {
		// Without overflow this is always false. The drag zone is the far 40% of the view. When
		// dismissed, a point still over the ink does not count; otherwise dismissal ends. Example:
		// width 1000 and maxX 800 give x = 700 false and x = 850 true, which clears dismissed.
		boolean isDragZoneCondition = false;
		if (hasOverflow()) {
			float dragZone = getWidth() * 0.4f;
			if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft)
				isDragZoneCondition = x < dragZone;
			else
				isDragZoneCondition = x > getWidth() - dragZone;
			if (isDragZoneCondition) {
				if (dismissed) {
					if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft)
						isDragZoneCondition = inkBuffer.minX < x;
					else
						isDragZoneCondition = inkBuffer.maxX > x;
					if (isDragZoneCondition)
						return false;
					dismissed = false;
				}
				isDragZoneCondition = true;
			}
		}
		return isDragZoneCondition;
	}

	/** Shift all strokes horizontally by shiftX. */
	private void shiftContent(int shiftX) {
		// scrollOffset follows every renderer shift, so the offsets later given to appendPoint,
		// addStroke and eraseStrokes match the shifted coordinates.
		inkBuffer.shiftX(shiftX);
		scrollOffset += shiftX;
	}

	/** Build the layout blocks from {@link StrokeRenderer} and wrap each one as a span in a SpannableStringBuilder. */
	private SpannableStringBuilder buildText() {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		try {
			// Each block in the renderer's chain becomes one U+FFFC character carrying the block
			// as its span. Any exception is swallowed, and whatever was built so far, possibly
			// nothing, is returned.
			if (AppSettings.currentNote != null)
				AppSettings.currentNote.syncText();
			LayoutBlock b = inkBuffer.buildLayout(this.host.getMarginBottom(), true, AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft, false, false, false);
			while (b != null) {
				LayoutBlock next = b.next;
				// Detach from the chain before using the block as a span.
				b.next = null;
				ssb.append('\uFFFC');  // object replacement character
				ssb.setSpan(b, ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				b = next;
			}
		} catch (java.lang.Exception e) {}
		return ssb;
	}

	/**
	 * Whether the strokes reach into the visible area and there is still room to write.
	 *
	 * @return true -- show the drag handle and enable horizontal scroll.
	 */
	private boolean hasOverflow() {
		// maxScroll is the bitmap width in stroke units minus the view width. Example for
		// left-to-right: with maxScroll ≈ 6922 from the drawSegment numbers, maxX 900 and
		// scrollOffset 0 give 900 < 1021 and 900 < 6922, so the result is true.
		float lineWidth = 28.4f * AppSettings.density / (AppSettings.load(null).writeAreaHeight * (1.0f - AppSettings.load(null).writeAreaAbove));
		float maxScroll = (editorView.getBitmapWidth() / lineWidth) - getWidth();
		if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft) {
			return (inkBuffer.minX > -10 * AppSettings.density - 1 && -inkBuffer.minX + scrollOffset < (int) maxScroll);
		} else {
			return (inkBuffer.maxX < getWidth() + 10 * AppSettings.density + 1
					&& inkBuffer.maxX - scrollOffset < (int) maxScroll);
		}
	}

	/** Insert the written strokes into the editor and reset the area. */
	public final void commit() {
		if (inkBuffer.isEmpty()) {
			resetState();
		} else if (pendingSave && host instanceof Activity && !AppSettings.isDeviceValid((Context) host)) {
			PayBarController.show((Activity) host, true);
			resetState();
		} else {
			// The palette takes the ink's colour before the text is inserted, and the stylus
			// session ends only for stylus input.
			if (!inkBuffer.isEmpty() && inkBuffer.baseColor != 0 && inkBuffer.baseColor != host.getColorPalette().getColor())
				host.getColorPalette().setColor(inkBuffer.baseColor);
			host.getEditor().cursorHelper.insertText((CharSequence) buildText(), false, true);
			if (stylusMode)
				PenEvents.endStylusSession();
			invalidate();
			resetState();
		}
	}

	/**
	 * Shift the strokes by targetX, limited so they stay within the view.
	 *
	 * @param targetX  Horizontal shift.
	 */
	public final void scrollTo(int targetX) {
		if (inkBuffer.isEmpty()) {
			scrollOffset = 0;
			dismissed = false;
			pendingScroll = false;
			showCloseButton = false;
			anchoredLeft = true;
			host.getEditor().invalidate();
		} else {
			// The shift is clamped so the ink's far edge can move no closer to the start edge than
			// 38dp, and the total offset never passes 0. Example for left-to-right: scrollOffset
			// -200, maxX 500, density 2 give bounds [-424, 200], so 300 becomes 200 and the offset
			// returns to 0.
			if (AppSettings.currentNote != null && AppSettings.currentNote.rightToLeft) {
				int maxPadding = (int) (getWidth() - 38.0f * AppSettings.density - inkBuffer.minX);
				if (targetX > maxPadding)
					targetX = maxPadding;
				else if (targetX < -scrollOffset)
					targetX = -scrollOffset;
			} else {
				int maxPadding = (int) (38.0f * AppSettings.density - inkBuffer.maxX);
				if (targetX < maxPadding)
					targetX = maxPadding;
				else if (targetX > -scrollOffset)
					targetX = -scrollOffset;
			}

			shiftContent(targetX);
			if (host.getEditor().cache.getState() == 7)
				host.getEditor().cache.setState(8);
			showCloseButton = false;
			anchoredLeft = true;
			invalidate();
			dirtyRect.right = Integer.MIN_VALUE;
		}
	}

	/** Restore the scroll offset, apply a stroke range to the buffer and redraw. */
	public final void restoreViewport(int scrollX, int strokeFrom, int strokeTo) {
		// Shifts by the difference so scrollOffset ends equal to scrollX. Cache state 0 then
		// forces refreshBuffer into its full rebuild branch.
		if (scrollOffset != scrollX) {
			int shiftX = scrollX - scrollOffset;
			shiftContent(shiftX);
			}
		inkBuffer.toggleStrokeRange(strokeFrom, strokeTo);
		host.getEditor().cache.setState(0);
		refreshBuffer();
		invalidate();
		host.getEditor().invalidate();
		editorView.toolbar.invalidate();
	}

	/** Restore the scroll offset, apply the given strokes to the buffer and redraw. */
	public final void restoreViewportFromArray(int scrollX, int[] arrayStrokes, int strokeCount) {
		// Same as restoreViewport, but toggles a listed set of strokes instead of a range.
		if (scrollOffset != scrollX) {
			int shiftX = scrollX - scrollOffset;
			shiftContent(shiftX);
		}
		inkBuffer.toggleStrokes(arrayStrokes, strokeCount);
		host.getEditor().cache.setState(0);
		refreshBuffer();
		invalidate();
		host.getEditor().invalidate();
		editorView.toolbar.invalidate();
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
		// The toolbar is repainted because it depends on the lock.
		editorView.toolbar.invalidate();
	}

	protected final void resetState() {
		// Keep the stroke color as the current palette color.
		if (!inkBuffer.isEmpty() && inkBuffer.baseColor != 0 && inkBuffer.baseColor != host.getColorPalette().getColor())
			host.getColorPalette().setColor(inkBuffer.baseColor);

		pendingSave = false;
		activePointer = -1;
		handler.removeMessages(1);

		strokeStore.clear();
		inkBuffer.reset();
		drawingPath = false;
		pointCount = 0;
		scrollOffset = 0;
		dismissed = false;
		pendingScroll = false;
		showCloseButton = false;
		anchoredLeft = true;

		locked = false;
		host.getEditor().penDown = false;
		drawing = false;
		dirty = false;
		dirtyRect.right = Integer.MIN_VALUE;
		host.getEditor().invalidate();
		// Only here is editorView null-checked, so a reset before setEditorView still completes.
		if (editorView != null && editorView.bitmap != null)
			editorView.bitmap.eraseColor(Color.TRANSPARENT);
		host.getEditor().cache.clear();
		strokeCanvas = null;
		if (editorView != null) editorView.setOverlayVisible(true);
		invalidate();
	}

	public final boolean isLocked() {
		return locked;
	}

	/**
	 * Removes no strokes: it clears pendingScroll and, if the layer was shifted, marks it
	 * dismissed and re-anchors it so onDraw draws it in place. It runs for the close button and at
	 * the start of every lasso.
	 */
	public final void cancelStroke() {
		if (pendingScroll) {
			pendingScroll = false;
			invalidate();
		}
		if (!dismissed && !anchoredLeft) {
			dismissed = true;
			anchoredLeft = true;
			invalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event is consumed, because this method always returns true.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		long time;
		if (action == MotionEvent.ACTION_DOWN) {
			AppSettings.touchFlags = 0;

			// Auto palm handling: a stylus refreshes the last-action time, while a finger clears
			// the selection once autoPalm minutes have passed without one. Example: autoPalm 5
			// gives 300000 ms.
			if (!AppSettings.load(null).palmRejected && AppSettings.load(null).autoPalm > 0) {
				time = System.currentTimeMillis();
				if (PenDetector.isStylus(ev)) {
					AppSettings.lastActionTime = time;
					host.clearSelection();
				} else {
					if (time - AppSettings.lastActionTime >= AppSettings.load(null).autoPalm * 60 * 1000L)
						host.clearSelection();
				}
			}

			onPointerDown(ev);
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// A stylus joined the touch: end the current touch and start again with the stylus.
			if (!host.getEditor().penDown && AppSettings.load((Context) host).isPenOnly(false) && PenDetector.isStylus(ev)) {
				onPointerUp(ev, true);
				onPointerDown(ev);
			}
		} else {
			if (action == MotionEvent.ACTION_POINTER_UP) {
				// Ignore lifts of pointers other than the active one.
				int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				// If getPointerId throws, the exception is ignored and the lift falls through to
				// onPointerUp.
				try {
					if (ev.getPointerId(pointerIndex) != activePointer)
						return true;
				} catch (Exception e) {}
			}
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP && action != MotionEvent.ACTION_CANCEL) {
				if (action == MotionEvent.ACTION_MOVE && drawing && activePointer != -1) {
					int idx = ev.findPointerIndex(activePointer);
					if (idx != -1) {
						int x = (int) ev.getX(idx);
						int y = (int) ev.getY(idx);
						if (lassoMode) {
							if (y >= getHeight())
								y = getHeight() - 1;
							if (y < 0)
								y = 0;
							if (x >= getWidth())
								x = getWidth() - 1;
							if (x < 0)
								x = 0;

							currentPath.lineTo(x, y);

							final float left = Math.min(lastX, x);
							final float right = Math.max(lastX, x);
							final float top = Math.min(lastY, y);
							final float bottom = Math.max(lastY, y);
							// Repaint padding is half the pencil width when the buffer is empty,
							// otherwise (int)density >> 1 plus 1, which is 2px at density 2.
							int ds = 0;
							if (inkBuffer.isEmpty())
								ds = (int) (AppSettings.load(null).pencilWidth * 0.8f * 1.37f * AppSettings.density / 2.0f + 0.5f);
							else
								ds = (((int) (1 * AppSettings.density)) >> 1) + (1);
							invalidate(Math.max(0, (int) (left - ds)), Math.max(0, (int) (top - ds)),
									Math.min(getWidth(), (int) (right + ds)), Math.min(getHeight(), (int) (bottom + ds)));

							lastX = x;
							lastY = y;

							if (!inkBuffer.isEmpty()) {
								// The interpolator steps from the last point to this one in
								// cellSize increments, so fast drags record every cell they cross.
								// The final call covers the last interpolated point.
								strokeTracker.setEnd(x, y);
								while (strokeTracker.nextPoint(tmpPoint, editorView.renderer.cellSize))
									recordCell(tmpPoint.x, tmpPoint.y);
								recordCell(tmpPoint.x, tmpPoint.y);
							}
						} else {
							PenEvents.update(ev, idx);

							final int count = ev.getHistorySize();
							int xv, yv;
							// Historical samples are replayed in order, and a sample less than 4
							// ms after the last accepted one is dropped. Example: samples at 2, 5
							// and 9 ms after the last accepted one give 5 and 9.
							for (int i = 0; i < count; i++) {
								xv = (int) ev.getHistoricalX(idx, i);
								yv = (int) ev.getHistoricalY(idx, i);
								time = ev.getHistoricalEventTime(i);
								if (time - lastEventTime >= 4) {
									lastEventTime = time;
									drawSegment(xv, yv, PenEvents.pressureAt(ev, i, xv, yv, stylusMode, time, idx));
								}
							}
							time = ev.getEventTime();
							if (time - lastEventTime >= 4) {
								lastEventTime = time;
								drawSegment(x, y, PenEvents.pressureAt(ev, -1, x, y, stylusMode, time, idx));
							}
						}
					}
				}
			} else {
				onPointerUp(ev, false);
			}

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				AppSettings.touchFlags = 0;
		}
		return true;
	}

	public final void refreshBuffer() {
		// After a shift (state 8), the existing canvas is reused: the visible rows starting 40dp +
		// ds down, matching onDraw's vertical offset, are cleared and every stroke is redrawn
		// there alone. Any other state wipes both bitmaps and opens a fresh state-7 layer drawn at
		// the start-edge offset.
		if (host.getEditor().cache.getState() == 8) {
			host.getEditor().cache.setState(7);

			int ds = (int) (AppSettings.load(null).pencilWidth * 0.8f * 1.37f * AppSettings.density / 2.0f + 0.5f);
			strokeCanvas.drawRect(0, AppSettings.density * 40.0f + ds, getWidth(), getHeight() + AppSettings.density * 40.0f + ds, ThemeColors.clearPaint);
			if (!inkBuffer.isEmpty())
				inkBuffer.draw(strokeCanvas, null, -Float.MAX_VALUE, false, 0, true);
		} else {
			if (editorView.bitmap != null)
				editorView.bitmap.eraseColor(Color.TRANSPARENT);
			host.getEditor().cache.clear();
			strokeCanvas = host.getEditor().cache.beginState(7);

			if (!inkBuffer.isEmpty()) {
				float scrollOffsetLeft = -scrollOffset;
				if (AppSettings.currentNote.rightToLeft) {
					float lineWidth = 28.4f * AppSettings.density / (AppSettings.load(null).writeAreaHeight * (1.0f - AppSettings.load(null).writeAreaAbove));
					scrollOffsetLeft = editorView.getBitmapWidth() / lineWidth - getWidth() - scrollOffset;
				}
				inkBuffer.draw(strokeCanvas, editorView.canvas, scrollOffsetLeft, false, 0, true);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Reset on every frame, so the hit test in onPointerDown only sees a close button that the
		// last frame actually drew.
		closeButtonVisible = false;
		if (host == null || AppSettings.currentNote == null || host.getEditor().cache.getBitmap() == null) {
			return;
		}
		if (host.getEditor().cache.getState() != 7) {
			refreshBuffer();
		}

		// Half the pencil width, rounded: pencilWidth 3 and density 2 give 3.288 + 0.5, which
		// truncates to 3.
		int ds = (int) (AppSettings.load(null).pencilWidth * 0.8f * 1.37f * AppSettings.density / 2.0f + 0.5f);

		// Guide lines of the writing area: bottom line, top line and optional middle line.
		float footLine = AppSettings.load(null).writeAreaHeight;
		ThemeColors.guideLinePaint.setColor(0xFF717171);
		canvas.drawLine(0, footLine, getWidth(), footLine, ThemeColors.guideLinePaint);
		float offLine = AppSettings.load(null).writeAreaAbove * footLine;
		if (AppSettings.load(null).guideline || offLine > 0) {
			float offLineY = offLine;
			if (offLineY < AppSettings.density) {
				offLineY = AppSettings.density;
			}
			canvas.drawLine(0, offLineY, getWidth(), offLineY, ThemeColors.guideLinePaint);
		}
		if (AppSettings.load(null).guideline) {
			canvas.drawLine(0, (offLine + footLine) / 2, getWidth(), (offLine + footLine) / 2, ThemeColors.dashLinePaint);
		}

		if (host.getEditor().cache.getState() == 7) {
			if (hasOverflow()) {
				// b is true only with wideSpacing and a gap fraction above 0.2. Then a marker is
				// drawn over the gap between v2, 75dp above the foot line but never above offLine
				// + 15dp, and 15dp above the foot line.
				float maxpressure = AppSettings.spacingPercents[AppSettings.load(null).wordSpacing] * 0.8f / 100f;
				boolean b = false;
				if (!AppSettings.load(null).wideSpacing) {
					maxpressure = Math.min(maxpressure, 0.2f);
				} else {
					b = maxpressure > 0.2f;
				}
				maxpressure = AppSettings.load(null).writeAreaHeight * (1 - AppSettings.load(null).writeAreaAbove) * maxpressure;
				float scrollOffsetRight;
				float v1 = 15 * AppSettings.density, v2 = footLine - v1 - 60 * AppSettings.density;
				if (v2 < offLine + v1) {
					v2 = offLine + v1;
				}
				if (AppSettings.currentNote.rightToLeft) {
					if (!dismissed) {
						if (!anchoredLeft) {
							pendingScroll = true;
							scrollOffsetRight = Math.min(250 * AppSettings.density + maxpressure, getWidth() * 0.52f);
							if (showCloseButton)
								canvas.drawLine(getWidth() - scrollOffsetRight, 0, getWidth() - scrollOffsetRight, getHeight(), ThemeColors.dashLinePaint);

							host.getEditor().inkMatrix.setTranslate((int) (getWidth() - 38.0f * AppSettings.density - inkBuffer.minX), -(40.0f * AppSettings.density + ds));
							canvas.drawBitmap(host.getEditor().cache.getBitmap(), host.getEditor().inkMatrix, null);

							if (showCloseButton) {
								// Close button.
								closeButtonVisible = true;
								canvas.drawRect(getWidth() - scrollOffsetRight, 0, getWidth(), getHeight(), fillPaint);
								int inset = (int) (10 * AppSettings.density);
								closeIcon.setBounds((int) (getWidth() - scrollOffsetRight + inset), inset,
										(int) (getWidth() - scrollOffsetRight + 16 * AppSettings.density + inset),
										(int) (16 * AppSettings.density + inset));
								closeIcon.draw(canvas);
								if (b)
									canvas.drawRect(getWidth() - 38.0f * AppSettings.density - maxpressure, v2, getWidth() - 38.0f * AppSettings.density, footLine - v1, overlayPaint);

								canvas.clipRect(0, 0, getWidth() - scrollOffsetRight, getHeight());
							} else {
								// Folded strip at the edge.
								canvas.drawRect(getWidth() - 38.0f * AppSettings.density - ds, 0, getWidth(), getHeight(), fillPaint);
								canvas.clipRect(0, 0, getWidth() - 38.0f * AppSettings.density - ds, getHeight());
							}
						} else if (pendingScroll) {
							host.getEditor().inkMatrix.setTranslate(0, -(40.0f * AppSettings.density + ds));
							canvas.drawBitmap(host.getEditor().cache.getBitmap(), host.getEditor().inkMatrix, null);
							canvas.drawRect(getWidth() - 38.0f * AppSettings.density - ds - maxpressure, 0, getWidth(), getHeight(), fillPaint);

							if (b)
								canvas.drawRect(getWidth() - 38.0f * AppSettings.density - maxpressure, v2, getWidth() - 38.0f * AppSettings.density, footLine - v1, overlayPaint);
							return;
						}
					}
				} else {
					if (!dismissed) {
						// Drawing the shifted layer sets pendingScroll as a side effect. The
						// clipRect is applied after the panel or strip, so the lasso path drawn
						// later never covers them.
						if (!anchoredLeft) {
							pendingScroll = true;
							scrollOffsetRight = Math.min(250 * AppSettings.density + maxpressure, getWidth() * 0.52f);
							if (showCloseButton)
								canvas.drawLine(scrollOffsetRight, 0, scrollOffsetRight, getHeight(), ThemeColors.dashLinePaint);

							host.getEditor().inkMatrix.setTranslate((int) (38.0f * AppSettings.density - inkBuffer.maxX), -(40.0f * AppSettings.density + ds));
							canvas.drawBitmap(host.getEditor().cache.getBitmap(), host.getEditor().inkMatrix, null);

							if (showCloseButton) {
								closeButtonVisible = true;
								// Close button.
								canvas.drawRect(0, 0, scrollOffsetRight, getHeight(), fillPaint);
								if (b)
									canvas.drawRect(38.0f * AppSettings.density, v2, 38.0f * AppSettings.density + maxpressure, footLine - v1, overlayPaint);

								int inset = (int) (10 * AppSettings.density);
								closeIcon.setBounds((int) (scrollOffsetRight - 16 * AppSettings.density - inset), inset,
										(int) (scrollOffsetRight - inset),
										(int) (16 * AppSettings.density + inset));
								closeIcon.draw(canvas);

								canvas.clipRect(scrollOffsetRight, 0, getWidth(), getHeight());
							} else {
								// Folded strip at the edge.
								canvas.drawRect(0, 0, 38.0f * AppSettings.density + ds, getHeight(), fillPaint);
								canvas.clipRect(38.0f * AppSettings.density + ds, 0, getWidth(), getHeight());
							}
						} else if (pendingScroll) {
							host.getEditor().inkMatrix.setTranslate(0, -(40.0f * AppSettings.density + ds));
							canvas.drawBitmap(host.getEditor().cache.getBitmap(), host.getEditor().inkMatrix, null);

							canvas.drawRect(0, 0, 38.0f * AppSettings.density + ds + maxpressure, getHeight(), fillPaint);
							if (b)
								canvas.drawRect(38.0f * AppSettings.density, v2, 38.0f * AppSettings.density + maxpressure, footLine - v1, overlayPaint);
							return;
						}
					}
				}
			}
			// The vertical offset -(40dp + ds) matches the rows that refreshBuffer clears.
			host.getEditor().inkMatrix.setTranslate(0, -(40.0f * AppSettings.density + ds));
			canvas.drawBitmap(host.getEditor().cache.getBitmap(), host.getEditor().inkMatrix, null);

			if (drawingPath) {
				canvas.drawPath(currentPath, inkBuffer.isEmpty() ? ThemeColors.eraseLassoPaint : ThemeColors.lassoPaint);
			}
		}
	}

	/**
	 * Cleared by resetState and checked by commit before any insert.
	 */
	private boolean pendingSave;

	@Override
	public PointerIcon onResolvePointerIcon(MotionEvent event, int index) {
		int toolType = event.getToolType(index);
		// A hovering stylus after autoPalm idle minutes resets stylusSeen and clears the
		// selection, and every stylus hover refreshes the last-action time.
		if (!AppSettings.load(null).palmRejected && AppSettings.load(null).autoPalm > 0 && toolType == MotionEvent.TOOL_TYPE_STYLUS) {
			long time = System.currentTimeMillis();
			if (time - AppSettings.lastActionTime >= AppSettings.load(null).autoPalm * 60 * 1000L) {
				AppSettings.stylusSeen = false;
				host.clearSelection();
				host.getEditor().invalidate();
			}
			AppSettings.lastActionTime = time;
		}
		// The arrow icon is shown for non-finger tools such as a mouse, and for a stylus or eraser
		// only when showPointer is on; fingers and other pens get the pen icon.
		return (PointerIcon) (((toolType != MotionEvent.TOOL_TYPE_STYLUS && toolType != MotionEvent.TOOL_TYPE_ERASER) || AppSettings.load(null).showPointer)
				&& toolType != MotionEvent.TOOL_TYPE_FINGER ? host.getEditor().arrowPointerIcon : host.getEditor().penPointerIcon);
	}
}
