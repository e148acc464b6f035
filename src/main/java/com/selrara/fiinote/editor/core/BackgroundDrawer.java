package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.selrara.fiinote.storage.AppSettings;

/**
 * Draws the frame of the 55 dp bottom row the editor, browser and menus share, over what the row
 * shows: a hairline along its top and, when the record and camera buttons are drawn in its
 * first slots, a divider after them.
 */
public final class BackgroundDrawer {
	private static final Paint line = new Paint();

	public static void drawBackground(final Context context, final Canvas canvas, final int left, final int top, final int width,
			final int height, final int color, final boolean buttonsShown) {
		final float density = AppSettings.density;
		final float rowTop = top + height - 55 * density;
		line.setColor((color & 0xffffff) | 0x40000000);
		line.setStrokeWidth(Math.max(1, density / 2));
		canvas.drawLine(left, rowTop, left + width, rowTop, line);
		if (buttonsShown) {
			// The same slots as EditorToolbar2.drawCaptureButtons: a sixth of the width (at most
			// 40 dp) for the record indicator, then 50 dp for the camera, mirrored for RTL.
			final int bw = (int) Math.min(width / 6, 40 * density + 0.5f);
			final float x = AppSettings.load(null).rtl ? left + width - bw - 50 * density : left + bw + 50 * density;
			final float inset = 55 * density / 5;
			canvas.drawLine(x, rowTop + inset, x, top + height - inset, line);
		}
	}
}
