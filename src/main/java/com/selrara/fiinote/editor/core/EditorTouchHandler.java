/*
 * Turns touch events on the note editor into ink strokes, lasso erasing, shape-handle taps, frame
 * edits, colour picks and page panning, and draws the page with any stroke in progress on top.
 * onTouchEvent sends a down to onTouchDown, moves to onTouchMove and up or cancel to its own
 * finishing branch. onTouchDown picks the tool through getCurrentTool, maps the touch into page
 * coordinates and creates currentItem; moves feed points through applyToolSamples and applyToolAt;
 * the finishing branch adds the item to the current note's layer with an undo record. The flags
 * touchActive and panTracking, the canvases layerCanvas and overlayCanvas, and dirtyRect carry
 * state from one step to the next, and reset clears them. drawContent lays the cached page bitmap,
 * the tile overlay, handles, the lasso path and the tool preview over each other.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.widgets.EntryList;
import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.drawing.AnnotationTool;
import com.selrara.fiinote.drawing.BoxGeometry;
import com.selrara.fiinote.drawing.ConnectorTool;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.pen.DrawableResolver;
import com.selrara.fiinote.drawing.HandleTool;
import com.selrara.fiinote.drawing.HandwriteTool;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.drawing.LassoSelector;
import com.selrara.fiinote.drawing.TextTool;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.item.PointNode;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.action.DeleteAction;
import com.selrara.fiinote.editor.action.EditAction;
import com.selrara.fiinote.editor.render.ActivityHelper;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.editor.render.PenEvents;
import com.selrara.fiinote.editor.render.SaveTrackingCanvas;
import com.selrara.fiinote.editor.render.ThumbnailRenderer;
import com.selrara.fiinote.editor.render.TileDrawer;
import com.selrara.fiinote.editor.render.ViewportCache;
import com.selrara.fiinote.editor.render.pen.PenDetector;
import com.selrara.fiinote.shape.ShapeRenderer;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.wxapi.ImeHost;

import java.util.HashSet;

/**
 * Screen points become page points by one formula used throughout: subtract the 14 dp left inset,
 * divide by zoom and page scale, add the scroll divided by scale, subtract the left margin in
 * pixels, and for y add the note's top offset.
 */
public final class EditorTouchHandler {
	/*
	 * ------------------------------------------------------------------------
	 *  Touch input
	 * ------------------------------------------------------------------------
	 */
	private DrawableResolver currentTool;   /* Active tool instance */
	/**
	 * Id of the pointer this handler follows. It is -1 after reset and when a strict pen-only
	 * setting ignores a finger, so onTouchMove drops every move until the next down.
	 */
	private int pointerId;
	/**
	 * Screen position of the down. Moves are measured from it against the 30 dp tap slop, and
	 * frame drags against half of that.
	 */
	private float downX, downY;
	/**
	 * True from the down until the pointer strays more than 30 dp from it on either axis.
	 */
	private boolean tapCandidate;
	/**
	 * Whether the down point was snapped to an anchor or the grid; together with the snap of the
	 * up point it decides whether a connector ends through ConnectorTool.finishSnapped.
	 */
	private boolean snapped;
	/**
	 * Time of the last counted tap. A new up whose eventTime falls within 600 ms of it counts as a
	 * repeat; after a repeat it is set 200 ms into the future.
	 */
	private long lastClickTime;
	/**
	 * Wall-clock time of the down from System.currentTimeMillis, compared with lastClickTime; it
	 * is not the MotionEvent clock.
	 */
	private long eventTime;
	/**
	 * Sent as the payload of the handle message when a handle is hit while drawMode is 0.
	 */
	boolean tapFlag;
	/**
	 * Handle centres in page coordinates. The second and third handles are drawn only while their
	 * coordinates are above -Float.MAX_VALUE.
	 */
	float handleX, handleY, handle2X, handle2Y;
	float handle3X;
	float handle3Y;
	/**
	 * Set when a stroke starts and cleared once a point is applied, so tools know the first
	 * segment is still to come. For the frame tool it stays true until a move passes half the tap
	 * slop, which marks the gesture as a plain tap.
	 */
	public boolean pendingRedraw;
	/**
	 * True while a tool stroke is under way; panTracking is set instead for a finger pan, and
	 * isScrolling once that pan has passed its 10 dp threshold.
	 */
	boolean touchActive;
	boolean isScrolling;
	boolean panTracking;
	/**
	 * Set when an editing touch leaves the tap slop, and when a stylus second pointer restarts the
	 * gesture.
	 */
	public boolean editTouch;
	/**
	 * Created at the host's getCurrentPage() by getPageSize() size by ensureBuffer; drawOverlay
	 * may replace it with the bitmap its tile renderer returns.
	 */
	public Bitmap drawBuffer;     /* Shared scroll/content buffer (full page) */
	/**
	 * Shape whose handles drawContent paints; cleared in the finally block of every finished
	 * touch.
	 */
	public BoxItem handleTarget;
	/** The table editor has a box, not a text item, selected. */
	public boolean boxMode;
	/**
	 * Set when a stroke ends, so the next drawContent runs the trailing handlers even when its
	 * clip is narrower than the page.
	 */
	private boolean skipNextDraw;
	/**
	 * Last pan position, measured from the 14 dp inset and clamped at zero; each move scrolls by
	 * the difference from it.
	 */
	private float lastDownX, lastDownY;
	private short pressure; /* Pen pressure */
	private NoteItem currentItem;   /* Current item being drawn */
	/**
	 * Canvas on the editor cache in state 2 with one extra save pushed, for tools that draw
	 * straight into the cached page. It must be restored before it is dropped, which both reset
	 * and the up path do.
	 */
	private Canvas layerCanvas;
	/**
	 * SaveTrackingCanvas on drawBuffer, made by ensureBuffer and pointed at each new bitmap by
	 * drawOverlay.
	 */
	private Canvas bufferCanvas;
	/**
	 * Canvas made on drawBuffer for each stroke and moved into page coordinates; lasso points and
	 * the finished item are drawn onto it.
	 */
	private Canvas overlayCanvas;
	long lastTapTime;
	/**
	 * MotionEvent time of the last ink sample that was drawn, used by the 4 ms throttle in
	 * onTouchMove.
	 */
	private long lastEventTime;
	/**
	 * Page-space area changed by the latest points. A right edge of Integer.MIN_VALUE means
	 * nothing is pending; the code resets it that way instead of calling setEmpty.
	 */
	private Rect dirtyRect = new Rect();
	/**
	 * 300 floats handed to createItem for each new item. After a stroke is added it is replaced by
	 * that item's getPoints() array when that is not null.
	 */
	private float[] pointBuffer = new float[300];
	/**
	 * Tile cache that draws the layer's items; drawOverlay initialises it while it is not valid,
	 * ensureBuffer resets it and invalidateRect adds dirty areas to it.
	 */
	private ViewportCache renderer = new ViewportCache();
	/**
	 * Items gathered by the lasso while it erases; the up step removes them from the layer and
	 * then empties the set.
	 */
	private final HashSet<NoteItem> selectedItems = new HashSet<NoteItem>();
	private final LassoSelector lassoSelection = new LassoSelector();
	int tapCount = 1;   /* Tap count for double/triple tap */
	/**
	 * Non-zero while mode handles are shown; a value of 1 picks one handle style and any other
	 * non-zero value the other. The finally block of every up sets it back to 0.
	 */
	public int drawMode = 0;
	/**
	 * Callback that drawOverlay gives to renderer.init.
	 */
	final TileDrawer editorListener = new EditorDrawCallback(this);
	ShapeRenderer shapeRenderer = new ShapeRenderer();
	/**
	 * Messages with what 1 carry either a delayed tap (arg1 and arg2 are the screen x and y, obj
	 * the new item or null) or a handle or shape action (arg1 is Integer.MIN_VALUE). onTouchDown
	 * and reset remove pending ones.
	 */
	private Handler handler = new TouchHandler(this);
	final EditorHost host;
	/**
	 * Null when the constructor gets no bitmap; the lasso uses it for layout and collection, so
	 * lasso selection needs it to be non-null.
	 */
	public final ThumbnailRenderer dragLayer;
	final Editor editor;

	/**
	 * The host is used both as a Context and as a FiiNote or ImeHost throughout, so it has to be
	 * one of those.
	 */
	protected EditorTouchHandler(EditorHost host, Editor editor, Bitmap drawBuffer) {
		this.host = host;
		this.dragLayer = drawBuffer != null ? new ThumbnailRenderer(drawBuffer) : null;
		this.editor = editor;
		// Starts dirtyRect in its "nothing pending" state.
		dirtyRect.right = Integer.MIN_VALUE;
	}

	/**
	 * Draw the active tool overlay (cursor/pen shadow) in screen space.
	 */
	private void drawToolOverlay(Canvas canvas, int paddingX, int paddingY, float scale) {
		// Draws only while a stroke is active. The colour picker draws in screen space, shifted by
		// the 14 dp inset, over the cached page bitmap; other tools draw in page space, shifted by
		// inset and margin and scaled. The frame index is the frame count, one less when the last
		// frame has text: with 3 frames and text on the last one the index is 2, otherwise 3.
		if (touchActive) {
			if (currentTool == ItemKinds.ResourceCache) {
				canvas.save();
				canvas.translate(14.0F * AppSettings.density + paddingX, 0.0F * AppSettings.density + paddingY);
				ItemKinds.ResourceCache.draw(canvas, editor.cache.getBitmap());
			} else {
				canvas.save();
				canvas.translate((14.0F + AppSettings.currentNote.getLeftMargin() * scale) * AppSettings.density, 0.0F * AppSettings.density - AppSettings.currentNote.getTopOffset() * scale);
				canvas.scale(scale, scale);

				if (currentTool == ItemKinds.frameTool) {
					ItemKinds.frameTool.drawFrame(canvas, ItemKinds.frameTool.frame, AppSettings.currentNote.layer.frames.count + (AppSettings.currentNote.layer.frames.count == 0 || AppSettings.currentNote.layer.frames.boxes[AppSettings.currentNote.layer.frames.count - 1].text == null ? 0 : -1));
				} else
					currentTool.draw((Context) host, Constants.ItemRendererRegistry, canvas, currentItem, editor.inkContext, AppSettings.currentNote.getScale(host.getCurrentPage()), null, null, false, host.getCurrentPage(), false);
			}
			// One restore matches whichever of the two saves ran.
			canvas.restore();
		}
	}

