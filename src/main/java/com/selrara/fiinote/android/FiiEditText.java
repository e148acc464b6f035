package com.selrara.fiinote.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.render.TextScroller;

/**
 * The EditText that the page editor and the text boxes are built on. Its buffers come from
 * getEditableFactory(), and it offers the offset lookups, box measures and drawing hooks that the
 * editor overrides.
 */
public class FiiEditText extends EditText {

	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextScroller textScroller;

	public FiiEditText(Context context) {
		super(context);
		setEditableFactory(getEditableFactory());
	}

	public FiiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEditableFactory(getEditableFactory());
	}

	/** Setting a new text (a page or item opened) is no edit: it is not recorded for undo. */
	@Override
	public void setText(CharSequence text, BufferType type) {
		SpanUtils.replacing++;
		try {
			super.setText(text, type);
		} finally {
			SpanUtils.replacing--;
		}
	}

	protected Editable.Factory getEditableFactory() {
		return EditableFactory.getInstance();
	}

	public void setScroller(TextScroller scroller) {
		textScroller = scroller;
		super.setScroller(scroller);
	}

	public final TextScroller getScroller() {
		return textScroller;
	}

	/**
	 * Smallest height of the box that holds lines lines of text.
	 */
	protected float computeBoxHeight(int lines) {
		return Math.max(1, lines) * getLineHeight();
	}

	public final float getBoxHeight() {
		Layout layout = getLayout();
		float h = layout == null ? getLineHeight() : layout.getHeight();
		return Math.max(h, computeBoxHeight(getLineCount()));
	}

	/**
	 * Width of the widest line, or 0 before the text is laid out.
	 */
	public final float measureContent() {
		Layout layout = getLayout();
		if (layout == null) {
			return 0;
		}
		float width = 0;
		for (int i = 0; i < layout.getLineCount(); i++) {
			width = Math.max(width, layout.getLineWidth(i));
		}
		return width;
	}

	/**
	 * Text offset at the view point x, y, or -1 when the point is beside the text: above or below
	 * the lines, or past the end of its line. With inclusive the right half of the last character
	 * still counts as on the text.
	 */
	public int getAccurateOffset(Layout layout, int x, int y, boolean inclusive) {
		if (layout == null) {
			return -1;
		}
		float lx = x - getTotalPaddingLeft() + getScrollX();
		int ly = y - getTotalPaddingTop() + getScrollY();
		if (ly < 0 || ly >= layout.getHeight()) {
			return -1;
		}
		int line = layout.getLineForVertical(ly);
		float left = layout.getLineLeft(line);
		float right = layout.getLineRight(line);
		if (lx < left || lx > right + (inclusive ? getLineHeight() / 2 : 0)) {
			return -1;
		}
		return layout.getOffsetForHorizontal(line, lx);
	}

	/**
	 * Text offset nearest to the view point x, y. With clamp the point is first held inside the
	 * laid-out text.
	 */
	public int getOffset(Layout layout, int x, int y, boolean clamp) {
		if (layout == null) {
			return getSelectionStart() < 0 ? 0 : getSelectionStart();
		}
		float lx = x - getTotalPaddingLeft() + getScrollX();
		int ly = y - getTotalPaddingTop() + getScrollY();
		if (clamp) {
			ly = Math.max(0, Math.min(ly, layout.getHeight() - 1));
			lx = Math.max(0, lx);
		}
		int line = layout.getLineForVertical(ly);
		return layout.getOffsetForHorizontal(line, lx);
	}

	/**
	 * Centre of the selected text (or the cursor) in view pixels, into out[0], out[1]; false when
	 * the text is not laid out yet.
	 */
	public boolean getLayoutSelectionCenter(float[] out) {
		Layout layout = getLayout();
		if (layout == null) {
			return false;
		}
		int s = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
		int e = Math.max(s, Math.max(getSelectionStart(), getSelectionEnd()));
		int ls = layout.getLineForOffset(s), le = layout.getLineForOffset(e);
		out[0] = (layout.getPrimaryHorizontal(s) + layout.getPrimaryHorizontal(e)) / 2 + getTotalPaddingLeft() - getScrollX();
		out[1] = (layout.getLineTop(ls) + layout.getLineBottom(le)) / 2f + getTotalPaddingTop() - getScrollY();
		return true;
	}

	/**
	 * Places the cursor where the tap landed and opens the keyboard when the view edits text.
	 */
	public void click(MotionEvent event) {
		int offset = getOffset(getLayout(), (int) event.getX(), (int) event.getY(), true);
		requestFocus();
		Selection.setSelection(getText(), offset);
		if (onCheckIsTextEditor()) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(this, 0);
			}
		}
	}

	/**
	 * Scrolls the view to x, y; without force the point is kept inside the scroll range.
	 */
	public void move(int x, int y, boolean force) {
		if (!force) {
			x = Math.max(0, Math.min(x, getHorizontalScrollRange() - getWidth()));
			y = Math.max(0, Math.min(y, getVerticalScrollRange() - getHeight()));
		}
		scrollTo(x, y);
	}

	@Override
	public int computeHorizontalScrollExtent() {
		return super.computeHorizontalScrollExtent();
	}

	@Override
	public int computeVerticalScrollExtent() {
		return super.computeVerticalScrollExtent();
	}

	public int getHorizontalScrollRange() {
		return computeHorizontalScrollRange();
	}

	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}

	private boolean invalidateOff;

	/** Right-to-left text direction, as last applied by setRTL. */
	public boolean rtl;

	/** Lays the text out right to left (or left to right); nothing happens when rtl is unchanged. */
	public void setRTL(boolean rtl) {
		if (this.rtl == rtl) {
			return;
		}
		this.rtl = rtl;
		setTextDirection(rtl ? TEXT_DIRECTION_RTL : TEXT_DIRECTION_LTR);
		requestLayout();
		invalidate();
	}

	/** While off, the view ignores invalidate(), so several changes show as one redraw. */
	public final void enableInvalidate(boolean enabled) {
		invalidateOff = !enabled;
	}

	@Override
	public void invalidate() {
		if (!invalidateOff) {
			super.invalidate();
		}
	}

	/** Sets the cursor shown as the plain EditText does, past any override of setCursorVisible. */
	public final void superSetCursorVisible(boolean visible) {
		super.setCursorVisible(visible);
	}

	public final boolean testCursorVisible() {
		return isCursorVisible();
	}

	/** Draws the text as the plain EditText does, for subclasses that draw more around it. */
	public void superOnDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
