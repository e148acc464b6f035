/*
 * A LinearLayout that paints its own background with the theme background paint. It fills the
 * canvas clip only when that clip is wider than the screen width, and otherwise draws nothing
 * itself.
 */
package com.selrara.fiinote.editor.core.write;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.AppSettings;

public class TiledBgLinearLayout extends LinearLayout{
	public TiledBgLinearLayout(Context context) {
		super(context);
		// A ViewGroup skips onDraw unless this flag is cleared.
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);
	}

	public TiledBgLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);
	}
	private Rect	clipRect=new Rect();
	/**
	 * Claiming opacity lets the system skip drawing whatever lies behind this layout.
	 */
	public boolean isOpaque() {
		return true;
	}
	@SuppressLint("NewApi")
	public void onDraw(Canvas canvas) {
		
		
		// getClipBounds returns false for an empty clip, so nothing is filled then.
		if(canvas.getClipBounds(clipRect)&&clipRect.right-clipRect.left>AppSettings.screenWidth)
			
			canvas.drawRect(clipRect,ThemeColors.backgroundPaint);
	}

}
