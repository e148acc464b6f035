package com.selrara.fiinote.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Icon of a pen; a custom pen slot also shows its colour as a dot in the corner.
 */
public class PenView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int slot = -1;
	private int color;

	public PenView(Context context) {
		this(context, null);
	}

	public PenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Slot -1 shows no dot.
	 */
	public final void setPen(int slot, int color) {
		this.slot = slot;
		this.color = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (slot >= 0) {
			float r = 4 * AppSettings.density;
			paint.setColor(color | 0xFF000000);
			canvas.drawCircle(getWidth() - r - 2, getHeight() - r - 2, r, paint);
		}
	}
}