	/**
	 * Remove the item from the layer and delete its stored data once no other item refers to it.
	 */
	public static void registerLinkTarget(NoteItem item) {
		// The item leaves the layer first, so the scans below see only other items. A type 9
		// attachment with a non-zero size and a key has its stored file deleted only when no
		// remaining attachment has the same keyOf value; a type 60 item's backgroundFile is
		// compared with equals the same way. Items of any other type are only removed.
		AppSettings.currentNote.layer.remove(item);
		if (item.type == 9
				&& ((AttachmentItem) item).width != 0
				&& ((AttachmentItem) item).height != 0
				&& ((AttachmentItem) item).key != null) {
			// A selected attachment has its preview reset before its stored file can go.
			if (item == AppSettings.currentNote.selectedItem)
				AppSettings.currentNote.resetPreview();
			// Only delete if no other attachment of the same key remains in the layer.
			for (NoteItem other = (NoteItem) AppSettings.currentNote.layer.head; other != null; other = (NoteItem) other.next)
				if (other.type == 9 && ((AttachmentItem) other).width != 0 && ((AttachmentItem) other).height != 0 && ((AttachmentItem) other).key != null
					&& AttachmentItem.keyOf(((AttachmentItem) item).key).equals(AttachmentItem.keyOf(((AttachmentItem) other).key)))
					return;
			// Reached only when the scan found no other item sharing this key.
			BitmapSaver.DocumentStore.delete(AttachmentItem.keyOf(((AttachmentItem) item).key));
			return;
		}
		// Same rule for type 60 items, keyed by their background file name.
		if (item.type == 60
				&& ((ElementChange) item).backgroundFile != null) {
			for (NoteItem other = (NoteItem) AppSettings.currentNote.layer.head; other != null; other = (NoteItem) other.next)
				if (other.type == 60 && ((ElementChange) other).backgroundFile != null
					&& ((ElementChange) item).backgroundFile.equals(((ElementChange) other).backgroundFile))
					return;
			// No other type 60 item uses this file, so it is deleted from the document store.
			BitmapSaver.DocumentStore.delete(((ElementChange) item).backgroundFile);
			return;
		}
	}

	/**
	 * Replay the samples buffered by ActivityHelper, or the last position when nothing was buffered.
	 */
	private void applyToolSamples(DrawableResolver tool, float ex, float ey, short p, boolean skipLast, boolean lastOnly, float canvasScale) {
		// With nothing buffered one point is replayed: ex,ey when skipLast is set, otherwise the
		// last recorded sample. Otherwise a pending point goes first, then every buffered sample
		// oldest first, each passed as smoothed so it is queued rather than drawn; lastOnly marks
		// only the final one as lastDup.
		if (ActivityHelper.count == 0) {
			applyToolAt(tool, skipLast ? ex : ActivityHelper.lastX, skipLast ? ey : ActivityHelper.lastY, p, skipLast, lastOnly, canvasScale);
		} else {
			if (ActivityHelper.hasPending)
				applyToolAt(tool, ActivityHelper.lastX, ActivityHelper.lastY, p, skipLast, false, canvasScale);
			// The start index is head - count + 1, wrapped by slots.length. With 8 slots, head 2
			// and count 4: head is below count, so z = 1 + (2 - 4 + 8) = 7, and the samples are
			// read at 7, then 8 wraps to 0, then 1 and 2, ending at head.
			for (int z = 1 + (ActivityHelper.head >= ActivityHelper.count ? ActivityHelper.head - ActivityHelper.count : (ActivityHelper.head - ActivityHelper.count + ActivityHelper.slots.length)), i = 0; i < ActivityHelper.count; i++)
				applyToolAt(tool, ActivityHelper.xs[z + i < ActivityHelper.slots.length ? z + i : z + i - ActivityHelper.slots.length], ActivityHelper.ys[z + i < ActivityHelper.slots.length ? z + i : z + i - ActivityHelper.slots.length], p, true, lastOnly && i == ActivityHelper.count - 1, canvasScale);
		}
	}

	public void setBoxMode(boolean box) {
		// The editor is invalidated so the table editor draws the new box or text state.
		boxMode = box;
		editor.invalidate();
	}

	/**
	 * Tap dispatch — checks checkbox, item links
	 */
	boolean dispatchTapAt(int x, int y, NoteItem selectedItemForMenu, boolean checkBox, boolean notMoved) {
		// Only a FiiNote host handles taps. docX takes off the inset, divides by zoom, subtracts
		// the scaled margin and adds the scroll. For example, with density 2, zoom 1, scale 1,
		// margin 10 and scroll 0, a tap at x 228 gives 228 - 28 - 20 = 180.
		if (!(host instanceof FiiNote)) return false;
		float scale = AppSettings.currentNote.getScale(host.getCurrentPage());
		int docX = (int) ((x - 14.0F * AppSettings.density) / editor.zoom - AppSettings.currentNote.getLeftMargin() * scale * AppSettings.density + editor.getScrollX());
		int docY = (int) ((y - 0.0F * AppSettings.density) / editor.zoom + editor.getScrollY());
		// -1 means the tap lies outside the text layout; getAccurateOffset takes the point in view
		// terms (it takes the padding off and adds the scroll itself).
		int offset = editor.getAccurateOffset(editor.getLayout(), docX + editor.getTotalPaddingLeft() - editor.getScrollX(), docY + editor.getTotalPaddingTop() - editor.getScrollY(), false);
		boolean handled = false;
		NoteItem foundItem = null;
		// Outside the text an item is looked for under the tap; inside, the character at the
		// offset is offered to SpanUtils.handleClick.
		if (offset == -1) {
			// Outside the text: look for an item under the tap
			foundItem = checkBox ? editor.tableEditor.findItemAt(x, y, notMoved) : editor.selection.findItem(x, y, notMoved);
			handled = foundItem != null;
		} else {
			// Check if tapped on a checkbox/annotation character
			handled = SpanUtils.handleClick(editor, offset);
		}
		// Whatever neither step took is tried once more as a tap at the page point.
		if (!handled) {
			handled = SpanUtils.handleTapAtPoint(editor, docX, docY, false, scale);
		}
		// A handled tap on the item just drawn (the layer's tail) removes that item again through
		// deleteItemUndo; if that refuses, the whole tap reports false and no item is activated.
		if (handled) {
			if (selectedItemForMenu != null && selectedItemForMenu == AppSettings.currentNote.layer.tail) {
				if (!deleteItemUndo(selectedItemForMenu)) return false;
			} else
				host.getEditor().invalidate();
			if (foundItem != null) host.getEditor().tableEditor.activate(foundItem, checkBox, x, y, false, true);
			return true;
		}
		// The new item is taken off the layer for the lookup so that the item beneath it is found,
		// then added back at the end of the layer.
		if (checkBox && selectedItemForMenu != null && selectedItemForMenu == AppSettings.currentNote.layer.tail) {
			// Look under the just drawn item for another item to select
			AppSettings.currentNote.layer.remove(selectedItemForMenu);
			NoteItem cellItem = editor.selection.findItem(x, y, false);
			AppSettings.currentNote.layer.add(selectedItemForMenu);
			if (cellItem != null) {
				// An item was found beneath: a timed prompt offers to select it, and
				// LinkTapListener receives both items and the tap point.
				host.getTopMenu().showMessageTimed(((Context) host).getString(R.string.is_it_).replace("%s", ((Context) host).getString(R.string.select)), new LinkTapListener(this, selectedItemForMenu, cellItem, x, y), 2500, true);
			} else {
				// Default state 5 with the link prompt enabled is treated as mode 3. A prompt is
				// shown only for text modes or mode 5, naming keyboard, text box or handwriting in
				// quotes.
				final int defaultMode = AppSettings.load(null).defState;
				int linkMode = (defaultMode == 5 && AppSettings.load(null).linkPromptEnabled) ? 3 : defaultMode;
				if (ViewModeUtils.isTextMode(linkMode) || linkMode == 5) {
					final String modeName = ViewModeUtils.isKeyboardMode(linkMode) ? ((Context) host).getString(R.string.keyboard) : linkMode == 5 ? ((Context) host).getString(R.string.textbox) : ((Context) host).getString(R.string.handwrite);
					host.getTopMenu().showMessageTimed(((Context) host).getString(R.string.prompt_link_goto)
								.replace("%s", new StringBuilder("\"").append(modeName).append("\"").toString()), new LinkGotoListener(this, selectedItemForMenu, linkMode), 2500, true);
				}
			}
		}
		// Unhandled taps return false even after a prompt was shown.
		return false;
	}

	/**
	 * Apply the tool at a screen position
	 */
	private void applyToolAt(DrawableResolver toolItem, float ex, float ey, short p, boolean smoothed, boolean lastDup, float canvasScale) {
		// Clamp Y to the view height
		if (ey >= host.getPageSize()) ey = host.getPageSize() - 1;
		if (ey < 0.0F) ey = 0.0F;
		// The lasso in erase mode works in screen pixels: it gathers items under the point and
		// extends its path at the scrolled position. pendingRedraw is cleared only when lineTo
		// reports true.
		if (toolItem == Constants.ItemRendererRegistry.lassoTool && ((BoxItem) currentItem).selectMode < 0.0F) {
			lassoSelection.collect(dragLayer, selectedItems, AppSettings.currentNote.layer, ex - 14.0F * AppSettings.density, ey - 0.0F * AppSettings.density, host.getCurrentPage(), host.getPageSize());
			if (lassoSelection.lineTo(editor.getScrollX() * editor.zoom + ex, editor.getScrollY() * editor.zoom + ey, pendingRedraw, dirtyRect)) pendingRedraw = false;
		} else {
			// Same conversion as at the down. With density 2, zoom 1, scale 1, scroll x 100 and
			// margin 10, an ex of 228 gives (228 - 28) + 100 - 20 = 280.
			float x = (ex - 14.0F * AppSettings.density) / editor.zoom / canvasScale + editor.getScrollX() / canvasScale - AppSettings.currentNote.getLeftMargin() * AppSettings.density;
			float y = (ey - 0.0F * AppSettings.density) / editor.zoom / canvasScale + editor.getScrollY() / canvasScale + AppSettings.currentNote.getTopOffset();
			// Smoothed points are queued in ActivityHelper instead of being drawn; the cast means
			// this path needs an AnnotationTool.
			if (smoothed)
				ActivityHelper.queuePoint(x, y, ((AnnotationTool) toolItem).getStrokeStyle(currentItem), lastDup);
			else {
				// When addPoint refuses the point, pendingRedraw stays set and no colour is
				// picked. The lasso tool in its non-erasing mode draws on overlayCanvas, every
				// other tool on layerCanvas.
				if (!toolItem.addPoint(currentItem, pendingRedraw, x, y, p, dirtyRect, toolItem == Constants.ItemRendererRegistry.lassoTool ? overlayCanvas : layerCanvas, editor.inkContext, canvasScale)) return;
				pendingRedraw = false;
				// A final duplicate point is also recorded in ActivityHelper with the item's
				// stroke style.
				if (lastDup) ActivityHelper.addPoint(x, y, ((AnnotationTool) toolItem).getStrokeStyle(currentItem));
			}
			// The colour picker samples the cached page under the finger at every point.
			if (toolItem == ItemKinds.ResourceCache) ItemKinds.ResourceCache.pick((FiiNote) host, editor.cache.getBitmap(), ex - 14.0F * AppSettings.density, ey - 0.0F * AppSettings.density);
		}
	}

