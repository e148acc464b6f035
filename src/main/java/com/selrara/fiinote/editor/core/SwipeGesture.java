package com.selrara.fiinote.editor.core;

/**
 * A page swipe offered over the editor: ScrollFrameLayout takes the touch that starts it. While
 * active the bottom bar is not drawn.
 */
public final class SwipeGesture {
	private final Editor editor;
	/** The swipe is running. */
	public boolean active;
	private boolean offered;

	SwipeGesture(Editor editor) {
		this.editor = editor;
	}

	/** Whether a swipe is offered that the next touch may start. */
	public final boolean canSwipe() {
		return offered;
	}

	public final void startSwipe() {
		offered = false;
		active = true;
		editor.invalidate();
	}
}
