/*
 * A TextView that draws a thin frame around its text after the normal text drawing, in the theme
 * background colour. setHeader switches between the closed body frame and an open-bottomed header
 * frame, and each change forces a redraw.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class CalcDateTextView extends TextView {
	public CalcDateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean header;

	public final void setHeader(boolean header) {
		this.header = header;

		invalidate();
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);

		// The paints are shared statics, so their colour is set again on every draw rather than
		// assumed from an earlier one.
		ThemeColors.linePaint.setColor(ThemeColors.backgroundColor);
		if(!header) {
			ThemeColors.topPaint.setColor(ThemeColors.backgroundColor);
			// Body cells get a top line inset by four density units at each end, plus bottom and
			// side lines. Header cells leave the bottom open and run their sides down to the full
			// height.
			c.drawLine(4*AppSettings.densityBase, AppSettings.densityBase, getWidth()-4*AppSettings.densityBase, AppSettings.densityBase, ThemeColors.topPaint);

			c.drawLine(AppSettings.densityBase, getHeight() - AppSettings.densityBase,
				getWidth() - AppSettings.densityBase, getHeight() - AppSettings.densityBase, ThemeColors.linePaint);
			c.drawLine(AppSettings.densityBase, 0, AppSettings.densityBase, getHeight()-AppSettings.densityBase, ThemeColors.linePaint);
			c.drawLine(getWidth() - AppSettings.densityBase, 0, getWidth() - AppSettings.densityBase, getHeight()-AppSettings.densityBase, ThemeColors.linePaint);
		} else {
			c.drawLine(AppSettings.densityBase, AppSettings.densityBase,
					getWidth() - AppSettings.densityBase, AppSettings.densityBase, ThemeColors.linePaint);
			c.drawLine(AppSettings.densityBase, AppSettings.densityBase, AppSettings.densityBase, getHeight(), ThemeColors.linePaint);
			c.drawLine(getWidth() - AppSettings.densityBase, AppSettings.densityBase, getWidth() - AppSettings.densityBase, getHeight(), ThemeColors.linePaint);
		}
	}
}
