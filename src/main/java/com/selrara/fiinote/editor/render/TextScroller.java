package com.selrara.fiinote.editor.render;

import android.content.Context;
import android.widget.Scroller;

/**
 * The scroller the editor animates its scrolling and flings with.
 */
public class TextScroller extends Scroller {
	private boolean fling;

	public TextScroller(Context context) {
		super(context);
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		fling = true;
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		fling = false;
		super.startScroll(startX, startY, dx, dy, duration);
	}

	/** Whether the running animation is a fling (not a scroll to a place). */
	public final boolean isFlingActive() {
		return fling && !isFinished();
	}

	/** Stops where it is. */
	public final void forceFinished() {
		forceFinished(true);
	}
}
