/*
 * A swatch view that is its own click listener and passes each tap to the callback. It paints its
 * colour as opaque, inset by 3 dp, and a border: 1 dp grey normally, 2 dp blue when selected.
 */
package com.selrara.fiinote.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

/**
 * A colour swatch; a tap reports it to the callback, and the selected one gets a frame.
 */
public class ColorView extends View implements View.OnClickListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Stored as given, alpha included; only the drawing forces it opaque.
	 */
	private int color;
	private ColorSelectionCallback callback;

	public ColorView(Context context) {
		this(context, null);
	}

	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Setting another click listener on the view replaces this one and stops the callback.
		setOnClickListener(this);
	}

	public final int getColor() {
		return color;
	}

	public final void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public final void setCallback(ColorSelectionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// With no callback a tap does nothing.
		if (callback != null)
			callback.onColorSelected(this);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Repaints so the border switches width and colour.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = AppSettings.density;
		float inset = 3 * d;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color | 0xFF000000);
		canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(isSelected() ? 2 * d : d);
		paint.setColor(isSelected() ? 0xFF33B5E5 : 0xFF808080);
		// The stroke is centred on the rectangle, so insetting by half its width keeps it inside
		// the view: a 4 px stroke sits 2 px in.
		float h = paint.getStrokeWidth() / 2;
		canvas.drawRect(h, h, getWidth() - h, getHeight() - h, paint);
	}
}
