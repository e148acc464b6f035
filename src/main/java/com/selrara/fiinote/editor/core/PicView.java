package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.Toast;

import com.selrara.fiinote.R;

/**
 * Shows a picture of the page over the editor, zoomed and scrolled with the fingers; a long press
 * opens its context menu, marked until closeMenu.
 */
public class PicView extends PicBaseView {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap picture;
	private boolean menuOpen;
	private static final int MENU_SAVE = 50;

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

	/** Items of the long-press menu: the picture can be saved to the gallery. */
	public final void fillMenu(ContextMenu menu) {
		if (picture != null) {
			menu.add(0, MENU_SAVE, 0, R.string.save);
		}
	}

	/** Runs an item of this view's menu; false for the ids of other menus. */
	public final boolean onMenuItem(int id) {
		if (id != MENU_SAVE || !menuOpen || picture == null) {
			return false;
		}
		String url = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), picture, "FiiNote " + System.currentTimeMillis(), null);
		Toast.makeText(getContext(), url != null ? R.string.saved : R.string.prompt_err_use, Toast.LENGTH_SHORT).show();
		return true;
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
