/*
 * Draws a checkerboard of white and light grey squares, 6 dp each, then fills the whole view with
 * the source's ARGB colour, so a partly transparent colour lets the squares show through.
 * setSource repaints at once; with no source only the checkerboard is drawn.
 */
package com.selrara.fiinote.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Shows the colour its source holds now, over a checkerboard so that transparency shows.
 */
public class ColorPreview extends View {
	/**
	 * Gives the colour to show, alpha included.
	 */
	public interface Source {
		public int previewColor();
	}

	private final Paint paint = new Paint();
	private Source source;

	public ColorPreview(Context context) {
		this(context, null);
	}

	public ColorPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setSource(Source source) {
		this.source = source;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// At least one pixel, so the loops always advance.
		int cell = (int) (6 * AppSettings.density);
		if (cell < 1)
			cell = 1;
		for (int y = 0; y < getHeight(); y += cell) {
			for (int x = 0; x < getWidth(); x += cell) {
				// Cells whose column plus row is even are white: cell (1, 0) is grey.
				paint.setColor(((x / cell + y / cell) & 1) == 0 ? 0xFFFFFFFF : 0xFFCCCCCC);
				canvas.drawRect(x, y, x + cell, y + cell, paint);
			}
		}
		if (source != null) {
			paint.setColor(source.previewColor());
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
}
