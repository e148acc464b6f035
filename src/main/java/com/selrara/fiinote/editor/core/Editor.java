package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;

import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.capture.BitmapPool;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteViewer;
import com.selrara.fiinote.editor.UpgradeBanner;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.action.EditActionRecorder;
import com.selrara.fiinote.editor.core.calc.CalcOverlay;
import com.selrara.fiinote.editor.render.NoteExporter;
import com.selrara.fiinote.editor.render.TextScroller;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * The page editor view: the note text with its drawing layer, zoom and scroll, and the parts that
 * handle touch, selection, toolbars and overlays on it. Text is laid out at zoom 1 and drawn
 * scaled by zoom; getScrollX/Y are in layout units.
 */
public class Editor extends FiiEditText {

	public final EditorHost host;

	public float zoom = 1f;
	public float viewScale = 1f;
	public final Matrix matrix = new Matrix();
	public final Matrix tmpMatrix = new Matrix();
	public final Matrix inkMatrix = new Matrix();
	public final Rect clipRect = new Rect();
	public final Path inkContext = new Path();
	public final Path path = new Path();
	public final Path drawPath = new Path();
	/** A fling is running. */
	public boolean flinging;
	/** A stroke or an edit gesture owns the touch. */
	public boolean editing;
	/** The next single tap is not taken as a tap. */
	public boolean suppressTap;
	/** The touch went down on the text selection. */
	public boolean downSelectionActive;
	/** The page is redrawn quickly (from the cache) while scrolling. */
	public boolean scrollOffsets;
	/** A pen is down on the page. */
	public boolean penDown;
	public final TextScroller mScroller;
	/** The page as last drawn, in the state its content was drawn for. */
	public final BitmapPool cache = new BitmapPool();

	public EditActionRecorder recorder;
	public EditorTouchHandler drawer;
	public SelectionHandle cellHandler;
	public SelectionHighlighter pinchHandler;
	public PathEditTool popupHandler;
	public TouchController tableEditor;
	public ItemSelection selection;
	public CursorHelper cursorHelper;
	public KeyHintPopup popup;
	public InputHandler inputHandler;
	public PromptBar overlay;
	public CalcOverlay calcPanel;
	public SideMenuHandle menuHandler;
	public ScrollIndicator touchController;
	public LinkController linkController;
	public ReferenceHandler referenceHandler;
	public PicView picView;
	public BlockHandler blockHandler;
	public TapDetector gestureDetector;
	public CursorDrawer cursorDrawer;
	public HighlightHandler highlightHandler;
	public ImageOverlay overlayHandler;
	public ScrollController scrollController;
	public PageDocument document;
	public final Matrix overlayMatrix = new Matrix();
	public final com.selrara.fiinote.editor.core.calc.Calculator calculator = new com.selrara.fiinote.editor.core.calc.Calculator();
	public LongPressDetector longPress;
	public TextSelectionController textSelection;
	public EditorOverlay dragHandler;
	public EditorToolbar pageToolbar;
	public EditorToolbar2 lineBreakHandler;
	public final MarkerHandler markerHandler = new MarkerHandler(this);
	public final ItemAnimator animator = new ItemAnimator(this);
	public final SwipeGesture gesture = new SwipeGesture(this);
	public final Viewport viewport = new Viewport(this);
	public final PanelHelper panelHelper = new PanelHelper(this);
	/** The upgrade banner over the page (FiiNote only). */
	public UpgradeBanner bannerBar;
	/** The bitmap the page's items are drawn into for pixel hit tests (ThumbnailRenderer). */
	public final Bitmap renderSource;
	public final PointerIcon arrowPointerIcon;
	public final PointerIcon penPointerIcon;
	/** Where the last touch went down, in view pixels. */
	public float downX, downY;
	public TouchScroller viewerScroller;
	public ScrollTouchHandler scrollHandler;
	public com.selrara.fiinote.editor.core.calc.TouchHandler calcTouch;

	private boolean locked;
	/** The view is attached to its window. */
	public boolean isAttached;
	/** The text cursor is wanted; with a caret drawer the editor draws it itself. */
	boolean caretVisible = true;
	private boolean inputEnabled = true;

