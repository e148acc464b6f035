package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Shows a picture of the page over the editor, zoomed and scrolled with the fingers; a long press
 * opens its context menu, marked until closeMenu.
 */
public class PicView extends PicBaseView {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap picture;
	private boolean menuOpen;

	public PicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLongClickable(true);
	}

	@Override
	public int getContentWidth() {
		return picture == null ? 0 : picture.getWidth();
	}

	@Override
	public int getContentHeight() {
		return picture == null ? 0 : picture.getHeight();
	}

	@Override
	public int getMinScrollX() {
		return 0;
	}

	@Override
	public int getMinScrollY() {
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestureHandler.onTouchEvent(event);
		return super.onTouchEvent(event) || handled;
	}

	@Override
	public boolean performLongClick() {
		menuOpen = true;
		invalidate();
		return super.performLongClick();
	}

	/** The context menu closed. */
	public final void closeMenu() {
		menuOpen = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (picture == null) {
			return;
		}
		canvas.save();
		canvas.scale(scale, scale);
		paint.setAlpha(menuOpen ? 160 : 255);
		canvas.drawBitmap(picture, 0, 0, paint);
		canvas.restore();
	}
}
