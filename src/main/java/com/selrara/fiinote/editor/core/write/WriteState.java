package com.selrara.fiinote.editor.core.write;

import android.content.Context;

import com.selrara.fiinote.editor.render.BitmapSaver;

/**
 * The handwriting state shared by the editor, the viewer and the input method; also the lock
 * held while written text is rendered or exported.
 */
public final class WriteState {
	/** Glyph heights (in sp-like units) of the font size steps. */
	private static final int[] FONT_SIZES = { 12, 14, 16, 18, 20, 24, 28, 32, 40 };
	private static WriteState instance = new WriteState();
	public boolean writing;
	public boolean smoothText;
	/** The value the host last applied: its input mode or text size. */
	public int mode = -1;
	public int fontSizeIndex = -1;

	public static WriteState getInstance() {
		return instance;
	}

	/** Starts over with a fresh state (after the writing features were switched). */
	public static void reset() {
		instance = new WriteState();
	}

	/** Takes the host's mode or text size; the glyph size follows it when it is a text size. */
	public final synchronized void apply(final Context context, final int value) {
		mode = value;
		if (value > 7)
			BitmapSaver.getInstance().setFontSize(value);
	}

	public final synchronized void setFontSizeIndex(final Context context, final int index) {
		fontSizeIndex = index;
		BitmapSaver.getInstance().setFontSize(FONT_SIZES[Math.max(0, Math.min(FONT_SIZES.length - 1, index))]);
	}
}