	public Editor(Context context, AttributeSet attrs) {
		super(context, attrs);
		host = context instanceof EditorHost ? (EditorHost) context : null;
		mScroller = new TextScroller(context);
		int side = (int) (Math.max(1f, AppSettings.density) * 200) + 1;
		renderSource = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		boolean icons = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
		arrowPointerIcon = icons ? PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW) : null;
		penPointerIcon = icons ? PointerIcon.getSystemIcon(context, PointerIcon.TYPE_CROSSHAIR) : null;
		setScroller(mScroller);
		getPaint().setAntiAlias(true);
		if (host == null) {
			return;
		}
		recorder = host.getKeyHandler();
		cursorHelper = new CursorHelper(this);
		popup = new KeyHintPopup(context);
		inputHandler = new InputHandler(this);
		touchController = new ScrollIndicator(this);
		linkController = new LinkController(this);
		referenceHandler = new ReferenceHandler(this);
		blockHandler = new BlockHandler(this);
		gestureDetector = new TapDetector(context);
		cursorDrawer = new CursorDrawer(this);
		highlightHandler = new HighlightHandler(this);
		overlayHandler = new ImageOverlay(this);
		scrollController = new ScrollController(this);
		document = new PageDocument(this);
		overlay = new PromptBar(this);
		selection = new ItemSelection(this);
		drawer = new EditorTouchHandler(host, this, null);
		longPress = new LongPressDetector(host, this);
		textSelection = new TextSelectionController(host);
		dragHandler = new EditorOverlay(host, this);
		pageToolbar = new EditorToolbar(host, this);
		lineBreakHandler = new EditorToolbar2(host, this);
		scrollHandler = new ScrollTouchHandler(this);
		if (context instanceof FiiNote) {
			FiiNote note = (FiiNote) context;
			cellHandler = new SelectionHandle(note, this);
			bannerBar = new UpgradeBanner(note);
			pinchHandler = new SelectionHighlighter(note, this);
			popupHandler = new PathEditTool(note, this);
			tableEditor = new TouchController(note, this, renderSource);
			calcPanel = new CalcOverlay(note, this);
			menuHandler = new SideMenuHandle(note, this);
			calcTouch = new com.selrara.fiinote.editor.core.calc.TouchHandler(note, this);
			superSetCursorVisible(false);
		} else if (context instanceof FiiNoteViewer) {
			viewerScroller = new TouchScroller((FiiNoteViewer) context, this);
		}
		addTextChangedListener(new UndoWatcher());
	}

	/**
	 * Tells the undo history about typing. Changes made through SpanUtils.replace (undo, redo,
	 * the editor's own edits) are recorded by their callers and skipped here.
	 */
	private final class UndoWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (recorder == null && host != null) {
				recorder = host.getKeyHandler();
			}
			if (SpanUtils.replacing == 0 && recorder != null && host != null && ViewModeUtils.isTextMode(host.getCurrentMode())
					&& s instanceof FiiSpannableStringBuilder) {
				recorder.onReplace(start, count, after, (FiiSpannableStringBuilder) s, false);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typed text takes the style the font menu set for the next text.
			if (count > 0 && SpanUtils.replacing == 0 && host != null && ViewModeUtils.isTextMode(host.getCurrentMode())
					&& s instanceof android.text.Spannable) {
				SpanUtils.applyPendingStyle((android.text.Spannable) s, start, start + count);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			cache.setState(0);
			// the page's text changed: the reading view's copy is built again
			if (host != null && ViewModeUtils.isTextMode(host.getCurrentMode()) && AppSettings.currentNote != null)
				AppSettings.currentNote.plainText = null;
			// typed calculator lines are evaluated once the idle timer runs out after the last change
			if (SpanUtils.replacing == 0 && host instanceof FiiNote && ViewModeUtils.isCalcMode(host.getCurrentMode())) {
				((FiiNote) host).idleTimer.start();
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
		if (host != null && recorder == null) {
			recorder = host.getKeyHandler();
		}
	}

	/** A selected range brings the selection bar; when the range ends the mode's bar comes back. */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// the cached text is drawn again with the selection's highlight (no cache while the view is built)
		if (cache != null) {
			cache.setState(0);
		}
		boolean range = selStart != selEnd;
		if (range != ranged && panelHelper != null && panelHelper.activePanel == null) {
			ranged = range;
			refreshToolbar(true, AppSettings.currentNote != null && AppSettings.currentNote.isDark());
			// as in a text box: a range that ends takes the selection's floating bar away
			if (textSelection != null) {
				textSelection.selectRange(selStart, selEnd);
			}
		}
	}

	private boolean ranged;

	@Override
	protected void onDetachedFromWindow() {
		isAttached = false;
		super.onDetachedFromWindow();
	}

	// ---- zoom and scroll

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		cache.setSize(w, h);
		if (host != null) {
			// The host keeps the view size for the page parts: width as getCurrentPage() and
			// getPageCount(), height as getPageSize() and getMarginBottom().
			host.setColorIndex(w);
			host.setPageIndex(w);
			host.setOrientation(h);
			host.setFontSize(h);
			// the page's strokes and items are drawn through a buffer of the view's size, made before the first draw
			refresh();
		}
	}

	/** Height of the text layout, at zoom 1. */
	public final int getLayoutHeight() {
		Layout layout = getLayout();
		return layout == null ? 0 : layout.getHeight() + getTotalPaddingTop() + getTotalPaddingBottom();
	}

	/** Whether the text is taller than the view shows at the current zoom. */
	public final boolean isLayoutClipped() {
		return getLayoutHeight() * zoom > getHeight();
	}

	/**
	 * Scrolls by dx, dy (text units) inside the page; returns true when an edge stopped the move,
	 * so the velocity gathered so far no longer applies.
	 */
	public final boolean overScrollBy(int dx, int dy) {
		int x = getScrollX(), y = getScrollY();
		int maxY = Math.max(0, (int) (getLayoutHeight() - getHeight() / zoom));
		int maxX = Math.max(0, (int) (getWidth() - getWidth() / zoom));
		int nx = Math.max(0, Math.min(maxX, x + dx));
		int ny = Math.max(0, Math.min(maxY, y + dy));
		if (nx != x || ny != y) {
			scrollTo(nx, ny);
			cache.setState(0);
			invalidate();
		}
		return nx != x + dx || ny != y + dy;
	}

	public final void fling(int vx, int vy) {
		int maxY = Math.max(0, (int) (getLayoutHeight() - getHeight() / zoom));
		int maxX = Math.max(0, (int) (getWidth() - getWidth() / zoom));
		flinging = true;
		mScroller.fling(getScrollX(), getScrollY(), (int) (vx / zoom), (int) (vy / zoom), 0, maxX, 0, maxY);
		postInvalidateOnAnimation();
	}

	/** Brings the view back inside the page after an overscroll. */
	public final void flingBack() {
		int maxY = Math.max(0, (int) (getLayoutHeight() - getHeight() / zoom));
		int y = Math.max(0, Math.min(maxY, getScrollY()));
		int x = Math.max(0, getScrollX());
		if (x != getScrollX() || y != getScrollY()) {
			mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
			postInvalidateOnAnimation();
		}
		flinging = false;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			cache.setState(0);
			postInvalidateOnAnimation();
		} else if (flinging) {
			flinging = false;
			invalidate();
		}
	}

	/** Any scroll of the view (the text's own drag in the reading view too) draws the page again. */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		cache.setState(0);
	}

	/** Scrolls to x, y (layout units) with an animation. */
	public final void smoothScrollTo(int x, int y) {
		mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
		postInvalidateOnAnimation();
	}

	public final void scrollToBottom() {
		int maxY = Math.max(0, (int) (getLayoutHeight() - getHeight() / zoom));
		scrollTo(getScrollX(), maxY);
		cache.setState(0);
		invalidate();
	}

	/** Scrolls so that line is in view; with top it comes to the top of the view. */
	public final void scrollToLine(int line, boolean top) {
		Layout layout = getLayout();
		if (layout == null || line < 0) {
			return;
		}
		line = Math.min(line, layout.getLineCount() - 1);
		int y = layout.getLineTop(line);
		if (!top) {
			y -= (int) (getHeight() / zoom / 2);
		}
		scrollTo(getScrollX(), Math.max(0, y));
		cache.setState(0);
		invalidate();
	}

	/** Moves the view so that rect (layout units) is in view. */
	public final void ensureCursorVisible(RectF rect) {
		float top = getScrollY(), bottom = top + getHeight() / zoom;
		if (rect.top < top) {
			scrollTo(getScrollX(), (int) rect.top);
		} else if (rect.bottom > bottom) {
			scrollTo(getScrollX(), (int) (rect.bottom - getHeight() / zoom));
		}
	}

	@Override
	public boolean getLayoutSelectionCenter(float[] out) {
		if (!super.getLayoutSelectionCenter(out)) {
			return false;
		}
		out[0] *= zoom;
		out[1] *= zoom;
		return true;
	}

	/** The page's left margin in dp. */
	public final int getGutterWidth() {
		return AppSettings.currentNote == null ? 0 : AppSettings.currentNote.getLeftMargin();
	}

	// ---- state

	public final void resetTouchState() {
		editing = false;
		flinging = false;
		suppressTap = false;
		downSelectionActive = false;
		penDown = false;
		if (longPress != null) {
			longPress.reset();
		}
		// A stroke the pen had begun is dropped.
		if (drawer != null && drawer.touchActive) {
			drawer.reset();
		}
	}

	/** Called by the touch handler when its touch ends. */
	public final void onTouchReset() {
		editing = false;
		penDown = false;
	}

	/** The editor is busy while a fling or a stroke is running. */
	public final boolean isBusy() {
		return flinging || editing || !mScroller.isFinished();
	}

	/** Whether text is selected (with menuOnly, a selection long enough for the menu). */
	public final boolean hasSelectionForMenu(boolean menuOnly) {
		int s = getSelectionStart(), e = getSelectionEnd();
		return s >= 0 && e > s && (!menuOnly || !isBusy());
	}

	/** Whether the text is being edited with the keyboard (with selection, a range is selected). */
	public final boolean isEditing(boolean selection) {
		if (!hasFocus() || !inputEnabled) {
			return false;
		}
		return !selection || getSelectionEnd() > getSelectionStart();
	}

	public final void enableInput(boolean enabled) {
		inputEnabled = enabled;
		setFocusable(enabled);
		setFocusableInTouchMode(enabled);
		setCursorVisible(enabled);
	}

	public final boolean isInputActive() {
		return inputEnabled && hasFocus();
	}

	@Override
	public void setCursorVisible(boolean visible) {
		caretVisible = visible;
		if (tableEditor == null) {
			super.setCursorVisible(visible);
		}
		invalidate();
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return inputEnabled && !locked;
	}

	/** Text colour from the theme. */
	public final void applyTextColor() {
		setTextColor(ThemeColors.textColor);
		setLinkTextColor(AppSettings.load(getContext()).linkColor);
		invalidate();
	}

	/**
	 * Brings the toolbars up to date (shown or not, on a dark or light page): the editor screen's
	 * bar is rebuilt for the selection (or its end).
	 */
	public final void refreshToolbar(boolean visible, boolean dark) {
		if (popup != null) {
			if (visible) {
				popup.show(dark);
			} else {
				popup.dismiss();
			}
		}
		if (host instanceof FiiNote && ((FiiNote) host).topMenuController != null) {
			((FiiNote) host).topMenuController.refresh(dark);
		}
		invalidate();
	}

	public final void refreshCursor() {
		Selection.setSelection(getText(), Math.max(0, getSelectionStart()), Math.max(0, getSelectionEnd()));
		invalidate();
	}

	/** Drops what the page drew, so the next draw starts again. */
	public final void resetState() {
		cache.setState(0);
		resetTouchState();
		invalidate();
	}

	public final void redraw() {
		cache.setState(0);
		invalidate();
	}

	public final void refresh() {
		if (drawer != null) {
			drawer.refresh();
		}
		redraw();
	}

	public final void releaseBitmaps() {
		cache.clear();
	}

	public final void release() {
		cache.clear();
		if (popup != null) {
			popup.dismiss();
		}
	}

	/**
	 * Shows text (a character just deleted) in the key label above the cursor; with animate it
	 * stays a moment longer. Returns whether anything was shown.
	 */
	public final boolean processKey(CharSequence text, boolean animate) {
		if (!showAtCursor(text)) {
			return false;
		}
		if (animate) {
			popup.refresh();
		} else {
			popup.hide();
		}
		return true;
	}

	/**
	 * Shows text (what the cursor just moved over, forward or back) in the key label above the
	 * cursor. Returns whether anything was shown.
	 */
	public final boolean insertSpanText(CharSequence text, boolean forward) {
		return showAtCursor(text);
	}

	private boolean showAtCursor(CharSequence text) {
		if (text == null || text.length() == 0 || popup == null) {
			return false;
		}
		float[] p = new float[2];
		if (!getLayoutSelectionCenter(p)) {
			return false;
		}
		int[] loc = new int[2];
		getLocationInWindow(loc);
		popup.show(this, text, loc[0] + p[0], loc[1] + p[1] - getLineHeight() * zoom / 2, 0, 0);
		return true;
	}

	// ---- drawing

	/** Invalidates the view area, bypassing the zoom mapping of invalidate(l, t, r, b). */
	public final void superInvalidate(int left, int top, int right, int bottom) {
		super.invalidate(left, top, right, bottom);
	}

	/** Invalidates a page area given in page units drawn at scale. */
	public final void invalidateArea(int left, int top, int right, int bottom, float scale) {
		float s = zoom * scale;
		int ox = (int) (getScrollX() * zoom), oy = (int) (getScrollY() * zoom);
		super.invalidate((int) (left * s) - ox - 1, (int) (top * s) - oy - 1, (int) (right * s) - ox + 2, (int) (bottom * s) - oy + 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (drawer == null) {
			canvas.save();
			canvas.scale(zoom, zoom, getScrollX(), getScrollY());
			super.onDraw(canvas);
			canvas.restore();
			return;
		}
		// The page parts (side handle, bottom bars, markers) are drawn by the touch handler's
		// drawContent and the table editor's draw, over the page.
		if (tableEditor != null && host.getCurrentMode() == 5) {
			// the table editor's draw ends with the restore of this save, as drawContent does
			canvas.save();
			tableEditor.draw(canvas, 0, 0, getScrollX(), getScrollY());
		} else {
			// drawContent ends with the restore of this save.
			canvas.save();
			drawer.drawContent(canvas, 0, 0, getScrollX(), getScrollY());
			// the selection handles over the text, at its zoom
			canvas.save();
			canvas.translate(getScrollX(), getScrollY());
			canvas.scale(zoom, zoom);
			canvas.translate(-getScrollX(), -getScrollY());
			textSelection.drawHandles(canvas, true);
			canvas.restore();
		}
		animator.draw(canvas);
		if (pageToolbar != null) {
			pageToolbar.draw2(canvas);
		}
	}

	/**
	 * Draws the page for the cache, in view coordinates: background, guides, text and the drawing
	 * items, with the page top-left at paddingX, paddingY.
	 */
	public final void renderContent(Canvas canvas, int paddingX, int paddingY, boolean foreground) {
		float scale = AppSettings.currentNote == null ? 1f : AppSettings.currentNote.getScale(getWidth());
		// the page's own paper colour, as the lasso redraw takes it: none by default, so the
		// page colour and picture of the BgView behind the editor show through
		drawPageBackground(canvas, paddingX, paddingY, 0, 0, zoom * scale, AppSettings.currentNote == null ? ThemeColors.backgroundColor : AppSettings.currentNote.resolveColor(ThemeColors.paperColorKey), true);
		drawPageGuides(canvas, 0, 0, scale);
		canvas.save();
		canvas.translate(paddingX, paddingY);
		drawTextLayer(canvas, 0, 0, 0);
		canvas.restore();
		if (drawer != null) {
			// the items of the page region in view, from the scroll on, at the text's place
			int sx = (int) (getScrollX() * zoom), sy = (int) (getScrollY() * zoom);
			drawer.drawOverlay(canvas, sx, sy, zoom * scale, false, paddingX - sx, paddingY - sy);
		}
		if (foreground) {
			drawPageForeground(canvas, paddingX, paddingY, 0, 0);
		}
	}

	/** Fills the visible page with color. */
	public final void drawPageBackground(Canvas canvas, int paddingX, int paddingY, float scrollX, float scrollY, float scale, int color, boolean opaque) {
		if (!opaque && (color >>> 24) == 0) {
			return;
		}
		ThemeColors.fillPaint.setColor(color);
		canvas.drawRect(scrollX, scrollY, scrollX + getWidth(), scrollY + getHeight(), ThemeColors.fillPaint);
	}

	/** The page's grid type: ruled lines under each text line for 2, else the exported paper's pattern (none for 1). */
	public final void drawPageGuides(Canvas canvas, float scrollX, float scrollY, float scale) {
		if (AppSettings.currentNote == null || AppSettings.currentNote.getGridType() == 2) {
			drawGuides(canvas, 0, 0, scrollX, scrollY);
		} else {
			NoteExporter.drawPaperLines(AppSettings.currentNote, canvas, scrollX, scrollY, scrollX + getWidth(), scrollY + getHeight(), zoom * scale, false, getScrollX() * zoom, getScrollY() * zoom);
		}
	}

	/** The drawings that stand over text lines, over the text. */
	public final void drawPageForeground(Canvas canvas, int paddingX, int paddingY, float scrollX, float scrollY) {
		drawSpans(canvas, scrollX + paddingX, scrollY + paddingY, AppSettings.currentNote == null ? 1f : AppSettings.currentNote.getScale(getWidth()));
	}

	/** The text at zoom as the view shows it, from the canvas origin: callers move the canvas to the view's top-left. */
	public final void drawTextLayer(Canvas canvas, float scrollX, float scrollY, float leftMargin) {
		canvas.save();
		canvas.scale(zoom, zoom);
		canvas.translate(-getScrollX() + leftMargin / zoom, -getScrollY());
		superOnDraw(canvas);
		canvas.restore();
	}

	/** Draws the LineSpans of the text, with the view scrolled to scrollX, scrollY. */
	public final void drawSpans(Canvas canvas, float scrollX, float scrollY, float scale) {
		CharSequence t = getText();
		if (!(t instanceof Spannable) || getLayout() == null) {
			return;
		}
		LineSpan[] spans = ((Spannable) t).getSpans(0, t.length(), LineSpan.class);
		if (spans.length == 0) {
			return;
		}
		canvas.save();
		canvas.translate(scrollX - getScrollX() * zoom, scrollY - getScrollY() * zoom);
		canvas.scale(zoom, zoom);
		LineSpan.drawAll(canvas, (Spannable) t, spans, getLayout(), getTotalPaddingLeft(), getTotalPaddingTop(), scale * AppSettings.density);
		canvas.restore();
	}

	/**
	 * The paper grid over the visible page at scale, when shown: squares of one text line.
	 */
	public final void drawGrid(Canvas canvas, int paddingX, int paddingY, float scrollX, float scrollY, float scale, boolean shown, boolean clip) {
		if (shown) {
			drawGrid(canvas, paddingX, paddingY, scrollX, scrollY, scale, ThemeColors.gridPaint.getColor(), clip);
		}
	}

	/** The paper grid over the visible page at scale, in color. */
	public final void drawGrid(Canvas canvas, int paddingX, int paddingY, float scrollX, float scrollY, float scale, int color, boolean clip) {
		float step = getLineHeight() * zoom;
		if (step < 4) {
			return;
		}
		Paint p = ThemeColors.gridPaint;
		int old = p.getColor();
		p.setColor(color);
		float left = scrollX + paddingX, top = scrollY + paddingY;
		float offX = (getScrollX() * zoom) % step, offY = (getScrollY() * zoom) % step;
		for (float x = left - offX; x < left + getWidth(); x += step) {
			canvas.drawLine(x, top, x, top + getHeight(), p);
		}
		for (float y = top - offY; y < top + getHeight(); y += step) {
			canvas.drawLine(left, y, left + getWidth(), y, p);
		}
		p.setColor(old);
	}

	/** Ruled lines at each text line's baseline, in the grid colour. */
	public final void drawGuides(Canvas canvas, int paddingX, int paddingY, float scrollX, float scrollY) {
		Layout layout = getLayout();
		if (layout == null) {
			return;
		}
		Paint p = ThemeColors.gridPaint;
		if (AppSettings.currentNote != null)
			p.setColor(AppSettings.currentNote.resolveColor(ThemeColors.GRID_COLOR));
		float top = getScrollY(), bottom = top + getHeight() / zoom;
		int first = layout.getLineForVertical((int) Math.max(0, top - getTotalPaddingTop()));
		int last = layout.getLineForVertical((int) Math.max(0, bottom - getTotalPaddingTop()));
		canvas.save();
		canvas.translate(scrollX + paddingX, scrollY + paddingY);
		canvas.scale(zoom, zoom);
		canvas.translate(-getScrollX(), -getScrollY() + getTotalPaddingTop());
		for (int i = first; i <= last; i++) {
			float y = layout.getLineBottom(i);
			canvas.drawLine(getScrollX(), y, getScrollX() + getWidth() / zoom, y, p);
		}
		canvas.restore();
	}

	// ---- touch

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (host == null) {
			return super.onTouchEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		gestureDetector.onTouch(event, false);
		if (overlayHandler.isActive()) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				overlayHandler.dismiss();
			}
			return true;
		}
		if (menuHandler != null && menuHandler.onTouchEvent(event)) {
			return true;
		}
		if (dragHandler != null && dragHandler.onTouch(event)) {
			return true;
		}
		if (pageToolbar != null && pageToolbar.handleTouch(event)) {
			return true;
		}
		if (lineBreakHandler != null && lineBreakHandler.handleTouch(event)) {
			return true;
		}
		int mode = host.getCurrentMode();
		if (mode == 4 && cellHandler != null) {
			if (cellHandler.onTouchEvent(event) || selection.drag(event)) {
				return true;
			}
		}
		if (mode == 5 && tableEditor != null) {
			// A hold in text box mode is the touch controller's long press (LongPressHandler).
			if (longPress != null) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					longPress.startLongPress(event, false);
				}
				longPress.trackTouch(event);
			}
			// the rest of the touch whose hold selected a word in the box (setRangeBounds)
			if (textSelection.onTouchEvent(event.getActionMasked(), event.getX() / zoom, event.getY() / zoom, true)) {
				return true;
			}
			tableEditor.onTouchEvent(event);
			return true;
		}
		// The text modes' selection handles take the touch that grabs one, and the rest of the
		// touch whose long press selected a word (setRangeBounds); its release shows the bar.
		if (textSelection.onTouchEvent(event.getActionMasked(), event.getX() / zoom, event.getY() / zoom, true)) {
			return true;
		}
		if (mode == 7 && calcTouch != null) {
			calcTouch.handleTouch(event);
			return true;
		}
		if (ViewModeUtils.isFreeMode(mode) && drawer != null) {
			// In drawing, a long press on an item grabs it in select mode (LongPressHandler).
			if (mode == 3 && longPress != null) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					longPress.startLongPress(event, false);
				}
				longPress.trackTouch(event);
			}
			drawer.onTouchEvent(event);
			return true;
		}
		if (viewerScroller != null) {
			viewerScroller.onTouchEvent(event);
			return true;
		}
		if (longPress != null) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				longPress.startLongPress(event, false);
			}
			longPress.trackTouch(event);
		}
		if (scrollHandler != null && scrollHandler.handleTouch(event)) {
			return true;
		}
		// A tap in the view mode starts editing in the chosen mode; with clickToEdit off a hold
		// does (LongPressHandler).
		if (mode == 0 && host instanceof FiiNote && AppSettings.load(null).clickToEdit
				&& event.getActionMasked() == MotionEvent.ACTION_UP && gestureDetector.isSingleTap()) {
			((FiiNote) host).setEditMode(true, false);
			return true;
		}
		// A tap on a check box in typing mode ticks it, as in text boxes and the calculator.
		if (ViewModeUtils.isTypingMode(mode) && event.getActionMasked() == MotionEvent.ACTION_UP && gestureDetector.isSingleTap()
				&& SpanUtils.handleClick(this, getAccurateOffset(getLayout(), (int) (event.getX() / zoom), (int) (event.getY() / zoom), true))) {
			invalidate();
		}
		return super.onTouchEvent(event);
	}
}