	private void setInputActive(boolean active) {
		// A FiiNote host switches its menu group on or off; an ImeHost ignores the flag and resets
		// its candidate index to 0.
		if (host instanceof FiiNote)
			((FiiNote) host).topMenuController.menuGroup.setActive(active);
		else
			((ImeHost) host).setCandidateIndex(0);
	}

	/**
	 * Whether a touch that does not edit should start a lasso selection
	 */
	private boolean isStylusButtonPressed(MotionEvent event) {
		// On API 14 and later with any button pressed, this is true only when the pen button
		// action is 6. Otherwise it is true when palm rejection is on and its action is 1.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && event.getButtonState() != 0 ? AppSettings.load(null).penButtonAction == 6 : AppSettings.load((Context) host).palmRejected && AppSettings.load((Context) host).palmRejectedAction == 1;
	}

	/**
	 * Undo the last delete action for this item and remove the item again
	 */
	boolean deleteItemUndo(NoteItem item) {
		// Refuses, leaving the item alone, unless the host is a FiiNote and its current undo step
		// is a DeleteAction on top of the history. A step covering several items loses one from
		// its count; a single-item step is popped, and the undo and redo buttons are refreshed
		// once nothing is left.
		if (!(host instanceof FiiNote)) return false;
		EditAction delAction = (EditAction) host.getKeyHandler().current;
		if (delAction == null || !(delAction instanceof DeleteAction)) return false;
		if (delAction != host.getKeyHandler().history.top) return false;
		if (((DeleteAction) delAction).count > 1)
			((DeleteAction) delAction).count--;
		else {
			host.getKeyHandler().current = host.getKeyHandler().current.prev;
			host.getKeyHandler().history.remove(delAction);
			if (host.getKeyHandler().current == null) ((FiiNote) host).topMenuController.menuGroup.refreshUndoRedoState();
		}
		// Union on an empty Rect sets it to the given bounds, padded by the item's padding plus
		// one. With left 10.6, right 50.2 and padding 2, left is (int) 8.6 = 8 and right is (int)
		// 53.2 = 53.
		final Rect bounds = new Rect();
		final float extent = item.getPadding();
		bounds.union(
			(int) (item.bounds.left - extent),
			(int) (item.bounds.top - extent),
			(int) (item.bounds.right + extent + 1.0F),
			(int) (extent + item.bounds.bottom + 1.0F));
		// The item is removed and its stored file may be deleted before the layer, selection, view
		// and autosave are told.
		registerLinkTarget(item);
		AppSettings.currentNote.layer.update(AppSettings.currentNote);
		host.getEditor().selection.refresh();
		invalidateRect(bounds);
		host.getAutoSave().notifyChanged();
		return true;
	}

	/**
	 * Snap points to nearby anchors or to the grid
	 */
	static boolean snapPoints(DrawableResolver tool, float[] src, int count, float size, float zoom, float leftPadding) {
		// Callers pass size = 29.2 dp × defGrid / 4, so grid = 14.6 dp × defGrid × zoom. Example
		// with density 2, defGrid 4 and zoom 1: size 58.4, grid 116.8, and offset = leftPadding -
		// (int) (116.8 / 4 / 4 + 0.5) = leftPadding - 7.
		float grid = size * zoom * 2.0F;
		float offset = leftPadding * zoom - (int) (grid / 4.0F / AppSettings.load(null).defGrid + 0.5F);
		boolean changed = false;
		EntryList anchors;
		// Anchors are used only for connectors and tool types 2 and 11, and only below zoom 1.35;
		// drawContent shows anchor dots under the same conditions.
		if (!(tool instanceof ConnectorTool) && tool.type != 2 && tool.type != 11 || !(zoom < 1.35F))
			anchors = null;
		else
			anchors = AppSettings.currentNote.layer.getAnchors();
		// src holds x,y pairs, and count is the number of floats, not of points.
		for (int i = 0; i < count; i += 2) {
			boolean needStep = true;
			if (anchors != null)
				for (PointNode point = (PointNode) anchors.tail; point != null; point = (PointNode) point.prev) {
					if (Math.abs(src[i] - point.x) < size && Math.abs(src[i + 1] - point.y) < size) {
						src[i] = point.x;
						src[i + 1] = point.y;
						changed = true;
						needStep = false;
						break;
					}
				}
			// Grid snap happens only when no anchor caught the point. With grid 116.8, offset 13
			// and zoom 1, x 100 becomes (int) (113 / 116.8 + 0.5) = 1, giving 116.8 - 13 = 103.8;
			// y 100 gives (int) 1.356 = 1, so 116.8.
			if (needStep && tool.getGridSnap() >= 0 && AppSettings.load(null).defGrid != 0 && !(tool instanceof ConnectorTool)) {
				src[i] = ((int) ((src[i] * zoom + offset) / grid + 0.5F) * grid - offset) / zoom;
				src[i + 1] = (int) (src[i + 1] * zoom / grid + 0.5F) * grid / zoom;
				changed = true;
			}
		}
		// True when any point was moved to an anchor or the grid.
		return changed;
	}

	private void onTouchDown(MotionEvent event) {
		// Under a pen-only setting, a pointer that is neither stylus nor eraser is ignored
		// entirely in strict mode, leaving pointerId at -1; otherwise it becomes a non-editing
		// touch. A stylus button set to action 5 or 6 also makes the touch non-editing.
		final boolean isStylus = PenDetector.isStylus(event);
		if (AppSettings.load((Context) host).isPenOnly(false) && !isStylus && !PenDetector.isEraser(event)) {
			if (AppSettings.load((Context) host).isPenOnly(true)) {
				pointerId = -1;
				return;
			}
			editor.editing = false;
		} else
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && event.getButtonState() != 0
							&& (AppSettings.load(null).penButtonAction == 5 || AppSettings.load(null).penButtonAction == 6)) {
				editor.editing = false;
			} else
				editor.editing = true;

