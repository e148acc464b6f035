/*
 * Draws a handwriting preview strip beside the text cursor of the host's edit field, and lets the
 * user drag it to scroll the write area. updateCursor caches the cursor line's geometry from the
 * edit text's layout. drawHandle combines that geometry with the write area's ink extents to paint
 * a background strip, a scaled ink bitmap, a baseline and a red bar. handleTouch drags that bar
 * and, on release, scrolls the write area to match. A cursorX at or below -1000 means there is no
 * cursor, and it turns off both drawing and touch hits. initViews or initPad must run first,
 * because they assign overlay, writeArea, toolbar and the buttons.
 */
package com.selrara.fiinote.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.render.ThumbnailRenderer;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public final class HandwritingCursorOverlay {
	final ImeHost host;
	final Editor editor;
	public final ThumbnailRenderer renderer;
	public LinearLayout overlay;
	public WriteArea writeArea;
	public Canvas canvas;
	public Bitmap bitmap;
	private int bitmapWidth;
	/**
	 * offset is the shift drawHandle applies to keep the strip inside its bounds; dragOffset is
	 * how far the red bar has been dragged from its resting place.
	 */
	public float offset, dragOffset;
	/**
	 * Set by updateCursor in layout coordinates shifted by its top argument; hide sets lineTop and
	 * lineBottom to -1.
	 */
	public float lineTop, lineBottom, cursorX, baseline
	,prevBaseline;
	public float handleX;
	HwToolbar toolbar;
	protected TextView keyboardButton, paintButton;
	private View closeButton;
	protected View addButton;
	/**
	 * Remember the last cursor position and the host.getCurrentPage() value, so updateCursor can
	 * skip work when neither has changed.
	 */
	private int lastSelection = -1, savedScroll;

	public HandwritingCursorOverlay(ImeHost i_host,Editor e)
	{
		host = i_host;
		editor = e;
		cursorX = -10000;
		renderer = new ThumbnailRenderer(e.renderSource);
		try
		{
			// The bitmap is three times the longer screen side, capped by getMaxBitmapWidth, and
			// 40dp tall; for example, a 1080x2340 screen asks for a width of 7020.
			bitmapWidth = Math.min(Math.max(AppSettings.screenWidth, AppSettings.screenHeight) * 3, AppSettings.getMaxBitmapWidth());
			bitmap = Bitmap.createBitmap(bitmapWidth, (int) (40 * AppSettings.density), Bitmap.Config.ARGB_4444);
			canvas = new Canvas(bitmap);
		}
		catch(Throwable t)
		{
			bitmapWidth = 0;
			canvas = editor.cache.beginState(5);
		}
	}
	private Bitmap getBitmap() {
		return bitmapWidth == 0 ? host.getEditor().cache.getBitmap() : bitmap;
	}
	private void updateLayoutHeight() {
		ViewGroup.LayoutParams lp = overlay.getLayoutParams();
		// For example, with writeAreaHeight 300 and density 2 the height is 300/0.71 + 156, which
		// is about 578 px.
		lp.height = (int) (AppSettings.load(null).writeAreaHeight / 0.71f + 78 * AppSettings.density);
		overlay.setLayoutParams(lp);
	}
	public final int getBitmapWidth() {
		return bitmapWidth == 0 ? host.getEditor().cache.getBitmap().getWidth() : bitmapWidth;
	}
	public final void updateCursor(float cursorOffset, float top)
	{
		FiiEditText edit = host.getEditText();
		if(edit == null)
		{
			cursorX = -10000;
			lastSelection = -1;
			return;
		}
		// With no note, a hidden overlay or empty ink there is no preview, so the marker is
		// cleared and the edit field's own caret is shown again.
		if(AppSettings.currentNote == null || !isOverlayVisible() 
				|| writeArea.inkBuffer.isEmpty())
		{
			cursorX = -10000;
			lastSelection = -1;
			if(!edit.testCursorVisible())
				edit.superSetCursorVisible(true);
			return;
		}
		int cursorPos = Math.min(edit.getSelectionStart(), edit.getSelectionEnd());
		if(cursorPos < 0)
		{
			cursorX = -10000;
			lastSelection = -1;
			if(!edit.testCursorVisible())
				edit.superSetCursorVisible(true);
			return;
		}
		// The native caret is hidden while the strip is shown, but not during drawing;
		// invalidation is paused around the toggle and the toolbar's parent is repainted instead.
		if(edit.testCursorVisible() && !writeArea.drawing)
		{
			edit.enableInvalidate(false);
			edit.superSetCursorVisible(false);
			edit.enableInvalidate(true);
			((View)toolbar.getParent()).postInvalidate();
		}
		// If the cursor is valid and the selection and page value are unchanged, the cached
		// geometry is reused.
		if(cursorX > -1000 && lastSelection == cursorPos
				&& savedScroll == host.getCurrentPage())
			return;
		lastSelection = cursorPos;
		savedScroll = host.getCurrentPage();
		Layout layout = edit.getLayout();
		offset = dragOffset = 0.0f;
		// At position 0, or with no layout yet, the cursor sits at the left edge and spans one
		// line height; prevBaseline equals lineTop.
		if(cursorPos == 0 || layout == null)
		{
			cursorX = 0.5f + cursorOffset;
			prevBaseline = lineTop = top;
			baseline = lineBottom = top + edit.getLineHeight();
		}
		else
		{
			// The cursor is placed half a pixel left of the glyph edge, with a floor of 0.5; for
			// example, primaryHorizontal 100 with cursorOffset 10 gives 109.5.
			cursorX = Math.max(0.5f, layout.getPrimaryHorizontal(cursorPos) - 0.5f) + cursorOffset;
			int line = layout.getLineForOffset(cursorPos);
			lineTop = layout.getLineTop(line) + top;
			lineBottom = layout.getLineTop(line + 1) + top;
			baseline = layout.getLineBaseline(line) + top;
			// prevBaseline is the previous line's baseline, so the strip covers from just under
			// the text above down to this line's bottom.
			prevBaseline = line == 0 ? lineTop : layout.getLineBaseline(line - 1) + top;
		}
	}
	//********************************手写续流光标************************************
	public final void drawHandle(Canvas canvas, float right)
	{
		// No cursor means nothing is drawn; offset is then recomputed from scratch on every call.
		if(cursorX <= -1000) return;
		offset = 0;
		if(host.getEditor().cache.getState() != 7)
			writeArea.refreshBuffer();
		final float scale = 28.4f;
		// The preview is 28.4dp tall. w scales the ink width by that height over the writable
		// height. For example, with density 2 and writeAreaHeight 400 at writeAreaAbove 0.25, 600
		// px of ink gives 56.8*600/300, which is 113.
		float height = scale * AppSettings.density;
		int w;
		if(AppSettings.currentNote != null && AppSettings.currentNote.vertical)
			w = (int)(height * (writeArea.getWidth() - writeArea.inkBuffer.minX + writeArea.scrollOffset)
					/ (AppSettings.load(null).writeAreaHeight * (1.0f - AppSettings.load(null).writeAreaAbove)));
		else
			w = (int)(height * (writeArea.inkBuffer.maxX - writeArea.scrollOffset) / (AppSettings.load(null).writeAreaHeight * (1.0f - AppSettings.load(null).writeAreaAbove)));
		// The preview can never be wider than the bitmap that holds the ink.
		w = Math.min(getBitmapWidth(), w);
		float top;
		ThemeColors.fillPaint.setColor(AppSettings.currentNote.getBackgroundColor());
		if(AppSettings.currentNote.vertical)
		{
			// In vertical notes the strip grows leftwards from the cursor. Outside mode 5, if top
			// passes right + 2dp it is pinned there, and offset moves every shape right by the
			// overshoot.
			top = cursorX - (w + 2 * AppSettings.density);
			if(host.getCurrentMode() != 5)
				//top可能超过边线，此时把top限制在边线上，offset用于修正
				if(top < 2 * AppSettings.density + right)
				{
					offset = 2 * AppSettings.density + right - top;
					top = 2 * AppSettings.density + right;
				}
			// The handle sits 35dp past the far end of the preview.
			handleX = cursorX - w - 35 * AppSettings.density;
			//注意，向左扩两像素的top
			if(dragOffset + top > cursorX + offset) dragOffset = cursorX + offset - top;
			canvas.drawRect(offset + handleX, 2 * AppSettings.density + prevBaseline, offset + cursorX, lineBottom - 1 * AppSettings.density, ThemeColors.fillPaint);
			// The bitmap is placed so that its right edge meets the cursor and its top lies one
			// preview height above the baseline.
			editor.matrix.setTranslate(cursorX - getBitmap().getWidth() + offset, baseline - height);
			canvas.drawBitmap(getBitmap(), editor.matrix, null);
			ThemeColors.strokePaint.setColor(ThemeColors.strokeColor);
			canvas.drawLine(offset + handleX, baseline, offset + cursorX, baseline, ThemeColors.strokePaint);
		}
		else
		{
			// In horizontal notes top is the right end of the preview plus 2dp; for example,
			// cursorX 500 with w 113 and density 2 gives 617 and a handleX of 683. Outside mode 5
			// it is clamped to getCurrentPage() + right - 2dp, with a negative offset.
			top = cursorX + (w + 2 * AppSettings.density);
			if(host.getCurrentMode() != 5)
				if(top > host.getCurrentPage() + right - 2 * AppSettings.density)
				{
					offset = host.getCurrentPage() + right - 2 * AppSettings.density - top;
					top = host.getCurrentPage() + right - 2 * AppSettings.density;
				}
			handleX = cursorX + w + 35 * AppSettings.density;
			// This keeps a drag from moving the bar to the left of the cursor.
			if(dragOffset + top  < cursorX + offset) dragOffset = cursorX + offset - top;
			canvas.drawRect(offset + cursorX, 2 * AppSettings.density + prevBaseline, offset + handleX, lineBottom - 1 * AppSettings.density, ThemeColors.fillPaint);
			editor.matrix.setTranslate(cursorX + offset, baseline - height);
			canvas.drawBitmap(getBitmap(), editor.matrix, null);
			ThemeColors.strokePaint.setColor(ThemeColors.strokeColor);
			canvas.drawLine(offset + cursorX, baseline, offset + handleX, baseline, ThemeColors.strokePaint);
		}
		ThemeColors.fillPaint.setColor(Color.RED);
		//在光标位置画两像素宽的竖条
		canvas.drawRect(top + dragOffset, lineTop, top + dragOffset + 2 * AppSettings.density, lineBottom,  ThemeColors.fillPaint);
	}
	/**
	 * Sets toolbar.keyboardMode to v. True shows the paint button and leaves the other buttons to
	 * updateButtons; false hides all four. The height is recomputed in both cases.
	 */
	public final void setOverlayVisible(boolean v)
	{
		toolbar.keyboardMode = v;
		toolbar.invalidate();
		if (v) {
			updateButtons();
			paintButton.setVisibility(View.VISIBLE);
		} else {
			paintButton.setVisibility(View.INVISIBLE);
			addButton.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.INVISIBLE);
			keyboardButton.setVisibility(View.INVISIBLE);
		}
		updateLayoutHeight();
	}
	public final boolean handleTouch(MotionEvent arg1)
	{
		float x = arg1.getX(), y = arg1.getY();
		// Touch points are mapped into layout coordinates: through the selected table's mapPoint
		// and the page scale in mode 5, or by adding the editor's scroll in scroll modes.
		if(host.getCurrentMode() == 5 && editor.tableEditor.selected != null)
		{
			final float scale = AppSettings.currentNote.getScale(host.getCurrentPage());
			float[] dst = new float[2];
			if (editor.tableEditor.mapPoint(x, y, scale, dst)) {
				x = dst[0] * scale;
				y = dst[1] * scale;
			}
		}else if(ViewModeUtils.isScrollMode(host.getCurrentMode()))
		{
			x += editor.getScrollX();
			y += editor.getScrollY();
		}
		boolean r = false;
		switch(arg1.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Integer.MIN_VALUE means no drag is active; a touch outside the strip's rows or
			// columns commits the ink and declines the event.
			dragStartX = Integer.MIN_VALUE;
			if(y < prevBaseline || y > lineBottom)
			{
				writeArea.commit();
				return false;
			}
			if(cursorX < handleX)
			{
				if(x >= cursorX + offset && x <= handleX + offset)
				{
					dragStartX = (int)x;
					editor.invalidate();
					r = true;
				}else
				{
					writeArea.commit();
					return false;
				}
			}else
			{
				if(x >= handleX + offset && x <= cursorX + offset)
				{
					dragStartX = (int)x;
					editor.invalidate();
					r = true;
				}else
				{
					writeArea.commit();
					return false;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(dragStartX > Integer.MIN_VALUE)
			{
				//dragOffset为拖动产生的偏移，x被限制在光标与手柄之间
				if(cursorX < handleX)
				{
					// x is clamped between the cursor and 33dp short of the handle. For example,
					// with cursorX 500, handleX 683, offset 0 and density 2, x is kept in
					// 500..617, and x = 560 gives dragOffset -57, which puts the bar at 617 - 57 =
					// 560.
					if(x < cursorX + offset) x = cursorX + offset;
					else if(x > handleX + offset - 33 * AppSettings.density) x = handleX + offset - 33 * AppSettings.density;
					dragOffset = x - (handleX + offset - 33 * AppSettings.density);
				}
				else
				{
					if(x < handleX + offset + 33 * AppSettings.density) x = handleX + offset + 33 * AppSettings.density;
					else if(x > cursorX + offset) x = cursorX + offset;
					dragOffset = x - (handleX + offset + 33 * AppSettings.density);
				}
				editor.invalidate();
				r = true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if(dragStartX > Integer.MIN_VALUE)
			{
				((View)toolbar.getParent()).invalidate();
				// On release the drag in preview pixels is divided by ratio to get write-area
				// pixels, and that point is scrolled to the centre. Continuing the example with
				// ratio 56.8/300, maxX 600 and width 1000, scrollTo gets -600 + 301 + 500, which
				// is 201.
				writeArea.cancelStroke();
				final float scale = 28.4f;
				float ratio = scale * AppSettings.density / (AppSettings.load(null).writeAreaHeight * (1.0f
						- AppSettings.load(null).writeAreaAbove));
				if(cursorX > handleX)
					writeArea.scrollTo((int) ((-dragOffset) / ratio + writeArea.getWidth() / 2 - writeArea.inkBuffer.minX));
				else
					writeArea.scrollTo((int) (-writeArea.inkBuffer.maxX - dragOffset / ratio + writeArea.getWidth() / 2));
				dragStartX = Integer.MIN_VALUE;
				r = true;
			}
			break;
		default:
			// Other actions are consumed only while a drag is active.
			r = dragStartX > Integer.MIN_VALUE;
			break;
		}
		return r;
	}
	/**
	 * Acts only in keyboard mode. Text pages show close and add and hide the keyboard button;
	 * other pages do the reverse. Visibilities are compared first so unchanged views are not set
	 * again.
	 */
	public final void updateButtons() {
		if (toolbar.keyboardMode) {
			if (AppSettings.currentNote != null && AppSettings.currentNote.isTextPage()) {
				if (closeButton.getVisibility() != View.VISIBLE)
					closeButton.setVisibility(View.VISIBLE);
				if (addButton.getVisibility() != View.VISIBLE || keyboardButton.getVisibility() != View.INVISIBLE) {
					addButton.setVisibility(View.VISIBLE);
					keyboardButton.setVisibility(View.INVISIBLE);
				}
			} else {
				if (closeButton.getVisibility() != View.INVISIBLE)
					closeButton.setVisibility(View.INVISIBLE);
				if (addButton.getVisibility() != View.INVISIBLE || keyboardButton.getVisibility() != View.VISIBLE) {
					addButton.setVisibility(View.INVISIBLE);
					keyboardButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	//********************************手写初始化**********************************
	public final void initViews()
	{
		// Binds the input-method layout's views. It must precede every method that touches
		// overlay, writeArea, toolbar or the buttons, and it ends by showing the buttons.
		closeButton = host.findViewById(R.id.closeime);
		closeButton.setOnClickListener(new CloseClickListener(this));
		overlay = (LinearLayout) host.findViewById(R.id.overlay);
		overlay.findViewById(R.id.shadow).setOnTouchListener(new ShadowTouchListener(this));
		writeArea = (WriteArea) overlay.findViewById(R.id.inner_rect);
		writeArea.setEditorView(this);
		toolbar = (HwToolbar) overlay.findViewById(R.id.hwtoolbar);
		keyboardButton = (TextView)overlay.findViewById(R.id.hwkeyboard);
		keyboardButton.getPaint().setFakeBoldText(true);
		keyboardButton.setOnClickListener(new KeyboardClickListener2(this));
		paintButton = (TextView)overlay.findViewById(R.id.hwpaint);
		paintButton.getPaint().setFakeBoldText(true);
		paintButton.setText(((Context) host).getString(R.string.paint) + " \u2193");
		paintButton.setOnClickListener(new PaintClickListener(this));
		addButton = overlay.findViewById(R.id.hwadd);
		addButton.setOnClickListener(new AddClickListener(this));
		setOverlayVisible(true);
	}
	/**
	 * The same for FiiNote's pad (note_layout): its toolbar is hwtoolbar2, its line-break key
	 * enterKey; close and keyboard go back to keyboard mode.
	 */
	public final void initPad()
	{
		overlay = (LinearLayout) host.findViewById(R.id.overlay);
		overlay.findViewById(R.id.shadow).setOnTouchListener(new ShadowTouchListener(this));
		writeArea = (WriteArea) overlay.findViewById(R.id.inner_rect);
		writeArea.setEditorView(this);
		toolbar = (HwToolbar) overlay.findViewById(R.id.hwtoolbar2);
		closeButton = overlay.findViewById(R.id.hw_close);
		// Here close and keyboard share a ModeClickListener with mode 1.
		closeButton.setOnClickListener(new ModeClickListener(this, 1));
		keyboardButton = (TextView) overlay.findViewById(R.id.hwkeyboard_text);
		keyboardButton.setOnClickListener(new ModeClickListener(this, 1));
		paintButton = (TextView) overlay.findViewById(R.id.hwpaint);
		paintButton.setText(((Context) host).getString(R.string.paint) + " \u2193");
		paintButton.setOnClickListener(new PaintClickListener(this));
		addButton = overlay.findViewById(R.id.enterKey);
		addButton.setOnClickListener(new AddClickListener(this));
		setOverlayVisible(true);
	}
	final public boolean isOverlayVisible()
	{
		return overlay.getVisibility() == View.VISIBLE;
	}
	//********************************手写模式************************************
	public final void show()
	{
		// Any fling still running is stopped; the rest runs only when the overlay goes from hidden
		// to visible, so repeated calls do not redo layout.
		editor.mScroller.forceFinished();
		boolean r = false;
		if(overlay.getVisibility() != View.VISIBLE)
		{
			host.getTopMenu().refresh();
			r = true;
			overlay.setVisibility(View.VISIBLE);
			writeArea.invalidate();
			((View)toolbar.getParent()).postInvalidate();
		}
		if(r)
		{
			updateLayoutHeight();
			updateButtons();
			editor.requestLayout();
		}
	}
	final public boolean isWriting()
	{
		return isOverlayVisible() && !toolbar.keyboardMode;
	}
	public final void hide()
	{
		if(overlay.getVisibility() == View.VISIBLE)
		{
			// Pending ink is committed before the overlay disappears, and the native caret is
			// restored.
			writeArea.commit();
			FiiEditText et = host.getEditText();
			if(et != null) et.superSetCursorVisible(true);
			overlay.setVisibility(View.GONE);
			host.getTopMenu().refresh();
			host.getEditor().invalidate();
		}
		// The geometry is cleared even if the overlay was already hidden, so drawHandle and
		// handleTouch stay inactive.
		lineBottom = lineTop = -1;
		cursorX = -10000;
		//隐藏后主动清除
		offset = dragOffset = 0;
	}
	/**
	 * The x where the current drag began, or Integer.MIN_VALUE when no drag is active; only that
	 * comparison is ever read.
	 */
	private int dragStartX;
}
