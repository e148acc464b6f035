package com.selrara.fiinote.util;

import android.graphics.Paint;

/**
 * Shared paints of the floating note.
 */
public final class PaintHolder {
	public static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static {
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	private PaintHolder() {
	}
}