		// Clears the sample buffer so the new stroke does not replay points from the last one.
		ActivityHelper.reset();
		touchActive = true;
		// The pointer index comes from the action bits, so a POINTER_DOWN restart follows the
		// pointer that just went down.
		pointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		currentTool = getCurrentTool();
		if (!editor.editing) {
			// A non-editing touch pans unless the lasso condition holds, and the frame tool always
			// pans here. If a fling is still running it is stopped and the pan counts as already
			// scrolling, so the next move scrolls without waiting for the 10 dp slop.
			if (!isStylusButtonPressed(event) || currentTool == ItemKinds.frameTool) {
				// Plain finger touch scrolls the page
				touchActive = false;
				currentTool = null;
				float panX = event.getX() - 14.0F * AppSettings.density;
				float panY = event.getY() - 0.0F * AppSettings.density;
				if (panX < 0) panX = 0;
				if (panY < 0) panY = 0;
				this.lastDownX = panX;
				this.lastDownY = panY;
				isScrolling = false;
				editor.flinging = false;
				panTracking = true;
				// emptyDocument collects the timed pan points from which the up step computes the
				// fling velocity.
				AppSettings.emptyDocument.clear();
				AppSettings.emptyDocument.addPoint(panX, panY, event.getEventTime());
				if (!editor.mScroller.isFinished()) {
					editor.mScroller.forceFinished();
					isScrolling = true;
					editor.flinging = true;
				}
				return;
			}
			// A non-editing touch with the lasso condition uses the lasso tool; selectMode is set
			// to -1 further down to mark erasing.
			currentTool = Constants.ItemRendererRegistry.lassoTool;
		} else if (PenDetector.isEraser(event)) {
			// The eraser end of a stylus also draws with the lasso tool.
			currentTool = Constants.ItemRendererRegistry.lassoTool;
		}
		float downX = event.getX();
		float downY = event.getY();
		if (downY < 0) downY = 0;
		tapCandidate = true;
		this.downX = downX;
		this.downY = downY;
		float scale = AppSettings.currentNote.getScale(host.getCurrentPage());
		float paddingX = AppSettings.currentNote.getLeftMargin() * AppSettings.density;
		float x = (downX - 14.0F * AppSettings.density) / editor.zoom / scale + editor.getScrollX() / scale - paddingX;
		float y = (downY - 0.0F * AppSettings.density) / editor.zoom / scale + editor.getScrollY() / scale + AppSettings.currentNote.getTopOffset();
		// A down cancels any delayed tap or shape message from the previous up.
		handler.removeMessages(1);
		// While editing, the highlight handler gets the touch first; when it takes it, no stroke
		// starts. It is told whether the tool is not the frame tool.
		if (!editor.editing || editor.highlightHandler == null || !editor.highlightHandler.onTouchDown(event, x, y, scale, currentTool != ItemKinds.frameTool)) {
			// The frame tool starts a frame and leaves pendingRedraw set until a move is large
			// enough to count as a drag.
			if (currentTool == ItemKinds.frameTool) {
				pendingRedraw = true;
				ItemKinds.frameTool.begin(x, y);
				return;
			}
			dirtyRect.right = Integer.MIN_VALUE;
			float[] pos = {x, y};
			// The start point snaps like the end point, using the grid size derived from 29.2 dp
			// and defGrid.
			snapped = snapPoints(currentTool, pos, 2, 29.2F * AppSettings.density * AppSettings.load(null).defGrid / 4.0F, editor.zoom * scale, paddingX);
			if (snapped) {
				x = pos[0];
				y = pos[1];
			}
			// lastEventTime uses the event clock for the 4 ms sample throttle; eventTime uses the
			// wall clock for tap timing.
			lastEventTime = event.getEventTime();
			eventTime = System.currentTimeMillis();
			// With an ImeHost, a type 20 tool first takes its variant from the host's mode.
			if (!(host instanceof FiiNote) && currentTool.type == 20) {
				currentTool.setVariant(((ImeHost) host).getMode());
				currentItem = currentTool.createItem(ThemeColors.toDisplayColor(host.getColorPalette().getColor()), pointBuffer, scale);
			} else {
				currentItem = currentTool.createItem(ThemeColors.toDisplayColor(host.getColorPalette().getColor()), pointBuffer, scale);
				// selectMode -1 marks lasso erasing, which every later check tests with a
				// comparison below zero.
				if (!editor.editing && isStylusButtonPressed(event))
					((BoxItem) currentItem).selectMode = -1.0F;
			}
			// Lasso erasing lays the layer's items out in dragLayer at the current pixel scroll
			// and zoom, starts the path at the scrolled screen point and begins collecting items.
			// No stroke canvas is set up, so the method returns early.
			if (currentTool == Constants.ItemRendererRegistry.lassoTool && ((BoxItem) currentItem).selectMode < 0.0F) {
				pendingRedraw = true;
				selectedItems.clear();
				dragLayer.layoutItems((FiiNoteBase) host, AppSettings.currentNote.layer, (int) (editor.getScrollX() * editor.zoom), (int) (editor.getScrollY() * editor.zoom + AppSettings.currentNote.getTopOffset() * editor.zoom * scale), editor.inkContext, editor.zoom * scale, false, true, false, true);
				lassoSelection.moveTo(event.getX() + editor.getScrollX() * editor.zoom, event.getY() + editor.getScrollY() * editor.zoom);
				lassoSelection.beginCollect(dragLayer, selectedItems, AppSettings.currentNote.layer, event.getX() - 14.0F * AppSettings.density, event.getY() - 0.0F * AppSettings.density, host.getCurrentPage(), host.getPageSize());
				return;
			}
			// Pressure tools record whether stylus pressure applies and open a stylus session,
			// which the up step closes.
			if (currentTool.pressureSensitive) {
				((BoxItem) currentItem).stylus = ViewUtils.useStylusPressure(isStylus);
				if (((BoxItem) currentItem).stylus)
					PenEvents.startStylusSession();
				pressure = PenEvents.readPressure(event, ((BoxItem) currentItem).stylus);
			} else pressure = 0;
			if (currentTool == ItemKinds.ResourceCache) {
				ItemKinds.ResourceCache.pick((FiiNote) host, editor.cache.getBitmap(), event.getX() - 14.0F * AppSettings.density, event.getY() - 0.0F * AppSettings.density);
				editor.invalidate();
			} else if (currentTool != Constants.ItemRendererRegistry.lassoTool && !currentTool.drawsOverlay()) {
				if (layerCanvas != null) reset();
				if (editor.cache.getState() != 2) {
					editor.cache.clear();
					editor.renderContent(editor.cache.beginState(2), 0, 0, false);
				}
				layerCanvas = editor.cache.beginState(2);
				layerCanvas.save();
				layerCanvas.translate(14.0F * AppSettings.density - editor.getScrollX() * editor.zoom + AppSettings.currentNote.getLeftMargin() * AppSettings.density * editor.zoom * scale, -editor.getScrollY() * editor.zoom - AppSettings.currentNote.getTopOffset() * editor.zoom * scale);
				layerCanvas.scale(editor.zoom * scale, editor.zoom * scale);
			}
			// pendingRedraw is set after start so the first applied point knows it begins the
			// stroke.
			currentTool.start(currentItem, x, y, pressure, scale);
			pendingRedraw = true;
			// The overlay canvas uses the same transform as the layer canvas but without the 14 dp
			// inset.
			if (drawBuffer == null)
				ensureBuffer();
			overlayCanvas = new Canvas(drawBuffer);
			overlayCanvas.translate(-editor.getScrollX() * editor.zoom + AppSettings.currentNote.getLeftMargin() * AppSettings.density * editor.zoom * scale, -editor.getScrollY() * editor.zoom - AppSettings.currentNote.getTopOffset() * editor.zoom * scale);
			overlayCanvas.scale(editor.zoom * scale, editor.zoom * scale);
		}
	}

	private void onTouchMove(MotionEvent event) {
		// Moves count only during a stroke or a pan, and only for the followed pointer while it is
		// still present in the event.
		if (touchActive || panTracking)
			if (pointerId != -1) {
				int pid = event.findPointerIndex(pointerId);
				if (pid != -1) {
					float ex = event.getX(pid);
					float ey = event.getY(pid);
					if (!touchActive) {
						if (panTracking) {
							float panX = ex - 14.0F * AppSettings.density;
							float panY = ey - 0.0F * AppSettings.density;
							if (panX < 0) panX = 0;
							if (panY < 0) panY = 0;
							// A pan waits for 10 dp of travel on either axis, then scrolls by each
							// move's change divided by zoom. When overScrollBy reports true, the
							// velocity samples collected so far are cleared.
							if (isScrolling || Math.abs(panX - this.lastDownX) > 10 * AppSettings.density || Math.abs(panY - this.lastDownY) > 10 * AppSettings.density) {
								if (!isScrolling) {
									isScrolling = true;
									editor.flinging = true;
								}
								AppSettings.emptyDocument.addPoint(panX, panY, event.getEventTime());
								if (editor.overScrollBy((int) ((this.lastDownX - panX) / editor.zoom), (int) ((this.lastDownY - panY) / editor.zoom)))
									AppSettings.emptyDocument.clear();
								this.lastDownX = panX;
								this.lastDownY = panY;
							}
						}
						return;
					}
					// Leaving the 30 dp slop ends the tap; with density 2 that is 60 px. An
					// editing touch then sets editTouch.
					if (tapCandidate)
						if (Math.abs(ex - downX) > (30 * AppSettings.density) || Math.abs(ey - downY) > (30 * AppSettings.density)) {
							tapCandidate = false;
							if (editor.editing) editTouch = true;
						}
					// The highlight handler gets each move first and swallows it when it returns
					// true.
					if (editor.highlightHandler == null || !editor.highlightHandler.onTouchMove(ex, ey)) {
						if (currentTool == ItemKinds.frameTool) {
							// Frame moves are ignored while pendingRedraw holds and the finger is
							// within half the slop (30 px at density 2). Once past it
							// pendingRedraw is cleared, so every later move updates the frame.
							if (!pendingRedraw || !(Math.abs(ex - downX) < (30 * AppSettings.density) / 2 && Math.abs(ey - downY) < (30 * AppSettings.density) / 2)) {
								pendingRedraw = false;
								if (ey >= host.getPageSize())
									ey = host.getPageSize() - 1;
								if (ey < 0)
									ey = 0;
								final float scale = AppSettings.currentNote.getScale(host.getCurrentPage());
								float x = (ex - 14.0F * AppSettings.density) / editor.zoom / scale + editor.getScrollX() / scale - AppSettings.currentNote.getLeftMargin() * AppSettings.density;
								float y = (ey - 0.0F * AppSettings.density) / editor.zoom / scale + editor.getScrollY() / scale + AppSettings.currentNote.getTopOffset();
								ItemKinds.frameTool.move(x, y);
								editor.invalidate();
							}
							return;
						}
						float scale;
						boolean pe = false;
						// For pressure tools the pen state is refreshed from this event, and pe
						// tells the pressure readers whether stylus pressure applies.
						if (currentTool.pressureSensitive) {
							PenEvents.update(event, pid);
							pe = ((BoxItem) currentItem).stylus;
						}
						scale = AppSettings.currentNote.getScale(host.getCurrentPage());
						// Batched historical samples are replayed oldest first, before the event's
						// current position.
						int record = event.getHistorySize();
						// Ink tools skip samples closer than 4 ms
						boolean isInk = currentTool == ItemKinds.ResourceCache || currentTool instanceof AnnotationTool || currentTool instanceof HandwriteTool || ItemKinds.isFreehand(currentItem);
						for (int i = 0; i < record; i++) {
							int x = (int) (event.getHistoricalX(pid, i));
							int y = (int) (event.getHistoricalY(pid, i));
							final long sampleTime = event.getHistoricalEventTime(i);
							// With smooth painting, samples go into the smoothing buffer;
							// otherwise lastX and lastY just track the raw position.
							if (AppSettings.load(null).smoothPaint)
								ActivityHelper.addSample(currentTool, x, y, sampleTime);
							else {
								ActivityHelper.lastX = x;
								ActivityHelper.lastY = y;
							}
							if (isInk) {
								// With the last accepted sample at 100 ms, one at 103 ms is
								// skipped and one at 104 ms is drawn.
								if (sampleTime - lastEventTime < 4)
									continue;
								lastEventTime = sampleTime;
							}

							pressure = currentTool.pressureSensitive ? PenEvents.pressureAt(event, i, x, y, pe, sampleTime, pid) : (short) 0;
							// A smoothed annotation tool draws at the smoothed position, and only
							// once ActivityHelper has a pending point.
							if (AppSettings.load(null).smoothPaint && currentTool instanceof AnnotationTool) {
								x = ActivityHelper.lastX;
								y = ActivityHelper.lastY;
							}
							if (!AppSettings.load(null).smoothPaint || !(currentTool instanceof AnnotationTool) || ActivityHelper.hasPending)
								applyToolAt(currentTool, x, y, pressure, false, false, scale);
						}
						// The current position goes through the same buffering. ret marks it as
						// throttled, and applyToolSamples then uses ex,ey and queues the point
						// instead of drawing it.
						final long moveTime = event.getEventTime();
						if (AppSettings.load(null).smoothPaint)
							ActivityHelper.addSample(currentTool, ex, ey, moveTime);
						else {
							ActivityHelper.lastX = (int) ex;
							ActivityHelper.lastY = (int) ey;
						}
						boolean ret = false;
						if (isInk) {
							if (moveTime - lastEventTime < 4) {
								ret = true;
							}
							if (!ret)
								lastEventTime = moveTime;
						}
						pressure = currentTool.pressureSensitive ? PenEvents.pressureAt(event, -1, ex, ey, pe, moveTime, pid) : (short) 0;
						// A predictive tool with a prediction replays its buffered samples, then
						// queues the predicted point as the final duplicate. Without one, the
						// replay marks its last sample instead. Other tools apply the raw point
						// directly.
						if (ActivityHelper.isPredictive(currentTool)) {
							if (ActivityHelper.predict(event, record, pid, ex, ey, moveTime)) {
								applyToolSamples(currentTool, ex, ey, pressure, ret, false, scale);
								applyToolAt(currentTool, ActivityHelper.predictedX, ActivityHelper.predictedY, pressure, true, true, scale);
							} else applyToolSamples(currentTool, ex, ey, pressure, ret, true, scale);
						} else
							applyToolAt(currentTool, ex, ey, pressure, false, false, scale);
						// Erasing lasso redraws the whole view only when a point changed
						// something; tools needing a full redraw invalidate on every move. The
						// rest invalidate dirtyRect clipped to the visible page area: with scroll
						// 0, scale 1, zoom 2, width 1000 and 20 px margin, that spans x from -20
						// to 480.
						if (currentTool == Constants.ItemRendererRegistry.lassoTool && ((BoxItem) currentItem).selectMode < 0.0F) {
							if (dirtyRect.right != Integer.MIN_VALUE) {
								editor.invalidate();
								dirtyRect.right = Integer.MIN_VALUE;
							}
						} else if (currentTool.needsFullRedraw()) {
							editor.invalidate();
							dirtyRect.right = Integer.MIN_VALUE;
						} else
						{
							final int scrlX = editor.getScrollX();
							final int scrlY = editor.getScrollY();
							final int padW = host.getCurrentPage();
							final int padH = host.getPageSize();
							if (dirtyRect.right != Integer.MIN_VALUE) {
								float paddingX = AppSettings.currentNote.getLeftMargin() * AppSettings.density;
								if (dirtyRect.intersect((int) (scrlX / scale - paddingX), (int) (scrlY / scale + AppSettings.currentNote.getTopOffset()), (int) (padW / editor.zoom / scale + scrlX / scale - paddingX), (int) (padH / editor.zoom / scale + scrlY / scale + AppSettings.currentNote.getTopOffset())))
									editor.invalidateArea(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom, scale);
								dirtyRect.right = Integer.MIN_VALUE;
							}
							// Smoothed or predicted points waiting in ActivityHelper are drawn for
							// the visible page.
							ActivityHelper.flush(editor, currentTool, padW, padH, scrlX, scrlY, scale);
						}
					}
				}
			}
	}

	private boolean resetAndInvalidate() {
		// Always returns true; callers here ignore the result.
		reset();
		editor.invalidate();
		return true;
	}

	protected final void onTouchEvent(MotionEvent event) {
		// The pointer index bits are masked off so POINTER_DOWN and POINTER_UP are seen for any
		// pointer.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			onTouchDown(event);
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// A stylus landing during a non-editing touch under a pen-only setting drops that
			// touch and restarts as a stylus stroke, with editTouch set.
			if (!editor.editing && AppSettings.load((Context) host).isPenOnly(false) && PenDetector.isStylus(event)) {
				resetAndInvalidate();
				editTouch = true;
				onTouchDown(event);
			}
		} else {
			if (action == MotionEvent.ACTION_POINTER_UP) {
				// A POINTER_UP of another pointer is ignored. An exception from getPointerId is
				// swallowed, and the event is then handled as the end of the touch.
				int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				try {
					if (event.getPointerId(index) != pointerId)
						return;
				} catch (Exception e) {}
			}
			// Anything other than up, pointer up, cancel or move is ignored; a cancel is finished
			// like an up.
			if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP && action != MotionEvent.ACTION_CANCEL) {
				if (action == MotionEvent.ACTION_MOVE)
					onTouchMove(event);
			} else if (host.isReadOnly()) {
				resetAndInvalidate();
			} else {
				// The finally block clears handles and drawMode however the branch below exits.
				try {
					// With no stroke and no pan there is nothing to finish, though the finally
					// block still runs.
					if (!touchActive && !panTracking)
						return;
					// A long press that did not edit toggles the toolbar instead of finishing
					// anything.
					if (host instanceof FiiNote && !editor.editing && editor.gestureDetector.isLongPress()) {
						reset();
						((FiiNote) host).toggleToolbar();
						editor.invalidate();
						return;
					}
					// A pan that scrolled ends in a fling when the velocity on either axis exceeds
					// the minimum, otherwise in flingBack. A vertical velocity above the minimum
					// is also passed to the touch controller.
					if (!touchActive) {
						panTracking = false;
						if (isScrolling) {
							editor.flinging = isScrolling = false;
							AppSettings.emptyDocument.computeVelocity(AppSettings.velocityUnits);
							int vX = AppSettings.emptyDocument.getVelocityX();
							int vY = AppSettings.emptyDocument.getVelocityY();
							if (Math.abs(vX) <= AppSettings.flingMinVelocity && Math.abs(vY) <= AppSettings.flingMinVelocity) {
								editor.flingBack();
							} else {
								editor.fling(-vX, -vY);
								if (Math.abs(vY) > AppSettings.flingMinVelocity)
									editor.touchController.onScroll(vY, 0.0F);
							}
							editor.invalidate();
						}
						return;
					}
					float ex = event.getX();
					float ey = event.getY();
					float scale = AppSettings.currentNote.getScale(host.getCurrentPage());
					// When the highlight handler takes the up, the stroke ends without adding an
					// item.
					if (editor.highlightHandler != null && editor.highlightHandler.onTouchUp(event, scale)) {
						editor.editing = false;
						touchActive = false;
						editTouch = false;
						tapCandidate = false;
						skipNextDraw = true;
						return;
					}
					if (ey < 0) ey = 0;
					final float paddingX = AppSettings.currentNote.getLeftMargin() * AppSettings.density;
					float x = (ex - 14.0F * AppSettings.density) / editor.zoom / scale + editor.getScrollX() / scale - paddingX;
					float y = (ey - 0.0F * AppSettings.density) / editor.zoom / scale + editor.getScrollY() / scale + AppSettings.currentNote.getTopOffset();
					boolean flagDrag = false;
					boolean flagDrag2 = false;
					boolean flagDrag3 = false;

					// Which shape handle, if any, the touch ended on
					if (handleTarget != null || drawMode != 0) {
						final float eps = 20 * AppSettings.density / editor.zoom / scale;
						if (x > handleX - eps && x < handleX + eps && y > handleY - eps && y < handleY + eps)
							flagDrag = true;
						else if (x > handle2X - eps && x < handle2X + eps && y > handle2Y - eps && y < handle2Y + eps)
							flagDrag2 = true;
						else if (x > handle3X - eps && x < handle3X + eps && y > handle3Y - eps && y < handle3Y + eps)
							flagDrag3 = true;
					}

					// Smoothed tools get their remaining buffered samples drawn directly, read
					// from the ring buffer in the same order as in applyToolSamples.
					if (ActivityHelper.isSmoothed(currentTool)) {
						int z = 1 + (ActivityHelper.head >= ActivityHelper.count ? ActivityHelper.head - ActivityHelper.count : (ActivityHelper.head - ActivityHelper.count + ActivityHelper.slots.length));
						for (int i = 0; i < ActivityHelper.count; i++) {
							applyToolAt(currentTool, ActivityHelper.xs[z + i < ActivityHelper.slots.length ? z + i : z + i - ActivityHelper.slots.length], ActivityHelper.ys[z + i < ActivityHelper.slots.length ? z + i : z + i - ActivityHelper.slots.length], pressure, false, false, scale);
						}
					}

					// A frame tap that never dragged only switches input back on. A drag that end
					// accepts records undo and adds a copy of the frame, attached when there are
					// no frames or the last frame has no text. After the add the frame is drawn at
					// index count - 1 when attached, or count - 2 otherwise.
					if (currentTool == ItemKinds.frameTool) {
						editor.editing = false;
						touchActive = false;
						editTouch = false;
						tapCandidate = false;
						skipNextDraw = true;
						if (pendingRedraw) {
							editor.invalidate();
							setInputActive(true);
							return;
						}
						if (ItemKinds.frameTool.end(x, y)) {
							host.getKeyHandler().recordFrameChange();
							boolean latttach = AppSettings.currentNote.layer.frames.count == 0 || AppSettings.currentNote.layer.frames.boxes[AppSettings.currentNote.layer.frames.count - 1].text == null;
							AppSettings.currentNote.layer.frames.add(ItemKinds.frameTool.frame.copy(), latttach);
							if (drawBuffer == null)
								ensureBuffer();
							overlayCanvas = new Canvas(drawBuffer);
							overlayCanvas.translate(-editor.getScrollX() * editor.zoom + AppSettings.currentNote.getLeftMargin() * AppSettings.density * editor.zoom * scale, -editor.getScrollY() * editor.zoom - AppSettings.currentNote.getTopOffset() * editor.zoom * scale);
							overlayCanvas.scale(editor.zoom * scale, editor.zoom * scale);
							ItemKinds.frameTool.drawFrame(overlayCanvas, ItemKinds.frameTool.frame, (latttach ? -1 : -2) + AppSettings.currentNote.layer.frames.count);
							AppSettings.currentNote.layer.update(AppSettings.currentNote);
							// Cache state 0 makes the next draw rebuild the cached page.
							editor.cache.setState(0);
						}
						editor.invalidate();
						return;
					}

					final float xFactor = scale * editor.zoom;
					float[] pos = {x, y};
					// The end point snaps the same way the start did.
					final boolean pickSnap = snapPoints(currentTool, pos, 2, 29.2F * AppSettings.density * AppSettings.load(null).defGrid / 4.0F, xFactor, paddingX);
					if (pickSnap) {
						x = pos[0];
						y = pos[1];
					}
					// hasPath was set by the last drawContent when the lasso path closed; only
					// then are items collected again inside the path. Each collected item still in
					// the layer is recorded for undo with its index, added to the padded dirty
					// area and removed. An emptied layer switches input back on and shows the cell
					// handler.
					if (currentTool == Constants.ItemRendererRegistry.lassoTool && ((BoxItem) currentItem).selectMode < 0.0F) {
						if (lassoSelection.hasPath) {
							selectedItems.clear();
							dragLayer.setClip((FiiNoteBase) host, LassoSelector.path, editor.getScrollX(), editor.getScrollY(), editor.zoom, 14.0F * AppSettings.density, 0.0F * AppSettings.density);
							dragLayer.collect(selectedItems, AppSettings.currentNote.layer, (int) (editor.getScrollX() * editor.zoom), (int) (editor.getScrollY() * editor.zoom + AppSettings.currentNote.getTopOffset() * editor.zoom * scale), editor.zoom * scale, true);
						}
						editor.invalidate();
						if (!selectedItems.isEmpty()) {
							// setEmpty lets the first union take the item's bounds as they are.
							dirtyRect.setEmpty();
							for (NoteItem item : selectedItems) {
								// An index of -1 means the item is already gone from the layer, so
								// it is skipped.
								int offset = AppSettings.currentNote.layer.indexOf((BaseNode) item);
								if (offset != -1) {
									final float extent = item.getPadding();
									dirtyRect.union(
										(int) (item.bounds.left - extent),
										(int) (item.bounds.top - extent),
										(int) (item.bounds.right + extent + 1.0F),
										(int) (extent + item.bounds.bottom + 1.0F));
									host.getKeyHandler().recordItemRemove(item, offset);
									registerLinkTarget(item);
								}
							}
							AppSettings.currentNote.layer.update(AppSettings.currentNote);
							dropUnusedItems();
							selectedItems.clear();
							invalidateRect(dirtyRect);
							dirtyRect.right = Integer.MIN_VALUE;
							editor.selection.setDirty(true);
							if (AppSettings.currentNote.layer.isEmpty()) {
								setInputActive(true);
								if (host.getEditor().cellHandler != null)
									host.getEditor().cellHandler.show(1, true, 0);
							}
						} else if (editor.gestureDetector.isSingleTap() && !editor.suppressTap) {
							setInputActive(true);
							if (host.getEditor().cellHandler != null)
								host.getEditor().cellHandler.show(1, true, 0);
						}
					} else if (currentTool == ItemKinds.ResourceCache && host instanceof FiiNote) {
						final int pick = ItemKinds.ResourceCache.getPickedColor();
						final SpannableStringBuilder ssb = ItemKinds.ResourceCache.buildPreview((FiiNote) host, pick);
						if (ssb != null) {
							final int previousColor = host.getColorPalette().getColor();
							final int colorSlot = host.getColorPalette().getCurrentColorIndex();
							host.getColorPalette().setColor(colorSlot, pick);
							((FiiNote) host).topMenuController.refresh(AppSettings.currentNote != null && AppSettings.currentNote.isEditable());
							editor.invalidate();
							((FiiNote) host).topMenu3.show(ssb, ((Context) host).getString(R.string.re_pick), new ReturnPickListener(this, colorSlot, previousColor), null, null, null, true, false, true, 0, true, true);
						}
					} else {
						// The extra save on the cache canvas is restored before the item is
						// finished; a restore error is ignored.
						if (layerCanvas != null) {
							try {
								layerCanvas.restore();
							} catch (Exception e) {}
							layerCanvas = null;
						}
						boolean flag;
						// For handle tools with grid snapping, a zero-length shape does not
						// finish. Otherwise the midpoint snaps to the same grid as snapPoints:
						// limitGrid equals its grid, since 29.2 dp × defGrid / 4 × 2 is 29.2 dp ×
						// defGrid / 2.
						if (currentTool.getGridSnap() >= 0 && AppSettings.load(null).defGrid > 0
								&& currentTool instanceof HandleTool) {
							HandleTool tool = (HandleTool) currentTool;
							if (tool.startX == x && tool.startY == y)
								flag = false;
							else {
								// Snap the midpoint of the shape to the grid
								float initx = (tool.startX + x) / 2.0F;
								float inity = (tool.startY + y) / 2.0F;
								float limitGrid = 29.2F * AppSettings.density * scale * editor.zoom * AppSettings.load(null).defGrid / 2.0F;
								float paddingXX = editor.zoom * paddingX * scale - (int) (limitGrid / 4.0F / AppSettings.load(null).defGrid + 0.5F);
								float snapX = ((int) ((initx * editor.zoom * scale + paddingXX) / limitGrid + 0.5F) * limitGrid - paddingXX) / editor.zoom / scale;
								float snapY = (int) (editor.zoom * inity * scale / limitGrid + 0.5F) * limitGrid / editor.zoom / scale;
								flag = tool.finishAt(currentItem, x, y, snapX, snapY);
							}
						} else if (!pickSnap && !snapped || !(currentTool instanceof ConnectorTool)) {
							if (currentTool.pressureSensitive)
								((BoxItem) currentItem).baseWidth = (short) (int) (PenEvents.getStrokeWidth(((BoxItem) currentItem).stylus) / scale / editor.zoom);
							flag = currentTool.finish(currentItem, pendingRedraw, x, y);
						} else {
							flag = ConnectorTool.finishSnapped(currentItem, pendingRedraw, x, y, snapped, pickSnap);
						}
						// Closes the stylus session opened at the down.
						if (currentTool.pressureSensitive && ((BoxItem) currentItem).stylus)
							PenEvents.endStylusSession();
						// drawMode is kept here because the finally block clears it before any
						// message is handled.
						int mode = drawMode;
						// A finished item is recorded for undo before it joins the layer. The
						// cache is marked stale, the item is drawn on the overlay, and its point
						// array becomes the buffer for the next item.
						if (flag) {
							host.getKeyHandler().recordItemAdd();
							if (editor.selection != null)
								editor.selection.setDirty(true);
							AppSettings.currentNote.layer.add(currentItem);
							editor.cache.setState(0);
							currentTool.draw((Context) host, Constants.ItemRendererRegistry, overlayCanvas, currentItem, editor.inkContext, scale, null, null, false, host.getCurrentPage(), false);
							float[] content = currentItem.getPoints();
							if (content != null)
								pointBuffer = content;
							AppSettings.currentNote.layer.update(AppSettings.currentNote);
						}
						// The knife (the eraser at a negative size) takes the items it crossed off the
						// layer without adding one: the cached page and its item tiles are drawn again.
						if (!flag && currentTool == Constants.ItemRendererRegistry.defaultTool)
							invalidateAll(true);
						editor.invalidate();
						// A single tap with no handle hit goes straight to dispatchTapAt when a
						// text tool made no item; the eraser does nothing here. Otherwise a tap
						// within 600 ms of the previous one counts as a repeat. A first tap sends
						// a message 300 ms later with the screen point and the new item.
						if (editor.gestureDetector.isSingleTap()) {
							if (!flagDrag && !flagDrag2 && !flagDrag3) {
								if (!flag && (currentTool instanceof TextTool || currentTool == Constants.ItemRendererRegistry.defaultTool)) {
									if (currentTool != Constants.ItemRendererRegistry.defaultTool) dispatchTapAt((int) event.getX(), (int) event.getY(), null, false, false);
								} else if (eventTime - lastClickTime < 600L) {
									tapCount++;
									lastClickTime = System.currentTimeMillis() + 200L;
								} else {
									tapCount = 1;
									handler.sendMessageDelayed(handler.obtainMessage(1, (int) event.getX(), (int) event.getY(), flag ? currentItem : null), 300L);
									lastClickTime = System.currentTimeMillis();
								}
							} else {
								if (flag) {
									deleteItemUndo(currentItem);
								}
								handler.sendMessage(handler.obtainMessage(1, Integer.MIN_VALUE, flagDrag3 ? 3 : flagDrag2 ? 2 : 1, mode == 0 ? (Object) Boolean.valueOf(tapFlag) : Integer.valueOf(mode)));
							}
						} else if (flag && AppSettings.load(null).recogShape && (currentTool instanceof ConnectorTool || currentItem.type == 2 || currentItem.type == 5 || currentItem.type == 12 && ((BoxItem) currentItem).flags >> 44 == 0L)) {
							if (eventTime - lastClickTime < 600L) {
								tapCount++;
							} else {
								tapCount = 1;
							}
							lastClickTime = System.currentTimeMillis();
							if (tapCount <= 4)
								handler.sendMessageDelayed(handler.obtainMessage(1, Integer.MIN_VALUE, 0, Boolean.valueOf(pickSnap)), 600L);
						}
					}

					// Every finished stroke leaves the handler idle, with skipNextDraw set so the
					// next draw is complete.
					dirtyRect.right = Integer.MIN_VALUE;
					pendingRedraw = false;
					editor.editing = false;
					touchActive = false;
					editTouch = false;
					tapCandidate = false;
					skipNextDraw = true;
				} finally {
					// Handles are cleared and the view redrawn only if any were shown; drawMode is
					// zeroed on every exit.
					if (handleTarget != null || drawMode != 0) {
						handleTarget = null;
						drawMode = 0;
						editor.invalidate();
					}
					drawMode = 0;
				}
			}
		}
	}

	protected final float getContentWidth() {
		// An empty layer has maxX at -Float.MAX_VALUE and is treated as -padding, giving width 0
		// when no frame reaches further. Otherwise the right-most item, frame or selected table
		// box plus the padding is scaled: maxX 500, padding 20 and scale 1.5 give 780.
		if (host == null || AppSettings.currentNote == null) return 0;
		final float scale = AppSettings.currentNote.getScale(host.getCurrentPage());
		final float paddingX = AppSettings.density * AppSettings.currentNote.getLeftMargin();
		float right = AppSettings.currentNote.layer.maxX;
		if (right == -Float.MAX_VALUE) right = -paddingX;
		if (right < AppSettings.currentNote.layer.frames.maxX) right = AppSettings.currentNote.layer.frames.maxX;
		right = editor.tableEditor != null && editor.tableEditor.selected != null
			? (Math.max(editor.tableEditor.selected.bounds.right, right) + paddingX) * scale
			: (right + paddingX) * scale;
		return right;
	}

	protected final void drawContent(Canvas canvas, int paddingX, int paddingY, float scrollX, float scrollY) {
		if (AppSettings.currentNote == null) return;

		float scale = AppSettings.currentNote.getScale(host.getCurrentPage());
		// While the lasso draws in its non-erasing mode, the page is drawn in layers: background,
		// guides, items, foreground. The text layer is cached in state 1 and laid on top last.
		if ((editor.highlightHandler == null || editor.highlightHandler.index == -1) && touchActive && currentTool == Constants.ItemRendererRegistry.lassoTool && currentItem != null && ((BoxItem) currentItem).selectMode >= 0.0F) {
			editor.drawPageBackground(canvas, paddingX, paddingY, scrollX, scrollY, editor.zoom * scale, AppSettings.currentNote.resolveColor(ThemeColors.paperColorKey), true);
			editor.drawPageGuides(canvas, scrollX, scrollY, scale);
			canvas.save();
			drawOverlay(canvas, paddingX, paddingY, editor.zoom * scale, true, scrollX, scrollY);
			canvas.restore();
			editor.drawPageForeground(canvas, paddingX, paddingY, scrollX, scrollY);
			if (editor.cache.getState() != 1) {
				editor.cache.clear();
				final Canvas buffer = editor.cache.beginState(1);
				buffer.save();
				if (paddingX != 0 || paddingY != 0) buffer.translate(-paddingX, -paddingY);
				editor.drawTextLayer(buffer, scrollX, scrollY, AppSettings.currentNote.getLeftMargin() * AppSettings.density * scale);
				buffer.restore();
			}
			editor.matrix.setTranslate(paddingX + scrollX, paddingY + scrollY);
			canvas.drawBitmap(editor.cache.getBitmap(), editor.matrix, null);
			return;
		}
		// While a colour is being picked during a touch, cache state 6 holds the floating bar's
		// drawing plus the content, and the picker overlay is drawn over it at scale 1.
		if (editor.highlightHandler != null && editor.highlightHandler.index == -1 && touchActive && host instanceof FiiNote && ((FiiNote) host).topMenuController.menuGroup.isPickingColor()) {
			if (editor.cache.getState() != 6) {
				editor.cache.clear();
				final Canvas buffer = editor.cache.beginState(6);
				final FrameLayout vg = (FrameLayout) editor.getParent();
				buffer.save();
				buffer.translate(-14.0F * AppSettings.density, -vg.getTop() - 0.0F * AppSettings.density);
				((FiiNote) host).floatingBar.onDraw(buffer);
				buffer.restore();
				editor.renderContent(buffer, paddingX, paddingY, false);
			}
			editor.matrix.setTranslate(paddingX + scrollX, paddingY + scrollY);
			canvas.drawBitmap(editor.cache.getBitmap(), editor.matrix, null);
			drawToolOverlay(canvas, paddingX, paddingY, 1.0F);
			return;
		}
		// In the usual case cache state 2 holds the rendered page; setting any other state
		// elsewhere forces it to be rendered again here.
		if (editor.cache.getState() != 2) {
			editor.cache.clear();
			editor.renderContent(editor.cache.beginState(2), paddingX, paddingY, false);
		}
		editor.matrix.setTranslate(paddingX + scrollX, paddingY + scrollY);
		canvas.drawBitmap(editor.cache.getBitmap(), editor.matrix, null);
		// the caret over the cached page, at the text's place and zoom
		canvas.save();
		canvas.translate(paddingX + scrollX, paddingY + scrollY);
		canvas.scale(editor.zoom, editor.zoom);
		editor.cursorDrawer.draw(canvas, 0, 0, scale);
		canvas.restore();
		if (editor.popupHandler != null)
			editor.popupHandler.draw(canvas, scale);
		// Mode 3 with the frame tool draws the selected frames and the cell handler; mode 6 draws
		// all frames while the scroll controller is visible.
		if (host.getCurrentMode() == 3 && getCurrentTool() == ItemKinds.frameTool) {
			canvas.save();
			canvas.translate((14.0F + AppSettings.currentNote.getLeftMargin() * editor.zoom * scale) * AppSettings.density, 0.0F * AppSettings.density - AppSettings.currentNote.getTopOffset() * editor.zoom * scale);
			canvas.scale(editor.zoom * scale, editor.zoom * scale);
			AppSettings.currentNote.layer.frames.drawSelected((FiiNoteBase) host, canvas, editor.zoom * scale);
			canvas.restore();
			if (editor.cellHandler != null)
				editor.cellHandler.draw(canvas, paddingX, paddingY, scale);
		}
		else if (host.getCurrentMode() == 6)
		{
			if (editor.scrollController.visible) {
				canvas.save();
				float scale1 = editor.zoom * scale;
				canvas.translate((14.0F + AppSettings.currentNote.getLeftMargin() * editor.zoom * scale) * AppSettings.density, 0.0F * AppSettings.density - AppSettings.currentNote.getTopOffset() * scale1);
				canvas.scale(scale1, scale1);
				AppSettings.currentNote.layer.frames.draw((FiiNoteBase) host, canvas);
				canvas.restore();
			}
		} else {
			// An active pinch loupe replaces the rest of the drawing for this pass.
			if (editor.pinchHandler != null && editor.pinchHandler.active) {
				editor.pinchHandler.drawLoupe(editor, canvas, paddingX, paddingY, scrollX, scrollY);
				return;
			}
			if (editor.overlayHandler == null || !editor.overlayHandler.isActive()) {
				float zoom = editor.zoom * scale;
				// Anchor dots appear under the same conditions snapPoints uses for anchors, so
				// each dot shown is a point lines can snap to.
				if (host.getCurrentMode() == 3 && AppSettings.currentNote != null && !AppSettings.currentNote.layer.isEmpty() && zoom < 1.35F) {
					DrawableResolver tool = getCurrentTool();
					if (tool instanceof ConnectorTool || tool.type == 2 || tool.type == 11) {
						// Show the anchor points lines can snap to
						canvas.save();
						canvas.translate((14.0F + AppSettings.currentNote.getLeftMargin() * zoom) * AppSettings.density, 0.0F * AppSettings.density - AppSettings.currentNote.getTopOffset() * zoom);
						canvas.scale(zoom, zoom);
						EntryList anchors = AppSettings.currentNote.layer.getAnchors();
						float radius = 1.5F * AppSettings.density;
						for (PointNode point = (PointNode) anchors.head; point != null; point = (PointNode) point.next)
							canvas.drawCircle(point.x, point.y, radius, ThemeColors.anchorPaint);
						canvas.restore();
					}
				}
				zoom = editor.zoom * scale;
				// Handle circles have a radius of 17 dp on screen, divided by zoom in page space,
				// with a darker tint on a black background. Outside mode 3, or on an empty layer,
				// handles are dropped.
				if (host.getCurrentMode() == 3 && AppSettings.currentNote != null && !AppSettings.currentNote.layer.isEmpty()) {
					if (handleTarget != null) {
						canvas.save();
						canvas.translate((14.0F + AppSettings.currentNote.getLeftMargin() * zoom) * AppSettings.density, 0.0F * AppSettings.density - AppSettings.currentNote.getTopOffset() * zoom);
						canvas.scale(zoom, zoom);
						ThemeColors.handlePaint.setColor(ThemeColors.backgroundColor == Color.BLACK ? 0x40333333 : 0x40CCCCCC);
						canvas.drawCircle(handleX, handleY, 17 * AppSettings.density / zoom, ThemeColors.handlePaint);
						ShapeRenderer.drawShapeHandle(canvas, handleTarget, handleX, handleY, zoom);
						if (handle2X > -Float.MAX_VALUE && handle2Y > -Float.MAX_VALUE) {
							canvas.drawCircle(handle2X, handle2Y, 17 * AppSettings.density / zoom, ThemeColors.handlePaint);
							ShapeRenderer.drawShapeHandle(canvas, BoxGeometry.opposite(handleTarget), handle2X, handle2Y, zoom);
						}
						if (handle3X > -Float.MAX_VALUE && handle3Y > -Float.MAX_VALUE) {
							canvas.drawCircle(handle3X, handle3Y, 17 * AppSettings.density / zoom, ThemeColors.handlePaint);
							ShapeRenderer.drawRotateHandle(canvas, BoxGeometry.opposite(handleTarget), handle3X, handle3Y, zoom);
						}
						canvas.restore();
					} else if (drawMode != 0) {
						canvas.save();
						canvas.translate((14.0F + AppSettings.currentNote.getLeftMargin() * zoom) * AppSettings.density, 0.0F * AppSettings.density - AppSettings.currentNote.getTopOffset() * zoom);
						canvas.scale(zoom, zoom);
						ThemeColors.handlePaint.setColor(ThemeColors.backgroundColor == Color.BLACK ? 0x40333333 : 0x40CCCCCC);
						canvas.drawCircle(handleX, handleY, 17 * AppSettings.density / zoom, ThemeColors.handlePaint);
						ShapeRenderer.drawModeHandle(canvas, drawMode == 1, handleX, handleY, zoom);
						if (handle2X > -Float.MAX_VALUE && handle2Y > -Float.MAX_VALUE) {
							canvas.drawCircle(handle2X, handle2Y, 17 * AppSettings.density / zoom, ThemeColors.handlePaint);
							ShapeRenderer.drawModeRotateHandle(canvas, drawMode == 1, handle2X, handle2Y, zoom);
						}
						canvas.restore();
					} else {
						drawMode = 0;
						handleTarget = null;
					}
				} else {
					drawMode = 0;
					handleTarget = null;
				}
			}
			if (editor.cellHandler != null)
				editor.cellHandler.draw(canvas, paddingX + scrollX, paddingY + scrollY, scale);
		}
		if (editor.overlayHandler != null)
			editor.overlayHandler.draw(canvas, scrollX);
		// hasPath is cleared on each draw and set again only while the lasso path is closed; the
		// up step reads it.
		lassoSelection.hasPath = false;
		if (touchActive && currentTool == Constants.ItemRendererRegistry.lassoTool && currentItem != null && ((BoxItem) currentItem).selectMode < 0.0F) {
			if (lassoSelection.isClosedPath()) {
				lassoSelection.hasPath = true;
				canvas.drawPath(LassoSelector.path, LassoSelector.fillPaint);
			}
			ThemeColors.lassoPaint.setColor(ThemeColors.selectionColor);
			canvas.drawPath(LassoSelector.path, ThemeColors.lassoPaint);
		} else if (editor.highlightHandler != null && editor.highlightHandler.index != -1 || !touchActive)
		{
			if (editor.highlightHandler != null)
				editor.highlightHandler.draw(canvas, paddingX + scrollX, paddingY + scrollY, editor.zoom * scale);
		} else {
			float toolScale = editor.zoom * scale;
			if (currentTool.drawsOverlay())
				drawToolOverlay(canvas, paddingX, paddingY, toolScale);
			ActivityHelper.drawPreview(canvas, currentTool, toolScale, currentItem);
		}
		canvas.restore();
		// During a stroke, redraws clipped narrower than the page stop here; skipNextDraw forces
		// one complete pass after the stroke ends.
		if (touchActive && !skipNextDraw && canvas.getClipBounds(editor.clipRect) && editor.clipRect.width() < host.getCurrentPage()) return;
		skipNextDraw = false;
		if (editor.dragHandler != null) editor.dragHandler.draw(canvas);
		if (editor.menuHandler != null) editor.menuHandler.draw(canvas);
		editor.touchController.draw(canvas, false);
		editor.lineBreakHandler.draw(canvas);
		if (editor.markerHandler != null) editor.markerHandler.draw(canvas);
	}

	public final void drawOverlay(Canvas canvas, int offsetX, int offsetY, float scale, boolean drawing, float x, float y) {
		// Nothing is drawn without a note, or when its layer and frames are both empty. The
		// renderer is set up on first use.
		if (AppSettings.currentNote == null || (AppSettings.currentNote.layer.isEmpty() && AppSettings.currentNote.layer.frames.count == 0)) return;
		if (!renderer.valid)
			renderer.init(editorListener, bufferCanvas, drawBuffer, editor.cache, offsetX, offsetY, scale);
		// the items are drawn from the page's scroll (in pixels), placed at offsetX + x, offsetY + y
		final int scrlX = (int) (editor.getScrollX() * editor.zoom), scrlY = (int) (editor.getScrollY() * editor.zoom);
		final Bitmap drawBuffer1 = renderer.draw(canvas, scrlX, scrlY, scale, editor.flinging, editor.scrollOffsets, !editor.mScroller.isFinished() && editor.mScroller.isFlingActive(), host.getCurrentPage(), host.getPageSize(), offsetX + x + 14.0F * AppSettings.density - scrlX, offsetY + y - scrlY, drawing);
		// When the renderer hands back a new bitmap, the handler adopts it and points
		// bufferCanvas, made by ensureBuffer, at it.
		if (drawBuffer1 != null) {
			drawBuffer = drawBuffer1;
			bufferCanvas.setBitmap(drawBuffer1);
		}
	}

	public final void invalidateRect(Rect rect) {
		// An empty rect rebuilds the whole cache; a note with nothing on it goes through
		// invalidateAll. Otherwise the rect is changed in place to screen pixels and given to the
		// renderer as dirty. With scale 1, zoom 2, scroll x 50 and margin 10 at density 2, left
		// 100 becomes 200 - 100 + 40 = 140.
		if (rect.isEmpty()) {
			editor.cache.setState(0);
			editor.invalidate();
		} else if (AppSettings.currentNote == null || (AppSettings.currentNote.layer.isEmpty() && AppSettings.currentNote.layer.frames.count == 0)) invalidateAll(true);
		else {
			editor.cache.setState(0);
			editor.invalidate();
			final int padX = (int) (Math.max(0, editor.getScrollX()) * editor.zoom);
			final int padY = (int) (Math.max(0, editor.getScrollY()) * editor.zoom);
			final float scale = AppSettings.currentNote.getScale(host.getCurrentPage()) * editor.zoom;
			// Convert page coordinates to screen coordinates
			rect.set(
				(int) (rect.left * scale + (-padX + AppSettings.currentNote.getLeftMargin() * AppSettings.density * scale)),
				(int) (rect.top * scale + (-padY - AppSettings.currentNote.getTopOffset() * scale)),
				(int) (-padX + AppSettings.currentNote.getLeftMargin() * AppSettings.density * scale + rect.right * scale),
				(int) (-padY - scale * AppSettings.currentNote.getTopOffset() + rect.bottom * scale)
				);
			renderer.addDirty(rect);
		}
	}

	public final void showMessage(String msg) {
		// Shows the message for 5 seconds with MessageCallback as its listener.
		host.getTopMenu().showMessageTimed(msg, new MessageCallback(this), 5000, false);
	}

	public final void invalidateAll(boolean immediate) {
		// Does nothing before the page has a size. ensureBuffer clears or replaces the buffer, and
		// the redraw happens now or after 60 ms.
		if (host.getPageSize() == 0) return;
		ensureBuffer();
		editor.cache.setState(0);
		if (immediate) editor.invalidate(); else editor.postInvalidateDelayed(60L);
	}

	protected final float getContentHeight() {
		// The lowest item, frame or selected table box, less the top offset and times the page
		// scale, but never below 0. With maxY 900, top offset 100 and scale 2 the result is 1600.
		if (host == null || AppSettings.currentNote == null) return 0;
		final float Size = AppSettings.currentNote.getScale(host.getCurrentPage());
		float above = AppSettings.currentNote.layer.maxY;
		if (above == -Float.MAX_VALUE) above = 0;
		if (above < AppSettings.currentNote.layer.frames.maxY) above = AppSettings.currentNote.layer.frames.maxY;
		above = editor.tableEditor != null && editor.tableEditor.selected != null
			? (Math.max(editor.tableEditor.selected.bounds.bottom, above) - AppSettings.currentNote.getTopOffset())
			: (above - AppSettings.currentNote.getTopOffset());
		if (above < 0) return 0;
		return above * Size;
	}

	public final void commitItems() {
		// Removes every item, reading each next link before registerLinkTarget unlinks the item.
		// Outside fullscreen the whole layer is first recorded so it can be undone.
		if (host.isReadOnly() || AppSettings.currentNote.layer.count == 0) return;
		if (!host.isFullscreen())
			host.getKeyHandler().recordClear(AppSettings.currentNote.layer);
		for (NoteItem item = (NoteItem) AppSettings.currentNote.layer.head, nextItem; item != null; item = nextItem) {
			nextItem = (NoteItem) item.next;
			registerLinkTarget(item);
		}
		AppSettings.currentNote.layer.update(AppSettings.currentNote);
		if (editor.selection != null) {
			editor.selection.refresh();
			editor.selection.reset();
		}
		invalidateAll(true);
		host.getAutoSave().notifyChanged();
		// Mode 4 has nothing left to select, so the previous mode returns; mode 3 switches input off.
		if (host.getCurrentMode() == 4)
			host.handleKey(host.getPreviousMode(), true);
		else if (host.getCurrentMode() == 3)
			setInputActive(false);
	}

	/**
	 * Set by startChange and cleared by cancelChange.
	 */
	private boolean changing;

	protected final boolean isWithinTapWindow() {
		return lastTapTime < 1000L;
	}

	protected final void reset() {
		// Returns to idle: handles, pointer, pending redraw, dirty area and queued tap messages
		// are dropped. An active stroke forces a full redraw, and a pan stops flinging.
		drawMode = 0;
		handleTarget = null;
		pointerId = -1;
		pendingRedraw = false;
		dirtyRect.right = Integer.MIN_VALUE;
		handler.removeMessages(1);
		if (touchActive) invalidateAll(true);
		else if (panTracking) editor.flinging = false;
		editor.editing = false;
		touchActive = false;
		editTouch = false;
		isScrolling = panTracking = tapCandidate = false;
		// restore can throw when no save is left, which is why the error is ignored before the
		// canvas is dropped.
		if (layerCanvas != null) {
			try {
				layerCanvas.restore();
			} catch (Exception e) {}
			layerCanvas = null;
		}
		selectedItems.clear();
		// A FiiNote host also hides the drop zone and clears the highlight handler.
		if (host instanceof FiiNote) {
			((FiiNote) host).topMenuController.showDropZone(false, false);
			editor.highlightHandler.clear();
		}
		editor.onTouchReset();
	}

	public final boolean hasBuffer() {
		return drawBuffer != null;
	}

	public final void ensureBuffer() {
		// A buffer at least the host's getCurrentPage() by getPageSize() size is reused after
		// being cleared to transparent; a smaller one is recycled and replaced at that size. In
		// all three cases the renderer is reset so its tiles are drawn again.
		if (drawBuffer != null) {
			if (drawBuffer.getWidth() < host.getCurrentPage() || drawBuffer.getHeight() < host.getPageSize()) {
				drawBuffer.recycle();
				drawBuffer = Bitmap.createBitmap(host.getCurrentPage(), host.getPageSize(), Bitmap.Config.ARGB_8888);
				bufferCanvas = new SaveTrackingCanvas(drawBuffer);
			} else drawBuffer.eraseColor(0);
		} else {
			drawBuffer = Bitmap.createBitmap(host.getCurrentPage(), host.getPageSize(), Bitmap.Config.ARGB_8888);
			bufferCanvas = new SaveTrackingCanvas(drawBuffer);
		}
		renderer.reset();
	}

	public final void refresh() {
		invalidateAll(true);
	}

	/** Frees the stroke buffer; ensureBuffer makes it again. */
	public final void releaseBitmaps() {
		// Marking the cache stale makes the next draw render the page again without the buffer.
		if (drawBuffer != null) {
			drawBuffer.recycle();
			drawBuffer = null;
		}
		editor.cache.setState(0);
	}

	/** Starts changing an item's path; refused while a stroke is drawn. */
	public final boolean startChange() {
		// While a stroke is active this returns false and changes nothing.
		if (touchActive) return false;
		changing = true;
		editor.cache.setState(0);
		return true;
	}

	/** Drops the change started by startChange and draws the page again. */
	public final void cancelChange() {
		if (changing) {
			changing = false;
			invalidateAll(true);
		}
	}

	/** Deletes the text selected in the editor or the open text box; false when none is selected. */
	public final boolean deleteSelectedText() {
		// The open text box is preferred over the editor. Its selection bounds are put in order,
		// so a start of 8 and an end of 3 delete 3 to 8; a collapsed selection or a negative start
		// returns false.
		final android.widget.EditText et = host.getEditText() != null ? host.getEditText() : editor;
		final int s = Math.min(et.getSelectionStart(), et.getSelectionEnd());
		final int e = Math.max(et.getSelectionStart(), et.getSelectionEnd());
		if (s < 0 || e <= s) return false;
		et.getText().delete(s, e);
		return true;
	}

	protected final void dropUnusedItems() {
		// Skips layers that have a parent. Otherwise removes type 20 items from the head of the
		// layer, each recorded at index 0 because it is the head when removed, and stops at the
		// first item of another type.
		if (AppSettings.currentNote.layer.parent != null) {
			return;
		}
		NoteItem item, nextItem;
		for (item = (NoteItem) AppSettings.currentNote.layer.head; item != null; item = nextItem) {
			nextItem = (NoteItem) item.next;
			if (item.type != 20) return;

			host.getKeyHandler().recordItemRemove(item, 0);
			AppSettings.currentNote.layer.remove(item);
		}
	}

	public final DrawableResolver getCurrentTool() {
		DrawableResolver tool;
		if (host instanceof FiiNote) {
			// The eraser takes priority over pick mode, and pick mode over the tool state.
			if (((FiiNote) host).topMenuController.menuGroup.isEraserSelected())
				tool = Constants.ItemRendererRegistry.defaultTool;
			else if (((FiiNote) host).topMenuController.menuGroup.isPickingColor())
				tool = ItemKinds.ResourceCache;
			else
				tool = host.getColorPalette().getTool();
		} else {
			// An ImeHost in any non-zero mode uses the default tool; in mode 0 the tool comes from
			// the registry by the host's status.
			if (((ImeHost) host).getMode() != 0)
				tool = Constants.ItemRendererRegistry.defaultTool;
			else
				tool = (DrawableResolver) Constants.ItemRendererRegistry.getRenderer(((ImeHost) host).getStatus());
		}
		return tool;
	}
}
