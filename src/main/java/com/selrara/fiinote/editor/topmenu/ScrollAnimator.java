package com.selrara.fiinote.editor.topmenu;

/**
 * Scrolls the tool strip by target pixels, one step per frame, slowing down near the end. step
 * is the largest step.
 */
final class ScrollAnimator implements Runnable {
	final MenuScrollView view;
	final int startX;
	final int target;
	private final float step;
	private int done;

	ScrollAnimator(MenuScrollView view, int startX, float step, int target) {
		this.view = view;
		this.startX = startX;
		this.step = step;
		this.target = target;
	}

	final void start() {
		view.post(this);
	}

	@Override
	public final void run() {
		int left = target - done;
		// A quarter of what is left each frame, never faster than the first step, at least a
		// pixel.
		float m = left * 0.25f;
		if (Math.abs(m) > Math.abs(step))
			m = step;
		int move = (int) m;
		if (move == 0)
			move = left > 0 ? 1 : -1;
		done += move;
		view.scrollTo(startX + done, view.getScrollY());
		if (done != target)
			view.postOnAnimation(this);
	}
}
