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

	public int getHorizontalScrollRange() {
		return computeHorizontalScrollRange();
	}

	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}

	/** Draws the text as the plain EditText does, for subclasses that draw more around it. */
	public void superOnDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
